// Stand-in for the host platform's form show parameter: the form to open, its page, how it is
// shown, its custom parameters and the callback told when it closes.
package kd.bos.form;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import kd.bos.bill.OperationStatus;

public class FormShowParameter {

    private String formId;
    private String pageId;
    private String parentPageId;
    private String parentFormId;
    private String caption;
    private String appId;
    private boolean showTitle = true;
    private boolean hasRight;
    private OperationStatus status = OperationStatus.ADDNEW;
    private OpenStyle openStyle = new OpenStyle();
    private CloseCallBack closeCallBack;
    private FormConfig formConfig;
    private Map<String, Object> customParams = new LinkedHashMap<>();
    private final Map<String, Object> clientParams = new LinkedHashMap<>();
    private final List<String> custPlugins = new ArrayList<>();

    /** A show parameter from a map: "formId" names the form, other entries become custom parameters. */
    public static FormShowParameter createFormShowParameter(Map<String, Object> map) {
        FormShowParameter p = new FormShowParameter();
        for (Map.Entry<String, Object> e : map.entrySet()) {
            if ("formId".equals(e.getKey())) {
                p.setFormId((String) e.getValue());
            } else {
                p.setCustomParam(e.getKey(), e.getValue());
            }
        }
        return p;
    }

    public String getFormId() {
        return formId;
    }

    public void setFormId(String formId) {
        this.formId = formId;
    }

    /** The id of the page the form opens as; a new one is given on first asking when none is set. */
    public String getPageId() {
        if (pageId == null) {
            pageId = UUID.randomUUID().toString().replace("-", "");
        }
        return pageId;
    }

    public void setPageId(String pageId) {
        this.pageId = pageId;
    }

    public String getParentPageId() {
        return parentPageId;
    }

    public void setParentPageId(String parentPageId) {
        this.parentPageId = parentPageId;
    }

    public String getParentFormId() {
        return parentFormId;
    }

    public void setParentFormId(String parentFormId) {
        this.parentFormId = parentFormId;
    }

    public String getCaption() {
        return caption;
    }

    public void setCaption(String caption) {
        this.caption = caption;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public void setShowTitle(boolean showTitle) {
        this.showTitle = showTitle;
    }

    public void setHasRight(boolean hasRight) {
        this.hasRight = hasRight;
    }

    public OperationStatus getStatus() {
        return status;
    }

    public void setStatus(OperationStatus status) {
        this.status = status;
    }

    public OpenStyle getOpenStyle() {
        return openStyle;
    }

    public void setOpenStyle(OpenStyle openStyle) {
        this.openStyle = openStyle;
    }

    /** Stand-in internals: the callback told when the shown form closes. */
    public CloseCallBack getCloseCallBack() {
        return closeCallBack;
    }

    public void setCloseCallBack(CloseCallBack closeCallBack) {
        this.closeCallBack = closeCallBack;
    }

    @SuppressWarnings("unchecked")
    public <T> T getCustomParam(String key) {
        return (T) customParams.get(key);
    }

    public Map<String, Object> getCustomParams() {
        return customParams;
    }

    public void setCustomParam(String key, Object value) {
        customParams.put(key, value);
    }

    public void setCustomParams(Map<String, Object> customParams) {
        this.customParams = customParams == null ? new LinkedHashMap<>() : customParams;
    }

    public void setClientParam(String key, Object value) {
        clientParams.put(key, value);
    }

    /** Stand-in internals: the client parameters set. */
    public Map<String, Object> getClientParams() {
        return clientParams;
    }

    public void addCustPlugin(String className) {
        custPlugins.add(className);
    }

    /** Stand-in internals: the plugin classes added to the form's own. */
    public List<String> getCustPlugins() {
        return custPlugins;
    }

    /** Reads the form's configuration: its store row (if any) and the plugins of its layout. */
    public void initFormConfig() {
        if (formConfig == null) {
            formConfig = FormConfig.of(formId);
        }
    }

    public FormConfig getFormConfig() {
        return formConfig;
    }
}
