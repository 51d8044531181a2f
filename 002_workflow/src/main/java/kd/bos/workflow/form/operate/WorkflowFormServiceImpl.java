/*
 * Turns workflow form requests into page actions and SQL fragments. The viewing methods look up
 * the form view for a page id in the current session and pass it to the flowchart or bill-relation
 * helpers. The filter builders map form field names to table-qualified columns, chosen by query
 * type and configuration switches, and give that map with the QFilters to
 * BuildQfilterUtil.getFilterSql. Order-by strings are translated in the same way, field by field.
 * analyzeHandlestateFilter rewrites a handlestate condition in place into active and
 * suspensionstate conditions, so callers run it on a filter before it is turned into SQL.
 */
package kd.bos.workflow.form.operate;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.MuliLangTextProp;
import kd.bos.form.IFormView;
import kd.bos.form.OpenStyle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.SessionManager;
import kd.bos.orm.query.QEmptyValue;
import kd.bos.orm.query.QFilter;
import kd.bos.workflow.api.model.BillCard;
import kd.bos.workflow.bizflow.util.BizFlowUtil;
import kd.bos.workflow.engine.WfConfigurationUtil;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.WorkflowFormService;
import kd.bos.workflow.engine.impl.persistence.separatestorage.FieldNameAliasMapper;
import kd.bos.workflow.exception.WFIllegalArgumentException;
import kd.bos.workflow.feature.taskfield.util.TaskExtendFieldUtil;
import kd.bos.workflow.form.operate.flowchart.AbstractViewFlowchart;
import kd.bos.workflow.taskcenter.plugin.util.BuildQfilterUtil;

/**
 * 工作流表单服务接口实现类
 */
public class WorkflowFormServiceImpl implements WorkflowFormService {

	/**
	 * Created per instance, from the runtime class, so a subclass logs under its own name.
	 */
	private Log logger = LogFactory.getLog(this.getClass());

	/**
	 * 查看流程图
	 *
	 * @param billId 单据ID
	 * @param entityNumber 实体编码
	 * @param pageId 页面ID
	 * @param style 打开风格
	 * @param procDefId 流程图流程定义ID
	 */
	public void viewFlowchart(Object billId, String entityNumber, String pageId, OpenStyle style, Long procDefId) {

		// A page id that is not open in the current session yields null and is rejected.
		IFormView view = SessionManager.getCurrent().getView(pageId);
		if (view == null) {
			throw new WFIllegalArgumentException(
					ResManager.loadKDString("pageID错误。", "WorkflowServiceImpl_41", "bos-wf-formplugin"));
		}
		// A bill or a process definition must be given; a procDefId of 0 counts as missing, just
		// like null.
		if (ObjectUtils.isEmpty(billId) && (procDefId == null || procDefId == 0L)) {
			throw new WFIllegalArgumentException(ResManager
					.loadKDString("单据ID和流程定义ID不可同时为空。", "WorkflowServiceImpl_42", "bos-wf-formplugin"));
		}

		// 使用流程图封装类的功能
		AbstractViewFlowchart viewFlowchart = new AbstractViewFlowchart();
		// The bill and entity are set on the helper before showFlowchart, which receives procDefId
		// separately.
		viewFlowchart.setBillId(billId);
		viewFlowchart.setEntityName(entityNumber);
		viewFlowchart.showFlowchart(view, style, procDefId);
	}

	/**
	 * 查看流程图
	 *
	 * @param pageId 页面ID
	 * @param style 打开风格
	 * @param procInstId 流程图流程实例ID
	 */
	@Override
	public void viewFlowchartWithProcInstId(String pageId, OpenStyle style, Long procInstId) {
		IFormView view = SessionManager.getCurrent().getView(pageId);
		if (view == null) {
			throw new WFIllegalArgumentException(
					ResManager.loadKDString("pageID错误。", "WorkflowServiceImpl_41", "bos-wf-formplugin"));
		}
		// The notification does not return from the method, so the flowchart call below still runs
		// with the same procInstId.
		if (procInstId == null || procInstId == 0L) {
			view.showTipNotification(ResManager
					.loadKDString("流程实例id为空，无法查看流程图。",
							"WorkflowFormServiceImpl_1", "bos-wf-formplugin"));
		}
		// 使用流程图封装类的功能
		AbstractViewFlowchart viewFlowchart = new AbstractViewFlowchart();
		viewFlowchart.viewFlowchartWithProcInstId(view, style, procInstId);
	}

	/**
	 * 显示单据关联关系
	 */
	public void showBillRelationGraph(String pageId, List<BillCard> billCards, String currentEntityNumber,
			String currentBusinessKey) {
		// Unlike the flowchart methods, a null list or an unknown page only logs at debug level
		// and returns without throwing.
		if (billCards == null) {
			logger.debug("billCards is null.");
			return;
		}
		IFormView view = SessionManager.getCurrent().getView(pageId);
		if (view == null) {
			logger.debug("view is null, Invalid pageId.");
			return;
		}
		BizFlowUtil.showBillRelation(view, billCards, currentEntityNumber, currentBusinessKey);

	}

	
	@Override
	public Map<String, List<Object>> buildToHandleFilter(String queryType, String parentFormId, List<QFilter> filters,
			boolean isNeedsendername, boolean isFromCount) {
		// An empty filter list gives an empty immutable map and skips building the field mapping.
		if (filters.isEmpty())
			return Collections.emptyMap();

		// Keys are form field names and values are SQL columns. The aliases a, b, c, d and cl
		// refer to tables in a query this method does not build.
		Map<String, String> formFieldMapSQLFiled = new HashMap<String, String>(20);
		formFieldMapSQLFiled.put("id", "a.fid");
		formFieldMapSQLFiled.put("createdate", "a.fcreatedate");

		// Only the message center's toHandle query takes its creation date from alias c; every
		// other case keeps a.fcreatedate.
		if ("wf_msg_center".equals(parentFormId) && "toHandle".equals(queryType)) {
			formFieldMapSQLFiled.put("createdate", "c.fcreatedate");
		}
		formFieldMapSQLFiled.put("billno", "a.fbillno");
		formFieldMapSQLFiled.put("biztraceno", "a.FBIZTRACENO");

		formFieldMapSQLFiled.put("subject", "b.FSUBJECT");
		formFieldMapSQLFiled.put("entityname", "b.FENTITYNAME");
		formFieldMapSQLFiled.put("entitynumber", "a.FENTITYNUMBER");

		formFieldMapSQLFiled.put("handlestate", "a.Fhandlestate");
		formFieldMapSQLFiled.put("name", "b.fname");
		formFieldMapSQLFiled.put("processinstanceid", "a.fprocinstid");
		formFieldMapSQLFiled.put("participantname", "b.fparticipantname");
		formFieldMapSQLFiled.put("active", "a.FISACTIVE");
		formFieldMapSQLFiled.put("groupnumber", "a.fgroupnumber");
		formFieldMapSQLFiled.put("priority", "c.fpriority");
		formFieldMapSQLFiled.put("prioritynumber", "c.fpriority");
		formFieldMapSQLFiled.put("orgunitid", "a.forgunitid");
		// With the display setting on, the name fields map to the formatted name columns instead
		// of the raw ones.
		if (WfConfigurationUtil.isDisplaySetting()) {
			formFieldMapSQLFiled.put("startname", "b.fstartnameformat");
			// The sender column comes from alias c only when a sender name is requested for a
			// transferToHandle query.
			if (isNeedsendername && "transferToHandle".equals(queryType)) {
				formFieldMapSQLFiled.put("sendername", "c.fassigneeformat");// assignee c.fassigneeformat
			} else {
				formFieldMapSQLFiled.put("sendername", "b.fsendernameformat");
			}
		} else {
			formFieldMapSQLFiled.put("startname", "b.FSTARTNAME");

			if (isNeedsendername && "transferToHandle".equals(queryType)) {
				formFieldMapSQLFiled.put("sendername", "c.fassignee");// assignee c.fassignee
			} else {
				formFieldMapSQLFiled.put("sendername", "b.fsendername");
			}
		}
		formFieldMapSQLFiled.put("suspensionstate", "a.fsuspensionstate");
		formFieldMapSQLFiled.put("groupnumber.id", "a.fgroupnumber");
		// The wf_task business mapping fields are added last, so an entry there replaces any key
		// of the same name set above.
		formFieldMapSQLFiled.putAll(getTaskBusinessSelectFields("wf_task", "a", "d", "b"));

		// Count queries and delegateToHandle leave out currentsubject, so a filter on that field
		// has no mapping in those cases.
		if (isFromCount || "delegateToHandle".equals(queryType)) {
			return BuildQfilterUtil.getFilterSql(filters, formFieldMapSQLFiled, Boolean.FALSE);
		}
		formFieldMapSQLFiled.put("currentsubject", "cl.fcurrentsubject");
		return BuildQfilterUtil.getFilterSql(filters, formFieldMapSQLFiled, Boolean.FALSE);

	}

	@Override
	public Map<String, List<Object>> buildHandledTaskFilter(String queryType, List<QFilter> filters,
			boolean isFromCount) {
		// Starts from the history-task mapping; the switches further down can replace several of
		// these entries.
		Map<String, String> formFieldMapSQLFiled = new HashMap<String, String>(32);
		formFieldMapSQLFiled.put("id", "a.fid");
		formFieldMapSQLFiled.put("createdate", "a.fcreatedate");
		formFieldMapSQLFiled.put("endtime", "a.fendtime");
		formFieldMapSQLFiled.put("billno", "a.fbillno");
		formFieldMapSQLFiled.put("entitynumber", "a.FENTITYNUMBER");

		formFieldMapSQLFiled.put("subject", "b.FSUBJECT");
		formFieldMapSQLFiled.put("name", "b.fname");
		formFieldMapSQLFiled.put("entityname", "b.FENTITYNAME");

		formFieldMapSQLFiled.put("handlestate", "a.fhandlestate");
		if (WfConfigurationUtil.isDisplaySetting()) {
			formFieldMapSQLFiled.put("startname", "b.fstartnameformat");
			formFieldMapSQLFiled.put("sendername", "b.fsendernameformat");
		} else {
			formFieldMapSQLFiled.put("startname", "b.FSTARTNAME");
			formFieldMapSQLFiled.put("sendername", "b.fsendername");
		}
		// For transferHandled, the sender maps to b.fassignee whatever the display setting says.
		if ("transferHandled".equals(queryType)) {
			formFieldMapSQLFiled.put("createdate", "c.fcreatedate");
			formFieldMapSQLFiled.put("sendername", "b.fassignee"); // assignee
		}
		formFieldMapSQLFiled.put("presentassignee", "a.fpresentassignee");
		// When both switches are on, a single history-comment table is queried, so subject, name,
		// id and end time move to its columns and the business fields come from wf_hicomment.
		// Otherwise wf_hitaskinst supplies them.
		if (WfConfigurationUtil.isHiTaskSingleTableQuery() && WfConfigurationUtil.isUpdateHiTaskToHiCommentComplete()) {
		    formFieldMapSQLFiled.put("subject", "b.fcurrentsubject");
            formFieldMapSQLFiled.put("name", "b.factivityname");
            formFieldMapSQLFiled.put("id", "a.ftaskid");
            formFieldMapSQLFiled.put("endtime", "a.ftime");
            formFieldMapSQLFiled.putAll(getTaskBusinessSelectFields("wf_hicomment", "a", "f", "b"));
        }else{
            formFieldMapSQLFiled.put("subject", "b.FSUBJECT");
            formFieldMapSQLFiled.put("name", "b.fname");
            formFieldMapSQLFiled.putAll(getTaskBusinessSelectFields("wf_hitaskinst", "a", "f", "b"));
        }

		// A count query gets no currentsubject mapping; for a list, its column follows the same
		// single-table switch.
		if (isFromCount) {
			return BuildQfilterUtil.getFilterSql(filters, formFieldMapSQLFiled, Boolean.FALSE);
		} else {
			if (WfConfigurationUtil.isHiTaskSingleTableQuery() && WfConfigurationUtil.isUpdateHiTaskToHiCommentComplete()) {
			    formFieldMapSQLFiled.put("currentsubject", "b.fcurrentsubject");
            } else {
                formFieldMapSQLFiled.put("currentsubject", "e.fcurrentsubject");
            }
			return BuildQfilterUtil.getFilterSql(filters, formFieldMapSQLFiled, Boolean.FALSE);
		}

	}

	@Override
	public String buildOrderByToSql(String queryType, String orderBy) {
		// A null or empty orderBy is returned as is, so the caller receives the same value back.
		if (WfUtils.isEmpty(orderBy)) {
			return orderBy;
		}

		// All three handled query types share one alias map; any query type not listed here gives
		// an empty string, meaning no ordering.
		if ("handled".equals(queryType) || "delegateHandled".equals(queryType)
				|| "transferHandled".equals(queryType)) {
			return getHandledOrderByStr(orderBy);

		} else if ("toHandle".equals(queryType)
				|| "transferToHandle".equals(queryType)
				|| "delegateToHandle".equals(queryType)) {

			return getToHandleOrderByStr(queryType, orderBy);
		} else {
			return "";
		}
	}

	/**
	 * 重构qfilter 将handlestate的值分摊给active和suspensionstate控制
	 */
	@Override
	public void analyzeHandlestateFilter(QFilter f) {
		// Only the top-level filter and the nests returned by getNests(true) are checked.
		if ("handlestate".equalsIgnoreCase(f.getProperty())) {
			handleSuspendFilter(f);
		}

		if ("prioritynumber".equalsIgnoreCase(f.getProperty()) && f.getValue() instanceof String) {
			// A priority number that arrives as text is turned into an Integer. Text that is not a
			// number throws NumberFormatException.
			f.__setValue(Integer.parseInt((String) f.getValue()));
		}

		// Each nested filter gets the same two rewrites as the top-level one.
		if (f.getNests(true) != null && !f.getNests(true).isEmpty()) {
			List<QFilter.QFilterNest> nests = f.getNests(true);
			for (int i = 0; i < nests.size(); i++) {
				QFilter nestQfilter = nests.get(i).getFilter();
				if ("handlestate".equalsIgnoreCase(nestQfilter.getProperty())) {
					handleSuspendFilter(nestQfilter);
				}
				if ("prioritynumber".equalsIgnoreCase(nestQfilter.getProperty())
						&& nestQfilter.getValue() instanceof String) {
					nestQfilter.__setValue(Integer.parseInt((String) nestQfilter.getValue()));
				}
			}

		}
	}

	/**
	 * The caller supplies the field mapping here, unlike the task filter builders.
	 */
	public Map<String, List<Object>> buildMessageFilter(Map<String, String> fieldMapping, List<QFilter> qFilter) {
		return BuildQfilterUtil.getFilterSql(qFilter, fieldMapping, Boolean.FALSE);

	}

	/**
	 * 重构固定属性handlestate的qfilter
	 * 
	 * @param filter
	 */
	private void handleSuspendFilter(QFilter filter) {
		// Any other property leaves the filter unchanged.
		if (!filter.getProperty().equalsIgnoreCase("handlestate"))
			return;

		String cp = filter.getCP();
		// An equality test against an empty value is not rewritten. Otherwise the value is cast to
		// String.
		if (cp.equalsIgnoreCase("=") && !(filter.getValue() instanceof QEmptyValue)) {
			String v = (String) filter.getValue();
			// For example, handlestate = freeze becomes active = 0, replacing the property,
			// operator and value.
			if ("freeze".equalsIgnoreCase(v)) {
				// 单条件已冻结
				filter.__setProperty("active");
				filter.__setCP("=");
				filter.__setValue("0");
			} else if ("manualSuspended".equalsIgnoreCase(v)) {
				// 单条件手工暂停
				filter.__setProperty("suspensionstate");
				// A manual suspension is any suspensionstate other than 1.
				filter.__setCP("!=");
				filter.__setValue("1");
			} else {
				// 单条件未暂停和未冻结
				filter.and("active", "=", "1").and("suspensionstate", "=", "1");
			}
		} else if (cp.equalsIgnoreCase("in")) {
			// For in, the original handlestate condition stays in place and the state checks are
			// ORed onto it, so rows match either one. The value is cast to a list of strings.
			List<String> v = (List<String>) filter.getValue();
			if (v.contains("freeze")
					&& v.contains("manualSuspended")) {
				// 多条件已冻结和手工暂停
				filter.or("active", "=", "0").or("suspensionstate", "!=", "1");
			} else if (v.contains("freeze")
					&& !v.contains("manualSuspended")) {
				// 多条件已冻结
				filter.or("active", "=", "0");
			} else if (!v.contains("freeze")
					&& v.contains("manualSuspended")) {
				// 多条件手工暂停
				filter.or("suspensionstate", "!=", "1");
			} else { // 多条件未暂停和未冻结
				// With neither state listed, the filter also requires active = 1 and
				// suspensionstate = 1.
				filter.and("active", "=", "1").and("suspensionstate", "=", "1");
			}

		}
	}

	/**
	 * toHandle获取排序字段
	 */
	private String getToHandleOrderByStr(String queryType, String orderBy) {
		Map<String, String> formFieldMapSQLFiled = new HashMap<String, String>();
		formFieldMapSQLFiled.put("id", "a.fid");
		// The createdate column depends on the query type: c for toHandle, a for transferToHandle
		// and delegateToHandle.
		if ("toHandle".equals(queryType)) {
			formFieldMapSQLFiled.put("createdate", "c.fcreatedate");
		} else {
			formFieldMapSQLFiled.put("createdate", "a.fcreatedate");
		}

		formFieldMapSQLFiled.put("billno", "a.fbillno");
		// These keys map to bare names, not table-qualified columns, so the enclosing query must
		// expose columns with those names.
		formFieldMapSQLFiled.put("subject", "subject");
		formFieldMapSQLFiled.put("entityname", "entityname");
		formFieldMapSQLFiled.put("entitynumber", "a.FENTITYNUMBER");

		formFieldMapSQLFiled.put("handlestate", "a.Fhandlestate");
		formFieldMapSQLFiled.put("startname", "startname");
		formFieldMapSQLFiled.put("name", "name");
		formFieldMapSQLFiled.put("processinstanceid", "a.fprocinstid");
		formFieldMapSQLFiled.put("participantname", "participantname");
		formFieldMapSQLFiled.put("sendername", "sendername");
		formFieldMapSQLFiled.put("delegatetime", "p.fcreatedate");
		formFieldMapSQLFiled.putAll(getTaskBusinessSelectFields("wf_task", "a", "d", "b"));

		// For example, "createdate desc,billno asc" for toHandle gives " c.fcreatedate
		// desc,a.fbillno asc". The leading space is kept and the last comma is cut off.
		String[] sqlFiledArray = orderBy.split(",");
		String result = "";
		StringBuilder resultSB = new StringBuilder();
		resultSB.append(" ");
		for (int i = 0; i < sqlFiledArray.length; i++) {
			// An entry is dropped unless it splits on single spaces into exactly a field and asc
			// or desc. So "billno" alone, or a double space, adds nothing.
			String[] os = sqlFiledArray[i].split(" ");
			// only a sort direction may go into the SQL text as is
			if (os.length == 2 && ("asc".equalsIgnoreCase(os[1]) || "desc".equalsIgnoreCase(os[1]))) {
				String ob = formFieldMapSQLFiled.get(os[0]) + " " + os[1];
				resultSB.append(ob).append(',');
			}

		}
		// If no entry is kept, the builder holds only the space, and the result is an empty
		// string.
		result = resultSB.substring(0, resultSB.length() - 1);
		return result;
	}

	/**
	 * handled转换成sql语句
	 * 
	 * @param orderBy
	 */
	private String getHandledOrderByStr(String orderBy) {
		if (WfUtils.isEmpty(orderBy)) {
			return orderBy;
		}

		// The handled, delegateHandled and transferHandled query types all share this one alias
		// map.
		Map<String, String> formFieldMapSQLFiled = FieldNameAliasMapper.getFieldNameAliasMap("handled");

		String[] sqlFiledArray = orderBy.split(",");
		String result = "";
		StringBuilder resultSB = new StringBuilder();
		resultSB.append(" ");
		for (int i = 0; i < sqlFiledArray.length; i++) {
			// Entries follow the same rule as in the toHandle case: field plus asc or desc, or the
			// entry is skipped.
			String[] os = sqlFiledArray[i].split(" ");
			// only a sort direction may go into the SQL text as is
			if (os.length == 2 && ("asc".equalsIgnoreCase(os[1]) || "desc".equalsIgnoreCase(os[1]))) {
				String ob = formFieldMapSQLFiled.get(os[0]) + " " + os[1];
				resultSB.append(ob).append(',');
			}

		}
		// Removes the trailing comma, or the lone leading space when nothing was appended.
		result = resultSB.substring(0, resultSB.length() - 1);
		return result;
	}

	/**
	 * Builds a map from each business mapping field of the given entity to a column qualified by a
	 * table alias. Extension fields are included only when the configuration allows them. An empty
	 * entity number gives an empty map.
	 */
	private Map<String, String> getTaskBusinessSelectFields(String entityNumber, String tableAlias,
			String tableGroupAlias, String mulAlias) {
		Map<String, String> map = new HashMap<>();
		if (WfUtils.isNotEmpty(entityNumber)) {
			MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(entityNumber);
			Map<String, IDataEntityProperty> allFields = dataEntityType.getAllFields();
			Boolean allowExtendTaskFields = WfConfigurationUtil.isAllowExtendTaskFields();
			for (Map.Entry<String, IDataEntityProperty> entry : allFields.entrySet()) {

				if (TaskExtendFieldUtil.isBusinessMappingField(entry.getValue())
						|| (allowExtendTaskFields && TaskExtendFieldUtil.isBusinessMappingExtField(entry.getValue()))) {

					IDataEntityProperty property = entry.getValue();
					String alias = tableAlias;

					// The table group check comes after the multi-language check, so a
					// multi-language field in a table group uses the group alias. For example,
					// with wf_task it becomes d.<alias> rather than b.<alias>.
					if (entry.getValue() instanceof MuliLangTextProp) {
						alias = mulAlias;
					}
					if (entry.getValue().getTableGroup() != null) {
						alias = tableGroupAlias;
					}
					// A null alias gives the bare column alias with no table prefix.
					String field = alias != null ? alias + "." + property.getAlias() : property.getAlias();
					map.put(entry.getKey(), field);
				}

			}
		}

		return map;
	}

	/**
	 * 替换subject
	 * 
	 * @param filters
	 */
	@Deprecated
	private List<QFilter> dealQfiltersBeforeReplace(List<QFilter> filters) {

		// The filters are changed in place, and the same list is returned.
		for (int i = 0; i < filters.size(); i++) {
			QFilter f = filters.get(i);
			// A full-text-like value that contains "#" has its first "subject" rewritten to
			// "subject,currentsubject", so both fields are searched.
			if (f.getCP().equals("ftlike") && StringUtils.isNotBlank(f.getValue())
					&& f.getValue().toString().contains("#")) {
				String value = (String) f.getValue();
				Pattern p = Pattern.compile("subject");
				Matcher m = p.matcher(value);
				value = m.replaceFirst("subject,currentsubject");
				f.__setValue(value);
			}

			if ("subject".equalsIgnoreCase(f.getProperty())) {

				// The copy keeps the operator and value, so currentsubject is tested the same way
				// as subject.
				QFilter currentSubjectFilter = new QFilter("currentsubject", f.getCP(), f.getValue());

				// Each first-level nest is copied onto the currentsubject filter, keeping its and
				// or or connector.
				List<QFilter.QFilterNest> nests = f.getNests(false);
				if (nests != null && !nests.isEmpty()) {
					for (int j = 0; j < nests.size(); j++) {
						QFilter nestFilter = nests.get(j).getFilter();
						if (nests.get(j).isAnd()) {

							currentSubjectFilter.and(
									new QFilter("currentsubject", nestFilter.getCP(), nestFilter.getValue()));
						} else {
							currentSubjectFilter
									.or(new QFilter("currentsubject", nestFilter.getCP(), nestFilter.getValue()));
						}

					}
				}
				// Negative comparisons and empty-value tests are joined with AND, so a row has to
				// pass on both columns. Other comparisons use OR, so a match on either column is
				// enough.
				if (f.getValue() instanceof QEmptyValue || f.getCP().equals("not like") || f.getCP().equals("<>")) {
					f.and(currentSubjectFilter);
				} else {
					f.or(currentSubjectFilter);
				}

			}
		}

		return filters;
	}

}
