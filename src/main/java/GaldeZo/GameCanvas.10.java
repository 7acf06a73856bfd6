package GaldeZo;

import com.nokia.mid.ui.FullCanvas;

import java.util.Random;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;

import nokia20.Device;
import nokia20.KeyInput;
import nokia20.Screen;

//--------------------------------------------------------------------------
// In-game canvas
//--------------------------------------------------------------------------

public final class GameCanvas extends FullCanvas
        implements Runnable, CommandListener {

    //==================================================================
    // Fields
    //==================================================================

    static int delayKey;                     // Current screen / game state
    public static final int screenWidth;
    public static final int screenHeight;
    int[] dataTable;
    int stateCounter;
    int modeValue;
    int tickCount;
    static int globalValue;
    static int globalCounter;
    String messageText;
    static int sharedIndex;
    static int sharedState;
    static StringBuffer textBuffer;
    int workIndex;
    static String sharedText;
    int workState;
    boolean paused;                          // Start a fresh game when the stage starts
    int workCount;
    int workOffset;
    int workLimit;
    int workStep;
    int workTimer;
    int workFlags;
    int[] workValues;
    int menuIndex;
    int menuCount;
    int menuOffset;
    int menuTimer;
    int[] menuValues;
    TextField inputField;
    static int[][] levelTable;
    int[] listValues;
    int[] listFlags;
    int listIndex;

    // ── Purchase dialog ──
    int dialogChoice;                        // Purchase flow state
    int cameraX;                             // Purchase error code
    int goodsFlags;                          // Goods flags (bit 2, bit 3)
    int current_menu_index;                  // Goods id
    String goodsName;                        // Goods name
    int goodsCount;                          // Goods amount
    String buyPrompt;                        // Buy confirmation message
    int goodsPrice;                          // Goods price
    String dialogText;                       // Dialog title text
    int yesNoCursor;                         // 0 = yes, 1 = no

    int[] slotValues;
    int slotIndex;
    int slotCount;
    int slotState;
    int[] slotTable;
    int[] slotFlags;
    int[] slotIds;

    // ── Shared resources ──
    static SpriteRenderer spriteRenderer;
    static Transition transition;            // Screen fade transition
    static SpriteImageCache resourceCache;
    static Sprite effectSprite;
    static AnimTable animTableA;             // Animation sequence arrays A and B
    static AnimTable animTableB;
    static int stageIndex;                   // Current stage number
    static StoreBilling storeBilling;        // Store billing / store module
    static Screen graphics;
    static KeyInput recordStore;
    static byte[] progressFlags;
    static BattleScreen battleScreen;
    static GameState2 player;

    public boolean disposed;
    static boolean resourcesLoaded;
    boolean busy;
    boolean purchaseOk;                      // Last payment went through
    public boolean cheatEnabled;
    boolean testScreenActive;
    int cellY;                               // Stage exit state
    static Random random;
    int attackPhase;


    /**
     * Stage exit sequence driven by cellY (0, 10, 20, 80, 100). Returns true only once, after
     * cleanup, and resets cellY to 0 so the next exit starts over.
     */
    private boolean updateTransition2() {
        switch (cellY) {
            case 0:
                // With no talk to show (limited mode at progress 0, or no talk id in column 9), it
                // goes straight to cleanup.
                if (GameData.limitedMode && GameData.progress[0] == 0) {
                    cellY = 100;
                    break;
                }

                if (GameData.stageTable[stageIndex][9] == 0) {
                    cellY = 100;
                    break;
                }
                transition.setMode(7);
                loadStage(0);
                startTalk(player.hero, GameData.stageTable[stageIndex][9]);
                startExit(8);
                cellY += 10;
                break;

            case 10:
                // 等換場結束
                if (transition.isFinished()) {
                    cellY += 10;
                }
                break;

            case 20:
                // wait while the hero is still busy and no key was hit
                if ((player.hero.velX & 0x10000000) == 0 || recordStore.triggered(5)) {
                    removeSlotById(GameData.stageTable[stageIndex][9]);
                    transition.setMode(13);
                    cellY += 60;
                }
                break;
            case 80:
                // 換場結束 重置所有資源
                if (transition.isFinished()) {
                    cellY += 20;
                }
                break;

            case 100:
                clearSlots();
                resourceCache.clear();
                resourceCache.trim();
                animTableA.reset();
                animTableB.reset();
                cellY = 0;
                return true;
            default:
                break;
        }

        return false;
    }

    //--------------------------------------------------------------------------
    // updateBattle
    //--------------------------------------------------------------------------

    private void updateBattle() {
        // Draws only while an exit sequence is running. At 0 or 100 nothing is drawn.
        if (cellY > 0 && cellY < 100) {
            updateActors();
            renderGame();
            battleScreen.draw();

            return;
        }
    }

    //--------------------------------------------------------------------------
    // updatePayment — purchase flow state machine
    //--------------------------------------------------------------------------

    private boolean updatePayment() {
        // Returns true when the dialog should close. Paths out are cancel in state 0/1,
        // acknowledging an error in state 3, and state 100. Every other state returns false and
        // waits for further input or billing.
        switch (dialogChoice) {
            // 選擇購買/離開
            case 0:
            case 1:
                if (isConfirmPressed())
                    yesNoCursor = 0;
                if (isLeftPressed())
                    yesNoCursor = 1;
                // Key 113, action or down confirms here, but in state 10 down cancels instead.
                // With the cursor on yes, state 0 goes to 1 and then to 2.
                if (recordStore.pressed(113) || isActionPressed() || isDownPressed())
                {
                    if (yesNoCursor == 0) {
                        // 購買
                        dialogChoice++;
                        if (dialogChoice == 2) {
                            attackPhase = 6;
                        }
                    } else {
                        return true;  // 離開
                    }
                }
                break;

            case 2:
                if (!isPending()) {
                    // A negative price from billing falls back to the local table: column 0 is the
                    // goods id and column 2 the price. If the price is still negative it is kept
                    // in cameraX and shown as the connection error number.
                    goodsPrice = storeBilling.getPrice(current_menu_index);
                    if (goodsPrice < 0) {
                        // fall back to the local price table
                        for (int i = 0; i < GameData.goodsTable.length; i++) {
                            if (current_menu_index == GameData.goodsTable[i][0]) {
                                goodsPrice = GameData.goodsTable[i][2];
                                break;
                            }
                        }
                    }
                    if (goodsPrice < 0) {
                        dialogChoice = 3;
                        cameraX = goodsPrice;  // save error code
                        break;
                    }

                    dialogChoice = 10;
                    yesNoCursor = 0;
                }

                break;

            case 3:
                // 錯誤訊息 檢查是否按確認
                if (isActionPressed())
                    return true;  // 離開
                break;

            case 10:
                if (isDownPressed()) { dialogChoice = 80; }
                if (isActionPressed() || recordStore.pressed(113)) {
                    dialogChoice = 20;
                }
                break;
            case 20:
                // Each visit charges again, so a retry from state 40 repeats the purchase call.
                // purchaseOk ends up true only when the returned value is non-negative.
                cameraX = storeBilling.purchase(current_menu_index);
                purchaseOk = true;
                if (cameraX < 0) {
                    purchaseOk = false;
                    dialogChoice = 3;
                    break;
                }
                if (StoreBilling.pendingCount() > 0) {
                    StoreBilling.setPending(0);
                    GaldeZo_2.display.vibrate(1);
                }
                dialogChoice = 21;
                break;
            case 21:
                if (purchaseOk) {
                    // With bit 8 the purchase is recorded as a single unit and goodsCount is
                    // granted directly. Otherwise the full count is recorded, and the goods are
                    // applied unless bit 4 is set.
                    if ((goodsFlags & 8) != 0) {
                        storeBilling.recordPurchase(current_menu_index, goodsPrice, 1);
                        storeBilling.grant(goodsCount);
                    } else {
                        storeBilling.recordPurchase(current_menu_index, goodsPrice, goodsCount);
                        if ((goodsFlags & 4) == 0) {
                            storeBilling.applyGoods(current_menu_index, goodsCount, goodsFlags);
                        }
                    }
                    dialogChoice = 45;
                } else {
                    dialogChoice = 40;
                }
                break;
            case 40:
                // 失敗提示
                if (isConfirmPressed())
                    yesNoCursor = 0;
                if (isLeftPressed())
                    yesNoCursor = 1;
                if (isActionPressed()) {
                    if (yesNoCursor == 0)
                        dialogChoice = 20;
                    else
                        dialogChoice = 80;
                }
                break;
            case 45:
                // 成功提示
                if (isActionPressed())
                    dialogChoice = 80;
                break;
            // One extra frame in state 80 before 100 returns true. Cancelling from state 10 or 40
            // passes through here too.
            case 80:
                dialogChoice = 100;
                break;
            case 100:
                return true;
            default:
                break;
        }

        return false;
    }


    private void drawPayment() {
        // States below 10 are small centered boxes. State 2 draws only the connecting box further
        // down.
        if (dialogChoice < 10) {
            if (dialogChoice == 3) {
                // 錯誤提示
                int box_x = (Screen.width - 168) / 2;
                int box_y = (Screen.height - 72) / 2;
                BattleScreen.drawWindow(box_x, box_y, 14, 6, 0, 16);

                String tmp = null;
                tmp = "連線錯誤 : " + cameraX;
                graphics.drawString(tmp, (Screen.width - graphics.stringWidth(tmp)) / 2, box_y + 12, 0xffffff, 0);
                return;
            } else if (dialogChoice == 0 || dialogChoice == 1) {
                // box
                final int box_w = 180;
                int box_x = (Screen.width - box_w) / 2;
                int box_y = (Screen.height - 72) / 2;
                BattleScreen.drawWindow(box_x, box_y, 15, 6, 0, 16);
                String tmp = null;
                if (dialogChoice == 0) {
                    tmp = dialogText;
                    graphics.drawString(tmp, (Screen.width - graphics.stringWidth(tmp)) / 2, box_y + 8, 0xffffff, 0);

                    tmp = buyPrompt;
                    graphics.drawString(tmp, box_x + 16, box_y + 8 + graphics.fontHeight, 0xffffff, 0);
                } else {
                    tmp = "是否立即購買 ?";
                    graphics.drawString(tmp, (Screen.width - graphics.stringWidth(tmp)) / 2, box_y + 12, 0xffffff, 0);
                }

                // 繪製YES/NO選項
                box_x += 90;
                int w = 30, x = box_x, y = box_y + 50;

                if (yesNoCursor == 0) {
                    resourceCache.drawFrame(2, 23, x, y, 0);
                } else {
                    // 取消變灰
                    SpriteImageCache.setTint(50, 50, 50);
                    resourceCache.drawFrameTinted(2, 23, x, y, 0, 4, 0);
                }

                if (yesNoCursor == 1) {
                    resourceCache.drawFrame(2, 24, x + w, y, 0);
                } else {
                    SpriteImageCache.setTint(50, 50, 50);
                    resourceCache.drawFrameTinted(2, 24, x + w, y, 0, 4, 0);
                }
            }
        }

        // From state 10 on, the full-screen page is always drawn first. The fail (40), success
        // (45) and connecting (20) boxes are then layered on top of it.
        if (dialogChoice >= 10) {
            // 充值頁面

            // 背景顏色
            graphics.fillRect(0, 0, Screen.width, Screen.height, Screen.rgb(236, 236, 236));

            final int x_gp = 4;
            final int color_title = Screen.rgb(192, 0, 0),
                    color_text = 0xffffff;
            int y;
            String tmp = "購買商品 :";
            // [購買商品]
            y = x_gp;
            graphics.fillRoundRect(0, y, Screen.width, graphics.fontHeight + 1, 4, 4, color_title);
            graphics.drawString(tmp, x_gp, y, color_text, 0);
            // [商品名稱]
            y += graphics.fontHeight;
            graphics.drawText(goodsName, x_gp, y, 0);
            y += (graphics.fontHeight * 2);
            // [商品售價 :]
            tmp = "價格 :";
            graphics.fillRoundRect(0, y, Screen.width, graphics.fontHeight + 1, 4, 4, color_title);
            graphics.drawString(tmp, x_gp, y, color_text, 0);
            // [售價]
            y += graphics.fontHeight;
            tmp = "NTD " + goodsPrice + " 元";
            graphics.drawText(tmp, x_gp, y, 0);
            y += (graphics.fontHeight * 2);
            // [付款方式 :]
            tmp = "付款方式 :";
            graphics.fillRoundRect(0, y, Screen.width, graphics.fontHeight + 1, 4, 4, color_title);
            graphics.drawString(tmp, x_gp, y, color_text, 0);
            // [付款方式]
            y += graphics.fontHeight;
            graphics.drawText("手機扣款", x_gp, y, 0);

            // [1]確定
            tmp = "[1]確定";
            int w = graphics.stringWidth(tmp) + 8;
            y = Screen.height - graphics.fontHeight - 8;
            graphics.fillRoundRect(2, y, w, graphics.fontHeight + 2, 4, 4, Screen.rgb(191, 190, 190));
            graphics.fillRoundRect(3, y + 1, w - 2, graphics.fontHeight - 1, 4, 4, Screen.rgb(248, 232, 57));
            graphics.drawText(tmp, x_gp, y, Screen.rgb(192, 0, 0));
            // [3]取消 (same button width as [1])
            tmp = "[3]取消";
            // The cancel button reuses the confirm button's width w. When both labels are the same
            // width, a label width s gives x = width - s - 10 and a button of s + 8, so it ends 2
            // px from the right edge. This mirrors the confirm button starting at x = 2.
            int x = Screen.width - graphics.stringWidth(tmp) - 8 - 2;
            graphics.fillRoundRect(x, y, w, graphics.fontHeight + 2, 4, 4, Screen.rgb(191, 190, 190));
            graphics.fillRoundRect(x + 1, y + 1, w - 2, graphics.fontHeight - 1, 4, 4, Screen.rgb(248, 232, 57));
            graphics.drawText(tmp, x + 2, y, Screen.rgb(192, 0, 0));
        }

        if (dialogChoice == 40) {
            // 扣款失敗
            int box_x = Screen.width - 180 >> 1;
            int box_y = Screen.height - 60 >> 1;
            BattleScreen.drawWindow(box_x, box_y, 15, 5, 0, 16);

            int y = box_y + 10;
            String tmp = "扣款失敗!是否重試";
            graphics.drawString(tmp, (Screen.width - graphics.stringWidth(tmp)) / 2, y, 0xffffff, 0);

            Image img_yes = null, img_no = null;
            y += 36;
            if (yesNoCursor == 0) {
                img_yes = resourceCache.getImage(135);
                SpriteImageCache.setTint(50, 50, 50);
                img_no = resourceCache.getTintedImage(136, 4);
            }
            if (yesNoCursor == 1) {
                img_no = resourceCache.getImage(136);
                SpriteImageCache.setTint(50, 50, 50);
                img_yes = resourceCache.getTintedImage(135, 4);
            }

            graphics.drawImage(img_yes, box_x + 58, y);
            graphics.drawImage(img_no, box_x + 83, y);
        }

        if (dialogChoice == 45) {
            // 扣款成功
            BattleScreen.drawWindow(Screen.width - 180 >> 1, Screen.height - 36 >> 1, 15, 3, 0, 16);

            String tmp = "扣款成功!請繼續遊戲";
            graphics.drawString(tmp, (Screen.width - graphics.stringWidth(tmp)) / 2,
                    (Screen.height - graphics.fontHeight) / 2, 0xffffff, 0);
        }

        if (dialogChoice == 2 || dialogChoice == 5 || dialogChoice == 20) {
            BattleScreen.drawWindow(Screen.width - 144 >> 1, Screen.height - 36 >> 1, 12, 3, 0, 16);
            String tmp = "連線中...";
            graphics.drawString(tmp, (Screen.width - graphics.stringWidth(tmp)) / 2,
                    (Screen.height - graphics.fontHeight) / 2, 0xffffff, 0);
        }
    }

    //==================================================================
    // Painting
    //==================================================================

    public final void paint(Graphics g) {
        if (disposed) {
            return;
        }

        Graphics buffer = graphics.begin(g);

        // The first chain picks the base screen. The exact values must come before the >= 18 test,
        // or they would fall into the plain game view. States 18, 200 and 1000 reach that view and
        // then get their overlay from the second chain. Values below 18 that are not listed draw
        // no base screen.
        if (resourcesLoaded) {

            if (testScreenActive) {
                showTest();

            } else if (delayKey == 100) {
                renderScreen2();

            } else if (delayKey == 120) {
                drawItemMenu();

            } else if (delayKey == 300) {
                drawScreen();

            } else if (delayKey == 500) {
                drawMenu();

            } else if (delayKey == 2000) {
                drawChoiceBox();

            } else if (delayKey == 3000) {
                paintOverlay();

            } else if (delayKey == 7777) {
                drawConnecting();

            } else if (delayKey == 8888) {
                updateBattle();

            } else if (delayKey == 9999) {
                drawIntro();

            } else if (delayKey == 60) {
                renderTransition();

            } else if (delayKey >= 18) {
                renderGame();
                battleScreen.draw();
            }

            if (delayKey == 18) {
                drawPreviewPanel();

            } else if (delayKey == 200) {
                renderStateOverlay();

            } else if (delayKey == 1000) {
                drawLoading();
            }

        } else {
            renderFrame(buffer);
        }

        // The fade is drawn after the screen so it covers everything. The play timer ticks once
        // per painted frame, and flush comes last.
        transition.render();
        tickPlayTime();

        graphics.flush();
    }

    //==================================================================
    // 狀態重置
    //==================================================================

    private void resetAllStates() {
        resetPlayerStats();

        // -1 marks an empty selection or slot throughout these arrays.
        player.selectedIndex = -1;
        player.selectedKind = -1;
        player.partnerIndex = -1;
        player.partnerKind = -1;

        for (int i = 0; i < player.equipIds.length; i++) {
            player.equipIds[i] = -1;
            player.equipKinds[i] = -1;
        }

        for (int i = 0; i < player.pendingSlots.length; i++) {
            player.pendingSlots[i] = -1;
            player.pendingKinds[i] = -1;
        }
    }

    private static void resetPlayerStats() {
        player.score = 0;
        player.transformTimer = 0;
        player.transformState = 0;
        player.magic = 0;

        player.hitCount = 0;
        player.hitTimer = 0;
        player.randomValue = 0;
        player.randomStep = 0;
        player.cooldown = 0;
        player.skillCooldown = 0;

        player.exp = 0;
        player.stepCount = 0;
        player.attackBonus = 0;
        // The reset level is 2, while a fresh game in startStage uses GameData.initialLevel.
        player.level = 2;

        player.status = 0;

        player.health = 0;
        player.levelIndex = 0;

        for (int i = 0; i < 4; i++)
            player.settings[i] = 0;

        // buff timers and amounts
        player.buffValue = 0;
        player.burnDamage = 0;
        player.speedBonus = 0;
        player.poisonTimer = 0;
        player.poisonDamage = 0;
        player.slowTimer = 0;
        player.slowAmount = 0;
        player.burnTimer = 0;
        player.relation = 0;
        player.extraState = 0;
    }



    private void updatePlayerInput() {
        ActorData me;

        // Any of the bits in 0x1003c000 blocks all input this frame. Bit 0x10000000 is the same
        // one the stage exit waits on.
        if (((me = player.hero).velX & 0x1003c000) != 0)
            return;
        if ((me.velX & 0x800000) != 0 && me.spriteId >= 1) {
            return;
        }

        // 隱藏中: wait until the sprite is visible again
        if ((me.velY & 0x40000000) != 0) {
            spriteRenderer.apply(me.owner, me);
            if ((me.owner.renderFlags & 1) == 0)
                return;

            me.velY &= 0xbfffffff;

            if ((me.velY & 0x80000000) != 0) {
                int frame = me.owner.frame;
                me.owner.frame = player.activeIndex;
                player.activeIndex = frame;
            }
        }
        // 524288 is 0x80000, the moving bit. It is cleared every frame and set again by any held
        // direction, and the idle check at the end relies on that.
        me.velX &= KeyInput.invert(524288);

        if ((me.velY & 0x40000000) == 0)
        {
            if (recordStore.pressed(112)) {
                if ((me.velY & 0x80000000) != 0) {
                    updateMonsterAction(me, 30);
                    return;
                }
                if ((me.pointsB & 0x20) != 0) {
                    updateMonsterAction(me, 80);
                    return;
                }
            }

            if ((recordStore.pressed(119) || recordStore.pressed(121)) && !player.inBattle) {
                int count = 0;
                // Only the first 8 pending kinds are counted, so pendingKinds needs at least 8
                // entries. A kind of -1 marks an empty slot.
                for (int i = 0; i < 8; i++) if (player.pendingKinds[i] >= 0) count++;
                if (count > 0) {
                    buildSlotList(1, 0);
                    delayKey = 50;
                    return;
                }
            }

            // Both branches return, so using an item skips movement for that frame. Mode 0 is used
            // when bit 0x10 of pointsB is set.
            if (recordStore.pressed(113)) {
                if ((me.pointsB & 0x10) != 0) {
                    useItem(me, 0);
                    return;
                }
                useItem(me, 1);
                return;
            }
        }

        // 移動
        if (recordStore.held(63) || recordStore.held(114)) {
            me.velX |= 0x80000;
            me.owner.attr = 2 + (me.flagI & 1);
            spriteRenderer.apply(me.owner, me);
            // Vertical steps are flagN - 2 and horizontal steps are flagN. With flagN 6, that is 4
            // px up or down and 6 px sideways.
            moveActor(me, 0, -(me.flagN - 2));
        }

        if (recordStore.held(62) || recordStore.held(120)) {
            me.velX |= 0x80000;
            me.owner.attr = 2 + (me.flagI & 1);
            spriteRenderer.apply(me.owner, me);
            moveActor(me, 0, me.flagN - 2);
        }
        if (recordStore.held(61) || recordStore.held(116)) {
            me.velX |= 0x80000;
            // flagI holds the facing: 0 after moving toward negative x, 1 toward positive x. The
            // walk pose is attr 2 + flagI and the idle pose is attr 0 + flagI.
            me.flagI = 0;
            me.owner.attr = 2;
            spriteRenderer.apply(me.owner, me);
            moveActor(me, -me.flagN, 0);
        }
        if (recordStore.held(60) || recordStore.held(118)) {
            me.velX |= 0x80000;
            me.flagI = 1;
            me.owner.attr = 3;
            spriteRenderer.apply(me.owner, me);
            moveActor(me, me.flagN, 0);
        }

        if (!player.inBattle) {
            if ((me.pointsB & 0x10) != 0)
                useSkill(me);
            if (recordStore.released(59) || recordStore.released(117)) {
                if ((me.pointsB & 0x10) == 0) {
                    if ((me.velY & 0x80000000) != 0) {
                        updateMonsterAction(me, 30);
                        return;
                    }
                    if (useSkill(me) > 0) {
                        me.velY |= 0x40000000;
                        return;
                    }
                }

                if ((me.pointsB & 0x10) != 0)
                    me.turnCount = 1;
                else
                    me.turnCount = 0;

                updateMonsterAction(me, 12);
                return;
            }

        }

        // idle pose when not moving
        if ((me.velX & 0x80000) == 0) {
            me.owner.attr = 0 + (me.flagI & 1);
            spriteRenderer.apply(me.owner, me);
        }
    }



    private void startStage(int encounterCount) {
        player.pendingEvent = null;

        if (cheatEnabled)
            player.ammo = 99999;

        // A fresh game wipes progress and tallies together over progressFlags.length, so tallies
        // must be at least that long.
        if (paused) {
            // fresh game
            player.difficulty = 3;

            for (int i = 0; i < progressFlags.length; i++) {
                progressFlags[i] = 0;
                player.tallies[i] = 0;
            }
            player.hero = null;
            player.pendingEvent = null;

            player.mapNumber = 1;
            player.exp = 0;
            player.stepCount = 0;
            player.travelX = 0;
            player.travelY = 0;
            player.eventCount = 0;
            player.eventIndex = 0;
            player.score = 0;
            player.stageBonus = 0;
            player.stageRank = 0;
            player.stageExtra = 0;
            player.health = 0;
            player.levelIndex = 0;
            short[] params;
            // When stageParams returns null, maxPoints, stageBonus and the rank fields keep their
            // previous values. Points are stored times ten, so a param of 12 gives 120.
            if ((params = GameData.stageParams(recordStore, player.difficulty, player.mapNumber)) != null) {
                player.maxPoints = params[0] * 10;
                player.stageBonus = params[3];
                player.stageRank = (byte) params[4];
                player.stageRegion = (byte) params[5];
                player.tier = (byte) params[6];
            }

            player.attackBonus = 0;
            player.level = GameData.initialLevel;
            player.status = 0;
            player.burnDamage = 0;
            player.speedBonus = 0;
            player.poisonTimer = 0;
            player.poisonDamage = 0;
            player.slowTimer = 0;
            player.slowAmount = 0;
            player.burnTimer = 0;
            player.relation = 0;
        }
        // These per-stage counters are cleared on every stage start, fresh game or not.
        player.unlockCount = 0;
        player.hitCount = 0;
        player.hitTimer = 0;
        player.randomValue = 0;
        player.randomStep = 0;
        player.cooldown = 0;
        player.skillCooldown = 0;
        player.transformState = 0;
        player.transformTimer = 0;
        player.regionLock = 0;
        player.zoneValue = 0;
        player.zoneTimer = 0;

        // Must run after difficulty is settled, since a fresh game has just set it to 3.
        GameData.loadDifficulty(recordStore, player.difficulty);
        player.hasBye = false;
        player.inBattle = false;
        // Stages whose column 8 is 2 or more leave through exit 8, and all others through exit 1.
        if (GameData.stageTable[encounterCount][8] >= 2) {
            startExit(8);
            return;
        }
        startExit(1);
    }




    private void updateActor() {
        ActorData me;

        if ((me = player.hero) == null) {
            return;
        }

        int count;
        // Owning goods 205 fills weaponId up to shopPrice. The check at the end then keeps bit
        // 0x20 set for as long as weaponId stays at or above shopPrice.
        if ((count = storeBilling.countOf(205)) > 0)
        {
            player.hero.weaponId = player.hero.shopPrice;
            me.pointsB |= 0x20;
        }
        // swap to the alternate frame set
        if ((me.velY & 0x100000) != 0) {
            if (me.owner.frame == 3)
                me.owner.frame = 8;
            else if (me.owner.frame >= 43 && me.owner.frame <= 47)
                me.owner.frame += 167;

        } else {
            if (player.selectedKind == 2) {
                if (me.owner.frame == 3)
                    me.owner.frame = 6;
                else if (me.owner.frame >= 43 && me.owner.frame <= 47)
                    me.owner.frame += 157;
            }
            if (player.selectedKind == 3) {
                if (me.owner.frame == 3)
                    me.owner.frame = 7;
                else if (me.owner.frame >= 43 && me.owner.frame <= 47)
                    me.owner.frame += 162;
            }
        }

        if ((me.velY & 0x400000) != 0) {
            me.owner.renderFlags |= 0x1000;
            me.owner.priority = 4;
        }
        if ((me.velX & 0x10004000) != 0) {
            return;
        }
        if ((me.pointsB & 1) != 0) {
            return;
        }
        if ((me.velY & 0x1000000) != 0) {
            effectSprite.frame = 145;
            effectSprite.attr = 2;
            spriteRenderer.spawn(effectSprite);
        }

        tickTimers();

        tickEffects();

        // 變身時間
        player.transformTimer--;
        if (player.transformTimer < 0) {
            player.transformState = 0;
            player.transformTimer = 0;
        }

        if ((me.velY & 0x2000000) != 0) {
            player.chargeTimer--;
            player.chargeTimers[0]--;
            if (player.chargeTimer <= 0) {
                me.velY &= 0xfdffffff;
            }
        }

        // timed buffs: count down and undo when they run out
        if ((me.pointsB & 4) != 0) {
            player.burnTimer--;
            if (player.burnTimer <= 0) {
                if ((me.velY & 0x1000000) != 0) {
                    me.velY &= 0xfeffffff;
                }
                player.burnTimer = 0;
                me.pointsB &= KeyInput.invert(4);
            }
        }
        if ((me.pointsB & 8) != 0) {
            player.burnDamage--;
            if (player.burnDamage <= 0) {
                me.flagN -= player.speedBonus;
                player.burnDamage = 0;
                me.pointsB &= KeyInput.invert(8);
            }
        }
        if ((me.pointsB & 2) != 0) {
            player.poisonTimer--;
            if (player.poisonTimer <= 0) {
                me.power -= player.poisonDamage;
                player.poisonTimer = 0;
                me.pointsB &= KeyInput.invert(2);
            }
        }

        if ((me.pointsB & 0x100) != 0) {
            player.slowTimer--;
            if (player.slowTimer <= 0) {
                me.guard -= player.slowAmount;
                player.slowTimer = 0;
                me.pointsB &= KeyInput.invert(256);
            }
        }

        if (me.weaponId >= me.shopPrice) {
            if ((me.pointsB & 0x20) == 0)
                me.pointsB |= 0x20;
        } else {
            me.pointsB &= KeyInput.invert(32);
        }

        // 更新相機位置
        updateCamera(animTableB.xAt(me.valueC), animTableB.yAt(me.valueC));

        if ((me.velX & 0x40000000) != 0) {
            return;
        }

        advanceLevel(1);
        // level up
        if (player.levelIndex < GameData.expTable.length && player.exp >= GameData.expTable[player.levelIndex]) {
            player.levelIndex++;
            player.level++;
            spawnSprite(me, 181, 5, 0, me.valueC, me.valueD);
        }

        int rv;
        // Region changes are ignored while regionLock is nonzero. A stage with column 10 above 0
        // opens screen 300, and any other stage fades out with mode 13 into state 30.
        if (player.regionLock == 0 && (rv = findRegionId(me.valueC, me.valueD)) > 0) {
            stageIndex = rv;
            Device.alert(1000);

            if (GameData.stageTable[stageIndex][10] > 0) {
                busy = false;
                setStepMode(1, true, -1);
                delayKey = 300;
                return;
            }
            transition.setMode(13);
            delayKey = 30;
            return;
        }
    }

    private static int 隨機值(int max)
    {
        // The mask clears the sign bit, so the result lies in 0 .. max-1. max must be above 0, or
        // the modulo throws ArithmeticException.
        return ((random.nextInt() & 0x7fffffff) % max);
    }

}
