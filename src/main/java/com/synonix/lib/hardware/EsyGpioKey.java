package com.synonix.lib.hardware;

import com.google.android.things.pio.Gpio;
import com.google.android.things.pio.GpioCallback;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * A push button, opened active high so getValue() is the pin level. Every edge restarts the
 * debounce time; when the level has held that long and the pressed state differs from the last
 * one reported, onGpioKeyCallback(name, pressed) goes to the listeners on the key timer thread.
 */
public class EsyGpioKey extends EsyGpioIn {

    public enum LogicState {
        PRESSED_WHEN_LOW,
        PRESSED_WHEN_HIGH
    }

    private static final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread thread = new Thread(r, "EsyGpioKey");
        thread.setDaemon(true);
        return thread;
    });

    private final LogicState logic;
    private final int debounceMs;
    private boolean isPressed;
    private ScheduledFuture<?> settle;

    EsyGpioKey(String name, Gpio gpio, LogicState logic, int debounceMs) {
        super(name, gpio);
        this.logic = logic;
        this.debounceMs = debounceMs;
        isPressed = pressed();
        listen(Gpio.EDGE_BOTH, null, new GpioCallback() {
            @Override
            public boolean onGpioEdge(Gpio gpio) {
                synchronized (EsyGpioKey.this) {
                    if (settle != null) {
                        settle.cancel(false);
                    }
                    settle = timer.schedule(EsyGpioKey.this::settle, EsyGpioKey.this.debounceMs, TimeUnit.MILLISECONDS);
                }
                return true;
            }
        });
    }

    private boolean pressed() {
        return getValue() == (logic == LogicState.PRESSED_WHEN_HIGH);
    }

    private void settle() {
        boolean pressed = pressed();
        synchronized (this) {
            if (pressed == isPressed) {
                return;
            }
            isPressed = pressed;
        }
        SynoNixUtils.dispatchGpioKey(name, pressed);
    }
}
