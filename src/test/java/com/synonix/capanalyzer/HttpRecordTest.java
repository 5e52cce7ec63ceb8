/*
 * One test serves results over HTTP. It starts product 262233, turns recording on, sends one ADC
 * reply and waits until the result is queued. A GET on port 8080 at /record must answer 200 with
 * text/csv, a header row and one data row. A second GET returns only the header because the first
 * emptied the queue.
 */
package com.synonix.capanalyzer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.synonix.capanalyzer.data.GlobalData;
import com.synonix.launcher.Launcher;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Job 4: GET /record on port 8080 returns the queued results as CSV and empties the queue.
 */
@RunWith(RobolectricTestRunner.class)
public class HttpRecordTest {
    private static String[] getRecord() throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL("http://127.0.0.1:8080/record").openConnection();
        assertEquals(200, conn.getResponseCode());
        assertEquals("text/csv", conn.getContentType());
        try (InputStream in = conn.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8).split("\n");
        }
    }

    @Test
    public void servesQueuedResultsAsCsv() throws Exception {
        Home.start("262233", "");
        // Enabled before the reply is sent, so the result is queued for the server.
        GlobalData.recordDataEnable = true;
        new AdcReply().samples(1000, 1002, 1004).active(1).object(1700, 1200, 45.5f, 3.6f).object(1750, 1210, 74.9f, 3.4f).send();
        // Polls for up to 50 × 100 ms until the result is queued.
        for (int i = 0; i < 50 && GlobalData.recordAnalysisResultList.isEmpty(); i++) {
            Launcher.run(100);
        }
        assertEquals(1, GlobalData.recordAnalysisResultList.size());

        String[] csv = getRecord();
        assertEquals(2, csv.length);
        assertTrue(csv[0].startsWith("时间,相位1,相位2,") && csv[0].endsWith(",相位24"));
        // The time is written as ="…", with milliseconds, and then one column per object phase
        // with two decimals: 45.50 and 74.90.
        assertTrue(csv[1], csv[1].matches("=\"\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d\\.\\d{3}\",45\\.50,74\\.90"));
        // The first GET emptied the queue, so only the header comes back.
        assertEquals(1, getRecord().length);
    }
}
