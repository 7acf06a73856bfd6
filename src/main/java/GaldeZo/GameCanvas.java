package GaldeZo;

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
    public static String appVersion = "http://wap.portal.example/";

    // 主要游戲版本
    public static String gameVersion = "1.0";
    // 游戲標題
    public static String appTitle = "\u9738\u9f8d\u821e\u4e09\u570b";

    // 資源讀取物件
    static ResourceLoader recordStore = new ResourceLoader();
    // 繪圖物件
    static Renderer graphics = new Renderer();
    // 時間同步物件
    static Ticker clock = new Ticker();
    // 圖片快取物件
    static SpriteImageCache imageBank = new SpriteImageCache();
    // 劇本執行物件
    static ActScript spriteRenderer = new ActScript();

    // 關卡素材執行物件
    static AnimTable animA = new AnimTable();
    static AnimTable camera = new AnimTable();
    // 戰鬥資料物件
    static GameData gameConfig = new GameData();
    // 前置過場動畫播放物件
    static Transition fader = new Transition();
    // 音樂播放物件
    static AudioPlayer audio = new AudioPlayer();
    // 購買物件
    static StoreBilling inventory = new StoreBilling();

    static Random random = new Random();

    // 遊戲最高等級
    public static int maxLevel = 40;

    int frameCount;
    int tickCount;
    int stageId;
    int subStage;
    static int delayTicks;
    public static final int COLOR_RED;
    public static final int COLOR_GOLD;
    int[] hitList;
    int hitCount;
    static final byte[] bounceOffsets;
    static final byte[] swayOffsets;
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
    static int gridColumns;
    static int gridRows;
    String chartName;
    int chartIndex;
    static int keyState;
    static int prevKeyState;
    static StringBuffer textBuffer;
    int waveIndex;
    int waveTimer;
    static String homeUrl;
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
    int shakePower;
    int listTop;
    int listOffset;
    int listSelected;
    int listScroll;
    int listVisible;
    // cfg 記錄: [0] 為音效開關
    static byte[] configData;
    int menuState;
    Command okCommand;
    Command backCommand;
    Form inputForm;
    int[] eventQueue;
    int eventCount;
    int eventCurrent;
    int[] optionValues;
    int optionIndex;
    int optionCount;
    int optionMax;
    int[] optionFlags;
    TextField nameField;
    static int[][] colorShifts;
    int[] slotTypes;
    int[] slotX;
    int[] slotY;
    int scrollX;
    int scrollY;
    int scrollSpeed;
    int rankScore;
    int rankPos;
    int rankTotal;
    int rankPage;
    String firstName;
    int firstScore;
    String secondName;
    int secondScore;
    String thirdName;
    int thirdScore;
    static EventTable eventTable;
    int[] dropIds;
    int[] dropX;
    int[] dropY;
    int bonusTimer;
    int bonusType;
    int bonusValue;
    int bonusCount;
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
    int fadeLevel;
    int fadeTarget;
    int fadeStep;
    int fadeColor;
    final int[][] panelOffsets;
    final int[][] panelRows;
    int[] starX;
    int[] starY;
    int starCount;
    static int[] scoreDigits;
    static Sprite cursorSprite;
    static String statusText;
    static int statusTimer;
    private GameMidlet connectionHelper;
    static SoundManager screenSwitcher;
    SplashScreen popup;
    int baseY;
    static byte[] stageData;
    static ActorStats[] effects;
    static int effectCount;
    int aimX;
    int aimY;
    int aimTimer;
    int targetX;
    int targetY;
    int targetTimer;
    int targetState;
    ActorData focusActor;
    int focusX;
    int focusY;
    int lockX;
    int lockY;
    static byte[] keyBuffer;
    static byte[] nameBuffer;
    static final int[] bitMasks;
    static int pickupCount;
    static int[] pickupIds;
    static int[] pickupX;
    static int[] pickupY;
    static int[] pickupTimers;
    static int maxEffects;
    // 戰鬥畫面物件
    static DialogBox battleScreen;
    static Hero player;
    static ActorData[] actors;
    static int actorCount;
    static int[][] waveTable;
    static int waveCount;
    Shot[] shots;
    static Sprite[] sprites;
    static int spriteCount;
    byte[] mapData;
    static int loadStep;
    int frameTimer;
    int blinkTimer;
    int bgLayerActive;
    public static int score;
    public boolean isBusy;
    public boolean dialogShown;
    public boolean canvasShown;
    public boolean exitRequested3;
    public boolean active;
    public boolean hasSave = false;
    static boolean paused;
    boolean inputLocked;
    public static boolean debugMode2 = false;
    boolean autoSave;
    boolean showHud;
    boolean cheatOn;
    boolean menuVisible;
    boolean showHint;
    boolean keyLock;
    boolean exitRequested2;
    boolean soundOn;// 是否有音樂
    public boolean gameOver;
    public boolean stageClear;
    boolean isTransition;
    boolean firstRun;
    final int[] directionBits;
    static int frameIndex;
    final int[][] skillKeys;
    int levelUpTimer;
    int expGain;
    int goldGain;
    int rewardTimer;
    int rewardState;
    int camX;
    int camY;
    int tipTimer;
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
    int ringIndex;
    int ringTimer;
    Hero[] allies;
    int allyCount;
    int allyIndex;
    int[] allyHp;
    int allyTimer;
    int[] partyX;
    int[] partyY;
    int partyIndex;
    int partyTimer;
    int partyState;
    static Sprite[] poolUnits;
    int poolCount;
    int[] petState;
    int[] petFrames;
    int[] petX;
    final int[] pathX;
    final int[] pathY;
    int[] petY;
    int[] petTimer;
    int queuedEvent;
    int menuRow;
    int menuCol;
    ActorData[] bossActors;
    int bossCount;
    static int[] rankScores;
    static int[] rankLevels;
    int idleTimer;

    static {
        cursorSprite = new Sprite();
        rankScores = new int[10];
        rankLevels = new int[10];
        delayTicks = 0;
        textBuffer = new StringBuffer(32);
        configData = new byte[]{1, 0};
        paused = false;
        statusText = "";
        scoreDigits = new int[10];
        bitMasks = new int[]{1, 2, 4, 8, 16, 32, 64, 128};
        nameBuffer = new byte[32];
        keyBuffer = new byte[16];
        loadStep = 0;
        pickupCount = 0;
        pickupIds = new int[8];
        pickupY = new int[8];
        pickupX = new int[8];
        pickupTimers = new int[8];
        battleScreen = new DialogBox();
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
        statusTimer = 0;
        // These final colour fields get their values only here, computed once through
        // ScreenGraphics.rgb.
        COLOR_GOLD = Renderer.rgb(250, 216, 0);
        COLOR_RED = Renderer.rgb(179, 44, 0);
        pageSize = 5;
        pageIndex = 0;
        frameIndex = 0;
        difficulty = 2;
        gridColumns = 9;
        gridRows = 9;
        homeUrl = "http://wap.portal.example";
        colorShifts = new int[][]{{100, 100, 100}, {50, 50, 50}, {200, -100, -100}, {-40, -40, 100}, {50, 50, 50}, {255, 10, 0}};
        waveCount = 0;
        waveTable = new int[8][5];
        bounceOffsets = new byte[]{0, -5, -15, -15};
        swayOffsets = new byte[]{15, -15, 20, -20};
    }

    public GameCanvas(GameMidlet midlet) {
        active = false;
        exitRequested3 = false;
        stageClear = false;
        gameOver = false;
        isBusy = false;
        dialogShown = false;
        canvasShown = false;
        keyLock = false;
        soundOn = true;
        isTransition = false;
        menuVisible = false;
        frameTimer = 0;
        shots = new Shot[128];
        menuCursor = 0;
        popup = null;
        idleTimer = 0;
        focusActor = null;
        targetTimer = 0;
        lockX = 0;
        lockY = 0;
        targetX = 0;
        targetY = 0;
        aimX = 0;
        targetState = 0;
        partyTimer = 0;
        expGain = 0;
        bossActors = new ActorData[4];
        mapData = null;
        queuedEvent = -1;
        menuCol = 0;
        menuRow = 0;
        partyState = 0;
        blinkTimer = 0;
        bonusValue = 0;
        bonusTimer = 0;
        bonusType = 0;
        bonusCount = 0;
        chartName = "chart_75";
        menuState = 0;
        eventCurrent = -1;
        optionMax = 5;
        optionIndex = 0;
        eventCount = 0;
        eventQueue = new int[64];
        optionCount = 0;
        optionFlags = new int[6];
        optionValues = new int[6];
        scrollX = 0;
        scrollSpeed = 0;
        scrollY = 0;
        ringIndex = 0;
        allyCount = 0;
        showHud = true;
        partyIndex = 0;
        ringTimer = 0;
        allyIndex = 0;
        allyTimer = 0;
        partyX = new int[3];
        partyY = new int[3];
        allyHp = new int[10];
        allies = new Hero[10];
        firstRun = true;
        inputLocked = false;
        cheatOn = false;
        scrollOffset = 0;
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
        petY = new int[7];
        petTimer = new int[7];
        petState = new int[7];
        chartIndex = 0;
        waveIndex = 0;
        waveTimer = 0;
        shakeY = 0;
        shakePower = 0;
        shakeX = 0;
        shakeTimer = 0;
        // panelOffsets and panelRows each have 3 rows of 6 values. Rows 0 and 2 of panelRows are
        // equal.
        panelOffsets = new int[][]{{0, -88, 21, 69, -58, 40}, {40, -18, 61, 9, -68, 20}, {30, -88, 21, 69, -58, 80}};
        panelRows = new int[][]{{8, 57, 80, 108, 129, 169}, {4, 40, 80, 108, 129, 169}, {8, 57, 80, 108, 129, 169}};
        starX = new int[12];
        starY = new int[12];
        showHint = true;
        fadeTarget = 0;
        fadeStep = 0;
        fadeColor = 0;
        rewardState = 0;
        tipTimer = 0;
        hitList = new int[64];
        hitCount = 0;
        shopIndex = 0;
        shopTimer = 30;
        shopSize = 8;
        shopItems = new int[8];
        shopPrices = new int[8];
        shopStock = new int[8];
        shopX = new int[8];
        shopY = new int[8];
        // ringOffsetX and ringOffsetY are paired by index, 8 points each.
        ringOffsetX = new int[]{0, 24, 24, 24, 0, -24, -24, -24};
        ringOffsetY = new int[]{-76, -76, -50, -26, -26, -26, -50, -76};
        camX = 0;
        camY = -40;
        rewardTimer = 0;
        exitRequested2 = false;
        spawnInterval = 30;
        questState = 0;
        spawnTimer = 0;
        spawnCount = 0;
        spawnX = 0;
        spawnY = 0;
        questDone = false;
        goldGain = 0;
        slotX = new int[4];
        slotY = new int[4];
        slotTypes = new int[4];
        tipX = 0;
        statDef = 0;
        statHp = 0;
        statMp = 0;
        statAtk = 0;
        statSpd = 0;
        statLuck = 0;
        tipY = 0;
        titleX = 0;
        titleSpeed = 15;
        trapActive = false;
        directionBits = new int[]{1, 8, 2, 32};
        trapTimer = 0;
        bossY = 0;
        orbX = new int[4];
        orbY = new int[4];
        orbState = new int[4];
        orbCount = 0;
        bossX = 0;
        bossTimer = 0;
        trapState = 0;
        bossPhase = 0;
        skillKeys = new int[][]{{15, 16, 17, 52}, {15, 16, 17, 52}};
        listTop = 0;
        listScroll = 0;
        listVisible = 8;
        listOffset = 0;
        listSelected = 0;
        rankScore = 0;
        secondScore = 0;
        thirdScore = 0;
        rankPage = 0;
        firstScore = 0;
        rankTotal = 0;
        rankPos = 0;
        secondName = null;
        firstName = null;
        thirdName = null;
        autoSave = false;
        connectionHelper = midlet;
        try {
            // Must run before setViewport, which reads ScreenGraphics.screenWidth and
            // screenHeight.
            graphics.init(getWidth(), getHeight(), true);
            // Centres a fixed 240x290 area on the screen. For example, a 240x320 screen gives
            // offset (0, 15). A screen smaller than the area gives negative offsets.
            graphics.setViewport((Renderer.screenWidth - 240) / 2, (Renderer.screenHeight - 290) / 2, 240, 290);
            graphics.setMode(16);
            // Copied after setMode, so these take the values for mode 16.
            bgLayerActive = Renderer.bgLayer;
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
            screenSwitcher = SoundManager.create(101);
            screenSwitcher.setMapping(soundMap, soundMap.length);
        }
        catch (Exception exception) {
        }

        recordStore.open();
        recordStore.openRecord("cfg", configData, configData.length);
        ResourceLoader.readRecord(configData, configData.length);
        ResourceLoader.closeRecord();
        // configData keeps its static default {1, 0} unless the read replaces it. Byte 0 equal to
        // 1 turns sound on; any other value turns it off.
        if (configData[0] == 1)
            soundOn = true;
        else
            soundOn = false;
        screenSwitcher.init();
        screenSwitcher.setEnabled(soundOn);// 讀取並且設定音效
        Ticker.reset();
        Ticker.setFrameDelay(15L);
        // Order matters: imageBank is set up before fader, animA and camera, which take it.
        // spriteRenderer comes before battleScreen, and battleScreen before gameConfig, which
        // takes it.
        imageBank.init(recordStore, graphics);
        fader.setup(graphics, imageBank);
        animA.init(recordStore, imageBank, gameConfig);
        camera.init(recordStore, imageBank, gameConfig);
        spriteRenderer.load(recordStore);
        battleScreen.init(graphics, imageBank, clock, recordStore, spriteRenderer);
        gameConfig.loadAll(recordStore, battleScreen);

        // 商品設定
        inventory.init(GameData.magicKey + "", recordStore);

        // 擴充過就顯示滿格
        if (inventory.getItemCount(207) > 0) {
            maxLevel = 99;
        }

        // Fills every pool slot, so no element of poolUnits is null afterwards.
        for (int index = 0; index < poolUnits.length; index++)
            poolUnits[index] = new Sprite();
        initMenus();
        initArrays();
        String appUrl = null;
        // A non-empty WaGame-Wap property sets debugMode2 and replaces appVersion. Without it,
        // appVersion keeps its default and debugMode2 is false.
        if ((appUrl = midlet.getAppProperty("WaGame-Wap")) != null && !appUrl.equals(""))
        {
            debugMode2 = true;
            appVersion = appUrl;
        } else
            debugMode2 = false;
        // MIDlet-Version replaces the default "1.0" only when it is present and non-empty.
        if ((appUrl = midlet.getAppProperty("MIDlet-Version")) != null && !appUrl.equals(""))
            gameVersion = appUrl;
        // With delayTicks at 0, updateState2 does nothing past battleScreen.update and the
        // transition check until a phase value is set.
        delayTicks = 0;
    }

    /*
     * 判定攻擊範圍內的命中對象
     */
    private boolean checkHits(ActorData attacker, int x1, int y1, int x2, int y2, boolean multiHit, boolean stagger) {
        boolean comboCounted = false;
        if ((attacker.owner.flags & 0x100) != 0) {
            stagger = true;
        }
        attacker.targetIndex = -1;
        if ((attacker.velX & 1) != 0) {
            // actorCount - remaining walks the indexes 0..actorCount-1 in order. Targets are
            // skipped if they are the attacker or have any 0x2018058 bit. Targets with 0x40000000
            // are also skipped unless the attacker has that bit too.
            for (int remaining = actorCount; remaining > 0; remaining--) {
                ActorData target;
                if ((target = actors[actorCount - remaining]) != attacker && (target.velX & 0x2018058) == 0
                        && ((attacker.velX & 0x40000000) != 0 || (target.velX & 0x40000000) == 0)
                        && overlapsVertically(attacker.valueD + attacker.flagL, attacker.valueD + attacker.flagM, target)
                        && overlapsRect(x1, y1, x2, y2, target)) {
                    // Targets with velX bit 4 take no damage. They are flagged 0x800000, stopped,
                    // and moved 4 px up and 4 px along the attacker's facing: facing 0 moves them
                    // left, any other value right.
                    if ((target.velX & 4) != 0) {
                        target.velX |= 0x800000;
                        target.startX = 0;
                        target.spriteId = 0;
                        if (attacker.flagI == 0) {
                            target.valueC -= 4;
                        } else {
                            target.valueC += 4;
                        }
                        target.valueD -= 4;
                    } else {
                        if (multiHit) {
                            // The combo only grows while the previous comboTimer is still running,
                            // and it is capped at 5. An attacker with 0x40000000 resets count and
                            // timer on each hit, so it never builds a combo.
                            if (attacker.goldReward > 0) {
                                attacker.element = 0;
                                attacker.expNeeded++;
                                if ((attacker.velX & 0x40000000) != 0) {
                                    attacker.expNeeded = 0;
                                    attacker.goldReward = 0;
                                }
                                if (attacker.expNeeded >= 5) {
                                    attacker.expNeeded = 5;
                                }
                            }
                            attacker.goldReward = 16;
                            // hitList is not cleared in this method, so an index already listed is
                            // never hit again through this path until hitCount is lowered. Once
                            // hitList is full (64 entries), no further staggered multi-hits are
                            // applied.
                            if (stagger && (target.velX & 0x800000) == 0 && hitCount < hitList.length) {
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
                                if (attacker.goldReward > 0) {
                                    attacker.element = 0;
                                    attacker.expNeeded++;
                                    comboCounted = true;
                                    if ((attacker.velX & 0x40000000) != 0) {
                                        attacker.expNeeded = 0;
                                        attacker.goldReward = 0;
                                    }
                                    if (attacker.expNeeded >= 5) {
                                        attacker.expNeeded = 5;
                                    }
                                }
                                attacker.goldReward = 18;
                            }
                            ActorData hit = actors[attacker.targetIndex];
                            // The struck actor turns toward the attacker: facing is 1 when the
                            // attacker is to its right. It enters action 22 unless its velX has
                            // 0x100.
                            if (stagger && (hit.velX & 0x100) == 0) {
                                if (attacker.valueC > hit.valueC) {
                                    hit.flagI = 1;
                                } else {
                                    hit.flagI = 0;
                                }
                                hit.startX = 22;
                            }
                            resolveAttack(attacker, hit, 0, true);
                        } else {
                            attacker.expNeeded = 0;
                            attacker.goldReward = 0;
                        }
                    }
                }
            }
            return true;
        }
        ActorData hero;
        // The hero is immune while velX has any 0x40010000 bit or guardFlags has bit 4.
        if (((hero = player.actor).velX & 0x40010000) == 0 && (hero.pointsB & 4) == 0) {
            boolean inRange = false;
            if (overlapsVertically(attacker.valueD + attacker.flagL, attacker.valueD + attacker.flagM, hero)) {
                inRange = true;
            }
            if (inRange && overlapsRect(x1, y1, x2, y2, hero)) {
                byte hitLimit = attacker.animFrames[attacker.turnCount][0];
                attacker.targetIndex = 0;
                // Only attack entries whose first byte is 2 or 3 count hits. With a limit of 3,
                // the fourth counted hit forces action 22 and resets comboCount to 0.
                if (hitLimit > 1 && hitLimit < 4) {
                    attacker.element = 0;
                    attacker.expNeeded++;
                    if (attacker.expNeeded > hitLimit) {
                        if ((hero.velX & 0x100) == 0) {
                            hero.startX = 22;
                        }
                        attacker.expNeeded = 0;
                    }
                }
                attacker.goldReward = 6;
                // Staggering the hero also needs statusFlags bit 0x4000000 clear.
                if ((hero.velY & 0x4000000) == 0 && stagger && (hero.velX & 0x100) == 0) {
                    hero.startX = 22;
                }
                resolveAttack(attacker, hero, 0, true);
            }
        }
        return true;
    }

    private void updateState2() {
        // These keys are read only when cheatMode is on and key 99 is held.
        if (GameData.flag && recordStore.isHeld(99)) {
            if (recordStore.isPressed(113)) {
                GameData.header[0] = GameData.header[0]++ & 1;
            }

            if (recordStore.isPressed(114)) {
                GameData.header[1] = GameData.header[1]++ & 1;
            }

            if (recordStore.isPressed(115)) {
                GameData.header[2] = GameData.header[2]++ & 1;
            }

            if (recordStore.isPressed(116)) {
                GameData.header[3] = GameData.header[3]++ & 1;
            }
        }

        // battleScreen.update runs on every call, before the transition, exit and phase checks can
        // return.
        battleScreen.update();
        if (isTransition) {
            updateMenu();
            return;
        }

        if (exitRequested3)
            return;
        // delayTicks works as a phase code: 0 does nothing more, 20 is play input, 50 is the end
        // phase, 3000 is menu 3, and any other value does nothing.
        if (delayTicks == 0)
            return;

        if (delayTicks == 20) {
            // Keys 58/106 enter phase 1 only when state stays false. That means the player actor
            // lacks 0x4000, exitRequested2 is set, and no event is queued. While either key is
            // pressed, updatePlayerInput is skipped for that call.
            boolean state = false;
            if (player.actor != null
                    && (player.actor.velX & 0x4000) != 0)
                state = true;
            if (!exitRequested2)
                state = true;
            if (queuedEvent >= 0)
                state = true;
            if (recordStore.isPressed(58) || recordStore.isPressed(106)) {
                if (!state)
                    enterPhase(1, false);
            } else {
                updatePlayerInput();
            }
        } else if (delayTicks == 50) {
            updateCursor();
        } else if (delayTicks == 3000)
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
        clearEffects2();
        clearEffects();
        clearSlots();

        loadStage2(1);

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
            player.items[player.itemCount][1] |= 0x200002;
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

}
