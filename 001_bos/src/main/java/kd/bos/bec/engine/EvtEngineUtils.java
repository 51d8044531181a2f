/*
 * Decides whether work for a sharing id may go on by checking the job ids recorded for it in the
 * distributed cache against the jobs' stored state. Once every recorded job is completed or
 * errored, the cache record is dropped. An active command context is needed, because each job is
 * looked up through its job entity manager.
 */
package kd.bos.bec.engine;

import kd.bos.bec.engine.cache.EvtCacheHelper;
import kd.bos.bec.engine.persistence.job.EvtJobEntity;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.workflow.engine.impl.context.Context;
import kd.bos.workflow.engine.impl.persistence.entity.job.JobStateEnum;

/**
 * 事务服务一些功能方法
 */
public class EvtEngineUtils {
    protected static Log logger = LogFactory.getLog(EvtEngineUtils.class);

    /**
     * 检查缓存中记录的之前的作业是否都已消费（完成或出错），都已消费则清除缓存记录
     *
     * @param sharingId
     * @return
     */
    public static boolean checkIfContinue(String sharingId) {
        String[] jobIds = EvtCacheHelper.getAcquireEvtJobIds(sharingId);
        // No recorded ids means nothing is outstanding.
        if (jobIds == null || jobIds.length < 1) {
            return true;
        }
        for (String jobId : jobIds) {
            EvtJobEntity entity = Context.getCommandContext().getEvtJobEntityManager()
                    .findBothJobById(Long.valueOf(jobId));
            // A job that is not found (null) counts as not yet consumed, so it blocks continuation
            // just like a pending job.
            if (entity != null && (JobStateEnum.ERRORED.getNumber().equals(entity.getState())
                    || JobStateEnum.COMPLETED.getNumber().equals(entity.getState()))) {
                logger.debug(String.format("捡漏checkIfContinue上次的已经消费了-%1$s-%2$s", sharingId, jobId));
            } else {
                logger.debug(String.format("捡漏checkIfContinue上次还没消费-%1$s-%2$s", sharingId, jobId));
                return false;
            }
        }

        // The record is cleared only after every id has passed, so a later call with no new ids
        // returns true at once.
        EvtCacheHelper.removeAcquireEvtJobId(sharingId);
        return true;
    }

}
