/*
 * Runs an embedded NanoHTTPD server that starts listening as soon as it is constructed. A request
 * to /record turns the shared list of recorded analysis results into a CSV download, then clears
 * the list while still holding its lock, so each result is exported once. Any other path gets a
 * plain-text hint.
 */
package com.synonix.capanalyzer.http;

import com.synonix.capanalyzer.data.AnalysisResult;
import com.synonix.capanalyzer.data.AnalysisSettings;
import com.synonix.capanalyzer.data.GlobalConst;
import com.synonix.capanalyzer.data.GlobalData;
import com.synonix.lib.EsyUtils;

import fi.iki.elonen.NanoHTTPD;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.Locale;

public class EsyHttpServer extends NanoHTTPD {

    public EsyHttpServer() throws IOException {
        super(GlobalConst.HTTP_PORT);
        // start(timeout, daemon)
        start(5000, false);
        System.out.println("NanoHTTPD started on http://0.0.0.0:8080");
    }

    @Override
    public Response serve(IHTTPSession session) {
        String uri = session.getUri();

        if ("/record".equals(uri)) {
            // Build CSV text
            StringBuilder sbCsv = new StringBuilder();
            synchronized (GlobalData.recordAnalysisResultList) {
                StringBuilder sb = new StringBuilder();
                sb.append("时间");
                // The header always has OBJECT_SETTINGS_MAX phase columns, but each row writes one
                // value per entry in its own objectList, so rows can be shorter than the header.
                for (int i = 1; i <= AnalysisSettings.OBJECT_SETTINGS_MAX; i++) {
                    sb.append(",相位" + i);
                }
                sb.append("\n");
                sbCsv.append(sb);
                for (AnalysisResult ar : GlobalData.recordAnalysisResultList) {
                    sb.setLength(0);
                    // The quoted pattern wraps each time as ="...", which spreadsheet programs
                    // show as text instead of reformatting it.
                    sb.append(EsyUtils.getDateFormat("=\"yyyy-MM-dd HH:mm:ss.SSS\"",
                            GlobalData.timeZone).format(new Date(ar.timeStamp)));
                    for (int i = 0; i < ar.objectList.size(); i++) {
                        // Locale.US forces a dot decimal separator so values never add commas,
                        // e.g. 3.14159 becomes ",3.14".
                        sb.append(String.format(Locale.US, ",%.2f", ar.objectList.get(i).phase));
                    }
                    sb.append("\n");
                    sbCsv.append(sb);
                }
                GlobalData.recordAnalysisResultList.clear();
            }

            // Content-Length must be the UTF-8 byte count, because each Chinese header character
            // takes three bytes.
            byte[] bytes = sbCsv.toString().getBytes(StandardCharsets.UTF_8);
            Response res = newFixedLengthResponse(
                    Response.Status.OK,
                    "text/csv",
                    new ByteArrayInputStream(bytes),
                    bytes.length
            );
            res.addHeader("Content-Disposition", "attachment; filename=\"record.csv\"");
            // The list is drained on every call, so a cached copy would be stale.
            res.addHeader("Cache-Control", "no-store");
            return res;
        }

        return newFixedLengthResponse(
                Response.Status.OK,
                "text/plain",
                "Hello from Android NanoHTTPD! Try GET /record"
        );
    }

}
