package GaldeZo;

import javax.microedition.lcdui.Image;

/**
 * One decoded /pak/N.chr frame set, as SpriteImageCache.loadFrame reads it: the source rects on
 * the sheet, the parts of each animation, and the sheet image. A filtered variant also keeps the
 * colour adjust or alpha it was built with, so it can be found again.
 */
final class SpriteData {
    // rectCount rects of four shorts each: x, y, w, h on the sheet
    int rectCount;
    short[] rects;
    // per animation: the part ids (1..127 a rect, 128 and up a pak image) and their offsets
    int frameCount;
    short[][] frameParts;
    short[][] partXs;
    short[][] partYs;
    Image image;
    // the filter key of a variant
    int red;
    int green;
    int blue;
    int alpha;
}
