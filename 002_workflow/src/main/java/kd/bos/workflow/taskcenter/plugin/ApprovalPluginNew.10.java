package kd.bos.workflow.taskcenter.plugin;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.IFormView;
import kd.bos.form.SignCallbackEvent;
import kd.bos.form.SignCallbackLisenter;
import kd.bos.form.plugin.FormViewPluginProxy;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.workflow.api.constants.ProcessType;
import kd.bos.workflow.bpmn.model.AdvAppScheme;
import kd.bos.workflow.bpmn.model.AdvAppSchemeModel;
import kd.bos.workflow.bpmn.model.AllowNextPersonSetting;
import kd.bos.workflow.bpmn.model.AllowNextPersonSettingModel;
import kd.bos.workflow.bpmn.model.AuditTask;
import kd.bos.workflow.bpmn.model.DecisionOption;
import kd.bos.workflow.bpmn.model.ParticipatantModel;
import kd.bos.workflow.bpmn.model.UserTask;
import kd.bos.workflow.design.plugin.AbstractWorkflowPlugin;
import kd.bos.workflow.engine.WFMultiLangConstants;
import kd.bos.workflow.engine.WfConfigurationUtil;
import kd.bos.workflow.engine.WfMultiLangUtils;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.delegate.VariableScope;
import kd.bos.workflow.engine.impl.calculator.ParticipantRangeUtil;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricActivityInstanceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricProcessInstanceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.management.ManagementConstants;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.engine.impl.util.CoordinateRecordUtil;
import kd.bos.workflow.engine.task.TaskInfo;
import kd.bos.workflow.taskcenter.plugin.udlayout.entity.BeforeSubmitCustomEvent;
import kd.bos.workflow.taskcenter.plugin.util.ApprovalPluginUtil;

/**
 * 审批任务表单插件
 */
public class ApprovalPluginNew extends AbstractWorkflowPlugin implements SignCallbackLisenter {

	protected List<DecisionOption> decisionOptionList = null;


	/**
	 * 是否能进行任务做各种操作
	 *
	 * @param entityName
	 * @param isShowTips 是否提示
	 * @return 可做操作返回true；否则返回false
	 */
	protected boolean canDoOperation(String entityName, boolean isShowTips) {
		String taskId = getPageCache().get("taskid");
		// An empty task id is passed as null. The user passes if listed as participant or
		// coordinator.
		boolean isParticipant = CoordinateRecordUtil.isParticipant(WfUtils.isEmpty(taskId) ? null : Long.valueOf(taskId),
				RequestContext.get().getUserId(), new String[]{"participant", "coordinate"}, entityName);
		if (!isParticipant && isShowTips) {
			getView().showTipNotification(WFMultiLangConstants.getIsNotTaskParticipant());
		}
		return isParticipant;
	}

	/**
	 * 处理任务成功之后是否还要显示审批界面
	 *
	 * @return
	 */
	protected boolean showViewAfterDoOperation() {
		Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
		if (WfUtils.isNotEmptyForMap(customParams)) {
			Object appType = customParams.get("ado");
			// Only "ado" equal to "view" keeps the approval view shown after the operation.
			return (WfUtils.isNotEmptyString(appType) && "view".equals(appType));
		}
		return false;
	}

	protected boolean isFromWeLink() {
		return isExpectValueFromParams("apptype", "wl");
	}

	protected boolean isExpectValueFromParams(String customParamKye, String expectValue) {
		return ApprovalPluginUtil.isExpectValueFromParams(getView().getFormShowParameter().getCustomParams(), customParamKye, expectValue);
	}


	/**
	 * 根据版本控制是否隐藏讨论组
	 */
	protected Boolean isHideDiscuess() {
		// Hidden by default. It is shown when "yunzhijia" or "yunzhijiaup" is enabled, or under
		// "yunzhijiaeco" when the current user's eid equals the main eid.
		boolean hideDiscuss = true;
		if (WfConfigurationUtil.isEnabled("yunzhijia") || WfConfigurationUtil.isEnabled("yunzhijiaup")) {
			hideDiscuss = false;
		} else if (WfConfigurationUtil.isEnabled("yunzhijiaeco")) {
			//生态下校验eid
			String ecoMainEid = WfConfigurationUtil.getEcoMainEid("yunzhijiaeco", "flowassist", null);
			logger.info("isHideDiscuess ecoMainEid:" + ecoMainEid);
			if (null != ecoMainEid && WfUtils.isNotEmpty(ecoMainEid)) {
				DynamicObject userDynObj = BusinessDataServiceHelper.loadSingleFromCache(Long.valueOf(RequestContext.get().getUserId()), "bos_user", "id,eid");
				if (null != userDynObj) {
					Object eidObj = userDynObj.get("eid");
					logger.info("isHideDiscuess eidObj:" + eidObj);
					if (null != eidObj && ecoMainEid.equals(eidObj.toString())) {
						hideDiscuss = false;
					}
				}
			}
		}
		logger.info("isHideDiscuess hideDiscuss:" + hideDiscuss);
		return hideDiscuss;
	}

	private void setPageCacheForAdvAppScheme(AuditTask task, Map<String, String> cacheMap) {
		if (null != task) {
			AdvAppSchemeModel advAppSchemeModel = task.getAdvAppSchemeModel();
			if (null != advAppSchemeModel && advAppSchemeModel.isAdvAppSchemeWhenMatch()) {
				List<AdvAppScheme> advAppSchemes = advAppSchemeModel.getAdvAppSchemes();
				if (null != advAppSchemes && !advAppSchemes.isEmpty()) {
					StringBuilder advAppSchemeSb = new StringBuilder();
					for (AdvAppScheme advAppScheme : advAppSchemes) {
						if (null != advAppScheme) {
							advAppSchemeSb.append(advAppScheme.getSchemeNumber()).append(",");
						}
					}
					if (null != advAppSchemeSb && WfUtils.isNotEmptyString(advAppSchemeSb)) {
						// Drops the trailing comma, e.g. schemes "A" and "B" give "A,B". If every
						// scheme is null the builder stays empty and "schemeNumber" is not set.
						cacheMap.put("schemeNumber", advAppSchemeSb.substring(0, advAppSchemeSb.length() - 1));
					}
				}
			}
		}
	}

	protected List<Map<String, Object>> filterUnFlowThrough(List<Map<String, Object>> list, Long procId) {
		List<Map<String, Object>> nodeList = new ArrayList<Map<String, Object>>();
		if (list != null && !list.isEmpty() && WfConfigurationUtil.isIgnoreNoThroughNode()) {
			// A single entry with no "nextNodeValue" is the placeholder for "no rejectable node",
			// so it is returned as is, without a history lookup and without updating "rejectNode".
			if (list.size() == 1 && list.get(0).get("nextNodeValue") == null) {
				return list;
			}
			Map<String, Object> data = null;
			List<HistoricActivityInstanceEntity> entities = getHistoryService().getHistoricActivityByProcessInstanceId(procId);

			// 遍历可驳回节点，如果节点存在于已流转的节点中, 则返回, 否则过滤无流转的节点
			int len = list.size();
			for (int i = 0; i < len; i++) {
				data = list.get(i);
				String nextNodeId = (String) data.get("nextNodeValue");
				int length = entities.size();
				for (int j = 0; j < length; j++) {
					if (nextNodeId.equals(entities.get(j).getActivityId())) {
						nodeList.add(data);
						break;
					}
				}
			}
			// If none of the candidate nodes has run in this process instance, one placeholder
			// entry is returned instead. It has a null node and the prompt to set rejectable
			// nodes, so callers never get an empty list from this branch.
			if (nodeList.isEmpty()) {
				LinkedHashMap<String, Object> map = new LinkedHashMap<String, Object>();
				map.put("nextNodeValue", null);
				map.put("nextDealPersonValueSb", "");
				map.put("nextNodeType", null);
				map.put("nextDealPersonText", "");
				map.put("isEndEvent", false);
				map.put("nextNodeText", ResManager.loadKDString("请设置“可驳回节点”。", "ApprovalPluginNew_50", "bos-wf-formplugin"));
				map.put("avatar", "");
				nodeList.add(map);
			}
			// The filtered list is written back into the show parameter, and
			// cacheFormShowParameter keeps it so that later requests read the filtered
			// "rejectNode". This happens only when filtering is enabled.
			getView().getFormShowParameter().getCustomParams().put("rejectNode", nodeList);
			getView().cacheFormShowParameter();
		} else if (list != null) {
			nodeList.addAll(list);
		}
		return nodeList;
	}

	private boolean allowNoneParticipant(String taskdefinitionkey) {
		Long processDefinitionId = WfUtils.normalizeId(getPageCache().get("processDefinitionId"));
		Long processInstanceId = WfUtils.normalizeId(getPageCache().get("processInstanceId"));
		UserTask nextUserTaskEle = ParticipantRangeUtil.getFlowElement(processDefinitionId, processInstanceId, taskdefinitionkey, null);
		if (null != nextUserTaskEle) {
			ParticipatantModel participant = nextUserTaskEle.getParticipant();
			if (null != participant) {
				return participant.isAllowNoneParticipant();
			}
		}
		// False when the node or its participant settings cannot be found.
		return false;
	}

	protected boolean isAllowNextPerson(AllowNextPersonSettingModel allowNextPersonSettingModel, boolean isParticipantEmpty) {
		boolean isAllowNextPerson = true;
		// A way already in the page cache wins over the model. The first call that finds a setting
		// caches its way. Way "empty" allows a next person only when the participant list is
		// empty.
		String way = getPageCache().get("allowNextPersonWayAssign");
		if (WfUtils.isNotEmpty(way)) {
			if (!isParticipantEmpty && "empty".equals(way)) {
				isAllowNextPerson = false;
			}
		} else {
			if (null != allowNextPersonSettingModel) {
				AllowNextPersonSetting allowNextPersonSetting = allowNextPersonSettingModel.getAllowNextPersonSetting();
				if (null != allowNextPersonSetting) {
					way = allowNextPersonSetting.getAllowNextPersonWayAssign();
					getPageCache().put("allowNextPersonWayAssign", way);
					if (!isParticipantEmpty && "empty".equals(way)) {
						isAllowNextPerson = false;
					}
				}
			} else {
				// With no cached way and no model, choosing a next person is not allowed. A model
				// without a setting leaves it allowed.
				isAllowNextPerson = false;
			}
		}
		return isAllowNextPerson;
	}

	private Object getAuditNameByNumber(String auditNumber) {
		// "decisionsInfoMap" holds a "decisionList" of maps. The value of the first key equal to
		// auditNumber, across all maps, is returned. A null auditNumber always yields null.
		Map<String, Object> decisionsInfoMap = SerializationUtils.fromJsonString(getPageCache().get("decisionsInfoMap"), Map.class);
		List<Map<String, Object>> items = (List<Map<String, Object>>) decisionsInfoMap.get("decisionList");
		if (WfUtils.isNotEmptyForCollection(items)) {
			for (Map<String, Object> map : items) {
				if (null != map) {
					Set<Entry<String, Object>> entrySet = map.entrySet();
					if (null != entrySet) {
						Iterator<Entry<String, Object>> ite = entrySet.iterator();
						if (null != ite) {
							while (ite.hasNext()) {
								Entry<String, Object> entry = ite.next();
								if (null != entry) {
									if (null != auditNumber && auditNumber.equals(entry.getKey())) {
										return entry.getValue();
									}
								}
							}
						}
					}
				}
			}
		}
		return null;
	}


	/**
	 * 记录页面缓存
	 * @param colorKey
	 * @param defaultColor
	 * @param cacheMap
	 */
	protected void getCacheMapForColor(String colorKey, String defaultColor, Map<String, String> cacheMap) {
		// Adds the default only when the page cache has no value for colorKey. The caller stores
		// cacheMap.
		if (WfUtils.isEmpty(getPageCache().get(colorKey))) {
			cacheMap.put(colorKey, defaultColor);
		}
	}

	protected void setPageCacheForPersonRange(String taskdefinitionkey) {
		if (null != taskdefinitionkey) {
			Map<String, String> cacheMap = new HashMap<String, String>();
			// A flag per node key makes the person range load once per node for this page.
			// "currenttaskdefinitionkey" is still updated on every call.
			String loadPageCacheForPersonRange = getPageCache().get("loadPageCacheForPersonRange" + taskdefinitionkey);
			cacheMap.put("currenttaskdefinitionkey", taskdefinitionkey);
			if (WfUtils.isEmpty(loadPageCacheForPersonRange) || !Boolean.parseBoolean(loadPageCacheForPersonRange)) {
				// Needs "processDefinitionId", "processInstanceId" and "taskid" in the page cache
				// as numbers, otherwise Long.parseLong throws NumberFormatException.
				Long processDefinitionId = Long.parseLong(getPageCache().get("processDefinitionId"));
				Long processInstanceId = Long.parseLong(getPageCache().get("processInstanceId"));
				// 获取节点配置中的人员配置的范围
				UserTask element = ParticipantRangeUtil.getFlowElement(processDefinitionId, processInstanceId, taskdefinitionkey, null);
				VariableScope taskExecution = getTaskService().getTaskExecutionById(Long.parseLong(getPageCache().get("taskid")));
				if (null != taskExecution) {
					cacheMap.putAll(ParticipantRangeUtil.setPageCacheForAllowNextPerson(element, taskExecution, taskdefinitionkey, getPageCache().get("businesskey")));
				}
				// The flag is set even when no task execution was found, so the range is not
				// retried for this node.
				cacheMap.put("loadPageCacheForPersonRange" + taskdefinitionkey, "true");
			}
			getPageCache().put(cacheMap);
		}
	}


	protected void setPageCacheForAllPersonList(List<Object> returnList) {
		String taskdefinitionkey = getPageCache().get("currenttaskdefinitionkey");
		// Puts returnList first, then the cached allow list, into the "_new" key. Duplicates are
		// kept and the original key is left as it was.
		List<Long> allowList = (List<Long>) WfUtils.transferToTypeValueFromStringValue(getPageCache().get("btnAllowNextPerson_allow_list" + taskdefinitionkey), List.class);
		List<Object> newAllowList = new ArrayList<>();
		if (returnList != null) {
			newAllowList.addAll(returnList);
		}
		if (allowList != null) {
			newAllowList.addAll(allowList);
		}
		getPageCache().put("btnAllowNextPerson_allow_list_new" + taskdefinitionkey, SerializationUtils.toJsonString(newAllowList));
	}

	public String getMToolbarName(IFormView view, String defaultMtoolbarap) {
		String mToolbarName = (String) view.getFormShowParameter().getCustomParam("mToolBarButtonsName");
		// Falls back to the default when the custom parameter is missing or empty.
		if (WfUtils.isEmpty(mToolbarName)) {
			mToolbarName = defaultMtoolbarap;
		}
		return mToolbarName;
	}

	public boolean needCheck() {
		String singSucess = getPageCache().get("signSucess");
		// Any value under "signSucess", even an empty one, turns the check off.
		return (null == singSucess);
	}

	public String getTaskNotExistInfo(String taskNotExistReason) {
		return ApprovalPluginUtil.getTaskNotExistInfo(taskNotExistReason);
	}

	@Override
	public void signCallback(SignCallbackEvent evt) {
	}

	protected BeforeSubmitCustomEvent getExtraVariablesBeforeSubmit(Map<String, Object> variables, DecisionOption decisionOption, String scene) {
		// Fired through the view's plugin proxy so that listening plugins can add variables or
		// cancel. Their results are read back from the returned event.
		BeforeSubmitCustomEvent args = new BeforeSubmitCustomEvent(this.getView(), "keyForAppointBeforeSubmit", "beforeSubmitCustomEvent", null, variables, scene, decisionOption, getAuditTaskElements(), getTaskHandleContext());
		FormViewPluginProxy proxy = this.getView().getService(FormViewPluginProxy.class);
		proxy.fireCustomEvent(args);
		return args;
	}

	/**
	 * 获取当前点击决策操作对象
	 *
	 * @param key
	 * @return
	 */
	protected DecisionOption getClickDecisionOption(String key) {
		DecisionOption decisionOption = null;
		decisionOptionList = getDecisionOptionList();
		if (decisionOptionList != null && decisionOptionList.size() > 0) {
			for (DecisionOption decisionOptionOne : decisionOptionList) {
				// 判断取的是哪个审核按钮
				if (key.equalsIgnoreCase(decisionOptionOne.getNumber())) {
					decisionOption = decisionOptionOne;
					break;
				}
			}
		}
		return decisionOption;
	}


	protected String getAuditType(String auditTypeText) {
		String auditType = "";
		if (WfUtils.isNotEmpty(auditTypeText)) {
			// Takes the third "_and_" segment, e.g. "a_and_b_and_c" gives "c". Fewer than three
			// segments give "".
			String[] parts = auditTypeText.split("_and_");
			if (WfUtils.isNotEmptyForArrays(parts) && parts.length > 2) {
				auditType = parts[2];
			}
		}
		return auditType;
	}


	/**
	 * 获取决策选项对象列表，在获取任务信息之后再调用
	 *
	 * @return
	 */
	protected List<DecisionOption> getDecisionOptionList() {
		// An empty list counts as not loaded, so it is re-read from the page cache on each call.
		if (decisionOptionList == null || decisionOptionList.isEmpty()) {
			String decisionOptions = getPageCache().get("decisionOptionList");
			if (WfUtils.isNotEmpty(decisionOptions)) {
				decisionOptionList = SerializationUtils.fromJsonStringToList(decisionOptions, DecisionOption.class);
			}
		}
		return decisionOptionList;
	}

	protected Map<String, String> getApprovalDefaultSetting() {
		Map<String, String> map = new HashMap<>();
		map.put("discussname", ResManager.loadKDString("讨论", "ApprovalPageMobPlugin_18", "bos-wf-formplugin"));
		map.put("btnwithdrawname", ResManager.loadKDString("撤回任务", "ApprovalPageMobPlugin_12", "bos-wf-formplugin"));
		map.put("btnwithdrawprocessname", ResManager.loadKDString("撤销流程", "ApprovalPageMobPlugin_41", "bos-wf-formplugin"));
		map.put("btnviewflowchartname", WFMultiLangConstants.getFlowChartName());
		map.put("btnprecomputator", WFMultiLangConstants.getPreComputatorName());
		map.put("btnremindername", WfConfigurationUtil.getUrgeName());
		map.put("mbaritem_coordinatename", String.format(ResManager.loadKDString("%s处理", "ApprovalPageMobPlugin_10", "bos-wf-formplugin"), WfConfigurationUtil.getCoordinateName()));
		map.put("btntransfername", WfConfigurationUtil.getTransferName());
		map.put("btncirculationname", WfConfigurationUtil.getCirculationName());
		map.put("btncoordinatename", WfConfigurationUtil.getCoordinateName());
		map.put("btncoordinatetransfername", WFMultiLangConstants.getCoTransferName());
		map.put("btncoordinatetransfername", WFMultiLangConstants.getCoTransferName());
		map.put("btnaddsignname", WFMultiLangConstants.getTitleAddSign());
		map.put("groupdiscussname", WFMultiLangConstants.getGroupDiscussName());
		map.put("reviewdiscussname", WFMultiLangConstants.getReviewDiscussName());
		map.put("mbaritem_approvalname", ResManager.loadKDString("同意", "ApprovalPageMobPlugin_7", "bos-wf-formplugin"));
		return map;
	}

	/**
	 * 根据originalMap的key值在pagecache里查找，如果有配置自定按钮设置，且配置了国际化，那么originalMap的值替换为当前登录用户的语言
	 * @param originalMap
	 */
	protected void setPageCacheForApprovalSetting(Map<String, String> originalMap) {
		if(null != originalMap && !originalMap.isEmpty() && null != getPageCache()){
			Map<String, Object> extMap = new HashMap<>();
			String extCacheValue = getPageCache().get("approvalbuttonnamecachekey");
			if (null != extCacheValue && !extCacheValue.isEmpty()) {
				try{
					extMap = SerializationUtils.fromJsonString(extCacheValue, Map.class);
				}catch(Exception e){
					logger.info(WfUtils.getExceptionStacktrace(e));
				}
			}
			// If no custom names are cached, or their JSON fails to parse, the defaults are stored
			// unchanged.
			if(extMap.isEmpty()){
				getPageCache().put(originalMap);
				return;
			}
			Iterator<Entry<String, String>> ite = originalMap.entrySet().iterator();
			Entry<String, String> entry = null;
			String entryKey = null;
			Object extMapValue = null;
			ILocaleString localString = null;
			logger.info("setPageCacheForApprovalSetting extMap : " + extMap);
			while(ite.hasNext()){
				entry = ite.next();
				if(null == entry){
					continue;
				}
				entryKey = entry.getKey();
				if(!extMap.containsKey(entryKey)){
					continue;
				}
				extMapValue = extMap.get(entryKey);
				// A String replaces the default directly. A Map is read as multi-language text and
				// is used only when the value for the current locale is non-empty. Other types are
				// ignored. This changes the caller's map in place.
				if(extMapValue instanceof String){
					entry.setValue(extMapValue.toString());
				} else if(extMapValue instanceof Map){
					localString = WfMultiLangUtils.getMultiLangValue((Map)extMapValue);
					if(null != localString && !WfUtils.isEmpty(localString.getLocaleValue())){
						entry.setValue(localString.getLocaleValue());
					}
				}
			}
			logger.info("setPageCacheForApprovalSetting originalFinalMap : " + originalMap);
			getPageCache().put(originalMap);
		}
	}


	protected boolean canShowPreComputerBtn() {
		boolean result = false;
		String processInstanceId = getPageCache().get("processInstanceId");
		// Without a process instance id the button is hidden, without any query.
		if (WfUtils.isEmpty(processInstanceId)) {
			return result;
		}
		Long procInstId = Long.parseLong(processInstanceId);
		ExecutionEntity entity = getRuntimeService().getProcessInstance(procInstId);
		if (entity != null && ManagementConstants.ACTIVE.getStateCode().equalsIgnoreCase(entity.getSuspensionState())) {
			result = true;
		}
		HistoricProcessInstanceEntity hisProInst = (HistoricProcessInstanceEntity) getRepositoryService().findEntityById(procInstId, "wf_hiprocinst");
		// Test-plan runs, ended instances and BizFlow processes hide the button even when the
		// runtime instance is active.
		if (isAutoTest(hisProInst) || isTerminate(hisProInst) || ProcessType.BizFlow.name().equals(getWorkFlowType(hisProInst))) {
			result = false;
		}
		return result;
	}

	private boolean isAutoTest(HistoricProcessInstanceEntity procInstEntity) {
		if (procInstEntity == null) {
			return false;
		}
		return (WfUtils.isNotEmpty(procInstEntity.getTestingPlanId()));
	}

	private boolean isTerminate(HistoricProcessInstanceEntity procInstEntity) {
		if (procInstEntity == null) {
			return false;
		}
		return procInstEntity.getEndTime() != null;
	}

	private String getWorkFlowType(HistoricProcessInstanceEntity procInstEntity) {
		if (procInstEntity == null) {
			return null;
		}
		return procInstEntity.getProcessType();
	}

	public void releaseURLCommand() {
		sendURLCommand(null);
	}

	protected void sendURLCommand(TaskInfo taskInfo) {
	}


	/**
	 * 调用终结前事件（任务内）
	 *
	 * @param terminateMsg
	 */
	protected void trigTerminalBeforeSubmitCustomEventOrClose(String terminateMsg) {
		String auditNumber = (String) getView().getFormShowParameter().getCustomParam("auditNumber");
		DecisionOption decisionOption = getClickDecisionOption(auditNumber);
		// If no decision option matches "auditNumber", the view stays open and nothing is
		// returned.
		if (WfUtils.isNullObject(decisionOption)) {
			return;
		}
		BeforeSubmitCustomEvent extraVariablesResult = getExtraVariablesBeforeSubmit(Maps.newHashMap(), decisionOption, null);
		boolean isCancel = extraVariablesResult.isCancel();
		String verifyInformation = extraVariablesResult.getVerifyInformation();
		// A cancel without verify text does not stop termination. The data is still returned and
		// the view closed.
		if (isCancel && WfUtils.isNotEmpty(verifyInformation)) {
			getView().showErrorNotification(verifyInformation);
			return;
		}

		Map<String, Object> returnData = Maps.newHashMapWithExpectedSize(2);
		returnData.put("terminatemsg", terminateMsg);
		// The parent gets the termination message together with the variables left by the event
		// listeners.
		returnData.put("terminalVariables", extraVariablesResult.getVariables());
		getView().returnDataToParent(returnData);
		getView().close();
	}

}
