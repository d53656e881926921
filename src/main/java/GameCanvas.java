/*
 * Runs the game. A thread started by the constructor loops forever: it updates the current screen
 * unless paused, repaints, and sleeps for ScreenConfig.frameDelay milliseconds.
 * ScreenConfig.phase, shared by run, keyPressed, paint, showNotify and hideNotify, selects the
 * screen: 0 and 1 show logos, 2 the intro, 3 the main menu, 4 to 8 menu panels and 52 the resume
 * prompt. Other values are handed to BattleBoard, apart from the no-save notice. Music is a
 * looping MIDI Player. Settings live as a working copy in MenuScreen.toggles and a saved copy in
 * ScreenConfig.savedToggles, and syncSettings copies between the two.
 */
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

// ====================================================================
// GameCanvas — 游戏主画布
// ====================================================================

public final class GameCanvas extends Canvas implements Runnable {
    // ---------- 界面定义 ----------

    public int musicIntro    = MUSIC_INTRO;  // 音乐
    public int musicBattle   = MUSIC_BATTLE;  // 音乐
    public int musicMenu   = MUSIC_MAIN_MENU;  // 音乐
    public int musicDefault  = MUSIC_DEFAULT;  // 音乐

    /**
     * Set by hideNotify and cleared on resume. While it is true, run skips updates but still
     * repaints and sleeps.
     */
    public boolean paused;
    public Thread gameThread;
    
    
    
    
    /**
     * Never returns. A RuntimeException from board.updateGame or repaint is printed and the loop
     * carries on, so one bad tick does not end the thread.
     */
    public void run()
    {
        do
        {
            if(!paused)
            {
            switch(ScreenConfig.phase)
            {
            // The first pass loads the first logo, and each later pass retries while loadImage
            // returns null. Once the logo is loaded, the next pass sets a 2000 ms delay, so the
            // logo stays up for one long sleep before phase 1.
            case 0:
                if(logoImg == null)
                {
                    try
                    {
                        logoImg = loader.loadImage("/img/mobile.bin");
                    }
                    catch(IOException exception)
                    {
                        System.out.println("\u8FD0\u8425\u5546\u6807\u5FD7 \u9519\u8BEF");
                        exception.printStackTrace();
                    }
                } else
                {
                    ScreenConfig.frameDelay = 2000;
                    ScreenConfig.phase = 1;
                    // In phase 1, resumePhase doubles as the logo step: 0 loads the second logo
                    // and 1 finishes.
                    ScreenConfig.resumePhase = 0;
                }
                break;
            case 1:
                if(ScreenConfig.resumePhase == 0)
                {
                    logoImg = null;
                    // Drops the first logo and asks for a collection before the second image is
                    // decoded.
                    System.gc();
                    ScreenConfig.resumePhase = 1;
                    try
                    {
                        logoImg = loader.loadImage("/img/newlogo.bin");
                    }
                    catch(IOException exception)
                    {
                        exception.printStackTrace();
                    }
                } else
                {
                    // The second logo has now been shown for one 2000 ms sleep, so the game moves
                    // to the intro with a 30 ms tick.
                    ScreenConfig.frameDelay = 30;
                    logoImg = null;
                    System.gc();
                    ScreenConfig.phase = 2;
                    // Music starts only when toggles[0] is 0. playMidi leaves player null on
                    // failure, hence the null check before start.
                    if(MenuScreen.toggles[0] == 0)
                        try
                        {
                            // The path is a slash, the track number and .mid, e.g. /10120003.mid
                            // for musicIntro.
                            playMidi((new StringBuffer()).append("/").append(currentMusic).append(".mid").toString());
                            if(player != null)
                                player.start();
                        }
                        catch(MediaException mediaexception)
                        {
                            mediaexception.printStackTrace();
                        }
                }

                
                
                break;
            case 2:
            case 3:
                break;
            case 4:
                menuScreen.update();
                break;
            case 5:
                menuScreen.update();
                break;
            case 6:
                menuScreen.update();
                break;
            case 7:
                menuScreen.update();
                break;
            case 8:
                menuScreen.update();
                break;
            default:
                try
                {
                    board.updateGame();
                }
                catch(RuntimeException runtimeexception)
                {
                    runtimeexception.printStackTrace();
                }
                break;
            }
            }
            try
            {
                repaint();
            }
            catch(RuntimeException exception1)
            {
                exception1.printStackTrace();
            }
            try
            {
                Thread.sleep(ScreenConfig.frameDelay);
            }
            catch(InterruptedException interruptedexception)
            {
                System.out.println("sleep time \u9519\u8BEF");
                interruptedexception.printStackTrace();
            }
        } while(true);
    }
    

    /**
     * Digit keys keep their character codes, so '5' stays 53. Every other code goes through
     * getGameAction, falling back to the raw code when that gives 0 or throws. In the menu phases,
     * confirm is -6, game action FIRE (8) or '5', and -7 backs out.
     */
    public final void keyPressed(int keyCode) {
    	// 透传默认键码
        int key = keyCode;
        
        // ======================================================
        // 键码映射系统
        // ======================================================
        if (key < '0' || key > '9') {
            // 尝试将硬件键码转换为游戏动作码
            try {
                key = this.getGameAction(keyCode);
            } catch (Exception ex) {}
            // 兜底回滚：转换结果为 0 时使用原键码
            if (key == 0) key = keyCode;
        }
        
        // ======================================================
        // 全局主状态机分发 (Global State Machine)
        // ======================================================
        switch (ScreenConfig.phase) {
            case 3:
                // --------------------------------------------------
                // [页面 3]：主界面导航 (MAIN_MENU)
                // --------------------------------------------------
                if (key == '1') {
                    // '1' cycles ScreenConfig.mode through 0 to 5 before the menu sees the key.
                    ScreenConfig.mode++;
                    if (ScreenConfig.mode == 6) {
                        ScreenConfig.mode = 0;
                    }
                }
                
                // The menu's result picks the next screen: 1 gives phase 7, 2 phase 4, 3 phase 5,
                // 4 phase 6, and 5 exits the MIDlet; any other result stays on the menu.
                switch (mainMenu.handleKey(key)) {
                    case 1:
                        ScreenConfig.phase = 7;
                        MenuScreen.state = MenuScreen.STATE_LOAD_SEL;
                        break;
                    case 2:
                        ScreenConfig.phase = 4;
                        MenuScreen.state = MenuScreen.STATE_OPTIONS;
                        break;
                    case 3:
                        ScreenConfig.phase = 5;
                        MenuScreen.state = MenuScreen.STATE_HELP;
                        break;
                    case 4:
                        ScreenConfig.phase = 6;
                        MenuScreen.state = MenuScreen.STATE_ABOUT;
                        break;
                    case 5:
                        GameMIDlet.instance.notifyDestroyed();
                        break;
                }
                
                // Runs after every key on the main menu, whatever the result.
                menuScreen.reset();
                return;

            // --------------------------------------------------
            // [页面 2]：开场画面，任意键进入主菜单
            // --------------------------------------------------
            case 2:
                // Any key leaves the intro for the main menu and sets a 40 ms tick.
                introScene.handleKey(key);
                ScreenConfig.phase = 3;
                ScreenConfig.frameDelay = 40;
                return;

            // --------------------------------------------------
            // [状态组]：Option / Help / About (纯透传与拦截)
            // --------------------------------------------------
            case 4:
                // The panel handles the key first, so the same key may already have changed
                // toggles before the checks below.
                menuScreen.handleKey(key);
                if (key == -7) {
                    ScreenConfig.phase = 3;
                    // Back discards the edits by copying the saved settings over the working
                    // toggles.
                    syncSettings(false);
                    return;
                }
                // updateMusic saves the toggles only when one of them differs from the saved copy.
                if (key == -6 || key == 8 || key == '5') {
                    // 退出设置时同步音乐开关与设置
                    updateMusic();
                    ScreenConfig.phase = 3;
                    return;
                }
                break;

            case 5:
            case 6:
                menuScreen.handleKey(key);
                if (key == -7) {
                    ScreenConfig.phase = 3;
                    return;
                }
                break;

            // --------------------------------------------------
            // [页面 7]：游戏起始画面 (NEW GAME / LOAD)
            // --------------------------------------------------
            case 7:
                menuScreen.handleKey(key);
                
                if (key == -7) {
                    ScreenConfig.phase = 3;
                    return;
                }
                
                if (key == -6 || key == 8 || key == '5') {
                    // Cursor 0 starts a new game at phase 9 with startMode 1 and 16 lives; cursor
                    // 1 tries to open the save store.
                    switch (menuScreen.cursor) {
                        case 0:
                            // 新存档 (New Save)
                            ScreenConfig.phase = 9;
                            ScreenConfig.startMode = 1;
                            ScreenConfig.lives = 16;
                            return;
                            
                        case 1:
                            // 读取存档 (Load Save)
                            int flag = board.saveStore.openExisting("saveLammiro");
                            // A result of 2 from openExisting shows phase 47 instead of starting.
                            // Any other result closes the store and starts phase 9 with startMode
                            // 2.
                            if (flag == 2) {
                                ScreenConfig.phase = 47;
                                return;
                            }
                            
                            board.saveStore.close();
                            ScreenConfig.phase = 9;
                            ScreenConfig.startMode = 2;
                            break;
                    }
                }
                break;

            // --------------------------------------------------
            // [页面 8]：读取存档确认 (LOAD YES/NO)
            // --------------------------------------------------
            case 8:
                menuScreen.handleKey(key);
                
                // Back returns to the start panel and confirm loads with startMode 2; other keys
                // only reach the panel.
                if (key == -7) {
                    ScreenConfig.phase = 7;
                } else if (key == -6 || key == 8 || key == '5') {
                    ScreenConfig.phase = 9;
                    ScreenConfig.startMode = 2;
                }
                break;

            // --------------------------------------------------
            // [各种状态的返回拦截]
            // --------------------------------------------------
            case BattleBoard.PHASE_NO_SAVE:
                // Any key dismisses the notice and returns to the start panel.
                ScreenConfig.phase = 7;
                return;

            // Only -6 leaves the prompt. It restarts music if a player exists and returns to the
            // phase saved by hideNotify; every other key is ignored.
            case 52:
                // 暂停中按下左软键确认，恢复游戏
                if (key == -6) {
                    paused = false;
                    if (board != null && player != null) {
                        board.playMusic();
                    }
                    ScreenConfig.phase = ScreenConfig.resumePhase;
                }
                return;
                
            // --------------------------------------------------
            // [全局穿透]：其余状态交给战斗面板处理
            // --------------------------------------------------
            default:
                // All other phases, battle included, pass keys to the board.
                board.handleKey(key);
                return;
        }
    }

    /**
     * Runs in every phase, not only in battle, so any release clears the board's input state.
     */
    public final void keyReleased(int keyCode) {
        // 仅尝试映射松开的键码，结果未使用
        try {
            this.getGameAction(keyCode);
        } catch(Exception ex) {}
        
        // 重置战斗面板的输入状态
        board.resetInput();
    }
    
    // 顶层绘制
    public final void paint(Graphics g) {
        // 设置默认字体
        g.setFont(font);
        
        // Phases 4 to 7 share one layout: a black fill, the menu background anchored at the
        // screen's bottom-left (36 is LEFT | BOTTOM), the panel, the soft keys, and then
        // inputReady set to true.
        switch (ScreenConfig.phase) {
            case 0:
            case 1:
                // LOGO 入场动画
                drawLogo(g);
                return;
                
            case 2:
                // 开场画面
                introScene.render(g);
                return;
                
            case 3:
                // 主菜单背景显示
                mainMenu.render(g);
                return;
                
            case 4:
                // SOUND OPTION 设置面板
                g.setColor(0);
                g.fillRect(0, 0, ScreenConfig.SCREEN_WIDTH, ScreenConfig.SCREEN_HEIGHT);
                g.drawImage(mainMenu.backgroundImage, 0, ScreenConfig.SCREEN_HEIGHT, 36);
                menuScreen.drawOptionScreen(g);
                MenuScreen.drawSoftKeys(g);
                menuScreen.inputReady = true;
                return;
                
            case 5:
                // HELP 说明书画面
                g.setColor(0);
                g.fillRect(0, 0, ScreenConfig.SCREEN_WIDTH, ScreenConfig.SCREEN_HEIGHT);
                g.drawImage(mainMenu.backgroundImage, 0, ScreenConfig.SCREEN_HEIGHT, 36);
                menuScreen.drawTextPage(g, 22, new StringBuffer("help").append(menuScreen.cursor).toString(), true); // 传入对应的 Help 文本
                MenuScreen.drawSoftKeys(g);
                menuScreen.inputReady = true;
                return;
                
            case 6:
                // ABOUT 关于画面
                g.setColor(0);
                g.fillRect(0, 0, ScreenConfig.SCREEN_WIDTH, ScreenConfig.SCREEN_HEIGHT);
                g.drawImage(mainMenu.backgroundImage, 0, ScreenConfig.SCREEN_HEIGHT, 36);
                menuScreen.drawTextPage(g, 23, "about", false); // 传入 23 与 about 文本
                MenuScreen.drawSoftKeys(g);
                menuScreen.inputReady = true;
                return;
                
            case 7:
                // NEW GAME LOAD GAME 主游戏开始选择面板
                g.setColor(0);
                g.fillRect(0, 0, ScreenConfig.SCREEN_WIDTH, ScreenConfig.SCREEN_HEIGHT);
                g.drawImage(mainMenu.backgroundImage, 0, ScreenConfig.SCREEN_HEIGHT, 36);
                menuScreen.drawStartMenu(g);
                MenuScreen.drawSoftKeys(g);
                menuScreen.inputReady = true;
                return;
                
            case 8:
                // LOAD YES/NO 存档确定面
                menuScreen.drawLoadScreen(g);
                MenuScreen.drawSoftKeys(g);
                menuScreen.inputReady = true;
                return;
                
            // Draws the box and the centred text (17 is HCENTER | TOP), then breaks rather than
            // returns, so board.paintBoard also runs after it.
            case BattleBoard.PHASE_NO_SAVE:
                // 提示没有存档的小窗
                MenuScreen.drawFrame(g, 0, ScreenConfig.SCREEN_HEIGHT / 2 - 20, ScreenConfig.SCREEN_WIDTH, 40, 3355443);
                g.setColor(16777215);
                g.drawString("\u6CA1\u6709\u5B58\u6863", ScreenConfig.SCREEN_WIDTH / 2, ScreenConfig.SCREEN_HEIGHT / 2 - 5, 17);
                break;
                
            case 52:
                // 游戏暂停后的返回确认框
                drawQuitConfirm(g);
                return;
                
            // Any phase not listed, battle phases included, is painted by the board.
            default:
                break;
        }
        
        // 其余状态交给 BattleBoard 绘制
        board.paintBoard(g);
    }
    
    /**
     * Black screen with a centred prompt and a soft-key label at the bottom-left; keyPressed
     * accepts only -6 while it is shown.
     */
    private static void drawQuitConfirm(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, ScreenConfig.SCREEN_WIDTH, ScreenConfig.SCREEN_HEIGHT);
        g.setColor(16777215);
        g.drawString("\u8FD4\u56DE\u6E38\u620F\uFF1F", ScreenConfig.SCREEN_WIDTH / 2, ScreenConfig.SCREEN_HEIGHT / 2, 17);
        g.drawString("\u786E\u5B9A", 1, ScreenConfig.SCREEN_HEIGHT - 2, 36);
    }
    
    /**
     * While hideCount is nonzero, each return shows the resume prompt (phase 52) and waits for -6.
     * Before any hide, it unpauses at once and goes to resumePhase.
     */
    public final void showNotify() {
        byte targetPhase;
        if(hideCount != 0)
            targetPhase = 52;
        else
        {
            paused = false;
            if(board != null && player != null)
                board.playMusic();
            targetPhase = ScreenConfig.resumePhase;
        }
        ScreenConfig.phase = targetPhase;
    }

    /**
     * Pauses updates, stops the music and counts the hide. Because the phase is not saved while
     * the prompt is showing, hiding again from the prompt keeps the phase that was saved earlier.
     */
    public final void hideNotify() {
        paused = true;
        byte pausePhase = 52;
        board.stopMusic();
        // 标志画面里 resumePhase 是标志的步骤，恢复时由它接着放
        if(ScreenConfig.phase != pausePhase && ScreenConfig.phase > 1)
        {
            ScreenConfig.resumePhase = ScreenConfig.phase;
        }
        hideCount++;
    }
    
    /**
     * Shared small system font, set in the constructor and applied by paint.
     */
    public static Font font;
    public Image     logoImg;
    /**
     * Number of hideNotify calls; a nonzero value makes showNotify show the resume prompt.
     */
    public int       hideCount = 0;
    /**
     * Track number of the current music, used to build the MIDI path.
     */
    public static int currentMusic;
    public Player    player;
    public ResourceLoader loader;
    public MenuScreen2   mainMenu;
    public GameScene     introScene;
    public MenuScreen    menuScreen;
    public BattleBoard   board;

    /**
     * Sets lives to 127 and phase 0, builds the screens, and copies the working toggles into the
     * saved copy. The loop thread starts last, so run sees every field set.
     */
    public GameCanvas() {
        this.setFullScreenMode(true);
        ScreenConfig.lives = 127;
        ScreenConfig.phase = 0;
        this.loader = new ResourceLoader();
        this.mainMenu = new MenuScreen2(ScreenConfig.SCREEN_WIDTH, ScreenConfig.SCREEN_HEIGHT);
        this.introScene = new GameScene(ScreenConfig.SCREEN_WIDTH, ScreenConfig.SCREEN_HEIGHT);
        this.menuScreen = new MenuScreen();
        this.board = new BattleBoard(this);
        font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        currentMusic = musicIntro;
        syncSettings(true);
        this.gameThread = new Thread(this);
        this.gameThread.start();
    }
    
    /**
     * Centres the logo (anchor 3 is HCENTER | VCENTER) and draws nothing while it is still
     * loading.
     */
    private void drawLogo(Graphics graphics)
    {
        if(logoImg != null)
            graphics.drawImage(logoImg, ScreenConfig.SCREEN_WIDTH / 2, ScreenConfig.SCREEN_HEIGHT / 2, 3);
    }
    
    // 播放音乐

    private static final int MUSIC_INTRO = 10120003;    // 开始音乐
    private static final int MUSIC_DEFAULT = 10120001;  // 默认音乐
    private static final int MUSIC_MAIN_MENU = 10120002;  // 主菜单音乐
    private static final int MUSIC_BATTLE = 10120007;   // 战斗音乐
    
    /**
     * Replaces player with a new one that is realized, prefetched and set to loop forever but not
     * started, so callers must call start. Any failure, including a missing resource, prints the
     * exception and leaves player null.
     */
    public final void playMidi(String midiPath) {
        try {
            InputStream is = this.getClass().getResourceAsStream(midiPath);
            player = Manager.createPlayer(is, "audio/midi");
            player.realize();
            player.prefetch();       // 预读数据
            player.setLoopCount(-1); // -1 表示无限循环
        } catch (Exception e) {
        	System.out.println("Sound Effect Exception! " + e);
        	// 放不了的音乐不留播放器
        	player = null;
        }
    }
    
    
    /**
     * Compares the first three working toggles with the saved copy. A value of 0 in toggle 0 means
     * music on: a change to 0 builds and starts a player for currentMusic, and a change away
     * stops, deallocates and closes the player if it is playing. Any change then copies the
     * working toggles to the saved copy; with no change, nothing is saved.
     */
    public final void updateMusic() {
        boolean changed = false;

        if (MenuScreen.toggles[0] != ScreenConfig.savedToggles[0]) {
            changed = true;

            if (MenuScreen.toggles[0] == 0) {
            	try {
            		playMidi("/" + currentMusic + ".mid");
    
            		if (player != null) {
            			player.start();
            		}
            	} catch (MediaException e) {
            		e.printStackTrace();
            	}
            } else {              
            	if (player != null && player.getState() == Player.STARTED) { 
            		try {
            			player.stop();
            			player.deallocate(); 
            			player.close();      
            		} catch (MediaException e){
            			e.printStackTrace();
            		}
            	}
            }
        }

        if (MenuScreen.toggles[1] != ScreenConfig.savedToggles[1]) {
            changed = true;
        }

        if (MenuScreen.toggles[2] != ScreenConfig.savedToggles[2]) {
            changed = true;
        }

        if (changed) {
            syncSettings(true);
        }
    }

    
    // ---------- 设置状态同步 ----------
    public static void syncSettings(boolean fromToggles) {
        // true copies the working toggles to the saved copy, and false restores the working
        // toggles from it. Both directions copy toggles.length entries, so savedToggles must be at
        // least that long.
        if (fromToggles) {
            System.arraycopy(MenuScreen.toggles, 0,
                    ScreenConfig.savedToggles, 0,
                    MenuScreen.toggles.length);
        } else {
            System.arraycopy(ScreenConfig.savedToggles, 0,
                    MenuScreen.toggles, 0,
                    MenuScreen.toggles.length);
        }
    }
}
