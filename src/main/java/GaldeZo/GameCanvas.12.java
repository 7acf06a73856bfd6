package GaldeZo;

import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.TextField;
import nokia20.ResourceLoader;

/**
 * Full-screen canvas that also serves as a thread body and command listener. The code here
 * advances actor action states and holds the shared fields those states use.
 */
public final class GameCanvas extends FullCanvas implements Runnable, CommandListener
{
    // Advances one tick of the actor's action state machine; returns false when the actor is not acting.
    private boolean updateActor(ActorData actor)
    {
        // goldReward counts down on every call, even for actors that are not acting, and when it
        // runs out expNeeded falls back to 0. With goldReward 3, expNeeded resets on the third
        // call.
        actor.goldReward--;

        if (actor.goldReward <= 0)
        {
            actor.goldReward = 0;
            actor.expNeeded = 0;
        }

        // Only actors with velX 0x20000 run the state machine; state 100 drops that bit.
        if ((actor.velX & 0x20000) == 0)
        {
            return false;
        }

        // expTotal holds the state. Unknown values fall through to default and still return true.
        switch (actor.expTotal)
        {
            case 10:
                if ((actor.velX & 2) != 0)
                {
                    // Frames come in pairs whose low bit is flagI, and expNeeded selects the pair.
                    // The base is 10 with velX bit 2, otherwise 16: expNeeded 2 and flagI 1 give
                    // frame 15 or 21.
                    actor.owner.frame = 10 + (actor.expNeeded << 1) + (actor.flagI & 1);
                }
                else
                {
                    actor.owner.frame = 16 + (actor.expNeeded << 1) + (actor.flagI & 1);
                }

                spriteRenderer.execute(actor.owner, actor);
                // hitLeft..hitBottom are shared fields, so the box is rebuilt from the current
                // position before every resolveCollision or hitTest.
                frameCount = actor.valueC + actor.flagE;
                tickCount = actor.valueC + actor.flagF;
                stageId = actor.valueD + actor.flagG;
                subStage = actor.valueD + actor.flagH;
                checkHits(actor, frameCount, stageId, tickCount, subStage, false, false);

                // 0x40 is tested before bit 1, so when both are set the actor goes to state 30
                // rather than 100.
                if ((actor.owner.flags & 0x40) != 0)
                {
                    // Jump arc in eighths of a unit. hitCount is the horizontal speed, missCount
                    // the vertical speed, and animId is added to missCount each tick. scriptId 0
                    // keeps the horizontal speed constant. Starting at -120 and adding 30 over 7
                    // ticks gives vertical speeds -90,-60,-30,0,30,60,90.
                    if ((actor.velX & 1) != 0)
                    {
                        actor.turnCount = 1;
                    }

                    actor.expTotal = 30;
                    break;
                }

                if ((actor.owner.flags & 1) != 0)
                {
                    actor.expTotal = 100;
                }

                break;

            case 11:
                spriteRenderer.execute(actor.owner, actor);
                frameCount = actor.valueC + actor.flagE;
                tickCount = actor.valueC + actor.flagF;
                stageId = actor.valueD + actor.flagG;
                subStage = actor.valueD + actor.flagH;
                checkHits(actor, frameCount, stageId, tickCount, subStage, false, false);

                if ((actor.owner.flags & 0x40) != 0)
                {
                    if ((actor.velX & 1) != 0)
                    {
                        actor.turnCount = 1;
                    }

                    actor.expTotal = 30;
                    break;
                }

                // Multi-hit sequence. killCount starts at helmType minus one, and extraB[0] starts
                // at 60% of accessoryId (accessoryId 50 gives 30). With helmType 0 or 1, killCount
                // is already at most 0, so state 86 goes straight to the finisher.
                if ((actor.owner.flags & 1) != 0)
                {
                    actor.expTotal = 100;
                }

                break;

            case 12:
                actor.owner.frame = 16 + (actor.expNeeded << 1) + (actor.flagI & 1);
                spriteRenderer.execute(actor.owner, actor);

                if ((actor.owner.flags & 0x40) != 0)
                {
                    if ((actor.velX & 1) != 0)
                    {
                        actor.turnCount = 1;
                    }

                    actor.expTotal = 30;
                    break;
                }

                // Either bit 1 or bit 4 ends this state.
                if ((actor.owner.flags & 5) != 0)
                {
                    frameCount = actor.valueC + actor.flagE;
                    tickCount = actor.valueC + actor.flagF;
                    stageId = actor.valueD + actor.flagG;
                    subStage = actor.valueD + actor.flagH;
                    checkHits(actor, frameCount, stageId, tickCount, subStage, false, false);
                    actor.expTotal = 90;
                }

                break;

            case 20:
                actor.unlockFlag = 4;

                if ((actor.velX & 2) != 0)
                {
                    actor.flagI = 0;

                    // flagI becomes 1 when the actor's valueC is below the target's, 0 otherwise.
                    if (actor.valueC - player.actor.valueC < 0)
                    {
                        actor.flagI = 1;
                    }
                }

                if ((actor.velX & 2) != 0)
                {
                    // The quarter-distance step is cast to byte, so it wraps once the quotient
                    // leaves -128..127, i.e. at a distance of 512 or more. Integer division
                    // truncates toward zero: dx -7 gives -1.
                    actor.hitCount = (byte)((player.actor.valueC - actor.valueC) / actor.unlockFlag);
                    actor.missCount = (byte)((player.actor.valueD - actor.valueD) / actor.unlockFlag);
                }
                else
                {
                    actor.unlockFlag = 12;
                    // flagI indexes a two-element array and is not recomputed in this branch, so
                    // it must already be 0 or 1. The step is ±15 for 12 ticks.
                    actor.hitCount = (byte)(15 * (new int[] {-1, 1})[actor.flagI]);
                    actor.missCount = 0;
                }

                // This clears the low bit of the current frame and puts the facing bit there;
                // frame 17 with flagI 0 becomes 16.
                actor.owner.frame = actor.owner.frame / 2 * 2 + (actor.flagI & 1);
                // States 22 and 88 read the first scrollX entries of attrs as actor indexes.
                // Zeroing it here stops entries from an earlier move from being hit again.
                hitCount = 0;
                actor.expTotal = 21;
                break;

            case 21:
                spriteRenderer.execute(actor.owner, actor);

                if ((actor.owner.flags & 1) == 0 && (actor.owner.flags & 0x20) == 0)
                {
                    break;
                }

                actor.expTotal = 22;
                break;

            case 22:
            {
                spriteRenderer.execute(actor.owner, actor);
                moveActor(actor, actor.hitCount, actor.missCount);
                int hitTotal = 0;
                frameCount = actor.valueC + actor.flagE;
                tickCount = actor.valueC + actor.flagF;
                stageId = actor.valueD + actor.flagG;
                subStage = actor.valueD + actor.flagH;
                checkHits(actor, frameCount, stageId, tickCount, subStage, true, true);
                actor.unlockFlag--;

                if (actor.unlockFlag <= 0)
                {
                    if ((actor.velX & 1) != 0)
                    {
                        for (int slot = 0; slot < hitCount; slot++)
                        {
                            // Slots whose actor entry is null are skipped.
                            ActorData unit = actors[hitList[slot]];

                            if (unit != null)
                            {
                                unit.flagI = (byte)(actor.flagI & 1);

                                // startX is left alone for actors with velX 0x100.
                                if ((unit.velX & 0x100) == 0)
                                {
                                    unit.startX = 22;
                                }

                                resolveAttack(actor, unit, 0, true);
                            }
                        }
                    }

                    hitCount = 0;
                    actor.expNeeded = 0;
                    actor.goldReward = 0;
                    actor.unlockFlag = 0;
                    actor.hitCount = 0;
                    actor.missCount = 0;
                    actor.owner.frame = 26 + (actor.flagI & 1);
                    spriteRenderer.execute(actor.owner, actor);
                    actor.expTotal = 90;
                }

                break;
            }

            case 25:
                actor.unlockFlag = 4;
                actor.flagI = 0;

                if (actor.valueC - player.actor.valueC < 0)
                {
                    actor.flagI = 1;
                }

                // The distance is split into quarters, but unlockFlag 8 then keeps state 22
                // running for 8 ticks instead of 4.
                actor.hitCount = (byte)((player.actor.valueC - actor.valueC) / actor.unlockFlag);
                actor.missCount = (byte)((player.actor.valueD - actor.valueD) / actor.unlockFlag);
                actor.unlockFlag = 8;
                actor.owner.frame = actor.owner.frame / 2 * 2 + (actor.flagI & 1);
                hitCount = 0;
                actor.expTotal = 21;
                break;

            case 30:
            {
                spriteRenderer.execute(actor.owner, actor);

                // Waits for bit 1, 0x20 or 0x40, then clears 0x60 (mask from 96) so one event
                // produces one attack.
                if ((actor.owner.flags & 1) == 0 && (actor.owner.flags & 0x60) == 0)
                {
                    break;
                }

                actor.owner.flags &= ResourceLoader.invert(96);
                int hitTotal = 0;
                int beforeX = 0;
                byte state = actor.flagI;
                int attackDir = actor.turnCount;
                int offsetX = 0;
                int offsetY = 0;
                // turnCount selects the attack slot in extraA, extraB and animFrames.
                byte physType = actor.scriptId[attackDir];
                int animId = actor.extraB[attackDir] + actor.accessoryId;

                // Type 8 spawns a burst instead of a projectile, and state 32 waits for it.
                if (physType == 8)
                {
                    menuVisible = true;
                    spawnBurst(actor, 2 + 隨機值(2), animId);
                    actor.expTotal = 32;
                    break;
                }

                int attackTile = actor.animFrames[actor.turnCount][3];

                // A zero range in animFrames falls back to tileWidth.
                if (attackTile == 0)
                {
                    attackTile = waveIndex;
                }

                // attackDistance is in eighths: range 12 gives 96, and the >>3 below turns it back
                // into 12.
                int attackDistance = attackTile << 3;
                ActorStats proj = new ActorStats();
                proj.item = new Sprite();
                proj.speed = 2;

                // When velX bit 1 and the velY sign bit are both set, the attack type comes from
                // GameData.entryTable for player.stageIndex instead of extraA. Entry 104 forces
                // type 2, 105 forces type 3, and any other value keeps the extraA type. The type-8
                // burst test has already run, so this path never produces a burst.
                if ((actor.velX & 1) != 0 && (actor.velY & 0x80000000) != 0)
                {
                    if (GameData.entryTable[player.stageIndex][5] == 104)
                    {
                        physType = 2;
                    }
                    else if (GameData.entryTable[player.stageIndex][5] == 105)
                    {
                        physType = 3;
                    }

                    animId = GameData.tripleTable[GameData.entryTable[player.stageIndex][7]][1] + actor.accessoryId;
                    // Zeroing stageIndex makes the override one-shot. The velY sign bit still
                    // sends the actor to state 31 below, which clears it.
                    player.stageIndex = 0;
                }

                if (physType == 1)
                {
                    proj.speed |= 0x40;
                    proj.attack = 15;
                    proj.kind = (byte)animId;
                    proj.item.animId = 121;
                }
                else if (physType == 2)
                {
                    proj.speed |= 0x40;
                    attackDistance = 90;
                    proj.attack = 12;
                    proj.kind = (byte)animId;
                    proj.item.animId = 122;
                }
                else if (physType == 3)
                {
                    proj.speed |= 4;
                    proj.attack = 12;
                    proj.defense = 20;
                    attackDistance = 90;
                    beforeX = -28;
                    proj.hp = 0;
                    proj.mp = 8;
                    proj.kind = (byte)animId;
                    proj.item.animId = 123;
                }
                else if (physType == 4)
                {
                    proj.speed |= 0x40;
                    proj.attack = 12;
                    proj.kind = (byte)animId;
                    proj.item.animId = 124;
                }
                else if (physType == 5)
                {
                    proj.speed |= 0x30;
                    proj.attack = 8;
                    proj.defense = actor.race;
                    // This reaches two units short of the target: |dx| 50 gives 384, which is 48
                    // after >>3. An |dx| under 2 makes it negative.
                    attackDistance = (Math.abs(actor.valueC - player.actor.valueC) - 2) << 3;
                    proj.kind = (byte)animId;
                    proj.item.animId = 125;
                }
                else if (physType == 6)
                {
                    proj.speed |= 0x40;
                    proj.attack = 15;
                    proj.kind = (byte)animId;
                    proj.item.animId = 126;
                }
                else if (physType == 7)
                {
                    // Only type 7 chains a second entry through proj.next.
                    proj.speed |= 0x80c0;
                    proj.attack = 10;
                    attackDistance = 128;
                    beforeX = 0;
                    proj.hp = 0;
                    proj.mp = 8;
                    proj.kind = (byte)animId;
                    proj.item.animId = 127;
                    ActorStats weakPoint = new ActorStats();
                    weakPoint.item = new Sprite();
                    weakPoint.item.animId = 94;
                    weakPoint.item.frame = 1;
                    spriteRenderer.runAct(weakPoint.item);
                    weakPoint.attack = 99;
                    weakPoint.level = 0;
                    weakPoint.mana = 0;
                    weakPoint.mp = 0;
                    // A box centred on the sprite, using item.width and height read after runAct:
                    // width 20 gives -10..10. The byte casts wrap for sizes above 255.
                    weakPoint.flagA = (byte)-(weakPoint.item.width >> 1);
                    weakPoint.flagC = (byte)-(weakPoint.item.height >> 1);
                    weakPoint.flagB = (byte)(weakPoint.item.width >> 1);
                    weakPoint.flagD = (byte)(weakPoint.item.height >> 1);
                    weakPoint.speed = 18464;
                    weakPoint.data = proj.data;
                    weakPoint.kind = proj.kind;
                    proj.next = weakPoint;
                }

                // Facing bit 1 places the projectile on the minus-anchor side with a positive
                // level. Facing 0 mirrors both and negates hp.
                if ((state & 1) == 1)
                {
                    // With speed bit 0x10 (type 5 only), the start is offset by the range and the
                    // height comes from the target rather than the actor. Other types carry the
                    // range in level instead.
                    if ((proj.speed & 0x10) != 0)
                    {
                        proj.index = actor.valueC - actor.owner.offsetX + (attackDistance >> 3) - actor.animFrames[actor.turnCount][1];
                    }
                    else
                    {
                        proj.index = actor.valueC - actor.owner.offsetX - actor.animFrames[actor.turnCount][1];
                        proj.level = attackDistance;
                    }

                    // The byte cast keeps hp within -128..127 before it widens back to short.
                    proj.hp = (short)(byte)proj.hp;
                    proj.item.frame = 1;
                }
                else
                {
                    if ((proj.speed & 0x10) != 0)
                    {
                        proj.index = actor.valueC + actor.owner.offsetX - (attackDistance >> 3) + actor.animFrames[actor.turnCount][1];
                    }
                    else
                    {
                        proj.index = actor.valueC + actor.owner.offsetX + actor.animFrames[actor.turnCount][1];
                        proj.level = -attackDistance;
                    }

                    proj.hp = (short)(byte)-proj.hp;
                    proj.item.frame = 0;
                }

                if ((proj.speed & 0x10) != 0)
                {
                    proj.counter = player.actor.valueD + player.actor.owner.offsetY + actor.animFrames[actor.turnCount][2];
                }
                else
                {
                    proj.counter = actor.valueD + actor.owner.offsetY + actor.animFrames[actor.turnCount][2];
                }

                proj.data = actor;
                // mana gets the per-type offset: -28 for type 3, 0 otherwise.
                proj.mana = beforeX;
                addEffect(proj);

                // This tests the velY sign bit alone, not velX bit 1, so state 31 is reached
                // whenever that bit is set.
                if ((actor.velY & 0x80000000) != 0)
                {
                    actor.expTotal = 31;
                    break;
                }

                actor.expTotal = 90;
                break;
            }

            case 31:
                spriteRenderer.execute(actor.owner, actor);

                // Bit 1 ends the post-override state: it clears the velY sign bit and restores
                // spriteId from player.lastSpriteId.
                if ((actor.owner.flags & 1) != 0)
                {
                    actor.expTotal = 100;
                    actor.velY &= 0x7fffffff;
                    actor.owner.animId = player.lastSpriteId;
                }

                break;

            case 32:
            {
                int activeCount = 0;

                // Stays here while any of the first effectCount pool entries has spriteId 166 at
                // frame 0. With none left, attacking is released.
                for (int slot = 0; slot < effectCount; slot++)
                {
                    if (effects[slot].item.animId == 166 && effects[slot].item.frame == 0)
                    {
                        activeCount++;
                    }
                }

                if (activeCount == 0)
                {
                    menuVisible = false;
                    actor.expTotal = 90;
                }

                break;
            }

            case 40:
                if (actor.valueC - player.actor.valueC < 0)
                {
                    actor.flagI = 1;
                }
                else
                {
                    actor.flagI = 0;
                }

                // unlockFlag 4 serves as the divisor, then it is decremented to 3, so state 41
                // moves three quarter-distance steps and stops about three quarters of the way.
                // For dx 40, hitCount is 10 and the actor moves three times.
                actor.unlockFlag = 4;
                actor.hitCount = (byte)((player.actor.valueC - actor.valueC) / actor.unlockFlag);
                actor.missCount = (byte)((player.actor.valueD - actor.valueD) / actor.unlockFlag);
                actor.owner.frame = 16 + actor.turnCount * 2 + (actor.flagI & 1);
                actor.unlockFlag--;
                actor.expTotal = 41;
                break;

            case 41:
                spriteRenderer.execute(actor.owner, actor);
                moveActor(actor, actor.hitCount, actor.missCount);
                actor.unlockFlag--;

                if (actor.unlockFlag <= 0)
                {
                    actor.expNeeded = 0;
                    actor.goldReward = 0;
                    actor.unlockFlag = 0;
                    actor.hitCount = 0;
                    actor.missCount = 0;
                    actor.owner.flags &= ResourceLoader.invert(33);
                    actor.owner.frame = 20 + (actor.flagI & 1);
                    actor.expTotal = 42;
                }

                break;

            case 42:
            {
                spriteRenderer.execute(actor.owner, actor);

                if ((actor.owner.flags & 5) != 0)
                {
                    actor.owner.flags &= ResourceLoader.invert(32);
                    ActorData target = player.actor;

                    // Targets carrying velX 0x40000000, the bit state 80 sets, are not hit.
                    if ((target.velX & 0x40000000) == 0)
                    {
                        frameCount = actor.valueC + actor.flagE;
                        tickCount = actor.valueC + actor.flagF;
                        stageId = actor.valueD + actor.flagG;
                        subStage = actor.valueD + actor.flagH;

                        if (overlapsRect(frameCount, stageId, tickCount, subStage, target))
                        {
                            if ((target.velX & 0x100) == 0)
                            {
                                target.startX = 22;
                            }

                            resolveAttack(actor, target, 0, true);
                        }
                    }

                    actor.expTotal = 90;
                }

                break;
            }

            case 50:
                if (actor.valueC - player.actor.valueC < 0)
                {
                    actor.flagI = 1;
                }
                else
                {
                    actor.flagI = 0;
                }

                // timer keeps the take-off valueD; state 52 rewrites it with the landing valueD.
                actor.timer = actor.valueD;
                actor.unlockFlag = 7;
                actor.hitCount = 90;

                if (actor.flagI == 0)
                {
                    actor.hitCount = -90;
                }

                actor.missCount = -120;
                actor.extraA = 0;
                actor.animId = 30;
                actor.velY |= 0x10000000;
                actor.owner.frame = 16 + actor.turnCount * 2 + (actor.flagI & 1);
                actor.expTotal = 51;
                break;

            case 51:
                spriteRenderer.execute(actor.owner, actor);
                actor.hitCount += actor.extraA;
                actor.missCount += actor.animId;

                // The >>3 shifts round toward negative infinity, so the arc is not symmetric.
                // Vertical steps are -12,-8,-4,0,3,7,11 (net -3), and a horizontal speed of -90
                // moves 12 per tick against 11 for +90. Only the horizontal step is gated by
                // canMoveTo; the vertical step always applies.
                if (canMoveTo(actor, actor.hitCount >> 3, actor.missCount >> 3) > 0)
                {
                    actor.valueC += actor.hitCount >> 3;
                }

                actor.valueD += actor.missCount >> 3;
                frameCount = actor.valueC + actor.flagE;
                tickCount = actor.valueC + actor.flagF;
                stageId = actor.valueD + actor.flagG;
                subStage = actor.valueD + actor.flagH;
                checkHits(actor, frameCount, stageId, tickCount, subStage, false, true);
                actor.unlockFlag--;

                if (actor.unlockFlag <= 0)
                {
                    actor.expNeeded = 0;
                    actor.goldReward = 0;
                    actor.unlockFlag = 0;
                    actor.hitCount = 0;
                    actor.missCount = 0;
                    // The mask is built from 0x10000000, the bit set at the start of the jump.
                    actor.velY &= ResourceLoader.invert(268435456);
                    actor.owner.flags &= ResourceLoader.invert(33);
                    actor.owner.frame = 20 + (actor.flagI & 1);
                    actor.expTotal = 52;
                }

                break;

            case 52:
                spriteRenderer.execute(actor.owner, actor);
                frameCount = actor.valueC + actor.flagE;
                tickCount = actor.valueC + actor.flagF;
                stageId = actor.valueD + actor.flagG;
                subStage = actor.valueD + actor.flagH;
                checkHits(actor, frameCount, stageId, tickCount, subStage, false, true);

                if ((actor.owner.flags & 1) != 0)
                {
                    actor.owner.flags &= ResourceLoader.invert(32);
                    actor.timer = actor.valueD;
                    actor.expTotal = 100;
                }

                break;

            case 60:
                actor.owner.frame = 16 + actor.turnCount * 2 + (actor.flagI & 1);
                actor.expTotal = 61;
                break;

            case 61:
                spriteRenderer.execute(actor.owner, actor);
                frameCount = actor.valueC + actor.flagE;
                tickCount = actor.valueC + actor.flagF;
                stageId = actor.valueD + actor.flagG;
                subStage = actor.valueD + actor.flagH;
                checkHits(actor, frameCount, stageId, tickCount, subStage, false, true);

                // 0x20 is cleared after spawning so the burst fires once per event. If bit 1 is
                // set on the same tick, attacking is set and then cleared at once.
                if ((actor.owner.flags & 0x20) != 0)
                {
                    actor.owner.flags &= ResourceLoader.invert(32);
                    menuVisible = true;
                    spawnBurst(actor, 2 + 隨機值(2), actor.extraB[actor.turnCount]);
                }

                if ((actor.owner.flags & 1) != 0)
                {
                    menuVisible = false;
                    actor.expTotal = 90;
                }

                break;

            case 65:
                actor.owner.frame = 16 + actor.turnCount * 2 + (actor.flagI & 1);
                spriteRenderer.execute(actor.owner, actor);
                frameCount = actor.valueC + actor.flagE;
                tickCount = actor.valueC + actor.flagF;
                stageId = actor.valueD + actor.flagG;
                subStage = actor.valueD + actor.flagH;
                checkHits(actor, frameCount, stageId, tickCount, subStage, false, true);
                actor.velX |= 0x200;
                spawnSprite(actor, 91, 0, 12, actor.valueC, actor.valueD);
                actor.velY |= 0x10000000;
                actor.timer = actor.valueD;
                actor.hitCount = 200;
                actor.missCount = -16;
                actor.animId = 2;
                actor.expTotal = 66;
                break;

            case 66:
                spriteRenderer.execute(actor.owner, actor);
                frameCount = actor.valueC + actor.flagE;
                tickCount = actor.valueC + actor.flagF;
                stageId = actor.valueD + actor.flagG;
                subStage = actor.valueD + actor.flagH;
                checkHits(actor, frameCount, stageId, tickCount, subStage, false, true);

                // Rise phase. missCount stays -16 here because animId is not added, so hitCount
                // goes from 200 to -8 in 13 ticks and valueD moves by -208. pointsA becomes 1 once
                // hitCount drops below 160.
                if (actor.hitCount > 0)
                {
                    actor.hitCount += actor.missCount;
                    actor.valueD += actor.missCount;

                    if (actor.hitCount < 160)
                    {
                        actor.pointsA = 1;
                    }

                    break;
                }

                // Drop phase. The actor snaps to the target's valueC and records the target's
                // valueD in timer, so the landing point does not depend on the accumulated fall.
                actor.owner.frame = 18 + actor.turnCount * 2 + (actor.flagI & 1);
                actor.expTotal = 67;
                actor.valueC = player.actor.valueC;
                actor.timer = player.actor.valueD;
                actor.hitCount = 0;
                actor.missCount = 24;
                actor.animId = 4;
                break;

            case 67:
                spriteRenderer.execute(actor.owner, actor);
                frameCount = actor.valueC + actor.flagE;
                tickCount = actor.valueC + actor.flagF;
                stageId = actor.valueD + actor.flagG;
                subStage = actor.valueD + actor.flagH;
                checkHits(actor, frameCount, stageId, tickCount, subStage, false, true);
                // Accelerating fall. missCount starts at 24 and grows by 4 each tick, so hitCount
                // runs 24, 52, 84, 120, 160, 204 and the state ends on the sixth tick. pointsA is
                // 1 at 160 (over 130) and 2 at 204.
                actor.hitCount += actor.missCount;
                actor.valueD += actor.missCount;
                actor.missCount += actor.animId;

                if (actor.hitCount > 130)
                {
                    actor.pointsA = 1;
                }

                if (actor.hitCount > 160)
                {
                    actor.pointsA = 2;
                }

                if (actor.hitCount >= 200)
                {
                    // 0xefffffff drops the 0x10000000 bit set in state 65, then valueD is forced
                    // to the recorded target position.
                    actor.velY &= 0xefffffff;
                    actor.valueD = actor.timer;
                    actor.velX &= ~0x200;
                    actor.owner.frame = 20 + actor.turnCount * 2 + (actor.flagI & 1);
                    actor.expTotal = 68;
                }

                break;

            case 68:
                spriteRenderer.execute(actor.owner, actor);
                frameCount = actor.valueC + actor.flagE;
                tickCount = actor.valueC + actor.flagF;
                stageId = actor.valueD + actor.flagG;
                subStage = actor.valueD + actor.flagH;
                checkHits(actor, frameCount, stageId, tickCount, subStage, false, true);

                if ((actor.owner.flags & 1) != 0)
                {
                    actor.expTotal = 100;
                }

                break;

            case 80:
                actor.owner.frame = 28 + (actor.flagI & 1);
                actor.owner.flags &= ResourceLoader.invert(33);
                // This bit later blocks hits in state 42 and earns the bonus in state 100.
                actor.velX |= 0x40000000;
                actor.pointsB &= ResourceLoader.invert(32);
                shakeY = 99;
                actor.expTotal = 81;
                shakeTimer = -80;
                poolCount = 2;
                spriteRenderer.execute(actor.owner, actor);
                break;

            case 81:
                spriteRenderer.execute(actor.owner, actor);

                // Stays here while tickDelay returns true.
                if (tickDelay())
                {
                    break;
                }

                shakeY = 99;
                shakePower = 1;
                shakeTimer = -20;
                actor.expTotal = 82;
                break;

            case 82:
                spriteRenderer.execute(actor.owner, actor);
                shakeX += 8;
                // bannerX climbs from -20 by 2 and passes 20 after 21 ticks, by which point
                // bannerOffset has grown by 168.
                shakeTimer += 2;

                if (shakeTimer > 20)
                {
                    shakeY = 0;
                    shakePower = 0;
                    actor.expTotal = 85;
                    releaseMapImages();
                }

                break;

            case 85:
                actor.owner.frame = 32 + (actor.flagI & 1);
                actor.owner.flags &= ResourceLoader.invert(33);
                actor.killCount = actor.helmType;
                actor.turnCount = 0;
                actor.extraB[0] = (byte)(actor.accessoryId * 60 / 100);
                actor.extraB[1] = 0;
                actor.killCount--;
                actor.expTotal = 86;
                actor.hitCount = 0;
                break;

            case 86:
                spriteRenderer.execute(actor.owner, actor);
                frameCount = actor.valueC + actor.flagE;
                tickCount = actor.valueC + actor.flagF;
                stageId = actor.valueD + actor.flagG;
                subStage = actor.valueD + actor.flagH;
                checkHits(actor, frameCount, stageId, tickCount, subStage, false, false);

                if (actor.killCount <= 0)
                {
                    if ((actor.owner.flags & 1) != 0)
                    {
                        actor.owner.flags &= ResourceLoader.invert(33);
                        actor.owner.frame = 30 + (actor.flagI & 1);

                        // pointsB bit 0x10 skips state 87; state 88 then applies the hit to the
                        // collected actors.
                        if ((actor.pointsB & 0x10) != 0)
                        {
                            actor.expTotal = 88;
                            break;
                        }

                        actor.expTotal = 87;
                    }

                    break;
                }

                if ((actor.owner.flags & 1) != 0)
                {
                    actor.owner.flags &= ResourceLoader.invert(33);
                    actor.owner.lastSequence = -1;
                    // The frame pair alternates between 32 and 34 using killCount before the
                    // decrement.
                    actor.owner.frame = 32 + (actor.killCount & 1) * 2 + (actor.flagI & 1);
                    actor.killCount--;
                    // Each further hit raises the share by 10 points: with helmType 3 and
                    // accessoryId 50 the values run 30, 35, 40. The byte cast wraps results above
                    // 127.
                    actor.extraB[0] = (byte)(actor.accessoryId * (50 + 10 * (actor.helmType - actor.killCount)) / 100);
                    frameCount = actor.valueC + actor.flagE;
                    tickCount = actor.valueC + actor.flagF;
                    stageId = actor.valueD + actor.flagG;
                    subStage = actor.valueD + actor.flagH;
                    checkHits(actor, frameCount, stageId, tickCount, subStage, false, false);
                    player.comboCount++;

                    if (player.maxCombo < player.comboCount)
                    {
                        player.maxCombo = player.comboCount;
                    }

                    player.comboTimer = 75;
                }

                break;

            case 87:
                spriteRenderer.execute(actor.owner, actor);
                frameCount = actor.valueC + actor.flagE;
                tickCount = actor.valueC + actor.flagF;
                stageId = actor.valueD + actor.flagG;
                subStage = actor.valueD + actor.flagH;
                checkHits(actor, frameCount, stageId, tickCount, subStage, false, false);

                if ((actor.owner.flags & 1) != 0)
                {
                    actor.expTotal = 88;
                }

                break;

            case 88:
                spriteRenderer.execute(actor.owner, actor);
                frameCount = actor.valueC + actor.flagE;
                tickCount = actor.valueC + actor.flagF;
                stageId = actor.valueD + actor.flagG;
                subStage = actor.valueD + actor.flagH;
                checkHits(actor, frameCount, stageId, tickCount, subStage, false, false);

                if ((actor.owner.flags & 1) != 0)
                {
                    if ((actor.pointsB & 0x10) != 0)
                    {
                        if ((actor.velX & 1) != 0)
                        {
                            for (int slot = 0; slot < hitCount; slot++)
                            {
                                ActorData unit = actors[hitList[slot]];

                                if (unit != null)
                                {
                                    unit.flagI = (byte)(actor.flagI & 1);

                                    if ((unit.velX & 0x100) == 0)
                                    {
                                        unit.startX = 22;
                                    }

                                    resolveAttack(actor, unit, 0, true);
                                }
                            }
                        }

                        hitCount = 0;
                        actor.expNeeded = 0;
                        actor.goldReward = 0;
                        actor.unlockFlag = 0;
                        actor.hitCount = 0;
                        actor.missCount = 0;
                    }

                    actor.turnCount = 2;
                    actor.extraB[0] = 0;
                    // The finisher share is 50% plus 10 per helmType; helmType 3 with accessoryId
                    // 50 gives 40.
                    actor.extraB[1] = (byte)(actor.accessoryId * (50 + 10 * actor.helmType) / 100);
                    actor.owner.flags &= ResourceLoader.invert(33);

                    // One item 205 is consumed when present; without one, lives is set to 0.
                    if (inventory.getItemCount(205) > 0)
                    {
                        inventory.addItem(205, -1);
                    }
                    else
                    {
                        actor.weaponId = 0;
                    }

                    actor.expTotal = 90;
                }

                break;

            case 90:
                spriteRenderer.execute(actor.owner, actor);

                if ((actor.owner.flags & 1) != 0)
                {
                    actor.expTotal = 100;
                }

                break;

            case 100:
                // The bonus applies only to actors carrying the 0x40000000 bit from state 80 and
                // lacking velY 0x1000000. A set pointsB 0x400 takes bit 4 back off.
                if ((actor.velX & 0x40000000) != 0 && (actor.velY & 0x1000000) == 0)
                {
                    player.invincibleTimer += 5;
                    actor.pointsB |= 4;
                }

                if ((actor.pointsB & 0x400) != 0)
                {
                    actor.pointsB &= ResourceLoader.invert(4);
                }

                // An expNeeded of 5 or more starts the count over.
                if (actor.expNeeded >= 5)
                {
                    actor.goldReward = 0;
                    actor.expNeeded = 0;
                }

                // 0 has no case, so until a new state is assigned the switch only reaches the
                // default branch.
                actor.expTotal = 0;
                actor.targetIndex = -1;
                // The mask is built from 0x40000000 | 0x20000, which are the gate bit tested at
                // the top of this method and the bit set in state 80.
                actor.velX &= ResourceLoader.invert(1073872896);
                actor.owner.flags &= ResourceLoader.invert(97);
                actor.owner.frame = 0 + (actor.flagI & 1);
                spriteRenderer.execute(actor.owner, actor);
                break;

            default:
                break;
        }

        return true;
    }

    /**
     * Scratch hit box shared by every state; it stays valid only until the next state rebuilds it.
     */
    int frameCount;
    int tickCount;
    int stageId;
    int subStage;
    public static final int COLOR_RED;
    public static final int COLOR_GOLD;
    int[] hitList;
    /**
     * Counts the leading attrs entries holding actor indexes, as read by states 22 and 88.
     */
    int hitCount;
    static final byte[] bounceOffsets;
    int menuCursor;
    static byte[] saveBuffer;
    static int difficulty;
    String messageText;
    int textLine;
    int textPos;
    int textLength;
    static int pageIndex;
    static int gridRows;
    String chartName;
    static StringBuffer textBuffer;
    int waveIndex;
    public static String appTitle;
    boolean questDone;
    int[][] mapGrid;
    int spawnInterval;
    int spawnX;
    int spawnY;
    int shakeX;
    int shakeY;
    int shakeTimer;
    int shakePower;
    int listTop;
    int listOffset;
    int listSelected;
    int listScroll;
    int listVisible;
    static byte[] configData;
    int menuState;
    Command okCommand;
    int[] eventQueue;
    int eventCount;
    int eventCurrent;
    TextField nameField;
    static int[][] colorShifts;
    int[] slotTypes;
    int[] slotX;
    int rankPos;
    int rankTotal;
    String firstName;
    int bonusType;
    int[] orbTimers;
    static ActScript spriteRenderer;
    static StoreBilling inventory;
    static ActorStats[] effects;
    static int effectCount;
    static Hero player;
    static ActorData[] actors;
    /**
     * True while a burst from state 30 type 8 or state 61 is pending.
     */
    boolean menuVisible;
    int poolCount;
}
