// Stand-in for the host platform's open style of a shown form: show type, target container, inline
// style and client parameters.
package kd.bos.form;

import java.util.Map;

public class OpenStyle {

    private ShowType showType = ShowType.Modal;
    private String targetKey;
    private StyleCss inlineStyleCss;
    private Map<String, String> custParam;

    public ShowType getShowType() {
        return showType;
    }

    public void setShowType(ShowType showType) {
        this.showType = showType;
    }

    public String getTargetKey() {
        return targetKey;
    }

    public void setTargetKey(String targetKey) {
        this.targetKey = targetKey;
    }

    public void setInlineStyleCss(StyleCss inlineStyleCss) {
        this.inlineStyleCss = inlineStyleCss;
    }

    public void setCustParam(Map<String, String> custParam) {
        this.custParam = custParam;
    }
}
