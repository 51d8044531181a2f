// Stand-in for the host platform's form configuration: caption, application and model type of a
// form.
package kd.bos.form;

import kd.bos.dataentity.entity.LocaleString;

public class FormConfig {

    private final LocaleString caption;
    private final String appId;
    private final String modelType;

    public FormConfig(LocaleString caption, String appId, String modelType) {
        this.caption = caption;
        this.appId = appId;
        this.modelType = modelType;
    }

    public LocaleString getCaption() {
        return caption;
    }

    public String getAppId() {
        return appId;
    }

    public String getModelType() {
        return modelType;
    }
}
