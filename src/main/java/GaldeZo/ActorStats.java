package GaldeZo;

/**
 * Holds plain fields only, and all values start at Java defaults.
 */
final class ActorStats {
   byte kind;
   short hp;
   short mp;
   int level;
   int experience;
   int attack;
   int defense;
   int agility;
   int speed;
   int gold;
   int mana;
   Sprite item;
   ActorStats next;
   ActorData data;
   int index;
   byte flagA;
   byte flagB;
   int counter;
   byte flagC;
   byte flagD;
}
