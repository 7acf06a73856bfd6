package GaldeZo;

import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Image;
import nokia20.Renderer;

public final class GameCanvas extends FullCanvas implements Runnable, CommandListener
{
  public static final int COLOR_RED;
  public static final int COLOR_GOLD;
  static StoreBilling inventory;
  public static int maxLevel;
  public static int score;
  static int gridRows;
  public boolean isBusy;
  public boolean dialogShown;
  String chartName;
  static EventTable eventTable;
  static ActScript spriteRenderer;
  int questState;
  int baseY;
  int menuCursor;
  int spawnInterval;
  int spawnCount;
  int spawnX;
  int spawnY;
  int goldGain;
  int[][] mapGrid;
  boolean inputLocked;
  boolean autoSave;
  int optionMax;
  int thirdScore;
  String thirdName;
  int listScroll;
  int coinCount;
  int listTop;
  int listOffset;
  int listSelected;
  int listVisible;
  int hitCount;
  int shakeY;
  int spareCount;
  int itemFlags[];
  int slotValues[];
  boolean questDone;
  int spawnTimer;
  int bgLayerActive;
  static int keyState;
  static int difficulty;
  static DialogBox battleScreen;
  static Hero player;
  static byte[] saveBuffer;
  static nokia20.ResourceLoader recordStore;
  static SpriteImageCache imageBank;
  static Renderer graphics;
    
  private void renderScreen2() {
    Object obj = null;
    int readyFlag = 0;
    int idx = 0;
    int lastCol = 0;
    int colStart = 0;
    int rowStart = 0;
    int col = 0;
    int cellSize = 0;
    int cellX = 0;
    int cellY = 0;
    int effCol = 0;
    // Overlay states draw only their own screen and skip the background.
    if (questState == 25) {
      paintOverlay();
      return;
    }
    if (questState == 35) {
      paintShop();
      return;
    }
    if (questState == 41) {
      drawPayment();
      return;
    }
    if (questState == 21) {
      // drawBox counts 12-pixel tiles, so 8 by 6 tiles matches the 96 by 72 used for centring.
      int boxX = (Renderer.width - 96) / 2;
      int boxY = (Renderer.height - 72) / 2;
      DialogBox.drawFrame(boxX, boxY, 8, 6, 0, 16);
      Image img = imageBank.getImage(148);
      graphics.drawImage(img, boxX + 14, boxY + 7);
      if (goldGain == 0) {
        imageBank.drawSpriteAt(2, 23, boxX + 18, boxY + 43, 0);
      }
      else {
        SpriteImageCache.setColorAdjust(50, 50, 50);
        imageBank.drawSprite(2, 23, boxX + 18, boxY + 43, 0, 4, 0);
      }
      if (goldGain == 1) {
        imageBank.drawSpriteAt(2, 24, boxX + 64, boxY + 43, 0);
      }
      else {
        SpriteImageCache.setColorAdjust(50, 50, 50);
        imageBank.drawSprite(2, 24, boxX + 64, boxY + 43, 0, 4, 0);
      }
      return;
    }
    if ((questState == 22)||(questState == 23)) {
      // Here 10 by 3 tiles give the 120 by 36 box centred here.
      DialogBox.drawFrame((Renderer.width - 120) / 2, (Renderer.height - 36) / 2, 10, 3, 0, 16);
      String msg = "儲存完成.";
      int tx = (Renderer.width - graphics.stringWidth(msg)) / 2;
      int ty = (Renderer.height - graphics.fontHeight) / 2;
      graphics.drawString(msg, tx, ty, Renderer.rgb(253, 250, 5), Renderer.rgb(0, 0, 0));
      return;
    }
    Image bgImg = imageBank.getImage(101);
    graphics.drawRegion(bgImg, GameData.baseOffsets[0], GameData.baseOffsets[1], 240, 290, 0, 0);
    updateClouds();
    // With loadMode 2 or lower, plain 40-pixel bars replace the two bar images.
    if (SpriteImageCache.loadMode > 2) {
      Image topBar = imageBank.getImage(104);
      graphics.drawImage(topBar, 0, 0);
      Image botBar = imageBank.getImage(105);
      graphics.drawImage(botBar, 0, Renderer.height - botBar.getHeight());
    }
    else {
      graphics.fillRect(0, 0, Renderer.width, 40, Renderer.rgb(74, 6, 1));
      graphics.fillRect(0, Renderer.height - 40, Renderer.width, 40, Renderer.rgb(74, 6, 1));
    }
    int pageOffset = 0;
    int infoY = baseY - 30;
    Image panelImg = imageBank.getImage(103);
    graphics.drawImage(panelImg, 30, infoY - 8);
    infoY = baseY - 32;
    imageBank.drawSpriteAt(2, 6, 75, infoY, 0);
    imageBank.drawSpriteAt(2, 12, 95, infoY + 15, 0);
    drawNumber(91, infoY + 16, player.level, 0, 2);
    if (questState == 10) {
      int menuItems[][] = {
        {1, 0}, {1, 1}, {1, 2}, {1, 3}, {1, 56}, {1, 4}
      };
      Image itemBg = imageBank.getImage(102);
      for (int i = 0; i < 6; i++) {
        int selected = 0;
        // Unselected rows are drawn 10 pixels to the right.
        if (i != spawnX)
          selected = 10;
        else
          selected = 0;
        int itemY = 54 + i * spawnInterval;
        graphics.drawRegion(itemBg, 0, 0, 57, 28, 167 + selected, itemY);
        int startIdx = menuItems[i][0];
        int endIdx = menuItems[i][1];
        // Item 56 uses the next sprite when unselected. The others use the sprite 5 further on.
        if (endIdx == 56) {
          if (i != spawnX)
            endIdx++;
        }
        else if (i != spawnX)
          endIdx += 5;
        imageBank.drawSpriteAt(startIdx, endIdx, 180 + selected, itemY + 5, 0);
      }
      int goldY = baseY - 33;
      Image goldIcon = imageBank.getImage(117);
      // (frameTick & 6) >> 1 steps through frames 0 to 3 of the coin strip.
      graphics.drawFrame(goldIcon, (score & 6) >> 1, 13, 14, 128, goldY + 18);
      imageBank.drawSpriteAt(2, 11, 187, goldY + 20, 0);
      drawNumber(183, goldY + 20, player.money, 2, 2);
      drawMessageText();
      return;
    }
    if (questState == 20) {
      drawEquipMenu();
      return;
    }
    // Below 30, nothing is drawn past the background and the level panel.
    if (questState < 30) {
      return;
    }
    // idx is the smaller of scrollOffset and visibleRows, so the list never draws more rows than
    // fit.
    if (spawnCount > spawnY) {
      idx = spawnY;
    }
    else {
      idx = spawnCount;
    }
    // Markers are drawn for every entry, including those scrolled out of the list.
    for (int row = 0; row < spawnCount; row++) {
      Image arrowImg;
      if (mapGrid[row][5] == 0) {
        arrowImg = imageBank.getImage(92);
      }
      else {
        arrowImg = imageBank.getImage(91);
      }
      graphics.drawImage(arrowImg, mapGrid[row][2] - arrowImg.getWidth(), mapGrid[row][3] - arrowImg.getHeight());
    }
    int itemIdx = spawnX + spawnTimer;
    Image startImg = imageBank.getImage(90);
    // (frameTick & 4) >> 2 alternates between 0 and 1, so the current marker bobs by one pixel.
    graphics.drawImage(startImg, mapGrid[itemIdx][2] - startImg.getWidth(), (mapGrid[itemIdx][3] - startImg.getHeight() - 14) + ((score & 4) >> 2));
    for (int row = 0; row < idx; row++) {
      int srcX = 0;
      if (row != spawnX) {
        srcX = 10;
      }
      itemIdx = row + spawnTimer;
      int rowY = 53 + row * spawnInterval;
      Image cellDarkImg = imageBank.getImage(102);
      graphics.drawRegion(cellDarkImg, 0, 0, 49, 28, 151 + srcX, rowY);
      graphics.drawRegion(cellDarkImg, 9, 0, 48, 28, 200 + srcX, rowY);
      int startIdx = mapGrid[itemIdx][1];
      int slotIdx = GameData.rangeTable[startIdx][0];
      int cellPos = GameData.rangeTable[startIdx][1];
      // A frame with column 5 set to 0 uses the sprite 18 further on. Otherwise unselected rows
      // use the one 9 further on.
      if (mapGrid[itemIdx][5] == 0) {
        cellPos += 18;
      }
      else if (row != spawnX) {
        cellPos += 9;
      }
      imageBank.drawSpriteAt(slotIdx, cellPos, (151 + srcX + 5) + 8, rowY + 5, 0);
    }
    cellSize = (score & 4) >> 2;
    Image arrowDown = imageBank.getImage(94);
    if ((spawnCount >= 5) && (spawnTimer < spawnCount - spawnY)) {
      graphics.drawImage(arrowDown, 194, 229 + cellSize);
    }
    Image arrowUp = imageBank.getImage(95);
    if ((spawnTimer > 0) && (spawnTimer <= spawnCount - spawnY)) {
      // (cellSize + 1) & 1 is the opposite phase of the down arrow, so the two arrows bob
      // alternately.
      graphics.drawImage(arrowUp, 194, 29 + (cellSize + 1 & 1));
    }
    int goldY = baseY - 33;
    Image goldIcon = imageBank.getImage(117);
    graphics.drawFrame(goldIcon, (score & 6) >> 1, 13, 14, 128, goldY + 18);
    imageBank.drawSpriteAt(2, 11, 187, goldY + 20, 0);
    drawNumber(183, goldY + 20, player.money, 2, 2);
    drawMessageText();
    if (questState == 70) {
      int boxW = 168;
      int infoX = 0;
      int boxX = (Renderer.width - boxW) / 2;
      int boxY = (Renderer.height - 96) / 2;
      DialogBox.drawFrame(boxX, boxY, 14, 8, 0, 16);
      Image weaponImg = imageBank.getImage(153);
      graphics.drawImage(weaponImg, (Renderer.width - 62) / 2, boxY + 7);
      boxX = (Renderer.width - 138) / 2;
      boxY += 45;
      imageBank.drawSpriteAt(1, 52, boxX, boxY, 0);
      drawNumber(boxX + 110, boxY + 2, mapGrid[spawnX + spawnTimer][6], 1, 2);
      boxX = (Renderer.width - boxW) / 2;
      boxX += 38;
      boxY += 22;
      if (goldGain == 0) {
        imageBank.drawSpriteAt(2, 23, boxX + 18, boxY, 0);
      }
      else {
        SpriteImageCache.setColorAdjust(50, 50, 50);
        imageBank.drawSprite(2, 23, boxX + 18, boxY, 0, 4, 0);
      }
      if (goldGain == 1) {
        imageBank.drawSpriteAt(2, 24, boxX + 64, boxY, 0);
      }
      else {
        SpriteImageCache.setColorAdjust(50, 50, 50);
        imageBank.drawSprite(2, 24, boxX + 64, boxY, 0, 4, 0);
      }
    }
  }
  
  private boolean updateMenu2() {
    int menuHeight = 0;
    int menuItemHeight = 0;
    switch (listTop) {
      case 0:
        listTop = 10;
        break;
      case 10:
        // Key 113 toggles the inventory listing in drawItemMenu, but only when GameData.ready is
        // set.
        if (recordStore.isPressed(113)) {
          if (GameData.flag) {
            listOffset++;
            listOffset &= 1;
          }
        }
        // The cursor wraps over dragEndY entries. dragStartY moves 8 pixels per step and scrolls
        // the inventory listing.
        if (isUpPressed()) {
          listSelected -= 8;
          listScroll--;
          if (listScroll < 0) {
            listScroll = listVisible - 1;
          }
        }
        if (isDownPressed()) {
          listSelected += 8;
          listScroll++;
          if (listScroll > listVisible - 1) {
            listScroll = 0;
          }
        }
        // Leaving the menu returns true. Every other state returns false except 100.
        if ((isBackPressed()) || (recordStore.isKeyDown(61, difficulty)) || (recordStore.isKeyDown(116, difficulty))) {
          return true;
        }
        if ((isSelectPressed()) || (recordStore.isKeyDown(60, difficulty)) || (recordStore.isKeyDown(118, difficulty))) {
          // Each branch returns to state 10 without a purchase when the item is already owned or
          // capped. The guards match the greyed rows in drawItemMenu.
          if (listScroll == 0) {
            if (inventory.getItemCount(205) > 0) { 
              break;
            }
            menuHeight = findTableIndex(205);
            showDialog("購買氣力", GameData.hints[GameData.pointTable[menuHeight][1]], GameData.names[GameData.pointTable[menuHeight][1]], GameData.pointTable[menuHeight][0], 20, 2);
            listTop = 50;
          } else if (listScroll == 1) {
          	// Level 99 goes straight to the cap message without offering a purchase.
          	if (player.level == 99){listTop = 70;break;}
            listTop = 61;
            // This check runs only when three more levels would pass maxLevel. needRankUp is then
            // the levels still allowed. At zero or below, the cap message is shown instead.
            if (player.level + 3 > maxLevel) {
              int needRankUp = 0;
              int needItem = 0;
              if (player.level + 3 > maxLevel) {
                if (inventory.getItemCount(GameData.pointTable[6][0]) > 0) {
                  break;
                }
                needRankUp = maxLevel - player.level;
                needItem = maxLevel;
              }
              if (needRankUp <= 0) {
              	listTop = 70;
                break;
              }
              thirdName = new StringBuffer().append("距離上限").append(needItem).append("級,只差").append(needRankUp).append("級,是否購買").toString();
              listTop = 60;
              thirdScore = 0;
            }
          } else if (listScroll == 2) {
            if ((player.flagCount + inventory.getItemCount(202)) >= 999) {
              break;
            }
            menuHeight = findTableIndex(202);
            menuItemHeight = 99;
            // The flag amount is clipped so that owned plus held never passes 999. For example,
            // 950 already present gives 49 instead of 99.
            if (player.flagCount + inventory.getItemCount(202) + menuItemHeight > 999) {
              menuItemHeight = 999 - (player.flagCount + inventory.getItemCount(202));
            }
            showDialog("購買令旗", GameData.hints[GameData.pointTable[menuHeight][1]], GameData.names[GameData.pointTable[menuHeight][1]], GameData.pointTable[menuHeight][0], menuItemHeight, 2);
            listTop = 50;
          } else if (listScroll == 3) {
            if (inventory.getItemCount(203) >= 99) {
              break;
            }
            menuItemHeight = 3;
            // Same rule with a cap of 99: holding 97 offers 2 instead of 3.
            if (inventory.getItemCount(203) + 3 > 99) {
              menuItemHeight = 99 - inventory.getItemCount(203);
            }
            menuHeight = findTableIndex(203);
            showDialog("購買隻數", GameData.hints[GameData.pointTable[menuHeight][1]], GameData.names[GameData.pointTable[menuHeight][1]], GameData.pointTable[menuHeight][0], menuItemHeight, 2);
            listTop = 50;
          } else if (listScroll == 4) {
            if ((player.actor.velY & 0x1000000) != 0) {
              break;
            }
            menuHeight = findTableIndex(210);
            showDialog("購買無敵", GameData.hints[GameData.pointTable[menuHeight][1]], GameData.names[GameData.pointTable[menuHeight][1]], GameData.pointTable[menuHeight][0], 1, 4);
            listTop = 50;
          } else if (listScroll == 5) {
            if (inventory.getItemCount(207) > 0) {
              break;
            }
            menuHeight = findTableIndex(207);
            showDialog("購買等級上限", GameData.hints[GameData.pointTable[menuHeight][1]], GameData.names[GameData.pointTable[menuHeight][1]], GameData.pointTable[menuHeight][0], 1, 2);
            listTop = 50;
          } else if (listScroll == 6) {
            if (inventory.getItemCount(206) > 0) {
              break;
            }
            menuHeight = findTableIndex(206);
            showDialog("購買戰陣儲存", GameData.hints[GameData.pointTable[menuHeight][1]], GameData.names[GameData.pointTable[menuHeight][1]], GameData.pointTable[menuHeight][0], 1, 2);
            listTop = 50;
          } else if (listScroll == 7) {
            listTop = 100;
          }
          break;
        }
        break;
      case 31:
        if (updatePayment()) {
          if (autoSave) {
            listTop = 42;
          } else {
            listTop = 10;
          }
        }
        break;
      case 42:
        String levelUpText = "等級已提升!";
        short[] entry;
        // up to three level-ups per purchase, stopping at the level cap
        for (menuHeight = 0; (menuHeight < 3) && ((entry = GameData.readEntryRecord(recordStore, player.characterId, player.level + 1)) != null); menuHeight++) {
          if (player.level >= maxLevel) {
            listTop = 70;
            break;
          }
          // exp is set from the next level's record before advanceLevel, so each pass moves
          // exactly one level.
          player.exp = entry[0] * 10;
          advanceLevel(0);
        }
        battleScreen.show(levelUpText, 0, 0, 0, 0, 0, graphics.stringWidth(levelUpText.toString()) + 24, 48, 20L, 8198);
        listTop = 71;
        break;
      case 50:
        if (updatePayment()) {
          if (autoSave) {
            if (listScroll == 0) { //購買氣力
              player.actor.weaponId = player.actor.shopPrice;
              player.actor.pointsB |= 0x20;
            } else if ((listScroll == 2) || (listScroll == 3)) { //購買令旗//購買隻數
            } else if (listScroll == 4) { //購買無敵
              player.actor.velY |= 0x1000000;
              player.actor.pointsB |= 0x4;
              // The invincibility duration is header[6] times 15. The state then moves to 100, so
              // the menu closes on the next update instead of returning to the list.
              player.invincibleTimer = (short) (GameData.header[6] * 15);
              listTop = 100;
              break;
            } else if (listScroll == 5) { //購買等級上限
              // Buying the cap item raises maxLevel to 99 for every later level-up check.
              maxLevel = 99;
            }
          }
          listTop = 10;
        }
        break;
      case 60:
        if (isLeftPressed()) {
          thirdScore = 0;
        }
        if (isRightPressed()) {
          thirdScore = 1;
        }
        if (isSelectPressed()) {
          if (thirdScore == 0) {
            listTop = 61;
          } else {
            listTop = 10;
          }
        }
        break;
      case 61:
        showDialog("購買角色升級", GameData.hints[GameData.pointTable[3][1]], GameData.names[GameData.pointTable[3][1]], GameData.pointTable[3][0], 1, 4);
        listTop = 31;
        break;
      case 70:
        String reachedMaxLevel = new StringBuffer().append("已到達上限").append(maxLevel).append("級,無法再升級!").toString();
        battleScreen.show(reachedMaxLevel, 0, 0, 0, 0, 0, graphics.stringWidth(reachedMaxLevel.toString()) + 24, 48, 30L, 8198);
        listTop = 71;
        break;
      case 71:
        // This state stays here until the message box sets flag 0x1000000, then returns to the
        // list.
        battleScreen.update();
        if ((battleScreen.flags & 0x1000000) != 0) {
          listTop = 10;
        }
        break;
      case 100:
        return true;
    }
    return false;
  }
  
  private void drawItemMenu() {
    Object obj = null;
    int menuHeight = 0;
    // During payment (states 31 and 50) only the payment screen is drawn, not the list.
    if ((listTop == 31) || (listTop == 50)) {
      drawPayment();
    } else {
      int menuWidth = 0;
      int menuItemHeight = 0;
      int loopTest = 0;
      Object obj2 = null;
      // Each menu row picks its 14-pixel strip from image 99 through this table, so rows and
      // strips need not be in the same order.
      int[] posItems = {0, 1, 2, 3, 6, 7, 8, 9};
      int itemCount = posItems.length;
      int dialogWidth = 144;
      // The box height is rounded to 12-pixel tiles. With 8 rows: 8 * 14 / 12 = 9, plus 2 gives 11
      // tiles, which is 132 pixels.
      int dialogHeight = (itemCount * 14) / 12 + 2;
      dialogHeight *= 12;
      DialogBox.drawFrame((Renderer.width - dialogWidth) / 2, (Renderer.height - dialogHeight) / 2, 12, dialogHeight / 12, 0, 15);
      menuHeight = 70;
      menuItemHeight = 14 * itemCount;
      menuWidth = (Renderer.width - menuHeight) / 2;
      int menuTopItem = (Renderer.height - menuItemHeight) / 2;
      Object obj3 = null;
      Object obj4 = null;
      Image itemEnable = imageBank.getImage(99);
      SpriteImageCache.setColorAdjust(60, 60, 60);
      Image itemDisabled = imageBank.getTintedImage(99, 4);
      Image itemImg = null;
      // Row i matches cursorIndex i in updateMenu2. Row 1 and row 7 are never greyed.
      for (int i = 0; i < itemCount; i++) {
        itemImg = itemEnable;
        if (i == 0) {
          if (inventory.getItemCount(205) > 0) {
            itemImg = itemDisabled;
          }
        } else if (i == 2) {
          if (player.flagCount + inventory.getItemCount(202) >= 999) {
            itemImg = itemDisabled;
          }
        } else if (i == 3) {
          if (inventory.getItemCount(203) >= 99) {
            itemImg = itemDisabled;
          }
        } else if (i == 4) {
          if ((player.actor.velY & 0x1000000) != 0) {
            itemImg = itemDisabled;
          }
        } else if (i == 5) {
          if (inventory.getItemCount(207) > 0) {
            itemImg = itemDisabled;
          }
        } else if ((i == 6) && (inventory.getItemCount(206) > 0)) {
          itemImg = itemDisabled;
        }
        graphics.drawRegion(itemImg, 0, posItems[i] * 14, menuHeight, 14, menuWidth, (menuTopItem + i * 14));
      }
      drawArrow(menuWidth - 6, (menuTopItem + 2) + listScroll * 14, 94);
      if (listOffset == 1) {
        // The listing covers the whole screen and shows every inventory entry, offset by
        // dragStartY.
        graphics.fillRect(0, 0, Renderer.width, Renderer.height, Renderer.rgb(143, 47, 47));
        for (int i = 0; i < inventory.itemCount; i++) {
          String item = new StringBuffer().append(inventory.itemTable[i][0]).append(",total:").append(inventory.itemTable[i][1]).append(",Q:").append(inventory.itemTable[i][2]).toString();
          graphics.drawString(item, 30, 20 + graphics.fontHeight * i + listSelected, 0xffffff, 0);
        }
      }
      if (listTop == 60) {
        int boxW = 180;
        int boxH = 72;
        int boxX = (Renderer.width - boxW) / 2;
        int boxY = (Renderer.height - boxH) / 2;
        // Here 15 by 6 tiles of 12 pixels make the 180 by 72 box centred above.
        DialogBox.drawFrame(boxX, boxY, 15, boxH / 12, 0, 16);
        graphics.drawString(thirdName, (Renderer.width - graphics.stringWidth(thirdName)) / 2, boxY + 12, 0xffffff, 0);
        boxX += 90;
        boxY += 51;
        if (thirdScore == 0) {
          imageBank.drawSpriteAt(2, 23, boxX, boxY, 0);
        } else {
          SpriteImageCache.setColorAdjust(50, 50, 50);
          imageBank.drawSprite(2, 23, boxX, boxY, 0, 4, 0);
        }
        if (thirdScore == 1) {
          imageBank.drawSpriteAt(2, 24, boxX + 30, boxY, 0);
        } else {
          SpriteImageCache.setColorAdjust(50, 50, 50);
          imageBank.drawSprite(2, 24, boxX + 30, boxY, 0, 4, 0);
        }
      }
      battleScreen.draw();
    }
  }
  
  private void spawnSprite(ActorData owner, int srcX, int srcY, int attackType, int targetX, int targetY) {
    ActorStats entry = new ActorStats();
    entry.item = new Sprite();
    entry.data = owner;
    // An attackType with no case builds the entry but never adds it, so the call has no effect.
    switch (attackType) {
      case 10:
      entry.item.animId = srcX;
      entry.item.frame = srcY;
      spriteRenderer.runAct(entry.item);
      entry.index = targetX;
      entry.counter = targetY;
      entry.level = 0;
      entry.mana = 0;
      entry.attack = 99;
      entry.speed = 16384;
      addEffect(entry);
      return;
      case 11:
      entry.item.animId = srcX;
      // Bit 0 of owner.flagI selects between frame srcY and srcY + 1.
      entry.item.frame = srcY + (owner.flagI & 1);
      spriteRenderer.runAct(entry.item);
      entry.index = targetX;
      entry.counter = targetY;
      entry.level = 0;
      entry.mana = 0;
      entry.attack = 99;
      entry.speed = 16384;
      addEffect(entry);
      return;
      case 1:
      entry.item.animId = srcX;
      entry.item.frame = srcY;
      spriteRenderer.runAct(entry.item);
      // scatter the start point at least 20 pixels away from the target
      int randomX = randomInt2(30);
      int randomY = randomInt2(40);
      // After this, the offset is at least 20 away from zero in each axis. A zero roll goes to
      // -20.
      if (randomX > 0)
        randomX += 20;
      else
        randomX -= 20;
      if (randomY > 0)
        randomY += 20;
      else
        randomY -= 20;
      entry.index = targetX + randomX;
      entry.counter = targetY + randomY;
      entry.attack = 3 + 隨機值(6);
      // level and mana hold the offset back to the target, times 8, divided over attack steps. For
      // example, randomX 10 becomes 30, so with attack 5 level is 8 * -30 / 5 = -48.
      entry.level = 8 * (targetX - entry.index) / entry.attack;
      entry.mana = 8 * (targetY - entry.counter) / entry.attack;
      entry.speed = 0;
      addEffect(entry);
      return;
      case 0:
      entry.item.animId = srcX;
      entry.item.frame = srcY;
      spriteRenderer.runAct(entry.item);
      entry.index = targetX;
      entry.counter = targetY;
      entry.level = -14;
      entry.mana = -58;
      entry.attack = 99;
      entry.speed = 16385;
      addEffect(entry);
      return;
      
      case 12:
      entry.item.animId = srcX;
      entry.item.frame = srcY;
      spriteRenderer.runAct(entry.item);
      entry.index = targetX;
      entry.counter = targetY;
      // Bit 0 of owner.flagI sets the sign of level.
      if ((owner.flagI & 1) == 0) {
        entry.level = 4;
      } else {
        entry.level = -4;
      }
      entry.mana = 0;
      entry.attack = 15;
      entry.speed = 1;
      addEffect(entry);
      return;
      case 2:
      entry.item.animId = srcX;
      entry.item.frame = srcY;
      spriteRenderer.runAct(entry.item);
      entry.index = targetX;
      entry.counter = targetY;
      entry.attack = 9;
      entry.level = 0;
      entry.mana = -128;
      entry.mp = -48;
      entry.speed = 0;
      addEffect(entry);
      return;
      // This case never calls spriteRenderer.load, so entry.item stays a fresh Sprite. The start
      // height is raised by the owner's owner height.
      case 13:
      entry.agility = srcX;
      entry.index = targetX;
      entry.counter = targetY - owner.owner.height;
      entry.gold = 0;
      entry.mp = 24;
      entry.level = 0;
      entry.mana = -96;
      entry.experience = 0;
      entry.hp = 0;
      entry.attack = 99;
      entry.speed = 65537;
      addEffect(entry);
    }
  }

  private void setTransition(boolean arg) {
    bgLayerActive = Renderer.width;
    dialogShown = true;
    // paused equals arg only while restoreState or the battle setup below runs. It is forced back
    // to false before returning.
    questDone = arg;
    if (!arg) {
      restoreState();
    }
    if (arg) {
      initBattle();
      inputLocked = true;
      saveHero(0);
    }
    // The mask 0x0DFFFFFE clears bit 0, bit 25 and bits 28 to 31 but keeps bit 24 (0x1000000), so
    // a bought invincibility survives the transition.
    player.actor.velY &= 0xdfffffe;
    questDone = false;
    questState = 0;
    spawnCount = 0;
    spawnTimer = 0;
    spawnX = 0;
    isBusy = false;
  }
}
