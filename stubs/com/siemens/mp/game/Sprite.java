/*
 * Stand-in for the Siemens game API (com.siemens.mp.game), which no registry serves: only the
 * members this project calls. Frames are one bit a pixel, most significant bit first, rows of
 * ceil(width / 8) bytes, one frame after another; a set bit is black. A mask bit of 1 is opaque
 * and 0 transparent; with no mask the whole frame is drawn. A frame outside 0..frames-1 draws
 * nothing.
 */
package com.siemens.mp.game;

public class Sprite extends GraphicObject {

    private final byte[] pixels;
    private final int pixelOffset;
    private final int width;
    private final int height;
    private final byte[] mask;
    private final int maskOffset;
    private final int frames;
    private int x;
    private int y;
    private int frame;
    private int collisionX;
    private int collisionY;
    private int collisionWidth;
    private int collisionHeight;

    public Sprite(byte[] pixels, int pixelOffset, int width, int height, byte[] mask, int maskOffset,
            int frames) {
        this.pixels = pixels;
        this.pixelOffset = pixelOffset;
        this.width = width;
        this.height = height;
        this.mask = mask;
        this.maskOffset = maskOffset;
        this.frames = frames;
        setCollisionRectangle(0, 0, width, height);
    }

    public void setPosition(int x, int y) {
        this.x = x;
        this.y = y;
    }

    public void setFrame(int frame) {
        this.frame = frame;
    }

    public int getFrame() {
        return frame;
    }

    public void setCollisionRectangle(int x, int y, int width, int height) {
        collisionX = x;
        collisionY = y;
        collisionWidth = width;
        collisionHeight = height;
    }

    /**
     * True when the two collision rectangles overlap where the sprites stand.
     */
    public boolean isCollidingWith(Sprite other) {
        int left = x + collisionX;
        int top = y + collisionY;
        int otherLeft = other.x + other.collisionX;
        int otherTop = other.y + other.collisionY;
        return left < otherLeft + other.collisionWidth && otherLeft < left + collisionWidth
                && top < otherTop + other.collisionHeight && otherTop < top + collisionHeight;
    }

    void paint(ExtendedImage image, int x, int y) {
        if (frame < 0 || frame >= frames) {
            return;
        }
        int frameSize = (width + 7) / 8 * height;
        image.draw(pixels, pixelOffset + frame * frameSize, mask, maskOffset + frame * frameSize,
                x + this.x, y + this.y, width, height);
    }
}
