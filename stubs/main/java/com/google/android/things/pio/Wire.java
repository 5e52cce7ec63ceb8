// Stand-in for the Android Things API on this machine (no Pi here): the wire side. The peripherals
// that PeripheralManager opens live here, and a run or a test plays their peers through the static
// methods: input levels and edges, output level histories, UART and SPI answers, I2C registers,
// and the time and reboots that TimeManager and DeviceManager record. It answers only what was
// queued; the machine's own clock and power are never touched.
package com.google.android.things.pio;

import android.os.Handler;

import java.io.IOException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

public final class Wire {
    static final List<String> GPIO_NAMES = new ArrayList<>();
    static final List<String> SPI_NAMES = Arrays.asList("SPI0.0", "SPI0.1");
    static final List<String> I2C_NAMES = Collections.singletonList("I2C1");
    static final List<String> UART_NAMES = Arrays.asList("UART0", "USB1-1.2:1.0");

    static {
        for (int i = 2; i <= 27; i++) {
            GPIO_NAMES.add("BCM" + i);
        }
    }

    /**
     * Times (epoch ms) and time formats given to TimeManager, in order.
     */
    public static final List<Long> timesSet = new CopyOnWriteArrayList<>();
    public static final List<Integer> timeFormatsSet = new CopyOnWriteArrayList<>();
    /**
     * Calls of DeviceManager.reboot().
     */
    public static final AtomicInteger reboots = new AtomicInteger();

    private static boolean phone = Boolean.getBoolean("things.phone");
    private static final HashMap<String, Peer> open = new HashMap<>();
    private static final HashMap<String, Boolean> levels = new HashMap<>();
    private static final HashMap<String, List<Change>> histories = new HashMap<>();
    private static final HashMap<String, ArrayDeque<byte[]>> answers = new HashMap<>();
    private static final HashMap<String, List<Map.Entry<String, byte[]>>> requestAnswers = new HashMap<>();
    private static final HashMap<String, ArrayDeque<Byte>> arrived = new HashMap<>();
    private static final HashMap<String, List<byte[]>> sent = new HashMap<>();
    private static final HashMap<String, byte[]> registers = new HashMap<>();

    private Wire() {
    }

    /**
     * A change of an output's level: when (epoch ms) and the level on the wire (true = high).
     */
    public static final class Change {
        public final long time;
        public final boolean level;

        Change(long time, boolean level) {
            this.time = time;
            this.level = level;
        }

        @Override
        public String toString() {
            return time + (level ? ":high" : ":low");
        }
    }

    /**
     * True offers no pins and no buses (a phone); false, the default, offers the Pi's. The system
     * property "things.phone"=true sets it at first use and on reset().
     */
    public static synchronized void setPhone(boolean isPhone) {
        phone = isPhone;
    }

    /**
     * Clears levels, histories, queued answers, what was sent, registers and the time and reboot
     * records. Devices the app holds open stay open, with their callbacks.
     */
    public static synchronized void reset() {
        phone = Boolean.getBoolean("things.phone");
        levels.clear();
        histories.clear();
        answers.clear();
        requestAnswers.clear();
        arrived.clear();
        sent.clear();
        registers.clear();
        timesSet.clear();
        timeFormatsSet.clear();
        reboots.set(0);
    }

    /**
     * Puts the level (true = high) on an input pin. When it changes, the pin's callbacks get the
     * edge if it matches the pin's edge trigger type, counted on the value after the active type;
     * callbacks registered with a Handler are posted to it, the others run on this thread.
     */
    public static void setInput(String pin, boolean high) {
        List<Runnable> edges = new ArrayList<>();
        synchronized (Wire.class) {
            Boolean old = levels.put(pin, high);
            Peer peer = open.get(pin);
            if (!(peer instanceof Pin) || (old != null && old == high)) {
                return;
            }
            Pin p = (Pin) peer;
            boolean rising = high == (p.activeType == Gpio.ACTIVE_HIGH);
            if (p.direction != Gpio.DIRECTION_IN
                    || (p.edge != Gpio.EDGE_BOTH && p.edge != (rising ? Gpio.EDGE_RISING : Gpio.EDGE_FALLING))) {
                return;
            }
            for (Map.Entry<GpioCallback, Handler> e : p.callbacks.entrySet()) {
                GpioCallback callback = e.getKey();
                Handler handler = e.getValue();
                Runnable edge = () -> {
                    if (!callback.onGpioEdge(p)) {
                        p.unregisterGpioCallback(callback);
                    }
                };
                edges.add(handler == null ? edge : () -> handler.post(edge));
            }
        }
        for (Runnable edge : edges) {
            edge.run();
        }
    }

    /**
     * The level on the wire (true = high) of a pin, false if nothing set or drove it.
     */
    public static synchronized boolean level(String pin) {
        return Boolean.TRUE.equals(levels.get(pin));
    }

    /**
     * Every change of level an output drove, oldest first; the first entry is its initial level.
     */
    public static synchronized List<Change> history(String pin) {
        return new ArrayList<>(histories.getOrDefault(pin, Collections.emptyList()));
    }

    /**
     * Queues what the peer on UART or SPI device name answers: on a UART the bytes arrive for
     * read() after the app's next write; on SPI they fill rx of the next transfer (the rest is 0).
     */
    public static synchronized void answer(String name, byte[] bytes) {
        answers.computeIfAbsent(name, k -> new ArrayDeque<>()).add(bytes.clone());
    }

    /**
     * As answer(name, bytes), for the next write to UART name whose text starts with request (a
     * Modbus ASCII ":0103" answers only reads of unit 1); such answers are looked at first.
     */
    public static synchronized void answer(String name, String request, byte[] bytes) {
        requestAnswers.computeIfAbsent(name, k -> new ArrayList<>()).add(new java.util.AbstractMap.SimpleEntry<>(request, bytes.clone()));
    }

    /**
     * What the app wrote to UART device name, one entry per write, or sent in each SPI transfer.
     */
    public static synchronized List<byte[]> sent(String name) {
        return new ArrayList<>(sent.getOrDefault(name, Collections.emptyList()));
    }

    public static synchronized void setRegisters(String bus, int address, int reg, byte... values) {
        System.arraycopy(values, 0, registerMap(bus, address), reg, values.length);
    }

    public static synchronized byte[] registers(String bus, int address, int reg, int length) {
        return Arrays.copyOfRange(registerMap(bus, address), reg, reg + length);
    }

    static List<String> offered(List<String> names) {
        synchronized (Wire.class) {
            return phone ? new ArrayList<>() : new ArrayList<>(names);
        }
    }

    static <T extends Peer> T open(String name, List<String> names, T peer) throws IOException {
        synchronized (Wire.class) {
            if (phone || !names.contains(name)) {
                throw new IOException(name + " does not exist");
            }
            if (open.containsKey(peer.key)) {
                throw new IOException(peer.key + " is already in use");
            }
            open.put(peer.key, peer);
            return peer;
        }
    }

    private static byte[] registerMap(String bus, int address) {
        return registers.computeIfAbsent(bus + ":" + address, k -> new byte[256]);
    }

    abstract static class Peer {
        final String key;

        Peer(String key) {
            this.key = key;
        }

        public void close() {
            synchronized (Wire.class) {
                open.remove(key, this);
            }
        }
    }

    static final class Pin extends Peer implements Gpio {
        int direction = DIRECTION_IN;
        int activeType = ACTIVE_HIGH;
        int edge = EDGE_NONE;
        final LinkedHashMap<GpioCallback, Handler> callbacks = new LinkedHashMap<>();

        Pin(String name) {
            super(name);
        }

        @Override
        public String getName() {
            return key;
        }

        @Override
        public void setDirection(int direction) {
            synchronized (Wire.class) {
                this.direction = direction;
                if (direction != DIRECTION_IN) {
                    drive(direction == DIRECTION_OUT_INITIALLY_HIGH);
                }
            }
        }

        @Override
        public void setEdgeTriggerType(int type) {
            synchronized (Wire.class) {
                edge = type;
            }
        }

        @Override
        public void setActiveType(int activeType) {
            synchronized (Wire.class) {
                this.activeType = activeType;
            }
        }

        @Override
        public void setValue(boolean value) {
            synchronized (Wire.class) {
                drive(value == (activeType == ACTIVE_HIGH));
            }
        }

        @Override
        public boolean getValue() {
            synchronized (Wire.class) {
                return level(key) == (activeType == ACTIVE_HIGH);
            }
        }

        @Override
        public void registerGpioCallback(GpioCallback callback) {
            registerGpioCallback(null, callback);
        }

        @Override
        public void registerGpioCallback(Handler handler, GpioCallback callback) {
            synchronized (Wire.class) {
                callbacks.put(callback, handler);
            }
        }

        @Override
        public void unregisterGpioCallback(GpioCallback callback) {
            synchronized (Wire.class) {
                callbacks.remove(callback);
            }
        }

        @Override
        public void close() {
            synchronized (Wire.class) {
                callbacks.clear();
                super.close();
            }
        }

        /**
         * level is the wire's (true = high); "initially high" is high whatever the active type.
         */
        private void drive(boolean level) {
            Boolean old = levels.put(key, level);
            if (old == null || old != level) {
                histories.computeIfAbsent(key, k -> new ArrayList<>()).add(new Change(System.currentTimeMillis(), level));
            }
        }
    }

    static final class UartPeer extends Peer implements UartDevice {
        UartPeer(String name) {
            super(name);
        }

        @Override
        public void setBaudrate(int rate) {
        }

        @Override
        public void setParity(int mode) {
        }

        @Override
        public void setDataSize(int size) {
        }

        @Override
        public void setStopBits(int bits) {
        }

        /**
         * Drops the bytes that arrived and were not read; writes go out at once, so there is
         * nothing else to flush.
         */
        @Override
        public void flush(int direction) {
            synchronized (Wire.class) {
                arrived.remove(key);
            }
        }

        @Override
        public int read(byte[] buffer, int length) {
            synchronized (Wire.class) {
                ArrayDeque<Byte> in = arrived.getOrDefault(key, new ArrayDeque<>());
                int n = 0;
                while (n < length && !in.isEmpty()) {
                    buffer[n++] = in.poll();
                }
                return n;
            }
        }

        @Override
        public int write(byte[] buffer, int length) {
            synchronized (Wire.class) {
                sent.computeIfAbsent(key, k -> new ArrayList<>()).add(Arrays.copyOf(buffer, length));
                String request = new String(buffer, 0, length, java.nio.charset.StandardCharsets.US_ASCII);
                byte[] answer = null;
                for (Map.Entry<String, byte[]> e : requestAnswers.getOrDefault(key, new ArrayList<>())) {
                    if (request.startsWith(e.getKey())) {
                        answer = e.getValue();
                        requestAnswers.get(key).remove(e);
                        break;
                    }
                }
                if (answer == null) {
                    answer = answers.getOrDefault(key, new ArrayDeque<>()).poll();
                }
                if (answer != null) {
                    ArrayDeque<Byte> in = arrived.computeIfAbsent(key, k -> new ArrayDeque<>());
                    for (byte b : answer) {
                        in.add(b);
                    }
                }
                return length;
            }
        }
    }

    static final class SpiPeer extends Peer implements SpiDevice {
        SpiPeer(String name) {
            super(name);
        }

        @Override
        public void setFrequency(int frequencyHz) {
        }

        @Override
        public void setBitJustification(int justification) {
        }

        @Override
        public void setDelay(int delayUs) {
        }

        @Override
        public void setMode(int mode) {
        }

        @Override
        public void setBitsPerWord(int bitsPerWord) {
        }

        @Override
        public void transfer(byte[] txBuffer, byte[] rxBuffer, int length) {
            synchronized (Wire.class) {
                sent.computeIfAbsent(key, k -> new ArrayList<>()).add(Arrays.copyOf(txBuffer, length));
                byte[] answer = answers.getOrDefault(key, new ArrayDeque<>()).poll();
                Arrays.fill(rxBuffer, 0, length, (byte) 0);
                if (answer != null) {
                    System.arraycopy(answer, 0, rxBuffer, 0, Math.min(length, answer.length));
                }
            }
        }
    }

    static final class I2cPeer extends Peer implements I2cDevice {
        final String bus;
        final int address;

        I2cPeer(String bus, int address) {
            super(bus + ":" + address);
            this.bus = bus;
            this.address = address;
        }

        @Override
        public void readRegBuffer(int reg, byte[] buffer, int length) throws IOException {
            synchronized (Wire.class) {
                check(reg, length);
                System.arraycopy(registerMap(bus, address), reg, buffer, 0, length);
            }
        }

        @Override
        public void writeRegByte(int reg, byte data) throws IOException {
            writeRegBuffer(reg, new byte[]{data}, 1);
        }

        @Override
        public void writeRegBuffer(int reg, byte[] buffer, int length) throws IOException {
            synchronized (Wire.class) {
                check(reg, length);
                System.arraycopy(buffer, 0, registerMap(bus, address), reg, length);
            }
        }

        private void check(int reg, int length) throws IOException {
            if (reg < 0 || length < 0 || reg + length > 256) {
                throw new IOException("register " + reg + "+" + length + " out of range");
            }
        }
    }
}
