package GaldeZo;

import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.CommandListener;
import nokia20.ResourceLoader;
import nokia20.SoundManager;

public final class GameCanvas extends FullCanvas implements Runnable, CommandListener {

    static int delayTicks;
    public static final int COLOR_RED;
    public static final int COLOR_GOLD;
    int hitCount;
    static final byte[] bounceOffsets;
    static byte[] saveBuffer;
    String messageText;
    int textLine;
    static int pageIndex;
    static int pageSize;
    static int gridColumns;
    int waveIndex;
    int waveTimer;
    public static String appVersion;
    int questState;          // menu flow state
    int[][] mapGrid;
    int spawnInterval;
    int spawnTimer;
    int spawnCount;
    int spawnX;
    int spawnY;
    int shakeX;
    int shakeY;
    int shakeTimer;
    int shakePower;
    String firstName;
    int[] dropIds;
    static ActScript spriteRenderer;
    static Transition fader;
    static AnimTable camera;
    static int statusTimer;
    static StoreBilling inventory;
    static SoundManager screenSwitcher;
    static ResourceLoader recordStore;
    static ActorStats[] effects;
    static int effectCount;
    static int maxEffects;
    static Hero player;
    static ActorData[] actors;
    static int actorCount;
    Shot[] shots;
    byte[] mapData;
    public boolean dialogShown;
    public boolean canvasShown;
    boolean autoSave;
    int goldGain;
    int poolCount;
    ActorData[] bossActors;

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
        if (actorCount >= 256) {
            return -1;
        }
        short posX;
        short posY;
        if (j == 1) {
            // Positions land on tile centres, e.g. tile 3 with px 16 gives 3*16+8 = 56.
            posX = (short) (data[2] * waveIndex + (waveIndex / 2));
            posY = (short) (data[3] * waveTimer + (waveTimer / 2));
        } else {
            posX = (short) (ResourceLoader.unsignedByte(data[2]) * waveIndex + waveIndex / 2);
            posY = (short) (ResourceLoader.unsignedByte(data[3]) * waveTimer + waveTimer / 2);
        }

        // Records with flag 0x20 only add a page marker (when data[1] > 0) and never create an
        // actor.
        if ((ResourceLoader.readShort(data, 13) & 0x20) != 0) {
            if (data[1] > 0) {
                camera.addMarker(posX, data[1], data[4]);
            }
            return -1;
        }

        if (j == 1) {
            posX += player.actor.valueC;
        }
        // A slot reused after sprCount was reset still holds an old actor, which clearSquad
        // releases first.
        if (actors[actorCount] != null) {
            releaseActor(actors[actorCount]);
        }
        ActorData actor = new ActorData();
        actor.owner = new Sprite();
        ActScript.resetAct(actor.owner);

        actor.bonusA = (short) ResourceLoader.unsignedByte(data[0]);
        actor.castRange = (short) ResourceLoader.unsignedByte(data[1]);
        actor.valueC = posX;
        actor.valueA = posX;
        actor.valueD = posY;
        actor.valueB = posY;
        actor.flagO = actor.flagI = data[4];
        actor.owner.animId = ResourceLoader.unsignedByte(data[5]);
        actor.owner.frame = 0;
        actor.rangeMin = actor.rangeMax = (byte) (data[7] / 1);
        actor.baseSpeed = data[8];
        actor.skillId = (short) ResourceLoader.unsignedByte(data[9]);
        actor.rounds = (short) ResourceLoader.unsignedByte(data[10]);
        actor.nameBytes[0] = data[11];
        actor.nameBytes[1] = data[12];
        int dataFlags = ResourceLoader.readInt(data, 13);
        actor.velX = dataFlags & 0xffff;
        // The high half becomes maxAccelX; >> keeps the sign, so a set top bit makes it negative.
        actor.velY = (dataFlags & 0xffff0000) >> 16;
        actor.portraitId = actor.voiceId = (short) ResourceLoader.unsignedByte(data[6]);
        // With sprite flag 0x4 or 0x8, facing comes from bit 0 of maxAccelX; otherwise from bit 0
        // of test_a.
        if ((actor.velX & 0xc) != 0) {
            if ((actor.velY & 1) == 0) {
                actor.owner.frame = 0;
            } else {
                actor.owner.frame = 1;
            }
        } else {
            actor.owner.frame += actor.flagI & 1;
        }

        // This must run before the box defaults below, which read the width and height it leaves
        // in fc.
        spriteRenderer.execute(actor.owner, actor);

        // default boxes derived from the sprite size when none are set
        if (actor.flagP == 0 && actor.flagR == 0 && actor.flagQ == 0 && actor.flagS == 0) {
            // For a 20x30 sprite this gives the box (-10,-30) to (10,0); the second box below is
            // (-10,-10) to (10,0).
            actor.flagP = (byte) (-(actor.owner.width >> 1));
            actor.flagR = (byte) (-actor.owner.height);
            actor.flagQ = (byte) (actor.owner.width >> 1);
            actor.flagS = (byte) (0);
        }
        if (actor.flagK == 0 && actor.flagL == 0 && actor.flagT == 0 && actor.flagM == 0) {
            actor.flagK = (byte) (-(actor.owner.width >> 1));
            actor.flagL = (byte) (-(actor.owner.height / 3));
            actor.flagT = (byte) (actor.owner.width >> 1);
            actor.flagM = (byte) (0);
        }

        // A nonzero acc_max overrides the boxes. With flag 0x10 it reads a 6-byte entry from the
        // miscBytes table at GameData.flags, whose count byte sits at offset+2. An acc_max above
        // that count leaves the defaults.
        if (actor.castRange != 0) {
            if ((actor.velX & 0x10) != 0) {
                byte[] bytes = GameData.miscBytes;
                int offset = GameData.flags;
                int numOfObj = ResourceLoader.unsignedByte(bytes[offset + 2]);
                offset = offset + 3;
                if (actor.castRange <= numOfObj) {
                    // For example offset 0 and acc_max 1 give index 3 + 6 + 2 = 11.
                    int index = offset + ((actor.castRange * 6) + 2);

                    actor.flagP = bytes[index + (0)];
                    actor.flagR = bytes[index + (1)];
                    actor.flagQ = bytes[index + (2)];
                    actor.flagS = bytes[index + (3)];
                }
            } else if (((actor.velX & 3) != 0) || ((actor.velY & 4) != 0)) {
                loadActorData(actor, actor.castRange);
            }
        }
        if ((actor.velX & 0x40) != 0) {
            actor.status = 2;
            actor.pointsA = 2;
            // exp is animId minus 19, so animIds 21 and 24 get tempNum 3 and the rest get 2.
            actor.turnOrder = actor.owner.animId - 19;
            if (actor.turnOrder == 2 || actor.turnOrder == 5) {
                actor.pointsA = 3;
            }
        }

        // Flag 1 makes this actor the player, with def reset to 0 and its limits from the hero
        // record. Attack and defense are taken from the record only up to chapter 1.
        if ((actor.velX & 1) != 0) {
            short[] word = GameData.readEntryRecord(recordStore, player.characterId, 1);
            player.actor = actor;
            actor.weaponId = 0;
            actor.shopPrice = word[3];
            actor.armorType = actor.helmType = (byte) word[4];
            if (player.level <= 1) {
                player.attack = (byte) word[5];
                player.defense = (byte) word[6];
            }
            player.actor = actor;
        } else {
            actor.helmType = 0;
            actor.armorType = 0;
            actor.shopPrice = 0;
            actor.weaponId = 0;
        }

        actors[actorCount] = actor;
        actorCount++;
        return actorCount - 1;
    }

    /**
     * Changes def by i and clamps it to 0..fullTimer. With flag 0x10000 the total is 250% of i,
     * e.g. -10 becomes -25.
     */
    private static void adjustHitPoints(ActorData actor, int i) {
        // actors with flag 0x10000 get an extra 150% of the change
        if ((actor.velX & 0x10000) != 0) {
            i += (short) ((i * 150) / 100);
        }
        actor.weaponId += i;
        if (actor.weaponId < 0) {
            actor.weaponId = 0;
        }
        if (actor.weaponId >= actor.shopPrice) {
            actor.weaponId = actor.shopPrice;
        }
    }

    private void showHitEffect(ActorData actor) {
        ActorStats ei = new ActorStats();
        ei.data = null;
        ei.item = new Sprite();
        ei.item.animId = 141;
        ei.item.frame = (actor.flagI & 1);
        ei.index = actor.valueC;
        ei.counter = actor.valueD - actor.owner.height - 4;
        ei.level = 0;
        ei.mana = 0;
        ei.attack = 3;
        addEffect(ei);
    }

    private void queueAttackEffects(ActorData actor, int j, int k, int l, boolean flag) {
        int num = 0;
        // Only l values 0 and 1 spawn anything.
        if (l == 0) {
            spawnSprite(null, 143, 0, 10, j, k);
            if (flag) {
                num = 隨機值(3);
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
        if (player.itemCount >= 99) {
            return -1;
        }
        int id = player.itemCount;
        player.items[id][0] = itemId;
        player.items[id][1] = GameData.entryTable[itemId][0];
        player.items[id][2] = count;
        player.itemCount += count;
        return 0;
    }

    /**
     * Amounts of 1000 or more go to goldBank, smaller ones to gold.
     */
    private static void addGold(int i) {
        if (i >= 1000) {
            player.goldBank += i;
        } else {
            player.money += i;
        }
    }

    private void addAfterimage(Sprite sprAlw, int x2, int y2) {
        // A zero position at both coordinates means nothing is recorded.
        if (x2 == 0 && y2 == 0) {
            return;
        }
        // The snapshot copies the frame state, so later animation of the source sprite does not
        // change the afterimage.
        Shot after = new Shot();
        after.snapshot = new Sprite();
        after.owner = sprAlw;
        after.snapshot.animId = sprAlw.animId;
        after.snapshot.frame = sprAlw.frame;
        after.snapshot.width = sprAlw.width;
        after.snapshot.height = sprAlw.height;
        after.snapshot.imageParam = sprAlw.imageParam;
        after.snapshot.frameDuration = sprAlw.frameDuration;
        after.snapshot.imageId = sprAlw.imageId;
        after.snapshot.waitTicks = sprAlw.waitTicks;
        after.snapshot.offsetX = sprAlw.offsetX;
        after.snapshot.offsetY = sprAlw.offsetY;
        after.snapshot.layer = sprAlw.layer;
        after.snapshot.imageOption = sprAlw.imageOption;
        after.x = x2;
        after.y = y2;
        after.lifetime = sprAlw.modeParam;
        if ((sprAlw.flags & 0x800) != 0) {
            after.flags |= 1;
        }
        // Slots are searched from 127 down, so allAfterimage needs at least 128 entries. When
        // every slot is taken the afterimage is dropped.
        for (int c = 127; c >= 0; c--) {
            if (shots[c] == null) {
                shots[c] = after;
                return;
            }
        }
    }

    private void startTalk(ActorData actorData, int id) {
        // Bit 0x10000000 marks an actor already queued for talk, so it is never queued twice.
        if ((actorData.velX & 0x10000000) != 0) {
            return;
        }
        // The talk table is loaded once, on first use.
        if (mapData == null) {
            mapData = recordStore.loadBytes("/talks.dat");
        }
        // No new talk starts while a queued actor's aproPacX equals this id.
        for (int i = 0; i < bossActors.length; i++) {
            if (bossActors[i] != null && bossActors[i].rounds == id) {
                return;
            }
        }
        int j = 0;
        do {
            if (j >= bossActors.length || bossActors[j] == null) {
                break;
            }
            j++;
        } while (true);
        // With no free slot the talk is dropped.
        if (j >= bossActors.length) {
            return;
        }
        bossActors[j] = actorData;
        bossActors[j].velX |= 0x10000000;
        // The talk table begins with 16-bit words indexed by id, two bytes each.
        bossActors[j].damageHigh = ResourceLoader.readShort(mapData, id * 2);
        bossActors[j].damageLow = 0;
        if (player.talkState == 0) {
            clampToBounds(camera.left, camera.top, camera.right, camera.bottom);
        }
    }

    private static void clearEffects2() {
        // Clears the whole capacity rather than only effectCount entries and drops sprite and
        // owner references.
        for (int i = maxEffects - 1; i >= 0; i--) {
            if (effects[i] != null) {
                effects[i].item = null;
                effects[i].data = null;
            }
            effects[i] = null;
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
        ActorStats pool[] = effects;
        ActorStats effect1;
        for (int i = effectCount - 1; i >= 0; i--) {
            effect1 = pool[i];
            effect1.attack--;
            if (effect1.attack > 0) {
                if ((effect1.speed & 0x2008) != 0) {
                    if (effect1.level < 0) {
                        // Velocities are in eighths of a pixel, so vx 20 moves 2 pixels.
                        effect1.flagA += effect1.level >> 3;
                    } else {
                        effect1.flagB += effect1.level >> 3;
                    }
                } else if ((effect1.speed & 0x10000) != 0) {
                    effect1.level += effect1.hp;
                    effect1.mana += effect1.mp;
                    effect1.experience += effect1.level >> 3;
                    effect1.gold += effect1.mana >> 3;
                    // bounceY at or below 0 is the ground. Each landing reverses and halves vy,
                    // and the effect ends once vy>>3 is within -1..1. Landing at vy 20 rebounds at
                    // -10 and keeps going; landing at 16 rebounds at -8 and stops.
                    if (effect1.gold >= 0) {
                        effect1.gold = 0;
                        effect1.mana = -effect1.mana / 2;
                        if (Math.abs(effect1.mana >> 3) < 2) {
                            effect1.attack = 0;
                        }
                    }
                } else {
                    effect1.level += effect1.hp;
                    effect1.mana += effect1.mp;
                    effect1.index += effect1.level >> 3;
                    effect1.counter += effect1.mana >> 3;
                }
            } else {
                effect1.speed &= ResourceLoader.invert(2);
                effect1.defense--;
                // Span effects (0x2008) skip the linger phase.
                if ((effect1.speed & 0x2008) != 0) {
                    effect1.defense = 0;
                }
            }
        }

        // Walks from the top so the shifts below only move entries already checked. The list stays
        // packed, which lets the first pass index 0..effectCount-1 without null checks. Flag 0x400
        // keeps an expired effect.
        for (int j = effectCount - 1; j >= 0; j--) {
            if ((effect1 = pool[j]).attack <= 0 && effect1.defense <= 0 && (effect1.speed & 0x400) == 0) {
                if ((effect1.speed & 4) != 0) {
                    spawnSparks(effect1.data, effect1.index, effect1.counter, 4, 3, effect1.kind);
                }
                // Flag 0x80 hands over to a chained effect, which takes this effect's last
                // position when it has flag 0x800.
                if ((effect1.speed & 0x80) != 0 && effect1.next != null) {
                    if ((effect1.next.speed & 0x800) != 0) {
                        effect1.next.index = effect1.index;
                        effect1.next.counter = effect1.counter;
                    }
                    addEffect(effect1.next);
                }
                effects[j].item = null;
                effects[j].data = null;
                effects[j].next = null;
                effects[j] = null;
                for (int k = j; k < effectCount - 1; k++) {
                    effects[k] = effects[k + 1];
                    effects[k + 1] = null;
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
        switch (questState) {
            case 0:
                fader.setMode(14);
                screenSwitcher.play(2, 0);
                questState = 1;
                goldGain = 0;
                spawnTimer = 0;     // menu name list -  start 
                spawnCount = 6;
                spawnX = 0;
                spawnY = 6;
                spawnInterval = 30;
                resetSlots();
                setFlag(GameData.spawnTable[0][4]);
                break;
            case 1:
                // When a save exists, state 22 is shown first for 15 ticks.
                if (fader.update()) {
                    if (canvasShown) {
                        questState = 22;
                        poolCount = 15;
                    } else {
                        questState = 10;
                    }
                }
                break;
            case 9: // menuname list display prepare 
                spawnTimer = 0;     // menu name list -  start 
                spawnCount = 6;
                spawnY = 6;
                spawnInterval = 30;
                questState = 10;
                break;
            case 10: // show menuname list
                {
                    int i = 0;
                    if (isUpPressed()) {
                        spawnX--;
                        if (spawnX < 0) {
                            spawnX = 0;
                        }
                    }
                    if (isDownPressed()) {
                        spawnX++;
                        if (spawnX >= spawnY) {
                            spawnX = spawnY - 1;
                        }
                    }
                    if (!isSelectPressed() && !isRightPressed()) {
                        break;
                    } else {
                        // The chosen entry is the cursor row plus the page start, and entries 0 to
                        // 5 each lead to their own state.
                        i = spawnX + spawnTimer;
                    }
                    if (i == 0) {
                        beginRound(true);
                        questState = 20;
                    } else if (i == 1) {
                        initStatusMenu();
                        questState = 0x23;
                    } else if (i == 2) {
                        enterPhase(1, false);
                        questState = 10;
                    } else if (i == 3) {
                        resetState(0);
                        questState = 0x19;
                        break;
                    } else if (i == 4) {
                        questState = 0x15;
                        goldGain = 0;
                    } else if (i == 5) {

                        // Builds one stage row per spawnTable entry. Columns 0-4 are copied,
                        // column 6 takes spawnTable column 5, and column 5 is 1 when the stage's
                        // unlock bit is set or its required item is owned.
                        int ncount = GameData.spawnTable.length;
                        mapGrid = null;
                        mapGrid = new int[ncount][7];
                        spawnX = 0;
                        spawnCount = 0;
                        spawnInterval = 0x23;
                        for (int k = 0; k < ncount; k++) {
                            for (int j1 = 0; j1 < 5; j1++) {
                                mapGrid[spawnCount][j1] = GameData.spawnTable[k][j1];
                            }

                            mapGrid[spawnCount][6] = GameData.spawnTable[k][5];
                            mapGrid[spawnCount][5] = 0;
                            if (testBit((mapGrid[spawnCount][4]))) {
                                mapGrid[spawnCount][5] = 1;
                            }
                            if (inventory.getItemCount(GameData.frameTable[mapGrid[spawnCount][0]][12]) > 0) {
                                mapGrid[spawnCount][5] = 1;
                            }
                            spawnCount++;
                        }

                        // At most 5 rows are shown at once.
                        if (spawnCount < 5) {
                            spawnY = spawnCount;
                        } else {
                            spawnY = 5;
                        }
                        questState = 0x1e;
                        break;
                    }
                    break;
                }
            case 20:
                if (updateEquipMenu()) {
                    questState = 9;
                }
                break;
            case 21:
                if (isLeftPressed() || isRightPressed()) {
                    goldGain++;
                    goldGain &= 1;
                }
                if (isBackPressed()) {
                    questState = 10;
                }
                if (isSelectPressed()) {
                    if (goldGain == 0) {
                        questState = 22;
                        poolCount = 15;
                        saveHero(0);
                    } else {
                        questState = 10;
                    }
                }
                break;
            case 22:
                if (isSelectPressed()) {
                    questState = 10;
                }
                // The notice also closes on its own once tickDelay returns false.
                if (!tickDelay()) {
                    questState = 10;
                }
                break;
            case 25:
                updateRankingInput();
                if (updateRankingStep()) {
                    questState = 9;
                }
                break;
            case 30:
                {
                    if (isUpPressed()) {
                        // The page scrolls only when the cursor is already on an edge row. With 8
                        // stages and 5 rows pageStart runs 0 to 3.
                        if (spawnX == 0 && spawnTimer > 0) {
                            spawnTimer--;
                        }
                        spawnX--;
                        if (spawnX < 0) {
                            spawnX = 0;
                        }
                    }
                    if (isDownPressed()) {
                        if (spawnX == spawnY - 1 && spawnTimer < spawnCount - spawnY) {
                            spawnTimer++;
                        }
                        spawnX++;
                        if (spawnX >= spawnY) {
                            spawnX = spawnY - 1;
                        }
                    }
                    if (isBackPressed() || isLeftPressed()) {
                        questState = 9;
                        spawnX = 4;
                        break;
                    }
                    if (isSelectPressed() || isRightPressed()) {
                        // Unlocked stages go straight to the yes/no prompt. Locked ones go to
                        // purchase only when they need an item that is not held, and otherwise
                        // nothing happens.
                        if (mapGrid[spawnX + spawnTimer][5] == 1) {
                            questState = 70;
                            break;
                        }
                        statusTimer = mapGrid[spawnX + spawnTimer][0];
                        short i1;
                        if ((i1 = GameData.frameTable[statusTimer][12]) > 0 && inventory.getItemCount(i1) <= 0) {
                            questState = 40;  // purchase.
                        }
                    }
                    break;
                }
            case 35:
                if (updateShop()) {
                    questState = 10;
                }
                break;
            case 40: // Purchase.
                {

                    int j = 0;
                    j = GameData.frameTable[statusTimer][12];
                    int k = 0;
                    k = findTableIndex(j);
                    showDialog("\u8cfc\u8cb7\u5f8c\u7e8c\u95dc\u5361", GameData.hints[GameData.pointTable[k][1]], GameData.names[GameData.pointTable[k][1]], GameData.pointTable[k][0], 1, 2);
                    questState = 41;
                    break;
                }
            case 41:       // Purchase? dialog
                if (updatePayment()) {
                    if (autoSave) { // if purchase success then go to 70
                        questState = 70;
                        int man_num = 0;
                        man_num = spawnX + spawnTimer;
                        // Stage rows follow spawnTable order, so the row index also indexes
                        // spawnTable when the stage is unlocked.
                        setFlag(GameData.spawnTable[man_num][4]);
                    } else {
                        questState = 30;
                    }
                }
                break;
            case 70:
                if (isLeftPressed() || isRightPressed()) {
                    goldGain++;
                    goldGain &= 1;
                }
                if (isBackPressed()) {
                    questState = 30;
                }
                if (isSelectPressed()) {
                    if (goldGain == 0) {
                        questState = 80;
                        break;
                    }
                    questState = 30;
                }
                break;
            case 80: // goto next scene
                fader.setMode(13);
                dialogShown = false;
                // stRow and delayTicks are set here for the scene that follows the menu.
                statusTimer = mapGrid[spawnX + spawnTimer][0];
                delayTicks = 30;
                return true;
            case 100:
                dialogShown = false;
                return true;
            default:
                break;
        }
        return false;
    }
}
