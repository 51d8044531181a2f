package kd.bos.workflow.taskcenter.plugin.entity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * What a batch approval must verify and sign: of one entity, the tasks whose bill's signature is
 * verified and those whose bill is signed, both by the bill's business key, and the tasks that need
 * neither.
 */
public class SignInfoForBatch {

    private String entityNumber;
    /**
     * True until a caller finds tasks of another entity; nothing in this class sets it false.
     */
    private boolean signForSameEntity = true;
    /**
     * One bill number per business key; a second put for the same key replaces the first.
     */
    private Map<String, String> businessAndBillnoMapping = new HashMap<>();
    private Map<String, List<Long>> verifySignTask = new HashMap<>();
    private Map<String, List<Long>> signTask = new HashMap<>();
    private List<Long> noSignTaskIds = new ArrayList<>();

    public String getEntityNumber() {
        return entityNumber;
    }

    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    /**
     * Whether all tasks to verify or sign are of the one entity.
     */
    public boolean isSignForSameEntity() {
        return signForSameEntity;
    }

    public void setSignForSameEntity(boolean signForSameEntity) {
        this.signForSameEntity = signForSameEntity;
    }

    /**
     * Returns the live map, so a caller's changes show here; the other getters do the same.
     */
    public Map<String, String> getBusinessAndBillnoMapping() {
        return businessAndBillnoMapping;
    }

    public void putBusinessAndBillnoMapping(String businessKey, String billNo) {
        businessAndBillnoMapping.put(businessKey, billNo);
    }

    public Map<String, List<Long>> getVerifySignTask() {
        return verifySignTask;
    }

    /**
     * A bill with several tasks keeps them all under its key, in the order they were put; an id
     * put twice stays twice.
     */
    public void putVerifySignTask(String businessKey, Long taskId) {
        verifySignTask.computeIfAbsent(businessKey, k -> new ArrayList<>()).add(taskId);
    }

    public boolean isNeedVerifySignTask() {
        return !verifySignTask.isEmpty();
    }

    public Map<String, List<Long>> getSignTask() {
        return signTask;
    }

    public void putSignTask(String businessKey, Long taskId) {
        signTask.computeIfAbsent(businessKey, k -> new ArrayList<>()).add(taskId);
    }

    /**
     * Turns false again once removeTask has dropped every bill from it.
     */
    public boolean isNeedSignTask() {
        return !signTask.isEmpty();
    }

    public List<Long> getNoSignTaskIds() {
        return noSignTaskIds;
    }

    public void addNoSignTaskIds(Long taskId) {
        noSignTaskIds.add(taskId);
    }

    /**
     * Drops the bill's tasks from those to verify and to sign.
     */
    public void removeTask(String businessKey) {
        // Leaves the bill-number mapping and the tasks that need no signing as they are.
        verifySignTask.remove(businessKey);
        signTask.remove(businessKey);
    }
}
