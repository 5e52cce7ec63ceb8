// Stand-in for the RePlugin plug-in host's record of an installed plug-in. No host runs here, so
// RePlugin.getPluginInfo never returns one.
package com.qihoo360.replugin.model;

public class PluginInfo {

    private int version;

    public int getVersion() {
        return version;
    }
}
