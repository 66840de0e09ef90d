/*
 * Stand-in for the Siemens game API (com.siemens.mp.game), which no registry serves: only the
 * members this project calls. Paints the visible objects in the order they were added, the first
 * one lowest.
 */
package com.siemens.mp.game;

import java.util.Vector;

public class GraphicObjectManager {

    private final Vector objects = new Vector();

    public void addObject(GraphicObject object) {
        objects.addElement(object);
    }

    public void paint(ExtendedImage image, int x, int y) {
        for (int i = 0; i < objects.size(); i++) {
            GraphicObject object = (GraphicObject) objects.elementAt(i);
            if (object.isVisible()) {
                object.paint(image, x, y);
            }
        }
    }
}
