package GaldeZo;

final class ActorData {
   int maxHp;
   int maxMp;
   int baseAttack;
   int baseDefense;
   int baseAgility;
   int baseSpeed;
   short skillId;
   Sprite owner;
   short weaponId;
   byte armorType;
   byte helmType;
   short accessoryId;
   int goldReward;
   byte race;
   byte element;
   int expNeeded;
   int expTotal;
   byte[][] animFrames;
   byte moveType;
   short rangeMin;
   short rangeMax;
   short castRange;
   short healAmount;
   short drainAmount;
   int startX;
   int startY;
   int targetCount;
   int turnOrder;
   byte status;
   byte statusTurns;
   int spriteId;
   byte[] nameBytes;
   short portraitId;
   short voiceId;
   byte faction;
   short shopPrice;
   int sellPrice;
   int unlockFlag;
   int requiredLevel;
   short bonusA;
   short bonusB;
   int pointsA;
   int pointsB;
   short damageLow;
   int damageHigh;
   int extraA;
   byte[] extraB;
   byte[] scriptId;
   short flagE;
   byte flagF;
   byte flagG;
   short animId;
   byte flagH;
   byte flagI;
   byte flagJ;
   int posX;
   int posY;
   int velX;
   int velY;
   int timer;
   byte flagK;
   byte flagL;
   byte flagM;
   byte flagN;
   byte flagO;
   int hitCount;
   int missCount;
   int killCount;
   int turnCount;
   int rounds;
   int weight;
   byte flagP;
   int valueA;
   int valueB;
   int valueC;
   byte flagQ;
   byte flagR;
   int valueD;
   byte flagS;
   byte flagT;
   // the AI state (GameCanvas.updateAi) and the canvas's own marks
   int aiTimer;
   int pc;
   int attack;
   int cooldown;
   int cooldownMax;
   int rangeX;
   int rangeY;
   int slot;
   int targetIndex;
   int mapId;
   int kind;

   /**
    * The constructor gives animFrames three rows that are left null, nameBytes two bytes, and
    * extraB and scriptId three bytes each. Every other field keeps its Java default of zero or
    * null.
    */
   ActorData() {
      this.animFrames = new byte[3][];
      this.nameBytes = new byte[2];
      this.extraB = new byte[3];
      this.scriptId = new byte[3];
   }
}
