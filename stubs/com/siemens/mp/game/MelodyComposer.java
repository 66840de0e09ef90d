/*
 * Stand-in for the Siemens game API (com.siemens.mp.game), which no registry serves: only the
 * members this project calls. Collects the tempo and the notes into the Melody that getMelody
 * returns.
 */
package com.siemens.mp.game;

public class MelodyComposer {

    private int bpm;
    private int[] notes = new int[0];

    public void setBPM(int bpm) {
        this.bpm = bpm;
    }

    /**
     * Appends a note and its length as one pair.
     */
    public void appendNote(int note, int length) {
        int[] longer = new int[notes.length + 2];
        System.arraycopy(notes, 0, longer, 0, notes.length);
        longer[notes.length] = note;
        longer[notes.length + 1] = length;
        notes = longer;
    }

    public Melody getMelody() {
        return new Melody(bpm, notes);
    }
}
