package com.synonix.capanalyzer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.synonix.capanalyzer.data.GlobalData;
import com.synonix.capanalyzer.data.HistoryCheckPoint;
import com.synonix.lib.EsyUtils;
import com.synonix.launcher.Launcher;
import com.synonix.stubs.OneNetBroker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.LocalTime;
import java.util.Arrays;

/**
 * Job 1: the device connects to OneNet at start and, at a daily check point, stores the output
 * and reports it as a type-1 "output" datapoint on "$dp"; it connects again when the broker
 * comes back.
 */
@RunWith(RobolectricTestRunner.class)
public class CloudReportTest {
    @Test
    public void reportsOutputStoredAtCheckPoint() throws Exception {
        try (OneNetBroker broker = Cloud.broker("262233")) {
            Home.start("262233", "");
            for (int i = 0; i < 100 && !broker.connected(); i++) {
                Launcher.run(100);
            }
            assertTrue(broker.connected());
            // A check point at this minute, the last tick just before it, and output counted.
            HistoryCheckPoint point = new HistoryCheckPoint();
            point.hhmmText = LocalTime.now().withSecond(0).withNano(0).toString();
            GlobalData.historyCheckPointList.add(point);
            long pointTime = HistoryCheckPoint.getCurrentCheckPointTimeStamp(System.currentTimeMillis() - 60000);
            GlobalData.lastTickTime = pointTime - 1000;
            GlobalData.currentOutputData.output = 42;
            Launcher.run(3000);

            assertEquals(1, broker.datapoints().size());
            byte[] dp = broker.datapoints().get(0);
            assertEquals(1, dp[0]);
            JsonNode json = EsyUtils.om.readTree(Arrays.copyOfRange(dp, 3, dp.length));
            assertEquals("output", json.at("/datastreams/0/id").asText());
            assertEquals(String.valueOf(pointTime), json.at("/datastreams/0/datapoints/0/at").asText());
            assertEquals(42, json.at("/datastreams/0/datapoints/0/value/output").asInt());
            assertEquals(pointTime, GlobalData.reportedHistoryTimeStamp);
            assertEquals(String.valueOf(pointTime), GlobalData.getGlobalSettingsItem("reportedHistoryTimeStamp"));

            // The broker goes away and comes back on the same port: the device connects again.
            int port = broker.port();
            broker.close();
            try (OneNetBroker again = new OneNetBroker(port, Cloud.DEVICE_ID, "262233", Cloud.DEVICE_AUTH)) {
                for (int i = 0; i < 150 && !again.connected(); i++) {
                    Launcher.run(100);
                }
                assertTrue(again.connected());
            }
        }
    }
}
