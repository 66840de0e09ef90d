/*
 * Stand-in for the Siemens game API (com.siemens.mp.game), which no registry serves: the phone's
 * vibration motor. A plain stand-in; the emulator has no motor.
 */
package com.siemens.mp.game;

public class Vibrator {

    public static void triggerVibrator(int duration) {
    }
}
