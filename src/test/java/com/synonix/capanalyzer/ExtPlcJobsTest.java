/*
 * One test starts product 262232 with servo type "plc" and checks each device job in turn over the
 * same activity and GlobalData state: the real-time clock read, the PLC settings block and status
 * poll, microwave frequency writes, ADC result and settings frames, calibration, USB detach and
 * attach, and setting the time. The helpers run in a fixed order because each one builds on what
 * the earlier ones left behind. servoStatusShown needs the PLC status and an ADC result.
 * calibration edits the live analysis settings. usbDetachAndAttach counts the USB frames written
 * up to that point.
 */
package com.synonix.capanalyzer;

import static com.synonix.capanalyzer.Peers.count;
import static com.synonix.capanalyzer.Peers.frame;
import static com.synonix.capanalyzer.Peers.hasAlert;
import static com.synonix.capanalyzer.Peers.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.Switch;
import android.widget.TextView;

import com.google.android.things.pio.Wire;
import com.synonix.capanalyzer.data.AnalysisSettings;
import com.synonix.capanalyzer.data.GlobalData;
import com.synonix.launcher.Launcher;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;

/**
 * 262232 with a PLC: RTC, ADC cycle, calibration, PLC servo link, microwave, USB and Set time,
 * in one start.
 */
@RunWith(RobolectricTestRunner.class)
public class ExtPlcJobsTest {
    static final String USB = "USB1-1.2:1.0";
    static final String SETTINGS = ":01100208001122";

    MainActivity activity;

    @Test
    public void runsTheDeviceJobs() {
        // 2024-02-29 23:59:50 UTC in the DS3231, century bit set.
        Wire.setRegisters("I2C1", 0x68, 0, (byte) 0x50, (byte) 0x59, (byte) 0x23, (byte) 4, (byte) 0x29, (byte) 0x82, (byte) 0x24);
        activity = Home.start("262232", "plc");
        // The first system time set is the chip's UTC time in epoch milliseconds, which shows the
        // clock was read while starting.
        assertEquals(Long.valueOf(1709251190000L), Wire.timesSet.get(0));
        // Queues 100 replies to function 16 (unit 1, start address 1, two registers) on UART0, so
        // every microwave frequency write is acknowledged from the start on.
        for (int i = 0; i < 100; i++) {
            Wire.answer("UART0", ":0110", frame(1, 16, 0, 1, 0, 2));
        }
        // Order matters: the later checks rely on the PLC status and the ADC results produced by
        // the earlier ones.
        plcServoLink();
        microwave();
        adcCycle();
        servoStatusShown();
        calibration();
        usbDetachAndAttach();
        setTime();
    }

    void plcServoLink() {
        // Nobody answered at start: the 17-register block is written again and alert 40 raised.
        assertTrue(count(USB, SETTINGS) >= 2);
        // 87 characters: ':' + unit 2 + function 2 + address 4 + count 4 + byte count 2 + 17
        // registers × 4 hex = 68, then LRC 2 and CRLF 2.
        assertEquals(87, Peers.sent(USB).get(0).length());
        // Registers 4..7 are fixed: 900, 900, 100, 100.
        assertEquals("0384038400640064", Peers.sent(USB).get(0).substring(31, 47));
        assertTrue(hasAlert(40));
        Wire.setInput("BCM6", true);
        Wire.setInput("BCM19", true);
        // Acknowledges the 17-register write at 0x0208; the replies that follow answer one
        // register read and one coil read.
        Wire.answer(USB, ":0110", frame(1, 16, 0x02, 0x08, 0, 17));
        // A 16-byte reply holds eight registers; the second register is 0x3039 = 12345, which
        // becomes plcVersion.
        Wire.answer(USB, ":0103", frame(1, 3, 16, 0, 0, 0x30, 0x39, 0, 250, 0, 100, 0, 200, 0, 50, 0, 7, 0, 9));
        // Only this first coil reply has a bit set (0x08); the 100 polls queued after it all
        // answer zero coils.
        Wire.answer(USB, ":0101", frame(1, 1, 2, 0x08, 0));
        for (int i = 0; i < 100; i++) {
            Wire.answer(USB, ":0103", frame(1, 3, 16, 0, 0, 0x30, 0x39, 0, 250, 0, 100, 0, 200, 0, 50, 0, 7, 0, 9));
            Wire.answer(USB, ":0101", frame(1, 1, 2, 0, 0));
        }
        // Waits up to 8000 ms for both a parsed status and alert 41.
        waitFor(8000, () -> GlobalData.curServoStatus != null && hasAlert(41));
        assertEquals(12345, GlobalData.curServoStatus.plcVersion);
        // Once the block has been acknowledged, 1200 ms more must bring no new settings frame.
        long written = count(USB, SETTINGS);
        Launcher.run(1200);
        assertEquals(written, count(USB, SETTINGS));
    }

    /** Once a result exists, Home and Adjustment show the PLC's status. */
    void servoStatusShown() {
        assertEquals("105", ((TextView) activity.findViewById(R.id.textViewSpeed)).getText().toString());
        activity.showFragment(R.id.radioButtonAdjustment);
        // Gives the Adjustment fragment time to show the status before its text is read.
        Launcher.run(600);
        assertEquals("2.50", ((TextView) activity.findViewById(R.id.textViewBronzeWheelSpeed)).getText().toString());
        activity.showFragment(R.id.radioButtonHome);
        Launcher.run(300);
    }

    /** Answered from the start on, the current frequency goes out every refresh interval. */
    void microwave() {
        // Counted before the run so that only the frames from the next 2000 ms are compared.
        int before = Wire.sent("UART0").size();
        Launcher.run(2000);
        List<String> sent = Peers.sent("UART0");
        // About 2000 ms at the refresh interval must yield at least three frequency frames.
        assertTrue(sent.size() - before >= 3);
        // 2606000 Hz = 0x0027C3B0 to registers 1 and 2 of unit 1, after the byte count 4.
        assertEquals(":011000010002040027C3B04E\r\n", sent.get(sent.size() - 1));
    }

    void adcCycle() {
        // Cleared so that index 0 holds the alert from these replies.
        GlobalData.alertList.clear();
        // The first reply sets the output baseline at 100; the second reports 130, so the shown
        // output is the difference, 130 − 100 = 30.
        new AdcReply().samples(1000, 1002, 1004).active(1).alert(4).object(1800, 1200, 15.5f, 3.7f).output(100, 1).send();
        Launcher.run(600);
        new AdcReply().samples(1000, 1002, 1004).active(1).alert(4).object(1800, 1200, 15.5f, 3.7f).output(130, 3).send();
        Launcher.run(300);
        // The settings frame: its length, the global tags 1..17, the analysis settings, end tag 99.
        ByteBuffer frame = ByteBuffer.wrap(Wire.sent("SPI0.0").get(0)).order(ByteOrder.LITTLE_ENDIAN);
        // The leading short is the total byte count, including these two bytes.
        int length = frame.getShort();
        List<Integer> tags = new ArrayList<>();
        // Walks the tag-length entries: read a tag, read its value length, skip that many bytes,
        // and stop after tag 99.
        while (tags.isEmpty() || tags.get(tags.size() - 1) != 99) {
            tags.add((int) frame.getShort());
            frame.position(frame.getShort() + frame.position());
        }
        // The walk must end exactly at the declared length, with no bytes left over and none
        // missing.
        assertEquals(length, frame.position());
        for (int tag = 1; tag <= 17; tag++) {
            assertEquals(tag, (int) tags.get(tag - 1));
        }
        // The analysis settings follow the global tags and begin with tag 100.
        assertEquals(100, (int) tags.get(17));
        assertTrue(tags.contains(402));
        assertEquals(1002, GlobalData.currentAnalysisResult.curDensity);
        assertEquals(1800, GlobalData.currentAnalysisResult.objectList.get(0).highValue);
        assertEquals(30, GlobalData.currentOutputData.output);
        assertEquals(4, GlobalData.alertList.get(0).category);
        assertEquals(GlobalData.alertList.get(0).toString(), activity.textViewAlert.getText().toString());
        assertFalse(activity.textViewAlert.getText().toString().isEmpty());
        assertEquals("30", ((TextView) activity.findViewById(R.id.textViewOutput)).getText().toString());
        assertEquals("1002", ((TextView) activity.findViewById(R.id.textViewCurDensity)).getText().toString());
    }

    void calibration() {
        // Two samples are averaged per standard.
        GlobalData.calibrationCigarettes = 2;
        GlobalData.currentAnalysisSettings.objectSettingsList[0].materialIndex = 0;
        GlobalData.currentAnalysisSettings.objectSettingsList[0].stdPhase = 15f;
        Switch switchCalibration = activity.findViewById(R.id.switchCalibration);
        // Tapping the calibration area starts the calibration, which disables the switch until it
        // is done.
        activity.findViewById(R.id.spaceCalibration).performClick();
        assertFalse(switchCalibration.isEnabled());
        // The live standards stay as they are until the calibration ends.
        assertEquals(15f, GlobalData.currentAnalysisSettings.objectSettingsList[0].stdPhase, 0);
        // Each object is given as high, low, phase and width; the two samples average to 1100,
        // 300, 17 and 4.
        new AdcReply().samples(1000, 1002).active(1).object(1000, 200, 16f, 3f).send();
        Launcher.run(600);
        new AdcReply().samples(1000, 1002).active(1).object(1200, 400, 18f, 5f).send();
        Launcher.run(600);
        AnalysisSettings.MaterialSettings material = GlobalData.currentAnalysisSettings.materialSettingsList.get(0);
        assertEquals(1100, material.stdHighValue);
        assertEquals(300, material.stdLowValue);
        assertEquals(4f, material.stdWidth, 0.001);
        assertEquals(17f, GlobalData.currentAnalysisSettings.objectSettingsList[0].stdPhase, 0.001);
        // The stored copy of the settings holds the new standards as well, not only the live one.
        assertEquals(1100, AnalysisSettings.getSettings(GlobalData.currentAnalysisSettings.name).materialSettingsList.get(0).stdHighValue);
        // When calibration ends, the switch is enabled again and left off.
        assertTrue(switchCalibration.isEnabled());
        assertFalse(switchCalibration.isChecked());
        assertEquals("1100", ((TextView) activity.findViewById(R.id.textViewStdHighValue)).getText().toString());
        assertEquals("300", ((TextView) activity.findViewById(R.id.textViewStdLowValue)).getText().toString());
    }

    void usbDetachAndAttach() {
        // A USB device is built with vendor 0x0403 and product 0x6001, and the same instance is
        // sent in both broadcasts.
        UsbDevice ftdi = Shadow.newInstanceOf(UsbDevice.class);
        ReflectionHelpers.setField(ftdi, "mVendorId", 0x0403);
        ReflectionHelpers.setField(ftdi, "mProductId", 0x6001);
        activity.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED).putExtra(UsbManager.EXTRA_DEVICE, ftdi));
        // After the detach settles, no more frames go to the USB port for another 1200 ms.
        Launcher.run(1200);
        int written = Wire.sent(USB).size();
        Launcher.run(1200);
        assertEquals(written, Wire.sent(USB).size());
        // The acknowledgement is queued before the attach, so the first block sent after it is
        // answered.
        Wire.answer(USB, ":0110", frame(1, 16, 0x02, 0x08, 0, 17));
        activity.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED).putExtra(UsbManager.EXTRA_DEVICE, ftdi));
        Launcher.run(300);
        // The first frame after the reattach is the settings block again.
        assertTrue(Peers.sent(USB).get(written).startsWith(SETTINGS));
        Launcher.run(1200);
        // Polling resumes after the acknowledged block.
        assertTrue(Wire.sent(USB).size() > written + 1);
    }

    void setTime() {
        activity.showFragment(R.id.radioButtonSystem);
        Launcher.run(300);
        activity.findViewById(R.id.buttonSetTime).performClick();
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        ((EditText) popup.getContentView().findViewById(R.id.editTextTime)).setText("2024-05-06 07:08:09");
        popup.getContentView().findViewById(R.id.buttonOk).performClick();
        // GMT+8 local time goes to the chip as UTC: 2024-05-05 (Sunday) 23:08:09.
        assertArrayEquals(new byte[]{0x09, 0x08, 0x23, 7, 0x05, (byte) 0x85, 0x24}, Wire.registers("I2C1", 0x68, 0, 7));
        // The system clock is also set to the same instant in epoch milliseconds.
        assertEquals(Long.valueOf(1714950489000L), Wire.timesSet.get(Wire.timesSet.size() - 1));
        assertFalse(popup.isShowing());
    }
}
