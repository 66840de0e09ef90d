/*
 * Abstract canvas screen that runs as a thread, reports a choice and frees its resources.
 */
package norrevan;

import javax.microedition.lcdui.Canvas;

abstract class BaseScreen extends Canvas implements Runnable {

    public abstract int getChoice();

    public abstract void release();

    public abstract void run();
}
