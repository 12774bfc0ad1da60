/*
 * Checks movement, attacks, hit boxes, animation timing and the camera in level 0. Positions are
 * pixels in the hero's data array (index 8 x, 9 y, 16 facing).
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class PlayTest {
    @Test
    public void heroWalksUpToAMinionAndLandsAHitThatLowersItsHealth() throws Exception {
        Game game = Emulator.play(0);
        Actor minion = Game.actors[1];
        game.keyPressed(Emulator.RIGHT);
        // Right is held for up to 200 frames until the hero is within 45 px of the minion, close
        // enough for the fire that follows to hit; one hit leaves the minion at 20 health and
        // starts a combo of 1.
        for (int i = 0; i < 200 && Game.hero.data[8] < minion.data[8] - 45; i++) {
            game.step();
        }
        game.keyReleased(Emulator.RIGHT);
        assertTrue(Game.hero.data[8] > 400);
        Emulator.press(game, Emulator.FIRE);
        Emulator.steps(game, 6);
        assertEquals(20, minion.attrs[4]);
        assertEquals(1, Game.hero.comboCount);
        assertEquals(1, GameMenu.comboDisplay);
    }

    @Test
    public void moveStopsAtTheLevelsEdgeAndTheHeroAtTheViewsEdge() throws Exception {
        Game game = Emulator.play(0);
        game.keyPressed(Emulator.LEFT);
        Emulator.steps(game, 60);
        // Sixty frames of left pin the hero at x 20. From 5 px inside the left bound, a move with
        // 0 as its first argument is refused and clamps to the bound, while one with 1 succeeds.
        assertEquals(20, Game.hero.data[8]);
        Game.hero.data[8] = (short) (Game.levelBounds[0] + 5);
        assertFalse(Game.hero.move(0, 10, 10));
        assertEquals(Game.levelBounds[0], Game.hero.data[8]);
        assertTrue(Game.hero.move(1, 10, 10));
    }

    @Test
    public void boxesArePlacedAtTheActorAndMirroredWithItsFacing() throws Exception {
        Emulator.play(0);
        Hero hero = Game.hero;
        hero.setAction(2);
        hero.frame[0] = 1;
        int x = hero.data[8], y = hero.data[9];
        hero.data[16] = 0;
        // In action 2, frame 1, with data[16] at 0 the attack box spans x-50 to x-5 and y-45 to
        // y-15; with 1 it mirrors to x+5 to x+50. The body box, x±15 and y-55 to y, does not
        // depend on facing.
        assertArrayEquals(new short[] { (short) (x - 50), (short) (y - 45), (short) (x - 5), (short) (y - 15) }, hero.getAttackBox());
        hero.data[16] = 1;
        assertArrayEquals(new short[] { (short) (x + 5), (short) (y - 45), (short) (x + 50), (short) (y - 15) }, hero.getAttackBox());
        assertArrayEquals(new short[] { (short) (x - 15), (short) (y - 55), (short) (x + 15), (short) y }, hero.getBodyBox());
    }

    @Test
    public void framesLastTheirDurationAndTheRowLoops() throws Exception {
        Emulator.play(0);
        SpriteSheet sheet = Game.sprites[0];
        short[] cursor = new short[2];
        for (int i = 0; i < 3; i++) {
            sheet.advanceCursor((short) 0, cursor);
        }
        // The cursor holds frame and tick: frame 0 lasts four ticks, frame 1 four more, and then
        // row 0 loops to the start.
        assertArrayEquals(new short[] { 0, 3 }, cursor);
        sheet.advanceCursor((short) 0, cursor);
        assertArrayEquals(new short[] { 1, 0 }, cursor);
        for (int i = 0; i < 4; i++) {
            sheet.advanceCursor((short) 0, cursor);
        }
        assertArrayEquals(new short[] { 0, 0 }, cursor);

        Hero hero = Game.hero;
        hero.setState((short) 2);
        // In state 2 the animation ends after six rounds of frameStep and nextFrame.
        for (int i = 0; i < 6; i++) {
            assertFalse(hero.isAnimationDone());
            hero.frame[1] += hero.frameStep();
            hero.nextFrame();
        }
        assertTrue(hero.isAnimationDone());
    }

    @Test
    public void viewportFollowsTheHeroInsideTheLevel() throws Exception {
        Game game = Emulator.play(0);
        assertEquals(0, Game.viewport[0]);
        Game.hero.data[8] = 700;
        game.step();
        // The 640 px view centres on the hero: 700 - 320 = 380 on the left and 380 + 640 = 1020 on
        // the right; near the level's end it clamps to levelWidth - 640.
        assertEquals(380, Game.viewport[0]);
        assertEquals(1020, Game.viewport[2]);
        Game.hero.data[8] = 1300;
        game.step();
        assertEquals(Game.levelWidth - 640, Game.viewport[0]);
    }
}
