/*
 * Static helpers for the workflow engine: blank and null checks for strings, ids and
 * multi-language values, user and entity name lookups, request context restore, logging, vote pass
 * rules, date and number formatting, and message text building. restoreRequestContext expects a
 * JSON payload whose "_requestContext_" entry carries the keys that dumpRequestContext writes, and
 * it only acts when isSyncRun is false. Several helpers share caches: curNodeIp holds the first
 * host address found, findBusinessObject caches loaded bills in the current CommandContext, and
 * findUserName reads and fills WfCacheHelper. Most lookups catch their exceptions, log them and
 * return an empty or null result rather than failing the caller.
 */
package kd.bos.workflow.engine;

import com.alibaba.fastjson.JSONObject;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.text.DateFormat;
import java.text.Format;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.regex.Pattern;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.bec.engine.EventDispatchContext;
import kd.bos.bec.engine.utils.BecUtils;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.cache.PromptWordCacheNew;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.format.FormatFactory;
import kd.bos.entity.format.FormatObject;
import kd.bos.entity.format.FormatTypes;
import kd.bos.entity.format.IFormat;
import kd.bos.entity.param.CustomParam;
import kd.bos.entity.property.LongProp;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.form.FormConfig;
import kd.bos.form.FormMetadataCache;
import kd.bos.lang.Lang;
import kd.bos.license.api.LicenseCheckResult;
import kd.bos.log.api.AppLogInfo;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.message.channel.MessageChannelUtils;
import kd.bos.message.utils.MessageSystemParamterUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.service.KDDateFormatUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.devportal.BizAppServiceHelp;
import kd.bos.servicehelper.license.LicenseServiceHelper;
import kd.bos.servicehelper.log.LogServiceHelper;
import kd.bos.servicehelper.org.OrgServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.bos.servicehelper.portal.NewPortalServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.bos.servicehelper.workflow.MessageCenterServiceHelper;
import kd.bos.url.UrlService;
import kd.bos.workflow.bpmn.model.AuditTask;
import kd.bos.workflow.bpmn.model.DecisionOption;
import kd.bos.workflow.bpmn.model.UserTask;
import kd.bos.workflow.engine.delegate.VariableScope;
import kd.bos.workflow.engine.identity.User;
import kd.bos.workflow.engine.identity.UserInfo;
import kd.bos.workflow.engine.impl.bpmn.behavior.TaskBehaviorUtil;
import kd.bos.workflow.engine.impl.cache.WfCacheHelper;
import kd.bos.workflow.engine.impl.calculator.ExpressionCalculatorUtil;
import kd.bos.workflow.engine.impl.cmd.startup.BusinessModelVariableScope;
import kd.bos.workflow.engine.impl.context.Context;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.log.ParticipantParseProcess;
import kd.bos.workflow.engine.impl.log.RunTimeLog;
import kd.bos.workflow.engine.impl.persistence.entity.job.JobEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntityImpl;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.PreComputatorExecutionEntityImpl;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntityImpl;
import kd.bos.workflow.engine.msg.info.MessageInfo;
import kd.bos.workflow.engine.msg.util.yzj.YunzhijiaCommonUtil;
import kd.bos.workflow.exception.WFEngineException;
import kd.bos.workflow.exception.WFErrorCode;
import kd.bos.workflow.service.WfTraceType;
import kd.bos.workflow.service.WorkflowService;
import kd.bos.workflow.service.impl.ServiceFactory;

import org.apache.commons.lang.exception.ExceptionUtils;

public class WfUtils {
	/**
	 * Key used both in the maps built by getEntityProperties and when getEntityName reads them
	 * back, so the two must stay the same.
	 */
	private static final String ENTITY_NAME = "entityName";
	/**
	 * App id given to log entries when addLog is called with the "bpm" app type.
	 */
	public static final String BPMAPPID = "194JD185SVFC";
	/**
	 * App id given to log entries when addLog is called with the "wf" app type, which is also the
	 * default of the three-argument addLog.
	 */
	public static final String APPIDFORWF = "a479ec06000000ac";
	public static final String APPIDFORWFTASK = "wftask";
	public static final String WFAPPNUMBER = "wf";
	public static final String BPMAPPNUMBER = "bpm";
	public static final String TASKHANDLECONTEXT = "taskHandleContext";
	/**
	 * Route to the "wfs" database, used by getEntityProperties(String, Object[]); other queries
	 * here use DBRoute.workflow.
	 */
	public static final DBRoute WFS = new DBRoute("wfs");

	private static Log logger = LogFactory.getLog(WfUtils.class);
	/**
	 * Read once when the class loads; a later change to the system property has no effect, while
	 * the wf_confcenter setting in isSyncRun is read on every call.
	 */
	private static boolean localSyncRun = "true".equals(System.getProperty("workflow.runtime.sync"));
	private static final String USERID = "userId";
	private static final String ORGID = "orgId";
	private static final String BOS_USER = "bos_user";
	private static final String NUMBER = "number";
	private static final String ISPASS = "ispass";
	private static final String ISOVER = "isover";
	private static final String FTRUENAME = "ftruename";
	private static final String CLIENT = "client";
	/**
	 * Address cached by getServerHost after the first successful scan; it stays empty until a
	 * non-loopback IPv4 address has been found.
	 */
	private static String curNodeIp;
	private static final String BYBILLNAME = "bybillname";

	private static final String[] ids = new String[] { "127", "0", "0", "1" };

	private static final String DESENSITIZED_IP = "******";

	public static boolean isTesting() {
		// True when either the per-trace testing flag or the configured performance testing mode
		// is set.
		return WfTraceType.getOrCreate().isTesting() || WfConfigurationUtil.isPerformanceTesting();
	}

	/**
	 * Sync mode is on when the wf_confcenter row with key "workflow.runtime.sync" holds "true" or
	 * the JVM property of the same name was "true" at class load.
	 */
	public static boolean isSyncRun() {
		String FIELD_VALUE = "value";
		boolean syncRunning = false;
		QFilter[] filters = new QFilter[] { new QFilter("key", "=", "workflow.runtime.sync") };
		Map<Object, DynamicObject> config = BusinessDataServiceHelper.loadFromCache("wf_confcenter", FIELD_VALUE,
				filters);
		// A missing or empty cache result counts as sync mode off for the config side;
		// localSyncRun can still turn it on.
		if (config == null || config.isEmpty()) {
			syncRunning = false;
		} else {
			// Only the first matching row is read; if several rows share the key, which one wins
			// depends on the map order.
			syncRunning = "true"
					.equals(config.entrySet().iterator().next().getValue().getString(FIELD_VALUE));
		}
		return syncRunning || localSyncRun;
	}

	/**
	 * Returns the value unchanged when it is null or already fits; for example "abcdef" with max 4
	 * gives "abcd".
	 */
	public static String subStringForMax(String value, int max) {
		if (value != null && value.length() > max) {
			value = value.substring(0, max);
		}

		return value;
	}

	/**
	 * Truncates every language entry in place with subStringForMax and returns the same object, so
	 * the caller's value is changed too.
	 */
	public static ILocaleString subILocaleString(ILocaleString value, int max) {
		if (!isNullObject(value) && !value.isEmpty()) {
			Iterator iterator = value.entrySet().iterator();

			while (iterator.hasNext()) {
				Entry<String, String> entry = (Entry) iterator.next();
				String val = (String) entry.getValue();
				value.put((String) entry.getKey(), subStringForMax(val, max));
			}
		}

		return value;
	}

	/**
	 * Case-sensitive match that ignores null elements; inArray is the case-insensitive variant.
	 */
	public static boolean exist(String[] arr, String value) {
		String[] values = arr;
		int length = arr.length;

		for (int i = 0; i < length; ++i) {
			String tmp = values[i];
			if (tmp != null && tmp.equals(value)) {
				return true;
			}
		}

		return false;
	}

	public static boolean isTestingPlan() {
		return false;
	}

	/**
	 * Treats the value as empty when it is null, has no keys, or every language entry is null or
	 * blank; the loop returns false at the first entry with visible text.
	 */
	public static boolean isEmpty(ILocaleString value) {
		if (value != null && !value.keySet().isEmpty()) {
			Iterator iterator = value.keySet().iterator();

			String key;
			do {
				if (!iterator.hasNext()) {
					return true;
				}

				key = (String) iterator.next();
			} while (!isNotEmpty((String) value.get(key)));

			return false;
		} else {
			return true;
		}
	}

	public static boolean isNotEmpty(ILocaleString value) {
		return !isEmpty(value);
	}

	public static boolean isEmpty(String value) {
		// Whitespace-only strings count as empty, so "  " is empty here.
		return value == null || value.trim().length() <= 0;
	}

	public static boolean isNotEmpty(String value) {
		return !isEmpty(value);
	}

	public static boolean isNullObject(Object obj) {
		return obj == null;
	}

	public static boolean isNotNullObject(Object obj) {
		return !isNullObject(obj);
	}

	/**
	 * Only string-like and primitive wrapper values are checked for blank text; any other object,
	 * such as a Map, counts as non-empty even if it holds nothing.
	 */
	public static boolean isEmptyString(Object value) {
		if (value == null) {
			return true;
		} else {
			return !(value instanceof String) && !(value instanceof Number) && !(value instanceof Character)
					&& !(value instanceof Boolean) && !(value instanceof StringBuffer)
					&& !(value instanceof StringBuilder) ? false : isEmpty(value.toString());
		}
	}

	/**
	 * Unlike isEmptyString, any non-null object is converted with toString and tested, so an
	 * object whose text is blank counts as empty.
	 */
	public static boolean isNotEmptyString(Object value) {
		if (value == null) {
			return false;
		} else {
			return isNotEmpty(value.toString());
		}
	}

	public static String getTraceType(String defaultVal) {
		// Falls back first to the given default, then to "WORKFLOW" when that default is null, and
		// uses the current trace type whenever one is set.
		defaultVal = defaultVal != null ? defaultVal : "WORKFLOW";
		return WfTraceType.get() != null && WfTraceType.get().getTraceType() != null
				? WfTraceType.get().getTraceType() : defaultVal;
	}

	/**
	 * Captures the fields that the private restoreRequestContext reads back; the "unitTest" entry
	 * carries the testing flag of the current trace.
	 */
	public static Map<String, Object> dumpRequestContext(RequestContext context) {
		Map<String, Object> requestContext = new HashMap();
		requestContext.put("userId", context.getUserId());
		requestContext.put("userName", context.getUserName());
		requestContext.put("orgId", context.getOrgId());
		requestContext.put("clientUrl", context.getClientUrl());
		requestContext.put("unitTest", WfTraceType.getOrCreate().isTesting());
		requestContext.put("loginIp", context.getLoginIP());
		requestContext.put("clientFullContextPath", context.getClientFullContextPath());
		requestContext.put("client", context.getClient());
		return requestContext;
	}

	/**
	 * Copies the saved fields onto a fresh context; keys missing from the map set the matching
	 * fields to null, except orgId, unitTest and srcLang, which are skipped when absent.
	 */
	private static void restoreRequestContext(RequestContext context, Map<String, Object> requestContext) {
		context.setUserId((String) requestContext.get("userId"));
		context.setUserName((String) requestContext.get("userName"));
		// The org id may arrive as the text "null" after serialization, which would make
		// Long.parseLong fail, so both null and "null" leave the org id unset.
		if (requestContext.get("orgId") != null && !requestContext.get("orgId").equals("null")) {
			context.setOrgId(Long.parseLong(String.valueOf(requestContext.get("orgId"))));
		}

		context.setClientUrl((String) requestContext.get("clientUrl"));
		context.setLoginIP((String) requestContext.get("loginIp"));
		context.setClientFullContextPath((String) requestContext.get("clientFullContextPath"));
		context.setClient((String) requestContext.get("client"));
		Object unitTest = requestContext.get("unitTest");
		if (unitTest != null) {
			WfTraceType.getOrCreate().setTesting(((Boolean) unitTest).booleanValue());
		}

		// dumpRequestContext never writes "srcLang", so the language changes only when another
		// writer added this key.
		if (requestContext.get("srcLang") != null) {
			context.setLang(Lang.from((String) requestContext.get("srcLang")));
		}

	}

	/**
	 * Reads the handler configuration of the job and restores from it, with the same sync-mode
	 * rule as the String variant.
	 */
	public static void restoreRequestContext(JobEntity wfJob) {
		String configuration = wfJob.getJobHandlerConfiguration();
		restoreRequestContext(configuration);
	}

	public static void restoreRequestContext(String configuration) {
		// In sync mode the job runs inside the caller's request, so its context is kept and the
		// payload is not parsed at all.
		if (!isSyncRun()) {
			Map<String, Object> payload = (Map) SerializationUtils.fromJsonString(configuration, Map.class);
			Map<String, Object> context = (Map) payload.get("_requestContext_");
			// Trace, tenant, account and session values are read from the current context before
			// RequestContext.create, then copied onto the new one, so they come from the running
			// thread rather than from the saved payload.
			String traceId = RequestContext.get().getTraceId();
			String tenantId = RequestContext.get().getTenantId();
			String tenantCode = RequestContext.get().getTenantCode();
			String accountId = RequestContext.get().getAccountId();
			String globalSessionId = RequestContext.get().getGlobalSessionId();
			RequestContext rc = RequestContext.create();
			restoreRequestContext(rc, context);
			rc.setAccountId(accountId);
			rc.setTraceId(traceId);
			rc.setTenantCode(tenantCode);
			rc.setTenantId(tenantId);
			rc.setGlobalSessionId(globalSessionId);
		}

	}

	/**
	 * Same as restoreRequestContext(String) but overrides the saved user id first, so the restored
	 * context runs as the given user.
	 */
	public static void restoreRequestContext(String configuration, String userId) {
		if (!isSyncRun()) {
			Map<String, Object> payload = (Map) SerializationUtils.fromJsonString(configuration, Map.class);
			Map<String, Object> context = (Map) payload.get("_requestContext_");
			// Writes into the map parsed from the payload, so the saved configuration string
			// itself is not changed.
			context.put("userId", userId);
			String traceId = RequestContext.get().getTraceId();
			String tenantId = RequestContext.get().getTenantId();
			String tenantCode = RequestContext.get().getTenantCode();
			String accountId = RequestContext.get().getAccountId();
			String globalSessionId = RequestContext.get().getGlobalSessionId();
			RequestContext rc = RequestContext.create();
			restoreRequestContext(rc, context);
			rc.setAccountId(accountId);
			rc.setTraceId(traceId);
			rc.setTenantCode(tenantCode);
			rc.setTenantId(tenantId);
			rc.setGlobalSessionId(globalSessionId);
		}

	}

	/**
	 * Removes and returns the entry; a null map or missing key gives null.
	 */
	public static Object pop(Map<String, Object> payload, String property) {
		if (payload != null) {
			Object val = payload.remove(property);
			return val;
		} else {
			return null;
		}
	}

	/**
	 * License failures are reported by message only, without a stack trace; every other exception
	 * gives its full stack trace, and null gives a fixed marker text.
	 */
	public static String getExceptionStacktrace(Throwable exception) {
		if (exception == null) {
			return "exception is null!!!!";
		} else {
			// Both license error codes are compared case-insensitively with the code held by the
			// WFEngineException.
			return exception instanceof WFEngineException && ((WFEngineException) exception).getErrorCode() != null
					&& (WFErrorCode.licenseVerifyException().getCode()
							.equalsIgnoreCase(((WFEngineException) exception).getErrorCode().getCode())
							|| WFErrorCode.licenseExceedLimitException().getCode()
									.equalsIgnoreCase(((WFEngineException) exception).getErrorCode().getCode()))
											? exception.getMessage() : ExceptionUtils.getStackTrace(exception);
		}
	}

	/**
	 * Prefers the value for the current locale and falls back to the "GLang" entry when that is
	 * blank.
	 */
	public static String getLocaleValue(ILocaleString val) {
		if (val == null) {
			return "";
		} else {
			String localValue = val.getLocaleValue();
			return isEmpty(localValue) ? (String) val.getItem("GLang") : localValue;
		}
	}

	/**
	 * Drops the last ten characters and prefixes "wf_", so "TaskEntityImpl" becomes "wf_task";
	 * class names shorter than ten characters make substring throw.
	 */
	public static String getDynObjectTypeName(String className) {
		String entityName = "wf_" + className.substring(0, className.length() - 10).toLowerCase();
		return entityName;
	}

	/**
	 * A failed load is logged and turned into a UserInfo built from null, so callers get an object
	 * instead of an exception.
	 */
	public static User findUserById(long userId) {
		try {
			DynamicObject user = BusinessDataServiceHelper.loadSingleFromCache(Long.valueOf(userId), "bos_user",
					"id,name,number,picturefield,useropenid");
			User ret = new UserInfo(user);
			return ret;
		} catch (Exception e) {
			logger.warn(getExceptionStacktrace(e));
			return new UserInfo((DynamicObject) null);
		}
	}

	/**
	 * Builds one comma-joined name per supported language; for each user the language entry is
	 * used, or "GLang" when it is blank, so two users give "A,B" in each language.
	 */
	public static ILocaleString getILocaleUsersName(List<Long> userIds) {
		ILocaleString userName = new LocaleString();
		if (userIds != null && !userIds.isEmpty()) {
			Lang[] languages = getSupportLangs();
			Iterator iterator = userIds.iterator();

			while (iterator.hasNext()) {
				Long uid = (Long) iterator.next();
				ILocaleString uName = findUserName(uid);
				// Users whose name cannot be resolved are logged at debug level and left out of
				// every language.
				if (uName == null) {
					logger.debug("unfinduser:" + uid);
				} else {
					Lang[] langs = languages;
					int langCount = languages.length;

					for (int i = 0; i < langCount; ++i) {
						Lang language = langs[i];
						String lang = language.toString();
						String name = isEmpty((String) uName.getItem(lang))
								? (String) uName.get("GLang")
								: (String) uName.getItem(lang);
						if (isEmpty((String) userName.getItem(lang))) {
							userName.setItem(lang, name);
						} else {
							userName.setItem(lang, String.format("%s,%s", userName.getItem(lang), name));
						}
					}
				}
			}

			return userName;
		} else {
			return userName;
		}
	}

	/**
	 * Joins each user's toString name with commas; users with no name or no current-locale value
	 * are skipped, and the leading comma is dropped at the end.
	 */
	public static String getUsersName(List<Long> userIds) {
		StringBuilder usb = new StringBuilder();
		ILocaleString userName = null;
		Iterator iterator = userIds.iterator();

		while (iterator.hasNext()) {
			Long uid = (Long) iterator.next();
			userName = findUserName(uid);
			if (null != userName && userName.getLocaleValue() != null) {
				usb.append(",").append(userName.toString());
			}
		}

		if (usb.length() > 0) {
			return usb.substring(1);
		} else {
			return "";
		}
	}

	/**
	 * Order of lookup: id -1 maps to the automatic approver name, then the name cache, then the
	 * user record; any failure returns an empty LocaleString.
	 */
	public static ILocaleString findUserName(Long userId) {
		ILocaleString userName = new LocaleString();
		// Both null and 0 count as no user and give an empty name.
		if (userId != null && !isEmpty(userId)) {
			if (userId.equals(-1L)) {
				return getAutoApproverName();
			} else {
				try {
					ILocaleString ls = WfCacheHelper.getUserName(String.valueOf(userId));
					// A cache hit copies only the supported languages, so entries for other
					// languages in the cached value are not returned.
					if (isNotEmpty(ls)) {
						Lang[] cachedLangs = WfMultiLangUtils.getSupportLangs();
						int cachedLangCount = cachedLangs.length;

						for (int i = 0; i < cachedLangCount; ++i) {
							Lang lang = cachedLangs[i];
							userName.put(lang.name(), ls.get(lang.name()));
						}

						return userName;
					} else {
						Object number = null;
						ILocaleString userNameTemp = new LocaleString();
						User user = findUserById(userId.longValue());
						if (user == null) {
							return userName;
						} else {
							ILocaleString nameFromUser = user.getName();
							if (isEmpty(nameFromUser)) {
								return userName;
							} else {
								Lang[] supportLangs = WfMultiLangUtils.getSupportLangs();
								int langCount = supportLangs.length;

								for (int i = 0; i < langCount; ++i) {
									Lang lang = supportLangs[i];
									userNameTemp.put(lang.name(), nameFromUser.get(lang.name()));
								}

								// "GLang" holds the user's toString name and serves as the
								// fallback entry read by other helpers here.
								userNameTemp.put("GLang", nameFromUser.toString());
								number = null;
								String name = userNameTemp.getLocaleValue();
								// The user number is appended only when duplicate formatting is
								// enabled and another user shares this name in the current
								// language.
								if (name != null && isNotEmpty(name) && isUserNameRepeat(name, userId)) {
									number = user.getNumber();
								}

								Set<String> userKeySet = userNameTemp.keySet();
								String value = null;
								Iterator keyIterator = userKeySet.iterator();

								while (keyIterator.hasNext()) {
									String key = (String) keyIterator.next();
									value = (String) userNameTemp.get(key);
									if (value != null && !isEmpty(value)) {
										// A value that already contains the number is stored as
										// is, so "Admin(A01)" does not become "Admin(A01)(A01)";
										// otherwise "Admin" with number "A01" becomes
										// "Admin(A01)".
										if (isNotEmptyString(number) && number != null
												&& !value.contains(number.toString())) {
											userName.put(key, String.format("%s(%s)", value, number));
										} else {
											userName.put(key, String.format("%s", value));
										}
									}
								}

								// Only names built from the user record are cached; the -1 and
								// failure paths return without caching.
								WfCacheHelper.putUserName(String.valueOf(userId), userName);
								return userName;
							}
						}
					}
				} catch (Exception e) {
					logger.warn(getExceptionStacktrace(e));
					return userName;
				}
			}
		} else {
			return userName;
		}
	}

	/**
	 * Returns only the simplified Chinese name; id -1 gives the automatic approver text, and null,
	 * 0, a missing name or an error give null.
	 */
	public static String findUserNameForSimplifiedCHINESE(Long userId) {
		String userName = null;
		if (isNotEmpty(userId)) {
			if (userId.equals(-1L)) {
				return ResManager.loadKDString("自动审核", "WfUtils_5", "bos-wf-engine", new Object[0]);
			}

			try {
				User user = findUserById(userId.longValue());
				if (null == user) {
					return userName;
				}

				ILocaleString userNameLocal = user.getName();
				if (null == userNameLocal) {
					return userName;
				}

				return userNameLocal.getLocaleValue_zh_CN();
			} catch (Exception e) {
				logger.warn(getExceptionStacktrace(e));
				return userName;
			}
		}

		return userName;
	}

	/**
	 * Always false when the duplicate name format setting is off, so no query runs in that case.
	 */
	public static boolean isUserNameRepeat(String userName, Long userId) {
		boolean enableUserNameRepeatFormat = WfConfigurationUtil.isEnableUserNameRepeatFormat();
		if (!enableUserNameRepeatFormat) {
			return false;
		} else {
			// A row in t_wf_secuserrepeat for this name and the current request language marks the
			// name as shared by more than one user.
			String sql = "select 1 from t_wf_secuserrepeat where ftruename= ? and flocaleid = ? ";
			Object[] params = new Object[] { userName, RequestContext.get().getLang() };
			DataSet ds = DB.queryDataSet("isUserNameRepeat", DBRoute.workflow, sql, params);
			Throwable error = null;

			boolean repeat;
			// The try and finally close the DataSet on every path and attach a failure from close
			// to the original error as a suppressed exception.
			try {
				if (null != ds) {
					repeat = !ds.isEmpty();
					return repeat;
				}

				repeat = false;
			} catch (Throwable t) {
				error = t;
				throw t;
			} finally {
				if (ds != null) {
					if (error != null) {
						try {
							ds.close();
						} catch (Throwable suppressed) {
							error.addSuppressed(suppressed);
						}
					} else {
						ds.close();
					}
				}

			}

			return repeat;
		}
	}

	/**
	 * Returns "" when the id is null or 0 or the name is blank; for example "Admin" with number
	 * "A01" becomes "Admin(A01)" only when isUserNameRepeat reports a duplicate.
	 */
	public static String getUserNameForFinal(Long userId, String userName, String userNumber) {
		String userNameForFinal = null;
		if (!isEmpty(userId) && !isEmpty(userName)) {
			if (isNotEmpty(userNumber) && isUserNameRepeat(userName, userId)) {
				userNameForFinal = userName + "(" + userNumber + ")";
				return userNameForFinal;
			} else {
				return userName;
			}
		} else {
			return "";
		}
	}

	/**
	 * Works per language key of src and changes src in place; languages missing from val are left
	 * unchanged.
	 */
	public static void replaceLocaleString(ILocaleString src, ILocaleString val, String newVal) {
		if (!isEmpty(src) && !isEmpty(val) && newVal != null) {
			String srcValForReplace = null;
			String tgtValForReplace = null;
			Iterator iterator = src.keySet().iterator();

			while (iterator.hasNext()) {
				String key = (String) iterator.next();
				String srcVal = (String) src.get(key);
				String tgtVal = (String) val.get(key);
				if (isNotEmpty(srcVal) && isNotEmpty(tgtVal)) {
					// Parentheses are stripped from both sides first, so a target "Admin" matches
					// a source written as "Admin(A01)" only after it reads "AdminA01", and the
					// result keeps no parentheses.
					srcValForReplace = srcVal.replaceAll("\\(", "").replaceAll("\\)", "");
					tgtValForReplace = tgtVal.replaceAll("\\(", "").replaceAll("\\)", "");
					// The target is used as a regular expression followed by an optional comma;
					// for example src "A,B" with target "B" and newVal "" gives "A," and then "A"
					// after the trailing comma is trimmed.
					String nv = srcValForReplace.replaceAll(String.format("%s,?", tgtValForReplace), newVal);
					// Both the ASCII comma and the full-width comma "，" count as a trailing
					// separator, and at most one is removed.
					nv = !nv.endsWith("，") && !nv.endsWith(",") ? nv : nv.substring(0, nv.length() - 1);
					src.put(key, nv);
				}
			}

		}
	}

	/**
	 * Replaces every literal occurrence per language, only for keys present and non-null in src,
	 * val and newVal; src is changed in place.
	 */
	public static void replaceLocaleString(ILocaleString src, ILocaleString val, ILocaleString newVal) {
		if (!isEmpty(src) && !isEmpty(val) && !isEmpty(newVal)) {
			Iterator iterator = src.keySet().iterator();

			while (true) {
				String key;
				String value;
				// The nested loops skip keys whose src or val entry is null and return once the
				// iterator is used up.
				do {
					do {
						if (!iterator.hasNext()) {
							return;
						}

						key = (String) iterator.next();
						value = (String) src.get(key);
					} while (value == null);
				} while (val.get(key) == null);

				if (newVal.get(key) != null) {
					String tgtVal = (String) val.get(key);
					String target = (String) newVal.get(key);
					src.put(key, value.replace(tgtVal, target));
				}
			}
		}
	}

	/**
	 * Like replaceLocaleString with ILocaleString values, but StringUtils.replace with a limit of
	 * 1 changes only the first occurrence in each language.
	 */
	public static void replaceFirstLocaleString(ILocaleString src, ILocaleString val, ILocaleString newVal) {
		if (!isEmpty(src) && !isEmpty(val) && !isEmpty(newVal)) {
			Iterator iterator = src.keySet().iterator();

			while (true) {
				String key;
				String value;
				do {
					do {
						if (!iterator.hasNext()) {
							return;
						}

						key = (String) iterator.next();
						value = (String) src.get(key);
					} while (value == null);
				} while (val.get(key) == null);

				if (newVal.get(key) != null) {
					String tgtVal = (String) val.get(key);
					String target = (String) newVal.get(key);
					src.put(key, StringUtils.replace(value, tgtVal, target, 1));
				}
			}
		}
	}

	/**
	 * Removes every occurrence of the val text from each language of src and then drops one
	 * trailing comma; a separator left at the start or in the middle is kept.
	 */
	public static void removeLocaleString(ILocaleString src, ILocaleString val) {
		if (!isEmpty(src) && !isEmpty(val)) {
			Iterator iterator = src.keySet().iterator();

			while (true) {
				String key;
				String value;
				do {
					if (!iterator.hasNext()) {
						return;
					}

					key = (String) iterator.next();
					value = (String) src.get(key);
				} while (value == null);

				if (val.get(key) != null) {
					String tgtVal = (String) val.get(key);
					String target = "";
					String sn = value.replace(tgtVal, target);
					sn = !sn.endsWith("，") && !sn.endsWith(",") ? sn : sn.substring(0, sn.length() - 1);
					src.put(key, sn);
				}
			}
		}
	}

	/**
	 * The user id in the request context is text, so a non-numeric id makes Long.valueOf throw.
	 */
	public static Long getCurrentUser() {
		return Long.valueOf(RequestContext.get().getUserId());
	}

	public static boolean isEmpty(Long val) {
		// Zero is treated the same as null, matching the rule that 0 is never a valid id here.
		return val == null || val.longValue() == 0L;
	}

	public static boolean isNotEmpty(Long val) {
		return !isEmpty(val);
	}

	/**
	 * Maps 0 to null so callers can store "no id" as null; any other value is returned boxed.
	 */
	public static Long normalizeId(long id) {
		return id == 0L ? null : id;
	}

	public static Long normalizeId(Long id) {
		return id != null && id != 0L ? id : null;
	}

	/**
	 * 强转类型：Long 值null，非Long类型
	 *
	 * @param val
	 *            字符串数字
	 */
	public static Long normalizeId(String val) {
		// "0" gives null, blank gives null, and text that is not a number makes Long.parseLong
		// throw.
		if (isNotEmpty(val)) {
			return Long.parseLong(val) == 0L ? null : Long.valueOf(val);
		} else {
			return null;
		}
	}

	public static String idToString(Long taskid) {
		return taskid == null ? null : String.valueOf(taskid);
	}

	/**
	 * Integer, Long and String zero values become null; any other type is returned unchanged.
	 */
	public static Object normalizeId(Object obj) {
		if (obj == null) {
			return null;
		} else {
			if (obj instanceof Integer) {
				obj = ((Integer) obj).intValue() == 0 ? null : obj;
			} else if (obj instanceof Long) {
				obj = normalizeId((Long) obj);
			} else if (obj instanceof String) {
				obj = normalizeId((String) obj);
			}

			return obj;
		}
	}

	public static <T> T requireNonNull(T arg) {
		if (arg == null) {
			// Throws the workflow illegal argument error with a localized message instead of a
			// NullPointerException.
			throw new KDException(WFErrorCode.illegAlargumentException(),
					new Object[] { ResManager.loadKDString("空指针", "WfUtils_2", "bos-wf-engine", new Object[0]) });
		} else {
			return arg;
		}
	}

	public static String createAlgoKey(String className) {
		// Stack element 0 is getStackTrace and element 1 is this method, so element 2 is the
		// caller; a call from query in class TaskService gives "bos.wf.TaskService.query".
		String methodName = Thread.currentThread().getStackTrace()[2].getMethodName();
		StringBuffer algoKey = new StringBuffer();
		algoKey.append("bos.wf.").append(className).append(".").append(methodName);
		return algoKey.toString();
	}

	public static DynamicObject findBusinessObject(String businessKey, String entityNumber) {
		return findBusinessObject(businessKey, entityNumber, (String) null);
	}

	/**
	 * Blank keys return null at once; load failures are logged as a possibly deleted bill and also
	 * return null.
	 */
	public static DynamicObject findBusinessObject(String businessKey, String entityNumber, String fields) {
		if (isEmpty(businessKey)) {
			return null;
		} else {
			try {
				CommandContext commandContext = Context.getCommandContext();
				String cacheKey = String.format("findbizobj_%s.%s", entityNumber, businessKey);
				DynamicObject obj;
				// The CommandContext cache is used only for full loads, so a load limited to some
				// fields is never served to, or stored for, a caller that wants the whole object.
				if (commandContext != null && fields == null) {
					obj = (DynamicObject) commandContext.getCachedDynamicObj().get(cacheKey);
					if (obj != null) {
						return obj;
					}
				}

				MainEntityType entity = EntityMetadataCache.getDataEntityType(entityNumber);
				DynamicObject dynObj = null;
				// -1 means no limit on entry rows, so the plain loadSingle is used; any other
				// value caps the rows loaded per entry.
				int limit = WfConfigurationUtil.getMaxEntryCount(entityNumber);
				// The key text is parsed to Long when the primary key is a LongProp, so a
				// non-numeric key for such an entity ends in the catch block and returns null.
				if (entity.getPrimaryKey() instanceof LongProp) {
					if (fields != null) {
						dynObj = BusinessDataServiceHelper.loadSingle(Long.valueOf(businessKey), entityNumber,
								fields);
					} else if (limit == -1) {
						dynObj = BusinessDataServiceHelper.loadSingle(Long.valueOf(businessKey), entityNumber);
					} else {
						dynObj = BusinessDataServiceHelper.loadSingle(Long.valueOf(businessKey), entity, -1,
								limit);
					}
				} else if (fields != null) {
					dynObj = BusinessDataServiceHelper.loadSingle(businessKey, entityNumber, fields);
				} else if (limit == -1) {
					dynObj = BusinessDataServiceHelper.loadSingle(businessKey, entityNumber);
				} else {
					dynObj = BusinessDataServiceHelper.loadSingle(businessKey, entity, -1, limit);
				}

				if (commandContext != null && fields == null) {
					// A null result is also stored, but the lookup above only returns non-null
					// hits, so a missing bill is loaded again on the next call.
					commandContext.getCachedDynamicObj().put(cacheKey, dynObj);
				}

				return dynObj;
			} catch (Exception e) {
				logger.info(String.format("单据[%s]可能已被删除,错误原因[%s]", businessKey, e.getMessage()));
				return null;
			}
		}
	}

	/**
	 * A trace number template set for the entity in wf_billsubjectmodel is evaluated against the
	 * bill; without one, or when it evaluates to blank, the task bill number is used instead.
	 */
	public static String getBizTraceNo(String entityNumber, String businessKey) {
		String bizTraceNo = null;
		QFilter[] filters = new QFilter[] { new QFilter("entityNumber", "=", entityNumber) };
		DynamicObject result = QueryServiceHelper.queryOne("wf_billsubjectmodel", "biztraceno", filters);
		if (result != null) {
			bizTraceNo = result.getString("biztraceno");
			if (isNotEmpty(bizTraceNo)) {
				DynamicObject dynamicObject = findBusinessObject(businessKey, entityNumber);
				BusinessModelVariableScope bizScope = new BusinessModelVariableScope(dynamicObject);
				bizTraceNo = ExpressionCalculatorUtil.contentParser(bizTraceNo, dynamicObject, bizScope, false);
			}
		}

		return isEmpty(bizTraceNo) ? TaskBehaviorUtil.getTaskBillNo(entityNumber, businessKey)
				: subStringForMax(bizTraceNo, 255);
	}

	/**
	 * For LongProp keys any other key type is converted through its text form; lookup errors are
	 * logged and count as not existing.
	 */
	public static boolean exist(String entityNumber, Object businessKey) {
		if (businessKey == null || isEmpty(entityNumber)) {
			return false;
		} else {
			try {
				MainEntityType entity = EntityMetadataCache.getDataEntityType(entityNumber);
				return entity.getPrimaryKey() instanceof LongProp
						? (businessKey instanceof Long
								? QueryServiceHelper.exists(entityNumber, (Long) businessKey)
								: QueryServiceHelper.exists(entityNumber,
										Long.valueOf(Long.parseLong(String.valueOf(businessKey)))))
						: QueryServiceHelper.exists(entityNumber, businessKey);
			} catch (Exception e) {
				logger.info(String.format("单据[%s]可能已被删除,错误原因[%s]", businessKey, e.getMessage()));
				return false;
			}
		}
	}

	public static String getServerHost() {
		if (isNotEmpty(curNodeIp)) {
			return curNodeIp;
		}

		Enumeration allNetInterfaces;
		try {
			allNetInterfaces = NetworkInterface.getNetworkInterfaces();
		} catch (SocketException e) {
			return getTargetAddRess();
		}

		InetAddress ip = null;
		boolean hasGet = false;
		String ipStr = null;

		NetworkInterface netInterface;
		do {
			if (!allNetInterfaces.hasMoreElements()) {
				// When no interface yields a usable address, the last IPv4 text seen is returned,
				// which may be the loopback address, or null if none was seen, and nothing is
				// cached.
				return ipStr;
			}

			netInterface = (NetworkInterface) allNetInterfaces.nextElement();
			Enumeration addresses = netInterface.getInetAddresses();

			while (addresses.hasMoreElements()) {
				ip = (InetAddress) addresses.nextElement();
				if (ip instanceof Inet4Address) {
					ipStr = ip.getHostAddress();
					// skip the loopback address
					if (ipStr != null && !ipStr.equals(getTargetAddRess())) {
						curNodeIp = ipStr;
						hasGet = true;
						break;
					}
				}
			}
		} while (!hasGet);

		return ipStr;
	}

	private static String getTargetAddRess() {
		return StringUtils.join(ids, '.');
	}

	/**
	 * Every element must be numeric text or Long.parseLong throws; null or empty input gives an
	 * empty array.
	 */
	public static Long[] stringListToLongArray(Collection<String> otherSrcBills) {
		if (otherSrcBills != null && !otherSrcBills.isEmpty()) {
			Long[] ret = new Long[otherSrcBills.size()];
			int i = 0;

			String st;
			for (Iterator iterator = otherSrcBills.iterator(); iterator.hasNext(); ++i) {
				st = (String) iterator.next();
				ret[i] = Long.parseLong(st);
			}

			return ret;
		} else {
			return new Long[0];
		}
	}

	/**
	 * Blank pieces are dropped, so "a,,b" split on "," gives ["a", "b"].
	 */
	public static Collection<String> stringToStringCollection(String val, String split) {
		List<String> list = new ArrayList();
		if (isNotEmpty(val)) {
			String[] arr = StringUtils.split(val, split);
			String[] parts = arr;
			int length = arr.length;

			for (int i = 0; i < length; ++i) {
				String t = parts[i];
				if (isNotEmpty(t)) {
					list.add(t);
				}
			}
		}

		return list;
	}

	/**
	 * Same splitting rule as stringToStringCollection, but each piece is parsed with Long.valueOf,
	 * so "1,,2" gives [1, 2] and a non-numeric piece throws.
	 */
	public static Collection<Long> stringToCollection(String val, String split) {
		List<Long> list = new ArrayList();
		if (isNotEmpty(val)) {
			String[] arr = StringUtils.split(val, split);
			String[] parts = arr;
			int length = arr.length;

			for (int i = 0; i < length; ++i) {
				String t = parts[i];
				if (isNotEmpty(t)) {
					list.add(Long.valueOf(t));
				}
			}
		}

		return list;
	}

	/**
	 * Removes only the single last character, which is the separator when it is one character
	 * long; [1, 2] with "," gives "1,2".
	 */
	public static String listToString(Collection<?> userIds, String split) {
		StringBuilder sb = new StringBuilder();
		if (userIds != null && !userIds.isEmpty()) {
			Iterator iterator = userIds.iterator();

			while (iterator.hasNext()) {
				Object obj = iterator.next();
				sb.append(String.valueOf(obj)).append(split);
			}
		}

		if (sb.length() > 0) {
			return sb.toString().substring(0, sb.length() - 1);
		} else {
			return sb.toString();
		}
	}

	/**
	 * Wraps each value in single quotes, so ["a", "b"] with "," gives "'a','b'".
	 */
	public static String listToStringWithQuotes(Collection<?> keys, String split) {
		StringBuilder sb = new StringBuilder();
		if (keys != null && !keys.isEmpty()) {
			Iterator iterator = keys.iterator();

			while (iterator.hasNext()) {
				Object obj = iterator.next();
				sb.append("'").append(String.valueOf(obj)).append("'").append(split);
			}
		}

		if (sb.length() > 0) {
			return sb.substring(0, sb.length() - 1);
		} else {
			return sb.toString();
		}
	}

	/**
	 * Appends each argument followed by the separator and then drops the final character; prefix
	 * "p" with "," and ["a", "b"] gives "pa,b".
	 */
	public static String strAppend(String pref, String split, String[] args) {
		StringBuilder sb = new StringBuilder(pref);
		if (args != null && args.length > 0) {
			String[] values = args;
			int length = args.length;

			for (int i = 0; i < length; ++i) {
				String arg = values[i];
				sb.append(arg).append(split);
			}
		}

		return sb.substring(0, sb.length() - 1);
	}

	/**
	 * Returns the first option flagged as default, or null when there is none or the task has no
	 * options.
	 */
	public static DecisionOption getDefaultDecision(AuditTask auditTask) {
		if (auditTask != null && auditTask.getDecisionOptions() != null) {
			DecisionOption[] options = auditTask.getDecisionOptions().toArray(new DecisionOption[0]);
			int length = options.length;

			for (int i = 0; i < length; ++i) {
				DecisionOption decision = options[i];
				if (decision.isDefaultDecision()) {
					return decision;
				}
			}

			return null;
		} else {
			return null;
		}
	}

	/**
	 * Matches option numbers without regard to case and returns the first match, or null.
	 */
	public static DecisionOption getDecisionOption(AuditTask auditTask, String autoDecisionWhenMatch) {
		if (auditTask != null && auditTask.getDecisionOptions() != null) {
			DecisionOption[] options = auditTask.getDecisionOptions().toArray(new DecisionOption[0]);
			int length = options.length;

			for (int i = 0; i < length; ++i) {
				DecisionOption option = options[i];
				if (option.getNumber().equalsIgnoreCase(autoDecisionWhenMatch)) {
					return option;
				}
			}

			return null;
		} else {
			return null;
		}
	}

	/**
	 * Returns "" for blank input, and null when the operation or its name is missing or has no
	 * entry for the current language.
	 */
	public static String getOperationName(String entityNumber, String value) {
		if (!isEmpty(value) && !isEmpty(entityNumber)) {
			Map<String, Object> map = null;

			try {
				map = EntityMetadataCache.getDataEntityOperate(entityNumber, value);
			} catch (Exception e) {
				logger.warn(getExceptionStacktrace(e));
			}

			return map != null && map.get("name") != null ? (String) ((Map) map.get("name"))
					.get(RequestContext.get().getLang().name()) : null;
		} else {
			return "";
		}
	}

	/**
	 * Returns an empty LocaleString when the operation or its name map is missing.
	 */
	public static ILocaleString getOperationLocaleName(String entityNumber, String operation) {
		ILocaleString localName = new LocaleString();
		Map<String, Object> opInfo = EntityMetadataCache.getDataEntityOperate(entityNumber, operation);
		if (opInfo != null && !opInfo.isEmpty()) {
			Map<String, String> name = (Map) opInfo.get("name");
			if (isNotEmptyForMap(name)) {
				localName = LocaleString.fromMap(name);
			}
		}

		return (ILocaleString) localName;
	}

	/**
	 * Throws the license verify error when the "CP_WFS" group is not licensed;
	 * getExceptionStacktrace reports this error by message only.
	 */
	public static void checkLicense() {
		LicenseCheckResult ret = LicenseServiceHelper.checkPerformGroup("CP_WFS");
		if (!ret.getHasLicense()) {
			throw new WFEngineException(WFErrorCode.licenseVerifyException(), null);
		}
	}

	/**
	 * Logs under the workflow app; any failure is logged as a warning and never reaches the
	 * caller.
	 */
	public static void addLog(String entityNumber, String opName, String opDescription) {
		try {
			addLog(entityNumber, opName, opDescription, "wf");
		} catch (Exception e) {
			logger.warn(e.getMessage());
		}

	}

	public static void addLog(String entityNumber, String opName, String opDescription, String appType) {
		try {
			AppLogInfo info = getAppLogInfo(entityNumber, opName, opDescription);
			// Any app type other than "wf" and "bpm" leaves the business app id unset.
			if ("wf".equals(appType)) {
				info.setBizAppID("a479ec06000000ac");
			} else if ("bpm".equals(appType)) {
				info.setBizAppID("194JD185SVFC");
			}

			LogServiceHelper.addLog(info);
		} catch (Exception e) {
			logger.warn(e.getMessage());
		}

	}

	public static void addLogByAppId(String entityNumber, String opName, String opDescription, String appId) {
		try {
			AppLogInfo info = getAppLogInfo(entityNumber, opName, opDescription);
			info.setBizAppID(appId);
			LogServiceHelper.addLog(info);
		} catch (Exception e) {
			logger.warn(e.getMessage());
		}

	}

	/**
	 * User, org, client type and client IP come from the current request context, so logs written
	 * from a restored context carry the restored user.
	 */
	private static AppLogInfo getAppLogInfo(String entityNumber, String opName, String opDescription) {
		AppLogInfo info = new AppLogInfo();
		info.setUserID(RequestContext.get().getCurrUserId());
		info.setBizObjID(entityNumber);
		info.setOrgID(RequestContext.get().getOrgId());
		info.setOpTime(now());
		info.setClientType(RequestContext.get().getClient());
		info.setClientIP(RequestContext.get().getLoginIP());
		info.setOpName(opName);
		info.setOpDescription(opDescription);
		return info;
	}

	/**
	 * 获取单据所属应用ID
	 *
	 * @param entitynumber
	 *            单据标识
	 * @return 应用ID
	 */
	public static String getAppIdForEntity(String entitynumber) {
		// Throws a NullPointerException when no form config exists for the entity number.
		return FormMetadataCache.getFormConfig(entitynumber).getAppId();
	}

	/**
	 * Returns "" when no business app is found for the form.
	 */
	public static String getApplicationIdByBillId(String entraBillId) {
		String applicationId = "";
		DynamicObject dynamicObject = BizAppServiceHelp.getBizAppByFormID(entraBillId);
		if (dynamicObject != null) {
			applicationId = (String) dynamicObject.get("id");
		}

		return applicationId;
	}

	public static String checkPath(String path) {
		// Each "../" becomes "#", so "a/../b" gives "a/#b".
		return path.replace("../", "#");
	}

	public static String getFullPachForStaticResource(String relativePath) {
		String domainContextUrl = UrlService.getDomainContextUrl();
		String fullPath = domainContextUrl + relativePath;
		return fullPath;
	}

	public static boolean isEmptyForCollection(Collection collection) {
		return collection == null || collection.isEmpty();
	}

	public static boolean isNotEmptyForCollection(Collection collection) {
		return !isEmptyForCollection(collection);
	}

	public static boolean isEmptyForMap(Map map) {
		return map == null || map.isEmpty();
	}

	public static boolean isNotEmptyForMap(Map map) {
		return !isEmptyForMap(map);
	}

	/**
	 * Joins the keys after the title with full-width separators, so title "Bills" with [1, 2]
	 * gives "Bills：1，2"; an empty or null list gives a localized "no data" text.
	 */
	private static String getOpDescriptionForLog(String preTitle, List numbers) {
		if (isNotEmptyForCollection(numbers)) {
			StringBuilder opDescriptionForLog = new StringBuilder();
			opDescriptionForLog.append(preTitle).append('：');
			Iterator iterator = numbers.iterator();

			while (iterator.hasNext()) {
				Object primaryKey = iterator.next();
				opDescriptionForLog.append(primaryKey).append('，');
			}

			return opDescriptionForLog.substring(0, opDescriptionForLog.length() - 1);
		} else {
			return ResManager.loadKDString("没有操作数据。", "WfUtils_3", "bos-wf-engine", new Object[0]);
		}
	}

	public static void addLogForBatch(String entityNumber, String opName, String preTitle, List numbers) {
		addLogForBatch(entityNumber, opName, preTitle, numbers, (String) null);
	}

	/**
	 * Uses the user's name, or a localized employee-number text built from the number when the
	 * name is blank; a user not found gives null.
	 */
	public static Object getUserText(Long userId) {
		Object userText = null;
		Map userInfo = UserServiceHelper.getUserInfoByID(userId.longValue());
		if (isNotEmptyForMap(userInfo)) {
			userText = userInfo.get("name");
			if (isEmptyString(userText)) {
				userText = String.format(ResManager.loadKDString("工号_%1$s", "WfUtils_4", "bos-wf-engine", new Object[0]), userInfo.get("number"));
			}
		}

		return userText;
	}

	/**
	 * Optional detail text is added after one space and the whole text is logged under the
	 * workflow app.
	 */
	public static void addLogForBatch(String entityNumber, String opName, String preTitle, List numbers, String detailInfo) {
		StringBuilder finalInfo = new StringBuilder();
		finalInfo.append(getOpDescriptionForLog(preTitle, numbers));
		if (isNotEmpty(detailInfo)) {
			finalInfo.append(' ').append(detailInfo);
		}

		addLog(entityNumber, opName, finalInfo.toString());
	}

	/**
	 * Case-insensitive; null or empty arrays and null elements never match.
	 */
	public static boolean inArray(String[] arr, String val) {
		boolean find = false;
		if (arr != null && arr.length > 0) {
			String[] values = arr;
			int length = arr.length;

			for (int i = 0; i < length; ++i) {
				String a = values[i];
				if (a != null && a.equalsIgnoreCase(val)) {
					find = true;
					break;
				}
			}
		}

		return find;
	}

	/**
	 * Compares by cross-multiplying so no division is needed; 2 of 3 votes with "2/3" gives 2*3 =
	 * 6 against 3*2 = 6, and equal counts pass.
	 */
	public static boolean isPassByFraction(int numForVote, int numForTotal, String passFraction) {
		String[] passFractionArr = passFraction.split("/");
		int passFractionOne = Integer.parseInt(passFractionArr[0]);
		int passFractionTwo = Integer.parseInt(passFractionArr[1]);
		return Integer.compare(numForVote * passFractionTwo, numForTotal * passFractionOne) > -1;
	}

	public static boolean isPassForVote(String passType, double passPercentage, String passfraction, int numForVote,
			int numForTotal) {
		boolean pass = false;
		// A blank type is treated as a percentage rule: 3 of 5 votes gives 60.0, which passes a 60
		// threshold; unknown types never pass.
		if (isEmpty(passType) || "passByPercent".equals(passType)) {
			pass = (double) (numForVote * 100) / Double.parseDouble(String.valueOf(numForTotal)) >= passPercentage;
		} else if ("passByFraction".equals(passType)) {
			pass = isPassByFraction(numForVote, numForTotal, passfraction);
		} else if ("passByAnyOne".equals(passType)) {
			pass = numForVote >= 1;
		}

		return pass;
	}

	/**
	 * Returns "ispass" and "isover" for a multi-instance vote: over as passed once the target
	 * share is met, over as failed once passing is out of reach or all instances are done, and
	 * still open otherwise.
	 */
	public static Map<String, Boolean> isPassByPassProportion(String passType, double passPercentage,
			String passFraction, int approveResult, int nrOfCompletedInstances, int nrOfInstances) {
		Map<String, Boolean> result = new HashMap();
		// Share of approvals over all instances in percent; 2 approvals of 5 instances gives 40.0.
		double passProportion = (double) (approveResult * 100) / Double.parseDouble(String.valueOf(nrOfInstances));
		double targetPassProportion = 0.0D;
		// An empty or "passByPercent" type uses passPercentage directly. "passByFraction" converts
		// the fraction to a percentage, so "2/3" gives 66.67. "passByAnyOne" needs the proportion
		// of one approval. Any other type leaves the target at 0.0, so any proportion passes at once.
		if (!isEmpty(passType) && !"passByPercent".equals(passType)) {
			if ("passByFraction".equals(passType)) {
				String[] passFractionArr = passFraction.split("/");
				int passFractionOne = Integer.parseInt(passFractionArr[0]);
				int passFractionTwo = Integer.parseInt(passFractionArr[1]);
				// "2/3" gives 200 / 3 = 66.67 as the target percentage.
				targetPassProportion = ((double) (passFractionOne * 100)) / Double.parseDouble(String.valueOf(passFractionTwo));
			} else if ("passByAnyOne".equals(passType)) {
				targetPassProportion = 100.0D / Double.parseDouble(String.valueOf(nrOfInstances));
			}
		} else {
			targetPassProportion = passPercentage;
		}

		if (passProportion >= targetPassProportion) {
			result.put("ispass", Boolean.TRUE);
			result.put("isover", Boolean.TRUE);
			return result;
		} else if (nrOfCompletedInstances == nrOfInstances) {
			result.put("ispass", Boolean.FALSE);
			result.put("isover", Boolean.TRUE);
			return result;
		} else {
			// best reachable proportion if all remaining instances approve
			double ifPassProportion = (double) ((nrOfInstances - nrOfCompletedInstances + approveResult) * 100)
					/ Double.parseDouble(String.valueOf(nrOfInstances));
			// Example with 5 instances and target 60: 2 approvals after 3 completions can still
			// reach 80, so the vote stays open; 0 approvals after 4 completions can reach only 20,
			// so it ends as failed.
			if (ifPassProportion >= targetPassProportion) {
				result.put("ispass", Boolean.FALSE);
				result.put("isover", Boolean.FALSE);
			} else {
				result.put("ispass", Boolean.FALSE);
				result.put("isover", Boolean.TRUE);
			}

			return result;
		}
	}

	@Deprecated
	public static int executeBatch(String batchSql, List<Object[]> paramsList, Integer batchCount) {
		return WfDBUtils.executeBatch(batchSql, paramsList, batchCount);
	}

	/**
	 * Splits values into "(...)" groups of at most size items; 5 values with size 2 give "(a,b)",
	 * "(c,d)" and "(e)".
	 */
	public static List<String> formatInQueryParam(List<Object> args, int size, boolean hasQuotes) {
		int argsLen = args.size();
		// The extra loop is needed for a partial last group; when the count divides evenly, as
		// with 4 values and size 2, the last loop is empty and the endsWith check below drops it.
		int loopCount = args.size() / size + 1;
		List<String> ret = new ArrayList(loopCount);

		for (int cursor = 0; cursor < loopCount; ++cursor) {
			int left = cursor * size;
			int right = left + size > argsLen ? argsLen : left + size;
			StringBuilder ps = new StringBuilder();
			ps.append('(');
			Iterator iterator = args.subList(left, right).iterator();

			while (iterator.hasNext()) {
				Object p = iterator.next();
				// Character 39 is a single quote and 32 a space, so values are written as 'a' with
				// quotes or as " a " without.
				char c = (char) (hasQuotes ? 39 : 32);
				ps.append(c).append(p).append(c).append(',');
			}

			if (ps.toString().endsWith(",")) {
				ret.add(ps.substring(0, ps.length() - 1) + ')');
			}
		}

		return ret;
	}

	/**
	 * Runs the SQL once per "(...)" group and unions the results; an empty param list gives null.
	 */
	public static DataSet batchQueryByIn(String sql, List<String> params, String algoKey, boolean cacheException) {
		DataSet unionDs = null;
		boolean closeDataSet = false;
		try {
			for (String param : params) {
				DataSet ds = DB.queryDataSet(algoKey, DBRoute.workflow, sql + param);
				if (unionDs == null) {
					unionDs = ds;
					continue;
				}
				unionDs = unionDs.union(ds);
			}
		} catch (Exception ex) {
			// On failure the partial union is closed; the exception is rethrown when
			// cacheException is true, and otherwise the method returns null.
			closeDataSet = true;
			if (cacheException) {
				throw ex;
			}
		} finally {
			if (closeDataSet && unionDs != null) {
				unionDs.close();
				unionDs = null;
			}
		}

		return unionDs;
	}

	/**
	 * Returns null for blank text or when JSON parsing fails; the failure is only logged.
	 */
	public static <T> T transferToTypeValueFromStringValue(String value, Class<?> valueType) {
		Object typeValue = null;
		if (isNotEmpty(value)) {
			try {
				typeValue = SerializationUtils.fromJsonString(value, valueType);
			} catch (Exception e) {
				logger.warn(getExceptionStacktrace(e));
			}
		}

		return (T) typeValue;
	}

	/**
	 * A model held by a BusinessModelVariableScope takes priority over its stored entity number;
	 * unknown scope types give null.
	 */
	public static String getEntityNumberFromVariableScope(VariableScope variableScope) {
		String entityNumber = null;
		if (variableScope instanceof BusinessModelVariableScope) {
			BusinessModelVariableScope scope = (BusinessModelVariableScope) variableScope;
			if (scope.getModel() != null) {
				entityNumber = scope.getModel().getDataEntityType().getName();
			} else {
				entityNumber = scope.getEntityNumber();
			}
		} else if (variableScope instanceof ExecutionEntityImpl) {
			entityNumber = ((ExecutionEntityImpl) variableScope).getEntityNumber();
		} else if (variableScope instanceof PreComputatorExecutionEntityImpl) {
			entityNumber = ((PreComputatorExecutionEntityImpl) variableScope).getEntityNumber();
		} else if (variableScope instanceof TaskEntityImpl) {
			entityNumber = ((TaskEntityImpl) variableScope).getEntityNumber();
		}

		return entityNumber;
	}

	@Deprecated
	public static ILocaleString getMultiLangValue(String value) {
		return WfMultiLangUtils.getMultiLangValue(value);
	}

	/**
	 * Keys come from Locale toString, that is "zh_CN", "zh_TW" and "en_US".
	 */
	@Deprecated
	public static ILocaleString getMultiLangValue(String zhValue, String twValue, String enValue) {
		ILocaleString result = new LocaleString();
		result.put(Locale.SIMPLIFIED_CHINESE.toString(), zhValue);
		result.put(Locale.TRADITIONAL_CHINESE.toString(), twValue);
		result.put(Locale.US.toString(), enValue);
		return result;
	}

	public static ILocaleString getAutoApproverName() {
		return getPromptWordLocaleString("自动审核", "WfUtils_5", "bos-wf-engine");
	}

	/**
	 * An ILocaleString value is returned as is; any other non-null value is converted from its
	 * text through getMultiLangValue.
	 */
	public static ILocaleString getLocaleStringVariable(Map<String, Object> variables, String key) {
		if (variables == null) {
			return null;
		} else {
			Object value = variables.get(key);
			if (value instanceof ILocaleString) {
				return (ILocaleString) value;
			} else {
				return value != null ? getMultiLangValue(value.toString()) : null;
			}
		}
	}

	public static WorkflowService getWfService() {
		return (WorkflowService) ServiceFactory.getService(WorkflowService.class);
	}

	/**
	 * Removes entries whose value is null or blank through the iterator, which avoids a
	 * ConcurrentModificationException while looping.
	 */
	public static void getCacheMapForFilter(Map<String, String> cacheMap) {
		if (isNotEmptyForMap(cacheMap)) {
			Set<Entry<String, String>> entrySet = cacheMap.entrySet();
			Iterator<Entry<String, String>> setIte = entrySet.iterator();
			Entry<String, String> entry = null;

			while (setIte.hasNext()) {
				entry = (Entry) setIte.next();
				if (isEmptyString(entry.getValue())) {
					setIte.remove();
				}
			}
		}

	}

	/**
	 * Removes only a null key; null values stay in the map.
	 */
	public static void mapFilter(Map<String, Object> map) {
		if (null != map && 0 != map.size()) {
			if (map.containsKey((Object) null)) {
				map.remove((Object) null);
			}

		}
	}

	/**
	 * Values are shared with the source, so changing a nested object affects both maps; a null
	 * source gives null.
	 */
	public static Map<String, Object> shallowCopyMap(Map<String, Object> sourceMap) {
		Map<String, Object> targetMap = null;
		if (sourceMap != null) {
			targetMap = new HashMap(sourceMap.size());
			targetMap.putAll(sourceMap);
		}

		return targetMap;
	}

	/**
	 * Copies the form caption for each supported language; a blank number, missing config, empty
	 * caption or error gives an empty LocaleString.
	 */
	public static LocaleString getEntityNameByNumber(String entityNumber) {
		LocaleString localString = new LocaleString();
		if (isEmpty(entityNumber)) {
			return localString;
		} else {
			try {
				FormConfig formConfig = FormMetadataCache.getFormConfig(entityNumber);
				if (null == formConfig) {
					return localString;
				}

				LocaleString str = formConfig.getCaption();
				if (isEmpty(str)) {
					return localString;
				}

				Lang[] supportLangs = WfMultiLangUtils.getSupportLangs();
				int langCount = supportLangs.length;

				for (int i = 0; i < langCount; ++i) {
					Lang lang = supportLangs[i];
					localString.put(lang.name(), str.get(lang.name()));
				}
			} catch (Exception e) {
				logger.error(getExceptionStacktrace(e));
			}

			return localString;
		}
	}

	/**
	 * Loads the bill type by number from bos_billtype and copies all its name entries; failures
	 * and unknown types give an empty LocaleString.
	 */
	private static LocaleString getEntityNameByBillType(String billType) {
		LocaleString entityName = null;
		if (isNotEmpty(billType)) {
			try {
				QFilter[] filters = new QFilter[] { new QFilter("number", "=", billType) };
				DynamicObject billTypeDyobj = BusinessDataServiceHelper.loadSingleFromCache("bos_billtype", filters);
				if (billTypeDyobj != null) {
					ILocaleString name = billTypeDyobj.getLocaleString("name");
					entityName = new LocaleString();
					Iterator iterator = name.entrySet().iterator();

					while (iterator.hasNext()) {
						Entry<String, String> entry = (Entry) iterator.next();
						((LocaleString) entityName).setItem((String) entry.getKey(), (String) entry.getValue());
					}
				}
			} catch (Exception e) {
				logger.warn(getExceptionStacktrace(e));
			}
		}

		return null == entityName ? new LocaleString() : (LocaleString) entityName;
	}

	/**
	 * A blank entity number uses the bill type name and a blank bill type uses the form name; when
	 * both are set, the form name is used if they are equal or the message task type is
	 * "bybillname", and the bill type name otherwise.
	 */
	public static LocaleString getEntityNameProperty(String entityNumber, String billType) {
		LocaleString entityName = null;
		if (isEmpty(entityNumber)) {
			entityName = getEntityNameByBillType(billType);
		} else if (isEmpty(billType)) {
			entityName = getEntityNameByNumber(entityNumber);
		} else if (entityNumber.equalsIgnoreCase(billType)
				|| "bybillname".equals(MessageSystemParamterUtils.getTaskType())) {
			entityName = getEntityNameByNumber(entityNumber);
		} else {
			entityName = getEntityNameByBillType(billType);
		}

		return entityName;
	}

	/**
	 * 由实体标识获取实体名称
	 * 首先判断主实体是否是单据类型，若是则获取单据类型中的名称，否则获取表单描述中的名称
	 */
	public static LocaleString getEntityName(String entityNumber, String businessKey) {
		// Reads the name chosen by getEntityProperties and never returns null.
		LocaleString entityName = null;
		Map<String, Object> entityMap = getEntityProperties(entityNumber, businessKey);
		if (!entityMap.isEmpty()) {
			entityName = (LocaleString) entityMap.get("entityName");
		}

		return null == entityName ? new LocaleString() : (LocaleString) entityName;
	}

	/**
	 * 取单据类型名称，如取不到返回实体表单名称
	 *
	 * @return 实体标识及单据类型名称
	 */
	public static Map<String, Object> getEntityProperties(String entityNumber, String businessKey) {
		Map<String, Object> resMap = new HashMap();
		String billType = "";
		LocaleString entityName = null;
		boolean noBillTypeProperty = true;

		// Each break leaves the block with noBillTypeProperty still true, so every failed step
		// falls back to the form name and uses the entity number as the bill type.
		lookup: {
			try {
				// A blank business key or the "bybillname" task type skips the bill type lookup
				// entirely.
				if (!isNotEmpty(businessKey)
						|| "bybillname".equals(MessageSystemParamterUtils.getTaskType())) {
					break lookup;
				}

				MainEntityType entityType = EntityMetadataCache.getDataEntityType(entityNumber);
				if (!(entityType instanceof BillEntityType)) {
					break lookup;
				}

				String billTypeName = ((BillEntityType) entityType).getBillType();
				if (!StringUtils.isNotBlank(billTypeName)) {
					break lookup;
				}

				DynamicObject dynObj = findBusinessObject(businessKey, entityNumber, (String) null);
				if (dynObj == null) {
					break lookup;
				}

				// The bill type field named by the entity type is read from the loaded bill; its
				// name and number are used only when the field holds a value.
				Object billTypeObjet = dynObj.get(billTypeName);
				if (billTypeObjet != null) {
					DynamicObject billTypeDynObj = (DynamicObject) billTypeObjet;
					Map<String, String> entityNameMap = billTypeDynObj.getLocaleString("name");
					entityName = LocaleString.fromMap(entityNameMap);
					billType = (String) billTypeDynObj.getString("number");
					noBillTypeProperty = false;
				}
			} catch (Exception e) {
				logger.warn(getExceptionStacktrace(e));
			}
		}

		if (noBillTypeProperty) {
			entityName = getEntityNameByNumber(entityNumber);
			billType = entityNumber;
		}

		resMap.put("billType", billType);
		resMap.put("entityName", entityName);
		return resMap;
	}

	/**
	 * Groups rows by billtype and keeps the first row of each; its name comes from
	 * getEntityNameProperty and falls back to the row's entityname column when that is empty.
	 */
	public static List<Map<String, Object>> getEntityProperties(String sql, Object[] params) {
		DataSet ds = DB.queryDataSet("WFUtils.getEntityProperties", WfUtils.WFS, sql, params);
		Throwable error = null;

		ArrayList result;
		try {
			Iterator iterator = ds.iterator();
			Map<String, Map<String, Object>> entitysMap = new HashMap();

			while (iterator.hasNext()) {
				Row r = (Row) iterator.next();
				String billType = r.getString("billtype");
				String entityName = r.getString("entityname");
				if (entitysMap.get(billType) == null) {
					String entityNumber = r.getString("entitynumber");
					LocaleString localEntityName = getEntityNameProperty(entityNumber, billType);
					if (isNotEmpty(localEntityName)) {
						entityName = localEntityName.getLocaleValue();
					}

					Map<String, Object> m = new HashMap();
					m.put("entityName", entityName);
					// The bill type, not the row's entity number, is returned under
					// "entityNumber".
					m.put("entityNumber", billType);
					entitysMap.put(billType, m);
				}
			}

			result = new ArrayList(entitysMap.values());
		} catch (Throwable t) {
			error = t;
			throw t;
		} finally {
			if (ds != null) {
				if (error != null) {
					try {
						ds.close();
					} catch (Throwable suppressed) {
						error.addSuppressed(suppressed);
					}
				} else {
					ds.close();
				}
			}

		}

		return result;
	}

	/**
	 * Goes through the String normalizeId, so 0 and "0" become null and non-numeric text throws.
	 */
	public static Long getLongValueFromObj(Object obj) {
		return null == obj ? null : normalizeId(obj.toString());
	}

	/**
	 * 由传入用户id获取用户的头像路径，姓名，以及岗位信息，未找到相关加入信息的用户则根据用户id查表来填充
	 *
	 * @param userInfos
	 *            原可能有数据的用户信息
	 * @param uid
	 *            需要处理的用户id
	 * @param uName
	 *            用户姓名
	 * @return 返回原用户信息加上uid用户的信息
	 */
	public static Map<String, String> getUserInfo(Map<Long, Map<String, String>> userInfos, Long uid, String uName,
			boolean isWithJobInfo) {
		// A user already present in userInfos is returned without loading; otherwise the record is
		// read from cache and then from the database if the cache has none.
		if (isEmptyForMap(userInfos) || !userInfos.containsKey(uid)) {
			String userNameForFinal = null;
			QFilter filter = new QFilter("id", "=", uid);
			QFilter[] qFilters = new QFilter[] { filter };
			String fields = "useropenid,name,picturefield,id";
			DynamicObject dynObjs = BusinessDataServiceHelper.loadSingleFromCache("bos_user", fields, qFilters);
			if (null == dynObjs) {
				dynObjs = BusinessDataServiceHelper.loadSingle("bos_user", fields, qFilters);
			}

			if (null != dynObjs) {
				Map<String, String> m = new HashMap();
				Long uId = dynObjs.getLong("id");
				m.put("imgsrc", getAbsAvatarPath(dynObjs.get("picturefield")));
				// A caller-given name wins over the stored user name.
				if (isNotEmpty(uName)) {
					userNameForFinal = uName;
				} else {
					userNameForFinal = dynObjs.getString("name");
				}

				if (isNotEmpty(userNameForFinal)) {
					String job = "";

					try {
						job = UserServiceHelper.getUserMainJob(uId.longValue());
					} catch (Exception e) {
						logger.warn(getExceptionStacktrace(e));
					}

					// With a main job, "fjob" is set, and "ftruename" becomes "name | job" only
					// when isWithJobInfo is true; a job lookup failure leaves the plain name.
					if (job != null && job.length() > 0) {
						m.put("fjob", job);
						if (isWithJobInfo) {
							m.put("ftruename", userNameForFinal + " | " + job);
						} else {
							m.put("ftruename", userNameForFinal);
						}
					} else {
						m.put("ftruename", userNameForFinal);
					}

					m.put("name", userNameForFinal);
				} else {
					m.put("ftruename", "");
				}

				if (dynObjs.get("useropenid") != null) {
					m.put("fopenid", dynObjs.get("useropenid").toString());
				} else {
					m.put("fopenid", "");
				}

				// An empty or null userInfos is replaced by a new map, so the loaded entry is
				// added to the caller's map only when it already held entries; the return value
				// carries it either way.
				if (isEmptyForMap(userInfos)) {
					userInfos = new HashMap();
				}

				((Map) userInfos).put(uId, m);
			}
		}

		// A user that could not be loaded and is not in the map gives an empty map or null instead
		// of an exception.
		return isNotEmptyForMap(userInfos) ? (Map) ((Map) userInfos).get(uid) : new HashMap();
	}

	/**
	 * Returns the key as Long for LongProp primary keys and as text otherwise; a blank entity
	 * number or unknown entity gives null.
	 */
	public static Object getBusinessKeyFromEntityType(String businessKey, String entityNumber) {
		if (isNotEmpty(entityNumber)) {
			MainEntityType entity = EntityMetadataCache.getDataEntityType(entityNumber);
			if (null != entity) {
				return entity.getPrimaryKey() instanceof LongProp ? Long.valueOf(businessKey) : businessKey;
			}
		}

		return null;
	}

	@Deprecated
	public static String getPromptWord(String srcTran, String resId, String language, String projectNum) {
		PromptWordCacheNew promptWordCacheNew = new PromptWordCacheNew();
		return promptWordCacheNew.getPromptWord(srcTran, resId, language, projectNum);
	}

	/**
	 * Looks up the prompt text once per supported language and keys each result by the language
	 * name.
	 */
	@Deprecated
	public static ILocaleString getPromptWordLocaleString(String srcTran, String resId, String projectNum) {
		ILocaleString result = new LocaleString();
		Lang[] supportLangs = getSupportLangs();
		int langCount = supportLangs.length;

		for (int i = 0; i < langCount; ++i) {
			Lang lang = supportLangs[i];
			result.put(lang.name(), getPromptWord(srcTran, resId, lang.name(), projectNum));
		}

		return result;
	}

	/**
	 * Shifts the date to the user's zone, then formats and parses it with the user's pattern so
	 * parts the pattern omits, such as the time when onlyDate is true, are dropped.
	 */
	public static Date parseToUserZoneDate(Date date, boolean onlyDate) {
		if (date == null) {
			return null;
		} else {
			try {
				Date dateParse = getUserZoneDate(date);
				SimpleDateFormat simpleDateFormat = getUserDateFormat(onlyDate);
				// Without a user format the original date is returned unshifted.
				if (simpleDateFormat == null) {
					return date;
				} else {
					String dateFormatString = simpleDateFormat.format(dateParse);
					return simpleDateFormat.parse(dateFormatString);
				}
			} catch (ParseException e) {
				throw new KDBizException(BosErrorCode.filterSqlBuilder,
						new Object[] { String.format(
								ResManager.loadKDString("日期时间格式错误，转化失败，原因：%1$s", "WfUtils_7",
										"bos-wf-engine", new Object[0]),
								e.getMessage()) });
			}
		}
	}

	/**
	 * 将date转化为用户的时区的String
	 *
	 * @param date
	 * @param onlyDate
	 *            true： 只保留用户时区的日期字符串
	 * @return 转化后的用户时区的日期字符串
	 */
	public static String parseToUserZoneDateString(Date date, boolean onlyDate) {
		// Returns null when the date is null or the user has no format.
		if (date == null) {
			return null;
		} else {
			Date dateParse = getUserZoneDate(date);
			SimpleDateFormat simpleDateFormat = getUserDateFormat(onlyDate);
			if (simpleDateFormat != null) {
				return simpleDateFormat.format(dateParse);
			}

			return null;
		}

	}

	public static String parseToUserZoneDateString(Date date) {
		return parseToUserZoneDateString(date, false);
	}

	/**
	 * 将date转化为用户的时区的Date
	 *
	 * @param date
	 * @return 转化后的用户时区的Date对象
	 */
	public static Date getUserZoneDate(Date date) {
		// Formats the date with the user-zone format and parses the text with the system-zone
		// format; with a user zone of UTC+8 and a system zone of UTC, midnight UTC becomes 08:00
		// UTC, whose system clock reading matches the user's local time.
		if (date == null) {
			return null;
		} else {
			try {
				DateFormat userZoneDateFormat = KDDateFormatUtils.getUserZoneDateFormat();
				if (userZoneDateFormat == null) {
					return date;
				} else {
					String dateString = userZoneDateFormat.format(date);
					DateFormat systemTimeZoneDateFormat = KDDateFormatUtils.getSystemTimeZoneDateFormat();
					return systemTimeZoneDateFormat == null ? date : systemTimeZoneDateFormat.parse(dateString);
				}
			} catch (ParseException e) {
				throw new KDBizException(BosErrorCode.filterSqlBuilder,
						new Object[] { String.format(
								ResManager.loadKDString("日期时间格式错误，转化失败，原因：%1$s", "WfUtils_7",
										"bos-wf-engine", new Object[0]),
								e.getMessage()) });
			}
		}
	}

	/**
	 * true selects the date format type and false the time format type; null when the user has no
	 * format setting or the type has no format.
	 */
	public static SimpleDateFormat getUserDateFormat(boolean date) {
		FormatObject formatObject = FormatFactory.getFormat(getCurrentUser());
		if (formatObject != null) {
			IFormat format = FormatFactory.get(date ? FormatTypes.Date : FormatTypes.Time);
			if (format != null) {
				return (SimpleDateFormat) format.getFormat(formatObject);
			}
		}

		return null;
	}

	/**
	 * Integer and Long numbers are shown without decimals, and for currency the currency number
	 * and sign replace the defaults when present.
	 */
	public static Object numberOrCurrencyFormat(Object object, FormatTypes type, DynamicObject currency) {
		if (object == null) {
			return null;
		} else {
			FormatObject formatObject = FormatFactory.getFormat(getCurrentUser());
			if (FormatTypes.Number.equals(type) && (object instanceof Integer || object instanceof Long)) {
				formatObject.getNumberFormat().setMinimumFractionDigits(0);
			} else if (FormatTypes.Currency.equals(type) && currency != null) {
				String currencyNumber = (String) currency.get("number");
				if (isNotEmpty(currencyNumber)) {
					formatObject.getCurrencyFormat().setCurrencyNumber(currencyNumber);
				}

				String currencySymbols = (String) currency.get("sign");
				if (isNotEmpty(currencySymbols)) {
					formatObject.getCurrencyFormat().setCurrencySymbols(currencySymbols);
				}
			}

			// Returns null when no format is available for the type and settings.
			Format format = FormatFactory.get(type).getFormat(formatObject);
			return format == null ? null : format.format(object);
		}
	}

	public static Date now() {
		return TimeServiceHelper.now();
	}

	public static <T> boolean isNotEmptyForArrays(T[] arrays) {
		return !isEmptyForArrays(arrays);
	}

	public static <T> boolean isEmptyForArrays(T[] arrays) {
		return null == arrays || 0 == arrays.length;
	}

	/**
	 * Turns null and blank text into "".
	 */
	public static String getEmptyStringValue(String value) {
		if (isNotEmpty(value)) {
			return value;
		}

		return "";
	}

	@Deprecated
	public static String getEmptyStringValue(ILocaleString value, String language) {
		return WfMultiLangUtils.getValueFromLocalString(value, language);
	}

	/**
	 * Cuts each language entry to length characters; the suffix argument is not passed on, so no
	 * suffix is added.
	 */
	public static ILocaleString substringLocaleStr(ILocaleString str, int length, String suffix) {
		ILocaleString ret = new LocaleString();
		if (str != null && !str.isEmpty()) {
			Iterator iterator = str.entrySet().iterator();

			while (iterator.hasNext()) {
				Entry<String, String> entry = (Entry) iterator.next();
				String subVal = substring(entry.getValue(), length, "");
				ret.put(entry.getKey(), subVal);
			}
		}

		return ret;
	}

	/**
	 * 字符串截取方法 超出进行添加后缀
	 *
	 * @param str
	 *            字符串
	 * @param length
	 *            截取长度
	 * @param suffix
	 *            截取后添加的内容
	 * @return 字符串
	 */
	public static String substring(String str, int length, String suffix) {
		// The suffix takes part of the length, so "abcdefgh" with length 5 and "..." gives
		// "ab..."; strings that fit, and lengths of 0 or less, are returned unchanged.
		if (str != null && str.length() > length && length > 0) {
			suffix = suffix == null ? "" : suffix;
			int tmp = length - suffix.length();
			return str.substring(0, tmp) + suffix;
		} else {
			return str;
		}
	}

	/**
	 * More than ten users are shown as their ids only, so no user lookup runs; otherwise each user
	 * appears as "name(number)" joined by commas.
	 */
	public static String getUserFormatInfo(List<Long> dest) {
		if (dest != null && dest.size() > 10) {
			return listToString(dest, ",");
		} else {
			StringBuilder msg = new StringBuilder();
			List<Map<String, Object>> ubs = UserServiceHelper.getUserInfoByID(dest);
			if (ubs != null && !ubs.isEmpty()) {
				Iterator iterator = ubs.iterator();

				while (iterator.hasNext()) {
					Map<String, Object> user = (Map) iterator.next();
					msg.append(user.get("name")).append('(').append(user.get("number")).append(')')
							.append(',');
				}
			}

			if (msg.length() > 0) {
				return msg.substring(0, msg.length() - 1);
			} else {
				return msg.toString();
			}
		}
	}

	/**
	 * Returns null when the org has no properties for the given function.
	 */
	public static String getOrgName(String orgFun, Long org) {
		Map<String, Object> ret = OrgServiceHelper.getOrgLongProperty(orgFun, org);
		return ret == null ? null : (String) ret.get("name");
	}

	@Deprecated
	public static Lang[] getSupportLangs() {
		return WfMultiLangUtils.getSupportLangs();
	}

	/**
	 * Removes disabled users from the given list in place and returns that same list; removed ids
	 * are written to the runtime log as unavailable participants.
	 */
	public static List<Long> filterEnableUsers(List<Long> userIds) {
		List<Long> unenbleUser = new ArrayList();
		if (userIds != null && !userIds.isEmpty()) {
			Map<Long, Boolean> ret = UserServiceHelper.isUserEnable(userIds);
			Iterator userIdsIterator = userIds.iterator();

			while (userIdsIterator.hasNext()) {
				Long userId = (Long) userIdsIterator.next();
				if (!(Boolean) ret.get(userId)) {
					unenbleUser.add(userId);
					userIdsIterator.remove();
				}
			}

			if (unenbleUser.size() > 0) {
				RunTimeLog.get().addlnLog(String.format(ParticipantParseProcess.PARTICIPANTUNENABLE.getDesc(),
						RunTimeLog.get().collectAndSubstitution(unenbleUser, "user")));
			}
		}

		return userIds;
	}

	/**
	 * Compares without regard to case against the three audit node types.
	 */
	public static boolean isAuditTypeNode(String nodeType) {
		return "UserTask".equalsIgnoreCase(nodeType) || "AuditTask".equalsIgnoreCase(nodeType)
				|| "YunzhijiaTask".equalsIgnoreCase(nodeType);
	}

	/**
	 * The whole clause is lowercased, so "CreateTime DESC" becomes "createtime desc"; a blank sort
	 * field gives "".
	 */
	public static String getOrderBy(Object sortField, Object sortType) {
		StringBuilder sb = new StringBuilder();
		if (isNotEmptyString(sortField)) {
			if (isNotEmptyString(sortType)) {
				sb.append(sortField).append(" ").append(sortType);
			} else {
				sb.append(sortField);
			}
		}

		return sb.toString().toLowerCase();
	}

	/**
	 * Splits milliseconds into days, hours, minutes and seconds, omitting zero units; 90061000
	 * gives 1 day, 1 hour, 1 minute and 1 second, and anything under one second gives "".
	 */
	public static String formatTime(Long ms) {
		Integer ss = Integer.valueOf(1000);
		Integer mi = Integer.valueOf(ss.intValue() * 60);
		Integer hh = Integer.valueOf(mi.intValue() * 60);
		Integer dd = Integer.valueOf(hh.intValue() * 24);
		Long day = Long.valueOf(ms.longValue() / (long) dd.intValue());
		Long hour = Long
				.valueOf((ms.longValue() - day.longValue() * (long) dd.intValue()) / (long) hh.intValue());
		Long minute = Long.valueOf((ms.longValue() - day.longValue() * (long) dd.intValue()
				- hour.longValue() * (long) hh.intValue()) / (long) mi.intValue());
		Long second = Long.valueOf((ms.longValue() - day.longValue() * (long) dd.intValue()
				- hour.longValue() * (long) hh.intValue() - minute.longValue() * (long) mi.intValue())
				/ (long) ss.intValue());
		String dayStr = ResManager.loadKDString("天", "WfUtils_8", "bos-wf-engine", new Object[0]);
		String hourStr = ResManager.loadKDString("小时", "WfUtils_9", "bos-wf-engine", new Object[0]);
		String minuteStr = ResManager.loadKDString("分", "WfUtils_10", "bos-wf-engine", new Object[0]);
		String secondStr = ResManager.loadKDString("秒", "WfUtils_11", "bos-wf-engine", new Object[0]);
		StringBuilder sb = new StringBuilder();
		if (day.longValue() > 0L) {
			sb.append(day).append(dayStr);
		}

		if (hour.longValue() > 0L) {
			sb.append(hour).append(hourStr);
		}

		if (minute.longValue() > 0L) {
			sb.append(minute).append(minuteStr);
		}

		if (second.longValue() > 0L) {
			sb.append(second).append(secondStr);
		}

		return sb.toString();
	}

	/**
	 * 毫秒数转换成double小时，保留两位小数
	 */
	public static double timeMillisConvertToDoubleHour(Long timeMillis) {
		// Rounds to two decimals; 5400000 gives 1.5 and 1234567 gives 0.34, while null and 0 give
		// 0.0.
		double result = 0.0D;
		if (!isEmpty(timeMillis)) {
			Double doubleTimeMillis = (double) timeMillis;
			result = (double) Math.round(doubleTimeMillis / 3600000.0D * 100.0D) / 100.0D;
		}

		return result;
	}

	/**
	 * 验证用户图片是不是第三方用户，如果是，返回原地址值，如果不是，加上子系统前缀地址
	 */
	public static String getAbsAvatarPath(Object avatarPath) {
		String absAvatarPath = null;
		// A blank path gets the default person image from the domain context.
		if (StringUtils.isBlank(avatarPath)) {
			absAvatarPath = getAbsAvatarPathDefault("/images/pc/emotion/default_person_82_82.png");
		} else {
			String avatarPathStr = avatarPath.toString().toLowerCase(Locale.getDefault());
			// Paths starting with "http" in any case are treated as already absolute and returned
			// unchanged.
			if (avatarPathStr.startsWith("http")) {
				absAvatarPath = avatarPath.toString();
			} else {
				String AVATAR_ADMIN = "/icons/pc/other/superAdministrators_38_38.png",
						AVATAR_COSMIC_AD = "/private/universe_ad.png", AVATAR_SUPER_AD = "/private/super_ad.png",
						AVATAR_AUDIT_AD = "/private/audit_ad.png", AVATAR_SAFE_AD = "/private/safe_ad.png";
				// The five built-in administrator images are served from the domain context; any
				// other relative path goes through the image URL service.
				if (AVATAR_ADMIN.equals(avatarPath) || AVATAR_COSMIC_AD.equals(avatarPath)
						|| AVATAR_SUPER_AD.equals(avatarPath) || AVATAR_AUDIT_AD.equals(avatarPath)
						|| AVATAR_SAFE_AD.equals(avatarPath)) {
					absAvatarPath = getAbsAvatarPathDefault(avatarPath.toString());
				} else {
					absAvatarPath = UrlService.getImageFullUrl(avatarPath.toString());
				}
			}
		}
		return absAvatarPath;
	}

	/**
	 * Returns "" for null models, models whose type is not a MainEntityType, and any error, which
	 * is logged.
	 */
	public static String getBillNo(DynamicObject model) {
		try {
			if (model == null) {
				return "";
			}
			IDataEntityType dataEntityType = model.getDataEntityType();
			if (!(dataEntityType instanceof MainEntityType)) {
				return "";
			}
			MainEntityType type = (MainEntityType) dataEntityType;
			String billNo = TaskBehaviorUtil.getTaskBillNo(type, model);
			return billNo;
		} catch (Throwable error) {
			logger.warn("单据编号获取失败" + error);
		}
		return "";
	}

	/**
	 * 拼接路径 返回绝对地址
	 */
	public static String getAbsAvatarPathDefault(String avatarPath) {
		// A trailing slash on the domain URL is removed first, so joining it with a path that
		// starts with "/" gives a single slash.
		String domainConfig = UrlService.getDomainContextUrl();
		if (null != domainConfig && domainConfig.endsWith("/")) {
			domainConfig = domainConfig.substring(0, domainConfig.length() - 1);
		}

		return domainConfig + avatarPath;
	}

	/**
	 * 验证businessId 首位为字母、不包含特定关键字、符合正则表达式
	 */
	public static String validateBusinessId(String businessId) {
		// Returns "" when the id is valid; otherwise a localized message for a bad pattern, more
		// than 80 characters, or a reserved workflow keyword.
		String errorMsg = "";
		if (businessId != null && Pattern.matches("^[A-Za-z][A-Za-z0-9_]*$", businessId)) {
			if (businessId.length() > 80) {
				errorMsg = String.format(ResManager.loadKDString("“流程标识”长度不能超过80个字符。",
						"MainProcessValidator_16", "bos-wf-engine", new Object[0]), errorMsg);
			} else {
				String keyElement1 = "([A-Za-z0-9_])*[A-Za-z]";
				String keyElement2 = "(Task|Activity|SubProcess|Node|Element|Gateway|Flow|Event)";
				String keyElement3 = "([A-Za-z0-9_])*";
				// The keyword must follow at least one letter, so "myTask_1" is rejected while
				// "Task_1" passes because nothing comes before the keyword.
				boolean regularMatch = Pattern.matches(keyElement1 + keyElement2 + keyElement3, businessId);
				if (regularMatch) {
					errorMsg = errorMsg + ResManager.loadKDString(
							"“流程标识”不能包含“Task”、“Activity”、“SubProcess”、“Node”、“Element”、“Gateway”、“Flow”等流程关键字。",
							"MainProcessValidator_17", "bos-wf-engine", new Object[0]);
				}
			}
		} else {
			errorMsg = String.format(ResManager.loadKDString("%1$s流程标识请使用字母、数字、下划线的组合方式，且必须以字母开头。",
					"MainProcessValidator_14", "bos-wf-engine", new Object[0]), errorMsg);
		}

		return errorMsg;
	}

	/**
	 * Element by element equals on arrays of equal length; any null element in the first array
	 * makes the result false, even when the second array also holds null there.
	 */
	public static boolean compareToArr(Object[] arr1, Object[] arr2) {
		if (arr1 != null && arr2 != null && arr1.length == arr2.length) {
			for (int i = 0; i < arr1.length; i++) {
				if (arr1[i] == null || !arr1[i].equals(arr2[i])) {
					return false;
				}
			}

			return true;
		} else {
			return false;
		}
	}

	/**
	 * Either the participant setting of the task or the global display setting turns this on.
	 */
	public static boolean isUserDisplaySetting(UserTask task) {
		return task.getParticipant().isDisplaySetting() || WfConfigurationUtil.isDisplaySetting();
	}

	/**
	 * Reads the user's main, not part-time, position; the entry for the given language is used, or
	 * the default item when that is blank, and null when no position exists.
	 */
	public static String getUserMainJob(Long userId, String lang) {
		String position = null;
		String selectFields = "user.id,position";
		QFilter idFilter = new QFilter("user.id", "=", userId);
		QFilter mainFilter = new QFilter("ispartjob", "=", Boolean.FALSE);
		QFilter[] filters = new QFilter[] { idFilter, mainFilter };
		DynamicObject[] userCol = BusinessDataServiceHelper.load("bos_userposition", selectFields, filters);
		DynamicObject dynamicObject = userCol != null && userCol.length > 0 ? userCol[0] : null;
		if (dynamicObject != null) {
			ILocaleString positionLocaleString = dynamicObject.getLocaleString("position");
			if (positionLocaleString != null && isNotEmpty(positionLocaleString)) {
				position = isNotEmpty((String) positionLocaleString.getItem(lang))
						? (String) positionLocaleString.getItem(lang)
						: (String) positionLocaleString.getDefaultItem();
			}

			logger.debug("positionLocaleString" + positionLocaleString + ";position:" + position);
		}

		return position;
	}

	/**
	 * Same main position lookup but returns every language; an empty LocaleString when none is
	 * found.
	 */
	public static ILocaleString getUserMainJobByUserId(Long userId) {
		String selectFields = "user.id,position";
		QFilter idFilter = new QFilter("user.id", "=", userId);
		QFilter mainFilter = new QFilter("ispartjob", "=", Boolean.FALSE);
		QFilter[] filters = new QFilter[] { idFilter, mainFilter };
		DynamicObject[] userCol = BusinessDataServiceHelper.load("bos_userposition", selectFields, filters);
		DynamicObject dynamicObject = userCol != null && userCol.length > 0 ? userCol[0] : null;
		return dynamicObject != null ? dynamicObject.getLocaleString("position") : new LocaleString();
	}

	/**
	 * 判断 Object 是否 为 JSON 格式 ， 判断标准为 其字符串是否是以 { 开始 以 } 结尾
	 */
	public static boolean isJSONFormat(Object object) {

		// Checks only the first and last characters, so "{x}" counts as JSON here; isJSONObject
		// actually parses the text.
		if (null != object) {
			String objectStr = object.toString();
			return objectStr.startsWith("{") && objectStr.endsWith("}");
		}
		return false;

	}

	public static boolean isJSONObject(Object object) {
		// Blank values are rejected before parsing, and any parse failure gives false.
		if (StringUtils.isNotBlank(object)) {
			try {
				JSONObject.parseObject(object.toString());
				return true;
			} catch (Exception ex) {
				return false;
			}
		}
		return false;
	}

	/**
	 * Maps are serialized to JSON; any other value is cast to String as is.
	 */
	public static String mapToStr(Object obj) {
		String value = "";
		if (obj instanceof Map) {
			value = SerializationUtils.toJsonString(obj);
		} else {
			value = (String) obj;
		}
		return value;
	}

	/**
	 * Writes entries as "{k=v,k2=v2}", removing the last comma only when the map is not empty;
	 * null gives the text "null".
	 */
	public static String mapToString(Object object) {
		if (object == null) {
			return "null";
		} else if (!(object instanceof Map)) {
			return (String) object;
		} else {
			Map<Object, Object> map = (Map) object;
			StringBuilder sb = new StringBuilder("{");
			for (Entry<Object, Object> entry : map.entrySet()) {
				sb.append(entry.getKey());
				sb.append("=");
				sb.append(entry.getValue());
				sb.append(",");
			}
			if (!map.isEmpty()) {
				sb.deleteCharAt(sb.length() - 1);
			}
			sb.append("}");

			return sb.toString();
		}
	}

	/**
	 * Each config value is evaluated as an expression against the bill; "formId" and "mob_formId"
	 * pick the target forms, every other key becomes a URL parameter, and "src" is always set to
	 * "wf".
	 */
	public static String buildUrlInfo(DynamicObject obj, VariableScope bvs, Map<String, Object> configMap, String pk) {
		String formId = "";
		String mobFormId = "";

		Long pkId = null;
		// A blank pk gives a null id; any other value must be numeric text.
		if (!StringUtils.isBlank(pk)) {
			pkId = Long.valueOf(pk);
		}

		Map<String, Object> param = new HashMap<>();
		Iterator iterator = configMap.entrySet().iterator();

		while (iterator.hasNext()) {
			Entry<String, Object> entry = (Entry) iterator.next();
			if ("formId".equals(entry.getKey())) {
				formId = (String) ExpressionCalculatorUtil.parseValue(obj, bvs, (String) entry.getValue(),
						new HashMap<>());
			} else if ("mob_formId".equals(entry.getKey())) {
				mobFormId = (String) ExpressionCalculatorUtil.parseValue(obj, bvs, (String) entry.getValue(),
						new HashMap<>());
			} else {
				param.put((String) entry.getKey(), (String) ExpressionCalculatorUtil.parseValue(obj, bvs,
						(String) entry.getValue(), new HashMap<>()));
			}
		}
		param.put("src", "wf");
		Map<String, Object> builMessageUrl = MessageCenterServiceHelper.builMessageUrl(formId, mobFormId, pkId, param);

		// The message URL is read from the "data" entry of the builder's result.
		String resultUrl = (String) builMessageUrl.get("data");

		return resultUrl;
	}

	@Deprecated
	public static String pluginCalculator(Map<String, Object> pluginMap, EventDispatchContext edContext) {
		return BecUtils.pluginCalculator(pluginMap, edContext);
	}

	/**
	 * Plain title and content are parsed once for the current language; when either is a JSON
	 * object, both are parsed as objects keyed by language and each entry is evaluated in its own
	 * language.
	 */
	public static void wrapMessageInfoMutil(String title, String content, String busineseeKey, String entityNumber,
			BusinessModelVariableScope bvs, MessageInfo messageInfo) {
		String lang = RequestContext.get().getLang().toString();
		ILocaleString emailContentLocales = new LocaleString();
		ILocaleString emailTitleLocales = new LocaleString();

		if (!isJSONObject(title) && !isJSONObject(content)) {
			emailContentLocales.setItem(lang, ExpressionCalculatorUtil.contentParser(content, busineseeKey, entityNumber,
					bvs, lang, Boolean.FALSE.booleanValue()));

			emailTitleLocales.setItem(lang, ExpressionCalculatorUtil.contentParser(title, busineseeKey, entityNumber, bvs,
					lang, Boolean.FALSE.booleanValue()));
		} else {
			JSONObject contentObj = JSONObject.parseObject(content);
			Set<Entry<String, Object>> entrySetContent = contentObj.entrySet();
			for (Map.Entry<String, Object> entry : entrySetContent) {
				emailContentLocales.setItem(entry.getKey(),
						ExpressionCalculatorUtil.contentParser((String) entry.getValue(), busineseeKey, entityNumber,
								bvs, entry.getKey(), Boolean.FALSE.booleanValue()));
			}

			JSONObject titleObj = JSONObject.parseObject(title);
			Set<Entry<String, Object>> entrySetTitle = titleObj.entrySet();

			for (Map.Entry<String, Object> entry : entrySetTitle) {
				emailTitleLocales.setItem(entry.getKey(),
						ExpressionCalculatorUtil.contentParser((String) entry.getValue(), busineseeKey, entityNumber,
								bvs,entry.getKey(), Boolean.FALSE.booleanValue()));
			}
		}
		messageInfo.setMessageContent(emailContentLocales);
		messageInfo.setMessageTitle(emailTitleLocales);
	}

	/**
	 * 多语言内容表达式通知描述
	 */
	public static void wrapMessageInfoMutil(String title, String content, VariableScope vs, MessageInfo messageInfo) {
		String lang = RequestContext.get().getLang().toString();
		ILocaleString emailContentLocales = new LocaleString();
		ILocaleString emailTitleLocales = new LocaleString();
		if (!isJSONObject(title) && !isJSONObject(content)) {
			vs.setTransientVariable("lang", RequestContext.get().getLang().toString());
			emailContentLocales.setItem(lang, ExpressionCalculatorUtil.contentParser(content, null, vs, false));

			emailTitleLocales.setItem(lang, ExpressionCalculatorUtil.contentParser(title, null, vs, false));
		} else {
			JSONObject contentObj = JSONObject.parseObject(content);
			Set<Entry<String, Object>> entrySetContent = contentObj.entrySet();
			for (Map.Entry<String, Object> entry : entrySetContent) {
				vs.setTransientVariable("lang", entry.getKey());
				emailContentLocales.setItem(entry.getKey(),
						ExpressionCalculatorUtil.contentParser((String) entry.getValue(), null, vs, false));
			}

			JSONObject titleObj = JSONObject.parseObject(title);
			Set<Entry<String, Object>> entrySetTitle = titleObj.entrySet();

			for (Map.Entry<String, Object> entry : entrySetTitle) {
				vs.setTransientVariable("lang", entry.getKey());
				emailTitleLocales.setItem(entry.getKey(),
						ExpressionCalculatorUtil.contentParser((String) entry.getValue(), null, vs, false));
			}
		}
		// The transient "lang" variable is removed after parsing so it does not leak into later
		// use of the same scope.
		vs.removeTransientVariable("lang");
		messageInfo.setMessageContent(emailContentLocales);
		messageInfo.setMessageTitle(emailTitleLocales);

	}

	public static boolean isEmailChannel(String channelName) {
		return MessageChannelUtils.isEmailChannel(channelName);
	}

	/**
	 * Null or empty arrays and blank values give false; otherwise equals is used through
	 * Arrays.asList.
	 */
	public static boolean contains(Object[] arrays, Object obj) {
		if (isNotEmptyForArrays(arrays) && StringUtils.isNotBlank(obj)) {
			List<Object> list = Arrays.asList(arrays);

			return list.contains(obj);
		}

		return false;
	}

	/**
	 * 获取 问号列表 format: ?,?,?...
	 * 
	 * @param size
	 */
	public static String getQuestionMarkList(int size) {
		// Size 3 gives " ?, ?, ?" with a space before each marker and no trailing comma; 0 gives
		// "".
		StringBuilder questionMark = new StringBuilder();
		for (int i = 0; i < size; i++) {
			questionMark.append(" ?");
			if (i != size - 1) {
				questionMark.append(',');
			}
		}

		return questionMark.toString();
	}

	/**
	 * 解析URL参数为Map 格式
	 * 
	 * @param url
	 *            格式：url yurl?curNodeNO=xxxx&orgId=xxxx
	 * @return URL传递的MAP:{curNodeNO: xxxx , orgId : xxxx}
	 */
	public static Map<String, Object> parseUrlParams(String url) {
		// Reads everything after the last "?"; "a?x=1&y=&z" gives {x: "1", y: null}, and z is
		// skipped because it has no "=".
		Map<String, Object> paramMap = new HashMap<>();
		String[] urlParts = url.split("\\?");
		String[] params = urlParts[urlParts.length - 1].split("&");
		String urlPartKey = null;
		String urlPartValue = null;
		String urlPartValueTemp = null;
		for (String param : params) {
			if (param.contains("=")) {
				// Only the text between the first and second "=" is kept, so "k=a=b" gives "a".
				String[] keyValue = param.split("=");
				urlPartKey = keyValue[0];
				urlPartValue = null;
				urlPartValueTemp = null;
				if (keyValue.length > 1) {
					urlPartValueTemp = keyValue[1];
				}

				if (isNotEmpty(urlPartKey) && isNotEmpty(urlPartValueTemp)) {
					// Caption parameters are decoded before storing; all other values are kept as
					// received.
					if ("pCaption".equals(urlPartKey) || "mCaption".equals(urlPartKey)) {
						urlPartValue = YunzhijiaCommonUtil.decode(urlPartValueTemp);
					} else {
						urlPartValue = urlPartValueTemp;
					}
				}

				paramMap.put(urlPartKey, urlPartValue);
			}
		}

		return paramMap;
	}

	/**
	 * 空格转换
	 * 
	 * @param value
	 *            旧值
	 * @return 新值
	 */
	public static String transBlank(Object value) {
		// Turns null into "" and anything else into its toString text.
		if (isNullObject(value)) {
			return "";
		}
		return value.toString();
	}

	/**
	 * Reads the "tile_menu_mode_enable" custom parameter; only when it is "true", ignoring case,
	 * is the personal new portal setting checked.
	 */
	public static boolean isTileMenuModel() {
		CustomParam customParam = new CustomParam();
		customParam.setGroupNumber("kd_svc_customerparam");
		Set<String> keys = new HashSet<>();
		keys.add("tile_menu_mode_enable");
		customParam.setSearchKeySet(keys);
		Map<String, String> parameterMap = SystemParamServiceHelper.loadCustomParameterFromCache(customParam);
		String tileMenuModeEnable = parameterMap.get("tile_menu_mode_enable");
		if (isNotEmpty(tileMenuModeEnable) && "true".equalsIgnoreCase(tileMenuModeEnable)) {
			return NewPortalServiceHelper.isPersonalSettingNewPortal();
		}
		return false;
	}
}
