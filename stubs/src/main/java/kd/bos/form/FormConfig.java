// Stand-in for the host platform's form configuration: caption, application and model type of a
// form, and the plugins its layout names.
package kd.bos.form;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.plugin.Plugin;
import kd.bos.mvc.FormLayout;
import kd.bos.orm.DataStore;

public class FormConfig {

    private final LocaleString caption;
    private final String appId;
    private final String modelType;
    private final List<Plugin> plugins = new ArrayList<>();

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

    /** The number of the form's business application ("bos_devportal_bizapp" row of its app id). */
    public String getBizAppNumber() {
        DynamicObject app = appId == null ? null : DataStore.get("bos_devportal_bizapp", appId);
        return app == null ? null : app.getString("number");
    }

    public List<Plugin> getPlugins() {
        return plugins;
    }

    /**
     * Stand-in internals: the configuration of a form: its "bos_formmeta" row (an empty one when it
     * has none) with the plugins of its layout.
     */
    static FormConfig of(String formId) {
        FormConfig config = FormMetadataCache.getFormConfig(formId);
        if (config == null) {
            config = new FormConfig(null, null, null);
        }
        FormLayout layout = FormLayout.read(formId);
        if (layout != null) {
            for (String className : layout.getPlugins()) {
                config.plugins.add(new Plugin(className));
            }
        }
        return config;
    }
}
