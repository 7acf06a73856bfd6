package GaldeZo;

import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Image;
import nokia20.GraphicsContext;
import nokia20.ResourceLoader;
import nokia20.SoundManager;
import nokia20.Ticker;

/**
 * Full-screen canvas. The shown part handles the shop, bars and gauges, sprite and effect drawing,
 * clouds and scrolling text.
 */
public final class GameCanvas extends FullCanvas implements Runnable, CommandListener {

    static int delayTicks;
    public static final int screenWidth;
    public static final int screenHeight;

    int[] attrs;
    int scrollX;
    int scrollOffset3;
    static int randomSeed;
    int scrollOffset;
    int bgOffset;
    int pageIndex;

    int visibleRows;
    int rowStep;
    int spawnDelay;

    int counter;
    int[] barWidths;

    static int[][] levelTable;
    int[] actionValues;
    int[] actionIndex;
    int[] actionOffsets;

    String dialogText;
    int dialogChoice;

    static GameState effectCanvas;

    int[] itemIds;
    int[] itemCosts;
    int[] itemFlags;
    int battleTurn;
    int rowHeight;

    static ActScript spriteRenderer;
    static SpriteImageCache imageBank;
    static AnimTable camera;
    static StoreBilling inventory;
    static GraphicsContext graphics;
    static SoundManager screenSwitcher;
    static ResourceLoader recordStore;

    static ActorStats[] effectPool;
    static int effectCount;
    static DialogBox battleScreen;
    static GameState2 player;
    public static int frameTick;
    public boolean active;

    String titleText;
    int maxHp;
    int textWidth;
    String subtitleText;
    int lineHeight;
    int jumpFrames;
    int comboCount2;
    int comboTimer;
    int levelIndex;
    int mpBarY;
    int expBarX;
    int buttonFocus;
    static Sprite[] overlaySprites;

    // States: 20 item list, 30 purchase confirmation, 50 payment, 60 message box
    private boolean updateShop() {
        // maxHp holds the shop state. Returns true only when the list is left with the action or
        // left key.
        switch (maxHp) {
            case 20:
                if (isUpPressed()) {
                    // Up on the top visible row scrolls the window up instead of moving the
                    // cursor, and the cursor never goes below row 0.
                    if (comboCount2 == 0 && comboTimer > 0) comboTimer--;
                    if (--comboCount2 < 0) comboCount2 = 0;
                }
                if (isDownPressed()) {
                    // Down on the last visible row scrolls while entries remain below. The cursor
                    // is held at expBarX - 1.
                    if (comboCount2 == expBarX - 1 && comboTimer < levelIndex - expBarX) comboTimer++;
                    if (++comboCount2 >= expBarX) comboCount2 = expBarX - 1;
                }
                // comboCount2 is the cursor row inside the visible window and comboTimer is the
                // scroll offset, so their sum is the selected entry in itemIds, itemCosts and
                // itemFlags.
                int idx = comboCount2 + comboTimer;
                if (isUpPressed() || isDownPressed()) {
                    // Any cursor move restarts the 15-frame pause before the description text
                    // starts scrolling.
                    jumpFrames = 0xf;
                    layoutMenuItem(GameData.itemTable[itemIds[idx]][1] - 1);
                }
                if (isActionPressed() || isLeftPressed()) {
                    return true;
                }
                if (isConfirmPressed() || isRightPressed()) {
                    // Flag bits per row: 0x1 means already owned, 0x8 means not enough money, 0x4
                    // means a money pack bought through payment, and 0x2 means the row is hidden.
                    // Only rows with neither 0x1 nor 0x8 can be bought, and if both are set the
                    // owned message wins.
                    if ((itemFlags[idx] & 0x9) == 0) {
                        if ((itemFlags[idx] & 0x4) != 0) {
                            int tableIndex = findTableIndex(itemIds[idx]);
                            setTitles("購買金錢", GameData.paymentTitles[GameData.paymentTable[tableIndex][1]], GameData.paymentTexts[GameData.paymentTable[tableIndex][1]], itemIds[idx], itemCosts[idx], 8);
                            maxHp = 0x32;
                        } else {
                            maxHp = 0x1e;
                            buttonFocus = 0;
                        }
                    } else if ((itemFlags[idx] & 0x1) != 0) {
                        String message = "已有此裝備.";
                        battleScreen.open(message, 0, 0, 0, 0, 0, graphics.stringWidth(message) + 24, 48, 0L, 6);
                        maxHp = 0x3c;
                    } else if ((itemFlags[idx] & 0x8) != 0) {
                        String message = "金錢不足!";
                        battleScreen.open(message, 0, 0, 0, 0, 0, graphics.stringWidth(message) + 24, 48, 0L, 6);
                        maxHp = 0x3c;
                    }
                }
                break;
            case 30:
                if (isLeftPressed() || isRightPressed()) {
                    // Left and right toggle between button 0 (buy) and button 1 (cancel).
                    ++buttonFocus;
                    buttonFocus &= 1;
                }
                if (isActionPressed()) maxHp = 20;
                if (isConfirmPressed()) {
                    maxHp = 20;
                    // Cancel leaves the shop in state 20 with nothing bought.
                    if (buttonFocus == 1) break;
                    idx = comboCount2 + comboTimer;
                    // The purchase is charged only when addInventoryItem returns a non-negative
                    // value.
                    if (addInventoryItem(itemIds[idx], 1) >= 0) {
                        // Price is paid from inventory.balance first. If the balance does not
                        // strictly exceed the price, player.money covers the price minus any
                        // positive balance. For example, a balance of 30 and a cost of 100 takes
                        // 70 from money, and a balance equal to the cost takes 0.
                        if (inventory.balance > itemCosts[idx]) {
                            inventory.addBalance(-itemCosts[idx]);
                        } else {
                            int cost = 0;
                            if (inventory.balance > 0) {
                                cost = itemCosts[idx] - inventory.balance;
                                inventory.addBalance(-itemCosts[idx]);
                            } else {
                                cost = itemCosts[idx];
                            }
                            player.money -= cost;
                        }
                        // Buying can change the list, so it is rebuilt. If the old index now lies
                        // past levelIndex - 1 - expBarX, the view steps up one: by scrolling when
                        // scrolled, otherwise by moving the cursor.
                        levelIndex = buildMenuItems(mpBarY);
                        if (idx > levelIndex - 1 - expBarX) {
                            if (comboTimer > 0) {
                                comboTimer--;
                            } else {
                                comboCount2--;
                            }
                        }
                        idx = comboCount2 + comboTimer;
                        jumpFrames = 15;
                        layoutMenuItem(GameData.itemTable[itemIds[idx]][1] - 1);
                    }
                }
                break;
            case 50:
                if (updatePayment()) {
                    maxHp = 20;
                    levelIndex = buildMenuItems(mpBarY);
                }
                break;
            case 60:
                // Bit 0x1000000 on the message box ends state 60 and returns to the list. Until it
                // is set the box keeps updating.
                if ((battleScreen.flags & 0x1000000) != 0) {
                    battleScreen.close();
                    maxHp = 20;
                } else {
                    battleScreen.update();
                }
                break;
        }
        return false;
    }

    private void paintShop() {
        ActorData current = player.leader;
        Object unused = null;
        if (current == null) return;
        // States below 10 draw nothing. A state of 20 to 39 draws the list, and 30 to 49 draws the
        // buy/cancel box.
        if (maxHp >= 10) {
            int panelX = 3;
            int panelY = -2;
            if (maxHp == 60) {
                battleScreen.paint();
            } else if (maxHp == 50) {
                drawPayment();
            } else {
                drawBackground();
                if (maxHp >= 20 && maxHp < 40) {
                    panelX = 35;
                    panelY = 43;
                    DialogBox.drawFrame(35, 43, 14, 14, 0, 15);
                    int padX = 0;
                    int padY = 0;
                    drawProgressBar(68, 61, 9);
                    int focusIndex = comboCount2 * rowHeight + 71 - 2;
                    graphics.fillBox(41, focusIndex, 197, focusIndex + 18, GraphicsContext.rgb(232, 107, 207));
                    int visibleCount = levelIndex;
                    if (visibleCount > expBarX) visibleCount = expBarX;
                    int index = 0;
                    for (index = 0; index < visibleCount; ++index) {
                        int idx = index + comboTimer;
                        int itemId = itemIds[idx];
                        // Hidden rows still take their row slot, leaving a gap.
                        if ((itemFlags[idx] & 0x2) != 0) continue;
                        if ((itemFlags[idx] & 0x4) != 0) {
                            // money
                            imageBank.drawImageFrame(GameData.itemTable[itemId][3], GameData.itemTable[itemId][4], 53, 71 + index * rowHeight, 0);
                            drawNumber(119, 74 + index * rowHeight, itemCosts[idx], 2, 2);
                            imageBank.drawImageFrame(2, 11, 121, 74 + index * rowHeight, 0);
                            continue;
                        }
                        // Owned or unaffordable entries are drawn tinted.
                        if ((itemFlags[idx] & 0x9) != 0) {
                            SpriteImageCache.setTint(10, -160, -160);
                            imageBank.drawTinted(GameData.itemTable[itemId][3], GameData.itemTable[itemId][4], 53, 71 + index * rowHeight, 0, 1, 0);
                        } else {
                            imageBank.drawImageFrame(GameData.itemTable[itemId][3], GameData.itemTable[itemId][4], 53, 71 + index * rowHeight, 0);
                        }
                        drawNumber(179, 75 + index * rowHeight, itemCosts[idx], 2, 2);
                        imageBank.drawImageFrame(2, 11, 181, 75 + index * rowHeight, 0);
                    }
                    // The arrows bob every 2 frames and are held still while the confirm box is
                    // open.
                    int arrowPhase = (frameTick & 0x2) >> 1;
                    if (maxHp == 30) arrowPhase = 0;
                    Image slotImage = imageBank.getImage(6);
                    // The down arrow appears only with at least 6 entries and more below the
                    // window.
                    if (levelIndex >= 6 && comboTimer < levelIndex - expBarX) {
                        graphics.drawImage(slotImage, 193, 173 + arrowPhase);
                    }
                    Image downImage = imageBank.getImage(8);
                    if (comboTimer > 0 && comboTimer <= levelIndex - expBarX) {
                        // (arrowPhase + 1) & 1 makes the up arrow bob opposite to the down arrow.
                        graphics.drawImage(downImage, 193, 71 + (arrowPhase + 1 & 1));
                    }
                    Image frameImage = imageBank.getImage(170);
                    graphics.drawImage(frameImage, 45, 41);
                    Image coinImage = imageBank.getImage(117);
                    graphics.drawImagePart(coinImage, 0, 0, 13, 14, 123, 47);
                    // The money shown is player.money plus inventory.balance, the same total spent
                    // in state 30.
                    drawNumber(176, 51, player.money + inventory.balance, 2, 2);
                    imageBank.drawImageFrame(2, 11, 178, 51, 0);
                    DialogBox.drawFrame(-16, 192, 24, 7, 0, 16);
                    drawScrollText();
                }
                if (maxHp >= 30 && maxHp < 50) {
                    int posX = 0;
                    int posY = 0;
                    // In state 30 the 96x72 box is centred on screen. Other states place it from
                    // panelX/panelY.
                    if (maxHp == 30) {
                        posX = (GraphicsContext.width - 96) / 2;
                        posY = (GraphicsContext.height - 72) / 2;
                    } else {
                        posX = panelX + 50;
                        posY = panelY + 10;
                    }
                    DialogBox.drawFrame(posX, posY, 8, 6, 0, 16);
                    Image image = imageBank.getImage(153);
                    graphics.drawImage(image, posX + 14, posY + 7);
                    // The focused button draws normally and the other is tinted.
                    if (buttonFocus == 0) {
                        imageBank.drawImageFrame(2, 23, posX + 18, posY + 43, 0);
                    } else {
                        SpriteImageCache.setTint(50, 50, 50);
                        imageBank.drawTinted(2, 23, posX + 18, posY + 43, 0, 4, 0);
                    }
                    if (buttonFocus == 1) {
                        imageBank.drawImageFrame(2, 24, posX + 64, posY + 43, 0);
                    } else {
                        SpriteImageCache.setTint(50, 50, 50);
                        imageBank.drawTinted(2, 24, posX + 64, posY + 43, 0, 4, 0);
                    }
                }
            }
        }
    }

    public final void showNotify() {
        // The delayTicks value chooses which track restarts when the canvas is shown again.
        active = false;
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
                graphics.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), x + sprite.offsetX, y + sprite.offsetY, sprite.transform);
            }
            return;
        } else {
            prepareSprite(sprite, 0, 0, palette);
            // The child is drawn before the parent, so the parent covers it. Its position is
            // relative to the parent's.
            if (sprite.child != null) {
                drawSprite(sprite.child, x + sprite.child.posX, y + sprite.child.posY, flags, palette);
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
                red = levelTable[palette - 1][0];
                green = levelTable[palette - 1][1];
                blue = levelTable[palette - 1][2];
            }
        }
        // The tint is set even when zero, so a previous sprite's tint never carries over.
        SpriteImageCache.setTint(red, green, blue);
        if ((flags & 0xa) != 0) {
            if (palette == 0) {
                flags = 0;
            } else {
                SpriteImageCache.setPalette(GameData.palettes[palette]);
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
            imageBank.drawTinted(frame - 1000, sprite.frame, x + sprite.offsetX, y + sprite.offsetY, sprite.transform, flags, palette);
        } else {
            imageBank.drawTintedPart(sprite.imageId, sprite.frame, sprite.clipWidth, sprite.rangeMax, x + sprite.offsetX, y + sprite.offsetY, sprite.transform, flags);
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
            graphics.drawImagePart(midTile, 0, 0, remainder, 9, x + (tile + 1) * 9, y);
        }
        Image rightCap = imageBank.getImage(122);
        graphics.drawImagePart(rightCap, 2, 0, 9, 9, x + (tile + 1) * 9 + remainder, y);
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
        graphics.fillRect(x + 3, y + 3, fillClip, 1, GraphicsContext.rgb(1, 188, 1));
        int fillEnd;
        if (fillW < width - 1) {
            fillEnd = fillW;
        } else {
            fillEnd = width - 1;
        }
        graphics.fillRect(x + 3, y + 4, fillEnd, 1, GraphicsContext.rgb(148, 219, 64));
        graphics.fillRect(x + 3, y + 5, fillW, 1, GraphicsContext.rgb(1, 188, 1));
        // At full, the animated marker 181 sits above the bar end. Status bit 0x10000 swaps it to
        // image 126.
        if (value >= max) {
            overlaySprites[0].animId = 181;
            overlaySprites[0].action = 0;
            spriteRenderer.animate(overlaySprites[0]);
            if ((player.leader.statusFlags & 0x10000) != 0) overlaySprites[0].imageId = 126;
            drawSpriteAt(overlaySprites[0], barX + 2, y - 17);
        }
        int coinCount;
        if ((coinCount = inventory.countItem(205)) > 0) {
            drawIcon(barX + 25, y + 2, 12, 2, 4);
            drawDigits(barX + 33, y + 1, coinCount, 2);
        }
    }

    private void drawObjects(int x, int y) {
        ActorStats[] objects = effectPool;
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
                            ny = obj.data.valueD - obj.data.owner.rangeMax + offsetY + obj.gold;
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
                    spriteRenderer.animateFor(obj.item, obj);
                    if (GameData.debugMode && GameData.debugFlags[2] == 1) {
                        int x1 = drawX + obj.flagA;
                        int y1 = drawY + obj.flagC;
                        int x2 = drawX + obj.flagB;
                        int y2 = drawY + obj.flagD;
                        graphics.drawBox(x1, y1, x2, y2, 65280);
                    }
                    if ((obj.item.stateFlags & 6144) != 0) {
                        emitSpriteEffect(obj.item, obj.index, obj.counter);
                    }
                    if ((obj.item.stateFlags & 16) != 0) {
                        // The 0x10 request is cleared before the effect spawns, so it fires once.
                        obj.item.stateFlags &= ResourceLoader.invert(16);
                        spawnEffect(0, obj.index, obj.counter);
                    }
                    if ((obj.speed & 16384) != 0) {
                        if ((obj.item.stateFlags & 1) != 0) obj.attack = -1;
                        drawSpriteAt(obj.item, drawX, drawY);
                    } else if ((obj.speed & 8) != 0) {
                        // Trail mode draws defense - attack + 1 copies, each shifted right by
                        // level >> 3 pixels. It uses action (action & 1) + 2, then restores the
                        // saved action and draws once more at the end position.
                        int savedB = obj.item.action;
                        obj.item.action = (savedB & 1) + 2;
                        spriteRenderer.animate(obj.item);
                        int step = 0;
                        while (step <= obj.defense - obj.attack) {
                            drawSpriteAt(obj.item, drawX, drawY);
                            if (GameData.debugMode && GameData.debugFlags[2] == 1) {
                                int x1 = drawX + obj.flagA;
                                int y1 = drawY + obj.flagC;
                                int x2 = drawX + obj.flagB;
                                int y2 = drawY + obj.flagD;
                                graphics.drawBox(x1, y1, x2, y2, 16711680);
                            }
                            step++;
                            drawX += obj.level >> 3;
                        }
                        obj.item.action = savedB;
                        spriteRenderer.animate(obj.item);
                        drawSpriteAt(obj.item, drawX, drawY);
                        if (GameData.debugMode && GameData.debugFlags[2] == 1) {
                            int x1 = drawX + obj.flagA;
                            int y1 = drawY + obj.flagC;
                            int x2 = drawX + obj.flagB;
                            int y2 = drawY + obj.flagD;
                            graphics.drawBox(x1, y1, x2, y2, 16711680);
                        }
                    } else if ((obj.speed & 8192) != 0) {
                        spriteRenderer.animate(obj.item);
                        int step = 0;
                        while (step <= obj.defense - obj.attack) {
                            drawSpriteAt(obj.item, drawX, drawY);
                            if (GameData.debugMode && GameData.debugFlags[2] == 1) {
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
                            copy.item.action = obj.item.action;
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
                            drawDigits(drawX, drawY - obj.item.rangeMax, obj.defense / 6 + 1, 3);
                        }
                        if (GameData.debugMode && GameData.debugFlags[2] == 1) {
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
            graphics.drawImagePart(midTile, 0, 0, remainder, 9, x + (tile + 1) * 9, y);
        }
        Image rightCap = imageBank.getImage(123);
        graphics.drawImagePart(rightCap, 2, 0, 9, 9, x + (tile + 1) * 9 + remainder, y);
        // max must be non-zero or this division throws. The fill is right-aligned, with the empty
        // part on the left.
        int filledW = value * width / max;
        int emptyW = width - filledW;
        int inset = 0;
        // Near full, the top row starts 2 px in. The middle row starts 1 px in when emptyW is 0,
        // and 2 px in when emptyW is 1.
        if (emptyW < 2) inset = 2;
        graphics.fillRect(x + 4 + emptyW + inset, y + 3, filledW - inset, 1, GraphicsContext.rgb(167, 36, 223));
        if (emptyW < 1) inset = 1;
        graphics.fillRect(x + 4 + emptyW + inset, y + 4, filledW - inset, 1, GraphicsContext.rgb(223, 95, 233));
        graphics.fillRect(x + 4 + emptyW, y + 5, filledW, 1, GraphicsContext.rgb(167, 36, 223));
        Image iconImage = imageBank.getImage(118);
        graphics.drawImage(iconImage, x + 125, y - 14);
        imageBank.drawImageFrame(2, player.rank, x + 125 + 11, y - 14 + 7, 0);
    }

    private void updateClouds() {
        // At quality 2 or lower the clouds are neither moved nor drawn.
        if (SpriteImageCache.quality <= 2) return;
        Object unused = null;
        int zero = 0;
        for (int cloud = 0; cloud < 4; cloud++) {
            // A cloud respawns past the right edge once x + 70 reaches 0, with a new height and
            // speed.
            if (actionIndex[cloud] + 70 <= 0) {
                actionIndex[cloud] = GraphicsContext.width + randomInt(30);
                actionOffsets[cloud] = randomInt(145) + 15;
                actionValues[cloud] = randomInt(3) + 1;
            } else {
                actionIndex[cloud] -= actionValues[cloud];
            }
        }
        for (int cloud = 0; cloud < 4; cloud++) {
            // Even and odd clouds alternate between images 80 and 81.
            Image image = imageBank.getImage(80 + (cloud & 1));
            graphics.drawImage(image, actionIndex[cloud], actionOffsets[cloud]);
        }
    }

    private void drawScrollText() {
        // Text wider than the screen waits jumpFrames, then scrolls 2 px per call. Once fully off
        // the left it restarts at x 12 with a new 15-frame wait.
        if (textWidth > GraphicsContext.width) {
            jumpFrames--;
            if (jumpFrames <= 0) {
                lineHeight -= 2;
                if (lineHeight < -textWidth) {
                    lineHeight = 12;
                    jumpFrames = 15;
                }
            }
        }
        int y = GraphicsContext.height - 96;
        y += 12;
        int[] titleSize = parseTagColors(titleText);
        int[] subtitleSize = parseTagColors(subtitleText);
        // With a subtitle, the title stays at x 14 and only the subtitle scrolls.
        if (subtitleText.length() > 0) {
            graphics.drawString(stripColorTag(titleText), 14, y, titleSize[0], titleSize[1]);
        } else {
            graphics.drawString(stripColorTag(titleText), lineHeight, y, titleSize[0], titleSize[1]);
        }
        graphics.drawString(stripColorTag(subtitleText), lineHeight, y + graphics.fontHeight, subtitleSize[0], subtitleSize[1]);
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
