/*
 * Builds the message-center navigation menus for one user and returns them in a map keyed by
 * section. execute fetches the user's quantity summaries, merges compensation counts into that
 * same list, and then each builder reads the shared list to set its counts. The sections are four
 * general task nodes with one child per bill type, a single transfer node, a single delegate node,
 * the user's custom nodes rebuilt into a tree, and one node per non-task message type. General
 * children get display names from a JSON name cache, filled on demand from form metadata, bill
 * types or the raw number, and are then sorted by name.
 */
package kd.bos.workflow.engine.impl.cmd.task;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.message.channel.cache.MsgServiceCacheHelper;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.workflow.engine.WfConfigurationUtil;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskCenterNavigationEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskCenterNavigationEntityImpl;
import kd.bos.workflow.engine.msg.MessageServiceUtil;
import kd.bos.workflow.engine.msg.quantitysum.MessageQuantitySummaryServcie;
import kd.bos.workflow.engine.msg.quantitysum.QuantitySummaryInfo;
import kd.bos.workflow.engine.task.center.util.NavigationTreeNode;

import org.apache.commons.collections.CollectionUtils;

/**
 * Command run through the workflow command context; its only per-instance data is the user id
 * passed to the constructor, so one instance builds menus for that one user.
 */
public class GetMCNavigationDataCmd implements Command<HashMap<String, List<TaskCenterNavigationEntity>>>, Serializable {


    /**
     * Static logger used for compensation debug output, the sort comparator and configuration
     * lookup failures; getEntityName logs through the instance field below instead.
     */
    private static Log logger = LogFactory.getLog(GetMCNavigationDataCmd.class);

    private static final long serialVersionUID = 1L;
    private Log log = LogFactory.getLog(this.getClass());
    /**
     * TASK and MESSAGE are keys of the result map; the transfer, delegate and custom keys are
     * written as literals in execute.
     */
    private static final String TASK = "task";
    private static final String MESSAGE = "message";
    /**
     * Compared case-insensitively with the wf_confcenter setting to choose how getEntityName
     * resolves form names.
     */
    private static final String METADATACACHE = "metadataCache";

    private static final String NUMBER = "number";
    private static final String NAME = "name";
    /**
     * Language key used as the second choice when a cached name map has no entry for the request
     * language.
     */
    private static final String ZH_CN = "zh_CN";

    public GetMCNavigationDataCmd(long userId) {
        this.userId = userId;
    }

    /**
     * Set once by the constructor and used for the summary, compensation and custom-navigation
     * queries.
     */
    private long userId;

    /**
     * 导航菜单项对应的图标
     */
    public enum MCNavigationItemSvg {
        /**
         * The first value of each constant is matched case-insensitively against a message type
         * number in getSvgByMsgType, and the second value is the icon-font class returned.
         */
        TOHANDLE("tohandle", "kdfont-daiban"), HANDLED("handled", "kdfont-renwu"),
        TOAPPLY("toApply", "kdfont-zaiban"), APPLYED("applyed", "kdfont-yibanshenqing"),
        TRANSFER("transfer", "kdfont-hebingtiaozhengchongxiao"), DELEGATE("delegate", "kdfont-weituojiaoyi"),
        CUSTOM("custom", "kdfont-wenjianjia2"),
        ALARM("alarm", "kdfont-yujing4"), WARNING("warning", "kdfont-yujing"), MESSAGE("message", "kdfont-tongzhi"),
        NOTICE("notice", "kdfont-zhaobiaogonggao"), ACTIVITY("activity", "kdfont-xiaoxi6"),
        EXTENDTYPE("extendType", " kdfont-xiaoxi6");

        MCNavigationItemSvg(String number, String svgValue) {
            this.number = number;
            this.svgValue = svgValue;
        }

        private String number;
        private String svgValue;

        public String getNumber() {
            return number;
        }

        public String getSvgValue() {
            return svgValue;
        }

        /**
         * Scans the constants in declaration order and takes the first one whose number equals
         * msgType ignoring case; a null or unknown type falls back to EXTENDTYPE. For example
         * "Notice" yields NOTICE's icon and an unlisted type such as "approval" yields
         * EXTENDTYPE's. Because task-related numbers like "tohandle" are also constants, a message
         * type with such a number would get that task icon.
         */
        public static String getSvgByMsgType(String msgType) {
            MCNavigationItemSvg target = null;
            MCNavigationItemSvg[] values = values();
            for (int i = 0; i < values.length; i++) {
                if (values[i].getNumber().equalsIgnoreCase(msgType)) {
                    target = values[i];
                    break;
                }
            }
            if (target == null) {
                target = EXTENDTYPE;
            }
            return target.getSvgValue();
        }
    }

    @Override
    public HashMap<String, List<TaskCenterNavigationEntity>> execute(CommandContext commandContext) {
        // Five sections go into this map, and each later put uses a distinct key, so none
        // overwrites another.
        HashMap<String, List<TaskCenterNavigationEntity>> map = new HashMap<>();

        // The same summary service is used both for the base summary and for the compensation data
        // merged into it below.
        MessageQuantitySummaryServcie service = MessageServiceUtil.getMessageQuantitySummaryService();

        //获取汇总信息
        List<QuantitySummaryInfo> quantitySummaryInfos = service.getMsgQuantitySummary(userId);

        //计算补偿数据
        calculateCompensationData(service, quantitySummaryInfos);

        // Compensation must already be merged into quantitySummaryInfos before these calls,
        // because every builder reads its counts from that one list.
        map.put(TASK, getGeneralNavigationNodes(quantitySummaryInfos));
        map.put("transfer", getTransferNavigationNodes(quantitySummaryInfos));
        map.put("delegate", getDelegateNavigationNodes(quantitySummaryInfos));
        map.put("custom", getCustomNavigationNodes(commandContext, quantitySummaryInfos, userId));
        map.put(MESSAGE, getMsgNavigationNodes(quantitySummaryInfos));
        return map;
    }

    /**
     * Folds the service's compensation entries into the summary list in place, matching on the
     * pair of data type and bill type. For example, an existing tohandle/billA entry of 5 plus a
     * compensation tohandle/billA of 2 becomes 7, while a compensation handled/billB of 3 with no
     * match is appended as a new entry. It relies on the summary list accepting add.
     */
    private void calculateCompensationData(MessageQuantitySummaryServcie service, List<QuantitySummaryInfo> quantitySummaryInfos) {
        List<QuantitySummaryInfo> compensationData = service.calculateCompensationData(userId);
        if (!compensationData.isEmpty()) {
            logger.debug(String.format("GetMCNavigationDataCmd compensationdata is : %s", compensationData.toString()));
            for (QuantitySummaryInfo quantitySummaryInfo : compensationData) {
                boolean isExist = false;
                String dataType = quantitySummaryInfo.getDataType();
                String billType = quantitySummaryInfo.getBillType();
                int quantitysum = quantitySummaryInfo.getQuantitysum();
                // Only the first entry with the same data type and bill type receives the
                // compensation amount; the loop stops there.
                for (QuantitySummaryInfo qs : quantitySummaryInfos) {
                    if (qs.getDataType().equals(dataType) && qs.getBillType().equals(billType)) {
                        qs.setQuantitysum(qs.getQuantitysum() + quantitysum);
                        isExist = true;
                        break;
                    }
                }
                if (!isExist) {
                    quantitySummaryInfos.add(quantitySummaryInfo);
                }
            }
        }
    }

    /**
     * Creates one node per message type whose category is not "task", counts it from the "msg"
     * summary entries, and picks its image and icon from the type number. The nodes are returned
     * in ascending id order.
     */
    private List<TaskCenterNavigationEntity> getMsgNavigationNodes(List<QuantitySummaryInfo> quantitySummaryInfos) {
        List<TaskCenterNavigationEntity> msgNodes = new ArrayList<>();
        // All msg_type records are loaded with no filter; task-category types are dropped in the
        // loop rather than in the query.
        DynamicObject[] msgTypes = BusinessDataServiceHelper.load("msg_type", "id, number, name, category", null);
        if (msgTypes != null && msgTypes.length > 0) {
            for (DynamicObject msgType : msgTypes) {
                if (!"task".equals(msgType.get("category"))) {
                    // 只有category不等于task的消息类型才放到消息导航中
                    TaskCenterNavigationEntity msgNode = new TaskCenterNavigationEntityImpl();
                    msgNode.setId(msgType.getLong("id"));
                    msgNode.setNumber(msgType.getString("number"));
                    msgNode.setName(msgType.getLocaleString("name"));
                    msgNode.setCategory(NavigationTreeNode.NavigationMenuCategory.MESSAGE.getNumber());
                    // Every message node is given the same parent id of 1.
                    msgNode.setParentid(1L);
                    String number = msgNode.getNumber();
                    // The count comes from the summary service using data type "msg" and the type
                    // number as bill type.
                    msgNode.setCount(getQuantitySummary(quantitySummaryInfos, "msg", number));
                    // Types that checkCustomType treats as custom share the customtype images. For
                    // example "notice" keeps notice.png, while "activity" or any unlisted number
                    // uses customtype.png.
                    String ImgNumber = checkCustomType(number) ? "customtype" : number;
                    msgNode.setImgSrc("private/wf/navigation/" + ImgNumber + ".png");
                    msgNode.setHoverImgSrc("private/wf/navigation/" + ImgNumber + "_hover.png");
                    msgNode.setMenuSvg(MCNavigationItemSvg.getSvgByMsgType(number));
                    msgNodes.add(msgNode);
                }
            }
        }
        // Sorts by id using comparisons instead of subtraction, so large long ids cannot overflow
        // the int result.
        Collections.sort(msgNodes, new Comparator<TaskCenterNavigationEntity>() {
            @Override
            public int compare(TaskCenterNavigationEntity node1, TaskCenterNavigationEntity node2) {
                Long nodeId1 = node1.getId();
                Long nodeId2 = node2.getId();
                if (nodeId1 < nodeId2) {
                    return -1;
                }
                if (nodeId1 > nodeId2) {
                    return 1;
                }
                return 0;
            }
        });
        return msgNodes;
    }

    /**
     * Delegates the count lookup to the summary service; this class does not clamp negative values
     * on this path.
     */
    private int getQuantitySummary(List<QuantitySummaryInfo> quantitySummaryInfos, String dataType, String billType) {
        MessageQuantitySummaryServcie service = MessageServiceUtil.getMessageQuantitySummaryService();
        return service.getQuantitySummaryCount(quantitySummaryInfos, dataType, billType);
    }

    /**
     * Built-in message type numbers; "activity" is listed but checkCustomType still treats it as
     * custom.
     */
    private static final String[] messaeTypeArrays = new String[]
            {"alarm", "message", "warning", "notice", "activity"};

    /**
     * Returns false only for "alarm", "message", "warning" or "notice", matched ignoring case; it
     * returns true for empty numbers, unlisted numbers and "activity". Tracing "Warning": the loop
     * matches "warning", sets false and breaks. Tracing "activity": the match hits continue, the
     * loop ends, and true is returned.
     */
    private boolean checkCustomType(String typeNumber) {
        boolean isCustomType = Boolean.TRUE;
        if (WfUtils.isNotEmpty(typeNumber)) {
            for (String messageType : messaeTypeArrays) {
                if (messageType.equalsIgnoreCase(typeNumber)) {
                    //activity按自定义类型处理
                    if ("activity".equalsIgnoreCase(typeNumber)) {
                        continue;
                    }
                    isCustomType = Boolean.FALSE;
                    break;
                }
            }
        }
        return isCustomType;
    }

    /**
     * Loads the user's saved navigation nodes, marks each as custom with the folder icon, and
     * takes its count from the first "custom" summary entry whose bill type equals the node id as
     * a string. For example, node 1001 with a custom/"1001" entry of 4 gets 4, and an entry of -2
     * gets 0. The list is then reversed and rebuilt into a tree.
     */
    private List<TaskCenterNavigationEntity> getCustomNavigationNodes(CommandContext commandContext, List<QuantitySummaryInfo> quantitySummaryInfos, Long userId) {
        List<TaskCenterNavigationEntity> customNodes = commandContext.getTaskCenterNavigationEntityManager().getNavigationByUserid(userId);
        if (WfUtils.isNotEmptyForCollection(customNodes)) {
            for (TaskCenterNavigationEntity customNode : customNodes) {
                //icon-font图标
                customNode.setMenuSvg(MCNavigationItemSvg.CUSTOM.getSvgValue());
                customNode.setCategory(NavigationTreeNode.NavigationMenuCategory.CUSTOM.getNumber());
                // The id's string form is the key that links a custom node to its summary entry.
                String ruleId = customNode.getId().toString();

                int cutomCount = 0;
                for (int i = 0; i < quantitySummaryInfos.size(); i++) {
                    QuantitySummaryInfo qsInfo = quantitySummaryInfos.get(i);
                    if ("custom".equals(qsInfo.getDataType()) && ruleId.equals(qsInfo.getBillType())) {
                        cutomCount = qsInfo.getQuantitysum();
                        break;
                    }
                }
                // Negative summary counts are shown as zero; a node with no matching entry keeps
                // the initial 0.
                cutomCount = cutomCount < 0 ? 0 : cutomCount;
                customNode.setCount(cutomCount);

            }
        }
        // Reversing before the tree is built matters because findRoots and findChildren keep input
        // order, so both roots and children come out in reversed load order.
        Collections.reverse(customNodes);
        // After this call the list holds only root nodes with parent id 0, and the other nodes are
        // nested under them.
        customNodes = serializationTaskCenterNavigationEntitys(customNodes);
        return customNodes;
    }

    /**
     * Builds the single delegate node; its count is the first "delegate" summary entry regardless
     * of bill type, and a negative value is clamped to 0.
     */
    private List<TaskCenterNavigationEntity> getDelegateNavigationNodes(List<QuantitySummaryInfo> quantitySummaryInfos) {
        List<TaskCenterNavigationEntity> delegateNodes = new ArrayList<>();
        //我的委托
        TaskCenterNavigationEntity delegateNode = new TaskCenterNavigationEntityImpl();
        delegateNode.setName(WfUtils.getPromptWordLocaleString("我的委托", "GetMCNavigationDataCmd_6", "bos-wf-engine"));
        delegateNode.setNumber("delegate");
        delegateNode.setMenuSvg(MCNavigationItemSvg.DELEGATE.getSvgValue());
        delegateNode.setCategory(NavigationTreeNode.NavigationMenuCategory.DELEGATE.getNumber());
        int delegateCount = 0;
        for (int i = 0; i < quantitySummaryInfos.size(); i++) {
            QuantitySummaryInfo qsInfo = quantitySummaryInfos.get(i);
            if ("delegate".equals(qsInfo.getDataType())) {
                delegateCount = qsInfo.getQuantitysum();
                break;
            }
        }
        delegateCount = delegateCount < 0 ? 0 : delegateCount;
        delegateNode.setCount(delegateCount);
        delegateNode.setImgSrc("private/wf/navigation/wdwt.png");
        delegateNode.setHoverImgSrc("private/wf/navigation/wdwt_hover.png");
        delegateNodes.add(delegateNode);
        return delegateNodes;
    }

    /**
     * Builds the single transfer node. Its name is a localized format string with the configured
     * transfer name inserted, and its count is the first "transfer" entry clamped to 0. Unlike the
     * delegate node, it sets no image paths.
     */
    private List<TaskCenterNavigationEntity> getTransferNavigationNodes(List<QuantitySummaryInfo> quantitySummaryInfos) {
        List<TaskCenterNavigationEntity> transferNodes = new ArrayList<>();
        //我的转交
        TaskCenterNavigationEntity transferNode = new TaskCenterNavigationEntityImpl();
        transferNode.setName(new LocaleString(String.format(ResManager.loadKDString("我的%s", "GetMCNavigationDataCmd_5", "bos-wf-engine"), WfConfigurationUtil.getTransferName())));
        transferNode.setNumber("transfer");
        transferNode.setMenuSvg(MCNavigationItemSvg.TRANSFER.getSvgValue());
        transferNode.setCategory(NavigationTreeNode.NavigationMenuCategory.TRANSFER.getNumber());
        int transferCount = 0;
        for (int i = 0; i < quantitySummaryInfos.size(); i++) {
            QuantitySummaryInfo qsInfo = quantitySummaryInfos.get(i);
            if ("transfer".equals(qsInfo.getDataType())) {
                transferCount = qsInfo.getQuantitysum();
                break;
            }
        }
        transferCount = transferCount < 0 ? 0 : transferCount;
        transferNode.setCount(transferCount);
        transferNodes.add(transferNode);
        return transferNodes;
    }

    /**
     * Creates four fixed parent nodes for to-handle, handled, in-progress applications and
     * finished applications, each with children from summary entries of its own data type. One
     * billTypes set is shared across the four getGeneralChildren calls, so it ends up holding the
     * union of all child bill types for naming.
     */
    private List<TaskCenterNavigationEntity> getGeneralNavigationNodes(List<QuantitySummaryInfo> quantitySummaryInfos) {
        List<TaskCenterNavigationEntity> taskCenterNavigationEntities = new ArrayList<>();
        Set<String> billTypes = new HashSet<>();
        //设置待办
        TaskCenterNavigationEntity toHandleNode = new TaskCenterNavigationEntityImpl();
        toHandleNode.setName(new LocaleString(ResManager.loadKDString("待办任务", "GetMCNavigationDataCmd_1", "bos-wf-engine")));
        toHandleNode.setCategory(NavigationTreeNode.NavigationMenuCategory.GENERAL.getNumber());
        toHandleNode.setNumber("wf_task");

        toHandleNode.setMenuSvg(MCNavigationItemSvg.TOHANDLE.getSvgValue());
        toHandleNode.setImgSrc("private/wf/navigation/toHandle.png");
        toHandleNode.setHoverImgSrc("private/wf/navigation/toHandle_L.png");
        // Children are built with only number, count and parent id; their names are filled in
        // later by wrapTaskCenterNavigationEntityNames.
        toHandleNode.setChildren(getGeneralChildren(quantitySummaryInfos, "tohandle", billTypes));
        taskCenterNavigationEntities.add(toHandleNode);

        //设置已办
        TaskCenterNavigationEntity handledNode = new TaskCenterNavigationEntityImpl();
        handledNode.setName(new LocaleString(ResManager.loadKDString("已办任务", "GetMCNavigationDataCmd_2", "bos-wf-engine")));
        handledNode.setCategory(NavigationTreeNode.NavigationMenuCategory.GENERAL.getNumber());
        handledNode.setNumber("wf_hitaskinst");
        handledNode.setMenuSvg(MCNavigationItemSvg.HANDLED.getSvgValue());
        handledNode.setImgSrc("private/wf/navigation/handled11.png");
        handledNode.setHoverImgSrc("private/wf/navigation/handled_L.png");
        handledNode.setChildren(getGeneralChildren(quantitySummaryInfos, "handled", billTypes));
        taskCenterNavigationEntities.add(handledNode);

        //设置在办，运行中的流程
        TaskCenterNavigationEntity toApplyNode = new TaskCenterNavigationEntityImpl();
        toApplyNode.setName(new LocaleString(ResManager.loadKDString("在办申请", "GetMCNavigationDataCmd_3", "bos-wf-engine")));
        toApplyNode.setCategory(NavigationTreeNode.NavigationMenuCategory.GENERAL.getNumber());
        toApplyNode.setNumber("wf_execution");
        toApplyNode.setMenuSvg(MCNavigationItemSvg.TOAPPLY.getSvgValue());
        toApplyNode.setImgSrc("private/wf/navigation/toApply.png");
        toApplyNode.setHoverImgSrc("private/wf/navigation/toApply_L.png");
        toApplyNode.setChildren(getGeneralChildren(quantitySummaryInfos, "toapply", billTypes));
        taskCenterNavigationEntities.add(toApplyNode);

        //设置已办流程，结束或者中止的流程
        TaskCenterNavigationEntity applyedNode = new TaskCenterNavigationEntityImpl();
        applyedNode.setName(new LocaleString(ResManager.loadKDString("已办申请", "GetMCNavigationDataCmd_4", "bos-wf-engine")));
        applyedNode.setCategory(NavigationTreeNode.NavigationMenuCategory.GENERAL.getNumber());
        applyedNode.setNumber("wf_hiprocinst");
        applyedNode.setMenuSvg(MCNavigationItemSvg.APPLYED.getSvgValue());
        applyedNode.setImgSrc("private/wf/navigation/applyed.png");
        applyedNode.setHoverImgSrc("private/wf/navigation/applyed_L.png");
        applyedNode.setChildren(getGeneralChildren(quantitySummaryInfos, "applyed", billTypes));
        taskCenterNavigationEntities.add(applyedNode);


        //格式化导航名称，排序
        if (!billTypes.isEmpty()) {
            // Every child adds its bill type to the set, so an empty set means there are no
            // children to name or sort.
            wrapTaskCenterNavigationEntityNames(billTypes, taskCenterNavigationEntities);
            // Sorting must follow naming because the comparator reads each child's locale name.
            taskCenterNavigationSort(taskCenterNavigationEntities);
        }

        return taskCenterNavigationEntities;
    }

    /**
     * Keeps summary entries whose data type equals dataType ignoring case and which have a
     * positive sum and a non-empty bill type. Each one becomes a child numbered by the bill type,
     * counted by the sum, and parented by dataType's hash. For example, a tohandle/billA entry of
     * 3 becomes child billA with count 3, while an entry of 0 is skipped.
     */
    private List<TaskCenterNavigationEntity> getGeneralChildren(List<QuantitySummaryInfo> quantitySummaryInfos, String dataType, Set<String> billTypes) {
        List<TaskCenterNavigationEntity> navigationChildren = new ArrayList<>();
        for (int i = 0; i < quantitySummaryInfos.size(); i++) {
            QuantitySummaryInfo qsInfo = quantitySummaryInfos.get(i);
            if (dataType.equalsIgnoreCase(qsInfo.getDataType())) {
                int quantitysum = qsInfo.getQuantitysum();
                String billType = qsInfo.getBillType();
                if (quantitysum > 0 && WfUtils.isNotEmpty(billType)) {
                    TaskCenterNavigationEntity child = new TaskCenterNavigationEntityImpl();
                    // Adding 0L widens the int hash to the long parent id; the hash may be
                    // negative.
                    child.setParentid(dataType.hashCode() + 0L);
                    // Records the bill type so a display name can be resolved for it later.
                    billTypes.add(billType);
                    child.setNumber(billType);
                    child.setCount(quantitysum);
                    navigationChildren.add(child);
                }
            }
        }
        return navigationChildren;
    }

    /**
     * Returns null or empty input as it is; otherwise it returns only the parent-id-0 nodes, with
     * descendants attached recursively. A node whose parent chain does not lead back to a root
     * appears nowhere in the returned list.
     */
    private List<TaskCenterNavigationEntity> serializationTaskCenterNavigationEntitys(List<TaskCenterNavigationEntity> allNodes) {
        if (allNodes == null || allNodes.isEmpty()) {
            return allNodes;
        }

        List<TaskCenterNavigationEntity> roots = findRoots(allNodes);
        // CollectionUtils.subtract builds a new list without the roots, matching elements by
        // equals.
        List<TaskCenterNavigationEntity> notRoots = (List<TaskCenterNavigationEntity>) CollectionUtils.subtract(allNodes, roots);
        for (TaskCenterNavigationEntity root : roots) {
            root.setChildren(findChildren(root, notRoots));
        }
        return roots;
    }

    /**
     * Unboxes each node's parent id for the comparison with 0, keeping input order among the
     * roots.
     */
    private List<TaskCenterNavigationEntity> findRoots(List<TaskCenterNavigationEntity> allNodes) {
        List<TaskCenterNavigationEntity> roots = new ArrayList<>();
        for (TaskCenterNavigationEntity node : allNodes) {
            if (0 == node.getParentid()) {
                roots.add(node);
            }
        }
        return roots;
    }

    /**
     * Collects the nodes whose parent id equals the given node's id, then recurses for each child
     * over the remaining candidates only. For example, with A(id 1, parent 0), B(id 2, parent 1)
     * and C(id 3, parent 2), findChildren(A, [B, C]) returns [B], and the call for B with [C]
     * attaches C.
     */
    private List<TaskCenterNavigationEntity> findChildren(TaskCenterNavigationEntity root, List<TaskCenterNavigationEntity> notRoots) {
        List<TaskCenterNavigationEntity> children = new ArrayList<>();
        for (TaskCenterNavigationEntity node : notRoots) {
            // Long.equals compares the boxed ids by value, not by reference.
            if (node.getParentid().equals(root.getId())) {
                children.add(node);
            }
        }
        // Removing the children already placed shrinks the candidate list at each level of the
        // recursion.
        List<TaskCenterNavigationEntity> notChildren = (List<TaskCenterNavigationEntity>) CollectionUtils.subtract(notRoots, children);
        for (TaskCenterNavigationEntity child : children) {
            List<TaskCenterNavigationEntity> tmpChildren = findChildren(child, notChildren);
            child.setChildren(tmpChildren);
        }
        return children;
    }

    /**
     * 按名称对各导航节点的子节点排序
     */
    public void taskCenterNavigationSort(List<TaskCenterNavigationEntity> taskCenterNavigationEntities) {
        // Sorts each parent's child list in place by locale name using String natural order.
        // Parents with null or empty child lists are left untouched.
        for (TaskCenterNavigationEntity taskCenterNavigationEntity : taskCenterNavigationEntities) {
            List<TaskCenterNavigationEntity> toHandleEntities = taskCenterNavigationEntity.getChildren();
            if (toHandleEntities != null && !toHandleEntities.isEmpty()) {
                Collections.sort(toHandleEntities, new Comparator<TaskCenterNavigationEntity>() {
                    @Override
                    public int compare(TaskCenterNavigationEntity t1, TaskCenterNavigationEntity t2) {
                        String name1 = t1.getName().getLocaleValue();
                        String name2 = t2.getName().getLocaleValue();
                        if (WfUtils.isEmpty(name1) || WfUtils.isEmpty(name2)) {
                            logger.info("mcenter menuSort [%s-%s][%s-%s]", t1.getNumber(), t1.getName(), t2.getNumber(), t2.getName());
                            return -10;
                        } else {
                            return name1.compareTo(name2);
                        }
                    }
                });
            }
        }
    }


    /**
     * The cache holds JSON mapping each bill type to a language-to-name map. On a cache miss,
     * names for every bill type are looked up; on a hit, only the bill types missing from the
     * cache are looked up. Each child name is then taken from the request language, then zh_CN,
     * then the bill type number itself. The cache is written back only when new names were added.
     */
    private void wrapTaskCenterNavigationEntityNames(Set<String> billTypes, List<TaskCenterNavigationEntity> taskCenterNavigationEntities) {
        Map<String, Map<String, String>> entityMapping = new HashMap<>();
        String entityNameCache = MsgServiceCacheHelper.getMCEntityNameCache();
        boolean cacheNeedUpdate = Boolean.FALSE;

        if (WfUtils.isEmpty(entityNameCache)) {
            Map<String, Map<String, String>> partEntityNames = getEntityName(billTypes);
            if (partEntityNames != null && partEntityNames.size() > 0) {
                cacheNeedUpdate = Boolean.TRUE;
                entityMapping.putAll(partEntityNames);
            }
        } else {
            // The cached JSON is read back as a raw Map, so its values are used as
            // language-to-name maps without conversion.
            entityMapping = SerializationUtils.fromJsonString(entityNameCache, Map.class);
            Set<String> keys = entityMapping.keySet();
            // Collects the bill types that have no cached entry yet.
            Set<String> partKeys = billTypes.stream().filter(billType -> !keys.contains(billType)).collect(Collectors.toSet());
            if (!partKeys.isEmpty()) {
                // getEntityName removes resolved numbers from the set it receives; here it
                // receives a new set, so billTypes itself is left unchanged.
                Map<String, Map<String, String>> partEntityNames = getEntityName(partKeys);
                if (partEntityNames != null && partEntityNames.size() > 0) {
                    cacheNeedUpdate = Boolean.TRUE;
                    entityMapping.putAll(partEntityNames);
                }
            }
        }

        // This request language string is compared against the language keys stored in each name
        // map.
        String lang = RequestContext.get().getLang().toString();
        for (TaskCenterNavigationEntity taskCenterNavigationEntity : taskCenterNavigationEntities) {
            List<TaskCenterNavigationEntity> childrenEntities = taskCenterNavigationEntity.getChildren();
            if (childrenEntities != null && !childrenEntities.isEmpty()) {
                for (TaskCenterNavigationEntity children : childrenEntities) {
                    String billType = children.getNumber();
                    Map<String, String> mapping = entityMapping.get(billType);
                    // For example, with mapping {zh_CN: X} and a request language that is not in
                    // the map, the child is named X; with no mapping at all, it is named by its
                    // bill type number.
                    if (mapping == null) {
                        children.setName(new LocaleString(billType));
                    } else {
                        if (mapping.containsKey(lang)) {
                            children.setName(new LocaleString(mapping.get(lang)));
                        } else if (mapping.containsKey(ZH_CN)) {
                            children.setName(new LocaleString(mapping.get(ZH_CN)));
                        } else {
                            children.setName(new LocaleString(billType));
                        }
                    }
                }
            }
        }
        // When every bill type was already cached, nothing is written, so the cache is updated
        // only when lookups added new names.
        if (cacheNeedUpdate) {
            MsgServiceCacheHelper.putMCEntityNameCache(SerializationUtils.toJsonString(entityMapping));
        }
    }

    /**
     * Reads the msg.mcNavigationMenuNameType value from wf_confcenter through the cache-backed
     * loader. It returns "metadataTable" when no record exists or the lookup throws, in which case
     * the exception is logged and swallowed.
     */
    private String getNavigationMenuNameType() {
        String entityMetaNameType = "metadataTable";
        try {
            QFilter qs = new QFilter("key", "=",
                    "msg.mcNavigationMenuNameType");

            DynamicObject ret = BusinessDataServiceHelper.loadSingleFromCache("wf_confcenter",
                    "value", new QFilter[]{qs});
            if (ret != null) {
                entityMetaNameType = ret.getString("value");
            }
        } catch (Exception e) {
            logger.info("getNavigationMenuNameType function has exception:" + WfUtils.getExceptionStacktrace(e));
        }
        return entityMetaNameType;
    }

    /**
     * Resolves names in stages and removes each resolved number from the passed set, so the
     * caller's set shrinks. The first stage uses either the entity metadata cache or the
     * bos_formmeta table, depending on configuration. Numbers still left are then looked up in
     * bos_billtype, and any remaining number is mapped to itself under the request language only.
     */
    private Map<String, Map<String, String>> getEntityName(Set<String> billTypes) {
        Map<String, Map<String, String>> entityNameMapping = new HashMap<>(billTypes.size());
        String navigationMenuNameType = getNavigationMenuNameType();
        try {
            // Any configured value other than metadataCache, ignoring case, takes the
            // form-metadata-table branch below.
            if (METADATACACHE.equalsIgnoreCase(navigationMenuNameType)) {
                //通过metadatacache来获取单据标识对应的国际化
                QFilter[] filters = new QFilter[]{new QFilter(NUMBER, "in", billTypes.toArray())};
                // Here the form records only confirm which numbers exist; the names themselves
                // come from the metadata cache's display name.
                DynamicObject[] formmetaObjects = BusinessDataServiceHelper.load("bos_formmeta", "id, number",
                        filters);
                if (formmetaObjects != null && formmetaObjects.length > 0) {
                    List<String> entityMetas = new ArrayList<>(formmetaObjects.length);
                    for (DynamicObject formmeta : formmetaObjects) {
                        entityMetas.add(formmeta.getString(NUMBER));

                    }
                    for (String number : entityMetas) {
                        try {
                            // The per-number try keeps one failing entity from stopping the rest;
                            // a failed number stays in billTypes and falls through to the
                            // bill-type lookup.
                            MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(number);
                            wrapNameMapping(null, dataEntityType, number, entityNameMapping);
                            //billTypes 用于处理没有名称的场景
                            billTypes.remove(number);
                        } catch (Exception e) {
                            log.info(String.format("getEntityName-exception and number=%s", number));
                        }
                    }
                }
            } else {
                //取表单元数据名称，存在扩展时取继承层级最深的扩展名称
                Map<String, String> idNumbers = new HashMap<>();
                QFilter[] filters = new QFilter[]{new QFilter(NUMBER, "in", billTypes.toArray())};
                DynamicObject[] formmetas = BusinessDataServiceHelper.load("bos_formmeta", "id, number, name", filters);
                if (formmetas != null && formmetas.length > 0) {
                    for (DynamicObject formmeta : formmetas) {
                        String number = formmeta.getString(NUMBER);
                        String id = formmeta.getString("id");
                        // The base form's name is stored first and is replaced below if an
                        // extension of that form exists.
                        wrapNameMapping(formmeta, null, number, entityNameMapping);
                        idNumbers.put(id, number);
                        // Numbers found as forms are removed here even if their name was null and
                        // nothing was stored for them.
                        billTypes.remove(number);
                    }

                    Set<String> ids = idNumbers.keySet();
                    // Extensions are found by a masterid equal to one of the base form ids just
                    // loaded.
                    QFilter[] filter1 = new QFilter[]{new QFilter("masterid", "in", ids)};
                    // Rows come newest first, and a later row replaces the kept one only when its
                    // inheritpath has strictly more comma-separated parts. So the deepest
                    // extension wins, and ties go to the newest. For example, newest "a,b" then
                    // older "a,b,c" keeps the older three-level one.
                    DynamicObject[] extendFormmetas = BusinessDataServiceHelper.load("bos_formmeta", "id, number, masterid, inheritpath, name", filter1, "createdate desc");
                    if (extendFormmetas != null && extendFormmetas.length > 0) {
                        Map<String, DynamicObject> extendFormmetaMapping = new HashMap<>();
                        for (DynamicObject extendFormmeta : extendFormmetas) {
                            String masterId = extendFormmeta.getString("masterid");
                            if (!extendFormmetaMapping.containsKey(masterId)) {
                                extendFormmetaMapping.put(masterId, extendFormmeta);
                            } else {
                                String[] inheritpaths = extendFormmeta.getString("inheritpath").split(",");
                                if (inheritpaths.length > extendFormmetaMapping.get(masterId).getString("inheritpath").split(",").length) {
                                    extendFormmetaMapping.put(masterId, extendFormmeta);
                                }
                            }
                        }

                        Set<Map.Entry<String, DynamicObject>> entries = extendFormmetaMapping.entrySet();
                        for (Map.Entry<String, DynamicObject> entry : entries) {
                            // The extension's name is stored under the base form's number, which
                            // it finds through the master id, so it overwrites the base name for
                            // that bill type.
                            String number = idNumbers.get(entry.getKey());
                            DynamicObject targetExtendFormat = entry.getValue();
                            wrapNameMapping(targetExtendFormat, null, number, entityNameMapping);
                        }
                    }
                }
            }
        } catch (Exception e) {
            // An exception here ends the whole metadata stage; numbers not yet removed go on to
            // the bill-type lookup.
            log.info(String.format("getEntityName-exception: %s", WfUtils.getExceptionStacktrace(e)));
        }
        if (billTypes.isEmpty()) {
            return entityNameMapping;
        }
        //从billType获取name再封装
        QFilter[] filters2 = new QFilter[]{new QFilter(NUMBER, "in", billTypes.toArray())};
        // Looks up only the numbers still unresolved, by bill type number.
        DynamicObject[] billTypeObjects = BusinessDataServiceHelper.load("bos_billtype",
                "number, billformid, name", filters2);
        for (DynamicObject billTypeObject : billTypeObjects) {
            String number = billTypeObject.getString(NUMBER);
            wrapNameMapping(billTypeObject, null, number, entityNameMapping);
            billTypes.remove(number);
        }
        if (billTypes.isEmpty()) {
            return entityNameMapping;
        }
        // The last fallback stores the number itself under the current request language only, so
        // these entries always get a name map.
        for (String billType : billTypes) {
            Map<String, String> names = new HashMap<>();
            names.put(RequestContext.get().getLang().toString(), billType);
            entityNameMapping.put(billType, names);
        }
        return entityNameMapping;
    }

    /**
     * Reads the localized name from the record's name field when a record is given, otherwise from
     * the entity type's display name. For each language key it uses that language's text, then the
     * default item, then the number. For example, if the en_US item is empty and the default item
     * is D, en_US maps to D. The map is stored under the number only when a name object exists;
     * callers here ignore the return value.
     */
    private Map<String, String> wrapNameMapping(DynamicObject entityObject,
                                                MainEntityType dataEntityType,
                                                String number, Map<String, Map<String, String>> entityNameMapping) {
        Map<String, String> names = new HashMap<>();
        ILocaleString entityName = null;

        if (entityObject != null) {
            entityName = entityObject.getLocaleString(NAME);
        } else {
            entityName = dataEntityType.getDisplayName();
        }

        if (entityName != null) {
            Set<String> nameLangs = entityName.keySet();
            for (String lang : nameLangs) {
                String nameItem = entityName.getItem(lang);
                if (WfUtils.isNotEmpty(nameItem)) {
                    names.put(lang, nameItem);
                } else {
                    String defaultName = entityName.getDefaultItem();
                    if (WfUtils.isNotEmpty(defaultName)) {
                        names.put(lang, defaultName);
                    } else {
                        // 当没有名称的时候, 使用单据标识
                        names.put(lang, number);
                    }
                }
            }
            entityNameMapping.put(number, names);
        }
        return names;
    }

}
