package GaldeZo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Playing a stage (jobs J16-J22) in the real game: the tests share one running game and follow a
 * player from a new game through stage 1, its clear, a lost life, the continue and stage 2's
 * ending, so they run in name order.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PlayStageTest {

    private static GameCanvas canvas;

    private static void until(String what, final Game.Condition condition) {
        Game.waitFor(what, 30000, condition);
    }

    private static void untilScreen(final int code) {
        until("screen " + code, new Game.Condition() {
            public boolean holds() {
                return GameCanvas.gameState == code;
            }
        });
    }

    private static void hold(int key, int frames) {
        canvas.keyPressed(key);
        Game.frames(frames);
        canvas.keyReleased(key);
        Game.frames(1);
    }

    private static ActorData hero() {
        return GameCanvas.player.actor;
    }

    /** The live actor spawned with object id id, or null. */
    private static ActorData actor(int id) {
        for (int i = 0; i < GameCanvas.actorCount; i++) {
            if (GameCanvas.actors[i] != null && GameCanvas.actors[i].actorId == id) {
                return GameCanvas.actors[i];
            }
        }
        return null;
    }

    /** From the camp menu: entry 5 (stage select), the stage's row, yes; then past the intro. */
    private static void enterStage(int row) {
        until("the camp menu", new Game.Condition() {
            public boolean holds() {
                return GameCanvas.gameState == 100 && canvas.campState == 10;
            }
        });
        for (int i = 0; i < 5; i++) {
            Game.press(Game.DOWN);
        }
        Game.press(Game.FIRE);
        for (int i = 0; i < row; i++) {
            Game.press(Game.DOWN);
        }
        Game.press(Game.FIRE);
        Game.press(Game.FIRE);
        untilScreen(18);
    }

    /**
     * Waits until the hero may act (no attack, hit or leap running) and the soldier is
     * neither attacking, reeling nor guarding (a strike passes over reeling and guarding actors).
     */
    private static void untilFree() {
        until("the hero free", new Game.Condition() {
            public boolean holds() {
                ActorData soldier = actor(10);
                return (hero().flags & 0x1083c000) == 0
                        && (soldier == null || (soldier.flags & 0x830000) == 0 && (soldier.stateFlags & 5) == 0);
            }
        });
    }

    /** Walks the hero toward x, y (pixels) a few frames at a time. */
    private static void walkTo(int x, int y) {
        for (int i = 0; i < 300 && GameCanvas.gameState == 20; i++) {
            int dx = x - hero().x;
            int dy = y - hero().y;
            if (Math.abs(dx) < 6 && Math.abs(dy) < 4) {
                return;
            }
            if (Math.abs(dx) >= 6) {
                hold(dx > 0 ? Game.RIGHT : Game.LEFT, Math.min(8, Math.abs(dx) / 8 + 1));
            } else {
                hold(dy > 0 ? Game.DOWN : Game.UP, 1);
            }
        }
    }

    @Test
    public void a_newGameEntersStageOneWithItsOpeningTalk() {
        canvas = Game.toTitle();
        Game.press(Game.FIRE);
        until("the camp after a new game", new Game.Condition() {
            public boolean holds() {
                return GameCanvas.gameState == 100 && canvas.campState == 22;
            }
        });
        Game.press(Game.FIRE);
        enterStage(0);
        assertEquals(1, GameCanvas.currentStage);
        assertTrue("the hero stands at the start", hero().x < 100);
        assertTrue("the soldier is there", actor(10) != null);
        untilScreen(60);
    }

    @Test
    public void b_talkBoxOpensAndReturnsToPlay() {
        // Talk 1 shows texts 20 and 21, each closed by the select key, and then play goes on.
        final DialogBox box = GameCanvas.dialogBox;
        String texts = "";
        for (int i = 0; i < 20 && GameCanvas.gameState == 60; i++) {
            until("an open box", new Game.Condition() {
                public boolean holds() {
                    return box.lines != null && !box.isFinished() || GameCanvas.gameState != 60;
                }
            });
            if (box.lines != null && texts.indexOf(box.lines[0]) < 0) {
                texts += box.lines[0];
            }
            Game.press(Game.FIRE);
        }
        untilScreen(20);
        assertTrue(texts, texts.indexOf("\u524d\u92d2\u71df") >= 0 && texts.indexOf("\u63d0\u793a") >= 0);
    }

    @Test
    public void c_playMovesTheHeroAndHitsTheSoldier() {
        ActorData soldier = actor(10);
        int x = hero().x;
        hold(Game.RIGHT, 30);
        assertTrue("right walks the hero right", hero().x >= x + 100);
        assertTrue("the camera follows", GameCanvas.camera.viewX > 0);
        hold(Game.DOWN, 3);
        assertTrue("down walks him down", hero().y > 232);
        // The item key carries the spear (object kind 20: +2 speed from pairTable) and drops it.
        walkTo(136, 232);
        Game.press('1');
        assertEquals(43, hero().act.animId);
        assertEquals(4 + 2, hero().walkSpeed);
        Game.press('1');
        assertEquals(3, hero().act.animId);
        assertEquals(4, hero().walkSpeed);
        assertTrue("the spear lies on the ground again", actor(90) != null);
        walkTo(soldier.x - 30, soldier.y);
        // The attack starts when the key comes up; the first hit lands within a few frames.
        for (int i = 0; i < 10 && soldier.hp == 60; i++) {
            Game.press(Game.FIRE);
        }
        int damage = 60 - soldier.hp;
        // calcDamage: attack 10 + 5 (wooden sword) + skill 5 + random 0..3 - defence 1
        assertTrue("damage " + damage, damage >= 19 && damage <= 22);
    }

    @Test
    public void d_generalSummonStrikesAndIsPaidFromFlagsThenPower() {
        final ActorData soldier = actor(10);
        // Away from the soldier, so that he is neither reeling nor guarding when the ring opens.
        untilFree();
        hold(Game.LEFT, 20);
        untilFree();
        soldier.hp = 60;
        Game.press('7');
        assertEquals("the ring opens", 50, GameCanvas.gameState);
        Game.frames(10);
        // The second general costs 10: with no command flags (goods 202) and no power it is locked.
        Game.press(Game.RIGHT);
        assertEquals(1, GameCanvas.player.selectedSlot);
        Game.press(Game.FIRE);
        assertEquals("a locked general is not summoned", 50, GameCanvas.gameState);
        Game.press(Game.LEFT);
        Game.press(Game.FIRE);
        untilScreen(20);
        // matchBuffer: the first general strikes for 40, less the soldier's defence 1.
        assertEquals(60 - 39, soldier.hp);

        // Test-only goods: 4 command flags and 6 power pay the second general's 10, flags first.
        GaldeZo.GameCanvas.billing.addItem(202, 4);
        GameCanvas.player.flagCount = 6;
        untilFree();
        Game.press('9');
        Game.frames(10);
        Game.press(Game.RIGHT);
        Game.press(Game.FIRE);
        untilScreen(20);
        assertEquals(0, GameCanvas.billing.getItemCount(202));
        assertEquals(0, GameCanvas.player.flagCount);
        until("the soldier's death", new Game.Condition() {
            public boolean holds() {
                return actor(10) == null;
            }
        });
    }

    @Test
    public void e_theDeadSoldierPaysAndDropsHisSwordAndItemsArePickedUp() {
        until("the drop", new Game.Condition() {
            public boolean holds() {
                return actor(80) != null;
            }
        });
        assertEquals("the soldier's gold", 30, GameCanvas.player.money);
        assertEquals("the soldier's score", 20, GameCanvas.player.score);
        assertEquals("a kill for the best records", 1, GameCanvas.player.killCount);
        ActorData sword = actor(80);
        assertEquals("he drops the iron sword", 2, sword.castRange);
        untilFree();
        walkTo(sword.x, sword.y);
        Game.press(Game.FIRE);
        assertEquals(1, GameCanvas.player.storedItemCount);
        assertEquals(2, GameCanvas.player.storedItems[0]);

        hero().hp = 100;
        walkTo(200, 264);
        Game.press(Game.FIRE);
        assertEquals("the medicine heals 50", 150, hero().hp);
        assertTrue("and is gone", actor(20) == null);
    }

    @Test
    public void f_theExitRegionClearsTheStageThroughTheResultScreenBackToTheCamp() {
        // Region key 1 spans cells 45..47 of stage 1: short of it nothing happens.
        walkTo(700, 232);
        Game.frames(5);
        assertEquals(20, GameCanvas.gameState);
        walkTo(740, 232);
        untilScreen(18);
        assertEquals("the region leads to the gate, row 3", 3, GameCanvas.currentStage);
        untilScreen(60);
        Game.press(Game.FIRE);
        Game.press(Game.FIRE);
        untilScreen(200);
        until("the loot choice", new Game.Condition() {
            public boolean holds() {
                return canvas.resultState == 41;
            }
        });
        assertEquals("score 20 gives 40 exp", 40, GameCanvas.player.exp);
        Game.press(Game.FIRE);
        Game.press(Game.FIRE);
        until("the camp", new Game.Condition() {
            public boolean holds() {
                return GameCanvas.gameState == 100;
            }
        });
        boolean owned = false;
        for (int i = 0; i < GameCanvas.player.itemCount; i++) {
            owned |= GameCanvas.player.items[i][0] == 2;
        }
        assertTrue("the sword taken from the loot", owned);
    }

    /** Steps up to target's side, facing him, and attacks once. */
    private static void attack(ActorData target) {
        int side = target.x >= hero().x ? -1 : 1;
        walkTo(target.x + side * 28, target.y);
        if ((hero().facing & 1) != (side < 0 ? 1 : 0)) {
            hold(side < 0 ? Game.RIGHT : Game.LEFT, 1);
        }
        Game.press(Game.FIRE);
    }

    @Test
    public void g_levelUpFromExpStopsAtTheCap() {
        enterStage(0);
        Game.toPlay();
        Hero player = GameCanvas.player;
        int maxHp = hero().fullHp;
        // Level row 1 puts the first threshold at 80 exp; row 2 (+5 hp) the next at 110.
        player.exp = 85;
        Game.frames(3);
        assertEquals(2, player.level);
        assertEquals(5, player.exp);
        assertEquals(110, player.expToNext);
        assertEquals(maxHp + 5, hero().fullHp);

        // Without goods 207 the cap is 40, however much exp there is.
        assertEquals(40, GameCanvas.maxLevel);
        player.level = 38;
        player.exp = 5000;
        Game.frames(10);
        assertEquals(40, player.level);
        // The second rule (exp thresholds of misc.dat's ids table, empty in the shipped data)
        // keeps the same cap: test-only thresholds.
        int[] ids = GameData.levelExp;
        GameData.levelExp = new int[] {0, 0, 0};
        player.levelIndex = 0;
        Game.frames(5);
        assertEquals(40, player.level);
        assertEquals(0, player.levelIndex);
        GameData.levelExp = ids;
        player.level = 2;
        player.exp = 0;
    }

    /**
     * Leaves the hero with 1 hp next to the soldier until his blow lands; returns the screen the
     * death leads to.
     */
    private static int dieBySoldier() {
        hero().hp = 1;
        ActorData soldier = actor(10);
        walkTo(soldier.x - 24, soldier.y);
        until("the hero's death", new Game.Condition() {
            public boolean holds() {
                return GameCanvas.gameState != 20;
            }
        });
        return GameCanvas.gameState == 71 ? 70 : GameCanvas.gameState;
    }

    @Test
    public void h_lifeLostRespawnsWhileLivesOrGoods203RemainElseGameOver() {
        Hero player = GameCanvas.player;
        // A new game has no spare life (lives 0): test-only, one life and then goods 203.
        player.lives = 1;
        assertEquals(70, dieBySoldier());
        untilScreen(20);
        assertEquals(0, player.lives);
        assertEquals("back at full health", hero().fullHp, hero().hp);

        GameCanvas.billing.addItem(203, 1);
        Game.frames(20);
        assertEquals(70, dieBySoldier());
        assertEquals("goods 203 go before a life", 0, GameCanvas.billing.getItemCount(203));
        assertEquals(0, player.lives);
        untilScreen(20);

        Game.frames(20);
        assertEquals("game over", 1000, dieBySoldier());
        untilScreen(2000);
        until("the yes/no choice", new Game.Condition() {
            public boolean holds() {
                return canvas.continueState == 20;
            }
        });
        Game.press(Game.FIRE);
        untilScreen(18);
        assertEquals(1, player.continueCount);
        assertEquals("the stage starts over", 1, GameCanvas.currentStage);
        assertTrue(actor(10) != null && actor(10).hp == 60);
        assertEquals("the hero starts again at full health", hero().fullHp, hero().hp);
    }

    /** A key tap timed by the wall clock, for the screens that lead to the ranking. */
    private static void tap(int key) {
        canvas.keyPressed(key);
        try {
            Thread.sleep(200);
            canvas.keyReleased(key);
            Thread.sleep(200);
        } catch (InterruptedException e) {
        }
    }

    /**
     * On the ranking (3000), the select key leaves it for the title wheel. The ranking draws
     * with the frame clock wrapped to 0..7 (drawDualIcons), so this taps by the wall clock.
     */
    private static void rankingToTitle() {
        untilScreen(3000);
        until("the ranking's keys", new Game.Condition() {
            public boolean holds() {
                return canvas.menuState == 20;
            }
        });
        tap(Game.FIRE);
        until("the title", new Game.Condition() {
            public boolean holds() {
                return GameCanvas.gameState == 10 && canvas.systemMenuOpen && canvas.systemMenuState == 20;
            }
        });
    }

    @Test
    public void i_noContinueGoesToTheRankingAndTheTitle() {
        Game.toPlay();
        assertEquals(1000, dieBySoldier());
        untilScreen(2000);
        until("the yes/no choice", new Game.Condition() {
            public boolean holds() {
                return canvas.continueState == 20;
            }
        });
        Game.press(Game.RIGHT);
        tap(Game.FIRE);
        rankingToTitle();
    }

    @Test
    public void j_theEnemyGeneralsDeathEndsTheGameThroughTheCrawlAndRanking() {
        // A new game over the save (confirmed), then stage 2, opened by test-only goods 211.
        while (GameCanvas.menuChoice != 0) {
            Game.press(Game.LEFT);
        }
        Game.press(Game.FIRE);
        Game.press(Game.FIRE);
        until("the camp", new Game.Condition() {
            public boolean holds() {
                return GameCanvas.gameState == 100;
            }
        });
        GameCanvas.billing.addItem(211, 1);
        enterStage(1);
        assertEquals(2, GameCanvas.currentStage);
        Game.toPlay();
        final ActorData general = actor(11);
        // Test-only invincibility (as goods 210 give), so that the general's blows break no combo.
        GameCanvas.player.invincibleTimer = 10000;
        hero().stateFlags |= 4;
        // The special (key 0) fires only on a full gauge (filled here as goods 205 would) and
        // spends it.
        walkTo(general.x - 28, general.y);
        untilFree();
        hero().weaponId = hero().shopPrice;
        Game.frames(2);
        Game.press('0');
        until("the special's end", new Game.Condition() {
            public boolean holds() {
                return (hero().flags & 0x20000) == 0;
            }
        });
        assertEquals(0, hero().weaponId);
        assertTrue("the special hits", general.hp < 200);
        int combo = 0;
        for (int i = 0; i < 40 && general.hp > 0; i++) {
            attack(general);
            combo = Math.max(combo, hero().comboStep);
        }
        assertEquals("the combo step stops at 5", 5, combo);
        untilScreen(60);
        for (int i = 0; i < 20 && GameCanvas.gameState == 60; i++) {
            Game.press(Game.FIRE);
        }
        untilScreen(9999);
        assertTrue("the crawl shows text 2", GameData.subtitle.indexOf("\u5929\u4e0b\u592a\u5e73") >= 0);
        // Each tap of select scrolls the crawl 9 px at once; at its end select leaves it.
        for (int i = 0; i < 200 && GameCanvas.gameState == 9999; i++) {
            tap(Game.FIRE);
        }
        rankingToTitle();
    }

    @Test
    public void k_goodsLevelCap207RaisesTheCapTo99OnTheNextStart() {
        // Test-only: goods 207 in StoreBilling's record of owned goods, read by the next start.
        GameCanvas.billing.addItem(207, 1);
        // The phone stops the MIDlet (destroyApp) and starts it again (startApp).
        GameMidlet.instance.destroyApp(true);
        try {
            Thread.sleep(500);
        } catch (InterruptedException e) {
        }
        GameMidlet.gameScreen = null;
        GameMidlet.instance.startApp();
        canvas = GameMidlet.gameScreen;
        assertEquals(99, GameCanvas.maxLevel);
        until("the title", new Game.Condition() {
            public boolean holds() {
                return GameCanvas.gameState == 10 && canvas.systemMenuOpen && canvas.systemMenuState == 20;
            }
        });
        while (GameCanvas.menuChoice != 0) {
            Game.press(Game.LEFT);
        }
        Game.press(Game.FIRE);
        Game.press(Game.FIRE);
        enterStage(0);
        Game.toPlay();
        GameCanvas.player.level = 96;
        GameCanvas.player.exp = 100000;
        Game.frames(10);
        assertEquals(99, GameCanvas.player.level);
    }
}
