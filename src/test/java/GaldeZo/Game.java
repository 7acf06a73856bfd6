package GaldeZo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import nokia20.Ticker;

/**
 * The real GameMidlet in the headless phone, driven by the phone's key codes (Nokia numbering:
 * -1 up, -2 down, -3 left, -4 right, -5 fire, -6 left soft key, -7 right soft key, '0'..'9').
 */
final class Game {

    static final int UP = -1;
    static final int DOWN = -2;
    static final int LEFT = -3;
    static final int RIGHT = -4;
    static final int FIRE = -5;
    static final int SOFT_LEFT = -6;
    static final int SOFT_RIGHT = -7;

    interface Condition {
        boolean holds();
    }

    private Game() {
    }

    static GameCanvas start() {
        return start("GaldeZo.jad");
    }

    /** Starts the game with the app properties of jad (GaldeZo-wap.jad sets WaGame-Wap). */
    static GameCanvas start(String jad) {
        Phone.start("GaldeZo.GameMidlet", jad);
        waitFor("the canvas", 10000, new Condition() {
            public boolean holds() {
                return GameMidlet.gameScreen != null;
            }
        });
        return GameMidlet.gameScreen;
    }

    /** Starts the game and waits for the title wheel (screen 10 with its overlay open). */
    static GameCanvas toTitle() {
        return toTitle("GaldeZo.jad");
    }

    static GameCanvas toTitle(String jad) {
        final GameCanvas canvas = start(jad);
        waitFor("the title", 60000, new Condition() {
            public boolean holds() {
                return GameCanvas.gameState == 10 && canvas.systemMenuOpen && canvas.systemMenuState == 20;
            }
        });
        frames(5);
        return canvas;
    }

    static void waitFor(String what, long ms, Condition condition) {
        long end = System.currentTimeMillis() + ms;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                fail("interrupted");
            }
        }
    }

    /** Waits until the game loop has run n more frames. */
    static void frames(int n) {
        final int target = Ticker.ticks + n;
        waitFor(n + " frames", 10000 + n * 200L, new Condition() {
            public boolean holds() {
                return Ticker.ticks >= target;
            }
        });
    }

    /** Presses and releases a key, a few frames apart, as a player's tap. */
    static void press(int keyCode) {
        GameCanvas canvas = GameMidlet.gameScreen;
        canvas.keyPressed(keyCode);
        frames(2);
        canvas.keyReleased(keyCode);
        frames(3);
    }

    /** Past a stage's intro and its opening talk's boxes into play, with the HUD shown. */
    static void toPlay() {
        GameCanvas canvas = GameMidlet.gameScreen;
        for (int i = 0, playing = 0; i < 100 && playing < 3; i++) {
            frames(5);
            if (GameCanvas.gameState == 60) {
                press(FIRE);
            }
            playing = GameCanvas.gameState == 20 && canvas.panelShown ? playing + 1 : 0;
        }
        assertEquals(20, GameCanvas.gameState);
    }
}
