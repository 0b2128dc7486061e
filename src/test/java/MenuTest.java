/*
 * Drives the title (scene 1), the main menu (scene 2) and the menu's dialogs with key presses,
 * checking GameCanvas's private fields by reflection. The cursor runs over seven entries and
 * wraps; the presses here show 0 as new game, 2 as the entry that hands a link to the phone, 3
 * help, 4 sound, 5 about and 6 exit. Dialogs are told apart by dialogState: 0 none, 1 a text page,
 * 2 sound, 9 exit confirmation. Hiding or pausing the MIDlet switches to scene 8, and FIVE returns
 * to the scene that was left.
 */
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.ui.Message;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

/**
 * The title, the main menu and its entries, outside any stage.
 */
public class MenuTest extends GameHarness {

    @Test
    public void launchHandsOverAndTitleWaitsForAKey() throws Exception {
        // Half a second without input must leave the title waiting in scene 1, menuState 0, after
        // the MIDlet reports started.
        Thread.sleep(500);
        assertTrue(midlet.started);
        assertEquals(1, scene());
        assertEquals(0, getInt(game, "menuState"));
    }

    @Test
    public void anyKeyRunsTheWipeThenTheMenuWithMusic() throws Exception {
        // Any key, SOFT_RIGHT here, starts the wipe: menuState becomes 1 while the scene is still
        // the title; the menu then opens on entry 0 with track 2.
        press(SOFT_RIGHT);
        assertEquals(1, getInt(game, "menuState"));
        assertEquals(1, scene());
        waitFor(() -> scene() == 2);
        assertEquals(0, getInt(game, "cursor"));
        waitFor(() -> getInt(MusicPlayer.instance, "currentTrack") == 2);
    }

    @Test
    public void highlightWrapsAtBothEnds() throws Exception {
        toMenu();
        // UP from entry 0 wraps to 6 and DOWN from 6 back to 0; LEFT moves like UP, taking entry 2
        // to 1.
        press(UP);
        assertEquals(6, getInt(game, "cursor"));
        press(DOWN);
        assertEquals(0, getInt(game, "cursor"));
        press(DOWN, DOWN);
        assertEquals(2, getInt(game, "cursor"));
        press(LEFT);
        assertEquals(1, getInt(game, "cursor"));
    }

    @Test
    public void moreGamesHandsTheLinkToThePhone() throws Exception {
        List<String> messages = new ArrayList<String>();
        // Emulator messages are collected so the link handed to the phone can be seen; the menu
        // stays open in scene 2.
        Message.addListener((level, title, text, error) -> messages.add(text));
        toMenu();
        press(DOWN, DOWN, FIVE);
        waitFor(() -> messages.toString().contains("http://wap.portal.example/gamecms/go/jpgd"));
        assertEquals(2, scene());
    }

    @Test
    public void helpPagesAndGoesBack() throws Exception {
        toMenu();
        press(DOWN, DOWN, DOWN, FIVE);
        assertEquals(1, getInt(game, "dialogState"));
        TextPager pager = (TextPager) get(game, "menu");
        // Help shows text entries 0 and 1 joined, long enough for more than one line, so DOWN and
        // UP page it without closing it.
        assertEquals(TextPager.textTable[0] + "& &" + TextPager.textTable[1], get(pager, "text"));
        assertTrue(getInt(pager, "lineCount") > 1);
        press(DOWN, UP);
        assertEquals(1, getInt(game, "dialogState"));
        press(SOFT_LEFT);
        assertEquals(0, getInt(game, "dialogState"));
    }

    @Test
    public void soundSwitchesMusicAndSound() throws Exception {
        toMenu();
        press(DOWN, DOWN, DOWN, DOWN, FIVE);
        assertEquals(2, getInt(game, "dialogState"));
        // RIGHT sets selection 1 with music and sound both on; LEFT turns both off; FIVE closes
        // the dialog.
        press(RIGHT);
        assertTrue(MusicPlayer.musicEnabled && MusicPlayer.soundEnabled);
        assertEquals(1, getInt(game, "selection"));
        press(LEFT);
        assertFalse(MusicPlayer.musicEnabled || MusicPlayer.soundEnabled);
        press(FIVE);
        assertEquals(0, getInt(game, "dialogState"));
    }

    /**
     * A track of a type the phone has no player for, asked for twice, as the menu asks each frame;
     * paused, the menu itself asks for none.
     */
    @Test
    public void aTrackThatCannotBeMadeIsTriedAgain() throws Exception {
        // Pausing stops the menu from asking for music each frame, so only the two requests below
        // are made; with the first MIME type changed, nothing plays after either.
        pause();
        ((String[]) get(MusicPlayer.instance, "mimeTypes"))[0] = "audio/none";
        MusicPlayer.instance.play(4, false, true);
        MusicPlayer.instance.play(4, false, true);
        assertFalse(MusicPlayer.playing);
    }

    @Test
    public void aboutShowsItsText() throws Exception {
        toMenu();
        press(UP, UP, FIVE);
        assertEquals(1, getInt(game, "dialogState"));
        assertEquals(TextPager.textTable[2], get(get(game, "menu"), "text"));
        // About closes with SOFT_RIGHT, where help closed with SOFT_LEFT.
        press(SOFT_RIGHT);
        assertEquals(0, getInt(game, "dialogState"));
    }

    @Test
    public void exitAsksThenQuits() throws Exception {
        toMenu();
        press(UP, FIVE);
        assertEquals(9, getInt(game, "dialogState"));
        // SOFT_RIGHT cancels the confirmation; FIVE on the same entry opens it again and SOFT_LEFT
        // confirms, setting exitRequested and ending the MIDlet.
        press(SOFT_RIGHT);
        assertEquals(0, getInt(game, "dialogState"));
        press(FIVE, SOFT_LEFT);
        waitFor(() -> MIDletBridge.getCurrentMIDlet() != midlet);
        assertTrue((Boolean) get(GameCanvas.class, "exitRequested"));
        assertNotSame(midlet, MIDletBridge.getCurrentMIDlet());
    }

    @Test
    public void pauseOnTitleAndMenuResumesOnFive() throws Exception {
        // Hiding the game on the title shows the pause screen; SOFT_LEFT is ignored there and only
        // FIVE resumes.
        game.hideNotify();
        assertEquals(8, scene());
        press(SOFT_LEFT);
        assertEquals(8, scene());
        press(FIVE);
        assertEquals(1, scene());
        toMenu();
        midlet.pauseApp();
        assertEquals(8, scene());
        press(FIVE);
        assertEquals(2, scene());
    }
}
