package GaldeZo;

final class ActorData {
   int maxHp;
   int maxMp;
   int baseAttack;
   int baseDefense;
   int aiScriptBase;
   int aiPeriod;
   short aiScriptId;
   Sprite act;
   short weaponId;
   byte armorType;
   byte helmType;
   short accessoryId;
   int comboTimer;
   byte race;
   byte element;
   int comboStep;
   int actionState;
   byte[][] animFrames;
   byte moveType;
   short respawnDelay;
   short respawnTimer;
   short castRange;
   short healAmount;
   short scoreValue;
   int startX;
   int hp;
   int targetCount;
   int turnOrder;
   byte status;
   byte statusTurns;
   int spriteId;
   byte[] nameBytes;
   short lifeSpan;
   short lifeTimer;
   byte faction;
   short shopPrice;
   int fullHp;
   int stepsLeft;
   int idleTicks;
   short actorId;
   short goldDrop;
   int aiStep;
   int stateFlags;
   short damageLow;
   int damageHigh;
   int accelX;
   byte[] damageBonus;
   byte[] scriptId;
   short attackLeft;
   byte attackRight;
   byte attackTop;
   short accelY;
   byte attackBottom;
   byte facing;
   byte flagJ;
   int posX;
   int posY;
   int flags;
   int flagsHigh;
   int groundY;
   byte rangeLeft;
   byte rangeTop;
   byte rangeBottom;
   byte walkSpeed;
   byte startFacing;
   int speedX;
   int speedY;
   int killCount;
   int turnCount;
   int rounds;
   int weight;
   byte bodyLeft;
   int homeX;
   int homeY;
   int x;
   byte bodyRight;
   byte bodyTop;
   int y;
   byte bodyBottom;
   byte rangeRight;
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
    * damageBonus and scriptId three bytes each. Every other field keeps its Java default of zero or
    * null.
    */
   ActorData() {
      this.animFrames = new byte[3][];
      this.nameBytes = new byte[2];
      this.damageBonus = new byte[3];
      this.scriptId = new byte[3];
   }
}
