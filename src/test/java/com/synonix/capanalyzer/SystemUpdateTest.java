/*
 * Runs the System screen in one test against a loopback MQTT broker and update server, advancing
 * the main looper with Launcher.run and polling texts until they match. The broker, server, temp
 * folder and activity carry through every step, so the steps depend on their order: first the
 * connection, then the offer, download and reboot, then the up-to-date check with a rewritten
 * list, then a network error once the server is closed, and last the disconnected state once the
 * broker is closed.
 */
package com.synonix.capanalyzer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.google.android.things.pio.Wire;
import com.synonix.launcher.Launcher;
import com.synonix.stubs.OneNetBroker;
import com.synonix.stubs.UpdateServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.Supplier;

/**
 * Job 3: the System screen shows the cloud connection and checks the update server: a newer
 * version for this device is downloaded and offers a reboot; no newer one and no server each
 * show their message.
 */
@RunWith(RobolectricTestRunner.class)
public class SystemUpdateTest {
    /**
     * Returns the most recent popup the shadow application saw, whether or not it is still
     * showing.
     */
    private static PopupWindow popup() {
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
    }

    /**
     * Gives an empty string rather than throwing when no popup exists yet or it has no message
     * box, so await keeps polling.
     */
    private static String message() {
        if (popup() == null) return "";
        TextView content = popup().getContentView().findViewById(R.id.messageBoxContent);
        return content == null ? "" : content.getText().toString();
    }

    /**
     * Polls up to 100 times, each stepping 100 ms of looper time, so about 10 s at most; the final
     * assert then reports the last value seen.
     */
    private static void await(Supplier<String> actual, String expected) {
        for (int i = 0; i < 100 && !expected.equals(actual.get()); i++) {
            Launcher.run(100);
        }
        assertEquals(expected, actual.get());
    }

    @Test
    public void showsConnectionAndUpdatesFromTheServer() throws Exception {
        // UpdateServer serves files by their name alone, so this folder holds both the apk and
        // version.json.
        Path folder = Files.createTempDirectory("updates");
        byte[] apk = new byte[20000];
        Files.write(folder.resolve("capanalyzer-1.2.3.apk"), apk);
        // Port 0 takes any free port, and the try block closes both servers even when an assertion
        // fails.
        try (OneNetBroker broker = Cloud.broker("262233"); UpdateServer server = new UpdateServer(0, folder)) {
            // Set after the server binds, because its base address carries the port chosen at that
            // moment.
            System.setProperty("update.host", server.base());
            // Only the 10203 entry names this device and points at the apk; the 10000 entry names
            // no devices.
            Files.writeString(folder.resolve("version.json"), "[{\"versionCode\":10000,\"url\":\"\"},"
                    + "{\"versionCode\":10203,\"url\":\"" + server.base() + "/capanalyzer-1.2.3.apk\",\"deviceIdArray\":[\"dev0001\"]}]");
            MainActivity activity = Home.start("262233", "");
            activity.findViewById(R.id.radioButtonSystem).performClick();
            Launcher.run(500);
            TextView networkState = activity.findViewById(R.id.textViewNetworkState);
            await(() -> networkState.getText().toString(), activity.getString(R.string.connected));

            activity.findViewById(R.id.buttonCheckUpdate).performClick();
            await(SystemUpdateTest::message, String.format(activity.getString(R.string.version_update_prompt), "1.2.3"));
            // No looper step runs between the click and the check, so the progress popup must be
            // in place by the time the click returns.
            popup().getContentView().findViewById(R.id.buttonOk).performClick();
            assertNotNull(popup().getContentView().findViewById(R.id.progressBar));
            await(SystemUpdateTest::message, activity.getString(R.string.download_complete_prompt));
            // The file saved under external storage must equal the served bytes exactly.
            assertArrayEquals(apk, Files.readAllBytes(new File(Environment.getExternalStorageDirectory(), "com.synonix.capanalyzer.apk").toPath()));
            popup().getContentView().findViewById(R.id.buttonOk).performClick();
            // DeviceManager.reboot only counts calls in Wire.reboots, so OK on the
            // download-complete popup shows up as one call.
            assertEquals(1, Wire.reboots.get());

            // The list now offers this device only 10000, which the test expects to count as no
            // newer version.
            Files.writeString(folder.resolve("version.json"), "[{\"versionCode\":10000,\"url\":\"\",\"deviceIdArray\":[\"dev0001\"]}]");
            activity.findViewById(R.id.buttonCheckUpdate).performClick();
            await(SystemUpdateTest::message, activity.getString(R.string.already_up_to_date));

            // With the server stopped, the next check fails to reach it and must show the network
            // error.
            server.close();
            activity.findViewById(R.id.buttonCheckUpdate).performClick();
            await(SystemUpdateTest::message, activity.getString(R.string.network_error));

            // Closing the broker drops the device's session, so the state label must turn to
            // disconnected.
            broker.close();
            await(() -> networkState.getText().toString(), activity.getString(R.string.disconnected));
        }
    }
}
