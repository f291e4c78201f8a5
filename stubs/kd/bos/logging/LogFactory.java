// Stand-in of the host platform: plain stderr logger.
package kd.bos.logging;

public class LogFactory {

    public static Log getLog(Class<?> type) {
        String name = type.getSimpleName();
        return new Log() {
            private void print(String level, String msg, Object... args) {
                for (Object a : args) {
                    int i = msg.indexOf("{}");
                    if (i < 0) {
                        break;
                    }
                    msg = msg.substring(0, i) + a + msg.substring(i + 2);
                }
                System.err.println(level + " " + name + ": " + msg);
            }

            public void info(String msg) {
                print("INFO", msg);
            }

            public void warn(String msg, Object... args) {
                print("WARN", msg, args);
            }

            // Unlike the platform logger, prints just the throwable's text to standard error, no
            // stack trace.
            public void error(Throwable e) {
                print("ERROR", String.valueOf(e));
            }
        };
    }
}
