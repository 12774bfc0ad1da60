/*
 * Follows the game through the role choice, loading, the in-game options and sprite-sheet reading.
 * Tests start from the activated main menu or from level 0 and send keys frame by frame. They
 * assert the game state (2 menu, 3 loading, 4 play) and the GameMenu scene (1 main menu, 2
 * options, 3 loading, 5 role choice, -1 none).
 */
import static org.junit.Assert.*;

import java.io.DataInputStream;
import java.io.FilterInputStream;
import java.io.IOException;

import org.junit.Test;

public class GameFlowTest {
    @Test
    public void roleChoiceFlipsWithItsTransitionAndStartsANewGameWithTheRole() throws Exception {
        Game game = Emulator.activatedMenu();
        // Without a save, fire on new game goes straight to the role choice; with one, a
        // confirmation comes first.
        MenuScreen.deleteSaveRecord();
        Emulator.press(game, Emulator.FIRE);
        assertEquals(5, Emulator.scene());
        Emulator.press(game, Emulator.DOWN);
        // Down picks the second role and starts a transition; keys are ignored while it runs, and
        // four frames end it.
        assertEquals(1, GameMenu.storyChoice);
        assertTrue(GameMenu.introPlaying);
        Emulator.press(game, Emulator.UP);
        assertEquals("input waits for the transition", 1, GameMenu.storyChoice);
        Emulator.steps(game, 4);
        assertFalse(GameMenu.introPlaying);

        Emulator.press(game, Emulator.FIRE);
        assertEquals(1, Game.selectedRole);
        assertEquals(3, Game.gameState);
        // Twelve frames of loading reach play in level 0 with the hero built for role 1.
        Emulator.steps(game, 12);
        assertEquals(4, Game.gameState);
        assertEquals(0, Game.level);
        assertEquals(1, Game.hero.data[6]);
    }

    @Test
    public void backOnTheRoleChoiceReturnsToTheMainMenu() throws Exception {
        Game game = Emulator.activatedMenu();
        MenuScreen.deleteSaveRecord();
        Emulator.press(game, Emulator.FIRE);
        Emulator.press(game, Emulator.SOFT_RIGHT);
        assertEquals(1, Emulator.scene());
        assertEquals(2, Game.gameState);
    }

    @Test
    public void loadingRisesInStepsAndSavesTheLevelBeforePlayBegins() throws Exception {
        Game game = Emulator.activatedMenu();
        MenuScreen.deleteSaveRecord();
        Game.enterLevel(1);
        assertTrue(MenuScreen.hasSaveRecord());
        Game.loadGame();
        assertEquals(1, Game.savedLevel);
        assertEquals(3, Emulator.scene());
        int tip = Emulator.intField(GameMenu.class, "loadTip");
        assertTrue(tip >= 0 && tip < Texts.loadingTips.length);
        game.step();
        // Each frame adds 10 percent: the first loads the sprites and shows 10, and ten more
        // finish loading and start play.
        assertEquals(10, Game.loadPercent);
        assertNotNull(Game.sprites);
        Emulator.steps(game, 10);
        assertEquals(4, Game.gameState);
        assertEquals(-1, Emulator.scene());
        assertNotNull(Game.hero);
    }

    @Test
    public void sheetLoadsTheSameFromAStreamThatDeliversOneByteAPerRead() throws Exception {
        SpriteSheet whole = SpriteSheet.load(Game.openResource("s3"));
        // Reads that return one byte at a time make load assemble each field over many reads; a
        // read that assumed a full buffer would give different arrays.
        SpriteSheet trickled = SpriteSheet.load(new DataInputStream(
                new FilterInputStream(Game.class.getResourceAsStream("/s3")) {
                    public int read(byte[] b, int off, int len) throws IOException {
                        return super.read(b, off, Math.min(len, 1));
                    }
                }));
        assertArrayEquals(whole.rowLengths, trickled.rowLengths);
        assertArrayEquals(whole.rowStart, trickled.rowStart);
        assertArrayEquals(whole.cellData, trickled.cellData);
    }

    @Test
    public void softKeyOpensTheOptionsWhichStopTheWorldUntilContinue() throws Exception {
        Game game = Emulator.play(0);
        Emulator.press(game, Emulator.SOFT_RIGHT);
        assertEquals(2, Emulator.scene());
        int y = Game.hero.data[9];
        int frames = Game.elapsedFrames;
        // Down is held and not released, so it stays down through the options: while they are open
        // neither the hero nor the frame counter moves, and once continue is chosen the hero walks
        // down.
        game.keyPressed(Emulator.DOWN);
        Emulator.steps(game, 5);
        assertEquals(y, Game.hero.data[9]);
        assertEquals(frames, Game.elapsedFrames);

        Emulator.press(game, Emulator.FIRE);
        assertEquals(-1, Emulator.scene());
        Emulator.steps(game, 5);
        game.keyReleased(Emulator.DOWN);
        assertTrue(Game.hero.data[9] > y);
    }

    @Test
    public void optionsToggleSoundShowHelpAndConfirmTheWayToTheMainMenu() throws Exception {
        Game game = Emulator.play(0);
        Emulator.press(game, Emulator.SOFT_LEFT);
        boolean sound = Game.soundOn;
        // Right moves one option row: row 1 toggles sound, row 2 shows help until the right soft
        // key, and row 3 asks before going back to the main menu.
        Emulator.press(game, Emulator.RIGHT);
        Emulator.press(game, Emulator.FIRE);
        assertEquals(!sound, Game.soundOn);
        Emulator.press(game, Emulator.RIGHT);
        Emulator.press(game, Emulator.FIRE);
        assertTrue(Emulator.boolField(GameMenu.class, "showHelp"));
        Emulator.press(game, Emulator.SOFT_RIGHT);
        assertFalse(Emulator.boolField(GameMenu.class, "showHelp"));
        Emulator.press(game, Emulator.RIGHT);
        Emulator.press(game, Emulator.FIRE);
        assertTrue(GameMenu.showMainMenuConfirm);
        Emulator.press(game, Emulator.FIRE);
        assertEquals(2, Game.gameState);
        assertEquals(1, Emulator.scene());
    }
}
