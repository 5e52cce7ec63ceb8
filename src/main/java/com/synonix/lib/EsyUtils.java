package com.synonix.lib;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.DisplayMetrics;
import android.util.Log;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.android.things.device.DeviceManager;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Locale;
import java.util.TimeZone;
import java.util.zip.GZIPOutputStream;

public final class EsyUtils {
    private static final String TAG = "ESY_UTILS";
    private static final int HTTP_TIMEOUT = 5000;

    public static Activity app;
    public static String packageName;
    /**
     * Default Jackson features: getters and public fields are both detected, and unknown
     * properties fail unless the class ignores them.
     */
    public static ObjectMapper om = new ObjectMapper();

    /**
     * Stores the activity and package name, then scales the activity's display metrics to the
     * design size. A design width of 0 adapts to the height: density = designDensity *
     * heightPixels / designHeight, so a 768-px-high screen keeps designDensity. Otherwise
     * density = widthPixels / designWidth.
     */
    public static void init(Activity activity, String packageName, int designWidth, int designHeight, float designDensity) {
        app = activity;
        EsyUtils.packageName = packageName;
        DisplayMetrics dm = activity.getResources().getDisplayMetrics();
        float density;
        if (designWidth == 0) {
            density = designDensity * dm.heightPixels / designHeight;
        } else {
            density = (float) dm.widthPixels / designWidth;
        }
        dm.density = density;
        dm.scaledDensity = density;
        dm.densityDpi = (int) (density * DisplayMetrics.DENSITY_DEFAULT);
    }

    /**
     * A new instance on every call, since SimpleDateFormat is not thread-safe. The locale is fixed
     * so parsing does not depend on the UI language.
     */
    public static SimpleDateFormat getDateFormat(String pattern, String timeZoneId) {
        SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
        format.setTimeZone(TimeZone.getTimeZone(timeZoneId));
        return format;
    }

    /**
     * GZIP.
     */
    public static byte[] compress(byte[] data) throws IOException {
        ByteArrayOutputStream bOutputStream = new ByteArrayOutputStream();
        GZIPOutputStream gzipOutputStream = new GZIPOutputStream(bOutputStream);
        gzipOutputStream.write(data);
        gzipOutputStream.close();
        return bOutputStream.toByteArray();
    }

    /**
     * Posts body to url and waits for the response, with 5000 ms connect and read timeouts.
     * Returns the response body when readResponse is true, otherwise null.
     */
    public static String doPost(String url, byte[] body, boolean readResponse) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        try {
            conn.setConnectTimeout(HTTP_TIMEOUT);
            conn.setReadTimeout(HTTP_TIMEOUT);
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setFixedLengthStreamingMode(body.length);
            OutputStream outputStream = conn.getOutputStream();
            outputStream.write(body);
            outputStream.close();
            conn.getResponseCode();
            if (!readResponse) {
                return null;
            }
            InputStream inputStream = conn.getInputStream();
            ByteArrayOutputStream bOutputStream = new ByteArrayOutputStream();
            byte[] temp = new byte[1024];
            int len;
            while ((len = inputStream.read(temp)) > 0) {
                bOutputStream.write(temp, 0, len);
            }
            inputStream.close();
            return new String(bOutputStream.toByteArray(), StandardCharsets.UTF_8);
        } finally {
            conn.disconnect();
        }
    }

    /**
     * The first site-local, non-loopback IPv4 address, else the first other non-loopback address,
     * else null.
     */
    public static InetAddress getLocalHostLANAddress() {
        InetAddress candidate = null;
        try {
            for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                for (InetAddress address : Collections.list(networkInterface.getInetAddresses())) {
                    if (address.isLoopbackAddress()) {
                        continue;
                    }
                    if (address.isSiteLocalAddress() && address instanceof Inet4Address) {
                        return address;
                    }
                    if (candidate == null) {
                        candidate = address;
                    }
                }
            }
        } catch (SocketException e) {
            e.printStackTrace();
        }
        return candidate;
    }

    public static PackageInfo getPackageInfo(Context ctx) throws PackageManager.NameNotFoundException {
        return ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0);
    }

    /**
     * 10203 becomes "1.2.3".
     */
    public static String versionCode2Str(int versionCode) {
        return (versionCode / 10000) + "." + (versionCode / 100 % 100) + "." + (versionCode % 100);
    }

    public static void reboot() {
        DeviceManager.getInstance().reboot();
    }

    /**
     * Asks the system to shut down without confirmation, as a system app does. The action is
     * Intent.ACTION_REQUEST_SHUTDOWN, which is hidden from the SDK.
     */
    public static void powerOff() {
        try {
            Intent intent = new Intent("com.android.internal.intent.action.REQUEST_SHUTDOWN");
            intent.putExtra("android.intent.extra.KEY_CONFIRM", false);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            app.startActivity(intent);
        } catch (Exception e) {
            Log.e(TAG, "power off failed", e);
        }
    }

    /**
     * Releases what the lib helpers hold. app stays set, since worker threads may still post to it.
     */
    public static void cleanup() {
        EsyWifiUtils.cleanup();
    }
}
