/*
 * Builds and sends workflow task messages (reminders, circulation notices, and warnings or alarms)
 * through the message service. Each public entry point works out a localized title, then calls
 * sendLinkMessage or buildMessageInfo. Those look up the historic task by id, fill in the page ids
 * and captions, and can attach a web URL. Every task-based path needs an active CommandContext
 * from Context, because the task and activity lookups and the sending go through it.
 * sendMessageToAdmins instead passes a context and message that the caller already built.
 */
package kd.bos.workflow.engine.msg;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.message.service.pa.util.StringUtil;
import kd.bos.workflow.bpmn.model.IMessageSupport;
import kd.bos.workflow.bpmn.model.UserTask;
import kd.bos.workflow.engine.WfConfigurationUtil;
import kd.bos.workflow.engine.WfMultiLangUtils;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.context.Context;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricActivityInstanceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricTaskInstanceEntity;
import kd.bos.workflow.engine.impl.util.BpmnModelUtil;
import kd.bos.workflow.engine.impl.util.ProcessDefinitionUtil;
import kd.bos.workflow.engine.msg.ctx.MessageContext;
import kd.bos.workflow.engine.msg.info.MessageInfo;
import kd.bos.workflow.exception.WFErrorCode;
import kd.bos.workflow.exception.WFTaskException;
import kd.bos.workflow.message.api.MsgTypeEnum;
import kd.bos.workflow.service.WfTraceType;

public final class WFMessageServiceHelper {

	public static final String OPINION = "opinion";
	public static final String USER_NAME = "userName";

	private static Log logger = LogFactory.getLog(WFMessageServiceHelper.class);

	/**
	 * Sends as-is, with no task lookup, title building or URL, so the caller must fill the context
	 * and message completely.
	 */
	public static void sendMessageToAdmins(MessageContext ctx, MessageInfo msg) {
		MessageServiceUtil.getMessageService().sendMessage(ctx, msg);
	}

	/**
	 * 发送催办链接
	 * 
	 * @param taskId
	 * @param reminderMsg
	 * @param senderUserId
	 * @param userIds
	 */
	public static void sendLinkMessageForReminders(Long taskId, ILocaleString reminderMsg, List<Long> userIds,
			Long senderUserId) {

		// The zh_CN urge name is the prompt text for resource key WFMessageServiceHelper_13. Page
		// ids are passed as null, so buildMessageInfo falls back to the task's own processing
		// pages.
		String urgeName = WfConfigurationUtil.getUrgeName("zh_CN");
		ILocaleString prefix = WfUtils.getPromptWordLocaleString(urgeName, "WFMessageServiceHelper_13", "bos-wf-engine");
		sendLinkMessage(taskId, reminderMsg, userIds, senderUserId, prefix, null, null,
				MessageTypeEnum.REMINDERS.getNumber());
	}

	public static void sendLinkMessageForCirculation(Long taskId, ILocaleString circulationMsg, List<Long> userIds,
			Long senderUserId) {

		CommandContext commandContext = Context.getCommandContext();
		HistoricTaskInstanceEntity task = commandContext.getHistoricTaskInstanceEntityManager().findById(taskId);
		// Circulation points readers at view forms, true for PC and false for mobile, instead of
		// the task's processing pages that buildMessageInfo would use for null ids.
		String formIdForPc = MessageServiceUtil.getViewFormId(task, true);
		String formIdForMob = MessageServiceUtil.getViewFormId(task, false);

		ILocaleString prefix = WfConfigurationUtil.getLocalCirculationName();
		// Each language's circulation name is replaced with itself plus a localized colon, so a
		// name "X" becomes "X：" before sendLinkMessage appends the entity name.
		Iterator<Map.Entry<String, String>> iterator = prefix.entrySet().iterator();
		while (iterator.hasNext()) {
			Map.Entry<String, String> entry = iterator.next();
			String prefixString = entry.getValue() + ResManager.loadKDString("：", "WFMessageServiceHelper_14", "bos-wf-engine");
			prefix.put(entry.getKey(), prefixString);
		}
		sendLinkMessage(taskId, circulationMsg, userIds, senderUserId, prefix, formIdForPc, formIdForMob,
				MessageTypeEnum.CIRCULATION.getNumber());
	}

	/**
	 * 发送预警消息
	 * 
	 * @param taskId
	 * @param content
	 * @param userIds
	 * @param notifyType
	 * @param type       典型消息类型
	 * @param templateNumber 模版id
	 * @param carryUrl   是否跳转
	 */
	public static void sendMessageForWarning(Long taskId, ILocaleString content, ILocaleString title, List<Long> userIds,
			Long senderUserId, String notifyType, String type, String templateNumber, boolean carryUrl) {

		CommandContext commandContext = Context.getCommandContext();
		MessageContext ctx = MessageServiceUtil.buildMessageContext(taskId);

		// 预警：xxxxx

		ILocaleString preTitle = WfUtils.getPromptWordLocaleString("预警：", "WFMessageServiceHelper_3", "bos-wf-engine");
		// The warning word is the default prefix; a type matching the alarm number, ignoring case,
		// switches it to the alarm word. The prefix is used only when no title is supplied.
		if (MsgTypeEnum.ALARM.getNumber().equalsIgnoreCase(type)) {
			preTitle = WfUtils.getPromptWordLocaleString("报警：", "WFMessageServiceHelper_4", "bos-wf-engine");
		}

		ILocaleString titleTotal = new LocaleString();
		// A non-empty title is copied language by language. Otherwise each language of the prefix
		// gets prefix plus the task's entity name, e.g. "预警：" and "Expense" give "预警：Expense".
		if (WfUtils.isNotEmpty(title)) {
			for (Map.Entry<String, String> entry : title.entrySet()) {
				String key = entry.getKey();
				titleTotal.put(key, WfUtils.getEmptyStringValue(title, key));
			}
		} else {
			HistoricTaskInstanceEntity task = commandContext.getHistoricTaskInstanceEntityManager().findById(taskId);
			for (Map.Entry<String, String> entry : preTitle.entrySet()) {
				String value = entry.getValue();
				String key = entry.getKey();
				if (value != null) {
					titleTotal.put(key, String.format("%s%s", WfUtils.getEmptyStringValue(preTitle, key),
							WfUtils.getEmptyStringValue(task.getEntityName(), key)));
				}
			}
		}

		// bizType is null here, so buildMessageInfo uses plain caption strings and leaves tplScene
		// null; carryUrl alone decides whether a URL is attached.
		MessageInfo info = buildMessageInfo(commandContext, taskId, content, userIds, senderUserId, titleTotal, null,
				null, null, carryUrl);

		// info is null only when the task is missing while a job trace is active; in that case the
		// warning is silently not sent.
		if (null != info) {
			info.setNotifyType(notifyType);
			info.setBizType(type);
			// The same type value serves as both biz type and type. A template number overrides
			// the default only when it is non-empty.
			info.setType(type);
			if (StringUtil.isNotEmpty(templateNumber)) {
				info.setTemplateNumber(templateNumber);
			}
			commandContext.getMessageService().sendMessage(ctx, info);
		}

	}

	public static void sendMessageForWarning(Long taskId, ILocaleString content, ILocaleString title, List<Long> userIds,
			Long senderUserId, String notifyType, String type, String templateNumber) {
		// Keeps the link to the task page by passing carryUrl as true.
		sendMessageForWarning(taskId, content, title, userIds, senderUserId, notifyType, type, templateNumber, true);
	}

	public static void sendMessageForWarning(Long taskId, ILocaleString content, ILocaleString title, List<Long> userIds,
			Long senderUserId, String notifyType, String type) {
		// No template number, so the message keeps whatever template MessageInfo defaults to.
		sendMessageForWarning(taskId, content, title, userIds, senderUserId, notifyType, type, null);
	}

	/**
	 * 发送催办和流转的链接消息：
	 * 展现给url链接
	 * @param taskId
	 * @param message
	 * @param userIds
	 * @param senderUserId
	 * @param preTitle 标题前缀
	 * @param formId
	 * @param mobileFormId
	 * @param bizType 典型消息类型
	 */
	private static void sendLinkMessage(Long taskId, ILocaleString message, List<Long> userIds, Long senderUserId,
			ILocaleString preTitle, String formId, String mobileFormId, String bizType) {
		CommandContext commandContext = Context.getCommandContext();
		MessageContext ctx = MessageServiceUtil.buildMessageContext(taskId);
		HistoricTaskInstanceEntity task = commandContext.getHistoricTaskInstanceEntityManager().findById(taskId);
		ILocaleString entityName = task.getEntityName();

		ILocaleString title = new LocaleString();
		// Only languages present in the prefix with a non-null value get a title entry; other
		// languages are left out of the title.
		for (Map.Entry<String, String> entry : preTitle.entrySet()) {
			String value = entry.getValue();
			String key = entry.getKey();
			if (value != null) {
				title.put(key, String.format("%s%s", WfUtils.getEmptyStringValue(preTitle, key),
						WfUtils.getEmptyStringValue(entityName, key)));
			}
		}

		// The starter's name fills %1$s and the caller's message fills %2$s, combined per language
		// by getMultiLangValue.
		ILocaleString userName = WfUtils.findUserName(task.getStarterId());
		// 申请人：%1$s <br>意见：%2$s
		ILocaleString localeValue = WfUtils.getPromptWordLocaleString("申请人：%1$s <br>意见：%2$s",
				"WFMessageServiceHelper_11", "bos-wf-engine");
		ILocaleString content = WfMultiLangUtils.getMultiLangValue(localeValue, userName, message);
		MessageInfo info = buildMessageInfo(commandContext, taskId, content, userIds, senderUserId, title, formId,
				mobileFormId, bizType, true);
		if (null != info) {
			info.setBizType(bizType);
			commandContext.getMessageService().sendMessage(ctx, info);
		}
	}

	private static MessageInfo buildMessageInfo(CommandContext commandContext, Long taskId, ILocaleString content,
			List<Long> userIds, Long senderId, ILocaleString title, String formId, String mobileFormId, String bizType,
			boolean carryUrl) {

		// A missing task ends in null only when the current trace carries job info, so callers
		// must check for null; in every other case it throws taskNotExist.
		HistoricTaskInstanceEntity task = commandContext.getHistoricTaskInstanceEntityManager().findById(taskId);
		if (null == task) {
			if (null != WfTraceType.get() && null != WfTraceType.get().getJobInfo()) {
				return null;
			}
			throw new WFTaskException(WFErrorCode.taskNotExist());
		}
		// Null page ids fall back to the task's processing pages, for PC and mobile separately.
		if (null == formId) {
			formId = task.getProcessingPage();
		}

		if (null == mobileFormId) {
			mobileFormId = task.getProcessingMobilePage();
		}

		IMessageSupport userTask = (IMessageSupport) ProcessDefinitionUtil.getFlowElement(task.getProcessDefinitionId(),
				task.getProcessInstanceId(), task.getTaskDefinitionKey());

		HistoricActivityInstanceEntity activityEntity;
		// A Yunzhijia-category task without a parent has its activity found through its process
		// instance with this task as audit parent; other tasks are looked up by task id. The
		// activity id goes into the URL.
		if (BpmnModelUtil.instanceofYunzhijiaTask(task.getCategory()) && task.getParentTaskId() == null) {
			activityEntity = commandContext.getHistoricActivityInstanceEntityManager()
					.findActivityByYzjAuditParentTaskId(task.getProcessInstanceId(), taskId);
		} else {
			activityEntity = commandContext.getHistoricActivityInstanceEntityManager().findActivityByTaskId(taskId);
		}
		String pCaption = "";
		String mCaption = "";
		// A non-empty bizType (reminder or circulation) stores the captions as JSON of their
		// locale maps; warnings pass null and get plain caption strings instead.
		if (WfUtils.isNotEmpty(bizType)) {
			pCaption = SerializationUtils.toJsonString(MessageServiceUtil.getPCCaptionLocale(task));
			mCaption = SerializationUtils.toJsonString(MessageServiceUtil.getMBCaptionLocale(task));
		} else {
			pCaption = MessageServiceUtil.getPCCaption(task);
			mCaption = MessageServiceUtil.getMBCaption(task);
		}
		MessageInfo msg = new MessageInfo();

		// The PC and mobile content URLs are the same string. The flag passed to buildWebPageUrl
		// is true only when the flow element's class is exactly UserTask, not a subclass.
		if (carryUrl) {
			String url = MessageServiceUtil.buildWebPageUrl(formId, mobileFormId, activityEntity.getId(),
					task.getBusinessKey(), UserTask.class.equals(userTask.getClass()), pCaption, mCaption);
			msg.setContentUrl(url);
			msg.setMobContentUrl(url);
		}

		msg.setMessageTitle(title);
		msg.setMessageContent(content);
		msg.setUserIds(userIds);
		msg.setSenderId(senderId);
		msg.setBizDataId(taskId);
		msg.setTplScene(bizType);
		// The notify type always comes from the "message" node here; sendMessageForWarning
		// overwrites it afterward with its own notifyType.
		msg.setNotifyType(MessageServiceUtil.getNotifyTypeByNode("message"));

		return msg;
	}
}
