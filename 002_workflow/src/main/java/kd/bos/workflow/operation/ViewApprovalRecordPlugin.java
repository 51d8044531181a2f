/*
 * Shows a document's workflow approval history as a flat list of grid rows on a form, and opens
 * the transfer or coordination history of a row when its link is clicked. On first load it caches
 * the document key and entity number from the show parameters, then builds the rows from groups
 * passed in by the caller or, failing that, from the task service. The show-all and refresh
 * toolbar buttons reload the rows from that cached state. Items that stand for a sub-process are
 * replaced in place by that sub-process's own flattened records, fetched recursively.
 */
package kd.bos.workflow.operation;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.Tips;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.workflow.component.approvalrecord.ApprovalAttachmentInfo;
import kd.bos.workflow.component.approvalrecord.IApprovalRecordGroup;
import kd.bos.workflow.component.approvalrecord.IApprovalRecordItem;
import kd.bos.workflow.design.plugin.AbstractWorkflowPlugin;
import kd.bos.workflow.engine.TaskService;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricProcessInstanceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.component.ApprovalRecordGroup;
import kd.bos.workflow.engine.impl.persistence.entity.task.component.ApprovalRecordItem;
import kd.bos.workflow.service.archive.ArchiveFormService;
import kd.bos.workflow.taskcenter.plugin.util.ApprovalPluginUtil;

/**
 * 流程审批记录主插件
 */
public class ViewApprovalRecordPlugin extends AbstractWorkflowPlugin implements HyperLinkClickListener {

    /**
     * Page cache key holding the text "true" or "false" for whether the full history is on screen;
     * afterCreateNewData sets "false", the show-all button sets "true", and refresh reads it back
     * to reload in the same mode.
     */
    private static final String PAGECACHE_SHOWALLRECORD = "showallrecord";
    /**
     * 前端传递过来的业务主键的缓存key
     */
    public static final String PAGECACHE_BUSINESSKEY = "businessKey";
    /**
     * 实体编码的缓存key
     */
    public static final String PAGECACHE_ENTITYNUMBER = "entityNumber";
    /**
     * 表格的id
     */
    private static final String CONTROLLER_ENTRYENTITY = "entryentity";
    /**
     * 按钮所在的面板
     */
    private static final String CONTROLLER_TOOLBARAP = "toolbarap";

    /**
     * 查看全部记录用参数
     * 通过此个参数判断查询结果量是否相等
     * 如相等则不重新显示
     */
    public static final String PROCESSINSTANCECOUNT = "processInstanceCount";
    
    /**
     * Custom show-parameter key for approval groups already built by the caller, sent as a JSON
     * array; it is read only when not showing all records, and refresh removes it so the next load
     * goes to the task service.
     */
    public static final String APPROVALRECORDGROUPS = "approvalRecordGroups";

    public ViewApprovalRecordPlugin() {
    }

    /**
     * Subscribes this plugin to toolbar item clicks and to hyperlink clicks in the record grid;
     * the grid control must be an EntryGrid or the cast fails.
     */
    @Override
    public void registerListener(EventObject e) {
        // 注册事件
        addItemClickListeners(new String[]{CONTROLLER_TOOLBARAP});
        EntryGrid approvalRecordEntryGrid = (EntryGrid)this.getControl(CONTROLLER_ENTRYENTITY);
        approvalRecordEntryGrid.addHyperClickListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // Archive route info is injected at the start of every handler here, before any task
        // service query runs.
        ArchiveFormService.create().injectArchiveRouteInfo(getView());
        // 业务主键
        String businessKey = (String)this.getView().getFormShowParameter().getCustomParam(PAGECACHE_BUSINESSKEY);
        // With no document key nothing is cached or loaded, so the grid stays empty and later
        // button clicks read null keys from the page cache.
        if (WfUtils.isEmpty(businessKey)) {
            this.getView().showErrorNotification(ResManager.loadKDString("“单据ID”字段数据为空，请检查配置。", "ViewApprovalRecordOp_2", "bos-wf-formplugin", new Object[0]));
            return;
        }
        // 实体编码
        String entityNumber = (String)this.getView().getFormShowParameter().getCustomParam(PAGECACHE_ENTITYNUMBER);
        // The keys go into the page cache so the toolbar handlers can rebuild the query later
        // without reading the show parameters again.
        this.getPageCache().put(PAGECACHE_BUSINESSKEY, businessKey);
        this.getPageCache().put(PAGECACHE_ENTITYNUMBER, entityNumber);
        this.getPageCache().put(PAGECACHE_SHOWALLRECORD, "false");
        this.showApprovalRecord(false, null);
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        if (null == evt) {
            return;
        } else {
            ArchiveFormService.create().injectArchiveRouteInfo(this.getView());
            // 查看全部审批记录，刷新
            String id = evt.getItemKey();
            // Show-all ends at the default break after loading, so it does not run on into the
            // refresh case; refresh keeps whichever mode the cache holds.
            switch (id) {
                case "baritem_showallrecord":
                    // Once the full history is shown, a second click only repeats the notice
                    // instead of querying again.
                    if ("true".equals(this.getPageCache().get(PAGECACHE_SHOWALLRECORD))) {
                        this.getView().showSuccessNotification(ResManager.loadKDString("已显示全部审批记录。", "ViewApprovalRecordPlugin_5", "bos-wf-formplugin", new Object[0]));
                        return;
                    }

                    TaskService taskService = super.getTaskService();
                    // Fetches the process instances for the cached document, asking for four
                    // columns ordered by createdate; the list is then handed to showApprovalRecord
                    // so the same instances are not looked up twice.
                    List<HistoricProcessInstanceEntity> entities = taskService.getParentProcessInstanceInfo((String)this.getPageCache().get(PAGECACHE_BUSINESSKEY),
                            (String)this.getPageCache().get(PAGECACHE_ENTITYNUMBER), "processinstanceid,processdefinitionid,createdate,endtype", "createdate", false);
                    // If the instance count sent in by the caller equals the size of this list, no
                    // further records exist, so the flag is left unchanged and the grid is not
                    // reloaded.
                    if (null != entities && this.getView().getFormShowParameter().getCustomParam(PROCESSINSTANCECOUNT).equals(entities.size())) {
                        this.getView().showSuccessNotification(ResManager.loadKDString("已显示全部审批记录。", "ViewApprovalRecordPlugin_5", "bos-wf-formplugin", new Object[0]));
                        return;
                    }

                    this.getPageCache().put(PAGECACHE_SHOWALLRECORD, "true");
                    this.showApprovalRecord(true, entities);
                default:
                    break;
                case "baritem_refresh":
                	// Dropping the passed-in groups makes getApprovalRecord skip them and query
                	// the task service, so the refresh shows current data.
                	this.getView().getFormShowParameter().getCustomParams().remove(APPROVALRECORDGROUPS);
                    this.showApprovalRecord(Boolean.parseBoolean(this.getPageCache().get(PAGECACHE_SHOWALLRECORD)), null);
            }

        }
    }

    /**
     * 把流程审批记录显示出来
     * @param entities 全部流程实例
     * @param allRecord
     */
    private void showApprovalRecord(boolean allRecord, List<HistoricProcessInstanceEntity> entities) {
        // A null or empty result, whether no groups were found or every group had no items, ends
        // in the "no records" tip and leaves the grid as it was.
        List<Map<String, Object>> approvalRecords = this.getApprovalRecord(allRecord, entities);
        if (null != approvalRecords && !approvalRecords.isEmpty()) {
            this.setEntryEntity(approvalRecords);
        } else {
            this.getView().showTipNotification(ResManager.loadKDString("该单据没有流程审批记录。", "ViewApprovalRecordPlugin_0", "bos-wf-formplugin", new Object[0]));
        }
    }

    /**
     * 返回审批记录
     * @param allRecord
     * @return
     */
    private List<Map<String, Object>> getApprovalRecord(boolean allRecord, List<HistoricProcessInstanceEntity> entities) {
    	// In default mode the groups passed by the caller are used first; in show-all mode they
    	// are ignored and the query always runs with the given instance list.
    	List<IApprovalRecordGroup> approvalRecordGroups = null;
        Object approvalRecordGroupsObj = null;
    	if (!allRecord) {
    		// 先尝试从前台传参数中获取
    		FormShowParameter parameter = this.getView().getFormShowParameter();
    		approvalRecordGroupsObj = parameter.getCustomParam(APPROVALRECORDGROUPS);
    		if(null != approvalRecordGroupsObj) {
    			approvalRecordGroups = transformRecordFromParameter(approvalRecordGroupsObj);
    		}
    	}
    	// 没有取到再从后台查找
    	if(null == approvalRecordGroups || approvalRecordGroups.isEmpty()) {
        	approvalRecordGroups = this.getTaskService().queryApprovalRecord((String)this.getPageCache().get(PAGECACHE_BUSINESSKEY),
        			(String)this.getPageCache().get(PAGECACHE_ENTITYNUMBER),
        			allRecord, entities);
    	}
        
        return this.getApprovalRecordForFormat(approvalRecordGroups);
    }

    /**
     * 从前台传递过来的参数中重新构造ApprovalRecordGroup
     * @param approvalRecordGroupsObj
     * @return
     */
    private List<IApprovalRecordGroup> transformRecordFromParameter(Object approvalRecordGroupsObj) {
		// Any other value type makes the caller fall back to the task service query.
		if(!(approvalRecordGroupsObj instanceof JSONArray)) {
			return null;
		}
		List<IApprovalRecordGroup> groups = null;
		JSONArray jsonArrayGroup = (JSONArray)approvalRecordGroupsObj;
		ApprovalRecordGroup group = null;
		List<IApprovalRecordItem> items = null;
		ApprovalRecordItem item = null;
		JSONObject jsonObjGroup = null;
		JSONArray jsonArrayItem = null;
		JSONObject jsonObjItem = null;
		List<ApprovalAttachmentInfo> attachmentInfos = null;
		ApprovalAttachmentInfo attachmentInfo = null;
		JSONArray jsonArrayItemAttachments = null;
		JSONObject jsonObjItemAttachments = null;
		
		// An empty array gives an empty list, which the caller treats like missing data.
		groups = new ArrayList<>(jsonArrayGroup.size());
    	for(Object jObj : jsonArrayGroup) {
    		// Entries that are not JSON objects are skipped silently, so the result can be shorter
    		// than the array.
    		if(null != jObj && jObj instanceof JSONObject) {
    			jsonObjGroup = (JSONObject)jObj;
    			
    			group = new ApprovalRecordGroup();
    			group.setActivityName(jsonObjGroup.getString("activityName"));
    			group.setThroughRule(jsonObjGroup.getString("throughRule"));
    			group.setShowAutoCoordinate(jsonObjGroup.getBoolean("showAutoCoordinate"));
    			
    			jsonArrayItem = jsonObjGroup.getJSONArray("children");
    			// A group whose children key is missing or empty gets no children set, and
    			// getApprovalRecordForFormat later skips it.
    			if(null != jsonArrayItem && !jsonArrayItem.isEmpty()) {
    				items = new ArrayList<>(jsonArrayItem.size());
    				// A fresh item list is created for each group with children, so the working
    				// variables reused across loop passes never share a list between groups.
    				for(Object jObjItem : jsonArrayItem) {
    					if(null != jObjItem && jObjItem instanceof JSONObject) {
    		    			item = new ApprovalRecordItem();
    		    			jsonObjItem = (JSONObject)jObjItem;
    		    			
    		    			item.setActivityName(jsonObjItem.getString("activityName"));
    		    			item.setSubactivityname(jsonObjItem.getString("subactivityname"));
    		    			item.setAssignee(jsonObjItem.getString("assignee"));
    		    			item.setResult(jsonObjItem.getString("result"));
    		    			item.setMessage(jsonObjItem.getString("message"));
    		    			item.setAddSignMsg(jsonObjItem.getString("addSignMsg"));
    		    			item.setTime(jsonObjItem.getString("time"));
    		    			item.setNodeType(jsonObjItem.getString("nodeType"));
    		    			item.setDelegate(jsonObjItem.getBoolean("delegate"));
    		    			item.setShowTransferRecord(jsonObjItem.getBoolean("showTransferRecord"));
    		    			item.setCoordinate(jsonObjItem.getBoolean("coordinate"));
    		    			item.setTaskId(jsonObjItem.getString("taskId"));
    		    			// getLong, like the getBoolean calls, gives null when the key is
    		    			// absent, which then reaches the setter.
    		    			item.setUserId(jsonObjItem.getLong("userId"));
    		    			item.setCallActivity(jsonObjItem.getBoolean("callActivity"));
    		    			item.setProcInstId(jsonObjItem.getString("procInstId"));
    		    			item.setHandleState(jsonObjItem.getString("handleState"));
    		    			
    		    			jsonArrayItemAttachments = jsonObjItem.getJSONArray("attachments");
    		    			// Only each attachment's id is carried over; items without attachments
    		    			// keep whatever the ApprovalRecordItem constructor sets.
    		    			if(null != jsonArrayItemAttachments && !jsonArrayItemAttachments.isEmpty()) {
    		    				attachmentInfos = new ArrayList<>(jsonArrayItemAttachments.size());
    		    				for(Object attachmentObj : jsonArrayItemAttachments) {
    		    					if(null != attachmentObj && attachmentObj instanceof JSONObject) {
    		    		    			jsonObjItemAttachments = (JSONObject)attachmentObj;
    		    		    			
    		    		    			attachmentInfo = new ApprovalAttachmentInfo();
    		    		    			attachmentInfo.setId(jsonObjItemAttachments.getString("id"));
    		    		    			
    		    		    			attachmentInfos.add(attachmentInfo);
    		    					}
    		    				}
    		    				item.setAttachments(attachmentInfos);
    		    			}
    		    			items.add(item);
    					}
    				}
    				group.setChildren(items);
    			}
    			
    			groups.add(group);
    		}
    	}
    	return groups;
	}

	/**
     * 生成流程审批记录显示出来的格式
     *把分组里的记录直接拉平，子流程的记录递归展开
     * @param approvalRecordGroups
     * @return
     */
    private List<Map<String, Object>> getApprovalRecordForFormat(List<IApprovalRecordGroup> approvalRecordGroups) {
        // Returns null for a null or empty input, and a possibly empty list otherwise, because
        // groups and items that are null or empty add no rows.
        if (null != approvalRecordGroups && !approvalRecordGroups.isEmpty()) {
            // The doubled group count is only an initial capacity; the list grows as rows and
            // sub-process records are added.
            List<Map<String, Object>> approvalRecordList = new ArrayList(approvalRecordGroups.size() * 2);
            Map<String, Object> approvalRecordMap = null;
            List<IApprovalRecordItem> items = null;
            StringBuilder taskAttribute = null;
            String viewhistorytransfer = null;
            String viewhistorycoordinate = null;
            String activityName = null;
            List<IApprovalRecordGroup> approvalRecordItemsForCallActivities = null;
            List<Map<String, Object>> approvalRecordItemsForCallActivityList = null;
            String message = null;
            String messageForAddSign = null;
            Tips tips = new Tips();
            String nodeType = null;
            ApprovalRecordItem recordItem = null;
            for (IApprovalRecordGroup group : approvalRecordGroups) {
                if (null == group) {
                    continue;
                }
                items = group.getChildren();
                if (null == items || items.isEmpty()
                        || null == items || items.isEmpty()) {
                    //没有审批记录与不显示。
                    continue;
                }

                for (IApprovalRecordItem item : items) {
                    if (null == item) {
                        continue;
                    }
                    recordItem = (ApprovalRecordItem) item;
                    // A sub-process item adds no row of its own: its records are queried by its
                    // process instance id, which must parse as a long, and are formatted by this
                    // same method, so nested sub-processes are unrolled to any depth at this
                    // item's position.
                    if (recordItem.isCallActivity()) {
                        approvalRecordItemsForCallActivities = this.getTaskService().queryApprovalRecord(Long.valueOf(recordItem.getProcInstId()), null);
                        approvalRecordItemsForCallActivityList = getApprovalRecordForFormat(approvalRecordItemsForCallActivities);
                        if (null != approvalRecordItemsForCallActivityList && !approvalRecordItemsForCallActivityList.isEmpty()) {
                            approvalRecordList.addAll(approvalRecordItemsForCallActivityList);
                        }
                    } else {
                        approvalRecordMap = new HashMap<String, Object>(9);
                        // The row's activity name falls back from the item's sub-activity name to
                        // its activity name and then to the group's, taking the first one that is
                        // not empty.
                        activityName = item.getSubactivityname();
                        if (WfUtils.isEmpty(activityName)) {
                            activityName = item.getActivityName();
                        }
                        if (WfUtils.isEmpty(activityName)) {
                            activityName = group.getActivityName();
                        }
                        approvalRecordMap.put("activityname", activityName);
                        approvalRecordMap.put("assignee", item.getAssignee());
                        approvalRecordMap.put("result", item.getResult());
                        // 还是要修正下message，有可能是需要把加签信息加到message里去
                        message = item.getMessage();
                        // 本节点加签的意见追加在处理意见里，加签人在办理人里体现
                        messageForAddSign = item.getAddSignMsg();
                        if(WfUtils.isNotEmpty(messageForAddSign)) {
                        	// The add-sign opinion is appended on a new line; for example message
                        	// "Agree" with add-sign text "Check price" gives "Agree\r\nCheck
                        	// price", and an empty message gives just "Check price".
                        	message = WfUtils.isEmpty(message) ? messageForAddSign : message + "\r\n" + messageForAddSign;
                        }
                        // The non-greedy pattern deletes each tag on its own, so "<b>ok</b>"
                        // becomes "ok"; a null message becomes an empty string.
                        approvalRecordMap.put("message", null == message ? "" : message.replaceAll("\\<.*?>", ""));
                        // Tasks still waiting for approval show a blank time.
                        approvalRecordMap.put("formatstrtime", "willApproval".equals(recordItem.getHandleState()) ? "" : item.getTime());

                        nodeType = item.getNodeType();
                        // The branch rule column is filled only when the node type contains this
                        // marker, otherwise the key is left out of the row map.
                        if (null != nodeType && nodeType.contains("YunzhijiaTask")) {
                            // 如果是云之家节点，则把分支规则显示出来
                            approvalRecordMap.put("throughrule", group.getThroughRule());
                        }

                        // Attribute labels are joined by one space, so a delegated task that also
                        // has a transfer record shows the two labels as "delegated transferred".
                        taskAttribute = new StringBuilder();
                        // 是否被委托
                        if (item.isDelegate()) {
                            taskAttribute.append(ResManager.loadKDString("委托", "ViewApprovalRecordPlugin_3", "bos-wf-formplugin", new Object[0]));
                        }

                        // 附件
                        approvalRecordMap.put("attachments", ApprovalPluginUtil.getAttachment(item.getAttachments()));

                        // 是否查看转交记录
                        if (item.isShowTransferRecord()) {
                            // The space is added only when a label is already present, so there is
                            // never a leading space.
                            if (!taskAttribute.toString().isEmpty()) {
                                taskAttribute.append(" ");
                            }
                            taskAttribute.append(ResManager.loadKDString("转交", "ViewApprovalRecordPlugin_4", "bos-wf-formplugin", new Object[0]));
                            viewhistorytransfer = ResManager.loadKDString("查看转交记录", "ViewApprovalRecordPlugin_1", "bos-wf-formplugin", new Object[0]);
                            approvalRecordMap.put("viewhistorytransfer", viewhistorytransfer);
                        }

                        // 协同
                        if (item.isCoordinate() || ((ApprovalRecordGroup) group).getShowAutoCoordinate()) {
                            viewhistorycoordinate = ResManager.loadKDString("查看协办记录", "ViewApprovalRecordPlugin_2", "bos-wf-formplugin", new Object[0]);
                            approvalRecordMap.put("viewhistorycoordinate", viewhistorycoordinate);
                        }

                        approvalRecordMap.put("taskattribute", taskAttribute.toString()); // 任务属性
                        // 增加如下参数供前端超链接操作使用
                        approvalRecordMap.put("coordinate", item.isCoordinate());//是否是协办任务:coordinate
                        approvalRecordMap.put("taskid", item.getTaskId());//任务id:taskid
                        approvalRecordMap.put("userid", item.getUserId());//操作人id：userid
                        approvalRecordMap.put("showautocoordinate", ((ApprovalRecordGroup) group).getShowAutoCoordinate());//是否有自动协同:showautocoordinate
                        approvalRecordList.add(approvalRecordMap);
                    }
                }
            }
            return approvalRecordList;
        }
        return null;
    }

    /**
     * 设置表格内容
     * @param entryEntityDatas
     */
    private void setEntryEntity(List<Map<String, Object>> entryEntityDatas) {
        // The shared utility writes the row maps into the grid identified by the entry entity key.
        ApprovalPluginUtil.setEntryEntity(this.getView(), CONTROLLER_ENTRYENTITY, entryEntityDatas);
    }

    /**
     * Each guard returns quietly, so a click arriving without an event, view or model does
     * nothing.
     */
    public void hyperLinkClick(HyperLinkClickEvent hyperLinkClickEvent) {
        if (null == hyperLinkClickEvent) {
            return;
        }

        if (null == this.getView()) {
            return;
        }

        IDataModel model = this.getView().getModel();
        if (null == model) {
            return;
        }
        ArchiveFormService.create().injectArchiveRouteInfo(this.getView());
        // 查看转交记录和查看协办记录的超链接被点击时触发
        String fieldName = hyperLinkClickEvent.getFieldName();
        int currentRowIndex = hyperLinkClickEvent.getRowIndex();
        // taskid and userid are read as strings from the clicked row; the userid read here relies
        // on the grid field holding text.
        String taskId = (String) model.getValue("taskid", currentRowIndex);
        String userId = (String) model.getValue("userid", currentRowIndex);
        // Only the two link columns do anything; clicks on any other field are ignored.
        switch (fieldName) {
            case "viewhistorytransfer":
                // Transfer history uses the task id and user id of the row; the last argument is
                // always false here.
                ApprovalPluginUtil.showTransferRecord(this.getView(), taskId, userId, false);
                break;

            case "viewhistorycoordinate":
                // The row's auto-coordination flag is passed on so the coordination form knows
                // whether to include auto-coordinated records.
                showCoordinateRecord(taskId, (Boolean) model.getValue("showautocoordinate", currentRowIndex));
                break;
            default:
                break;
        }
    }

    /**
     * 显示查看协办页面
     *
     * @param taskId
     */
    private void showCoordinateRecord(String taskId, boolean containAutoCoordinate) {
        // Opens the coordination history form as a modal dialog, passing the task id and flag
        // under the names that form expects.
        FormShowParameter parameter = new FormShowParameter();
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setFormId("wf_viewcoordinaterrecord");
        // 参数名写死
        parameter.setCustomParam("taskid", taskId);
        parameter.setCustomParam("containAutoCoordinate", containAutoCoordinate);

        // Route info is copied into the new form's parameters before it is shown, so the child
        // form queries the same archive route as this one.
        ArchiveFormService.create().setArchiveRouteInfo(this.getView(), parameter);

        this.getView().showForm(parameter);
    }
}
