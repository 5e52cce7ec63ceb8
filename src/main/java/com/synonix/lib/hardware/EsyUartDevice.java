package com.synonix.lib.hardware;

import android.util.Log;

import com.google.android.things.pio.UartDevice;
import com.synonix.lib.EsyModbusAsciiBuf;
import com.synonix.lib.EsyModbusBuf;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * A Modbus ASCII request/reply queue on a UART. sendEvent only queues; one worker thread writes
 * each request, waits for the reply frame and calls the event's callback, outside any lock. There
 * is no retry: callers decide.
 */
public class EsyUartDevice {
    private static final String TAG = "EsyUartDevice";

    public interface EsyUartEventCallback {
        /**
         * reply holds exactly the reply frame, read position at the first data character.
         */
        void onSuccess(EsyModbusBuf reply);

        void onFailed();
    }

    public static class EsyUartEvent {
        final EsyModbusBuf request;
        final EsyUartEventCallback callback;

        public EsyUartEvent(EsyModbusBuf request, EsyUartEventCallback callback) {
            this.request = request;
            this.callback = callback;
        }
    }

    /**
     * ms to wait after each event.
     */
    public int eventHandleInterval = 0;
    /**
     * ms between reads while waiting for a reply.
     */
    public int readSleep = 5;
    /**
     * ms after the write within which the reply must be complete.
     */
    public int timeout = 500;

    final String name;
    private final UartDevice uartDevice;
    private final byte[] readBuffer;
    private final byte[] frameBuffer;
    private final ArrayList<EsyUartEvent> eventQueue = new ArrayList<>();
    private volatile boolean closed;

    EsyUartDevice(String name, UartDevice uartDevice, int bufferSize) {
        this.name = name;
        this.uartDevice = uartDevice;
        readBuffer = new byte[bufferSize];
        frameBuffer = new byte[bufferSize];
        Thread worker = new Thread(this::runQueue, TAG + "-" + name);
        worker.setDaemon(true);
        worker.start();
    }

    /**
     * Queues event and returns; dropped once the device is closed.
     */
    public void sendEvent(EsyUartEvent event) {
        synchronized (eventQueue) {
            if (closed) {
                return;
            }
            eventQueue.add(event);
            eventQueue.notifyAll();
        }
    }

    /**
     * Stops the worker after its current exchange; pending events are dropped without a callback.
     */
    void close() {
        synchronized (eventQueue) {
            closed = true;
            eventQueue.clear();
            eventQueue.notifyAll();
        }
        SynoNixUtils.closeQuietly(uartDevice);
    }

    private void runQueue() {
        while (true) {
            EsyUartEvent event;
            synchronized (eventQueue) {
                while (!closed && eventQueue.isEmpty()) {
                    waitQueue(0);
                }
                if (closed) {
                    return;
                }
                event = eventQueue.remove(0);
            }
            EsyModbusBuf reply = exchange(event.request);
            if (closed) {
                return;
            }
            try {
                if (reply != null) {
                    event.callback.onSuccess(reply);
                } else {
                    event.callback.onFailed();
                }
            } catch (RuntimeException e) {
                Log.e(TAG, name + " callback failed", e);
            }
            if (eventHandleInterval > 0) {
                synchronized (eventQueue) {
                    if (!closed) {
                        waitQueue(eventHandleInterval);
                    }
                }
            }
        }
    }

    /**
     * Writes the request [0, position) and reads until a ':' ... CR LF frame is complete. Returns
     * the reply if its LRC, unit and function match (an exception reply has function | 0x80),
     * otherwise null.
     */
    private EsyModbusBuf exchange(EsyModbusBuf request) {
        try {
            int requestLength = request.byteBuffer.position();
            uartDevice.flush(UartDevice.FLUSH_IN);
            if (uartDevice.write(request.buffer, requestLength) != requestLength) {
                Log.e(TAG, name + " short write");
                return null;
            }
            long deadline = System.currentTimeMillis() + timeout;
            int length = 0;
            int end = -1;
            while (end < 0) {
                int n = uartDevice.read(readBuffer, frameBuffer.length - length);
                for (int i = 0; i < n; i++) {
                    // Bytes before the ':' that starts a frame are dropped.
                    if (length > 0 || readBuffer[i] == ':') {
                        frameBuffer[length++] = readBuffer[i];
                    }
                }
                end = frameEnd(length);
                if (end < 0 && (length == frameBuffer.length || System.currentTimeMillis() >= deadline || closed)) {
                    Log.e(TAG, name + " no reply within " + timeout + " ms");
                    return null;
                }
                if (end < 0) {
                    Thread.sleep(readSleep);
                }
            }
            EsyModbusAsciiBuf reply = EsyModbusAsciiBuf.create(Arrays.copyOf(frameBuffer, end));
            EsyModbusAsciiBuf header = EsyModbusAsciiBuf.create(request.buffer);
            // ':', unit, function, LRC, CR LF
            if (end < 9 || !reply.verify()) {
                Log.e(TAG, name + " bad reply " + reply.toString(end));
                return null;
            }
            reply.byteBuffer.position(1);
            header.byteBuffer.position(1);
            int unit = reply.getByte();
            int function = reply.getByte();
            if (unit != header.getByte() || function != header.getByte()) {
                Log.e(TAG, name + " unexpected reply " + reply.toString(end));
                return null;
            }
            // Read functions carry a byte count before the data.
            if (function >= 0x01 && function <= 0x04) {
                reply.getByte();
            }
            return reply;
        } catch (IOException | InterruptedException | RuntimeException e) {
            Log.e(TAG, name + " exchange failed", e);
            return null;
        }
    }

    /**
     * The length of the frame in frameBuffer up to and including CR LF, or -1 if incomplete.
     */
    private int frameEnd(int length) {
        for (int i = 2; i < length; i++) {
            if (frameBuffer[i - 1] == '\r' && frameBuffer[i] == '\n') {
                return i + 1;
            }
        }
        return -1;
    }

    private void waitQueue(long ms) {
        try {
            eventQueue.wait(ms);
        } catch (InterruptedException e) {
            Log.e(TAG, name + " worker interrupted", e);
        }
    }
}
