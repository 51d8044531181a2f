package kd.bos.workflow.engine.impl.util;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.context.Context;
import kd.bos.workflow.engine.impl.persistence.entity.design.ResourceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.design.ResourceEntityManager;

/**
 * The languages of a resource: its data is written in the language of the user who saved it, and
 * its content keeps the data in each language it was given in.
 */
public class ExtractMultiLanguageWordsUtil {

    private static final Log log = LogFactory.getLog(ExtractMultiLanguageWordsUtil.class);

    private ExtractMultiLanguageWordsUtil() {
    }

    /**
     * Keeps the resource's data as its words in the current language, for the model or definition
     * of the key that owns them; runs in the current command.
     */
    public static void extractWordsAndSaveOrUpdate(Long resourceId, String name, Long modelId, String procDefId,
            String key) {
        ResourceEntityManager manager = Context.getCommandContext().getResourceEntityManager();
        ResourceEntity resource = manager.findById(resourceId);
        if (resource == null) {
            log.debug(String.format("resource %s of %s[%s] not found", resourceId, key, modelId));
            return;
        }
        ILocaleString content = resource.getContent() == null ? new LocaleString()
                : LocaleString.fromMap(resource.getContent());
        content.setItem(RequestContext.get().getLang().name(), resource.getData());
        resource.setContent(content);
        manager.update(resource);
        log.debug(String.format("words of %s[%s] (%s, definition %s) kept in %s", key, modelId, name, procDefId,
                RequestContext.get().getLang()));
    }

    /**
     * The resource's data in the language; its data when it has none in that language.
     */
    public static String getMultiLanguageResourceData(ResourceEntity resource, String lang) {
        return dataIn(resource, lang);
    }

    /**
     * The patch a scheme's resource holds, in the language; its data when it has none in that
     * language.
     */
    public static String getMultiLanguagePatchResourceData(ResourceEntity patchResource, String lang) {
        return dataIn(patchResource, lang);
    }

    private static String dataIn(ResourceEntity resource, String lang) {
        ILocaleString content = resource.getContent();
        String data = content == null ? null : content.getItem(lang);
        return WfUtils.isEmpty(data) ? resource.getData() : data;
    }
}
