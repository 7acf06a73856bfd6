package GaldeZo;

import javax.microedition.lcdui.Image;

import nokia20.Renderer;

/**
 * Splash sequence, advanced once per draw call. Phase 0 sets up the falling strip and 1 plays it.
 * Phases 2-3 split the picture and slide the halves off. Phase 4 runs the closing curtain and then
 * sets bit 1 of flags.
 */
final class SplashScreen {

    static int phase;
    static int splitX;
    static int gridHeight;
    public static Transition effect;
    static RollingStrip strip;
    static int cellHeight;
    static int cellWidth;
    public static int flags;
    static int counter;
    static int[] slideX;

    public static void reset() {
        counter = 0;
        phase = 0;
        flags = 0;
    }

    public static void draw(Renderer gfx, SpriteImageCache store) {
        // Smaller screens get a shorter grid band, e.g. 128 - 68 = 60, and smaller strip cells.
        if (Renderer.width <= 128) {
            splitX = 35;
            cellWidth = 4;
            cellHeight = 3;
            gridHeight = Renderer.width - 68;
        }
        gfx.fillArea(0, 0, Renderer.screenWidth, Renderer.screenHeight, 0);
        int color = 2500134;
        // The grid band is centred vertically: top is (height - gridHeight) / 2.
        int top = Renderer.height - gridHeight >> 1;
        int count = Renderer.width / 5;
        int bottom = top + gridHeight;
        // background grid with a 5 pixel pitch
        for (int col = count; col >= 0; col--) {
            // x = col * 5.
            int x = (col << 2) + col;
            gfx.drawLine(x, top, x, bottom, color);
        }
        for (int row = gridHeight / 5; row >= 0; row--) {
            int y = top + ((row << 2) + row);
            gfx.drawLine(0, y, Renderer.width, y, color);
        }
        effect.draw(gfx);
        Image image = store.getImage(1);
        switch (phase) {
            case 0:
                // cellWidth and cellHeight are the strip's cell size. Pieces start at
                // y = -cellHeight * 8 and fall 18 to 27 pixels per step, after a delay of 1 to 5
                // frames.
                strip.init(store, cellWidth, cellHeight, Renderer.width - image.getWidth() >> 1, Renderer.height - image.getHeight() >> 1, -cellHeight << 3, 1, 18, 28, 6);
                phase = 1;
                return;
            case 2:
                // Case 2 falls through to case 3, so the halves start moving on the same frame.
                if (counter == 5) {
                    phase = 3;
                    strip = null;
                }
            case 3:
                // Each half moves 24 pixels per frame until the left one is fully past the left
                // edge and the right one is past the canvas width.
                if (slideX[0] < -image.getWidth() && slideX[1] > Renderer.screenWidth) {
                    phase = 4;
                    effect.setMode(8);
                } else {
                    slideX[0] -= 24;
                    slideX[1] += 24;
                }
                // The split is at column gap: the left half is gap pixels wide and the right half
                // starts at gap.
                gfx.drawRegion(image, 0, 0, splitX, image.getHeight(), slideX[0], Renderer.height - image.getHeight() >> 1);
                gfx.drawRegion(image, splitX, 0, image.getWidth() - splitX, image.getHeight(), slideX[1], Renderer.height - image.getHeight() >> 1);
                return;
            case 4:
                if (effect.update()) {
                    flags |= 1;
                    phase = 5;
                }
                break;
            case 1:
                if (strip.drawStrip(gfx, store) == 0) {
                    phase = 2;
                    counter = 0;
                    slideX = new int[2];
                    slideX[0] = Renderer.width - image.getWidth() >> 1;
                    // This keeps the right half where it sat in the whole picture.
                    slideX[1] = slideX[0] + splitX;
                }
                break;
        }
    }

    static {
        cellHeight = 5;
        splitX = 58;
        gridHeight = 100;
        int[] values = {50, 57, 53, 57, 57, 49, 49, 49};
        effect = new Transition();
        strip = new RollingStrip();
        cellWidth = 5;
        flags = 0;
    }
}
