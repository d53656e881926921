/*
 * Runs a turn-based tactics game as a state machine on ScreenConfig.phase: updateGame advances the
 * current phase each frame, handleKey reacts to input in it, and paintBoard draws it. loadTables
 * reads the shared data tables once, and loadStage then builds the stage's units, map, cities and
 * gold. A player unit goes from chooseCell through findReachableTiles, walk and arrive to a
 * command, a weapon and a target. Battles run in startBattle, then the GameView screen, then
 * endBattleScene and updateResult. The computer side runs ActionPlanner plans one step per frame
 * in updateEnemy. checkStageEnd moves on to the next stage or the credits, and saveGame/loadGame
 * store the state in a record store.
 */
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

// ====================================================================
// BattleBoard — 游戏本身：关卡、剧情、地图与回合
// ====================================================================

public final class BattleBoard {
    // ---------- 游戏中的画面（ScreenConfig.phase） ----------
    static final byte PHASE_LOAD     = 9;   // 载入游戏数据与关卡（新游戏或存档）
    static final byte PHASE_STORY    = 10;  // 关卡剧情
    static final byte PHASE_MAP      = 14;  // 地图光标，玩家的回合
    static final byte PHASE_OVERVIEW = 15;  // 全地图
    static final byte PHASE_WALK     = 16;  // 机体沿路径移动
    static final byte PHASE_COMMAND  = 17;  // 移动后的命令：攻击、情报、待机
    static final byte PHASE_WEAPON   = 18;  // 武器列表（MenuView 文字模式）
    static final byte PHASE_BATTLE   = 19;  // 战斗画面（GameView）
    static final byte PHASE_RESULT   = 20;  // 地图上结算战斗（BattleSequence）
    static final byte PHASE_INFO     = 21;  // 机体情报（MenuView 选项模式）
    static final byte PHASE_SHOP     = 22;  // 总部的商店（MenuView 卡片模式）
    static final byte PHASE_ORDERS   = 23;  // 地图命令：结束回合、商店、存档
    static final byte PHASE_NOTICE   = 24;  // 一行提示，任意键继续
    static final byte PHASE_CREDITS  = 25;  // 结局
    static final byte PHASE_ENEMY    = 30;  // 电脑的回合
    static final byte PHASE_MOVE     = 31;  // 选择移动的目的地
    static final byte PHASE_TARGET   = 32;  // 选择攻击目标
    static final byte PHASE_NO_SAVE  = 47;  // GameCanvas 画的“没有存档”

    static final int TILE = 24;             // 地图格子的像素
    static final short EMPTY_CELL = 0xff;   // 格子上没有机体
    static final int PLAYER = 1;            // 关卡的队伍标志：1 是玩家，其余是电脑
    static final int ENEMY = 0;             // 队伍关系：0 是敌人
    /**
     * Record store name; saveGame recreates it and loadGame reads record 1 (state ints) and record
     * 2 (unit boards) from it.
     */
    static final String SAVE = "saveLammiro";

    public GameCanvas canvas;
    public RecordStoreManager saveStore;
    public ScriptLoader script;
    /**
     * Shared by the hit rolls in startBattle and the power roll in attackDamage.
     */
    public Random random = new Random();

    // 游戏数据表
    public TileData weaponData;
    public FrameData robotData;
    /**
     * Built in loadTables from the tables loadKeyTables leaves in script; hit chance, damage and
     * bought units' stats all go through it.
     */
    public ValueCalculator calculator;
    /**
     * Built after loadMapTables, because it takes script.mapTableA, mapTableB and mapIndex; it
     * chooses computer reinforcements, plans and defender reactions.
     */
    public ActionPlanner planner;

    // 当前关卡
    public int stage;
    /**
     * Rebuilt by buildMap for each stage; the low byte of each cellData entry holds the occupant
     * as team<<6|slot, which unitAt decodes.
     */
    public TileBoard mapView;
    /**
     * One BattleUnit per team, indexed like teamFlags; each slot is a 47-int array: [0] robot type
     * (-1 when empty), [1]/[2] grid row/col, [3]/[4] pixel position, [8] HP, [9] EN, [14] move,
     * [16] state (2 waiting, 3 done), [22] max HP, [45] pilot.
     */
    public BattleUnit[] units;
    /**
     * Map frames per robot type, [type][frame], cut from the sprite sheets by loadSprites.
     */
    public Image[][] images;
    public ScrollMenu story;
    public String title;
    /**
     * 1 while a team still takes turns; checkStageEnd sets 0 when a team has no units left, and
     * endTurn skips any team that is not 1.
     */
    public byte[] inPlay;
    public byte[] teamFlags;
    /**
     * {row, col} of each city, by the same index as cityOwners and script.cityTiles.
     */
    public byte[][] cityCells;
    public byte[] cityOwners;
    /**
     * Robot ids each team may buy; openShop lists them and startTurn buys from them for the
     * computer.
     */
    public int[][] reinforcements;
    public int[] gold;
    /**
     * Round counter, starting at 1; endTurn raises it each time play comes back to the player
     * team.
     */
    public int turn;
    public int turnTeam;

    /**
     * One frame index shared by every unit's map drawing, so all units animate in step.
     */
    public int animFrame;
    public int animTick;
    /**
     * Last movement key in PHASE_MAP or PHASE_MOVE; updateGame repeats it every frame until
     * resetInput clears it to 0.
     */
    public int heldKey;

    // 玩家的操作
    public int selTeam;
    public int selSlot;
    /**
     * Cell the unit left from; undoMove puts it back here, and chooseDestination allows it as a
     * destination even though the unit occupies it.
     */
    public int startRow;
    public int startCol;
    /**
     * Labels of the open command menu; runCommand compares against the same literals.
     */
    public String[] commands;
    public int commandIndex;
    public int weapon;
    /**
     * {team, slot} pairs from findTargets, stepped through by targetIndex.
     */
    public int[][] targets;
    public int targetIndex;
    public MenuView menuView;
    /**
     * Phase that key -7 returns to from the info screen.
     */
    public byte infoReturn;
    public String notice;
    /**
     * Phase to set after the notice; 3 is not a board phase and sends the game to the main menu
     * instead.
     */
    public byte noticeReturn;

    // 战斗
    public GameView view;
    /**
     * Exists only from endBattleScene until updateResult finishes.
     */
    public BattleSequence sequence;
    public Image[] hitFrames;
    // 战斗画面的界面图，载入表时读一次：背景、按键（[0] 平时，[1] 按下）、闪光的零件与它的帧序、计时条、闪光
    public Image[] backgrounds;
    public Image[][] keys;
    public Image[] pieces;
    public int[] pieceIds;
    public Image[] gauge;
    public Image[] flashes;
    public int[] battle;        // {攻方队, 攻方机体, 武器, 守方队, 守方机体, 反击武器}
    public int[] damage;        // {伤害, 按键成功的伤害, 反击伤害}
    public int[] energy;        // {攻方 EN, 守方 EN}

    // 电脑的回合
    public int aiSlot;
    /**
     * Steps from ActionPlanner.chooseAction; step[0] is the kind (0 move, 1 attack, 2-4 take city,
     * other values end the plan).
     */
    public byte[][] plan;
    /**
     * Index of the next plan step; arrive and updateResult also advance it for the computer.
     */
    public int planStep;

    public Credits credits;

    /**
     * The data tables are not read here; updateGame loads them on the first PHASE_LOAD frame.
     */
    public BattleBoard(GameCanvas canvas) {
        this.canvas = canvas;
        this.saveStore = new RecordStoreManager();
        this.script = new ScriptLoader(ResourceLoader.instance);
    }

    // ====================================================================
    // 每帧
    // ====================================================================
    public final void updateGame() {
        // Phases that wait only on keys return at once; the battle screen reports its end through
        // view.update, and all map phases share the scrolling and animation tick before their own
        // step.
        switch (ScreenConfig.phase) {
            case PHASE_LOAD:
                // weaponData stays null until loadTables has run, so the tables are read once per
                // session even when several games are started.
                if (weaponData == null) {
                    loadTables();
                }
                // Clearing units makes templates give blank slots, so neither a new game nor a
                // loaded one inherits units from a previous game.
                units = null;
                // Start mode 2 loads the save; any other mode starts stage 1.
                if (ScreenConfig.startMode == 2) {
                    loadGame();
                } else {
                    loadStage(1);
                }
                return;
            case PHASE_STORY:
            case PHASE_NOTICE:
            case PHASE_NO_SAVE:
                return;
            case PHASE_CREDITS:
                // The credits return to the menu by themselves once Credits reports it is
                // finished.
                if (credits.isFinished(40)) {
                    toMainMenu();
                }
                return;
            case PHASE_BATTLE:
                if (view.update()) {
                    endBattleScene();
                }
                return;
            default:
                // The map phases need a built board; before loadStage has run there is nothing to
                // update.
                if (mapView == null) {
                    return;
                }
                // Only cursor movement is repeated while a key is held; other phases get their
                // keys once from handleKey.
                if (heldKey != 0 && (ScreenConfig.phase == PHASE_MAP || ScreenConfig.phase == PHASE_MOVE)) {
                    mapView.handleKey(heldKey);
                }
                mapView.update();
                // The frame advances once every 4 updates and cycles over all but the last frame
                // of images[0]; with 5 frames it goes 0,1,2,3,0.
                if (++animTick >= 4) {
                    animTick = 0;
                    animFrame = (animFrame + 1) % (images[0].length - 1);
                }
                switch (ScreenConfig.phase) {
                    case PHASE_WALK:
                        // The walk phase ends when BattleUnit reports the unit no longer moving
                        // along its path.
                        if (!units[selTeam].moving) {
                            arrive();
                        }
                        return;
                    case PHASE_RESULT:
                        updateResult();
                        return;
                    case PHASE_ENEMY:
                        updateEnemy();
                        return;
                }
        }
    }

    // 游戏的表：武器、机体与驾驶员、数值、电脑的行动表、查找表
    private void loadTables() {
        // Order matters: loadKeyTables fills the base tables the calculator needs, and
        // loadMapTables fills the tables the planner needs.
        weaponData = new TileData();
        script.loadWeapons(weaponData, null);
        robotData = new FrameData();
        script.loadRobots(robotData);
        script.loadKeyTables(null, null, null, null);
        calculator = new ValueCalculator(script.baseBytes, script.baseShorts, script.altBytes, script.altShorts);
        script.loadMapTables(null, null, null);
        planner = new ActionPlanner(this, script.mapTableA, script.mapTableB, script.mapIndex);
        script.loadLookupTables();
        hitFrames = loadImages("hit", 3);
        backgrounds = loadImages("bg", 4);
        // keys[k] pairs the normal image [0] with the pressed image [1] of the same key.
        Image[] up = loadImages("key", 10);
        Image[] down = loadImages("keyon", 10);
        keys = new Image[10][];
        for (int k = 0; k < keys.length; k++) {
            keys[k] = new Image[] {up[k], down[k]};
        }
        script.loadGroups(1);
        pieceIds = script.digits;
        // Piece image names come from the first group loaded by loadGroups(1), and pieceIds holds
        // the digits that give their frame order.
        pieces = new Image[script.groups[0][0].length];
        for (int i = 0; i < pieces.length; i++) {
            pieces[i] = loadImage("/" + script.groups[0][0][i] + ".bin");
        }
        gauge = loadImages("gauge", 2);
        flashes = loadImages("flash", 3);
    }

    // 关卡：剧情、地图、机体、城市、资金
    public final void loadStage(int id) {
        // Builds a whole stage from script data; loadGame also calls it and then overwrites the
        // state it saved.
        stage = id;
        script.loadStageInfo(id);
        // templates passes the previous stage's units so the unit script can refer to them.
        script.loadScriptSet(id, templates(), calculator, robotData, script.teamFlags, false);
        script.loadLabel(id);
        title = script.title;
        script.loadFrames(id);
        story = new ScrollMenu(script.frames, script.labels, script.frameIndices, null);

        teamFlags = script.teamFlags;
        inPlay = new byte[teamFlags.length];
        units = new BattleUnit[teamFlags.length];
        for (int team = 0; team < units.length; team++) {
            // A team is in play when its flag is non-zero.
            inPlay[team] = (byte) (teamFlags[team] != 0 ? 1 : 0);
            units[team] = new BattleUnit(robotData, calculator, weaponData, this);
            // Teams past the end of script.robots keep the empty slots of a fresh BattleUnit.
            if (team < script.robots.length) {
                for (int slot = 0; slot < units[team].slots.length; slot++) {
                    // Each slot copies exactly 47 ints, the length of a unit array.
                    System.arraycopy(script.robots[team][slot], 0, units[team].slots[slot], 0, 47);
                }
            }
        }
        // These arrays are shared with script, not copied, so changes to gold or cityOwners are
        // made in script's arrays too.
        gold = script.teamGold;
        reinforcements = script.reinforcements;
        cityCells = script.cityCells;
        cityOwners = script.cityOwners;
        turn = 1;
        // The player team moves first; startTurn runs once the story is closed.
        turnTeam = playerTeam();
        loadSprites();
        buildMap();
        ScreenConfig.phase = PHASE_STORY;
    }

    // 上一关留下的机体，供机体脚本引用
    private int[][][] templates() {
        // With no units yet (new or loaded game) it gives one team of 30 blank 47-int slots;
        // otherwise it gives each team's live slot arrays.
        int[][][] kept = new int[units == null ? 1 : units.length][][];
        for (int team = 0; team < kept.length; team++) {
            kept[team] = units == null ? new int[30][47] : units[team].slots;
        }
        return kept;
    }

    // 每种机体的地图图像，一张五帧
    private void loadSprites() {
        images = new Image[robotData.spriteSheets.length][];
        for (int type = 0; type < images.length; type++) {
            Image sheet = loadImage(robotData.spriteSheets[type]);
            // Frames are TILE-wide cuts from a one-row sheet; a 120-pixel sheet gives 5 frames.
            int frames = sheet.getWidth() / TILE;
            images[type] = new Image[frames];
            for (int frame = 0; frame < frames; frame++) {
                images[type][frame] = Image.createImage(sheet, frame * TILE, 0, TILE, TILE, 0);
            }
        }
    }

    private void buildMap() {
        // Side panel images, one per sprite id of the stage.
        Image[] panel = new Image[script.spriteIds.length];
        for (int i = 0; i < panel.length; i++) {
            panel[i] = loadImage("/" + script.spriteIds[i] + ".bin");
        }
        int rows = script.mapSize[0];
        int cols = script.mapSize[1];
        int cell = script.smallTileWidth;
        // The visible area leaves 20 pixels of margin and is capped by the map size; with a
        // 320-pixel-high screen and 24-pixel cells that is min(rows, 300/24 = 12) rows.
        mapView = new TileBoard(script.bigTiles, script.smallTiles, loadImages("cursor", 5), loadImages("border", 6), loadImages("arrow", 4),
                loadImage("/interface/team.bin"), panel, ScreenConfig.SCREEN_WIDTH, ScreenConfig.SCREEN_HEIGHT,
                rows, cols, script.tileData, script.tileGrid, script.tileExtra, 10, 5, 8,
                Math.min(rows, (ScreenConfig.SCREEN_HEIGHT - 20) / cell), Math.min(cols, (ScreenConfig.SCREEN_WIDTH - 20) / cell),
                null, script.relations, 0);
        // Every cell starts with 0xff in its low byte (no unit) and 60 in the high byte; takeCity
        // also returns early when getTileKind gives 60.
        mapView.cellData = new short[rows][cols];
        for (int row = 0; row < rows; row++) {
            for (int col = 0; col < cols; col++) {
                mapView.setTileRaw(row, col, (short) (60 << 8 | EMPTY_CELL));
            }
        }
        // City cells then get their own tile ids, before the units are marked.
        for (int city = 0; city < cityCells.length; city++) {
            mapView.setTileId(cityCells[city][0], cityCells[city][1], script.cityTiles[city]);
        }
        markUnits(true);
        // openCells and the flat scores array (index row * cols + col) are the working storage for
        // findReachableTiles and findPath.
        mapView.openCells = new boolean[rows][cols];
        mapView.scores = new int[rows * cols];
        mapView.selectCell(0, 0);
    }

    // 机体所在的格子记上 {队, 编号}，或清成空格
    private void markUnits(boolean occupy) {
        for (int team = 0; team < units.length; team++) {
            for (int slot = 0; slot < units[team].slots.length; slot++) {
                int[] unit = units[team].slots[slot];
                // Only slots holding a robot ([0] not -1) are marked; team 3 with slot 63 packs to
                // 3<<6|63 = 255, the EMPTY_CELL value unitAt treats as empty.
                if (unit[0] != -1) {
                    mapView.setTileFlagIndex(unit[1], unit[2], occupy ? team : 3, occupy ? slot : 63);
                }
            }
        }
    }

    // /interface/<name>0.bin .. <name>(count-1).bin
    private static Image[] loadImages(String name, int count) {
        // Loads /interface/<name>0.bin up to <name>(count-1).bin into one array, in order.
        Image[] row = new Image[count];
        for (int i = 0; i < count; i++) {
            row[i] = loadImage("/interface/" + name + i + ".bin");
        }
        return row;
    }

    private static Image loadImage(String path) {
        // On a read error the stack trace is printed and null is returned, so callers may hold
        // null images.
        try {
            return ResourceLoader.instance.loadImage(path);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    public final int playerTeam() {
        // Returns the first team whose flag is PLAYER, or 0 when no team has that flag.
        for (int team = 0; team < teamFlags.length; team++) {
            if (teamFlags[team] == PLAYER) {
                return team;
            }
        }
        return 0;
    }

    // (row, col) 上的机体 {队, 编号}，没有时为 null
    public final int[] unitAt(int row, int col) {
        // The low byte is the occupant; team is its top 2 bits and slot its low 6, so 0x83 gives
        // {2, 3}.
        int cell = mapView.cellData[row][col] & EMPTY_CELL;
        if (cell == EMPTY_CELL) {
            return null;
        }
        return new int[] {cell >> 6, cell & 63};
    }

    // ====================================================================
    // 可到达的格子
    // ====================================================================
    // 从 (row, col) 出发、移动力 move 能到的格子，每格 {row, col}；地形表 [8] 是进入该格的消耗（0 不能进入），
    // 有机体的格子不能进入，除非 throughUnits 为 1；withStart 为 1 时包括出发格。
    // 留下 mapView.openCells 和 scores（剩下的移动力 + 1），findPath 沿着它走回出发格。
    public final int[][] findReachableTiles(int row, int col, int move, int throughUnits, int withStart) {
        // Works by relaxation: the grid is swept again and again until no cell's score improves. A
        // score is remaining move + 1, so 0 means unreached.
        int rows = mapView.rowCount;
        int cols = mapView.colCount;
        for (int r = 0; r < rows; r++) {
            for (int c = 0; c < cols; c++) {
                mapView.openCells[r][c] = false;
                mapView.setScore(r, c, 0);
            }
        }
        // With move 3 the start gets 4; a cost-1 neighbour gets 3, and a cost-2 cell beyond it
        // gets 1, which can spread no further.
        mapView.setScore(row, col, move + 1);
        mapView.openCells[row][col] = true;
        int count = 1;
        boolean changed = true;
        while (changed) {
            changed = false;
            for (int r = 0; r < rows; r++) {
                for (int c = 0; c < cols; c++) {
                    int left = mapView.scores[r * cols + c];
                    // A cell with score 1 or less has no move left, so only scores above 1 spread.
                    for (int dir = 0; left > 1 && dir < 4; dir++) {
                        int nr = r + (dir == 0 ? -1 : dir == 1 ? 1 : 0);
                        int nc = c + (dir == 2 ? -1 : dir == 3 ? 1 : 0);
                        if (nr < 0 || nc < 0 || nr >= rows || nc >= cols) {
                            continue;
                        }
                        int cost = mapView.getTileStat8(nr, nc);
                        // A neighbour is skipped when it cannot be entered, when the step would
                        // leave less than 1, or when it already has an equal or better score. This
                        // rule makes the loop stop, since each score only ever grows.
                        if (cost <= 0 || left - cost < 1 || left - cost <= mapView.scores[nr * cols + nc]
                                || throughUnits == 0 && (mapView.cellData[nr][nc] & EMPTY_CELL) != EMPTY_CELL) {
                            continue;
                        }
                        // count counts each newly opened cell once; a later better score for the
                        // same cell does not add to it.
                        if (!mapView.openCells[nr][nc]) {
                            mapView.openCells[nr][nc] = true;
                            count++;
                        }
                        mapView.setScore(nr, nc, left - cost);
                        changed = true;
                    }
                }
            }
        }
        // The start cell is always open, so leaving it out takes exactly one entry off count.
        int[][] cells = new int[withStart == 1 ? count : count - 1][];
        int next = 0;
        for (int r = 0; r < rows; r++) {
            for (int c = 0; c < cols; c++) {
                if (mapView.openCells[r][c] && (withStart == 1 || r != row || c != col)) {
                    cells[next++] = new int[] {r, c};
                }
            }
        }
        // The path set-up uses the scores left above; findPath needs this call to have run from
        // the same start.
        mapView.initPath(move);
        return cells;
    }

    // ====================================================================
    // 按键
    // ====================================================================
    public final void handleKey(int key) {
        // Keys 8, '5' and -6 all act as confirm; -7 acts as back in the phases that handle it.
        boolean ok = key == 8 || key == '5' || key == -6;
        switch (ScreenConfig.phase) {
            case PHASE_STORY:
                // Each key advances the story; when ScrollMenu has no more to show, the player's
                // first turn starts.
                if (!story.update()) {
                    startTurn();
                }
                return;
            case PHASE_MAP:
                if (key == '0') {
                    openOverview();
                } else if (ok) {
                    chooseCell();
                } else {
                    // Movement keys are stored so that updateGame keeps scrolling while the key is
                    // held.
                    heldKey = key;
                    mapView.handleKey(key);
                }
                return;
            case PHASE_OVERVIEW:
                mapView.handleKey(key);
                if (key == -7) {
                    ScreenConfig.phase = PHASE_MAP;
                }
                return;
            case PHASE_MOVE:
                if (ok) {
                    chooseDestination();
                } else if (key == -7) {
                    // Cancelling the move returns the cursor to the unit; the unit itself has not
                    // moved.
                    mapView.selectCell(startRow, startCol);
                    ScreenConfig.phase = PHASE_MAP;
                } else {
                    heldKey = key;
                    mapView.handleKey(key);
                }
                return;
            case PHASE_COMMAND:
            case PHASE_ORDERS:
                if (key == 1 || key == '2') {
                    // Adding length - 1 steps back without a negative modulo; at index 0 with 3
                    // entries, (0 + 2) % 3 = 2, the last entry.
                    commandIndex = (commandIndex + commands.length - 1) % commands.length;
                } else if (key == 6 || key == '8') {
                    commandIndex = (commandIndex + 1) % commands.length;
                } else if (ok) {
                    runCommand(commands[commandIndex]);
                } else if (key == -7) {
                    // Backing out of a post-move command also undoes the move; backing out of the
                    // map orders just closes them.
                    if (ScreenConfig.phase == PHASE_COMMAND) {
                        undoMove();
                    }
                    ScreenConfig.phase = PHASE_MAP;
                }
                return;
            case PHASE_WEAPON:
                chooseWeapon(key);
                return;
            case PHASE_TARGET:
                if (ok) {
                    startBattle(selTeam, selSlot, weapon, targets[targetIndex][0], targets[targetIndex][1]);
                } else if (key == -7) {
                    // Back from target selection reopens the weapon list, which also moves the
                    // cursor back to the attacker.
                    openWeapons();
                } else if (key == 1 || key == 2 || key == 5 || key == 6) {
                    // Keys 1 and 2 step back through the targets and 5 and 6 forward, wrapping;
                    // showTarget then moves the cursor to the new target.
                    targetIndex = (targetIndex + (key == 1 || key == 2 ? targets.length - 1 : 1)) % targets.length;
                    showTarget();
                }
                return;
            case PHASE_BATTLE:
                view.keyPressed(key);
                return;
            case PHASE_INFO:
                if (key == -7) {
                    // The phase changes first, but the key is still passed on to menuView.
                    ScreenConfig.phase = infoReturn;
                }
                menuView.handleKey(key);
                return;
            case PHASE_SHOP:
                shopKey(key);
                return;
            case PHASE_NOTICE:
                // Any key closes the notice; return value 3 leaves the board for the main menu.
                if (noticeReturn == 3) {
                    toMainMenu();
                } else {
                    ScreenConfig.phase = noticeReturn;
                }
                return;
            case PHASE_CREDITS:
                if (key == -7 || ok) {
                    toMainMenu();
                }
                return;
        }
    }

    public final void resetInput() {
        heldKey = 0;
    }

    // 全地图：各队机体的位置闪烁
    private void openOverview() {
        // Each team's active slots flash on the board; a team with none gets {-1}, so the array is
        // never empty.
        byte[][] marks = new byte[units.length][];
        for (int team = 0; team < units.length; team++) {
            marks[team] = units[team].getActiveSlots();
            if (marks[team].length == 0) {
                marks[team] = new byte[] {-1};
            }
        }
        mapView.setUpdates(marks);
        ScreenConfig.phase = PHASE_OVERVIEW;
    }

    // 地图上的确定键：选择自己的机体，看别的机体，或打开地图命令
    private void chooseCell() {
        int row = mapView.selectedRow;
        int col = mapView.selectedCol;
        int[] unit = unitAt(row, col);
        // Only a unit of the team whose turn it is, and still waiting (state 2), can be moved; it
        // gets its full move [14] and may not pass through other units.
        if (unit != null && unit[0] == turnTeam && units[unit[0]].slots[unit[1]][16] == 2) {
            selTeam = unit[0];
            selSlot = unit[1];
            startRow = row;
            startCol = col;
            findReachableTiles(row, col, units[selTeam].slots[selSlot][14], 0, 1);
            ScreenConfig.phase = PHASE_MOVE;
        } else if (unit != null) {
            openInfo(unit[0], unit[1], PHASE_MAP);
        } else {
            // The shop appears only on a cell of kind turnTeam * 10, the kind takeCity writes for
            // sort 0 owned by that team.
            boolean shop = mapView.getTileKind(row, col) == turnTeam * 10;
            commands = shop ? new String[] {"\u7ED3\u675F\u56DE\u5408", "\u5546\u5E97", "\u5B58\u6863"}
                    : new String[] {"\u7ED3\u675F\u56DE\u5408", "\u5B58\u6863"};
            commandIndex = 0;
            ScreenConfig.phase = PHASE_ORDERS;
        }
    }

    private void chooseDestination() {
        int row = mapView.selectedRow;
        int col = mapView.selectedCol;
        // The cell must be reachable, and free unless it is the start cell; choosing the start
        // cell lets a unit act without moving.
        if (!mapView.openCells[row][col] || unitAt(row, col) != null && (row != startRow || col != startCol)) {
            return;
        }
        walk(selTeam, selSlot, row, col);
    }

    // 机体沿 findPath 的路径走到 (row, col)；之前要先算 findReachableTiles
    private void walk(int team, int slot, int row, int col) {
        int[] unit = units[team].slots[slot];
        // The unit's old cell is cleared before walking, and arrive marks the new cell.
        mapView.setTileFlagIndex(unit[1], unit[2], 3, 63);
        units[team].startPath((byte) slot, mapView.findPath(unit[1], unit[2], row, col));
        selTeam = team;
        selSlot = slot;
        ScreenConfig.phase = PHASE_WALK;
    }

    // 走完：占格子，然后是命令；电脑占城市，接着它的计划（玩家的机体待机或攻击后才占）
    private void arrive() {
        int[] unit = units[selTeam].slots[selSlot];
        // Snaps the pixel position to the grid cell; for row 3 that is 3 * 24 = 72.
        unit[3] = unit[1] * TILE;
        unit[4] = unit[2] * TILE;
        mapView.setTileFlagIndex(unit[1], unit[2], selTeam, selSlot);
        // The computer captures at once and goes on to its next plan step. A player unit captures
        // only in finishUnit, so undoMove never has to give a city back.
        if (teamFlags[selTeam] != PLAYER) {
            takeCity(selTeam, unit[1], unit[2]);
            planStep++;
            ScreenConfig.phase = PHASE_ENEMY;
            return;
        }
        mapView.selectCell(unit[1], unit[2]);
        // Attack is offered only when at least one usable weapon reaches an enemy from the new
        // cell.
        commands = findTargets(selTeam, selSlot, -1).length > 0
                ? new String[] {"\u653B\u51FB", "\u60C5\u62A5", "\u5F85\u673A"}
                : new String[] {"\u60C5\u62A5", "\u5F85\u673A"};
        commandIndex = 0;
        ScreenConfig.phase = PHASE_COMMAND;
    }

    // 命令里按返回：机体回到出发格
    private void undoMove() {
        int[] unit = units[selTeam].slots[selSlot];
        mapView.setTileFlagIndex(unit[1], unit[2], 3, 63);
        unit[1] = startRow;
        unit[2] = startCol;
        unit[3] = startRow * TILE;
        unit[4] = startCol * TILE;
        // State 2 makes the unit selectable again this turn.
        unit[16] = 2;
        mapView.setTileFlagIndex(startRow, startCol, selTeam, selSlot);
        mapView.selectCell(startRow, startCol);
    }

    private void runCommand(String command) {
        if (command.equals("\u653B\u51FB")) {
            openWeapons();
        } else if (command.equals("\u60C5\u62A5")) {
            openInfo(selTeam, selSlot, PHASE_COMMAND);
        } else if (command.equals("\u5F85\u673A")) {
            finishUnit(selTeam, selSlot);
        } else if (command.equals("\u7ED3\u675F\u56DE\u5408")) {
            endTurn();
        } else if (command.equals("\u5546\u5E97")) {
            openShop(turnTeam);
        } else if (command.equals("\u5B58\u6863")) {
            saveGame();
            showNotice("\u5DF2\u5B58\u6863", PHASE_MAP);
        }
    }

    // 机体情报：驾驶员、机体与武器
    private void openInfo(int team, int slot, byte back) {
        int[] unit = units[team].slots[slot];
        menuView = new MenuView(ScreenConfig.SCREEN_WIDTH, ScreenConfig.SCREEN_HEIGHT, ScreenConfig.SCREEN_HEIGHT);
        // The info screen shows the pilot image and the unit's first map frame.
        menuView.setOptionData(new Image[] {loadImage(robotData.pilotImages[unit[45]]), images[unit[0]][0]},
                units[team].buildUnitInfo(weaponData, slot), units[team].exportSlot(slot));
        infoReturn = back;
        ScreenConfig.phase = PHASE_INFO;
    }

    // 武器列表：buildUnitInfo 的 [6] 为 "1" 的行可以选
    private void openWeapons() {
        menuView = new MenuView(ScreenConfig.SCREEN_WIDTH, ScreenConfig.SCREEN_HEIGHT, ScreenConfig.SCREEN_HEIGHT);
        menuView.setTextData(units[selTeam].buildUnitInfo(weaponData, selSlot));
        // The cursor goes back to the attacker because showTarget moved it onto a target.
        mapView.selectCell(units[selTeam].slots[selSlot][1], units[selTeam].slots[selSlot][2]);
        ScreenConfig.phase = PHASE_WEAPON;
    }

    private void chooseWeapon(int key) {
        if (key == -7) {
            // Back returns to the command menu; the key is still passed to menuView.
            ScreenConfig.phase = PHASE_COMMAND;
            menuView.handleKey(key);
            return;
        }
        String[][] rows = menuView.textRows;
        // A negative row means the key did not pick a weapon.
        int row = menuView.handleKey(key);
        if (row < 0) {
            return;
        }
        // Column 7 of the picked row holds the weapon id.
        weapon = Integer.parseInt(rows[row][7]);
        targets = findTargets(selTeam, selSlot, weapon);
        if (targets.length == 0) {
            // A weapon with no enemy in range rebuilds the list rather than entering target
            // selection.
            openWeapons();
            return;
        }
        targetIndex = 0;
        showTarget();
        ScreenConfig.phase = PHASE_TARGET;
    }

    private void showTarget() {
        mapView.selectCell(units[targets[targetIndex][0]].slots[targets[targetIndex][1]][1],
                units[targets[targetIndex][0]].slots[targets[targetIndex][1]][2]);
    }

    // 武器能用：EN 足够
    private boolean usable(int[] unit, int weapon) {
        // A weapon with cost [10] of 0 or less is always usable; otherwise the unit field named by
        // [9] must be at least the cost, e.g. cost 20 with 15 left fails.
        return weaponData.weaponStats[weapon][10] <= 0 || unit[weaponData.weaponStats[weapon][9]] >= weaponData.weaponStats[weapon][10];
    }

    // 武器射程内（weaponStats[w][4] 到 [5]）的敌方机体 {队, 编号}；weapon 为 -1 时任何可用的武器
    public final int[][] findTargets(int team, int slot, int weapon) {
        int[] unit = units[team].slots[slot];
        // One given weapon, or every weapon selectWeapons gives for the robot type [0] and value
        // [7].
        byte[] weapons = weapon >= 0 ? new byte[] {(byte) weapon} : robotData.selectWeapons(unit[0], unit[7]);
        // Room for 30 targets per team, one per slot, so the buffer cannot overflow once
        // duplicates are skipped.
        int[][] found = new int[30 * units.length][];
        int count = 0;
        for (int w = 0; weapons != null && w < weapons.length; w++) {
            if (!usable(unit, weapons[w])) {
                continue;
            }
            // The ring runs from the minimum range [4] out to the maximum range [5]; the inner
            // bound is passed as [4] - 1.
            byte[][] ring = mapView.getRingCells(unit[1], unit[2], weaponData.weaponStats[weapons[w]][5], weaponData.weaponStats[weapons[w]][4] - 1);
            for (int i = 0; i < ring.length; i++) {
                // Ring cells may lie off the map and are skipped.
                if (ring[i][0] < 0 || ring[i][1] < 0 || ring[i][0] >= mapView.rowCount || ring[i][1] >= mapView.colCount) {
                    continue;
                }
                int[] other = unitAt(ring[i][0], ring[i][1]);
                // Only units whose relation to the attacker's team is ENEMY count, and a unit
                // reachable by several weapons is listed once.
                if (other != null && mapView.relations[team][other[0]] == ENEMY && !contains(found, count, other)) {
                    found[count++] = other;
                }
            }
        }
        int[][] result = new int[count][];
        System.arraycopy(found, 0, result, 0, count);
        return result;
    }

    private static boolean contains(int[][] list, int count, int[] item) {
        // Linear search over the first count entries, comparing team and slot.
        for (int i = 0; i < count; i++) {
            if (list[i][0] == item[0] && list[i][1] == item[1]) {
                return true;
            }
        }
        return false;
    }

    // ====================================================================
    // 战斗
    // ====================================================================
    // 守方的反应来自 ActionPlanner.chooseReaction：1 反击（用它选的武器），2 防御，4 回避
    public final void startBattle(int team, int slot, int weapon, int targetTeam, int targetSlot) {
        int[] a = units[team].slots[slot];
        int[] d = units[targetTeam].slots[targetSlot];
        byte[] reaction = planner.chooseReaction(team, slot, targetTeam, targetSlot);
        // The defender counters only when it chose reaction 1 and can pay for the weapon it
        // picked; otherwise counter is -1.
        int counter = reaction[0] == 1 && usable(d, reaction[1]) ? reaction[1] : -1;
        battle = new int[] {team, slot, weapon, targetTeam, targetSlot, counter};
        int[] hit = calculator.compute((byte) 42, hitParams(a, d, weapon, counter));
        damage = new int[3];
        // hit[0] is the attacker's hit chance in percent; a miss leaves damage[0] at 0.
        if (random.nextInt(100) < hit[0]) {
            damage[0] = attackDamage(a, d, weapon);
            // Reaction 2 (defend) halves the damage, rounding down.
            if (reaction[0] == 2) {
                damage[0] /= 2;
            }
        }
        // Weapons of kind 2 use a key sequence; completing it deals 1.5 times the damage, so 40
        // becomes 60. Other weapons deal the same either way.
        damage[1] = weaponData.weaponStats[weapon][7] == 2 ? damage[0] * 3 / 2 : damage[0];
        // The counter is rolled only when the defender survives the base hit, and only against the
        // counter hit chance hit[1].
        if (counter >= 0 && d[8] - damage[0] > 0 && random.nextInt(100) < hit[1]) {
            damage[2] = attackDamage(d, a, counter);
        }
        // EN costs are clamped at 0, so a weapon with a negative cost never adds EN.
        energy = new int[] {Math.max(weaponData.weaponStats[weapon][10], 0), counter >= 0 ? Math.max(weaponData.weaponStats[counter][10], 0) : 0};

        // 战斗画面：左边攻方，右边守方
        script.loadLinkedSet(0, a[0], new int[] {a[0]});
        script.loadLinkedSet(1, d[0], new int[] {d[0]});
        script.loadExtraData(weapon);
        int[] effect = script.extraData[0];
        // Without a counter, the defender's effect fields repeat the attacker's weapon effect.
        int[] counterEffect = effect;
        if (counter >= 0) {
            script.loadExtraData(counter);
            counterEffect = script.extraData[0];
        }
        String[] lines = robotData.pilotLines[a[45]];
        String[] answers = robotData.pilotLines[d[45]];
        int hp = Math.max(d[8] - damage[0], 0);
        int hpKeys = Math.max(d[8] - damage[1], 0);
        view = new GameView(
                new int[] {weaponData.weaponStats[weapon][7] == 2 ? 4 : 0, counter >= 0 ? 2 : reaction[0] == 2 ? 3 : reaction[0] == 4 ? 1 : 0},
                new int[] {damage[2], damage[0], damage[1]},
                new int[] {a[22], d[22], d[22]},
                new int[] {a[23], d[23], d[23]},
                new int[][] {{a[8], Math.max(a[8] - damage[2], 0)}, {d[8], hp}, {hpKeys}, {d[8], hp, hpKeys}},
                new int[][] {{a[9], a[9] - energy[0]}, {d[9], d[9] - energy[1]}, {d[9], d[9] - energy[1]}},
                backgrounds,
                new int[] {script.primaryFrames[0][0], script.secondaryFrames[0][0], effect[4]},
                script.primaryFrames[0], script.secondaryFrames[0],
                new int[] {effect[0], counterEffect[0], effect[2]},
                new int[] {effect[1], counterEffect[1], effect[3]},
                new Image[] {loadImage(robotData.pilotImages[a[45]]), loadImage(robotData.pilotImages[d[45]])},
                new int[] {0, 0, 0, 1, 1, 1, 0},
                new String[] {robotData.pilotNames[a[45]] + "\uFF1A" + lines[0], lines[2], lines[1],
                        answers[1], answers[3], robotData.pilotNames[d[45]] + "\uFF1A" + answers[0], lines[1]},
                0, keys, pieces, pieceIds,
                weaponData.weaponStats[weapon][7] == 2 ? weaponData.keySequences[weaponData.weaponStats[weapon][29]] : null,
                gauge, 3000, flashes,
                new int[] {0, 0});
        view.load();
        // The battle track replaces the map music until endBattleScene switches back.
        GameCanvas.currentMusic = canvas.musicBattle;
        playMusic();
        ScreenConfig.phase = PHASE_BATTLE;
    }

    // ValueCalculator 42（52 号计算）：攻方命中率与反击命中率
    private int[] hitParams(int[] a, int[] d, int weapon, int counter) {
        // Fields not set here stay 0; [16] = 52 picks the formula inside compute 42.
        int[] p = new int[17];
        p[0] = a[11];
        p[1] = a[13];
        p[3] = weaponData.weaponStats[weapon][12];
        p[12] = d[13];
        p[13] = d[12];
        p[14] = mapView.getTileStat4(d[1], d[2]);
        p[8] = d[11];
        p[9] = d[13];
        p[10] = counter >= 0 ? weaponData.weaponStats[counter][12] : 0;
        p[4] = a[13];
        p[5] = a[12];
        p[6] = mapView.getTileStat4(a[1], a[2]);
        p[16] = 52;
        return p;
    }

    // ValueCalculator 40：武器威力在 weaponStats[w][2] 到 [3] 之间，近身武器用格斗，远程用射击；再按守方地形的防御减少
    private int attackDamage(int[] a, int[] d, int weapon) {
        short[] w = weaponData.weaponStats[weapon];
        // A weapon whose maximum range [5] is 1 or less counts as melee.
        boolean melee = w[5] <= 1;
        int[] p = new int[10];
        // Power is uniform over [2]..[3] inclusive; for 100..120 that is 100 + nextInt(21).
        p[0] = w[2] + random.nextInt(w[3] - w[2] + 1);
        p[1] = melee ? a[10] : a[11];
        p[2] = a[12];
        p[4] = 1;
        p[5] = melee ? 0 : 1;
        p[6] = d[12];
        p[7] = d[13];
        p[9] = 1;
        int value = calculator.compute((byte) 40, p)[0];
        // The defender's terrain stat 3 is a percent reduction; a value of 200 on a 20 tile gives
        // 200 * 80 / 100 = 160.
        return value * (100 - mapView.getTileStat3(d[1], d[2])) / 100;
    }

    // 战斗画面结束：在地图上用 BattleSequence 结算
    private void endBattleScene() {
        // The larger key-sequence damage applies only if the player completed the sequence on the
        // battle screen.
        int dealt = view.isSequenceComplete() ? damage[1] : damage[0];
        sequence = new BattleSequence(units, hitFrames, null);
        // Mode 4 for an exchange with a counter, 1 for a hit, 3 for a miss.
        int mode = battle[5] >= 0 ? 4 : dealt > 0 ? 1 : 3;
        // 战斗得到的经验（slot [5]）：[0] 给先出手的一方，[1] 给反击的一方
        int[] earned = sequence.start(battle[0], battle[1], battle[3], battle[4], battle[4], 1, 1,
                new int[] {dealt, damage[2]}, new int[] {energy[0], energy[1]}, mode);
        // The earned values go to both units' slot [5], whether or not they survive.
        units[battle[0]].slots[battle[1]][5] += earned[0];
        units[battle[3]].slots[battle[4]][5] += earned[1];
        GameCanvas.currentMusic = script.stageMusic;
        playMusic();
        ScreenConfig.phase = PHASE_RESULT;
        // 画面先离开 19，再放掉战斗画面：绘制在另一个线程
        view.release();
        view = null;
    }

    private void updateResult() {
        // advance returns 0 or 6 when the sequence is done; any other value means it is still
        // playing.
        int result = sequence.advance();
        if (result != 0 && result != 6) {
            return;
        }
        if (result == 6) {
            // 6 means a unit fell: its cell is cleared before its slot is, while its row and col
            // can still be read.
            int[] fallen = units[sequence.pendingTeam].slots[sequence.pendingSlot];
            mapView.setTileFlagIndex(fallen[1], fallen[2], 3, 63);
            units[sequence.pendingTeam].clearSlot(sequence.pendingSlot);
        }
        // battle[0..1] and battle[3..4] are the two fighters; HP and EN may have gone below 0 and
        // are clamped.
        for (int i = 0; i < 2; i++) {
            int[] unit = units[battle[i * 3]].slots[battle[i * 3 + 1]];
            unit[8] = Math.max(unit[8], 0);
            unit[9] = Math.max(unit[9], 0);
        }
        sequence = null;
        int team = battle[0];
        // A surviving attacker has acted; a fallen one has an empty slot and is left as it is.
        if (units[team].slots[battle[1]][0] != -1) {
            units[team].slots[battle[1]][16] = 3;
        }
        // When the stage or the game ends, the phase has already changed and nothing else may run.
        if (checkStageEnd()) {
            return;
        }
        if (teamFlags[team] != PLAYER) {
            // The computer goes past its attack step; the player's unit gets the same finish as
            // standing by.
            planStep++;
            ScreenConfig.phase = PHASE_ENEMY;
        } else {
            finishUnit(team, battle[1]);
        }
    }

    // ====================================================================
    // 回合
    // ====================================================================
    // 机体行动完毕（状态 3），占它停下的城市；全队行动完毕就结束回合
    private void finishUnit(int team, int slot) {
        // A unit that fell in battle has [0] = -1 and neither acts nor captures.
        if (units[team].slots[slot][0] != -1) {
            units[team].slots[slot][16] = 3;
            takeCity(team, units[team].slots[slot][1], units[team].slots[slot][2]);
        }
        ScreenConfig.phase = PHASE_MAP;
        // The turn ends by itself only when no living unit of the team is still waiting (state 2).
        for (int i = 0; i < units[team].slots.length; i++) {
            if (units[team].slots[i][0] != -1 && units[team].slots[i][16] == 2) {
                return;
            }
        }
        endTurn();
    }

    // 轮到下一支在场的队伍
    public final void endTurn() {
        int team = turnTeam;
        do {
            // Teams rotate in index order; passing the player team counts a new round. With 3
            // teams, player 0 and turnTeam 2, the next team is 0 and turn goes up by one.
            team = (team + 1) % units.length;
            if (team == playerTeam()) {
                turn++;
            }
        } while (inPlay[team] != 1);
        turnTeam = team;
        startTurn();
    }

    private void startTurn() {
        // All of the team's units become able to act again.
        units[turnTeam].markAllWaiting();
        // A team's own music is used when its id is positive; otherwise the stage music plays.
        GameCanvas.currentMusic = script.teamMusic[turnTeam] > 0 ? script.teamMusic[turnTeam] : script.stageMusic;
        playMusic();
        if (teamFlags[turnTeam] == PLAYER) {
            ScreenConfig.phase = PHASE_MAP;
            return;
        }
        // aiSlot -1 and a null plan make updateEnemy start its search at slot 0.
        aiSlot = -1;
        plan = null;
        byte[] spot = planner.chooseReinforcement(turnTeam);
        // spot[0] indexes the team's reinforcement list and spot[2]/spot[3] give the cell; nothing
        // is bought when the planner gives a negative index or row.
        if (spot[0] >= 0 && spot[2] >= 0) {
            buy(turnTeam, reinforcements[turnTeam][spot[0]], spot[2], spot[3]);
        }
        ScreenConfig.phase = PHASE_ENEMY;
    }

    // 电脑：每台机体依次向 ActionPlanner.chooseAction 要计划并执行
    private void updateEnemy() {
        int team = turnTeam;
        // When the plan is used up, the current unit is marked done and the next slot that holds a
        // unit still in state 2 is found.
        if (plan == null || planStep >= plan.length) {
            if (aiSlot >= 0 && units[team].slots[aiSlot][0] != -1) {
                units[team].slots[aiSlot][16] = 3;
            }
            do {
                aiSlot++;
            } while (aiSlot < 30 && (units[team].slots[aiSlot][0] == -1 || units[team].slots[aiSlot][16] != 2));
            // All 30 slots are done, so the turn passes on.
            if (aiSlot >= 30) {
                plan = null;
                endTurn();
                return;
            }
            plan = planner.chooseAction(team, aiSlot);
            planStep = 0;
            mapView.selectCell(units[team].slots[aiSlot][1], units[team].slots[aiSlot][2]);
            // Choosing a plan takes a whole frame; its steps run from the next update on.
            return;
        }
        int[] unit = units[team].slots[aiSlot];
        byte[] step = plan[planStep];
        switch (step[0]) {
            case 0:
                // A move step is checked against the map and skipped when it targets the unit's
                // own cell.
                if (step[1] >= 0 && step[2] >= 0 && step[1] < mapView.rowCount && step[2] < mapView.colCount
                        && (step[1] != unit[1] || step[2] != unit[2])) {
                    // The reachable cells are recomputed from the unit's current cell, so walk's
                    // findPath uses fresh scores.
                    findReachableTiles(unit[1], unit[2], unit[14], 0, 1);
                    if (mapView.openCells[step[1]][step[2]] && unitAt(step[1], step[2]) == null) {
                        // planStep is not advanced here; arrive advances it after the walk.
                        walk(team, aiSlot, step[1], step[2]);
                        return;
                    }
                }
                planStep++;
                return;
            case 1:
                int[] target = {step[2], step[3]};
                // step[1] is the planned weapon and step[2]/step[3] the target team and slot; the
                // plan is used only if that target still exists and is in range.
                int used = units[step[2]].slots[step[3]][0] != -1 && inRange(team, aiSlot, step[1], target) ? step[1] : -1;
                if (used < 0) {
                    // Otherwise the first enemy in reach of any usable weapon is attacked with the
                    // first weapon that reaches it.
                    int[][] near = findTargets(team, aiSlot, -1);
                    if (near.length > 0) {
                        target = near[0];
                        used = firstWeapon(team, aiSlot, target);
                    }
                }
                if (used >= 0) {
                    // planStep moves on in updateResult once the battle is settled.
                    startBattle(team, aiSlot, used, target[0], target[1]);
                    return;
                }
                planStep++;
                return;
            case 2:
            case 3:
            case 4:
                takeCity(team, unit[1], unit[2]);
                planStep++;
                return;
            default:
                // Any other kind ends the plan, so the next frame moves on to the next unit.
                planStep = plan.length;
        }
    }

    private boolean inRange(int team, int slot, int weapon, int[] target) {
        // Recomputes findTargets with the single weapon and checks the target is among its
        // results.
        int[][] found = findTargets(team, slot, weapon);
        return contains(found, found.length, target);
    }

    // 能打到目标的第一件武器
    private int firstWeapon(int team, int slot, int[] target) {
        int[] unit = units[team].slots[slot];
        // Weapons are tried in selectWeapons order, and each try computes a full findTargets.
        byte[] weapons = robotData.selectWeapons(unit[0], unit[7]);
        for (int w = 0; w < weapons.length; w++) {
            if (inRange(team, slot, weapons[w], target)) {
                return weapons[w];
            }
        }
        return -1;
    }

    // ====================================================================
    // 城市、资金与增援
    // ====================================================================
    // 停在别队或中立的城市上就占领它：城市的主人、格子的种类与图像都改过来
    public final void takeCity(int team, int row, int col) {
        int kind = mapView.getTileKind(row, col);
        // Kind 60 cannot be captured, and a kind whose tens digit is the team already belongs to
        // it.
        if (kind == 60 || kind / 10 == team) {
            return;
        }
        // The owner is updated for every city on that cell; a cell that is no city only has its
        // tile changed.
        for (int city = 0; city < cityCells.length; city++) {
            if (cityCells[city][0] == row && cityCells[city][1] == col) {
                cityOwners[city] = (byte) team;
            }
        }
        // The ones digit (sort) is kept and the tens digit becomes the new team: team 0 taking
        // kind 21 makes it 1. Sort 0 uses tileLinks[1], any other sort tileLinks[0].
        int sort = kind % 10;
        mapView.setTileId(row, col, team * 10 + sort);
        mapView.setGridCell(row, col, script.tileLinks[sort == 0 ? 1 : 0][team]);
    }

    private void openShop(int team) {
        int[] list = reinforcements[team];
        // Three images per entry: the pilot picture and map frames 0 and 1 of the robot.
        Image[] cards = new Image[list.length * 3];
        int[] levels = new int[list.length];
        for (int i = 0; i < list.length; i++) {
            cards[i * 3] = loadImage(robotData.pilotImages[list[i]]);
            cards[i * 3 + 1] = images[list[i]][0];
            cards[i * 3 + 2] = images[list[i]][1];
            // Every entry is shown at the current stage number as its level, as buy uses.
            levels[i] = stage;
        }
        menuView = new MenuView(ScreenConfig.SCREEN_WIDTH, ScreenConfig.SCREEN_HEIGHT, ScreenConfig.SCREEN_HEIGHT);
        menuView.setCardData(cards, units[team].buildSummaryRows(weaponData, list), units[team].createStatRows(list, levels));
        ScreenConfig.phase = PHASE_SHOP;
    }

    private void shopKey(int key) {
        // Back leaves the shop, but the key is still passed to the menu.
        if (key == -7) {
            ScreenConfig.phase = PHASE_MAP;
        }
        // A non-negative value returned by the menu is used directly as the robot id.
        int robot = menuView.handleKey(key);
        if (robot >= 0) {
            // The new unit goes on the cursor cell, which is the cell the shop was opened from.
            if (buy(turnTeam, robot, mapView.selectedRow, mapView.selectedCol)) {
                showNotice("\u589E\u63F4\u5DF2\u5230", PHASE_MAP);
            } else {
                // After a failure the notice returns to the shop, whose menuView is still in
                // place.
                showNotice("\u8D44\u91D1\u4E0D\u8DB3", PHASE_SHOP);
            }
        }
    }

    // 在总部 (row, col) 买一台机体：资金减去价格（FrameData.prices），机体下回合才能行动
    public final boolean buy(int team, int robot, int row, int col) {
        int price = robotData.prices[robot];
        // A negative price means the robot is not for sale; a lack of gold or an occupied cell
        // also fails without any change.
        if (price < 0 || gold[team] < price || unitAt(row, col) != null) {
            return false;
        }
        int[] unit = new int[47];
        // The unit's level is the stage number.
        int level = stage;
        unit[0] = robot;
        unit[1] = row;
        unit[2] = col;
        unit[3] = row * TILE;
        unit[4] = col * TILE;
        unit[6] = level;
        unit[7] = level;
        for (int i = 0; i < 6; i++) {
            // Stats 0-5 fill current values [8]-[13] and their maximums [22]-[27] with the same
            // number: level-scaled robot stat plus the weighted base.
            unit[8 + i] = unit[22 + i] = calculator.scaleLevel(robotData.robotStats[robot][i], level, i)
                    + calculator.weightedSum(new int[] {robotData.baseStats[i], level, i});
        }
        unit[14] = unit[28] = robotData.robotStats[robot][6];
        // State 3 keeps the unit from acting until the next startTurn marks the team waiting.
        unit[16] = 3;
        unit[17] = teamFlags[team] == PLAYER ? 0 : 1;
        unit[32] = teamFlags[team] == PLAYER ? 0 : 1;
        unit[45] = unit[46] = robot;
        int slot = units[team].addSlot(unit);
        // Gold is taken only after addSlot succeeds, so a full team costs nothing.
        if (slot < 0) {
            return false;
        }
        gold[team] -= price;
        mapView.setTileFlagIndex(row, col, team, slot);
        return true;
    }

    // ====================================================================
    // 关卡的结束
    // ====================================================================
    // 没有机体的队伍退场；玩家全灭是游戏结束，敌人都退场就过关
    private boolean checkStageEnd() {
        boolean enemies = false;
        int player = playerTeam();
        // A team with no occupied slot drops out, and enemies records whether any team still in
        // play is hostile to the player.
        for (int team = 0; team < units.length; team++) {
            boolean alive = false;
            for (int slot = 0; slot < units[team].slots.length; slot++) {
                alive |= units[team].slots[slot][0] != -1;
            }
            if (!alive) {
                inPlay[team] = 0;
            }
            enemies |= inPlay[team] == 1 && mapView.relations[player][team] == ENEMY;
        }
        // Player wiped out: the notice returns 3, so the next key goes to the main menu.
        if (inPlay[player] != 1) {
            stopMusic();
            showNotice("\u6E38\u620F\u7ED3\u675F", (byte) 3);
            return true;
        }
        if (enemies) {
            return false;
        }
        // The next stage exists when its resource can be opened: after stage 3 that is
        // /10010004.bin; the stream is opened only to test this and is closed at once.
        InputStream next = getClass().getResourceAsStream("/" + (10010000 + stage + 1) + ".bin");
        if (next != null) {
            try {
                next.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            loadStage(stage + 1);
        } else {
            credits = new Credits(ResourceLoader.instance.loadString("/10330000.bin"), 260, ScreenConfig.SCREEN_HEIGHT - 20);
            GameCanvas.currentMusic = canvas.musicDefault;
            playMusic();
            ScreenConfig.phase = PHASE_CREDITS;
        }
        // true tells the caller the phase has already moved on.
        return true;
    }

    private void showNotice(String text, byte back) {
        notice = text;
        noticeReturn = back;
        ScreenConfig.phase = PHASE_NOTICE;
    }

    private void toMainMenu() {
        // Phase 3 is outside the board's phases; from there GameCanvas handles the game.
        GameCanvas.currentMusic = canvas.musicMenu;
        playMusic();
        ScreenConfig.frameDelay = 40;
        ScreenConfig.phase = 3;
    }

    // ====================================================================
    // 存档
    // ====================================================================
    // 记录 1：关卡、回合、轮到的队伍、各队资金与在场、城市的主人；记录 2：各队的机体
    public final void saveGame() {
        saveStore.open(SAVE);
        // The store is recreated, so the state goes into record 1 and the units into record 2.
        saveStore.recreate(SAVE);
        // Layout: [0] stage, [1] turn, [2] turnTeam, then gold for each team, inPlay for each
        // team, then each city's owner.
        int[] state = new int[3 + gold.length + inPlay.length + cityOwners.length];
        state[0] = stage;
        state[1] = turn;
        state[2] = turnTeam;
        System.arraycopy(gold, 0, state, 3, gold.length);
        for (int i = 0; i < inPlay.length; i++) {
            state[3 + gold.length + i] = inPlay[i];
        }
        for (int i = 0; i < cityOwners.length; i++) {
            state[3 + gold.length + inPlay.length + i] = cityOwners[i];
        }
        saveStore.saveInts(state);
        saveStore.saveBoards(units);
        saveStore.close();
    }

    private void loadGame() {
        saveStore.open(SAVE);
        saveStore.recordId = 1;
        int[] state = saveStore.loadInts();
        // loadStage rebuilds the stage from its script; everything saved is then written over it.
        loadStage(state[0]);
        turn = state[1];
        turnTeam = state[2];
        System.arraycopy(state, 3, gold, 0, gold.length);
        for (int i = 0; i < inPlay.length; i++) {
            inPlay[i] = (byte) state[3 + gold.length + i];
        }
        // The stage's starting units are cleared from the map before the saved boards replace
        // them, then the saved units are marked.
        markUnits(false);
        saveStore.open(SAVE);
        saveStore.recordId = 2;
        saveStore.loadBoards(units);
        // The record id goes back to 1, where state records are read first.
        saveStore.recordId = 1;
        markUnits(true);
        for (int city = 0; city < cityOwners.length; city++) {
            int owner = state[3 + gold.length + inPlay.length + city];
            // The tiles were reset by loadStage, so each saved owner is applied again with
            // takeCity; an owner below 0 leaves the city as the script made it.
            if (owner >= 0) {
                takeCity(owner, cityCells[city][0], cityCells[city][1]);
            }
        }
        // This overrides the story phase set by loadStage, so a loaded game skips the story.
        ScreenConfig.phase = teamFlags[turnTeam] == PLAYER ? PHASE_MAP : PHASE_ENEMY;
        GameCanvas.currentMusic = script.stageMusic;
        playMusic();
    }

    // ====================================================================
    // 绘制
    // ====================================================================
    public final void paintBoard(Graphics g) {
        // Full-screen clip, because earlier drawing may have left a smaller one.
        g.setClip(0, 0, ScreenConfig.SCREEN_WIDTH, ScreenConfig.SCREEN_HEIGHT);
        // GameCanvas 画完“没有存档”后也交给这里；按键可能已把画面换回它自己的 0-8
        if (ScreenConfig.phase < PHASE_LOAD) {
            return;
        }
        switch (ScreenConfig.phase) {
            case PHASE_NO_SAVE:
                return;
            case PHASE_LOAD:
                clear(g);
                g.setColor(16777215);
                // Anchor 17 is TOP|HCENTER in MIDP Graphics.
                g.drawString("\u8F7D\u5165\u4E2D", ScreenConfig.SCREEN_WIDTH / 2, ScreenConfig.SCREEN_HEIGHT / 2, 17);
                return;
            case PHASE_STORY:
                clear(g);
                g.setColor(16777215);
                g.drawString(title, ScreenConfig.SCREEN_WIDTH / 2, 40, 17);
                story.draw(g);
                return;
            case PHASE_OVERVIEW:
                clear(g);
                mapView.renderBoard(g);
                return;
            case PHASE_BATTLE:
                clear(g);
                // The battle view is drawn in a 176x220 area centred on the screen; on a 240x320
                // screen that is offset (32, 50). The offset is undone after painting.
                g.translate((ScreenConfig.SCREEN_WIDTH - 176) / 2, (ScreenConfig.SCREEN_HEIGHT - 220) / 2);
                view.paint(g);
                g.translate(-(ScreenConfig.SCREEN_WIDTH - 176) / 2, -(ScreenConfig.SCREEN_HEIGHT - 220) / 2);
                return;
            case PHASE_INFO:
            case PHASE_WEAPON:
            case PHASE_SHOP:
                menuView.paint(g);
                if (ScreenConfig.phase == PHASE_SHOP) {
                    g.setClip(0, 0, ScreenConfig.SCREEN_WIDTH, ScreenConfig.SCREEN_HEIGHT);
                    g.setColor(16776960);
                    // Anchor 24 is TOP|RIGHT, so the gold sits in the top-right corner over the
                    // shop menu.
                    g.drawString("\u8D44\u91D1 " + gold[turnTeam], ScreenConfig.SCREEN_WIDTH - 4, 4, 24);
                }
                return;
            case PHASE_CREDITS:
                clear(g);
                credits.draw(g);
                return;
            default:
                // All other phases draw the map, with overlays that depend on the phase.
                drawMap(g);
        }
    }

    private static void clear(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, ScreenConfig.SCREEN_WIDTH, ScreenConfig.SCREEN_HEIGHT);
    }

    private void drawMap(Graphics g) {
        mapView.drawTiles(g);
        g.setClip(0, 0, ScreenConfig.SCREEN_WIDTH, ScreenConfig.SCREEN_HEIGHT);
        // Moves the origin to map pixel space, so units can draw at their [3]/[4] pixel positions
        // and cells at col * TILE, row * TILE.
        int dx = mapView.offsetX - mapView.scrollCol * TileBoard.tileWidth;
        int dy = mapView.offsetY - mapView.scrollRow * TileBoard.tileHeight;
        g.translate(dx, dy);
        if (ScreenConfig.phase == PHASE_MOVE) {
            g.setColor(0x3060ff);
            for (int r = 0; r < mapView.rowCount; r++) {
                for (int c = 0; c < mapView.colCount; c++) {
                    if (mapView.openCells[r][c]) {
                        // Two nested outlines inside each reachable cell.
                        g.drawRect(c * TILE + 1, r * TILE + 1, TILE - 3, TILE - 3);
                        g.drawRect(c * TILE + 2, r * TILE + 2, TILE - 5, TILE - 5);
                    }
                }
            }
        }
        for (int team = 0; team < units.length; team++) {
            units[team].draw(g, animFrame);
        }
        if (ScreenConfig.phase == PHASE_RESULT && sequence != null) {
            sequence.draw(g);
        }
        // The translation is undone before the cursor and panels, which use screen coordinates.
        g.translate(-dx, -dy);
        g.setClip(0, 0, ScreenConfig.SCREEN_WIDTH, ScreenConfig.SCREEN_HEIGHT);
        // The computer turn and the walk share cursor style 30; other phases pass their own
        // number.
        mapView.drawCursor(g, ScreenConfig.phase == PHASE_ENEMY || ScreenConfig.phase == PHASE_WALK ? 30 : ScreenConfig.phase);
        g.setClip(0, 0, ScreenConfig.SCREEN_WIDTH, ScreenConfig.SCREEN_HEIGHT);
        mapView.drawInfoPanel(g);
        drawStatus(g);
        if (ScreenConfig.phase == PHASE_COMMAND || ScreenConfig.phase == PHASE_ORDERS) {
            // Each entry is 20 pixels tall plus 12 of frame, so 3 entries give a 72-pixel box.
            int h = commands.length * 20 + 12;
            MenuScreen.drawFrame(g, ScreenConfig.SCREEN_WIDTH - 100, 40, 90, h, 0x242a45);
            for (int i = 0; i < commands.length; i++) {
                if (i == commandIndex) {
                    g.setColor(0x555e76);
                    g.fillRect(ScreenConfig.SCREEN_WIDTH - 94, 46 + i * 20, 78, 20);
                }
                g.setColor(16777215);
                g.drawString(commands[i], ScreenConfig.SCREEN_WIDTH - 55, 48 + i * 20, 17);
            }
        } else if (ScreenConfig.phase == PHASE_NOTICE) {
            MenuScreen.drawFrame(g, 0, ScreenConfig.SCREEN_HEIGHT / 2 - 20, ScreenConfig.SCREEN_WIDTH, 40, 3355443);
            g.setColor(16777215);
            g.drawString(notice, ScreenConfig.SCREEN_WIDTH / 2, ScreenConfig.SCREEN_HEIGHT / 2 - 5, 17);
        }
    }

    // 回合、资金，与光标下机体的名字和 HP/EN
    private void drawStatus(Graphics g) {
        g.setColor(3355443);
        g.fillRect(0, ScreenConfig.SCREEN_HEIGHT - 25, ScreenConfig.SCREEN_WIDTH - 65, 24);
        g.setColor(16777215);
        // Shows the unit under the cursor when there is one, otherwise the round, the turn owner
        // and the player's gold.
        int[] unit = unitAt(mapView.selectedRow, mapView.selectedCol);
        if (unit != null) {
            int[] slot = units[unit[0]].slots[unit[1]];
            g.drawString(robotData.pilotNames[slot[45]] + " " + robotData.robotNames[slot[0]], 4, ScreenConfig.SCREEN_HEIGHT - 25, 20);
            // Current HP over maximum HP [22], then current EN.
            g.drawString("HP " + slot[8] + "/" + slot[22] + " EN " + slot[9], 4, ScreenConfig.SCREEN_HEIGHT - 13, 20);
        } else {
            g.drawString("\u7B2C" + turn + "\u56DE\u5408" + (teamFlags[turnTeam] == PLAYER ? "" : " \u654C\u519B"), 4, ScreenConfig.SCREEN_HEIGHT - 25, 20);
            g.drawString("\u8D44\u91D1 " + gold[playerTeam()], 4, ScreenConfig.SCREEN_HEIGHT - 13, 20);
        }
    }

    // ====================================================================
    // 音乐
    // ====================================================================
    public final void playMusic() {
        // The old player is always stopped and closed first, so only one track plays.
        stopMusic();
        // A non-zero first menu toggle means no music is started.
        if (MenuScreen.toggles[0] != 0) {
            return;
        }
        // The track id in GameCanvas.currentMusic names the resource: id 5 plays /5.mid.
        canvas.playMidi("/" + GameCanvas.currentMusic + ".mid");
        try {
            // 音乐放不了时 playMidi 不留播放器
            if (canvas.player != null) {
                canvas.player.start();
            }
        } catch (MediaException e) {
            e.printStackTrace();
        }
    }

    public final void stopMusic() {
        // 已关闭的播放器不能再停
        if (canvas.player == null || canvas.player.getState() == Player.CLOSED) {
            return;
        }
        try {
            // Stopping is followed by close, so the next playMusic always needs a new player from
            // playMidi.
            canvas.player.stop();
        } catch (MediaException e) {
            e.printStackTrace();
        }
        canvas.player.close();
    }
}
