package GaldeZo;

import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;
import nokia20.SoundManager;

public final class GameCanvas extends FullCanvas implements Runnable, CommandListener {
	static int delayTicks;
	public static final int COLOR_RED;
	public static final int COLOR_GOLD;
	int[] hitList;
	int hitCount;
	static final byte[] bounceOffsets;
	int menuCursor;
	static byte[] saveBuffer;
	static int difficulty;
	String messageText;
	int textLine;
	int textPos;
	static int pageIndex;
	static int pageSize;
	String chartName;
	static int keyState;
	int waveIndex;
	int waveTimer;
	public static String appTitle;
	int questState;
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
	int listTop;
	int listOffset;
	int listSelected;
	static byte[] configData;
	Command okCommand;
	Command backCommand;
	Form inputForm;
	int[] eventQueue;
	int eventCount;
	int eventCurrent;
	TextField nameField;
	static int[][] colorShifts;
	int[] slotTypes;
	int scrollX;
	String firstName;
	int firstScore;
	int secondScore;
	final int[][] panelOffsets;
	final int[][] panelRows;
	int[] starX;
	int[] starY;
	static ActScript spriteRenderer;
	static Transition fader;
	static AnimTable animA;
	static AnimTable camera;
	static int statusTimer;
	static SoundManager screenSwitcher;
	static DialogBox battleScreen;
	static Hero player;
	static ActorData[] actors;
	static int actorCount;
	byte[] mapData;
	static int loadStep;
	int frameTimer;
	public boolean isBusy;
	public boolean canvasShown;
	boolean inputLocked;
	boolean menuVisible;

	// Runs the actor's script until an instruction has to wait; returns true
	// when there is no script to run or the script has reached its end.
	private boolean runScript(ActorData script) {
		if ((script != null) && (mapData != null)) {
			// ip is local and lost when this call returns. Only damageLow, the offset from the
			// script's base damageHigh, tells the next call where to resume. That is why every
			// advance of ip is mirrored on damageLow by the same byte count.
			int ip = script.damageHigh + script.damageLow;
			boolean runDelayed = false;
			ActorStats effect = null;
			ActorData actor;
			int opcode;
			// An instruction that sets runDelayed ends this call. The others (58, 60 to 64, 66 to
			// 92, 111 and 120 to 132) run straight into the next instruction in the same call.
			while (!runDelayed) {
				// An opcode raised to 8000 or above marks an instruction that was
				// already started and is waiting to finish.
				switch (opcode = nokia20.ResourceLoader.readShort(mapData, ip)) {
				case 1:
					ip = setActorTimer(script, nokia20.ResourceLoader.readUnsignedShort(mapData, ip + 2));
					break;
				case 2:
					// This is a conditional jump. When the bit is set, ip comes from
					// setActorTimer; otherwise the whole 7-byte instruction is skipped. Case 3
					// uses the same test inverted.
					if (testBit(nokia20.ResourceLoader.unsignedByte(mapData[ip + 2])))
						ip = setActorTimer(script, nokia20.ResourceLoader.readUnsignedShort(mapData, ip + 3));
					else {
						ip += 7;
						script.damageLow += 7;
					}
					break;
				case 3:
					if (!testBit(nokia20.ResourceLoader.unsignedByte(mapData[ip + 2]))) {
						ip = setActorTimer(script, nokia20.ResourceLoader.readUnsignedShort(mapData, ip + 3));
					}
					else {
						ip += 7;
						script.damageLow += 7;
					}
					break;
				case 4:
					setFlag(nokia20.ResourceLoader.unsignedByte(mapData[ip + 2]));
					ip += 3;
					script.damageLow += 3;
					break;
				case 5:
					clearFlag(nokia20.ResourceLoader.unsignedByte(mapData[ip + 2]));
					ip += 3;
					script.damageLow += 3;
					break;
				case 10:
					int moveFlag = 0;
					int movePoint = 0;
					if (mapData[ip + 2] == 1)
						movePoint = 512;

					// Byte 4 picks the move kind. A 1 gives flag 3 with bit 0x20, a 2 gives flag 0
					// with 0x25000, and a 3 gives flag 1 with 0x20000. Any other value leaves flag
					// 0 and only the 512 bit from byte 2, if that byte is 1.
					if ((mapData[ip + 4] > 0)
							&& (mapData[ip + 4] < 2)) {
						moveFlag = 3;
						movePoint |= 0x20;
					} else if (mapData[ip + 4] == 2) {
						moveFlag = 0;
						movePoint |= 0x25000;
					} else if (mapData[ip + 4] == 3) {
						moveFlag = 1;
						movePoint |= 0x20000;
					}
					startShake(moveFlag, nokia20.ResourceLoader.unsignedByte(mapData[ip + 3]), movePoint);

					script.damageLow += 5;
					ip += 5;
					delayTicks = 60;
					runDelayed = true;
					break;
				case 11:
					// The call ends whether or not the battle screen is done, so this instruction
					// is polled once per call until isFinished returns true.
					if (battleScreen.isFinished()) {
						ip += 2;
						script.damageLow += 2;
					}
					runDelayed = true;
					break;
				case 12:
				case 8012:
					// The first pass starts the delay and marks the opcode. Later passes advance
					// only once the delay stops, and they restore opcode 12 so the script can run
					// again from its start.
					if (opcode < 8000) {
						nokia20.Delay.start(nokia20.ResourceLoader.readShort(mapData, ip + 2));
						nokia20.ResourceLoader.writeShort((short) 8012, mapData, ip);
					} else if (!nokia20.Delay.isRunning()) {
						nokia20.ResourceLoader.writeShort((short) 12, mapData, ip);
						ip += 4;
						script.damageLow += 4;
					}
					runDelayed = true;
					break;
				case 23:
					frameTimer = mapData[ip + 2];
					if ((frameTimer & 0x8) != 0) {
						int index = 隨機值(3);
						// When bit 0x8 is set, one spriteOffset row is picked and its six points
						// are copied twice. They are shifted by -16 on both axes into entries 0 to
						// 5, and by +64 horizontally and +104 vertically into entries 6 to 11. A
						// point (10, 20) gives (-6, 4) and (74, 124). clipX and clipY need at
						// least 12 entries.
						for (int i = 0; i < 6; ++i) {
							starX[i] = panelOffsets[index][i] - 16;
							starY[i] = panelRows[index][i] - 16;
							starX[i + 6] = panelOffsets[index][i] + 64;
							starY[i + 6] = panelRows[index][i]
									+ 104;
						}
					}
					ip += 3;
					script.damageLow += 3;
					runDelayed = true;
					break;
				case 24:
					menuVisible = false;
					if (mapData[ip + 2] == 1)
						menuVisible = true;
					ip += 3;
					script.damageLow += 3;
					runDelayed = true;
					break;
				case 25:
					actor = findObjectById(nokia20.ResourceLoader.unsignedByte(mapData[ip + 2]));
					if (mapData[ip + 3] == 1) {
						setActorTarget(actor, 1);
					} else {
						setActorTarget(actor, 0);
					}
					ip += 4;
					script.damageLow += 4;
					runDelayed = true;
					break;
				case 26:
					// Tile coordinates become pixels: tile (3, 5) with 16-pixel tiles scrolls to
					// (48, 80).
					setMoveTarget(nokia20.ResourceLoader.unsignedByte(mapData[ip + 2]) * waveIndex, nokia20
							.ResourceLoader.unsignedByte(mapData[ip + 3]) * waveTimer, waveTimer, 0);
					ip += 4;
					script.damageLow += 4;
					runDelayed = true;
					break;
				case 27:
				case 8027:
					if (opcode < 8000) {
						startPan(mapData[ip + 2], mapData[ip + 3], mapData[ip + 4]);
						nokia20.ResourceLoader.writeShort((short) 8027, mapData, ip);
					} else if (!hasPendingMove()) {
						nokia20.ResourceLoader.writeShort((short) 27, mapData, ip);
						ip += 5;
						script.damageLow += 5;
					}
					runDelayed = true;
					break;
				case 28:
					setMoveTarget(nokia20.ResourceLoader.unsignedByte(mapData[ip + 2]) * waveIndex, nokia20
							.ResourceLoader.unsignedByte(mapData[ip + 3]) * waveTimer, mapData[ip + 4], 1);
					ip += 5;
					script.damageLow += 5;
					runDelayed = true;
					break;
				case 29:
					if (!hasPendingMove())
						script.damageLow += 2;
					ip += 2;
					runDelayed = true;
					break;
				case 30:
					screenSwitcher.play(mapData[ip + 2], mapData[ip + 3]);
					ip += 4;
					script.damageLow += 4;
					runDelayed = true;
					break;
				case 31:
					statusTimer = nokia20.ResourceLoader.unsignedByte(mapData[ip + 2]);
					if (mapData[ip + 3] == 1) {
						initGameOver();
						delayTicks = 200;
					} else {
						if (GameData.frameTable[statusTimer][10] > 0) {
							setStepMode(1, true, -1);
							delayTicks = 300;
						} else {
							fader.setMode(13);
							delayTicks = 30;
						}
					}
					ip += 4;
					script.damageLow += 4;
					runDelayed = true;
					break;
				case 32:
					setStepMode(1, true, -1);
					delayTicks = 300;
					ip += 2;
					script.damageLow += 2;
					runDelayed = true;
					break;
				case 33:
					isBusy = true;
					inputLocked = true;
					canvasShown = true;
					saveHero(0);
					if (mapData[ip + 2] == 1) {
						initGameOver();
						delayTicks = 200;
					} else {
						fader.setMode(13);
						delayTicks = 30;
					}
					ip += 3;
					script.damageLow += 3;
					runDelayed = true;
					break;
				case 39:
					initLevel();
					runDelayed = true;
					delayTicks = 9999;
					ip += 2;
					script.damageLow += 2;
					break;
				case 51:
					actor = findObjectById(nokia20.ResourceLoader.unsignedByte(mapData[ip + 2]));
					if (actor == null) {
						ip += 4;
						script.damageLow += 4;
						runDelayed = true;
						break;
					}
					if (actor.owner != null) {
						actor.owner.animId = nokia20.ResourceLoader.unsignedByte(mapData[ip + 3]);
						spriteRenderer.runAct(actor.owner);
					}
					ip += 4;
					script.damageLow += 4;
					runDelayed = true;
					break;
				case 52:
					actor = findObjectById(nokia20.ResourceLoader.unsignedByte(mapData[ip + 2]));
					if (actor == null) {
						ip += 4;
						script.damageLow += 4;
						runDelayed = true;
						break;
					}
					if (actor.owner != null) {
						actor.owner.lastSequence = -1;
						actor.owner.frame = nokia20
								.ResourceLoader.unsignedByte(mapData[ip + 3]);
					}
					ip += 4;
					script.damageLow += 4;
					runDelayed = true;
					break;
				case 55:
				case 8055:
					actor = findObjectById(nokia20.ResourceLoader.unsignedByte(mapData[ip + 2]));
					if (actor == null) {
						ip += 3;
						script.damageLow += 3;
						runDelayed = true;
						break;
					}
					if (actor.owner == null) {
						ip += 3;
						script.damageLow += 3;
						runDelayed = true;
						break;
					}
					// The first pass only marks the opcode; the sprite is updated from the
					// following call on.
					if (opcode < 8000) {
						nokia20.ResourceLoader.writeShort((short) 8055, mapData, ip);
					} else
					{
						spriteRenderer.runAct(actor.owner);

						// The owner's bit 1 is the completion signal. It is cleared here so the
						// next use of this instruction waits for it again.
						if ((actor.owner.flags & 1) != 0) {
							actor.owner.flags &= nokia20.ResourceLoader
									.invert(1);
							nokia20.ResourceLoader.writeShort((short) 55, mapData, ip);
							ip += 3;
							script.damageLow += 3;
						}
					}
					runDelayed = true;
					break;
				case 56:
					effect = new ActorStats();
					effect.item = new Sprite();
					effect.item.animId = nokia20.ResourceLoader.unsignedByte(mapData[ip + 2]);
					effect.item.frame = nokia20.ResourceLoader.unsignedByte(mapData[ip + 3]);
					effect.index = nokia20.ResourceLoader.readShort(mapData, ip + 4);
					effect.counter = nokia20.ResourceLoader.readShort(mapData, ip + 6);
					// Bytes 8 and 9 are signed and multiplied by 8, so 5 becomes 40 and -2 becomes
					// -16. The instruction is 13 bytes long although byte 12 is not read here.
					effect.level = mapData[ip + 8] << 3;
					effect.mana = mapData[ip + 9] << 3;
					effect.attack = nokia20.ResourceLoader.readShort(mapData, ip + 10);
					effect.speed = 0;
					addEffect(effect);
					ip += 13;
					script.damageLow += 13;
					runDelayed = true;
					break;
				case 57:
				case 8057:
					if (opcode < 8000) {
						nokia20.ResourceLoader.writeShort((short) 8057, mapData, ip);
					} else if (isCellFree(nokia20.ResourceLoader.unsignedByte(mapData[ip + 2]), nokia20
							.ResourceLoader.unsignedByte(mapData[ip + 3]))) {
						nokia20.ResourceLoader.writeShort((short) 57, mapData, ip);
						ip += 4;
						script.damageLow += 4;
					}
					runDelayed = true;
					break;
				case 58:
					int cx = nokia20.ResourceLoader.readShort(mapData, ip + 2);
					int cy = nokia20.ResourceLoader.readShort(mapData, ip + 4);
					int num = mapData[ip + 6];
					player.anchorX[0] = cx;
					player.anchorY[0] = cy;
					player.phase = 0;
					// One sprite of kind 7 plus num of kind 8 are spawned at (cx, cy). num is a
					// signed byte, so zero or a negative value spawns none of kind 8. Phase 0 is
					// the starting state that instruction 59 expects.
					spawnSprite(player.actor, 181, 7, 10, cx, cy);
					for (int i = 0; i < num; ++i) {
						spawnSprite(player.actor, 181, 8, 1, cx, cy);
					}
					ip += 7;
					script.damageLow += 7;
					break;
				case 59:
				case 8059:
					if (opcode < 8000) {
						nokia20.ResourceLoader.writeShort((short) 8059, mapData, ip);
					} else {
						// Phase 0 waits for isCellFree(181, 8), then resets kind-7 tasks and
						// spawns kind 9. Phase 10 waits for isCellFree(181, 9) before advancing.
						if (player.phase == 0) {
							if (isCellFree(181, 8)) {
								resetTasksByKey(181, 7);
								spawnSprite(player.actor, 181, 9, 2, player.anchorX[0],
										player.anchorY[0]);
								player.phase = 10;
							}
						} else if (player.phase == 10) {
							if (isCellFree(181, 9)) {
								nokia20.ResourceLoader.writeShort((short) 59, mapData, ip);
								ip += 2;
								script.damageLow += 2;
							}
						}
					}
					runDelayed = true;
					break;
				case 60:
					actor = findObjectById(nokia20
							.ResourceLoader.unsignedByte(mapData[ip + 2]));
					if (actor != null) {
						// The position is the tile centre: tile 3 with 16-pixel tiles gives 3 * 16
						// + 8 = 56. Only the destination changes here, and these bytes are read as
						// signed.
						actor.posX = (mapData[ip + 3] * waveIndex) + waveIndex / 2;
						actor.posY = (mapData[ip + 4] * waveTimer) + waveTimer / 2;
					}
					ip += 5;
					script.damageLow += 5;
					break;
				case 61:
					actor = findObjectById(nokia20
							.ResourceLoader.unsignedByte(mapData[ip + 2]));
					if (actor != null) {
						// A negative destination makes instruction 65 skip recomputing the step,
						// so the fixed hitCount and missCount given here are used as they stand.
						actor.posX = -1;
						actor.posY = -1;
						actor.hitCount = mapData[ip + 3];
						actor.missCount = mapData[ip + 4];
						actor.unlockFlag = (int) mapData[ip + 5];
						actor.velX |= 0x80000;
					}
					ip += 6;
					script.damageLow += 6;
					break;
				case 62:
					actor = findObjectById(
							nokia20.ResourceLoader.unsignedByte(mapData[ip + 2]));
					if (actor != null) {
						int duration = (int) mapData[ip + 5];
						actor.posX = (nokia20
								.ResourceLoader.unsignedByte(mapData[ip + 3]) * waveIndex) + waveIndex / 2;
						actor.posY = (nokia20
								.ResourceLoader.unsignedByte(mapData[ip + 4]) * waveTimer) + waveTimer / 2;
						// The tick count is the larger per-axis distance divided by duration, plus
						// one. For dx 64, dy -32 and duration 8 that is max(8, 4) + 1 = 9. A
						// duration byte of 0 throws ArithmeticException.
						int d2 = Math.abs((actor.posX - actor.valueC) / (int) duration);
						int d3 = Math.abs((actor.posY - actor.valueD) / (int) duration);
						actor.unlockFlag = d2;
						if (d3 > d2) {
							actor.unlockFlag = d3;
						}
						actor.unlockFlag++;
						actor.hitCount = 0;
						actor.missCount = 0;
						// Bit 0x80000000 of velX marks a straight-line mover for instructions 65
						// and 112.
						actor.velX |= 0x80000000;
					}
					ip += 6;
					script.damageLow += 6;
					break;
				case 63:
					if ((actor = findObjectById(nokia20
							.ResourceLoader.unsignedByte(mapData[ip + 2]))) != null) {
						actor.velX |= 0x4000;
					}
					this.startExit(8);
					ip += 3;
					script.damageLow += 3;
					break;
				case 64:
					if ((actor = findObjectById(nokia20
							.ResourceLoader.unsignedByte(mapData[ip + 2]))) != null) {
						actor.velX &= nokia20.ResourceLoader.invert(0x4000);
					}
					ip += 3;
					script.damageLow += 3;
					break;
				case 65:
				case 8065:
					if (opcode < 8000) {
						nokia20.ResourceLoader.writeShort((short) 8065, mapData, ip);
						runDelayed = true;
						break;
					}
					// Each marked actor moves one step per call. Bit 0x10000000 of velY marks an
					// arc set up by 69, and bit 0x80000000 of velX marks a straight move. When
					// unlockFlag runs out, the actor snaps to its destination, both bits are
					// cleared and opcode 65 is restored.
					for (int j = actorCount - 1; j >= 0; --j) {
						if (((actor = actors[j]).velX & 0x80000000) != 0
								|| (actor.velY & 0x10000000) != 0) {
							actor.unlockFlag--;
							if (actor.unlockFlag > 0) {
								if ((actor.velY & 0x10000000) != 0) {
									// Arc velocities are kept in eighths of a pixel. scriptId and
									// animId are the per-tick accelerations, and only hitCount >>
									// 3 and missCount >> 3 reach the position.
									actor.hitCount += actor.extraA;
									actor.missCount += actor.animId;
									actor.valueC += (actor.hitCount >> 3);
									actor.valueD += (actor.missCount >> 3);
								} else {
									if ((actor.posX >= 0)
											&& (actor.posY >= 0)) {
										// The step is the remaining distance over the remaining
										// ticks: 50 pixels with 4 ticks left gives 12. The byte
										// cast keeps only the low 8 bits, so a step outside
										// -128..127 wraps.
										actor.hitCount = (byte) ((1000 * (actor.posX - actor.valueC)
												/ actor.unlockFlag / 1000));
										actor.missCount = (byte) ((1000 * (actor.posY - actor.valueD)
												/ actor.unlockFlag / 1000));
									}
									if (actor.hitCount < 0)
										actor.flagI = 0;
									else
										actor.flagI = 1;
									moveActor(actor, actor.hitCount, actor.missCount);
									actor.velX |= 0x80000000;
									// owner must be non-null here. frameNo becomes 2 or 3 from
									// facing, and facing is 0 when the horizontal step is
									// negative.
									actor.owner.frame = 2 + (actor.flagI & 1);
								}
								spriteRenderer.runAct(actor.owner);
							} else {
								actor.valueC = actor.posX;
								actor.valueD = actor.posY;
								actor.velX &= nokia20.ResourceLoader.invert(0x80000000);
								actor.velY &= nokia20
										.ResourceLoader.invert(0x10000000);
								nokia20.ResourceLoader.writeShort((short) 65, mapData, ip);
								ip += 2;
								script.damageLow += 2;
							}
						}
					}
					runDelayed = true;
					break;
				case 66:
					if ((actor = findObjectById(nokia20
							.ResourceLoader.unsignedByte(mapData[ip + 2]))) != null) {
						actor.velX &= nokia20
								.ResourceLoader.invert(0x8000);
					}
					ip += 3;
					script.damageLow += 3;
					break;
				case 67:
					if ((actor = findObjectById(nokia20
							.ResourceLoader.unsignedByte(mapData[ip + 2]))) != null) {
						actor.velX |= 0x8000;
					}
					ip += 3;
					script.damageLow += 3;
					break;
				case 68:
					if ((actor = findObjectById(nokia20
							.ResourceLoader.unsignedByte(mapData[ip + 2]))) != null) {
						actor.owner.frame = ((actor.owner.frame / 2) * 2)
								+ (actor.flagI & 1);
						spriteRenderer.runAct(actor.owner);
					}
					ip += 4;
					script.damageLow += 4;
					break;
				case 69:
					if ((actor = findObjectById(nokia20
							.ResourceLoader.unsignedByte(mapData[ip + 2]))) != null) {
						int duration = (int) mapData[ip + 5];
						actor.posX = (nokia20
								.ResourceLoader.unsignedByte(mapData[ip + 3]) * waveIndex) + waveIndex / 2;
						actor.posY = (nokia20
								.ResourceLoader.unsignedByte(mapData[ip + 4]) * waveTimer) + waveTimer / 2;
						actor.timer = actor.valueD;
						// Worked example with dx 64, dy 0 and duration 8: unlockFlag 9, hitCount
						// (64 / 9) << 3 = 56 (7 pixels a tick), missCount -120 and animId 120 / 4
						// = 30. Vertical speed therefore climbs from -120 by 30 a tick. unlockFlag
						// / 2 is a divisor, so |dx| must be at least duration, and a duration of 0
						// throws. A negative d3 makes the starting vertical speed more negative.
						int d2 = Math.abs((actor.posX - actor.valueC) / (int) duration);
						int d3 = (actor.posY - actor.valueD) / (int) duration;
						actor.unlockFlag = d2;
						actor.unlockFlag++;
						actor.hitCount = (actor.posX - actor.valueC)
								/ actor.unlockFlag << 3;
						actor.missCount = -120;
						if (d3 < 0) {
							actor.missCount += (d3 << 3);
						}
						actor.extraA = 0;
						actor.animId = (short) ((120 / (actor.unlockFlag
								/ 2)) + ((d3 / (actor.unlockFlag / 2)) << 3));
						actor.velY |= 0x10000000;
					}
					ip += 6;
					script.damageLow += 6;
					break;
				case 70:
					if ((actor = findObjectById(nokia20
							.ResourceLoader.unsignedByte(mapData[ip + 2]))) != null) {
						if (mapData[ip + 3] == 0) {
							actor.pointsB &= nokia20
									.ResourceLoader.invert(0xf0000);
						} else {
							actor.pointsB &= nokia20
									.ResourceLoader.invert(0xf0000);
							// Bits 16 to 19 hold a 4-bit value. A byte of 5 gives 0x50000, only
							// the low 4 bits of the byte are kept, and 0 just clears them.
							actor.pointsB |= (mapData[ip + 3] << 16) & 0xf0000;
						}
					}
					ip += 4;
					script.damageLow += 4;
					break;
				case 71:
					updateCamera(mapData[ip + 2], mapData[ip + 3]);
					ip += 4;
					script.damageLow += 4;
					break;
				case 72:
					spawnBurst(null, (int) mapData[ip + 2], (int) mapData[ip + 3]);
					ip += 4;
					script.damageLow += 4;
					break;
				case 75:
					clampToBounds(nokia20.ResourceLoader.unsignedByte(mapData[ip + 2])
							* camera.tileWidth, camera.top, nokia20
							.ResourceLoader.unsignedByte(mapData[ip + 3]) * camera.tileWidth,
							camera.bottom);
					ip += 4;
					script.damageLow += 4;
					break;
				case 81:
					player.cursorX = nokia20.ResourceLoader.unsignedByte(mapData[ip + 2]);
					player.cursorY = nokia20.ResourceLoader.unsignedByte(mapData[ip + 3]);
					ip += 4;
					script.damageLow += 4;
					break;
				case 82:
					loadStep = nokia20.ResourceLoader.readShort(mapData, ip + 2);
					ip += 4;
					script.damageLow += 4;
					break;
				case 83:
					player.timerDuration = nokia20.ResourceLoader.readShort(mapData,
							ip + 2);
					player.timerMode = nokia20.ResourceLoader.unsignedByte(mapData[ip + 4]);
					ip += 5;
					script.damageLow += 5;
					break;
				case 84:
					player.originX = nokia20.ResourceLoader.unsignedByte(mapData[ip + 2]);
					player.originY = nokia20.ResourceLoader.unsignedByte(mapData[ip + 3]);
					ip += 4;
					script.damageLow += 4;
					break;
				case 91:
					int x1 = nokia20.ResourceLoader.readShort(mapData, ip + 2);
					int y1 = nokia20.ResourceLoader.readShort(mapData, ip + 3);
					int n = nokia20.ResourceLoader.readShort(mapData, ip + 4);
					for (int i = x1; i < x1 + n; ++i)
						animA.setTile(i, y1, mapData[ip + 5]);
					ip += 6;
					script.damageLow += 6;
					break;
				case 92:
					x1 = nokia20.ResourceLoader.readShort(mapData, ip + 2);
					y1 = nokia20.ResourceLoader.readShort(mapData, ip + 3);
					n = nokia20.ResourceLoader.readShort(mapData, ip + 4);
					for (int i = y1; i < y1 + n; ++i)
						animA.setTile(x1, i, mapData[ip + 5]);
					ip += 6;
					script.damageLow += 6;
					break;
				case 95:
				case 8095:
					// shift every actor inside the rectangle step by step
					if (opcode > 8000) {
						player.moveSteps--;
						if (player.moveSteps >= 0) {
							int mX0 = player.rectX;
							int mY0 = player.rectY;
							int mX1 = player.rectX + player.rectW;
							int mY1 = player.rectY + player.rectH;
							for (int i = actorCount; i > 0; --i) {
								actor = actors[actorCount - i];
								if ((actor.velX & 0xA000) == 0 && (actor.velX & 95) != 0) {
									if (actor.valueC >= mX0 && actor.valueD >= mY0
											&& actor.valueC <= mX1 && actor.valueD <= mY1) {
										actor.valueC += player.moveDx;
										actor.valueD += player.moveDy;
									}
								}
							}
							player.rectX += player.moveDx;
							player.rectY += player.moveDy;
							runDelayed = true;
						} else {
							player.moveSteps = 0;
							nokia20.ResourceLoader.writeShort((short) 95, mapData, ip);
							ip += 9;
							script.damageLow += 9;
							runDelayed = true;
						}
					} else {
						player.rectX = (nokia20
								.ResourceLoader.unsignedByte(mapData[ip + 2])) * waveIndex;
						player.rectY = (nokia20
								.ResourceLoader.unsignedByte(mapData[ip + 3])) * waveTimer;
						player.rectW = (nokia20
								.ResourceLoader.unsignedByte(mapData[ip + 4])) * waveIndex;
						player.rectH = (nokia20
								.ResourceLoader.unsignedByte(mapData[ip + 5])) * waveTimer;
						player.moveDx = mapData[ip + 6];
						player.moveDy = mapData[ip + 7];
						player.moveSteps = mapData[ip + 8];
						nokia20.ResourceLoader.writeShort((short) 8095, mapData, ip);
					}
					break;
				case 111:
					int slot = createItemActor(script, nokia20
							.ResourceLoader.unsignedByte(mapData[ip + 2]), script.valueC, script.valueD);
					actor = actors[slot];
					// Zero is bumped to 1 before doubling, so the step is never zero. It is
					// clamped to ±8 horizontally and ±6 vertically, and the move lasts
					// randomInt(5) + 5 ticks under instruction 112.
					actor.hitCount = randomInt2(5);
					if (actor.hitCount == 0) {
						++actor.hitCount;
					}
					actor.hitCount = (actor.hitCount * 2);
					if (actor.hitCount < 0) {
						if (actor.hitCount < -8) {
							actor.hitCount = -8;
						}
					} else if (actor.hitCount > 8) {
						actor.hitCount = 8;
					}
					actor.missCount = randomInt2(5);
					if (actor.missCount == 0) {
						actor.missCount++;
					}
					actor.missCount = (actor.missCount * 2);
					if (actor.missCount < 0) {
						if (actor.missCount < -6) {
							actor.missCount = -6;
						}
					} else if (actor.missCount > 6) {
						actor.missCount = 6;
					}
					actor.unlockFlag = this.隨機值(5) + 5;
					actor.velX |= 0x80000000;
					ip += 3;
					script.damageLow += 3;
					break;
				case 112:
					int moving = 0;
					// Execution advances only once no straight-line mover has ticks left. An actor
					// whose count reaches 0 is unflagged and not moved on that tick.
					for (int i = actorCount - 1; i >= 0; --i) {
						actor = actors[i];
						if ((actor.velX & 0x80000000) != 0) {
							actor.unlockFlag--;
							if (actor.unlockFlag > 0) {
								moving++;
								moveActor(actor, actor.hitCount, actor.missCount);
							} else {
								actor.velX &= nokia20.ResourceLoader.invert(0x80000000);
							}
						}
					}
					if (moving == 0) {
						ip += 2;
						script.damageLow += 2;
					}
					runDelayed = true;
					break;
				case 120:
					if ((actor = findObjectById(nokia20
							.ResourceLoader.unsignedByte(mapData[ip + 2]))) != null) {
						if (mapData[ip + 3] == 0) {
							actor.pointsB &= 0xfffffdff;
						} else {
							actor.pointsB |= 0x200;
						}
					}
					ip += 4;
					script.damageLow += 4;
					break;
				case 121:
					if ((actor = findObjectById(nokia20
							.ResourceLoader.unsignedByte(mapData[ip + 2]))) != null) {
						if (mapData[ip + 3] == 0) {
							actor.velY &= 0xfffffffe;
						} else {
							actor.velY |= 1;
						}
					}
					ip += 4;
					script.damageLow += 4;
					break;
				case 130:
					if (mapData[ip + 2] == 0) {
						this.startExit(8);
					} else
						this.startExit(1);
					ip += 3;
					script.damageLow += 3;
					break;
				case 131:
					player.focusActor = null;
					// Focus goes to the first actor with velY bit 2, or stays null. A zero byte
					// leaves focusActor null and focusMode unchanged.
					if (mapData[ip + 2] != 0) {
						for (int i = 0; i < actorCount; ++i) {
							if ((actors[i].velY & 2) != 0) {
								player.focusActor = actors[i];
								break;
							}
						}
						player.focusMode = mapData[ip + 2];
					}
					ip += 3;
					script.damageLow += 3;
					break;
				case 132:
					if (mapData[ip + 2] == 0) {
						player.actor.velY &= 0xffffffdf;
					} else {
						player.actor.velY |= 0x20;
					}
					ip += 3;
					script.damageLow += 3;
					break;
				case 32767:
					// end of script
					script.damageLow = 0;
					actor = script;
					actor.velX &= nokia20.ResourceLoader
							.invert(0x10000000);
					player.actor.velX &= nokia20.ResourceLoader
							.invert(0x10000000);
					setActorTarget(player.actor, 1);
					this.startExit(1);
					if (player.waitFlag == 0)
						animA.refresh();
					updateAi(actor.rounds);
					return true;
				default:
					// Unknown opcodes are treated as two bytes long and end the call.
					ip += 2;
					script.damageLow += 2;
					runDelayed = true;
					break;
				}
			}
			// false means the script stopped at an instruction that needs more calls.
			return false;
		}
		return true;
	}

}
