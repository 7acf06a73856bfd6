package GaldeZo;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import nokia20.ResourceLoader;

/**
 * One map layer of a stage with its own view of it (the canvas's frontLayer and camera): the tiles it
 * draws, the cells actors collide with, the pictures standing on it, the bounds the view and the
 * hero are kept in, and the markers that start enemy waves.
 *
 * A layer is made of columns x rows tiles; a tile is 2 x 2 cells, and a cell is cellWidth x
 * cellHeight pixels (16 x 16 is what the canvas expects). Each cell holds a value: above 0 it
 * blocks (valueAt, cellAt). Tiles are frames of the layer's tile image, numbered from 1 left to
 * right and then down; 0 draws nothing.
 *
 * The layers are read from /layers.dat (little-endian): the int at 4 * id is the offset of layer
 * id (0 = none). A layer is
 *   short cellWidth, short cellHeight, short columns, short rows, short tile image id,
 *   columns * rows bytes: the tile of each tile (unsigned, row by row),
 *   (2 * columns) * (2 * rows) bytes: the value of each cell (row by row),
 *   unsigned byte N, then N pictures of short image id, short x, short y.
 * A picture is a map image (id from firstImageId up to 999) standing with its bottom centre at
 * (x, y); the canvas sorts it by y and draws it with the actors (sprites). The tile image and the
 * pictures are loaded through loadImage, so they follow setImageVariant.
 */
final class AnimTable {
    // Images from this id up to 999 are map images, drawn whole; they are SpriteImageCache's pak
    // images (/pak/imgN.bin).
    static int firstImageId = 384;
    // the most tiles a view shows across and down (set by setView)
    static int visibleColumns;
    static int visibleRows;

    private static ResourceLoader loader;
    private static SpriteImageCache images;
    private static int variant;

    // the view's place on the screen
    int x;
    int y;
    int width;
    int height;
    // the world position shown at the view's top left
    int viewX;
    int viewY;
    // the view and the hero stay inside these (world pixels, inclusive)
    int left;
    int top;
    int right;
    int bottom;
    // the layer's extent in world pixels
    int mapX;
    int mapY;
    int mapWidth;
    int pixelHeight;
    int cellWidth = 16;
    int cellHeight = 16;
    int columns;
    int rows;
    // per column of cells: the wave marker there (0 none); its direction is kept alongside
    byte[] markerValues;
    Sprite[] sprites;
    int spriteCount;

    private byte[] tiles;
    private byte[] cells;
    private byte[] layerCells;
    private byte[] markerDirections;
    private int cellColumns;
    private int cellRows;
    private Image tileImage;

    /**
     * Takes the loader and the image cache, which every layer shares; the layer is empty until
     * load. The game data are not needed.
     */
    final void init(ResourceLoader loader, SpriteImageCache images, GameData gameData) {
        AnimTable.loader = loader;
        AnimTable.images = images;
        reset();
    }

    /**
     * Chooses which version of the map images the next loads take: 0 the images as numbered, 1
     * the image after each (the canvas asks for 1 on maps with flag 64).
     */
    static void setImageVariant(int version) {
        variant = version;
    }

    /**
     * A map image: with mode 0 image id itself, otherwise the version setImageVariant chose.
     */
    static Image loadImage(int mode, int id) {
        if (images == null || id <= 0) {
            return null;
        }
        if (mode != 0) {
            id += variant;
        }
        return images.getImage(id);
    }

    /**
     * Loads layer id of /layers.dat; a missing or short layer leaves the layer empty. The view
     * goes to the layer's top left and the bounds to the whole layer.
     */
    final void load(int id) {
        reset();
        byte[] data = loader.loadBytes("/layers.dat");
        if (data == null || id <= 0 || id * 4 + 4 > data.length) {
            return;
        }
        int pos = ResourceLoader.readInt(data, id * 4);
        if (pos <= 0 || pos + 10 > data.length) {
            return;
        }
        int cellW = ResourceLoader.readShort(data, pos);
        int cellH = ResourceLoader.readShort(data, pos + 2);
        int cols = ResourceLoader.readShort(data, pos + 4);
        int rowCount = ResourceLoader.readShort(data, pos + 6);
        int tileImageId = ResourceLoader.readShort(data, pos + 8);
        pos += 10;
        int tileCount = cols * rowCount;
        int cellCount = tileCount * 4;
        if (cellW <= 0 || cellH <= 0 || cols <= 0 || rowCount <= 0 || pos + tileCount + cellCount >= data.length) {
            return;
        }
        int pictures = ResourceLoader.unsignedByte(data[pos + tileCount + cellCount]);
        if (pos + tileCount + cellCount + 1 + pictures * 6 > data.length) {
            return;
        }
        cellWidth = cellW;
        cellHeight = cellH;
        columns = cols;
        rows = rowCount;
        cellColumns = cols * 2;
        cellRows = rowCount * 2;
        tiles = new byte[tileCount];
        System.arraycopy(data, pos, tiles, 0, tileCount);
        pos += tileCount;
        layerCells = new byte[cellCount];
        System.arraycopy(data, pos, layerCells, 0, cellCount);
        cells = new byte[cellCount];
        System.arraycopy(layerCells, 0, cells, 0, cellCount);
        pos += cellCount + 1;
        sprites = new Sprite[pictures];
        for (int i = 0; i < pictures; i++, pos += 6) {
            Sprite picture = new Sprite();
            picture.imageId = ResourceLoader.readShort(data, pos);
            picture.x = ResourceLoader.readShort(data, pos + 2);
            picture.y = ResourceLoader.readShort(data, pos + 4);
            Image image = loadImage(1, picture.imageId);
            if (image != null) {
                picture.width = image.getWidth();
                picture.height = image.getHeight();
                picture.offsetX = -(picture.width >> 1);
                picture.offsetY = -picture.height;
            }
            sprites[i] = picture;
        }
        spriteCount = pictures;
        tileImage = loadImage(1, tileImageId);
        markerValues = new byte[cellColumns];
        markerDirections = new byte[cellColumns];
        mapWidth = cellColumns * cellWidth;
        pixelHeight = cellRows * cellHeight;
        start();
    }

    /**
     * Empties the layer and drops what it loaded.
     */
    final void reset() {
        tiles = null;
        cells = null;
        layerCells = null;
        markerValues = null;
        markerDirections = null;
        sprites = null;
        spriteCount = 0;
        tileImage = null;
        columns = 0;
        rows = 0;
        cellColumns = 0;
        cellRows = 0;
        mapX = 0;
        mapY = 0;
        mapWidth = 0;
        pixelHeight = 0;
        viewX = 0;
        viewY = 0;
        left = 0;
        top = 0;
        right = 0;
        bottom = 0;
    }

    /**
     * Opens the bounds to the whole layer again, e.g. when the scene that held the screen ends.
     */
    final void start() {
        setBounds(mapX, mapY, mapWidth, pixelHeight);
    }

    /**
     * Puts back the cells of the layer as loaded, undoing setCell (a talk script's changes last
     * until the script ends).
     */
    final void refresh() {
        if (layerCells != null) {
            System.arraycopy(layerCells, 0, cells, 0, cells.length);
        }
    }

    final void setBounds(int x1, int y1, int x2, int y2) {
        left = x1;
        top = y1;
        right = x2;
        bottom = y2;
    }

    /**
     * Places the view on the screen: top left (x, y), w x h pixels.
     */
    final void setView(int x, int y, int w, int h) {
        this.x = x;
        this.y = y;
        width = w;
        height = h;
        visibleColumns = w / (cellWidth << 1) + 1;
        visibleRows = h / (cellHeight << 1) + 1;
    }

    /**
     * Centres the view on the world point (x, y) as far as the bounds let it.
     */
    final void scrollTo(int x, int y) {
        viewX = clamp(x - (width >> 1), left, right - width);
        viewY = clamp(y - (height >> 1), top, bottom - height);
    }

    private static int clamp(int value, int min, int max) {
        if (value > max) {
            value = max;
        }
        if (value < min) {
            value = min;
        }
        return value;
    }

    /**
     * The value of cell (column, row); 0 outside the layer.
     */
    final int cellAt(int column, int row) {
        if (cells == null || column < 0 || row < 0 || column >= cellColumns || row >= cellRows) {
            return 0;
        }
        return cells[row * cellColumns + column];
    }

    /**
     * The value of the cell under the world point (x, y); 0 outside the layer.
     */
    final int valueAt(int x, int y) {
        if (x < 0 || y < 0) {
            return 0;
        }
        return cellAt(x / cellWidth, y / cellHeight);
    }

    final void setCell(int column, int row, int value) {
        if (cells == null || column < 0 || row < 0 || column >= cellColumns || row >= cellRows) {
            return;
        }
        cells[row * cellColumns + column] = (byte) value;
    }

    /**
     * Sets the wave marker of the cell column under world x: value (0 removes it) and the
     * direction the wave locks the screen in (0 left, 1 right).
     */
    final void addMarker(int x, int value, int direction) {
        int column;
        if (markerValues == null || x < 0 || (column = x / cellWidth) >= markerValues.length) {
            return;
        }
        markerValues[column] = (byte) value;
        markerDirections[column] = (byte) direction;
    }

    /**
     * The wave marker under world x, 0 for none.
     */
    final int markerAt(int x) {
        int column;
        if (markerValues == null || x < 0 || (column = x / cellWidth) >= markerValues.length) {
            return 0;
        }
        return markerValues[column];
    }

    /**
     * The direction of the wave marker under world x.
     */
    final int markerDirectionAt(int x) {
        int column;
        if (markerDirections == null || x < 0 || (column = x / cellWidth) >= markerDirections.length) {
            return 0;
        }
        return markerDirections[column];
    }

    /**
     * Draws the tiles in the view, shifted by (offsetX, offsetY) (the canvas shakes the screen
     * with it). With repeat the layer repeats left and right of itself. g is in screen
     * coordinates; its clip is kept.
     */
    final void paint(Graphics g, int offsetX, int offsetY, boolean repeat) {
        if (tiles == null || tileImage == null) {
            return;
        }
        int tileW = cellWidth << 1;
        int tileH = cellHeight << 1;
        int perRow = tileImage.getWidth() / tileW;
        int frames = perRow * (tileImage.getHeight() / tileH);
        if (frames <= 0) {
            return;
        }
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipW = g.getClipWidth();
        int clipH = g.getClipHeight();
        g.setClip(x, y, width, height);
        // screen position of the world origin
        int originX = x + offsetX - viewX;
        int originY = y + offsetY - viewY;
        int firstColumn = floorDiv(viewX - offsetX, tileW);
        int lastColumn = floorDiv(viewX - offsetX + width - 1, tileW);
        int firstRow = Math.max(floorDiv(viewY - offsetY, tileH), 0);
        int lastRow = Math.min(floorDiv(viewY - offsetY + height - 1, tileH), rows - 1);
        for (int row = firstRow; row <= lastRow; row++) {
            for (int column = firstColumn; column <= lastColumn; column++) {
                int c = column;
                if (repeat) {
                    c = column - floorDiv(column, columns) * columns;
                } else if (c < 0 || c >= columns) {
                    continue;
                }
                int frame = ResourceLoader.unsignedByte(tiles[row * columns + c]) - 1;
                if (frame < 0 || frame >= frames) {
                    continue;
                }
                // transform 0: none
                g.drawRegion(tileImage, frame % perRow * tileW, frame / perRow * tileH, tileW, tileH, 0,
                        originX + column * tileW, originY + row * tileH, Graphics.TOP | Graphics.LEFT);
            }
        }
        g.setClip(clipX, clipY, clipW, clipH);
    }

    private static int floorDiv(int a, int b) {
        int q = a / b;
        if (a % b != 0 && a < 0) {
            q--;
        }
        return q;
    }
}
