package GaldeZo;

import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import nokia20.Delay;
import nokia20.Renderer;
import nokia20.ResourceLoader;
import nokia20.SoundManager;

public final class GameCanvas extends FullCanvas implements Runnable, CommandListener {

    static int delayTicks;
    public static final int LEVEL_CAP;
    int currentFrameIndex;
    static final byte[] SIGNATURE_BYTES;
    String message;
    int scrollOffset;
    int visibleCount;
    int cellSize;
    static int boxWidth;
    String statusText;
    int animRowStart;
    static int pageIndex;
    static int pageCount;
    static StringBuffer logBuffer;
    int tileWidth;
    int tileHeight;
    static String statusMessage;
    public static String defaultNickname;
    int hoverIndex;
    boolean paused;
    int count;
    int cursorIndex;
    int startMoveY;
    int moveStep;
    int vx;
    int boxHeight;
    int offsetX;
    int offsetY;
    int cellGap;
    Command okCommand;
    Command backCommand;
    Form inputForm;
    int[] levelCounts;
    int levelTotal;
    int menuIndex;
    int[] actionIndex;
    int menuCount;
    int menuTop;
    int[] timerValues;
    int[] barWidths;
    int barCount;
    int barMax;
    int panelX;
    int panelY;
    int panelWidth;
    int panelHeight;
    int textLine;
    String titleText;
    int titleColor;
    String subtitleText;
    int subtitleColor;
    String footerText;
    int scrollStep;
    int scrollTarget;
    int scrollMin;
    int scrollMax;
    static int[] bestTimes;
    static Fader fader;
    static SpriteImageCache imageBank;
    static Camera animA;
    static Camera camera;
    static String nickname;
    static int stageIndex;
    static Renderer graphics;
    static SoundManager screenSwitcher;
    static ResourceLoader recordStore;
    int fireDelay;
    int targetX2;
    int targetY2;
    int hudY;
    int hitFlash;
    int frameIndex;
    int maxStep;
    ActorData actor;
    int fromX;
    int fromY;
    int homeX;
    int homeY;
    static byte[] endKeyBytes;
    static byte[] bitFlags;
    static int activeSprites;
    static int[] blockMinX;
    static int[] blockMaxX;
    static int[] blockMinY;
    static int[] blockMaxY;
    static GameState2 player;
    Effect[] afterimages;
    public boolean isBusy;
    boolean busy;
    boolean autoScroll;
    boolean dialogShown;
    int fadeTimer;
    int hoverTimer;
    GameState2[] battlerList;
    int fadeTarget;
    int lastTurn;
    int[] heroAlive;
    int turnIndex;
    int[] damageA;
    int[] damageB;
    int choice;

    /**
     * Writes every entry of bestTimes as a 4-byte int, back to back, into the record named by
     * statusText.
     */
    private void saveIds() {
        byte[] buffer = new byte[2048];
        recordStore.openRecord(statusText, buffer, buffer.length);

        int pos = 0;
        for (int i = 0; i < bestTimes.length; i++) {
            ResourceLoader.writeInt(bestTimes[i], buffer, pos);
            pos += 4;
        }
        // The record is written only while pos stays below the 2048-byte buffer. At most 511 times
        // fit, because 512 × 4 makes pos equal 2048 and the write is skipped.
        if (pos < buffer.length) {
            ResourceLoader.writeRecord(buffer, pos);
        }

        ResourceLoader.closeRecord();
    }

    /**
     * Copies endKeyBytes raw into the "end_61" record. Up to 63 bytes are written. Exactly 64
     * leaves pos equal to the buffer length and nothing is written. More than 64 overruns the
     * buffer, and the catch swallows the exception.
     */
    private static void saveEndKey() {
        try {
            byte[] buffer = new byte[64];
            recordStore.openRecord("end_61", buffer, buffer.length);

            int pos = 0;
            for (int i = 0; i < endKeyBytes.length; i++) {
                buffer[pos] = endKeyBytes[i];
                pos++;
            }
            if (pos < buffer.length) {
                ResourceLoader.writeRecord(buffer, pos);
            }

            ResourceLoader.closeRecord();
        } catch (Exception e) {
            // Ignore
        }
    }

    /**
     * Writes the live player into the record "save_75sp_<slot>". Slots at or past
     * battlerList.length are ignored, and any exception during the write drops the save without a
     * trace.
     */
    private void saveHero(int slot) {
        if (slot >= battlerList.length) {
            return;
        }

        // Best scores are checked and saved first, so the ids record can change even when the hero
        // record below fails.
        if (updateBestScores() >= 0) {
            saveIds();
        }

        try {
            byte[] buffer = new byte[4096];
            recordStore.openRecord("save_75sp_" + slot, buffer, buffer.length);

            // The first 64 bytes use hard-coded offsets, and pos counts the same bytes alongside
            // them. After the targetCount int, pos is 64. Any added, removed or resized field must
            // shift every later offset and keep pos in step.
            int pos = 0;
            // Placeholder only. Offset 0 is overwritten with the final length just before the
            // record is written.
            ResourceLoader.writeInt(0, buffer, 0);
            pos += 4;
            ResourceLoader.writeInt(stageIndex, buffer, 4);
            pos += 4;
            buffer[8] = (byte)player.heroClass;
            pos++;
            buffer[9] = player.rank;
            pos++;
            buffer[10] = player.weaponType;
            pos++;
            buffer[11] = player.shieldType;
            pos++;
            buffer[12] = player.helmType;
            pos++;
            buffer[13] = player.classId;
            pos++;
            ResourceLoader.writeInt(player.expPoints, buffer, 14);
            pos += 4;
            ResourceLoader.writeInt(player.nextExp, buffer, 18);
            pos += 4;
            ResourceLoader.writeInt(player.gold, buffer, 22);
            pos += 4;

            // Saving folds pendingPoints into points and clears it on the live player, even if the
            // write later fails.
            player.points += player.pendingPoints;
            player.pendingPoints = 0;
            ResourceLoader.writeInt(player.points, buffer, 26);
            pos += 4;
            ResourceLoader.writeShort(player.currentHp, buffer, 30);
            pos += 2;
            buffer[32] = player.stepCount;
            pos++;
            ResourceLoader.writeShort(player.slotA, buffer, 33);
            pos += 2;
            buffer[35] = player.slotB;
            pos++;
            ResourceLoader.writeShort(player.slotC, buffer, 36);
            pos += 2;
            buffer[38] = player.slotD;
            pos++;
            ResourceLoader.writeShort(player.slotE, buffer, 39);
            pos += 2;
            ResourceLoader.writeShort((short)player.heroActor.startY, buffer, 41);
            pos += 2;
            ResourceLoader.writeShort((short)player.heroActor.sellPrice, buffer, 43);
            pos += 2;
            ResourceLoader.writeShort(player.heroActor.accessoryId, buffer, 45);
            pos += 2;
            ResourceLoader.writeShort(player.heroActor.healAmount, buffer, 47);
            pos += 2;
            buffer[49] = player.heroActor.flagN;
            pos++;
            ResourceLoader.writeInt(player.heroActor.pointsB, buffer, 50);
            pos += 4;
            ResourceLoader.writeShort(player.heroActor.weaponId, buffer, 54);
            pos += 2;
            ResourceLoader.writeShort(player.heroActor.shopPrice, buffer, 56);
            pos += 2;
            buffer[58] = player.heroActor.armorType;
            pos++;
            buffer[59] = player.heroActor.status;
            pos++;
            ResourceLoader.writeInt(player.heroActor.targetCount, buffer, 60);
            pos += 4;

            // 99 × 4 ints take 1584 bytes, so pos runs from 64 to 1648. From here on, offsets come
            // only from pos.
            for (int i = 0; i < 99; i++) {
                for (int j = 0; j < 4; j++) {
                    ResourceLoader.writeInt(player.itemTable[i][j], buffer, pos);
                    pos += 4;
                }
            }

            buffer[pos] = player.extraByte;
            pos++;
            ResourceLoader.writeInt(player.moneyTotal, buffer, pos);
            pos += 4;
            ResourceLoader.writeInt(player.moneySpent, buffer, pos);
            pos += 4;

            for (int i = 0; i < 10; i++) {
                ResourceLoader.writeInt(player.itemCounts[i], buffer, pos);
                pos += 4;
                ResourceLoader.writeInt(player.itemPrices[i], buffer, pos);
                pos += 4;
            }

            for (int i = 0; i < 8; i++) {
                ResourceLoader.writeInt(player.equipIds[i], buffer, pos);
                pos += 4;
                ResourceLoader.writeInt(player.equipLevels[i], buffer, pos);
                pos += 4;
            }

            ResourceLoader.writeInt(player.bonusFlagsA, buffer, pos);
            pos += 4;
            ResourceLoader.writeInt(player.bonusFlagsB, buffer, pos);
            pos += 4;

            for (int i = 0; i < player.questFlags.length; i++) {
                buffer[pos] = player.questFlags[i];
                pos++;
            }

            for (int i = 0; i < player.unlockTimes.length; i++) {
                ResourceLoader.writeInt(player.unlockTimes[i], buffer, pos);
                pos += 4;
            }

            buffer[pos] = player.lastSave;
            pos++;
            ResourceLoader.writeInt(player.totalDamage, buffer, pos);
            pos += 4;
            ResourceLoader.writeInt(player.totalHeal, buffer, pos);
            pos += 4;

            for (int i = 0; i < bitFlags.length; i++) {
                buffer[pos] = bitFlags[i];
                pos++;
            }

            ResourceLoader.writeInt(player.score, buffer, pos);
            pos += 4;
            buffer[pos] = player.difficulty;
            pos++;
            buffer[pos] = player.mode;
            pos++;
            ResourceLoader.writeInt(player.killTotal, buffer, pos);
            pos += 4;
            ResourceLoader.writeInt(player.playTime, buffer, pos);
            pos += 4;
            ResourceLoader.writeInt(player.bestScore, buffer, pos);
            pos += 4;

            // busy is stored as a single byte, 1 or 0.
            if (busy) {
                buffer[pos] = 1;
            } else {
                buffer[pos] = 0;
            }
            pos++;

            ResourceLoader.writeInt(player.heroActor.turnOrder, buffer, pos);
            pos += 4;
            ResourceLoader.writeInt(player.heroActor.velY, buffer, pos);
            pos += 4;

            // Nothing is saved unless the whole layout, including the variable-length questFlags,
            // unlockTimes and bitFlags, ends below 4096 bytes.
            if (pos < buffer.length) {
                // The first int of the record holds its used length
                ResourceLoader.writeInt(pos, buffer, 0);
                ResourceLoader.writeRecord(buffer, pos);
            }

            ResourceLoader.closeRecord();
        } catch (Exception e) {
            // Ignore
        }
    }

    private static void saveNews() {
        byte[] buffer = new byte[256];
        recordStore.openRecord("news", buffer, buffer.length);
        ResourceLoader.writeString(GameData.description);
        ResourceLoader.closeRecord();
    }

    private static void saveNick() {
        byte[] buffer = new byte[256];
        recordStore.openRecord("nick", buffer, buffer.length);
        ResourceLoader.writeString(nickname);
        ResourceLoader.closeRecord();
    }

    /**
     * Slot dialog driven by fadeTimer as a state number, advancing at most one state per call.
     * Returns true only on the call that handles state 100. Returns false in every other state and
     * whenever player is null.
     */
    private boolean updateStateMachine() {
        if (player == null) {
            return false;
        }
        switch (fadeTimer) {
        case 0:
            // Each run starts here with fresh GameState2 slots, because state 100 leaves every
            // entry of battlerList null.
            for (int i = 0; i < battlerList.length; i++) {
                battlerList[i] = null;
                battlerList[i] = new GameState2();
            }
            turnIndex = 0;
            hoverTimer = 0;
            choice = 0;
            lastTurn = 0;
            fadeTimer = 10;
            break;
        case 10:
            fadeTimer = 11;
            break;
        case 11:
            hoverTimer = 0;
            // Only slot 0 is probed. A nonzero heroAlive entry means the slot holds a save.
            heroAlive[0] = loadSaveSlot(0);
            // With autoScroll off and isBusy set, the whole dialog is skipped and the next call
            // goes straight to cleanup.
            if (!autoScroll && isBusy) {
                fadeTimer = 100;
            } else {
                // These zero the per-card position offsets that drawScreen adds to each card.
                damageA[2] = (damageA[1] = damageA[0] = 0);
                damageB[2] = (damageB[1] = damageB[0] = 0);
                fadeTimer = 30;
            }
            break;
        case 20:
            // turnIndex falls by 2 per call. A start of 12, as set in states 30 and 40, takes six
            // calls to reach 0.
            turnIndex -= 2;
            if (turnIndex <= 0) {
                turnIndex = 0;
                fadeTimer = 21;
            }
            break;
        case 21:
            fadeTimer = 22;
            break;
        case 22:
            if (recordStore.isKeyDown(61, 1) || recordStore.isKeyDown(116, 1) || recordStore.wasKeyPressed(113)) {
                choice = 0;
            }
            if (recordStore.isKeyDown(60, 1) || recordStore.isKeyDown(118, 1)) {
                choice = 1;
            }
            // The cancel keys win over the confirm keys checked next. They force choice 1, set
            // dialogShown and jump to cleanup.
            if (!recordStore.wasKeyPressed(57) && !recordStore.wasKeyPressed(115)) {
                if (recordStore.wasKeyPressed(58) || recordStore.wasKeyPressed(59) || recordStore.wasKeyPressed(113) || recordStore.wasKeyPressed(117)) {
                    if (choice == 0) {
                        damageA[2] = (damageA[1] = damageA[0] = 0);
                        damageB[2] = (damageB[1] = damageB[0] = 0);
                        if (autoScroll) {
                            fadeTimer = 30;
                        } else {
                            fadeTimer = 50;
                        }
                    } else {
                        fadeTimer = 80;
                    }
                }
            } else {
                choice = 1;
                dialogShown = true;
                fadeTimer = 100;
            }
            break;
        case 30:
            // With autoScroll, an empty slot goes straight to 50 with no prompt, and an occupied
            // one opens the overwrite prompt in 40. Without autoScroll, this state holds until the
            // hovered slot is occupied.
            if (autoScroll) {
                if (heroAlive[hoverTimer] == 0) {
                    fadeTimer = 50;
                } else {
                    turnIndex = 12;
                    fadeTimer = 40;
                    choice = 0;
                }
            } else if (heroAlive[hoverTimer] > 0) {
                turnIndex = 12;
                fadeTimer = 40;
                choice = 0;
            }
            break;
        case 40:
            if (isLeftPressed() || isRightPressed()) {
                choice++;
                // Masking with 1 keeps choice at 0 or 1, so left and right both toggle it.
                choice &= 1;
            }
            if (isActionPressed()) {
                fadeTimer = 80;
            }
            // This check runs after the action key, so confirm decides when both are pressed in
            // one frame. Only choice 0 continues to 50.
            if (isConfirmPressed()) {
                fadeTimer = 80;
                if (choice == 0) {
                    fadeTimer = 50;
                }
            }
            break;
        case 50:
            // Starts a 1500 ms pause that state 60 waits out before moving on.
            if (heroAlive[hoverTimer] == 0 && !autoScroll) {
                Delay.start(1500);
                fadeTimer = 60;
            } else if (autoScroll) {
                fadeTimer = 51;
            } else {
                fadeTimer = 80;
            }
            break;
        case 51:
            saveHero(hoverTimer);
            fadeTimer = 80;
            break;
        case 60:
            if (!Delay.isRunning()) {
                fadeTimer = 80;
            }
            break;
        case 80:
            fadeTimer = 100;
            break;
        case 100:
            if (autoScroll) {
                fader.setMode(13);
                delayTicks = 30;
            } else if (choice == 0 && heroAlive[hoverTimer] != 0) {
                // Copies the chosen slot into the live player. heroActor is cleared, so
                // clampToBounds skips the hero until something sets it again.
                GameState2 record = battlerList[hoverTimer];

                player.heroActor = null;
                player.stageNo = record.stageNo;
                player.heroClass = record.heroClass;
                player.rank = record.rank;
                player.weaponType = record.weaponType;
                player.shieldType = record.shieldType;
                player.classId = record.classId;
                player.lastX = record.lastX;
                player.levelExp = record.levelExp;
                player.faceDir = record.faceDir;
                player.animState = record.animState;
                player.hitCount = record.hitCount;
                player.weaponLevel = record.weaponLevel;
                player.helmLevel = record.helmLevel;
                player.shieldLevel = record.shieldLevel;
                player.accessoryLevel = record.accessoryLevel;
                player.lastY = record.lastY;
                player.skillA = record.skillA;
                player.gold = record.gold;
                player.playTime = record.playTime;
                player.score = record.score;
                player.expPoints = record.expPoints;
                player.nextExp = record.nextExp;
                player.skillB = record.skillB;
                player.points = record.points;
                player.bestScore = record.bestScore;
                player.skillC = record.skillC;
                player.currentHp = record.currentHp;
                player.stepCount = record.stepCount;
                player.slotA = record.slotA;
                player.slotB = record.slotB;
                player.slotC = record.slotC;
                player.slotD = record.slotD;
                player.slotE = record.slotE;

                for (int i = 0; i < 99; i++) {
                    for (int j = 0; j < 4; j++) {
                        player.itemTable[i][j] = record.itemTable[i][j];
                    }
                }

                player.extraByte = record.extraByte;
                player.moneyTotal = record.moneyTotal;
                player.moneySpent = record.moneySpent;

                for (int i = 0; i < 10; i++) {
                    player.itemCounts[i] = record.itemCounts[i];
                    player.itemPrices[i] = record.itemPrices[i];
                }

                for (int i = 0; i < 8; i++) {
                    player.equipIds[i] = record.equipIds[i];
                    player.equipLevels[i] = record.equipLevels[i];
                }

                player.difficulty = record.difficulty;
                player.mode = record.mode;
                player.bonusFlagsA = record.bonusFlagsA;
                player.bonusFlagsB = record.bonusFlagsB;
                player.killTotal = record.killTotal;

                for (int i = 0; i < player.questFlags.length; i++) {
                    player.questFlags[i] = record.questFlags[i];
                }

                for (int i = 0; i < bitFlags.length; i++) {
                    bitFlags[i] = record.bitFlags[i];
                }

                stageIndex = record.stageNo;
                fader.setMode(13);
                delayTicks = 30;
            } else {
                if (fadeTarget == 10) {
                    clearEffects2();
                    clearEffects();
                    screenSwitcher.play(0, 0);
                    enterPhase(1, true);
                    delayTicks = fadeTarget;
                } else {
                    screenSwitcher.play(11, 0);
                    delayTicks = fadeTarget;
                }
            }
            // Runs on every exit through state 100. Afterwards, battlerList holds only nulls and
            // heroAlive only zeros until state 0 runs again.
            for (int i = 0; i < battlerList.length; i++) {
                battlerList[i] = null;
                heroAlive[i] = 0;
            }
            return true;
        }
        return false;
    }

    private void drawScreen() {
        Image image = null;
        // Draws nothing in the same case where state 11 skips the dialog.
        if (!autoScroll && isBusy) {
            return;
        }

        // States 20–29 show only the title and the yes/no box, with no background and no slot
        // card.
        if (fadeTimer >= 20 && fadeTimer < 30) {
            if (!autoScroll) {
                image = imageBank.getImage(149);
            } else {
                image = imageBank.getImage(148);
            }
            graphics.drawImage(image, (Renderer.width - image.getWidth()) / 2, 5);

            // The 96 × 72 box is centred and then pushed 8 px down. For example, a 176 × 208
            // screen gives boxX 40 and boxY 68 + 8 = 76.
            int boxX = (Renderer.width - 96) / 2;
            int boxY = (Renderer.height - 72) / 2;
            boxY += 8;
            DialogBox.drawFrame(boxX, boxY, 8, 6, 0, 16);

            Image iconImage = imageBank.getImage(153);
            graphics.drawImage(iconImage, boxX + 14, boxY + 7);

            if (choice == 0) {
                imageBank.drawSpriteAt(2, 23, boxX + 18, boxY + 43, 0);
            } else {
                // The colour adjustment is set right before each dimmed draw. The option not
                // selected is drawn dimmed.
                SpriteImageCache.setColorAdjust(50, 50, 50);
                imageBank.drawSprite(2, 23, boxX + 18, boxY + 43, 0, 4, 0);
            }

            if (choice == 1) {
                imageBank.drawSpriteAt(2, 24, boxX + 64, boxY + 43, 0);
            } else {
                SpriteImageCache.setColorAdjust(50, 50, 50);
                imageBank.drawSprite(2, 24, boxX + 64, boxY + 43, 0, 4, 0);
            }
            return;
        }

        drawBackground();
        if (!autoScroll) {
            image = imageBank.getImage(149);
        } else {
            image = imageBank.getImage(148);
        }
        graphics.drawImage(image, (Renderer.width - image.getWidth()) / 2, 5);

        if (fadeTimer >= 30 && fadeTimer < 80) {
            // Only the card at lastTurn is drawn. i - lastTurn is therefore always 0, so only
            // damageA[0] and damageB[0] apply and the 52 px row term adds nothing.
            for (int i = lastTurn; i < lastTurn + 1; i++) {
                GameState2 record = battlerList[i];

                // Shift binds looser than subtraction, so this is (width - 168) / 2. For example,
                // width 176 gives 4.
                int cardX = damageA[i - lastTurn] + (Renderer.width - 168 >> 1);
                int cardY = damageB[i - lastTurn] + (Renderer.height - 186 >> 1) + (i - lastTurn) * 52 + 30;

                if (hoverTimer == i) {
                    cardX -= 2;
                }
                DialogBox.drawPanel(cardX, cardY, 14, 4, 2);

                if (heroAlive[i] == 0) {
                    imageBank.drawSpriteAt(2, 28, cardX + 54, cardY + 16, 0);
                } else {
                    image = imageBank.getImage(5);
                    graphics.drawImage(image, cardX + 22, cardY + 16);

                    imageBank.drawSpriteAt(2, 6, cardX + 49, cardY + 8, 0);
                    imageBank.drawSpriteAt(2, 12, cardX + 72, cardY + 26, 0);
                    drawNumberAligned(cardX + 68, cardY + 27, record.rank, 0, 2);
                    drawNumberAligned(cardX + 139, cardY + 12, record.score, 2, 2);
                    imageBank.drawSpriteAt(2, 11, cardX + 139, cardY + 12, 0);

                    int action = 0;
                    // frameTable entries are 1-based, and 0 or less means no icon. Otherwise,
                    // value - 1 indexes rangeTable, and the sprite drawn is that range's end plus
                    // 9.
                    if ((action = GameData.frameTable[record.stageNo][1]) > 0) {
                        int objId = --action;
                        int first = GameData.rangeTable[objId][0];
                        int last = GameData.rangeTable[objId][1];
                        last += 9;
                        imageBank.drawSpriteAt(first, last, cardX + 90, cardY + 24, 0);
                    }
                }
            }

            int boxX = (Renderer.width - 96) / 2;
            int boxY = (Renderer.height - 72) / 2;
            // The box sits 20 px lower than in the prompt-only view (28 versus 8), leaving room
            // for the card above it.
            boxY += 28;
            DialogBox.drawFrame(boxX, boxY, 8, 6, 0, 16);

            Image iconImage = imageBank.getImage(153);
            graphics.drawImage(iconImage, boxX + 14, boxY + 7);

            if (choice == 0) {
                imageBank.drawSpriteAt(2, 23, boxX + 18, boxY + 43, 0);
            } else {
                SpriteImageCache.setColorAdjust(50, 50, 50);
                imageBank.drawSprite(2, 23, boxX + 18, boxY + 43, 0, 4, 0);
            }

            if (choice == 1) {
                imageBank.drawSpriteAt(2, 24, boxX + 64, boxY + 43, 0);
            } else {
                SpriteImageCache.setColorAdjust(50, 50, 50);
                imageBank.drawSprite(2, 24, boxX + 64, boxY + 43, 0, 4, 0);
            }
            return;
        }
    }

    private void setMoveTarget(int tx, int ty, int speed, int mode) {
        actor = null;
        frameIndex = mode;
        maxStep = speed;
        fireDelay = -1;

        fromX = homeX;
        fromY = homeY;
        // The same 27 px upward offset is applied that setActorTarget applies to valueD.
        ty -= 27;
        // Mode 1 moves without changing home. Every other mode also makes the target the new home.
        if (mode == 1) {
            // Negative coordinates fall back to the home position
            if (tx < 0) {
                targetX2 = fromX = homeX;
            } else {
                targetX2 = tx;
            }
            if (ty < 0) {
                targetY2 = fromY = homeY;
            } else {
                targetY2 = ty;
            }
        } else {
            targetX2 = homeX = tx;
            targetY2 = homeY = ty;
        }

        // The X step is positive when the target is level with or right of the start. The Y step
        // is positive only when the target is strictly below, so equal Y gives -speed.
        if (fromX - targetX2 <= 0) {
            hudY = speed;
        } else {
            hudY = -speed;
        }

        if (fromY < targetY2) {
            hitFlash = speed;
        } else {
            hitFlash = -speed;
        }
    }

    /**
     * Works like setMoveTarget, but aims at the actor's position. The step is a quarter tile, for
     * example 4 for a 16 px tileWidth, and maxStep comes from actor.flagN.
     */
    private void setActorTarget(ActorData actor, int mode) {
        this.actor = actor;
        frameIndex = mode;
        maxStep = actor.flagN;
        fireDelay = -1;

        fromX = homeX;
        fromY = homeY;
        if (mode == 1) {
            targetX2 = actor.valueC;
            targetY2 = actor.valueD - 27;
        } else {
            homeX = targetX2 = actor.valueC;
            homeY = targetY2 = actor.valueD - 27;
        }

        if (fromX - targetX2 <= 0) {
            hudY = tileWidth >> 2;
        } else {
            hudY = -(tileWidth >> 2);
        }

        if (fromY < targetY2) {
            hitFlash = tileHeight >> 2;
        } else {
            hitFlash = -(tileHeight >> 2);
        }
    }

    private static void setSlot(int slot, int x1, int y1, int x2, int y2) {
        // Slots at or beyond activeSprites are ignored. A negative slot throws
        // ArrayIndexOutOfBoundsException.
        if (slot >= activeSprites) {
            return;
        }
        blockMinX[slot] = x1;
        blockMinY[slot] = y1;
        blockMaxX[slot] = x2;
        blockMaxY[slot] = y2;
    }

    /**
     * Gives both cameras the same bounds, then pulls the hero inside camera's limits. maxX and
     * maxY are inclusive, so the hero may end exactly on them.
     */
    private static void clampToBounds(int x1, int y1, int x2, int y2) {
        animA.setBounds(x1, y1, x2, y2);
        camera.setBounds(x1, y1, x2, y2);

        ActorData heroActor = player.heroActor;
        // heroActor is null after a slot load in updateStateMachine, and clamping is skipped then.
        if (heroActor == null) {
            return;
        }
        if (heroActor.valueC < camera.minX) {
            heroActor.valueC = camera.minX;
        }
        if (heroActor.valueC >= camera.maxX) {
            heroActor.valueC = camera.maxX;
        }
        if (heroActor.valueD < camera.minY) {
            heroActor.valueD = camera.minY;
        }
        if (heroActor.valueD >= camera.maxY) {
            heroActor.valueD = camera.maxY;
        }
    }

    /**
     * afterimages is treated as exactly 128 slots, indexes 0 to 127.
     */
    private void clearEffects() {
        int i = 127;
        while (i >= 0) {
            afterimages[i] = null;
            --i;
        }
    }

    /**
     * Two passes: every lifetime is decremented before anything is removed. An effect at lifetime
     * 1 disappears in the same call, and one already at 0 or below is removed without being
     * decremented.
     */
    private void updateEffects() {
        Effect effect = null;
        int i = 0;
        i = 127;
        while (i >= 0) {
            effect = afterimages[i];
            if (effect != null && effect.lifetime > 0) {
                --effect.lifetime;
            }
            --i;
        }
        i = 0;
        while (i < 128) {
            if (afterimages[i] != null && afterimages[i].lifetime <= 0) {
                // The owner link is cleared before the slot is emptied, so the dropped Effect no
                // longer references its owner.
                afterimages[i].owner = null;
                afterimages[i] = null;
            }
            ++i;
        }
    }

}
