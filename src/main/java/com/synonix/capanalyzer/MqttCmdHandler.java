/*
 * Handles commands received over MQTT, matched by isSame on their path words. Analysis-result
 * queries wrap data in MqttData and post it as compressed UTF-8 JSON to a device URL; alert and
 * output queries send through GlobalData.mqttClient reports instead. Other commands join a Wi-Fi
 * network or clear the password on the UI thread. Any exception is caught and printed, so a
 * command with a bad parameter or a failed send is dropped.
 */
package com.synonix.capanalyzer;

import com.synonix.capanalyzer.data.Alert;
import com.synonix.capanalyzer.data.AnalysisResult;
import com.synonix.capanalyzer.data.GlobalConst;
import com.synonix.capanalyzer.data.GlobalData;
import com.synonix.capanalyzer.data.OutputData;
import com.synonix.lib.EsyOneNetMqttClient;
import com.synonix.lib.EsyUtils;
import com.synonix.lib.EsyWifiUtils;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Date;

public class MqttCmdHandler {
    /**
     * Envelope for posted data; deviceId and deviceAuth are read from GlobalData when each
     * instance is built.
     */
    public static class MqttData{
        public String dataStreamId;
        public String deviceId = GlobalData.esyDeviceId;
        public String deviceAuth = GlobalData.esyDeviceAuth;
        public long timeStamp;
        public Object data;

        public MqttData(String dataStreamId, long timeStamp, Object data) {
            this.dataStreamId = dataStreamId;
            this.timeStamp = timeStamp;
            this.data = data;
        }
    }

    //MQTT命令处理函数
    public static void process(EsyOneNetMqttClient.EsyMqttCmd cmd) {
        // Exceptions from date parsing, JSON writing, encoding or the post end up in the catch at
        // the bottom.
        try {
            if (cmd.isSame("capAnalyzer", "query", "analysisResult", "record")) {
                ArrayList<AnalysisResult.Record> recordList = new ArrayList<>();
                // Converts to records under the list's own monitor, so the post runs after the
                // lock is released.
                synchronized (GlobalData.recordAnalysisResultList) {
                    for (AnalysisResult ar : GlobalData.recordAnalysisResultList)
                        recordList.add(ar.toRecord());
                }
                // Nothing is sent when no results are recorded.
                if(recordList.isEmpty())
                    return;
                // The envelope carries the timestamp of the last record in the list.
                MqttData mqttData = new MqttData("analysisRecord", recordList.get(recordList.size()-1).timeStamp, recordList);
                EsyUtils.doPost(GlobalConst.DEVICE_RECORD_POST_URL, EsyUtils.compress(EsyUtils.om.writeValueAsString(mqttData).getBytes("utf-8")), false);
            }else if (cmd.isSame("capAnalyzer", "query", "analysisResult", "last")) {
                // The optional first parameter is a time in yyyy-MM-dd HH:mm:ss.SSS in
                // GlobalData.timeZone; without it the bound is 0, so any current result qualifies.
                long timeStamp = 0;
                if (cmd.params.length > 0) {
                    Date date = EsyUtils.getDateFormat("yyyy-MM-dd HH:mm:ss.SSS", GlobalData.timeZone).parse(cmd.params[0]);
                    timeStamp = date.getTime();
                }
                AnalysisResult result = GlobalData.currentAnalysisResult;
                final InetAddress inetAddress = EsyUtils.getLocalHostLANAddress();
                // Writes the LAN address into the shared result object before it is sent.
                if(inetAddress != null && result != null) result.ip = inetAddress.getHostAddress();
                // A result is sent only if newer than the given time, so a caller passing the time
                // of the result it already has gets nothing.
                if (result != null && result.timeStamp > timeStamp) {
                    MqttData mqttData = new MqttData("analysisResult", result.timeStamp, result);
                    EsyUtils.doPost(GlobalConst.DEVICE_DATA_POST_URL, EsyUtils.compress(EsyUtils.om.writeValueAsString(mqttData).getBytes("utf-8")), false);
                }
            }else if (cmd.isSame("capAnalyzer", "query", "analysisResult", "specified")) {
                long timeStamp = 0;
                if (cmd.params.length > 0) {
                    Date date = EsyUtils.getDateFormat("yyyy-MM-dd HH:mm:ss.SSS", GlobalData.timeZone).parse(cmd.params[0]);
                    timeStamp = date.getTime();
                }
                // Looks for an alert whose time equals the parameter exactly, first in alertList
                // then in lockedAlertList, skipping alerts without a result.
                synchronized (GlobalData.lock) {
                    for (Alert alert : GlobalData.alertList) {
                        if (alert.time == timeStamp) {
                            if (alert.getResult() == null) continue;
                            final InetAddress inetAddress = EsyUtils.getLocalHostLANAddress();
                            if(inetAddress != null) alert.getResult().ip = inetAddress.getHostAddress();
                            MqttData mqttData = new MqttData("analysisResult", alert.getResult().timeStamp, alert.getResult());
                            EsyUtils.doPost(GlobalConst.DEVICE_DATA_POST_URL, EsyUtils.compress(EsyUtils.om.writeValueAsString(mqttData).getBytes("utf-8")), false);
                            // Returns after the first match, so at most one result is posted.
                            return;
                        }
                    }
                    for (Alert alert : GlobalData.lockedAlertList) {
                        if (alert.time == timeStamp) {
                            if (alert.getResult() == null) continue;
                            MqttData mqttData = new MqttData("analysisResult", alert.getResult().timeStamp, alert.getResult());
                            EsyUtils.doPost(GlobalConst.DEVICE_DATA_POST_URL, EsyUtils.compress(EsyUtils.om.writeValueAsString(mqttData).getBytes("utf-8")), false);
                            return;
                        }
                    }
                }
            } else if (cmd.isSame("capAnalyzer", "query", "alert")) {
                long timeStamp = 0;
                if (cmd.params.length > 0) {
                    Date date = EsyUtils.getDateFormat("yyyy-MM-dd HH:mm:ss.SSS", GlobalData.timeZone).parse(cmd.params[0]);
                    timeStamp = date.getTime();
                }
                synchronized (GlobalData.lock) {
                    EsyOneNetMqttClient.DataStreamType1 dsType1 = new EsyOneNetMqttClient.DataStreamType1();
                    EsyOneNetMqttClient.DataStreamType1.DataStream ds = new EsyOneNetMqttClient.DataStreamType1.DataStream();
                    dsType1.datastreams.add(ds);
                    ds.id = "alert";
                    // Walks from the end of alertList and adds every alert strictly newer than the
                    // parameter as a data point stamped in the configured zone.
                    for (int i = GlobalData.alertList.size() - 1; i >= 0; i--) {
                        Alert alert = GlobalData.alertList.get(i);
                        if (alert.time > timeStamp) {
                            EsyOneNetMqttClient.DataStreamType1.DataPoint dp = new EsyOneNetMqttClient.DataStreamType1.DataPoint();
                            dp.at = EsyUtils.getDateFormat("yyyy-MM-dd HH:mm:ss.SSS", GlobalData.timeZone).format(new Date(alert.time));
                            dp.value = alert;
                            ds.datapoints.add(dp);
                        }
                    }
                    // A report goes out only if at least one alert qualified.
                    if(!ds.datapoints.isEmpty())
                        GlobalData.mqttClient.report1(dsType1, 0, null);
                }
            } else if (cmd.isSame("capAnalyzer", "query", "output", "current")) {
                // Stamps the shared current output with the current time under the lock before
                // reporting it.
                long timeStamp = System.currentTimeMillis();
                synchronized (GlobalData.lock) {
                    OutputData outputData = GlobalData.currentOutputData;
                    outputData.timeStamp = timeStamp;
                    GlobalData.mqttClient.report2("output.current", outputData, 0, timeStamp, GlobalData.timeZone, null);
                }
            } else if (cmd.isSame("wifi", "connect")) {
                // Needs two parameters; the first two are passed to addNetWork and extras are
                // ignored.
                if (cmd.params.length < 2) return;
                EsyWifiUtils.addNetWork(cmd.params[0], cmd.params[1], 2);
            }else if (cmd.isSame("password", "reset")) {
                // Runs only while a password is set; the work goes to the UI thread because it
                // shows a popup and changes the activity.
                if(GlobalData.password.length() > 0) {
                    EsyUtils.app.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            MessageBox.show(EsyUtils.app.getString(R.string.password_unlocked));
                            ((MainActivity)EsyUtils.app).disableAuth();
                            // The cleared password is persisted so it stays empty.
                            GlobalData.password = "";
                            GlobalData.setGlobalSettingsItem("password", GlobalData.password);
                        }
                    });
                }
            }
        }catch(Exception ex){
            // Printing the trace is the only trace a failed command leaves.
            ex.printStackTrace();
        }
    }
}
