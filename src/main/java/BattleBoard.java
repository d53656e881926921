import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.MediaException;

// ====================================================================
// BattleBoard — 游戏本身：关卡、剧情、地图与回合
// ====================================================================

public final class BattleBoard {
    // ---------- 游戏中的画面（ScreenConfig.phase） ----------
    static final byte PHASE_LOAD     = 9;   // 载入游戏数据与关卡
    static final byte PHASE_STORY    = 10;  // 关卡剧情
    static final byte PHASE_MAP      = 14;  // 地图光标
    static final byte PHASE_OVERVIEW = 15;  // 全地图
    static final byte PHASE_NO_SAVE  = 47;  // GameCanvas 画的“没有存档”

    static final int TILE = 24;             // 地图格子的像素
    static final short EMPTY_CELL = 0xff;   // 格子上没有机体

    public GameCanvas canvas;
    public RecordStoreManager infoPanel;
    public ScriptLoader script;

    // 游戏数据表
    public TileData config;
    public FrameData gameData;
    public ValueCalculator calculator;
    public ActionPlanner planner;

    // 当前关卡
    public int stage;
    public TileBoard mapView;
    public BattleUnit[] units;
    public Image[][] images;
    public ScrollMenu story;
    public String title;
    public byte[] levels;
    public byte[] teamFlags;
    public byte[][] layout;
    public byte[] cityOwners;
    public int[][] reinforcements;
    public int[] gold;

    public int animFrame;
    public int animTick;
    public int heldKey;

    public BattleBoard(GameCanvas canvas) {
        this.canvas = canvas;
        this.infoPanel = new RecordStoreManager();
        this.script = new ScriptLoader(ResourceLoader.instance);
    }

    // ---------- 每帧 ----------
    public final void updateGame() {
        switch (ScreenConfig.phase) {
            case PHASE_LOAD:
                if (config == null) {
                    loadTables();
                }
                loadStage(1);
                return;
            case PHASE_STORY:
                return;
            default:
                if (mapView == null) {
                    return;
                }
                if (heldKey != 0 && (ScreenConfig.phase == PHASE_MAP || ScreenConfig.phase == 31)) {
                    mapView.handleKey(heldKey);
                }
                mapView.update();
                if (++animTick >= 4) {
                    animTick = 0;
                    animFrame = (animFrame + 1) % (images[0].length - 1);
                }
        }
    }

    // 游戏的表：武器、机体与驾驶员、数值、电脑的行动表、查找表
    private void loadTables() {
        config = new TileData();
        script.loadSkills(config, null);
        gameData = new FrameData();
        script.loadCharacters(gameData);
        script.loadKeyTables(null, null, null, null);
        calculator = new ValueCalculator(script.baseBytes, script.baseShorts, script.altBytes, script.altShorts);
        script.loadMapTables(null, null, null);
        planner = new ActionPlanner(this, script.mapTableA, script.mapTableB, script.mapIndex);
        script.loadLookupTables();
    }

    // 关卡：剧情、地图、机体、城市、资金
    public final void loadStage(int id) {
        stage = id;
        script.loadEntity(id);
        script.loadScriptSet(id, templates(), calculator, gameData, script.flags, false);
        script.loadLabel(id);
        title = script.title;
        script.loadFrames(id);
        story = new ScrollMenu(script.frames, script.labels, script.frameIndices, null);

        teamFlags = script.flags;
        levels = new byte[teamFlags.length];
        units = new BattleUnit[teamFlags.length];
        for (int team = 0; team < units.length; team++) {
            levels[team] = (byte) (teamFlags[team] != 0 ? 1 : 0);
            units[team] = new BattleUnit(gameData, calculator, config, this);
            if (team < script.robots.length) {
                for (int slot = 0; slot < units[team].slots.length; slot++) {
                    System.arraycopy(script.robots[team][slot], 0, units[team].slots[slot], 0, 47);
                }
            }
        }
        gold = script.offsets;
        reinforcements = script.lists;
        layout = script.pairs;
        cityOwners = script.types;
        loadSprites();
        buildMap();
        ScreenConfig.phase = PHASE_STORY;
    }

    // 上一关留下的机体，供机体脚本引用
    private int[][][] templates() {
        int[][][] kept = new int[units == null ? 1 : units.length][][];
        for (int team = 0; team < kept.length; team++) {
            kept[team] = units == null ? new int[30][47] : units[team].slots;
        }
        return kept;
    }

    // 每种机体的地图图像，一张五帧
    private void loadSprites() {
        images = new Image[gameData.nameC.length][];
        for (int type = 0; type < images.length; type++) {
            Image sheet = loadImage(gameData.nameC[type]);
            int frames = sheet.getWidth() / TILE;
            images[type] = new Image[frames];
            for (int frame = 0; frame < frames; frame++) {
                images[type][frame] = Image.createImage(sheet, frame * TILE, 0, TILE, TILE, 0);
            }
        }
    }

    private void buildMap() {
        Image[] cursor = new Image[5];
        for (int i = 0; i < cursor.length; i++) {
            cursor[i] = loadImage("/interface/cursor" + i + ".bin");
        }
        Image[] borders = new Image[6];
        for (int i = 0; i < borders.length; i++) {
            borders[i] = loadImage("/interface/border" + i + ".bin");
        }
        Image[] arrows = new Image[4];
        for (int i = 0; i < arrows.length; i++) {
            arrows[i] = loadImage("/interface/arrow" + i + ".bin");
        }
        Image[] panel = new Image[script.spriteIds.length];
        for (int i = 0; i < panel.length; i++) {
            panel[i] = loadImage("/" + script.spriteIds[i] + ".bin");
        }
        int rows = script.mapSize[0];
        int cols = script.mapSize[1];
        int cell = script.smallTileWidth;
        mapView = new TileBoard(script.bigTiles, script.smallTiles, cursor, borders, arrows,
                loadImage("/interface/team.bin"), panel, ScreenConfig.SCREEN_WIDTH, ScreenConfig.SCREEN_HEIGHT,
                rows, cols, script.tileData, script.tileGrid, script.tileExtra, 10, 5, 8,
                Math.min(rows, (ScreenConfig.SCREEN_HEIGHT - 20) / cell), Math.min(cols, (ScreenConfig.SCREEN_WIDTH - 20) / cell),
                null, script.matrix, 0);
        mapView.cellData = new short[rows][cols];
        for (int row = 0; row < rows; row++) {
            for (int col = 0; col < cols; col++) {
                mapView.setTileRaw(row, col, (short) (60 << 8 | EMPTY_CELL));
            }
        }
        for (int city = 0; city < layout.length; city++) {
            mapView.setTileId(layout[city][0], layout[city][1], script.params[city]);
        }
        for (int team = 0; team < units.length; team++) {
            for (int slot = 0; slot < units[team].slots.length; slot++) {
                if (units[team].slots[slot][0] != -1) {
                    mapView.setTileFlagIndex(units[team].slots[slot][1], units[team].slots[slot][2], team, slot);
                }
            }
        }
        mapView.openCells = new boolean[rows][cols];
        mapView.scores = new int[rows * cols];
        mapView.selectCell(0, 0);
    }

    // 从 (row, col) 出发、移动力 move 能到的格子，每格 {row, col}；地形表 [8] 是进入该格的消耗（0 不能进入），
    // 有机体的格子不能进入，除非 throughUnits 为 1；withStart 为 1 时包括出发格。
    // 留下 mapView.openCells 和 scores（剩下的移动力 + 1），findPath 沿着它走回出发格。
    public final int[][] findReachableTiles(int row, int col, int move, int throughUnits, int withStart) {
        int rows = mapView.rowCount;
        int cols = mapView.colCount;
        for (int r = 0; r < rows; r++) {
            for (int c = 0; c < cols; c++) {
                mapView.openCells[r][c] = false;
                mapView.setScore(r, c, 0);
            }
        }
        mapView.setScore(row, col, move + 1);
        mapView.openCells[row][col] = true;
        int count = 1;
        boolean changed = true;
        while (changed) {
            changed = false;
            for (int r = 0; r < rows; r++) {
                for (int c = 0; c < cols; c++) {
                    int left = mapView.scores[r * cols + c];
                    for (int dir = 0; left > 1 && dir < 4; dir++) {
                        int nr = r + (dir == 0 ? -1 : dir == 1 ? 1 : 0);
                        int nc = c + (dir == 2 ? -1 : dir == 3 ? 1 : 0);
                        if (nr < 0 || nc < 0 || nr >= rows || nc >= cols) {
                            continue;
                        }
                        int cost = mapView.getTileStat8(nr, nc);
                        if (cost <= 0 || left - cost < 1 || left - cost <= mapView.scores[nr * cols + nc]
                                || throughUnits == 0 && (mapView.cellData[nr][nc] & EMPTY_CELL) != EMPTY_CELL) {
                            continue;
                        }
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
        int[][] cells = new int[withStart == 1 ? count : count - 1][];
        int next = 0;
        for (int r = 0; r < rows; r++) {
            for (int c = 0; c < cols; c++) {
                if (mapView.openCells[r][c] && (withStart == 1 || r != row || c != col)) {
                    cells[next++] = new int[] {r, c};
                }
            }
        }
        mapView.initPath(move);
        return cells;
    }

    private static Image loadImage(String path) {
        try {
            return ResourceLoader.instance.loadImage(path);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    // ---------- 按键 ----------
    public final void handleKey(int key) {
        switch (ScreenConfig.phase) {
            case PHASE_STORY:
                if (!story.update()) {
                    ScreenConfig.phase = PHASE_MAP;
                    GameCanvas.currentMusic = script.baseImageId;
                    playMusic();
                }
                return;
            case PHASE_MAP:
                if (key == '0') {
                    openOverview();
                    return;
                }
                heldKey = key;
                mapView.handleKey(key);
                return;
            case PHASE_OVERVIEW:
                mapView.handleKey(key);
                if (key == -7) {
                    ScreenConfig.phase = PHASE_MAP;
                }
                return;
        }
    }

    // 全地图：各队机体的位置闪烁
    private void openOverview() {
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

    public final void resetInput() {
        heldKey = 0;
    }

    // ---------- 绘制 ----------
    public final void paintBoard(Graphics g) {
        g.setClip(0, 0, ScreenConfig.SCREEN_WIDTH, ScreenConfig.SCREEN_HEIGHT);
        switch (ScreenConfig.phase) {
            case PHASE_NO_SAVE:
                return;
            case PHASE_LOAD:
                g.setColor(0);
                g.fillRect(0, 0, ScreenConfig.SCREEN_WIDTH, ScreenConfig.SCREEN_HEIGHT);
                g.setColor(16777215);
                g.drawString("\u8F7D\u5165\u4E2D", ScreenConfig.SCREEN_WIDTH / 2, ScreenConfig.SCREEN_HEIGHT / 2, 17);
                return;
            case PHASE_STORY:
                g.setColor(0);
                g.fillRect(0, 0, ScreenConfig.SCREEN_WIDTH, ScreenConfig.SCREEN_HEIGHT);
                g.setColor(16777215);
                g.drawString(title, ScreenConfig.SCREEN_WIDTH / 2, 40, 17);
                story.draw(g);
                return;
            case PHASE_OVERVIEW:
                g.setColor(0);
                g.fillRect(0, 0, ScreenConfig.SCREEN_WIDTH, ScreenConfig.SCREEN_HEIGHT);
                mapView.renderBoard(g);
                return;
            default:
                drawMap(g);
        }
    }

    private void drawMap(Graphics g) {
        mapView.drawTiles(g);
        g.setClip(0, 0, ScreenConfig.SCREEN_WIDTH, ScreenConfig.SCREEN_HEIGHT);
        int dx = mapView.offsetX - mapView.scrollCol * TileBoard.tileWidth;
        int dy = mapView.offsetY - mapView.scrollRow * TileBoard.tileHeight;
        g.translate(dx, dy);
        for (int team = 0; team < units.length; team++) {
            units[team].draw(g, animFrame);
        }
        g.translate(-dx, -dy);
        g.setClip(0, 0, ScreenConfig.SCREEN_WIDTH, ScreenConfig.SCREEN_HEIGHT);
        mapView.drawCursor(g, ScreenConfig.phase);
        mapView.drawInfoPanel(g);
    }

    // ---------- 音乐 ----------
    public final void playMusic() {
        stopMusic();
        if (MenuScreen.toggleStates[0] != 0) {
            return;
        }
        canvas.playMidi("/" + GameCanvas.currentMusic + ".mid");
        try {
            canvas.player.start();
        } catch (MediaException e) {
            e.printStackTrace();
        }
    }

    public final void stopMusic() {
        if (canvas.player == null) {
            return;
        }
        try {
            canvas.player.stop();
        } catch (MediaException e) {
            e.printStackTrace();
        }
        canvas.player.close();
    }
}
