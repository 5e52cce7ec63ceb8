/*
 * Holds servo and wheel readings; getStickSentSpeed takes 42 per 100 of bronzeWheelSpeed in
 * integer math, so 250 gives 105.
 */
package com.synonix.capanalyzer.data;

public class ServoStatus {
    public int phaseDiffDisplay;
    public int bronzeWheelSpeed = 0;
    public int bronzeWheelSlotInterval = 0;
    public int materialWheelSpeed = 0;
    public int stickSenderWheelSpeed = 0;
    public int decelerateWheelSpeed = 0;
    public int plcVersion = 0;

    public int getStickSentSpeed() {
        return this.bronzeWheelSpeed * 42 / 100;
    }
}
