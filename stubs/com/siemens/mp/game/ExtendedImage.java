/*
 * Stand-in for the Siemens game API (com.siemens.mp.game), which no registry serves: only the
 * members this project calls. A one-bit buffer of the image's size, blitted onto MicroEmulator's
 * screen. The phone's own speed paced the game, whose clocks count frames, so clear(), which every
 * screen loop calls once a frame, waits until a frame (100 ms, or the system property
 * siemens.frame.ms) has passed since the last one.
 */
package com.siemens.mp.game;

import javax.microedition.lcdui.Image;

import org.microemu.device.DeviceDisplay;
import org.microemu.device.DeviceFactory;
import org.microemu.device.impl.Rectangle;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.ui.EventDispatcher;

public class ExtendedImage {

    private static final int BLACK = 0xff000000;
    private static final int WHITE = 0xffffffff;
    private static final long FRAME_MILLIS = Long.getLong("siemens.frame.ms", 100).longValue();
    private static long lastFrame;

    final int width;
    final int height;
    private final int[] screen;

    public ExtendedImage(Image image) {
        width = image.getWidth();
        height = image.getHeight();
        screen = new int[width * height];
    }

    /**
     * Fills every byte of the buffer with the pattern, once the frame's time has passed.
     */
    public void clear(byte pattern) {
        long wait = lastFrame + FRAME_MILLIS - System.currentTimeMillis();
        if (wait > 0) {
            try {
                Thread.sleep(wait);
            } catch (InterruptedException e) {
            }
        }
        lastFrame = System.currentTimeMillis();
        for (int i = 0; i < screen.length; i++) {
            screen[i] = ((pattern >> (7 - i % width % 8)) & 1) != 0 ? BLACK : WHITE;
        }
    }

    public void setPixels(byte[] pixels, int x, int y, int width, int height) {
        draw(pixels, 0, null, 0, x, y, width, height);
    }

    /**
     * Draws the buffer on the emulator's screen image and has the emulator show it. Inside the
     * emulator's own repaint (a paint() that blits) the screen is not repainted again.
     */
    public void blitToScreen(int x, int y) {
        DeviceDisplay display = DeviceFactory.getDevice().getDeviceDisplay();
        Image image = display.getDisplayImage();
        if (image != null) {
            Rectangle paintable = ((J2SEDeviceDisplay) display).getDisplayPaintable();
            image.getGraphics().drawRGB(screen, 0, width, paintable.x + x, paintable.y + y, width,
                    height, false);
        }
        if (!EventDispatcher.EVENT_DISPATCHER_NAME.equals(Thread.currentThread().getName())) {
            display.repaint(0, 0, display.getFullWidth(), display.getFullHeight());
        }
    }

    /**
     * Draws one frame of one-bit pixels, rows of ceil(width / 8) bytes; where a mask is given only
     * its set bits are drawn. Pixels outside the buffer are left out.
     */
    void draw(byte[] pixels, int offset, byte[] mask, int maskOffset, int x, int y, int width,
            int height) {
        int rowBytes = (width + 7) / 8;
        for (int row = 0; row < height; row++) {
            int screenY = y + row;
            for (int column = 0; column < width; column++) {
                int screenX = x + column;
                int index = row * rowBytes + column / 8;
                int bit = 0x80 >> (column % 8);
                if (screenX < 0 || screenX >= this.width || screenY < 0 || screenY >= this.height
                        || (mask != null && (mask[maskOffset + index] & bit) == 0)) {
                    continue;
                }
                screen[screenY * this.width + screenX] = (pixels[offset + index] & bit) != 0 ? BLACK
                        : WHITE;
            }
        }
    }
}
