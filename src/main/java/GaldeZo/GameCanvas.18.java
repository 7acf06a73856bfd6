package GaldeZo;

import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Image;
import nokia20.FrameCounter;
import nokia20.GraphicsUtil;
import nokia20.ResourceLoader;
import nokia20.SoundManager;

 public final class GameCanvas extends FullCanvas implements Runnable, CommandListener {
  static int delayTicks;

  public static final int screenWidth;

  public static final int screenHeight;

  int affordableCount;

  static final byte[] animDeltaA;

  String message;

  int battleCount;

  static int clipLeft;

  static int clipRight;

  public static String appVersion;

  int scrollX;

  int scrollOffset3;

  int scrollStep;

  int spawnDelay;

  int[] slotOrder;

  int visibleRows;

  int bgOffset;

  int animFrame;

  boolean exitRequested;

  int capacity;

  int[] barWidths;

  int bgLayerActive;

  static SpriteManager spriteRenderer;

  static SoundPlayer fader;

  static ImageStore imageBank;

  static Hitbox actorPool;

  static MessageBox animA;

  static MessageBox camera;

  static int stageIndex;

  static ShopData inventory;

  static GraphicsUtil graphics;

  static SoundManager screenSwitcher;

  static ResourceLoader recordStore;

  static GameData2 player;

  static Sprite[] actors;

  static int actorCount;

  Afterimage[] afterimages;

  static Hitbox[] unitList;

  static int unitCount;

  public static int frameTick;

  public boolean cheatEnabled;

  int cellX;

  int dropTimer;

  int[] rowOffsets;

  int[] colOffsets;

  int activeSlotCount;

  int[] offsetXTable;

  int[] colWidths;

  int[] rowCounts;

  int maxFrames;

  final int[] dirOffsetX;

  final int[] dirOffsetY;

  int blinkTimer;

  static Hitbox[] poolUnits;

  int attackPhase;

  int[] cursorRow;

  int[] hpValues;

  int[] mpValues;

  static int[] animTimers;

  /**
   * Draws one frame of the world: collects the animA and camera sprites and the visible actors,
   * depth-sorts them, draws each with its markers, then the debug boxes.
   */
  private void drawWorld(int offsetX, int offsetY) {
   int[] spriteOffsetX = {0, -14, -20, -33};
   int[] spriteOffsetY = {0, -5, -7, -13};
   int screenOffsetX = offsetX - camera.viewX;
   int screenOffsetY = offsetY - camera.viewY;
   // unitList must have room for every animA and camera sprite plus every actor that passes the
   // filters; the count restarts at zero each frame.
   unitCount = 0;

   if (bgLayerActive > 0)
    for (int i = 0; i < animA.spriteCount && spawnDelay <= 0; ++i) {
     unitList[unitCount] = animA.sprites[i];
     ++unitCount;
    }

   if (cellX > 0)
    for (int i = 0; i < camera.spriteCount && spawnDelay <= 0; ++i) {
     unitList[unitCount] = camera.sprites[i];
     ++unitCount;
    }

   for (int i = actorCount; i > 0; --i) {
    final Sprite sprite;

    // Actors with either of these flag bits are never sorted or drawn.
    if (((sprite = actors[actorCount - i]).flags & 40960)!= 0) continue;

    int screenX = (screenOffsetX + sprite.x);
    int screenY = (screenOffsetY + sprite.y);

    // Only x is clipped; actors off screen in y are still sorted and drawn.
    if (screenX < clipLeft || screenX > clipRight) continue;
    // kind indexes the four-entry offset tables, so a kind above 3 would throw; kind 0 never
    // reaches here.
    if ((sprite.flags & 67)!= 0 && sprite.kind > 0) {
     Image image = imageBank.getImage( sprite.kind + 22);
     int faceX = spriteOffsetX[sprite.kind];
     int faceY = spriteOffsetY[sprite.kind];
     if  ((sprite.flags2 & 268435456)!= 0) graphics.drawImage(image, screenX + faceX, screenOffsetY + sprite.baseY + faceY);
      else graphics.drawImage( image, screenX + faceX, screenY + faceY);
    }

    // All three nested tests must pass for the actor to be listed and drawn.
    if (  (sprite.flags & 268435456) != 0 || (sprite.flags2 & 16777216) != 0 || (sprite.stateFlags & 4) ==  0 || sprite.hitbox.action >= 16 || (player.flagBits & 1) !=  1 )
     if (   (sprite.flags & 33554432) == 0 || (sprite.flags2 & 4) != 0 || (sprite.hitbox.blinkTick & 1) != 1 )
      if ( spawnDelay <= 0 || ( (sprite.flags & 3) != 0  && (sprite.flags2 & 4)  == 0))
      {
       // copy the actor's state into its hitbox so it can be depth-sorted with the rest
       Hitbox hitbox = unitList[unitCount] = sprite.hitbox;
       hitbox.x = sprite.x;
       hitbox.y = sprite.y;
       hitbox.baseY = sprite.baseY;
       hitbox.facing = sprite.frame;
       hitbox.drawMode = sprite.weight;
       hitbox.stateFlags = sprite.stateFlags;
       hitbox.flags = sprite.flags;
       hitbox.flags2 = sprite.flags2;
       hitbox.hp = sprite.hp;
       hitbox.maxHp = sprite.maxHp;
       hitbox.dir = sprite.dir;

       // Clearing bit 0 of flags2 on the hitbox copy turns off the markers drawn under the two
       // flags2 & 1 tests below, while the actor's own flags2 is left as it is.
       if ((sprite.flags2 & 268435456) != 0 || spawnDelay > 0) hitbox.flags2 &= -2;
       if ((sprite.flags & 65536) != 0 && sprite.level > 17) hitbox.flags2 &= -2;
       if ((sprite.flags2 & 32) != 0) {
        hitbox.savedY = sprite.y;
        // The hitbox y is parked at twice the screen height only for the sort below and is put
        // back from savedY before drawing, so the two steps must stay paired.
        hitbox.y = GraphicsUtil.height * 2;
       }

       ++unitCount;
      }
   }

   sortSprites(unitList, unitCount);

   for (int i = unitCount; i > 0; --i) {
    Hitbox hitbox;

    // Restores the y that was parked for sorting; this must come before any position below is
    // computed.
    if (((hitbox = unitList[unitCount - i]).flags2 & 32) != 0) hitbox.y = hitbox.savedY;

    int worldX = hitbox.x + screenOffsetX;
    int worldY = hitbox.y + screenOffsetY;
    int statusAnimY = worldY - 8;

    if ((hitbox.flags2 & 2097152) != 0) hitbox.effectId = 1012;

    if ((hitbox.stateFlags & 32) != 0 ) {
     if ((hitbox.flags2 & 268435456) !=0) drawStatusIcon(worldX + hitbox.headOffsetX, screenOffsetY + hitbox.baseY - 6 + hitbox.headOffsetY); else
      if ((hitbox.flags & 65536) == 0) drawStatusIcon(worldX + hitbox.headOffsetX, worldY + hitbox.headOffsetY);
    }

    // Drawn before the sprite so it sits behind it. frameTick & 2 is 0 or 2, so the marker
    // alternates, e.g. frames 5 and 7.
    if ((hitbox.flags & 195) != 0 && (hitbox.flags2 & 1) != 0 ) {
     if ((hitbox.flags & 192) == 0 && (hitbox.flags2 & 8) == 0 && (hitbox.stateFlags & 16) == 0) {
      if ((hitbox.flags & 33619968) != 0) {
       imageBank.drawFrame(54, 9 + (frameTick & 2), worldX + 0, statusAnimY, 0);
      } else {
       imageBank.drawFrame(54, 5 + (frameTick & 2), worldX + 0, statusAnimY, 0);
      }
     } else if (hitbox.dir != 2 && hitbox.dir != 5 && (hitbox.flags2 & 8) == 0) {
      imageBank.drawFrame(54, 9 + (frameTick & 2), worldX + 0, statusAnimY, 0);
     } else {
      imageBank.drawFrame(54, 13 + (frameTick & 2), worldX + 0, statusAnimY, 0);
     }
    }

    if ((hitbox.flags2 & 67108864) != 0) {
     imageBank.drawFrame(1, 53 + frameTick % 3, worldX, worldY, 0);
    }

    if ((hitbox.flags2 & 64) != 0) drawSprite(hitbox, worldX, worldY, 8, 1);
    else drawSprite(hitbox, worldX, worldY, 0, hitbox.drawMode);

    if ((hitbox.flags & 8388608) != 0 && (hitbox.flags2 & 6) == 0 && (hitbox.flags & 13) == 0) {
     drawBar(worldX - 16, worldY - 40, hitbox.hp, hitbox.maxHp);
    }

    // These frames are one lower than the block drawn before the sprite (4, 8, 12 against 5, 9,
    // 13) and are layered on top of it.
    if ((hitbox.flags & 195) != 0) {
     if ((hitbox.flags2 & 1) != 0) {
      if ((hitbox.flags & 192) == 0 && (hitbox.flags2 & 8) == 0 && (hitbox.stateFlags & 16) == 0) {
       if ((hitbox.flags2 & 8) != 0) {
        imageBank.drawFrame(54, 12 + (frameTick & 2), worldX + 0, statusAnimY, 0);
       } else if ((hitbox.flags & 33619968) != 0) {
        imageBank.drawFrame(54, 8 + (frameTick & 2), worldX + 0, statusAnimY, 0);
       } else {
        imageBank.drawFrame(54, 4 + (frameTick & 2), worldX + 0, statusAnimY, 0);
       }
      } else if (hitbox.dir != 2 && hitbox.dir != 5 && (hitbox.flags2 & 8) == 0) {
       imageBank.drawFrame(54, 8 + (frameTick & 2), worldX + 0, statusAnimY, 0);
      } else {
       imageBank.drawFrame(54, 12 + (frameTick & 2), worldX + 0, statusAnimY, 0);
      }
     }

     if ((hitbox.flags & 64) != 0 && (hitbox.flags & 4194304) == 0) {
      // (frameTick & 2) >> 1 is 0 or 1, so this alternates frames 2 and 3, placed 32 pixels to the
      // side chosen by bit 0 of facing.
      if ((hitbox.facing & 1) == 0) imageBank.drawFrame(7, 2 + ((frameTick & 2) >> 1), worldX - 32, worldY, 0); else
       imageBank.drawFrame(7, 2 + ((frameTick & 2) >> 1), worldX + 32, worldY, 0);
     }

     if (( hitbox.flags2 & 33554432) != 0) {
      drawNumberAligned(worldX + 10, worldY + player.iconOffsetY[0] - 8, player.bonusCount, 2, 2);
      imageBank.drawFrame(2, 11, worldX + 10, worldY + player.iconOffsetY[0] - 8, 0);
     }

     if (( hitbox.flags2 & 16777216) != 0) {
      int dropOffsetX = 0;
      int dropOffsetY = 0;

      if ((hitbox.stateFlags & 16) != 0) {
       dropOffsetY = -20;
       if ( hitbox.dir == 2 || hitbox.dir == 5){
        if ( hitbox.facing == 0)dropOffsetX = 11;
         else dropOffsetX = -11;
        dropOffsetY = -40;
       }
      }
      drawSpriteAt(actorPool, worldX + dropOffsetX, worldY + dropOffsetY);
      drawNumberAligned(worldX + 8 + dropOffsetX, worldY - 60 + dropOffsetY, player.flagBits / 15, 2, 2);
     }
    }

    // Bits 16 to 19 of stateFlags hold an effect type of 0 to 15; only types 1 to 5 draw anything,
    // and type 2 is never mirrored.
    if ((hitbox.stateFlags & 983040) != 0) {
     int effectTopY = hitbox.y + screenOffsetY + hitbox.headOffsetY;
     int effectY = effectTopY - hitbox.height - 15;
     int effectType = (hitbox.stateFlags & 983040) >> 16;
     int effectX = hitbox.x + screenOffsetX - 22;
     int animFrameIndex = 0;

     if ((hitbox.facing & 1) == 1 && effectType != 2) {
      effectX = hitbox.x + screenOffsetX + 22;
      animFrameIndex = 2;
     }

     if (effectType == 1) {
      imageBank.drawFrame(6, 6 + ((frameTick & 2) >> 1), effectX, effectY, animFrameIndex);
     } else {
      if (effectType == 2) {
       imageBank.drawFrame(6, 4 + ((frameTick & 2) >> 1), effectX, effectY, 0);
      } else {
       if (effectType == 3) {
        imageBank.drawFrame(6, (frameTick >> 1) % 3, effectX, effectY, animFrameIndex);
       } else {
        if (effectType == 4) {
         imageBank.drawFrame(6, 8 + ((frameTick & 2) >> 1), effectX, effectY, animFrameIndex);
        } else {
         if (effectType == 5) imageBank.drawFrame(6, 10 + ((frameTick & 2) >> 1), effectX, effectY, animFrameIndex);
        }
       }
      }
     }
    }
    // Clearing each slot after drawing leaves unitList holding no hitbox references between
    // frames.
    unitList[unitCount - i] = null;
   }

   // debug overlay: collision boxes and AI ids
   if (!GameData.debugMode || GameData.settings[2] != 1) return;
   for (int i = actorCount; i > 0; --i) {
    final Sprite sprite;

    if (((sprite = actors[actorCount - i]).flags & 32768) != 0 || (sprite.stateFlags & 1) != 0) continue;

    int unitBaseX = (screenOffsetX + sprite.x);
    int unitBaseY = (screenOffsetY + sprite.y);

    if (unitBaseX < clipLeft || unitBaseX > clipRight) continue;

    int hurtBoxX1 = (unitBaseX + sprite.hurtX1);
    int hurtBoxY1 = (unitBaseY + sprite.hurtY1);
    int hurtBoxX2 = (unitBaseX + sprite.hurtX2);
    int hurtBoxY2 = (unitBaseY + sprite.hurtY2);

    graphics.drawRect(hurtBoxX1, hurtBoxY1, hurtBoxX2, hurtBoxY2, 65280);
    String strID = new StringBuffer().append("AI:").append(sprite.id).toString();
    graphics.drawString(strID, unitBaseX, unitBaseY, 16711680, 0);

    hurtBoxX1 = (unitBaseX + sprite.atkX1);
    hurtBoxY1 = (unitBaseY + sprite.atkY1);
    hurtBoxX2 = (unitBaseX + sprite.atkX2);
    hurtBoxY2 = (unitBaseY + sprite.atkY2);

    graphics.drawRect(hurtBoxX1, hurtBoxY1, hurtBoxX2, hurtBoxY2, 16711680);
    //AI范围框
    hurtBoxX1 = (unitBaseX + sprite.rangeX1);
    hurtBoxY1 = (unitBaseY + sprite.rangeY1);
    hurtBoxX2 = (unitBaseX + sprite.rangeX2);
    hurtBoxY2 = (unitBaseY + sprite.rangeY2);

    graphics.drawRect(hurtBoxX1, hurtBoxY1, hurtBoxX2, hurtBoxY2, 8355839);
   }
  }

  private void drawStatusIcon(int x, int y) {
   byte frame = 0;
   if (player.activeUnit == null) return;
   if (player.activeUnit != null) frame = player.activeUnit.frame;
   poolUnits[1].animId = 181;
   poolUnits[1].action = 2 + frame;
   spriteRenderer.draw( poolUnits[1]);

   if (( player.activeUnit.flags2 & 0x10000) != 0) poolUnits[1].effectId = 356;
   drawSpriteAt( poolUnits[1], x, y - 23);
  }

  private void drawUnitGauge(Sprite unit, int x, int y) {
   if (unit == null) return;
   if ((unit.flags & 2) != 0) {
    int index = 0;
    // The frame grows 2 pixels per full 100 of maxHp, e.g. maxHp 500 gives 46 and an inner bar of
    // 44.
    int width = 36 + (unit.maxHp / 100 << 1);
    graphics.fillRect(x, y - 10, width, 6, 1, 1, 16777215);
    width -= 2;
    graphics.fillRect(x + 1, y + 1 - 10, width, 4, 1, 1, 0);
    // The +1 on both sides keeps a maxHp of 0 from dividing by zero; hp 250 of 500 on a 44-pixel
    // bar fills 251 * 44 / 501 = 22.
    graphics.fillRect(x + 1, y + 1 - 10, (unit.hp + 1) * width / (unit.maxHp + 1), 4, 1, 1, 16711680);
   } else {
    drawColoredBar(unit.hp, unit.maxHp, 60, 100, x, y);

    // Drawing this gauge writes mp back to maxMp whenever either switch is on.
    if (cheatEnabled) unit.mp = unit.maxMp;
    if (GameData.debugMode) unit.mp = unit.maxMp;
    drawSlider(unit.mp, unit.maxMp, 60, 88, x, y + 9);
   }
  }

  /**
   * player.activeUnit is read without a null check, so it must be set before this panel is drawn.
   */
  private void drawPartyPanel(int x, int y) {
   DialogBox.drawBox(x, y, 14, 9, 0, 15);
   imageBank.drawFrame(61, 0, x + 9 + 24, y + 50, 0);
   imageBank.drawFrame(2, 6, x + 15, y + 50, 0);
   imageBank.drawFrame(2, 12, x + 40, y + 66, 0);
   drawNumberAligned(x + 36, y + 67, player.gold, 0, 2);
   drawNumber(x + 25, y + 86, 0, 0, 4);
   drawNumber(x + 94, y + 86, 0, 0, 4);
   imageBank.drawFrame(2, 13, x + 21, y + 84, 0);
   drawNumber(x + 52, y + 86, 12, 0, 4);
   drawNumberAt(x + 66, y + 86, player.winCount, 0);
   imageBank.drawFrame(2, 14, x + 90, y + 84, 0);
   drawNumber(x + 122, y + 86, 12, 0, 4);
   drawNumberAt(x + 136, y + 86, player.lossCount, 0);

   int offsetY = 4;
   int blockH = 14;

   for (int iBlock = 0; iBlock < 4; ++iBlock) imageBank.drawFrame(2, 7 + iBlock, x + 58, y + offsetY + iBlock * blockH, 0);

   drawHealthBar( player.activeUnit.maxHp, 500, 50, 50, x + 73, y + 8, GraphicsUtil.rgb(255, 204, 0));
   drawHealthBar( player.activeUnit.maxMp, 500, 50, 50, x + 73, y + 8 + blockH, GraphicsUtil.rgb(0, 199, 47));
   drawHealthBar( player.activeUnit.attack, 200, 50, 50, x + 73, y + 8 + blockH * 2, GraphicsUtil.rgb(239, 0, 0));
   drawHealthBar( player.activeUnit.defense, 200, 50, 50, x + 73, y + 8 + blockH * 3, GraphicsUtil.rgb(7, 76, 202));

   drawNumberAligned(x + 156, y + 8, player.activeUnit.maxHp, 3, 2);
   drawNumberAligned(x + 156, y + 8 + blockH, player.activeUnit.maxMp, 3, 2);
   drawNumberAligned(x + 156, y + 8 + blockH * 2, player.activeUnit.attack, 3, 2);
   drawNumberAligned(x + 156, y + 8 + blockH * 3, player.activeUnit.defense, 3, 2);
   Image img = imageBank.getImage(117);
   // (frameTick & 6) >> 1 cycles 0 to 3.
   graphics.drawImageRegion(img, (frameTick & 6) >> 1, 13, 14, x + 90, y + 68);

   imageBank.drawFrame(2, 11, x + 149, y + 71, 0);
   drawNumberAligned(x + 145, y + 71, player.stockCount + inventory.count, 2, 2);
  }

  private static void drawDualIcons(int offsetX, int offsetY, int faceOffsetX) {
   int frame = 0;
   Image image = imageBank.getImage( 9);

   // This writes back to the shared counter, wrapping it to 0..7 for every other reader too.
   frame =  FrameCounter.count &= 7;

   graphics.drawImage( image, offsetX - 10 + (frame >> 2), offsetY);

   Image image2 = imageBank.getImage(10);

   // ~frame >> 2 is -1 for frames 0..3 and -2 for 4..7 while frame >> 2 is 0 then 1, so the two
   // images shift in opposite directions; frame 5 gives +1 and -2.
   graphics.drawImage( image2, offsetX - 10 + (~frame >> 2) + faceOffsetX, offsetY);
  }

  private void drawAfterimages(Hitbox unit, int offsetX, int offsetY, int alpha) {
   int index = 0;
   int x =  offsetX - camera.viewX;
   int y =  offsetY - camera.viewY;
   int works =  x;
   int worky =  y;

   // Scans all 128 slots, so afterimages must have at least that many entries; empty slots and
   // other owners' ghosts are skipped.
   for (int i =  127; i >= 0; i--)  {
    Afterimage ai;
    if ((ai =  afterimages[i]) == null || ai.owner !=  unit) continue;
    int imageX =  ai.offsetX + works;
    int imageY =  ai.offsetY + worky;
    ai.sprite.frameTimer =  0;
    if ((ai.flags  & 1) != 0) drawSprite(ai.sprite, imageX, imageY, 1, 4);
    else drawSprite(ai.sprite, imageX, imageY, 0, alpha);
   }
  }

  private void updateCursor() {
   // Selection wraps at both ends of 0..activeSlotCount-1; pressing both directions in one tick
   // leaves it unchanged.
   if (isLeftPressed() || isUpPressed()) {
    player.selectedSlot--;
    if (player.selectedSlot < 0) player.selectedSlot = activeSlotCount - 1;
   }
   if (isRightPressed() || isDownPressed()) {
    player.selectedSlot++;
    if (player.selectedSlot > activeSlotCount - 1) player.selectedSlot = 0;
   }

   if (recordStore.isKeyDown(113) || recordStore.isKeyDown(117) || recordStore.isKeyDown(58) || recordStore.isKeyDown(59)) {
    // A slot with bit 0 of rowCounts set cannot be confirmed; drawSlotRow marks the same slots
    // with image 22.
    if ((rowCounts[player.selectedSlot] & 1) != 0) return;
    dropTimer = 25;
    delayTicks = 51;
   } else if (recordStore.isKeyDown(115) || recordStore.isKeyDown(99) || recordStore.isKeyDown(57)) {
    buildSlotList(8, 0);
    delayTicks = 20;
   }
  }

  /**
   * Step machine driven by dropTimer; it returns true only on the calls that handle states 33 and
   * 100, and states it does not list, such as 20 and 25, do nothing here.
   */
  private boolean updateDropPhase() {
   if (!player.dropActive)  return false;

   int offset = 0;
   int spacing = 0;
   boolean phaseReady = false;

   switch (dropTimer) {
   case 0: {
    player.dropStep = 0;
    dropTimer = 10;
    return phaseReady;
   }
   case 10: {
    int i = 0;
    int completedCount = 0;
    for (i = 0; i < 8; ++i){
     // Each offset moves 8 toward zero per call and clamps, e.g. 20, 12, 4, 0; the step ends only
     // once all eight pairs are zero, so both arrays need at least eight entries.
     if (offsetXTable[i] ==  0 && colWidths[i] ==  0) {
      completedCount++;
      continue;
     }

     if (offsetXTable[i] > 0) {
      offsetXTable[i] -=  8;
      if (offsetXTable[i] <= 0) offsetXTable[i] =  0;
     } else if (offsetXTable[i] < 0) {
      offsetXTable[i] +=  8;
      if (offsetXTable[i] >= 0) offsetXTable[i] =  0;
     }

     if (colWidths[i] > 0) {
      colWidths[i] -=  8;
      if (colWidths[i] <= 0) colWidths[i] =  0;
     } else if (colWidths[i] < 0) {
      colWidths[i] +=  8;
      if (colWidths[i] >= 0) colWidths[i] =  0;
     }
    }

    if (completedCount >=  8) dropTimer =  20;

    return phaseReady;
   }
   case 30: {
    dropTimer =  31;
    return phaseReady;
   }
   case  31: {
    attackPhase =  12;
    dropTimer =  32;
    return phaseReady;
   }
   case  32: {
    if (tickDelay()) return phaseReady;
    dropTimer =  33;
    return phaseReady;
   }
   case  33: {
    spawnDelay =  0;
    dropTimer =  80;
    phaseReady = true;
    return phaseReady;
   }
   case 80: {
    // From 0 this reaches the cap of 30 in two calls.
    maxFrames += 15;
    if (maxFrames >=  30) {
     maxFrames =  30;
     dropTimer =  100;
    }
    return phaseReady;
   }
  case  100: {
    player.dropActive = false;
    dropTimer =  0;
    delayTicks =  20;
    phaseReady = true;
    return phaseReady;
   }
   default: return phaseReady;
   }
  }

  private void drawSlotRow() {
   if ( dropTimer <= 0) return;

   int offsetX = 0;
   int offsetY = 0;

   // States 31 and 33 draw the fixed banner frame and 32 adds the selected slot's rowOffsets
   // value; other states from 30 to 49 draw nothing, as do 21 to 29 and 50 up.
   if ( dropTimer >= 30 &&  dropTimer < 50) {
    int x = (GraphicsUtil.width - 89 - 15) / 2;
    int y = (GraphicsUtil.height - 41) / 2;

    if ( dropTimer == 31 ||  dropTimer == 33) imageBank.drawFrame(51, 13, x, y, 0); else {
     if ( dropTimer != 32) return;
     offsetX = rowOffsets[player.selectedSlot];
     imageBank.drawFrame(51, 13 + offsetX, x, y, 0);
    }
   } else {
    if ( dropTimer > 20) return;
    int viewX =  0 -  camera.viewX;
    int viewY =  0 -  camera.viewY;
    int baseX =  viewX +  player.activeUnit.x;
    int baseY =  viewY +  player.activeUnit.y + 0;
    baseX -= 9;
    short[] frameForActive = GameData.faceFrames;
    int index = player.selectedSlot;

    for (int i =  0; i < activeSlotCount; i++) {
     int x =  dirOffsetX[ i] + baseX +  offsetXTable[ i];
     int y =  dirOffsetY[ i] + baseY + colWidths[ i];
     int faceIdx =  GameData.unitTable[player.slotIds[ i]][7];
     int frame =  frameForActive[faceIdx * 3] - 1;

     if (index ==  i) {
      imageBank.drawFrame(4, frame, x, y, 0);
      poolUnits[2].animId =  181;
      poolUnits[2].action =  6;
      spriteRenderer.draw( poolUnits[2]);
      drawSpriteAt( poolUnits[2], x - 6, y - 6);
     } else {
      // Unselected slots are drawn darkened; only the selected one gets the cursor sprite.
      ImageStore.setTint(50, 50, 50);
      imageBank.drawFrameTinted(4, frame, x, y, 0, 4, 0);
     }

     drawNumberAligned(x + 20, y + 10, colOffsets[ i], 3, 2);
     if ((rowCounts[ i] & 1) != 0)  {
      Image image =  imageBank.getImage( 22);
      graphics.drawImage( image, x, y);
     }
    }
   }
  }

  /**
   * Sorts the first seven entries ascending by mp with gaps 3 then 1, swapping all three arrays
   * together so each row stays aligned; equal mp values may change order.
   */
  private void sortSlotsByMp() {
   final int count = 7;
   int index = 0;
   int gap = 3;

   // shell sort of the three parallel arrays, keyed by mpValues
   while (gap > 0) {
    for (int i = 0; i < gap; ++i) {
     for (int j = i + gap; j < count; j += gap) {
      for (int k = j - gap; k >= i && mpValues[k] > mpValues[k + gap]; k -= gap) {
       index = cursorRow[k];
       cursorRow[k] = cursorRow[k + gap];
       cursorRow[k + gap] = index;
       index = hpValues[k];
       hpValues[k] = hpValues[k + gap];
       hpValues[k + gap] = index;
       index = mpValues[k];
       mpValues[k] = mpValues[k + gap];
       mpValues[k + gap] = index;
      }
     }
    }
    gap >>= 1;
   }
  }
 
  /**
   * Step machine driven by blinkTimer; it returns true only on the call that handles state 100,
   * which moves on to 110, a state this method ignores.
   */
  private boolean updateBlinkPhase() {
   switch (blinkTimer) {
   case 0: {
    fader.play(14);
    blinkTimer = 15;
    return false;
   }
   case 15: {
    // Advances only on a call where fader.isPlaying() returns true; a positive entry in column 1
    // of the stage row takes the longer path through states 20 to 25.
    if (fader.isPlaying()) {
     if (GameData.stageTable[stageIndex][1] > 0) {
      player.eventId = GameData.stageTable[stageIndex][1];
      animTimers[0] = 0;
      blinkTimer = 20;
      return false;
     }
     blinkTimer = 100;
    }
    return false;
   }
   case 20: {
    // Rises by 3 to a cap of 20 in seven calls: 3, 6, ..., 18, then 21 clamped.
    animTimers[0] += 3;
    if (animTimers[0] >= 20) {
     animTimers[0] = 20;
     blinkTimer = 21;
     attackPhase = 20;
    }
    return false;
   }
   case 21: {
    if (tickDelay()) return false;
    blinkTimer = 22;
    return false;
   }
   case 22: {
    // Falls by 3 from 20 and clamps at 0 after seven calls.
    animTimers[0] -= 3;
    if (animTimers[0] <= 0) {
     animTimers[0] = 0;
     blinkTimer = 25;
    }
    return false;
   }
   case 25: {
    blinkTimer = 100;
    return false;
   }
   case 30: {
    boolean allowed = canProceed();
    fader.play(14);
    blinkTimer = 31;
    return false;
   }
   case 31: {
    // States 31 and 32 play the two fader cues in turn before rejoining state 15.
    if (fader.isPlaying() && canProceed()) {
     fader.play(15);
     blinkTimer = 32;
    }
    return false;
   }
   case 32: {
    if (fader.isPlaying()) {
     fader.play(14);
     blinkTimer = 15;
    }
    return false;
   }
   case 100: {
    blinkTimer = 110;
    screenSwitcher.play(11, 0);
    // Talk starts only when column 9 of the stage row is positive.
    if (GameData.stageTable[stageIndex][9] > 0) startTalk(player.activeUnit, GameData.stageTable[stageIndex][9]);
    return true;
   }
   default: return false;
   }
  }
 }
