// The host's part, not a test: starts the app on this machine the way the device does. It runs
// MainActivity under Robolectric with the stand-ins of stubs/main, sets the product's meta-data,
// delivers the landscape configuration change, then advances the main looper in step with real
// time and prints what the screen shows.
//   java ... com.synonix.launcher.Launcher <esy_product_id> <esy_servo_system_type> <seconds> <pi|phone> [updates folder]
// The cloud's stand-ins (stubs/launcher/java/com/synonix/stubs) run on loopback meanwhile.
// "pi" offers the Pi's pins and buses with peers that answer nothing; "phone" offers none, so the
// app takes its own phone path (its demo stick).
package com.synonix.launcher;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.synonix.capanalyzer.MainActivity;
import com.synonix.capanalyzer.R;
import com.synonix.capanalyzer.data.GlobalConst;
import com.synonix.stubs.DeviceCloud;
import com.synonix.stubs.OneNetBroker;
import com.synonix.stubs.UpdateServer;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;

import java.nio.file.Paths;
import java.time.Duration;

public class Launcher {

    public static void main(String[] args) throws Exception {
        System.setProperty("launcher.product", args.length > 0 ? args[0] : GlobalConst.PRODUCT_ID_EXT_ANALYZER);
        System.setProperty("launcher.servo", args.length > 1 ? args[1] : "plc");
        System.setProperty("launcher.seconds", args.length > 2 ? args[2] : "10");
        System.setProperty("things.phone", String.valueOf(args.length > 3 && args[3].equals("phone")));
        // The cloud's stand-ins on loopback, for the manifest's device (esy_device_id, esy_device_auth).
        OneNetBroker broker = new OneNetBroker(18830, "dev0001", System.getProperty("launcher.product"), "auth0001");
        DeviceCloud cloud = new DeviceCloud(18081);
        UpdateServer updates = new UpdateServer(18082, Paths.get(args.length > 4 ? args[4] : "target/updates"));
        System.setProperty("onenet.host", "tcp://127.0.0.1:" + broker.port());
        System.setProperty("devicecloud.host", cloud.base());
        System.setProperty("update.host", updates.base());
        Result result = new JUnitCore().run(Run.class);
        result.getFailures().forEach(f -> System.out.println(f.getTrace()));
        System.out.println("OneNet: " + (broker.connected() ? "connected, " : "not connected, ") + broker.datapoints().size() + " datapoints; device cloud: " + cloud.posts().size() + " posts");
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /**
     * Sets the product's meta-data, starts MainActivity as the launcher intent does and turns the
     * screen to landscape, which builds the UI and opens the devices.
     */
    public static ActivityController<MainActivity> start(String productId, String servoSystemType) {
        Application app = RuntimeEnvironment.getApplication();
        Bundle metaData = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData;
        metaData.putString("esy_product_id", productId);
        metaData.putString("esy_servo_system_type", servoSystemType);
        // Frames wait for the looper's clock instead of advancing it, so only run() moves it.
        ShadowChoreographer.setPaused(true);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        Configuration landscape = new Configuration(controller.get().getResources().getConfiguration());
        landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
        controller.configurationChange(landscape);
        return controller;
    }

    /**
     * Runs the main looper for the given time, in step with real time: the looper's clock never
     * runs ahead of the wall clock that the app's System.currentTimeMillis() reads.
     */
    public static void run(long millis) {
        long start = System.currentTimeMillis();
        long clockStart = SystemClock.uptimeMillis();
        long elapsed;
        do {
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                return;
            }
            elapsed = Math.min(System.currentTimeMillis() - start, millis);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.max(clockStart + elapsed - SystemClock.uptimeMillis(), 0)));
        } while (elapsed < millis);
    }

    /**
     * The texts of the visible views below root, in layout order, separated by " | ".
     */
    public static String texts(View root) {
        StringBuilder sb = new StringBuilder();
        collect(root, sb);
        return sb.toString();
    }

    private static void collect(View view, StringBuilder sb) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            String text = ((TextView) view).getText().toString().replace('\n', ' ').trim();
            if (!text.isEmpty()) {
                sb.append(sb.length() > 0 ? " | " : "").append(text);
            }
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), sb);
            }
        }
    }

    @RunWith(RobolectricTestRunner.class)
    public static class Run {
        @Test
        public void run() {
            ActivityController<MainActivity> controller = start(System.getProperty("launcher.product"), System.getProperty("launcher.servo"));
            MainActivity activity = controller.get();
            String lastScreen = "";
            int seconds = Integer.parseInt(System.getProperty("launcher.seconds"));
            for (int s = 0; s <= seconds; s++) {
                System.out.println("[" + s + "s] " + activity.textViewTitle.getText() + " | "
                        + activity.textViewTime.getText().toString().replace('\n', ' ') + " | alert: " + activity.textViewAlert.getText());
                String screen = texts(activity.findViewById(R.id.frameLayoutContent));
                PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
                if (popup != null && popup.isShowing()) {
                    screen += " || popup: " + texts(popup.getContentView());
                }
                if (!screen.equals(lastScreen)) {
                    System.out.println("    screen: " + screen);
                    lastScreen = screen;
                }
                Launcher.run(1000);
            }
            // The device never destroys the activity: the run ends as a power-off does.
        }
    }
}
