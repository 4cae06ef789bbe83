/*
 * Renders bitmap-font text for one font id. The constructor reads spacing and line height from the
 * font's index row and builds a character-to-Glyph table from its mesh. The public draw methods
 * adjust the position for anchors, alignment, wrapping and the screen offset, then pass character
 * ranges to drawRun, which turns each range into a QuadGroup of textured quads drawn at an offset.
 * drawRun either builds a throwaway GlyphRun from the shared pool or reuses one from a
 * per-renderer layout cache whose LineBudget policy returns evicted runs to that pool. createAll
 * must run before the static renderers table is used.
 */
package platforms.render;

import app.CupidGameScreen;

import java.util.Hashtable;

import javax.microedition.khronos.opengles.GL11;

public class TextRenderer {
    /**
     * Null until createAll fills it with one renderer per font id from 0 to 81, each at the index
     * equal to its id; clearAll tolerates null.
     */
    public static TextRenderer[] renderers = null;

    /**
     * Maps each character, as a Character key, to its Glyph; characters missing from the table
     * draw nothing and advance by getCharWidth.
     */
    private Hashtable glyphs;
    private Hashtable textCache = new Hashtable();
    /**
     * Per-renderer cache of GlyphRun layouts keyed by a hash of the drawn characters; its
     * LineBudget reports needsTrim once the cached runs hold 500 characters.
     */
    private platforms.Android.tools.BoundedCache layoutCache;
    /**
     * Font texture key from column 0 of the index row, passed to getImage and releaseImage on each
     * draw.
     */
    private short imageKey;
    protected int spaceWidth;
    protected int tabWidth;
    protected int lineHeight;
    protected short id;

    /**
     * Shared source of GlyphRun items: drawRun obtains runs from it and returns fresh ones after
     * drawing, while cached runs come back through LineBudget.remove when they are evicted.
     */
    app.cache.value.ObjectPool pool = new GlyphPool( this, 1000 );

    private TextRenderer() {
        this((short) 0);
    }

    /**
     * Index row columns 1, 2 and 3 give the space width, the tab width and the line height;
     * loadFont then builds the glyph table and the layout cache.
     */
    public TextRenderer(short fontId) {
        int[] rawData = ResourceManager.getIndexRow(fontId);
        spaceWidth = rawData[1];
        tabWidth = rawData[2];
        lineHeight = rawData[3];
        id = fontId;
        loadFont(fontId);
    }

    private void loadFont(short id) {
        // The font image's key is read from the index row.
        imageKey = (short) ResourceManager.getIndexRow(id)[0];
        int[][] mesh = ResourceManager.getMesh(id);
        glyphs = makeGlyphs(mesh);
        // Each renderer gets its own cache and LineBudget, so cached layouts are never shared
        // between fonts.
        layoutCache = new platforms.Android.tools.BoundedCache( new LineBudget( this ) );
    }

    // Anchor bits: 1 horizontal center, 2 vertical center, 8 right, 0x10 top, 0x20 bottom
    public void drawAnchored(final platforms.Android.CanvasGraphics g, final app.cache.value.DrawPoolItem chars,
                             int x, int y, int anchor, boolean fresh) {
        // Empty text returns before the anchor checks, so invalid anchor bits throw only for
        // non-empty text.
        if (chars.length() == 0)
            return;
        // Throws if more than one of 4, 8 and 1 is set.
        if (Integer.bitCount(anchor & (4 | 8 | 1)) > 1)
            throw new IllegalArgumentException(ResourceManager.strings[231]);
        // Throws if more than one of 0x10, 0x20 and 2 is set.
        if (Integer.bitCount(anchor & (0x10 | 0x20 | 2)) > 1)
            throw new IllegalArgumentException(ResourceManager.strings[231]);
        // With no vertical bit set, the anchor defaults to 0x10, which leaves y unchanged; only
        // 0x20 and 2 move y.
        if ((anchor & (0x10 | 0x20 | 2)) == 0)
            anchor |= 0x10;
        // Example: a text 100 wide, anchor 1|0x20, line height 20, drawn at (200, 50) starts at x
        // 150, y 30; bits 4 and 0x10 cause no shift.
        if ((anchor & 8) != 0)
            x -= measureWidth(chars);
        else if ((anchor & 1) != 0)
            x -= measureWidth(chars) / 2;
        if ((anchor & 0x20) != 0)
            y -= getLineHeight();
        else if ((anchor & 2) != 0)
            y -= getLineHeight() / 2;
        drawSegment(g, chars, null, x, y, fresh);
    }

    // ---- generic primitives ----

    private static Hashtable makeGlyphs(int[][] glyphs) {
        // Column 0 of each row, cast to char, is the key, and a later row with the same character
        // replaces an earlier one; the other columns go to the Glyph constructor in the order
        // shown, with column 2 before column 1.
        Hashtable hash = new Hashtable();
        for (int i = 0; i < glyphs.length; i++) {
            int[] glyph = glyphs[i];
            hash.put((char) glyph[0],
                    new Glyph(glyph[2], glyph[1],
                            glyph[3], glyph[4], glyph[5],
                            (short) glyph[6], (short) glyph[7],
                            (short) glyph[8], (short) glyph[9]));
        }
        return hash;
    }

    private final void drawLayout(final platforms.Android.CanvasGraphics g, final app.cache.value.DrawPoolItem chars,
                                  final app.cache.Segment range, int x, int y) {
        int start = range != null ? range.start : 0;
        int end = range != null ? range.end : chars.length();
        int drawX = x;
        // Example: glyphs with advances 7 and 9, starting at x 10, are drawn at x 10 and x 17.
        for (int i = start; i < end; ++i) {
            // Draws one glyph per character; a character with no glyph only advances, as in
            // buildLayout.
            Glyph glyph = (Glyph) glyphs.get(chars.charAt(i));
            // Each character is drawn as a fresh one-character run, so it bypasses the layout
            // cache. The run places its quad at the glyph's offsetX itself.
            drawRun(g, chars, i, i + 1, drawX, y, true);
            drawX += glyph != null ? glyph.advance : getCharWidth(chars.charAt(i));
        }
    }

    /**
     * Draws the whole range as one run at x; the run is cached unless fresh is true.
     */
    private final void drawLineAligned(final platforms.Android.CanvasGraphics g, final app.cache.value.DrawPoolItem chars,
                                app.cache.Segment range, int x, int y, boolean fresh) {
        int start = range != null ? range.start : 0;
        int end = range != null ? range.end : chars.length();
        drawRun(g, chars, start, end, x, y, fresh);
    }

    /**
     * Gets a layout for the characters from start to end and draws it at (x, y); the layout is
     * positioned only by setOffset, so one cached layout serves the same text at any position.
     */
    private final void drawRun(final platforms.Android.CanvasGraphics g, final app.cache.value.DrawPoolItem chars,
                               int start, int end, int x, int y, boolean fresh) {
        GlyphRun item;
        if (!fresh) {
            // The key starts at hashInt(0) and folds in each character with fnvHash; it holds
            // neither font nor position, because each renderer has its own cache and the position
            // is applied later.
            int key = app.cache.Trig.hashInt(0);
            for (int i = start; i < end; ++i)
                key = app.cache.Trig.fnvHash(key, chars.charAt(i));
            item = (GlyphRun) layoutCache.get(key);
            if (item == null) {
                // On a cache miss a pooled run is filled and handed to the cache, which then owns
                // it, so the release at the end of this method skips it.
                item = (GlyphRun) pool.obtain();
                // The character count is what LineBudget adds up.
                item.charCount = end - start;
                item.layout = buildLayout(chars, item.layout, start, end);
                layoutCache.put(key, item);
            }
        } else {
            // Fresh runs are rebuilt on every call and never enter the cache.
            item = (GlyphRun) pool.obtain();
            item.charCount = end - start;
            item.layout = buildLayout(chars, item.layout, start, end);
        }
        // A null layout means the range held only whitespace, so no texture is fetched and nothing
        // is drawn.
        if (item.layout != null) {
            // The font image is fetched for each draw and released right after it, keeping
            // getImage and releaseImage paired; a missing image throws.
            final platforms.Android.tools.Texture texture = ResourceManager.getImage(imageKey, "fonts", true);
            if (texture == null)
                throw new RuntimeException("Invalid font image: " + imageKey);
            item.layout.setOffset(x, y);
            item.layout.texture = texture;
            item.layout.draw();
            ResourceManager.releaseImage(imageKey);
        }
        // Cached runs stay owned by layoutCache until LineBudget.remove releases them.
        if (fresh)
            pool.release(item);
    }

    /**
     * Reuses the QuadGroup passed in, or creates one sized by the number of non-whitespace
     * characters, then adds one quad per character that has a glyph, laid out left to right from x
     * 0.
     */
    private final platforms.Android.tools.QuadGroup buildLayout(final app.cache.value.DrawPoolItem chars,
                                        final platforms.Android.tools.QuadGroup quadGroup, int start, int end) {
        int length = end - start;
        int quadCount = 0;
        for (int i = 0; i < length; ++i) {
            char c = chars.charAt(start + i);
            if (!Character.isWhitespace(c))
                quadCount++;
        }
        // An empty or all-whitespace range, such as two spaces, gives quadCount 0 and returns
        // null.
        if (quadCount == 0) {
            return null;
        }
        platforms.Android.tools.QuadGroup result = quadGroup;
        if (result == null)
            result = new platforms.Android.tools.QuadGroup(quadCount, null);
        int drawX = 0;
        for (int i = 0; i < length; ++i) {
            char c = chars.charAt(start + i);
            Glyph glyph = (Glyph) glyphs.get(c);
            if (glyph != null) {
                // Example: advances 7 then 9, each with offsetX 1, put the quads at x 1 and x 8; a
                // space between them would add spaceWidth.
                int quad = result.addQuad(drawX + glyph.offsetX, 0, glyph.width, glyph.height);
                result.setQuadRegion(quad, glyph.texU0, glyph.texV0, glyph.texU1, glyph.texV1);
                drawX += glyph.advance;
            } else {
                drawX += getCharWidth(c);
            }
        }
        return result;
    }

    /**
     * Width of characters missing from the glyph table: space and tab use the index-row widths,
     * and every other character takes no room.
     */
    protected int getCharWidth(char c) {
        switch (c) {
            case ' ':
                return spaceWidth;
            case '\t':
                return tabWidth;
            default:
                return 0;
        }
    }

    /**
     * Gap between wrapped lines; because it is 0, measureHeight reduces to line count times
     * lineHeight.
     */
    public int getSpacing() {
        return 0;
    }

    public int getLineHeight() {
        return lineHeight;
    }

    public int measureWidth(final app.cache.value.DrawPoolItem chars) {
        return measureRange(chars, null);
    }

    /**
     * Wraps the text to targetWidth after converting it with Scale, measures each line of the
     * wrap's pendingRecord with measureRange and returns the widest; the wrap goes back to
     * LineBreaker before returning.
     */
    public int measureWrapWidth(final app.cache.value.DrawPoolItem chars, int y, int targetWidth) {
        app.cache.PooledItem wrap
                = app.cache.LineBreaker.wrap(id, chars,
                app.cache.Scale.roundToTile(app.cache.Scale.scaleByUnit(targetWidth)),
                true, false);
        int maximum = 0;
        for (int i = 0, size = wrap.items.size(); i < size; i++) {
            final app.cache.Segment range = (app.cache.Segment) wrap.items.elementAt(i);
            maximum = Math.max(maximum, measureRange(wrap.pendingRecord, range));
        }
        app.cache.LineBreaker.release(wrap);
        return maximum;
    }

    /**
     * Adds the first character's offsetX plus advance, the last character's offsetX plus width and
     * the advance of each character in between, with getCharWidth for characters that have no
     * glyph; empty gives 0. Example: A (offsetX 1, advance 10) and B (offsetX 2, width 8) give 11
     * + 10 = 21 for "AB".
     */
    public int measureRange(final app.cache.value.DrawPoolItem chars, final app.cache.Segment range) {
        final int start = range != null ? range.start : 0;
        final int end = range != null ? range.end : chars.length();
        final int length = end - start;
        if (length == 0)
            return 0;
        int sum = 0;
        Glyph first = (Glyph) glyphs.get(chars.charAt(start));
        if (first != null)
            sum += first.offsetX + first.advance;
        else
            sum += getCharWidth(chars.charAt(start));
        // A single character counts only its offsetX plus advance, since it is both first and
        // last.
        if (length > 1) {
            Glyph last = (Glyph) glyphs.get(chars.charAt(start + length - 1));
            if (last != null)
                sum += last.offsetX + last.width;
            else
                sum += getCharWidth(chars.charAt(start + length - 1));
        }
        for (int i = start + 1; i < start + length - 1; ++i) {
            char ch = chars.charAt(i);
            Glyph g = (Glyph) glyphs.get(ch);
            if (g != null)
                sum += g.advance;
            else
                sum += getCharWidth(ch);
        }
        return sum;
    }

    /**
     * n wrapped lines measure n times (lineHeight + spacing) minus one spacing; example: line
     * height 20 and 3 lines give 60.
     */
    public int measureHeight(final app.cache.value.DrawPoolItem chars, int y, int targetWidth) {
        // Empty text still reports the height of one line.
        if (chars.length() == 0)
            return getLineHeight();
        app.cache.PooledItem wrap
                = app.cache.LineBreaker.wrap(id, chars,
                app.cache.Scale.roundToTile(app.cache.Scale.scaleByUnit(targetWidth)),
                true, false);
        int wrapSize = wrap.items.size();
        app.cache.LineBreaker.release(wrap);
        return (getLineHeight() + getSpacing()) * wrapSize - getSpacing();
    }

    /**
     * Wraps the text to a width scaled from alignedWidth relative to GameLoop.viewWidth, then
     * draws each line lineHeight below the one before it. fresh goes only to LineBreaker.wrap,
     * while defer becomes drawSegment's fresh flag, so defer true bypasses the layout cache.
     */
    public void drawAligned(final platforms.Android.CanvasGraphics g, final app.cache.value.DrawPoolItem chars,
                            int x, int y, int alignedWidth, int height, int align, boolean fresh, boolean defer) {
        // Empty text returns before the align check, so an invalid align value throws only for
        // non-empty text.
        if (chars.length() == 0) {
            return;
        }
        // align: 0 left, 1 center, 2 right
        if (align != 0 && align != 1 && align != 2)
            throw new IllegalArgumentException(ResourceManager.strings[230]);
        // For align 0 drawX is never reassigned, so every line starts at x.
        int drawX = x;
        app.cache.PooledItem lines
                = app.cache.LineBreaker.wrap(id, chars,
                    app.cache.Scale.roundToTile(2304000L) * alignedWidth / app.GameLoop.viewWidth, fresh, !defer);
        for (int i = 0, lineCount = lines.items.size(); i < lineCount; ++i) {
            app.cache.Segment range = (app.cache.Segment) lines.items.elementAt(i);
            int drawY = y + getLineHeight() * i;
            int width = measureRange(lines.pendingRecord, range);
            if (align == 2)
                drawX = x + alignedWidth - width;
            else if (align == 1)
                drawX = x + (alignedWidth - width) / 2;
            drawSegment(g, lines.pendingRecord, range, drawX, drawY, defer);
        }
        // The wrap is released only after every line is drawn, because each range indexes into its
        // pendingRecord.
        app.cache.LineBreaker.release(lines);
    }

    /**
     * Skips empty ranges and lines lying wholly above 0 or starting below viewHeight, tested
     * before the screen offset is added. It then adds CupidGameScreen's offset and picks the
     * per-character or the single-run path.
     */
    public void drawSegment(final platforms.Android.CanvasGraphics g, final app.cache.value.DrawPoolItem chars,
                            final app.cache.Segment range, int x, int y, boolean fresh) {
        int first = range != null ? range.start : 0;
        int last = range != null ? range.end : chars.length();
        int length = last - first;
        if (length == 0 || y + getLineHeight() < 0 || y > CupidGameScreen.viewHeight)
            return;
        // Shift by the screen offset
        x+=CupidGameScreen.offsetX;
        // The vertical shift uses the y offset, as the x shift above uses offsetX.
        y+=CupidGameScreen.offsetY;
        // Spans accepted by LineBreaker.isNumberSpan always draw with fresh per-character runs, so
        // the fresh flag only affects drawLineAligned.
        if (app.cache.LineBreaker.isNumberSpan(chars, range))
            drawLayout(g, chars, range, x, y);
        else
            drawLineAligned(g, chars, range, x, y, fresh);
    }

    /**
     * Must run before renderers is read: it initialises LineBreaker first, then builds renderers
     * for font ids 81 down to 0, each constructor reading index and mesh data from
     * ResourceManager.
     */
    public static void createAll()
    {
        app.cache.LineBreaker.init();
        renderers = new TextRenderer[82];

        renderers[81] = new TextRenderer((short)81);
        renderers[80] = new TextRenderer((short)80);
        renderers[79] = new TextRenderer((short)79);
        renderers[78] = new TextRenderer((short)78);
        renderers[77] = new TextRenderer((short)77);
        renderers[76] = new TextRenderer((short)76);
        renderers[75] = new TextRenderer((short)75);
        renderers[74] = new TextRenderer((short)74);
        renderers[73] = new TextRenderer((short)73);
        renderers[72] = new TextRenderer((short)72);
        renderers[71] = new TextRenderer((short)71);
        renderers[70] = new TextRenderer((short)70);
        renderers[69] = new TextRenderer((short)69);
        renderers[68] = new TextRenderer((short)68);
        renderers[67] = new TextRenderer((short)67);
        renderers[66] = new TextRenderer((short)66);
        renderers[65] = new TextRenderer((short)65);
        renderers[64] = new TextRenderer((short)64);
        renderers[63] = new TextRenderer((short)63);
        renderers[62] = new TextRenderer((short)62);
        renderers[61] = new TextRenderer((short)61);
        renderers[60] = new TextRenderer((short)60);
        renderers[59] = new TextRenderer((short)59);
        renderers[58] = new TextRenderer((short)58);
        renderers[57] = new TextRenderer((short)57);
        renderers[56] = new TextRenderer((short)56);
        renderers[55] = new TextRenderer((short)55);
        renderers[54] = new TextRenderer((short)54);
        renderers[53] = new TextRenderer((short)53);
        renderers[52] = new TextRenderer((short)52);
        renderers[51] = new TextRenderer((short)51);
        renderers[50] = new TextRenderer((short)50);
        renderers[49] = new TextRenderer((short)49);
        renderers[48] = new TextRenderer((short)48);
        renderers[47] = new TextRenderer((short)47);
        renderers[46] = new TextRenderer((short)46);
        renderers[45] = new TextRenderer((short)45);
        renderers[44] = new TextRenderer((short)44);
        renderers[43] = new TextRenderer((short)43);
        renderers[42] = new TextRenderer((short)42);
        renderers[41] = new TextRenderer((short)41);
        renderers[40] = new TextRenderer((short)40);
        renderers[39] = new TextRenderer((short)39);
        renderers[38] = new TextRenderer((short)38);
        renderers[37] = new TextRenderer((short)37);
        renderers[36] = new TextRenderer((short)36);
        renderers[35] = new TextRenderer((short)35);
        renderers[34] = new TextRenderer((short)34);
        renderers[33] = new TextRenderer((short)33);
        renderers[32] = new TextRenderer((short)32);
        renderers[31] = new TextRenderer((short)31);
        renderers[30] = new TextRenderer((short)30);
        renderers[29] = new TextRenderer((short)29);
        renderers[28] = new TextRenderer((short)28);
        renderers[27] = new TextRenderer((short)27);
        renderers[26] = new TextRenderer((short)26);
        renderers[25] = new TextRenderer((short)25);
        renderers[24] = new TextRenderer((short)24);
        renderers[23] = new TextRenderer((short)23);
        renderers[22] = new TextRenderer((short)22);
        renderers[21] = new TextRenderer((short)21);
        renderers[20] = new TextRenderer((short)20);
        renderers[19] = new TextRenderer((short)19);
        renderers[18] = new TextRenderer((short)18);
        renderers[17] = new TextRenderer((short)17);
        renderers[16] = new TextRenderer((short)16);
        renderers[15] = new TextRenderer((short)15);
        renderers[14] = new TextRenderer((short)14);
        renderers[13] = new TextRenderer((short)13);
        renderers[12] = new TextRenderer((short)12);
        renderers[11] = new TextRenderer((short)11);
        renderers[10] = new TextRenderer((short)10);
        renderers[9] = new TextRenderer((short)9);
        renderers[8] = new TextRenderer((short)8);
        renderers[7] = new TextRenderer((short)7);
        renderers[6] = new TextRenderer((short)6);
        renderers[5] = new TextRenderer((short)5);
        renderers[4] = new TextRenderer((short)4);
        renderers[3] = new TextRenderer((short)3);
        renderers[2] = new TextRenderer((short)2);
        renderers[1] = new TextRenderer((short)1);
        renderers[0] = new TextRenderer((short)0);
    }

    /**
     * Empties each renderer's layout cache; it does nothing before createAll has run and skips
     * null entries.
     */
    public static void clearAll()
    {
        if ( renderers == null ) return;

        for(TextRenderer renderer : renderers)
        {
            if( renderer != null ) 
                renderer.layoutCache.clear();
        }
    }
}
