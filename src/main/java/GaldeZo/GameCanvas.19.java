package GaldeZo;

import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends FullCanvas implements Runnable, CommandListener {
	
	public static final int COLOR_RED;
	int hitCount;
	int scrollOffset;
	String messageText;
	int chartIndex;
	static int prevKeyState;
	int waveIndex;
	int waveTimer;
	int questState;
	int spawnInterval;
	int spawnTimer;
	int shakeY;
	int shakeTimer;
	int thirdScore;
	static EventTable eventTable;
	int[] dropIds;
	int[] dropX;
	int bonusTimer;
	int trapState;
	int bossTimer;
	int bossX;
	int bossY;
	int[] orbX;
	int[] orbY;
	int[] orbState;
	int orbCount;
	int[] orbTimers;
	static ActScript spriteRenderer;
	static SpriteImageCache imageBank;
	static int statusTimer;
	static nokia20.Renderer graphics;
	static DialogBox battleScreen;
	static Hero player;
	int bgLayerActive;
	public static int score;
	public static boolean debugMode2 = false;
	boolean cheatOn;
	boolean showHint;
	boolean soundOn;
	int titleSpeed;
	int partyTimer;
	// 战斗状态
	int partyState;
	// 等待计数
	int poolCount;
	int[] petState;
	int[] petY;
	int[] petTimer;
	// 画面转换用变量
	int queuedEvent;
	int menuRow;
	int menuCol;
	int bossCount;
	static int[] rankScores;
	static int[] rankLevels;
	
	private void drawPreviewPanel() {
		int frameIndex;
		Image icon;
		int ormA;
		// Between blinkTimer 30 and 39 the menu is drawn. Across the rest of 20 to 79 the panel is
		// revealed upward, with animTimers[0] as the clip height.
		if (partyTimer >= 15 * 2 && partyTimer < 20 * 2) {
			drawEquipMenu();
		} else {
			if (partyTimer >= 10 * 2 && partyTimer < 40 * 2) {
				frameIndex = GameData.frameTable[statusTimer][1] - 1;
				ormA = (nokia20.Renderer.height - 20) / 2;
				ormA += 8;
				imageBank.drawSpriteClip(GameData.rangeTable[frameIndex][0], GameData.rangeTable[frameIndex][1] + 44, (nokia20.Renderer.width - 74) / 2, ormA - rankScores[0], 74, rankScores[0], 0);
				icon = imageBank.getImage(357);
				graphics.drawImage(icon, (nokia20.Renderer.width - SpriteImageCache.getImageWidth(icon)) / 2, ormA - 2);
			}
		}
	}
	
	
	private synchronized void startThread() {
		new Thread(this).start();
	}
	
	/**
	 * This is a per-frame state machine. It returns true only from state 100, after the squad,
	 * level and score have been reset. Every other frame it returns false.
	 */
	private boolean updateBattleResult() {
		int rewardTotal;
		int flags;
		int itemIndex = 0;
		switch (partyState) {
			case 0:
				// The low bit of flagI adds 0 or 1, so maxMp is 36 or 37.
				player.actor.owner.frame = 36 + (player.actor.flagI & 1);
				spriteRenderer.runAct(player.actor.owner);
				partyState = 5;
				break;
			case 5:
				spriteRenderer.runAct(player.actor.owner);
				if ((player.actor.owner.flags & 1) != 0) {
					poolCount = 2;
					partyState = 10;
				}
				break;
			case 10:
				if (!tickDelay()) {
					poolCount = 30;
					partyState = 20;
				}
				break;
			case 20:
				if (!tickDelay()) {
					showHint = false;
					unloadResources(true);
					partyState = 30;
					rankScores[0] = 0;
					rankScores[1] = 0;
					rankScores[2] = 0;
					rankScores[5] = rankScores[6] = rankScores[7] = rankScores[8] = 0;
					// Order matters. The score < 50 test runs first, and the higher tiers are then
					// checked from the top down. Example: score 120 and level 25 with damage taken
					// gives gold +2000 (score) +2000 (level) and experience +1200 +500.
					if (player.score < 50) {
						rankScores[7] += 0;
						rankScores[8] += player.score * 2;
					} else if (player.score >= 150) {
						rankScores[7] += 3000;
						rankScores[8] += player.score * 20;
					} else if (player.score >= 100) {
						rankScores[7] += 2000;
						rankScores[8] += player.score * 10;
					} else if (player.score >= 50) {
						rankScores[7] += 1000;
						rankScores[8] += player.score * 5;
					}
					if (player.maxCombo >= 40) {
						rankScores[7] += 5000;
						rankScores[8] += 2000;
					} else if (player.maxCombo >= 30) {
						rankScores[7] += 3000;
						rankScores[8] += 1000;
					} else if (player.maxCombo >= 20) {
						rankScores[7] += 2000;
						rankScores[8] += 500;
					} else if (player.maxCombo >= 10) {
						rankScores[7] += 1000;
						rankScores[8] += 100;
					}
					// This is the no-damage bonus. animTimers[6] was zeroed above, so += equals
					// assignment here. Only the gold part, animTimers[5], loses 200 per hit.
					if (player.damageTaken == 0) {
						rankScores[5] = GameData.levelLimit * player.multiplier;
						rankScores[6] += GameData.levelLimit * player.multiplier;
						rankScores[5] -= 200 * player.hits;
						rankScores[7] += rankScores[5];
						rankScores[8] += rankScores[6];
					}
					
					player.money += rankScores[7];
					player.exp += rankScores[8];
					// Experience is capped at 999999; gold has no cap here.
					if (player.exp > 999999) {
						player.exp = 999999;
					}
					
					// animTimers[2] is the rank, 0 to 3. Rank 3 needs all of score >= 150, level
					// >= 40 and no damage. Rank 2 needs two of score >= 100, level >= 30 and no
					// damage. Rank 0 is for score < 50, level < 20 and damage taken. Everything
					// else is rank 1. Each break leaves the switch with the rank already set.
					rankScores[2] = 0;
					if (player.score >= 150 && player.maxCombo >= 40 && player.damageTaken == 0) {
						rankScores[2] = 3;
						break;
					}
					if (player.score >= 100 || player.maxCombo >= 30 || player.damageTaken == 0) {
						int rank = 0;
						if (player.score >= 100) {
							++rank;
						}
						if (player.maxCombo >= 30) {
							++rank;
						}
						if (player.damageTaken == 0) {
							++rank;
						}
						if (rank >= 2) {
							rankScores[2] = 2;
							break;
						}
					}
					if (player.score < 50 && player.maxCombo < 20 && player.damageTaken != 0) {
						break;
					}
					rankScores[2] = 1;
				}
				break;
			case 30:
				rankScores[1]++;
				// One more result row is revealed every 8 frames. The seventh row is reached after
				// 56 frames, and renderStateOverlay draws a row for each step.
				if (rankScores[1] >= 8) {
					rankScores[0]++;
					rankScores[1] = 0;
				}
				if (rankScores[0] >= 7) {
					rankScores[0] = 7;
					poolCount = 30;
					partyState = 31;
				}
				break;
			case 31:
				if (!tickDelay()) {
					if (player.storedItemCount > 0) {
						partyState = 40;
					} else {
						partyState = 80;
					}
				}
				break;
			case 40:
				if (player.storedItemCount > 0) {
					partyState = 41;
					rankScores[0] = 0;
					orbState[1] = collectAllItems();
					orbCount = 20;
					orbY[1] = orbX[1] = 0;
					// The visible window holds at most 6 rows. The selected entry is cursorPos[1]
					// + scrollOffset2[1].
					if (orbState[1] < 6) {
						bossTimer = orbState[1];
					} else {
						bossTimer = 6;
					}
					titleSpeed = 15;
					layoutMenuItem(GameData.entryTable[dropIds[0]][1] - 1);
					bossY = 3;
				} else{
					partyState = 80;
				}
				break;
			case 41:
				if (isLeftPressed()) {
					// The list scrolls only when the cursor is already at the edge of the window.
					// Otherwise the cursor moves within the window and is clamped to it.
					if (orbX[1] == 0 && orbY[1] > 0) {
						orbY[1]--;
					}
					orbX[1]--;
					if (orbX[1] < 0) {
						orbX[1] = 0;
					}
				}
				if (isRightPressed()) {
					if (orbX[1] == bossTimer - 1 && orbY[1] < orbState[1] - bossTimer) {
						orbY[1]++;
					}
					orbX[1]++;
					if (orbX[1] >= bossTimer) {
						orbX[1] = bossTimer - 1;
					}
				}
				flags = orbX[1] + orbY[1];
				if (isLeftPressed() || isRightPressed()) {
					titleSpeed = 15;
					layoutMenuItem(GameData.entryTable[dropIds[flags]][1] - 1);
				}
				if (isSelectPressed()) {
					// bonusCount 3 marks the first pick from the full list, which goes to state
					// 42. Picks from the list filtered in state 45 go to state 43.
					if (bossY == 3) {
						partyState = 42;
						thirdScore = 0;
					} else {
						partyState = 43;
						thirdScore = 0;
					}
				}
				break;
			case 42:
				if ((isLeftPressed() || isRightPressed())) {
					thirdScore++;
					// The & 1 keeps choiceIndex toggling between 0 and 1.
					thirdScore &= 1;
				}
				if (isSelectPressed()) {
					flags = orbX[1] + orbY[1];
					 if (thirdScore == 0) {
						 // A collectible entry is not removed yet. Its index is kept in
						 // animTimers[1] for state 43, and state 45 shows a notice for 15 frames.
						 if (countUnitsWithFlagAtLeast(GameData.entryTable[dropIds[flags]][0])) {
							 partyState = 45;
							 poolCount = 15;
							 rankScores[1] = flags;
							 break;
						 }
						 addInventoryItem(dropIds[flags], 1);
					 }
					 // Removal shifts later entries down by one. The old last slot is left as it
					 // was, and squadCount alone marks the end.
					 for (itemIndex = flags; itemIndex < player.storedItemCount - 1; ++itemIndex) {
						 player.storedItems[itemIndex] = player.storedItems[itemIndex + 1];
					 }
					 player.storedItemCount--;
					 partyState = 40;
				}
				break;
			case 43:
				if (isDownPressed() || isUpPressed()) {
					thirdScore++;
					thirdScore &= 1;
				}
				if (isSelectPressed()) {
					partyState = 40;
					// Choice 1 returns to the list with no change.
					if (thirdScore == 1) {
						break;
					}
					flags = orbX[1] + orbY[1];
					// slotOrder maps the filtered list position to a player slot index. The squad
					// entry stored in state 42 then fills that slot and is removed from the squad.
					itemIndex = orbTimers[flags];
					player.items[itemIndex][0] = player.storedItems[rankScores[1]];
					player.items[itemIndex][1] = GameData.entryTable[player.storedItems[rankScores[1]]][0];
					itemIndex = rankScores[1];
					for (int i = itemIndex; i < player.storedItemCount - 1; ++i) {
						player.storedItems[i] = player.storedItems[i + 1];
					}
					player.storedItemCount--;
				}
				break;
			case 45:
				if (tickDelay()) {
					break;
				}
				partyState = 41;
				flags = orbX[1] + orbY[1];
				rewardTotal = GameData.entryTable[dropIds[flags]][0] & 255;
				orbState[1] = collectPlainItems(rewardTotal);
				orbY[1] = orbX[1] = 0;
				titleSpeed = 15;
				layoutMenuItem(GameData.entryTable[dropIds[0]][1] - 1);
				orbCount = 20;
				if (orbState[1] < 6) {
					bossTimer = orbState[1];
				} else {
					bossTimer = 6;
				}
				// The filter bits set the header, checked in the order 1, 8, 2. If none is set,
				// bonusCount keeps its previous value.
				if ((rewardTotal & 1) != 0) {
					bossY = 0;
				} else if ((rewardTotal & 8) != 0) {
					bossY = 1;
				} else if ((rewardTotal & 2) != 0) {
					bossY = 2;
					break;
				}
				break;
			case 80:
				partyState = 100;
				break;
			case 100:
				// Image 7 is released before the state machine is rewound to 0.
				SpriteImageCache.clearImage(7);
				partyState = 0;
				player.storedItemCount = 0;
				player.maxCombo = 0;
				player.score = 0;
				return true;
		}
		return false;
	}
	
	private void renderStateOverlay() {
		int j = 0;
		int k = 0;
		Image image = null;
		if (partyState >= 10 && partyState <= 20) {
			if (partyState == 10) {
				image = imageBank.getImage(194);
				graphics.drawImage(image, (nokia20.Renderer.width - image.getWidth() >> 1) + 10, (nokia20.Renderer.height - image.getHeight() >> 1) + 2);
			} else {
				image = imageBank.getImage(195);
				graphics.drawImage(image, (nokia20.Renderer.width - image.getWidth() >> 1) + 10, (nokia20.Renderer.height - image.getHeight() >> 1));
			}
		}
		// Each row appears once animTimers[0] reaches its step. The final step draws image 178 +
		// rank.
		if (partyState >= 30 && partyState < 40) {
			k = (nokia20.Renderer.width - 156) / 2;
			int top = (nokia20.Renderer.height - 168) / 2;
			DialogBox.drawFrame(k, top, 13, 14, 0, 16);
			for (j = 0; j < 4; ++j) {
				drawProgressBar(k + 6, top + 24 + 19 * j, 10);
			}
			k -= 4;
			top -= 8;
			if (rankScores[0] >= 1) {
				imageBank.drawSpriteAt(2, 30, k + 18, top + 19, 0);
				drawNumberAligned(k + 150, top + 2 + 19, player.score, 1, 2);
			}
			if (rankScores[0] >= 2) {
				imageBank.drawSpriteAt(2, 31, k + 18, top + 38, 0);
				drawNumberAligned(k + 150, top + 2 + 38, player.maxCombo, 1, 2);
			}
			if (rankScores[0] >= 3) {
				imageBank.drawSpriteAt(2, 32, k + 18, top + 57, 0);
				drawNumberAligned(k + 150, top + 2 + 57, rankScores[5], 1, 2);
			}
			if (rankScores[0] >= 4) {
				imageBank.drawSpriteAt(2, 33, k + 18, top + 76, 0);
				drawNumberAligned(k + 150, top + 2 + 76, rankScores[6], 1, 2);
			}
			if (rankScores[0] >= 5) {
				imageBank.drawSpriteAt(2, 34, k + 18, top + 95, 0);
				drawNumberAligned(k + 150, top + 2 + 95, rankScores[7], 1, 2);
			}
			if (rankScores[0] >= 6) {
				imageBank.drawSpriteAt(2, 35, k + 18, top + 114, 0);
				drawNumberAligned(k + 150, top + 2 + 114, rankScores[8], 1, 2);
			}
			if (rankScores[0] >= 7) {
				imageBank.drawSpriteAt(2, 36, k + 18, top + 133 + 7, 0);
				image = imageBank.getImage(178 + rankScores[2]);
				graphics.drawImage(image, k + 57, top + 126 + 7);
			}
		}
		if (partyState >= 40 && partyState < 50) {
			drawBackground();
			DialogBox.drawFrame(35, 43, 14, 14, 0, 15);
			int candiIndex = 0;
			drawProgressBar(68, 61, 9);
			int x1 = orbX[1];
			int z = orbState[1];
			if (z > bossTimer) {
				z = bossTimer;
			}
			k = 71;
			// The highlight bar follows the cursor within the window. Its top is cursor *
			// rowHeight + 69.
			int y1 = x1 * orbCount + k - 2;
			graphics.fillArea(41, y1, 197, y1 + 18, nokia20.Renderer.rgb(232, 107, 207));
			for (j = 0; j < z; ++j) {
				x1 = j + orbY[1];
				candiIndex = dropIds[x1];
				imageBank.drawSpriteAt(GameData.entryTable[candiIndex][3], GameData.entryTable[candiIndex][4], 53, k + j * orbCount, 0);
			}
			// x1 flips between 0 and 1 every 2 ticks, so the scroll arrows bob by one pixel.
			x1 = (score & 2) >> 1;
			image = imageBank.getImage(6);
			// The down arrow shows only while more rows lie below the window. The up arrow shows
			// only while rows lie above it.
			if (orbState[1] >= 6 && orbY[1] < orbState[1] - bossTimer) {
				graphics.drawImage(image, 193, 173 + x1);
			}
			image = imageBank.getImage(8);
			if (orbY[1] > 0 && orbY[1] <= orbState[1] - bossTimer) {
				graphics.drawImage(image, 193, k + (1 + x1 & 1));
			}
			if (bossY == 0) {
				imageBank.drawSpriteAt(2, 25, 45, 41, 0);
			} else if (bossY == 1) {
				imageBank.drawSpriteAt(2, 26, 45, 41, 0);
			} else if (bossY == 2) {
				imageBank.drawSpriteAt(2, 27, 45, 41, 0);
			} else if (bossY == 3) {
				image = imageBank.getImage(168);
				graphics.drawImage(image, 45, 41);
			}
			DialogBox.drawFrame(-16, 192, 24, 7, 0, 16);
			if (partyState >= 41) {
				drawScrollText();
			}
			if (partyState == 42) {
				j = (nokia20.Renderer.width - 96) / 2;
				k = (nokia20.Renderer.height - 72) / 2;
				DialogBox.drawFrame(j, k, 8, 6, 0, 16);
				if (thirdScore == 0) {
					imageBank.drawSpriteAt(2, 21, j + 35, k + 12, 0);
				} else {
					SpriteImageCache.setColorAdjust(50, 50, 50);
					imageBank.drawSprite(2, 21, j + 35, k + 12, 0, 4, 0);
				}
				if (thirdScore == 1) {
					imageBank.drawSpriteAt(2, 22, j + 35, k + 40, 0);
				} else {
					SpriteImageCache.setColorAdjust(50, 50, 50);
					imageBank.drawSprite(2, 22, j + 35, k + 40, 0, 4, 0);
				}
			} else if (partyState == 43) {
				j = (nokia20.Renderer.width - 96) / 2;
				k = (nokia20.Renderer.height - 72) / 2;
				DialogBox.drawFrame(j, k, 8, 6, 0, 16);
				image = imageBank.getImage(153);
				graphics.drawImage(image, j + 14, k + 7);
				if (thirdScore == 0) {
					imageBank.drawSpriteAt(2, 23, j + 18, k + 43, 0);
				} else {
					SpriteImageCache.setColorAdjust(50, 50, 50);
					imageBank.drawSprite(2, 23, j + 18, k + 43, 0, 4, 0);
				}
				if (thirdScore == 1) {
					imageBank.drawSpriteAt(2, 24, j + 64, k + 43, 0);
				} else {
					SpriteImageCache.setColorAdjust(50, 50, 50);
					imageBank.drawSprite(2, 24, j + 64, k + 43, 0, 4, 0);
				}
			} else if (partyState == 45) {
				DialogBox.drawFrame((nokia20.Renderer.width - 156) / 2, (nokia20.Renderer.height - 60) / 2, 13, 5, 0, 16);
				image = imageBank.getImage(176);
				graphics.drawImage(image, (nokia20.Renderer.width - 133) / 2, (nokia20.Renderer.height - 14) / 2);
			}
		}
	}
	
	private boolean updateTransition() {
		// Y坐标起点临时变量.
		int startY = 0;
		// X坐标起点临时变量.
		int startX = 0;
		int gradient = menuRow;
		switch (queuedEvent) {
			// Start state.
			case 0:
				queuedEvent = 5;
				break;
			// Initialise.
			case 5:
				// 按模式计算起始 Y 坐标: 0 底部, 1 中间, 2 下半屏中间, 3 顶部.
				switch (bossCount) {
					case 0:
						startY = nokia20.Renderer.height - 72;
						break;
					case 1:
						startY = nokia20.Renderer.height - 72 >> 1;
						break;
					case 2:
						startY = ((nokia20.Renderer.height >> 1) - 72 >> 1) + (nokia20.Renderer.height >> 1);
						break;
					case 3:
						startY = 0;
						break;
				}
				// 宽度按 12 向上取整后居中.
				int cols = bgLayerActive / 12;
				if (bgLayerActive % 12 > 0) {
					++cols;
				}
				startX = bgLayerActive - cols * 12 >> 1;
				if (bossCount < 4) {
					battleScreen.startFade(menuCol, startX, startY, startX, startY, 3, cols * 12, 72, 0L, gradient);
					battleScreen.setMode(2);
				} else {
					// 模式 4 及以上使用 effectCanvas.
					eventTable.start(menuCol, 6, 7);
				}
				battleScreen.frameSpeed = 3;
				queuedEvent = 10;
				break;
			// Updating.
			case 10:
				// Modes 4 and up are drawn by effectCanvas; lower modes use battleScreen.
				// renderTransition makes the same choice.
				if ((bossCount & 15) < 4) {
					battleScreen.update();
					// 完成时移行至 80 状态.
					if (battleScreen.isFinished()) {
						queuedEvent = 80;
					}
					break;
				}
				eventTable.update();
				// 完成时移行至 80 状态.
				if (eventTable.isDone()) {
					queuedEvent = 80;
				}
				break;
			case 11:
				if ((bossCount & 16) == 0) {
					queuedEvent = 80;
				} else {
					queuedEvent = queuedEvent + 1;
					trapState = 0;
				}
				break;
			// Both end states reset the transition to -1. This is the only place it returns true.
			case 80:
			case 100:
				queuedEvent = -1;
				trapState = 0;
				bossY = 0;
				return true;
		}
		return false;
	}
	
	private void renderTransition() {
		renderGame();
		if (queuedEvent == 10) {
			if ((bossCount & 15) < 4) {
				battleScreen.draw();
			} else {
				eventTable.draw();
			}
		}
	}
	
	private void drawSlotRow() {
		Image slotForeground;
		Image slotFrame = imageBank.getImage(130);
		graphics.drawImage(slotFrame, nokia20.Renderer.width - slotFrame.getWidth() >> 1, nokia20.Renderer.height - slotFrame.getHeight() >> 1);
		if(scrollOffset > 5){
			for (int i = 0; i < 7; ++i) {
				int slotId = petState[i];
				if(!debugMode2){
					if(slotId == 75){
						slotId = 79;
					}
				}
				if((slotId == 76 || slotId == 77) && !soundOn){
					slotId = 77;
				}
				Image slotBackground;
				if(slotId == 74){
					if(!cheatOn){
						SpriteImageCache.setColorAdjust(20, 20, 20);
						slotBackground = imageBank.getTintedImage(211, 4);
						slotForeground = imageBank.getTintedImage(128 + slotId, 4);
					} else if (petTimer[i] >= 93) {
						slotBackground = imageBank.getImage(211);
						slotForeground = imageBank.getImage(128 + slotId);
					} else {
						SpriteImageCache.setColorAdjust(50, 50, 50);
						slotBackground = imageBank.getTintedImage(211, 4);
						slotForeground = imageBank.getTintedImage(128 + slotId, 4);
					}
				} else if (petTimer[i] >= 93) {
					slotBackground = imageBank.getImage(211);
					slotForeground = imageBank.getImage(128 + slotId);
				} else {
					SpriteImageCache.setColorAdjust(50, 50, 50);
					slotBackground = imageBank.getTintedImage(211, 4);
					slotForeground = imageBank.getTintedImage(128 + slotId, 4);
				}
				int slotX = petY[i] + 64;
				graphics.drawImage(slotBackground, slotX, petTimer[i] - 100 + rankLevels[1] + 4);
				graphics.drawImage(slotForeground, (23 - slotForeground.getWidth()) / 2 + slotX - 2, 1 + petTimer[i] - 100 + 4 + rankLevels[1]);
			}
		}
		if(scrollOffset < 5) return;
		Image protagonistSlot = imageBank.getImage(132);
		SpriteImageCache.setColorAdjust(255, 255, 255);
		Image npcSlot = imageBank.getTintedImage(132, 1);
		// 倒计时数字相对底框的偏移.
		int[] slotNumberIndexes = { 0, 61, 147 };
		int[] bubbleXAdj = { 10, 13, 39 };
		// Countdown value 3 draws the tinted frame once and then steps to 4. Later frames fall
		// into the first branch without a digit, since only values below 3 index the offset
		// tables.
		if (chartIndex != 3) {
			slotForeground = protagonistSlot;
			int slotX = (nokia20.Renderer.width - npcSlot.getWidth()) / 2;
			graphics.drawImage(slotForeground, slotX, nokia20.Renderer.height - 106);
			if (chartIndex < 3) {
				Image digit = imageBank.getImage(208 + chartIndex);
				graphics.drawImage(digit, slotX + slotNumberIndexes[chartIndex], nokia20.Renderer.height - 106 + bubbleXAdj[chartIndex]);
			}
		} else if (chartIndex == 3) {
			graphics.drawImage(npcSlot, (nokia20.Renderer.width - npcSlot.getWidth()) / 2, nokia20.Renderer.height - 106);
			++chartIndex;
		}
		if (scrollOffset > 9) {
			slotForeground = imageBank.getImage(137);
			graphics.drawImage(slotForeground, 6, 6);
		}
		slotForeground = imageBank.getImage(129);
		graphics.drawImage(slotForeground, (nokia20.Renderer.width - slotForeground.getWidth()) / 2, nokia20.Renderer.height - 13);
	}

	// 撤销物品附加在当前角色身上的效果.
	private static void removeItemEffect(int itemIndex) {
		ActorData actor;
		// No active actor means there is nothing to undo, so the call does nothing.
		if ((actor = player.actor) == null) {
			return;
		}
		// Maps personal effect index to index into tripleTable.
		int itemId = GameData.entryTable[itemIndex][7];
		// 效果类型与数值.
		short effectType = GameData.tripleTable[itemId][0];
		short effectValue = GameData.tripleTable[itemId][1];
		if (effectType == 7) {
			actor.accessoryId -= effectValue;
			return;
		}
		if (effectType == 8) {
			actor.healAmount -= effectValue;
			return;
		}
		if (effectType == 13) {
			actor.sellPrice -= effectValue;
			return;
		}
		if (effectType == 14) {
			actor.shopPrice -= effectValue;
			return;
		}
		if (effectType == 15) {
			player.mode = 0;
			return;
		}
		if (effectType == 16) {
			player.actor.flagN -= effectValue;
			return;
		}
		// Types 17 to 19 undo a 1.5x boost by integer scaling, which truncates. 150 goes back to
		// 100, but 151 becomes 100 rather than 100.67. The cast then narrows the result to short
		// or byte.
		if (effectType == 17) {
			player.actor.accessoryId = (short) (player.actor.accessoryId * 100 / 150);
			// The mask -1048577 is ~(1 << 20), so only bit 20 of velY is cleared. The later masks
			// clear bits 21, 22, 16, 26 and 27 in the same way.
			player.actor.velY &= -1048577;
			return;
		}
		if (effectType == 18) {
			player.actor.healAmount = (short) (player.actor.healAmount * 100 / 150);
			player.actor.velY &= -2097153;
			return;
		}
		if (effectType == 19) {
			player.actor.flagN = (byte) (player.actor.flagN * 100 / 150);
			player.actor.velY &= -4194305;
			return;
		}
		if (effectType == 20) {
			player.actor.velY &= -65537;
			return;
		}
		if (effectType == 21) {
			player.actor.velY &= -67108865;
			return;
		}
		if (effectType == 22) {
			player.actor.velY &= -134217729;
		}
	}
	
	// 等待计数未结束时递减并返回 true.
	private boolean tickDelay() {
		// Returns true, and uses up one frame, while attackPhase is still positive. Callers set
		// attackPhase to a frame count and then poll this until it returns false. A count of 30
		// waits 30 calls.
		if (poolCount > 0) {
			poolCount--;
			return true;
		}
		return false;
	}	
}
