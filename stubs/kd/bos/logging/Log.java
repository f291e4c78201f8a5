// Stand-in of the host platform: logger.
package kd.bos.logging;

public interface Log {

    void debug(String msg);

    void info(String msg);

    void info(String msg, Object... args);

    void warn(String msg);

    void warn(String msg, Object... args);

    void error(String msg);

    void error(Throwable e);

    void error(String msg, Throwable e);
}
