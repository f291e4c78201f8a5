package kd.data.idi.engine.ai.service;

import kd.bos.stub.Settings;

/**
 * AI 服务地址
 */
public class ServerInfo {

    /**
     * The AI host from setting idi.ai.host; unset means the AI service is unavailable.
     */
    public static String getAIHost() {
        String host = Settings.get("idi.ai.host", "");
        if (host.isEmpty()) {
            throw new IllegalStateException("AI host is not configured (idi.ai.host)");
        }
        return host;
    }
}
