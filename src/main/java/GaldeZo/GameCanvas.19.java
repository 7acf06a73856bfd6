package GaldeZo;

import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends FullCanvas implements Runnable, CommandListener {
	
	public static final int levelCount;
	int currentLevel;
	int introStep;
	String message;
	int countdown;
	static int cellSize;
	int fadeLevel;
	int bgOffset;
	int pageIndex;
	int visibleRows;
	int columnCount;
	int spawnDelay;
	int bannerX;
	int choiceIndex;
	static GameState effectCanvas;
	int[] itemIds;
	int[] itemCosts;
	int battleTurn;
	int animFrame;
	int visibleRows2;
	int targetX;
	int bonusCount;
	int[] cursorPos;
	int[] scrollOffset2;
	int[] itemCounts;
	int rowHeight;
	int[] slotOrder;
	static SpriteManager spriteRenderer;
	static ImageStore imageBank;
	static int stageIndex;
	static nokia20.ScreenGraphics graphics;
	static DialogBox battleScreen;
	static GameData2 player;
	int listLength;
	public static int frameTick;
	public static boolean debugMode2 = false;
	boolean hasCharacter;
	boolean levelStarted;
	boolean soundOn;
	int jumpFrames;
	int blinkTimer;
	// 战斗状态
	int battleState;
	// 等待计数
	int attackPhase;
	int[] cursorRow;
	int[] hpValues;
	int[] mpValues;
	// 画面转换用变量
	int fadeState;
	int fadeColor;
	int fadeFrame;
	int fadeMode;
	static int[] animTimers;
	static int[] animOffsets;
	
	private void drawPreviewPanel() {
		int frameIndex;
		Image icon;
		int ormA;
		// Between blinkTimer 30 and 39 the menu is drawn. Across the rest of 20 to 79 the panel is
		// revealed upward, with animTimers[0] as the clip height.
		if (blinkTimer >= 15 * 2 && blinkTimer < 20 * 2) {
			drawMenu();
		} else {
			if (blinkTimer >= 10 * 2 && blinkTimer < 40 * 2) {
				frameIndex = GameData.frameTable[stageIndex][1] - 1;
				ormA = (nokia20.ScreenGraphics.height - 20) / 2;
				ormA += 8;
				imageBank.drawSpriteClip(GameData.rangeTable[frameIndex][0], GameData.rangeTable[frameIndex][1] + 44, (nokia20.ScreenGraphics.width - 74) / 2, ormA - animTimers[0], 74, animTimers[0], 0);
				icon = imageBank.getImage(357);
				graphics.drawImage(icon, (nokia20.ScreenGraphics.width - ImageStore.getImageWidth(icon)) / 2, ormA - 2);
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
		switch (battleState) {
			case 0:
				// The low bit of flagI adds 0 or 1, so maxMp is 36 or 37.
				player.activeActor.owner.maxMp = 36 + (player.activeActor.flagI & 1);
				spriteRenderer.update(player.activeActor.owner);
				battleState = 5;
				break;
			case 5:
				spriteRenderer.update(player.activeActor.owner);
				if ((player.activeActor.owner.expTotal & 1) != 0) {
					attackPhase = 2;
					battleState = 10;
				}
				break;
			case 10:
				if (!tickDelay()) {
					attackPhase = 30;
					battleState = 20;
				}
				break;
			case 20:
				if (!tickDelay()) {
					levelStarted = false;
					disposeResources(true);
					battleState = 30;
					animTimers[0] = 0;
					animTimers[1] = 0;
					animTimers[2] = 0;
					animTimers[5] = animTimers[6] = animTimers[7] = animTimers[8] = 0;
					// Order matters. The score < 50 test runs first, and the higher tiers are then
					// checked from the top down. Example: score 120 and level 25 with damage taken
					// gives gold +2000 (score) +2000 (level) and experience +1200 +500.
					if (player.score < 50) {
						animTimers[7] += 0;
						animTimers[8] += player.score * 2;
					} else if (player.score >= 150) {
						animTimers[7] += 3000;
						animTimers[8] += player.score * 20;
					} else if (player.score >= 100) {
						animTimers[7] += 2000;
						animTimers[8] += player.score * 10;
					} else if (player.score >= 50) {
						animTimers[7] += 1000;
						animTimers[8] += player.score * 5;
					}
					if (player.level >= 40) {
						animTimers[7] += 5000;
						animTimers[8] += 2000;
					} else if (player.level >= 30) {
						animTimers[7] += 3000;
						animTimers[8] += 1000;
					} else if (player.level >= 20) {
						animTimers[7] += 2000;
						animTimers[8] += 500;
					} else if (player.level >= 10) {
						animTimers[7] += 1000;
						animTimers[8] += 100;
					}
					// This is the no-damage bonus. animTimers[6] was zeroed above, so += equals
					// assignment here. Only the gold part, animTimers[5], loses 200 per hit.
					if (player.damageTaken == 0) {
						animTimers[5] = GameData.levelLimit * player.multiplier;
						animTimers[6] += GameData.levelLimit * player.multiplier;
						animTimers[5] -= 200 * player.hits;
						animTimers[7] += animTimers[5];
						animTimers[8] += animTimers[6];
					}
					
					player.gold += animTimers[7];
					player.experience += animTimers[8];
					// Experience is capped at 999999; gold has no cap here.
					if (player.experience > 999999) {
						player.experience = 999999;
					}
					
					// animTimers[2] is the rank, 0 to 3. Rank 3 needs all of score >= 150, level
					// >= 40 and no damage. Rank 2 needs two of score >= 100, level >= 30 and no
					// damage. Rank 0 is for score < 50, level < 20 and damage taken. Everything
					// else is rank 1. Each break leaves the switch with the rank already set.
					animTimers[2] = 0;
					if (player.score >= 150 && player.level >= 40 && player.damageTaken == 0) {
						animTimers[2] = 3;
						break;
					}
					if (player.score >= 100 || player.level >= 30 || player.damageTaken == 0) {
						int rank = 0;
						if (player.score >= 100) {
							++rank;
						}
						if (player.level >= 30) {
							++rank;
						}
						if (player.damageTaken == 0) {
							++rank;
						}
						if (rank >= 2) {
							animTimers[2] = 2;
							break;
						}
					}
					if (player.score < 50 && player.level < 20 && player.damageTaken != 0) {
						break;
					}
					animTimers[2] = 1;
				}
				break;
			case 30:
				animTimers[1]++;
				// One more result row is revealed every 8 frames. The seventh row is reached after
				// 56 frames, and renderStateOverlay draws a row for each step.
				if (animTimers[1] >= 8) {
					animTimers[0]++;
					animTimers[1] = 0;
				}
				if (animTimers[0] >= 7) {
					animTimers[0] = 7;
					attackPhase = 30;
					battleState = 31;
				}
				break;
			case 31:
				if (!tickDelay()) {
					if (player.squadCount > 0) {
						battleState = 40;
					} else {
						battleState = 80;
					}
				}
				break;
			case 40:
				if (player.squadCount > 0) {
					battleState = 41;
					animTimers[0] = 0;
					itemCounts[1] = collectAllItems();
					rowHeight = 20;
					scrollOffset2[1] = cursorPos[1] = 0;
					// The visible window holds at most 6 rows. The selected entry is cursorPos[1]
					// + scrollOffset2[1].
					if (itemCounts[1] < 6) {
						visibleRows2 = itemCounts[1];
					} else {
						visibleRows2 = 6;
					}
					jumpFrames = 15;
					layoutMenuItem(GameData.entryTable[itemIds[0]][1] - 1);
					bonusCount = 3;
				} else{
					battleState = 80;
				}
				break;
			case 41:
				if (isLeftPressed()) {
					// The list scrolls only when the cursor is already at the edge of the window.
					// Otherwise the cursor moves within the window and is clamped to it.
					if (cursorPos[1] == 0 && scrollOffset2[1] > 0) {
						scrollOffset2[1]--;
					}
					cursorPos[1]--;
					if (cursorPos[1] < 0) {
						cursorPos[1] = 0;
					}
				}
				if (isRightPressed()) {
					if (cursorPos[1] == visibleRows2 - 1 && scrollOffset2[1] < itemCounts[1] - visibleRows2) {
						scrollOffset2[1]++;
					}
					cursorPos[1]++;
					if (cursorPos[1] >= visibleRows2) {
						cursorPos[1] = visibleRows2 - 1;
					}
				}
				flags = cursorPos[1] + scrollOffset2[1];
				if (isLeftPressed() || isRightPressed()) {
					jumpFrames = 15;
					layoutMenuItem(GameData.entryTable[itemIds[flags]][1] - 1);
				}
				if (isConfirmPressed()) {
					// bonusCount 3 marks the first pick from the full list, which goes to state
					// 42. Picks from the list filtered in state 45 go to state 43.
					if (bonusCount == 3) {
						battleState = 42;
						choiceIndex = 0;
					} else {
						battleState = 43;
						choiceIndex = 0;
					}
				}
				break;
			case 42:
				if ((isLeftPressed() || isRightPressed())) {
					choiceIndex++;
					// The & 1 keeps choiceIndex toggling between 0 and 1.
					choiceIndex &= 1;
				}
				if (isConfirmPressed()) {
					flags = cursorPos[1] + scrollOffset2[1];
					 if (choiceIndex == 0) {
						 // A collectible entry is not removed yet. Its index is kept in
						 // animTimers[1] for state 43, and state 45 shows a notice for 15 frames.
						 if (isCollectible(GameData.entryTable[itemIds[flags]][0])) {
							 battleState = 45;
							 attackPhase = 15;
							 animTimers[1] = flags;
							 break;
						 }
						 addInventoryItem(itemIds[flags], 1);
					 }
					 // Removal shifts later entries down by one. The old last slot is left as it
					 // was, and squadCount alone marks the end.
					 for (itemIndex = flags; itemIndex < player.squadCount - 1; ++itemIndex) {
						 player.squad[itemIndex] = player.squad[itemIndex + 1];
					 }
					 player.squadCount--;
					 battleState = 40;
				}
				break;
			case 43:
				if (isDownPressed() || isUpPressed()) {
					choiceIndex++;
					choiceIndex &= 1;
				}
				if (isConfirmPressed()) {
					battleState = 40;
					// Choice 1 returns to the list with no change.
					if (choiceIndex == 1) {
						break;
					}
					flags = cursorPos[1] + scrollOffset2[1];
					// slotOrder maps the filtered list position to a player slot index. The squad
					// entry stored in state 42 then fills that slot and is removed from the squad.
					itemIndex = slotOrder[flags];
					player.slots[itemIndex][0] = player.squad[animTimers[1]];
					player.slots[itemIndex][1] = GameData.entryTable[player.squad[animTimers[1]]][0];
					itemIndex = animTimers[1];
					for (int i = itemIndex; i < player.squadCount - 1; ++i) {
						player.squad[i] = player.squad[i + 1];
					}
					player.squadCount--;
				}
				break;
			case 45:
				if (tickDelay()) {
					break;
				}
				battleState = 41;
				flags = cursorPos[1] + scrollOffset2[1];
				rewardTotal = GameData.entryTable[itemIds[flags]][0] & 255;
				itemCounts[1] = collectPlainItems(rewardTotal);
				scrollOffset2[1] = cursorPos[1] = 0;
				jumpFrames = 15;
				layoutMenuItem(GameData.entryTable[itemIds[0]][1] - 1);
				rowHeight = 20;
				if (itemCounts[1] < 6) {
					visibleRows2 = itemCounts[1];
				} else {
					visibleRows2 = 6;
				}
				// The filter bits set the header, checked in the order 1, 8, 2. If none is set,
				// bonusCount keeps its previous value.
				if ((rewardTotal & 1) != 0) {
					bonusCount = 0;
				} else if ((rewardTotal & 8) != 0) {
					bonusCount = 1;
				} else if ((rewardTotal & 2) != 0) {
					bonusCount = 2;
					break;
				}
				break;
			case 80:
				battleState = 100;
				break;
			case 100:
				// Image 7 is released before the state machine is rewound to 0.
				ImageStore.clearImage(7);
				battleState = 0;
				player.squadCount = 0;
				player.level = 0;
				player.score = 0;
				return true;
		}
		return false;
	}
	
	private void renderStateOverlay() {
		int j = 0;
		int k = 0;
		Image image = null;
		if (battleState >= 10 && battleState <= 20) {
			if (battleState == 10) {
				image = imageBank.getImage(194);
				graphics.drawImage(image, (nokia20.ScreenGraphics.width - image.getWidth() >> 1) + 10, (nokia20.ScreenGraphics.height - image.getHeight() >> 1) + 2);
			} else {
				image = imageBank.getImage(195);
				graphics.drawImage(image, (nokia20.ScreenGraphics.width - image.getWidth() >> 1) + 10, (nokia20.ScreenGraphics.height - image.getHeight() >> 1));
			}
		}
		// Each row appears once animTimers[0] reaches its step. The final step draws image 178 +
		// rank.
		if (battleState >= 30 && battleState < 40) {
			k = (nokia20.ScreenGraphics.width - 156) / 2;
			int top = (nokia20.ScreenGraphics.height - 168) / 2;
			DialogBox.drawFrame(k, top, 13, 14, 0, 16);
			for (j = 0; j < 4; ++j) {
				drawProgressBar(k + 6, top + 24 + 19 * j, 10);
			}
			k -= 4;
			top -= 8;
			if (animTimers[0] >= 1) {
				imageBank.drawSpriteAt(2, 30, k + 18, top + 19, 0);
				drawNumberAligned(k + 150, top + 2 + 19, player.score, 1, 2);
			}
			if (animTimers[0] >= 2) {
				imageBank.drawSpriteAt(2, 31, k + 18, top + 38, 0);
				drawNumberAligned(k + 150, top + 2 + 38, player.level, 1, 2);
			}
			if (animTimers[0] >= 3) {
				imageBank.drawSpriteAt(2, 32, k + 18, top + 57, 0);
				drawNumberAligned(k + 150, top + 2 + 57, animTimers[5], 1, 2);
			}
			if (animTimers[0] >= 4) {
				imageBank.drawSpriteAt(2, 33, k + 18, top + 76, 0);
				drawNumberAligned(k + 150, top + 2 + 76, animTimers[6], 1, 2);
			}
			if (animTimers[0] >= 5) {
				imageBank.drawSpriteAt(2, 34, k + 18, top + 95, 0);
				drawNumberAligned(k + 150, top + 2 + 95, animTimers[7], 1, 2);
			}
			if (animTimers[0] >= 6) {
				imageBank.drawSpriteAt(2, 35, k + 18, top + 114, 0);
				drawNumberAligned(k + 150, top + 2 + 114, animTimers[8], 1, 2);
			}
			if (animTimers[0] >= 7) {
				imageBank.drawSpriteAt(2, 36, k + 18, top + 133 + 7, 0);
				image = imageBank.getImage(178 + animTimers[2]);
				graphics.drawImage(image, k + 57, top + 126 + 7);
			}
		}
		if (battleState >= 40 && battleState < 50) {
			drawBackground();
			DialogBox.drawFrame(35, 43, 14, 14, 0, 15);
			int candiIndex = 0;
			drawProgressBar(68, 61, 9);
			int x1 = cursorPos[1];
			int z = itemCounts[1];
			if (z > visibleRows2) {
				z = visibleRows2;
			}
			k = 71;
			// The highlight bar follows the cursor within the window. Its top is cursor *
			// rowHeight + 69.
			int y1 = x1 * rowHeight + k - 2;
			graphics.fillRect(41, y1, 197, y1 + 18, nokia20.ScreenGraphics.rgb(232, 107, 207));
			for (j = 0; j < z; ++j) {
				x1 = j + scrollOffset2[1];
				candiIndex = itemIds[x1];
				imageBank.drawSpriteAt(GameData.entryTable[candiIndex][3], GameData.entryTable[candiIndex][4], 53, k + j * rowHeight, 0);
			}
			// x1 flips between 0 and 1 every 2 ticks, so the scroll arrows bob by one pixel.
			x1 = (frameTick & 2) >> 1;
			image = imageBank.getImage(6);
			// The down arrow shows only while more rows lie below the window. The up arrow shows
			// only while rows lie above it.
			if (itemCounts[1] >= 6 && scrollOffset2[1] < itemCounts[1] - visibleRows2) {
				graphics.drawImage(image, 193, 173 + x1);
			}
			image = imageBank.getImage(8);
			if (scrollOffset2[1] > 0 && scrollOffset2[1] <= itemCounts[1] - visibleRows2) {
				graphics.drawImage(image, 193, k + (1 + x1 & 1));
			}
			if (bonusCount == 0) {
				imageBank.drawSpriteAt(2, 25, 45, 41, 0);
			} else if (bonusCount == 1) {
				imageBank.drawSpriteAt(2, 26, 45, 41, 0);
			} else if (bonusCount == 2) {
				imageBank.drawSpriteAt(2, 27, 45, 41, 0);
			} else if (bonusCount == 3) {
				image = imageBank.getImage(168);
				graphics.drawImage(image, 45, 41);
			}
			DialogBox.drawFrame(-16, 192, 24, 7, 0, 16);
			if (battleState >= 41) {
				drawScrollText();
			}
			if (battleState == 42) {
				j = (nokia20.ScreenGraphics.width - 96) / 2;
				k = (nokia20.ScreenGraphics.height - 72) / 2;
				DialogBox.drawFrame(j, k, 8, 6, 0, 16);
				if (choiceIndex == 0) {
					imageBank.drawSpriteAt(2, 21, j + 35, k + 12, 0);
				} else {
					ImageStore.setColorAdjust(50, 50, 50);
					imageBank.drawSprite(2, 21, j + 35, k + 12, 0, 4, 0);
				}
				if (choiceIndex == 1) {
					imageBank.drawSpriteAt(2, 22, j + 35, k + 40, 0);
				} else {
					ImageStore.setColorAdjust(50, 50, 50);
					imageBank.drawSprite(2, 22, j + 35, k + 40, 0, 4, 0);
				}
			} else if (battleState == 43) {
				j = (nokia20.ScreenGraphics.width - 96) / 2;
				k = (nokia20.ScreenGraphics.height - 72) / 2;
				DialogBox.drawFrame(j, k, 8, 6, 0, 16);
				image = imageBank.getImage(153);
				graphics.drawImage(image, j + 14, k + 7);
				if (choiceIndex == 0) {
					imageBank.drawSpriteAt(2, 23, j + 18, k + 43, 0);
				} else {
					ImageStore.setColorAdjust(50, 50, 50);
					imageBank.drawSprite(2, 23, j + 18, k + 43, 0, 4, 0);
				}
				if (choiceIndex == 1) {
					imageBank.drawSpriteAt(2, 24, j + 64, k + 43, 0);
				} else {
					ImageStore.setColorAdjust(50, 50, 50);
					imageBank.drawSprite(2, 24, j + 64, k + 43, 0, 4, 0);
				}
			} else if (battleState == 45) {
				DialogBox.drawFrame((nokia20.ScreenGraphics.width - 156) / 2, (nokia20.ScreenGraphics.height - 60) / 2, 13, 5, 0, 16);
				image = imageBank.getImage(176);
				graphics.drawImage(image, (nokia20.ScreenGraphics.width - 133) / 2, (nokia20.ScreenGraphics.height - 14) / 2);
			}
		}
	}
	
	private boolean updateTransition() {
		// Y坐标起点临时变量.
		int startY = 0;
		// X坐标起点临时变量.
		int startX = 0;
		int gradient = fadeColor;
		switch (fadeState) {
			// Start state.
			case 0:
				fadeState = 5;
				break;
			// Initialise.
			case 5:
				// 按模式计算起始 Y 坐标: 0 底部, 1 中间, 2 下半屏中间, 3 顶部.
				switch (fadeMode) {
					case 0:
						startY = nokia20.ScreenGraphics.height - 72;
						break;
					case 1:
						startY = nokia20.ScreenGraphics.height - 72 >> 1;
						break;
					case 2:
						startY = ((nokia20.ScreenGraphics.height >> 1) - 72 >> 1) + (nokia20.ScreenGraphics.height >> 1);
						break;
					case 3:
						startY = 0;
						break;
				}
				// 宽度按 12 向上取整后居中.
				int cols = listLength / 12;
				if (listLength % 12 > 0) {
					++cols;
				}
				startX = listLength - cols * 12 >> 1;
				if (fadeMode < 4) {
					battleScreen.startFade(fadeFrame, startX, startY, startX, startY, 3, cols * 12, 72, 0L, gradient);
					battleScreen.setMode(2);
				} else {
					// 模式 4 及以上使用 effectCanvas.
					effectCanvas.start(fadeFrame, 6, 7);
				}
				battleScreen.frameSpeed = 3;
				fadeState = 10;
				break;
			// Updating.
			case 10:
				// Modes 4 and up are drawn by effectCanvas; lower modes use battleScreen.
				// renderTransition makes the same choice.
				if ((fadeMode & 15) < 4) {
					battleScreen.update();
					// 完成时移行至 80 状态.
					if (battleScreen.isDone()) {
						fadeState = 80;
					}
					break;
				}
				effectCanvas.update();
				// 完成时移行至 80 状态.
				if (effectCanvas.isDone()) {
					fadeState = 80;
				}
				break;
			case 11:
				if ((fadeMode & 16) == 0) {
					fadeState = 80;
				} else {
					fadeState = fadeState + 1;
					animFrame = 0;
				}
				break;
			// Both end states reset the transition to -1. This is the only place it returns true.
			case 80:
			case 100:
				fadeState = -1;
				animFrame = 0;
				bonusCount = 0;
				return true;
		}
		return false;
	}
	
	private void renderTransition() {
		renderGame();
		if (fadeState == 10) {
			if ((fadeMode & 15) < 4) {
				battleScreen.draw();
			} else {
				effectCanvas.draw();
			}
		}
	}
	
	private void drawSlotRow() {
		Image slotForeground;
		Image slotFrame = imageBank.getImage(130);
		graphics.drawImage(slotFrame, nokia20.ScreenGraphics.width - slotFrame.getWidth() >> 1, nokia20.ScreenGraphics.height - slotFrame.getHeight() >> 1);
		if(introStep > 5){
			for (int i = 0; i < 7; ++i) {
				int slotId = cursorRow[i];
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
					if(!hasCharacter){
						ImageStore.setColorAdjust(20, 20, 20);
						slotBackground = imageBank.getTintedImage(211, 4);
						slotForeground = imageBank.getTintedImage(128 + slotId, 4);
					} else if (mpValues[i] >= 93) {
						slotBackground = imageBank.getImage(211);
						slotForeground = imageBank.getImage(128 + slotId);
					} else {
						ImageStore.setColorAdjust(50, 50, 50);
						slotBackground = imageBank.getTintedImage(211, 4);
						slotForeground = imageBank.getTintedImage(128 + slotId, 4);
					}
				} else if (mpValues[i] >= 93) {
					slotBackground = imageBank.getImage(211);
					slotForeground = imageBank.getImage(128 + slotId);
				} else {
					ImageStore.setColorAdjust(50, 50, 50);
					slotBackground = imageBank.getTintedImage(211, 4);
					slotForeground = imageBank.getTintedImage(128 + slotId, 4);
				}
				int slotX = hpValues[i] + 64;
				graphics.drawImage(slotBackground, slotX, mpValues[i] - 100 + animOffsets[1] + 4);
				graphics.drawImage(slotForeground, (23 - slotForeground.getWidth()) / 2 + slotX - 2, 1 + mpValues[i] - 100 + 4 + animOffsets[1]);
			}
		}
		if(introStep < 5) return;
		Image protagonistSlot = imageBank.getImage(132);
		ImageStore.setColorAdjust(255, 255, 255);
		Image npcSlot = imageBank.getTintedImage(132, 1);
		// 倒计时数字相对底框的偏移.
		int[] slotNumberIndexes = { 0, 61, 147 };
		int[] bubbleXAdj = { 10, 13, 39 };
		// Countdown value 3 draws the tinted frame once and then steps to 4. Later frames fall
		// into the first branch without a digit, since only values below 3 index the offset
		// tables.
		if (countdown != 3) {
			slotForeground = protagonistSlot;
			int slotX = (nokia20.ScreenGraphics.width - npcSlot.getWidth()) / 2;
			graphics.drawImage(slotForeground, slotX, nokia20.ScreenGraphics.height - 106);
			if (countdown < 3) {
				Image digit = imageBank.getImage(208 + countdown);
				graphics.drawImage(digit, slotX + slotNumberIndexes[countdown], nokia20.ScreenGraphics.height - 106 + bubbleXAdj[countdown]);
			}
		} else if (countdown == 3) {
			graphics.drawImage(npcSlot, (nokia20.ScreenGraphics.width - npcSlot.getWidth()) / 2, nokia20.ScreenGraphics.height - 106);
			++countdown;
		}
		if (introStep > 9) {
			slotForeground = imageBank.getImage(137);
			graphics.drawImage(slotForeground, 6, 6);
		}
		slotForeground = imageBank.getImage(129);
		graphics.drawImage(slotForeground, (nokia20.ScreenGraphics.width - slotForeground.getWidth()) / 2, nokia20.ScreenGraphics.height - 13);
	}

	// 撤销物品附加在当前角色身上的效果.
	private static void removeItemEffect(int itemIndex) {
		Sprite actor;
		// No active actor means there is nothing to undo, so the call does nothing.
		if ((actor = player.activeActor) == null) {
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
			player.activeActor.flagN -= effectValue;
			return;
		}
		// Types 17 to 19 undo a 1.5x boost by integer scaling, which truncates. 150 goes back to
		// 100, but 151 becomes 100 rather than 100.67. The cast then narrows the result to short
		// or byte.
		if (effectType == 17) {
			player.activeActor.accessoryId = (short) (player.activeActor.accessoryId * 100 / 150);
			// The mask -1048577 is ~(1 << 20), so only bit 20 of velY is cleared. The later masks
			// clear bits 21, 22, 16, 26 and 27 in the same way.
			player.activeActor.velY &= -1048577;
			return;
		}
		if (effectType == 18) {
			player.activeActor.healAmount = (short) (player.activeActor.healAmount * 100 / 150);
			player.activeActor.velY &= -2097153;
			return;
		}
		if (effectType == 19) {
			player.activeActor.flagN = (byte) (player.activeActor.flagN * 100 / 150);
			player.activeActor.velY &= -4194305;
			return;
		}
		if (effectType == 20) {
			player.activeActor.velY &= -65537;
			return;
		}
		if (effectType == 21) {
			player.activeActor.velY &= -67108865;
			return;
		}
		if (effectType == 22) {
			player.activeActor.velY &= -134217729;
		}
	}
	
	// 等待计数未结束时递减并返回 true.
	private boolean tickDelay() {
		// Returns true, and uses up one frame, while attackPhase is still positive. Callers set
		// attackPhase to a frame count and then poll this until it returns false. A count of 30
		// waits 30 calls.
		if (attackPhase > 0) {
			attackPhase--;
			return true;
		}
		return false;
	}	
}
