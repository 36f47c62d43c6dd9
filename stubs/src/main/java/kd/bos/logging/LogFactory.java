// Stand-in for the host platform: the logger factory.
package kd.bos.logging;

public class LogFactory {
    public static Log getLog(Class<?> cls) {
        return new Log(cls.getName());
    }
}
