package GaldeZo;

import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;

public final class GameCanvas extends FullCanvas implements Runnable, CommandListener {
    static int delayTicks;
    public static final int COLOR_RED;
    public static final int COLOR_GOLD;
    int[] hitList;
    int hitCount;
    int menuCursor;
    static byte[] saveBuffer;
    static int difficulty;
    int textLine;
    int textPos;
    static int pageIndex;
    static int pageSize;
    String chartName;
    int chartIndex;
    static int keyState;
    static int prevKeyState;
    int waveIndex;
    int waveTimer;
    public static String appTitle;
    boolean questDone;
    int[][] mapGrid;
    int shakeY;
    int shakeTimer;
    Command okCommand;
    int eventCount;
    int[] optionValues;
    int optionIndex;
    int[] optionFlags;
    int scrollX;
    int scrollY;
    String firstName;
    int firstScore;
    int secondScore;
    int thirdScore;
    boolean trapActive;
    int bossPhase;
    int bossTimer;
    int[] orbX;
    static int[] scoreDigits;
    static ActScript spriteRenderer;
    static Transition fader;
    static SpriteImageCache imageBank;
    static AnimTable camera;
    static int statusTimer;
    static StoreBilling inventory;
    static nokia20.Renderer graphics;
    static nokia20.SoundManager screenSwitcher;
    SplashScreen popup;
    static ActorStats[] effects;
    static int effectCount;
    static int pickupCount;
    static int[] pickupIds;
    static int[] pickupX;
    static int[] pickupY;
    static int[] pickupTimers;
    static Hero player;
    static ActorData[] actors;
    static int actorCount;
    public static int score;
    public boolean isBusy;
    public boolean exitRequested3;
    boolean showHint;
    public boolean gameOver;
    public boolean stageClear;
    boolean isTransition;
    int expGain;
    int rewardState;
    int shopIndex;
    int[] shopY;
    ActorData[] bossActors;

    // Per-frame game state machine, driven by delayTicks.
    private void updateState3() {
        // A running transition takes over the frame. While isRunning is set, nothing in this
        // method updates.
        if (isTransition) {
            updateState();
            return;
        }
        if (exitRequested3) {
            return;
        }
        // Actor scripts run in every state except 60.
        if (delayTicks != 60) {
            for (int ci = 0; ci < bossActors.length; ci++) {
                runScript(bossActors[ci]);
            }
        }
        updateCamera();
        updateEffects2();
        updateEffects();
        switch (delayTicks) {
            case 0:
                initAssets();
                if (isReady()) {
                    // Goes from 0 to 5.
                    delayTicks += 5;
                    SpriteImageCache.loadMode =
                            GameMidlet.display.numAlphaLevels();
                }
                break;

            case 5:
                this.enterPhase(1, true);
                screenSwitcher.play(0, 0);
                delayTicks += 5;
                break;

            case 10:
                if (fader.update()) {
                    if (!isTransition) {
                        loadAiData();
                        // Goes from 10 to 18, where the state waits until capacity is reached
                        // before moving to 20.
                        delayTicks += 8;
                    }
                }
                break;

            case 18:
                if (updateBlinkPhase()) {
                    delayTicks += 2;
                }
                break;

            case 20:
                this.updateActors();
                this.updateActor();
                break;

            case 30:
                if (fader.update()) {
                    // After the fade, isBusy leads to the menu state 100. Otherwise the stage is
                    // reloaded through 31, which returns to 18.
                    if (isBusy) {
                        this.setTransition(false);
                        delayTicks = 100;
                    } else {
                        delayTicks = 31;
                    }
                }
                break;

            case 31:
                loadStage2(statusTimer);
                loadAiData();
                delayTicks = 18;
                break;

            case 50:
                // The result is not used, so state 50 never advances from this method.
                this.updateDropPhase();
                break;

            case 51:
                delayTicks = 55;
                break;

            case 52:
                break;

            case 55:
                player.actor.owner.frame = 0xe | player.actor.flagI & 1;
                spriteRenderer.runAct(player.actor.owner);
                // posx and posy are declared here but shared by the whole switch body. Later cases
                // assign them before reading them.
                int posx = player.actor.valueC;
                int posy = player.actor.valueD - player.actor.owner.height;
                // For turnOrder 2 and 5 the effect sits 48 pixels up and 10 pixels toward the side
                // the facing bit picks. Every other turnOrder places it 28 pixels up.
                if (player.actor.turnOrder == 2 || player.actor.turnOrder == 5) {
                    posx += (player.actor.flagI & 1) == 0 ? 10 : -10;
                    posy -= 48;
                } else {
                    posy -= 28;
                }
                spawnSprite(player.actor, 181, 7, 10, posx, posy);
                // One burst sprite (key 181, 7) plus 16 particles (181, 8). Case 56 waits until
                // every particle has finished.
                for (int i = 0; i < 16; i++) {
                    spawnSprite(player.actor, 181, 8, 1, posx, posy);
                }
                delayTicks++;
                break;

            case 56:
                spriteRenderer.runAct(player.actor.owner);
                // Advances only once all (181, 8) particles are gone. The burst sprite is then
                // removed and the final (181, 9) sprite is spawned.
                if (isCellFree(181, 8)) {
                    resetTasksByKey(181, 7);
                    posx = player.actor.valueC;
                    posy = player.actor.valueD - player.actor.owner.height;
                    if (player.actor.turnOrder == 2 || player.actor.turnOrder == 5) {
                        posx += (player.actor.flagI & 1) == 0 ? 10 : -10;
                        posy -= 48;
                    } else {
                        posy -= 28;
                    }
                    spawnSprite(player.actor, 181, 9, 2, posx, posy);
                    delayTicks++;
                }
                break;


            case 57:
                spriteRenderer.runAct(player.actor.owner);
                if (isCellFree(181, 9)) {
                    shakeY = 99;
                    shopIndex = 30;
                    delayTicks++;
                }
                break;

            case 58:
                if (this.updateDropPhase()) {
                    // The cost for the current character comes from colOffsets and is paid from
                    // item 202 first, with power covering the rest. For example, holding 3 items
                    // against a cost of 5 uses all 3 items and takes 2 from power.
                    int max = inventory.getItemCount(202);
                    int distance = shopY[player.characterIndex];
                    if (max <= 0) {
                        player.flagCount -= distance;
                    } else if (max >= distance) {
                        inventory.addItem(202, -distance);
                    } else {
                        inventory.addItem(202, -max);
                        player.flagCount -= distance - max;
                    }

                    // With no item 202 held, this keeps power from dropping below 0 after the
                    // deduction.
                    if (max + player.flagCount <= 0) {
                        player.flagCount = 0;
                    }

                    player.flashing = true;
                    player.flashTimer = 15;
                    player.shakeX = 0;
                    player.shakeY = 0;
                    player.shakeTime = 0;

                    delayTicks++;
                }
                break;

            case 59: {
                spriteRenderer.runAct(player.actor.owner);
                // The flash lasts the 15 frames set in case 58.
                player.flashTimer--;
                if (player.flashTimer <= 0) {
                    player.flashing = false;
                    releaseMapImages();
                    System.gc();
                    for (int j = 0; j < actorCount; j++) {
                        // Hits every live actor whose screen x lies in animTick..cellSize,
                        // skipping actors with any bit of 0x8200 or 0x810000 set. startX is set to
                        // 22 only for actors with none of the 0x700 bits set. Damage comes from
                        // the third column of the character's matchBuffer row.
                        if (
                                (actors[j].velX & 0x8200) == 0
                                        && (actors[j].velX & 2) != 0
                                        && (posx = actors[j].valueC - camera.viewX) >= keyState
                                        && posx <= prevKeyState
                                        && (actors[j].velX & 0x810000) == 0) {
                            if ((actors[j].velX & 0x700) == 0) {
                                actors[j].startX = 22;
                            }
                            resolveAttack(player.actor, actors[j],
                                    GameData.matchBuffer[player.characterIndex * 3 + 2], false);
                        }
                    }
                    delayTicks = 20;
                }
                break;
            }
            case 60:
                updateActors();
                if (updateTransition()) {
                    delayTicks = 20;
                }
                break;
            case 70:
                if ((player.actor.pointsB & 0x10) != 0) {
                    useItem(player.actor, 0);
                }
                player.actor.valueA = player.actor.valueC;
                player.actor.valueB = player.actor.valueD;
                player.actor.timer = player.actor.valueD;
                player.actor.pointsB &= nokia20.ResourceLoader.invert(0x20);
                resetTasksForUnit(player.actor, 84);
                // Lifts the commander one screen height above the ground. valueB keeps the ground
                // height, and case 71 lands the commander there.
                player.actor.valueD -= nokia20.Renderer.height;
                player.actor.missCount = 0;
                player.actor.velX &= nokia20.ResourceLoader.invert(0x2000000);
                player.actor.pointsB |= 1;
                player.actor.velY |= 0x10000000;

                player.actor.owner.frame = 52 | player.actor.flagI & 1;

                delayTicks++;

                break;

            case 71:
                // falls with increasing speed until it lands back on its start height
                player.actor.missCount += 4;
                if (player.actor.missCount >= 0x20) {
                    player.actor.missCount = 0x20;
                }
                player.actor.valueD += 16 + player.actor.missCount;
                spriteRenderer.runAct(player.actor.owner);
                if (player.actor.valueD >= player.actor.valueB) {
                    player.actor.valueD = player.actor.valueB;

                    // Clears the 0x10000000 bit that case 70 set for the leap.
                    player.actor.velY &= 0xefffffff;
                    player.actor.missCount = 0;
                    player.actor.startY = player.actor.sellPrice;
                    player.invincibleTimer = 0xf;

                    player.actor.pointsB &= nokia20.ResourceLoader.invert(1);
                    player.actor.pointsB |= 4;
                    player.actor.startX = 0;

                    player.actor.spriteId = 0;
                    player.actor.velX &= nokia20.ResourceLoader.invert(
                            0x2810000);

                    player.actor.owner.frame = 0 | player.actor.flagI & 1;
                    for (int i = 0; i < actorCount; i++) {
                        // The landing hit uses a different mask from case 59. It always sets
                        // startX to 22 and always deals 1 damage.
                        if
                        (
                                (actors[i].velX & 0x8000) == 0
                                        && (actors[i].velX & 2) != 0
                                        && (posx = actors[i].valueC - camera.viewX) >= keyState
                                        && posx <= prevKeyState
                                        && (actors[i].velX & 0x810200) == 0) {
                            actors[i].startX = 22;
                            resolveAttack(player.actor, actors[i],
                                    1, true);
                        }
                    }
                    delayTicks = 20;
                }
                break;
            case 100:
                updateMenuState();
                break;

            case 120:
                if (updateMenu2()) {
                    delayTicks = 20;
                }
                break;
            case 200:
                if (updateBattleResult()) {
                    if (isBusy) {
                        saveHero(0);
                    }
                    showHint = true;

                    // A positive column 10 in the stage row starts phase 1 and moves to 300.
                    // Otherwise the fade of state 30 follows.
                    if (GameData.frameTable[statusTimer][10] > 0) {
                        setStepMode(1, true, -1);
                        delayTicks = 300;
                    } else {
                        fader.setMode(13);
                        delayTicks = 30;
                    }
                }
                break;

            case 300:
                updateStateMachine();
                break;
            case 500:
                if (updateIntro()) {
                    // The intro ends into play only when not paused; until then it stays in 500.
                    if (!trapActive) {
                        delayTicks = 20;
                    }
                }
                break;
            case 1000:
                if (updateNotice()) {
                    resetCounters();
                    delayTicks = 2000;
                }
                break;

            case 2000:
                stepState();
                break;

            case 3000:
                if (updateRankingStep()) {
                    delayTicks = 5;
                }
                break;

            case 8888:
                if (updateTransition2()) {
                    this.enterPhase(1, true);
                    fader.setMode(7);
                    delayTicks = 10;
                }
                break;
            case 9999:
                if (updateIntro()) {
                    this.resetState(2);
                    delayTicks = 3000;
                }
                break;
        }
    }

    private void advanceFrame() {
        repaint();
        score++;
    }

    /**
     * Finds the row of the point table whose first column equals {@code id}.
     *
     * @return the row index, or -1 if there is none
     */
    private static int findTableIndex(int id) {
        for (int i = 0; i < GameData.pointTable.length; i++) {
            if (id == GameData.pointTable[i][0]) {
                return i;
            }
        }
        return -1;
    }

    private void updateIntro2() {
        // Step 0 creates the dialog, so from then on it is drawn every call. Step 1 waits for flag
        // bit 1. If flag bit 2 is also set, cheatEnabled and gameWon are turned on.
        switch (menuCursor) {
            case 0:
                popup = new SplashScreen();
                SplashScreen.reset();

                screenSwitcher.play(19, 1);
                menuCursor++;
                break;
            case 1:
                if ((SplashScreen.flags & 1) != 0) {
                    if ((SplashScreen.flags & 2) != 0) {
                        this.stageClear = true;
                        gameOver = true;
                    }

                    menuCursor++;
                }
                break;
        }
        if (popup == null) {
            return;
        }
        SplashScreen.draw(graphics, imageBank);
    }

    /**
     * Set actor timer
     */
    private static int setActorTimer(ActorData actor, int time) {
        // Returns the time it was given so the call can be used inside an expression. damageLow
        // always starts from 0.
        actor.damageHigh = time;
        actor.damageLow = 0;
        return time;
    }

    /**
     * Shell sort of the first {@code count} sprites by depth, ascending.
     */
    private static void sortSprites(Sprite[] effects, int count) {
        // Gaps halve from count / 2 down to 1, so a count of 0 or 1 leaves the array untouched.
        // Shell sort is not stable, so sprites of equal depth may change their draw order.
        for (int gap = count >> 1; gap > 0; gap >>= 1) {
            for (int i = gap; i < count; i++) {
                for (int j = i - gap; j >= 0 && effects[j].y > effects[j + gap].y; j -= gap) {
                    Sprite swap = effects[j];
                    effects[j] = effects[j + gap];
                    effects[j + gap] = swap;
                }
            }
        }
    }

    /**
     * Shell sort of the first {@code count} entries of {@code depths}, descending,
     * keeping {@code types} in the same order.
     */
    private static void sortParallel(int[] types, int[] depths, int count) {
        for (int gap = count >> 1; gap > 0; gap >>= 1) {
            for (int i = gap; i < count; i++) {
                // Moves larger depths first, which gives a descending order.
                for (int j = i - gap; j >= 0 && depths[j] < depths[j + gap]; j -= gap) {
                    int key = depths[j];
                    depths[j] = depths[j + gap];
                    depths[j + gap] = key;
                    int type = types[j];
                    types[j] = types[j + gap];
                    types[j + gap] = type;
                }
            }
        }

    }

    /**
     * Adds an effect to the active effect list; ignored when null or when the list is full.
     */
    private static void addEffect(ActorStats effect) {
        if (effect == null) {
            return;
        }
        if (effectCount >= effects.length) {
            return;
        }
        effects[effectCount] = effect;
        effectCount++;
    }

    /**
     * Spawns {@code count} spark particles around ({@code x}, {@code y}).
     */
    private void spawnSparks(ActorData owner, int x, int y, int baseX, int count, int group) {
        for (int i = 0; i < count; i++) {
            ActorStats e;
            (e = new ActorStats()).item = new Sprite();

            e.item.animId = 148;
            e.item.frame = 0;
            spriteRenderer.runAct(e.item);

            int posX = x + randomInt2(10);
            int posY = y + randomInt2(10);

            e.index = posX;
            e.counter = posY;
            e.mana = -16;

            e.hp = (short) (byte) randomInt2(8);

            e.mp = (short) (byte) (4 + 隨機值(8));
            e.attack = baseX + 隨機值(4);

            // The box is centered on the position. The byte casts hold only for sprites under 256
            // pixels across.
            e.flagA = (byte) -(e.item.width >> 1);
            e.flagC = (byte) -(e.item.height >> 1);
            e.flagB = (byte) (e.item.width >> 1);
            e.flagD = (byte) (e.item.height >> 1);

            e.speed = 2;
            e.kind = (byte) group;
            e.data = owner;
            addEffect(e);
        }
    }

    /**
     * Loads record {@code idx} of the actor table into {@code data}.
     */
    private static void loadActorData(ActorData data, int idx) {
        byte[] d = GameData.miscBytes;

        int p = GameData.mapWidth;
        int count = nokia20.ResourceLoader.unsignedByte(d[p + 2]);

        p += 3;
        if (idx > count) {
            return;
        }

        // records are 39 bytes each, after a 2-byte header
        p += 2 + idx * 39;

        data.sellPrice = data.startY = nokia20.ResourceLoader.unsignedShort(nokia20.ResourceLoader.readShort(d, p));
        data.accessoryId = nokia20.ResourceLoader.readShort(d, p + 2);
        data.drainAmount = nokia20.ResourceLoader.readShort(d, p + 4);
        data.bonusB = nokia20.ResourceLoader.readShort(d, p + 6);

        data.race = d[p + 8];
        data.element = 0;
        data.healAmount = (short) d[p + 9];
        data.weight = d[p + 10];
        byte i2;
        // The record value replaces pointsA only when it is positive.
        if ((i2 = d[p + 11]) > 0) {
            data.pointsA = i2;
        }
        data.moveType = d[p + 15];

        // The record holds three slots: extraA at 16..18, extraB at 19..21 and five animFrames
        // bytes each at 22..36. A larger moveType is capped to fit them.
        if (data.moveType > 3) {
            data.moveType = 3;
        }

        for (int i = 0; i < data.moveType; i++) {
            data.scriptId[i] = d[p + 16 + i];
            data.extraB[i] = d[p + 19 + i];

            data.animFrames[i] = null;
            data.animFrames[i] = new byte[5];
            data.animFrames[i][0] = d[p + 22 + i * 5];
            data.animFrames[i][1] = d[p + 23 + i * 5];
            data.animFrames[i][2] = d[p + 24 + i * 5];
            data.animFrames[i][3] = d[p + 25 + i * 5];
            data.animFrames[i][4] = d[p + 26 + i * 5];
        }

        // These flags are checked in order, so a later matching flag overrides turnOrder and
        // pointsA. For example, velY 0x100 wins over 0x08.
        if ((data.velX & 0x80) != 0) {
            data.pointsB |= 0x10;
            data.status = 1;
            data.turnOrder = 1;
            data.pointsA = 2;
        }

        if ((data.velY & 0x08) != 0) {
            data.pointsB |= 0x10;
            data.status = 1;
            data.turnOrder = 2;
            data.pointsA = 3;
        }

        if ((data.velY & 0x10) != 0) {
            data.pointsB |= 0x10;
            data.status = 1;
            data.turnOrder = 3;
            data.pointsA = 2;
        }

        if ((data.velY & 0x80) != 0) {
            data.pointsB |= 0x10;
            data.status = 1;
            data.turnOrder = 4;
            data.pointsA = 2;
        }

        if ((data.velY & 0x100) != 0) {
            data.pointsB |= 0x10;
            data.status = 1;
            data.turnOrder = 5;
            data.pointsA = 3;
        }

        // When bit 0x10 is set, owner must not be null.
        if ((data.pointsB & 0x10) != 0) {
            data.targetCount = data.owner.animId;
        }
    }

    private static int updateBestScores() {
        int isNewScore = 0;

        // Play time in seconds from playTime[2], [1] and [0]. For example, 1, 2 and 3 give 3600 +
        // 120 + 3 = 3723.
        int time = player.playTime[2] * 60 * 60;
        time += player.playTime[1] * 60;
        time += player.playTime[0];

        if (statusTimer > scoreDigits[0]) {
            scoreDigits[0] = statusTimer;
            isNewScore += 1;
        }

        if (time < scoreDigits[1]) {
            // A faster time counts toward the result at any stage, but it is stored only from
            // stage 44 on.
            if (statusTimer >= 44) {
                scoreDigits[1] = time;
            }
            isNewScore += 1;
        }

        if (player.killCount > scoreDigits[2]) {
            scoreDigits[2] = player.killCount;
            isNewScore += 1;
        }

        if (player.maxCombo > scoreDigits[3]) {
            scoreDigits[3] = player.maxCombo;
            isNewScore += 1;
        }

        // The result is the number of the four records beaten, from 0 to 4.
        return isNewScore;
    }

    private void addHitEffect(ActorData data) {
        int animFrame;
        if ((data.flagI & 1) == 0) {
            animFrame = 0;
        } else {
            animFrame = 1;
        }
        // Relies on spawnSprite having appended its effect as the last pool entry. The facing bit
        // picks the frame and a horizontal speed of +8 or -8.
        spawnSprite(data, 147, animFrame, 0, data.valueC, data.valueD);
        if (animFrame == 0) {
            effects[effectCount - 1].level = 8;
        } else {
            effects[effectCount - 1].level = -8;
        }
        effects[effectCount - 1].mana = 2;
    }

    /**
     * @param status unit status
     */
    private void addEffectAt(int status, int x, int y) {
        int animFrame;
        if ((status & 1) == 0) {
            animFrame = 0;
        } else {
            animFrame = 1;
        }
        // Same as addHitEffect, but with no owner. The low bit of status chooses the direction.
        spawnSprite(null, 147, animFrame, 0, x, y);
        if (animFrame == 0) {
            effects[effectCount - 1].level = 8;
        } else {
            effects[effectCount - 1].level = -8;
        }
        effects[effectCount - 1].mana = 2;
    }

    private int spawnActor(ActorData textData, int x, int y, int range, int deleteWhenComplete,
                             int targetValue) {
        byte[] initData = {90, 0, 0, 0, 0, (byte) targetValue, 0,
                0x0, 0x10, 0x01, 0, 0, 0, 0, 0x0, 0x00, 0x00};

        int origJobType = 0x40;

        if ((textData.velY & 0x1) != 0) {
            origJobType |= 0x00010000;
        }
        // The 4-byte flag word fills bytes 13..16 of the 17-byte template. Bit 0x10000 is copied
        // from bit 1 of textData.velY.
        nokia20.ResourceLoader.writeInt(origJobType, initData, 13);
        // Pixel positions are stored as tile indices in one signed byte each.
        initData[2] = (byte) (x / this.waveIndex);
        initData[3] = (byte) (y / this.waveTimer);
        initData[4] = (byte) range;

        int index = loadSprite(initData, 0);

        // A negative value is stored as 0.
        if (deleteWhenComplete <= 0) {
            deleteWhenComplete = 0;
        }

        actors[index].status = (byte) deleteWhenComplete;

        return index;
    }

    private int createItemActor(ActorData owner, int itemType, int x, int y) {
        byte[] data = {0, 0, 0x00, 0, 0, 0x15, 0, 0, 0, 0, 0x00, 0x00, 0x00, 0x00, 0x00,
                0, 0};

        int i2 = 0x08;
        if (owner != null) {
            if ((owner.velY & 0x1) != 0) {
                i2 |= 0x00010000;
            }
        }
        nokia20.ResourceLoader.writeInt(i2, data, 13);
        data[0] = 80;
        data[1] = (byte) itemType;
        data[2] = (byte) (x / this.waveIndex);
        data[3] = (byte) (y / this.waveTimer);


        data[5] = (byte) GameData.entryTable[itemType][5];
        data[6] = 120;

        return loadSprite(data, 0);
    }

    private static int addProjectile(int points1, int points2, int points3, int points4) {
        // Only blockMinX's length is checked, so all four block arrays must be the same length.
        // The return value is the new slot, or -1 when every slot is taken.
        if (pickupCount >= pickupIds.length) {
            return -1;
        }

        pickupIds[pickupCount] = points1;
        pickupY[pickupCount] = points2;
        pickupX[pickupCount] = points3;
        pickupTimers[pickupCount] = points4;

        pickupCount++;

        return pickupCount - 1;
    }

    private int createBulletActor(int t, int weight, int px, int nameId, int drawOrder) {
        byte[] data = new byte[18];

        // Starts from record t of the stage's table in column 5. px and nameId are divided by the
        // tile size into the x and y tile bytes. The weight byte is replaced only when positive.
        loadRecordInto(GameData.frameTable[statusTimer][5], t, data);
        data[2] = (byte) (px / this.waveIndex);
        data[3] = (byte) (nameId / this.waveTimer);
        data[4] = (byte) drawOrder;
        if (weight > 0) {
            data[9] = (byte) weight;
        }

        return loadSprite(data, 0);
    }

    private void updateCamera(
            int distance, int direction
    ) {
        ActorData cmdr = player.actor;

        if (player.scrollDistance != 0) {
            // the camera only scrolls once no such actor is left alive
            boolean scroll = true;
            for (int i = 0; i < actorCount; i++) {
                if (actors[i].bonusA >= 200) {
                    if ((actors[i].velX & 0x2) != 0) {
                        scroll = false;
                        break;
                    }
                }
            }

            if (scroll) {
                boolean scrolled = false;
                if (player.scrollDirection == 1) {
                    player.scrollState = 1;
                    // The margin widens by 24 pixels each frame until it passes half the screen
                    // width. For example, a 176-pixel screen finishes on the fourth frame, at 96 >
                    // 88. The target then snaps to the camera limit.
                    rewardState += 24;
                    if (rewardState > nokia20.Renderer.width / 2) {
                        expGain = this.expGain = camera.right;
                        scrolled = true;
                    }

                    clampToBounds(camera.viewX, camera.top, expGain + rewardState, camera.bottom);
                } else if (player.scrollDirection == 0) {
                    player.scrollState = 0;
                    rewardState += 24;
                    if (rewardState > nokia20.Renderer.width / 2) {
                        expGain = this.expGain = camera.left;
                        scrolled = true;
                    }

                    clampToBounds(expGain - rewardState, camera.top, camera.viewX + nokia20.Renderer.width, camera.bottom);
                } else {
                    // Any other direction ends the pending scroll at once.
                    player.scrollState = -1;
                    scrolled = true;
                }
                if (scrolled == true) {
                    player.scrollDistance = 0;
                    player.scrollDirection = 0;
                    // Each finished scroll is followed by a scrollDelay of 20.
                    player.scrollDelay = 20;
                }
            }
        }

        if (distance != 0) {
            decodeRecords(
                    Math.abs(distance) + 120, true);

            camera.addMarker(cmdr.valueC, 0, 0);
            // A new target, 388 pixels from camera.x, is set only when no scroll is pending. A
            // direction other than 0 or 1 leaves the target unchanged.
            if (player.scrollDistance == 0) {
                if (direction == 1) {
                    // right
                    expGain = this.expGain = camera.viewX + 388;

                    clampToBounds(camera.viewX, camera.top, expGain, camera.bottom);

                    rewardState = 0;
                } else if (direction == 0) {
                    // left
                    expGain = this.expGain = camera.viewX - 388;

                    clampToBounds(expGain, camera.top, camera.viewX + 388, camera.bottom);

                    rewardState = 0;
                }
            }
            // Stored even when a scroll is pending, replacing its distance and direction.
            player.scrollDistance = distance;
            player.scrollDirection = direction;
        }
    }

    /**
     * Spawns {@code count} falling particles above the right half of the view.
     *
     * <p>Each one carries a second effect (subtype 2) in {@code next}; the landing
     * point is precomputed into {@code experience} and {@code gold}.
     */
    private void spawnBurst(ActorData source, int count, int group) {
        for (int i = 0; i < count; i++) {
            ActorStats main;
            (main = new ActorStats()).item = new Sprite();

            main.item.animId = 166;
            main.item.frame = 0;
            spriteRenderer.runAct(main.item);

            // Starts 64 pixels above the view, at a random x in its right half.
            int startX = camera.viewX + (nokia20.Renderer.width >> 1)
                    + randomInt2(nokia20.Renderer.width >> 1);
            int startY = camera.viewY - 64;

            main.index = startX;
            main.counter = startY;

            int gravity = 128;
            main.mana = gravity;
            main.hp = 0;
            main.mp = (short) (byte) (8 + 隨機值(8));
            main.attack = 6 + 隨機值(6);

            int destX = main.index;
            int destY = main.counter;

            int vy = gravity;
            // Runs the same steps the particle will take to find its landing point: vy starts at
            // gravity, gains mp each step, and y advances by vy >> 3. For example, mp 8 and attack
            // 6 add 17+18+19+20+21+22 = 117, so the particle lands 117 pixels below its start. x
            // does not change, so destX is the start x.
            for (int s = 0; s < main.attack; s++) {
                vy += main.mp;
                destY += vy >> 3;
            }
            main.experience = destX;
            main.gold = destY;
            main.flagA = (byte) -(main.item.width >> 1);
            main.flagC = (byte) -(main.item.height >> 1);
            main.flagB = (byte) (main.item.width >> 1);
            main.flagD = (byte) (main.item.height >> 1);
            main.speed = 736;
            main.data = source;
            main.kind = (byte) group;

            // The second effect has no speed of its own and shares the owner and group. It is
            // reached only through next and is never added to the pool.
            ActorStats small;
            (small = new ActorStats()).item = new Sprite();

            small.item.animId = 166;
            small.item.frame = 2;
            spriteRenderer.runAct(small.item);

            small.attack = 8;
            small.mana = 0;
            small.mp = 0;

            small.flagA = (byte) -(small.item.width >> 1);
            small.flagC = (byte) -(small.item.height >> 1);
            small.flagB = (byte) (small.item.width >> 1);
            small.flagD = (byte) (small.item.height >> 1);
            small.speed = 2082;
            small.data = main.data;
            small.kind = (byte) group;

            main.next = small;
            addEffect(main);
        }
    }

}
