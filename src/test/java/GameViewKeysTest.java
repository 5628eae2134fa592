/*
 * Tests key handling on a fresh GameView, calling tick by hand instead of running the loop, so
 * each tick is one step. It covers turning, walking, clamping at the edge, the message box, the
 * conditions that block keys, the debug toggle and key 102, whose run goes through the emulator's
 * own MIDlet.
 */
import static org.junit.Assert.*;

import javax.microedition.midlet.MIDlet;

import org.junit.Before;
import org.junit.Test;
import org.microemu.app.ui.Message;
import org.microemu.app.ui.MessageListener;

public class GameViewKeysTest {
    private GameView view;
    private GameModel model;
    private ActionScreen player;

    @Before
    public void setUp () {
        Emulator.start();
        view = new GameView();
        model = view.model;
        player = model.player;
    }

    @Test
    public void aNewDirectionTurnsARepeatWalksAndReleaseStops () {
        int x = player.x;
        // A new direction only turns the player. A repeat walks one step of attrs[22] = 6 pixels,
        // and a release stops the walk.
        view.keyPressed(-4);
        view.tick();
        assertEquals(1, player.attrs[9]);
        assertEquals(x, player.x);
        view.keyRepeated(-4);
        view.tick();
        assertEquals(x + 6, player.x);
        view.keyReleased(-4);
        view.tick();
        assertEquals(x + 6, player.x);
        // Walking stops at the map's edge.
        view.keyPressed(52);
        view.keyPressed(52);
        for (int i = 0; i < 40; i ++) {
            view.tick();
        }
        assertEquals(0, player.x);
    }

    @Test
    public void fireShowsTheTextOfTheFacedObjectOnly () {
        view.tick();
        // Nothing is faced yet, so fire opens no box; after turning right, the faced cell holds an
        // object.
        view.keyPressed(-5);
        assertNull(model.dialog);
        view.keyPressed(-4);
        view.tick();
        assertTrue(model.showCursor);
        view.keyPressed(53);
        assertEquals("Sign: lake to the north-west.", model.dialog.text);
        assertTrue(model.dialog.state > 0);
    }

    @Test
    public void keyOneShowsTheHintUnderItsTitle () {
        view.keyPressed(49);
        assertEquals("Hint", model.dialog.title);
        assertEquals(view.hint, model.dialog.text);
    }

    @Test
    public void anOpenBoxBlocksKeysUntilItClosesByItself () {
        // While the hint box counts down, -4 is refused and the direction stays 0. After twenty
        // ticks the box has closed on its own count, and the same key turns the player.
        view.keyPressed(49);
        view.tick();
        view.keyPressed(-4);
        assertEquals(0, player.attrs[9]);
        assertEquals(1, model.flags & 1);
        for (int i = 0; i < 20; i ++) {
            view.tick();
        }
        assertEquals(0, model.dialog.state);
        view.keyPressed(-4);
        assertEquals(1, player.attrs[9]);
    }

    @Test
    public void keysAreIgnoredOnAPendingScreenInPhase2AndWhilePaused () {
        // Each of the three blocking conditions is set alone and then undone, so no key gets
        // through to turn the player.
        view.nextScreen = 0;
        view.keyPressed(-4);
        view.nextScreen = -1;
        model.phase = 2;
        view.keyPressed(-4);
        model.phase = 0;
        view.pause();
        view.keyPressed(-4);
        assertEquals(0, player.attrs[9]);
    }

    @Test
    public void hashTogglesDebugModeOnlyWhenTheBuildAndTutorialAllow () {
        view.keyPressed(35);
        assertEquals(0, GameModel.mode);
        // debugMode is static, so finally restores it for the other tests. The toggle doubles the
        // step from 6 to 12, and 30 ticks show the mode text for three seconds.
        GameModel.debugMode = true;
        try {
            view.keyPressed(35);
            assertEquals(1, GameModel.mode);
            assertEquals(12, player.attrs[22]);
            assertEquals(30, view.timer);
            view.keyPressed(35);
            assertEquals(0, GameModel.mode);
            assertEquals(6, player.attrs[22]);
            // With that tutorial step not done, the toggle is refused.
            view.tutorial[2] = 0;
            view.keyPressed(35);
            assertEquals(0, GameModel.mode);
        } finally {
            GameModel.debugMode = false;
        }
    }

    @Test
    public void key102OpensThePortalAndKeepsTheGameRunning () throws Exception {
        final String[] seen = new String[1];
        // The listener catches the emulator's message carrying the portal address, and the loop
        // waits up to five seconds for it.
        Message.addListener(new MessageListener() {
            public void showMessage (int level, String title, String text, Throwable t) {
                if (text.indexOf("http://portal.example/go") >= 0) {
                    seen[0] = text;
                }
            }
        });
        MIDlet m = Emulator.start();
        Object shown = Emulator.get(m, "disp");
        shown.getClass().getMethod("keyPressed", int.class).invoke(shown, Integer.valueOf(102));
        for (int i = 0; i < 50 && seen[0] == null; i ++) {
            Thread.sleep(100);
        }
        assertNotNull(seen[0]);
        try {
            Emulator.call(m, "pauseApp");
            // Pausing right after key 102 leaves the model running, and lastKey is reset so that
            // later tests pause normally.
            assertEquals(Boolean.FALSE, Emulator.get(Emulator.get(shown, "model"), "paused"));
        } finally {
            Emulator.field(shown, "lastKey").setInt(shown, 0);
        }
    }
}
