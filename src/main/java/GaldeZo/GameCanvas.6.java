package GaldeZo;

import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;

import nokia20.Ticker;
import nokia20.Renderer;
import nokia20.ResourceLoader;
import nokia20.SoundManager;

public final class GameCanvas extends FullCanvas implements Runnable, CommandListener {
    static int delayTicks;
    public static final int COLOR_RED;
    public static final int COLOR_GOLD;
    int[] hitList;
    int hitCount;
    static final byte[] bounceOffsets;
    public static int maxLevel;
    int menuCursor;
    int textLength;
    static int gridRows;
    String chartName;
    int chartIndex;
    static int keyState;
    static int prevKeyState;
    static StringBuffer textBuffer;
    int waveIndex;
    int waveTimer;
    static String homeUrl;
    public static String appTitle;
    public static String gameVersion;
    int questState;
    int spawnInterval;
    int spawnTimer;
    int spawnCount;
    static byte[] configData;
    int menuState;
    Command okCommand;
    Command backCommand;
    int[] eventQueue;
    int[] optionValues;
    int optionIndex;
    int optionCount;
    int optionMax;
    TextField nameField;
    static int[][] colorShifts;
    int scrollX;
    int scrollY;
    int scrollSpeed;
    int rankScore;
    int rankPos;
    int rankTotal;
    String secondName;
    int[] dropIds;
    int[] dropX;
    int[] dropY;
    int bonusTimer;
    int bonusType;
    int bonusValue;
    int bonusCount;
    int bossTimer;
    int bossX;
    int[] orbX;
    int[] orbY;
    int[] orbState;
    int[] orbTimers;
    static int[] scoreDigits;
    static ActScript spriteRenderer;
    static Transition fader;
    static SpriteImageCache imageBank;
    static AnimTable animA;
    static AnimTable camera;
    static String statusText;
    static int statusTimer;
    static Renderer graphics;
    static SoundManager screenSwitcher;
    static ResourceLoader recordStore;
    static ActorStats[] effects;
    static int pickupCount;
    static int[] pickupIds;
    static int[] pickupX;
    static int[] pickupY;
    static int[] pickupTimers;
    static int maxEffects;
    static DialogBox battleScreen;
    static Hero player;
    static ActorData[] actors;
    static int actorCount;
    public boolean exitRequested3;
    public boolean active;
    public boolean hasSave = false;
    public static boolean debugMode2 = false;
    boolean soundOn;
    ActorData[] bossActors;
    static int[] rankScores;

    private void paintOverlay() {
        int barStep = graphics.fontHeight + 2;
        drawBackground();
        // Only pages 11..79 draw anything after the background. Pages 11..14 and 25 close
        // battleScreen instead.
        if (menuState > 10 && menuState < 80) {
            if (menuState > 14 && menuState != 25) {
                if (menuState == 30) {
                    String[] dots = {".", "..", "...", "..."};
                    int cellW;
                    // The panel width is the screen width rounded down to a multiple of 12; at
                    // width 176 it is 14 cells of 12, 168 px, and textX is 4.
                    int boxX = (cellW = Renderer.width / 12) * 12;
                    int textX = Renderer.width - boxX >> 1;
                    int textY = Renderer.height - 72 >> 1;
                    DialogBox.drawFrame(textX, textY, cellW, 6, 0, 16);
                    textY += 16;
                    // (frame & 7) >> 1 gives 0..3. Each dot count is held for two frames, and
                    // "..." is held for four, since the last two entries are equal.
                    String line = new StringBuffer().append("連線中").append(dots[(Ticker.ticks & 7) >> 1])
                            .toString();
                    graphics.drawBorderedString(line, textX + (boxX - graphics.stringWidth("連線中") >> 1), textY, 16777215, Renderer.rgb(20, 0, 200));
                    return;
                }
                if (menuState == 70) {
                    // The panel is 14 - counter cells of 12 px wide, so it grows as counter falls.
                    // The failure text and error code (damageTaken) are drawn only once counter is
                    // 0 or less.
                    int panelX = Renderer.width - (14 - optionMax) * 12 >> 1;
                    int panelY = Renderer.height - 120 >> 1;
                    DialogBox.drawFrame(panelX, panelY, 14 - optionMax, 10, 0, 16);
                    panelX += 14;
                    panelY += 30;
                    if (optionMax <= 0) {
                        graphics.drawBorderedString("連線失敗!!", panelX, panelY, Renderer.rgb(255, 0, 0), 16777215);
                        int lineY = panelY + (barStep + 2);
                        String line = new StringBuffer().append("錯誤代碼:").append(optionCount).toString();
                        graphics.drawText(line, panelX, lineY, Renderer.rgb(255, 0, 0));
                        graphics.drawText("請再嘗試上傳", panelX, lineY + (barStep + 2), 0);
                    }
                    return;
                }
                int panelX = Renderer.width - 168 >> 1;
                int zero = 0;
                DialogBox.drawFrame(panelX, 86, 14, 10, 1, 16);
                Image titleImage = imageBank.getImage(212);
                graphics.drawImage(titleImage, Renderer.width - titleImage.getWidth() >> 1, 2);
                int labelX;
                DialogBox.drawFrame(labelX = (Renderer.width - 144 >> 1) + 24, 26, 12, 3, 2, 0);
                if (debugMode2) {
                    String line = new StringBuffer().append("").append(statusText).toString();
                    graphics.drawBorderedString(line, labelX + 8, 32, 0, 16777215);
                }
                for (int row = 1; row < 3; row++) {
                    drawProgressBar(92, 111 + 25 * row, 6);
                }
                imageBank.drawSpriteAt(5, 25, 47, 122, 0);
                imageBank.drawSpriteAt(5, 21, 47, 147, 0);
                drawNumberAligned(179, 124, scoreDigits[3], 1, 2);
                drawNumberAligned(179, 149, optionValues[3], 0, 2);
                int footerY = Renderer.height - 20;
                if (menuState != 40 && debugMode2) {
                    imageBank.drawSpriteAt(5, 8, 16, footerY, 0);
                }
                imageBank.drawSpriteAt(5, 9, 198, footerY, 0);
                Image footerImage = imageBank.getImage(5);
                graphics.drawImage(footerImage, 21, 34);
                if (menuState != 40) {
                    // bgmTrack 0 puts the bar at x 17 and 1 at x 199. Page 40 always uses 199 and
                    // hides the left footer sprite.
                    drawDualIcons(17 + 182 * optionIndex, footerY + 1, 40);
                    return;
                }
                drawDualIcons(199, footerY + 1, 40);
                return;
            }
            // Reached for pages 11..14 and 25.
            battleScreen.close();
            return;
        }
    }

    private int useSkill(ActorData unit) {
        int result = 0;
        int slot;
        // A negative slot means nothing was picked up; the method then returns that negative slot
        // unchanged.
        if ((slot = findTopHitFlag8(unit)) >= 0) {
            if ((unit.pointsB & 0x10) == 0) {
                unit.owner.frame = 12 + (unit.flagI & 1);
                unit.velY |= 0x40000000;
                spriteRenderer.execute(unit.owner, unit);
            }
            // The type id is read before removeUnitAt(slot), which shifts later actors down one
            // place; reading it afterwards would pick up the next actor's data.
            short typeId = actors[slot].castRange;
            int effectIndex = GameData.entryTable[typeId][7];
            int flags = GameData.entryTable[typeId][0];
            // With bit 0x10 set on both the unit and the item, the item stays in the list and 0 is
            // returned.
            if ((unit.pointsB & 0x10) != 0 && (flags & 0x10) != 0) {
                return 0;
            }
            removeUnitAt(slot);
            short opA = GameData.tripleTable[effectIndex][0];
            short opB = GameData.tripleTable[effectIndex][1];
            short opC = GameData.tripleTable[effectIndex][2];
            if ((flags & 0x10) != 0) {
                player.actor.velY |= 0x80000000;
                player.pendingEffect = effectIndex;
                player.pendingEffectValue = opC;
                return slot;
            }
            if ((flags & 4) == 0) {
                // The item list holds at most 128 ids; pickups beyond that are removed from the
                // field without being stored.
                if (player.storedItemCount < 128) {
                    player.storedItems[player.storedItemCount] = typeId;
                    player.storedItemCount++;
                }
                return slot;
            }
            if (opA == 0) {
                player.pickupCount++;
                if (player.pickupCount >= 99) {
                    player.pickupCount = 99;
                }
            } else if (opA == 1) {
                adjustMana(unit, opB);
                spawnSprite(unit, 142, 0, 10, unit.valueC, unit.valueD);
            } else if (opA == 2) {
                adjustHitPoints(unit, opB);
                unit.armorType += opC;
                unit.helmType = unit.armorType;
                spawnSprite(unit, 144, 0, 10, unit.valueC, unit.valueD);
            } else if (opA == 3) {
                // opC is multiplied by 15 to get the timer length; opC 4 gives 60.
                player.flagBonusTimer = (short) (opC * 15);
                player.flagBonus = (byte) opB;
                // The bit in pointsB marks the bonus as applied, so a second pickup restarts the
                // timer but does not add the bonus again. Types 5 and 6 below follow the same rule
                // with bits 2 and 0x100.
                if ((unit.pointsB & 8) == 0) {
                    unit.flagN += player.flagBonus;
                }
                unit.pointsB |= 8;
            } else if (opA == 4) {
                if ((unit.velY & 0x1000000) == 0) {
                    player.invincibleTimer = (short) (opC * 15);
                    unit.pointsB |= 4;
                }
            } else if (opA == 5) {
                player.accessoryBonusTimer = (short) (opC * 15);
                player.accessoryBonus = (byte) opB;
                if ((unit.pointsB & 2) == 0) {
                    unit.accessoryId += player.accessoryBonus;
                }
                unit.pointsB |= 2;
            } else if (opA == 6) {
                player.healBonusTimer = (short) (opC * 15);
                player.healBonus = (byte) opB;
                if ((unit.pointsB & 0x100) == 0) {
                    unit.healAmount += player.healBonus;
                }
                unit.pointsB |= 0x100;
            } else if (opA == 7) {
                unit.accessoryId += opB;
            } else if (opA == 8) {
                unit.healAmount += opB;
            } else if (opA == 9) {
                // Gold is capped at 999999, but the popup still shows the full opB amount.
                player.money += opB;
                if (player.money > 999999) {
                    player.money = 999999;
                }
                unit.velY |= 0x2000000;
                player.goldPopupTimer = 20;
                player.goldPopupAmount = opB;
                player.iconOffsetY[0] = 0;
            } else if (opA == 10) {
                player.bonusCount++;
                player.bonusTotal++;
                spawnSprite(unit, 181, 5, 0, unit.valueC, unit.valueD);
            } else if (opA == 11) {
                adjustMana(unit, unit.sellPrice);
                spawnSprite(unit, 142, 0, 10, unit.valueC, unit.valueD);
            } else if (opA == 12) {
                adjustMana(unit, opB);
                adjustHitPoints(unit, opC);
                spawnSprite(unit, 142, 1, 10, unit.valueC, unit.valueD);
            } else if (opA == 13) {
                unit.sellPrice += opB;
            } else if (opA == 14) {
                unit.shopPrice += opB;
            }
        }
        return slot;
    }

    /**
     * True when at least 10 entries have any bit of flag set in column 1.
     */
    private static boolean countUnitsWithFlagAtLeast(int flag) {
        int count = 0;
        for (int idx = 0; idx < player.itemCount; idx++) {
            if ((player.items[idx][1] & flag) != 0) {
                count++;
            }
        }
        if (count >= 10) {
            return true;
        }
        return false;
    }

    private boolean advanceLevel(int mode) {
        // At most one level is gained per call; the leftover exp carries over, so callers repeat
        // the call to catch up on several levels.
        if (player.exp >= player.expToNext) {
            player.exp -= player.expToNext;
            player.level++;
            // On reaching maxLevel the level is clamped and false is returned before any stat
            // gains for that level are applied; the exp has already been deducted.
            if (player.level >= maxLevel) {
                player.level = (byte) maxLevel;
                return false;
            }
            short[] entry = GameData.readEntryRecord(recordStore, player.characterId, player.level);
            // The record stores the next threshold divided by 10; a stored 12 means 120 exp.
            player.expToNext = entry[0] * 10;
            player.actor.sellPrice += entry[1];
            player.actor.accessoryId += entry[2];
            player.actor.shopPrice += entry[3];
            player.actor.armorType += entry[4];
            player.actor.pointsB &= ResourceLoader.invert(32);
            player.attack += (byte) entry[5];
            // maxCombo is capped at 10 and maxSkills at 8 after each gain.
            if (player.attack > 10) {
                player.attack = 10;
            }
            player.defense += (byte) entry[6];
            if (player.defense > 8) {
                player.defense = 8;
            }
            if (mode == 1) {
                spawnSprite(player.actor, 181, 4, 0, player.actor.valueC, player.actor.valueD);
            }
        }
        return true;
    }

    public final void commandAction(Command command, Displayable displayable) {
        // Commands are handled only on page 50. backCommand stores the entered name and leaves
        // only if it is non-empty; okCommand leaves without storing it.
        if (menuState == 50) {
            if (command == backCommand) {
                statusText = nameField.getString();
                if (!statusText.equals("")) {
                    saveNick();
                    GameMidlet.display.setCurrent(GameMidlet.gameScreen);
                    menuState = 20;
                }
                return;
            }
            if (command == okCommand) {
                GameMidlet.display.setCurrent(GameMidlet.gameScreen);
                menuState = 20;
            }
        }
    }

    private int calcDamage(ActorData attacker, ActorData target) {
        int baseDamage = attacker.accessoryId + attacker.extraB[attacker.turnCount];
        int scaled;
        int bonusDamage;
        if ((scaled = attacker.expNeeded) >= 3) {
            // From expNeeded 3 up, damage is scaled to 120% plus 10% per step: base 50 at
            // expNeeded 5 gives 50 * 140 / 100 = 70, with integer division.
            bonusDamage = baseDamage * (120 + (scaled - 3) * 10) / 100;
        } else {
            bonusDamage = baseDamage;
        }
        int withRandom = bonusDamage + 隨機值(4);
        if ((attacker.velX & 1) != 0 && (attacker.pointsB & 0x10) != 0) {
            // pairTable is indexed by rank - 1, so rank must be at least 1 when both bits are set.
            withRandom = withRandom * GameData.pairTable[attacker.turnOrder - 1][0] / 100;
        }
        int result;
        // Damage never drops below 1, however high the target's healAmount is.
        if ((result = withRandom - target.healAmount) <= 1) {
            result = 1;
        }
        return result;
    }

    private boolean stepState() {
        // State machine: 10 shrinks cameraY by 2 per step, 20 takes left/right/confirm input, and
        // 80 or 100 apply the choice. It returns true only on the step that applies it.
        switch (scrollX) {
            case 0:
                scrollX = 10;
                break;
            case 10:
                scrollY -= 2;
                if (scrollY <= 0) {
                    scrollX = 15;
                }
                break;
            case 15:
                scrollX = 20;
                break;
            case 20:
                if (isLeftPressed()) {
                    scrollSpeed = 0;
                }
                if (isRightPressed()) {
                    scrollSpeed = 1;
                }
                if (isSelectPressed()) {
                    scrollX = 80;
                }
                break;
            case 80:
            case 100:
                scrollX = 0;
                // targetX 0 restarts the current stage and counts a continue. targetX 1 clears
                // animations, images, effects and slots, then resets the state.
                if (scrollSpeed == 0) {
                    player.continueCount++;
                    loadStage2(statusTimer);
                    player.actor.mapId = player.mapId = player.startMapId;
                    resetPlayerStats();
                    loadAiData();
                    delayTicks = 18;
                } else {
                    animA.reset();
                    camera.reset();
                    imageBank.clearImages();
                    imageBank.clearFrames();
                    clearEffects2();
                    clearEffects();
                    clearSlots();
                    resetState(1);
                    delayTicks = 3000;
                }
                return true;
            default:
                break;
        }
        return false;
    }

    private void drawChoiceBox() {
        if (scrollX < 20) {
            renderGame();
        }
        Object unused = null;
        // The box is 8 - cameraY cells of 12 px, centred; with cameraY 4 it is 48 px wide. The
        // options are drawn only once cameraY has reached 0.
        int boxX = Renderer.width - (96 - scrollY * 12) >> 1;
        int boxY = Renderer.height - 72 >> 1;
        DialogBox.drawFrame(boxX, boxY, 8 - scrollY, 6, 0, 16);
        if (scrollY > 0) {
            return;
        }
        int innerX = boxX + 7;
        int innerY = boxY;
        Image frame = imageBank.getImage(152);
        graphics.drawImage(frame, innerX + 14, innerY + 7);
        if (scrollSpeed == 0) {
            imageBank.drawSpriteAt(2, 23, innerX + 18, innerY + 43, 0);
        } else {
            // The colour adjust is set before each filtered draw, so the unselected option is
            // drawn dimmed.
            SpriteImageCache.setColorAdjust(50, 50, 50);
            imageBank.drawSprite(2, 23, innerX + 18, innerY + 43, 0, 4, 0);
        }
        if (scrollSpeed == 1) {
            imageBank.drawSpriteAt(2, 24, innerX + 64, innerY + 43, 0);
            return;
        }
        SpriteImageCache.setColorAdjust(50, 50, 50);
        imageBank.drawSprite(2, 24, innerX + 64, innerY + 43, 0, 4, 0);
    }

    private static boolean convertPendingPoints() {
        // Pending points move into score in steps of 100 while more than 100 remain, then in steps
        // of 10, then the remainder. For example, 250 takes 100, 100, five steps of 10, and
        // finally a call that moves the remaining 0. The return value is true while a step was
        // made.
        if (player.pendingPoints > 0) {
            if (player.pendingPoints > 100) {
                player.points += 100;
                player.pendingPoints -= 100;
            } else if (player.pendingPoints >= 10) {
                player.points += 10;
                player.pendingPoints -= 10;
            } else {
                player.points += player.pendingPoints;
                if (player.points < 0) {
                    player.points = 0;
                }
                player.pendingPoints = 0;
            }
            return true;
        }
        return false;
    }

    // playTime: [3] frame ticks, [0] seconds, [1] minutes, [2] hours (capped at 99)
    private static void tickPlayTime() {
        // Play time only advances while delayTicks is 20.
        if (delayTicks != 20) {
            return;
        }
        // The clock freezes once it reaches 99 hours 59 minutes.
        if (player.playTime[2] >= 99 && player.playTime[1] >= 59) {
            return;
        }
        player.playTime[3]++;
        // Sixteen ticks (0..15) make one second.
        if (player.playTime[3] > 15) {
            player.playTime[3] = 0;
            player.playTime[0]++;
        }
        if (player.playTime[0] > 59) {
            player.playTime[0] = 0;
            player.playTime[1]++;
        }
        if (player.playTime[1] > 59) {
            player.playTime[1] = 0;
            player.playTime[2]++;
        }
        if (player.playTime[2] > 99) {
            player.playTime[2] = 99;
        }
    }

    private void clearSlots() {
        for (int idx = 0; idx < bossActors.length; idx++) {
            if (bossActors[idx] != null) {
                removeSlotById(bossActors[idx].rounds);
            }
        }
    }

    private static void resetTasksForUnit(ActorData unit, int key) {
        // Matching tasks are not removed; their time and speed are zeroed and the pool entries
        // stay in place.
        for (int idx = maxEffects - 1; idx >= 0; idx--) {
            if (effects[idx] != null && unit == effects[idx].data && effects[idx].item.animId == key) {
                effects[idx].attack = 0;
                effects[idx].level = 0;
                effects[idx].mana = 0;
            }
        }
    }

    private static void resetTasksByKey(int key, int value) {
        for (int idx = maxEffects - 1; idx >= 0; idx--) {
            if (effects[idx] != null && effects[idx].item.animId == key && effects[idx].item.frame == value) {
                effects[idx].attack = 0;
                effects[idx].level = 0;
                effects[idx].mana = 0;
            }
        }
    }

    private static void removeQueueEntry(int index) {
        // Index 0 or any index outside 1..activeSprites-1 empties the whole queue instead of
        // removing one entry.
        if (index > 0 && index < pickupCount) {
            // The loop copies from idx + 1 up to activeSprites + 1, so each block array needs at
            // least activeSprites + 2 entries.
            for (int idx = index; idx <= pickupCount; idx++) {
                pickupIds[idx] = pickupIds[idx + 1];
                pickupY[idx] = pickupY[idx + 1];
                pickupX[idx] = pickupX[idx + 1];
                pickupTimers[idx] = pickupTimers[idx + 1];
            }
            pickupCount--;
            return;
        }
        pickupCount = 0;
    }

    private void removeUnit(ActorData unit) {
        for (int idx = 0; idx < actorCount; idx++) {
            if (unit == actors[idx]) {
                removeUnitAt(idx);
                return;
            }
        }
    }

    /**
     * A negative index is ignored, so a not-found result can be passed straight in. The shift
     * reads actors[actorCount], so the array needs one spare slot past the last actor.
     */
    private void removeUnitAt(int index) {
        if (index >= 0) {
            for (int idx = index; idx < actorCount; idx++) {
                actors[idx] = actors[idx + 1];
            }
            actorCount--;
            releaseActor(actors[actorCount]);
            return;
        }
    }

    private void removeSlotById(int id) {
        if (bossActors == null) {
            return;
        }
        int idx;
        // Only the first slot with a matching id is cleared; if none matches, nothing changes.
        for (idx = 0; idx < bossActors.length && (bossActors[idx] == null || bossActors[idx].rounds != id); idx++) {
        }
        if (idx >= bossActors.length) {
            return;
        }
        bossActors[idx].damageLow = 0;
        // The same flag is cleared on both the slot actor and the hero before the slot is
        // released.
        bossActors[idx].velX &= ResourceLoader.invert(268435456);
        player.actor.velX &= ResourceLoader.invert(268435456);
        setActorTarget(player.actor, 1);
        startExit(1);
        // animA and camera restart only when sceneType is 0.
        if (player.sceneType == 0) {
            animA.start();
            camera.start();
        }
        bossActors[idx] = null;
    }

    public final void saveAndStop() {
        active = true;
        recordStore.openRecord("cfg", configData, configData.length);
        if (soundOn) {
            configData[0] = 1;
        } else {
            configData[0] = 0;
        }
        ResourceLoader.writeRecord(configData, configData.length);
        ResourceLoader.closeRecord();
        saveIds();
        saveEndKey();
        screenSwitcher.stop();
        hasSave = false;
        exitRequested3 = false;
    }

    /**
     * active is set while paused and cleared on resume and on stop.
     */
    public final void pauseGame() {
        screenSwitcher.stop();
        exitRequested3 = true;
    }

    public final void resumeGame() {
        exitRequested3 = false;
        recordStore.resume();
        // The first resume starts the thread. Later ones restart music by state: delayTicks 10
        // plays track 0, and 20 or more plays track 11.
        if (!hasSave) {
            hasSave = true;
            startThread();
            repaint();
            return;
        }
        if (delayTicks == 10) {
            screenSwitcher.play(0, 0);
            return;
        }
        if (delayTicks >= 20) {
            screenSwitcher.play(11, 0);
        }
    }

    /**
     * The bar is a 12 px start image, count middle images of 12 px drawn 1 px lower, then the end
     * image; count 6 places the end at x + 84.
     */
    private static void drawProgressBar(int x, int y, int count) {
        Object unused = null;
        Image startImage = imageBank.getImage(11);
        graphics.drawImage(startImage, x, y);
        x += 12;
        Image middleImage = imageBank.getImage(12);
        int step = 0;
        int offset = 0;
        while (step < count) {
            graphics.drawImage(middleImage, x + offset, y + 1);
            step++;
            offset += 12;
        }
        Image endImage = imageBank.getImage(13);
        graphics.drawImage(endImage, x + offset, y);
    }

    private boolean updateIntro() {
        switch (bonusTimer) {
            case 0:
                // Waits until the scrolling text reports 0, then lets 16 more frames pass before
                // state 1.
                if (rankScores[0] == 0) {
                    rankScores[1]++;
                }
                if (rankScores[1] > 15) {
                    bonusTimer = 1;
                    int[] timers = rankScores;
                    rankScores[1] = 0;
                    timers[0] = 0;
                }
                break;
            case 1:
                rankScores[1]++;
                if (isSelectPressed()) {
                    bonusTimer = 2;
                }
                break;
            case 2:
                return true;
            case 10:
                if (fader.update()) {
                    bonusTimer = 0;
                }
                break;
            default:
                break;
        }
        return false;
    }

    private void drawIntro() {
        if (bonusTimer == 10) {
            fader.render();
            return;
        }
        graphics.fillRect(0, 0, Renderer.width, Renderer.height, 0);
        switch (bonusTimer) {
            case 0:
                rankScores[0] = graphics.drawSequence(GameData.subtitle, graphics.fontHeight, 0, bonusValue, 0, bonusCount, (Renderer.width - bonusValue) / 2, bonusType + Renderer.height, COLOR_GOLD, 1);
                // Any of these record flags makes the text scroll 9 px per frame instead of 1.
                if (!recordStore.isPressed(117) && !recordStore.isPressed(59) && !recordStore.isPressed(58) && !recordStore.isPressed(59)) {
                    bonusType--;
                    return;
                }
                bonusType -= 9;
                return;
            case 1:
                {
                    Image image = imageBank.getImage(198);
                    graphics.drawImage(image, Renderer.width - image.getWidth(), Renderer.height - image.getHeight());
                    break;
                }
            default:
                break;
        }
    }

    private void updateRowLimits() {
        // The row limit is indexed by cursorPos[0], which must be 0..3.
        int[] limits = {3, 4, 4, 3};
        int row = 0;
        int column = 0;
        orbX[1] = 0;
        orbY[1] = 0;
        int mode = orbX[0];
        bossX = limits[mode];
        if (mode != 0 && mode != 3) {
            if (mode == 1) {
                orbState[1] = 10;
            } else if (mode == 2) {
                orbState[1] = 8;
            }
        } else {
            orbState[1] = 1;
        }
        // visibleRows2 is the smaller of the row count and the limit; mode 1 has 10 rows and limit
        // 4, so 4 rows show.
        if (orbState[1] < bossX) {
            bossTimer = orbState[1];
            return;
        }
        bossTimer = bossX;
    }

    private void initArrays() {
        orbTimers = new int[99];
        dropIds = new int[99];
        dropX = new int[99];
        dropY = new int[99];
    }

    /**
     * Applies only effect types 7, 8 and 13..22. Types 7, 8, 13 and 14 change the same stats as in
     * useSkill.
     */
    private static void applyEffect(int entryId) {
        ActorData unit;
        if ((unit = player.actor) == null) {
            return;
        }
        int effectIndex = GameData.entryTable[entryId][7];
        short opA = GameData.tripleTable[effectIndex][0];
        short opB = GameData.tripleTable[effectIndex][1];
        if (opA == 7) {
            unit.accessoryId += opB;
            return;
        }
        if (opA == 8) {
            unit.healAmount += opB;
            return;
        }
        if (opA == 13) {
            unit.sellPrice += opB;
            return;
        }
        if (opA == 14) {
            unit.shopPrice += opB;
            return;
        }
        if (opA == 15) {
            player.eventState = -1;
            return;
        }
        if (opA == 16) {
            player.actor.flagN += opB;
            return;
        }
        if (opA == 17) {
            // Types 17..19 raise the stat to 150% with integer division and set a velY bit;
            // accessoryId 25 becomes 37.
            player.actor.accessoryId = (short) (player.actor.accessoryId * 150 / 100);
            player.actor.velY |= 0x100000;
            return;
        }
        if (opA == 18) {
            player.actor.healAmount = (short) (player.actor.healAmount * 150 / 100);
            player.actor.velY |= 0x200000;
            return;
        }
        if (opA == 19) {
            player.actor.flagN = (byte) (player.actor.flagN * 150 / 100);
            player.actor.velY |= 0x400000;
            return;
        }
        if (opA == 20) {
            player.actor.velY |= 0x10000;
            return;
        }
        if (opA == 21) {
            player.actor.velY |= 0x4000000;
            return;
        }
        if (opA == 22) {
            player.actor.velY |= 0x8000000;
        }
    }
}
