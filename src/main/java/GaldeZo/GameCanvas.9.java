package GaldeZo;

import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

public final class GameCanvas
extends FullCanvas
implements Runnable, CommandListener {
    static int delayTicks = 0;
    public static final int PRIMARY_SETTING;
    public static final int SECONDARY_SETTING;
    int[] scratchValues;
    int counter;
    static final byte[] BYTE_TABLE;
    int startupStage;
    static byte[] levelData;
    int introStep;
    static int keyState;
    String message;
    int tickCount;
    int scrollOffset3;
    int tickCount2;
    static int flagA;
    static int coins;
    /**
     * In the menu screens this holds the box width, or its shrinking margin, in 12-pixel tiles.
     */
    static int boxWidth;
    /**
     * In the menu screens this holds the box height, or its shrinking margin, in 12-pixel tiles.
     */
    static int randomSeed;
    String statusText;
    int countdown;
    static int cameraY;
    static int targetX;
    static StringBuffer textBuffer;
    int tileWidth;
    int tileHeight;
    static String connectText;
    public static String appTitle;
    public static String gameVersion;
    int selection;
    boolean optionFlag;
    int[][] grid;
    int offsetX;
    int offsetY;
    int stepCount;
    int frameIndex;
    static byte[] resourceBytes;
    Command okCommand;
    Command backCommand;
    Form optionsForm;
    int[] slotValues;
    int slotIndex;
    int slotCount;
    int[] rowValues;
    int[] columnValues;
    TextField inputField;
    int[] itemIds;
    int scrollX;
    int scrollY;
    int targetIndex;
    int animFrame;
    int animTick;
    int blinkTimer;
    String inputText;
    String dialogText;
    int dialogChoice;
    static Profile profile;
    int[] stateValues;
    int stateIndex;
    boolean refreshNeeded;
    int waitFrames;
    int[] waitValues;
    static SpriteRenderer spriteRenderer;
    static Fader fader;
    static SpriteImageCache imageBank;
    static AnimTable animA;
    static AnimTable camera;
    static String nickname;
    static Inventory inventory;
    static nokia20.Renderer graphics;
    static nokia20.SoundPlayer screenSwitcher;
    static nokia20.ResourceLoader recordStore;
    Dialog dialog;
    static byte[] savedFlags;
    static int activeSprites;
    static DialogBox battleScreen;
    static PlayerState player;
    int flags;
    public boolean isBusy;
    public boolean exitRequested3;
    public boolean hasSave;
    public boolean active;
    public boolean disposed;
    static boolean debugMode;
    boolean busy;
    public static boolean debugMode2 = false;
    boolean hasCharacter;
    boolean dialogShown;
    boolean soundOn;
    public boolean cheatEnabled;
    boolean isTransition;
    boolean isRetry;
    static int chosenOption;
    PlayerState[] slotStates;
    int attackPhase;
    int[] cursorRow;
    int[] iconIds;
    int[] iconX;
    final int[] tableA;
    final int[] tableB;
    int[] hpValues;
    int[] mpValues;
    static int[] animTimers;
    static int[] animOffsets;

    private void initAssets() {
        if (GameData.ready) {
            // The full reset below runs only when header byte 9 is 0 and the header has been read.
            if (GameData.header[9] == 0) {
                this.startupStage = 2;
            }
            if (GameData.header[4] == 1) {
                this.cheatEnabled = true;
            }
        }
        if (this.startupStage == 2) {
            this.clearSlots();
            this.animA.reset();
            this.camera.reset();
            // Images are released before the cache is cleared.
            this.imageBank.releaseAll();
            this.imageBank.clear();
            this.resetAllStates();
            this.resetScene();
            GameCanvas.loadMaps();
            this.loadSlotCounts();
            GameCanvas.loadNickname();
            GameCanvas.loadNews();
            this.dialog = null;
            debugMode = true;
        }

    }

    private void startLevel(int n) {
        // A zero or negative record number loads nothing and leaves the actors untouched.
        if (n <= 0) {
            return;
        }

        this.clearActors();
        // Record 0 is decoded before the requested record.
        this.decodeRecords(0, true);
        this.decodeRecords(n, true);
    }

    private static void loadNews() {
        try {
            // closeRecord is called even when the open fails.
            if (!nokia20.ResourceLoader.openRecord("news")) {
                nokia20.ResourceLoader.closeRecord();
                return;
            }
            String string = nokia20.ResourceLoader.readString();
            // An empty record leaves the current description unchanged.
            if (string.length() > 0) {
                GameData.description = string;
            }
            nokia20.ResourceLoader.closeRecord();
            return;
        }
        catch (Exception exception) {
            exception.printStackTrace();
            return;
        }
    }

    private static void loadNickname() {
        try {
            if (!nokia20.ResourceLoader.openRecord("nick")) {
                nokia20.ResourceLoader.closeRecord();
                return;
            }
            nickname = nokia20.ResourceLoader.readString();
            nokia20.ResourceLoader.closeRecord();
            return;
        }
        catch (Exception exception) {
            exception.printStackTrace();
            return;
        }
    }

    private void updateMenu() {
        if (introStep == 50) {
            if (isConfirmPressed()) {
                // In the text viewer, confirm pages forward by tickCount2 lines until the offset
                // passes the end. Then the viewer closes and the menu box starts regrowing from 10
                // by 10 tiles.
                if (this.scrollOffset3 > this.tickCount - this.tickCount2) {
                    randomSeed = 10;
                    boxWidth = 10;
                    this.dialogShown = false;
                    this.message = null;
                    if (this.isRetry) {
                        screenSwitcher.play(0, 0);
                    }
                    introStep = 20;
                    return;
                }
                this.dialogShown = true;
                this.scrollOffset3 += tickCount2;
            }
            return;
        }
        if (introStep == 65) {
            if (isLeftPressed()) {
                this.dialogChoice = 0;
            }
            if (isRightPressed()) {
                this.dialogChoice = 1;
            }
            if (isConfirmPressed()) {
                if (this.dialogChoice == 1) {
                    introStep = 20;
                    return;
                }
                introStep = 80;
            }
            return;
        }
        if (introStep == 70) {
            this.updateMenu3();
            return;
        }
        if (introStep == 20) {
            if (this.isRetry) {
                if (recordStore.isKeyActive('=', keyState) || recordStore.isKeyActive('t', keyState)) {
                    --flagA;
                    if (flagA < 0) {
                        flagA = coins - 1;
                    }
                }
                if (recordStore.isKeyActive('<', keyState) || recordStore.isKeyActive('v', keyState)) {
                    ++flagA;
                    if (flagA > coins - 1) {
                        flagA = 0;
                    }
                }
            } else if (recordStore.isKeyActive('?', keyState) || recordStore.isKeyActive('r', keyState)) {
                // The menu wraps around. For example, with coins 6, flagA 0 becomes (-1 + 6) % 6 =
                // 5. coins must be positive, or % throws ArithmeticException.
                flagA = (--flagA + coins) % coins;
                this.dialogShown = true;
            } else if (recordStore.isKeyActive('>', keyState) || recordStore.isKeyActive('x', keyState)) {
                ++flagA;
                flagA = (flagA + coins) % coins;
                this.dialogShown = true;
            }
            if (!this.isRetry && (recordStore.isKeyPressed('9') || recordStore.isKeyPressed('s'))) {
                this.enterPhase(8, false);
                this.dialogShown = true;
                return;
            }
            if (recordStore.isKeyPressed(':') || recordStore.isKeyPressed(';') || recordStore.isKeyPressed('q') || recordStore.isKeyPressed('u')) {
                this.dialogShown = true;
                if (this.isRetry) {
                    if (flagA == 0) {
                        if (!this.hasCharacter) {
                            introStep = 80;
                            return;
                        }
                        this.dialogText = battleScreen.getText(7);
                        introStep = 65;
                        return;
                    }
                    if (flagA == 1) {
                        if (!this.hasCharacter) {
                            return;
                        }
                        this.busy = false;
                        this.hasSave = false;
                        this.loadSlot(0);
                        // Slot 0 must be loaded before its inProgress flag is read.
                        this.busy = this.slotStates[0].inProgress;
                        if (this.busy) {
                            this.isBusy = true;
                        } else {
                            this.isBusy = false;
                        }
                        this.enterPhase(1, false, 10);
                        this.enterPhase(8, false);
                        delayTicks = 300;
                        return;
                    }
                    if (flagA == 2) {
                        this.message = battleScreen.getText(6);
                        // Lines per page. For example, a 12-pixel font gives 218 / 13 = 16 lines.
                        this.tickCount2 = 218 / (graphics.fontHeight + 1);
                        this.tickCount = graphics.textHeight(this.message, 240);
                        this.scrollOffset3 = 0;
                        boxWidth = 14;
                        introStep = 50;
                        return;
                    }
                    if (flagA == 3) {
                        if (!this.soundOn) {
                            this.soundOn = true;
                            screenSwitcher.setEnabled(this.soundOn);
                            screenSwitcher.play(0, 0);
                        } else {
                            this.soundOn = false;
                            screenSwitcher.stop();
                            screenSwitcher.setEnabled(this.soundOn);
                        }
                    } else if (flagA == 4) {
                        if (debugMode2) {
                            introStep = 60;
                            return;
                        }
                        this.message = battleScreen.getText(4);
                        this.message = new StringBuffer().append("--\u95dc\u65bc\u6211\u5011--%Q%Q\u904a\u6232\u540d\u7a31:").append(appTitle).append("%Q\u904a\u6232\u7248\u672c:").append(gameVersion).append("%Q").append(this.message).toString();
                        this.tickCount2 = 218 / (graphics.fontHeight + 1);
                        this.tickCount = graphics.textHeight(this.message, 240);
                        this.scrollOffset3 = 0;
                        boxWidth = 14;
                        introStep = 50;
                        return;
                    } else {
                        if (flagA == 6) {
                            this.resetState(0);
                            introStep = 70;
                            return;
                        }
                        if (flagA == 5) {
                            if (GameCanvas.findFreeSlot() >= 0) {
                                this.saveIds();
                            }
                            if (!this.disposed) {
                                GaldeZoMidlet.exitApp();
                            }
                        }
                    }
                    return;
                }
                // This maps the highlighted row to an option. With exitRequested3 the shorter
                // table is used, so flagA must stay below the length of the chosen row.
                int[][] optionTable = {{0, 1, 2, 3, 4, 5}, {0, 2, 3, 5}};
                int tableIndex = 0;
                if (this.exitRequested3) {
                    tableIndex = 1;
                }
                chosenOption = optionTable[tableIndex][flagA];
                if (chosenOption == 0) {
                    if (!this.exitRequested3) {
                        screenSwitcher.play(11, 0);
                    }
                    this.enterPhase(8, false);
                    return;
                }
                if (chosenOption == 1) {
                    this.enterPhase(8, false);
                    this.beginRound(false);
                    delayTicks = 500;
                    return;
                }
                if (chosenOption == 2) {
                    this.message = battleScreen.getText(6);
                    this.tickCount2 = 218 / (graphics.fontHeight + 1);
                    this.tickCount = graphics.textHeight(this.message, 240);
                    nokia20.Renderer.setColor(3, nokia20.Renderer.rgb(119, 0, 0));
                    this.scrollOffset3 = 0;
                    boxWidth = 14;
                    randomSeed = 15;
                    introStep = 50;
                    this.dialogShown = false;
                    return;
                }
                if (chosenOption == 3) {
                    // Sound is enabled before it plays, and stopped before it is disabled.
                    if (!this.soundOn) {
                        this.soundOn = true;
                        screenSwitcher.setEnabled(this.soundOn);
                        screenSwitcher.play(11, 0);
                    } else {
                        this.soundOn = false;
                        screenSwitcher.stop();
                        screenSwitcher.setEnabled(this.soundOn);
                    }
                } else if (chosenOption == 4) {
                    this.resetState(2);
                    introStep = 70;
                    return;
                }
                if (chosenOption == 5) {
                    this.enterPhase(8, false);
                    delayTicks = 5;
                    this.animA.reset();
                    this.camera.reset();
                    this.imageBank.releaseAll();
                    this.imageBank.clear();
                    return;
                }
            }
        }
    }

    private void updateState() {
        switch (introStep) {
            default: {
                return;
            }
            case 0: {
                // Builds the wheel. iconX is iconIds rotated so the selected entry comes first.
                // For example, with flagA 2, iconX[0] is iconIds[2] and iconX[6] is iconIds[1].
                for (int index = 0; index < animTimers.length; ++index) {
                    animTimers[index] = 0;
                    animOffsets[index] = 0;
                }
                for (int index = 0; index < 7; ++index) {
                    this.iconX[index] = this.iconIds[(index + flagA) % 7];
                }
                // Setting 28 here gives the same table positions as 0, because (28 + 4i) % 28 ==
                // 4i. The 7 entries sit 4 steps apart in the 28-entry tables.
                animTimers[2] = 28;
                int index = 0;
                while (index < 7) {
                    this.cursorRow[index] = this.iconX[index];
                    this.hpValues[index] = this.tableA[(animTimers[2] + index * 4) % 28];
                    this.mpValues[index] = this.tableB[(animTimers[2] + index * 4) % 28] + 7;
                    ++index;
                }
                animTimers[2] = 0;
                this.refreshRows();
                animOffsets[1] = -134;
                this.countdown = 0;
                introStep = 1;
                return;
            }
            case 1: {
                animTimers[3] = 74;
                animOffsets[3] = 0;
                animTimers[4] = 90;
                animOffsets[4] = 0;
                animTimers[5] = 93;
                animOffsets[5] = 123;
                introStep = 2;
                return;
            }
            // This step goes straight to 4. Step 3 is reached only from elsewhere.
            case 2: {
                animTimers[3] = -86;
                animOffsets[3] = 0;
                animTimers[4] = 136;
                animOffsets[4] = 0;
                animTimers[5] = 128;
                animOffsets[5] = 222;
                introStep = 4;
                return;
            }
            case 3: {
                introStep = 4;
                return;
            }
            case 4: {
                SpriteImageCache.clearImage(172);
                introStep = 5;
                return;
            }
            case 5: {
                ++this.countdown;
                // Waits until the counter exceeds 3, that is on the fourth frame in this state.
                if (this.countdown <= 3) return;
                introStep = 9;
                return;
            }
            case 9: {
                // The panel starts at -134 and rises by 52 each frame: -82, -30, then 22, which is
                // clamped to 0 on the third frame.
                animOffsets[1] += 52;
                if (animOffsets[1] <= 0) return;
                animOffsets[1] = 0;
                introStep = 20;
                return;
            }
            // animTimers[3] is a frame delay. It is reset to 0 after each step, so the wheel
            // advances one position every frame.
            case 10: {
                animTimers[3]--;
                if (animTimers[3] > 0) {
                    return;
                }
                // Direction 1 steps backwards. The position wraps within 0 to 27.
                if (animOffsets[2] == 1) {
                    animTimers[2]--;
                    if (animTimers[2] < 0) {
                        animTimers[2] = 27;
                    }
                } else {
                    animTimers[2]++;
                    if (animTimers[2] > 27) {
                        animTimers[2] = 0;
                    }
                }
                for (int index = 0; index < 7; ++index) {
                    this.cursorRow[index] = this.iconX[index];
                    this.hpValues[index] = this.tableA[(animTimers[2] + index * 4) % 28];
                    this.mpValues[index] = this.tableB[(animTimers[2] + index * 4) % 28] + 7;
                }
                this.refreshRows();
                // The wheel stops once the position is a multiple of 4, which is one whole entry
                // (28 / 7) after the rotation began.
                if (animTimers[2] % 4 == 0) {
                    introStep = 20;
                    return;
                }
                animTimers[3] = 0;
                return;
            }
            case 20: {
                if (isLeftPressed()) {
                    animOffsets[2] = 0;
                    animTimers[3] = 0;
                    introStep = 10;
                    return;
                }
                if (!isRightPressed()) return;
                animOffsets[2] = 1;
                animTimers[3] = 0;
                introStep = 10;
                return;
            }
            case 60: {
                this.attackPhase = 10;
                introStep = 61;
                return;
            }
            case 61: {
                if (this.tickDelay()) {
                    return;
                }
                this.openUrl(connectText);
                this.animA.reset();
                this.camera.reset();
                this.imageBank.clear();
                this.imageBank.releaseAll();
                this.enterPhase(1, true);
                delayTicks = 10;
                return;
            }
            case 70: {
                if (this.updateState4()) {
                    introStep = 20;
                    return;
                }
                return;
            }
            case 80: {
                this.fader.setMode(13);
                introStep = 81;
                return;
            }
            case 81: {
                if (!this.fader.update()) return;
                introStep = 82;
                return;
            }
            case 82: {
                this.enterPhase(8, false);
                this.hasSave = true;
                this.setTransition(true);
                delayTicks = 100;
                return;
            }
            // Battle set-up runs every frame until isReady reports true.
            case 85: {
                this.initBattle();
                if (!isReady()) return;
                this.enterPhase(8, false);
                return;
            }
            case 9999: {
                introStep = 10000;
                return;
            }
            // Only this state falls out of the switch and reaches the deactivation below. Every
            // other case returns first.
            case 10000:
        }

        this.active = false;
        this.isTransition = false;
    }

    private void renderScreen() {
        if (this.introStep == 9999) {
            if (this.isRetry) {
                return;
            }
        } else if (this.introStep == 65) {
            int spareX = 0;
            int spareY = 0;
            // Centres the 180 by 72 confirm box, which is 15 by 6 tiles of 12 pixels. The
            // unselected choice is drawn darkened.
            int boxX = (nokia20.Renderer.viewWidth - 180) / 2;
            int boxY = (nokia20.Renderer.viewHeight - 72) / 2;
            DialogBox.draw(boxX, boxY, 15, 6, 0, 16);
            graphics.drawString(this.dialogText, (nokia20.Renderer.viewWidth - graphics.stringWidth(this.dialogText)) / 2, boxY + 8, 16777215, 0);
            boxX += 90;
            boxY += 45;
            if (this.dialogChoice == 0) {
                this.imageBank.drawSpriteAt(2, 23, boxX, boxY, 0);
            } else {
                SpriteImageCache.setColorAdjust(50, 50, 50);
                this.imageBank.drawSprite(2, 23, boxX, boxY, 0, 4, 0);
            }
            if (this.dialogChoice == 1) {
                this.imageBank.drawSpriteAt(2, 24, boxX + 30, boxY, 0);
            } else {
                SpriteImageCache.setColorAdjust(50, 50, 50);
                this.imageBank.drawSprite(2, 24, boxX + 30, boxY, 0, 4, 0);
            }
        } else if (this.introStep == 50) {
            // Here boxWidth and randomSeed count down the margin. The box is 20 minus each value
            // tiles of 12 pixels, and the text is drawn only once both reach 0 (20 by 20 tiles).
            // For example, randomSeed 15 reaches 0 after 8 frames.
            if (this.message != null) {
                boxWidth -= 2;
                if (boxWidth <= 0) {
                    boxWidth = 0;
                }
                randomSeed -= 2;
                if (randomSeed <= 0) {
                    randomSeed = 0;
                }
                // Centres the box. The subtraction binds tighter than >> 1.
                int boxX = nokia20.Renderer.viewWidth - (20 - boxWidth) * 12 >> 1;
                int boxY = nokia20.Renderer.viewHeight - (20 - randomSeed) * 12 >> 1;
                DialogBox.draw(boxX, boxY, 20 - boxWidth, 20 - randomSeed, 0, 15);
                boxY += 10;
                boxX += 12;
                if (boxWidth == 0 && randomSeed == 0) {
                    graphics.drawScrolledText(this.message, graphics.fontHeight + 1, 218, this.scrollOffset3, this.tickCount2, boxX, boxY, nokia20.Renderer.rgb(248, 174, 0));
                }
            }
        } else if (this.introStep >= 60 && this.introStep < 70) {
            // Box height in 12-pixel rows. For example, a 12-pixel font gives (24 + 48) / 12 = 6
            // rows. The width 204 is 17 tiles.
            int rows = (graphics.fontHeight * 2 + 48) / 12;
            int boxY = (nokia20.Renderer.viewHeight - rows * 12) / 2;
            DialogBox.draw((nokia20.Renderer.viewWidth - 204) / 2, boxY, 17, rows, 2);
            String string = "\u6b63\u5728\u9023\u7dda\u81f3";
            graphics.drawStringOutlined(string, (nokia20.Renderer.viewWidth - graphics.stringWidth(string)) / 2, boxY + 12, nokia20.Renderer.rgb(250, 250, 250), nokia20.Renderer.rgb(0, 0, 0));
            String string2 = connectText;
            graphics.drawStringOutlined(string2, (nokia20.Renderer.viewWidth - graphics.stringWidth(string2)) / 2, boxY + 12 + graphics.fontHeight, nokia20.Renderer.rgb(250, 250, 250), nokia20.Renderer.rgb(0, 0, 0));
        } else if (this.introStep == 70) {
            this.paintOverlay();
        } else if ((this.introStep < 80 || this.introStep >= 90) && this.introStep >= 0 && this.introStep <= 20) {
            if (this.isRetry) {
                graphics.fillRect(0, 0, nokia20.Renderer.screenWidth, nokia20.Renderer.screenHeight, 0);
                this.drawSlotRow();
            } else {
                int[] fullMenuIcons = new int[]{0, 1, 3, 4, 6, 7, 5};
                int[] shortMenuIcons = new int[]{0, 3, 4, 7, 0, 5};
                // The menu box grows 2 tiles per frame up to 12 by 14 tiles. Its rows are drawn
                // only on the frame dialogShown is set, because the flag is cleared at the end of
                // every call.
                if (boxWidth + 2 >= 12) {
                    boxWidth = 12;
                } else if (boxWidth + 2 < 12) {
                    boxWidth += 2;
                }
                if (randomSeed + 2 >= 14) {
                    randomSeed = 14;
                } else if (randomSeed + 2 < 14) {
                    randomSeed += 2;
                }
                if (boxWidth >= 12 && randomSeed >= 14) {
                    this.dialogShown = true;
                }
                int boxX = nokia20.Renderer.viewWidth - 12 * boxWidth >> 1;
                int boxY = nokia20.Renderer.viewHeight - 12 * randomSeed >> 1;
                int spare = 0;
                int itemX = boxX + 45;
                // Centres the item column in the 168-pixel-high box (14 tiles of 12). For example,
                // coins 6 gives an offset of (168 - 120) / 2 = 24.
                int itemY = boxY + (168 - 20 * coins >> 1);
                int cursorY = itemY + 1;
                DialogBox.draw(boxX, boxY, boxWidth, randomSeed, 0, 15);
                if (this.dialogShown) {
                    Object placeholder = null;
                    // the sound entry shows its "on" or "off" icon
                    int soundIndex = 3;
                    int[] icons;
                    if (this.exitRequested3) {
                        icons = shortMenuIcons;
                        soundIndex = 2;
                    } else {
                        icons = fullMenuIcons;
                    }
                    int item = 0;
                    while (item < coins) {
                        // The sound entry uses the icon 3 places further on when sound is off. For
                        // example, in the full list entry 3 shows icon 4 when sound is on and icon
                        // 5 when it is off.
                        int icon = item == soundIndex ? this.soundOn ? icons[soundIndex] : icons[soundIndex + 3] : icons[item];
                        this.imageBank.drawSpriteAt(5, icon, itemX, itemY, 0);
                        ++item;
                        itemY += 20;
                    }
                    // Rows are 20 pixels apart, the same step as itemY above.
                    drawCursor(itemX - 6, flagA * 20 + cursorY, 80);
                }
            }
        }
        this.dialogShown = false;
    }

    private static void loadMaps() {
        // The old array is dropped first, so it can be garbage collected before the new one is
        // allocated.
        levelData = null;
        levelData = recordStore.loadBytes("/maps.dat");
    }

   private void loadStage2(int stage) {
      int spare = 0;
      if (GameData.frameTable[stage][2] != 0) {
         AnimTable.setLayer(0);
         if ((this.flags & 64) != 0) {
            AnimTable.setLayer(1);
         }
         this.animA.load(GameData.frameTable[stage][2]);
         this.animA.setBounds(this.animA.mapX, this.animA.mapY, this.animA.mapWidth, this.animA.mapHeight);
         this.animA.setView(nokia20.Renderer.viewX, nokia20.Renderer.viewY, 240, 290);
         this.tileWidth = this.animA.tileWidth;
         this.tileHeight = this.animA.tileHeight;
      }
      // If both layers are loaded, the tile size comes from this second layer, overriding the
      // first.
      if (GameData.frameTable[stage][3] != 0) {
         AnimTable.setLayer(0);
         if ((this.flags & 64) != 0) {
            AnimTable.setLayer(1);
         }
         this.camera.load(GameData.frameTable[stage][3]);
         this.camera.setBounds(this.camera.mapX, this.camera.mapY, this.camera.mapWidth, this.camera.mapHeight);
         this.camera.setView(nokia20.Renderer.viewX, nokia20.Renderer.viewY, 240, 290);
         this.tileWidth = this.camera.tileWidth;
         this.tileHeight = this.camera.tileHeight;
      }
      // The sprite span runs from 80 pixels left of the view to 80 pixels past its right edge.
      cameraY = nokia20.Renderer.viewX - 80;
      targetX = nokia20.Renderer.viewX + nokia20.Renderer.viewWidth + 80;
      activeSprites = 0;
      if (player.unit != null) {
         player.hp = player.unit.hp;
         player.mp = player.unit.mp;
         player.sp = player.unit.sp;
         player.armor = player.unit.armor;
         player.posZ = player.unit.posZ;
         player.statusFlags = player.unit.statusFlags;
         player.stamina = player.unit.stamina;
         player.maxStamina = player.unit.maxStamina;
         player.level = player.unit.level;
         player.experience = player.unit.experience;
         player.moveMode = player.unit.moveMode;
         player.mountType = player.unit.mountType;
         player.mountLevel = player.unit.mountLevel;
         player.money = player.unit.money;
         // Event bits 0 to 199 are cleared before the saved flags are copied in. The level decoded
         // next then starts from the saved event state.
         for (int bit = 0; bit < 200; ++bit) {
            clearBit(bit);
         }
         for (int index = 0; index < GameCanvas.savedFlags.length; ++index) {
            player.eventFlags[index] = GameCanvas.savedFlags[index];
         }
      }
      this.startLevel(GameData.frameTable[stage][5]);
      // Player stats are written back onto the unit only when the player still has hp. Otherwise
      // the player takes the unit's values, and armor, mount and money are not copied in that
      // direction.
      if (player.unit != null) {
         if (player.hp > 0) {
            player.unit.hp = player.hp;
            player.unit.mp = player.mp;
            player.unit.sp = player.sp;
            player.unit.armor = player.armor;
            player.unit.posZ = player.posZ;
            player.unit.statusFlags = player.statusFlags;
            player.unit.stamina = player.stamina;
            player.unit.maxStamina = player.maxStamina;
            player.unit.level = player.level;
            player.unit.experience = player.experience;
            player.unit.moveMode = player.moveMode;
            player.unit.mountType = player.mountType;
            player.unit.mountLevel = player.mountLevel;
            player.unit.money = player.money;
            // Holding item 205 refills stamina to its maximum and sets status bit 32.
            if (inventory.getItemCount(205) > 0) {
               player.unit.stamina = player.unit.maxStamina;
               player.unit.statusFlags |= 32;
            }
            if (player.mountIndex < 0 && (player.unit.statusFlags & 16) != 0) {
               player.unit.anim.animId = player.unit.mountType + 23;
            }
            for (int index = 0; index < GameCanvas.savedFlags.length; ++index) {
               GameCanvas.savedFlags[index] = player.eventFlags[index];
            }
         } else {
            player.hp = player.unit.hp;
            player.mp = player.unit.mp;
            player.sp = player.unit.sp;
            player.posZ = player.unit.posZ;
            player.statusFlags = player.unit.statusFlags;
            player.stamina = player.unit.stamina;
            player.maxStamina = player.unit.maxStamina;
            player.level = player.unit.level;
            player.experience = player.unit.experience;
            player.moveMode = player.unit.moveMode;
            for (int index = 0; index < GameCanvas.savedFlags.length; ++index) {
               player.eventFlags[index] = GameCanvas.savedFlags[index];
            }
         }
         // Spawn position is the centre of the tile given in columns 6 and 7. For example, tile 3
         // with 16-pixel tiles gives 3 * 16 + 8 = 56.
         player.unit.posX = player.unit.homeX = nokia20.ResourceLoader.decodeInt(GameData.frameTable[stage][6]) * this.tileWidth + (this.tileWidth >> 1);
         player.unit.posY = player.unit.homeY = nokia20.ResourceLoader.decodeInt(GameData.frameTable[stage][7]) * this.tileHeight + (this.tileHeight >> 1);
         player.unit.facing = (byte) GameData.frameTable[stage][8];
         player.unit.renderFlags &= nokia20.ResourceLoader.decodeInt(32768);
         if (GameData.frameTable[stage][8] >= 2) {
            player.unit.renderFlags |= 32768;
         }
         if (player.mountIndex >= 0) {
            // A unit already flagged as mounted (bit 16) goes through useItem first, and only then
            // is the new mount applied.
            if ((player.unit.statusFlags & 16) != 0) {
               this.useItem(player.unit, 2);
            }
            player.unit.statusFlags |= 16;
            // The mount type is the table value minus 2. The sprite id is that type plus 23.
            int mount = GameData.tripleTable[GameData.entryTable[player.mountEntry][7]][0] - 2;
            player.unit.anim.animId = mount + 23;
            player.unit.moveMode = 2;
            player.unit.mountType = mount;
            if (mount == 20) {
               player.unit.moveSpeed = 2;
            } else if (mount == 21) {
               player.unit.moveSpeed = 3;
            } else if (mount == 22) {
               player.unit.moveSpeed = 2;
            } else if (mount == 23) {
               player.unit.moveSpeed = 2;
            } else if (mount == 24) {
               player.unit.moveSpeed = 3;
            }
            // mountLevel runs from 1 for mount 20 to 5 for mount 24. It indexes pairTable at
            // mountLevel - 1, so the mount value must be at least 20.
            player.unit.mountLevel = mount - 19;
            player.unit.posZ += GameData.pairTable[player.unit.mountLevel - 1][1];
         }
         // This keeps the even base of the current frame and takes the low bit from facing. For
         // example, frame 7 with facing 0 becomes 6.
         player.unit.anim.frame = player.unit.anim.frame / 2 * 2 + (player.unit.facing & 1);
         spriteRenderer.add(player.unit.anim);
         this.setMoveTarget(player.unit.homeX, player.unit.homeY, player.unit.posZ, 0);
         this.setActorTarget(player.unit, 1);
         // The cheat values are set last, so they override whatever was restored above.
         if (this.cheatEnabled) {
            player.unit.hp = 999;
            player.hp = 999;
            player.unit.mp = 999;
            player.mp = 999;
            player.unit.sp = 999;
            player.sp = 999;
         }
      }
   }
}
