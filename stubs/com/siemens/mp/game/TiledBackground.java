/*
 * Stand-in for the Siemens game API (com.siemens.mp.game), which no registry serves: only the
 * members this project calls. Tiles are 8x8 pixels of 8 bytes each (and 8 mask bytes where there
 * is a mask); a map byte is a tile number. The map wraps both ways and covers the whole image.
 */
package com.siemens.mp.game;

public class TiledBackground extends GraphicObject {

    private final byte[] tiles;
    private final byte[] mask;
    private final byte[] map;
    private final int widthInTiles;
    private final int heightInTiles;
    private int positionX;
    private int positionY;

    public TiledBackground(byte[] tiles, byte[] mask, byte[] map, int widthInTiles,
            int heightInTiles) {
        this.tiles = tiles;
        this.mask = mask;
        this.map = map;
        this.widthInTiles = widthInTiles;
        this.heightInTiles = heightInTiles;
    }

    /**
     * Puts map pixel (x, y) at the top left of the painted image.
     */
    public void setPositionInMap(int x, int y) {
        positionX = x;
        positionY = y;
    }

    void paint(ExtendedImage image, int x, int y) {
        int left = Math.floorMod(positionX, widthInTiles * 8);
        int top = Math.floorMod(positionY, heightInTiles * 8);
        for (int tileY = -(top & 7); tileY < image.height; tileY += 8) {
            int row = ((top + tileY) >> 3) % heightInTiles;
            for (int tileX = -(left & 7); tileX < image.width; tileX += 8) {
                int column = ((left + tileX) >> 3) % widthInTiles;
                int tile = map[row * widthInTiles + column] & 0xff;
                image.draw(tiles, tile * 8, mask, tile * 8, x + tileX, y + tileY, 8, 8);
            }
        }
    }
}
