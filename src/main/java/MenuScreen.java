/*
 * Draws and drives the menu screens: a two-row start menu, an options page with two on/off
 * switches, a load-selection page and scrollable text pages, all inside the bevelled panel from
 * drawFrame. handleKey records one direction or select flag and clears inputReady. update then
 * applies that flag according to the static state and clears it. The draw methods read the same
 * cursor, scrollOffset and toggles that the input handlers change. They load images and wrapped
 * text lazily and cache them in fields, checked against loadedId and renderedIndex. wrapText
 * splits text resources into lines, with '^' as a line break and '#' as the end marker.
 */
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MenuScreen{



    //按键状态检测
    public boolean rightPressed = false;
    public boolean leftPressed = false;
    public boolean downPressed = false;
    public boolean upPressed = false;
    public boolean selectPressed = false;
    /**
     * Gate for handleKey: once a key sets a flag this becomes false and later keys are ignored;
     * none of this class's methods set it back to true.
     */
    public boolean inputReady = true;

    //渲染用
    public static Image[] frameImages;
    /**
     * Header image of the current page; loadedId records which one is loaded.
     */
    public Image headImage;
    public Image[] buttonImages;
    public Image[] toggleImages;
    /**
     * Top of the main content panel, stored as a byte, so only values up to 127 keep their sign;
     * the centring formula gives (320-201)/2 + 51 = 110 for a 320-pixel-high screen.
     */
    public byte contentY;
    /**
     * Id of the page whose header and text are loaded; -1 matches no page, so the first draw of
     * any page loads its resources. Options use 24, the load page 25, text pages their imgId.
     */
    public int loadedId = -1;
    /**
     * Cursor value for which drawTextPage last wrapped its text; reset puts -1 here so the text is
     * rebuilt after a state change.
     */
    public int renderedIndex = -1;
    /**
     * First visible body line on text pages and first visible item in state 2; help and about keep
     * it between 0 and maxScroll.
     */
    public byte scrollOffset;
    /**
     * Largest scrollOffset that still fills a text page, computed by drawTextPage when it wraps
     * text.
     */
    public byte maxScroll;
    /**
     * Icon pair for the soft-key corners, loaded once and shared by drawLeftIcon and
     * drawRightIcon.
     */
    public static Image[] sideIcons;

    //状态管理
    static final byte STATE_MAIN      = 0;
    static final byte STATE_STAGE_SEL = 1;
    static final byte STATE_OPTIONS   = 3;
    static final byte STATE_HELP     = 4;
    static final byte STATE_ABOUT      = 5;
    static final byte STATE_LOAD_SEL  = 8;
    /**
     * Current menu state, static so the static drawSoftKeys can read it; the handlers also test
     * raw values 2 and 6, which have no named constant.
     */
    public static byte state;

    //游戏逻辑
    static final byte mainItemCount = 3;
    public String[] itemNames;
    /**
     * Maps a cursor position in STATE_STAGE_SEL to the action handleSelect takes; its length, 5,
     * is also where moveDown wraps back to 0.
     */
    public static byte[] stepTable = {0, 2, 3, 4, 1};
    public byte cursor = 0;
    /**
     * Values edited in state 6: first cycleCount pairs, then three option values starting at index
     * 2*cycleCount.
     */
    public byte[] cycleValues;
    /**
     * On/off switches holding 0 or 1, used directly as indexes into toggleImages; the options page
     * edits entries 0 and 2.
     */
    public static byte[] toggles = {0, 1, 0};
    static final byte CATEGORY_CYCLE = 0;
    static final byte CATEGORY_OPTION = 1;
    /**
     * Chooses which part of cycleValues the cursor edits in state 6: the pairs (CATEGORY_CYCLE) or
     * the three trailing options (CATEGORY_OPTION).
     */
    public byte editCategory;
    /**
     * Number of pairs in cycleValues; it sets both the wrap range of odd entries and where the
     * option entries begin.
     */
    public byte cycleCount;
    public static Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    public byte lineHeight;
    public byte linesPerPage;
    public String[] textLines;

    public MenuScreen() {
        String[][] stageNames = {
            {"战役模式", "遭遇战"},
            {"战役一", "战役二"},
        };
        String[][] cycleOptions = {
            {"玩家", "电脑", "无"},
            {"队伍1", "队伍2", "队伍3", "队伍4"},
            {"死亡模式", "抢旗模式", "夺宝模式"},
            {"5", "10", "15", "20"},
            {"1000", "2000", "3000", "4000"},
        };
        // Line spacing on text pages comes from the shared small system font.
        lineHeight = (byte) font.getHeight();
        // Integer division of 220 pixels of text height; a 14-pixel font gives 15 lines per page.
        linesPerPage = (byte) (220 / lineHeight);
    }

    /**
     * Returns the cursor and scroll position to the top and makes drawTextPage re-wrap its text;
     * handleSelect calls it on each switch into load selection, options, help or about, while
     * state itself is left untouched.
     */
    public final void reset() {
        editCategory = CATEGORY_CYCLE;
        cursor = 0;
        scrollOffset = 0;
        renderedIndex = -1;
        cycleValues = null;
    }

    /**
     * Draws two 24-pixel rows stacked from contentY with a rounded highlight behind the row picked
     * by cursor.
     */
    public final void drawStartMenu(Graphics g) {
        g.setClip(0, 0, ScreenConfig.screenWidth, ScreenConfig.screenHeight);
        contentY = (byte)((ScreenConfig.screenHeight - 21 - 20 - 160) / 2 + 21 + 30);
        drawFrame(g, 0, contentY, ScreenConfig.screenWidth, 24, 0x242a45);
        drawFrame(g, 0, contentY + 24, ScreenConfig.screenWidth, 24, 0x242a45);
        g.setColor(0x555e76);
        // Highlight top is contentY + 4 + 24*cursor, so cursor 0 and 1 line up with the two rows
        // below.
        g.fillRoundRect(44, contentY + 4 + 24 * this.cursor, ScreenConfig.screenHeight / 2,16,2,2);
        g.setColor(0xffffff);
        g.drawString("新的游戏", ScreenConfig.screenWidth / 2, contentY + 20, Graphics.BOTTOM | Graphics.HCENTER);
        g.drawString("读取进度", ScreenConfig.screenWidth / 2, contentY + 20 + 24, Graphics.BOTTOM | Graphics.HCENTER);

    }


    /**
     * Draws the soft-key corner icons for the current state: the right icon in every listed state,
     * the left one in all of them except help (4) and about (5); any other state value draws
     * nothing.
     */
    public static void drawSoftKeys(Graphics g) {
        boolean leftOn;
        switch (state) {
            case 0:
                leftOn = true;
                break;
            case 1:
                leftOn = true;
                break;
            case 4:
                leftOn = false;
                break;
            case 5:
                leftOn = false;
                break;
            case 2:
            case 3:
                leftOn = true;
                break;
            case 6:
                leftOn = true;
                break;
            case 8:
                leftOn = true;
                break;
            default:
                return;
        }

        drawRightIcon(g, false);
        if (leftOn) drawLeftIcon(g, true);
    }

    /**
     * Draws the options page: a header panel, then a 50-pixel panel with two rows 19 pixels apart,
     * each with arrow images at x 105 and 210 and a switch image chosen by toggles. The header and
     * wrapped text reload only when loadedId is not 24; the image arrays load while still null.
     */
    public final void drawOptionScreen(Graphics g) {
        g.setClip(0, 0, ScreenConfig.screenWidth, ScreenConfig.screenHeight);

        drawFrame(g, 0, 0, ScreenConfig.screenWidth, 21, 0x242a45);

        if (loadedId != 24) {
            loadedId = 24;
            try {
                headImage = ResourceLoader.instance.loadImage("/img/head24.bin");
            } catch (IOException e) {
                e.printStackTrace();
            }
            contentY = (byte)((ScreenConfig.screenHeight - 21 - 20 - 160) / 2 + 21 + 30);
            // Row labels come from this text, wrapped at 138 pixels; the second row uses line
            // index 2.
            textLines = wrapText("/img/option.bin", 128+10);
        }
        if (buttonImages == null) {
            buttonImages = new Image[4];
            for (byte i = 0; i < 4; i++) {
                try {
                    buttonImages[i] = ResourceLoader.instance.loadImage("/img/B02-" + (i + 1) + ".bin");
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        if (toggleImages == null) {
            toggleImages = new Image[2];
            try {
                toggleImages[0] = ResourceLoader.instance.loadImage("/img/open.bin");
                toggleImages[1] = ResourceLoader.instance.loadImage("/img/close.bin");
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        g.drawImage(headImage, ScreenConfig.screenWidth / 2, 5, Graphics.HCENTER | Graphics.TOP);

        drawFrame(g, 0, contentY, ScreenConfig.screenWidth, 50, 0x242a45);

        g.setColor(0x555e76);
        // Highlight moves 19 pixels per cursor step, matching the row spacing used below.
        g.fillRoundRect(114, contentY+6+19*cursor, 95,14,3,3);

        g.setColor(0xcccccc);
        for (byte i = 0; i < 2; i++) {
            g.drawImage(buttonImages[0], 105, contentY + 6 + i*19, 0);
            g.drawImage(buttonImages[1], 210, contentY + 6 + i*19, 0);
        }

        g.drawString("背景音乐", 22, contentY+4, 0);
        // toggles value 0 selects the open image and 1 the close image.
        g.drawImage(toggleImages[toggles[0]], 150, contentY+8, 0);
        g.drawString(textLines[2], 22, contentY+4+19, 0);
        g.drawImage(toggleImages[toggles[2]], 150, contentY+8+19, 0);
    }

    public final void drawTextPage(Graphics g, int imgId, String textRes, boolean hasPrevNext) {
        g.setClip(0, 0, ScreenConfig.screenWidth, ScreenConfig.screenHeight);
        drawFrame(g, 0, 0, ScreenConfig.screenWidth, 21, 0x242a45);

        if (loadedId != imgId) {
            loadedId = imgId;
            try {
                headImage = ResourceLoader.instance.loadImage("/img/head" + imgId + ".bin");
            } catch (IOException e) {}
            // Text pages use a fixed panel top of 50 rather than the centred position the other
            // pages compute.
            contentY = 50;
        }
        g.drawImage(headImage, ScreenConfig.screenWidth / 2, 5, Graphics.HCENTER | Graphics.TOP);

        drawFrame(g, 0, contentY, ScreenConfig.screenWidth, 289-59, 0x242a45);

        if (cursor != renderedIndex) {
            renderedIndex = cursor;
            textLines = wrapText("/img/" + textRes + ".bin", 200);
            // maxScroll = max(0, lines - linesPerPage); for example 31 lines at 15 per page gives
            // 16.
            maxScroll = (byte)((textLines.length - linesPerPage >= 0) ? (textLines.length - linesPerPage) : 0);
        }

        if (buttonImages == null) {
            buttonImages = new Image[4];
            for (byte i = 0; i < 4; i++) {
                try {
                    buttonImages[i] = ResourceLoader.instance.loadImage("/img/B02-" + (i + 1) + ".bin");
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        g.setColor(0xffffff);
        g.drawString(textLines[0], ScreenConfig.screenWidth / 2, contentY+4, Graphics.HCENTER | Graphics.TOP);

        if (hasPrevNext) {
            g.drawImage(buttonImages[0], 8, contentY+6, 0);
            g.drawImage(buttonImages[1], 220, contentY+6, 0);
        }

        // Images placed at the top and bottom ends of the scrollbar track drawn below.
        g.drawImage(buttonImages[2], 222, contentY+24, 0);
        g.drawImage(buttonImages[3], 222, contentY+200, 0);

        // 滚动条
        g.setColor(0xcecece);
        g.fillRoundRect(225, contentY+33, 8, 162, 5,5);
        g.setColor(0x242a45);

        // When all lines fit, the thumb fills the whole 160-pixel track.
        if (textLines.length <= linesPerPage) {
            g.fillRoundRect(226, contentY+34, 6, 160, 5,5);
        } else {
            // Thumb top moves by scrollOffset*160/(lines-1) and its height is
            // 160*(linesPerPage-1)/(lines-1); with 31 lines and 15 per page the thumb is 74 pixels
            // tall and its top reaches 85 at scrollOffset 16, ending inside the track.
            g.fillRoundRect(226, contentY+34 + (scrollOffset)*160/(textLines.length-1), 6, 160*(linesPerPage-1)/(textLines.length-1), 5,5);
        }

        g.setColor(0xffffff);
        // The loop stops at linesPerPage + scrollOffset, which stays within textLines only while
        // scrollOffset is at most maxScroll.
        int end = textLines.length > linesPerPage ? linesPerPage+scrollOffset : textLines.length;
        for (byte i = (byte)(1+scrollOffset); i < end; i++) {
            // Body line i goes to row i - 1 - scrollOffset, so the first visible line sits 24
            // pixels below the panel top, under the title.
            g.drawString(textLines[i], 6, contentY+24+(i-1-scrollOffset)*lineHeight, 0);
        }
    }

    /**
     * Splits a text resource into lines no wider than maxWidth pixels in the static font. Width
     * builds up one character at a time: '^' ends a line and is left out, a character that pushes
     * the width past maxWidth begins the next line, and '#' stops the scan. With ample width,
     * "ab^cd" gives "ab" and "cd", but "ab^cd#" gives only "ab", because the text between the last
     * break and '#' is not added. Up to 40 lines fit before an ArrayIndexOutOfBoundsException, and
     * they are copied into an array of the exact count.
     */
    static private String[] wrapText(String resPath, int maxWidth) {
        String text = DialogBox.instance.loadTextResource(resPath);
        char[] chars = text.toLowerCase().toCharArray();
        int textWidth = 0;
        String[] lines = new String[40];
        int lineIndex = 0;
        int lineStart = 0;
        int endIndex = 0;

        for (int i = 0; i < chars.length; i++) {
            // Width is added before the marker checks; '^' then resets it to 0 and '#' ends the
            // loop, so neither carries over.
            textWidth += font.charWidth(text.charAt(i));

            if (text.charAt(i) == '#') break;

            if (text.charAt(i) == '^') {
                lines[lineIndex++] = text.substring(lineStart, i);
                lineStart = i + 1;
                textWidth = 0;
            } else if (textWidth > maxWidth) {
                endIndex = i;
                lines[lineIndex++] = text.substring(lineStart, endIndex);
                lineStart = endIndex;
                // The overflowing character begins the new line, so its width starts the new
                // count.
                textWidth = 0 + font.charWidth(text.charAt(i));
            }
            // 最后一行，末字刚换行时也要
            if (i == chars.length - 1 && textWidth > 0) {
                lines[lineIndex++] = text.substring(lineStart, chars.length);
            }
        }

        // Trims the 40-slot buffer to the number of lines produced.
        String[] result = new String[lineIndex];
        for (int i = 0; i < lineIndex; i++) {
            result[i] = lines[i];
        }
        return result;
    }

    /**
     * Fills the rectangle with fillColor and draws a 4-pixel bevel on each side, with lines black,
     * white, grey and black from the outer edge inward. It then draws the four corner images,
     * anchored so each sits inside its corner. The corner images are loaded once into the static
     * frameImages; a failed load leaves that entry null.
     */
    public static void drawFrame(Graphics g, int x, int y, int width, int height, int fillColor) {
        if (frameImages == null) {
            frameImages = new Image[4];
            for (byte i = 0; i < 4; i++) {
                try {
                    frameImages[i] = ResourceLoader.instance.loadImage("/img/B01-" + (i + 1) + ".bin");
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        g.setColor(fillColor);
        g.fillRect(x, y, width, height);

        g.setColor(0x000000);
        g.drawLine(x + 1, y + 0, x + width - 1, y);

        g.setColor(0xffffff);
        g.drawLine(x + 1, y + 1, x + width - 1, y + 1);

        g.setColor(0x636363);
        g.drawLine(x + 1, y + 2, x + width - 1, y + 2);

        g.setColor(0x000000);
        g.drawLine(x + 1, y + 3, x + width - 1, y + 3);

        g.setColor(0x000000);
        g.drawLine(x, y + height - 4, x + width - 1, y + height - 4);

        g.setColor(0xffffff);
        g.drawLine(x, y + height - 3, x + width - 1, y + height - 3);

        g.setColor(0x636363);
        g.drawLine(x, y + height - 2, x + width - 1, y + height - 2);

        g.setColor(0x000000);
        g.drawLine(x, y + height - 1, x + width - 1, y + height - 1);

        g.setColor(0x000000);
        g.drawLine(x, y, x, y + height - 1);

        g.setColor(0xffffff);
        g.drawLine(x + 1, y, x + 1, y + height - 1);

        g.setColor(0x636363);
        g.drawLine(x + 2, y, x + 2, y + height - 1);

        g.setColor(0x000000);
        g.drawLine(x + 3, y, x + 3, y + height - 1);

        g.setColor(0x000000);
        g.drawLine(x + width - 4, y, x + width - 4, y + height - 1);

        g.setColor(0xffffff);
        g.drawLine(x + width - 3, y, x + width - 3, y + height - 1);

        g.setColor(0x636363);
        g.drawLine(x + width - 2, y, x + width - 2, y + height - 1);

        g.setColor(0x000000);
        g.drawLine(x + width - 1, y, x + width - 1, y + height - 1);

        g.drawImage(frameImages[0], x, y, 0);
        g.drawImage(frameImages[1], x + width, y, Graphics.TOP | Graphics.RIGHT);
        g.drawImage(frameImages[2], x, y + height, Graphics.BOTTOM | Graphics.LEFT);
        g.drawImage(frameImages[3], x + width, y + height, Graphics.BOTTOM | Graphics.RIGHT);
    }
    /**
     * Draws the load page: a 25-pixel row with textLines[cursor] centred between two arrow images,
     * and a 70-pixel panel below with three rows 20 pixels apart, drawn only where titles has an
     * entry. The text is wrapped at 100 pixels when loadedId changes to 25, and the load-selection
     * handlers keep cursor at 0 or 1.
     */
    public final void drawLoadScreen(Graphics g) {
        g.setClip(0, 0, ScreenConfig.screenWidth, ScreenConfig.screenHeight);

        drawFrame(g, 0, 0, ScreenConfig.screenWidth, 21, 0x242a45);

        if (loadedId != 25) {
            loadedId = 25;
            try {
                headImage = ResourceLoader.instance.loadImage("/img/head25.bin");
            } catch (IOException e) {
                e.printStackTrace();
            }
            contentY = (byte)((ScreenConfig.screenHeight - 21 - 20 - 160) / 2 + 21 + 30);
            textLines = wrapText("/img/load.bin", 100);
        }
        if (buttonImages == null) {
            buttonImages = new Image[4];
            for (byte i = 0; i < 4; i++) {
                try {
                    buttonImages[i] = ResourceLoader.instance.loadImage("/img/B02-" + (i + 1) + ".bin");
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        String[] titles = new String[3];


        g.drawImage(headImage, ScreenConfig.screenWidth / 2, 5, Graphics.HCENTER | Graphics.TOP);
        drawFrame(g, 0, contentY, ScreenConfig.screenWidth, 25, 0x242a45);
        g.drawImage(buttonImages[0], 8, contentY+6, 0);
        g.drawImage(buttonImages[1], 160, contentY+6, 0);
        g.drawString(textLines[cursor], 88, contentY+6, Graphics.HCENTER | Graphics.TOP);


        drawFrame(g, 0, contentY+25, ScreenConfig.screenWidth, 70, 0x242a45);

        g.setColor(0xffffff);
        for (byte i = 0; i < 3; i++) {
            // 没有标题的行不画
            if (titles[i] != null) {
                g.drawString(titles[i], 88, contentY + 25 + 7 + i*20, Graphics.HCENTER | Graphics.TOP);
            }
        }
    }

    /**
     * Applies and then clears the key flags that handleKey recorded.
     */
    public final void update() {
        applyPendingInput();
    }

    /**
     * Select is handled before movement and value changes, and every flag is cleared afterwards,
     * so each recorded press acts once.
     */
    private void applyPendingInput() {
        if(selectPressed) handleSelect();
        if(upPressed) moveUp();
        if(downPressed) moveDown();
        if(leftPressed) decreaseValue();
        if(rightPressed) increaseValue();


        rightPressed = false;
        leftPressed = false;
        downPressed = false;
        upPressed = false;
        selectPressed = false;
    }

    /**
     * Maps a key code to at most one flag: LEFT or 4, RIGHT or 6, UP or 2, DOWN or 8, FIRE or 5,
     * and -6, which also selects. Any match clears inputReady, so later keys are dropped until it
     * is true again; -7 only clears inputReady.
     */
    public final void handleKey(int keyCode) {
        if(!inputReady) return;

        if (keyCode == Canvas.LEFT || keyCode == Canvas.KEY_NUM4) {
            leftPressed = true;
            inputReady = false;
        }
        if (keyCode == Canvas.RIGHT || keyCode == Canvas.KEY_NUM6) {
            rightPressed = true;
            inputReady = false;
        }
        if (keyCode == Canvas.UP || keyCode == Canvas.KEY_NUM2) {
            upPressed = true;
            inputReady = false;
        }
        if (keyCode == Canvas.DOWN || keyCode == Canvas.KEY_NUM8) {
            downPressed = true;
            inputReady = false;
        }

        if (keyCode == Canvas.FIRE || keyCode == Canvas.KEY_NUM5) {
            selectPressed = true;
            inputReady = false;
        }
        // 软键
        if (keyCode == -7) {

            inputReady = false;
        }
        if (keyCode == -6) {
            selectPressed = true;
            inputReady = false;
        }
    }

    /**处理选择事件（中心键/拨盘）*/
    private void handleSelect() {
        // Acts only in STATE_STAGE_SEL, where stepTable[cursor] picks the target: 0 load
        // selection, 2 options, 3 help, 4 about, each starting from reset; for example cursor 2
        // reads stepTable[2] = 3 and opens help.
        switch (state) {
            case STATE_STAGE_SEL:
                switch (stepTable[cursor]) {
                    case 0:
                        reset();
                        state = STATE_LOAD_SEL;
                        break;
                    case 2:
                        state = STATE_OPTIONS;
                        reset();
                        break;
                    case 3:
                        state = STATE_HELP;
                        reset();
                        break;
                    case 4:
                        state = STATE_ABOUT;
                        reset();
                        break;
                    case 5:
                        state = STATE_STAGE_SEL;
                        break;
                }
            }
    }

    /**向上移动选择*/
    private void moveUp() {
        // In stage selection the cursor stops at the first entry instead of wrapping.
        switch (state) {
            case STATE_STAGE_SEL:
                cursor--;
                if (cursor == -1) cursor = 0;
                break;
            // In state 2 the cursor stays on the top visible row and the list scrolls up one item,
            // never below 0.
            case 2:
                cursor--;
                if (cursor == -1) {
                    cursor = 0;
                    if (--scrollOffset < 0) scrollOffset = 0;
                }
                break;
            case STATE_OPTIONS:
                cursor--;
                if (cursor == -1) cursor = 1;
                cursor=0;
                break;
            case STATE_HELP:
                // Help and about scroll the text one line up, not below 0.
                if (--scrollOffset < 0) scrollOffset = 0;
                break;
            case STATE_ABOUT:
                if (--scrollOffset < 0) scrollOffset = 0;
                break;
            // In state 6, moving above the first option entry returns to the cycle entries at
            // index 0.
            case 6:
                cursor--;
                if (editCategory == CATEGORY_CYCLE) {
                    if (cursor == -1) cursor = 0;
                } else if (cursor == -1) {
                    cursor = 0;
                    editCategory = CATEGORY_CYCLE;
                }
                break;
            case STATE_LOAD_SEL:
                cursor--;
                // Load selection wraps between its two entries, 0 and 1.
                if (cursor == -1) cursor = 1;
                break;
        }
    }

    /**向下移动选择*/
    private void moveDown() {

        switch (state) {
            case STATE_STAGE_SEL:
                cursor++;
                // Wraps to 0 after the fifth entry, the length of stepTable.
                if (cursor == stepTable.length) cursor = 0;
                break;
            case 2:
                cursor++;
                // The cursor stops at visible row 6 and the list scrolls instead; when
                // scrollOffset + 6 reaches itemNames.length, it is pulled back to length - 7. For
                // example, with 10 items scrolling stops at 3, showing items 3 to 9.
                if (cursor == 7) {
                    cursor = 6;
                    if (++scrollOffset + 6 == itemNames.length) scrollOffset = (byte)(itemNames.length - 7);
                }
                break;
            case STATE_OPTIONS:
                cursor++;
                if (cursor == 2) cursor = 0;
                cursor=1;
                break;
            case STATE_HELP:
                // Scrolling stops at maxScroll, so the last page stays full and the draw loop
                // stays within textLines.
                if (++scrollOffset > maxScroll) scrollOffset = maxScroll;
                break;
            case STATE_ABOUT:
                if (++scrollOffset > maxScroll) scrollOffset = maxScroll;
                break;
            case 6:
                cursor++;
                if (editCategory == CATEGORY_CYCLE) {
                    // Passing the last of the 2*cycleCount cycle entries moves to the option
                    // entries at cursor 0; the option cursor then stops at 2, the last of three.
                    if (cursor == cycleCount * 2) {
                        cursor = 0;
                        editCategory = CATEGORY_OPTION;
                    }
                } else if (cursor == 3) {
                    cursor = 2;
                }
                break;
            case STATE_LOAD_SEL:
                cursor++;
                if (cursor == 2) cursor = 0;
                break;
        }
    }

    /**修改数值向右*/
    private void increaseValue() {

        switch (state) {
            case STATE_MAIN:
                cursor++;
                // Wraps the cursor over the three main items.
                if (cursor == mainItemCount) cursor = 0;
                break;
            case STATE_OPTIONS:
                // Right and left both flip the same switch: row 0 edits toggles[0] and row 1 edits
                // toggles[2].
                switch (cursor) {
                    case 0:
                        if (toggles[0] == 1) {
                            toggles[0] = 0;
                        } else {
                            toggles[0] = 1;
                        }
                        break;
                    case 1:
                        if (toggles[2] == 1) {
                            toggles[2] = 0;
                        } else {
                            toggles[2] = 1;
                        }
                        break;
                }
                break;
            case STATE_HELP:
                // Help cycles through pages 0 to 10 and starts each page at its top; the new
                // cursor also makes drawTextPage re-wrap its text.
                cursor++;
                scrollOffset = 0;
                if (cursor == 11) cursor = 0;
                break;
            case 6:
                // Even cycle entries wrap over 3 values and odd ones over cycleCount. The option
                // entries come after the 2*cycleCount cycle entries, so with cycleCount 2, option
                // cursor 1 edits cycleValues[5], which wraps at 4.
                if (editCategory == CATEGORY_CYCLE) {
                    cycleValues[cursor]++;
                    if (cursor % 2 == 0) {
                        if (cycleValues[cursor] == 3) cycleValues[cursor] = 0;
                    } else {
                        if (cycleValues[cursor] == cycleCount) cycleValues[cursor] = 0;
                    }
                } else {
                    cycleValues[cycleCount * 2 + cursor]++;
                    if (cursor == 0 && cycleValues[cycleCount * 2 + cursor] == 3) cycleValues[cycleCount * 2 + cursor] = 0;
                    if (cursor == 1 && cycleValues[cycleCount * 2 + cursor] == 4) cycleValues[cycleCount * 2 + cursor] = 0;
                    if (cursor == 2 && cycleValues[cycleCount * 2 + cursor] == 4) cycleValues[cycleCount * 2 + cursor] = 0;
                }
                break;
        }
    }

    /**修改数值向左*/
    private void decreaseValue() {

        switch (state) {
            case STATE_MAIN:
                cursor--;
                // Mirrors increaseValue: moving left from the first item wraps to the third.
                if (cursor == -1) cursor = 2;
                break;
            case STATE_OPTIONS:
                switch (cursor) {
                    case 0:
                        if (toggles[0] == 1) {
                            toggles[0] = 0;
                        } else {
                            toggles[0] = 1;
                        }
                        break;
                    case 1:
                        if (toggles[2] == 1) {
                            toggles[2] = 0;
                        } else {
                            toggles[2] = 1;
                        }
                        break;
                }
                break;
            case STATE_HELP:
                cursor--;
                scrollOffset = 0;
                // Moving left from page 0 wraps to page 10, the last of the 11 pages.
                if (cursor == -1) cursor = 10;
                break;
            case 6:
                if (editCategory == CATEGORY_CYCLE) {
                    cycleValues[cursor]--;
                    if (cursor % 2 == 0) {
                        // Each range wraps from -1 to its last value: 2 for even entries,
                        // cycleCount - 1 for odd ones.
                        if (cycleValues[cursor] == -1) cycleValues[cursor] = 2;
                    } else {
                        if (cycleValues[cursor] == -1) cycleValues[cursor] = (byte)(cycleCount - 1);
                    }
                } else {
                    cycleValues[cycleCount * 2 + cursor]--;
                    // Option entries wrap from -1 to 2, 3 and 3, the last values of their 3-, 4-
                    // and 4-value ranges.
                    if (cursor == 0 && cycleValues[cycleCount * 2 + cursor] == -1) cycleValues[cycleCount * 2 + cursor] = 2;
                    if (cursor == 1 && cycleValues[cycleCount * 2 + cursor] == -1) cycleValues[cycleCount * 2 + cursor] = 3;
                    if (cursor == 2 && cycleValues[cycleCount * 2 + cursor] == -1) cycleValues[cycleCount * 2 + cursor] = 3;
                }
                break;
        }
    }


    /**
     * Draws sideIcons[0] when closed is true, else sideIcons[1], 3 pixels in from the bottom-left
     * corner; the pair loads on first use by either icon method.
     */
    private static void drawLeftIcon(Graphics g, boolean closed) {
        if (sideIcons == null) {
            sideIcons = new Image[2];
            try {
                sideIcons[0] = ResourceLoader.instance.loadImage("/10290027.bin");
                sideIcons[1] = ResourceLoader.instance.loadImage("/10290026.bin");
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        g.drawImage(closed ? sideIcons[0] : sideIcons[1], 3, ScreenConfig.screenHeight-3, Graphics.BOTTOM|Graphics.LEFT);
    }

    /**
     * Same icon pair as drawLeftIcon, placed 3 pixels in from the bottom-right corner; open true
     * picks sideIcons[0].
     */
    private static void drawRightIcon(Graphics g, boolean open) {
        if (sideIcons == null) {
            sideIcons = new Image[2];
            try {
                sideIcons[0] = ResourceLoader.instance.loadImage("/10290027.bin");
                sideIcons[1] = ResourceLoader.instance.loadImage("/10290026.bin");
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        g.drawImage(open ? sideIcons[0] : sideIcons[1], ScreenConfig.screenWidth-3, ScreenConfig.screenHeight-3, Graphics.BOTTOM|Graphics.RIGHT);
    }
}
