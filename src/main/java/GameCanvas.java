/*
 * Runs the game's single canvas: a thread started from showNotify loops, takes the one key press
 * that keyPressed left under the object lock, steps the logic of the current scene, then repaints
 * and waits out the rest of a 30 ms frame, while paint draws whatever that scene shows. A static
 * scene number selects among title (1), main menu (2), stage play (3), stage panel (5), pause
 * notice (8) and loading (9); changeScene loads or frees images, resets that scene's sub-state and
 * switches the number. init must run before the thread's first frame, since the loop relies on the
 * banner and loading screen it creates. Player progress lives in the save fields, packed into a
 * 13-byte record by saveData and unpacked by loadData.
 */
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

public final class GameCanvas extends Canvas implements Runnable {
    private MainPro midlet;

    /**
     * Current scene id read by run and paint each frame; changeScene, enterLevelSelect,
     * pauseScreen and the end of loading all set it directly.
     */
    private static int scene = 0;

    /**
     * Set on exit; run checks it after each frame and leaves its loop.
     */
    private static boolean exitRequested = false;

    /**
     * Guards startThread so repeated showNotify calls start only one game thread; the constructor
     * resets it to false.
     */
    private static boolean threadStarted = false;

    /**
     * Graphics of the paint call in progress, kept static so paintMenuPanel, paintMapScreen and
     * paintGameScreen can draw without a parameter; only meaningful during paint.
     */
    public static Graphics graphics;

    private Font font;

    /**
     * Last press as an internal code (1 up, 2 left, 3 down, 4 right, 5 fire or 5, 6 and 7 from key
     * codes -6 and -7, 9 star, 10 pound, 11 zero, 12 nine); run takes and clears it once per
     * frame.
     */
    private int pendingKey;

    /**
     * Scene to return to from the pause notice, stored by changeScene(8) from its mode argument.
     */
    private int lastScene;

    /**
     * Title sub-state: 0 waits for a key, 1 plays the bar animation before the main menu.
     */
    private int menuState;

    /**
     * Cycles 0 to 3, one step per frame; changeScene(1) sets it to 100 so the next frame wraps it
     * to 0.
     */
    private static int frameCounter;

    /**
     * Main-menu item 0 to 6, indexing cursorPositions and the highlight strip row drawn in paint.
     */
    private int cursor;

    private int[][] cursorPositions;

    /**
     * Main-menu overlay: 0 the item list, 1 a paged text, 2 the sound option, 9 exit confirmation.
     */
    private int dialogState;

    private String startHint;

    private String altHint;

    private String[] dialogTexts;

    /**
     * Stage panel sub-state in scene 5: 0 sliding in, 1 item choice, 2 paged help, 3
     * return-to-menu confirmation, 4 level number entry.
     */
    private int subMode;

    /**
     * Persisted progress, written by saveData and filled by loadData; a record whose saveMode is 0
     * makes loadData report no save.
     */
    public int saveMode;

    public int saveScore;

    public int saveHealth;

    public int saveGold;

    public int saveLevel;

    public int saveExp;

    public int saveTurns;

    /**
     * Direction still held during active play (scene 3, phase 2); run repeats it on frames with no
     * new press, and keyReleased or changeScene clear it.
     */
    private int heldKey;

    /**
     * Minimum frame length in milliseconds.
     */
    private static int frameDelay = 30;

    /**
     * End time of the previous frame; 0 before the first frame so no sleep happens then.
     */
    private long lastFrameTime = 0;

    private LoadingScreen loadingScreen;

    private String title;

    /**
     * Sound option marker, 1 on and 0 off; paint shifts the marker 52 px per step.
     */
    private int selection;

    private String[] menuLabels;

    /**
     * When true, keyPressed drops every key and the pause notice shows the tap hint instead of the
     * key hint.
     */
    private boolean useAltHint;

    /**
     * Panel item 0 to 4, indexing spriteRects and spritePos.
     */
    private int spriteIndex;

    private TextPager menu;

    private StageScreen gameSession;

    private UrlOpener loader;

    /**
     * Panel top, animated from -200 to 40 while subMode is 0.
     */
    private int panelY;

    private int panelX;

    /**
     * Source rectangles {x, y, width, height} in image slot 1 for the highlighted panel item, one
     * row per spriteIndex.
     */
    private int[][] spriteRects = {
            { 0, 0, 95, 19 },
            { 95, 0, 94, 19 },
            { 189, 0, 50, 19 },
            { 239, 0, 94, 19 },
            { 333, 0, 118, 19 } };

    /**
     * Offsets from the panel origin of each highlighted item; row 5 is where the sound icon sits.
     */
    private int[][] spritePos;

    /**
     * Progress through the hidden key sequences tracked in playStage.
     */
    private int clickStep;

    /**
     * Stage number typed in subMode 4; it keeps its value between visits.
     */
    private int levelInput;

    public boolean ready;

    public int speed;

    public GameCanvas(MainPro midlet) {
        // Screen spots for the main-menu highlight, one per cursor value 0 to 6.
        this.cursorPositions = new int[][] {
                { 128, 79 },
                { 130, 113 },
                { 137, 147 },
                { 132, 184 },
                { 117, 218 },
                { 129, 247 },
                { 132, 281 } };
        this.startHint = "按5键继续";
        this.altHint = "点击屏幕继续";
        this.dialogTexts = new String[] { "您确认退出吗？", "是", "否", "确认返回主菜单吗？" };
        this.menuLabels = new String[] { "冒险手册", "关于信息", "选项" };
        this.spritePos = new int[][] {
                { 33, 44 },
                { 31, 77 },
                { 48, 109 },
                { 31, 142 },
                { 22, 171 },
                { 101, 109 } };
        threadStarted = false;
        this.midlet = midlet;
        this.useAltHint = hasPointerEvents();
        this.useAltHint = false;
        InputStream stream = null;
        try {
            // Loads glyph data for PicFont from the JAR resource; a failure is printed and
            // construction carries on.
            stream = "".getClass().getResourceAsStream("/font.zkd");
            PicFont.instance = new PicFont();
            PicFont.instance.load(stream);
            stream.close();
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            try {
                stream.close();
            } catch (Exception ignored) {
            }
        }
        this.loader = new UrlOpener(this.midlet);
        setFullScreenMode(true);
        // The screen size is fixed at 240 by 320 instead of being read from the canvas.
        Screen.width = 240;
        Screen.height = 320;
        this.font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        this.font.getHeight();
        this.font.stringWidth("测");
        // Effect and music singletons are created here, before any scene code reaches them through
        // their static instance fields.
        DialogBox.initStatic();
        Effects.instance = new Effects();
        Sparkle.instance = new Sparkle();
        BarAnimation.instance = new BarAnimation();
        MusicPlayer.createInstance();
        this.ready = false;
        this.speed = 2;
    }

    /**
     * Synchronized with run's read, so a new press overwrites any press not yet consumed; only the
     * latest press before a frame survives.
     */
    protected final synchronized void keyPressed(int keyCode) {
        if (this.useAltHint) {
            return;
        }
        // On the title screen any key becomes 5, so it always reaches menuStart as a press.
        if (scene == 1 && this.menuState == 0) {
            this.pendingKey = 5;
        } else if (keyCode == -6) {
            this.pendingKey = 6;
        } else if (keyCode == -7) {
            this.pendingKey = 7;
        } else {
            switch (keyCode) {
                case KEY_NUM0:
                    this.pendingKey = 11;
                    return;
                case KEY_NUM1:
                    this.pendingKey = 15;
                    return;
                case KEY_NUM2:
                    this.pendingKey = 1;
                    // During active play the direction also becomes heldKey, so movement continues
                    // while the key stays down.
                    if (scene == 3 && gameSession.phase == 2) {
                        this.heldKey = 1;
                    }
                    return;
                case KEY_NUM3:
                    this.pendingKey = 18;
                    return;
                case KEY_NUM4:
                    this.pendingKey = 2;
                    if (scene == 3 && gameSession.phase == 2) {
                        this.heldKey = 2;
                    }
                    return;
                case KEY_NUM5:
                    this.pendingKey = 5;
                    return;
                case KEY_NUM6:
                    this.pendingKey = 4;
                    if (scene == 3 && gameSession.phase == 2) {
                        this.heldKey = 4;
                    }
                    return;
                case KEY_STAR:
                    this.pendingKey = 9;
                    return;
                case KEY_NUM8:
                    this.pendingKey = 3;
                    if (scene == 3 && gameSession.phase == 2) {
                        this.heldKey = 3;
                    }
                    return;
                case KEY_NUM9:
                    this.pendingKey = 12;
                    return;
                case KEY_POUND:
                    this.pendingKey = 10;
                    return;
                default:
                    // Keys with no code of their own fall back to game actions.
                    int gameAction = getGameAction(keyCode);
                    switch (gameAction) {
                        case DOWN:
                            this.pendingKey = 3;
                            if (scene == 3 && gameSession.phase == 2) {
                                this.heldKey = 3;
                            }
                            return;
                        case RIGHT:
                            this.pendingKey = 4;
                            if (scene == 3 && gameSession.phase == 2) {
                                this.heldKey = 4;
                            }
                            return;
                        case UP:
                            this.pendingKey = 1;
                            if (scene == 3 && gameSession.phase == 2) {
                                this.heldKey = 1;
                            }
                            return;
                        case LEFT:
                            this.pendingKey = 2;
                            if (scene == 3 && gameSession.phase == 2) {
                                this.heldKey = 2;
                            }
                            return;
                        case FIRE:
                            this.pendingKey = 5;
                            return;
                    }
            }
        }
    }

    /**
     * Any release stops the repeated direction, even if another direction key is still down.
     */
    protected final synchronized void keyReleased(int keyCode) {
        this.heldKey = 0;
    }

    /**
     * Must run before the game thread: loads shared images 10 to 19 into slots 80 to 89 (slot 88
     * skipped), creates the banner and loading screen the loop uses, reads the save, then enters
     * the title scene. Always returns true.
     */
    public final boolean init() {
        int i;
        for (i = 0; i < 10; ++i) {
            if (i != 8) {
                ImageBank.loadImage(i + 80, i + 10);
            }
        }
        Particles.init(80);
        Banner.instance = new Banner();
        this.loadingScreen = new LoadingScreen(this);
        // Reading the save here fills the save fields with stored progress before any menu choice.
        this.loadData(0);
        this.changeScene(1, true, 0, 0);
        this.menu = new TextPager();
        return true;
    }

    /**
     * Each pass takes one key, advances the current scene, repaints and waits for the paint, then
     * sleeps out the frame; an exception inside a pass is dropped and the loop goes on until
     * exitRequested is set.
     */
    @Override
    public final void run() {
        int key = 0;
        while (true) {
            // A press is consumed exactly once. It is zeroed here so the next frame sees no key
            // unless a new press arrives, under the lock that keyPressed holds, so that no press
            // is lost between the read and the zeroing.
            synchronized (this) {
                key = this.pendingKey;
                this.pendingKey = 0;
            }
            // With no new press a held direction is fed in again, giving continuous movement
            // during play.
            if (this.heldKey > 0 && key == 0) {
                key = this.heldKey;
            }
            Banner.instance.update();
            try {
                if (GameCanvas.frameCounter < 3) {
                    ++GameCanvas.frameCounter;
                } else {
                    GameCanvas.frameCounter = 0;
                }
                switch (GameCanvas.scene) {
                    case 1: {
                        this.menuStart(key);
                        break;
                    }
                    case 3: {
                        this.playStage(key);
                        break;
                    }
                    case 5: {
                        this.stagePanel(key);
                        break;
                    }
                    // When loading ends the scene jumps straight to the id the loading screen
                    // holds, without going through changeScene.
                    case 9: {
                        this.loadingScreen.update();
                        if (this.loadingScreen.isFinished()) {
                            LoadingScreen.release();
                            GameCanvas.scene = LoadingScreen.sceneId;
                        }
                        break;
                    }
                    case 8: {
                        this.pauseScreen(key);
                        break;
                    }
                    case 2: {
                        this.mainMenuScreen(key);
                        break;
                    }
                }
                // serviceRepaints waits for paint to finish, so scene logic and drawing never
                // overlap.
                repaint();
                serviceRepaints();
                // Example: a frame that took 12 ms sleeps 18 ms; one that took over 30 ms goes
                // straight to the next.
                if (this.lastFrameTime != 0) {
                    long elapsed = System.currentTimeMillis() - this.lastFrameTime;
                    if (elapsed < frameDelay) {
                        Thread.sleep(frameDelay - elapsed);
                    }
                }
                this.lastFrameTime = System.currentTimeMillis();
                if (!MusicPlayer.playing && !MusicPlayer.musicEnabled) {
                    switch (GameCanvas.scene) {
                        case 1:
                        case 2: {
                            MusicPlayer.instance.play(2, true, false);
                            break;
                        }
                    }
                }
                // The stage panel and pause notice are silent, so playback is stopped there
                // whenever it is running.
                if (MusicPlayer.playing) {
                    switch (GameCanvas.scene) {
                        case 5:
                        case 8: {
                            MusicPlayer.instance.stopPlayback();
                            break;
                        }
                    }
                }
            } catch (Exception e) {
            }
            if (!GameCanvas.exitRequested) {
                continue;
            }
            break;
        }
    }

    /**
     * Any press starts the bar animation over the full screen; once it reports finished, the main
     * menu is loaded.
     */
    private void menuStart(int key) {
        switch (this.menuState) {
            case 0: {
                if (key > 0) {
                    BarAnimation.instance.setup(0, 0, 0, Screen.width, Screen.height, 18);
                    this.menuState = 1;
                }
                break;
            }
            case 1: {
                if (BarAnimation.instance.isFinished()) {
                    this.changeScene(2, true, 0, 0);
                } else {
                    BarAnimation.instance.step();
                }
                break;
            }
        }
    }

    /**
     * With dialogState 0 this moves the cursor and acts on 5 or 6; each other state handles its
     * overlay and returns to 0.
     */
    private void mainMenuScreen(int key) {
        if (this.dialogState == 0) {
            switch (key) {
                // Left and up both move up; moving past either end wraps, e.g. up from 0 goes to
                // 6.
                case 2:
                case 1:
                    if (this.cursor > 0) {
                        --this.cursor;
                    } else {
                        this.cursor = 6;
                    }
                    break;
                case 3:
                    if (this.cursor < 6) {
                        ++this.cursor;
                    } else {
                        this.cursor = 0;
                    }
                    break;
                case 5:
                case 6:
                    switch (this.cursor) {
                        // Items 0 and 1 both go through the loading screen, with param 0 or 1.
                        case 0: {
                            this.changeScene(9, true, 3, 0);
                            break;
                        }
                        case 1: {
                            this.changeScene(9, true, 3, 1);
                            break;
                        }
                        case 2: {
                            // The opener runs on its own thread, so the game loop keeps going.
                            new Thread(this.loader).start();
                            break;
                        }
                        case 3: {
                            this.dialogState = 1;
                            this.selection = 0;
                            this.title = this.menuLabels[0];
                            this.menu.setLayout(4, 40, Screen.width - 8, Screen.height - 50, 50);
                            this.menu.reset();
                            // The help page is table entries 0 and 1 joined with "& &", paginated
                            // before it is shown.
                            this.menu.setText(TextPager.textTable[0] + "& &" + TextPager.textTable[1]);
                            this.menu.paginate();
                            break;
                        }
                        case 4: {
                            this.dialogState = 2;
                            // The marker starts on the current music state.
                            if (MusicPlayer.musicEnabled) {
                                this.selection = 1;
                            } else {
                                this.selection = 0;
                            }
                            break;
                        }
                        case 5: {
                            this.dialogState = 1;
                            this.title = this.menuLabels[1];
                            this.menu.setLayout(4, 40, Screen.width - 8, Screen.height - 50, 50);
                            this.menu.reset();
                            this.menu.setTextIndex(2);
                            this.menu.paginate();
                            break;
                        }
                        case 6: {
                            this.dialogState = 9;
                            break;
                        }
                    }
            }
        } else if (this.dialogState == 9) {
            // In the exit confirmation 6 quits and 7 goes back; other keys do nothing.
            if (key == 7) {
                this.dialogState = 0;
            } else if (key == 6) {
                GameCanvas.exitRequested = true;
                this.midlet.notifyDestroyed();
            }
        } else if (this.dialogState == 2) {
            switch (key) {
                // Right turns music and sound on, left turns both off; 5, 6 or 7 close the dialog.
                case 4: {
                    this.selection = 1;
                    MusicPlayer.instance.setMusicEnabled(true);
                    MusicPlayer.setSoundEnabled(true);
                    break;
                }
                case 2: {
                    this.selection = 0;
                    MusicPlayer.instance.setMusicEnabled(false);
                    MusicPlayer.setSoundEnabled(false);
                    break;
                }
                case 5:
                case 6:
                case 7: {
                    this.dialogState = 0;
                    break;
                }
            }
        } else if (this.dialogState == 1) {
            switch (key) {
                case 5:
                case 6:
                case 7: {
                    this.dialogState = 0;
                    this.menu.clearText();
                    break;
                }
                case 3: {
                    this.menu.nextPage();
                    break;
                }
                case 1: {
                    this.menu.prevPage();
                    break;
                }
            }
        }
    }

    /**
     * Scene 5 logic; each subMode handles its own keys, and most exits go back to play through
     * enterLevelSelect.
     */
    private void stagePanel(int key) {
        if (this.subMode == 0) {
            // Slides 30 px per frame from -200: -170, -140 and so on reach 40 after 8 frames, and
            // the next frame switches to item choice. Returning here with panelY already 40
            // switches on the very next frame.
            if (this.panelY < 40) {
                this.panelY += 30;
            } else {
                this.subMode = 1;
            }
        } else if (this.subMode == 1) {
            switch (key) {
                case 1:
                    if (this.spriteIndex > 0) {
                        --this.spriteIndex;
                    } else {
                        this.spriteIndex = 4;
                    }
                    break;
                case 3:
                    if (this.spriteIndex < 4) {
                        ++this.spriteIndex;
                    } else {
                        this.spriteIndex = 0;
                    }
                    break;
                case 5:
                    // 0 resumes play; 1 frees the stage and reloads through the loading screen; 2
                    // flips music and sound; 3 shows help; 4 asks whether to return to the main
                    // menu.
                    switch (this.spriteIndex) {
                        case 0: {
                            GameCanvas.enterLevelSelect();
                            break;
                        }
                        case 1: {
                            GameCanvas.enterLevelSelect();
                            this.gameSession.unloadStage();
                            this.gameSession = null;
                            this.changeScene(9, true, 3, this.saveMode == 1 ? 0 : 1);
                            break;
                        }
                        case 2: {
                            // Each flag is inverted on its own, so they stay in step only if they
                            // started equal.
                            MusicPlayer.instance.setMusicEnabled(MusicPlayer.musicEnabled ? false : true);
                            MusicPlayer.setSoundEnabled(MusicPlayer.soundEnabled ? false : true);
                            break;
                        }
                        case 3: {
                            this.subMode = 2;
                            this.title = this.menuLabels[0];
                            this.menu.setLayout(4, 40, Screen.width - 8, Screen.height - 50, 50);
                            this.menu.reset();
                            this.menu.setText(TextPager.textTable[3] + "& &" + TextPager.textTable[1]);
                            this.menu.paginate();
                            break;
                        }
                        case 4: {
                            this.subMode = 3;
                            break;
                        }
                    }
                    break;
                // 7 resumes play directly.
                case 7: {
                    GameCanvas.enterLevelSelect();
                }
            }
        } else if (this.subMode == 3) {
            switch (key) {
                // 6 confirms leaving: the stage is freed and the main menu loaded; 7 goes back to
                // subMode 0, which moves on to item choice at once since the panel is already
                // down.
                case 6: {
                    this.spriteIndex = 3;
                    this.gameSession.unloadStage();
                    this.gameSession = null;
                    this.changeScene(2, true, 0, 0);
                    break;
                }
                case 7: {
                    this.subMode = 0;
                    break;
                }
            }
        } else if (this.subMode == 2) {
            switch (key) {
                case 3: {
                    this.menu.nextPage();
                    break;
                }
                case 1: {
                    this.menu.prevPage();
                    break;
                }
                case 5:
                case 6:
                case 7: {
                    this.subMode = 0;
                    this.menu.clearText();
                    break;
                }
            }
        } else if (this.subMode == 4) {
            Banner.instance.update();
            switch (key) {
                // Left and right step by 1, up and down by 10; left stops at 0 and up applies only
                // above 10, so up never yields 0.
                case 2: {
                    if (this.levelInput > 0) {
                        --this.levelInput;
                    }
                    break;
                }
                case 4: {
                    ++this.levelInput;
                    break;
                }
                case 1: {
                    if (this.levelInput > 10) {
                        this.levelInput -= 10;
                    }
                    break;
                }
                case 3: {
                    this.levelInput += 10;
                    break;
                }
                case 5: {
                    // Accepted only when 0 < number < waveTable.length; e.g. with 12 entries, 11
                    // loads and 12 shows the error banner.
                    if (this.levelInput > 0 && this.levelInput < this.gameSession.waveTable.length) {
                        this.gameSession.clearStage();
                        this.changeScene(9, true, 3, 3);
                    } else {
                        Banner.instance.showMessage("请输入正确关卡编号", 0, false);
                    }
                    break;
                }
                // 6 or 7 leaves entry and resumes play.
                case 6:
                case 7: {
                    GameCanvas.enterLevelSelect();
                    break;
                }
            }
        }
    }

    /**
     * On 5 it returns to the scene saved in lastScene; a stage that was paused in active play
     * (phase 2) opens the stage panel instead of going straight back into play.
     */
    private void pauseScreen(int key) {
        if (key == 5) {
            switch (this.lastScene) {
                case 6:
                case 5: {
                    GameCanvas.scene = this.lastScene;
                    break;
                }
                // When the phase is not 2, this case falls through to default and resumes the
                // stage scene.
                case 3: {
                    if (this.gameSession.phase == 2) {
                        this.changeScene(5, true, 0, 0);
                        break;
                    }
                }
                default: {
                    GameCanvas.scene = this.lastScene;
                    break;
                }
            }
        }
    }

    /**
     * Goes back to stage play with the existing session and frees image slots 0 to 5, where the
     * panel images were loaded.
     */
    private static void enterLevelSelect() {
        GameCanvas.scene = 3;
        int i;
        for (i = 0; i < 6; ++i) {
            ImageBank.unloadImage(i);
        }
    }

    /**
     * Tracks hidden sequences, opens the panel on 7 during active play, else passes the key to the
     * session and reacts to its phase.
     */
    private void playStage(int key) {
        // hidden key sequences: *#09# finishes the stage, *#90# toggles godMode, *#00# opens level entry
        if (key == 9) {
            // Steps: star sets 1, pound then 2; from 2, zero gives 3 and nine gives 5; from 3,
            // nine gives 4 and zero gives 7; from 5, zero gives 6; a final pound acts on 4, 6 or
            // 7. Any key outside these four resets to 0.
            this.clickStep = 1;
        } else if (key == 10) {
            if (this.clickStep == 1) {
                this.clickStep = 2;
            }
            if (this.clickStep == 4) {
                this.clickStep = 0;
                this.gameSession.finishStage();
                return;
            } else if (this.clickStep == 6) {
                this.gameSession.godMode = !this.gameSession.godMode;
                this.clickStep = 0;
                return;
            } else if (this.clickStep == 7) {
                // Mode 1 skips loading the panel images; subMode is set after changeScene because
                // that call resets it to 0.
                this.changeScene(5, true, 1, 0);
                this.subMode = 4;
                this.clickStep = 0;
                return;
            }
        } else if (key == 11) {
            if (this.clickStep == 2) {
                this.clickStep = 3;
                // This return keeps this zero from reaching the session; the other sequence steps
                // without a return still pass their key on.
                return;
            } else if (this.clickStep == 5) {
                this.clickStep = 6;
            } else if (this.clickStep == 3) {
                this.clickStep = 7;
            }
        } else if (key == 12) {
            if (this.clickStep == 3) {
                this.clickStep = 4;
            }
            if (this.clickStep == 2) {
                this.clickStep = 5;
            }
        } else if (key > 0) {
            this.clickStep = 0;
        }
        // 7 during active play opens the stage panel.
        if (key == 7 && this.gameSession.phase == 2) {
            this.changeScene(5, true, 0, 0);
        } else {
            this.gameSession.updateState(key);
            // Phase 6 clears the stage and reloads through the loading screen with param 2; phases
            // 11 and 13 free the stage and return to the main menu.
            switch (this.gameSession.phase) {
                case 6: {
                    this.gameSession.clearStage();
                    this.changeScene(9, true, 3, 2);
                    break;
                }
                case 11:
                case 13: {
                    this.gameSession.unloadStage();
                    this.gameSession = null;
                    this.changeScene(2, true, 0, 0);
                    break;
                }
            }
        }
    }

    /**
     * Draws the title centered in yellow over black, the pager text, then page arrows taken from
     * image 85 as 7 by 7 regions, x 0 for previous and x 7 for next.
     */
    private void paintMenuPanel() {
        ImageBank.clearScreen(GameCanvas.graphics, 0, 0, 0);
        GameCanvas.graphics.setColor(255, 255, 0);
        GameCanvas.graphics.drawString(this.title, (Screen.width - this.font.stringWidth(this.title)) / 2, 5, 0);
        this.menu.draw(GameCanvas.graphics);
        if (this.menu.hasNextPage() && this.menu.hasPrevPage()) {
            // With both arrows they sit 20 px apart around the center, at x 110 and 130 on a 240
            // px screen; a single arrow sits at 116.
            ImageBank.drawRegionAligned(GameCanvas.graphics, 85, 0, 0, 7, 7, 0, (Screen.width - 20) / 2, Screen.height - 11, 0);
            ImageBank.drawRegionAligned(GameCanvas.graphics, 85, 0, 7, 7, 7, 0, (Screen.width - 20) / 2 + 20, Screen.height - 11, 0);
            return;
        }
        if (this.menu.hasPrevPage()) {
            ImageBank.drawRegionAligned(GameCanvas.graphics, 85, 0, 0, 7, 7, 0, (Screen.width - 7) / 2, Screen.height - 11, 0);
        }
        if (this.menu.hasNextPage()) {
            ImageBank.drawRegionAligned(GameCanvas.graphics, 85, 0, 7, 7, 7, 0, (Screen.width - 7) / 2, Screen.height - 11, 0);
        }
    }

    /**
     * Draws the stage underneath, then the panel pieces from image slot 0, all offset by panelX
     * and panelY so the whole panel moves during the slide.
     */
    private void paintMapScreen() {
        this.paintGameScreen();
        ImageBank.drawRegionAligned(GameCanvas.graphics, 0, 0, 0, 137, 162, 0, this.panelX + 9, this.panelY + 30, 0);
        ImageBank.drawRegionAligned(GameCanvas.graphics, 0, 0, 162, 60, 30, 0, this.panelX + 30, this.panelY, 0);
        ImageBank.drawRegionAligned(GameCanvas.graphics, 0, 60, 163, 10, 11, 0, this.panelX, this.panelY + 48, 0);
        ImageBank.drawRegionAligned(GameCanvas.graphics, 0, 60, 176, 18, 16, 0, this.panelX, this.panelY + 193, 0);
        ImageBank.drawRegionAligned(GameCanvas.graphics, 0, 78, 179, 21, 12, 0, this.panelX + 18, this.panelY + 192, 0);
        ImageBank.drawRegionAligned(GameCanvas.graphics, 0, 72, 164, 4, 9, 0, this.panelX + 146, this.panelY + 128, 0);
        ImageBank.drawRegionAligned(GameCanvas.graphics, 0, 77, 162, 22, 16, 0, this.panelX + 112, this.panelY + 14, 0);
        ImageBank.drawRegionAligned(GameCanvas.graphics, 0, 100, 181, 15, 11, 0, this.panelX + 97, this.panelY + 19, 0);
        ImageBank.drawRegionAligned(GameCanvas.graphics, 0, 111, 162, 7, 20, 0, this.panelX + 146, this.panelY + 78, 0);
        ImageBank.drawRegionAligned(GameCanvas.graphics, 0, 119, 163, 12, 19, 0, this.panelX + 146, this.panelY + 98, 0);
        ImageBank.drawRegionAligned(GameCanvas.graphics, 0, 104, 166, 2, 7, 0, this.panelX + 8, this.panelY + 131, 0);
        ImageBank.drawRegionAligned(GameCanvas.graphics, 0, 120, 182, 8, 10, 0, this.panelX + 146, this.panelY + 164, 0);
        ImageBank.drawRegionAligned(GameCanvas.graphics, 1, this.spriteRects[this.spriteIndex][0], this.spriteRects[this.spriteIndex][1],
                this.spriteRects[this.spriteIndex][2], this.spriteRects[this.spriteIndex][3], 0, this.panelX + this.spritePos[this.spriteIndex][0],
                this.panelY + this.spritePos[this.spriteIndex][1], 0);
        // The sound icon comes from slot 2, shifted 22 px in the source when music is on; while
        // item 2 is selected, slot 3 is drawn over it one pixel lower.
        ImageBank.drawRegionAligned(GameCanvas.graphics, 2, 22 * (MusicPlayer.musicEnabled ? 1 : 0), 0, 22, 16, 0, this.panelX + this.spritePos[5][0],
                this.panelY + this.spritePos[5][1], 0);
        if (this.spriteIndex == 2) {
            ImageBank.drawRegionAligned(GameCanvas.graphics, 3, 22 * (MusicPlayer.musicEnabled ? 1 : 0), 0, 22, 16, 0, this.panelX + this.spritePos[5][0],
                    this.panelY + this.spritePos[5][1] + 1, 0);
        }
    }

    /**
     * Prepares a scene and, when apply is true, makes it current; mode and param mean different
     * things for each scene. Exceptions during preparation are printed and the scene is still
     * switched.
     */
    public final void changeScene(int newScene, boolean apply, int mode, int param) {
        int i;
        // A held direction must not carry into the new scene.
        this.heldKey = 0;
        try {
            switch (newScene) {
                case 1: {
                    this.menuState = 0;
                    // 100 is not below 3, so the next frame resets it to 0.
                    GameCanvas.frameCounter = 100;
                    for (i = 0; i < 2; ++i) {
                        ImageBank.loadImage(i, i + 1);
                    }
                    break;
                }
                case 3: {
                    switch (mode) {
                        case 0: {
                            // Mode 0, new game: frees slots 0 to 9, sets default progress and
                            // starts a fresh session.
                            for (i = 0; i < 10; ++i) {
                                ImageBank.unloadImage(i);
                            }
                            this.resetSaveDefaults();
                            this.gameSession = new StageScreen(this);
                            this.gameSession.startStage(0);
                            break;
                        }
                        case 1: {
                            // Mode 1: rereads the save into a fresh session, and falls back to
                            // defaults when the stored mode is 0.
                            for (i = 0; i < 6; ++i) {
                                ImageBank.unloadImage(i);
                            }
                            this.loadData(0);
                            this.gameSession = new StageScreen(this);
                            if (this.saveMode == 0) {
                                this.resetSaveDefaults();
                            }
                            this.gameSession.startStage(0);
                            break;
                        }
                        case 3: {
                            // Mode 3: the typed level number is stored in saveMode and the
                            // existing session starts that stage, so gameSession must already
                            // exist.
                            this.saveMode = this.levelInput;
                            this.gameSession.startStage(this.levelInput);
                            break;
                        }
                        case 2: {
                            // Mode 2 calls startStage(0) on the existing session.
                            this.gameSession.startStage(0);
                            break;
                        }
                    }
                    break;
                }
                case 2: {
                    // Main menu: frees slots 0 to 5, loads images 3 to 5 into slots 0 to 2, and
                    // resets to the item list at its first entry.
                    for (i = 0; i < 6; ++i) {
                        ImageBank.unloadImage(i);
                    }
                    for (i = 0; i < 3; ++i) {
                        ImageBank.loadImage(i, i + 3);
                    }
                    this.dialogState = 0;
                    this.cursor = 0;
                    break;
                }
                case 9: {
                    MusicPlayer.instance.stopPlayback();
                    this.loadingScreen.start((byte) mode, param);
                    break;
                }
                case 5: {
                    MusicPlayer.instance.stopPlayback();
                    // Mode 0 loads images 25 to 28 into slots 0 to 3 for the panel; the
                    // level-entry path passes 1 and draws only text.
                    if (mode == 0) {
                        for (i = 0; i < 4; ++i) {
                            ImageBank.loadImage(i, i + 25);
                        }
                    }
                    this.subMode = 0;
                    this.panelY = -200;
                    // Centers the 159 px panel: (240 - 159) / 2 = 40.
                    this.panelX = (Screen.width - 159) / 2;
                    this.spriteIndex = 0;
                    break;
                }
                case 8: {
                    // No break follows, but this is the last case, so control simply leaves the
                    // switch.
                    this.lastScene = mode;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (apply) {
            GameCanvas.scene = newScene;
        }
    }

    /**
     * Packs progress little-endian into the first 13 bytes of a 21-byte record: mode 1 byte, score
     * 3, health 1, gold 2, level 2, exp 3, turns 1; the rest stay 0. Bits beyond each width are
     * dropped, e.g. score 70000 (0x011170) is stored as 0x70, 0x11, 0x01.
     */
    public final boolean saveData(int index) {
        byte[] data = new byte[21];
        data[0] = (byte) this.saveMode;
        data[1] = (byte) this.saveScore;
        data[2] = (byte) (this.saveScore >> 8);
        data[3] = (byte) (this.saveScore >> 16);
        data[4] = (byte) this.saveHealth;
        data[5] = (byte) this.saveGold;
        data[6] = (byte) (this.saveGold >> 8);
        data[7] = (byte) this.saveLevel;
        data[8] = (byte) (this.saveLevel >> 8);
        data[9] = (byte) this.saveExp;
        data[10] = (byte) (this.saveExp >> 8);
        data[11] = (byte) (this.saveExp >> 16);
        data[12] = (byte) this.saveTurns;
        return RecordStoreUtil.saveRecord("kmzgzys", data);
    }

    /**
     * Starting progress for a new game; the nonzero saveMode is what loadData accepts as a save.
     */
    private void resetSaveDefaults() {
        this.saveMode = 1;
        this.saveScore = 0;
        this.saveHealth = 5;
        this.saveGold = 0;
        this.saveLevel = 3;
        this.saveExp = 0;
        this.saveTurns = 0;
    }

    /**
     * Reverses saveData. Returns false with no field changed when no record exists; a mode byte of
     * 0 sets saveMode to 0 and returns false, leaving the other fields as they were.
     */
    private boolean loadData(int index) {
        byte[] data = RecordStoreUtil.loadRecord("kmzgzys");
        if (data == null) {
            return false;
        }
        this.saveMode = data[0] & 255;
        if (this.saveMode == 0) {
            return false;
        }
        // Masking with 255 undoes Java's signed bytes: a stored 0x90 would otherwise add -112
        // instead of 144.
        this.saveScore = data[1] & 255;
        this.saveScore += (data[2] & 255) << 8;
        this.saveScore += (data[3] & 255) << 16;
        this.saveHealth = data[4] & 255;
        this.saveGold = data[5] & 255;
        this.saveGold += (data[6] & 255) << 8;
        this.saveLevel = data[7] & 255;
        this.saveLevel += (data[8] & 255) << 8;
        this.saveExp = data[9] & 255;
        this.saveExp += (data[10] & 255) << 8;
        this.saveExp += (data[11] & 255) << 16;
        this.saveTurns = data[12] & 255;
        return true;
    }

    /**
     * Draws the current scene from the state the loop last set; the Graphics is stored first
     * because the helper painters read the static field. Errors are printed and leave the frame
     * partly drawn.
     */
    protected final void paint(Graphics g) {
        try {
            GameCanvas.graphics = g;
            g.setFont(this.font);
            // Forces a collection when fewer than 250000 bytes are free.
            if (Runtime.getRuntime().freeMemory() < 250000) {
                System.gc();
            }
            switch (GameCanvas.scene) {
                case 1: {
                    switch (this.menuState) {
                        case 0: {
                            // (Screen.height - 320) / 2 centers a 320 px image vertically; with
                            // height 320 it is 0.
                            ImageBank.drawAnchored(g, 0, 0, (Screen.height - 320) / 2, 0);
                            ImageBank.drawAnchored(g, 1, Screen.width / 2, Screen.height - 2, Graphics.BOTTOM | Graphics.HCENTER);
                            break;
                        }
                        case 1: {
                            ImageBank.drawAnchored(g, 0, 0, (Screen.height - 320) / 2, 0);
                            BarAnimation.instance.paint(g);
                            break;
                        }
                    }
                    break;
                }
                case 2: {
                    switch (this.dialogState) {
                        case 0: {
                            ImageBank.drawAnchored(g, 0, 0, 0, 0);
                            // The highlight is row cursor of a 91 by 22 strip in slot 1, e.g.
                            // cursor 3 takes source y 66 and is drawn at (132, 184).
                            ImageBank.drawRegionAligned(g, 1, 0, 22 * this.cursor, 91, 22, 0, this.cursorPositions[this.cursor][0], this.cursorPositions[this.cursor][1], 0);
                            break;
                        }
                        case 1: {
                            this.paintMenuPanel();
                            break;
                        }
                        case 2: {
                            g.setColor(0);
                            g.fillRect(0, 0, Screen.width, Screen.height);
                            int x = (Screen.width - ImageBank.getImageWidth(2)) / 2;
                            int y = (Screen.height - ImageBank.getImageHeight(2)) / 2;
                            ImageBank.drawAnchored(g, 2, x, y, 0);
                            // The marker lands at x + 112 for off and x + 164 for on.
                            ImageBank.drawRegionAligned(g, 83, 88, 24, 31, 15, 0, x + 112 + this.selection * 52, y + 67, 0);
                            break;
                        }
                        case 9: {
                            g.setColor(0);
                            g.fillRect(0, 0, Screen.width, Screen.height);
                            g.setColor(255, 255, 255);
                            // Question centered, yes label at bottom left and no at bottom right,
                            // matching keys 6 and 7 in mainMenuScreen.
                            g.drawString(this.dialogTexts[0], (Screen.width - this.font.stringWidth(this.dialogTexts[0])) / 2, (Screen.height - this.font.getHeight()) / 2, 0);
                            g.drawString(this.dialogTexts[1], 1, Screen.height - this.font.getHeight() - 2, 0);
                            g.drawString(this.dialogTexts[2], Screen.width - this.font.stringWidth(this.dialogTexts[2]) - 1, Screen.height - this.font.getHeight() - 2, 0);
                            break;
                        }
                    }
                    break;
                }
                case 8: {
                    ImageBank.fillScreen(g, 0);
                    g.setColor(255, 255, 255);
                    // The key hint asks for the 5 key, which is the key pauseScreen waits for.
                    if (this.useAltHint) {
                        g.drawString(this.altHint, (Screen.width - this.font.stringWidth(this.altHint)) / 2, Screen.height / 2, 0);
                    } else {
                        g.drawString(this.startHint, (Screen.width - this.font.stringWidth(this.startHint)) / 2, Screen.height / 2, 0);
                    }
                    break;
                }
                case 3: {
                    this.paintGameScreen();
                    break;
                }
                case 5: {
                    switch (this.subMode) {
                        case 0:
                        case 1: {
                            this.paintMapScreen();
                            break;
                        }
                        case 2: {
                            this.paintMenuPanel();
                            break;
                        }
                        case 3: {
                            g.setColor(0);
                            g.fillRect(0, 0, Screen.width, Screen.height);
                            g.setColor(255, 255, 255);
                            g.drawString(this.dialogTexts[3], (Screen.width - this.font.stringWidth(this.dialogTexts[3])) / 2, (Screen.height - this.font.getHeight()) / 2, 0);
                            g.drawString(this.dialogTexts[1], 1, Screen.height - this.font.getHeight() - 2, 0);
                            g.drawString(this.dialogTexts[2], Screen.width - this.font.stringWidth(this.dialogTexts[2]) - 1, Screen.height - this.font.getHeight() - 2, 0);
                            break;
                        }
                        case 4: {
                            g.setColor(0);
                            g.fillRect(0, 0, Screen.width, Screen.height);
                            g.setColor(255, 255, 255);
                            // Level entry shows the typed number and any banner message, such as
                            // the range error from stagePanel.
                            g.drawString("请输入地图编号：" + String.valueOf(this.levelInput), 20, 30, 0);
                            Banner.instance.paint(g, this.font);
                            break;
                        }
                    }
                    break;
                }
                case 9: {
                    this.loadingScreen.paint(g, this.font);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            System.out.println("paint error=" + e.toString());
        }
    }

    /**
     * Saves the current scene as the one to resume; the scene 8 check keeps a repeated call from
     * storing 8 as that scene.
     */
    public final void showPauseScreen() {
        if (GameCanvas.scene != 8) {
            MusicPlayer.instance.stopPlayback();
            this.heldKey = 0;
            this.changeScene(8, true, GameCanvas.scene, 0);
        }
    }

    /**
     * Setting the flag ends run's loop after its current frame.
     */
    public final void exitGame() {
        GameCanvas.exitRequested = true;
        this.midlet.notifyDestroyed();
    }

    /**
     * Losing the display pauses the game.
     */
    @Override
    protected final void hideNotify() {
        this.showPauseScreen();
    }

    /**
     * Gaining the display starts the loop thread if it is not running yet.
     */
    @Override
    protected final void showNotify() {
        this.startThread();
    }

    public final void startThread() {
        if (!threadStarted) {
            threadStarted = true;
            new Thread(this).start();
        }
    }

    /**
     * Draws the session and then the banner over it; needs a loaded gameSession, as in scenes 3
     * and 5.
     */
    private void paintGameScreen() {
        this.gameSession.render(GameCanvas.graphics);
        Banner.instance.paint(GameCanvas.graphics, this.font);
    }
}
