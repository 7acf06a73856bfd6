/*
 * Plays one session of the game through the title wheel and the system menus, with the tests run
 * in name order and each starting from the state the previous one left. Keys go straight to the
 * shared canvas and are paced in frames, counted as changes of Ticker.ticks, while longer waits
 * poll a condition for up to 30 seconds. The run ends by leaving the MIDlet and reading the sound
 * setting back from the cfg record store.
 */
package GaldeZo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import nokia20.Ticker;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/** The title wheel's and the system menu's jobs (issue 6), in one run of the game, in order. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TitleMenuTest {

    static GameCanvas canvas;

    @BeforeClass
    public static void toTitle() {
        canvas = Game.toTitle();
    }

    static void waitFor(String what, Game.Condition condition) {
        Game.waitFor(what, 30000, condition);
    }

    static void waitForTitle() {
        // The title counts as reached when gameState is 10 and the system menu is open at the
        // title in its wheel state 20.
        waitFor("the title", () -> GameCanvas.gameState == 10 && canvas.systemMenuOpen && canvas.atTitle
                && canvas.systemMenuState == 20);
    }

    /**
     * Waits n frames. Game.frames cannot, as the menus' cursor (drawDualIcons) wraps Ticker.ticks
     * to 0..7: here each change of the counter is a frame.
     */
    static void frames(int n) {
        int seen = Ticker.ticks;
        // Ten seconds plus 200 ms a frame, e.g. 11.6 s for n = 8, before the loop fails.
        long end = System.currentTimeMillis() + 10000 + n * 200L;
        while (n > 0) {
            // Several ticks between two polls still count as one frame, so at least n frames pass.
            if (Ticker.ticks != seen) {
                seen = Ticker.ticks;
                n--;
            }
            assertTrue("the game loop runs", System.currentTimeMillis() < end);
            try {
                Thread.sleep(2);
            } catch (InterruptedException e) {
            }
        }
    }

    static void press(int key) {
        // Held for two frames so the game loop sees the key down, then three more after release so
        // its effect lands before the caller asserts.
        canvas.keyPressed(key);
        frames(2);
        canvas.keyReleased(key);
        frames(3);
    }

    /** Turns the wheel to entry index and picks it. */
    static void pick(int index) {
        turn(index);
        press(Game.FIRE);
    }

    static void turn(int index) {
        // At most seven RIGHT presses, one full turn of the seven-entry wheel; if the entry is
        // still not reached the assertion fails.
        for (int i = 0; i < 7 && GameCanvas.menuChoice != index; i++) {
            press(Game.RIGHT);
        }
        assertEquals(index, GameCanvas.menuChoice);
        frames(8);
    }

    static boolean saved() throws Exception {
        // With false the store is not created, so this throws rather than returning false when
        // slot 0 was never written.
        return RecordStore.openRecordStore("save_75sp_0", false).getNumRecords() > 0;
    }

    @Test
    public void a_helpAndAboutShowTheirTexts() {
        pick(2);
        assertEquals("the text viewer", 50, canvas.systemMenuState);
        assertEquals(GameCanvas.dialogBox.getText(6), canvas.messageText);
        // Up to ten FIRE presses page through the help; the loop stops once the viewer closes.
        for (int i = 0; i < 10 && canvas.systemMenuState == 50; i++) {
            press(Game.FIRE);
        }
        assertEquals("paging past the end closes the help", 20, canvas.systemMenuState);
        // Without WaGame-Wap entry 4 is the about page, not the web link.
        assertFalse(GameCanvas.hasWapUrl);
        pick(4);
        assertEquals(50, canvas.systemMenuState);
        assertTrue(canvas.messageText.indexOf(GameCanvas.appTitle) > 0);
        assertTrue("MIDlet-Version", canvas.messageText.indexOf("1.0.2") > 0);
        assertTrue(canvas.messageText.endsWith(GameCanvas.dialogBox.getText(4)));
        for (int i = 0; i < 10 && canvas.systemMenuState == 50; i++) {
            press(Game.FIRE);
        }
    }

    @Test
    public void b_newGameWithoutSaveStartsAtOnceAndSaves() throws Exception {
        // Relies on running against an empty record store.
        assertFalse("no save: continue is greyed", canvas.saveExists);
        pick(1);
        frames(5);
        assertEquals("continue does nothing", 20, canvas.systemMenuState);
        assertEquals(10, GameCanvas.gameState);
        pick(0);
        // A new game goes straight to the camp (gameState 100) and writes slot 0.
        waitFor("the camp", () -> GameCanvas.gameState == 100 && !canvas.systemMenuOpen);
        assertTrue("slot 0 saved", saved());
        waitFor("the notice 儲存完成.", () -> canvas.campState == 22);
    }

    @Test
    public void c_pauseMenuInPlayOpensAndResumes() {
        // The five DOWN and three FIRE presses below lead from the camp list into play.
        waitFor("the camp list", () -> canvas.campState == 10);
        for (int i = 0; i < 5; i++) {
            press(Game.DOWN);
        }
        press(Game.FIRE);
        press(Game.FIRE);
        press(Game.FIRE);
        // Play starts with the opening talk; the pause key works once it is over and the HUD is in.
        for (int calm = 0, i = 0; calm < 20; i++) {
            assertTrue("play", i < 1000);
            frames(1);
            if (GameCanvas.gameState == 60) {
                press(Game.FIRE);
            }
            calm = GameCanvas.gameState == 20 && canvas.panelShown ? calm + 1 : 0;
        }
        // The pause menu opens with six entries and suspends play; FIRE on its first entry
        // resumes.
        press(Game.SOFT_LEFT);
        assertTrue(canvas.systemMenuOpen && !canvas.atTitle && canvas.suspended);
        assertEquals(6, GameCanvas.menuChoiceCount);
        press(Game.FIRE);
        waitFor("resume", () -> !canvas.systemMenuOpen && !canvas.suspended);
        assertEquals(20, GameCanvas.gameState);
    }

    @Test
    public void d_phoneHideStopsAndShowResumesPlay() {
        // While hidden, SOFT_LEFT is ignored; after showNotify it opens the menu again, and the
        // last FIRE closes it.
        canvas.hideNotify();
        assertTrue(canvas.suspended);
        press(Game.SOFT_LEFT);
        assertFalse("the game stands still", canvas.systemMenuOpen);
        canvas.showNotify();
        assertFalse(canvas.suspended);
        press(Game.SOFT_LEFT);
        assertTrue("the game goes on", canvas.systemMenuOpen);
        press(Game.FIRE);
    }

    @Test
    public void e_continueRestoresTheSave() {
        // The money is changed after the save, so getting the old sum back proves continue loads
        // slot 0.
        int money = GameCanvas.player.money;
        GameCanvas.player.money = money + 12345;
        // From the pause menu, UP then FIRE returns to the title.
        press(Game.SOFT_LEFT);
        press(Game.UP);
        press(Game.FIRE);
        waitForTitle();
        assertTrue("continue is offered", canvas.saveExists);
        // With a save, the cursor rests on continue.
        assertEquals(1, GameCanvas.menuChoice);
        press(Game.FIRE);
        assertEquals("the load dialog", 300, GameCanvas.gameState);
        // The save was made in the camp, so continue goes back there.
        waitFor("the camp", () -> GameCanvas.gameState == 100);
        assertEquals(money, GameCanvas.player.money);
        // The camp's system menu (its short list) leads back to the title.
        waitFor("the camp list", () -> canvas.campState == 10);
        // Two DOWN and FIRE open the camp's four-entry menu; UP and FIRE then go to the title.
        press(Game.DOWN);
        press(Game.DOWN);
        press(Game.FIRE);
        assertEquals(4, GameCanvas.menuChoiceCount);
        press(Game.UP);
        press(Game.FIRE);
        waitForTitle();
        // New game with a save asks first; no keeps the save.
        pick(0);
        assertEquals("overwrite?", 65, canvas.systemMenuState);
        // RIGHT moves to no, so FIRE declines and the wheel returns to state 20.
        press(Game.RIGHT);
        press(Game.FIRE);
        assertEquals(20, canvas.systemMenuState);
    }

    @Test
    public void f_soundIsSavedOnExitAndReadOnTheNextStart() throws Exception {
        assertTrue(canvas.soundOn);
        // Entry 3 toggles the sound.
        pick(3);
        assertFalse("sound off", canvas.soundOn);
        turn(5);
        assertNotNull(MIDletBridge.getMIDletContext(GameMidlet.instance));
        // No release follows: the MIDlet ends, so the wait is on its context going away.
        canvas.keyPressed(Game.FIRE);
        waitFor("the MIDlet's end", () -> MIDletBridge.getMIDletContext(GameMidlet.instance) == null);
        assertTrue("the game loop stops", canvas.stopped);
        RecordStore cfg = RecordStore.openRecordStore("cfg", false);
        // Byte 0 of the first cfg record holds the sound setting, 0 for off.
        assertEquals(0, cfg.getRecord(cfg.enumerateRecords(null, null, false).nextRecordId())[0]);
        assertFalse("a new start reads sound off", new GameCanvas(GameMidlet.instance).soundOn);
    }
}
