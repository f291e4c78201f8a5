// Stand-in of the host platform: URLs of this installation.
package kd.bos.url;

import kd.bos.stub.Settings;

public class UrlService {

    public static String getDomainContextUrl() {
        return Settings.get("bos.domain.url", "http://127.0.0.1:8080/ierp");
    }
}
