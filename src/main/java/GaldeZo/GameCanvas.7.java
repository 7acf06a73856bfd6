package GaldeZo;

import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends FullCanvas implements Runnable, CommandListener {
    public static final int COLOR_RED;
    public static final int COLOR_GOLD;
    int hitCount;
    static final byte[] bounceOffsets;
    int menuCursor;
    static int difficulty;
    int textLine;
    static int pageIndex;
    static int pageSize;
    static int gridColumns;
    int chartIndex;
    static int keyState;
    int waveIndex;
    public static String appTitle;
    public static String appVersion;
    int questState;
    boolean questDone;
    int[][] mapGrid;
    int spawnInterval;
    int spawnTimer;
    int spawnCount;
    int spawnX;
    int spawnY;
    int shakeX;
    int shakeY;
    int shakeTimer;
    int[] eventQueue;
    String firstName;
    String secondName;
    String thirdName;
    int[] dropIds;
    int[] dropX;
    int[] dropY;
    int trapTimer;
    int trapState;
    boolean trapActive;
    int bossPhase;
    int bossTimer;
    int bossX;
    int bossY;
    int[] orbX;
    int[] orbY;
    int[] orbState;
    int orbCount;
    int[] orbTimers;
    int fadeColor;
    final int[][] panelOffsets;
    final int[][] panelRows;
    int[] starX;
    int[] starY;
    int starCount;
    static SpriteImageCache imageBank;
    static AnimTable animA;
    static AnimTable camera;
    static int statusTimer;
    static StoreBilling inventory;
    static nokia20.Renderer graphics;
    static nokia20.ResourceLoader recordStore;
    static ActorStats[] effects;
    static int effectCount;
    static byte[] nameBuffer;
    static final int[] bitMasks;
    static Hero player;
    static int loadStep;
    int frameTimer;
    int blinkTimer;
    public static int score;
    public boolean isBusy;
    boolean autoSave;
    boolean showHud;
    final int[] directionBits;
    final int[][] skillKeys;
    int goldGain;
    int titleSpeed;
    int statHp;
    int statMp;

    private boolean updateEquipMenu() {
        // Without a party leader the menu closes at once; drawEquipMenu draws nothing in that case
        // either.
        if (player.actor == null) {
            return true;
        }
        // Equip menu state machine, stepped once per frame. It returns true when the menu should
        // close. States: 0 init, 10 tab and slot view, 11 change-or-remove prompt, 12 build item
        // list, 15 dialog, 20 item list, 30 buy confirm, 40 exit confirm, 45 and 50 unload and
        // close.
        switch (trapState) {
            case 0:
                trapState = 10;
                orbY[1] = orbX[1] = 0;
                break;
            case 10:
                if (isBackPressed()) {
                    return true;
                }
                if (isLeftPressed()) {
                    // Pressing left on the first tab leaves the menu rather than wrapping.
                    orbX[0]--;
                    if (orbX[0] < 0) {
                        orbX[0] = 0;
                        return true;
                    }
                }
                if (isRightPressed()) {
                    orbX[0]++;
                    if (orbX[0] > orbState[0] - 1) {
                        orbX[0] = orbState[0] - 1;
                    }
                }
                // The tab-change hook runs on any horizontal press, even one clamped at the last
                // tab.
                if (isLeftPressed() || isRightPressed()) {
                    updateRowLimits();
                }
                bossY = orbX[0];
                if (isUpPressed()) {
                    // At the top row the list scrolls instead of the cursor moving; the clamp
                    // below then keeps the cursor at 0.
                    if (orbX[1] == 0 && orbY[1] > 0) {
                        orbY[1]--;
                    }
                    orbX[1]--;
                    if (orbX[1] < 0) {
                        orbX[1] = 0;
                    }
                }
                if (isDownPressed()) {
                    // The list scrolls only from the bottom row and only while rows remain below.
                    // With 10 entries and 6 visible rows, scroll stops at 4.
                    if (orbX[1] == bossTimer - 1 && orbY[1] < orbState[1] - bossTimer) {
                        orbY[1]++;
                    }
                    orbX[1]++;
                    if (orbX[1] >= bossTimer) {
                        orbX[1] = bossTimer - 1;
                    }
                }
                if (isSelectPressed() && trapActive) {
                    // The chosen slot position is saved in cursor[2] and scroll[2]. The item list
                    // reuses cursor[1] and scroll[1], so this copy is what states 11 and 20 use
                    // and what is restored on return.
                    orbX[2] = orbX[1];
                    orbY[2] = orbY[1];
                    int slot = orbX[1] + orbY[1];
                    // Accessory and armour rows past the unlocked slot count are shown greyed and
                    // cannot be chosen.
                    if (bossY == 1 && slot >= player.itemSlots || bossY == 2 && slot >= player.armorSlotCount) {
                        break;
                    }
                    boolean occupied = false;
                    if (bossY == 0) {
                        if (player.mountSlot >= 0) {
                            occupied = true;
                        }
                    } else if (bossY == 1) {
                        if (player.weaponSlots[slot] >= 0) {
                            occupied = true;
                        }
                    } else if (bossY == 2) {
                        if (player.armorSlots[slot] >= 0) {
                            occupied = true;
                        }
                    } else if (bossY == 3 && player.specialSlotIndex >= 0) {
                        occupied = true;
                    }
                    // An empty category keeps the menu in the slot view.
                    if (collectItemsByFlags(directionBits[bossY]) == 0) {
                        break;
                    }
                    if (occupied) {
                        trapState = 11;
                    } else {
                        trapState = 12;
                    }
                    statHp = 0;
                }
                break;
            case 11:
                if (isUpPressed()) {
                    statHp = 0;
                }
                if (isDownPressed()) {
                    statHp = 1;
                }
                if (isLeftPressed() || isBackPressed()) {
                    trapState = 10;
                }
                if (!isSelectPressed()) {
                    break;
                }
                // Second choice takes the equipped item off; the first one opens the item list below
                if (statHp == 1) {
                    if (bossY == 0) {
                        if (player.mountSlot >= 0) {
                            removeItemEffect(player.mountId);
                            player.items[player.mountSlot][1] &= ~0x100000;
                            player.mountSlot = -1;
                            player.mountId = -1;
                        }
                    } else if (bossY == 1) {
                        int slot = orbX[2] + orbY[2];
                        if (player.weaponSlots[slot] >= 0) {
                            removeItemEffect(player.weaponIds[slot]);
                            // 0xfeffffff is ~0x1000000; it clears the accessory bit that state 20
                            // sets.
                            player.items[player.weaponSlots[slot]][1] &= 0xfeffffff;
                            player.weaponSlots[slot] = -1;
                            player.weaponIds[slot] = -1;
                        }
                    } else if (bossY == 2) {
                        int slot = orbX[2] + orbY[2];
                        if (player.armorSlots[slot] >= 0) {
                            removeItemEffect(player.armorIds[slot]);
                            player.items[player.armorSlots[slot]][1] &= ~0x200000;
                            player.armorSlots[slot] = -1;
                            player.armorIds[slot] = -1;
                        }
                    } else if (bossY == 3 && player.specialSlotIndex >= 0) {
                        removeItemEffect(player.specialSlotItem);
                        player.items[player.specialSlotIndex][1] &= ~0x400000;
                        player.specialSlotIndex = -1;
                        player.specialSlotItem = -1;
                    }
                    trapState = 10;
                    break;
                }
            case 12:
                {
                    int count;
                    if ((count = collectItemsByFlags(directionBits[bossY])) != 0) {
                        orbState[1] = count;
                        orbY[1] = orbX[1] = 0;
                        // The first entry's info is shown as soon as the list opens.
                        layoutMenuItem(GameData.entryTable[dropIds[0]][1] - 1);
                        orbCount = 20;
                        // visibleRows is the smaller of the entry count and 6.
                        if (orbState[1] < 6) {
                            bossTimer = orbState[1];
                        } else {
                            bossTimer = 6;
                        }
                        if (orbState[1] > 0) {
                            trapState = 20;
                        }
                    }
                    break;
                }
            case 15:
                if (updatePayment()) {
                    if (autoSave) {
                        // Progress values 208 and 209 raise the accessory slots to 10 and the
                        // armour slots to 8.
                        if (inventory.getItemCount(208) > 0) {
                            player.itemSlots = 10;
                        }
                        if (inventory.getItemCount(209) > 0) {
                            player.armorSlotCount = 8;
                        }
                    }
                    trapState = 10;
                }
                break;
            case 20:
                {
                    if (isUpPressed()) {
                        if (orbX[1] == 0 && orbY[1] > 0) {
                            orbY[1]--;
                        }
                        orbX[1]--;
                        if (orbX[1] < 0) {
                            orbX[1] = 0;
                        }
                    }
                    if (isDownPressed()) {
                        if (orbX[1] == bossTimer - 1 && orbY[1] < orbState[1] - bossTimer) {
                            orbY[1]++;
                        }
                        orbX[1]++;
                        if (orbX[1] >= bossTimer) {
                            orbX[1] = bossTimer - 1;
                        }
                    }
                    int index = orbX[1] + orbY[1];
                    if (isUpPressed() || isDownPressed()) {
                        titleSpeed = 15;
                        layoutMenuItem(GameData.entryTable[dropIds[index]][1] - 1);
                    }
                    if (isSelectPressed() || isRightPressed()) {
                        // Entry already equipped
                        if ((dropY[index] & 2) != 0) {
                            break;
                        }
                        // The previous item is returned and its inventory mark cleared before the
                        // new entry is marked, so only one entry of the slot keeps the bit. The
                        // list is rebuilt afterwards to refresh its flags.
                        if (bossY == 0) {
                            if (player.mountSlot >= 0) {
                                removeItemEffect(player.mountId);
                                player.items[player.mountSlot][1] &= ~0x100000;
                                player.mountSlot = -1;
                                player.mountId = -1;
                            }
                            player.items[orbTimers[index]][1] |= 0x100000;
                            applyEffect(dropIds[index]);
                            dropY[index] |= 2;
                            player.mountSlot = orbTimers[index];
                            player.mountId = dropIds[index];
                            collectItemsByFlags(1);
                        } else if (bossY == 1) {
                            int slot = orbX[2] + orbY[2];
                            if (player.weaponSlots[slot] >= 0) {
                                removeItemEffect(player.weaponIds[slot]);
                                player.items[player.weaponSlots[slot]][1] &= 0xfeffffff;
                                player.weaponSlots[slot] = -1;
                                player.weaponIds[slot] = -1;
                            }
                            player.items[orbTimers[index]][1] |= 0x1000000;
                            dropY[index] |= 2;
                            applyEffect(dropIds[index]);
                            player.weaponSlots[slot] = orbTimers[index];
                            player.weaponIds[slot] = dropIds[index];
                            collectItemsByFlags(8);
                        } else if (bossY == 2) {
                            int slot = orbX[2] + orbY[2];
                            if (player.armorSlots[slot] >= 0) {
                                removeItemEffect(player.armorIds[slot]);
                                player.items[player.armorSlots[slot]][1] &= ~0x200000;
                                player.armorSlots[slot] = -1;
                                player.armorIds[slot] = -1;
                            }
                            player.items[orbTimers[index]][1] |= 0x200000;
                            dropY[index] |= 2;
                            player.armorSlots[slot] = orbTimers[index];
                            player.armorIds[slot] = dropIds[index];
                            collectItemsByFlags(2);
                        } else if (bossY == 3) {
                            if (player.specialSlotIndex >= 0) {
                                removeItemEffect(player.specialSlotItem);
                                player.items[player.specialSlotIndex][1] &= ~0x400000;
                                player.specialSlotIndex = -1;
                                player.specialSlotItem = -1;
                            }
                            player.items[orbTimers[index]][1] |= 0x400000;
                            applyEffect(dropIds[index]);
                            dropY[index] |= 2;
                            player.specialSlotIndex = orbTimers[index];
                            player.specialSlotItem = dropIds[index];
                            collectItemsByFlags(32);
                        }
                    }
                    // Back or left returns to the slot view and restores the slot position saved
                    // on entry.
                    if (!isBackPressed() && !isLeftPressed()) {
                        break;
                    }
                    trapState = 10;
                    updateRowLimits();
                    orbX[1] = orbX[2];
                    orbY[1] = orbY[2];
                    break;
                }
            case 30:
                if (isLeftPressed() || isRightPressed()) {
                    // Toggles cursor[2] between 0 and 1, where 1 means cancel.
                    orbX[2]++;
                    orbX[2] &= 1;
                }
                if (isBackPressed()) {
                    trapState = 20;
                }
                if (isSelectPressed()) {
                    trapState = 20;
                    if (orbX[2] == 1) {
                        break;
                    }
                    int index = orbX[1] + orbY[1];
                    // Gold is taken only when addItem reports success (a non-negative result). The
                    // shop list is then recounted and reset to the top.
                    if (addInventoryItem(dropIds[index], 1) >= 0) {
                        player.money -= dropX[index];
                        orbState[1] = buildMenuItems(bossPhase);
                        orbY[1] = orbX[1] = 0;
                        orbCount = 20;
                        bossTimer = 6;
                    }
                }
                break;
            case 40:
                if (isLeftPressed() || isRightPressed()) {
                    orbX[2]++;
                    orbX[2] &= 1;
                }
                if (isBackPressed()) {
                    trapState = 10;
                }
                if (isSelectPressed()) {
                    trapState = 10;
                    // Only choice 0 confirms leaving and goes on to unload.
                    if (orbX[2] == 0) {
                        trapState = 45;
                    }
                }
                break;
            case 45:
            case 50:
                unloadResources(false);
                return true;
            default:
                break;
        }
        return false;
    }

    private void drawEquipMenu() {
        if (player.actor == null) {
            return;
        }
        if (trapState < 10) {
            return;
        }
        drawBackground();
        // States 10 to 19 and 40 and up draw the slot view. States 20 to 39 draw the item list
        // below.
        if (trapState < 20 || trapState >= 40) {
            drawPartyPanel(35, 43);
            DialogBox.drawFrame(35, 151, 14, 8, 0, 15);
            if (bossY == 0) {
                drawNumber(61, 173, 1, 1, 2);
                drawProgressBar(51, 187, 9);
                if (player.mountSlot >= 0) {
                    int item = player.mountId;
                    imageBank.drawSpriteAt(GameData.entryTable[item][3], GameData.entryTable[item][4], 61, 173, 0);
                    imageBank.drawSpriteAt(2, 9, 61, 192, 0);
                    Image image = imageBank.getImage(138);
                    graphics.drawFrame(image, 10, 10, 12, 75, 194);
                    drawNumber(85, 194, GameData.tripleTable[GameData.entryTable[item][7]][1], 0, 0);
                }
            } else if (bossY == 3) {
                drawNumber(61, 173, 1, 1, 2);
                if (player.specialSlotIndex >= 0) {
                    int item = player.specialSlotItem;
                    imageBank.drawSpriteAt(GameData.entryTable[item][3], GameData.entryTable[item][4], 61, 173, 0);
                }
                drawProgressBar(51, 187, 9);
            } else if (bossY == 1) {
                // Highlight bar for the cursor row: an 18 px pitch starting at y 171, so row 2
                // starts at 207.
                int highlightY = orbX[1] * 18 + 173 - 2;
                graphics.fillArea(41, highlightY, 197, highlightY + 18, nokia20.Renderer.rgb(232, 107, 207));
                // Four slot rows are shown, offset by the scroll position.
                for (int row = 0; row < 4; row++) {
                    int slot = row + orbY[1];
                    int y = 173 + row * 18;
                    if (slot < player.itemSlots) {
                        drawNumberImage(61, y, slot + 1, 1, 2, 0);
                    } else {
                        drawNumberImage(61, y, slot + 1, 1, 2, 1);
                    }
                    int item = player.weaponIds[slot];
                    if (player.weaponSlots[slot] >= 0) {
                        imageBank.drawSpriteAt(GameData.entryTable[item][3], GameData.entryTable[item][4], 61, y, 0);
                    }
                    y += 14;
                    if (row < 4) {
                        drawProgressBar(51, y, 9);
                    }
                }
            } else if (bossY == 2) {
                int highlightY = orbX[1] * 18 + 173 - 2;
                graphics.fillArea(41, highlightY, 197, highlightY + 18, nokia20.Renderer.rgb(232, 107, 207));
                for (int row = 0; row < 4; row++) {
                    int slot = row + orbY[1];
                    int y = 173 + row * 18;
                    if (slot < player.armorSlotCount) {
                        drawNumberImage(61, y, slot + 1, 1, 2, 0);
                    } else {
                        drawNumberImage(61, y, slot + 1, 1, 2, 1);
                    }
                    int item = player.armorIds[slot];
                    if (player.armorSlots[slot] >= 0) {
                        imageBank.drawSpriteAt(GameData.entryTable[item][3], GameData.entryTable[item][4], 61, y, 0);
                        Image image = imageBank.getImage(28);
                        graphics.drawImage(image, 139, y - 6);
                        drawNumber(178, y, GameData.tripleTable[GameData.entryTable[item][7]][1], 0, 2);
                    }
                    y += 14;
                    if (row < 4) {
                        drawProgressBar(51, y, 9);
                    }
                }
            }
            Image downArrow = imageBank.getImage(6);
            // The down arrow shows while more rows lie below the visible ones.
            if (orbState[1] >= bossX && orbY[1] < orbState[1] - bossTimer) {
                graphics.drawImage(downArrow, 185, 237);
            }
            Image upArrow = imageBank.getImage(8);
            if (orbY[1] > 0 && orbY[1] <= orbState[1]) {
                graphics.drawImage(upArrow, 185, 163);
            }
            // tabIcons row 0 is used when equipping is enabled and row 1 when it is not.
            int iconSet = 1;
            if (trapActive) {
                iconSet = 0;
            }
            for (int tab = 0; tab < orbState[0]; tab++) {
                if (bossY == tab) {
                    imageBank.drawSpriteAt(2, skillKeys[iconSet][tab], 51 + tab * 34, 156, 0);
                } else {
                    // The colour shift is set right before each dimmed draw of an unselected tab.
                    SpriteImageCache.setColorAdjust(50, 50, 50);
                    imageBank.drawSprite(2, skillKeys[iconSet][tab], 51 + tab * 34, 156, 0, 4, 0);
                }
            }
            if (trapState == 11) {
                int x = nokia20.Renderer.width - 50;
                int y = nokia20.Renderer.height / 2;
                DialogBox.drawFrame(x, y, 4, 4, 0, 15);
                Image prompt = imageBank.getImage(354);
                x += 12;
                y += 8;
                graphics.drawImage(prompt, x, y);
                y += 2;
                drawArrow(x - 8, y + 18 * statHp, 3);
                return;
            }
            if (trapState == 15) {
                drawPayment();
                return;
            }
        }
        if (trapState >= 20 && trapState < 40) {
            DialogBox.drawFrame(35, 43, 14, 14, 0, 15);
            drawProgressBar(68, 61, 9);
            int cursorRow = orbX[1];
            int rows;
            // rows is the smaller of the entry count and visibleRows.
            if ((rows = orbState[1]) > bossTimer) {
                rows = bossTimer;
            }
            int highlightY = cursorRow * orbCount + 71 - 2;
            graphics.fillArea(41, highlightY, 197, highlightY + 18, nokia20.Renderer.rgb(232, 107, 207));
            // With no weapon equipped the reference is 0, so every weapon with positive attack
            // shows as higher.
            short equippedAttack = 0;
            if (player.mountId >= 0) {
                equippedAttack = GameData.tripleTable[GameData.entryTable[player.mountId][7]][1];
            }
            for (int row = 0; row < rows; row++) {
                int index = row + orbY[1];
                int item = dropIds[index];
                // Flag bit 1 draws the entry red-tinted. Flag bit 2 (below) adds the equipped
                // marker.
                if ((dropY[index] & 1) != 0) {
                    SpriteImageCache.setColorAdjust(10, -160, -160);
                    imageBank.drawSprite(GameData.entryTable[item][3], GameData.entryTable[item][4], 53, 71 + row * orbCount, 0, 1, 0);
                } else {
                    imageBank.drawSpriteAt(GameData.entryTable[item][3], GameData.entryTable[item][4], 53, 71 + row * orbCount, 0);
                }
                if ((dropY[index] & 2) != 0) {
                    Image image = imageBank.getImage(7);
                    graphics.drawImage(image, 53, 75 + row * orbCount);
                }
                if (bossY == 0) {
                    short attack;
                    // Compare against the equipped weapon
                    if ((attack = GameData.tripleTable[GameData.entryTable[item][7]][1]) > equippedAttack) {
                        Image image = imageBank.getImage(142);
                        graphics.drawFrame(image, 10, 10, 12, 156, 73 + row * orbCount);
                        drawNumber(187, 73 + row * orbCount, attack, 4, 2);
                    } else if (attack < equippedAttack) {
                        Image image = imageBank.getImage(143);
                        graphics.drawFrame(image, 11, 10, 12, 156, 73 + row * orbCount);
                        drawNumber(187, 73 + row * orbCount, attack, 5, 2);
                    } else {
                        drawNumber(187, 73 + row * orbCount, attack, 0, 2);
                    }
                } else if (bossY == 2) {
                    Image image = imageBank.getImage(28);
                    graphics.drawImage(image, 151, 65 + row * orbCount);
                    drawNumber(189, 71 + row * orbCount, GameData.tripleTable[GameData.entryTable[item][7]][1], 0, 2);
                }
            }
            // blink is bit 1 of tick, so it flips every 2 ticks. The up arrow uses the opposite
            // phase, and both hold still in the buy confirm.
            int blink = (score & 2) >> 1;
            if (trapState == 30) {
                blink = 0;
            }
            Image downArrow = imageBank.getImage(6);
            if (orbState[1] >= 6 && orbY[1] < orbState[1] - bossTimer) {
                graphics.drawImage(downArrow, 193, 173 + blink);
            }
            Image upArrow = imageBank.getImage(8);
            if (orbY[1] > 0 && orbY[1] <= orbState[1] - bossTimer) {
                graphics.drawImage(upArrow, 193, 71 + (blink + 1 & 1));
            }
            if (bossY == 0) {
                Image title = imageBank.getImage(166);
                graphics.drawImage(title, 45, 41);
            } else if (bossY == 1) {
                Image title = imageBank.getImage(160);
                graphics.drawImage(title, 45, 41);
            } else if (bossY == 2) {
                Image title = imageBank.getImage(159);
                graphics.drawImage(title, 45, 41);
            } else if (bossY == 3) {
                Image title = imageBank.getImage(166);
                graphics.drawImage(title, 45, 41);
            }
            DialogBox.drawFrame(-16, 192, 24, 7, 0, 16);
            drawScrollText();
        }
    }

    private static void clearFlag(int flag) {
        // flag >> 3 picks the byte and flag & 7 picks the mask. 255 minus the mask clears just
        // that bit, e.g. flag 19 clears bitMasks[3] in byte 2.
        nameBuffer[flag >> 3] &= 255 - bitMasks[flag & 7];
    }

    private static void setFlag(int flag) {
        nameBuffer[flag >> 3] |= bitMasks[flag & 7];
    }

    private static void unloadResources(boolean includeBanks) {
        // Resource banks are released only on request; images and frames are always cleared.
        if (includeBanks) {
            animA.reset();
            camera.reset();
        }
        imageBank.clearFrames();
        imageBank.clearImages();
        System.gc();
    }

    private static void releaseMapImages() {
        // Releases image ids 256 through 335.
        for (int k = 0; k < 80; k++) {
            SpriteImageCache.clearImage(256 + k);
        }
        System.gc();
    }

    private static void releaseActor(ActorData actor) {
        if (actor == null) {
            return;
        }
        // Only references are dropped; the array itself stays the same length.
        for (int k = 0; k < actor.animFrames.length; k++) {
            actor.animFrames[k] = null;
        }
        actor.owner = null;
    }

    private void loadMap(int entry) {
        // A negative entry leaves the current map loaded.
        if (entry < 0) {
            return;
        }
        // maps[entry][0] gives the map id, and that id indexes the same table again for the map's
        // own row.
        short map = GameData.frameTable[entry][0];
        loadStep = 0;
        starCount = GameData.frameTable[map][2];
        goldGain = GameData.frameTable[map][3];
        fadeColor = map;
        // The old map's images are dropped before the new map loads. Any exception from the pause
        // is ignored.
        imageBank.clearImages();
        imageBank.clearFrames();
        try {
            System.gc();
            Thread.sleep(50L);
        } catch (Exception ignored) {}
        isBusy = false;
        showHud = false;
        frameTimer = 0;
        statusTimer = map;
        frameTimer = nokia20.ResourceLoader.invert(GameData.frameTable[map][11]);
        // Map flag 8 places twelve markers from one anchor layout chosen by randomInt(3). The
        // first six sit 16 px up and left of each anchor, the last six 64 right and 104 down.
        // Anchor (100, 50) gives (84, 34) and (164, 154).
        if ((frameTimer & 8) != 0) {
            int layout = 隨機值(3);
            for (int k = 0; k < 6; k++) {
                starX[k] = panelOffsets[layout][k] - 16;
                starY[k] = panelRows[layout][k] - 16;
                starX[k + 6] = panelOffsets[layout][k] + 64;
                starY[k + 6] = panelRows[layout][k] + 104;
            }
        }
        // Tiles, objects and events load before the state reset, camera setup and start.
        loadMapTiles(map);
        loadMapObjects(map);
        loadMapEvents(map);
        resetMapState();
        initCamera();
        startMap();
    }

    private boolean updateNotice() {
        // Notice sequence: 0 set up, 10 wait until not in quiet mode, then run the device effect,
        // 20 wait for it to end, 100 release the image and report done. State 80 skips straight to
        // 100.
        switch (blinkTimer) {
            case 0:
                statMp = 2;
                blinkTimer = 10;
                break;
            case 10:
                if (!convertPendingPoints()) {
                    nokia20.Delay.start(5000);
                    blinkTimer = 20;
                }
                break;
            case 20:
                if (!nokia20.Delay.isRunning()) {
                    blinkTimer = 100;
                }
                break;
            case 80:
                blinkTimer = 100;
                break;
            case 100:
                // Resets to 0 so the next notice starts over.
                blinkTimer = 0;
                SpriteImageCache.clearImage(155);
                return true;
            default:
                break;
        }
        return false;
    }

    private void drawNotice() {
        // From state 80 on, nothing is drawn.
        if (blinkTimer < 80) {
            Image image;
            if (blinkTimer == 10) {
                image = imageBank.getImage(154);
            } else {
                image = imageBank.getImage(155);
            }
            if (image != null) {
                // Subtraction binds tighter than the shift, so this is (width - w) / 2 + 10 and
                // (height - h) / 2. Width 176 and image width 100 give x 48.
                graphics.drawImage(image, (nokia20.Renderer.width - image.getWidth() >> 1) + 10, nokia20.Renderer.height - image.getHeight() >> 1);
            }
        }
    }

    private static boolean isBackPressed() {
        return recordStore.isPressed(115);
    }

    private static boolean isDownPressed() {
        // Held checks with keyRepeatDelay, so holding a direction repeats the step.
        if (!recordStore.isKeyDown(62, difficulty) && !recordStore.isKeyDown(120, difficulty)) {
            return false;
        }
        return true;
    }

    private static boolean isSelectPressed() {
        if (!recordStore.isPressed(117) && !recordStore.isPressed(59) && !recordStore.isPressed(58) && !recordStore.isPressed(59)) {
            return false;
        }
        return true;
    }

    private static boolean isLeftPressed() {
        if (!recordStore.isKeyDown(61, difficulty) && !recordStore.isKeyDown(116, difficulty)) {
            return false;
        }
        return true;
    }

    private static boolean isRightPressed() {
        if (!recordStore.isKeyDown(60, difficulty) && !recordStore.isKeyDown(118, difficulty)) {
            return false;
        }
        return true;
    }

    private static boolean isUpPressed() {
        if (!recordStore.isKeyDown(63, difficulty) && !recordStore.isKeyDown(114, difficulty)) {
            return false;
        }
        return true;
    }

    /**
     * Returns the index of the newest active attack overlapping the actor, or -1. A hit can also
     * stop the attack and set the actor's action.
     */
    private int findHittingAttack(ActorData actor) {
        if (actor == null) {
            return -1;
        }
        // Actors with any of these flag bits, or with 0x40, cannot be hit.
        if ((actor.velX & 0x40808018) != 0) {
            return -1;
        }
        if ((actor.velX & 0x40) != 0) {
            return -1;
        }
        // Actors with flag 1 ignore attacks whose owner has flag 1. Other actors ignore owners
        // with flag 2 or 4. Ownerless attacks hit only flag-1 actors.
        int mask = 6;
        if ((actor.velX & 1) != 0) {
            mask = 1;
        }
        int index = effectCount - 1;
        ActorStats attack;
        // Newest active attack whose box overlaps the actor
        while (true) {
            if (index < 0) {
                return -1;
            }
            if (((attack = effects[index]).speed & 2) != 0 && (attack.data != null ? (attack.data.velX & mask) == 0 : (actor.velX & 1) != 0)
                    && overlapsRect(attack.index + attack.flagA, attack.counter + attack.flagC, attack.index + attack.flagB, attack.counter + attack.flagD, actor)) {
                break;
            }
            index--;
        }
        // Attack flag 4 halts the attack on contact and spawns an effect. The actor takes action
        // 22 unless it has flag 0x100.
        if ((attack.speed & 4) != 0) {
            attack.speed &= nokia20.ResourceLoader.invert(6);
            attack.level = 0;
            attack.mana = 0;
            if ((actor.velX & 0x100) == 0) {
                actor.startX = 22;
            }
            spawnSparks(attack.data, attack.index, attack.counter, 4, 3, attack.kind);
        }
        // Attack flag 0x20 sets action 22 unless the actor has flag 0x100 or status bit 0x4000000.
        if ((attack.speed & 0x20) != 0 && (actor.velX & 0x100) == 0 && (actor.velY & 0x4000000) == 0) {
            actor.startX = 22;
        }
        // The index is returned even when neither flag 4 nor 0x20 applied.
        return index;
    }
}
