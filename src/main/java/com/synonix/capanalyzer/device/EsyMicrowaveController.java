/*
 * Sends the current working frequency to a device at Modbus address 1 over UART0 at 9600 baud, 8
 * data bits, parity setting 0 and 1 stop bit. open() starts a background thread. While
 * GlobalData.isRunning holds, that thread sleeps for refreshInterval and then queues a
 * preset-multiple-registers frame carrying GlobalData.getCurrentFrequency(). Each failed exchange
 * raises a microwave communication alert, and close() releases the port by name.
 */
package com.synonix.capanalyzer.device;

import com.synonix.capanalyzer.data.Alert;
import com.synonix.capanalyzer.data.GlobalData;
import com.synonix.lib.EsyModbusAsciiBuf;
import com.synonix.lib.EsyModbusBuf;
import com.synonix.lib.hardware.SynoNixUtils;
import com.synonix.lib.hardware.EsyUartDevice;

public class EsyMicrowaveController {

    public final static String TAG = "esymicrowavecontroller";

    public final static String MC_UART_NAME = "UART0";
    public final static byte ADDRESS = 0x01;
    public final static int MC_BUFFER_SIZE = 256;
    public final static int MC_BAUDRATE = 9600;
    public final static int MC_DATA_SIZE = 8;
    public final static int MC_PARITY = 0;
    public final static int MC_STOP_BIT = 1;

    public final static byte STX = 0x3A;
    public final static short REG_ADDR_FREQUENCY = 0x0001;

    public EsyUartDevice esyUartDevice = null;

    /**
     * A phone build opens nothing. If the port cannot be opened, an alert is raised and no polling
     * thread starts.
     */
    public void open()
    {
        if (SynoNixUtils.isPhone){
            return;
        }
        esyUartDevice = SynoNixUtils.uartDeviceOpen(MC_UART_NAME, MC_BAUDRATE, MC_DATA_SIZE, MC_PARITY, MC_STOP_BIT, MC_BUFFER_SIZE);

        if (esyUartDevice == null) {
            Alert.addAlert(Alert.TYPE_MICRO_WAVE_COM_ERR);
            return;
        }

        esyUartDevice.eventHandleInterval = 0;

        esyUartDevice.timeout = 4000;

        new Thread(new Runnable() {
            @Override
            public void run() {
                // The sleep comes before the send, so the first frame goes out one refreshInterval
                // after open(); an interrupt only shortens the wait.
                while (GlobalData.isRunning) {

                    try {
                        Thread.sleep(GlobalData.refreshInterval);
                    } catch (InterruptedException e) {
                    }

                    EsyModbusBuf cmdBuffer = EsyModbusBuf.create(MC_BUFFER_SIZE, 1);
                    cmdBuffer.prepareHeader(STX, ADDRESS, EsyModbusAsciiBuf.FUN_PRESET_MULTIPLE_REGISTER);
                    // Starting register 1 with a count of 2 registers, then the byte count 4, holds
                    // the single 32-bit int that follows.
                    cmdBuffer.putShort(REG_ADDR_FREQUENCY);
                    cmdBuffer.putShort(2);
                    cmdBuffer.putByte((byte) 4);

                    // The frequency is written as one 32-bit value filling the two registers. It
                    // is read fresh on each pass, so a change takes effect on the next send.
                    cmdBuffer.putInt(GlobalData.getCurrentFrequency());

                    cmdBuffer.prepareTail();

                    EsyUartDevice.EsyUartEvent freqEvent = new EsyUartDevice.EsyUartEvent(cmdBuffer, new EsyUartDevice.EsyUartEventCallback() {
                        @Override
                        public void onSuccess(EsyModbusBuf buffer) {

                        }

                        @Override
                        public void onFailed() {
                            Alert.addAlert(Alert.TYPE_MICRO_WAVE_COM_ERR);
                        }
                    });

                    esyUartDevice.sendEvent(freqEvent);
                }
            }
        }).start();
    }

    public void close()
    {
        // The port is released only if open() obtained one; errors from closing are printed and
        // ignored.
        if (esyUartDevice != null) {
            try {
                SynoNixUtils.close(MC_UART_NAME);
            } catch (Exception e){
                e.printStackTrace();
            }
        }
    }
}
