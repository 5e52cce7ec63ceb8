/*
 * Holds the app-wide constants: server hosts and the endpoint URLs built from them, GPIO pin
 * names, timeouts and durations, limits, bit flags and state codes. The two hosts come from system
 * properties that are read once when the class initializes. Every URL concatenated from them is
 * fixed at that moment, so the properties must be set before GlobalConst is first touched. Several
 * pin constants share a value, and constants with the same value name the same pin.
 */
package com.synonix.capanalyzer.data;

import android.support.v4.util.Pair;

public class GlobalConst {
    /**
     * The update server and the device cloud; the system properties "update.host" and
     * "devicecloud.host" point them elsewhere.
     */
    public static final String UPDATE_HOST = System.getProperty("update.host", "http://203.0.113.10");
    public static final String DEVICE_CLOUD_HOST = System.getProperty("devicecloud.host", "https://api.device-cloud.example:8081");

    public static final String VERSION_CHECK_URL = UPDATE_HOST + "/iot/stick_analyzer/" + ""
            + "40000/version.json";

    //开发参考分辨率
    public static final int DESIGN_WIDTH = 0; //宽度自适应
    public static final int DESIGN_HEIGHT = 768;
    /**
     * With DESIGN_WIDTH at 0 the ternary falls through to 1.5f; a positive width would give 1280
     * divided by it, so 640 would give 2.0.
     */
    public static final float DESIGN_DENSITY = DESIGN_WIDTH > 0 ? 1280f / DESIGN_WIDTH : 1.5f;

    public static final String PIN_ARD_LEFT = "BCM23"; //WORKAROUND: 跟背压风机共享连接线
    /**
     * PIN_ARD_RIGHT, PIN_PROCESS_TIME_ALERT and PIN_ENABLE_SERVO_1 all hold BCM25, so changing one
     * of these values separates it from the other two.
     */
    public static final String PIN_ARD_RIGHT = "BCM25";
    public static final String PIN_PROCESS_TIME_ALERT = "BCM25";
    public static final String PIN_ENABLE_SERVO_1 = "BCM25";
    public static final String PIN_ENABLE_SERVO_2 = "BCM18";
    public static final String PIN_SERVO_START = "BCM22";
    public static final String PIN_SERVO_START_INDICATOR = "BCM4";
    public static final String PIN_SERVO_STOP = "BCM5";
    public static final String PIN_SERVO_STOP_INDICATOR = "BCM17";
    public static final String PIN_STICK_BLOCK_SIDE = "BCM16";
    public static final String PIN_RPI_READY = "BCM23"; //WORKAROUND: 跟背压风机共享
    public static final String PIN_NEGTIVE_PRESSURE_FAN = "BCM23"; //WORKAROUND: 跟树莓派准备好共享连接线
    public static final String PIN_ALERT_ENCODER =  "BCM17";
    public static final String PIN_EXTERNAL_ALERT_INT =  "BCM16";
    public static final String PIN_EXTERNAL_ALERT_EXT =  "BCM12";
    public static final String PIN_DATA_SYNC = "BCM26";
    public static final String PIN_RESET_NOTIFY = "BCM24";
    public static final String PIN_Z = "BCM27";

    public static final String PIN_ALERT_MATERIAL_GATE = "BCM19";
    public static final String PIN_ALERT_BRASS_MANTLE = "BCM13";
    public static final String PIN_ALERT_DECC_GATE = "BCM21";
    public static final String PIN_ALERT_SERVO_BREAKDOWN = "BCM6";

    /**
     * These four hold the same pins, in the same order, as the four PIN_ALERT constants above.
     */
    public static final String PIN_ALERT_STICK_SENDER_WHEEL_BREAKDOWN = "BCM19";
    public static final String PIN_ALERT_DECELARATOR_SERVO_BREAKDOWN = "BCM13";
    public static final String PIN_ALERT_CHANGE_SPEED_SERVO_BREAKDOWN = "BCM21";
    public static final String PIN_ALERT_DECELERATE_WHEEL_BREAKDOWN = "BCM6";

    public static final String PIN_OBJ_DETECT_MAC_RELAY = "BCM4";
    public static final String PIN_OBJ_DETECT_MAC = "BCM16";
    public static final String PIN_ENABLE_SERVO_MAC = "BCM24";
    /**
     * Aliases the relay pin, so it follows any change to PIN_OBJ_DETECT_MAC_RELAY.
     */
    public static final String PIN_REJECT_SOLENOID_VALVE_ENABLE = PIN_OBJ_DETECT_MAC_RELAY;

    public static final String PACKAGE_NAME = "com.synonix.capanalyzer";

    /**
     * This and IP_QUERY_URL are fixed full URLs, so the host properties do not affect them.
     */
    public static final String PROOF_TIME_URL = "http://api.m.taobao.com/rest/api3.do?api=mtop.common.getTimestamp";
    /**
     * Each of these endpoints is DEVICE_CLOUD_HOST plus a path, evaluated after the host, so a
     * value taken from devicecloud.host flows into all three.
     */
    public static final String DEVICE_DATA_POST_URL = DEVICE_CLOUD_HOST + "/device_data_post";
    public static final String DEVICE_RECORD_POST_URL = DEVICE_CLOUD_HOST + "/device_record_post";
    public static final String LICENCE_GEN_URL = DEVICE_CLOUD_HOST + "/device_licence_gen";
    public static final String IP_QUERY_URL = "http://ip-api.com/json/?fields=country,city,regionName,isp";
    public static final String PRODUCT_ID_EXT_ANALYZER = "262232";
    public static final String PRODUCT_ID_INT_ANALYZER = "262233";
    public static final String PRODUCT_ID_MAC_ANALYZER = "270877";

    public static final int HTTP_CONNECT_TIMEOUT = 5000;
    public static final int HTTP_READ_TIMEOUT = 5000;

    public static final int HTTP_PORT = 8080;
    public static final int MQTT_RECONNECT_INTERVAL = 3000; //ms

    public static final long ALERT_SHOW_DURATION = 2000; //ms
    public static final long ALERT_INDICATOR_SHOW_DURATION = 2000; //ms
    public static final int RECORD_MAX = 1000;
    public static final int ALERT_MAX = 100;

    public static final int COLOR_ALERT = 0xFFC50500;
    /**
     * Feature flags use separate bits, so several can be combined with | and each can be tested
     * with &; for example, 0x01 | 0x08 gives 0x09.
     */
    public static final int FEATURE_HIDE_ARD = 0x01;
    public static final int FEATURE_HIDE_HIGH_N_LOW_VALUE = 0x02;
    public static final int FEATURE_FIX_WORK_MODE_CAPSULE = 0x04;
    public static final int FEATURE_SIMPLE_REJECT = 0x08;
    public static final int FEATURE_FIX_CAL_MODE_STD = 0x10;

    public static final long GPIO_BUTTON_DEBOUNCE_SHORT = 40; //单位MS
    public static final long GPIO_BUTTON_DEBOUNCE_LONG = 100; //单位MS

    /**
     * Servo types are bit values as well, with NONE standing for the empty set; ACC and MAJOR are
     * listed out of bit order but remain distinct.
     */
    public static final int SERVO_TYPE_NONE   = 0x00;
    public static final int SERVO_TYPE_PLC    = 0x01;
    public static final int SERVO_TYPE_STICK_SENDER = 0x02;
    public static final int SERVO_TYPE_MAJOR  = 0x08;
    public static final int SERVO_TYPE_ACC    = 0x04;
    public static final int SERVO_TYPE_DEC    = 0x10;

    public static final int SERVO_USB_VENDOR_ID = 0x0403;
    public static final int SERVO_USB_PRODUCT_ID = 0x6001;

    public static final int ARD_DURATION = 80;
    public static final int ARD_DUTY = 24;

    public static final long SERVO_START_ENABLE_INTERVAL = 4000; //单位Ms
    public static final long MANUAL_REJECT_DURATION = 1000; //单位Ms
    /**
     * The value is 365 days of 86,400,000 ms each.
     */
    public static final long HISTORY_DATA_VALID_DURATION = 31536000000l; //单位Ms //保存1年

    /**
     * These are consecutive codes rather than bits, so compare them with equality.
     */
    public static final int ARD_STATE_IDLE = 0x0;
    public static final int ARD_STATE_SAMPLING = 0x1;
    public static final int ARD_STATE_WORKING = 0x2;
    public static final int ARD_STATE_COMPARING = 0x3;

    /**
     * Each pair holds a lower and an upper bound.
     */
    public static final Pair<Integer, Integer>[] MICROWAVE_FREQUENCY_BAND_ARRAY = new Pair[]{
            new Pair<>(2600000, 2612000)
    };

    /**
     * These are also consecutive codes, like the ARD states, and are compared by equality rather
     * than by bit.
     */
    public static final int MICROWAVE_CALIBRATION_STATE_STOPPED = 0x0;
    public static final int MICROWAVE_CALIBRATION_STATE_RUNNING = 0x1;
    public static final int MICROWAVE_CALIBRATION_STATE_PAUSED = 0x2;

    public static final long MICROWAVE_COM_TIMEOUT = 4000; //ms
}
