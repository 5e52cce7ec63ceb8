package com.synonix.capanalyzer;

import com.synonix.stubs.DeviceCloud;
import com.synonix.stubs.OneNetBroker;

/**
 * Starts the cloud's stand-ins on loopback ports and points the app at them; call before the app
 * starts.
 */
class Cloud {
    static final String DEVICE_ID = "dev0001";
    static final String DEVICE_AUTH = "auth0001";

    static OneNetBroker broker(String productId) throws Exception {
        OneNetBroker broker = new OneNetBroker(0, DEVICE_ID, productId, DEVICE_AUTH);
        System.setProperty("onenet.host", "tcp://127.0.0.1:" + broker.port());
        return broker;
    }

    static DeviceCloud deviceCloud() throws Exception {
        DeviceCloud cloud = new DeviceCloud(0);
        System.setProperty("devicecloud.host", cloud.base());
        return cloud;
    }
}
