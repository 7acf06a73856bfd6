package GaldeZo;

/**
 * The act state ActScript runs: which action and sequence of /ACT.bin play, the place in the
 * script, and the image, box and flags the script has set so far. Actors keep one in
 * ActorData.act and effects in ActorStats.act; the canvas copies an actor's position and state
 * into its act before sorting and drawing. All values start at Java defaults.
 */
final class Sprite {
    // the action id in /ACT.bin; 0 means no act
    int animId;
    // the sequence within the action; ActScript restarts the act when either id changes
    int frame;
    // the ids the script ran last, so a change can be seen
    int lastActionId;
    int lastSequence;
    // absolute start of the running sequence's script (0 = not looked up yet) and the offset of
    // the next instruction from it
    int scriptStart;
    int scriptPos;
    // calls left before the script runs again, and the wait each frame instruction sets
    int waitTicks;
    int frameDuration;
    // a child act run and drawn with this one (opcode 15)
    Sprite child;
    // what to draw: imageId above 1000 is a .chr bank (imageId - 1000) with imageParam as its
    // animation; a lower one is an image with imageParam as its frame. imageOption is the
    // transform.
    int imageId;
    int imageParam;
    int imageOption;
    int layer;
    // the size and drawing offset the script gives
    int width;
    int height;
    int offsetX;
    int offsetY;
    // script flag bits: 1 sequence done, 2 body box set, 4 attack box set, 8 range box set,
    // 16/32/64 script marks, 128 move request (x, y), 0x100 stagger, 0x200 effectValue set,
    // 0x800/0x1000 draw mode with modeParam, 0x10000000 forced miss
    int flags;
    int drawFlags;
    int effectValue;
    int modeParam;
    // the move request of opcode 33; the canvas also writes the actor's position here to sort
    // and draw
    int x;
    int y;
    // copies of the actor's state, written each frame before drawing
    int baseY;
    int savedY;
    int facing;
    int drawMode;
    int stateFlags;
    int actorFlags;
    int actorFlagsHigh;
    int hp;
    int maxHp;
    int dir;
    int blinkTick;
    int frameTimer;
}
