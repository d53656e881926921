import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Random;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

// A game played from the start screen, through BattleBoard as GameCanvas hands it every key;
// each test goes on from where the one before it left the game.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GameTest {
    static BattleBoard board;
    static int[][][] saved;
    static int[] savedGold;
    static byte[] savedOwners;

    /**
     * The game is started once for the whole class. Tests run in name order (cc_ after c_, da_
     * after d_), and each one relies on the board the previous one left.
     */
    @BeforeClass
    public static void newGame() throws Exception {
        Phone.start();
        Phone.waitPhase(2);
        Phone.action(Canvas.FIRE);
        Phone.waitPhase(3);
        Phone.menuItem(1);
        Phone.waitPhase(7);
        Phone.action(Canvas.FIRE);
        board = Phone.canvas.board;
    }

    // a seed whose first roll of 100 lands under every hit chance of the game's data
    static long hitSeed() {
        long seed = 1;
        // The loop stops at the first seed whose first roll is under 30. A fresh Random with that
        // seed always repeats that roll.
        while (new Random(seed).nextInt(100) >= 30) {
            seed++;
        }
        return seed;
    }

    static void toMap() throws Exception {
        // The bound stops a story that never reaches the map from looping forever. The assertion
        // then reports where it stopped.
        for (int i = 0; i < 20 && ScreenConfig.phase == 10; i++) {
            Phone.action(Canvas.FIRE);
        }
        assertEquals(14, ScreenConfig.phase);
    }

    // puts a unit on a cell, as the map keeps it
    static void place(int team, int slot, int row, int col) {
        int[] unit = board.units[team].slots[slot];
        // (3, 63) is the pair every helper here writes to empty a cell. The old cell is cleared
        // before unit[1] and unit[2] are overwritten, because they still hold the old position.
        board.mapView.setTileFlagIndex(unit[1], unit[2], 3, 63);
        unit[1] = row;
        unit[2] = col;
        // Pixel position is cell times 24, so row 3 is y 72. The sprite check in a_ samples 3 * 24
        // + 12, the middle of that cell.
        unit[3] = row * 24;
        unit[4] = col * 24;
        board.mapView.setTileFlagIndex(row, col, team, slot);
    }

    // takes every unit of the team off the map but one
    static void leaveOnly(int team, int slot) {
        for (int i = 0; i < 30; i++) {
            int[] unit = board.units[team].slots[i];
            if (i != slot && unit[0] != -1) {
                board.mapView.setTileFlagIndex(unit[1], unit[2], 3, 63);
                board.units[team].clearSlot(i);
            }
        }
    }

    // the unit on (row, col) attacks from where it stands with its first weapon that reaches
    static void attackFrom(int row, int col) throws Exception {
        Phone.cursorTo(row, col);
        Phone.action(Canvas.FIRE);
        assertEquals(31, ScreenConfig.phase);
        Phone.action(Canvas.FIRE);
        Phone.waitPhase(17);
        attackFirstTarget();
    }

    // from the command list: 攻击, the first weapon, the first target, into the battle scene
    static void attackFirstTarget() throws Exception {
        Phone.action(Canvas.FIRE);
        Phone.waitPhase(18);
        Phone.action(Canvas.FIRE);
        Phone.waitPhase(32);
        Phone.action(Canvas.FIRE);
        Phone.waitPhase(19);
    }

    static void endTurn() throws Exception {
        Phone.cursorTo(0, 0);
        Phone.action(Canvas.FIRE);
        assertEquals(23, ScreenConfig.phase);
        Phone.action(Canvas.FIRE);
    }

    @Test
    public void a_newGameTellsTheStoryThenShowsTheUnitsOnTheMap() throws Exception {
        Phone.waitPhase(10);
        assertEquals("第一关：初战", board.title);
        toMap();
        // the robot script 10190001 puts the player's first unit on row 3, col 3 and the enemy's on row 16, col 20
        assertEquals(3, board.units[0].slots[0][1]);
        assertEquals(3, board.units[0].slots[0][2]);
        assertEquals(16, board.units[1].slots[0][1]);
        assertEquals(20, board.units[1].slots[0][2]);
        // The map's low byte packs team << 6 | slot, so team 1, slot 0 reads as 64.
        assertEquals(1 << 6 | 0, board.mapView.cellData[16][20] & 0xff);
        // the white robot's sprite (placeholder blue) stands in its cell
        int pixel = Phone.pixel(Phone.screen(), 3 * 24 + 12, 3 * 24 + 12);
        assertTrue(Integer.toHexString(pixel), (pixel & 0xff) > 200 && pixel >> 16 < 150);
    }

    @Test
    public void b_moveAndAttackLowerTheDefendersHpByTheComputedDamage() throws Exception {
        int[] robot = board.units[0].slots[0];
        int[] scout = board.units[1].slots[2];
        Phone.cursorTo(3, 3);
        Phone.action(Canvas.FIRE);
        assertEquals(31, ScreenConfig.phase);
        Phone.cursorTo(3, 6);
        Phone.action(Canvas.FIRE);
        Phone.waitPhase(17);
        assertEquals(3, robot[1]);
        assertEquals(6, robot[2]);

        board.planner.moveTable[1] = new byte[] {1};
        long seed = hitSeed();
        // The game's rolls are replayed from this seed below: first the hit roll, then the power
        // roll.
        board.random = new Random(seed);
        int hp = scout[8];
        int en = robot[9];
        attackFirstTarget();
        Phone.waitPhase(14, 60);

        // the hit roll, then the rifle's power between its two values, through ValueCalculator 40 and the terrain
        Random roll = new Random(seed);
        roll.nextInt(100);
        short[] rifle = board.weaponData.weaponStats[0];
        // nextInt takes the span inclusive of both ends, so stats 10 and 14 give 10 plus 0 to 4.
        int power = rifle[2] + roll.nextInt(rifle[3] - rifle[2] + 1);
        int damage = board.calculator.compute((byte) 40,
                new int[] {power, robot[11], robot[12], 0, 1, 1, scout[12], scout[13], 0, 1})[0];
        // The terrain stat at (4, 8) is a percentage taken off. With a stat of 20, damage 50
        // removes 50 * 80 / 100 = 40 HP. The multiplication comes first, so only one truncation
        // happens.
        assertEquals(hp - damage * (100 - board.mapView.getTileStat3(4, 8)) / 100, scout[8]);
        assertEquals(en - rifle[10], robot[9]);
        assertEquals(3, robot[16]);
        // the experience BattleSequence hands out: the struck unit's maximum HP / 100, and the same back to the one that struck back
        assertEquals(scout[22] / 100, robot[5]);
        assertEquals(robot[22] / 100, scout[5]);
    }

    @Test
    public void c_anActedUnitOrACellOutOfReachIsRefused() throws Exception {
        Phone.cursorTo(3, 6);
        Phone.action(Canvas.FIRE);
        assertEquals(21, ScreenConfig.phase);
        // Raw key code -7 backs out to the map, as the next assertion shows.
        Phone.key(-7);
        assertEquals(14, ScreenConfig.phase);

        Phone.cursorTo(4, 2);
        Phone.action(Canvas.FIRE);
        assertEquals(31, ScreenConfig.phase);
        Phone.cursorTo(12, 2);
        Phone.action(Canvas.FIRE);
        // A target out of reach leaves the move phase open, and the unit stays on row 4.
        assertEquals(31, ScreenConfig.phase);
        Phone.key(-7);
        assertEquals(14, ScreenConfig.phase);
        assertEquals(4, board.units[0].slots[1][1]);

        // the river (animated tiles that cost nothing, so can't be entered) keeps (3, 12) out of reach of (3, 10)
        place(0, 1, 3, 10);
        Phone.cursorTo(3, 10);
        Phone.action(Canvas.FIRE);
        Phone.cursorTo(3, 12);
        Phone.action(Canvas.FIRE);
        assertEquals(31, ScreenConfig.phase);
        Phone.key(-7);
        // The unit is put back on (4, 2), where d_ expects to find it.
        place(0, 1, 4, 2);
    }

    @Test
    public void cc_theOverviewShowsAFullTeam() throws Exception {
        // the computer's team filled to its 30 slots on the two bottom rows
        int[] scout = board.units[1].slots[2];
        int[] added = new int[30];
        int count = 0;
        for (int slot = 0; slot < 30; slot++) {
            int[] unit = board.units[1].slots[slot];
            if (unit[0] == -1) {
                // Copies the first 47 ints of the scout's record, then gives each copy its own
                // cell.
                System.arraycopy(scout, 0, unit, 0, 47);
                // Fills 24 columns per row: the 25th copy (count 24) lands on row 19, col 0.
                unit[1] = 18 + count / 24;
                unit[2] = count % 24;
                board.mapView.setTileFlagIndex(unit[1], unit[2], 1, slot);
                added[count++] = slot;
            }
        }
        Phone.key('0');
        assertEquals(15, ScreenConfig.phase);
        Phone.key(-7);
        assertEquals(14, ScreenConfig.phase);
        // Emptying the added slots again keeps later tests seeing the team as it was.
        for (int i = 0; i < count; i++) {
            int[] unit = board.units[1].slots[added[i]];
            board.mapView.setTileFlagIndex(unit[1], unit[2], 3, 63);
            board.units[1].clearSlot(added[i]);
        }
    }

    @Test
    public void d_aUnitTakesANeutralCityAndTheHqSellsUnits() throws Exception {
        int kind = board.mapView.getTileKind(6, 3);
        int cell = board.mapView.getGridCell(6, 3);
        // On the first pass the test backs out, to check that the move is undone. The second pass
        // goes on to the capture.
        for (int i = 0; i < 2; i++) {
            Phone.cursorTo(4, 2);
            Phone.action(Canvas.FIRE);
            Phone.cursorTo(6, 3);
            Phone.action(Canvas.FIRE);
            Phone.waitPhase(17);
            // -1 is the neutral owner. It turns to 0, the player's, only after the command.
            assertEquals(-1, board.cityOwners[4]);
            if (i == 0) {
                // back from the command list: the unit goes home and the city stays neutral
                Phone.key(-7);
                assertEquals(4, board.units[0].slots[1][1]);
                assertEquals(kind, board.mapView.getTileKind(6, 3));
                assertEquals(cell, board.mapView.getGridCell(6, 3));
            }
        }
        Phone.action(Canvas.UP);
        Phone.action(Canvas.FIRE);
        assertEquals(0, board.cityOwners[4]);
        assertEquals(1, board.mapView.getTileKind(6, 3));
        assertEquals(6, board.mapView.getGridCell(6, 3));
        assertEquals(3, board.units[0].slots[1][16]);

        Phone.cursorTo(2, 2);
        Phone.action(Canvas.FIRE);
        Phone.action(Canvas.DOWN);
        Phone.action(Canvas.FIRE);
        assertEquals(22, ScreenConfig.phase);
        // 500 buys nothing. The notice shows, and neither the HQ cell nor the gold changes.
        board.gold[0] = 500;
        Phone.action(Canvas.FIRE);
        assertEquals(24, ScreenConfig.phase);
        assertEquals(null, board.unitAt(2, 2));
        assertEquals(500, board.gold[0]);
        Phone.action(Canvas.FIRE);
        assertEquals(22, ScreenConfig.phase);
        board.gold[0] = 3000;
        Phone.action(Canvas.FIRE);
        // 3000 less 1000 leaves 2000.
        assertEquals(2000, board.gold[0]);
        int[] bought = board.unitAt(2, 2);
        // unitAt returns {team, slot}.
        assertEquals(0, bought[0]);
        assertEquals(0, board.units[0].slots[bought[1]][0]);
        assertEquals(3, board.units[0].slots[bought[1]][16]);
        Phone.action(Canvas.FIRE);
        assertEquals(14, ScreenConfig.phase);
    }

    // the plans ActionPlanner.chooseAction hands the computer's turn, for a unit on the road east of the river
    @Test
    public void da_theComputersPlansLeadOntoCities() throws Exception {
        int[] scout = board.units[1].slots[2];
        int row = scout[1];
        int col = scout[2];
        byte[] actions = board.planner.actionTable[scout[15]];
        place(1, 2, 9, 13);
        // 2: onto a city of another team, then take it (3 for the neutral one at (9, 15))
        board.planner.actionTable[scout[15]] = new byte[] {2};
        byte[][] plan = board.planner.chooseAction(1, 2);
        assertEquals(9, plan[0][1]);
        assertEquals(15, plan[0][2]);
        assertEquals(3, plan[1][0]);
        // 5: onto the nearest city
        board.planner.actionTable[scout[15]] = new byte[] {5};
        plan = board.planner.chooseAction(1, 2);
        assertEquals(9, plan[0][1]);
        assertEquals(15, plan[0][2]);
        // 7: its weapons give no range (the helper fails): the unit ends, it doesn't replay the plan before
        board.planner.actionTable[scout[15]] = new byte[] {7};
        // The plan holds only {5}, not the cells of the earlier plan.
        assertArrayEquals(new byte[][] {{5}}, board.planner.chooseAction(1, 2));
        // The table and position are put back, so the computer's turn in e_ is unchanged.
        board.planner.actionTable[scout[15]] = actions;
        place(1, 2, row, col);
    }

    @Test
    public void e_theComputersUnitsAttackThenThePlayersTurnComesBack() throws Exception {
        int hp = 0;
        for (int i = 0; i < 30; i++) {
            // Clamped at 0, so emptied slots with a negative HP don't lower the sum.
            hp += Math.max(board.units[0].slots[i][8], 0);
        }
        board.random = new Random(hitSeed());
        endTurn();
        Phone.waitPhase(30);
        Phone.waitPhase(14, 120);
        int after = 0;
        for (int i = 0; i < 30; i++) {
            if (board.units[0].slots[i][0] != -1) {
                after += board.units[0].slots[i][8];
                assertEquals(2, board.units[0].slots[i][16]);
            }
        }
        assertTrue(after < hp);
        assertEquals(2, board.turn);
        assertEquals(0, board.turnTeam);
    }

    @Test
    public void f_saveTheGame() throws Exception {
        // the second save, into the store the first one made, replaces it
        for (int i = 0; i < 2; i++) {
            // The second pass adds 100, so the store must hold the later save.
            board.gold[0] += i * 100;
            Phone.cursorTo(0, 0);
            Phone.action(Canvas.FIRE);
            Phone.action(Canvas.UP);
            Phone.action(Canvas.FIRE);
            assertEquals(24, ScreenConfig.phase);
            Phone.action(Canvas.FIRE);
        }
        saved = new int[2][30][];
        for (int team = 0; team < 2; team++) {
            for (int slot = 0; slot < 30; slot++) {
                // Cloned, so the changes made by g_ and h_ can't reach the snapshot that i_
                // compares against.
                saved[team][slot] = (int[]) board.units[team].slots[slot].clone();
            }
        }
        savedGold = (int[]) board.gold.clone();
        savedOwners = (byte[]) board.cityOwners.clone();
    }

    // the player's first unit, on (row, col), strikes the enemy's last unit, left with 1 HP beside it
    static void strikeTheLastEnemy(int slot, int row, int col) throws Exception {
        leaveOnly(1, slot);
        place(1, slot, row, col + 1);
        place(0, 0, row, col);
        // With 1 HP left, any hit that lands destroys the unit.
        board.units[1].slots[slot][8] = 1;
        board.random = new Random(hitSeed());
        attackFrom(row, col);
    }

    @Test
    public void g_defeatingTheLastEnemyLoadsTheNextStageThenTheEnding() throws Exception {
        board.planner.moveTable[1] = new byte[] {2};
        int[] robot = board.units[0].slots[0];
        int[] last = board.units[1].slots[2];
        int earned = robot[5];
        strikeTheLastEnemy(2, 3, 6);
        Phone.waitPhase(10, 60);
        // destroying a unit earns twice its maximum HP / 100
        assertEquals(earned + last[22] / 100 * 2, robot[5]);
        assertEquals(2, board.stage);
        assertEquals("第二关：决战", board.title);

        toMap();
        strikeTheLastEnemy(0, 5, 4);
        Phone.waitPhase(25, 60);
        // the ending rolls its text up the screen, then the main menu
        Thread.sleep(1000);
        assertEquals(25, ScreenConfig.phase);
        Phone.waitPhase(3, 60);
        // The last line has scrolled up to within 40 pixels of the top.
        assertTrue(board.credits.lineY[board.credits.lineY.length - 1] <= 40);
    }

    @Test
    public void h_losingTheLastUnitEndsTheGame() throws Exception {
        // Starts a new game, whose only loss comes from the computer's turn.
        Phone.menuItem(1);
        Phone.waitPhase(7);
        Phone.action(Canvas.FIRE);
        Phone.waitPhase(10, 20);
        toMap();
        leaveOnly(0, 0);
        place(1, 2, 3, 4);
        board.units[0].slots[0][8] = 1;
        board.planner.moveTable[0] = new byte[] {2};
        board.random = new Random(hitSeed());
        endTurn();
        Phone.waitPhase(24, 120);
        assertEquals("游戏结束", board.notice);
        Phone.action(Canvas.FIRE);
        assertEquals(3, ScreenConfig.phase);
    }

    @Test
    public void i_loadingTheSaveRestoresUnitsMoneyAndCities() throws Exception {
        Phone.menuItem(1);
        Phone.waitPhase(7);
        Phone.action(Canvas.DOWN);
        Phone.action(Canvas.FIRE);
        // The load brings back stage 1, turn 2 as f_ saved them, not the later stage g_ reached.
        Phone.waitPhase(14, 20);
        assertEquals(1, board.stage);
        assertEquals(2, board.turn);
        assertArrayEquals(savedGold, board.gold);
        assertArrayEquals(savedOwners, board.cityOwners);
        assertEquals(1, board.mapView.getTileKind(6, 3));
        for (int team = 0; team < 2; team++) {
            for (int slot = 0; slot < 30; slot++) {
                assertArrayEquals(saved[team][slot], board.units[team].slots[slot]);
                if (saved[team][slot][0] != -1) {
                    // Each restored unit must also be on its map cell, not only in its slot.
                    assertArrayEquals(new int[] {team, slot}, board.unitAt(saved[team][slot][1], saved[team][slot][2]));
                }
            }
        }
    }
}
