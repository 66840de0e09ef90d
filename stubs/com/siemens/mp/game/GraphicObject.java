/*
 * Stand-in for the Siemens game API (com.siemens.mp.game), which no registry serves: only the
 * members this project calls. A graphic object is drawn by GraphicObjectManager while visible.
 */
package com.siemens.mp.game;

public abstract class GraphicObject {

    private boolean visible = true;

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    boolean isVisible() {
        return visible;
    }

    abstract void paint(ExtendedImage image, int x, int y);
}
