package GaldeZo;

import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import nokia20.Renderer;

public final class GameCanvas extends FullCanvas implements Runnable, CommandListener {
    static int delayTicks;
    public static final int COLOR_RED;
    int[] hitList;
    int hitCount;
    static final byte[] bounceOffsets;
    int menuCursor;
    static byte[] saveBuffer;
    int scrollOffset;
    static int difficulty;
    static int pageIndex;
    static int pageSize;
    static int gridColumns;
    String chartName;
    int chartIndex;
    static int keyState;
    int waveIndex;
    int spawnInterval;
    int spawnTimer;
    int shakeX;
    int shakeY;
    int shakeTimer;
    int shakePower;
    int[] dropX;
    int[] dropY;
    int bonusTimer;
    int bonusType;
    int fadeTarget;
    int fadeStep;
    int fadeColor;
    int starCount;
    static SpriteImageCache imageBank;
    static AnimTable animA;
    static AnimTable camera;
    static Renderer graphics;
    static int pickupCount;
    static int[] pickupIds;
    static int[] pickupX;
    static int[] pickupY;
    static int[] pickupTimers;
    static Hero player;
    static int[][] waveTable;
    static int waveCount;
    int frameTimer;
    boolean menuVisible;
    boolean showHint;
    int levelUpTimer;
    int tipTimer;
    int partyTimer;

    private void drawAnimatedTiles(int baseX, int baseY) {
        int tileW = 0;
        int tileH = 0;
        short frameIdx = GameData.frameTable[fadeColor][4];
        int topOffset = 0;
        int bottomOffset = 0;
        if (frameIdx < 0) {
            return;
        }
        // A zero or negative rate holds that axis still; otherwise the background moves at 1/rate
        // of the camera scroll.
        int nat_h = GameData.spanTable[frameIdx][0];
        int nat_v = GameData.spanTable[frameIdx][1];
        graphics.fillArea(0, 0, Renderer.width, Renderer.height, GameData.codes[frameIdx]);
        if (nat_h <= 0) {
            fadeTarget = 0;
        } else {
            fadeTarget = camera.viewX / nat_h + baseX;
        }
        int i = 0;
        // The strip has up to 10 tiles; the first zero entry ends the list.
        for (int j = 0; j < 10; j++) {
            if (GameData.statRows[frameIdx][j] == 0) {
                break;
            }
            i++;
        }
        Image bmTile;
        // Every tile is taken to be the size of the first one.
        if ((bmTile = imageBank.getImage(GameData.statRows[frameIdx][0])) != null) {
            tileW = bmTile.getWidth();
            tileH = bmTile.getHeight();
        }
        int j;
        if (nat_v <= 0) {
            j = tileH - Renderer.height - (camera.pixelHeight - Renderer.height - camera.viewY);
        } else {
            // Lines the bottom of the strip up with the map bottom as the camera nears it. Tile
            // 240 high, screen 208, map 400, scrollY 100, rate 2: 240 - 208 - 46 = -14, clamped to
            // 0.
            j = tileH - Renderer.height - (camera.pixelHeight - Renderer.height - camera.viewY) / nat_v;
        }
        if (j <= 0) {
            fadeStep = 0;
        } else {
            fadeStep = j;
        }
        int startFrame = fadeTarget / tileW;
        int drawOffset = fadeTarget % tileW;
        int xd1 = 0;
        // Two extra tiles cover the partial tiles at both screen edges.
        int xd2 = Renderer.width / tileW + 2;
        for (int t = 0; t < xd2; ++t, xd1 += tileW) {
            Image bmTile2 = imageBank.getImage(GameData.statRows[frameIdx][(t + startFrame) % i]);
            graphics.drawRegion(bmTile2, 0, fadeStep, tileW, Renderer.height, xd1 - drawOffset, -8);
        }
    }

    private static void drawSprite(int current, int max, int base, int cap, int x, int y, int color) {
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
        // Same layout as drawSprite, but fixed to two gold tones.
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
updateIntro2();
}

private void renderGame() {
int offsetX = 0;
int offsetY = 0;
if (showHint) {
if (partyTimer != 0 && partyTimer != 30) {
// When delayTicks is exactly 30, nothing is drawn and player.state is reset to 0.
if (delayTicks != 30) {
// Below 18 ticks nothing is drawn. When blinkTimer is 0 or 30 the whole screen is painted black.
if (delayTicks >= 18) {
if (menuVisible) {
offsetX = 0 + 隨機值(5);
offsetY = 0 + 隨機值(5);
}
if (shakeY > 0) {
shakeY--;
graphics.fillArea(0, 0, Renderer.width, Renderer.height, Renderer.rgb(0, 0, 0));
if (shakePower > 0) {
Image image = imageBank.getImage(297);
graphics.drawImage(image, (Renderer.width - image.getWidth()) / 2, (Renderer.height - image.getHeight()) / 2);
}
drawWorld(offsetX, offsetY);
drawObjects(offsetX, offsetY);
if (shakePower > 0) {
int stripeStart = 0;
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
graphics.drawImage(image, stripe * 91 + shakeX % 91 - 91, bannerY);
graphics.drawImage(image, stripe * 91 + shakeX % 91 - 91, bannerY + 1 * 11);
graphics.drawImage(image, stripe * 91 + shakeX % 91 - 91, bannerY + 2 * 11);
graphics.drawImage(image, stripe * 91 + shakeX % 91 - 91, bannerY + 3 * 11);
graphics.drawRegion(image, 0, 0, 91, 2, stripe * 91 + shakeX % 91 - 91, bannerY + 4 * 11);
}
image = imageBank.getImage(299);
graphics.drawImage(image, shakeTimer, bannerY);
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
// Draw order is back to front: parallax tiles, camera layer, animA layer, sprites, objects, then
// effects.
drawAnimatedTiles(offsetX, offsetY);
if (levelUpTimer > 0) {
if ((frameTimer & 16) != 0) {
camera.paint(graphics.gfx, offsetX, offsetY, true);
} else {
camera.paint(graphics.gfx, offsetX, offsetY, false);
}
}
if (starCount > 0) {
animA.paint(graphics.gfx, offsetX, offsetY, false);
}
drawWorld(offsetX, offsetY);
drawObjects(offsetX, offsetY);
drawStageEffects();
// Debug overlay: collision boxes, blocked areas and solid tiles.
if (GameData.flag) {
if (GameData.header[3] == 1) {
for (int boxIndex = waveCount - 1; boxIndex >= 0; boxIndex--) {
int[] box = waveTable[boxIndex];
graphics.drawBox(box[0] - camera.viewX, box[1] - camera.viewY, box[2] - camera.viewX, box[3] - camera.viewY, 65280);
}
for (int blockIndex = 0; blockIndex < pickupCount; blockIndex++) {
graphics.drawBox(pickupIds[blockIndex] - camera.viewX, pickupY[blockIndex] - camera.viewY, pickupX[blockIndex] - camera.viewX, pickupTimers[blockIndex] - camera.viewY, 255);
}
}
if (GameData.header[3] == 1) {
int layerColumns;
int layerRows;
int firstColumn;
int firstRow;
int lastColumn;
int lastRow;
if (starCount > 0) {
layerColumns = animA.columns;
layerRows = animA.rows;
firstColumn = animA.viewX >> 5;
firstRow = animA.viewY >> 5;
if ((lastColumn = firstColumn + AnimTable.visibleColumns) >= layerColumns) {
lastColumn = layerColumns;
}
if ((lastRow = firstRow + AnimTable.visibleRows) >= layerRows) {
lastRow = layerRows;
}
offsetX -= animA.viewX & 15;
offsetY -= animA.viewY & 15;
graphics.gfx.setClip(animA.x, animA.y, animA.width, animA.height);
int drawY = offsetY;
// Scroll >> 5 counts 32-pixel blocks of two 16-pixel cells each, hence the doubling; eight cells
// past the last block are also outlined.
for (int row = firstRow * 2; row < lastRow * 2 + 8; row++, drawY += 16) {
int drawX = offsetX;
for (int column = firstColumn * 2; column < lastColumn * 2 + 8; column++, drawX += 16) {
if (animA.tileAt(column, row) > 0) {
graphics.gfx.setColor(255, 0, 0);
graphics.gfx.drawRect(drawX, drawY, 16, 16);
}
}
}
if (animA.columnFlags != null) {
for (int mark = 0; mark < animA.columnFlags.length; mark++) {
if (animA.columnFlags[mark] != 0) {
int markX = (mark << 4) - camera.viewX;
graphics.gfx.setColor(0, 255, 0);
graphics.gfx.drawRect(markX, 0, 16, animA.height);
}
}
}
}
if (levelUpTimer > 0) {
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
if (camera.tileAt(column, row) > 0) {
graphics.gfx.setColor(255, 0, 0);
graphics.gfx.drawRect(drawX, drawY, 16, 16);
}
}
}
if (camera.columnFlags != null) {
for (int mark = 0; mark < camera.columnFlags.length; mark++) {
if (camera.columnFlags[mark] != 0) {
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
int[] is = {0, 0};
int textWidth = 0;
int tagStart = 0;
int nextTag = 0;
do {
tagStart = GameData.description.indexOf("%C", tagStart);
// Text without a tag is drawn with 16777215 and 0.
is[0] = 16777215;
is[1] = 0;
String string;
if (tagStart >= 0) {
// Each tag takes four characters, so the next search starts past them and they are cut off before
// drawing.
if ((nextTag = GameData.description.indexOf("%C", tagStart + 4)) >= 0) {
string = GameData.description.substring(tagStart, nextTag);
} else {
string = GameData.description.substring(tagStart, GameData.description.length());
}
is = parseTagColors(string);
string = string.substring(4, string.length());
} else {
string = GameData.description;
}
graphics.drawString(string, tipTimer + textWidth, 0, is[0], is[1]);
textWidth += graphics.stringWidth(string);
if (tagStart < 0 || nextTag < 0) {
break;
}
tagStart += 4;
} while (true);
// Moves 2 pixels left per call and restarts at the right edge once the whole text has left the
// screen.
tipTimer -= 2;
if (tipTimer + textWidth < 0) {
tipTimer = Renderer.width;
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
int[] is = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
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
is[count] = n % 10;
if ((mode & 4) != 0) {
is[count] += 10;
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
graphics.drawFrame(image, is[k], charW, charH, x, y);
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
graphics.drawFrame(image, is[k], charW, charH, x + column * charW, y);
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
int[] is = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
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
is[count] = n % 10;
if ((mode & 4) != 0) {
is[count] += 10;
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
graphics.drawFrame(image, is[k], charW, charH, x, y);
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
graphics.drawFrame(image, is[k], charW, charH, x + column * charW, y);
column++;
}
}
}
}
}
