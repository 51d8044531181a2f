/*
 * Drives a tree-plus-grid form where the user picks participants for the approval nodes that
 * follow the current workflow task. initializeTree builds the tree from precomputed follow-up
 * nodes, which are either passed in or fetched from the task service. It also seeds several
 * page-cache entries, most of them JSON maps keyed by node id, such as the selected user ids
 * (ALLNODEINFO) and the default participants. Tree clicks load a node's cached selection into the
 * grid, setFilter narrows the grid using per-node scope lists that getCurrentNodeQualifiedList
 * fetches lazily, and row clicks, removals and the add-other dialog rewrite the cached selection.
 * On OK, confirmChoosePerson runs a chain of checks, returns node-to-user-id data to the parent
 * view and closes.
 */
package kd.bos.workflow.taskcenter.plugin;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.DcJsonSerializer;
import kd.bos.dataentity.serialization.DynamicObjectSerializationBinder;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ValueTextItem;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.tree.TreeNode;
import kd.bos.ext.form.control.Listbox;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.AbstractGrid;
import kd.bos.form.control.Control;
import kd.bos.form.control.SplitContainer;
import kd.bos.form.control.SplitDirection;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.ListboxClickListener;
import kd.bos.form.control.events.ListboxEvent;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.list.BillList;
import kd.bos.list.F7SelectedList;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.F7SelectedListRemoveEvent;
import kd.bos.list.events.F7SelectedListRemoveListener;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.list.plugin.AbstractTreeListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.bos.workflow.bpmn.model.AuditTask;
import kd.bos.workflow.bpmn.model.BpmnModel;
import kd.bos.workflow.bpmn.model.DecisionOption;
import kd.bos.workflow.bpmn.model.FlowElement;
import kd.bos.workflow.bpmn.model.ParticipantStrategy;
import kd.bos.workflow.bpmn.model.UserTask;
import kd.bos.workflow.engine.RepositoryService;
import kd.bos.workflow.engine.RuntimeService;
import kd.bos.workflow.engine.TaskService;
import kd.bos.workflow.engine.WfConfigurationUtil;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.delegate.VariableScope;
import kd.bos.workflow.engine.impl.calculator.ParticipantRangeUtil;
import kd.bos.workflow.engine.impl.cmd.precomputation.PreComputorRecordItem;
import kd.bos.workflow.engine.impl.cmd.startup.BusinessModelVariableScope;
import kd.bos.workflow.engine.impl.cmd.task.ParticipantScope;
import kd.bos.workflow.engine.impl.util.BpmnModelUtil;
import kd.bos.workflow.engine.impl.util.CollectionUtil;
import kd.bos.workflow.engine.precomputor.IPreComputorRecordItem;
import kd.bos.workflow.service.WorkflowService;

/**
 * 指定参与人 树节点
 */
public class ApprovalParticipantChoosePlugin extends AbstractTreeListPlugin
        implements TreeNodeClickListener, HyperLinkClickListener, ListboxClickListener {
    private Log logger = LogFactory.getLog(this.getClass());

    /**
     * Id of the synthetic tree root. Whenever the tree's current node equals it, the handlers use
     * the node id cached under CURRENTNODEID instead.
     */
    private static final String ROOT                 = "root";
    private static final String BTN_ADDOTHER         = "btn_addother";
    private static final String PROCESSINSTANCEID    = "processinstanceid";
    private static final String PROCESSDEFINITIONID  = "processdefinitionid";
    private static final String TASKDEFINITIONKEY    = "taskdefinitionkey";
    /**
     * Custom parameter naming the scene. The code compares it only with AFTERASSIGNNODE and
     * NEXTNODE, which select the precomputation call and which nodes enter the tree; any other
     * value yields no nodes from the service path.
     */
    private static final String PERSONSCENCE         = "personscence";
    /**
     * Custom parameter holding a JSON object whose keys are the node ids that may be assigned in
     * the after-assign scene. Only the keys are read, through containsKey.
     */
    private static final String NODEASSIGNVALUE      = "nodeassignvalue";
    private static final String FORMNUM              = "formnum";
    private static final String FORMID               = "formid";
    private static final String DATAENTITY           = "dataentity";
    private static final String AFTERASSIGNNODE      = "afterAssignNode";
    private static final String NEXTNODE             = "nextNode";
    /**
     * Page-cache key for the JSON map of node id to selected user id strings. Every selection
     * handler reads, edits and rewrites it, and confirmChoosePerson builds its result from it.
     */
    private static final String ALLNODEINFO          = "allNodeInfo";
    /**
     * Page-cache key for the JSON list of user ids that setFilter already shows for the current
     * node. showAddOtherPerson filters these out of the add-other dialog.
     */
    private static final String ADDPERSONSCOPE       = "addPersonScope";
    private static final String TREEVIEW             = "treeview";
    private static final String BILLLISTAP           = "billlistap";
    /**
     * Page-cache key for the map of node id to default participant ids. It starts from the
     * precomputation, getParticipantList merges queried users into it, and the return data carries
     * it under DEFAULTUSER when a process instance exists.
     */
    private static final String DEFAULTPARTICIPANT   = "defaultparticipant";
    private static final String SINGLEASSIGN         = "singleassign";
    private static final String EMPTYASSIGN          = "emptyassign";
    private static final String COMBOFIELD           = "combofield";
    private static final String F7SELECTEDLISTAP     = "f7selectedlistap";
    private static final String CALCULATENODE        = "calculatenode";
    private static final String ASSGINNODE           = "assginnode";
    private static final String IDVARIABLE           = "id";
    private static final String CHOOSINGPERSON       = "choosingPerson";
    private static final String CURRENTNODEID        = "currentnodeid";
    private static final String BTNOK                = "btnok";
    private static final String NAMEVARIABLE         = "name";
    /**
     * Page-cache flag, stored as the string "true", set when the after-assign scene yields no
     * assignable node. The handlers read it with Boolean.parseBoolean, so a missing entry counts
     * as false.
     */
    private static final String NOPRE                = "nopre";
    private static final String SPLITCONTAINERAP     = "splitcontainerap";
    private static final String FILTERCONTAINERAP    = "filtercontainerap";
    private static final String TIPS                 = "tips";
    /**
     * Custom parameter with a JSON map of node id to user ids chosen on an earlier visit.
     * initializeTree and getParticipantList use it to restore those choices.
     */
    private static final String RETURNPARTICIPANTVARIABLE= "participantvariable";
    private static final String ISIGNORELICENSE      = "isIgnoreLicense";
    private static final String ENABLE               = "enable";
    private static final String RETURNINFO           = "returninfo";
    private static final String EDITCONFIRM          = "editConfirm";
    private static final String ERRORINFO            ="error";

    /**
     * BLACKLIST, MUSTLIST, WHITELIST, ISPERSONRANGE, ISALLOWADDPERSON and PERSONSCOPEHASDATA name
     * page-cache entries holding JSON maps keyed by node id, filled per node from the task service
     * by getCurrentNodeQualifiedList.
     */
    private static final String BLACKLIST = "blacklist";
    private static final String TRUEVARIABLE = "true";
    private static final String MUSTLIST = "mustlist";
    private static final String PARTICIPANTSCOPE = "participantscope";
    private static final String ISPERSONRANGE = "ispersonrange";
    private static final String ISALLOWADDPERSON = "isallowaddperson";
    private static final String WHITELIST = "whitelist";
    private static final String NEXTPARTICIPANTINFO = "nextparticipantinfo";
    private static final String NEXTNODEID = "nextnodeid";
    private static final String NEXTNODETEXT = "nextnodetext";
    private static final String NEXTNODETYPE = "nextnodetype";
    private static final String NEXTPARTICIPANT = "nextparticipant";
    /**
     * Marker value stored under the node id plus PARTICIPANTSCOPE once a node's scope has been
     * fetched with the person range open. While the marker is present, getCurrentNodeQualifiedList
     * skips the service call for that node.
     */
    private static final String PARTICIPANTSCOPEEXIST = "participantscopeexist";
    /**
     * Page-cache key for the JSON list of node ids whose queried participants have already been
     * merged into DEFAULTPARTICIPANT, so each node is merged only once.
     */
    private static final String OPERATEDEFAULTPARTICIPANT = "operatedefaultparticipant";
    /**
     * Page-cache key for the JSON list of node ids the user has opened. getParticipantRuleInfo
     * recomputes participants for tree nodes that are not in this list.
     */
    private static final String SELECTEDNODEIDS = "selectednodeids";
    private static final String ADDNODEINFO = "addnodeinfo";
    private static final String SELECTEDUSER = "selecteduser";
    private static final String DEFAULTUSER = "defaultuser";
    private static final String GRIDVIEW = "gridview";
    private static final String FLEXPANELAP2 = "flexpanelap2";
    private static final String PERSONSCOPEHASDATA = "personScopeHasData";

    /**
     * Custom parameter carrying a JSON DecisionOption. It is passed to the after-assign
     * precomputation when present.
     */
    public static final String DECISIONOPTION = "decisionoption";

    private static final String TIPINFO = "tipinfo";
    /**
     * Callback id of the confirm dialog shown when some node has more users than the configured
     * limit. Answering Yes reruns the OK flow with the limit check skipped.
     */
    private static final String OVERLIMITSIZE = "overlimitsize";

    /**
     * Registers the OK and add-other buttons for click, the grid's hyperlink listener, the list
     * box, and both removal events of the selected-list control. The removal handlers trim the
     * cached selection so that it stays in step with the chips the user removes.
     */
    @Override
    public void registerListener(EventObject e) {
        addClickListeners(new String[]{BTN_ADDOTHER, BTNOK});
        AbstractGrid grid = (AbstractGrid) this.getControl(BILLLISTAP);
        grid.addHyperClickListener(this);

        F7SelectedList f7SelectedList = (F7SelectedList)this.getControl(F7SELECTEDLISTAP);
        // The event parameter's string form is removed as-is from the current node's cached list.
        // If it matches no stored id string, nothing changes.
        f7SelectedList.addF7SelectedListRemoveListener(f7SelectedListRemoveEvent -> clearSelection(f7SelectedListRemoveEvent.getParam().toString()));
        f7SelectedList.addF7SelectedListRemoveAllListener(new F7SelectedListRemoveListener() {
            @Override
            public void RemoveClick(F7SelectedListRemoveEvent f7SelectedListRemoveEvent) {
                clearAllSelection();
            }
        });
        Listbox listbox = (Listbox)this.getView().getControl("listboxap");
        listbox.addListboxClickListener(this);
    }

    /**
     * A search can leave the tree focused on the root, so the real node id is saved first.
     * setFilter, clickRow, clearSelection, clearAllSelection and choosePerson read it back
     * whenever the current node is the root.
     */
    @Override
    public void filterContainerSearchClick(FilterContainerSearchClickArgs args) {
        String currNodeId = this.getTreeModel().getCurrentNodeId().toString();
        if (!ROOT.equals(currNodeId)) {
            this.getPageCache().put(CURRENTNODEID,currNodeId);
        }
    }

    /**
     * Runs after initializeTree has built the tree and cached NOPRE, which this method relies on.
     */
    @Override
    public void afterCreateNewData(EventObject e){
        IClientViewProxy proxy = this.getView().getService(IClientViewProxy.class);
        proxy.setFieldProperty(FILTERCONTAINERAP, TIPS, null);
        List<TreeNode> treeNodeList = this.getTreeModel().getRoot().getChildren();
        String personScence = (String) this.getView().getFormShowParameter().getCustomParam(PERSONSCENCE);
        String noPre = this.getPageCache().get(NOPRE);
        ComboEdit dbCombo = (ComboEdit) this.getView().getControl(COMBOFIELD);
        List<ComboItem> dbInstenceItem = new ArrayList<>();
        logger.info("personScence:" + personScence + ",noPre:" + noPre);
        // After-assign scene with nothing predicted: only the tip text is shown and the add-other
        // button hidden. The method returns before focusing any tree node.
        if (AFTERASSIGNNODE.equals(personScence) && Boolean.parseBoolean(noPre)) {
            getView().setVisible(Boolean.TRUE, new String[] { TIPINFO });
            this.getView().getModel().setValue(TIPINFO, ResManager.loadKDString(
                    "未预测出可指定参与人的节点，您可以直接点击“确定”提交流程，或者切换到“所有的可指定节点”指定后续节点参与人。",
                    "ApprovalParticipantChoosePlugin_12", "bos-wf-formplugin", new Object[0]));
            getView().setVisible(Boolean.FALSE, new String[] { BTN_ADDOTHER });
            return;
        }
        getView().setVisible(Boolean.FALSE, new String[] { TIPINFO });

        // Focuses the first node. In the next-node scene, a single node makes the tree pane
        // superfluous, so the left side of the split container changes flex status. With several
        // nodes, the combo is given one item for predicted nodes and set to it.
        if (treeNodeList != null && treeNodeList.size() > 0){
            TreeNode node = (TreeNode) this.getTreeModel().getRoot().getChildren().get(0);
            TreeView newtreeView = this.treeListView.getTreeView();
            newtreeView.focusNode(node);
            if (treeNodeList.size() == 1 && NEXTNODE.equals(personScence)) {
                SplitContainer splitc = this.getControl(SPLITCONTAINERAP);
                splitc.changeFlexStatus(SplitDirection.left, true);
            } else if (NEXTNODE.equals(personScence) && treeNodeList.size() > 1 ) {
                dbInstenceItem.add(new ComboItem(
                        new LocaleString(ResManager.loadKDString("预测出的可指定节点：", "ApprovalParticipantChoosePlugin_4", "bos-wf-formplugin", new Object[0])), CALCULATENODE));
                dbCombo.setComboItems(dbInstenceItem);
                this.getModel().setValue(COMBOFIELD, CALCULATENODE);
            }

        }
    }

    /**
     * Removes one user id from the current node's cached selection and writes the map back.
     * ALLNODEINFO must already hold a JSON map. A node without an entry is left untouched, but the
     * map is still rewritten.
     */
    private void clearSelection(String participantId){
        String currentNodeId = this.getTreeModel().getCurrentNodeId().toString();
        String taskdefinitionkey = null;
        if (!ROOT.equals(currentNodeId)) {
            taskdefinitionkey = currentNodeId;
        } else {
            taskdefinitionkey = this.getPageCache().get(CURRENTNODEID);
        }
        String allNodeInfoCache = this.getPageCache().get(ALLNODEINFO);
        // The removal edits the list inside the deserialized map, and that map is then serialized
        // back, so no separate put of the list is needed.
        Map<String, List<String>> allNodeInfo = SerializationUtils.fromJsonString(allNodeInfoCache, Map.class);
        if (allNodeInfo.get(taskdefinitionkey) != null) {
            List<String> rowPkLis = allNodeInfo.get(taskdefinitionkey);
            rowPkLis.remove(participantId);
        }
        this.getPageCache().put(ALLNODEINFO,SerializationUtils.toJsonString(allNodeInfo));
    }

    /**
     * Empties the current node's cached list but keeps its key. confirmChoosePerson therefore sees
     * the node as having an empty selection rather than as never visited.
     */
    private void clearAllSelection(){
        String currentNodeId = this.getTreeModel().getCurrentNodeId().toString();
        String taskdefinitionkey = null;
        if (!ROOT.equals(currentNodeId)) {
            taskdefinitionkey = currentNodeId;
        } else {
            taskdefinitionkey = this.getPageCache().get(CURRENTNODEID);
        }
        String allNodeInfoCache = this.getPageCache().get(ALLNODEINFO);
        Map<String, List<String>> allNodeInfo = SerializationUtils.fromJsonString(allNodeInfoCache, Map.class);
        if (allNodeInfo.get(taskdefinitionkey) != null) {
            List<String> rowPkLis = allNodeInfo.get(taskdefinitionkey);
            rowPkLis.clear();
        }
        this.getPageCache().put(ALLNODEINFO,SerializationUtils.toJsonString(allNodeInfo));
    }

    /**
     * Builds the tree and seeds the caches. Each audit-type node from the precomputation gets its
     * default assignees, and its initial selection is either its entry in
     * RETURNPARTICIPANTVARIABLE or, failing that, the defaults. Nodes enter the tree in the
     * next-node scene, or in the after-assign scene only when NODEASSIGNVALUE lists them. The
     * method then focuses the first node and calls treeNodeClick directly, showing an error and
     * hiding the grid panels if that call throws.
     */
    public void initializeTree(EventObject e) {
        this.getView().getFormShowParameter().setCustomParam("ismergerows", Boolean.TRUE);
        //指定下一节点参与人界面展示的节点集合
        Map<String, String> treeNodeInfo = new LinkedHashMap<>();
        List<String> participantNodeIds = new ArrayList<>();
        //已经设置的参与人集合
        Map<String, List<String>>  returnParticipantInfo = new HashMap<>();
        String returnParticipantVariable = (String)this.getView().getFormShowParameter().getCustomParam(RETURNPARTICIPANTVARIABLE);
        if (StringUtils.isNotBlank(returnParticipantVariable)) {
            returnParticipantInfo = SerializationUtils.fromJsonString(returnParticipantVariable, Map.class);
        }
        //后续指定界面指定后续节点的节点集合
        Map<String,List<String>> allNodeInfo = new LinkedHashMap<>();
        //指定后续节点的默认参与人
        Map<String,List<String>> defaultNodeInfo =new LinkedHashMap<>();
        //可以指定的人员范围内点击"指定其他人员"点击"确定"后，指定节点包含这块人员内容
        Map<String,List<String>> addNodeInfo = new LinkedHashMap<>();
        //指定后续节点指定后续可以再指定 的节点集合
        String afterNodes = (String) this.getView().getFormShowParameter().getCustomParam(NODEASSIGNVALUE);
        Map<String,String> afterNodeInfo = new LinkedHashMap<>();
        if (StringUtils.isNotBlank(afterNodes)){
            afterNodeInfo = SerializationUtils.fromJsonString(afterNodes, Map.class);
        }
        //指定下一节点参与人
        String personScence = (String) this.getView().getFormShowParameter().getCustomParam(PERSONSCENCE);
        //流程实例id
        Long processInstanceId = (Long) this.getView().getFormShowParameter().getCustomParam(PROCESSINSTANCEID);
        //流程定义Id
        Long processDefinitionId = (Long)this.getView().getFormShowParameter().getCustomParam(PROCESSDEFINITIONID);
        // getFollowPrecomputation also caches the scheme id that getCurrentNodeQualifiedList later
        // passes to the task service, so it has to run before any node is clicked.
        List<IPreComputorRecordItem> afterNodeList = getFollowPrecomputation(processDefinitionId,processInstanceId,personScence);
        logger.info("List<IPreComputorRecordItem>:{}", WfUtils.listToString(afterNodeList,","));
        for (IPreComputorRecordItem iPreComputorRecordItem : afterNodeList){
            String nodeType = iPreComputorRecordItem.getNodeType();
            //只处理需要设置参与人的审批类节点
            if (WfUtils.isAuditTypeNode(nodeType)){
                String nodeId = iPreComputorRecordItem.getNodeId();
                String nodeName = iPreComputorRecordItem.getNodeName().getLocaleValue();
                List<String> selectRowList = new ArrayList<>();
                List<String> defaultAssigneeList = new ArrayList<>();
                List<String> addAssigneeList = new ArrayList<>();
                List<Long> preAssigneeList = iPreComputorRecordItem.getAssignee();
                for (Long assignee : preAssigneeList){
                    if (StringUtils.isNotBlank(assignee)){
                        String assigneeId = String.valueOf(assignee);
                        defaultAssigneeList.add(assigneeId);
                    }
                }
                //判断已经返回的参与人范围是否存在此节点
                if (returnParticipantInfo.size() > 0 ){
                    List<String> participantList = returnParticipantInfo.get(nodeId);
                    //存在这个节点，返回上一步的
                    if (participantList != null){
                        //已经设置数据放到选中人员集合中选中人员缓存集合
                        for (String participantId : participantList){
                            // Previously chosen ids are also kept in addAssigneeList. They reach
                            // ADDNODEINFO, and from there setFilter keeps them in the grid's scope
                            // even when they are not defaults.
                            selectRowList.add(participantId);
                            addAssigneeList.add(participantId);
                        }
                    }else {
                        //不存在这个节点，返回默认的预计算的人员
                        selectRowList = defaultAssigneeList;
                    }
                }else {
                    //没有已设置的参与人，返回默认的预计算的人员
                    selectRowList = defaultAssigneeList;
                }
                logger.info("selectRowList:{}", WfUtils.listToString(selectRowList, ","));
                logger.info("defaultAssigneeList:{}",WfUtils.listToString(defaultAssigneeList,","));
                // && binds tighter than ||, so the test reads as (after-assign and the node is
                // listed in NODEASSIGNVALUE) or the next-node scene.
                if (AFTERASSIGNNODE.equals(personScence) && afterNodeInfo.containsKey(nodeId)
                        || (NEXTNODE.equals(personScence))){
                    //是否配置集合列表人员范围
                    if (WfConfigurationUtil.getChoosePerson()) {
                        allNodeInfo.put(nodeId,selectRowList);
                    }else{
                        allNodeInfo.put(nodeId,new ArrayList<>());
                    }
                    defaultNodeInfo.put(nodeId,defaultAssigneeList);
                    addNodeInfo.put(nodeId,addAssigneeList);
                    treeNodeInfo.put(nodeId,nodeName);
                    participantNodeIds.add(nodeId);
                }
            }
        }
        // NOPRE is set only for the after-assign scene when no node qualified. afterCreateNewData,
        // setFilter, propertyChanged, checkParticipantRul and confirmChoosePerson all read it.
        if (AFTERASSIGNNODE.equals(personScence) && allNodeInfo.size() == 0){
            this.getPageCache().put( NOPRE,TRUEVARIABLE);
        }
        // All three caches are written before the tree is built because the treeNodeClick call
        // below reads them.
        this.getPageCache().put(ALLNODEINFO, SerializationUtils.toJsonString(allNodeInfo));
        this.getPageCache().put(DEFAULTPARTICIPANT,SerializationUtils.toJsonString(defaultNodeInfo));
        this.getPageCache().put(ADDNODEINFO,SerializationUtils.toJsonString(addNodeInfo));
        logger.info("allNodeInfo:{}",WfUtils.mapToString(SerializationUtils.toJsonString(allNodeInfo)));
        //设置树节点
        TreeNode root = new TreeNode(null, ROOT,
                ResManager.loadKDString("下级节点", "ApprovalParticipantChoosePlugin_0", "bos-wf-formplugin", new Object[0]));
        TreeView treeView = (TreeView) this.getView().getControl(TREEVIEW);
        for (Map.Entry<String,String> entry : treeNodeInfo.entrySet()){
            String nodeId = entry.getKey();
            String nodeName = entry.getValue();
            TreeNode childNode = new TreeNode(ROOT,nodeId,nodeName);
            root.addChild(childNode);
        }
        treeView.addNode(root);
        this.getTreeModel().setRoot(root);
        root.setIsOpened(Boolean.valueOf(true));
        // With no qualifying nodes, the current node id becomes the empty string, and
        // treeNodeClick runs with that id.
        String firNodeId = "";
        if (participantNodeIds.size() > 0){
            firNodeId = participantNodeIds.get(0);
        }
        // The current node is set before the click so that handlers reading getCurrentNodeId
        // resolve the first node, not the root.
        this.getTreeModel().setCurrentNodeId(firNodeId);
        TreeNodeEvent event = new TreeNodeEvent(treeView, ROOT,firNodeId);
        // treeNodeClick reaches workflow and user services through getSelectRow. A failure there
        // is caught and turned into a notification instead of breaking the form's setup.
        try {
            this.treeNodeClick(event);
        }catch (Exception exception){
            this.getView().showErrorNotification(
                    String.format(ResManager.loadKDString("指定参与人的“选择人员范围”异常，异常原因：%s，请联系流程管理员。", "ApprovalParticipantChoosePlugin_10",
                            "bos-wf-formplugin", new Object[0]), exception.getMessage()));
            getView().setVisible(false, new String[]{GRIDVIEW, FLEXPANELAP2});
        }
    }

    /**
     * Supplies the business data entity for the workflow service calls. With no process instance
     * and a form id other than "0", it loads the entity by form id and number. Otherwise, if there
     * is no parent page id and the form id is usable, it loads the same way. In every other case
     * it reads the parent view's data entity and caches its JSON under DATAENTITY, which
     * getCurrentNodeUserList sends to the runtime service.
     */
    private DynamicObject getDynamicObject(Long procinstId){
        DynamicObject dynamicObject = null;
        String formId = (String) this.getView().getFormShowParameter().getCustomParam(FORMID);
        if (WfUtils.isNotEmpty(formId) && !"0".equals(formId) && procinstId == null){
            String formNum = (String) this.getView().getFormShowParameter().getCustomParam(FORMNUM);
            dynamicObject = WfUtils.findBusinessObject(formId,formNum);
        }

        if ( null != dynamicObject) {
            return dynamicObject;
        } else {
            String parentPageId = (String) this.getView().getFormShowParameter().getCustomParam("parentPageId");
            if (WfUtils.isEmpty(parentPageId) && WfUtils.isNotEmpty(formId) && !"0".equals(formId)) {
                String formNum = (String) this.getView().getFormShowParameter().getCustomParam(FORMNUM);
                dynamicObject = WfUtils.findBusinessObject(formId, formNum);
                return dynamicObject;
            }
            //从父页面获取业务数据并缓存
            dynamicObject = this.getView().getViewNoPlugin(parentPageId).getModel().getDataEntity(true);
            // The binder is set to include properties that are not database properties and to
            // write default values, so the cached JSON carries the parent's full entity state.
            DynamicObjectSerializationBinder binder = new DynamicObjectSerializationBinder(dynamicObject.getDynamicObjectType());
            binder.setOnlyDbProperty(false);
            binder.setSerializeDefaultValue(true);
            DcJsonSerializer jser = new DcJsonSerializer(binder);
            this.getPageCache().put(DATAENTITY,jser.serializeToString(dynamicObject,null));
        }
        return dynamicObject;
    }

    /**
     * Builds the user grid's filter for the current node, always starting from enable = '1'. When
     * the node's cached person-range flag is true, it toggles the add-other button and gathers the
     * node's added, default, white, must and black ids into ADDPERSONSCOPE. It then restricts ids
     * by those lists. With the range off, only the enable filter applies and the add-other button
     * is hidden.
     */
    @Override
    public void setFilter(SetFilterEvent e){
        String currentNodeId = this.getTreeModel().getCurrentNodeId().toString();
        String taskdefinitionkey = null;
        String personScence = (String) this.getView().getFormShowParameter().getCustomParam(PERSONSCENCE);
        String noPre = this.getPageCache().get(NOPRE);
        String combofield = this.getModel().getValue(COMBOFIELD).toString();
        // After-assign with nothing predicted while the combo is on predicted nodes: the grid is
        // emptied and no custom filter is set.
        if (AFTERASSIGNNODE.equals(personScence) && Boolean.parseBoolean(noPre) && CALCULATENODE.equals(combofield)) {
            BillList billList = (BillList) this.getControl(BILLLISTAP);
            billList.clearData();
            return;
        }
        if (!ROOT.equals(currentNodeId)) {
            taskdefinitionkey = currentNodeId;
        } else {
            taskdefinitionkey = this.getPageCache().get(CURRENTNODEID);

        }
        // Collects every id the grid may already show for the node. It is written to
        // ADDPERSONSCOPE only in the person-range branch below.
        List<Long> addPersonScope = new ArrayList<>();
        //新加的其他界面可以选择的人员范围内容
        List<Long> addParticipantList = new ArrayList<>();
        String addNodeInfoCache = this.getPageCache().get(ADDNODEINFO);
        if (StringUtils.isNotBlank(addNodeInfoCache)){
            Map<String,List<String>> addNodeInfoMap = SerializationUtils.fromJsonString(addNodeInfoCache, Map.class);
            if (null != addNodeInfoMap.get(taskdefinitionkey)) {
                List<String> addNodeList = addNodeInfoMap.get(taskdefinitionkey);
                for (String userId : addNodeList) {
                    addParticipantList.add(Long.valueOf(userId));
                }
            }
            addPersonScope.addAll(addParticipantList);
        }
        //默认参与人
        List<Long> participantList = new ArrayList<>();
        String defaultParticipantCache = this.getPageCache().get(DEFAULTPARTICIPANT);
        if (StringUtils.isNotBlank(defaultParticipantCache)){
            Map<String,List<String>> defaultParticipant = SerializationUtils.fromJsonString(defaultParticipantCache, Map.class);
            if (null != defaultParticipant.get(taskdefinitionkey)) {
                List<String> defaultParticipantFormat = defaultParticipant.get(taskdefinitionkey);
                for (String userId : defaultParticipantFormat) {
                    participantList.add(Long.valueOf(userId));
                }
            }
            addPersonScope.addAll(participantList);
        }

        // The enable value is compared as the character '1'.
        QFilter enableFilter = new QFilter(ENABLE,"=",'1');
        List<QFilter> filterList = new ArrayList<>();
        filterList.add(enableFilter);
        //是否开启人员范围
        Boolean isPersonRange = Boolean.FALSE;
        String isPersonRangeCache = this.getPageCache().get(ISPERSONRANGE);
        if (isPersonRangeCache != null){
            Map<String,Boolean> isPersonRangeMap =  SerializationUtils.fromJsonString(isPersonRangeCache, Map.class);
            if (null != isPersonRangeMap.get(taskdefinitionkey)) {
                isPersonRange = isPersonRangeMap.get(taskdefinitionkey);
            }
        }
        // The flag comes from a JSON map, so it may be null, which counts as false.
        if (isPersonRange!= null && isPersonRange){
            //是否允许添加其他人员
            Boolean allowAddPerson = Boolean.FALSE;
            String isAllowAddPersonCache = this.getPageCache().get(ISALLOWADDPERSON);
            if (isAllowAddPersonCache != null){
                Map<String,Boolean> isAllowAddPersonMap =  SerializationUtils.fromJsonString(isAllowAddPersonCache, Map.class);
                if (null != isAllowAddPersonMap.get(taskdefinitionkey)) {
                    allowAddPerson = isAllowAddPersonMap.get(taskdefinitionkey);
                }
            }
            if (allowAddPerson){
                this.getView().setVisible(Boolean.TRUE,new String[]{"btn_addother"});
            }else {
                this.getView().setVisible(Boolean.FALSE,new String[]{"btn_addother"});
            }
            //白名单
            List<Long> whiteList = new ArrayList<>();
            String whiteListCache = this.getPageCache().get(WHITELIST);
            if (whiteListCache != null){
                Map<String,List<String>> whiteListMap =  SerializationUtils.fromJsonString(whiteListCache, Map.class);
                if (null != whiteListMap.get(taskdefinitionkey)) {
                    for (String whiteUserId : whiteListMap.get(taskdefinitionkey)){
                        whiteList.add(Long.valueOf(whiteUserId));
                    }
                }
            }
            addPersonScope.addAll(whiteList);
            //必选人员
            List<Long> mustList = new ArrayList<>();
            String mustListCache = this.getPageCache().get(MUSTLIST);
            if (mustListCache != null){
                Map<String,List<String>> mustInfo =  SerializationUtils.fromJsonString(mustListCache, Map.class);
                if (mustInfo.get(taskdefinitionkey) != null){
                    for (String mustUserId : mustInfo.get(taskdefinitionkey)){
                        mustList.add(Long.valueOf(mustUserId));
                    }
                }
            }
            addPersonScope.addAll(mustList);
            //黑名单
            List<Long> blackList = new ArrayList<>();
            String blackListCache = this.getPageCache().get(BLACKLIST);
            if (blackListCache != null){
                Map<String,List<String>> blackListInfo =  SerializationUtils.fromJsonString(blackListCache, Map.class);
                if (blackListInfo.get(taskdefinitionkey) != null){
                    for (String blackId : blackListInfo.get(taskdefinitionkey)){
                        blackList.add(Long.valueOf(blackId));
                    }
                }
            }
            // Black-listed ids also go into the add-other exclusion list, because
            // showAddOtherPerson builds a "not in" filter from ADDPERSONSCOPE.
            addPersonScope.addAll(blackList);
            this.getPageCache().put(ADDPERSONSCOPE,SerializationUtils.toJsonString(addPersonScope));
            List<Long> userList = new ArrayList<>();
            userList.addAll(participantList);
            if (addParticipantList.size() > 0) {
                userList.addAll(addParticipantList);
            }
            if (whiteList.size() > 0 ){
                userList.addAll(whiteList);
            }
            if (mustList.size() > 0 ){
                userList.addAll(mustList);
            }
            // The page-cache key here is the node id itself. Under it choosePerson stores the JSON
            // list of users picked in the add-other dialog for that node.
            String currentAddPerson = this.getPageCache().get(taskdefinitionkey);
            if (StringUtils.isNotBlank(currentAddPerson)){
                List<Long> addPersonList = SerializationUtils.fromJsonString(currentAddPerson, List.class);
                userList.addAll(addPersonList);
            }
            if (blackList.size()>0){
                //如果黑名单人员在场景中，自动删除
                userList.removeAll(blackList);
            }
            // Example: defaults [1,2], white [5], black [2] gives userList [1,5] and the filter id
            // in [1,5]. With no white list but black [2], the filter becomes id not in [2].
            if (userList.size() > 0 && whiteList.size() > 0){
                QFilter existFilter = new QFilter(IDVARIABLE,"in",userList);
                filterList.add(existFilter);
            }else if (blackList.size()>0) {
                QFilter notExistFilter = new QFilter(IDVARIABLE,"not in",blackList);
                filterList.add(notExistFilter);
            }
            // Per-node flag from the task service saying whether the scope returned any data. It
            // drives the two extra cases below.
            Boolean personScopeHasDataFlag = Boolean.FALSE;
            String personScopeHasDataCache = this.getPageCache().get(PERSONSCOPEHASDATA);
            if (personScopeHasDataCache != null){
                Map<String,Boolean> personScopeHasDataMap = SerializationUtils.fromJsonString(personScopeHasDataCache, Map.class);
                if (null != personScopeHasDataMap.get(taskdefinitionkey)){
                    personScopeHasDataFlag = personScopeHasDataMap.get(taskdefinitionkey);
                }
            }
            //人员范围有数据但无可选人员时，列表不显示任何人员
            if (userList.isEmpty() && personScopeHasDataFlag) {
                userList.add(-1000L);
                QFilter existFilter = new QFilter(IDVARIABLE,"in",userList);
                filterList.add(existFilter);
            } else if (userList.size() > 0 && personScopeHasDataFlag && whiteList.size() == 0) {
                //有选择了某个选择人员范围,向资源中心获取了仅部分人员
                QFilter existFilter = new QFilter(IDVARIABLE,"in",userList);
                filterList.add(existFilter);
            }
        }else {
            this.getView().setVisible(Boolean.FALSE,new String[]{"btn_addother"});
        }
        e.setCustomQFilters(filterList);
        // If the tree was on the root after a search, focus is moved back to the node whose filter
        // was just built, found under the root by its id.
        if (ROOT.equals(currentNodeId)) {
            TreeNode root = this.getTreeModel().getRoot();
            TreeNode currNode = root.getTreeNode(taskdefinitionkey,3);
            TreeView newtreeView = this.treeListView.getTreeView();
            newtreeView.focusNode(currNode);
        }
    }

    /**
     * 获取某一节点勾选的参与人
     * @param currentNodeId
     * @param allNodeInfo
     * @return
     */
    private List<String> getSelectRow(String currentNodeId,Map<String,List<String>> allNodeInfo){
        List<String> selectRow = new ArrayList<>();
        //缓存集合已经存在
        if (null != allNodeInfo.get(currentNodeId)) {
            selectRow = allNodeInfo.get(currentNodeId);
            getCurrentNodeQualifiedList(currentNodeId, selectRow, Boolean.TRUE);
        }else {
            selectRow = getParticipantList(currentNodeId,Boolean.TRUE);
        }
        return selectRow;
    }

    /**
     * Loads a node's selection into the view. It records the node in SELECTEDNODEIDS, clears the
     * grid and chip selections, and resolves the list through getSelectRow. It then marks up to
     * the limit of those ids as selected rows with their user names and writes the full list back
     * under ALLNODEINFO. Example: 150 ids with a limit of 100 shows only the first 100 plus an
     * error notice, but all 150 stay cached.
     */
    @Override
    public void treeNodeClick(TreeNodeEvent evt) {
        String currentNodeId = (String)evt.getNodeId();
        List<String> selectedNodeIdList = new ArrayList<>();
        String selectNodeIdCache = this.getPageCache().get(SELECTEDNODEIDS);
        if (null != selectNodeIdCache){
            selectedNodeIdList = SerializationUtils.fromJsonString(selectNodeIdCache, List.class);
        }
        if (!selectedNodeIdList.contains(currentNodeId)){
            selectedNodeIdList.add(currentNodeId);
        }
        this.getPageCache().put(SELECTEDNODEIDS,SerializationUtils.toJsonString(selectedNodeIdList));
        //设置勾选的行
        ListSelectedRowCollection listSelectedRowCollection = ((ListShowParameter)this.getView().getFormShowParameter()).getListSelectedRowCollection();
        listSelectedRowCollection.clear();
        BillList billList = (BillList) this.getControl(BILLLISTAP);
        billList.clearSelection();
        F7SelectedList f7SelectedList = (F7SelectedList)this.getControl(F7SELECTEDLISTAP);
        f7SelectedList.addItems(new ArrayList<>());
        String allNodeInfoCache = this.getPageCache().get(ALLNODEINFO);
        // Without an ALLNODEINFO entry, only the clearing above happens.
        if (StringUtils.isNotBlank(allNodeInfoCache)){
            //指定流程时存在已选的节点
            Map<String,List<String>> allNodeInfo = SerializationUtils.fromJsonString(allNodeInfoCache, Map.class);
            //获取已勾选  的行集合
            List<String> selectRow = getSelectRow(currentNodeId,allNodeInfo);
            int maxSize = selectRow.size();
            int limitSize = getConfigChoosePersonSize();
            //提示参与人超过一定值
            if(selectRow.size() > limitSize ){
                maxSize = limitSize;
                this.getView().showErrorNotification(
                        String.format(ResManager.loadKDString("初始化“已选中人员”超过最大值，仅显示选中的前%s人，请确认配置是否合理或联系流程管理员调整最大值。", "ApprovalParticipantChoosePlugin_16",
                                "bos-wf-formplugin", new Object[0]), maxSize));
            }
            logger.info("selectRow:{}", WfUtils.listToString(selectRow, ","));
            ArrayList<ValueTextItem> valueTextItems = new ArrayList<>(selectRow.size());
            for (int i = 0; i < maxSize ; i++){
                String userId = selectRow.get(i);
                ListSelectedRow newListSelectedRow = new ListSelectedRow();
                // Blank ids are skipped. A non-numeric id would make Long.valueOf throw.
                if (StringUtils.isNotBlank(userId)){
                    Long formatUserId = Long.valueOf(userId);
                    newListSelectedRow.setPrimaryKeyValue(formatUserId);
                    newListSelectedRow.setSelected(true);
                    listSelectedRowCollection.add(newListSelectedRow);
                    // Each displayed id costs one user lookup to fetch the name shown in the chip.
                    Map<String, Object> userInfo = UserServiceHelper.getUserInfoByID(formatUserId.longValue());
                    String userName = (String)userInfo.get(NAMEVARIABLE);
                    valueTextItems.add(new ValueTextItem(newListSelectedRow.toString(),userName));
                    f7SelectedList.addItems(valueTextItems);
                }
            }
            billList.putSelectedRows(listSelectedRowCollection);
            // Storing the list makes a node that was computed the first time reuse the cached list
            // on later clicks instead of recomputing it.
            allNodeInfo.put(currentNodeId,selectRow);
            logger.info("after allNodeInfo :{}",WfUtils.mapToString(allNodeInfo));
            this.getPageCache().put(ALLNODEINFO,SerializationUtils.toJsonString(allNodeInfo));
        }
    }

    /**
     * Returns the larger of 100 and the configured limit, so the configuration can only raise it.
     * Example: "50" gives 100 and "300" gives 300. A value that is not an integer makes parseInt
     * throw.
     */
    private int getConfigChoosePersonSize() {
        //默认进入的单据单个节点人数100人
        int limitSize = 100;
        Object val = WfConfigurationUtil.getConfigCenterVal("workflow.chooseperson.limit");
        if (null != val) {
            int intVal = Integer.parseInt(val.toString());
            limitSize = intVal > limitSize ? intVal : limitSize;
        }
        return limitSize;
    }

    /**
     * Asks the runtime service for a node's participants using the task, node, form and process
     * ids plus the cached DATAENTITY JSON, which stays null until getDynamicObject has read a
     * parent page. The ids come back as strings to match the other cached lists.
     */
    private List<String> getCurrentNodeUserList(String currentNodeId){
        String formId = (String) this.getView().getFormShowParameter().getCustomParam(FORMID);
        Long processInstanceId = (Long) this.getView().getFormShowParameter().getCustomParam(PROCESSINSTANCEID);
        Long processDefinitionId = (Long)this.getView().getFormShowParameter().getCustomParam(PROCESSDEFINITIONID);
        String taskId = (String) this.getView().getFormShowParameter().getCustomParam("taskid");
        String formNum = (String) this.getView().getFormShowParameter().getCustomParam(FORMNUM);
        String dataEntity = this.getPageCache().get(DATAENTITY);
        RuntimeService runtimeService =  WfUtils.getWfService().getRuntimeService();
        //默认参与人
        List<Long> defaultParticipant = runtimeService.getParticipantByInstanceFirst(taskId,currentNodeId,formId,formNum,processDefinitionId,processInstanceId,dataEntity);
        //转成String类型
        List<String> userList = new ArrayList<>(defaultParticipant.size());
        for (Long userId : defaultParticipant){
            userList.add(String.valueOf(userId));
        }
        return userList;
    }

    /**
     * Computes a node's participant list. In predicted mode it uses the cached defaults, querying
     * only nodes that have none cached; otherwise it always queries the runtime service. The first
     * time a node is handled outside predicted mode with the flag true, the queried users are
     * merged into DEFAULTPARTICIPANT. Must and black lists are then applied, and finally an entry
     * for the node in RETURNPARTICIPANTVARIABLE, if any, replaces the result.
     */
    private List<String> getParticipantList(String currentNodeId,Boolean isChangeParticitantCache){
        String comboOptionValue = "";
        // If reading the combo throws, the value stays empty and the node is treated as not
        // predicted, so the service is queried.
        try {
            comboOptionValue = (String)this.getModel().getValue(COMBOFIELD);
        }catch (Exception exception){
            logger.info(exception.getMessage());
        }
        List<String> userList = new ArrayList<>();
        if (CALCULATENODE.equals(comboOptionValue)) {
            //预测出的节点，优先取缓存中的默认参与人
            String defualtParticipantCache = this.getPageCache().get(DEFAULTPARTICIPANT);
            // With no DEFAULTPARTICIPANT entry at all, predicted mode leaves the list empty.
            if (null != defualtParticipantCache){
                Map<String, List<String>> defualtParticipantMap = SerializationUtils.fromJsonString(defualtParticipantCache, Map.class);
                if (null != defualtParticipantMap.get(currentNodeId)){
                    // This is the list object from the deserialized map. Later in-place edits
                    // change only that object, and this map is not written back here.
                    userList = defualtParticipantMap.get(currentNodeId);
                }else{
                    userList = getCurrentNodeUserList(currentNodeId);
                }
            }
        } else {
            userList = getCurrentNodeUserList(currentNodeId);
        }
        String operateParticipantCache = this.getPageCache().get(OPERATEDEFAULTPARTICIPANT);
        List<String> currentNodeCacheList = new ArrayList<>();
        if (null != operateParticipantCache){
            currentNodeCacheList = SerializationUtils.fromJsonString(operateParticipantCache, List.class);
            if (currentNodeCacheList == null) {
                currentNodeCacheList = new ArrayList<>();
            }
        }
        //首次点击非预测节点时，把查询到的参与人合并进默认参与人缓存
        if (null != isChangeParticitantCache && isChangeParticitantCache
                && !currentNodeCacheList.contains(currentNodeId)
                && !CALCULATENODE.equals(comboOptionValue)){
            currentNodeCacheList.add(currentNodeId);
            this.getPageCache().put(OPERATEDEFAULTPARTICIPANT,SerializationUtils.toJsonString(currentNodeCacheList));
            String defualtParticipantCache = this.getPageCache().get(DEFAULTPARTICIPANT);
            Map<String, List<String>> defualtParticipantMap = new HashMap<>();
            if (null != defualtParticipantCache) {
                defualtParticipantMap = SerializationUtils.fromJsonString(defualtParticipantCache, Map.class);
                if (null != defualtParticipantMap.get(currentNodeId)) {
                    List<String> defaultParticipantList = defualtParticipantMap.get(currentNodeId);
                    for (String userId : userList) {
                        // Merge example: cached defaults [1,2] and queried [2,3] become [1,2,3].
                        if (defaultParticipantList.isEmpty() || !defaultParticipantList.contains(userId)) {
                            defaultParticipantList.add(userId);
                        }
                    }
                    defualtParticipantMap.put(currentNodeId,defaultParticipantList);
                }else{
                    defualtParticipantMap.put(currentNodeId,userList);
                }
            } else if (null != currentNodeCacheList && currentNodeCacheList.size() > 0){
                defualtParticipantMap.put(currentNodeId,userList);
            }
            this.getPageCache().put(DEFAULTPARTICIPANT,SerializationUtils.toJsonString(defualtParticipantMap));
        }
        //判断最小白名单，黑名单，必选人员，是否开启人员范围，是否开启允许添加人员
        getCurrentNodeQualifiedList(currentNodeId,userList,isChangeParticitantCache);
        String participantVariable = (String) this.getView().getFormShowParameter().getCustomParam(RETURNPARTICIPANTVARIABLE);
        // When the earlier returned map has the node, its list is returned as-is rather than the
        // adjusted userList.
        if (StringUtils.isNotBlank(participantVariable) && participantVariable.length() > 0) {
            Map<String,List<String>> participantInfo = (Map<String,List<String>>) SerializationUtils.fromJsonString(participantVariable,Map.class);
            if(participantInfo.get(currentNodeId) != null) {
                return participantInfo.get(currentNodeId);
            }
        }
        return userList;
    }
    /**
     * 获取流程节点
     * @param processInstanceId
     * @param processDefinitionId
     * @return
     */
    private Map<String,String> getAfterNodes(Long processInstanceId,Long processDefinitionId){
        // Lists the follow nodes of the current task in the BPMN model and keeps, in model order,
        // those whose ids are keys of NODEASSIGNVALUE. Names are localized for the process
        // instance when a translation exists. Without NODEASSIGNVALUE it shows a tip and returns
        // null, which propertyChanged treats as no nodes.
        BpmnModel bpmnModel = getBpmnModel();
        String taskDefinitionKey = (String) this.getView().getFormShowParameter().getCustomParam(TASKDEFINITIONKEY);
        List<FlowElement> afterAllNodes = BpmnModelUtil.getFollowNodes(bpmnModel, taskDefinitionKey);
        String assignNodeParam = (String) this.getView().getFormShowParameter().getCustomParam(NODEASSIGNVALUE);
        Map<String,String> assignNode = new HashMap<>();
        if(assignNodeParam != null){
            assignNode =  SerializationUtils.fromJsonString(assignNodeParam, Map.class);
            Map<String,String> afterNodeMap = new LinkedHashMap<>(assignNode.size());
            for(FlowElement flowElement : afterAllNodes){
                String elementId = flowElement.getId();
                String eleementName = flowElement.getName();
                String multiKey = BpmnModelUtil.getActivityNameMultiKey(elementId);
                ILocaleString elementNameMultil = BpmnModelUtil
                        .getMultiLangFieldValue(processInstanceId, multiKey, eleementName);
                if(elementNameMultil != null){
                    eleementName = elementNameMultil.getLocaleValue();
                }
                if (assignNode.containsKey(elementId)){
                    afterNodeMap.put(elementId,eleementName);
                }
            }
            return afterNodeMap;
        }else {
            this.getView().showTipNotification(ResManager.loadKDString("指定节点配置的节点为空。", "ApprovalParticipantChoosePlugin_6",
                    "bos-wf-formplugin", new Object[0]));
        }
        return null;
    }

    /**
     * Rebuilds the tree when the combo switches between predicted nodes and assignable nodes.
     * Predicted mode repeats the precomputation through getTaskInfo, and assign mode uses
     * getAfterNodes. With NOPRE set and predicted mode chosen, the tree is emptied and the tip
     * shown instead. Otherwise the first node becomes current, gets focus, and the tree view is
     * asked to click it.
     */
    public void propertyChanged(PropertyChangedArgs e) {
        String propertyName = e.getProperty().getName();
        if(COMBOFIELD.equalsIgnoreCase(propertyName)){
            Long processDefinitionId = (Long) this.getView().getFormShowParameter().getCustomParam(PROCESSDEFINITIONID);
            Long processInstanceId = (Long) this.getView().getFormShowParameter().getCustomParam(PROCESSINSTANCEID);
            TreeView treeView = (TreeView) this.getView().getControl(TREEVIEW);
            String personScence = (String) this.getView().getFormShowParameter().getCustomParam(PERSONSCENCE);
            TreeNode root = new TreeNode(null, ROOT,
                    ResManager.loadKDString("下级节点", "ApprovalParticipantChoosePlugin_0", "bos-wf-formplugin", new Object[0]));
            Map<String,String> treeNodeInfo = new LinkedHashMap<>();
            List<String> participantNodeIds = new ArrayList<>();
            // Only the first entry of the change set is read, as the new combo value.
            String radioName = (String) e.getChangeSet()[0].getNewValue();
            if (Boolean.parseBoolean(this.getPageCache().get(NOPRE))
                    && CALCULATENODE.equals(radioName)) {
                TreeNode node = null;
                treeView.updateNode(root);
                treeView.focusNode(node);
                treeView.treeNodeClick(ROOT, "");
                getView().setVisible(Boolean.TRUE, new String[] { TIPINFO });
                this.getView().getModel().setValue(TIPINFO, ResManager.loadKDString(
                        "未预测出可指定参与人的节点，您可以直接点击“确定”提交流程，或者切换到“所有的可指定节点”指定后续节点参与人。",
                        "ApprovalParticipantChoosePlugin_12", "bos-wf-formplugin", new Object[0]));
                getView().setVisible(Boolean.FALSE, new String[] { BTN_ADDOTHER });
                return;
            }
            getView().setVisible(Boolean.FALSE, new String[] { TIPINFO });
            if(CALCULATENODE.equals(radioName)){
                getTaskInfo(processInstanceId, processDefinitionId,personScence,treeNodeInfo,participantNodeIds);
            }else if(ASSGINNODE.equals(radioName)){
                Map<String, String> afterNodeMap = getAfterNodes(processInstanceId, processDefinitionId);
                if (null != afterNodeMap && afterNodeMap.size() > 0) {
                    for(Map.Entry<String,String> nodeInfo : afterNodeMap.entrySet()){
                        String taskNum = nodeInfo.getKey();
                        String taskName = nodeInfo.getValue();
                        treeNodeInfo.put(taskNum,taskName);
                        participantNodeIds.add(taskNum);
                    }
                }
            }
            for (Map.Entry<String,String> entry : treeNodeInfo.entrySet()){
                String nodeId = entry.getKey();
                String nodeName = entry.getValue();
                TreeNode childNode = new TreeNode(ROOT,nodeId,nodeName);
                root.addChild(childNode);
            }
            treeView.updateNode(root);
            treeView.addNode(root);
            this.getTreeModel().setRoot(root);
            root.setIsOpened(true);
            String firNodeId = "";
            if (participantNodeIds.size() > 0){
                firNodeId = participantNodeIds.get(0);
            }
            this.getTreeModel().setCurrentNodeId(firNodeId);
            List<TreeNode> childrenNodes = this.getTreeModel().getRoot().getChildren();
            // With no children, focus goes to a new empty TreeNode.
            treeView.focusNode(WfUtils.isEmptyForCollection(childrenNodes) ? new TreeNode() : childrenNodes.get(0));
            treeView.treeNodeClick(ROOT,firNodeId);
        }
    }
    /**
     * Fills the caller's maps with audit-type nodes from a fresh precomputation, which also
     * re-caches the scheme id. In after-assign, a node must be a key of NODEASSIGNVALUE; in
     * next-node, every audit node is taken; any other scene adds nothing.
     */
    public void getTaskInfo(Long processInstanceId,Long processDefinitionId,String personScence,Map<String, String> treeNodeInfo,List<String> participantNodeIds){
        List<IPreComputorRecordItem> afterNodeList = getFollowPrecomputation(processDefinitionId,processInstanceId,personScence);
        for (IPreComputorRecordItem iPreComputorRecordItem : afterNodeList){
            String nodeType = iPreComputorRecordItem.getNodeType();
            if (WfUtils.isAuditTypeNode(nodeType)) {
                String nodeNum = iPreComputorRecordItem.getNodeId();
                String nodeName = iPreComputorRecordItem.getNodeName().getLocaleValue();
                if (personScence.equals(AFTERASSIGNNODE)) {
                    String nodeAssignValue = (String)this.getView().getFormShowParameter().getCustomParam(NODEASSIGNVALUE);
                    if (StringUtils.isNotBlank(nodeAssignValue)) {
                        Map<String, String> map = (Map) SerializationUtils.fromJsonString(nodeAssignValue, Map.class);
                        if (map.containsKey(nodeNum)) {
                            treeNodeInfo.put(nodeNum, nodeName);
                            participantNodeIds.add(nodeNum);
                        }
                    }
                } else if(personScence.equals(NEXTNODE)){
                    treeNodeInfo.put(nodeNum, nodeName);
                    participantNodeIds.add(nodeNum);
                }
            }
        }
    }

    /**
     * Single row clicks go through clickRow to keep the cached selection in step with the grid.
     */
    public void listRowClick(ListRowClickEvent evt){
        clickRow(evt);
    }
    /**
     * 当前节点已选人员
     * @param evt
     */
    private void clickRow(ListRowClickEvent evt){
        // Replaces the current node's cached selection with the rows the grid reports as selected.
        // For a node already cached, duplicates and black-listed ids are dropped; for a node not
        // yet cached, every row is taken unfiltered. Example: cached [1,2], grid [2,3,3], black
        // [3] results in [2].
        ListSelectedRowCollection listSelectedRowCollection = evt.getListSelectedRowCollection();
        String currentNodeId = this.getTreeModel().getCurrentNodeId().toString();
        String taskdefinitionkey = null;
        if (ROOT.equals(currentNodeId)) {
            taskdefinitionkey = this.getPageCache().get(CURRENTNODEID);
        } else {
            taskdefinitionkey = currentNodeId;
        }
        String allNodeInfoCache = this.getPageCache().get(ALLNODEINFO);
        // Without an ALLNODEINFO entry, the click leaves the cache untouched.
        if (null != allNodeInfoCache){
            Map<String,List<String>> allNodeInfo = SerializationUtils.fromJsonString(allNodeInfoCache, Map.class);
            if (null != allNodeInfo.get(taskdefinitionkey)){
                String blackListCache = this.getPageCache().get(BLACKLIST);
                Map<String,List<String>> blackParticipantMap = new HashMap<>();
                List<Long> blackList = new ArrayList<>();
                if (null != blackListCache){
                    blackParticipantMap = SerializationUtils.fromJsonString(blackListCache, Map.class);
                    if (null != blackParticipantMap.get(taskdefinitionkey)){
                        for (String blackUserId : blackParticipantMap.get(taskdefinitionkey)){
                            blackList.add(Long.valueOf(blackUserId));
                        }
                    }
                }
                List<String> rowPkLis = allNodeInfo.get(taskdefinitionkey);
                rowPkLis.clear();
                for(ListSelectedRow listSelectedRow :listSelectedRowCollection){
                    String selecPKValue = String.valueOf(listSelectedRow.getPrimaryKeyValue());
                    if (!rowPkLis.contains(selecPKValue) && !blackList.contains(listSelectedRow.getPrimaryKeyValue())){
                        rowPkLis.add(selecPKValue);
                    }
                }
            }else {
                List<String> rowPkList = new ArrayList<>();
                for (ListSelectedRow listSelectedRow : listSelectedRowCollection) {
                    String selecPKValue = String.valueOf(listSelectedRow.getPrimaryKeyValue());
                    rowPkList.add(selecPKValue);
                }
                allNodeInfo.put(taskdefinitionkey, rowPkList);
            }
            this.getPageCache().put(ALLNODEINFO,SerializationUtils.toJsonString(allNodeInfo));
        }
    }

    /**
     * Cancelling stops link columns in the user grid from running their default action.
     */
    public void billListHyperLinkClick(HyperLinkClickArgs args){
        args.setCancel(true);
    }

    @Override
    public void click(EventObject evt) {
        String key = ((Control)evt.getSource()).getKey();
        switch (key){
            case BTN_ADDOTHER:
                //点击追加参与人
                showAddOtherPerson();
                break;
            case BTNOK:
                // false means the over-limit prompt has not been answered yet, so the limit check
                // runs.
                confirmChoosePerson(false);
                break;
            default:
                break;
        }
    }

    /**
     * 获取各节点的参与人规则（只能选一人、不能为空）
     */
    private Map<String,Map<String,Boolean>> getParticipantRuleInfo (BpmnModel bpmnModel, Map<String, String> treeNodeInfo,
                                                                    Map<String, List<String>> allNodeInfo){
        // Collects per-node rules for OK. With the choose-person flag on, tree nodes that were
        // never opened or have no entry are filled with freshly computed participants and the
        // cache is rewritten, so unvisited nodes carry their defaults. For audit and Yunzhijia
        // task types it records SINGLEASSIGN and EMPTYASSIGN. EMPTYASSIGN is forced false when the
        // node skips itself for lack of participants.
        Map<String,Map<String,Boolean>> participantRuleInfo = new HashMap<>();

        List<String> selectedNodeIdList = new ArrayList<>();
        String selectedNodeIdsCache = this.getPageCache().get(SELECTEDNODEIDS);
        if(selectedNodeIdsCache != null){
            selectedNodeIdList = SerializationUtils.fromJsonString(selectedNodeIdsCache, List.class);
        }
        //是否配置集合列表人员范围
        boolean choosePerson = WfConfigurationUtil.getChoosePerson();
        for (Map.Entry<String, String> treeNode : treeNodeInfo.entrySet()) {
            String treeNodeId = treeNode.getKey();
            if (choosePerson && (null == allNodeInfo.get(treeNodeId) || !selectedNodeIdList.contains(treeNodeId))) {
                List<String> queryListInfo = getParticipantList(treeNodeId,Boolean.TRUE);
                allNodeInfo.put(treeNodeId, queryListInfo);
                this.getPageCache().put(ALLNODEINFO,SerializationUtils.toJsonString(allNodeInfo));
            }
            // The cast requires each tree node id to resolve to a UserTask element in the model.
            UserTask userTask = (UserTask) bpmnModel.getFlowElement(treeNodeId);
            Map<String,Boolean> personAssignMap = new HashMap<>();
            String taskType = userTask.getType();
            // Only these two types are cast to AuditTask. Other types get no rule entry, so
            // checkParticipantRul skips them.
            if("AuditTask".equalsIgnoreCase(taskType) || "YunzhijiaTask".equalsIgnoreCase(taskType)) {
                AuditTask auditTask = (AuditTask) userTask;
                ParticipantStrategy participantStrategy = auditTask.getParticipantStrategy();
                if (participantStrategy != null) {
                    Boolean isSinglePersonAssign = participantStrategy.isSingleParticipant();
                    personAssignMap.put(SINGLEASSIGN, isSinglePersonAssign);
                    //因为控制台审批节点的如果设置无参与人自动跳转，即便选择为空也能提交流程
                    boolean isSkipNodeWithoutPart = auditTask.getParticipant().isSkipNodeWithoutPart();
                    if (!isSkipNodeWithoutPart) {
                        Boolean isEmptyparticipant = participantStrategy.isEmptyParticipant();
                        personAssignMap.put(EMPTYASSIGN, isEmptyparticipant);
                    } else {
                        personAssignMap.put(EMPTYASSIGN, Boolean.FALSE);
                    }
                }
                // A node whose strategy is null still gets an empty rule map, which triggers no
                // check.
                participantRuleInfo.put(treeNodeId, personAssignMap);
            }
        }
        return participantRuleInfo;
    }

    /**
     * 判断修改的地方，并过滤
     * @param treeNodeInfo
     * @param allNodeInfo
     * @param finalNodeIfo
     */
    public void saveDiffInfo(Map<String, String> treeNodeInfo, Map<String,List<String>> allNodeInfo, Map<String,List<String>> finalNodeIfo){
        // Fills finalNodeIfo with what is returned. Without a process instance, or when the node
        // type is UserTask, it includes a node only when its selection differs from the defaults,
        // when it has a selection but no defaults, or when both are empty. Lists are compared with
        // order, so defaults [1,2] and selection [2,1] are included. Otherwise every tree node
        // with a selection is included. Afterwards allNodeInfo is cut down to tree nodes unless
        // none match.
        String currentNodeType = (String) this.getView().getFormShowParameter().getCustomParam("nodetype");
        Long processInstanceId = (Long) this.getView().getFormShowParameter().getCustomParam(PROCESSINSTANCEID);
        if (null == processInstanceId || "UserTask".equals(currentNodeType)) {
            String defaultPariticipantCache = this.getPageCache().get(DEFAULTPARTICIPANT);
            // Without a DEFAULTPARTICIPANT entry, this branch adds nothing and finalNodeIfo stays
            // empty.
            if (null != defaultPariticipantCache){
                Map<String,List<String>> defaultPariticipant = SerializationUtils.fromJsonString(defaultPariticipantCache, Map.class);
                for(Map.Entry<String, String> finalNode:treeNodeInfo.entrySet()){
                    String finalNodekey = finalNode.getKey();
                    if(allNodeInfo.get(finalNodekey) != null){
                        List<String> tempUserList = allNodeInfo.get(finalNodekey);
                        //默认参与人
                        List<String> defaultUserList = defaultPariticipant.get(finalNodekey);
                        //已选人员与默认参与人不同时，返回已选人员
                        if (defaultUserList != null
                                && (defaultUserList.size() != tempUserList.size()
                                || !tempUserList.containsAll(defaultUserList)
                                || !defaultUserList.equals(tempUserList))) {
                            finalNodeIfo.put(finalNodekey, tempUserList);
                        }else if(defaultUserList == null && tempUserList.size() > 0){
                            //默认参与人为0，获取已选参与人，更新集合，已选参与人集合可能为0
                            finalNodeIfo.put(finalNodekey, tempUserList);
                        }else if(CollectionUtil.isEmpty(tempUserList) && CollectionUtil.isEmpty(defaultUserList)){
                            finalNodeIfo.put(finalNodekey, new ArrayList<>());
                        }
                    }
                }
            }
        } else {
            for (Map.Entry<String, String> finalNode : treeNodeInfo.entrySet()) {
                String finalNodekey = finalNode.getKey();
                if (allNodeInfo.get(finalNodekey) != null) {
                    List<String> tempUserList = allNodeInfo.get(finalNodekey);
                    finalNodeIfo.put(finalNodekey, tempUserList);
                }
            }
        }

        //过滤不存在于treenodeInfo中的节点
        if (null != allNodeInfo && allNodeInfo.size() > 0) {
            Map<String, List<String>> tempMap = new LinkedHashMap<>();
            for (Map.Entry<String, List<String>> allNodeElement : allNodeInfo.entrySet()) {
                String allNodeName = allNodeElement.getKey();
                if (treeNodeInfo.containsKey(allNodeName)) {
                    tempMap.put(allNodeName, allNodeElement.getValue());
                }
            }
            if(tempMap.size() > 0){
                allNodeInfo.clear();
                allNodeInfo.putAll(tempMap);
            }
        }
    }

    /**
     * Appends messages for nodes breaking their rules: more than one user where a single one is
     * required, or none where one is required, with a missing entry counting as none. Node names
     * are appended as a list's string form, such as [A, B]. Both messages are suppressed in
     * after-assign with nothing predicted and predicted mode, where confirmChoosePerson returns an
     * empty map anyway.
     */
    public void checkParticipantRul(Map<String, String> treeNodeInfo,Map<String,Map<String, Boolean>> participantRuleInfo,
                                     Map<String,List<String>> allNodeInfo,StringBuilder tipNotification){
        List<String> violateSinglePerson = new ArrayList<>();
        List<String>  violateEmptyPerson = new ArrayList<>();
        String personScence = (String) this.getView().getFormShowParameter().getCustomParam(PERSONSCENCE);
        String noPre = this.getPageCache().get(NOPRE);
        String combofield = this.getModel().getValue(COMBOFIELD).toString();
        for(Map.Entry<String,String> treeNode :treeNodeInfo.entrySet()){
            String taskId = treeNode.getKey();
            String taskName = treeNode.getValue();
            if (null != participantRuleInfo.get(taskId)) {
                Map<String, Boolean> participanAssignMap =  participantRuleInfo.get(taskId);
                Boolean isSinglePersonAssign = participanAssignMap.get(SINGLEASSIGN);
                Boolean isEmptyparticipant = participanAssignMap.get(EMPTYASSIGN);
                //若单个分配
                if ((null != isSinglePersonAssign && isSinglePersonAssign)
                        || (null != isEmptyparticipant && isEmptyparticipant)) {
                    List<String> selectUsers = allNodeInfo.get(taskId);
                    if (null != selectUsers) {
                        if (null != isSinglePersonAssign
                                && isSinglePersonAssign && selectUsers.size() > 1) {
                            violateSinglePerson.add(taskName);
                        }
                        if (null != isEmptyparticipant && isEmptyparticipant
                                && selectUsers.isEmpty()) {
                            violateEmptyPerson.add(taskName);
                        }
                    }else{
                        violateEmptyPerson.add(taskName);
                    }
                }
            }
        }
        if (violateSinglePerson.size() > 0) {
            if (!AFTERASSIGNNODE.equals(personScence) ||
                    !Boolean.parseBoolean(noPre) || !CALCULATENODE.equals(combofield)) {
                tipNotification.append(violateSinglePerson);
                tipNotification.append(ResManager.loadKDString("节点“参与人只能选择一个人”，请为该节点指定一位参与人。",
                        "ApprovalParticipantChoosePlugin_2", "bos-wf-formplugin",
                        new Object[0]));
            }
        }
        if (violateEmptyPerson.size() > 0) {
            if (!AFTERASSIGNNODE.equals(personScence)
                    || !Boolean.parseBoolean(noPre) || !CALCULATENODE.equals(combofield)) {
                if (violateSinglePerson.size() > 0){
                    // A CR LF pair separates the two messages when both apply.
                    tipNotification.append('\r');
                    tipNotification.append('\n');
                }
                tipNotification.append(String.format(ResManager.loadKDString("%s节点”参与人不能为空“，请为该节点指定参与人。","ApprovalParticipantChoosePlugin_3",
                        "bos-wf-formplugin",new Object[0]),violateEmptyPerson));
            }
        }
    }

    /**
     * Returns an error only when some node has an empty selection, the scene is next-node, the
     * form's configuration stops submission for an empty next person, and the current task's model
     * element has type UserTask. The message names the main process number and the empty nodes.
     */
    private Map<String, String> checkCenterConfigRule(
            StringBuilder emptyTreeNode,BpmnModel bpmnModel){
        Map<String, String> messageInfo = new HashMap<>();
        //0.配置中心是否配置流转下一人员为空时停止，停止提交流程
        String personScence = (String) this.getView().getFormShowParameter().getCustomParam(PERSONSCENCE);
        if (emptyTreeNode.length() > 0 && (NEXTNODE.equals(personScence)) ) {
            String formNum = (String) this.getView().getFormShowParameter().getCustomParam(FORMNUM);
            boolean isStopSubmit = WfConfigurationUtil.isStopSubmitWhenNextPersonEmpty(formNum);
            if (isStopSubmit){
                String currentTaskId = (String) this.getView().getFormShowParameter().getCustomParam(TASKDEFINITIONKEY);
                if (bpmnModel != null && bpmnModel.getFlowElement(currentTaskId) != null){
                    UserTask userTask = (UserTask) bpmnModel.getFlowElement(currentTaskId);
                    String taskType = userTask.getType();
                    if("UserTask".equalsIgnoreCase(taskType)){
                        // Drops the trailing comma: "A,B," becomes "A,B".
                        String emptyTreeNames = emptyTreeNode.substring(0,emptyTreeNode.length() - 1);
                        String procDefKey = null;
                        if(null != bpmnModel){
                            kd.bos.workflow.bpmn.model.Process process = bpmnModel.getMainProcess();
                            if(null != process){
                                procDefKey = process.getNumber();
                            }
                        }
                        messageInfo.put(ERRORINFO, String.format(
                                ResManager.loadKDString("下一步节点参与人为空，不能进入流程，请联系流程管理员。详细信息：流程编码“%1$s”，节点名称“%2$s”。",
                                        "ApprovalParticipantChoosePlugin_11",
                                        "bos-wf-formplugin", new Object[0]),
                                procDefKey, emptyTreeNames));
                    }
                }
            }
        }
        return messageInfo;
    }

    /**
     * With a process instance, the model comes from the definition and the instance. Without one,
     * it is resolved for the scheme from a variable scope built on the business object, which
     * calls getDynamicObject.
     */
    private BpmnModel getBpmnModel(){
        Long processInstanceId = (Long) this.getView().getFormShowParameter().getCustomParam(PROCESSINSTANCEID);
        Long processDefinitionId = (Long)this.getView().getFormShowParameter().getCustomParam(PROCESSDEFINITIONID);
        RepositoryService repositoryService =  WfUtils.getWfService().getRepositoryService();
        BpmnModel bpmnModel = null;
        if (processInstanceId != null) {
            bpmnModel = repositoryService.getBpmnModel(processDefinitionId, processInstanceId);
        } else {
            VariableScope variableScope = new BusinessModelVariableScope(this.getDynamicObject(processInstanceId));
            bpmnModel = repositoryService.getBpmnModelForScheme(processDefinitionId,variableScope);
        }
        return  bpmnModel;
    }

    /**
     * Maps the root's child ids to their texts in tree order. When the root has no children, the
     * map is empty.
     */
    private Map<String, String> getCurrentTreeNodeInfo(){
        List<TreeNode> treeNodeList = this.getTreeModel().getRoot().getChildren() != null ?
                this.getTreeModel().getRoot().getChildren() : new ArrayList<>();
        Map<String,String> treeNodeInfo = new LinkedHashMap<>(treeNodeList.size());
        for(TreeNode treeNode : treeNodeList){
            String treeNodeid = treeNode.getId();
            String teeNodeText = treeNode.getText();
            treeNodeInfo.put(treeNodeid,teeNodeText);
        }
        return treeNodeInfo;
    }

    /**
     * Reports must users missing from a node's selection, skipping users on that node's black list
     * and nodes with no selection entry. Example: node A with must [7,8], black [8] and selection
     * [1] appends "[A]", then user 7's name and a full-width comma; user 8 is skipped. The node
     * name in brackets is added only once, tested with indexOf.
     */
    private Map<String,String> checkMustSelectList(Map<String,String> treeNodeInfo,Map<String,List<String>> allNodeInfo){
        Map<String, String> returnInfo = new HashMap<>();
        StringBuilder tipNotification = new StringBuilder();
        String mustListCache = this.getPageCache().get(MUSTLIST);
        Map<String,List<String>> mustInfo = new LinkedHashMap<>();
        if (mustListCache != null){
            mustInfo =  SerializationUtils.fromJsonString(mustListCache, Map.class);
        }

        String blackListCache = this.getPageCache().get(BLACKLIST);
        Map<String,List<String>> blackInfo = new LinkedHashMap<>();
        if (blackListCache != null){
            blackInfo =  SerializationUtils.fromJsonString(blackListCache, Map.class);
        }
        if (mustInfo.size() > 0) {
            List<String> blackIds = new ArrayList<>();
            for (Map.Entry<String, String> treeNode : treeNodeInfo.entrySet()) {
                String treeNodeId = treeNode.getKey();
                String treeNodeName = treeNode.getValue();
                if (null != allNodeInfo.get(treeNodeId)) {
                    List<String> finalNodeList =  allNodeInfo.get(treeNodeId);
                    if (mustInfo.get(treeNodeId) != null){
                        List<String> mustList = mustInfo.get(treeNodeId);
                        if (blackInfo.get(treeNodeId) != null){
                            blackIds =  blackInfo.get(treeNodeId);
                        }
                        for (String userId : mustList){
                            if (blackIds.contains(userId)){
                                continue;
                            }
                            if (!finalNodeList.contains(userId)){
                                if (tipNotification.indexOf(treeNodeName) == -1){
                                    tipNotification.append('[');
                                    tipNotification.append(treeNodeName);
                                    tipNotification.append(']');
                                }
                                tipNotification.append(WfUtils.findUserName(Long.valueOf(userId)).getLocaleValue());
                                tipNotification.append('，');
                            }
                        }
                        blackIds.clear();
                    }
                }
            }
            // Any reported user appends at least a bracketed name and a comma, so a length above 1
            // means something is missing.
            if (tipNotification.length() > 1){
                returnInfo.put(ERRORINFO,
                        String.format(ResManager.loadKDString("%s为必选人员，不可以删除，请重新选择。","ApprovalParticipantChoosePlugin_9",
                        "bos-wf-formplugin",new Object[0]),tipNotification));

            }
        }
        return returnInfo;
    }

    /**
     * 点击确定按钮
     */
    private void confirmChoosePerson(boolean callBack){
        // Runs the OK flow as steps that each may stop with a message or a dialog. The order is:
        // the over-limit confirm (skipped when callBack is true), rule collection, which may fill
        // unvisited nodes, diff building, the must-user check, the configuration check and the
        // single and empty rules. An empty-node confirm comes last. If all pass, it returns either
        // the plain map or, for an existing instance whose node type is not UserTask, a map of
        // selected and default users, then closes.
        Map<String,String> treeNodeInfo = getCurrentTreeNodeInfo();
        String allNodeInfoCache = this.getPageCache().get(ALLNODEINFO);
        // With nothing cached, OK does nothing.
        if (WfUtils.isEmpty(allNodeInfoCache)) {
            return;
        }
        Map<String, List<String>> allNodeInfo = (Map<String, List<String>>) SerializationUtils.fromJsonString(allNodeInfoCache, Map.class);
        if (!callBack && null != allNodeInfo) {
            // Every node is tested, but the first over-limit node shows the prompt and ends this
            // call.
            for (Map.Entry<String, List<String>> nodeInfo : allNodeInfo.entrySet()) {
                List<String> userIds = nodeInfo.getValue();
                int limitSize = getConfigChoosePersonSize();
                if (null != userIds && userIds.size() > limitSize) {
                    String showTips = String.format(ResManager.loadKDString("存在节点“参与人”人数超过%s人，是否继续？", "ApprovalParticipantChoosePlugin_13",
                            "bos-wf-formplugin", new Object[0]), limitSize);
                    this.getView().showConfirm(showTips, MessageBoxOptions.YesNo, new ConfirmCallBackListener(OVERLIMITSIZE));
                    return;
                }
            }
        }

        Map<String,List<String>> finalNodeIfo = new LinkedHashMap<>(treeNodeInfo.size());
        BpmnModel bpmnModel = getBpmnModel();
        // Must run before saveDiffInfo and the empty-node scan, because it may add entries for
        // nodes the user never opened.
        Map<String,Map<String,Boolean>> participantRuleInfo = getParticipantRuleInfo(bpmnModel, treeNodeInfo, allNodeInfo);

        // saveDiffInfo also cuts allNodeInfo down to tree nodes, so the empty scan below names
        // only nodes in the tree.
        saveDiffInfo(treeNodeInfo,allNodeInfo,finalNodeIfo);
        StringBuilder emptyTreeNode = new StringBuilder();
        if(allNodeInfo != null){
            for(Map.Entry<String,List<String>> nodeInfo : allNodeInfo.entrySet()){
                List<String> selectRowList = nodeInfo.getValue();
                if (selectRowList.isEmpty()){
                    String nodeId = nodeInfo.getKey();
                    String treeNodeName = treeNodeInfo.get(nodeId);
                    emptyTreeNode.append(treeNodeName);
                    emptyTreeNode.append(',');
                }
            }
        }
        //检测必选人员
        Map<String, String> checkMustSelectInfo = checkMustSelectList(treeNodeInfo,allNodeInfo);
        if(checkMustSelectInfo != null && checkMustSelectInfo.get(ERRORINFO) != null){
            this.getView().showMessage(checkMustSelectInfo.get(ERRORINFO));
            return;
        }
        Long processInstanceId = (Long) this.getView().getFormShowParameter().getCustomParam(PROCESSINSTANCEID);
        String currentNodeType = (String) this.getView().getFormShowParameter().getCustomParam("nodetype");
        if (null == processInstanceId || "UserTask".equals(currentNodeType)) {
            //是否配置中心空参与人配置
            Map<String, String> centerConfigInfo = checkCenterConfigRule(emptyTreeNode, bpmnModel);
            if (centerConfigInfo.get(ERRORINFO) != null) {
                this.getView().showMessage(centerConfigInfo.get(ERRORINFO));
                return;
            }
        }
        StringBuilder tipNotification = new StringBuilder();
        checkParticipantRul(treeNodeInfo, participantRuleInfo, allNodeInfo, tipNotification);
        if (tipNotification.length() > 0){
            this.getView().showMessage(tipNotification.toString());
            return;
        }

        String personScence = (String) this.getView().getFormShowParameter().getCustomParam(PERSONSCENCE);
        String noPre = this.getPageCache().get(NOPRE);
        String combofield = this.getModel().getValue(COMBOFIELD).toString();
        // After-assign with nothing predicted and predicted mode returns an empty map.
        if (AFTERASSIGNNODE.equals(personScence) && Boolean.parseBoolean(noPre) && CALCULATENODE.equals(combofield)) {
            finalNodeIfo = new LinkedHashMap<>();
        }

        if (emptyTreeNode.length() > 0) {
            if (!AFTERASSIGNNODE.equals(personScence)
                    || !Boolean.parseBoolean(noPre) || !CALCULATENODE.equals(combofield)) {
                String emptyTreeNames = emptyTreeNode.substring(0,emptyTreeNode.length() -1);
                //为空提示框
                this.getPageCache().put(RETURNINFO,SerializationUtils.toJsonString(finalNodeIfo));
                this.getView().showConfirm(String.format(ResManager.loadKDString(
                        "[%s]没有选择参与人，确认操作？","ApprovalParticipantChoosePlugin_8",
                        "bos-wf-formplugin",new Object[0]),emptyTreeNames),
                        MessageBoxOptions.OKCancel,new ConfirmCallBackListener(EDITCONFIRM));
                return;
            }
        }
        if(null == processInstanceId || "UserTask".equals(currentNodeType)){
            this.getView().returnDataToParent(finalNodeIfo);
        }else{
            String defualtParticipantCache = this.getPageCache().get(DEFAULTPARTICIPANT);
            Map<String,List<String>> defualtParticipantMap = new HashMap<>();
            if(defualtParticipantCache != null){
                defualtParticipantMap = SerializationUtils.fromJsonString(defualtParticipantCache, Map.class);
            }
            Map<String,Map<String,List<String>>> returnData = new HashMap<>();
            returnData.put(SELECTEDUSER,finalNodeIfo);
            returnData.put(DEFAULTUSER,defualtParticipantMap);
            this.getView().returnDataToParent(returnData);
        }
        this.getView().close();
    }

    /**
     * EDITCONFIRM answered Yes returns the parked RETURNINFO in the same shape confirmChoosePerson
     * would use, then closes. OVERLIMITSIZE answered Yes reruns the OK flow with callBack true,
     * which skips only the limit check.
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        if (EDITCONFIRM.equals(messageBoxClosedEvent.getCallBackId())) {
            //确认后返回缓存的结果集给父页面
            if (MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
                String returnInfo = this.getPageCache().get(RETURNINFO);
                if (returnInfo != null) {
                    Long processInstanceId = (Long) this.getView().getFormShowParameter().getCustomParam(PROCESSINSTANCEID);
                    String currentNodeType = (String) this.getView().getFormShowParameter().getCustomParam("nodetype");
                    if (null == processInstanceId || "UserTask".equals(currentNodeType)) {
                        Map<String, List<String>> returnParticipantInfo = SerializationUtils.fromJsonString(returnInfo, Map.class);
                        this.getView().returnDataToParent(returnParticipantInfo);
                    } else {
                        String defualtParticipantCache = this.getPageCache().get(DEFAULTPARTICIPANT);
                        Map<String, List<String>> defualtParticipantMap = new HashMap<>();
                        if (defualtParticipantCache != null) {
                            defualtParticipantMap = SerializationUtils.fromJsonString(defualtParticipantCache, Map.class);
                        }
                        Map<String, Map<String, List<String>>> returnData = new HashMap<>();
                        returnData.put(DEFAULTUSER, defualtParticipantMap);
                        Map<String, List<String>> returnParticipantInfo = SerializationUtils.fromJsonString(returnInfo, Map.class);
                        returnData.put(SELECTEDUSER, returnParticipantInfo);
                        this.getView().returnDataToParent(returnData);
                    }
                    this.getView().close();
                }
            }
        }
        if (OVERLIMITSIZE.equals(messageBoxClosedEvent.getCallBackId())) {
            if (MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
                confirmChoosePerson(true);
            }
        }
    }

    /**
     * 指定其他人员
     */
    private void showAddOtherPerson(){
        // Opens the user list dialog for adding people outside the grid's scope. Users already in
        // ADDPERSONSCOPE and disabled users are filtered out. The dialog's result comes back to
        // closedCallBack under the CHOOSINGPERSON action id.
        ListFilterParameter filter = null;
        List<Long> personScopeList = Collections.emptyList();
        String addPersonScope = this.getPageCache().get(ADDPERSONSCOPE);
        if (StringUtils.isNotBlank(addPersonScope)){
            personScopeList = SerializationUtils.fromJsonString(addPersonScope, List.class);
        }
        List<QFilter> qFiltersForBlackList = new ArrayList<>();
        // Before setFilter has written ADDPERSONSCOPE, the "not in" list is empty.
        QFilter qFilterIn = new QFilter(IDVARIABLE,"not in",personScopeList);
        qFiltersForBlackList.add(qFilterIn);
        qFiltersForBlackList.add(new QFilter(ENABLE, "=", '1'));
        filter = ParticipantRangeUtil.getListFilterParameter(qFiltersForBlackList);
        CloseCallBack closeCallBack = new CloseCallBack(this, CHOOSINGPERSON);
        ListShowParameter para = ParticipantRangeUtil.getFormParameterForNormal( true,closeCallBack,
                ResManager.loadKDString("请选择参与人", "ApprovalParticipantChoosePlugin_7",
                        "bos-wf-formplugin", new Object[0]), null);
        para.setFormId("bos_listf7");
        if (null != filter) {
            para.setListFilterParameter(filter);
        }
        para.setHasRight(true);
        para.getCustomParams().put(ISIGNORELICENSE,Boolean.TRUE);
        para.setCustomParam("externalUserType", "all");
        this.getView().showForm(para);
    }

    /**
     * Only the add-other dialog's result is handled, and only when it returned data.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        // 返回参数处理
        if (e.getReturnData() != null){
            Object returnData = e.getReturnData();
            if(e.getActionId().equals(CHOOSINGPERSON)){
                //指定其他人员返回
                choosePerson(returnData);
            }
        }
    }

    /**
     * 选择的人员返回处理
     * @param returnData
     */
    private void choosePerson(Object returnData){
        // Merges users picked in the add-other dialog into the current node's cached selection,
        // skipping ones already there. It also adds them to the node's own cache entry, keyed by
        // the node id, which setFilter includes in the grid's scope. Then it re-clicks the node so
        // the grid and chips show the change. Example: cached [1], picked [1,4] and previously
        // added [9] give selection [1,4] and added list [1,4,9].
        String currentNodeId = this.getTreeModel().getCurrentNodeId().toString();
        String taskdefinitionkey;
        if (!ROOT.equals(currentNodeId)) {
            taskdefinitionkey = currentNodeId;
        } else {
            taskdefinitionkey = this.getPageCache().get(CURRENTNODEID);
        }
        String allNodeInfoCache = this.getPageCache().get(ALLNODEINFO);
        List<Long> addRows = new ArrayList<>();
        if (returnData instanceof ListSelectedRowCollection) {
            Map<String,List<String>> allNodeInfo = null;
            if (null != allNodeInfoCache) {
                allNodeInfo = SerializationUtils.fromJsonString(allNodeInfoCache, Map.class);
            }
            ListSelectedRowCollection rows = (ListSelectedRowCollection) returnData;
            for (ListSelectedRow selectRow : rows) {
                // The cast assumes the dialog rows carry Long primary keys.
                Long rowId = (Long) selectRow.getPrimaryKeyValue();
                if (null != allNodeInfo && null != allNodeInfo.get(taskdefinitionkey)){
                    List<String> userList = allNodeInfo.get(taskdefinitionkey);
                    String rowUserId = String.valueOf(rowId);
                    if (!userList.contains(rowUserId)){
                        userList.add(rowUserId);
                    }
                }
                addRows.add(rowId);
            }
            if (rows.size() > 0){
                this.getPageCache().put(ALLNODEINFO,SerializationUtils.toJsonString(allNodeInfo));
            }
        }
        // The newly picked ids come first and the previously added ones follow. Duplicates are not
        // removed from this list.
        String addedPerson = this.getPageCache().get(taskdefinitionkey);
        List<Long> addedPersonList = new ArrayList<>();
        if (StringUtils.isNotBlank(addedPerson)){
            addedPersonList = SerializationUtils.fromJsonString(addedPerson, List.class);
            addRows.addAll(addedPersonList);
        }
        this.getPageCache().put(taskdefinitionkey,SerializationUtils.toJsonString(addRows));
        //重新赋值已经选择的集合
        TreeView treeView = (TreeView) this.getView().getControl(TREEVIEW);
        treeView.treeNodeClick(ROOT,taskdefinitionkey);
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e){
        // Only these two entries are cleared on close; the other per-node cache entries stay in
        // the page cache.
        this.getPageCache().remove(ALLNODEINFO);
        this.getPageCache().remove(ADDPERSONSCOPE);
    }

    /**
     * Left empty. Link clicks in the grid are cancelled in billListHyperLinkClick instead.
     */
    @Override
    public void hyperLinkClick(HyperLinkClickEvent event) {

    }


    /**
     * Produces the follow-up node records. When NEXTPARTICIPANTINFO is given as a JSON list of
     * entries with next node id, text, type and participants, records are built from it and no
     * service is called. Otherwise the task service computes them for the current task:
     * after-assign uses the after call with an optional DecisionOption, and next-node uses the
     * next call. Each service call returns schemeid and afternodes, and other scenes yield an
     * empty list.
     */
    private List<IPreComputorRecordItem> getFollowPrecomputation(Long processDefinitionId,Long processInstanceId,String personScence){
        List<IPreComputorRecordItem> preComputorRecordItems = new ArrayList<>();
        String nextParticipant = (String) this.getView().getFormShowParameter().getCustomParam(NEXTPARTICIPANTINFO);
        Long schemeId = null;
        if (StringUtils.isNotBlank(nextParticipant) && nextParticipant.length() > 0){
            List<Map<String, Object>> nextNodeInfoList = SerializationUtils.fromJsonString(nextParticipant, List.class);
            for (Map<String, Object> nextNodeInfo : nextNodeInfoList){
                String nextNodeId = (String)nextNodeInfo.get(NEXTNODEID);
                String nextNodeText = (String)nextNodeInfo.get(NEXTNODETEXT);
                String nextNodeType  = (String)nextNodeInfo.get(NEXTNODETYPE);
                List<Object> nextNodeParticipant = (List<Object>)nextNodeInfo.get(NEXTPARTICIPANT);
                List<Long> participantList = new ArrayList<>(nextNodeParticipant.size());
                for (Object participant : nextNodeParticipant){
                    // Going through String makes numeric and string JSON values both parse, so 12
                    // and "12" both become 12L.
                    String participantId = String.valueOf(participant);
                    participantList.add(Long.valueOf(participantId));
                }
                IPreComputorRecordItem iPreComputorRecordItem = new PreComputorRecordItem();
                iPreComputorRecordItem.setNodeId(nextNodeId);
                iPreComputorRecordItem.setNodeName(new LocaleString(nextNodeText));
                iPreComputorRecordItem.setNodeType(nextNodeType);
                iPreComputorRecordItem.setAssignee(participantList);
                preComputorRecordItems.add(iPreComputorRecordItem);
            }
        }else{
            String currentNodeId = (String)this.getView().getFormShowParameter().getCustomParam(TASKDEFINITIONKEY);
            WorkflowService workflowService = WfUtils.getWfService();
            TaskService taskService = workflowService.getTaskService();
            DynamicObject dynamicObject = getDynamicObject(processInstanceId);
            if (AFTERASSIGNNODE.equals(personScence)) {
                Object decisionOptionObj = this.getView().getFormShowParameter().getCustomParam(DECISIONOPTION);
                DecisionOption decisionOption = null;
                if (null != decisionOptionObj) {
                    decisionOption = SerializationUtils.fromJsonString((String) decisionOptionObj, DecisionOption.class);
                }
                Map<String, Object> afterPreComputorRecordItem = taskService.getAfterPreComputorRecordItem(processInstanceId, processDefinitionId, dynamicObject, currentNodeId, decisionOption);
                schemeId = (Long) afterPreComputorRecordItem.get("schemeid");
                preComputorRecordItems = (List<IPreComputorRecordItem>) afterPreComputorRecordItem.get("afternodes");
            } else if (NEXTNODE.equals(personScence)) {
                Map<String, Object> nextPreComputorRecordItem = taskService.getNextPreComputorRecordItem(processInstanceId, processDefinitionId, dynamicObject,currentNodeId);
                schemeId = (Long) nextPreComputorRecordItem.get("schemeid");
                preComputorRecordItems = (List<IPreComputorRecordItem>) nextPreComputorRecordItem.get("afternodes");
            }
        }
        // The scheme id is cached even when null. getCurrentNodeQualifiedList reads it back for
        // the scope call.
        this.getPageCache().put("schemeid", schemeId == null ? null : String.valueOf(schemeId));
        return preComputorRecordItems;
    }

    /**
     * 获取当前节点满足白名单，必填人员，黑名单，是否开启人员范围，是否可以一键添加人员
     * @return
     */
    private List<String> getCurrentNodeQualifiedList(String currentNodeId,List<String> userList,Boolean isChangeParticitantCache){
        // Adjusts userList in place and returns it: the node's must users are added and its
        // black-listed users removed. Example: [1,2] with must [3] and black [2] becomes [1,3].
        // Scope data comes from the task service. The range flag and has-data flag are cached
        // whenever the flag is non-null. The white list, allow-add flag and done-marker are cached
        // only when the range is open.
        WorkflowService workflowService = WfUtils.getWfService();
        TaskService taskService = workflowService.getTaskService();
        String formId = (String) this.getView().getFormShowParameter().getCustomParam(FORMID);
        Long processInstanceId = (Long) this.getView().getFormShowParameter().getCustomParam(PROCESSINSTANCEID);
        Long processDefinitionId = (Long)this.getView().getFormShowParameter().getCustomParam(PROCESSDEFINITIONID);
        String taskId = (String) this.getView().getFormShowParameter().getCustomParam("taskid");
        String participantExist = this.getPageCache().get(currentNodeId + PARTICIPANTSCOPE);
        List<Long> mustParticipantList = new ArrayList<>();
        List<Long> blackParticipantList = new ArrayList<>();
        // The marker is set only when the range is open. For a node whose range is closed, the
        // service is therefore called again on every use.
        if (participantExist == null){
            Long nodeId = null;
            // The task id custom parameter is parsed as a Long. A non-numeric value makes
            // Long.valueOf throw.
            if (taskId != null){
                nodeId = Long.valueOf(taskId);
            }
            //获取最小白名单，黑名单，必选人员，是否开启人员范围，是否开启一键添加人员，接口返回人员范围集合
            String scehmeId = this.getPageCache().get("schemeid");
            ParticipantScope participantScope = taskService.getNodeParticipant(scehmeId, formId, currentNodeId, processDefinitionId, processInstanceId, nodeId, getDynamicObject(processInstanceId));
            if (null != participantScope && null != participantScope.getIsPersonRangeOpen()) {
                //人员范围是否开启，缓存业务表单
                String isPersonRangeCache = this.getPageCache().get(ISPERSONRANGE);
                Map<String, Boolean> isPersonRangeInfo = new HashMap<>();
                if (null != isPersonRangeCache) {
                    isPersonRangeInfo = SerializationUtils.fromJsonString(isPersonRangeCache, Map.class);
                }
                // The first value cached for a node is kept, and later calls never overwrite it.
                if (!isPersonRangeInfo.containsKey(currentNodeId)) {
                    isPersonRangeInfo.put(currentNodeId, participantScope.getIsPersonRangeOpen());
                    this.getPageCache().put(ISPERSONRANGE, SerializationUtils.toJsonString(isPersonRangeInfo));
                }
                //人员范围是否有数据
                String personScopeHasDataCache = this.getPageCache().get(PERSONSCOPEHASDATA);
                Map<String, Boolean> personScopeHasDataInfo = new HashMap<>();
                if (null != personScopeHasDataCache) {
                    personScopeHasDataInfo = SerializationUtils.fromJsonString(personScopeHasDataCache, Map.class);
                }
                if (!personScopeHasDataInfo.containsKey(currentNodeId)) {
                    personScopeHasDataInfo.put(currentNodeId, participantScope.getPersonScopeHasData());
                    this.getPageCache().put(PERSONSCOPEHASDATA, SerializationUtils.toJsonString(personScopeHasDataInfo));
                }
                if (participantScope.getIsPersonRangeOpen()) {
                    //白名单
                    List<Long> whiteParticipantList = participantScope.getWhiteParticipantList();
                    String whiteListCache = this.getPageCache().get(WHITELIST);
                    Map<String, List<String>> whiteListMap = new HashMap<>();
                    if (null != whiteListCache) {
                        whiteListMap = SerializationUtils.fromJsonString(whiteListCache, Map.class);
                    }
                    if (!whiteListMap.containsKey(currentNodeId) && whiteParticipantList != null) {
                        List<String> whiteUserList = new ArrayList<>(whiteParticipantList.size());
                        for (Long whiteUserId : whiteParticipantList) {
                            whiteUserList.add(String.valueOf(whiteUserId));
                        }
                        whiteListMap.put(currentNodeId, whiteUserList);
                        this.getPageCache().put(WHITELIST, SerializationUtils.toJsonString(whiteListMap));
                    }

                    //必选人员
                    mustParticipantList = participantScope.getMustParticipantList();
                    //黑名单
                    blackParticipantList = participantScope.getBlackParticipantList();
                    //是否允许指定其他人
                    Boolean isAllowAddperson = participantScope.getIsAllowAddPerson();
                    String isAllowAddPersonCache = this.getPageCache().get(ISALLOWADDPERSON);
                    Map<String, Boolean> isAllowAddPersonMap = new HashMap<>();
                    if (isAllowAddPersonCache != null) {
                        isAllowAddPersonMap = SerializationUtils.fromJsonString(isAllowAddPersonCache, Map.class);
                    }
                    if (!isAllowAddPersonMap.containsKey(currentNodeId)) {
                        isAllowAddPersonMap.put(currentNodeId, isAllowAddperson);
                        this.getPageCache().put(ISALLOWADDPERSON, SerializationUtils.toJsonString(isAllowAddPersonMap));
                    }
                    //判断人员范围结果是否存在
                    this.getPageCache().put(currentNodeId + PARTICIPANTSCOPE, PARTICIPANTSCOPEEXIST);
                }
            }
        }
        //判断返回的参与人范围，没有返回原入参的节点参与人范围
        //必选人员
        Map<String, List<String>> mustInfo = new LinkedHashMap<>();
        String mustSelectCache = this.getPageCache().get(MUSTLIST);
        if (mustSelectCache != null){
            mustInfo = SerializationUtils.fromJsonString(mustSelectCache, Map.class);
        }
        //判断集合里面是否有必填人员
        if (mustInfo.get(currentNodeId) != null) {
            List<String> mustUsetListCache = mustInfo.get(currentNodeId);
            for (String mustUserIdCache : mustUsetListCache){
                //如果必选人员已存在范围人员中没有的就自动添加到集合
                if (!userList.contains(mustUserIdCache)){
                    userList.add(mustUserIdCache);
                }
            }
        } else {
            if (null != mustParticipantList && mustParticipantList.size() > 0) {
                List<String> mustListInfo = new ArrayList<>(mustParticipantList.size());
                for (Long userId : mustParticipantList) {
                    String formatUserId = String.valueOf(userId);
                    mustListInfo.add(formatUserId);
                    if (!userList.contains(formatUserId)){
                        userList.add(formatUserId);
                    }
                }
                mustInfo.put(currentNodeId, mustListInfo);
                this.getPageCache().put(MUSTLIST, SerializationUtils.toJsonString(mustInfo));
            }
        }
        //黑名单
        Map<String,List<String>> blackListInfo = new LinkedHashMap<>();
        String blackUserCache = this.getPageCache().get(BLACKLIST);
        if (blackUserCache != null){
            blackListInfo = (Map<String,List<String>>) SerializationUtils.fromJsonString(blackUserCache, Map.class);
        }
        if (blackListInfo.get(currentNodeId) != null){
            List<String> blackListCache = blackListInfo.get(currentNodeId);
            for(String blackUserId : blackListCache){
                //判断默认的人员在否在集合中存在，存在移除
                if (userList.contains(blackUserId)){
                    // List.remove(Object) drops only the first occurrence of the id.
                    userList.remove(blackUserId);
                }
            }
        } else{
            if (null != blackParticipantList && blackParticipantList.size() > 0) {
                List<String> balckList = new ArrayList<>(blackParticipantList.size());
                for (Long userId : blackParticipantList) {
                    String formatUserId =  String.valueOf(userId);
                    balckList.add(formatUserId);
                    if (userList.contains(formatUserId)){
                        userList.remove(formatUserId);
                    }
                }
                blackListInfo.put(currentNodeId,balckList);
                this.getPageCache().put(BLACKLIST,SerializationUtils.toJsonString(blackListInfo));
            }
        }
        return userList;
    }

    /**
     * Double-clicking a row cancels the default action, records the row selection, and then runs
     * the whole OK flow at once.
     */
    @Override
    public void listRowDoubleClick(ListRowClickEvent evt) {
        evt.setCancel(true);
        clickRow(evt);
        confirmChoosePerson(false);
    }

    /**
     * When the view has a tree list view, the split container's position is set to 200px.
     */
    @Override
    public void listboxClick(ListboxEvent event) {
        ListView listView = (ListView) this.getView();
        if (listView.getTreeListView() != null) {
            Map<String, Object> prop = new HashMap<>(1);
            prop.put("splitPosition", "200px");
            this.getView().updateControlMetadata(SPLITCONTAINERAP, prop);
        }
    }

}
