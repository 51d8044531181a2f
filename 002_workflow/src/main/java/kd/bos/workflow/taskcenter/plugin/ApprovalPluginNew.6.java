package kd.bos.workflow.taskcenter.plugin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.exception.KDException;
import kd.bos.form.IFormView;
import kd.bos.form.SignCallbackLisenter;
import kd.bos.form.control.AbstractGrid;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.workflow.bpmn.model.AllowNextPersonSetting;
import kd.bos.workflow.bpmn.model.AllowNextPersonSettingModel;
import kd.bos.workflow.bpmn.model.AuditTask;
import kd.bos.workflow.bpmn.model.AutoTask;
import kd.bos.workflow.bpmn.model.CallActivity;
import kd.bos.workflow.bpmn.model.EndEvent;
import kd.bos.workflow.bpmn.model.FlowNode;
import kd.bos.workflow.bpmn.model.NotifyTask;
import kd.bos.workflow.bpmn.model.ParticipantStrategy;
import kd.bos.workflow.bpmn.model.UserTask;
import kd.bos.workflow.bpmn.model.YunzhijiaTask;
import kd.bos.workflow.design.plugin.AbstractWorkflowPlugin;
import kd.bos.workflow.engine.TaskService;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.task.TaskInfo;
import kd.bos.workflow.exception.WFErrorCode;
import kd.bos.workflow.service.WorkflowService;
import kd.bos.workflow.service.impl.ServiceFactory;
import kd.bos.workflow.taskcenter.plugin.util.PictureResourceEnum;

public class ApprovalPluginNew extends AbstractWorkflowPlugin implements SignCallbackLisenter{

	
	  
	/**
	 * 获取下一步流程节点
	 */
	@SuppressWarnings({ "unchecked" })
	protected Map<String, Object> getNextUserTaskNode(String auditType, String auditNumber, AuditTask elements,
			String businesskey, Long taskid,TaskInfo taskInfo) {
		Map<String, String> cacheMap = new HashMap<String, String>();
		// 获取下一处理人，有可能返回的是一个notifyTask节点
		Map<String, Object> mapParam = new HashMap<String, Object>();
		// 获取是否有云之家节点
		boolean isYunzhijiaTask = false;
		boolean isOpenAfterParticipant = false;
		String personScene = "";
		// 获取指定下一处理人的方式
		String presonWay = "";
		// 是否指定下一处理人
		if (null != elements) {
			// Settings are cached only when assignment-on-match is enabled, and the setting object
			// is then read without a null check.
			AllowNextPersonSettingModel allowNextPersonSettingModel = elements.getAllowNextPersonSettingModel();
			if (null != allowNextPersonSettingModel) {
				isOpenAfterParticipant = allowNextPersonSettingModel.isAllowNextPersonWhenMatch();
				if (isOpenAfterParticipant) {
					AllowNextPersonSetting allownextpersonsetting = allowNextPersonSettingModel.getAllowNextPersonSetting();
					presonWay = allownextpersonsetting.getAllowNextPersonWayAssign();
					personScene = allownextpersonsetting.getAllowNextPersonScene();
					getPageCache().put("allowNextPersonWayAssign", presonWay);
					getPageCache().put("allowNextPersonScene", personScene);
					getPageCache().put("sceneNextNodeAssignValue",allownextpersonsetting.getSceneNextNodeAssignValue());
				}
			}
		}
		Boolean isEndEvent = false;
		List<Map<String, Object>> dataItems = new ArrayList<>();
		String nextNodeValue = null;
		String nextNodeText = null;
		String nextNodeType = null;
		String nextDealPersonValue = null;
		String nextDealPersonText = null;
		StringBuilder nextDealPersonValueSb = null;
		StringBuilder nextDealPersonValueMsg = null;
		StringBuilder nextDealPersonTextMsg = null;
		String avatar = null;
		Map<String, Object> nextUserTaskNode = null;
		List<String> currentNodeForNextDealPersonItems = null;
		List<String> isChangePersonByNodeList = new ArrayList<>();
		// The list of item keys survives between calls through the page cache, so each call
		// appends to what earlier calls stored.
		if (null == getPageCache().get("currentNodeForNextDealPersonItems")) {
			currentNodeForNextDealPersonItems = new ArrayList<>();
		} else {
			currentNodeForNextDealPersonItems = (List<String>) SerializationUtils
					.fromJsonString(getPageCache().get("currentNodeForNextDealPersonItems"), List.class);
		}
		mapParam = new HashMap<>();
		mapParam.put("auditType", auditType);
		mapParam.put("auditNumber", auditNumber);
		// Asks the engine to resolve participants as a pre-assignment preview.
		mapParam.put("isPreAssign", true);
		logger.info("ApprovalPluginNew getNextUserTaskNode businesskey:"+businesskey+"；taskid:"+taskid+"；mapParam:"+mapParam);
		TaskService taskService = super.getTaskService();
		
		List<Map<String, Object>> nextUserTaskNodeList = new ArrayList<>();
		// The set holds one entry per distinct map. The loop runs once per distinct entry but
		// reads entries by index from the list, in list order.
		Set<Map<String, Object>> nextUserTaskNodeFilter = new HashSet<>();
		try {
			if (taskInfo!=null) {
				nextUserTaskNodeList = taskService.getNextUserTaskNode(elements, taskInfo,mapParam);
			}else {
				nextUserTaskNodeList = taskService.getNextUserTaskNode(elements, businesskey, taskid, mapParam);
			}
			if (nextUserTaskNodeList!=null && nextUserTaskNodeList.size()>0) {
				for (Map<String,Object> nextUserTask : nextUserTaskNodeList) {
					nextUserTaskNodeFilter.add(nextUserTask);
				}
			}
		} catch (Exception e) {
			logger.info("ApprovalPluginNew getNextUserTaskNode Exception:"+e.getMessage());
			if (e instanceof KDException) {
				if (WFErrorCode.getNextNodeErrorProcessDesigenEr().equals(((KDException) e).getErrorCode())) {
					this.getView().showErrorNotification(((KDException) e).getMessage());
				}
			}
		}
		logger.info("ApprovalPluginNew getNextUserTaskNode nextUserTaskNodeFilter:"+nextUserTaskNodeFilter);
		logger.info("ApprovalPluginNew getNextUserTaskNode nextUserTaskNodeList:"+nextUserTaskNodeList);
		boolean matchNextParticipantWay = false;
		boolean editParticipant = false;
		// Node items are built only when the engine returned at least one entry and the first one
		// is not typed "notFindNode"; otherwise the else branch turns next-person assignment off
		// for the whole call.
		if ((nextUserTaskNodeList != null && !nextUserTaskNodeList.isEmpty()) && (nextUserTaskNodeList.get(0).get("type") == null 
				|| !"notFindNode".equals(nextUserTaskNodeList.get(0).get("type")))) {
			// 驳回时关闭指定下一处理人功能
			if ("reject".equals(auditType)||"forceReject".equals(auditType)) {
				isOpenAfterParticipant = false;
			}
			List<Map<String, Object>> nextNodeParticipantInfo = new ArrayList<>(nextUserTaskNodeFilter.size());
			for (int i = 0; i < nextUserTaskNodeFilter.size(); i++) {
				Map<String, Object> nextNodeInfo = new LinkedHashMap<>();
				nextNodeValue = null;
				nextNodeText = null;
				nextNodeType = null;
				nextDealPersonValue = null;
				nextDealPersonText = null;
				avatar = null;
				isYunzhijiaTask = false;
				nextDealPersonValueSb = new StringBuilder();
				nextDealPersonValueMsg = new StringBuilder();
				nextDealPersonTextMsg = new StringBuilder();
				nextUserTaskNode = nextUserTaskNodeList.get(i);
				Object nextNode = nextUserTaskNode.get("nextNode");
				Boolean isSinglePersonAssign = false;
				Boolean isEmptyparticipant = false;
				if (null != nextNode) {
					// 下一个支持的节点决定是否编辑参与人(包括自定义和参与人策略)，存在节点变更的情况
					// 节点判断是否是单一用户人工环节
					if (UserTask.class.isAssignableFrom(nextNode.getClass())) {
						UserTask userTask = (UserTask) nextNode;
						nextNodeValue = userTask.getId();
						nextNodeText = userTask.getName();
						nextNodeType = userTask.getType();
					}
					// This flag is shared across all nodes of the call. An end event later in the
					// list overwrites it, so the result depends on node order.
					if (WfUtils.isAuditTypeNode(nextNodeType) || "assign".equals(personScene)) {
						editParticipant = true;
					}
					if(AuditTask.class.isAssignableFrom(nextNode.getClass())&&isOpenAfterParticipant) {
						AuditTask auditTask = (AuditTask) nextNode;
						ParticipantStrategy participantStrategy = auditTask.getParticipantStrategy();
						if (participantStrategy!=null) {
							isSinglePersonAssign = participantStrategy.isSingleParticipant();
							isEmptyparticipant = participantStrategy.isEmptyParticipant();
						}
					}
					// 云之家节点判断
					if (YunzhijiaTask.class.isAssignableFrom(nextNode.getClass())) {
						YunzhijiaTask yunzhijiaTask = (YunzhijiaTask) nextNode;
						if ("voteOnProportion".equals(yunzhijiaTask.getBusinessModel())) {
							isYunzhijiaTask = true;
						}
						
						ParticipantStrategy participantStrategy = yunzhijiaTask.getParticipantStrategy();
						if (participantStrategy!=null&&isOpenAfterParticipant) {
							isEmptyparticipant = participantStrategy.isEmptyParticipant();
						}
					}
					// 子流程无人可动态指定
					if (CallActivity.class.isAssignableFrom(nextNode.getClass())) {
						CallActivity callActivity = (CallActivity) nextNode;
						nextNodeValue = callActivity.getId();
						nextNodeText = callActivity.getName();
						nextNodeType = callActivity.getType();
						// A sub-process cannot take a dynamically chosen person. This turns
						// assignment off for the rest of the call and marks the item as end-like.
						isOpenAfterParticipant = false;
						isEndEvent = true;
					}
					if (EndEvent.class.isAssignableFrom(nextNode.getClass())) {
						EndEvent event = (EndEvent) nextNode;
						nextNodeValue = event.getId();
						nextNodeText = event.getName();
						nextNodeType = event.getType();
						isEndEvent = true;
						// This branch reads the current node's settings, so elements must be
						// non-null whenever an end event is next. Editing stays on only for the
						// "assign" scene with a configured target node.
						AllowNextPersonSettingModel allowNextPersonSettingModel = elements.getAllowNextPersonSettingModel();
						if (allowNextPersonSettingModel!=null && allowNextPersonSettingModel.isAllowNextPersonWhenMatch() 
								&& allowNextPersonSettingModel.getAllowNextPersonSetting()!=null 
								&& "assign".equals(allowNextPersonSettingModel.getAllowNextPersonSetting().getAllowNextPersonScene()) 
								&& WfUtils.isNotEmpty(allowNextPersonSettingModel.getAllowNextPersonSetting().getSceneNextNodeAssignValue())) {
							editParticipant = true;
						}else {
							editParticipant = false;
						}
					}else if (AutoTask.class.isAssignableFrom(nextNode.getClass()) || NotifyTask.class.isAssignableFrom(nextNode.getClass())) {
						nextNodeText = ((FlowNode) nextNode).getName();
						nextNodeType = ((FlowNode) nextNode).getType();
						nextNodeValue = ((FlowNode) nextNode).getId();
					}
					// Every next node is treated as a FlowNode here. For a join that waits for all
					// branches, the join's name and type replace those of an automatic node, while
					// the id is kept.
					FlowNode node = (FlowNode) nextNode;
					if (node.getJoin() !=null && node.getJoin() && "enterwhenallarrive".equals(node.getInSet())) {
						//存在会签系列的自动节点，走到会签节点，就无需显示自动节点
						nextNodeText = node.getName();
						nextNodeType = node.getType();
					}
				} else {
					// With no node object, the engine's reason text is shown in place of a node
					// name.
					nextNodeText = (String) nextUserTaskNode.get("reason");
					nextNodeValue = (String) nextUserTaskNode.get("nextNodeId");
				}

				// Key format is "_and_" + node id + "_and_" + Yunzhijia flag, for example
				// "_and_A1_and_false". The same suffix is appended to nextDealPersonValue, so both
				// can be matched by the same key.
				cacheMap.put("_and_" + nextNodeValue + "_and_" + isYunzhijiaTask, "false");
				isChangePersonByNodeList.add("_and_"+nextNodeValue+"_and_"+isYunzhijiaTask);
				DynamicObjectCollection collection = (DynamicObjectCollection) nextUserTaskNode.get("users");
				
				// Applies only in the "only" scene. Once any node matches its way ("empty" = no
				// users, "mul" = more than one, "multiorempty" = either, "allow" = always), the
				// flag stays true for the call.
				if (collection!=null&&isOpenAfterParticipant&&"only".equals(personScene)) {
					if ("empty".equals(presonWay)&&collection.size()==0) {
						matchNextParticipantWay = true;
					}else if ("mul".equals(presonWay)&&collection.size()>1) {
						matchNextParticipantWay = true;
					}else if ("multiorempty".equals(presonWay)&&(collection.size()==0||collection.size()>1)) {
						matchNextParticipantWay = true;
					}else if ("allow".equals(presonWay)){
						matchNextParticipantWay = true;
					}
				}
				// 为每个节点存储处理人信息
				logger.info("得到下一步处理人"+collection);
				StringBuilder nextDealPersonTextBySetting = new StringBuilder();
				List<Long> participantInfo = new ArrayList<>();
				if (null != collection && !collection.isEmpty()) {
					for (DynamicObject obj : collection) {
						nextDealPersonValue = obj.getString("id");
						participantInfo.add(Long.valueOf(nextDealPersonValue));
						nextDealPersonText = obj.getString("name");
						// The avatar is taken from the first user with a picture. Failing that, it
						// is looked up through the task service, and NOBODY is the last resort. A
						// node with no users keeps a null avatar.
						if (WfUtils.isEmpty(avatar)) {
							avatar = obj.getString("picturefield");
						}
						// Each id or name is followed by '、', so two users give "101、102、" with a
						// trailing separator.
						nextDealPersonValueSb.append(nextDealPersonValue).append('、');
						nextDealPersonValueMsg.append(nextDealPersonValue).append('、');
						nextDealPersonTextMsg.append(nextDealPersonText).append('、');
						// Per-user display text stored in the node map under the user id replaces
						// the plain names once any is present.
						if (WfUtils.isNotEmpty(((ILocaleString) nextUserTaskNode.get(nextDealPersonValue)))) {
							nextDealPersonTextBySetting.append(
									((ILocaleString) nextUserTaskNode.get(nextDealPersonValue)).getLocaleValue())
									.append('、');
						}
						if (WfUtils.isEmpty(avatar)) {
							Map<String, Object> userInfo = taskService.getUserInfosByUserId(Long.valueOf(nextDealPersonValue));
							if (WfUtils.isNotEmptyForMap(userInfo)) {
								Object avatarObj = userInfo.get("avatar");
								if (WfUtils.isNotEmptyString(avatarObj)) {
									avatar = avatarObj.toString();
								}
							}
						}
					}
					if (WfUtils.isEmpty(avatar)) {
						avatar = PictureResourceEnum.NOBODY.getValue();
					}
				}
				
				// 审批时记录下一节点信息
				if ("approve".equals(auditType)) {
					nextNodeInfo.put("nextnodeid", nextNodeValue);
					nextNodeInfo.put("nextnodetext", nextNodeText);
					nextNodeInfo.put("nextnodetype", nextNodeType);
					nextNodeInfo.put("nextparticipant", participantInfo);
					nextNodeParticipantInfo.add(nextNodeInfo);
					getPageCache().put("nextparticipantinfo" + auditNumber,
							SerializationUtils.toJsonString(nextNodeParticipantInfo));
				}
				
				nextDealPersonValueMsg.append("_and_").append(nextNodeValue).append("_and_").append(isYunzhijiaTask);
				mapParam = new HashMap<>();
				mapParam.put("nextNodeValue", nextNodeValue);
				mapParam.put("nextNodeText", nextNodeText);
				mapParam.put("nextNodeType", nextNodeType);
				mapParam.put("nextDealPersonValueSb", nextDealPersonValueSb.toString());
				mapParam.put("nextDealPersonValue", nextDealPersonValueMsg.toString());
				mapParam.put("nextDealPersonText", nextDealPersonTextMsg.toString());
				if (WfUtils.isNotEmpty(nextDealPersonTextBySetting.toString())) {
					mapParam.put("nextDealPersonText", nextDealPersonTextBySetting.toString());
				}
				mapParam.put("avatar", avatar);
				mapParam.put("isEndEvent", isEndEvent);
				mapParam.put("issinglepersonassign", isSinglePersonAssign);
				mapParam.put("isemptyparticipant", isEmptyparticipant);
				// Keys are auditNumber + node id, plus a "recall" copy with identical content, for
				// example "N1A1" and "N1A1recall".
				cacheMap.put(auditNumber + nextNodeValue, SerializationUtils.toJsonString(mapParam));
				cacheMap.put(auditNumber + nextNodeValue + "recall", SerializationUtils.toJsonString(mapParam));
				currentNodeForNextDealPersonItems.add(auditNumber + nextNodeValue);
				dataItems.add(mapParam);
			}
		}else {
			//没有获取到下一节点时不开放指定下一处理人
			isOpenAfterParticipant = false;
		}
		cacheMap.put("currentNodeForNextDealPersonItems",
				SerializationUtils.toJsonString(currentNodeForNextDealPersonItems));
		cacheMap.put("isChangePersonByNodeList",
				SerializationUtils.toJsonString(isChangePersonByNodeList));
		mapParam = new HashMap<>();
		mapParam.put("dataItems", dataItems);
		Boolean isShowOrHidePariticipant = calcShowOrHideParticipant(elements, taskInfo, isOpenAfterParticipant, editParticipant, personScene, matchNextParticipantWay);
		this.getView().setVisible(isShowOrHidePariticipant, "imageap_showchoosepage");
		if ("approve".equals(auditType)) {
			getPageCache().put("isshoworhidepariticipant", String.valueOf(isShowOrHidePariticipant));
			cacheMap.put("cardEntryClick", null == isShowOrHidePariticipant ? "false" : isShowOrHidePariticipant.toString());
		}
		mapParam.put("isShowHref", isShowOrHidePariticipant);
		cacheMap.put(auditNumber + "pcMode", SerializationUtils.toJsonString(mapParam));
		// All collected entries are written to the page cache in one call.
		if (WfUtils.isNotEmptyForMap(cacheMap)) {
			getPageCache().put(cacheMap);
		}
		return mapParam;
	}
	
	/**
	 * Shows the chooser only when assignment is open and editable, and either the "only" scene
	 * matched a way or the "assign" scene has "isPCShow" cached as true. Every other case hides
	 * it.
	 */
	private Boolean calcShowOrHideParticipant(AuditTask elements, TaskInfo taskInfo, boolean isOpenAfterParticipant, boolean editParticipant,
			String personScene, boolean matchNextParticipantWay) {
		Boolean isShowOrHidePariticipant = false;
		if (taskInfo == null) {
			// Without a task, the pending task is reloaded from the cached "taskid"; if none is
			// cached, the re-assign check below is skipped.
			String taskId = getPageCache().get("taskid");
			if (WfUtils.isNotEmpty(taskId)) {
				TaskService taskService = ((WorkflowService) ServiceFactory
						.getService(WorkflowService.class)).getTaskService();
				taskInfo = taskService.findTaskByIdAndType(Long.valueOf(taskId), "toHandle");
			}
		}
		if (taskInfo!=null&&elements!=null&&elements.getAllowNextPersonSettingModel() != null
				&& elements.getAllowNextPersonSettingModel().getAllowNextPersonSetting() != null
				&& elements.getAllowNextPersonSettingModel().getAllowNextPersonSetting().getReAssignPerson() != null
				&& elements.getAllowNextPersonSettingModel().getAllowNextPersonSetting().getReAssignPerson()) {
			// With re-assign enabled, a finished history instance of this activity for the same
			// business key hides the chooser.
			QFilter q1 = new QFilter("businessKey", "=", taskInfo.getBusinessKey());
			QFilter q2 = new QFilter("activityId", "=", elements.getId());
			QFilter q3 = new QFilter("endTime", "is not null", null);
			boolean exists = QueryServiceHelper.exists("wf_hiactinst", new QFilter[] { q1, q2, q3 });
			if (exists) {
				return isShowOrHidePariticipant;
			}
		}
		if (isOpenAfterParticipant&&editParticipant) {
			if ("only".equals(personScene)&&matchNextParticipantWay) {
				isShowOrHidePariticipant = true;
			}else if ("assign".equals(personScene)) {
				String isPCShow = getPageCache().get("isPCShow");
				if (isPCShow!=null && Boolean.parseBoolean(isPCShow)) {
					isShowOrHidePariticipant = true;
				}else {
					isShowOrHidePariticipant = false;
				}
				
			}else {
				isShowOrHidePariticipant = false;
			}
		}else {
			isShowOrHidePariticipant = false;
		}
		return isShowOrHidePariticipant;
	}
	

	/**
	 * 获取反馈意见
	 */
	public List<Map<String, Object>> getFeedbackInfo() {
		String processInstanceId = getPageCache().get("processInstanceId");
		TaskService taskService = super.getTaskService();
		List<Map<String, Object>> feedbackInfos = taskService.getFeedbackInfosByProcessInstanceId(processInstanceId);
		return feedbackInfos;
	}
	
	/**
	 * 保存反馈意见
	 */
	public void saveFeedbackInfo(ILocaleString feedbackMsg) {
		HashMap<String,Object> customParam=new HashMap<>();
	  customParam.put("businesskey", getPageCache().get("businesskey"));
	  // Long.parseLong throws NumberFormatException if the cached process instance id is missing
	  // or not numeric.
	  customParam.put("processInstanceId", Long.parseLong(getPageCache().get("processInstanceId")));
	  customParam.put("feedbackMsg", feedbackMsg);
	  getTaskService().saveFeedbackInfo(customParam);
	}
	/**
	 * 删除反馈意见
	 */
	public void deleteFeedbackInfoById(String feedbackId) {
		getTaskService().deleteFeedbackInfoById(feedbackId);
	}
	
	
	/**
	 * Returns null for an empty map, a missing key or a null value; any other value is converted
	 * with toString.
	 */
	protected String getValueFromMap(Map<String, Object> map, String key) {
		if (WfUtils.isNotEmptyForMap(map)) {
			Object value = map.get(key);
			if (null != value) {
				return value.toString();
			}
		}
		return null;
	}
	
	/**
	 * 获取PageId，用于tabpage控制标签
	 */
	protected String getPageId(String taskId) {
		// A new random id is stored on every call, replacing any earlier id for the same task.
		String tabItemPageid = UUID.randomUUID().toString();
		getPageCache().put("hasCurrentPageTab" + taskId, tabItemPageid);
		return tabItemPageid;
	}
	/**
	 * 判断当前页面是否已打开
	 */
	protected boolean hasCurrentPageTab(String taskId) {
		// When the recorded view still exists it is activated and true is returned. Otherwise the
		// stale cache entry is removed so the page can be opened again.
		String pageId = getPageCache().get("hasCurrentPageTab"+taskId);
		if (WfUtils.isNotEmpty(pageId)) {
			IFormView formView = this.getView().getViewNoPlugin(pageId);
			if (formView != null) {
				formView.activate();
				this.getView().sendFormAction(formView);
				return true;
			} else {
				getPageCache().remove("hasCurrentPageTab" + taskId);
			}
		}
		return false;
	}
	/**
	 * 获取选中行数据
	 */
	protected DynamicObject getSelectRowData(String entryEntityName)  {
		AbstractGrid grid = this.getView().getControl(entryEntityName);
		if (grid != null) {
			// A focus row of -1 means nothing is selected. The row indexes the entry collection of
			// the model's data entity.
			int row = grid.getEntryState().getFocusRow();
			logger.info("getSelectRowData -- row:"+row);
			if (row > -1) {
				IDataModel model = this.getModel();
                DynamicObject dataEntity = model.getDataEntity(true);
                DynamicObjectCollection entrys = (DynamicObjectCollection) dataEntity.get(entryEntityName);
                logger.info("getSelectRowData -- entrys:"+entrys);
                return (DynamicObject) entrys.get(row);
			}
		}
		return null;
	}

}
