// Stand-in of the host platform: names the plug-in and callback id told when a confirm box is answered.
package kd.bos.form;

import kd.bos.form.plugin.AbstractFormPlugin;

public class ConfirmCallBackListener {
    private final String callBackId;
    private final String pluginName;

    public ConfirmCallBackListener(String callBackId, String pluginName) {
        this.callBackId = callBackId;
        this.pluginName = pluginName;
    }

    public ConfirmCallBackListener(String callBackId, AbstractFormPlugin plugin) {
        this(callBackId, plugin.getPluginName());
    }

    public String getCallBackId() {
        return callBackId;
    }

    public String getPluginName() {
        return pluginName;
    }
}
