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
    public static final int COLOR_RED;
    int hitCount;
    static final byte[] bounceOffsets;
    String messageText;
    int textLine;
    int textPos;
    int textLength;
    static int gridColumns;
    String chartName;
    int chartIndex;
    static int keyState;
    static int prevKeyState;
    static StringBuffer textBuffer;
    int waveIndex;
    int waveTimer;
    static String homeUrl;
    public static String appTitle;
    int questState;
    boolean questDone;
    int spawnInterval;
    int spawnTimer;
    int spawnCount;
    int spawnX;
    int spawnY;
    int shakeX;
    int shakeY;
    int shakeTimer;
    int shakePower;
    Command okCommand;
    Command backCommand;
    Form inputForm;
    int[] eventQueue;
    int eventCount;
    int eventCurrent;
    int[] optionValues;
    int optionIndex;
    int optionCount;
    int[] optionFlags;
    int[] slotTypes;
    int scrollX;
    int scrollY;
    int scrollSpeed;
    int rankScore;
    int rankPos;
    int rankTotal;
    int rankPage;
    String firstName;
    int firstScore;
    String secondName;
    int secondScore;
    String thirdName;
    int thirdScore;
    int bonusTimer;
    int bonusType;
    int bonusValue;
    static int[] scoreDigits;
    static Transition fader;
    static SpriteImageCache imageBank;
    static AnimTable animA;
    static AnimTable camera;
    static String statusText;
    static int statusTimer;
    static Renderer graphics;
    static SoundManager screenSwitcher;
    static ResourceLoader recordStore;
    int aimX;
    int aimY;
    int aimTimer;
    int targetX;
    int targetY;
    int targetTimer;
    int targetState;
    ActorData focusActor;
    int focusX;
    int focusY;
    int lockX;
    int lockY;
    static byte[] keyBuffer;
    static byte[] nameBuffer;
    static int pickupCount;
    static int[] pickupIds;
    static int[] pickupX;
    static int[] pickupY;
    static int[] pickupTimers;
    static Hero player;
    Shot[] shots;
    public boolean isBusy;
    boolean inputLocked;
    boolean showHud;
    boolean keyLock;
    int ringIndex;
    int ringTimer;
    Hero[] allies;
    int allyCount;
    int allyIndex;
    int[] allyHp;
    int allyTimer;
    int[] partyX;
    int[] partyY;
    int partyIndex;

    /**
     * Writes every entry of bestTimes as a 4-byte int, back to back, into the record named by
     * statusText.
     */
    private void saveIds() {
        byte[] buffer = new byte[2048];
        recordStore.openRecord(chartName, buffer, buffer.length);

        int pos = 0;
        for (int i = 0; i < scoreDigits.length; i++) {
            ResourceLoader.writeInt(scoreDigits[i], buffer, pos);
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
            for (int i = 0; i < keyBuffer.length; i++) {
                buffer[pos] = keyBuffer[i];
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
        if (slot >= allies.length) {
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
            ResourceLoader.writeInt(statusTimer, buffer, 4);
            pos += 4;
            buffer[8] = (byte)player.chapter;
            pos++;
            buffer[9] = player.coinValue;
            pos++;
            buffer[10] = player.entryPoint;
            pos++;
            buffer[11] = player.facing;
            pos++;
            buffer[12] = player.lastFacing;
            pos++;
            buffer[13] = player.classId;
            pos++;
            ResourceLoader.writeInt(player.expPoints, buffer, 14);
            pos += 4;
            ResourceLoader.writeInt(player.killCount, buffer, 18);
            pos += 4;
            ResourceLoader.writeInt(player.maxCombo, buffer, 22);
            pos += 4;

            // Saving folds pendingPoints into points and clears it on the live player, even if the
            // write later fails.
            player.points += player.pendingPoints;
            player.pendingPoints = 0;
            ResourceLoader.writeInt(player.points, buffer, 26);
            pos += 4;
            ResourceLoader.writeShort(player.weaponId, buffer, 30);
            pos += 2;
            buffer[32] = player.weaponLevel;
            pos++;
            ResourceLoader.writeShort(player.armorId, buffer, 33);
            pos += 2;
            buffer[35] = player.armorLevel;
            pos++;
            ResourceLoader.writeShort(player.accessoryId, buffer, 36);
            pos += 2;
            buffer[38] = player.accessoryLevel;
            pos++;
            ResourceLoader.writeShort(player.slotE, buffer, 39);
            pos += 2;
            ResourceLoader.writeShort((short)player.actor.startY, buffer, 41);
            pos += 2;
            ResourceLoader.writeShort((short)player.actor.sellPrice, buffer, 43);
            pos += 2;
            ResourceLoader.writeShort(player.actor.accessoryId, buffer, 45);
            pos += 2;
            ResourceLoader.writeShort(player.actor.healAmount, buffer, 47);
            pos += 2;
            buffer[49] = player.actor.flagN;
            pos++;
            ResourceLoader.writeInt(player.actor.pointsB, buffer, 50);
            pos += 4;
            ResourceLoader.writeShort(player.actor.weaponId, buffer, 54);
            pos += 2;
            ResourceLoader.writeShort(player.actor.shopPrice, buffer, 56);
            pos += 2;
            buffer[58] = player.actor.armorType;
            pos++;
            buffer[59] = player.actor.status;
            pos++;
            ResourceLoader.writeInt(player.actor.targetCount, buffer, 60);
            pos += 4;

            // 99 × 4 ints take 1584 bytes, so pos runs from 64 to 1648. From here on, offsets come
            // only from pos.
            for (int i = 0; i < 99; i++) {
                for (int j = 0; j < 4; j++) {
                    ResourceLoader.writeInt(player.items[i][j], buffer, pos);
                    pos += 4;
                }
            }

            buffer[pos] = player.itemCount;
            pos++;
            ResourceLoader.writeInt(player.returnMap, buffer, pos);
            pos += 4;
            ResourceLoader.writeInt(player.returnPoint, buffer, pos);
            pos += 4;

            for (int i = 0; i < 10; i++) {
                ResourceLoader.writeInt(player.questIds[i], buffer, pos);
                pos += 4;
                ResourceLoader.writeInt(player.questStates[i], buffer, pos);
                pos += 4;
            }

            for (int i = 0; i < 8; i++) {
                ResourceLoader.writeInt(player.skillIds[i], buffer, pos);
                pos += 4;
                ResourceLoader.writeInt(player.skillLevels[i], buffer, pos);
                pos += 4;
            }

            ResourceLoader.writeInt(player.savedX, buffer, pos);
            pos += 4;
            ResourceLoader.writeInt(player.savedY, buffer, pos);
            pos += 4;

            for (int i = 0; i < player.eventFlags.length; i++) {
                buffer[pos] = player.eventFlags[i];
                pos++;
            }

            for (int i = 0; i < player.storedItems.length; i++) {
                ResourceLoader.writeInt(player.storedItems[i], buffer, pos);
                pos += 4;
            }

            buffer[pos] = player.storedItemCount;
            pos++;
            ResourceLoader.writeInt(player.earnedTotal, buffer, pos);
            pos += 4;
            ResourceLoader.writeInt(player.spentTotal, buffer, pos);
            pos += 4;

            for (int i = 0; i < nameBuffer.length; i++) {
                buffer[pos] = nameBuffer[i];
                pos++;
            }

            ResourceLoader.writeInt(player.money, buffer, pos);
            pos += 4;
            buffer[pos] = player.formation;
            pos++;
            buffer[pos] = player.tactic;
            pos++;
            ResourceLoader.writeInt(player.currentMap, buffer, pos);
            pos += 4;
            ResourceLoader.writeInt(player.battleCount, buffer, pos);
            pos += 4;
            ResourceLoader.writeInt(player.bestScore, buffer, pos);
            pos += 4;

            // busy is stored as a single byte, 1 or 0.
            if (inputLocked) {
                buffer[pos] = 1;
            } else {
                buffer[pos] = 0;
            }
            pos++;

            ResourceLoader.writeInt(player.actor.turnOrder, buffer, pos);
            pos += 4;
            ResourceLoader.writeInt(player.actor.velY, buffer, pos);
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
        ResourceLoader.writeString(statusText);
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
        switch (ringIndex) {
        case 0:
            // Each run starts here with fresh GameState2 slots, because state 100 leaves every
            // entry of battlerList null.
            for (int i = 0; i < allies.length; i++) {
                allies[i] = null;
                allies[i] = new Hero();
            }
            allyTimer = 0;
            ringTimer = 0;
            partyIndex = 0;
            allyIndex = 0;
            ringIndex = 10;
            break;
        case 10:
            ringIndex = 11;
            break;
        case 11:
            ringTimer = 0;
            // Only slot 0 is probed. A nonzero heroAlive entry means the slot holds a save.
            allyHp[0] = loadSaveSlot(0);
            // With autoScroll off and isBusy set, the whole dialog is skipped and the next call
            // goes straight to cleanup.
            if (!showHud && isBusy) {
                ringIndex = 100;
            } else {
                // These zero the per-card position offsets that drawScreen adds to each card.
                partyX[2] = (partyX[1] = partyX[0] = 0);
                partyY[2] = (partyY[1] = partyY[0] = 0);
                ringIndex = 30;
            }
            break;
        case 20:
            // turnIndex falls by 2 per call. A start of 12, as set in states 30 and 40, takes six
            // calls to reach 0.
            allyTimer -= 2;
            if (allyTimer <= 0) {
                allyTimer = 0;
                ringIndex = 21;
            }
            break;
        case 21:
            ringIndex = 22;
            break;
        case 22:
            if (recordStore.isKeyDown(61, 1) || recordStore.isKeyDown(116, 1) || recordStore.isPressed(113)) {
                partyIndex = 0;
            }
            if (recordStore.isKeyDown(60, 1) || recordStore.isKeyDown(118, 1)) {
                partyIndex = 1;
            }
            // The cancel keys win over the confirm keys checked next. They force choice 1, set
            // dialogShown and jump to cleanup.
            if (!recordStore.isPressed(57) && !recordStore.isPressed(115)) {
                if (recordStore.isPressed(58) || recordStore.isPressed(59) || recordStore.isPressed(113) || recordStore.isPressed(117)) {
                    if (partyIndex == 0) {
                        partyX[2] = (partyX[1] = partyX[0] = 0);
                        partyY[2] = (partyY[1] = partyY[0] = 0);
                        if (showHud) {
                            ringIndex = 30;
                        } else {
                            ringIndex = 50;
                        }
                    } else {
                        ringIndex = 80;
                    }
                }
            } else {
                partyIndex = 1;
                keyLock = true;
                ringIndex = 100;
            }
            break;
        case 30:
            // With autoScroll, an empty slot goes straight to 50 with no prompt, and an occupied
            // one opens the overwrite prompt in 40. Without autoScroll, this state holds until the
            // hovered slot is occupied.
            if (showHud) {
                if (allyHp[ringTimer] == 0) {
                    ringIndex = 50;
                } else {
                    allyTimer = 12;
                    ringIndex = 40;
                    partyIndex = 0;
                }
            } else if (allyHp[ringTimer] > 0) {
                allyTimer = 12;
                ringIndex = 40;
                partyIndex = 0;
            }
            break;
        case 40:
            if (isLeftPressed() || isRightPressed()) {
                partyIndex++;
                // Masking with 1 keeps choice at 0 or 1, so left and right both toggle it.
                partyIndex &= 1;
            }
            if (isBackPressed()) {
                ringIndex = 80;
            }
            // This check runs after the action key, so confirm decides when both are pressed in
            // one frame. Only choice 0 continues to 50.
            if (isSelectPressed()) {
                ringIndex = 80;
                if (partyIndex == 0) {
                    ringIndex = 50;
                }
            }
            break;
        case 50:
            // Starts a 1500 ms pause that state 60 waits out before moving on.
            if (allyHp[ringTimer] == 0 && !showHud) {
                Delay.start(1500);
                ringIndex = 60;
            } else if (showHud) {
                ringIndex = 51;
            } else {
                ringIndex = 80;
            }
            break;
        case 51:
            saveHero(ringTimer);
            ringIndex = 80;
            break;
        case 60:
            if (!Delay.isRunning()) {
                ringIndex = 80;
            }
            break;
        case 80:
            ringIndex = 100;
            break;
        case 100:
            if (showHud) {
                fader.setMode(13);
                delayTicks = 30;
            } else if (partyIndex == 0 && allyHp[ringTimer] != 0) {
                // Copies the chosen slot into the live player. heroActor is cleared, so
                // clampToBounds skips the hero until something sets it again.
                Hero record = allies[ringTimer];

                player.actor = null;
                player.stageNo = record.stageNo;
                player.chapter = record.chapter;
                player.coinValue = record.coinValue;
                player.entryPoint = record.entryPoint;
                player.facing = record.facing;
                player.classId = record.classId;
                player.maxHealth = record.maxHealth;
                player.levelExp = record.levelExp;
                player.power = record.power;
                player.maxPower = record.maxPower;
                player.savedLevel = record.savedLevel;
                player.savedAttack = record.savedAttack;
                player.helmLevel = record.helmLevel;
                player.speed = record.speed;
                player.savedRank = record.savedRank;
                player.experience = record.experience;
                player.nextExperience = record.nextExperience;
                player.maxCombo = record.maxCombo;
                player.battleCount = record.battleCount;
                player.money = record.money;
                player.expPoints = record.expPoints;
                player.killCount = record.killCount;
                player.moveFlags = record.moveFlags;
                player.points = record.points;
                player.bestScore = record.bestScore;
                player.stateFlags = record.stateFlags;
                player.weaponId = record.weaponId;
                player.weaponLevel = record.weaponLevel;
                player.armorId = record.armorId;
                player.armorLevel = record.armorLevel;
                player.accessoryId = record.accessoryId;
                player.accessoryLevel = record.accessoryLevel;
                player.slotE = record.slotE;

                for (int i = 0; i < 99; i++) {
                    for (int j = 0; j < 4; j++) {
                        player.items[i][j] = record.items[i][j];
                    }
                }

                player.itemCount = record.itemCount;
                player.returnMap = record.returnMap;
                player.returnPoint = record.returnPoint;

                for (int i = 0; i < 10; i++) {
                    player.questIds[i] = record.questIds[i];
                    player.questStates[i] = record.questStates[i];
                }

                for (int i = 0; i < 8; i++) {
                    player.skillIds[i] = record.skillIds[i];
                    player.skillLevels[i] = record.skillLevels[i];
                }

                player.formation = record.formation;
                player.tactic = record.tactic;
                player.savedX = record.savedX;
                player.savedY = record.savedY;
                player.currentMap = record.currentMap;

                for (int i = 0; i < player.eventFlags.length; i++) {
                    player.eventFlags[i] = record.eventFlags[i];
                }

                for (int i = 0; i < nameBuffer.length; i++) {
                    nameBuffer[i] = record.switches[i];
                }

                statusTimer = record.stageNo;
                fader.setMode(13);
                delayTicks = 30;
            } else {
                if (allyCount == 10) {
                    clearEffects2();
                    clearEffects();
                    screenSwitcher.play(0, 0);
                    enterPhase(1, true);
                    delayTicks = allyCount;
                } else {
                    screenSwitcher.play(11, 0);
                    delayTicks = allyCount;
                }
            }
            // Runs on every exit through state 100. Afterwards, battlerList holds only nulls and
            // heroAlive only zeros until state 0 runs again.
            for (int i = 0; i < allies.length; i++) {
                allies[i] = null;
                allyHp[i] = 0;
            }
            return true;
        }
        return false;
    }

    private void drawScreen() {
        Image image = null;
        // Draws nothing in the same case where state 11 skips the dialog.
        if (!showHud && isBusy) {
            return;
        }

        // States 20–29 show only the title and the yes/no box, with no background and no slot
        // card.
        if (ringIndex >= 20 && ringIndex < 30) {
            if (!showHud) {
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

            if (partyIndex == 0) {
                imageBank.drawSpriteAt(2, 23, boxX + 18, boxY + 43, 0);
            } else {
                // The colour adjustment is set right before each dimmed draw. The option not
                // selected is drawn dimmed.
                SpriteImageCache.setColorAdjust(50, 50, 50);
                imageBank.drawSprite(2, 23, boxX + 18, boxY + 43, 0, 4, 0);
            }

            if (partyIndex == 1) {
                imageBank.drawSpriteAt(2, 24, boxX + 64, boxY + 43, 0);
            } else {
                SpriteImageCache.setColorAdjust(50, 50, 50);
                imageBank.drawSprite(2, 24, boxX + 64, boxY + 43, 0, 4, 0);
            }
            return;
        }

        drawBackground();
        if (!showHud) {
            image = imageBank.getImage(149);
        } else {
            image = imageBank.getImage(148);
        }
        graphics.drawImage(image, (Renderer.width - image.getWidth()) / 2, 5);

        if (ringIndex >= 30 && ringIndex < 80) {
            // Only the card at lastTurn is drawn. i - lastTurn is therefore always 0, so only
            // damageA[0] and damageB[0] apply and the 52 px row term adds nothing.
            for (int i = allyIndex; i < allyIndex + 1; i++) {
                Hero record = allies[i];

                // Shift binds looser than subtraction, so this is (width - 168) / 2. For example,
                // width 176 gives 4.
                int cardX = partyX[i - allyIndex] + (Renderer.width - 168 >> 1);
                int cardY = partyY[i - allyIndex] + (Renderer.height - 186 >> 1) + (i - allyIndex) * 52 + 30;

                if (ringTimer == i) {
                    cardX -= 2;
                }
                DialogBox.drawPanel(cardX, cardY, 14, 4, 2);

                if (allyHp[i] == 0) {
                    imageBank.drawSpriteAt(2, 28, cardX + 54, cardY + 16, 0);
                } else {
                    image = imageBank.getImage(5);
                    graphics.drawImage(image, cardX + 22, cardY + 16);

                    imageBank.drawSpriteAt(2, 6, cardX + 49, cardY + 8, 0);
                    imageBank.drawSpriteAt(2, 12, cardX + 72, cardY + 26, 0);
                    drawNumberAligned(cardX + 68, cardY + 27, record.coinValue, 0, 2);
                    drawNumberAligned(cardX + 139, cardY + 12, record.money, 2, 2);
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

            if (partyIndex == 0) {
                imageBank.drawSpriteAt(2, 23, boxX + 18, boxY + 43, 0);
            } else {
                SpriteImageCache.setColorAdjust(50, 50, 50);
                imageBank.drawSprite(2, 23, boxX + 18, boxY + 43, 0, 4, 0);
            }

            if (partyIndex == 1) {
                imageBank.drawSpriteAt(2, 24, boxX + 64, boxY + 43, 0);
            } else {
                SpriteImageCache.setColorAdjust(50, 50, 50);
                imageBank.drawSprite(2, 24, boxX + 64, boxY + 43, 0, 4, 0);
            }
            return;
        }
    }

    private void setMoveTarget(int tx, int ty, int speed, int mode) {
        focusActor = null;
        targetTimer = mode;
        targetState = speed;
        aimX = -1;

        focusX = lockX;
        focusY = lockY;
        // The same 27 px upward offset is applied that setActorTarget applies to valueD.
        ty -= 27;
        // Mode 1 moves without changing home. Every other mode also makes the target the new home.
        if (mode == 1) {
            // Negative coordinates fall back to the home position
            if (tx < 0) {
                aimY = focusX = lockX;
            } else {
                aimY = tx;
            }
            if (ty < 0) {
                aimTimer = focusY = lockY;
            } else {
                aimTimer = ty;
            }
        } else {
            aimY = lockX = tx;
            aimTimer = lockY = ty;
        }

        // The X step is positive when the target is level with or right of the start. The Y step
        // is positive only when the target is strictly below, so equal Y gives -speed.
        if (focusX - aimY <= 0) {
            targetX = speed;
        } else {
            targetX = -speed;
        }

        if (focusY < aimTimer) {
            targetY = speed;
        } else {
            targetY = -speed;
        }
    }

    /**
     * Works like setMoveTarget, but aims at the actor's position. The step is a quarter tile, for
     * example 4 for a 16 px tileWidth, and maxStep comes from actor.flagN.
     */
    private void setActorTarget(ActorData actor, int mode) {
        this.focusActor = actor;
        targetTimer = mode;
        targetState = actor.flagN;
        aimX = -1;

        focusX = lockX;
        focusY = lockY;
        if (mode == 1) {
            aimY = actor.valueC;
            aimTimer = actor.valueD - 27;
        } else {
            lockX = aimY = actor.valueC;
            lockY = aimTimer = actor.valueD - 27;
        }

        if (focusX - aimY <= 0) {
            targetX = waveIndex >> 2;
        } else {
            targetX = -(waveIndex >> 2);
        }

        if (focusY < aimTimer) {
            targetY = waveTimer >> 2;
        } else {
            targetY = -(waveTimer >> 2);
        }
    }

    private static void setSlot(int slot, int x1, int y1, int x2, int y2) {
        // Slots at or beyond activeSprites are ignored. A negative slot throws
        // ArrayIndexOutOfBoundsException.
        if (slot >= pickupCount) {
            return;
        }
        pickupIds[slot] = x1;
        pickupY[slot] = y1;
        pickupX[slot] = x2;
        pickupTimers[slot] = y2;
    }

    /**
     * Gives both cameras the same bounds, then pulls the hero inside camera's limits. maxX and
     * maxY are inclusive, so the hero may end exactly on them.
     */
    private static void clampToBounds(int x1, int y1, int x2, int y2) {
        animA.setBounds(x1, y1, x2, y2);
        camera.setBounds(x1, y1, x2, y2);

        ActorData heroActor = player.actor;
        // heroActor is null after a slot load in updateStateMachine, and clamping is skipped then.
        if (heroActor == null) {
            return;
        }
        if (heroActor.valueC < camera.left) {
            heroActor.valueC = camera.left;
        }
        if (heroActor.valueC >= camera.right) {
            heroActor.valueC = camera.right;
        }
        if (heroActor.valueD < camera.top) {
            heroActor.valueD = camera.top;
        }
        if (heroActor.valueD >= camera.bottom) {
            heroActor.valueD = camera.bottom;
        }
    }

    /**
     * afterimages is treated as exactly 128 slots, indexes 0 to 127.
     */
    private void clearEffects() {
        int i = 127;
        while (i >= 0) {
            shots[i] = null;
            --i;
        }
    }

    /**
     * Two passes: every lifetime is decremented before anything is removed. An effect at lifetime
     * 1 disappears in the same call, and one already at 0 or below is removed without being
     * decremented.
     */
    private void updateEffects() {
        Shot effect = null;
        int i = 0;
        i = 127;
        while (i >= 0) {
            effect = shots[i];
            if (effect != null && effect.lifetime > 0) {
                --effect.lifetime;
            }
            --i;
        }
        i = 0;
        while (i < 128) {
            if (shots[i] != null && shots[i].lifetime <= 0) {
                // The owner link is cleared before the slot is emptied, so the dropped Effect no
                // longer references its owner.
                shots[i].owner = null;
                shots[i] = null;
            }
            ++i;
        }
    }

}
