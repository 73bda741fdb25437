import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A sprite read from one pack entry: 1-bit modules (small bitmaps), frames that place one module
 * at an offset from the frame's origin, animations that list frames, and palettes of flat colours
 * (each module names the colour of the palette it is drawn in). The Images of a palette are
 * built on demand (buildPalette, or the first draw that needs them) while the raw data is held;
 * releaseData releases the raw data, after which only the palettes already built can be drawn.
 * A font is a sprite whose frame i is glyph i, with charMap and metrics attached by the caller.
 *
 * <p>Byte format read by load (all integers little-endian):
 * <pre>
 * u8  P                      palette count (at least 1), stored in paletteCount
 * u8  C                      colours per palette (at least 1)
 * P x C x u32                ARGB colour c of palette p
 * u16 M                      module count
 * M x { u8 w, u8 h, u8 c, ceil(w*h/8) bytes }
 *                            1-bit bitmap, rows top to bottom, bit 7 of a byte first;
 *                            a set bit is drawn in colour c of the palette, a clear bit is
 *                            transparent
 * u16 F                      frame count
 * F x { u16 module, s16 dx, s16 dy }
 *                            the module is drawn with its top-left at origin + (dx, dy)
 * u16 A                      animation count
 * A x { u8 n, n x u16 frame }
 * s16 pivotY
 * </pre>
 */
final class Sprite {
    /**
     * Scratch pixel buffer shared with the game (assigned by the caller); its contents are not
     * kept between calls.
     */
    static int[] buffer;
    /**
     * Maps a transform index (0 none, 1 horizontal mirror) to a drawRegion transform
     * (javax.microedition.lcdui.game.Sprite.TRANS_NONE, TRANS_MIRROR).
     */
    static int[] transforms = {0, 2};
    /**
     * Width in pixels of the text last drawn or measured.
     */
    static int lastWidth;
    /**
     * While not -1, digits are drawn at a fixed advance (the widest digit) so a running clock
     * does not jitter. The race timer sets it to 4 and back to -1.
     */
    static int fontId = -1;
    /**
     * Height of one text line of the font last used for text.
     */
    static int fontHeight;

    /**
     * Number of palettes; the bound for buildPalette's first argument.
     */
    int paletteCount;
    /**
     * The raw entry, held until releaseData; non-null means palettes can still be built.
     */
    byte[] frameData;
    /**
     * The built Images, indexed [palette][module]; a palette not built yet is null.
     */
    Image[][] frames;
    /**
     * The palette the next draw uses: 0 normal, 1 highlight, others as the data defines.
     */
    int palette;
    /**
     * Character code to glyph (frame) index, stored as bytes: read with &amp; 0xFF.
     */
    short[] charMap;
    /**
     * Four font metrics from the font pack, assigned by the caller; may be null.
     */
    short[] metrics;

    // colours[p][c]: colour c of palette p.
    private int[][] colours;
    private int[] moduleColour;
    private int[] moduleWidth;
    private int[] moduleHeight;
    private int[] moduleOffset;
    private int[] frameModule;
    private int[] frameDx;
    private int[] frameDy;
    private int[][] anims;
    private int pivotY;
    // Top and bottom of all frames relative to the origin, the vertical extent of a text line.
    private int textTop;
    private int textBottom;

    Sprite() {
    }

    /**
     * Parses one sprite entry starting at offset (format in the class comment) and keeps the
     * data for building palettes later.
     */
    void load(byte[] data, int offset) {
        int pos = offset;
        frameData = data;
        paletteCount = data[pos++] & 0xFF;
        int perPalette = data[pos++] & 0xFF;
        colours = new int[paletteCount][perPalette];
        for (int p = 0; p < paletteCount; p++) {
            for (int c = 0; c < perPalette; c++) {
                colours[p][c] = (data[pos] & 0xFF) | (data[pos + 1] & 0xFF) << 8
                        | (data[pos + 2] & 0xFF) << 16 | (data[pos + 3] & 0xFF) << 24;
                pos += 4;
            }
        }
        frames = new Image[paletteCount][];

        int count = readU16(data, pos);
        pos += 2;
        moduleWidth = new int[count];
        moduleHeight = new int[count];
        moduleOffset = new int[count];
        moduleColour = new int[count];
        for (int m = 0; m < count; m++) {
            moduleWidth[m] = data[pos++] & 0xFF;
            moduleHeight[m] = data[pos++] & 0xFF;
            moduleColour[m] = data[pos++] & 0xFF;
            moduleOffset[m] = pos;
            pos += (moduleWidth[m] * moduleHeight[m] + 7) >> 3;
        }

        count = readU16(data, pos);
        pos += 2;
        frameModule = new int[count];
        frameDx = new int[count];
        frameDy = new int[count];
        textTop = 0;
        textBottom = 0;
        for (int f = 0; f < count; f++) {
            frameModule[f] = readU16(data, pos);
            frameDx[f] = (short) readU16(data, pos + 2);
            frameDy[f] = (short) readU16(data, pos + 4);
            pos += 6;
            if (frameModule[f] < moduleWidth.length) {
                int top = frameDy[f];
                int bottom = top + moduleHeight[frameModule[f]];
                if (f == 0 || top < textTop) {
                    textTop = top;
                }
                if (f == 0 || bottom > textBottom) {
                    textBottom = bottom;
                }
            }
        }

        count = readU16(data, pos);
        pos += 2;
        anims = new int[count][];
        for (int a = 0; a < count; a++) {
            int n = data[pos++] & 0xFF;
            anims[a] = new int[n];
            for (int i = 0; i < n; i++) {
                anims[a][i] = readU16(data, pos);
                pos += 2;
            }
        }
        pivotY = (short) readU16(data, pos);
    }

    private static int readU16(byte[] data, int pos) {
        return (data[pos] & 0xFF) | (data[pos + 1] & 0xFF) << 8;
    }

    /**
     * Builds the Images of palette p into frames[p]. Does nothing once the raw data has been
     * released, for an unknown palette, or when the palette is already built.
     */
    void buildPalette(int p, int unused0, int unusedA, int unusedB) {
        if (frameData == null || p < 0 || p >= paletteCount || frames[p] != null) {
            return;
        }
        Image[] images = new Image[moduleWidth.length];
        for (int m = 0; m < images.length; m++) {
            int w = moduleWidth[m];
            int h = moduleHeight[m];
            if (w == 0 || h == 0 || moduleColour[m] >= colours[p].length) {
                continue;
            }
            int colour = colours[p][moduleColour[m]];
            int base = moduleOffset[m];
            int[] argb = new int[w * h];
            for (int i = 0; i < argb.length; i++) {
                if ((frameData[base + (i >> 3)] & (0x80 >> (i & 7))) != 0) {
                    argb[i] = colour;
                }
            }
            images[m] = Image.createRGBImage(argb, w, h, true);
        }
        frames[p] = images;
    }

    /**
     * Releases the raw data; only palettes already built can be drawn afterwards.
     */
    void releaseData() {
        frameData = null;
    }

    void setPalette(int p) {
        palette = p;
    }

    /**
     * The Images for palette p: an index past the palette count wraps, a palette not built yet
     * is built while the raw data is held, and otherwise the nearest built palette below it is
     * used. Returns null if no palette can be drawn.
     */
    private Image[] images(int p) {
        int n = frames.length;
        if (n == 0) {
            return null;
        }
        p = p < 0 ? 0 : p % n;
        if (frames[p] == null) {
            buildPalette(p, 0, -1, -1);
        }
        for (int i = 0; frames[p] == null && i < n; i++) {
            p = (p + n - 1) % n;
        }
        return frames[p];
    }

    /**
     * Draws frame `frame` in the current palette with its origin at (x, y). transform indexes
     * transforms; a mirrored frame also has its x offset mirrored about the origin.
     */
    void drawFrame(Graphics g, int frame, int x, int y, int transform) {
        if (frame < 0 || frame >= frameModule.length) {
            return;
        }
        int m = frameModule[frame];
        Image[] images = images(palette);
        if (images == null || m >= images.length || images[m] == null) {
            return;
        }
        int w = moduleWidth[m];
        int t = transform >= 0 && transform < transforms.length ? transforms[transform] : 0;
        int left = t == 2 ? x - frameDx[frame] - w : x + frameDx[frame];
        g.drawRegion(images[m], 0, 0, w, moduleHeight[m], t, left, y + frameDy[frame],
                Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Draws frame number frameInAnim of animation anim; indices out of range draw nothing.
     */
    void drawAnimFrame(Graphics g, int anim, int frameInAnim, int x, int y, int transform) {
        if (anim < 0 || anim >= anims.length || frameInAnim < 0 || frameInAnim >= anims[anim].length) {
            return;
        }
        drawFrame(g, anims[anim][frameInAnim], x, y, transform);
    }

    /**
     * Number of frames in animation anim, 0 if there is no such animation.
     */
    int getFrameCount(int anim) {
        return anim < 0 || anim >= anims.length ? 0 : anims[anim].length;
    }

    /**
     * Fills rect with {left, top, right, bottom} of the frame drawn with its origin at (x, y).
     * Width and height are at least 1.
     */
    void getFrameRect(int[] rect, int frame, int x, int y, int transform) {
        int left = 0;
        int top = 0;
        int w = 1;
        int h = 1;
        if (frame >= 0 && frame < frameModule.length && frameModule[frame] < moduleWidth.length) {
            left = frameDx[frame];
            top = frameDy[frame];
            w = Math.max(1, moduleWidth[frameModule[frame]]);
            h = Math.max(1, moduleHeight[frameModule[frame]]);
        }
        if (transform >= 0 && transform < transforms.length && transforms[transform] == 2) {
            left = -left - w;
        }
        rect[0] = x + left;
        rect[1] = y + top;
        rect[2] = x + left + w;
        rect[3] = y + top + h;
    }

    int getPivotY() {
        return pivotY;
    }

    /**
     * Fills the triangle with the given corners in the current colour.
     */
    static void paint(Graphics g, int x1, int y1, int x2, int y2, int x3, int y3) {
        g.fillTriangle(x1, y1, x2, y2, x3, y3);
    }

    /**
     * Draws one line of text in the current palette, placed by the MIDP anchor bits (0 is
     * top-left, BASELINE is taken as BOTTOM). BOTTOM puts the font's pivot at y: the bottom of
     * its line cell, which lies pivotY below the glyphs' origin and so leaves room under the
     * glyphs as a MIDP font's descent does (a pivot of 0 means the glyphs' bottom). Sets
     * lastWidth to the drawn width.
     */
    void drawText(Graphics g, String s, int x, int y, int anchor) {
        setText(s, 0, s.length());
        if ((anchor & Graphics.HCENTER) != 0) {
            x -= lastWidth / 2;
        } else if ((anchor & Graphics.RIGHT) != 0) {
            x -= lastWidth;
        }
        if ((anchor & Graphics.VCENTER) != 0) {
            y -= fontHeight / 2;
        } else if ((anchor & (Graphics.BOTTOM | Graphics.BASELINE)) != 0) {
            y -= pivotY != 0 ? pivotY - textTop : fontHeight;
        }
        textRun(g, s, 0, s.length(), x, y);
    }

    /**
     * Draws text split into lines at '\n'. Each line is aligned horizontally per the anchor;
     * VCENTER and BOTTOM place the whole block. Sets lastWidth to the widest line.
     */
    void drawTextAlt(Graphics g, String s, int x, int y, int anchor) {
        int pitch = textBottom - textTop + 2;
        int lines = 1;
        for (int i = s.indexOf('\n'); i >= 0; i = s.indexOf('\n', i + 1)) {
            lines++;
        }
        int block = lines * pitch - 2;
        if ((anchor & Graphics.VCENTER) != 0) {
            y -= block / 2;
        } else if ((anchor & (Graphics.BOTTOM | Graphics.BASELINE)) != 0) {
            y -= block;
        }
        int widest = 0;
        int start = 0;
        while (true) {
            int end = s.indexOf('\n', start);
            if (end < 0) {
                end = s.length();
            }
            int w = textRun(null, s, start, end, 0, 0);
            int left = x;
            if ((anchor & Graphics.HCENTER) != 0) {
                left -= w / 2;
            } else if ((anchor & Graphics.RIGHT) != 0) {
                left -= w;
            }
            textRun(g, s, start, end, left, y);
            widest = Math.max(widest, w);
            if (end >= s.length()) {
                break;
            }
            start = end + 1;
            y += pitch;
        }
        lastWidth = widest;
    }

    /**
     * Measures s[from, to) into lastWidth without drawing.
     */
    void setText(String s, int from, int to) {
        lastWidth = textRun(null, s, from, to, 0, 0);
    }

    /**
     * Glyph frame of character c, or -1 when the font has none.
     */
    private int glyph(char c) {
        if (charMap == null || c >= charMap.length) {
            return -1;
        }
        int f = charMap[c] & 0xFF;
        return f < frameModule.length && frameModule[f] < moduleWidth.length ? f : -1;
    }

    /**
     * Draws s[from, to) with the top of the line at y (when g is not null) and returns its
     * width. A space advances 4 pixels, a glyph its width plus 1.
     */
    private int textRun(Graphics g, String s, int from, int to, int x, int y) {
        fontHeight = textBottom - textTop;
        int digitWidth = 0;
        if (fontId != -1) {
            for (char c = '0'; c <= '9'; c++) {
                int f = glyph(c);
                if (f >= 0) {
                    digitWidth = Math.max(digitWidth, moduleWidth[frameModule[f]]);
                }
            }
        }
        int pen = x;
        for (int i = from; i < to; i++) {
            char c = s.charAt(i);
            if (c == ' ') {
                pen += 4;
                continue;
            }
            int f = glyph(c);
            if (f < 0) {
                continue;
            }
            int w = moduleWidth[frameModule[f]];
            int cell = w;
            if (digitWidth > 0 && c >= '0' && c <= '9') {
                cell = digitWidth;
            }
            if (g != null) {
                drawFrame(g, f, pen + (cell - w) / 2 - frameDx[f], y - textTop, 0);
            }
            pen += cell + 1;
        }
        return pen - x;
    }
}
