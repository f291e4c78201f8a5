// Stand-in of the host platform: logger.
package kd.bos.logging;

public interface Log {

    void info(String msg);

    void warn(String msg, Object... args);

    void error(Throwable e);
}
