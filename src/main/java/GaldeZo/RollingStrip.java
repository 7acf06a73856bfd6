/*
 * Builds a picture column by column from falling pieces: the image is cut into cellW by cellH
 * cells, and in each column one cell at a time drops from startY and lands on that column's stack,
 * bottom row first. init must run first, since it sizes the per-column arrays and draws the first
 * speeds and delays. Each drawStrip call advances and draws every column once and returns 0 only
 * after every column has landed all its rows. Speeds and delays are drawn from a table of 0 to 99
 * that is reshuffled after every 100 draws.
 */
package GaldeZo;

import java.util.Random;

import javax.microedition.lcdui.Image;

import nokia20.Renderer;

final class RollingStrip {

    int[] randomTable;
    int tableIndex;
    static Random rng = new Random();
    int[] pieceY;
    int maxSpeed;
    int imageW;
    int originX;
    int baseY;
    int startY;
    int[] speeds;
    int minSpeed;
    /**
     * -1 while a column still has rows to land and 0 once it is complete, so drawStrip can sum
     * them.
     */
    int[] pending;
    int[] delays;
    int rowCount;
    /**
     * Per column, the number of image rows already landed, from 0 to rowCount.
     */
    int[] rowIndex;
    int cellH;
    int imageIndex;
    int delayRange;
    int cellW;
    int imageH;
    int colCount;

    RollingStrip() {
        randomTable = new int[100];
    }

    /**
     * Fills 0 to count - 1, then swaps each position k with an index drawn from 0 to k - 1.
     */
    private static void shuffle(int[] values, int count) {
        for (int k = count - 1; k >= 0; k--) {
            values[k] = k;
        }
        for (int k = count - 1; k > 0; k--) {
            int j = (rng.nextInt() & 0x7fffffff) % k;
            // swap would zero an entry if both indices were equal, hence this check.
            if (k != j) {
                swap(values, k, j);
            }
        }
    }

    // swaps two entries without a temporary variable
    private static void swap(int[] values, int i, int j) {
        values[i] += values[j];
        values[j] = values[i] - values[j];
        values[i] -= values[j];
    }

    final void init(SpriteImageCache store, int cellW, int cellH, int originX, int baseY,
            int startY, int imageIndex, int minSpeed, int maxSpeed, int delayRange) {
        this.imageIndex = imageIndex;
        Image image = store.getImage(this.imageIndex);
        imageW = image.getWidth();
        imageH = image.getHeight();
        this.cellW = cellW;
        this.cellH = cellH;
        this.originX = originX;
        this.baseY = baseY;
        this.startY = startY;
        // Both counts round up. Example: imageH 23 with cellH 5 gives rowCount 5, and baseY moves
        // up by 25 - 23 = 2.
        rowCount = imageH / this.cellH + (imageH % this.cellH > 0 ? 1 : 0);
        colCount = imageW / this.cellW + (imageW % this.cellW > 0 ? 1 : 0);
        // A cut-short top row is taken from above the picture, so the stack starts that much
        // higher and the picture's top lands on baseY.
        this.baseY -= rowCount * this.cellH - imageH;
        rowIndex = new int[colCount];
        pieceY = new int[colCount];
        speeds = new int[colCount];
        pending = new int[colCount];
        delays = new int[colCount];
        this.maxSpeed = maxSpeed;
        this.minSpeed = minSpeed;
        this.delayRange = delayRange;
        initTable();
        for (int i = 0; i < colCount; i++) {
            speeds[i] = nextRandom(this.maxSpeed, this.minSpeed);
            if (this.delayRange > 0) {
                delays[i] = nextRandom(this.delayRange, 1);
            }
            pieceY[i] = this.startY;
            pending[i] = -1;
        }
    }

    /**
     * Maps the next table entry into min to max - 1. Example: max 28, min 18, entry 37 gives 37 %
     * 10 + 18 = 25, and an entry of 0 gives min.
     */
    private int nextRandom(int max, int min) {
        if (tableIndex < 0) {
            initTable();
        }
        int span = max - min;
        int value;
        if (randomTable[tableIndex] > 0) {
            value = randomTable[tableIndex] % span + min;
        } else {
            value = min;
        }
        tableIndex++;
        if (tableIndex == 100) {
            tableIndex = -1;
        }
        return value;
    }

    private void initTable() {
        tableIndex = 0;
        shuffle(randomTable, 100);
    }

    final int drawStrip(Renderer gfx, SpriteImageCache store) {
        Image image = store.getImage(imageIndex);
        for (int i = colCount - 1; i >= 0; i--) {
            int x = i * cellW;
            // dy is how far the top of the landed stack sits below baseY. It shrinks by cellH with
            // each landed row.
            int dy = cellH * (rowCount - rowIndex[i]);
            if (delays[i] > 0) {
                delays[i]--;
            } else {
                if (rowIndex[i] < rowCount) {
                    // The falling piece is the next row up from the image bottom, taken from y =
                    // imageH - cellH * (rowIndex + 1).
                    gfx.drawRegion(image, x, imageH - cellH * (rowIndex[i] + 1), cellW, cellH, originX + x, pieceY[i]);
                }
                // The piece keeps falling while its bottom after this step stays above the stack
                // top. Otherwise it lands, and a new piece respawns at startY with a fresh speed
                // and delay.
                if (pieceY[i] + cellH + speeds[i] < baseY + dy) {
                    pieceY[i] += speeds[i];
                } else {
                    if (rowIndex[i] < rowCount) {
                        rowIndex[i]++;
                        pieceY[i] = startY;
                        speeds[i] = nextRandom(maxSpeed, minSpeed);
                        delays[i] = nextRandom(delayRange, 1);
                    } else {
                        pending[i] = 0;
                    }
                    dy = cellH * (rowCount - rowIndex[i]);
                }
            }
            // Example: cellH 5, rowCount 5, rowIndex 2 draws the image's bottom 10 pixels at baseY
            // + 15, filling to baseY + 25.
            int drawH = cellH * rowIndex[i];
            gfx.drawRegion(image, x, imageH - drawH, cellW, drawH, originX + x, baseY + dy);
        }
        // The sum is minus the number of unfinished columns, so it reaches 0 only when all columns
        // are done.
        int total = 0;
        for (int i = 0; i < colCount; i++) {
            total += pending[i];
        }
        return total;
    }
}
