/*
 * Stand-in for the Siemens game API (com.siemens.mp.game), which no registry serves: the phone's
 * backlight. A plain stand-in; the emulator has no backlight to switch.
 */
package com.siemens.mp.game;

public class Light {

    public static void setLightOn() {
    }

    public static void setLightOff() {
    }
}
