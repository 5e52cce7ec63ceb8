package com.synonix.lib.hardware;

import android.util.Log;

import com.google.android.things.pio.Gpio;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * An output pin. Opened with an event queue, a worker thread plays the pushed events in order; the
 * event being played stays at the head of eventQueue until it completes. On a phone gpio is null
 * and the worker still keeps the timing and calls the listeners.
 */
public class EsyGpioOut {
    private static final String TAG = "EsyGpioOut";

    public interface OnGpioOutPwmEndListener {
        void onGpioOutPwmEnd(String tag);
    }

    public static abstract class GpioOutEvent {
    }

    /**
     * Sets the level and completes at once.
     */
    public static class GpioEventOutGpio extends GpioOutEvent {
        final boolean value;

        public GpioEventOutGpio(boolean value) {
            this.value = value;
        }
    }

    /**
     * Each cycle drives onLevel for onTimeMs, then the opposite level for the rest of periodMs;
     * repeat cycles until a clearing push replaces it, otherwise it runs count cycles.
     */
    public static class GpioOutEventPwm extends GpioOutEvent {
        final int onTimeMs;
        final int periodMs;
        final boolean repeat;
        final boolean onLevel;
        final int count;

        public GpioOutEventPwm(int onTimeMs, int periodMs, boolean repeat) {
            this(onTimeMs, periodMs, repeat, true, 1);
        }

        // The 4th argument is read as the level of the on phase (true = high, as in the 3-argument
        // form), not as "notify the end": the end of every run of finite PWMs is notified anyway.
        public GpioOutEventPwm(int onTimeMs, int periodMs, boolean repeat, boolean onLevel, int count) {
            this.onTimeMs = onTimeMs;
            this.periodMs = periodMs;
            this.repeat = repeat;
            this.onLevel = onLevel;
            this.count = count;
        }
    }

    final String name;
    final Gpio gpio;
    public final List<GpioOutEvent> eventQueue = new ArrayList<>();
    private final CopyOnWriteArrayList<OnGpioOutPwmEndListener> pwmEndListenerList = new CopyOnWriteArrayList<>();
    private final boolean hasWorker;
    private int generation;
    private boolean closed;

    EsyGpioOut(String name, Gpio gpio, boolean useEventQueue) {
        this.name = name;
        this.gpio = gpio;
        hasWorker = useEventQueue;
        if (useEventQueue) {
            Thread worker = new Thread(this::runQueue, TAG + "-" + name);
            worker.setDaemon(true);
            worker.start();
        }
    }

    public void setValue(boolean value) {
        if (gpio == null) {
            return;
        }
        try {
            gpio.setValue(value);
        } catch (IOException e) {
            Log.e(TAG, "write " + name + " failed", e);
        }
    }

    /**
     * clearQueue drops the queued events, cuts the one playing and plays event at once; otherwise
     * event is appended. Does not wait for the worker.
     */
    public void pushEvent(GpioOutEvent event, boolean clearQueue) {
        if (!hasWorker) {
            throw new IllegalStateException(name + " was opened without an event queue");
        }
        synchronized (eventQueue) {
            if (clearQueue) {
                eventQueue.clear();
                generation++;
            }
            eventQueue.add(event);
            eventQueue.notifyAll();
        }
    }

    public void addPwmEndListener(OnGpioOutPwmEndListener listener) {
        pwmEndListenerList.addIfAbsent(listener);
    }

    public void removePwmEndListener(OnGpioOutPwmEndListener listener) {
        pwmEndListenerList.remove(listener);
    }

    void close() {
        synchronized (eventQueue) {
            closed = true;
            eventQueue.notifyAll();
        }
        SynoNixUtils.closeQuietly(gpio);
    }

    private void runQueue() {
        while (true) {
            GpioOutEvent event;
            int eventGeneration;
            synchronized (eventQueue) {
                while (!closed && eventQueue.isEmpty()) {
                    waitQueue(0);
                }
                if (closed) {
                    return;
                }
                event = eventQueue.get(0);
                eventGeneration = generation;
            }
            if (!play(event, eventGeneration)) {
                continue;
            }
            // A run of finite PWMs ends when the next event, if any, is not one.
            boolean pwmEnd;
            synchronized (eventQueue) {
                if (generation != eventGeneration) {
                    continue;
                }
                eventQueue.remove(0);
                GpioOutEvent next = eventQueue.isEmpty() ? null : eventQueue.get(0);
                pwmEnd = event instanceof GpioOutEventPwm
                        && !(next instanceof GpioOutEventPwm && !((GpioOutEventPwm) next).repeat);
            }
            if (pwmEnd) {
                for (OnGpioOutPwmEndListener listener : pwmEndListenerList) {
                    listener.onGpioOutPwmEnd(name);
                }
            }
        }
    }

    /**
     * False if a clearing push or close cut the event.
     */
    private boolean play(GpioOutEvent event, int eventGeneration) {
        if (event instanceof GpioEventOutGpio) {
            setValue(((GpioEventOutGpio) event).value);
            return true;
        }
        GpioOutEventPwm pwm = (GpioOutEventPwm) event;
        long next = System.nanoTime();
        for (int i = 0; pwm.repeat || i < pwm.count; i++) {
            setValue(pwm.onLevel);
            next += pwm.onTimeMs * 1000000L;
            if (!sleepUntil(next, eventGeneration)) {
                return false;
            }
            setValue(!pwm.onLevel);
            next += (pwm.periodMs - pwm.onTimeMs) * 1000000L;
            if (!sleepUntil(next, eventGeneration)) {
                return false;
            }
        }
        return true;
    }

    private boolean sleepUntil(long nanoTime, int eventGeneration) {
        synchronized (eventQueue) {
            while (!closed && generation == eventGeneration) {
                long left = nanoTime - System.nanoTime();
                if (left <= 0) {
                    return true;
                }
                waitQueue((left + 999999) / 1000000);
            }
            return false;
        }
    }

    private void waitQueue(long ms) {
        try {
            eventQueue.wait(ms);
        } catch (InterruptedException e) {
            Log.e(TAG, name + " worker interrupted", e);
        }
    }
}
