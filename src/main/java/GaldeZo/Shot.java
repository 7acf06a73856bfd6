package GaldeZo;

/**
 * One afterimage in the canvas's 128 shot slots: a frozen copy of an act's frame, drawn behind
 * the act it was taken from until its lifetime runs out. Plain fields only; all values start at
 * Java defaults.
 */
final class Shot {
   // the act the afterimage belongs to; it is drawn only together with this act
   Sprite owner;
   // the copy of the owner's frame (image, frame, size, offsets) at the time it was taken
   Sprite snapshot;
   // the world position it was taken at; it stays there while the owner moves on
   int x;
   int y;
   // updates left before the slot is freed
   int lifetime;
   // bit 0x1: drawn tinted (the owner's script had set drawing mode 0x800)
   int flags;
}
