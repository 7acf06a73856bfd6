package GaldeZo;

import com.nokia.mid.ui.FullCanvas;

import java.util.Random;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.TextField;

import nokia20.ResourceLoader;

/**
 * Canvas that also runs the byte-coded enemy AI scripts loaded from /AI.dat, using the shared
 * actor, camera and level state held in the fields below.
 */
public final class GameCanvas extends FullCanvas implements Runnable, CommandListener {
	int frameCount;
	int tickCount;
	int stageId;
	int subStage;
	public static final int COLOR_RED;
	public static final int COLOR_GOLD;
	int[] hitList;
	int hitCount;
	static byte[] saveBuffer;
	static int difficulty;
	String messageText;
	int textLength;
	static int pageSize;
	static int gridColumns;
	String chartName;
	int chartIndex;
	static StringBuffer textBuffer;
	int waveIndex;
	int waveTimer;
	public static String appTitle;
	public static String gameVersion;
	public static String appVersion;
	boolean questDone;
	int[][] mapGrid;
	int spawnInterval;
	int spawnTimer;
	int spawnY;
	int shakeY;
	int listSelected;
	int listScroll;
	static byte[] configData;
	int menuState;
	Command okCommand;
	int[] eventQueue;
	int eventCount;
	int[] optionFlags;
	TextField nameField;
	static int[][] colorShifts;
	int[] slotX;
	int[] slotY;
	int scrollSpeed;
	int rankScore;
	int rankPos;
	int rankTotal;
	int rankPage;
	String firstName;
	int firstScore;
	String secondName;
	int bonusType;
	static ActScript spriteRenderer;
	static AnimTable camera;
	static ResourceLoader recordStore;
	static byte[] stageData;
	static int pickupCount;
	static int[] pickupIds;
	static Hero player;
	static ActorData[] actors;
	static int actorCount;
	static int loadStep;
	static Random random;

	/**
	 * The remainder keeps the sign of nextInt(), so the result lies between -(max-1) and max-1
	 * rather than 0 and max-1.
	 */
	private static int randomInt2(int max) {
		return random.nextInt() % max;
	}

	/**
	 * Walks the record list for one id. With apply false the records are only stepped over, and
	 * nothing is loaded.
	 */
	private void decodeRecords(int id, boolean apply) {
		byte[] buffer = new byte[18];
		int start;
		// The list start is an int in a 4-byte offset table at id*4. Each record is a 2-byte
		// marker plus 17 data bytes, so the stride is 19. The walk stops at a Short.MAX_VALUE
		// marker or at the end of the data.
		for (int offset = start = ResourceLoader.readInt(saveBuffer, id * 4);; offset += 17) {
			if (offset < saveBuffer.length) {
				short value = ResourceLoader.readShort(saveBuffer, offset);
				offset += 2;
				if (value == Short.MAX_VALUE) {
					break;
				}

				// Ids above 120 load their records as kind 1, all others as kind 0. Only 17 of the
				// 18 buffer bytes are filled, so the last byte stays zero.
				if (id > 120) {
					System.arraycopy(saveBuffer, offset, buffer, 0, 17);
					if (apply) loadSprite(buffer, 1);
				} else {
					System.arraycopy(saveBuffer, offset, buffer, 0, 17);
					if (apply) loadSprite(buffer, 0);
				}
			} else break;
		}
	}

	private static void loadAiData() {
		// Drops the old array before reading, so both copies are never held at once.
		stageData = null;
		stageData = recordStore.loadBytes("/AI.dat");
	}

	/**
	 * Runs one actor's AI script until an opcode uses up the frame. Returns true only when the
	 * script actually ran this call.
	 */
	private boolean updateAi(ActorData sprite) {
		if (shakeY > 0) {
			return false;
		}
		// Flag 0x400000 (fleeing) zeroes the timer, so the decrement below drops it under zero and
		// the script runs every frame.
		if ((sprite.velX & 0x400000) != 0) {
			sprite.aiTimer = 0;
		}

		if ((sprite.velX & 0x34000) != 0) {
			return false;
		} else if ((sprite.velX & 0x800000) != 0) {
			return false;
		} else {
			// The script runs once every resetTimer calls. For example, resetTimer 3 means it runs
			// on every third call.
			sprite.aiTimer--;
			if (sprite.aiTimer > 0) {
				// 计时未到，本帧不执行AI
				return false;
			} else {
				
				sprite.aiTimer = sprite.baseSpeed;

				byte[] ai = stageData;
				// A scriptBase of 0 means not yet resolved. The base is then read from a table of
				// shorts at scriptId*2, so no script may start at offset 0.
				if (sprite.baseAgility == 0) {
					sprite.baseAgility = ResourceLoader.readShort(ai, sprite.skillId << 1);
					sprite.pc = 0;
				}

				// An opcode that sets dolp false ends this frame. One that only does continue
				// falls through to the next opcode in the same frame.
				for (boolean dolp = true; dolp;) {
					int pos = sprite.baseAgility + sprite.pc;

					// The opcode byte is at pos and its operands start at pos+2. Each case adds
					// its own length to pc.
					byte op = ai[pos];
					switch (op) {
						case 2: // 跳转到AI
							// The id is unsigned, 0..255. The new script is resolved on the next
							// run, and pc is reset below.
							sprite.skillId = (short) ResourceLoader.unsignedByte(ai[pos + 2]);
							sprite.baseAgility = 0;
							break;
						case 11: {
							// 如果主角在横向范围内，移动
							if ((sprite.velX & 0x500000) == 0) {
								// Operands: +2 is the detect range in tiles, +3/+4 is the stop box
								// in tiles, +5 is the chance in percent. Flag 0x4000000, set by
								// opcode 14, chases whatever the roll or the range.
								int range = ai[pos + 2] * waveIndex;
								int dist = Math.abs(player.actor.valueC - sprite.valueC);
								int roll = 隨機值(100);
								// 概率不够或者超出攻击范围
								if ((sprite.velX & 0x4000000) == 0 && (roll > ai[pos + 5] || dist > range)) {
									// 786432 is 0x80000|0x40000, the moving and chasing bits.
									sprite.velX = sprite.velX & ResourceLoader.invert(786432);
									sprite.pc += 6;
									continue;
								}

								// 在攻击范围中：如果竖向在一个范围内，不移动
								int rangeX = ai[pos + 3] * waveIndex;
								int rangeY = ai[pos + 4] * waveTimer;
								int distY = Math.abs(player.actor.valueD - sprite.valueD);
								if (dist < rangeX && distY < rangeY) {
									sprite.velX = sprite.velX & ResourceLoader.invert(786432);
									sprite.pc += 6;
									continue;
								}

								// 在攻击范围中：朝主角方向移动
								if (sprite.valueC - player.actor.valueC < 0) {
									// The low nibble of facing is the horizontal direction, 1
									// meaning the hero is to the right. The high nibble (vertical
									// direction) is kept.
									sprite.flagI = (byte) (sprite.flagI & 240 | 1);
								} else {
									sprite.flagI = (byte) (sprite.flagI & 240 | 0);
								}

								int speed = sprite.pointsA;
								if (speed > 0) {
									// sum is twice the horizontal distance. For example, dist 10
									// and speed 4 give sum 20, so the actor steps 4 toward the
									// hero. A sum not above speed moves it exactly onto the hero's
									// x.
									int sum = dist + Math.abs(player.actor.valueC - sprite.valueC);
									if (sum > rangeX || (sprite.velX & 0x4000000) != 0) {
										if (sum > speed) {
											if (player.actor.valueC < sprite.valueC) {
												speed = -speed;
											}
										} else {
											speed = player.actor.valueC - sprite.valueC;
										}

										moveActor(sprite, speed, 0);
									}

									int distYy = Math.abs(player.actor.valueD - sprite.valueD);
									if (distYy > rangeY || (sprite.velX & 0x4000000) != 0) {
										int speedY;
										int deltaY = player.actor.valueD - sprite.valueD;
										// Spreads the vertical move over the horizontal step
										// count. For example, deltaY -30 with speed 4 gives steps
										// 7 and speedY -4. A gap smaller than speed gives steps 0
										// and the whole delta at once.
										int steps = distYy / sprite.pointsA;
										if (steps > 0) {
											speedY = deltaY / steps;
										} else {
											speedY = deltaY;
										}
										moveActor(sprite, 0, speedY);
									}
								}

								// Frames 2/3 are walking left/right, and frames 0/1 (set below)
								// are idle.
								sprite.owner.frame = 2 + (sprite.flagI & 1);
								spriteRenderer.execute(sprite.owner, sprite);

								sprite.velX |= 786432;
								sprite.requiredLevel = 0;

								dolp = false;
							}
							sprite.pc += 6;
							continue;
						}
						case 12: {
							// 如果主角在横向范围内，移动
							if ((sprite.velX & 0x400000) == 0) {
								// Retreat. Operands: +2 detect range, +3 flee distance (both in
								// tiles), +4 chance. With 0x100000 set the roll is 100, so this
								// passes only when the chance is 100 or more.
								int range = ai[pos + 2] * waveIndex;
								int dist = Math.abs(player.actor.valueC - sprite.valueC);
								int roll = 隨機值(100);
								if ((sprite.velX & 0x100000) != 0) {
									roll = 100;
								}
								if (roll > ai[pos + 4] || dist > range) {
									sprite.velX = sprite.velX & ResourceLoader.invert(1572864);
									sprite.pc += 5;
									continue;
								}

								// 面向主角
								if (sprite.valueC - player.actor.valueC < 0) {
									sprite.flagI = (byte) (sprite.flagI & 240 | 1);
								} else {
									sprite.flagI = (byte) (sprite.flagI & 240 | 0);
								}

								int rangeX = ai[pos + 3] * waveIndex;
								int speed;
								if ((speed = sprite.pointsA) > 0) {
									if (dist < rangeX) {
										if (dist > speed) {
											if (player.actor.valueC > sprite.valueC) {
												speed = -sprite.pointsA;
											}
										} else {
											// Steps away from the hero, by at most speed. The
											// actor still faces the hero.
											speed = -(player.actor.valueC - sprite.valueC);
										}
										moveActor(sprite, speed, 0);

										sprite.owner.frame = 2 + (sprite.flagI & 1);
										spriteRenderer.execute(sprite.owner, sprite);

										// 1572864 is 0x100000|0x80000. Opcodes 13 and 15 are
										// skipped while 0x100000 is set.
										sprite.velX |= 1572864;
										sprite.requiredLevel = 0;
									} else {
										sprite.velX = sprite.velX & ResourceLoader.invert(1048576);
									}
								}
								dolp = false;
							}
							sprite.pc += 5;
							continue;
						}
						case 13: {
							// Flight when health is low. Operands: +2 health threshold in percent
							// (sprite.status is used instead when flag 64 is set), +3 chance, +4
							// step size.
							if ((sprite.velX & 0x100000) == 0) {
								int roll = 隨機值(100);
								if (roll <= ai[pos + 3] || (sprite.velX & 0x400000) != 0) {

									// Each run moves twice the step. For example, speed 3 moves 6
									// px along the facing.
									int[] dirs = new int[]{-2, 2};

									int pct = 0;
									if ((sprite.velX & 64) != 0) {
										pct = sprite.status;
									} else {
										pct = sprite.startY * 100 / sprite.sellPrice;
									}

									// 沿当前朝向快速移动
									if ((sprite.velX & 0x400000) != 0) {
										if (ai[pos + 4] > 0) {
											sprite.valueC += ai[pos + 4] * dirs[sprite.flagI & 1];
										} else {
											sprite.valueC += sprite.pointsA * dirs[sprite.flagI & 1];
										}

										sprite.owner.frame = 2 + (sprite.flagI & 1);
										spriteRenderer.execute(sprite.owner, sprite);
										sprite.velX |= 4718592;
										sprite.requiredLevel = 0;

										boolean lr = (sprite.flagI & 1) != 0;
										if (lr) {
											// An actor 32 px past the camera edge either returns
											// to its home animation (while repeats remain) or is
											// removed.
											if (sprite.valueC > camera.right + 32) {
												if (sprite.rangeMin > 0) {
													sprite.voiceId = sprite.portraitId;
													sprite.velX &= ResourceLoader.invert(33554432);
													sprite.velX |= 32768;
													sprite.pointsB |= 1;
													sprite.startX = 0;
													sprite.owner.frame = 0 + (sprite.flagI & 1);
													spriteRenderer.execute(sprite.owner, sprite);
												} else {
													removeUnit(sprite);
												}
											}
										} else {
											if (sprite.valueC < camera.left - 32) {
												if (sprite.rangeMin > 0) {
													sprite.voiceId = sprite.portraitId;
													sprite.velX &= ResourceLoader.invert(33554432);
													sprite.velX |= 32768;
													sprite.pointsB |= 1;
													sprite.startX = 0;
													sprite.owner.frame = 0 + (sprite.flagI & 1);
													spriteRenderer.execute(sprite.owner, sprite);
												} else {
													removeUnit(sprite);
												}
											}
										}

										dolp = false;
									} else if (pct <= ai[pos + 2]) {
										// Starting flight only sets the flags and turns away from
										// the hero. It does not end the frame, so the following
										// opcodes still run.
										sprite.velX |= 4718592;

										// 背向主角
										if ((sprite.velX & 64) == 0) {
											if (sprite.valueC - player.actor.valueC < 0) {
												sprite.flagI = (byte) (sprite.flagI & 240 | 0);
											} else {
												sprite.flagI = (byte) (sprite.flagI & 240 | 1);
											}
										}
									}
								}
							}
							sprite.pc += 5;
							continue;
						}
						case 14: {
							// Sets the forced-chase flag used by opcode 11. This code never clears
							// it.
							int range = ai[pos + 2] * waveIndex;
							int dist = 0;
							if ((dist = Math.abs(player.actor.valueC - sprite.valueC)) < range) {
								sprite.velX |= 67108864;
							}

							sprite.pc += 3;
							continue;
						}
						case 15: {
							if ((sprite.velX & 0x100000) == 0) {
								// Same as 13, but starts when alertTimer has run out. Operand +2
								// is the chance.
								int roll = 隨機值(100);
								if (roll <= ai[pos + 2] || (sprite.velX & 0x400000) != 0) {

									int[] dirs = new int[]{-2, 2};

									// 沿当前朝向快速移动
									if ((sprite.velX & 0x400000) != 0) {
										sprite.valueC += sprite.pointsA * dirs[sprite.flagI & 1];
										sprite.owner.frame = 2 + (sprite.flagI & 1);
										spriteRenderer.execute(sprite.owner, sprite);
										sprite.velX |= 4718592;
										sprite.requiredLevel = 0;

										boolean lr = (sprite.flagI & 1) != 0;
										if (lr) {
											if (sprite.valueC > camera.right + 32) {
												if (sprite.rangeMin > 0) {
													sprite.voiceId = sprite.portraitId;
													sprite.velX &= ResourceLoader.invert(33554432);
													sprite.velX |= 32768;
													sprite.pointsB |= 1;
													sprite.startX = 0;
													sprite.owner.frame = 0 + (sprite.flagI & 1);
													spriteRenderer.execute(sprite.owner, sprite);
												} else {
													removeUnit(sprite);
												}
											}
										} else {
											if (sprite.valueC < camera.left - 32) {
												if (sprite.rangeMin > 0) {
													sprite.voiceId = sprite.portraitId;
													sprite.velX &= ResourceLoader.invert(33554432);
													sprite.velX |= 32768;
													sprite.pointsB |= 1;
													sprite.startX = 0;
													sprite.owner.frame = 0 + (sprite.flagI & 1);
													spriteRenderer.execute(sprite.owner, sprite);
												} else {
													removeUnit(sprite);
												}
											}
										}

										dolp = false;
									} else if (loadStep <= 0) {
										sprite.velX |= 4718592;

										// 背向主角
										if ((sprite.velX & 64) == 0) {
											if (sprite.valueC - player.actor.valueC < 0) {
												sprite.flagI = (byte) (sprite.flagI & 240 | 0);
											} else {
												sprite.flagI = (byte) (sprite.flagI & 240 | 1);
											}
										}
									}
								}
							}
							sprite.pc += 3;
							continue;
						}
						case 16: {
							// Integer percent. For example, hp 30 of maxHp 120 gives 25.
							int pct = sprite.startY * 100 / sprite.sellPrice;
							if (pct <= ai[pos + 2]) {
								sprite.owner.animId = ai[pos + 3];
								spriteRenderer.execute(sprite.owner, sprite);
							}

							sprite.pc += 4;
							continue;
						}
						case 17: {
							int pct = sprite.startY * 100 / sprite.sellPrice;
							if (pct <= ai[pos + 2]) {
								// Phase change below the threshold. +3 data id, +4 hitbox id, +5
								// script id, +6 flags, +7 nonzero sets subState 22.
								if (ai[pos + 7] != 0) {
									sprite.startX = 22;
									sprite.velX |= 8388608;
								}
								if (ai[pos + 6] != 0) {
									// The old flag bits are cleared before the new ones are ORed
									// in. The operand is a signed byte, so values above 127 would
									// also set every high bit.
									sprite.velX &= ResourceLoader.invert(205915135);
									sprite.velX &= -129;

									sprite.velY &= -25;
									sprite.pointsB &= -17;
									sprite.velX |= ai[pos + 6];
								}
								if (ai[pos + 5] != 0) {
									// The pc += 8 below is harmless after a script switch, because
									// the zeroed scriptBase makes the next run reset pc to 0.
									sprite.skillId = (short)ai[pos + 5];
									sprite.baseAgility = 0;
									sprite.pc = 0;
								}

								if (ai[pos + 4] != 0) {
									sprite.owner.animId = ai[pos + 4];
									spriteRenderer.execute(sprite.owner, sprite);
								}
								if (ai[pos + 3] != 0) {
									sprite.castRange = (short) ai[pos + 3];
									loadActorData(sprite, sprite.castRange);
								}
							}

							sprite.pc += 8;
							dolp = false;
							continue;
						}
						case 18: {
							int pct = sprite.startY * 100 / sprite.sellPrice;
							if (pct <= ai[pos + 2]) {
								// The spawn radius is always at least 20.
								int radius = 20 + ai[pos + 4];
								spawnActor(sprite, sprite.valueC, sprite.valueD, sprite.flagI, ai[pos + 3], radius);
							}

							sprite.pc += 5;
							dolp = false;
							continue;
						}
						case 19: {
							int pct = sprite.startY * 100 / sprite.sellPrice;
							if (pct <= ai[pos + 2]) {
								byte count = ai[pos + 3];

								for (int radius = 0; radius < count; radius++) {
									createBulletActor(sprite.attack, ai[pos + 4], sprite.valueC, sprite.valueD, sprite.flagI);
								}

								// 生成的部件为0时移除自身
								if (ai[pos + 4] == 0) {
									// With part id 0 the actor removes itself and pc is not
									// advanced.
									sprite.velX |= 33554432;
									sprite.velX |= 32768;
									removeUnit(sprite);
									dolp = false;
									continue;
								}
							}

							sprite.pc += 5;
							dolp = false;
							continue;
						}
						case 21: {
							// 横向巡逻
							if ((sprite.velX & 0x540000) == 0) {
								sprite.requiredLevel = 0;

								// Horizontal patrol between targetX-range and targetX+range. On
								// reaching a bound the actor only turns that frame.
								int range = ai[pos + 2] * waveIndex;
								if ((sprite.flagI & 1) == 0) {
									if (sprite.valueC <= sprite.valueA - range) {
										sprite.flagI = 1;
									} else {
										moveActor(sprite, -sprite.pointsA, 0);
									}
								} else {
									if (sprite.valueC >= sprite.valueA + range) {
										sprite.flagI = 0;
									} else {
										moveActor(sprite, sprite.pointsA, 0);
									}
								}

								sprite.velX |= 524288;
								sprite.owner.frame = 2 + (sprite.flagI & 1);
								spriteRenderer.execute(sprite.owner, sprite);
								dolp = false;
							}

							sprite.pc += 3;
							continue;
						}
						case 22: {
							// 纵向巡逻
							if ((sprite.velX & 0x540000) == 0) {
								sprite.requiredLevel = 0;

								int range = ai[pos + 2] * waveTimer;
								// High nibble 16 moves up. Anything else moves down and is
								// rewritten as 32 on reaching the upper bound.
								if ((sprite.flagI & 240) == 16) {
									if (sprite.valueD <= sprite.valueB - range) {
										sprite.flagI = (byte) ((sprite.flagI & 15) + 32);
									} else {
										moveActor(sprite, 0, -sprite.pointsA);
									}
								} else {
									if (sprite.valueD >= sprite.valueB + range) {
										sprite.flagI = (byte) ((sprite.flagI & 15) + 16);
									} else {
										moveActor(sprite, 0, sprite.pointsA);
									}
								}

								sprite.velX |= 524288;
								sprite.owner.frame = 2 + (sprite.flagI & 1);
								spriteRenderer.execute(sprite.owner, sprite);
								dolp = false;
							}
							sprite.pc += 3;
							continue;
						}
						case 31: {
							if ((sprite.velX & 4194304) == 0) {
								// Sets the per-step velocity and the step count for opcode 32.
								// This is skipped while fleeing.
								sprite.hitCount = ai[pos + 2];
								sprite.missCount = ai[pos + 3];
								sprite.unlockFlag = ai[pos + 4];
								sprite.requiredLevel = 0;
								dolp = false;
							}
							sprite.pc += 5;
							continue;
						}
						case 32: {
							if ((sprite.velX & 4194304) != 0) {
								sprite.pc += 2;
								dolp = false;
								continue;
							}

							// The count is decremented before each move and checked after it. A
							// count of 4 therefore gives 5 steps.
							sprite.unlockFlag--;
							sprite.valueC += sprite.hitCount;
							sprite.valueD += sprite.missCount;
							sprite.velX = sprite.velX | 524288;
							sprite.requiredLevel = 0;
							sprite.owner.frame = 2 + (sprite.flagI & 1);

							spriteRenderer.execute(sprite.owner, sprite);

							if (sprite.unlockFlag < 0) {
								sprite.hitCount = 0;
								sprite.missCount = 0;
								sprite.pc += 2;
							}

							// Hitbox flag 4 makes the moved actor collide with the level.
							if ((sprite.owner.flags & 4) != 0) {
								frameCount = sprite.valueC + sprite.flagE;
								tickCount = sprite.valueC + sprite.flagF;
								stageId = sprite.valueD + sprite.flagG;
								subStage = sprite.valueD + sprite.flagH;

								checkHits(sprite, frameCount, stageId, tickCount, subStage, false, false);
							}
							dolp = false;
							continue;
						}
						case 35: {
							sprite.cooldown--;
							if (sprite.cooldown <= 0) {
								sprite.cooldown = 0;
							}
							if (隨機值(100) < ai[pos + 2] && sprite.cooldown <= 0) {
								sprite.cooldown = sprite.cooldownMax;
								sprite.requiredLevel = 0;
								sprite.turnCount = ai[pos + 3];
								updateMonsterAction(sprite, 0);
							}

							sprite.pc += 4;
							dolp = false;
							continue;
						}
						case 36: {
							sprite.extraA = 0;
							sprite.animId = 0;
							sprite.rangeX = ai[pos + 2];
							sprite.rangeY = ai[pos + 3];
							sprite.hitCount = ai[pos + 4];
							sprite.missCount = ai[pos + 5];
							// The step count is a 16-bit value in operands +6 and +7.
							sprite.unlockFlag = ResourceLoader.readShort(ai, pos + 6);
							// The rectangle is registered only while free slots remain.
							if (pickupCount < pickupIds.length) {
								sprite.slot = addProjectile(sprite.valueC, sprite.valueD, sprite.valueC + sprite.rangeX * waveIndex, sprite.valueD + sprite.rangeY * waveTimer);
							}

							dolp = false;
							sprite.pc += 8;
							continue;
						}
						case 37: {
							sprite.unlockFlag--;

							if (sprite.unlockFlag >= 0) {
								// 带动区域内的其他角色一起移动
								int ox = sprite.valueC;
								int oy = sprite.valueD;
								// Actors whose position lies within the area, extended 32 px right
								// and down, are carried along by dx/dy.
								int endX = sprite.valueC + sprite.rangeX * waveIndex + 32;
								int endY = sprite.valueD + sprite.rangeY * waveTimer + 32;

								for (int idx = actorCount; idx > 0; idx--) {
									ActorData other = actors[actorCount - idx];
									// Flags 0xA000 exclude an actor, and at least one of the bits
									// in 95 must be set.
									if (other != sprite && (other.velX & 40960) == 0 && (other.velX & 95) != 0) {
										if (other.valueC >= ox && other.valueD >= oy && other.valueC <= endX && other.valueD <= endY) {
											other.valueC += sprite.hitCount;
											other.valueD += sprite.missCount;
										}
									}
								}

								sprite.valueC += sprite.hitCount;
								sprite.valueD += sprite.missCount;

								setSlot(sprite.slot, sprite.valueC, sprite.valueD, sprite.valueC + sprite.rangeX * waveIndex, sprite.valueD + sprite.rangeY * waveTimer);
								dolp = false;
								continue;
							} else {
								// When the count runs out, the registered rectangle is released
								// and the script moves on.
								removeQueueEntry(sprite.slot);
								sprite.unlockFlag = 0;
								sprite.pc += 2;
							}
							dolp = false;
							continue;
						}
						case 41: {
							sprite.cooldown--;
							if (sprite.cooldown <= 0) {
								sprite.cooldown = 0;
							}

							// The half sizes are unsigned, 0..255 px.
							int halfW = ResourceLoader.unsignedByte(ai[pos + 2]);
							int halfH = ResourceLoader.unsignedByte(ai[pos + 3]);
							if (overlapsRect(sprite.valueC - halfW, sprite.valueD - halfH, sprite.valueC + halfW, sprite.valueD + halfH, player.actor) && 隨機值(100) < ai[pos + 4] && sprite.cooldown <= 0) {
								sprite.cooldown = sprite.cooldownMax;
								sprite.requiredLevel = 0;
								sprite.turnCount = ai[pos + 5];
								updateMonsterAction(sprite, 0);
							}

							sprite.pc += 6;
							dolp = false;
							continue;
						}
						case 42:
							sprite.baseAttack = ResourceLoader.unsignedByte(ai[pos + 2]);
							sprite.baseDefense = ResourceLoader.unsignedByte(ai[pos + 3]);
							sprite.maxMp = ResourceLoader.unsignedByte(ai[pos + 4]);
							sprite.maxHp = ResourceLoader.unsignedByte(ai[pos + 5]);
							sprite.pc += 6;
							dolp = false;
							continue;
						case 50:
							handleDeath(sprite);
							sprite.pc += 2;
							dolp = false;
							continue;
						case 127:
							break;
						default:
							continue;
					}
					// 脚本结束或跳转：从头执行
					sprite.pc = 0;
					dolp = false;
				}

				// Movement opcodes reset frameCount. After 6 runs without movement the idle frame
				// is shown, unless 0x800000 or 0x80000 is set.
				sprite.requiredLevel++;
				if (sprite.requiredLevel >= 6) {
					if ((sprite.velX & 0x880000) == 0) {
						sprite.owner.frame = 0 + (sprite.flagI & 1);
						spriteRenderer.execute(sprite.owner, sprite);
					}
				}

				return true;
			}
		}
	}
}
