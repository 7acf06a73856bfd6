/*
 * Loads the /ACT.bin byte script into a static array and steps Sprite animations through it, one
 * frame per execute call. execute finds a sprite's instruction list from its animId and frame
 * through the file's offset tables. It then decodes instructions that set image, layer, size,
 * timing and flag fields on the Sprite, and box fields on an optional ActorData, until an opcode
 * ends the frame. A change of animId or frame between calls resets the Sprite through resetAct,
 * and a child Sprite is stepped before its parent. runFrame routes an ActorStats box through the
 * shared scratch ActorData, runAct passes no actor, and load must run before any execute.
 */
package GaldeZo;

import nokia20.ResourceLoader;

/**
 * Interpreter for the action scripts in /ACT.bin. Each Sprite keeps its own place in a script, and
 * each call runs instructions until one of them ends the frame.
 */
final class ActScript {

    ResourceLoader loader;
    /**
     * Static, so every ActScript instance reads the same bytes and the most recent load replaces
     * them for all of them.
     */
    static byte[] script;

    final void load(ResourceLoader loader) {
        this.loader = loader;
        script = null;
        script = this.loader.loadBytes("/ACT.bin");
    }

    /**
     * Returns false only for a null act, an animId of 0, or an act with no script; otherwise it
     * returns true.
     */
    final boolean execute(Sprite act, ActorData actor) {
        try {
            byte[] script = ActScript.script;
            if (act == null) {
                return false;
            }
            if (act.animId == 0) {
                return false;
            }
            // A changed animId or frame, including one set by opcode 112 on the previous call,
            // wipes the Sprite through resetAct, which also zeroes scriptStart and drops the
            // child. Only the two ids are restored, so the script offset is looked up again below.
            if (act.animId != act.lastActionId || act.frame != act.lastSequence) {
                int savedActionId = act.animId;
                int savedSequence = act.frame;
                resetAct(act);
                act.animId = savedActionId;
                act.frame = savedSequence;
            }
            act.lastActionId = act.animId;
            act.lastSequence = act.frame;
            // The child is stepped before the parent's own script on every call and never gets an
            // actor, so a child spawned by opcode 15 keeps animating alongside its parent.
            if (act.child != null) {
                runAct(act.child);
            }
            if (actor != null && (act.flags |= 4) != 0) {
                actor.attackBottom = 0;
                actor.attackRight = 0;
                actor.attackTop = 0;
                actor.attackLeft = 0;
                act.flags &= ~4;
            }
            // Example: with a header count of 3, animId 2 and a stored action offset of 20, base
            // is 4 + 12 + 20 = 36. For frame 1 the short at 38 is read, and if it is 50 then
            // scriptStart becomes 86.
            if (act.scriptStart == 0) {
                int base;
                // header count, then per-action offsets, then per-sequence offsets
                act.scriptStart = (base = 4 + ResourceLoader.readInt(script, 0) * 4 + ResourceLoader.readInt(script, 4 + act.animId * 4)) + ResourceLoader.readShort(script, base + act.frame * 2);
                // A zero table entry means this animId and frame pair has no script, so execute
                // reports false and retries the lookup on the next call.
                if (act.scriptStart == 0) {
                    act.scriptPos = 0;
                    return false;
                }
                act.scriptPos = 0;
            }
            // While waitTicks is positive, each call only counts down and runs no instructions, so
            // a finished frame holds for frameDuration calls.
            if (act.waitTicks > 0) {
                act.waitTicks--;
                return true;
            }
            // Each instruction is an opcode byte at pc with operands starting at pc + 2, so pc + 1
            // is never read. Each case advances scriptPos past its whole instruction, and running
            // drops to 0 when an opcode ends the frame.
            int running = 1;
            while (true) {
                if (running == 0) {
                    return true;
                }
                int pc = act.scriptStart + act.scriptPos;
                byte op;
                // Opcode 119 rewinds to the start of the list, so after the wait the same
                // instructions replay from the top.
                if ((op = script[pc]) == 119) {
                    act.waitTicks = act.frameDuration;
                    act.scriptPos = 0;
                    running = 0;
                    continue;
                }
                // scriptPos is not advanced, so the loop repeats this opcode within the same call
                // until waitTicks reaches 0. It then reloads waitTicks and sets bit 1, and the
                // script stays parked here, with later calls only counting down the wait.
                if (op == 113) {
                    act.waitTicks--;
                    if (act.waitTicks <= 0) {
                        act.waitTicks = act.frameDuration;
                        act.flags |= 1;
                        running = 0;
                    }
                    continue;
                }
                // Jumps to the frame in the operand byte. On the next call the frame differs from
                // lastSequence, so the Sprite is reset and the new frame's list is looked up.
                if (op == 112) {
                    act.waitTicks = act.frameDuration;
                    act.frame = script[pc + 2];
                    act.scriptPos = 0;
                    act.flags |= 1;
                    running = 0;
                    continue;
                }
                switch (op) {
                    // Six bytes: a short image id, then two unsigned bytes.
                    case 3:
                        act.imageId = ResourceLoader.readShort(script, pc + 2);
                        act.imageParam = ResourceLoader.unsignedByte(script[pc + 4]);
                        act.imageOption = ResourceLoader.unsignedByte(script[pc + 5]);
                        act.scriptPos += 6;
                        continue;
                    case 4:
                        act.layer = ResourceLoader.unsignedByte(script[pc + 2]);
                        act.scriptPos += 3;
                        continue;
                    case 5:
                        // Sets both the hold length and the current wait, so the frame this
                        // instruction belongs to also holds for that many calls.
                        act.frameDuration = script[pc + 2];
                        act.waitTicks = act.frameDuration;
                        act.scriptPos += 3;
                        continue;
                    case 6:
                        act.width = script[pc + 2];
                        act.height = script[pc + 3];
                        act.scriptPos += 4;
                        continue;
                    case 7:
                        // Same length as opcode 3, but the short at pc + 2 is skipped and imageId
                        // keeps its value.
                        act.imageParam = ResourceLoader.unsignedByte(script[pc + 4]);
                        act.imageOption = ResourceLoader.unsignedByte(script[pc + 5]);
                        act.scriptPos += 6;
                        continue;
                    case 8:
                        // The four body box bytes are signed. Bit 2 on the Sprite tells runFrame
                        // to copy the box back to its ActorStats.
                        if (actor != null) {
                            actor.bodyLeft = script[pc + 2];
                            actor.bodyTop = script[pc + 3];
                            actor.bodyRight = script[pc + 4];
                            actor.bodyBottom = script[pc + 5];
                            act.flags |= 2;
                            // An all-zero body box marks the actor with bit 0x80 of stateFlags.
                            if (actor.bodyLeft == 0 && actor.bodyTop == 0 && actor.bodyRight == 0 && actor.bodyBottom == 0) {
                                actor.stateFlags |= 0x80;
                            } else {
                                actor.stateFlags &= ~0x80;
                            }
                        }
                        act.scriptPos += 6;
                        continue;
                    case 9:
                        if (actor != null) {
                            // Bit 4 records that an attack box was set for this actor.
                            actor.attackLeft = script[pc + 2];
                            actor.attackTop = script[pc + 3];
                            actor.attackRight = script[pc + 4];
                            actor.attackBottom = script[pc + 5];
                            act.flags |= 4;
                        }
                        act.scriptPos += 6;
                        continue;
                    case 10:
                        if (actor != null) {
                            actor.rangeLeft = script[pc + 2];
                            actor.rangeTop = script[pc + 3];
                            actor.rangeRight = script[pc + 4];
                            actor.rangeBottom = script[pc + 5];
                            act.flags |= 8;
                        }
                        act.scriptPos += 6;
                        continue;
                    case 11:
                        // A single unsigned byte selects image ids 1000 to 1255.
                        act.imageId = ResourceLoader.unsignedByte(script[pc + 2]) + 1000;
                        act.imageParam = ResourceLoader.unsignedByte(script[pc + 3]);
                        act.imageOption = ResourceLoader.unsignedByte(script[pc + 4]);
                        act.scriptPos += 5;
                        continue;
                    case 15:
                        // Spawns the child only once, since later passes find it set. It runs
                        // immediately so its first frame is decoded before the offsets are added.
                        if (act.child == null) {
                            act.child = new Sprite();
                            act.child.animId = ResourceLoader.unsignedByte(script[pc + 2]);
                            act.child.frame = script[pc + 3];
                            runAct(act.child);
                            act.child.offsetX += script[pc + 4];
                            act.child.offsetY += script[pc + 5];
                        }
                        act.scriptPos += 6;
                        continue;
                    case 20:
                        act.drawFlags &= ~2;
                        act.scriptPos += 2;
                        continue;
                    case 21:
                        act.drawFlags |= 2;
                        act.scriptPos += 2;
                        continue;
                    case 31:
                        act.flags |= 32;
                        act.scriptPos += 2;
                        continue;
                    case 32:
                        act.flags |= 64;
                        act.scriptPos += 2;
                        continue;
                    case 33:
                        act.flags |= 128;
                        act.x = script[pc + 2];
                        act.y = script[pc + 3];
                        act.scriptPos += 4;
                        continue;
                    case 34:
                        act.flags |= 16;
                        act.scriptPos += 2;
                        continue;
                    case 42:
                        if (script[pc + 2] == 0) {
                            act.flags &= ~0x100;
                        } else {
                            act.flags |= 0x100;
                        }
                        act.scriptPos += 3;
                        continue;
                    case 43:
                        act.flags |= 0x200;
                        act.effectValue = script[pc + 2];
                        act.scriptPos += 3;
                        continue;
                    case 44:
                        // Both mode bits are cleared first: operand 1 selects 0x800, 2 selects
                        // 0x1000, and anything else leaves neither set. The byte at pc + 3 is
                        // stored in modeParam in every case.
                        act.flags &= ~0x1800;
                        if (script[pc + 2] == 1) {
                            act.flags |= 0x800;
                        } else if (script[pc + 2] == 2) {
                            act.flags |= 0x1000;
                        } else {
                            act.flags &= ~0x800;
                        }
                        act.modeParam = script[pc + 3];
                        act.scriptPos += 4;
                        continue;
                    case 47:
                        if (actor != null) {
                            if (script[pc + 2] == 0) {
                                actor.flags &= ~0x200;
                            } else {
                                actor.flags |= 0x200;
                            }
                        }
                        act.scriptPos += 3;
                        continue;
                    case 48:
                        // Inverted sense: a zero operand sets bit 0x10000000 and any other value
                        // clears it.
                        if (script[pc + 2] == 0) {
                            act.flags |= 0x10000000;
                        } else {
                            act.flags &= 0xefffffff;
                        }
                        act.scriptPos += 3;
                        continue;
                    case 50:
                        if (actor != null) {
                            // The first opcode 50 saves y in groundY and marks it in flagsHigh, so
                            // later ones only add. Example: y = 100, then two offsets of -4 give y
                            // = 92 with groundY = 100, and opcode 51 restores 100 and clears the
                            // mark.
                            if ((actor.flagsHigh & 0x10000000) == 0) {
                                actor.groundY = actor.y;
                                actor.flagsHigh |= 0x10000000;
                            }
                            actor.y += script[pc + 2];
                        }
                        act.scriptPos += 3;
                        continue;
                    case 51:
                        if (actor != null) {
                            actor.y = actor.groundY;
                            actor.flagsHigh &= 0xefffffff;
                        }
                        act.scriptPos += 2;
                        continue;
                    case 127:
                        // Ends the frame but moves past itself, so after the wait execution
                        // resumes with the next instruction instead of the top.
                        act.waitTicks = act.frameDuration;
                        act.scriptPos += 2;
                        running = 0;
                        continue;
                    default:
                        // Unknown opcode: once GameData.flag is set, the act rewinds and stops
                        // for this call.
                        if (GameData.debugMode) {
                            act.scriptPos = 0;
                            running = 0;
                            System.out.println(new StringBuffer().append(op).append("get_act(...) 解碼錯誤!! Act( ").append(act.animId).append(",").append(act.frame).append(" )").toString());
                        }
                        continue;
                }
            }
        } catch (Exception ex) {
            // Any runtime error, such as reading past the end of the script, is printed and the
            // call still reports true.
            ex.printStackTrace();
        }
        return true;
    }

    /**
     * Copies the ActorStats box into the shared scratch actor, runs the script against it, and
     * copies the body box back only when bit 2 is set on the Sprite.
     */
    final boolean runFrame(Sprite act, ActorStats effect) {
        int hasEffect;
        if (effect != null) {
            scratch.bodyLeft = effect.boxLeft;
            scratch.bodyTop = effect.boxTop;
            scratch.bodyRight = effect.boxRight;
            scratch.bodyBottom = effect.boxBottom;
            hasEffect = 1;
        } else {
            hasEffect = 0;
        }
        boolean result = execute(act, scratch);
        // Bit 2 stays set until resetAct, so after one opcode 8 the copy-back happens on every
        // later call for the same animation.
        if (hasEffect == 1 && (act.flags & 2) != 0) {
            effect.boxLeft = scratch.bodyLeft;
            effect.boxTop = scratch.bodyTop;
            effect.boxRight = scratch.bodyRight;
            effect.boxBottom = scratch.bodyBottom;
        }
        return result;
    }

    /**
     * A single static actor shared by all runFrame calls. Its attack and range fields carry over
     * from whichever sprite ran last.
     */
    static ActorData scratch = new ActorData();

    /**
     * With no actor, opcodes 8, 9, 10, 47, 50 and 51 only advance past their operands.
     */
    final boolean runAct(Sprite act) {
        return execute(act, null);
    }

    /**
     * Clears every field execute reads, so the next execute recomputes scriptStart from animId and
     * frame. Callers that keep the ids must restore them afterwards, as execute does.
     */
    static void resetAct(Sprite act) {
        act.animId = 0;
        act.frame = 0;
        act.drawFlags = 0;
        act.flags = 0;
        act.imageId = 0;
        act.layer = 0;
        act.imageParam = 0;
        act.imageOption = 0;
        act.width = 0;
        act.height = 0;
        act.offsetX = 0;
        act.offsetY = 0;
        act.frameDuration = 0;
        act.waitTicks = 0;
        act.lastActionId = 0;
        act.lastSequence = 0;
        act.scriptStart = 0;
        act.scriptPos = 0;
        act.child = null;
    }
}
