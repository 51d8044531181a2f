/*
 * Builds the show parameter that opens a workflow task's bill inside a container, choosing between
 * a new mobile bill summary, an older summary form, or the bill or base-data page itself. Callers
 * set the context, page cache and other inputs through the constructor or the chained setters,
 * then call build(). build() runs getValidateMsg() first, which checks the inputs and derives
 * formId and, for new summaries, the summary config and bill data from formIdTemp.
 * getFormShowParameter() then reads those fields to pick and fill the parameter, so the two steps
 * must run in that order.
 */
package kd.bos.workflow.taskcenter.plugin.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import kd.bos.base.BaseShowParameter;
import kd.bos.base.MobileBaseShowParameter;
import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.MobileBillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IPageCache;
import kd.bos.form.MobileFormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.utils.MobileFormUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.devportal.BizAppServiceHelp;
import kd.bos.workflow.bpmn.model.BillSetting;
import kd.bos.workflow.bpmn.model.UserTask;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.cmd.task.TaskHandleContext;
import kd.bos.workflow.engine.impl.persistence.entity.management.BillPageAttributeConfigEntity;
import kd.bos.workflow.engine.impl.persistence.entity.management.ManagementConstants;
import kd.bos.workflow.engine.impl.util.DynamicObjectJsonSerializer;
import kd.bos.workflow.engine.task.TaskInfo;
import kd.bos.workflow.management.plugin.WFBillSummaryUtil;

/**
 * 用于封装单据展示的方法
 */
public class ShowForm {

	protected Log logger = LogFactory.getLog(getClass());
	private TaskHandleContext		context;
	private String					nodeType;
	/**
	 * Raw configured form key: a trailing "$" marks a new mobile summary, "&mfm" or "&dfm" select
	 * the parameter class, and "billSummary" anywhere marks the older summary form.
	 */
	private String					formIdTemp;
	private IPageCache				pageCache;
	private String					targetKey;
	/**
	 * Task list type, compared by equals against strings such as "toHandle", "toApply", "applyed",
	 * "handled" and "dynnApply"; null simply matches none of them.
	 */
	private Object					parameterType;
	private String					parentPageId;
	private CloseCallBack			callBack;
	/**
	 * Derived form number; it has no setter and is filled by getValidateMsg() or
	 * getFormShowParameterForSummaryOld().
	 */
	private String					formId;
	/**
	 * Summary config row, loaded by getValidateMsg() only for "$" keys and read by
	 * getFormShowParameterForSummary().
	 */
	private DynamicObject			dynamicObject;
	private String					formNumber;
	/**
	 * Bill data loaded from the task's business key and formNumber; serialized into the new
	 * summary's parameters.
	 */
	private DynamicObject			billInfo;
	public static String			NODETYPE_USER					= "UserTask";
	public static String			NODETYPE_AUDIT					= "AuditTask";

	/**
	 * Suffix checked only when not shown on PC, so a "$" key on PC falls through to the normal
	 * bill path.
	 */
	public static String			MODELTYPE_MOB_NEWMBILLSUMMARYKEY	= "$";
	public static String			MODELTYPE_MOB_BILLSUMMARY		= "billSummary";
	/**
	 * modeltype value from the form metadata that selects base-data parameter classes instead of
	 * bill ones.
	 */
	public static String			MODELTYPE_PC_BaseFormModel		= "BaseFormModel";

	/**
	 * Returns a result carrying either the first validation message or a successful parameter,
	 * never both.
	 */
	public ShowFormResult build() {
		ShowFormResult result = new ShowFormResult();
		// Validation must run first because it also assigns formId, dynamicObject, formNumber and
		// billInfo, which the parameter builders read.
		String validateMsg = getValidateMsg();
		if (null != validateMsg) {
			result.setErrorMsg(validateMsg);
			return result;
		}
		FormShowParameter parameter = getFormShowParameter();
		result.setSuccess(true);
		result.setParameter(parameter);
		return result;
	}

	private FormShowParameter getFormShowParameter() {
		// 单据摘要处理
		if (!context.getPcShow() && formIdTemp.endsWith(MODELTYPE_MOB_NEWMBILLSUMMARYKEY)) {
			// The "$" check comes first, so on mobile a key containing "billSummary" and ending in
			// "$" is treated as a new summary; otherwise any "billSummary" key takes the older
			// summary path, on PC as well.
			return getFormShowParameterForSummary();
		} else if (formIdTemp.contains(MODELTYPE_MOB_BILLSUMMARY)) {
			return getFormShowParameterForSummaryOld();
		}

		FormShowParameter parameter = buildFormShowParameterByModelType();
		// Common parameters go in before the node-specific ones, so the later status and custom
		// params override them.
		setCommonFormShowParameter(parameter);

		// 审批流节点的单据页面配置
		if (NODETYPE_AUDIT.equals(nodeType)) {
			// Audit nodes always get VIEW status and, for bill parameters, VIEW bill status too,
			// since nodeType is not UserTask.
			setFormShowParameterForAudit(parameter);
			// Mobile parameters are returned as they are; bill parameters get the bill's status
			// and pk, a plain FormShowParameter ("&dfm") neither.
			if (parameter instanceof MobileFormShowParameter) {
				return parameter;
			} else if (parameter instanceof BillShowParameter) {
				setBillShowParameter((BillShowParameter) parameter);
			}
			return parameter;
		} else {
			// 用户任务的单据页面配置
			setFormShowParameterForUser(parameter);
			if (parameter instanceof MobileFormShowParameter) {
				return parameter;
			} else if (parameter instanceof BillShowParameter) {
				setBillShowParameter((BillShowParameter) parameter);
			}
			return parameter;
		}
	}

	/**
	 * 设定单据页面的Show参数，包括单据审核状态等
	 * 
	 * @param parameter
	 */
	@SuppressWarnings("deprecation")
	private void setBillShowParameter(BillShowParameter parameter) {
		// EDIT bill status needs both a user-task node and the "toHandle" list; every other
		// combination opens the bill read-only.
		if (NODETYPE_USER.equals(nodeType) && "toHandle".equals(parameterType)) {
			parameter.setBillStatus(BillOperationStatus.EDIT);
		} else {
			parameter.setBillStatus(BillOperationStatus.VIEW);
		}

		String businesskey = context.getTask().getBusinessKey();
		// With a null or empty business key no pk is set, and the page opens without a bill id.
		if (null == businesskey || 0 == businesskey.length()) {
			return;
		} else {
			// The pk is converted from the business key using the task's entity number.
			parameter.setPkId(WfUtils.getBusinessKeyFromEntityType(businesskey, context.getTask().getEntityNumber()));
		}
	}

	/**
	 * 设置通过用户任务节点打开单据的Show参数
	 * 
	 * @param parameter
	 */
	private void setFormShowParameterForUser(FormShowParameter parameter) {
		// Only-view adds a VIEWBILL flag; the VIEW status itself is set further down.
		if (context.getOnlyView()) {
			parameter.getCustomParams().put("VIEWBILL", Boolean.TRUE);
		}
		if ("toHandle".equals(parameterType)) {
			// A later branch can still switch this to VIEW: with onlyView true and "toHandle", the
			// status ends as VIEW while istohandle stays true.
			parameter.setStatus(OperationStatus.EDIT);
			parameter.setCustomParam("istohandle", Boolean.TRUE);
		}

		boolean isToApplyOrApplyed = "toApply".equals(parameterType) || "applyed".equals(parameterType);
		// 给单据页面一个标记，标记单据类型和单据页面展示按钮的信息
		if (context.getOnlyView() || "handled".equals(parameterType) || isToApplyOrApplyed) {
			parameter.setStatus(OperationStatus.VIEW);
			// The flag is false when VIEW comes only from onlyView or "handled", true for
			// "toApply" and "applyed".
			parameter.setCustomParam("istoapplyorapplyed", isToApplyOrApplyed);
			parameter.setCustomParam("showBillBtnsWhenToApplyOrApplyed",
					getShowBillBtnsWhenToApplyOrApplyedValue(context.getPcShow()));
		}

		// 增加单据页面的插件
		parameter.addCustPlugin("kd.bos.workflow.taskcenter.plugin.ApprovalBillOperationPlugin");
		parameter.setCustomParam("type", parameterType); // 任务列表的类型
		parameter.setCustomParam("parentPageId", parentPageId);

		// A null callBack is passed through as it is.
		parameter.setCloseCallBack(callBack);

	}

	/**
	 * 设置通过审批流节点打开单据的Show参数
	 * 
	 * @param parameter
	 */
	private void setFormShowParameterForAudit(FormShowParameter parameter) {
		// 设置只读
		// 设置task
		parameter.setCustomParam("onlyView", context.getBillView() || context.isFromHistory()
				|| !ManagementConstants.ACTIVE.getStateCode().equals(pageCache.get("SUSPENSIONSTATE")));
		// The task id is passed so the opened page can find the task.
		parameter.setCustomParam("taskid", context.getTaskId());
		parameter.setCustomParam("showBillBtnsWhenToApplyOrApplyed",
				getShowBillBtnsWhenToApplyOrApplyedValue(context.getPcShow()));
		String type = context.getType();
		// Uses the context's list type, not parameterType, except that a "dynnApply" parameterType
		// suppresses the flag.
		if (("applyed".equals(type) || "toApply".equals(type)) && !"dynnApply".equals(parameterType)) {
			parameter.setCustomParam("istoapplyorapplyed", Boolean.TRUE);
		}
		parameter.setStatus(OperationStatus.VIEW);
	}

	/**
	 * 获取桌面中是否在显示单据时显示单据操作按钮
	 * 
	 * @param isPCShow
	 *            桌面是否PC端显示
	 * @return
	 */
	private Object getShowBillBtnsWhenToApplyOrApplyedValue(Boolean isPCShow) {
		// A cached page value wins; when it is empty the PC flag is used as "true" or "false", and
		// if that is null too, the empty cache value is returned.
		String showBillBtnsWhenToApplyOrApplyed = getPageCache().get("showBillBtnsWhenToApplyOrApplyed");
		if (WfUtils.isEmpty(showBillBtnsWhenToApplyOrApplyed) && null != isPCShow) {
			showBillBtnsWhenToApplyOrApplyed = isPCShow.toString();
		}
		return showBillBtnsWhenToApplyOrApplyed;
	}

	/**
	 * 设置通用的Show参数，包括插件，Action相关的参数等等
	 * 
	 * @param parameter
	 */
	@SuppressWarnings("unchecked")
	protected void setCommonFormShowParameter(FormShowParameter parameter) {
		// 设定审批流单据页面的PageId
		String billPageId = ApprovalPluginUtil.getBillPageId();
		// The same id is stored under both keys and becomes the page id below, so other code can
		// locate the opened bill page through the cache.
		pageCache.put("billPageId", billPageId);
		pageCache.put("approvalBillInnerPageId", billPageId);

		// 设置formId
		parameter.setFormId(formId);

		// 加入参数
		Map<String, Object> customParams = parameter.getCustomParams();
		// A non-empty existing map is written into directly, so params set earlier on the
		// parameter are kept.
		if (WfUtils.isEmptyForMap(customParams)) {
			customParams = new HashMap<String, Object>();
		}
		TaskInfo task = context.getTask();
		String entityNumber = task.getEntityNumber();
		customParams.put("entitynumber", entityNumber);
		customParams.put("businesskey", task.getBusinessKey());
		customParams.put("SOURCE", "WF");
		customParams.put("SCENE", "AUDITFLOW");
		customParams.put("CURNODE", pageCache.get("CURNODE"));
		customParams.put("bizIdentifyKey", pageCache.get("bizIdentifyKey"));

		// 加入pageCacheMap的关键信息
		customParams.put("processDefinitionId", task.getProcessDefinitionId());
		customParams.put("processInstanceId", task.getProcessInstanceId());
		customParams.put("taskDefinitionKey", task.getTaskDefinitionKey());
		// The business key is stored under both "businesskey" and "businessKey".
		customParams.put("businessKey", task.getBusinessKey());

		String pageParameter = context.getPageParameter();
		if (WfUtils.isNotEmpty(pageParameter)) {
			try {
				// The page parameter JSON is merged after the fixed keys and can override them,
				// but not pcShow and formkey, which are put afterwards; a parse failure is only
				// logged and the fixed keys remain.
				customParams.putAll(SerializationUtils.fromJsonString(pageParameter, Map.class));
			} catch (Exception e) {
				logger.info(WfUtils.getExceptionStacktrace(e));
			}
		}
		customParams.put("pcShow", context.getPcShow());
		customParams.put("formkey", formId);
		// 设置ServiceAppId
		String appId = WfUtils.getAppIdForEntity(entityNumber);
		if (WfUtils.isNotEmptyString(appId)) {
			// ServiceAppId always reflects the entity's app, even when the process's app number
			// replaces appId below.
			customParams.put("ServiceAppId", appId);
		}

		// 启动了流程，所属应用就为流程所绑定的应用
		String processinstanceId = pageCache.get("processInstanceId");
		if (WfUtils.isNotEmpty(processinstanceId)) {
			// Once the page cache holds a process instance id, a non-empty "appnumber" process
			// variable becomes the app used for the rights check.
			String appNumber = (String) context.getVaraibleValue("appnumber");
			if (WfUtils.isNotEmpty(appNumber)) {
				appId = appNumber;
			}
		}

		// "bos" is skipped case-insensitively; a null appId is not "bos", so null is put as well.
		if (!"bos".equalsIgnoreCase(appId)) {
			customParams.put("checkRightAppId", appId);
		}

		parameter.setCustomParams(customParams);
		parameter.addCustPlugin("kd.bos.workflow.runtime.plugin.ApprovalBillControlPlugIn");
		// Every path through here opens inside the container named by targetKey.
		parameter.getOpenStyle().setShowType(ShowType.InContainer);
		parameter.getOpenStyle().setTargetKey(targetKey);
		parameter.setPageId(billPageId);

	}

	private FormShowParameter getFormShowParameterForSummaryOld() {
		logger.debug("ApprovalPlugin---进入单据摘要信息");
		// Extra buttons are hidden for the older summary view.
		pageCache.put("showExtbtns", "false");
		List<String> disVisbleNumber = getDisVisbleNumbersForBill(context.getFlowElement(), context.getPcShow());
		String billSummaryKey = "billSummary_@_";
		// Example: "billSummary_@_sum01" gives formId "sum01", the part after the marker.
		if (formIdTemp.contains(billSummaryKey)) {
			formId = formIdTemp.split(billSummaryKey)[1];
		} else {
			// Without the marker, the entity's first summary key in the map's iteration order is
			// used; with no summaries, formId keeps the value getValidateMsg() gave it.
			Map<String, String> billSummarys = MobileFormUtils.getBillSummarys(context.getTask().getEntityNumber());
			if (null != billSummarys && 0 != billSummarys.size()) {
				Set<String> billSummaryKeys = billSummarys.keySet();
				Iterator<String> billSummaryIte = billSummaryKeys.iterator();
				formId = billSummaryIte.next();
			}
		}
		HashMap para = new HashMap();
		// Whatever summary is chosen, the page opened is the fixed form wf_billsummary_mob; the
		// summary number travels in billSummaryNumber.
		para.put("formId", "wf_billsummary_mob");
		FormShowParameter showParameter = FormShowParameter.createFormShowParameter(para);
		Map<String, Object> customParam = new HashMap();
		customParam.put("number", "bos_mobileform");
		customParam.put("businessPkId", context.getTask().getBusinessKey());
		customParam.put("businessNumber", context.getTask().getEntityNumber());
		customParam.put("billSummaryNumber", formId); // formId是摘要的编号
		customParam.put("configNumber", "null");
		customParam.put("disVisbleNumber", disVisbleNumber);
		customParam.put("bizApplier", pageCache.get("bizApplier"));
		customParam.put("bizApplierName", pageCache.get("bizApplierName"));

		showParameter.setCustomParams(customParam);
		// Opens in preview mode.
		showParameter.setClientParam("preview", "true");
		return showParameter;

	}

	/**
	 * 打开单据摘要
	 * 
	 * @return
	 */
	protected FormShowParameter getFormShowParameterForSummary() {
		UserTask flowElement = context.getFlowElement();
		String type = context.getType();
		MobileFormShowParameter showParameter = new MobileFormShowParameter();

		// Local copy of the field, already stripped of its "$" by getValidateMsg().
		String formId = this.formId;
		showParameter.setFormId(formId);
		showParameter.setCustomParam("billid", context.getTask().getBusinessKey());
		showParameter.setCustomParam("dynamicObjectInfo",
				DynamicObjectJsonSerializer.convertDynamicObjectToJson(this.billInfo));
		showParameter.setCustomParam("billtype", formNumber);
		// The summary config's entry rows carry the per-field display settings read by the summary
		// page.
		showParameter.setCustomParam("configfields", dynamicObject.get("entryentity"));
		showParameter.setCustomParam("defaultrows", dynamicObject.get("defaultrows"));
		showParameter.setCustomParam("defaultdatarows", dynamicObject.get("defaultdatarows"));
		showParameter.setCustomParam("applier", context.getTask().getStarterId());
		showParameter.setCustomParam("billsummaryid", dynamicObject.get("id"));
		showParameter.setCustomParam("billsummarynumber", formId);
		showParameter.setCustomParam("disvisblenumber", getDisVisbleNumbersForBill(flowElement, context.getPcShow()));// 表单隐藏元素
		showParameter.setCustomParam("appliername", context.getTask().getStartName().getLocaleValue());
		showParameter.setCustomParam("type", type);
		showParameter.setCustomParam("SOURCE", "WF");
		showParameter.getOpenStyle().setTargetKey(targetKey);
		showParameter.getOpenStyle().setShowType(ShowType.InContainer);
		// The app id comes from the bill type that getValidateMsg() read from the summary config.
		showParameter.setAppId(BizAppServiceHelp.getAppIdByFormNum(formNumber));
		// Editing needs both the "toHandle" list and an editable summary config; otherwise the
		// summary opens as "handled" and VIEW.
		if ("toHandle".equals(type) && WFBillSummaryUtil.editable(dynamicObject)) {
			showParameter.setStatus(OperationStatus.EDIT);// 摘要的编辑状态
			// 协同参与人不可编辑时打开摘要只读
			if (context.getTaskCoordinate()) {
				// For a coordination task the summary stays editable only when an auto-coordinate
				// model exists and permits field modification.
				if (flowElement.getAutoCoordinateModel() == null ||
						(flowElement.getAutoCoordinateModel() != null && !flowElement.getAutoCoordinateModel().isAutoCoordianteFieldModify())) {
					showParameter.setStatus(OperationStatus.VIEW);
					showParameter.setCustomParam("type", "handled");
				}
			}
		} else {
			showParameter.setStatus(OperationStatus.VIEW);
			showParameter.setCustomParam("type", "handled");
		}

		// Any suspension state other than the active code, including a missing one, forces
		// read-only last, overriding the edit decision above.
		if (!ManagementConstants.ACTIVE.getStateCode().equals(getPageCache().get("SUSPENSIONSTATE"))) {
			showParameter.setCustomParam("type", "handled");
			showParameter.setStatus(OperationStatus.VIEW);
		}
		// A fresh random page id is stored under "pageid" so the opened summary page can be found
		// later.
		String pageId = UUID.randomUUID().toString();
		pageCache.put("pageid", pageId);
		showParameter.setPageId(pageId);
		return showParameter;
	}

	/**
	 * 获取节点上的隐藏字段
	 * 
	 * @param currentNode
	 * @param pcShow
	 */
	private List<String> getDisVisbleNumbersForBill(UserTask currentNode, Boolean pcShow) {
		// Collects the field numbers marked hidden in the node's PC or mobile page attribute
		// config, chosen by pcShow; returns an empty list when no bill setting or config exists.
		List<String> disVisbleNumber = new ArrayList<String>();
		BillSetting billSetting = currentNode.getBillSetting();
		if (billSetting == null) {
			return disVisbleNumber;
		}

		if (pcShow) {
			List<BillPageAttributeConfigEntity> pcConfigs = billSetting.getPageAttrConfig();
			if (pcConfigs == null || pcConfigs.isEmpty()) {
				return disVisbleNumber;
			}
			for (BillPageAttributeConfigEntity cfg : pcConfigs) {
				if (cfg.isHide()){
					disVisbleNumber.add(cfg.getFieldnumber());
				}
			}
		} else {
			List<BillPageAttributeConfigEntity> mobileConfigs = billSetting.getMobilePageAttrConfig();
			if (mobileConfigs == null || mobileConfigs.isEmpty()) {
				return disVisbleNumber;
			}
			for (BillPageAttributeConfigEntity cfg : mobileConfigs) {
				if (cfg.isHide()){
					disVisbleNumber.add(cfg.getFieldnumber());
				}
			}
		}
		return disVisbleNumber;
	}

	/**
	 * 基于modeltype来构造formshowParamter
	 * 
	 * @return
	 */
	private FormShowParameter buildFormShowParameterByModelType() {
		// The suffixes pick the class directly and skip the metadata lookup.
		if (formIdTemp.endsWith("&mfm")) {
			return new MobileFormShowParameter();
		} else if (formIdTemp.endsWith("&dfm")) {
			return new FormShowParameter();
		}
		// The model type is read from form metadata for the task's entity number, not for formId.
		QFilter qFilter = new QFilter("number", "=", context.getTask().getEntityNumber());
		QFilter[] filters = { qFilter };
		DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingleFromCache("bos_formmeta",
				"modeltype", filters);
		String modelType = dynamicObject.getString("modeltype");

		// PC gets BaseShowParameter for base-data models and BillShowParameter otherwise; mobile
		// gets the matching mobile classes.
		if (context.getPcShow()) {
			if (MODELTYPE_PC_BaseFormModel.equals(modelType)) {
				return new BaseShowParameter();
			} else {
				return new BillShowParameter();
			}
		} else {
			if (MODELTYPE_PC_BaseFormModel.equals(modelType)) {
				return new MobileBaseShowParameter();
			} else {
				return new MobileBillShowParameter();
			}
		}
	}

	/**
	 * 校验打开表单的相关信息是否合法
	 * 
	 * @return
	 */
	private String getValidateMsg() {
		// 单据已经不存在
		if (!context.getBillExist()) {
			// The checks run in order and return the first message found; null from this method
			// means valid.
			ResManager resManager = new ResManager();
			return resManager.loadKDString("单据已经不存在。", "ShowBill_0", "bos-wf-formplugin");
		}

		// 判断是否配置了内嵌表单
		if (WfUtils.isEmpty(formIdTemp)) {
			// Empty formIdTemp is rejected before any suffix handling.
			ResManager resManager = new ResManager();
			return resManager.loadKDString("没有配置内嵌表单。", "ShowBill_1", "bos-wf-formplugin");
		}

		// 是否使用了新的单据摘要
		if (!context.getPcShow() && formIdTemp.endsWith(MODELTYPE_MOB_NEWMBILLSUMMARYKEY)) {
			// 去掉formId最后一位的$
			formId = formIdTemp.substring(0, formIdTemp.length() - 1);
			// Example: "sum01$" gives formId "sum01", which is looked up as a summary config
			// number.
			QFilter qfilter = new QFilter("number", "=", formId);
			// Reset so that a failed load leaves null rather than a config from an earlier call.
			dynamicObject = null;
			try {
				// The loaded fields are the ones the new summary parameter reads; a load exception
				// is only logged and then reported as a missing summary.
				dynamicObject = BusinessDataServiceHelper.loadSingle("wf_mbillsummary_cfg",
						"defaultrows,defaultdatarows,billtype,entryentity.fieldid,entryentity.fieldkey,entryentity.fieldname,entryentity.fieldtype,entryentity.isheadfield,entryentity.isdefaultshow,"
								+ "entryentity.entrylocation,entryentity.entrylocationid,entryentity.entrylocationname,entryentity.editable,"
								+ "entryentity.fieldpercent,"
								+ "entryentity.fontcolor,entryentity.fontsize",
						new QFilter[] { qfilter });
			} catch (Exception e) {
				logger.info(String.format("billsummery %s is not exist", formId));
			}

			if (dynamicObject == null) {
				return String.format(
						ResManager.loadKDString("单据摘要“%s”不存在，请联系管理员。", "ApprovalPluginNew_158", "bos-wf-formplugin"),
						formId);
			}
			// The summary's bill type id is used as the entity number when loading the bill.
			formNumber = dynamicObject.getString("billtype_id");

			billInfo = null;
			String businessKey = context.getTask().getBusinessKey();
			try {
				// A load exception is logged and ends as the "bill does not exist" message.
				billInfo = BusinessDataServiceHelper.loadSingle(businessKey, formNumber);
			} catch (Exception e) {
				logger.info(String.format("bill %s is not exist", businessKey));
			}

			if (billInfo == null) {
				return String.format(
						ResManager.loadKDString("单据“%s”不存在，请联系管理员。", "ApprovalPluginNew_159", "bos-wf-formplugin"),
						businessKey);
			}
		} else if (formIdTemp.endsWith("&mfm")) {
			// Example: "bill01&mfm" gives formId "bill01"; "bill01&dfm" likewise.
			formId = formIdTemp.split("&mfm")[0];
		} else if (formIdTemp.endsWith("&dfm")) {
			// Example: "bill01&dfm" gives formId "bill01".
			formId = formIdTemp.split("&dfm")[0];
		} else {
			// Keys without a known suffix are used unchanged as the form id.
			formId = formIdTemp;
		}

		// 判断单据实体是否存在
		if (!formId.contains(MODELTYPE_MOB_BILLSUMMARY) && !ApprovalPluginUtil.isExistForFormId(formId)) {
			// Summary keys containing "billSummary" skip the entity existence check.
			ResManager resManager = new ResManager();
			return resManager.loadKDString("单据实体不存在。", "ShowBill_3", "bos-wf-formplugin");
		}
		return null;
	}

	/**
	 * 构造一个ShowForm类的实例
	 * 
	 * @param context
	 * @param nodeType
	 * @param formIdTemp
	 */
	public ShowForm(TaskHandleContext context, String nodeType, String formIdTemp) {
		// Other inputs such as pageCache, targetKey and callBack must still be set before build().
		super();
		this.context = context;
		this.nodeType = nodeType;
		this.formIdTemp = formIdTemp;
	}

	/**
	 * Every input must then come from the chained setters before build().
	 */
	public ShowForm() {
		super();
	}

	public TaskHandleContext getContext() {
		return context;
	}

	/**
	 * Each setter returns this so that calls can be chained.
	 */
	public ShowForm setContext(TaskHandleContext context) {
		this.context = context;
		return this;
	}

	public String getNodeType() {
		return nodeType;
	}

	public ShowForm setNodeType(String nodeType) {
		this.nodeType = nodeType;
		return this;
	}

	public String getFormIdTemp() {
		return formIdTemp;
	}

	public ShowForm setFormIdTemp(String formIdTemp) {
		this.formIdTemp = formIdTemp;
		return this;
	}

	public IPageCache getPageCache() {
		return pageCache;
	}

	public ShowForm setPageCache(IPageCache pageCache) {
		this.pageCache = pageCache;
		return this;
	}

	public String getTargetKey() {
		return targetKey;
	}

	public ShowForm setTargetKey(String targetKey) {
		this.targetKey = targetKey;
		return this;
	}

	public Object getParameterType() {
		return parameterType;
	}

	public ShowForm setParameterType(Object parameterType) {
		this.parameterType = parameterType;
		return this;
	}

	public String getParentPageId() {
		return parentPageId;
	}

	public ShowForm setParentPageId(String parentPageId) {
		this.parentPageId = parentPageId;
		return this;
	}

	public CloseCallBack getCallBack() {
		return callBack;
	}

	public ShowForm setCallBack(CloseCallBack callBack) {
		this.callBack = callBack;
		return this;
	}

}
