package GaldeZo;

import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends FullCanvas implements Runnable, CommandListener {
    public static final int SCREEN_WIDTH;
    public static final int SCREEN_HEIGHT;
    int gameState;
    static final byte[] lookupBytes;
    int stateTimer;
    static int keyRepeatDelay;
    int frameCounter;
    static int viewX;
    static int viewY;
    static int viewStep;
    int fadeLevel;
    static int loadStep;
    int menuIndex;
    public static String appName;
    public static String appVersion;
    int messageTimer;
    boolean paused;
    int[][] tileMap;
    int mapWidth;
    int mapHeight;
    int scrollX;
    int scrollY;
    int targetX;
    int targetY;
    int scrollSpeed;
    int dialogState;
    int[] dialogValues;
    String titleText;
    String bodyText;
    String footerText;
    int[] listItemIds;
    int[] listPrices;
    int[] listFlags;
    int listTotal;
    int equipState;
    boolean equipEnabled;
    int shopId;
    int visibleRows;
    int scrollThreshold;
    int currentTab;
    int[] cursor;
    int[] scroll;
    int[] listSizes;
    int rowHeight;
    int[] listInventoryIndices;
    int currentMap;
    final int[][] anchorX;
    final int[][] anchorY;
    int[] markerX;
    int[] markerY;
    int mapStyle;
    static ImageStore images;
    static ResourceBank primaryBank;
    static ResourceBank secondaryBank;
    static int loadedMap;
    static ProgressData progress;
    static nokia20.Screen screen;
    static nokia20.KeyInput input;
    static Attack[] attacks;
    static int attackCount;
    static byte[] flagBits;
    static final int[] bitMasks;
    static RPGGroup party;
    static int mapTick;
    int mapFlags;
    int noticeState;
    public static int tick;
    public boolean mapReady;
    boolean checkUpgrades;
    boolean mapStarted;
    final int[] tabCategories;
    final int[][] tabIcons;
    int mapTheme;
    int infoTimer;
    int confirmChoice;
    int noticeMode;

    private boolean updateEquipMenu() {
        // Without a party leader the menu closes at once; drawEquipMenu draws nothing in that case
        // either.
        if (party.leader == null) {
            return true;
        }
        // Equip menu state machine, stepped once per frame. It returns true when the menu should
        // close. States: 0 init, 10 tab and slot view, 11 change-or-remove prompt, 12 build item
        // list, 15 dialog, 20 item list, 30 buy confirm, 40 exit confirm, 45 and 50 unload and
        // close.
        switch (equipState) {
            case 0:
                equipState = 10;
                scroll[1] = cursor[1] = 0;
                break;
            case 10:
                if (isBackPressed()) {
                    return true;
                }
                if (isLeftPressed()) {
                    // Pressing left on the first tab leaves the menu rather than wrapping.
                    cursor[0]--;
                    if (cursor[0] < 0) {
                        cursor[0] = 0;
                        return true;
                    }
                }
                if (isRightPressed()) {
                    cursor[0]++;
                    if (cursor[0] > listSizes[0] - 1) {
                        cursor[0] = listSizes[0] - 1;
                    }
                }
                // The tab-change hook runs on any horizontal press, even one clamped at the last
                // tab.
                if (isLeftPressed() || isRightPressed()) {
                    onTabChanged();
                }
                currentTab = cursor[0];
                if (isUpPressed()) {
                    // At the top row the list scrolls instead of the cursor moving; the clamp
                    // below then keeps the cursor at 0.
                    if (cursor[1] == 0 && scroll[1] > 0) {
                        scroll[1]--;
                    }
                    cursor[1]--;
                    if (cursor[1] < 0) {
                        cursor[1] = 0;
                    }
                }
                if (isDownPressed()) {
                    // The list scrolls only from the bottom row and only while rows remain below.
                    // With 10 entries and 6 visible rows, scroll stops at 4.
                    if (cursor[1] == visibleRows - 1 && scroll[1] < listSizes[1] - visibleRows) {
                        scroll[1]++;
                    }
                    cursor[1]++;
                    if (cursor[1] >= visibleRows) {
                        cursor[1] = visibleRows - 1;
                    }
                }
                if (isSelectPressed() && equipEnabled) {
                    // The chosen slot position is saved in cursor[2] and scroll[2]. The item list
                    // reuses cursor[1] and scroll[1], so this copy is what states 11 and 20 use
                    // and what is restored on return.
                    cursor[2] = cursor[1];
                    scroll[2] = scroll[1];
                    int slot = cursor[1] + scroll[1];
                    // Accessory and armour rows past the unlocked slot count are shown greyed and
                    // cannot be chosen.
                    if (currentTab == 1 && slot >= party.accessorySlotCount || currentTab == 2 && slot >= party.armorSlotCount) {
                        break;
                    }
                    boolean occupied = false;
                    if (currentTab == 0) {
                        if (party.weaponSlotIndex >= 0) {
                            occupied = true;
                        }
                    } else if (currentTab == 1) {
                        if (party.accessorySlotIndices[slot] >= 0) {
                            occupied = true;
                        }
                    } else if (currentTab == 2) {
                        if (party.armorSlotIndices[slot] >= 0) {
                            occupied = true;
                        }
                    } else if (currentTab == 3 && party.specialSlotIndex >= 0) {
                        occupied = true;
                    }
                    // An empty category keeps the menu in the slot view.
                    if (buildItemList(tabCategories[currentTab]) == 0) {
                        break;
                    }
                    if (occupied) {
                        equipState = 11;
                    } else {
                        equipState = 12;
                    }
                    confirmChoice = 0;
                }
                break;
            case 11:
                if (isUpPressed()) {
                    confirmChoice = 0;
                }
                if (isDownPressed()) {
                    confirmChoice = 1;
                }
                if (isLeftPressed() || isBackPressed()) {
                    equipState = 10;
                }
                if (!isSelectPressed()) {
                    break;
                }
                // Second choice takes the equipped item off; the first one opens the item list below
                if (confirmChoice == 1) {
                    if (currentTab == 0) {
                        if (party.weaponSlotIndex >= 0) {
                            returnItem(party.weaponSlotItem);
                            party.inventory[party.weaponSlotIndex][1] &= ~0x100000;
                            party.weaponSlotIndex = -1;
                            party.weaponSlotItem = -1;
                        }
                    } else if (currentTab == 1) {
                        int slot = cursor[2] + scroll[2];
                        if (party.accessorySlotIndices[slot] >= 0) {
                            returnItem(party.accessorySlotItems[slot]);
                            // 0xfeffffff is ~0x1000000; it clears the accessory bit that state 20
                            // sets.
                            party.inventory[party.accessorySlotIndices[slot]][1] &= 0xfeffffff;
                            party.accessorySlotIndices[slot] = -1;
                            party.accessorySlotItems[slot] = -1;
                        }
                    } else if (currentTab == 2) {
                        int slot = cursor[2] + scroll[2];
                        if (party.armorSlotIndices[slot] >= 0) {
                            returnItem(party.armorSlotItems[slot]);
                            party.inventory[party.armorSlotIndices[slot]][1] &= ~0x200000;
                            party.armorSlotIndices[slot] = -1;
                            party.armorSlotItems[slot] = -1;
                        }
                    } else if (currentTab == 3 && party.specialSlotIndex >= 0) {
                        returnItem(party.specialSlotItem);
                        party.inventory[party.specialSlotIndex][1] &= ~0x400000;
                        party.specialSlotIndex = -1;
                        party.specialSlotItem = -1;
                    }
                    equipState = 10;
                    break;
                }
            case 12:
                {
                    int count;
                    if ((count = buildItemList(tabCategories[currentTab])) != 0) {
                        listSizes[1] = count;
                        scroll[1] = cursor[1] = 0;
                        // The first entry's info is shown as soon as the list opens.
                        showItemInfo(GameData.items[listItemIds[0]][1] - 1);
                        rowHeight = 20;
                        // visibleRows is the smaller of the entry count and 6.
                        if (listSizes[1] < 6) {
                            visibleRows = listSizes[1];
                        } else {
                            visibleRows = 6;
                        }
                        if (listSizes[1] > 0) {
                            equipState = 20;
                        }
                    }
                    break;
                }
            case 15:
                if (updateDialog()) {
                    if (checkUpgrades) {
                        // Progress values 208 and 209 raise the accessory slots to 10 and the
                        // armour slots to 8.
                        if (progress.getValue(208) > 0) {
                            party.accessorySlotCount = 10;
                        }
                        if (progress.getValue(209) > 0) {
                            party.armorSlotCount = 8;
                        }
                    }
                    equipState = 10;
                }
                break;
            case 20:
                {
                    if (isUpPressed()) {
                        if (cursor[1] == 0 && scroll[1] > 0) {
                            scroll[1]--;
                        }
                        cursor[1]--;
                        if (cursor[1] < 0) {
                            cursor[1] = 0;
                        }
                    }
                    if (isDownPressed()) {
                        if (cursor[1] == visibleRows - 1 && scroll[1] < listSizes[1] - visibleRows) {
                            scroll[1]++;
                        }
                        cursor[1]++;
                        if (cursor[1] >= visibleRows) {
                            cursor[1] = visibleRows - 1;
                        }
                    }
                    int index = cursor[1] + scroll[1];
                    if (isUpPressed() || isDownPressed()) {
                        infoTimer = 15;
                        showItemInfo(GameData.items[listItemIds[index]][1] - 1);
                    }
                    if (isSelectPressed() || isRightPressed()) {
                        // Entry already equipped
                        if ((listFlags[index] & 2) != 0) {
                            break;
                        }
                        // The previous item is returned and its inventory mark cleared before the
                        // new entry is marked, so only one entry of the slot keeps the bit. The
                        // list is rebuilt afterwards to refresh its flags.
                        if (currentTab == 0) {
                            if (party.weaponSlotIndex >= 0) {
                                returnItem(party.weaponSlotItem);
                                party.inventory[party.weaponSlotIndex][1] &= ~0x100000;
                                party.weaponSlotIndex = -1;
                                party.weaponSlotItem = -1;
                            }
                            party.inventory[listInventoryIndices[index]][1] |= 0x100000;
                            takeItem(listItemIds[index]);
                            listFlags[index] |= 2;
                            party.weaponSlotIndex = listInventoryIndices[index];
                            party.weaponSlotItem = listItemIds[index];
                            buildItemList(1);
                        } else if (currentTab == 1) {
                            int slot = cursor[2] + scroll[2];
                            if (party.accessorySlotIndices[slot] >= 0) {
                                returnItem(party.accessorySlotItems[slot]);
                                party.inventory[party.accessorySlotIndices[slot]][1] &= 0xfeffffff;
                                party.accessorySlotIndices[slot] = -1;
                                party.accessorySlotItems[slot] = -1;
                            }
                            party.inventory[listInventoryIndices[index]][1] |= 0x1000000;
                            listFlags[index] |= 2;
                            takeItem(listItemIds[index]);
                            party.accessorySlotIndices[slot] = listInventoryIndices[index];
                            party.accessorySlotItems[slot] = listItemIds[index];
                            buildItemList(8);
                        } else if (currentTab == 2) {
                            int slot = cursor[2] + scroll[2];
                            if (party.armorSlotIndices[slot] >= 0) {
                                returnItem(party.armorSlotItems[slot]);
                                party.inventory[party.armorSlotIndices[slot]][1] &= ~0x200000;
                                party.armorSlotIndices[slot] = -1;
                                party.armorSlotItems[slot] = -1;
                            }
                            party.inventory[listInventoryIndices[index]][1] |= 0x200000;
                            listFlags[index] |= 2;
                            party.armorSlotIndices[slot] = listInventoryIndices[index];
                            party.armorSlotItems[slot] = listItemIds[index];
                            buildItemList(2);
                        } else if (currentTab == 3) {
                            if (party.specialSlotIndex >= 0) {
                                returnItem(party.specialSlotItem);
                                party.inventory[party.specialSlotIndex][1] &= ~0x400000;
                                party.specialSlotIndex = -1;
                                party.specialSlotItem = -1;
                            }
                            party.inventory[listInventoryIndices[index]][1] |= 0x400000;
                            takeItem(listItemIds[index]);
                            listFlags[index] |= 2;
                            party.specialSlotIndex = listInventoryIndices[index];
                            party.specialSlotItem = listItemIds[index];
                            buildItemList(32);
                        }
                    }
                    // Back or left returns to the slot view and restores the slot position saved
                    // on entry.
                    if (!isBackPressed() && !isLeftPressed()) {
                        break;
                    }
                    equipState = 10;
                    onTabChanged();
                    cursor[1] = cursor[2];
                    scroll[1] = scroll[2];
                    break;
                }
            case 30:
                if (isLeftPressed() || isRightPressed()) {
                    // Toggles cursor[2] between 0 and 1, where 1 means cancel.
                    cursor[2]++;
                    cursor[2] &= 1;
                }
                if (isBackPressed()) {
                    equipState = 20;
                }
                if (isSelectPressed()) {
                    equipState = 20;
                    if (cursor[2] == 1) {
                        break;
                    }
                    int index = cursor[1] + scroll[1];
                    // Gold is taken only when addItem reports success (a non-negative result). The
                    // shop list is then recounted and reset to the top.
                    if (addItem(listItemIds[index], 1) >= 0) {
                        party.gold -= listPrices[index];
                        listSizes[1] = countShopItems(shopId);
                        scroll[1] = cursor[1] = 0;
                        rowHeight = 20;
                        visibleRows = 6;
                    }
                }
                break;
            case 40:
                if (isLeftPressed() || isRightPressed()) {
                    cursor[2]++;
                    cursor[2] &= 1;
                }
                if (isBackPressed()) {
                    equipState = 10;
                }
                if (isSelectPressed()) {
                    equipState = 10;
                    // Only choice 0 confirms leaving and goes on to unload.
                    if (cursor[2] == 0) {
                        equipState = 45;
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
        if (party.leader == null) {
            return;
        }
        if (equipState < 10) {
            return;
        }
        drawBackground();
        // States 10 to 19 and 40 and up draw the slot view. States 20 to 39 draw the item list
        // below.
        if (equipState < 20 || equipState >= 40) {
            drawPanel(35, 43);
            FramePainter.draw(35, 151, 14, 8, 0, 15);
            if (currentTab == 0) {
                drawNumber(61, 173, 1, 1, 2);
                drawDivider(51, 187, 9);
                if (party.weaponSlotIndex >= 0) {
                    int item = party.weaponSlotItem;
                    images.drawFrame(GameData.items[item][3], GameData.items[item][4], 61, 173, 0);
                    images.drawFrame(2, 9, 61, 192, 0);
                    Image image = images.getImage(138);
                    screen.drawImageRegion(image, 10, 10, 12, 75, 194);
                    drawNumber(85, 194, GameData.attackStats[GameData.items[item][7]][1], 0, 0);
                }
            } else if (currentTab == 3) {
                drawNumber(61, 173, 1, 1, 2);
                if (party.specialSlotIndex >= 0) {
                    int item = party.specialSlotItem;
                    images.drawFrame(GameData.items[item][3], GameData.items[item][4], 61, 173, 0);
                }
                drawDivider(51, 187, 9);
            } else if (currentTab == 1) {
                // Highlight bar for the cursor row: an 18 px pitch starting at y 171, so row 2
                // starts at 207.
                int highlightY = cursor[1] * 18 + 173 - 2;
                screen.fillRect(41, highlightY, 197, highlightY + 18, nokia20.Screen.rgb(232, 107, 207));
                // Four slot rows are shown, offset by the scroll position.
                for (int row = 0; row < 4; row++) {
                    int slot = row + scroll[1];
                    int y = 173 + row * 18;
                    if (slot < party.accessorySlotCount) {
                        drawNumberStyled(61, y, slot + 1, 1, 2, 0);
                    } else {
                        drawNumberStyled(61, y, slot + 1, 1, 2, 1);
                    }
                    int item = party.accessorySlotItems[slot];
                    if (party.accessorySlotIndices[slot] >= 0) {
                        images.drawFrame(GameData.items[item][3], GameData.items[item][4], 61, y, 0);
                    }
                    y += 14;
                    if (row < 4) {
                        drawDivider(51, y, 9);
                    }
                }
            } else if (currentTab == 2) {
                int highlightY = cursor[1] * 18 + 173 - 2;
                screen.fillRect(41, highlightY, 197, highlightY + 18, nokia20.Screen.rgb(232, 107, 207));
                for (int row = 0; row < 4; row++) {
                    int slot = row + scroll[1];
                    int y = 173 + row * 18;
                    if (slot < party.armorSlotCount) {
                        drawNumberStyled(61, y, slot + 1, 1, 2, 0);
                    } else {
                        drawNumberStyled(61, y, slot + 1, 1, 2, 1);
                    }
                    int item = party.armorSlotItems[slot];
                    if (party.armorSlotIndices[slot] >= 0) {
                        images.drawFrame(GameData.items[item][3], GameData.items[item][4], 61, y, 0);
                        Image image = images.getImage(28);
                        screen.drawImage(image, 139, y - 6);
                        drawNumber(178, y, GameData.defenseStats[GameData.items[item][7]][1], 0, 2);
                    }
                    y += 14;
                    if (row < 4) {
                        drawDivider(51, y, 9);
                    }
                }
            }
            Image downArrow = images.getImage(6);
            // The down arrow shows while more rows lie below the visible ones.
            if (listSizes[1] >= scrollThreshold && scroll[1] < listSizes[1] - visibleRows) {
                screen.drawImage(downArrow, 185, 237);
            }
            Image upArrow = images.getImage(8);
            if (scroll[1] > 0 && scroll[1] <= listSizes[1]) {
                screen.drawImage(upArrow, 185, 163);
            }
            // tabIcons row 0 is used when equipping is enabled and row 1 when it is not.
            int iconSet = 1;
            if (equipEnabled) {
                iconSet = 0;
            }
            for (int tab = 0; tab < listSizes[0]; tab++) {
                if (currentTab == tab) {
                    images.drawFrame(2, tabIcons[iconSet][tab], 51 + tab * 34, 156, 0);
                } else {
                    // The colour shift is set right before each dimmed draw of an unselected tab.
                    ImageStore.setColorShift(50, 50, 50);
                    images.drawFrameEffect(2, tabIcons[iconSet][tab], 51 + tab * 34, 156, 0, 4, 0);
                }
            }
            if (equipState == 11) {
                int x = nokia20.Screen.width - 50;
                int y = nokia20.Screen.height / 2;
                FramePainter.draw(x, y, 4, 4, 0, 15);
                Image prompt = images.getImage(354);
                x += 12;
                y += 8;
                screen.drawImage(prompt, x, y);
                y += 2;
                drawCursor(x - 8, y + 18 * confirmChoice, 3);
                return;
            }
            if (equipState == 15) {
                drawDialog();
                return;
            }
        }
        if (equipState >= 20 && equipState < 40) {
            FramePainter.draw(35, 43, 14, 14, 0, 15);
            drawDivider(68, 61, 9);
            int cursorRow = cursor[1];
            int rows;
            // rows is the smaller of the entry count and visibleRows.
            if ((rows = listSizes[1]) > visibleRows) {
                rows = visibleRows;
            }
            int highlightY = cursorRow * rowHeight + 71 - 2;
            screen.fillRect(41, highlightY, 197, highlightY + 18, nokia20.Screen.rgb(232, 107, 207));
            // With no weapon equipped the reference is 0, so every weapon with positive attack
            // shows as higher.
            short equippedAttack = 0;
            if (party.weaponSlotItem >= 0) {
                equippedAttack = GameData.attackStats[GameData.items[party.weaponSlotItem][7]][1];
            }
            for (int row = 0; row < rows; row++) {
                int index = row + scroll[1];
                int item = listItemIds[index];
                // Flag bit 1 draws the entry red-tinted. Flag bit 2 (below) adds the equipped
                // marker.
                if ((listFlags[index] & 1) != 0) {
                    ImageStore.setColorShift(10, -160, -160);
                    images.drawFrameEffect(GameData.items[item][3], GameData.items[item][4], 53, 71 + row * rowHeight, 0, 1, 0);
                } else {
                    images.drawFrame(GameData.items[item][3], GameData.items[item][4], 53, 71 + row * rowHeight, 0);
                }
                if ((listFlags[index] & 2) != 0) {
                    Image image = images.getImage(7);
                    screen.drawImage(image, 53, 75 + row * rowHeight);
                }
                if (currentTab == 0) {
                    short attack;
                    // Compare against the equipped weapon
                    if ((attack = GameData.attackStats[GameData.items[item][7]][1]) > equippedAttack) {
                        Image image = images.getImage(142);
                        screen.drawImageRegion(image, 10, 10, 12, 156, 73 + row * rowHeight);
                        drawNumber(187, 73 + row * rowHeight, attack, 4, 2);
                    } else if (attack < equippedAttack) {
                        Image image = images.getImage(143);
                        screen.drawImageRegion(image, 11, 10, 12, 156, 73 + row * rowHeight);
                        drawNumber(187, 73 + row * rowHeight, attack, 5, 2);
                    } else {
                        drawNumber(187, 73 + row * rowHeight, attack, 0, 2);
                    }
                } else if (currentTab == 2) {
                    Image image = images.getImage(28);
                    screen.drawImage(image, 151, 65 + row * rowHeight);
                    drawNumber(189, 71 + row * rowHeight, GameData.defenseStats[GameData.items[item][7]][1], 0, 2);
                }
            }
            // blink is bit 1 of tick, so it flips every 2 ticks. The up arrow uses the opposite
            // phase, and both hold still in the buy confirm.
            int blink = (tick & 2) >> 1;
            if (equipState == 30) {
                blink = 0;
            }
            Image downArrow = images.getImage(6);
            if (listSizes[1] >= 6 && scroll[1] < listSizes[1] - visibleRows) {
                screen.drawImage(downArrow, 193, 173 + blink);
            }
            Image upArrow = images.getImage(8);
            if (scroll[1] > 0 && scroll[1] <= listSizes[1] - visibleRows) {
                screen.drawImage(upArrow, 193, 71 + (blink + 1 & 1));
            }
            if (currentTab == 0) {
                Image title = images.getImage(166);
                screen.drawImage(title, 45, 41);
            } else if (currentTab == 1) {
                Image title = images.getImage(160);
                screen.drawImage(title, 45, 41);
            } else if (currentTab == 2) {
                Image title = images.getImage(159);
                screen.drawImage(title, 45, 41);
            } else if (currentTab == 3) {
                Image title = images.getImage(166);
                screen.drawImage(title, 45, 41);
            }
            FramePainter.draw(-16, 192, 24, 7, 0, 16);
            drawSoftKeys();
        }
    }

    private static void clearFlag(int flag) {
        // flag >> 3 picks the byte and flag & 7 picks the mask. 255 minus the mask clears just
        // that bit, e.g. flag 19 clears bitMasks[3] in byte 2.
        flagBits[flag >> 3] &= 255 - bitMasks[flag & 7];
    }

    private static void setFlag(int flag) {
        flagBits[flag >> 3] |= bitMasks[flag & 7];
    }

    private static void unloadResources(boolean includeBanks) {
        // Resource banks are released only on request; images and frames are always cleared.
        if (includeBanks) {
            primaryBank.release();
            secondaryBank.release();
        }
        images.clearFrames();
        images.clearImages();
        System.gc();
    }

    private static void releaseMapImages() {
        // Releases image ids 256 through 335.
        for (int k = 0; k < 80; k++) {
            ImageStore.releaseImage(256 + k);
        }
        System.gc();
    }

    private static void releaseActor(Actor actor) {
        if (actor == null) {
            return;
        }
        // Only references are dropped; the array itself stays the same length.
        for (int k = 0; k < actor.resources.length; k++) {
            actor.resources[k] = null;
        }
        actor.buffer = null;
    }

    private void loadMap(int entry) {
        // A negative entry leaves the current map loaded.
        if (entry < 0) {
            return;
        }
        // maps[entry][0] gives the map id, and that id indexes the same table again for the map's
        // own row.
        short map = GameData.maps[entry][0];
        mapTick = 0;
        mapStyle = GameData.maps[map][2];
        mapTheme = GameData.maps[map][3];
        currentMap = map;
        // The old map's images are dropped before the new map loads. Any exception from the pause
        // is ignored.
        images.clearImages();
        images.clearFrames();
        try {
            System.gc();
            Thread.sleep(50L);
        } catch (Exception ignored) {}
        mapReady = false;
        mapStarted = false;
        mapFlags = 0;
        loadedMap = map;
        mapFlags = nokia20.KeyInput.toMask(GameData.maps[map][11]);
        // Map flag 8 places twelve markers from one anchor layout chosen by randomInt(3). The
        // first six sit 16 px up and left of each anchor, the last six 64 right and 104 down.
        // Anchor (100, 50) gives (84, 34) and (164, 154).
        if ((mapFlags & 8) != 0) {
            int layout = randomInt(3);
            for (int k = 0; k < 6; k++) {
                markerX[k] = anchorX[layout][k] - 16;
                markerY[k] = anchorY[layout][k] - 16;
                markerX[k + 6] = anchorX[layout][k] + 64;
                markerY[k + 6] = anchorY[layout][k] + 104;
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
        switch (noticeState) {
            case 0:
                noticeMode = 2;
                noticeState = 10;
                break;
            case 10:
                if (!isQuietMode()) {
                    nokia20.DeviceEffect.start(5000);
                    noticeState = 20;
                }
                break;
            case 20:
                if (!nokia20.DeviceEffect.isRunning()) {
                    noticeState = 100;
                }
                break;
            case 80:
                noticeState = 100;
                break;
            case 100:
                // Resets to 0 so the next notice starts over.
                noticeState = 0;
                ImageStore.releaseImage(155);
                return true;
            default:
                break;
        }
        return false;
    }

    private void drawNotice() {
        // From state 80 on, nothing is drawn.
        if (noticeState < 80) {
            Image image;
            if (noticeState == 10) {
                image = images.getImage(154);
            } else {
                image = images.getImage(155);
            }
            if (image != null) {
                // Subtraction binds tighter than the shift, so this is (width - w) / 2 + 10 and
                // (height - h) / 2. Width 176 and image width 100 give x 48.
                screen.drawImage(image, (nokia20.Screen.width - image.getWidth() >> 1) + 10, nokia20.Screen.height - image.getHeight() >> 1);
            }
        }
    }

    private static boolean isBackPressed() {
        return input.isPressed(115);
    }

    private static boolean isDownPressed() {
        // Held checks with keyRepeatDelay, so holding a direction repeats the step.
        if (!input.isHeld(62, keyRepeatDelay) && !input.isHeld(120, keyRepeatDelay)) {
            return false;
        }
        return true;
    }

    private static boolean isSelectPressed() {
        if (!input.isPressed(117) && !input.isPressed(59) && !input.isPressed(58) && !input.isPressed(59)) {
            return false;
        }
        return true;
    }

    private static boolean isLeftPressed() {
        if (!input.isHeld(61, keyRepeatDelay) && !input.isHeld(116, keyRepeatDelay)) {
            return false;
        }
        return true;
    }

    private static boolean isRightPressed() {
        if (!input.isHeld(60, keyRepeatDelay) && !input.isHeld(118, keyRepeatDelay)) {
            return false;
        }
        return true;
    }

    private static boolean isUpPressed() {
        if (!input.isHeld(63, keyRepeatDelay) && !input.isHeld(114, keyRepeatDelay)) {
            return false;
        }
        return true;
    }

    /**
     * Returns the index of the newest active attack overlapping the actor, or -1. A hit can also
     * stop the attack and set the actor's action.
     */
    private int findHittingAttack(Actor actor) {
        if (actor == null) {
            return -1;
        }
        // Actors with any of these flag bits, or with 0x40, cannot be hit.
        if ((actor.flags & 0x40808018) != 0) {
            return -1;
        }
        if ((actor.flags & 0x40) != 0) {
            return -1;
        }
        // Actors with flag 1 ignore attacks whose owner has flag 1. Other actors ignore owners
        // with flag 2 or 4. Ownerless attacks hit only flag-1 actors.
        int mask = 6;
        if ((actor.flags & 1) != 0) {
            mask = 1;
        }
        int index = attackCount - 1;
        Attack attack;
        // Newest active attack whose box overlaps the actor
        while (true) {
            if (index < 0) {
                return -1;
            }
            if (((attack = attacks[index]).flags & 2) != 0 && (attack.owner != null ? (attack.owner.flags & mask) == 0 : (actor.flags & 1) != 0)
                    && overlaps(attack.x + attack.left, attack.y + attack.top, attack.x + attack.right, attack.y + attack.bottom, actor)) {
                break;
            }
            index--;
        }
        // Attack flag 4 halts the attack on contact and spawns an effect. The actor takes action
        // 22 unless it has flag 0x100.
        if ((attack.flags & 4) != 0) {
            attack.flags &= nokia20.KeyInput.toMask(6);
            attack.speedX = 0;
            attack.speedY = 0;
            if ((actor.flags & 0x100) == 0) {
                actor.action = 22;
            }
            spawnEffect(attack.owner, attack.x, attack.y, 4, 3, attack.damage);
        }
        // Attack flag 0x20 sets action 22 unless the actor has flag 0x100 or status bit 0x4000000.
        if ((attack.flags & 0x20) != 0 && (actor.flags & 0x100) == 0 && (actor.statusFlags & 0x4000000) == 0) {
            actor.action = 22;
        }
        // The index is returned even when neither flag 4 nor 0x20 applied.
        return index;
    }
}
