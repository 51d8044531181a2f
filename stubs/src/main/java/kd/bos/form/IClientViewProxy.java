// Stand-in for the host platform's client view proxy: actions queued for the client.
package kd.bos.form;

public interface IClientViewProxy {

    void addAction(String name, Object param);

    void addAction(String name, Object param, String callBackKey);

    void invokeControlMethod(String key, String methodName, Object... args);

    void setFieldProperty(String key, String property, Object value);
}
