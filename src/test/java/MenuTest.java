import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.media.Player;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

// The screens before the game, in the order a player meets them; every test starts on the main menu.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest {
    @BeforeClass
    public static void boot() throws Exception {
        // Phone.start launches the headless host only while its canvas is null, so later calls
        // reuse the same MIDlet.
        Phone.start();
        Phone.waitPhase(2);
    }

    @Test
    public void a_logosAndIntroLeadToTheMainMenu() throws Exception {
        // FIRE is the step that takes the game from phase 2 to the main menu at phase 3.
        Phone.action(Canvas.FIRE);
        Phone.waitPhase(3);
        // the soft key icon of the menu, placeholder art in green
        assertEquals(0x007800, Phone.pixel(Phone.screen(), 10, 310));
    }

    // on the options screen: the music, then the second option
    static void switchBothOptions() throws Exception {
        // A second call with the toggles already switched flips both of them back.
        Phone.action(Canvas.RIGHT);
        Phone.action(Canvas.DOWN);
        Phone.action(Canvas.RIGHT);
    }

    @Test
    public void b_optionsKeepOnOkAndRevertOnBack() throws Exception {
        Phone.menuItem(2);
        Phone.waitPhase(4);
        switchBothOptions();
        // The left soft key confirms the changes, leaving both toggles at 1 with the player
        // closed.
        Phone.key(-6);
        assertEquals(3, ScreenConfig.phase);
        assertEquals(1, MenuScreen.toggles[0]);
        assertEquals(1, MenuScreen.toggles[2]);
        assertEquals(Player.CLOSED, Phone.canvas.player.getState());

        Phone.menuItem(2);
        switchBothOptions();
        // Back discards the second switch, so both toggles keep the 1 confirmed earlier.
        Phone.key(-7);
        assertEquals(3, ScreenConfig.phase);
        assertEquals(1, MenuScreen.toggles[0]);
        assertEquals(1, MenuScreen.toggles[2]);

        Phone.menuItem(2);
        // A single RIGHT flips only toggles[0], and confirming it back to 0 starts the player
        // again.
        Phone.action(Canvas.RIGHT);
        Phone.key(-6);
        assertEquals(0, MenuScreen.toggles[0]);
        assertEquals(Player.STARTED, Phone.canvas.player.getState());
    }

    @Test
    public void c_helpTurnsPagesAndScrolls() throws Exception {
        Phone.menuItem(3);
        Phone.waitPhase(5);
        // Each textLines check follows a paint through Phone.screen().
        Phone.screen();
        assertEquals("游戏目标", Phone.canvas.menuScreen.textLines[0]);
        Phone.action(Canvas.DOWN);
        assertEquals(1, Phone.canvas.menuScreen.scrollOffset);
        Phone.action(Canvas.RIGHT);
        Phone.screen();
        assertEquals(1, Phone.canvas.menuScreen.cursor);
        assertEquals("光标", Phone.canvas.menuScreen.textLines[0]);
        // Two LEFT presses from page 1 wrap past page 0 to page 10.
        Phone.action(Canvas.LEFT);
        Phone.action(Canvas.LEFT);
        Phone.screen();
        assertEquals(10, Phone.canvas.menuScreen.cursor);
        assertEquals("存档", Phone.canvas.menuScreen.textLines[0]);
        Phone.key(-7);
        assertEquals(3, ScreenConfig.phase);
    }

    @Test
    public void d_aboutScrolls() throws Exception {
        Phone.menuItem(4);
        Phone.waitPhase(6);
        Phone.screen();
        assertEquals("关于", Phone.canvas.menuScreen.textLines[0]);
        Phone.action(Canvas.DOWN);
        Phone.action(Canvas.DOWN);
        assertEquals(2, Phone.canvas.menuScreen.scrollOffset);
        Phone.key(-7);
        assertEquals(3, ScreenConfig.phase);
    }

    @Test
    public void e_hidingPausesAndTheLeftSoftKeyResumes() throws Exception {
        // Hiding closes the player, and showing again lands on phase 52. There the right soft key
        // does nothing and the left one returns to the menu with music running.
        Phone.canvas.hideNotify();
        assertEquals(Player.CLOSED, Phone.canvas.player.getState());
        Phone.canvas.showNotify();
        assertEquals(52, ScreenConfig.phase);
        Phone.key(-7);
        assertEquals(52, ScreenConfig.phase);
        Phone.key(-6);
        assertEquals(3, ScreenConfig.phase);
        assertEquals(Player.STARTED, Phone.canvas.player.getState());
    }

    @Test
    public void f_loadWithoutASaveSaysSo() throws Exception {
        Phone.menuItem(1);
        Phone.waitPhase(7);
        Phone.action(Canvas.DOWN);
        // Choosing the second entry with no save leads to notice phase 47, and FIRE returns to
        // phase 7.
        Phone.action(Canvas.FIRE);
        assertEquals(47, ScreenConfig.phase);
        // the notice box is drawn across the middle of the screen
        assertEquals(3355443, Phone.pixel(Phone.screen(), 120, 150));
        Phone.action(Canvas.FIRE);
        assertEquals(7, ScreenConfig.phase);
        Phone.key(-7);
        assertEquals(3, ScreenConfig.phase);
    }

    @Test
    public void g_exitEndsTheMidlet() throws Exception {
        Phone.menuItem(5);
        // After exit, the bridge's current MIDlet is no longer the game's instance.
        assertNotSame(GameMIDlet.instance, MIDletBridge.getCurrentMIDlet());
    }
}
