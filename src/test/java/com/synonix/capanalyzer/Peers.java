package com.synonix.capanalyzer;

import static org.junit.Assert.assertTrue;

import com.google.android.things.pio.Wire;
import com.synonix.launcher.Launcher;
import com.synonix.lib.EsyModbusAsciiBuf;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

/**
 * Plays the Modbus ASCII peers on the UARTs (reply frames, what the app wrote) and waits for what
 * the app's threads do.
 */
class Peers {
    /** A reply frame: ':', unit, function, the data bytes, LRC, CR LF. */
    static byte[] frame(int unit, int function, int... data) {
        EsyModbusAsciiBuf buf = EsyModbusAsciiBuf.create(256);
        buf.prepareHeader((byte) ':', unit, function);
        for (int b : data) {
            buf.putByte(b);
        }
        buf.prepareTail();
        return Arrays.copyOf(buf.buffer, buf.byteBuffer.position());
    }

    static List<String> sent(String uart) {
        return Wire.sent(uart).stream().map(f -> new String(f, StandardCharsets.US_ASCII)).collect(Collectors.toList());
    }

    static long count(String uart, String prefix) {
        return sent(uart).stream().filter(f -> f.startsWith(prefix)).count();
    }

    /** Runs the app until condition holds, at most ms. */
    static void waitFor(long ms, BooleanSupplier condition) {
        for (long t = 0; t < ms && !condition.getAsBoolean(); t += 100) {
            Launcher.run(100);
        }
        assertTrue(condition.getAsBoolean());
    }

    static boolean hasAlert(int category) {
        synchronized (com.synonix.capanalyzer.data.GlobalData.lock) {
            return com.synonix.capanalyzer.data.GlobalData.alertList.stream().anyMatch(a -> a.category == category);
        }
    }
}
