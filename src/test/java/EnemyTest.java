/*
 * Checks the enemies placed in level 0 and the rules that end a level, using real frames: actor 1
 * idles, actor 2 chases, actor 3 reels from hits, actor 4 breaks and actor 5 walks back and forth.
 * Tests move actors or set their health and state directly. They then step and read back the
 * numbers in the data and attrs arrays, and flag 8192, which the tests treat as having left play.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class EnemyTest {
    /** Puts the hero 30 px left of the actor, facing it. */
    private static void heroBeside(Actor actor) {
        Game.hero.data[8] = (short) (actor.data[8] - 30);
        Game.hero.data[9] = actor.data[9];
        Game.hero.facing = 1;
        Game.hero.updateFacing();
    }

    private static void clearGroups() {
        for (int i = 1; i <= 4; i++) {
            // Finishing actors 1 to 4 clears what level 0 needs for a win; actor 5 is left in
            // place.
            Game.actors[i].finish();
        }
    }

    @Test
    public void minionChasesAtOnceOrIdlesAsItsDataSays() throws Exception {
        Game game = Emulator.play(0);
        Actor idle = Game.actors[1], chaser = Game.actors[2];
        int idleX = idle.data[8], chaserX = chaser.data[8];
        // After ten frames the idler is still in state 0 at its start, while the chaser has moved
        // left.
        Emulator.steps(game, 10);
        assertEquals(0, idle.data[3]);
        assertEquals(idleX, idle.data[8]);
        assertTrue(chaser.data[8] < chaserX);
    }

    @Test
    public void rushingMinionHitsTheHeroAndShakesTheScreen() throws Exception {
        Game game = Emulator.play(0);
        Actor minion = Game.actors[2];
        minion.data[8] = (short) (Game.hero.data[8] + 30);
        minion.data[9] = Game.hero.data[9];
        minion.setState((short) 3);
        // Placed 30 px to the right in state 3, the minion reaches the hero within three frames:
        // the hero's health falls to 97 and the hero takes state 25.
        Emulator.steps(game, 3);
        assertEquals(97, Game.hero.attrs[4]);
        assertEquals(25, Game.hero.data[3]);
        assertTrue(Emulator.intField(Game.class, "shakeFrames") > 0);
    }

    @Test
    public void killedMinionDiesRetreatsAndLeavesPlay() throws Exception {
        Game game = Emulator.play(0);
        Actor minion = Game.actors[1];
        minion.takeDamage(Game.hero, 30);
        assertEquals(6, minion.data[3]);
        boolean retreated = false;
        // Up to 400 frames are stepped until the flag is set, noting whether state 7 comes between
        // death (state 6) and removal.
        for (int i = 0; i < 400 && !minion.hasFlag(8192); i++) {
            game.step();
            retreated |= minion.data[3] == 7;
        }
        assertTrue(retreated);
        assertTrue(minion.hasFlag(8192));
        assertFalse(minion.canAttack());
    }

    @Test
    public void monsterReelsFromAHitAndLeavesPlayAtZeroHealth() throws Exception {
        Game game = Emulator.play(0);
        Actor monster = Game.actors[3];
        heroBeside(monster);
        Emulator.press(game, Emulator.FIRE);
        // One press and two frames put the monster in state 14 with 25 health; damage of exactly
        // 25 then removes it.
        Emulator.steps(game, 2);
        assertEquals(14, monster.data[3]);
        assertEquals(25, monster.attrs[4]);
        monster.takeDamage(Game.hero, 25);
        assertTrue(monster.hasFlag(8192));
    }

    @Test
    public void breakableBreaksAfterEnoughHits() throws Exception {
        Game game = Emulator.play(0);
        Actor box = Game.actors[4];
        heroBeside(box);
        Emulator.press(game, Emulator.FIRE);
        // Eight frames after each press let the attack finish; the first hit leaves the box
        // standing and the second breaks it.
        Emulator.steps(game, 8);
        assertFalse(box.hasFlag(8192));
        Emulator.press(game, Emulator.FIRE);
        Emulator.steps(game, 8);
        assertTrue(box.hasFlag(8192));
    }

    @Test
    public void slotPanelWalksItsDirectionAndFlipsWithIt() throws Exception {
        Game game = Emulator.play(0);
        Actor panel = Game.actors[5];
        int x = panel.data[8];
        // Five frames move the panel 10 px, 2 px a frame, with data[16] at 0; setting data[15] to
        // 0 sends it back the same 10 px with data[16] turned to 1.
        Emulator.steps(game, 5);
        assertEquals(x + 10, panel.data[8]);
        assertEquals(0, panel.data[16]);
        panel.data[15] = 0;
        Emulator.steps(game, 5);
        assertEquals(x, panel.data[8]);
        assertEquals(1, panel.data[16]);
    }

    @Test
    public void clearedGroupsWinTheLevelAndTheLastLevelReturnsToTheMenu() throws Exception {
        Game game = Emulator.play(0);
        clearGroups();
        game.step();
        // Clearing level 0 starts loading (state 3) level 1 and saves it, and eleven more frames
        // reach play (state 4). Clearing level 1, the last, returns to the main menu (state 2,
        // scene 1) instead.
        assertEquals(3, Game.gameState);
        assertEquals(1, Game.level);
        Game.loadGame();
        assertEquals(1, Game.savedLevel);

        Emulator.steps(game, 11);
        assertEquals(4, Game.gameState);
        for (int i = 1; i <= 5; i++) {
            Game.actors[i].finish();
        }
        game.step();
        assertEquals(2, Game.gameState);
        assertEquals(1, Emulator.scene());
    }

    @Test
    public void heroDeathFailsTheMissionEvenWithTheGroupsCleared() throws Exception {
        Game game = Emulator.play(0);
        clearGroups();
        Game.hero.takeDamage(Game.actors[2], 1000);
        assertTrue(Game.hero.hasFlag(8192));
        game.step();
        // The hero's death outweighs cleared groups: the mission check reports -1 and the game
        // goes back to the menu.
        assertEquals(-1, MissionCheck.state);
        assertEquals(2, Game.gameState);
    }

    @Test
    public void runningOutOfTimeFailsUnlessTheGroupsAreCleared() throws Exception {
        Game game = Emulator.play(0);
        // Three minutes in frames is 180000 ms divided by the frame delay, e.g. 1800 frames at 100
        // ms. Starting two frames short, the first step keeps playing and the second ends the
        // level.
        int limit = (int) (3 * 60000 / Game.frameDelay);
        Game.elapsedFrames = limit - 2;
        game.step();
        assertEquals(4, Game.gameState);
        game.step();
        assertEquals(2, Game.gameState);

        game = Emulator.play(0);
        // Reaching the limit with the groups cleared still advances to level 1, since success is
        // tested before time.
        Game.elapsedFrames = limit;
        clearGroups();
        game.step();
        assertEquals("success is checked first", 1, Game.level);
    }

    @Test
    public void compareKnowsItsSixOperators() {
        // Operator codes 0 to 5 each get one true and one false case around 3; code 9 is unknown
        // and gives false.
        assertTrue(Game.compare(3, 0, 3));
        assertFalse(Game.compare(2, 0, 3));
        assertTrue(Game.compare(2, 1, 3));
        assertFalse(Game.compare(3, 1, 3));
        assertTrue(Game.compare(4, 2, 3));
        assertFalse(Game.compare(3, 2, 3));
        assertTrue(Game.compare(3, 3, 3));
        assertFalse(Game.compare(4, 3, 3));
        assertTrue(Game.compare(3, 4, 3));
        assertFalse(Game.compare(2, 4, 3));
        assertTrue(Game.compare(2, 5, 3));
        assertFalse(Game.compare(3, 5, 3));
        assertFalse(Game.compare(3, 9, 3));
    }
}
