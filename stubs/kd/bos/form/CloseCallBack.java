// Stand-in of the host platform: names the plug-in and action told when a child form closes.
package kd.bos.form;

import kd.bos.form.plugin.AbstractFormPlugin;

public class CloseCallBack {
    private final String pluginName;
    private final String actionId;

    public CloseCallBack(String pluginName, String actionId) {
        this.pluginName = pluginName;
        this.actionId = actionId;
    }

    public CloseCallBack(AbstractFormPlugin plugin, String actionId) {
        this(plugin.getPluginName(), actionId);
    }

    public String getPluginName() {
        return pluginName;
    }

    public String getActionId() {
        return actionId;
    }
}
