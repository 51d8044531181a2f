/*
 * Backs an approval-record panel control on workflow bill forms. It loads the grouped approval
 * records for a business key and sends them to the client in one SHOW_APPROVALRECORD action, then
 * serves the panel's click callbacks. The usual path is bindData, which takes the bill's primary
 * key as business key, then setBusinessKey, which queries the records or calls a configured custom
 * class, then setArData, which builds the payload, sorts it and marks the page cache. State is
 * shared through the page cache (custom-chat flag, per-control hasValue marker, transfer-record
 * page id) and through the control's parameters map (pageId, isPC, procInstId and display flags).
 * Each remaining public method answers one client event, such as opening a chat, tooltip, approver
 * list, coordination records, attachment preview, transfer records or parent/sub-process
 * navigation.
 */
package kd.bos.workflow.component;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DataEntityTypeAttribute;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.IBillModel;
import kd.bos.exception.KDException;
import kd.bos.form.BindingContext;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.BeforeShowTipsEvent;
import kd.bos.form.plugin.FormViewPluginProxy;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.bill.BillView;
import kd.bos.mvc.bill.MobileBillView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.session.EncreptSessionUtils;
import kd.bos.url.UrlService;
import kd.bos.workflow.api.constants.ProcessType;
import kd.bos.workflow.component.approvalrecord.IApprovalRecordGroup;
import kd.bos.workflow.component.approvalrecord.IApprovalRecordItem;
import kd.bos.workflow.design.plugin.event.OpenCustomChatEvent;
import kd.bos.workflow.design.util.DesignerPluginUtil;
import kd.bos.workflow.engine.TaskService;
import kd.bos.workflow.engine.WfConfigurationUtil;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.extitf.ExternalInterfaceUtil;
import kd.bos.workflow.engine.impl.persistence.entity.task.component.ApprovalRecordGroup;
import kd.bos.workflow.engine.impl.persistence.entity.task.component.ApprovalRecordItem;
import kd.bos.workflow.engine.impl.util.CollectionUtil;
import kd.bos.workflow.engine.impl.util.CoordinateRecordUtil;
import kd.bos.workflow.engine.impl.util.ViewFlowchartUtil;
import kd.bos.workflow.engine.msg.ArchiveRouteIndexCondition;
import kd.bos.workflow.service.WorkflowService;
import kd.bos.workflow.service.archive.ArchiveFormService;
import kd.bos.workflow.service.impl.ServiceFactory;
import kd.bos.workflow.taskcenter.plugin.util.ApprovalPluginUtil;

/**
 * 审批记录面板插件
 *
 */
@DataEntityTypeAttribute(name = "kd.bos.workflow.component.ApprovalRecord")
public class ApprovalRecord extends YzjChat implements IApprovalRecord {

	/**
	 * Instance logger, used for the business-key trace and for URL-encoding failures in attachment
	 * preview.
	 */
	private Log logger = LogFactory.getLog(getClass());
	/**
	 * The constants below are keys shared by the parameters map, the page cache and the client
	 * payload; renaming one breaks whichever side reads it.
	 */
	public static final String PAGEID = "pageId";
	public static final String ISPC = "isPC";
	public static final String HIDEMORECHAT = "hideMoreChat";
	public static final String HIDECHAT = "hideChat";
	public static final String NOTIMELINE = "noTimeLine";
	public static final String HASVALUE = "hasValue";
	public static final String APPROVALISNEW = "approvalIsNew";
	public static final String NOAUTOFILLDATA = "noAutoFillData";
	public static final String ISDDORQYWX = "isDDOrQYWX";
	public static final String TRANSFERRECORDPAGEID = "transferRecordPageId";
	public static final String PROCINSTID = "procInstId";
	public static final String ISCUSTOMCHAT = "isCustomChat";
	public static final String FALSEFLAG = "false";
	public static final String TRUEEFLAG = "true";
	public static final String APPROVALRECORDITEMS = "approvalRecordItems";
	public static final String SHOW_APPROVALRECORD = "SHOW_APPROVALRECORD";
	public static final String HIDEAPPROVALRECORD = "hideApprovalRecord";

	/**
	 * Set through setBusinessKey; bindData loads records only while this is still empty, so a key
	 * set earlier by other code wins over the bill's primary key.
	 */
	private String businessKey;

	/**
	 * Stored in the page cache as a string so the flag survives across requests on the same page;
	 * a null argument throws on toString.
	 */
	public void setCustomChat(Boolean isCustomChat) {
		IPageCache pageCache = (IPageCache) this.getView().getService(IPageCache.class);
		pageCache.put(ISCUSTOMCHAT, isCustomChat.toString());
	}

	/**
	 * Missing cache entry gives false; otherwise only a case-insensitive "true" gives true, so
	 * "TRUE" counts and "yes" does not.
	 */
	public Boolean getIsCustomChat() {
		IPageCache pageCache = (IPageCache) this.getView().getService(IPageCache.class);
		Boolean isCustomChat = pageCache.get(ISCUSTOMCHAT) == null;
		Boolean isTrue = TRUEEFLAG.equalsIgnoreCase(pageCache.get(ISCUSTOMCHAT));
		return isCustomChat ? false : isTrue;
	}

	/**
	 * Raw record maps last passed to setData, kept alongside their converted form.
	 */
	private List<Map<String, Object>> data = new ArrayList<Map<String, Object>>();

	/**
	 * Current record groups; setArData replaces it and guarantees a non-null list.
	 */
	private List<IApprovalRecordGroup> arData = new ArrayList<IApprovalRecordGroup>();

	public List<Map<String, Object>> getData() {
		return this.data;
	}

	public String getBusinessKey() {
		return businessKey;
	}

	/**
	 * With a custom record class configured, that class alone supplies the records. Otherwise
	 * records are queried only when arData is still empty, so a second call with another key does
	 * not reload them. A KDException from either path yields an empty panel instead of an error.
	 */
	public void setBusinessKey(String businessKey) {
		logger.info("审批记录组件设置businessKey：" + businessKey);
		this.businessKey = businessKey;
		try {
			String customApprovalRecordClass = WfConfigurationUtil.getCustomApprovalRecordClass();
			if (WfUtils.isNotEmpty(customApprovalRecordClass)) {
				// setArData is called here as well, so the client action is sent on this path too.
				this.setArData(ExternalInterfaceUtil.invokeCustomApprovalRecordExtItf(customApprovalRecordClass, businessKey));
			} else {
				WorkflowService workflowService = ServiceFactory.getService(WorkflowService.class);
				TaskService taskService = workflowService.getTaskService();
				if (CollectionUtil.isEmpty(this.arData)) {
					Long processInstanceId = null;
					if (WfUtils.isNotEmpty(businessKey)) {
						workflowService = ServiceFactory.getService(WorkflowService.class);
						processInstanceId = workflowService.getRuntimeService().getProcInstIdByBusKey(businessKey);
						// The process instance id is stored in parameters so setArData can look up
						// a parent process; bindData creates the parameters map before calling
						// here, so the id lands in that map.
						if (WfUtils.isNotEmpty(processInstanceId)) {
							if (this.getParameters() == null) {
								this.setParameters(new HashMap<String, Object>(20));
							}
							this.getParameters().put(PROCINSTID, processInstanceId);
						}
					}
					// processInstanceId may still be null here (blank key or no running instance);
					// the query receives the business key as well.
					this.setArData(taskService.queryApprovalRecord(processInstanceId, businessKey));
				}
			}
		} catch (KDException e) {
			this.setArData(Collections.emptyList());
		}
	}

	public List<IApprovalRecordGroup> getArData() {
		return this.arData;
	}

	/**
	 * Skips loading when noAutoFillData is set or the form was opened with
	 * hideApprovalRecord=true. Otherwise it loads records only when this control's hasValue marker
	 * is absent in the page cache, meaning setArData has not already pushed data in this round.
	 * The marker is removed afterwards so the next bindData reloads.
	 */
	@Override
	public void bindData(BindingContext object) {
		if ((this.getParameters() != null && WfUtils
				.isNotEmptyString(this.getParameters().get(NOAUTOFILLDATA)))
				|| TRUEEFLAG.equals(this.getView().getFormShowParameter().getCustomParam(HIDEAPPROVALRECORD))) {
			super.bindData(object);
			return;
		}
		IPageCache pageCache = (IPageCache)this.getView().getService(IPageCache.class);
		if (WfUtils.isEmpty(pageCache.get(this.getKey() + HASVALUE))){
			if (this.getView() instanceof BillView) {
				IBillModel billModel = (IBillModel) view.getModel();
				Object pkValue = billModel.getPKValue();
				// Archive routing is registered for the historical process entity, keyed by the
				// bill id, before any record query runs.
				ArchiveRouteIndexCondition condition = new ArchiveRouteIndexCondition("businessKey", String.valueOf(pkValue));
				ArchiveFormService.create().injectArchiveRouteInfo(this.view, "wf_hiprocinst", condition);
				// A null, empty or "0" primary key gives an empty panel; for example, a bill that
				// has never been saved usually has pk 0.
				if (pkValue == null || !WfUtils.isNotEmpty(String.valueOf(pkValue))
						|| "0".equals(String.valueOf(pkValue))) {
					this.setArData(Collections.<IApprovalRecordGroup> emptyList());
				} else {
					logger.debug("审批记录组件bindData设置pkValue：" + pkValue);
					// Long and String primary keys are handled separately; in both cases loading
					// happens only when no business key has been set yet.
					if (pkValue instanceof Long && WfUtils.isNotEmpty((Long) pkValue)) {
						if (WfUtils.isEmpty(businessKey)) {
							// A fresh parameters map replaces any existing one, and isPC is
							// "false" only on mobile bill views; setArData needs isPC before it
							// will sort or copy display flags.
							Map<String, Object> parameters = new HashMap<String, Object>();
							if (getView() instanceof MobileBillView) {
								parameters.put(ISPC, FALSEFLAG);
							} else {
								parameters.put(ISPC, TRUEEFLAG);
							}
							this.setParameters(parameters);
							this.setBusinessKey(String.valueOf(pkValue));
						}
					} else if (pkValue instanceof String
							&& WfUtils.isNotEmptyString(pkValue)
							&& WfUtils.isEmpty(businessKey)) {
						Map<String, Object> parameters = new HashMap<String, Object>();
						if (getView() instanceof MobileBillView) {
							parameters.put(ISPC, FALSEFLAG);
						} else {
							parameters.put(ISPC, TRUEEFLAG);
						}
						this.setParameters(parameters);
						this.setBusinessKey(String.valueOf(pkValue));
					}
				}
			}
		}
		// The marker is removed only after the base binding runs, so the check above still sees it
		// during this call.
		super.bindData(object);
		pageCache.remove(this.getKey() + HASVALUE);
	}

	/**
	 * Null or empty input is swapped for a new mutable list, so the in-place reversal in sortItems
	 * never touches an immutable empty list such as Collections.emptyList().
	 */
	public void setArData(List<IApprovalRecordGroup> arData) {
		if (arData == null || arData.isEmpty()) {
			arData = new ArrayList<IApprovalRecordGroup>();
		}
		this.arData = arData;
		Map<String, Object> param = new HashMap<String, Object>();
		// The pageId passed in parameters takes precedence; otherwise the current view's page id
		// is used.
		if (this.getParameters() != null && this.getParameters().get(PAGEID) != null) {
			param.put(PAGEID, this.getParameters().get(PAGEID));
		} else {
			param.put(PAGEID, this.getView().getPageId());
		}
		// Sorting, chat flags, timeline flag and parent-process lookup all apply only when isPC is
		// present in parameters; without it the client gets the records in query order.
		if (this.getParameters() != null && this.getParameters().get(ISPC) != null) {
			String isPC = (String) this.getParameters().get(ISPC);
			param.put(ISPC, isPC);

			// Reverses the caller's list in place, and that same list is then stored as arData and
			// sent to the client.
			sortItems(arData, isPC);

			if (this.getParameters().get(HIDEMORECHAT) != null) {
				param.put(HIDEMORECHAT, this.getParameters().get(HIDEMORECHAT));
			}
			// When the isYunzhijiaEnable setting is off, hideMoreChat and hideChat are forced to
			// true, overriding any value copied from parameters just above.
			if (!WfConfigurationUtil.isYunzhijiaEnable()) {
				param.put(HIDEMORECHAT, true);
			}
			if (this.getParameters().get(HIDECHAT) != null) {
				param.put(HIDECHAT, this.getParameters().get(HIDECHAT));
			}
			if (!WfConfigurationUtil.isYunzhijiaEnable()) {
				param.put(HIDECHAT, true);
			}
			if (this.getParameters().get(NOTIMELINE) != null) {
				param.put(NOTIMELINE, this.getParameters().get(NOTIMELINE));
			}
			if (this.getParameters().get(ISDDORQYWX) != null) {
				param.put(ISDDORQYWX, this.getParameters().get(ISDDORQYWX));
			}
			// The historical process row is loaded to find a parent instance; superProcInstId is
			// sent only when that parent exists, is not "0" and is of AuditFlow type, which lets
			// the client offer navigation back to it.
			if (this.getParameters().get(PROCINSTID) != null) {
				Long procInstId = (Long) this.getParameters().get(PROCINSTID);
				DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(procInstId,
						"wf_historicalprocesses");
				String superProcInstId = dynamicObject.getString("superProcessInstanceId");
				if (WfUtils.isNotEmpty(superProcInstId) && !"0".equals(superProcInstId)
						&& ProcessType.AuditFlow.name()
								.equals(ViewFlowchartUtil.getWorkFlowType(Long.valueOf(superProcInstId)))) {
					param.put("superProcInstId", superProcInstId);
				}
			}
		}
		
		param.put(APPROVALRECORDITEMS, arData);
		param.put("key", this.getKey());

		// Adds the configured display labels for coordination and transfer entries to the payload.
		this.initPersonalLabelName(param);
		if (this.getParameters() != null && this.getParameters().get(APPROVALISNEW) != null) {
			param.put(APPROVALISNEW, this.getParameters().get(APPROVALISNEW));
		}

		IClientViewProxy iClientViewProxy = this.getView().getService(IClientViewProxy.class);
		// Queues the payload as a client action for the current response, then sets the hasValue
		// marker that bindData checks.
		iClientViewProxy.addAction(SHOW_APPROVALRECORD, param);
		IPageCache pageCache = (IPageCache)this.getView().getService(IPageCache.class);
		pageCache.put(this.getKey() + HASVALUE, HASVALUE);
	}

	/**
	 * Reads both keys from the config center in one call, then resolves each through
	 * WfConfigurationUtil, which may return a default when the configured value is absent.
	 */
	public void initPersonalLabelName(Map<String, Object> param) {
		String coordinateName = "coordinateName";
		String transferName = "transferName";

		Map<String, Object> config = WfConfigurationUtil
				.getConfigCenterVals(new String[] { coordinateName, transferName });

		String coordinate = WfConfigurationUtil.getCoordinateName((String) config.get(coordinateName));
		String transfer = WfConfigurationUtil.getTransferName((String) config.get(transferName));

		param.put(coordinateName, coordinate);
		param.put(transferName, transfer);
	}

	/**
	 * 移动端或配置为倒序时，反转审批记录及各组子记录的顺序
	 * @param arData 审批记录
	 * @param isPC 是否PC端
	 */
	private void sortItems(List<IApprovalRecordGroup> arData,String isPC) {
		// Applies on mobile (isPC "false", any case) or when descending order is configured.
		// Example: groups [A, B, C], with A's children [a1, a2], become [C, B, A] with A's
		// children [a2, a1]. Child lists of size 0 or 1 are skipped, as is a null child list.
		if (FALSEFLAG.equalsIgnoreCase(isPC) || WfConfigurationUtil.getRecordSortDesc()) {
			Collections.reverse(arData);
			for (IApprovalRecordGroup item : arData) {
				List<IApprovalRecordItem> children = item.getChildren();
				if (children != null && children.size()>1) {
					Collections.reverse(children);
				}
			}
		}
	}

	/**
	 * A null argument is ignored, leaving the earlier data and arData as they were.
	 */
	public void setData(List<Map<String, Object>> data) {
		if (data == null) {
			return;
		}
		this.data = data;

		// Converted groups replace arData directly instead of going through the emptiness check in
		// setBusinessKey, so the given data always wins.
		this.arData = dataConversion(data);

		this.setArData(this.arData);
	}

	/**
	 * Each map needs "group" and "groupDecisionType" values and a "children" list of maps; a
	 * missing value throws on toString or in getChildren.
	 */
	private List<IApprovalRecordGroup> dataConversion(List<Map<String, Object>> data) {
		List<IApprovalRecordGroup> list = new ArrayList<IApprovalRecordGroup>(data.size());
		for (Map<String, Object> map : data) {
			ApprovalRecordGroup item = new ApprovalRecordGroup();
			item.setGroup(map.get("group").toString());
			item.setGroupDecisionType(map.get("groupDecisionType").toString());

			@SuppressWarnings("unchecked")
			List<Map<String, Object>> children = (List<Map<String, Object>>) map.get("children");
			item.setChildren(getChildren(children));

			list.add(item);
			item = null;
		}
		return list;
	}

	/**
	 * Maps client keys to item fields: "userName" goes to assignee and "resultName" to result,
	 * while the others keep their names. A null value becomes "" through getStringVal.
	 */
	private List<IApprovalRecordItem> getChildren(List<Map<String, Object>> children) {
		List<IApprovalRecordItem> list = new ArrayList<IApprovalRecordItem>(children.size());

		for (Map<String, Object> map : children) {
			ApprovalRecordItem item = new ApprovalRecordItem();

			item.setAssignee(getStringVal(map.get("userName")));
			item.setAvatar(getStringVal(map.get("avatar")));
			item.setDecisionType(getStringVal(map.get("decisionType")));
			item.setMessage(getStringVal(map.get("message")));
			item.setOpenId(getStringVal(map.get("openId")));
			item.setTime(getStringVal(map.get("time")));
			item.setResult(getStringVal(map.get("resultName")));

			list.add(item);
			item = null;
		}
		return list;
	}

	private String getStringVal(Object obj) {
		// Any object WfUtils considers null becomes the empty string; everything else uses its
		// toString.
		return WfUtils.isNullObject(obj) ? "" : obj.toString();
	}

	/**
	 * 审批组件事件入口
	 */
	public void itemClick(LinkedHashMap<?, ?> param) {
		// The current user is taken out of the participant list, which changes the list inside
		// param. For example, ["u1","me"] becomes ["u1"], while ["me"] leaves nothing and the user
		// gets a tip.
		String currentOpenId = RequestContext.get().getUserOpenId();

		@SuppressWarnings("unchecked")
		List<String> ids = (List<String>) param.get("openIds");
		if (ids == null || ids.size() == 0) {
			getView().showTipNotification(
					ResManager.loadKDString("无讨论人员", "ApprovalRecord_1", "bos-wf-formplugin", new Object[0]),
					3000);
			return;
		}
		if (ids.contains(currentOpenId)) {
			ids.remove(currentOpenId);
		}
		if (ids.size() == 0) {
			getView().showTipNotification(ResManager.loadKDString("当前节点参与人只有本人，不能创建讨论组。",
					"ApprovalPagePluginNew_12", "bos-wf-formplugin", new Object[0]), 3000);
			return;
		}
		String[] openIds = ids.toArray(new String[0]);
		String groupName = (String) param.get("groupName");
		// With custom chat enabled, plugins get an OpenCustomChatEvent and the built-in chat is
		// not opened.
		if (this.getIsCustomChat()) {
			FormViewPluginProxy proxy = this.getView().getService(FormViewPluginProxy.class);
			OpenCustomChatEvent args = new OpenCustomChatEvent(this.getView(),
					"approvalrecord", "openCustomChat", null, openIds, param);
			proxy.fireCustomEvent(args);
		}else{
			if (WfConfigurationUtil.isYunzhijiaEnable()) {
				Object openChatForMob = param.get("openChatForMob");
				// openChatForMob must read as "true"; a KDException shows its own message, while
				// any other failure shows a generic notice.
				if (WfUtils.isNotEmptyString(openChatForMob) && Boolean.parseBoolean(openChatForMob.toString())) {
					try {
						this.openPhoneChat(openIds, param);
					} catch (KDException e) {
						getView().showTipNotification(e.getMessage(), 3000);
					}catch (Exception e) {
						getView().showTipNotification(ResManager.loadKDString("云之家功能异常，无法进行沟通。", "ApprovalRecord_13", "bos-wf-formplugin", new Object[0]), 3000);
					}
				} else {
					// Without the mobile flag, the desktop chat opens using the group name sent by
					// the client.
					openChat(openIds, groupName);
				}
			} else {
				getView().showTipNotification(ResManager.loadKDString("请先开通云之家再建立沟通。",
						"ApprovalRecord_3", "bos-wf-formplugin", new Object[0]), 3000);
				return;
			} 
		}
	}
	
	/**
	 * 流程图的审批组件显示节点附言
	 * @param params
	 * @param elementId
	 */
	public void showFormByTips(String params, String elementId, String triggerType) {
		if (WfUtils.isEmpty(params)) {
			// An empty params value shows a configuration error that names this control's key.
			String tips = ResManager.loadKDString("显示tips配置错误，原因：控件“%s”显示tips属性formId不能为空。",
					"ApprovalRecord_4", "bos-wf-formplugin", new Object[0]);
			String format = String.format(tips, this.getKey());
			String title = ResManager.loadKDString("显示tips配置错误", "ApprovalRecord_6", "bos-wf-formplugin",
					new Object[0]);
			this.getView().showErrMessage(format, title);
		} else {
			String taskId = params.split("_")[0];
			String userId = params.split("_")[1];
			String hideChat = params.split("_")[2];
			BeforeShowTipsEvent event = new BeforeShowTipsEvent(this);
			FormShowParameter param = (event).getFormshowParameter();

			// A new show parameter is created when the event supplies none.
			if (param == null) {
				param = new FormShowParameter();
			}
			Map<String, Object> formParam = new HashMap<String, Object>();
			// The task form opens as a tooltip anchored to this control, and the flowchart element
			// id travels in the open style's custom params.
			param.getOpenStyle().setShowType(ShowType.ToolTips);
			HashMap<String, String> custParam = new HashMap<String, String>();
			custParam.put("elementId", elementId);
			formParam.put("taskId", taskId);
			formParam.put("userId", userId);
			formParam.put("hideChat", hideChat);
			param.setCustomParams(formParam);
			param.getOpenStyle().setCustParam(custParam);
			param.getOpenStyle().setTargetKey(this.getKey());

			param.setFormId("wf_teamwork_task");
			this.getView().showForm(param);
		}
	}
	
	/**
	 * 展示各个审批通过规则下的审批人员
	 */
	public void showApprovalsPage(List<Map<String, Object>> approvers, String signType, String groupDecisionType, String throughRule, Boolean isDDOrQYWX) {
		// The approver list and the rule values are passed unchanged as custom params to a modal
		// form.
		FormShowParameter parameter = new FormShowParameter();
		parameter.setCustomParam("approvers", approvers);
		parameter.setCustomParam("signtype", signType);
		parameter.setCustomParam("groupdecisiontype", groupDecisionType);
		parameter.setCustomParam("throughrule", throughRule);
		parameter.setCustomParam("isddorqywx", isDDOrQYWX);
		parameter.getOpenStyle().setShowType(ShowType.Modal);
		parameter.setFormId("wf_approverinfos");
		getView().showForm(parameter);
	}
	
	/**
	 * 展示成员信息
	 * @param userId 用户id
	 */
	public void showPersonInfo(String userId) {
		// Runs only for a non-blank user id and with the isYunzhijiaEnable setting on; a blank
		// open id on the user record also ends it silently.
		if (!StringUtils.isEmpty((userId.trim())) && WfConfigurationUtil.isYunzhijiaEnable()) {
			DynamicObject loadSingle = BusinessDataServiceHelper.loadSingle(userId, "bos_user", "useropenid");
			String openId = loadSingle.getString("useropenid");
			if (StringUtils.isEmpty(openId.trim())) {
				return;
			}
			HashMap<String, Object> map = new HashMap<>();
			map.put("method", "personInfo");
			HashMap<String, String> person = new HashMap<>();
			person.put("openId", openId);
			map.put("args", person);
			// Asks the client to call its callYZJApi bridge with method personInfo and the user's
			// open id.
			this.getView().executeClientCommand("callYZJApi", new Object[]{map});
		}
	}
	
	/**
	 * 展开协同记录
	 */
	public void showCoordinateInfo(String taskId,String userId, boolean containAutoCoordinate) {
		// A blank taskId or userId shows a message and returns before any query runs.
		if(StringUtils.isBlank(taskId)) {
			this.getView().showMessage(ResManager.loadKDString("taskID为空，请联系管理员。", "ApprovalRecord_9", "bos-wf-formplugin", new Object[0]));
			return;
		}
		if(StringUtils.isBlank(userId)) {
			this.getView().showMessage(ResManager.loadKDString("userID不能为空，请联系管理员。", "ApprovalRecord_10", "bos-wf-formplugin", new Object[0]));
			return;
		}
		// Archive routing is set before the query so records of archived processes can also be
		// found.
		this.injectArchiveRouteInfo();
		List<IApprovalRecordItem> records = CoordinateRecordUtil.getCoordinateRecords(taskId, containAutoCoordinate);
		Map<String,Object> ret = new HashMap<>();
		ret.put("key", this.getKey());
		// coordinate_key "taskId_userId", for example "101_202", lets the client attach the
		// records to the row that was expanded.
		ret.put("coordinate_key", taskId + "_" + userId);
		ret.put("coordinate_value", records);
        IClientViewProxy iClientViewProxy = this.getView().getService(IClientViewProxy.class);
		iClientViewProxy.addAction("SHOW_COORDINATE", ret);
	}
	
	/**
	 * 展开自动协同记录
	 */
	public void showAutoCoordinateInfo(String groupId) {
		// groupId must be numeric; Long.valueOf throws NumberFormatException otherwise.
		this.injectArchiveRouteInfo();
		WorkflowService wfService = ServiceFactory.getService(WorkflowService.class);
		List<IApprovalRecordItem> records = wfService.getTaskService().getAutoCoordinateRecordCmd(Long.valueOf(groupId));
		Map<String,Object> ret = new HashMap<>();
		ret.put("key", this.getKey());
		// The raw groupId is the key the client matches the expanded entry against.
		ret.put("coordinate_key", groupId);
		ret.put("coordinate_value", records);
        IClientViewProxy iClientViewProxy = this.getView().getService(IClientViewProxy.class);
		iClientViewProxy.addAction("SHOW_AUTOCOORDINATE", ret);
	}
	
	/**
	 * 附件预览
	 */
	public void showAttachmentInfo(String attacheId, String downloadUrl, String attachmentIds) {
		// attachmentIds is checked before attacheId; either one being empty shows a message and
		// nothing is loaded.
		if (WfUtils.isEmpty(attachmentIds)) {
			this.getView().showMessage(ResManager.loadKDString("附件ID集合不能为空，请联系管理员。", "ApprovalRecord_11", "bos-wf-formplugin", new Object[0]));
	        return;
	    } else if (WfUtils.isEmpty(attacheId)) {
			this.getView().showMessage(ResManager.loadKDString("附件ID不能为空，请联系管理员", "ApprovalRecord_12", "bos-wf-formplugin", new Object[0]));
	        return;
		}
		// attachmentIds is a comma-separated list of numeric ids. For example, "11,12,13" with
		// attacheId "12" loads three attachments: 12 fills the main preview info, and 11 and 13
		// add preview URLs only if they are images.
		String[] ids = attachmentIds.split(",");
		Object[] attacheIds = new Object[ids.length];
		for (int i = 0; i < ids.length; i++) {
			attacheIds[i] = Long.valueOf(ids[i]);
		}
		DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load(attacheIds, EntityMetadataCache.getDataEntityType("bd_attachment"));
		Map<String,Object> attachementInfo = new HashMap<>();
		List<String> urlList = new ArrayList<String>();
		String fileExt ;
		Object previewUrl;
		String url;
		IPageCache pageCache = this.getView().getPageCache();
		for (DynamicObject dynamicObject : dynamicObjects) {
			fileExt = dynamicObject.getString("type");
			// The selected attachment is matched by comparing its id as a string with attacheId.
			if (attacheId.equals(dynamicObject.getString("id"))) {
				attachementInfo.put("id", dynamicObject.getString("id"));
				attachementInfo.put("fileName", dynamicObject.getLocaleString("name") == null ? "" : dynamicObject.getLocaleString("name").getLocaleValue());
				attachementInfo.put("fileSize", Integer.valueOf(dynamicObject.getString("size")));
				attachementInfo.put("fileExt", fileExt);
				attachementInfo.put("downloadUrl", downloadUrl);
				previewUrl = CoordinateRecordUtil.getPreviewUrl(downloadUrl, dynamicObject.getString("type"));
				if (previewUrl != null) {
					if (pageCache != null) {
						String entitynumber = pageCache.get("entitynumber");
						if (StringUtils.isNotBlank(entitynumber)) {
							// When the page cache holds an entity number, it is appended to the
							// preview URL as the fId parameter.
							previewUrl = previewUrl + "&fId=" + entitynumber;
						}
					}
					attachementInfo.put("previewUrl", previewUrl);
				}
				if (CoordinateRecordUtil.isImage(fileExt)) {
					// For the selected attachment, previewUrl may still be null here, and that
					// null would then be added to the image list.
					urlList.add((String) previewUrl);
				}
				attachementInfo.put("fileTime", ((Timestamp)dynamicObject.get("createtime")).getTime());
				attachementInfo.put("fileShowByInstructions", Boolean.TRUE);
			} else if (CoordinateRecordUtil.isImage(fileExt)) {
				// For the other images, the stored URL has its version removed, is URL-encoded in
				// UTF-8 and is turned into a full, session-encrypted download URL; if encoding
				// fails, the raw URL is kept and the error is logged.
				url = dynamicObject.getString("url");
				try {
					url = URLEncoder.encode(CoordinateRecordUtil.removeUrlVersion(url), StandardCharsets.UTF_8.name());
				} catch (Exception e) {
					logger.info(e.getMessage());
				}
				String imgDownloadUrl = EncreptSessionUtils.encryptSession(UrlService.getAttachmentFullUrl(url));
				previewUrl = CoordinateRecordUtil.getPreviewUrl(imgDownloadUrl, dynamicObject.getString("type"));
				urlList.add(previewUrl.toString());
			}
		}
		// urlList is sent only when at least one image URL was collected; its order follows the
		// order of the loaded attachments.
		if (!urlList.isEmpty()) {
			attachementInfo.put("urlList", urlList);
		}
        IClientViewProxy iClientViewProxy = this.getView().getService(IClientViewProxy.class);
		iClientViewProxy.addAction("previewAttachment", attachementInfo);
	}
	
	/**
	 * 点击自定义连接
	 */
	public void clickCustomizeLink(Map<String, String> params) {
		// The customized form is built and shown entirely by DesignerPluginUtil from the given
		// params.
		DesignerPluginUtil.showCustomizedForm(this.getView(), params);
	}

	/**
	 * 展示转审记录
	 * 
	 * @param taskId 任务Id
	 * @param userId 用户Id
	 * @param coordinate 是否协同
	 */
	public void showTransferRecord(String taskId, String userId, boolean coordinate) {
		// Does nothing while a transfer-record page opened earlier is still open.
		boolean result = this.isAlreadyOpened();
		if (!result) {
			ApprovalPluginUtil.showTransferRecord(this.getView(), taskId, userId, coordinate);
		}
	}
	
	/**
	 * 云之家中展示转审记录，支持模态
	 * 
	 * @param value 转审记录参数
	 * @param coordinate 是否协同
	 */
	public void showTransferRecordYZJ(Map<String, String> value, boolean coordinate) {
		// Same guard as showTransferRecord, but this opens a modal mobile form with the values
		// serialized to JSON.
		boolean result = this.isAlreadyOpened();
		if (!result) {
			FormShowParameter parameter = new FormShowParameter();
			parameter.getOpenStyle().setShowType(ShowType.Modal);
			parameter.setFormId("wf_mobiletransferrecord");
			parameter.setCustomParam("value", SerializationUtils.toJsonString(value));
			parameter.setCustomParam("coordinate", coordinate);
			IPageCache pageCache = (IPageCache)this.getView().getService(IPageCache.class);
			// The new page id is saved before showing the form so isAlreadyOpened can detect it on
			// the next click.
			pageCache.put(TRANSFERRECORDPAGEID, parameter.getPageId());
			getView().showForm(parameter);
		}
	}
	
   /**
    * True only when a page id is cached and the view can still find that page; a page that was
    * closed makes this false again.
    */
   private boolean isAlreadyOpened() {
	   IPageCache pageCache = (IPageCache)this.getView().getService(IPageCache.class);
	   String pageId = pageCache.get(TRANSFERRECORDPAGEID);
	   if (!WfUtils.isEmpty(pageId) && this.getView().getView(pageId) != null) {
		    return true;
	   } else {
		    return false;
	   }
   }
   
   /**
    * 查看子流程&下钻父流程，请求审批记录列表
    * @param params
    * @param procInstId
    */
   public void showChildProcessInfo(Map<String, Object> params, String procInstId) {
	   // Queries the records of the chosen process instance with the "showChildProcessInfo" tag
	   // and writes them, with the control key and labels, into the caller's params map, which is
	   // then sent as the client action.
	   injectArchiveRouteInfo();
	   WorkflowService wfService = ServiceFactory.getService(WorkflowService.class);
	   Map<String, Object> recordParams = new HashMap<String, Object>();
	   recordParams.put("operationTag", "showChildProcessInfo");
	   List<IApprovalRecordGroup> approvalRecordItems = wfService.getTaskService().queryApprovalRecord(null, Long.valueOf(procInstId),recordParams);
	   sortItems(approvalRecordItems, (String) params.get(ISPC));
	   params.put(APPROVALRECORDITEMS, approvalRecordItems);
	   params.put("key", this.getKey());

       DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(procInstId,
               "wf_historicalprocesses");
       String superProcInstId = dynamicObject.getString("superProcessInstanceId");
       // The parent id is passed on as stored, even when it is empty or "0".
       params.put("superProcInstId", superProcInstId);
	   this.initPersonalLabelName(params);
	   IClientViewProxy iClientViewProxy = this.getView().getService(IClientViewProxy.class);
	   iClientViewProxy.addAction(SHOW_APPROVALRECORD, params);
   }

   /**
    * 返回上一级流程，请求审批记录列表
    * @param params
    * @param procInstId
    */
   public void backToParentProcess(Map<String, Object> params, String procInstId) {
	   // Same flow as showChildProcessInfo but tagged "backToParentProcess" for the record query.
	   injectArchiveRouteInfo();
       WorkflowService wfService = ServiceFactory.getService(WorkflowService.class);
       Map<String, Object> recordParams = new HashMap<String, Object>();
       recordParams.put("operationTag", "backToParentProcess");
       List<IApprovalRecordGroup> approvalRecordItems = wfService.getTaskService()
               .queryApprovalRecord(null, Long.valueOf(procInstId), recordParams);
       sortItems(approvalRecordItems, (String) params.get(ISPC));
       params.put(APPROVALRECORDITEMS, approvalRecordItems);
       params.put("key", this.getKey());
       DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(procInstId,
               "wf_historicalprocesses");
       String superProcInstId = dynamicObject.getString("superProcessInstanceId");
       // An empty or "0" parent id becomes null, which tells the client that the shown process has
       // no parent.
       if (WfUtils.isEmpty(superProcInstId) || "0".equals(superProcInstId)) {
           superProcInstId = null;
       }
       params.put("superProcInstId", superProcInstId);
       this.initPersonalLabelName(params);
       IClientViewProxy iClientViewProxy = this.getView().getService(IClientViewProxy.class);
       iClientViewProxy.addAction(SHOW_APPROVALRECORD, params);
   }

   /**
    * Registers archive routing for this view without a record condition, unlike the keyed call in
    * bindData.
    */
   private void injectArchiveRouteInfo() {
	   ArchiveFormService.create().injectArchiveRouteInfo(this.view);
   }
}
