import java.lang.reflect.Field;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;

import org.junit.After;
import org.junit.Before;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * Starts MainPro in MicroEmulator's headless host as its player starts it and drives the running
 * game loop with key presses.
 */
public abstract class GameHarness {
    static final int UP = 50, LEFT = 52, RIGHT = 54, DOWN = 56, FIVE = 53, THREE = 51;
    static final int STAR = 42, HASH = 35, ZERO = 48, NINE = 57, SOFT_LEFT = -6, SOFT_RIGHT = -7;

    protected MainPro midlet;
    protected GameCanvas game;

    interface Condition {
        boolean met() throws Exception;
    }

    @Before
    public void launch() throws Exception {
        start(new String[] { "--rms", "memory", "--appclassloader", "system", "MainPro" });
    }

    /**
     * The game loop only ends through exitRequested, which is static, so it is cleared before
     * each start in this one test JVM; the host must not exit the JVM when the MIDlet ends.
     */
    protected void start(String[] args) throws Exception {
        setField(GameCanvas.class, null, "exitRequested", false);
        Object before = MIDletBridge.getCurrentMIDlet();
        if (args != null) {
            Headless.main(args);
        } else {
            MIDletBridge.getMicroEmulator().getClass().getMethod("initMIDlet", boolean.class).invoke(MIDletBridge.getMicroEmulator(), true);
        }
        setField(MIDletBridge.getMicroEmulator().getClass(), MIDletBridge.getMicroEmulator(), "exitOnMIDletDestroy", false);
        waitFor(() -> MIDletBridge.getCurrentMIDlet() != before && MIDletBridge.getCurrentMIDlet() instanceof MainPro
                && Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent() instanceof GameCanvas);
        midlet = (MainPro) MIDletBridge.getCurrentMIDlet();
        game = (GameCanvas) Display.getDisplay(midlet).getCurrent();
        waitFor(() -> scene() == 1);
    }

    /**
     * The host ends the MIDlet as on the phone's exit, which stops the game loop.
     */
    @After
    public void quit() throws Exception {
        if (MIDletBridge.getCurrentMIDlet() == midlet) {
            midlet.notifyDestroyed();
        }
        waitFor(() -> MIDletBridge.getCurrentMIDlet() != midlet);
        Thread.sleep(100);
    }

    static Object get(Object owner, String name) throws Exception {
        Class<?> type = owner instanceof Class ? (Class<?>) owner : owner.getClass();
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner instanceof Class ? null : owner);
    }

    static int getInt(Object owner, String name) throws Exception {
        return ((Number) get(owner, name)).intValue();
    }

    static void setField(Class<?> type, Object owner, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(owner, value);
    }

    int scene() throws Exception {
        return getInt(GameCanvas.class, "scene");
    }

    StageScreen stage() throws Exception {
        return (StageScreen) get(game, "gameSession");
    }

    static void waitFor(Condition condition) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.met()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            Thread.sleep(20);
        }
    }

    /**
     * One press, released at once, then waits until the loop has taken it and finished the frame
     * that handled it.
     */
    void press(int... codes) throws Exception {
        for (int code : codes) {
            game.keyPressed(code);
            game.keyReleased(code);
            waitFor(() -> getInt(game, "pendingKey") == 0);
            long frame = (Long) get(game, "lastFrameTime");
            waitFor(() -> (Long) get(game, "lastFrameTime") != frame || (Boolean) get(GameCanvas.class, "exitRequested"));
            Thread.sleep(40);
        }
    }

    /**
     * From the title: any key, the menu, then entry 0 (new game) and the loading screen.
     */
    void newGame() throws Exception {
        toMenu();
        press(FIVE);
        waitFor(() -> scene() == 3);
    }

    void toMenu() throws Exception {
        press(FIVE);
        waitFor(() -> scene() == 2);
    }

    /**
     * New game, with the intro story paged through.
     */
    void play() throws Exception {
        newGame();
        assertTrue(stage().phase == 1);
        while (stage().phase == 1) {
            press(FIVE);
        }
    }

    /**
     * Hides the game, which shows the pause screen, and waits until the loop has run two frames
     * in it, so that nothing of the scene before runs any more.
     */
    void pause() throws Exception {
        game.hideNotify();
        long frame = (Long) get(game, "lastFrameTime");
        waitFor(() -> (Long) get(game, "lastFrameTime") > frame + 60);
    }

    /**
     * One press in a stage, then waits until the player stands idle again, closing any line that
     * the move brought up.
     */
    void step(int code) throws Exception {
        press(code);
        waitFor(() -> Player2.state == 0 || Player2.state == 6 || Player2.state == 8 || stage().phase != 2);
        while (stage().phase == 3) {
            press(FIVE);
        }
        waitFor(() -> Player2.state == 0 || Player2.state == 6 || Player2.state == 8 || stage().phase != 2);
    }

    /**
     * The screen as the game paints it now, one ARGB value a pixel.
     */
    int[] screen() {
        Image image = Image.createImage(240, 320);
        game.paint(image.getGraphics());
        int[] rgb = new int[240 * 320];
        image.getRGB(rgb, 0, 240, 0, 0, 240, 320);
        for (int i = 0; i < rgb.length; i++) {
            rgb[i] &= 0xFFFFFF;
        }
        return rgb;
    }

    static int tile(int col, int row) {
        return row * 12 + col;
    }
}
