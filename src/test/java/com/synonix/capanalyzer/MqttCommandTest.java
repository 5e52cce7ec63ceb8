/*
 * Drives the device through Robolectric while stub cloud services stand in for the platform: push
 * wraps each command as the JSON the broker delivers, await runs the app's loop until an upload
 * arrives, and the assertions decode what came back. One analysed frame is queued first, so each
 * query after it has a known timestamp to match. Uploads take two routes, HTTP posts to the device
 * cloud and datapoints on the broker. The closing counts show that the wifi and password commands
 * add to neither.
 */
package com.synonix.capanalyzer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.view.View;
import android.widget.TextView;

import com.fasterxml.jackson.databind.JsonNode;
import com.synonix.capanalyzer.data.AnalysisResult;
import com.synonix.capanalyzer.data.GlobalData;
import com.synonix.lib.EsyUtils;
import com.synonix.launcher.Launcher;
import com.synonix.stubs.DeviceCloud;
import com.synonix.stubs.OneNetBroker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Arrays;
import java.util.Date;
import java.util.function.BooleanSupplier;
import java.util.zip.GZIPInputStream;

/**
 * Job 2: each command the platform pushes, taken only with the device's auth.
 */
@RunWith(RobolectricTestRunner.class)
public class MqttCommandTest {
    /**
     * Set inside the test so push can reach the broker opened there.
     */
    private OneNetBroker broker;

    /**
     * Builds {"auth":…,"types":[…],"params":[…]}. Types and params come in already quoted and
     * comma-joined, so an empty params string gives an empty array.
     */
    private void push(String auth, String types, String params) {
        assertTrue(broker.push("{\"auth\":\"" + auth + "\",\"types\":[" + types + "],\"params\":[" + params + "]}"));
    }

    /**
     * Runs the app at most 100 times for 100 ms each, about ten seconds, and stops early once done
     * holds. It fails if done still does not hold.
     */
    private static void await(BooleanSupplier done) {
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            Launcher.run(100);
        }
        assertTrue(done.getAsBoolean());
    }

    /**
     * Uploaded bodies are gzip-compressed JSON, read here through the app's shared ObjectMapper.
     */
    private static JsonNode unzip(byte[] body) throws Exception {
        return EsyUtils.om.readTree(new GZIPInputStream(new ByteArrayInputStream(body)));
    }

    /**
     * Formats a time with the app's pattern and time zone. It wraps the result in quotes so it
     * drops straight into the params array.
     */
    private static String at(long time) {
        return "\"" + EsyUtils.getDateFormat("yyyy-MM-dd HH:mm:ss.SSS", GlobalData.timeZone).format(new Date(time)) + "\"";
    }

    @Test
    public void takesEachCommandWithTheDeviceAuth() throws Exception {
        // Both stubs are opened before the app starts so it connects to them, and both are closed
        // when the test ends.
        try (OneNetBroker broker = Cloud.broker("262233"); DeviceCloud cloud = Cloud.deviceCloud()) {
            this.broker = broker;
            MainActivity activity = Home.start("262233", "");
            await(broker::connected);
            // One analysed stick with an alert, queued for the record.
            GlobalData.recordDataEnable = true;
            // recordDataEnable is set before this reply arrives so the result is kept for the
            // record query.
            new AdcReply().samples(1000, 1002, 1004).active(1).alert(7).object(1700, 1200, 45.5f, 3.6f).send();
            await(() -> GlobalData.currentAnalysisResult.timeStamp > 0);
            AnalysisResult result = GlobalData.currentAnalysisResult;

            // A record query with no params uploads the queued records in one gzip post.
            push(Cloud.DEVICE_AUTH, "\"capAnalyzer\",\"query\",\"analysisResult\",\"record\"", "");
            await(() -> cloud.posts().size() == 1);
            assertEquals("/device_record_post", cloud.posts().get(0).path);
            JsonNode records = unzip(cloud.posts().get(0).body);
            assertEquals("analysisRecord", records.at("/dataStreamId").asText());
            assertEquals(result.timeStamp, records.at("/data/0/timeStamp").asLong());

            // With a time one second before the result, the last query returns this result as a
            // data post.
            push(Cloud.DEVICE_AUTH, "\"capAnalyzer\",\"query\",\"analysisResult\",\"last\"", at(result.timeStamp - 1000));
            await(() -> cloud.posts().size() == 2);
            assertEquals("/device_data_post", cloud.posts().get(1).path);
            JsonNode data = unzip(cloud.posts().get(1).body);
            assertEquals("analysisResult", data.at("/dataStreamId").asText());
            assertEquals(result.timeStamp, data.at("/data/timeStamp").asLong());

            // Given the exact timestamp, the specified query returns the same result.
            push(Cloud.DEVICE_AUTH, "\"capAnalyzer\",\"query\",\"analysisResult\",\"specified\"", at(result.timeStamp));
            await(() -> cloud.posts().size() == 3);
            assertEquals(result.timeStamp, unzip(cloud.posts().get(2).body).at("/data/timeStamp").asLong());

            // Alerts come back over the broker instead. Byte 0 is the type 1, the two bytes after
            // it are skipped, and the rest is the JSON document.
            push(Cloud.DEVICE_AUTH, "\"capAnalyzer\",\"query\",\"alert\"", at(result.timeStamp - 1000));
            await(() -> broker.datapoints().size() == 1);
            byte[] dp = broker.datapoints().get(0);
            assertEquals(1, dp[0]);
            JsonNode alerts = EsyUtils.om.readTree(Arrays.copyOfRange(dp, 3, dp.length));
            assertEquals("alert", alerts.at("/datastreams/0/id").asText());
            assertTrue(alerts.at("/datastreams/0/datapoints").findValuesAsText("category").contains("7"));

            push(Cloud.DEVICE_AUTH, "\"capAnalyzer\",\"query\",\"output\",\"current\"", "");
            await(() -> broker.datapoints().size() == 2);
            // Type 2 datapoints are framed as a type byte, a short length and a JSON head naming
            // ds_id, then an int length and a gzip body.
            DataInputStream type2 = new DataInputStream(new ByteArrayInputStream(broker.datapoints().get(1)));
            assertEquals(2, type2.readByte());
            byte[] head = new byte[type2.readShort()];
            type2.readFully(head);
            assertEquals("output.current", EsyUtils.om.readTree(head).get("ds_id").asText());
            byte[] content = new byte[type2.readInt()];
            type2.readFully(content);
            assertTrue(unzip(content).has("output"));

            // Params carry the SSID, then the password. Configured SSIDs are kept inside quotes,
            // hence the quoted match.
            push(Cloud.DEVICE_AUTH, "\"wifi\",\"connect\"", "\"plant-ap\",\"secret88\"");
            WifiManager wifi = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
            await(() -> wifi.getConfiguredNetworks().stream().anyMatch(c -> c.SSID.equals("\"plant-ap\"")));

            // A password reset with another auth is ignored; with the device's auth it unlocks.
            GlobalData.password = "1234";
            // Auth is enabled with a password set, so the reset has a lock to clear.
            activity.enableAuth();
            push("other", "\"password\",\"reset\"", "");
            // Gives the app a second to act on the wrong-auth command before checking that nothing
            // changed.
            Launcher.run(1000);
            assertEquals("1234", GlobalData.password);
            push(Cloud.DEVICE_AUTH, "\"password\",\"reset\"", "");
            await(() -> GlobalData.password.isEmpty());
            // An accepted reset hides spaceAuth, clears the stored password setting and shows the
            // unlocked message in a popup.
            assertEquals(View.INVISIBLE, activity.spaceAuth.getVisibility());
            assertEquals("", GlobalData.getGlobalSettingsItem("password"));
            assertEquals(activity.getString(R.string.password_unlocked), ((TextView) shadowOf(RuntimeEnvironment.getApplication())
                    .getLatestPopupWindow().getContentView().findViewById(R.id.messageBoxContent)).getText().toString());
            // The counts are unchanged since the queries, so the wifi and password commands upload
            // nothing.
            assertEquals(3, cloud.posts().size());
            assertEquals(2, broker.datapoints().size());
        }
    }
}
