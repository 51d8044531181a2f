/*
 * Runs the plugin subscribed to a business event as an asynchronous workflow job. It restores the
 * dispatch context from the job configuration, moves the job's event log lines and merges the
 * configuration into the context. It then either runs a stored script plugin in a script executor
 * or dispatches a Java plugin's handleEvent to a service chosen by app id. Progress text and
 * timings collect in one StringBuilder, which is saved into the event log in the finally block.
 * Failures send an error message and are rethrown, without retry when an explicit appid is not
 * registered.
 */
package kd.bos.bec.engine.servicehanler;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import kd.bos.bec.api.IEventService;
import kd.bos.bec.engine.EventDispatchContext;
import kd.bos.bec.engine.EvtLogUtils;
import kd.bos.bec.engine.exception.EVTIgnoreRetryException;
import kd.bos.bec.engine.persistence.job.EvtJobEntity;
import kd.bos.bec.model.EntityEvent;
import kd.bos.bec.model.KDBizEvent;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.exception.KDException;
import kd.bos.login.service.DispatchServiceHelper;
import kd.bos.script.ScriptContext;
import kd.bos.script.ScriptExecutor;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.event.EventLogEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.exception.WFErrorCode;

/**
 * 执行插件—工作流异步执行器
 *
 */
public class ExecutePluginJobHandler extends AbstractEventServiceJobHandler {

	/**
	 * Name of the method called on the plugin object, both in the script plugin and through the
	 * remote service.
	 */
	private static final String HANDLE_EVENT = "handleEvent";

	/**
	 * Name of the IEventService method that is invoked by name on the target app's service.
	 */
	private static final String INVOKE_EVENT_PLUGIN = "invokeEventPlugin";

	public static final String CFG_TYPE = "type";// key

	public static final String CFG_VALUE = "value";// value

	public static final String CLASS = "class";// classname

	public static final String TYPE_SCRIPT = "script";

	public final static String TYPE = "event-execute-plugin";

	@Override
	public String getType() {
		return TYPE;
	}

	@Override
	public String getName() {
		return "execute java plugin";
	}
	
	@Override
	public void execute(EvtJobEntity job, String configuration, ExecutionEntity execution,
			CommandContext commandContext) {
		// 记录执行时间
		long begin = System.currentTimeMillis();
		StringBuilder sb = new StringBuilder();
		String plugin = "";
		// Stays null if an exception occurs before buildEventLog, in which case the finally block
		// saves no log and the collected text is dropped.
		EventLogEntity evtLog = null;
		// 定义事件上下文相关的参数，用于实际业务内容所需的参数以及事件重试机制所需的参数
		final EventDispatchContext edContext = restoreEventContext(configuration);
		// Set only when the plugin value is JSON with a non-empty appid; the catch block checks
		// this app id against the registered list.
		String appIdInput = null;
		try {
			// 转移作业的事件日志
			transferEvtLine(job, commandContext, sb, edContext);
			// 将传入的作业配置的参数与原节点事件的参数key-value做合并
			if (WfUtils.isNotEmpty(configuration)) {
				changeContext(configuration, edContext);
			}
			sb.append(ResManager.loadKDString("开始执行调用执行插件服务：", "ExecutePluginJobHandler_2", "bos-wf-engine", new Object[0]));
			// 构建日志实体
			evtLog = buildEventLog(edContext, job);
			// 自定义表单插件元数据配置
			String serviceCfg = edContext.getSubscriptionConfig();
			// 表单插件元数据配置json对象化
			@SuppressWarnings("unchecked")
			Map<String, String> cfg = SerializationUtils.fromJsonString(serviceCfg, Map.class);
			// 脚本插件处理
			if (TYPE_SCRIPT.equals(cfg.get(CFG_TYPE))) { // 类型为script
				// For script plugins the value is the id of an ide_pluginscript record and not a
				// class name.
				plugin = cfg.get(CFG_VALUE); // 脚本插件标识
				sb.append(
						String.format(ResManager.loadKDString("执行脚本插件：%s。", "ExecutePluginJobHandler_3", "bos-wf-engine", new Object[0]),
								plugin));
				String content = this.getScriptContent(plugin); // 脚本内容
				final ScriptExecutor executor = ScriptExecutor.getOrCreate();
				// 加载工作流脚本模块
				executor.init((ScriptContext ctx) -> ctx.require("/WorkflowScriptModule.conf"));
				try {
					executor.begin();
					// 执行脚本程序以创建插件对象
					executor.exec(content);
					// 调用插件的事件处理方法
					executor.call("plugin." + HANDLE_EVENT, edContext.getEvent());
				} catch (Exception e) {
					log.error(String.format("外部接口(脚本)执行出错！ %s %s", e.getMessage(), e.getStackTrace()));
					// Rethrown so the outer catch logs and reports the failure; the finally block
					// still closes the executor session.
					throw e;
				} finally {
					executor.end();
				}
			} else { // 其他类型按Java插件处理
				plugin = cfg.get(CFG_VALUE);
				Map<String, String> plugincfg = null;
				// 未指定appId时：实体事件根据实体获取，否则默认wf
				String appId = "wf";
				// 获取插件执行开始时间
				long beginExecutePlugin = System.currentTimeMillis();
				// A value such as {"appid":"x","class":"a.B"} is treated as JSON: its class is
				// invoked on app x, and an empty appid keeps the default "wf".
				if (plugin.contains("appid") && plugin.endsWith("}")) {
					plugincfg = SerializationUtils.fromJsonString(plugin, Map.class);
					// 处理事件执行的是微服务插件
					sb.append(String.format(ResManager.loadKDString("执行Java插件：%s。", "ExecutePluginJobHandler_4", "bos-wf-engine", new Object[0]),
							plugincfg.get(CLASS)));
					if (!WfUtils.isEmpty(plugincfg.get("appid"))) {
						appId = plugincfg.get("appid");
						appIdInput = appId;
					}
					DispatchServiceHelper.invokeBOSServiceByAppId(appId, IEventService.class.getSimpleName(), INVOKE_EVENT_PLUGIN,
							new Object[] { plugincfg.get(CLASS), HANDLE_EVENT, new Object[] { edContext.getEvent() } });
				} else {
					sb.append(String.format(ResManager.loadKDString("执行Java插件：%s。", "ExecutePluginJobHandler_4", "bos-wf-engine", new Object[0]),
							plugin));
					KDBizEvent event = edContext.getEvent();
					// Only entity events take the app id from the entity's metadata; any other
					// event type is dispatched to "wf".
					if (event instanceof EntityEvent) {
						String entityNumber = ((EntityEvent) event).getEntityNumber();
						MainEntityType dt = EntityMetadataCache.getDataEntityType(entityNumber);
						appId = dt.getAppId();
					}
					DispatchServiceHelper.invokeBOSServiceByAppId(appId, IEventService.class.getSimpleName(), INVOKE_EVENT_PLUGIN,
						new Object[] { plugin, HANDLE_EVENT, new Object[] { edContext.getEvent() } });
						
				}
				// 获取方法执行结束时间，并将执行的耗时写入到日志中
				long endExecutePlugin = System.currentTimeMillis();
				sb.append(String.format(ResManager.loadKDString("执行微服务调用插件耗时%d", "ExecutePluginJobHandler_8", "bos-wf-engine", new Object[0])
						, endExecutePlugin - beginExecutePlugin));
			}
			sb.append(ResManager.loadKDString("执行成功。", "ExecutePluginJobHandler_5", "bos-wf-engine", new Object[0]));
		} catch (Exception e) {
			// 格式化异常信息
			final String errorMsg = formatExecptionMsg(job, edContext, e);
			// The plugin name is empty here when the failure happened before the configuration was
			// read.
			sb.append(String.format(
					ResManager.loadKDString("事件【执行插件[%1$s]（%2$d）】执行失败，原因：%3$s", "ExecutePluginJobHandler_0",
							"bos-wf-engine", new Object[0]),
					plugin, job.getId(), WfUtils.getExceptionStacktrace(e)));
			// The failure to send the message is recorded in the log text and swallowed, so the
			// original exception is still rethrown below.
			try {
				// 此异常主要是指发送异消息时的异常，不影响下面的错误流程
				sendEventErrorMsg(edContext, errorMsg, job);
			} catch (Exception se) {
				sb.append(String.format(ResManager.loadKDString("发送异常消息失败，详细信息：%s。", "ExecutePluginJobHandler_6", "bos-wf-engine", new Object[0]),
						WfUtils.getExceptionStacktrace(se)));
			}
			//如果是微服务插件调用并且appid没有注册，则不重试，直接挂起
			if (appIdInput != null) {
				// Comma-separated list; with "wf,fi" and appIdInput "hr", "hr" is not found, so
				// EVTIgnoreRetryException is thrown. A blank or unset property falls through to
				// KDException.
				String registeredAppIds = System.getProperty("registedAppIds");
				if (StringUtils.isNotBlank(registeredAppIds)) {
					List<String> registeredAppIdArray = Arrays.asList(registeredAppIds.split(","));
					if (registeredAppIdArray != null && registeredAppIdArray.size() > 0) {
						if (!registeredAppIdArray.contains(appIdInput)) {
							log.debug(String.format("appid-%s没有注册，不重试，直接挂起。",appIdInput));
							sb.append(String.format(ResManager.loadKDString("appid-%s没有注册，不重试，直接挂起。", "ExecutePluginJobHandler_10", "bos-wf-engine", new Object[0]),appIdInput));
							throw new EVTIgnoreRetryException(e, WFErrorCode.bizEventError(),
									String.format(ResManager.loadKDString("执行插件失败，原因：%s", "ExecutePluginJobHandler_7", "bos-wf-engine", new Object[0]), e.getMessage()));
						}
					}
				}
			}
			// Reached for every failure not stopped by the unregistered-appid check, and wraps the
			// original exception with a business-event error code.
			throw new KDException(e, WFErrorCode.bizEventError(),
					String.format(ResManager.loadKDString("执行插件失败，原因：%s", "ExecutePluginJobHandler_7", "bos-wf-engine", new Object[0]), e.getMessage()));
		} finally {
			long end = System.currentTimeMillis();
			sb.append(String.format(ResManager.loadKDString("ExecutePluginJobHandler耗时：%dms。", "ExecutePluginJobHandler_9", "bos-wf-engine", new Object[0]), end - begin));
			// The elapsed time covers the whole method, including any failure handling, and is
			// appended before the log is saved.
			if (evtLog != null) {
				// 保存日志
				evtLog.setContent(sb.toString());
				EvtLogUtils.saveEvtLog(evtLog);
			}
		}
	}

	/**
	 * Loads the plugin script record by id, reading only the script text field, and returns that
	 * text for the executor to run.
	 */
	private String getScriptContent(String scriptId) {
		// 自定义插件表单，读取脚本内容
		DynamicObject dynObj = BusinessDataServiceHelper.loadSingle(scriptId, "ide_pluginscript", "id,txt_scriptcontext_tag");
		return dynObj.getString("txt_scriptcontext_tag");
	}
}
