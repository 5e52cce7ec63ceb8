/*
 * Talks Modbus to a PLC over a serial line. open() opens the UART, sends the current analysis
 * settings as one multi-register write, and starts one background thread. While
 * GlobalData.isRunning is true, that thread reads the status holding registers and then the alarm
 * coils on each pass. Status replies replace GlobalData.curServoStatus. Alarm replies are checked
 * after the GPIO wheel-breakdown inputs; each raises at most one Alert and sets the ready output.
 * Any failed request raises the PLC communication alert, and the request methods send nothing on a
 * phone build or when the UART failed to open.
 */
package com.synonix.capanalyzer.device;

import android.util.Log;

import com.synonix.capanalyzer.data.Alert;
import com.synonix.capanalyzer.data.AnalysisSettings;
import com.synonix.capanalyzer.data.GlobalData;
import com.synonix.capanalyzer.data.ServoStatus;
import com.synonix.lib.EsyModbusAsciiBuf;
import com.synonix.lib.EsyModbusBuf;
import com.synonix.lib.hardware.SynoNixUtils;
import com.synonix.lib.hardware.EsyUartDevice;

public class EsyServoSystemPlc extends EsyServoSystem {

    public static final String TAG = "EsyServoSystem";
    /**
     * Used as the key both when opening the UART in open() and when closing it in close(), so both
     * must use this same value.
     */
    public static final String UART_DEVICE_NAME = "USB1-1.2:1.0";
    public static final int DELTA_BAUDRATE = 19200;
    public static final int DELTA_DATA_SIZE = 7;
    /**
     * Capacity of the UART buffer and of every Modbus frame built here.
     */
    public static final int BUFFER_SIZE = 1024;
    public static final long READ_INTERVAL = 1000;
    // Modbus的ADDRESS
    public static final byte ADDRESS = 1;
    // Modbus一条消息的开头
    public static final byte STX = 0x3A;

    // coil寄存器地址
    public static final short COIL_ADDRESS_M_0 = 0;
    // 伺服报警寄存器地址
    public static final short COIL_ADDRESS_ALERT = 400;
    // 微波未就绪提示寄存器地址
    public static final short COIL_ADDRESS_MICRO_WAVE_NOT_READY = 403;


    // WORD型寄存器读写起始
    public static final short REG_ADDRESS_D_0 = 0;

    /**
     * Start of the status registers; the status callback reads one getInt and six getShort values
     * across these STATUS_REG_COUNT registers, so changing the count or the read order means
     * changing both.
     */
    public static final short REG_ADDRESS_STATUS = 400;

    public static final short STATUS_REG_COUNT = 8;

    /**
     * Covers coils 400 to 413; the alarm callback skips 3 bits and then tests up to 11, which adds
     * up to this 14.
     */
    public static final short ALERT_BIT_COUNT = 14;

    public static final short REG_ADDRESS_SETTINGS = 520;

    /**
     * writeSettings must emit exactly this many putShort values (reg 0 to reg 16) plus a byte
     * count of twice this, 34.
     */
    public static final short SETTINGS_REG_COUNT = 17;

    /**
     * Null until open() succeeds, and it stays null on a phone build or after a failed open; each
     * request method tests it before sending.
     */
    public EsyUartDevice esyUartDevice;
    /**
     * Created at most once, so a second open() reopens the UART and rewrites settings without
     * starting a second reader.
     */
    public Thread thread = null;

    @Override
    public void open() {
        if(SynoNixUtils.isPhone) {
            return;
        }
        // 初始化UART设备
        esyUartDevice = SynoNixUtils.uartDeviceOpen(UART_DEVICE_NAME, DELTA_BAUDRATE, DELTA_DATA_SIZE, 1, 1, BUFFER_SIZE);
        // A failed open raises the communication alert and skips both the settings write and the
        // reader thread.
        if(esyUartDevice == null) {
            Alert.addAlert(Alert.TYPE_SERVO_PLC_COM);
            return;
        }
        // These are set before the first sendEvent, so the settings write below already uses them.
        esyUartDevice.readSleep = 5;
        esyUartDevice.timeout = 500;
        // 写入分析设置
        writeSettings();
        // The settings write is issued before the reader thread is created.
        if(thread == null){
            // 启动后台读取thread
            thread = new Thread(new Runnable() {
                @Override
                public void run(){
                    if(SynoNixUtils.isPhone)
                        return;
                    // Sets the ready output once at thread start: low if either breakdown input
                    // reads true, high otherwise; the alarm callback sets it again on each poll.
                    if(GlobalData.gpioInDecelerateWheelBreakdown.getValue() || GlobalData.gpioInStickSenderWheelBreakdown.getValue()){
                        GlobalData.gpioOutRpiReady.setValue(false);
                    } else {
                        GlobalData.gpioOutRpiReady.setValue(true);
                    }
                    // 每秒交替读取一次伺服状态寄存器和报警寄存器
                    while (GlobalData.isRunning) {
                        // An interrupt only prints a stack trace and the loop goes on, so only
                        // GlobalData.isRunning stops the thread.
                        try{
                            Thread.sleep(500);
                        }catch (InterruptedException e){
                            e.printStackTrace();
                        }
                        readStatus(new EsyUartDevice.EsyUartEventCallback() {
                            @Override
                            public void onSuccess(EsyModbusBuf modbusBuf) {
                                // The status is fully built before it is assigned, so the shared
                                // field is replaced as a whole rather than changed field by field.
                                ServoStatus servoStatus = new ServoStatus();
                                // Reads must follow the register order from REG_ADDRESS_STATUS:
                                // version first, then the six speed, phase and interval values.
                                servoStatus.plcVersion = modbusBuf.getInt();
                                servoStatus.bronzeWheelSpeed = modbusBuf.getShort();
                                servoStatus.materialWheelSpeed = modbusBuf.getShort();
                                servoStatus.stickSenderWheelSpeed = modbusBuf.getShort();
                                servoStatus.decelerateWheelSpeed = modbusBuf.getShort();
                                servoStatus.phaseDiffDisplay = modbusBuf.getShort();
                                servoStatus.bronzeWheelSlotInterval = modbusBuf.getShort();
                                GlobalData.curServoStatus = servoStatus;
                            }
                            @Override
                            public void onFailed() {
                                // On failure curServoStatus keeps its previous value.
                                Alert.addAlert(Alert.TYPE_SERVO_PLC_COM);
                            }
                        });
                        try{
                            Thread.sleep(500);
                        }catch (InterruptedException e){
                            e.printStackTrace();
                        }
                        readAlertStatus(new EsyUartDevice.EsyUartEventCallback() {
                            @Override
                            public void onSuccess(EsyModbusBuf modbusBuf) {
                                // 逐bit判断,找出第一个报警
                                int alertType = Alert.TYPE_NONE;
                                // The two GPIO breakdown inputs take priority over the PLC; when
                                // either is set, no coil bit is read at all.
                                if(GlobalData.gpioInDecelerateWheelBreakdown.getValue()){
                                    alertType = Alert.TYPE_SERVO_DECELERATE_WHEEL_BREAKDOWN;
                                } else if(GlobalData.gpioInStickSenderWheelBreakdown.getValue()){
                                    alertType = Alert.TYPE_SERVO_STICK_SENDER_WHEEL_BREAKDOWN;
                                } else {
                                    // Skipping coils 400 to 402 makes the first tested bit coil
                                    // 403, which is COIL_ADDRESS_MICRO_WAVE_NOT_READY.
                                    for( int i = 0 ; i < 3 ; i ++ ){
                                        // 前3个bit不判断
                                        modbusBuf.getBit();
                                    }
                                    // Each getBit advances one coil, and it runs only when its
                                    // test is reached, so the chain reports the lowest set coil;
                                    // e.g. coil 403 clear and 404 set give
                                    // TYPE_SERVO_EMERGENCY_STOP, and the later bits stay unread.
                                    if (modbusBuf.getBit() != 0){
                                        alertType = Alert.TYPE_MICRO_WAVE_NOT_READY;
                                    } else if (modbusBuf.getBit() != 0){
                                        alertType = Alert.TYPE_SERVO_EMERGENCY_STOP;
                                    } else if (modbusBuf.getBit() != 0){
                                        alertType = Alert.TYPE_SERVO_SYNC_ABNORMAL;
                                    } else if (modbusBuf.getBit() != 0){
                                        alertType = Alert.TYPE_SLOT_SIGNAL_ABNORMAL;
                                    } else if (modbusBuf.getBit() != 0){
                                        alertType = Alert.TYPE_STICK_BLOCK_MID;
                                    } else if (modbusBuf.getBit() != 0){
                                        alertType = Alert.TYPE_STICK_BLOCK_SIDE;
                                    } else if (modbusBuf.getBit() != 0){
                                        alertType = Alert.TYPE_BRONZE_WHEEL_MANTLE;
                                    } else if (modbusBuf.getBit() != 0){
                                        alertType = Alert.TYPE_MATERIAL_GATE;
                                    } else if (modbusBuf.getBit() != 0){
                                        alertType = Alert.TYPE_DECC_WHEEL_GATE;
                                    } else if (modbusBuf.getBit() != 0){
                                        alertType = Alert.TYPE_SERVO_BRONZE_WHEEL_BREAKDOWN;
                                    } else if (modbusBuf.getBit() != 0){
                                        alertType = Alert.TYPE_SERVO_MATERIAL_WHEEL_BREAKDOWN;
                                    }
                                }
                                // Unlike the start-up check, a null output is tolerated here; the
                                // output goes low only for the two GPIO breakdown alerts, so a PLC
                                // alarm alone leaves it high.
                                if(GlobalData.gpioOutRpiReady != null) {
                                    if(alertType == Alert.TYPE_SERVO_DECELERATE_WHEEL_BREAKDOWN || alertType == Alert.TYPE_SERVO_STICK_SENDER_WHEEL_BREAKDOWN) {
                                        GlobalData.gpioOutRpiReady.setValue(false);
                                    } else {
                                        GlobalData.gpioOutRpiReady.setValue(true);
                                    }
                                }
                                // At most one alert per poll; TYPE_NONE means nothing is added.
                                if(alertType != Alert.TYPE_NONE) {
                                    Alert.addAlert(alertType);
                                }
                            }
                            @Override
                            public void onFailed() {
                                Alert.addAlert(Alert.TYPE_SERVO_PLC_COM);
                            }
                        });
                    }
                }
            });
            thread.start();
        }
    }

    @Override
    public void writeSettings() {
        if(SynoNixUtils.isPhone)
            return;
        if (esyUartDevice == null) {
            return;
        }
        AnalysisSettings as;
        // The clone is taken under GlobalData.lock, so the frame is built from one snapshot even
        // if the settings change meanwhile.
        synchronized (GlobalData.lock) {
            as = (AnalysisSettings) GlobalData.currentAnalysisSettings.clone();
        }
        EsyModbusBuf modbusBuf = EsyModbusBuf.create(BUFFER_SIZE, 1);
        // The frame is header, start register, register count, byte count, 17 register values in
        // order, then the tail.
        modbusBuf.prepareHeader(STX, ADDRESS, EsyModbusAsciiBuf.FUN_PRESET_MULTIPLE_REGISTER);
        modbusBuf.putShort(REG_ADDRESS_SETTINGS);
        modbusBuf.putShort(SETTINGS_REG_COUNT);
        // Frequencies are sent scaled by 100 and speed ratios by 10, each cast to short, which
        // drops any further decimals: a frequency of 12.345 becomes 1234 and a ratio of 1.25
        // becomes 12.
        modbusBuf.putByte(SETTINGS_REG_COUNT * 2);
        // reg 0
        modbusBuf.putShort((short) (as.bronzeWheelFrequency * 100));
        // reg 1
        modbusBuf.putShort((short) (as.materialWheelFrequency * 100));
        // reg 2
        modbusBuf.putShort((short) (as.stickSenderWheelFrequency * 100));
        // reg 3
        modbusBuf.putShort((short) (as.decelerateWheelFrequency * 100));
        // reg 4
        modbusBuf.putShort(900);
        // reg 5
        modbusBuf.putShort(900);
        // reg 6
        modbusBuf.putShort(100);
        // reg 7
        modbusBuf.putShort(100);
        // reg 8
        modbusBuf.putShort(as.servoStartPhaseDiff);
        // reg 9
        modbusBuf.putShort(0);
        // reg 10
        modbusBuf.putShort((short)(as.servoStartSpeedRatioK1 * 10));
        // reg 11
        modbusBuf.putShort((short)(as.servoStartSpeedRatioK2 * 10));
        // reg 12
        modbusBuf.putShort(as.servoStartTimeT1);
        // reg 13
        modbusBuf.putShort(as.servoStartTimeT2);
        // reg 14
        modbusBuf.putShort(as.servoStartTimeT3);
        // reg 15
        modbusBuf.putShort((short)(as.servoStopSpeedRatioK1 * 10));
        // reg 16
        modbusBuf.putShort((short)(as.servoStopSpeedRatioK2 * 10));
        // prepare tail
        modbusBuf.prepareTail();
        // send writeSettings command
        esyUartDevice.sendEvent(new EsyUartDevice.EsyUartEvent(modbusBuf, new EsyUartDevice.EsyUartEventCallback() {
            @Override
            public void onSuccess(EsyModbusBuf modbusBuf) {
                Log.e("Settings", "Settings Write sucess");

            }

            @Override
            public void onFailed() {
                // A failed write calls writeSettings again, which takes a fresh settings snapshot,
                // and each failure also raises the communication alert.
                writeSettings();
                Alert.addAlert(Alert.TYPE_SERVO_PLC_COM);
            }
        }));
    }

    @Override
    public void writeSettings(int address) {
    }

    /**
     * Sends one read-holding-registers request for STATUS_REG_COUNT registers from
     * REG_ADDRESS_STATUS; the reply goes to callback, and on a phone build or with no device
     * neither a request nor the callback happens.
     */
    public void readStatus(EsyUartDevice.EsyUartEventCallback callback) {
        if(SynoNixUtils.isPhone)
            return;
        if (esyUartDevice == null) {
            return;
        }
        EsyModbusBuf modbusBuf = EsyModbusBuf.create(BUFFER_SIZE, 1);
        modbusBuf.prepareHeader(STX, ADDRESS, EsyModbusAsciiBuf.FUN_READ_HOLDING_REGISTERS);
        modbusBuf.putShort(REG_ADDRESS_STATUS);
        modbusBuf.putShort(STATUS_REG_COUNT);
        modbusBuf.prepareTail();
        // send readStatus command:1秒钟读取一次
        esyUartDevice.sendEvent(new EsyUartDevice.EsyUartEvent(modbusBuf, callback));
    }

    /**
     * Works like readStatus but uses the read-coil function over ALERT_BIT_COUNT coils from
     * COIL_ADDRESS_ALERT.
     */
    public void readAlertStatus(EsyUartDevice.EsyUartEventCallback callback) {
        if(SynoNixUtils.isPhone)
            return;
        if (esyUartDevice == null) {
            return;
        }
        EsyModbusBuf modbusBuf = EsyModbusBuf.create(BUFFER_SIZE, 1);
        modbusBuf.prepareHeader(STX, ADDRESS, EsyModbusAsciiBuf.FUN_READ_COIL_STATUS);
        modbusBuf.putShort(COIL_ADDRESS_ALERT);
        modbusBuf.putShort(ALERT_BIT_COUNT);
        modbusBuf.prepareTail();
        // send readAlertStatus command:1秒钟读取一次
        esyUartDevice.sendEvent(new EsyUartDevice.EsyUartEvent(modbusBuf, callback));
    }

    @Override
    public void close() {
        // The device is closed by name only if open() got one; esyUartDevice stays set, and the
        // reader thread stops only through GlobalData.isRunning.
        if (esyUartDevice != null) {
            SynoNixUtils.close(UART_DEVICE_NAME);
        }
    }
}
