/*
 * Runs the exchange with the analyzer's ADC over SPI. A background thread takes events from a
 * queue, snapshots the shared settings under GlobalData.lock, encodes them as tag, length and
 * value records, and swaps that frame for the device's reply in one transfer. The reply is decoded
 * into an AnalysisResult and merged output counters. The result then drives calibration averaging,
 * alerts, GPIO indicators, the ARD correction state machine and result recording before it is
 * published to listeners. On a phone a fixed sample stick is published instead, and no SPI
 * exchange takes place.
 */
package com.synonix.capanalyzer.device;

import com.synonix.capanalyzer.data.Alert;
import com.synonix.capanalyzer.data.AnalysisResult;
import com.synonix.capanalyzer.data.AnalysisSettings;
import com.synonix.capanalyzer.data.GlobalConst;
import com.synonix.capanalyzer.data.GlobalData;
import com.synonix.capanalyzer.data.OutputData;
import com.synonix.lib.EsyModbusBuf;
import com.synonix.lib.EsyUtils;
import com.synonix.lib.hardware.EsyGpioOut;
import com.synonix.lib.hardware.SynoNixUtils;
import com.synonix.lib.hardware.EsySpiDevice;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;

/**
 * Owns the SPI device and its write buffer, a queue of events that wakes the worker thread, and
 * two listener lists that are called back from that thread.
 */
public class EsyAdcDevice {
	public final static String ADC_SPI_NAME = "SPI0.0";
	public final static int ADC_SPI_FREQUENCE = 3000000;
	public final static int ADC_SPI_MODE = 3;
	public final static int ADC_SPI_BIT_PER_WORD = 8;
	/**
	 * Size passed to bufferPrepare for the SPI read and write buffers; the whole settings frame
	 * has to fit in it.
	 */
	public final static int ADC_BUFFER_SIZE = 2000;
	/**
	 * Sent as the RUNNING_EXPIRED_DURATION value; the longer value is used only for the external
	 * analyzer with no servo system.
	 */
	public final static int ADC_SAMPLE_ACTIVE_VALID_TERM = 3000;
	public final static int ADC_SAMPLE_ACTIVE_VALID_TERM_WITHOUT_SERVO = 6000;
	
	/**
	 * Upper bound on the sample count the device may announce; a larger count is clipped to this
	 * before the sample array is allocated.
	 */
	public final static int ADC_DATA_LENGTH_MAX = 700;
	/**
	 * Plain holder of request strings and a list of query parameters that starts empty; nothing in
	 * this class reads or fills it.
	 */
	public static final class QueryDataStreamBody {
		public String auth;
		public String userId;
		public String deviceIdTarget;
		public String dataStreamId;
		public ArrayList<String> queryParams = new ArrayList<>();
	}
	
	/**
	 * Tags of records in the device's reply, from 1000 to 1099; STICK_RESULT_END ends the decode
	 * loop.
	 */
	public static final int STICK_RESULT_MCU_PROGRAM_VERSION = 1000;
	public static final int STICK_RESULT_SAMPLE_BUFFER = 1001;
	public static final int STICK_RESULT_ALERT = 1002;
	public static final int STICK_RESULT_STICK_START = 1003;
	public static final int STICK_RESULT_SAMPLE_COUNT = 1004;
	public static final int STICK_RESULT_SAMPLE_COUNT_CAPPED = 1005;
	public static final int STICK_RESULT_GAP_COUNT = 1006;
	public static final int STICK_RESULT_ANALYSIS_TIME = 1007;
	public static final int STICK_RESULT_SAMPLE_ACTIVE = 1008;
	public static final int STICK_RESULT_SAMPLE_TIME = 1009;
	public static final int STICK_RESULT_SAMPLE_INTERVAL = 1010;
	public static final int STICK_RESULT_END = 1099;

	/**
	 * Tags of an object record; the record is read by AnalysisResult.Object.decode once the decode
	 * loop meets OBJECT_START.
	 */
	public static final int STICK_RESULT_OBJECT_START = 1100;
	public static final int STICK_RESULT_OBJECT_HIGH_VALUE = 1101;
	public static final int STICK_RESULT_OBJECT_LOW_VALUE = 1102;
	public static final int STICK_RESULT_OBJECT_PHASE = 1103;
	public static final int STICK_RESULT_OBJECT_WIDTH = 1104;
	public static final int STICK_RESULT_OBJECT_PEAK_START = 1105;
	public static final int STICK_RESULT_OBJECT_PEAK_END = 1106;
	public static final int STICK_RESULT_OBJECT_TROUGH_START = 1107;
	public static final int STICK_RESULT_OBJECT_TROUGH_END = 1108;
	public static final int STICK_RESULT_OBJECT_END = 1199;

	/**
	 * Tags of the output counter section; the decode loop hands OUTPUT_START to OutputData.decode.
	 */
	public static final int STICK_OUTPUT_START = 1200;
	public static final int STICK_OUTPUT_TOTAL = 1201;
	public static final int STICK_OUTPUT_MISSING_OBJECT = 1202;
	public static final int STICK_OUTPUT_OVERLAPPING_OBJECT = 1203;
	public static final int STICK_OUTPUT_SURPLUS_OBJECT = 1204;
	public static final int STICK_OUTPUT_MISPLACED_OBJECT = 1205;
	public static final int STICK_OUTPUT_GAP_DETECTED = 1206;
	public static final int STICK_OUTPUT_HIGH_VALUE_OUT_OF_UPPER_BOUND = 1207;
	public static final int STICK_OUTPUT_HIGH_VALUE_OUT_OF_LOWER_BOUND = 1208;
	public static final int STICK_OUTPUT_LOW_VALUE_OUT_OF_UPPER_BOUND = 1209;
	public static final int STICK_OUTPUT_LOW_VALUE_OUT_OF_LOWER_BOUND = 1210;
	public static final int STICK_OUTPUT_RUPTURED_CAPSULE = 1211;
	public static final int STICK_OUTPUT_END = 1299;

	/**
	 * Tags of the global settings records written at the head of each frame; the numbers are wire
	 * tags, not an order, and END closes the settings part.
	 */
	public static final int STICK_GLOBAL_SETTINGS_USE_STICK_SENSOR = 1;
	public static final int STICK_GLOBAL_SETTINGS_IDLE_REFRESH_INTERVAL = 3;
	public static final int STICK_GLOBAL_SETTINGS_RUNNING_EXPIRED_DURATION = 2;

	public static final int STICK_GLOBAL_SETTINGS_STICK_REJECT_MIN_DURATION = 4;
	public static final int STICK_GLOBAL_SETTINGS_STICK_REJECT_RODS = 5;
	public static final int STICK_GLOBAL_SETTINGS_STICK_REJECT_TRIGGER_FACTOR = 6;
	public static final int STICK_GLOBAL_SETTINGS_STICK_REJECT_DURATION_FACTOR = 7;
	public static final int STICK_GLOBAL_SETTINGS_STICK_REJECT_IMMEDIATE = 8;
	public static final int STICK_GLOBAL_SETTINGS_STICK_REJECT_FORCE_ENABLE = 9;
	public static final int STICK_GLOBAL_SETTINGS_STICK_REJECT_DURATION_ON_STARTUP = 10;
	public static final int STICK_GLOBAL_SETTINGS_STICK_REJECT_ON_THE_FIRST_VALID_STICK = 11;
	public static final int STICK_GLOBAL_SETTINGS_STICK_SAMPLE_COUNT_BIAS = 12;

	public static final int STICK_GLOBAL_SETTINGS_STICK_REJECT_RODS_DELAYED = 13;
	public static final int STICK_GLOBAL_SETTINGS_STICK_REJECT_RODS_DELAYED_ON_EXTERNAL_ALERT = 14;
	public static final int STICK_GLOBAL_SETTINGS_STICK_REJECT_RODS_ON_EXTREME_LOW_VALUE = 15;
	public static final int STICK_GLOBAL_SETTINGS_STICK_REJECT_RODS_DELAYED_ON_EXTREME_LOW_VALUE = 16;
	public static final int STICK_GLOBAL_SETTINGS_STICK_REJECT_THRESHOLD_ON_MISPLACED_OBJECT = 17;
	public static final int STICK_GLOBAL_SETTINGS_END = 99;

	/**
	 * Tag ranges of settings sections, each bracketed by START and END markers; no code in this
	 * class writes them directly.
	 */
	public static final int STICK_SETTINGS_START = 100;
	public static final int STICK_SETTINGS_STICK_LENGTH = 101;
	public static final int STICK_SETTINGS_PEAK_CHECK_WIDTH = 102;
	public static final int STICK_SETTINGS_TROUGH_CHECK_WIDTH = 103;
	public static final int STICK_SETTINGS_PEAK_TOLERANCE = 104;
	public static final int STICK_SETTINGS_PEAK_CHECK_HEIGHT_THRESHOLD = 105;
	public static final int STICK_SETTINGS_TROUGH_TOLERANCE = 106;
	public static final int STICK_SETTINGS_TROUGH_CHECK_HEIGHT_THRESHOLD = 107;
	public static final int STICK_SETTINGS_USE_PERCENTAGE = 109;
	public static final int STICK_SETTINGS_RUPTURED_CAPSULE_THRESHOLD = 110;
	public static final int STICK_SETTINGS_SIDE_OBJECT_THRESHOLD = 111;

	public static final int STICK_SETTINGS_RELATIVE_THRESHOLD = 113;
	public static final int STICK_SETTINGS_SAMPLE_FACTOR = 114;
	public static final int STICK_SETTINGS_WORK_MODE = 115;
	public static final int STICK_SETTINGS_CELLULOSE_ACETATE_CAL_FACTOR = 116;
	public static final int STICK_SETTINGS_STD_ENCODER_RESOLUTION = 117;
	public static final int STICK_SETTINGS_ENCODER_RESOLUTION_TOLERANCE = 118;
	public static final int STICK_SETTINGS_FLIP_WAVE = 119;
	public static final int STICK_SETTINGS_RELATIVE_EXTREME_LOW_VALUE = 120;
	public static final int STICK_SETTINGS_SAMPLE_RATE = 121;
	public static final int STICK_SETTINGS_SENSOR_MODE = 122;
	public static final int STICK_SETTINGS_TRIGGER_MODE = 123;
	public static final int STICK_SETTINGS_END = 199;

	public static final int STICK_SETTINGS_IGNORE_FIELD_START = 200;
	public static final int STICK_SETTINGS_IGNORE_FIELD_START_POINT = 201;
	public static final int STICK_SETTINGS_IGNORE_FIELD_END_POINT = 202;
	public static final int STICK_SETTINGS_IGNORE_FIELD_END = 299;

	public static final int STICK_SETTINGS_MATERIAL_SETTINGS_START = 300;
	public static final int STICK_SETTINGS_MATERIAL_SETTINGS_STD_HIGH_VALUE = 301;
	public static final int STICK_SETTINGS_MATERIAL_SETTINGS_STD_LOW_VALUE = 302;
	public static final int STICK_SETTINGS_MATERIAL_SETTINGS_STD_WIDTH = 303;
	public static final int STICK_SETTINGS_MATERIAL_SETTINGS_HIGH_VALUE_UPPER_BOUND_FACTOR = 304;
	public static final int STICK_SETTINGS_MATERIAL_SETTINGS_HIGH_VALUE_LOWER_BOUND_FACTOR = 305;
	public static final int STICK_SETTINGS_MATERIAL_SETTINGS_LOW_VALUE_UPPER_BOUND_FACTOR = 306;
	public static final int STICK_SETTINGS_MATERIAL_SETTINGS_LOW_VALUE_LOWER_BOUND_FACTOR = 307;
	public static final int STICK_SETTINGS_MATERIAL_SETTINGS_HEIGHT_UPPER_BOUND_FACTOR = 308;
	public static final int STICK_SETTINGS_MATERIAL_SETTINGS_HEIGHT_LOWER_BOUND_FACTOR = 309;
	public static final int STICK_SETTINGS_MATERIAL_SETTINGS_WIDTH_UPPER_BOUND_FACTOR = 310;
	public static final int STICK_SETTINGS_MATERIAL_SETTINGS_WIDTH_LOWER_BOUND_FACTOR = 311;
	public static final int STICK_SETTINGS_MATERIAL_SETTINGS_PHASE_TOLERANCE = 312;
	public static final int STICK_SETTINGS_MATERIAL_SETTINGS_TYPE = 313;
	public static final int STICK_SETTINGS_MATERIAL_SETTINGS_END = 399;

	public static final int STICK_SETTINGS_OBJECT_SETTINGS_START = 400;
	public static final int STICK_SETTINGS_OBJECT_SETTINGS_MATERIAL_INDEX = 401;
	public static final int STICK_SETTINGS_OBJECT_SETTINGS_STD_PHASE = 402;
	public static final int STICK_SETTINGS_OBJECT_SETTINGS_END = 499;
	
	/**
	 * Assigned by open(); null until then, so open() has to run before anything else uses it.
	 */
	public EsySpiDevice spiDevice;
	/**
	 * View over spiDevice.bufferWrite from offset 0, rebuilt by open(); each frame rewinds it to
	 * position 0 and encodes into it.
	 */
	public EsyModbusBuf adcBufferWrite;
	/**
	 * Guarded by its own monitor; add and remove lock it, and so does dispatchAnalysisResult while
	 * it calls every listener.
	 */
	public ArrayList<OnAnalysisResultAvailableListener> onAnalysisResultAvailableListenerList = new ArrayList<>();
	public ArrayList<OnCalibrationEndListener> onCalibrationEndListenerList = new ArrayList<>();
	/**
	 * Filled by addEvent and drained in order by the worker thread; guarded by its own monitor,
	 * which is also the one the worker waits on.
	 */
	public ArrayList<Event> eventQueue = new ArrayList<>();
	
	public EsyAdcDevice() {
	}

	/**
	 * Opens the SPI port, sizes its buffers and starts the worker thread that handles one event
	 * per frame until GlobalData.isRunning turns false. Each call opens the port again and starts
	 * another worker.
	 */
	public void open(){
		// The final 0 passed with the name, mode, clock rate and word size has no named constant
		// here.
		spiDevice = SynoNixUtils.spiDeviceOpen(ADC_SPI_NAME, ADC_SPI_MODE, ADC_SPI_FREQUENCE, ADC_SPI_BIT_PER_WORD, 0);
		// A failure to set the transfer delay is only printed, so opening continues with the
		// device's default delay.
		try {
			if (!SynoNixUtils.isPhone) {
				spiDevice.spiDevice.setDelay(0);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		spiDevice.bufferPrepare(ADC_BUFFER_SIZE);
		// Has to follow bufferPrepare, because it wraps the buffer that call creates.
		adcBufferWrite = EsyModbusBuf.create(spiDevice.bufferWrite, 0);
		
		// On a phone a single data-ready event is posted from its own thread, so the worker runs
		// the demo path once without any hardware.
		if (SynoNixUtils.isPhone) {
			new Thread(new Runnable() {
				@Override
				public void run() {
						GlobalData.adcDevice.addEvent(new Event(Event.TYPE_DATA_READY, Long.toString(Long.parseLong("llxg90l2", 36))));
				}
			}).start();
			
		}
		
		// Worker loop: wait for an event, snapshot the settings, build and send a frame, decode
		// the reply, then update calibration, alerts, ARD and the published result.
		new Thread(() -> {
			// On Android's niceness scale a negative value is a higher priority, so frame handling
			// is favoured over ordinary threads.
			android.os.Process.setThreadPriority(-10);
			boolean isFirstRun = true;
			
			// The loop condition is checked only after an event has been handled; the thread waits
			// on the queue and does not poll.
			while (GlobalData.isRunning) {
				Event event;
				// The loop around wait() also covers spurious wakeups; an interrupt is ignored and
				// the thread goes back to waiting.
				synchronized (eventQueue) {
					while (eventQueue.isEmpty()) {
						try {
							eventQueue.wait();
						} catch (InterruptedException ignored) {
						}
					}
					// Events are taken in arrival order, and each one leads to exactly one frame
					// exchange.
					event = eventQueue.remove(0);
				}
				
				AnalysisSettings activeSettings;
				int calibrationStickRemain;
				boolean rejectTemp;
				// One lock for all three reads, so the settings, the calibration count and the
				// reject flag come from the same moment.
				synchronized (GlobalData.lock) {
					// A clone keeps the values written to the frame stable even if the UI replaces
					// or edits the current settings during the exchange.
					activeSettings = (AnalysisSettings)GlobalData.currentAnalysisSettings.clone();
					calibrationStickRemain = GlobalData.calibrationStickRemain;
					// Read and clear in one step, so an immediate-reject request goes out in
					// exactly one frame; a request made during the exchange waits for the next
					// frame.
					rejectTemp = GlobalData.stickRejectImmediately;
					GlobalData.stickRejectImmediately = false;
				}

				AnalysisResult analysisResult = new AnalysisResult();
				analysisResult.settings = activeSettings;
				
				// On a phone there is no ADC hardware; use a fixed sample stick instead.
				if (SynoNixUtils.isPhone) {
					int sampleBuffer[] = {
						306, 306, 326, 326, 350, 350, 350, 362, 362, 404, 404, 430, 430, 462, 462, 500, 500, 500, 532, 532, 574, 574, 612, 612, 648, 648, 688, 688, 688, 725, 725, 762, 762, 793, 793, 827, 827, 852, 852, 852, 883, 883, 903, 903, 922, 922, 938, 938, 952, 952, 952, 962, 962, 973, 973, 981, 981, 985, 985, 998, 998, 998, 1002, 1002, 1003, 1003, 1011, 1011, 1015, 1015, 1025, 1025, 1025, 1031, 1031, 1036, 1036, 1052, 1052, 1063, 1063, 1076, 1076, 1076, 1092, 1092, 1120, 1120, 1135, 1135, 1163, 1163, 1195, 1195, 1195, 1221, 1221, 1264, 1264, 1303, 1303, 1348, 1348, 1393, 1393, 1393, 1435, 1435, 1492, 1492, 1542, 1542, 1590, 1590, 1630, 1630, 1630, 1678, 1678, 1719, 1719, 1743, 1743, 1776, 1776, 1788, 1788, 1788, 1787, 1787, 1781, 1781, 1764, 1764, 1742, 1742, 1708, 1708, 1708, 1670, 1670, 1623, 1623, 1582, 1582, 1534, 1534, 1490, 1490, 1490, 1438, 1438, 1388, 1388, 1348, 1348, 1308, 1308, 1268, 1268, 1268, 1237, 1237, 1202, 1202, 1175, 1175, 1155, 1155, 1129, 1129, 1129, 1117, 1117, 1100, 1100, 1094, 1094, 1078, 1078, 1071, 1071, 1071, 1062, 1062, 1055, 1055, 1051, 1051, 1047, 1047, 1046, 1046, 1046, 1046, 1046, 1036, 1036, 1039, 1039, 
						1036, 1036, 1033, 1033, 1033, 1036, 1036, 1029, 1029, 1030, 1030, 1028, 1028, 1030, 1030, 1030, 1022, 1022, 1020, 1020, 1026, 1026, 1026, 1026, 1025, 1025, 1025, 1023, 1023, 1018, 1018, 1017, 1017, 1015, 1015, 1012, 1012, 1012, 1011, 1011, 1000, 1000, 1008, 1008, 1008, 1008, 1006, 1006, 1006, 1004, 1004, 1008, 1008, 1006, 1006, 1015, 1015, 1005, 1005, 1005, 1003, 1003, 1005, 1005, 1010, 1010, 1008, 1008, 1012, 1012, 1012, 1007, 1007, 1013, 1013, 1014, 1014, 1014, 1014, 1017, 1017, 1017, 1018, 1018, 1013, 1013, 1016, 1016, 1015, 1015, 1015, 1015, 1015, 1014, 1014, 1022, 1022, 1027, 1027, 1026, 1026, 1031, 1031, 
						1031, 1034, 1034, 1038, 1038, 1046, 1046, 1047, 1047, 1054, 1054, 1054, 1055, 1055, 1069, 1069, 1081, 1081, 1089, 1089, 1101, 1101, 1101, 1109, 1109, 1124, 1124, 1150, 1150, 1166, 1166, 1186, 1186, 1186, 1224, 1224, 1254, 1254, 1286, 1286, 1326, 1326, 1362, 1362, 1362, 1404, 1404, 1452, 1452, 1495, 1495, 1542, 1542, 1586, 1586, 1586, 1629, 1629, 1671, 1671, 1691, 1691, 1723, 1723, 1735, 1735, 1735, 1761, 1761, 1745, 1745, 1738, 1738, 1719, 1719, 1694, 1694, 1694, 1671, 1671, 1622, 1622, 1588, 1588, 1537, 1537, 1492, 1492, 1492, 1439, 1439, 1391, 1391, 1354, 1354, 1314, 1314, 1282, 1282, 1282, 1244, 1244, 1205, 1205, 1174, 1174, 1151, 1151, 1127, 1127, 1127, 1103, 1103, 1085, 1085, 1074, 1074, 1063, 1063, 1051, 1051, 1051, 1044, 1044, 1027, 1027, 1023, 1023, 1015, 1015, 1019, 1019, 1019, 1006, 1006, 
						1007, 1007, 1006, 1006, 999, 999, 999, 999, 999, 999, 999, 998, 998, 996, 996, 990, 990, 994, 994, 994, 991, 991, 989, 989, 988, 988, 988, 988, 988, 988, 988, 985, 985, 986, 986, 987, 987, 983, 983, 987, 987, 987, 985, 985, 983, 983, 986, 986, 988, 988, 994, 994, 994, 1008, 1008, 986, 986, 980, 980, 985, 985, 983, 983, 983, 983, 983, 983, 983, 983, 983, 980, 980, 975, 975, 975, 975, 975, 988, 988, 989, 989, 989, 989, 990, 990, 990, 992, 992, 993, 993, 999, 999, 991, 991, 1005, 1005, 1005, 1007, 1007, 1006, 1006, 1015, 1015, 1018, 1018, 1021, 1021, 1021, 1028, 1028, 1030, 1030, 1035, 1035, 1038, 1038, 1044, 1044, 
						1044, 1056, 1056, 1069, 1069, 1088, 1088, 1100, 1100, 1118, 1118, 1118, 1139, 1139, 1162, 1162, 1189, 1189, 1219, 1219, 1251, 1251, 1251, 1285, 1285, 1327, 1327, 1373, 1373, 1418, 1418, 1465, 1465, 1465, 1518, 1518, 1576, 1576, 1624, 1624, 1672, 1672, 1711, 1711, 1711, 1752, 1752, 1788, 1788, 1810, 1810, 1819, 1819, 1825, 1825, 1825, 1813, 1813, 1791, 1791, 1767, 1767, 1741, 1741, 1697, 1697, 1697, 1654, 1654, 1597, 1597, 1548, 1548, 1500, 1500, 1446, 1446, 1446, 1398, 1398, 1346, 1346, 1303, 1303, 1271, 1271, 1235, 1235, 1235, 1205, 1205, 1175, 1175, 1157, 1157, 1140, 1140, 1122, 1122, 1122, 1107, 1107, 1095, 1095, 1088, 1088, 1078, 1078, 1078, 1078, 1078, 1068, 1068, 1065, 1065, 1066, 1066, 1063, 1063, 1061, 1061, 1061, 
						1059, 1059, 1061, 1061, 1058, 1058, 1055, 1055, 1060, 1060, 1060, 1060, 1060, 1063, 1063, 1066, 1066, 1068, 1068, 1070, 1070, 1070, 1067, 1067, 1071, 1071, 1076, 1076, 1076, 1076, 1079, 1079, 1079, 1077, 1077, 1081, 1081, 1083, 1083, 1085, 1085, 1085, 1085, 1085, 1082, 1082, 1083, 1083, 1086, 1086, 1086, 1086, 1084, 1084, 1084, 1082, 1082, 1078, 1078, 1078, 1078, 1078, 1078, 1076, 1076, 1076, 1079, 1079, 1071, 1071, 1075, 1075, 1076, 1076, 1070, 1070, 1070, 1076, 1076, 1074, 1074, 1071, 1071, 1071, 1071, 1078, 1078, 1078, 1071, 1071, 1078, 1078, 1078, 1078, 1079, 1079, 1081, 1081, 1081, 1079, 1079, 1079, 1079, 1087, 1087, 1085, 1085, 1089, 1089, 1089, 1089, 1089, 
						1108, 1108, 1118, 1118, 1130, 1130, 1141, 1141, 1141, 1159, 1159, 1181, 1181, 1202, 1202, 1226, 1226, 1253, 1253, 1253, 1284, 1284, 1317, 1317, 1350, 1350, 1392, 1392, 1428, 1428, 1428, 1466, 1466, 1509, 1509, 1545, 1545, 1584, 1584, 1617, 1617, 1617, 1642, 1642, 1669, 1669, 1685, 1685, 1695, 1695, 1695, 1695, 1695, 1684, 1684, 1678, 1678, 1654, 1654, 1622, 1622, 1582, 1582, 1582, 1535, 1535, 1487, 1487, 1452, 1452, 1408, 1408, 1364, 1364, 1364, 1317, 1317, 1269, 1269, 1237, 1237, 1205, 1205, 1175, 1175, 1175, 1147, 1147, 1123, 1123, 1102, 1102, 1088, 1088, 1070, 1070, 1070, 1060, 1060, 1046, 1046, 1042, 1042, 1038, 1038, 1030, 1030, 1030, 1018, 1018, 1012, 1012, 1012, 1012, 999, 999, 998, 998, 998, 991, 991, 986, 986, 985, 985, 981, 981, 975, 975, 975, 969, 969, 961, 
						961, 954, 954, 946, 946, 930, 930, 930, 916, 916, 896, 896, 877, 877, 853, 853, 832, 832, 832, 797, 797, 762, 762, 726, 726, 690, 690, 653, 653, 653, 615, 615, 572, 572, 535, 535, 498, 498, 469, 469, 469, 431, 431, 398, 398, 378, 378, 353, 353, 333, 333, 333, 308, 308	
					};
					// The demo result is built by hand: the fixed buffer, an active flag, demo
					// settings and four objects with known peak and trough bounds.
					analysisResult.sampleBuffer = sampleBuffer;
					analysisResult.adcSampleActive = 1;
				
					analysisResult.settings = new AnalysisSettings(true);
					analysisResult.settings.stickLength = 120;
					analysisResult.settings.peakCheckHeightThreshold = 200;
					analysisResult.settings.peakCheckWidth = 6.0f;
					analysisResult.settings.peakTolerance = 200;
					analysisResult.settings.sideObjectThreshold = 150;
					analysisResult.settings.stickRelativeThreshold = 100;
					analysisResult.settings.troughCheckHeightThreshold = 200;
					analysisResult.settings.troughCheckWidth = 6.0f;
					analysisResult.settings.troughTolerance = 150;
					analysisResult.settings.objectSettingsList[0].materialIndex = 0;
					analysisResult.settings.objectSettingsList[0].stdPhase = 15.71f;
					analysisResult.settings.objectSettingsList[1].materialIndex = 0;
					analysisResult.settings.objectSettingsList[1].stdPhase = 44.95f;
					analysisResult.settings.objectSettingsList[2].materialIndex = 0;
					analysisResult.settings.objectSettingsList[2].stdPhase = 73.94f;
					analysisResult.settings.objectSettingsList[3].materialIndex = 0;
					analysisResult.settings.objectSettingsList[3].stdPhase = 103.3f;
					analysisResult.settings.materialSettingsList.get(0).stdWidth = 3.81f;
					analysisResult.settings.materialSettingsList.get(0).stdHighValue = 1772;
					analysisResult.settings.materialSettingsList.get(0).stdLowValue = 1208;
					analysisResult.settings.materialSettingsList.get(0).phaseTolerance = 2.0f;
					
					AnalysisResult.Object o1 = new AnalysisResult.Object();
					o1.highValue = 1788;
					o1.lowValue = 1155;
					o1.phase = 15.59f;
					o1.width = 3.68f;
					o1.peakStart = 112;
					o1.peakEnd = 142;
					o1.troughStart = 89;
					o1.troughEnd = 165;
					analysisResult.objectList.add(o1);

					o1 = new AnalysisResult.Object();
					o1.highValue = 1761;
					o1.lowValue = 1168;
					o1.phase = 45.56f;
					o1.width = 3.68f;
					o1.peakStart = 356;
					o1.peakEnd = 386;
					o1.troughStart = 336;
					o1.troughEnd = 409;
					analysisResult.objectList.add(o1);

					o1 = new AnalysisResult.Object();
					o1.highValue = 1825;
					o1.lowValue = 1183;
					o1.phase = 74.92f;
					o1.width = 3.43f;
					o1.peakStart = 596;
					o1.peakEnd = 624;
					o1.troughStart = 571;
					o1.troughEnd = 645;
					analysisResult.objectList.add(o1);

					o1 = new AnalysisResult.Object();
					o1.highValue = 1695;
					o1.lowValue = 1200;
					o1.phase = 103.05f;
					o1.width = 3.93f;
					o1.peakStart = 823;
					o1.peakEnd = 855;
					o1.troughStart = 806;
					o1.troughEnd = 873;
					analysisResult.objectList.add(o1);
					analysisResult.settings = GlobalData.currentAnalysisSettings;
					analysisResult.timeStamp = System.currentTimeMillis();
				
					// calculate() runs on the hand-built result before it is published.
					analysisResult.calculate();
					
					// The locked result is a clone, so later changes to the current result do not
					// reach it; continue then skips the SPI exchange and leaves isFirstRun
					// unchanged.
					GlobalData.lockedAnalysisResult = (AnalysisResult)analysisResult.clone();
					GlobalData.currentAnalysisResult = analysisResult;
					continue;
				}
				
				
				// Rewinds so each frame overwrites the previous one from the start of the buffer.
				adcBufferWrite.byteBuffer.position(0);
				
				// Placeholder for the frame length, filled in after the tail is prepared. Every
				// record that follows is tag, byte length, value.
				adcBufferWrite.putShort(0);
				adcBufferWrite.putShort(STICK_GLOBAL_SETTINGS_USE_STICK_SENSOR);
				adcBufferWrite.putShort(1);
				
				// One-byte value, as its length record of 1 declares; the other global settings
				// are two-byte shorts.
				adcBufferWrite.putByte(GlobalData.useStickSensor ? (byte)1 : 0);
				adcBufferWrite.putShort(STICK_GLOBAL_SETTINGS_RUNNING_EXPIRED_DURATION);
				adcBufferWrite.putShort(2);
				// compareTo equal to 0 means the product id strings match.
				if (GlobalData.esyProductId.compareTo(GlobalConst.PRODUCT_ID_EXT_ANALYZER) == 0 && GlobalData.esyServoSystemType == GlobalConst.SERVO_TYPE_NONE) {
					adcBufferWrite.putShort(ADC_SAMPLE_ACTIVE_VALID_TERM_WITHOUT_SERVO);
				} else {
					adcBufferWrite.putShort(ADC_SAMPLE_ACTIVE_VALID_TERM);
				}
				
				adcBufferWrite.putShort(STICK_GLOBAL_SETTINGS_IDLE_REFRESH_INTERVAL);
				adcBufferWrite.putShort(2);
				adcBufferWrite.putShort(GlobalData.refreshInterval);
				
				adcBufferWrite.putShort(STICK_GLOBAL_SETTINGS_STICK_REJECT_MIN_DURATION);
				adcBufferWrite.putShort(2);
				adcBufferWrite.putShort(activeSettings.rejectMinDuration);
				
				adcBufferWrite.putShort(STICK_GLOBAL_SETTINGS_STICK_REJECT_RODS);
				adcBufferWrite.putShort(2);
				// With rejection switched off the device gets 0 rods, whatever the settings hold.
				adcBufferWrite.putShort(GlobalData.rejectEnabled ? activeSettings.rejectRods : 0);
				
				adcBufferWrite.putShort(STICK_GLOBAL_SETTINGS_STICK_REJECT_TRIGGER_FACTOR);
				adcBufferWrite.putShort(2);
				// Factors go out as hundredths in a short, with the fraction cut off: 0.75 is sent
				// as 75 and 0.757 also as 75.
				adcBufferWrite.putShort((int)(activeSettings.rejectTriggerFactor * 100));
				
				adcBufferWrite.putShort(STICK_GLOBAL_SETTINGS_STICK_REJECT_DURATION_FACTOR);
				adcBufferWrite.putShort(2);
				adcBufferWrite.putShort((int)(activeSettings.rejectDurationFactor * 100));
				
				adcBufferWrite.putShort(STICK_GLOBAL_SETTINGS_STICK_REJECT_IMMEDIATE);
				adcBufferWrite.putShort(2);
				adcBufferWrite.putShort(rejectTemp ? 1 : 0);
				
				adcBufferWrite.putShort(STICK_GLOBAL_SETTINGS_STICK_REJECT_FORCE_ENABLE);
				adcBufferWrite.putShort(1);
				// Set to 1 when ARD rejection is enabled and ARD is not idle, or while calibration
				// sticks remain, so rejection is forced during calibration.
				adcBufferWrite.putByte(((activeSettings.ardRejectEnabled && GlobalData.ardState != GlobalConst.ARD_STATE_IDLE) || calibrationStickRemain > 0) ? (byte)1 : 0);
				
				adcBufferWrite.putShort(STICK_GLOBAL_SETTINGS_STICK_REJECT_DURATION_ON_STARTUP);
				adcBufferWrite.putShort(2);
				adcBufferWrite.putShort(activeSettings.rejectDurationOnStartup);
				
				adcBufferWrite.putShort(STICK_GLOBAL_SETTINGS_STICK_REJECT_ON_THE_FIRST_VALID_STICK);
				adcBufferWrite.putShort(2);
				adcBufferWrite.putShort(activeSettings.rejectStickStart);
				
				adcBufferWrite.putShort(STICK_GLOBAL_SETTINGS_STICK_SAMPLE_COUNT_BIAS);
				adcBufferWrite.putShort(2);
				// A zero resolution sends 0 and so avoids both the division result and the modulo
				// by zero. Otherwise, with adjustment 10, resolution 1000, stick length 120 and
				// sample factor 1: 10 * 1000 / 120 / 1 is 83, and 83 % 1000 sends 83.
				if (activeSettings.stdEncoderResolution != 0) {
					adcBufferWrite.putShort( (int)(activeSettings.sampleOrgAdjustment * activeSettings.stdEncoderResolution / activeSettings.stickLength / activeSettings.sampleFactor) % activeSettings.stdEncoderResolution);
				} else {
					adcBufferWrite.putShort(0);
				}
				
				adcBufferWrite.putShort(STICK_GLOBAL_SETTINGS_STICK_REJECT_RODS_DELAYED);
				adcBufferWrite.putShort(2);
				// The lead is subtracted only when it fits, so the value never goes negative:
				// delayed 5 with lead 2 sends 3, delayed 1 with lead 2 sends 1.
				if (activeSettings.rejectRodsDelayed >= activeSettings.rejectRodsDelayedAhead) {
					adcBufferWrite.putShort(activeSettings.rejectRodsDelayed - activeSettings.rejectRodsDelayedAhead);
				} else {
					adcBufferWrite.putShort(activeSettings.rejectRodsDelayed);
				}
				
				adcBufferWrite.putShort(STICK_GLOBAL_SETTINGS_STICK_REJECT_RODS_DELAYED_ON_EXTERNAL_ALERT);
				adcBufferWrite.putShort(2);
				adcBufferWrite.putShort(activeSettings.rejectRodsDelayedOnExternalAlert);
				
				adcBufferWrite.putShort(STICK_GLOBAL_SETTINGS_STICK_REJECT_RODS_ON_EXTREME_LOW_VALUE);
				adcBufferWrite.putShort(2);
				adcBufferWrite.putShort(activeSettings.rejectRodsOnExtremeLowValue);
				
				adcBufferWrite.putShort(STICK_GLOBAL_SETTINGS_STICK_REJECT_RODS_DELAYED_ON_EXTREME_LOW_VALUE);
				adcBufferWrite.putShort(2);
				// Same clamp as for the plain delay, with the lead used for extreme low values
				// instead.
				if (activeSettings.rejectRodsDelayed >= activeSettings.rejectRodsDelayedAheadOnExtremeLowValue) {
					adcBufferWrite.putShort(activeSettings.rejectRodsDelayed - activeSettings.rejectRodsDelayedAheadOnExtremeLowValue);
				} else {
					adcBufferWrite.putShort(activeSettings.rejectRodsDelayed);
				}
				
				adcBufferWrite.putShort(STICK_GLOBAL_SETTINGS_STICK_REJECT_THRESHOLD_ON_MISPLACED_OBJECT);
				adcBufferWrite.putShort(2);
				adcBufferWrite.putShort(activeSettings.rejectionThresholdOnMisplacedObject);
				
				// The settings object appends its own records after the global ones and before the
				// END marker.
				activeSettings.writeBuffer(adcBufferWrite);
				
				// An END tag with length 0 closes the settings records.
				adcBufferWrite.putShort(STICK_GLOBAL_SETTINGS_END);
				adcBufferWrite.putShort(0);
				
				adcBufferWrite.prepareTail();
				
				// Back-fills the placeholder at offset 0 with the frame length after prepareTail;
				// a frame ending at byte 250 starts with 250. The position is then restored.
				int posOld = adcBufferWrite.byteBuffer.position();
				adcBufferWrite.byteBuffer.position(0);
				adcBufferWrite.putShort(posOld);
				adcBufferWrite.byteBuffer.position(posOld);
				
				
				long timeStart = System.currentTimeMillis();

				// One full-duplex transfer sends the frame and fills bufferRead with the device's
				// reply.
				spiDevice.transfer();
				// The reply is decoded little-endian; every getShort and getInt below depends on
				// that order.
				ByteBuffer byteBuffer = ByteBuffer.wrap(spiDevice.bufferRead);
				byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
				
				OutputData mcuOutputData = new OutputData();
				
				// Set by an empty header, by any decode exception, by a failed mean, or by a frame
				// with no sample count; when set, nothing from this frame is published.
				boolean dataUnavailable = false;
				int cmd = -1;
				int dataLength = 0;
				OutputData outputDataTemp;
				// Sum of every decoded sample, used afterwards for the mean density.
				long sampleValAccumulation = 0;
				// Reads records until the END tag. Known tags are read with their own fixed types;
				// the length field is used only to skip tags this switch does not handle.
				while (cmd != STICK_RESULT_END) {
					try {
						cmd = byteBuffer.getShort();


						int subLength = byteBuffer.getShort();
						
						switch (cmd) {
						case 0:
							// An empty header means the frame is unusable.
							cmd = STICK_RESULT_END;
							dataUnavailable = true;
							break;
						case STICK_RESULT_ALERT:
							analysisResult.alert = byteBuffer.getShort();

							break;
						case STICK_RESULT_SAMPLE_BUFFER:
							// Reads as many shorts as the array from the SAMPLE_COUNT_CAPPED
							// record holds, so that record has to come first in the reply.
							for (short i = 0; i < analysisResult.sampleBuffer.length; i++) {
								analysisResult.sampleBuffer[i] = byteBuffer.getShort();
								sampleValAccumulation += analysisResult.sampleBuffer[i];
							}
							break;
						case STICK_RESULT_MCU_PROGRAM_VERSION:
							analysisResult.mcuProgramVersion = byteBuffer.getInt();
							break;
						case STICK_RESULT_STICK_START:
							analysisResult.stickStart = byteBuffer.getInt();
							break;
						case STICK_RESULT_SAMPLE_COUNT:
							analysisResult.sampleCount = byteBuffer.getInt();
							break;
						case STICK_RESULT_SAMPLE_COUNT_CAPPED:
							// A count of 900 is clipped to 700 and a 700-element array is
							// allocated; a count of 0 leaves dataLength at 0, and the frame is
							// then discarded.
							dataLength = byteBuffer.getShort();
							if (dataLength > ADC_DATA_LENGTH_MAX) {
								dataLength = ADC_DATA_LENGTH_MAX;
							}
							analysisResult.sampleBuffer = new int[dataLength];
							break;
						case STICK_RESULT_GAP_COUNT:
							analysisResult.gapCount = byteBuffer.getShort();
							break;
						case STICK_RESULT_ANALYSIS_TIME:
							analysisResult.analysisTime = byteBuffer.getShort();
							break;
						case STICK_RESULT_SAMPLE_ACTIVE:
							analysisResult.adcSampleActive = byteBuffer.get();
							break;
						case STICK_RESULT_SAMPLE_TIME:
							analysisResult.sampleTime = byteBuffer.getInt();
							break;
						case STICK_RESULT_SAMPLE_INTERVAL:
							analysisResult.sampleInterval = byteBuffer.getInt();
							break;
						case STICK_RESULT_OBJECT_START:
						{
							AnalysisResult.Object object = new AnalysisResult.Object();
							// Each OBJECT_START adds one object in reply order; the ARD and
							// calibration code later pairs objects with object settings by index.
							object.decode(byteBuffer);
							analysisResult.objectList.add(object);
							break;
						}
						case STICK_OUTPUT_START:
							// The device's counters are cumulative; only the increase since the
							// last frame is merged into the current totals.
							mcuOutputData.decode(byteBuffer);
						
							// The clone becomes the increment, while the undecoded snapshot is
							// kept as the baseline for the next frame.
							outputDataTemp = (OutputData)mcuOutputData.clone();
							synchronized (GlobalData.lock) {
								// On the first frame, or when output jumps by 300 or more, the
								// copy is subtracted from itself instead of from the previous
								// snapshot. When output falls below the last value, the full
								// snapshot is merged unchanged.
								if (isFirstRun || outputDataTemp.output >= GlobalData.lastMcuOutputData.output + 300) {
									outputDataTemp.substract(outputDataTemp);
								} else {
									if (outputDataTemp.output >= GlobalData.lastMcuOutputData.output) {
										outputDataTemp.substract(GlobalData.lastMcuOutputData);
									}
								}
								
								GlobalData.lastMcuOutputData = mcuOutputData;

								GlobalData.currentOutputData.merge(outputDataTemp);
							}
							break;
						default:
							// Unknown tags are skipped by their declared byte length, which keeps
							// the decoder aligned with newer device records.
							byteBuffer.position(byteBuffer.position() + subLength);
						}
						
						
					} catch (Exception e) {
						// Any decode failure, such as reading past the buffer end, drops the whole
						// frame and leaves the loop.
						e.printStackTrace();
						dataUnavailable = true;
						break;
					}
				}
				if (!dataUnavailable) {
					try {
						// Mean sample value: 700 samples summing 700000 give 1000. An empty buffer
						// sums to 0, so no division takes place.
						if (sampleValAccumulation > 0) {
							analysisResult.curDensity = (int)(sampleValAccumulation / analysisResult.sampleBuffer.length);
						}
					} catch (Exception e) {
						e.printStackTrace();
						dataUnavailable = true;
					}
				}
				// A reply without a usable sample count is treated as no data, even when other
				// records were decoded.
				if (dataLength == 0) {
					dataUnavailable = true;
				}
				
				if (!dataUnavailable) {
					analysisResult.timeStamp = System.currentTimeMillis();
					
					boolean calibrationEnd = false;
					// Calibration, alerts, ARD and recording run only for frames the device marks
					// as sample-active.
					if (analysisResult.adcSampleActive == 1) {
						// On the internal analyzer an encoder error starts a blinking PWM on the
						// encoder alert output only when its queue is empty, so repeated errors do
						// not stack events. Any other alert state drives the output off.
						if (GlobalData.esyProductId.compareTo(GlobalConst.PRODUCT_ID_INT_ANALYZER) == 0) {
							if (analysisResult.alert == Alert.TYPE_ENCODER_ERR) {
								synchronized (GlobalData.gpioOutAlertEncoder.eventQueue) {
									if (GlobalData.gpioOutAlertEncoder.eventQueue.isEmpty()) {
										GlobalData.gpioOutAlertEncoder.pushEvent(new EsyGpioOut.GpioOutEventPwm(1000, 2000, true), true);
									}
								}
							} else {
								GlobalData.gpioOutAlertEncoder.pushEvent(new EsyGpioOut.GpioEventOutGpio(false), true);
							}
						}
						// During calibration each result folds into a running mean, new = (old * n
						// + sample) / (n + 1). With old 1700, n 3 and sample 1780 that is (5100 +
						// 1780) / 4 = 1720.
						if (calibrationStickRemain > 0) {
							if (GlobalData.esyProductId.compareTo(GlobalConst.PRODUCT_ID_INT_ANALYZER) != 0) {
								// The internal analyzer keeps its encoder resolution; only other
								// products average the measured sample count into it.
								GlobalData.calibrationSettings.stdEncoderResolution = (GlobalData.calibrationSettings.stdEncoderResolution * GlobalData.actualCalibrationAmount + analysisResult.sampleCount) / (GlobalData.actualCalibrationAmount + 1);
							}

							// Stops at the fewer of the found objects and OBJECT_SETTINGS_MAX, and
							// at the first object setting whose material index is -1.
							for (int objCount = 0; objCount < Math.min(analysisResult.objectList.size(), AnalysisSettings.OBJECT_SETTINGS_MAX); objCount++) {
								if (analysisResult.settings.objectSettingsList[objCount].materialIndex == -1) {
									break;
								}
								AnalysisSettings.MaterialSettings currentMaterialSettings = GlobalData.calibrationSettings.materialSettingsList.get(analysisResult.settings.objectSettingsList[objCount].materialIndex);
								currentMaterialSettings.stdHighValue = (currentMaterialSettings.stdHighValue * GlobalData.actualCalibrationAmount + analysisResult.objectList.get(objCount).highValue) / (GlobalData.actualCalibrationAmount + 1);
								currentMaterialSettings.stdLowValue = (currentMaterialSettings.stdLowValue * GlobalData.actualCalibrationAmount + analysisResult.objectList.get(objCount).lowValue) / (GlobalData.actualCalibrationAmount + 1);
								currentMaterialSettings.stdWidth = (currentMaterialSettings.stdWidth * GlobalData.actualCalibrationAmount + analysisResult.objectList.get(objCount).width) / (GlobalData.actualCalibrationAmount + 1);
								GlobalData.calibrationSettings.objectSettingsList[objCount].stdPhase = (GlobalData.calibrationSettings.objectSettingsList[objCount].stdPhase * GlobalData.actualCalibrationAmount + analysisResult.objectList.get(objCount).phase) / (GlobalData.actualCalibrationAmount + 1);
							}
						} else if (analysisResult.alert != Alert.TYPE_NONE) {
							// Alerts are logged only outside calibration; a calibration stick with
							// an alert is not recorded as one.
							Alert alert = new Alert(analysisResult.alert, analysisResult.timeStamp);
							alert.setResult(analysisResult);
							Alert.addAlert(alert);
						}

						if (analysisResult.alert != Alert.TYPE_NONE) {
							// On the external analyzer the stop indicator is pulsed at most once
							// per 2000 ms; further alerts before that time are ignored for the
							// indicator.
							if (GlobalData.esyProductId.compareTo(GlobalConst.PRODUCT_ID_EXT_ANALYZER) == 0 && System.currentTimeMillis() >= GlobalData.stopIndicatorAlertExpiredTime) {
								GlobalData.gpioOutServoStopIndicator.pushEvent(new EsyGpioOut.GpioOutEventPwm(1000, 2000, false), false);
								if (!GlobalData.isServoRunning) {
									GlobalData.gpioOutServoStopIndicator.pushEvent(new EsyGpioOut.GpioEventOutGpio(true), false);
								}
								GlobalData.stopIndicatorAlertExpiredTime = System.currentTimeMillis() + 2000;
							}
						}

						// ARD state machine. Idle waits for a misplaced-object alert, sampling
						// counts consecutive deviations of one sign, and comparing checks the
						// result after a correction. The counter tempArdParam carries the sign of
						// the deviation.
						if (GlobalData.ardState == GlobalConst.ARD_STATE_IDLE) {
							if ((activeSettings.ardEnabled && analysisResult.alert == Alert.TYPE_MISPLACED_OBJECT)) {
								float deviationOffset = analysisResult.getPhaseDeviation();
								// True for any nonzero deviation and false for 0 or NaN, which
								// makes no comparison true.
								if (deviationOffset > 0 || deviationOffset < 0) {
									GlobalData.tempArdParam = deviationOffset > 0 ? 1 : -1;
									GlobalData.ardState = GlobalConst.ARD_STATE_SAMPLING;
								}
							}
						} else if (GlobalData.ardState == GlobalConst.ARD_STATE_SAMPLING) {
							// The step distance divides the correction below, so a zero distance
							// or a disabled ARD drops back to idle.
							if (activeSettings.ardEnabled && activeSettings.ardDistancePerStep > 0) {
								float deviationOffset = analysisResult.getPhaseDeviation();
								if (deviationOffset > 0 && GlobalData.tempArdParam > 0) {
									GlobalData.tempArdParam++;
								} else if (deviationOffset < 0 && GlobalData.tempArdParam < 0) {
									GlobalData.tempArdParam--;
								} else {
									GlobalData.ardState = GlobalConst.ARD_STATE_IDLE;
									GlobalData.tempArdParam = 0;
									GlobalData.curArdTimes = 0;
								}

								// With ardCompareNum 3, three same-sign deviations in a row
								// trigger a correction. A deviation of 0.6 with 20 per step sends
								// 1000 * 0.6 / 20 = 30 steps.
								if (GlobalData.tempArdParam != 0 && Math.abs(GlobalData.tempArdParam) >= activeSettings.ardCompareNum) {
									GlobalData.tempArdParam = 0;
									GlobalData.ard( (int)(1000 * deviationOffset / activeSettings.ardDistancePerStep), activeSettings);
								}
							} else {
								GlobalData.ardState = GlobalConst.ARD_STATE_IDLE;
								GlobalData.tempArdParam = 0;
								GlobalData.curArdTimes = 0;
							}
						} else if (GlobalData.ardState == GlobalConst.ARD_STATE_COMPARING) {
							// Skips the set number of frames after a correction before the result
							// is judged.
							if (GlobalData.ardCompareSkipRemain > 0) {
								GlobalData.ardCompareSkipRemain--;
							} else {
								if (activeSettings.ardEnabled && activeSettings.ardDistancePerStep > 0) {
									float deviationOffset = analysisResult.getPhaseDeviation();
									AnalysisSettings.MaterialSettings currentMaterialSettings = activeSettings.materialSettingsList.get(activeSettings.curMaterialIndex);
									// The sign is compared with the last correction's direction in
									// curArdTimes, not with the counter. A deviation beyond
									// tolerance on the opposite side counts as an ARD failure;
									// anything else ends the comparison.
									if (deviationOffset > 0 && GlobalData.curArdTimes > 0) {
										GlobalData.tempArdParam++;
									} else if (deviationOffset < 0 && GlobalData.curArdTimes < 0) {
										GlobalData.tempArdParam--;
									} else if (deviationOffset > currentMaterialSettings.phaseTolerance && GlobalData.curArdTimes < 0 ||
											deviationOffset < -currentMaterialSettings.phaseTolerance && GlobalData.curArdTimes > 0) {
										// A failure raises an ARD error and disables ARD both in
										// this frame's snapshot and in the shared settings.
										Alert.addAlert(Alert.TYPE_ARD_ERROR);
										GlobalData.ardState = GlobalConst.ARD_STATE_IDLE;
										GlobalData.tempArdParam = 0;
										GlobalData.curArdTimes = 0;
										activeSettings.ardEnabled = false;
										// The next frame clones the current settings, so ARD is
										// switched off there too.
										synchronized (GlobalData.lock) {
											GlobalData.currentAnalysisSettings.ardEnabled = false;
										}
									} else {
										GlobalData.ardState = GlobalConst.ARD_STATE_IDLE;
										GlobalData.tempArdParam = 0;
									}

									if (GlobalData.tempArdParam != 0 && Math.abs(GlobalData.tempArdParam) >= activeSettings.ardCompareNum) {
										GlobalData.tempArdParam = 0;
										GlobalData.ard((int)(1000 * deviationOffset / activeSettings.ardDistancePerStep), activeSettings);
									}
								} else {
									GlobalData.ardState = GlobalConst.ARD_STATE_IDLE;
									GlobalData.tempArdParam = 0;
									GlobalData.curArdTimes = 0;
								}
							}
						}

						// At 1000 records saveResultRecord runs before the new result is appended;
						// the list lock keeps this away from other users of the list.
						if (GlobalData.recordDataEnable) {
							synchronized (GlobalData.recordAnalysisResultList) {
								if (GlobalData.recordAnalysisResultList.size() >= 1000) {
									GlobalData.saveResultRecord();
								}
								GlobalData.recordAnalysisResultList.add(analysisResult);
							}
						}

						// Counts the finished calibration stick; the calibration reaches its end
						// when the remaining count hits zero.
						if (calibrationStickRemain > 0) {
							GlobalData.actualCalibrationAmount ++;
							GlobalData.calibrationStickRemain--;

							if (GlobalData.calibrationStickRemain <= 0) {
								GlobalData.calibrationStickRemain = 0;
								calibrationEnd = true;
								synchronized (GlobalData.lock) {
									GlobalData.currentAnalysisSettings = GlobalData.calibrationSettings;
									// When std phase calibration is disabled, the averaged phases
									// are replaced by the values held in tempStdPhaseArray, so
									// only material values and resolution change.
									if (!GlobalData.currentAnalysisSettings.calibrationStdPhaseEnable){
										for (int objCount = 0; objCount < AnalysisSettings.OBJECT_SETTINGS_MAX; objCount++) {
											GlobalData.currentAnalysisSettings.objectSettingsList[objCount].stdPhase = GlobalData.tempStdPhaseArray[objCount];
										}
									}
								}
								// Saving is posted to the UI thread, and this worker carries on
								// without waiting for it.
								EsyUtils.app.runOnUiThread(() -> GlobalData.saveCurrentSettings());
							}
						}
						
					}

					// Published only when calibration just ended, the refresh interval has passed,
					// there is no previous result, or the active flag changed since the last
					// publish. A change in activity is therefore shown at once.
					if (analysisResult.sampleBuffer != null &&
							(calibrationEnd || (System.currentTimeMillis() - GlobalData.lastRefreshTime >= GlobalData.refreshInterval ||
									GlobalData.lastAnalysisResult == null || GlobalData.lastAnalysisResult.adcSampleActive != analysisResult.adcSampleActive))) {
						// With auto-lock on, inactive results never replace the shown result, so
						// the last active stick stays on screen.
						if (!GlobalData.autoLockData || analysisResult.adcSampleActive != 0) {
							GlobalData.lastAnalysisResult = GlobalData.currentAnalysisResult;
							GlobalData.currentAnalysisResult = analysisResult;
						}

						// Listeners are called for active results, and for inactive ones only
						// after sampleActiveExpiredTime.
						if (analysisResult.adcSampleActive == 1 || System.currentTimeMillis() >= GlobalData.sampleActiveExpiredTime) {
							dispatchAnalysisResult();
						}

						if (calibrationEnd) {
							calibrationEnd();
						}

						GlobalData.lastRefreshTime = System.currentTimeMillis();
					}

				}
				
				// Cleared after every real exchange, including discarded ones, so only the first
				// reply is kept out of the output delta.
				isFirstRun = false;
				
			}
			
		}
		).start();
	}
	
	/**
	 * Adding the same listener twice has no effect; equality is that of indexOf.
	 */
	public void addAnalysisResultAvailableListener(OnAnalysisResultAvailableListener onAnalysisResultAvailableListener) {
		synchronized (onAnalysisResultAvailableListenerList) {
			if (onAnalysisResultAvailableListenerList.indexOf(onAnalysisResultAvailableListener) == -1) {
				onAnalysisResultAvailableListenerList.add(onAnalysisResultAvailableListener);
			}
		}
	}
	/**
	 * Removing a listener that is not registered does nothing.
	 */
	public void removeAnalysisResultAvailableListener(OnAnalysisResultAvailableListener onAnalysisResultAvailableListener) {
		synchronized (onAnalysisResultAvailableListenerList) {
			onAnalysisResultAvailableListenerList.remove(onAnalysisResultAvailableListener);
		}
	}
	
	public void addCalibrationEndListener(OnCalibrationEndListener onCalibrationEndListener) {
		synchronized (onCalibrationEndListenerList) {
			if (onCalibrationEndListenerList.indexOf(onCalibrationEndListener) == -1) {
				onCalibrationEndListenerList.add(onCalibrationEndListener);
			}
		}
	}
	public void removeCalibrationEndListener(OnCalibrationEndListener onCalibrationEndListener) {
		synchronized (onCalibrationEndListenerList) {
			onCalibrationEndListenerList.remove(onCalibrationEndListener);
		}
	}
	
	public interface OnAnalysisResultAvailableListener {
		void onAnalysisResultAvailable();
	}
	
	public interface OnCalibrationEndListener {
		void onCalibrationEnd();
	}
	
	/**
	 * Wakes the worker waiting on the queue; one notify is enough because a single worker consumes
	 * it.
	 */
	public void addEvent(Event event) {
		synchronized (eventQueue) {
			eventQueue.add(event);
			eventQueue.notify();
		}
	}
	
	/**
	 * Runs on the worker thread while it holds the list lock. A callback that adds or removes a
	 * listener would change the list during iteration, and a slow one delays the next frame.
	 */
	public void dispatchAnalysisResult() {
		synchronized (onAnalysisResultAvailableListenerList) {
			for (OnAnalysisResultAvailableListener onAnalysisResultAvailableListener : onAnalysisResultAvailableListenerList) {
				onAnalysisResultAvailableListener.onAnalysisResultAvailable();
			}
		}
	}
	
	/**
	 * Called on the worker once, in the frame whose stick completes the calibration, under the
	 * same locking rules as dispatchAnalysisResult.
	 */
	public void calibrationEnd() {
		synchronized (onCalibrationEndListenerList) {
			for (OnCalibrationEndListener onCalibrationEndListener : onCalibrationEndListenerList) {
				onCalibrationEndListener.onCalibrationEnd();
			}
		}
	}
	
	/**
	 * Queues an end-type event, which wakes the worker for one more pass; the loop condition
	 * itself reads GlobalData.isRunning.
	 */
	public void close() {
		addEvent(new Event(Event.TYPE_END));
	}

	/**
	 * A queued item; the worker loop takes one per frame and does not read the param.
	 */
	public final static class Event {
		public static final int TYPE_DATA_READY = 1;
		public static final int TYPE_END = 2;

		public int type;
		public String param;

		public Event(int type, String param) {
			this.type = type;
			this.param = param;
		}
		/**
		 * Leaves param null.
		 */
		public Event(int type) {
			this.type = type;
		}
	}
}
