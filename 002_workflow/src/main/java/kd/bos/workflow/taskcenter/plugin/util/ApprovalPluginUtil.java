package kd.bos.workflow.taskcenter.plugin.util;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Maps;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import kd.bos.ca.SignService;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.DataEntitySerializer;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ca.SignScheme;
import kd.bos.entity.ca.VerifySignInfo;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.Plugin;
import kd.bos.entity.property.MuliLangTextProp;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.exception.KDException;
import kd.bos.extplugin.PluginProxy;
import kd.bos.form.ClientMethodResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MobileFormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.SignCallbackEvent;
import kd.bos.form.StyleCss;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.container.Container;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.control.MenuItem;
import kd.bos.form.control.Toolbar;
import kd.bos.form.field.TextEdit;
import kd.bos.form.operate.SignOperateCallback;
import kd.bos.form.plugin.FormViewPluginProxy;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.lang.Lang;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.message.utils.personalSetting.MessageBussinessInfo;
import kd.bos.message.utils.personalSetting.MessageBussinessPublishUtil;
import kd.bos.mvc.bill.BillView;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.form.MobileFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.ca.SignServiceHelper;
import kd.bos.workflow.bpmn.model.AuditTask;
import kd.bos.workflow.bpmn.model.BillSetting;
import kd.bos.workflow.bpmn.model.FlowElement;
import kd.bos.workflow.bpmn.model.FlowNode;
import kd.bos.workflow.bpmn.model.SensitiveFieldInfo;
import kd.bos.workflow.bpmn.model.UserTask;
import kd.bos.workflow.component.approvalrecord.ApprovalAttachmentInfo;
import kd.bos.workflow.component.approvalrecord.IApprovalRecordGroup;
import kd.bos.workflow.component.approvalrecord.IApprovalRecordItem;
import kd.bos.workflow.design.plugin.nodetemplatelibrary.util.NodeTemplateLibraryUtil;
import kd.bos.workflow.engine.BillPagePluginUtil;
import kd.bos.workflow.engine.HistoryService;
import kd.bos.workflow.engine.TaskService;
import kd.bos.workflow.engine.WfConfigurationUtil;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.bpmn.behavior.TaskBehaviorUtil;
import kd.bos.workflow.engine.impl.bpmn.helper.nodetemplate.NodeTemplateUtil;
import kd.bos.workflow.engine.impl.cmd.task.AgentTaskHandleContext;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricActivityInstanceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskHandleLogEntity;
import kd.bos.workflow.engine.impl.util.BpmnModelUtil;
import kd.bos.workflow.engine.impl.util.DynamicObjectJsonSerializer;
import kd.bos.workflow.engine.msg.MessageServiceUtil;
import kd.bos.workflow.engine.msg.util.MessageUtils;
import kd.bos.workflow.engine.task.Task;
import kd.bos.workflow.engine.task.TaskInfo;
import kd.bos.workflow.exception.WFBizOperationException;
import kd.bos.workflow.exception.WFErrorCode;
import kd.bos.workflow.service.WorkflowService;
import kd.bos.workflow.service.archive.ArchiveFormService;
import kd.bos.workflow.service.impl.ServiceFactory;
import kd.bos.workflow.taskcenter.plugin.validate.AddPersonFiltersCustomEvent;
import kd.bos.workflow.taskcenter.plugin.validate.IApprovalSubPlugin;
import kd.bos.workflow.taskcenter.plugin.validate.RequiredValidator;
import kd.bos.workflow.util.WfCommonUtil;

import org.apache.commons.lang.BooleanUtils;
import org.apache.commons.lang.ObjectUtils;
import org.apache.commons.lang.math.NumberUtils;

public class ApprovalPluginUtil {

	private static Log logger = LogFactory.getLog(ApprovalPluginUtil.class);

	/**
	 * Used both as the task-list mobile form id opened by showProcessAssistantPage and as the
	 * mobileMobFlag value that makes getTerminalWay answer "mobile".
	 */
	private static final String WF_MOBILELIST_MOB = "wf_mobilelist_mob";

	public static final String DEVICE = "device";

	public static final String FROMYZJ = "fromyzj";

	private static final String OPERATION = "operation";

	public static final String MUSTINPUTFORAPPROVALMSG = "mustInputForApprovalMsg";

	public static final String AUDITTYPE_BILLSAVE = "audittype_billsave";

	public static final String TASKENTITY="taskEntity";

	public static final String ONLYVIEW = "onlyView";

	public static final String TYPE = "TYPE";

	public static final String BILLSUMMARY = "billSummary";

	public static final String RETURN_DATA_USERID = "returnDataUserId";

	public static final String RETURN_DATA_USERNAME = "returnDataUserName";

	public static final String AVATAR = "avatar";

	public static final String ERRORTIPS = "errorTips";

	/**
	 * Serves as the close-callback id of the sensitive-field dialog and as the page cache key that
	 * setCloseSensitiveFieldPageData sets to "true"; once it is set, senstiveFieldChangeShowForm
	 * returns FALSE without checking again.
	 */
	private static final String WFSENSITIVECALLBACKFLAG = "WfSensitiveCallBackFlag";

	public static final String DATASIGNEDVERIFY = "dataSignedVerify";

	public static final String DATASIGNEDADD = "dataSignedAdd";

	public static final String CATEGORY = "category";

	public static final String PROCESSINSTANCEID = "processInstanceId";

	public static final String PROCESSDEFINITIONID = "processDefinitionId";

	public static final String TASKDEFINITIONKEY = "taskdefinitionkey";

	/**
	 * Evaluates to "creditcontrol", the text before the first underscore;
	 * addExtraApprovalPluginsBeforeShowForm looks up this flag in the task control's extras map.
	 */
	private static final String CREDIT_CONTROL= "creditcontrol_ssc".split("_")[0];

	/**
	 * Parses a JSON object of node entries and joins its values, each followed by a full-width
	 * comma whose last copy is then removed; for {"n1":"A","n2":"B"} the builder holds "A，B". Keys
	 * are ignored, a blank input gives an empty builder, and the order follows the iteration of
	 * the deserialized map.
	 */
	public static StringBuilder getAssignNodeNames(String nodeNames) {
		StringBuilder nodeNameBuilder = new StringBuilder();
		if (StringUtils.isNotBlank(nodeNames)) {
			@SuppressWarnings("unchecked")
			Map<String, String> nextNodeObject = (Map<String, String>) SerializationUtils.fromJsonString(nodeNames,
					Map.class);
			for (Map.Entry<String, String> entry : nextNodeObject.entrySet()) {
				String nodeName = entry.getValue();
				nodeNameBuilder.append(nodeName);
				nodeNameBuilder.append('，');
			}
			if (nodeNameBuilder.length() > 0) {
				nodeNameBuilder.deleteCharAt(nodeNameBuilder.length() - 1);
			}
		}
		return nodeNameBuilder;
	}

	/**
	 * Opens a mobile form with the given show type. Custom params and caption are set only when
	 * non-null, and a close callback bound to pluginName is attached only when callBackId is
	 * non-null, so pluginName matters only in that case.
	 */
	public static void showMobileFormByClickEvent(ShowType showType, String formId, Map<String, Object> customParam,
			String captain, String pluginName, String callBackId, IFormView formView) {
		final MobileFormShowParameter para_base = new MobileFormShowParameter();
		para_base.getOpenStyle().setShowType(showType);
		para_base.setFormId(formId);
		if (null != customParam) {
			para_base.setCustomParams(customParam);
		}
		if (null != captain) {
			para_base.setCaption(captain);
		}
		if (null != callBackId) {
			para_base.setCloseCallBack(new CloseCallBack(pluginName, callBackId));
		}
		formView.showForm(para_base);
	}

	/**
	 * 处理完成后的页面返回：参数closeType为"closeWin"时关闭窗口；移动端从轻应用进入时按配置关闭窗口或返回待办列表，
	 * 其他移动端关闭窗口；否则向父页面返回刷新或查询数据并关闭当前页面。
	 */
	public static void showAfterClosePage(IFormView formView) {
		Map<String, Object> customParams = formView.getFormShowParameter().getCustomParams();
		// An explicit closeType of "closeWin" wins over every other rule and closes the browser
		// window at once.
		if (isExpectValueFromParams(customParams, "closeType", "closeWin")) {
			closeExploreWindow(formView);
			return;
		}

		// The presence of a device param, whatever its value, marks a mobile entry; without it the
		// page takes the PC branch that returns data to the parent.
		Object device = customParams.get(DEVICE);
		if (null != device) {
			Object fromyzj = customParams.get(FROMYZJ);
			// fromyzj counts only when its text parses as true, e.g. "true" or "TRUE"; any other
			// value just closes the window.
			if (WfUtils.isNotEmptyString(fromyzj) && Boolean.parseBoolean(fromyzj.toString())) {
				// 从轻应用待办进入时，流程处理页面的返回逻辑
				if (WfConfigurationUtil.getReturnToYjzTodo()
						&& "phone".equals((String) customParams.get("source"))) {
					closeExploreWindow(formView);
				} else {
					logger.debug("ApprovalPluginUtil.showAfterClosePage jump to processAssistant.");
					showProcessAssistantPage(formView);
				}
			} else {
				closeExploreWindow(formView);
			}
		} else {
			Map map = new HashMap();
			Object searchMap = customParams.get("searchmap");
			// A non-empty searchmap makes the parent rerun that search; anything else asks it to
			// refresh. The data is returned before close so the parent still receives it.
			if (null != searchMap && searchMap instanceof Map && !((Map) searchMap).isEmpty()) {
				map.put(OPERATION, "search");
				map.put("data", searchMap);
			} else {
				map.put(OPERATION, "refresh");
			}
			formView.returnDataToParent(map);
			formView.close();
		}
	}

	/**
	 * Logs the page id and queues a client-side closeExploreWindow action for that page through
	 * the view's IClientViewProxy; nothing is closed on the server side.
	 */
	public static void closeExploreWindow(IFormView formView) {
		logger.debug(new StringBuilder("ApprovalPluginUtil.closeExploreWindow pageid:").append(formView.getPageId())
				.toString());
		Map<String, Object> arg = new HashMap<>();
		arg.put("pageId", formView.getPageId());
		((IClientViewProxy) formView.getService(IClientViewProxy.class)).addAction("closeExploreWindow", arg);
	}

	/**
	 * Shows the success notification built by getSuccessTips, then blocks the current thread for
	 * one second before closing the view; an interrupt is logged and the view is still closed.
	 */
	public static void showApprovalMobSuccessPage(String successInfo, String successDetailInfo, IFormView formView) {
		formView.showSuccessNotification(getSuccessTips(successInfo, successDetailInfo));
		try {
			Thread.currentThread();
			Thread.sleep(1000);
		} catch (InterruptedException e) {
			logger.error(WfUtils.getExceptionStacktrace(e));
		}
		formView.close();
	}

	/**
	 * Same flow as the overload above, but shows the given text unchanged.
	 */
	public static void showApprovalMobSuccessPage(String successInf, IFormView formView) {
		formView.showSuccessNotification(successInf);
		try {
			Thread.currentThread();
			Thread.sleep(1000);
		} catch (InterruptedException e) {
			logger.error(WfUtils.getExceptionStacktrace(e));
		}
		formView.close();
	}

	/**
	 * Fills the localized pattern with the action text and a tail: an empty detail ends the text
	 * with a full-width full stop, a non-empty one is appended after a full-width colon.
	 */
	public static String getSuccessTips(String successInfo, String successDetailInfo) {
		return String.format(
				ResManager.loadKDString("%1$s成功%2$s", "ApprovalPluginUtil_3", "bos-wf-formplugin"),
				successInfo,
				WfUtils.isEmptyString(successDetailInfo) ? "。" : "：" + successDetailInfo);
	}

	/**
	 * 从轻应用待办进入流程处理页面时，返回待办列表。
	 */
	public static void showProcessAssistantPage(IFormView formView) {
		// Replaces the mobile home page with the task list form, after the client caption is set
		// to the localized to-do title.
		final MobileFormShowParameter para_base = new MobileFormShowParameter();
		para_base.getOpenStyle().setShowType(ShowType.ReplaceHomePage);
		para_base.setFormId(WF_MOBILELIST_MOB);
		formView.executeClientCommand("setCaption", new Object[] {
				ResManager.loadKDString("待办任务", "ApprovalPluginUtil_11", "bos-wf-formplugin") });
		formView.showForm(para_base);
	}

	/**
	 * Dispatches on type: "handled" withdraws a task the user already handled by task id,
	 * "toApply" withdraws the request by execution id. Returns the localized success text, or null
	 * for any other type and when the service throws KDException, which is shown as a 3-second
	 * tip; other exceptions propagate to the caller.
	 */
	public static String showWithdrawFunc(String type, Long taskId, Long executionId, IFormView formView) {
		try {
			WorkflowService wfService = (WorkflowService) ServiceFactory.getService(WorkflowService.class);
			logger.debug(new StringBuilder("showWithdrawFunc type:").append(type).append(";taskId:").append(taskId)
					.append(";executionId:").append(executionId).toString());
			if ("handled".equals(type)) {
				return doWithdrawForHandled(wfService, taskId, formView);
			}
			if ("toApply".equals(type)) {
				return doWithdrawForToApply(wfService, executionId, formView);
			}
		} catch (KDException e) {
			formView.showTipNotification(e.getMessage(), Integer.valueOf(3000));
		}
		return null;
	}

	private static String doWithdrawForToApply(WorkflowService wfService, Long executionId, IFormView formView) {
		wfService.getTaskService().withdrawTask(null, executionId);
		return ResManager.loadKDString("流程撤销成功。", "ApprovalPluginUtil_6", "bos-wf-formplugin");
	}

	private static String doWithdrawForHandled(WorkflowService wfService, Long taskId, IFormView formView) {
		TaskService taskService = wfService.getTaskService();
		taskService.withdrawTask(taskId, null);
		return ResManager.loadKDString("任务已成功撤回。", "ApprovalPluginUtil_12", "bos-wf-formplugin");
	}

	public static void hideBillControls(BillView billView) {
		hideFormControls(billView);
	}

	public static void hideFormControls(FormView formView) {
		hideFormControls(formView, false);
	}

	/**
	 * With isOnleHideEntryBtn true, only the buttons inside card entries are hidden and the plain
	 * toolbars and buttons stay visible.
	 */
	public static void hideBillControls(BillView billView, boolean isOnleHideEntryBtn) {
		hideFormControls(billView, isOnleHideEntryBtn);
	}

	/**
	 * Walks the root control tree once, sorting hideable controls into plain ones, hidden by key
	 * on the view, and card-entry ones, whose keys come back as "entryKey.controlKey" and are
	 * hidden row by row through setControlVisibleForCardEntry. A root with no items does nothing.
	 */
	public static void hideFormControls(FormView billView, boolean isOnleHideEntryBtn) {
		List<Control> items = billView.getRootControl().getItems();
		if (0 != items.size()) {
			List<Control> controlsForBtn = new ArrayList<>();
			List<Control> controlsForCardEntryBtn = new ArrayList<Control>();
			getAllDefaultHideControlsByView(items, controlsForBtn, controlsForCardEntryBtn, Boolean.FALSE, null);
			if ((0 != controlsForBtn.size()) && !isOnleHideEntryBtn) {
				for (Control control : controlsForBtn) {
					setHideControl(billView, control.getKey());
				}
			}

			// 分录行按钮设置隐藏
			if (0 != controlsForCardEntryBtn.size()) {
				for (Control control : controlsForCardEntryBtn) {
					// Splits the prefixed key written by setAllDefaultHideControlsByView; e.g.
					// "entry1.btnAdd" gives entry key "entry1" and control key "btnAdd".
					String[] controlKeys = control.getKey().split("\\.");
					setControlVisibleForCardEntry(billView, controlKeys[0], false, controlKeys[1]);
				}
			}
		}
	}

	private static void setHideControl(FormView billView, String key) {
		billView.setVisible(Boolean.FALSE, new String[] { key });
	}

	/**
	 * Sets the listed child controls' visibility in each existing row of the card entry, then also
	 * on the view by the same keys. Returns quietly when the entry control is not found; a zero
	 * row count skips only the per-row step.
	 */
	public static void setControlVisibleForCardEntry(IFormView view, String entryKey, boolean isVisible,
			String... ctlKeys) {
		CardEntry cardEntry = (CardEntry) view.getControl(entryKey);
		if (null == cardEntry) {
			return;
		}

		int rowCount = view.getModel().getEntryRowCount(cardEntry.getEntryKey());
		if (0 != rowCount) {
			for (int i = 0; i < rowCount; i++) {
				cardEntry.setChildVisible(isVisible, i, ctlKeys);
			}
		}

		view.setVisible(isVisible, ctlKeys);
	}

	/**
	 * Matches the exact runtime classes Toolbar, Button and MenuItem, so subclasses of them are
	 * not treated as hideable.
	 */
	private static boolean defaultHide(Control item) {
		Class<?> clazz = item.getClass();
		return ((Toolbar.class.equals(clazz)) || (Button.class.equals(clazz)) || (MenuItem.class.equals(clazz)));
	}

	/**
	 * Recursive walk: toolbars are collected whole without visiting their items, other containers
	 * with items are descended into, and empty containers and leaf controls are tested with
	 * defaultHide. The first card entry met sets the entry key for its whole subtree; a nested
	 * card entry keeps that outer key because the key is taken only while it is still empty.
	 */
	private static void getAllDefaultHideControlsByView(List<Control> items, List<Control> controlsForBtn,
			List<Control> controlsForCardEntryBtn, Boolean isFromCardEntry, String entryKeyForCardEntry) {
		Container container = null;
		List<Control> controlItems = null;
		for (Control control : items) {
			// 如果是容器
			if (Container.class.isAssignableFrom(control.getClass())) {
				// 如果是工具栏，不遍历子项，直接处理工具栏本身
				if (Toolbar.class.isInstance(control)) {
					setAllDefaultHideControlsByView(isFromCardEntry, control, entryKeyForCardEntry,
							controlsForCardEntryBtn, controlsForBtn);
				} else {
					container = (Container) control;
					controlItems = container.getItems();
					if (0 != controlItems.size()) {
						Boolean childFromCardEntry = isFromCardEntry;
						String childEntryKey = entryKeyForCardEntry;
						if (CardEntry.class.isInstance(control) && WfUtils.isEmpty(entryKeyForCardEntry)) {
							childFromCardEntry = Boolean.TRUE;
							childEntryKey = control.getKey();
						}
						getAllDefaultHideControlsByView(controlItems, controlsForBtn, controlsForCardEntryBtn,
								childFromCardEntry, childEntryKey);
					} else {
						setAllDefaultHideControlsByView(isFromCardEntry, control, entryKeyForCardEntry,
								controlsForCardEntryBtn, controlsForBtn);
					}
				}
			}
			// 如果不是容器
			else {
				setAllDefaultHideControlsByView(isFromCardEntry, control, entryKeyForCardEntry, controlsForCardEntryBtn,
						controlsForBtn);
			}
		}
	}

	/**
	 * Adds a hideable control to one of the two lists. For card-entry controls it rewrites the
	 * control's own key to "entryKey.key" before adding it, so the prefix stays on that control
	 * object after this call.
	 */
	private static void setAllDefaultHideControlsByView(Boolean isFromCardEntry, Control control,
			String entryKeyForCardEntry, List<Control> controlsForCardEntryBtn, List<Control> controlsForBtn) {
		if (defaultHide(control)) {
			if (isFromCardEntry) {
				control.setKey(entryKeyForCardEntry + "." + control.getKey());
				controlsForCardEntryBtn.add(control);
			} else {
				controlsForBtn.add(control);
			}
		}
	}

	/**
	 * Delegates to the task service's reminder call and returns its result map unchanged; the
	 * overload below also passes the task id.
	 */
	public static Map<String, Object> showTaskReminderResult(Long executionId, ILocaleString reminderMsg,
			String type) {
		WorkflowService wfService = (WorkflowService) ServiceFactory.getService(WorkflowService.class);
		TaskService taskService = wfService.getTaskService();
		Map<String, Object> returnInfo = taskService.taskReminders(executionId, reminderMsg, type);
		return returnInfo;
	}

	public static Map<String, Object> showTaskReminderResult(Long executionId, ILocaleString reminderMsg, String type,
			Long taskId) {
		WorkflowService wfService = (WorkflowService) ServiceFactory.getService(WorkflowService.class);
		TaskService taskService = wfService.getTaskService();
		Map<String, Object> returnInfo = taskService.taskReminders(executionId, reminderMsg, type, taskId);
		return returnInfo;
	}

	public static boolean isExistForFormId(String formId) {
		return BillPagePluginUtil.isExistForFormId(formId);
	}

	/**
	 * Returns the "type" param as text, or "" when it is empty; a non-empty
	 * WFApprovalPageTestPlugin_Type param overrides it, e.g. type "toHandle" with test type
	 * "handled" yields "handled".
	 */
	public static String getTypeFromParams(Map customParams) {
		Object type = customParams.get("type");
		// 如果是单元测试
		Object wfUnitTest = customParams.get("WFApprovalPageTestPlugin_Type");
		if (!WfUtils.isEmptyString(wfUnitTest)) {
			type = wfUnitTest;
		} else {
			type = WfUtils.isNotEmptyString(type) ? type : "";
		}
		return type.toString();
	}

	/**
	 * Builds a random page id from a UUID with its hyphens removed, giving 32 hexadecimal
	 * characters.
	 */
	public static String getBillPageId() {
		return UUID.randomUUID().toString().replace("-", "");
	}

	/**
	 * 获取当前用户在该任务中已加签的人员UserId
	 */
	public static List<Long> getExistUserIdsForCoordinate(Long taskId) {
		List<Long> existUserIds = new ArrayList<Long>();
		WorkflowService wfService = (WorkflowService) ServiceFactory.getService(WorkflowService.class);
		TaskService taskService = wfService.getTaskService();
		List<TaskHandleLogEntity> entities = taskService.getTaskHandleLogEntitiesByTaskIdAndType(taskId, "coordinate");
		if (null != entities && 0 != entities.size()) {
			// The current user id is parsed once; only log rows owned by this user contribute
			// their assignee, so coordinates added by other users on the same task are left out.
			// With no logs the list stays empty.
			Long currentUserId = Long.parseLong(RequestContext.get().getUserId());
			for (TaskHandleLogEntity entity : entities) {
				if (entity.getOwnerId().equals(currentUserId)) {
					existUserIds.add(entity.getAssigneeid());
				}
			}
		}

		return existUserIds;
	}

	/**
	 * Splits each returned entry's comma-separated ids and names in parallel and drops every id
	 * found in existUserIds or taskOwnerIds, collecting those names for one error tip. Example:
	 * ids "1,2,3", names "A,B,C", existing [2], owners [3] give returnDataUserId "1",
	 * returnDataUserName "A" and a tip naming "B,C". Names are matched to ids by position, so both
	 * strings need the same count, and each id must parse as a long. Entries with an empty id are
	 * copied through unchecked. errorTips stays null when nothing was removed.
	 */
	public static Map<String, Object> getNotRepeatDataForUser(List<Map<String, Object>> returnDataList,
			List<Long> existUserIds, List<Long> taskOwnerIds) {
		Map<String, Object> data = new HashMap<String, Object>();
		StringBuilder userNames = new StringBuilder();
		StringBuilder userIds = new StringBuilder();
		String errorTips = null;
		StringBuilder userNamesForExist = new StringBuilder();
		Object returnId = null;
		Object returnName = null;
		String[] returnUserIds = null, returnUserNames = null;
		int i = 0;
		boolean isExist = ((null != existUserIds) && (0 != existUserIds.size()));
		boolean isOwner = ((null != taskOwnerIds) && (0 != taskOwnerIds.size()));
		Boolean isExistBreak = null, isOwnerBreak = null;
		char comma = ',';
		for (Map<String, Object> returnDataMap : returnDataList) {
			returnId = returnDataMap.get(RETURN_DATA_USERID);
			returnName = returnDataMap.get(RETURN_DATA_USERNAME);
			if (WfUtils.isNotEmptyString(returnId)) {
				returnUserIds = returnId.toString().split(",");
				returnUserNames = returnName.toString().split(",");
				// i indexes the names array in step with the ids of the current entry, so it
				// restarts for every entry.
				i = 0;
				for (String id : returnUserIds) {
					isExistBreak = Boolean.FALSE;
					isOwnerBreak = Boolean.FALSE;
					if (isExist) {
						for (Long userId : existUserIds) {
							if (userId.equals(Long.parseLong(id))) {
								isExistBreak = Boolean.TRUE;
								break;
							}
						}
					}

					if (isOwner) {
						for (Long userId : taskOwnerIds) {
							if (userId.equals(Long.parseLong(id))) {
								isOwnerBreak = Boolean.TRUE;
								break;
							}
						}
					}

					if (isExistBreak) {
						userNamesForExist.append(returnUserNames[i]).append(comma);
					} else if (isOwnerBreak) {
						userNamesForExist.append(returnUserNames[i]).append(comma);
					} else {
						userIds.append(returnUserIds[i]).append(comma);
						userNames.append(returnUserNames[i]).append(comma);
					}
					i++;
				}
			} else {
				userIds.append(returnId).append(comma);
				userNames.append(returnName).append(comma);
			}
		}

		// substring drops the trailing comma left by the loop, as it also does for the id and name
		// strings below.
		if (0 != userNamesForExist.length()) {
			errorTips = String.format(ResManager.loadKDString("“%s”为任务的参与人，不能重复设置。", "ApprovalPluginUtil_9",
					"bos-wf-formplugin"), userNamesForExist.substring(0, userNamesForExist.length() - 1));
		}

		// 返回去重后的用户
		data.put(ERRORTIPS, errorTips);
		data.put(RETURN_DATA_USERID,
				WfUtils.isEmptyString(userIds) ? "" : userIds.substring(0, userIds.length() - 1));
		data.put(RETURN_DATA_USERNAME,
				WfUtils.isEmptyString(userNames) ? "" : userNames.substring(0, userNames.length() - 1));
		return data;
	}

	/**
	 * Clears the named entry collection on the model's data entity and refreshes that entry on the
	 * view; nothing is refreshed when it is already empty. Unlike clearEntryEntity it checks
	 * nothing for null.
	 */
	public static void showClearEntryEntity(IDataModel model, String entryName, IFormView view) {
		DynamicObject dataEntity = model.getDataEntity(true);
		DynamicObjectCollection entrys = (DynamicObjectCollection) dataEntity.get(entryName);
		if (entrys.size() > 0) {
			entrys.clear();
			view.updateView(entryName);
		}
	}

	/**
	 * Pushes a control metadata update giving the panel an 11px top and bottom margin and empty
	 * left and right values, with the margin object nested under "m" inside the style object under
	 * "s".
	 */
	public static void showMtoolbarStyleForHide(IFormView view, String panelName) {
		JSONObject style = new JSONObject();
		JSONObject margin = new JSONObject();
		margin.put("r", "");
		margin.put("b", "11px");
		margin.put("t", "11px");
		margin.put("l", "");
		style.put("m", margin);
		Map<String, Object> prop = new HashMap<String, Object>(1);
		prop.put("s", style);
		view.updateControlMetadata(panelName, prop);
	}

	public static List<IApprovalRecordGroup> getApprovalRecordItems(TaskService taskService, Long processInstanceId,
			String businesskey, String curTaskId, Boolean isNewApprovalRecord) {
		return taskService.queryApprovalRecord(processInstanceId, businesskey, curTaskId, isNewApprovalRecord);
	}

	/**
	 * Collects the openId of every child record across all groups, skipping empty ones and keeping
	 * each value once in first-seen order; a null or empty group list yields an empty list.
	 */
	public static List getOpenIdsForApprovalRecord(List<IApprovalRecordGroup> approvalRecordItems) {
		List openIds = new ArrayList<Object>();
		if (WfUtils.isNotEmptyForCollection(approvalRecordItems)) {
			Object openId = null;
			for (IApprovalRecordGroup approvalRecordItem : approvalRecordItems) {
				List<IApprovalRecordItem> children = approvalRecordItem.getChildren();
				for (IApprovalRecordItem child : children) {
					openId = child.getOpenId();
					if ((WfUtils.isEmptyString(openId)) || (openIds.contains(openId))) {
						continue;
					}
					openIds.add(openId);
				}
			}
		}
		return openIds;
	}

	/**
	 * Loads the approval record through getApprovalRecordItems and reduces it to its distinct
	 * openIds.
	 */
	public static List getOpenIdsForApprovalRecord(TaskService taskService, Long processInstanceId,
			String businesskey, String curTaskId, Boolean isNewApprovalRecord) {
		List<IApprovalRecordGroup> approvalRecordItems = getApprovalRecordItems(taskService, processInstanceId,
				businesskey, curTaskId, isNewApprovalRecord);
		return getOpenIdsForApprovalRecord(approvalRecordItems);
	}

	public static List<Map<String, Object>> getApprovalRecordItemsByParentTaskId(TaskService taskService,
			Long parenttaskid) {
		return taskService.getApprovalRecordItemsByParentTaskId(parenttaskid);
	}

	/**
	 * Same de-duplication as getOpenIdsForApprovalRecord, but over flat maps read by their
	 * "openId" key.
	 */
	private static List getOpenIdsForApprovalRecordReview(List<Map<String, Object>> approvalRecordChildren) {
		List openIds = new ArrayList<>();
		if (WfUtils.isNotEmptyForCollection(approvalRecordChildren)) {
			Object openId = null;
			for (Map<String, Object> child : approvalRecordChildren) {
				openId = child.get("openId");
				if ((WfUtils.isEmptyString(openId)) || (openIds.contains(openId))) {
					continue;
				}
				openIds.add(openId);
			}
		}
		return openIds;
	}

	public static List getOpenIdsForApprovalRecordReview(TaskService taskService, Long parenttaskid) {
		List<Map<String, Object>> approvalRecordChildren = getApprovalRecordItemsByParentTaskId(taskService,
				parenttaskid);
		return getOpenIdsForApprovalRecordReview(approvalRecordChildren);
	}

	/**
	 * Loads the named class, creates it through its no-argument constructor and adds it to the
	 * view only if it implements IFormPlugin. Any failure, such as a missing class or a
	 * constructor exception, is logged and answered with false, so the caller never sees an
	 * exception.
	 */
	public static boolean addPluginsForView(String pluginName, IFormView view) {
		// 添加插件类型检查
		try {
			Class pluginClass = Class.forName(pluginName);
			if (null == pluginClass) {
				return false;
			}
			Object plugin = pluginClass.newInstance();
			if (!(plugin instanceof IFormPlugin)) {
				return false;
			}
			view.addPlugin((IFormPlugin) plugin);
			return true;
		} catch (Exception e) {
			logger.error(WfUtils.getExceptionStacktrace(e));
			return false;
		}
	}

	/**
	 * Reads one custom show parameter, returning null when the view or its show parameter is
	 * missing.
	 */
	public static Object getCustomParamFromFormShowParameter(IFormView view, String customName) {
		if (null != view) {
			FormShowParameter formShowParameter = view.getFormShowParameter();
			if (null != formShowParameter) {
				return formShowParameter.getCustomParam(customName);
			}
		}

		return null;
	}

	/**
	 * Handles the client signing callback. A null event shows the sign-failure notification, while
	 * a null result returns false without one. On success the sign texts, serialized to JSON, and
	 * the clear text are cached together with sign="true", which saveSignOperate checks later;
	 * when neither is present nothing is cached, yet true is still returned.
	 */
	public static boolean isSignCallBackSucess(SignCallbackEvent evt, IFormView view) {
		if (null == evt) {
			view.showErrorNotification(getErrorNotificationMsgForSign());
			return false;
		}

		ClientMethodResult ret = evt.getResult();
		if (null == ret) {
			return false;
		}

		Boolean signSucess = ret.getSuccess();
		logger.debug(new StringBuilder("ApprovalPluginUtil.isSignSucess result signSucess: ").append(signSucess)
				.toString());
		if ((null != signSucess) && signSucess) {
			Map<String, String> signInfoMap = new HashMap<>();
			Map<Object, Object> signTextsMap = ret.getResult();
			if ((null != signTextsMap) && !(signTextsMap.isEmpty())) {
				String signTextsStr = SerializationUtils.toJsonString(signTextsMap);
				logger.debug(new StringBuilder("ApprovalPluginUtil.isSignSucess result signTextsStr: ")
						.append(signTextsStr).toString());
				if (WfUtils.isNotEmpty(signTextsStr)) {
					signInfoMap.put("signTextsStr", signTextsStr);
				}
			}

			String clearTextStr = evt.getClearText();
			if (WfUtils.isNotEmpty(clearTextStr)) {
				logger.debug(new StringBuilder("ApprovalPluginUtil.isSignSucess result clearTextStr: ")
						.append(clearTextStr).toString());
				signInfoMap.put("clearTextStr", clearTextStr);
			}

			if (!signInfoMap.isEmpty()) {
				signInfoMap.put("sign", "true");
				// put(Map) writes all keys at once; saveSignOperate reads signTextsStr and
				// clearTextStr back under these names.
				view.getPageCache().put(signInfoMap);
			}

			return true;
		}

		view.showErrorNotification(getErrorNotificationMsgForSign());

		return false;
	}

	public static String getErrorNotificationMsgForSign() {
		return ResManager.loadKDString("客户端签名失败。", "ApprovalPluginUtil_15",
				"bos-wf-formplugin");
	}

	/**
	 * Prepares signing from the task control cached under "taskcontrol". Returns false when
	 * neither verify nor sign is configured, when only verification is set and it passed, or after
	 * clearPin has been cached for signing; returns true only after an error notification was
	 * shown, because the sign scheme is missing, verification failed or the scheme has no sign
	 * operations.
	 */
	public static boolean doSignOperate(FlowElement flow, IFormView view, String entityNumber, String businessKey) {
		boolean verifySign = SignServiceUtil.isControlSetting(view.getPageCache().get("taskcontrol"), "dataSignedVerify");
		boolean sign = SignServiceUtil.isControlSetting(view.getPageCache().get("taskcontrol"), "dataSignedAdd");
		logger.debug(new StringBuilder("ApprovalPluginUtil.doSignOperate getSignConfig verifySign: ").append(verifySign)
				.append(";sign: ").append(sign).toString());
		if (!verifySign && !sign) {
			return false;
		}

		// The scheme is looked up once and reused by both the verify and the sign checks.
		SignScheme signScheme = SignService.getSignScheme(entityNumber);
		boolean configSignScheme = null != signScheme;
		if (verifySign) {
			// 判断验签方案
			if (!configSignScheme) {
				view.showErrorNotification(ResManager
						.loadKDString("客户端验签失败：缺少【签名配置方案】。", "ApprovalPluginUtil_17",
								"bos-wf-formplugin"));
				return true;
			}
			// 验签
			boolean verifySignSucess = isVerifySignSucess(view, entityNumber, businessKey);
			if (!verifySignSucess) {
				return true;
			}
		}

		// 签名
		if (!sign) {
			// Verification-only setting: verification passed, so nothing more is prepared.
			return false;
		}

		if (!configSignScheme) {
			view.showErrorNotification(ResManager
					.loadKDString("客户端签名失败：缺少【签名配置方案】。", "ApprovalPluginUtil_18",
							"bos-wf-formplugin"));
			return true;
		}

		String signOperateStr = signScheme.getSignOperate();
		logger.debug(new StringBuilder("ApprovalPluginUtil.doSignOperate sign signOperateStr: ").append(signOperateStr)
				.toString());
		if (WfUtils.isEmpty(signOperateStr)) {
			view.showErrorNotification(ResManager
					.loadKDString("客户端签名失败：缺少【签名配置方案】。", "ApprovalPluginUtil_18",
							"bos-wf-formplugin"));
			return true;
		}

		// Any sign operation that is a map with ClearPin exactly false turns clearPin to "false";
		// non-map items and other values are skipped. Example:
		// [{"ClearPin":true},{"ClearPin":false}] gives "false", while a list without such an entry
		// leaves "true". isSignOperateSucess reads the cached value.
		List signOperateList = (List) SerializationUtils.fromJsonString(signOperateStr, List.class);
		Object clearPinObj = null;
		String clearPinStr = "true";
		for (Object obj : signOperateList) {
			if (!(obj instanceof Map)) {
				continue;
			}
			clearPinObj = ((Map) obj).get("ClearPin");
			if ((clearPinObj instanceof Boolean) && !((Boolean) clearPinObj)) {
				// 不需要输入PIN码
				clearPinStr = "false";
				break;
			}
		}
		view.getPageCache().put("clearPin", clearPinStr);
		return false;
	}

	/**
	 * Verifies the stored signature of the bill. A null verify result counts as success. A failed
	 * result shows its own message; an exception is only logged at debug level and, like a failure
	 * without a message, shows the default verify-failed text. Returns false whenever a
	 * notification was shown.
	 */
	public static boolean isVerifySignSucess(IFormView view, String entityNumber, String businessKey) {
		String verifySignFailedMsg = null;
		try {
			// 验签
			logger.debug(new StringBuilder("ApprovalPluginUtil.isVerifySignSucess params entityNumber: ").append(entityNumber).append(";businessKey: ").append(businessKey).toString());
			VerifySignInfo verifyInfo = SignServiceHelper.verifySignById(entityNumber, businessKey);
			if (null == verifyInfo) {
				return true;
			}
			boolean verifySignSucess = verifyInfo.isSuccess();
			if (verifySignSucess) {
				return true;
			}

			verifySignFailedMsg = verifyInfo.getMessage();
		} catch (Exception e) {
			// 捕获验签异常
			logger.debug(new StringBuilder("ApprovalPluginUtil.isVerifySignSucess Exception： ").append(WfUtils.getExceptionStacktrace(e)).toString());
		}

		if (null == verifySignFailedMsg) {
			verifySignFailedMsg = ResManager.loadKDString("验签失败，请联系管理员处理。",
					"ApprovalPluginUtil_16", "bos-wf-formplugin");
		}

		view.showErrorNotification(verifySignFailedMsg);
		return false;
	}

	/**
	 * Computes the bill's digest from the bill view identified by billPageId and hands it to the
	 * given SignOperateCallback to start client signing. Returns false only when no digest could
	 * be computed; otherwise true, either because signing started or because an error notification
	 * was shown, so true does not by itself mean success.
	 */
	public static boolean isSignOperateSucess(IFormView view, String entityNumber, String billPageId, SignOperateCallback signOperateCallback) {
		String opResultFailedMessage = null;
		try {
			// 将数据对象传入集合，用于后面的签名
			DynamicObjectCollection docs = new DynamicObjectCollection();
			IFormView billView = view.getViewNoPlugin(billPageId);
			DynamicObject billInfo = billView.getModel().getDataEntity();
			docs.add(billInfo);
			// 1. 计算业务数据的摘要明文
			logger.debug(new StringBuilder("ApprovalPluginUtil.isSignOperateSucess clearTextMap params entityNumber: ").append(entityNumber).toString());
			Map<Object, Object> clearTextMap = SignService.computeDigests(entityNumber, docs);
			if ((null == clearTextMap) || (clearTextMap.isEmpty())) {
				return false;
			}

			String clearText = SerializationUtils.toJsonString(clearTextMap);
			OperationResult opResult = new OperationResult();
			opResult.setClearText(clearText);
			OperateOption options = OperateOption.create();
			options.setVariableValue("isStrict", "false");
			options.setVariableValue("signCallbackFlag", "true");
			options.setVariableValue("signFirstSave", "false");
			options.setVariableValue("isStrict", "false");
			signOperateCallback.setOption(options);

			// 判断客户端是否需要输入PIN码
			String clearPinStr = view.getPageCache().get("clearPin");
			logger.debug(new StringBuilder("ApprovalPluginUtil.isSignOperateSucess SignOperateCallback start and clearPinStr :").append(clearPinStr).toString());
			// A missing clearPin, e.g. when doSignOperate did not run first, defaults to requiring
			// the PIN.
			boolean clearPin = WfUtils.isEmpty(clearPinStr) ? true : Boolean.parseBoolean(clearPinStr);

			// 2. 交给框架进行客户端签名操作
			opResult = signOperateCallback.sign(opResult, clearPin);
			if (null != opResult) {
				boolean opResultIsSuccess = opResult.isSuccess();
				// Signing has started: the caller stops and goes on in the sign callback.
				if (opResultIsSuccess) {
					return true;
				}
				opResultFailedMessage = opResult.getMessage();
			}
		} catch (Exception e) {
			// 捕获签名异常
			logger.debug(new StringBuilder("ApprovalPluginUtil.isSignOperateSucess Exception： ").append(WfUtils.getExceptionStacktrace(e)).toString());
		}

		if (WfUtils.isEmpty(opResultFailedMessage)) {
			opResultFailedMessage = getErrorNotificationMsgForSign();
		}
		
		view.showErrorNotification(opResultFailedMessage);
		return true;
	}

	/**
	 * Persists the client signature cached by isSignCallBackSucess: returns at once unless the
	 * page cache holds "sign", then rebuilds both maps from their JSON strings, using empty maps
	 * when a string is missing. The sign message is saved before the sign log is written; any
	 * exception is logged and rethrown, so a failed save aborts the caller.
	 */
	public static void saveSignOperate(IFormView view, String entityNumber) {
		if (WfUtils.isEmpty(view.getPageCache().get("sign"))) {
			return;
		}

		try {
			Map<Object, Object> signTextsMap = new HashMap<Object, Object>();
			String signTextsStr = view.getPageCache().get("signTextsStr");
			if (WfUtils.isNotEmpty(signTextsStr)) {
				signTextsMap = (Map<Object, Object>) SerializationUtils.fromJsonString(signTextsStr, Map.class);
			}

			Map<Object, Object> clearTextsMap = new HashMap<Object, Object>();
			String clearTextStr = view.getPageCache().get("clearTextStr");
			if (WfUtils.isNotEmpty(clearTextStr)) {
				clearTextsMap = (Map<Object, Object>) SerializationUtils.fromJsonString(clearTextStr, Map.class);
			}

			// 先保存签名操作信息
			logger.debug(new StringBuilder("ApprovalPluginUtil.saveSignOperate params entityNumber: ").append(entityNumber).append(";signTextsStr: ").append(signTextsStr).append(";clearTextStr: ").append(clearTextStr).toString());
			SignService.saveSignMessage(entityNumber, signTextsMap, clearTextsMap);
			// 然后保存签名日志
			SignService.writeLog(entityNumber, signTextsMap, clearTextsMap);
		} catch (Exception e) {
			logger.debug(new StringBuilder("ApprovalPluginUtil.saveSignOperate Exception： ").append(WfUtils.getExceptionStacktrace(e)).toString());
			throw e;
		}
	}

	/**
	 * 敏感字段修改 后打开敏感字段显示页面.
	 * 
	 * @return {@link Boolean}
	 */
	public static Boolean senstiveFieldChangeShowForm(IFormView view, IFormPlugin form, TaskService taskService,
			String auditType, String scene, String nodeType) {
		IPageCache pageCache = view.getPageCache();
		String formkey = pageCache.get("realFormKey");
		// A realFormKey ending in "&mfm" skips the whole check.
		if (formkey != null && formkey.endsWith("&mfm")) {
			return Boolean.FALSE;
		}

		// Once the sensitive-field dialog has closed and setCloseSensitiveFieldPageData set this
		// flag, the next submit passes through without reopening it.
		Object callBackFlag = pageCache.get(WFSENSITIVECALLBACKFLAG);
		if (Boolean.valueOf(callBackFlag == null ? "false" : callBackFlag.toString())) {
			return Boolean.FALSE;
		}

		// 判断是否需要敏感字段检查
		if (!WfConfigurationUtil.sensitiveChangeSwitch()) {
			return Boolean.FALSE;
		}

		// 审批提交操作才需要检测敏感字段修改
		if (WfUtils.isEmpty(auditType) || !"approve".equalsIgnoreCase(auditType)) {
			return Boolean.FALSE;
		}

		// 优先取当前单据
		DynamicObject dataEntity = null;
		String entityId = null;
		// The live bill view named by billPageId is preferred; without one, the data is rebuilt
		// from the bill summary, which returns an empty map, and so FALSE below, when the form is
		// not a summary.
		String pageId = pageCache.get("billPageId");
		if (WfUtils.isNotEmpty(pageId)) {
			IDataModel model = view.getViewNoPlugin(pageId).getModel();
			dataEntity = model.getDataEntity(true);
			entityId = model.getDataEntityType().getName();
		} else {
			Map<String, Object> params = initParamsFromBillSummary(pageCache, view);
			dataEntity = (DynamicObject) params.get("dataEntity");
			entityId = (String) params.get("entityId");
		}

		if (dataEntity == null || entityId == null) {
			return Boolean.FALSE;
		}

		// The task id is read under "taskid" first and "taskId" second; with neither, null is
		// passed on.
		Long taskId = WfUtils.isNotEmpty(pageCache.get("taskid")) ? Long.valueOf(pageCache.get("taskid")) : null;
		if (WfUtils.isEmpty(taskId)) {
			taskId = WfUtils.isNotEmpty(pageCache.get("taskId")) ? Long.valueOf(pageCache.get("taskId")) : null;
		}
		SensitiveFieldInfo sensitiveFieldInfo = taskService.getSensitiveFieldInfo(entityId, dataEntity, "approve",
				nodeType, taskId);
		// When a change is detected but showing it is switched off, the info is only cached under
		// "sensitivefieldinfo" and FALSE is returned, letting the submit go on.
		if (sensitiveFieldInfo != null && sensitiveFieldInfo.getIsSensitiveChange()) {
			if (WfConfigurationUtil.isShowSensitiveChange()) {
				// Mobile gets a centered 260 by 180 pixel modal and PC a plain modal; both call
				// back the given plugin with WFSENSITIVECALLBACKFLAG and carry the info as JSON,
				// and TRUE tells the caller a dialog is now open.
				if ("mob".equals(scene)) {
					MobileFormShowParameter mFormShowParameter = new MobileFormShowParameter();
					mFormShowParameter.setFormId("wf_sensitivfiledmobile");
					mFormShowParameter.getOpenStyle().setShowType(ShowType.Modal);
					StyleCss sc = new StyleCss();
					sc.setHeight("180px");// 弹出消息栏默认高度
					sc.setWidth("260px");
					mFormShowParameter.getOpenStyle().setInlineStyleCss(sc);
					Map<String, String> m = new HashMap<String, String>(1);
					m.put("position", "center");
					mFormShowParameter.getOpenStyle().setCustParam(m);
					mFormShowParameter.setCloseCallBack(new CloseCallBack(form, WFSENSITIVECALLBACKFLAG));
					mFormShowParameter.setCustomParam("sensitivefieldinfo",
							SerializationUtils.toJsonString(sensitiveFieldInfo));
					view.showForm(mFormShowParameter);
					return Boolean.TRUE;
				}
				FormShowParameter formShowParameter = new FormShowParameter();
				formShowParameter.setFormId("wf_sensitivfiledchange");
				formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
				formShowParameter.setCloseCallBack(new CloseCallBack(form, WFSENSITIVECALLBACKFLAG));
				formShowParameter.setCustomParam("sensitivefieldinfo",
						SerializationUtils.toJsonString(sensitiveFieldInfo));
				view.showForm(formShowParameter);
				return Boolean.TRUE;
			}
			pageCache.put("sensitivefieldinfo", SerializationUtils.toJsonString(sensitiveFieldInfo));
		}
		return Boolean.FALSE;
	}

	/**
	 * Rebuilds the bill for a summary page: a realFormKey ending in "$" names the summary config,
	 * e.g. "abc$" gives number "abc". The edited bill passed as dynamicObjectInfo JSON is merged
	 * into the stored bill by initBillInfo. The map holds "entityId" and "dataEntity" only when
	 * that JSON and the entity number are present; otherwise it is empty.
	 */
	private static Map<String, Object> initParamsFromBillSummary(IPageCache pageCache, IFormView view) {
		Map<String, Object> params = new HashMap<String, Object>(2);

		String realFormKey = pageCache.get("realFormKey");
		// 如果是单据概要
		if (WfUtils.isNotEmpty(realFormKey) && realFormKey.endsWith("$")) {
			String billSummaryNumber = realFormKey.substring(0, realFormKey.length() - 1);
			String businesskey = pageCache.get("businesskey");

			QFilter qfilter = new QFilter("number", "=", billSummaryNumber);
			DynamicObject mobileConfig = BusinessDataServiceHelper.loadSingleFromCache("wf_mbillsummary_cfg",
					"defaultrows,defaultdatarows,billtype,entryentity.fieldid,entryentity.fieldkey,entryentity.fieldname,entryentity.isheadfield,"
							+ "entryentity.isdefaultshow,entryentity.entrylocation,entryentity.entrylocationid,entryentity.entrylocationname,entryentity.editable,"
							+ "entryentity.fieldpercent,entryentity.fontcolor,entryentity.fontsize",
					new QFilter[] { qfilter });

			String dynamicObjectInfo = (String) view.getFormShowParameter()
					.getCustomParam("dynamicObjectInfo");
			String entityNumber = pageCache.get("entitynumber");
			if (WfUtils.isNotEmpty(dynamicObjectInfo) && WfUtils.isNotEmpty(entityNumber)) {
				DynamicObject editBillInfo = DynamicObjectJsonSerializer.parseDynamicObjectJson(dynamicObjectInfo,
						entityNumber);
				DynamicObject dataEntity = initBillInfo(businesskey, entityNumber, editBillInfo, mobileConfig);
				params.put("entityId", entityNumber);
				params.put("dataEntity", dataEntity);
			}
		}
		return params;
	}

	/**
	 * Loads the stored bill and overwrites only the fields the summary config marks editable with
	 * values from the edited copy: head fields directly, entry fields row by row by index. The
	 * edited copy must hold at least as many rows in each such entry as the stored bill; an empty
	 * stored entry is skipped.
	 */
	public static DynamicObject initBillInfo(String businesskey, String entityNumber, DynamicObject editBillInfo,
			DynamicObject mobileConfig) {
		DynamicObject billInfo = BusinessDataServiceHelper.loadSingle(businesskey, entityNumber);
		DynamicObjectCollection entries = mobileConfig.getDynamicObjectCollection("entryentity");
		for (DynamicObject object : entries) {
			boolean editable = object.getBoolean("editable");
			if (editable) {
				String fieldkey = object.getString("fieldkey");
				if (object.getBoolean("isheadfield")) {
					billInfo.set(fieldkey, editBillInfo.get(fieldkey));
				} else {
					String entryKey = object.getString("entrylocation");
					DynamicObjectCollection datas = billInfo.getDynamicObjectCollection(entryKey);
					if (datas.isEmpty()) {
						continue;
					}

					for (int i = 0; i < datas.size(); i++) {
						((DynamicObject) datas.get(i)).set(fieldkey, ((DynamicObject) editBillInfo
								.getDynamicObjectCollection(entryKey).get(i)).get(fieldkey));
					}
				}
			}

		}

		return billInfo;
	}

	/**
	 * Handles the sensitive-field dialog's return data: a non-empty map stores its
	 * sensitivefieldinfo string and sets the callback flag to "true", returning true; anything
	 * else leaves the cache untouched and returns false.
	 */
	public static boolean setCloseSensitiveFieldPageData(Object returnData, IPageCache pageCache) {
		if (returnData instanceof Map) {
			Map<String, Object> returnDataMap = (Map<String, Object>) returnData;
			if (!returnDataMap.isEmpty()) {
				String sensitiveFieldInfoStr = (String) returnDataMap.get("sensitivefieldinfo");
				pageCache.put("sensitivefieldinfo", sensitiveFieldInfoStr);
				pageCache.put(WFSENSITIVECALLBACKFLAG, "true");
				return true;
			}
		}
		return false;
	}

	/**
	 * Builds a new LocaleString from the given message: in a zh_CN or zh_TW context it copies both
	 * Chinese values, otherwise only the current language's value under that language. A null
	 * message gives an empty LocaleString.
	 */
	public static ILocaleString getDefaultApprovalMsg(ILocaleString approvalMessage) {
		ILocaleString defaultApprovalMsg = new LocaleString("");
		if (null == approvalMessage) {
			return defaultApprovalMsg;
		}

		if (Lang.zh_CN.equals(Lang.get()) || Lang.zh_TW.equals(Lang.get())) {
			defaultApprovalMsg.put(Lang.zh_CN.toString(), approvalMessage.getLocaleValue_zh_CN());
			defaultApprovalMsg.put(Lang.zh_TW.toString(), approvalMessage.getLocaleValue_zh_TW());
			return defaultApprovalMsg;
		}

		defaultApprovalMsg.put(Lang.get().toString(), approvalMessage.getLocaleValue());
		return defaultApprovalMsg;
	}

	/**
	 * Reads the signing flags from the node's bill setting when the global data-sign switch is on.
	 * The node's class name must equal AuditTask's, ignoring case, so subclasses return false. A
	 * type equal to DATASIGNEDVERIFY returns the verify flag; any other type returns the add flag.
	 */
	@Deprecated
	public static boolean needDoSignOperate(FlowElement flow, String type) {

		if (!WfConfigurationUtil.needDataSigned()) {
			return false;
		} else {
			if ((null == flow) || (!flow.getClass().getTypeName().equalsIgnoreCase(AuditTask.class.getTypeName()))) {
				return false;
			}

			BillSetting billSetting = ((AuditTask) flow).getBillSetting();
			if (null == billSetting) {
				return false;
			}

			if (DATASIGNEDVERIFY.equals(type)) {
				return billSetting.isDataSignedVerify();
			}

			return billSetting.isDataSignedAdd();
		}

	}

	/**
	 * Maps an app type to a message channel number: if its text contains a channel number, the
	 * first such number in load order replaces it, e.g. channels "sms" and "email" turn
	 * "email_notice" into "email". Blank values, no channels or no match return the input
	 * unchanged.
	 */
	public static Object checkApptype(Object apptype) {
		if (!StringUtils.isNotBlank(apptype)) {
			return apptype;
		}
		DynamicObject[] channelObjects = BusinessDataServiceHelper.load("msg_channel", " number", null);
		if (channelObjects != null && channelObjects.length > 0) {
			for (DynamicObject channelObject : channelObjects) {
				String number = String.valueOf(channelObject.get("number"));
				if (apptype.toString().contains(number)) {
					apptype = number;
					break;
				}
			}
		} else {
			return apptype;
		}
		return apptype;
	}

	
	/**
	 * Takes the task id from the handle context first, then the "taskId" param, then "tId"; both
	 * params must hold a Long. msgId and the first app type are read only when the map is
	 * non-empty, then passed to the overload below.
	 */
	public static void callRecordReadTime(AgentTaskHandleContext context, Map<String, Object> customParams) {
		Long taskId = null;
		if(context != null) {
			taskId = context.getTaskId();
		} else if(!WfUtils.isNullObject(customParams.get("taskId"))) {
			taskId = (Long) customParams.get("taskId");
		} else if (!WfUtils.isNullObject(customParams.get("tId"))) {
			taskId = (Long) customParams.get("tId");
		}
		
		Object msgId = WfUtils.isNotEmptyForMap(customParams) ? customParams.get("msgId") : null;
		Object apptype = WfUtils.isNotEmptyForMap(customParams) ? getApptype(customParams.get("apptype")) : null;
		callRecordReadTime(taskId, msgId, apptype);
	}
	
	/**
	 * Publishes a RECORDREADTIME business message with the task id, message id and the app type
	 * mapped by MessageUtils, a null app type being passed as an empty string. Any exception is
	 * logged at debug level and swallowed, so the caller never sees it.
	 */
	public static void callRecordReadTime(Long taskId, Object msgId, Object apptype) {
		try {
			logger.debug(new StringBuilder("recordReadTime, taskId:").append(taskId)
					.append("msgId:").append(msgId)
					.append("apptype:").append(apptype).toString());
			Map<String, Object> map = new HashMap<String, Object>(3);
			map.put("taskId", taskId);
			map.put("msgId", msgId);
			map.put("apptype",MessageUtils.getApptypeOrChannelNumber(null, apptype!=null ? apptype.toString() : "") );

			MessageBussinessInfo messageBussinessInfo = new MessageBussinessInfo();
			messageBussinessInfo.setType(MessageBussinessInfo.Type.RECORDREADTIME.getNumber());
			messageBussinessInfo.setData(map);
			MessageBussinessPublishUtil.publishBizMessage(messageBussinessInfo);
		} catch (Exception e) {
			logger.debug(new StringBuilder("recordReadTime:").append(e).toString());
		}
	}

	/**
	 * Maps a not-exist reason code to its localized tip; an unknown code gives null.
	 */
	public static String getTaskNotExistInfo(String taskNotExistReason) {
		String tips = null;
		switch (taskNotExistReason) {
		case "taskNotExistReason_notExist":// 任务不存在。
			tips = ResManager.loadKDString("任务不存在，不能查看。", "ApprovalPluginUtil_19",
					"bos-wf-formplugin");
			break;
		case "taskNotExistReason_checkRight":// 当前用户不是任务的参与人，不能查看当前任务。
			tips = ResManager.loadKDString("您不是任务的参与人，不能查看。", "ApprovalPluginUtil_58",
					"bos-wf-formplugin");
			break;
		case "taskNotExistReason_userAccount":// 当前用户被禁用。
			tips = ResManager.loadKDString("您的账号已被禁用，不能查看。", "ApprovalPluginNew_57",
					"bos-wf-formplugin");
			break;
		default:
			break;
		}
		return tips;
	}

	/**
	 * 移除未流经的节点.
	 *
	 * @param list 节点信息
	 * @param procId 流程实例id
	 * @param historyService 历史服务
	 * @return list
	 */
	public static List<Map<String, Object>> filterUnFlowThrough(List<Map<String, Object>> list, Long procId,
			HistoryService historyService) {
		// 参数为空
		if (null == list || list.isEmpty() || null == historyService) {
			return list;
		}

		// 仅有一个节点，直接返回
		if ((list.size() == 1) && (list.get(0).get("nextNode") == null)) {
			// A single entry without a nextNode has nothing to filter.
			return list;
		}

		// Filtering happens only when the configuration asks to ignore nodes that were not passed
		// through; otherwise the input is returned as is.
		boolean isIgnoreNoThroughNode = WfConfigurationUtil.isIgnoreNoThroughNode();
		// 是否设定忽略流经走向
		if (!isIgnoreNoThroughNode) {
			return list;
		}

		List<Map<String, Object>> nodeList = new ArrayList<Map<String, Object>>();
		List<HistoricActivityInstanceEntity> entities = historyService
				.getHistoricActivityByProcessInstanceId(procId);
		// With filtering on and no history at all, no entry can match, so an empty list is
		// returned instead of the input.
		if (null == entities || entities.isEmpty()) {
			return nodeList;
		}

		Object nextNodeObj = null;
		String nextNodeId = null;
		for (Map<String, Object> nodeMap : list) {
			if (null == nodeMap || nodeMap.isEmpty()) {
				continue;
			}

			// Entries whose nextNode is not a FlowNode with an id are dropped. An entry is kept
			// when its node id equals any historic activity id; e.g. nodes A, B, C with history
			// for A and C keep A and C in input order.
			nextNodeObj = nodeMap.get("nextNode");
			if (!(nextNodeObj instanceof FlowNode)) {
				continue;
			}

			nextNodeId = ((FlowNode) nextNodeObj).getId();
			if (null == nextNodeId || nextNodeId.isEmpty()) {
				continue;
			}

			for (HistoricActivityInstanceEntity entity : entities) {
				if (null == entity) {
					continue;
				}

				if (!nextNodeId.equals(entity.getActivityId())) {
					continue;
				}

				nodeList.add(nodeMap);
				break;
			}
		}

		return nodeList;
	}

	/**
	 * 页面打开前注册审批页面的扩展插件。
	 * @param parameter 表单展现参数
	 */
	public static void addAllApprovalPluginsBeforeShowForm(FormShowParameter parameter) {
		// The task control is queried once and shared by both registration steps.
		Map<String, Object> taskControl = queryTaskControlByParam(parameter);
		// 先添加节点模板扩展插件，若为SSC信控扩展则不再添加其他扩展插件
		boolean isSSCCreditNodeExt = addExtraNodeTplApprovalPluginsBeforeShowForm(parameter,taskControl);
		if (isSSCCreditNodeExt) {
			return;
		}
		addExtraApprovalPluginsBeforeShowForm(parameter, taskControl);
	}

	/**
	 * 注册扩展审批插件
	 * @param parameter 表单展现参数
	 */
	@Deprecated
	public static void addExtraApprovalPluginsBeforeShowForm(FormShowParameter parameter) {
		// Older form that queries the task control itself before registering.
		Map<String, Object> taskControl = queryTaskControlByParam(parameter);
		addExtraApprovalPluginsBeforeShowForm(parameter, taskControl);
	}

	/**
	 * 注册扩展审批插件
	 *
	 * @param parameter 表单展现参数
	 * @param taskControl 任务配置
	 */
	public static void addExtraApprovalPluginsBeforeShowForm(FormShowParameter parameter, Map<String, Object> taskControl) {
		try {
			String entityNumber = (String) parameter.getCustomParam("entityNumber");
			// Without an entity number the business app cannot be found, so nothing is added.
			if (WfUtils.isEmpty(entityNumber)) {
				return;
			}
			Object extrasObj = WfCommonUtil.getValueFromJson(taskControl,"extras");
			if (!(extrasObj instanceof Map)) {
				return;
			}
			Map<String, Object> extras = (Map<String, Object>)extrasObj;
			//信控SSC扩展控制
			boolean creditObj = WfCommonUtil.getBooleanValueFromJson(extras, CREDIT_CONTROL);
			if (!creditObj) {
				return;
			}
			//获取扩展插件的配置
			Map<String, Object> extraPluginsMap = getExtraPluginInConfcenter();
			// Each config-center entry holds appids and an approveplugin map with model and class;
			// it applies when appids contains the bill's app number as a case-insensitive
			// substring and its class is legal.
			for (Map.Entry<String, Object> entry : extraPluginsMap.entrySet()) {
				Map<String, Object> entryMap = (Map<String, Object>) entry.getValue();
				//扩展插件配置的应用编码
				String appids = String.valueOf(entryMap.get("appids"));
				//当前业务的应用编码
				String appNumber = FormMetadataCache.getFormConfig(entityNumber).getBizAppNumber();

				Map<String, Object> approvepluginMap = (Map<String, Object>)entryMap.get("approveplugin");
				if (appids == null || appNumber == null || !appids.toLowerCase().contains(appNumber.toLowerCase()) || WfUtils.isEmptyForMap(approvepluginMap)) {
					continue;
				}

				Object model = approvepluginMap.get("model");
				Object pluginName = approvepluginMap.get("class");
				//已经存在的插件，不需要再次注册
				Set<String> pluginNames = getPluginsByParam(parameter);
				if (model == null || pluginName == null || !isClassLegal((String)pluginName, pluginNames)) {
					continue;
				}

				// Model "prop" adds the plugin only when the show parameter's control JSON has
				// extras[entry key] equal to "true" as text; "always" adds it unconditionally; any
				// other model is skipped.
				if ("prop".equalsIgnoreCase((String)model)) {
					String control = (String) parameter.getCustomParam("control");
					Map<String, Object> controlMap = WfUtils.isNotEmpty(control) ?(Map<String, Object>) SerializationUtils.fromJsonString(control, Map.class) : new HashMap<>();
					Map<String, Object> extrasMap = WfUtils.isNotEmptyForMap(controlMap) ? (Map<String, Object>)controlMap.get("extras") : new HashMap<>();
					Object value = WfUtils.isNotEmptyForMap(extrasMap) ? extrasMap.get(entry.getKey()) : null;
					if (value != null && "true".equalsIgnoreCase((String)value)) {
						parameter.addCustPlugin((String)pluginName);
					}
				} else if ("always".equalsIgnoreCase((String)model)) {
					parameter.addCustPlugin((String)pluginName);
				}else {
					continue;
				}
			}
		} catch (Exception e) {
			logger.debug(new StringBuilder("ApprovalPluginUtil.addExtraApprovalPluginsBeforeShowForm Exception： ").append(WfUtils.getExceptionStacktrace(e)).toString());
		}
	}

	/**
	 * 注册节点模版扩展插件
	 * @param parameter 表单展现参数
	 */
	public static void addExtraNodeTplApprovalPluginsBeforeShowForm(FormShowParameter parameter) {
		Map<String, Object> controlMap = queryTaskControlByParam(parameter);
		addExtraNodeTplApprovalPluginsBeforeShowForm(parameter, controlMap);
	}

	/**
	 * 注册节点模版扩展插件
	 * @param parameter 表单展现参数
	 * @param taskControl 任务配置
	 * @return 是否是SSC信控注册的扩展插件
	 */
	public static boolean addExtraNodeTplApprovalPluginsBeforeShowForm(FormShowParameter parameter,Map<String, Object> taskControl) {
		// Adds node-template extension plugins for a scalable node category. The task control's
		// nodeExtAuditNums lists the keys to apply; each key is built from a template number and
		// plugin number, and only legal auditListeners implementations of the category are mapped.
		// Plugins are added in nodeExtAuditNums order, skipping keys with no mapping. Returns
		// whether a legal entry is an SSC credit template; any exception is logged and gives
		// false.
		try {
			//获取 节点模板类型
			String category = (String) parameter.getCustomParam(CATEGORY);
			if (!NodeTemplateLibraryUtil.isScalableNodes(category)) {
				return Boolean.FALSE;
			}
			// 流程实例采用了额外的扩展插件
			Object nodeExtObj = WfCommonUtil.getValueFromJson(taskControl, "nodeExtAuditNums");
			if (!(nodeExtObj instanceof List)) {
				return Boolean.FALSE;
			}
			List<String> nodeExtNums = (List<String>) nodeExtObj;
			if (WfUtils.isEmptyForCollection(nodeExtNums)) {
				return Boolean.FALSE;
			}
			// 已经存在的插件不需要再次注册
			Set<String> pluginNames = getPluginsByParam(parameter);
			// 节点模板下定义的扩展插件配置
			List<JSONObject> extPluginsByType = NodeTemplateUtil.getExtPluginsByType(category, "auditListeners");
			Map<String, String> pluginMap = Maps.newHashMapWithExpectedSize(extPluginsByType.size());
			// anyMatch short-circuits, so peek fills pluginMap only for legal entries up to and
			// including the first SSC credit match; entries after it are neither mapped nor added.
			boolean isSSCCreditNodeExt = extPluginsByType.stream()
					.filter(t->isClassLegal(t.getString("implementation"), pluginNames))
					//用peek收集合法的扩展插件，同时判断是否是ssc信控
					.peek(t -> pluginMap.put(TaskBehaviorUtil.buildNodeExdNumControlKey(t.getString("nodeTemplateNum"), t.getString("pluginNumber")), t.getString("implementation")))
					.anyMatch(t -> NodeTemplateUtil.isSSCCredit(t.getString("nodeTemplateNum"), category));

			nodeExtNums.stream().map(pluginMap::get).filter(WfUtils::isNotEmptyString).forEach(parameter::addCustPlugin);
			return isSSCCreditNodeExt;
		} catch (Exception e) {
			logger.error(new StringBuilder("ApprovalPluginUtil.addExtraNodeTplApprovalPluginsBeforeShowForm Exception： ").append(WfUtils.getExceptionStacktrace(e)).toString());
			return Boolean.FALSE;
		}
	}

	/**
	 * 通过FormShowParameter中的任务id获取任务控制配置
	 */
	private static Map<String, Object> queryTaskControlByParam(FormShowParameter parameter) {
		// The task id key is "taskId" on PC and "taskid" otherwise. A Long is normalized; any
		// other value is parsed from its text, giving 0 when it is not a number. Returns null when
		// no task is found, otherwise the task control JSON as a map.
		WorkflowService wfService = (WorkflowService)ServiceFactory.getService(WorkflowService.class);
		TaskService taskService = wfService.getTaskService();
		Object taskId = parameter.getCustomParam(isPCShow(parameter) ? "taskId" : "taskid");
		Long taskIdL = taskId instanceof Long ? WfUtils.normalizeId((Long) taskId).longValue() : NumberUtils.toLong(ObjectUtils.toString(taskId));
		Task task = taskService.getTask(taskIdL);
		if (WfUtils.isNullObject(task)) {
			return null;
		}
		return WfCommonUtil.getValueFromMapJson(task.getControl());
	}

	/**
	 * A missing isPCShow param counts as PC; otherwise its text goes through
	 * BooleanUtils.toBoolean, so "true", "on" or "yes" mean PC.
	 */
	public static boolean isPCShow(FormShowParameter parameter) {
		Object isPCShow = parameter.getCustomParam("isPCShow");
		return WfUtils.isNullObject(isPCShow) || BooleanUtils.toBoolean(isPCShow.toString());
	}

	/**
	 * 从配置中心获取扩展插件
	 */
	public static Map<String, Object> getExtraPluginInConfcenter() {
		// Reads the global config-center property extraApprovalPlugins and parses it as a JSON
		// object keyed by extension name; an absent property gives an empty map.
		Map<String, Object> extraPluginsMap =  new HashMap<>();
		Object extraPluginsObj = MessageServiceUtil.getConfigCenterProperty("global", "extraApprovalPlugins");
		if (extraPluginsObj != null) {
			extraPluginsMap =  JSON.parseObject((String)extraPluginsObj);
		}
		return extraPluginsMap;
	}

	/**
	 * 校验注册插件参数：1.插件class存在 2.已经存在的插件不需要再次注册
	 *
	 * @param impl 扩展插件类全路径
	 * @param plugins 注册到form中的插件
	 * @return 插件是否可以注册
	 */
	private static boolean isClassLegal(String impl, Set<String> plugins) {
		// isExistClass instantiates the class, so its constructor runs during this check.
		return isExistClass(impl) && !plugins.contains(impl);
	}

	/**
	 * 获取已存在的插件集合
	 *
	 * @param parameter 表单展现参数
	 * @return 已存在插件集合
	 */
	private static Set<String> getPluginsByParam(FormShowParameter parameter) {
		parameter.initFormConfig();
		List<Plugin> plugins = parameter.getFormConfig().getPlugins();
		return plugins.stream().map(Plugin::getClassName).collect(Collectors.toSet());
	}

	/**
	 * 插件是否存在
	 *
	 * @param pluginName 插件类全路径名称
	 * @return 是否存在
	 */
	public static boolean isExistClass(String pluginName) {
		// Checks that the class loads, can be created with its no-argument constructor and
		// implements IFormPlugin; the constructor runs as part of the check, and any failure is
		// logged at debug level and gives false.
		try {
			Class pluginClass = Class.forName(pluginName);
			if (null == pluginClass) {
				return false;
			}
			Object plugin = pluginClass.newInstance();
			if (!(plugin instanceof IFormPlugin)) {
				return false;
			}
			return true;
		} catch (Exception e) {
			logger.debug("isExistClass: "+WfUtils.getExceptionStacktrace(e));
			return false;
		}
	}

	/**
	 * 展示处理转办，加签记录
	 * 
	 * @param view 视图
	 * @param taskId 任务id
	 * @param userId 用户id
	 * @param coordinate 判断是处理记录还是加签人记录
	 */
	public static void showTransferRecord(IFormView view, String taskId, String userId, boolean coordinate) {
		// Chooses the mobile or PC record form from the view type, adds archive routing, and
		// records the new page id under transferRecordPageId in the current page cache before
		// showing the form.
		FormShowParameter parameter = new FormShowParameter();
		parameter.getOpenStyle().setShowType(ShowType.Modal);
		if (view instanceof MobileFormView) {
			parameter.setFormId("wf_mobiletransferrecord");
		} else {
			parameter.setFormId("wf_viewtransferrecord");
		}
		parameter.setCustomParam("taskId", taskId);
		parameter.setCustomParam("userId", userId);
		parameter.setCustomParam("coordinate", coordinate);
		ArchiveFormService.create().setArchiveRouteInfo(view, parameter);
		IPageCache pageCache = view.getService(IPageCache.class);
		pageCache.put("transferRecordPageId", parameter.getPageId());
		view.showForm(parameter);
	}

	/**
	 * Fires addPersonFiltersCustomEvent through the view's plugin proxy so form plugins can change
	 * the person filters, then returns the event's filter list. A null view gives null; a null
	 * list is replaced by a new empty one before the event is fired.
	 */
	public static List<QFilter> addPersonFiltersCustomEvent(IFormView view, List<QFilter> qFilters) {
		if (null == view) {
			return null;
		}

		if (qFilters == null) {
			qFilters = new ArrayList<QFilter>(1);
		}

		AddPersonFiltersCustomEvent args = new AddPersonFiltersCustomEvent(view, "addPersonFiltersCustomEvent",
				"addPersonFiltersCustomEventName", null, qFilters);
		FormViewPluginProxy proxy = (FormViewPluginProxy) view.getService(FormViewPluginProxy.class);
		proxy.fireCustomEvent(args);
		return args.getQFilters();
	}

	/**
	 * Takes the first element when the app type arrives as a List or String array, the value
	 * itself for a String, and null for null or any other type.
	 */
	public static String getApptype(Object apptypeObj) {
		String apptype = null;

		if (apptypeObj == null) {
			return apptype;
		}

		if (apptypeObj instanceof List) {
			apptype = ((List<String>) apptypeObj).get(0);
		} else if (apptypeObj instanceof String[]) {
			apptype = ((String[]) apptypeObj)[0];
		} else if (apptypeObj instanceof String) {
			apptype = (String) apptypeObj;
		}

		return apptype;
	}
	
	/**
	 * The task's control JSON, when present, decides alone, and "transfer" must be a Boolean
	 * there. Only without task control is the node's own setting used; with neither, false.
	 */
	public static boolean isAllowTransfer(UserTask element, TaskInfo task) {
		if (task != null && StringUtils.isNotBlank(task.getControl())) {
			Map<String, Object> map = (Map<String, Object>) SerializationUtils.fromJsonString(task.getControl(), Map.class);
			Object transfer = map.get("transfer");
			return transfer != null && (Boolean) transfer;
		} else if (element != null) {
			return element.isAllowTransfer();
		} else {
			return false;
		}
	}
	
	/**
	 * Same precedence as isAllowTransfer, but "circulate" is stored as text and parsed, so "true"
	 * allows circulation; the node fallback uses its circulate model's match setting.
	 */
	public static boolean isAllowCirculate(UserTask element, TaskInfo task) {
		if (task != null && StringUtils.isNotBlank(task.getControl())) {
			Map<String, Object> map = (Map<String, Object>) SerializationUtils.fromJsonString(task.getControl(), Map.class);
			Object circulate = map.get("circulate");
			return circulate != null && Boolean.parseBoolean((String) circulate);
		} else if (element != null && element.getCirculateModel() != null) {
			return element.getCirculateModel().isCirculateWhenMatch();
		} else {
			return false;
		}
	}

	/**
	 * Converts attachment ids to Long values in list order, skipping null entries; a null or empty
	 * list gives an empty array.
	 */
	public static Object[] getAttachment(List<ApprovalAttachmentInfo> attachmentInfos) {
		if (null == attachmentInfos || attachmentInfos.isEmpty()) {
			return new Object[] {};
		}

		Object[] attIds = new Object[attachmentInfos.size()];
		int i = 0;
		for (ApprovalAttachmentInfo approvalAttachmentInfo : attachmentInfos) {
			if (null == approvalAttachmentInfo) {
				continue;
			}
			attIds[i] = Long.valueOf(approvalAttachmentInfo.getId());
			i++;
		}

		return attIds;
	}

	/**
	 * Checked variant of showClearEntryEntity: a missing view, model, data entity or entry
	 * collection just returns.
	 */
	public static void clearEntryEntity(IFormView view, String entryName) {
		if (null == view) {
			return;
		}

		IDataModel model = view.getModel();
		if (null == model) {
			return;
		}

		DynamicObject dataEntity = model.getDataEntity(true);
		if (null == dataEntity) {
			return;
		}

		DynamicObjectCollection entrys = (DynamicObjectCollection) dataEntity.get(entryName);
		if ((null != entrys) && (0 != entrys.size())) {
			entrys.clear();
			view.updateView(entryName);
		}
	}

	/**
	 * 
	 * @param entryEntityName
	 * @param entryEntityDatas
	 * key 实体字段key
	 * value 字段值
	 */
	public static void setEntryEntity(IFormView view, String entryEntityName,
			List<Map<String, Object>> entryEntityDatas) {
		// Replaces the entry's rows with the given data: clears the entry, creates one row per
		// map, then sets each key as a field value on row i. Null or empty maps are skipped
		// without advancing i, so three maps with an empty middle one fill rows 0 and 1 and leave
		// row 2 blank.
		if ((null == entryEntityDatas) || (entryEntityDatas.isEmpty())) {
			return;
		}

		IDataModel model = view.getModel();
		if (null == model) {
			return;
		}

		clearEntryEntity(view, entryEntityName);

		model.batchCreateNewEntryRow(entryEntityName, entryEntityDatas.size());
		int i = 0;
		Set<Map.Entry<String, Object>> entrySet = null;
		Iterator<Map.Entry<String, Object>> iterator = null;
		Map.Entry<String, Object> entry = null;
		for (Map<String, Object> map : entryEntityDatas) {
			if ((null == map) || (map.isEmpty())) {
				continue;
			}
			entrySet = map.entrySet();
			iterator = entrySet.iterator();
			while (iterator.hasNext()) {
				entry = iterator.next();
				model.setValue(entry.getKey(), entry.getValue(), i);
			}
			i++;
		}
	}

	/**
	 * 根据任务配置的处理页面跳转到对应的审批页面。
	 * 
	 * @return 是否发生了跳转
	 */
	public static boolean jumpToRightPageForApproval(TaskInfo taskInfo, boolean PCShow, IFormView view) {
		if ((null == taskInfo) || (null == view)) {
			return false;
		}

		// initFormId is set on every page this method opens, so a page opened here never forwards
		// again.
		String formId = (String) view.getFormShowParameter().getCustomParam("initFormId");
		if (WfUtils.isNotEmpty(formId)) {
			// 已经跳转过的页面不再跳转
			return false;
		}

		formId = view.getFormShowParameter().getFormId();
		String processingPage = null;
		if (PCShow) {
			processingPage = taskInfo.getProcessingPage();
		} else {
			processingPage = taskInfo.getProcessingMobilePage();
		}
		Object type = view.getFormShowParameter().getCustomParam("type");
		// The parent form id is checked as a substring of this list; from such parents only
		// requests with no type, toHandle or dynApply may forward, and a botp_convertop processing
		// page never does.
		String noJumpFormIds = "wf_msg_center, wf_moverlist_mob, wf_mobilemylist_mob, wf_mobilemyoverlist_mob";
		String parentFormId = view.getFormShowParameter().getParentFormId();
		if (("botp_convertop".equals(processingPage))
				|| ((WfUtils.isNotEmptyString(parentFormId)) && (noJumpFormIds.contains(parentFormId))
						&& WfUtils.isNotEmptyString(type) && !("toHandle".equals(type)) && !"dynApply".equals(type))) {
			return false;
		}

		// The generic approval page id is mapped to wf_approvalpage_bac before comparing it with
		// the current form id.
		if ("wf_approvalpage".equals(processingPage)) {
			processingPage = "wf_approvalpage_bac";
		}
		if (formId.equals(processingPage)) {
			return false;
		}
		// These lists are also substring checks on the current form id. A user-task node on a
		// user-task page stays; an audit-task node stays on an audit page only when the page cache
		// marks it view-only.
		boolean userTaskNode = "wf_approvalbill, wf_approvalbill_view, wf_approvalbillmob, wf_approvalbillmob_view"
				.contains(formId);
		boolean auditTaskNode = "wf_approvalpage_bac, wf_approvalpageview_bac, wf_approvalpagemobile_bac, wf_approvalmobileview_bac, wf_approvalpage_mob, wf_approvalpageview_mob"
				.contains(formId);
		String category = taskInfo.getCategory();
		if ((BpmnModelUtil.instanceofUserTaskOnly(category) && userTaskNode)
				|| (BpmnModelUtil.instanceofAuditTask(category) && auditTaskNode
						&& "true".equals(view.getPageCache().get(ONLYVIEW)))) {
			// 节点类型与当前页面类型一致，无需跳转
			return false;
		}

		FormShowParameter formShowParameter = null;
		ShowType showType = null;
		// PC replaces the current form under the same page id; mobile replaces the home page.
		if (PCShow) {
			formShowParameter = new FormShowParameter();
			showType = ShowType.InCurrentForm;
			formShowParameter.setPageId(view.getPageId());
		} else {
			formShowParameter = new MobileFormShowParameter();
			showType = ShowType.ReplaceHomePage;
		}
		formShowParameter.setFormId(processingPage);
		formShowParameter.getOpenStyle().setShowType(showType);
		Long taskId = taskInfo.getId();
		// All current custom params are copied, then taskId falls back to the process instance id
		// when the task has no id, and type becomes "toHandle" unless the target page id contains
		// "view".
		formShowParameter.setCustomParams(view.getFormShowParameter().getCustomParams());
		formShowParameter.setCustomParam("taskId", (null == taskId) ? taskInfo.getProcessInstanceId() : taskId);
		formShowParameter.setCustomParam("type",
				processingPage.contains("view") ? view.getFormShowParameter().getCustomParam("type") : "toHandle");
		formShowParameter.setCustomParam("initFormId", formId);
		formShowParameter.setParentFormId(parentFormId);
		view.showForm(formShowParameter);
		return true;
	}

	/**
	 * Classifies the terminal: a mobileMobFlag equal to wf_mobilelist_mob gives "mobile"; web with
	 * no app type, or app type mcenter, keeps the input; otherwise an app type gives
	 * "mobile_<apptype>" and none gives "mobile_other". E.g. terminal "web" with apptype "x" gives
	 * "mobile_x", and terminal "mobile" with no apptype gives "mobile_other". Empty params return
	 * the input.
	 */
	public static String getTerminalWay(IFormView view, String terminal) {

		Map<String, Object> customParams = view.getFormShowParameter().getCustomParams();
		if (WfUtils.isEmptyForMap(customParams)) {
			return terminal;
		}
		Object mobileMobFlag = customParams.get("mobileMobFlag");
		if (WfUtils.isNotEmptyString(mobileMobFlag) && WF_MOBILELIST_MOB.equalsIgnoreCase((String) mobileMobFlag)) {
			return "mobile";
		}
		String appType = getApptype(customParams.get("apptype"));
		if ("web".equalsIgnoreCase(terminal) && WfUtils.isEmptyString(appType)) {
			return terminal;
		}
		// 移动审批中心
		if ("mcenter".equalsIgnoreCase(appType)) {
			return terminal;
		}
		if (WfUtils.isNotEmptyString(appType)) {
			terminal = String.format("mobile_%s", appType);
		} else {
			terminal = "mobile_other";
		}
		return terminal;
	}

	/**
	 * 执行审批子插件方法
	 * 
	 * @param caseName 审批子插件定义的方法名称
	 * @param obj 参数(对应与定义的方法)
	 * @return 最后一个插件的执行结果
	 */
	@SuppressWarnings("rawtypes")
	public static Object executeApprovalSubPlugin(String caseName, Object... obj) {
		// Sub-plugins are looked up under the interface name plus caseName, so each method has its
		// own extension point.
		PluginProxy<IApprovalSubPlugin> pluginProxy = PluginProxy.create(IApprovalSubPlugin.class,
				"kd.bos.workflow.taskcenter.plugin.validate.IApprovalSubPlugin." + caseName);
		final List<IApprovalSubPlugin> plugins = pluginProxy.getPlugins();
		if ((null == plugins) || (plugins.isEmpty())) {
			logger.debug("executeApprovalSubPlugin is null.");
			return null;
		}

		Class<IApprovalSubPlugin> approvalSubPlugin = IApprovalSubPlugin.class;
		// The first public interface method named caseName is used; the arguments must fit its
		// parameter list, and no match returns null.
		Method[] methods = approvalSubPlugin.getMethods();
		Method method = null;
		for (Method m : methods) {
			if (caseName.equals(m.getName())) {
				method = m;
				break;
			}
		}

		if (null == method) {
			return null;
		}

		Object result = null;
		Object resultForExecute = null;
		// Every plugin is called in order and an exception is logged without stopping the loop;
		// result is overwritten on every pass, so later plugins win over earlier ones.
		for (IApprovalSubPlugin plugin : plugins) {
			if (null == plugin) {
				continue;
			}

			try {
				resultForExecute = method.invoke(plugin, obj);
			} catch (Exception e) {
				logger.error(WfUtils.getExceptionStacktrace(e));
			}

			if ((resultForExecute instanceof Boolean) && ((Boolean) resultForExecute)) {
				result = resultForExecute;
			}else{
                result = resultForExecute;
            }
		}

		return result;
	}

	/**
	 * 由审批子插件执行提交任务后的关闭页面动作
	 * 
	 * @param isPCShow 表单是PC端展示
	 * @param customParams 自定义参数
	 * @return 是否执行了关闭页面按钮动作
	 */
	public static boolean executeClosePageAfterSubmitTask(boolean isPCShow, Map<String, Object> customParams) {
		// The sub-plugins receive isPCShow and the param map; a null result means no plugin closed
		// the page, and any other result must be a Boolean.
		Object closedPageByApprovalSubPlugin = executeApprovalSubPlugin("executeClosePageAfterSubmitTask", isPCShow,
				customParams);
		return (null == closedPageByApprovalSubPlugin) ? false : (Boolean) closedPageByApprovalSubPlugin;
	}

	/**
	 * Copies the show parameters into a new map and adds the view under "formView", so sub-plugins
	 * can reach the page without the view's own parameter map being changed.
	 */
	public static boolean executeClosePageAfterSubmitTask(boolean isPCShow, IFormView view) {
		Map<String, Object> executeMap = new HashMap<String, Object>(10);
		executeMap.putAll(view.getFormShowParameter().getCustomParams());
		executeMap.put("formView", view);
		return executeClosePageAfterSubmitTask(isPCShow, executeMap);
	}

	/**
	 * 审批必填校验
	 * 
	 * @param view 审批页面
	 * @param decisionOptionValue 决策项
	 * @return 是否校验通过
	 */
	public static boolean isRequiredValidatorSuccess(IFormView view, String decisionOptionValue) {
		if (null == view) {
			return true;
		}

		IPageCache pageCache = view.getPageCache();
		if (null == pageCache) {
			return true;
		}

		// A decision value split by "_and_" whose third part is not "approve" skips the check,
		// e.g. "x_and_y_and_reject" returns true; values with fewer than three parts are
		// validated.
		if ((null != decisionOptionValue) && (decisionOptionValue.split("_and_").length > 2)
				&& !("approve").equals(decisionOptionValue.split("_and_")[2])) {
			return true;
		}

		// The must-input field map is read from the page cache as JSON and the bill data from the
		// view under billPageId. Any non-null validation result counts as a failure, is shown with
		// a title and answered with false.
		String mustInputFieldInfoStr = pageCache.get("mustInputFieldInfoMap");
		if (WfUtils.isEmpty(mustInputFieldInfoStr)) {
			return true;
		}
		@SuppressWarnings("unchecked")
		Map<String, String> mustInputFieldInfoMap = (Map<String, String>) SerializationUtils
				.fromJsonString(mustInputFieldInfoStr, Map.class);
		if ((null == mustInputFieldInfoMap) || (mustInputFieldInfoMap.isEmpty())) {
			return true;
		}
		logger.debug(new StringBuilder("ApprovalPluginUtil.isRequiredValidatorSuccess mustInputFieldInfoStr:")
				.append(mustInputFieldInfoStr).toString());
		String entityNumber = pageCache.get("entitynumber");
		DynamicObject dataEntity = view.getViewNoPlugin(pageCache.get("billPageId")).getModel()
				.getDataEntity(true);
		@SuppressWarnings("rawtypes")
		RequiredValidator requiredValidator = new RequiredValidator(entityNumber, dataEntity, mustInputFieldInfoMap);
		OperationResult operationResult = requiredValidator.validate();
		if (null == operationResult) {
			return true;
		}

		String title = ResManager.loadKDString("审批提交校验必录。", "RequiredValidator_5", "bos-wf-formplugin");
		view.showOperationResult(operationResult, title);
		return false;
	}

	/**
	 * Compares with equals, so only a String equal to expectValue matches; a null or empty map
	 * gives false.
	 */
	public static boolean isExpectValueFromParams(Map<String, Object> customParams, String customParamKey,
			String expectValue) {
		if ((null == customParams) || (customParams.isEmpty())) {
			return false;
		}

		Object customParamValue = customParams.get(customParamKey);
		return WfUtils.isNotEmptyString(customParamValue) && (expectValue.equals(customParamValue));
	}

	/**
	 * Returns FALSE for null or non-map results, otherwise defers to validateOperationResult,
	 * which may also throw WFBizOperationException.
	 */
	public static Boolean getResultForBillOperation(Object result, String operation, IFormView formView,
			String confirmCallBackClassName) {
		if (null == result) {
			return Boolean.FALSE;
		}

		// 从返回值解析operationResult，如果其success，返回true
		if (!(result instanceof Map)) {
			logger.debug("the return value of [ApprovalPluginNew bill operation] is illegal.");
			return Boolean.FALSE;
		}

		@SuppressWarnings("unchecked")
		Map<String, Object> resultMap = (Map<String, Object>) result;
		return validateOperationResult(resultMap, operation, formView, confirmCallBackClassName);
	}

	/**
	 * 校验动态表单提交的结果.
	 *
	 * @param resultMap 动态表单回调结果
	 * @param operation 操作名
	 * @param formView 界面
	 * @param confirmCallBackClassName 回调class全名
	 * @return 是否执行成功
	 */
	private static Boolean validateOperationResult(Map<String, Object> resultMap, String operation, IFormView formView,
			String confirmCallBackClassName) {
		// The operationResult entry is a serialized OperationResult; a parse failure is logged and
		// answered with FALSE.
		String operationResult = (String) resultMap.get("operationResult");
		Object objectResult = (Object) null;

		try {
			objectResult = (Object) DataEntitySerializer.deSerializerFromString(operationResult,
					OrmUtils.getDataEntityType(OperationResult.class));
		} catch (Exception e) {
			logger.debug(WfUtils.getExceptionStacktrace(e));
		}

		if ((null == objectResult) || (!(objectResult instanceof OperationResult))) {
			return Boolean.FALSE;
		}

		OperationResult ret = (OperationResult) objectResult;
		if (ret.isSuccess()) {
			return Boolean.TRUE;
		}

		// Pending client actions take priority: if any must run on the client, FALSE is returned
		// before errors are collected. An exception here is logged and treated as no pending
		// action.
		boolean validateActionResult = true;
		try {
			validateActionResult = isValidateActionResultSuccess(resultMap, operation, formView,
					confirmCallBackClassName);
		} catch (Exception e) {
			logger.debug(WfUtils.getExceptionStacktrace(e));
		}

		if (!validateActionResult) {
			return Boolean.FALSE;
		}

		StringBuilder sb = new StringBuilder();
		ErrorLevel errorLevel = null;
		boolean isRedError = false;
		boolean isYellowError = false;
		boolean isWarning = false;
		// The level flags follow the last OperateErrorInfo read until a FatalError is met and then
		// stay fixed. Messages are collected while the current flags are fatal or error, so after
		// a fatal one every later message is appended.
		List<IOperateInfo> errs = ret.getAllErrorOrValidateInfo();
		if ((null != errs) && (!(errs.isEmpty()))) {
			for (IOperateInfo info : errs) {
				if (!isRedError && (info instanceof OperateErrorInfo)) {
					errorLevel = ((OperateErrorInfo) info).getLevel();
					if ((null != errorLevel)) {
						isRedError = (ErrorLevel.FatalError.getValue() == errorLevel.getValue());
						isYellowError = (ErrorLevel.Error.getValue() == errorLevel.getValue());
						isWarning = (ErrorLevel.Warning.getValue() == errorLevel.getValue());
					}
				}
				if (isRedError || isYellowError) {
					sb.append(info.getMessage()).append(" ");
				}
			}
		} else {
			String cancelMsg = ret.getMessage();
			if (WfUtils.isNotEmpty(cancelMsg)) {
				sb.append(cancelMsg);
				errorLevel = ErrorLevel.Error;
				isYellowError = true;
			}
		}

		// The interaction context's simple message, when configuration allows showing it, is
		// appended and marks the result fatal.
		if ((null != ret.getInteractionContext()) && WfConfigurationUtil.isShowInteractionMessage()) {
			Object sMsg = ret.getInteractionContext().getSimpleMessage();
			if (WfUtils.isNotEmptyString(sMsg)) {
				sb.append(sMsg);
				errorLevel = ErrorLevel.Error;
				isRedError = true;
			}
		}

		// A warning level left at the end returns TRUE even when messages were collected.
		if (isWarning) {
			return Boolean.TRUE;
		}

		// Collected messages become one WFBizOperationException carrying the result and level,
		// with every full-width exclamation mark replaced by a full-width full stop.
		if (0 != sb.length()) {
			WFBizOperationException bizErr = new WFBizOperationException(null,
					WFErrorCode.businessBizOperationError(),
					new Object[] { sb.toString().replaceAll("！", "。"), errorLevel });
			bizErr.setOperationResult(ret);
			throw bizErr;
		}

		return Boolean.TRUE;
	}

	/**
	 * 校验ActionResult.
	 *
	 * @param resultMap 提交结果
	 * @param operation 操作
	 * @param formView 界面视图
	 * @param confirmCallBackClassName 回调接口类名
	 * @return 是否校验成功
	 */
	@SuppressWarnings("unchecked")
	private static boolean isValidateActionResultSuccess(Map<String, Object> resultMap, String operation,
			IFormView formView, String confirmCallBackClassName) {
		// Scans client actions in order and stops at the first showConfirm, showForm or
		// ShowNotificationMsg. showConfirm caches the operation under
		// confirmCallBackIdForValidator, registers a confirm listener on the given class and
		// retargets the first parameter to that id; showForm sets its parentPageId to this page;
		// ShowNotificationMsg fails only when the cache holds isPCShow as a non-true value. On
		// failure the whole action list is sent to the client with callback confirmOperationResult
		// and false is returned.
		List<Object> actionResult = (List<Object>) resultMap.get("actionResult");
		if ((null == actionResult) || (actionResult.isEmpty())) {
			return true;
		}

		boolean validateSuccess = true;
		HashMap<String, Object> arg = new HashMap<String, Object>(2);
		for (Object actionResultObj : actionResult) {
			if (!(actionResultObj instanceof Map)) {
				continue;
			}
			if ("showConfirm".equals(((Map<?, ?>) actionResultObj).get("a"))) {
				// 弹出确认框，使用专属的Key值区分
				formView.getPageCache().put("confirmCallBackIdForValidator", operation);
				ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener(
						"confirmCallBackIdForValidator", confirmCallBackClassName);
				formView.getPageCache().put("ConfirmCallBackListener.confirmCallBackIdForValidator",
						SerializationUtils.toJsonString(confirmCallBacks));
				validateSuccess = false;
				((Map<String, Object>) (((List<Object>) ((Map<?, ?>) actionResultObj).get("p")).get(0)))
						.put("id", "confirmCallBackIdForValidator");
				break;
			}

			if ("showForm".equals(((Map<?, ?>) actionResultObj).get("a"))) {
				// 弹出指定页面
				validateSuccess = false;
				((Map<String, Object>) (((List<?>) ((Map<?, ?>) actionResultObj).get("p")).get(0))).put("parentPageId",
						formView.getPageId());
				break;
			}
			if ("ShowNotificationMsg".equals(((Map<?, ?>) actionResultObj).get("a"))) {
				String pcShow = formView.getPageCache().get("isPCShow");
				if (null != pcShow && (!Boolean.parseBoolean(pcShow))) {
					validateSuccess = false;
				}
				break;
			}
		}

		if (!validateSuccess) {
			// 将动作发送到前端执行
			arg.put("pageId", formView.getPageId());
			arg.put("actions", actionResult);
			((IClientViewProxy) formView.getService(IClientViewProxy.class)).addAction("sendDynamicFormAction", arg,
					"confirmOperationResult");
			return false;
		}

		return true;
	}

	/**
	 * Defaults to true when the control is not a text field or its property is not a
	 * multi-language text property; otherwise returns that property's must-input flag.
	 */
	public static boolean isMustInputForApprovalMsg(IFormView view, String controlKey) {
		Control control = view.getControl(controlKey);
		if (!(control instanceof TextEdit)) {
			return true;
		}

		TextEdit field = (TextEdit) control;
		IDataEntityProperty property = field.getProperty();
		if (!(property instanceof MuliLangTextProp)) {
			return true;
		}
		return ((MuliLangTextProp) property).isMustInput();
	}
}
