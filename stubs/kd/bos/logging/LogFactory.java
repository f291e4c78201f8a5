// Stand-in of the host platform: plain stderr logger (debug off).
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

            public void debug(String msg) {
            }

            public void info(String msg) {
                print("INFO", msg);
            }

            public void info(String msg, Object... args) {
                print("INFO", msg, args);
            }

            public void warn(String msg) {
                print("WARN", msg);
            }

            public void warn(String msg, Object... args) {
                print("WARN", msg, args);
            }

            public void error(String msg) {
                print("ERROR", msg);
            }

            public void error(Throwable e) {
                print("ERROR", String.valueOf(e));
            }

            public void error(String msg, Throwable e) {
                print("ERROR", msg + ": " + e);
            }
        };
    }
}
