// Stand-in for the host platform's multi-language text: one value per language code.
package kd.bos.dataentity.entity;

import java.util.Map;

public interface ILocaleString extends Map<String, String> {

    /** The value in the current language. */
    String getLocaleValue();

    void setLocaleValue(String value);

    String getItem(String lang);

    void setItem(String lang, String value);

    String getDefaultItem();

    String getLocaleValue_zh_CN();

    String getLocaleValue_zh_TW();

    void setLocaleValue_zh_CN(String value);
}
