package GaldeZo;

import nokia20.Renderer;
import nokia20.ResourceLoader;
import nokia20.Ticker;

/**
 * The message box. show opens a box with a text, and update advances it once per call until it
 * is finished: bit 0x1000000 of flags is then set and draw paints nothing more. A box that was
 * never opened, or was closed, counts as finished.
 *
 * Flags given to show: 0x4 centres the box on the screen, and 0x40 closes it duration ms after it
 * opened (or last turned its page). Otherwise a select key closes it on its last page. The text
 * is typed charsPerUpdate characters per update, or one character per duration ms without 0x40, or
 * shown whole when both are 0; a select key shows the rest of the page at once, then turns the
 * page. In the text "%Q" ends a line, and "%C" with one or two digits picks the
 * textColors/outlineColors pair of the text after it (pair 6 without a tag).
 *
 * The box also holds the game's texts (getText), read by init from /text.dat: an int N at 0, then
 * N ints, the offset of text n from the start of the file (0 = no text n). A text is an unsigned
 * short byte count followed by that many bytes of UTF-8.
 */
final class DialogBox {

    public static int[] textColors = {0x000000, 0xFF4020, 0xFFD800, 0x40E040, 0x60B0FF, 0xFF90E0, 0xFFFFFF, 0xC0C0C0, 0xFF9000, 0x603000};
    public static int[] outlineColors = {0xFFFFFF, 0x000000, 0x000000, 0x000000, 0x000000, 0x000000, 0x000000, 0x000000, 0x000000, 0xFFFFFF};
    // per window style: body, outer edge and inner edge colours
    static int[][] frameColors = {{0x182860, 0xE8D8A0, 0x786030}, {0x602018, 0xE8D8A0, 0x786030}, {0x000000, 0xC0C0C0, 0x606060}};
    static Renderer graphics;

    String[] texts;
    int flags = 0x1000000;
    // characters typed per update; show resets it to 0
    int charsPerUpdate;
    // the window style the box is painted with; show resets it to 0
    int mode;
    String[] lines;
    int x;
    int y;
    int targetX;
    int targetY;
    int step;
    int width;
    int height;
    long duration;
    long openedAt;
    // the frame whose key press the box has taken; the frame it opened in counts as taken
    int keyFrame;
    int page;
    int linesPerPage;
    int pageLength;
    int shown;

    final void init(Renderer gfx, SpriteImageCache store, Ticker clock, ResourceLoader loader, ActScript acts) {
        graphics = gfx;
        texts = null;
        byte[] data = loader.loadBytes("/text.dat");
        if (data == null) {
            return;
        }
        int count = ResourceLoader.readInt(data, 0);
        texts = new String[count];
        for (int n = 0; n < count; n++) {
            int pos = ResourceLoader.readInt(data, 4 + n * 4);
            if (pos <= 0) {
                continue;
            }
            int length = ResourceLoader.unsignedShort(ResourceLoader.readShort(data, pos));
            try {
                texts[n] = new String(data, pos + 2, length, "UTF-8");
            } catch (Exception e) {
            }
        }
    }

    /**
     * Returns null for an id without a text.
     */
    final String getText(int id) {
        if (texts == null || id < 0 || id >= texts.length) {
            return null;
        }
        return texts[id];
    }

    /**
     * Opens the box at (x, y); it then moves speed pixels per update to (toX, toY), or jumps there
     * when speed is 0. width and height are in pixels.
     */
    final void show(String text, int x, int y, int toX, int toY, int speed, int width, int height, long duration, int flags) {
        this.flags = flags & ~0x1000000;
        this.width = width;
        this.height = height;
        this.duration = duration;
        if ((flags & 4) != 0) {
            x = toX = Renderer.width - width >> 1;
            y = toY = Renderer.height - height >> 1;
        }
        this.x = x;
        this.y = y;
        targetX = toX;
        targetY = toY;
        step = speed;
        charsPerUpdate = 0;
        mode = 0;
        keyFrame = Ticker.frames();
        openedAt = System.currentTimeMillis();
        lines = wrap(text == null ? "" : text, width - 24);
        // Lines are fontHeight + 1 apart inside a 10 pixel margin, and a page has at least one.
        linesPerPage = (height - 20) / (graphics.fontHeight + 1);
        if (linesPerPage < 1) {
            linesPerPage = 1;
        }
        turnPage(0);
    }

    /**
     * show with text textId of getText.
     */
    final void showText(int textId, int x, int y, int toX, int toY, int speed, int width, int height, long duration, int flags) {
        show(getText(textId), x, y, toX, toY, speed, width, height, duration, flags);
    }

    final void setMode(int mode) {
        this.mode = mode;
    }

    final boolean isFinished() {
        return (flags & 0x1000000) != 0;
    }

    final void close() {
        lines = null;
        flags |= 0x1000000;
    }

    final void update() {
        if ((flags & 0x1000000) != 0 || lines == null) {
            return;
        }
        if (step <= 0 || Math.abs(targetX - x) <= step) {
            x = targetX;
        } else {
            x += x < targetX ? step : -step;
        }
        if (step <= 0 || Math.abs(targetY - y) <= step) {
            y = targetY;
        } else {
            y += y < targetY ? step : -step;
        }
        if (shown < pageLength) {
            if (charsPerUpdate > 0) {
                shown += charsPerUpdate;
            } else if (duration > 0 && (flags & 0x40) == 0) {
                shown = (int) ((System.currentTimeMillis() - openedAt) / duration);
            } else {
                shown = pageLength;
            }
            if (shown > pageLength) {
                shown = pageLength;
            }
        }
        // One key per frame, however often the box is updated in it, and none in the frame it
        // opened in, so the press that opened it does not close it.
        if (Ticker.frames() != keyFrame && (ResourceLoader.isPressed(117) || ResourceLoader.isPressed(58) || ResourceLoader.isPressed(59))) {
            keyFrame = Ticker.frames();
            if (shown < pageLength) {
                shown = pageLength;
            } else if ((page + 1) * linesPerPage < lines.length) {
                turnPage(page + 1);
            } else {
                flags |= 0x1000000;
            }
        }
        if ((flags & 0x40) != 0 && System.currentTimeMillis() - openedAt >= duration) {
            flags |= 0x1000000;
        }
    }

    final void draw() {
        if ((flags & 0x1000000) != 0 || lines == null) {
            return;
        }
        drawFrame(x, y, (width + 11) / 12, (height + 11) / 12, mode, 16);
        int left = shown;
        int lineY = y + 10;
        for (int n = page * linesPerPage; n < lines.length && n < (page + 1) * linesPerPage && left > 0; n++) {
            left -= drawLine(lines[n], x + 12, lineY, left);
            lineY += graphics.fontHeight + 1;
        }
        // A blinking mark in the bottom right corner asks for a key once the page is typed.
        if (shown >= pageLength && (flags & 0x40) == 0 && (Ticker.ticks & 8) == 0) {
            graphics.fillRect(x + width - 18, y + height - 10, 7, 1, textColors[6]);
            graphics.fillRect(x + width - 17, y + height - 9, 5, 1, textColors[6]);
            graphics.fillRect(x + width - 16, y + height - 8, 3, 1, textColors[6]);
            graphics.fillRect(x + width - 15, y + height - 7, 1, 1, textColors[6]);
        }
    }

    private void turnPage(int page) {
        this.page = page;
        shown = 0;
        pageLength = 0;
        for (int n = page * linesPerPage; n < lines.length && n < (page + 1) * linesPerPage; n++) {
            pageLength += visibleLength(lines[n]);
        }
        openedAt = System.currentTimeMillis();
    }

    /**
     * Splits text into lines no wider than maxWidth; "%Q" also ends a line. Colour tags take no
     * width, and a line broken for width starts with the colour tag in force.
     */
    private static String[] wrap(String text, int maxWidth) {
        String[] found = new String[text.length() + 1];
        int count = 0;
        StringBuffer line = new StringBuffer();
        StringBuffer plain = new StringBuffer();
        String tag = "";
        int i = 0;
        while (i < text.length()) {
            if (text.startsWith("%Q", i)) {
                found[count++] = line.toString();
                line.setLength(0);
                plain.setLength(0);
                line.append(tag);
                i += 2;
                continue;
            }
            if (text.startsWith("%C", i)) {
                int end = i + 2;
                while (end < text.length() && end < i + 4 && Character.isDigit(text.charAt(end))) {
                    end++;
                }
                tag = text.substring(i, end);
                line.append(tag);
                i = end;
                continue;
            }
            plain.append(text.charAt(i));
            if (plain.length() > 1 && graphics.stringWidth(plain.toString()) > maxWidth) {
                found[count++] = line.toString();
                line.setLength(0);
                plain.setLength(0);
                line.append(tag);
                plain.append(text.charAt(i));
            }
            line.append(text.charAt(i));
            i++;
        }
        if (plain.length() > 0) {
            found[count++] = line.toString();
        }
        String[] result = new String[count];
        System.arraycopy(found, 0, result, 0, count);
        return result;
    }

    // the characters of a line less its colour tags
    private static int visibleLength(String line) {
        int length = 0;
        int i = 0;
        while (i < line.length()) {
            if (line.startsWith("%C", i)) {
                i += 2;
                for (int digits = 0; digits < 2 && i < line.length() && Character.isDigit(line.charAt(i)); digits++) {
                    i++;
                }
                continue;
            }
            length++;
            i++;
        }
        return length;
    }

    /**
     * Draws at most limit characters of a line, in the colours its tags pick, and returns how
     * many it drew.
     */
    private static int drawLine(String line, int x, int y, int limit) {
        int pair = 6;
        int drawn = 0;
        int i = 0;
        while (i < line.length() && drawn < limit) {
            if (line.startsWith("%C", i)) {
                i += 2;
                pair = 0;
                for (int digits = 0; digits < 2 && i < line.length() && Character.isDigit(line.charAt(i)); digits++) {
                    pair = pair * 10 + line.charAt(i++) - '0';
                }
                if (pair >= textColors.length) {
                    pair = 6;
                }
                continue;
            }
            int end = line.indexOf("%C", i);
            if (end < 0) {
                end = line.length();
            }
            if (end - i > limit - drawn) {
                end = i + limit - drawn;
            }
            String part = line.substring(i, end);
            graphics.drawString(part, x, y, textColors[pair], outlineColors[pair]);
            x += graphics.stringWidth(part);
            drawn += end - i;
            i = end;
        }
        return drawn;
    }

    /**
     * Paints a window of cols x rows cells of 12 pixels at (x, y). style picks the colours of
     * frameColors; fill is the opacity of the body in sixteenths (16 solid, 0 edges only).
     */
    static void drawFrame(int x, int y, int cols, int rows, int style, int fill) {
        int w = cols * 12;
        int h = rows * 12;
        if (w <= 4 || h <= 4) {
            return;
        }
        if (style < 0 || style >= frameColors.length) {
            style = 0;
        }
        int[] colors = frameColors[style];
        if (fill >= 16) {
            graphics.fillRect(x + 2, y + 2, w - 4, h - 4, colors[0]);
        } else if (fill > 0) {
            int[] row = new int[w - 4];
            for (int i = 0; i < row.length; i++) {
                row[i] = (fill << 4) - 1 << 24 | colors[0];
            }
            // gfx is in screen coordinates, so the view's origin is added
            for (int i = 0; i < h - 4; i++) {
                graphics.gfx.drawRGB(row, 0, row.length, Renderer.viewX + x + 2, Renderer.viewY + y + 2 + i, row.length, 1, true);
            }
        }
        // outer edge, then the inner edge one pixel in
        graphics.fillRect(x, y, w, 1, colors[1]);
        graphics.fillRect(x, y + h - 1, w, 1, colors[1]);
        graphics.fillRect(x, y, 1, h, colors[1]);
        graphics.fillRect(x + w - 1, y, 1, h, colors[1]);
        graphics.fillRect(x + 1, y + 1, w - 2, 1, colors[2]);
        graphics.fillRect(x + 1, y + h - 2, w - 2, 1, colors[2]);
        graphics.fillRect(x + 1, y + 1, 1, h - 2, colors[2]);
        graphics.fillRect(x + w - 2, y + 1, 1, h - 2, colors[2]);
    }

    /**
     * drawFrame with a solid body.
     */
    static void drawPanel(int x, int y, int cols, int rows, int style) {
        drawFrame(x, y, cols, rows, style, 16);
    }
}
