import javax.microedition.lcdui.Image;

import org.microemu.app.Headless;

/**
 * Starts the MIDlet once in MicroEmulator's headless host, with the system class loader so that
 * the tests reach GameMIDlet.instance, and drives its GameCanvas as a player would.
 */
final class Phone {
    static GameCanvas canvas;

    /**
     * Boots once per JVM; later calls return the same canvas. Polls up to 200 × 50 ms = 10 s for
     * the MIDlet and its canvas to exist.
     */
    static synchronized GameCanvas start() throws Exception {
        if (canvas == null) {
            Headless.main(new String[] {"--appclassloader", "system", "--resizableDevice", "240", "320", "GameMIDlet"});
            for (int i = 0; i < 200 && (GameMIDlet.instance == null || GameMIDlet.instance.canvas == null); i++) {
                Thread.sleep(50);
            }
            canvas = GameMIDlet.instance.canvas;
        }
        return canvas;
    }

    // waits until the game thread has reached the phase
    static void waitPhase(int phase) throws Exception {
        waitPhase(phase, 10);
    }

    /**
     * Polls every 25 ms, 40 times a second, for the given seconds; fails with the phase actually
     * reached.
     */
    static void waitPhase(int phase, int seconds) throws Exception {
        for (int i = 0; i < seconds * 40 && ScreenConfig.phase != phase; i++) {
            Thread.sleep(25);
        }
        if (ScreenConfig.phase != phase) {
            throw new AssertionError("phase " + ScreenConfig.phase + ", expected " + phase);
        }
    }

    static void key(int code) throws Exception {
        // Press and release are delivered straight from the test thread.
        canvas.keyPressed(code);
        canvas.keyReleased(code);
        // the host repaints the canvas as the game thread asks; give the screens' animations time
        Thread.sleep(400);
    }

    // a key by its game action (UP, DOWN, LEFT, RIGHT, FIRE), as the phone maps it
    static void action(int gameAction) throws Exception {
        key(canvas.getKeyCode(gameAction));
    }

    // turns the main menu's carousel to the item (1 start .. 5 exit) and chooses it
    static void menuItem(int item) throws Exception {
        // selectedIndex counts from 0, items from 1; i % 5 + 1 steps 5 back to 1. From item 4 to
        // item 2 goes 4, 5, 1, 2: three RIGHT presses. Already on the item, only FIRE is sent.
        for (int i = canvas.mainMenu.selectedIndex + 1; i != item; i = i % 5 + 1) {
            settleMenu();
            action(javax.microedition.lcdui.Canvas.RIGHT);
        }
        settleMenu();
        action(javax.microedition.lcdui.Canvas.FIRE);
    }

    // moves the map cursor with the arrow keys, a cell at a time
    static void cursorTo(int row, int col) throws Exception {
        TileBoard map = canvas.board.mapView;
        // Rows first, then columns; gives up after 100 steps without failing.
        for (int i = 0; i < 100 && (map.selectedRow != row || map.selectedCol != col); i++) {
            int action = map.selectedRow < row ? javax.microedition.lcdui.Canvas.DOWN : map.selectedRow > row ? javax.microedition.lcdui.Canvas.UP
                    : map.selectedCol < col ? javax.microedition.lcdui.Canvas.RIGHT : javax.microedition.lcdui.Canvas.LEFT;
            // Not key(): each step waits only for the move and scroll to end, up to 50 × 20 ms,
            // plus 60 ms.
            canvas.keyPressed(canvas.getKeyCode(action));
            canvas.keyReleased(canvas.getKeyCode(action));
            for (int j = 0; j < 50 && (map.moving != 0 || map.scrolling != 0); j++) {
                Thread.sleep(20);
            }
            Thread.sleep(60);
        }
    }

    // the carousel takes no key while it turns
    private static void settleMenu() throws Exception {
        // Waits at most 100 × 40 ms = 4 s.
        for (int i = 0; i < 100 && (canvas.mainMenu.shiftX != 0 || canvas.mainMenu.movingRight || canvas.mainMenu.animating); i++) {
            Thread.sleep(40);
        }
    }

    // paints the screen as it stands into an image, beside the host's own repaint
    static Image screen() {
        // Same 240 × 320 size as the device booted in start.
        Image image = Image.createImage(240, 320);
        canvas.paint(image.getGraphics());
        return image;
    }

    // the colour of one pixel of the screen
    static int pixel(Image image, int x, int y) {
        int[] rgb = new int[1];
        image.getRGB(rgb, 0, 1, x, y, 1, 1);
        // Drops the alpha byte so colours compare as 0xRRGGBB.
        return rgb[0] & 0xffffff;
    }
}
