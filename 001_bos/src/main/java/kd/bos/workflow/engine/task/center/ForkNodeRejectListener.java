/*
 * Ends the unfinished work in the other branches of a parallel fork when a jump, reject or
 * boundary move leaves one branch. markOtherBranchsEnd finds the fork node, collects the open
 * historic activity instances and live executions inside that fork, then deletes their tasks,
 * to-do messages, jobs and child processes. It marks them cancelled, deactivates their executions
 * and closes open user-activity records. Last, it removes the cancelled activities from the
 * process instance's comma-joined current activity ids and names. deleteToDoMsg and isSetContains
 * are helpers for that pass.
 */
package kd.bos.workflow.engine.task.center;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.bec.engine.utils.StandardTips;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.workflow.api.AgentTask;
import kd.bos.workflow.bpmn.model.FlowElement;
import kd.bos.workflow.bpmn.model.FlowNode;
import kd.bos.workflow.bpmn.model.SequenceFlow;
import kd.bos.workflow.domain.model.NodeForkJoinModel;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.delegate.TaskListener;
import kd.bos.workflow.engine.impl.agenda.ForkJoinUtils;
import kd.bos.workflow.engine.impl.cmd.management.AbandonProcessCmd;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricActivityInstanceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricActivityInstanceEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.HiUserActInstEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.IdentityLinkEntity;
import kd.bos.workflow.engine.impl.util.ProcessDefinitionUtil;

/**
 * notify is empty, so registering this listener does nothing; the real work is the static methods,
 * which take a CommandContext from the caller.
 */
public class ForkNodeRejectListener implements TaskListener {
  private static final long serialVersionUID = 1L;
  
  /**
   * Values for the type argument of markOtherBranchsEnd; in the shown code only the literal
   * "reject" changes its behaviour, by skipping the reset of the fork's join reject key.
   */
  public static final String ENTERTYPE_JUMP = "jump";
  
  public static final String ENTERTYPE_REJECT = "reject";
  
  public static final String ENTERTYPE_BOUNDARY = "boundary";
  
  public static final String ENTERTYPE_INSET = "inset";
  
  public void notify(AgentTask entity) {}
  
  /**
   * srcNodeId is dereferenced without a null check and must have a fork-join model, because its
   * latest fork node is read at the end. destNodeId may be empty. A non-empty
   * boundaryEnterMainNodeId replaces the source's latest fork as the fork whose branches are
   * ended.
   */
  public static void markOtherBranchsEnd(CommandContext commandContext, ExecutionEntity destExecution, Long proinstanceId, String srcNodeId, String destNodeId, String boundaryEnterMainNodeId, String type) {
    List<HistoricActivityInstanceEntity> willDoActInsts = new ArrayList<>();
    HistoricActivityInstanceEntityManager hisActMgr = commandContext.getHistoricActivityInstanceEntityManager();
    kd.bos.workflow.bpmn.model.Process process = ProcessDefinitionUtil.getProcess(destExecution.getProcessDefinitionId(), proinstanceId);
    Map<String, NodeForkJoinModel> models = process.getForkJoinModels();
    // When source and destination have the same fork structure, the move stays inside one branch,
    // so no sibling branch is touched.
    if (WfUtils.isNotEmpty(srcNodeId) && models.get(srcNodeId) != null && WfUtils.isNotEmpty(destNodeId) && models
      
      .get(destNodeId) != null && ((NodeForkJoinModel)models
      .get(srcNodeId)).getForkStructure().equals(((NodeForkJoinModel)models
        
        .get(destNodeId)).getForkStructure()))
      return; 
    // A source node that has a boundary event also returns early, before any entity is changed.
    if (WfUtils.isNotEmpty(process.getBoundaryEventId(srcNodeId)))
      return; 
    ExecutionEntity proinst = destExecution.getProcessInstance();
    String forkNodeId;
    if (WfUtils.isNotEmpty(boundaryEnterMainNodeId)) {
      forkNodeId = boundaryEnterMainNodeId;
    } else {
      forkNodeId = ((NodeForkJoinModel)models.get(srcNodeId)).getLatestForkNode();
    } 
    // Without a model for the chosen fork node there is no fork path to match, so nothing is
    // cleaned up.
    if (models.get(forkNodeId) == null)
      return; 
    // The trailing "$" makes the prefix test match only nested structures: for fork structure "F1"
    // the prefix is "F1$", which matches "F1$2" but not "F12".
    String forkPath = ((NodeForkJoinModel)models.get(forkNodeId)).getForkStructure() + "$";
    List<Long> executionIds = new ArrayList<>();
    List<HistoricActivityInstanceEntity> allHisActInsts = hisActMgr.findByProcessInstanceId(proinstanceId);
    for (HistoricActivityInstanceEntity i : allHisActInsts) {
      // Only open instances count (no end time), and the source's own instance is excluded. A node
      // qualifies if it sits inside the fork path or is the join whose pair fork is this fork
      // node.
      if (i.getEndTime() == null && !srcNodeId.equals(i.getActivityId())) {
        NodeForkJoinModel tm = models.get(i.getActivityId());
        if (tm != null && (tm
          .getForkStructure().startsWith(forkPath) || forkNodeId.equals(tm.getPairForkNodeId()))) {
          executionIds.add(i.getExecutionId());
          if (!willDoActInsts.contains(i))
            willDoActInsts.add(i); 
        } 
      } 
    } 
    ExecutionEntityManager executionMgr = commandContext.getExecutionEntityManager();
    if (WfUtils.isNotEmpty(destNodeId)) {
      // Adds the destination execution's current task id to the comma list canNotWithdrawTasks on
      // the process instance; an existing "11" and task 42 give "11,42".
      String canNotWithdrawTasks = String.valueOf(destExecution.getCurrentTaskId());
      if (WfUtils.isNotEmptyString(proinst.getVariableLocal("canNotWithdrawTasks")))
        canNotWithdrawTasks = proinst.getVariableLocal("canNotWithdrawTasks") + "," + canNotWithdrawTasks; 
      proinst.setVariableLocal("canNotWithdrawTasks", canNotWithdrawTasks);
    } 
    Set<String> otherBranchsActId = new HashSet<>();
    Set<ILocaleString> otherBranchsActName = new HashSet<>();
    // For jump, boundary or insert moves, the join reject key of the fork's current entry cycle is
    // removed; a cycle of 0 means the fork was never entered and is skipped.
    if (!"reject".equals(type)) {
      int c = ForkJoinUtils.getEnterForkCycle(forkNodeId, proinst);
      if (c > 0)
        ForkJoinUtils.removeJoinNodeRejectKey(forkNodeId, c, proinst); 
    } 
    for (HistoricActivityInstanceEntity willDo : willDoActInsts) {
      int c;
      String actIdt = willDo.getActivityId();
      NodeForkJoinModel m = models.get(actIdt);
      String lastFork = m.getLatestForkNode();
      // A branch node whose latest fork is a nested fork gets that inner fork's reject key cleared
      // as well.
      if (!forkNodeId.equals(lastFork)) {
        c = ForkJoinUtils.getEnterForkCycle(lastFork, proinst);
        if (c > 0)
          ForkJoinUtils.removeJoinNodeRejectKey(lastFork, c, proinst); 
      } 
      List<Long> parentTaskIds = new ArrayList<>();
      // A parent task id marks a child instance of a parent task. The parent task is deleted, and
      // every historic instance sharing that parent is cancelled and its execution collected.
      if (WfUtils.isNotEmpty(willDo.getParentTaskId())) {
        if (!parentTaskIds.contains(willDo.getParentTaskId())) {
          parentTaskIds.add(willDo.getParentTaskId());
          executionIds.add(commandContext.getTaskEntityManager().findById(willDo.getParentTaskId()).getExecutionId());
          commandContext.getTaskHelper().deleteTask(willDo
              .getParentTaskId(), "fork_jumpOrReject", false);
          QFilter parentf = new QFilter("parentTaskId", "=", willDo.getParentTaskId());
          List<HistoricActivityInstanceEntity> yzjActInsts = hisActMgr
            .findByQueryFilters(new QFilter[] { parentf });
          for (HistoricActivityInstanceEntity yzjActInst : yzjActInsts) {
            yzjActInst.setEndTime(WfUtils.now());
            yzjActInst.setExecutionType("cancel");
            hisActMgr.update(yzjActInst);
            executionIds.add(yzjActInst.getExecutionId());
            otherBranchsActId.add(yzjActInst.getActivityId());
            otherBranchsActName.add(yzjActInst.getActivityName());
          } 
        } 
      } else if (willDo.getTaskId() != null) {
        deleteToDoMsg(commandContext, willDo.getTaskId());
        commandContext.getTaskHelper().deleteTask(willDo.getTaskId(), "fork_jumpOrReject", false);
        willDo.setEndTime(WfUtils.now());
        willDo.setExecutionType("cancel");
        hisActMgr.update(willDo);
        executionIds.add(willDo.getExecutionId());
        otherBranchsActId.add(willDo.getActivityId());
        otherBranchsActName.add(willDo.getActivityName());
      } else {
        // A call activity with a running sub-process first flags its parent execution with
        // endOtherBranch, then force-aborts the first child's process instance with
        // isRestartProcess set.
        if ("CallActivity".equals(willDo.getActivityType())) {
          List<ExecutionEntity> childs = commandContext.getExecutionEntityManager().findChildExecutionsBySuperExecId(willDo.getExecutionId());
          ExecutionEntity exe = commandContext.getExecutionEntityManager().findById(willDo.getExecutionId());
          if (!childs.isEmpty()) {
            exe.getParent().setVariableLocal("endOtherBranch", "endOtherBranch");
            LocaleString cause = new LocaleString(
                ResManager.loadKDString("其他分支驳回后终止",
                    "ForkNodeRejectListener_1", "bos-wf-engine", new Object[0]));
            Map<String, Object> param = new HashMap<>(4);
            param.put("isRestartProcess", "true");
            (new AbandonProcessCmd(((ExecutionEntity)childs.get(0)).getProcessInstanceId(), cause, "forceAbort", param))
              .execute(commandContext);
          } 
        } 
        willDo.setEndTime(WfUtils.now());
        willDo.setExecutionType("cancel");
        hisActMgr.update(willDo);
      } 
      // Pending jobs and timer jobs for this execution and element are deleted, and the per-node
      // skip variable "<activityId>_rejectToForkInnerAndSkip" is dropped.
      QFilter exeQf = new QFilter("executionId", "=", willDo.getExecutionId());
      QFilter actQf = new QFilter("elementId", "=", willDo.getActivityId());
      commandContext.getJobEntityManager().deleteByFilters(new QFilter[] { exeQf, actQf });
      commandContext.getTimerJobEntityManager().deleteByFilters(new QFilter[] { exeQf, actQf });
      String vk = String.format("%s_%s", new Object[] { actIdt, "rejectToForkInnerAndSkip" });
      destExecution.getProcessInstance().removeVariable(vk);
    } 
    // Async continuation jobs aimed at the other outgoing targets of the source's latest fork are
    // deleted from the normal, timer and suspended job stores. This keeps a sibling branch that
    // has not started yet from starting later.
    NodeForkJoinModel srcModel = models.get(srcNodeId);
    FlowNode forkNode = (FlowNode)process.getFlowElement(srcModel.getLatestForkNode());
    Set<String> forkNodeNextNodes = new HashSet<>(16);
    for (SequenceFlow f : forkNode.getOutgoingFlows()) {
      String nid = f.getTargetFlowElement().getId();
      if (!srcNodeId.equals(nid))
        forkNodeNextNodes.add(nid); 
    } 
    QFilter procInstFilter = new QFilter("processInstanceId", "=", proinstanceId);
    QFilter jtFilter = new QFilter("jobHandlerType", "in", new String[] { "async-continuation", "multi-async-continuation" });
    QFilter eleFilter = new QFilter("elementId", "in", forkNodeNextNodes);
    commandContext.getJobEntityManager().deleteByFilters(new QFilter[] { procInstFilter, jtFilter, eleFilter });
    commandContext.getTimerJobEntityManager().deleteByFilters(new QFilter[] { procInstFilter, jtFilter, eleFilter });
    
    commandContext.getSuspendedJobEntityManager().deleteByFilters(new QFilter[] { procInstFilter, jtFilter, eleFilter });
    List<String> exeStrIds = new ArrayList<>(executionIds.size());
    for (Long exeId : executionIds)
      exeStrIds.add(String.valueOf(exeId)); 
    // A second pass over the live child executions catches active non-scope executions inside the
    // fork path that had no open historic instance. It compares ids as strings because the list
    // built above holds strings.
    List<ExecutionEntity> es = executionMgr.findChildExecutionsByProcessInstanceId(proinstanceId);
    for (ExecutionEntity e : es) {
      if (!e.isScope() && e.isActive() && !exeStrIds.contains(String.valueOf(e
          .getId()))) {
        FlowElement ele = e.getCurrentFlowElement();
        if (ele != null && !ele.getId().equals(srcNodeId)) {
          NodeForkJoinModel model = models.get(ele.getId());
          if (model != null && (model
            .getForkStructure().startsWith(forkPath) || forkNodeId.equals(model.getPairForkNodeId()))) {
            exeStrIds.add(String.valueOf(e.getId()));
            executionIds.add(e.getId());
          } 
        } 
      } 
    } 
    // Collected executions are kept but made inactive, tagged with unActiveType so the reason can
    // be told apart later.
    for (ExecutionEntity e : es) {
      if (exeStrIds.contains(String.valueOf(e.getId()))) {
        e.setActive(false);
        e.setVariableLocal("unActiveType", "forkJumpOrReject");
        executionMgr.update(e);
      } 
    } 
    // Open user-activity records on any collected execution of this instance are closed with end
    // type forkJumpOrReject.
    QFilter pFilter = new QFilter("currentExecutionId", "in", executionIds);
    QFilter ef = new QFilter("proInstId", "=", proinstanceId);
    QFilter endTimeF = new QFilter("endTime", "is null", null);
    List<HiUserActInstEntity> hiUserInsts = commandContext.getHiUserActInstEntityManager().findByQueryFilters(new QFilter[] { pFilter, ef, endTimeF });
    for (HiUserActInstEntity i : hiUserInsts) {
      i.setEndTime(WfUtils.now());
      i.setEndType("forkJumpOrReject");
      commandContext.getHiUserActInstEntityManager().update(i);
    } 
    // Rebuilds the comma-joined activity ids without the cancelled ones: "A,B,C" with B cancelled
    // builds "A,C," and is trimmed to "A,C". A single id without a comma, or a result with no
    // survivors, leaves the field unchanged.
    String allActIds = proinst.getActivityId();
    if (allActIds.contains(",")) {
      String newIds = "";
      StringBuilder sb = new StringBuilder();
      for (String s : allActIds.split(",")) {
        if (!otherBranchsActId.contains(s))
          newIds = sb.append(s).append(',').toString(); 
      } 
      if (newIds.endsWith(",")) {
        newIds = newIds.substring(0, newIds.length() - 1);
        proinst.setActivityId(newIds);
      } 
    } 
    // Does the same per locale on the activity names, splitting on the locale-independent comma
    // from StandardTips and matching names per language through isSetContains.
    ILocaleString allActNames = proinst.getActivityName();
    ILocaleString newNames = new LocaleString();
    for (String key : allActNames.keySet()) {
      String localeActNames = (String)allActNames.get(key);
      if (localeActNames.contains(StandardTips.getComma())) {
        String localeNewNames = "";
        StringBuilder sb = new StringBuilder();
        for (String s : localeActNames.split(StandardTips.getComma())) {
          if (!isSetContains(otherBranchsActName, key, s))
            localeNewNames = sb.append(s).append(StandardTips.getComma()).toString(); 
        } 
        if (localeNewNames.endsWith(StandardTips.getComma()))
          localeNewNames = localeNewNames.substring(0, localeNewNames.length() - 1); 
        newNames.put(key, localeNewNames);
      } 
    } 
    proinst.setActivityName(newNames);
    executionMgr.update(proinst);
  }
  
  /**
   * True when any localized name in the set equals value in language lang; entries that have no
   * text for that language are skipped.
   */
  private static boolean isSetContains(Set<ILocaleString> set, String lang, String value) {
    for (ILocaleString element : set) {
      String val = (String)element.get(lang);
      if (val != null && val.equals(value))
        return true; 
    } 
    return false;
  }
  
  /**
   * Removes the task's to-do messages for every user linked to it by an identity link; an empty
   * task id or a task without linked users makes no message-service call.
   */
  public static void deleteToDoMsg(CommandContext commandContext, Long taskId) {
    if (WfUtils.isEmpty(taskId))
      return; 
    List<IdentityLinkEntity> identityLinks = commandContext.getIdentityLinkEntityManager().findIdentityLinksByTaskId(taskId);
    List<Long> userIds = new ArrayList<>(identityLinks.size());
    for (IdentityLinkEntity iden : identityLinks)
      userIds.add(iden.getUserId()); 
    if (!userIds.isEmpty()) {
      commandContext.getMessageService().deleteToDo(taskId, userIds);
    } 
  }
}
