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
    public static final int COLOR_RED;
    public static final int COLOR_GOLD;
    int[] hitList;
    int hitCount;
    static final byte[] bounceOffsets;
    int menuCursor;
    static byte[] saveBuffer;
    int scrollOffset;
    static int difficulty;
    String messageText;
    int textLine;
    int textPos;
    int textLength;
    static int pageIndex;
    static int pageSize;
    /**
     * In the menu screens this holds the box width, or its shrinking margin, in 12-pixel tiles.
     */
    static int gridColumns;
    /**
     * In the menu screens this holds the box height, or its shrinking margin, in 12-pixel tiles.
     */
    static int gridRows;
    String chartName;
    int chartIndex;
    static int keyState;
    static int prevKeyState;
    static StringBuffer textBuffer;
    int waveIndex;
    int waveTimer;
    static String homeUrl;
    public static String appTitle;
    public static String gameVersion;
    int questState;
    boolean questDone;
    int[][] mapGrid;
    int spawnInterval;
    int spawnTimer;
    int spawnCount;
    int spawnX;
    static byte[] configData;
    Command okCommand;
    Command backCommand;
    Form inputForm;
    int[] eventQueue;
    int eventCount;
    int eventCurrent;
    int[] optionValues;
    int[] optionFlags;
    TextField nameField;
    int[] slotTypes;
    int scrollX;
    int scrollY;
    int scrollSpeed;
    int rankScore;
    int rankPos;
    int rankTotal;
    String firstName;
    String thirdName;
    int thirdScore;
    static EventTable eventTable;
    int[] dropIds;
    int bonusTimer;
    boolean trapActive;
    int bossPhase;
    int[] orbX;
    static ActScript spriteRenderer;
    static Transition fader;
    static SpriteImageCache imageBank;
    static AnimTable animA;
    static AnimTable camera;
    static String statusText;
    static StoreBilling inventory;
    static nokia20.Renderer graphics;
    static nokia20.SoundManager screenSwitcher;
    static nokia20.ResourceLoader recordStore;
    SplashScreen popup;
    static byte[] nameBuffer;
    static int pickupCount;
    static DialogBox battleScreen;
    static Hero player;
    int frameTimer;
    public boolean isBusy;
    public boolean dialogShown;
    public boolean canvasShown;
    public boolean exitRequested3;
    public boolean active;
    static boolean paused;
    boolean inputLocked;
    public static boolean debugMode2 = false;
    boolean cheatOn;
    boolean keyLock;
    boolean soundOn;
    public boolean stageClear;
    boolean isTransition;
    boolean firstRun;
    static int frameIndex;
    Hero[] allies;
    int poolCount;
    int[] petState;
    int[] petFrames;
    int[] petX;
    final int[] pathX;
    final int[] pathY;
    int[] petY;
    int[] petTimer;
    static int[] rankScores;
    static int[] rankLevels;

    private void initAssets() {
        if (GameData.flag) {
            // The full reset below runs only when header byte 9 is 0 and the header has been read.
            if (GameData.header[9] == 0) {
                this.menuCursor = 2;
            }
            if (GameData.header[4] == 1) {
                this.stageClear = true;
            }
        }
        if (this.menuCursor == 2) {
            this.clearSlots();
            this.animA.reset();
            this.camera.reset();
            // Images are released before the cache is cleared.
            this.imageBank.clearImages();
            this.imageBank.clearFrames();
            this.resetAllStates();
            this.loadEndRecord();
            GameCanvas.loadMaps();
            this.loadSlotCounts();
            GameCanvas.loadNickname();
            GameCanvas.loadNews();
            this.popup = null;
            paused = true;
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
            statusText = nokia20.ResourceLoader.readString();
            nokia20.ResourceLoader.closeRecord();
            return;
        }
        catch (Exception exception) {
            exception.printStackTrace();
            return;
        }
    }

    private void updateMenu() {
        if (scrollOffset == 50) {
            if (isSelectPressed()) {
                // In the text viewer, confirm pages forward by tickCount2 lines until the offset
                // passes the end. Then the viewer closes and the menu box starts regrowing from 10
                // by 10 tiles.
                if (this.textPos > this.textLine - this.textLength) {
                    gridRows = 10;
                    gridColumns = 10;
                    this.keyLock = false;
                    this.messageText = null;
                    if (this.firstRun) {
                        screenSwitcher.play(0, 0);
                    }
                    scrollOffset = 20;
                    return;
                }
                this.keyLock = true;
                this.textPos += textLength;
            }
            return;
        }
        if (scrollOffset == 65) {
            if (isLeftPressed()) {
                this.thirdScore = 0;
            }
            if (isRightPressed()) {
                this.thirdScore = 1;
            }
            if (isSelectPressed()) {
                if (this.thirdScore == 1) {
                    scrollOffset = 20;
                    return;
                }
                scrollOffset = 80;
            }
            return;
        }
        if (scrollOffset == 70) {
            this.updateRankingInput();
            return;
        }
        if (scrollOffset == 20) {
            if (this.firstRun) {
                if (recordStore.isKeyDown('=', difficulty) || recordStore.isKeyDown('t', difficulty)) {
                    --pageIndex;
                    if (pageIndex < 0) {
                        pageIndex = pageSize - 1;
                    }
                }
                if (recordStore.isKeyDown('<', difficulty) || recordStore.isKeyDown('v', difficulty)) {
                    ++pageIndex;
                    if (pageIndex > pageSize - 1) {
                        pageIndex = 0;
                    }
                }
            } else if (recordStore.isKeyDown('?', difficulty) || recordStore.isKeyDown('r', difficulty)) {
                // The menu wraps around. For example, with coins 6, flagA 0 becomes (-1 + 6) % 6 =
                // 5. coins must be positive, or % throws ArithmeticException.
                pageIndex = (--pageIndex + pageSize) % pageSize;
                this.keyLock = true;
            } else if (recordStore.isKeyDown('>', difficulty) || recordStore.isKeyDown('x', difficulty)) {
                ++pageIndex;
                pageIndex = (pageIndex + pageSize) % pageSize;
                this.keyLock = true;
            }
            if (!this.firstRun && (recordStore.isPressed('9') || recordStore.isPressed('s'))) {
                this.enterPhase(8, false);
                this.keyLock = true;
                return;
            }
            if (recordStore.isPressed(':') || recordStore.isPressed(';') || recordStore.isPressed('q') || recordStore.isPressed('u')) {
                this.keyLock = true;
                if (this.firstRun) {
                    if (pageIndex == 0) {
                        if (!this.cheatOn) {
                            scrollOffset = 80;
                            return;
                        }
                        this.thirdName = battleScreen.getText(7);
                        scrollOffset = 65;
                        return;
                    }
                    if (pageIndex == 1) {
                        if (!this.cheatOn) {
                            return;
                        }
                        this.inputLocked = false;
                        this.canvasShown = false;
                        this.loadSaveSlot(0);
                        // Slot 0 must be loaded before its inProgress flag is read.
                        this.inputLocked = this.allies[0].inProgress;
                        if (this.inputLocked) {
                            this.isBusy = true;
                        } else {
                            this.isBusy = false;
                        }
                        this.setStepMode(1, false, 10);
                        this.enterPhase(8, false);
                        delayTicks = 300;
                        return;
                    }
                    if (pageIndex == 2) {
                        this.messageText = battleScreen.getText(6);
                        // Lines per page. For example, a 12-pixel font gives 218 / 13 = 16 lines.
                        this.textLength = 218 / (graphics.fontHeight + 1);
                        this.textLine = graphics.textHeight(this.messageText, 240);
                        this.textPos = 0;
                        gridColumns = 14;
                        scrollOffset = 50;
                        return;
                    }
                    if (pageIndex == 3) {
                        if (!this.soundOn) {
                            this.soundOn = true;
                            screenSwitcher.setEnabled(this.soundOn);
                            screenSwitcher.play(0, 0);
                        } else {
                            this.soundOn = false;
                            screenSwitcher.stop();
                            screenSwitcher.setEnabled(this.soundOn);
                        }
                    } else if (pageIndex == 4) {
                        if (debugMode2) {
                            scrollOffset = 60;
                            return;
                        }
                        this.messageText = battleScreen.getText(4);
                        this.messageText = new StringBuffer().append("--\u95dc\u65bc\u6211\u5011--%Q%Q\u904a\u6232\u540d\u7a31:").append(appTitle).append("%Q\u904a\u6232\u7248\u672c:").append(gameVersion).append("%Q").append(this.messageText).toString();
                        this.textLength = 218 / (graphics.fontHeight + 1);
                        this.textLine = graphics.textHeight(this.messageText, 240);
                        this.textPos = 0;
                        gridColumns = 14;
                        scrollOffset = 50;
                        return;
                    } else {
                        if (pageIndex == 6) {
                            this.resetState(0);
                            scrollOffset = 70;
                            return;
                        }
                        if (pageIndex == 5) {
                            if (GameCanvas.updateBestScores() >= 0) {
                                this.saveIds();
                            }
                            if (!this.active) {
                                GameMidlet.exitApp();
                            }
                        }
                    }
                    return;
                }
                // This maps the highlighted row to an option. With exitRequested3 the shorter
                // table is used, so flagA must stay below the length of the chosen row.
                int[][] optionTable = {{0, 1, 2, 3, 4, 5}, {0, 2, 3, 5}};
                int tableIndex = 0;
                if (this.dialogShown) {
                    tableIndex = 1;
                }
                frameIndex = optionTable[tableIndex][pageIndex];
                if (frameIndex == 0) {
                    if (!this.dialogShown) {
                        screenSwitcher.play(11, 0);
                    }
                    this.enterPhase(8, false);
                    return;
                }
                if (frameIndex == 1) {
                    this.enterPhase(8, false);
                    this.beginRound(false);
                    delayTicks = 500;
                    return;
                }
                if (frameIndex == 2) {
                    this.messageText = battleScreen.getText(6);
                    this.textLength = 218 / (graphics.fontHeight + 1);
                    this.textLine = graphics.textHeight(this.messageText, 240);
                    nokia20.Renderer.setColor(3, nokia20.Renderer.rgb(119, 0, 0));
                    this.textPos = 0;
                    gridColumns = 14;
                    gridRows = 15;
                    scrollOffset = 50;
                    this.keyLock = false;
                    return;
                }
                if (frameIndex == 3) {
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
                } else if (frameIndex == 4) {
                    this.resetState(2);
                    scrollOffset = 70;
                    return;
                }
                if (frameIndex == 5) {
                    this.enterPhase(8, false);
                    delayTicks = 5;
                    this.animA.reset();
                    this.camera.reset();
                    this.imageBank.clearImages();
                    this.imageBank.clearFrames();
                    return;
                }
            }
        }
    }

    private void updateState() {
        switch (scrollOffset) {
            default: {
                return;
            }
            case 0: {
                // Builds the wheel. iconX is iconIds rotated so the selected entry comes first.
                // For example, with flagA 2, iconX[0] is iconIds[2] and iconX[6] is iconIds[1].
                for (int index = 0; index < rankScores.length; ++index) {
                    rankScores[index] = 0;
                    rankLevels[index] = 0;
                }
                for (int index = 0; index < 7; ++index) {
                    this.petX[index] = this.petFrames[(index + pageIndex) % 7];
                }
                // Setting 28 here gives the same table positions as 0, because (28 + 4i) % 28 ==
                // 4i. The 7 entries sit 4 steps apart in the 28-entry tables.
                rankScores[2] = 28;
                int index = 0;
                while (index < 7) {
                    this.petState[index] = this.petX[index];
                    this.petY[index] = this.pathX[(rankScores[2] + index * 4) % 28];
                    this.petTimer[index] = this.pathY[(rankScores[2] + index * 4) % 28] + 7;
                    ++index;
                }
                rankScores[2] = 0;
                this.sortSlotsByMp();
                rankLevels[1] = -134;
                this.chartIndex = 0;
                scrollOffset = 1;
                return;
            }
            case 1: {
                rankScores[3] = 74;
                rankLevels[3] = 0;
                rankScores[4] = 90;
                rankLevels[4] = 0;
                rankScores[5] = 93;
                rankLevels[5] = 123;
                scrollOffset = 2;
                return;
            }
            // This step goes straight to 4. Step 3 is reached only from elsewhere.
            case 2: {
                rankScores[3] = -86;
                rankLevels[3] = 0;
                rankScores[4] = 136;
                rankLevels[4] = 0;
                rankScores[5] = 128;
                rankLevels[5] = 222;
                scrollOffset = 4;
                return;
            }
            case 3: {
                scrollOffset = 4;
                return;
            }
            case 4: {
                SpriteImageCache.clearImage(172);
                scrollOffset = 5;
                return;
            }
            case 5: {
                ++this.chartIndex;
                // Waits until the counter exceeds 3, that is on the fourth frame in this state.
                if (this.chartIndex <= 3) return;
                scrollOffset = 9;
                return;
            }
            case 9: {
                // The panel starts at -134 and rises by 52 each frame: -82, -30, then 22, which is
                // clamped to 0 on the third frame.
                rankLevels[1] += 52;
                if (rankLevels[1] <= 0) return;
                rankLevels[1] = 0;
                scrollOffset = 20;
                return;
            }
            // animTimers[3] is a frame delay. It is reset to 0 after each step, so the wheel
            // advances one position every frame.
            case 10: {
                rankScores[3]--;
                if (rankScores[3] > 0) {
                    return;
                }
                // Direction 1 steps backwards. The position wraps within 0 to 27.
                if (rankLevels[2] == 1) {
                    rankScores[2]--;
                    if (rankScores[2] < 0) {
                        rankScores[2] = 27;
                    }
                } else {
                    rankScores[2]++;
                    if (rankScores[2] > 27) {
                        rankScores[2] = 0;
                    }
                }
                for (int index = 0; index < 7; ++index) {
                    this.petState[index] = this.petX[index];
                    this.petY[index] = this.pathX[(rankScores[2] + index * 4) % 28];
                    this.petTimer[index] = this.pathY[(rankScores[2] + index * 4) % 28] + 7;
                }
                this.sortSlotsByMp();
                // The wheel stops once the position is a multiple of 4, which is one whole entry
                // (28 / 7) after the rotation began.
                if (rankScores[2] % 4 == 0) {
                    scrollOffset = 20;
                    return;
                }
                rankScores[3] = 0;
                return;
            }
            case 20: {
                if (isLeftPressed()) {
                    rankLevels[2] = 0;
                    rankScores[3] = 0;
                    scrollOffset = 10;
                    return;
                }
                if (!isRightPressed()) return;
                rankLevels[2] = 1;
                rankScores[3] = 0;
                scrollOffset = 10;
                return;
            }
            case 60: {
                this.poolCount = 10;
                scrollOffset = 61;
                return;
            }
            case 61: {
                if (this.tickDelay()) {
                    return;
                }
                this.openUrl(homeUrl);
                this.animA.reset();
                this.camera.reset();
                this.imageBank.clearFrames();
                this.imageBank.clearImages();
                this.enterPhase(1, true);
                delayTicks = 10;
                return;
            }
            case 70: {
                if (this.updateRankingStep()) {
                    scrollOffset = 20;
                    return;
                }
                return;
            }
            case 80: {
                this.fader.setMode(13);
                scrollOffset = 81;
                return;
            }
            case 81: {
                if (!this.fader.update()) return;
                scrollOffset = 82;
                return;
            }
            case 82: {
                this.enterPhase(8, false);
                this.canvasShown = true;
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
                scrollOffset = 10000;
                return;
            }
            // Only this state falls out of the switch and reaches the deactivation below. Every
            // other case returns first.
            case 10000:
        }

        this.exitRequested3 = false;
        this.isTransition = false;
    }

    private void renderScreen() {
        if (this.scrollOffset == 9999) {
            if (this.firstRun) {
                return;
            }
        } else if (this.scrollOffset == 65) {
            int spareX = 0;
            int spareY = 0;
            // Centres the 180 by 72 confirm box, which is 15 by 6 tiles of 12 pixels. The
            // unselected choice is drawn darkened.
            int boxX = (nokia20.Renderer.width - 180) / 2;
            int boxY = (nokia20.Renderer.height - 72) / 2;
            DialogBox.drawFrame(boxX, boxY, 15, 6, 0, 16);
            graphics.drawString(this.thirdName, (nokia20.Renderer.width - graphics.stringWidth(this.thirdName)) / 2, boxY + 8, 16777215, 0);
            boxX += 90;
            boxY += 45;
            if (this.thirdScore == 0) {
                this.imageBank.drawSpriteAt(2, 23, boxX, boxY, 0);
            } else {
                SpriteImageCache.setColorAdjust(50, 50, 50);
                this.imageBank.drawSprite(2, 23, boxX, boxY, 0, 4, 0);
            }
            if (this.thirdScore == 1) {
                this.imageBank.drawSpriteAt(2, 24, boxX + 30, boxY, 0);
            } else {
                SpriteImageCache.setColorAdjust(50, 50, 50);
                this.imageBank.drawSprite(2, 24, boxX + 30, boxY, 0, 4, 0);
            }
        } else if (this.scrollOffset == 50) {
            // Here boxWidth and randomSeed count down the margin. The box is 20 minus each value
            // tiles of 12 pixels, and the text is drawn only once both reach 0 (20 by 20 tiles).
            // For example, randomSeed 15 reaches 0 after 8 frames.
            if (this.messageText != null) {
                gridColumns -= 2;
                if (gridColumns <= 0) {
                    gridColumns = 0;
                }
                gridRows -= 2;
                if (gridRows <= 0) {
                    gridRows = 0;
                }
                // Centres the box. The subtraction binds tighter than >> 1.
                int boxX = nokia20.Renderer.width - (20 - gridColumns) * 12 >> 1;
                int boxY = nokia20.Renderer.height - (20 - gridRows) * 12 >> 1;
                DialogBox.drawFrame(boxX, boxY, 20 - gridColumns, 20 - gridRows, 0, 15);
                boxY += 10;
                boxX += 12;
                if (gridColumns == 0 && gridRows == 0) {
                    graphics.drawScrolledText(this.messageText, graphics.fontHeight + 1, 218, this.textPos, this.textLength, boxX, boxY, nokia20.Renderer.rgb(248, 174, 0));
                }
            }
        } else if (this.scrollOffset >= 60 && this.scrollOffset < 70) {
            // Box height in 12-pixel rows. For example, a 12-pixel font gives (24 + 48) / 12 = 6
            // rows. The width 204 is 17 tiles.
            int rows = (graphics.fontHeight * 2 + 48) / 12;
            int boxY = (nokia20.Renderer.height - rows * 12) / 2;
            DialogBox.drawPanel((nokia20.Renderer.width - 204) / 2, boxY, 17, rows, 2);
            String string = "\u6b63\u5728\u9023\u7dda\u81f3";
            graphics.drawBorderedString(string, (nokia20.Renderer.width - graphics.stringWidth(string)) / 2, boxY + 12, nokia20.Renderer.rgb(250, 250, 250), nokia20.Renderer.rgb(0, 0, 0));
            String string2 = homeUrl;
            graphics.drawBorderedString(string2, (nokia20.Renderer.width - graphics.stringWidth(string2)) / 2, boxY + 12 + graphics.fontHeight, nokia20.Renderer.rgb(250, 250, 250), nokia20.Renderer.rgb(0, 0, 0));
        } else if (this.scrollOffset == 70) {
            this.paintOverlay();
        } else if ((this.scrollOffset < 80 || this.scrollOffset >= 90) && this.scrollOffset >= 0 && this.scrollOffset <= 20) {
            if (this.firstRun) {
                graphics.fillRect(0, 0, nokia20.Renderer.screenWidth, nokia20.Renderer.screenHeight, 0);
                this.drawSlotRow();
            } else {
                int[] fullMenuIcons = new int[]{0, 1, 3, 4, 6, 7, 5};
                int[] shortMenuIcons = new int[]{0, 3, 4, 7, 0, 5};
                // The menu box grows 2 tiles per frame up to 12 by 14 tiles. Its rows are drawn
                // only on the frame dialogShown is set, because the flag is cleared at the end of
                // every call.
                if (gridColumns + 2 >= 12) {
                    gridColumns = 12;
                } else if (gridColumns + 2 < 12) {
                    gridColumns += 2;
                }
                if (gridRows + 2 >= 14) {
                    gridRows = 14;
                } else if (gridRows + 2 < 14) {
                    gridRows += 2;
                }
                if (gridColumns >= 12 && gridRows >= 14) {
                    this.keyLock = true;
                }
                int boxX = nokia20.Renderer.width - 12 * gridColumns >> 1;
                int boxY = nokia20.Renderer.height - 12 * gridRows >> 1;
                int spare = 0;
                int itemX = boxX + 45;
                // Centres the item column in the 168-pixel-high box (14 tiles of 12). For example,
                // coins 6 gives an offset of (168 - 120) / 2 = 24.
                int itemY = boxY + (168 - 20 * pageSize >> 1);
                int cursorY = itemY + 1;
                DialogBox.drawFrame(boxX, boxY, gridColumns, gridRows, 0, 15);
                if (this.keyLock) {
                    Object placeholder = null;
                    // the sound entry shows its "on" or "off" icon
                    int soundIndex = 3;
                    int[] icons;
                    if (this.dialogShown) {
                        icons = shortMenuIcons;
                        soundIndex = 2;
                    } else {
                        icons = fullMenuIcons;
                    }
                    int item = 0;
                    while (item < pageSize) {
                        // The sound entry uses the icon 3 places further on when sound is off. For
                        // example, in the full list entry 3 shows icon 4 when sound is on and icon
                        // 5 when it is off.
                        int icon = item == soundIndex ? this.soundOn ? icons[soundIndex] : icons[soundIndex + 3] : icons[item];
                        this.imageBank.drawSpriteAt(5, icon, itemX, itemY, 0);
                        ++item;
                        itemY += 20;
                    }
                    // Rows are 20 pixels apart, the same step as itemY above.
                    drawDualIcons(itemX - 6, pageIndex * 20 + cursorY, 80);
                }
            }
        }
        this.keyLock = false;
    }

    private static void loadMaps() {
        // The old array is dropped first, so it can be garbage collected before the new one is
        // allocated.
        saveBuffer = null;
        saveBuffer = recordStore.loadBytes("/maps.dat");
    }

   private void loadStage2(int stage) {
      int spare = 0;
      if (GameData.frameTable[stage][2] != 0) {
         AnimTable.setLayer(0);
         if ((this.frameTimer & 64) != 0) {
            AnimTable.setLayer(1);
         }
         this.animA.load(GameData.frameTable[stage][2]);
         this.animA.setBounds(this.animA.mapX, this.animA.mapY, this.animA.mapWidth, this.animA.pixelHeight);
         this.animA.setView(nokia20.Renderer.viewX, nokia20.Renderer.viewY, 240, 290);
         this.waveIndex = this.animA.tileWidth;
         this.waveTimer = this.animA.tileHeight;
      }
      // If both layers are loaded, the tile size comes from this second layer, overriding the
      // first.
      if (GameData.frameTable[stage][3] != 0) {
         AnimTable.setLayer(0);
         if ((this.frameTimer & 64) != 0) {
            AnimTable.setLayer(1);
         }
         this.camera.load(GameData.frameTable[stage][3]);
         this.camera.setBounds(this.camera.mapX, this.camera.mapY, this.camera.mapWidth, this.camera.pixelHeight);
         this.camera.setView(nokia20.Renderer.viewX, nokia20.Renderer.viewY, 240, 290);
         this.waveIndex = this.camera.tileWidth;
         this.waveTimer = this.camera.tileHeight;
      }
      // The sprite span runs from 80 pixels left of the view to 80 pixels past its right edge.
      keyState = nokia20.Renderer.viewX - 80;
      prevKeyState = nokia20.Renderer.viewX + nokia20.Renderer.width + 80;
      pickupCount = 0;
      if (player.actor != null) {
         player.hp = player.actor.sellPrice;
         player.mp = player.actor.startY;
         player.sp = player.actor.accessoryId;
         player.armor = player.actor.healAmount;
         player.posZ = player.actor.flagN;
         player.stateFlags = player.actor.pointsB;
         player.stamina = player.actor.weaponId;
         player.maxStamina = player.actor.shopPrice;
         player.storedLevel = player.actor.armorType;
         player.storedExperience = player.actor.helmType;
         player.moveMode = player.actor.status;
         player.mountType = player.actor.targetCount;
         player.mountLevel = player.actor.turnOrder;
         player.storedMoney = player.actor.velY;
         // Event bits 0 to 199 are cleared before the saved flags are copied in. The level decoded
         // next then starts from the saved event state.
         for (int bit = 0; bit < 200; ++bit) {
            clearFlag(bit);
         }
         for (int index = 0; index < GameCanvas.nameBuffer.length; ++index) {
            player.switches[index] = GameCanvas.nameBuffer[index];
         }
      }
      this.startLevel(GameData.frameTable[stage][5]);
      // Player stats are written back onto the unit only when the player still has hp. Otherwise
      // the player takes the unit's values, and armor, mount and money are not copied in that
      // direction.
      if (player.actor != null) {
         if (player.hp > 0) {
            player.actor.sellPrice = player.hp;
            player.actor.startY = player.mp;
            player.actor.accessoryId = player.sp;
            player.actor.healAmount = player.armor;
            player.actor.flagN = player.posZ;
            player.actor.pointsB = player.stateFlags;
            player.actor.weaponId = player.stamina;
            player.actor.shopPrice = player.maxStamina;
            player.actor.armorType = player.storedLevel;
            player.actor.helmType = player.storedExperience;
            player.actor.status = player.moveMode;
            player.actor.targetCount = player.mountType;
            player.actor.turnOrder = player.mountLevel;
            player.actor.velY = player.storedMoney;
            // Holding item 205 refills stamina to its maximum and sets status bit 32.
            if (inventory.getItemCount(205) > 0) {
               player.actor.weaponId = player.actor.shopPrice;
               player.actor.pointsB |= 32;
            }
            if (player.mountSlot < 0 && (player.actor.pointsB & 16) != 0) {
               player.actor.owner.animId = player.actor.targetCount + 23;
            }
            for (int index = 0; index < GameCanvas.nameBuffer.length; ++index) {
               GameCanvas.nameBuffer[index] = player.switches[index];
            }
         } else {
            player.hp = player.actor.sellPrice;
            player.mp = player.actor.startY;
            player.sp = player.actor.accessoryId;
            player.posZ = player.actor.flagN;
            player.stateFlags = player.actor.pointsB;
            player.stamina = player.actor.weaponId;
            player.maxStamina = player.actor.shopPrice;
            player.storedLevel = player.actor.armorType;
            player.storedExperience = player.actor.helmType;
            player.moveMode = player.actor.status;
            for (int index = 0; index < GameCanvas.nameBuffer.length; ++index) {
               player.switches[index] = GameCanvas.nameBuffer[index];
            }
         }
         // Spawn position is the centre of the tile given in columns 6 and 7. For example, tile 3
         // with 16-pixel tiles gives 3 * 16 + 8 = 56.
         player.actor.valueA = player.actor.valueC = nokia20.ResourceLoader.invert(GameData.frameTable[stage][6]) * this.waveIndex + (this.waveIndex >> 1);
         player.actor.valueB = player.actor.valueD = nokia20.ResourceLoader.invert(GameData.frameTable[stage][7]) * this.waveTimer + (this.waveTimer >> 1);
         player.actor.flagI = (byte) GameData.frameTable[stage][8];
         player.actor.velX &= nokia20.ResourceLoader.invert(32768);
         if (GameData.frameTable[stage][8] >= 2) {
            player.actor.velX |= 32768;
         }
         if (player.mountSlot >= 0) {
            // A unit already flagged as mounted (bit 16) goes through useItem first, and only then
            // is the new mount applied.
            if ((player.actor.pointsB & 16) != 0) {
               this.useItem(player.actor, 2);
            }
            player.actor.pointsB |= 16;
            // The mount type is the table value minus 2. The sprite id is that type plus 23.
            int mount = GameData.tripleTable[GameData.entryTable[player.mountId][7]][0] - 2;
            player.actor.owner.animId = mount + 23;
            player.actor.status = 2;
            player.actor.targetCount = mount;
            if (mount == 20) {
               player.actor.pointsA = 2;
            } else if (mount == 21) {
               player.actor.pointsA = 3;
            } else if (mount == 22) {
               player.actor.pointsA = 2;
            } else if (mount == 23) {
               player.actor.pointsA = 2;
            } else if (mount == 24) {
               player.actor.pointsA = 3;
            }
            // mountLevel runs from 1 for mount 20 to 5 for mount 24. It indexes pairTable at
            // mountLevel - 1, so the mount value must be at least 20.
            player.actor.turnOrder = mount - 19;
            player.actor.flagN += GameData.pairTable[player.actor.turnOrder - 1][1];
         }
         // This keeps the even base of the current frame and takes the low bit from facing. For
         // example, frame 7 with facing 0 becomes 6.
         player.actor.owner.frame = player.actor.owner.frame / 2 * 2 + (player.actor.flagI & 1);
         spriteRenderer.runAct(player.actor.owner);
         this.setMoveTarget(player.actor.valueC, player.actor.valueD, player.actor.flagN, 0);
         this.setActorTarget(player.actor, 1);
         // The cheat values are set last, so they override whatever was restored above.
         if (this.stageClear) {
            player.actor.sellPrice = 999;
            player.hp = 999;
            player.actor.startY = 999;
            player.mp = 999;
            player.actor.accessoryId = 999;
            player.sp = 999;
         }
      }
   }
}
