/*
 * Parses the game's text resources into arrays. Each resource is fetched through ResourceLoader by
 * a "/NNNNNNNN.bin" path made by adding an id to a base number. Most data is rows headed "[n]"
 * with comma-terminated values. The four parse*Table methods either pick rows by requested index
 * or take every row in file order, strip line breaks, and pass the text to a split helper. The
 * higher-level load methods combine these tables and either fill the public fields or hand arrays
 * to TileData and FrameData. Order matters: loadRobotScript reads teamFlags, which loadScriptSet
 * or loadStageInfo must set first, and loadMapInfo cuts the tile images before reading the grid.
 */
import javax.microedition.lcdui.Image;

public final class ScriptLoader {

    /**
     * Filled by loadFrameSet with one image per '{' in the frame file. Each image comes from
     * resource 10230001 plus the first number of a "{j}" block.
     */
    public Image[] frames;
    /**
     * Numbers taken from each "[...]" header of the last frame file, in file order, keeping only
     * digits and minus signs.
     */
    public int []frameIndices;
    /**
     * First value of each row after the first '[' of the last frame file.
     */
    public String []labels;
    /**
     * For each frame, the second and third numbers of its "{j}" block.
     */
    public int[][] framePositions;
    /**
     * Number of "{g}" groups in the last robot script. Each loadRobotScript call resets it to 0
     * before counting.
     */
    public int count;
    /**
     * Rows of /10080000.bin, set by loadStageInfo or by loadLinkedSet slot 2. loadStageInfo clears
     * it first and leaves it null when the stage lists no linked ids.
     */
    public int[][]linkedSets;
    /**
     * Rows of /10090000.bin for the stage's animation ids, in the order the stage file lists them.
     */
    public int[][]animations;
    /**
     * Four fixed values, written on every loadStageInfo call.
     */
    public int[]palette;
    /**
     * One flag per team, indexed by group number in loadRobotScript. loadScriptSet replaces it
     * with the caller's array, and loadStageInfo with four bytes from the stage file.
     */
    public byte []teamFlags;
    /**
     * Four values copied from the stage file.
     */
    public int []teamGold;
    /**
     * Four entries, each 10120000 plus a stage value, except that -1 stays -1.
     */
    public int[]teamMusic;
    /**
     * 10120000 plus the stage value that follows the four team entries.
     */
    public int stageMusic;
    /**
     * Two coordinate bytes per city. cityOwners and cityTiles share the same city index and
     * length.
     */
    public byte[][]cityCells;
    /**
     * Team index derived from the city's tile code: code / 10, or -1 for codes of 40 and above.
     */
    public byte[] cityOwners;
    public byte[]cityTiles;
    /**
     * One list per team from the stage file. An entry stays null when that team's count is 0.
     */
    public int[][]reinforcements;
    /**
     * 4×4 grid, read row by row from the stage file.
     */
    public byte[][]relations;
    /**
     * Six pairs of bytes from the stage file.
     */
    public byte[][]table;
    /**
     * kinds through zCodes hold the first value of fixed row numbers of /10290000.bin, filled by
     * loadLookupTables.
     */
    public byte[]kinds;
    public byte[]modes;
    public byte[]codes;
    public byte[]weights;
    public byte[]mods;
    public byte[]yCodes;
    public byte[]zCodes;
    /**
     * Resource numbers: 10290000 plus the values of the same rows weights uses.
     */
    public int[]spriteIds;
    /**
     * Row sets from /10080000.bin with a name from /10320000.bin. Slot 0 of loadLinkedSet fills
     * the primary pair and slot 1 the secondary pair.
     */
    public int[][]primaryFrames;
    public int[][]secondaryFrames;
    public String primaryName;
    public String secondaryName;
    /**
     * Single row of /10260000.bin selected by loadExtraData.
     */
    public int[][]extraData;
    public String title;
    /**
     * The one digit after each '{' in a group file.
     */
    public int[]digits;
    /**
     * Indexed [group][row]; every group refers to the same row arrays.
     */
    public int[][][]groups;
    /**
     * Result of loadRobotScript, indexed [group][slot][column]: 30 slots of 47 values per group.
     */
    public int[][][]robots;
    /**
     * Four rows of /10210000.bin, narrowed by casts in loadKeyTables.
     */
    public byte[]baseBytes;
    public short[]baseShorts;
    public byte[]altBytes;
    public short[] altShorts;
    /**
     * From /10070000.bin, /10200000.bin and the first row of /10310000.bin respectively.
     */
    public byte[][] mapTableA;
    public byte[][] mapTableB;
    public byte[]mapIndex;
    /**
     * Cells cut row-major from the big and small sheets. Cell sizes are integer divisions of each
     * sheet's size by the column and row counts.
     */
    public Image[]bigTiles;
    public int bigTileWidth;
    public int bigTileHeight;
    public Image[] smallTiles;
    public int smallTileWidth;
    public int smallTileHeight;
    /**
     * Twelve bytes from columns 5 to 16 of the tile-image row, in two rows of six.
     */
    public byte[][]tileLinks;
    /**
     * Map cells from loadMapInfo, width × height bytes in file order. mapSize holds the two
     * dimensions.
     */
    public byte[]tileData;
    public short[][]tileGrid;
    public byte[][]tileExtra;
    public byte[] mapSize;

    /**
     * Loop counter for loadRobots. Afterwards it holds the number of rows in the last loop, the
     * pilot rows.
     */
    public int currentIndex;

    /**
     * Used by most reads. loadStageInfo, loadLabel and loadScriptSet go through
     * ResourceLoader.instance instead.
     */
    private ResourceLoader loader;

    /**
     * Stores the loader only; nothing is parsed until a load method runs.
     */
    public ScriptLoader(ResourceLoader loader) {
        this.loader = loader;
    }

    /**
     * Fills weaponData from the rows of /10110000.bin chosen by indices. Each row must hold at
     * least 32 values; kind-2 rows may add key triples after that. Any exception, such as a
     * missing row or a non-number, prints a message and returns 1; success returns 0.
     */
    public final byte loadWeapons(TileData weaponData, int[] indices) {
        String[][]skillTable;
        try {
            // Rows come back in the order of indices. An index with no "[n]" row leaves a null
            // entry, which fails on first use and ends in return 1.
            skillTable=parseStringTable("/10110000.bin", 0, indices, "[", "]");

            // Thirty short slots per row. Columns 2 to 8 go to slots 26 and 0 to 5; the rest are
            // mapped below.
            short[][]skillData = new short[skillTable.length][30];
            String[]weaponNames=new String[skillTable.length];
            String[]weaponKinds=new String[skillTable.length];
            String[]weaponNotes=new String[skillTable.length];

            int[][][]keySequences = null;
            int skillCount = 0;

            // Counts the kind-2 rows to size keySequences. The test is on the text, so only an
            // exact "2" counts.
            for (int i = 0; i < skillTable.length; ++i) {
                if (skillTable[i][11].equals("2")) {
                    ++skillCount;
                }
            }

            if (skillCount > 0) {
                keySequences = new int[skillCount][][];
                // The counter now becomes the running position in keySequences.
                skillCount = 0;
            }

            // Each int list collects the distinct ids of one column, in order of first appearance,
            // and the slot keeps the position instead of the id. Example: column 9 values 5, 7, 5
            // give intArray1 {5, 7} and slot 25 values 0, 1, 0.
            int []intArray1 = null;
            int []intArray2 = null;
            int []intArray3 = null;
            String[]sharedNames = null;

            for (int i = 0; i < skillTable.length; ++i) {
                int found;
                weaponNames[i] = skillTable[i][0];
                weaponKinds[i] = skillTable[i][1];
                skillData[i][26] = Short.parseShort(skillTable[i][2]);
                skillData[i][0] = Short.parseShort(skillTable[i][3]);
                skillData[i][1] = Short.parseShort(skillTable[i][4]);
                skillData[i][2] = Short.parseShort(skillTable[i][5]);
                skillData[i][3] = Short.parseShort(skillTable[i][6]);
                skillData[i][4] = Short.parseShort(skillTable[i][7]);
                skillData[i][5] = Short.parseShort(skillTable[i][8]);

                // -1 means no id and is stored as is. indexOfInt gives -2 while the list is still
                // null, so the first real id reaches the append branch.
                if (Short.parseShort(skillTable[i][9]) == -1) {
                    skillData[i][25] = -1;
                } else if ((found = indexOfInt(intArray1, Integer.parseInt(skillTable[i][9]))) >= 0) {
                    skillData[i][25] = (short)found;
                } else {
                    intArray1 = appendInt(intArray1, Integer.parseInt(skillTable[i][9]));
                    skillData[i][25] = (short)(intArray1.length - 1);
                }

                skillData[i][6] = Short.parseShort(skillTable[i][10]);
                skillData[i][7] = Short.parseShort(skillTable[i][11]);
                skillData[i][8] = Short.parseShort(skillTable[i][12]);
                skillData[i][9] = Short.parseShort(skillTable[i][13]);
                skillData[i][10] = Short.parseShort(skillTable[i][14]);
                skillData[i][11] = Short.parseShort(skillTable[i][15]);
                skillData[i][12] = Short.parseShort(skillTable[i][16]);
                skillData[i][13] = Short.parseShort(skillTable[i][17]);

                // Columns 18 and 19 are deduplicated the same way into intArray2 and intArray3,
                // giving slots 14 and 15.
                if (skillTable[i][18].equals("-1")) {
                    skillData[i][14] = -1;
                } else if ((found = indexOfInt(intArray2, Integer.parseInt(skillTable[i][18]))) >= 0) {
                    skillData[i][14] = (short)found;
                } else {
                    intArray2 = appendInt(intArray2, Integer.parseInt(skillTable[i][18]));
                    skillData[i][14] = (short)(intArray2.length - 1);
                }

                if (skillTable[i][19].equals("-1")) {
                    skillData[i][15] = -1;
                } else if ((found = indexOfInt(intArray3, Integer.parseInt(skillTable[i][19]))) >= 0) {
                    skillData[i][15] = (short)found;
                } else {
                    intArray3 = appendInt(intArray3, Integer.parseInt(skillTable[i][19]));
                    skillData[i][15] = (short)(intArray3.length - 1);
                }

                skillData[i][16] = Short.parseShort(skillTable[i][20]);
                skillData[i][17] = Short.parseShort(skillTable[i][21]);
                skillData[i][18] = Short.parseShort(skillTable[i][22]);
                skillData[i][19] = Short.parseShort(skillTable[i][23]);
                skillData[i][20] = Short.parseShort(skillTable[i][24]);
                // Column 25 is kept as text; columns 26 and 27 become slots 21 and 22.
                weaponNotes[i] = skillTable[i][25];
                skillData[i][21] = Short.parseShort(skillTable[i][26]);
                skillData[i][22] = Short.parseShort(skillTable[i][27]);

                // non-numeric entries are collected into the shared string list
                try {
                    // Column 28 is either a number or a name. -1 is stored; any other number
                    // leaves slot 23 at its default 0. Text fails the parse and is deduplicated
                    // into sharedNames.
                    if (Short.parseShort(skillTable[i][28]) == -1) {
                        skillData[i][23] = -1;
                    }
                } catch (NumberFormatException e) {
                    if ((found = indexOfString(sharedNames, skillTable[i][28])) >= 0) {
                        skillData[i][23] = (short)found;
                    } else {
                        sharedNames = appendString(sharedNames, skillTable[i][28]);
                        skillData[i][23] = (short)(sharedNames.length - 1);
                    }
                }

                try {
                    // Column 29 is handled like column 28 and shares the same sharedNames list, so
                    // one name used in both columns gets one position.
                    if (Short.parseShort(skillTable[i][29]) == -1) {
                        skillData[i][24] = -1;
                    }
                } catch (NumberFormatException e) {
                    if ((found = indexOfString(sharedNames, skillTable[i][29])) >= 0) {
                        skillData[i][24] = (short)found;
                    } else {
                        sharedNames = appendString(sharedNames, skillTable[i][29]);
                        skillData[i][24] = (short)(sharedNames.length - 1);
                    }
                }

                // Columns 30 and 31 end the fixed part of a row.
                skillData[i][27] = Short.parseShort(skillTable[i][30]);
                skillData[i][28] = Short.parseShort(skillTable[i][31]);

                // Only kind-2 rows with extra columns get key data. The values from column 32 on
                // are read in groups of three. Example: a 38-value row has 6 extra values, giving
                // 2 triples and slot 29 = its keySequences position.
                if (skillData[i][7] == 2 && skillTable[i].length > 32) {
                    int qteValueCount = skillTable[i].length - 32;
                    if (qteValueCount % 3 == 0) {
                        // entry counts the triples written, while idx walks the columns three at a
                        // time.
                        keySequences[skillCount] = new int[qteValueCount / 3][3];
                        int idx = 32;

                        for (int entry = 0; idx < skillTable[i].length; idx += 3) {
                            keySequences[skillCount][entry][0] = Integer.parseInt(skillTable[i][idx]);
                            keySequences[skillCount][entry][1] = Integer.parseInt(skillTable[i][idx + 1]);
                            keySequences[skillCount][entry][2] = Integer.parseInt(skillTable[i][idx + 2]);
                            ++entry;
                        }

                        skillData[i][29] = (short)skillCount;
                    } else {
                        // When the extra count is not a multiple of 3, this slot of keySequences
                        // stays null. The counter still advances, so later rows keep their
                        // positions.
                        System.out.println("setSkillFromScript() in Script Exception !    i_QTE_Pos_Count = " + qteValueCount);
                    }

                    ++skillCount;
                }
            }

            // Byte rows are fetched for the distinct column-9 ids in intArray1's order, so
            // skillBytes[k] belongs to every row whose slot 25 holds k. The result is null when no
            // row had such an id.
            byte[][]skillBytes = intArray1 == null ? null : parseByteTable("/10160000.bin", 0, intArray1, "[", "]");
            weaponData.setData(skillData, sharedNames, weaponNames, null, null, skillBytes, weaponKinds, weaponNotes, keySequences);
            return 0;
        } catch (Exception e) {
            System.out.println("setSkillFromScript() Exception! " + e);
            return 1;
        }
    }

    /**
     * Builds robot and pilot tables for robotData from four text resources. Robot rows come from
     * /10100000.bin, level rows from /10220000.bin, and pilot rows from /10150000.bin with their
     * image paths from /10230000.bin. It returns 0 after setData. It returns 1 for an empty file,
     * a file without '[' rows, or any exception.
     */
    public final byte loadRobots(FrameData robotData) {
        String robotText;
        try {
            robotText = loader.loadText("/10100000.bin");
            if (robotText == null || robotText.length() == 0) {
                return 1;
            }

            // Six fixed base values passed as baseStats; loadRobotScript reads them by stat index
            // 0 to 5.
            int[] baseStats = new int[]{1000, 10, 15, 10, 12, 10};
            int[][]robotStats = null;
            byte[][]weapons = null;
            byte[][]weaponLevels = null;
            int[][]imageIndices = null;
            String[]pilotImages = null;
            String[]pilotNames = null;
            String[]robotTypes = null;
            String[]robotNames = null;
            int[]levels = null;
            // Five slots, of which only 1, 3 and 4 are loaded; 0 and 2 stay null.
            Image[] markImages = new Image[5];
            markImages[1] = this.loader.loadImage("/10290049.bin");
            markImages[3] = this.loader.loadImage("/10290051.bin");
            markImages[4] = this.loader.loadImage("/10290056.bin");
            int[]prices = null;
            String[]spriteSheets = null;
            String[][]rows = null;

            // Each '[' starts one robot row, so this count sizes every per-robot array.
            int charCount = CountChar(robotText, '[');

            if (charCount > 0) {
                robotStats = new int[charCount][11];
                weapons = new byte[charCount][];
                weaponLevels = new byte[charCount][];
                robotNames = new String[charCount];
                pilotNames = new String[charCount];
                robotTypes = new String[charCount];
                prices = new int[charCount];
                spriteSheets = new String[charCount];
                levels = new int[charCount];
                // Default pilot images: each row of /10230000.bin, in file order, becomes "/" +
                // (10230000 + first value) + ".bin". The pilot loop below overwrites the entries
                // it reaches.
                imageIndices = parseIntTable("/10230000.bin", 0, null, "[", "]");
                pilotImages = new String[imageIndices.length];

                for (currentIndex = 0; currentIndex < imageIndices.length; ++currentIndex) {
                    pilotImages[currentIndex] = "/" + (10230000 + imageIndices[currentIndex][0]) + ".bin";
                }

                // Type 1 parses the text already loaded instead of reading a path.
                rows = parseStringTable(robotText, 1, null, "[", "]");

                for (currentIndex = 0; currentIndex < rows.length; ++currentIndex) {
                    // Weapon pairs start at column 14. Example: a row of 18 values gives (18 - 13)
                    // / 2 = 2 pairs, at columns 14–15 and 16–17.
                    int pairCount = (rows[currentIndex].length - 13) / 2;
                    weapons[currentIndex] = new byte[pairCount];
                    weaponLevels[currentIndex] = new byte[pairCount];
                }

                for (currentIndex = 0; currentIndex < rows.length; ++currentIndex) {
                    robotNames[currentIndex] = rows[currentIndex][0];
                    robotTypes[currentIndex] = rows[currentIndex][1];
                    prices[currentIndex] = Integer.parseInt(rows[currentIndex][2]);
                    levels[currentIndex] = Integer.parseInt(rows[currentIndex][3]);
                    // Example: sprite value 3 gives "/10240003.bin".
                    spriteSheets[currentIndex] = "/" + Integer.toString(10240000 + Integer.parseInt(rows[currentIndex][4])) + ".bin";
                    // Columns 5 to 11 go to stat slots 0 to 6, and columns 12 and 13 to slots 9
                    // and 10. Slots 7 and 8 stay 0.
                    robotStats[currentIndex][0] = Integer.parseInt(rows[currentIndex][5]);
                    robotStats[currentIndex][1] = Integer.parseInt(rows[currentIndex][6]);
                    robotStats[currentIndex][2] = Integer.parseInt(rows[currentIndex][7]);
                    robotStats[currentIndex][3] = Integer.parseInt(rows[currentIndex][8]);
                    robotStats[currentIndex][4] = Integer.parseInt(rows[currentIndex][9]);
                    robotStats[currentIndex][5] = Integer.parseInt(rows[currentIndex][10]);
                    robotStats[currentIndex][6] = Integer.parseInt(rows[currentIndex][11]);
                    robotStats[currentIndex][9] = Integer.parseInt(rows[currentIndex][12]);
                    robotStats[currentIndex][10] = Integer.parseInt(rows[currentIndex][13]);

                    int col = 14;

                    for (int pair = 0; col < rows[currentIndex].length; col += 2) {
                        // Each pair is a weapon value and its level. Both must fit a byte, or the
                        // parse throws and the method returns 1.
                        weapons[currentIndex][pair] = Byte.parseByte(rows[currentIndex][col]);
                        weaponLevels[currentIndex][pair] = Byte.parseByte(rows[currentIndex][col + 1]);
                        ++pair;
                    }
                }

                // One level row per robot, looked up by that robot's level value, so row i belongs
                // to robot i.
                short[][] levelTable = parseShortTable("/10220000.bin", 0, levels, "[", "]");
                rows = parseStringTable("/10150000.bin", 0, null, "[", "]");
                // Sized by the robot count, so the pilot file may not have more rows than the
                // robot file.
                String[][] pilotLines = new String[pilotNames.length][5];

                // Pilot row layout: name, an image row id, then five text lines.
                for (currentIndex = 0; currentIndex < rows.length; ++currentIndex) {
                    pilotNames[currentIndex] = rows[currentIndex][0];
                    // Example: id 4 with row "[4]7," gives "/10230007.bin"; only the first value
                    // of that row is used.
                    String[][] paths = toBinPaths(new int[]{Integer.parseInt(rows[currentIndex][1])});
                    pilotImages[currentIndex] = paths[0][0];
                    pilotLines[currentIndex][0] = rows[currentIndex][2];
                    pilotLines[currentIndex][1] = rows[currentIndex][3];
                    pilotLines[currentIndex][2] = rows[currentIndex][4];
                    pilotLines[currentIndex][3] = rows[currentIndex][5];
                    pilotLines[currentIndex][4] = rows[currentIndex][6];
                }

                robotData.setData(robotStats, baseStats, weapons, weaponLevels, null, robotNames, pilotNames, pilotImages, spriteSheets, levelTable, markImages, prices, robotTypes, pilotLines, null);
                // Requests collection once the large temporary tables are no longer referenced.
                System.gc();
                return 0;
            }

            return 1;
        } catch (Exception e) {
            System.out.println("setRobotFromScript() Exception! " + e);
            return 1;
        }
    }

    /**
     * Looks up the requested rows of /10230000.bin and rewrites every value v as the path "/" +
     * (10230000 + v) + ".bin". Example: 12 becomes "/10230012.bin".
     */
    private String[][] toBinPaths(int[] indices) {
        String[][] values = parseStringTable("/10230000.bin", 0, indices, "[", "]");

        for (int i = 0; i < values.length; ++i) {
            for (int j = 0; j < values[i].length; ++j)
            {
                values[i][j] = "/" + Integer.toString(10230000 + Integer.parseInt(values[i][j])) + ".bin";
            }
        }

        return values;
    }

    /**
     * Returns the rows of /10120000.bin chosen by indices, in the same order.
     */
    private int[][] loadImageIndexes(int[] indices) {
        int[][]values;
        return values = parseIntTable("/10120000.bin", 0, indices, "[", "]");
    }

    /**
     * Parses one frame file "/1004xxxx.bin". Text before the first '[' holds "{j}" blocks of
     * exactly three comma-terminated numbers: image id, then two position values. Example:
     * "{0}12,5,-3," loads "/10230013.bin" and stores position (5, -3). From the first '[' on come
     * "[n]" rows, which feed frameIndices and labels. Any exception returns 1, possibly after some
     * fields were already replaced.
     */
    private byte loadFrameSet(int id) {
        try {
            String text = loader.loadString("/" + Integer.toString(10040000 + id) + ".bin");
            // All '{' blocks must come before this first '['; every parse below is split at this
            // index.
            int idx = text.indexOf("[");
            StringBuffer prefix = new StringBuffer();
            StringBuffer tail = new StringBuffer();

            for (int i = 0; i < idx; ++i) {
                prefix.append(text.charAt(i));
            }

            // Counts '{' over the whole text, so a '{' after the first '[' would size frames too
            // large.
            int frameCount = CountChar(text, '{');
            // The buffer is cleared here to collect the digits of each image id.
            prefix.delete(0, prefix.length());
            int[]values;
            if (frameCount != 0) {
                frames = new Image[frameCount];
                int imageIdx = 0;

                // After each '}', digits and minus signs up to the next ',' form the image id,
                // which is the block's first number.
                for (int pos = 0; pos < idx; ++pos) {
                    if (text.charAt(pos) == '}') {
                        while (text.charAt(pos) != ',') {
                            if (text.charAt(pos) >= '0' && text.charAt(pos) <= '9' || text.charAt(pos) == '-')
                            {
                                prefix.append(text.charAt(pos));
                            }

                            ++pos;
                        }

                        this.frames[imageIdx++] = loader.loadImage("/" + Integer.toString(10230001 + Integer.parseInt(prefix.toString())) + ".bin");
                        prefix.delete(0, prefix.length());
                    }
                }
            }

            // The header text is rebuilt to search for each "{j}" marker.
            for (int i = 0; i < idx; ++i) {
                prefix.append(text.charAt(i));
            }

            StringBuffer sb = new StringBuffer();
            // Three numbers per frame. index runs over all blocks, so a block with more or fewer
            // numbers shifts every later frame.
            values = new int[frameCount * 3];
            this.framePositions = new int[frameCount][2];
            int index = 0;

            int j;
            for (j = 0; j < frameCount; ++j) {
                // A frame whose header is missing is skipped without consuming any values.
                int start = prefix.toString().indexOf("{" + j + "}");
                if (start == -1) {
                    continue;
                }

                // A block ends at the next frame's header, or at the end of the header text for
                // the last frame.
                int nextIndex = j < frameCount - 1 ? prefix.toString().indexOf("{" + (j + 1) + "}") : -1;

                if (nextIndex == -1) {
                    nextIndex = prefix.toString().length();
                }

                // a two-digit "{n}" header is one character longer
                if (j / 10 > 0) {
                    // Example: for j = 12, "{12}" takes four characters, so reading starts at
                    // start + 4. Each comma closes a number, and line breaks are dropped.
                    while (start + 4 < nextIndex) {
                        if (text.charAt(start + 4) == ',') {
                            values[index++] = Integer.parseInt(sb.toString());
                            sb.delete(0, sb.length());
                        } else if (text.charAt(start + 4) != '\r' && text.charAt(start + 4) != '\n') {
                            sb.append(text.charAt(start + 4));
                        }

                        ++start;
                    }
                } else {
                    while (start + 3 < nextIndex) {
                        if (text.charAt(start + 3) == ',') {
                            values[index++] = Integer.parseInt(sb.toString());
                            sb.delete(0, sb.length());
                        } else if (text.charAt(start + 3) != '\r' && text.charAt(start + 3) != '\n') {
                            sb.append(text.charAt(start + 3));
                        }

                        ++start;
                    }
                }
            }

            // Slot j*3 was the image id, already used above; the next two values are the position.
            for (j = 0; j < frameCount; ++j) {
                for (int col = 0; col < 2; ++col) {
                    this.framePositions[j][col] = values[j * 3 + col + 1];
                }
            }

            for (int i = idx; i < text.length(); ++i) {
                prefix.append(text.charAt(i));
            }

            // All '[' lie at or after idx, so this counts the trailing rows.
            int bracketCount = CountChar(text, '[');
            prefix.delete(0, prefix.length());
            this.frameIndices = new int[bracketCount];
            int k = 0;

            for (int pos = idx; pos < text.length(); ++pos) {
                // Digits and minus signs between '[' and ']' form one entry. Example: "[7]" gives
                // 7.
                if (text.charAt(pos) == '[') {
                    while (text.charAt(pos) != ']') {
                        if (text.charAt(pos) >= '0' && text.charAt(pos) <= '9' || text.charAt(pos) == '-')
                        {
                            prefix.append(text.charAt(pos));
                        }

                        ++pos;
                    }

                    this.frameIndices[k++] = Integer.parseInt(prefix.toString());
                    prefix.delete(0, prefix.length());
                }
            }

            for (j = idx; j < text.length(); ++j) {
                tail.append(text.charAt(j));
            }

            // Re-parses the trailing part as a table; the first value of each row becomes a label.
            String[][]values2 = parseStringTable(tail.toString(), 1, null, "[", "]");
            this.labels = new String[values2.length];

            for (j = 0; j < values2.length; ++j) {
                this.labels[j] = values2[j][0];
            }

            for (j = 0; j < this.labels.length; ++j) {
                this.labels[j] = values2[j][0];
            }

            return 0;
        } catch (Exception e) {
            return 1;
        }
    }

    /**
     * Builds the robots table from "/1019xxxx.bin". The text is stripped of spaces and line
     * breaks, then split into "{g}" groups of "[r]" rows of comma-terminated ints. Each row is
     * remapped into a 47-value layout, with levels and stats worked out from templates and
     * frameData. templates is read at columns 5, 6 and 45, the same positions this method writes.
     * Returns 0 after replacing robots, or 1 after printing any exception.
     */
    private byte loadRobotScript(int[][][] templates, int index, ValueCalculator calculator, FrameData frameData) {
        try {
            this.count = 0;
            StringBuffer stripped = new StringBuffer();
            String value = loader.loadString("/" + (10190000 + index) + ".bin");

            // Removing blanks keeps the header offsets below exact, since "{g}" and "[r]" then sit
            // directly before their values.
            for (int i = 0; i < value.length(); ++i) {
                if (value.charAt(i) != ' ' && value.charAt(i) != '\n' && value.charAt(i) != '\r')
                {
                    stripped.append(value.charAt(i));
                }
            }

            value = stripped.toString();
            this.count = CountChar(value, '{');
            // Each group holds at most 30 rows of 47 values. More rows or values throw and return
            // 1.
            int[][][]source = new int[this.count][30][47];

            for (int group = 0; group < this.count; ++group) {
                for (int slot = 0; slot < source[group].length; ++slot) {
                    // -1 in column 0 marks a slot as empty; slots absent from the file keep it.
                    source[group][slot][0] = -1;
                }
            }

            StringBuffer []arrStr = new StringBuffer[this.count];

            for (int group = 0; group < this.count; ++group) {
                arrStr[group] = new StringBuffer();
            }

            StringBuffer number = new StringBuffer();

            for (int group = 0; group < this.count; ++group) {
                // A group runs from its "{g}" header to the next group's header, or to the end of
                // the text.
                int start = value.indexOf("{" + group + "}");
                int end;
                if (group < this.count - 1) {
                    end = value.indexOf("{" + (group + 1) + "}");
                } else {
                    end = -1;
                }

                if (end == -1) {
                    end = value.length();
                }

                // skip the "{n}" header, one character wider for two-digit n
                for (int pos = start; pos + 3 + (group / 10 > 0 ? 1 : 0) < end; ++pos) {
                    arrStr[group].append(value.charAt(pos + 3 + (group / 10 > 0 ? 1 : 0)));
                }

                // Row count within the group. Rows are found by their "[r]" header, so they need
                // not appear in order.
                int rowCount = CountChar(arrStr[group].toString(), '[');

                for (int row = 0; row < rowCount; ++row) {
                    int column = 0;
                    int rowStart = arrStr[group].toString().indexOf("[" + row + "]");
                    int rowEnd;
                    if (row < rowCount - 1) {
                        rowEnd = arrStr[group].toString().indexOf("[" + (row + 1) + "]");
                    } else {
                        rowEnd = -1;
                    }

                    if (rowEnd == -1) {
                        rowEnd = arrStr[group].toString().length();
                    }

                    // Each comma stores the collected number in the next column. Example:
                    // "[3]5,0,4," fills source[g][3] with 5, 0, 4. A last value without a comma
                    // stays in the buffer and joins the next number.
                    for (int pos = rowStart; pos + 3 + (row / 10 > 0 ? 1 : 0) < rowEnd; ++pos) {
                        if (arrStr[group].charAt(pos + 3 + (row / 10 > 0 ? 1 : 0)) == ',') {
                            source[group][row][column++] = Integer.parseInt(number.toString());
                            number.delete(0, number.length());
                        } else {
                            number.append(arrStr[group].charAt(pos + 3 + (row / 10 > 0 ? 1 : 0)));
                        }
                    }
                }
            }

            // Same shape as source, again with -1 in column 0 for empty slots.
            int[][][]result = new int[this.count][30][47];

            for (int group = 0; group < this.count; ++group) {
                for (int slot = 0; slot < result[group].length; ++slot) {
                    result[group][slot][0] = -1;
                }
            }

            for (int group = 0; group < source.length; ++group) {
                for (int slot = 0; slot < source[group].length; ++slot) {
                    // Column 0 is the robot id. Columns 1–2 copy source columns 2–3, and columns
                    // 3–4 are those values × 24. Example: (4, 7) also gives (96, 168).
                    result[group][slot][0] = source[group][slot][0];
                    result[group][slot][1] = source[group][slot][2];
                    result[group][slot][2] = source[group][slot][3];
                    result[group][slot][3] = source[group][slot][2] * 24;
                    result[group][slot][4] = source[group][slot][3] * 24;
                    findTemplate:
                    switch (source[group][slot][4]) {
                        // -1 takes column 5 from the first template row whose column 45 equals
                        // this row's column 1, searching group by group. Without a match, column 5
                        // stays 0.
                        case -1:
                            for (int templateGroup = 0; templateGroup < templates.length; ++templateGroup) {
                                for (int templateSlot = 0; templateSlot < templates[templateGroup].length; ++templateSlot) {
                                    if (source[group][slot][1] == templates[templateGroup][templateSlot][45]) {
                                        result[group][slot][5] = templates[templateGroup][templateSlot][5];
                                        break findTemplate;
                                    }
                                }
                            }
                            break;
                        default:
                            result[group][slot][5] = source[group][slot][4];
                    }

                    int average = 0;
                    int divisor = 0;

                    // the average level of the first team's units flown by pilots 0-3
                    for (int n = 0; n < templates[0].length; ++n) {
                        // Template rows are matched on column 45 values 0 to 3.
                        if (templates[0][n][45] == 0 || templates[0][n][45] == 2 || templates[0][n][45] == 1 || templates[0][n][45] == 3) {
                            average += templates[0][n][6];
                            ++divisor;
                        }
                    }

                    // Math.max keeps the divisor at least 1, so with no matching units the average
                    // is 0. Example: levels 10, 12, 14 average 12, so code -8 gives 15 and code -7
                    // gives 9.
                    average /= Math.max(divisor, 1);
                    findLevel:
                    switch (source[group][slot][5]) {
                        case -8:
                            result[group][slot][6] = average + 3;
                            break;
                        case -7:
                            // Lowering codes never go below 1. Example: average 2 with code -7
                            // gives 1, not -1.
                            if (average - 3 < 1) {
                                result[group][slot][6] = 1;
                            } else {
                                result[group][slot][6] = average - 3;
                            }
                            break;
                        case -6:
                            result[group][slot][6] = average + 2;
                            break;
                        case -5:
                            if (average - 2 < 1) {
                                result[group][slot][6] = 1;
                            } else {
                                result[group][slot][6] = average - 2;
                            }
                            break;
                        case -4:
                            result[group][slot][6] = average + 1;
                            break;
                        case -3:
                            if (average - 1 < 1) {
                                result[group][slot][6] = 1;
                            } else {
                                result[group][slot][6] = average - 1;
                            }
                            break;
                        case -2:
                            result[group][slot][6] = average;
                            break;
                        case -1:
                            // -1 copies the level of the matching template row, found the same way
                            // as column 5 above. Without a match, the level stays 0.
                            for (int templateGroup = 0; templateGroup < templates.length; ++templateGroup) {
                                for (int templateSlot = 0; templateSlot < templates[templateGroup].length; ++templateSlot) {
                                    if (source[group][slot][1] == templates[templateGroup][templateSlot][45]) {
                                        result[group][slot][6] = templates[templateGroup][templateSlot][6];
                                        break findLevel;
                                    }
                                }
                            }
                            break;
                        default:
                            result[group][slot][6] = source[group][slot][5];
                    }

                    // Only slots with a robot id get stats. Empty slots keep only columns 1 to 6.
                    if (source[group][slot][0] > -1) {
                        result[group][slot][7] = source[group][slot][6];
                        // Six stats, one per line. Each is calculator.scaleLevel of the robot's
                        // base stat at this slot's level, plus calculator.weightedSum of the fixed
                        // base value, source column 6 and the stat index. Each result is copied
                        // into columns 22 to 27.
                        result[group][slot][8] = result[group][slot][22] = calculator.scaleLevel(frameData.robotStats[result[group][slot][0]][0], result[group][slot][6], 0) + calculator.weightedSum(new int[]{frameData.baseStats[0], result[group][slot][7], 0});
                        result[group][slot][9] = result[group][slot][23] = calculator.scaleLevel(frameData.robotStats[result[group][slot][0]][1], result[group][slot][6], 1) + calculator.weightedSum(new int[]{frameData.baseStats[1], result[group][slot][7], 1});
                        result[group][slot][10] = result[group][slot][24] = calculator.scaleLevel(frameData.robotStats[result[group][slot][0]][2], result[group][slot][6], 2) + calculator.weightedSum(new int[]{frameData.baseStats[2], result[group][slot][7], 2});
                        result[group][slot][11] = result[group][slot][25] = calculator.scaleLevel(frameData.robotStats[result[group][slot][0]][3], result[group][slot][6], 3) + calculator.weightedSum(new int[]{frameData.baseStats[3], result[group][slot][7], 3});
                        result[group][slot][12] = result[group][slot][26] = calculator.scaleLevel(frameData.robotStats[result[group][slot][0]][4], result[group][slot][6], 4) + calculator.weightedSum(new int[]{frameData.baseStats[4], result[group][slot][7], 4});
                        result[group][slot][13] = result[group][slot][27] = calculator.scaleLevel(frameData.robotStats[result[group][slot][0]][5], result[group][slot][6], 5) + calculator.weightedSum(new int[]{frameData.baseStats[5], result[group][slot][7], 5});
                        // Stat slot 6 is copied unscaled into columns 14 and 28.
                        result[group][slot][14] = result[group][slot][28] = frameData.robotStats[result[group][slot][0]][6];
                        result[group][slot][18] = result[group][slot][19] = result[group][slot][20] = result[group][slot][21] = 0;
                        // teamFlags must already be set and hold an entry for every group.
                        // Otherwise the exception is caught and the method returns 1.
                        result[group][slot][17] = this.teamFlags[group] == 1 ? 0 : 1;
                        result[group][slot][15] = result[group][slot][29] = source[group][slot][7];
                        result[group][slot][30] = source[group][slot][11];
                        result[group][slot][31] = source[group][slot][16];
                        result[group][slot][32] = source[group][slot][15];
                        result[group][slot][33] = source[group][slot][8];
                        result[group][slot][34] = source[group][slot][9];
                        result[group][slot][35] = source[group][slot][10];
                        result[group][slot][36] = source[group][slot][12];
                        result[group][slot][37] = source[group][slot][13];
                        result[group][slot][38] = source[group][slot][14];
                        result[group][slot][39] = source[group][slot][17];
                        result[group][slot][40] = source[group][slot][18];
                        result[group][slot][41] = source[group][slot][19];
                        result[group][slot][42] = source[group][slot][20];
                        result[group][slot][43] = source[group][slot][21];
                        result[group][slot][44] = source[group][slot][22];
                        // Column 45 holds source column 1, the key that template lookups compare
                        // against.
                        result[group][slot][45] = result[group][slot][46] = source[group][slot][1];
                        result[group][slot][16] = 2;
                    }
                }
            }

            // robots is replaced only when the whole parse succeeds.
            this.robots = result;
            return 0;
        } catch (Exception e) {
            System.out.println("getRobotsFromScript Exception! " + e);
            return 1;
        }
    }

    /**
     * Type 0 loads the text at source, and type 1 parses source itself. With indices, each result
     * row is the text after the "[n]" header up to the next start delimiter. Without indices, a
     * row follows each end delimiter. Example: "[0]a,b,\n[1]c," gives {{"a","b"},{"c"}}. The
     * header arithmetic assumes one-character delimiters.
     */
    private String[][] parseStringTable(String source, int type, int[] indices, String startDelimiter, String endDelimiter) {
        String[][] result = null;
        int startPos = 0;
        int endPos = 0;
        String content = null;
        switch (type) {
        case 0:
            content = loader.loadText(source);
            break;
        case 1:
            content = source;
            break;
        default:
            break;
        }

        int closePos = -1;
        if (indices != null) {
            // Rows line up with indices; an index with no header leaves a null row.
            result = new String[indices.length][];

            for (int i = 0; i < indices.length; ++i) {
                startPos = content.indexOf(startDelimiter + indices[i] + endDelimiter);
                if (startPos != -1) {
                    // A row ends at the next start delimiter, so values must not contain it.
                    endPos = content.indexOf(startDelimiter, startPos + 1);
                    if (endPos == -1) {
                        endPos = content.length();
                    }

                    // +2 skips the two delimiter characters around the number. Example: index 12
                    // skips "[12]", four characters.
                    StringBuffer buffer = new StringBuffer(content.substring(startPos + Integer.toString(indices[i]).length() + 2, endPos));

                    // Stepping back after each deletion removes runs of consecutive line breaks.
                    for (int idx = 0; idx < buffer.length(); ++idx) {
                        if (buffer.charAt(idx) == '\r' || buffer.charAt(idx) == '\n') {
                            buffer.deleteCharAt(idx);
                            --idx;
                        }
                    }

                    result[i] = this.splitStrings(buffer, ',');
                }
            }
        } else {
            int rowCount;
            // The row count is the number of end delimiters, so a ']' inside a value adds a row.
            // No ']' at all returns null.
            if ((rowCount = CountChar(content, endDelimiter.charAt(0))) > 0) {
                result = new String[rowCount][];

                for (int i = 0; i < rowCount; ++i) {
                    // closePos moves from one end delimiter to the next, so rows come out in file
                    // order.
                    if ((closePos = content.indexOf(endDelimiter, closePos + 1)) == -1) {
                        continue;
                    }

                    int d1;
                    if ((d1 = content.indexOf(startDelimiter, closePos + 1)) == -1) {
                        d1 = content.length();
                    }

                    StringBuffer sb = new StringBuffer(content.substring(closePos + 1, d1));

                    for (int idx = 0; idx < sb.length(); ++idx) {
                        if (sb.charAt(idx) == '\r' || sb.charAt(idx) == '\n') {
                            sb.deleteCharAt(idx);
                            --idx;
                        }
                    }

                    result[i] = this.splitStrings(sb, ',');
                }
            }
        }

        return result;
    }

    /**
     * Same row rules as parseStringTable, but values are parsed as ints. Public, so other code can
     * read any table by path or from text already loaded.
     */
    public final int[][] parseIntTable(String source, int type, int[] indices, String startDelimiter, String endDelimiter) {
        int[][]result = null;
        String content = null;
        switch (type) {
        case 0:
            content = loader.loadText(source);
            break;
        case 1:
            content = source;
            break;
        default:
            break;
        }

        int closePos = -1;
        if (indices != null) {
            result = new int[indices.length][];

            for (int i = 0; i < indices.length; ++i) {
                int pos = content.indexOf(startDelimiter + indices[i] + endDelimiter);

                int var11;
                if (pos != -1) {
                    if ((var11 = content.indexOf(startDelimiter, pos + 1)) == -1) {
                        var11 = content.length();
                    }

                    // the "[n]" header grows by one character per extra digit of n
                    int numDigits = 0;
                    // The header is 3 characters plus one per extra digit of the index. Example: 7
                    // gives offset 3, and 123 gives 5 for "[123]".
                    for (int rest = indices[i]; rest >= 10; ++numDigits) {
                        rest /= 10;
                    }

                    StringBuffer buffer = new StringBuffer(content.substring(pos + 3 + numDigits, var11));

                    for (int idx = 0; idx < buffer.length(); ++idx) {
                        if (buffer.charAt(idx) == '\r' || buffer.charAt(idx) == '\n') {
                            buffer.deleteCharAt(idx);
                            --idx;
                        }
                    }

                    result[i] = this.splitInts(buffer, ',');
                }
            }
        } else {
            int rowCount;
            if ((rowCount = CountChar(content, endDelimiter.charAt(0))) > 0) {
                result = new int[rowCount][];

                for (int i = 0; i < rowCount; ++i) {
                    if ((closePos = content.indexOf(endDelimiter, closePos + 1)) == -1) {
                        continue;
                    }

                    int nextIdx;
                    if ((nextIdx = content.indexOf(startDelimiter, closePos + 1)) == -1) {
                        nextIdx = content.length();
                    }

                    StringBuffer buffer = new StringBuffer(content.substring(closePos + 1, nextIdx));

                    for (int idx = 0; idx < buffer.length(); ++idx) {
                        if (buffer.charAt(idx) == '\r' || buffer.charAt(idx) == '\n') {
                            buffer.deleteCharAt(idx);
                            --idx;
                        }
                    }

                    result[i] = this.splitInts(buffer, ',');
                }
            }
        }

        return result;
    }

    /**
     * Same row rules as parseStringTable, with byte values. An empty indices array returns null
     * here rather than an empty table.
     */
    private byte[][] parseByteTable(String source, int type, int[] indices, String startDelimiter, String endDelimiter) {
        byte[][]result = null;
        int startPos = 0;
        int endPos = 0;
        String content = null;
        switch (type) {
        case 0:
            content = loader.loadText(source);
            break;
        case 1:
            content = source;
            break;
        default:
            break;
        }

        int closePos = -1;
        if (indices != null) {
            if (indices.length <= 0) {
                return null;
            }

            result = new byte[indices.length][];

            for (int i = 0; i < indices.length; ++i) {
                startPos = content.indexOf(startDelimiter + indices[i] + endDelimiter);
                if (startPos != -1) {
                    endPos = content.indexOf(startDelimiter, startPos + 1);
                    if (endPos == -1) {
                        endPos = content.length();
                    }

                    StringBuffer buffer = new StringBuffer(content.substring(startPos + Integer.toString(indices[i]).length() + 2, endPos));

                    for (int idx = 0; idx < buffer.length(); ++idx) {
                        if (buffer.charAt(idx) == '\r' || buffer.charAt(idx) == '\n') {
                            buffer.deleteCharAt(idx);
                            --idx;
                        }
                    }

                    result[i] = this.splitBytes(buffer, ',');
                }
            }
        } else {
            int rowCount;
            if ((rowCount = CountChar(content, endDelimiter.charAt(0))) > 0) {
                result = new byte[rowCount][];

                for (int i = 0; i < rowCount; ++i) {
                    if ((closePos = content.indexOf(endDelimiter, closePos + 1)) == -1) {
                        continue;
                    }

                    int d1;
                    if ((d1 = content.indexOf(startDelimiter, closePos + 1)) == -1) {
                        d1 = content.length();
                    }

                    StringBuffer sb = new StringBuffer(content.substring(closePos + 1, d1));

                    for (int idx = 0; idx < sb.length(); ++idx) {
                        if (sb.charAt(idx) == '\r' || sb.charAt(idx) == '\n') {
                            sb.deleteCharAt(idx);
                            --idx;
                        }
                    }

                    result[i] = this.splitBytes(sb, ',');
                }
            }
        }

        return result;
    }

    /**
     * Same row rules as parseStringTable, with short values. An empty indices array returns null.
     */
    private short[][] parseShortTable(String source, int type, int[] indices, String startDelimiter, String endDelimiter) {
        short[][]result = null;
        int startPos = 0;
        int endPos = 0;
        String content = null;
        switch (type) {
        case 0:
            content = loader.loadText(source);
            break;
        case 1:
            content = source;
            break;
        default:
            break;
        }

        int closePos = -1;
        if (indices != null) {
            if (indices.length <= 0) {
                return null;
            }

            result = new short[indices.length][];

            for (int i = 0; i < indices.length; ++i) {
                startPos = content.indexOf(startDelimiter + indices[i] + endDelimiter);
                if (startPos != -1) {
                    endPos = content.indexOf(startDelimiter, startPos + 1);
                    if (endPos == -1) {
                        endPos = content.length();
                    }

                    // The header is taken as 4 characters for indices of 10 and above and 3
                    // otherwise, matching headers like "[5]" and "[42]".
                    StringBuffer buffer = new StringBuffer(content.substring(startPos + (indices[i] >= 10 ? 4 : 3), endPos));

                    for (int idx = 0; idx < buffer.length(); ++idx) {
                        if (buffer.charAt(idx) == '\r' || buffer.charAt(idx) == '\n') {
                            buffer.deleteCharAt(idx);
                            --idx;
                        }
                    }

                    result[i] = this.splitShorts(buffer, ',');
                }
            }
        } else {
            int rowCount;
            if ((rowCount = CountChar(content, endDelimiter.charAt(0))) > 0) {
                result = new short[rowCount][];

                for (int i = 0; i < rowCount; ++i) {
                    if ((closePos = content.indexOf(endDelimiter, closePos + 1)) == -1) {
                        continue;
                    }

                    int d1;
                    if ((d1 = content.indexOf(startDelimiter, closePos + 1)) == -1) {
                        d1 = content.length();
                    }

                    StringBuffer sb = new StringBuffer(content.substring(closePos + 1, d1));

                    for (int idx = 0; idx < sb.length(); ++idx) {
                        if (sb.charAt(idx) == '\r' || sb.charAt(idx) == '\n') {
                            sb.deleteCharAt(idx);
                            --idx;
                        }
                    }

                    result[i] = this.splitShorts(sb, ',');
                }
            }
        }

        return result;
    }

    // every value must be followed by the delimiter; trailing text is ignored
    private String[] splitStrings(StringBuffer buffer, char delimiter) {
        // One entry per delimiter. Example: " a,b," gives {"a", "b"}; two adjacent commas give an
        // empty string.
        String[]result = new String[countChars(buffer, delimiter)];
        char[]data = null;
        int next = 0;
        int start = 0;

        for (int idx = 0; idx < buffer.length(); ++idx) {
            if (buffer.charAt(idx) == delimiter) {
                data = new char[idx - start];
                buffer.getChars(start, idx, data, 0);
                result[next++] = new String(data);
                start = idx + 1;
            } else if (idx == start && (buffer.charAt(idx) == ' ' || buffer.charAt(idx) == '\r' || buffer.charAt(idx) == '\n')) {
                // leading blanks only
                ++start;
            }
        }

        return result;
    }

    private int[] splitInts(StringBuffer buffer, char delimiter) {
        // Values must be plain integers. A space inside a value makes parseInt throw. Example:
        // "3,-4," gives {3, -4}.
        int[]result = new int[countChars(buffer, delimiter)];
        char[]data = null;
        int next = 0;
        int start = 0;

        for (int idx = 0; idx < buffer.length(); ++idx) {
            if (buffer.charAt(idx) == delimiter) {
                data = new char[idx - start];
                buffer.getChars(start, idx, data, 0);
                result[next++] = Integer.parseInt(new String(data));
                start = idx + 1;
            } else if (buffer.charAt(idx) == '\r' || buffer.charAt(idx) == '\n') {
                ++start;
            }
        }

        return result;
    }

    private byte[] splitBytes(StringBuffer buffer, char delimiter) {
        // No whitespace handling: each value must parse as a byte, -128 to 127, or
        // NumberFormatException is thrown.
        byte[]result = new byte[countChars(buffer, delimiter)];
        char[]data = null;
        int next = 0;
        int start = 0;

        for (int idx = 0; idx < buffer.length(); ++idx) {
            if (buffer.charAt(idx) == delimiter) {
                data = new char[idx - start];
                buffer.getChars(start, idx, data, 0);
                result[next++] = Byte.parseByte(new String(data));
                start = idx + 1;
            }
        }

        return result;
    }

    private short[] splitShorts(StringBuffer buffer, char delimiter) {
        // Like splitBytes, but each value must fit a short.
        short[]result = new short[countChars(buffer, delimiter)];
        char[]data = null;
        int next = 0;
        int start = 0;

        for (int idx = 0; idx < buffer.length(); ++idx) {
            if (buffer.charAt(idx) == delimiter) {
                data = new char[idx - start];
                buffer.getChars(start, idx, data, 0);
                result[next++] = Short.parseShort(new String(data));
                start = idx + 1;
            }
        }

        return result;
    }

    /**
     * Counts occurrences of c; the parsers use it to count rows and groups.
     */
    private static int CountChar(String str, char c) {
        int result = 0;

        for (int idx = 0; idx < str.length(); ++idx) {
            if (str.charAt(idx) == c) {
                ++result;
            }
        }

        return result;
    }

    /**
     * Same count for a StringBuffer; the split helpers use it to size their arrays.
     */
    private static int countChars(StringBuffer buffer, char c) {
        int result = 0;

        for (int idx = 0; idx < buffer.length(); ++idx) {
            if (buffer.charAt(idx) == c) {
                ++result;
            }
        }

        return result;
    }

    // -2 when there is no array yet, -1 when the value is absent
    private static int indexOfInt(int[] array, int value) {
        // Callers test for a result of at least 0, so both negative results lead to an append.
        if (array != null) {
            for (int idx = 0; idx < array.length; ++idx) {
                if (array[idx] == value) {
                    return idx;
                }
            }

            return -1;
        } else {
            return -2;
        }
    }

    private static int indexOfString(String[]arr, String str) {
        // Compares with equals, so a null entry in arr would throw.
        if (arr != null) {
            for (int idx = 0; idx < arr.length; ++idx) {
                if (arr[idx].equals(str)) {
                    return idx;
                }
            }

            return -1;
        } else {
            return -2;
        }
    }

    /**
     * Returns a new array one element longer, or a one-element array when array is null. Callers
     * must keep the returned reference.
     */
    private static int[] appendInt(int[] array, int value) {
        int[]result;
        if (array == null) {
            result = new int[]{value};
        } else {
            result = new int[array.length + 1];
            System.arraycopy(array, 0, result, 0, array.length);
            result[array.length] = value;
        }

        return result;
    }

    /**
     * Same growth rule as appendInt, for strings.
     */
    private static String[] appendString(String[]arr, String str) {
        String[]result;
        if (arr == null) {
            result = new String[]{str};
        } else {
            result = new String[arr.length + 1];
            System.arraycopy(arr, 0, result, 0, arr.length);
            result[arr.length] = str;
        }

        return result;
    }

    /**
     * Reads "/1001xxxx.bin" as one flat comma list and fills the stage fields in a fixed order.
     * There is no try, so any bad value throws to the caller. Every path that returns gives 1.
     */
    public final byte loadStageInfo(int id) {
        this.linkedSets = null;
        this.animations = null;
        String path = "/" + Integer.toString(10010000 + id) + ".bin";
        String text = ResourceLoader.instance.loadText(path);
        // The first two values are not read here; reading starts at index 2, the animation count.
        int[]values = this.splitInts(new StringBuffer(text), ',');
        int pos = 3;
        // Values[2] is the count, and that many animation ids follow.
        this.animations = new int[values[2]][];
        int[]ids = new int[values[2]];

        for (int i = 0; i < ids.length; ++i) {
            ids[i] = values[pos++];
        }

        // Rows come back in id order, so animations[i] belongs to ids[i].
        int[][]rows = this.parseIntTable("/10090000.bin", 0, ids, "[", "]");

        for (int i = 0; i < this.animations.length; ++i) {
            this.animations[i] = rows[i];
        }

        // A linked-set count followed by that many ids. A zero count takes just its own slot.
        if (values[pos] != 0) {
            ids = new int[values[pos++]];
            this.linkedSets = new int[values[pos - 1]][];

            for (int i = 0; i < ids.length; ++i) {
                ids[i] = values[pos++];
            }

            rows = this.parseIntTable("/10080000.bin", 0, ids, "[", "]");

            for (int i = 0; i < this.linkedSets.length; ++i) {
                this.linkedSets[i] = rows[i];
            }
        } else {
            // Skips the zero count so pos reaches the team values.
            ++pos;
        }

        this.teamMusic = new int[4];

        for (int i = 0; i < this.teamMusic.length; ++i) {
            // Example: 5 gives 10120005, while -1 stays -1.
            this.teamMusic[i] = values[pos] == -1 ? -1 : 10120000 + values[pos];
            ++pos;
        }

        this.stageMusic = 10120000 + values[pos++];
        this.teamGold = new int[4];

        for (int i = 0; i < this.teamGold.length; ++i) {
            this.teamGold[i] = values[pos++];
        }

        this.teamFlags = new byte[4];

        for (int i = 0; i < this.teamFlags.length; ++i) {
            this.teamFlags[i] = (byte)values[pos++];
        }

        this.relations = new byte[4][4];

        // Sixteen values, row by row: relations[i][col] comes from value 4*i + col of this block.
        for (int i = 0; i < this.relations.length; ++i) {
            for (int col = 0; col < this.relations[i].length; ++col) {
                this.relations[i][col] = (byte)values[pos++];
            }
        }

        this.reinforcements = new int[4][];

        for (int i = 0; i < this.reinforcements.length; ++i) {
            // Each team's list is a count followed by that many values. A zero count leaves the
            // entry null.
            if (values[pos] != 0) {
                this.reinforcements[i] = new int[values[pos++]];

                for (int col = 0; col < this.reinforcements[i].length; ++col) {
                    // Stored through a byte cast, so a value of 200 becomes -56.
                    this.reinforcements[i][col] = (byte)values[pos++];
                }
            } else {
                ++pos;
            }
        }

        this.table = new byte[6][2];

        for (int i = 0; i < this.table.length; ++i) {
            this.table[i][0] = (byte)values[pos++];
            this.table[i][1] = (byte)values[pos++];
        }

        // The city count is followed by three values per city: tile code, then two cell
        // coordinates.
        this.cityCells = new byte[values[pos]][2];
        this.cityOwners = new byte[values[pos]];
        this.cityTiles = new byte[values[pos++]];

        for (int i = 0; i < this.cityOwners.length; ++i) {
            this.cityTiles[i] = (byte)values[pos];
            // Example: tile code 23 gives owner 2, and 45 gives -1.
            this.cityOwners[i] = values[pos] >= 40 ? -1 : (byte)(values[pos] / 10);
            ++pos;
            this.cityCells[i][0] = (byte)values[pos++];
            this.cityCells[i][1] = (byte)values[pos++];
        }

        this.palette = new int[4];
        // Four fixed values, the same on every call.
        this.palette[0] = 1582552;
        this.palette[1] = 16712486;
        this.palette[2] = 458260;
        this.palette[3] = 16774934;
        return 1;
    }

    /**
     * Reads every row of /10290000.bin in file order and keeps the first value of fixed rows. The
     * file needs at least 85 rows; otherwise the index error reaches the caller. Ranges used:
     * kinds 48–56, modes 56–67, weights and spriteIds 68–72, codes 73–84, mods 23–24, zCodes
     * 29–30, and yCodes 25, 26 and 36.
     */
    public final void loadLookupTables() {
        int[][]values = this.parseIntTable("/10290000.bin", 0, null, "[", "]");
        this.kinds = new byte[9];

        int id = 48;
        for (int i = 0; i < this.kinds.length; ++i) {
            this.kinds[i] = (byte)values[id++][0];
        }

        this.codes = new byte[12];

        id = 73;
        for (int i = 0; i < this.codes.length; ++i) {
            this.codes[i] = (byte)values[id++][0];
        }

        // Sized from codes (12), although its rows start at 56.
        this.modes = new byte[this.codes.length];

        id = 56;
        for (int i = 0; i < this.modes.length; ++i) {
            this.modes[i] = (byte)values[id++][0];
        }

        this.weights = new byte[5];

        id = 68;
        for (int i = 0; i < this.weights.length; ++i) {
            this.weights[i] = (byte)values[id++][0];
        }

        this.mods = new byte[2];

        id = 23;
        for (int i = 0; i < this.mods.length; ++i) {
            this.mods[i] = (byte)values[id++][0];
        }

        this.zCodes = new byte[2];

        id = 29;
        for (int i = 0; i < this.zCodes.length; ++i) {
            this.zCodes[i] = (byte)values[id++][0];
        }

        this.yCodes = new byte[3];
        this.yCodes[0] = (byte)values[25][0];
        this.yCodes[1] = (byte)values[26][0];
        this.yCodes[2] = (byte)values[36][0];
        this.spriteIds = new int[5];

        id = 68;
        for (int i = 0; i < this.spriteIds.length; ++i) {
            // The same five rows as weights, offset by 10290000 to form resource numbers.
            this.spriteIds[i] = 10290000 + values[id++][0];
        }

    }

    public final byte loadFrames(int id) {
        return this.loadFrameSet(id);
    }

    /**
     * Finds row [id] of /10030000.bin and loads the frame file named by that row's second value.
     */
    public final byte loadFrameIndex(int id) {
        return this.loadFrameSet(this.parseIntTable("/10030000.bin", 0, new int[]{id}, "[", "]")[0][1]);
    }

    /**
     * Slots 0 and 1 set a frame table plus a name, the first value of row labelId in
     * /10320000.bin. Slot 2 replaces linkedSets, and any other slot changes nothing. Every path
     * returns 1.
     */
    public final byte loadLinkedSet(int slot, int labelId, int[] ids) {
        String[][]labelRows = null;
        switch (slot) {
        case 0:
            labelRows = this.parseStringTable("/10320000.bin", 0, new int[]{labelId}, "[", "]");
            this.primaryFrames = this.parseIntTable("/10080000.bin", 0, ids, "[", "]");
            this.primaryName = labelRows[0][0];
            break;
        case 1:
            labelRows = this.parseStringTable("/10320000.bin", 0, new int[]{labelId}, "[", "]");
            this.secondaryFrames = this.parseIntTable("/10080000.bin", 0, ids, "[", "]");
            this.secondaryName = labelRows[0][0];
            break;
        case 2:
            this.linkedSets = this.parseIntTable("/10080000.bin", 0, ids, "[", "]");
            break;
        default:
            break;
        }

        return 1;
    }

    public final byte loadExtraData(int id) {
        // Exactly one row, or a null row when "[id]" is absent.
        this.extraData = parseIntTable("/10260000.bin", 0, new int[]{id}, "[", "]");
        return 1;
    }

    /**
     * Reads "/1002xxxx.bin" as comma-terminated strings. The second value is parsed as an image
     * index and the third becomes the title. There is no try, so a bad file throws to the caller.
     */
    public final byte loadLabel(int id) {
        String[]values = null;
        int imageIndex = 0;
        String path = "/" + Integer.toString(10020000 + id) + ".bin";
        String text = ResourceLoader.instance.loadString(path);
        values = this.splitStrings(new StringBuffer(text), ',');
        imageIndex = Integer.parseInt(values[1]);
        this.title = values[2];
        this.loadImageIndexes(new int[]{imageIndex});
        return 1;
    }

    /**
     * Reads "/1025xxxx.bin". The single character after each '{' must be a digit, and it gives one
     * group. Every group is then filled with the same rows of the table, as shared arrays.
     */
    public final byte loadGroups(int id) {
        String text = this.loader.loadString("/" + Integer.toString(10250000 + id) + ".bin");
        int braceCount = 0;
        StringBuffer buffer = new StringBuffer();

        for (int i = 0; i < text.length(); ++i) {
            if (text.charAt(i) == '{') {
                ++braceCount;
                // Example: "{3}" gives digit 3. Only one character is read, so a two-digit header
                // keeps only its first digit.
                buffer.append(text.charAt(i + 1));
            }
        }

        this.digits = new int[braceCount];

        for (int i = 0; i < this.digits.length; ++i) {
            this.digits[i] = Integer.parseInt(String.valueOf(buffer.charAt(i)));
        }

        int rowCount = 0;
        StringBuffer rows = buffer.delete(0, buffer.length());

        for (int i = 0; i < text.length(); ++i) {
            if (text.charAt(i) == '[') {
                ++rowCount;
                int next = i + 1;

                do {
                    rows.append(text.charAt(next));
                } while (text.charAt(next) == ']');
            }
        }

        // Groups × rows; each group receives the same row arrays, so a change through one group
        // shows in all.
        this.groups = new int[this.digits.length][rowCount][];
        int[][]rowData = this.parseIntTable(10250000 + id + ".bin", 0, null, "[", "]");

        for (int i = 0; i < this.groups.length; ++i) {
            for (int idx = 0; idx < this.groups[i].length; ++idx) {
                this.groups[i][idx] = rowData[idx];
            }
        }

        return 1;
    }

    /**
     * teamFlags is set first because loadRobotScript reads it. The index file gives the map index
     * in value 0 and the robot script index in value 1. The result is the OR of both steps, so it
     * is 0 only when every step run returns 0. stopAtFirstIndex loads the map alone.
     */
    public final byte loadScriptSet(int id, int[][][] data, ValueCalculator calculator, FrameData frameData, byte[] flags, boolean stopAtFirstIndex) {
        this.teamFlags = flags;
        String path = 10010000 + id + ".bin";
        String content3 = ResourceLoader.instance.loadText(path);
        int []values = this.splitInts(new StringBuffer(content3), ',');
        byte failed = this.loadMapInfo(values[0]);
        if (!stopAtFirstIndex) {
            failed |= this.loadRobotScript(data, values[1], calculator, frameData);
        }

        return failed;
    }

    public final byte loadKeyTables(byte[]baseBytes, short[] baseShorts, byte[]altBytes, short[] altShorts) {
        int [][] intTable;
        // Null when the file has no ']' rows, which gives return 1. Otherwise rows 0 to 3 must
        // exist.
        if ((intTable = parseIntTable("/10210000.bin", 0, null, "[", "]")) != null) {
            // Row 0 goes to baseBytes, 1 to baseShorts, 2 to altBytes and 3 to altShorts. Each
            // value is narrowed by a cast, so 300 stored as a byte becomes 44.
            byte[]baseBytes2 = new byte[intTable[0].length];

            for (int i = 0; i < baseBytes2.length; ++i) {
                baseBytes2[i] = (byte)intTable[0][i];
            }

            short[] baseShorts2 = new short[intTable[1].length];

            for (int i = 0; i < baseShorts2.length; ++i) {
                baseShorts2[i] = (short)intTable[1][i];
            }

            byte[]altBytes2 = new byte[intTable[2].length];

            for (int i = 0; i < altBytes2.length; ++i) {
                altBytes2[i] = (byte)intTable[2][i];
            }

            short[] altShorts2 = new short[intTable[3].length];

            for (int i = 0; i < altShorts2.length; ++i) {
                altShorts2[i] = (short)intTable[3][i];
            }

            // The fields are assigned together only after all four arrays are built.
            this.baseBytes = baseBytes2;
            this.baseShorts = baseShorts2;
            this.altBytes = altBytes2;
            this.altShorts = altShorts2;
            return 0;
        } else {
            return 1;
        }
    }

    public final byte loadMapTables(byte[][]tableA, byte[][]tableB, byte[] indexBytes) {
        this.mapTableA = parseByteTable("/10070000.bin", 0, null, "[", "]");
        this.mapTableB = parseByteTable("/10200000.bin", 0, null, "[", "]");
        // Only the first row of this table is kept.
        this.mapIndex = parseByteTable("/10310000.bin", 0, null, "[", "]")[0];
        // Returns 1 when any of the three tables is null, otherwise 0.
        return (this.mapTableB == null || this.mapTableA == null || this.mapIndex == null) ? (byte)1 : (byte)0;
    }

    /**
     * Row [index] of /10051000.bin describes the tiles. Values 0 and 1 are the big and small sheet
     * resource numbers, 2 is the row count, 3 the column count, 4 the tile count, and 5 to 16 the
     * tileLinks bytes. Both sheets are cut into cells row-major. Returns 1 if either sheet fails,
     * before tileLinks is set.
     */
    private byte loadTileImages(int index) {
        int[][]mapData = this.parseIntTable("/10051000.bin", 0, new int[]{index}, "[", "]");

        try {
            Image bigSheet = this.loader.loadImage("/" + Integer.toString(mapData[0][0]) + ".bin");
            this.bigTiles = new Image[mapData[0][4]];
            // Integer division. Example: a 160×96 sheet with 10 columns and 6 rows gives 16×16
            // cells.
            this.bigTileWidth = bigSheet.getWidth() / mapData[0][3];
            this.bigTileHeight = bigSheet.getHeight() / mapData[0][2];

            for (int row = 0; row < mapData[0][2]; ++row) {
                // Cutting stops at the tile count, so a count of 58 on that grid leaves the last
                // two cells of row 5 uncut.
                for (int col = 0; col < mapData[0][3] && row * mapData[0][3] + col < this.bigTiles.length; ++col) {
                    this.bigTiles[row * mapData[0][3] + col] = Image.createImage(bigSheet, col * this.bigTileWidth, row * this.bigTileHeight, this.bigTileWidth, this.bigTileHeight, 0);
                }
            }
        } catch (Exception e) {
            System.out.println("Create Big Map(s) Image Exception ! " + e);
            return 1;
        }

        try {
            // The small sheet uses the same row, column and count values as the big one.
            Image smallSheet = this.loader.loadImage("/" + Integer.toString(mapData[0][1]) + ".bin");
            this.smallTiles = new Image[mapData[0][4]];
            this.smallTileWidth = smallSheet.getWidth() / mapData[0][3];
            this.smallTileHeight = smallSheet.getHeight() / mapData[0][2];

            for (int row = 0; row < mapData[0][2]; ++row) {
                for (int col = 0; col < mapData[0][3] && row * mapData[0][3] + col < this.smallTiles.length; ++col) {
                    this.smallTiles[row * mapData[0][3] + col] = Image.createImage(smallSheet, col * this.smallTileWidth, row * this.smallTileHeight, this.smallTileWidth, this.smallTileHeight, 0);
                }
            }
        } catch (Exception e) {
            System.out.println("Create Small Map(s) Image Exception ! " + e);
            return 1;
        }

        this.tileLinks = new byte[2][6];
        int pos = 5;

        for (int i = 0; i < this.tileLinks.length; ++i) {
            for (int col = 0; col < this.tileLinks[i].length; ++col) {
                this.tileLinks[i][col] = (byte)mapData[0][pos++];
            }
        }

        return 0;
    }

    /**
     * Reads "/1013xxxx.bin" as a flat int list. Value 0 is the tile-image index, then two
     * dimensions, width × height cell bytes, grid rows and columns with their shorts, and finally
     * an extra count with its lists. Returns 1 if the tile images fail or any value is missing or
     * bad.
     */
    private byte loadMapInfo(int index) {
        int[][]mapInfo = new int[1][];
        String text = this.loader.loadString("/" + Integer.toString(10130000 + index) + ".bin");
        mapInfo[0] = this.splitInts(new StringBuffer(text), ',');

        if (this.loadTileImages(mapInfo[0][0]) == 1) {
            return 1;
        } else {
            int pos = 0;

            try {
                this.mapSize = new byte[2];
                // Dimensions pass through byte casts, so each must be at most 127 for the product
                // to stay as intended.
                this.mapSize[0] = (byte)mapInfo[0][1];
                this.mapSize[1] = (byte)mapInfo[0][2];
                this.tileData = new byte[this.mapSize[0] * this.mapSize[1]];
                pos = 3;

                for (int i = 0; i < this.tileData.length; ++i) {
                    this.tileData[i] = (byte)mapInfo[0][pos++];
                }

                // Java reads the two pos++ in order, so the first value is the row count and the
                // second the column count. Example: 2,3 gives a 2×3 grid filled row by row from
                // the next six values.
                this.tileGrid = new short[mapInfo[0][pos++]][mapInfo[0][pos++]];

                for (int i = 0; i < this.tileGrid.length; ++i) {
                    for (int col = 0; col < this.tileGrid[i].length; ++col) {
                        this.tileGrid[i][col] = (short)mapInfo[0][pos++];
                    }
                }

                // A zero count leaves tileExtra null, so readers must check for null.
                if (mapInfo[0][pos] == 0) {
                    this.tileExtra = null;
                } else {
                    this.tileExtra = new byte[mapInfo[0][pos]][];

                    for (int i = 0; i < this.tileExtra.length; ++i) {
                        // pos still points at the count read above, so every read pre-increments.
                        // Example: "2,3,1,4,5,1,9," gives lists {1,4,5} and {9}.
                        this.tileExtra[i] = new byte[mapInfo[0][++pos]];

                        for (int col = 0; col < this.tileExtra[i].length; ++col) {
                            this.tileExtra[i][col] = (byte)mapInfo[0][++pos];
                        }
                    }
                }

                return 0;
            } catch (Exception e) {
                System.out.println("setMapInfoFromScript Exception ! " + e);
                return 1;
            }
        }
    }
}
