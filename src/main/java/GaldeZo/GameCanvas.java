package GaldeZo;

import nokia20.Delay;
import javax.microedition.lcdui.Graphics;
import nokia20.Device;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import com.nokia.mid.ui.FullCanvas;

import java.util.Random;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

import nokia20.ResourceLoader;
import nokia20.Renderer;
import nokia20.SoundManager;
import nokia20.Ticker;

public final class GameCanvas extends FullCanvas implements Runnable, CommandListener {
    public static String wapUrl = "http://wap.portal.example/";

    // 主要游戲版本
    public static String gameVersion = "1.0";
    // 游戲標題
    public static String appTitle = "\u9738\u9f8d\u821e\u4e09\u570b";

    // 資源讀取物件
    static ResourceLoader resourceLoader = new ResourceLoader();
    // 繪圖物件
    static Renderer graphics = new Renderer();
    // 時間同步物件
    static Ticker clock = new Ticker();
    // 圖片快取物件
    static SpriteImageCache imageBank = new SpriteImageCache();
    // 劇本執行物件
    static ActScript actScript = new ActScript();

    // 關卡素材執行物件
    static AnimTable frontLayer = new AnimTable();
    static AnimTable camera = new AnimTable();
    // 戰鬥資料物件
    static GameData gameConfig = new GameData();
    // 前置過場動畫播放物件
    static Transition fader = new Transition();
    // 音樂播放物件
    static AudioPlayer rankClient = new AudioPlayer();
    // 購買物件
    static StoreBilling billing = new StoreBilling();

    static Random random = new Random();

    // 遊戲最高等級
    public static int maxLevel = 40;

    int hitLeft;
    int hitRight;
    int hitTop;
    int hitBottom;
    static int gameState;
    public static final int COLOR_RED;
    public static final int COLOR_GOLD;
    int[] hitList;
    int hitCount;
    static final byte[] bounceOffsets;
    static final byte[] swayOffsets;
    int bootStep;
    static byte[] mapRecords;
    int systemMenuState;
    static int keyRepeatDelay;
    String messageText;
    int textLine;
    int textPos;
    int linesPerPage;
    static int menuChoice;
    static int menuChoiceCount;
    static int gridColumns;
    static int gridRows;
    String chartName;
    int wheelIntroStep;
    static int activeMinX;
    static int activeMaxX;
    static StringBuffer textBuffer;
    int cellWidth;
    int cellHeight;
    static String homeUrl;
    int campState;
    boolean freshGame;
    int[][] stageList;
    int campRowSpacing;
    int campScroll;
    int campRowCount;
    int campCursor;
    int campVisibleRows;
    int bannerScroll;
    int blackoutTimer;
    int bannerX;
    int bannerShown;
    int storeState;
    int debugListShown;
    int debugListY;
    int storeCursor;
    int storeRowCount;
    // cfg 記錄: [0] 為音效開關
    static byte[] configData;
    int menuState;
    Command exitCommand;
    Command confirmCommand;
    Form inputForm;
    int[] rankReply;
    int rankMode;
    int newBestIndex;
    int[] optionValues;
    int rankChoice;
    int uploadResult;
    int optionMax;
    int[] rankStats;
    TextField nameField;
    static int[][] colorShifts;
    int[] cloudSpeed;
    int[] cloudX;
    int[] cloudY;
    int continueState;
    int continueBoxShrink;
    int continueChoice;
    int payState;
    int payResult;
    int payFlags;
    int payGoodsId;
    String goodsName;
    int payCount;
    String goodsHint;
    int payPrice;
    String promptText;
    int yesNoChoice;
    static EventTable eventTable;
    int[] listItemIds;
    int[] listPrices;
    int[] listFlags;
    int introState;
    int introScrollY;
    int introWrapWidth;
    int introTextHeight;
    int equippedCount;
    int equipState;
    boolean equipEnabled;
    int bossPhase;
    int visibleRows;
    int rowLimit;
    int currentTab;
    int[] cursorPos;
    int[] scrollPos;
    int[] listSizes;
    int rowHeight;
    int[] listItemSlots;
    int listCount;
    int backdropX;
    int backdropY;
    int backdropMap;
    final int[][] panelOffsets;
    final int[][] panelRows;
    int[] starX;
    int[] starY;
    int frontLayerId;
    static int[] bestRecords;
    static Sprite cursorSprite;
    static String nickname;
    static int currentStage;
    private GameMidlet midlet;
    static SoundManager soundManager;
    SplashScreen splash;
    int baseY;
    static byte[] aiData;
    static ActorStats[] effects;
    static int effectCount;
    int panStepsLeft;
    int camTargetX;
    int camTargetY;
    int camStepX;
    int camStepY;
    int camFollowMode;
    int camSpeed;
    ActorData focusActor;
    int panStartX;
    int panStartY;
    int camPosX;
    int camPosY;
    static byte[] keyBuffer;
    static byte[] switchBits;
    static final int[] bitMasks;
    static int blockCount;
    static int[] blockMinX;
    static int[] blockMaxX;
    static int[] blockMinY;
    static int[] blockMaxY;
    static int maxEffects;
    // 戰鬥畫面物件
    static DialogBox dialogBox;
    static Hero player;
    static ActorData[] actors;
    static int actorCount;
    static int[][] regionBoxes;
    static int regionCount;
    Shot[] afterimages;
    static Sprite[] sprites;
    static int spriteCount;
    byte[] talkData;
    static int fleeDelay;
    int mapFlags;
    int blinkTimer;
    int layoutWidth;
    public static int frameTick;
    public boolean isBusy;
    public boolean inCamp;
    public boolean canvasShown;
    public boolean suspended;
    public boolean stopped;
    public boolean threadStarted = false;
    static boolean resourcesLoaded;
    boolean inputLocked;
    public static boolean hasWapUrl = false;
    boolean purchaseOk;
    boolean saveMode;
    boolean saveExists;
    boolean screenShake;
    boolean showHint;
    boolean keyLock;
    boolean panelShown;
    boolean soundOn;// 是否有音樂
    public boolean gameOver;
    public boolean cheatMode;
    boolean systemMenuOpen;
    boolean atTitle;
    final int[] tabItemFlags;
    static int selectedOption;
    final int[][] tabIcons;
    int cameraLayerId;
    int expGain;
    int campChoice;
    int shownCombo;
    int scrollMargin;
    int panelState;
    int panelTop;
    int newsScrollX;
    String tipText;
    int shopState;
    int labelScrollWidth;
    String titleText;
    int labelScrollX;
    int labelScrollWait;
    int rowCursor;
    int shopScroll;
    int shopItemCount;
    int statDef;
    int shopRows;
    int buyChoice;
    int ringMenuState;
    int[] ringEffectKind;
    int[] ringCost;
    int ringSlotCount;
    int[] ringSlideX;
    int[] ringSlideY;
    int[] ringLocked;
    int shopTimer;
    final int[] ringOffsetX;
    final int[] ringOffsetY;
    int saveSlotState;
    int selectedSaveSlot;
    Hero[] saveSlots;
    int allyCount;
    int firstSlotShown;
    int[] slotUsed;
    int slotPromptTimer;
    int[] cardOffsetX;
    int[] cardOffsetY;
    int slotChoice;
    int stageIntroState;
    int resultState;
    static Sprite[] poolUnits;
    int waitFrames;
    int[] wheelIconIds;
    int[] petFrames;
    int[] petX;
    final int[] pathX;
    final int[] pathY;
    int[] wheelX;
    int[] wheelY;
    int transitionState;
    int menuRow;
    int menuCol;
    ActorData[] bossActors;
    int transitionMode;
    static int[] animTimers;
    static int[] rankLevels;
    int idleTimer;

    static {
        cursorSprite = new Sprite();
        animTimers = new int[10];
        rankLevels = new int[10];
        gameState = 0;
        textBuffer = new StringBuffer(32);
        configData = new byte[]{1, 0};
        resourcesLoaded = false;
        nickname = "";
        bestRecords = new int[10];
        bitMasks = new int[]{1, 2, 4, 8, 16, 32, 64, 128};
        switchBits = new byte[32];
        keyBuffer = new byte[16];
        fleeDelay = 0;
        blockCount = 0;
        blockMinX = new int[8];
        blockMinY = new int[8];
        blockMaxX = new int[8];
        blockMaxY = new int[8];
        dialogBox = new DialogBox();
        eventTable = new EventTable();
        actorCount = 0;
        // Fixed capacities: 256 actors, 256 sprites, 10 pool units and 8 pickups per array.
        actors = new ActorData[256];
        spriteCount = 0;
        sprites = new Sprite[256];
        poolUnits = new Sprite[10];
        player = new Hero();
        // maxEffects must be assigned before it sizes the effects array.
        maxEffects = 128;
        effectCount = 0;
        effects = new ActorStats[maxEffects];
        currentStage = 0;
        // These final colour fields get their values only here, computed once through
        // Renderer.rgb.
        COLOR_GOLD = Renderer.rgb(250, 216, 0);
        COLOR_RED = Renderer.rgb(179, 44, 0);
        menuChoiceCount = 5;
        menuChoice = 0;
        selectedOption = 0;
        keyRepeatDelay = 2;
        gridColumns = 9;
        gridRows = 9;
        homeUrl = "http://wap.portal.example";
        colorShifts = new int[][]{{100, 100, 100}, {50, 50, 50}, {200, -100, -100}, {-40, -40, 100}, {50, 50, 50}, {255, 10, 0}};
        regionCount = 0;
        regionBoxes = new int[8][5];
        bounceOffsets = new byte[]{0, -5, -15, -15};
        swayOffsets = new byte[]{15, -15, 20, -20};
    }

    public GameCanvas(GameMidlet midlet) {
        stopped = false;
        suspended = false;
        cheatMode = false;
        gameOver = false;
        isBusy = false;
        inCamp = false;
        canvasShown = false;
        keyLock = false;
        soundOn = true;
        systemMenuOpen = false;
        screenShake = false;
        mapFlags = 0;
        afterimages = new Shot[128];
        bootStep = 0;
        splash = null;
        idleTimer = 0;
        focusActor = null;
        camFollowMode = 0;
        camPosX = 0;
        camPosY = 0;
        camStepX = 0;
        camStepY = 0;
        panStepsLeft = 0;
        camSpeed = 0;
        stageIntroState = 0;
        expGain = 0;
        bossActors = new ActorData[4];
        talkData = null;
        transitionState = -1;
        menuCol = 0;
        menuRow = 0;
        resultState = 0;
        blinkTimer = 0;
        introWrapWidth = 0;
        introState = 0;
        introScrollY = 0;
        introTextHeight = 0;
        chartName = "chart_75";
        menuState = 0;
        newBestIndex = -1;
        optionMax = 5;
        rankChoice = 0;
        rankMode = 0;
        rankReply = new int[64];
        uploadResult = 0;
        rankStats = new int[6];
        optionValues = new int[6];
        continueState = 0;
        continueChoice = 0;
        continueBoxShrink = 0;
        saveSlotState = 0;
        allyCount = 0;
        saveMode = true;
        slotChoice = 0;
        selectedSaveSlot = 0;
        firstSlotShown = 0;
        slotPromptTimer = 0;
        cardOffsetX = new int[3];
        cardOffsetY = new int[3];
        slotUsed = new int[10];
        saveSlots = new Hero[10];
        atTitle = true;
        inputLocked = false;
        saveExists = false;
        systemMenuState = 0;
        messageText = null;
        // pathX and pathY are paired by index and both hold 28 points, so they must stay the same
        // length.
        pathX = new int[]{120, 123, 126, 132, 137, 148, 150, 152, 157, 148, 150, 152, 154, 157, 160, 163, 167, 163, 160,
                157, 154, 152, 148, 142, 137, 132, 126, 123};
        pathY = new int[]{82, 66, 64, 60, 58, 57, 56, 54, 53, 54, 56, 58, 60, 64, 66, 67, 68, 74, 79, 81, 82, 84, 86, 88,
                88, 88, 86, 84};
        // Seven entries, one per slot of the seven-element pet arrays below.
        petFrames = new int[]{74, 72, 76, 75, 78, 73, 71};
        petX = new int[7];
        wheelX = new int[7];
        wheelY = new int[7];
        wheelIconIds = new int[7];
        wheelIntroStep = 0;
        cellWidth = 0;
        cellHeight = 0;
        blackoutTimer = 0;
        bannerShown = 0;
        bannerScroll = 0;
        bannerX = 0;
        // panelOffsets and panelRows each have 3 rows of 6 values. Rows 0 and 2 of panelRows are
        // equal.
        panelOffsets = new int[][]{{0, -88, 21, 69, -58, 40}, {40, -18, 61, 9, -68, 20}, {30, -88, 21, 69, -58, 80}};
        panelRows = new int[][]{{8, 57, 80, 108, 129, 169}, {4, 40, 80, 108, 129, 169}, {8, 57, 80, 108, 129, 169}};
        starX = new int[12];
        starY = new int[12];
        showHint = true;
        backdropX = 0;
        backdropY = 0;
        backdropMap = 0;
        scrollMargin = 0;
        newsScrollX = 0;
        hitList = new int[64];
        hitCount = 0;
        ringMenuState = 0;
        shopTimer = 30;
        ringSlotCount = 8;
        ringSlideX = new int[8];
        ringSlideY = new int[8];
        ringLocked = new int[8];
        ringEffectKind = new int[8];
        ringCost = new int[8];
        // ringOffsetX and ringOffsetY are paired by index, 8 points each.
        ringOffsetX = new int[]{0, 24, 24, 24, 0, -24, -24, -24};
        ringOffsetY = new int[]{-76, -76, -50, -26, -26, -26, -50, -76};
        panelState = 0;
        panelTop = -40;
        shownCombo = 0;
        panelShown = false;
        campRowSpacing = 30;
        campState = 0;
        campScroll = 0;
        campRowCount = 0;
        campCursor = 0;
        campVisibleRows = 0;
        freshGame = false;
        campChoice = 0;
        cloudX = new int[4];
        cloudY = new int[4];
        cloudSpeed = new int[4];
        shopState = 0;
        statDef = 0;
        rowCursor = 0;
        shopScroll = 0;
        shopItemCount = 0;
        shopRows = 0;
        buyChoice = 0;
        labelScrollWidth = 0;
        labelScrollX = 0;
        labelScrollWait = 15;
        equipEnabled = false;
        tabItemFlags = new int[]{1, 8, 2, 32};
        equippedCount = 0;
        currentTab = 0;
        cursorPos = new int[4];
        scrollPos = new int[4];
        listSizes = new int[4];
        rowHeight = 0;
        rowLimit = 0;
        visibleRows = 0;
        equipState = 0;
        bossPhase = 0;
        tabIcons = new int[][]{{15, 16, 17, 52}, {15, 16, 17, 52}};
        storeState = 0;
        storeCursor = 0;
        storeRowCount = 8;
        debugListShown = 0;
        debugListY = 0;
        payState = 0;
        payPrice = 0;
        yesNoChoice = 0;
        payGoodsId = 0;
        payCount = 0;
        payFlags = 0;
        payResult = 0;
        goodsHint = null;
        goodsName = null;
        promptText = null;
        purchaseOk = false;
        this.midlet = midlet;
        try {
            // Must run before setViewport, which reads Renderer.screenWidth and
            // screenHeight.
            graphics.init(getWidth(), getHeight(), true);
            // Centres a fixed 240x290 area on the screen. For example, a 240x320 screen gives
            // offset (0, 15). A screen smaller than the area gives negative offsets.
            graphics.setViewport((Renderer.screenWidth - 240) / 2, (Renderer.screenHeight - 290) / 2, 240, 290);
            graphics.setTextAnchor(16);
            // Copied after setViewport, so these take the values of the 240x290 view.
            layoutWidth = Renderer.layoutWidth;
            baseY = Renderer.baseY;
            // 音效通道對照表, -1 為未使用
            int soundMap[] = new int[20];
            soundMap[0] = 0;
            soundMap[1] = 1;
            soundMap[2] = 2;
            soundMap[3] = 3;
            soundMap[4] = 4;
            soundMap[5] = -1;
            soundMap[6] = 6;
            soundMap[7] = -1;
            soundMap[8] = -1;
            soundMap[9] = -1;
            soundMap[10] = 10;
            soundMap[11] = 11;
            soundMap[12] = -1;
            soundMap[13] = -1;
            soundMap[14] = -1;
            soundMap[15] = -1;
            soundMap[16] = -1;
            soundMap[17] = -1;
            soundMap[18] = 18;
            soundMap[19] = 19;
            soundManager = SoundManager.create(101);
            soundManager.setMapping(soundMap, soundMap.length);
        }
        catch (Exception exception) {
        }

        resourceLoader.open();
        resourceLoader.openRecord("cfg", configData, configData.length);
        ResourceLoader.readRecord(configData, configData.length);
        ResourceLoader.closeRecord();
        // configData keeps its static default {1, 0} unless the read replaces it. Byte 0 equal to
        // 1 turns sound on; any other value turns it off.
        if (configData[0] == 1)
            soundOn = true;
        else
            soundOn = false;
        soundManager.init();
        soundManager.setEnabled(soundOn);// 讀取並且設定音效
        Ticker.reset();
        Ticker.setFrameDelay(15L);
        // Order matters: imageBank is set up before fader, frontLayer and camera, which take it.
        // actScript comes before dialogBox, and dialogBox before gameConfig, which
        // takes it.
        imageBank.init(resourceLoader, graphics);
        fader.setup(graphics, imageBank);
        frontLayer.init(resourceLoader, imageBank, gameConfig);
        camera.init(resourceLoader, imageBank, gameConfig);
        actScript.load(resourceLoader);
        dialogBox.init(graphics, imageBank, clock, resourceLoader, actScript);
        gameConfig.loadAll(resourceLoader, dialogBox);

        // 商品設定
        billing.init(GameData.magicKey + "", resourceLoader);

        // 擴充過就顯示滿格
        if (billing.getItemCount(207) > 0) {
            maxLevel = 99;
        }

        // Fills every pool slot, so no element of poolUnits is null afterwards.
        for (int index = 0; index < poolUnits.length; index++)
            poolUnits[index] = new Sprite();
        resetData();
        initArrays();
        String appUrl = null;
        // A non-empty WaGame-Wap property sets hasWapUrl and replaces wapUrl. Without it,
        // wapUrl keeps its default and hasWapUrl is false.
        if ((appUrl = midlet.getAppProperty("WaGame-Wap")) != null && !appUrl.equals(""))
        {
            hasWapUrl = true;
            wapUrl = appUrl;
        } else
            hasWapUrl = false;
        // MIDlet-Version replaces the default "1.0" only when it is present and non-empty.
        if ((appUrl = midlet.getAppProperty("MIDlet-Version")) != null && !appUrl.equals(""))
            gameVersion = appUrl;
        // With gameState at 0, handleInput does nothing past dialogBox.update and the
        // transition check until a phase value is set.
        gameState = 0;
    }

    /*
     * 判定攻擊範圍內的命中對象
     */
    private boolean checkHits(ActorData attacker, int x1, int y1, int x2, int y2, boolean multiHit, boolean stagger) {
        boolean comboCounted = false;
        if ((attacker.act.flags & 0x100) != 0) {
            stagger = true;
        }
        attacker.targetIndex = -1;
        if ((attacker.flags & 1) != 0) {
            // actorCount - remaining walks the indexes 0..actorCount-1 in order. Targets are
            // skipped if they are the attacker or have any 0x2018058 bit. Targets with 0x40000000
            // are also skipped unless the attacker has that bit too.
            for (int remaining = actorCount; remaining > 0; remaining--) {
                ActorData target;
                if ((target = actors[actorCount - remaining]) != attacker && (target.flags & 0x2018058) == 0
                        && ((attacker.flags & 0x40000000) != 0 || (target.flags & 0x40000000) == 0)
                        && overlapsVertically(attacker.y + attacker.rangeTop, attacker.y + attacker.rangeBottom, target)
                        && overlapsRect(x1, y1, x2, y2, target)) {
                    // Targets with flags bit 4 take no damage. They are flagged 0x800000, stopped,
                    // and moved 4 px up and 4 px along the attacker's facing: facing 0 moves them
                    // left, any other value right.
                    if ((target.flags & 4) != 0) {
                        target.flags |= 0x800000;
                        target.startX = 0;
                        target.spriteId = 0;
                        if (attacker.facing == 0) {
                            target.x -= 4;
                        } else {
                            target.x += 4;
                        }
                        target.y -= 4;
                    } else {
                        if (multiHit) {
                            // The combo only grows while the previous comboTimer is still running,
                            // and it is capped at 5. An attacker with 0x40000000 resets count and
                            // timer on each hit, so it never builds a combo.
                            if (attacker.comboTimer > 0) {
                                attacker.element = 0;
                                attacker.comboStep++;
                                if ((attacker.flags & 0x40000000) != 0) {
                                    attacker.comboStep = 0;
                                    attacker.comboTimer = 0;
                                }
                                if (attacker.comboStep >= 5) {
                                    attacker.comboStep = 5;
                                }
                            }
                            attacker.comboTimer = 16;
                            // hitList is not cleared in this method, so an index already listed is
                            // never hit again through this path until hitCount is lowered. Once
                            // hitList is full (64 entries), no further staggered multi-hits are
                            // applied.
                            if (stagger && (target.flags & 0x800000) == 0 && hitCount < hitList.length) {
                                // 同一對象只記錄一次
                                boolean isNew = true;
                                for (int k = 0; k < hitCount; k++) {
                                    if (hitList[k] == actorCount - remaining) {
                                        isNew = false;
                                        break;
                                    }
                                }
                                if (isNew) {
                                    hitList[hitCount] = actorCount - remaining;
                                    hitCount++;
                                    resolveAttack(attacker, target, 0, true);
                                }
                            }
                        }
                        attacker.targetIndex = actorCount - remaining;
                        if (attacker.targetIndex >= 0 && !multiHit) {
                            // comboCounted limits the non-multiHit combo step to once per call,
                            // even when the box covers several targets. Damage is still applied to
                            // each one.
                            if (!comboCounted) {
                                if (attacker.comboTimer > 0) {
                                    attacker.element = 0;
                                    attacker.comboStep++;
                                    comboCounted = true;
                                    if ((attacker.flags & 0x40000000) != 0) {
                                        attacker.comboStep = 0;
                                        attacker.comboTimer = 0;
                                    }
                                    if (attacker.comboStep >= 5) {
                                        attacker.comboStep = 5;
                                    }
                                }
                                attacker.comboTimer = 18;
                            }
                            ActorData hit = actors[attacker.targetIndex];
                            // The struck actor turns toward the attacker: facing is 1 when the
                            // attacker is to its right. It enters action 22 unless its flags has
                            // 0x100.
                            if (stagger && (hit.flags & 0x100) == 0) {
                                if (attacker.x > hit.x) {
                                    hit.facing = 1;
                                } else {
                                    hit.facing = 0;
                                }
                                hit.startX = 22;
                            }
                            resolveAttack(attacker, hit, 0, true);
                        } else {
                            attacker.comboStep = 0;
                            attacker.comboTimer = 0;
                        }
                    }
                }
            }
            return true;
        }
        ActorData hero;
        // The hero is immune while flags has any 0x40010000 bit or stateFlags has bit 4.
        if (((hero = player.actor).flags & 0x40010000) == 0 && (hero.stateFlags & 4) == 0) {
            boolean inRange = false;
            if (overlapsVertically(attacker.y + attacker.rangeTop, attacker.y + attacker.rangeBottom, hero)) {
                inRange = true;
            }
            if (inRange && overlapsRect(x1, y1, x2, y2, hero)) {
                byte hitLimit = attacker.animFrames[attacker.turnCount][0];
                attacker.targetIndex = 0;
                // Only attack entries whose first byte is 2 or 3 count hits. With a limit of 3,
                // the fourth counted hit forces action 22 and resets comboStep to 0.
                if (hitLimit > 1 && hitLimit < 4) {
                    attacker.element = 0;
                    attacker.comboStep++;
                    if (attacker.comboStep > hitLimit) {
                        if ((hero.flags & 0x100) == 0) {
                            hero.startX = 22;
                        }
                        attacker.comboStep = 0;
                    }
                }
                attacker.comboTimer = 6;
                // Staggering the hero also needs flagsHigh bit 0x4000000 clear.
                if ((hero.flagsHigh & 0x4000000) == 0 && stagger && (hero.flags & 0x100) == 0) {
                    hero.startX = 22;
                }
                resolveAttack(attacker, hero, 0, true);
            }
        }
        return true;
    }

    private void handleInput() {
        // These keys are read only when GameData.debugMode is on and key 99 is held.
        if (GameData.debugMode && resourceLoader.isHeld(99)) {
            if (resourceLoader.isPressed(113)) {
                GameData.header[0] = ++GameData.header[0] & 1;
            }

            if (resourceLoader.isPressed(114)) {
                GameData.header[1] = ++GameData.header[1] & 1;
            }

            if (resourceLoader.isPressed(115)) {
                GameData.header[2] = ++GameData.header[2] & 1;
            }

            if (resourceLoader.isPressed(116)) {
                GameData.header[3] = ++GameData.header[3] & 1;
            }
        }

        // dialogBox.update runs on every call, before the transition, exit and phase checks can
        // return.
        dialogBox.update();
        if (systemMenuOpen) {
            updateMenu();
            return;
        }

        if (suspended)
            return;
        // gameState works as a phase code: 0 does nothing more, 20 is play input, 50 is the end
        // phase, 3000 is menu 3, and any other value does nothing.
        if (gameState == 0)
            return;

        if (gameState == 20) {
            // Keys 58/106 enter phase 1 only when state stays false. That means the player actor
            // lacks 0x4000, panelShown is set, and no event is queued. While either key is
            // pressed, updatePlayerInput is skipped for that call.
            boolean state = false;
            if (player.actor != null
                    && (player.actor.flags & 0x4000) != 0)
                state = true;
            if (!panelShown)
                state = true;
            if (transitionState >= 0)
                state = true;
            if (resourceLoader.isPressed(58) || resourceLoader.isPressed(106)) {
                if (!state)
                    enterPhase(1, false);
            } else if (resourceLoader.isPressed(57)) {
                // The right soft key opens the store (screen 120) under the same rule; its list
                // starts again from state 0, and leaving it returns to play (20).
                if (!state) {
                    storeState = 0;
                    gameState = 120;
                }
            } else {
                updatePlayerInput();
            }
        } else if (gameState == 50) {
            updateCursor();
        } else if (gameState == 3000)
            updateRankingInput();
    }

    // 數據初始化
    private void initBattle()
    {
        player.killCount = 0;
        player.money = 0;
        player.comboHits = 0;
        player.missCount = 0;
        player.rank = 0;
        player.buffLevels[3] = 0;
        player.buffLevels[2] = 0;
        player.buffLevels[1] = 0;
        player.buffLevels[0] = 0;
        player.buffTimer = 0;
        initAssets();
        clearActors();
        clearEffectList();
        clearAfterimages();
        clearSlots();

        loadMap(1);

        player.itemCount = 0;
        player.cursorCol = player.cursorRow = -1;
        // 依存檔資料裝上已裝備的物品
        if (GameData.header[10] > 0) {
            int itemId = GameData.header[10];
            player.items[player.itemCount][0] = itemId;
            player.items[player.itemCount][1] = 0x100001;
            applyEffect(itemId);
            player.mountSlot = player.itemCount;
            player.mountId = itemId;
            player.itemCount++;
        }
        if (GameData.header[11] > 0) {
            int itemId = GameData.header[11];
            player.items[player.itemCount][0] = itemId;
            player.items[player.itemCount][1] = 0x1000008;
            applyEffect(itemId);
            player.weaponSlots[0] = player.itemCount;
            player.weaponIds[0] = itemId;
            player.itemCount++;
        }

        if (GameData.header[12] > 0) {
            int itemId = GameData.header[12];
            player.items[player.itemCount][0] = itemId;
            player.items[player.itemCount][1] = 0x1000008;
            applyEffect(itemId);
            player.weaponSlots[1] = player.itemCount;
            player.weaponIds[1] = itemId;
            player.itemCount++;
        }

        // Unlike the mount and weapons, armor items are not passed to applyEffect.
        if (GameData.header[13] > 0) {
            int itemId = GameData.header[13];
            player.items[player.itemCount][0] = itemId;
            player.items[player.itemCount][1] = 0x200002;
            player.armorSlots[0] = player.itemCount;
            player.armorIds[0] = itemId;
            player.itemCount++;
        }

        if (GameData.header[14] > 0) {
            int itemId = GameData.header[14];
            player.items[player.itemCount][0] = itemId;
            player.items[player.itemCount][1] = 0x200002;
            player.armorSlots[1] = player.itemCount;
            player.armorIds[1] = itemId;
            player.itemCount++;
        }

        player.menuIndex = 0;
    }


	// Runs script from where the last call stopped, and returns true
	// when there is no script to run or the script has reached its end.
	private boolean runScript(ActorData script) {
		if ((script != null) && (talkData != null)) {
			// ip is local and lost when this call returns. Only damageLow, the offset from the
			// script's base damageHigh, tells the next call where to resume. That is why every
			// advance of ip is mirrored on damageLow by the same byte count.
			int ip = script.damageHigh + script.damageLow;
			boolean runDelayed = false;
			ActorStats effect = null;
			ActorData actor;
			int opcode;
			// An instruction that sets runDelayed ends this call. The others (58, 60 to 64, 66 to
			// 92, 111 and 120 to 132) run straight into the next instruction in the same call.
			while (!runDelayed) {
				// An opcode raised to 8000 or above marks an instruction that was
				// already started and is waiting to finish.
				switch (opcode = nokia20.ResourceLoader.readShort(talkData, ip)) {
				case 1:
					ip = jumpScript(script, nokia20.ResourceLoader.readUnsignedShort(talkData, ip + 2));
					break;
				case 2:
					// This is a conditional jump. When the bit is set, ip comes from
					// jumpScript; otherwise the whole 7-byte instruction is skipped. Case 3
					// uses the same test inverted.
					if (testBit(nokia20.ResourceLoader.unsignedByte(talkData[ip + 2])))
						ip = jumpScript(script, nokia20.ResourceLoader.readUnsignedShort(talkData, ip + 3));
					else {
						ip += 7;
						script.damageLow += 7;
					}
					break;
				case 3:
					if (!testBit(nokia20.ResourceLoader.unsignedByte(talkData[ip + 2]))) {
						ip = jumpScript(script, nokia20.ResourceLoader.readUnsignedShort(talkData, ip + 3));
					}
					else {
						ip += 7;
						script.damageLow += 7;
					}
					break;
				case 4:
					setFlag(nokia20.ResourceLoader.unsignedByte(talkData[ip + 2]));
					ip += 3;
					script.damageLow += 3;
					break;
				case 5:
					clearFlag(nokia20.ResourceLoader.unsignedByte(talkData[ip + 2]));
					ip += 3;
					script.damageLow += 3;
					break;
				case 10:
					int moveFlag = 0;
					int movePoint = 0;
					if (talkData[ip + 2] == 1)
						movePoint = 512;

					// Byte 4 picks the move kind. A 1 gives flag 3 with bit 0x20, a 2 gives flag 0
					// with 0x25000, and a 3 gives flag 1 with 0x20000. Any other value leaves flag
					// 0 and only the 512 bit from byte 2, if that byte is 1.
					if ((talkData[ip + 4] > 0)
							&& (talkData[ip + 4] < 2)) {
						moveFlag = 3;
						movePoint |= 0x20;
					} else if (talkData[ip + 4] == 2) {
						moveFlag = 0;
						movePoint |= 0x25000;
					} else if (talkData[ip + 4] == 3) {
						moveFlag = 1;
						movePoint |= 0x20000;
					}
					startTextBox(moveFlag, nokia20.ResourceLoader.unsignedByte(talkData[ip + 3]), movePoint);

					script.damageLow += 5;
					ip += 5;
					gameState = 60;
					runDelayed = true;
					break;
				case 11:
					// The call ends whether or not the battle screen is done, so this instruction
					// is polled once per call until isFinished returns true.
					if (dialogBox.isFinished()) {
						ip += 2;
						script.damageLow += 2;
					}
					runDelayed = true;
					break;
				case 12:
				case 8012:
					// The first pass starts the delay and marks the opcode. Later passes advance
					// only once the delay stops, and they restore opcode 12 so the script can run
					// again from its start.
					if (opcode < 8000) {
						nokia20.Delay.start(nokia20.ResourceLoader.readShort(talkData, ip + 2));
						nokia20.ResourceLoader.writeShort(8012, talkData, ip);
					} else if (!nokia20.Delay.isRunning()) {
						nokia20.ResourceLoader.writeShort(12, talkData, ip);
						ip += 4;
						script.damageLow += 4;
					}
					runDelayed = true;
					break;
				case 23:
					mapFlags = talkData[ip + 2];
					if ((mapFlags & 0x8) != 0) {
						int index = randomInt(3);
						// When bit 0x8 is set, one panelOffsets/panelRows row is picked and its six points
						// are copied twice. They are shifted by -16 on both axes into entries 0 to
						// 5, and by +64 horizontally and +104 vertically into entries 6 to 11. A
						// point (10, 20) gives (-6, 4) and (74, 124). starX and starY need at
						// least 12 entries.
						for (int i = 0; i < 6; ++i) {
							starX[i] = panelOffsets[index][i] - 16;
							starY[i] = panelRows[index][i] - 16;
							starX[i + 6] = panelOffsets[index][i] + 64;
							starY[i + 6] = panelRows[index][i]
									+ 104;
						}
					}
					ip += 3;
					script.damageLow += 3;
					runDelayed = true;
					break;
				case 24:
					screenShake = false;
					if (talkData[ip + 2] == 1)
						screenShake = true;
					ip += 3;
					script.damageLow += 3;
					runDelayed = true;
					break;
				case 25:
					actor = findObjectById(nokia20.ResourceLoader.unsignedByte(talkData[ip + 2]));
					if (talkData[ip + 3] == 1) {
						setActorTarget(actor, 1);
					} else {
						setActorTarget(actor, 0);
					}
					ip += 4;
					script.damageLow += 4;
					runDelayed = true;
					break;
				case 26:
					// Tile coordinates become pixels: tile (3, 5) with 16-pixel tiles scrolls to
					// (48, 80).
					setMoveTarget(nokia20.ResourceLoader.unsignedByte(talkData[ip + 2]) * cellWidth, nokia20
							.ResourceLoader.unsignedByte(talkData[ip + 3]) * cellHeight, cellHeight, 0);
					ip += 4;
					script.damageLow += 4;
					runDelayed = true;
					break;
				case 27:
				case 8027:
					if (opcode < 8000) {
						startPan(talkData[ip + 2], talkData[ip + 3], talkData[ip + 4]);
						nokia20.ResourceLoader.writeShort(8027, talkData, ip);
					} else if (!hasPendingMove()) {
						nokia20.ResourceLoader.writeShort(27, talkData, ip);
						ip += 5;
						script.damageLow += 5;
					}
					runDelayed = true;
					break;
				case 28:
					setMoveTarget(nokia20.ResourceLoader.unsignedByte(talkData[ip + 2]) * cellWidth, nokia20
							.ResourceLoader.unsignedByte(talkData[ip + 3]) * cellHeight, talkData[ip + 4], 1);
					ip += 5;
					script.damageLow += 5;
					runDelayed = true;
					break;
				case 29:
					if (!hasPendingMove())
						script.damageLow += 2;
					ip += 2;
					runDelayed = true;
					break;
				case 30:
					soundManager.play(talkData[ip + 2], talkData[ip + 3]);
					ip += 4;
					script.damageLow += 4;
					runDelayed = true;
					break;
				case 31:
					currentStage = nokia20.ResourceLoader.unsignedByte(talkData[ip + 2]);
					if (talkData[ip + 3] == 1) {
						initGameOver();
						gameState = 200;
					} else {
						if (GameData.frameTable[currentStage][10] > 0) {
							setStepMode(1, true, -1);
							gameState = 300;
						} else {
							fader.setMode(13);
							gameState = 30;
						}
					}
					ip += 4;
					script.damageLow += 4;
					runDelayed = true;
					break;
				case 32:
					setStepMode(1, true, -1);
					gameState = 300;
					ip += 2;
					script.damageLow += 2;
					runDelayed = true;
					break;
				case 33:
					isBusy = true;
					inputLocked = true;
					canvasShown = true;
					saveHero(0);
					if (talkData[ip + 2] == 1) {
						initGameOver();
						gameState = 200;
					} else {
						fader.setMode(13);
						gameState = 30;
					}
					ip += 3;
					script.damageLow += 3;
					runDelayed = true;
					break;
				case 39:
					initIntro();
					runDelayed = true;
					gameState = 9999;
					ip += 2;
					script.damageLow += 2;
					break;
				case 51:
					actor = findObjectById(nokia20.ResourceLoader.unsignedByte(talkData[ip + 2]));
					if (actor == null) {
						ip += 4;
						script.damageLow += 4;
						runDelayed = true;
						break;
					}
					if (actor.act != null) {
						actor.act.animId = nokia20.ResourceLoader.unsignedByte(talkData[ip + 3]);
						actScript.runAct(actor.act);
					}
					ip += 4;
					script.damageLow += 4;
					runDelayed = true;
					break;
				case 52:
					actor = findObjectById(nokia20.ResourceLoader.unsignedByte(talkData[ip + 2]));
					if (actor == null) {
						ip += 4;
						script.damageLow += 4;
						runDelayed = true;
						break;
					}
					if (actor.act != null) {
						actor.act.lastSequence = -1;
						actor.act.frame = nokia20
								.ResourceLoader.unsignedByte(talkData[ip + 3]);
					}
					ip += 4;
					script.damageLow += 4;
					runDelayed = true;
					break;
				case 55:
				case 8055:
					actor = findObjectById(nokia20.ResourceLoader.unsignedByte(talkData[ip + 2]));
					if (actor == null) {
						ip += 3;
						script.damageLow += 3;
						runDelayed = true;
						break;
					}
					if (actor.act == null) {
						ip += 3;
						script.damageLow += 3;
						runDelayed = true;
						break;
					}
					// The first pass only marks the opcode; the sprite is updated from the
					// following call on.
					if (opcode < 8000) {
						nokia20.ResourceLoader.writeShort(8055, talkData, ip);
					} else
					{
						actScript.runAct(actor.act);

						// The act's bit 1 is the completion signal. It is cleared here so the
						// next use of this instruction waits for it again.
						if ((actor.act.flags & 1) != 0) {
							actor.act.flags &= nokia20.ResourceLoader
									.invert(1);
							nokia20.ResourceLoader.writeShort(55, talkData, ip);
							ip += 3;
							script.damageLow += 3;
						}
					}
					runDelayed = true;
					break;
				case 56:
					effect = new ActorStats();
					effect.act = new Sprite();
					effect.act.animId = nokia20.ResourceLoader.unsignedByte(talkData[ip + 2]);
					effect.act.frame = nokia20.ResourceLoader.unsignedByte(talkData[ip + 3]);
					effect.x = nokia20.ResourceLoader.readShort(talkData, ip + 4);
					effect.y = nokia20.ResourceLoader.readShort(talkData, ip + 6);
					// Bytes 8 and 9 are signed and multiplied by 8, so 5 becomes 40 and -2 becomes
					// -16. The instruction is 13 bytes long although byte 12 is not read here.
					effect.velX = talkData[ip + 8] << 3;
					effect.velY = talkData[ip + 9] << 3;
					effect.lifetime = nokia20.ResourceLoader.readShort(talkData, ip + 10);
					effect.effectFlags = 0;
					addEffect(effect);
					ip += 13;
					script.damageLow += 13;
					runDelayed = true;
					break;
				case 57:
				case 8057:
					if (opcode < 8000) {
						nokia20.ResourceLoader.writeShort(8057, talkData, ip);
					} else if (isEffectAbsent(nokia20.ResourceLoader.unsignedByte(talkData[ip + 2]), nokia20
							.ResourceLoader.unsignedByte(talkData[ip + 3]))) {
						nokia20.ResourceLoader.writeShort(57, talkData, ip);
						ip += 4;
						script.damageLow += 4;
					}
					runDelayed = true;
					break;
				case 58:
					int cx = nokia20.ResourceLoader.readShort(talkData, ip + 2);
					int cy = nokia20.ResourceLoader.readShort(talkData, ip + 4);
					int num = talkData[ip + 6];
					player.anchorX[0] = cx;
					player.anchorY[0] = cy;
					player.phase = 0;
					// One sprite of kind 7 plus num of kind 8 are spawned at (cx, cy). num is a
					// signed byte, so zero or a negative value spawns none of kind 8. Phase 0 is
					// the starting state that instruction 59 expects.
					spawnSprite(player.actor, 181, 7, 10, cx, cy);
					for (int i = 0; i < num; ++i) {
						spawnSprite(player.actor, 181, 8, 1, cx, cy);
					}
					ip += 7;
					script.damageLow += 7;
					break;
				case 59:
				case 8059:
					if (opcode < 8000) {
						nokia20.ResourceLoader.writeShort(8059, talkData, ip);
					} else {
						// Phase 0 waits for isEffectAbsent(181, 8), then resets kind-7 tasks and
						// spawns kind 9. Phase 10 waits for isEffectAbsent(181, 9) before advancing.
						if (player.phase == 0) {
							if (isEffectAbsent(181, 8)) {
								resetTasksByKey(181, 7);
								spawnSprite(player.actor, 181, 9, 2, player.anchorX[0],
										player.anchorY[0]);
								player.phase = 10;
							}
						} else if (player.phase == 10) {
							if (isEffectAbsent(181, 9)) {
								nokia20.ResourceLoader.writeShort(59, talkData, ip);
								ip += 2;
								script.damageLow += 2;
							}
						}
					}
					runDelayed = true;
					break;
				case 60:
					actor = findObjectById(nokia20
							.ResourceLoader.unsignedByte(talkData[ip + 2]));
					if (actor != null) {
						// The position is the tile centre: tile 3 with 16-pixel tiles gives 3 * 16
						// + 8 = 56. Only the destination changes here, and these bytes are read as
						// signed.
						actor.posX = (talkData[ip + 3] * cellWidth) + cellWidth / 2;
						actor.posY = (talkData[ip + 4] * cellHeight) + cellHeight / 2;
					}
					ip += 5;
					script.damageLow += 5;
					break;
				case 61:
					actor = findObjectById(nokia20
							.ResourceLoader.unsignedByte(talkData[ip + 2]));
					if (actor != null) {
						// A negative destination makes instruction 65 skip recomputing the step,
						// so the fixed hitCount and missCount given here are used as they stand.
						actor.posX = -1;
						actor.posY = -1;
						actor.speedX = talkData[ip + 3];
						actor.speedY = talkData[ip + 4];
						actor.stepsLeft = talkData[ip + 5];
						actor.flags |= 0x80000;
					}
					ip += 6;
					script.damageLow += 6;
					break;
				case 62:
					actor = findObjectById(
							nokia20.ResourceLoader.unsignedByte(talkData[ip + 2]));
					if (actor != null) {
						int duration = talkData[ip + 5];
						actor.posX = (nokia20
								.ResourceLoader.unsignedByte(talkData[ip + 3]) * cellWidth) + cellWidth / 2;
						actor.posY = (nokia20
								.ResourceLoader.unsignedByte(talkData[ip + 4]) * cellHeight) + cellHeight / 2;
						// The tick count is the larger per-axis distance divided by duration, plus
						// one. For dx 64, dy -32 and duration 8 that is max(8, 4) + 1 = 9. A
						// duration byte of 0 throws ArithmeticException.
						int d2 = Math.abs((actor.posX - actor.x) / duration);
						int d3 = Math.abs((actor.posY - actor.y) / duration);
						actor.stepsLeft = d2;
						if (d3 > d2) {
							actor.stepsLeft = d3;
						}
						actor.stepsLeft++;
						actor.speedX = 0;
						actor.speedY = 0;
						// Bit 0x80000000 of flags marks a straight-line mover for instructions 65
						// and 112.
						actor.flags |= 0x80000000;
					}
					ip += 6;
					script.damageLow += 6;
					break;
				case 63:
					if ((actor = findObjectById(nokia20
							.ResourceLoader.unsignedByte(talkData[ip + 2]))) != null) {
						actor.flags |= 0x4000;
					}
					this.startExit(8);
					ip += 3;
					script.damageLow += 3;
					break;
				case 64:
					if ((actor = findObjectById(nokia20
							.ResourceLoader.unsignedByte(talkData[ip + 2]))) != null) {
						actor.flags &= nokia20.ResourceLoader.invert(0x4000);
					}
					ip += 3;
					script.damageLow += 3;
					break;
				case 65:
				case 8065:
					if (opcode < 8000) {
						nokia20.ResourceLoader.writeShort(8065, talkData, ip);
						runDelayed = true;
						break;
					}
					// Each marked actor moves one step per call. Bit 0x10000000 of flagsHigh marks an
					// arc set up by 69, and bit 0x80000000 of flags marks a straight move. When
					// stepsLeft runs out, the actor snaps to its destination, both bits are
					// cleared and opcode 65 is restored.
					for (int j = actorCount - 1; j >= 0; --j) {
						if (((actor = actors[j]).flags & 0x80000000) != 0
								|| (actor.flagsHigh & 0x10000000) != 0) {
							actor.stepsLeft--;
							if (actor.stepsLeft > 0) {
								if ((actor.flagsHigh & 0x10000000) != 0) {
									// Arc velocities are kept in eighths of a pixel. accelX and
									// accelY are the per-tick accelerations, and only speedX >>
									// 3 and speedY >> 3 reach the position.
									actor.speedX += actor.accelX;
									actor.speedY += actor.accelY;
									actor.x += (actor.speedX >> 3);
									actor.y += (actor.speedY >> 3);
								} else {
									if ((actor.posX >= 0)
											&& (actor.posY >= 0)) {
										// The step is the remaining distance over the remaining
										// ticks: 50 pixels with 4 ticks left gives 12. The byte
										// cast keeps only the low 8 bits, so a step outside
										// -128..127 wraps.
										actor.speedX = (byte) ((1000 * (actor.posX - actor.x)
												/ actor.stepsLeft / 1000));
										actor.speedY = (byte) ((1000 * (actor.posY - actor.y)
												/ actor.stepsLeft / 1000));
									}
									if (actor.speedX < 0)
										actor.facing = 0;
									else
										actor.facing = 1;
									moveActor(actor, actor.speedX, actor.speedY);
									actor.flags |= 0x80000000;
									// act must be non-null here. act.frame becomes 2 or 3 from
									// facing, and facing is 0 when the horizontal step is
									// negative.
									actor.act.frame = 2 + (actor.facing & 1);
								}
								actScript.runAct(actor.act);
							} else {
								actor.x = actor.posX;
								actor.y = actor.posY;
								actor.flags &= nokia20.ResourceLoader.invert(0x80000000);
								actor.flagsHigh &= nokia20
										.ResourceLoader.invert(0x10000000);
								nokia20.ResourceLoader.writeShort(65, talkData, ip);
								ip += 2;
								script.damageLow += 2;
							}
						}
					}
					runDelayed = true;
					break;
				case 66:
					if ((actor = findObjectById(nokia20
							.ResourceLoader.unsignedByte(talkData[ip + 2]))) != null) {
						actor.flags &= nokia20
								.ResourceLoader.invert(0x8000);
					}
					ip += 3;
					script.damageLow += 3;
					break;
				case 67:
					if ((actor = findObjectById(nokia20
							.ResourceLoader.unsignedByte(talkData[ip + 2]))) != null) {
						actor.flags |= 0x8000;
					}
					ip += 3;
					script.damageLow += 3;
					break;
				case 68:
					if ((actor = findObjectById(nokia20
							.ResourceLoader.unsignedByte(talkData[ip + 2]))) != null) {
						actor.act.frame = ((actor.act.frame / 2) * 2)
								+ (actor.facing & 1);
						actScript.runAct(actor.act);
					}
					ip += 4;
					script.damageLow += 4;
					break;
				case 69:
					if ((actor = findObjectById(nokia20
							.ResourceLoader.unsignedByte(talkData[ip + 2]))) != null) {
						int duration = talkData[ip + 5];
						actor.posX = (nokia20
								.ResourceLoader.unsignedByte(talkData[ip + 3]) * cellWidth) + cellWidth / 2;
						actor.posY = (nokia20
								.ResourceLoader.unsignedByte(talkData[ip + 4]) * cellHeight) + cellHeight / 2;
						actor.groundY = actor.y;
						// Worked example with dx 64, dy 0 and duration 8: stepsLeft 9, hitCount
						// (64 / 9) << 3 = 56 (7 pixels a tick), missCount -120 and animId 120 / 4
						// = 30. Vertical speed therefore climbs from -120 by 30 a tick. stepsLeft
						// / 2 is a divisor, so |dx| must be at least duration, and a duration of 0
						// throws. A negative d3 makes the starting vertical speed more negative.
						int d2 = Math.abs((actor.posX - actor.x) / duration);
						int d3 = (actor.posY - actor.y) / duration;
						actor.stepsLeft = d2;
						actor.stepsLeft++;
						actor.speedX = (actor.posX - actor.x)
								/ actor.stepsLeft << 3;
						actor.speedY = -120;
						if (d3 < 0) {
							actor.speedY += (d3 << 3);
						}
						actor.accelX = 0;
						actor.accelY = (short) ((120 / (actor.stepsLeft
								/ 2)) + ((d3 / (actor.stepsLeft / 2)) << 3));
						actor.flagsHigh |= 0x10000000;
					}
					ip += 6;
					script.damageLow += 6;
					break;
				case 70:
					if ((actor = findObjectById(nokia20
							.ResourceLoader.unsignedByte(talkData[ip + 2]))) != null) {
						if (talkData[ip + 3] == 0) {
							actor.stateFlags &= nokia20
									.ResourceLoader.invert(0xf0000);
						} else {
							actor.stateFlags &= nokia20
									.ResourceLoader.invert(0xf0000);
							// Bits 16 to 19 hold a 4-bit value. A byte of 5 gives 0x50000, only
							// the low 4 bits of the byte are kept, and 0 just clears them.
							actor.stateFlags |= (talkData[ip + 3] << 16) & 0xf0000;
						}
					}
					ip += 4;
					script.damageLow += 4;
					break;
				case 71:
					updateCamera(talkData[ip + 2], talkData[ip + 3]);
					ip += 4;
					script.damageLow += 4;
					break;
				case 72:
					spawnBurst(null, talkData[ip + 2], talkData[ip + 3]);
					ip += 4;
					script.damageLow += 4;
					break;
				case 75:
					clampToBounds(nokia20.ResourceLoader.unsignedByte(talkData[ip + 2])
							* camera.cellWidth, camera.top, nokia20
							.ResourceLoader.unsignedByte(talkData[ip + 3]) * camera.cellWidth,
							camera.bottom);
					ip += 4;
					script.damageLow += 4;
					break;
				case 81:
					player.cursorX = nokia20.ResourceLoader.unsignedByte(talkData[ip + 2]);
					player.cursorY = nokia20.ResourceLoader.unsignedByte(talkData[ip + 3]);
					ip += 4;
					script.damageLow += 4;
					break;
				case 82:
					fleeDelay = nokia20.ResourceLoader.readShort(talkData, ip + 2);
					ip += 4;
					script.damageLow += 4;
					break;
				case 83:
					player.timerDuration = nokia20.ResourceLoader.readShort(talkData,
							ip + 2);
					player.timerMode = nokia20.ResourceLoader.unsignedByte(talkData[ip + 4]);
					ip += 5;
					script.damageLow += 5;
					break;
				case 84:
					player.originX = nokia20.ResourceLoader.unsignedByte(talkData[ip + 2]);
					player.originY = nokia20.ResourceLoader.unsignedByte(talkData[ip + 3]);
					ip += 4;
					script.damageLow += 4;
					break;
				case 91:
					int x1 = nokia20.ResourceLoader.readShort(talkData, ip + 2);
					int y1 = nokia20.ResourceLoader.readShort(talkData, ip + 3);
					int n = nokia20.ResourceLoader.readShort(talkData, ip + 4);
					for (int i = x1; i < x1 + n; ++i)
						frontLayer.setCell(i, y1, talkData[ip + 5]);
					ip += 6;
					script.damageLow += 6;
					break;
				case 92:
					x1 = nokia20.ResourceLoader.readShort(talkData, ip + 2);
					y1 = nokia20.ResourceLoader.readShort(talkData, ip + 3);
					n = nokia20.ResourceLoader.readShort(talkData, ip + 4);
					for (int i = y1; i < y1 + n; ++i)
						frontLayer.setCell(x1, i, talkData[ip + 5]);
					ip += 6;
					script.damageLow += 6;
					break;
				case 95:
				case 8095:
					// shift every actor inside the rectangle step by step
					if (opcode > 8000) {
						player.moveSteps--;
						if (player.moveSteps >= 0) {
							int mX0 = player.rectX;
							int mY0 = player.rectY;
							int mX1 = player.rectX + player.rectW;
							int mY1 = player.rectY + player.rectH;
							for (int i = actorCount; i > 0; --i) {
								actor = actors[actorCount - i];
								if ((actor.flags & 0xA000) == 0 && (actor.flags & 95) != 0) {
									if (actor.x >= mX0 && actor.y >= mY0
											&& actor.x <= mX1 && actor.y <= mY1) {
										actor.x += player.moveDx;
										actor.y += player.moveDy;
									}
								}
							}
							player.rectX += player.moveDx;
							player.rectY += player.moveDy;
							runDelayed = true;
						} else {
							player.moveSteps = 0;
							nokia20.ResourceLoader.writeShort(95, talkData, ip);
							ip += 9;
							script.damageLow += 9;
							runDelayed = true;
						}
					} else {
						player.rectX = (nokia20
								.ResourceLoader.unsignedByte(talkData[ip + 2])) * cellWidth;
						player.rectY = (nokia20
								.ResourceLoader.unsignedByte(talkData[ip + 3])) * cellHeight;
						player.rectW = (nokia20
								.ResourceLoader.unsignedByte(talkData[ip + 4])) * cellWidth;
						player.rectH = (nokia20
								.ResourceLoader.unsignedByte(talkData[ip + 5])) * cellHeight;
						player.moveDx = talkData[ip + 6];
						player.moveDy = talkData[ip + 7];
						player.moveSteps = talkData[ip + 8];
						nokia20.ResourceLoader.writeShort(8095, talkData, ip);
					}
					break;
				case 111:
					int slot = createItemActor(script, nokia20
							.ResourceLoader.unsignedByte(talkData[ip + 2]), script.x, script.y);
					actor = actors[slot];
					// Zero is bumped to 1 before doubling, so the step is never zero. It is
					// clamped to ±8 horizontally and ±6 vertically, and the move lasts
					// randomInt(5) + 5 ticks under instruction 112.
					actor.speedX = randomSigned(5);
					if (actor.speedX == 0) {
						++actor.speedX;
					}
					actor.speedX = (actor.speedX * 2);
					if (actor.speedX < 0) {
						if (actor.speedX < -8) {
							actor.speedX = -8;
						}
					} else if (actor.speedX > 8) {
						actor.speedX = 8;
					}
					actor.speedY = randomSigned(5);
					if (actor.speedY == 0) {
						actor.speedY++;
					}
					actor.speedY = (actor.speedY * 2);
					if (actor.speedY < 0) {
						if (actor.speedY < -6) {
							actor.speedY = -6;
						}
					} else if (actor.speedY > 6) {
						actor.speedY = 6;
					}
					actor.stepsLeft = this.randomInt(5) + 5;
					actor.flags |= 0x80000000;
					ip += 3;
					script.damageLow += 3;
					break;
				case 112:
					int moving = 0;
					// Execution advances only once no straight-line mover has ticks left. An actor
					// whose count reaches 0 is unflagged and not moved on that tick.
					for (int i = actorCount - 1; i >= 0; --i) {
						actor = actors[i];
						if ((actor.flags & 0x80000000) != 0) {
							actor.stepsLeft--;
							if (actor.stepsLeft > 0) {
								moving++;
								moveActor(actor, actor.speedX, actor.speedY);
							} else {
								actor.flags &= nokia20.ResourceLoader.invert(0x80000000);
							}
						}
					}
					if (moving == 0) {
						ip += 2;
						script.damageLow += 2;
					}
					runDelayed = true;
					break;
				case 120:
					if ((actor = findObjectById(nokia20
							.ResourceLoader.unsignedByte(talkData[ip + 2]))) != null) {
						if (talkData[ip + 3] == 0) {
							actor.stateFlags &= 0xfffffdff;
						} else {
							actor.stateFlags |= 0x200;
						}
					}
					ip += 4;
					script.damageLow += 4;
					break;
				case 121:
					if ((actor = findObjectById(nokia20
							.ResourceLoader.unsignedByte(talkData[ip + 2]))) != null) {
						if (talkData[ip + 3] == 0) {
							actor.flagsHigh &= 0xfffffffe;
						} else {
							actor.flagsHigh |= 1;
						}
					}
					ip += 4;
					script.damageLow += 4;
					break;
				case 130:
					if (talkData[ip + 2] == 0) {
						this.startExit(8);
					} else
						this.startExit(1);
					ip += 3;
					script.damageLow += 3;
					break;
				case 131:
					player.focusActor = null;
					// Focus goes to the first actor with flagsHigh bit 2, or stays null. A zero byte
					// leaves focusActor null and focusMode unchanged.
					if (talkData[ip + 2] != 0) {
						for (int i = 0; i < actorCount; ++i) {
							if ((actors[i].flagsHigh & 2) != 0) {
								player.focusActor = actors[i];
								break;
							}
						}
						player.focusMode = talkData[ip + 2];
					}
					ip += 3;
					script.damageLow += 3;
					break;
				case 132:
					if (talkData[ip + 2] == 0) {
						player.actor.flagsHigh &= 0xffffffdf;
					} else {
						player.actor.flagsHigh |= 0x20;
					}
					ip += 3;
					script.damageLow += 3;
					break;
				case 32767:
					// end of script
					script.damageLow = 0;
					script.flags &= nokia20.ResourceLoader
							.invert(0x10000000);
					player.actor.flags &= nokia20.ResourceLoader
							.invert(0x10000000);
					setActorTarget(player.actor, 1);
					this.startExit(1);
					if (player.waitFlag == 0)
						frontLayer.refresh();
					removeSlotById(script.rounds);
					return true;
				default:
					// Unknown opcodes are treated as two bytes long and end the call.
					ip += 2;
					script.damageLow += 2;
					runDelayed = true;
					break;
				}
			}
			// false means the script stopped at an instruction that needs more calls.
			return false;
		}
		return true;
	}

    // Per-frame game state machine, driven by gameState.
    private void updateGame() {
        // The system menu takes over the frame. While systemMenuOpen is set, nothing in this
        // method updates.
        if (systemMenuOpen) {
            updateState();
            return;
        }
        if (suspended) {
            return;
        }
        // Actor scripts run in every state except 60.
        if (gameState != 60) {
            for (int ci = 0; ci < bossActors.length; ci++) {
                runScript(bossActors[ci]);
            }
        }
        updateCamera();
        updateEffectList();
        updateAfterimages();
        switch (gameState) {
            case 0:
                initAssets();
                if (isReady()) {
                    // Goes from 0 to 5.
                    gameState += 5;
                    SpriteImageCache.loadMode =
                            GameMidlet.display.numAlphaLevels();
                }
                break;

            case 5:
                this.enterPhase(1, true);
                soundManager.play(0, 0);
                gameState += 5;
                break;

            case 10:
                if (fader.update()) {
                    if (!systemMenuOpen) {
                        initCredits();
                        // Goes from 10 to 18, where the state waits until capacity is reached
                        // before moving to 20.
                        gameState += 8;
                    }
                }
                break;

            case 18:
                if (updateStageIntro()) {
                    gameState += 2;
                }
                break;

            case 20:
                this.updateActors();
                this.updateHero();
                break;

            case 30:
                if (fader.update()) {
                    // After the fade, isBusy leads to the menu state 100. Otherwise the stage is
                    // reloaded through 31, which returns to 18.
                    if (isBusy) {
                        this.startGame(false);
                        gameState = 100;
                    } else {
                        gameState = 31;
                    }
                }
                break;

            case 31:
                loadMap(currentStage);
                initCredits();
                gameState = 18;
                break;

            case 50:
                // The result is not used, so state 50 never advances from this method.
                this.updateRingMenu();
                break;

            case 51:
                gameState = 55;
                break;

            case 52:
                break;

            case 55:
                player.actor.act.frame = 0xe | player.actor.facing & 1;
                actScript.runAct(player.actor.act);
                // posx and posy are declared here but shared by the whole switch body. Later cases
                // assign them before reading them.
                int posx = player.actor.x;
                int posy = player.actor.y - player.actor.act.height;
                // For turnOrder 2 and 5 the effect sits 48 pixels up and 10 pixels toward the side
                // the facing bit picks. Every other turnOrder places it 28 pixels up.
                if (player.actor.turnOrder == 2 || player.actor.turnOrder == 5) {
                    posx += (player.actor.facing & 1) == 0 ? 10 : -10;
                    posy -= 48;
                } else {
                    posy -= 28;
                }
                spawnSprite(player.actor, 181, 7, 10, posx, posy);
                // One burst sprite (key 181, 7) plus 16 particles (181, 8). Case 56 waits until
                // every particle has finished.
                for (int i = 0; i < 16; i++) {
                    spawnSprite(player.actor, 181, 8, 1, posx, posy);
                }
                gameState++;
                break;

            case 56:
                actScript.runAct(player.actor.act);
                // Advances only once all (181, 8) particles are gone. The burst sprite is then
                // removed and the final (181, 9) sprite is spawned.
                if (isEffectAbsent(181, 8)) {
                    resetTasksByKey(181, 7);
                    posx = player.actor.x;
                    posy = player.actor.y - player.actor.act.height;
                    if (player.actor.turnOrder == 2 || player.actor.turnOrder == 5) {
                        posx += (player.actor.facing & 1) == 0 ? 10 : -10;
                        posy -= 48;
                    } else {
                        posy -= 28;
                    }
                    spawnSprite(player.actor, 181, 9, 2, posx, posy);
                    gameState++;
                }
                break;


            case 57:
                actScript.runAct(player.actor.act);
                if (isEffectAbsent(181, 9)) {
                    blackoutTimer = 99;
                    ringMenuState = 30;
                    gameState++;
                }
                break;

            case 58:
                if (this.updateRingMenu()) {
                    // The cost for the current character comes from ringCost and is paid from
                    // item 202 first, with power covering the rest. For example, holding 3 items
                    // against a cost of 5 uses all 3 items and takes 2 from power.
                    int max = billing.getItemCount(202);
                    int distance = ringCost[player.selectedSlot];
                    if (max <= 0) {
                        player.flagCount -= distance;
                    } else if (max >= distance) {
                        billing.addItem(202, -distance);
                    } else {
                        billing.addItem(202, -max);
                        player.flagCount -= distance - max;
                    }

                    // With no item 202 held, this keeps power from dropping below 0 after the
                    // deduction.
                    if (max + player.flagCount <= 0) {
                        player.flagCount = 0;
                    }

                    player.flashing = true;
                    player.flashTimer = 15;
                    player.shakeX = 0;
                    player.shakeY = 0;
                    player.shakeTime = 0;

                    gameState++;
                }
                break;

            case 59: {
                actScript.runAct(player.actor.act);
                // The flash lasts the 15 frames set in case 58.
                player.flashTimer--;
                if (player.flashTimer <= 0) {
                    player.flashing = false;
                    releaseMapImages();
                    System.gc();
                    for (int j = 0; j < actorCount; j++) {
                        // Hits every live actor whose screen x lies in activeMinX..activeMaxX,
                        // skipping actors with any bit of 0x8200 or 0x810000 set. startX is set to
                        // 22 only for actors with none of the 0x700 bits set. Damage comes from
                        // the third column of the character's matchBuffer row.
                        if (
                                (actors[j].flags & 0x8200) == 0
                                        && (actors[j].flags & 2) != 0
                                        && (posx = actors[j].x - camera.viewX) >= activeMinX
                                        && posx <= activeMaxX
                                        && (actors[j].flags & 0x810000) == 0) {
                            if ((actors[j].flags & 0x700) == 0) {
                                actors[j].startX = 22;
                            }
                            resolveAttack(player.actor, actors[j],
                                    GameData.matchBuffer[player.selectedSlot * 3 + 2], false);
                        }
                    }
                    gameState = 20;
                }
                break;
            }
            case 60:
                updateActors();
                if (updateTransition()) {
                    gameState = 20;
                }
                break;
            case 70:
                if ((player.actor.stateFlags & 0x10) != 0) {
                    useItem(player.actor, 0);
                }
                player.actor.homeX = player.actor.x;
                player.actor.homeY = player.actor.y;
                player.actor.groundY = player.actor.y;
                player.actor.stateFlags &= nokia20.ResourceLoader.invert(0x20);
                resetTasksForUnit(player.actor, 84);
                // Lifts the commander one screen height above the ground. homeY keeps the ground
                // height, and case 71 lands the commander there.
                player.actor.y -= nokia20.Renderer.height;
                player.actor.speedY = 0;
                player.actor.flags &= nokia20.ResourceLoader.invert(0x2000000);
                player.actor.stateFlags |= 1;
                player.actor.flagsHigh |= 0x10000000;

                player.actor.act.frame = 52 | player.actor.facing & 1;

                gameState++;

                break;

            case 71:
                // falls with increasing speed until it lands back on its start height
                player.actor.speedY += 4;
                if (player.actor.speedY >= 0x20) {
                    player.actor.speedY = 0x20;
                }
                player.actor.y += 16 + player.actor.speedY;
                actScript.runAct(player.actor.act);
                if (player.actor.y >= player.actor.homeY) {
                    player.actor.y = player.actor.homeY;

                    // Clears the 0x10000000 bit that case 70 set for the leap.
                    player.actor.flagsHigh &= 0xefffffff;
                    player.actor.speedY = 0;
                    player.actor.hp = player.actor.fullHp;
                    player.invincibleTimer = 0xf;

                    player.actor.stateFlags &= nokia20.ResourceLoader.invert(1);
                    player.actor.stateFlags |= 4;
                    player.actor.startX = 0;

                    player.actor.spriteId = 0;
                    player.actor.flags &= nokia20.ResourceLoader.invert(
                            0x2810000);

                    player.actor.act.frame = 0 | player.actor.facing & 1;
                    for (int i = 0; i < actorCount; i++) {
                        // The landing hit uses a different mask from case 59. It always sets
                        // startX to 22 and always deals 1 damage.
                        if
                        (
                                (actors[i].flags & 0x8000) == 0
                                        && (actors[i].flags & 2) != 0
                                        && (posx = actors[i].x - camera.viewX) >= activeMinX
                                        && posx <= activeMaxX
                                        && (actors[i].flags & 0x810200) == 0) {
                            actors[i].startX = 22;
                            resolveAttack(player.actor, actors[i],
                                    1, true);
                        }
                    }
                    gameState = 20;
                }
                break;
            case 100:
                updateMenuState();
                break;

            case 120:
                if (updateStoreMenu()) {
                    gameState = 20;
                }
                break;
            case 200:
                if (updateBattleResult()) {
                    if (isBusy) {
                        saveHero(0);
                    }
                    showHint = true;

                    // A positive column 10 in the stage row starts phase 1 and moves to 300.
                    // Otherwise the fade of state 30 follows.
                    if (GameData.frameTable[currentStage][10] > 0) {
                        setStepMode(1, true, -1);
                        gameState = 300;
                    } else {
                        fader.setMode(13);
                        gameState = 30;
                    }
                }
                break;

            case 300:
                updateSaveSlotScreen();
                break;
            case 500:
                if (updateEquipMenu()) {
                    // The equipment view, once closed, returns to play when it was opened view-only.
                    if (!equipEnabled) {
                        gameState = 20;
                    }
                }
                break;
            case 1000:
                if (updateNotice()) {
                    resetCounters();
                    gameState = 2000;
                }
                break;

            case 2000:
                stepState();
                break;

            case 3000:
                if (updateRankingStep()) {
                    gameState = 5;
                }
                break;

            case 8888:
                if (updateStageExit()) {
                    this.enterPhase(1, true);
                    fader.setMode(7);
                    gameState = 10;
                }
                break;
            case 9999:
                if (updateIntro()) {
                    this.resetState(2);
                    gameState = 3000;
                }
                break;
        }
    }

    private void advanceFrame() {
        repaint();
        frameTick++;
    }

    /**
     * Finds the row of the point table whose first column equals {@code id}.
     *
     * @return the row index, or -1 if there is none
     */
    private static int findTableIndex(int id) {
        for (int i = 0; i < GameData.pointTable.length; i++) {
            if (id == GameData.pointTable[i][0]) {
                return i;
            }
        }
        return -1;
    }

    private void updateSplash() {
        // Step 0 creates the dialog, so from then on it is drawn every call. Step 1 waits for flag
        // bit 1. If flag bit 2 is also set, cheatMode and gameOver are turned on.
        switch (bootStep) {
            case 0:
                splash = new SplashScreen();
                SplashScreen.reset();

                soundManager.play(19, 1);
                bootStep++;
                break;
            case 1:
                if ((SplashScreen.flags & 1) != 0) {
                    if ((SplashScreen.flags & 2) != 0) {
                        this.cheatMode = true;
                        gameOver = true;
                    }

                    bootStep++;
                }
                break;
        }
        if (splash == null) {
            return;
        }
        SplashScreen.draw(graphics, imageBank);
    }

    /**
     * Set actor timer
     */
    private static int jumpScript(ActorData script, int offset) {
        // Returns the offset it was given so the call can be used inside an expression. damageLow
        // always starts from 0.
        script.damageHigh = offset;
        script.damageLow = 0;
        return offset;
    }

    /**
     * Shell sort of the first {@code count} sprites by depth, ascending.
     */
    private static void sortSprites(Sprite[] list, int count) {
        // Gaps halve from count / 2 down to 1, so a count of 0 or 1 leaves the array untouched.
        // Shell sort is not stable, so sprites of equal depth may change their draw order.
        for (int gap = count >> 1; gap > 0; gap >>= 1) {
            for (int i = gap; i < count; i++) {
                for (int j = i - gap; j >= 0 && list[j].y > list[j + gap].y; j -= gap) {
                    Sprite swap = list[j];
                    list[j] = list[j + gap];
                    list[j + gap] = swap;
                }
            }
        }
    }

    /**
     * Shell sort of the first {@code count} entries of {@code depths}, descending,
     * keeping {@code types} in the same order.
     */
    private static void sortParallel(int[] types, int[] depths, int count) {
        for (int gap = count >> 1; gap > 0; gap >>= 1) {
            for (int i = gap; i < count; i++) {
                // Moves larger depths first, which gives a descending order.
                for (int j = i - gap; j >= 0 && depths[j] < depths[j + gap]; j -= gap) {
                    int key = depths[j];
                    depths[j] = depths[j + gap];
                    depths[j + gap] = key;
                    int type = types[j];
                    types[j] = types[j + gap];
                    types[j + gap] = type;
                }
            }
        }

    }

    /**
     * Adds an effect to the active effect list; ignored when null or when the list is full.
     */
    private static void addEffect(ActorStats effect) {
        if (effect == null) {
            return;
        }
        if (effectCount >= effects.length) {
            return;
        }
        effects[effectCount] = effect;
        effectCount++;
    }

    /**
     * Spawns {@code count} spark particles around ({@code x}, {@code y}).
     */
    private void spawnSparks(ActorData owner, int x, int y, int baseLifetime, int count, int group) {
        for (int i = 0; i < count; i++) {
            ActorStats e;
            (e = new ActorStats()).act = new Sprite();

            e.act.animId = 148;
            e.act.frame = 0;
            actScript.runAct(e.act);

            int posX = x + randomSigned(10);
            int posY = y + randomSigned(10);

            e.x = posX;
            e.y = posY;
            e.velY = -16;

            e.accelX = (short) (byte) randomSigned(8);

            e.accelY = (short) (byte) (4 + randomInt(8));
            e.lifetime = baseLifetime + randomInt(4);

            // The box is centered on the position. The byte casts hold only for sprites under 256
            // pixels across.
            e.boxLeft = (byte) -(e.act.width >> 1);
            e.boxTop = (byte) -(e.act.height >> 1);
            e.boxRight = (byte) (e.act.width >> 1);
            e.boxBottom = (byte) (e.act.height >> 1);

            e.effectFlags = 2;
            e.kind = (byte) group;
            e.owner = owner;
            addEffect(e);
        }
    }

    /**
     * Loads record {@code idx} of the actor table into {@code data}.
     */
    private static void loadActorData(ActorData data, int idx) {
        byte[] d = GameData.miscBytes;

        int p = GameData.mapWidth;
        int count = nokia20.ResourceLoader.unsignedByte(d[p + 2]);

        p += 3;
        if (idx > count) {
            return;
        }

        // records are 39 bytes each, after a 2-byte header
        p += 2 + idx * 39;

        data.fullHp = data.hp = nokia20.ResourceLoader.unsignedShort(nokia20.ResourceLoader.readShort(d, p));
        data.accessoryId = nokia20.ResourceLoader.readShort(d, p + 2);
        data.scoreValue = nokia20.ResourceLoader.readShort(d, p + 4);
        data.goldDrop = nokia20.ResourceLoader.readShort(d, p + 6);

        data.race = d[p + 8];
        data.element = 0;
        data.healAmount = d[p + 9];
        data.weight = d[p + 10];
        byte step;
        // The record value replaces aiStep (the AI's step) only when it is positive; byte 12 is
        // the walk speed that the hero's input moves by.
        if ((step = d[p + 11]) > 0) {
            data.aiStep = step;
        }
        data.walkSpeed = d[p + 12];
        data.moveType = d[p + 15];

        // The record holds three slots: scriptId at 16..18, damageBonus at 19..21 and five animFrames
        // bytes each at 22..36. A larger moveType is capped to fit them.
        if (data.moveType > 3) {
            data.moveType = 3;
        }

        for (int i = 0; i < data.moveType; i++) {
            data.scriptId[i] = d[p + 16 + i];
            data.damageBonus[i] = d[p + 19 + i];

            data.animFrames[i] = null;
            data.animFrames[i] = new byte[5];
            data.animFrames[i][0] = d[p + 22 + i * 5];
            data.animFrames[i][1] = d[p + 23 + i * 5];
            data.animFrames[i][2] = d[p + 24 + i * 5];
            data.animFrames[i][3] = d[p + 25 + i * 5];
            data.animFrames[i][4] = d[p + 26 + i * 5];
        }

        // These flags are checked in order, so a later matching flag overrides turnOrder and
        // aiStep. For example, flagsHigh 0x100 wins over 0x08.
        if ((data.flags & 0x80) != 0) {
            data.stateFlags |= 0x10;
            data.status = 1;
            data.turnOrder = 1;
            data.aiStep = 2;
        }

        if ((data.flagsHigh & 0x08) != 0) {
            data.stateFlags |= 0x10;
            data.status = 1;
            data.turnOrder = 2;
            data.aiStep = 3;
        }

        if ((data.flagsHigh & 0x10) != 0) {
            data.stateFlags |= 0x10;
            data.status = 1;
            data.turnOrder = 3;
            data.aiStep = 2;
        }

        if ((data.flagsHigh & 0x80) != 0) {
            data.stateFlags |= 0x10;
            data.status = 1;
            data.turnOrder = 4;
            data.aiStep = 2;
        }

        if ((data.flagsHigh & 0x100) != 0) {
            data.stateFlags |= 0x10;
            data.status = 1;
            data.turnOrder = 5;
            data.aiStep = 3;
        }

        // When bit 0x10 is set, owner must not be null.
        if ((data.stateFlags & 0x10) != 0) {
            data.targetCount = data.act.animId;
        }
    }

    private static int updateBestScores() {
        int beatenCount = 0;

        // Play time in seconds from playTime[2], [1] and [0]. For example, 1, 2 and 3 give 3600 +
        // 120 + 3 = 3723.
        int time = player.playTime[2] * 60 * 60;
        time += player.playTime[1] * 60;
        time += player.playTime[0];

        if (currentStage > bestRecords[0]) {
            bestRecords[0] = currentStage;
            beatenCount += 1;
        }

        if (time < bestRecords[1]) {
            // A faster time counts toward the result at any stage, but it is stored only from
            // stage 44 on.
            if (currentStage >= 44) {
                bestRecords[1] = time;
            }
            beatenCount += 1;
        }

        if (player.killCount > bestRecords[2]) {
            bestRecords[2] = player.killCount;
            beatenCount += 1;
        }

        if (player.maxCombo > bestRecords[3]) {
            bestRecords[3] = player.maxCombo;
            beatenCount += 1;
        }

        // The result is the number of the four records beaten, from 0 to 4.
        return beatenCount;
    }

    private void addHitEffect(ActorData data) {
        int animFrame;
        if ((data.facing & 1) == 0) {
            animFrame = 0;
        } else {
            animFrame = 1;
        }
        // Relies on spawnSprite having appended its effect as the last pool entry. The facing bit
        // picks the frame and a horizontal speed of +8 or -8.
        spawnSprite(data, 147, animFrame, 0, data.x, data.y);
        if (animFrame == 0) {
            effects[effectCount - 1].velX = 8;
        } else {
            effects[effectCount - 1].velX = -8;
        }
        effects[effectCount - 1].velY = 2;
    }

    /**
     * @param status unit status
     */
    private void addEffectAt(int facing, int x, int y) {
        int animFrame;
        if ((facing & 1) == 0) {
            animFrame = 0;
        } else {
            animFrame = 1;
        }
        // Same as addHitEffect, but with no owner. The low bit of facing chooses the direction.
        spawnSprite(null, 147, animFrame, 0, x, y);
        if (animFrame == 0) {
            effects[effectCount - 1].velX = 8;
        } else {
            effects[effectCount - 1].velX = -8;
        }
        effects[effectCount - 1].velY = 2;
    }

    private int spawnActor(ActorData owner, int x, int y, int facing, int status,
                             int animId) {
        byte[] initData = {90, 0, 0, 0, 0, (byte) animId, 0,
                0x0, 0x10, 0x01, 0, 0, 0, 0, 0x0, 0x00, 0x00};

        int flagWord = 0x40;

        if ((owner.flagsHigh & 0x1) != 0) {
            flagWord |= 0x00010000;
        }
        // The 4-byte flag word fills bytes 13..16 of the 17-byte template. Bit 0x10000 is copied
        // from bit 1 of owner.flagsHigh.
        nokia20.ResourceLoader.writeInt(flagWord, initData, 13);
        // Pixel positions are stored as tile indices in one signed byte each.
        initData[2] = (byte) (x / this.cellWidth);
        initData[3] = (byte) (y / this.cellHeight);
        initData[4] = (byte) facing;

        int index = loadSprite(initData, 0);

        // A negative value is stored as 0.
        if (status <= 0) {
            status = 0;
        }

        actors[index].status = (byte) status;

        return index;
    }

    private int createItemActor(ActorData owner, int itemType, int x, int y) {
        byte[] data = {0, 0, 0x00, 0, 0, 0x15, 0, 0, 0, 0, 0x00, 0x00, 0x00, 0x00, 0x00,
                0, 0};

        int flagWord = 0x08;
        if (owner != null) {
            if ((owner.flagsHigh & 0x1) != 0) {
                flagWord |= 0x00010000;
            }
        }
        nokia20.ResourceLoader.writeInt(flagWord, data, 13);
        data[0] = 80;
        data[1] = (byte) itemType;
        data[2] = (byte) (x / this.cellWidth);
        data[3] = (byte) (y / this.cellHeight);


        data[5] = (byte) GameData.entryTable[itemType][5];
        data[6] = 120;

        return loadSprite(data, 0);
    }

    private static int addBlock(int minX, int minY, int maxX, int maxY) {
        // Only blockMinX's length is checked, so all four block arrays must be the same length.
        // The return value is the new slot, or -1 when every slot is taken.
        if (blockCount >= blockMinX.length) {
            return -1;
        }

        blockMinX[blockCount] = minX;
        blockMinY[blockCount] = minY;
        blockMaxX[blockCount] = maxX;
        blockMaxY[blockCount] = maxY;

        blockCount++;

        return blockCount - 1;
    }

    private int createBulletActor(int recordKey, int weight, int x, int y, int facing) {
        byte[] data = new byte[18];

        // Starts from record recordKey of the stage's table in column 5. x and y are divided by the
        // tile size into the x and y tile bytes. The weight byte is replaced only when positive.
        loadRecordInto(GameData.frameTable[currentStage][5], recordKey, data);
        data[2] = (byte) (x / this.cellWidth);
        data[3] = (byte) (y / this.cellHeight);
        data[4] = (byte) facing;
        if (weight > 0) {
            data[9] = (byte) weight;
        }

        return loadSprite(data, 0);
    }

    private void updateCamera(
            int distance, int direction
    ) {
        ActorData cmdr = player.actor;

        if (player.scrollDistance != 0) {
            // the camera only scrolls once no such actor is left alive
            boolean scroll = true;
            for (int i = 0; i < actorCount; i++) {
                if (actors[i].actorId >= 200) {
                    if ((actors[i].flags & 0x2) != 0) {
                        scroll = false;
                        break;
                    }
                }
            }

            if (scroll) {
                boolean scrolled = false;
                if (player.scrollDirection == 1) {
                    player.scrollState = 1;
                    // The margin widens by 24 pixels each frame until it passes half the screen
                    // width. For example, a 176-pixel screen finishes on the fourth frame, at 96 >
                    // 88. The target then snaps to the camera limit.
                    scrollMargin += 24;
                    if (scrollMargin > nokia20.Renderer.width / 2) {
                        expGain = camera.right;
                        scrolled = true;
                    }

                    clampToBounds(camera.viewX, camera.top, expGain + scrollMargin, camera.bottom);
                } else if (player.scrollDirection == 0) {
                    player.scrollState = 0;
                    scrollMargin += 24;
                    if (scrollMargin > nokia20.Renderer.width / 2) {
                        expGain = camera.left;
                        scrolled = true;
                    }

                    clampToBounds(expGain - scrollMargin, camera.top, camera.viewX + nokia20.Renderer.width, camera.bottom);
                } else {
                    // Any other direction ends the pending scroll at once.
                    player.scrollState = -1;
                    scrolled = true;
                }
                if (scrolled == true) {
                    player.scrollDistance = 0;
                    player.scrollDirection = 0;
                    // Each finished scroll is followed by a scrollDelay of 20.
                    player.scrollDelay = 20;
                }
            }
        }

        if (distance != 0) {
            decodeRecords(
                    Math.abs(distance) + 120, true);

            camera.addMarker(cmdr.x, 0, 0);
            // A new target, 388 pixels from camera.x, is set only when no scroll is pending. A
            // direction other than 0 or 1 leaves the target unchanged.
            if (player.scrollDistance == 0) {
                if (direction == 1) {
                    // right
                    expGain = camera.viewX + 388;

                    clampToBounds(camera.viewX, camera.top, expGain, camera.bottom);

                    scrollMargin = 0;
                } else if (direction == 0) {
                    // left
                    expGain = camera.viewX - 388;

                    clampToBounds(expGain, camera.top, camera.viewX + nokia20.Renderer.width, camera.bottom);

                    scrollMargin = 0;
                }
            }
            // Stored even when a scroll is pending, replacing its distance and direction.
            player.scrollDistance = distance;
            player.scrollDirection = direction;
        }
    }

    /**
     * Spawns {@code count} falling particles above the right half of the view.
     *
     * <p>Each one carries a second effect (subtype 2) in {@code next}; the landing
     * point is precomputed into {@code experience} and {@code gold}.
     */
    private void spawnBurst(ActorData source, int count, int group) {
        for (int i = 0; i < count; i++) {
            ActorStats main;
            (main = new ActorStats()).act = new Sprite();

            main.act.animId = 166;
            main.act.frame = 0;
            actScript.runAct(main.act);

            // Starts 64 pixels above the view, at a random x in its right half.
            int startX = camera.viewX + (nokia20.Renderer.width >> 1)
                    + randomSigned(nokia20.Renderer.width >> 1);
            int startY = camera.viewY - 64;

            main.x = startX;
            main.y = startY;

            int gravity = 128;
            main.velY = gravity;
            main.accelX = 0;
            main.accelY = (short) (byte) (8 + randomInt(8));
            main.lifetime = 6 + randomInt(6);

            int destX = main.x;
            int destY = main.y;

            int vy = gravity;
            // Runs the same steps the particle will take to find its landing point: vy starts at
            // gravity, gains accelY each step, and y advances by vy >> 3. For example, accelY 8 and
            // lifetime 6 add 17+18+19+20+21+22 = 117, so the particle lands 117 pixels below its
            // start. x does not change, so destX is the start x.
            for (int s = 0; s < main.lifetime; s++) {
                vy += main.accelY;
                destY += vy >> 3;
            }
            main.experience = destX;
            main.gold = destY;
            main.boxLeft = (byte) -(main.act.width >> 1);
            main.boxTop = (byte) -(main.act.height >> 1);
            main.boxRight = (byte) (main.act.width >> 1);
            main.boxBottom = (byte) (main.act.height >> 1);
            main.effectFlags = 736;
            main.owner = source;
            main.kind = (byte) group;

            // The second effect has no speed of its own and shares the owner and group. It is
            // reached only through next and is never added to the pool.
            ActorStats small;
            (small = new ActorStats()).act = new Sprite();

            small.act.animId = 166;
            small.act.frame = 2;
            actScript.runAct(small.act);

            small.lifetime = 8;
            small.velY = 0;
            small.accelY = 0;

            small.boxLeft = (byte) -(small.act.width >> 1);
            small.boxTop = (byte) -(small.act.height >> 1);
            small.boxRight = (byte) (small.act.width >> 1);
            small.boxBottom = (byte) (small.act.height >> 1);
            small.effectFlags = 2082;
            small.owner = main.owner;
            small.kind = (byte) group;

            main.next = small;
            addEffect(main);
        }
    }

    /**
     * Builds one actor from a spawn record and stores it in the next actors slot, returning that
     * slot or -1. A record is 13 bytes plus a flag word at offset 13. With mode == 1 the tile bytes
     * are used as read and x is shifted by the player's x; otherwise they pass through
     * ResourceLoader.unsignedByte.
     */
    private int loadSprite(byte[] data, int mode) {
        if (data == null) {
            return -1;
        }
        // The actors table holds at most 256 entries, and further spawns are refused.
        if (actorCount >= actors.length) {
            return -1;
        }
        short posX;
        short posY;
        if (mode == 1) {
            // Positions land on tile centres, e.g. tile 3 with px 16 gives 3*16+8 = 56.
            posX = (short) (data[2] * cellWidth + (cellWidth / 2));
            posY = (short) (data[3] * cellHeight + (cellHeight / 2));
        } else {
            posX = (short) (ResourceLoader.unsignedByte(data[2]) * cellWidth + cellWidth / 2);
            posY = (short) (ResourceLoader.unsignedByte(data[3]) * cellHeight + cellHeight / 2);
        }

        // Records with flag 0x20 only add a page marker (when data[1] > 0) and never create an
        // actor.
        if ((ResourceLoader.readShort(data, 13) & 0x20) != 0) {
            if (data[1] > 0) {
                camera.addMarker(posX, data[1], data[4]);
            }
            return -1;
        }

        if (mode == 1) {
            posX += player.actor.x;
        }
        // A slot reused after actorCount was reset still holds an old actor, which releaseActor
        // releases first.
        if (actors[actorCount] != null) {
            releaseActor(actors[actorCount]);
        }
        ActorData actor = new ActorData();
        actor.act = new Sprite();
        ActScript.resetAct(actor.act);

        actor.actorId = (short) ResourceLoader.unsignedByte(data[0]);
        actor.castRange = (short) ResourceLoader.unsignedByte(data[1]);
        actor.x = posX;
        actor.homeX = posX;
        actor.y = posY;
        actor.homeY = posY;
        actor.startFacing = actor.facing = data[4];
        actor.act.animId = ResourceLoader.unsignedByte(data[5]);
        actor.act.frame = 0;
        actor.respawnDelay = actor.respawnTimer = data[7];
        actor.aiPeriod = data[8];
        actor.aiScriptId = (short) ResourceLoader.unsignedByte(data[9]);
        actor.rounds = (short) ResourceLoader.unsignedByte(data[10]);
        actor.nameBytes[0] = data[11];
        actor.nameBytes[1] = data[12];
        int dataFlags = ResourceLoader.readInt(data, 13);
        actor.flags = dataFlags & 0xffff;
        // The high half becomes flagsHigh; >> keeps the sign, so a set top bit makes it negative.
        actor.flagsHigh = (dataFlags & 0xffff0000) >> 16;
        actor.lifeSpan = actor.lifeTimer = (short) ResourceLoader.unsignedByte(data[6]);
        // With sprite flag 0x4 or 0x8, facing comes from bit 0 of flagsHigh; otherwise from bit 0
        // of facing.
        if ((actor.flags & 0xc) != 0) {
            if ((actor.flagsHigh & 1) == 0) {
                actor.act.frame = 0;
            } else {
                actor.act.frame = 1;
            }
        } else {
            actor.act.frame += actor.facing & 1;
        }

        // This must run before the box defaults below, which read the width and height it leaves
        // in act.
        actScript.execute(actor.act, actor);

        // default boxes derived from the sprite size when none are set
        if (actor.bodyLeft == 0 && actor.bodyTop == 0 && actor.bodyRight == 0 && actor.bodyBottom == 0) {
            // For a 20x30 sprite this gives the box (-10,-30) to (10,0); the second box below is
            // (-10,-10) to (10,0).
            actor.bodyLeft = (byte) (-(actor.act.width >> 1));
            actor.bodyTop = (byte) (-actor.act.height);
            actor.bodyRight = (byte) (actor.act.width >> 1);
            actor.bodyBottom = 0;
        }
        if (actor.rangeLeft == 0 && actor.rangeTop == 0 && actor.rangeRight == 0 && actor.rangeBottom == 0) {
            actor.rangeLeft = (byte) (-(actor.act.width >> 1));
            actor.rangeTop = (byte) (-(actor.act.height / 3));
            actor.rangeRight = (byte) (actor.act.width >> 1);
            actor.rangeBottom = 0;
        }

        // A nonzero castRange overrides the boxes. With flag 0x10 it reads a 6-byte entry from the
        // miscBytes table at GameData.boxTableOffset, whose count byte sits at offset+2. A castRange above
        // that count leaves the defaults.
        if (actor.castRange != 0) {
            if ((actor.flags & 0x10) != 0) {
                byte[] bytes = GameData.miscBytes;
                int offset = GameData.boxTableOffset;
                int numOfObj = ResourceLoader.unsignedByte(bytes[offset + 2]);
                offset = offset + 3;
                if (actor.castRange <= numOfObj) {
                    // For example offset 0 and castRange 1 give index 3 + 6 + 2 = 11.
                    int index = offset + ((actor.castRange * 6) + 2);

                    actor.bodyLeft = bytes[index + (0)];
                    actor.bodyTop = bytes[index + (1)];
                    actor.bodyRight = bytes[index + (2)];
                    actor.bodyBottom = bytes[index + (3)];
                }
            } else if (((actor.flags & 3) != 0) || ((actor.flagsHigh & 4) != 0)) {
                loadActorData(actor, actor.castRange);
            }
        }
        if ((actor.flags & 0x40) != 0) {
            actor.status = 2;
            actor.aiStep = 2;
            // turnOrder is animId minus 19, so animIds 21 and 24 get aiStep 3 and the rest get 2.
            actor.turnOrder = actor.act.animId - 19;
            if (actor.turnOrder == 2 || actor.turnOrder == 5) {
                actor.aiStep = 3;
            }
        }

        // Flag 1 makes this actor the player, with weaponId reset to 0 and its limits from the hero
        // record. The first exp threshold, attack and defense are taken from it only at level 1.
        if ((actor.flags & 1) != 0) {
            short[] word = GameData.readEntryRecord(resourceLoader, player.characterId, 1);
            player.actor = actor;
            actor.weaponId = 0;
            actor.shopPrice = word[3];
            actor.armorType = actor.helmType = (byte) word[4];
            if (player.level <= 1) {
                player.expToNext = word[0] * 10;
                player.attack = (byte) word[5];
                player.defense = (byte) word[6];
            }
            player.actor = actor;
        } else {
            actor.helmType = 0;
            actor.armorType = 0;
            actor.shopPrice = 0;
            actor.weaponId = 0;
        }

        actors[actorCount] = actor;
        actorCount++;
        return actorCount - 1;
    }

    /**
     * Changes weaponId by i and clamps it to 0..shopPrice. With flag 0x10000 the total is 250% of i,
     * e.g. -10 becomes -25.
     */
    private static void adjustHitPoints(ActorData actor, int i) {
        // actors with flag 0x10000 get an extra 150% of the change
        if ((actor.flagsHigh & 0x10000) != 0) {
            i += (short) ((i * 150) / 100);
        }
        actor.weaponId += i;
        if (actor.weaponId < 0) {
            actor.weaponId = 0;
        }
        if (actor.weaponId >= actor.shopPrice) {
            actor.weaponId = actor.shopPrice;
        }
    }

    private void showHitEffect(ActorData actor) {
        ActorStats ei = new ActorStats();
        ei.owner = null;
        ei.act = new Sprite();
        ei.act.animId = 141;
        ei.act.frame = (actor.facing & 1);
        ei.x = actor.x;
        ei.y = actor.y - actor.act.height - 4;
        ei.velX = 0;
        ei.velY = 0;
        ei.lifetime = 3;
        addEffect(ei);
    }

    private void queueAttackEffects(ActorData actor, int x, int y, int kind, boolean flag) {
        int num = 0;
        // Only kind values 0 and 1 spawn anything.
        if (kind == 0) {
            spawnSprite(null, 143, 0, 10, x, y);
            if (flag) {
                num = randomInt(3);
                spawnSprite(actor, 150, num * 2, 11, x, y);
            }
        } else if (kind == 1) {
            spawnSprite(null, 145, 0, 10, x, y);
        }
    }

    /**
     * Keeps hp within 0..fullHp.
     */
    private static void adjustMana(ActorData actorData, int amount) {
        actorData.hp += amount;
        if (actorData.hp < 0) {
            actorData.hp = 0;
        }
        if (actorData.hp >= actorData.fullHp) {
            actorData.hp = actorData.fullHp;
        }
    }

    /**
     * Returns -1 without change once itemCount reaches 99, else 0. A row holds id,
     * entryTable[id][0] and count, and itemCount grows by count.
     */
    private static int addInventoryItem(int itemId, int count) {
        if (player.itemCount >= 99) {
            return -1;
        }
        int id = player.itemCount;
        player.items[id][0] = itemId;
        player.items[id][1] = GameData.entryTable[itemId][0];
        player.items[id][2] = count;
        player.itemCount += count;
        return 0;
    }

    /**
     * Amounts of 1000 or more go to goldBank, smaller ones to gold.
     */
    private static void addGold(int i) {
        if (i >= 1000) {
            player.goldBank += i;
        } else {
            player.money += i;
        }
    }

    private void addAfterimage(Sprite source, int x, int y) {
        // A zero position at both coordinates means nothing is recorded.
        if (x == 0 && y == 0) {
            return;
        }
        // The snapshot copies the frame state, so later animation of the source sprite does not
        // change the afterimage.
        Shot after = new Shot();
        after.snapshot = new Sprite();
        after.owner = source;
        after.snapshot.animId = source.animId;
        after.snapshot.frame = source.frame;
        after.snapshot.width = source.width;
        after.snapshot.height = source.height;
        after.snapshot.imageParam = source.imageParam;
        after.snapshot.frameDuration = source.frameDuration;
        after.snapshot.imageId = source.imageId;
        after.snapshot.waitTicks = source.waitTicks;
        after.snapshot.offsetX = source.offsetX;
        after.snapshot.offsetY = source.offsetY;
        after.snapshot.layer = source.layer;
        after.snapshot.imageOption = source.imageOption;
        after.x = x;
        after.y = y;
        after.lifetime = source.modeParam;
        if ((source.flags & 0x800) != 0) {
            after.flags |= 1;
        }
        // Slots are searched from 127 down, so afterimages needs at least 128 entries. When
        // every slot is taken the afterimage is dropped.
        for (int c = afterimages.length - 1; c >= 0; c--) {
            if (afterimages[c] == null) {
                afterimages[c] = after;
                return;
            }
        }
    }

    private void startTalk(ActorData actorData, int id) {
        // Bit 0x10000000 marks an actor already queued for talk, so it is never queued twice.
        if ((actorData.flags & 0x10000000) != 0) {
            return;
        }
        // The talk table is loaded once, on first use.
        if (talkData == null) {
            talkData = resourceLoader.loadBytes("/talks.dat");
        }
        // No new talk starts while a queued actor's rounds equals this id.
        for (int i = 0; i < bossActors.length; i++) {
            if (bossActors[i] != null && bossActors[i].rounds == id) {
                return;
            }
        }
        int j = 0;
        do {
            if (j >= bossActors.length || bossActors[j] == null) {
                break;
            }
            j++;
        } while (true);
        // With no free slot the talk is dropped.
        if (j >= bossActors.length) {
            return;
        }
        bossActors[j] = actorData;
        bossActors[j].flags |= 0x10000000;
        // The talk table begins with 16-bit words indexed by id, two bytes each.
        bossActors[j].damageHigh = ResourceLoader.readShort(talkData, id * 2);
        bossActors[j].damageLow = 0;
        if (player.talkState == 0) {
            clampToBounds(camera.left, camera.top, camera.right, camera.bottom);
        }
    }

    private static void clearEffectList() {
        // Clears the whole capacity rather than only effectCount entries and drops sprite and
        // owner references.
        for (int i = maxEffects - 1; i >= 0; i--) {
            if (effects[i] != null) {
                effects[i].act = null;
                effects[i].owner = null;
            }
            effects[i] = null;
        }
        effectCount = 0;
    }

    /**
     * The first pass advances live effects and ages expired ones. The second pass removes finished
     * ones.
     */
    private void updateEffectList() {
        if (effectCount <= 0) {
            return;
        }
        ActorStats effect;
        for (int i = effectCount - 1; i >= 0; i--) {
            effect = effects[i];
            effect.lifetime--;
            if (effect.lifetime > 0) {
                if ((effect.effectFlags & 0x2008) != 0) {
                    if (effect.velX < 0) {
                        // Velocities are in eighths of a pixel, so vx 20 moves 2 pixels.
                        effect.boxLeft += effect.velX >> 3;
                    } else {
                        effect.boxRight += effect.velX >> 3;
                    }
                } else if ((effect.effectFlags & 0x10000) != 0) {
                    effect.velX += effect.accelX;
                    effect.velY += effect.accelY;
                    effect.experience += effect.velX >> 3;
                    effect.gold += effect.velY >> 3;
                    // gold at or below 0 is the ground. Each landing reverses and halves vy,
                    // and the effect ends once vy>>3 is within -1..1. Landing at vy 20 rebounds at
                    // -10 and keeps going; landing at 16 rebounds at -8 and stops.
                    if (effect.gold >= 0) {
                        effect.gold = 0;
                        effect.velY = -effect.velY / 2;
                        if (Math.abs(effect.velY >> 3) < 2) {
                            effect.lifetime = 0;
                        }
                    }
                } else {
                    effect.velX += effect.accelX;
                    effect.velY += effect.accelY;
                    effect.x += effect.velX >> 3;
                    effect.y += effect.velY >> 3;
                }
            } else {
                effect.effectFlags &= ResourceLoader.invert(2);
                effect.defense--;
                // Span effects (0x2008) skip the linger phase.
                if ((effect.effectFlags & 0x2008) != 0) {
                    effect.defense = 0;
                }
            }
        }

        // Walks from the top so the shifts below only move entries already checked. The list stays
        // packed, which lets the first pass index 0..effectCount-1 without null checks. Flag 0x400
        // keeps an expired effect.
        for (int j = effectCount - 1; j >= 0; j--) {
            if ((effect = effects[j]).lifetime <= 0 && effect.defense <= 0 && (effect.effectFlags & 0x400) == 0) {
                if ((effect.effectFlags & 4) != 0) {
                    spawnSparks(effect.owner, effect.x, effect.y, 4, 3, effect.kind);
                }
                // Flag 0x80 hands over to a chained effect, which takes this effect's last
                // position when it has flag 0x800.
                if ((effect.effectFlags & 0x80) != 0 && effect.next != null) {
                    if ((effect.next.effectFlags & 0x800) != 0) {
                        effect.next.x = effect.x;
                        effect.next.y = effect.y;
                    }
                    addEffect(effect.next);
                }
                effects[j].act = null;
                effects[j].owner = null;
                effects[j].next = null;
                effects[j] = null;
                for (int k = j; k < effectCount - 1; k++) {
                    effects[k] = effects[k + 1];
                    effects[k + 1] = null;
                }
                effectCount--;
            }
        }

    }

    /**
     * Runs one step of the menu state machine. It returns true only from states 80 and 100, which
     * also clear inCamp.
     */
    private boolean updateMenuState() {
        switch (campState) {
            case 0:
                fader.setMode(14);
                soundManager.play(2, 0);
                campState = 1;
                campChoice = 0;
                campScroll = 0;     // menu name list -  start 
                campRowCount = 6;
                campCursor = 0;
                campVisibleRows = 6;
                campRowSpacing = 30;
                resetSlots();
                setFlag(GameData.spawnTable[0][4]);
                break;
            case 1:
                // When a save exists, state 22 is shown first for 15 ticks.
                if (fader.update()) {
                    if (canvasShown) {
                        campState = 22;
                        waitFrames = 15;
                    } else {
                        campState = 10;
                    }
                }
                break;
            case 9: // menuname list display prepare 
                campScroll = 0;     // menu name list -  start 
                campRowCount = 6;
                campVisibleRows = 6;
                campRowSpacing = 30;
                campState = 10;
                break;
            case 10: // show menuname list
                {
                    int i = 0;
                    if (isUpPressed()) {
                        campCursor--;
                        if (campCursor < 0) {
                            campCursor = 0;
                        }
                    }
                    if (isDownPressed()) {
                        campCursor++;
                        if (campCursor >= campVisibleRows) {
                            campCursor = campVisibleRows - 1;
                        }
                    }
                    if (!isSelectPressed() && !isRightPressed()) {
                        break;
                    } else {
                        // The chosen entry is the cursor row plus the page start, and entries 0 to
                        // 5 each lead to their own state.
                        i = campCursor + campScroll;
                    }
                    if (i == 0) {
                        openEquipMenu(true);
                        campState = 20;
                    } else if (i == 1) {
                        initStatusMenu();
                        campState = 0x23;
                    } else if (i == 2) {
                        enterPhase(1, false);
                        campState = 10;
                    } else if (i == 3) {
                        resetState(0);
                        campState = 0x19;
                        break;
                    } else if (i == 4) {
                        campState = 0x15;
                        campChoice = 0;
                    } else if (i == 5) {

                        // Builds one stage row per spawnTable entry. Columns 0-4 are copied,
                        // column 6 takes spawnTable column 5, and column 5 is 1 when the stage's
                        // unlock bit is set or its required item is owned.
                        int ncount = GameData.spawnTable.length;
                        stageList = null;
                        stageList = new int[ncount][7];
                        campCursor = 0;
                        campRowCount = 0;
                        campRowSpacing = 0x23;
                        for (int k = 0; k < ncount; k++) {
                            for (int j1 = 0; j1 < 5; j1++) {
                                stageList[campRowCount][j1] = GameData.spawnTable[k][j1];
                            }

                            stageList[campRowCount][6] = GameData.spawnTable[k][5];
                            stageList[campRowCount][5] = 0;
                            if (testBit((stageList[campRowCount][4]))) {
                                stageList[campRowCount][5] = 1;
                            }
                            if (billing.getItemCount(GameData.frameTable[stageList[campRowCount][0]][12]) > 0) {
                                stageList[campRowCount][5] = 1;
                            }
                            campRowCount++;
                        }

                        // At most 5 rows are shown at once.
                        if (campRowCount < 5) {
                            campVisibleRows = campRowCount;
                        } else {
                            campVisibleRows = 5;
                        }
                        campState = 0x1e;
                        break;
                    }
                    break;
                }
            case 20:
                if (updateEquipMenu()) {
                    campState = 9;
                }
                break;
            case 21:
                if (isLeftPressed() || isRightPressed()) {
                    campChoice++;
                    campChoice &= 1;
                }
                if (isBackPressed()) {
                    campState = 10;
                }
                if (isSelectPressed()) {
                    if (campChoice == 0) {
                        campState = 22;
                        waitFrames = 15;
                        saveHero(0);
                    } else {
                        campState = 10;
                    }
                }
                break;
            case 22:
                if (isSelectPressed()) {
                    campState = 10;
                }
                // The notice also closes on its own once tickDelay returns false.
                if (!tickDelay()) {
                    campState = 10;
                }
                break;
            case 25:
                updateRankingInput();
                if (updateRankingStep()) {
                    campState = 9;
                }
                break;
            case 30:
                {
                    if (isUpPressed()) {
                        // The page scrolls only when the cursor is already on an edge row. With 8
                        // stages and 5 rows campScroll runs 0 to 3.
                        if (campCursor == 0 && campScroll > 0) {
                            campScroll--;
                        }
                        campCursor--;
                        if (campCursor < 0) {
                            campCursor = 0;
                        }
                    }
                    if (isDownPressed()) {
                        if (campCursor == campVisibleRows - 1 && campScroll < campRowCount - campVisibleRows) {
                            campScroll++;
                        }
                        campCursor++;
                        if (campCursor >= campVisibleRows) {
                            campCursor = campVisibleRows - 1;
                        }
                    }
                    if (isBackPressed() || isLeftPressed()) {
                        campState = 9;
                        campCursor = 4;
                        break;
                    }
                    if (isSelectPressed() || isRightPressed()) {
                        // Unlocked stages go straight to the yes/no prompt. Locked ones go to
                        // purchase only when they need an item that is not held, and otherwise
                        // nothing happens.
                        if (stageList[campCursor + campScroll][5] == 1) {
                            campState = 70;
                            break;
                        }
                        currentStage = stageList[campCursor + campScroll][0];
                        short requiredItem;
                        if ((requiredItem = GameData.frameTable[currentStage][12]) > 0 && billing.getItemCount(requiredItem) <= 0) {
                            campState = 40;  // purchase.
                        }
                    }
                    break;
                }
            case 35:
                if (updateShop()) {
                    campState = 10;
                }
                break;
            case 40: // Purchase.
                {

                    int k = findTableIndex(GameData.frameTable[currentStage][12]);
                    showDialog("\u8cfc\u8cb7\u5f8c\u7e8c\u95dc\u5361", GameData.hints[GameData.pointTable[k][1]], GameData.names[GameData.pointTable[k][1]], GameData.pointTable[k][0], 1, 2);
                    campState = 41;
                    break;
                }
            case 41:       // Purchase? dialog
                if (updatePayment()) {
                    if (purchaseOk) { // if purchase success then go to 70
                        campState = 70;
                        // Stage rows follow spawnTable order, so the row index also indexes
                        // spawnTable when the stage is unlocked.
                        setFlag(GameData.spawnTable[campCursor + campScroll][4]);
                    } else {
                        campState = 30;
                    }
                }
                break;
            case 70:
                if (isLeftPressed() || isRightPressed()) {
                    campChoice++;
                    campChoice &= 1;
                }
                if (isBackPressed()) {
                    campState = 30;
                }
                if (isSelectPressed()) {
                    if (campChoice == 0) {
                        campState = 80;
                        break;
                    }
                    campState = 30;
                }
                break;
            case 80: // goto next scene
                fader.setMode(13);
                inCamp = false;
                // currentStage and gameState are set here for the scene that follows the menu.
                currentStage = stageList[campCursor + campScroll][0];
                gameState = 30;
                return true;
            case 100:
                inCamp = false;
                return true;
            default:
                break;
        }
        return false;
    }

  int coinCount;

  int spareCount;

  int itemFlags[];

  int slotValues[];

  private void drawCampMenu() {
    int idx = 0;
    int bobPhase = 0;
    // Overlay states draw only their own screen and skip the background.
    if (campState == 25) {
      paintOverlay();
      return;
    }
    if (campState == 35) {
      paintShop();
      return;
    }
    if (campState == 41) {
      drawPayment();
      return;
    }
    if (campState == 21) {
      // drawBox counts 12-pixel tiles, so 8 by 6 tiles matches the 96 by 72 used for centring.
      int boxX = (Renderer.width - 96) / 2;
      int boxY = (Renderer.height - 72) / 2;
      DialogBox.drawFrame(boxX, boxY, 8, 6, 0, 16);
      Image img = imageBank.getImage(148);
      graphics.drawImage(img, boxX + 14, boxY + 7);
      if (campChoice == 0) {
        imageBank.drawSpriteAt(2, 23, boxX + 18, boxY + 43, 0);
      }
      else {
        SpriteImageCache.setColorAdjust(50, 50, 50);
        imageBank.drawSprite(2, 23, boxX + 18, boxY + 43, 0, 4, 0);
      }
      if (campChoice == 1) {
        imageBank.drawSpriteAt(2, 24, boxX + 64, boxY + 43, 0);
      }
      else {
        SpriteImageCache.setColorAdjust(50, 50, 50);
        imageBank.drawSprite(2, 24, boxX + 64, boxY + 43, 0, 4, 0);
      }
      return;
    }
    if ((campState == 22)||(campState == 23)) {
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
    int infoY = baseY - 30;
    Image panelImg = imageBank.getImage(103);
    graphics.drawImage(panelImg, 30, infoY - 8);
    infoY = baseY - 32;
    imageBank.drawSpriteAt(2, 6, 75, infoY, 0);
    imageBank.drawSpriteAt(2, 12, 95, infoY + 15, 0);
    drawNumber(91, infoY + 16, player.level, 0, 2);
    if (campState == 10) {
      int menuItems[][] = {
        {1, 0}, {1, 1}, {1, 2}, {1, 3}, {1, 56}, {1, 4}
      };
      Image itemBg = imageBank.getImage(102);
      for (int i = 0; i < 6; i++) {
        int selected = 0;
        // Unselected rows are drawn 10 pixels to the right.
        if (i != campCursor)
          selected = 10;
        else
          selected = 0;
        int itemY = 54 + i * campRowSpacing;
        graphics.drawRegion(itemBg, 0, 0, 57, 28, 167 + selected, itemY);
        int spriteSet = menuItems[i][0];
        int spriteFrame = menuItems[i][1];
        // Item 56 uses the next sprite when unselected. The others use the sprite 5 further on.
        if (spriteFrame == 56) {
          if (i != campCursor)
            spriteFrame++;
        }
        else if (i != campCursor)
          spriteFrame += 5;
        imageBank.drawSpriteAt(spriteSet, spriteFrame, 180 + selected, itemY + 5, 0);
      }
      int goldY = baseY - 33;
      Image goldIcon = imageBank.getImage(117);
      // (frameTick & 6) >> 1 steps through frames 0 to 3 of the coin strip.
      graphics.drawFrame(goldIcon, (frameTick & 6) >> 1, 13, 14, 128, goldY + 18);
      imageBank.drawSpriteAt(2, 11, 187, goldY + 20, 0);
      drawNumber(183, goldY + 20, player.money, 2, 2);
      drawMessageText();
      return;
    }
    if (campState == 20) {
      drawEquipMenu();
      return;
    }
    // Below 30, nothing is drawn past the background and the level panel.
    if (campState < 30) {
      return;
    }
    // idx is the smaller of campRowCount and campVisibleRows, so the list never draws more rows than
    // fit.
    if (campRowCount > campVisibleRows) {
      idx = campVisibleRows;
    }
    else {
      idx = campRowCount;
    }
    // Markers are drawn for every entry, including those scrolled out of the list.
    for (int row = 0; row < campRowCount; row++) {
      Image arrowImg;
      if (stageList[row][5] == 0) {
        arrowImg = imageBank.getImage(92);
      }
      else {
        arrowImg = imageBank.getImage(91);
      }
      graphics.drawImage(arrowImg, stageList[row][2] - arrowImg.getWidth(), stageList[row][3] - arrowImg.getHeight());
    }
    int itemIdx = campCursor + campScroll;
    Image startImg = imageBank.getImage(90);
    // (frameTick & 4) >> 2 alternates between 0 and 1, so the current marker bobs by one pixel.
    graphics.drawImage(startImg, stageList[itemIdx][2] - startImg.getWidth(), (stageList[itemIdx][3] - startImg.getHeight() - 14) + ((frameTick & 4) >> 2));
    for (int row = 0; row < idx; row++) {
      int srcX = 0;
      if (row != campCursor) {
        srcX = 10;
      }
      itemIdx = row + campScroll;
      int rowY = 53 + row * campRowSpacing;
      Image cellDarkImg = imageBank.getImage(102);
      graphics.drawRegion(cellDarkImg, 0, 0, 49, 28, 151 + srcX, rowY);
      graphics.drawRegion(cellDarkImg, 9, 0, 48, 28, 200 + srcX, rowY);
      int startIdx = stageList[itemIdx][1];
      int slotIdx = GameData.rangeTable[startIdx][0];
      int cellPos = GameData.rangeTable[startIdx][1];
      // A frame with column 5 set to 0 uses the sprite 18 further on. Otherwise unselected rows
      // use the one 9 further on.
      if (stageList[itemIdx][5] == 0) {
        cellPos += 18;
      }
      else if (row != campCursor) {
        cellPos += 9;
      }
      imageBank.drawSpriteAt(slotIdx, cellPos, (151 + srcX + 5) + 8, rowY + 5, 0);
    }
    bobPhase = (frameTick & 4) >> 2;
    Image arrowDown = imageBank.getImage(94);
    if ((campRowCount >= 5) && (campScroll < campRowCount - campVisibleRows)) {
      graphics.drawImage(arrowDown, 194, 229 + bobPhase);
    }
    Image arrowUp = imageBank.getImage(95);
    if ((campScroll > 0) && (campScroll <= campRowCount - campVisibleRows)) {
      // (bobPhase + 1) & 1 is the opposite phase of the down arrow, so the two arrows bob
      // alternately.
      graphics.drawImage(arrowUp, 194, 29 + (bobPhase + 1 & 1));
    }
    int goldY = baseY - 33;
    Image goldIcon = imageBank.getImage(117);
    graphics.drawFrame(goldIcon, (frameTick & 6) >> 1, 13, 14, 128, goldY + 18);
    imageBank.drawSpriteAt(2, 11, 187, goldY + 20, 0);
    drawNumber(183, goldY + 20, player.money, 2, 2);
    drawMessageText();
    if (campState == 70) {
      int boxW = 168;
      int boxX = (Renderer.width - boxW) / 2;
      int boxY = (Renderer.height - 96) / 2;
      DialogBox.drawFrame(boxX, boxY, 14, 8, 0, 16);
      Image weaponImg = imageBank.getImage(153);
      graphics.drawImage(weaponImg, (Renderer.width - 62) / 2, boxY + 7);
      boxX = (Renderer.width - 138) / 2;
      boxY += 45;
      imageBank.drawSpriteAt(1, 52, boxX, boxY, 0);
      drawNumber(boxX + 110, boxY + 2, stageList[campCursor + campScroll][6], 1, 2);
      boxX = (Renderer.width - boxW) / 2;
      boxX += 38;
      boxY += 22;
      if (campChoice == 0) {
        imageBank.drawSpriteAt(2, 23, boxX + 18, boxY, 0);
      }
      else {
        SpriteImageCache.setColorAdjust(50, 50, 50);
        imageBank.drawSprite(2, 23, boxX + 18, boxY, 0, 4, 0);
      }
      if (campChoice == 1) {
        imageBank.drawSpriteAt(2, 24, boxX + 64, boxY, 0);
      }
      else {
        SpriteImageCache.setColorAdjust(50, 50, 50);
        imageBank.drawSprite(2, 24, boxX + 64, boxY, 0, 4, 0);
      }
    }
  }

  private boolean updateStoreMenu() {
    int goodsRow = 0;
    int buyCount = 0;
    switch (storeState) {
      case 0:
        storeState = 10;
        break;
      case 10:
        // Key 113 toggles the inventory listing in drawItemMenu, but only when GameData.debugMode is
        // set.
        if (resourceLoader.isPressed(113)) {
          if (GameData.debugMode) {
            debugListShown++;
            debugListShown &= 1;
          }
        }
        // The cursor wraps over storeRowCount entries. debugListY moves 8 pixels per step and scrolls
        // the inventory listing.
        if (isUpPressed()) {
          debugListY -= 8;
          storeCursor--;
          if (storeCursor < 0) {
            storeCursor = storeRowCount - 1;
          }
        }
        if (isDownPressed()) {
          debugListY += 8;
          storeCursor++;
          if (storeCursor > storeRowCount - 1) {
            storeCursor = 0;
          }
        }
        // Leaving the menu returns true. Every other state returns false except 100.
        if ((isBackPressed()) || (resourceLoader.isKeyDown(61, keyRepeatDelay)) || (resourceLoader.isKeyDown(116, keyRepeatDelay))) {
          return true;
        }
        if ((isSelectPressed()) || (resourceLoader.isKeyDown(60, keyRepeatDelay)) || (resourceLoader.isKeyDown(118, keyRepeatDelay))) {
          // Each branch returns to state 10 without a purchase when the item is already owned or
          // capped. The guards match the greyed rows in drawItemMenu.
          if (storeCursor == 0) {
            if (billing.getItemCount(205) > 0) { 
              break;
            }
            goodsRow = findTableIndex(205);
            showDialog("購買氣力", GameData.hints[GameData.pointTable[goodsRow][1]], GameData.names[GameData.pointTable[goodsRow][1]], GameData.pointTable[goodsRow][0], 20, 2);
            storeState = 50;
          } else if (storeCursor == 1) {
          	// Level 99 goes straight to the cap message without offering a purchase.
          	if (player.level == 99){storeState = 70;break;}
            storeState = 61;
            // This check runs only when three more levels would pass maxLevel. levelsLeft is then
            // the levels still allowed. At zero or below, the cap message is shown instead.
            if (player.level + 3 > maxLevel) {
              int levelsLeft = 0;
              int levelCap = 0;
              if (player.level + 3 > maxLevel) {
                if (billing.getItemCount(GameData.pointTable[6][0]) > 0) {
                  break;
                }
                levelsLeft = maxLevel - player.level;
                levelCap = maxLevel;
              }
              if (levelsLeft <= 0) {
              	storeState = 70;
                break;
              }
              promptText = new StringBuffer().append("距離上限").append(levelCap).append("級,只差").append(levelsLeft).append("級,是否購買").toString();
              storeState = 60;
              yesNoChoice = 0;
            }
          } else if (storeCursor == 2) {
            if ((player.flagCount + billing.getItemCount(202)) >= 999) {
              break;
            }
            goodsRow = findTableIndex(202);
            buyCount = 99;
            // The flag amount is clipped so that owned plus held never passes 999. For example,
            // 950 already present gives 49 instead of 99.
            if (player.flagCount + billing.getItemCount(202) + buyCount > 999) {
              buyCount = 999 - (player.flagCount + billing.getItemCount(202));
            }
            showDialog("購買令旗", GameData.hints[GameData.pointTable[goodsRow][1]], GameData.names[GameData.pointTable[goodsRow][1]], GameData.pointTable[goodsRow][0], buyCount, 2);
            storeState = 50;
          } else if (storeCursor == 3) {
            if (billing.getItemCount(203) >= 99) {
              break;
            }
            buyCount = 3;
            // Same rule with a cap of 99: holding 97 offers 2 instead of 3.
            if (billing.getItemCount(203) + 3 > 99) {
              buyCount = 99 - billing.getItemCount(203);
            }
            goodsRow = findTableIndex(203);
            showDialog("購買隻數", GameData.hints[GameData.pointTable[goodsRow][1]], GameData.names[GameData.pointTable[goodsRow][1]], GameData.pointTable[goodsRow][0], buyCount, 2);
            storeState = 50;
          } else if (storeCursor == 4) {
            if ((player.actor.flagsHigh & 0x1000000) != 0) {
              break;
            }
            goodsRow = findTableIndex(210);
            showDialog("購買無敵", GameData.hints[GameData.pointTable[goodsRow][1]], GameData.names[GameData.pointTable[goodsRow][1]], GameData.pointTable[goodsRow][0], 1, 4);
            storeState = 50;
          } else if (storeCursor == 5) {
            if (billing.getItemCount(207) > 0) {
              break;
            }
            goodsRow = findTableIndex(207);
            showDialog("購買等級上限", GameData.hints[GameData.pointTable[goodsRow][1]], GameData.names[GameData.pointTable[goodsRow][1]], GameData.pointTable[goodsRow][0], 1, 2);
            storeState = 50;
          } else if (storeCursor == 6) {
            if (billing.getItemCount(206) > 0) {
              break;
            }
            goodsRow = findTableIndex(206);
            showDialog("購買戰陣儲存", GameData.hints[GameData.pointTable[goodsRow][1]], GameData.names[GameData.pointTable[goodsRow][1]], GameData.pointTable[goodsRow][0], 1, 2);
            storeState = 50;
          } else if (storeCursor == 7) {
            storeState = 100;
          }
          break;
        }
        break;
      case 31:
        if (updatePayment()) {
          if (purchaseOk) {
            storeState = 42;
          } else {
            storeState = 10;
          }
        }
        break;
      case 42:
        String levelUpText = "等級已提升!";
        short[] entry;
        // up to three level-ups per purchase, stopping at the level cap
        for (goodsRow = 0; (goodsRow < 3) && ((entry = GameData.readEntryRecord(resourceLoader, player.characterId, player.level + 1)) != null); goodsRow++) {
          if (player.level >= maxLevel) {
            storeState = 70;
            break;
          }
          // exp is set from the next level's record before advanceLevel, so each pass moves
          // exactly one level.
          player.exp = entry[0] * 10;
          advanceLevel(0);
        }
        dialogBox.show(levelUpText, 0, 0, 0, 0, 0, graphics.stringWidth(levelUpText) + 24, 48, 20L, 8198);
        storeState = 71;
        break;
      case 50:
        if (updatePayment()) {
          if (purchaseOk) {
            if (storeCursor == 0) { //購買氣力
              player.actor.weaponId = player.actor.shopPrice;
              player.actor.stateFlags |= 0x20;
            } else if ((storeCursor == 2) || (storeCursor == 3)) { //購買令旗//購買隻數
            } else if (storeCursor == 4) { //購買無敵
              player.actor.flagsHigh |= 0x1000000;
              player.actor.stateFlags |= 0x4;
              // The invincibility duration is header[6] times 15. The state then moves to 100, so
              // the menu closes on the next update instead of returning to the list.
              player.invincibleTimer = (short) (GameData.header[6] * 15);
              storeState = 100;
              break;
            } else if (storeCursor == 5) { //購買等級上限
              // Buying the cap item raises maxLevel to 99 for every later level-up check.
              maxLevel = 99;
            }
          }
          storeState = 10;
        }
        break;
      case 60:
        if (isLeftPressed()) {
          yesNoChoice = 0;
        }
        if (isRightPressed()) {
          yesNoChoice = 1;
        }
        if (isSelectPressed()) {
          if (yesNoChoice == 0) {
            storeState = 61;
          } else {
            storeState = 10;
          }
        }
        break;
      case 61:
        showDialog("購買角色升級", GameData.hints[GameData.pointTable[3][1]], GameData.names[GameData.pointTable[3][1]], GameData.pointTable[3][0], 1, 4);
        storeState = 31;
        break;
      case 70:
        String reachedMaxLevel = new StringBuffer().append("已到達上限").append(maxLevel).append("級,無法再升級!").toString();
        dialogBox.show(reachedMaxLevel, 0, 0, 0, 0, 0, graphics.stringWidth(reachedMaxLevel) + 24, 48, 30L, 8198);
        storeState = 71;
        break;
      case 71:
        // This state stays here until the message box sets flag 0x1000000, then returns to the
        // list.
        dialogBox.update();
        if ((dialogBox.flags & 0x1000000) != 0) {
          storeState = 10;
        }
        break;
      case 100:
        return true;
    }
    return false;
  }

  private void drawItemMenu() {
    int rowWidth = 0;
    // During payment (states 31 and 50) only the payment screen is drawn, not the list.
    if ((storeState == 31) || (storeState == 50)) {
      drawPayment();
    } else {
      int listX = 0;
      int menuItemHeight = 0;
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
      rowWidth = 70;
      menuItemHeight = 14 * itemCount;
      listX = (Renderer.width - rowWidth) / 2;
      int listY = (Renderer.height - menuItemHeight) / 2;
      Image itemEnable = imageBank.getImage(99);
      SpriteImageCache.setColorAdjust(60, 60, 60);
      Image itemDisabled = imageBank.getTintedImage(99, 4);
      Image itemImg = null;
      // Row i matches storeCursor i in updateStoreMenu. Row 1 and row 7 are never greyed.
      for (int i = 0; i < itemCount; i++) {
        itemImg = itemEnable;
        if (i == 0) {
          if (billing.getItemCount(205) > 0) {
            itemImg = itemDisabled;
          }
        } else if (i == 2) {
          if (player.flagCount + billing.getItemCount(202) >= 999) {
            itemImg = itemDisabled;
          }
        } else if (i == 3) {
          if (billing.getItemCount(203) >= 99) {
            itemImg = itemDisabled;
          }
        } else if (i == 4) {
          if ((player.actor.flagsHigh & 0x1000000) != 0) {
            itemImg = itemDisabled;
          }
        } else if (i == 5) {
          if (billing.getItemCount(207) > 0) {
            itemImg = itemDisabled;
          }
        } else if ((i == 6) && (billing.getItemCount(206) > 0)) {
          itemImg = itemDisabled;
        }
        graphics.drawRegion(itemImg, 0, posItems[i] * 14, rowWidth, 14, listX, (listY + i * 14));
      }
      // The row cursor is the pair of arrows the system menu draws around its rows.
      drawDualIcons(listX - 6, (listY + 2) + storeCursor * 14, 94);
      if (debugListShown == 1) {
        // The listing covers the whole screen and shows every inventory entry, offset by
        // debugListY.
        graphics.fillRect(0, 0, Renderer.width, Renderer.height, Renderer.rgb(143, 47, 47));
        for (int i = 0; i < billing.itemCount; i++) {
          String item = new StringBuffer().append(billing.itemTable[i][0]).append(",total:").append(billing.itemTable[i][1]).append(",Q:").append(billing.itemTable[i][2]).toString();
          graphics.drawString(item, 30, 20 + graphics.fontHeight * i + debugListY, 0xffffff, 0);
        }
      }
      if (storeState == 60) {
        int boxW = 180;
        int boxH = 72;
        int boxX = (Renderer.width - boxW) / 2;
        int boxY = (Renderer.height - boxH) / 2;
        // Here 15 by 6 tiles of 12 pixels make the 180 by 72 box centred above.
        DialogBox.drawFrame(boxX, boxY, 15, boxH / 12, 0, 16);
        graphics.drawString(promptText, (Renderer.width - graphics.stringWidth(promptText)) / 2, boxY + 12, 0xffffff, 0);
        boxX += 90;
        boxY += 51;
        if (yesNoChoice == 0) {
          imageBank.drawSpriteAt(2, 23, boxX, boxY, 0);
        } else {
          SpriteImageCache.setColorAdjust(50, 50, 50);
          imageBank.drawSprite(2, 23, boxX, boxY, 0, 4, 0);
        }
        if (yesNoChoice == 1) {
          imageBank.drawSpriteAt(2, 24, boxX + 30, boxY, 0);
        } else {
          SpriteImageCache.setColorAdjust(50, 50, 50);
          imageBank.drawSprite(2, 24, boxX + 30, boxY, 0, 4, 0);
        }
      }
      dialogBox.draw();
    }
  }

  private void spawnSprite(ActorData owner, int srcX, int srcY, int attackType, int targetX, int targetY) {
    ActorStats entry = new ActorStats();
    entry.act = new Sprite();
    entry.owner = owner;
    // An attackType with no case builds the entry but never adds it, so the call has no effect.
    switch (attackType) {
      case 10:
      entry.act.animId = srcX;
      entry.act.frame = srcY;
      actScript.runAct(entry.act);
      entry.x = targetX;
      entry.y = targetY;
      entry.velX = 0;
      entry.velY = 0;
      entry.lifetime = 99;
      entry.effectFlags = 16384;
      addEffect(entry);
      return;
      case 11:
      entry.act.animId = srcX;
      // Bit 0 of owner.facing selects between frame srcY and srcY + 1.
      entry.act.frame = srcY + (owner.facing & 1);
      actScript.runAct(entry.act);
      entry.x = targetX;
      entry.y = targetY;
      entry.velX = 0;
      entry.velY = 0;
      entry.lifetime = 99;
      entry.effectFlags = 16384;
      addEffect(entry);
      return;
      case 1:
      entry.act.animId = srcX;
      entry.act.frame = srcY;
      actScript.runAct(entry.act);
      // scatter the start point at least 20 pixels away from the target
      int randomX = randomSigned(30);
      int randomY = randomSigned(40);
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
      entry.x = targetX + randomX;
      entry.y = targetY + randomY;
      entry.lifetime = 3 + randomInt(6);
      // velX and velY hold the offset back to the target, times 8, divided over lifetime steps. For
      // example, randomX 10 becomes 30, so with lifetime 5 velX is 8 * -30 / 5 = -48.
      entry.velX = 8 * (targetX - entry.x) / entry.lifetime;
      entry.velY = 8 * (targetY - entry.y) / entry.lifetime;
      entry.effectFlags = 0;
      addEffect(entry);
      return;
      case 0:
      entry.act.animId = srcX;
      entry.act.frame = srcY;
      actScript.runAct(entry.act);
      entry.x = targetX;
      entry.y = targetY;
      entry.velX = -14;
      entry.velY = -58;
      entry.lifetime = 99;
      entry.effectFlags = 16385;
      addEffect(entry);
      return;
      
      case 12:
      entry.act.animId = srcX;
      entry.act.frame = srcY;
      actScript.runAct(entry.act);
      entry.x = targetX;
      entry.y = targetY;
      // Bit 0 of owner.facing sets the sign of velX.
      if ((owner.facing & 1) == 0) {
        entry.velX = 4;
      } else {
        entry.velX = -4;
      }
      entry.velY = 0;
      entry.lifetime = 15;
      entry.effectFlags = 1;
      addEffect(entry);
      return;
      case 2:
      entry.act.animId = srcX;
      entry.act.frame = srcY;
      actScript.runAct(entry.act);
      entry.x = targetX;
      entry.y = targetY;
      entry.lifetime = 9;
      entry.velX = 0;
      entry.velY = -128;
      entry.accelY = -48;
      entry.effectFlags = 0;
      addEffect(entry);
      return;
      // This case never calls actScript.runAct, so entry.act stays a fresh Sprite. The start
      // height is raised by the height of the owner's act.
      case 13:
      entry.shownNumber = srcX;
      entry.x = targetX;
      entry.y = targetY - owner.act.height;
      entry.gold = 0;
      entry.accelY = 24;
      entry.velX = 0;
      entry.velY = -96;
      entry.experience = 0;
      entry.accelX = 0;
      entry.lifetime = 99;
      entry.effectFlags = 65537;
      addEffect(entry);
    }
  }

  private void startGame(boolean newGame) {
    layoutWidth = Renderer.width;
    inCamp = true;
    // freshGame equals newGame only while restoreState or the battle setup below runs. It is forced back
    // to false before returning.
    freshGame = newGame;
    if (!newGame) {
      restoreState();
    }
    if (newGame) {
      initBattle();
      inputLocked = true;
      saveHero(0);
    }
    // The mask 0x0DFFFFFE clears bit 0, bit 25 and bits 28 to 31 but keeps bit 24 (0x1000000), so
    // a bought invincibility survives the transition.
    player.actor.flagsHigh &= 0xdfffffe;
    freshGame = false;
    campState = 0;
    campRowCount = 0;
    campScroll = 0;
    campCursor = 0;
    isBusy = false;
  }

  private void resetState(int mode) {
    // -1 marks no new best entry; saveBestRecords runs only when updateBestScores returns 0 or more.
    this.newBestIndex = 0xFFFFFFFF;
    this.rankChoice = 0;
    this.rankMode = mode;
    this.inputForm = null;
    this.nameField = null;
    this.confirmCommand = null;
    this.exitCommand = null;
    for (int i = 0; i < this.rankReply.length; ++i)
      this.rankReply[i] = 0;
    if (this.atTitle) {
      // On retry the record id is zeroed before it is copied below.
      player.maxCombo = 0;
    }

    this.rankStats[0] = bestRecords[0];
    this.rankStats[1] = bestRecords[1];
    this.rankStats[2] = bestRecords[2];
    this.rankStats[3] = player.maxCombo;

    // A nonzero mode shows the current run instead of the stored best.
    if (this.rankMode != 0) {
      this.newBestIndex = updateBestScores();

      if (this.newBestIndex >= 0) {
        saveBestRecords();
      }
      this.rankStats[0] = currentStage;
      // Play time is folded into seconds as [0] + [1]*60 + [2]*3600, so 5, 2, 1 gives 5 + 120 +
      // 3600 = 3725.
      this.rankStats[1] = (player.playTime[0] + player.playTime[1] * 60 + player.playTime[2] * 60 * 60);
      this.rankStats[2] = player.killCount;
      this.rankStats[3] = player.maxCombo;
    }
    this.optionValues[0] = this.rankStats[0];
    this.optionValues[1] = this.rankStats[1];
    this.optionValues[2] = this.rankStats[2];
    this.optionValues[3] = this.rankStats[3];
    if (this.rankMode == 0) {
      soundManager.play(2, 1);
    }
    optionMax = 12;
    if (!(hasWapUrl)) {
      rankChoice = 1;
    }
    menuState = 0;
  }

  private void resetCounters() {
    this.continueChoice = 0;
    this.continueBoxShrink = 7;
    this.continueState = 0;
  }

  private void initIntro() {
    this.introState = 10;
    this.introScrollY = 0;
    animTimers[1] = 0;
    animTimers[0] = 0;

    soundManager.play(6, 0);
    nokia20.Renderer.setTagColor(6, COLOR_RED);
    // Subtitle wrap width is 20 less than the screen width.
    this.introWrapWidth = (nokia20.Renderer.width - 20);
    this.introTextHeight = graphics.textHeight(GameData.subtitle, this.introWrapWidth);
  }

  private void openEquipMenu(boolean canEquip) {
    this.currentTab = 0;
    this.equipEnabled = canEquip;
    this.equipState = 0;
    this.visibleRows = 0;
    menuChoice = 0;
    menuChoiceCount = 5;
    for (int i = 0; i < 4; ++i) {
      this.cursorPos[i] = 0;

      this.listSizes[i] = 0;
    }
    this.listSizes[0] = 4;

    // Owning these items only raises the limits to 10 and 8; nothing here lowers them.
    if (billing.getItemCount(208) > 0)
      player.itemSlots = 10;
    if (billing.getItemCount(209) > 0)
      player.armorSlotCount = 8;
  }

  private void resetFade() {
    soundManager.play(4, 1);

    this.blinkTimer = 0;
  }

  private void enterPhase(int mode, boolean titleMenu)
  {
    player.pendingEvent = null;

    this.keyLock = true;
    this.atTitle = titleMenu;
    this.messageText = null;
    menuChoice = 0;
    gridRows = 10;
    gridColumns = 10;
    // Mode 8 only sets a long delay; no other mode fields change.
    if (mode == 8) {
      this.systemMenuState = 9999;
    } else {
      this.systemMenuOpen = true;
      if (this.atTitle) {
        this.systemMenuState = 0;
        menuChoice = 0;
        this.saveExists = false;
        // saveExists and menuChoice are set only when slot 0 loads with a positive result. This
        // branch returns before suspended is set.
        if (loadSaveSlot(0) > 0) {
          this.saveExists = true;
          menuChoice = 1;
        }

        menuChoiceCount = 7;
        keyRepeatDelay = 2;
        this.inputLocked = false;
        return;
      }
      this.suspended = true;
      this.keyLock = false;
      this.systemMenuState = 20;
      if (inCamp)
        menuChoiceCount = 4;
      else {
        menuChoiceCount = 6;
      }
      keyRepeatDelay = 2;
    }
  }

  private void showDialog(String dialogText, String dialogTitle, String dialogPrompt, int productId, int quantity, int payFlags)
  {
    this.promptText = null;
    this.promptText = dialogText;
    this.goodsHint = null;
    this.goodsHint = dialogTitle;
    this.goodsName = dialogPrompt;
    this.payGoodsId = productId;
    this.payCount = quantity;
    this.payFlags = payFlags;
    this.payState = 0;
    this.payPrice = 0;
    this.yesNoChoice = 0;
    this.purchaseOk = false;
  }

  private void openUrl(String url)
  {
    try {
      this.midlet.openLink(url);
    }
    catch (Exception ignored)
    {
    }
  }

  private void startExit(int mode) {
    if (mode == 8) {
      this.panelState = 80;
    } else {
      this.panelShown = true;
      this.panelState = 0;
    }
  }

  /**
   * Picks the next state and animation for a monster. Units with flag 0x1 take the given step
   * directly; others pick from their skill list.
   */
  private void updateMonsterAction(ActorData unit, int step)
  {
    if ((unit.flags & 0x20000) != 0)
      return;
    // 131072 is 0x20000, the bit tested just above, so a monster picks one action only until
    // resolveAttack clears that bit again.
    unit.flags |= 131072;
    if ((unit.flags & 0x1) != 0) {
      if (step == 12) {
        if (unit.comboStep >= 5)
          return;
        // Each attack step has a left and right frame pair picked by the facing bit: step 2 facing
        // 1 gives 16 + 4 + 1 = 21. The guard keeps ids within 16..25.
        unit.act.frame = (16 + unit.comboStep * 2 + (unit.facing & 0x1));
        actScript.execute(unit.act, unit);
      }
      else if (step == 30) {
        unit.act.frame = (16 + (unit.facing & 0x1));
        actScript.execute(unit.act, unit);
      }
      else if (step == 80) {
        unit.act.frame = (28 + (unit.facing & 0x1));
        unit.act.flags &= nokia20.ResourceLoader.invert(33);
        // 1073741824 is 0x40000000; resolveAttack drops hits on units with this bit unless the
        // attacker has it too.
        unit.flags |= 1073741824;
        if (billing.getItemCount(205) <= 0)
          unit.stateFlags &= nokia20.ResourceLoader.invert(32);
        this.blackoutTimer = 99;
        unit.actionState = 81;
        this.bannerX = -80;
        this.waitFrames = 2;
        actScript.execute(unit.act, unit);
      }
      unit.actionState = step;
      return;
    }

    if (unit.turnCount == 0) {
      unit.turnCount = (1 + randomInt(unit.moveType));
    }

    // After the decrement, an index past the last skill wraps to 0, and a negative index falls to
    // state 100 below.
    unit.turnCount -= 1;
    if (unit.turnCount >= unit.moveType)
      unit.turnCount = 0;
    if (unit.turnCount >= 0) {
      unit.act.frame = (16 + unit.turnCount * 2 + (unit.facing & 0x1));
      // The first byte of a skill entry selects the state the monster enters
      byte firstSkillByte = unit.animFrames[unit.turnCount][0];
      if (unit.animFrames[unit.turnCount][0] == 3) {
        unit.actionState = 25;
      }
      else if (unit.animFrames[unit.turnCount][0] == 4) {
        unit.actionState = 20;
      }
      else if (unit.animFrames[unit.turnCount][0] == 5) {
        unit.actionState = 30;
      }
      else if (unit.animFrames[unit.turnCount][0] == 6) {
        unit.actionState = 40;
      }
      else if (unit.animFrames[unit.turnCount][0] == 7) {
        unit.actionState = 50;
      }
      else if (unit.animFrames[unit.turnCount][0] == 8) {
        unit.actionState = 60;
      }
      else if (unit.animFrames[unit.turnCount][0] == 9) {
        unit.actionState = 11;
      }
      else if (unit.animFrames[unit.turnCount][0] == 10) {
        unit.actionState = 65;
      }
      else {
        if ((unit.flags & 0x2) != 0) {
          ActorData hero = player.actor;
          this.hitLeft = (unit.x + unit.attackLeft);
          this.hitRight = (unit.x + unit.attackRight);
          this.hitTop = (unit.y + unit.attackTop);
          this.hitBottom = (unit.y + unit.attackBottom);
          // Hero out of melee reach: pick another skill
          if (!(overlapsRect(this.hitLeft - 16, this.hitTop - 16, this.hitRight + 16, this.hitBottom + 16, hero))) {
            if (unit.moveType > 1) {
              unit.turnCount = (1 + randomInt(unit.moveType - 1));
              if (unit.animFrames[unit.turnCount][0] == 3) {
                unit.actionState = 25;
                return;
              }

              if (unit.animFrames[unit.turnCount][0] == 4) {
                unit.actionState = 20;
                return;
              }

              if (unit.animFrames[unit.turnCount][0] == 5) {
                unit.actionState = 30;
                return;
              }

              if (unit.animFrames[unit.turnCount][0] == 6) {
                unit.actionState = 40;
                return;
              }

              if (unit.animFrames[unit.turnCount][0] == 7) {
                unit.actionState = 50;
                return;
              }

              if (unit.animFrames[unit.turnCount][0] == 8) {
                unit.actionState = 60;
                return;
              }

              if (unit.animFrames[unit.turnCount][0] == 9) {
                unit.actionState = 11;
                return;
              }

              if (unit.animFrames[unit.turnCount][0] == 10) {
                unit.actionState = 65;
                return;
              }
            }
            unit.actionState = 100;
          }
        }
        // firstSkillByte is the first byte of the chosen skill entry; the attack step restarts once it reaches
        // that value.
        if (unit.comboStep >= firstSkillByte) {
          unit.comboStep = 0;
        }
        unit.actionState = 10;
      }
    }
    else
      unit.actionState = 100;
  }

  /**
   * Applies one hit from attacker to target. Returns early on null units, on targets whose status
   * or flag bits block hits, and on targets without an action.
   */
  private void resolveAttack(ActorData attacker, ActorData target, int damage, boolean allowRetry)
  {
    if ((attacker == null) || (target == null)) {
      return;
    }

    boolean noHitTest = true;

    // The effect's hit test is skipped only when retries are allowed and the attack action lacks
    // flag 0x10000000.
    if (((attacker.act.flags & 0x10000000) != 0) || (!(allowRetry))) {
      noHitTest = false;
    }
    if (((target.stateFlags & 0x5) != 0) || ((target.flags & 0x818078) != 0))
      return;
    if (((attacker.flags & 0x40000000) == 0) && ((target.flags & 0x40000000) != 0))
      return;
    // Units with flag 0x4 are zeroed at once instead of taking damage.
    if ((target.flags & 0x4) != 0) {
      // 8388608 is 0x800000, which is inside the 0x818078 mask tested above, so further hits on
      // this target return early until the bit is cleared.
      target.flags |= 8388608;
      target.startX = 0;
      target.spriteId = 0;
      target.hp = 0;
      return;
    }

    if (target.act == null) {
      return;
    }

    int hy;
    if ((target.flags & 0x200) != 0)
    {
      // Positive damage is reduced by defense and floored at 0; zero or negative damage is
      // replaced by calcDamage.
      if (damage > 0) {
        damage -= target.healAmount;
        if (damage < 0)
          damage = 0;
      }
      else {
        damage = calcDamage(attacker, target);
      }
      // The target takes a third of the damage and the attacker an eighth: 24 gives 8 and 3.
      adjustHitPoints(target, damage / 3);
      adjustHitPoints(attacker, damage / 8);

      byte boxRight = target.bodyRight;
      // Effect height is the attacker's posY plus skill byte 2 plus half of byte 4: 100, 10 and 20
      // give 120.
      hy = attacker.y + attacker.animFrames[attacker.turnCount][2] + (attacker.animFrames[attacker.turnCount][4] >> 1);
      // Width is forced to at least 1 so randomSigned gets a positive range.
      if (boxRight <= 0) {
        boxRight = 1;
      }
      queueAttackEffects(attacker, target.x + randomSigned(boxRight), hy, 1, noHitTest);
      return;
    }
    if ((target.flags & 0x400) == 0)
    {
      // Units with any 0x300 bit only lose their reaction; the rest are pushed 6 away in the
      // attacker's facing direction.
      if ((target.flags & 0x300) != 0) {
        target.startX = 0;
      }
      else if (attacker.facing == 0) {
        moveActor(target, -6, 0);
      }
      else {
        moveActor(target, 6, 0);
      }
    }

    target.flags |= 8388608;
    target.spriteId = 6;
    // -131073 equals ~0x20000; clearing it lets updateMonsterAction choose a new action for the
    // target after the hit.
    target.flags &= -131073;
    // -1073741825 equals ~0x40000000, clearing bit 30 of flagsHigh.
    target.flagsHigh &= -1073741825;
    if ((target.act != null) && ((target.flags & 0x3) != 0 || (target.flagsHigh & 0x4) != 0)) {
      target.act.frame = (4 + (target.facing & 0x1));
      actScript.runAct(target.act);
    }

    if (damage > 0) {
      damage -= target.healAmount;
      if (damage < 0)
        damage = 0;
    }
    else {
      damage = calcDamage(attacker, target);
    }

    // Mana drops by the full damage, before the split into hit point changes.
    adjustMana(target, -damage);
    spawnSprite(target, damage, 0, 13, target.x, target.y);

    adjustHitPoints(target, damage / 3);
    adjustHitPoints(attacker, damage / 8);

    if ((target.flagsHigh & 0x4) == 0)
      showHitEffect(target);
    if (attacker != null) {
      byte boxRight = target.bodyRight;

      hy = attacker.y + attacker.animFrames[attacker.turnCount][2] + (attacker.animFrames[attacker.turnCount][4] >> 1);

      if (boxRight <= 0) {
        boxRight = 1;
      }
      queueAttackEffects(attacker, target.x + randomSigned(boxRight), hy, 0, noHitTest);
    }

    // Reaction 22 is set only once hit points reach zero after this hit.
    if (target.hp <= 0)
      target.startX = 22;
  }

  private void setStepMode(int mode, boolean saveMode, int returnState)
  {
    this.allyCount = returnState;
    if (mode == 8) {
      this.saveSlotState = 80;
      return;
    }
    this.saveMode = saveMode;
    this.saveSlotState = 0;
  }

  private void initStatusMenu() {
    this.shopState = 0;
    this.statDef = 0;
    this.statDef = 1;
    this.shopState = 20;
    this.shopItemCount = buildMenuItems(this.statDef);
    this.rowCursor = 0;
    this.shopScroll = 0;
    this.labelScrollWait = 15;
    // Column 1 of GameData.entryTable is one-based, hence the minus one.
    layoutMenuItem(GameData.entryTable[this.listItemIds[0]][1] - 1);
    this.rowHeight = 20;
    this.shopRows = 6;
  }

  private void openPartyMenu(int mode, int partyMenuMode) {
    if (billing.getItemCount(208) > 0)
      player.itemSlots = 10;
    if (billing.getItemCount(209) > 0)
      player.armorSlotCount = 8;
    this.ringSlotCount = player.armorSlotCount;
    short[] stats = GameData.matchBuffer;
    int count = 0;
    // Non-negative member ids are packed to the front of activeMembers; count ends as the
    // number kept.
    for (int i = 0; i < this.ringSlotCount; ++i) {
      if (player.armorIds[i] >= 0) {
        player.activeMembers[count] = player.armorIds[i];
        this.ringLocked[count] = 0;
        if (this.cheatMode)
          player.flagCount = 99;
        if (GameData.debugMode)
          player.flagCount = 99;
        // matchBuffer holds three shorts per row, chosen by column 7 of entryTable: row 4
        // reads stats[12] and stats[13].
        this.ringEffectKind[count] = stats[GameData.entryTable[player.activeMembers[count]][7] * 3 + 0];
        this.ringCost[count] = stats[GameData.entryTable[player.activeMembers[count]][7] * 3 + 1] + player.levelBonus;
        // Members above the reachable level stay locked
        if (player.flagCount + billing.getItemCount(202) < this.ringCost[count])
          this.ringLocked[count] = 1;
        count++;
      }
    }
    this.ringSlotCount = count;
    if (mode == 8) {
      this.ringMenuState = 80;
      return;
    }
    // Screen offsets of the eight menu slots
    int[] offsetsX = { 0, 17, 17, 17, 0, -24, -24, -24 };
    int[] offsetsY = { -24, -24, 0, 25, 25, 25, 0, -24 };
    for (int i = 0; i < offsetsX.length; ++i) {
      this.ringSlideX[i] = offsetsX[i];
      this.ringSlideY[i] = offsetsY[i];
    }
    player.dropActive = true;
    this.ringMenuState = partyMenuMode;
  }

  private void initCredits() {
    // Image slots 1 to 9 are released; slot 0 stays.
    for (int i = 1; i < 10; ++i) {
      SpriteImageCache.clearImage(i);
    }
    this.stageIntroState = 0;
    animTimers[0] = nokia20.Renderer.width;
    animTimers[1] = 16;
  }

  private void initGameOver() {
    soundManager.play(3, 1);
    this.resultState = 0;
    animTimers[0] = 0;
  }

  private void startTextBox(int boxPosMode, int textId, int boxFlags) {
    this.menuCol = textId;
    this.transitionState = 0;
    this.transitionMode = boxPosMode;
    this.menuRow = boxFlags;
  }

  private void startPan(int panStepX, int panStepY, int panSteps) {
    this.focusActor = null;
    this.camSpeed = 0;
    this.panStepsLeft = panSteps;
    this.camStepX = panStepX;
    this.camStepY = panStepY;
    this.camTargetX = this.panStartX = this.camPosX * panStepX * panSteps;
    this.camTargetY = this.panStartY = this.camPosY * panStepY * panSteps;
  }

  // Pans the camera step by step, then follows the target actor if one is set
  private void updateCamera() {
    if (this.panStepsLeft > 0) {
      this.panStepsLeft--;
      this.camPosX += this.camStepX;
      this.camPosY += this.camStepY;
    } else {
      int stepX = this.camStepX;
      int stepY = this.camStepY;
      if (this.focusActor != null) {
        setActorTarget(this.focusActor, this.camFollowMode);
        int speed;
        if ((speed = this.camSpeed) <= 0)
          speed = this.cellWidth;
        // The camera moves at full speed only while a quarter of the gap is at least speed: a 40
        // gap gives 10, so speed 4 applies. Vertical uses speed - 2 and is skipped for targets
        // with flag 0x10000.
        if ((Math.abs(this.camPosX - this.camTargetX) >> 2) >= speed) {
          if (stepX < 0)
            stepX = -speed;
          else
            stepX = speed;
        }
        int speedY = speed - 2;
        if ((Math.abs(this.camPosY - this.camTargetY) >> 2) >= speedY && (this.focusActor.flags & 0x10000) == 0) {
          if (stepY < 0)
            stepY = -speedY;
          else
            stepY = speedY;
        }
      }
      this.camPosX += stepX;
      // Clamped so the camera never passes the target in its direction of travel.
      if (stepX < 0) {
        if (this.camPosX <= this.camTargetX)
          this.camPosX = this.camTargetX;
      } else if (this.camPosX >= this.camTargetX) {
        this.camPosX = this.camTargetX;
      }
      this.camPosY += stepY;
      if (stepY < 0) {
        if (this.camPosY <= this.camTargetY)
          this.camPosY = this.camTargetY;
      } else if (this.camPosY >= this.camTargetY) {
        this.camPosY = this.camTargetY;
      }
    }
    // Layers follow the camera only while their active counters are positive.
    if (this.frontLayerId > 0)
      frontLayer.scrollTo(this.camPosX, this.camPosY);
    if (this.cameraLayerId > 0)
      camera.scrollTo(this.camPosX, this.camPosY);
  }

  private void updateRankingInput() {
    switch (this.menuState) {
    case 14:
      if (dialogBox.isFinished()) {
        this.inputForm = new Form("\u8acb\u8f38\u5165\u533f\u7a31");
        this.nameField = new TextField("\u533f\u7a31", nickname, 12, TextField.ANY);
        this.confirmCommand = new Command("\u78ba\u5b9a", Command.OK, 1);
        this.exitCommand = new Command("\u96e2\u958b", Command.EXIT, 1);
        this.inputForm.append(this.nameField);
        this.inputForm.addCommand(this.confirmCommand);
        this.inputForm.addCommand(this.exitCommand);
        this.inputForm.setCommandListener(this);
        GameMidlet.display.setCurrent(this.inputForm);
        this.optionMax = 0;
        this.menuState = 50;
        return;
      }
      break;
    case 20:
      if (!resourceLoader.isKeyDown(63, 3) && !resourceLoader.isKeyDown(114, 3)) {
        if ((resourceLoader.isKeyDown(62, 3) || resourceLoader.isKeyDown(120, 3)) && this.rankMode == 2) {
          this.rankStats[0] = bestRecords[0];
          this.rankStats[1] = bestRecords[1];
          this.rankStats[2] = bestRecords[2];
          this.rankStats[3] = bestRecords[3];
        }
      } else if (this.rankMode == 2) {
        this.rankStats[0] = currentStage;
        this.rankStats[1] = player.playTime[0] + player.playTime[1] * 60 + player.playTime[2] * 60 * 60;
        this.rankStats[2] = player.killCount;
        this.rankStats[3] = player.maxCombo;
      }
      if (!resourceLoader.isKeyDown(61, 3) && !resourceLoader.isKeyDown(116, 3)) {
        if (resourceLoader.isKeyDown(60, 3) || resourceLoader.isKeyDown(118, 3)) {
          this.rankChoice = 1;
        }
      } else {
        this.rankChoice = 0;
      }
      // Without hasWapUrl, rankChoice is always 1, so confirming goes to state 80 and the upload
      // branch is not taken.
      if (!hasWapUrl) {
        this.rankChoice = 1;
      }
      if (resourceLoader.isPressed(117) || resourceLoader.isPressed(58) || resourceLoader.isPressed(59)) {
        if (this.rankChoice == 0) {
          if (nickname == null) {
            nickname = "";
          }
          if (nickname.equals("")) {
            // The box width is rounded down to a multiple of 12: 176 gives 168.
            dialogBox.show(GameData.caption, 0, 0, 0, 0, 0, nokia20.Renderer.width / 12 * 12, 144, 15000L, 70);
            this.menuState = 14;
            return;
          }
          if (countActiveSlots() <= 0) {
            String text = "%C2\u7121\u8cc7\u6599\u53ef\u4e0a\u50b3";
            dialogBox.show(text, 0, 0, 0, 0, 0, graphics.stringWidth(text) + 36, 48, 2500L, 70);
            this.menuState = 25;
            return;
          }
          // State 30 in updateRankingStep waits until this delay has stopped running.
          nokia20.Delay.start(2500);
          this.menuState = 30;
          break;
        }
        this.menuState = 80;
      }
      return;
    case 25:
      if (dialogBox.isFinished()) {
        this.menuState = 20;
        return;
      }
      break;
    case 40:
      if (resourceLoader.isActionPressed(5)) {
        this.menuState = 80;
        return;
      }
      break;
    case 70:
      // Counting down by 2 from 12 ignores input for six calls after an error.
      this.optionMax -= 2;
      if (this.optionMax <= 0) {
        this.optionMax = 0;
        if (resourceLoader.isActionPressed(5)) {
          this.menuState = 20;
        }
      }
      break;
    default:
      break;
    }
  }

  private boolean updateRankingStep() {
    switch (this.menuState) {
    case 0:
      this.menuState = 10;
      break;
    case 10:
      if (!hasWapUrl) {
        this.menuState = 15;
        break;
      }
      if (nickname == null) {
        nickname = "";
      }
      if (nickname.equals("")) {
        dialogBox.show(GameData.caption, 0, 0, 0, 0, 0, nokia20.Renderer.width / 12 * 12, 144, 15000L, 70);
        this.menuState = 14;
        break;
      }
      this.menuState = 15;
      break;
    case 15:
      this.menuState = 20;
      break;
    case 30:
      if (!nokia20.Delay.isRunning()) {
        String news;
        if ((news = billing.fetchNews()).length() > 0) {
          GameData.description = news;
          saveNews();
        }
        try {
          // A nonzero connect result records -12 and shows the error state without sending.
          if (rankClient.connect(new StringBuffer().append("").append(GameData.magicKey).toString(), nickname) != 0) {
            this.uploadResult = -12;
            this.optionMax = 12;
            this.menuState = 70;
            break;
          }
          String recordKey = new StringBuffer().append("").append(bestRecords[3]).toString();
          this.uploadResult = rankClient.request(recordKey, this.rankReply, 0);
          rankClient.close();
          if (this.uploadResult >= 0) {
            // Slot 4 of the reply becomes the stored record id and is saved at once.
            bestRecords[3] = this.rankReply[4];
            saveBestRecords();
            this.menuState = 40;
            break;
          }
          if (this.uploadResult == 0) {
            System.out.println("\u627e\u4e0d\u5230\u8cc7\u6599 !");
          } else {
            System.out.println("\u50b3\u9001\u904e\u7a0b\u767c\u751f\u932f\u8aa4!");
          }
          this.optionMax = 12;
          this.menuState = 70;
        } catch (Exception e1) {
          System.out.println(new StringBuffer().append("error:").append(e1).toString());
          // Any exception during the upload records -3.
          this.uploadResult = -3;
          this.optionMax = 12;
          this.menuState = 70;
        }
      }
      break;
    case 80:
    case 100:
      // States 80 and 100 drop the form and commands, save ids if a new best was set, and return
      // true to end the ranking screen.
      this.keyLock = true;
      this.inputForm = null;
      this.nameField = null;
      this.confirmCommand = null;
      this.exitCommand = null;
      if (this.newBestIndex >= 0) {
        saveBestRecords();
      }
      if (this.atTitle) {
        soundManager.play(0, 0);
      }
      return true;
    default:
      break;
    }
    return false;
  }

    private void paintOverlay() {
        int barStep = graphics.fontHeight + 2;
        drawBackground();
        // Only pages 11..79 draw anything after the background. Pages 11..14 and 25 draw
        // dialogBox instead (the nickname caption, the no-data box).
        if (menuState > 10 && menuState < 80) {
            if (menuState > 14 && menuState != 25) {
                if (menuState == 30) {
                    String[] dots = {".", "..", "...", "..."};
                    int cellW;
                    // The panel width is the screen width rounded down to a multiple of 12; at
                    // width 176 it is 14 cells of 12, 168 px, and boxLeft is 4.
                    int boxW = (cellW = Renderer.width / 12) * 12;
                    int boxLeft = Renderer.width - boxW >> 1;
                    int textY = Renderer.height - 72 >> 1;
                    DialogBox.drawFrame(boxLeft, textY, cellW, 6, 0, 16);
                    textY += 16;
                    // (frame & 7) >> 1 gives 0..3. Each dot count is held for two frames, and
                    // "..." is held for four, since the last two entries are equal.
                    String line = new StringBuffer().append("連線中").append(dots[(Ticker.ticks & 7) >> 1])
                            .toString();
                    graphics.drawBorderedString(line, boxLeft + (boxW - graphics.stringWidth("連線中") >> 1), textY, 16777215, Renderer.rgb(20, 0, 200));
                    return;
                }
                if (menuState == 70) {
                    // The panel is 14 - optionMax cells of 12 px wide, so it grows as optionMax falls.
                    // The failure text and error code (uploadResult) are drawn only once optionMax is
                    // 0 or less.
                    int panelX = Renderer.width - (14 - optionMax) * 12 >> 1;
                    int panelY = Renderer.height - 120 >> 1;
                    DialogBox.drawFrame(panelX, panelY, 14 - optionMax, 10, 0, 16);
                    panelX += 14;
                    panelY += 30;
                    if (optionMax <= 0) {
                        graphics.drawBorderedString("連線失敗!!", panelX, panelY, Renderer.rgb(255, 0, 0), 16777215);
                        int lineY = panelY + (barStep + 2);
                        String line = new StringBuffer().append("錯誤代碼:").append(uploadResult).toString();
                        graphics.drawText(line, panelX, lineY, Renderer.rgb(255, 0, 0));
                        graphics.drawText("請再嘗試上傳", panelX, lineY + (barStep + 2), 0);
                    }
                    return;
                }
                int panelX = Renderer.width - 168 >> 1;
                DialogBox.drawFrame(panelX, 86, 14, 10, 1, 16);
                Image titleImage = imageBank.getImage(212);
                graphics.drawImage(titleImage, Renderer.width - titleImage.getWidth() >> 1, 2);
                int labelX;
                DialogBox.drawFrame(labelX = (Renderer.width - 144 >> 1) + 24, 26, 12, 3, 2, 0);
                if (hasWapUrl) {
                    String line = new StringBuffer().append("").append(nickname).toString();
                    graphics.drawBorderedString(line, labelX + 8, 32, 0, 16777215);
                }
                for (int row = 1; row < 3; row++) {
                    drawProgressBar(92, 111 + 25 * row, 6);
                }
                imageBank.drawSpriteAt(5, 25, 47, 122, 0);
                imageBank.drawSpriteAt(5, 21, 47, 147, 0);
                drawNumberAligned(179, 124, bestRecords[3], 1, 2);
                drawNumberAligned(179, 149, optionValues[3], 0, 2);
                int footerY = Renderer.height - 20;
                if (menuState != 40 && hasWapUrl) {
                    imageBank.drawSpriteAt(5, 8, 16, footerY, 0);
                }
                imageBank.drawSpriteAt(5, 9, 198, footerY, 0);
                Image footerImage = imageBank.getImage(5);
                graphics.drawImage(footerImage, 21, 34);
                if (menuState != 40) {
                    // rankChoice 0 puts the bar at x 17 and 1 at x 199. Page 40 always uses 199 and
                    // hides the left footer sprite.
                    drawDualIcons(17 + 182 * rankChoice, footerY + 1, 40);
                    return;
                }
                drawDualIcons(199, footerY + 1, 40);
                return;
            }
            // Reached for pages 11..14 and 25.
            dialogBox.draw();
            return;
        }
    }

    private int pickUpItem(ActorData unit) {
        int slot;
        // A negative slot means nothing was picked up; the method then returns that negative slot
        // unchanged.
        if ((slot = findTopItem(unit)) >= 0) {
            if ((unit.stateFlags & 0x10) == 0) {
                unit.act.frame = 12 + (unit.facing & 1);
                unit.flagsHigh |= 0x40000000;
                actScript.execute(unit.act, unit);
            }
            // The type id is read before removeUnitAt(slot), which shifts later actors down one
            // place; reading it afterwards would pick up the next actor's data.
            short typeId = actors[slot].castRange;
            int effectIndex = GameData.entryTable[typeId][7];
            int flags = GameData.entryTable[typeId][0];
            // With bit 0x10 set on both the unit and the item, the item stays in the list and 0 is
            // returned.
            if ((unit.stateFlags & 0x10) != 0 && (flags & 0x10) != 0) {
                return 0;
            }
            removeUnitAt(slot);
            short opA = GameData.tripleTable[effectIndex][0];
            short opB = GameData.tripleTable[effectIndex][1];
            short opC = GameData.tripleTable[effectIndex][2];
            if ((flags & 0x10) != 0) {
                player.actor.flagsHigh |= 0x80000000;
                player.pendingEffect = effectIndex;
                player.pendingEffectValue = opC;
                return slot;
            }
            if ((flags & 4) == 0) {
                // The item list holds at most 128 ids; pickups beyond that are removed from the
                // field without being stored.
                if (player.storedItemCount < 128) {
                    player.storedItems[player.storedItemCount] = typeId;
                    player.storedItemCount++;
                }
                return slot;
            }
            if (opA == 0) {
                player.pickupCount++;
                if (player.pickupCount >= 99) {
                    player.pickupCount = 99;
                }
            } else if (opA == 1) {
                adjustMana(unit, opB);
                spawnSprite(unit, 142, 0, 10, unit.x, unit.y);
            } else if (opA == 2) {
                adjustHitPoints(unit, opB);
                unit.armorType += opC;
                unit.helmType = unit.armorType;
                spawnSprite(unit, 144, 0, 10, unit.x, unit.y);
            } else if (opA == 3) {
                // opC is multiplied by 15 to get the timer length; opC 4 gives 60.
                player.speedBonusTimer = (short) (opC * 15);
                player.speedBonus = (byte) opB;
                // The bit in stateFlags marks the bonus as applied, so a second pickup restarts the
                // timer but does not add the bonus again. Types 5 and 6 below follow the same rule
                // with bits 2 and 0x100.
                if ((unit.stateFlags & 8) == 0) {
                    unit.walkSpeed += player.speedBonus;
                }
                unit.stateFlags |= 8;
            } else if (opA == 4) {
                if ((unit.flagsHigh & 0x1000000) == 0) {
                    player.invincibleTimer = (short) (opC * 15);
                    unit.stateFlags |= 4;
                }
            } else if (opA == 5) {
                player.accessoryBonusTimer = (short) (opC * 15);
                player.accessoryBonus = (byte) opB;
                if ((unit.stateFlags & 2) == 0) {
                    unit.accessoryId += player.accessoryBonus;
                }
                unit.stateFlags |= 2;
            } else if (opA == 6) {
                player.healBonusTimer = (short) (opC * 15);
                player.healBonus = (byte) opB;
                if ((unit.stateFlags & 0x100) == 0) {
                    unit.healAmount += player.healBonus;
                }
                unit.stateFlags |= 0x100;
            } else if (opA == 7) {
                unit.accessoryId += opB;
            } else if (opA == 8) {
                unit.healAmount += opB;
            } else if (opA == 9) {
                // Gold is capped at 999999, but the popup still shows the full opB amount.
                player.money += opB;
                if (player.money > 999999) {
                    player.money = 999999;
                }
                unit.flagsHigh |= 0x2000000;
                player.goldPopupTimer = 20;
                player.goldPopupAmount = opB;
                player.iconOffsetY[0] = 0;
            } else if (opA == 10) {
                player.bonusCount++;
                player.bonusTotal++;
                spawnSprite(unit, 181, 5, 0, unit.x, unit.y);
            } else if (opA == 11) {
                adjustMana(unit, unit.fullHp);
                spawnSprite(unit, 142, 0, 10, unit.x, unit.y);
            } else if (opA == 12) {
                adjustMana(unit, opB);
                adjustHitPoints(unit, opC);
                spawnSprite(unit, 142, 1, 10, unit.x, unit.y);
            } else if (opA == 13) {
                unit.fullHp += opB;
            } else if (opA == 14) {
                unit.shopPrice += opB;
            }
        }
        return slot;
    }

    /**
     * True when at least 10 entries have any bit of flag set in column 1.
     */
    private static boolean countUnitsWithFlagAtLeast(int flag) {
        int count = 0;
        for (int idx = 0; idx < player.itemCount; idx++) {
            if ((player.items[idx][1] & flag) != 0) {
                count++;
            }
        }
        if (count >= 10) {
            return true;
        }
        return false;
    }

    private boolean advanceLevel(int mode) {
        // At most one level is gained per call; the leftover exp carries over, so callers repeat
        // the call to catch up on several levels.
        if (player.exp >= player.expToNext) {
            player.exp -= player.expToNext;
            player.level++;
            // On reaching maxLevel the level is clamped and false is returned before any stat
            // gains for that level are applied; the exp has already been deducted.
            if (player.level >= maxLevel) {
                player.level = (byte) maxLevel;
                return false;
            }
            short[] entry = GameData.readEntryRecord(resourceLoader, player.characterId, player.level);
            // The record stores the next threshold divided by 10; a stored 12 means 120 exp.
            player.expToNext = entry[0] * 10;
            player.actor.fullHp += entry[1];
            player.actor.accessoryId += entry[2];
            player.actor.shopPrice += entry[3];
            player.actor.armorType += entry[4];
            player.actor.stateFlags &= ResourceLoader.invert(32);
            player.attack += entry[5];
            // attack is capped at 10 and defense at 8 after each gain.
            if (player.attack > 10) {
                player.attack = 10;
            }
            player.defense += entry[6];
            if (player.defense > 8) {
                player.defense = 8;
            }
            if (mode == 1) {
                spawnSprite(player.actor, 181, 4, 0, player.actor.x, player.actor.y);
            }
        }
        return true;
    }

    public final void commandAction(Command command, Displayable displayable) {
        // Commands are handled only on page 50. confirmCommand stores the entered name and leaves
        // only if it is non-empty; exitCommand leaves without storing it.
        if (menuState == 50) {
            if (command == confirmCommand) {
                nickname = nameField.getString();
                if (!nickname.equals("")) {
                    saveNick();
                    GameMidlet.display.setCurrent(GameMidlet.gameScreen);
                    menuState = 20;
                }
                return;
            }
            if (command == exitCommand) {
                GameMidlet.display.setCurrent(GameMidlet.gameScreen);
                menuState = 20;
            }
        }
    }

    private int calcDamage(ActorData attacker, ActorData target) {
        int baseDamage = attacker.accessoryId + attacker.damageBonus[attacker.turnCount];
        int scaled;
        int bonusDamage;
        if ((scaled = attacker.comboStep) >= 3) {
            // From comboStep 3 up, damage is scaled to 120% plus 10% per step: base 50 at
            // comboStep 5 gives 50 * 140 / 100 = 70, with integer division.
            bonusDamage = baseDamage * (120 + (scaled - 3) * 10) / 100;
        } else {
            bonusDamage = baseDamage;
        }
        int withRandom = bonusDamage + randomInt(4);
        if ((attacker.flags & 1) != 0 && (attacker.stateFlags & 0x10) != 0) {
            // pairTable is indexed by rank - 1, so rank must be at least 1 when both bits are set.
            withRandom = withRandom * GameData.pairTable[attacker.turnOrder - 1][0] / 100;
        }
        int result;
        // Damage never drops below 1, however high the target's healAmount is.
        if ((result = withRandom - target.healAmount) <= 1) {
            result = 1;
        }
        return result;
    }

    private boolean stepState() {
        // State machine: 10 shrinks continueBoxShrink by 2 per step, 20 takes left/right/confirm input, and
        // 80 or 100 apply the choice. It returns true only on the step that applies it.
        switch (continueState) {
            case 0:
                continueState = 10;
                break;
            case 10:
                continueBoxShrink -= 2;
                if (continueBoxShrink <= 0) {
                    continueState = 15;
                }
                break;
            case 15:
                continueState = 20;
                break;
            case 20:
                if (isLeftPressed()) {
                    continueChoice = 0;
                }
                if (isRightPressed()) {
                    continueChoice = 1;
                }
                if (isSelectPressed()) {
                    continueState = 80;
                }
                break;
            case 80:
            case 100:
                continueState = 0;
                // continueChoice 0 restarts the current stage and counts a continue. continueChoice 1 clears
                // animations, images, effects and slots, then resets the state.
                if (continueChoice == 0) {
                    player.continueCount++;
                    loadMap(currentStage);
                    player.actor.mapId = player.mapId = player.startMapId;
                    resetPlayerStats();
                    initCredits();
                    gameState = 18;
                } else {
                    frontLayer.reset();
                    camera.reset();
                    imageBank.clearImages();
                    imageBank.clearFrames();
                    clearEffectList();
                    clearAfterimages();
                    clearSlots();
                    resetState(1);
                    gameState = 3000;
                }
                return true;
            default:
                break;
        }
        return false;
    }

    private void drawChoiceBox() {
        if (continueState < 20) {
            renderGame();
        }
        // The box is 8 - continueBoxShrink cells of 12 px, centred; with continueBoxShrink 4 it is 48 px wide. The
        // options are drawn only once continueBoxShrink has reached 0.
        int boxX = Renderer.width - (96 - continueBoxShrink * 12) >> 1;
        int boxY = Renderer.height - 72 >> 1;
        DialogBox.drawFrame(boxX, boxY, 8 - continueBoxShrink, 6, 0, 16);
        if (continueBoxShrink > 0) {
            return;
        }
        int innerX = boxX + 7;
        int innerY = boxY;
        Image frame = imageBank.getImage(152);
        graphics.drawImage(frame, innerX + 14, innerY + 7);
        if (continueChoice == 0) {
            imageBank.drawSpriteAt(2, 23, innerX + 18, innerY + 43, 0);
        } else {
            // The colour adjust is set before each filtered draw, so the unselected option is
            // drawn dimmed.
            SpriteImageCache.setColorAdjust(50, 50, 50);
            imageBank.drawSprite(2, 23, innerX + 18, innerY + 43, 0, 4, 0);
        }
        if (continueChoice == 1) {
            imageBank.drawSpriteAt(2, 24, innerX + 64, innerY + 43, 0);
            return;
        }
        SpriteImageCache.setColorAdjust(50, 50, 50);
        imageBank.drawSprite(2, 24, innerX + 64, innerY + 43, 0, 4, 0);
    }

    private static boolean convertPendingPoints() {
        // Pending points move into score in steps of 100 while more than 100 remain, then in steps
        // of 10, then the remainder. For example, 250 takes 100, 100, five steps of 10, and
        // finally a call that moves the remaining 0. The return value is true while a step was
        // made.
        if (player.pendingPoints > 0) {
            if (player.pendingPoints > 100) {
                player.points += 100;
                player.pendingPoints -= 100;
            } else if (player.pendingPoints >= 10) {
                player.points += 10;
                player.pendingPoints -= 10;
            } else {
                player.points += player.pendingPoints;
                if (player.points < 0) {
                    player.points = 0;
                }
                player.pendingPoints = 0;
            }
            return true;
        }
        return false;
    }

    // playTime: [3] frame ticks, [0] seconds, [1] minutes, [2] hours (capped at 99)
    private static void tickPlayTime() {
        // Play time only advances while gameState is 20.
        if (gameState != 20) {
            return;
        }
        // The clock freezes once it reaches 99 hours 59 minutes.
        if (player.playTime[2] >= 99 && player.playTime[1] >= 59) {
            return;
        }
        player.playTime[3]++;
        // Sixteen ticks (0..15) make one second.
        if (player.playTime[3] > 15) {
            player.playTime[3] = 0;
            player.playTime[0]++;
        }
        if (player.playTime[0] > 59) {
            player.playTime[0] = 0;
            player.playTime[1]++;
        }
        if (player.playTime[1] > 59) {
            player.playTime[1] = 0;
            player.playTime[2]++;
        }
        if (player.playTime[2] > 99) {
            player.playTime[2] = 99;
        }
    }

    private void clearSlots() {
        for (int idx = 0; idx < bossActors.length; idx++) {
            if (bossActors[idx] != null) {
                removeSlotById(bossActors[idx].rounds);
            }
        }
    }

    private static void resetTasksForUnit(ActorData unit, int key) {
        // Matching tasks are not removed; their time and speed are zeroed and the pool entries
        // stay in place.
        for (int idx = maxEffects - 1; idx >= 0; idx--) {
            if (effects[idx] != null && unit == effects[idx].owner && effects[idx].act.animId == key) {
                effects[idx].lifetime = 0;
                effects[idx].velX = 0;
                effects[idx].velY = 0;
            }
        }
    }

    private static void resetTasksByKey(int key, int value) {
        for (int idx = maxEffects - 1; idx >= 0; idx--) {
            if (effects[idx] != null && effects[idx].act.animId == key && effects[idx].act.frame == value) {
                effects[idx].lifetime = 0;
                effects[idx].velX = 0;
                effects[idx].velY = 0;
            }
        }
    }

    private static void removeQueueEntry(int index) {
        // Index 0 or any index outside 1..blockCount-1 empties the whole queue instead of
        // removing one entry.
        if (index > 0 && index < blockCount) {
            // The loop copies from idx + 1 up to blockCount + 1, so each block array needs at
            // least blockCount + 2 entries.
            for (int idx = index; idx <= blockCount; idx++) {
                blockMinX[idx] = blockMinX[idx + 1];
                blockMinY[idx] = blockMinY[idx + 1];
                blockMaxX[idx] = blockMaxX[idx + 1];
                blockMaxY[idx] = blockMaxY[idx + 1];
            }
            blockCount--;
            return;
        }
        blockCount = 0;
    }

    private void removeUnit(ActorData unit) {
        for (int idx = 0; idx < actorCount; idx++) {
            if (unit == actors[idx]) {
                removeUnitAt(idx);
                return;
            }
        }
    }

    /**
     * A negative index is ignored, so a not-found result can be passed straight in. The shift
     * reads actors[actorCount], so the array needs one spare slot past the last actor.
     */
    private void removeUnitAt(int index) {
        if (index >= 0) {
            for (int idx = index; idx < actorCount; idx++) {
                actors[idx] = actors[idx + 1];
            }
            actorCount--;
            releaseActor(actors[actorCount]);
            return;
        }
    }

    private void removeSlotById(int id) {
        if (bossActors == null) {
            return;
        }
        int idx;
        // Only the first slot with a matching id is cleared; if none matches, nothing changes.
        for (idx = 0; idx < bossActors.length && (bossActors[idx] == null || bossActors[idx].rounds != id); idx++) {
        }
        if (idx >= bossActors.length) {
            return;
        }
        bossActors[idx].damageLow = 0;
        // The same flag is cleared on both the slot actor and the hero before the slot is
        // released.
        bossActors[idx].flags &= ResourceLoader.invert(268435456);
        player.actor.flags &= ResourceLoader.invert(268435456);
        setActorTarget(player.actor, 1);
        startExit(1);
        // frontLayer and camera restart only when sceneType is 0.
        if (player.sceneType == 0) {
            frontLayer.start();
            camera.start();
        }
        bossActors[idx] = null;
    }

    public final void saveAndStop() {
        stopped = true;
        resourceLoader.openRecord("cfg", configData, configData.length);
        if (soundOn) {
            configData[0] = 1;
        } else {
            configData[0] = 0;
        }
        ResourceLoader.writeRecord(configData, configData.length);
        ResourceLoader.closeRecord();
        saveBestRecords();
        saveEndKey();
        soundManager.stop();
        threadStarted = false;
        suspended = false;
    }

    /**
     * suspended is set while paused and cleared on resume.
     */
    public final void pauseGame() {
        soundManager.stop();
        suspended = true;
    }

    public final void resumeGame() {
        suspended = false;
        resourceLoader.resume();
        // The first resume starts the thread. Later ones restart music by state: gameState 10
        // plays track 0, and 20 or more plays track 11.
        if (!threadStarted) {
            threadStarted = true;
            startThread();
            repaint();
            return;
        }
        if (gameState == 10) {
            soundManager.play(0, 0);
            return;
        }
        if (gameState >= 20) {
            soundManager.play(11, 0);
        }
    }

    /**
     * The bar is a 12 px start image, count middle images of 12 px drawn 1 px lower, then the end
     * image; count 6 places the end at x + 84.
     */
    private static void drawProgressBar(int x, int y, int count) {
        Image startImage = imageBank.getImage(11);
        graphics.drawImage(startImage, x, y);
        x += 12;
        Image middleImage = imageBank.getImage(12);
        int step = 0;
        int offset = 0;
        while (step < count) {
            graphics.drawImage(middleImage, x + offset, y + 1);
            step++;
            offset += 12;
        }
        Image endImage = imageBank.getImage(13);
        graphics.drawImage(endImage, x + offset, y);
    }

    private boolean updateIntro() {
        switch (introState) {
            case 0:
                // Waits until the scrolling text reports 0, then lets 16 more frames pass before
                // state 1.
                if (animTimers[0] == 0) {
                    animTimers[1]++;
                }
                if (animTimers[1] > 15) {
                    introState = 1;
                    animTimers[1] = 0;
                    animTimers[0] = 0;
                }
                break;
            case 1:
                animTimers[1]++;
                if (isSelectPressed()) {
                    introState = 2;
                }
                break;
            case 2:
                return true;
            case 10:
                if (fader.update()) {
                    introState = 0;
                }
                break;
            default:
                break;
        }
        return false;
    }

    private void drawIntro() {
        if (introState == 10) {
            fader.render();
            return;
        }
        graphics.fillRect(0, 0, Renderer.width, Renderer.height, 0);
        switch (introState) {
            case 0:
                animTimers[0] = graphics.drawSequence(GameData.subtitle, graphics.fontHeight, 0, introWrapWidth, 0, introTextHeight, (Renderer.width - introWrapWidth) / 2, introScrollY + Renderer.height, COLOR_GOLD, 1);
                // Any of these key presses makes the text scroll 9 px per frame instead of 1.
                if (!resourceLoader.isPressed(117) && !resourceLoader.isPressed(59) && !resourceLoader.isPressed(58) && !resourceLoader.isPressed(59)) {
                    introScrollY--;
                    return;
                }
                introScrollY -= 9;
                return;
            case 1:
                {
                    Image image = imageBank.getImage(198);
                    graphics.drawImage(image, Renderer.width - image.getWidth(), Renderer.height - image.getHeight());
                    break;
                }
            default:
                break;
        }
    }

    private void updateRowLimits() {
        // The row limit is indexed by cursorPos[0], which must be 0..3.
        int[] limits = {3, 4, 4, 3};
        cursorPos[1] = 0;
        scrollPos[1] = 0;
        int mode = cursorPos[0];
        rowLimit = limits[mode];
        if (mode != 0 && mode != 3) {
            if (mode == 1) {
                listSizes[1] = 10;
            } else if (mode == 2) {
                listSizes[1] = 8;
            }
        } else {
            listSizes[1] = 1;
        }
        // visibleRows is the smaller of the row count and the limit; mode 1 has 10 rows and limit
        // 4, so 4 rows show.
        if (listSizes[1] < rowLimit) {
            visibleRows = listSizes[1];
            return;
        }
        visibleRows = rowLimit;
    }

    private void initArrays() {
        listItemSlots = new int[99];
        listItemIds = new int[99];
        listPrices = new int[99];
        listFlags = new int[99];
    }

    /**
     * Applies only effect types 7, 8 and 13..22. Types 7, 8, 13 and 14 change the same stats as in
     * pickUpItem.
     */
    private static void applyEffect(int entryId) {
        ActorData unit;
        if ((unit = player.actor) == null) {
            return;
        }
        int effectIndex = GameData.entryTable[entryId][7];
        short opA = GameData.tripleTable[effectIndex][0];
        short opB = GameData.tripleTable[effectIndex][1];
        if (opA == 7) {
            unit.accessoryId += opB;
            return;
        }
        if (opA == 8) {
            unit.healAmount += opB;
            return;
        }
        if (opA == 13) {
            unit.fullHp += opB;
            return;
        }
        if (opA == 14) {
            unit.shopPrice += opB;
            return;
        }
        if (opA == 15) {
            player.eventState = -1;
            return;
        }
        if (opA == 16) {
            player.actor.walkSpeed += opB;
            return;
        }
        if (opA == 17) {
            // Types 17..19 raise the stat to 150% with integer division and set a flagsHigh bit;
            // accessoryId 25 becomes 37.
            player.actor.accessoryId = (short) (player.actor.accessoryId * 150 / 100);
            player.actor.flagsHigh |= 0x100000;
            return;
        }
        if (opA == 18) {
            player.actor.healAmount = (short) (player.actor.healAmount * 150 / 100);
            player.actor.flagsHigh |= 0x200000;
            return;
        }
        if (opA == 19) {
            player.actor.walkSpeed = (byte) (player.actor.walkSpeed * 150 / 100);
            player.actor.flagsHigh |= 0x400000;
            return;
        }
        if (opA == 20) {
            player.actor.flagsHigh |= 0x10000;
            return;
        }
        if (opA == 21) {
            player.actor.flagsHigh |= 0x4000000;
            return;
        }
        if (opA == 22) {
            player.actor.flagsHigh |= 0x8000000;
        }
    }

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
        switch (equipState) {
            case 0:
                equipState = 10;
                scrollPos[1] = cursorPos[1] = 0;
                break;
            case 10:
                if (isBackPressed()) {
                    return true;
                }
                if (isLeftPressed()) {
                    // Pressing left on the first tab leaves the menu rather than wrapping.
                    cursorPos[0]--;
                    if (cursorPos[0] < 0) {
                        cursorPos[0] = 0;
                        return true;
                    }
                }
                if (isRightPressed()) {
                    cursorPos[0]++;
                    if (cursorPos[0] > listSizes[0] - 1) {
                        cursorPos[0] = listSizes[0] - 1;
                    }
                }
                // The tab-change hook runs on any horizontal press, even one clamped at the last
                // tab.
                if (isLeftPressed() || isRightPressed()) {
                    updateRowLimits();
                }
                currentTab = cursorPos[0];
                if (isUpPressed()) {
                    // At the top row the list scrolls instead of the cursor moving; the clamp
                    // below then keeps the cursor at 0.
                    if (cursorPos[1] == 0 && scrollPos[1] > 0) {
                        scrollPos[1]--;
                    }
                    cursorPos[1]--;
                    if (cursorPos[1] < 0) {
                        cursorPos[1] = 0;
                    }
                }
                if (isDownPressed()) {
                    // The list scrolls only from the bottom row and only while rows remain below.
                    // With 10 entries and 6 visible rows, scroll stops at 4.
                    if (cursorPos[1] == visibleRows - 1 && scrollPos[1] < listSizes[1] - visibleRows) {
                        scrollPos[1]++;
                    }
                    cursorPos[1]++;
                    if (cursorPos[1] >= visibleRows) {
                        cursorPos[1] = visibleRows - 1;
                    }
                }
                if (isSelectPressed() && equipEnabled) {
                    // The chosen slot position is saved in cursor[2] and scroll[2]. The item list
                    // reuses cursor[1] and scroll[1], so this copy is what states 11 and 20 use
                    // and what is restored on return.
                    cursorPos[2] = cursorPos[1];
                    scrollPos[2] = scrollPos[1];
                    int slot = cursorPos[1] + scrollPos[1];
                    // Accessory and armour rows past the unlocked slot count are shown greyed and
                    // cannot be chosen.
                    if (currentTab == 1 && slot >= player.itemSlots || currentTab == 2 && slot >= player.armorSlotCount) {
                        break;
                    }
                    boolean occupied = false;
                    if (currentTab == 0) {
                        if (player.mountSlot >= 0) {
                            occupied = true;
                        }
                    } else if (currentTab == 1) {
                        if (player.weaponSlots[slot] >= 0) {
                            occupied = true;
                        }
                    } else if (currentTab == 2) {
                        if (player.armorSlots[slot] >= 0) {
                            occupied = true;
                        }
                    } else if (currentTab == 3 && player.specialSlotIndex >= 0) {
                        occupied = true;
                    }
                    // An empty category keeps the menu in the slot view.
                    if (collectItemsByFlags(tabItemFlags[currentTab]) == 0) {
                        break;
                    }
                    if (occupied) {
                        equipState = 11;
                    } else {
                        equipState = 12;
                    }
                    rowCursor = 0;
                }
                break;
            case 11:
                if (isUpPressed()) {
                    rowCursor = 0;
                }
                if (isDownPressed()) {
                    rowCursor = 1;
                }
                if (isLeftPressed() || isBackPressed()) {
                    equipState = 10;
                }
                if (!isSelectPressed()) {
                    break;
                }
                // Second choice takes the equipped item off; the first one opens the item list below
                if (rowCursor == 1) {
                    if (currentTab == 0) {
                        if (player.mountSlot >= 0) {
                            removeItemEffect(player.mountId);
                            player.items[player.mountSlot][1] &= ~0x100000;
                            player.mountSlot = -1;
                            player.mountId = -1;
                        }
                    } else if (currentTab == 1) {
                        int slot = cursorPos[2] + scrollPos[2];
                        if (player.weaponSlots[slot] >= 0) {
                            removeItemEffect(player.weaponIds[slot]);
                            // 0xfeffffff is ~0x1000000; it clears the accessory bit that state 20
                            // sets.
                            player.items[player.weaponSlots[slot]][1] &= 0xfeffffff;
                            player.weaponSlots[slot] = -1;
                            player.weaponIds[slot] = -1;
                        }
                    } else if (currentTab == 2) {
                        int slot = cursorPos[2] + scrollPos[2];
                        if (player.armorSlots[slot] >= 0) {
                            removeItemEffect(player.armorIds[slot]);
                            player.items[player.armorSlots[slot]][1] &= ~0x200000;
                            player.armorSlots[slot] = -1;
                            player.armorIds[slot] = -1;
                        }
                    } else if (currentTab == 3 && player.specialSlotIndex >= 0) {
                        removeItemEffect(player.specialSlotItem);
                        player.items[player.specialSlotIndex][1] &= ~0x400000;
                        player.specialSlotIndex = -1;
                        player.specialSlotItem = -1;
                    }
                    equipState = 10;
                    break;
                }
            case 12:
                {
                    int count;
                    if ((count = collectItemsByFlags(tabItemFlags[currentTab])) != 0) {
                        listSizes[1] = count;
                        scrollPos[1] = cursorPos[1] = 0;
                        // The first entry's info is shown as soon as the list opens.
                        layoutMenuItem(GameData.entryTable[listItemIds[0]][1] - 1);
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
                if (updatePayment()) {
                    if (purchaseOk) {
                        // Progress values 208 and 209 raise the accessory slots to 10 and the
                        // armour slots to 8.
                        if (billing.getItemCount(208) > 0) {
                            player.itemSlots = 10;
                        }
                        if (billing.getItemCount(209) > 0) {
                            player.armorSlotCount = 8;
                        }
                    }
                    equipState = 10;
                }
                break;
            case 20:
                {
                    if (isUpPressed()) {
                        if (cursorPos[1] == 0 && scrollPos[1] > 0) {
                            scrollPos[1]--;
                        }
                        cursorPos[1]--;
                        if (cursorPos[1] < 0) {
                            cursorPos[1] = 0;
                        }
                    }
                    if (isDownPressed()) {
                        if (cursorPos[1] == visibleRows - 1 && scrollPos[1] < listSizes[1] - visibleRows) {
                            scrollPos[1]++;
                        }
                        cursorPos[1]++;
                        if (cursorPos[1] >= visibleRows) {
                            cursorPos[1] = visibleRows - 1;
                        }
                    }
                    int index = cursorPos[1] + scrollPos[1];
                    if (isUpPressed() || isDownPressed()) {
                        labelScrollWait = 15;
                        layoutMenuItem(GameData.entryTable[listItemIds[index]][1] - 1);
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
                            if (player.mountSlot >= 0) {
                                removeItemEffect(player.mountId);
                                player.items[player.mountSlot][1] &= ~0x100000;
                                player.mountSlot = -1;
                                player.mountId = -1;
                            }
                            player.items[listItemSlots[index]][1] |= 0x100000;
                            applyEffect(listItemIds[index]);
                            listFlags[index] |= 2;
                            player.mountSlot = listItemSlots[index];
                            player.mountId = listItemIds[index];
                            collectItemsByFlags(1);
                        } else if (currentTab == 1) {
                            int slot = cursorPos[2] + scrollPos[2];
                            if (player.weaponSlots[slot] >= 0) {
                                removeItemEffect(player.weaponIds[slot]);
                                player.items[player.weaponSlots[slot]][1] &= 0xfeffffff;
                                player.weaponSlots[slot] = -1;
                                player.weaponIds[slot] = -1;
                            }
                            player.items[listItemSlots[index]][1] |= 0x1000000;
                            listFlags[index] |= 2;
                            applyEffect(listItemIds[index]);
                            player.weaponSlots[slot] = listItemSlots[index];
                            player.weaponIds[slot] = listItemIds[index];
                            collectItemsByFlags(8);
                        } else if (currentTab == 2) {
                            int slot = cursorPos[2] + scrollPos[2];
                            if (player.armorSlots[slot] >= 0) {
                                removeItemEffect(player.armorIds[slot]);
                                player.items[player.armorSlots[slot]][1] &= ~0x200000;
                                player.armorSlots[slot] = -1;
                                player.armorIds[slot] = -1;
                            }
                            player.items[listItemSlots[index]][1] |= 0x200000;
                            listFlags[index] |= 2;
                            player.armorSlots[slot] = listItemSlots[index];
                            player.armorIds[slot] = listItemIds[index];
                            collectItemsByFlags(2);
                        } else if (currentTab == 3) {
                            if (player.specialSlotIndex >= 0) {
                                removeItemEffect(player.specialSlotItem);
                                player.items[player.specialSlotIndex][1] &= ~0x400000;
                                player.specialSlotIndex = -1;
                                player.specialSlotItem = -1;
                            }
                            player.items[listItemSlots[index]][1] |= 0x400000;
                            applyEffect(listItemIds[index]);
                            listFlags[index] |= 2;
                            player.specialSlotIndex = listItemSlots[index];
                            player.specialSlotItem = listItemIds[index];
                            collectItemsByFlags(32);
                        }
                    }
                    // Back or left returns to the slot view and restores the slot position saved
                    // on entry.
                    if (!isBackPressed() && !isLeftPressed()) {
                        break;
                    }
                    equipState = 10;
                    updateRowLimits();
                    cursorPos[1] = cursorPos[2];
                    scrollPos[1] = scrollPos[2];
                    break;
                }
            case 30:
                if (isLeftPressed() || isRightPressed()) {
                    // Toggles cursor[2] between 0 and 1, where 1 means cancel.
                    cursorPos[2]++;
                    cursorPos[2] &= 1;
                }
                if (isBackPressed()) {
                    equipState = 20;
                }
                if (isSelectPressed()) {
                    equipState = 20;
                    if (cursorPos[2] == 1) {
                        break;
                    }
                    int index = cursorPos[1] + scrollPos[1];
                    // Gold is taken only when addItem reports success (a non-negative result). The
                    // shop list is then recounted and reset to the top.
                    if (addInventoryItem(listItemIds[index], 1) >= 0) {
                        player.money -= listPrices[index];
                        listSizes[1] = buildMenuItems(bossPhase);
                        scrollPos[1] = cursorPos[1] = 0;
                        rowHeight = 20;
                        visibleRows = 6;
                    }
                }
                break;
            case 40:
                if (isLeftPressed() || isRightPressed()) {
                    cursorPos[2]++;
                    cursorPos[2] &= 1;
                }
                if (isBackPressed()) {
                    equipState = 10;
                }
                if (isSelectPressed()) {
                    equipState = 10;
                    // Only choice 0 confirms leaving and goes on to unload.
                    if (cursorPos[2] == 0) {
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
        if (player.actor == null) {
            return;
        }
        if (equipState < 10) {
            return;
        }
        drawBackground();
        // States 10 to 19 and 40 and up draw the slot view. States 20 to 39 draw the item list
        // below.
        if (equipState < 20 || equipState >= 40) {
            drawPartyPanel(35, 43);
            DialogBox.drawFrame(35, 151, 14, 8, 0, 15);
            if (currentTab == 0) {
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
            } else if (currentTab == 3) {
                drawNumber(61, 173, 1, 1, 2);
                if (player.specialSlotIndex >= 0) {
                    int item = player.specialSlotItem;
                    imageBank.drawSpriteAt(GameData.entryTable[item][3], GameData.entryTable[item][4], 61, 173, 0);
                }
                drawProgressBar(51, 187, 9);
            } else if (currentTab == 1) {
                // Highlight bar for the cursor row: an 18 px pitch starting at y 171, so row 2
                // starts at 207.
                int highlightY = cursorPos[1] * 18 + 173 - 2;
                graphics.fillArea(41, highlightY, 197, highlightY + 18, nokia20.Renderer.rgb(232, 107, 207));
                // Four slot rows are shown, offset by the scroll position.
                for (int row = 0; row < 4; row++) {
                    int slot = row + scrollPos[1];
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
            } else if (currentTab == 2) {
                int highlightY = cursorPos[1] * 18 + 173 - 2;
                graphics.fillArea(41, highlightY, 197, highlightY + 18, nokia20.Renderer.rgb(232, 107, 207));
                for (int row = 0; row < 4; row++) {
                    int slot = row + scrollPos[1];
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
            if (listSizes[1] >= rowLimit && scrollPos[1] < listSizes[1] - visibleRows) {
                graphics.drawImage(downArrow, 185, 237);
            }
            Image upArrow = imageBank.getImage(8);
            if (scrollPos[1] > 0 && scrollPos[1] <= listSizes[1]) {
                graphics.drawImage(upArrow, 185, 163);
            }
            // tabIcons row 0 is used when equipping is enabled and row 1 when it is not.
            int iconSet = 1;
            if (equipEnabled) {
                iconSet = 0;
            }
            for (int tab = 0; tab < listSizes[0]; tab++) {
                if (currentTab == tab) {
                    imageBank.drawSpriteAt(2, tabIcons[iconSet][tab], 51 + tab * 34, 156, 0);
                } else {
                    // The colour shift is set right before each dimmed draw of an unselected tab.
                    SpriteImageCache.setColorAdjust(50, 50, 50);
                    imageBank.drawSprite(2, tabIcons[iconSet][tab], 51 + tab * 34, 156, 0, 4, 0);
                }
            }
            if (equipState == 11) {
                int x = nokia20.Renderer.width - 50;
                int y = nokia20.Renderer.height / 2;
                DialogBox.drawFrame(x, y, 4, 4, 0, 15);
                Image prompt = imageBank.getImage(354);
                x += 12;
                y += 8;
                graphics.drawImage(prompt, x, y);
                y += 2;
                drawArrow(x - 8, y + 18 * rowCursor, 3);
                return;
            }
            if (equipState == 15) {
                drawPayment();
                return;
            }
        }
        if (equipState >= 20 && equipState < 40) {
            DialogBox.drawFrame(35, 43, 14, 14, 0, 15);
            drawProgressBar(68, 61, 9);
            int cursorRow = cursorPos[1];
            int rows;
            // rows is the smaller of the entry count and visibleRows.
            if ((rows = listSizes[1]) > visibleRows) {
                rows = visibleRows;
            }
            int highlightY = cursorRow * rowHeight + 71 - 2;
            graphics.fillArea(41, highlightY, 197, highlightY + 18, nokia20.Renderer.rgb(232, 107, 207));
            // With no weapon equipped the reference is 0, so every weapon with positive attack
            // shows as higher.
            short equippedAttack = 0;
            if (player.mountId >= 0) {
                equippedAttack = GameData.tripleTable[GameData.entryTable[player.mountId][7]][1];
            }
            for (int row = 0; row < rows; row++) {
                int index = row + scrollPos[1];
                int item = listItemIds[index];
                // Flag bit 1 draws the entry red-tinted. Flag bit 2 (below) adds the equipped
                // marker.
                if ((listFlags[index] & 1) != 0) {
                    SpriteImageCache.setColorAdjust(10, -160, -160);
                    imageBank.drawSprite(GameData.entryTable[item][3], GameData.entryTable[item][4], 53, 71 + row * rowHeight, 0, 1, 0);
                } else {
                    imageBank.drawSpriteAt(GameData.entryTable[item][3], GameData.entryTable[item][4], 53, 71 + row * rowHeight, 0);
                }
                if ((listFlags[index] & 2) != 0) {
                    Image image = imageBank.getImage(7);
                    graphics.drawImage(image, 53, 75 + row * rowHeight);
                }
                if (currentTab == 0) {
                    short attack;
                    // Compare against the equipped weapon
                    if ((attack = GameData.tripleTable[GameData.entryTable[item][7]][1]) > equippedAttack) {
                        Image image = imageBank.getImage(142);
                        graphics.drawFrame(image, 10, 10, 12, 156, 73 + row * rowHeight);
                        drawNumber(187, 73 + row * rowHeight, attack, 4, 2);
                    } else if (attack < equippedAttack) {
                        Image image = imageBank.getImage(143);
                        graphics.drawFrame(image, 11, 10, 12, 156, 73 + row * rowHeight);
                        drawNumber(187, 73 + row * rowHeight, attack, 5, 2);
                    } else {
                        drawNumber(187, 73 + row * rowHeight, attack, 0, 2);
                    }
                } else if (currentTab == 2) {
                    Image image = imageBank.getImage(28);
                    graphics.drawImage(image, 151, 65 + row * rowHeight);
                    drawNumber(189, 71 + row * rowHeight, GameData.tripleTable[GameData.entryTable[item][7]][1], 0, 2);
                }
            }
            // blink is bit 1 of tick, so it flips every 2 ticks. The up arrow uses the opposite
            // phase, and both hold still in the buy confirm.
            int blink = (frameTick & 2) >> 1;
            if (equipState == 30) {
                blink = 0;
            }
            Image downArrow = imageBank.getImage(6);
            if (listSizes[1] >= 6 && scrollPos[1] < listSizes[1] - visibleRows) {
                graphics.drawImage(downArrow, 193, 173 + blink);
            }
            Image upArrow = imageBank.getImage(8);
            if (scrollPos[1] > 0 && scrollPos[1] <= listSizes[1] - visibleRows) {
                graphics.drawImage(upArrow, 193, 71 + (blink + 1 & 1));
            }
            if (currentTab == 0) {
                Image title = imageBank.getImage(166);
                graphics.drawImage(title, 45, 41);
            } else if (currentTab == 1) {
                Image title = imageBank.getImage(160);
                graphics.drawImage(title, 45, 41);
            } else if (currentTab == 2) {
                Image title = imageBank.getImage(159);
                graphics.drawImage(title, 45, 41);
            } else if (currentTab == 3) {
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
        switchBits[flag >> 3] &= 255 - bitMasks[flag & 7];
    }

    private static void setFlag(int flag) {
        switchBits[flag >> 3] |= bitMasks[flag & 7];
    }

    private static void unloadResources(boolean includeBanks) {
        // Resource banks are released only on request; images and frames are always cleared.
        if (includeBanks) {
            frontLayer.reset();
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
        actor.act = null;
    }

    private void loadMap(int entry) {
        // A negative entry leaves the current map loaded.
        if (entry < 0) {
            return;
        }
        // GameData.frameTable[entry][0] gives the map id, and that id indexes the same table again for the map's
        // own row.
        short map = GameData.frameTable[entry][0];
        fleeDelay = 0;
        frontLayerId = GameData.frameTable[map][2];
        cameraLayerId = GameData.frameTable[map][3];
        backdropMap = map;
        // The old map's images are dropped before the new map loads. Any exception from the pause
        // is ignored.
        imageBank.clearImages();
        imageBank.clearFrames();
        try {
            System.gc();
            Thread.sleep(50L);
        } catch (Exception ignored) {}
        isBusy = false;
        saveMode = false;
        mapFlags = 0;
        currentStage = map;
        mapFlags = nokia20.ResourceLoader.invert(GameData.frameTable[map][11]);
        // Map flag 8 places twelve markers from one anchor layout chosen by randomInt(3). The
        // first six sit 16 px up and left of each anchor, the last six 64 right and 104 down.
        // Anchor (100, 50) gives (84, 34) and (164, 154).
        if ((mapFlags & 8) != 0) {
            int layout = randomInt(3);
            for (int k = 0; k < 6; k++) {
                starX[k] = panelOffsets[layout][k] - 16;
                starY[k] = panelRows[layout][k] - 16;
                starX[k + 6] = panelOffsets[layout][k] + 64;
                starY[k + 6] = panelRows[layout][k] + 104;
            }
        }
        // startStage comes first: on a fresh game it drops the hero and sets the start level that
        // loadStage reads when it loads the layers, actors and hero. loadRegionBoxes needs the
        // tile size loadStage sets.
        startStage(map);
        loadStage(map);
        loadRegionBoxes(map);
        loadAiData();
        updateCamera();
        startMap();
    }

    private void startMap() {
        // Nothing is left to start here: loadStage has placed the hero and the camera, and the
        // callers start the stage intro (state 18) through initCredits.
    }

    private boolean updateNotice() {
        // Notice sequence: 0 set up, 10 wait until convertPendingPoints returns false, then start a
        // 5000 ms Delay, 20 wait for it to end, 100 release the image and report done. State 80
        // skips straight to 100.
        switch (blinkTimer) {
            case 0:
                shopScroll = 2;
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
        return resourceLoader.isPressed(115);
    }

    private static boolean isDownPressed() {
        // Held checks with keyRepeatDelay, so holding a direction repeats the step.
        if (!resourceLoader.isKeyDown(62, keyRepeatDelay) && !resourceLoader.isKeyDown(120, keyRepeatDelay)) {
            return false;
        }
        return true;
    }

    private static boolean isSelectPressed() {
        if (!resourceLoader.isPressed(117) && !resourceLoader.isPressed(59) && !resourceLoader.isPressed(58) && !resourceLoader.isPressed(59)) {
            return false;
        }
        return true;
    }

    private static boolean isLeftPressed() {
        if (!resourceLoader.isKeyDown(61, keyRepeatDelay) && !resourceLoader.isKeyDown(116, keyRepeatDelay)) {
            return false;
        }
        return true;
    }

    private static boolean isRightPressed() {
        if (!resourceLoader.isKeyDown(60, keyRepeatDelay) && !resourceLoader.isKeyDown(118, keyRepeatDelay)) {
            return false;
        }
        return true;
    }

    private static boolean isUpPressed() {
        if (!resourceLoader.isKeyDown(63, keyRepeatDelay) && !resourceLoader.isKeyDown(114, keyRepeatDelay)) {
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
        int index = effectCount - 1;
        ActorStats attack;
        // Newest active attack whose box overlaps the actor
        while (true) {
            if (index < 0) {
                return -1;
            }
            if (((attack = effects[index]).effectFlags & 2) != 0 && (attack.owner != null ? (attack.owner.flags & mask) == 0 : (actor.flags & 1) != 0)
                    && overlapsRect(attack.x + attack.boxLeft, attack.y + attack.boxTop, attack.x + attack.boxRight, attack.y + attack.boxBottom, actor)) {
                break;
            }
            index--;
        }
        // Attack flag 4 halts the attack on contact and spawns an effect. The actor takes action
        // 22 unless it has flag 0x100.
        if ((attack.effectFlags & 4) != 0) {
            attack.effectFlags &= nokia20.ResourceLoader.invert(6);
            attack.velX = 0;
            attack.velY = 0;
            if ((actor.flags & 0x100) == 0) {
                actor.startX = 22;
            }
            spawnSparks(attack.owner, attack.x, attack.y, 4, 3, attack.kind);
        }
        // Attack flag 0x20 sets action 22 unless the actor has flag 0x100 or status bit 0x4000000.
        if ((attack.effectFlags & 0x20) != 0 && (actor.flags & 0x100) == 0 && (actor.flagsHigh & 0x4000000) == 0) {
            actor.startX = 22;
        }
        // The index is returned even when neither flag 4 nor 0x20 applied.
        return index;
    }

    /**
     * bit >> 3 selects the byte and bit & 7 the mask, so bit 13 reads byte 1 with bitMasks[5].
     */
    private static boolean testBit(int bit) {
        if ((switchBits[bit >> 3] & bitMasks[bit & 7]) == 0) {
            return false;
        }
        return true;
    }

    // "%C" is followed by a two-digit color index; index 6 is used when no tag is present.
    private static int[] parseTagColors(String text) {
        int tagPos = text.indexOf("%C");
        int[] colors = {0, 0};
        int colorIndex;
        if (tagPos >= 0) {
            colorIndex = Integer.parseInt(text.substring(tagPos + 2, tagPos + 4));
        } else {
            colorIndex = 6;
        }
        colors[0] = DialogBox.textColors[colorIndex];
        colors[1] = DialogBox.outlineColors[colorIndex];
        return colors;
    }

    /**
     * Drops only the text before the first tag and keeps the tag itself, so "ab%C03cd" becomes
     * "%C03cd".
     */
    private static String stripLeadingTag(String text) {
        int tagPos;
        if ((tagPos = text.indexOf("%C")) >= 0) {
            text = text.substring(tagPos, text.length());
        }
        return text;
    }

    /**
     * "Sword%NLong" gives {"Sword", "Long"}. Without the marker the result is {text, ""}.
     */
    private static String[] splitAtNameMarker(String text) {
        int markerPos = text.indexOf("%N");
        String[] parts = {"", ""};
        if (markerPos >= 0) {
            parts[0] = text.substring(0, markerPos);
            parts[1] = text.substring(markerPos + 2, text.length());
        } else {
            parts[0] = text;
        }
        return parts;
    }

    private void layoutMenuItem(int index) {
        this.tipText = "";
        this.titleText = "";
        String[] parts = splitAtNameMarker(GameData.labels[index]);
        this.tipText = parts[0];
        this.titleText = parts[1];
        // The width follows the subtitle when there is one, plus 12 pixels of padding.
        if (this.titleText.length() > 0) {
            this.labelScrollWidth = graphics.stringWidth(stripLeadingTag(this.titleText));
        } else {
            this.labelScrollWidth = graphics.stringWidth(stripLeadingTag(this.tipText));
        }
        this.labelScrollWidth += 12;
        this.labelScrollX = 12;
        this.labelScrollWait = 15;
    }

    /**
     * Scans from the highest index, so the last actor added wins. Only actors with bit 0x40 whose
     * vertical range and box both overlap the probe count. Returns -1 when none match.
     */
    private int findTopHit(ActorData probe) {
        for (int i = actorCount - 1; i >= 0; i--) {
            ActorData other;
            if (((other = actors[i]).flags & 0x40) != 0 && this.overlapsVerticallyWith(probe, other) && overlaps(probe, other)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Fills the parallel lists listItemSlots, listItemIds, listPrices and listFlags. Item columns
     * are id at 0, flags at 1 and cost at 3. Any bit of 0x1700000 adds flag 2 and increments
     * equippedCount.
     */
    private int collectItemsByFlags(int flags) {
        this.listCount = 0;
        this.equippedCount = 0;
        for (int i = 0; i < player.itemCount; i++) {
            if ((flags & player.items[i][1]) != 0) {
                this.listItemSlots[this.listCount] = i;
                this.listFlags[this.listCount] = 0;
                this.listItemIds[this.listCount] = player.items[i][0];
                this.listPrices[this.listCount] = player.items[i][3];
                if ((player.items[i][1] & 0x1700000) != 0) {
                    this.listFlags[this.listCount] |= 2;
                    this.equippedCount++;
                }
                this.listCount++;
            }
        }
        return this.listCount;
    }

    private int findTopItem(ActorData probe) {
        for (int i = actorCount - 1; i >= 0; i--) {
            ActorData other;
            if (((other = actors[i]).flags & 8) != 0 && this.overlapsVerticallyWith(probe, other) && overlaps(probe, other)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Skips items with any bit of 0x1300000. equippedCount always stays 0 here.
     */
    private int collectPlainItems(int flags) {
        this.listCount = 0;
        this.equippedCount = 0;
        for (int i = 0; i < player.itemCount; i++) {
            if ((flags & player.items[i][1]) != 0 && (player.items[i][1] & 0x1300000) == 0) {
                this.listItemSlots[this.listCount] = i;
                this.listFlags[this.listCount] = 0;
                this.listItemIds[this.listCount] = player.items[i][0];
                this.listPrices[this.listCount] = player.items[i][3];
                this.listCount++;
            }
        }
        return this.listCount;
    }

    /**
     * Only listItemIds and listFlags are refreshed. listPrices and listItemSlots keep the values
     * from the last fill.
     */
    private int collectAllItems() {
        this.listCount = player.storedItemCount;
        this.equippedCount = 0;
        for (int i = 0; i < player.storedItemCount; i++) {
            this.listFlags[i] = 0;
            this.listItemIds[i] = player.storedItems[i];
        }
        return this.listCount;
    }

    /**
     * Both edges are inclusive here, unlike the strict tests in overlaps. Later boxes take
     * priority, box[4] is the result, and -1 means no box.
     */
    private static int findRegionId(int x, int y) {
        for (int i = regionCount - 1; i >= 0; i--) {
            int[] box = regionBoxes[i];
            if (x >= box[0] && x <= box[2] && y >= box[1] && y <= box[3]) {
                return box[4];
            }
        }
        return -1;
    }

    /**
     * The frontLayer is used only when frontLayerId > 0 and it returns a positive value.
     * Otherwise camera is used when cameraLayerId > 0. When neither applies, frontLayer's non-positive result
     * or 0 is returned.
     */
    private int getLayerValue(int x, int y) {
        int value = 0;
        if (this.frontLayerId > 0 && (value = frontLayer.valueAt(x, y)) > 0) {
            return value;
        }
        if (this.cameraLayerId > 0) {
            value = camera.valueAt(x, y);
        }
        return value;
    }

    // Records are 15 bytes, each preceded by a 2-byte id; 32767 ends the list.
    private static void loadRecordInto(int recordId, int key, byte[] dest) {
        // The start position is the unsigned low byte of a short read from an index table at
        // recordId * 2. Each step covers the 2-byte id plus 15 data bytes, a stride of 17.
        for (int pos = nokia20.ResourceLoader.unsignedByte(nokia20.ResourceLoader.readShort(mapRecords, recordId * 2)); pos < mapRecords.length; pos += 15) {
            short id = nokia20.ResourceLoader.readShort(mapRecords, pos);
            pos += 2;
            if (id == 32767) {
                return;
            }
            // The key is the first data byte. Every match is copied, so the last matching record
            // wins, and dest is left untouched when none matches.
            if (key == nokia20.ResourceLoader.unsignedByte(mapRecords[pos])) {
                System.arraycopy(mapRecords, pos, dest, 0, 15);
            }
        }
    }

    /**
     * Drops the first tag and everything before it, so "ab%C03cd" becomes "cd".
     */
    private static String stripColorTag(String text) {
        int tagPos;
        if ((tagPos = text.indexOf("%C")) >= 0) {
            text = text.substring(tagPos + 4, text.length());
        }
        return text;
    }

    private static ActorData findObjectById(int id) {
        for (int i = actorCount - 1; i >= 0; i--) {
            if (actors[i].actorId == id) {
                return actors[i];
            }
        }
        return null;
    }

    /**
     * Returns the number of entries kept. listCount keeps the raw count from readShopItems, which
     * can be larger.
     */
    private int buildMenuItems(int kind) {
        int flag1Count = 0;
        int flag8Count = 0;
        int flag2Count = 0;
        int flag20Count = 0;
        int[][] entries = new int[99][3];
        // An owned item counts toward only the first category bit it has, tested in the order 1,
        // 8, 2, 0x20.
        for (int j = 0; j < player.itemCount; j++) {
            if ((player.items[j][1] & 1) != 0) {
                flag1Count++;
            } else if ((player.items[j][1] & 8) != 0) {
                flag8Count++;
            } else if ((player.items[j][1] & 2) != 0) {
                flag2Count++;
            } else if ((player.items[j][1] & 0x20) != 0) {
                flag20Count++;
            }
        }
        this.listCount = gameConfig.readShopItems(kind, entries);
        int written = 0;
        for (int entry = 0; entry < this.listCount; entry++) {
            this.listItemIds[written] = entries[entry][0];
            // Entry layout is id, price, kind. Kind 2 uses the listed price and flag 4. Kind 1
            // costs 1 and gets flag 2. Any other kind is priced from entryTable.
            if (entries[entry][2] == 2) {
                this.listPrices[written] = entries[entry][1];
                this.listFlags[written] = 4;
                written++;
            } else {
                if (entries[entry][2] != 1) {
                    this.listPrices[written] = GameData.entryTable[this.listItemIds[written]][2];
                    this.listFlags[written] = 0;
                    for (int k = 0; k < player.itemCount; k++) {
                        if (this.listItemIds[written] == player.items[k][0]) {
                            this.listFlags[written] = 1;
                            break;
                        }
                    }
                    if ((GameData.entryTable[this.listItemIds[written]][0] & 1) != 0) {
                        // A category with 10 or more owned items blocks buying more of that
                        // category.
                        if (flag1Count >= 10) {
                            this.listFlags[written] |= 1;
                        }
                    } else if ((GameData.entryTable[this.listItemIds[written]][0] & 8) != 0) {
                        if (flag8Count >= 10) {
                            this.listFlags[written] |= 1;
                        }
                    } else if ((GameData.entryTable[this.listItemIds[written]][0] & 2) != 0) {
                        if (flag2Count >= 10) {
                            this.listFlags[written] |= 1;
                        }
                    } else if ((GameData.entryTable[this.listItemIds[written]][0] & 0x20) != 0 && flag20Count >= 10) {
                        this.listFlags[written] |= 1;
                    }
                    // Points are added to gold for the affordability check; flag 8 marks an entry
                    // that cannot be paid for.
                    if (player.money + billing.points < this.listPrices[written]) {
                        this.listFlags[written] |= 8;
                    }
                    // Entries with flag 1 are dropped: written stays put and the next entry
                    // overwrites this slot.
                    if ((this.listFlags[written] & 1) == 0) {
                        written++;
                    }
                    continue;
                }
                this.listPrices[written] = 1;
                this.listFlags[written] = 2;
                written++;
            }
        }
        return written;
    }

    /**
     * Only the first four bestRecords entries are counted; a slot is active when its value is
     * positive.
     */
    private static int countActiveSlots() {
        int count = 0;
        for (int i = 0; i < 4; i++) {
            if (bestRecords[i] > 0) {
                count++;
            }
        }
        return count;
    }

    public final void hideNotify() {
        this.pauseGame();
    }

    private void drawConnecting() {
        String[] dots = {".", "..", "...", "..."};
        // The first call only draws the dialog and sets allyCount to 100. The link is opened on a
        // later call once the engine is idle, so the message appears for at least one frame.
        if (this.allyCount == 100 && !nokia20.Ticker.isBusy()) {
            this.midlet.openLink(wapUrl);
            GameMidlet.exitApp();
            return;
        }
        int columns;
        // The width is rounded down to whole 12-pixel cells. A 176-wide screen gives 14 columns, a
        // 168-pixel panel and x = 4.
        int dialogW = (columns = nokia20.Renderer.width / 12) * 12;
        int dialogX = nokia20.Renderer.width - dialogW >> 1;
        // Six rows of 12 pixels make the 72-pixel panel, centred vertically.
        int y = nokia20.Renderer.height - 72 >> 1;
        DialogBox.drawFrame(dialogX, y, columns, 6, 0, 15);
        y += 16;
        // (ticks & 7) >> 1 steps through 0 to 3, two ticks each. The last two entries are both
        // three dots, so the full row holds for four ticks.
        String msg1 = new StringBuffer().append("\u6316Game\u9928 \u9023\u7dda\u4e2d").append(dots[(nokia20.Ticker.ticks & 7) >> 1])
                .toString();
        graphics.drawBorderedString(msg1, dialogX + (dialogW - graphics.stringWidth("\u6316Game\u9928 \u9023\u7dda\u4e2d") >> 1), y, 16777215, nokia20.Renderer.rgb(20, 0, 200));
        int versionY = y + (graphics.fontHeight + 2);
        graphics.drawBorderedString(wapUrl, dialogX + (dialogW - graphics.stringWidth(wapUrl) >> 1), versionY, 16777215, nokia20.Renderer.rgb(255, 0, 0));
        this.allyCount = 100;
    }

    private void resetSlots() {
        for (int i = 0; i < 4; i++) {
            this.cloudX[i] = -70;
            this.cloudSpeed[i] = 0;
            this.cloudY[i] = 0;
        }
    }

    private static boolean isEffectAbsent(int animId, int frame) {
        for (int i = effectCount - 1; i >= 0; i--) {
            ActorStats stat;
            if (((stat = effects[i]).act != null
                    || stat.lifetime <= 0 && stat.defense <= 0)
                    && stat.act.animId == animId && stat.act.frame == frame) {
                return false;
            }
        }
        return true;
    }

    /**
     * With no actor and panStepsLeft not equal to -1, a move is pending only while panStepsLeft is
     * positive. Otherwise it is pending until home matches the target.
     */
    private boolean hasPendingMove() {
        if (this.focusActor == null && this.panStepsLeft != -1) {
            if (this.panStepsLeft <= 0) {
                return false;
            }
        } else if (this.camPosX == this.camTargetX && this.camPosY == this.camTargetY) {
            return false;
        }
        return true;
    }

    private static boolean isReady() {
        return resourcesLoaded;
    }

    private static boolean overlapsRect(int x1, int y1, int x2, int y2, ActorData target) {
        int left = target.x + target.bodyLeft;
        int top = target.y + target.bodyTop;
        int right = target.x + target.bodyRight;
        int bottom = target.y + target.bodyBottom;
        if (right <= x1) {
            return false;
        }
        if (bottom <= y1) {
            return false;
        }
        if (left >= x2) {
            return false;
        }
        if (top >= y2) {
            return false;
        }
        return true;
    }

    /**
     * The tests are strict, so boxes that only share an edge do not overlap. An actor never
     * overlaps itself, which keeps a probe from hitting its own entry.
     */
    private static boolean overlaps(ActorData first, ActorData second) {
        if (first == second) {
            return false;
        }
        int aLeft = first.x + first.bodyLeft;
        int aTop = first.y + first.bodyTop;
        int aRight = first.x + first.bodyRight;
        int aBottom = first.y + first.bodyBottom;
        int bLeft = second.x + second.bodyLeft;
        int bTop = second.y + second.bodyTop;
        int bRight = second.x + second.bodyRight;
        int bBottom = second.y + second.bodyBottom;
        if (bRight <= aLeft) {
            return false;
        }
        if (bBottom <= aTop) {
            return false;
        }
        if (bLeft >= aRight) {
            return false;
        }
        if (bTop >= aBottom) {
            return false;
        }
        return true;
    }

    /**
     * Uses the rangeTop and rangeBottom span, not the collision box.
     */
    private static boolean overlapsVertically(int y1, int y2, ActorData other) {
        int top = other.y + other.rangeTop;
        int bottom;
        if ((bottom = other.y + other.rangeBottom) <= y1) {
            return false;
        }
        if (top >= y2) {
            return false;
        }
        return true;
    }

    private boolean overlapsVerticallyWith(ActorData probe, ActorData other) {
        return overlapsVertically(probe.y + probe.rangeTop, probe.y + probe.rangeBottom, other);
    }

    /**
     * Returns 1 when the move is allowed and 0 when the layer value at the target is positive.
     * Flag 0x200 skips the test.
     */
    private int canMoveTo(ActorData mover, int dx, int dy) {
        if ((mover.stateFlags & 0x200) != 0) {
            return 1;
        }
        // Movers with this flag are tested at groundY, so dy is ignored for them.
        if ((mover.flagsHigh & 0x10000000) != 0) {
            if (this.getLayerValue(mover.x + dx, mover.groundY) > 0) {
                return 0;
            }
        } else if (this.getLayerValue(mover.x + dx, mover.y + dy) > 0) {
            return 0;
        }
        return 1;
    }

    public final void keyPressed(int keyCode) {
        // The raw key code and its game action go to the loader.
        resourceLoader.keyDown(keyCode, this.getGameAction(keyCode));
    }

    public final void keyReleased(int keyCode) {
        resourceLoader.keyUp(keyCode, this.getGameAction(keyCode));
    }

    private void restoreState() {
        this.loadSaveSlot(0);
        Hero saved = this.saveSlots[0];
        player.actor = null;
        player.stageNo = saved.stageNo;
        player.chapter = saved.chapter;
        player.coinValue = saved.coinValue;
        player.entryPoint = saved.entryPoint;
        player.facing = saved.facing;
        player.classId = saved.classId;
        player.maxHealth = saved.maxHealth;
        player.levelExp = saved.levelExp;
        player.power = saved.power;
        player.maxPower = saved.maxPower;
        player.savedLevel = saved.savedLevel;
        player.savedAttack = saved.savedAttack;
        player.helmLevel = saved.helmLevel;
        player.speed = saved.speed;
        player.savedRank = saved.savedRank;
        player.experience = saved.experience;
        player.nextExperience = saved.nextExperience;
        player.maxCombo = saved.maxCombo;
        player.battleCount = saved.battleCount;
        player.moveFlags = saved.moveFlags;
        player.money = saved.money;
        player.expPoints = saved.expPoints;
        player.killCount = saved.killCount;
        player.points = saved.points;
        player.bestScore = saved.bestScore;
        player.stateFlags = saved.stateFlags;
        player.weaponId = saved.weaponId;
        player.weaponLevel = saved.weaponLevel;
        player.armorId = saved.armorId;
        player.armorLevel = saved.armorLevel;
        player.accessoryId = saved.accessoryId;
        player.accessoryLevel = saved.accessoryLevel;
        player.slotE = saved.slotE;
        // The item table is copied as a fixed 99 by 4 block whatever itemCount says.
        for (int i = 0; i < 99; i++) {
            for (int j = 0; j < 4; j++) {
                player.items[i][j] = saved.items[i][j];
            }
        }
        player.itemCount = saved.itemCount;
        // The equipment slots are set again from the items' equipped bits, in item order; their
        // effects already count in the restored stats, so none is applied again.
        player.mountSlot = player.mountId = player.specialSlotIndex = player.specialSlotItem = -1;
        for (int i = 0; i < player.weaponSlots.length; i++) {
            player.weaponSlots[i] = player.weaponIds[i] = -1;
        }
        for (int i = 0; i < player.armorSlots.length; i++) {
            player.armorSlots[i] = player.armorIds[i] = -1;
        }
        for (int i = 0, weapons = 0, armours = 0; i < player.itemCount; i++) {
            int flags = player.items[i][1];
            if ((flags & 0x100000) != 0) {
                player.mountSlot = i;
                player.mountId = player.items[i][0];
            }
            if ((flags & 0x1000000) != 0) {
                player.weaponSlots[weapons] = i;
                player.weaponIds[weapons++] = player.items[i][0];
            }
            if ((flags & 0x200000) != 0) {
                player.armorSlots[armours] = i;
                player.armorIds[armours++] = player.items[i][0];
            }
            if ((flags & 0x400000) != 0) {
                player.specialSlotIndex = i;
                player.specialSlotItem = player.items[i][0];
            }
        }
        player.returnMap = saved.returnMap;
        player.returnPoint = saved.returnPoint;
        for (int i = 0; i < 10; i++) {
            player.questIds[i] = saved.questIds[i];
            player.questStates[i] = saved.questStates[i];
        }
        for (int i = 0; i < 8; i++) {
            player.skillIds[i] = saved.skillIds[i];
            player.skillLevels[i] = saved.skillLevels[i];
        }
        player.formation = saved.formation;
        player.tactic = saved.tactic;
        player.savedX = saved.savedX;
        player.savedY = saved.savedY;
        player.currentMap = saved.currentMap;
        for (int i = 0; i < player.eventFlags.length; i++) {
            player.eventFlags[i] = saved.eventFlags[i];
        }
        // The length of switchBits decides how many switch bytes are restored; saved.switches must
        // be at least that long.
        for (int i = 0; i < switchBits.length; i++) {
            switchBits[i] = saved.switches[i];
        }
        // The lines below read player.actor, which was set to null above, so decodeRecords
        // must put a player actor in place.
        this.clearActors();
        this.decodeRecords(0, true);
        player.actor.fullHp = player.levelExp;
        player.actor.hp = player.maxHealth;
        player.actor.accessoryId = player.power;
        player.actor.healAmount = player.maxPower;
        player.actor.walkSpeed = player.savedLevel;
        player.actor.stateFlags = player.stateFlags;
        player.actor.weaponId = player.savedAttack;
        player.actor.shopPrice = player.helmLevel;
        player.actor.armorType = player.speed;
        player.actor.helmType = player.agility;
        player.actor.status = player.savedRank;
        player.actor.targetCount = player.experience;
        player.actor.turnOrder = player.nextExperience;
        player.actor.flagsHigh = player.moveFlags;
        // This runs after the stats are copied, so the item effect applies on top of the restored
        // values.
        if ((player.actor.stateFlags & 0x10) != 0) {
            this.useItem(player.actor, 2);
        }
    }

    /**
     * The record named by chartName is decoded in place, and the store is closed on both paths.
     * bestRecords is then filled with consecutive 4-byte ints from offset 0.
     */
    private void loadBestRecords() {
        byte[] buffer = new byte[2048];
        if (!resourceLoader.openRecord(this.chartName, buffer,
                buffer.length)) {
            nokia20.ResourceLoader.closeRecord();
            return;
        }
        nokia20.ResourceLoader.readRecord(buffer,
                buffer.length);
        nokia20.ResourceLoader.closeRecord();
        int offset = 0;
        for (int index = 0; index < bestRecords.length; index++) {
            bestRecords[index] = nokia20.ResourceLoader.readInt(buffer,
                    offset);
            offset += 4;
        }
    }

    /**
     * A missing record causes saveEndKey to be called. Otherwise at most 64 bytes are copied, and
     * any exception leaves keyBuffer as far as it was filled.
     */
    private void loadEndRecord() {
        try {
            byte[] buffer = new byte[64];
            if (!resourceLoader.openRecord("end_61", buffer,
                    buffer.length)) {
                nokia20.ResourceLoader.closeRecord();
                saveEndKey();
                return;
            }
            nokia20.ResourceLoader.readRecord(buffer,
                    buffer.length);
            nokia20.ResourceLoader.closeRecord();
            int offset = 0;
            for (int index = 0; index < keyBuffer.length; index++) {
                if (offset >= buffer.length) {
                    return;
                }
                keyBuffer[index] = buffer[offset];
                offset++;
            }
            return;
        } catch (Exception ignored) {
            return;
        }
    }

    /**
     * Returns the record's leading int, or 0 when the slot is out of range, the record is missing
     * or any read throws. A throw leaves saveSlots[slot] partly filled.
     */
    private int loadSaveSlot(int slot) {
        if (slot >= this.saveSlots.length) {
            return 0;
        }
        try {
            if (this.saveSlots[slot] == null) {
                this.saveSlots[slot] = new Hero();
            }
            Hero state = this.saveSlots[slot];
            byte[] buffer = new byte[4096];
            // Slot 2 maps to the record name "save_75sp_2".
            if (!resourceLoader.openRecord(new StringBuffer().append("save_75sp_").append(slot).toString(), buffer, buffer.length)) {
                nokia20.ResourceLoader.closeRecord();
                return 0;
            }
            nokia20.ResourceLoader.readRecord(buffer, buffer.length);
            nokia20.ResourceLoader.closeRecord();
            // The fixed header (bytes 0 to 63) is read at literal positions while offset is
            // advanced alongside. Both must reach 64 before the item table, so a change to one
            // must be matched in the other.
            int offset = 0;
            int result = nokia20.ResourceLoader.readInt(buffer, 0);
            offset += 4;
            state.stageNo = nokia20.ResourceLoader.readInt(buffer, 4);
            offset += 4;
            state.chapter = buffer[8];
            offset++;
            state.coinValue = buffer[9];
            offset++;
            state.entryPoint = buffer[10];
            offset++;
            state.facing = buffer[11];
            offset++;
            state.lastFacing = buffer[12];
            offset++;
            state.classId = buffer[13];
            offset++;
            state.expPoints = nokia20.ResourceLoader.readInt(buffer, 14);
            offset += 4;
            state.killCount = nokia20.ResourceLoader.readInt(buffer, 18);
            offset += 4;
            state.maxCombo = nokia20.ResourceLoader.readInt(buffer, 22);
            offset += 4;
            state.points = nokia20.ResourceLoader.readInt(buffer, 26);
            // pendingPoints is not stored in the record and always starts at zero after a load.
            state.pendingPoints = 0;
            offset += 4;
            state.weaponId = nokia20.ResourceLoader.readShort(buffer, 30);
            offset += 2;
            state.weaponLevel = buffer[32];
            offset++;
            state.armorId = nokia20.ResourceLoader.readShort(buffer, 33);
            offset += 2;
            state.armorLevel = buffer[35];
            offset++;
            state.accessoryId = nokia20.ResourceLoader.readShort(buffer, 36);
            offset += 2;
            state.accessoryLevel = buffer[38];
            offset++;
            state.slotE = nokia20.ResourceLoader.readShort(buffer, 39);
            offset += 2;
            state.maxHealth = nokia20.ResourceLoader.readShort(buffer, 41);
            offset += 2;
            state.levelExp = nokia20.ResourceLoader.readShort(buffer, 43);
            offset += 2;
            state.power = nokia20.ResourceLoader.readShort(buffer, 45);
            offset += 2;
            state.maxPower = nokia20.ResourceLoader.readShort(buffer, 47);
            offset += 2;
            state.savedLevel = buffer[49];
            offset++;
            state.stateFlags = nokia20.ResourceLoader.readInt(buffer, 50);
            offset += 4;
            state.savedAttack = nokia20.ResourceLoader.readShort(buffer, 54);
            offset += 2;
            state.helmLevel = nokia20.ResourceLoader.readShort(buffer, 56);
            offset += 2;
            state.speed = buffer[58];
            offset++;
            state.savedRank = buffer[59];
            offset++;
            state.experience = nokia20.ResourceLoader.readInt(buffer, 60);
            offset += 4;
            // 99 rows of 4 ints take 1584 bytes, so items fill 64 to 1647 and itemCount is the
            // byte at 1648. Quests then start at 1657 and skills at 1737, which puts savedX at
            // 1801.
            for (int row = 0; row < 99; row++) {
                for (int col = 0; col < 4; col++) {
                    state.items[row][col] = nokia20.ResourceLoader.readInt(buffer, offset);
                    offset += 4;
                }
            }
            // Single-byte fields come back signed, so a stored count above 127 reads as negative.
            state.itemCount = buffer[offset];
            offset++;
            state.returnMap = nokia20.ResourceLoader.readInt(buffer, offset);
            offset += 4;
            state.returnPoint = nokia20.ResourceLoader.readInt(buffer, offset);
            offset += 4;
            for (int row = 0; row < 10; row++) {
                state.questIds[row] = nokia20.ResourceLoader.readInt(buffer, offset);
                offset += 4;
                state.questStates[row] = nokia20.ResourceLoader.readInt(buffer, offset);
                offset += 4;
            }
            for (int row = 0; row < 8; row++) {
                state.skillIds[row] = nokia20.ResourceLoader.readInt(buffer, offset);
                offset += 4;
                state.skillLevels[row] = nokia20.ResourceLoader.readInt(buffer, offset);
                offset += 4;
            }
            state.savedX = nokia20.ResourceLoader.readInt(buffer, offset);
            offset += 4;
            state.savedY = nokia20.ResourceLoader.readInt(buffer, offset);
            offset += 4;
            for (int row = 0; row < player.eventFlags.length; row++) {
                state.eventFlags[row] = buffer[offset];
                offset++;
            }
            for (int row = 0; row < player.storedItems.length; row++) {
                state.storedItems[row] = nokia20.ResourceLoader.readInt(buffer, offset);
                offset += 4;
            }
            state.storedItemCount = buffer[offset];
            offset++;
            state.earnedTotal = nokia20.ResourceLoader.readInt(buffer, offset);
            offset += 4;
            state.spentTotal = nokia20.ResourceLoader.readInt(buffer, offset);
            offset += 4;
            int bitIndex = 0;
            // Switch bytes stop early if the buffer runs out. Every field after this point is read
            // at whatever offset was reached, so the writer must use the same order and sizes.
            for (; bitIndex < switchBits.length && offset < buffer.length; offset++, bitIndex++) {
                state.switches[bitIndex] = buffer[offset];
            }
            state.money = nokia20.ResourceLoader.readInt(buffer, offset);
            offset += 4;
            state.formation = buffer[offset];
            offset++;
            state.tactic = buffer[offset];
            offset++;
            state.currentMap = nokia20.ResourceLoader.readInt(buffer, offset);
            offset += 4;
            state.battleCount = nokia20.ResourceLoader.readInt(buffer, offset);
            offset += 4;
            state.bestScore = nokia20.ResourceLoader.readInt(buffer, offset);
            offset += 4;
            // Only a byte of exactly 1 marks the slot cleared; any other value reads as not
            // cleared.
            if (buffer[offset] == 1) {
                state.cleared = true;
            } else {
                state.cleared = false;
            }
            offset++;
            state.nextExperience = nokia20.ResourceLoader.readInt(buffer, offset);
            offset += 4;
            state.moveFlags = nokia20.ResourceLoader.readInt(buffer, offset);
            return result;
        } catch (Exception ignored) {
            return 0;
        }
    }

    private void initAssets() {
        if (GameData.debugMode) {
            // The full reset below runs only when header byte 9 is 0 and the header has been read.
            if (GameData.header[9] == 0) {
                this.bootStep = 2;
            }
            if (GameData.header[4] == 1) {
                this.cheatMode = true;
            }
        }
        if (this.bootStep == 2) {
            this.clearSlots();
            this.frontLayer.reset();
            this.camera.reset();
            // Images are released before the cache is cleared.
            this.imageBank.clearImages();
            this.imageBank.clearFrames();
            this.resetAllStates();
            this.loadEndRecord();
            GameCanvas.loadMaps();
            this.loadBestRecords();
            GameCanvas.loadNickname();
            GameCanvas.loadNews();
            this.splash = null;
            resourcesLoaded = true;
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
            String news = nokia20.ResourceLoader.readString();
            // An empty record leaves the current description unchanged.
            if (news.length() > 0) {
                GameData.description = news;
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
        if (systemMenuState == 50) {
            if (isSelectPressed()) {
                // In the text viewer, confirm pages forward by linesPerPage lines until the offset
                // passes the end. Then the viewer closes and the menu box starts regrowing from 10
                // by 10 tiles.
                if (this.textPos > this.textLine - this.linesPerPage) {
                    gridRows = 10;
                    gridColumns = 10;
                    this.keyLock = false;
                    this.messageText = null;
                    if (this.atTitle) {
                        soundManager.play(0, 0);
                    }
                    systemMenuState = 20;
                    return;
                }
                this.keyLock = true;
                this.textPos += linesPerPage;
            }
            return;
        }
        if (systemMenuState == 65) {
            if (isLeftPressed()) {
                this.yesNoChoice = 0;
            }
            if (isRightPressed()) {
                this.yesNoChoice = 1;
            }
            if (isSelectPressed()) {
                if (this.yesNoChoice == 1) {
                    systemMenuState = 20;
                    return;
                }
                systemMenuState = 80;
            }
            return;
        }
        if (systemMenuState == 70) {
            this.updateRankingInput();
            return;
        }
        if (systemMenuState == 20) {
            if (this.atTitle) {
                if (resourceLoader.isKeyDown('=', keyRepeatDelay) || resourceLoader.isKeyDown('t', keyRepeatDelay)) {
                    --menuChoice;
                    if (menuChoice < 0) {
                        menuChoice = menuChoiceCount - 1;
                    }
                }
                if (resourceLoader.isKeyDown('<', keyRepeatDelay) || resourceLoader.isKeyDown('v', keyRepeatDelay)) {
                    ++menuChoice;
                    if (menuChoice > menuChoiceCount - 1) {
                        menuChoice = 0;
                    }
                }
            } else if (resourceLoader.isKeyDown('?', keyRepeatDelay) || resourceLoader.isKeyDown('r', keyRepeatDelay)) {
                // The menu wraps around. For example, with menuChoiceCount 6, menuChoice 0 becomes
                // (-1 + 6) % 6 = 5. menuChoiceCount must be positive, or % throws
                // ArithmeticException.
                menuChoice = (--menuChoice + menuChoiceCount) % menuChoiceCount;
                this.keyLock = true;
            } else if (resourceLoader.isKeyDown('>', keyRepeatDelay) || resourceLoader.isKeyDown('x', keyRepeatDelay)) {
                ++menuChoice;
                menuChoice = (menuChoice + menuChoiceCount) % menuChoiceCount;
                this.keyLock = true;
            }
            if (!this.atTitle && (resourceLoader.isPressed('9') || resourceLoader.isPressed('s'))) {
                this.enterPhase(8, false);
                this.keyLock = true;
                return;
            }
            if (resourceLoader.isPressed(':') || resourceLoader.isPressed(';') || resourceLoader.isPressed('q') || resourceLoader.isPressed('u')) {
                this.keyLock = true;
                if (this.atTitle) {
                    if (menuChoice == 0) {
                        if (!this.saveExists) {
                            systemMenuState = 80;
                            return;
                        }
                        this.promptText = dialogBox.getText(7);
                        systemMenuState = 65;
                        return;
                    }
                    if (menuChoice == 1) {
                        if (!this.saveExists) {
                            return;
                        }
                        this.inputLocked = false;
                        this.canvasShown = false;
                        this.loadSaveSlot(0);
                        // Slot 0 must be loaded before its in-progress byte (read as cleared) is read.
                        this.inputLocked = this.saveSlots[0].cleared;
                        if (this.inputLocked) {
                            this.isBusy = true;
                        } else {
                            this.isBusy = false;
                        }
                        this.setStepMode(1, false, 10);
                        this.enterPhase(8, false);
                        gameState = 300;
                        return;
                    }
                    if (menuChoice == 2) {
                        this.messageText = dialogBox.getText(6);
                        // Lines per page. For example, a 12-pixel font gives 218 / 13 = 16 lines.
                        this.linesPerPage = 218 / (graphics.fontHeight + 1);
                        this.textLine = graphics.textHeight(this.messageText, 240);
                        this.textPos = 0;
                        gridColumns = 14;
                        systemMenuState = 50;
                        return;
                    }
                    if (menuChoice == 3) {
                        if (!this.soundOn) {
                            this.soundOn = true;
                            soundManager.setEnabled(this.soundOn);
                            soundManager.play(0, 0);
                        } else {
                            this.soundOn = false;
                            soundManager.stop();
                            soundManager.setEnabled(this.soundOn);
                        }
                    } else if (menuChoice == 4) {
                        if (hasWapUrl) {
                            systemMenuState = 60;
                            return;
                        }
                        this.messageText = dialogBox.getText(4);
                        this.messageText = new StringBuffer().append("--\u95dc\u65bc\u6211\u5011--%Q%Q\u904a\u6232\u540d\u7a31:").append(appTitle).append("%Q\u904a\u6232\u7248\u672c:").append(gameVersion).append("%Q").append(this.messageText).toString();
                        this.linesPerPage = 218 / (graphics.fontHeight + 1);
                        this.textLine = graphics.textHeight(this.messageText, 240);
                        this.textPos = 0;
                        gridColumns = 14;
                        systemMenuState = 50;
                        return;
                    } else {
                        if (menuChoice == 6) {
                            this.resetState(0);
                            systemMenuState = 70;
                            return;
                        }
                        if (menuChoice == 5) {
                            if (GameCanvas.updateBestScores() >= 0) {
                                this.saveBestRecords();
                            }
                            if (!this.stopped) {
                                GameMidlet.exitApp();
                            }
                        }
                    }
                    return;
                }
                // This maps the highlighted row to an option. With inCamp the shorter
                // table is used, so menuChoice must stay below the length of the chosen row.
                int[][] optionTable = {{0, 1, 2, 3, 4, 5}, {0, 2, 3, 5}};
                int tableIndex = 0;
                if (this.inCamp) {
                    tableIndex = 1;
                }
                selectedOption = optionTable[tableIndex][menuChoice];
                if (selectedOption == 0) {
                    if (!this.inCamp) {
                        soundManager.play(11, 0);
                    }
                    this.enterPhase(8, false);
                    return;
                }
                if (selectedOption == 1) {
                    this.enterPhase(8, false);
                    this.openEquipMenu(false);
                    gameState = 500;
                    return;
                }
                if (selectedOption == 2) {
                    this.messageText = dialogBox.getText(6);
                    this.linesPerPage = 218 / (graphics.fontHeight + 1);
                    this.textLine = graphics.textHeight(this.messageText, 240);
                    nokia20.Renderer.setColor(3, nokia20.Renderer.rgb(119, 0, 0));
                    this.textPos = 0;
                    gridColumns = 14;
                    gridRows = 15;
                    systemMenuState = 50;
                    this.keyLock = false;
                    return;
                }
                if (selectedOption == 3) {
                    // Sound is enabled before it plays, and stopped before it is disabled.
                    if (!this.soundOn) {
                        this.soundOn = true;
                        soundManager.setEnabled(this.soundOn);
                        soundManager.play(11, 0);
                    } else {
                        this.soundOn = false;
                        soundManager.stop();
                        soundManager.setEnabled(this.soundOn);
                    }
                } else if (selectedOption == 4) {
                    this.resetState(2);
                    systemMenuState = 70;
                    return;
                }
                if (selectedOption == 5) {
                    this.enterPhase(8, false);
                    gameState = 5;
                    this.frontLayer.reset();
                    this.camera.reset();
                    this.imageBank.clearImages();
                    this.imageBank.clearFrames();
                    return;
                }
            }
        }
    }

    private void updateState() {
        switch (systemMenuState) {
            default: {
                return;
            }
            case 0: {
                // Builds the wheel. petX is petFrames rotated so the selected entry comes first.
                // For example, with menuChoice 2, petX[0] is petFrames[2] and petX[6] is petFrames[1].
                for (int index = 0; index < animTimers.length; ++index) {
                    animTimers[index] = 0;
                    rankLevels[index] = 0;
                }
                for (int index = 0; index < 7; ++index) {
                    this.petX[index] = this.petFrames[(index + menuChoice) % 7];
                }
                // Setting 28 here gives the same table positions as 0, because (28 + 4i) % 28 ==
                // 4i. The 7 entries sit 4 steps apart in the 28-entry tables.
                animTimers[2] = 28;
                int index = 0;
                while (index < 7) {
                    this.wheelIconIds[index] = this.petX[index];
                    this.wheelX[index] = this.pathX[(animTimers[2] + index * 4) % 28];
                    this.wheelY[index] = this.pathY[(animTimers[2] + index * 4) % 28] + 7;
                    ++index;
                }
                animTimers[2] = 0;
                this.sortWheelByY();
                rankLevels[1] = -134;
                this.wheelIntroStep = 0;
                systemMenuState = 1;
                return;
            }
            case 1: {
                animTimers[3] = 74;
                rankLevels[3] = 0;
                animTimers[4] = 90;
                rankLevels[4] = 0;
                animTimers[5] = 93;
                rankLevels[5] = 123;
                systemMenuState = 2;
                return;
            }
            // This step goes straight to 4. Step 3 is reached only from elsewhere.
            case 2: {
                animTimers[3] = -86;
                rankLevels[3] = 0;
                animTimers[4] = 136;
                rankLevels[4] = 0;
                animTimers[5] = 128;
                rankLevels[5] = 222;
                systemMenuState = 4;
                return;
            }
            case 3: {
                systemMenuState = 4;
                return;
            }
            case 4: {
                SpriteImageCache.clearImage(172);
                systemMenuState = 5;
                return;
            }
            case 5: {
                ++this.wheelIntroStep;
                // Waits until the counter exceeds 3, that is on the fourth frame in this state.
                if (this.wheelIntroStep <= 3) return;
                systemMenuState = 9;
                return;
            }
            case 9: {
                // The panel starts at -134 and rises by 52 each frame: -82, -30, then 22, which is
                // clamped to 0 on the third frame.
                rankLevels[1] += 52;
                if (rankLevels[1] <= 0) return;
                rankLevels[1] = 0;
                systemMenuState = 20;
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
                if (rankLevels[2] == 1) {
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
                    this.wheelIconIds[index] = this.petX[index];
                    this.wheelX[index] = this.pathX[(animTimers[2] + index * 4) % 28];
                    this.wheelY[index] = this.pathY[(animTimers[2] + index * 4) % 28] + 7;
                }
                this.sortWheelByY();
                // The wheel stops once the position is a multiple of 4, which is one whole entry
                // (28 / 7) after the rotation began.
                if (animTimers[2] % 4 == 0) {
                    systemMenuState = 20;
                    return;
                }
                animTimers[3] = 0;
                return;
            }
            case 20: {
                if (isLeftPressed()) {
                    rankLevels[2] = 0;
                    animTimers[3] = 0;
                    systemMenuState = 10;
                    return;
                }
                if (!isRightPressed()) return;
                rankLevels[2] = 1;
                animTimers[3] = 0;
                systemMenuState = 10;
                return;
            }
            case 60: {
                this.waitFrames = 10;
                systemMenuState = 61;
                return;
            }
            case 61: {
                if (this.tickDelay()) {
                    return;
                }
                this.openUrl(homeUrl);
                this.frontLayer.reset();
                this.camera.reset();
                this.imageBank.clearFrames();
                this.imageBank.clearImages();
                this.enterPhase(1, true);
                gameState = 10;
                return;
            }
            case 70: {
                if (this.updateRankingStep()) {
                    systemMenuState = 20;
                    return;
                }
                return;
            }
            case 80: {
                this.fader.setMode(13);
                systemMenuState = 81;
                return;
            }
            case 81: {
                if (!this.fader.update()) return;
                systemMenuState = 82;
                return;
            }
            case 82: {
                this.enterPhase(8, false);
                this.canvasShown = true;
                this.startGame(true);
                gameState = 100;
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
                systemMenuState = 10000;
                return;
            }
            // Only this state falls out of the switch and reaches the deactivation below. Every
            // other case returns first.
            case 10000:
        }

        this.suspended = false;
        this.systemMenuOpen = false;
    }

    private void renderScreen() {
        if (this.systemMenuState == 9999) {
            if (this.atTitle) {
                return;
            }
        } else if (this.systemMenuState == 65) {
            // Centres the 180 by 72 confirm box, which is 15 by 6 tiles of 12 pixels. The
            // unselected choice is drawn darkened.
            int boxX = (nokia20.Renderer.width - 180) / 2;
            int boxY = (nokia20.Renderer.height - 72) / 2;
            DialogBox.drawFrame(boxX, boxY, 15, 6, 0, 16);
            graphics.drawString(this.promptText, (nokia20.Renderer.width - graphics.stringWidth(this.promptText)) / 2, boxY + 8, 16777215, 0);
            boxX += 90;
            boxY += 45;
            if (this.yesNoChoice == 0) {
                this.imageBank.drawSpriteAt(2, 23, boxX, boxY, 0);
            } else {
                SpriteImageCache.setColorAdjust(50, 50, 50);
                this.imageBank.drawSprite(2, 23, boxX, boxY, 0, 4, 0);
            }
            if (this.yesNoChoice == 1) {
                this.imageBank.drawSpriteAt(2, 24, boxX + 30, boxY, 0);
            } else {
                SpriteImageCache.setColorAdjust(50, 50, 50);
                this.imageBank.drawSprite(2, 24, boxX + 30, boxY, 0, 4, 0);
            }
        } else if (this.systemMenuState == 50) {
            // Here gridColumns and gridRows count down the margin. The box is 20 minus each value
            // tiles of 12 pixels, and the text is drawn only once both reach 0 (20 by 20 tiles).
            // For example, gridRows 15 reaches 0 after 8 frames.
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
                    graphics.drawScrolledText(this.messageText, graphics.fontHeight + 1, 218, this.textPos, this.linesPerPage, boxX, boxY, nokia20.Renderer.rgb(248, 174, 0));
                }
            }
        } else if (this.systemMenuState >= 60 && this.systemMenuState < 70) {
            // Box height in 12-pixel rows. For example, a 12-pixel font gives (24 + 48) / 12 = 6
            // rows. The width 204 is 17 tiles.
            int rows = (graphics.fontHeight * 2 + 48) / 12;
            int boxY = (nokia20.Renderer.height - rows * 12) / 2;
            DialogBox.drawPanel((nokia20.Renderer.width - 204) / 2, boxY, 17, rows, 2);
            String label = "\u6b63\u5728\u9023\u7dda\u81f3";
            graphics.drawBorderedString(label, (nokia20.Renderer.width - graphics.stringWidth(label)) / 2, boxY + 12, nokia20.Renderer.rgb(250, 250, 250), nokia20.Renderer.rgb(0, 0, 0));
            String url = homeUrl;
            graphics.drawBorderedString(url, (nokia20.Renderer.width - graphics.stringWidth(url)) / 2, boxY + 12 + graphics.fontHeight, nokia20.Renderer.rgb(250, 250, 250), nokia20.Renderer.rgb(0, 0, 0));
        } else if (this.systemMenuState == 70) {
            this.paintOverlay();
        } else if ((this.systemMenuState < 80 || this.systemMenuState >= 90) && this.systemMenuState >= 0 && this.systemMenuState <= 20) {
            if (this.atTitle) {
                graphics.fillRect(0, 0, nokia20.Renderer.screenWidth, nokia20.Renderer.screenHeight, 0);
                this.drawSlotRow();
            } else {
                int[] fullMenuIcons = new int[]{0, 1, 3, 4, 6, 7, 5};
                int[] shortMenuIcons = new int[]{0, 3, 4, 7, 0, 5};
                // The menu box grows 2 tiles per frame up to 12 by 14 tiles. Its rows are drawn
                // only on the frame keyLock is set, because the flag is cleared at the end of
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
                int itemX = boxX + 45;
                // Centres the item column in the 168-pixel-high box (14 tiles of 12). For example,
                // menuChoiceCount 6 gives an offset of (168 - 120) / 2 = 24.
                int itemY = boxY + (168 - 20 * menuChoiceCount >> 1);
                int cursorY = itemY + 1;
                DialogBox.drawFrame(boxX, boxY, gridColumns, gridRows, 0, 15);
                if (this.keyLock) {
                    // the sound entry shows its "on" or "off" icon
                    int soundIndex = 3;
                    int[] icons;
                    if (this.inCamp) {
                        icons = shortMenuIcons;
                        soundIndex = 2;
                    } else {
                        icons = fullMenuIcons;
                    }
                    int item = 0;
                    while (item < menuChoiceCount) {
                        // The sound entry uses the icon 3 places further on when sound is off. For
                        // example, in the full list entry 3 shows icon 4 when sound is on and icon
                        // 5 when it is off.
                        int icon = item == soundIndex ? this.soundOn ? icons[soundIndex] : icons[soundIndex + 3] : icons[item];
                        this.imageBank.drawSpriteAt(5, icon, itemX, itemY, 0);
                        ++item;
                        itemY += 20;
                    }
                    // Rows are 20 pixels apart, the same step as itemY above.
                    drawDualIcons(itemX - 6, menuChoice * 20 + cursorY, 80);
                }
            }
        }
        this.keyLock = false;
    }

    private static void loadMaps() {
        // The old array is dropped first, so it can be garbage collected before the new one is
        // allocated.
        mapRecords = null;
        mapRecords = resourceLoader.loadBytes("/maps.dat");
    }

   private void loadStage(int stage) {
      if (GameData.frameTable[stage][2] != 0) {
         AnimTable.setImageVariant(0);
         if ((this.mapFlags & 64) != 0) {
            AnimTable.setImageVariant(1);
         }
         this.frontLayer.load(GameData.frameTable[stage][2]);
         this.frontLayer.setBounds(this.frontLayer.mapX, this.frontLayer.mapY, this.frontLayer.mapWidth, this.frontLayer.pixelHeight);
         this.frontLayer.setView(nokia20.Renderer.viewX, nokia20.Renderer.viewY, 240, 290);
         this.cellWidth = this.frontLayer.cellWidth;
         this.cellHeight = this.frontLayer.cellHeight;
      }
      // If both layers are loaded, the tile size comes from this second layer, overriding the
      // first.
      if (GameData.frameTable[stage][3] != 0) {
         AnimTable.setImageVariant(0);
         if ((this.mapFlags & 64) != 0) {
            AnimTable.setImageVariant(1);
         }
         this.camera.load(GameData.frameTable[stage][3]);
         this.camera.setBounds(this.camera.mapX, this.camera.mapY, this.camera.mapWidth, this.camera.pixelHeight);
         this.camera.setView(nokia20.Renderer.viewX, nokia20.Renderer.viewY, 240, 290);
         this.cellWidth = this.camera.cellWidth;
         this.cellHeight = this.camera.cellHeight;
      }
      // The sprite span runs from 80 pixels left of the view to 80 pixels past its right edge.
      activeMinX = nokia20.Renderer.viewX - 80;
      activeMaxX = nokia20.Renderer.viewX + nokia20.Renderer.width + 80;
      blockCount = 0;
      if (player.actor != null) {
         player.hp = player.actor.hp;
         player.mp = player.actor.fullHp;
         player.sp = player.actor.accessoryId;
         player.armor = player.actor.healAmount;
         player.posZ = player.actor.walkSpeed;
         player.stateFlags = player.actor.stateFlags;
         player.stamina = player.actor.weaponId;
         player.maxStamina = player.actor.shopPrice;
         player.storedLevel = player.actor.armorType;
         player.storedExperience = player.actor.helmType;
         player.moveMode = player.actor.status;
         player.mountType = player.actor.targetCount;
         player.mountLevel = player.actor.turnOrder;
         player.storedMoney = player.actor.flagsHigh;
         // Event bits 0 to 199 are cleared before the saved flags are copied in. The level decoded
         // next then starts from the saved event state.
         for (int bit = 0; bit < 200; ++bit) {
            clearFlag(bit);
         }
         for (int index = 0; index < GameCanvas.switchBits.length; ++index) {
            player.switches[index] = GameCanvas.switchBits[index];
         }
      }
      this.startLevel(GameData.frameTable[stage][5]);
      // Player stats are written back onto the unit only when the player still has hp. Otherwise
      // the player takes the unit's values, and armor, mount and money are not copied in that
      // direction.
      if (player.actor != null) {
         if (player.hp > 0) {
            player.actor.hp = player.hp;
            player.actor.fullHp = player.mp;
            player.actor.accessoryId = player.sp;
            player.actor.healAmount = player.armor;
            player.actor.walkSpeed = player.posZ;
            player.actor.stateFlags = player.stateFlags;
            player.actor.weaponId = player.stamina;
            player.actor.shopPrice = player.maxStamina;
            player.actor.armorType = player.storedLevel;
            player.actor.helmType = player.storedExperience;
            player.actor.status = player.moveMode;
            player.actor.targetCount = player.mountType;
            player.actor.turnOrder = player.mountLevel;
            player.actor.flagsHigh = player.storedMoney;
            // Holding item 205 refills stamina to its maximum and sets status bit 32.
            if (billing.getItemCount(205) > 0) {
               player.actor.weaponId = player.actor.shopPrice;
               player.actor.stateFlags |= 32;
            }
            if (player.mountSlot < 0 && (player.actor.stateFlags & 16) != 0) {
               player.actor.act.animId = player.actor.targetCount + 23;
            }
            for (int index = 0; index < GameCanvas.switchBits.length; ++index) {
               GameCanvas.switchBits[index] = player.switches[index];
            }
         } else {
            player.hp = player.actor.hp;
            player.mp = player.actor.fullHp;
            player.sp = player.actor.accessoryId;
            player.posZ = player.actor.walkSpeed;
            player.stateFlags = player.actor.stateFlags;
            player.stamina = player.actor.weaponId;
            player.maxStamina = player.actor.shopPrice;
            player.storedLevel = player.actor.armorType;
            player.storedExperience = player.actor.helmType;
            player.moveMode = player.actor.status;
            for (int index = 0; index < GameCanvas.switchBits.length; ++index) {
               player.switches[index] = GameCanvas.switchBits[index];
            }
         }
         // Spawn position is the centre of the tile given in columns 6 and 7. For example, tile 3
         // with 16-pixel tiles gives 3 * 16 + 8 = 56.
         player.actor.homeX = player.actor.x = nokia20.ResourceLoader.invert(GameData.frameTable[stage][6]) * this.cellWidth + (this.cellWidth >> 1);
         player.actor.homeY = player.actor.y = nokia20.ResourceLoader.invert(GameData.frameTable[stage][7]) * this.cellHeight + (this.cellHeight >> 1);
         player.actor.facing = (byte) GameData.frameTable[stage][8];
         player.actor.flags &= nokia20.ResourceLoader.invert(32768);
         if (GameData.frameTable[stage][8] >= 2) {
            player.actor.flags |= 32768;
         }
         if (player.mountSlot >= 0) {
            // A unit already flagged as mounted (bit 16) goes through useItem first, and only then
            // is the new mount applied.
            if ((player.actor.stateFlags & 16) != 0) {
               this.useItem(player.actor, 2);
            }
            player.actor.stateFlags |= 16;
            // The mount type is the table value minus 2. The sprite id is that type plus 23.
            int mount = GameData.tripleTable[GameData.entryTable[player.mountId][7]][0] - 2;
            player.actor.act.animId = mount + 23;
            player.actor.status = 2;
            player.actor.targetCount = mount;
            if (mount == 20) {
               player.actor.aiStep = 2;
            } else if (mount == 21) {
               player.actor.aiStep = 3;
            } else if (mount == 22) {
               player.actor.aiStep = 2;
            } else if (mount == 23) {
               player.actor.aiStep = 2;
            } else if (mount == 24) {
               player.actor.aiStep = 3;
            }
            // mountLevel runs from 1 for mount 20 to 5 for mount 24. It indexes pairTable at
            // mountLevel - 1, so the mount value must be at least 20.
            player.actor.turnOrder = mount - 19;
            player.actor.walkSpeed += GameData.pairTable[player.actor.turnOrder - 1][1];
         }
         // This keeps the even base of the current frame and takes the low bit from facing. For
         // example, frame 7 with facing 0 becomes 6.
         player.actor.act.frame = player.actor.act.frame / 2 * 2 + (player.actor.facing & 1);
         actScript.runAct(player.actor.act);
         this.setMoveTarget(player.actor.x, player.actor.y, player.actor.walkSpeed, 0);
         this.setActorTarget(player.actor, 1);
         // The cheat values are set last, so they override whatever was restored above.
         if (this.cheatMode) {
            player.actor.fullHp = 999;
            player.hp = 999;
            player.actor.hp = 999;
            player.mp = 999;
            player.actor.accessoryId = 999;
            player.sp = 999;
         }
      }
   }

    /**
     * Stage exit sequence driven by expGain (0, 10, 20, 80, 100). Returns true only once, after
     * cleanup, and resets expGain to 0 so the next exit starts over.
     */
    private boolean updateStageExit() {
        switch (expGain) {
            case 0:
                // With no talk to show (limited mode at progress 0, or no talk id in column 9), it
                // goes straight to cleanup.
                if (GameData.debugMode && GameData.header[0] == 0) {
                    expGain = 100;
                    break;
                }

                if (GameData.frameTable[currentStage][9] == 0) {
                    expGain = 100;
                    break;
                }
                fader.setMode(7);
                loadMap(0);
                startTalk(player.actor, GameData.frameTable[currentStage][9]);
                startExit(8);
                expGain += 10;
                break;

            case 10:
                // 等換場結束
                if (fader.update()) {
                    expGain += 10;
                }
                break;

            case 20:
                // wait while the hero is still busy and no key was hit
                if ((player.actor.flags & 0x10000000) == 0 || resourceLoader.isActionPressed(5)) {
                    removeSlotById(GameData.frameTable[currentStage][9]);
                    fader.setMode(13);
                    expGain += 60;
                }
                break;
            case 80:
                // 換場結束 重置所有資源
                if (fader.update()) {
                    expGain += 20;
                }
                break;

            case 100:
                clearSlots();
                imageBank.clearImages();
                imageBank.clearFrames();
                frontLayer.reset();
                camera.reset();
                expGain = 0;
                return true;
            default:
                break;
        }

        return false;
    }

    private void paintStageExit() {
        // Draws only while an exit sequence is running. At 0 or 100 nothing is drawn.
        if (expGain > 0 && expGain < 100) {
            updateActors();
            renderGame();
            dialogBox.draw();

            return;
        }
    }

    private boolean updatePayment() {
        // Returns true when the dialog should close. Paths out are cancel in state 0/1,
        // acknowledging an error in state 3, and state 100. Every other state returns false and
        // waits for further input or billing.
        switch (payState) {
            // 選擇購買/離開
            case 0:
            case 1:
                if (isLeftPressed())
                    yesNoChoice = 0;
                if (isRightPressed())
                    yesNoChoice = 1;
                // Key 113, action or down confirms here, but in state 10 down cancels instead.
                // With the cursor on yes, state 0 goes to 1 and then to 2.
                if (resourceLoader.isPressed(113) || isSelectPressed() || isDownPressed())
                {
                    if (yesNoChoice == 0) {
                        // 購買
                        payState++;
                        if (payState == 2) {
                            waitFrames = 6;
                        }
                    } else {
                        return true;  // 離開
                    }
                }
                break;

            case 2:
                if (!tickDelay()) {
                    // A negative price from billing falls back to the local table: column 0 is the
                    // goods id and column 2 the price. If the price is still negative it is kept
                    // in payResult and shown as the connection error number.
                    payPrice = billing.queryPrice(payGoodsId);
                    if (payPrice < 0) {
                        // fall back to the local price table
                        for (int i = 0; i < GameData.pointTable.length; i++) {
                            if (payGoodsId == GameData.pointTable[i][0]) {
                                payPrice = GameData.pointTable[i][2];
                                break;
                            }
                        }
                    }
                    if (payPrice < 0) {
                        payState = 3;
                        payResult = payPrice;  // save error code
                        break;
                    }

                    payState = 10;
                    yesNoChoice = 0;
                }

                break;

            case 3:
                // 錯誤訊息 檢查是否按確認
                if (isSelectPressed())
                    return true;  // 離開
                break;

            case 10:
                if (isDownPressed()) { payState = 80; }
                if (isSelectPressed() || resourceLoader.isPressed(113)) {
                    payState = 20;
                }
                break;
            case 20:
                // Each visit charges again, so a retry from state 40 repeats the purchase call.
                // purchaseOk ends up true only when the returned value is non-negative.
                payResult = billing.purchase(payGoodsId);
                purchaseOk = true;
                if (payResult < 0) {
                    purchaseOk = false;
                    payState = 21;
                    break;
                }
                if (StoreBilling.getSendState() > 0) {
                    StoreBilling.setSendState(0);
                    GameMidlet.display.vibrate(1);
                }
                payState = 21;
                break;
            case 21:
                if (purchaseOk) {
                    // With bit 8 the purchase is recorded as a single unit and payCount is
                    // granted directly. Otherwise the full count is recorded, and the goods are
                    // applied unless bit 4 is set.
                    if ((payFlags & 8) != 0) {
                        billing.addToTally(payGoodsId, payPrice, 1);
                        billing.addPoints(payCount);
                    } else {
                        billing.addToTally(payGoodsId, payPrice, payCount);
                        if ((payFlags & 4) == 0) {
                            billing.updateItem(payGoodsId, payCount, payFlags);
                        }
                    }
                    payState = 45;
                } else {
                    payState = 40;
                }
                break;
            case 40:
                // 失敗提示
                if (isLeftPressed())
                    yesNoChoice = 0;
                if (isRightPressed())
                    yesNoChoice = 1;
                if (isSelectPressed()) {
                    if (yesNoChoice == 0)
                        payState = 20;
                    else
                        payState = 80;
                }
                break;
            case 45:
                // 成功提示
                if (isSelectPressed())
                    payState = 80;
                break;
            // One extra frame in state 80 before 100 returns true. Cancelling from state 10 or 40
            // passes through here too.
            case 80:
                payState = 100;
                break;
            case 100:
                return true;
            default:
                break;
        }

        return false;
    }

    private void drawPayment() {
        // States below 10 are small centered boxes. State 2 draws only the connecting box further
        // down.
        if (payState < 10) {
            if (payState == 3) {
                // 錯誤提示
                int box_x = (Renderer.width - 168) / 2;
                int box_y = (Renderer.height - 72) / 2;
                DialogBox.drawFrame(box_x, box_y, 14, 6, 0, 16);

                String tmp = null;
                tmp = "連線錯誤 : " + payResult;
                graphics.drawString(tmp, (Renderer.width - graphics.stringWidth(tmp)) / 2, box_y + 12, 0xffffff, 0);
                return;
            } else if (payState == 0 || payState == 1) {
                // box
                final int box_w = 180;
                int box_x = (Renderer.width - box_w) / 2;
                int box_y = (Renderer.height - 72) / 2;
                DialogBox.drawFrame(box_x, box_y, 15, 6, 0, 16);
                String tmp = null;
                if (payState == 0) {
                    tmp = promptText;
                    graphics.drawString(tmp, (Renderer.width - graphics.stringWidth(tmp)) / 2, box_y + 8, 0xffffff, 0);

                    tmp = goodsHint;
                    graphics.drawString(tmp, box_x + 16, box_y + 8 + graphics.fontHeight, 0xffffff, 0);
                } else {
                    tmp = "是否立即購買 ?";
                    graphics.drawString(tmp, (Renderer.width - graphics.stringWidth(tmp)) / 2, box_y + 12, 0xffffff, 0);
                }

                // 繪製YES/NO選項
                box_x += 90;
                int w = 30, x = box_x, y = box_y + 50;

                if (yesNoChoice == 0) {
                    imageBank.drawSpriteAt(2, 23, x, y, 0);
                } else {
                    // 取消變灰
                    SpriteImageCache.setColorAdjust(50, 50, 50);
                    imageBank.drawSprite(2, 23, x, y, 0, 4, 0);
                }

                if (yesNoChoice == 1) {
                    imageBank.drawSpriteAt(2, 24, x + w, y, 0);
                } else {
                    SpriteImageCache.setColorAdjust(50, 50, 50);
                    imageBank.drawSprite(2, 24, x + w, y, 0, 4, 0);
                }
            }
        }

        // From state 10 on, the full-screen page is always drawn first. The fail (40), success
        // (45) and connecting (20) boxes are then layered on top of it.
        if (payState >= 10) {
            // 充值頁面

            // 背景顏色
            graphics.fillRect(0, 0, Renderer.width, Renderer.height, Renderer.rgb(236, 236, 236));

            final int x_gp = 4;
            final int color_title = Renderer.rgb(192, 0, 0),
                    color_text = 0xffffff;
            int y;
            String tmp = "購買商品 :";
            // [購買商品]
            y = x_gp;
            graphics.fillRoundRect(0, y, Renderer.width, graphics.fontHeight + 1, 4, 4, color_title);
            graphics.drawString(tmp, x_gp, y, color_text, 0);
            // [商品名稱]
            y += graphics.fontHeight;
            graphics.drawText(goodsName, x_gp, y, 0);
            y += (graphics.fontHeight * 2);
            // [商品售價 :]
            tmp = "價格 :";
            graphics.fillRoundRect(0, y, Renderer.width, graphics.fontHeight + 1, 4, 4, color_title);
            graphics.drawString(tmp, x_gp, y, color_text, 0);
            // [售價]
            y += graphics.fontHeight;
            tmp = "NTD " + payPrice + " 元";
            graphics.drawText(tmp, x_gp, y, 0);
            y += (graphics.fontHeight * 2);
            // [付款方式 :]
            tmp = "付款方式 :";
            graphics.fillRoundRect(0, y, Renderer.width, graphics.fontHeight + 1, 4, 4, color_title);
            graphics.drawString(tmp, x_gp, y, color_text, 0);
            // [付款方式]
            y += graphics.fontHeight;
            graphics.drawText("手機扣款", x_gp, y, 0);

            // [1]確定
            tmp = "[1]確定";
            int w = graphics.stringWidth(tmp) + 8;
            y = Renderer.height - graphics.fontHeight - 8;
            graphics.fillRoundRect(2, y, w, graphics.fontHeight + 2, 4, 4, Renderer.rgb(191, 190, 190));
            graphics.fillRoundRect(3, y + 1, w - 2, graphics.fontHeight - 1, 4, 4, Renderer.rgb(248, 232, 57));
            graphics.drawText(tmp, x_gp, y, Renderer.rgb(192, 0, 0));
            // [3]取消 (same button width as [1])
            tmp = "[3]取消";
            // The cancel button reuses the confirm button's width w. When both labels are the same
            // width, a label width s gives x = width - s - 10 and a button of s + 8, so it ends 2
            // px from the right edge. This mirrors the confirm button starting at x = 2.
            int x = Renderer.width - graphics.stringWidth(tmp) - 8 - 2;
            graphics.fillRoundRect(x, y, w, graphics.fontHeight + 2, 4, 4, Renderer.rgb(191, 190, 190));
            graphics.fillRoundRect(x + 1, y + 1, w - 2, graphics.fontHeight - 1, 4, 4, Renderer.rgb(248, 232, 57));
            graphics.drawText(tmp, x + 2, y, Renderer.rgb(192, 0, 0));
        }

        if (payState == 40) {
            // 扣款失敗
            int box_x = Renderer.width - 180 >> 1;
            int box_y = Renderer.height - 60 >> 1;
            DialogBox.drawFrame(box_x, box_y, 15, 5, 0, 16);

            int y = box_y + 10;
            String tmp = "扣款失敗!是否重試";
            graphics.drawString(tmp, (Renderer.width - graphics.stringWidth(tmp)) / 2, y, 0xffffff, 0);

            Image img_yes = null, img_no = null;
            y += 36;
            if (yesNoChoice == 0) {
                img_yes = imageBank.getImage(135);
                SpriteImageCache.setColorAdjust(50, 50, 50);
                img_no = imageBank.getTintedImage(136, 4);
            }
            if (yesNoChoice == 1) {
                img_no = imageBank.getImage(136);
                SpriteImageCache.setColorAdjust(50, 50, 50);
                img_yes = imageBank.getTintedImage(135, 4);
            }

            graphics.drawImage(img_yes, box_x + 58, y);
            graphics.drawImage(img_no, box_x + 83, y);
        }

        if (payState == 45) {
            // 扣款成功
            DialogBox.drawFrame(Renderer.width - 180 >> 1, Renderer.height - 36 >> 1, 15, 3, 0, 16);

            String tmp = "扣款成功!請繼續遊戲";
            graphics.drawString(tmp, (Renderer.width - graphics.stringWidth(tmp)) / 2,
                    (Renderer.height - graphics.fontHeight) / 2, 0xffffff, 0);
        }

        if (payState == 2 || payState == 5 || payState == 20) {
            DialogBox.drawFrame(Renderer.width - 144 >> 1, Renderer.height - 36 >> 1, 12, 3, 0, 16);
            String tmp = "連線中...";
            graphics.drawString(tmp, (Renderer.width - graphics.stringWidth(tmp)) / 2,
                    (Renderer.height - graphics.fontHeight) / 2, 0xffffff, 0);
        }
    }

    public final void paint(Graphics g) {
        if (stopped) {
            return;
        }

        Graphics buffer = graphics.begin(g);

        // The first chain picks the base screen. The exact values must come before the >= 18 test,
        // or they would fall into the plain game view. States 18, 200 and 1000 reach that view and
        // then get their overlay from the second chain. Values below 18 that are not listed draw
        // no base screen.
        if (resourcesLoaded) {

            if (systemMenuOpen) {
                renderScreen();

            } else if (gameState == 100) {
                drawCampMenu();

            } else if (gameState == 120) {
                drawItemMenu();

            } else if (gameState == 300) {
                drawSaveSlotScreen();

            } else if (gameState == 500) {
                drawEquipMenu();

            } else if (gameState == 2000) {
                drawChoiceBox();

            } else if (gameState == 3000) {
                paintOverlay();

            } else if (gameState == 7777) {
                drawConnecting();

            } else if (gameState == 8888) {
                paintStageExit();

            } else if (gameState == 9999) {
                drawIntro();

            } else if (gameState == 60) {
                renderTransition();

            } else if (gameState >= 18) {
                renderGame();
                dialogBox.draw();
            }

            if (gameState == 18) {
                drawPreviewPanel();

            } else if (gameState == 200) {
                drawBattleResult();

            } else if (gameState == 1000) {
                drawNotice();
            }

        } else {
            renderFrame(buffer);
        }

        // The fade is drawn after the screen so it covers everything. The play timer ticks once
        // per painted frame, and flush comes last.
        fader.render();
        tickPlayTime();

        graphics.flush();
    }

    private void resetAllStates() {
        resetPlayerStats();

        // -1 marks an empty selection or slot throughout these arrays.
        player.mountSlot = -1;
        player.mountId = -1;
        player.specialSlotIndex = -1;
        player.specialSlotItem = -1;

        for (int i = 0; i < player.weaponSlots.length; i++) {
            player.weaponSlots[i] = -1;
            player.weaponIds[i] = -1;
        }

        for (int i = 0; i < player.armorSlots.length; i++) {
            player.armorSlots[i] = -1;
            player.armorIds[i] = -1;
        }
    }

    private static void resetPlayerStats() {
        player.score = 0;
        player.transformTimer = 0;
        player.transformState = 0;
        player.magic = 0;

        player.hitCount = 0;
        player.hitTimer = 0;
        player.randomValue = 0;
        player.randomStep = 0;
        player.cooldown = 0;
        player.skillCooldown = 0;

        player.exp = 0;
        player.stepCount = 0;
        player.attackBonus = 0;
        // The reset level is 2, while a fresh game in startStage uses GameData.startLevel.
        player.level = 2;

        player.status = 0;

        player.health = 0;
        player.levelIndex = 0;

        for (int i = 0; i < 4; i++)
            player.settings[i] = 0;

        // buff timers and amounts
        player.buffValue = 0;
        player.speedBonusTimer = 0;
        player.speedBonus = 0;
        player.accessoryBonusTimer = 0;
        player.accessoryBonus = 0;
        player.healBonusTimer = 0;
        player.healBonus = 0;
        player.invincibleTimer = 0;
        player.relation = 0;
        player.extraState = 0;
    }

    private void updatePlayerInput() {
        ActorData me;

        // Any of the bits in 0x1003c000 blocks all input this frame. Bit 0x10000000 is the same
        // one the stage exit waits on.
        if (((me = player.actor).flags & 0x1003c000) != 0)
            return;
        if ((me.flags & 0x800000) != 0 && me.spriteId >= 1) {
            return;
        }

        // 隱藏中: wait until the sprite is visible again
        if ((me.flagsHigh & 0x40000000) != 0) {
            actScript.execute(me.act, me);
            if ((me.act.flags & 1) == 0)
                return;

            me.flagsHigh &= 0xbfffffff;

            if ((me.flagsHigh & 0x80000000) != 0) {
                int prevAnimId = me.act.animId;
                me.act.animId = player.lastSpriteId;
                player.lastSpriteId = prevAnimId;
            }
        }
        // 524288 is 0x80000, the moving bit. It is cleared every frame and set again by any held
        // direction, and the idle check at the end relies on that.
        me.flags &= ResourceLoader.invert(524288);

        if ((me.flagsHigh & 0x40000000) == 0)
        {
            if (resourceLoader.isPressed(112)) {
                if ((me.flagsHigh & 0x80000000) != 0) {
                    updateMonsterAction(me, 30);
                    return;
                }
                if ((me.stateFlags & 0x20) != 0) {
                    updateMonsterAction(me, 80);
                    return;
                }
            }

            if ((resourceLoader.isPressed(119) || resourceLoader.isPressed(121)) && !player.inBattle) {
                int count = 0;
                // Only the first 8 pending kinds are counted, so player.armorIds needs at least 8
                // entries. A kind of -1 marks an empty slot.
                for (int i = 0; i < 8; i++) if (player.armorIds[i] >= 0) count++;
                if (count > 0) {
                    openPartyMenu(1, 0);
                    gameState = 50;
                    return;
                }
            }

            // Both branches return, so using an item skips movement for that frame. Mode 0 is used
            // when bit 0x10 of stateFlags is set.
            if (resourceLoader.isPressed(113)) {
                if ((me.stateFlags & 0x10) != 0) {
                    useItem(me, 0);
                    return;
                }
                useItem(me, 1);
                return;
            }
        }

        // 移動
        if (resourceLoader.isHeld(63) || resourceLoader.isHeld(114)) {
            me.flags |= 0x80000;
            me.act.frame = 2 + (me.facing & 1);
            actScript.execute(me.act, me);
            // Vertical steps are walkSpeed - 2 and horizontal steps are walkSpeed. With walkSpeed 6, that is 4
            // px up or down and 6 px sideways.
            moveActor(me, 0, -(me.walkSpeed - 2));
        }

        if (resourceLoader.isHeld(62) || resourceLoader.isHeld(120)) {
            me.flags |= 0x80000;
            me.act.frame = 2 + (me.facing & 1);
            actScript.execute(me.act, me);
            moveActor(me, 0, me.walkSpeed - 2);
        }
        if (resourceLoader.isHeld(61) || resourceLoader.isHeld(116)) {
            me.flags |= 0x80000;
            // facing is 0 after moving toward negative x, 1 toward positive x. The
            // walk pose is attr 2 + facing and the idle pose is attr 0 + facing.
            me.facing = 0;
            me.act.frame = 2;
            actScript.execute(me.act, me);
            moveActor(me, -me.walkSpeed, 0);
        }
        if (resourceLoader.isHeld(60) || resourceLoader.isHeld(118)) {
            me.flags |= 0x80000;
            me.facing = 1;
            me.act.frame = 3;
            actScript.execute(me.act, me);
            moveActor(me, me.walkSpeed, 0);
        }

        if (!player.inBattle) {
            if ((me.stateFlags & 0x10) != 0)
                pickUpItem(me);
            if (resourceLoader.released(59) || resourceLoader.released(117)) {
                if ((me.stateFlags & 0x10) == 0) {
                    if ((me.flagsHigh & 0x80000000) != 0) {
                        updateMonsterAction(me, 30);
                        return;
                    }
                    if (pickUpItem(me) > 0) {
                        me.flagsHigh |= 0x40000000;
                        return;
                    }
                }

                if ((me.stateFlags & 0x10) != 0)
                    me.turnCount = 1;
                else
                    me.turnCount = 0;

                updateMonsterAction(me, 12);
                return;
            }

        }

        // idle pose when not moving
        if ((me.flags & 0x80000) == 0) {
            me.act.frame = 0 + (me.facing & 1);
            actScript.execute(me.act, me);
        }
    }

    private void startStage(int stage) {
        player.pendingEvent = null;

        if (cheatMode)
            player.ammo = 99999;

        // A fresh game wipes progress and tallies together over switchBits.length, so tallies
        // must be at least that long.
        if (freshGame) {
            // fresh game
            player.difficulty = 3;

            for (int i = 0; i < switchBits.length; i++) {
                switchBits[i] = 0;
                player.tallies[i] = 0;
            }
            player.actor = null;
            player.pendingEvent = null;

            player.mapNumber = 1;
            player.exp = 0;
            player.stepCount = 0;
            player.travelX = 0;
            player.travelY = 0;
            player.eventCount = 0;
            player.eventIndex = 0;
            player.score = 0;
            player.stageBonus = 0;
            player.stageRank = 0;
            player.stageExtra = 0;
            player.health = 0;
            player.levelIndex = 0;
            short[] params;
            // When readEntryRecord returns null, maxPoints, stageRegion and tier keep their
            // previous values. Points are stored times ten, so a param of 12 gives 120.
            if ((params = GameData.readEntryRecord(resourceLoader, player.difficulty, player.mapNumber)) != null) {
                player.maxPoints = params[0] * 10;
                player.stageBonus = params[3];
                player.stageRank = (byte) params[4];
                player.stageRegion = (byte) params[5];
                player.tier = (byte) params[6];
            }

            player.attackBonus = 0;
            player.level = GameData.startLevel;
            player.status = 0;
            player.speedBonusTimer = 0;
            player.speedBonus = 0;
            player.accessoryBonusTimer = 0;
            player.accessoryBonus = 0;
            player.healBonusTimer = 0;
            player.healBonus = 0;
            player.invincibleTimer = 0;
            player.relation = 0;
        }
        // These per-stage counters are cleared on every stage start, fresh game or not.
        player.unlockCount = 0;
        player.hitCount = 0;
        player.hitTimer = 0;
        player.randomValue = 0;
        player.randomStep = 0;
        player.cooldown = 0;
        player.skillCooldown = 0;
        player.transformState = 0;
        player.transformTimer = 0;
        player.regionLock = 0;
        player.zoneValue = 0;
        player.zoneTimer = 0;

        // Must run after player.difficulty is settled, since a fresh game has just set it to 3.
        GameData.readRecordsFor(resourceLoader, player.difficulty);
        player.hasBye = false;
        player.inBattle = false;
        // Stages whose column 8 is 2 or more leave through exit 8, and all others through exit 1.
        if (GameData.frameTable[stage][8] >= 2) {
            startExit(8);
            return;
        }
        startExit(1);
    }

    private static void tickTimers() {
        // Every counted hit restarts comboTimer at 75; when it runs out the combo ends, and
        // maxCombo keeps the best run.
        if (player.comboTimer > 0) {
            player.comboTimer--;
            if (player.comboTimer == 0) {
                player.comboCount = 0;
            }
        }
    }

    private void tickEffects() {
        // The bonus timers pickUpItem sets are counted down in updateHero itself, after this call;
        // nothing else is left to tick here.
    }

    private void updateHero() {
        ActorData me;

        if ((me = player.actor) == null) {
            return;
        }

        // Owning goods 205 fills weaponId up to shopPrice. The check at the end then keeps bit
        // 0x20 set for as long as weaponId stays at or above shopPrice.
        if (billing.getItemCount(205) > 0)
        {
            player.actor.weaponId = player.actor.shopPrice;
            me.stateFlags |= 0x20;
        }
        // swap to the alternate frame set
        if ((me.flagsHigh & 0x100000) != 0) {
            if (me.act.animId == 3)
                me.act.animId = 8;
            else if (me.act.animId >= 43 && me.act.animId <= 47)
                me.act.animId += 167;

        } else {
            if (player.mountId == 2) {
                if (me.act.animId == 3)
                    me.act.animId = 6;
                else if (me.act.animId >= 43 && me.act.animId <= 47)
                    me.act.animId += 157;
            }
            if (player.mountId == 3) {
                if (me.act.animId == 3)
                    me.act.animId = 7;
                else if (me.act.animId >= 43 && me.act.animId <= 47)
                    me.act.animId += 162;
            }
        }

        if ((me.flagsHigh & 0x400000) != 0) {
            me.act.flags |= 0x1000;
            me.act.modeParam = 4;
        }
        if ((me.flags & 0x10004000) != 0) {
            return;
        }
        if ((me.stateFlags & 1) != 0) {
            return;
        }
        if ((me.flagsHigh & 0x1000000) != 0) {
            cursorSprite.animId = 145;
            cursorSprite.frame = 2;
            actScript.runAct(cursorSprite);
        }

        tickTimers();

        tickEffects();

        // 變身時間
        player.transformTimer--;
        if (player.transformTimer < 0) {
            player.transformState = 0;
            player.transformTimer = 0;
        }

        if ((me.flagsHigh & 0x2000000) != 0) {
            player.goldPopupTimer--;
            player.iconOffsetY[0]--;
            if (player.goldPopupTimer <= 0) {
                me.flagsHigh &= 0xfdffffff;
            }
        }

        // timed buffs: count down and undo when they run out
        if ((me.stateFlags & 4) != 0) {
            player.invincibleTimer--;
            if (player.invincibleTimer <= 0) {
                if ((me.flagsHigh & 0x1000000) != 0) {
                    me.flagsHigh &= 0xfeffffff;
                }
                player.invincibleTimer = 0;
                me.stateFlags &= ResourceLoader.invert(4);
            }
        }
        if ((me.stateFlags & 8) != 0) {
            player.speedBonusTimer--;
            if (player.speedBonusTimer <= 0) {
                me.walkSpeed -= player.speedBonus;
                player.speedBonusTimer = 0;
                me.stateFlags &= ResourceLoader.invert(8);
            }
        }
        if ((me.stateFlags & 2) != 0) {
            player.accessoryBonusTimer--;
            if (player.accessoryBonusTimer <= 0) {
                me.accessoryId -= player.accessoryBonus;
                player.accessoryBonusTimer = 0;
                me.stateFlags &= ResourceLoader.invert(2);
            }
        }

        if ((me.stateFlags & 0x100) != 0) {
            player.healBonusTimer--;
            if (player.healBonusTimer <= 0) {
                me.healAmount -= player.healBonus;
                player.healBonusTimer = 0;
                me.stateFlags &= ResourceLoader.invert(256);
            }
        }

        if (me.weaponId >= me.shopPrice) {
            if ((me.stateFlags & 0x20) == 0)
                me.stateFlags |= 0x20;
        } else {
            me.stateFlags &= ResourceLoader.invert(32);
        }

        // 更新相機位置
        updateCamera(camera.markerAt(me.x), camera.markerDirectionAt(me.x));

        if ((me.flags & 0x40000000) != 0) {
            return;
        }

        advanceLevel(1);
        // level up
        if (player.levelIndex < GameData.levelExp.length && player.exp >= GameData.levelExp[player.levelIndex] && player.level < maxLevel) {
            player.levelIndex++;
            player.level++;
            spawnSprite(me, 181, 5, 0, me.x, me.y);
        }

        int rv;
        // Region changes are ignored while regionLock is nonzero. A stage with column 10 above 0
        // opens screen 300, and any other stage fades out with mode 13 into state 30.
        if (player.regionLock == 0 && (rv = findRegionId(me.x, me.y)) > 0) {
            currentStage = rv;
            Device.alert(1000);

            if (GameData.frameTable[currentStage][10] > 0) {
                inputLocked = false;
                setStepMode(1, true, -1);
                gameState = 300;
                return;
            }
            fader.setMode(13);
            gameState = 30;
            return;
        }
    }

    private static int randomInt(int max)
    {
        // The mask clears the sign bit, so the result lies in 0 .. max-1. max must be above 0, or
        // the modulo throws ArithmeticException.
        return ((random.nextInt() & 0x7fffffff) % max);
    }

	/**
	 * The remainder keeps the sign of nextInt(), so the result lies between -(max-1) and max-1
	 * rather than 0 and max-1.
	 */
	private static int randomSigned(int max) {
		return random.nextInt() % max;
	}

	/**
	 * Walks the record list for one id. With apply false the records are only stepped over, and
	 * nothing is loaded.
	 */
	private void decodeRecords(int id, boolean apply) {
		byte[] buffer = new byte[18];
		// The list start is an int in a 4-byte offset table at id*4. Each record is a 2-byte
		// marker plus 17 data bytes, so the stride is 19. The walk stops at a Short.MAX_VALUE
		// marker or at the end of the data.
		for (int offset = ResourceLoader.readInt(mapRecords, id * 4);; offset += 17) {
			if (offset < mapRecords.length) {
				short value = ResourceLoader.readShort(mapRecords, offset);
				offset += 2;
				if (value == Short.MAX_VALUE) {
					break;
				}

				// Ids above 120 load their records as kind 1, all others as kind 0. Only 17 of the
				// 18 buffer bytes are filled, so the last byte stays zero.
				if (id > 120) {
					System.arraycopy(mapRecords, offset, buffer, 0, 17);
					if (apply) loadSprite(buffer, 1);
				} else {
					System.arraycopy(mapRecords, offset, buffer, 0, 17);
					if (apply) loadSprite(buffer, 0);
				}
			} else break;
		}
	}

	private static void loadAiData() {
		// Drops the old array before reading, so both copies are never held at once.
		aiData = null;
		aiData = resourceLoader.loadBytes("/AI.dat");
	}

	/**
	 * Runs one actor's AI script until an opcode uses up the frame. Returns true only when the
	 * script actually ran this call.
	 */
	private boolean updateAi(ActorData sprite) {
		if (blackoutTimer > 0) {
			return false;
		}
		// Flag 0x400000 (fleeing) zeroes the timer, so the decrement below drops it under zero and
		// the script runs every frame.
		if ((sprite.flags & 0x400000) != 0) {
			sprite.aiTimer = 0;
		}

		if ((sprite.flags & 0x34000) != 0) {
			return false;
		} else if ((sprite.flags & 0x800000) != 0) {
			return false;
		} else {
			// The script runs once every aiPeriod calls. For example, aiPeriod 3 means it runs
			// on every third call.
			sprite.aiTimer--;
			if (sprite.aiTimer > 0) {
				// 计时未到，本帧不执行AI
				return false;
			} else {
				
				sprite.aiTimer = sprite.aiPeriod;

				byte[] ai = aiData;
				// An aiScriptBase of 0 means not yet resolved. The base is then read from a table of
				// shorts at aiScriptId*2, so no script may start at offset 0.
				if (sprite.aiScriptBase == 0) {
					sprite.aiScriptBase = ResourceLoader.readShort(ai, sprite.aiScriptId << 1);
					sprite.pc = 0;
				}

				// An opcode that sets running false ends this frame. One that only does continue
				// falls through to the next opcode in the same frame.
				for (boolean running = true; running;) {
					int pos = sprite.aiScriptBase + sprite.pc;

					// The opcode byte is at pos and its operands start at pos+2. Each case adds
					// its own length to pc.
					byte op = ai[pos];
					switch (op) {
						case 2: // 跳转到AI
							// The id is unsigned, 0..255. The new script is resolved on the next
							// run, and pc is reset below.
							sprite.aiScriptId = (short) ResourceLoader.unsignedByte(ai[pos + 2]);
							sprite.aiScriptBase = 0;
							break;
						case 11: {
							// 如果主角在横向范围内，移动
							if ((sprite.flags & 0x500000) == 0) {
								// Operands: +2 is the detect range in tiles, +3/+4 is the stop box
								// in tiles, +5 is the chance in percent. Flag 0x4000000, set by
								// opcode 14, chases whatever the roll or the range.
								int range = ai[pos + 2] * cellWidth;
								int dist = Math.abs(player.actor.x - sprite.x);
								int roll = randomInt(100);
								// 概率不够或者超出攻击范围
								if ((sprite.flags & 0x4000000) == 0 && (roll > ai[pos + 5] || dist > range)) {
									// 786432 is 0x80000|0x40000, the moving and chasing bits.
									sprite.flags = sprite.flags & ResourceLoader.invert(786432);
									sprite.pc += 6;
									continue;
								}

								// 在攻击范围中：如果竖向在一个范围内，不移动
								int rangeX = ai[pos + 3] * cellWidth;
								int rangeY = ai[pos + 4] * cellHeight;
								int distY = Math.abs(player.actor.y - sprite.y);
								if (dist < rangeX && distY < rangeY) {
									sprite.flags = sprite.flags & ResourceLoader.invert(786432);
									sprite.pc += 6;
									continue;
								}

								// 在攻击范围中：朝主角方向移动
								if (sprite.x - player.actor.x < 0) {
									// The low nibble of facing is the horizontal direction, 1
									// meaning the hero is to the right. The high nibble (vertical
									// direction) is kept.
									sprite.facing = (byte) (sprite.facing & 240 | 1);
								} else {
									sprite.facing = (byte) (sprite.facing & 240 | 0);
								}

								int speed = sprite.aiStep;
								if (speed > 0) {
									// sum is twice the horizontal distance. For example, dist 10
									// and speed 4 give sum 20, so the actor steps 4 toward the
									// hero. A sum not above speed moves it exactly onto the hero's
									// x.
									int sum = dist + Math.abs(player.actor.x - sprite.x);
									if (sum > rangeX || (sprite.flags & 0x4000000) != 0) {
										if (sum > speed) {
											if (player.actor.x < sprite.x) {
												speed = -speed;
											}
										} else {
											speed = player.actor.x - sprite.x;
										}

										moveActor(sprite, speed, 0);
									}

									int distYy = Math.abs(player.actor.y - sprite.y);
									if (distYy > rangeY || (sprite.flags & 0x4000000) != 0) {
										int speedY;
										int deltaY = player.actor.y - sprite.y;
										// Spreads the vertical move over the horizontal step
										// count. For example, deltaY -30 with speed 4 gives steps
										// 7 and speedY -4. A gap smaller than speed gives steps 0
										// and the whole delta at once.
										int steps = distYy / sprite.aiStep;
										if (steps > 0) {
											speedY = deltaY / steps;
										} else {
											speedY = deltaY;
										}
										moveActor(sprite, 0, speedY);
									}
								}

								// Frames 2/3 are walking left/right, and frames 0/1 (set below)
								// are idle.
								sprite.act.frame = 2 + (sprite.facing & 1);
								actScript.execute(sprite.act, sprite);

								sprite.flags |= 786432;
								sprite.idleTicks = 0;

								running = false;
							}
							sprite.pc += 6;
							continue;
						}
						case 12: {
							// 如果主角在横向范围内，移动
							if ((sprite.flags & 0x400000) == 0) {
								// Retreat. Operands: +2 detect range, +3 flee distance (both in
								// tiles), +4 chance. With 0x100000 set the roll is 100, so this
								// passes only when the chance is 100 or more.
								int range = ai[pos + 2] * cellWidth;
								int dist = Math.abs(player.actor.x - sprite.x);
								int roll = randomInt(100);
								if ((sprite.flags & 0x100000) != 0) {
									roll = 100;
								}
								if (roll > ai[pos + 4] || dist > range) {
									sprite.flags = sprite.flags & ResourceLoader.invert(1572864);
									sprite.pc += 5;
									continue;
								}

								// 面向主角
								if (sprite.x - player.actor.x < 0) {
									sprite.facing = (byte) (sprite.facing & 240 | 1);
								} else {
									sprite.facing = (byte) (sprite.facing & 240 | 0);
								}

								int rangeX = ai[pos + 3] * cellWidth;
								int speed;
								if ((speed = sprite.aiStep) > 0) {
									if (dist < rangeX) {
										if (dist > speed) {
											if (player.actor.x > sprite.x) {
												speed = -sprite.aiStep;
											}
										} else {
											// Steps away from the hero, by at most speed. The
											// actor still faces the hero.
											speed = -(player.actor.x - sprite.x);
										}
										moveActor(sprite, speed, 0);

										sprite.act.frame = 2 + (sprite.facing & 1);
										actScript.execute(sprite.act, sprite);

										// 1572864 is 0x100000|0x80000. Opcodes 13 and 15 are
										// skipped while 0x100000 is set.
										sprite.flags |= 1572864;
										sprite.idleTicks = 0;
									} else {
										sprite.flags = sprite.flags & ResourceLoader.invert(1048576);
									}
								}
								running = false;
							}
							sprite.pc += 5;
							continue;
						}
						case 13: {
							// Flight when health is low. Operands: +2 health threshold in percent
							// (sprite.status is used instead when flag 64 is set), +3 chance, +4
							// step size.
							if ((sprite.flags & 0x100000) == 0) {
								int roll = randomInt(100);
								if (roll <= ai[pos + 3] || (sprite.flags & 0x400000) != 0) {

									// Each run moves twice the step. For example, speed 3 moves 6
									// px along the facing.
									int[] dirs = new int[]{-2, 2};

									int pct = 0;
									if ((sprite.flags & 64) != 0) {
										pct = sprite.status;
									} else {
										pct = sprite.hp * 100 / sprite.fullHp;
									}

									// 沿当前朝向快速移动
									if ((sprite.flags & 0x400000) != 0) {
										if (ai[pos + 4] > 0) {
											sprite.x += ai[pos + 4] * dirs[sprite.facing & 1];
										} else {
											sprite.x += sprite.aiStep * dirs[sprite.facing & 1];
										}

										sprite.act.frame = 2 + (sprite.facing & 1);
										actScript.execute(sprite.act, sprite);
										sprite.flags |= 4718592;
										sprite.idleTicks = 0;

										boolean facingRight = (sprite.facing & 1) != 0;
										if (facingRight) {
											// An actor 32 px past the camera edge either returns
											// to its home animation (while repeats remain) or is
											// removed.
											if (sprite.x > camera.right + 32) {
												if (sprite.respawnDelay > 0) {
													sprite.lifeTimer = sprite.lifeSpan;
													sprite.flags &= ResourceLoader.invert(33554432);
													sprite.flags |= 32768;
													sprite.stateFlags |= 1;
													sprite.startX = 0;
													sprite.act.frame = 0 + (sprite.facing & 1);
													actScript.execute(sprite.act, sprite);
												} else {
													removeUnit(sprite);
												}
											}
										} else {
											if (sprite.x < camera.left - 32) {
												if (sprite.respawnDelay > 0) {
													sprite.lifeTimer = sprite.lifeSpan;
													sprite.flags &= ResourceLoader.invert(33554432);
													sprite.flags |= 32768;
													sprite.stateFlags |= 1;
													sprite.startX = 0;
													sprite.act.frame = 0 + (sprite.facing & 1);
													actScript.execute(sprite.act, sprite);
												} else {
													removeUnit(sprite);
												}
											}
										}

										running = false;
									} else if (pct <= ai[pos + 2]) {
										// Starting flight only sets the flags and turns away from
										// the hero. It does not end the frame, so the following
										// opcodes still run.
										sprite.flags |= 4718592;

										// 背向主角
										if ((sprite.flags & 64) == 0) {
											if (sprite.x - player.actor.x < 0) {
												sprite.facing = (byte) (sprite.facing & 240 | 0);
											} else {
												sprite.facing = (byte) (sprite.facing & 240 | 1);
											}
										}
									}
								}
							}
							sprite.pc += 5;
							continue;
						}
						case 14: {
							// Sets the forced-chase flag used by opcode 11. This code never clears
							// it.
							int range = ai[pos + 2] * cellWidth;
							if (Math.abs(player.actor.x - sprite.x) < range) {
								sprite.flags |= 67108864;
							}

							sprite.pc += 3;
							continue;
						}
						case 15: {
							if ((sprite.flags & 0x100000) == 0) {
								// Same as 13, but starts when fleeDelay has run out. Operand +2
								// is the chance.
								int roll = randomInt(100);
								if (roll <= ai[pos + 2] || (sprite.flags & 0x400000) != 0) {

									int[] dirs = new int[]{-2, 2};

									// 沿当前朝向快速移动
									if ((sprite.flags & 0x400000) != 0) {
										sprite.x += sprite.aiStep * dirs[sprite.facing & 1];
										sprite.act.frame = 2 + (sprite.facing & 1);
										actScript.execute(sprite.act, sprite);
										sprite.flags |= 4718592;
										sprite.idleTicks = 0;

										boolean facingRight = (sprite.facing & 1) != 0;
										if (facingRight) {
											if (sprite.x > camera.right + 32) {
												if (sprite.respawnDelay > 0) {
													sprite.lifeTimer = sprite.lifeSpan;
													sprite.flags &= ResourceLoader.invert(33554432);
													sprite.flags |= 32768;
													sprite.stateFlags |= 1;
													sprite.startX = 0;
													sprite.act.frame = 0 + (sprite.facing & 1);
													actScript.execute(sprite.act, sprite);
												} else {
													removeUnit(sprite);
												}
											}
										} else {
											if (sprite.x < camera.left - 32) {
												if (sprite.respawnDelay > 0) {
													sprite.lifeTimer = sprite.lifeSpan;
													sprite.flags &= ResourceLoader.invert(33554432);
													sprite.flags |= 32768;
													sprite.stateFlags |= 1;
													sprite.startX = 0;
													sprite.act.frame = 0 + (sprite.facing & 1);
													actScript.execute(sprite.act, sprite);
												} else {
													removeUnit(sprite);
												}
											}
										}

										running = false;
									} else if (fleeDelay <= 0) {
										sprite.flags |= 4718592;

										// 背向主角
										if ((sprite.flags & 64) == 0) {
											if (sprite.x - player.actor.x < 0) {
												sprite.facing = (byte) (sprite.facing & 240 | 0);
											} else {
												sprite.facing = (byte) (sprite.facing & 240 | 1);
											}
										}
									}
								}
							}
							sprite.pc += 3;
							continue;
						}
						case 16: {
							// Integer percent. For example, hp 30 of maxHp 120 gives 25.
							int pct = sprite.hp * 100 / sprite.fullHp;
							if (pct <= ai[pos + 2]) {
								sprite.act.animId = ai[pos + 3];
								actScript.execute(sprite.act, sprite);
							}

							sprite.pc += 4;
							continue;
						}
						case 17: {
							int pct = sprite.hp * 100 / sprite.fullHp;
							if (pct <= ai[pos + 2]) {
								// Phase change below the threshold. +3 data id, +4 hitbox id, +5
								// script id, +6 flags, +7 nonzero sets startX 22.
								if (ai[pos + 7] != 0) {
									sprite.startX = 22;
									sprite.flags |= 8388608;
								}
								if (ai[pos + 6] != 0) {
									// The old flag bits are cleared before the new ones are ORed
									// in. The operand is a signed byte, so values above 127 would
									// also set every high bit.
									sprite.flags &= ResourceLoader.invert(205915135);
									sprite.flags &= -129;

									sprite.flagsHigh &= -25;
									sprite.stateFlags &= -17;
									sprite.flags |= ai[pos + 6];
								}
								if (ai[pos + 5] != 0) {
									// The pc += 8 below is harmless after a script switch, because
									// the zeroed aiScriptBase makes the next run reset pc to 0.
									sprite.aiScriptId = ai[pos + 5];
									sprite.aiScriptBase = 0;
									sprite.pc = 0;
								}

								if (ai[pos + 4] != 0) {
									sprite.act.animId = ai[pos + 4];
									actScript.execute(sprite.act, sprite);
								}
								if (ai[pos + 3] != 0) {
									sprite.castRange = ai[pos + 3];
									loadActorData(sprite, sprite.castRange);
								}
							}

							sprite.pc += 8;
							running = false;
							continue;
						}
						case 18: {
							int pct = sprite.hp * 100 / sprite.fullHp;
							if (pct <= ai[pos + 2]) {
								// The spawn radius is always at least 20.
								int radius = 20 + ai[pos + 4];
								spawnActor(sprite, sprite.x, sprite.y, sprite.facing, ai[pos + 3], radius);
							}

							sprite.pc += 5;
							running = false;
							continue;
						}
						case 19: {
							int pct = sprite.hp * 100 / sprite.fullHp;
							if (pct <= ai[pos + 2]) {
								byte count = ai[pos + 3];

								for (int i = 0; i < count; i++) {
									createBulletActor(sprite.attack, ai[pos + 4], sprite.x, sprite.y, sprite.facing);
								}

								// 生成的部件为0时移除自身
								if (ai[pos + 4] == 0) {
									// With part id 0 the actor removes itself and pc is not
									// advanced.
									sprite.flags |= 33554432;
									sprite.flags |= 32768;
									removeUnit(sprite);
									running = false;
									continue;
								}
							}

							sprite.pc += 5;
							running = false;
							continue;
						}
						case 21: {
							// 横向巡逻
							if ((sprite.flags & 0x540000) == 0) {
								sprite.idleTicks = 0;

								// Horizontal patrol between homeX-range and homeX+range. On
								// reaching a bound the actor only turns that frame.
								int range = ai[pos + 2] * cellWidth;
								if ((sprite.facing & 1) == 0) {
									if (sprite.x <= sprite.homeX - range) {
										sprite.facing = 1;
									} else {
										moveActor(sprite, -sprite.aiStep, 0);
									}
								} else {
									if (sprite.x >= sprite.homeX + range) {
										sprite.facing = 0;
									} else {
										moveActor(sprite, sprite.aiStep, 0);
									}
								}

								sprite.flags |= 524288;
								sprite.act.frame = 2 + (sprite.facing & 1);
								actScript.execute(sprite.act, sprite);
								running = false;
							}

							sprite.pc += 3;
							continue;
						}
						case 22: {
							// 纵向巡逻
							if ((sprite.flags & 0x540000) == 0) {
								sprite.idleTicks = 0;

								int range = ai[pos + 2] * cellHeight;
								// High nibble 16 moves up. Anything else moves down and is
								// rewritten as 32 on reaching the upper bound.
								if ((sprite.facing & 240) == 16) {
									if (sprite.y <= sprite.homeY - range) {
										sprite.facing = (byte) ((sprite.facing & 15) + 32);
									} else {
										moveActor(sprite, 0, -sprite.aiStep);
									}
								} else {
									if (sprite.y >= sprite.homeY + range) {
										sprite.facing = (byte) ((sprite.facing & 15) + 16);
									} else {
										moveActor(sprite, 0, sprite.aiStep);
									}
								}

								sprite.flags |= 524288;
								sprite.act.frame = 2 + (sprite.facing & 1);
								actScript.execute(sprite.act, sprite);
								running = false;
							}
							sprite.pc += 3;
							continue;
						}
						case 31: {
							if ((sprite.flags & 4194304) == 0) {
								// Sets the per-step velocity and the step count for opcode 32.
								// This is skipped while fleeing.
								sprite.speedX = ai[pos + 2];
								sprite.speedY = ai[pos + 3];
								sprite.stepsLeft = ai[pos + 4];
								sprite.idleTicks = 0;
								running = false;
							}
							sprite.pc += 5;
							continue;
						}
						case 32: {
							if ((sprite.flags & 4194304) != 0) {
								sprite.pc += 2;
								running = false;
								continue;
							}

							// The count is decremented before each move and checked after it. A
							// count of 4 therefore gives 5 steps.
							sprite.stepsLeft--;
							sprite.x += sprite.speedX;
							sprite.y += sprite.speedY;
							sprite.flags = sprite.flags | 524288;
							sprite.idleTicks = 0;
							sprite.act.frame = 2 + (sprite.facing & 1);

							actScript.execute(sprite.act, sprite);

							if (sprite.stepsLeft < 0) {
								sprite.speedX = 0;
								sprite.speedY = 0;
								sprite.pc += 2;
							}

							// Hitbox flag 4 makes the moved actor collide with the level.
							if ((sprite.act.flags & 4) != 0) {
								hitLeft = sprite.x + sprite.attackLeft;
								hitRight = sprite.x + sprite.attackRight;
								hitTop = sprite.y + sprite.attackTop;
								hitBottom = sprite.y + sprite.attackBottom;

								checkHits(sprite, hitLeft, hitTop, hitRight, hitBottom, false, false);
							}
							running = false;
							continue;
						}
						case 35: {
							sprite.cooldown--;
							if (sprite.cooldown <= 0) {
								sprite.cooldown = 0;
							}
							if (randomInt(100) < ai[pos + 2] && sprite.cooldown <= 0) {
								sprite.cooldown = sprite.cooldownMax;
								sprite.idleTicks = 0;
								sprite.turnCount = ai[pos + 3];
								updateMonsterAction(sprite, 0);
							}

							sprite.pc += 4;
							running = false;
							continue;
						}
						case 36: {
							sprite.accelX = 0;
							sprite.accelY = 0;
							sprite.rangeX = ai[pos + 2];
							sprite.rangeY = ai[pos + 3];
							sprite.speedX = ai[pos + 4];
							sprite.speedY = ai[pos + 5];
							// The step count is a 16-bit value in operands +6 and +7.
							sprite.stepsLeft = ResourceLoader.readShort(ai, pos + 6);
							// The rectangle is registered only while free slots remain.
							if (blockCount < blockMinX.length) {
								sprite.slot = addBlock(sprite.x, sprite.y, sprite.x + sprite.rangeX * cellWidth, sprite.y + sprite.rangeY * cellHeight);
							}

							running = false;
							sprite.pc += 8;
							continue;
						}
						case 37: {
							sprite.stepsLeft--;

							if (sprite.stepsLeft >= 0) {
								// 带动区域内的其他角色一起移动
								int ox = sprite.x;
								int oy = sprite.y;
								// Actors whose position lies within the area, extended 32 px right
								// and down, are carried along by dx/dy.
								int endX = sprite.x + sprite.rangeX * cellWidth + 32;
								int endY = sprite.y + sprite.rangeY * cellHeight + 32;

								for (int idx = actorCount; idx > 0; idx--) {
									ActorData other = actors[actorCount - idx];
									// Flags 0xA000 exclude an actor, and at least one of the bits
									// in 95 must be set.
									if (other != sprite && (other.flags & 40960) == 0 && (other.flags & 95) != 0) {
										if (other.x >= ox && other.y >= oy && other.x <= endX && other.y <= endY) {
											other.x += sprite.speedX;
											other.y += sprite.speedY;
										}
									}
								}

								sprite.x += sprite.speedX;
								sprite.y += sprite.speedY;

								setBlockArea(sprite.slot, sprite.x, sprite.y, sprite.x + sprite.rangeX * cellWidth, sprite.y + sprite.rangeY * cellHeight);
								running = false;
								continue;
							} else {
								// When the count runs out, the registered rectangle is released
								// and the script moves on.
								removeQueueEntry(sprite.slot);
								sprite.stepsLeft = 0;
								sprite.pc += 2;
							}
							running = false;
							continue;
						}
						case 41: {
							sprite.cooldown--;
							if (sprite.cooldown <= 0) {
								sprite.cooldown = 0;
							}

							// The half sizes are unsigned, 0..255 px.
							int halfW = ResourceLoader.unsignedByte(ai[pos + 2]);
							int halfH = ResourceLoader.unsignedByte(ai[pos + 3]);
							if (overlapsRect(sprite.x - halfW, sprite.y - halfH, sprite.x + halfW, sprite.y + halfH, player.actor) && randomInt(100) < ai[pos + 4] && sprite.cooldown <= 0) {
								sprite.cooldown = sprite.cooldownMax;
								sprite.idleTicks = 0;
								sprite.turnCount = ai[pos + 5];
								updateMonsterAction(sprite, 0);
							}

							sprite.pc += 6;
							running = false;
							continue;
						}
						case 42:
							sprite.baseAttack = ResourceLoader.unsignedByte(ai[pos + 2]);
							sprite.baseDefense = ResourceLoader.unsignedByte(ai[pos + 3]);
							sprite.maxMp = ResourceLoader.unsignedByte(ai[pos + 4]);
							sprite.maxHp = ResourceLoader.unsignedByte(ai[pos + 5]);
							sprite.pc += 6;
							running = false;
							continue;
						case 50:
							handleDeath(sprite);
							sprite.pc += 2;
							running = false;
							continue;
						case 127:
							break;
						default:
							continue;
					}
					// 脚本结束或跳转：从头执行
					sprite.pc = 0;
					running = false;
				}

				// Movement opcodes reset idleTicks. After 6 runs without movement the idle frame
				// is shown, unless 0x800000 or 0x80000 is set.
				sprite.idleTicks++;
				if (sprite.idleTicks >= 6) {
					if ((sprite.flags & 0x880000) == 0) {
						sprite.act.frame = 0 + (sprite.facing & 1);
						actScript.execute(sprite.act, sprite);
					}
				}

				return true;
			}
		}
	}

    // Advances one tick of the actor's action state machine; returns false when the actor is not acting.
    private boolean updateAction(ActorData actor)
    {
        // comboTimer counts down on every call, even for actors that are not acting, and when it
        // runs out comboStep falls back to 0. With comboTimer 3, comboStep resets on the third
        // call.
        actor.comboTimer--;

        if (actor.comboTimer <= 0)
        {
            actor.comboTimer = 0;
            actor.comboStep = 0;
        }

        // Only actors with flags 0x20000 run the state machine; state 100 drops that bit.
        if ((actor.flags & 0x20000) == 0)
        {
            return false;
        }

        // actionState holds the state. Unknown values fall through to default and still return true.
        switch (actor.actionState)
        {
            case 10:
                if ((actor.flags & 2) != 0)
                {
                    // Frames come in pairs whose low bit is facing, and comboStep selects the pair.
                    // The base is 10 with flags bit 2, otherwise 16: comboStep 2 and facing 1 give
                    // frame 15 or 21.
                    actor.act.frame = 10 + (actor.comboStep << 1) + (actor.facing & 1);
                }
                else
                {
                    actor.act.frame = 16 + (actor.comboStep << 1) + (actor.facing & 1);
                }

                actScript.execute(actor.act, actor);
                // hitLeft..hitBottom are shared fields, so the box is rebuilt from the current
                // position before every checkHits call.
                hitLeft = actor.x + actor.attackLeft;
                hitRight = actor.x + actor.attackRight;
                hitTop = actor.y + actor.attackTop;
                hitBottom = actor.y + actor.attackBottom;
                checkHits(actor, hitLeft, hitTop, hitRight, hitBottom, false, false);

                // 0x40 is tested before bit 1, so when both are set the actor goes to state 30
                // rather than 100.
                if ((actor.act.flags & 0x40) != 0)
                {
                    // With flags bit 1 (the player), turnCount 1 makes state 30 use attack slot 1.
                    if ((actor.flags & 1) != 0)
                    {
                        actor.turnCount = 1;
                    }

                    actor.actionState = 30;
                    break;
                }

                if ((actor.act.flags & 1) != 0)
                {
                    actor.actionState = 100;
                }

                break;

            case 11:
                actScript.execute(actor.act, actor);
                hitLeft = actor.x + actor.attackLeft;
                hitRight = actor.x + actor.attackRight;
                hitTop = actor.y + actor.attackTop;
                hitBottom = actor.y + actor.attackBottom;
                checkHits(actor, hitLeft, hitTop, hitRight, hitBottom, false, false);

                if ((actor.act.flags & 0x40) != 0)
                {
                    if ((actor.flags & 1) != 0)
                    {
                        actor.turnCount = 1;
                    }

                    actor.actionState = 30;
                    break;
                }

                // Bit 1 ends the attack in state 100.
                if ((actor.act.flags & 1) != 0)
                {
                    actor.actionState = 100;
                }

                break;

            case 12:
                actor.act.frame = 16 + (actor.comboStep << 1) + (actor.facing & 1);
                actScript.execute(actor.act, actor);

                if ((actor.act.flags & 0x40) != 0)
                {
                    if ((actor.flags & 1) != 0)
                    {
                        actor.turnCount = 1;
                    }

                    actor.actionState = 30;
                    break;
                }

                // Either bit 1 or bit 4 ends this state.
                if ((actor.act.flags & 5) != 0)
                {
                    hitLeft = actor.x + actor.attackLeft;
                    hitRight = actor.x + actor.attackRight;
                    hitTop = actor.y + actor.attackTop;
                    hitBottom = actor.y + actor.attackBottom;
                    checkHits(actor, hitLeft, hitTop, hitRight, hitBottom, false, false);
                    actor.actionState = 90;
                }

                break;

            case 20:
                actor.stepsLeft = 4;

                if ((actor.flags & 2) != 0)
                {
                    actor.facing = 0;

                    // facing becomes 1 when the actor's x is below the target's, 0 otherwise.
                    if (actor.x - player.actor.x < 0)
                    {
                        actor.facing = 1;
                    }
                }

                if ((actor.flags & 2) != 0)
                {
                    // The quarter-distance step is cast to byte, so it wraps once the quotient
                    // leaves -128..127, i.e. at a distance of 512 or more. Integer division
                    // truncates toward zero: dx -7 gives -1.
                    actor.speedX = (byte)((player.actor.x - actor.x) / actor.stepsLeft);
                    actor.speedY = (byte)((player.actor.y - actor.y) / actor.stepsLeft);
                }
                else
                {
                    actor.stepsLeft = 12;
                    // facing indexes a two-element array and is not recomputed in this branch, so
                    // it must already be 0 or 1. The step is ±15 for 12 ticks.
                    actor.speedX = 15 * (new int[] {-1, 1})[actor.facing];
                    actor.speedY = 0;
                }

                // This clears the low bit of the current frame and puts the facing bit there;
                // frame 17 with facing 0 becomes 16.
                actor.act.frame = actor.act.frame / 2 * 2 + (actor.facing & 1);
                // States 22 and 88 read the first hitCount entries of hitList as actor indexes.
                // Zeroing it here stops entries from an earlier move from being hit again.
                hitCount = 0;
                actor.actionState = 21;
                break;

            case 21:
                actScript.execute(actor.act, actor);

                if ((actor.act.flags & 1) == 0 && (actor.act.flags & 0x20) == 0)
                {
                    break;
                }

                actor.actionState = 22;
                break;

            case 22:
            {
                actScript.execute(actor.act, actor);
                moveActor(actor, actor.speedX, actor.speedY);
                hitLeft = actor.x + actor.attackLeft;
                hitRight = actor.x + actor.attackRight;
                hitTop = actor.y + actor.attackTop;
                hitBottom = actor.y + actor.attackBottom;
                checkHits(actor, hitLeft, hitTop, hitRight, hitBottom, true, true);
                actor.stepsLeft--;

                if (actor.stepsLeft <= 0)
                {
                    if ((actor.flags & 1) != 0)
                    {
                        for (int slot = 0; slot < hitCount; slot++)
                        {
                            // Slots whose actor entry is null are skipped.
                            ActorData unit = actors[hitList[slot]];

                            if (unit != null)
                            {
                                unit.facing = (byte)(actor.facing & 1);

                                // startX is left alone for actors with flags 0x100.
                                if ((unit.flags & 0x100) == 0)
                                {
                                    unit.startX = 22;
                                }

                                resolveAttack(actor, unit, 0, true);
                            }
                        }
                    }

                    hitCount = 0;
                    actor.comboStep = 0;
                    actor.comboTimer = 0;
                    actor.stepsLeft = 0;
                    actor.speedX = 0;
                    actor.speedY = 0;
                    actor.act.frame = 26 + (actor.facing & 1);
                    actScript.execute(actor.act, actor);
                    actor.actionState = 90;
                }

                break;
            }

            case 25:
                actor.stepsLeft = 4;
                actor.facing = 0;

                if (actor.x - player.actor.x < 0)
                {
                    actor.facing = 1;
                }

                // The distance is split into quarters, but stepsLeft 8 then keeps state 22
                // running for 8 ticks instead of 4.
                actor.speedX = (byte)((player.actor.x - actor.x) / actor.stepsLeft);
                actor.speedY = (byte)((player.actor.y - actor.y) / actor.stepsLeft);
                actor.stepsLeft = 8;
                actor.act.frame = actor.act.frame / 2 * 2 + (actor.facing & 1);
                hitCount = 0;
                actor.actionState = 21;
                break;

            case 30:
            {
                actScript.execute(actor.act, actor);

                // Waits for bit 1, 0x20 or 0x40, then clears 0x60 (mask from 96) so one event
                // produces one attack.
                if ((actor.act.flags & 1) == 0 && (actor.act.flags & 0x60) == 0)
                {
                    break;
                }

                actor.act.flags &= ResourceLoader.invert(96);
                int beforeX = 0;
                byte facing = actor.facing;
                int attackSlot = actor.turnCount;
                // turnCount selects the attack slot in scriptId, damageBonus and animFrames.
                byte physType = actor.scriptId[attackSlot];
                int damage = actor.damageBonus[attackSlot] + actor.accessoryId;

                // Type 8 spawns a burst instead of a projectile, and state 32 waits for it.
                if (physType == 8)
                {
                    screenShake = true;
                    spawnBurst(actor, 2 + randomInt(2), damage);
                    actor.actionState = 32;
                    break;
                }

                int attackTile = actor.animFrames[actor.turnCount][3];

                // A zero range in animFrames falls back to cellWidth.
                if (attackTile == 0)
                {
                    attackTile = cellWidth;
                }

                // attackDistance is in eighths: range 12 gives 96, and the >>3 below turns it back
                // into 12.
                int attackDistance = attackTile << 3;
                ActorStats proj = new ActorStats();
                proj.act = new Sprite();
                proj.effectFlags = 2;

                // When flags bit 1 and the flagsHigh sign bit are both set, the attack type comes from
                // GameData.entryTable for player.stageIndex instead of scriptId. Entry 104 forces
                // type 2, 105 forces type 3, and any other value keeps the scriptId type. The type-8
                // burst test has already run, so this path never produces a burst.
                if ((actor.flags & 1) != 0 && (actor.flagsHigh & 0x80000000) != 0)
                {
                    if (GameData.entryTable[player.stageIndex][5] == 104)
                    {
                        physType = 2;
                    }
                    else if (GameData.entryTable[player.stageIndex][5] == 105)
                    {
                        physType = 3;
                    }

                    damage = GameData.tripleTable[GameData.entryTable[player.stageIndex][7]][1] + actor.accessoryId;
                    // Zeroing stageIndex makes the override one-shot. The flagsHigh sign bit still
                    // sends the actor to state 31 below, which clears it.
                    player.stageIndex = 0;
                }

                if (physType == 1)
                {
                    proj.effectFlags |= 0x40;
                    proj.lifetime = 15;
                    proj.kind = (byte)damage;
                    proj.act.animId = 121;
                }
                else if (physType == 2)
                {
                    proj.effectFlags |= 0x40;
                    attackDistance = 90;
                    proj.lifetime = 12;
                    proj.kind = (byte)damage;
                    proj.act.animId = 122;
                }
                else if (physType == 3)
                {
                    proj.effectFlags |= 4;
                    proj.lifetime = 12;
                    proj.defense = 20;
                    attackDistance = 90;
                    beforeX = -28;
                    proj.accelX = 0;
                    proj.accelY = 8;
                    proj.kind = (byte)damage;
                    proj.act.animId = 123;
                }
                else if (physType == 4)
                {
                    proj.effectFlags |= 0x40;
                    proj.lifetime = 12;
                    proj.kind = (byte)damage;
                    proj.act.animId = 124;
                }
                else if (physType == 5)
                {
                    proj.effectFlags |= 0x30;
                    proj.lifetime = 8;
                    proj.defense = actor.race;
                    // This reaches two units short of the target: |dx| 50 gives 384, which is 48
                    // after >>3. An |dx| under 2 makes it negative.
                    attackDistance = (Math.abs(actor.x - player.actor.x) - 2) << 3;
                    proj.kind = (byte)damage;
                    proj.act.animId = 125;
                }
                else if (physType == 6)
                {
                    proj.effectFlags |= 0x40;
                    proj.lifetime = 15;
                    proj.kind = (byte)damage;
                    proj.act.animId = 126;
                }
                else if (physType == 7)
                {
                    // Only type 7 chains a second entry through proj.next.
                    proj.effectFlags |= 0x80c0;
                    proj.lifetime = 10;
                    attackDistance = 128;
                    beforeX = 0;
                    proj.accelX = 0;
                    proj.accelY = 8;
                    proj.kind = (byte)damage;
                    proj.act.animId = 127;
                    ActorStats weakPoint = new ActorStats();
                    weakPoint.act = new Sprite();
                    weakPoint.act.animId = 94;
                    weakPoint.act.frame = 1;
                    actScript.runAct(weakPoint.act);
                    weakPoint.lifetime = 99;
                    weakPoint.velX = 0;
                    weakPoint.velY = 0;
                    weakPoint.accelY = 0;
                    // A box centred on the sprite, using act.width and height read after runAct:
                    // width 20 gives -10..10. The byte casts wrap for sizes above 255.
                    weakPoint.boxLeft = (byte)-(weakPoint.act.width >> 1);
                    weakPoint.boxTop = (byte)-(weakPoint.act.height >> 1);
                    weakPoint.boxRight = (byte)(weakPoint.act.width >> 1);
                    weakPoint.boxBottom = (byte)(weakPoint.act.height >> 1);
                    weakPoint.effectFlags = 18464;
                    weakPoint.owner = proj.owner;
                    weakPoint.kind = proj.kind;
                    proj.next = weakPoint;
                }

                // Facing bit 1 places the projectile on the minus-anchor side with a positive
                // level. Facing 0 mirrors both and negates hp.
                if ((facing & 1) == 1)
                {
                    // With speed bit 0x10 (type 5 only), the start is offset by the range and the
                    // height comes from the target rather than the actor. Other types carry the
                    // range in level instead.
                    if ((proj.effectFlags & 0x10) != 0)
                    {
                        proj.x = actor.x - actor.act.offsetX + (attackDistance >> 3) - actor.animFrames[actor.turnCount][1];
                    }
                    else
                    {
                        proj.x = actor.x - actor.act.offsetX - actor.animFrames[actor.turnCount][1];
                        proj.velX = attackDistance;
                    }

                    // The byte cast keeps hp within -128..127 before it widens back to short.
                    proj.accelX = (short)(byte)proj.accelX;
                    proj.act.frame = 1;
                }
                else
                {
                    if ((proj.effectFlags & 0x10) != 0)
                    {
                        proj.x = actor.x + actor.act.offsetX - (attackDistance >> 3) + actor.animFrames[actor.turnCount][1];
                    }
                    else
                    {
                        proj.x = actor.x + actor.act.offsetX + actor.animFrames[actor.turnCount][1];
                        proj.velX = -attackDistance;
                    }

                    proj.accelX = (short)(byte)-proj.accelX;
                    proj.act.frame = 0;
                }

                if ((proj.effectFlags & 0x10) != 0)
                {
                    proj.y = player.actor.y + player.actor.act.offsetY + actor.animFrames[actor.turnCount][2];
                }
                else
                {
                    proj.y = actor.y + actor.act.offsetY + actor.animFrames[actor.turnCount][2];
                }

                proj.owner = actor;
                // velY gets the per-type offset: -28 for type 3, 0 otherwise.
                proj.velY = beforeX;
                addEffect(proj);

                // This tests the flagsHigh sign bit alone, not flags bit 1, so state 31 is reached
                // whenever that bit is set.
                if ((actor.flagsHigh & 0x80000000) != 0)
                {
                    actor.actionState = 31;
                    break;
                }

                actor.actionState = 90;
                break;
            }

            case 31:
                actScript.execute(actor.act, actor);

                // Bit 1 ends the post-override state: it clears the flagsHigh sign bit and restores
                // spriteId from player.lastSpriteId.
                if ((actor.act.flags & 1) != 0)
                {
                    actor.actionState = 100;
                    actor.flagsHigh &= 0x7fffffff;
                    actor.act.animId = player.lastSpriteId;
                }

                break;

            case 32:
            {
                int activeCount = 0;

                // Stays here while any of the first effectCount pool entries has act.animId 166 at
                // frame 0. With none left, screenShake is released.
                for (int slot = 0; slot < effectCount; slot++)
                {
                    if (effects[slot].act.animId == 166 && effects[slot].act.frame == 0)
                    {
                        activeCount++;
                    }
                }

                if (activeCount == 0)
                {
                    screenShake = false;
                    actor.actionState = 90;
                }

                break;
            }

            case 40:
                if (actor.x - player.actor.x < 0)
                {
                    actor.facing = 1;
                }
                else
                {
                    actor.facing = 0;
                }

                // stepsLeft 4 serves as the divisor, then it is decremented to 3, so state 41
                // moves three quarter-distance steps and stops about three quarters of the way.
                // For dx 40, hitCount is 10 and the actor moves three times.
                actor.stepsLeft = 4;
                actor.speedX = (byte)((player.actor.x - actor.x) / actor.stepsLeft);
                actor.speedY = (byte)((player.actor.y - actor.y) / actor.stepsLeft);
                actor.act.frame = 16 + actor.turnCount * 2 + (actor.facing & 1);
                actor.stepsLeft--;
                actor.actionState = 41;
                break;

            case 41:
                actScript.execute(actor.act, actor);
                moveActor(actor, actor.speedX, actor.speedY);
                actor.stepsLeft--;

                if (actor.stepsLeft <= 0)
                {
                    actor.comboStep = 0;
                    actor.comboTimer = 0;
                    actor.stepsLeft = 0;
                    actor.speedX = 0;
                    actor.speedY = 0;
                    actor.act.flags &= ResourceLoader.invert(33);
                    actor.act.frame = 20 + (actor.facing & 1);
                    actor.actionState = 42;
                }

                break;

            case 42:
            {
                actScript.execute(actor.act, actor);

                if ((actor.act.flags & 5) != 0)
                {
                    actor.act.flags &= ResourceLoader.invert(32);
                    ActorData target = player.actor;

                    // Targets carrying flags 0x40000000, the bit state 80 sets, are not hit.
                    if ((target.flags & 0x40000000) == 0)
                    {
                        hitLeft = actor.x + actor.attackLeft;
                        hitRight = actor.x + actor.attackRight;
                        hitTop = actor.y + actor.attackTop;
                        hitBottom = actor.y + actor.attackBottom;

                        if (overlapsRect(hitLeft, hitTop, hitRight, hitBottom, target))
                        {
                            if ((target.flags & 0x100) == 0)
                            {
                                target.startX = 22;
                            }

                            resolveAttack(actor, target, 0, true);
                        }
                    }

                    actor.actionState = 90;
                }

                break;
            }

            case 50:
                // Jump arc in eighths of a unit. speedX is the horizontal speed, speedY
                // the vertical speed, and accelY is added to speedY each tick. accelX 0
                // keeps the horizontal speed constant. Starting at -120 and adding 30 over 7
                // ticks gives vertical speeds -90,-60,-30,0,30,60,90.
                if (actor.x - player.actor.x < 0)
                {
                    actor.facing = 1;
                }
                else
                {
                    actor.facing = 0;
                }

                // groundY keeps the take-off y; state 52 rewrites it with the landing y.
                actor.groundY = actor.y;
                actor.stepsLeft = 7;
                actor.speedX = 90;

                if (actor.facing == 0)
                {
                    actor.speedX = -90;
                }

                actor.speedY = -120;
                actor.accelX = 0;
                actor.accelY = 30;
                actor.flagsHigh |= 0x10000000;
                actor.act.frame = 16 + actor.turnCount * 2 + (actor.facing & 1);
                actor.actionState = 51;
                break;

            case 51:
                actScript.execute(actor.act, actor);
                actor.speedX += actor.accelX;
                actor.speedY += actor.accelY;

                // The >>3 shifts round toward negative infinity, so the arc is not symmetric.
                // Vertical steps are -12,-8,-4,0,3,7,11 (net -3), and a horizontal speed of -90
                // moves 12 per tick against 11 for +90. Only the horizontal step is gated by
                // canMoveTo; the vertical step always applies.
                if (canMoveTo(actor, actor.speedX >> 3, actor.speedY >> 3) > 0)
                {
                    actor.x += actor.speedX >> 3;
                }

                actor.y += actor.speedY >> 3;
                hitLeft = actor.x + actor.attackLeft;
                hitRight = actor.x + actor.attackRight;
                hitTop = actor.y + actor.attackTop;
                hitBottom = actor.y + actor.attackBottom;
                checkHits(actor, hitLeft, hitTop, hitRight, hitBottom, false, true);
                actor.stepsLeft--;

                if (actor.stepsLeft <= 0)
                {
                    actor.comboStep = 0;
                    actor.comboTimer = 0;
                    actor.stepsLeft = 0;
                    actor.speedX = 0;
                    actor.speedY = 0;
                    // The mask is built from 0x10000000, the bit set at the start of the jump.
                    actor.flagsHigh &= ResourceLoader.invert(268435456);
                    actor.act.flags &= ResourceLoader.invert(33);
                    actor.act.frame = 20 + (actor.facing & 1);
                    actor.actionState = 52;
                }

                break;

            case 52:
                actScript.execute(actor.act, actor);
                hitLeft = actor.x + actor.attackLeft;
                hitRight = actor.x + actor.attackRight;
                hitTop = actor.y + actor.attackTop;
                hitBottom = actor.y + actor.attackBottom;
                checkHits(actor, hitLeft, hitTop, hitRight, hitBottom, false, true);

                if ((actor.act.flags & 1) != 0)
                {
                    actor.act.flags &= ResourceLoader.invert(32);
                    actor.groundY = actor.y;
                    actor.actionState = 100;
                }

                break;

            case 60:
                actor.act.frame = 16 + actor.turnCount * 2 + (actor.facing & 1);
                actor.actionState = 61;
                break;

            case 61:
                actScript.execute(actor.act, actor);
                hitLeft = actor.x + actor.attackLeft;
                hitRight = actor.x + actor.attackRight;
                hitTop = actor.y + actor.attackTop;
                hitBottom = actor.y + actor.attackBottom;
                checkHits(actor, hitLeft, hitTop, hitRight, hitBottom, false, true);

                // 0x20 is cleared after spawning so the burst fires once per event. If bit 1 is
                // set on the same tick, screenShake is set and then cleared at once.
                if ((actor.act.flags & 0x20) != 0)
                {
                    actor.act.flags &= ResourceLoader.invert(32);
                    screenShake = true;
                    spawnBurst(actor, 2 + randomInt(2), actor.damageBonus[actor.turnCount]);
                }

                if ((actor.act.flags & 1) != 0)
                {
                    screenShake = false;
                    actor.actionState = 90;
                }

                break;

            case 65:
                actor.act.frame = 16 + actor.turnCount * 2 + (actor.facing & 1);
                actScript.execute(actor.act, actor);
                hitLeft = actor.x + actor.attackLeft;
                hitRight = actor.x + actor.attackRight;
                hitTop = actor.y + actor.attackTop;
                hitBottom = actor.y + actor.attackBottom;
                checkHits(actor, hitLeft, hitTop, hitRight, hitBottom, false, true);
                actor.flags |= 0x200;
                spawnSprite(actor, 91, 0, 12, actor.x, actor.y);
                actor.flagsHigh |= 0x10000000;
                actor.groundY = actor.y;
                actor.speedX = 200;
                actor.speedY = -16;
                actor.accelY = 2;
                actor.actionState = 66;
                break;

            case 66:
                actScript.execute(actor.act, actor);
                hitLeft = actor.x + actor.attackLeft;
                hitRight = actor.x + actor.attackRight;
                hitTop = actor.y + actor.attackTop;
                hitBottom = actor.y + actor.attackBottom;
                checkHits(actor, hitLeft, hitTop, hitRight, hitBottom, false, true);

                // Rise phase. missCount stays -16 here because animId is not added, so hitCount
                // goes from 200 to -8 in 13 ticks and y moves by -208. aiStep becomes 1 once
                // hitCount drops below 160.
                if (actor.speedX > 0)
                {
                    actor.speedX += actor.speedY;
                    actor.y += actor.speedY;

                    if (actor.speedX < 160)
                    {
                        actor.aiStep = 1;
                    }

                    break;
                }

                // Drop phase. The actor snaps to the target's x and records the target's
                // y in groundY, so the landing point does not depend on the accumulated fall.
                actor.act.frame = 18 + actor.turnCount * 2 + (actor.facing & 1);
                actor.actionState = 67;
                actor.x = player.actor.x;
                actor.groundY = player.actor.y;
                actor.speedX = 0;
                actor.speedY = 24;
                actor.accelY = 4;
                break;

            case 67:
                actScript.execute(actor.act, actor);
                hitLeft = actor.x + actor.attackLeft;
                hitRight = actor.x + actor.attackRight;
                hitTop = actor.y + actor.attackTop;
                hitBottom = actor.y + actor.attackBottom;
                checkHits(actor, hitLeft, hitTop, hitRight, hitBottom, false, true);
                // Accelerating fall. missCount starts at 24 and grows by 4 each tick, so hitCount
                // runs 24, 52, 84, 120, 160, 204 and the state ends on the sixth tick. aiStep is
                // 1 at 160 (over 130) and 2 at 204.
                actor.speedX += actor.speedY;
                actor.y += actor.speedY;
                actor.speedY += actor.accelY;

                if (actor.speedX > 130)
                {
                    actor.aiStep = 1;
                }

                if (actor.speedX > 160)
                {
                    actor.aiStep = 2;
                }

                if (actor.speedX >= 200)
                {
                    // 0xefffffff drops the 0x10000000 bit set in state 65, then y is forced
                    // to the recorded target position.
                    actor.flagsHigh &= 0xefffffff;
                    actor.y = actor.groundY;
                    actor.flags &= ~0x200;
                    actor.act.frame = 20 + actor.turnCount * 2 + (actor.facing & 1);
                    actor.actionState = 68;
                }

                break;

            case 68:
                actScript.execute(actor.act, actor);
                hitLeft = actor.x + actor.attackLeft;
                hitRight = actor.x + actor.attackRight;
                hitTop = actor.y + actor.attackTop;
                hitBottom = actor.y + actor.attackBottom;
                checkHits(actor, hitLeft, hitTop, hitRight, hitBottom, false, true);

                if ((actor.act.flags & 1) != 0)
                {
                    actor.actionState = 100;
                }

                break;

            case 80:
                actor.act.frame = 28 + (actor.facing & 1);
                actor.act.flags &= ResourceLoader.invert(33);
                // This bit later blocks hits in state 42 and earns the bonus in state 100.
                actor.flags |= 0x40000000;
                actor.stateFlags &= ResourceLoader.invert(32);
                blackoutTimer = 99;
                actor.actionState = 81;
                bannerX = -80;
                waitFrames = 2;
                actScript.execute(actor.act, actor);
                break;

            case 81:
                actScript.execute(actor.act, actor);

                // Stays here while tickDelay returns true.
                if (tickDelay())
                {
                    break;
                }

                blackoutTimer = 99;
                bannerShown = 1;
                bannerX = -20;
                actor.actionState = 82;
                break;

            case 82:
                actScript.execute(actor.act, actor);
                bannerScroll += 8;
                // bannerX climbs from -20 by 2 and passes 20 after 21 ticks, by which point
                // bannerScroll has grown by 168.
                bannerX += 2;

                if (bannerX > 20)
                {
                    blackoutTimer = 0;
                    bannerShown = 0;
                    actor.actionState = 85;
                    releaseMapImages();
                }

                break;

            case 85:
                // Multi-hit sequence. killCount starts at helmType minus one, and damageBonus[0] starts
                // at 60% of accessoryId (accessoryId 50 gives 30). With helmType 0 or 1, killCount
                // is already at most 0, so state 86 goes straight to the finisher.
                actor.act.frame = 32 + (actor.facing & 1);
                actor.act.flags &= ResourceLoader.invert(33);
                actor.killCount = actor.helmType;
                actor.turnCount = 0;
                actor.damageBonus[0] = (byte)(actor.accessoryId * 60 / 100);
                actor.damageBonus[1] = 0;
                actor.killCount--;
                actor.actionState = 86;
                actor.speedX = 0;
                break;

            case 86:
                actScript.execute(actor.act, actor);
                hitLeft = actor.x + actor.attackLeft;
                hitRight = actor.x + actor.attackRight;
                hitTop = actor.y + actor.attackTop;
                hitBottom = actor.y + actor.attackBottom;
                checkHits(actor, hitLeft, hitTop, hitRight, hitBottom, false, false);

                if (actor.killCount <= 0)
                {
                    if ((actor.act.flags & 1) != 0)
                    {
                        actor.act.flags &= ResourceLoader.invert(33);
                        actor.act.frame = 30 + (actor.facing & 1);

                        // stateFlags bit 0x10 skips state 87; state 88 then applies the hit to the
                        // collected actors.
                        if ((actor.stateFlags & 0x10) != 0)
                        {
                            actor.actionState = 88;
                            break;
                        }

                        actor.actionState = 87;
                    }

                    break;
                }

                if ((actor.act.flags & 1) != 0)
                {
                    actor.act.flags &= ResourceLoader.invert(33);
                    actor.act.lastSequence = -1;
                    // The frame pair alternates between 32 and 34 using killCount before the
                    // decrement.
                    actor.act.frame = 32 + (actor.killCount & 1) * 2 + (actor.facing & 1);
                    actor.killCount--;
                    // Each further hit raises the share by 10 points: with helmType 3 and
                    // accessoryId 50 the values run 30, 35, 40. The byte cast wraps results above
                    // 127.
                    actor.damageBonus[0] = (byte)(actor.accessoryId * (50 + 10 * (actor.helmType - actor.killCount)) / 100);
                    hitLeft = actor.x + actor.attackLeft;
                    hitRight = actor.x + actor.attackRight;
                    hitTop = actor.y + actor.attackTop;
                    hitBottom = actor.y + actor.attackBottom;
                    checkHits(actor, hitLeft, hitTop, hitRight, hitBottom, false, false);
                    player.comboCount++;

                    if (player.maxCombo < player.comboCount)
                    {
                        player.maxCombo = player.comboCount;
                    }

                    player.comboTimer = 75;
                }

                break;

            case 87:
                actScript.execute(actor.act, actor);
                hitLeft = actor.x + actor.attackLeft;
                hitRight = actor.x + actor.attackRight;
                hitTop = actor.y + actor.attackTop;
                hitBottom = actor.y + actor.attackBottom;
                checkHits(actor, hitLeft, hitTop, hitRight, hitBottom, false, false);

                if ((actor.act.flags & 1) != 0)
                {
                    actor.actionState = 88;
                }

                break;

            case 88:
                actScript.execute(actor.act, actor);
                hitLeft = actor.x + actor.attackLeft;
                hitRight = actor.x + actor.attackRight;
                hitTop = actor.y + actor.attackTop;
                hitBottom = actor.y + actor.attackBottom;
                checkHits(actor, hitLeft, hitTop, hitRight, hitBottom, false, false);

                if ((actor.act.flags & 1) != 0)
                {
                    if ((actor.stateFlags & 0x10) != 0)
                    {
                        if ((actor.flags & 1) != 0)
                        {
                            for (int slot = 0; slot < hitCount; slot++)
                            {
                                ActorData unit = actors[hitList[slot]];

                                if (unit != null)
                                {
                                    unit.facing = (byte)(actor.facing & 1);

                                    if ((unit.flags & 0x100) == 0)
                                    {
                                        unit.startX = 22;
                                    }

                                    resolveAttack(actor, unit, 0, true);
                                }
                            }
                        }

                        hitCount = 0;
                        actor.comboStep = 0;
                        actor.comboTimer = 0;
                        actor.stepsLeft = 0;
                        actor.speedX = 0;
                        actor.speedY = 0;
                    }

                    actor.turnCount = 2;
                    actor.damageBonus[0] = 0;
                    // The finisher share is 50% plus 10 per helmType; helmType 3 with accessoryId
                    // 50 gives 40.
                    actor.damageBonus[1] = (byte)(actor.accessoryId * (50 + 10 * actor.helmType) / 100);
                    actor.act.flags &= ResourceLoader.invert(33);

                    // One item 205 is consumed when present; without one, stamina (weaponId) is set to 0.
                    if (billing.getItemCount(205) > 0)
                    {
                        billing.addItem(205, -1);
                    }
                    else
                    {
                        actor.weaponId = 0;
                    }

                    actor.actionState = 90;
                }

                break;

            case 90:
                actScript.execute(actor.act, actor);

                if ((actor.act.flags & 1) != 0)
                {
                    actor.actionState = 100;
                }

                break;

            case 100:
                // The bonus applies only to actors carrying the 0x40000000 bit from state 80 and
                // lacking flagsHigh 0x1000000. A set stateFlags 0x400 takes bit 4 back off.
                if ((actor.flags & 0x40000000) != 0 && (actor.flagsHigh & 0x1000000) == 0)
                {
                    player.invincibleTimer += 5;
                    actor.stateFlags |= 4;
                }

                if ((actor.stateFlags & 0x400) != 0)
                {
                    actor.stateFlags &= ResourceLoader.invert(4);
                }

                // An comboStep of 5 or more starts the count over.
                if (actor.comboStep >= 5)
                {
                    actor.comboTimer = 0;
                    actor.comboStep = 0;
                }

                // 0 has no case, so until a new state is assigned the switch only reaches the
                // default branch.
                actor.actionState = 0;
                actor.targetIndex = -1;
                // The mask is built from 0x40000000 | 0x20000, which are the gate bit tested at
                // the top of this method and the bit set in state 80.
                actor.flags &= ResourceLoader.invert(1073872896);
                actor.act.flags &= ResourceLoader.invert(97);
                actor.act.frame = 0 + (actor.facing & 1);
                actScript.execute(actor.act, actor);
                break;

            default:
                break;
        }

        return true;
    }

    private void resetData() {
            resetAllStates();
    }

    /**
     * Respawn countdown for actors with a nonzero respawnDelay and any of flags bits 2, 4 or 8. A true
     * result makes updateActors skip the rest of this actor's frame.
     */
    private static boolean tickRespawn(ActorData actor) {
            if (actor.respawnDelay == 0) {
                    return false;
            }
            if ((actor.flags & 14) != 0) {
                    // Bit 2097152 marks a finished countdown. This pass restores the start state:
                    // respawnTimer from respawnDelay, lifeTimer from lifeSpan, facing from startFacing, and
                    // position from homeX and homeY. A negative respawnDelay holds the actor here.
                    if ((actor.flags & 2097152) != 0) {
                            if (actor.respawnDelay <= 0) {
                                    return true;
                            }
                            actor.respawnTimer = actor.respawnDelay;
                            actor.lifeTimer = actor.lifeSpan;
                            actor.stateFlags &= nokia20.ResourceLoader.invert(1);
                            actor.flags &= nokia20.ResourceLoader.invert(2129920);
                            actor.facing = actor.startFacing;
                            actor.x = actor.homeX;
                            actor.y = actor.homeY;
                            actor.aiScriptBase = 0;
                            if ((actor.flags & 8) == 0) {
                                    actor.hp = actor.fullHp;
                            }
                            actor.flags &= nokia20.ResourceLoader.invert(65536);
                            actor.act.flags &= nokia20.ResourceLoader.invert(1);
                            actor.act.frame = 0 + (actor.facing & 1);
                            actScript.execute(actor.act, actor);
                            return true;
                    }
                    // stateFlags bit 1 counts respawnTimer down once per frame. At zero, bit 2097152 is
                    // set and the restore runs on the next call.
                    if ((actor.stateFlags & 1) != 0) {
                            actor.respawnTimer--;
                            if (actor.respawnTimer <= 0) {
                                    actor.stateFlags &= nokia20.ResourceLoader.invert(1);
                                    actor.flags |= 2097152;
                                    return true;
                            }
                    }
                    return false;
            }
            return false;
    }

    private boolean updateEnemy(ActorData actor) {
            boolean hit = false;
            if ((actor.flags & 8454144) == 0) {
                    return false;
            }
            if ((actor.flags & 7) == 0) {
                    if ((actor.flagsHigh & 4) == 0) {
                            return false;
                    }
            }
            if ((actor.flagsHigh & 4) != 0) {
                    actor.startX = 0;
            }
            actor.flags &= nokia20.ResourceLoader.invert(131072);
            actor.actionState = 0;
            actor.flags |= 134217728;
            actor.flagsHigh &= nokia20.ResourceLoader.invert(268435456);
            actor.comboStep = 0;
            actor.comboTimer = 0;
            // The else branch starts a sequence only when flagsHigh bit 67108864 and flags bit 65536 are
            // clear and startX is at least 22. It sets bits 65536 and 8388608 (8454144 together),
            // so the block below runs in this same frame.
            if ((actor.flagsHigh & 67108864) != 0 || actor.startX < 22 || (actor.flags & 65536) != 0) {
            } else {
                    actor.spriteId = 21;
                    actor.startX = 21;
                    actor.flags |= 8454144;
                    if ((actor.flags & 3) != 0) {
                            actor.act.frame = 6 + (actor.facing & 1);
                    }
            }
            if ((actor.flags & 65536) != 0) {
                    actor.flags |= 8388608;
                    hit = true;
                    // A hit on a carrier with flags bit 1 costs one status before the carried item
                    // is dropped with that value.
                    if ((actor.stateFlags & 16) != 0 && (actor.flags & 1) != 0) {
                            actor.status--;
                            useItem(actor, 0);
                    }
                    if (actor.startX < 18 || actor.startX > 22) {
                            if (actor.hp <= 0) {
                                    actor.startX = 0;
                            }
                    } else {
                            // After a fresh start, startX runs 21, 20, 19, 18 here, giving table
                            // indices 3, 2, 1, 0. dx is mirrored when facing bit 1 is clear.
                            int step = 3 & (actor.startX + 2);
                            byte dx = bounceOffsets[step];
                            byte dy = swayOffsets[step];
                            if ((actor.facing & 1) != 0) {
                                    moveActor(actor, dx, dy);
                            } else {
                                    moveActor(actor, -dx, dy);
                            }
                    }
                    actor.startX--;
                    if (actor.startX < 0) {
                            actor.flags &= nokia20.ResourceLoader.invert(65536);
                            actor.startX = -1;
                            hit = true;
                    }
            } else if (actor.hp <= 0) {
                    handleDeath(actor);
                    return true;
            }
            actor.spriteId--;
            if (actor.spriteId <= 0) {
                    // A negative startX means the sequence ended this frame.
                    if (actor.startX < 0) {
                            if ((actor.flags & 1) != 0) {
                                    if ((actor.flagsHigh & 16777216) == 0) {
                                            player.invincibleTimer = 15;
                                            actor.stateFlags |= 4;
                                    }
                            }
                            actor.startX = 0;
                    }
                    actor.spriteId = 0;
                    actor.flags &= nokia20.ResourceLoader.invert(8388608);
                    if ((actor.flags & 2) != 0 && !hit && (player.actor.flags & 1073741824) == 0) {
                            int halfW = actor.baseAttack;
                            int halfH = actor.baseDefense;
                            // The box spans x ± baseAttack by y ± baseDefense. maxMp is
                            // the threshold compared with randomInt(100).
                            if (overlapsRect(actor.x - halfW, actor.y - halfH, actor.x + halfW, actor.y + halfH, player.actor) && randomInt(100) < actor.maxMp) {
                                    actor.idleTicks = 0;
                                    actor.turnCount = actor.maxHp;
                                    updateMonsterAction(actor, 0);
                                    // 1028 sets stateFlags bits 1024 and 4. Bit 1024 keeps the frame
                                    // and flags bits from being reset below.
                                    actor.stateFlags |= 1028;
                            }
                    }

                    if ((actor.stateFlags & 1024) == 0) {
                            actor.act.frame = 0 + (actor.facing & 1);
                            actor.flags &= nokia20.ResourceLoader.invert(8519680);
                    }
            }

            // Actors with flagsHigh bit 4 or flags bit 4 or 8 are drawn by updateActors after this call
            // instead, so they are not executed twice.
            if ((actor.flagsHigh & 4) == 0 && (actor.flags & 12) == 0) {
                    actScript.execute(actor.act, actor);
            }

            return true;
    }

    private boolean updateCollectible(ActorData actor) {
            if ((actor.flags & 2097152) != 0) {
                    return false;
            }
            if ((actor.flags & 8) != 0 && actor.respawnTimer > 0) {
                    actor.respawnTimer--;
                    // Blink faster as the remaining time runs out.
                    if (actor.respawnTimer <= 40) {
                            // -8193 is ~8192. Bit 8192 is cleared each frame, then set every
                            // fourth frame from 40 down to 21 and every other frame from 20 down.
                            actor.flags &= -8193;
                            if (actor.respawnTimer <= 20) {
                                    if ((frameTick & 1) == 0) {
                                            actor.flags |= 8192;
                                    }
                            } else if ((frameTick & 3) == 0) {
                                    actor.flags |= 8192;
                            }
                    }
                    if (actor.respawnTimer <= 0) {
                            removeUnit(actor);
                            return false;
                    }
                    return false;
            }
            if ((actor.flags & 33554432) != 0 && (actor.flags & 16777216) == 0) {
                    actScript.execute(actor.act, actor);
                    if ((actor.act.flags & 1) != 0) {
                            if ((actor.flags & 2) != 0) {
                                    addGold(actor.goldDrop);
                                    if ((player.actor.flagsHigh & 134217728) != 0) {
                                            // Multiplying before dividing keeps the 1.5x bonus
                                            // exact enough: 40 gives 60, and 7 gives 10.
                                            player.score += actor.scoreValue * 150 / 100;
                                    } else {
                                            player.score += actor.scoreValue;
                                    }

                                    // Streak counters move only when gold or score was awarded,
                                    // and each award resets comboTimer to 75.
                                    if (actor.goldDrop > 0 || actor.scoreValue > 0) {
                                            player.hitCounter++;
                                            player.killCount++;
                                            player.turnsDone++;
                                            player.comboCount++;
                                            if (player.maxCombo < player.comboCount) {
                                                    player.maxCombo = player.comboCount;
                                            }
                                            player.comboTimer = 75;
                                    }
                            }
                            if ((actor.flags & 2048) != 0 && (actor.flags & 268435456) == 0) {
                                    actor.flags &= nokia20.ResourceLoader.invert(33554432);
                                    startTalk(actor, actor.rounds);
                            }
                            if (player.hitLimit > 0 && player.hitCounter >= player.hitLimit) {
                                    startTalk(actor, player.hitTalk);
                            }
                            // A respawning item gets bit 32768, which keeps it out of
                            // updateActors' per-actor work and out of moveActor collisions. It
                            // also gets stateFlags bit 1, which starts tickRespawn's countdown.
                            // Otherwise bit 16777216 makes the next call remove it.
                            if (actor.respawnDelay > 0 && (actor.flags & 80) == 0) {
                                    actor.lifeTimer = actor.lifeSpan;
                                    actor.flags &= nokia20.ResourceLoader.invert(33554432);
                                    actor.flags |= 32768;
                                    actor.stateFlags |= 1;
                                    actor.startX = 0;
                                    actor.act.frame = 0 + (actor.facing & 1);
                                    actScript.execute(actor.act, actor);
                            } else {
                                    actor.flags |= 16777216;
                            }
                    }
                    return true;
            }
            if ((actor.flags & 16777216) != 0) {
                    removeUnit(actor);
                    return true;
            }
            // lifeSpan 0 turns off the delayed change below. Otherwise lifeTimer counts down, and
            // at zero it sets bit 33554432, which starts the block above on the next call.
            if (actor.lifeSpan == 0) {
                    return false;
            }
            actor.lifeTimer--;
            if (actor.lifeTimer <= 0) {
                    actor.flags |= 33554432;
                    if ((actor.flags & 12) != 0) {
                            actor.act.frame = 1;
                    } else {
                            actor.act.frame = 8 + (actor.facing & 1);
                    }
                    actScript.execute(actor.act, actor);
                    return true;
            }
            return false;
    }

    private int moveActor(ActorData actor, int dx, int dy) {
            int nextY;
            boolean freeMove = true;
            // flagsHigh bit 268435456 pins y to groundY. Such actors use the narrower rectangle test
            // against others, and only x is checked against tiles.
            if ((actor.flagsHigh & 268435456) != 0) {
                    nextY = actor.groundY;
                    freeMove = false;
            } else {
                    nextY = actor.y;
                    nextY += dy;
            }
            int nextX = actor.x + dx;
            // stateFlags bit 512 skips blocks, camera bounds, other actors and tiles.
            if ((actor.stateFlags & 512) != 0) {
                    actor.x += dx;
                    actor.y += dy;
                    return 1;
            }

            if (blockCount > 0) {
                    int block = blockCount;
                    for (block--; block >= 0; block--) {
                            int minX = blockMinX[block];
                            int minY = blockMinY[block];
                            int maxX = blockMaxX[block];
                            int maxY = blockMaxY[block];
                            // An actor strictly inside a block rectangle may not reach or cross
                            // that block's edge. Blocks the actor starts outside do not limit it.
                            if (actor.x > minX && actor.y > minY && actor.x < maxX && actor.y < maxY && (nextX <= minX || nextX >= maxX || nextY <= minY || nextY >= maxY)) {
                                    return 0;
                            }
                    }
            }

            // 1048579 is bits 1, 2 and 1048576. Only actors with one of these are held to the
            // camera bounds and to other actors. Others count only with bit 256 set and bit 32768
            // clear.
            if ((actor.flags & 1048579) != 0) {
                    if (nextX < camera.left || nextX > camera.right || nextY < camera.top || nextY > camera.bottom) {
                            return 0;
                    }
                    ActorData other;
                    for (int j = actorCount; --j >= 0; ) {
                            other = actors[j];
                            if ((other.flags & 256) != 0 && (other.flags & 32768) == 0) {
                                    if (freeMove) {
                                            if (overlapsVertically(nextY + actor.rangeTop, nextY + actor.rangeBottom, other) && overlapsRect(nextX + actor.bodyLeft, nextY + actor.bodyTop, nextX + actor.bodyRight, nextY + actor.bodyBottom, other)) {
                                                    return 0;
                                            }
                                    } else {
                                            if (overlapsRect(nextX + actor.bodyLeft, nextY - actor.act.height, nextX + actor.bodyRight, nextY, other)) {
                                                    return 0;
                                            }
                                    }
                            }
                    }
            }


            // For a pinned actor only x is stopped by tiles; dy is always applied.
            if (!freeMove) {
                    if (dx >= 16) {
                            nextX = actor.x + 16;                    
                    } else if (dx <= -16) {
                            nextX = actor.x - 16;
                    }

                    if (getLayerValue(nextX, nextY) == 0) {
                            actor.x += dx;
                    }
                    actor.y += dy;
                    return 1;
            }


            // Probe points are capped 16 px from the current position, but the full step is
            // applied. For example, dx 40 probes x + 16 and still moves 40.
            if (dx >= 16) {
                    nextX = actor.x + 16;
            } else if (dx <= -16) {
                    nextX = actor.x - 16;
            }

            if (dy >= 16) {
                    nextY = actor.y + 16;
            } else if (dy <= -16) {
                    nextY = actor.y - 16;
            }

            if (getLayerValue(nextX, nextY) <= 0 && getLayerValue(nextX, nextY + actor.rangeTop) <= 0) {
                    actor.x += dx;
                    actor.y += dy;
                    return 1;
            }

            // Only a purely horizontal move gets the slide nudge below. A blocked move with any
            // vertical part fails outright.
            if (dy != 0) {
                    return 0;
            }

            // Blocked horizontally: nudge up or down to slide around the obstacle.
            int curX = actor.x;
            int curY = actor.y;
            if (dx < 0) {
                    if (getLayerValue(curX, curY - 16 + actor.rangeTop) > 0) {
                            if (getLayerValue(curX, curY + 16) == 0) {
                                    actor.y += 8;
                            }
                    } else if (getLayerValue(curX, curY - 8 + actor.rangeTop) == 0) {
                            actor.y -= 8;
                    }
            } else if (dx > 0) {
                    if (getLayerValue(curX, curY + 16) > 0) {
                            if (getLayerValue(curX, curY - 16) == 0) {
                                    actor.y -= 8;
                            }
                    } else if (getLayerValue(curX, curY + 8) == 0) {
                            actor.y += 8;
                    }
            }
            // Returns 0 even after a nudge, so the caller sees the step as refused this frame.
            return 0;
    }

    /**
     * All 256 slots are cleared whatever actorCount is, so actors needs at least 256 entries.
     */
    private void clearActors() {
            for (int index = 255; index >= 0; index--) {
                    releaseActor(actors[index]);
            }
            actorCount = 0;
    }

    private void useItem(ActorData actor, int mode) {
            if ((actor.stateFlags & 16) != 0 && (mode == 0 || mode == 2)) {
                    actor.stateFlags &= nokia20.ResourceLoader.invert(16);
                    // Dropping subtracts the pairTable entry for the hero's turnOrder, which must
                    // be at least 1. Pickup below adds the entry for this actor's turnOrder.
                    actor.walkSpeed -= GameData.pairTable[player.actor.turnOrder - 1][1];
                    actor.act.animId = 3;
                    actScript.execute(actor.act, actor);
                    actor.aiStep = 1;
                    if (mode != 2) {
                            spawnActor(actor, actor.x, actor.y, actor.facing, actor.status, actor.targetCount);
                    }
                    player.actor.turnOrder = 0;
            } else {
                    int idx = findTopHit(actor);
                    if (idx < 0 || actors[idx].status <= 0) {
                            return;
                    }
                    
                    actor.targetCount = actors[idx].act.animId;
                    actor.stateFlags |= 16;
                    if (actors[idx].act.animId == 20) {
                            actor.turnOrder = 1;
                            actor.act.animId = 43;
                            actor.aiStep = 2;
                    } else if (actors[idx].act.animId == 21) {
                            actor.turnOrder = 2;
                            actor.act.animId = 44;
                            actor.aiStep = 3;
                    } else if (actors[idx].act.animId == 22) {
                            actor.turnOrder = 3;
                            actor.act.animId = 45;
                            actor.aiStep = 2;
                    } else if (actors[idx].act.animId == 23) {
                            actor.turnOrder = 4;
                            actor.act.animId = 46;
                            actor.aiStep = 2;
                    } else if (actors[idx].act.animId == 24) {
                            actor.turnOrder = 5;
                            actor.act.animId = 47;
                            actor.aiStep = 3;
                    }
                    // pairTable is indexed by turnOrder - 1, so turnOrder must already be 1 or
                    // more. Only kinds 20 to 24 set it here.
                    actor.walkSpeed += GameData.pairTable[actor.turnOrder - 1][1];
                    actScript.execute(actor.act, actor);
                    // The picked actor's status travels with the carrier and goes back out through
                    // spawnActor on drop.
                    actor.status = actors[idx].status;
                    removeUnitAt(idx);
            }
    }

    private void handleDeath(ActorData actor) {
            // A carrier with flags bit 2 drops its item on death with one less status.
            if ((actor.flags & 2) != 0 && (actor.stateFlags & 16) != 0) {
                    actor.stateFlags &= nokia20.ResourceLoader.invert(16);
                    spawnActor(actor, actor.x, actor.y, actor.facing, actor.status - 1, actor.targetCount);
            }

            actor.flags &= nokia20.ResourceLoader.invert(10682368);
            actor.flags |= 33554432;
            if ((actor.flags & 4) != 0) {
                    actor.act.frame = 2;
            } else {
                    actor.act.frame = 8 + (actor.facing & 1);
            }

            actScript.execute(actor.act, actor);
            // item 203 is used up before a life is.
            if ((actor.flags & 1) != 0) {
                    player.deathCount++;
                    int lifeItems = billing.getItemCount(203);
                    if (lifeItems > 0) {
                            billing.addItem(203, -1);
                    } else {
                            player.lives--;
                    }

                    // lifeItems is the item 203 count read before one was used, so play goes on while
                    // lives plus that count is not negative. With lives 0 and no item, lives drops
                    // to -1 and -1 + 0 ends the game. With one item, lives stays 0 and 0 + 1 keeps
                    // it going.
                    if (player.lives + lifeItems >= 0) {
                            gameState = 70;
                            return;
                    }
                    player.lives = 0;
                    resetFade();
                    gameState = 1000;
                    return;
            }

            // nameBytes[0] is the drop threshold compared with randomInt(100), and nameBytes[1] is
            // the item passed on.
            if (randomInt(100) < actor.nameBytes[0]) {
                    createItemActor(actor, actor.nameBytes[1], actor.x, actor.y);
            }
    }

    private void updateActors() {
            ActorData actor;
            int j;
            ActorData hero = player.actor;
            if ((hero.flags & 16384) != 0) {
                    return;
            }
            // When the queued talk fires, all actor updates are skipped that frame.
            if (player.nextTalk > 0) {
                    player.talkTimer--;
                    if (player.talkTimer <= 0) {
                            player.talkTimer = 0;
                            startTalk(player.actor, player.nextTalk);
                            return;
                    }
            }
            // fallbackTalk fires only once, because targetId is cleared first.
            if (player.targetId > 0) {
                    actor = findObjectById(player.targetId);
                    if (actor == null) {
                            player.targetId = 0;
                            startTalk(player.actor, player.fallbackTalk);
                            return;
                    }
            }
            fleeDelay--;
            if (fleeDelay <= 0) {
                    fleeDelay = 0;
            }

            for (int index = actorCount; --index >= 0; ) {
                    actor = actors[index];
                    // The && chain fixes the order. tickRespawn runs only when actorId > 0, and
                    // updateCollectible only when tickRespawn returned false. The rest runs only
                    // when both returned false and flags bit 32768 is clear. Each call changes
                    // state, so reordering changes behaviour.
                    if (actor.actorId > 0 && !tickRespawn(actor) && !updateCollectible(actor) && (actor.flags & 32768) == 0) {
                            if ((j = findHittingAttack(actor)) >= 0) {
                                    boolean forceMiss = true;
                                    // forceMiss stays true unless the effect's act has flags bit
                                    // 268435456. A null owner makes the actor its own source.
                                    if ((effects[j].act.flags & 268435456) != 0) {
                                            forceMiss = false;
                                    }
                                    if (effects[j].owner == null) {
                                            resolveAttack(actor, actor, effects[j].kind, forceMiss);
                                    } else {
                                            resolveAttack(effects[j].owner, actor, effects[j].kind, forceMiss);
                                    }
                                    // Effects with speed bit 64 are spent after one hit: attack
                                    // becomes -1, and with bit 32768 the next link is dropped.
                                    if ((effects[j].effectFlags & 64) != 0) {
                                            if ((effects[j].effectFlags & 32768) != 0) {
                                                    effects[j].next = null;
                                            }
                                            effects[j].effectFlags &= nokia20.ResourceLoader.invert(2);
                                            effects[j].lifetime = -1;
                                    }
                            }

                            if (actor.aiScriptId != 0) {
                                    updateAi(actor);
                            }

                            updateAction(actor);
                            updateEnemy(actor);
                            if ((actor.flags & 12) != 0 || (actor.flagsHigh & 4) != 0) {
                                    actScript.execute(actor.act, actor);
                            }

                            if ((actor.flags & 4096) != 0 && (actor.flags & 268435456) == 0 && overlaps(hero, actor)) {
                                    startTalk(actor, actor.rounds);
                            }

                            // -513 is ~512, so value is copied once per setting of the flag. Flags
                            // 128 and 16 below are also one-shot.
                            if ((actor.act.flags & 512) != 0) {
                                    blackoutTimer = actor.act.effectValue;
                                    actor.act.flags &= -513;
                            }

                            if ((actor.act.flags & 6144) != 0) {
                                    addAfterimage(actor.act, actor.x, actor.y);
                            }

                            if ((actor.act.flags & 128) != 0) {
                                    actor.act.flags &= nokia20.ResourceLoader.invert(128);
                                    moveActor(actor, actor.act.x, actor.act.y);
                            }

                            if ((actor.act.flags & 16) != 0) {
                                    actor.act.flags &= nokia20.ResourceLoader.invert(16);
                                    addHitEffect(actor);
                            }
                    }
            }
    }

    private void loadRegionBoxes(int key) {
            byte[] data = GameData.miscBytes;
            int baseOffset = GameData.mapHeight;
            int pos = 0;
            // Byte 2 of the 3-byte header holds the record count. Each record is a 2-byte type,
            // then key, x1, y1, x2, y2 in tiles, then one raw byte. Reading stops at the first
            // type other than 5 or when boxes is full.
            int recordCount = nokia20.ResourceLoader.unsignedByte(data[baseOffset + 2]);
            pos += 3;
            regionCount = 0;
            for (int n = 0; n < recordCount; n++) {
                    short type = nokia20.ResourceLoader.readShort(data, baseOffset + pos);
                    pos += 2;
                    if (type != 5 || regionCount >= regionBoxes.length) {
                            break;
                    }
                    if (nokia20.ResourceLoader.unsignedByte(data[baseOffset + pos + 0]) == key) {
                            // Tiles become pixels, e.g. column 3 with cellWidth 16 gives 48.
                            regionBoxes[regionCount][0] = nokia20.ResourceLoader.unsignedByte(data[baseOffset + pos + 1]) * cellWidth;
                            regionBoxes[regionCount][1] = nokia20.ResourceLoader.unsignedByte(data[baseOffset + pos + 2]) * cellHeight;
                            regionBoxes[regionCount][2] = nokia20.ResourceLoader.unsignedByte(data[baseOffset + pos + 3]) * cellWidth;
                            regionBoxes[regionCount][3] = nokia20.ResourceLoader.unsignedByte(data[baseOffset + pos + 4]) * cellHeight;
                            regionBoxes[regionCount][4] = nokia20.ResourceLoader.unsignedByte(data[baseOffset + pos + 5]);
                            regionCount++;
                    }
                    pos += 6;
            }
    }

public final void run() {

        while (!this.stopped) {
            long frameStart = System.currentTimeMillis();
            nokia20.Renderer.poll();

            if (!nokia20.AppState.isPaused()) {
                graphics.begin(nokia20.Renderer.getGraphics());
                handleInput();
                updateGame();
                advanceFrame();
                graphics.flush();
            }

            // Paused frames still sleep out the budget. A frame over 66 ms is followed at once,
            // with no catch-up.
            long elapsed = System.currentTimeMillis() - frameStart;
            // Cap the loop at one frame every 66 ms.
            if (elapsed < 66L) {
                try {
                    Thread.sleep(66L - elapsed);
                } catch (Exception e) {
                }
            }
        }
    }

    /**
     * Writes every entry of bestRecords as a 4-byte int, back to back, into the record named by
     * chartName.
     */
    private void saveBestRecords() {
        byte[] buffer = new byte[2048];
        resourceLoader.openRecord(chartName, buffer, buffer.length);

        int pos = 0;
        for (int i = 0; i < bestRecords.length; i++) {
            ResourceLoader.writeInt(bestRecords[i], buffer, pos);
            pos += 4;
        }
        // The record is written only while pos stays below the 2048-byte buffer. At most 511 times
        // fit, because 512 × 4 makes pos equal 2048 and the write is skipped.
        if (pos < buffer.length) {
            ResourceLoader.writeRecord(buffer, pos);
        }

        ResourceLoader.closeRecord();
    }

    /**
     * Copies keyBuffer raw into the "end_61" record. Up to 63 bytes are written. Exactly 64
     * leaves pos equal to the buffer length and nothing is written. More than 64 overruns the
     * buffer, and the catch swallows the exception.
     */
    private static void saveEndKey() {
        try {
            byte[] buffer = new byte[64];
            resourceLoader.openRecord("end_61", buffer, buffer.length);

            int pos = 0;
            for (int i = 0; i < keyBuffer.length; i++) {
                buffer[pos] = keyBuffer[i];
                pos++;
            }
            if (pos < buffer.length) {
                ResourceLoader.writeRecord(buffer, pos);
            }

            ResourceLoader.closeRecord();
        } catch (Exception e) {
            // Ignore
        }
    }

    /**
     * Writes the live player into the record "save_75sp_<slot>". Slots at or past
     * saveSlots.length are ignored, and any exception during the write drops the save without a
     * trace.
     */
    private void saveHero(int slot) {
        if (slot >= saveSlots.length) {
            return;
        }

        // Best scores are checked and saved first, so the ids record can change even when the hero
        // record below fails.
        if (updateBestScores() >= 0) {
            saveBestRecords();
        }

        try {
            byte[] buffer = new byte[4096];
            resourceLoader.openRecord("save_75sp_" + slot, buffer, buffer.length);

            // The first 64 bytes use hard-coded offsets, and pos counts the same bytes alongside
            // them. After the targetCount int, pos is 64. Any added, removed or resized field must
            // shift every later offset and keep pos in step.
            int pos = 0;
            // Placeholder only. Offset 0 is overwritten with the final length just before the
            // record is written.
            ResourceLoader.writeInt(0, buffer, 0);
            pos += 4;
            ResourceLoader.writeInt(currentStage, buffer, 4);
            pos += 4;
            buffer[8] = (byte)player.chapter;
            pos++;
            buffer[9] = player.coinValue;
            pos++;
            buffer[10] = player.entryPoint;
            pos++;
            buffer[11] = player.facing;
            pos++;
            buffer[12] = player.lastFacing;
            pos++;
            buffer[13] = player.classId;
            pos++;
            ResourceLoader.writeInt(player.expPoints, buffer, 14);
            pos += 4;
            ResourceLoader.writeInt(player.killCount, buffer, 18);
            pos += 4;
            ResourceLoader.writeInt(player.maxCombo, buffer, 22);
            pos += 4;

            // Saving folds pendingPoints into points and clears it on the live player, even if the
            // write later fails.
            player.points += player.pendingPoints;
            player.pendingPoints = 0;
            ResourceLoader.writeInt(player.points, buffer, 26);
            pos += 4;
            ResourceLoader.writeShort(player.weaponId, buffer, 30);
            pos += 2;
            buffer[32] = player.weaponLevel;
            pos++;
            ResourceLoader.writeShort(player.armorId, buffer, 33);
            pos += 2;
            buffer[35] = player.armorLevel;
            pos++;
            ResourceLoader.writeShort(player.accessoryId, buffer, 36);
            pos += 2;
            buffer[38] = player.accessoryLevel;
            pos++;
            ResourceLoader.writeShort(player.slotE, buffer, 39);
            pos += 2;
            ResourceLoader.writeShort(player.actor.hp, buffer, 41);
            pos += 2;
            ResourceLoader.writeShort(player.actor.fullHp, buffer, 43);
            pos += 2;
            ResourceLoader.writeShort(player.actor.accessoryId, buffer, 45);
            pos += 2;
            ResourceLoader.writeShort(player.actor.healAmount, buffer, 47);
            pos += 2;
            buffer[49] = player.actor.walkSpeed;
            pos++;
            ResourceLoader.writeInt(player.actor.stateFlags, buffer, 50);
            pos += 4;
            ResourceLoader.writeShort(player.actor.weaponId, buffer, 54);
            pos += 2;
            ResourceLoader.writeShort(player.actor.shopPrice, buffer, 56);
            pos += 2;
            buffer[58] = player.actor.armorType;
            pos++;
            buffer[59] = player.actor.status;
            pos++;
            ResourceLoader.writeInt(player.actor.targetCount, buffer, 60);
            pos += 4;

            // 99 × 4 ints take 1584 bytes, so pos runs from 64 to 1648. From here on, offsets come
            // only from pos.
            for (int i = 0; i < 99; i++) {
                for (int j = 0; j < 4; j++) {
                    ResourceLoader.writeInt(player.items[i][j], buffer, pos);
                    pos += 4;
                }
            }

            buffer[pos] = player.itemCount;
            pos++;
            ResourceLoader.writeInt(player.returnMap, buffer, pos);
            pos += 4;
            ResourceLoader.writeInt(player.returnPoint, buffer, pos);
            pos += 4;

            for (int i = 0; i < 10; i++) {
                ResourceLoader.writeInt(player.questIds[i], buffer, pos);
                pos += 4;
                ResourceLoader.writeInt(player.questStates[i], buffer, pos);
                pos += 4;
            }

            for (int i = 0; i < 8; i++) {
                ResourceLoader.writeInt(player.skillIds[i], buffer, pos);
                pos += 4;
                ResourceLoader.writeInt(player.skillLevels[i], buffer, pos);
                pos += 4;
            }

            ResourceLoader.writeInt(player.savedX, buffer, pos);
            pos += 4;
            ResourceLoader.writeInt(player.savedY, buffer, pos);
            pos += 4;

            for (int i = 0; i < player.eventFlags.length; i++) {
                buffer[pos] = player.eventFlags[i];
                pos++;
            }

            for (int i = 0; i < player.storedItems.length; i++) {
                ResourceLoader.writeInt(player.storedItems[i], buffer, pos);
                pos += 4;
            }

            buffer[pos] = player.storedItemCount;
            pos++;
            ResourceLoader.writeInt(player.earnedTotal, buffer, pos);
            pos += 4;
            ResourceLoader.writeInt(player.spentTotal, buffer, pos);
            pos += 4;

            for (int i = 0; i < switchBits.length; i++) {
                buffer[pos] = switchBits[i];
                pos++;
            }

            ResourceLoader.writeInt(player.money, buffer, pos);
            pos += 4;
            buffer[pos] = player.formation;
            pos++;
            buffer[pos] = player.tactic;
            pos++;
            ResourceLoader.writeInt(player.currentMap, buffer, pos);
            pos += 4;
            ResourceLoader.writeInt(player.battleCount, buffer, pos);
            pos += 4;
            ResourceLoader.writeInt(player.bestScore, buffer, pos);
            pos += 4;

            // busy is stored as a single byte, 1 or 0.
            if (inputLocked) {
                buffer[pos] = 1;
            } else {
                buffer[pos] = 0;
            }
            pos++;

            ResourceLoader.writeInt(player.actor.turnOrder, buffer, pos);
            pos += 4;
            ResourceLoader.writeInt(player.actor.flagsHigh, buffer, pos);
            pos += 4;

            // Nothing is saved unless the whole layout, including the variable-length eventFlags,
            // storedItems and switchBits, ends below 4096 bytes.
            if (pos < buffer.length) {
                // The first int of the record holds its used length
                ResourceLoader.writeInt(pos, buffer, 0);
                ResourceLoader.writeRecord(buffer, pos);
            }

            ResourceLoader.closeRecord();
        } catch (Exception e) {
            // Ignore
        }
    }

    private static void saveNews() {
        byte[] buffer = new byte[256];
        resourceLoader.openRecord("news", buffer, buffer.length);
        ResourceLoader.writeString(GameData.description);
        ResourceLoader.closeRecord();
    }

    private static void saveNick() {
        byte[] buffer = new byte[256];
        resourceLoader.openRecord("nick", buffer, buffer.length);
        ResourceLoader.writeString(nickname);
        ResourceLoader.closeRecord();
    }

    /**
     * Slot dialog driven by saveSlotState as a state number, advancing at most one state per call.
     * Returns true only on the call that handles state 100. Returns false in every other state and
     * whenever player is null.
     */
    private boolean updateSaveSlotScreen() {
        if (player == null) {
            return false;
        }
        switch (saveSlotState) {
        case 0:
            // Each run starts here with fresh Hero slots, because state 100 leaves every
            // entry of saveSlots null.
            for (int i = 0; i < saveSlots.length; i++) {
                saveSlots[i] = null;
                saveSlots[i] = new Hero();
            }
            slotPromptTimer = 0;
            selectedSaveSlot = 0;
            slotChoice = 0;
            firstSlotShown = 0;
            saveSlotState = 10;
            break;
        case 10:
            saveSlotState = 11;
            break;
        case 11:
            selectedSaveSlot = 0;
            // Only slot 0 is probed. A nonzero slotUsed entry means the slot holds a save.
            slotUsed[0] = loadSaveSlot(0);
            // With saveMode off and isBusy set, the whole dialog is skipped and the next call
            // goes straight to cleanup.
            if (!saveMode && isBusy) {
                saveSlotState = 100;
            } else {
                // These zero the per-card position offsets that drawSaveSlotScreen adds to each card.
                cardOffsetX[2] = (cardOffsetX[1] = cardOffsetX[0] = 0);
                cardOffsetY[2] = (cardOffsetY[1] = cardOffsetY[0] = 0);
                saveSlotState = 30;
            }
            break;
        case 20:
            // slotPromptTimer falls by 2 per call. A start of 12, as set in states 30 and 40, takes six
            // calls to reach 0.
            slotPromptTimer -= 2;
            if (slotPromptTimer <= 0) {
                slotPromptTimer = 0;
                saveSlotState = 21;
            }
            break;
        case 21:
            saveSlotState = 22;
            break;
        case 22:
            if (resourceLoader.isKeyDown(61, 1) || resourceLoader.isKeyDown(116, 1) || resourceLoader.isPressed(113)) {
                slotChoice = 0;
            }
            if (resourceLoader.isKeyDown(60, 1) || resourceLoader.isKeyDown(118, 1)) {
                slotChoice = 1;
            }
            // The cancel keys win over the confirm keys checked next. They force choice 1, set
            // keyLock and jump to cleanup.
            if (!resourceLoader.isPressed(57) && !resourceLoader.isPressed(115)) {
                if (resourceLoader.isPressed(58) || resourceLoader.isPressed(59) || resourceLoader.isPressed(113) || resourceLoader.isPressed(117)) {
                    if (slotChoice == 0) {
                        cardOffsetX[2] = (cardOffsetX[1] = cardOffsetX[0] = 0);
                        cardOffsetY[2] = (cardOffsetY[1] = cardOffsetY[0] = 0);
                        if (saveMode) {
                            saveSlotState = 30;
                        } else {
                            saveSlotState = 50;
                        }
                    } else {
                        saveSlotState = 80;
                    }
                }
            } else {
                slotChoice = 1;
                keyLock = true;
                saveSlotState = 100;
            }
            break;
        case 30:
            // With saveMode, an empty slot goes straight to 50 with no prompt, and an occupied
            // one opens the overwrite prompt in 40. Without saveMode, this state holds until the
            // hovered slot is occupied.
            if (saveMode) {
                if (slotUsed[selectedSaveSlot] == 0) {
                    saveSlotState = 50;
                } else {
                    slotPromptTimer = 12;
                    saveSlotState = 40;
                    slotChoice = 0;
                }
            } else if (slotUsed[selectedSaveSlot] > 0) {
                slotPromptTimer = 12;
                saveSlotState = 40;
                slotChoice = 0;
            }
            break;
        case 40:
            if (isLeftPressed() || isRightPressed()) {
                slotChoice++;
                // Masking with 1 keeps choice at 0 or 1, so left and right both toggle it.
                slotChoice &= 1;
            }
            if (isBackPressed()) {
                saveSlotState = 80;
            }
            // This check runs after the action key, so confirm decides when both are pressed in
            // one frame. Only choice 0 continues to 50.
            if (isSelectPressed()) {
                saveSlotState = 80;
                if (slotChoice == 0) {
                    saveSlotState = 50;
                }
            }
            break;
        case 50:
            // Starts a 1500 ms pause that state 60 waits out before moving on.
            if (slotUsed[selectedSaveSlot] == 0 && !saveMode) {
                Delay.start(1500);
                saveSlotState = 60;
            } else if (saveMode) {
                saveSlotState = 51;
            } else {
                saveSlotState = 80;
            }
            break;
        case 51:
            saveHero(selectedSaveSlot);
            saveSlotState = 80;
            break;
        case 60:
            if (!Delay.isRunning()) {
                saveSlotState = 80;
            }
            break;
        case 80:
            saveSlotState = 100;
            break;
        case 100:
            if (saveMode) {
                fader.setMode(13);
                gameState = 30;
            } else if (slotChoice == 0 && slotUsed[selectedSaveSlot] != 0) {
                // Copies the chosen slot into the live player. heroActor is cleared, so
                // clampToBounds skips the hero until something sets it again.
                Hero record = saveSlots[selectedSaveSlot];

                player.actor = null;
                player.stageNo = record.stageNo;
                player.chapter = record.chapter;
                player.coinValue = record.coinValue;
                player.entryPoint = record.entryPoint;
                player.facing = record.facing;
                player.classId = record.classId;
                player.maxHealth = record.maxHealth;
                player.levelExp = record.levelExp;
                player.power = record.power;
                player.maxPower = record.maxPower;
                player.savedLevel = record.savedLevel;
                player.savedAttack = record.savedAttack;
                player.helmLevel = record.helmLevel;
                player.speed = record.speed;
                player.savedRank = record.savedRank;
                player.experience = record.experience;
                player.nextExperience = record.nextExperience;
                player.maxCombo = record.maxCombo;
                player.battleCount = record.battleCount;
                player.money = record.money;
                player.expPoints = record.expPoints;
                player.killCount = record.killCount;
                player.moveFlags = record.moveFlags;
                player.points = record.points;
                player.bestScore = record.bestScore;
                player.stateFlags = record.stateFlags;
                player.weaponId = record.weaponId;
                player.weaponLevel = record.weaponLevel;
                player.armorId = record.armorId;
                player.armorLevel = record.armorLevel;
                player.accessoryId = record.accessoryId;
                player.accessoryLevel = record.accessoryLevel;
                player.slotE = record.slotE;

                for (int i = 0; i < 99; i++) {
                    for (int j = 0; j < 4; j++) {
                        player.items[i][j] = record.items[i][j];
                    }
                }

                player.itemCount = record.itemCount;
                player.returnMap = record.returnMap;
                player.returnPoint = record.returnPoint;

                for (int i = 0; i < 10; i++) {
                    player.questIds[i] = record.questIds[i];
                    player.questStates[i] = record.questStates[i];
                }

                for (int i = 0; i < 8; i++) {
                    player.skillIds[i] = record.skillIds[i];
                    player.skillLevels[i] = record.skillLevels[i];
                }

                player.formation = record.formation;
                player.tactic = record.tactic;
                player.savedX = record.savedX;
                player.savedY = record.savedY;
                player.currentMap = record.currentMap;

                for (int i = 0; i < player.eventFlags.length; i++) {
                    player.eventFlags[i] = record.eventFlags[i];
                }

                for (int i = 0; i < switchBits.length; i++) {
                    switchBits[i] = record.switches[i];
                }

                currentStage = record.stageNo;
                fader.setMode(13);
                gameState = 30;
            } else {
                if (allyCount == 10) {
                    clearEffectList();
                    clearAfterimages();
                    soundManager.play(0, 0);
                    enterPhase(1, true);
                    gameState = allyCount;
                } else {
                    soundManager.play(11, 0);
                    gameState = allyCount;
                }
            }
            // Runs on every exit through state 100. Afterwards, saveSlots holds only nulls and
            // slotUsed only zeros until state 0 runs again.
            for (int i = 0; i < saveSlots.length; i++) {
                saveSlots[i] = null;
                slotUsed[i] = 0;
            }
            return true;
        }
        return false;
    }

    private void drawSaveSlotScreen() {
        Image image = null;
        // Draws nothing in the same case where state 11 skips the dialog.
        if (!saveMode && isBusy) {
            return;
        }

        // States 20–29 show only the title and the yes/no box, with no background and no slot
        // card.
        if (saveSlotState >= 20 && saveSlotState < 30) {
            if (!saveMode) {
                image = imageBank.getImage(149);
            } else {
                image = imageBank.getImage(148);
            }
            graphics.drawImage(image, (Renderer.width - image.getWidth()) / 2, 5);

            // The 96 × 72 box is centred and then pushed 8 px down. For example, a 176 × 208
            // screen gives boxX 40 and boxY 68 + 8 = 76.
            int boxX = (Renderer.width - 96) / 2;
            int boxY = (Renderer.height - 72) / 2;
            boxY += 8;
            DialogBox.drawFrame(boxX, boxY, 8, 6, 0, 16);

            Image iconImage = imageBank.getImage(153);
            graphics.drawImage(iconImage, boxX + 14, boxY + 7);

            if (slotChoice == 0) {
                imageBank.drawSpriteAt(2, 23, boxX + 18, boxY + 43, 0);
            } else {
                // The colour adjustment is set right before each dimmed draw. The option not
                // selected is drawn dimmed.
                SpriteImageCache.setColorAdjust(50, 50, 50);
                imageBank.drawSprite(2, 23, boxX + 18, boxY + 43, 0, 4, 0);
            }

            if (slotChoice == 1) {
                imageBank.drawSpriteAt(2, 24, boxX + 64, boxY + 43, 0);
            } else {
                SpriteImageCache.setColorAdjust(50, 50, 50);
                imageBank.drawSprite(2, 24, boxX + 64, boxY + 43, 0, 4, 0);
            }
            return;
        }

        drawBackground();
        if (!saveMode) {
            image = imageBank.getImage(149);
        } else {
            image = imageBank.getImage(148);
        }
        graphics.drawImage(image, (Renderer.width - image.getWidth()) / 2, 5);

        if (saveSlotState >= 30 && saveSlotState < 80) {
            // Only the card at firstSlotShown is drawn. i - firstSlotShown is therefore always 0, so
            // only cardOffsetX[0] and cardOffsetY[0] apply and the 52 px row term adds nothing.
            for (int i = firstSlotShown; i < firstSlotShown + 1; i++) {
                Hero record = saveSlots[i];

                // Shift binds looser than subtraction, so this is (width - 168) / 2. For example,
                // width 176 gives 4.
                int cardX = cardOffsetX[i - firstSlotShown] + (Renderer.width - 168 >> 1);
                int cardY = cardOffsetY[i - firstSlotShown] + (Renderer.height - 186 >> 1) + (i - firstSlotShown) * 52 + 30;

                if (selectedSaveSlot == i) {
                    cardX -= 2;
                }
                DialogBox.drawPanel(cardX, cardY, 14, 4, 2);

                if (slotUsed[i] == 0) {
                    imageBank.drawSpriteAt(2, 28, cardX + 54, cardY + 16, 0);
                } else {
                    image = imageBank.getImage(5);
                    graphics.drawImage(image, cardX + 22, cardY + 16);

                    imageBank.drawSpriteAt(2, 6, cardX + 49, cardY + 8, 0);
                    imageBank.drawSpriteAt(2, 12, cardX + 72, cardY + 26, 0);
                    drawNumberAligned(cardX + 68, cardY + 27, record.coinValue, 0, 2);
                    drawNumberAligned(cardX + 139, cardY + 12, record.money, 2, 2);
                    imageBank.drawSpriteAt(2, 11, cardX + 139, cardY + 12, 0);

                    int action = 0;
                    // frameTable entries are 1-based, and 0 or less means no icon. Otherwise,
                    // value - 1 indexes rangeTable, and the sprite drawn is that range's end plus
                    // 9.
                    if ((action = GameData.frameTable[record.stageNo][1]) > 0) {
                        int objId = --action;
                        int first = GameData.rangeTable[objId][0];
                        int last = GameData.rangeTable[objId][1];
                        last += 9;
                        imageBank.drawSpriteAt(first, last, cardX + 90, cardY + 24, 0);
                    }
                }
            }

            int boxX = (Renderer.width - 96) / 2;
            int boxY = (Renderer.height - 72) / 2;
            // The box sits 20 px lower than in the prompt-only view (28 versus 8), leaving room
            // for the card above it.
            boxY += 28;
            DialogBox.drawFrame(boxX, boxY, 8, 6, 0, 16);

            Image iconImage = imageBank.getImage(153);
            graphics.drawImage(iconImage, boxX + 14, boxY + 7);

            if (slotChoice == 0) {
                imageBank.drawSpriteAt(2, 23, boxX + 18, boxY + 43, 0);
            } else {
                SpriteImageCache.setColorAdjust(50, 50, 50);
                imageBank.drawSprite(2, 23, boxX + 18, boxY + 43, 0, 4, 0);
            }

            if (slotChoice == 1) {
                imageBank.drawSpriteAt(2, 24, boxX + 64, boxY + 43, 0);
            } else {
                SpriteImageCache.setColorAdjust(50, 50, 50);
                imageBank.drawSprite(2, 24, boxX + 64, boxY + 43, 0, 4, 0);
            }
            return;
        }
    }

    private void setMoveTarget(int tx, int ty, int speed, int mode) {
        focusActor = null;
        camFollowMode = mode;
        camSpeed = speed;
        panStepsLeft = -1;

        panStartX = camPosX;
        panStartY = camPosY;
        // The same 27 px upward offset is applied that setActorTarget applies to y.
        ty -= 27;
        // Mode 1 moves without changing home. Every other mode also makes the target the new home.
        if (mode == 1) {
            // Negative coordinates fall back to the home position
            if (tx < 0) {
                camTargetX = panStartX = camPosX;
            } else {
                camTargetX = tx;
            }
            if (ty < 0) {
                camTargetY = panStartY = camPosY;
            } else {
                camTargetY = ty;
            }
        } else {
            camTargetX = camPosX = tx;
            camTargetY = camPosY = ty;
        }

        // The X step is positive when the target is level with or right of the start. The Y step
        // is positive only when the target is strictly below, so equal Y gives -speed.
        if (panStartX - camTargetX <= 0) {
            camStepX = speed;
        } else {
            camStepX = -speed;
        }

        if (panStartY < camTargetY) {
            camStepY = speed;
        } else {
            camStepY = -speed;
        }
    }

    /**
     * Works like setMoveTarget, but aims at the actor's position. The step is a quarter tile, for
     * example 4 for a 16 px cellWidth, and camSpeed comes from actor.walkSpeed.
     */
    private void setActorTarget(ActorData actor, int mode) {
        this.focusActor = actor;
        camFollowMode = mode;
        camSpeed = actor.walkSpeed;
        panStepsLeft = -1;

        panStartX = camPosX;
        panStartY = camPosY;
        if (mode == 1) {
            camTargetX = actor.x;
            camTargetY = actor.y - 27;
        } else {
            camPosX = camTargetX = actor.x;
            camPosY = camTargetY = actor.y - 27;
        }

        if (panStartX - camTargetX <= 0) {
            camStepX = cellWidth >> 2;
        } else {
            camStepX = -(cellWidth >> 2);
        }

        if (panStartY < camTargetY) {
            camStepY = cellHeight >> 2;
        } else {
            camStepY = -(cellHeight >> 2);
        }
    }

    private static void setBlockArea(int slot, int x1, int y1, int x2, int y2) {
        // Slots at or beyond blockCount are ignored. A negative slot throws
        // ArrayIndexOutOfBoundsException.
        if (slot >= blockCount) {
            return;
        }
        blockMinX[slot] = x1;
        blockMinY[slot] = y1;
        blockMaxX[slot] = x2;
        blockMaxY[slot] = y2;
    }

    /**
     * Gives both cameras the same bounds, then pulls the hero inside camera's limits. maxX and
     * maxY are inclusive, so the hero may end exactly on them.
     */
    private static void clampToBounds(int x1, int y1, int x2, int y2) {
        frontLayer.setBounds(x1, y1, x2, y2);
        camera.setBounds(x1, y1, x2, y2);

        ActorData heroActor = player.actor;
        // heroActor is null after a slot load in updateSaveSlotScreen, and clamping is skipped then.
        if (heroActor == null) {
            return;
        }
        if (heroActor.x < camera.left) {
            heroActor.x = camera.left;
        }
        if (heroActor.x >= camera.right) {
            heroActor.x = camera.right;
        }
        if (heroActor.y < camera.top) {
            heroActor.y = camera.top;
        }
        if (heroActor.y >= camera.bottom) {
            heroActor.y = camera.bottom;
        }
    }

    /**
     * afterimages is treated as exactly 128 slots, indexes 0 to 127.
     */
    private void clearAfterimages() {
        int i = 127;
        while (i >= 0) {
            afterimages[i] = null;
            --i;
        }
    }

    /**
     * Two passes: every lifetime is decremented before anything is removed. An effect at lifetime
     * 1 disappears in the same call, and one already at 0 or below is removed without being
     * decremented.
     */
    private void updateAfterimages() {
        Shot effect = null;
        int i = 127;
        while (i >= 0) {
            effect = afterimages[i];
            if (effect != null && effect.lifetime > 0) {
                --effect.lifetime;
            }
            --i;
        }
        i = 0;
        while (i < 128) {
            if (afterimages[i] != null && afterimages[i].lifetime <= 0) {
                // The owner link is cleared before the slot is emptied, so the dropped Effect no
                // longer references its owner.
                afterimages[i].owner = null;
                afterimages[i] = null;
            }
            ++i;
        }
    }

    // States: 20 item list, 30 purchase confirmation, 50 payment, 60 message box
    private boolean updateShop() {
        // shopState holds the shop state. Returns true only when the list is left with the action or
        // left key.
        switch (shopState) {
            case 20:
                if (isUpPressed()) {
                    // Up on the top visible row scrolls the window up instead of moving the
                    // cursor, and the cursor never goes below row 0.
                    if (rowCursor == 0 && shopScroll > 0) shopScroll--;
                    if (--rowCursor < 0) rowCursor = 0;
                }
                if (isDownPressed()) {
                    // Down on the last visible row scrolls while entries remain below. The cursor
                    // is held at shopRows - 1.
                    if (rowCursor == shopRows - 1 && shopScroll < shopItemCount - shopRows) shopScroll++;
                    if (++rowCursor >= shopRows) rowCursor = shopRows - 1;
                    // A list shorter than the window ends the cursor at its last row, not on an empty one.
                    if (rowCursor + shopScroll >= shopItemCount) rowCursor = shopItemCount - 1 - shopScroll;
                }
                // rowCursor is the cursor row inside the visible window and shopScroll is the
                // scroll offset, so their sum is the selected entry in listItemIds, listPrices and
                // listFlags.
                int idx = rowCursor + shopScroll;
                if (isUpPressed() || isDownPressed()) {
                    // Any cursor move restarts the 15-frame pause before the description text
                    // starts scrolling.
                    labelScrollWait = 0xf;
                    layoutMenuItem(GameData.entryTable[listItemIds[idx]][1] - 1);
                }
                if (isBackPressed() || isLeftPressed()) {
                    return true;
                }
                if (isSelectPressed() || isRightPressed()) {
                    // Flag bits per row: 0x1 means already owned, 0x8 means not enough money, 0x4
                    // means a money pack bought through payment, and 0x2 means the row is hidden.
                    // Only rows with neither 0x1 nor 0x8 can be bought, and if both are set the
                    // owned message wins.
                    if ((listFlags[idx] & 0x9) == 0) {
                        if ((listFlags[idx] & 0x4) != 0) {
                            int tableIndex = findTableIndex(listItemIds[idx]);
                            showDialog("購買金錢", GameData.hints[GameData.pointTable[tableIndex][1]], GameData.names[GameData.pointTable[tableIndex][1]], listItemIds[idx], listPrices[idx], 8);
                            shopState = 0x32;
                        } else {
                            shopState = 0x1e;
                            buyChoice = 0;
                        }
                    } else if ((listFlags[idx] & 0x1) != 0) {
                        String message = "已有此裝備.";
                        dialogBox.show(message, 0, 0, 0, 0, 0, graphics.stringWidth(message) + 24, 48, 0L, 6);
                        shopState = 0x3c;
                    } else if ((listFlags[idx] & 0x8) != 0) {
                        String message = "金錢不足!";
                        dialogBox.show(message, 0, 0, 0, 0, 0, graphics.stringWidth(message) + 24, 48, 0L, 6);
                        shopState = 0x3c;
                    }
                }
                break;
            case 30:
                if (isLeftPressed() || isRightPressed()) {
                    // Left and right toggle between button 0 (buy) and button 1 (cancel).
                    ++buyChoice;
                    buyChoice &= 1;
                }
                if (isBackPressed()) shopState = 20;
                if (isSelectPressed()) {
                    shopState = 20;
                    // Cancel leaves the shop in state 20 with nothing bought.
                    if (buyChoice == 1) break;
                    idx = rowCursor + shopScroll;
                    // The purchase is charged only when addInventoryItem returns a non-negative
                    // value.
                    if (addInventoryItem(listItemIds[idx], 1) >= 0) {
                        // Price is paid from billing.points first. If the balance does not
                        // strictly exceed the price, player.money covers the price minus any
                        // positive balance. For example, a balance of 30 and a cost of 100 takes
                        // 70 from money, and a balance equal to the cost takes 0.
                        if (billing.points > listPrices[idx]) {
                            billing.addPoints(-listPrices[idx]);
                        } else {
                            int cost = 0;
                            if (billing.points > 0) {
                                cost = listPrices[idx] - billing.points;
                                billing.addPoints(-listPrices[idx]);
                            } else {
                                cost = listPrices[idx];
                            }
                            player.money -= cost;
                        }
                        // Buying can change the list, so it is rebuilt. If the old index now lies
                        // past shopItemCount - 1 - shopRows, the view steps up one: by scrolling when
                        // scrolled, otherwise by moving the cursor, when it lies past the end.
                        shopItemCount = buildMenuItems(statDef);
                        if (idx > shopItemCount - 1 - shopRows) {
                            if (shopScroll > 0) {
                                shopScroll--;
                            } else if (idx > shopItemCount - 1) {
                                rowCursor--;
                            }
                        }
                        idx = rowCursor + shopScroll;
                        labelScrollWait = 15;
                        layoutMenuItem(GameData.entryTable[listItemIds[idx]][1] - 1);
                    }
                }
                break;
            case 50:
                if (updatePayment()) {
                    shopState = 20;
                    shopItemCount = buildMenuItems(statDef);
                }
                break;
            case 60:
                // Bit 0x1000000 on the message box ends state 60 and returns to the list. Until it
                // is set the box keeps updating.
                if ((dialogBox.flags & 0x1000000) != 0) {
                    dialogBox.close();
                    shopState = 20;
                } else {
                    dialogBox.update();
                }
                break;
        }
        return false;
    }

    private void paintShop() {
        ActorData current = player.actor;
        if (current == null) return;
        // States below 10 draw nothing. A state of 20 to 39 draws the list, and 30 to 49 draws the
        // buy/cancel box.
        if (shopState >= 10) {
            int panelX = 3;
            int panelY = -2;
            if (shopState == 60) {
                dialogBox.draw();
            } else if (shopState == 50) {
                drawPayment();
            } else {
                drawBackground();
                if (shopState >= 20 && shopState < 40) {
                    panelX = 35;
                    panelY = 43;
                    DialogBox.drawFrame(35, 43, 14, 14, 0, 15);
                    drawProgressBar(68, 61, 9);
                    int highlightY = rowCursor * rowHeight + 71 - 2;
                    graphics.fillArea(41, highlightY, 197, highlightY + 18, Renderer.rgb(232, 107, 207));
                    int visibleCount = shopItemCount;
                    if (visibleCount > shopRows) visibleCount = shopRows;
                    int index = 0;
                    for (index = 0; index < visibleCount; ++index) {
                        int idx = index + shopScroll;
                        int itemId = listItemIds[idx];
                        // Hidden rows still take their row slot, leaving a gap.
                        if ((listFlags[idx] & 0x2) != 0) continue;
                        if ((listFlags[idx] & 0x4) != 0) {
                            // money
                            imageBank.drawSpriteAt(GameData.entryTable[itemId][3], GameData.entryTable[itemId][4], 53, 71 + index * rowHeight, 0);
                            drawNumber(119, 74 + index * rowHeight, listPrices[idx], 2, 2);
                            imageBank.drawSpriteAt(2, 11, 121, 74 + index * rowHeight, 0);
                            continue;
                        }
                        // Owned or unaffordable entries are drawn tinted.
                        if ((listFlags[idx] & 0x9) != 0) {
                            SpriteImageCache.setColorAdjust(10, -160, -160);
                            imageBank.drawSprite(GameData.entryTable[itemId][3], GameData.entryTable[itemId][4], 53, 71 + index * rowHeight, 0, 1, 0);
                        } else {
                            imageBank.drawSpriteAt(GameData.entryTable[itemId][3], GameData.entryTable[itemId][4], 53, 71 + index * rowHeight, 0);
                        }
                        drawNumber(179, 75 + index * rowHeight, listPrices[idx], 2, 2);
                        imageBank.drawSpriteAt(2, 11, 181, 75 + index * rowHeight, 0);
                    }
                    // The arrows bob every 2 frames and are held still while the confirm box is
                    // open.
                    int arrowPhase = (frameTick & 0x2) >> 1;
                    if (shopState == 30) arrowPhase = 0;
                    Image downArrow = imageBank.getImage(6);
                    // The down arrow appears only with at least 6 entries and more below the
                    // window.
                    if (shopItemCount >= 6 && shopScroll < shopItemCount - shopRows) {
                        graphics.drawImage(downArrow, 193, 173 + arrowPhase);
                    }
                    Image upArrow = imageBank.getImage(8);
                    if (shopScroll > 0 && shopScroll <= shopItemCount - shopRows) {
                        // (arrowPhase + 1) & 1 makes the up arrow bob opposite to the down arrow.
                        graphics.drawImage(upArrow, 193, 71 + (arrowPhase + 1 & 1));
                    }
                    Image frameImage = imageBank.getImage(170);
                    graphics.drawImage(frameImage, 45, 41);
                    Image coinImage = imageBank.getImage(117);
                    graphics.drawRegion(coinImage, 0, 0, 13, 14, 123, 47);
                    // The money shown is player.money plus billing.points, the same total spent
                    // in state 30.
                    drawNumber(176, 51, player.money + billing.points, 2, 2);
                    imageBank.drawSpriteAt(2, 11, 178, 51, 0);
                    DialogBox.drawFrame(-16, 192, 24, 7, 0, 16);
                    drawScrollText();
                }
                if (shopState >= 30 && shopState < 50) {
                    int posX = 0;
                    int posY = 0;
                    // In state 30 the 96x72 box is centred on screen. Other states place it from
                    // panelX/panelY.
                    if (shopState == 30) {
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
                    if (buyChoice == 0) {
                        imageBank.drawSpriteAt(2, 23, posX + 18, posY + 43, 0);
                    } else {
                        SpriteImageCache.setColorAdjust(50, 50, 50);
                        imageBank.drawSprite(2, 23, posX + 18, posY + 43, 0, 4, 0);
                    }
                    if (buyChoice == 1) {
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
        // The gameState value chooses which track restarts when the canvas is shown again.
        suspended = false;
        resourceLoader.resume();
        if (gameState == 10) soundManager.play(0, 0);
        else if (gameState >= 20) soundManager.play(11, 0);
    }

    private void drawSprite(Sprite sprite, int x, int y, int flags, int palette) {
        if (sprite == null) return;
        // Ids from AnimTable.firstImageId up to 999 are standalone images drawn whole. They return
        // early, skipping children, tint and palette.
        if (sprite.imageId >= AnimTable.firstImageId && sprite.imageId < 1000) {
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
        // Bits 1|4 request a tint from colorShifts[palette - 1], and 2|8 request the palette swap.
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
            actScript.runAct(poolUnits[0]);
            if ((player.actor.flagsHigh & 0x10000) != 0) poolUnits[0].imageId = 126;
            drawSpriteAt(poolUnits[0], barX + 2, y - 17);
        }
        int coinCount;
        if ((coinCount = billing.getItemCount(205)) > 0) {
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
                if ((obj.effectFlags & 0x1) != 0) {
                    if ((obj.effectFlags & 0x10000) != 0) {
                        int nx = 0;
                        int ny = 0;
                        if (obj.owner != null) {
                            nx = obj.owner.x + offsetX + obj.experience;
                            // Number popups tied to an owner sit above it by the height of the owner's act,
                            // shifted by experience and gold. With no owner they draw at 0,0.
                            ny = obj.owner.y - obj.owner.act.height + offsetY + obj.gold;
                        }
                        drawNumber(nx, ny, obj.shownNumber, 5, 8);
                        continue;
                    }
                    if (obj.owner != null) {
                        // Attached objects are re-anchored to their owner every frame, offset by
                        // velX and velY. This overwrites x and y.
                        obj.x = obj.owner.x + obj.velX;
                        obj.y = obj.owner.y + obj.velY;
                    }
                }
                int drawX;
                int drawY;
                // Bit 0x1000 draws at raw screen coordinates, ignoring the camera.
                if ((obj.effectFlags & 0x1000) != 0) {
                    drawX = obj.x;
                    drawY = obj.y;
                } else {
                    drawX = obj.x + offsetX;
                    drawY = obj.y + offsetY;
                }
                if ((obj.effectFlags & 0x10000) != 0) {
                    drawNumber(drawX, drawY, obj.shownNumber, 5, 8);
                } else {
                    actScript.runFrame(obj.act, obj);
                    if (GameData.debugMode && GameData.header[2] == 1) {
                        int x1 = drawX + obj.boxLeft;
                        int y1 = drawY + obj.boxTop;
                        int x2 = drawX + obj.boxRight;
                        int y2 = drawY + obj.boxBottom;
                        graphics.drawBox(x1, y1, x2, y2, 65280);
                    }
                    if ((obj.act.flags & 6144) != 0) {
                        addAfterimage(obj.act, obj.x, obj.y);
                    }
                    if ((obj.act.flags & 16) != 0) {
                        // The 0x10 request is cleared before the effect spawns, so it fires once.
                        obj.act.flags &= ResourceLoader.invert(16);
                        addEffectAt(0, obj.x, obj.y);
                    }
                    if ((obj.effectFlags & 16384) != 0) {
                        if ((obj.act.flags & 1) != 0) obj.lifetime = -1;
                        drawSpriteAt(obj.act, drawX, drawY);
                    } else if ((obj.effectFlags & 8) != 0) {
                        // Trail mode draws defense - attack + 1 copies, each shifted right by
                        // level >> 3 pixels. It uses action (action & 1) + 2, then restores the
                        // saved action and draws once more at the end position.
                        int savedFrame = obj.act.frame;
                        obj.act.frame = (savedFrame & 1) + 2;
                        actScript.runAct(obj.act);
                        int step = 0;
                        while (step <= obj.defense - obj.lifetime) {
                            drawSpriteAt(obj.act, drawX, drawY);
                            if (GameData.debugMode && GameData.header[2] == 1) {
                                int x1 = drawX + obj.boxLeft;
                                int y1 = drawY + obj.boxTop;
                                int x2 = drawX + obj.boxRight;
                                int y2 = drawY + obj.boxBottom;
                                graphics.drawBox(x1, y1, x2, y2, 16711680);
                            }
                            step++;
                            drawX += obj.velX >> 3;
                        }
                        obj.act.frame = savedFrame;
                        actScript.runAct(obj.act);
                        drawSpriteAt(obj.act, drawX, drawY);
                        if (GameData.debugMode && GameData.header[2] == 1) {
                            int x1 = drawX + obj.boxLeft;
                            int y1 = drawY + obj.boxTop;
                            int x2 = drawX + obj.boxRight;
                            int y2 = drawY + obj.boxBottom;
                            graphics.drawBox(x1, y1, x2, y2, 16711680);
                        }
                    } else if ((obj.effectFlags & 8192) != 0) {
                        actScript.runAct(obj.act);
                        int step = 0;
                        while (step <= obj.defense - obj.lifetime) {
                            drawSpriteAt(obj.act, drawX, drawY);
                            if (GameData.debugMode && GameData.header[2] == 1) {
                                int x1 = drawX + obj.boxLeft;
                                int y1 = drawY + obj.boxTop;
                                int x2 = drawX + obj.boxRight;
                                int y2 = drawY + obj.boxBottom;
                                graphics.drawBox(x1, y1, x2, y2, 16711680);
                            }
                            step++;
                            drawX += obj.velX >> 3;
                        }
                    } else {
                        if ((obj.effectFlags & 0x200) != 0) {
                            Image shadow = imageBank.getImage(100);
                            // The shadow is centred on x = experience with its bottom edge at y =
                            // gold.
                            graphics.drawImage(shadow, offsetX + obj.experience - (shadow.getWidth() >> 1), offsetY + obj.gold - shadow.getHeight());
                        }
                        // Bit 0x100 does not draw this frame. It queues a copy without 0x100 whose
                        // attack starts at defense.
                        if ((obj.effectFlags & 0x100) != 0) {
                            ActorStats copy;
                            (copy = new ActorStats()).owner = obj.owner;
                            copy.act = new Sprite();
                            copy.act.animId = obj.act.animId;
                            copy.act.frame = obj.act.frame;
                            copy.x = obj.x;
                            copy.y = obj.y;
                            copy.kind = obj.kind;
                            copy.lifetime = obj.defense;
                            copy.effectFlags = obj.effectFlags;
                            copy.effectFlags &= ResourceLoader.invert(256);
                            addEffect(copy);
                        } else {
                            drawSpriteAt(obj.act, drawX, drawY);
                        }
                        if ((obj.effectFlags & 4) != 0 && obj.lifetime <= 0) {
                            // The label shows defense / 6 + 1. For example, defense 12 shows 3.
                            drawNumberAt(drawX, drawY - obj.act.height, obj.defense / 6 + 1, 3);
                        }
                        if (GameData.debugMode && GameData.header[2] == 1) {
                            int x1 = drawX + obj.boxLeft;
                            int y1 = drawY + obj.boxTop;
                            int x2 = drawX + obj.boxRight;
                            int y2 = drawY + obj.boxBottom;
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
        for (int cloud = 0; cloud < 4; cloud++) {
            // A cloud respawns past the right edge once x + 70 reaches 0, with a new height and
            // speed.
            if (cloudX[cloud] + 70 <= 0) {
                cloudX[cloud] = Renderer.width + randomInt(30);
                cloudY[cloud] = randomInt(145) + 15;
                cloudSpeed[cloud] = randomInt(3) + 1;
            } else {
                cloudX[cloud] -= cloudSpeed[cloud];
            }
        }
        for (int cloud = 0; cloud < 4; cloud++) {
            // Even and odd clouds alternate between images 80 and 81.
            Image image = imageBank.getImage(80 + (cloud & 1));
            graphics.drawImage(image, cloudX[cloud], cloudY[cloud]);
        }
    }

    private void drawScrollText() {
        // Text wider than the screen waits labelScrollWait, then scrolls 2 px per call. Once fully off
        // the left it restarts at x 12 with a new 15-frame wait.
        if (labelScrollWidth > Renderer.width) {
            labelScrollWait--;
            if (labelScrollWait <= 0) {
                labelScrollX -= 2;
                if (labelScrollX < -labelScrollWidth) {
                    labelScrollX = 12;
                    labelScrollWait = 15;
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
            graphics.drawString(stripColorTag(tipText), labelScrollX, y, titleSize[0], titleSize[1]);
        }
        graphics.drawString(stripColorTag(titleText), labelScrollX, y + graphics.fontHeight, subtitleSize[0], subtitleSize[1]);
    }

    private static void drawArrow(int x, int y, int dir) {
        Image arrow = null;
        if (dir == 0) arrow = imageBank.getImage(8);
        else if (dir == 1) arrow = imageBank.getImage(6);
        else if (dir == 2) arrow = imageBank.getImage(10);
        else if (dir == 3) arrow = imageBank.getImage(9);

        // phase >> 2 flips between 0 and 1 every 4 ticks, nudging the arrow 1 px in its direction.
        int phase = Ticker.ticks & 7;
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
        // Same width rule as the other bars. For example, max 500 gives a 46-px white outline and
        // a 44-px inner bar, and value 0 fills 0 px.
        int width = 36 + ((max / 100) << 1);
        graphics.fillRoundRect(x, y - 10, width, 6, 1, 1, 16777215);
        width -= 2;
        graphics.fillRoundRect(x + 1, y + 1 - 10, width, 4, 1, 1, 0);
        graphics.fillRoundRect(x + 1, y + 1 - 10, (value + 1) * width / (max + 1), 4, 1, 1, 16711680);
    }

    private void drawBackdrop(int baseX, int baseY) {
        int tileW = 0;
        int tileH = 0;
        short frameIdx = GameData.frameTable[backdropMap][4];
        if (frameIdx < 0) {
            return;
        }
        // A zero or negative rate holds that axis still; otherwise the background moves at 1/rate
        // of the camera scroll.
        int rateX = GameData.backgroundScrollRates[frameIdx][0];
        int rateY = GameData.backgroundScrollRates[frameIdx][1];
        graphics.fillArea(0, 0, Renderer.width, Renderer.height, GameData.backgroundColors[frameIdx]);
        if (rateX <= 0) {
            backdropX = 0;
        } else {
            backdropX = camera.viewX / rateX + baseX;
        }
        int stripLength = 0;
        // The strip has up to 10 tiles; the first zero entry ends the list.
        for (int j = 0; j < 10; j++) {
            if (GameData.backgroundTiles[frameIdx][j] == 0) {
                break;
            }
            stripLength++;
        }
        Image bmTile;
        // Every tile is taken to be the size of the first one.
        if ((bmTile = imageBank.getImage(GameData.backgroundTiles[frameIdx][0])) != null) {
            tileW = bmTile.getWidth();
            tileH = bmTile.getHeight();
        }
        int srcY;
        if (rateY <= 0) {
            srcY = tileH - Renderer.height;
        } else {
            // Lines the bottom of the strip up with the map bottom as the camera nears it. Tile
            // 240 high, screen 208, map 400, viewY 100, rate 2: 240 - 208 - 46 = -14, clamped to
            // 0.
            srcY = tileH - Renderer.height - (camera.pixelHeight - Renderer.height - camera.viewY) / rateY;
        }
        if (srcY <= 0) {
            backdropY = 0;
        } else {
            backdropY = srcY;
        }
        int startFrame = backdropX / tileW;
        int drawOffset = backdropX % tileW;
        int drawX = 0;
        // Two extra tiles cover the partial tiles at both screen edges.
        int tileColumns = Renderer.width / tileW + 2;
        for (int t = 0; t < tileColumns; ++t, drawX += tileW) {
            Image tile = imageBank.getImage(GameData.backgroundTiles[frameIdx][(t + startFrame) % stripLength]);
            graphics.drawRegion(tile, 0, backdropY, tileW, Renderer.height, drawX - drawOffset, -8);
        }
    }

    private static void drawStatBar(int current, int max, int base, int cap, int x, int y, int color) {
        int i;
        int barLen;
        // The bar grows with the maximum value, up to cap pixels.
        if ((barLen = base + (max / 100 << 1)) >= cap) {
            barLen = cap;
        }
        Image bmTile;
        graphics.drawImage(bmTile = imageBank.getImage(120), x, y);
        bmTile = imageBank.getImage(121);
        // A 26-pixel bar has left cap image 120, one full 9-pixel middle piece, an 8-pixel partial
        // piece and end cap image 122.
        int i2 = barLen / 9 - 1;
        for (i = 0; i < i2; ++i) {
            graphics.drawImage(bmTile, x + (i + 1) * 9, y);
        }
        if ((i2 = barLen % 9) > 0) {
            graphics.drawRegion(bmTile, 0, 0, i2, 9, x + (i + 1) * 9, y);
        }
        bmTile = imageBank.getImage(122);
        graphics.drawRegion(bmTile, 2, 0, 9, 9, x + (i + 1) * 9 + i2, y);
        // Fill rows start 3 pixels in; the top row stops 2 short of barLen and the middle row 1
        // short, so a full bar has a tapered right end.
        if ((i = current * barLen / max) < barLen - 2) {
            i2 = i;
        } else {
            i2 = barLen - 2;
        }
        graphics.fillRect(x + 3, y + 3, i2, 1, color);
        if (i < barLen - 1) {
            i2 = i;
        } else {
            i2 = barLen - 1;
        }
        graphics.fillRect(x + 3, y + 4, i2, 1, color);
        graphics.fillRect(x + 3, y + 5, i, 1, color);
    }

    private static void drawColoredBar(int current, int max, int base, int cap, int x, int y) {
        int i;
        int barLen;
        if ((barLen = base + (max / 100 << 1)) >= cap) {
            barLen = cap;
        }
        Image bmTile;
        graphics.drawImage(bmTile = imageBank.getImage(120), x, y);
        bmTile = imageBank.getImage(121);
        int i2 = barLen / 9 - 1;
        for (i = 0; i < i2; ++i) {
            graphics.drawImage(bmTile, x + (i + 1) * 9, y);
        }
        if ((i2 = barLen % 9) > 0) {
            graphics.drawRegion(bmTile, 0, 0, i2, 9, x + (i + 1) * 9, y);
        }
        bmTile = imageBank.getImage(122);
        graphics.drawRegion(bmTile, 2, 0, 9, 9, x + (i + 1) * 9 + i2, y);
        // Same layout as drawStatBar, but fixed to two gold tones.
        if ((i = current * barLen / max) < barLen - 2) {
            i2 = i;
        } else {
            i2 = barLen - 2;
        }
        int color1 = Renderer.rgb(253, 186, 0);
        graphics.fillRect(x + 3, y + 3, i2, 1, color1);
        if (i < barLen - 1) {
            i2 = i;
        } else {
            i2 = barLen - 1;
        }
        color1 = Renderer.rgb(255, 228, 0);
        graphics.fillRect(x + 3, y + 4, i2, 1, color1);
        color1 = Renderer.rgb(253, 186, 0);
        graphics.fillRect(x + 3, y + 5, i, 1, color1);
    }

private void renderFrame(Graphics g) {
updateSplash();
}

private void renderGame() {
int offsetX = 0;
int offsetY = 0;
if (showHint) {
if (stageIntroState != 0 && stageIntroState != 30) {
// When gameState is exactly 30, nothing is drawn and player.state is reset to 0.
if (gameState != 30) {
// Below 18 ticks nothing is drawn. When stageIntroState is 0 or 30 the whole screen is painted black.
if (gameState >= 18) {
if (screenShake) {
offsetX = 0 + randomInt(5);
offsetY = 0 + randomInt(5);
}
if (blackoutTimer > 0) {
blackoutTimer--;
graphics.fillArea(0, 0, Renderer.width, Renderer.height, Renderer.rgb(0, 0, 0));
if (bannerShown > 0) {
Image image = imageBank.getImage(297);
graphics.drawImage(image, (Renderer.width - image.getWidth()) / 2, (Renderer.height - image.getHeight()) / 2);
}
drawWorld(offsetX, offsetY);
drawObjects(offsetX, offsetY);
if (bannerShown > 0) {
// Ten extra 91-pixel stripes past the screen width, rounded up; a 176-pixel screen gives 1086 / 91
// = 11 rem 85, so 12 stripes.
int stripeSpan = Renderer.width + 910;
int stripeCount = stripeSpan / 91;
if (stripeSpan % 91 > 0) {
stripeCount++;
}
Image image = imageBank.getImage(298);
int bannerY = (Renderer.height - 12) / 2 - 20;
for (int stripe = 0; stripe < stripeCount; stripe++) {
// Starting one stripe left of bannerScroll % 91 keeps the left edge covered while the banner
// scrolls.
graphics.drawImage(image, stripe * 91 + bannerScroll % 91 - 91, bannerY);
graphics.drawImage(image, stripe * 91 + bannerScroll % 91 - 91, bannerY + 1 * 11);
graphics.drawImage(image, stripe * 91 + bannerScroll % 91 - 91, bannerY + 2 * 11);
graphics.drawImage(image, stripe * 91 + bannerScroll % 91 - 91, bannerY + 3 * 11);
graphics.drawRegion(image, 0, 0, 91, 2, stripe * 91 + bannerScroll % 91 - 91, bannerY + 4 * 11);
}
image = imageBank.getImage(299);
graphics.drawImage(image, bannerX, bannerY);
graphics.fillRoundRect(0, bannerY, Renderer.width, 3, 1, 1, Renderer.rgb(87, 8, 1));
graphics.fillRoundRect(0, bannerY + 1, Renderer.width, 1, 1, 1, Renderer.rgb(248, 248, 168));
// Four 11-pixel rows plus the 2-pixel strip make 46 pixels, so the lower border sits just under
// the stripes.
bannerY += 14 + 32;
graphics.fillRoundRect(0, bannerY, Renderer.width, 3, 1, 1, Renderer.rgb(87, 8, 1));
graphics.fillRoundRect(0, bannerY + 1, Renderer.width, 1, 1, 1, Renderer.rgb(248, 184, 72));
}
drawStageEffects();
} else {
// Draw order is back to front: parallax tiles, camera layer, frontLayer, sprites, objects, then
// effects.
drawBackdrop(offsetX, offsetY);
if (cameraLayerId > 0) {
if ((mapFlags & 16) != 0) {
camera.paint(graphics.gfx, offsetX, offsetY, true);
} else {
camera.paint(graphics.gfx, offsetX, offsetY, false);
}
}
if (frontLayerId > 0) {
frontLayer.paint(graphics.gfx, offsetX, offsetY, false);
}
drawWorld(offsetX, offsetY);
drawObjects(offsetX, offsetY);
drawStageEffects();
// Debug overlay: collision boxes, blocked areas and solid tiles.
if (GameData.debugMode) {
if (GameData.header[3] == 1) {
for (int boxIndex = regionCount - 1; boxIndex >= 0; boxIndex--) {
int[] box = regionBoxes[boxIndex];
graphics.drawBox(box[0] - camera.viewX, box[1] - camera.viewY, box[2] - camera.viewX, box[3] - camera.viewY, 65280);
}
for (int blockIndex = 0; blockIndex < blockCount; blockIndex++) {
graphics.drawBox(blockMinX[blockIndex] - camera.viewX, blockMinY[blockIndex] - camera.viewY, blockMaxX[blockIndex] - camera.viewX, blockMaxY[blockIndex] - camera.viewY, 255);
}
}
if (GameData.header[3] == 1) {
int layerColumns;
int layerRows;
int firstColumn;
int firstRow;
int lastColumn;
int lastRow;
if (frontLayerId > 0) {
layerColumns = frontLayer.columns;
layerRows = frontLayer.rows;
firstColumn = frontLayer.viewX >> 5;
firstRow = frontLayer.viewY >> 5;
if ((lastColumn = firstColumn + AnimTable.visibleColumns) >= layerColumns) {
lastColumn = layerColumns;
}
if ((lastRow = firstRow + AnimTable.visibleRows) >= layerRows) {
lastRow = layerRows;
}
graphics.gfx.setClip(frontLayer.x, frontLayer.y, frontLayer.width, frontLayer.height);
int drawY = offsetY - (frontLayer.viewY & 15);
// Scroll >> 5 counts 32-pixel blocks of two 16-pixel cells each, hence the doubling; eight cells
// past the last block are also outlined.
for (int row = firstRow * 2; row < lastRow * 2 + 8; row++, drawY += 16) {
int drawX = offsetX - (frontLayer.viewX & 15);
for (int column = firstColumn * 2; column < lastColumn * 2 + 8; column++, drawX += 16) {
if (frontLayer.cellAt(column, row) > 0) {
graphics.gfx.setColor(255, 0, 0);
graphics.gfx.drawRect(drawX, drawY, 16, 16);
}
}
}
if (frontLayer.markerValues != null) {
for (int mark = 0; mark < frontLayer.markerValues.length; mark++) {
if (frontLayer.markerValues[mark] != 0) {
int markX = (mark << 4) - camera.viewX;
graphics.gfx.setColor(0, 255, 0);
graphics.gfx.drawRect(markX, 0, 16, frontLayer.height);
}
}
}
}
if (cameraLayerId > 0) {
layerColumns = camera.columns;
layerRows = camera.rows;
firstColumn = camera.viewX >> 5;
firstRow = camera.viewY >> 5;
if ((lastColumn = firstColumn + AnimTable.visibleColumns) >= layerColumns) {
lastColumn = layerColumns;
}
if ((lastRow = firstRow + AnimTable.visibleRows) >= layerRows) {
lastRow = layerRows;
}
offsetX -= camera.viewX & 15;
offsetY -= camera.viewY & 15;
graphics.gfx.setClip(camera.x, camera.y, camera.width, camera.height);
int drawY = offsetY;
for (int row = firstRow * 2; row < lastRow * 2 + 8; row++, drawY += 16) {
int drawX = offsetX;
for (int column = firstColumn * 2; column < lastColumn * 2 + 8; column++, drawX += 16) {
if (camera.cellAt(column, row) > 0) {
graphics.gfx.setColor(255, 0, 0);
graphics.gfx.drawRect(drawX, drawY, 16, 16);
}
}
}
if (camera.markerValues != null) {
for (int mark = 0; mark < camera.markerValues.length; mark++) {
if (camera.markerValues[mark] != 0) {
int markX = (mark << 4) - camera.viewX;
graphics.gfx.setColor(0, 255, 0);
graphics.gfx.drawRect(markX, 0, 16, camera.height);
}
}
}
}
}
}
}
}
} else {
player.state = 0;
}
} else {
graphics.fillArea(0, 0, Renderer.width, Renderer.height, Renderer.rgb(0, 0, 0));
}
}
}

// Scrolls the message along the top line; each "%C" tag sets the colours of the text after it.
private void drawMessageText() {
if (GameData.description != null) {
if (GameData.description.length() > 0) {
int[] colors = {0, 0};
int textWidth = 0;
int tagStart = 0;
int nextTag = 0;
// Text before the first tag is drawn with the colours of untagged text.
if ((tagStart = GameData.description.indexOf("%C")) > 0) {
String lead = GameData.description.substring(0, tagStart);
graphics.drawString(lead, newsScrollX, 0, 16777215, 0);
textWidth = graphics.stringWidth(lead);
}
do {
tagStart = GameData.description.indexOf("%C", tagStart);
// Text without a tag is drawn with 16777215 and 0.
colors[0] = 16777215;
colors[1] = 0;
String string;
if (tagStart >= 0) {
// Each tag takes four characters, so the next search starts past them and they are cut off before
// drawing.
if ((nextTag = GameData.description.indexOf("%C", tagStart + 4)) >= 0) {
string = GameData.description.substring(tagStart, nextTag);
} else {
string = GameData.description.substring(tagStart, GameData.description.length());
}
colors = parseTagColors(string);
string = string.substring(4, string.length());
} else {
string = GameData.description;
}
graphics.drawString(string, newsScrollX + textWidth, 0, colors[0], colors[1]);
textWidth += graphics.stringWidth(string);
if (tagStart < 0 || nextTag < 0) {
break;
}
tagStart += 4;
} while (true);
// Moves 2 pixels left per call and restarts at the right edge once the whole text has left the
// screen.
newsScrollX -= 2;
if (newsScrollX + textWidth < 0) {
newsScrollX = Renderer.width;
}
}
}
}

private static void drawBackground() {
graphics.fillArea(0, 0, Renderer.width, Renderer.height, Renderer.rgb(223, 216, 188));
Image image = imageBank.getImage(133);
int stripWidth = image.getWidth();
// Rounds up so the last strip reaches the edge; width 176 with 40-pixel strips gives 5 strips.
int stripCount = Renderer.width / stripWidth;
if (Renderer.width % image.getWidth() > 0) {
stripCount++;
}
for (int strip = 0; strip < stripCount; strip++) {
graphics.drawImage(image, strip * stripWidth, 0);
}
}

/**
 * digits picks the font: image 138 + digits with widths[digits] by heights[digits], so it must be
 * 0 to 6. mode 4 draws n as a frame index. Otherwise bit 4 adds 10 to each digit frame, bit 1
 * draws frame 10 before non-negative numbers, and bit 2 right-aligns on x.
 */
private static void drawNumber(int x, int y, int n, int digits, int mode) {
int[] digitFrames = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
int[] widths = {10, 10, 6, 8, 10, 10, 16};
int[] heights = {12, 12, 7, 9, 12, 12, 18};
Image image = imageBank.getImage(138 + digits);
int charW = widths[digits];
int charH = heights[digits];
if (mode == 4) {
Image frameImage = imageBank.getImage(138 + digits);
graphics.drawFrame(frameImage, n, charW, charH, x, y);
} else {
int sign = 0;
int count = 0;
if (n < 0) {
sign = -1;
n = -n;
}
// Digits are stored least significant first, at most ten; n = 0 still gives one digit.
for (int k = 0; k < 10; k++) {
digitFrames[count] = n % 10;
if ((mode & 4) != 0) {
digitFrames[count] += 10;
}
n /= 10;
count++;
if (n == 0) {
break;
}
}
if ((mode & 2) != 0) {
// x is the right edge here: -305 with charW 10 at x = 100 puts 5, 0, 3 at 90, 80, 70 and the minus
// frame 11 at 60.
x -= charW;
for (int k = 0; k < count; k++) {
graphics.drawFrame(image, digitFrames[k], charW, charH, x, y);
x -= charW;
}
if (sign < 0) {
graphics.drawFrame(image, 11, charW, charH, x, y);
} else if ((mode & 0x1) != 0) {
graphics.drawFrame(image, 10, charW, charH, x, y);
}
} else {
if (sign < 0) {
graphics.drawFrame(image, 11, charW, charH, x, y);
x += charW;
} else if ((mode & 0x1) != 0) {
graphics.drawFrame(image, 10, charW, charH, x, y);
x += charW;
}
int column = 0;
for (int k = count - 1; k >= 0; k--) {
graphics.drawFrame(image, digitFrames[k], charW, charH, x + column * charW, y);
column++;
}
}
}
}

private void drawNumberAt(int x, int y, int n, int digits) {
// Left-aligned, no sign frame before non-negative numbers.
drawNumber(x, y, n, digits, 0);
}

private void drawNumberAligned(int x, int y, int n, int digits, int mode) {
// Untinted digits.
drawNumberImage(x, y, n, digits, mode, 0);
}

private static void drawNumberImage(int x, int y, int n, int digits, int mode, int colorMode) {
int[] digitFrames = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
int[] widths = {10, 10, 6, 8, 10, 10, 16};
int[] heights = {12, 12, 7, 9, 12, 12, 18};
Image image;
// colorMode 1 draws from a tinted copy of the digit image.
if (colorMode == 1) {
SpriteImageCache.setColorAdjust(50, 50, 50);
image = imageBank.getTintedImage(138 + digits, 4);
} else {
image = imageBank.getImage(138 + digits);
}
int charW = widths[digits];
int charH = heights[digits];
if (mode == 4) {
graphics.drawFrame(image, n, charW, charH, x, y);
} else {
int sign = 0;
int count = 0;
if (n < 0) {
sign = -1;
n = -n;
}
for (int k = 0; k < 10; k++) {
digitFrames[count] = n % 10;
if ((mode & 4) != 0) {
digitFrames[count] += 10;
}
n /= 10;
count++;
if (n == 0) {
break;
}
}
// Bit 8 centres the digits on x.
if ((mode & 8) != 0) {
// Centring counts only the digits and leaves out any sign frame; three 10-pixel digits move x left
// by 15.
x -= charW * count / 2;
}
if ((mode & 2) != 0) {
x -= charW;
for (int k = 0; k < count; k++) {
graphics.drawFrame(image, digitFrames[k], charW, charH, x, y);
x -= charW;
}
if (sign < 0) {
graphics.drawFrame(image, 11, charW, charH, x, y);
} else if ((mode & 1) != 0) {
graphics.drawFrame(image, 10, charW, charH, x, y);
}
} else {
if (sign < 0) {
graphics.drawFrame(image, 11, charW, charH, x, y);
x += charW;
} else if ((mode & 1) != 0) {
graphics.drawFrame(image, 10, charW, charH, x, y);
x += charW;
}
int column = 0;
for (int k = count - 1; k >= 0; k--) {
graphics.drawFrame(image, digitFrames[k], charW, charH, x + column * charW, y);
column++;
}
}
}
}

    /**
     * This draws the effect for the current phase, then the flag overlays, the panel, the HUD, the
     * blinking mark and the debug text. Each phase is a small state machine kept in player.state
     * and player.animFrame.
     */
    private void drawStageEffects()
    {
        ActorData mainActor = player.actor;
        if(player.active){
            // the effect kind is chosen by the current phase
            int phase = ringEffectKind[player.selectedSlot];
            if(phase == 1){
                // One tile more than fits is counted, and the loop includes 0, so a partial tile
                // at the right and bottom edges is still covered. For example, width 240 gives 9
                // columns, 288 px.
                int xTiles = nokia20.Renderer.width/32+1;
                int yTiles = nokia20.Renderer.height/32+1;
                Image img = imageBank.getImage(266);
                player.animFrame++;
                // This keeps animFrame at 0 or 1 for a two-frame strip.
                player.animFrame &= 1;
                for(int tx = xTiles; tx >= 0; tx--)
                {
                    for(int ty = yTiles; ty >= 0; ty--)
                        graphics.drawFrame(img, player.animFrame, 32, 32, tx << 5, ty << 5);

                }
            } else
            if(phase == 2){
                player.animCount++;
                if(player.animCount >= 15)
                    player.animCount = 15;
                player.animFrame++;
                player.animFrame &= 1;
                switch(player.state){
                default:
                    break;

                case 0: // '\0'
                    for(int i = 0; i < 10; i++)
                    {
                        player.xs[i] = -randomInt(nokia20.Renderer.width / 2) - 230;
                        player.ys[i] = i * 32;
                    }

                    // animTimers[0] holds the per-frame horizontal step for the rows set up below.
                    // It starts at 16 px.
                    animTimers[0] = 16;
                    player.state = 10;
                    player.timer = 20;
                break;

                case 10: // '\n'
                    Image img = imageBank.getImage(306 + (frameTick & 1));
                    for(int i = 0; i < 10; i++)
                    {
                        player.xs[i] += animTimers[0];
                        int tx = player.xs[i];
                        int ty = player.ys[i];
                        graphics.drawImage(img, tx, ty);
                    }

                    // The speed grows by 2 every frame, so the rows accelerate. After n frames
                    // each row has moved 16n + n(n-1) pixels, which is 250 px after 10 frames.
                    animTimers[0] += 2;
                break;
                }
            } else
            if(phase == 3){
                int xTiles = nokia20.Renderer.width / 32 + 1;
                int yTiles = nokia20.Renderer.height / 32 + 1;
                Image img = imageBank.getImage(267);
                player.animFrame++;
                for(int tx = xTiles; tx >= 0; tx--)
                {
                    for(int ty = yTiles; ty >= 0; ty--)
                        graphics.drawFrame(img, player.animFrame % 3, 32, 32, tx << 5, ty << 5);

                }
            } else
            if(phase == 4){
                switch(player.state){
                case 0: // '\0'
                    // Existing tasks of the unit are reset before the twelve new effects are
                    // queued.
                    resetTasksForUnit(player.actor, 0x33);
                    for(int i = 0; i < 6; i++)
                    {
                        ActorStats eff = new ActorStats();
                        eff.owner = player.actor;
                        eff.act = new Sprite();
                        eff.act.animId = 20;
                        eff.act.frame = 9;
                        // There are two columns of six effects, based at -64 and -128 px. The y
                        // range widens with i: the first effect always sits at y 64, and later
                        // ones may fall up to i rows lower.
                        eff.x = -64 + randomInt(6) * 32;
                        eff.y = 64 + randomInt(i + 1) * 32;
                        eff.velX = 0x80;
                        eff.velY = 0;
                        eff.effectFlags = 4096;
                        eff.lifetime = 20;
                        addEffect(eff);
                    }

                    for(int i = 0; i < 6; i++)
                    {
                        ActorStats eff = new ActorStats();
                        eff.owner = player.actor;
                        eff.act = new Sprite();
                        eff.act.animId = 20;
                        eff.act.frame = 9;
                        eff.x = -128 + randomInt(6) * 32;
                        eff.y = 64 + randomInt(i + 1) * 32;
                        eff.velX = 0x80;
                        eff.velY = 0;
                        eff.effectFlags = 4096;
                        eff.lifetime = 20;
                        addEffect(eff);
                    }

                    player.timer = 25;
                    // Here animFrame is used as a 20-frame countdown, and screenShake stays true
                    // until it reaches 0. The state stays at 10 afterwards, so later frames only
                    // keep it at 0.
                    player.animFrame = 20;
                    screenShake = true;
                    player.state = 10;
                break;

                case 10: // '\n'
                    player.animFrame--;
                    if(player.animFrame <= 0)
                    {
                        screenShake = false;
                        player.timer = 0;
                        player.animFrame = 0;
                    }
                break;
                }
            } else
            if(phase == 5){
                Image baseImg;
                Image topImg;
                switch(player.state){
                case 0: // '\0'
                    for(int i = 15; i >= 0; i--)
                    {
                        // xs and ys are tile columns and rows, converted to pixels with << 5 when
                        // drawn. Rows stay between 1 and 1 + randomInt(7).
                        player.xs[i] = i % 5 + randomInt(i % 6 + 1);
                        player.ys[i] = 1 + randomInt(7);
                    }

                    // Both arrays must hold at least 16 entries, because the loops above and below
                    // index 15 down to 0.
                    sortParallel(player.xs, player.ys, 16);
                    screenShake = true;
                    player.animFrame = 0;
                    player.state = 10;
                    player.timer = 15;
                break;

                case 10: // '\n'
                    for(int i = 15; i >= 0; i--)
                    {
                        int tx = (player.xs[i] << 5) - 5;
                        int ty = player.ys[i];
                        baseImg = imageBank.getImage(284);
                        graphics.drawImage(baseImg, tx, (ty << 5) - 3);
                        topImg = imageBank.getImage(278);
                        graphics.drawImage(topImg, tx + 9, (ty << 5) - 27);
                    }

                    player.animFrame++;
                    if(player.animFrame >= 1)
                    {
                        player.animFrame = 1;
                        // State 10 lasts a single frame: animFrame goes from 0 to 1 and meets the
                        // limit at once. State 15 then enters with animFrame already 1, so it also
                        // lasts one frame.
                        player.state = 15;
                    }
                break;

                case 15: // '\017'
                    for(int i = 15; i >= 0; i--)
                    {
                        int tx = (player.xs[i] << 5) - 5;
                        int ty = player.ys[i];
                        baseImg = imageBank.getImage(284);
                        graphics.drawImage(baseImg, tx, (ty << 5) - 3);
                        topImg = imageBank.getImage(279);
                        graphics.drawImage(topImg, tx + 4, (ty << 5) - 41);
                    }

                    player.animFrame++;
                    if(player.animFrame >= 1)
                    {
                        player.animFrame = 1;
                        player.state = 20;
                        player.animCount = 0;
                    }
                break;

                case 20: // '\024'
                    for(int i = 15; i >= 0; i--)
                    {
                        int tx = (player.xs[i] << 5) - 5;
                        int ty = player.ys[i];
                        baseImg = imageBank.getImage(284);
                        graphics.drawImage(baseImg, tx, (ty << 5) - 3);
                        topImg = imageBank.getImage(280);
                        graphics.drawImage(topImg, tx - 5, (ty << 5) - 31);
                        Image shaftImg = imageBank.getImage(281);
                        int row = ty - 1;
                        // The shaft is stacked upward one 32-px row per segment, starting above
                        // the base row. The tip is drawn in the row just above the last segment.
                        for(int j = 0; j < player.animCount; j++)
                        {
                            graphics.drawImage(shaftImg, tx + 5, (row << 5) - 31);
                            row--;
                        }

                        Image tipImg = imageBank.getImage(282);
                        graphics.drawImage(tipImg, tx + 5, (row << 5) - 31);
                    }

                    player.animCount += 2;
                    if(player.animCount > 6)
                        player.animCount = 6;
                    // State 20 enters with animFrame at 1, so it runs 8 frames before reaching 9.
                    // Over those frames the shaft grows 0, 2, 4, then holds at 6 segments.
                    player.animFrame++;
                    if(player.animFrame >= 9)
                    {
                        player.animFrame = 0;
                        player.state = 30;
                    }
                break;

                case 30: // '\036'
                    for(int i = 15; i >= 0; i--)
                    {
                        int tx = (player.xs[i] << 5) - 5;
                        int ty = player.ys[i];
                        baseImg = imageBank.getImage(284);
                        graphics.drawImage(baseImg, tx, (ty << 5) - 3);
                        topImg = imageBank.getImage(283);
                        for(int j = ty - 1; j >= 0; j--)
                            graphics.drawImage(topImg, tx + 15, j << 5);

                    }

                    player.animFrame++;
                    if(player.animFrame >= 2)
                    {
                        screenShake = false;
                        player.animFrame = 0;
                        player.state = 40;
                    }
                break;
                }
            } else
            if(phase == 6){
                player.animCount++;
                if(player.animCount >= 15)
                    player.animCount = 15;
                player.animFrame++;
                player.animFrame &= 1;
                switch(player.state){
                default:
                    break;

                case 0: // '\0'
                    for(int i = 0; i < 10; i++)
                    {
                        // These rows start further left than in phase 2, at -672 px, and are
                        // spaced 40 px apart. animTimers[0] is not increased in this phase, so
                        // they move at a constant 16 px per frame.
                        player.xs[i] = -randomInt(nokia20.Renderer.width / 2) - 672;
                        player.ys[i] = i * 40;
                    }

                    animTimers[0] = 16;
                    player.state = 10;
                    player.timer = 68;
                break;

                case 10: // '\n'
                    // The image switches every 4 ticks: (frameTick & 4) >> 2 is 0 for ticks 0–3
                    // and 1 for ticks 4–7.
                    Image img = imageBank.getImage(310 + ((frameTick & 4) >> 2));
                    for(int i = 0; i < 10; i++)
                    {
                        player.xs[i] += animTimers[0];
                        int tx = player.xs[i];
                        int ty = player.ys[i];
                        graphics.drawImage(img, tx, ty);
                    }
                break;
                }
                Image img = imageBank.getImage(257);
                int xTiles = (nokia20.Renderer.width >> 5) + 1;
                int yTiles = (nokia20.Renderer.height >> 5) + 1;
                for(int outer = yTiles; outer >= 0; outer--)
                {
                    for(int inner = xTiles; inner >= 0; inner--)
                        graphics.drawFrame(img, nokia20.Ticker.ticks % 3, 32, 32, outer << 5, inner << 5);

                }
            } else
            if(phase == 7){
                switch(player.state){
                case 0: // '\0'
                    // matchBuffer holds three values per phase, and the third (index phase*3 + 2)
                    // is passed to spawnBurst.
                    spawnBurst(player.actor, 5 + randomInt(3), GameData.matchBuffer[(player.selectedSlot * 3) + 2]);
                    player.state = 10;
                break;

                case 10: // '\n'
                    // screenShake is cleared every frame and set again only while 2 <= timer < 10,
                    // so the hit window follows the timer rather than the state.
                    screenShake = false;
                    if(player.timer < 10 && player.timer >= 2)
                        screenShake = true;
                break;
                }
            } else
            if(phase == 8){
                switch(player.state){
                default:
                    break;

                case 0: // '\0'
                    for(int i = 10; i >= 0; i--)
                    {
                        player.xs[i] = i % 5 + randomInt(i % 6 + 1);
                        player.ys[i] = 2 + randomInt(3);
                    }

                    sortParallel(player.xs, player.ys, 9);
                    player.animFrame = 0;
                    player.state = 10;
                    player.timer = 17;
                break;

                case 10: // '\n'
                    for(int i = 10; i >= 0; i--)
                    {
                        int tx = player.xs[i];
                        int ty = player.ys[i];
                        Image baseImg = imageBank.getImage(285);
                        graphics.drawImage(baseImg, tx << 5, (ty << 5) - 3);
                        Image beamImg = imageBank.getImage(286);
                        for(int j = ty - 1; j >= 0; j--)
                            graphics.drawImage(beamImg, (tx << 5) + 12, j << 5);

                    }

                    player.animFrame++;
                    if(player.animFrame >= 3)
                    {
                        screenShake = true;
                        player.animFrame = 0;
                        player.state = 20;
                    }
                break;

                case 20: // '\024'
                    for(int i = 10; i >= 0; i--)
                    {
                        int tx = (player.xs[i] << 5) - 5;
                        int ty = player.ys[i];
                        Image baseImg = imageBank.getImage(284);
                        graphics.drawImage(baseImg, tx, (ty << 5) - 3);
                        for(int j = ty - 1; j >= 0; j--)
                        {
                            int frameId;
                            // Rows alternate between images 287 and 288, and the pattern flips
                            // every frame to make the beam flicker. Image 287 is drawn 8 px
                            // further right than 288.
                            if((player.animFrame & 1) == 0)
                                frameId = 31 + (j & 1);
                            else
                                frameId = 32 - (j & 1);
                            Image beamImg = imageBank.getImage(256 + frameId);
                            if(frameId == 31)
                                graphics.drawImage(beamImg, tx + 8, j << 5);
                            else
                                graphics.drawImage(beamImg, tx, j << 5);
                        }

                        Image flameImg = imageBank.getImage(290 + (player.animFrame & 1));
                        if((player.animFrame & 1) == 0)
                            graphics.drawImage(flameImg, (tx - 5) - 4, (ty << 5) - 16);
                        else
                            graphics.drawImage(flameImg, tx - 3, (ty << 5) - 16);
                    }

                    player.animFrame++;
                    // The flicker state lasts 10 frames. The states on either side last 3 frames
                    // each; screenShake is true from the end of state 10 until the end of state 30.
                    if(player.animFrame >= 10)
                    {
                        player.animFrame = 0;
                        player.state = 30;
                    }
                break;

                case 30: // '\036'
                    for(int i = 10; i >= 0; i--)
                    {
                        int tx = player.xs[i];
                        int ty = player.ys[i];
                        Image baseImg = imageBank.getImage(285);
                        graphics.drawImage(baseImg, tx << 5, (ty << 5) - 3);
                        Image beamImg = imageBank.getImage(289);
                        for(int j = ty - 1; j >= 0; j--)
                            graphics.drawImage(beamImg, (tx << 5) + 5, j << 5);

                    }

                    player.animFrame++;
                    if(player.animFrame >= 3)
                    {
                        screenShake = false;
                        player.state = 40;
                    }
                    break;

                }
            }else if (phase == 9) {
                switch(player.state){
                default:
                    break;
                case 0:
                    resetTasksForUnit(player.actor, 0x33);
                    for (int i = 0; i < 6; i++) {
                        ActorStats eff = new ActorStats();
                        eff.owner = player.actor;
                        eff.act = new Sprite();
                        eff.act.animId = 21+randomInt(2);
                        eff.act.frame = 9;
                        eff.x = -64 + randomInt(6) * 32;
                        eff.y = 64 + randomInt(i+1) * 32;
                        // Width is randomly 21 or 22, and the narrower box is paired with the
                        // smaller zoom of 112.
                        if (eff.act.animId == 21) {
                            eff.velX = 112;
                        }else {
                            eff.velX = 128;
                        }
                        eff.velY = 0;
                        eff.effectFlags = 4096;
                        eff.lifetime = 20;
                        addEffect(eff);
                    }
                    for (int i = 0; i < 6; i++) {
                        ActorStats eff = new ActorStats();
                        eff.owner = player.actor;
                        eff.act = new Sprite();
                        eff.act.animId = 21+randomInt(2);
                        eff.act.frame = 9;
                        eff.x = -128 + randomInt(6) * 32;
                        eff.y = 64 + randomInt(i+1) * 32;
                        if (eff.act.animId == 21) {
                            eff.velX = 112;
                        }else {
                            eff.velX = 128;
                        }
                        eff.velY = 0;
                        eff.effectFlags = 4096;
                        eff.lifetime = 20;
                        addEffect(eff);
                    }
                    player.timer = 25;
                    player.animFrame = 20;
                    screenShake = true;
                    player.state = 10;
                    break;
                case 10:
                    player.animFrame--;
                    if (player.animFrame <= 0){
                        screenShake = false;
                        player.timer = 0;
                        player.animFrame = 0;
                    }
                    break;
                }
            }
        }
        // The full-screen overlays wait until blackoutTimer has run out. The flag bits are tested in
        // the order 1, 2, 8, 4, and only the first set bit is drawn.
        if(blackoutTimer <= 0)
        {
            if((mapFlags & 1) != 0)
            {
                Image img = imageBank.getImage(257);
                int xTiles = (nokia20.Renderer.width >> 5) + 1;
                for(int i = (nokia20.Renderer.height >> 5) + 1; i >= 0; i--)
                {
                    for(int j = xTiles; j >= 0; j--)
                        graphics.drawFrame(img, nokia20.Ticker.ticks % 3, 32, 32, i << 5, j << 5);

                }

            } else
            if((mapFlags & 2) != 0)
            {
                Image img = imageBank.getImage(257);
                int xTiles = (nokia20.Renderer.width >> 5) + 1;
                for(int i = (nokia20.Renderer.height >> 5) + 1; i >= 0; i--)
                {
                    for(int j = xTiles; j >= 0; j--)
                        graphics.drawFrame(img, nokia20.Ticker.ticks & 1, 32, 32, i << 5, j << 5);

                }

            } else
            if ((this.mapFlags & 8) != 0) {
                Image img = imageBank.getImage(270);
                for(int i = 5; i >= 0; i--)
                    graphics.drawImage(img, starX[i], starY[i]);

            } else
            if ((this.mapFlags & 4) != 0) {
                Image img = imageBank.getImage(267);
                int xTiles = (nokia20.Renderer.width >> 5) + 1;
                for(int i = (nokia20.Renderer.height >> 5) + 1; i >= 0; i--)
                {
                    for(int j = xTiles; j >= 0; j--)
                        graphics.drawFrame(img, nokia20.Ticker.ticks & 1, 32, 32, i << 5, j << 5);

                }
            }
        }
        // The panel and HUD are drawn after the stage effects, so they appear on top of them.
        updateAndDrawPanel();
        drawRingRow();
        if(player.effectTimer > 0 && player.effectKind != -1){
            player.effectTimer--;
            int imageId = 29;
            int markX = nokia20.Renderer.width - 56;
            // The shift binds after the subtraction, so this is ((height - 25) / 2) - 8. For
            // example, a height of 320 gives 147 - 8 = 139.
            int markY = (nokia20.Renderer.height - 25 >> 1) - 8;
            if(player.effectKind == 1)
            {
                imageId = 27;
                // Both kinds end at the same x: kind 1 sets width - 34 directly, and the other
                // kind gets width - 56 + 22. With a 240-wide screen the mark lands at x 206 either
                // way, so only the image differs.
                markX = nokia20.Renderer.width - 34;
            } else {
                markX+=22;
            }
            Image markImg = imageBank.getImage(imageId);
            graphics.drawFrame(markImg, (frameTick & 2) >> 1, 34, 15, markX, markY + 14 - 8);
            markImg = imageBank.getImage(32);
            graphics.drawFrame(markImg, (frameTick & 2) >> 1, 18, 22, nokia20.Renderer.width - 22, markY - 8 - 8);
        }
        // debug overlay
        if(GameData.debugMode && GameData.header[1] == 1)
        {
            // This return only ends the debug overlay, because it is the last step of the method.
            if(mainActor == null)
                return;
            // The stage is shown one-based. delete(0, 32) clears the shared buffer before each
            // line.
            String line = textBuffer.delete(0, 32).append("StageID:").append(currentStage + 1).toString();
            graphics.drawBorderedString(line, 5, 130, 0xffffff, 0xff0000);
            line = textBuffer.delete(0, 32).append("RankID:").append(player.rank).toString();
            graphics.drawBorderedString(line, 5, 150, 0xffffff, 0xff0000);
            line = (new StringBuffer()).append("xy(").append(mainActor.x).append(",").append(mainActor.y).append(")").toString();
            graphics.drawBorderedString(line, 70, 150, 0xffffff, 0xff0000);
            textBuffer.delete(0, 32).append("TalkID:");
            for(int i = 0; i < bossActors.length; i++)
                if(bossActors[i] != null)
                    textBuffer.append(bossActors[i].rounds).append(",");

            graphics.drawBorderedString(textBuffer.toString(), 5, 170, 0xffffff, 0xff0000);
        }
    }

    // Slides the status panel in or out and draws it
    private void updateAndDrawPanel()
    {
        // Nothing is drawn or moved unless the panel has been requested.
        if(!panelShown) return;
        switch(panelState){
        // When sliding in, the panel moves 10 px per frame until its top reaches 0. For example,
        // from -40 it takes 4 frames, and panelState then becomes 20.
        case 0:
            panelTop += 10;
            if(panelTop >= 0)
            {
                panelTop = 0;
                panelState = 20;
            }
            break;
        // Timers 80 and 100 slide the panel out to -40. Finishing the slide clears the request and
        // sets panelState to 100, which stops the drawing below.
        case 80:
        case 100:
            panelTop -= 10;
            if(panelTop <= -40)
            {
                panelTop = -40;
                panelShown = false;
                panelState = 100;
            }
            break;
        default:
            break;
        }
        if (panelState < 100 ){
            ActorData unit = player.actor;
            int top = panelTop;
            if(unit == null) return;
            Image img = imageBank.getImage(4);
            graphics.drawImage(img, 8, top);

            img = imageBank.getImage(5);
            graphics.drawImage(img, 8 + 5, top + 3);

            int bonusLives = billing.getItemCount(203);
            if(player.lives + bonusLives > 0){
                drawNumber(8 + 8, top + 26, 12, 2, 4);
                drawNumberAt(23, top + 25, player.lives + bonusLives, 2);
            }
                drawNumberAligned(8 + 84, top + 5, player.hpValue, 2, 0);
                imageBank.drawSpriteAt(2, 12, 57, top + 2, 0);
                drawNumberAligned(54, top + 2, player.coinValue, 0, 2);
            // Each set status bit gets its own icon slot, 15 px apart. Each icon blinks between
            // two frames every 2 ticks.
            if((unit.stateFlags & 2) != 0)
                imageBank.drawSpriteAt(2, 0 + ((frameTick & 2) >> 1), 0 + 32, top + 34, 0);
            if((unit.stateFlags & 0x100) != 0)
                imageBank.drawSpriteAt(2, 2 + ((frameTick & 2) >> 1), 0 + 47, top + 34, 0);
            if((unit.stateFlags & 8) != 0)
                imageBank.drawSpriteAt(2, 4 + ((frameTick & 2) >> 1), 0 + 62, top + 34, 0);

            drawUnitGauge(unit, 0 + 32, top + 0x10);
            if(player.focusActor != null)
                drawGauge(player.focusActor.hp, player.focusActor.fullHp, 129, 129, 45, 276);

            img = imageBank.getImage(28);
            // This x is fixed at 184 (240 - 56), not taken from Renderer.width. The y is also fixed
            // and does not follow the slide.
            graphics.drawImage(img, 240 + -56, 1);

            drawNumber(240 + -36, top + 10, 12, 3, 4);
            int bonusMp = billing.getItemCount(202);
            // A negative item count is ignored, so the MP bonus never lowers the shown value.
            if(bonusMp < 0) bonusMp = 0;
            drawNumberAt(240 + -28, top + 10, player.flagCount + bonusMp, 3);
            if(player.comboCount >= 2)
            {
                // shownCombo keeps the last combo count shown. Image 157 appears only on the
                // frame the count changes, and image 156 on all other frames.
                if(shownCombo != player.comboCount)
                {
                    shownCombo = player.comboCount;
                    img = imageBank.getImage(157);
                    graphics.drawImage(img, nokia20.Renderer.width - 27, top + 37);
                } else
                {
                    img = imageBank.getImage(156);
                    graphics.drawImage(img, nokia20.Renderer.width - 26, top + 37 + 2);
                }
                drawNumberAligned(nokia20.Renderer.width - 30, top + 40, player.comboCount, 6, 2);
            }
            if(player.barTimer > 0 && player.barValue >= 0)
                drawNumberAt(nokia20.Renderer.width - 32, 26, player.barValue / 15, 1);
        }
    }

  /**
   * Draws one frame of the world: collects the frontLayer and camera sprites and the visible actors,
   * depth-sorts them, draws each with its markers, then the debug boxes.
   */
  private void drawWorld(int offsetX, int offsetY) {
   int[] spriteOffsetX = {0, -14, -20, -33};
   int[] spriteOffsetY = {0, -5, -7, -13};
   int screenOffsetX = offsetX - camera.viewX;
   int screenOffsetY = offsetY - camera.viewY;
   // sprites must have room for every frontLayer and camera sprite plus every actor that passes the
   // filters; the count restarts at zero each frame.
   spriteCount = 0;

   if (frontLayerId > 0)
    for (int i = 0; i < frontLayer.spriteCount && blackoutTimer <= 0; ++i) {
     sprites[spriteCount] = frontLayer.sprites[i];
     ++spriteCount;
    }

   if (cameraLayerId > 0)
    for (int i = 0; i < camera.spriteCount && blackoutTimer <= 0; ++i) {
     sprites[spriteCount] = camera.sprites[i];
     ++spriteCount;
    }

   for (int i = actorCount; i > 0; --i) {
    final ActorData actor;

    // Actors with either of these flag bits are never sorted or drawn.
    if (((actor = actors[actorCount - i]).flags & 40960)!= 0) continue;

    int screenX = (screenOffsetX + actor.x);
    int screenY = (screenOffsetY + actor.y);

    // Only x is clipped; actors off screen in y are still sorted and drawn.
    if (screenX < activeMinX || screenX > activeMaxX) continue;
    // kind indexes the four-entry offset tables, so a kind above 3 would throw; kind 0 never
    // reaches here.
    if ((actor.flags & 67)!= 0 && actor.kind > 0) {
     Image image = imageBank.getImage( actor.kind + 22);
     int faceX = spriteOffsetX[actor.kind];
     int faceY = spriteOffsetY[actor.kind];
     if  ((actor.flagsHigh & 268435456)!= 0) graphics.drawImage(image, screenX + faceX, screenOffsetY + actor.groundY + faceY);
      else graphics.drawImage( image, screenX + faceX, screenY + faceY);
    }

    // All three nested tests must pass for the actor to be listed and drawn.
    if (  (actor.flags & 268435456) != 0 || (actor.flagsHigh & 16777216) != 0 || (actor.stateFlags & 4) ==  0 || actor.act.frame >= 16 || (player.invincibleTimer & 1) !=  1 )
     if (   (actor.flags & 33554432) == 0 || (actor.flagsHigh & 4) != 0 || (actor.act.blinkTick & 1) != 1 )
      if ( blackoutTimer <= 0 || ( (actor.flags & 3) != 0  && (actor.flagsHigh & 4)  == 0))
      {
       // copy the actor's state into its sprite so it can be depth-sorted with the rest
       Sprite sprite = sprites[spriteCount] = actor.act;
       sprite.x = actor.x;
       sprite.y = actor.y;
       sprite.baseY = actor.groundY;
       sprite.facing = actor.facing;
       sprite.drawMode = actor.weight;
       sprite.stateFlags = actor.stateFlags;
       sprite.actorFlags = actor.flags;
       sprite.actorFlagsHigh = actor.flagsHigh;
       sprite.hp = actor.hp;
       sprite.maxHp = actor.fullHp;
       sprite.dir = actor.turnOrder;

       // Clearing bit 0 of actorFlagsHigh on the sprite copy turns off the markers drawn under the two
       // actorFlagsHigh & 1 tests below, while the actor's own flagsHigh is left as it is.
       if ((actor.flagsHigh & 268435456) != 0 || blackoutTimer > 0) sprite.actorFlagsHigh &= -2;
       if ((actor.flags & 65536) != 0 && actor.startX > 17) sprite.actorFlagsHigh &= -2;
       if ((actor.flagsHigh & 32) != 0) {
        sprite.savedY = actor.y;
        // The sprite y is parked at twice the screen height only for the sort below and is put
        // back from savedY before drawing, so the two steps must stay paired.
        sprite.y = Renderer.height * 2;
       }

       ++spriteCount;
      }
   }

   sortSprites(sprites, spriteCount);

   for (int i = spriteCount; i > 0; --i) {
    Sprite sprite;

    // Restores the y that was parked for sorting; this must come before any position below is
    // computed.
    if (((sprite = sprites[spriteCount - i]).actorFlagsHigh & 32) != 0) sprite.y = sprite.savedY;

    int worldX = sprite.x + screenOffsetX;
    int worldY = sprite.y + screenOffsetY;
    int statusAnimY = worldY - 8;

    if ((sprite.actorFlagsHigh & 2097152) != 0) sprite.imageId = 1012;

    if ((sprite.stateFlags & 32) != 0 ) {
     if ((sprite.actorFlagsHigh & 268435456) !=0) drawStatusIcon(worldX + sprite.offsetX, screenOffsetY + sprite.baseY - 6 + sprite.offsetY); else
      if ((sprite.actorFlags & 65536) == 0) drawStatusIcon(worldX + sprite.offsetX, worldY + sprite.offsetY);
    }

    // Drawn before the sprite so it sits behind it. frameTick & 2 is 0 or 2, so the marker
    // alternates, e.g. frames 5 and 7.
    if ((sprite.actorFlags & 195) != 0 && (sprite.actorFlagsHigh & 1) != 0 ) {
     if ((sprite.actorFlags & 192) == 0 && (sprite.actorFlagsHigh & 8) == 0 && (sprite.stateFlags & 16) == 0) {
      if ((sprite.actorFlags & 33619968) != 0) {
       imageBank.drawSpriteAt(54, 9 + (frameTick & 2), worldX + 0, statusAnimY, 0);
      } else {
       imageBank.drawSpriteAt(54, 5 + (frameTick & 2), worldX + 0, statusAnimY, 0);
      }
     } else if (sprite.dir != 2 && sprite.dir != 5 && (sprite.actorFlagsHigh & 8) == 0) {
      imageBank.drawSpriteAt(54, 9 + (frameTick & 2), worldX + 0, statusAnimY, 0);
     } else {
      imageBank.drawSpriteAt(54, 13 + (frameTick & 2), worldX + 0, statusAnimY, 0);
     }
    }

    if ((sprite.actorFlagsHigh & 67108864) != 0) {
     imageBank.drawSpriteAt(1, 53 + frameTick % 3, worldX, worldY, 0);
    }

    if ((sprite.actorFlagsHigh & 64) != 0) drawSprite(sprite, worldX, worldY, 8, 1);
    else drawSprite(sprite, worldX, worldY, 0, sprite.drawMode);

    if ((sprite.actorFlags & 8388608) != 0 && (sprite.actorFlagsHigh & 6) == 0 && (sprite.actorFlags & 13) == 0) {
     drawHpBar(worldX - 16, worldY - 40, sprite.hp, sprite.maxHp);
    }

    // These frames are one lower than the block drawn before the sprite (4, 8, 12 against 5, 9,
    // 13) and are layered on top of it.
    if ((sprite.actorFlags & 195) != 0) {
     if ((sprite.actorFlagsHigh & 1) != 0) {
      if ((sprite.actorFlags & 192) == 0 && (sprite.actorFlagsHigh & 8) == 0 && (sprite.stateFlags & 16) == 0) {
       if ((sprite.actorFlagsHigh & 8) != 0) {
        imageBank.drawSpriteAt(54, 12 + (frameTick & 2), worldX + 0, statusAnimY, 0);
       } else if ((sprite.actorFlags & 33619968) != 0) {
        imageBank.drawSpriteAt(54, 8 + (frameTick & 2), worldX + 0, statusAnimY, 0);
       } else {
        imageBank.drawSpriteAt(54, 4 + (frameTick & 2), worldX + 0, statusAnimY, 0);
       }
      } else if (sprite.dir != 2 && sprite.dir != 5 && (sprite.actorFlagsHigh & 8) == 0) {
       imageBank.drawSpriteAt(54, 8 + (frameTick & 2), worldX + 0, statusAnimY, 0);
      } else {
       imageBank.drawSpriteAt(54, 12 + (frameTick & 2), worldX + 0, statusAnimY, 0);
      }
     }

     if ((sprite.actorFlags & 64) != 0 && (sprite.actorFlags & 4194304) == 0) {
      // (frameTick & 2) >> 1 is 0 or 1, so this alternates frames 2 and 3, placed 32 pixels to the
      // side chosen by bit 0 of facing.
      if ((sprite.facing & 1) == 0) imageBank.drawSpriteAt(7, 2 + ((frameTick & 2) >> 1), worldX - 32, worldY, 0); else
       imageBank.drawSpriteAt(7, 2 + ((frameTick & 2) >> 1), worldX + 32, worldY, 0);
     }

     if (( sprite.actorFlagsHigh & 33554432) != 0) {
      drawNumberAligned(worldX + 10, worldY + player.iconOffsetY[0] - 8, player.goldPopupAmount, 2, 2);
      imageBank.drawSpriteAt(2, 11, worldX + 10, worldY + player.iconOffsetY[0] - 8, 0);
     }

     if (( sprite.actorFlagsHigh & 16777216) != 0) {
      int dropOffsetX = 0;
      int dropOffsetY = 0;

      if ((sprite.stateFlags & 16) != 0) {
       dropOffsetY = -20;
       if ( sprite.dir == 2 || sprite.dir == 5){
        if ( sprite.facing == 0)dropOffsetX = 11;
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
    if ((sprite.stateFlags & 983040) != 0) {
     int effectTopY = sprite.y + screenOffsetY + sprite.offsetY;
     int effectY = effectTopY - sprite.height - 15;
     int effectType = (sprite.stateFlags & 983040) >> 16;
     int effectX = sprite.x + screenOffsetX - 22;
     int animFrameIndex = 0;

     if ((sprite.facing & 1) == 1 && effectType != 2) {
      effectX = sprite.x + screenOffsetX + 22;
      animFrameIndex = 2;
     }

     if (effectType == 1) {
      imageBank.drawSpriteAt(6, 6 + ((frameTick & 2) >> 1), effectX, effectY, animFrameIndex);
     } else {
      if (effectType == 2) {
       imageBank.drawSpriteAt(6, 4 + ((frameTick & 2) >> 1), effectX, effectY, 0);
      } else {
       if (effectType == 3) {
        imageBank.drawSpriteAt(6, (frameTick >> 1) % 3, effectX, effectY, animFrameIndex);
       } else {
        if (effectType == 4) {
         imageBank.drawSpriteAt(6, 8 + ((frameTick & 2) >> 1), effectX, effectY, animFrameIndex);
        } else {
         if (effectType == 5) imageBank.drawSpriteAt(6, 10 + ((frameTick & 2) >> 1), effectX, effectY, animFrameIndex);
        }
       }
      }
     }
    }
    // Clearing each slot after drawing leaves sprites holding no sprite references between
    // frames.
    sprites[spriteCount - i] = null;
   }

   // debug overlay: collision boxes and AI ids
   if (!GameData.debugMode || GameData.header[2] != 1) return;
   for (int i = actorCount; i > 0; --i) {
    final ActorData actor;

    if (((actor = actors[actorCount - i]).flags & 32768) != 0 || (actor.stateFlags & 1) != 0) continue;

    int unitBaseX = (screenOffsetX + actor.x);
    int unitBaseY = (screenOffsetY + actor.y);

    if (unitBaseX < activeMinX || unitBaseX > activeMaxX) continue;

    int hurtBoxX1 = (unitBaseX + actor.bodyLeft);
    int hurtBoxY1 = (unitBaseY + actor.bodyTop);
    int hurtBoxX2 = (unitBaseX + actor.bodyRight);
    int hurtBoxY2 = (unitBaseY + actor.bodyBottom);

    graphics.drawBox(hurtBoxX1, hurtBoxY1, hurtBoxX2, hurtBoxY2, 65280);
    String strID = new StringBuffer().append("AI:").append(actor.aiScriptId).toString();
    graphics.drawString(strID, unitBaseX, unitBaseY, 16711680, 0);

    hurtBoxX1 = (unitBaseX + actor.attackLeft);
    hurtBoxY1 = (unitBaseY + actor.attackTop);
    hurtBoxX2 = (unitBaseX + actor.attackRight);
    hurtBoxY2 = (unitBaseY + actor.attackBottom);

    graphics.drawBox(hurtBoxX1, hurtBoxY1, hurtBoxX2, hurtBoxY2, 16711680);
    //AI范围框
    hurtBoxX1 = (unitBaseX + actor.rangeLeft);
    hurtBoxY1 = (unitBaseY + actor.rangeTop);
    hurtBoxX2 = (unitBaseX + actor.rangeRight);
    hurtBoxY2 = (unitBaseY + actor.rangeBottom);

    graphics.drawBox(hurtBoxX1, hurtBoxY1, hurtBoxX2, hurtBoxY2, 8355839);
   }
  }

  private void drawStatusIcon(int x, int y) {
   byte frame = 0;
   if (player.actor == null) return;
   if (player.actor != null) frame = player.actor.facing;
   poolUnits[1].animId = 181;
   poolUnits[1].frame = 2 + frame;
   actScript.runAct( poolUnits[1]);

   if (( player.actor.flagsHigh & 0x10000) != 0) poolUnits[1].imageId = 356;
   drawSpriteAt( poolUnits[1], x, y - 23);
  }

  private void drawUnitGauge(ActorData unit, int x, int y) {
   if (unit == null) return;
   if ((unit.flags & 2) != 0) {
    // The frame grows 2 pixels per full 100 of maxHp, e.g. maxHp 500 gives 46 and an inner bar of
    // 44.
    int width = 36 + (unit.fullHp / 100 << 1);
    graphics.fillRoundRect(x, y - 10, width, 6, 1, 1, 16777215);
    width -= 2;
    graphics.fillRoundRect(x + 1, y + 1 - 10, width, 4, 1, 1, 0);
    // The +1 on both sides keeps a maxHp of 0 from dividing by zero; hp 250 of 500 on a 44-pixel
    // bar fills 251 * 44 / 501 = 22.
    graphics.fillRoundRect(x + 1, y + 1 - 10, (unit.hp + 1) * width / (unit.fullHp + 1), 4, 1, 1, 16711680);
   } else {
    drawColoredBar(unit.hp, unit.fullHp, 60, 100, x, y);

    // Drawing this gauge writes mp back to maxMp whenever either switch is on.
    if (cheatMode) unit.weaponId = unit.shopPrice;
    if (GameData.debugMode) unit.weaponId = unit.shopPrice;
    drawSlider(unit.weaponId, unit.shopPrice, 60, 88, x, y + 9);
   }
  }

  /**
   * player.actor is read without a null check, so it must be set before this panel is drawn.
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

   drawStatBar( player.actor.fullHp, 500, 50, 50, x + 73, y + 8, Renderer.rgb(255, 204, 0));
   drawStatBar( player.actor.shopPrice, 500, 50, 50, x + 73, y + 8 + blockH, Renderer.rgb(0, 199, 47));
   drawStatBar( player.actor.accessoryId, 200, 50, 50, x + 73, y + 8 + blockH * 2, Renderer.rgb(239, 0, 0));
   drawStatBar( player.actor.healAmount, 200, 50, 50, x + 73, y + 8 + blockH * 3, Renderer.rgb(7, 76, 202));

   drawNumberAligned(x + 156, y + 8, player.actor.fullHp, 3, 2);
   drawNumberAligned(x + 156, y + 8 + blockH, player.actor.shopPrice, 3, 2);
   drawNumberAligned(x + 156, y + 8 + blockH * 2, player.actor.accessoryId, 3, 2);
   drawNumberAligned(x + 156, y + 8 + blockH * 3, player.actor.healAmount, 3, 2);
   Image img = imageBank.getImage(117);
   // (frameTick & 6) >> 1 cycles 0 to 3.
   graphics.drawFrame(img, (frameTick & 6) >> 1, 13, 14, x + 90, y + 68);

   imageBank.drawSpriteAt(2, 11, x + 149, y + 71, 0);
   drawNumberAligned(x + 145, y + 71, player.stockCount + billing.points, 2, 2);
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

  private void drawAfterimages(Sprite unit, int offsetX, int offsetY, int palette) {
   int x =  offsetX - camera.viewX;
   int y =  offsetY - camera.viewY;

   // Scans all 128 slots, so afterimages must have at least that many entries; empty slots and
   // other owners' ghosts are skipped.
   for (int i =  127; i >= 0; i--)  {
    Shot ai;
    if ((ai =  afterimages[i]) == null || ai.owner !=  unit) continue;
    int imageX =  ai.x + x;
    int imageY =  ai.y + y;
    ai.snapshot.frameTimer =  0;
    if ((ai.flags  & 1) != 0) drawSprite(ai.snapshot, imageX, imageY, 1, 4);
    else drawSprite(ai.snapshot, imageX, imageY, 0, palette);
   }
  }

  private void updateCursor() {
   // Selection wraps at both ends of 0..ringSlotCount-1; pressing both directions in one tick
   // leaves it unchanged.
   if (isLeftPressed() || isUpPressed()) {
    player.selectedSlot--;
    if (player.selectedSlot < 0) player.selectedSlot = ringSlotCount - 1;
   }
   if (isRightPressed() || isDownPressed()) {
    player.selectedSlot++;
    if (player.selectedSlot > ringSlotCount - 1) player.selectedSlot = 0;
   }

   if (resourceLoader.isPressed(113) || resourceLoader.isPressed(117) || resourceLoader.isPressed(58) || resourceLoader.isPressed(59)) {
    // A slot with bit 0 of ringLocked set cannot be confirmed; drawSlotRow marks the same slots
    // with image 22.
    if ((ringLocked[player.selectedSlot] & 1) != 0) return;
    ringMenuState = 25;
    gameState = 51;
   } else if (resourceLoader.isPressed(115) || resourceLoader.isPressed(99) || resourceLoader.isPressed(57)) {
    openPartyMenu(8, 0);
    gameState = 20;
   }
  }

  /**
   * Step machine driven by ringMenuState; it returns true only on the calls that handle states 33 and
   * 100, and states it does not list, such as 20 and 25, do nothing here.
   */
  private boolean updateRingMenu() {
   if (!player.dropActive)  return false;

   boolean phaseReady = false;

   switch (ringMenuState) {
   case 0: {
    player.dropStep = 0;
    ringMenuState = 10;
    return phaseReady;
   }
   case 10: {
    int i = 0;
    int completedCount = 0;
    for (i = 0; i < 8; ++i){
     // Each offset moves 8 toward zero per call and clamps, e.g. 20, 12, 4, 0; the step ends only
     // once all eight pairs are zero, so both arrays need at least eight entries.
     if (ringSlideX[i] ==  0 && ringSlideY[i] ==  0) {
      completedCount++;
      continue;
     }

     if (ringSlideX[i] > 0) {
      ringSlideX[i] -=  8;
      if (ringSlideX[i] <= 0) ringSlideX[i] =  0;
     } else if (ringSlideX[i] < 0) {
      ringSlideX[i] +=  8;
      if (ringSlideX[i] >= 0) ringSlideX[i] =  0;
     }

     if (ringSlideY[i] > 0) {
      ringSlideY[i] -=  8;
      if (ringSlideY[i] <= 0) ringSlideY[i] =  0;
     } else if (ringSlideY[i] < 0) {
      ringSlideY[i] +=  8;
      if (ringSlideY[i] >= 0) ringSlideY[i] =  0;
     }
    }

    if (completedCount >=  8) ringMenuState =  20;

    return phaseReady;
   }
   case 30: {
    ringMenuState =  31;
    return phaseReady;
   }
   case  31: {
    waitFrames =  12;
    ringMenuState =  32;
    return phaseReady;
   }
   case  32: {
    if (tickDelay()) return phaseReady;
    ringMenuState =  33;
    return phaseReady;
   }
   case  33: {
    blackoutTimer =  0;
    ringMenuState =  80;
    phaseReady = true;
    return phaseReady;
   }
   case 80: {
    // From 0 this reaches the cap of 30 in two calls.
    shopTimer += 15;
    if (shopTimer >=  30) {
     shopTimer =  30;
     ringMenuState =  100;
    }
    return phaseReady;
   }
  case  100: {
    player.dropActive = false;
    ringMenuState =  0;
    gameState =  20;
    phaseReady = true;
    return phaseReady;
   }
   default: return phaseReady;
   }
  }

  private void drawRingRow() {
   if ( ringMenuState <= 0) return;

   int offsetX = 0;

   // States 31 and 33 draw the fixed banner frame and 32 adds the selected slot's ringEffectKind
   // value; other states from 30 to 49 draw nothing, as do 21 to 29 and 50 up.
   if ( ringMenuState >= 30 &&  ringMenuState < 50) {
    int x = (Renderer.width - 89 - 15) / 2;
    int y = (Renderer.height - 41) / 2;

    if ( ringMenuState == 31 ||  ringMenuState == 33) imageBank.drawSpriteAt(51, 13, x, y, 0); else {
     if ( ringMenuState != 32) return;
     offsetX = ringEffectKind[player.selectedSlot];
     imageBank.drawSpriteAt(51, 13 + offsetX, x, y, 0);
    }
   } else {
    if ( ringMenuState > 20) return;
    int viewX =  0 -  camera.viewX;
    int viewY =  0 -  camera.viewY;
    int baseX =  viewX +  player.actor.x;
    int baseY =  viewY +  player.actor.y + 0;
    baseX -= 9;
    short[] frameForActive = GameData.matchBuffer;
    int index = player.selectedSlot;

    for (int i =  0; i < ringSlotCount; i++) {
     int x =  ringOffsetX[ i] + baseX +  ringSlideX[ i];
     int y =  ringOffsetY[ i] + baseY + ringSlideY[ i];
     int faceIdx =  GameData.entryTable[player.activeMembers[ i]][7];
     int frame =  frameForActive[faceIdx * 3] - 1;

     if (index ==  i) {
      imageBank.drawSpriteAt(4, frame, x, y, 0);
      poolUnits[2].animId =  181;
      poolUnits[2].frame =  6;
      actScript.runAct( poolUnits[2]);
      drawSpriteAt( poolUnits[2], x - 6, y - 6);
     } else {
      // Unselected slots are drawn darkened; only the selected one gets the cursor sprite.
      SpriteImageCache.setColorAdjust(50, 50, 50);
      imageBank.drawSprite(4, frame, x, y, 0, 4, 0);
     }

     drawNumberAligned(x + 20, y + 10, ringCost[ i], 3, 2);
     if ((ringLocked[ i] & 1) != 0)  {
      Image image =  imageBank.getImage( 22);
      graphics.drawImage( image, x, y);
     }
    }
   }
  }

  /**
   * Sorts the first seven entries ascending by wheelY with gaps 3 then 1, swapping all three arrays
   * together so each row stays aligned; equal wheelY values may change order.
   */
  private void sortWheelByY() {
   final int count = 7;
   int index = 0;
   int gap = 3;

   // shell sort of the three parallel arrays, keyed by wheelY
   while (gap > 0) {
    for (int i = 0; i < gap; ++i) {
     for (int j = i + gap; j < count; j += gap) {
      for (int k = j - gap; k >= i && wheelY[k] > wheelY[k + gap]; k -= gap) {
       index = wheelIconIds[k];
       wheelIconIds[k] = wheelIconIds[k + gap];
       wheelIconIds[k + gap] = index;
       index = wheelX[k];
       wheelX[k] = wheelX[k + gap];
       wheelX[k + gap] = index;
       index = wheelY[k];
       wheelY[k] = wheelY[k + gap];
       wheelY[k + gap] = index;
      }
     }
    }
    gap >>= 1;
   }
  }

  /**
   * Step machine driven by stageIntroState; it returns true only on the call that handles state 100,
   * which moves on to 110, a state this method ignores.
   */
  private boolean updateStageIntro() {
   switch (stageIntroState) {
   case 0: {
    fader.setMode(14);
    stageIntroState = 15;
    return false;
   }
   case 15: {
    // Advances only on a call where fader.update() returns true; a positive entry in column 1
    // of the stage row takes the longer path through states 20 to 25.
    if (fader.update()) {
     if (GameData.frameTable[currentStage][1] > 0) {
      player.eventId = GameData.frameTable[currentStage][1];
      animTimers[0] = 0;
      stageIntroState = 20;
      return false;
     }
     stageIntroState = 100;
    }
    return false;
   }
   case 20: {
    // Rises by 3 to a cap of 20 in seven calls: 3, 6, ..., 18, then 21 clamped.
    animTimers[0] += 3;
    if (animTimers[0] >= 20) {
     animTimers[0] = 20;
     stageIntroState = 21;
     waitFrames = 20;
    }
    return false;
   }
   case 21: {
    if (tickDelay()) return false;
    stageIntroState = 22;
    return false;
   }
   case 22: {
    // Falls by 3 from 20 and clamps at 0 after seven calls.
    animTimers[0] -= 3;
    if (animTimers[0] <= 0) {
     animTimers[0] = 0;
     stageIntroState = 25;
    }
    return false;
   }
   case 25: {
    stageIntroState = 100;
    return false;
   }
   case 30: {
    boolean allowed = isReady();
    fader.setMode(14);
    stageIntroState = 31;
    return false;
   }
   case 31: {
    // States 31 and 32 play the two fader cues in turn before rejoining state 15.
    if (fader.update() && isReady()) {
     fader.setMode(15);
     stageIntroState = 32;
    }
    return false;
   }
   case 32: {
    if (fader.update()) {
     fader.setMode(14);
     stageIntroState = 15;
    }
    return false;
   }
   case 100: {
    stageIntroState = 110;
    soundManager.play(11, 0);
    // Talk starts only when column 9 of the stage row is positive.
    if (GameData.frameTable[currentStage][9] > 0) startTalk(player.actor, GameData.frameTable[currentStage][9]);
    return true;
   }
   default: return false;
   }
  }

	private void drawPreviewPanel() {
		int frameIndex;
		Image icon;
		int panelBaseY;
		// Between stageIntroState 30 and 39 the menu is drawn. Across the rest of 20 to 79 the panel is
		// revealed upward, with animTimers[0] as the clip height.
		if (stageIntroState >= 15 * 2 && stageIntroState < 20 * 2) {
			drawEquipMenu();
		} else {
			if (stageIntroState >= 10 * 2 && stageIntroState < 40 * 2) {
				frameIndex = GameData.frameTable[currentStage][1] - 1;
				panelBaseY = (nokia20.Renderer.height - 20) / 2;
				panelBaseY += 8;
				imageBank.drawSpriteClip(GameData.rangeTable[frameIndex][0], GameData.rangeTable[frameIndex][1] + 44, (nokia20.Renderer.width - 74) / 2, panelBaseY - animTimers[0], 74, animTimers[0], 0);
				icon = imageBank.getImage(357);
				graphics.drawImage(icon, (nokia20.Renderer.width - SpriteImageCache.getImageWidth(icon)) / 2, panelBaseY - 2);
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
		int categoryFlags;
		int selectedIndex;
		int itemIndex = 0;
		switch (resultState) {
			case 0:
				// The low bit of facing adds 0 or 1, so the frame is 36 or 37.
				player.actor.act.frame = 36 + (player.actor.facing & 1);
				actScript.runAct(player.actor.act);
				resultState = 5;
				break;
			case 5:
				actScript.runAct(player.actor.act);
				if ((player.actor.act.flags & 1) != 0) {
					waitFrames = 2;
					resultState = 10;
				}
				break;
			case 10:
				if (!tickDelay()) {
					waitFrames = 30;
					resultState = 20;
				}
				break;
			case 20:
				if (!tickDelay()) {
					showHint = false;
					unloadResources(true);
					resultState = 30;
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
					if (player.maxCombo >= 40) {
						animTimers[7] += 5000;
						animTimers[8] += 2000;
					} else if (player.maxCombo >= 30) {
						animTimers[7] += 3000;
						animTimers[8] += 1000;
					} else if (player.maxCombo >= 20) {
						animTimers[7] += 2000;
						animTimers[8] += 500;
					} else if (player.maxCombo >= 10) {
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
					
					player.money += animTimers[7];
					player.exp += animTimers[8];
					// Experience is capped at 999999; gold has no cap here.
					if (player.exp > 999999) {
						player.exp = 999999;
					}
					
					// animTimers[2] is the rank, 0 to 3. Rank 3 needs all of score >= 150, level
					// >= 40 and no damage. Rank 2 needs two of score >= 100, level >= 30 and no
					// damage. Rank 0 is for score < 50, level < 20 and damage taken. Everything
					// else is rank 1. Each break leaves the switch with the rank already set.
					animTimers[2] = 0;
					if (player.score >= 150 && player.maxCombo >= 40 && player.damageTaken == 0) {
						animTimers[2] = 3;
						break;
					}
					if (player.score >= 100 || player.maxCombo >= 30 || player.damageTaken == 0) {
						int rank = 0;
						if (player.score >= 100) {
							++rank;
						}
						if (player.maxCombo >= 30) {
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
					if (player.score < 50 && player.maxCombo < 20 && player.damageTaken != 0) {
						break;
					}
					animTimers[2] = 1;
				}
				break;
			case 30:
				animTimers[1]++;
				// One more result row is revealed every 8 frames. The seventh row is reached after
				// 56 frames, and drawBattleResult draws a row for each step.
				if (animTimers[1] >= 8) {
					animTimers[0]++;
					animTimers[1] = 0;
				}
				if (animTimers[0] >= 7) {
					animTimers[0] = 7;
					waitFrames = 30;
					resultState = 31;
				}
				break;
			case 31:
				if (!tickDelay()) {
					if (player.storedItemCount > 0) {
						resultState = 40;
					} else {
						resultState = 80;
					}
				}
				break;
			case 40:
				if (player.storedItemCount > 0) {
					resultState = 41;
					animTimers[0] = 0;
					listSizes[1] = collectAllItems();
					rowHeight = 20;
					scrollPos[1] = cursorPos[1] = 0;
					// The visible window holds at most 6 rows. The selected entry is cursorPos[1]
					// + scrollPos[1].
					if (listSizes[1] < 6) {
						visibleRows = listSizes[1];
					} else {
						visibleRows = 6;
					}
					labelScrollWait = 15;
					layoutMenuItem(GameData.entryTable[listItemIds[0]][1] - 1);
					currentTab = 3;
				} else{
					resultState = 80;
				}
				break;
			case 41:
				if (isLeftPressed()) {
					// The list scrolls only when the cursor is already at the edge of the window.
					// Otherwise the cursor moves within the window and is clamped to it.
					if (cursorPos[1] == 0 && scrollPos[1] > 0) {
						scrollPos[1]--;
					}
					cursorPos[1]--;
					if (cursorPos[1] < 0) {
						cursorPos[1] = 0;
					}
				}
				if (isRightPressed()) {
					if (cursorPos[1] == visibleRows - 1 && scrollPos[1] < listSizes[1] - visibleRows) {
						scrollPos[1]++;
					}
					cursorPos[1]++;
					if (cursorPos[1] >= visibleRows) {
						cursorPos[1] = visibleRows - 1;
					}
				}
				selectedIndex = cursorPos[1] + scrollPos[1];
				if (isLeftPressed() || isRightPressed()) {
					labelScrollWait = 15;
					layoutMenuItem(GameData.entryTable[listItemIds[selectedIndex]][1] - 1);
				}
				if (isSelectPressed()) {
					// bonusCount 3 marks the first pick from the full list, which goes to state
					// 42. Picks from the list filtered in state 45 go to state 43.
					if (currentTab == 3) {
						resultState = 42;
						yesNoChoice = 0;
					} else {
						resultState = 43;
						yesNoChoice = 0;
					}
				}
				break;
			case 42:
				if ((isLeftPressed() || isRightPressed())) {
					yesNoChoice++;
					// The & 1 keeps yesNoChoice toggling between 0 and 1.
					yesNoChoice &= 1;
				}
				if (isSelectPressed()) {
					selectedIndex = cursorPos[1] + scrollPos[1];
					 if (yesNoChoice == 0) {
						 // A collectible entry is not removed yet. Its index is kept in
						 // animTimers[1] for state 43, and state 45 shows a notice for 15 frames.
						 if (countUnitsWithFlagAtLeast(GameData.entryTable[listItemIds[selectedIndex]][0])) {
							 resultState = 45;
							 waitFrames = 15;
							 animTimers[1] = selectedIndex;
							 break;
						 }
						 addInventoryItem(listItemIds[selectedIndex], 1);
					 }
					 // Removal shifts later entries down by one. The old last slot is left as it
					 // was, and storedItemCount alone marks the end.
					 for (itemIndex = selectedIndex; itemIndex < player.storedItemCount - 1; ++itemIndex) {
						 player.storedItems[itemIndex] = player.storedItems[itemIndex + 1];
					 }
					 player.storedItemCount--;
					 resultState = 40;
				}
				break;
			case 43:
				if (isDownPressed() || isUpPressed()) {
					yesNoChoice++;
					yesNoChoice &= 1;
				}
				if (isSelectPressed()) {
					resultState = 40;
					// Choice 1 returns to the list with no change.
					if (yesNoChoice == 1) {
						break;
					}
					selectedIndex = cursorPos[1] + scrollPos[1];
					// listItemSlots maps the filtered list position to a player slot index. The squad
					// entry stored in state 42 then fills that slot and is removed from the squad.
					itemIndex = listItemSlots[selectedIndex];
					player.items[itemIndex][0] = player.storedItems[animTimers[1]];
					player.items[itemIndex][1] = GameData.entryTable[player.storedItems[animTimers[1]]][0];
					itemIndex = animTimers[1];
					for (int i = itemIndex; i < player.storedItemCount - 1; ++i) {
						player.storedItems[i] = player.storedItems[i + 1];
					}
					player.storedItemCount--;
				}
				break;
			case 45:
				if (tickDelay()) {
					break;
				}
				resultState = 41;
				selectedIndex = cursorPos[1] + scrollPos[1];
				categoryFlags = GameData.entryTable[listItemIds[selectedIndex]][0] & 255;
				listSizes[1] = collectPlainItems(categoryFlags);
				scrollPos[1] = cursorPos[1] = 0;
				labelScrollWait = 15;
				layoutMenuItem(GameData.entryTable[listItemIds[0]][1] - 1);
				rowHeight = 20;
				if (listSizes[1] < 6) {
					visibleRows = listSizes[1];
				} else {
					visibleRows = 6;
				}
				// The filter bits set the header, checked in the order 1, 8, 2. If none is set,
				// bonusCount keeps its previous value.
				if ((categoryFlags & 1) != 0) {
					currentTab = 0;
				} else if ((categoryFlags & 8) != 0) {
					currentTab = 1;
				} else if ((categoryFlags & 2) != 0) {
					currentTab = 2;
					break;
				}
				break;
			case 80:
				resultState = 100;
				break;
			case 100:
				// Image 7 is released before the state machine is rewound to 0.
				SpriteImageCache.clearImage(7);
				resultState = 0;
				player.storedItemCount = 0;
				player.maxCombo = 0;
				player.score = 0;
				return true;
		}
		return false;
	}

	private void drawBattleResult() {
		int j = 0;
		int k = 0;
		Image image = null;
		if (resultState >= 10 && resultState <= 20) {
			if (resultState == 10) {
				image = imageBank.getImage(194);
				graphics.drawImage(image, (nokia20.Renderer.width - image.getWidth() >> 1) + 10, (nokia20.Renderer.height - image.getHeight() >> 1) + 2);
			} else {
				image = imageBank.getImage(195);
				graphics.drawImage(image, (nokia20.Renderer.width - image.getWidth() >> 1) + 10, (nokia20.Renderer.height - image.getHeight() >> 1));
			}
		}
		// Each row appears once animTimers[0] reaches its step. The final step draws image 178 +
		// rank.
		if (resultState >= 30 && resultState < 40) {
			k = (nokia20.Renderer.width - 156) / 2;
			int top = (nokia20.Renderer.height - 168) / 2;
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
				drawNumberAligned(k + 150, top + 2 + 38, player.maxCombo, 1, 2);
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
		if (resultState >= 40 && resultState < 50) {
			drawBackground();
			DialogBox.drawFrame(35, 43, 14, 14, 0, 15);
			int candiIndex = 0;
			drawProgressBar(68, 61, 9);
			int x1 = cursorPos[1];
			int rowCount = listSizes[1];
			if (rowCount > visibleRows) {
				rowCount = visibleRows;
			}
			k = 71;
			// The highlight bar follows the cursor within the window. Its top is cursor *
			// rowHeight + 69.
			int y1 = x1 * rowHeight + k - 2;
			graphics.fillArea(41, y1, 197, y1 + 18, nokia20.Renderer.rgb(232, 107, 207));
			for (j = 0; j < rowCount; ++j) {
				x1 = j + scrollPos[1];
				candiIndex = listItemIds[x1];
				imageBank.drawSpriteAt(GameData.entryTable[candiIndex][3], GameData.entryTable[candiIndex][4], 53, k + j * rowHeight, 0);
			}
			// x1 flips between 0 and 1 every 2 ticks, so the scroll arrows bob by one pixel.
			x1 = (frameTick & 2) >> 1;
			image = imageBank.getImage(6);
			// The down arrow shows only while more rows lie below the window. The up arrow shows
			// only while rows lie above it.
			if (listSizes[1] >= 6 && scrollPos[1] < listSizes[1] - visibleRows) {
				graphics.drawImage(image, 193, 173 + x1);
			}
			image = imageBank.getImage(8);
			if (scrollPos[1] > 0 && scrollPos[1] <= listSizes[1] - visibleRows) {
				graphics.drawImage(image, 193, k + (1 + x1 & 1));
			}
			if (currentTab == 0) {
				imageBank.drawSpriteAt(2, 25, 45, 41, 0);
			} else if (currentTab == 1) {
				imageBank.drawSpriteAt(2, 26, 45, 41, 0);
			} else if (currentTab == 2) {
				imageBank.drawSpriteAt(2, 27, 45, 41, 0);
			} else if (currentTab == 3) {
				image = imageBank.getImage(168);
				graphics.drawImage(image, 45, 41);
			}
			DialogBox.drawFrame(-16, 192, 24, 7, 0, 16);
			if (resultState >= 41) {
				drawScrollText();
			}
			if (resultState == 42) {
				j = (nokia20.Renderer.width - 96) / 2;
				k = (nokia20.Renderer.height - 72) / 2;
				DialogBox.drawFrame(j, k, 8, 6, 0, 16);
				if (yesNoChoice == 0) {
					imageBank.drawSpriteAt(2, 21, j + 35, k + 12, 0);
				} else {
					SpriteImageCache.setColorAdjust(50, 50, 50);
					imageBank.drawSprite(2, 21, j + 35, k + 12, 0, 4, 0);
				}
				if (yesNoChoice == 1) {
					imageBank.drawSpriteAt(2, 22, j + 35, k + 40, 0);
				} else {
					SpriteImageCache.setColorAdjust(50, 50, 50);
					imageBank.drawSprite(2, 22, j + 35, k + 40, 0, 4, 0);
				}
			} else if (resultState == 43) {
				j = (nokia20.Renderer.width - 96) / 2;
				k = (nokia20.Renderer.height - 72) / 2;
				DialogBox.drawFrame(j, k, 8, 6, 0, 16);
				image = imageBank.getImage(153);
				graphics.drawImage(image, j + 14, k + 7);
				if (yesNoChoice == 0) {
					imageBank.drawSpriteAt(2, 23, j + 18, k + 43, 0);
				} else {
					SpriteImageCache.setColorAdjust(50, 50, 50);
					imageBank.drawSprite(2, 23, j + 18, k + 43, 0, 4, 0);
				}
				if (yesNoChoice == 1) {
					imageBank.drawSpriteAt(2, 24, j + 64, k + 43, 0);
				} else {
					SpriteImageCache.setColorAdjust(50, 50, 50);
					imageBank.drawSprite(2, 24, j + 64, k + 43, 0, 4, 0);
				}
			} else if (resultState == 45) {
				DialogBox.drawFrame((nokia20.Renderer.width - 156) / 2, (nokia20.Renderer.height - 60) / 2, 13, 5, 0, 16);
				image = imageBank.getImage(176);
				graphics.drawImage(image, (nokia20.Renderer.width - 133) / 2, (nokia20.Renderer.height - 14) / 2);
			}
		}
	}

	private boolean updateTransition() {
		// Y坐标起点临时变量.
		int startY = 0;
		// X坐标起点临时变量.
		int startX = 0;
		int gradient = menuRow;
		switch (transitionState) {
			// Start state.
			case 0:
				transitionState = 5;
				break;
			// Initialise.
			case 5:
				// 按模式计算起始 Y 坐标: 0 底部, 1 中间, 2 下半屏中间, 3 顶部.
				switch (transitionMode) {
					case 0:
						startY = nokia20.Renderer.height - 72;
						break;
					case 1:
						startY = nokia20.Renderer.height - 72 >> 1;
						break;
					case 2:
						startY = ((nokia20.Renderer.height >> 1) - 72 >> 1) + (nokia20.Renderer.height >> 1);
						break;
					case 3:
						startY = 0;
						break;
				}
				// 宽度按 12 向上取整后居中.
				int cols = layoutWidth / 12;
				if (layoutWidth % 12 > 0) {
					++cols;
				}
				startX = layoutWidth - cols * 12 >> 1;
				if (transitionMode < 4) {
					dialogBox.showText(menuCol, startX, startY, startX, startY, 3, cols * 12, 72, 0L, gradient);
					dialogBox.setMode(2);
				} else {
					// 模式 4 及以上使用 eventTable.
					eventTable.start(menuCol, 6, 7);
				}
				dialogBox.charsPerUpdate = 3;
				transitionState = 10;
				break;
			// Updating.
			case 10:
				// Modes 4 and up are drawn by eventTable; lower modes use dialogBox.
				// renderTransition makes the same choice.
				if ((transitionMode & 15) < 4) {
					dialogBox.update();
					// 完成时移行至 80 状态.
					if (dialogBox.isFinished()) {
						transitionState = 80;
					}
					break;
				}
				eventTable.update();
				// 完成时移行至 80 状态.
				if (eventTable.isDone()) {
					transitionState = 80;
				}
				break;
			case 11:
				if ((transitionMode & 16) == 0) {
					transitionState = 80;
				} else {
					transitionState = transitionState + 1;
					equipState = 0;
				}
				break;
			// Both end states reset the transition to -1. This is the only place it returns true.
			case 80:
			case 100:
				transitionState = -1;
				equipState = 0;
				currentTab = 0;
				return true;
		}
		return false;
	}

	private void renderTransition() {
		renderGame();
		if (transitionState == 10) {
			if ((transitionMode & 15) < 4) {
				dialogBox.draw();
			} else {
				eventTable.draw();
			}
		}
	}

	private void drawSlotRow() {
		Image slotForeground;
		Image slotFrame = imageBank.getImage(130);
		graphics.drawImage(slotFrame, nokia20.Renderer.width - slotFrame.getWidth() >> 1, nokia20.Renderer.height - slotFrame.getHeight() >> 1);
		if(systemMenuState > 5){
			for (int i = 0; i < 7; ++i) {
				int slotId = wheelIconIds[i];
				if(!hasWapUrl){
					if(slotId == 75){
						slotId = 79;
					}
				}
				if((slotId == 76 || slotId == 77) && !soundOn){
					slotId = 77;
				}
				Image slotBackground;
				if(slotId == 74){
					if(!saveExists){
						SpriteImageCache.setColorAdjust(20, 20, 20);
						slotBackground = imageBank.getTintedImage(211, 4);
						slotForeground = imageBank.getTintedImage(128 + slotId, 4);
					} else if (wheelY[i] >= 93) {
						slotBackground = imageBank.getImage(211);
						slotForeground = imageBank.getImage(128 + slotId);
					} else {
						SpriteImageCache.setColorAdjust(50, 50, 50);
						slotBackground = imageBank.getTintedImage(211, 4);
						slotForeground = imageBank.getTintedImage(128 + slotId, 4);
					}
				} else if (wheelY[i] >= 93) {
					slotBackground = imageBank.getImage(211);
					slotForeground = imageBank.getImage(128 + slotId);
				} else {
					SpriteImageCache.setColorAdjust(50, 50, 50);
					slotBackground = imageBank.getTintedImage(211, 4);
					slotForeground = imageBank.getTintedImage(128 + slotId, 4);
				}
				int slotX = wheelX[i] + 64;
				graphics.drawImage(slotBackground, slotX, wheelY[i] - 100 + rankLevels[1] + 4);
				graphics.drawImage(slotForeground, (23 - slotForeground.getWidth()) / 2 + slotX - 2, 1 + wheelY[i] - 100 + 4 + rankLevels[1]);
			}
		}
		if(systemMenuState < 5) return;
		Image protagonistSlot = imageBank.getImage(132);
		SpriteImageCache.setColorAdjust(255, 255, 255);
		Image npcSlot = imageBank.getTintedImage(132, 1);
		// 倒计时数字相对底框的偏移.
		int[] digitOffsetX = { 0, 61, 147 };
		int[] digitOffsetY = { 10, 13, 39 };
		// Countdown value 3 draws the tinted frame once and then steps to 4. Later frames fall
		// into the first branch without a digit, since only values below 3 index the offset
		// tables.
		if (wheelIntroStep != 3) {
			slotForeground = protagonistSlot;
			int slotX = (nokia20.Renderer.width - npcSlot.getWidth()) / 2;
			graphics.drawImage(slotForeground, slotX, nokia20.Renderer.height - 106);
			if (wheelIntroStep < 3) {
				Image digit = imageBank.getImage(208 + wheelIntroStep);
				graphics.drawImage(digit, slotX + digitOffsetX[wheelIntroStep], nokia20.Renderer.height - 106 + digitOffsetY[wheelIntroStep]);
			}
		} else if (wheelIntroStep == 3) {
			graphics.drawImage(npcSlot, (nokia20.Renderer.width - npcSlot.getWidth()) / 2, nokia20.Renderer.height - 106);
			++wheelIntroStep;
		}
		if (systemMenuState > 9) {
			slotForeground = imageBank.getImage(137);
			graphics.drawImage(slotForeground, 6, 6);
		}
		slotForeground = imageBank.getImage(129);
		graphics.drawImage(slotForeground, (nokia20.Renderer.width - slotForeground.getWidth()) / 2, nokia20.Renderer.height - 13);
	}

	// 撤销物品附加在当前角色身上的效果.
	private static void removeItemEffect(int itemId) {
		ActorData actor;
		// No active actor means there is nothing to undo, so the call does nothing.
		if ((actor = player.actor) == null) {
			return;
		}
		// Maps personal effect index to index into tripleTable.
		int effectIndex = GameData.entryTable[itemId][7];
		// 效果类型与数值.
		short effectType = GameData.tripleTable[effectIndex][0];
		short effectValue = GameData.tripleTable[effectIndex][1];
		if (effectType == 7) {
			actor.accessoryId -= effectValue;
			return;
		}
		if (effectType == 8) {
			actor.healAmount -= effectValue;
			return;
		}
		if (effectType == 13) {
			actor.fullHp -= effectValue;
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
			player.actor.walkSpeed -= effectValue;
			return;
		}
		// Types 17 to 19 undo a 1.5x boost by integer scaling, which truncates. 150 goes back to
		// 100, but 151 becomes 100 rather than 100.67. The cast then narrows the result to short
		// or byte.
		if (effectType == 17) {
			player.actor.accessoryId = (short) (player.actor.accessoryId * 100 / 150);
			// The mask -1048577 is ~(1 << 20), so only bit 20 of flagsHigh is cleared. The later masks
			// clear bits 21, 22, 16, 26 and 27 in the same way.
			player.actor.flagsHigh &= -1048577;
			return;
		}
		if (effectType == 18) {
			player.actor.healAmount = (short) (player.actor.healAmount * 100 / 150);
			player.actor.flagsHigh &= -2097153;
			return;
		}
		if (effectType == 19) {
			player.actor.walkSpeed = (byte) (player.actor.walkSpeed * 100 / 150);
			player.actor.flagsHigh &= -4194305;
			return;
		}
		if (effectType == 20) {
			player.actor.flagsHigh &= -65537;
			return;
		}
		if (effectType == 21) {
			player.actor.flagsHigh &= -67108865;
			return;
		}
		if (effectType == 22) {
			player.actor.flagsHigh &= -134217729;
		}
	}

	// 等待计数未结束时递减并返回 true.
	private boolean tickDelay() {
		// Returns true, and uses up one frame, while waitFrames is still positive. Callers set
		// waitFrames to a frame count and then poll this until it returns false. A count of 30
		// waits 30 calls.
		if (waitFrames > 0) {
			waitFrames--;
			return true;
		}
		return false;
	}	
}
