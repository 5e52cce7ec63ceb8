// Stand-in for the RePlugin plug-in host's API. On the device a host may load this app as a
// plug-in; here no host loads it, so no plug-in is ever found and the app reads its own
// versionCode instead.
package com.qihoo360.replugin;

import com.qihoo360.replugin.model.PluginInfo;

public class RePlugin {

    /**
     * The plug-in the host has installed under this name; null when no host loaded the app.
     */
    public static PluginInfo getPluginInfo(String pluginName) {
        return null;
    }
}
