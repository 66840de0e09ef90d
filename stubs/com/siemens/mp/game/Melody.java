/*
 * Stand-in for the Siemens game API (com.siemens.mp.game), which no registry serves: a tune for
 * the phone's buzzer. It holds what MelodyComposer collected; play() is a plain stand-in, the
 * emulator has no buzzer.
 */
package com.siemens.mp.game;

public class Melody {

    private final int bpm;
    private final int[] notes;

    Melody(int bpm, int[] notes) {
        this.bpm = bpm;
        this.notes = notes;
    }

    public void play() {
    }
}
