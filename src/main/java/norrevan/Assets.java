package norrevan;

import java.util.Hashtable;

/**
 * Holds the art of the loaded packs by entry name: the menu pack from the start, the game pack
 * while a race is being built. Glyph and digit frames are 8x7, seven bytes each.
 */
class Assets {

    /** Sky and background tile maps of the game pack, 17x10 and 20x10 tiles. */
    static byte[] skyMap;
    static byte[] backgroundMap;

    private static final Hashtable entries = new Hashtable();
    // The entry names of the pack loaded last, which prepare drops again.
    private static String[] lastNames = new String[0];

    /**
     * Adds the entries of the pack the loader holds to what is held already.
     */
    static void load(ResourceLoader loader) {
        lastNames = new String[loader.count];
        for (int i = 0; i < loader.count; i++) {
            lastNames[i] = loader.names[i];
            entries.put(loader.names[i], loader.getResource(loader.names[i]));
        }
        skyMap = get("sky.map");
        backgroundMap = get("background.map");
    }

    /**
     * Drops the art of the pack loaded last, once the race sprites hold it.
     */
    static void prepare() {
        for (int i = 0; i < lastNames.length; i++) {
            entries.remove(lastNames[i]);
        }
        skyMap = null;
        backgroundMap = null;
    }

    static void unload() {
        entries.clear();
        skyMap = null;
        backgroundMap = null;
    }

    private static byte[] get(String name) {
        return (byte[]) entries.get(name);
    }

    // A frame outside the strip is blank.
    private static byte[] frame(byte[] strip, int frame, int frames) {
        byte[] pixels = new byte[7];
        if (frame >= 0 && frame < frames) {
            System.arraycopy(strip, frame * 7, pixels, 0, 7);
        }
        return pixels;
    }

    // -- menu pack --

    /** 8x7, 29 frames: A to Z, then ä, ö and ü. */
    static byte[] getFontPixels() {
        return get("font.bin");
    }

    static byte[] getFontMask() {
        return get("font.mask");
    }

    /**
     * The font frame of one character, by the rule of the screens' showText: upper case, byte
     * minus 'A', and ä, ö and ü (bytes -28, -10 and -4, or -60, -42 and -36 once upper-cased) as
     * frames 26 to 28.
     */
    static byte[] getCharPixels(String character, boolean mask) {
        byte code = character.toUpperCase().getBytes()[0];
        int frame = code - 'A';
        if (code == -28 || code == -60) {
            frame = 26;
        }
        if (code == -10 || code == -42) {
            frame = 27;
        }
        if (code == -4 || code == -36) {
            frame = 28;
        }
        return getLetterData((byte) frame, mask);
    }

    /**
     * The font frame by number; 0x1d is the blank.
     */
    static byte[] getLetterData(byte letter, boolean mask) {
        return frame(mask ? getFontMask() : getFontPixels(), letter, 29);
    }

    /** 8x7, 12 frames: 0 to 9, ':' and '.'. */
    static byte[] getDigitPixels() {
        return get("digit.bin");
    }

    static byte[] getDigitMask() {
        return get("digit.mask");
    }

    static byte[] getDigitPixels(int digit, boolean mask) {
        return frame(mask ? getDigitMask() : getDigitPixels(), digit, 12);
    }

    /** 88x11 title bar. */
    static byte[] getHeaderPixels() {
        return get("header.bin");
    }

    static byte[] getHeaderMask() {
        return get("header.mask");
    }

    /** 80x16 banner shown on leaving a screen. */
    static byte[] getMessagePixels() {
        return get("message.bin");
    }

    static byte[] getMessageMask() {
        return get("message.mask");
    }

    /** 72x9 selection bar. */
    static byte[] getCursorPixels() {
        return get("cursor.bin");
    }

    static byte[] getCursorMask() {
        return get("cursor.mask");
    }

    /** 104x80 menu backdrop. */
    static byte[] getScreenPixels() {
        return get("screen.bin");
    }

    /** 48x42 sliding panel. */
    static byte[] getPanelPixels() {
        return get("panel.bin");
    }

    static byte[] getPanelMask() {
        return get("panel.mask");
    }

    /** 16x15, 6 frames. */
    static byte[] getLevelIconPixels() {
        return get("level.bin");
    }

    /** 16x15, 6 frames. */
    static byte[] getCarPixels() {
        return get("car.bin");
    }

    static byte[] getCarMask() {
        return get("car.mask");
    }

    /** 40x10. */
    static byte[] getRowPixels() {
        return get("row.bin");
    }

    static byte[] getRowMask() {
        return get("row.mask");
    }

    /** 32x24. */
    static byte[] getStartLightImage() {
        return get("light.bin");
    }

    // -- game pack --

    /** 16 rows of 48 bytes: 24 road edge strips of 2 bytes each. */
    static byte[] roadPixels() {
        return get("road.bin");
    }

    /** 16x16, 2 frames. */
    static byte[] arrowPixels() {
        return get("arrow.bin");
    }

    static byte[] arrowMask() {
        return get("arrow.mask");
    }

    /** 24x15, 8 frames. */
    static byte[] trafficPixels() {
        return get("traffic.bin");
    }

    static byte[] trafficMask() {
        return get("traffic.mask");
    }

    /** 32x15, 5 frames. */
    static byte[] carPixels() {
        return get("player.bin");
    }

    static byte[] carMask() {
        return get("player.mask");
    }

    /** 32x24. */
    static byte[] crashPixels() {
        return get("crash.bin");
    }

    static byte[] crashMask() {
        return get("crash.mask");
    }

    /** 8x16, 3 frames. */
    static byte[] signPixels() {
        return get("sign.bin");
    }

    static byte[] signMask() {
        return get("sign.mask");
    }

    /** 32x24. */
    static byte[] gaugeImage() {
        return get("gauge.bin");
    }

    static byte[] gaugeMask() {
        return get("gauge.mask");
    }

    /** 8x5, 10 frames. */
    static byte[] speedDigitImage() {
        return get("speed.bin");
    }

    /**
     * The first rows of bar 1 to 6; each bar is 8 wide and 8 rows long in its strip.
     */
    static byte[] progressBarImage(int bar, int height) {
        byte[] pixels = new byte[height];
        System.arraycopy(get("bars.bin"), (bar - 1) * 8, pixels, 0, height);
        return pixels;
    }

    /** 8x10, 13 frames. */
    static byte[] numberImage() {
        return get("number.bin");
    }

    static byte[] numberMask() {
        return get("number.mask");
    }

    /** 16x15, 6 frames. */
    static byte[] indicatorImage() {
        return get("indicator.bin");
    }

    static byte[] indicatorMask() {
        return get("indicator.mask");
    }
}
