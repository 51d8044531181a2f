package kd.bos.workflow.engine;

import java.util.Map;

import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.lang.Lang;

/**
 * Helpers of multi-language texts.
 */
public class WfMultiLangUtils {

    private WfMultiLangUtils() {
    }

    /**
     * Every Lang value is taken as supported.
     */
    public static Lang[] getSupportLangs() {
        return Lang.values();
    }

    /**
     * The same text in every supported language.
     */
    public static ILocaleString getMultiLangValue(String value) {
        ILocaleString ls = new LocaleString();
        for (Lang lang : getSupportLangs()) {
            ls.setItem(lang.name(), value);
        }
        return ls;
    }

    /**
     * The text in the language, or the general default text when it has none.
     */
    public static String getValueFromLocalString(ILocaleString value, String language) {
        if (value == null) {
            return "";
        }
        String text = value.getItem(language);
        if (text == null || text.isEmpty()) {
            text = value.getItem(LocaleString.GLANG);
        }
        // Never returns null: a null text, or no text in both the language and the general
        // default, gives "".
        return text == null ? "" : text;
    }

    /**
     * The pattern filled with the values, language by language; a value missing in a language
     * gives its default text.
     */
    public static ILocaleString getMultiLangValue(ILocaleString pattern, ILocaleString... values) {
        ILocaleString ls = new LocaleString();
        for (Lang lang : getSupportLangs()) {
            // Arguments are gathered anew for each language, so each language is filled with its
            // own values; a pattern with more placeholders than values throws.
            Object[] args = new Object[values.length];
            for (int i = 0; i < values.length; i++) {
                args[i] = getValueFromLocalString(values[i], lang.name());
            }
            ls.setItem(lang.name(), String.format(getValueFromLocalString(pattern, lang.name()), args));
        }
        return ls;
    }

    /**
     * Joins the second text to the first, language by language, with the separator (a language
     * only one of them has takes its text); the first text is changed and returned.
     */
    public static ILocaleString jointILocaleString(ILocaleString first, ILocaleString second, String separator) {
        if (second == null) {
            return first;
        }
        // Only the first text is changed; an empty text of the second language leaves the first
        // language as it was, e.g. "A" and "B" with "；" give "A；B".
        for (Map.Entry<String, String> e : second.entrySet()) {
            String own = first.get(e.getKey());
            if (WfUtils.isEmpty(own)) {
                first.put(e.getKey(), e.getValue());
            } else if (WfUtils.isNotEmpty(e.getValue())) {
                first.put(e.getKey(), own + separator + e.getValue());
            }
        }
        return first;
    }

    /**
     * The text of each language of the map (language name to text).
     */
    public static ILocaleString getMultiLangValue(Map<?, ?> values) {
        ILocaleString ls = new LocaleString();
        for (Map.Entry<?, ?> e : values.entrySet()) {
            // Null values are left out; keys are taken as their text.
            if (e.getValue() != null) {
                ls.setItem(String.valueOf(e.getKey()), String.valueOf(e.getValue()));
            }
        }
        return ls;
    }

    /**
     * The caption of a task, language by language: the starter's name and the bill's name joined
     * by " - ", or the bill's name alone when the starter's is missing.
     */
    public static ILocaleString getMultiLangValueCaption(ILocaleString startName, ILocaleString entityName) {
        ILocaleString ls = new LocaleString();
        for (Lang lang : getSupportLangs()) {
            String starter = getValueFromLocalString(startName, lang.name());
            String entity = getValueFromLocalString(entityName, lang.name());
            // Only an empty starter name is dropped; an empty bill name with a starter gives "Name
            // - ".
            ls.setItem(lang.name(), starter.isEmpty() ? entity : starter + " - " + entity);
        }
        return ls;
    }
}
