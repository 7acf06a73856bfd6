package GaldeZo;

import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;

import nokia20.ClockState;
import nokia20.GraphicsHelper;
import nokia20.ResourceLoader;
import nokia20.SoundManager;

public final class GameCanvas extends FullCanvas implements Runnable, CommandListener {
    static int delayTicks;
    public static final int screenWidth;
    public static final int screenHeight;
    int[] attrs;
    int scrollX;
    static final byte[] animDeltaA;
    public static int maxLevel;
    int frameCounter;
    int tickCount2;
    static int randomSeed;
    String statusText;
    int countdown;
    static int animTick;
    static int cellSize;
    static StringBuffer logBuffer;
    int tileWidth;
    int tileHeight;
    static String connectText;
    public static String appTitle;
    public static String gameVersion;
    int flagCount;
    int visibleRows;
    int dragStartX;
    int spawnDelay;
    static byte[] configData;
    int pageIndex;
    Command okCommand;
    Command backCommand;
    int[] animFrames;
    int[] levelCounts;
    int bgmTrack;
    int damageTaken;
    int counter;
    TextField nameField;
    static int[][] levelTable;
    int attackPower;
    int cameraY;
    int targetX;
    int targetY;
    int cameraX;
    int cooldown;
    String buyPrompt;
    int[] itemIds;
    int[] itemCosts;
    int[] itemFlags;
    int battleTurn;
    int activeLevel;
    int battleDelay;
    int battleCount;
    int visibleRows2;
    int maxSlots;
    int[] cursorPos;
    int[] scrollOffset2;
    int[] activeFlags;
    int[] slotOrder;
    static int[] bestTimes;
    static SpriteManager spriteRenderer;
    static Transition fader;
    static SpriteImageCache imageBank;
    static AnimTable animA;
    static AnimTable camera;
    static String nickname;
    static int stageIndex;
    static GraphicsHelper graphics;
    static SoundManager screenSwitcher;
    static ResourceLoader recordStore;
    static ActorStats[] effectPool;
    static int activeSprites;
    static int[] blockMinX;
    static int[] blockMaxX;
    static int[] blockMinY;
    static int[] blockMaxY;
    static int effectCapacity;
    static DialogBox battleScreen;
    static GameState2 player;
    static ActorData[] actors;
    static int actorCount;
    public boolean active;
    public boolean disposed;
    public boolean canvasShown = false;
    public static boolean debugMode2 = false;
    boolean soundOn;
    ActorData[] actors2;
    static int[] animTimers;

    private void paintOverlay() {
        int barStep = graphics.fontHeight + 2;
        drawBackground();
        // Only pages 11..79 draw anything after the background. Pages 11..14 and 25 close
        // battleScreen instead.
        if (pageIndex > 10 && pageIndex < 80) {
            if (pageIndex > 14 && pageIndex != 25) {
                if (pageIndex == 30) {
                    String[] dots = {".", "..", "...", "..."};
                    int cellW;
                    // The panel width is the screen width rounded down to a multiple of 12; at
                    // width 176 it is 14 cells of 12, 168 px, and textX is 4.
                    int boxX = (cellW = GraphicsHelper.width / 12) * 12;
                    int textX = GraphicsHelper.width - boxX >> 1;
                    int textY = GraphicsHelper.height - 72 >> 1;
                    DialogBox.drawPanel(textX, textY, cellW, 6, 0, 16);
                    textY += 16;
                    // (frame & 7) >> 1 gives 0..3. Each dot count is held for two frames, and
                    // "..." is held for four, since the last two entries are equal.
                    String line = new StringBuffer().append("連線中").append(dots[(ClockState.frame & 7) >> 1])
                            .toString();
                    graphics.drawOutlinedText(line, textX + (boxX - graphics.stringWidth("連線中") >> 1), textY, 16777215, GraphicsHelper.rgb(20, 0, 200));
                    return;
                }
                if (pageIndex == 70) {
                    // The panel is 14 - counter cells of 12 px wide, so it grows as counter falls.
                    // The failure text and error code (damageTaken) are drawn only once counter is
                    // 0 or less.
                    int panelX = GraphicsHelper.width - (14 - counter) * 12 >> 1;
                    int panelY = GraphicsHelper.height - 120 >> 1;
                    DialogBox.drawPanel(panelX, panelY, 14 - counter, 10, 0, 16);
                    panelX += 14;
                    panelY += 30;
                    if (counter <= 0) {
                        graphics.drawOutlinedText("連線失敗!!", panelX, panelY, GraphicsHelper.rgb(255, 0, 0), 16777215);
                        int lineY = panelY + (barStep + 2);
                        String line = new StringBuffer().append("錯誤代碼:").append(damageTaken).toString();
                        graphics.drawText(line, panelX, lineY, GraphicsHelper.rgb(255, 0, 0));
                        graphics.drawText("請再嘗試上傳", panelX, lineY + (barStep + 2), 0);
                    }
                    return;
                }
                int panelX = GraphicsHelper.width - 168 >> 1;
                int zero = 0;
                DialogBox.drawPanel(panelX, 86, 14, 10, 1, 16);
                Image titleImage = imageBank.getImage(212);
                graphics.drawImage(titleImage, GraphicsHelper.width - titleImage.getWidth() >> 1, 2);
                int labelX;
                DialogBox.drawPanel(labelX = (GraphicsHelper.width - 144 >> 1) + 24, 26, 12, 3, 2, 0);
                if (debugMode2) {
                    String line = new StringBuffer().append("").append(nickname).toString();
                    graphics.drawOutlinedText(line, labelX + 8, 32, 0, 16777215);
                }
                for (int row = 1; row < 3; row++) {
                    drawProgressBar(92, 111 + 25 * row, 6);
                }
                imageBank.drawSprite(5, 25, 47, 122, 0);
                imageBank.drawSprite(5, 21, 47, 147, 0);
                drawNumberAligned(179, 124, bestTimes[3], 1, 2);
                drawNumberAligned(179, 149, levelCounts[3], 0, 2);
                int footerY = GraphicsHelper.height - 20;
                if (pageIndex != 40 && debugMode2) {
                    imageBank.drawSprite(5, 8, 16, footerY, 0);
                }
                imageBank.drawSprite(5, 9, 198, footerY, 0);
                Image footerImage = imageBank.getImage(5);
                graphics.drawImage(footerImage, 21, 34);
                if (pageIndex != 40) {
                    // bgmTrack 0 puts the bar at x 17 and 1 at x 199. Page 40 always uses 199 and
                    // hides the left footer sprite.
                    drawPanelBar(17 + 182 * bgmTrack, footerY + 1, 40);
                    return;
                }
                drawPanelBar(199, footerY + 1, 40);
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
                unit.owner.animId = 12 + (unit.flagI & 1);
                unit.velY |= 0x40000000;
                spriteRenderer.attach(unit.owner, unit);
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
                player.hero.velY |= 0x80000000;
                player.pendingEffect = effectIndex;
                player.pendingEffectValue = opC;
                return slot;
            }
            if ((flags & 4) == 0) {
                // The item list holds at most 128 ids; pickups beyond that are removed from the
                // field without being stored.
                if (player.itemCount < 128) {
                    player.items[player.itemCount] = typeId;
                    player.itemCount++;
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
                unit.maxLife += opC;
                unit.life = unit.maxLife;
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
                    player.guardTimer = (short) (opC * 15);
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
                player.gold += opB;
                if (player.gold > 999999) {
                    player.gold = 999999;
                }
                unit.velY |= 0x2000000;
                player.goldPopupTimer = 20;
                player.goldPopupAmount = opB;
                player.goldPopupDigits[0] = 0;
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
        for (int idx = 0; idx < player.entryCount; idx++) {
            if ((player.entries[idx][1] & flag) != 0) {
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
            player.hero.sellPrice += entry[1];
            player.hero.accessoryId += entry[2];
            player.hero.shopPrice += entry[3];
            player.hero.maxLife += entry[4];
            player.hero.pointsB &= ResourceLoader.toMask(32);
            player.maxCombo += (byte) entry[5];
            // maxCombo is capped at 10 and maxSkills at 8 after each gain.
            if (player.maxCombo > 10) {
                player.maxCombo = 10;
            }
            player.maxSkills += (byte) entry[6];
            if (player.maxSkills > 8) {
                player.maxSkills = 8;
            }
            if (mode == 1) {
                spawnSprite(player.hero, 181, 4, 0, player.hero.valueC, player.hero.valueD);
            }
        }
        return true;
    }

    public final void commandAction(Command command, Displayable displayable) {
        // Commands are handled only on page 50. backCommand stores the entered name and leaves
        // only if it is non-empty; okCommand leaves without storing it.
        if (pageIndex == 50) {
            if (command == backCommand) {
                nickname = nameField.getString();
                if (!nickname.equals("")) {
                    saveNick();
                    SpExSangoMidlet.display.setCurrent(SpExSangoMidlet.gameScreen);
                    pageIndex = 20;
                }
                return;
            }
            if (command == okCommand) {
                SpExSangoMidlet.display.setCurrent(SpExSangoMidlet.gameScreen);
                pageIndex = 20;
            }
        }
    }

    private int calcDamage(ActorData attacker, ActorData target) {
        int baseDamage = attacker.accessoryId + attacker.bonusTable[attacker.counter];
        int scaled;
        int bonusDamage;
        if ((scaled = attacker.expNeeded) >= 3) {
            // From expNeeded 3 up, damage is scaled to 120% plus 10% per step: base 50 at
            // expNeeded 5 gives 50 * 140 / 100 = 70, with integer division.
            bonusDamage = baseDamage * (120 + (scaled - 3) * 10) / 100;
        } else {
            bonusDamage = baseDamage;
        }
        int withRandom = bonusDamage + randomInt(4);
        if ((attacker.velX & 1) != 0 && (attacker.pointsB & 0x10) != 0) {
            // pairTable is indexed by rank - 1, so rank must be at least 1 when both bits are set.
            withRandom = withRandom * GameData.pairTable[attacker.rank - 1][0] / 100;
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
        switch (attackPower) {
            case 0:
                attackPower = 10;
                break;
            case 10:
                cameraY -= 2;
                if (cameraY <= 0) {
                    attackPower = 15;
                }
                break;
            case 15:
                attackPower = 20;
                break;
            case 20:
                if (isLeftPressed()) {
                    targetX = 0;
                }
                if (isRightPressed()) {
                    targetX = 1;
                }
                if (isConfirmPressed()) {
                    attackPower = 80;
                }
                break;
            case 80:
            case 100:
                attackPower = 0;
                // targetX 0 restarts the current stage and counts a continue. targetX 1 clears
                // animations, images, effects and slots, then resets the state.
                if (targetX == 0) {
                    player.continueCount++;
                    loadStage(stageIndex);
                    player.hero.mapId = player.mapId = player.startMapId;
                    resetPlayerStats();
                    loadSprites();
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
        if (attackPower < 20) {
            renderGame();
        }
        Object unused = null;
        // The box is 8 - cameraY cells of 12 px, centred; with cameraY 4 it is 48 px wide. The
        // options are drawn only once cameraY has reached 0.
        int boxX = GraphicsHelper.width - (96 - cameraY * 12) >> 1;
        int boxY = GraphicsHelper.height - 72 >> 1;
        DialogBox.drawPanel(boxX, boxY, 8 - cameraY, 6, 0, 16);
        if (cameraY > 0) {
            return;
        }
        int innerX = boxX + 7;
        int innerY = boxY;
        Image frame = imageBank.getImage(152);
        graphics.drawImage(frame, innerX + 14, innerY + 7);
        if (targetX == 0) {
            imageBank.drawSprite(2, 23, innerX + 18, innerY + 43, 0);
        } else {
            // The colour adjust is set before each filtered draw, so the unselected option is
            // drawn dimmed.
            SpriteImageCache.setColorAdjust(50, 50, 50);
            imageBank.drawSpriteFiltered(2, 23, innerX + 18, innerY + 43, 0, 4, 0);
        }
        if (targetX == 1) {
            imageBank.drawSprite(2, 24, innerX + 64, innerY + 43, 0);
            return;
        }
        SpriteImageCache.setColorAdjust(50, 50, 50);
        imageBank.drawSpriteFiltered(2, 24, innerX + 64, innerY + 43, 0, 4, 0);
    }

    private static boolean convertPendingPoints() {
        // Pending points move into score in steps of 100 while more than 100 remain, then in steps
        // of 10, then the remainder. For example, 250 takes 100, 100, five steps of 10, and
        // finally a call that moves the remaining 0. The return value is true while a step was
        // made.
        if (player.pendingScore > 0) {
            if (player.pendingScore > 100) {
                player.score += 100;
                player.pendingScore -= 100;
            } else if (player.pendingScore >= 10) {
                player.score += 10;
                player.pendingScore -= 10;
            } else {
                player.score += player.pendingScore;
                if (player.score < 0) {
                    player.score = 0;
                }
                player.pendingScore = 0;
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
        for (int idx = 0; idx < actors2.length; idx++) {
            if (actors2[idx] != null) {
                removeSlotById(actors2[idx].slotId);
            }
        }
    }

    private static void resetTasksForUnit(ActorData unit, int key) {
        // Matching tasks are not removed; their time and speed are zeroed and the pool entries
        // stay in place.
        for (int idx = effectCapacity - 1; idx >= 0; idx--) {
            if (effectPool[idx] != null && unit == effectPool[idx].target && effectPool[idx].task.key == key) {
                effectPool[idx].time = 0;
                effectPool[idx].speedX = 0;
                effectPool[idx].speedY = 0;
            }
        }
    }

    private static void resetTasksByKey(int key, int value) {
        for (int idx = effectCapacity - 1; idx >= 0; idx--) {
            if (effectPool[idx] != null && effectPool[idx].task.key == key && effectPool[idx].task.value == value) {
                effectPool[idx].time = 0;
                effectPool[idx].speedX = 0;
                effectPool[idx].speedY = 0;
            }
        }
    }

    private static void removeQueueEntry(int index) {
        // Index 0 or any index outside 1..activeSprites-1 empties the whole queue instead of
        // removing one entry.
        if (index > 0 && index < activeSprites) {
            // The loop copies from idx + 1 up to activeSprites + 1, so each block array needs at
            // least activeSprites + 2 entries.
            for (int idx = index; idx <= activeSprites; idx++) {
                blockMinX[idx] = blockMinX[idx + 1];
                blockMinY[idx] = blockMinY[idx + 1];
                blockMaxX[idx] = blockMaxX[idx + 1];
                blockMaxY[idx] = blockMaxY[idx + 1];
            }
            activeSprites--;
            return;
        }
        activeSprites = 0;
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
            clearSquad(actors[actorCount]);
            return;
        }
    }

    private void removeSlotById(int id) {
        if (actors2 == null) {
            return;
        }
        int idx;
        // Only the first slot with a matching id is cleared; if none matches, nothing changes.
        for (idx = 0; idx < actors2.length && (actors2[idx] == null || actors2[idx].slotId != id); idx++) {
        }
        if (idx >= actors2.length) {
            return;
        }
        actors2[idx].status = 0;
        // The same flag is cleared on both the slot actor and the hero before the slot is
        // released.
        actors2[idx].velX &= ResourceLoader.toMask(268435456);
        player.hero.velX &= ResourceLoader.toMask(268435456);
        setActorTarget(player.hero, 1);
        startExit(1);
        // animA and camera restart only when sceneType is 0.
        if (player.sceneType == 0) {
            animA.start();
            camera.start();
        }
        actors2[idx] = null;
    }

    public final void saveAndStop() {
        disposed = true;
        recordStore.saveRecord("cfg", configData, configData.length);
        if (soundOn) {
            configData[0] = 1;
        } else {
            configData[0] = 0;
        }
        ResourceLoader.writeBytes(configData, configData.length);
        ResourceLoader.flush();
        saveIds();
        saveEndKey();
        screenSwitcher.stop();
        canvasShown = false;
        active = false;
    }

    /**
     * active is set while paused and cleared on resume and on stop.
     */
    public final void pauseGame() {
        screenSwitcher.stop();
        active = true;
    }

    public final void resumeGame() {
        active = false;
        recordStore.close();
        // The first resume starts the thread. Later ones restart music by state: delayTicks 10
        // plays track 0, and 20 or more plays track 11.
        if (!canvasShown) {
            canvasShown = true;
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
        switch (battleTurn) {
            case 0:
                // Waits until the scrolling text reports 0, then lets 16 more frames pass before
                // state 1.
                if (animTimers[0] == 0) {
                    animTimers[1]++;
                }
                if (animTimers[1] > 15) {
                    battleTurn = 1;
                    int[] timers = animTimers;
                    animTimers[1] = 0;
                    timers[0] = 0;
                }
                break;
            case 1:
                animTimers[1]++;
                if (isConfirmPressed()) {
                    battleTurn = 2;
                }
                break;
            case 2:
                return true;
            case 10:
                if (fader.update()) {
                    battleTurn = 0;
                }
                break;
            default:
                break;
        }
        return false;
    }

    private void drawIntro() {
        if (battleTurn == 10) {
            fader.render();
            return;
        }
        graphics.fillRect(0, 0, GraphicsHelper.width, GraphicsHelper.height, 0);
        switch (battleTurn) {
            case 0:
                animTimers[0] = graphics.drawSequence(GameData.subtitle, graphics.fontHeight, 0, battleDelay, 0, battleCount, (GraphicsHelper.width - battleDelay) / 2, activeLevel + GraphicsHelper.height, screenHeight, 1);
                // Any of these record flags makes the text scroll 9 px per frame instead of 1.
                if (!recordStore.hasFlag(117) && !recordStore.hasFlag(59) && !recordStore.hasFlag(58) && !recordStore.hasFlag(59)) {
                    activeLevel--;
                    return;
                }
                activeLevel -= 9;
                return;
            case 1:
                {
                    Image image = imageBank.getImage(198);
                    graphics.drawImage(image, GraphicsHelper.width - image.getWidth(), GraphicsHelper.height - image.getHeight());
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
        cursorPos[1] = 0;
        scrollOffset2[1] = 0;
        int mode = cursorPos[0];
        maxSlots = limits[mode];
        if (mode != 0 && mode != 3) {
            if (mode == 1) {
                activeFlags[1] = 10;
            } else if (mode == 2) {
                activeFlags[1] = 8;
            }
        } else {
            activeFlags[1] = 1;
        }
        // visibleRows2 is the smaller of the row count and the limit; mode 1 has 10 rows and limit
        // 4, so 4 rows show.
        if (activeFlags[1] < maxSlots) {
            visibleRows2 = activeFlags[1];
            return;
        }
        visibleRows2 = maxSlots;
    }

    private void initArrays() {
        slotOrder = new int[99];
        itemIds = new int[99];
        itemCosts = new int[99];
        itemFlags = new int[99];
    }

    /**
     * Applies only effect types 7, 8 and 13..22. Types 7, 8, 13 and 14 change the same stats as in
     * useSkill.
     */
    private static void applyEffect(int entryId) {
        ActorData unit;
        if ((unit = player.hero) == null) {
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
            player.hero.flagN += opB;
            return;
        }
        if (opA == 17) {
            // Types 17..19 raise the stat to 150% with integer division and set a velY bit;
            // accessoryId 25 becomes 37.
            player.hero.accessoryId = (short) (player.hero.accessoryId * 150 / 100);
            player.hero.velY |= 0x100000;
            return;
        }
        if (opA == 18) {
            player.hero.healAmount = (short) (player.hero.healAmount * 150 / 100);
            player.hero.velY |= 0x200000;
            return;
        }
        if (opA == 19) {
            player.hero.flagN = (byte) (player.hero.flagN * 150 / 100);
            player.hero.velY |= 0x400000;
            return;
        }
        if (opA == 20) {
            player.hero.velY |= 0x10000;
            return;
        }
        if (opA == 21) {
            player.hero.velY |= 0x4000000;
            return;
        }
        if (opA == 22) {
            player.hero.velY |= 0x8000000;
        }
    }
}
