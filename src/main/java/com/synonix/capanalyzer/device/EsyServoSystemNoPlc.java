/*
 * Drives up to four servos over a USB serial link without a PLC in between, on Modbus addresses
 * 1–4: major, stick sender, decelerator and accelerator. Which servos exist is a bit mask in
 * GlobalData.esyServoSystemType, and writeSettings() and the polling loop act only on servos whose
 * bit is set. open() starts a single thread that waits two seconds and writes each present servo's
 * speed. It then polls status every READ_INTERVAL while GlobalData.isRunning holds. Speeds travel
 * as one 32-bit value in the two registers at 0x0114, and status reads use the same two registers.
 */
package com.synonix.capanalyzer.device;

import android.util.Log;

import com.synonix.capanalyzer.data.Alert;
import com.synonix.capanalyzer.data.GlobalConst;
import com.synonix.capanalyzer.data.GlobalData;
import com.synonix.lib.EsyModbusAsciiBuf;
import com.synonix.lib.EsyModbusBuf;
import com.synonix.lib.hardware.SynoNixUtils;
import com.synonix.lib.hardware.EsyUartDevice;

import java.util.List;

public class EsyServoSystemNoPlc extends EsyServoSystem {
    public final static byte STX = 0x3A;
    public final static String UART_DEVICE_NAME = "USB1-1.2:1.0";
    public final static int DELTA_BAUDRATE = 9600;
    public final static int DELTA_DATA_SIZE = 7;
    public final static int BUFFER_SIZE = 1024;
    public final static int ADDRESS_MAJOR_SERVO = 1;
    public final static int ADDRESS_STICK_SENDER_SERVO = 2;
    public final static int ADDRESS_DECELERATOR_SERVO = 3;
    public final static int ADDRESS_ACCELERATOR_SERVO = 4;
    public final static short REG_ADDRESS_SETTINGS = 0x0114;
    public final static short SETTINGS_REG_COUNT = 2;
    public final static long READ_INTERVAL = 1000;

    public EsyUartDevice esyUartDevice;
    public Thread thread = null;

    @Override
    public void open() {
        if (SynoNixUtils.isPhone){
            return;
        }
        List<String> uartDevices = SynoNixUtils.manager.getUartDeviceList();
        for (String device: uartDevices){
            Log.e("TAG", device);
        }

        // The port uses 9600 baud, 7 data bits, parity setting 1 and 1 stop bit. Failure to open
        // raises the no-PLC communication alert and starts no thread.
        esyUartDevice = SynoNixUtils.uartDeviceOpen(UART_DEVICE_NAME, DELTA_BAUDRATE, DELTA_DATA_SIZE, 1, 1, BUFFER_SIZE);
        if (esyUartDevice == null) {
            Alert.addAlert(Alert.TYPE_SERVO_NO_PLC_COM);
            return;
        }

        esyUartDevice.eventHandleInterval = 30;
        esyUartDevice.readSleep = 5;
        esyUartDevice.timeout = 500;

        // The thread is created once per object; calling open() again reopens the port but keeps
        // the existing thread.
        if (thread == null) {
            thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    if (SynoNixUtils.isPhone){
                        return;
                    }
                    try {
                        Thread.sleep(2000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }

                    // Settings go out once, two seconds after the thread starts and before the
                    // first status poll.
                    writeSettings();

                    // The mask is re-read on every pass, so a change to esyServoSystemType takes
                    // effect on the next poll. With only the MAJOR and DEC bits set, each pass
                    // sleeps 1000 ms and then reads addresses 1 and 3.
                    while (GlobalData.isRunning) {
                        try {
                            Thread.sleep(READ_INTERVAL);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }

                        // read major servo status
                        if ((GlobalData.esyServoSystemType & GlobalConst.SERVO_TYPE_MAJOR) != 0) {
                            readStatus(ADDRESS_MAJOR_SERVO);
                        }
                        // read acc servo status
                        if ((GlobalData.esyServoSystemType & GlobalConst.SERVO_TYPE_ACC) != 0) {
                            readStatus(ADDRESS_ACCELERATOR_SERVO);
                        }
                        // read dec servo status
                        if ((GlobalData.esyServoSystemType & GlobalConst.SERVO_TYPE_DEC) != 0) {
                            readStatus(ADDRESS_DECELERATOR_SERVO);
                        }
                        // read sender servo status
                        if ((GlobalData.esyServoSystemType & GlobalConst.SERVO_TYPE_STICK_SENDER) != 0) {
                            readStatus(ADDRESS_STICK_SENDER_SERVO);
                        }
                    }
                }
            });
            thread.start();
        }
    }

    @Override
    public void writeSettings() {
        // The order is major, stick sender, decelerator, accelerator. Each write is queued only if
        // that servo's bit is set, so a zero mask sends nothing.
        if ((GlobalData.esyServoSystemType & GlobalConst.SERVO_TYPE_MAJOR) != 0) {
            writeSettings(ADDRESS_MAJOR_SERVO);
        }

        if ((GlobalData.esyServoSystemType & GlobalConst.SERVO_TYPE_STICK_SENDER) != 0) {
            writeSettings(ADDRESS_STICK_SENDER_SERVO);
        }

        if ((GlobalData.esyServoSystemType & GlobalConst.SERVO_TYPE_DEC) != 0) {
            writeSettings(ADDRESS_DECELERATOR_SERVO);
        }

        if ((GlobalData.esyServoSystemType & GlobalConst.SERVO_TYPE_ACC) != 0) {
            writeSettings(ADDRESS_ACCELERATOR_SERVO);
        }
    }

    /**
     * This does not check the type mask, so a caller can write any of the four addresses directly.
     */
    @Override
    public void writeSettings(int address) {
        if (SynoNixUtils.isPhone || esyUartDevice == null){
            return;
        }

        int freq = 0;
        synchronized (GlobalData.lock) {
            switch (address) {
                case ADDRESS_MAJOR_SERVO:
                    // The major servo is sent its configured speed only while
                    // GlobalData.isServoRunning is true, and 0 otherwise. An unknown address also
                    // leaves freq at 0.
                    if (GlobalData.isServoRunning) {
                        freq = GlobalData.currentAnalysisSettings.majorServoSpeed;
                    }
                    else {
                        freq = 0;
                    }
                    break;
                case ADDRESS_STICK_SENDER_SERVO:
                    freq = GlobalData.currentAnalysisSettings.stickSenderServoSpeed;
                    break;
                case ADDRESS_DECELERATOR_SERVO:
                    freq = GlobalData.currentAnalysisSettings.deceleratorServoSpeed;
                    break;
                case ADDRESS_ACCELERATOR_SERVO:
                    freq = GlobalData.currentAnalysisSettings.acceleratorServoSpeed;
                    break;
            }
        }

        EsyModbusBuf cmdBuffer = EsyModbusBuf.create(BUFFER_SIZE, 1);
        cmdBuffer.prepareHeader(STX, address, EsyModbusAsciiBuf.FUN_PRESET_MULTIPLE_REGISTER);
        cmdBuffer.putShort(REG_ADDRESS_SETTINGS);
        cmdBuffer.putShort(SETTINGS_REG_COUNT);

        // Byte count 4 matches SETTINGS_REG_COUNT of two 16-bit registers holding the single
        // 32-bit speed.
        cmdBuffer.putByte((byte) 4);
        cmdBuffer.putInt(freq);

        cmdBuffer.prepareTail();

        EsyUartDevice.EsyUartEvent settingEvent = new EsyUartDevice.EsyUartEvent(cmdBuffer, new EsyUartDevice.EsyUartEventCallback() {
            @Override
            public void onSuccess(EsyModbusBuf buffer) {

            }

            @Override
            public void onFailed() {
                // A failed write is queued again immediately and then alerted.
                writeSettings(address);
                // The retry runs writeSettings(address) afresh, so it sends whatever speed is
                // current at that moment, not the failed frame's value.
                switch (address) {
                    case ADDRESS_DECELERATOR_SERVO:
                        Alert.addAlert(Alert.TYPE_SERVO_NO_PLC_DECELERATOR_COM);
                        break;
                    case ADDRESS_STICK_SENDER_SERVO:
                        Alert.addAlert(Alert.TYPE_SERVO_NO_PLC_STICK_SENDER_COM);
                        break;
                    case ADDRESS_ACCELERATOR_SERVO:
                        Alert.addAlert(Alert.TYPE_SERVO_NO_PLC_ACCELERATOR_COM);
                        break;
                    case ADDRESS_MAJOR_SERVO:
                        Alert.addAlert(Alert.TYPE_SERVO_NO_PLC_MAJOR_COM);
                        break;
                }
            }
        });

        esyUartDevice.sendEvent(settingEvent);
    }

    /**
     * Queues a read-holding-registers request for the two registers at 0x0114 of one servo; the
     * frame carries only the start address and count, with no byte count or data. A failed read
     * raises that servo's alert but is not retried; the next poll pass asks again.
     */
    public void readStatus(int address) {
        if (SynoNixUtils.isPhone || esyUartDevice == null){
            return;
        }

        EsyModbusBuf cmdBuffer = EsyModbusBuf.create(BUFFER_SIZE, 1);
        cmdBuffer.prepareHeader(STX, address, EsyModbusAsciiBuf.FUN_READ_HOLDING_REGISTERS);
        cmdBuffer.putShort(REG_ADDRESS_SETTINGS);
        cmdBuffer.putShort(SETTINGS_REG_COUNT);
        cmdBuffer.prepareTail();

        EsyUartDevice.EsyUartEvent readEvent = new EsyUartDevice.EsyUartEvent(cmdBuffer, new EsyUartDevice.EsyUartEventCallback() {
            @Override
            public void onSuccess(EsyModbusBuf buffer) {

            }

            @Override
            public void onFailed() {
                switch (address) {
                    case ADDRESS_DECELERATOR_SERVO:
                        Alert.addAlert(Alert.TYPE_SERVO_NO_PLC_DECELERATOR_COM);
                        break;
                    case ADDRESS_STICK_SENDER_SERVO:
                        Alert.addAlert(Alert.TYPE_SERVO_NO_PLC_STICK_SENDER_COM);
                        break;
                    case ADDRESS_ACCELERATOR_SERVO:
                        Alert.addAlert(Alert.TYPE_SERVO_NO_PLC_ACCELERATOR_COM);
                        break;
                    case ADDRESS_MAJOR_SERVO:
                        Alert.addAlert(Alert.TYPE_SERVO_NO_PLC_MAJOR_COM);
                        break;
                }
            }
        });

        esyUartDevice.sendEvent(readEvent);
    }

    @Override
    public void close() {
        // Releases the port by name only when open() obtained one.
        if (esyUartDevice != null){
            SynoNixUtils.close(UART_DEVICE_NAME);
        }
    }
}
