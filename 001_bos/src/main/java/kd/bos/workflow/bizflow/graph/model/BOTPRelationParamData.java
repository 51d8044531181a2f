package kd.bos.workflow.bizflow.graph.model;

import java.util.HashMap;
import java.util.Map;

import kd.bos.workflow.engine.WfConfigurationUtil;

/**
 * The state of one walk along the BOTP links of a bill: each bill's level (its distance from the
 * bill the walk starts at), the count of bills per level, the limits of both, the entity names
 * looked up so far and the tip given when a limit cuts the walk short. The limits come from the
 * configuration centre ("workflow.billRelation.maxLevel", "workflow.billRelation.levelMaxCount").
 */
public class BOTPRelationParamData {

    private static final int DEFAULT_MAX_LEVEL = 20;
    private static final int DEFAULT_LEVEL_MAX_COUNT = 100;

    private final Map<String, Integer> levelMap = new HashMap<>();
    private final Map<Integer, Integer> levelCountMap = new HashMap<>();
    private final Map<String, String> entityMap = new HashMap<>();
    /**
     * Both limits are read once, when the object is made; a changed setting applies only to
     * objects made later.
     */
    private final int maxLevel = limit("workflow.billRelation.maxLevel", DEFAULT_MAX_LEVEL);
    private final int levelMaxCount = limit("workflow.billRelation.levelMaxCount", DEFAULT_LEVEL_MAX_COUNT);
    private String tip;

    private static int limit(String key, int defaultValue) {
        Object value = WfConfigurationUtil.getConfigCenterVal(key);
        // The setting is trimmed first, e.g. " 30 " gives 30; a value that is not a whole number
        // throws NumberFormatException from the constructor.
        return value == null ? defaultValue : Integer.parseInt(String.valueOf(value).trim());
    }

    /**
     * The names of the entities met so far, by entity number.
     */
    public Map<String, String> getEntityMap() {
        return entityMap;
    }

    /**
     * Forgets the levels and counts, to walk again from the start bill.
     */
    public void clearLevelMap() {
        // The entity names and the tip are kept, so names looked up stay cached across walks.
        levelMap.clear();
        levelCountMap.clear();
    }

    public void setBillLevel(String key, int level) {
        levelMap.put(key, level);
    }

    /**
     * The bill's level; 0 for a bill not met yet.
     */
    public int getBillLevel(String key) {
        Integer level = levelMap.get(key);
        // Level 0 is also the start bill's own level, so this cannot tell the start bill from an
        // unmet one.
        return level == null ? 0 : level;
    }

    public void increaseLevelCount(int level) {
        levelCountMap.merge(level, 1, Integer::sum);
    }

    public int getLevelCount(int level) {
        Integer count = levelCountMap.get(level);
        return count == null ? 0 : count;
    }

    public int getMaxLevel() {
        return maxLevel;
    }

    public int getLevelMaxCount() {
        return levelMaxCount;
    }

    public String getTip() {
        return tip;
    }

    public void setTip(String tip) {
        this.tip = tip;
    }
}
