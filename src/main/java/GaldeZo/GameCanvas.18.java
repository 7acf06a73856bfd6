package GaldeZo;

import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Image;
import nokia20.Ticker;
import nokia20.Renderer;
import nokia20.ResourceLoader;
import nokia20.SoundManager;

 public final class GameCanvas extends FullCanvas implements Runnable, CommandListener {
  static int delayTicks;

  public static final int COLOR_RED;

  public static final int COLOR_GOLD;

  int hitCount;

  static final byte[] bounceOffsets;

  String messageText;

  int textLine;

  static int keyState;

  static int prevKeyState;

  public static String appVersion;

  int questState;

  int spawnInterval;

  int spawnTimer;

  int shakeY;

  int[] eventQueue;

  int eventCount;

  int eventCurrent;

  int trapState;

  boolean trapActive;

  int bossPhase;

  int[] orbX;

  int starCount;

  static ActScript spriteRenderer;

  static Transition fader;

  static SpriteImageCache imageBank;

  static Sprite cursorSprite;

  static AnimTable animA;

  static AnimTable camera;

  static int statusTimer;

  static StoreBilling inventory;

  static Renderer graphics;

  static SoundManager screenSwitcher;

  static ResourceLoader recordStore;

  static Hero player;

  static ActorData[] actors;

  static int actorCount;

  Shot[] shots;

  static Sprite[] sprites;

  static int spriteCount;

  public static int score;

  public boolean stageClear;

  int levelUpTimer;

  int shopIndex;

  int[] shopX;

  int[] shopY;

  int shopSize;

  int[] shopItems;

  int[] shopPrices;

  int[] shopStock;

  int shopTimer;

  final int[] ringOffsetX;

  final int[] ringOffsetY;

  int partyTimer;

  static Sprite[] poolUnits;

  int poolCount;

  int[] petState;

  int[] petY;

  int[] petTimer;

  static int[] rankScores;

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
   spriteCount = 0;

   if (starCount > 0)
    for (int i = 0; i < animA.spriteCount && shakeY <= 0; ++i) {
     sprites[spriteCount] = animA.sprites[i];
     ++spriteCount;
    }

   if (levelUpTimer > 0)
    for (int i = 0; i < camera.spriteCount && shakeY <= 0; ++i) {
     sprites[spriteCount] = camera.sprites[i];
     ++spriteCount;
    }

   for (int i = actorCount; i > 0; --i) {
    final ActorData sprite;

    // Actors with either of these flag bits are never sorted or drawn.
    if (((sprite = actors[actorCount - i]).velX & 40960)!= 0) continue;

    int screenX = (screenOffsetX + sprite.valueC);
    int screenY = (screenOffsetY + sprite.valueD);

    // Only x is clipped; actors off screen in y are still sorted and drawn.
    if (screenX < keyState || screenX > prevKeyState) continue;
    // kind indexes the four-entry offset tables, so a kind above 3 would throw; kind 0 never
    // reaches here.
    if ((sprite.velX & 67)!= 0 && sprite.kind > 0) {
     Image image = imageBank.getImage( sprite.kind + 22);
     int faceX = spriteOffsetX[sprite.kind];
     int faceY = spriteOffsetY[sprite.kind];
     if  ((sprite.velY & 268435456)!= 0) graphics.drawImage(image, screenX + faceX, screenOffsetY + sprite.timer + faceY);
      else graphics.drawImage( image, screenX + faceX, screenY + faceY);
    }

    // All three nested tests must pass for the actor to be listed and drawn.
    if (  (sprite.velX & 268435456) != 0 || (sprite.velY & 16777216) != 0 || (sprite.pointsB & 4) ==  0 || sprite.owner.frame >= 16 || (player.invincibleTimer & 1) !=  1 )
     if (   (sprite.velX & 33554432) == 0 || (sprite.velY & 4) != 0 || (sprite.owner.blinkTick & 1) != 1 )
      if ( shakeY <= 0 || ( (sprite.velX & 3) != 0  && (sprite.velY & 4)  == 0))
      {
       // copy the actor's state into its hitbox so it can be depth-sorted with the rest
       Sprite hitbox = sprites[spriteCount] = sprite.owner;
       hitbox.x = sprite.valueC;
       hitbox.y = sprite.valueD;
       hitbox.baseY = sprite.timer;
       hitbox.facing = sprite.flagI;
       hitbox.drawMode = sprite.weight;
       hitbox.stateFlags = sprite.pointsB;
       hitbox.actorFlags = sprite.velX;
       hitbox.flags2 = sprite.velY;
       hitbox.hp = sprite.startY;
       hitbox.maxHp = sprite.sellPrice;
       hitbox.dir = sprite.turnOrder;

       // Clearing bit 0 of flags2 on the hitbox copy turns off the markers drawn under the two
       // flags2 & 1 tests below, while the actor's own flags2 is left as it is.
       if ((sprite.velY & 268435456) != 0 || shakeY > 0) hitbox.flags2 &= -2;
       if ((sprite.velX & 65536) != 0 && sprite.startX > 17) hitbox.flags2 &= -2;
       if ((sprite.velY & 32) != 0) {
        hitbox.savedY = sprite.valueD;
        // The hitbox y is parked at twice the screen height only for the sort below and is put
        // back from savedY before drawing, so the two steps must stay paired.
        hitbox.y = Renderer.height * 2;
       }

       ++spriteCount;
      }
   }

   sortSprites(sprites, spriteCount);

   for (int i = spriteCount; i > 0; --i) {
    Sprite hitbox;

    // Restores the y that was parked for sorting; this must come before any position below is
    // computed.
    if (((hitbox = sprites[spriteCount - i]).flags2 & 32) != 0) hitbox.y = hitbox.savedY;

    int worldX = hitbox.x + screenOffsetX;
    int worldY = hitbox.y + screenOffsetY;
    int statusAnimY = worldY - 8;

    if ((hitbox.flags2 & 2097152) != 0) hitbox.imageId = 1012;

    if ((hitbox.stateFlags & 32) != 0 ) {
     if ((hitbox.flags2 & 268435456) !=0) drawStatusIcon(worldX + hitbox.offsetX, screenOffsetY + hitbox.baseY - 6 + hitbox.offsetY); else
      if ((hitbox.actorFlags & 65536) == 0) drawStatusIcon(worldX + hitbox.offsetX, worldY + hitbox.offsetY);
    }

    // Drawn before the sprite so it sits behind it. frameTick & 2 is 0 or 2, so the marker
    // alternates, e.g. frames 5 and 7.
    if ((hitbox.actorFlags & 195) != 0 && (hitbox.flags2 & 1) != 0 ) {
     if ((hitbox.actorFlags & 192) == 0 && (hitbox.flags2 & 8) == 0 && (hitbox.stateFlags & 16) == 0) {
      if ((hitbox.actorFlags & 33619968) != 0) {
       imageBank.drawSpriteAt(54, 9 + (score & 2), worldX + 0, statusAnimY, 0);
      } else {
       imageBank.drawSpriteAt(54, 5 + (score & 2), worldX + 0, statusAnimY, 0);
      }
     } else if (hitbox.dir != 2 && hitbox.dir != 5 && (hitbox.flags2 & 8) == 0) {
      imageBank.drawSpriteAt(54, 9 + (score & 2), worldX + 0, statusAnimY, 0);
     } else {
      imageBank.drawSpriteAt(54, 13 + (score & 2), worldX + 0, statusAnimY, 0);
     }
    }

    if ((hitbox.flags2 & 67108864) != 0) {
     imageBank.drawSpriteAt(1, 53 + score % 3, worldX, worldY, 0);
    }

    if ((hitbox.flags2 & 64) != 0) drawSprite(hitbox, worldX, worldY, 8, 1);
    else drawSprite(hitbox, worldX, worldY, 0, hitbox.drawMode);

    if ((hitbox.actorFlags & 8388608) != 0 && (hitbox.flags2 & 6) == 0 && (hitbox.actorFlags & 13) == 0) {
     drawHpBar(worldX - 16, worldY - 40, hitbox.hp, hitbox.maxHp);
    }

    // These frames are one lower than the block drawn before the sprite (4, 8, 12 against 5, 9,
    // 13) and are layered on top of it.
    if ((hitbox.actorFlags & 195) != 0) {
     if ((hitbox.flags2 & 1) != 0) {
      if ((hitbox.actorFlags & 192) == 0 && (hitbox.flags2 & 8) == 0 && (hitbox.stateFlags & 16) == 0) {
       if ((hitbox.flags2 & 8) != 0) {
        imageBank.drawSpriteAt(54, 12 + (score & 2), worldX + 0, statusAnimY, 0);
       } else if ((hitbox.actorFlags & 33619968) != 0) {
        imageBank.drawSpriteAt(54, 8 + (score & 2), worldX + 0, statusAnimY, 0);
       } else {
        imageBank.drawSpriteAt(54, 4 + (score & 2), worldX + 0, statusAnimY, 0);
       }
      } else if (hitbox.dir != 2 && hitbox.dir != 5 && (hitbox.flags2 & 8) == 0) {
       imageBank.drawSpriteAt(54, 8 + (score & 2), worldX + 0, statusAnimY, 0);
      } else {
       imageBank.drawSpriteAt(54, 12 + (score & 2), worldX + 0, statusAnimY, 0);
      }
     }

     if ((hitbox.actorFlags & 64) != 0 && (hitbox.actorFlags & 4194304) == 0) {
      // (frameTick & 2) >> 1 is 0 or 1, so this alternates frames 2 and 3, placed 32 pixels to the
      // side chosen by bit 0 of facing.
      if ((hitbox.facing & 1) == 0) imageBank.drawSpriteAt(7, 2 + ((score & 2) >> 1), worldX - 32, worldY, 0); else
       imageBank.drawSpriteAt(7, 2 + ((score & 2) >> 1), worldX + 32, worldY, 0);
     }

     if (( hitbox.flags2 & 33554432) != 0) {
      drawNumberAligned(worldX + 10, worldY + player.iconOffsetY[0] - 8, player.goldPopupAmount, 2, 2);
      imageBank.drawSpriteAt(2, 11, worldX + 10, worldY + player.iconOffsetY[0] - 8, 0);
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
      drawSpriteAt(cursorSprite, worldX + dropOffsetX, worldY + dropOffsetY);
      drawNumberAligned(worldX + 8 + dropOffsetX, worldY - 60 + dropOffsetY, player.invincibleTimer / 15, 2, 2);
     }
    }

    // Bits 16 to 19 of stateFlags hold an effect type of 0 to 15; only types 1 to 5 draw anything,
    // and type 2 is never mirrored.
    if ((hitbox.stateFlags & 983040) != 0) {
     int effectTopY = hitbox.y + screenOffsetY + hitbox.offsetY;
     int effectY = effectTopY - hitbox.height - 15;
     int effectType = (hitbox.stateFlags & 983040) >> 16;
     int effectX = hitbox.x + screenOffsetX - 22;
     int animFrameIndex = 0;

     if ((hitbox.facing & 1) == 1 && effectType != 2) {
      effectX = hitbox.x + screenOffsetX + 22;
      animFrameIndex = 2;
     }

     if (effectType == 1) {
      imageBank.drawSpriteAt(6, 6 + ((score & 2) >> 1), effectX, effectY, animFrameIndex);
     } else {
      if (effectType == 2) {
       imageBank.drawSpriteAt(6, 4 + ((score & 2) >> 1), effectX, effectY, 0);
      } else {
       if (effectType == 3) {
        imageBank.drawSpriteAt(6, (score >> 1) % 3, effectX, effectY, animFrameIndex);
       } else {
        if (effectType == 4) {
         imageBank.drawSpriteAt(6, 8 + ((score & 2) >> 1), effectX, effectY, animFrameIndex);
        } else {
         if (effectType == 5) imageBank.drawSpriteAt(6, 10 + ((score & 2) >> 1), effectX, effectY, animFrameIndex);
        }
       }
      }
     }
    }
    // Clearing each slot after drawing leaves unitList holding no hitbox references between
    // frames.
    sprites[spriteCount - i] = null;
   }

   // debug overlay: collision boxes and AI ids
   if (!GameData.flag || GameData.header[2] != 1) return;
   for (int i = actorCount; i > 0; --i) {
    final ActorData sprite;

    if (((sprite = actors[actorCount - i]).velX & 32768) != 0 || (sprite.pointsB & 1) != 0) continue;

    int unitBaseX = (screenOffsetX + sprite.valueC);
    int unitBaseY = (screenOffsetY + sprite.valueD);

    if (unitBaseX < keyState || unitBaseX > prevKeyState) continue;

    int hurtBoxX1 = (unitBaseX + sprite.flagP);
    int hurtBoxY1 = (unitBaseY + sprite.flagR);
    int hurtBoxX2 = (unitBaseX + sprite.flagQ);
    int hurtBoxY2 = (unitBaseY + sprite.flagS);

    graphics.drawBox(hurtBoxX1, hurtBoxY1, hurtBoxX2, hurtBoxY2, 65280);
    String strID = new StringBuffer().append("AI:").append(sprite.skillId).toString();
    graphics.drawString(strID, unitBaseX, unitBaseY, 16711680, 0);

    hurtBoxX1 = (unitBaseX + sprite.flagE);
    hurtBoxY1 = (unitBaseY + sprite.flagG);
    hurtBoxX2 = (unitBaseX + sprite.flagF);
    hurtBoxY2 = (unitBaseY + sprite.flagH);

    graphics.drawBox(hurtBoxX1, hurtBoxY1, hurtBoxX2, hurtBoxY2, 16711680);
    //AI范围框
    hurtBoxX1 = (unitBaseX + sprite.flagK);
    hurtBoxY1 = (unitBaseY + sprite.flagL);
    hurtBoxX2 = (unitBaseX + sprite.flagT);
    hurtBoxY2 = (unitBaseY + sprite.flagM);

    graphics.drawBox(hurtBoxX1, hurtBoxY1, hurtBoxX2, hurtBoxY2, 8355839);
   }
  }

  private void drawStatusIcon(int x, int y) {
   byte frame = 0;
   if (player.actor == null) return;
   if (player.actor != null) frame = player.actor.flagI;
   poolUnits[1].animId = 181;
   poolUnits[1].frame = 2 + frame;
   spriteRenderer.runAct( poolUnits[1]);

   if (( player.actor.velY & 0x10000) != 0) poolUnits[1].imageId = 356;
   drawSpriteAt( poolUnits[1], x, y - 23);
  }

  private void drawUnitGauge(ActorData unit, int x, int y) {
   if (unit == null) return;
   if ((unit.velX & 2) != 0) {
    int index = 0;
    // The frame grows 2 pixels per full 100 of maxHp, e.g. maxHp 500 gives 46 and an inner bar of
    // 44.
    int width = 36 + (unit.sellPrice / 100 << 1);
    graphics.fillRoundRect(x, y - 10, width, 6, 1, 1, 16777215);
    width -= 2;
    graphics.fillRoundRect(x + 1, y + 1 - 10, width, 4, 1, 1, 0);
    // The +1 on both sides keeps a maxHp of 0 from dividing by zero; hp 250 of 500 on a 44-pixel
    // bar fills 251 * 44 / 501 = 22.
    graphics.fillRoundRect(x + 1, y + 1 - 10, (unit.startY + 1) * width / (unit.sellPrice + 1), 4, 1, 1, 16711680);
   } else {
    drawColoredBar(unit.startY, unit.sellPrice, 60, 100, x, y);

    // Drawing this gauge writes mp back to maxMp whenever either switch is on.
    if (stageClear) unit.weaponId = unit.shopPrice;
    if (GameData.flag) unit.weaponId = unit.shopPrice;
    drawSlider(unit.weaponId, unit.shopPrice, 60, 88, x, y + 9);
   }
  }

  /**
   * player.activeUnit is read without a null check, so it must be set before this panel is drawn.
   */
  private void drawPartyPanel(int x, int y) {
   DialogBox.drawFrame(x, y, 14, 9, 0, 15);
   imageBank.drawSpriteAt(61, 0, x + 9 + 24, y + 50, 0);
   imageBank.drawSpriteAt(2, 6, x + 15, y + 50, 0);
   imageBank.drawSpriteAt(2, 12, x + 40, y + 66, 0);
   drawNumberAligned(x + 36, y + 67, player.money, 0, 2);
   drawNumber(x + 25, y + 86, 0, 0, 4);
   drawNumber(x + 94, y + 86, 0, 0, 4);
   imageBank.drawSpriteAt(2, 13, x + 21, y + 84, 0);
   drawNumber(x + 52, y + 86, 12, 0, 4);
   drawNumberAt(x + 66, y + 86, player.winCount, 0);
   imageBank.drawSpriteAt(2, 14, x + 90, y + 84, 0);
   drawNumber(x + 122, y + 86, 12, 0, 4);
   drawNumberAt(x + 136, y + 86, player.lossCount, 0);

   int offsetY = 4;
   int blockH = 14;

   for (int iBlock = 0; iBlock < 4; ++iBlock) imageBank.drawSpriteAt(2, 7 + iBlock, x + 58, y + offsetY + iBlock * blockH, 0);

   drawSprite( player.actor.sellPrice, 500, 50, 50, x + 73, y + 8, Renderer.rgb(255, 204, 0));
   drawSprite( player.actor.shopPrice, 500, 50, 50, x + 73, y + 8 + blockH, Renderer.rgb(0, 199, 47));
   drawSprite( player.actor.accessoryId, 200, 50, 50, x + 73, y + 8 + blockH * 2, Renderer.rgb(239, 0, 0));
   drawSprite( player.actor.healAmount, 200, 50, 50, x + 73, y + 8 + blockH * 3, Renderer.rgb(7, 76, 202));

   drawNumberAligned(x + 156, y + 8, player.actor.sellPrice, 3, 2);
   drawNumberAligned(x + 156, y + 8 + blockH, player.actor.shopPrice, 3, 2);
   drawNumberAligned(x + 156, y + 8 + blockH * 2, player.actor.accessoryId, 3, 2);
   drawNumberAligned(x + 156, y + 8 + blockH * 3, player.actor.healAmount, 3, 2);
   Image img = imageBank.getImage(117);
   // (frameTick & 6) >> 1 cycles 0 to 3.
   graphics.drawFrame(img, (score & 6) >> 1, 13, 14, x + 90, y + 68);

   imageBank.drawSpriteAt(2, 11, x + 149, y + 71, 0);
   drawNumberAligned(x + 145, y + 71, player.stockCount + inventory.points, 2, 2);
  }

  private static void drawDualIcons(int offsetX, int offsetY, int faceOffsetX) {
   int frame = 0;
   Image image = imageBank.getImage( 9);

   // This writes back to the shared counter, wrapping it to 0..7 for every other reader too.
   frame =  Ticker.ticks &= 7;

   graphics.drawImage( image, offsetX - 10 + (frame >> 2), offsetY);

   Image image2 = imageBank.getImage(10);

   // ~frame >> 2 is -1 for frames 0..3 and -2 for 4..7 while frame >> 2 is 0 then 1, so the two
   // images shift in opposite directions; frame 5 gives +1 and -2.
   graphics.drawImage( image2, offsetX - 10 + (~frame >> 2) + faceOffsetX, offsetY);
  }

  private void drawAfterimages(Sprite unit, int offsetX, int offsetY, int alpha) {
   int index = 0;
   int x =  offsetX - camera.viewX;
   int y =  offsetY - camera.viewY;
   int works =  x;
   int worky =  y;

   // Scans all 128 slots, so afterimages must have at least that many entries; empty slots and
   // other owners' ghosts are skipped.
   for (int i =  127; i >= 0; i--)  {
    Shot ai;
    if ((ai =  shots[i]) == null || ai.owner !=  unit) continue;
    int imageX =  ai.x + works;
    int imageY =  ai.y + worky;
    ai.snapshot.frameTimer =  0;
    if ((ai.flags  & 1) != 0) drawSprite(ai.snapshot, imageX, imageY, 1, 4);
    else drawSprite(ai.snapshot, imageX, imageY, 0, alpha);
   }
  }

  private void updateCursor() {
   // Selection wraps at both ends of 0..activeSlotCount-1; pressing both directions in one tick
   // leaves it unchanged.
   if (isLeftPressed() || isUpPressed()) {
    player.selectedSlot--;
    if (player.selectedSlot < 0) player.selectedSlot = shopSize - 1;
   }
   if (isRightPressed() || isDownPressed()) {
    player.selectedSlot++;
    if (player.selectedSlot > shopSize - 1) player.selectedSlot = 0;
   }

   if (recordStore.isPressed(113) || recordStore.isPressed(117) || recordStore.isPressed(58) || recordStore.isPressed(59)) {
    // A slot with bit 0 of rowCounts set cannot be confirmed; drawSlotRow marks the same slots
    // with image 22.
    if ((shopStock[player.selectedSlot] & 1) != 0) return;
    shopIndex = 25;
    delayTicks = 51;
   } else if (recordStore.isPressed(115) || recordStore.isPressed(99) || recordStore.isPressed(57)) {
    openPartyMenu(8, 0);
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

   switch (shopIndex) {
   case 0: {
    player.dropStep = 0;
    shopIndex = 10;
    return phaseReady;
   }
   case 10: {
    int i = 0;
    int completedCount = 0;
    for (i = 0; i < 8; ++i){
     // Each offset moves 8 toward zero per call and clamps, e.g. 20, 12, 4, 0; the step ends only
     // once all eight pairs are zero, so both arrays need at least eight entries.
     if (shopItems[i] ==  0 && shopPrices[i] ==  0) {
      completedCount++;
      continue;
     }

     if (shopItems[i] > 0) {
      shopItems[i] -=  8;
      if (shopItems[i] <= 0) shopItems[i] =  0;
     } else if (shopItems[i] < 0) {
      shopItems[i] +=  8;
      if (shopItems[i] >= 0) shopItems[i] =  0;
     }

     if (shopPrices[i] > 0) {
      shopPrices[i] -=  8;
      if (shopPrices[i] <= 0) shopPrices[i] =  0;
     } else if (shopPrices[i] < 0) {
      shopPrices[i] +=  8;
      if (shopPrices[i] >= 0) shopPrices[i] =  0;
     }
    }

    if (completedCount >=  8) shopIndex =  20;

    return phaseReady;
   }
   case 30: {
    shopIndex =  31;
    return phaseReady;
   }
   case  31: {
    poolCount =  12;
    shopIndex =  32;
    return phaseReady;
   }
   case  32: {
    if (tickDelay()) return phaseReady;
    shopIndex =  33;
    return phaseReady;
   }
   case  33: {
    shakeY =  0;
    shopIndex =  80;
    phaseReady = true;
    return phaseReady;
   }
   case 80: {
    // From 0 this reaches the cap of 30 in two calls.
    shopTimer += 15;
    if (shopTimer >=  30) {
     shopTimer =  30;
     shopIndex =  100;
    }
    return phaseReady;
   }
  case  100: {
    player.dropActive = false;
    shopIndex =  0;
    delayTicks =  20;
    phaseReady = true;
    return phaseReady;
   }
   default: return phaseReady;
   }
  }

  private void drawSlotRow() {
   if ( shopIndex <= 0) return;

   int offsetX = 0;
   int offsetY = 0;

   // States 31 and 33 draw the fixed banner frame and 32 adds the selected slot's rowOffsets
   // value; other states from 30 to 49 draw nothing, as do 21 to 29 and 50 up.
   if ( shopIndex >= 30 &&  shopIndex < 50) {
    int x = (Renderer.width - 89 - 15) / 2;
    int y = (Renderer.height - 41) / 2;

    if ( shopIndex == 31 ||  shopIndex == 33) imageBank.drawSpriteAt(51, 13, x, y, 0); else {
     if ( shopIndex != 32) return;
     offsetX = shopX[player.selectedSlot];
     imageBank.drawSpriteAt(51, 13 + offsetX, x, y, 0);
    }
   } else {
    if ( shopIndex > 20) return;
    int viewX =  0 -  camera.viewX;
    int viewY =  0 -  camera.viewY;
    int baseX =  viewX +  player.actor.valueC;
    int baseY =  viewY +  player.actor.valueD + 0;
    baseX -= 9;
    short[] frameForActive = GameData.matchBuffer;
    int index = player.selectedSlot;

    for (int i =  0; i < shopSize; i++) {
     int x =  ringOffsetX[ i] + baseX +  shopItems[ i];
     int y =  ringOffsetY[ i] + baseY + shopPrices[ i];
     int faceIdx =  GameData.entryTable[player.activeMembers[ i]][7];
     int frame =  frameForActive[faceIdx * 3] - 1;

     if (index ==  i) {
      imageBank.drawSpriteAt(4, frame, x, y, 0);
      poolUnits[2].animId =  181;
      poolUnits[2].frame =  6;
      spriteRenderer.runAct( poolUnits[2]);
      drawSpriteAt( poolUnits[2], x - 6, y - 6);
     } else {
      // Unselected slots are drawn darkened; only the selected one gets the cursor sprite.
      SpriteImageCache.setColorAdjust(50, 50, 50);
      imageBank.drawSprite(4, frame, x, y, 0, 4, 0);
     }

     drawNumberAligned(x + 20, y + 10, shopY[ i], 3, 2);
     if ((shopStock[ i] & 1) != 0)  {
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
      for (int k = j - gap; k >= i && petTimer[k] > petTimer[k + gap]; k -= gap) {
       index = petState[k];
       petState[k] = petState[k + gap];
       petState[k + gap] = index;
       index = petY[k];
       petY[k] = petY[k + gap];
       petY[k + gap] = index;
       index = petTimer[k];
       petTimer[k] = petTimer[k + gap];
       petTimer[k + gap] = index;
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
   switch (partyTimer) {
   case 0: {
    fader.setMode(14);
    partyTimer = 15;
    return false;
   }
   case 15: {
    // Advances only on a call where fader.isPlaying() returns true; a positive entry in column 1
    // of the stage row takes the longer path through states 20 to 25.
    if (fader.update()) {
     if (GameData.frameTable[statusTimer][1] > 0) {
      player.eventId = GameData.frameTable[statusTimer][1];
      rankScores[0] = 0;
      partyTimer = 20;
      return false;
     }
     partyTimer = 100;
    }
    return false;
   }
   case 20: {
    // Rises by 3 to a cap of 20 in seven calls: 3, 6, ..., 18, then 21 clamped.
    rankScores[0] += 3;
    if (rankScores[0] >= 20) {
     rankScores[0] = 20;
     partyTimer = 21;
     poolCount = 20;
    }
    return false;
   }
   case 21: {
    if (tickDelay()) return false;
    partyTimer = 22;
    return false;
   }
   case 22: {
    // Falls by 3 from 20 and clamps at 0 after seven calls.
    rankScores[0] -= 3;
    if (rankScores[0] <= 0) {
     rankScores[0] = 0;
     partyTimer = 25;
    }
    return false;
   }
   case 25: {
    partyTimer = 100;
    return false;
   }
   case 30: {
    boolean allowed = canProceed();
    fader.setMode(14);
    partyTimer = 31;
    return false;
   }
   case 31: {
    // States 31 and 32 play the two fader cues in turn before rejoining state 15.
    if (fader.update() && canProceed()) {
     fader.setMode(15);
     partyTimer = 32;
    }
    return false;
   }
   case 32: {
    if (fader.update()) {
     fader.setMode(14);
     partyTimer = 15;
    }
    return false;
   }
   case 100: {
    partyTimer = 110;
    screenSwitcher.play(11, 0);
    // Talk starts only when column 9 of the stage row is positive.
    if (GameData.frameTable[statusTimer][9] > 0) startTalk(player.actor, GameData.frameTable[statusTimer][9]);
    return true;
   }
   default: return false;
   }
  }
 }
