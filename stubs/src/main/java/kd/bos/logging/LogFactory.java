// Stand-in for the platform's logger factory (kd.bos.logging.LogFactory).
package kd.bos.logging;

public class LogFactory {

    public static Log getLog(Class<?> type) {
        return new Log(type.getSimpleName());
    }
}
