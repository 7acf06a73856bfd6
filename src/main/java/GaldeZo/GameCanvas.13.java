package GaldeZo;

import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.CommandListener;

// Main game canvas: runs the frame loop and updates the actors on the map.
public final class GameCanvas extends FullCanvas implements Runnable, CommandListener {

    static int delayTicks;
    public static final int COLOR_RED;
    public static final int COLOR_GOLD;
    int[] hitList;
    int hitCount;
    static final byte[] bounceOffsets;
    static final byte[] swayOffsets;
    int menuCursor;
    static byte[] saveBuffer;
    String messageText;
    int textLine;
    static int gridRows;
    String chartName;
    int chartIndex;
    int waveIndex;
    int waveTimer;
    int spawnTimer;
    int spawnCount;
    int spawnX;
    int shakeY;
    int[] eventQueue;
    int eventCount;
    int eventCurrent;
    int[] slotY;
    int scrollX;
    int scrollY;
    int scrollSpeed;
    int rankPos;
    String firstName;
    int bonusType;
    static ActScript spriteRenderer;
    static AnimTable camera;
    static StoreBilling inventory;
    static nokia20.ResourceLoader graphics;
    static ActorStats[] effects;
    static int pickupCount;
    static int[] pickupIds;
    static int[] pickupX;
    static int[] pickupY;
    static int[] pickupTimers;
    static Hero player;
    static ActorData[] actors;
    static int actorCount;
    static int[][] waveTable;
    static int waveCount;
    static int loadStep;
    public static int score;
    public boolean active;

    private void resetData() {
            resetStaticData();
    }

    /**
     * Respawn countdown for actors with a nonzero rangeMin and any of velX bits 2, 4 or 8. A true
     * result makes updateActors skip the rest of this actor's frame.
     */
    private static boolean tickRespawn(ActorData actor) {
            if (actor.rangeMin == 0) {
                    return false;
            }
            if ((actor.velX & 14) != 0) {
                    // Bit 2097152 marks a finished countdown. This pass restores the start state:
                    // rangeMax from rangeMin, voiceId from portraitId, flagI from flagO, and
                    // position from valueA and valueB. A negative rangeMin holds the actor here.
                    if ((actor.velX & 2097152) != 0) {
                            if (actor.rangeMin <= 0) {
                                    return true;
                            }
                            actor.rangeMax = actor.rangeMin;
                            actor.voiceId = actor.portraitId;
                            actor.pointsB &= nokia20.ResourceLoader.invert(1);
                            actor.velX &= nokia20.ResourceLoader.invert(2129920);
                            actor.flagI = actor.flagO;
                            actor.valueC = actor.valueA;
                            actor.valueD = actor.valueB;
                            actor.baseAgility = 0;
                            if ((actor.velX & 8) == 0) {
                                    actor.startY = actor.sellPrice;
                            }
                            actor.velX &= nokia20.ResourceLoader.invert(65536 * -1);
                            actor.owner.flags &= nokia20.ResourceLoader.invert(1);
                            actor.owner.frame = 0 + (actor.flagI & 1);
                            spriteRenderer.execute(actor.owner, actor);
                            return true;
                    }
                    // pointsB bit 1 counts rangeMax down once per frame. At zero, bit 2097152 is
                    // set and the restore runs on the next call.
                    if ((actor.pointsB & 1) != 0) {
                            actor.rangeMax--;
                            if (actor.rangeMax <= 0) {
                                    actor.pointsB &= nokia20.ResourceLoader.invert(1);
                                    actor.velX |= 2097152;
                                    return true;
                            }
                    }
                    return false;
            }
            return false;
    }

    private boolean updateEnemy(ActorData actor) {
            boolean hit = false;
            if ((actor.velX & 8454144) == 0) {
                    return false;
            }
            if ((actor.velX & 7) == 0) {
                    if ((actor.velY & 4) == 0) {
                            return false;
                    }
            }
            if ((actor.velY & 4) != 0) {
                    actor.startX = 0;
            }
            actor.velX &= nokia20.ResourceLoader.invert(131072);
            actor.expTotal = 0;
            actor.velX |= 134217728;
            actor.velY &= nokia20.ResourceLoader.invert(268435456);
            actor.expNeeded = 0;
            actor.goldReward = 0;
            // The else branch starts a sequence only when velY bit 67108864 and velX bit 65536 are
            // clear and startX is at least 22. It sets bits 65536 and 8388608 (8454144 together),
            // so the block below runs in this same frame.
            if ((actor.velY & 67108864) != 0 || actor.startX < 22 || (actor.velX & 65536) != 0) {
            } else {
                    actor.spriteId = 21;
                    actor.startX = 21;
                    actor.velX |= 8454144;
                    if ((actor.velX & 3) != 0) {
                            actor.owner.frame = 6 + (actor.flagI & 1);
                    }
            }
            if ((actor.velX & 65536) != 0) {
                    actor.velX |= 8388608;
                    hit = true;
                    // A hit on a carrier with velX bit 1 costs one status before the carried item
                    // is dropped with that value.
                    if ((actor.pointsB & 16) != 0 && (actor.velX & 1) != 0) {
                            actor.status--;
                            useItem(actor, 0);
                    }
                    if (actor.startX < 18 || actor.startX > 22) {
                            if (actor.startY <= 0) {
                                    actor.startX = 0;
                            }
                    } else {
                            // After a fresh start, startX runs 21, 20, 19, 18 here, giving table
                            // indices 3, 2, 1, 0. dx is mirrored when flagI bit 1 is clear.
                            int step = 3 & (actor.startX + 2);
                            byte dx = bounceOffsets[step];
                            byte dy = swayOffsets[step];
                            if ((actor.flagI & 1) != 0) {
                                    moveActor(actor, dx, dy);
                            } else {
                                    moveActor(actor, -dx, dy);
                            }
                    }
                    actor.startX--;
                    if (actor.startX < 0) {
                            actor.velX &= nokia20.ResourceLoader.invert(65536);
                            actor.startX = -1;
                            hit = true;
                    }
            } else if (actor.startY <= 0) {
                    handleDeath(actor);
                    return true;
            }
            actor.spriteId--;
            if (actor.spriteId <= 0) {
                    // A negative startX means the sequence ended this frame.
                    if (actor.startX < 0) {
                            if ((actor.velX & 1) != 0) {
                                    if ((actor.velY & 16777216) == 0) {
                                            player.invincibleTimer = 15;
                                            actor.pointsB |= 4;
                                    }
                            }
                            actor.startX = 0;
                    }
                    actor.spriteId = 0;
                    actor.velX &= nokia20.ResourceLoader.invert(8388608);
                    if ((actor.velX & 2) != 0 && !hit && (player.actor.velX & 1073741824) == 0) {
                            int c1 = actor.baseAttack;
                            int d1 = actor.baseDefense;
                            // The box spans valueC ± baseAttack by valueD ± baseDefense. maxMp is
                            // the threshold compared with randomInt(100).
                            if (overlapsRect(actor.valueC - c1, actor.valueD - d1, actor.valueC + c1, actor.valueD + d1, player.actor) && 隨機值(100) < actor.maxMp) {
                                    actor.requiredLevel = 0;
                                    actor.turnCount = actor.maxHp;
                                    updateMonsterAction(actor, 0);
                                    // 1028 sets pointsB bits 1024 and 4. Bit 1024 keeps the frame
                                    // and velX bits from being reset below.
                                    actor.pointsB |= 1028;
                            }
                    }

                    if ((actor.pointsB & 1024) == 0) {
                            actor.owner.frame = 0 + (actor.flagI & 1);
                            actor.velX &= nokia20.ResourceLoader.invert(8519680);
                    }
            }

            // Actors with velY bit 4 are drawn by updateActors after this call instead, so they
            // are not executed twice.
            if ((actor.velY & 4) == 0) {
                    spriteRenderer.execute(actor.owner, actor);
            }

            return true;
    }
    private boolean updateCollectible(ActorData actor) {
            if ((actor.velX & 2097152) != 0) {
                    return false;
            }
            if ((actor.velX & 8) != 0 && actor.rangeMax > 0) {
                    actor.rangeMax--;
                    // Blink faster as the remaining time runs out.
                    if (actor.rangeMax <= 40) {
                            // -8193 is ~8192. Bit 8192 is cleared each frame, then set every
                            // fourth frame from 40 down to 21 and every other frame from 20 down.
                            actor.velX &= -8193;
                            if (actor.rangeMax <= 20) {
                                    if ((score & 1) == 0) {
                                            actor.velX |= 8192;
                                    }
                            } else if ((score & 3) == 0) {
                                    actor.velX |= 8192;
                            }
                    }
                    if (actor.rangeMax <= 0) {
                            removeUnit(actor);
                            return false;
                    }
                    return false;
            }
            if ((actor.velX & 33554432) != 0 && (actor.velX & 16777216) == 0) {
                    spriteRenderer.execute(actor.owner, actor);
                    if ((actor.owner.flags & 1) != 0) {
                            if ((actor.velX & 2) != 0) {
                                    addGold(actor.bonusB);
                                    if ((player.actor.velY & 134217728) != 0) {
                                            // Multiplying before dividing keeps the 1.5x bonus
                                            // exact enough: 40 gives 60, and 7 gives 10.
                                            player.score += actor.drainAmount * 150 / 100;
                                    } else {
                                            player.score += actor.drainAmount;
                                    }

                                    // Streak counters move only when gold or score was awarded,
                                    // and each award resets streakTimer to 75.
                                    if (actor.bonusB > 0 || actor.drainAmount > 0) {
                                            player.hitCounter++;
                                            player.killCombo++;
                                            player.turnsDone++;
                                            player.comboCount++;
                                            if (player.maxCombo < player.comboCount) {
                                                    player.maxCombo = player.comboCount;
                                            }
                                            player.comboTimer = 75;
                                    }
                            }
                            if ((actor.velX & 2048) != 0 && (actor.velX & 268435456) == 0) {
                                    actor.velX &= nokia20.ResourceLoader.invert(33554432);
                                    startTalk(actor, actor.rounds);
                            }
                            if (player.hitLimit > 0 && player.hitCounter >= player.hitLimit) {
                                    startTalk(actor, player.hitTalk);
                            }
                            // A respawning item gets bit 32768, which keeps it out of
                            // updateActors' per-actor work and out of moveActor collisions. It
                            // also gets pointsB bit 1, which starts tickRespawn's countdown.
                            // Otherwise bit 16777216 makes the next call remove it.
                            if (actor.rangeMin > 0 && (actor.velX & 80) == 0) {
                                    actor.voiceId = actor.portraitId;
                                    actor.velX &= nokia20.ResourceLoader.invert(33554432);
                                    actor.velX |= 32768;
                                    actor.pointsB |= 1;
                                    actor.startX = 0;
                                    actor.owner.frame = 0 + (actor.flagI & 1);
                                    spriteRenderer.execute(actor.owner, actor);
                            } else {
                                    actor.velX |= 16777216;
                            }
                    }
                    return true;
            }
            if ((actor.velX & 16777216) != 0) {
                    removeUnit(actor);
                    return true;
            }
            // portraitId 0 turns off the delayed change below. Otherwise voiceId counts down, and
            // at zero it sets bit 33554432, which starts the block above on the next call.
            if (actor.portraitId == 0) {
                    return false;
            }
            actor.voiceId--;
            if (actor.voiceId <= 0) {
                    actor.velX |= 33554432;
                    if ((actor.velX & 12) != 0) {
                            actor.owner.frame = 1;
                    } else {
                            actor.owner.frame = 8 + (actor.flagI & 1);
                    }
                    spriteRenderer.execute(actor.owner, actor);
                    return true;
            }
            return false;
    }
    private int moveActor(ActorData actor, int dx, int dy) {
            int nextY;
            boolean freeMove = true;
            // velY bit 268435456 pins y to timer. Such actors use the narrower rectangle test
            // against others, and only x is checked against tiles.
            if ((actor.velY & 268435456) != 0) {
                    nextY = actor.timer;
                    freeMove = false;
            } else {
                    nextY = actor.valueD;
                    nextY += dy;
            }
            int nextX = actor.valueC + dx;
            // pointsB bit 512 skips blocks, camera bounds, other actors and tiles.
            if ((actor.pointsB & 512) != 0) {
                    actor.valueC += dx;
                    actor.valueD += dy;
                    return 1;
            }

            if (pickupCount > 0) {
                    int block = pickupCount;
                    for (block--; block >= 0; block--) {
                            int minX = pickupIds[block];
                            int minY = pickupY[block];
                            int maxX = pickupX[block];
                            int maxY = pickupTimers[block];
                            // An actor strictly inside a block rectangle may not reach or cross
                            // that block's edge. Blocks the actor starts outside do not limit it.
                            if (actor.valueC > minX && actor.valueD > minY && actor.valueC < maxX && actor.valueD < maxY && (nextX <= minX || nextX >= maxX || nextY <= minY || nextY >= maxY)) {
                                    return 0;
                            }
                    }
            }

            // 1048579 is bits 1, 2 and 1048576. Only actors with one of these are held to the
            // camera bounds and to other actors. Others count only with bit 256 set and bit 32768
            // clear.
            if ((actor.velX & 1048579) != 0) {
                    if (nextX < camera.left || nextX > camera.right || nextY < camera.top || nextY > camera.bottom) {
                            return 0;
                    }
                    ActorData other;
                    for (int j = actorCount; --j >= 0; ) {
                            other = actors[j];
                            if ((other.velX & 256) != 0 && (other.velX & 32768) == 0) {
                                    if (freeMove) {
                                            if (overlapsVertically(nextY + actor.flagL, nextY + actor.flagM, other) && overlapsRect(nextX + actor.flagP, nextY + actor.flagR, nextX + actor.flagQ, nextY + actor.flagS, other)) {
                                                    return 0;
                                            }
                                    } else {
                                            if (overlapsRect(nextX + actor.flagP, nextY - actor.owner.height, nextX + actor.flagQ, nextY, other)) {
                                                    return 0;
                                            }
                                    }
                            }
                    }
            }


            // For a pinned actor only x is stopped by tiles; dy is always applied.
            if (!freeMove) {
                    int col;
                    if (dx >= 16) {
                            nextX = actor.valueC + 16;                    
                    } else if (dx <= -16) {
                            nextX = actor.valueC - 16;
                    }

                    col = getLayerValue(nextX, nextY);
                    if (col == 0) {
                            actor.valueC += dx;
                    }
                    actor.valueD += dy;
                    return 1;
            }


            // Probe points are capped 16 px from the current position, but the full step is
            // applied. For example, dx 40 probes valueC + 16 and still moves 40.
            if (dx >= 16) {
                    nextX = actor.valueC + 16;
            } else if (dx <= -16) {
                    nextX = actor.valueC - 16;
            }

            if (dy >= 16) {
                    nextY = actor.valueD + 16;
            } else if (dy <= -16) {
                    nextY = actor.valueD - 16;
            }

            if (getLayerValue(nextX, nextY) <= 0 && getLayerValue(nextX, nextY + actor.flagL) <= 0) {
                    actor.valueC += dx;
                    actor.valueD += dy;
                    return 1;
            }

            // Only a purely horizontal move gets the slide nudge below. A blocked move with any
            // vertical part fails outright.
            if (dy != 0) {
                    return 0;
            }

            // Blocked horizontally: nudge up or down to slide around the obstacle.
            int curX = actor.valueC;
            int curY = actor.valueD;
            if (dx < 0) {
                    if (getLayerValue(curX, curY - 16 + actor.flagL) > 0) {
                            if (getLayerValue(curX, curY + 16) == 0) {
                                    actor.valueD += 8;
                            }
                    } else if (getLayerValue(curX, curY - 8 + actor.flagL) == 0) {
                            actor.valueD -= 8;
                    }
            } else if (dx > 0) {
                    if (getLayerValue(curX, curY + 16) > 0) {
                            if (getLayerValue(curX, curY - 16) == 0) {
                                    actor.valueD -= 8;
                            }
                    } else if (getLayerValue(curX, curY + 8) == 0) {
                            actor.valueD += 8;
                    }
            }
            // Returns 0 even after a nudge, so the caller sees the step as refused this frame.
            return 0;
    }

    /**
     * All 256 slots are cleared whatever actorCount is, so actors needs at least 256 entries.
     */
    private void clearActors() {
            for (int index = 255; index >= 0; index--) {
                    releaseActor(actors[index]);
            }
            actorCount = 0;
    }

    private void useItem(ActorData actor, int mode) {
            if ((actor.pointsB & 16) != 0 && (mode == 0 || mode == 2)) {
                    actor.pointsB &= nokia20.ResourceLoader.invert(16);
                    int slotIndex = player.actor.turnOrder;
                    // Dropping subtracts the pairTable entry for the hero's turnOrder, which must
                    // be at least 1. Pickup below adds the entry for this actor's turnOrder.
                    actor.flagN -= GameData.pairTable[slotIndex - 1][1];
                    actor.owner.animId = 3;
                    spriteRenderer.execute(actor.owner, actor);
                    actor.pointsA = 1;
                    if (mode != 2) {
                            spawnActor(actor, actor.valueC, actor.valueD, actor.flagI, actor.status, actor.targetCount);
                    }
                    player.actor.turnOrder = 0;
            } else {
                    int idx = findTopHit(actor);
                    if (idx < 0 || actors[idx].status <= 0) {
                            return;
                    }
                    
                    actor.targetCount = actors[idx].owner.animId;
                    actor.pointsB |= 16;
                    if (actors[idx].owner.animId == 20) {
                            actor.turnOrder = 1;
                            actor.owner.animId = 43;
                            actor.pointsA = 2;
                    } else if (actors[idx].owner.animId == 21) {
                            actor.turnOrder = 2;
                            actor.owner.animId = 44;
                            actor.pointsA = 3;
                    } else if (actors[idx].owner.animId == 22) {
                            actor.turnOrder = 3;
                            actor.owner.animId = 45;
                            actor.pointsA = 2;
                    } else if (actors[idx].owner.animId == 23) {
                            actor.turnOrder = 4;
                            actor.owner.animId = 46;
                            actor.pointsA = 2;
                    } else if (actors[idx].owner.animId == 24) {
                            actor.turnOrder = 5;
                            actor.owner.animId = 47;
                            actor.pointsA = 3;
                    }
                    // pairTable is indexed by turnOrder - 1, so turnOrder must already be 1 or
                    // more. Only kinds 20 to 24 set it here.
                    int slot = actor.turnOrder;
                    actor.flagN += GameData.pairTable[slot - 1][1];
                    spriteRenderer.execute(actor.owner, actor);
                    // The picked actor's status travels with the carrier and goes back out through
                    // spawnActor on drop.
                    actor.status = actors[idx].status;
                    removeUnitAt(idx);
            }
    }
    private void handleDeath(ActorData actor) {
            // A carrier with velX bit 2 drops its item on death with one less status.
            if ((actor.velX & 2) != 0 && (actor.pointsB & 16) != 0) {
                    actor.pointsB &= nokia20.ResourceLoader.invert(16);
                    int targetCount = actor.targetCount;
                    spawnActor(actor, actor.valueC, actor.valueD, actor.flagI, actor.status - 1, targetCount);
            }

            actor.velX &= nokia20.ResourceLoader.invert(10682368);
            actor.velX |= 33554432;
            if ((actor.velX & 4) != 0) {
                    actor.owner.frame = 2;
            } else {
                    actor.owner.frame = 8 + (actor.flagI & 1);
            }

            spriteRenderer.execute(actor.owner, actor);
            // item 203 is used up before a life is.
            if ((actor.velX & 1) != 0) {
                    player.deathCount++;
                    int c1 = inventory.getItemCount(203);
                    if (c1 > 0) {
                            inventory.addItem(203, -1);
                    } else {
                            player.lives--;
                    }

                    // c1 is the item 203 count read before one was used, so play goes on while
                    // lives plus that count is not negative. With lives 0 and no item, lives drops
                    // to -1 and -1 + 0 ends the game. With one item, lives stays 0 and 0 + 1 keeps
                    // it going.
                    if (player.lives + c1 >= 0) {
                            delayTicks = 70;
                            return;
                    }
                    player.lives = 0;
                    resetFade();
                    delayTicks = 1000;
                    return;
            }

            // nameBytes[0] is the drop threshold compared with randomInt(100), and nameBytes[1] is
            // the item passed on.
            if (隨機值(100) < actor.nameBytes[0]) {
                    createItemActor(actor, actor.nameBytes[1], actor.valueC, actor.valueD);
            }
    }

    private void updateActors() {
            ActorData actor;
            int j;
            ActorData hero = player.actor;
            if ((hero.velX & 16384) != 0) {
                    return;
            }
            // When the queued talk fires, all actor updates are skipped that frame.
            if (player.nextTalk > 0) {
                    player.talkTimer--;
                    if (player.talkTimer <= 0) {
                            player.talkTimer = 0;
                            startTalk(player.actor, player.nextTalk);
                            return;
                    }
            }
            // fallbackTalk fires only once, because targetId is cleared first.
            if (player.targetId > 0) {
                    actor = findObjectById(player.targetId);
                    if (actor == null) {
                            player.targetId = 0;
                            startTalk(player.actor, player.fallbackTalk);
                            return;
                    }
            }
            loadStep--;
            if (loadStep <= 0) {
                    loadStep = 0;
            }

            for (int index = actorCount; --index >= 0; ) {
                    actor = actors[index];
                    // The && chain fixes the order. tickRespawn runs only when bonusA > 0, and
                    // updateCollectible only when tickRespawn returned false. The rest runs only
                    // when both returned false and velX bit 32768 is clear. Each call changes
                    // state, so reordering changes behaviour.
                    if (actor.bonusA > 0 && !tickRespawn(actor) && !updateCollectible(actor) && (actor.velX & 32768) == 0) {
                            if ((j = findHittingAttack(actor)) >= 0) {
                                    boolean forceMiss = true;
                                    // forceMiss stays true unless the effect item has flagB bit
                                    // 268435456. A null data makes the actor its own source.
                                    if ((effects[j].item.flags & 268435456) != 0) {
                                            forceMiss = false;
                                    }
                                    if (effects[j].data == null) {
                                            resolveAttack(actor, actor, effects[j].kind, forceMiss);
                                    } else {
                                            resolveAttack(effects[j].data, actor, effects[j].kind, forceMiss);
                                    }
                                    // Effects with speed bit 64 are spent after one hit: attack
                                    // becomes -1, and with bit 32768 the next link is dropped.
                                    if ((effects[j].speed & 64) != 0) {
                                            if ((effects[j].speed & 32768) != 0) {
                                                    effects[j].next = null;
                                            }
                                            effects[j].speed &= nokia20.ResourceLoader.invert(2);
                                            effects[j].attack = -1;
                                    }
                            }

                            if (actor.skillId != 0) {
                                    updateAi(actor);
                            }

                            updateActor(actor);
                            updateEnemy(actor);
                            if ((actor.velX & 12) != 0 || (actor.velY & 4) != 0) {
                                    spriteRenderer.execute(actor.owner, actor);
                            }

                            if ((actor.velX & 4096) != 0 && (actor.velX & 268435456) == 0 && overlaps(hero, actor)) {
                                    startTalk(actor, actor.rounds);
                            }

                            // -513 is ~512, so value is copied once per setting of the flag. Flags
                            // 128 and 16 below are also one-shot.
                            if ((actor.owner.flags & 512) != 0) {
                                    shakeY = actor.owner.effectValue;
                                    actor.owner.flags &= -513;
                            }

                            if ((actor.owner.flags & 6144) != 0) {
                                    addAfterimage(actor.owner, actor.valueC, actor.valueD);
                            }

                            if ((actor.owner.flags & 128) != 0) {
                                    actor.owner.flags &= nokia20.ResourceLoader.invert(128);
                                    moveActor(actor, actor.owner.x, actor.owner.y);
                            }

                            if ((actor.owner.flags & 16) != 0) {
                                    actor.owner.flags &= nokia20.ResourceLoader.invert(16);
                                    addHitEffect(actor);
                            }
                    }
            }
    }
    private void loadSpawnPoints(int key) {
            byte[] data = GameData.miscBytes;
            int baseOffset = GameData.mapHeight;
            int pos = 0;
            // Byte 2 of the 3-byte header holds the record count. Each record is a 2-byte type,
            // then key, x1, y1, x2, y2 in tiles, then one raw byte. Reading stops at the first
            // type other than 5 or when boxes is full.
            int formationId = nokia20.ResourceLoader.unsignedByte(data[baseOffset + 2]);
            pos += 3;
            waveCount = 0;
            for (int n = 0; n < formationId; n++) {
                    short type = nokia20.ResourceLoader.readShort(data, baseOffset + pos);
                    pos += 2;
                    if (type != 5 || waveCount >= waveTable.length) {
                            break;
                    }
                    if (nokia20.ResourceLoader.unsignedByte(data[baseOffset + pos + 0]) == key) {
                            // Tiles become pixels, e.g. column 3 with tileWidth 16 gives 48.
                            waveTable[waveCount][0] = nokia20.ResourceLoader.unsignedByte(data[baseOffset + pos + 1]) * waveIndex;
                            waveTable[waveCount][1] = nokia20.ResourceLoader.unsignedByte(data[baseOffset + pos + 2]) * waveTimer;
                            waveTable[waveCount][2] = nokia20.ResourceLoader.unsignedByte(data[baseOffset + pos + 3]) * waveIndex;
                            waveTable[waveCount][3] = nokia20.ResourceLoader.unsignedByte(data[baseOffset + pos + 4]) * waveTimer;
                            waveTable[waveCount][4] = nokia20.ResourceLoader.unsignedByte(data[baseOffset + pos + 5]);
                            waveCount++;
                    }
                    pos += 6;
            }
    }

public final void run() {
        long lastA = 0L, lastB = 0L, lastC = 0L;

        while (!this.active) {
            long frameStart = System.currentTimeMillis();
            nokia20.Renderer.poll();

            if (!nokia20.AppState.isPaused()) {
                graphics.begin(nokia20.Renderer.getGraphics());
                updateState2();
                updateState3();
                advanceFrame();
                graphics.end();
            }

            // Paused frames still sleep out the budget. A frame over 66 ms is followed at once,
            // with no catch-up.
            long frameEnd = System.currentTimeMillis();
            long elapsed = frameEnd - frameStart;
            // Cap the loop at one frame every 66 ms.
            if (elapsed < 66L) {
                try {
                    Thread.sleep(66L - elapsed);
                } catch (Exception e) {
                }
            }
        }
    }

}
