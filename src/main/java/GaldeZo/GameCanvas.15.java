package GaldeZo;

import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Image;
import nokia20.Renderer;
import nokia20.ResourceLoader;
import nokia20.SoundManager;
import nokia20.Ticker;

/**
 * Full-screen canvas. The shown part handles the shop, bars and gauges, sprite and effect drawing,
 * clouds and scrolling text.
 */
public final class GameCanvas extends FullCanvas implements Runnable, CommandListener {

    static int delayTicks;
    public static final int COLOR_RED;
    public static final int COLOR_GOLD;

    int[] hitList;
    int hitCount;
    int textPos;
    static int gridRows;
    int spawnTimer;
    int spawnCount;
    int spawnX;

    int spawnY;
    int shakeX;
    int shakeY;

    int optionMax;
    int[] optionFlags;

    static int[][] colorShifts;
    int[] slotTypes;
    int[] slotX;
    int[] slotY;

    String thirdName;
    int thirdScore;

    static EventTable eventTable;

    int[] dropIds;
    int[] dropX;
    int[] dropY;
    int bonusTimer;
    int orbCount;

    static ActScript spriteRenderer;
    static SpriteImageCache imageBank;
    static AnimTable camera;
    static StoreBilling inventory;
    static Renderer graphics;
    static SoundManager screenSwitcher;
    static ResourceLoader recordStore;

    static ActorStats[] effects;
    static int effectCount;
    static DialogBox battleScreen;
    static Hero player;
    public static int score;
    public boolean exitRequested3;

    String tipText;
    int tipX;
    int tipY;
    String titleText;
    int titleX;
    int titleSpeed;
    int statHp;
    int statMp;
    int statAtk;
    int statDef;
    int statSpd;
    int statLuck;
    static Sprite[] poolUnits;

    // States: 20 item list, 30 purchase confirmation, 50 payment, 60 message box
    private boolean updateShop() {
        // maxHp holds the shop state. Returns true only when the list is left with the action or
        // left key.
        switch (tipX) {
            case 20:
                if (isUpPressed()) {
                    // Up on the top visible row scrolls the window up instead of moving the
                    // cursor, and the cursor never goes below row 0.
                    if (statHp == 0 && statMp > 0) statMp--;
                    if (--statHp < 0) statHp = 0;
                }
                if (isDownPressed()) {
                    // Down on the last visible row scrolls while entries remain below. The cursor
                    // is held at expBarX - 1.
                    if (statHp == statSpd - 1 && statMp < statAtk - statSpd) statMp++;
                    if (++statHp >= statSpd) statHp = statSpd - 1;
                }
                // comboCount2 is the cursor row inside the visible window and comboTimer is the
                // scroll offset, so their sum is the selected entry in itemIds, itemCosts and
                // itemFlags.
                int idx = statHp + statMp;
                if (isUpPressed() || isDownPressed()) {
                    // Any cursor move restarts the 15-frame pause before the description text
                    // starts scrolling.
                    titleSpeed = 0xf;
                    layoutMenuItem(GameData.entryTable[dropIds[idx]][1] - 1);
                }
                if (isBackPressed() || isLeftPressed()) {
                    return true;
                }
                if (isSelectPressed() || isRightPressed()) {
                    // Flag bits per row: 0x1 means already owned, 0x8 means not enough money, 0x4
                    // means a money pack bought through payment, and 0x2 means the row is hidden.
                    // Only rows with neither 0x1 nor 0x8 can be bought, and if both are set the
                    // owned message wins.
                    if ((dropY[idx] & 0x9) == 0) {
                        if ((dropY[idx] & 0x4) != 0) {
                            int tableIndex = findTableIndex(dropIds[idx]);
                            showDialog("購買金錢", GameData.hints[GameData.pointTable[tableIndex][1]], GameData.names[GameData.pointTable[tableIndex][1]], dropIds[idx], dropX[idx], 8);
                            tipX = 0x32;
                        } else {
                            tipX = 0x1e;
                            statLuck = 0;
                        }
                    } else if ((dropY[idx] & 0x1) != 0) {
                        String message = "已有此裝備.";
                        battleScreen.show(message, 0, 0, 0, 0, 0, graphics.stringWidth(message) + 24, 48, 0L, 6);
                        tipX = 0x3c;
                    } else if ((dropY[idx] & 0x8) != 0) {
                        String message = "金錢不足!";
                        battleScreen.show(message, 0, 0, 0, 0, 0, graphics.stringWidth(message) + 24, 48, 0L, 6);
                        tipX = 0x3c;
                    }
                }
                break;
            case 30:
                if (isLeftPressed() || isRightPressed()) {
                    // Left and right toggle between button 0 (buy) and button 1 (cancel).
                    ++statLuck;
                    statLuck &= 1;
                }
                if (isBackPressed()) tipX = 20;
                if (isSelectPressed()) {
                    tipX = 20;
                    // Cancel leaves the shop in state 20 with nothing bought.
                    if (statLuck == 1) break;
                    idx = statHp + statMp;
                    // The purchase is charged only when addInventoryItem returns a non-negative
                    // value.
                    if (addInventoryItem(dropIds[idx], 1) >= 0) {
                        // Price is paid from inventory.balance first. If the balance does not
                        // strictly exceed the price, player.money covers the price minus any
                        // positive balance. For example, a balance of 30 and a cost of 100 takes
                        // 70 from money, and a balance equal to the cost takes 0.
                        if (inventory.points > dropX[idx]) {
                            inventory.addPoints(-dropX[idx]);
                        } else {
                            int cost = 0;
                            if (inventory.points > 0) {
                                cost = dropX[idx] - inventory.points;
                                inventory.addPoints(-dropX[idx]);
                            } else {
                                cost = dropX[idx];
                            }
                            player.money -= cost;
                        }
                        // Buying can change the list, so it is rebuilt. If the old index now lies
                        // past levelIndex - 1 - expBarX, the view steps up one: by scrolling when
                        // scrolled, otherwise by moving the cursor.
                        statAtk = buildMenuItems(statDef);
                        if (idx > statAtk - 1 - statSpd) {
                            if (statMp > 0) {
                                statMp--;
                            } else {
                                statHp--;
                            }
                        }
                        idx = statHp + statMp;
                        titleSpeed = 15;
                        layoutMenuItem(GameData.entryTable[dropIds[idx]][1] - 1);
                    }
                }
                break;
            case 50:
                if (updatePayment()) {
                    tipX = 20;
                    statAtk = buildMenuItems(statDef);
                }
                break;
            case 60:
                // Bit 0x1000000 on the message box ends state 60 and returns to the list. Until it
                // is set the box keeps updating.
                if ((battleScreen.flags & 0x1000000) != 0) {
                    battleScreen.close();
                    tipX = 20;
                } else {
                    battleScreen.update();
                }
                break;
        }
        return false;
    }

    private void paintShop() {
        ActorData current = player.actor;
        Object unused = null;
        if (current == null) return;
        // States below 10 draw nothing. A state of 20 to 39 draws the list, and 30 to 49 draws the
        // buy/cancel box.
        if (tipX >= 10) {
            int panelX = 3;
            int panelY = -2;
            if (tipX == 60) {
                battleScreen.draw();
            } else if (tipX == 50) {
                drawPayment();
            } else {
                drawBackground();
                if (tipX >= 20 && tipX < 40) {
                    panelX = 35;
                    panelY = 43;
                    DialogBox.drawFrame(35, 43, 14, 14, 0, 15);
                    int padX = 0;
                    int padY = 0;
                    drawProgressBar(68, 61, 9);
                    int focusIndex = statHp * orbCount + 71 - 2;
                    graphics.fillArea(41, focusIndex, 197, focusIndex + 18, Renderer.rgb(232, 107, 207));
                    int visibleCount = statAtk;
                    if (visibleCount > statSpd) visibleCount = statSpd;
                    int index = 0;
                    for (index = 0; index < visibleCount; ++index) {
                        int idx = index + statMp;
                        int itemId = dropIds[idx];
                        // Hidden rows still take their row slot, leaving a gap.
                        if ((dropY[idx] & 0x2) != 0) continue;
                        if ((dropY[idx] & 0x4) != 0) {
                            // money
                            imageBank.drawSpriteAt(GameData.entryTable[itemId][3], GameData.entryTable[itemId][4], 53, 71 + index * orbCount, 0);
                            drawNumber(119, 74 + index * orbCount, dropX[idx], 2, 2);
                            imageBank.drawSpriteAt(2, 11, 121, 74 + index * orbCount, 0);
                            continue;
                        }
                        // Owned or unaffordable entries are drawn tinted.
                        if ((dropY[idx] & 0x9) != 0) {
                            SpriteImageCache.setColorAdjust(10, -160, -160);
                            imageBank.drawSprite(GameData.entryTable[itemId][3], GameData.entryTable[itemId][4], 53, 71 + index * orbCount, 0, 1, 0);
                        } else {
                            imageBank.drawSpriteAt(GameData.entryTable[itemId][3], GameData.entryTable[itemId][4], 53, 71 + index * orbCount, 0);
                        }
                        drawNumber(179, 75 + index * orbCount, dropX[idx], 2, 2);
                        imageBank.drawSpriteAt(2, 11, 181, 75 + index * orbCount, 0);
                    }
                    // The arrows bob every 2 frames and are held still while the confirm box is
                    // open.
                    int arrowPhase = (score & 0x2) >> 1;
                    if (tipX == 30) arrowPhase = 0;
                    Image slotImage = imageBank.getImage(6);
                    // The down arrow appears only with at least 6 entries and more below the
                    // window.
                    if (statAtk >= 6 && statMp < statAtk - statSpd) {
                        graphics.drawImage(slotImage, 193, 173 + arrowPhase);
                    }
                    Image downImage = imageBank.getImage(8);
                    if (statMp > 0 && statMp <= statAtk - statSpd) {
                        // (arrowPhase + 1) & 1 makes the up arrow bob opposite to the down arrow.
                        graphics.drawImage(downImage, 193, 71 + (arrowPhase + 1 & 1));
                    }
                    Image frameImage = imageBank.getImage(170);
                    graphics.drawImage(frameImage, 45, 41);
                    Image coinImage = imageBank.getImage(117);
                    graphics.drawRegion(coinImage, 0, 0, 13, 14, 123, 47);
                    // The money shown is player.money plus inventory.balance, the same total spent
                    // in state 30.
                    drawNumber(176, 51, player.money + inventory.points, 2, 2);
                    imageBank.drawSpriteAt(2, 11, 178, 51, 0);
                    DialogBox.drawFrame(-16, 192, 24, 7, 0, 16);
                    drawScrollText();
                }
                if (tipX >= 30 && tipX < 50) {
                    int posX = 0;
                    int posY = 0;
                    // In state 30 the 96x72 box is centred on screen. Other states place it from
                    // panelX/panelY.
                    if (tipX == 30) {
                        posX = (Renderer.width - 96) / 2;
                        posY = (Renderer.height - 72) / 2;
                    } else {
                        posX = panelX + 50;
                        posY = panelY + 10;
                    }
                    DialogBox.drawFrame(posX, posY, 8, 6, 0, 16);
                    Image image = imageBank.getImage(153);
                    graphics.drawImage(image, posX + 14, posY + 7);
                    // The focused button draws normally and the other is tinted.
                    if (statLuck == 0) {
                        imageBank.drawSpriteAt(2, 23, posX + 18, posY + 43, 0);
                    } else {
                        SpriteImageCache.setColorAdjust(50, 50, 50);
                        imageBank.drawSprite(2, 23, posX + 18, posY + 43, 0, 4, 0);
                    }
                    if (statLuck == 1) {
                        imageBank.drawSpriteAt(2, 24, posX + 64, posY + 43, 0);
                    } else {
                        SpriteImageCache.setColorAdjust(50, 50, 50);
                        imageBank.drawSprite(2, 24, posX + 64, posY + 43, 0, 4, 0);
                    }
                }
            }
        }
    }

    public final void showNotify() {
        // The delayTicks value chooses which track restarts when the canvas is shown again.
        exitRequested3 = false;
        recordStore.resume();
        if (delayTicks == 10) screenSwitcher.play(0, 0);
        else if (delayTicks >= 20) screenSwitcher.play(11, 0);
    }

    private void drawSprite(Sprite sprite, int x, int y, int flags, int palette) {
        if (sprite == null) return;
        // Ids from AnimTable.firstImageId up to 999 are standalone images drawn whole. They return
        // early, skipping children, tint and palette.
        if (sprite.imageId >= AnimTable.firstImageId && sprite.imageId < 1000) {
            Object unused = null;
            Image image;
            if ((image = AnimTable.loadImage(1, sprite.imageId)) != null) {
                graphics.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), x + sprite.offsetX, y + sprite.offsetY, sprite.imageOption);
            }
            return;
        } else {
            drawAfterimages(sprite, 0, 0, palette);
            // The child is drawn before the parent, so the parent covers it. Its position is
            // relative to the parent's.
            if (sprite.child != null) {
                drawSprite(sprite.child, x + sprite.child.x, y + sprite.child.y, flags, palette);
            }
        }
        int red = 0;
        int green = 0;
        int blue = 0;
        // Bits 1|4 request a tint from levelTable[palette - 1], and 2|8 request the palette swap.
        // With palette 0 all flags are dropped.
        if ((flags & 5) != 0) {
            if (palette == 0) {
                flags = 0;
            } else {
                red = colorShifts[palette - 1][0];
                green = colorShifts[palette - 1][1];
                blue = colorShifts[palette - 1][2];
            }
        }
        // The tint is set even when zero, so a previous sprite's tint never carries over.
        SpriteImageCache.setColorAdjust(red, green, blue);
        if ((flags & 0xa) != 0) {
            if (palette == 0) {
                flags = 0;
            } else {
                SpriteImageCache.setColorMap(GameData.palettes[palette]);
            }
        }
        if (sprite.imageId > 1000) {
            int frame = sprite.imageId;
            // Without flags, the colour variant is picked by bank index, with variants 3 apart.
            // For example, imageId 1005 with palette 2 uses bank 11.
            if (flags == 0) {
                frame = sprite.imageId + palette * 3;
                palette = 0;
            }
            imageBank.drawSprite(frame - 1000, sprite.imageParam, x + sprite.offsetX, y + sprite.offsetY, sprite.imageOption, flags, palette);
        } else {
            imageBank.drawImage(sprite.imageId, sprite.imageParam, sprite.width, sprite.height, x + sprite.offsetX, y + sprite.offsetY, sprite.imageOption, flags);
        }
    }

    private void drawSpriteAt(Sprite sprite, int x, int y) {
        drawSprite(sprite, x, y, 0, 0);
    }

    private void drawSlider(int value, int max, int base, int limit, int x, int y) {
        int width;
        // Width grows 2 px per 100 of max. For example, base 36 and max 250 give 40. A result at
        // or over limit falls back to base.
        if ((width = base + ((max / 100) << 1)) >= limit) {
            width = base;
        }
        Image leftCap = imageBank.getImage(120);
        graphics.drawImage(leftCap, x, y);
        Image midTile = imageBank.getImage(121);
        // The bar is tiled in 9-px cells. Width 40 gives a cap at x, three full tiles at
        // x+9..x+27, a 4-px partial at x+36 and the right cap at x+40.
        int midCount = width / 9 - 1;
        int tile = 0;
        for (tile = 0; tile < midCount; tile++) {
            graphics.drawImage(midTile, x + (tile + 1) * 9, y);
        }
        int remainder;
        if ((remainder = width % 9) > 0) {
            graphics.drawRegion(midTile, 0, 0, remainder, 9, x + (tile + 1) * 9, y);
        }
        Image rightCap = imageBank.getImage(122);
        graphics.drawRegion(rightCap, 2, 0, 9, 9, x + (tile + 1) * 9 + remainder, y);
        int barX = x + (tile + 1) * 9 + remainder;
        int fillW;
        int fillClip;
        // The +1 terms let value == max fill the whole width. The top two rows are clipped 2 and 1
        // px short to round the end.
        if ((fillW = (value + 1) * width / (max + 1)) < width - 2) {
            fillClip = fillW;
        } else {
            fillClip = width - 2;
        }
        graphics.fillRect(x + 3, y + 3, fillClip, 1, Renderer.rgb(1, 188, 1));
        int fillEnd;
        if (fillW < width - 1) {
            fillEnd = fillW;
        } else {
            fillEnd = width - 1;
        }
        graphics.fillRect(x + 3, y + 4, fillEnd, 1, Renderer.rgb(148, 219, 64));
        graphics.fillRect(x + 3, y + 5, fillW, 1, Renderer.rgb(1, 188, 1));
        // At full, the animated marker 181 sits above the bar end. Status bit 0x10000 swaps it to
        // image 126.
        if (value >= max) {
            poolUnits[0].animId = 181;
            poolUnits[0].frame = 0;
            spriteRenderer.runAct(poolUnits[0]);
            if ((player.actor.velY & 0x10000) != 0) poolUnits[0].imageId = 126;
            drawSpriteAt(poolUnits[0], barX + 2, y - 17);
        }
        int coinCount;
        if ((coinCount = inventory.getItemCount(205)) > 0) {
            drawNumber(barX + 25, y + 2, 12, 2, 4);
            drawNumberAt(barX + 33, y + 1, coinCount, 2);
        }
    }

    private void drawObjects(int x, int y) {
        ActorStats[] objects = effects;
        int offsetX = x - camera.viewX;
        int offsetY = y - camera.viewY;
        // Walks the pool from the last entry down, skipping null slots.
        for (int idx = effectCount - 1; idx >= 0; --idx) {
            ActorStats obj;
            if ((obj = objects[idx]) != null) {
                if ((obj.speed & 0x1) != 0) {
                    if ((obj.speed & 0x10000) != 0) {
                        int nx = 0;
                        int ny = 0;
                        if (obj.data != null) {
                            nx = obj.data.valueC + offsetX + obj.experience;
                            // Number popups tied to an owner sit above it by the owner's rangeMax,
                            // shifted by experience and gold. With no owner they draw at 0,0.
                            ny = obj.data.valueD - obj.data.owner.height + offsetY + obj.gold;
                        }
                        drawNumber(nx, ny, obj.agility, 5, 8);
                        continue;
                    }
                    if (obj.data != null) {
                        // Attached objects are re-anchored to their owner every frame, offset by
                        // level and mana. This overwrites index and counter.
                        obj.index = obj.data.valueC + obj.level;
                        obj.counter = obj.data.valueD + obj.mana;
                    }
                }
                int drawX;
                int drawY;
                // Bit 0x1000 draws at raw screen coordinates, ignoring the camera.
                if ((obj.speed & 0x1000) != 0) {
                    drawX = obj.index;
                    drawY = obj.counter;
                } else {
                    drawX = obj.index + offsetX;
                    drawY = obj.counter + offsetY;
                }
                if ((obj.speed & 0x10000) != 0) {
                    drawNumber(drawX, drawY, obj.agility, 5, 8);
                } else {
                    spriteRenderer.runFrame(obj.item, obj);
                    if (GameData.flag && GameData.header[2] == 1) {
                        int x1 = drawX + obj.flagA;
                        int y1 = drawY + obj.flagC;
                        int x2 = drawX + obj.flagB;
                        int y2 = drawY + obj.flagD;
                        graphics.drawBox(x1, y1, x2, y2, 65280);
                    }
                    if ((obj.item.flags & 6144) != 0) {
                        addAfterimage(obj.item, obj.index, obj.counter);
                    }
                    if ((obj.item.flags & 16) != 0) {
                        // The 0x10 request is cleared before the effect spawns, so it fires once.
                        obj.item.flags &= ResourceLoader.invert(16);
                        addEffectAt(0, obj.index, obj.counter);
                    }
                    if ((obj.speed & 16384) != 0) {
                        if ((obj.item.flags & 1) != 0) obj.attack = -1;
                        drawSpriteAt(obj.item, drawX, drawY);
                    } else if ((obj.speed & 8) != 0) {
                        // Trail mode draws defense - attack + 1 copies, each shifted right by
                        // level >> 3 pixels. It uses action (action & 1) + 2, then restores the
                        // saved action and draws once more at the end position.
                        int savedB = obj.item.frame;
                        obj.item.frame = (savedB & 1) + 2;
                        spriteRenderer.runAct(obj.item);
                        int step = 0;
                        while (step <= obj.defense - obj.attack) {
                            drawSpriteAt(obj.item, drawX, drawY);
                            if (GameData.flag && GameData.header[2] == 1) {
                                int x1 = drawX + obj.flagA;
                                int y1 = drawY + obj.flagC;
                                int x2 = drawX + obj.flagB;
                                int y2 = drawY + obj.flagD;
                                graphics.drawBox(x1, y1, x2, y2, 16711680);
                            }
                            step++;
                            drawX += obj.level >> 3;
                        }
                        obj.item.frame = savedB;
                        spriteRenderer.runAct(obj.item);
                        drawSpriteAt(obj.item, drawX, drawY);
                        if (GameData.flag && GameData.header[2] == 1) {
                            int x1 = drawX + obj.flagA;
                            int y1 = drawY + obj.flagC;
                            int x2 = drawX + obj.flagB;
                            int y2 = drawY + obj.flagD;
                            graphics.drawBox(x1, y1, x2, y2, 16711680);
                        }
                    } else if ((obj.speed & 8192) != 0) {
                        spriteRenderer.runAct(obj.item);
                        int step = 0;
                        while (step <= obj.defense - obj.attack) {
                            drawSpriteAt(obj.item, drawX, drawY);
                            if (GameData.flag && GameData.header[2] == 1) {
                                int x1 = drawX + obj.flagA;
                                int y1 = drawY + obj.flagC;
                                int x2 = drawX + obj.flagB;
                                int y2 = drawY + obj.flagD;
                                graphics.drawBox(x1, y1, x2, y2, 16711680);
                            }
                            step++;
                            drawX += obj.level >> 3;
                        }
                    } else {
                        if ((obj.speed & 0x200) != 0) {
                            Image shadow = imageBank.getImage(100);
                            // The shadow is centred on x = experience with its bottom edge at y =
                            // gold.
                            graphics.drawImage(shadow, offsetX + obj.experience - (shadow.getWidth() >> 1), offsetY + obj.gold - shadow.getHeight());
                        }
                        // Bit 0x100 does not draw this frame. It queues a copy without 0x100 whose
                        // attack starts at defense.
                        if ((obj.speed & 0x100) != 0) {
                            ActorStats copy;
                            (copy = new ActorStats()).data = obj.data;
                            copy.item = new Sprite();
                            copy.item.animId = obj.item.animId;
                            copy.item.frame = obj.item.frame;
                            copy.index = obj.index;
                            copy.counter = obj.counter;
                            copy.kind = obj.kind;
                            copy.attack = obj.defense;
                            copy.speed = obj.speed;
                            copy.speed &= ResourceLoader.invert(256);
                            addEffect(copy);
                        } else {
                            drawSpriteAt(obj.item, drawX, drawY);
                        }
                        if ((obj.speed & 4) != 0 && obj.attack <= 0) {
                            // The label shows defense / 6 + 1. For example, defense 12 shows 3.
                            drawNumberAt(drawX, drawY - obj.item.height, obj.defense / 6 + 1, 3);
                        }
                        if (GameData.flag && GameData.header[2] == 1) {
                            int x1 = drawX + obj.flagA;
                            int y1 = drawY + obj.flagC;
                            int x2 = drawX + obj.flagB;
                            int y2 = drawY + obj.flagD;
                            graphics.drawBox(x1, y1, x2, y2, 16711680);
                        }
                    }
                }
            }
        }
    }

    private static void drawGauge(int value, int max, int base, int limit, int x, int y) {
        int width;
        // Unlike drawSlider, a width over limit is clamped to limit, and the tiled frame always
        // spans limit.
        if ((width = base + ((max / 100) << 1)) >= limit) {
            width = limit;
        }
        Image leftCap = imageBank.getImage(119);
        graphics.drawImage(leftCap, x, y);
        Image midTile = imageBank.getImage(121);
        int midCount = limit / 9 - 1;
        int tile = 0;
        for (tile = 0; tile < midCount; tile++) {
            graphics.drawImage(midTile, x + (tile + 1) * 9, y);
        }
        int remainder;
        if ((remainder = width % 9) > 0) {
            graphics.drawRegion(midTile, 0, 0, remainder, 9, x + (tile + 1) * 9, y);
        }
        Image rightCap = imageBank.getImage(123);
        graphics.drawRegion(rightCap, 2, 0, 9, 9, x + (tile + 1) * 9 + remainder, y);
        // max must be non-zero or this division throws. The fill is right-aligned, with the empty
        // part on the left.
        int filledW = value * width / max;
        int emptyW = width - filledW;
        int inset = 0;
        // Near full, the top row starts 2 px in. The middle row starts 1 px in when emptyW is 0,
        // and 2 px in when emptyW is 1.
        if (emptyW < 2) inset = 2;
        graphics.fillRect(x + 4 + emptyW + inset, y + 3, filledW - inset, 1, Renderer.rgb(167, 36, 223));
        if (emptyW < 1) inset = 1;
        graphics.fillRect(x + 4 + emptyW + inset, y + 4, filledW - inset, 1, Renderer.rgb(223, 95, 233));
        graphics.fillRect(x + 4 + emptyW, y + 5, filledW, 1, Renderer.rgb(167, 36, 223));
        Image iconImage = imageBank.getImage(118);
        graphics.drawImage(iconImage, x + 125, y - 14);
        imageBank.drawSpriteAt(2, player.rank, x + 125 + 11, y - 14 + 7, 0);
    }

    private void updateClouds() {
        // At quality 2 or lower the clouds are neither moved nor drawn.
        if (SpriteImageCache.loadMode <= 2) return;
        Object unused = null;
        int zero = 0;
        for (int cloud = 0; cloud < 4; cloud++) {
            // A cloud respawns past the right edge once x + 70 reaches 0, with a new height and
            // speed.
            if (slotX[cloud] + 70 <= 0) {
                slotX[cloud] = Renderer.width + 隨機值(30);
                slotY[cloud] = 隨機值(145) + 15;
                slotTypes[cloud] = 隨機值(3) + 1;
            } else {
                slotX[cloud] -= slotTypes[cloud];
            }
        }
        for (int cloud = 0; cloud < 4; cloud++) {
            // Even and odd clouds alternate between images 80 and 81.
            Image image = imageBank.getImage(80 + (cloud & 1));
            graphics.drawImage(image, slotX[cloud], slotY[cloud]);
        }
    }

    private void drawScrollText() {
        // Text wider than the screen waits jumpFrames, then scrolls 2 px per call. Once fully off
        // the left it restarts at x 12 with a new 15-frame wait.
        if (tipY > Renderer.width) {
            titleSpeed--;
            if (titleSpeed <= 0) {
                titleX -= 2;
                if (titleX < -tipY) {
                    titleX = 12;
                    titleSpeed = 15;
                }
            }
        }
        int y = Renderer.height - 96;
        y += 12;
        int[] titleSize = parseTagColors(tipText);
        int[] subtitleSize = parseTagColors(titleText);
        // With a subtitle, the title stays at x 14 and only the subtitle scrolls.
        if (titleText.length() > 0) {
            graphics.drawString(stripColorTag(tipText), 14, y, titleSize[0], titleSize[1]);
        } else {
            graphics.drawString(stripColorTag(tipText), titleX, y, titleSize[0], titleSize[1]);
        }
        graphics.drawString(stripColorTag(titleText), titleX, y + graphics.fontHeight, subtitleSize[0], subtitleSize[1]);
    }

    private static void drawArrow(int x, int y, int dir) {
        Image arrow = null;
        if (dir == 0) arrow = imageBank.getImage(8);
        else if (dir == 1) arrow = imageBank.getImage(6);
        else if (dir == 2) arrow = imageBank.getImage(10);
        else if (dir == 3) arrow = imageBank.getImage(9);

        int tick = Ticker.ticks;
        // phase >> 2 flips between 0 and 1 every 4 ticks, nudging the arrow 1 px in its direction.
        int phase = tick & 7;
        if (dir == 3) {
            graphics.drawImage(arrow, x + (phase >> 2), y);
        } else if (dir == 2) {
            graphics.drawImage(arrow, x - (phase >> 2), y);
        } else if (dir == 1) {
            graphics.drawImage(arrow, x, y + (phase >> 2));
        } else {
            graphics.drawImage(arrow, x, y - (phase >> 2));
        }
    }

    private static void drawHpBar(int x, int y, int value, int max) {
        int unused = 0;
        // Same width rule as the other bars. For example, max 500 gives a 46-px white outline and
        // a 44-px inner bar, and value 0 fills 0 px.
        int width = 36 + ((max / 100) << 1);
        graphics.fillRoundRect(x, y - 10, width, 6, 1, 1, 16777215);
        width -= 2;
        graphics.fillRoundRect(x + 1, y + 1 - 10, width, 4, 1, 1, 0);
        graphics.fillRoundRect(x + 1, y + 1 - 10, (value + 1) * width / (max + 1), 4, 1, 1, 16711680);
    }
}
