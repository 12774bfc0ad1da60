/*
 * Checks startup and the menu's scene stack through the emulator. It checks that the MIDlet shows
 * a Game, and that stepping a fresh Game runs the intro to state 2 on scene 1 while still
 * unactivated. It checks that the intro fade advances storyState one frame after alpha reaches
 * zero. It also checks that pushScene and popScene keep stackTop within range at both ends.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

public class StartTest {
    @Test
    public void midletShowsGameWhoseIntroEndsOnTheUnactivatedMainMenu() throws Exception {
        Emulator.start();
        assertTrue(Emulator.current() instanceof Game);
        assertNotNull(CMIDlet.handler);

        Game game = new Game();
        assertEquals(0, Emulator.scene());
        int frames = 0;
        // The 1000-frame cap ends the loop if state 2 never comes, so the assertions below fail
        // instead of the test hanging.
        while (Game.gameState != 2 && frames < 1000) {
            game.step();
            frames++;
        }
        assertEquals(2, Game.gameState);
        assertEquals(1, Emulator.scene());
        assertTrue("the intro plays its scenes first", frames > 300);
        assertFalse(Game.activated);
    }

    @Test
    public void fadeCompletesWhenAlphaIsClampedToZero() throws Exception {
        Emulator.start();
        // An off-screen 640 by 360 image gives drawIntro a Graphics without going through the
        // display.
        Graphics g = Image.createImage(640, 360).getGraphics();
        GameMenu.initIntro();
        for (int i = 0; i < 15; i++) {
            GameMenu.drawIntro(g);
        }
        // 255 falls by 17 a frame, reaching 0 on the 15th; the next frame sees the fade done.
        assertEquals(0, Emulator.intField(GameMenu.class, "storyState"));
        GameMenu.drawIntro(g);
        assertEquals(1, Emulator.intField(GameMenu.class, "storyState"));
    }

    @Test
    public void pushingAStackedSceneDropsTheScenesAboveIt() throws Exception {
        Emulator.start();
        Game.setGameState((byte) 2);
        GameMenu.pushScene(5);
        GameMenu.pushScene(3);
        // Scene 1 is expected at the bottom once state 2 is set, so pushing it again cuts the
        // stack back to that entry, leaving stackTop at 0.
        GameMenu.pushScene(1);
        assertEquals(1, Emulator.scene());
        assertEquals(0, Emulator.intField(GameMenu.class, "stackTop"));
    }

    @Test
    public void poppingAnEmptyStackLeavesItEmpty() throws Exception {
        Emulator.start();
        Game.setGameState((byte) 2);
        GameMenu.popScene();
        // The second pop meets an empty stack and must keep stackTop at -1 rather than go lower.
        GameMenu.popScene();
        assertEquals(-1, Emulator.scene());
        assertEquals(-1, Emulator.intField(GameMenu.class, "stackTop"));
        assertEquals(-1, GameMenu.updateCurrent());
        // A push after the stack was emptied lands at index 0.
        GameMenu.pushScene(1);
        assertEquals(0, Emulator.intField(GameMenu.class, "stackTop"));
    }
}
