/*
 * Holds up to 30 units of one team as rows of 47 ints in slots, and draws them. A row is free
 * while column 0 is -1; otherwise column 0 picks its images in board.images and its robot data,
 * columns 4 and 3 give the pixel x and y, columns 1 and 2 the grid cell, column 8 is tested
 * against 0 for knockouts and column 16 holds a movement state. Each draw call paints every row
 * and then steps a path walk begun by startPath and a flash icon, so motion and effects move one
 * step per call. The remaining methods add, clear and change rows, and turn rows or the robot and
 * weapon tables into int or String rows.
 */
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BattleUnit {
    /**
     * Pixels moved per stepPath call; BattleBoard.TILE is divided by it to get the number of calls
     * per cell.
     */
    public static byte moveSpeed = 8;
    /**
     * Shared by all units; BattleSequence sets it to 1 while a shake is running and back to 0
     * afterwards.
     */
    public static byte lockState = 0;
    public static byte blinkPeriod = 10;

    /**
     * Row walked by startPath and marked by drawFlash; -1 until startPath sets it.
     */
    public byte activeSlot = -1;
    public byte stepCounter = 0;
    public byte moveDirection = 0;
    public byte wobbleCounter = 0;
    public byte flickerCounter = 0;
    public byte flashCounter = 0;
    /**
     * Upward offset in pixels used by drawDamage, drawFloatIcon and drawFlash; it runs from 0 to
     * 14 and is reset when a popup ends.
     */
    public byte popupCounter;

    public boolean flashing = false;
    public boolean moving = false;

    /**
     * 30 rows of 47 columns; column 0 equal to -1 marks a free row.
     */
    public int[][] slots = null;
    public int[][] effectSlots;
    /**
     * Private copy of the route, one row per cell; path[0][0] below 0 means the walk is done.
     */
    public int[][] path;

    public FrameData robotData;
    public BattleBoard board;
    public ValueCalculator statCalc;

    public byte pathIndex;

    /**
     * Loaded on the first drawNumber call; numberWidth is its width divided by 14.
     */
    public static Image numberImage = null;
    public static byte numberWidth = 0;
    private static char[] digitChars = {
        '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', '/', '+', '-', '%'
    };

    public BattleUnit(FrameData robotData, ValueCalculator statCalc, TileData weaponData, BattleBoard board) {
        this();
        // this() has already built the empty rows and effectSlots; the row array is built again
        // here the same way.
        this.slots = new int[30][47];
        for (int i = 0; i < this.slots.length; i++) {
            this.slots[i][0] = -1;
        }
        this.robotData = robotData;
        this.statCalc = statCalc;
        this.board = board;
    }

    public BattleUnit() {
        this.slots = new int[30][47];
        for (int i = 0; i < this.slots.length; i++) {
            this.slots[i][0] = -1;
        }

        // effectSlots is always null on a new object, so all 10x4 entries are set to -1; the
        // return leaves the constructor after the last row.
        if (effectSlots == null) {
            effectSlots = new int[10][4];
            byte row = 0;
            while (true) {
                if (row >= effectSlots.length) {
                    return;
                }

                byte col = 0;
                while (true) {
                    if (col >= effectSlots[0].length) {
                        row++;
                        break;
                    }
                    effectSlots[row][col] = -1;
                    col++;
                }
            }
        }
    }

    public final void draw(Graphics graphics, int animFrame) {
        // Rows are painted before updateMove runs, so a position change shows on the next call;
        // the flash is drawn over the rows.
        drawSlots(graphics, animFrame);
        if (moving) {
            updateMove();
        }
        if (flashing) {
            drawFlash(graphics);
        }
    }

    private void drawFlash(Graphics graphics) {
        // Shows markImages[1] for 15 calls and then clears flashing; its height comes from
        // popupCounter, which this method leaves unchanged.
        if (flashCounter < 15) {
            flashCounter++;
            graphics.drawImage(
                robotData.markImages[1],
                slots[activeSlot][4] - 5,
                slots[activeSlot][3] - popupCounter,
                20
            );
            return;
        }
        flashCounter = 0;
        flashing = false;
    }

    private void drawSlots(Graphics graphics, int animFrame) {
        for (byte slotIndex = 0; slotIndex < slots.length; slotIndex++) {
            if (slots[slotIndex][0] == -1) {
                continue;
            }
            // Column 20 equal to 1 makes the row blink; any other case with column 20 or column 18
            // nonzero makes it shake.
            if (slots[slotIndex][20] != 0 || slots[slotIndex][18] != 0) {
                if (slots[slotIndex][20] != 1) {
                    // shake sideways
                    wobbleCounter++;
                    // wobbleCounter is shared by all shaking rows and changes once per row drawn,
                    // so the image alternates 3 px right and left of column 4.
                    if (wobbleCounter % 2 == 0) {
                        // Column 16 equal to 3 selects the last image of the row, with the length
                        // taken from images row 0; otherwise the shared animFrame is used.
                        graphics.drawImage(
                            board.images[slots[slotIndex][0]][
                                slots[slotIndex][16] == 3 ? board.images[0].length - 1 : animFrame
                            ],
                            slots[slotIndex][4] + 3,
                            slots[slotIndex][3],
                            20
                        );
                    } else {
                        graphics.drawImage(
                            board.images[slots[slotIndex][0]][
                                slots[slotIndex][16] == 3 ? board.images[0].length - 1 : animFrame
                            ],
                            slots[slotIndex][4] - 3,
                            slots[slotIndex][3],
                            20
                        );
                    }
                } else {
                    // blink: visible for the second half of each period
                    flickerCounter++;
                    // With blinkPeriod 10, flickerCounter runs from 1 to 20: calls 1 to 9 draw
                    // nothing, calls 10 to 20 draw, and it then resets, so 11 of every 20 calls
                    // show the unit.
                    if (flickerCounter >= blinkPeriod) {
                        graphics.drawImage(
                            board.images[slots[slotIndex][0]][
                                slots[slotIndex][16] == 3 ? board.images[0].length - 1 : animFrame
                            ],
                            slots[slotIndex][4],
                            slots[slotIndex][3],
                            20
                        );
                    }
                    if (flickerCounter >= blinkPeriod * 2) {
                        flickerCounter = 0;
                    }
                }
            } else {
                graphics.drawImage(
                    board.images[slots[slotIndex][0]][
                        slots[slotIndex][16] == 3 ? board.images[0].length - 1 : animFrame
                    ],
                    slots[slotIndex][4],
                    slots[slotIndex][3],
                    20
                );
            }
        }
    }

    /**
     * Draws one row with no shake or blink; column 16 equal to 3 uses the fixed image index 4
     * instead of the last one.
     */
    public final void drawSlot(Graphics graphics, int animFrame, int slotIndex) {
        if (slots[slotIndex][0] != -1) {
            graphics.drawImage(
                board.images[slots[slotIndex][0]][slots[slotIndex][16] == 3 ? 4 : animFrame],
                slots[slotIndex][4],
                slots[slotIndex][3],
                20
            );
        }
    }

    private void updateMove() {
        // Acts only while the active row's column 16 is nonzero; once stepPath sets the end
        // sentinel, the next call sets column 16 to 0 and clears moving.
        if (slots[activeSlot][16] != 0) {
            if (path[0][0] < 0) {
                slots[activeSlot][16] = 0;
                moving = false;
                return;
            }
            stepPath();
            slots[activeSlot][16] = 1;
        }
    }

    private void stepPath() {
        // A path of one cell or fewer ends at once, and the grid columns are left as they were.
        if (path.length <= 1) {
            path[0][0] = -1;
            return;
        }

        // Direction comes from the current cell and the one before it (pathIndex starts at 1); a
        // diagonal change keeps the previous moveDirection.
        byte dy = (byte) (path[pathIndex][1] - path[pathIndex - 1][1]);
        byte dx = (byte) (path[pathIndex][0] - path[pathIndex - 1][0]);
        if (dy == 0 && dx < 0) {
            moveDirection = 1;
        } else if (dy == 0 && dx > 0) {
            moveDirection = 2;
        } else if (dy < 0 && dx == 0) {
            moveDirection = 3;
        } else if (dy > 0 && dx == 0) {
            moveDirection = 4;
        }

        // A change in path column 0 moves pixel column 3 and a change in path column 1 moves pixel
        // column 4, matching how grid columns 1 and 2 are set at the end.
        switch (moveDirection) {
            case 1:
                slots[activeSlot][3] -= moveSpeed;
                break;
            case 2:
                slots[activeSlot][3] += moveSpeed;
                break;
            case 3:
                slots[activeSlot][4] -= moveSpeed;
                break;
            case 4:
                slots[activeSlot][4] += moveSpeed;
                break;
        }

        // one path cell is 24 pixels
        if (stepCounter < BattleBoard.TILE / moveSpeed - 1) {
            // stepCounter counts from 0 to TILE/moveSpeed - 1, so each cell takes TILE/moveSpeed
            // calls and moves the row a full TILE when TILE divides evenly by moveSpeed.
            stepCounter++;
            return;
        }

        stepCounter = 0;
        // Moves on to the next cell until the last one is done; then the sentinel is set and grid
        // columns 1 and 2 take the final cell, while the pixel columns keep where the steps left
        // them.
        if (pathIndex > 0 && pathIndex < path.length - 1) {
            pathIndex++;
        } else {
            path[0][0] = -1;
            slots[activeSlot][1] = path[path.length - 1][0];
            slots[activeSlot][2] = path[path.length - 1][1];
        }
    }

    public final boolean drawDamage(Graphics graphics, int slotIndex, int damage, boolean negative) {
        if (popupCounter < 15) {
            // With negative true the value is negated, so 40 shows -40 and -40 shows 40; with
            // false its absolute value is shown.
            int value = negative ? damage * -1 : Math.abs(damage);

            // A value of 0 shows markImages[4] instead of markImages[3].
            if (value != 0) {
                graphics.drawImage(
                    robotData.markImages[3],
                    slots[slotIndex][4] - 10,
                    slots[slotIndex][3] - popupCounter,
                    20
                );
            } else {
                graphics.drawImage(
                    robotData.markImages[4],
                    slots[slotIndex][4] - 10,
                    slots[slotIndex][3] - popupCounter,
                    20
                );
            }

            // The number is drawn 18 px right of the row's x and rises with the icon.
            drawNumber(
                graphics,
                slots[slotIndex][4] + 18,
                slots[slotIndex][3] - popupCounter,
                String.valueOf(value)
            );

            popupCounter++;
            return false;
        }

        popupCounter = 0;
        return true;
    }

    /**
     * Same 15-call timing as drawDamage: it returns true and resets popupCounter on the 16th call.
     */
    public final boolean drawFloatIcon(Graphics graphics, int slotIndex) {
        if (popupCounter < 15) {
            graphics.drawImage(
                robotData.markImages[1],
                slots[slotIndex][4] - 5,
                slots[slotIndex][3] - popupCounter,
                20
            );
            popupCounter++;
            return false;
        }

        popupCounter = 0;
        return true;
    }

    /**
     * Copies source row by row into a new array, so later changes to source don't alter the walk;
     * source needs at least one row. pathIndex 1 makes the first step compare cells 0 and 1.
     */
    public final void startPath(byte unitIndex, int[][] source) {
        activeSlot = unitIndex;
        slots[unitIndex][16] = 1;
        path = new int[source.length][source[0].length];

        byte rowIndex = 0;
        while (true) {
            if (rowIndex >= source.length) {
                stepCounter = 0;
                pathIndex = 1;
                moving = true;
                return;
            }
            byte colIndex = 0;
            while (true) {
                if (colIndex >= source[rowIndex].length) {
                    rowIndex++;
                    break;
                }
                path[rowIndex][colIndex] = source[rowIndex][colIndex];
                colIndex++;
            }
        }
    }

    /**
     * fields and deltas are parallel, and deltas[i] is added to column fields[i]. Example: fields
     * {8} with deltas {-30} on a row holding 20 leaves -10, so the row is freed and false is
     * returned.
     */
    public final boolean applyStatChanges(byte unitIndex, byte[] fields, int[] deltas) {
        for (byte i = 0; i < fields.length; i++) {
            slots[unitIndex][fields[i]] += deltas[i];
        }
        if (slots[unitIndex][8] <= 0) {
            clearSlot(unitIndex);
            return false;
        }
        return true;
    }

    /**
     * Returns grid columns 1 and 2 of each used row as byte pairs in row order: used rows 2 and 5
     * give row 2's pair, then row 5's. With no used rows the result is empty, and values outside
     * -128 to 127 wrap in the byte cast.
     */
    public final byte[] getActiveSlots() {
        byte count = 0;
        byte[] active = new byte[30];

        for (byte i = 0; i < active.length; i++) {
            active[i] = -1;
        }

        for (byte i = 0; i < slots.length; i++) {
            if (slots[i][0] != -1) {
                active[count++] = i;
            }
        }

        byte[] coords = new byte[count * 2];
        byte index = 0;
        // i counts pairs; the break when index equals count stops before i*2 passes the end of
        // coords.
        for (byte i = 0; i < coords.length; i++) {
            coords[i * 2] = (byte) slots[active[index]][1];
            coords[i * 2 + 1] = (byte) slots[active[index++]][2];
            if (index == count) {
                break;
            }
        }
        return coords;
    }

    public final void markAllWaiting() {
        // Sets column 16 to 2 on all 30 rows, free ones included.
        for (byte i = 0; i < slots.length; i++) {
            slots[i][16] = 2;
        }
    }

    public final void clearSlot(int slotIndex) {
        // Only column 0 is reset; the other columns keep their values until addSlot overwrites
        // them.
        slots[slotIndex][0] = -1;
    }

    /**
     * Copies data into the first free row and returns its index, or -1 when all 30 rows are used.
     * Only the first data.length columns are written, so later columns keep their earlier values,
     * and data longer than 47 makes arraycopy throw.
     */
    public final int addSlot(int[] data) {
        for (byte i = 0; i < slots.length; i++) {
            if (slots[i][0] == -1) {
                System.arraycopy(data, 0, slots[i], 0, data.length);
                return i;
            }
        }
        return -1;
    }

    private static void drawNumber(Graphics graphics, int x, int y, String value) {
        // The strip is loaded on first use and cut into 14 equal cells, one for each digitChars
        // entry.
        if (numberImage == null) {
            try {
                numberImage = ResourceLoader.instance.loadImage("/num.bin");
            } catch (IOException ex) {
                ex.printStackTrace();
            }
            numberWidth = (byte) (numberImage.getWidth() / 14);
        }

        // the glyph strip holds one cell per entry of digitChars
        for (int i = 0; i < value.length(); i++) {
            for (int j = 0; j < digitChars.length; j++) {
                if (value.charAt(i) != digitChars[j]) {
                    continue;
                }
                // The clip opens one cell wide at the character's place, and the strip is shifted
                // left by j cells so that cell j falls inside it. Example: '-' is entry 12, so the
                // strip is drawn at x - 12 * numberWidth. Characters not in digitChars draw
                // nothing.
                graphics.setClip(x + i * numberWidth, y, numberWidth, numberImage.getHeight());
                graphics.drawImage(numberImage, x + i * numberWidth - j * numberWidth, y, 20);
            }
        }
    }

    /**
     * Row 0 holds the pilot name picked by column 45 and the robot's name and type picked by
     * column 0; each further row describes one of that robot's weapons.
     */
    public final String[][] buildUnitInfo(TileData weaponData, int slotIndex) {
        String[][] info = new String[robotData.weapons[slots[slotIndex][0]].length + 1][];
        info[0] = new String[3];
        info[0][0] = robotData.pilotNames[slots[slotIndex][45]];
        info[0][1] = robotData.robotNames[slots[slotIndex][0]];
        info[0][2] = robotData.robotTypes[slots[slotIndex][0]];

        for (int i = 1; i < info.length; i++) {
            info[i] = new String[8];
            // A weapon is listed only when column 7 reaches its weaponLevels entry; otherwise
            // entries 0 to 6 are "????" and entry 7 stays null.
            if (slots[slotIndex][7] >= robotData.weaponLevels[slots[slotIndex][0]][i - 1]) {
                info[i][0] = weaponData.weaponNames[robotData.weapons[slots[slotIndex][0]][i - 1]];
                // Average of weapon stats 2 and 3, truncated and then made positive: 30 and 45
                // give 37.
                info[i][1] = String.valueOf(
                    Math.abs(
                        (weaponData.weaponStats[robotData.weapons[slots[slotIndex][0]][i - 1]][2]
                            + weaponData.weaponStats[robotData.weapons[slots[slotIndex][0]][i - 1]][3]) / 2
                    )
                );
                // Stats 4 and 5 joined as a range, such as "1-3".
                info[i][2] = new StringBuffer(String.valueOf(String.valueOf(
                    weaponData.weaponStats[robotData.weapons[slots[slotIndex][0]][i - 1]][4]
                ))).append("-").append(String.valueOf(
                    weaponData.weaponStats[robotData.weapons[slots[slotIndex][0]][i - 1]][5]
                )).toString();
                // " --" when stat 7 is 2; otherwise stat 12 with a "+" added when positive, so 10
                // gives "+10", -5 gives "-5" and 0 gives "0".
                info[i][3] = weaponData.weaponStats[robotData.weapons[slots[slotIndex][0]][i - 1]][7] == 2
                    ? " --"
                    : (weaponData.weaponStats[robotData.weapons[slots[slotIndex][0]][i - 1]][12] > 0
                        ? new StringBuffer("+").append(String.valueOf(
                            weaponData.weaponStats[robotData.weapons[slots[slotIndex][0]][i - 1]][12]
                        )).toString()
                        : String.valueOf(weaponData.weaponStats[robotData.weapons[slots[slotIndex][0]][i - 1]][12]));
                // Stat 10, with -1 shown as 0.
                info[i][4] = String.valueOf(
                    weaponData.weaponStats[robotData.weapons[slots[slotIndex][0]][i - 1]][10] != -1
                        ? weaponData.weaponStats[robotData.weapons[slots[slotIndex][0]][i - 1]][10]
                        : 0
                );
                info[i][5] = weaponData.weaponKinds[robotData.weapons[slots[slotIndex][0]][i - 1]];
                info[i][6] = "1";
                info[i][7] = String.valueOf(robotData.weapons[slots[slotIndex][0]][i - 1]);
            } else {
                info[i][0] = "????";
                info[i][1] = "????";
                info[i][2] = "????";
                info[i][3] = "????";
                info[i][4] = "????";
                info[i][5] = "????";
                info[i][6] = "????";
            }
        }
        return info;
    }

    /**
     * Packs one row into the 13-entry layout that createStatRows produces, with entry 10 the
     * absolute price, entry 11 fixed at 1 and entry 12 the robot index from column 0.
     */
    public final int[][] exportSlot(int slotIndex) {
        int[][] exported = new int[1][13];
        exported[0][0] = slots[slotIndex][7];
        exported[0][1] = slots[slotIndex][6];
        exported[0][2] = slots[slotIndex][5];
        exported[0][3] = slots[slotIndex][8];
        exported[0][4] = slots[slotIndex][9];
        exported[0][5] = slots[slotIndex][24];
        exported[0][6] = slots[slotIndex][25];
        exported[0][7] = slots[slotIndex][26];
        exported[0][8] = slots[slotIndex][27];
        exported[0][9] = slots[slotIndex][14];
        exported[0][10] = Math.abs(robotData.prices[slots[slotIndex][0]]);
        exported[0][11] = 1;
        exported[0][12] = slots[slotIndex][0];
        return exported;
    }

    /**
     * Builds one 13-entry row per robot id at the matching level: entries 3 to 9 scale robotStats
     * 0 to 6 through statCalc, passing the stat's index; entry 10 is the raw price and entry 11 is
     * 1 when that price is 0 or more, else 0. levels must be at least as long as robotIds.
     */
    public final int[][] createStatRows(int[] robotIds, int[] levels) {
        int[][] stats = new int[robotIds.length][13];
        for (int i = 0; i < robotIds.length; i++) {
            stats[i][0] = 0;
            stats[i][1] = levels[i];
            stats[i][2] = 0;
            stats[i][3] = statCalc.scaleLevel(robotData.robotStats[robotIds[i]][0], levels[i], 0);
            stats[i][4] = statCalc.scaleLevel(robotData.robotStats[robotIds[i]][1], levels[i], 1);
            stats[i][5] = statCalc.scaleLevel(robotData.robotStats[robotIds[i]][2], levels[i], 2);
            stats[i][6] = statCalc.scaleLevel(robotData.robotStats[robotIds[i]][3], levels[i], 3);
            stats[i][7] = statCalc.scaleLevel(robotData.robotStats[robotIds[i]][4], levels[i], 4);
            stats[i][8] = statCalc.scaleLevel(robotData.robotStats[robotIds[i]][5], levels[i], 5);
            stats[i][9] = statCalc.scaleLevel(robotData.robotStats[robotIds[i]][6], levels[i], 6);
            stats[i][10] = robotData.prices[robotIds[i]];
            stats[i][11] = stats[i][10] >= 0 ? 1 : 0;
            stats[i][12] = robotIds[i];
        }
        return stats;
    }

    /**
     * Uses the same weapon formatting as buildUnitInfo, but only for each robot's first weapon and
     * with no level check; here pilotNames is indexed by the robot id instead of column 45.
     */
    public final String[][] buildSummaryRows(TileData weaponData, int[] robotIds) {
        String[][] summary = new String[robotIds.length][9];
        for (int i = 0; i < robotIds.length; i++) {
            summary[i][0] = robotData.pilotNames[robotIds[i]];
            summary[i][1] = robotData.robotNames[robotIds[i]];
            summary[i][2] = robotData.robotTypes[robotIds[i]];
            summary[i][3] = weaponData.weaponNames[robotData.weapons[robotIds[i]][0]];
            summary[i][4] = String.valueOf(
                Math.abs(
                    (weaponData.weaponStats[robotData.weapons[robotIds[i]][0]][2]
                        + weaponData.weaponStats[robotData.weapons[robotIds[i]][0]][3]) / 2
                )
            );
            summary[i][5] = new StringBuffer(String.valueOf(String.valueOf(
                weaponData.weaponStats[robotData.weapons[robotIds[i]][0]][4]
            ))).append("-").append(String.valueOf(
                weaponData.weaponStats[robotData.weapons[robotIds[i]][0]][5]
            )).toString();
            summary[i][6] = weaponData.weaponStats[robotData.weapons[robotIds[i]][0]][7] == 2
                ? " --"
                : weaponData.weaponStats[robotData.weapons[robotIds[i]][0]][12] > 0
                ? new StringBuffer("+").append(String.valueOf(
                    weaponData.weaponStats[robotData.weapons[robotIds[i]][0]][12]
                )).toString()
                : String.valueOf(weaponData.weaponStats[robotData.weapons[robotIds[i]][0]][12]);
            summary[i][7] = String.valueOf(
                weaponData.weaponStats[robotData.weapons[robotIds[i]][0]][10] != -1
                    ? weaponData.weaponStats[robotData.weapons[robotIds[i]][0]][10]
                    : 0
            );
            summary[i][8] = weaponData.weaponKinds[robotData.weapons[robotIds[i]][0]];
        }
        return summary;
    }
}
