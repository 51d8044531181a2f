// Stand-in for the host platform's business message of the message centre: its type and data.
package kd.bos.message.utils.personalSetting;

import java.util.Map;

public class MessageBussinessInfo {

    private String type;
    private Map<String, Object> data;

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public Map<String, Object> getData() {
        return data;
    }

    public void setData(Map<String, Object> data) {
        this.data = data;
    }

    /** Kinds of business messages. */
    public enum Type {
        RECORDREADTIME("recordreadtime");

        private final String number;

        Type(String number) {
            this.number = number;
        }

        public String getNumber() {
            return number;
        }
    }
}
