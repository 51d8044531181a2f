/*
 * Mutable bean with no checks or defaults, which MessageServiceImpl.sendMessage reads field by
 * field into a message map; any field left unset arrives there as a null entry. Callers fill it
 * before sending, nothing here stops later changes, and the list set as userIds is kept as given,
 * not copied.
 */
package kd.bos.workflow.engine.msg.info;

import java.util.List;

import kd.bos.dataentity.entity.ILocaleString;

/**
 * A message to send: title, content and the links that open its task, its receivers and sender,
 * its kind (type, business type, template scene and number) and how it is delivered (notify
 * type).
 */
public class MessageInfo {

    /**
     * Title and content are put into the message map as locale objects, not resolved to one
     * language.
     */
    private ILocaleString messageTitle;
    private ILocaleString messageContent;
    private String contentUrl;
    private String mobContentUrl;
    /**
     * Unlike every other field, this list is not put into the map; sendMessage passes it as the
     * receiver argument.
     */
    private List<Long> userIds;
    private Long senderId;
    /**
     * Boxed, so an unset id is sent as null, not 0; the same holds for senderId.
     */
    private Long bizDataId;
    private String type;
    private String bizType;
    /**
     * Scene and template number go into the map as separate keys, tplscene and templatenumber;
     * nothing here checks that they belong together.
     */
    private String tplScene;
    private String templateNumber;
    private String notifyType;

    public ILocaleString getMessageTitle() {
        return messageTitle;
    }

    public void setMessageTitle(ILocaleString messageTitle) {
        this.messageTitle = messageTitle;
    }

    public ILocaleString getMessageContent() {
        return messageContent;
    }

    public void setMessageContent(ILocaleString messageContent) {
        this.messageContent = messageContent;
    }

    public String getContentUrl() {
        return contentUrl;
    }

    public void setContentUrl(String contentUrl) {
        this.contentUrl = contentUrl;
    }

    public String getMobContentUrl() {
        return mobContentUrl;
    }

    public void setMobContentUrl(String mobContentUrl) {
        this.mobContentUrl = mobContentUrl;
    }

    public List<Long> getUserIds() {
        return userIds;
    }

    public void setUserIds(List<Long> userIds) {
        this.userIds = userIds;
    }

    public Long getSenderId() {
        return senderId;
    }

    public void setSenderId(Long senderId) {
        this.senderId = senderId;
    }

    /**
     * The id of what the message is about, e.g. its task.
     */
    public Long getBizDataId() {
        return bizDataId;
    }

    public void setBizDataId(Long bizDataId) {
        this.bizDataId = bizDataId;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getBizType() {
        return bizType;
    }

    public void setBizType(String bizType) {
        this.bizType = bizType;
    }

    public String getTplScene() {
        return tplScene;
    }

    public void setTplScene(String tplScene) {
        this.tplScene = tplScene;
    }

    public String getTemplateNumber() {
        return templateNumber;
    }

    public void setTemplateNumber(String templateNumber) {
        this.templateNumber = templateNumber;
    }

    public String getNotifyType() {
        return notifyType;
    }

    public void setNotifyType(String notifyType) {
        this.notifyType = notifyType;
    }
}
