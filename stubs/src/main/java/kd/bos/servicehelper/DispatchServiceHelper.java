// Stand-in for the host platform's dispatch service: a business service of another application
// runs in process, as the class "kd.<cloud>.<app>.mservice.<service>Impl"; an application that is
// not in the build has no such class, and the call fails.
package kd.bos.servicehelper;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import kd.bos.exception.KDBizException;

public class DispatchServiceHelper {

    private DispatchServiceHelper() {
    }

    public static Object invokeBizService(String cloudId, String appId, String serviceName, String methodName,
            Object... params) {
        String className = String.format("kd.%s.%s.mservice.%sImpl", cloudId, appId, serviceName);
        try {
            Object service = Class.forName(className).getDeclaredConstructor().newInstance();
            for (Method method : service.getClass().getMethods()) {
                if (method.getName().equals(methodName) && method.getParameterCount() == params.length) {
                    return method.invoke(service, params);
                }
            }
            throw new KDBizException(String.format("服务%s没有方法%s。", className, methodName));
        } catch (InvocationTargetException e) {
            throw new KDBizException(String.valueOf(e.getTargetException().getMessage()));
        } catch (ReflectiveOperationException e) {
            throw new KDBizException(String.format("服务%s不存在。", className));
        }
    }

    /** Calls a service of the platform itself, as the service dispatch does. */
    public static Object invokeBOSService(String appId, String serviceName, String methodName, Object... params) {
        return kd.bos.login.service.DispatchServiceHelper.invokeBOSServiceByAppId(appId, serviceName, methodName,
                params);
    }
}
