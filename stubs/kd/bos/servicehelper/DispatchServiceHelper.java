// Stand-in of the host platform: calls a micro-service: kd.<cloud>.<app>.mservice.<service>, method by name and argument count.
package kd.bos.servicehelper;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import kd.bos.exception.KDBizException;

public class DispatchServiceHelper {

    public static Object invokeBizService(String cloud, String app, String service, String method, Object... args) {
        String name = "kd." + cloud + "." + app + ".mservice." + service;
        try {
            // Calls a local class by reflection, not a remote service; the first method matching
            // name and argument count wins.
            Class<?> type = Class.forName(name);
            Object target = type.getDeclaredConstructor().newInstance();
            for (Method m : type.getMethods()) {
                if (m.getName().equals(method) && m.getParameterCount() == args.length) {
                    return m.invoke(target, args);
                }
            }
            throw new KDBizException("no service method " + name + "." + method);
        } catch (InvocationTargetException e) {
            Throwable cause = e.getCause();
            throw cause instanceof RuntimeException ? (RuntimeException) cause : new KDBizException(String.valueOf(cause));
        } catch (ReflectiveOperationException e) {
            throw new KDBizException("no service " + name + ": " + e);
        }
    }
}
