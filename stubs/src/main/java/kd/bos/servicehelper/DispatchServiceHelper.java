// Stand-in for the platform's cross-app service dispatch (kd.bos.servicehelper.DispatchServiceHelper):
// creates host.dispatch.<serviceName> and calls its public method named methodName with args.length parameters.
package kd.bos.servicehelper;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

import kd.bos.exception.KDBizException;

public class DispatchServiceHelper {

    public static Object invokeBizService(String cloudId, String appId, String serviceName, String methodName, Object... args) {
        Object[] callArgs = args == null ? new Object[0] : args;
        // The cloud and app ids play no part in finding the service here; only serviceName picks
        // the class, and the two ids appear only in the error message.
        String className = "host.dispatch." + serviceName;
        Class<?> type;
        try {
            type = Class.forName(className);
        } catch (ClassNotFoundException e) {
            throw new KDBizException(String.format("service %s/%s/%s is not available here (no class %s)",
                    cloudId, appId, serviceName, className));
        }
        Method method = findMethod(type, methodName, callArgs);
        if (method == null) {
            throw new KDBizException(String.format("service %s has no public method %s with %d parameters",
                    className, methodName, callArgs.length));
        }
        try {
            Object target = Modifier.isStatic(method.getModifiers()) ? null : type.getDeclaredConstructor().newInstance();
            return method.invoke(target, callArgs);
        } catch (InvocationTargetException e) {
            Throwable cause = e.getCause();
            if (cause instanceof RuntimeException) {
                throw (RuntimeException) cause;
            }
            if (cause instanceof Error) {
                throw (Error) cause;
            }
            KDBizException ex = new KDBizException(className + "." + methodName + " failed: " + cause);
            ex.initCause(cause);
            throw ex;
        } catch (ReflectiveOperationException e) {
            KDBizException ex = new KDBizException("cannot call " + className + "." + methodName + ": " + e);
            ex.initCause(e);
            throw ex;
        }
    }

    private static Method findMethod(Class<?> type, String name, Object[] args) {
        Method byCount = null;
        for (Method m : type.getMethods()) {
            if (!m.getName().equals(name) || m.getParameterCount() != args.length) {
                continue;
            }
            if (byCount == null) {
                byCount = m;
            }
            Class<?>[] p = m.getParameterTypes();
            boolean fits = true;
            for (int i = 0; i < p.length && fits; i++) {
                fits = args[i] == null ? !p[i].isPrimitive() : wrap(p[i]).isInstance(args[i]);
            }
            if (fits) {
                return m;
            }
        }
        return byCount;
    }

    private static Class<?> wrap(Class<?> c) {
        if (!c.isPrimitive()) {
            return c;
        }
        if (c == int.class) return Integer.class;
        if (c == long.class) return Long.class;
        if (c == boolean.class) return Boolean.class;
        if (c == double.class) return Double.class;
        if (c == float.class) return Float.class;
        if (c == short.class) return Short.class;
        if (c == byte.class) return Byte.class;
        return Character.class;
    }
}
