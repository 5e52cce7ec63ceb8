/*
 * Drives two servos over a USB serial link with Modbus frames: the decelerator at address 1 and
 * the stick sender at address 2. open() configures the port and starts a one-time thread. That
 * thread waits five seconds and then writes each servo's low and high speed from
 * GlobalData.currentAnalysisSettings. Each write sends two 32-bit values into four registers
 * starting at 0x0114. A failed write is rebuilt and sent again, and it raises an alert for that
 * servo.
 */
package com.synonix.capanalyzer.device;

import android.util.Log;

import com.synonix.capanalyzer.data.Alert;
import com.synonix.capanalyzer.data.GlobalData;
import com.synonix.lib.EsyModbusAsciiBuf;
import com.synonix.lib.EsyModbusBuf;
import com.synonix.lib.hardware.SynoNixUtils;
import com.synonix.lib.hardware.EsyUartDevice;

import java.util.List;

public class EsyServoSystemMac extends EsyServoSystem {
    public final static byte STX = 0x3A;
    public final static String UART_DEVICE_NAME = "USB1-1.2:1.0";
    public final static int DELTA_BAUDRATE = 9600;
    public final static int DELTA_DATA_SIZE = 7;
    public final static int BUFFER_SIZE = 1024;
    public final static int ADDRESS_DECELERATOR_SERVO = 1;
    public final static int ADDRESS_STICK_SENDER_SERVO = 2;
    public final static short REG_ADDRESS_SETTINGS = 0x0114;
    public final static short SETTINGS_REG_COUNT = 4;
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

        // The port runs at 9600 baud, 7 data bits, parity setting 1 and 1 stop bit. A null result
        // means the port could not be opened and raises the no-PLC communication alert.
        esyUartDevice = SynoNixUtils.uartDeviceOpen(UART_DEVICE_NAME, DELTA_BAUDRATE, DELTA_DATA_SIZE, 1, 1, BUFFER_SIZE);
        if (esyUartDevice == null) {
            Alert.addAlert(Alert.TYPE_SERVO_NO_PLC_COM);
            return;
        }

        esyUartDevice.eventHandleInterval = 30;
        esyUartDevice.readSleep = 5;
        esyUartDevice.timeout = 500;

        // The thread is created only once per object, so a second open() reopens the port without
        // starting another settings write.
        if (thread == null) {
            thread = new Thread(() -> {
                if (SynoNixUtils.isPhone){
                    return;
                }
                try {
                    // The five-second delay runs before the first settings write; an interrupt
                    // cuts it short, and the write still happens.
                    Thread.sleep(5000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                writeSettings();
            });
            thread.start();
        }
    }

    @Override
    public void writeSettings() {
        writeSettings(ADDRESS_DECELERATOR_SERVO);
        writeSettings(ADDRESS_STICK_SENDER_SERVO);
    }

    @Override
    public void writeSettings(int address) {
        if (SynoNixUtils.isPhone || esyUartDevice == null){
            return;
        }
        int lowFreq = 0;
        int highFreq = 0;
        // Both speeds are read under GlobalData.lock, so they come from one consistent settings
        // state. An address other than 1 or 2 leaves both at 0.
        synchronized (GlobalData.lock) {
            switch (address) {
                case ADDRESS_DECELERATOR_SERVO:
                    lowFreq = GlobalData.currentAnalysisSettings.deceleratorServoLowSpeed;
                    highFreq = GlobalData.currentAnalysisSettings.deceleratorServoLowSpeed;
                    break;
                case ADDRESS_STICK_SENDER_SERVO:
                    lowFreq = GlobalData.currentAnalysisSettings.stickSenderServoLowSpeed;
                    highFreq = GlobalData.currentAnalysisSettings.stickSenderServoHighSpeed;
                    break;
            }
        }
        EsyModbusBuf cmdBuffer = EsyModbusBuf.create(BUFFER_SIZE, 1);
        cmdBuffer.prepareHeader(STX, address, EsyModbusAsciiBuf.FUN_PRESET_MULTIPLE_REGISTER);
        cmdBuffer.putShort(REG_ADDRESS_SETTINGS);
        cmdBuffer.putShort(SETTINGS_REG_COUNT);

        // Byte count 8 covers the two 32-bit ints that fill the four registers: low speed first,
        // then high speed.
        cmdBuffer.putByte((byte) 8);
        cmdBuffer.putInt(lowFreq);
        cmdBuffer.putInt(highFreq);

        cmdBuffer.prepareTail();

        EsyUartDevice.EsyUartEvent settingEvent = new EsyUartDevice.EsyUartEvent(cmdBuffer, new EsyUartDevice.EsyUartEventCallback() {
            @Override
            public void onSuccess(EsyModbusBuf buffer) {

            }

            @Override
            public void onFailed() {
                // The retry calls writeSettings again, so it re-reads the current settings rather
                // than resending the old frame. The alert for that servo is raised afterwards.
                writeSettings(address);
                switch (address) {
                    case ADDRESS_DECELERATOR_SERVO:
                        Alert.addAlert(Alert.TYPE_SERVO_NO_PLC_DECELERATOR_COM);
                        break;
                    case ADDRESS_STICK_SENDER_SERVO:
                        Alert.addAlert(Alert.TYPE_SERVO_NO_PLC_STICK_SENDER_COM);
                        break;
                }
            }
        });

        esyUartDevice.sendEvent(settingEvent);
    }

    @Override
    public void close() {
        // Closes by device name only when open() obtained a port.
        if (esyUartDevice != null){
            SynoNixUtils.close(UART_DEVICE_NAME);
        }
    }
}
