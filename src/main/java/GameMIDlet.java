/*
 * Entry point of the MIDlet: construction stores the single instance in a static field, builds the
 * game canvas and gets the display. Starting shows that canvas; pause and destroy do nothing.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

/**
 * 应用程序的主MIDlet类
 */
public class GameMIDlet extends MIDlet {
    public static Display display;
    /**
     * 单例模式实例
     */
    public static GameMIDlet instance;
    public GameCanvas canvas;

    // 使当前类成为单例
    public GameMIDlet() {
        // Set before the canvas is built, so instance is non-null while GameCanvas is constructed,
        // but display is not yet set at that point.
        instance = this;
        canvas = new GameCanvas();
        display = Display.getDisplay(this);
    }

    public void startApp() throws MIDletStateChangeException {
        display.setCurrent(this.canvas);
    }

    public void pauseApp() {
    }

    public void destroyApp(boolean unconditional) throws MIDletStateChangeException {

    }



}
