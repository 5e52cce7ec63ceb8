/*
 * Keeps the Android Things system clock in step with a DS3231 real-time clock at address 0x68 on
 * I2C1. open() reads the chip's seven BCD time registers and sets the system time from them.
 * parse() goes the other way: it converts a local time string to UTC, writes it into the chip,
 * then reloads the system clock from the chip. The chip therefore holds UTC, and the two BCD
 * helpers translate every register in both directions.
 */
package com.synonix.capanalyzer.device;

import android.os.Handler;

import com.synonix.capanalyzer.data.GlobalData;
import com.synonix.lib.hardware.EsyI2CDevice;
import com.synonix.lib.hardware.SynoNixUtils;
import com.google.android.things.device.TimeManager;

import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;

public class EsyDs3231Rtc {
    private static final String TAG = EsyDs3231Rtc.class.getSimpleName();
    private static final String I2C_NAME = "I2C1";
    private static final int I2C_ADDRESS = 0x68;
    private static final int DS3231_TIME_REGS = 0;
    private static final int DS3231_ALARM_REGS = 7;

    private EsyI2CDevice esyI2CDevice;
    public boolean isSyncWithNet = false;
    public boolean isSyncronizing = false;
    public Handler mHandler=new Handler();

    public interface Callback {
        public void onResult(boolean result);
    }

    public static class ProofTimeResult {
        public static class Data {
            public String t;
        }
        public String[] ret;
        public String v;
        public String api;
        public ProofTimeResult.Data data;
    }

    /**
     * A phone build opens nothing and leaves esyI2CDevice null. Otherwise the register at offset 7
     * is cleared and the system clock is set, in 24-hour format, from the chip. Any failure is
     * printed and swallowed, so a failure before setTime leaves the system clock as it was.
     */
    public void open()
    {
        if (SynoNixUtils.isPhone){
            return;
        }
        try {
            esyI2CDevice = SynoNixUtils.i2cDeviceOpen(I2C_NAME, I2C_ADDRESS);
            esyI2CDevice.device.writeRegByte(DS3231_ALARM_REGS, (byte) 0);
            final TimeManager timeManager = TimeManager.getInstance();
            timeManager.setTimeFormat(24);
            timeManager.setTime(getEpochTimeMillis());
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * 0x59 gives 5 * 10 + 9 = 59.
     */
    private static int bcdToDec(byte bcd) {
        return ((bcd >>> 4) * 10) + (bcd & 0xF);
    }

    /**
     * Valid for 0–99; 47 gives (4 << 4) + 7 = 0x47.
     */
    private static byte decToBcd(int dec) {
        return (byte) ((dec / 10 << 4) + (dec % 10));
    }

    /**
     * Reads registers 0–6 in one burst: seconds, minutes, hours, weekday, date, month with century
     * bit, and year.
     */
    public LocalDateTime getUtcDateTime() throws Exception {
        byte buf[] = new byte[7];
        esyI2CDevice.device.readRegBuffer(DS3231_TIME_REGS, buf, buf.length);
        int s = bcdToDec(buf[0]);
        int m = bcdToDec(buf[1]);
        int h = bcdToDec(buf[2]);
        int dw = buf[3];
        int d = bcdToDec(buf[4]);
        // Bit 7 is the century flag and is masked off here; month byte 0x92 gives month 12 and c =
        // 1, so the year base is 2000.
        int M = bcdToDec((byte) (buf[5] & 0x1F));
        int c = (buf[5] & 0x80) >>> 7;
        int century = c * 100 + 1900;
        int y = century + bcdToDec(buf[6]);
        return LocalDateTime.of(y, M, d, h, m, s);
    }

    public long getEpochTimeMillis() throws Exception {
        // Whole seconds times 1000, so the millisecond part is always zero.
        return getUtcDateTime().toEpochSecond(ZoneOffset.UTC) * 1000;
    }

    public void setUtcDateTime(LocalDateTime dateTime) throws Exception {
        byte[] buf = new byte[7];
        buf[0] = decToBcd(dateTime.getSecond());
        buf[1] = decToBcd(dateTime.getMinute());
        buf[2] = decToBcd(dateTime.getHour());
        buf[3] = decToBcd(dateTime.getDayOfWeek().getValue());
        buf[4] = decToBcd(dateTime.getDayOfMonth());
        buf[5] = decToBcd(dateTime.getMonthValue());
        // century flag in the top bit of the month register
        buf[5] += (dateTime.getYear() - 1900) / 100 << 7;
        // For year 2024 in month 3, the flag term is (124 / 100) << 7 = 128, so buf[5] = 0x83 and
        // buf[6] = 0x24.
        buf[6] = decToBcd(dateTime.getYear() % 100);
        esyI2CDevice.device.writeRegBuffer(DS3231_TIME_REGS, buf, buf.length);
    }

    /**
     * Takes wall time as "yyyy-MM-dd HH:mm:ss" in GlobalData.timeZone; 08:00:00 at UTC+8 is stored
     * as 00:00:00 UTC. The system clock is then loaded back from the chip, so both agree on what
     * was stored. A bad string or zone ID throws before the chip is written.
     */
    public void  parse(String date) throws Exception {
        DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
        LocalDateTime dateTimeLocal = LocalDateTime.parse(date, formatter);
        ZoneId defaultZoneId = ZoneId.of(GlobalData.timeZone);
        ZonedDateTime dateTimeWithZone = dateTimeLocal.atZone(defaultZoneId);
        ZonedDateTime utcZonedDateTime = dateTimeWithZone.withZoneSameInstant(ZoneOffset.UTC);
        setUtcDateTime(utcZonedDateTime.toLocalDateTime());
        final TimeManager timeManager = TimeManager.getInstance();
        timeManager.setTimeFormat(24);
        timeManager.setTime(getEpochTimeMillis());
    }
}
