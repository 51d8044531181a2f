/*
 * Shared helpers for the event engine: null-aware collection emptiness checks, stack trace text
 * for logs, and loading a business document by its key. The loader caches full documents in the
 * current command context, so repeated lookups within one command reuse the same object. It
 * chooses the loading call from the entity's primary key type, the requested fields and a
 * configured entry limit.
 */
package kd.bos.bec.engine;

import java.util.Collection;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.LongProp;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.workflow.engine.WfConfigurationUtil;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.context.Context;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.exception.WFEngineException;
import kd.bos.workflow.exception.WFErrorCode;

import org.apache.commons.lang.exception.ExceptionUtils;

/**
 *  EvtUtils工具方法
 *
 */
public class EvtUtils {

    private static Log logger = LogFactory.getLog(EvtUtils.class);

    public static boolean isNotEmptyForCollection(Collection collection) {
        return !isEmptyForCollection(collection);
    }

    /**
     * Null counts as empty, so isNotEmptyForCollection(null) is false.
     */
    public static boolean isEmptyForCollection(Collection collection) {
        if (collection == null || collection.isEmpty()) {
            return true;
        }
        return false;
    }

    public static String getExceptionStacktrace(Throwable exception) {
        if (exception == null) {
            return "exception is null!!!!";
        }
        // For the two license error codes, only the message is returned instead of the full trace;
        // the codes are compared case-insensitively.
        if (exception instanceof WFEngineException) {
            if (((WFEngineException) exception).getErrorCode() != null && (WFErrorCode.licenseVerifyException().getCode()
                    .equalsIgnoreCase(((WFEngineException) exception).getErrorCode().getCode())
                    || WFErrorCode.licenseExceedLimitException().getCode()
                    .equalsIgnoreCase(((WFEngineException) exception).getErrorCode().getCode()))) {
                return exception.getMessage();
            }
        }
        return ExceptionUtils.getStackTrace(exception);
    }

    /**
     * Passes null fields, so the result can come from, or be stored into, the command context
     * cache.
     */
    public static DynamicObject findBusinessObject(String businessKey, String entityNumber) {
        return findBusinessObject(businessKey, entityNumber, null);
    }

    /**
     * 获取单据实体
     *
     * @param businessKey
     * @param entityNumber
     * @return
     */
    public static DynamicObject findBusinessObject(String businessKey, String entityNumber, String fields) {
        // When WfUtils.isEmpty reports the key empty, null is returned without touching the cache
        // or the database.
        if(WfUtils.isEmpty(businessKey)) return null;
        try {
            CommandContext commandContext = Context.getCommandContext();
            // The cache key joins the entity number and the business key, so entity "bill" with
            // key "1001" gives "findbizobj_bill.1001". Because the key carries no field list,
            // partial loads (non-null fields) neither read nor write this cache.
            String cacheKey = String.format("findbizobj_%s.%s", entityNumber, businessKey);
            if (commandContext != null && fields == null) {
                DynamicObject obj = (DynamicObject) commandContext.getCachedDynamicObj().get(cacheKey);
                if (obj != null) {
                    return obj;
                }
            }

            MainEntityType entity = EntityMetadataCache.getDataEntityType(entityNumber);
            DynamicObject dynObj = null;
            // A limit of -1 selects the plain loadSingle overload. Any other value goes to the
            // overload that takes the entity type, -1 and the limit.
            int limit = WfConfigurationUtil.getMaxEntryCount(entityNumber);
            // With a Long primary key, the key string is parsed with Long.valueOf. A non-numeric
            // key throws NumberFormatException, which the catch below turns into a logged null.
            if (entity.getPrimaryKey() instanceof LongProp) {
                if (fields != null) {
                    dynObj = BusinessDataServiceHelper.loadSingle(Long.valueOf(businessKey), entityNumber, fields);
                } else if (limit == -1) {
                    dynObj = BusinessDataServiceHelper.loadSingle(Long.valueOf(businessKey), entityNumber);
                } else {
                    dynObj = BusinessDataServiceHelper.loadSingle(Long.valueOf(businessKey), entity, -1, limit);
                }

            } else {
                if (fields != null) {
                    dynObj = BusinessDataServiceHelper.loadSingle(businessKey, entityNumber, fields);
                } else if (limit == -1) {
                    dynObj = BusinessDataServiceHelper.loadSingle(businessKey, entityNumber);
                } else {
                    dynObj = BusinessDataServiceHelper.loadSingle(businessKey, entity, -1, limit);
                }
            }
            if (commandContext != null && fields == null) {
                // The object is stored under the same key, so the next full load of this document
                // in this command returns it.
                commandContext.getCachedDynamicObj().put(cacheKey, dynObj);
            }
            return dynObj;

        } catch (Exception e) {
            // Every failure, including missing metadata or a bad key, is logged as a possibly
            // deleted document and yields null, so callers cannot tell absence from error.
            logger
                    .info(String.format("单据[%s]可能已被删除,错误原因[%s]", businessKey,
                            e.getMessage()));
            return null;
        }
    }

}
