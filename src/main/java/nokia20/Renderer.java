package nokia20;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * The game's drawing layer over the canvas Graphics: the screen and the view (the fixed area the
 * game lays itself out in, centred on the screen), colours, images and text.
 *
 * Coordinates given to the draw methods are view coordinates: (0, 0) is the top left of the view
 * and width x height its size. gfx, the Graphics drawn on, is in screen coordinates, so code that
 * draws on gfx itself adds viewX and viewY. Every frame is drawn between begin and flush; with
 * the back buffer chosen in init, it is drawn into an off-screen image that flush copies to the
 * screen, and the screen outside the view stays black.
 */
public class Renderer {

    /** Size of the whole screen (the canvas). */
    public static int screenWidth;
    public static int screenHeight;
    /** Top left of the view on the screen, and its size. */
    public static int viewX;
    public static int viewY;
    public static int width;
    public static int height;
    /** Layout width and bottom line of the view: its width and height. */
    public static int layoutWidth;
    public static int baseY;

    /** The Graphics drawn on between begin and flush, in screen coordinates. */
    public Graphics gfx;
    /** Height of a line of text. */
    public int fontHeight;

    private Font font;
    /** Anchor of the string methods: LEFT with TOP, BASELINE or BOTTOM (setTextAnchor). */
    private int textAnchor = Graphics.TOP | Graphics.LEFT;

    /** The back buffer; begin/flush on the paint thread copy it to target. */
    private static Image buffer;
    private static Graphics bufferGraphics;
    private static Graphics target;
    private static Thread painter;

    /** Colours of the "%Cnn" tags in multi-line text; -1 is the text's own colour. */
    private static final int[] tagColors = new int[100];

    /** The last wrapped text, which the multi-line methods draw again every frame. */
    private static String wrappedText;
    private static int wrappedWidth;
    private static Vector wrappedLines;

    static {
        for (int i = 0; i < tagColors.length; i++)
            tagColors[i] = -1;
    }

    public Renderer() {
        font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
        fontHeight = font.getHeight();
    }

    /**
     * Takes the size of the screen; the view is the whole screen until setViewport. With
     * backBuffer every frame is drawn off screen first (see begin).
     */
    public void init(int screenW, int screenH, boolean backBuffer) {
        screenWidth = screenW;
        screenHeight = screenH;
        setViewport(0, 0, screenW, screenH);
        buffer = null;
        bufferGraphics = null;
        if (backBuffer && screenW > 0 && screenH > 0) {
            buffer = Image.createImage(screenW, screenH);
            bufferGraphics = buffer.getGraphics();
            bufferGraphics.setColor(0);
            bufferGraphics.fillRect(0, 0, screenW, screenH);
        }
    }

    /** Places the view on the screen. */
    public void setViewport(int x, int y, int w, int h) {
        viewX = x;
        viewY = y;
        width = w;
        height = h;
        layoutWidth = w;
        baseY = h;
    }

    /**
     * Sets how the string methods place text on their y: Graphics.TOP (16, the default),
     * Graphics.BASELINE or Graphics.BOTTOM. Other values are ignored.
     */
    public void setTextAnchor(int anchor) {
        if (anchor == Graphics.TOP || anchor == Graphics.BASELINE || anchor == Graphics.BOTTOM)
            textAnchor = anchor | Graphics.LEFT;
    }

    /**
     * Starts drawing a frame on g and returns the Graphics to draw on. From paint, g is the
     * screen and the frame goes to the back buffer, which this thread's flush then copies to g.
     * The game loop begins with getGraphics(), which keeps drawing in the back buffer and leaves
     * the screen to paint. Drawing is clipped to the view.
     */
    public Graphics begin(Graphics g) {
        if (bufferGraphics != null) {
            gfx = bufferGraphics;
            // The game loop's begin sets nothing up, as paint may be drawing at the same time.
            if (g == null || g == bufferGraphics)
                return gfx;
            target = g;
            painter = Thread.currentThread();
        } else {
            if (g == null)
                return gfx;
            gfx = g;
        }
        gfx.setClip(viewX, viewY, width, height);
        return gfx;
    }

    /** Ends the frame begun on this thread: the back buffer goes to the screen given to begin. */
    public void flush() {
        if (bufferGraphics != null && target != null && painter == Thread.currentThread()) {
            target.drawImage(buffer, 0, 0, Graphics.TOP | Graphics.LEFT);
            target = null;
            painter = null;
        }
    }

    /** The Graphics of the back buffer, for begin in the game loop (null without one). */
    public static Graphics getGraphics() {
        return bufferGraphics;
    }

    /**
     * Starts a pass of the game loop, which calls it first every time: the key state of the new
     * frame is fixed and the frame clock moves on.
     */
    public static void poll() {
        ResourceLoader.nextFrame();
        Ticker.tick();
    }

    /** 0xRRGGBB from components, each kept within 0..255. */
    public static int rgb(int r, int g, int b) {
        return clamp(r) << 16 | clamp(g) << 8 | clamp(b);
    }

    private static int clamp(int c) {
        return c < 0 ? 0 : (c > 255 ? 255 : c);
    }

    //==================================================================
    // Shapes
    //==================================================================

    public void fillRect(int x, int y, int w, int h, int color) {
        if (w <= 0 || h <= 0)
            return;
        gfx.setColor(color);
        gfx.fillRect(viewX + x, viewY + y, w, h);
    }

    /** Fills from corner (x1, y1) up to, not including, corner (x2, y2). */
    public void fillArea(int x1, int y1, int x2, int y2, int color) {
        fillRect(Math.min(x1, x2), Math.min(y1, y2), Math.abs(x2 - x1), Math.abs(y2 - y1), color);
    }

    /** Outline of the box with corners (x1, y1) and (x2, y2). */
    public void drawBox(int x1, int y1, int x2, int y2, int color) {
        gfx.setColor(color);
        gfx.drawRect(viewX + Math.min(x1, x2), viewY + Math.min(y1, y2), Math.abs(x2 - x1), Math.abs(y2 - y1));
    }

    public void fillRoundRect(int x, int y, int w, int h, int arcW, int arcH, int color) {
        if (w <= 0 || h <= 0)
            return;
        gfx.setColor(color);
        gfx.fillRoundRect(viewX + x, viewY + y, w, h, arcW, arcH);
    }

    public void drawLine(int x1, int y1, int x2, int y2, int color) {
        gfx.setColor(color);
        gfx.drawLine(viewX + x1, viewY + y1, viewX + x2, viewY + y2);
    }

    //==================================================================
    // Images
    //==================================================================

    public void drawImage(Image image, int x, int y) {
        if (image != null)
            gfx.drawImage(image, viewX + x, viewY + y, Graphics.TOP | Graphics.LEFT);
    }

    /** Draws the w x h part of image at (sx, sy) with its top left at (x, y). */
    public void drawRegion(Image image, int sx, int sy, int w, int h, int x, int y) {
        drawRegion(image, sx, sy, w, h, x, y, Sprite.TRANS_NONE);
    }

    /**
     * As drawRegion/7, turned by a Sprite transform (2, TRANS_MIRROR, mirrors it left to right).
     * The part of the region outside the image is left out rather than refused; with a transform
     * other than none or mirror, such a region is not drawn.
     */
    public void drawRegion(Image image, int sx, int sy, int w, int h, int x, int y, int transform) {
        if (image == null)
            return;
        int imageW = image.getWidth();
        int imageH = image.getHeight();
        if (sx < 0 || sy < 0 || sx + w > imageW || sy + h > imageH) {
            if (transform != Sprite.TRANS_NONE && transform != Sprite.TRANS_MIRROR)
                return;
            if (sy < 0) {
                h += sy;
                y -= sy;
                sy = 0;
            }
            if (sy + h > imageH)
                h = imageH - sy;
            if (sx < 0) {
                w += sx;
                if (transform == Sprite.TRANS_NONE)
                    x -= sx;
                sx = 0;
            }
            if (sx + w > imageW) {
                int cut = sx + w - imageW;
                w -= cut;
                if (transform == Sprite.TRANS_MIRROR)
                    x += cut;
            }
        }
        if (w <= 0 || h <= 0)
            return;
        gfx.drawRegion(image, sx, sy, w, h, transform, viewX + x, viewY + y, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Draws frame number frame of an image cut in w x h frames, counted left to right and then
     * row by row.
     */
    public void drawFrame(Image image, int frame, int w, int h, int x, int y) {
        drawTransformed(image, frame, w, h, x, y, Sprite.TRANS_NONE);
    }

    /** As drawFrame, turned by a Sprite transform. */
    public void drawTransformed(Image image, int frame, int w, int h, int x, int y, int transform) {
        if (image == null || w <= 0 || h <= 0 || frame < 0)
            return;
        int columns = image.getWidth() / w;
        if (columns <= 0)
            columns = 1;
        drawRegion(image, frame % columns * w, frame / columns * h, w, h, x, y, transform);
    }

    //==================================================================
    // Text
    //==================================================================

    public int stringWidth(String s) {
        return s == null ? 0 : font.stringWidth(s);
    }

    /** Plain text. */
    public void drawText(String s, int x, int y, int color) {
        if (s == null)
            return;
        gfx.setFont(font);
        gfx.setColor(color);
        gfx.drawString(s, viewX + x, viewY + y, textAnchor);
    }

    /** Text with a shadow one pixel right and down, in shadowColor. */
    public void drawString(String s, int x, int y, int color, int shadowColor) {
        drawText(s, x + 1, y + 1, shadowColor);
        drawText(s, x, y, color);
    }

    /** Text ringed by a one-pixel border in borderColor. */
    public void drawBorderedString(String s, int x, int y, int color, int borderColor) {
        for (int dy = -1; dy <= 1; dy++) {
            for (int dx = -1; dx <= 1; dx++) {
                if (dx != 0 || dy != 0)
                    drawText(s, x + dx, y + dy, borderColor);
            }
        }
        drawText(s, x, y, color);
    }

    /**
     * Sets the colour of tag "%Cnn" (index nn) in the multi-line text methods; -1 makes the tag
     * return to the text's own colour.
     */
    public static void setColor(int index, int color) {
        if (index >= 0 && index < tagColors.length)
            tagColors[index] = color;
    }

    /** Same as setColor; GameCanvas sets the tag colour of the ending text with it. */
    public static void setTagColor(int index, int color) {
        setColor(index, color);
    }

    /**
     * How many lines text takes when wrapped to width (see wrap): "%Q" and line feeds break
     * lines, and lines longer than width break at their last space, or else at the character
     * that does not fit.
     */
    public int textHeight(String text, int width) {
        return wrap(text, width).size();
    }

    /**
     * Draws lines first .. first + count - 1 of text wrapped to width, lineHeight apart, from
     * (x, y), in color and the colours of its tags.
     */
    public void drawScrolledText(String text, int lineHeight, int width, int first, int count, int x, int y, int color) {
        drawLines(wrap(text, width), lineHeight, width, first, count, x, y, color, false);
    }

    /**
     * Draws lines first .. first + count - 1 of text wrapped to width, lineHeight + spacing apart,
     * from (x, y) in color; align 1 (Graphics.HCENTER) centres each line in width. Returns how
     * many of those lines have not yet gone wholly above the top of the view, so a text scrolled
     * up through the view returns 0 once it has passed.
     */
    public int drawSequence(String text, int lineHeight, int spacing, int width, int first, int count, int x, int y, int color, int align) {
        return drawLines(wrap(text, width), lineHeight + spacing, width, first, count, x, y, color,
                align == Graphics.HCENTER);
    }

    private int drawLines(Vector lines, int step, int width, int first, int count, int x, int y, int color, boolean centre) {
        if (first < 0)
            first = 0;
        int last = first + count;
        if (last > lines.size())
            last = lines.size();
        // The colour a line starts in is the one the tags before it left.
        int current = color;
        for (int i = 0; i < first && i < lines.size(); i++)
            current = lastColor((String) lines.elementAt(i), color, current);
        int left = 0;
        for (int i = first; i < last; i++) {
            String line = (String) lines.elementAt(i);
            int lineY = y + (i - first) * step;
            if (lineY + step > 0)
                left++;
            int lineX = x;
            if (centre)
                lineX = x + (width - visibleWidth(line)) / 2;
            if (lineY + step > 0 && lineY < height)
                current = drawTagged(line, lineX, lineY, color, current);
            else
                current = lastColor(line, color, current);
        }
        return left;
    }

    /** Draws a line with its "%Cnn" tags and returns the colour it ends in. */
    private int drawTagged(String line, int x, int y, int color, int current) {
        int from = 0;
        int tag;
        while ((tag = line.indexOf("%C", from)) >= 0) {
            String part = line.substring(from, tag);
            drawText(part, x, y, current);
            x += font.stringWidth(part);
            int end = tagEnd(line, tag);
            current = tagColor(line, tag, end, color);
            from = end;
        }
        drawText(line.substring(from), x, y, current);
        return current;
    }

    private static int lastColor(String line, int color, int current) {
        int from = 0;
        int tag;
        while ((tag = line.indexOf("%C", from)) >= 0) {
            from = tagEnd(line, tag);
            current = tagColor(line, tag, from, color);
        }
        return current;
    }

    /** A tag is "%C" and one or two digits; returns the index just past it. */
    private static int tagEnd(String s, int tag) {
        int end = tag + 2;
        while (end < s.length() && end < tag + 4 && Character.isDigit(s.charAt(end)))
            end++;
        return end;
    }

    private static int tagColor(String s, int tag, int end, int color) {
        if (end == tag + 2)
            return color;
        int index = Integer.parseInt(s.substring(tag + 2, end));
        return tagColors[index] == -1 ? color : tagColors[index];
    }

    private int visibleWidth(String line) {
        int w = 0;
        int from = 0;
        int tag;
        while ((tag = line.indexOf("%C", from)) >= 0) {
            w += font.stringWidth(line.substring(from, tag));
            from = tagEnd(line, tag);
        }
        return w + font.stringWidth(line.substring(from));
    }

    /** Splits text into lines of at most width pixels, keeping the tags in them. */
    private Vector wrap(String text, int width) {
        if (text == null)
            text = "";
        if (text.equals(wrappedText) && width == wrappedWidth)
            return wrappedLines;
        Vector lines = new Vector();
        StringBuffer line = new StringBuffer();
        int lineWidth = 0;
        int space = -1;
        int n = text.length();
        int i = 0;
        while (i < n) {
            char c = text.charAt(i);
            if (c == '%' && i + 1 < n && text.charAt(i + 1) == 'Q') {
                lines.addElement(line.toString());
                line.setLength(0);
                lineWidth = 0;
                space = -1;
                i += 2;
                continue;
            }
            if (c == '%' && i + 1 < n && text.charAt(i + 1) == 'C') {
                int end = tagEnd(text, i);
                line.append(text.substring(i, end));
                i = end;
                continue;
            }
            if (c == '\n') {
                lines.addElement(line.toString());
                line.setLength(0);
                lineWidth = 0;
                space = -1;
                i++;
                continue;
            }
            if (c == '\r') {
                i++;
                continue;
            }
            int w = font.charWidth(c);
            if (lineWidth + w > width && lineWidth > 0) {
                String rest = "";
                if (space >= 0) {
                    rest = line.toString().substring(space + 1);
                    line.setLength(space);
                }
                lines.addElement(line.toString());
                line.setLength(0);
                line.append(rest);
                lineWidth = visibleWidth(rest);
                space = -1;
                if (c == ' ') {
                    i++;
                    continue;
                }
            }
            if (c == ' ')
                space = line.length();
            line.append(c);
            lineWidth += w;
            i++;
        }
        if (line.length() > 0)
            lines.addElement(line.toString());
        wrappedText = text;
        wrappedWidth = width;
        wrappedLines = lines;
        return lines;
    }
}
