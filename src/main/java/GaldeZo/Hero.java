package GaldeZo;

/**
 * The player's state: the hero's actor, level and experience, wallet, inventory and equipment
 * slots, the values a save slot keeps (record "save_75sp_N", written by GameCanvas.saveHero and
 * read by loadSaveSlot, which also fill a Hero per slot), the stats carried from map to map, and
 * the counters and timers of a stage, of the general ring and strike and of talk scripts. Plain
 * fields only; the canvas sets and resets them. All values start at Java defaults except the
 * equipment slots, which start empty (-1), and the slot counts.
 */
final class Hero {
   // the hero's actor on the map, and the actor whose gauge is shown (boss)
   ActorData actor;
   ActorData focusActor;

   // level and experience; expToNext comes from the level table (entry[0] * 10)
   byte level;
   int exp;
   int expToNext;
   int levelBonus;
   int characterId;
   byte attack;
   byte defense;

   // wallet; amounts of 1000 or more go to goldBank
   int money;
   int goldBank;

   // inventory rows {item id, flags, count, cost}; flags 0x100000 mount, 0x1000000 weapon,
   // 0x200000 armour and 0x400000 special mark an equipped row
   int[][] items = new int[99][4];
   byte itemCount;
   // loot picked up in the stage
   int[] storedItems = new int[128];
   byte storedItemCount;

   // equipment: inventory row and item id per slot, -1 when empty; the slot counts grow to 10 and
   // 8 with the bought items 208 and 209
   int mountSlot = -1;
   int mountId = -1;
   int specialSlotIndex = -1;
   int specialSlotItem = -1;
   int[] weaponSlots = new int[10];
   int[] weaponIds = new int[10];
   int[] armorSlots = new int[8];
   int[] armorIds = new int[8];
   int itemSlots = 5;
   int armorSlotCount = 4;

   // the rest of the save record, in record order (offsets in bytes)
   int stageNo;              // 4
   int chapter;              // 8
   byte coinValue;           // 9, shown with the coin icon
   byte entryPoint;          // 10
   byte facing;              // 11
   byte lastFacing;          // 12
   byte classId;             // 13
   int expPoints;            // 14
   int killCount;            // 18, kills for the best records
   int maxCombo;             // 22, best combo (best record 3, uploaded)
   int points;               // 26; pendingPoints are added when saving
   int pendingPoints;
   short weaponId;           // 30
   byte weaponLevel;         // 32
   short armorId;            // 33
   byte armorLevel;          // 35
   short accessoryId;        // 36
   byte accessoryLevel;      // 38
   short slotE;              // 39
   // 41..63: the hero actor's own values (hp, fullHp, accessoryId, healAmount, walkSpeed,
   // stateFlags, weaponId, shopPrice, armorType, status, targetCount) as read back from a slot;
   // agility (the actor's helmType) is not in the record
   short maxHealth;
   short levelExp;
   short power;
   short maxPower;
   byte savedLevel;
   int stateFlags;
   short savedAttack;
   short helmLevel;
   byte speed;
   byte savedRank;
   int experience;
   byte agility;
   // after the 99 inventory rows and itemCount
   int returnMap;
   int returnPoint;
   int[] questIds = new int[10];
   int[] questStates = new int[10];
   int[] skillIds = new int[8];
   int[] skillLevels = new int[8];
   int savedX;
   int savedY;
   byte[] eventFlags = new byte[32];
   // after storedItems and storedItemCount
   int earnedTotal;
   int spentTotal;
   // the canvas's switch bytes (32)
   byte[] switches = new byte[32];
   // after money
   byte formation;
   byte tactic;
   int currentMap;
   int battleCount;
   int bestScore;
   boolean cleared;
   // the actor's turnOrder and flagsHigh
   int nextExperience;
   int moveFlags;

   // the hero actor's values kept while a map is loaded, in the order hp, fullHp,
   // accessoryId, healAmount, walkSpeed, stateFlags, weaponId, shopPrice, armorType,
   // helmType, status, targetCount, turnOrder, flagsHigh
   int hp;
   int mp;
   short sp;
   short armor;
   byte posZ;
   short stamina;
   short maxStamina;
   byte storedLevel;
   byte storedExperience;
   byte moveMode;
   int mountType;
   int mountLevel;
   int storedMoney;

   // play time {seconds, minutes, hours, 1/16 s}
   int[] playTime = new int[4];

   // stage
   int mapId;
   int startMapId;
   int mapNumber;
   int sceneType;
   int difficulty;
   int stageIndex;
   int stageBonus;
   int stageRank;
   int stageRegion;
   int stageExtra;
   int tier;
   int maxPoints;
   int rank;
   int score;
   int multiplier;
   int damageTaken;
   int hits;
   int continueCount;
   int deathCount;
   int lives;
   int winCount;
   int lossCount;
   int stockCount;
   int comboCount;
   int comboTimer;
   int comboHits;
   int missCount;
   int pickupCount;
   int bonusCount;
   int bonusTotal;
   int goldPopupAmount;
   int goldPopupTimer;
   // rise of the gold popup
   int[] iconOffsetY = new int[1];
   int barTimer;
   int barValue;
   int hpValue;
   int effectKind;
   int effectTimer;
   int mode;

   // timers and bonuses of items and buffs
   short invincibleTimer;
   int[] buffLevels = new int[4];
   int buffTimer;
   int buffValue;
   byte speedBonus;
   short speedBonusTimer;
   byte accessoryBonus;
   short accessoryBonusTimer;
   byte healBonus;
   short healBonusTimer;
   int pendingEffect;
   int pendingEffectValue;
   int lastSpriteId;
   Object pendingEvent;

   // per-stage counters reset with the stage
   int[] settings = new int[4];
   int[] tallies = new int[32];
   int ammo;
   int attackBonus;
   int cooldown;
   int skillCooldown;
   int eventCount;
   int eventIndex;
   int eventState;
   int extraState;
   boolean hasBye;
   int health;
   int hitCount;
   int hitTimer;
   int levelIndex;
   int magic;
   int randomStep;
   int randomValue;
   int regionLock;
   int relation;
   int status;
   int stepCount;
   int transformState;
   int transformTimer;
   int travelX;
   int travelY;
   int unlockCount;
   int zoneTimer;
   int zoneValue;

   // camera scroll lock, shake and flash
   int scrollDistance;
   int scrollDirection;
   int scrollState;
   int scrollDelay;
   int talkState;
   int shakeTime;
   int shakeX;
   int shakeY;
   boolean flashing;
   int flashTimer;

   // the general ring and strike: banners held, the chosen general, the strike's 16 positions
   int flagCount;
   int[] activeMembers = new int[8];
   boolean inBattle;
   int selectedSlot;
   int state;
   int timer;
   boolean active;
   int animFrame;
   int animCount;
   int[] xs = new int[16];
   int[] ys = new int[16];
   boolean dropActive;
   int dropStep;
   int eventId;

   // talks: triggers by hit count and timer, and the values of talk script opcodes
   int hitCounter;
   int hitLimit;
   int hitTalk;
   int turnsDone;
   int talkTimer;
   int nextTalk;
   int targetId;
   int fallbackTalk;
   int waitFlag;
   int focusMode;
   int phase;
   int[] anchorX = new int[1];
   int[] anchorY = new int[1];
   int cursorX;
   int cursorY;
   int originX;
   int originY;
   int timerDuration;
   int timerMode;
   int rectX;
   int rectY;
   int rectW;
   int rectH;
   int moveDx;
   int moveDy;
   int moveSteps;

   // menus
   int menuIndex;
   int cursorCol;
   int cursorRow;

   Hero() {
      for (int i = 0; i < weaponSlots.length; i++) {
         weaponSlots[i] = -1;
         weaponIds[i] = -1;
      }
      for (int i = 0; i < armorSlots.length; i++) {
         armorSlots[i] = -1;
         armorIds[i] = -1;
      }
   }
}
