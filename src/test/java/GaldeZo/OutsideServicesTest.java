/*
 * Drives the running game through its ranking upload, nickname form, news and payment screens
 * against a StandInServer run in this JVM, and checks screen states, record stores and the
 * server's log. All tests share one canvas and one server field and depend on name order, each
 * starting on the screen the previous one left. Tests d and f stop the server, while e and g start
 * a new one, g a PayingServer. Helpers tap keys by wall-clock time, wait on menuState or payState,
 * and read the first record of a record store.
 */
package GaldeZo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import server.StandInServer;

/**
 * Ranking upload with nickname, news and payments against the stand-in server (stubs/server),
 * started here in-process; the game's fixed billing URLs reach it through the JVM's proxy
 * settings, the upload through WaGame-Wap of GaldeZo-wap.jad. The tests share one game and run
 * in name order: title → ranking → title → new game → camp stage select → payment dialog → play →
 * the store.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class OutsideServicesTest {

    private static StandInServer server;
    private static GameCanvas canvas;

    /** The only stand-in that answers "paid": it lies among the tests. */
    private static final class PayingServer extends StandInServer {
        PayingServer() {
            super(PORT);
        }

        /**
         * Approves every product, so purchases posted to it are logged as "paid", as tests g and h
         * expect.
         */
        protected boolean pays(int product) {
            return true;
        }
    }

    @BeforeClass
    public static void start() throws Exception {
        // Both proxy properties are read by HttpURLConnection, so they must be set before the game
        // opens any connection for its requests to reach the local server.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", "" + StandInServer.PORT);
        server = new StandInServer(StandInServer.PORT);
        server.start();
        // Phone starts only once per JVM, so this jad's properties hold for every test in the
        // class.
        canvas = Game.toTitle("GaldeZo-wap.jad");
    }

    @AfterClass
    public static void stop() {
        server.stop();
    }

    // The ranking page's footer mark wraps the frame clock to 0..7 (drawDualIcons), so these
    // tests count time, not frames: a tap is held about three frames, then released.
    private static void tap(int key) {
        canvas.keyPressed(key);
        // About three frames held and a pause after release, without depending on the frame
        // counter.
        sleep(200);
        canvas.keyReleased(key);
        sleep(250);
    }

    // A soft key on the Form: the command goes to commandAction, which shows the canvas again.
    private static void command(javax.microedition.lcdui.Command command) {
        // Calls commandAction directly with the Form as its displayable, as the phone would on a
        // soft key, then waits until the canvas is shown again.
        canvas.commandAction(command, canvas.inputForm);
        Game.waitFor("the canvas", 5000, new Game.Condition() {
            public boolean holds() {
                return canvas.isShown();
            }
        });
        sleep(300);
    }

    private static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            // Wrapped unchecked so the key helpers need no throws clause.
            throw new RuntimeException(e);
        }
    }

    private static byte[] bytes(String name) throws Exception {
        // Opens without creating, then returns whichever record the enumeration yields first, so
        // this only pins down stores holding a single record.
        RecordStore store = RecordStore.openRecordStore(name, false);
        RecordEnumeration records = store.enumerateRecords(null, null, false);
        byte[] data = store.getRecord(records.nextRecordId());
        store.closeRecordStore();
        return data;
    }

    private static String record(String name) throws Exception {
        // The record holds a writeUTF string: a two-byte length, then the encoded text.
        return new DataInputStream(new ByteArrayInputStream(bytes(name))).readUTF();
    }

    private static void waitFor(String what, final String field, final int value) {
        Game.waitFor(what, 20000, new Game.Condition() {
            public boolean holds() {
                // Any field name other than "menuState" reads payState, so the payment tests'
                // "rankScore" waits on payState.
                return (field.equals("menuState") ? canvas.menuState : canvas.payState) == value;
            }
        });
    }

    private static String lastLog() {
        // The last entry is the most recent request the server handled.
        java.util.List<String> log = server.log();
        return log.get(log.size() - 1);
    }

    @Test
    public void a_rankingAsksTheNicknameInItsFormAndKeepsItInRecordNick() throws Exception {
        // LEFT and FIRE on the title wheel open the ranking; FIRE there shows the nickname caption
        // (14) and a second FIRE the Form (50).
        tap(Game.LEFT);
        tap(Game.FIRE);
        waitFor("the nickname caption", "menuState", 14);
        tap(Game.FIRE);
        waitFor("the nickname form", "menuState", 50);
        assertSame(canvas.inputForm, GameMidlet.display.getCurrent());
        assertEquals("請輸入匿稱", canvas.inputForm.getTitle());
        canvas.nameField.setString("Hero");
        // Leaving through exitCommand must keep no name even though "Hero" was typed; the second
        // pass confirms and the name lands in record store "nick".
        command(canvas.exitCommand);
        assertEquals("leave keeps no name", "", GameCanvas.nickname);
        tap(Game.FIRE);
        waitFor("the nickname caption", "menuState", 14);
        tap(Game.FIRE);
        waitFor("the nickname form", "menuState", 50);
        canvas.nameField.setString("Hero");
        command(canvas.confirmCommand);
        assertEquals(20, canvas.menuState);
        assertEquals("Hero", record("nick"));
    }

    @Test
    public void b_withoutRecordsNothingIsUploaded() {
        // With no best records, FIRE shows the empty dialog (25), which returns to the ranking
        // page (20) without any request mentioning "rank".
        tap(Game.FIRE);
        assertEquals(25, canvas.menuState);
        assertEquals("%C2無資料可上傳", canvas.dialogBox.lines[0]);
        waitFor("the ranking page", "menuState", 20);
        assertTrue(server.log().toString().indexOf("rank") < 0);
    }

    @Test
    public void c_uploadLandsInTheStandInAndItsPositionShows_newsIsStored() throws Exception {
        // Another player's score 50 goes in first, so Hero's 37 ranks below it: position 2.
        HttpURLConnection other = (HttpURLConnection) new URL("http://127.0.0.1:8075/wap/rank").openConnection();
        other.setDoOutput(true);
        try (OutputStream out = other.getOutputStream()) {
            out.write(("game=" + GameData.magicKey + "&nick=Ace&score=50").getBytes("UTF-8"));
        }
        assertEquals(200, other.getResponseCode());
        // The uploaded score is read from slot 3; after the upload that slot holds the position
        // instead.
        GameCanvas.bestRecords[3] = 37;
        tap(Game.FIRE);
        assertEquals("連線中…", 30, canvas.menuState);
        waitFor("the result", "menuState", 40);
        assertTrue(lastLog(), lastLog().endsWith("nick=Hero score=37 -> position 2"));
        assertEquals("the position shows as the record", 2, GameCanvas.bestRecords[3]);
        assertEquals("and is kept in chart_75", 2, nokia20.ResourceLoader.readInt(bytes("chart_75"), 12));
        // The reply's news is copied into GameData.description and kept in record store "news".
        assertEquals(StandInServer.NEWS, GameData.description);
        assertEquals(StandInServer.NEWS, record("news"));
        tap(Game.FIRE);
        Game.waitFor("the title", 5000, new Game.Condition() {
            public boolean holds() {
                return canvas.systemMenuState == 20;
            }
        });
    }

    @Test
    public void d_uploadWithTheServerDownFails() {
        // With the server stopped the connection fails, giving uploadResult -3 and the failure
        // page (70).
        server.stop();
        tap(Game.FIRE);
        waitFor("the ranking page", "menuState", 20);
        tap(Game.FIRE);
        waitFor("連線失敗!!", "menuState", 70);
        assertEquals("error code", -3, canvas.uploadResult);
        sleep(560);
        tap(Game.FIRE);
        assertEquals(20, canvas.menuState);
        // RIGHT and FIRE leave the ranking for the title wheel, where test e begins.
        tap(Game.RIGHT);
        tap(Game.FIRE);
        sleep(700);
    }

    // From the camp's stage select, the locked stage 2 offers its purchase (goods 211).
    private static void buyStage2(int price) {
        // DOWN moves to stage 2's row; FIRE opens the payment dialog (payState 0, campState 41),
        // two more FIREs reach the purchase page (payState 10) and the last FIRE confirms.
        tap(Game.DOWN);
        tap(Game.FIRE);
        waitFor("the payment dialog", "rankScore", 0);
        assertEquals(41, canvas.campState);
        tap(Game.FIRE);
        tap(Game.FIRE);
        waitFor("the purchase page", "rankScore", 10);
        // 45 when the server answers, 50 when it is down, as tests e, f and g pass.
        assertEquals(price, canvas.payPrice);
        tap(Game.FIRE);
        sleep(210);
    }

    @Test
    public void e_theStandInDeclinesAPurchaseAndNothingIsGranted() throws Exception {
        // A fresh server, since test d stopped the previous one.
        server = new StandInServer(StandInServer.PORT);
        server.start();
        tap(Game.RIGHT);
        tap(Game.FIRE);
        Game.waitFor("the camp", 20000, new Game.Condition() {
            public boolean holds() {
                return GameCanvas.gameState == 100 && canvas.campState == 10;
            }
        });
        // Five DOWNs move the camp menu to entry 5, the stage select.
        for (int i = 0; i < 5; i++) {
            tap(Game.DOWN);
        }
        tap(Game.FIRE);
        assertEquals("stage select", 30, canvas.campState);
        buyStage2(45);
        // A declined purchase gives payResult -1 and grants no goods 211.
        assertEquals("POST purchase 211 -> declined", lastLog());
        waitFor("扣款失敗!是否重試", "rankScore", 40);
        assertEquals(-1, canvas.payResult);
        assertEquals(0, GameCanvas.billing.getItemCount(211));
        // RIGHT and FIRE answer no to the retry, returning to the stage select with stage 2 still
        // locked.
        tap(Game.RIGHT);
        tap(Game.FIRE);
        sleep(350);
        assertEquals("stage 2 stays locked", 30, canvas.campState);
        assertEquals(0, canvas.stageList[1][5]);
    }

    @Test
    public void f_withTheServerDownTheDataPriceIsShownAndARetryFailsAgain() {
        server.stop();
        buyStage2(50);
        waitFor("扣款失敗!是否重試", "rankScore", 40);
        // An unreachable server gives payResult -7, and the retry by FIRE fails the same way.
        assertEquals(-7, canvas.payResult);
        tap(Game.FIRE);
        waitFor("the retry's result", "rankScore", 40);
        tap(Game.RIGHT);
        tap(Game.FIRE);
        sleep(350);
        assertEquals(0, GameCanvas.billing.getItemCount(211));
        assertEquals(30, canvas.campState);
    }

    @Test
    public void g_aPaidPurchaseGrantsItsItemOnce() throws Exception {
        // PayingServer makes this the only purchase in e to g that is approved.
        server = new PayingServer();
        server.start();
        buyStage2(45);
        assertEquals("POST purchase 211 -> paid", lastLog());
        waitFor("扣款成功", "rankScore", 45);
        sleep(700);
        assertEquals(1, GameCanvas.billing.getItemCount(211));
        // Leaving the success page opens the stage (campState 70), and the count staying 1 shows
        // the item was granted once.
        tap(Game.FIRE);
        sleep(350);
        assertEquals("the stage opens", 70, canvas.campState);
        assertEquals(1, GameCanvas.billing.getItemCount(211));
    }

    // The store's row (0..7), chosen from wherever its cursor stands.
    private static void storeRow(int row) {
        // Steps DOWN until the cursor reaches row, then selects it.
        while (canvas.storeCursor != row) {
            tap(Game.DOWN);
        }
        tap(Game.FIRE);
    }

    // The payment dialog to "扣款成功" with the paying stand-in, closed again.
    private static void pay(int goods) {
        // The same dialog steps as buyStage2, but waiting for the paid page (45) and closing it.
        tap(Game.FIRE);
        tap(Game.FIRE);
        waitFor("the purchase page", "rankScore", 10);
        tap(Game.FIRE);
        waitFor("扣款成功", "rankScore", 45);
        assertEquals("POST purchase " + goods + " -> paid", lastLog());
        sleep(700);
        tap(Game.FIRE);
        sleep(350);
    }

    @Test
    public void h_inPlayTheRightSoftKeyOpensTheStoreAndItsGoodsKeepTheirCaps() {
        tap('3');
        tap(Game.UP);
        tap(Game.FIRE);
        tap(Game.FIRE);
        Game.toPlay();
        // The right soft key in play switches to the store screen (gameState 120).
        tap(Game.SOFT_RIGHT);
        assertEquals(120, GameCanvas.gameState);
        StoreBilling goods = GameCanvas.billing;
        Hero player = GameCanvas.player;

        // Lives (203) stop at 99: with 97 held two are offered, and at 99 the row offers none.
        goods.addItem(203, 97);
        storeRow(3);
        // 99 minus the 97 held leaves 2 to offer.
        assertEquals(2, canvas.payCount);
        pay(203);
        assertEquals(99, goods.getItemCount(203));
        storeRow(3);
        // At the cap the row opens no purchase, so the store stays on its list (10).
        assertEquals(10, canvas.storeState);

        // Command flags (202), carried and bought, stop at 999.
        player.flagCount = 950;
        storeRow(2);
        // 999 minus the 950 carried leaves 49, which are bought as goods 202.
        assertEquals(49, canvas.payCount);
        pay(202);
        assertEquals(49, goods.getItemCount(202));
        storeRow(2);
        assertEquals(10, canvas.storeState);

        // Level 40 is the cap until goods 207 raise it to 99; then a level-up buys three levels.
        player.level = 40;
        storeRow(1);
        // At the cap, row 1 shows the limit message (71) instead of a purchase; FIRE closes it
        // back to 10.
        assertEquals(71, canvas.storeState);
        assertTrue(canvas.dialogBox.lines[0].indexOf("已到達上限40級") >= 0);
        sleep(700);
        tap(Game.FIRE);
        assertEquals(10, canvas.storeState);
        storeRow(5);
        pay(207);
        assertEquals(99, GameCanvas.maxLevel);
        storeRow(1);
        pay(204);
        // Once goods 207 raise the cap to 99, goods 204 take level 40 to 43.
        assertEquals(43, player.level);
        assertEquals("等級已提升!", canvas.dialogBox.lines[0]);
        sleep(700);
        tap(Game.FIRE);

        // Row 7 closes the store and play resumes (gameState 20).
        storeRow(7);
        assertEquals("back in play", 20, GameCanvas.gameState);
    }
}
