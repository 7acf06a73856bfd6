/*
 * Starts the game, checks that its thread advances Ticker.ticks within three frames, then reaches
 * the title wheel and checks its seven entries, the greyed continue without a save, and wrapping:
 * from entry 1, two LEFT presses go 1 → 0 → 6.
 */
package GaldeZo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import nokia20.Ticker;

import org.junit.Test;

public class StartUpTest {

    @Test
    public void gameStartsItsThreadAndReachesTheTitleWheel() {
        GameCanvas canvas = Game.start();
        int ticks = Ticker.ticks;
        Game.frames(3);
        assertTrue("the canvas thread runs", Ticker.ticks > ticks);
        canvas = Game.toTitle();
        assertEquals(7, GameCanvas.menuChoiceCount);
        assertFalse("continue is greyed without a save", canvas.saveExists);
        assertEquals(0, GameCanvas.menuChoice);
        Game.press(Game.RIGHT);
        assertEquals(1, GameCanvas.menuChoice);
        Game.press(Game.LEFT);
        Game.press(Game.LEFT);
        assertEquals("the wheel wraps", 6, GameCanvas.menuChoice);
    }
}
