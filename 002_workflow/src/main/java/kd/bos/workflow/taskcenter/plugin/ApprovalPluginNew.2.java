package kd.bos.workflow.taskcenter.plugin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.SignCallbackLisenter;
import kd.bos.form.control.Html;
import kd.bos.form.control.Image;
import kd.bos.workflow.bpmn.model.AuditTask;
import kd.bos.workflow.bpmn.model.BillSetting;
import kd.bos.workflow.bpmn.model.DecisionOption;
import kd.bos.workflow.bpmn.model.FlowElement;
import kd.bos.workflow.bpmn.model.UserTask;
import kd.bos.workflow.bpmn.model.YunzhijiaTask;
import kd.bos.workflow.design.plugin.AbstractWorkflowPlugin;
import kd.bos.workflow.engine.WfConfigurationUtil;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.calculator.ParticipantRangeUtil;
import kd.bos.workflow.engine.impl.cmd.task.TaskHandleContext;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricTaskInstanceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.management.BillPageAttributeConfigEntity;
import kd.bos.workflow.engine.impl.persistence.entity.management.ManagementConstants;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;
import kd.bos.workflow.engine.impl.util.BpmnModelUtil;
import kd.bos.workflow.engine.task.TaskInfo;
import kd.bos.workflow.service.archive.ArchiveFormService;
import kd.bos.workflow.taskcenter.plugin.util.ApprovalPluginUtil;
import kd.bos.workflow.taskcenter.plugin.util.PictureResourceEnum;
import kd.bos.workflow.taskcenter.plugin.util.ShowForm;
import kd.bos.workflow.taskcenter.plugin.util.ShowFormResult;

public class ApprovalPluginNew extends AbstractWorkflowPlugin implements SignCallbackLisenter {

	/**
	 * Both fields are lazily filled caches, null until first use.
	 */
	FlowElement elements = null;
	TaskHandleContext context = null;

	private void setPageCacheForTaskInfo(TaskHandleContext taskInfos, Map<String, Object> customParams) {
		TaskInfo entity = taskInfos.getTask();

		Map<String, String> cacheMap = new HashMap<>(33);
		if (null != entity) {
			String entitynumber = entity.getEntityNumber();// 单据标识
			String businesskey = entity.getBusinessKey();// 单据Id
			Boolean isBillExist = taskInfos.getBillExist();// 单据是否存在
			Object onlyView = taskInfos.getOnlyView();
			String type = taskInfos.getType();
			Long taskid = taskInfos.getTaskId();
			Long processInstanceId = entity.getProcessInstanceId();
			Long executionid = entity.getExecutionId();
			Long processDefinitionId = entity.getProcessDefinitionId();
			String taskdefinitionkey = null == entity.getTaskDefinitionKey() ? "" : entity.getTaskDefinitionKey();
			Long parenttaskid = entity.getParentTaskId();
			String entityname = entity.getEntityName().getLocaleValue();
			String subject = entity.getSubject().getLocaleValue();
			String startName = null;
			ILocaleString startNameLoc = entity.getStartName();
			if (null != startNameLoc) {
				startName = startNameLoc.getLocaleValue();
				// A locale value equal to the literal text "null" is treated as missing, and the
				// Chinese value is used instead.
				if ("null".equals(startName)) {
					startName = startNameLoc.getLocaleValue_zh_CN();
				}
			}
			UserTask flowElement = taskInfos.getFlowElement();
			Long starterid = entity.getStarterId();
			Boolean isAllowTransfer = ApprovalPluginUtil.isAllowTransfer(flowElement, taskInfos.getTask());// 是否允许转审
			Boolean isAllowAddSign = Boolean.FALSE;// 是否允许加签
			String curNode = "";
			if (null != flowElement) {
				// Add-sign can only come from an AuditTask node's countersigned flag. Other node
				// types keep FALSE.
				if (AuditTask.class.isInstance(flowElement)) {
					AuditTask auditElement = (AuditTask) taskInfos.getFlowElement();
					isAllowAddSign = auditElement.isCountersigned();
				}
				curNode = flowElement.getNumber();
			}
			// 加签 代办人不展示加签按钮
			Boolean isDelegateTask = taskInfos.getDelegate();
			// This is always written, as "false" when the flag is null, so readers of the page
			// cache always find the key.
			cacheMap.put("isDelegateTask", null == isDelegateTask ? "false" : isDelegateTask.toString());
			// A delegate never gets add-sign, whatever the countersign setting of the node.
			if (isDelegateTask != null && isDelegateTask) {
				isAllowAddSign = Boolean.FALSE;
			}
			cacheMap.put("allowaddsign", String.valueOf(isAllowAddSign));
			cacheMap.put("isAllowTransfer", String.valueOf(isAllowTransfer));
			cacheMap.put("taskid", String.valueOf(taskid));
			cacheMap.put("businesskey", businesskey);
			cacheMap.put("executionid", String.valueOf(executionid));
			cacheMap.put("processInstanceId", String.valueOf(processInstanceId));
			cacheMap.put("processDefinitionId", String.valueOf(processDefinitionId));
			cacheMap.put("taskdefinitionkey", taskdefinitionkey);
			cacheMap.put("category", Optional.ofNullable(entity.getCategory()).orElse(""));
			cacheMap.put("fromHistory", String.valueOf(taskInfos.isFromHistory()));

			cacheMap.put("entitynumber", entitynumber);
			cacheMap.put("entityname", WfUtils.isNotEmptyString(entityname) ? entityname : "");
			cacheMap.put("startName", WfUtils.isNotEmpty(startName) ? startName : "");
			cacheMap.put("subject", WfUtils.isNotEmpty(subject) ? subject : "");
			cacheMap.put("starterid", WfUtils.isNotEmpty(starterid) ? starterid.toString() : "");
			// An empty parent task id is stored as "0", so this key is always present.
			cacheMap.put("parenttaskid", WfUtils.isEmpty(parenttaskid) ? "0" : String.valueOf(parenttaskid));
			if (null != onlyView) {
				cacheMap.put("onlyView", onlyView.toString());
			}
			cacheMap.put("tasktype", type);

			ILocaleString startNameFormat = null;
			if (entity instanceof HistoricTaskInstanceEntity) {

				startNameFormat = ((HistoricTaskInstanceEntity) entity).getStartNameFormat();

			} else if (entity instanceof TaskEntity) {
				startNameFormat = ((TaskEntity) entity).getStartNameFormat();
			}

			// The formatted start name from a historic or running task entity is preferred. The
			// plain start name is the fallback, and an empty string is stored when both are null.
			if (null == startNameFormat) {
				startNameFormat = entity.getStartName();
			}
			cacheMap.put("bizStarterName", null == startNameFormat ? "" : startNameFormat.getLocaleValue());
			// 发起人id
			cacheMap.put("bizStarter", String.valueOf(entity.getStarterId()));
			if (WfUtils.isNotEmpty(entity.getValidateOperation())) {
				cacheMap.put("validateOperation", entity.getValidateOperation());
			}
			cacheMap.put("isBillExist", isBillExist.toString());

			// 移动端标识
			Boolean isPCShow = taskInfos.getPcShow();
			cacheMap.put("isPCShow", isPCShow.toString());

			// The mobile subject is fetched only for mobile display of an existing bill. When that
			// lookup returns null, the key is stored with a null value.
			if (!isPCShow && null != isBillExist && isBillExist) {
				// 获取移动端单据标题
				String subjectformob = null;

				ILocaleString mobSubject = getTaskService().getSubjectValue(businesskey, entitynumber, Boolean.FALSE);
				if (mobSubject != null) {
					subjectformob = mobSubject.getLocaleValue();
				}
				cacheMap.put("subjectformob", subjectformob);
			}
			// 获取表单标识
			String formKey = taskInfos.getFormKey();
			if (WfUtils.isNotEmpty(formKey)) {
				cacheMap.put("formkey", formKey);
			}
			// 获取移动端表单标识
			String mobileFormKey = taskInfos.getMobileFormKey();
			if (WfUtils.isNotEmpty(mobileFormKey)) {
				cacheMap.put("mobileformkey", mobileFormKey);
			}
			// 根据显示端选择实际使用的表单标识
			String realFormKey = null;
			// The page cache key realFormKey is read by showBillPage and showBillInfoForUserTask
			// to choose the form. modelType is set only on mobile, and only when the mobile key
			// ends with "&mfm".
			if (isPCShow) {
				realFormKey = formKey;
			} else {
				realFormKey = mobileFormKey;
				// 检查是否以&mfm结尾
				if (mobileFormKey != null && mobileFormKey.endsWith("&mfm")) {
					cacheMap.put("modelType", "&mfm");
				}
			}
			cacheMap.put("realFormKey", realFormKey);
			// 是否挂起
			cacheMap.put("SUSPENSIONSTATE", entity.getSuspensionState());
			cacheMap.put("ACTIVESTATE", String.valueOf(entity.isActive()));
			cacheMap.put("BILLNO", entity.getBillNo());
			cacheMap.put("CURNODE", curNode);
			// 任务独立配置的办理页面
			cacheMap.put("processingMobilePage", entity.getProcessingMobilePage());
			if (entity instanceof HistoricTaskInstanceEntity) {
				Long assigneeId = ((HistoricTaskInstanceEntity) entity).getAssigneeId();
				if (WfUtils.isNotEmpty(assigneeId)) {
					cacheMap.put("assigneeid", assigneeId.toString());
				}
			}
			// 当前节点任务处理控制字段
			cacheMap.put("taskcontrol", String.valueOf(entity.getControl()));
		} else if (null != taskInfos) {
			// 此处为删除任务和不存在任务的任务信息缓存
			Object taskId = customParams.get("taskId");
			if (WfUtils.isEmptyString(taskId)) {
				taskId = customParams.get("tId");
			}

			if (WfUtils.isNotEmptyString(taskId)) {
				cacheMap.put("taskid", taskId.toString());
			}

			Object processInstanceId = customParams.get("processInstanceId");
			if (WfUtils.isNotEmptyString(processInstanceId)) {
				cacheMap.put("processInstanceId", processInstanceId.toString());
			}
		}

		// These two keys are written in both branches.
		cacheMap.put("isShowByURL", String.valueOf(taskInfos.isShowByURL()));
		cacheMap.put("isTaskExist", String.valueOf(taskInfos.getTaskExist()));

		// 字段处理
		WfUtils.getCacheMapForFilter(cacheMap);

		// The page cache is written only when at least one entry remains after the field handling
		// above.
		if (WfUtils.isNotEmptyForMap(cacheMap)) {
			getPageCache().put(cacheMap);
		}
	}

	/**
	 * 用iframe显示其他页面
	 * 
	 * @param formkey
	 *            页面地址
	 */
	protected void showOtherBill(final String formkey) {
		getView().setVisible(Boolean.FALSE, "flexpanel_yyym");
		getView().setVisible(Boolean.TRUE, "flexpanel_html");

		final Html htmlap = this.getView().getControl("htmlap");
		// 用iframe 引用
		htmlap.setConent("<iframe style=\"width:100%;height:100%\" src=" + formkey + "></iframe>");

	}

	/**
	 * 缓存云之家任务相关参数
	 * */
	private void setPageCacheForYzj(UserTask element, Map<String, String> cacheMap) {
		// 是否显示云之家参数
		Boolean isYunzhijiaTask = Boolean.FALSE;
		Boolean isBackToBackVote = Boolean.FALSE;
		// Subclasses of YunzhijiaTask count as well. Back-to-back voting is only checked for such
		// tasks.
		if (YunzhijiaTask.class.isAssignableFrom(element.getClass())) {
			isYunzhijiaTask = Boolean.TRUE;
			if (((YunzhijiaTask) element).getBackToBackVote()) {
				isBackToBackVote = Boolean.TRUE;
			}
		}

		cacheMap.put("isYunzhijiaTask", isYunzhijiaTask.toString());
		cacheMap.put("isBackToBackVote", isBackToBackVote.toString());
	}

	/**
	 * The context is built once per plugin instance from the form's custom parameters, and later
	 * calls reuse it.
	 */
	protected TaskHandleContext getTaskHandleContext() {
		if (context != null) {
			return context;
		}
		Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
		ApprovalPluginUtil.getTypeFromParams(customParams);
		context = this.getTaskInfoByParams(customParams);
		return context;
	}

	/**
	 * This reads ids from the page cache, so setPageCacheForTaskInfo must have run first. The
	 * element found on the first call is reused afterwards.
	 */
	public FlowElement getAuditTaskElements() {
		if (elements != null) {
			return elements;
		}
		Long processDefinitionId = WfUtils.normalizeId(getPageCache().get("processDefinitionId"));
		Long processInstanceId = WfUtils.normalizeId(getPageCache().get("processInstanceId"));
		String taskdefinitionkey = getPageCache().get("taskdefinitionkey");
		elements = ParticipantRangeUtil.getFlowElement(processDefinitionId, processInstanceId, taskdefinitionkey,
				null);
		return elements;
	}

	/**
	 * 设置节点权限按钮等
	 * 
	 * @param element
	 * @param cacheMap
	 * @param context
	 */
	protected void setPageCacheForElementButtonVisible(UserTask element, Map<String, String> cacheMap,
			TaskHandleContext context) {
		// 是否为审批任务
		Boolean isAuditTask = AuditTask.class.isInstance(element);

		// 是否允许转审
		Boolean btntransferVisible = ApprovalPluginUtil.isAllowTransfer(element, context.getTask());
		// 是否允许协同
		Boolean btnCoordinateVisible = element.isAllowCoordinate();

		// 转审和协同按钮是否显示, 转审属于任务操作, 控制转审和协同按钮的显示逻辑。
		Boolean isShowTaskDealPanelFinal = Boolean.FALSE;
		if (isAuditTask) {
			// The deal panel shows only for audit tasks that allow transfer. It is set before the
			// delegate check below, so a delegate still gets this value even though its transfer
			// button is hidden.
			isShowTaskDealPanelFinal = btntransferVisible;
		}

		// 代办任务不显示转审和协同按钮
		String isDelegateTask = this.getPageCache().get("isDelegateTask");
		// This reads the flag written by setPageCacheForTaskInfo, which stores "false" when the
		// flag is absent, so that method must run first.
		if (!WfUtils.isEmpty(isDelegateTask) && Boolean.parseBoolean(isDelegateTask)) {
			btntransferVisible = Boolean.FALSE;
			btnCoordinateVisible = Boolean.FALSE;
		}

		// 判断是否允许传阅
		Boolean isShowCirculateBtn = ApprovalPluginUtil.isAllowCirculate(element, context.getTask());
		// 是否手工挂起。
		Boolean isManualSuspend = isManualSuspend();

		cacheMap.put("btntransfer", btntransferVisible.toString());
		cacheMap.put("btncoordinate", btnCoordinateVisible.toString());
		cacheMap.put("showTaskDealPanel", isShowTaskDealPanelFinal.toString());
		cacheMap.put("btncirculation", isShowCirculateBtn.toString());
		cacheMap.put("manualSuspend", isManualSuspend.toString());
	}

	/**
	 * 是否手工挂起。
	 * 
	 * @return
	 */
	protected boolean isManualSuspend() {
		boolean isManualSuspend = false;
		String suspensionState = this.getPageCache().get("SUSPENSIONSTATE");
		// Any non-empty state other than the ACTIVE state code counts as manually suspended. An
		// empty or missing state counts as not suspended.
		if (WfUtils.isNotEmpty(suspensionState) && !ManagementConstants.ACTIVE.getStateCode().equals(suspensionState)) {
			isManualSuspend = true;
		}

		return isManualSuspend;
	}

	/**
	 * 根据节点，动态生成审批意见
	 * 
	 * @param elements
	 * @param cacheMap
	 */
	private void setApprovalDecisionsByInit(final UserTask elements, final Map<String, String> cacheMap) {
		final List<Map<String, Object>> decisionList = new ArrayList<>();
		HashMap<String, Object> mapParam = null;

		final Map<String, Boolean> decisionIsMore = new HashMap<>();
		final Map<String, Object> decisionsInfoMap = new HashMap<>();

		// 是否“同意类决策”个数
		int decisionApproval = 0;
		// 是否“驳回类决策”个数
		int decisionReject = 0;
		// 是否“否决类决策”个数
		int decisionTerminate = 0;
		// 决策Value
		String decisionValue = null;
		// 决策Text
		String decisionText = null;
		// 决策默认值
		Boolean isSelect = Boolean.FALSE;
		// 决策类型
		String auditType = null;
		
		List<DecisionOption> decisionOptions = elements.getDecisionOptions();
		// The options are cached before filtering, so this JSON still holds options with an empty
		// audit type that the loop below skips.
		getPageCache().put("decisionOptions", SerializationUtils.toJsonString(decisionOptions));
		if (null != decisionOptions && 0 != decisionOptions.size()) {
			Long processInstanceId = WfUtils.normalizeId(super.getPageCache().get("processInstanceId"));
			String multiKey = null;
			ILocaleString decisionName = null;
			// 是否反转默认勾选规则
            boolean cancelDefaultDecision = WfConfigurationUtil.isCancelDefaultDecision();
			for (DecisionOption d : decisionOptions) {
				auditType = d.getAuditType();
				// Options without an audit type are left out of the list, the counts and the
				// mobMode keys.
				if (WfUtils.isEmpty(auditType)) {
					continue;
				}
				// 决策显示名称key
				multiKey = BpmnModelUtil.getDecisionNameMultiKey(elements.getId(), d.getId());
				// 找决策中的多语显示，没有则找默认的
				decisionName = BpmnModelUtil.getMultiLangFieldValue(processInstanceId, multiKey, d.getName());
				if (null != decisionName) {
					decisionText = decisionName.getLocaleValue();
				} else {
					decisionText = d.getName();
				}
				// 处理决策type
				decisionValue = decisionText + "_and_" + d.getNumber() + "_and_" + auditType;
				mapParam = new HashMap<>();
				mapParam.put("approvaldecisionvalue", decisionValue);
				mapParam.put("approvaldecisiontext", decisionText);
				mapParam.put(d.getNumber(), decisionName);
				// 设置默认值
				if (!cancelDefaultDecision && !isSelect && d.isDefaultDecision()) {
					isSelect = Boolean.TRUE;
					mapParam.put("approvaldecisionselect", Boolean.TRUE);
				} else {
					mapParam.put("approvaldecisionselect", Boolean.FALSE);
				}
				decisionList.add(mapParam);
				// The key is the lowercased decision number plus "mobMode", so number "N1" gives
				// key "n1mobMode". Two options whose numbers differ only in case share one key,
				// and the later one wins.
				cacheMap.put(d.getNumber().toLowerCase() + "mobMode", decisionValue);
				// 判断处理
				if ("approve".equals(auditType)) {
					decisionApproval++;
				}
				// forceReject is counted as a reject-type decision.
				if ("reject".equals(auditType) || "forceReject".equals(auditType)) {
					decisionReject++;
				}
				if ("terminate".equals(auditType)) {
					decisionTerminate++;
				}
			}
			// 设置第一项
            if (!cancelDefaultDecision && !isSelect) {
				// When no option is flagged as the default and the default rule is not reversed,
				// the first kept option is preselected. !isSelect is always TRUE here. Index 0 is
				// the first option with an audit type, because options without one are never added
				// to the list.
				decisionList.get(0).put("approvaldecisionselect", !isSelect);
			}
		}

		decisionIsMore.put("decisionApprovalMore", decisionApproval > 1);
		// Reject and terminate are counted together. For example, one reject plus one terminate
		// option gives decisionNotApprovalMore true, while a single approve option gives
		// decisionApprovalMore false.
		decisionIsMore.put("decisionNotApprovalMore", decisionReject + decisionTerminate > 1);

		decisionsInfoMap.put("decisionIsMore", decisionIsMore);
		decisionsInfoMap.put("decisionList", decisionList);

		cacheMap.put("decisionsInfoMap", SerializationUtils.toJsonString(decisionsInfoMap));
		logger.info("kd.bos.workflow.taskcenter.plugin.ApprovalPluginNew.setApprovalDecisionsByInit(UserTask, Map<String, String>):"
				+ decisionsInfoMap);
	}

	/**
	 * 初始化单据页面，并显示
	 * 
	 * @param context
	 */
	private void showBillPage(final TaskHandleContext context) {
		getView().setVisible(Boolean.TRUE, "flexpanel_yyym");
		getView().setVisible(Boolean.FALSE, "flexpanel_html");

		final String formkey = getPageCache().get("realFormKey");

		// 采用工具类校验
		final ShowFormResult showFormResult = new ShowForm(context, ShowForm.NODETYPE_AUDIT, formkey)
				.setPageCache(getView().getPageCache()).setTargetKey("flexpanel_yyym")
				.setParameterType(getView().getFormShowParameter().getCustomParam("type")).build();
		boolean success = showFormResult.isSuccess();
		// PC 显示方式
		if (context.getPcShow()) {
			// On PC a failure only reveals a label. On mobile the panels are switched through
			// setBillExceptionInfo.
			getView().setVisible(!success, "label_noshowbillpage");
		} else {
			setBillExceptionInfo(success, context.getBillExist(), "flexpanelap_billexception", "label_noshowbillpage",
					"flexpanelap_billnotexist", "imageap_billnotexist", "flexpanel_yyym");
		}

		if (success) {
			FormShowParameter parameter = showFormResult.getParameter();
			// The archive route info goes onto the parameter before it is shown.
			ArchiveFormService.create().setArchiveRouteInfo(getView(), parameter);
			showForm(parameter);
		} else {
			getView().showErrorNotification(showFormResult.getErrorMsg());
		}
	}

	/**
	 * 获取需要隐藏的字段集合
	 * 
	 * @return
	 */
	private List<String> getDisVisbleNumbersForBill(UserTask currentNode, Boolean pcShow) {
		// This returns an empty list when the node has no bill setting or no configs. Otherwise it
		// returns the numbers of hidden fields from the PC or mobile config, depending on pcShow.
		List<String> disVisbleNumber = new ArrayList<>();
		BillSetting billSetting = currentNode.getBillSetting();
		if (billSetting == null) {
			return disVisbleNumber;
		}
		if (pcShow) {
			List<BillPageAttributeConfigEntity> pcConfigs = billSetting.getPageAttrConfig();
			if (pcConfigs != null && !pcConfigs.isEmpty()) {
				for (BillPageAttributeConfigEntity cfg : pcConfigs) {
					// 判断是否隐藏字段
					if (cfg.isHide()) {
						disVisbleNumber.add(cfg.getFieldnumber());
					}
				}
			}
		} else {
			List<BillPageAttributeConfigEntity> mobileConfigs = billSetting.getMobilePageAttrConfig();
			if (mobileConfigs != null && !mobileConfigs.isEmpty()) {
				for (BillPageAttributeConfigEntity cfg : mobileConfigs) {
					// 判断是否隐藏字段
					if (cfg.isHide()) {
						disVisbleNumber.add(cfg.getFieldnumber());
					}
				}
			}

		}
		return disVisbleNumber;
	}

	/**
	 * 单据异常显示
	 */
	protected void setBillExceptionInfo(final Boolean isBillPageExist, final Boolean isBillDataExist,
			final String billPanelException, final String billPageNoExistLabel, final String billDataNoExistPanel,
			final String billDataNoExistImageKey, final String billPanelNormal) {

		// The exception panel shows when either the page or the data is missing, and the normal
		// panel is always its opposite.
		final Boolean isShowBillPanelException = !isBillPageExist || !isBillDataExist;

		getView().setVisible(isShowBillPanelException, billPanelException);
		getView().setVisible(!isShowBillPanelException, billPanelNormal);
		if (isShowBillPanelException) {
			// 页面不存在
			getView().setVisible(isBillDataExist, billPageNoExistLabel);
			// 数据不存在
			getView().setVisible(!isBillDataExist, billDataNoExistPanel);
			if (!isBillDataExist) {
				// The not-exist image is set only when the data is missing.
				final Image billImageLabel = (Image) this.getControl(billDataNoExistImageKey);
				billImageLabel.setUrl(PictureResourceEnum.MOBILE_BILL_NOTEXIST.getValue());
			}
		}
	}

	/**
	 * 根据需要显示不同的单据
	 * 
	 * @param type
	 *            显示参数
	 * @param callBack
	 *            回调
	 * @param isPCShow
	 *            是否PC端显示
	 * @param context
	 *            任务数据
	 * @param targetKey
	 *            容器
	 */
	protected void showBillInfoForUserTask(final Object type, final CloseCallBack callBack, final Boolean isPCShow,
			final TaskHandleContext context, final String targetKey) {

		getView().setVisible(Boolean.FALSE, "flexpanel_html");
		String formkey = getPageCache().get("realFormKey");
		final ShowFormResult showFormResult = new ShowForm(context, ShowForm.NODETYPE_USER, formkey)
				.setPageCache(getView().getPageCache()).setTargetKey(targetKey).setParameterType(type)
				.setCallBack(callBack).setParentPageId(getView().getPageId()).build();
		final boolean success = showFormResult.isSuccess();
		if (context.getPcShow()) {
			getView().setVisible(!success, "label_noshowbillpage");
		} else {
			setBillExceptionInfo(success, context.getBillExist(), "flexpanelap_billexception", "label_noshowbillpage",
					"flexpanelap_billnotexist", "imageap_billnotexist", "flexpanelap_bill");
		}

		if (success) {

			final FormShowParameter parameter = showFormResult.getParameter();
			ArchiveFormService.create().setArchiveRouteInfo(getView(), parameter);
			showForm(parameter);
		} else {
			getView().showErrorNotification(showFormResult.getErrorMsg());
		}
	}


}
