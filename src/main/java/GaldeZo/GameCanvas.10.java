package GaldeZo;

import com.nokia.mid.ui.FullCanvas;

import java.util.Random;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;

import nokia20.Device;
import nokia20.ResourceLoader;
import nokia20.Renderer;

//--------------------------------------------------------------------------
// In-game canvas
//--------------------------------------------------------------------------

public final class GameCanvas extends FullCanvas
        implements Runnable, CommandListener {

    //==================================================================
    // Fields
    //==================================================================

    static int delayTicks;                     // Current screen / game state
    public static final int COLOR_RED;
    public static final int COLOR_GOLD;
    int[] hitList;
    int hitCount;
    int menuCursor;
    int scrollOffset;
    static int difficulty;
    static int pageIndex;
    String chartName;
    static int keyState;
    static int prevKeyState;
    static StringBuffer textBuffer;
    int waveIndex;
    static String homeUrl;
    int questState;
    boolean questDone;                          // Start a fresh game when the stage starts
    int spawnInterval;
    int spawnTimer;
    int spawnCount;
    int spawnX;
    int spawnY;
    int shakeX;
    int[] eventQueue;
    int eventCount;
    int eventCurrent;
    int optionIndex;
    int optionCount;
    int[] optionFlags;
    TextField nameField;
    static int[][] colorShifts;
    int[] slotTypes;
    int[] slotX;
    int scrollX;

    // ── Purchase dialog ──
    int rankScore;                        // Purchase flow state
    int rankPos;                             // Purchase error code
    int rankTotal;                          // Goods flags (bit 2, bit 3)
    int rankPage;                  // Goods id
    String firstName;                        // Goods name
    int firstScore;                          // Goods amount
    String secondName;                        // Buy confirmation message
    int secondScore;                          // Goods price
    String thirdName;                       // Dialog title text
    int thirdScore;                         // 0 = yes, 1 = no

    int[] dropIds;
    int bonusTimer;
    int bonusType;
    int bonusValue;
    int[] orbX;
    int[] orbY;
    int[] orbState;

    // ── Shared resources ──
    static ActScript spriteRenderer;
    static Transition fader;            // Screen fade transition
    static SpriteImageCache imageBank;
    static Sprite cursorSprite;
    static AnimTable animA;             // Animation sequence arrays A and B
    static AnimTable camera;
    static int statusTimer;                   // Current stage number
    static StoreBilling inventory;        // Store billing / store module
    static Renderer graphics;
    static ResourceLoader recordStore;
    static byte[] nameBuffer;
    static DialogBox battleScreen;
    static Hero player;

    public boolean active;
    static boolean paused;
    boolean inputLocked;
    boolean autoSave;                      // Last payment went through
    public boolean stageClear;
    boolean isTransition;
    int expGain;                               // Stage exit state
    static Random random;
    int poolCount;


    /**
     * Stage exit sequence driven by cellY (0, 10, 20, 80, 100). Returns true only once, after
     * cleanup, and resets cellY to 0 so the next exit starts over.
     */
    private boolean updateTransition2() {
        switch (expGain) {
            case 0:
                // With no talk to show (limited mode at progress 0, or no talk id in column 9), it
                // goes straight to cleanup.
                if (GameData.flag && GameData.header[0] == 0) {
                    expGain = 100;
                    break;
                }

                if (GameData.frameTable[statusTimer][9] == 0) {
                    expGain = 100;
                    break;
                }
                fader.setMode(7);
                loadStage2(0);
                startTalk(player.actor, GameData.frameTable[statusTimer][9]);
                startExit(8);
                expGain += 10;
                break;

            case 10:
                // 等換場結束
                if (fader.update()) {
                    expGain += 10;
                }
                break;

            case 20:
                // wait while the hero is still busy and no key was hit
                if ((player.actor.velX & 0x10000000) == 0 || recordStore.isActionPressed(5)) {
                    removeSlotById(GameData.frameTable[statusTimer][9]);
                    fader.setMode(13);
                    expGain += 60;
                }
                break;
            case 80:
                // 換場結束 重置所有資源
                if (fader.update()) {
                    expGain += 20;
                }
                break;

            case 100:
                clearSlots();
                imageBank.clearImages();
                imageBank.clearFrames();
                animA.reset();
                camera.reset();
                expGain = 0;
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
        if (expGain > 0 && expGain < 100) {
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
        switch (rankScore) {
            // 選擇購買/離開
            case 0:
            case 1:
                if (isConfirmPressed())
                    thirdScore = 0;
                if (isLeftPressed())
                    thirdScore = 1;
                // Key 113, action or down confirms here, but in state 10 down cancels instead.
                // With the cursor on yes, state 0 goes to 1 and then to 2.
                if (recordStore.isPressed(113) || isSelectPressed() || isDownPressed())
                {
                    if (thirdScore == 0) {
                        // 購買
                        rankScore++;
                        if (rankScore == 2) {
                            poolCount = 6;
                        }
                    } else {
                        return true;  // 離開
                    }
                }
                break;

            case 2:
                if (!tickDelay()) {
                    // A negative price from billing falls back to the local table: column 0 is the
                    // goods id and column 2 the price. If the price is still negative it is kept
                    // in cameraX and shown as the connection error number.
                    secondScore = inventory.queryPrice(rankPage);
                    if (secondScore < 0) {
                        // fall back to the local price table
                        for (int i = 0; i < GameData.pointTable.length; i++) {
                            if (rankPage == GameData.pointTable[i][0]) {
                                secondScore = GameData.pointTable[i][2];
                                break;
                            }
                        }
                    }
                    if (secondScore < 0) {
                        rankScore = 3;
                        rankPos = secondScore;  // save error code
                        break;
                    }

                    rankScore = 10;
                    thirdScore = 0;
                }

                break;

            case 3:
                // 錯誤訊息 檢查是否按確認
                if (isSelectPressed())
                    return true;  // 離開
                break;

            case 10:
                if (isDownPressed()) { rankScore = 80; }
                if (isSelectPressed() || recordStore.isPressed(113)) {
                    rankScore = 20;
                }
                break;
            case 20:
                // Each visit charges again, so a retry from state 40 repeats the purchase call.
                // purchaseOk ends up true only when the returned value is non-negative.
                rankPos = inventory.purchase(rankPage);
                autoSave = true;
                if (rankPos < 0) {
                    autoSave = false;
                    rankScore = 3;
                    break;
                }
                if (StoreBilling.getSendState() > 0) {
                    StoreBilling.setSendState(0);
                    GameMidlet.display.vibrate(1);
                }
                rankScore = 21;
                break;
            case 21:
                if (autoSave) {
                    // With bit 8 the purchase is recorded as a single unit and goodsCount is
                    // granted directly. Otherwise the full count is recorded, and the goods are
                    // applied unless bit 4 is set.
                    if ((rankTotal & 8) != 0) {
                        inventory.addToTally(rankPage, secondScore, 1);
                        inventory.addPoints(firstScore);
                    } else {
                        inventory.addToTally(rankPage, secondScore, firstScore);
                        if ((rankTotal & 4) == 0) {
                            inventory.updateItem(rankPage, firstScore, rankTotal);
                        }
                    }
                    rankScore = 45;
                } else {
                    rankScore = 40;
                }
                break;
            case 40:
                // 失敗提示
                if (isConfirmPressed())
                    thirdScore = 0;
                if (isLeftPressed())
                    thirdScore = 1;
                if (isSelectPressed()) {
                    if (thirdScore == 0)
                        rankScore = 20;
                    else
                        rankScore = 80;
                }
                break;
            case 45:
                // 成功提示
                if (isSelectPressed())
                    rankScore = 80;
                break;
            // One extra frame in state 80 before 100 returns true. Cancelling from state 10 or 40
            // passes through here too.
            case 80:
                rankScore = 100;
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
        if (rankScore < 10) {
            if (rankScore == 3) {
                // 錯誤提示
                int box_x = (Renderer.width - 168) / 2;
                int box_y = (Renderer.height - 72) / 2;
                DialogBox.drawFrame(box_x, box_y, 14, 6, 0, 16);

                String tmp = null;
                tmp = "連線錯誤 : " + rankPos;
                graphics.drawString(tmp, (Renderer.width - graphics.stringWidth(tmp)) / 2, box_y + 12, 0xffffff, 0);
                return;
            } else if (rankScore == 0 || rankScore == 1) {
                // box
                final int box_w = 180;
                int box_x = (Renderer.width - box_w) / 2;
                int box_y = (Renderer.height - 72) / 2;
                DialogBox.drawFrame(box_x, box_y, 15, 6, 0, 16);
                String tmp = null;
                if (rankScore == 0) {
                    tmp = thirdName;
                    graphics.drawString(tmp, (Renderer.width - graphics.stringWidth(tmp)) / 2, box_y + 8, 0xffffff, 0);

                    tmp = secondName;
                    graphics.drawString(tmp, box_x + 16, box_y + 8 + graphics.fontHeight, 0xffffff, 0);
                } else {
                    tmp = "是否立即購買 ?";
                    graphics.drawString(tmp, (Renderer.width - graphics.stringWidth(tmp)) / 2, box_y + 12, 0xffffff, 0);
                }

                // 繪製YES/NO選項
                box_x += 90;
                int w = 30, x = box_x, y = box_y + 50;

                if (thirdScore == 0) {
                    imageBank.drawSpriteAt(2, 23, x, y, 0);
                } else {
                    // 取消變灰
                    SpriteImageCache.setColorAdjust(50, 50, 50);
                    imageBank.drawSprite(2, 23, x, y, 0, 4, 0);
                }

                if (thirdScore == 1) {
                    imageBank.drawSpriteAt(2, 24, x + w, y, 0);
                } else {
                    SpriteImageCache.setColorAdjust(50, 50, 50);
                    imageBank.drawSprite(2, 24, x + w, y, 0, 4, 0);
                }
            }
        }

        // From state 10 on, the full-screen page is always drawn first. The fail (40), success
        // (45) and connecting (20) boxes are then layered on top of it.
        if (rankScore >= 10) {
            // 充值頁面

            // 背景顏色
            graphics.fillRect(0, 0, Renderer.width, Renderer.height, Renderer.rgb(236, 236, 236));

            final int x_gp = 4;
            final int color_title = Renderer.rgb(192, 0, 0),
                    color_text = 0xffffff;
            int y;
            String tmp = "購買商品 :";
            // [購買商品]
            y = x_gp;
            graphics.fillRoundRect(0, y, Renderer.width, graphics.fontHeight + 1, 4, 4, color_title);
            graphics.drawString(tmp, x_gp, y, color_text, 0);
            // [商品名稱]
            y += graphics.fontHeight;
            graphics.drawText(firstName, x_gp, y, 0);
            y += (graphics.fontHeight * 2);
            // [商品售價 :]
            tmp = "價格 :";
            graphics.fillRoundRect(0, y, Renderer.width, graphics.fontHeight + 1, 4, 4, color_title);
            graphics.drawString(tmp, x_gp, y, color_text, 0);
            // [售價]
            y += graphics.fontHeight;
            tmp = "NTD " + secondScore + " 元";
            graphics.drawText(tmp, x_gp, y, 0);
            y += (graphics.fontHeight * 2);
            // [付款方式 :]
            tmp = "付款方式 :";
            graphics.fillRoundRect(0, y, Renderer.width, graphics.fontHeight + 1, 4, 4, color_title);
            graphics.drawString(tmp, x_gp, y, color_text, 0);
            // [付款方式]
            y += graphics.fontHeight;
            graphics.drawText("手機扣款", x_gp, y, 0);

            // [1]確定
            tmp = "[1]確定";
            int w = graphics.stringWidth(tmp) + 8;
            y = Renderer.height - graphics.fontHeight - 8;
            graphics.fillRoundRect(2, y, w, graphics.fontHeight + 2, 4, 4, Renderer.rgb(191, 190, 190));
            graphics.fillRoundRect(3, y + 1, w - 2, graphics.fontHeight - 1, 4, 4, Renderer.rgb(248, 232, 57));
            graphics.drawText(tmp, x_gp, y, Renderer.rgb(192, 0, 0));
            // [3]取消 (same button width as [1])
            tmp = "[3]取消";
            // The cancel button reuses the confirm button's width w. When both labels are the same
            // width, a label width s gives x = width - s - 10 and a button of s + 8, so it ends 2
            // px from the right edge. This mirrors the confirm button starting at x = 2.
            int x = Renderer.width - graphics.stringWidth(tmp) - 8 - 2;
            graphics.fillRoundRect(x, y, w, graphics.fontHeight + 2, 4, 4, Renderer.rgb(191, 190, 190));
            graphics.fillRoundRect(x + 1, y + 1, w - 2, graphics.fontHeight - 1, 4, 4, Renderer.rgb(248, 232, 57));
            graphics.drawText(tmp, x + 2, y, Renderer.rgb(192, 0, 0));
        }

        if (rankScore == 40) {
            // 扣款失敗
            int box_x = Renderer.width - 180 >> 1;
            int box_y = Renderer.height - 60 >> 1;
            DialogBox.drawFrame(box_x, box_y, 15, 5, 0, 16);

            int y = box_y + 10;
            String tmp = "扣款失敗!是否重試";
            graphics.drawString(tmp, (Renderer.width - graphics.stringWidth(tmp)) / 2, y, 0xffffff, 0);

            Image img_yes = null, img_no = null;
            y += 36;
            if (thirdScore == 0) {
                img_yes = imageBank.getImage(135);
                SpriteImageCache.setColorAdjust(50, 50, 50);
                img_no = imageBank.getTintedImage(136, 4);
            }
            if (thirdScore == 1) {
                img_no = imageBank.getImage(136);
                SpriteImageCache.setColorAdjust(50, 50, 50);
                img_yes = imageBank.getTintedImage(135, 4);
            }

            graphics.drawImage(img_yes, box_x + 58, y);
            graphics.drawImage(img_no, box_x + 83, y);
        }

        if (rankScore == 45) {
            // 扣款成功
            DialogBox.drawFrame(Renderer.width - 180 >> 1, Renderer.height - 36 >> 1, 15, 3, 0, 16);

            String tmp = "扣款成功!請繼續遊戲";
            graphics.drawString(tmp, (Renderer.width - graphics.stringWidth(tmp)) / 2,
                    (Renderer.height - graphics.fontHeight) / 2, 0xffffff, 0);
        }

        if (rankScore == 2 || rankScore == 5 || rankScore == 20) {
            DialogBox.drawFrame(Renderer.width - 144 >> 1, Renderer.height - 36 >> 1, 12, 3, 0, 16);
            String tmp = "連線中...";
            graphics.drawString(tmp, (Renderer.width - graphics.stringWidth(tmp)) / 2,
                    (Renderer.height - graphics.fontHeight) / 2, 0xffffff, 0);
        }
    }

    //==================================================================
    // Painting
    //==================================================================

    public final void paint(Graphics g) {
        if (active) {
            return;
        }

        Graphics buffer = graphics.begin(g);

        // The first chain picks the base screen. The exact values must come before the >= 18 test,
        // or they would fall into the plain game view. States 18, 200 and 1000 reach that view and
        // then get their overlay from the second chain. Values below 18 that are not listed draw
        // no base screen.
        if (paused) {

            if (isTransition) {
                renderScreen();

            } else if (delayTicks == 100) {
                renderScreen2();

            } else if (delayTicks == 120) {
                drawItemMenu();

            } else if (delayTicks == 300) {
                drawScreen();

            } else if (delayTicks == 500) {
                drawEquipMenu();

            } else if (delayTicks == 2000) {
                drawChoiceBox();

            } else if (delayTicks == 3000) {
                paintOverlay();

            } else if (delayTicks == 7777) {
                drawConnecting();

            } else if (delayTicks == 8888) {
                updateBattle();

            } else if (delayTicks == 9999) {
                drawIntro();

            } else if (delayTicks == 60) {
                renderTransition();

            } else if (delayTicks >= 18) {
                renderGame();
                battleScreen.draw();
            }

            if (delayTicks == 18) {
                drawPreviewPanel();

            } else if (delayTicks == 200) {
                renderStateOverlay();

            } else if (delayTicks == 1000) {
                drawNotice();
            }

        } else {
            renderFrame(buffer);
        }

        // The fade is drawn after the screen so it covers everything. The play timer ticks once
        // per painted frame, and flush comes last.
        fader.render();
        tickPlayTime();

        graphics.flush();
    }

    //==================================================================
    // 狀態重置
    //==================================================================

    private void resetAllStates() {
        resetPlayerStats();

        // -1 marks an empty selection or slot throughout these arrays.
        player.mountSlot = -1;
        player.mountId = -1;
        player.specialSlotIndex = -1;
        player.specialSlotItem = -1;

        for (int i = 0; i < player.weaponSlots.length; i++) {
            player.weaponSlots[i] = -1;
            player.weaponIds[i] = -1;
        }

        for (int i = 0; i < player.armorSlots.length; i++) {
            player.armorSlots[i] = -1;
            player.armorIds[i] = -1;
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
        player.flagBonusTimer = 0;
        player.flagBonus = 0;
        player.accessoryBonusTimer = 0;
        player.accessoryBonus = 0;
        player.healBonusTimer = 0;
        player.healBonus = 0;
        player.invincibleTimer = 0;
        player.relation = 0;
        player.extraState = 0;
    }



    private void updatePlayerInput() {
        ActorData me;

        // Any of the bits in 0x1003c000 blocks all input this frame. Bit 0x10000000 is the same
        // one the stage exit waits on.
        if (((me = player.actor).velX & 0x1003c000) != 0)
            return;
        if ((me.velX & 0x800000) != 0 && me.spriteId >= 1) {
            return;
        }

        // 隱藏中: wait until the sprite is visible again
        if ((me.velY & 0x40000000) != 0) {
            spriteRenderer.execute(me.owner, me);
            if ((me.owner.flags & 1) == 0)
                return;

            me.velY &= 0xbfffffff;

            if ((me.velY & 0x80000000) != 0) {
                int frame = me.owner.animId;
                me.owner.animId = player.lastSpriteId;
                player.lastSpriteId = frame;
            }
        }
        // 524288 is 0x80000, the moving bit. It is cleared every frame and set again by any held
        // direction, and the idle check at the end relies on that.
        me.velX &= ResourceLoader.invert(524288);

        if ((me.velY & 0x40000000) == 0)
        {
            if (recordStore.isPressed(112)) {
                if ((me.velY & 0x80000000) != 0) {
                    updateMonsterAction(me, 30);
                    return;
                }
                if ((me.pointsB & 0x20) != 0) {
                    updateMonsterAction(me, 80);
                    return;
                }
            }

            if ((recordStore.isPressed(119) || recordStore.isPressed(121)) && !player.inBattle) {
                int count = 0;
                // Only the first 8 pending kinds are counted, so pendingKinds needs at least 8
                // entries. A kind of -1 marks an empty slot.
                for (int i = 0; i < 8; i++) if (player.armorIds[i] >= 0) count++;
                if (count > 0) {
                    openPartyMenu(1, 0);
                    delayTicks = 50;
                    return;
                }
            }

            // Both branches return, so using an item skips movement for that frame. Mode 0 is used
            // when bit 0x10 of pointsB is set.
            if (recordStore.isPressed(113)) {
                if ((me.pointsB & 0x10) != 0) {
                    useItem(me, 0);
                    return;
                }
                useItem(me, 1);
                return;
            }
        }

        // 移動
        if (recordStore.isHeld(63) || recordStore.isHeld(114)) {
            me.velX |= 0x80000;
            me.owner.frame = 2 + (me.flagI & 1);
            spriteRenderer.execute(me.owner, me);
            // Vertical steps are flagN - 2 and horizontal steps are flagN. With flagN 6, that is 4
            // px up or down and 6 px sideways.
            moveActor(me, 0, -(me.flagN - 2));
        }

        if (recordStore.isHeld(62) || recordStore.isHeld(120)) {
            me.velX |= 0x80000;
            me.owner.frame = 2 + (me.flagI & 1);
            spriteRenderer.execute(me.owner, me);
            moveActor(me, 0, me.flagN - 2);
        }
        if (recordStore.isHeld(61) || recordStore.isHeld(116)) {
            me.velX |= 0x80000;
            // flagI holds the facing: 0 after moving toward negative x, 1 toward positive x. The
            // walk pose is attr 2 + flagI and the idle pose is attr 0 + flagI.
            me.flagI = 0;
            me.owner.frame = 2;
            spriteRenderer.execute(me.owner, me);
            moveActor(me, -me.flagN, 0);
        }
        if (recordStore.isHeld(60) || recordStore.isHeld(118)) {
            me.velX |= 0x80000;
            me.flagI = 1;
            me.owner.frame = 3;
            spriteRenderer.execute(me.owner, me);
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
            me.owner.frame = 0 + (me.flagI & 1);
            spriteRenderer.execute(me.owner, me);
        }
    }



    private void startStage(int encounterCount) {
        player.pendingEvent = null;

        if (stageClear)
            player.ammo = 99999;

        // A fresh game wipes progress and tallies together over progressFlags.length, so tallies
        // must be at least that long.
        if (questDone) {
            // fresh game
            player.difficulty = 3;

            for (int i = 0; i < nameBuffer.length; i++) {
                nameBuffer[i] = 0;
                player.tallies[i] = 0;
            }
            player.actor = null;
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
            if ((params = GameData.readEntryRecord(recordStore, player.difficulty, player.mapNumber)) != null) {
                player.maxPoints = params[0] * 10;
                player.stageBonus = params[3];
                player.stageRank = (byte) params[4];
                player.stageRegion = (byte) params[5];
                player.tier = (byte) params[6];
            }

            player.attackBonus = 0;
            player.level = GameData.sizeClass;
            player.status = 0;
            player.flagBonusTimer = 0;
            player.flagBonus = 0;
            player.accessoryBonusTimer = 0;
            player.accessoryBonus = 0;
            player.healBonusTimer = 0;
            player.healBonus = 0;
            player.invincibleTimer = 0;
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
        GameData.readRecordsFor(recordStore, player.difficulty);
        player.hasBye = false;
        player.inBattle = false;
        // Stages whose column 8 is 2 or more leave through exit 8, and all others through exit 1.
        if (GameData.frameTable[encounterCount][8] >= 2) {
            startExit(8);
            return;
        }
        startExit(1);
    }




    private void updateActor() {
        ActorData me;

        if ((me = player.actor) == null) {
            return;
        }

        int count;
        // Owning goods 205 fills weaponId up to shopPrice. The check at the end then keeps bit
        // 0x20 set for as long as weaponId stays at or above shopPrice.
        if ((count = inventory.getItemCount(205)) > 0)
        {
            player.actor.weaponId = player.actor.shopPrice;
            me.pointsB |= 0x20;
        }
        // swap to the alternate frame set
        if ((me.velY & 0x100000) != 0) {
            if (me.owner.animId == 3)
                me.owner.animId = 8;
            else if (me.owner.animId >= 43 && me.owner.animId <= 47)
                me.owner.animId += 167;

        } else {
            if (player.mountId == 2) {
                if (me.owner.animId == 3)
                    me.owner.animId = 6;
                else if (me.owner.animId >= 43 && me.owner.animId <= 47)
                    me.owner.animId += 157;
            }
            if (player.mountId == 3) {
                if (me.owner.animId == 3)
                    me.owner.animId = 7;
                else if (me.owner.animId >= 43 && me.owner.animId <= 47)
                    me.owner.animId += 162;
            }
        }

        if ((me.velY & 0x400000) != 0) {
            me.owner.flags |= 0x1000;
            me.owner.modeParam = 4;
        }
        if ((me.velX & 0x10004000) != 0) {
            return;
        }
        if ((me.pointsB & 1) != 0) {
            return;
        }
        if ((me.velY & 0x1000000) != 0) {
            cursorSprite.animId = 145;
            cursorSprite.frame = 2;
            spriteRenderer.runAct(cursorSprite);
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
            player.goldPopupTimer--;
            player.iconOffsetY[0]--;
            if (player.goldPopupTimer <= 0) {
                me.velY &= 0xfdffffff;
            }
        }

        // timed buffs: count down and undo when they run out
        if ((me.pointsB & 4) != 0) {
            player.invincibleTimer--;
            if (player.invincibleTimer <= 0) {
                if ((me.velY & 0x1000000) != 0) {
                    me.velY &= 0xfeffffff;
                }
                player.invincibleTimer = 0;
                me.pointsB &= ResourceLoader.invert(4);
            }
        }
        if ((me.pointsB & 8) != 0) {
            player.flagBonusTimer--;
            if (player.flagBonusTimer <= 0) {
                me.flagN -= player.flagBonus;
                player.flagBonusTimer = 0;
                me.pointsB &= ResourceLoader.invert(8);
            }
        }
        if ((me.pointsB & 2) != 0) {
            player.accessoryBonusTimer--;
            if (player.accessoryBonusTimer <= 0) {
                me.accessoryId -= player.accessoryBonus;
                player.accessoryBonusTimer = 0;
                me.pointsB &= ResourceLoader.invert(2);
            }
        }

        if ((me.pointsB & 0x100) != 0) {
            player.healBonusTimer--;
            if (player.healBonusTimer <= 0) {
                me.healAmount -= player.healBonus;
                player.healBonusTimer = 0;
                me.pointsB &= ResourceLoader.invert(256);
            }
        }

        if (me.weaponId >= me.shopPrice) {
            if ((me.pointsB & 0x20) == 0)
                me.pointsB |= 0x20;
        } else {
            me.pointsB &= ResourceLoader.invert(32);
        }

        // 更新相機位置
        updateCamera(camera.xAt(me.valueC), camera.yAt(me.valueC));

        if ((me.velX & 0x40000000) != 0) {
            return;
        }

        advanceLevel(1);
        // level up
        if (player.levelIndex < GameData.ids.length && player.exp >= GameData.ids[player.levelIndex]) {
            player.levelIndex++;
            player.level++;
            spawnSprite(me, 181, 5, 0, me.valueC, me.valueD);
        }

        int rv;
        // Region changes are ignored while regionLock is nonzero. A stage with column 10 above 0
        // opens screen 300, and any other stage fades out with mode 13 into state 30.
        if (player.regionLock == 0 && (rv = findRegionId(me.valueC, me.valueD)) > 0) {
            statusTimer = rv;
            Device.alert(1000);

            if (GameData.frameTable[statusTimer][10] > 0) {
                inputLocked = false;
                setStepMode(1, true, -1);
                delayTicks = 300;
                return;
            }
            fader.setMode(13);
            delayTicks = 30;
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
