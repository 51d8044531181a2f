/*
 * Turns a list of bill relation trees into a laid-out BPMN diagram. Cyclic input is rejected, and
 * several roots are hung under one virtual root. A breadth-first pass then creates a card element
 * per relation and a sequence flow per edge, and records nodes reached from several upstreams.
 * Same-entity siblings on a crowded layer are then merged into stacked nodes, back edges are cut,
 * and positions are computed recursively from the root along a main axis and a cross axis that
 * subclasses map to x or y. Join nodes are re-centred, virtual entries are dropped, then icons and
 * card data are attached; relMap, keyed by unique key, is the registry every stage reads and
 * rewrites.
 */
package kd.bos.workflow.bizflow.graph.render;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Queue;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.workflow.bizflow.graph.model.BillCardData;
import kd.bos.workflow.bizflow.graph.model.BillCardPlugin;
import kd.bos.workflow.bizflow.graph.model.BillRelation;
import kd.bos.workflow.bizflow.graph.model.BillRelationGraphData;
import kd.bos.workflow.bizflow.graph.model.BillTypeInfo;
import kd.bos.workflow.bizflow.graph.model.CardBillInfo;
import kd.bos.workflow.bizflow.graph.model.StackedBillCardData;
import kd.bos.workflow.bizflow.graph.model.StackedBillRelation;
import kd.bos.workflow.bizflow.graph.util.BizFlowGraphUtil;
import kd.bos.workflow.bpmn.graph.model.GraphIcon;
import kd.bos.workflow.bpmn.model.BpmnModel;
import kd.bos.workflow.bpmn.model.FlowElement;
import kd.bos.workflow.bpmn.model.FlowNode;
import kd.bos.workflow.bpmn.model.GraphicInfo;
import kd.bos.workflow.bpmn.model.GraphicOffset;
import kd.bos.workflow.bpmn.model.Process;
import kd.bos.workflow.bpmn.model.SequenceFlow;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.extitf.ExternalInterfaceUtil;
import kd.bos.workflow.engine.impl.persistence.entity.design.ModelType;

/**
 * Template for the layout pipeline; concrete subclasses fix the orientation by implementing the
 * axis accessors, node sizes and icon offsets declared abstract at the end.
 */
public abstract class AbstractBillRelationGraphRender implements IBillRelationGraphRender {
	/**
	 * Shape identifiers given to GraphIcon for completed push flows, in-progress push flows and
	 * the current-bill marker.
	 */
	private final static String FLOW_TIPS_COMPLETEICON = "ierp.billrelation.IconComplete";
	private final static String FLOW_TIPS_UNDERWAYICON = "ierp.billrelation.IconUnderway";
	private final static String CURRENTNODE_SIGN_ICON = "ierp.billrelation.Location";
	/**
	 * Created from the runtime class, so log lines carry the concrete subclass name.
	 */
	protected Log logger = LogFactory.getLog(this.getClass());

	/**
	 * Gap between neighbouring cards on the cross axis, returned by getSpace unless a subclass
	 * overrides it.
	 */
	protected static final int DEFAULT_SPACE = 20; // 单据间距默认值
	/**
	 * Set from the parent's coordinates through getLocationX/getLocationY each time
	 * calculateChildrenLocation lays out a group of children, so they change during every layout
	 * pass.
	 */
	protected int locX, locY; // 全局坐标
	/**
	 * A layer is considered for stacking only when it holds at least this many relations, and an
	 * entity group inside it is stacked only when it also reaches this count; with a limit of 3,
	 * three sibling bills of one entity become one stacked card.
	 */
	protected int stackLimit; // 多节点堆叠限制数量
	/**
	 * When true, a stackable entity group is split again by bill type and each type forms its own
	 * stack.
	 */
	protected boolean enableBillType;

	public AbstractBillRelationGraphRender(int stackLimit, boolean enableBillType) {
		this.stackLimit = stackLimit;
		this.enableBillType = enableBillType;
	}
	
	/**
	 * Passes a null link entity number, so the highlight key is built by getUniqueKey from the
	 * business key alone.
	 */
	@Deprecated
	@Override
	public BillRelationGraphData getBillRelationModel(List<BillRelation> billRelations, String highLightBusinessKey,
			String appId) {
		return getBillRelationModel(billRelations, null, highLightBusinessKey, appId);
	}

	/**
	 * The order of stages matters: stacking disconnects the flows created by initRelationAndModel,
	 * cycle breaking must finish before the recursive layout, the root needs a position before its
	 * children are placed, and virtual entries must leave relMap before plugins and card data are
	 * looked up. Returns null for an empty list, and a graph holding only a tip when the input has
	 * a cycle.
	 */
	@Override
	public BillRelationGraphData getBillRelationModel(List<BillRelation> billRelations, final String linkEntityNumber,
			String highLightBusinessKey, String appId) {

		if (billRelations.isEmpty()) {
			return null;
		}

		BillRelationGraphData graphData = new BillRelationGraphData();
		BpmnModel bpmnModel = BizFlowGraphUtil.createBpmnModel(ModelType.BizFlow.name(), "bill_circulaterelation");
		graphData.setBpmnModel(bpmnModel);

		// The check runs on the raw input before any element is created, so a cyclic input yields
		// an empty model carrying only the tip message.
		if (hasCycle(billRelations)) {
			graphData.setTip(ResManager.loadKDString("单据关系图数据中存在环路，请检查数据是否正确。", "AbstractBillRelationGraphRender_5",
					"bos-wf-engine", new Object[0]));
			return graphData;
		}

		BillRelation root = createRoot(billRelations);

		// The queue starts with the real or virtual root; relMap is filled in poll order, and
		// recalculates collects the keys of nodes that several upstreams point to, in discovery
		// order.
		Queue<BillRelation> queue = new LinkedList<BillRelation>();
		queue.offer(root);
		Map<String, BillRelation> relMap = new HashMap<>();
		Set<String> recalculates = new LinkedHashSet<String>();
		initRelationAndModel(bpmnModel, queue, relMap, recalculates);
		mergeRelationForStacking(bpmnModel, root, relMap, recalculates);

		// Edges that point back to a node still on the depth-first path are removed, so the
		// recursive layout below always reaches leaves.
		checkAndBreakCycle(root, relMap, bpmnModel.getMainProcess(), new HashMap<String, Boolean>(relMap.size()));

		setRootLocation(root);

		// Shared across the whole recursive walk, so a node reachable from several parents is
		// placed only on its first visit.
		Set<String> parentKeys = new HashSet<>();
		calculateLocation(bpmnModel, root, relMap, parentKeys);
		// A failure while re-centring joins is only logged; the graph then keeps the positions
		// from calculateLocation.
		try {
			recalculateLocations(bpmnModel, relMap, recalculates);
		} catch (Exception e) {
			logger.warn(WfUtils.getExceptionStacktrace(e));
		}
		// Virtual roots must be gone before plugin lookup and card filling, otherwise they would
		// be grouped and given card data like real bills.
		removeVirtualBillRelation(relMap);
		Map<String, BillCardPlugin> billPluginMap = getBillCardPlugin(relMap);
		// The highlight key is composed the same way as relation keys, so getCurrentBillRelation
		// can match it by plain equality.
		addIconToElement(bpmnModel, relMap, billPluginMap, BizFlowGraphUtil.getUniqueKey(linkEntityNumber, highLightBusinessKey));
		setCardCustomData(graphData, relMap, billPluginMap, appId);

		return graphData;
	}

	/**
	 * Removes through the iterator so the map can be changed during iteration without a
	 * ConcurrentModificationException.
	 */
	private void removeVirtualBillRelation(Map<String, BillRelation> relMap) {
		Iterator<Entry<String, BillRelation>> iterator = relMap.entrySet().iterator();
		while(iterator.hasNext()) {
			Entry<String, BillRelation> entry = iterator.next();
			if (entry.getValue().isVirtual()) {
				iterator.remove();
			}
		}
	}
	
	/**
	 * Collects leaves depth-first, skipping shadow copies so a joined node's subtree is counted
	 * once. Example: A targets B and C, and B targets D, so the result is [D, C]. When the node
	 * has no targets its own (empty) target list object is returned, not a new list.
	 */
	protected List<BillRelation> getLeafChildren(BillRelation root) {
		List<BillRelation> targetRels = root.getTargets();
		if (targetRels.isEmpty()) {
			return targetRels;
		}
		List<BillRelation> leafRels = new ArrayList<>();
		for(BillRelation relation : targetRels) {
			if (relation.isShadow()) {
				continue;
			}
			if (relation.getTargets().isEmpty() ) {
				leafRels.add(relation);
			} else {
				leafRels.addAll(getLeafChildren(relation));
			}
		}
		return leafRels;
	}
	
	/**
	 * A single relation becomes the root itself; several relations get a virtual parent. Every
	 * input relation is flagged as root either way, but the virtual parent is not.
	 */
	protected BillRelation createRoot(List<BillRelation> billRelations) {
		BillRelation root = null;

		if (billRelations.size() == 1) {
			root = billRelations.get(0);
			root.setRoot(true);
		} else {
			root = createVirtualRoot(billRelations);
			for(BillRelation billRel : billRelations) {
				billRel.setRoot(true);
			}
		}
		return root;
	}

	/**
	 * Centres the graph inside a fixed default box of 826 by 1169 using the extent the subclass
	 * reports; for a width of 400 the root x is (826 - 400) / 2 = 213.
	 */
	protected void setRootLocation(BillRelation root) {
		int width = this.getGraphWidth(root);
		int height = this.getGraphHeight(root);
		root.setX(this.getRootLocationX(root, width, 826));
		root.setY(this.getRootLocationY(root, height, 1169));
	}

	protected int getRootLocationX(BillRelation root, int width, int defaultWidth) {

		// The virtual root is never drawn, so it is moved back by one card width (216, the width
		// createGraphicInfo uses) plus the node spacing, which puts its first real layer where a
		// single root would sit. With width 400 and a spacing of 60 the result is 213 - 276 = -63.
		int location = (defaultWidth - width) / 2;
		if (root.isVirtual()) {
			location = location - (216 + this.getNodeSpacing());
		}

		return location;
	}

	protected int getRootLocationY(BillRelation root, int height, int defaultHeight) {
		int location = (defaultHeight - height) / 2;

		if (root.isVirtual()) {
			// Same shift on the other axis, using the card height 132 set in createGraphicInfo.
			location = location - (132 + this.getNodeSpacing());
		}

		return location;
	}

	protected BillRelation createVirtualRoot(List<BillRelation> targets) {
		BillRelation vRoot = new BillRelation();
		vRoot.setVirtual(true);
		// The literal key "000" is what createStackedElement tests to tell this root apart from
		// other virtual sources.
		vRoot.setUniqueKey("000");
		vRoot.setTargets(targets);
		return vRoot;
	}

	/**
	 * Breadth-first pass that gives each polled relation a card element and connects it to the
	 * sources recorded for it by earlier polls. A target already queued or handled is not enqueued
	 * again; it is treated as a join instead. The upstream key goes into joinRelationMap and the
	 * target key into recalculates, and the missing flows are added later by
	 * replenishSequenceFlow.
	 */
	protected void initRelationAndModel(BpmnModel bpmnModel, Queue<BillRelation> queue, Map<String, BillRelation> relMap,
			Set<String> recalculates) {

		// Counts polls, including the virtual root's, and feeds createElementId so each element
		// gets a distinct id in poll order.
		int index = 1;
		Process process = bpmnModel.getMainProcess();
		String pNumber = process.getNumber();
		
		// 处理循环点的数据(目前为多条流程引向同一个节点)
		Set<String> handledSet = new HashSet<String>(16);
		Map<String, List<String>> joinRelationMap = new HashMap<String, List<String>>(16);
		
		while (!queue.isEmpty()) {

			BillRelation relation = queue.poll();
			// Marking the key as handled here is what turns a later edge to the same key into a
			// join instead of a second visit.
			handledSet.add(relation.getUniqueKey());
			// Only the first object seen for a key is registered; a later object with the same key
			// is processed but relMap keeps pointing at the first.
			BillRelation oriRelation = relMap.get(relation.getUniqueKey());
			if (oriRelation == null) {
				relMap.put(relation.getUniqueKey(),relation);
			}
			String elementId = "billCard";
			FlowElement ele = BizFlowGraphUtil.createFlowElement(bpmnModel, elementId,
					BizFlowGraphUtil.createElementId(pNumber, elementId, index));
			
			relation.setSelf(ele);
			// The virtual root still gets an element so children can reference it, but it is not
			// added to the process and so is never drawn.
			if (!relation.isVirtual()) {
				process.addFlowElement(ele);
			}
			List<BillRelation> sources = relation.getSources();
			// Sources were appended by earlier polls; children of the virtual root have it as
			// their first source and get no incoming flow.
			if (!sources.isEmpty() && !sources.get(0).isVirtual()) {
				for(BillRelation billRelation : sources) {
					FlowElement source = billRelation.getSelf();
					SequenceFlow seqFlow = this.createSequenceFlow(bpmnModel, source, ele);
					BizFlowGraphUtil.addFlowInProcessAndConnect(relMap, process, billRelation, seqFlow, relation);
				}
			}
			
			// Joins recorded before this node was polled are completed now, and the list is
			// cleared so the pass after the loop does not add the same flows twice.
			List<String> uniqueKeys = joinRelationMap.get(relation.getUniqueKey());
			if (uniqueKeys != null) {
				replenishSequenceFlow(bpmnModel, relMap, process, relation, sources, uniqueKeys);
				uniqueKeys.clear();
				try {
					reorderBeJoinedElements(relation);
				} catch (Exception e) {
					logger.warn(WfUtils.getExceptionStacktrace(e));
				}
			}
			
			List<BillRelation> targetRels = relation.getTargets();
			int size = targetRels.size();
			for (int i = 0; i < size; i++) {
				BillRelation targetRel = targetRels.get(i);
				// Appending the current node as a source here is what lets the target build its
				// incoming flows when it is polled.
				targetRel.getSources().add(relation);
				// Queue.contains scans the queue linearly, so this test costs time proportional to
				// the queue length for every edge.
				if (!queue.contains(targetRel) && !handledSet.contains(targetRel.getUniqueKey())) {
					queue.add(targetRel);
				} else {
					// 由于在处理当前节点前流程已处理到上一节点，已存在引向当前节点的流程，需补全缺失的流程
					uniqueKeys = joinRelationMap.get(targetRel.getUniqueKey());
					if (uniqueKeys == null) {
						// targetRel所有的流程都需要重新计算位置
						recalculates.add(targetRel.getUniqueKey());
						joinRelationMap.put(targetRel.getUniqueKey(), uniqueKeys = new ArrayList<>());
					}
					if (!uniqueKeys.contains(relation.getUniqueKey())) {
						uniqueKeys.add(relation.getUniqueKey());
					}
				}
			}
			index++;
		}

		// Joins found after their target had already been polled were never completed inside the
		// loop, so they are replenished here.
		if (!joinRelationMap.isEmpty()) {
			Iterator<Entry<String, List<String>>> iterator = joinRelationMap.entrySet().iterator();
			while(iterator.hasNext()) {
				Entry<String, List<String>> entry = iterator.next();
				BillRelation billRelation = relMap.get(entry.getKey());
				List<BillRelation> sources = billRelation.getSources();
				List<String> uniqueKeys = entry.getValue();
				if (uniqueKeys != null && !uniqueKeys.isEmpty()) {
					replenishSequenceFlow(bpmnModel, relMap, process, billRelation, sources, uniqueKeys);
				}
			}
		}
	}

	/**
	 * Completes a join. The recorded upstreams are merged into the shared source list, then each
	 * upstream's own copy of the joined relation is turned into a shadow that shares its element,
	 * sources and targets. Width and leaf calculations skip shadows, so the subtree is measured
	 * once. Flows are created only between non-virtual ends.
	 */
	private void replenishSequenceFlow(BpmnModel bpmnModel, Map<String, BillRelation> relMap, Process process,
			BillRelation billRelation, List<BillRelation> sources, List<String> uniqueKeys) {

		for(String uniqueKey : uniqueKeys) {
			BillRelation sourceRel = relMap.get(uniqueKey);
			if (!sources.contains(sourceRel)) {
				sources.add(sourceRel);
			}
		}
		for(String uniqueKey : uniqueKeys) {
			BillRelation sourceRel = relMap.get(uniqueKey);
			List<BillRelation> relList = sourceRel.getTargets();
			// Finds the entry in the upstream's targets that equals the joined relation; nothing
			// changes for an upstream whose targets do not contain it.
			int index = relList.indexOf(billRelation);
			if (index > -1) {
				BillRelation target = relList.get(index);
				target.setShadow(true);
				target.setSelf(billRelation.getSelf(relMap));
				target.setSources(sources);
				target.setTargets(billRelation.getTargets());
			}
			
			if (!sourceRel.isVirtual() && !billRelation.isVirtual()) {
				SequenceFlow seqFlow = this.createSequenceFlow(bpmnModel, sourceRel.getSelf(relMap), billRelation.getSelf(relMap));
				BizFlowGraphUtil.addFlowInProcessAndConnect(relMap, process, sourceRel, seqFlow, billRelation);
			}
		}
	}

	/**
	 * Moves the upstreams of a join next to each other under their common parent so they are laid
	 * out side by side. It applies only when the join has at least two sources, each with exactly
	 * one target, and the later sources all share the first source's first upstream. Example: S
	 * targets [A, X, B] and A, B both lead only to J; B is removed and reinserted after A, giving
	 * [A, B, X].
	 */
	private void reorderBeJoinedElements(BillRelation beJoinedEle) {

		// 只处理来自同一上游且各自只有一个下游的多个节点
		List<BillRelation> sources = beJoinedEle.getSources();
		int size = sources.size();
		if (size < 2) {
			return;
		}
		for(BillRelation relation : sources) {
			if (relation.getTargets().size() != 1) {
				return;
			}
		}
		BillRelation first = sources.get(0);
		List<BillRelation> firstSources = first.getSources();
		if (firstSources.isEmpty()) {
			return;
		}
		BillRelation second = null;
		BillRelation src = firstSources.get(0);
		List<BillRelation> secondSources = null;
		for (int i = 1; i < size; i++) {
			second = sources.get(i);
			secondSources = second.getSources();
			// Any source with a different or missing single upstream ends the method without
			// changes.
			if (secondSources == null || secondSources.size() != 1 || !secondSources.get(0).equals(src)) {
				return;
			}
		}
		
		List<BillRelation> srcTargets = src.getTargets();
		int index = srcTargets.indexOf(first);
		
		for (int i = 1; i < size; i++) {
			BillRelation next = sources.get(i);
			srcTargets.remove(next);
			index += 1;
			srcTargets.add(index, next);
		}
	}

	/**
	 * Writes the card properties into the element's data map. Without permission only the title
	 * and lock flags are set; with permission the bill identifiers are always set, and name,
	 * department and status only when the bill was loaded.
	 */
	protected void setElementDatas(BillRelation relation, Map<String, BillRelation> relMap , CardBillInfo info) {
		DynamicObject bill = info.getBill();
		Map<String, Object> props = relation.getSelf(relMap).getDatas();
		props.put("title", relation.getEntityName());
		if (!info.isHasPermission()) {
			this.setPermissionProperties(props);
		} else {
			props.put("subtitle", relation.getBillNo());
			props.put("businessKey", relation.getBusinessKey());
			props.put("entityName", relation.getEntityName());
			props.put("entityNumber", relation.getEntityNumber());
			props.put("activityInstId", relation.getActivityInstId());
			props.put("hasCustomRelation", relation.isHasCustomRelation());
			BillCardData cardData = relation.getCardData();
			if (bill != null) {
				cardData.setBill(bill);
				cardData.addCanNotReadFields(info.getCanNotReadFields());
				setBillCardFieldValue(props, cardData);
			}
		}
	}

	/**
	 * Marks a card as locked and sets the localized tip shown in place of its content.
	 */
	private void setPermissionProperties(Map<String, Object> props) {
		props.put("lock", Boolean.TRUE);
		props.put("lockTip", ResManager.loadKDString("无查看权限", "AbstractBillRelationGraphRender_2", "bos-wf-engine",
				new Object[0]));
	}

	/**
	 * Fills a stacked card from the infos of its member bills. Each business key is looked up with
	 * the stack's entity number; readable, loaded bills are added to the card data and to busKeys.
	 * Example: three keys, one unreadable and two loaded, give a subtitle count of 2 and a
	 * businessKeysMap entry listing those two keys under the stack's element id.
	 */
	protected void setStackedElementDatas(StackedBillRelation stackedRelation, Map<String, BillRelation> relMap,
			Map<String, CardBillInfo> billMap, BillRelationGraphData graphData) {
		Map<String, Object> props = stackedRelation.getSelf(relMap).getDatas();
		List<String> billBusNos = stackedRelation.getStackedBusKeys();
		props.put("title", stackedRelation.getEntityName());

		boolean hasPermission = false;
		CardBillInfo info = null;
		List<String> busKeys = new ArrayList<>(billBusNos.size());
		StackedBillCardData cardData = stackedRelation.getCardData();

		for (String busKey : billBusNos) {
			info = billMap.get(BizFlowGraphUtil.getUniqueKey(stackedRelation.getEntityNumber(), busKey));
			
			// Keys without an info are skipped and count neither for permission nor for the card.
			if (info == null) {
				continue;
			}
			if (info.isHasPermission() && info.getBill() != null) {
				busKeys.add(busKey);
				cardData.addBill(info.getBill());
				cardData.addCanNotReadFields(info.getCanNotReadFields());
			}
			// Permission is granted to the stack as soon as any member info allows reading.
			if (!hasPermission) {
				hasPermission = info.isHasPermission();
			}
		}

		if (!hasPermission) {
			this.setPermissionProperties(props);
		} else if (cardData.getCount() > 0) {
			props.put("subtitle", String.format(
					ResManager.loadKDString("查看%s条单据", "AbstractBillRelationGraphRender_1", "bos-wf-engine", new Object[0]),
					cardData.getCount()));
			props.put("entityNumber", stackedRelation.getEntityNumber());
			props.put("itemId", stackedRelation.getResourceId(relMap));
			props.put("isStacked", true);
			graphData.getBusinessKeysMap().put(stackedRelation.getResourceId(relMap), busKeys);
			setBillCardFieldValue(props, cardData);
		} else {
			// Readable but with no loaded bill, the card keeps only its title and the case is
			// logged.
			this.logger.info(String.format("The card %s (%s) has no data and may have been deleted.",
					stackedRelation.getResourceId(relMap), stackedRelation.getBusinessKey()));
		}
	}

	/**
	 * Shared by plain and stacked cards; values come from whichever bill data the card holds.
	 */
	private void setBillCardFieldValue(Map<String, Object> props, BillCardData cardData) {
		props.put("name", cardData.getName());
		props.put("department", cardData.getDepartment());
		props.put("status", cardData.getStatus());
	}

	/**
	 * Groups relations into layers by breadth-first order from the root, then stacks same-entity
	 * groups in layers that reach stackLimit. Merged members other than each stack's first are
	 * removed from relMap, recalculates and the layer sets. Stacks with several sources are queued
	 * for re-centring, and finally any key sitting in a layer of two or more non-virtual nodes is
	 * dropped from recalculates.
	 */
	protected void mergeRelationForStacking(BpmnModel bpmnModel, BillRelation root, Map<String, BillRelation> relMap,
			Set<String> recalculates) {

		Set<BillRelation> luc = new HashSet<BillRelation>(32);
		Map<String, Integer> relationLayerMap = new HashMap<>(relMap.size());
		luc.add(root);
		List<Set<BillRelation>> layeredRelations = new ArrayList<Set<BillRelation>>(32);
		Set<BillRelation> position = new LinkedHashSet<BillRelation>();
		position.add(root);
		layeredRelations.add(position);

		Set<BillRelation> beforePosition = position;
		// Stops at the first layer that contributes no relation not already seen, so a relation
		// appears only in the earliest layer that reaches it.
		while (!(position = getNextLayerRelations(beforePosition, luc)).isEmpty()) {
			layeredRelations.add(position);
			beforePosition = position;
		}
		luc.clear();
		int size = layeredRelations.size();

		// 多节点堆叠，相同上游只保留第一个，删除多余的分支
		Set<String> removeIds = new HashSet<String>(16);
		// 创建成功的堆叠节点
		List<StackedBillRelation> stackedRelations = new ArrayList<StackedBillRelation>(16);
		// Example with stackLimit 3: a layer holding three relations of entity P and one of entity
		// Q yields one stack for P while Q stays a plain card.
		for (int i = 0; i < size; i++) {
			Set<BillRelation> relations = layeredRelations.get(i);
			if (relations.size() >= this.stackLimit) {
				Map<String, List<BillRelation>> sameLevelRelations = new LinkedHashMap<>();
				List<BillRelation> rels;
				for(BillRelation relation : relations) {
					// Layers are recorded only for relations in layers big enough to stack, which
					// is exactly where removeIds can come from.
					relationLayerMap.put(relation.getUniqueKey(), Integer.valueOf(i));
					
					String entityNumber = relation.getEntityNumber();
					// Relations without an entity number, such as the virtual root, never take
					// part in stacking.
					if (entityNumber == null) {
						continue;
					}
					rels = sameLevelRelations.get(entityNumber);
					if (rels == null) {
						rels = new ArrayList<>();
						sameLevelRelations.put(entityNumber, rels);
					}
					rels.add(relation);
				}
				
				for (Entry<String, List<BillRelation>> entry : sameLevelRelations.entrySet()) {
					rels = entry.getValue();
					if (rels.size() < this.stackLimit) {
						continue;
					}
					String entityNumber = entry.getKey();
					if (this.enableBillType) {
						stackedRelations.addAll(createStackedElementByBillType(entityNumber, bpmnModel, relMap, removeIds, rels));
					} else {
						StackedBillRelation stackedRelation = createStackedElement(bpmnModel, relMap, removeIds, rels);
						stackedRelations.add(stackedRelation);
					}
				}
			}
		}

		// Each merged key is removed from relMap and recalculates and also from its layer set, so
		// the multi-node-layer check below counts only relations that still exist.
		for (String id : removeIds) {// 删除被堆叠节点
			relMap.remove(id);
			recalculates.remove(id);
			Integer layrIndex = relationLayerMap.get(id);
			if (layrIndex != null) {
				Set<BillRelation> rels = layeredRelations.get(layrIndex.intValue());
				Iterator<BillRelation> relIt = rels.iterator();
				while (relIt.hasNext()) {
					BillRelation rel = relIt.next();
					if (id.equals(rel.getUniqueKey())) {
						relIt.remove();
					}
				}
			}
		}

		relationLayerMap.clear();

		for (StackedBillRelation stackedRelation : stackedRelations) { // 添加堆叠节点
			relMap.put(stackedRelation.getUniqueKey(), stackedRelation);
			// A stack with several upstreams is a join and needs re-centring like any other.
			if (stackedRelation.getSources().size() > 1) {
				recalculates.add(stackedRelation.getUniqueKey());
			}
		}

		// 如果在该层已经有分支节点，当前曾节点至少没有位置移动需求
		Iterator<String> iterator = recalculates.iterator();
		while (iterator.hasNext()) {
			String id = iterator.next();
			if (isRecalculatedNodeInTheMultiNodeLayer(id, layeredRelations)) {
				iterator.remove();
			}
		}
	}

	/**
	 * True when the id matches a non-virtual relation in some layer holding at least two
	 * relations; a null id never matches.
	 */
	private boolean isRecalculatedNodeInTheMultiNodeLayer(String id, List<Set<BillRelation>> layeredRelations) {
		for(Set<BillRelation> rels : layeredRelations) {
			if (rels.size() < 2) {
				continue;
			}
			for (BillRelation relation : rels) {
				if (relation.isVirtual()) {
					continue;
				}
				if (id == null || !id.equals(relation.getUniqueKey())) {
					continue;
				}
				return true;
			}
		}
		return false;
	}

	/**
	 * 获取下推关联单据
	 * 
	 * @param parents
	 * @param group
	 * @return
	 */
	private Set<BillRelation> getNextLayerRelations(Set<BillRelation> parents, Set<BillRelation> group) {
		Set<BillRelation> relations = new LinkedHashSet<BillRelation>(16);
		for (BillRelation folder : parents) {
			List<BillRelation> folders = folder.getTargets();
			for (BillRelation relation : folders) {
				if (group.add(relation)) {
					relations.add(relation);
				}
			}
		}
		return relations;
	}

	/**
	 * Splits one entity group by bill type. If no grouping comes back, all bills are stacked
	 * together. Types with fewer than stackLimit bills are left as plain cards, and each remaining
	 * type becomes a stack titled and laid out with that type's name and layout.
	 */
	private List<StackedBillRelation> createStackedElementByBillType(String entityNumber,  BpmnModel bpmnModel,
			Map<String, BillRelation> relMap, Set<String> removeIds, List<BillRelation> relations) {
		List<StackedBillRelation> stackedRelations = new ArrayList<>(16);
		
		Map<String, BillRelation> relDataMap = new HashMap<>(relations.size());
		List<String> busNums = new ArrayList<>(relations.size());
		for(BillRelation relation : relations) {
			busNums.add(relation.getBusinessKey());
			relDataMap.put(relation.getUniqueKey(), relation);
		}
		Map<Long, List<String>> groupedMap = BizFlowGraphUtil.groupBillsByBillType(entityNumber, busNums);
		if (groupedMap == null || groupedMap.isEmpty()) { // 没有单据类型分组，直接堆叠所有单据
			stackedRelations.add(createStackedElement(bpmnModel, relMap, removeIds, relations));
			return stackedRelations;
		}

		Map<Long, BillTypeInfo> typeInfoMap = BizFlowGraphUtil.getBillTypeInfos(groupedMap.keySet());
		BillTypeInfo billType = null;
		StackedBillRelation stackedRelation = null;
		for (Entry<Long, List<String>> entry : groupedMap.entrySet()) {
			Long typeId = entry.getKey();
			billType = typeInfoMap.get(typeId);
			List<String> billNumbers = entry.getValue();
			if (billNumbers.size() < this.stackLimit) {
				continue;
			}
			List<BillRelation> rels = new ArrayList<>(billNumbers.size());
			for(String billNumber : billNumbers) {
				String uniqueKey = BizFlowGraphUtil.getUniqueKey(entityNumber, billNumber);
				// The lookup succeeds only when a relation's unique key equals
				// getUniqueKey(entityNumber, businessKey).
				rels.add(relDataMap.get(uniqueKey));
			}
			stackedRelation = createStackedElement(bpmnModel, relMap, removeIds, rels);
			stackedRelation.setLayoutFormId(billType.getLayout());
			stackedRelation.setEntityName(billType.getName());
			stackedRelations.add(stackedRelation);
		}
		return stackedRelations;
	}

	

	
	/**
	 * 创建多节点堆叠
	 * 
	 * @param bpmnModel
	 * @param relMap
	 * @param removeIds
	 * @param relations
	 */
	private StackedBillRelation createStackedElement(BpmnModel bpmnModel, Map<String, BillRelation> relMap,
			Set<String> removeIds, List<BillRelation> relations) {
		Process process = bpmnModel.getMainProcess();
		FlowNode stackedTask = BizFlowGraphUtil.createStackedTask(bpmnModel, "bill_circulaterelation");
		
		// The group's first member decides whether the stack is virtual; a virtual stack is not
		// added to the process.
		boolean isVirtual = relations.get(0).isVirtual();
		if (!isVirtual) {
			process.addFlowElement(stackedTask);
		}
		
		// Holds the value returned by the first disconnect; the reconnection loop passes it as the
		// starting position and increments it for each source.
		int index = -1;
		Set<BillRelation> sources = new HashSet<>();
		Set<BillRelation> targets = new HashSet<>();
		
		List<BillRelation> virtualSources = new ArrayList<>(relations.size());
		int size = relations.size();
		for (int i = 0; i < size; i++) {
			BillRelation relation = relations.get(i);
			// The loops below iterate over copies because each disconnectRelation call may change
			// the member's live source and target lists.
			List<BillRelation> sourceRels = new ArrayList<>(relation.getSources().size());
			sourceRels.addAll(relation.getSources());
			for(BillRelation source : sourceRels) {
				if (index == -1) {
					index = BizFlowGraphUtil.disconnectRelation(relMap, process, relation, source, true);
				} else {
					BizFlowGraphUtil.disconnectRelation(relMap, process, relation, source, true);
				}
				// Virtual sources other than the root "000" are collected and stacked recursively
				// into their own virtual stack.
				if (!"000".equals(source.getUniqueKey()) && source.isVirtual()) {
					virtualSources.add(source);
					continue;
				}
				sources.add(source);
			}
			sourceRels = new ArrayList<>(relation.getTargets().size());
			sourceRels.addAll(relation.getTargets());
			for (BillRelation target : sourceRels) {
				targets.add(target);
				BizFlowGraphUtil.disconnectRelation(relMap, process, relation, target, false);
			}
			// The first member of a non-virtual group is kept out of removeIds; every other member
			// is removed from relMap later.
			if (i != 0 || isVirtual) {
				removeIds.add(relation.getUniqueKey());
			}

			for(SequenceFlow flow : relation.getSrcFlows()) {
				process.removeFlowElement(flow.getId());
			}
			for(SequenceFlow flow : relation.getTgtFlows()) {
				process.removeFlowElement(flow.getId());
			}
			process.removeFlowElement(relation.getResourceId(relMap));
		}

		StackedBillRelation stacked = BizFlowGraphUtil.createStackedBillRelation(stackedTask, relations);
		relMap.put(stacked.getUniqueKey(), stacked);
		
		if (!virtualSources.isEmpty()) {
			// The virtual stack gets the new stack as a target, keeping the chain from virtual
			// sources to the merged node.
			StackedBillRelation virtualStacked = this.createStackedElement(bpmnModel, relMap, removeIds, virtualSources);
			virtualStacked.setVirtual(true);
			virtualStacked.getTargets().add(stacked);
		}
		
		for (BillRelation source : sources) {
			SequenceFlow flow = this.createSequenceFlow(bpmnModel, source.getSelf(relMap), stacked.getSelf(relMap));
			// Each source gets the next position after the value kept from the first disconnect.
			BizFlowGraphUtil.connectRelation(relMap, process, flow, stacked, source, index++, true);
		}

		for(BillRelation target : targets) {
			SequenceFlow flow = this.createSequenceFlow(bpmnModel, stacked.getSelf(relMap), target.getSelf(relMap));
			BizFlowGraphUtil.connectRelation(relMap, process, flow, stacked, target, false);
		}

		return stacked;
	}

	/**
	 * Re-centres join nodes between their upstreams. Keys whose sources match another recalculated
	 * key's sources are first dropped together. Example: J1 and J2 both fed by A and B are both
	 * left in place. distanceMap and newLocationMap are shared across the calls so that two joins
	 * moving to the same coordinate can be detected.
	 */
	protected void recalculateLocations(BpmnModel bpmnModel, Map<String, BillRelation> relMap, Set<String> recalculates) {
		
		// 如果堆叠的多个单据有相同上游，则多个连线仅处理一条即可
		Set<String> sameSrcKeys = new HashSet<>(recalculates.size());
		for(String uniqueKey : recalculates) {
			if (sameSrcKeys.contains(uniqueKey)) {
				continue;
			}
			BillRelation billRelation = relMap.get(uniqueKey);
			
			for(String otherKey : recalculates) {
				if (uniqueKey.equals(otherKey) || sameSrcKeys.contains(otherKey)) {
					continue;
				}
				BillRelation otherBillRel = relMap.get(otherKey);
				if (hasSameSources(billRelation, otherBillRel)) {
					sameSrcKeys.add(otherKey);
					sameSrcKeys.add(uniqueKey);
				}
			}
		}
		recalculates.removeAll(sameSrcKeys);
		
		Map<String, Integer> distanceMap = new HashMap<>(recalculates.size());
		Map<Integer, BillRelation> newLocationMap = new HashMap<>(recalculates.size());
		Map<String, GraphicInfo> locationMap = bpmnModel.getLocationMap();
		for(String uniqueKey : recalculates) {
			BillRelation billRelation = relMap.get(uniqueKey);
			recalculateLocation(locationMap, relMap, billRelation, distanceMap, newLocationMap);
		}
	}

	/**
	 * Compares source sets by unique key after requiring equal list sizes: sources [A, B] and [B,
	 * A] match, [A, B] and [A, C] do not.
	 */
	private boolean hasSameSources(BillRelation billRelation, BillRelation otherBillRel) {
		List<BillRelation> billRels = billRelation.getSources();
		List<BillRelation> otherBillRels = otherBillRel.getSources();
		if (billRels.size() != otherBillRels.size()) {
			return false;
		}
		Set<String> uniqueKeys = new HashSet<>(billRels.size());
		for(BillRelation relation : billRels) {
			uniqueKeys.add(relation.getUniqueKey());
		}
		for(BillRelation relation : otherBillRels) {
			uniqueKeys.remove(relation.getUniqueKey());
		}
		return uniqueKeys.isEmpty();
	}

	/**
	 * Pre-order walk: store the parent's graphic, place all its unvisited children relative to it,
	 * then recurse into each child whose key has not been visited.
	 */
	protected void calculateLocation(BpmnModel bpmnModel, BillRelation parent, Map<String, BillRelation> relMap,
			Set<String> parentKeys) {

		parentKeys.add(parent.getUniqueKey());
		this.addGraphicInfo(bpmnModel, parent, relMap);
		List<BillRelation> targets = parent.getTargets();
		if (!targets.isEmpty()) {
			this.calculateChildrenLocation(bpmnModel, parent, relMap, parentKeys);
			for(BillRelation billRelation : targets) {
				if (parentKeys.contains(billRelation.getUniqueKey())) {
					continue;
				}
				this.calculateLocation(bpmnModel, billRelation, relMap, parentKeys);
			}
		}
	}

	/**
	 * Replaces the element's graphic with the relation's current coordinates. If an earlier
	 * graphic sat elsewhere, each outgoing flow's style is recomputed through locationChanged, and
	 * a null result keeps the old style. When this object carries no outgoing flows, the relation
	 * registered under the same key supplies them.
	 */
	protected void addGraphicInfo(BpmnModel bpmnModel, BillRelation relation, Map<String, BillRelation> relMap) {
		String eleId = relation.getResourceId(relMap);
		GraphicInfo oriInfo = bpmnModel.getGraphicInfo(eleId);
		bpmnModel.addGraphicInfo(eleId, this.createGraphicInfo(relation.getX(), relation.getY()));
		
		if (oriInfo != null && (oriInfo.getX() != relation.getX() || oriInfo.getY() != relation.getY())) {
			try {
				Map<String, GraphicInfo> locationMap = bpmnModel.getLocationMap();
				List<SequenceFlow> srcFlows = relation.getSrcFlows();
				if (srcFlows.isEmpty()) {
					srcFlows = relMap.get(relation.getUniqueKey()).getSrcFlows();
				}
				for (SequenceFlow flow : srcFlows) {
					GraphicInfo source = locationMap.get(flow.getSourceRef());
					GraphicInfo target = locationMap.get(flow.getTargetRef());
					String flowStyle = this.locationChanged(source, target, flow.getStyle());
					if (flowStyle == null)
						continue;

					flow.setStyle(flowStyle);
				}
			} catch (Exception e) {
				logger.warn(WfUtils.getExceptionStacktrace(e));
			}
		}
	}

	/**
	 * All cards share this fixed 216 by 132 size, the same numbers the virtual-root offsets
	 * subtract.
	 */
	protected GraphicInfo createGraphicInfo(int x, int y) {
		GraphicInfo graphic = new GraphicInfo();
		graphic.setWidth(216.0);
		graphic.setHeight(132.0);
		graphic.setX(x);
		graphic.setY(y);

		return graphic;
	}

	/**
	 * Spreads a parent's unvisited children across the cross axis. An odd count puts the middle
	 * child on the parent's axis. Left children are placed outward from middle-1 down to 0, and
	 * right children from rightIndex upward. Every step uses the child's whole subtree width from
	 * getNodeCrossAxisWholeWidth, so neighbouring subtrees keep a gap of getSpace.
	 */
	protected void calculateChildrenLocation(BpmnModel bpmnModel, BillRelation parent, Map<String, BillRelation> relMap, Set<String> parentKeys) {
		List<BillRelation> ts = parent.getTargets();
		List<BillRelation> targets = new ArrayList<BillRelation>(ts.size());
		for(BillRelation relation : ts) {
			if (parentKeys.contains(relation.getUniqueKey())) {
				continue;
			}
			targets.add(relation);
		}
		if (targets.isEmpty()) {
			return;
		}
		int size = targets.size();
		// Example: four children give middle 2, so indexes 1 and 0 go left and 2 and 3 go right;
		// three children put index 1 on the axis with 0 on the left and 2 on the right.
		boolean odd = size % 2 != 0;
		// 上游节点满足子节点涣散布局条件
		int middle = odd ? ((size - 1) / 2) : size / 2; // 子节点下标，超过该下标的子节点位于中轴右侧
		int x = parent.getX();
		int y = parent.getY();
		locX = this.getLocationX(x);
		locY = this.getLocationY(y);
		BillRelation last = null;

		BillRelation odRelation = null;
		int rightIndex = middle; // 中轴左侧最后一个下标，即：middle下标的右侧元素位于中轴右侧
		if (odd) { // 单数节点，保证中间节点位于中轴上
			odRelation = targets.get(middle);
			odRelation.setX(locX);
			odRelation.setY(locY);
			last = odRelation;
			rightIndex += 1;
			this.addGraphicInfo(bpmnModel, odRelation, relMap);
			//  根据这种重新计算位置后，循环计算循时会用到element中的x, relMap中的element与先计算的一致
			this.updateRelMapElementLocation(relMap, odRelation);
		}
		
		if (size == 1) {
			return;
		}
		
		// 计算中轴左边节点所在坐标
		for (int i = middle - 1; i >= 0; i--) {
			BillRelation next = targets.get(i);
			if (last != null) {
				int lastWholeWidth = Math.abs(this.getNodeCrossAxisWholeWidth(last));
				int nWholeWidth = Math.abs(this.getNodeCrossAxisWholeWidth(next));
				int location = this.getCrossAxisLocation()
						- (lastWholeWidth - this.getNodeCrossAxisWidth(last)) / 2
						- this.getSpace()
						- (nWholeWidth + this.getNodeCrossAxisWidth(next)) / 2;
				this.setNodeCrossAxisLocation(next, location);
			} else {
				int nWholeWidth = Math.abs(this.getNodeCrossAxisWholeWidth(next));
				// 左边子节点最右侧在x轴移动距离
				int location = this.getCrossAxisLocation() + this.getNodeCrossAxisWidth(parent) / 2
						- this.getSpace() / 2 - (nWholeWidth + this.getNodeCrossAxisWidth(next)) / 2;
				this.setNodeCrossAxisLocation(next, location);
			}
			
			this.setNodeMainAxisLocation(next, this.getMainAxisLocation());
			last = next;
			this.setCrossAxisLocation(this.getNodeCrossAxisLocation(next));
			this.addGraphicInfo(bpmnModel, next, relMap);
			this.updateRelMapElementLocation(relMap, next);
		}

		// The cursor is reset to the parent before the right side, and last goes back to the
		// middle child or null.
		last = odRelation;
		this.resetCrossAxisLocation(x, y);

		// 计算中轴右边节点所在坐标
		for (int i = rightIndex; i < size; i++) {
			BillRelation next = targets.get(i);
			if (last != null) {
				int lastWholeWidth = Math.abs(this.getNodeCrossAxisWholeWidth(last));
				int nWholeWidth = Math.abs(this.getNodeCrossAxisWholeWidth(next));
				int location = this.getCrossAxisLocation() + (lastWholeWidth + this.getNodeCrossAxisWidth(last)) / 2
						+ this.getSpace() + (nWholeWidth - this.getNodeCrossAxisWidth(next)) / 2;
				this.setNodeCrossAxisLocation(next, location);
			} else {
				int nWholeWidth = Math.abs(this.getNodeCrossAxisWholeWidth(next));
				// 右边子节点最左侧在x轴移动距离
				int location = this.getCrossAxisLocation() + this.getNodeCrossAxisWidth(parent) / 2
						+ this.getSpace() / 2 + (nWholeWidth - this.getNodeCrossAxisWidth(next)) / 2;
				this.setNodeCrossAxisLocation(next, location);
			}
			this.setNodeMainAxisLocation(next, this.getMainAxisLocation());
			last = next;
			this.setCrossAxisLocation(this.getNodeCrossAxisLocation(next));
			this.addGraphicInfo(bpmnModel, next, relMap);
			this.updateRelMapElementLocation(relMap, next);
		}

		if (size < 2) {
			return;
		}
		
		// 如果堆叠需要位于所有子上下游节点中间
		BillRelation leftmost = targets.get(0);
		BillRelation rightmost = targets.get(size - 1);
		if (leftmost instanceof StackedBillRelation || rightmost instanceof StackedBillRelation) {
			
		} else {
			int min = this.getNodeCrossAxisLocation(leftmost);
			int max = this.getNodeCrossAxisLocation(rightmost);
			int target = min + ((max - min) / 2);
			int location = this.getNodeCrossAxisLocation(parent);
			int distance = location - target;
			if (distance != 0) {
				Set<String> movedBills = new HashSet<>(16);
				Map<String, GraphicInfo> locationMap = bpmnModel.getLocationMap();
				for(BillRelation billRelation : targets) {
					this.translationLocation(billRelation, distance, locationMap, relMap, movedBills, false);
				}
			}
		}
	}

	/**
	 * Copies coordinates onto the relation registered under the same key, which may be a different
	 * object than the one just placed.
	 */
	private void updateRelMapElementLocation(Map<String, BillRelation> relMap, BillRelation relation) {
		BillRelation billRelation = relMap.get(relation.getUniqueKey());
		if (billRelation != null) {
			billRelation.setX(relation.getX());
			billRelation.setY(relation.getY());
		}
	}

	/**
	 * Moves a join node to the midpoint of its upstreams' cross positions. This happens only when
	 * it has at least two sources and none of them has more than one target. Virtual sources are
	 * ignored. Example: sources at 100 and 500 with the node at 100 give location 300 and distance
	 * 200.
	 */
	protected void recalculateLocation(Map<String, GraphicInfo> locationMap, Map<String, BillRelation> relMap,
			BillRelation billRelation, Map<String, Integer> distanceMap, Map<Integer, BillRelation> newLocationMap) {
		List<BillRelation> sources = billRelation.getSources();
		int size = sources.size();
		if (size < 2) {
			return;
		}
		for(BillRelation relation : sources) {
			if(relation.getTargets().size() > 1)
				return;
		}
		
		List<Integer> locations = new ArrayList<>(sources.size());
		for(BillRelation source : sources) {
			if (source.isVirtual()) {
				continue;
			}
			
			int location = this.getNodeCrossAxisLocation(source);
			locations.add(Integer.valueOf(location));
		}
		Collections.sort(locations);
		int min = locations.get(0).intValue();
		int max = locations.get(locations.size() - 1).intValue();
		int location = min + Math.abs(max -  min) / 2;
		int distance = location - this.getNodeCrossAxisLocation(billRelation);
		int newLocation = this.getAfterMovementLocation(billRelation, distance);
		
		Set<String> movedBills = new HashSet<>(32);
		// If an earlier join already moved to the same coordinate, that earlier move is undone and
		// a blank BillRelation is stored as a marker, and the current node stays where it is. A
		// later join hitting the marker returns at the empty-key test.
		BillRelation changeDirection = newLocationMap.get(newLocation);
		if (changeDirection != null) {
			if (WfUtils.isEmpty(changeDirection.getUniqueKey())) {
				return;
			}
			Integer movedDistance = distanceMap.get(changeDirection.getUniqueKey());
			this.translationLocation(changeDirection, 0 - movedDistance.intValue(), locationMap, relMap, movedBills);
			newLocationMap.put(newLocation, new BillRelation());
			return;
		}
		newLocationMap.put(newLocation, billRelation);
		distanceMap.put(billRelation.getUniqueKey(), distance);
		
		this.translationLocation(billRelation, distance, locationMap, relMap, movedBills);
	}
	

	/**
	 * Moves a node and, recursively, its targets and those targets' later co-sources by the same
	 * distance.
	 */
	protected void translationLocation(BillRelation billRelation, int distance, Map<String, GraphicInfo> locationMap,
			Map<String, BillRelation> relMap, Set<String> movedBills) {
		this.translationLocation(billRelation, distance, locationMap, relMap, movedBills, true);
	}
	
	/**
	 * Updates both the relation's coordinate and its stored graphic. Each target is moved once per
	 * top-level call thanks to movedBills, and after a target moves, the sources listed after this
	 * node in that target's source list move too.
	 */
	private void translationLocation(BillRelation billRelation, int distance, Map<String, GraphicInfo> locationMap,
			Map<String, BillRelation> relMap, Set<String> movedBills, boolean translationChildren) {
		String resourceId = billRelation.getResourceId(relMap);
		GraphicInfo graphicInfo = locationMap.get(resourceId);
		// 连线调整长度后，需重新计算x值
		int newLocation = this.getAfterMovementLocation(billRelation, distance);
		this.setNodeCrossAxisLocation(billRelation, newLocation);
		this.setNodeCrossAxisGraphicInfo(graphicInfo, newLocation);
		
		if (!translationChildren) {
			return;
		}
		List<BillRelation> targets = billRelation.getTargets();
		for(BillRelation target : targets) {
			
			if (movedBills.add(target.getUniqueKey())) {
				this.translationLocation(target, distance, locationMap, relMap, movedBills);
				this.translationSiblingLocation(target.getSources(), billRelation, distance, locationMap, relMap, movedBills);
			}
		}
	}

	/**
	 * For a join with sources [A, B, C], moving A also moves B and C with their subtrees, so the
	 * upstreams keep their spacing.
	 */
	private void translationSiblingLocation(List<BillRelation> sources, BillRelation billRelation, int distance,
			Map<String, GraphicInfo> locationMap, Map<String, BillRelation> relMap, Set<String> movedBills) {
	
		if (sources.size() < 2) {
			return;
		}
		int index = sources.indexOf(billRelation);
		if (index < 0) {
			return;
		}
		for(int i = index + 1; i < sources.size(); i ++) {
			BillRelation source = sources.get(i);
			if (movedBills.add(source.getBusinessKey())) {
				this.translationLocation(source, distance, locationMap, relMap, movedBills);
			}
		}
	}

	/**
	 * Cross-axis coordinate after adding distance; a subclass may override it.
	 */
	protected int getAfterMovementLocation(BillRelation billRelation, int distance) {
		int newLocation = this.getNodeCrossAxisLocation(billRelation) + distance;
		return newLocation;
	}
	
	/**
	 * Overridable hook; the default delegates flow creation to BizFlowGraphUtil.
	 */
	protected SequenceFlow createSequenceFlow(BpmnModel bpmnModel, FlowElement sourceEle, FlowElement targetEle) {
		return BizFlowGraphUtil.createSequenceFlow(bpmnModel, sourceEle, targetEle);
	}

	/**
	 * Cross-axis extent of a whole subtree: a node without non-shadow targets counts its own
	 * width, otherwise it is the children's widths plus one gap between each pair. Example with
	 * width 216 and space 20: two leaves give 452, and a parent of that subtree plus two more
	 * leaves gives 452 + 216 + 216 + 2 * 20 = 924.
	 */
	protected int getNodeCrossAxisWholeWidth(BillRelation relation) {
		List<BillRelation> targets = BizFlowGraphUtil.getNodeTargetsWithoutShadow(relation);
		int size = targets.size();
		if (size < 1) {
			return this.getNodeCrossAxisWidth(relation);
		} else {
			int sum = 0;
			for(BillRelation target : targets) {
				sum += this.getNodeCrossAxisWholeWidth(target);
			}
			sum += (size - 1) * this.getSpace(); // 不能被中轴穿过
			return sum;
		}
	}
	
	/**
	 * Counts leaf targets below a node, entering each non-leaf key once via parentKeys. Example: A
	 * targets B and C, and B targets D and E, so A counts 3.
	 */
	protected int getLeafElements(BillRelation billRelation, Set<String> parentKeys) {
		int count = 0;
		if (parentKeys.contains(billRelation.getUniqueKey())) {
			return 0;
		}
		parentKeys.add(billRelation.getUniqueKey());
		List<BillRelation> targets = billRelation.getTargets();
		for(BillRelation relation : targets) {
			if (relation.getTargets().isEmpty()) {
				count++;
			} else {
				count += this.getLeafElements(relation, parentKeys);
			}
		}
		return count;
	}

	/**
	 * Returns every registered relation whose key equals the highlight key; a null or empty key
	 * yields an empty list.
	 */
	protected List<BillRelation> getCurrentBillRelation(Map<String, BillRelation> relMap, String currentBillKey) {
		if (WfUtils.isEmpty(currentBillKey)) {
			return new ArrayList<>();
		}
		List<BillRelation> relations = new ArrayList<>(16);
		for(Entry<String, BillRelation> entry : relMap.entrySet()) {
			BillRelation billRelation = entry.getValue();
			if (currentBillKey.equals(billRelation.getUniqueKey())) {
				relations.add(billRelation);
			}
		}
		return relations;
	}

	/**
	 * Maps element ids back to relations. Each flow node's last outgoing flow then gets a status
	 * icon built from its source relation. Finally every non-stacked relation matching the
	 * highlight key gets the current-node marker.
	 */
	protected void addIconToElement(BpmnModel bpmnModel, Map<String, BillRelation> relMap, Map<String, BillCardPlugin> pulginMap, String currentBillKey) {
		Map<String, BillRelation> nodeRelations = new HashMap<>(relMap.size());
		for(Entry<String, BillRelation> entry : relMap.entrySet()) {
			BillRelation billRelation = entry.getValue();
			nodeRelations.put(billRelation.getResourceId(relMap), billRelation);
		}
		Map<String, GraphicInfo> locationMap = bpmnModel.getLocationMap();
		List<FlowNode> flowNodes = bpmnModel.getMainProcess().findFlowElementsOfType(FlowNode.class);
		for(FlowNode flowNode : flowNodes) {
			List<SequenceFlow> flows = flowNode.getOutgoingFlows();
			if (flows != null && !flows.isEmpty()) {
				this.createSequenceFlowIcon(flows.get(flows.size() - 1), nodeRelations, locationMap, pulginMap);
			}
		}
		List<BillRelation> relations = this.getCurrentBillRelation(relMap, currentBillKey);
		for(BillRelation relation : relations) {
			if (relation instanceof StackedBillRelation) {
				continue;
			}
			this.createCurrentNodeIcon(relation.getSelf(relMap));
		}
	}

	/**
	 * Plugins are looked up once for the set of entity numbers that remain after virtual entries
	 * were dropped.
	 */
	protected Map<String, BillCardPlugin> getBillCardPlugin(Map<String, BillRelation> relMap ) {
		Set<String> entityNumbers = new HashSet<String>(16);
		for(Entry<String, BillRelation> entry : relMap.entrySet()) {
			entityNumbers.add(entry.getValue().getEntityNumber());
		}
		return BizFlowGraphUtil.getBillRelationCardPlugin(entityNumbers);
	}

	/**
	 * Builds a 24 by 24 status icon from the flow's source relation: status "complete" selects the
	 * completed shape and any other status the in-progress shape. The subclass sets the offset
	 * from the endpoint graphics, and the icon is attached only when an offset was set.
	 */
	protected void createSequenceFlowIcon(SequenceFlow flow, Map<String, BillRelation> nodeRelations, Map<String , GraphicInfo> locationMap, Map<String, BillCardPlugin> pulginMap) {
		GraphIcon icon = new GraphIcon();
		icon.setHeight(24.0D);
		icon.setWidth(24.0D);
		BillRelation billRelation = nodeRelations.get(flow.getSourceRef());
		icon.addIconData("type", billRelation.getStatus());
		icon.addIconData("entityNumber", billRelation.getEntityNumber());
		icon.addIconData("businessKey", billRelation.getBusinessKey());
		BillCardPlugin pulgin = pulginMap.get(billRelation.getEntityNumber()); //TODO 堆叠的多个单据类型引入后，需要使用单据真实类型
		// The push-status plugin is passed to the icon only when the entity has a plugin and its
		// value is valid.
		if (pulgin != null && ExternalInterfaceUtil.isValidValue(pulgin.getPushStatusPlugin())) {
			icon.addIconData("plugin", pulgin.getPushStatusPlugin());
		}
		if ("complete".equals(billRelation.getStatus())) {
			icon.setShape(FLOW_TIPS_COMPLETEICON);
			icon.addIconData("title", ResManager.loadKDString("下推已完成", "AbstractBillRelationGraphRender_3", "bos-wf-engine", new Object[0]));
		} else {
			icon.setShape(FLOW_TIPS_UNDERWAYICON);
			icon.addIconData("title", ResManager.loadKDString("下推进行中", "AbstractBillRelationGraphRender_4", "bos-wf-engine", new Object[0]));
		}
		GraphicInfo source = locationMap.get(flow.getSourceRef());
		GraphicInfo target = locationMap.get(flow.getTargetRef());
		String flowStyle = flow.getStyle();
		this.createIconGraphicOffset(icon, source, target, flowStyle);
		if(icon.getOffset() != null) {
			flow.setIcon(icon);
		}
	}
	
	/**
	 * The 32 by 32 marker is offset by half its size in both directions.
	 */
	private void createCurrentNodeIcon(FlowElement element) {
		GraphIcon icon = new GraphIcon();
		icon.setShape(CURRENTNODE_SIGN_ICON);
		icon.setHeight(32.0D);
		icon.setWidth(32.0D);
		icon.setOffset(new GraphicOffset(-16.0D, -16.0D));
		element.setIcon(icon);
	}

	/**
	 * 单据CardFormPlugin的定制化数据,相关元素的businessKeyMap
	 * @param graphData
	 * @param relMap
	 * @param pluginMap
	 * @param appId
	 */
	private void setCardCustomData(BillRelationGraphData graphData, Map<String, BillRelation> relMap, Map<String, BillCardPlugin> pluginMap, String appId) {
		List<BillRelation> cards = null;
		Collection<BillRelation> relations = relMap.values();
		//分组 billCardRels
		Map<String, List<BillRelation>> billCardRels = new HashMap<>(16);
		Map<String, List<BillRelation>> stackedBillRels = new HashMap<>(16);
		for(BillRelation relation : relations) {
			String entityNumber = relation.getEntityNumber(); //TODO 堆叠的多个单据类型引入后，需要使用单据真实类型
			
			if (relation instanceof StackedBillRelation) {
				cards = stackedBillRels.get(entityNumber);
				if (cards == null) {
					cards = new ArrayList<>();
					stackedBillRels.put(entityNumber, cards);
				}
			} else {
				cards = billCardRels.get(entityNumber);
				if (cards == null) {
					cards = new ArrayList<>();
					billCardRels.put(entityNumber, cards);
				}
			}
			cards.add(relation);
		}
		Map<String, CardBillInfo> billMap = BizFlowGraphUtil.getBillCardData(billCardRels, stackedBillRels, pluginMap, appId);
		for (Entry<String , BillRelation> entry : relMap.entrySet()) {
			String uniqueKey = entry.getKey();
			BillRelation relation = entry.getValue();

			if (relation instanceof StackedBillRelation) {
				this.setStackedElementDatas((StackedBillRelation) relation, relMap, billMap, graphData);
			} else {
				this.setElementDatas(relation, relMap, billMap.get(uniqueKey));
			}
		}
	}

	/**
	 * Three-state depth-first search: a missing entry is unvisited, TRUE means on the current
	 * path, FALSE means finished. Example: A to B to A finds A still TRUE and reports a cycle. A
	 * to C and B to C only reach C after it is FALSE, so there is no cycle.
	 */
	private boolean hasCycle(List<BillRelation> billRelations) {
		
		Map<String, Boolean> visitStatus = new HashMap<>(billRelations.size());
		for(BillRelation billRelation : billRelations) {
			String uniqueKey = billRelation.getUniqueKey();
			Boolean complete = visitStatus.get(uniqueKey);
			// Relations already finished by an earlier search are skipped, so every node is
			// searched at most once.
			if (complete == null && this.depthFirstSearch(billRelation, visitStatus)) {
				return true;
			}
		}
		return false;
	}

	private boolean depthFirstSearch(BillRelation billRelation, Map<String, Boolean> visitStatus) {
		String uniqueKey = billRelation.getUniqueKey();
		visitStatus.put(uniqueKey, Boolean.TRUE);
		List<BillRelation> targets = billRelation.getTargets();
		if (targets != null && !targets.isEmpty()) {
			for(BillRelation relation : targets) {
				Boolean status = visitStatus.get(relation.getUniqueKey());
				if (status == null) {
					if (this.depthFirstSearch(relation, visitStatus)) {
						return true;
					}
				} else if (Boolean.TRUE.equals(status)) {
					return true;
				}
			}
		}
		// Marking the node finished lets other paths reach it again without being mistaken for a
		// cycle.
		visitStatus.put(uniqueKey, Boolean.FALSE);
		return false;
	}
	
	/**
	 * Same three-state walk as depthFirstSearch, but each edge that reaches a node still on the
	 * path is cut from targets and disconnected in the model.
	 */
	private void checkAndBreakCycle(BillRelation billRelation, Map<String, BillRelation> relMap, Process process, Map<String, Boolean> visitStatus) {
		String uniqueKey = billRelation.getUniqueKey();
		visitStatus.put(uniqueKey, Boolean.TRUE);
		List<BillRelation> targets = billRelation.getTargets();
		if (targets != null && !targets.isEmpty()) {
			Set<BillRelation> toBeRemoved = new HashSet<>(16);
			for(BillRelation relation : targets) {
				Boolean status = visitStatus.get(relation.getUniqueKey());
				if (status == null) {
					this.checkAndBreakCycle(relation, relMap, process, visitStatus);
				} else if (Boolean.TRUE.equals(status)) {
					toBeRemoved.add(relation);
				}
			}
			// Removal happens after the loop so the targets list is not changed while it is being
			// iterated.
			for(BillRelation relation : toBeRemoved) {
				targets.remove(relation);
				BizFlowGraphUtil.disconnectRelation(relMap, process, billRelation, relation, false);
			}
		}
		visitStatus.put(uniqueKey, Boolean.FALSE);
	}

	/**
	 * Depth of the longest path counted in nodes: a leaf is 1, otherwise initialValue plus the
	 * deepest child. With initialValue 1, A to B to C gives 3. A virtual node sets initialValue to
	 * 0 for itself and passes that 0 down.
	 */
	protected int getNodeLevel(BillRelation billRelation, int initialValue) {
		List<BillRelation> targets = billRelation.getTargets();
		if (targets.isEmpty()) {
			return 1;
		}
		if (billRelation.isVirtual()) { // 虚拟根节点不计入层级
			initialValue = 0;
		}
		int level = 1;
		for(BillRelation target : targets) {
			int childLevel = this.getNodeLevel(target, initialValue);
			if (childLevel > level) {
				level = childLevel;
			}
		}
		return initialValue + level;
	}

	protected int getSpace() {
		return DEFAULT_SPACE;
	}

	/**
	 * Main-axis extent of a subtree, for example three levels with width 216 and spacing 60 give 3
	 * * 216 + 2 * 60 = 768.
	 */
	protected int getNodeMainAxisWholeWidth(BillRelation billRelation) {
		int level = this.getNodeLevel(billRelation, 1);
		return this.getNodeMainAxisWidth(billRelation) * level + (level - 1) * this.getNodeSpacing();
	}

	/**
	 * Overall graph extent that setRootLocation uses to centre the root.
	 */
	protected abstract int getGraphWidth(BillRelation root);

	protected abstract int getGraphHeight(BillRelation root);

	protected abstract int getNodeSpacing();

	/**
	 * Must set the icon's offset for the icon to be attached; leaving it null suppresses the icon.
	 */
	protected abstract void createIconGraphicOffset(GraphIcon icon, GraphicInfo source, GraphicInfo target,
			String flowStyle);

	/**
	 * Identity hooks that map a parent coordinate to the starting value of locX and locY.
	 */
	protected int getLocationX(int x) {
		return x;
	}

	protected int getLocationY(int y) {
		return y;
	}

	/**
	 * Called between the left and right passes to put the cross-axis cursor back on the parent's
	 * position.
	 */
	protected abstract void resetCrossAxisLocation(int x, int y);

	protected abstract int getNodeCrossAxisWidth(BillRelation relation);

	protected abstract int getNodeMainAxisWidth(BillRelation relation);

	protected abstract int getNodeMainAxisWidth();

	protected abstract int getNodeCrossAxisWidth();

	/**
	 * The cross-axis cursor read and advanced while siblings are placed one after another.
	 */
	protected abstract int getCrossAxisLocation();

	protected abstract int getMainAxisLocation();

	protected abstract void setCrossAxisLocation(int x);

	protected abstract void setNodeMainAxisLocation(BillRelation relation, int value);

	protected abstract void setNodeCrossAxisLocation(BillRelation relation, int value);

	protected abstract void setNodeCrossAxisGraphicInfo(GraphicInfo graphicInfo, int newLocation);

	protected abstract int getNodeCrossAxisLocation(BillRelation relation);
	
	/**
	 * Returns a new flow style after an endpoint moved, or null to keep the current style.
	 */
	protected abstract String locationChanged(GraphicInfo source, GraphicInfo target, String flowStyle);

}
