/*
 * Reads a single setting from the cached "wf_confcenter" entity by its "key" field and returns its
 * "value" field. The batch message limit builds on that lookup and turns the result into an int.
 * Lookup and parse failures are logged and swallowed, so callers get null or the default instead
 * of an exception.
 */
package kd.bos.bec.engine;

import java.util.Iterator;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class EvtConfigurationUtil {
	protected static Log logger = LogFactory.getLog(EvtConfigurationUtil.class);

	private static final String VALUE = "value";
	private static final String KEYWORD = "key";

	public static final String BATCHSENDMESSAGEMAXCOUNT = "batchSendMessageMaxCount";

	private EvtConfigurationUtil() {
	}

	/**
	 * 获取配置中心的值
	 *
	 * @param key
	 * @return
	 */
	public static Object getConfigCenterVal(String key) {
		try {
			// 设置查询条件
			QFilter qs = new QFilter(KEYWORD, "=", key);
			// 加载缓存(从缓存查数据)
			Map<Object, DynamicObject> ret = BusinessDataServiceHelper
					.loadFromCache("wf_confcenter", VALUE, new QFilter[] { qs });
			// 简单的校验下
			if (ret == null || ret.size() <= 0) {
				// A null or empty result means the key is not configured, and callers treat null
				// as "use the default".
				return null;
			}
			// 只取第一条
			Iterator<DynamicObject> iter = ret.values().iterator();
			// Only the first entry of the map is read, so if several rows share the key, the one
			// returned depends on the map's iteration order.
			if (iter.hasNext()) {
				DynamicObject t = iter.next();
				if (t == null) {
					return null;
				}
				return t.get(VALUE);
			}
			return null;
		} catch (Exception e) {
			logger.info(String.format("there is error on getting configcenter value,msg is [%s]", e.getMessage()));
			return null;
		}
	}

	/**
	 * 获取批量发送消息的最大条数，未配置时默认150
	 */
	public static int getBatchSendMessageMaxCount() {
		// The default of 150 stays when the key is missing or the stored value is not a numeric
		// String. For example, "200" gives 200, while "abc" throws NumberFormatException, which is
		// logged, and 150 is returned.
		int count = 150;
		try {
			Object ret = EvtConfigurationUtil.getConfigCenterVal(BATCHSENDMESSAGEMAXCOUNT);
			if (ret != null) {
				count = Integer.parseInt((String) ret);
			}
		} catch (Exception e) {
			logger.info("getBatchSendMessageMaxCount function has exception:" + EvtUtils.getExceptionStacktrace(e));
		}
		return count;
	}
}
