package com.synonix.capanalyzer;

import static com.synonix.capanalyzer.Peers.count;
import static com.synonix.capanalyzer.Peers.frame;
import static com.synonix.capanalyzer.Peers.hasAlert;
import static com.synonix.capanalyzer.Peers.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.database.Cursor;
import android.os.Environment;

import com.google.android.things.pio.Wire;
import com.synonix.capanalyzer.data.GlobalData;
import com.synonix.capanalyzer.data.OutputData;
import com.synonix.launcher.Launcher;
import com.synonix.lib.EsyUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.List;

import jxl.Sheet;
import jxl.Workbook;

/**
 * 262232 without a PLC: servo speeds over USB, keys and interlocks, the alert poll, the Z signal,
 * the stick sensor alert, the temporary output and the record export, in one start.
 */
@RunWith(RobolectricTestRunner.class)
public class ExtNoPlcJobsTest {
    static final String USB = "USB1-1.2:1.0";

    MainActivity activity;

    @Test
    public void runsTheDeviceJobs() throws Exception {
        activity = Home.start("262232", "stick_sender|major|dec|acc");
        servoSpeeds();
        keysAndInterlocks();
        zSignalAndRecords();
    }

    void servoSpeeds() {
        // 2 s after start each servo gets its speed (1000 = 0x3E8), the major one 0 while stopped;
        // nobody answers, so the writes are retried with the servo's alert.
        waitFor(6000, () -> count(USB, ":021001140002040000") >= 2 && hasAlert(55));
        assertTrue(Peers.sent(USB).contains(":02100114000204000003E8E8\r\n"));
        assertTrue(Peers.sent(USB).contains(":0110011400020400000000D4\r\n"));
        for (int unit = 1; unit <= 4; unit++) {
            for (int i = 0; i < 200; i++) {
                Wire.answer(USB, ":0" + unit + "10", frame(unit, 16, 0x01, 0x14, 0, 2));
                Wire.answer(USB, ":0" + unit + "03", frame(unit, 3, 4, 0, 0, 0, 0));
            }
        }
    }

    void keysAndInterlocks() {
        // Every input low: the stick block side input is active, the poll raises 46.
        waitFor(1000, () -> hasAlert(46));
        Wire.setInput("BCM5", true);
        Wire.setInput("BCM16", true);
        Wire.setInput("BCM6", true);
        Wire.setInput("BCM13", true);
        waitFor(1000, () -> hasAlert(47));
        pressStart();
        assertFalse(GlobalData.isServoRunning);
        assertEquals(1, Wire.history("BCM4").size());
        Wire.setInput("BCM13", false);
        pressStart();
        assertTrue(GlobalData.isServoRunning);
        waitFor(10000, () -> Wire.level("BCM25"));
        // Four blinks, then on; fan and servo 2 at the end of the blinks, servo 1 4 s later.
        List<Wire.Change> blinks = Wire.history("BCM4");
        assertEquals(10, blinks.size());
        assertTrue(Wire.level("BCM4"));
        long servo2 = Wire.history("BCM18").get(1).time;
        assertTrue(Wire.history("BCM23").get(1).time <= servo2);
        assertTrue(servo2 >= blinks.get(8).time);
        assertTrue(Wire.history("BCM25").get(1).time - servo2 >= 3900);
        waitFor(3000, () -> Peers.sent(USB).contains(":01100114000204000003E8E9\r\n"));
        Wire.setInput("BCM5", false);
        Launcher.run(800);
        assertFalse(GlobalData.isServoRunning);
        assertFalse(Wire.level("BCM4") || Wire.level("BCM25") || Wire.level("BCM18") || Wire.level("BCM23"));
        assertTrue(Wire.level("BCM17"));
        waitFor(1000, () -> count(USB, ":0110011400020400000000D4\r\n") >= 2);
    }

    String tempOutput() {
        try (Cursor cursor = GlobalData.dbHelper.dbRead.query("global", new String[]{"temp_output_data"}, null, null, null, null, null)) {
            cursor.moveToNext();
            return cursor.getString(0);
        }
    }

    void pressStart() {
        Wire.setInput("BCM22", true);
        Launcher.run(200);
        Wire.setInput("BCM22", false);
        Launcher.run(300);
    }

    void zSignalAndRecords() throws Exception {
        activity.showFragment(R.id.radioButtonSystem);
        Launcher.run(300);
        activity.findViewById(R.id.switchRecordDataEnable).performClick();
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.buttonOk).performClick();
        assertTrue(GlobalData.recordDataEnable);
        activity.showFragment(R.id.radioButtonHome);
        new AdcReply().samples(1000, 1002).active(1).object(1800, 1200, 15.5f, 3.7f).output(100).send();
        Launcher.run(600);
        new AdcReply().samples(1000, 1002).active(1).object(1800, 1200, 15.5f, 3.7f).output(130).send();
        Launcher.run(600);
        // A standard phase set after the results were taken leaves their record as it was.
        GlobalData.currentAnalysisSettings.objectSettingsList[0].stdPhase = 15.5f;
        String stopped = activity.getString(R.string.stick_sent_stop);
        assertTrue(activity.textViewTitle.getText().toString().endsWith(stopped));
        for (int i = 0; i < 3; i++) {
            Wire.setInput("BCM27", false);
            Wire.setInput("BCM27", true);
            Launcher.run(300);
        }
        assertTrue(activity.textViewTitle.getText().toString().endsWith(activity.getString(R.string.stick_sending)));
        // The stick sensor while the Z window is open.
        Wire.setInput("BCM12", true);
        Wire.setInput("BCM12", false);
        Launcher.run(200);
        assertTrue(hasAlert(27));
        // The window closes 3 s after the last edge, checked by a Handler delay of 3 s.
        waitFor(4000, () -> activity.textViewTitle.getText().toString().endsWith(stopped));
        // At the expiry the temporary output is stored.
        waitFor(3000, () -> tempOutput().startsWith("{\""));
        assertEquals(30, EsyUtils.om.readValue(tempOutput(), OutputData.class).output);
        Launcher.run(500);
        File[] records = Environment.getExternalStorageDirectory().listFiles((dir, name) -> name.endsWith(".xls"));
        assertEquals(1, records.length);
        Sheet sheet = Workbook.getWorkbook(records[0]).getSheet(0);
        // Header row, then 6 rows per result (the last one's blank row is not written).
        assertEquals(1 + 6 + 5, sheet.getRows());
        assertEquals(activity.getString(R.string.cur_phase), sheet.getCell(0, 1).getContents());
        assertEquals("+15.50", sheet.getCell(1, 1).getContents());
    }
}
