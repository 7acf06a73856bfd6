/*
 * Runs full-screen transition effects chosen by a mode number. setup stores the Renderer and
 * SpriteImageCache in static fields and leaves the mode idle. setMode then configures an effect;
 * each frame update advances it and returns true once done, and render draws it. Modes 1 to 4 grow
 * or shrink a grid of black squares, 5 to 8 animate bars through draw's state machine, 12 and 13
 * step an image over the grid, and 14 and 15 sweep a ragged black edge across the screen. The
 * grid, image and sweep modes then free their arrays and settle in mode 10, which draws nothing,
 * or 11, which fills the screen black.
 */
package GaldeZo;

import java.util.Random;

import javax.microedition.lcdui.Image;

import nokia20.Renderer;

final class Transition {

    static Random rng = new Random();
    public int fillColor;
    public int maxOffset;
    public int fullHeight;
    public int originY;
    public int state;
    public int spacing;
    public int cellSize;
    public int speed;
    int increment;
    public int originX;
    int tileSize;
    int[][] tiles;
    public int offset;
    /**
     * Bit 1 adds the bar edge lines, bit 2 marks a finished bar animation, and bit 4 freezes
     * offset in draw.
     */
    int flags;
    int bottom;
    int lineColor;
    int cols, rows;
    public int regionWidth;
    int activeCount;
    static SpriteImageCache host;
    int mode;
    int[] counts;
    static Renderer canvas;
    int[] tileOffsets;

    Transition() {
        tileSize = 32;
        increment = 8;
    }

    final void setup(Renderer gfx, SpriteImageCache store) {
        canvas = gfx;
        host = store;
        mode = 11;
        mode = 10;
    }

    private void resetState() {
        originX = 0;
        originY = 0;
        cellSize = 22;
        spacing = 2;
        speed = 2;
        state = 0;
        offset = 0;
        increment = 8;
    }

    /**
     * Advances the bar state machine by one step and then draws the shape for the new state.
     * States 1 and 3 rewind the offset to 0 and states 7, 10 and 12 start it at fullHeight.
     * Growing states stop at maxOffset and shrinking states at 0, then set the finished bit and
     * move to a resting state.
     */
    final void draw(Renderer gfx) {
        int count = 0;
        if (state < 5) {
            // The strip states divide by cellSize, so an unset size or idle state 0 draws nothing.
            if (state == 0 || cellSize == 0) {
                return;
            }
            count = regionWidth / cellSize + 1;
        }
        switch (state) {
            case 1:
            case 3:
                offset = 0;
                state++;
                break;
            case 2:
                if ((flags & 4) != 0) {
                    break;
                }
                offset += speed;
                if (offset > maxOffset) {
                    offset = maxOffset;
                    state = 15;
                    setFinished();
                }
                break;
            case 4:
                if ((flags & 4) != 0) {
                    break;
                }
                offset += speed;
                if (offset > maxOffset) {
                    offset = maxOffset;
                    state = 0;
                    setFinished();
                }
                break;
            case 6:
                if ((flags & 4) != 0) {
                    break;
                }
                offset += speed;
                if (offset > maxOffset) {
                    offset = maxOffset;
                    state = 9;
                    setFinished();
                }
                break;
            case 7:
            case 10:
            case 12:
                offset = fullHeight;
                state++;
                break;
            case 8:
            case 13:
                if ((flags & 4) != 0) {
                    break;
                }
                offset -= speed;
                if (offset < 0) {
                    offset = 0;
                    state = 0;
                    setFinished();
                }
                break;
            case 11:
                if ((flags & 4) != 0) {
                    break;
                }
                offset += speed;
                if (offset > maxOffset) {
                    offset = maxOffset;
                    state = 14;
                    setFinished();
                }
                break;
        }
        switch (state) {
            case 2:
            case 15:
                for (int i = 0; i < count; i++) {
                    int x = cellSize * i;
                    int w;
                    // Example: cellSize 32, spacing 10, offset 12 gives strip 0 a width of 10 + 12
                    // = 22 and strip 1 a width of 10 - 10 + 12 = 12, each capped at cellSize.
                    int width = (w = cellSize / 3 - i * spacing + offset) < cellSize ? w : cellSize;
                    gfx.fillRect(originX + x, originY, width, fullHeight, fillColor);
                }
                return;
            case 4:
                for (int i = 0; i < count; i++) {
                    // The strips shrink from the left as offset grows. Example: cellSize 32,
                    // spacing 10, offset 20 puts strip 1 at x = 32 - 10 + 20 = 42 with width 32 +
                    // 10 - 20 = 22.
                    int x = cellSize * i - i * spacing + offset;
                    int w;
                    int width = (w = cellSize + i * spacing - offset) > 0 ? w : 0;
                    gfx.fillRect(originX + x, originY, width, fullHeight, fillColor);
                }
                return;
            case 6:
            case 8:
            case 9:
                // One band grows down from the top and one grows up from bottom, each offset
                // pixels tall.
                gfx.fillRect(originX, originY, regionWidth, offset, fillColor);
                if ((flags & 1) != 0) {
                    gfx.drawLine(originX, originY + offset - 3, originX + regionWidth, originY + offset - 3, lineColor);
                }
                gfx.fillRect(originX, bottom - offset, regionWidth, offset, fillColor);
                if ((flags & 1) != 0) {
                    gfx.drawLine(originX, bottom - offset + 3, regionWidth, bottom - offset + 3, lineColor);
                    return;
                }
                break;
            case 11:
            case 13:
            case 14:
                // The band is centred on bottom / 2: its top edge is (bottom - offset) / 2.
                gfx.fillRect(originX, bottom - offset >> 1, regionWidth, offset, fillColor);
                break;
        }
    }

    /**
     * Example: width 128, size 32, spacing 10 gives maxOffset (4 - 1) * 22 = 66. spacing is first
     * clamped to size so the factor is never negative.
     */
    private void configure(int originX, int originY, int regionWidth,
            int fullHeight, int size, int state, int speed, int spacing, int fillColor) {
        flags = 0;
        if (spacing > size) {
            spacing = size;
        }
        maxOffset = (regionWidth / size - 1) * (size - spacing);
        cellSize = size;
        applyConfig(originX, originY, regionWidth, fullHeight, state, speed, spacing,
                maxOffset, fillColor, 0, 0, 0, 0);
    }

    /**
     * Copies every bar setting onto the fields, and the state set here is where draw begins.
     */
    private void applyConfig(int originX, int originY, int regionWidth,
            int fullHeight, int state, int speed, int spacing, int maxOffset, int fillColor, int flags, int lineColor, int extra, int bottom) {
        this.fillColor = fillColor;
        this.state = state;
        this.maxOffset = maxOffset;
        this.regionWidth = regionWidth;
        this.fullHeight = fullHeight;
        this.speed = speed;
        this.originX = originX;
        this.originY = originY;
        this.spacing = spacing;
        this.flags = flags;
        this.lineColor = lineColor;
        this.bottom = bottom;
    }

    /**
     * Every mode first resets the bar fields and sets activeCount to 1. Modes 5 to 8 configure
     * bars and return, and modes 14 and 15 set up the sweep and return. All other modes, including
     * 12 and 13 after picking their starting step, build the tile grid below.
     */
    final void setMode(int mode) {
        this.mode = mode;
        activeCount = 1;
        resetState();
        switch (this.mode) {
            case 5:
                configure(0, 0, Renderer.width, Renderer.height, tileSize, 3, 6, tileSize / 3, 0);
                return;
            case 6:
                configure(0, 0, Renderer.width, Renderer.height, tileSize, 1, 6, tileSize / 3, 0);
                return;
            case 7:
                // Starts at state 7, so the bars begin at (height / 2) + 3 each and shrink to 0,
                // opening the screen.
                applyConfig(0, 0, Renderer.width, (Renderer.height >> 1) + 3, 7, 24, 0, 0, 0, 1, 16777215, Renderer.width, Renderer.height);
                return;
            case 8:
                // Starts at state 6 with offset 0. Example: height 160 gives maxOffset 83, and at
                // speed 24 the bars reach it on the fourth draw.
                applyConfig(0, 0, Renderer.width, Renderer.height, 6, 24, 0, (Renderer.height >> 1) + 3, 0, 1, 16777215, Renderer.width, Renderer.height);
                return;
            case 12:
            case 13:
                if (this.mode == 12) {
                    activeCount = 4;
                    break;
                }
                activeCount = 0;
                break;
            case 14:
            case 15:
                activeCount = 0;
                // One random shift from 0 to 19 per screen row makes the sweep edge ragged.
                // increment 24 is the sweep step per update.
                counts = new int[Renderer.height];
                for (int i = 0; i < Renderer.height; i++) {
                    counts[i] = (rng.nextInt() & 0x7fffffff) % 20;
                }
                increment = 24;
                return;
        }
        // Both counts round up, so a partly covered edge cell still gets a tile.
        cols = Renderer.width / tileSize;
        if (Renderer.width % tileSize > 0) {
            cols++;
        }
        rows = Renderer.height / tileSize;
        if (Renderer.height % tileSize > 0) {
            rows++;
        }
        // Ten slots per array; tileOffsets holds i * tileSize and serves as both the x and the y
        // offset in render.
        counts = new int[10];
        tiles = new int[10][cols];
        tileOffsets = new int[10];
        for (int i = 0; i < 10; i++) {
            counts[i] = 1;
            tileOffsets[i] = i * tileSize;
            for (int j = 0; j < cols; j++) {
                tiles[i][j] = 0;
            }
        }
    }

    final boolean update() {
        switch (mode) {
            case 1:
            case 2:
                // Each active row grows its first counts[i] tiles by increment, capped at
                // tileSize. When the row's newest tile reaches half size it extends by one column,
                // and its first extension also activates the next row. Example: tileSize 32 and
                // increment 8 start the neighbour after 2 updates.
                for (int i = 0; i < activeCount; i++) {
                    for (int j = 0; j < counts[i]; j++) {
                        tiles[i][j] += increment;
                        if (tiles[i][j] > tileSize) {
                            tiles[i][j] = tileSize;
                        }
                    }
                    if (tiles[i][counts[i] - 1] >= tileSize / 2 && counts[i] < cols) {
                        if (counts[i] == 1) {
                            activeCount++;
                            if (activeCount >= rows) {
                                activeCount = rows;
                            }
                        }
                        counts[i]++;
                    }
                }
                break;
            case 3:
            case 4:
                for (int i = 0; i < rows; i++) {
                    for (int j = 0; j < cols; j++) {
                        tiles[i][j] += increment;
                    }
                }
                break;
            case 11:
                return true;
            case 10:
                return true;
            case 7:
            case 6:
            case 8:
            case 5:
                // Finished only after draw has hit the end of its animation and set bit 2.
                if (isFinished()) {
                    release();
                    return true;
                }
                return false;
            case 14:
                // Each update moves the edge 24 pixels, and render adds 3 more per frame. Once the
                // edge passes width + 30, mode 14 ends idle and mode 15 ends fully black.
                activeCount += increment;
                if (activeCount > Renderer.width + 30) {
                    release();
                    mode = 10;
                    return true;
                }
                break;
            case 13:
                activeCount++;
                if (activeCount > 4) {
                    release();
                    mode = 11;
                    return true;
                }
                return false;
            case 12:
                // Steps activeCount from 4 down past 0, while mode 13 steps it from 0 up past 4.
                activeCount--;
                if (activeCount < 0) {
                    release();
                    mode = 10;
                    return true;
                }
                return false;
            case 15:
                activeCount += increment;
                if (activeCount > Renderer.width + 30) {
                    release();
                    mode = 11;
                    return true;
                }
                break;
        }
        return false;
    }

    private void release() {
        counts = null;
        tiles = null;
        tileOffsets = null;
        System.gc();
    }

    final void render() {
        // Each row gets its own black span starting counts[i] pixels left of activeCount,
        // re-randomised every frame so the edge flickers.
        if (mode == 14) {
            activeCount += 3;
            canvas.fillArea(activeCount, 0, Renderer.width, Renderer.height, 0);
            for (int i = 0; i < Renderer.height; i++) {
                counts[i] = (rng.nextInt() & 0x7fffffff) % 20;
                canvas.fillArea(activeCount - counts[i], i, Renderer.width, i + 1, 0);
            }
            return;
        } else if (mode == 15) {
            activeCount += 3;
            canvas.fillArea(0, 0, activeCount, Renderer.height, 0);
            for (int i = 0; i < Renderer.height; i++) {
                counts[i] = (rng.nextInt() & 0x7fffffff) % 20;
                canvas.fillArea(activeCount, i, activeCount + counts[i], i + 1, 0);
            }
            return;
        } else if (mode == 12 || mode == 13) {
            // Draws image 2 in every grid cell at 32 by 32, passing activeCount, which update
            // steps between 0 and 4.
            Image image = host.getImage(2);
            for (int i = cols - 1; i >= 0; i--) {
                for (int j = rows - 1; j >= 0; j--) {
                    canvas.drawFrame(image, activeCount, 32, 32, tileOffsets[i], tileOffsets[j]);
                }
            }
            return;
        } else if (mode >= 5 && mode <= 8) {
            draw(canvas);
            return;
        } else if (mode == 11) {
            canvas.fillArea(0, 0, Renderer.width, Renderer.height, 0);
            return;
        } else if (counts == null || mode == 10) {
            return;
        }
        for (int i = 0; i < rows; i++) {
            int y = tileOffsets[i];
            for (int j = 0; j < cols; j++) {
                int x = tileOffsets[j];
                int size = 0;
                if (mode == 2 || mode == 4) {
                    size = tiles[i][j];
                } else if (mode == 1 || mode == 3) {
                    size = tileSize - tiles[i][j];
                }
                // Centres each square in its cell. Example: size 16 in a 32 pixel cell gives an
                // inset of 8.
                int inset = tileSize - size >> 1;
                canvas.fillArea(x + inset, y + inset, x + inset + size, y + inset + size, 0);
            }
        }
        // The bottom-right tile finishes last. Growing modes 2 and 4 then stay fully black as mode
        // 11, and shrinking modes 1 and 3 go idle as mode 10.
        if (tiles[rows - 1][cols - 1] >= tileSize) {
            if (mode == 2 || mode == 4) {
                mode = 11;
            } else {
                mode = 10;
            }
            release();
        }
    }

    private boolean isFinished() {
        if ((flags & 2) != 0) {
            return true;
        }
        return false;
    }

    private void setFinished() {
        flags |= 2;
    }
}
