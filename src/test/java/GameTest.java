import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

// A new game played from the start screen, through BattleBoard as GameCanvas hands it every key.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GameTest {
    static BattleBoard board;

    @BeforeClass
    public static void newGame() throws Exception {
        Phone.start();
        Phone.waitPhase(2);
        Phone.action(Canvas.FIRE);
        Phone.waitPhase(3);
        Phone.menuItem(1);
        Phone.waitPhase(7);
        Phone.action(Canvas.FIRE);
        board = Phone.canvas.dialogScreen;
    }

    @Test
    public void a_newGameTellsTheStoryThenShowsTheUnitsOnTheMap() throws Exception {
        Phone.waitPhase(10);
        assertEquals("第一关：初战", board.title);
        for (int i = 0; i < 20 && ScreenConfig.phase == 10; i++) {
            Phone.action(Canvas.FIRE);
        }
        assertEquals(14, ScreenConfig.phase);
        // the robot script 10190001 puts the player's first unit on row 3, col 3 and the enemy's on row 16, col 20
        assertEquals(3, board.units[0].slots[0][1]);
        assertEquals(3, board.units[0].slots[0][2]);
        assertEquals(16, board.units[1].slots[0][1]);
        assertEquals(20, board.units[1].slots[0][2]);
        assertEquals(1 << 6 | 0, board.mapView.cellData[16][20] & 0xff);
        // the white robot's sprite (placeholder blue) stands in its cell
        assertEquals(0x3c5ae6, Phone.pixel(Phone.screen(), 3 * 24 + 12, 3 * 24 + 12));
    }
}
