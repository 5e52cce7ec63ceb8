/*
 * Contract for servo drivers: open, push settings to all or one address, close.
 */
package com.synonix.capanalyzer.device;

public abstract class EsyServoSystem {
    public abstract void open();
    public abstract void writeSettings();
    public abstract void writeSettings(int address);
    public abstract void close();
}
