// Stand-in of the host platform: settings from System properties, then idi.properties on the classpath.
package kd.bos.stub;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public final class Settings {

    private static Properties file;

    private Settings() {
    }

    public static String get(String key, String def) {
        String v = System.getProperty(key);
        return v != null ? v : file().getProperty(key, def);
    }

    private static synchronized Properties file() {
        if (file == null) {
            file = new Properties();
            try (InputStream in = Settings.class.getClassLoader().getResourceAsStream("idi.properties")) {
                if (in != null) {
                    file.load(new java.io.InputStreamReader(in, java.nio.charset.StandardCharsets.UTF_8));
                }
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
        return file;
    }
}
