/*
 * Drives the activated game's main menu with single key presses and reads its private cursor,
 * dialogs and scene. Its items sit at indices 0, 1 and 3 to 6, with 2 never selected: 0 new game,
 * 1 continue, 3 sound, 4 help, 5 about. Each dialog takes the keys while it is open.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class MainMenuTest {
    private static int menuIndex() throws Exception {
        return Emulator.intField(GameMenu.class, "menuIndex");
    }

    @Test
    public void upAndDownSkipIndexTwoAndWrapAtBothEnds() throws Exception {
        Game game = Emulator.activatedMenu();
        // Down steps 0, 1, 3; up from 0 wraps to 6, and down from 6 wraps to 0.
        Emulator.press(game, Emulator.DOWN);
        assertEquals(1, menuIndex());
        Emulator.press(game, Emulator.DOWN);
        assertEquals(3, menuIndex());
        Emulator.press(game, Emulator.UP);
        assertEquals(1, menuIndex());
        Emulator.press(game, Emulator.UP);
        Emulator.press(game, Emulator.UP);
        assertEquals(6, menuIndex());
        Emulator.press(game, Emulator.DOWN);
        assertEquals(0, menuIndex());
    }

    @Test
    public void newGameWithSaveConfirmsBeforeClearingIt() throws Exception {
        Game game = Emulator.activatedMenu();
        // Entering level 1 writes a save, and setting state 2 brings the menu back with the save
        // in place.
        Game.enterLevel(1);
        Game.setGameState((byte) 2);
        Emulator.press(game, Emulator.FIRE);
        assertTrue(GameMenu.showNewGameConfirm);
        Emulator.press(game, Emulator.SOFT_RIGHT);
        assertFalse(GameMenu.showNewGameConfirm);
        assertTrue(MenuScreen.hasSaveRecord());
        assertEquals(1, Emulator.scene());

        // Fire opens the confirmation again and a second fire accepts, deleting the save and
        // opening the role choice (scene 5).
        Emulator.press(game, Emulator.FIRE);
        Emulator.press(game, Emulator.FIRE);
        assertFalse(MenuScreen.hasSaveRecord());
        assertEquals(5, Emulator.scene());
    }

    @Test
    public void continueWithoutSaveShowsANoticeThatTakesInputBeforeTheList() throws Exception {
        Game game = Emulator.activatedMenu();
        MenuScreen.deleteSaveRecord();
        Emulator.press(game, Emulator.DOWN);
        Emulator.press(game, Emulator.FIRE);
        assertTrue(GameMenu.showNoSaveDialog);
        // Down while the notice is open leaves the cursor on 1, so the notice consumes the key.
        Emulator.press(game, Emulator.DOWN);
        assertEquals(1, menuIndex());
        Emulator.press(game, Emulator.SOFT_RIGHT);
        assertFalse(GameMenu.showNoSaveDialog);
        assertEquals(1, Emulator.scene());
    }

    @Test
    public void continueEntersTheSavedLevelThroughTheLoadingScreen() throws Exception {
        Game game = Emulator.activatedMenu();
        Game.enterLevel(1);
        Game.setGameState((byte) 2);
        Emulator.press(game, Emulator.DOWN);
        Emulator.press(game, Emulator.FIRE);
        assertEquals(1, Game.savedLevel);
        assertEquals(3, Emulator.scene());
        // The saved level is read back, then twelve frames of loading start level 1.
        Emulator.steps(game, 12);
        assertEquals(4, Game.gameState);
        assertEquals(1, Game.level);
    }

    @Test
    public void soundItemTogglesTheSetting() throws Exception {
        Game game = Emulator.activatedMenu();
        boolean before = Game.soundOn;
        Emulator.press(game, Emulator.DOWN);
        // Two downs reach index 3 because 2 is skipped; each fire flips the sound setting.
        Emulator.press(game, Emulator.DOWN);
        Emulator.press(game, Emulator.FIRE);
        assertEquals(!before, Game.soundOn);
        Emulator.press(game, Emulator.FIRE);
        assertEquals(before, Game.soundOn);
    }

    @Test
    public void helpAndAboutShowUntilBack() throws Exception {
        Game game = Emulator.activatedMenu();
        for (int i = 0; i < 3; i++) {
            Emulator.press(game, Emulator.DOWN);
        }
        Emulator.press(game, Emulator.FIRE);
        assertTrue(Emulator.boolField(GameMenu.class, "showHelp"));
        // Down inside help is consumed; otherwise the cursor would be on 5 and the next down would
        // not land on about.
        Emulator.press(game, Emulator.DOWN);
        Emulator.press(game, Emulator.SOFT_RIGHT);
        assertFalse(Emulator.boolField(GameMenu.class, "showHelp"));
        Emulator.press(game, Emulator.DOWN);
        Emulator.press(game, Emulator.FIRE);
        assertTrue(Emulator.boolField(GameMenu.class, "showAbout"));
        Emulator.press(game, Emulator.SOFT_RIGHT);
        assertFalse(Emulator.boolField(GameMenu.class, "showAbout"));
    }
}
