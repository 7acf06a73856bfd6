/*
 * Plain data record with no methods: position, velocity, box edges, counters, an owning ActorData
 * and a next link for chaining.
 */
package GaldeZo;

final class ActorStats {
   byte kind;
   short accelX;
   short accelY;
   int velX;
   int experience;
   int lifetime;
   int defense;
   int shownNumber;
   int effectFlags;
   int gold;
   int velY;
   Sprite act;
   ActorStats next;
   ActorData owner;
   int x;
   byte boxLeft;
   byte boxRight;
   int y;
   byte boxTop;
   byte boxBottom;
}
