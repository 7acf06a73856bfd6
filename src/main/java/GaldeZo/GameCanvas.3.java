package GaldeZo;

import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.CommandListener;
import nokia20.ResourceLoader;
import nokia20.SoundManager;

public final class GameCanvas extends FullCanvas implements Runnable, CommandListener {

    static int delayTicks;
    public static final int STAGE_TILE_VBASE;
    public static final int STAGE_TILE_HBASE;
    int mazeRngSeed;
    static final byte[] gap;
    static byte[] sharedBytes;
    String message;
    int spawnX;
    static int frAnimTick;
    static int frameCount;
    static int sceneTimer;
    int px;
    int py;
    public static String aPageUrl;
    int st;          // menu flow state
    int[][] stageMap;
    int rowsPerPage;
    int pageStart;
    int spCount1;
    int pacIndex;
    int rowCount;
    int speedX;
    int pacX;
    int stCol;
    int pacY;
    String statusText;
    int[] slotData;
    static SpriteRenderer spriteRenderer;
    static Transition transition;
    static Page aPage;
    static int stRow;
    static Inventory inventory;
    static SoundManager pacAppears;
    static ResourceLoader recordStore;
    static Effect[] effects2;
    static int effectCount;
    static int effectCapacity;
    static GameState game;
    static ActorData[] actors;
    static int sprCount;
    Afterimage[] allAfterimage;
    byte[] talkBytes;
    public boolean menuActive;
    public boolean hasSave;
    boolean purchaseOk;
    int btnIndex;
    int battleTurn;
    ActorData[] actors2;

    /**
     * Builds one actor from a spawn record and stores it in the next actors slot, returning that
     * slot or -1. A record is 13 bytes plus a flag word at offset 13. With j == 1 the tile bytes
     * are used as read and x is shifted by the player's x2; otherwise they pass through
     * getPlaneByte.
     */
    private int loadSprite(byte[] data, int j) {
        if (data == null) {
            return -1;
        }
        // The actors table holds at most 256 entries, and further spawns are refused.
        if (sprCount >= 256) {
            return -1;
        }
        short posX;
        short posY;
        if (j == 1) {
            // Positions land on tile centres, e.g. tile 3 with px 16 gives 3*16+8 = 56.
            posX = (short) (data[2] * px + (px / 2));
            posY = (short) (data[3] * py + (py / 2));
        } else {
            posX = (short) (ResourceLoader.getPlaneByte(data[2]) * px + px / 2);
            posY = (short) (ResourceLoader.getPlaneByte(data[3]) * py + py / 2);
        }

        // Records with flag 0x20 only add a page marker (when data[1] > 0) and never create an
        // actor.
        if ((ResourceLoader.getWord(data, 13) & 0x20) != 0) {
            if (data[1] > 0) {
                aPage.addMarker(posX, data[1], data[4]);
            }
            return -1;
        }

        if (j == 1) {
            posX += game.player.x2;
        }
        // A slot reused after sprCount was reset still holds an old actor, which clearSquad
        // releases first.
        if (actors[sprCount] != null) {
            clearSquad(actors[sprCount]);
        }
        ActorData actor = new ActorData();
        actor.fc = new Sprite();
        SpriteRenderer.resetAct(actor.fc);

        actor.stateId = (short) ResourceLoader.getPlaneByte(data[0]);
        actor.acc_max = (short) ResourceLoader.getPlaneByte(data[1]);
        actor.x2 = posX;
        actor.x1 = posX;
        actor.y2 = posY;
        actor.y1 = posY;
        actor.stop_speed = actor.test_a = data[4];
        actor.fc.animId = ResourceLoader.getPlaneByte(data[5]);
        actor.fc.facing = 0;
        actor.moveDirection = actor.invincibleFrames = (byte) (data[7] / 1);
        actor.recoveryTimer = data[8];
        actor.aproPacY = (short) ResourceLoader.getPlaneByte(data[9]);
        actor.aproPacX = (short) ResourceLoader.getPlaneByte(data[10]);
        actor.sprCode[0] = data[11];
        actor.sprCode[1] = data[12];
        int dataFlags = ResourceLoader.getWordInt(data, 13);
        actor.sprFlag = dataFlags & 0xffff;
        // The high half becomes maxAccelX; >> keeps the sign, so a set top bit makes it negative.
        actor.maxAccelX = (dataFlags & 0xffff0000) >> 16;
        actor.road_speed = actor.end_speed = (short) ResourceLoader.getPlaneByte(data[6]);
        // With sprite flag 0x4 or 0x8, facing comes from bit 0 of maxAccelX; otherwise from bit 0
        // of test_a.
        if ((actor.sprFlag & 0xc) != 0) {
            if ((actor.maxAccelX & 1) == 0) {
                actor.fc.facing = 0;
            } else {
                actor.fc.facing = 1;
            }
        } else {
            actor.fc.facing += actor.test_a & 1;
        }

        // This must run before the box defaults below, which read the width and height it leaves
        // in fc.
        spriteRenderer.execute(actor.fc, actor);

        // default boxes derived from the sprite size when none are set
        if (actor.acc_x == 0 && actor.acc_y == 0 && actor.stop_x == 0 && actor.stop_y == 0) {
            // For a 20x30 sprite this gives the box (-10,-30) to (10,0); the second box below is
            // (-10,-10) to (10,0).
            actor.acc_x = (byte) (-(actor.fc.width >> 1));
            actor.acc_y = (byte) (-actor.fc.height);
            actor.stop_x = (byte) (actor.fc.width >> 1);
            actor.stop_y = (byte) (0);
        }
        if (actor.acc_x2 == 0 && actor.acc_y2 == 0 && actor.stop_x2 == 0 && actor.stop_y2 == 0) {
            actor.acc_x2 = (byte) (-(actor.fc.width >> 1));
            actor.acc_y2 = (byte) (-(actor.fc.height / 3));
            actor.stop_x2 = (byte) (actor.fc.width >> 1);
            actor.stop_y2 = (byte) (0);
        }

        // A nonzero acc_max overrides the boxes. With flag 0x10 it reads a 6-byte entry from the
        // miscBytes table at GameData.flags, whose count byte sits at offset+2. An acc_max above
        // that count leaves the defaults.
        if (actor.acc_max != 0) {
            if ((actor.sprFlag & 0x10) != 0) {
                byte[] bytes = GameData.miscBytes;
                int offset = GameData.flags;
                int numOfObj = ResourceLoader.getPlaneByte(bytes[offset + 2]);
                offset = offset + 3;
                if (actor.acc_max <= numOfObj) {
                    // For example offset 0 and acc_max 1 give index 3 + 6 + 2 = 11.
                    int index = offset + ((actor.acc_max * 6) + 2);

                    actor.acc_x = bytes[index + (0)];
                    actor.acc_y = bytes[index + (1)];
                    actor.stop_x = bytes[index + (2)];
                    actor.stop_y = bytes[index + (3)];
                }
            } else if (((actor.sprFlag & 3) != 0) || ((actor.maxAccelX & 4) != 0)) {
                loadActorData(actor, actor.acc_max);
            }
        }
        if ((actor.sprFlag & 0x40) != 0) {
            actor.status = 2;
            actor.tempNum = 2;
            // exp is animId minus 19, so animIds 21 and 24 get tempNum 3 and the rest get 2.
            actor.exp = actor.fc.animId - 19;
            if (actor.exp == 2 || actor.exp == 5) {
                actor.tempNum = 3;
            }
        }

        // Flag 1 makes this actor the player, with def reset to 0 and its limits from the hero
        // record. Attack and defense are taken from the record only up to chapter 1.
        if ((actor.sprFlag & 1) != 0) {
            short[] word = GameData.readEntryRecord(recordStore, game.heroId, 1);
            game.player = actor;
            actor.def = 0;
            actor.fullTimer = word[3];
            actor.rwX = actor.ForStart = (byte) word[4];
            if (game.chapter <= 1) {
                game.attack = (byte) word[5];
                game.defense = (byte) word[6];
            }
            game.player = actor;
        } else {
            actor.recovFitness = 0;
            actor.rwY = 0;
            actor.judY = 0;
            actor.judX = 0;
        }

        actors[sprCount] = actor;
        sprCount++;
        return sprCount - 1;
    }

    /**
     * Changes def by i and clamps it to 0..fullTimer. With flag 0x10000 the total is 250% of i,
     * e.g. -10 becomes -25.
     */
    private static void adjustHitPoints(ActorData actor, int i) {
        // actors with flag 0x10000 get an extra 150% of the change
        if ((actor.sprFlag & 0x10000) != 0) {
            i += (short) ((i * 150) / 100);
        }
        actor.def += i;
        if (actor.def < 0) {
            actor.def = 0;
        }
        if (actor.def >= actor.fullTimer) {
            actor.def = actor.fullTimer;
        }
    }

    private void showHitEffect(ActorData actor) {
        Effect ei = new Effect();
        ei.owner = null;
        ei.sprite = new Sprite();
        ei.sprite.animId = 141;
        ei.sprite.facing = (actor.test_a & 1);
        ei.x = actor.x2;
        ei.y = actor.y2 - actor.fc.height - 4;
        ei.vx = 0;
        ei.vy = 0;
        ei.life = 3;
        addEffect(ei);
    }

    private void queueAttackEffects(ActorData actor, int j, int k, int l, boolean flag) {
        int num = 0;
        // Only l values 0 and 1 spawn anything.
        if (l == 0) {
            spawnSprite(null, 143, 0, 10, j, k);
            if (flag) {
                num = randomInt(3);
                spawnSprite(actor, 150, num * 2, 11, j, k);
            }
        } else if (l == 1) {
            spawnSprite(null, 145, 0, 10, j, k);
        }
    }

    /**
     * Keeps startY within 0..sellPrice.
     */
    private static void adjustMana(ActorData actorData, int amount) {
        actorData.startY += amount;
        if (actorData.startY < 0) {
            actorData.startY = 0;
        }
        if (actorData.startY >= actorData.sellPrice) {
            actorData.startY = actorData.sellPrice;
        }
    }

    /**
     * Returns -1 without change once itemCount reaches 99, else 0. A row holds id,
     * entryTable[id][0] and count, and itemCount grows by count.
     */
    private static int addInventoryItem(int itemId, int count) {
        if (game.itemCount >= 99) {
            return -1;
        }
        int id = game.itemCount;
        game.items[id][0] = itemId;
        game.items[id][1] = GameData.entryTable[itemId][0];
        game.items[id][2] = count;
        game.itemCount += count;
        return 0;
    }

    /**
     * Amounts of 1000 or more go to goldBank, smaller ones to gold.
     */
    private static void addGold(int i) {
        if (i >= 1000) {
            game.goldBank += i;
        } else {
            game.gold += i;
        }
    }

    private void addAfterimage(Sprite sprAlw, int x2, int y2) {
        // A zero position at both coordinates means nothing is recorded.
        if (x2 == 0 && y2 == 0) {
            return;
        }
        // The snapshot copies the frame state, so later animation of the source sprite does not
        // change the afterimage.
        Afterimage after = new Afterimage();
        after.snapshot = new Sprite();
        after.source = sprAlw;
        after.snapshot.animId = sprAlw.animId;
        after.snapshot.facing = sprAlw.facing;
        after.snapshot.width = sprAlw.width;
        after.snapshot.height = sprAlw.height;
        after.snapshot.frame = sprAlw.frame;
        after.snapshot.frameTime = sprAlw.frameTime;
        after.snapshot.action = sprAlw.action;
        after.snapshot.actionTime = sprAlw.actionTime;
        after.snapshot.offsetX = sprAlw.offsetX;
        after.snapshot.offsetY = sprAlw.offsetY;
        after.snapshot.layer = sprAlw.layer;
        after.snapshot.mode = sprAlw.mode;
        after.x = x2;
        after.y = y2;
        after.palette = sprAlw.palette;
        if ((sprAlw.flags & 0x800) != 0) {
            after.flags |= 1;
        }
        // Slots are searched from 127 down, so allAfterimage needs at least 128 entries. When
        // every slot is taken the afterimage is dropped.
        for (int c = 127; c >= 0; c--) {
            if (allAfterimage[c] == null) {
                allAfterimage[c] = after;
                return;
            }
        }
    }

    private void startTalk(ActorData actorData, int id) {
        // Bit 0x10000000 marks an actor already queued for talk, so it is never queued twice.
        if ((actorData.sprFlag & 0x10000000) != 0) {
            return;
        }
        // The talk table is loaded once, on first use.
        if (talkBytes == null) {
            talkBytes = recordStore.load("/talks.dat");
        }
        // No new talk starts while a queued actor's aproPacX equals this id.
        for (int i = 0; i < actors2.length; i++) {
            if (actors2[i] != null && actors2[i].aproPacX == id) {
                return;
            }
        }
        int j = 0;
        do {
            if (j >= actors2.length || actors2[j] == null) {
                break;
            }
            j++;
        } while (true);
        // With no free slot the talk is dropped.
        if (j >= actors2.length) {
            return;
        }
        actors2[j] = actorData;
        actors2[j].sprFlag |= 0x10000000;
        // The talk table begins with 16-bit words indexed by id, two bytes each.
        actors2[j].damageHigh = ResourceLoader.getWord(talkBytes, id * 2);
        actors2[j].damageLow = 0;
        if (game.talkState == 0) {
            clampToBounds(aPage.left, aPage.top, aPage.right, aPage.bottom);
        }
    }

    private static void clearEffects2() {
        // Clears the whole capacity rather than only effectCount entries and drops sprite and
        // owner references.
        for (int i = effectCapacity - 1; i >= 0; i--) {
            if (effects2[i] != null) {
                effects2[i].sprite = null;
                effects2[i].owner = null;
            }
            effects2[i] = null;
        }
        effectCount = 0;
    }

    /**
     * The first pass advances live effects and ages expired ones. The second pass removes finished
     * ones.
     */
    private void updateEffects2() {
        if (effectCount <= 0) {
            return;
        }
        Effect pool[] = effects2;
        Effect effect1;
        for (int i = effectCount - 1; i >= 0; i--) {
            effect1 = pool[i];
            effect1.life--;
            if (effect1.life > 0) {
                if ((effect1.flags & 0x2008) != 0) {
                    if (effect1.vx < 0) {
                        // Velocities are in eighths of a pixel, so vx 20 moves 2 pixels.
                        effect1.spanLeft += effect1.vx >> 3;
                    } else {
                        effect1.spanRight += effect1.vx >> 3;
                    }
                } else if ((effect1.flags & 0x10000) != 0) {
                    effect1.vx += effect1.ax;
                    effect1.vy += effect1.ay;
                    effect1.bounceX += effect1.vx >> 3;
                    effect1.bounceY += effect1.vy >> 3;
                    // bounceY at or below 0 is the ground. Each landing reverses and halves vy,
                    // and the effect ends once vy>>3 is within -1..1. Landing at vy 20 rebounds at
                    // -10 and keeps going; landing at 16 rebounds at -8 and stops.
                    if (effect1.bounceY >= 0) {
                        effect1.bounceY = 0;
                        effect1.vy = -effect1.vy / 2;
                        if (Math.abs(effect1.vy >> 3) < 2) {
                            effect1.life = 0;
                        }
                    }
                } else {
                    effect1.vx += effect1.ax;
                    effect1.vy += effect1.ay;
                    effect1.x += effect1.vx >> 3;
                    effect1.y += effect1.vy >> 3;
                }
            } else {
                effect1.flags &= ResourceLoader.getWordShort(2);
                effect1.linger--;
                // Span effects (0x2008) skip the linger phase.
                if ((effect1.flags & 0x2008) != 0) {
                    effect1.linger = 0;
                }
            }
        }

        // Walks from the top so the shifts below only move entries already checked. The list stays
        // packed, which lets the first pass index 0..effectCount-1 without null checks. Flag 0x400
        // keeps an expired effect.
        for (int j = effectCount - 1; j >= 0; j--) {
            if ((effect1 = pool[j]).life <= 0 && effect1.linger <= 0 && (effect1.flags & 0x400) == 0) {
                if ((effect1.flags & 4) != 0) {
                    spawnSparks(effect1.owner, effect1.x, effect1.y, 4, 3, effect1.sparkType);
                }
                // Flag 0x80 hands over to a chained effect, which takes this effect's last
                // position when it has flag 0x800.
                if ((effect1.flags & 0x80) != 0 && effect1.next != null) {
                    if ((effect1.next.flags & 0x800) != 0) {
                        effect1.next.x = effect1.x;
                        effect1.next.y = effect1.y;
                    }
                    addEffect(effect1.next);
                }
                effects2[j].sprite = null;
                effects2[j].owner = null;
                effects2[j].next = null;
                effects2[j] = null;
                for (int k = j; k < effectCount - 1; k++) {
                    effects2[k] = effects2[k + 1];
                    effects2[k + 1] = null;
                }
                effectCount--;
            }
        }

    }

    /**
     * Runs one step of the menu state machine. It returns true only from states 80 and 100, which
     * also clear menuActive.
     */
    private boolean updateMenuState() {
        switch (st) {
            case 0:
                transition.setMode(14);
                pacAppears.play(2, 0);
                st = 1;
                btnIndex = 0;
                pageStart = 0;     // menu name list -  start 
                spCount1 = 6;
                pacIndex = 0;
                rowCount = 6;
                rowsPerPage = 30;
                resetSlots();
                setBit(GameData.spawnTable[0][4]);
                break;
            case 1:
                // When a save exists, state 22 is shown first for 15 ticks.
                if (transition.update()) {
                    if (hasSave) {
                        st = 22;
                        battleTurn = 15;
                    } else {
                        st = 10;
                    }
                }
                break;
            case 9: // menuname list display prepare 
                pageStart = 0;     // menu name list -  start 
                spCount1 = 6;
                rowCount = 6;
                rowsPerPage = 30;
                st = 10;
                break;
            case 10: // show menuname list
                {
                    int i = 0;
                    if (isUpPressed()) {
                        pacIndex--;
                        if (pacIndex < 0) {
                            pacIndex = 0;
                        }
                    }
                    if (isDownPressed()) {
                        pacIndex++;
                        if (pacIndex >= rowCount) {
                            pacIndex = rowCount - 1;
                        }
                    }
                    if (!isConfirmPressed() && !isRightPressed()) {
                        break;
                    } else {
                        // The chosen entry is the cursor row plus the page start, and entries 0 to
                        // 5 each lead to their own state.
                        i = pacIndex + pageStart;
                    }
                    if (i == 0) {
                        beginRound(true);
                        st = 20;
                    } else if (i == 1) {
                        setupLevelStats();
                        st = 0x23;
                    } else if (i == 2) {
                        enterPhase(1, false);
                        st = 10;
                    } else if (i == 3) {
                        resetState(0);
                        st = 0x19;
                        break;
                    } else if (i == 4) {
                        st = 0x15;
                        btnIndex = 0;
                    } else if (i == 5) {

                        // Builds one stage row per spawnTable entry. Columns 0-4 are copied,
                        // column 6 takes spawnTable column 5, and column 5 is 1 when the stage's
                        // unlock bit is set or its required item is owned.
                        int ncount = GameData.spawnTable.length;
                        stageMap = null;
                        stageMap = new int[ncount][7];
                        pacIndex = 0;
                        spCount1 = 0;
                        rowsPerPage = 0x23;
                        for (int k = 0; k < ncount; k++) {
                            for (int j1 = 0; j1 < 5; j1++) {
                                stageMap[spCount1][j1] = GameData.spawnTable[k][j1];
                            }

                            stageMap[spCount1][6] = GameData.spawnTable[k][5];
                            stageMap[spCount1][5] = 0;
                            if (testBit((stageMap[spCount1][4]))) {
                                stageMap[spCount1][5] = 1;
                            }
                            if (inventory.getItemCount(GameData.frameTable[stageMap[spCount1][0]][12]) > 0) {
                                stageMap[spCount1][5] = 1;
                            }
                            spCount1++;
                        }

                        // At most 5 rows are shown at once.
                        if (spCount1 < 5) {
                            rowCount = spCount1;
                        } else {
                            rowCount = 5;
                        }
                        st = 0x1e;
                        break;
                    }
                    break;
                }
            case 20:
                if (updateMenuInput()) {
                    st = 9;
                }
                break;
            case 21:
                if (isLeftPressed() || isRightPressed()) {
                    btnIndex++;
                    btnIndex &= 1;
                }
                if (isActionPressed()) {
                    st = 10;
                }
                if (isConfirmPressed()) {
                    if (btnIndex == 0) {
                        st = 22;
                        battleTurn = 15;
                        saveHero(0);
                    } else {
                        st = 10;
                    }
                }
                break;
            case 22:
                if (isConfirmPressed()) {
                    st = 10;
                }
                // The notice also closes on its own once tickDelay returns false.
                if (!tickDelay()) {
                    st = 10;
                }
                break;
            case 25:
                updateMenu3();
                if (updateState4()) {
                    st = 9;
                }
                break;
            case 30:
                {
                    if (isUpPressed()) {
                        // The page scrolls only when the cursor is already on an edge row. With 8
                        // stages and 5 rows pageStart runs 0 to 3.
                        if (pacIndex == 0 && pageStart > 0) {
                            pageStart--;
                        }
                        pacIndex--;
                        if (pacIndex < 0) {
                            pacIndex = 0;
                        }
                    }
                    if (isDownPressed()) {
                        if (pacIndex == rowCount - 1 && pageStart < spCount1 - rowCount) {
                            pageStart++;
                        }
                        pacIndex++;
                        if (pacIndex >= rowCount) {
                            pacIndex = rowCount - 1;
                        }
                    }
                    if (isActionPressed() || isLeftPressed()) {
                        st = 9;
                        pacIndex = 4;
                        break;
                    }
                    if (isConfirmPressed() || isRightPressed()) {
                        // Unlocked stages go straight to the yes/no prompt. Locked ones go to
                        // purchase only when they need an item that is not held, and otherwise
                        // nothing happens.
                        if (stageMap[pacIndex + pageStart][5] == 1) {
                            st = 70;
                            break;
                        }
                        stRow = stageMap[pacIndex + pageStart][0];
                        short i1;
                        if ((i1 = GameData.frameTable[stRow][12]) > 0 && inventory.getItemCount(i1) <= 0) {
                            st = 40;  // purchase.
                        }
                    }
                    break;
                }
            case 35:
                if (updateShop()) {
                    st = 10;
                }
                break;
            case 40: // Purchase.
                {

                    int j = 0;
                    j = GameData.frameTable[stRow][12];
                    int k = 0;
                    k = findTableIndex(j);
                    setTitles("\u8cfc\u8cb7\u5f8c\u7e8c\u95dc\u5361", GameData.hints[GameData.pointTable[k][1]], GameData.names[GameData.pointTable[k][1]], GameData.pointTable[k][0], 1, 2);
                    st = 41;
                    break;
                }
            case 41:       // Purchase? dialog
                if (updateDialog()) {
                    if (purchaseOk) { // if purchase success then go to 70
                        st = 70;
                        int man_num = 0;
                        man_num = pacIndex + pageStart;
                        // Stage rows follow spawnTable order, so the row index also indexes
                        // spawnTable when the stage is unlocked.
                        setBit(GameData.spawnTable[man_num][4]);
                    } else {
                        st = 30;
                    }
                }
                break;
            case 70:
                if (isLeftPressed() || isRightPressed()) {
                    btnIndex++;
                    btnIndex &= 1;
                }
                if (isActionPressed()) {
                    st = 30;
                }
                if (isConfirmPressed()) {
                    if (btnIndex == 0) {
                        st = 80;
                        break;
                    }
                    st = 30;
                }
                break;
            case 80: // goto next scene
                transition.setMode(13);
                menuActive = false;
                // stRow and delayTicks are set here for the scene that follows the menu.
                stRow = stageMap[pacIndex + pageStart][0];
                delayTicks = 30;
                return true;
            case 100:
                menuActive = false;
                return true;
            default:
                break;
        }
        return false;
    }
}
