/*
 * Builds the relation graph shown for one bill. The bill's downstream links from the BOTP tracker
 * hang below it as targets. Each upstream chain is built as a separate tree that ends in a copy of
 * the bill, so there can be several roots. Every node is then indexed by unique key and by entity
 * number in two maps, which later steps use to attach voucher nodes from the fi/ai service, flag
 * entities with custom relation models, and set bill numbers and activity instance ids on each
 * copy of a bill. One BOTPRelationParamData shared by both walks records node levels and per-level
 * counts to cap depth and width. Finally, roots for the same bill are merged and shallower trees
 * are padded with virtual nodes to equal depth.
 */
package kd.bos.workflow.bizflow.graph.provider;

import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.botp.runtime.BFRowId;
import kd.bos.entity.botp.runtime.BFRowLinkDownNode;
import kd.bos.entity.botp.runtime.BFRowLinkUpNode;
import kd.bos.entity.botp.runtime.TableDefine;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.bos.servicehelper.botp.ConvertMetaServiceHelper;
import kd.bos.workflow.bizflow.graph.model.BOTPRelationParamData;
import kd.bos.workflow.bizflow.graph.model.BillRelation;
import kd.bos.workflow.bizflow.graph.util.BizFlowGraphUtil;
import kd.bos.workflow.bizflow.util.BizFlowUtil;
import kd.bos.workflow.engine.HistoryService;
import kd.bos.workflow.engine.RepositoryService;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricActivityInstanceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricProcessInstanceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.management.BillRelationModelEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.CirculateRelationEntity;
import kd.bos.workflow.service.WorkflowService;
import kd.bos.workflow.service.impl.ServiceFactory;

/**
 * 通过单据ID获取单据相关联的节点
 *
 */
public class BusinessKeyRelationGraphProvider implements IRelationGraphProvider {


	protected String billEntityNumber;

	protected String billPrimaryKey;

	/**
	 * Numeric form of the key; it picks this bill's node out of the maps the tracker returns,
	 * which are keyed by bill id.
	 */
	protected Long billId;

	/**
	 * Table definitions loaded by main table id, kept for this provider's lifetime so rows of the
	 * same table reuse one load.
	 */
	private Map<Long, TableDefine> tableDefineMap = new HashMap<>(16);
	
	protected Log log = LogFactory.getLog(getClass());

    /**
     * 凭证实体
     */
	private static final String ENTITYNUMBER_VOUCHER = "gl_voucher";

	

	/**
	 * The business key must parse as a long, otherwise Long.valueOf throws NumberFormatException
	 * here.
	 */
	public BusinessKeyRelationGraphProvider(String entityNumber, String businessKey) {
		this.billEntityNumber = entityNumber;
		this.billPrimaryKey = businessKey;
		this.billId = Long.valueOf(businessKey);
	}

    /**
     * Steps run in a fixed order. The downward walk fills the bill's targets before the upward
     * walk copies the bill into each upstream tree. The index maps are built only after both
     * walks, so they hold every node. Other relations are loaded before bill numbers and activity
     * ids so that voucher nodes get them too.
     */
    @Override
    public List<BillRelation> getBillRelations(StringBuilder tip, boolean loadOtherRelations) {
        /**
         *  单据流示意图：
         *      1. 问题：A -> B -> C -> D, 首次加载D时可能会冒泡到C, 再加载另一分支也可能会冒泡到C, 是同一个C，应该合并
         *      2. 方案：分支形成之后再合并
         */
        String businessKey = this.billPrimaryKey;
        String entityNumber = this.billEntityNumber;
        // Trees handed to the caller; the bill is either the only root or sits at the bottom of
        // each upstream tree.
        List<BillRelation> roots = new ArrayList<>(16);
        // Maps a unique key to every node standing for that bill, since one bill can appear
        // several times, for example once under each upstream parent.
        Map<String, List<BillRelation>> relationMap = new HashMap<>(16);
        // Maps an entity number to the business keys of its bills in the graph, so lookups can be
        // batched per entity.
        Map<String, Set<String>> entityBillMap = new HashMap<>(16);
        // 控制下钻深度信息
        BOTPRelationParamData paramData = new BOTPRelationParamData();
        // 构建单据节点关联
        BillRelation current = createBillRelation(entityNumber, businessKey, paramData.getEntityMap());
        // 初始化单据下钻关联关系
        initBillLinkDownRelation(paramData, current);
        // 初始化单据上采关联关系
        initBillLinkUpRelation(roots, paramData, current);
        // 初始化节点的关联关系
        initAssistMapDatas(relationMap, entityBillMap, roots);
        // 加载单据流关联关系
        if (loadOtherRelations) {
            //加载其他关联关系
            loadOtherBillRelations(paramData, relationMap, entityBillMap);
        }
        // 扩展信息
        setBillRelationBillNo(relationMap, entityBillMap);
        setBillRelationActInstId(relationMap, entityBillMap);
        // A tip is set only when a level or per-level count limit cut a walk short.
        if (paramData.getTip() != null) {
            tip.append(paramData.getTip());
        }
        // 假如有多条上采链，则可能出现多棵树，需要处理多树的问题【合并多个根节点】
        if (roots.size() > 1) {
            return checkAndReplenishVirtualNode(getMergedRoots(roots));
        }
        return roots;
    }

	/**
	 * 初始化单据上采流向
	 * 
	 * @param roots
	 * @param paramData
	 * @param current
	 */
	private void initBillLinkUpRelation(List<BillRelation> roots, BOTPRelationParamData paramData, BillRelation current) {
		// 初始化单据上采关联关系
        Map<Long, BFRowLinkUpNode> upNodes = BFTrackerServiceHelper.loadBillLinkUpNodes(this.billEntityNumber,
				new Long[] { Long.valueOf(this.billPrimaryKey) }, false);
		// No upstream links: the bill itself becomes the only root.
		if (upNodes == null || upNodes.isEmpty()) {
			roots.add(current);
			return;
		}
		BFRowLinkUpNode linkUpNode = upNodes.get(billId);
		// The level map is cleared and the bill is put back at level 0, so upward depth is
		// measured from this bill again instead of continuing from the downward pass.
		paramData.clearLevelMap();
		paramData.setBillLevel(this.billPrimaryKey, 0);
		paramData.increaseLevelCount(0);
		initBillRelation(linkUpNode, current, roots, paramData);
	}

	/**
	 * 初始化单据下钻流向
	 * 
	 * @param paramData
	 * @param current
	 */
	protected void initBillLinkDownRelation(BOTPRelationParamData paramData, BillRelation current) {
		// 初始化单据下钻关联关系
        Map<Long, BFRowLinkDownNode> downNodes = BFTrackerServiceHelper.loadBillLinkDownNodes(this.billEntityNumber,
				new Long[] { Long.valueOf(this.billPrimaryKey) }, false);
		// Without downstream links the bill keeps no targets.
		if (downNodes == null || downNodes.isEmpty()) {
			return;
		}
		BFRowLinkDownNode linkDownNode = downNodes.get(billId);
		// The bill is level 0, so its direct targets are checked at level 1 in checkOverload.
		paramData.setBillLevel(this.billPrimaryKey, 0);
		paramData.increaseLevelCount(0);
		initBillRelation(linkDownNode, current, paramData);
	}

	/**
	 * 初始化单据下钻关联关系
	 * 
	 * @param linkDownNode
	 * @param current
	 */
	private void initBillRelation(BFRowLinkDownNode linkDownNode, BillRelation current,
			BOTPRelationParamData paramData) {
		// 家族树遍历
        TableDefine tableDefine = null;
        BillRelation child = null;
		// 从上往下递归遍历
        Map<BFRowId, BFRowLinkDownNode> tNodes = linkDownNode.getTNodes();
        // 防止同一单据的同一条数据重复出现
        String businessKey;
		// Depth first: each child is filled completely before the next row is handled. Recursion
		// ends at nodes whose target map is empty.
		for (Map.Entry<BFRowId, BFRowLinkDownNode> entry : tNodes.entrySet()) {
			BFRowId row = entry.getKey();
            businessKey = String.valueOf(row.getBillId());
            // Several rows of one bill can link to the same target bill. The bill appears once per
            // parent, and the bills made from each of its rows hang under it.
            child = getTarget(current, businessKey);
            // Only a bill not yet under this parent is checked against the limits and added; a
            // further row of a known bill just extends that existing child.
            if (child == null) {
                tableDefine = getTableDefine(row.getMainTableId());
                if (checkOverload(paramData, current,
                        BizFlowGraphUtil.getUniqueKey(tableDefine.getEntityNumber(), businessKey))) {
                    // Once a limit is hit, the remaining rows of this node are skipped, while rows
                    // already handled keep their subtrees.
                    break;
                }
                child = createBillRelation(tableDefine.getEntityNumber(), businessKey, paramData.getEntityMap());
                current.getTargets().add(child);
            }
			initBillRelation(entry.getValue(), child, paramData);
		}
	}

	/**
	 * The target of the relation that stands for the bill, or null.
	 */
	protected BillRelation getTarget(BillRelation current, String businessKey) {
		// Matching uses the business key only, not the entity number, and the first match wins.
		for (BillRelation target : current.getTargets()) {
			if (businessKey.equals(target.getBusinessKey())) {
				return target;
			}
		}
		return null;
	}

	/**
	 * 初始化单据上采关联关系
	 * 
	 * @param linkUpNode
	 * @param current
	 * @param roots
	 * @param paramData
	 * @return
	 */
	private BillRelation initBillRelation(BFRowLinkUpNode linkUpNode, BillRelation current, List<BillRelation> roots,
			BOTPRelationParamData paramData) {
		TableDefine tableDefine = null;
		// 父节点的最新追溯源
		BillRelation root = null;
		BillRelation parent = null;
		BillRelation clone = null;
		// Each source bill gets a fresh node holding a copy of current as a target, and that node
		// is then walked upward in turn. The method returns the topmost node of the last source
		// handled, or null when no source was handled, which tells the caller whether its own node
		// became a root.
		Map<BFRowId, BFRowLinkUpNode> sNodes = linkUpNode.getSNodes();
		// 防止同一单据的同一条数据重复出现
        Set<String> billIds = new HashSet<>(sNodes.size());
        String businessKey;
        for (Map.Entry<BFRowId, BFRowLinkUpNode> entry : sNodes.entrySet()) {
			BFRowId row = entry.getKey();
			businessKey = String.valueOf(row.getBillId());
			// Several rows of one source bill lead to the same parent, so only the first row is
			// walked.
			if (!billIds.add(businessKey)) {
				continue;
			}
			tableDefine = getTableDefine(row.getMainTableId());
			if (checkOverload(paramData, current,
			        BizFlowGraphUtil.getUniqueKey(tableDefine.getEntityNumber(), businessKey))) {
			    break;
			}
            root = parent = createBillRelation(tableDefine.getEntityNumber(), businessKey, paramData.getEntityMap());
            // 添加每个父节点的下游节点，如果下游节点是两个单据的源单，两个父节点可以指向同一个下游节点
            clone = current.copy();
			parent.getTargets().add(clone);
			parent = initBillRelation(entry.getValue(), parent, roots, paramData);
			// Non-null means the parent had sources of its own and its tree was already added to
			// roots deeper in the recursion. Null means the parent tops its chain and is added
			// here. Example: for A -> B -> C with C the bill, B gets a copy of C and A a copy of
			// B; A has no sources, so A is added to roots and returned to B's level.
			if (parent != null) {
				root = parent;
			} else {
				roots.add(root);
			}
		}
		return root;
	}

	private void initAssistMapDatas(Map<String, List<BillRelation>> relationMap,
			Map<String, Set<String>> entityBillMap, List<BillRelation> relations) {
		// Visits every node of every tree depth first, including repeated copies of a bill, so
		// each copy is listed under its key.
		for (BillRelation relation : relations) {
			initAssistMapData(relationMap, entityBillMap, relation);
			initAssistMapDatas(relationMap, entityBillMap, relation.getTargets());
		}
	}

	private void initAssistMapData(Map<String, List<BillRelation>> relationMap,
			Map<String, Set<String>> entityBillMap, BillRelation relation) {
		String uniqueKey = relation.getUniqueKey();
		String entityNumber = relation.getEntityNumber();
		List<BillRelation> relations = relationMap.get(uniqueKey);
		if (relations == null) {
			relations = new ArrayList<>();
			relationMap.put(uniqueKey, relations);
		}
		relations.add(relation);

		Set<String> billIds = entityBillMap.get(entityNumber);
		if (billIds == null) {
			billIds = new HashSet<>();
			entityBillMap.put(entityNumber, billIds);
		}
		billIds.add(relation.getBusinessKey());
	}

	private void setBillRelationBillNo(Map<String, List<BillRelation>> relationMap,
			Map<String, Set<String>> entityBillMap) {
		// For each entity the bill number field is resolved once and all its bills' numbers are
		// read in one batch. Keys of the result are looked up as unique keys, and each number is
		// set on every copy of that bill.
		Set<String> entityNumbers = entityBillMap.keySet();
		Map<String, String> fieldMap = new HashMap<>(entityNumbers.size());
		BizFlowGraphUtil.initEntityBillNoField(fieldMap, entityNumbers);
		Set<String> billIds;
		String billNoField;
		Map<String, String> billNoMap;
		List<BillRelation> relations;
		for (Map.Entry<String, Set<String>> entry : entityBillMap.entrySet()) {
			String entityNumber = entry.getKey();
			billIds = entry.getValue();
			billNoField = fieldMap.get(entityNumber);
			billNoMap = new HashMap<>(billIds.size());
			BizFlowGraphUtil.initEntityBillNoMap(entityNumber, billIds, billNoField, billNoMap);
			for (Map.Entry<String, String> billEntry : billNoMap.entrySet()) {
				String uniqueKey = billEntry.getKey();
				relations = relationMap.get(uniqueKey);
				if (relations == null || relations.isEmpty()) {
					continue;
				}
				for (BillRelation relation : relations) {
					relation.setBillNo(billEntry.getValue());
				}
			}
		}
	}

	private void setBillRelationActInstId(Map<String, List<BillRelation>> relationMap,
			Map<String, Set<String>> entityBillMap) {
		// Keys of all entities are pooled into one query; the result pairs entity number with
		// business key, so an id shared by two entities still resolves to the right nodes.
		Set<String> businessKeys = new HashSet<>(16);
		for (Set<String> ids : entityBillMap.values()) {
			businessKeys.addAll(ids);
		}
		Map<String, Long> actInstMap = getActInstMap(businessKeys);
		// When no activity is found, no node gets an activity id.
		if ((actInstMap == null || actInstMap.isEmpty())) {
			return;
		}
		String uniqueKey;
		Long actInstId;
		List<BillRelation> relations;
		for (Map.Entry<String, Long> entry : actInstMap.entrySet()) {
			uniqueKey = entry.getKey();
			actInstId = entry.getValue();
			relations = relationMap.get(uniqueKey);
			if (relations == null || relations.isEmpty()) {
				continue;
			}
			for (BillRelation relation : relations) {
				relation.setActivityInstId(actInstId);
			}
		}
	}

    private Map<String, Long> getActInstMap(Set<String> businessKeys) {
        // Three sources are tried in turn, and the next is used only when the previous finds
        // nothing: circulation relations, then start signal activities recorded under the business
        // key, then start signal activities of historic processes whose business key matches. The
        // result stays null when all three are empty.
        Map<String, Long> actInstMap = null;
        WorkflowService wfService = (WorkflowService) ServiceFactory.getService(WorkflowService.class);
        RepositoryService service = wfService.getRepositoryService();
        HistoryService hiService = wfService.getHistoryService();

        // 先查流转关系
        QFilter[] filters = { new QFilter("businessKey", "in", businessKeys) };
        String fields = String.format("%s,%s,%s", "businesskey", "actinstid", "entitynumber");
        String orderBy = String.format("%s ASC", "businesskey");
        List<CirculateRelationEntity> relations = service.findEntitiesByFilters("wf_circulaterelation",
                filters, fields, orderBy);
        if (!relations.isEmpty()) {
            actInstMap = new HashMap<>(relations.size());
            // When a bill has several rows, the later put wins.
            for (CirculateRelationEntity relation : relations) {
    			actInstMap.put(BizFlowGraphUtil.getUniqueKey(relation.getEntityNumber(),
    			        relation.getBusinessKey()), relation.getActInstId());
    		}
            return actInstMap;
        }
        fields = String.format("%s,%s,%s,%s", "id", "businessKey", "createDate", "entitynumber");
        orderBy = String.format("%s ASC", "createDate");
        // Rows come oldest first by createDate, so for a bill with several start events the newest
        // id is kept.
        List<HistoricActivityInstanceEntity> entities = hiService.getHistoricActivityByBusinessKeysAndActType(
                businessKeys, "StartSignalEvent", fields, orderBy);
        if (!entities.isEmpty()) {
            actInstMap = new HashMap<>(entities.size());
            for (HistoricActivityInstanceEntity entity : entities) {
                actInstMap.put(BizFlowGraphUtil.getUniqueKey(entity.getEntityNumber(), entity.getBusinessKey()), entity.getId());
            }
        } else {
            // 从流程中查询，查流程记录的business key
            filters = new QFilter[] { new QFilter("businessKey", "in", businessKeys) };
            // Reuses the field list of the previous query.
            List<HistoricProcessInstanceEntity> processes = service.findEntitiesByFilters("wf_hiprocinst",
                    filters, fields, null);
            if (!processes.isEmpty()) {
                // Maps process instance id to business key, so activities found by process can be
                // traced back to their bill.
                Map<Long, String> procBillMap = new HashMap<>(processes.size());
                for (HistoricProcessInstanceEntity process : processes) {
                    procBillMap.put(process.getId(), process.getBusinessKey());
                }
                fields = String.format("%s,%s,%s,%s", "id", "processInstanceId",
                        "createDate", "entitynumber");
                List<HistoricActivityInstanceEntity> actInsts = hiService.getHistoricActivityByActivityType(
                        procBillMap.keySet(), "StartSignalEvent", fields, orderBy);
                if (!actInsts.isEmpty()) {
                    actInstMap = new HashMap<>(actInsts.size());
                    for (HistoricActivityInstanceEntity actInst : actInsts) {
                        // The activity's entity number and the process's business key together
                        // form the unique key.
                        String businessKey = procBillMap.get(actInst.getProcessInstanceId());
                        actInstMap.put(BizFlowGraphUtil.getUniqueKey(actInst.getEntityNumber(), businessKey), actInst.getId());
                    }
                }
            }
        }
		return actInstMap;
	}

	/**
	 * 加载其他单据流关系
	 *
	 * @param paramData
	 * @param relationMap
	 * @param entityBillMap
	 */
	private void loadOtherBillRelations(BOTPRelationParamData paramData,
			Map<String, List<BillRelation>> relationMap, Map<String, Set<String>> entityBillMap) {
		log.info(String.format("load DAP relation. entityNumber: %s, businessKey: %s", this.billEntityNumber, this.billPrimaryKey));
		// Each loader has its own try block, so a failure in one is logged, leaves the graph as
		// built, and does not stop the other.
		try {
			// 挂载智能财务关系
			initDAPRelations(relationMap, entityBillMap, paramData);
		} catch (Exception e) {
			log.error(WfUtils.getExceptionStacktrace(e));
		}
		try {
			initCardCustomRelation(relationMap, entityBillMap);
		} catch (Exception e) {
			log.error(WfUtils.getExceptionStacktrace(e));
		}
	}

	private List<BillRelation> getMergedRoots(List<BillRelation> roots) {
		// 保持根节点的相对位置
		Map<String, BillRelation> map = new LinkedHashMap<>(roots.size());
		BillRelation relation;
		BillRelation root;
		String id;
		for (BillRelation billRelation : roots) {
			root = billRelation;
			id = root.getUniqueKey();
			relation = map.get(id);
			if (relation == null) {
				relation = root;
				map.put(id, relation);
				continue;
			}
			mergeBillRelation(relation, root);
		}
		return new ArrayList<>(map.values());
	}

	private void mergeBillRelation(BillRelation relation, BillRelation another) {
		// Targets present in both nodes are merged recursively, and targets only in another are
		// appended. If either list is empty nothing changes, so another's targets are not carried
		// over when relation has none. Example: targets B,C and another's C,D give B,C,D with the
		// two Cs merged.
		List<BillRelation> targets = relation.getTargets();
		List<BillRelation> anotherTargets = another.getTargets();
		if (targets.isEmpty() || anotherTargets.isEmpty()) {
			return;
		}
		Map<String, BillRelation> relationTgtsMap = new HashMap<>(targets.size());
		for (BillRelation target : targets) {
			relationTgtsMap.put(target.getUniqueKey(), target);
		}
		Map<String, BillRelation> anotherTgtsMap = new HashMap<>(anotherTargets.size());
		for (BillRelation target : anotherTargets) {
			anotherTgtsMap.put(target.getUniqueKey(), target);
		}
		Sets.SetView<String> keys = Sets.intersection(relationTgtsMap.keySet(), anotherTgtsMap.keySet());
		if (!keys.isEmpty()) {
			for (String key : keys) {
				mergeBillRelation(relationTgtsMap.get(key), anotherTgtsMap.get(key));
			}
		}
		Sets.SetView<String> difference = Sets.difference(anotherTgtsMap.keySet(), relationTgtsMap.keySet());
		if (!difference.isEmpty()) {
			for (String key : difference) {
				targets.add(anotherTgtsMap.get(key));
			}
		}
	}

	/**
	 * The first root at the greatest depth is kept as it is, and each shallower root is placed
	 * under a chain of virtual nodes as long as its depth gap. Example: depths 3, 1, 2 put two
	 * virtual nodes above the second root and one above the third.
	 */
	private List<BillRelation> checkAndReplenishVirtualNode(List<BillRelation> roots) {
		// 计算各根节点的层级，层级不足的用虚拟节点补齐
		int size = roots.size();
		List<Integer> levels = new ArrayList<>(size);
		for (BillRelation root : roots) {
			levels.add(getLevel(root));
		}
		List<Integer> oriLevels = new ArrayList<>(size);
		oriLevels.addAll(levels);
		Collections.sort(levels);
		int maxLevel = levels.get(size - 1);
		// After sorting, an equal first and last value means every root already has the same
		// depth.
		if (levels.get(0) == maxLevel) {
			return roots;
		}
		List<BillRelation> datas = new ArrayList<>(size);
		// Virtual keys start at the current time in milliseconds and increase by one per node, so
		// keys created within one call all differ.
		long base = System.currentTimeMillis();
		// indexOf returns the first root with the greatest depth; other roots at that depth get a
		// gap of zero and are added unchanged.
		int index = oriLevels.indexOf(maxLevel);
		for (int i = 0; i < size; i++) {
			BillRelation root = roots.get(i);
			if (i == index) {
				datas.add(root);
				continue;
			}
			int len = maxLevel - oriLevels.get(i);
			if (len > 0) {
				BillRelation prev = null;
				BillRelation temp = null;
				BillRelation newRoot = new BillRelation();
				newRoot.setVirtual(true);
				newRoot.setUniqueKey(String.valueOf(base++));
				datas.add(newRoot);
				prev = newRoot;
				// The first virtual node already counts as one level, so len minus one more are
				// chained before the real root.
				for (int j = 1; j < len; j++) {
					temp = new BillRelation();
					temp.setVirtual(true);
					temp.setUniqueKey(String.valueOf(base++));
					prev.getTargets().add(temp);
					prev = temp;
				}
				prev.getTargets().add(root);
				continue;
			}
			datas.add(root);
		}
		return datas;
	}

	private int getLevel(BillRelation relation) {
		// Counts the nodes on the longest downward path: a leaf is 1, and A -> B -> C gives 3.
		// Sorting only serves to put the largest value last.
		List<BillRelation> targets = relation.getTargets();
		if (targets.isEmpty()) {
			return 1;
		}
		List<Integer> levels = new ArrayList<>(targets.size());
		for (BillRelation target : targets) {
			levels.add(getLevel(target));
		}
		if (levels.size() > 1) {
			Collections.sort(levels);
		}
		return levels.get(levels.size() - 1) + 1;
	}

	private void initDAPRelations(Map<String, List<BillRelation>> relationMap,
			Map<String, Set<String>> entityBillMap, BOTPRelationParamData paramData) {
		// Reuses the voucher id set already in the graph, so existing and new vouchers end up in
		// one entry.
		Set<String> vouchers = entityBillMap.get(ENTITYNUMBER_VOUCHER);
		if (vouchers == null) {
			vouchers = new HashSet<>(16);
		}
        // Entities whose bills can produce vouchers; only bills of those entities are queried.
        Set<String> entityNumbers = (Set) DispatchServiceHelper.invokeBizService("fi", "ai", "DapQueryDataService",
                "getCanBuildVoucherBillNames", new Object[0]);
        log.info(String.format("invoke fi-ai-DapQueryDataService-getCanBuildVoucherBillNames: %s", entityNumbers));
		List<BillRelation> relations;
        List<Long> businessKeys;
        List<BillRelation> voucherRels;
        List<BillRelation> rels;
        String voucherId;
        BillRelation voucher;
        String uniqueKey;
        for (Map.Entry<String, Set<String>> entityEntry : entityBillMap.entrySet()) {
			String entityNumber = entityEntry.getKey();
			if (!entityNumbers.contains(entityNumber) || entityEntry.getValue().isEmpty()) {
				continue;
			}
			businessKeys = BizFlowUtil.getLongBusinessKeys(entityEntry.getValue());
			Set<Long> ids = new HashSet<>(businessKeys.size());
			ids.addAll(businessKeys);
            // The result maps each bill id to the ids of its vouchers.
            Map<Long, Set<Long>> ret = (Map) DispatchServiceHelper.invokeBizService("fi", "ai", "DapQueryDataService",
                    "getVoucherInfofromBill", new Object[] { entityNumber, ids });
			if (ret == null || ret.isEmpty()) {
				continue;
			}
            log.info(String.format("invoke fi-ai-DapQueryDataService-getVoucherInfo: %s", ret.size()));
			for (Map.Entry<Long, Set<Long>> entry : ret.entrySet()) {  
				Long businessKey = entry.getKey();
				relations = relationMap.get(BizFlowGraphUtil.getUniqueKey(entityNumber, String.valueOf(businessKey)));
				Set<Long> voucherIds = entry.getValue();
				voucherRels = new ArrayList<>(voucherIds.size());
				for(Long id : voucherIds){
					voucherId = String.valueOf(id);
					// A voucher node is made per bill and voucher and registered under the
					// voucher's unique key, so later steps set its bill number and activity id.
					voucher = createBillRelation(ENTITYNUMBER_VOUCHER, voucherId, paramData.getEntityMap());
					uniqueKey = BizFlowGraphUtil.getUniqueKey(ENTITYNUMBER_VOUCHER, voucherId);
					rels = relationMap.get(uniqueKey);
					if (rels == null) {
						rels = new ArrayList<>();
						relationMap.put(uniqueKey, rels);
					}
					rels.add(voucher);
					voucherRels.add(voucher);
					vouchers.add(voucherId);
				}	
                // The same voucher node objects are added under every copy of the bill, so the
                // copies share them.
                for (BillRelation relation : relations) {
					relation.getTargets().addAll(voucherRels);
				}
			}	
		}
		// The put comes after the loop because adding a new key while iterating entityBillMap's
		// entry set would be a structural change during iteration. Storing the vouchers here lets
		// the later custom relation, bill number and activity id steps cover them.
		entityBillMap.put(ENTITYNUMBER_VOUCHER, vouchers);
	}

	protected BillRelation createBillRelation(String entityNumber, String businessKey,
			Map<String, String> entityMap) {
		// Every node starts with status complete. Its unique key is built from the same entity
		// number and business key pair that other steps pass to BizFlowGraphUtil.getUniqueKey when
		// looking nodes up.
		BillRelation data = new BillRelation();
		data.setEntityNumber(entityNumber);
		data.setBusinessKey(businessKey);
		data.setUniqueKey(entityNumber, businessKey);
		data.setEntityName(BizFlowUtil.getEntityName(entityMap, entityNumber));
		data.setStatus("complete");
		return data;
	}


    private void initCardCustomRelation(Map<String, List<BillRelation>> relationMap, Map<String, Set<String>> entityBillMap) {
        // Finds enabled relation models of any type other than botp and dap whose source or target
        // entity appears in the graph, then flags every node of each entity named on either side
        // of such a model.
        Set<String> entityNumbers = entityBillMap.keySet();
        WorkflowService workflowService = (WorkflowService) ServiceFactory.getService(WorkflowService.class);
        RepositoryService service = workflowService.getRepositoryService();
        QFilter[] filters = new QFilter[] {
                new QFilter("enable", "=", true),
                new QFilter("relationtype", "not in", new String[] { "botp", "dap" }),
                new QFilter("srcbill", "in", entityNumbers)
                        .or(new QFilter("targetbill", "in", entityNumbers)) };
        String fields = String.format("%s,%s", "srcbill", "targetbill");
        List<BillRelationModelEntity> relationModels = service.findEntitiesByFilters("bpm_billrelationmodel",
                filters, fields, null);
        if (relationModels.isEmpty()) {
            return;
        }
        Set<String> hasCustomRelationEntities = new HashSet<>(relationModels.size());
        for (BillRelationModelEntity relationModel : relationModels) {
            hasCustomRelationEntities.add(relationModel.getSrcbill());
            hasCustomRelationEntities.add(relationModel.getTargetbill());
        }
        // 标记卡片是否有自定义关联关系
        Set<String> ids;
        String uniqueKey;
        List<BillRelation> rels;
        for (Map.Entry<String, Set<String>> entry : entityBillMap.entrySet()) {
            String entity = entry.getKey();
            ids = entry.getValue();
            if (!hasCustomRelationEntities.contains(entity)) {
                continue;
            }
            for (String id : ids) {
                uniqueKey = BizFlowGraphUtil.getUniqueKey(entity, id);
                rels = relationMap.get(uniqueKey);
                for (BillRelation rel : rels) {
                    rel.setHasCustomRelation(true);
                }
            }
        }
    }

    /**
     * 初始化节点的追溯层级，并检查是否超出最大追溯层级
     * @param paramData
     * @return true：超出最大层级，否则false
     */
	protected boolean checkOverload(BOTPRelationParamData paramData, BillRelation current, String uniqueKey) {
        // 默认：单据下钻时第0级 为最上游, 单据上采时第0级 为最下游
        int preLevel = paramData.getBillLevel(current.getUniqueKey());
        int level = preLevel + 1;
        if (level > paramData.getMaxLevel() || paramData.getLevelCount(level) >= paramData.getLevelMaxCount()) {
            // 限制查询条件: 1. 控制层级;
            // 2. 控制每个层级上的单据数量
            paramData.setTip(ResManager.loadKDString("数据量已超过最大限制，仅展示部分数据。", "BusinessKeyRelationGraphProvider_1", "bos-wf-engine"));
            return true;
        }
        paramData.setBillLevel(uniqueKey, level);
        paramData.increaseLevelCount(level);
        return false;
	}

	protected TableDefine getTableDefine(Long mainTableId) {
		// 缓存本次请求已加载的表定义
		TableDefine tableDefine = tableDefineMap.get(mainTableId);
		if (tableDefine == null) {
			tableDefine = ConvertMetaServiceHelper.loadTableDefine(mainTableId);
			tableDefineMap.put(mainTableId, tableDefine);
		}
		return tableDefine;
	}

}
