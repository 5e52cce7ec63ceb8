/*
 * Adds and enables Wi-Fi networks and passes Wi-Fi broadcasts on to registered listeners. One
 * static receiver serves all listeners: it is registered on the application context when the list
 * goes from empty to one entry, and unregistered when the list empties, through remove or cleanup.
 * Every method reaches the context through EsyUtils.app, so EsyUtils.init must have run first.
 */
package com.synonix.lib;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;

import java.util.ArrayList;

public class EsyWifiUtils {
    /**
     * Type codes for addNetWork; any value other than TYPE_WEP or TYPE_WPA falls to the open
     * branch.
     */
    private static final int TYPE_OPEN = 0;
    private static final int TYPE_WEP = 1;
    private static final int TYPE_WPA = 2;

    public interface OnWifiStateChangedListener {
        void onWifiStateChanged();
    }

    /**
     * Its emptiness decides whether the receiver is registered, so it should change only through
     * the methods below.
     */
    private static final ArrayList<OnWifiStateChangedListener> listenerList = new ArrayList<>();

    /**
     * Registered without a handler, so onReceive and the listeners run on the main thread.
     */
    private static final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Runs for all three filtered actions alike, so listeners learn only that something
            // changed, not which action.
            for (OnWifiStateChangedListener listener : listenerList) {
                listener.onWifiStateChanged();
            }
        }
    };

    /**
     * Adds the network and connects to it. type is TYPE_OPEN, TYPE_WEP or TYPE_WPA (WPA/WPA2-PSK).
     */
    public static boolean addNetWork(String ssid, String password, int type) {
        WifiConfiguration config = new WifiConfiguration();
        // WifiManager expects a plain-text SSID in double quotes, e.g. MyNet becomes "MyNet" with
        // the quotes included.
        config.SSID = "\"" + ssid + "\"";
        if (type == TYPE_WPA) {
            config.preSharedKey = "\"" + password + "\"";
            config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
        } else if (type == TYPE_WEP) {
            // Quoted, so the key is taken as ASCII text; it sits in slot 0, which wepTxKeyIndex
            // selects for sending.
            config.wepKeys[0] = "\"" + password + "\"";
            config.wepTxKeyIndex = 0;
            config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
            config.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.SHARED);
        } else {
            config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
        }
        WifiManager wifiManager = (WifiManager) EsyUtils.app.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        // addNetwork returns -1 on failure; enableNetwork with true also disables the other saved
        // networks, so the device moves to this one.
        int networkId = wifiManager.addNetwork(config);
        return networkId != -1 && wifiManager.enableNetwork(networkId, true);
    }

    /**
     * The receiver is registered with the first listener.
     */
    public static void addOnWifiStateChangedListener(OnWifiStateChangedListener listener) {
        // A listener already present is ignored, so each one is called once per broadcast.
        if (listenerList.indexOf(listener) != -1) {
            return;
        }
        if (listenerList.isEmpty()) {
            IntentFilter filter = new IntentFilter();
            filter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
            filter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
            filter.addAction(WifiManager.RSSI_CHANGED_ACTION);
            EsyUtils.app.getApplicationContext().registerReceiver(receiver, filter);
        }
        listenerList.add(listener);
    }

    /**
     * The receiver is unregistered with the last listener.
     */
    public static void removeOnWifiStateChangedListener(OnWifiStateChangedListener listener) {
        // remove is false for an unknown listener, so the receiver is unregistered only when a
        // real removal empties the list.
        if (listenerList.remove(listener) && listenerList.isEmpty()) {
            EsyUtils.app.getApplicationContext().unregisterReceiver(receiver);
        }
    }

    static void cleanup() {
        // The guard avoids unregistering a receiver that was never registered, which throws
        // IllegalArgumentException.
        if (!listenerList.isEmpty()) {
            listenerList.clear();
            EsyUtils.app.getApplicationContext().unregisterReceiver(receiver);
        }
    }
}
