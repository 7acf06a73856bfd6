/*
 * Loads, caches and draws sprite frames and images that are stored in packed binary resources, and
 * can recolour them along the way. Images are looked up by index. Unfiltered ones live in
 * imageCache, and filtered ones live in imageSlots as up to three variants per index, each keyed
 * by its colour adjustment or alpha. Sprite frames read from .chr files are kept the same way in
 * frames and framesByLevel. Recolouring rewrites the PNG palette and its CRC before decoding,
 * following the bits of the shared static filterFlags, which loadFrame and loadImage set from
 * their mode argument before calling loadRecoloredImage. init must run before any load or draw so
 * that resourceLoader and graphics are set, and setColorAdjust and setColorMap must be called
 * before a filtered load because their values both drive the filter and form the variant key.
 */
package GaldeZo;

import javax.microedition.lcdui.Image;
import nokia20.Renderer;
import nokia20.ResourceLoader;

public final class SpriteImageCache {
    /**
     * Unfiltered decoded images by index, filled by getImage and by loadImage when its mode is 0.
     */
    static Image[] imageCache = new Image[2048];
    /**
     * Filtered variants per image index; each SpriteSet holds up to three images together with the
     * colour adjustment that was recorded when each was made.
     */
    static SpriteSet[] imageSlots = new SpriteSet[2048];

    /**
     * Loaded /imageN.bin blobs indexed by N, where N is (index >> 7) + 1, so slot 0 stays empty
     * and N runs 1..5 within this array.
     */
    static byte[][] imageBlobs = new byte[6][];
    /**
     * Loaded /pak/imgN.bin blobs indexed by N, where N is ((index - pakImageOffset) >> 7) + 1;
     * slot 0 stays empty.
     */
    static byte[][] packBlobs = new byte[8][];

    /**
     * Image indices at or above this value are looked up first in the pak blobs; sprite parts with
     * ids of 128 and above map to index pakImageOffset + id - 128.
     */
    public static int pakImageOffset = 384;

    /**
     * Unfiltered sprite data by frame number, parsed from /pak/<frame>.chr; frame numbers must be
     * 1..127.
     */
    static SpriteData[] frames = new SpriteData[128];
    /**
     * Filtered sprite data: framesByLevel[level][frame] holds up to three recoloured variants of
     * each frame.
     */
    static SpriteData[][] framesByLevel = new SpriteData[3][128];
    /**
     * Number of levels in use in framesByLevel for each frame, from 0 to 3.
     */
    static byte[] variantCounts = new byte[128];

    static ResourceLoader resourceLoader;
    static Renderer graphics;

    /**
     * Set by setup; init passes 2.
     */
    static int loadMode;

    /**
     * Flag 0x1 adds these values to grey levels and flag 0x4 treats them as percentages; both
     * filtered load paths also compare them to pick a cached variant.
     */
    static int redAdjust;
    static int greenAdjust;
    static int blueAdjust;

    /**
     * Palette mapping for flags 0x2 and 0x8; loadRecoloredImage reads the rows in a different
     * format for each flag.
     */
    static int[][] colorMap;
    /**
     * Built lazily on the first loadRecoloredImage call and kept afterwards.
     */
    static long[] crcTable = null;
    /**
     * Bits: 0x1 grayscale plus additive adjust, 0x2 palette-index map, 0x4 percentage scale, 0x8
     * colour-to-colour map, 0x10 alpha replacement. loadFrame and loadImage set it from their
     * mode, and loadRecoloredImage reads it.
     */
    static int filterFlags;
    /**
     * Reused by loadFrame to build .chr paths; the longest such path, /pak/127.chr, fits within
     * the 16 characters it clears.
     */
    static StringBuffer pathBuilder = new StringBuffer(16);

    static int[][] colorWeights;

    /**
     * Resets every cache, blob slot and frame, then rebuilds the grayscale weight table; no
     * resource is read here, because blobs are fetched on demand by the load methods.
     */
    private void setup(ResourceLoader loader, Renderer gfx, int mode) {
        resourceLoader = loader;
        graphics = gfx;
        loadMode = mode;
        int i;
        for (i = 0; i < imageCache.length; i++) {
            imageCache[i] = null;
            imageSlots[i] = null;
        }
        clearFrames();
        for (i = 0; i < imageBlobs.length; i++) {
            imageBlobs[i] = null;
        }
        for (i = 0; i < packBlobs.length; i++) {
            packBlobs[i] = null;
        }
        colorWeights = null;
        // per-channel luminance weights (blue, green, red) used for grayscale conversion
        colorWeights = new int[3][256];
        // Example: for i = 200 the three weights are 22, 118 and 60; pure white sums to 28 + 150 +
        // 76 = 254.
        for (i = 0; i < 256; i++) {
            colorWeights[0][i] = (i * 11) / 100;
            colorWeights[1][i] = (i * 59) / 100;
            colorWeights[2][i] = (i * 30) / 100;
        }
        // Requests collection of the dropped references and pauses 50 ms; an interrupt or other
        // exception is ignored.
        try {
            System.gc();
            Thread.sleep(50);
        } catch (Exception e) {
        }
    }

    public final void init(ResourceLoader loader, Renderer gfx) {
        setup(loader, gfx, 2);
    }

    /**
     * Covers every slot, including 0, through clearFrame.
     */
    final void clearFrames() {
        for (int i = 0; i < frames.length; i++) {
            clearFrame(i);
        }
    }

    /**
     * Clears both the unfiltered cache and every variant set, but the loaded blobs in imageBlobs
     * and packBlobs stay, so later loads do not fetch them again.
     */
    public final void clearImages() {
        for (int i = imageCache.length - 1; i >= 0; i--) {
            imageCache[i] = null;
            if (imageSlots[i] != null) {
                for (int j = 0; j < imageSlots[i].count; j++) {
                    imageSlots[i].images[j] = null;
                }
                imageSlots[i] = null;
            }
        }
    }

    /**
     * Drops the unfiltered frame and every stored variant of it. Resetting variantCounts makes the
     * next filtered load start at level 0 again. Negative indices are ignored.
     */
    static void clearFrame(int index) {
        if (index < 0) {
            return;
        }
        if (frames[index] != null) {
            frames[index].rectCount = 0;
            frames[index].rects = null;
            for (int i = 0; i < frames[index].frameCount; i++) {
                frames[index].frameParts[i] = null;
                frames[index].partXs[i] = null;
                frames[index].partYs[i] = null;
            }
            frames[index].frameCount = 0;
            frames[index].frameParts = null;
            frames[index].partXs = null;
            frames[index].partYs = null;
            frames[index].image = null;
            frames[index] = null;
        }
        SpriteData data;
        for (int i = 0; i < variantCounts[index]; i++) {
            if ((data = framesByLevel[i][index]) != null) {
                data.rectCount = 0;
                data.rects = null;
                for (int j = 0; j < data.frameCount; j++) {
                    data.frameParts[j] = null;
                    data.partXs[j] = null;
                    data.partYs[j] = null;
                }
                data.frameCount = 0;
                data.frameParts = null;
                data.partXs = null;
                data.partYs = null;
                data.image = null;
            }
        }
        variantCounts[index] = 0;
    }

    /**
     * Out-of-range indices are ignored, and the blob holding the image stays loaded.
     */
    public static void clearImage(int index) {
        if ((index < 0) || (index >= imageCache.length)) {
            return;
        }
        imageCache[index] = null;
        if (imageSlots[index] != null) {
            for (int i = 0; i < imageSlots[index].count; i++) {
                imageSlots[index].images[i] = null;
            }
            imageSlots[index] = null;
        }
    }

    /**
     * Decodes the image, then rebuilds it as an ARGB image in which every pixel with non-zero
     * alpha takes the given alpha; alpha should lie in 0..255 since it is shifted into the top
     * byte. Example: 0x80FF0000 with alpha 0x40 becomes 0x40FF0000, while 0x00123456 stays
     * unchanged.
     */
    private static Image toAlphaImage(byte[] data, int offset, int length, int alpha) {
        Image img = Image.createImage(data, offset, length);
        int w = img.getWidth();
        int h = img.getHeight();
        int[] colors = new int[w * h];
        img.getRGB(colors, 0, img.getWidth(), 0, 0, w, h);
        int alphaMask = alpha << 24;
        // 0xFF000000, the alpha byte of each pixel.
        int mask = -16777216;
        for (int i = colors.length - 1; i >= 0; i--) {
            int color;
            // only pixels that are not fully transparent get the new alpha
            if (((color = colors[i]) & mask) != 0) {
                colors[i] = (color & 0xFFFFFF | alphaMask);
            }
        }
        return Image.createRGBImage(colors, w, h, true);
    }

    /**
     * Changes data in place, so callers pass their own copy. It returns null for null or one-byte
     * input, when no palette tag is found, or when any step throws. The filters read the static
     * filterFlags, colorMap and adjust values at call time.
     */
    public static Image loadRecoloredImage(byte[] data, int offset, int length) {
        if ((data == null) || (data.length <= 1)) {
            return null;
        }
        if (crcTable == null) {
            buildCrcTable();
        }
        try {
            // locate the palette chunk, rewrite its colours in place and fix the chunk CRC
            int endIndex = 0;
            // The four bytes are the PNG palette chunk type. Integer.toHexString gives lowercase
            // hex without padding for non-negative bytes and an eight-digit string for negative
            // ones, so only these exact byte values match.
            String[] signature = {"50", "4c", "54", "45"};
            for (int i = offset; i < length; i++) {
                if ((Integer.toHexString(data[i]).equals(signature[0])) &&
                    (Integer.toHexString(data[(i + 1)]).equals(signature[1])) &&
                    (Integer.toHexString(data[(i + 2)]).equals(signature[2])) &&
                    (Integer.toHexString(data[(i + 3)]).equals(signature[3]))) {
                    endIndex = i;
                    break;
                }
            }
            // A position of 0 means no tag was found.
            if (endIndex == 0) {
                return null;
            }
            // The chunk length is the big-endian int just before the tag, and startIndex marks
            // where the chunk starts. Example: length bytes 00 00 00 30 give 48, so 16 colours are
            // read starting at startIndex + 8.
            int i = endIndex - 4;
            int startIndex = i;
            endIndex = ((0xFF000000 & data[i] << 24) & 0xFF000000 | (0xFF0000 & data[(i + 1)] << 16) & 0xFF0000 |
                    (0xFF00 & data[(i + 2)] << 8) & 0xFF00 | 0xFF & data[(i + 3)]);
            int nColors;
            int[] paletteColors = new int[nColors = endIndex / 3];
            i += 8;
            for (int j = 0; j < nColors; j++) {
                paletteColors[j] = ((0xFF & data[i]) << 16 | (0xFF & data[(i + 1)]) << 8 | 0xFF & data[(i + 2)]);
                i += 3;
                // Example for flag 0x1: colour (200,100,50) gives grey 60 + 59 + 5 = 124, and with
                // redAdjust 20 the red channel becomes 144; each channel is clamped to 0..255.
                if ((filterFlags & 0x1) != 0) {
                    int rgb;
                    int b = (rgb = paletteColors[j]) & 0xFF;
                    int gray = colorWeights[0][b] + colorWeights[1][((rgb & 0xFF00) >> 8)] +
                            colorWeights[2][((rgb & 0xFF0000) >> 16)];
                    int newRgb = gray << 16 | gray << 8 | gray;
                    int nr = ((newRgb & 0xFF0000) >> 16) + redAdjust;
                    if (nr >= 255) {
                        nr = 255;
                    }
                    if (nr <= 0) {
                        nr = 0;
                    }
                    int ng = ((newRgb & 0xFF00) >> 8) + greenAdjust;
                    if (ng >= 255) {
                        ng = 255;
                    }
                    if (ng <= 0) {
                        ng = 0;
                    }
                    int nb = (newRgb & 0xFF) + blueAdjust;
                    if (nb >= 255) {
                        nb = 255;
                    }
                    if (nb <= 0) {
                        nb = 0;
                    }
                    paletteColors[j] = (nr << 16 | ng << 8 | nb);
                }
            }
            int r;
            int g;
            int b;
            // When both 0x1 and 0x4 are set, 0x4 runs after 0x1, and 0x4 excludes 0x2 and 0x8.
            // Each channel is scaled by its adjust as a percentage and capped at 250, with no
            // lower clamp. Example: red 200 with redAdjust 150 gives 300, which is capped to 250.
            if ((filterFlags & 0x4) != 0) {
                for (int j = 0; j < paletteColors.length; j++) {
                    int rgb = paletteColors[j];
                    b = rgb & 0xFF;
                    g = (rgb & 0xFF00) >> 8;
                    r = (rgb & 0xFF0000) >> 16;
                    r *= redAdjust;
                    r /= 100;
                    g *= greenAdjust;
                    g /= 100;
                    b *= blueAdjust;
                    b /= 100;
                    if (r > 250) {
                        r = 250;
                    }
                    if (g > 250) {
                        g = 250;
                    }
                    if (b > 250) {
                        b = 250;
                    }
                    paletteColors[j] = (r << 16 | g << 8 | b);
                }
            } else if ((filterFlags & 0x2) != 0) {
                // Flag 0x2 rows are {paletteIndex, r, g, b}; a first row with a negative index
                // turns the map off.
                if ((colorMap != null) && (colorMap[0][0] >= 0)) {
                    int mapLength = colorMap.length;
                    for (int j = 0; j < mapLength; j++) {
                        paletteColors[colorMap[j][0]] = Renderer.rgb(colorMap[j][1], colorMap[j][2], colorMap[j][3]);
                    }
                }
            } else if (((filterFlags & 0x8) != 0) &&
                (colorMap != null)) {
                int matched = 0;
                int mapLength = colorMap.length;
                for (int j = 0; j < paletteColors.length; j++) {
                    for (int k = 0; k < mapLength; k++) {
                        if (paletteColors[j] == colorMap[k][0]) {
                            paletteColors[j] = colorMap[k][1];
                            matched++;
                            break;
                        }
                    }
                    if (matched > mapLength) {
                        break;
                    }
                }
            }
            // Writes the palette back as big-endian RGB triples; j ends just past the last triple,
            // where the chunk CRC is stored.
            int j = startIndex + 8;
            for (int k = 0; k < paletteColors.length; k++) {
                data[j] = ((byte)(paletteColors[k] >> 16));
                data[(j + 1)] = ((byte)(paletteColors[k] >> 8));
                data[(j + 2)] = ((byte)paletteColors[k]);
                j += 3;
            }
            // The CRC covers the chunk type and the palette bytes and is stored big-endian right
            // after them, so the altered chunk carries a matching CRC.
            int crc = crc32(data, startIndex + 4, startIndex + 4 + 4 + paletteColors.length * 3);
            data[(j + 0)] = ((byte)(crc >> 24 & 0xFF));
            data[(j + 1)] = ((byte)(crc >> 16 & 0xFF));
            data[(j + 2)] = ((byte)(crc >> 8 & 0xFF));
            data[(j + 3)] = ((byte)(crc >> 0 & 0xFF));
            return Image.createImage(data, offset, length);
        } catch (Exception e) {
        }
        return null;
    }

    /**
     * Returns the sprite data for a frame, either from a cache or by parsing /pak/<frame>.chr. A
     * mode of 0 uses the unfiltered cache. Otherwise a variant matches on colour adjustment when
     * mode has 0x1 or 0x4, or else on alpha when it has 0x2 or 0x8. The new SpriteData is cached
     * before its image is decoded, so a failed decode leaves a cached entry whose image is null,
     * which the draw methods skip.
     */
    private SpriteData loadFrame(int frame, int mode, int alpha) {
        SpriteData data = null;
        if (frame <= 0) {
            return null;
        }
        // Set here because loadRecoloredImage reads the flags from this field instead of taking
        // them as an argument.
        filterFlags = mode;
        if (filterFlags > 0) {
            for (int i = 0; i < variantCounts[frame]; i++) {
                if (framesByLevel[i][frame] != null) {
                    if ((filterFlags & 0x5) != 0) {
                        if ((framesByLevel[i][frame].red == redAdjust) && (framesByLevel[i][frame].green == greenAdjust) &&
                            (framesByLevel[i][frame].blue == blueAdjust)) {
                            return framesByLevel[i][frame];
                        }
                    } else if (((filterFlags & 0xA) != 0) &&
                        (framesByLevel[i][frame].alpha == alpha)) {
                        return framesByLevel[i][frame];
                    }
                }
            }
        } else if (frames[frame] != null) {
            return frames[frame];
        }
        pathBuilder.delete(0, 16).append("/pak/").append(frame).append(".chr");
        byte[] raw;
        if ((raw = resourceLoader.loadBytes(pathBuilder.toString())) == null) {
            return null;
        }
        int ptr = 0;
        // A new variant goes in at level variantCounts[frame], and the count then grows by one; once
        // all three levels are used, the last one is replaced. variantCounts[frame] is the number of
        // levels clearFrame must walk.
        if (filterFlags > 0) {
            SpriteData[] levels = framesByLevel[Math.min(variantCounts[frame], 2)];
            data = new SpriteData();
            levels[frame] = data;
            data.red = redAdjust;
            data.green = greenAdjust;
            data.blue = blueAdjust;
            data.alpha = alpha;
            variantCounts[frame] = ((byte)Math.min(variantCounts[frame] + 1, 3));
        } else {
            data = frames[frame] = new SpriteData();
        }
        // The first byte is skipped. The rect count sits at raw[10], and the rects start at
        // raw[11], each 8 bytes holding four shorts: x, y, width and height.
        ptr++;
        data.rectCount = ResourceLoader.unsignedByte(raw[(ptr + 9)]);
        data.rects = new short[data.rectCount * 4];
        for (int i = 0; i < data.rectCount; i++) {
            data.rects[(i * 4)] = ResourceLoader.readShort(raw, ptr + 10 + i * 8);
            data.rects[(i * 4 + 1)] = ResourceLoader.readShort(raw, ptr + 10 + i * 8 + 2);
            data.rects[(i * 4 + 2)] = ResourceLoader.readShort(raw, ptr + 10 + i * 8 + 4);
            data.rects[(i * 4 + 3)] = ResourceLoader.readShort(raw, ptr + 10 + i * 8 + 6);
        }
        // Example: with 2 rects, ptr becomes 1 + 10 + 16 = 27, which is where the frame count byte
        // sits.
        ptr += 10 + data.rectCount * 8;
        data.frameCount = ResourceLoader.unsignedByte(raw[ptr]);
        ptr++;
        data.frameParts = new short[data.frameCount][];
        data.partXs = new short[data.frameCount][];
        data.partYs = new short[data.frameCount][];
        int partCount = 0;
        int imageLength = 0;
        // Each frame is a part-count byte followed by 6-byte parts, each a part id and then its x
        // and y offsets.
        for (int i = 0; i < data.frameCount; i++) {
            partCount = ResourceLoader.unsignedByte(raw[(ptr++)]);
            data.frameParts[i] = new short[partCount];
            data.partXs[i] = new short[partCount];
            data.partYs[i] = new short[partCount];
            for (int j = 0; j < partCount; j++) {
                data.frameParts[i][j] = ResourceLoader.readShort(raw, ptr);
                ptr += 2;
                data.partXs[i][j] = ResourceLoader.readShort(raw, ptr);
                ptr += 2;
                data.partYs[i][j] = ResourceLoader.readShort(raw, ptr);
                ptr += 2;
            }
        }
        // The embedded image follows as an unsigned 16-bit length and then its encoded bytes, so
        // it can be at most 65535 bytes.
        imageLength = ResourceLoader.unsignedShort(ResourceLoader.readShort(raw, ptr));
        ptr += 2;
        byte[] image = new byte[imageLength];
        System.arraycopy(raw, ptr, image, 0, imageLength);
        // Filtered frames decode only through loadRecoloredImage, which does not act on flag 0x10;
        // only loadImage applies alpha replacement.
        if (filterFlags > 0) {
            data.image = loadRecoloredImage(image, 0, imageLength);
        } else {
            data.image = Image.createImage(image, 0, imageLength);
        }
        if (data.image != null) {
            data.image.getWidth();
            data.image.getHeight();
        }
        return data;
    }

    /**
     * Returns an image by index, filtered according to mode. Filtered lookups scan the variants
     * from the highest slot down, matching on colour adjustment for bits 0x1 or 0x4, or else on
     * alpha for 0x2, 0x8 or 0x10. The bytes come from a pak blob when index >= pakImageOffset,
     * then from an image blob, then from a loose /image/<index>.png file.
     */
    private Image loadImage(int index, int mode, int alpha) {
        if (index <= 0) {
            return null;
        }
        filterFlags = mode;
        if (filterFlags > 0) {
            if (imageSlots[index] != null) {
                for (int i = imageSlots[index].count - 1; i >= 0; i--) {
                    if (imageSlots[index].images[i] != null) {
                        if ((filterFlags & (1 | 0x4)) != 0) {
                            if ((imageSlots[index].reds[i] == redAdjust) &&
                                (imageSlots[index].greens[i] == greenAdjust) &&
                                (imageSlots[index].blues[i] == blueAdjust)) {
                                return imageSlots[index].images[i];
                            }
                        } else if (((filterFlags & (0x8 | 0x2 | 0x10)) != 0) &&
                            (imageSlots[index].alphas[i] == alpha)) {
                            return imageSlots[index].images[i];
                        }
                    }
                }
            }
        } else if (imageCache[index] != null) {
            return imageCache[index];
        }
        filterFlags = mode;
        // The variant slot and its colour key are recorded before loading, so a failed load still
        // uses up a slot. kind stops growing at 3, and then the last slot is replaced.
        if (imageSlots[index] == null) {
            imageSlots[index] = new SpriteSet();
            imageSlots[index].count = 0;
        }
        // These steps run even when mode is 0, although that result goes into imageCache. The
        // first load uses slot 0, and the fourth and later loads all use slot 2.
        int slot = Math.min(imageSlots[index].count, 2);
        byte[] raw = null;
        imageSlots[index].reds[slot] = redAdjust;
        imageSlots[index].greens[slot] = greenAdjust;
        imageSlots[index].blues[slot] = blueAdjust;
        imageSlots[index].count += 1;
        if (imageSlots[index].count >= 3) {
            imageSlots[index].count = 3;
        }
        try {
            if (index >= pakImageOffset) {
                // Example: index 400 gives pack blob 1, entry 16, and index 520 gives blob 2,
                // entry 8. Blob numbers stay within packBlobs for indices below pakImageOffset + 7
                // * 128.
                int packIdx = ((index - pakImageOffset) >> 7) + 1;
                if (packBlobs[packIdx] == null) {
                    packBlobs[packIdx] = resourceLoader.loadBytes(new StringBuffer().append("/pak/img").append(packIdx).append(".bin").toString());
                }
                byte[] blob = packBlobs[packIdx];
                int idx = index - pakImageOffset;
                int localIdx = idx & 0x7F;
                int offsetPos = 0;
                // Blob layout: the entry count comes from the first byte, the int at 0 times 4
                // plus 4 is where the data section starts, and the int at 4 + 4k is entry k's
                // offset into that section. An entry's length is the next offset minus its own.
                int count = ResourceLoader.unsignedByte(blob[0]);
                int dataStart = 4 + (ResourceLoader.readInt(blob, 0) * 4);
                offsetPos = ResourceLoader.readInt(blob, 4 + localIdx * 4);
                int nextOffset = ResourceLoader.readInt(blob, 4 + (localIdx + 1) * 4);
                int len = nextOffset - offsetPos;
                offsetPos = dataStart + offsetPos;
                // An empty or out-of-range pak entry falls through to the image blob lookup below.
                if ((len > 0) && (localIdx < count)) {
                    raw = new byte[len];
                    System.arraycopy(packBlobs[packIdx], offsetPos, raw, 0, len);
                    if (filterFlags > 0) {
                        if ((filterFlags & 0x10) != 0) {
                            imageSlots[index].images[slot] = toAlphaImage(raw, 0, len, alpha);
                        } else {
                            imageSlots[index].images[slot] = loadRecoloredImage(raw, 0, len);
                        }
                        return imageSlots[index].images[slot];
                    }
                    imageCache[index] = Image.createImage(raw, 0, len);
                    return imageCache[index];
                }
            }
            // Example: index 130 uses /image2.bin, entry 2. Blob numbers 1..5 fit imageBlobs,
            // which covers indices up to 639.
            int imgPackIdx = (index >> 7) + 1;
            if (imageBlobs[imgPackIdx] == null) {
                imageBlobs[imgPackIdx] = resourceLoader.loadBytes(new StringBuffer().append("/image").append(imgPackIdx).append(".bin").toString());
            }
            byte[] imgBlob = imageBlobs[imgPackIdx];
            int imgLocalIdx = index & 0x7F;
            int imgOffsetPos = 0;
            int imgCount = ResourceLoader.unsignedByte(imgBlob[0]);
            int imgDataStart = 4 + (ResourceLoader.readInt(imgBlob, 0) * 4);
            imgOffsetPos = ResourceLoader.readInt(imgBlob, 4 + imgLocalIdx * 4);
            int imgNextOffset = ResourceLoader.readInt(imgBlob, 4 + (imgLocalIdx + 1) * 4);
            int imgLen = imgNextOffset - imgOffsetPos;
            imgDataStart = imgDataStart + imgOffsetPos;
            Image img;
            if ((imgLen > 0) && (imgLocalIdx < imgCount)) {
                byte[] rawBytes = new byte[imgLen];
                System.arraycopy(imgBlob, imgDataStart, rawBytes, 0, imgLen);
                if (filterFlags > 0) {
                    if ((filterFlags & 0x10) != 0) {
                        img = imageSlots[index].images[slot] = toAlphaImage(rawBytes, 0, imgLen, alpha);
                    } else {
                        img = imageSlots[index].images[slot] = loadRecoloredImage(rawBytes, 0, imgLen);
                    }
                } else {
                    img = imageCache[index] = Image.createImage(rawBytes, 0, imgLen);
                }
            } else {
                // When the blob has no entry, the loose file is named by the full index.
                byte[] fileData = resourceLoader.loadBytes(new StringBuffer().append("/image/").append(index).append(".png").toString());
                int dataLen = fileData.length;
                // The loose file always goes through toAlphaImage or loadRecoloredImage and into
                // the variant slot, even for mode 0. With no filter bits set, loadRecoloredImage
                // keeps the palette colours, rewrites only the CRC, and returns null for a file
                // without a palette chunk.
                if ((filterFlags & 0x10) != 0) {
                    img = imageSlots[index].images[slot] = toAlphaImage(fileData, 0, dataLen, alpha);
                } else {
                    img = imageSlots[index].images[slot] = loadRecoloredImage(fileData, 0, dataLen);
                }
            }
            // Only the image-blob paths reset the shared flags; the pak return above and the
            // exception path leave them holding mode.
            filterFlags = 0;
            return img;
        } catch (Exception e)
        {
            // Only the unfiltered entry is cleared; the variant slot counted above keeps its
            // colour key.
            imageCache[index] = null;
        }
        return null;
    }

    /**
     * Filtered lookup with an alpha key of 0, so the alpha-matched modes find only variants whose
     * recorded alpha is 0.
     */
    public final Image getTintedImage(int index, int mode) {
        return loadImage(index, mode, 0);
    }

    /**
     * Unfiltered counterpart of loadImage, with the same pak-then-image-blob lookup but using only
     * imageCache. Its loose-file fallback decodes the resource path directly with
     * Image.createImage instead of going through resourceLoader. The index must be positive; any
     * failure clears the entry and returns null.
     */
    public final Image getImage(int index) {
        byte[] image = null;
        if (index <= 0) {
            return null;
        }
        if (imageCache[index] != null) {
            return imageCache[index];
        }
        try {
            image = null;
            int imgOffset = 0;
            int imgLen = 0;
            if (index >= pakImageOffset) {
                int packIdx = (index - pakImageOffset >> 7) + 1;
                if (packBlobs[packIdx] == null) {
                    packBlobs[packIdx] = resourceLoader.loadBytes(new StringBuffer().append("/pak/img").append(packIdx).append(".bin").toString());
                }
                byte[] raw = packBlobs[packIdx];
                int idx = index - pakImageOffset;
                int localIdx = idx & 0x7F;
                int dataStart = 0;
                int count = ResourceLoader.unsignedByte(raw[0]);
                dataStart = 4 + (ResourceLoader.readInt(raw, 0) * 4);
                imgOffset = ResourceLoader.readInt(raw, 4 + localIdx * 4);
                int nextOffset = ResourceLoader.readInt(raw, 4 + (localIdx + 1) * 4);
                imgLen = nextOffset - imgOffset;
                int entryStart = dataStart + imgOffset;
                if ((imgLen > 0) && (localIdx < count)) {
                    image = new byte[imgLen];
                    System.arraycopy(packBlobs[packIdx], entryStart, image, 0, imgLen);
                    imageCache[index] = Image.createImage(image, 0, imgLen);
                    return imageCache[index];
                }
            }
            int blobIdx = (index >> 7) + 1;
            if (imageBlobs[blobIdx] == null) {
                imageBlobs[blobIdx] = resourceLoader.loadBytes(new StringBuffer().append("/image").append(blobIdx).append(".bin").toString());
            }
            byte[] raw = imageBlobs[blobIdx];
            int localIdx = index & 0x7F;
            int dataStart = 0;
            int count = ResourceLoader.unsignedByte(raw[0]);
            dataStart = 4 + (ResourceLoader.readInt(raw, 0) * 4);
            imgOffset = ResourceLoader.readInt(raw, 4 + localIdx * 4);
            int nextOffset = ResourceLoader.readInt(raw, 4 + (localIdx + 1) * 4);
            imgLen = nextOffset - imgOffset;
            int entryStart = dataStart + imgOffset;
            if ((imgLen > 0) && (localIdx < count)) {
                image = new byte[imgLen];
                System.arraycopy(raw, entryStart, image, 0, imgLen);
                imageCache[index] = Image.createImage(image, 0, imgLen);
            } else {
                imageCache[index] = Image.createImage(new StringBuffer().append("/image/").append(index).append(".png").toString());
            }
            return imageCache[index];
        } catch (Exception e)
        {
            imageCache[index] = null;
        }
        return null;
    }

    /**
     * Returns 0 for a null image, so callers can pass a failed load directly.
     */
    public static int getImageWidth(Image img) {
        if (img == null) {
            return 0;
        }
        return img.getWidth();
    }

    // standard CRC-32 lookup table (reflected polynomial)
    private static void buildCrcTable() {
        crcTable = new long[256];
        for (int n = 0; n < 256; n++) {
            long c = n;
            for (int k = 0; k < 8; k++) {
                if ((c & 1L) == 1L) {
                    c = 0xEDB88320L ^ c >> 1;
                } else {
                    c >>= 1;
                }
            }
            crcTable[n] = c;
        }
    }

    /**
     * These values act as both the filter parameters and the key for matching cached variants, so
     * they must be set before the filtered load that should use them.
     */
    public static void setColorAdjust(int red, int green, int blue) {
        redAdjust = red;
        greenAdjust = green;
        blueAdjust = blue;
    }

    /**
     * Kept by reference and read again on every later recolour.
     */
    public static void setColorMap(int[][] map) {
        colorMap = map;
    }

    /**
     * Draws one animation of a sprite frame at posX, posY, where each part is either a standalone
     * pak image or a rect cut from the frame's own image. With alpha 0 the mask loses bits 0x2 and
     * 0x8 (-11 is ~0x0A). anim must index a frame present in the .chr data.
     */
    final void drawSprite(int frame, int anim, int posX, int posY, int transform, int mask, int alpha) {
        if (alpha == 0) {
            mask &= -11;
        }
        SpriteData data;
        if ((data = loadFrame(frame, mask, alpha)) == null) {
            return;
        }
        short[] rects = data.rects;
        short[] fr = data.frameParts[anim];
        short[] fx = data.partXs[anim];
        short[] fy = data.partYs[anim];
        for (int i = 0; i < fr.length; i++) {
            int tmp;
            if ((tmp = ResourceLoader.unsignedShort(fr[i])) <= 0) {
                continue;
            }
            int index;
            // ids of 128 and above refer to standalone pak images
            if ((index = tmp) >= 128) {
                Image frameImage;
                // Example: part id 130 draws image pakImageOffset + 2, loaded with the same mask
                // and an alpha key of 0.
                if ((frameImage = getTintedImage(pakImageOffset + (ResourceLoader.unsignedShort(fr[i]) - 128), mask)) != null) {
                    int x = fx[i];
                    int y = fy[i];
                    int w = frameImage.getWidth();
                    int h = frameImage.getHeight();
                    // Transform 2 flips the part's x offset around the sprite origin: a 20-wide
                    // part at x = 5 is drawn at -25.
                    if (transform == 2) {
                        x = -(w + x);
                    }
                    graphics.drawRegion(frameImage, 0, 0, w, h, posX + x, posY + y,
                        transform);
                }
            } else {
                // The id times 4 indexes the rect's x, y, width and height in rects; for example,
                // id 3 reads rects[12..15].
                if ((tmp = index << 2) <= 0) {
                    continue;
                }
                int cx = rects[tmp];
                int cy = rects[(tmp + 1)];
                int cw = ResourceLoader.unsignedShort(rects[(tmp + 2)]);
                int ch = ResourceLoader.unsignedShort(rects[(tmp + 3)]);
                int x = fx[i];
                int y = fy[i];
                if (transform == 2) {
                    x = -(cw + x);
                }
                if (data.image == null) {
                    continue;
                }
                graphics.drawRegion(data.image, cx, cy, cw, ch, posX + x,
                    posY + y, transform);
            }
        }
    }

    final void drawSpriteAt(int frame, int anim, int x, int y, int transform) {
        drawSprite(frame, anim, x, y, transform, 0, 0);
    }

    /**
     * Like drawSprite, but limits drawing to a clipW by clipH window placed at the smallest part
     * offset. Parts are trimmed only on the right and bottom; a part whose offset, mirrored if
     * needed, falls outside the window on either axis is skipped, not trimmed on the left or top.
     */
    private void drawSpriteClipped(int frame, int anim, int posX, int posY, int clipW, int clipH, int transform, int mask, int alpha) {
        if (alpha == 0) {
            mask &= -11;
        }
        SpriteData data;
        if ((data = loadFrame(frame, mask, alpha)) == null) {
            return;
        }
        int clipX = 0;
        int clipY = 0;
        short[] rects = data.rects;
        short[] fr = data.frameParts[anim];
        short[] fx = data.partXs[anim];
        short[] fy = data.partYs[anim];
        // the clip origin is the top-left-most part offset
        for (int i = 0; i < fr.length; i++) {
            int tmp;
            if ((tmp = ResourceLoader.unsignedShort(fr[i])) <= 0) {
                continue;
            }
            int x = fx[i];
            int y = fy[i];
            // Part 0 seeds the minimum; when its id is 0 it is skipped, so the minimum starts from
            // 0 instead.
            if (i == 0) {
                clipX = x;
                clipY = y;
            } else {
                if (clipX > x) {
                    clipX = x;
                }
                if (clipY > y) {
                    clipY = y;
                }
            }
        }
        // Example: with clipX = -10 and clipW = 30, clipRight is 20, so a 12-wide part at x = 15
        // is trimmed to width 5.
        int clipRight = clipX + clipW;
        int clipBottom = clipY + clipH;
        int srcX = 0;
        int srcY = 0;
        int srcW = 0;
        int srcH = 0;
        int axesInside = 0;
        int width = 0;
        for (int i = 0; i < fr.length; i++) {
            int tmp;
            if ((tmp = ResourceLoader.unsignedShort(fr[i])) <= 0) {
                continue;
            }
            int x;
            if ((x = tmp) >= 128) {
                Image frameImage;
                // Pak images are drawn from source 0,0, so trimming keeps their left and top
                // edges.
                if ((frameImage = getTintedImage(pakImageOffset + (ResourceLoader.unsignedShort(fr[i]) - 128), mask)) != null) {
                    x = fx[i];
                    int y = fy[i];
                    width = frameImage.getWidth();
                    int h = frameImage.getHeight();
                    if (transform == 2) {
                        x = -(width + x);
                    }
                    int test = 0;
                    if ((x >= clipX) && (x <= clipRight)) {
                        if (x + width > clipRight) {
                            width = Math.abs(x - clipRight);
                        }
                        test++;
                    }
                    if ((y >= clipY) && (y <= clipBottom)) {
                        if (y + h > clipBottom) {
                            h = Math.abs(y - clipBottom);
                        }
                        test++;
                    }
                    if (test == 2) {
                        graphics.drawRegion(frameImage, 0, 0, width, h, posX + x, posY + y, transform);
                    }
                }
            } else {
                // Uses the same rect indexing as drawSprite; the source x and y come from the
                // rect, and only its width and height are trimmed.
                if ((tmp = x << 2) <= 0) {
                    continue;
                }
                srcX = rects[tmp];
                srcY = rects[(tmp + 1)];
                srcW = ResourceLoader.unsignedShort(rects[(tmp + 2)]);
                srcH = ResourceLoader.unsignedShort(rects[(tmp + 3)]);
                x = fx[i];
                int y = fy[i];
                if (transform == 2) {
                    x = -(srcW + x);
                }
                if (data.image == null) {
                    continue;
                }
                axesInside = 0;
                // axesInside counts the axes on which the rect's offset lies inside the window, and
                // the rect is drawn only when both do.
                if ((x >= clipX) && (x <= clipRight)) {
                    if (x + srcW > clipRight) {
                        srcW = Math.abs(x - clipRight);
                    }
                    axesInside++;
                }
                if ((y >= clipY) && (y <= clipBottom)) {
                    if (y + srcH > clipBottom) {
                        srcH = Math.abs(y - clipBottom);
                    }
                    axesInside++;
                }
                if (axesInside == 2) {
                    graphics.drawRegion(data.image, srcX, srcY, srcW, srcH, posX + x, posY + y, transform);
                }
            }
        }
    }

    /**
     * Unfiltered clipped draw: a mode of 0 selects the plain frame cache.
     */
    final void drawSpriteClip(int frame, int anim, int x, int y, int clipWidth, int clipHeight, int transform) {
        drawSpriteClipped(frame, anim, x, y, clipWidth, clipHeight, transform, 0, 0);
    }

    /**
     * Draws one frame of an image strip through the Renderer, using drawTransformed for transform
     * 2 and drawFrame otherwise. The image comes from getTintedImage and is passed on even when it
     * is null.
     */
    final void drawImage(int imageId, int frame, int frameW, int frameH, int x, int y, int transform, int mode) {
        Image image = getTintedImage(imageId, mode);
        if (transform == 2) {
            graphics.drawTransformed(image, frame, frameW, frameH, x, y, transform);
        } else {
            graphics.drawFrame(image, frame, frameW, frameH, x, y);
        }
    }

    /**
     * CRC-32 over data[start, end): the register starts as all ones and is inverted at the end.
     * Each byte is masked to 0..255 after the sign-extending XOR, and the low 32 bits of the long
     * result are returned. crcTable must already be built, which loadRecoloredImage ensures.
     */
    private static int crc32(byte[] data, int start, int end) {
        long crc = 4294967295L;
        long index;
        for (int i = start; i < end; i++) {
            index = (crc ^ data[i]) & 0xFF;
            crc = crcTable[((int)index)] ^ crc >> 8;
        }
        return (int)(crc ^ 0xFFFFFFFF);
    }
}
