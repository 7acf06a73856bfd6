/*
 * Drives one running game canvas with key taps and frame waits, from the title through the camp
 * screens and into stage 1, and checks the hero's stats, items and money and the record stores the
 * game writes. The canvas `c` is set by the first test and reused by the others, and
 * MethodSorters.NAME_ASCENDING runs them in name order (d_ before da_, since '_' sorts before
 * 'a'). So each test starts where the one before it stopped: d saves the iron sword bought in c,
 * and da continues from that save. Every action is built from tap and until, so assertions only
 * run after the game has advanced whole frames.
 */
package GaldeZo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import nokia20.ResourceLoader;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The camp (screen 100) after a new game: menu, equipment, shop, save and continue, stage select
 * with its purchase gate, and the equipment view (500) and save dialog (300) in a stage. The tests
 * share one running game and follow each other in name order.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CampTest {

    /**
     * Set by a_campMenuMovesAndSelects and shared by every later test; running a later test alone
     * leaves it null.
     */
    static GameCanvas c;

    /** Waits n game frames (GameCanvas.frameTick; the system menu wraps Ticker.ticks to 0..7). */
    static void frames(int n) {
        // The target is fixed at the call and compared with >=, so frames skipped between two
        // checks of the condition cannot make the wait miss it.
        final int target = GameCanvas.frameTick + n;
        until("frames", new Game.Condition() {
            public boolean holds() {
                return GameCanvas.frameTick >= target;
            }
        });
    }

    static void until(String what, Game.Condition condition) {
        Game.waitFor(what, 20000, condition);
    }

    /**
     * Keeps the key down across two frames before releasing it and then waits three more, so each
     * tap spans at least five frames before the caller's next assertion.
     */
    static void tap(int key) {
        c.keyPressed(key);
        frames(2);
        c.keyReleased(key);
        frames(3);
    }

    static void toCampMenu() {
        until("the camp menu", new Game.Condition() {
            public boolean holds() {
                return GameCanvas.gameState == 100 && c.campState == 10;
            }
        });
    }

    /**
     * Steps the cursor up while it is past the entry and down while it is short of it, at most six
     * taps each way, which is enough for entries 0..5; e.g. from 4 to 1 it takes three UP taps and
     * then FIRE. If the cursor stops moving, FIRE picks whatever entry it is on.
     */
    static void campEntry(int entry) {
        for (int i = 0; i < 6 && c.campCursor > entry; i++) tap(Game.UP);
        for (int i = 0; i < 6 && c.campCursor < entry; i++) tap(Game.DOWN);
        tap(Game.FIRE);
    }

    /**
     * Reads the store directly through RecordStore rather than ResourceLoader, so the test sees
     * the bytes the game actually wrote; it throws if the store is missing or holds no record.
     */
    static byte[] record(String name) throws Exception {
        RecordStore store = RecordStore.openRecordStore(name, false);
        try {
            return store.getRecord(store.enumerateRecords(null, null, false).nextRecordId());
        } finally {
            store.closeRecordStore();
        }
    }

    /**
     * The value these tests treat as the attack stat: the wooden sword adds 5 to it and the iron
     * sword 10.
     */
    static int attack() {
        return GameCanvas.player.actor.accessoryId;
    }

    /**
     * Searches only the first itemCount rows; column 0 of a row holds the item id.
     */
    static boolean owns(int itemId) {
        for (int i = 0; i < GameCanvas.player.itemCount; i++) {
            if (GameCanvas.player.items[i][0] == itemId) return true;
        }
        return false;
    }

    static boolean listed(int itemId, int rows) {
        for (int i = 0; i < rows; i++) {
            if (c.listItemIds[i] == itemId) return true;
        }
        return false;
    }

    @Test
    public void a_campMenuMovesAndSelects() {
        c = Game.toTitle();
        tap(Game.FIRE);
        toCampMenu();
        assertEquals(1, GameCanvas.player.level);
        // Seven DOWN taps from the top stop at 5, so the cursor does not wrap past the last entry.
        for (int i = 0; i < 7; i++) tap(Game.DOWN);
        assertEquals("six entries", 5, c.campCursor);
        tap(Game.UP);
        assertEquals(4, c.campCursor);
        campEntry(0);
        assertEquals("entry 0 opens the equipment", 20, c.campState);
    }

    @Test
    public void b_equipChangesTheStatAndUnequipUndoesIt() {
        // Relies on a_ having left the equipment view open.
        int withSword = attack();
        takeOffTheFirstWeapon();
        assertEquals("wooden sword off", withSword - 5, attack());
        assertEquals(-1, GameCanvas.player.weaponSlots[0]);
        tap(Game.FIRE);
        assertEquals("item list", 20, c.equipState);
        tap(Game.FIRE);
        assertEquals("wooden sword on", withSword, attack());
        tap(Game.LEFT);
        tap(Game.LEFT);
        tap(Game.LEFT);
        toCampMenu();
    }

    @Test
    public void c_shopSellsForGoldButNotWhenShortOrOwned() {
        // With 400 gold the iron sword (300) can be bought, leaving 100, which is short of the 200
        // amulet that follows.
        GameCanvas.player.money = 400;
        campEntry(1);
        assertEquals(35, c.campState);
        assertFalse("owned items are not offered", listed(1, c.shopItemCount) || listed(8, c.shopItemCount));
        assertEquals("iron sword first", 2, c.listItemIds[0]);
        tap(Game.FIRE);
        tap(Game.FIRE);
        assertEquals("paid in gold", 100, GameCanvas.player.money);
        assertTrue(owns(2));
        assertFalse("a bought item leaves the list", listed(2, c.shopItemCount));

        assertEquals("amulet, 200", 200, c.listPrices[0]);
        tap(Game.FIRE);
        assertEquals(60, c.shopState);
        assertEquals("金錢不足!", GameCanvas.dialogBox.lines[0]);
        assertFalse(owns(3));
        // Gives the "not enough gold" dialog time to settle before FIRE dismisses it.
        frames(20);
        tap(Game.FIRE);
        until("the list", new Game.Condition() {
            public boolean holds() {
                return c.shopState == 20;
            }
        });
        assertEquals(100, GameCanvas.player.money);

        // the gold pack goes to the payment dialog, which is declined: no gold, no points
        for (int i = 0; i < 6 && c.listFlags[c.rowCursor + c.shopScroll] != 4; i++) tap(Game.DOWN);
        tap(Game.DOWN);
        assertEquals("the cursor stays on the list", c.shopItemCount - 1, c.rowCursor + c.shopScroll);
        tap(Game.FIRE);
        assertEquals(50, c.shopState);
        assertEquals(201, c.payGoodsId);
        declinePayment(new Game.Condition() {
            public boolean holds() {
                return c.shopState == 20;
            }
        });
        assertEquals(100, GameCanvas.player.money);
        assertEquals(0, GameCanvas.billing.points);
        tap(Game.LEFT);
        toCampMenu();

        // the bought sword in the equipment: into the empty second weapon slot, attack +10
        int before = attack();
        campEntry(0);
        tap(Game.RIGHT);
        tap(Game.DOWN);
        tap(Game.FIRE);
        frames(3);
        assertEquals(20, c.equipState);
        // The target is row cursor plus scroll offset, because the list can scroll.
        for (int i = 0; i < 6 && c.listItemIds[c.cursorPos[1] + c.scrollPos[1]] != 2; i++) tap(Game.DOWN);
        tap(Game.FIRE);
        assertEquals(before + 10, attack());
        tap(Game.LEFT);
        tap(Game.LEFT);
        tap(Game.LEFT);
        toCampMenu();
    }

    /** Goes through the payment dialog as a buyer until the purchase fails and it closes. */
    static void declinePayment(Game.Condition closed) {
        // At most 40 rounds. In step 40 a RIGHT tap comes before FIRE. In steps 0, 1, 3 and 10 it
        // taps FIRE, and in any other step it waits five frames for the dialog to move on.
        for (int i = 0; i < 40 && !closed.holds(); i++) {
            int step = c.payState;
            if (step == 40) {
                tap(Game.RIGHT);
            }
            if (step <= 1 || step == 3 || step == 10 || step == 40) {
                tap(Game.FIRE);
            } else {
                frames(5);
            }
        }
        assertTrue("the payment dialog closed", closed.holds());
        assertFalse("nothing paid", c.purchaseOk);
    }

    @Test
    public void d_saveWritesTheRecordsAndContinueReadsThemBack() throws Exception {
        Hero p = GameCanvas.player;
        // Distinct values, so the reload below can be told apart from the defaults.
        p.money = 777;
        p.killCount = 12;
        p.maxCombo = 9;
        campEntry(4);
        assertEquals(21, c.campState);
        tap(Game.FIRE);
        assertEquals("儲存完成.", 22, c.campState);
        byte[] save = record("save_75sp_0");
        // readInt is little-endian, as the game writes it, and the record's first int must equal
        // the record's own length.
        assertEquals("first int: the length", save.length, ResourceLoader.readInt(save, 0));
        byte[] chart = record("chart_75");
        // The int at offset 12 of chart_75 holds maxCombo (9).
        assertEquals(9, ResourceLoader.readInt(chart, 12));

        int[][] items = new int[p.itemCount][];
        // The rows are cloned so the comparison after continuing does not compare an array with
        // itself.
        for (int i = 0; i < items.length; i++) items[i] = (int[]) p.items[i].clone();
        byte[] flags = (byte[]) p.eventFlags.clone();
        int atk = attack();
        int def = p.actor.healAmount;
        toCampMenu();

        quitToTitle();
        // Overwrites the saved fields, so only a real read of the records can bring them back.
        p.money = 1;
        p.killCount = 0;
        p.maxCombo = 0;
        p.itemCount = 0;
        p.eventFlags[0] = 0;
        continueToCamp();
        assertEquals(777, p.money);
        assertEquals(12, p.killCount);
        assertEquals(9, p.maxCombo);
        assertEquals(items.length, p.itemCount);
        for (int i = 0; i < items.length; i++) assertArrayEquals(items[i], p.items[i]);
        assertArrayEquals(flags, p.eventFlags);
        assertEquals(atk, attack());
        assertEquals(def, p.actor.healAmount);
    }

    @Test
    public void da_continueFromAFreshStartPutsTheEquipmentBackInItsSlots() {
        Hero p = GameCanvas.player;
        int withSword = attack();
        quitToTitle();
        // A fresh Hero's slot arrays replace the live ones, so the restored slots must come from
        // the save and not from leftover state.
        Hero fresh = new Hero();
        p.weaponSlots = fresh.weaponSlots;
        p.weaponIds = fresh.weaponIds;
        p.armorSlots = fresh.armorSlots;
        p.armorIds = fresh.armorIds;
        continueToCamp();
        assertEquals("the wooden sword, item 0", 0, p.weaponSlots[0]);
        assertEquals(GameData.header[11], p.weaponIds[0]);
        assertEquals("then the iron sword bought in c, item 3", 3, p.weaponSlots[1]);
        assertEquals(-1, p.weaponSlots[2]);
        assertEquals("the two armour rows", 2, p.armorSlots[1]);
        // Equal to the earlier attack, so loading added each equipped item's bonus only once.
        assertEquals("no effect applied twice", withSword, attack());
        campEntry(0);
        takeOffTheFirstWeapon();
        assertEquals("wooden sword off", withSword - 5, attack());
        tap(Game.LEFT);
        tap(Game.LEFT);
        toCampMenu();
    }

    /** In the equipment view: the weapon tab, its first slot, and "remove". */
    static void takeOffTheFirstWeapon() {
        // The first weapon slot is occupied, so FIRE asks "change or remove" (state 11), and DOWN
        // then FIRE picks remove.
        tap(Game.RIGHT);
        assertEquals("weapon tab", 1, c.cursorPos[0]);
        tap(Game.FIRE);
        assertEquals("occupied slot asks change or remove", 11, c.equipState);
        tap(Game.DOWN);
        tap(Game.FIRE);
    }

    static void quitToTitle() {
        // Entry 2 opens the system menu; three DOWN taps and FIRE quit to the title with its menu
        // showing (systemMenuState 20).
        campEntry(2);
        for (int i = 0; i < 3; i++) tap(Game.DOWN);
        tap(Game.FIRE);
        until("the title", new Game.Condition() {
            public boolean holds() {
                return GameCanvas.gameState == 10 && c.systemMenuState == 20;
            }
        });
    }

    static void continueToCamp() {
        // Continue must already be the chosen title entry; quitToTitle leaves it there.
        assertEquals("continue is chosen", 1, GameCanvas.menuChoice);
        tap(Game.FIRE);
        // On the save-slot screen (gameState 300) it taps FIRE once the prompt is at state 40 and
        // waits otherwise, for at most 20 rounds.
        for (int i = 0; i < 20 && GameCanvas.gameState == 300; i++) {
            if (c.saveSlotState == 40) tap(Game.FIRE); else frames(2);
        }
        toCampMenu();
    }

    @Test
    public void e_lockedStageStaysLockedAfterADeclinedPaymentAndAnOpenOneIsEntered() {
        campEntry(5);
        assertEquals(30, c.campState);
        // Column 5 of a stageList row is 1 for an open stage and 0 for a locked one.
        assertEquals("stage 1 open", 1, c.stageList[0][5]);
        assertEquals("stage 2 locked", 0, c.stageList[1][5]);
        tap(Game.DOWN);
        tap(Game.FIRE);
        assertEquals(41, c.campState);
        assertEquals("購買後續關卡", c.promptText);
        assertEquals(211, c.payGoodsId);
        declinePayment(new Game.Condition() {
            public boolean holds() {
                return c.campState == 30;
            }
        });
        // A declined purchase leaves goods 211 at count 0, so stage 2 stays locked after the list
        // is reopened.
        assertEquals(0, GameCanvas.billing.getItemCount(211));
        tap(Game.LEFT);
        campEntry(5);
        assertEquals("still locked", 0, c.stageList[1][5]);

        tap(Game.UP);
        tap(Game.FIRE);
        assertEquals("yes/no", 70, c.campState);
        tap(Game.FIRE);
        until("stage 1", new Game.Condition() {
            public boolean holds() {
                // Any of the three states shows that stage 1 has been entered; f_ steps on from
                // there.
                return GameCanvas.gameState == 18 || GameCanvas.gameState == 60 || GameCanvas.gameState == 20;
            }
        });
        assertEquals(1, GameCanvas.currentStage);
    }

    @Test
    public void f_inAStageTheEquipmentViewAndTheSaveDialog() throws Exception {
        // Taps FIRE through state 60 and waits in other states, until play (state 20) or 60
        // rounds.
        for (int i = 0; i < 60 && GameCanvas.gameState != 20; i++) {
            if (GameCanvas.gameState == 60) tap(Game.FIRE); else frames(5);
        }
        assertEquals("play", 20, GameCanvas.gameState);
        tap(Game.SOFT_LEFT);
        tap(Game.DOWN);
        tap(Game.FIRE);
        assertEquals("equipment view", 500, GameCanvas.gameState);
        int atk = attack();
        tap(Game.RIGHT);
        assertEquals("its tabs move", 1, c.cursorPos[0]);
        tap(Game.FIRE);
        assertEquals("but it changes nothing", 10, c.equipState);
        tap(Game.LEFT);
        tap(Game.LEFT);
        assertEquals("back in play", 20, GameCanvas.gameState);
        assertEquals(atk, attack());

        // the save dialog as a stage that asks for it opens it (setStepMode(1, true, -1))
        GameCanvas.player.money = 4321;
        // These fields are set by hand to open the save dialog the way a stage that asks for it
        // would.
        c.allyCount = -1;
        c.saveMode = true;
        c.saveSlotState = 0;
        GameCanvas.gameState = 300;
        until("the overwrite prompt", new Game.Condition() {
            public boolean holds() {
                return c.saveSlotState == 40;
            }
        });
        tap(Game.FIRE);
        until("the save", new Game.Condition() {
            public boolean holds() {
                return GameCanvas.gameState != 300;
            }
        });
        byte[] save = record("save_75sp_0");
        // Money is stored as a little-endian int 27 bytes before the end of the save, so 4321
        // shows the save came from this dialog.
        assertEquals("money, the int 27 bytes before the end", 4321, ResourceLoader.readInt(save, save.length - 27));
        assertEquals(40, record("chart_75").length);
    }
}
