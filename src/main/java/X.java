/*
 * Starts the game: the first startApp builds the display and GameCanvas once, later calls only
 * show that canvas again, and quit ends the MIDlet through the platform.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet: the program's start
 */
public class X extends MIDlet {

    static X midlet;
    static Display display;
    static GameCanvas canvas;

    protected void startApp() {
        if (canvas == null) {
            midlet = this;
            display = Display.getDisplay(this);
            canvas = new GameCanvas();
        }
        display.setCurrent(canvas);
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
    }

    public static void quit() {
        midlet.destroyApp(true);
        midlet.notifyDestroyed();
    }
}
