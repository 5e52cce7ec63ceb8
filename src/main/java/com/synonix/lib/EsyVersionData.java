package com.synonix.lib;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * One entry of the version check JSON array.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class EsyVersionData {
    public int versionCode;
    /**
     * APK download URL.
     */
    public String url;
    /**
     * Devices this entry targets; empty when the key is absent.
     */
    public String[] deviceIdArray = new String[0];

    public EsyVersionData() {
    }
}
