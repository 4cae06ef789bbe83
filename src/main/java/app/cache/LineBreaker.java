/*
 * Wraps text into line segments for a font page and a width limit, and caches the results. wrap
 * copies the input with CRLF turned into LF and splits it at newlines into Segments. When check is
 * set, it breaks each paragraph with breakBetween, which measures spans with widthBetween against
 * per-character width triples and picks break points by charClass and needsBreak. Buffers come
 * from pools, and cached ones are marked dirty so that release leaves them alone. init must run
 * before any wrap call with check set.
 */
package app.cache;

import app.cache.value.DrawPoolItem;
import app.cache.value.ObjectPool;
import java.util.Enumeration;
import java.util.Vector;
import platforms.render.ResourceManager;

public final class LineBreaker {
    
    private static final ObjectPool pagePool = new BufferFactory();
    final static ObjectPool segmentPool = new GroupBufferFactory();
    
    /**
     * Holds one width table per page, indexed by the page argument, and stays null until init
     * runs.
     */
    private static IntHashtable[] pageTables = null;
    private static final IntHashtable tableCache = new IntHashtable();
    /**
     * Once this many entries are cached, the next upload flushes the whole cache rather than
     * evicting a single entry.
     */
    private static final int MAX_CACHE_ENTRIES = 50;
    
    private static final char[] newlineChars = {'\n', '\r'};
    
    /**
     * Returns the smallest index, at or after start, of any char in chars, or -1. For "a\rb\n"
     * with start 0, the '\n' search gives 3 and the '\r' search gives 1, so 1 is returned.
     */
    public static int indexOfAny(final DrawPoolItem s, int start, final char[] chars) {
        if (s == null || s.length() == 0 || start >= s.length() || chars == null || chars.length == 0) {
            return -1;
        }
        int min = Integer.MAX_VALUE;
        for (int i = 0; i < chars.length; ++i) {
            final int idx = s.indexOf(chars[i], start);
            if (idx < min && idx != -1) {
                min = idx;
            }
        }
        if (min == Integer.MAX_VALUE) {
            min = -1;
        }
        return min;
    }
    
    /**
     * Reads the triple stored under key 105. Up to init[2]+init[0] gives 0, and up to that plus
     * init[1]+init[0] gives 1. Beyond that, the excess is divided by init[2] and halved, rounding
     * up. With init {1,4,6} and wpos 30, the edges are 7 and 12, (30-12)/6 is 3, and (3+3)/2 gives
     * 3.
     */
    private static final int widthAt(final short page, int wpos) {
        final IntHashtable table = LineBreaker.pageTables[page];
        final int[] init = (int[])table.get(105);
        final int leadingEdge = init[2] + init[0];
        if (wpos <= leadingEdge) {
            return 0;
        }
        final int bodyEdge = leadingEdge + init[1] + init[0];
        if (wpos <= bodyEdge) {
            return 1;
        }
        wpos -= bodyEdge;
        wpos /= init[2];
        return (wpos + 2 + 1) / 2;
    }
    
    /**
     * The first char adds [2]+[0], the last adds [1]+[0], and each char between adds [2]; chars
     * with no entry add nothing. For "abc" the result is a[2]+a[0]+b[2]+c[1]+c[0].
     */
    private static final int widthBetween(final short page, final DrawPoolItem s, final int startOff, int endOff, final boolean widerRight) {
        final IntHashtable table = LineBreaker.pageTables[page];
        int width = 0;
        final int span = endOff - startOff;
        if (span == 0) {
            return 0;
        }
        final int[] first = (int[])table.get(s.charAt(startOff));
        if (first != null) {
            width = first[2] + 0 + first[0];
        }
        if (span > 1 || widerRight) {
            // with widerRight the trailing glyph is a hyphen ('-' = 45)
            final int[] finish = (int[])table.get(widerRight ? 45 : s.charAt(endOff - 1));
            if (finish != null) {
                width = width + finish[1] + finish[0];
            }
        }
        // With widerRight the hyphen stood in as the last char, so every char after the first is
        // measured as a middle char.
        if (!widerRight) {
            --endOff;
        }
        for (int i = startOff + 1; i < endOff; ++i) {
            final int[] middle = (int[])table.get(s.charAt(i));
            width = (middle != null) ? middle[2] + width : width;
        }
        return width;
    }
    
    /**
     * Each row is {key, v0, v1, v2}, and the three values are stored as an int[] under the key.
     */
    private static final IntHashtable buildWidthTable(final int[][] regions) {
        final IntHashtable h = new IntHashtable();
        for (int i = 0; i < regions.length; ++i) {
            h.put(regions[i][0], new int[] { regions[i][1], regions[i][2], regions[i][3] });
        }
        return h;
    }
    
    /**
     * A null source yields an empty pooled buffer. Without check, the result is only the newline
     * split, with no width wrapping and no cache use.
     */
    public static PooledItem wrap(final short page, final DrawPoolItem source, final int ratio, final boolean check, final boolean upload) {
        if (source == null) {
            return (PooledItem)LineBreaker.pagePool.obtain();
        }
        final DrawPoolItem charCopy = ResourceManager.obtainDrawPoolItem();
        copyLines(source, charCopy);
        int hashcode = 0;
        if (check) {
            // The key mixes page, the hash of the unconverted source and ratio, so the same text
            // at another width or page gets its own entry.
            final int baseHash = Trig.hashInt(page);
            hashcode = Trig.fnvHash(Trig.fnvHash(baseHash, source.hashCode()), ratio);
            // The hash can collide, so a cache hit counts only if the stored text equals the
            // source; both are compared as text after the line-end conversion.
            if (LineBreaker.tableCache.containsKey(hashcode)) {
                final PooledItem hit = (PooledItem)LineBreaker.tableCache.get(hashcode);
                if (charCopy.toString().equals(hit.pendingRecord.toString())) {
                    ResourceManager.drawPool.release(charCopy);
                    return hit;
                }
            }
        }
        final PooledItem result = (PooledItem)LineBreaker.pagePool.obtain();
        result.pendingRecord = charCopy;
        result.recycled = true;
        splitInto(LineBreaker.newlineChars, result);
        if (check) {
            final PooledItem entry = (PooledItem)LineBreaker.pagePool.obtain();
            entry.pendingRecord = charCopy;
            entry.recycled = true;
            result.recycled = false;
            // This is the width available to every line of this text.
            final int pageWidth = ratio - widthAt(page, ratio);
            for (int i = 0; i < result.items.size(); ++i) {
                final Segment seg = (Segment)result.items.elementAt(i);
                // Empty paragraphs are copied as they are, so blank lines survive and breakBetween
                // never gets an empty range.
                if (seg.end - seg.start == 0) {
                    final Segment clone = (Segment)LineBreaker.segmentPool.obtain();
                    clone.copyFrom(seg);
                    entry.items.addElement(clone);
                }
                else {
                    int block = seg.start;
                    // Each pass takes one line. breakBetween always sets next beyond block, so the
                    // loop ends.
                    while (block < seg.end) {
                        final Segment breaker = (Segment)LineBreaker.segmentPool.obtain();
                        breakBetween(charCopy, block, seg.end, pageWidth, page, breaker);
                        block = breaker.next;
                        entry.items.addElement(breaker);
                    }
                }
            }
            LineBreaker.pagePool.release(result);
            if (upload) {
                // When the cache is full, every cached buffer goes back to the pool before the
                // table is emptied.
                if (LineBreaker.tableCache.size() >= MAX_CACHE_ENTRIES) {
                    final Enumeration values = LineBreaker.tableCache.elements();
                    while (values.hasMoreElements()) {
                        final PooledItem cached = (PooledItem)values.nextElement();
                        LineBreaker.pagePool.release(cached);
                    }
                    LineBreaker.tableCache.clear();
                }
                // dirty stops release from pooling a cached buffer. Any buffer displaced under the
                // same hash is released instead.
                entry.dirty = true;
                LineBreaker.pagePool.release((PooledItem)LineBreaker.tableCache.put(hashcode, entry));
            }
            return entry;
        }
        return result;
    }
    
    public static void init() {
        final int[][][] pages = ResourceManager.getWidthTables();
        LineBreaker.pageTables = new IntHashtable[pages.length];
        for (int i = 0; i < pages.length; ++i) {
            LineBreaker.pageTables[i] = buildWidthTable(pages[i]);
        }
    }
    
    /**
     * Fallback when no break point was found. Class 0 trims chars from pos until the text plus a
     * hyphen fits, always keeping at least one char. Classes 1 and 2 break right at pos. The
     * returned start, end and next are relative, and the caller adds wstart.
     */
    private static final void applyCharClass(final int cclass, final short page, final DrawPoolItem source, final int charBarrier, int pos, final int pageWidth, final Segment breaker) {
        int rem = 0;
        switch (cclass) {
            case 0: {
                // pos is relative to charBarrier, so the measured span ends at charBarrier + pos;
                // end starts at pos in case the first measure already fits.
                breaker.end = pos;
                // pos 0 gives an empty span that measures 0, so the loop always stops.
                for (rem = widthBetween(page, source, charBarrier, charBarrier + pos, true); rem > pageWidth && pos > 0; rem = widthBetween(page, source, charBarrier, charBarrier + pos, true)) {
                    --pos;
                    breaker.end = pos;
                }
                // One char is kept so that the line is never empty and the caller advances.
                if (pos == 0) {
                    breaker.end = 1;
                    pos = 1;
                }
                breaker.start = 0;
                breaker.next = pos;
                breaker.hard = true;
                break;
            }
            // No trimming is needed here, because breakBetween passes a length whose span already
            // measured within pageWidth.
            case 1:
            case 2: {
                breaker.start = 0;
                breaker.end = pos;
                breaker.next = pos;
                break;
            }
            default: {
                throw new IllegalArgumentException("Unknown char class: " + cclass);
            }
        }
    }
    
    /**
     * Fills breaker with one line starting at wstart: its end is exclusive and drops a trailing
     * space, and next is where the following line begins.
     */
    private static final void breakBetween(final DrawPoolItem source, final int wstart, final int end, final int pageWidth, final short page, final Segment breaker) {
        int width = 0;
        width = widthBetween(page, source, wstart, end, false);
        if (width <= pageWidth) {
            breaker.start = wstart;
            breaker.end = end;
            breaker.next = breaker.end;
            return;
        }
        // Grows the span until it overflows. Since the full range already overflows, inc never
        // passes end - wstart.
        int inc = 1;
        while (true) {
            width = widthBetween(page, source, wstart, wstart + inc, false);
            if (width > pageWidth) {
                break;
            }
            ++inc;
        }
        // A single char wider than the line is placed alone so that progress is still made.
        if (inc == 1) {
            breaker.start = wstart;
            breaker.end = wstart + 1;
            breaker.next = wstart + 1;
            return;
        }
        // [wstart, last) is the longest prefix that fits. The scan goes back from there, looking
        // for a break between i-1 and i.
        final int last = wstart - 1 + inc;
        int i = last;
        while (i > wstart) {
            final int prevcclass = charClass(source.charAt(i - 1));
            final int cclass = charClass(source.charAt(i));
            // A trailing space is left out of the line but still skipped by next.
            if (prevcclass == 3) {
                breaker.next = i;
                if (isSpace(source.charAt(i - 1))) {
                    breaker.start = wstart;
                    breaker.end = --i;
                    return;
                }
                breaker.start = wstart;
                breaker.end = i;
                return;
            }
            else if (cclass == 3) {
                breaker.next = i + 1;
                if (isSpace(source.charAt(i))) {
                    breaker.start = wstart;
                    breaker.end = i;
                    return;
                }
                breaker.start = wstart;
                breaker.end = ++i;
                return;
            }
            else if (prevcclass != cclass) {
                breaker.start = wstart;
                breaker.end = i;
                breaker.next = i;
                return;
            }
            else if (needsBreak(prevcclass, source, i)) {
                breaker.start = wstart;
                breaker.end = i;
                breaker.next = i;
                return;
            }
            else {
                --i;
            }
        }
        // When no break point is found, the fallback depends on the class of the first char and
        // gets the fitting length relative to wstart.
        applyCharClass(charClass(source.charAt(wstart)), page, source, wstart, last - wstart, pageWidth, breaker);
        final Segment segment = breaker;
        // applyCharClass works relative to wstart; start, end and next all move back to absolute.
        segment.start += wstart;
        segment.end += wstart;
        segment.next += wstart;
    }
    
    /**
     * Lone CR or LF chars are kept, so "a\r\nb" becomes "a\nb". A null or empty source leaves dest
     * untouched, not cleared.
     */
    public static final void copyLines(final DrawPoolItem source, final DrawPoolItem dest) {
        if (source == null || source.length() == 0 || dest == null) {
            return;
        }
        dest.clear();
        int start = 0;
        int idx = source.indexOf("\r\n");
        if (idx == -1) {
            dest.append(source);
            return;
        }
        while (idx != -1) {
            if (start < idx) {
                dest.append(source, start, idx);
            }
            dest.append("\n");
            start = idx + 2;
            idx = source.indexOf("\r\n", start);
        }
        if (start < source.length()) {
            dest.append(source, start);
        }
    }
    
    public static void release(final PooledItem buff) {
        if (buff != null && !buff.dirty) {
            LineBreaker.pagePool.release(buff);
        }
    }
    
    /**
     * Appends to out.items and keeps any segments already there. "ab\ncd" yields [0,2) and [3,5),
     * while "ab\n" yields [0,2) and an empty [3,3).
     */
    public static void splitInto(final char[] delins, final PooledItem out) {
        if (out == null || out.pendingRecord == null || out.pendingRecord.length() == 0 || delins == null || delins.length == 0) {
            return;
        }
        final DrawPoolItem source = out.pendingRecord;
        final Vector sink = (out.items == null) ? (out.items = new Vector()) : out.items;
        int read = 0;
        for (int pos = indexOfAny(source, read, delins); pos != -1; pos = indexOfAny(source, read, delins)) {
            final Segment sp = (Segment)LineBreaker.segmentPool.obtain();
            sp.start = read;
            sp.end = pos;
            sink.addElement(sp);
            read = pos + 1;
        }
        final Segment s = (Segment)LineBreaker.segmentPool.obtain();
        s.start = read;
        s.end = source.length();
        sink.addElement(s);
    }
    
    private static final boolean isWideChar(final char c) {
        return (c >= '\u4e00' && c <= '\u9fff') || (c >= '\u3400' && c <= '\u4dbf') || (c >= '\uf900' && c <= '\ufaff') || (c >= '\u2e80' && c <= '\u2fdf') || (c >= '\u31c0' && c <= '\u31ef') || (c >= '\u3040' && c <= '\u30ff') || (c >= '\u31f0' && c <= '\u31ff') || (c >= '\uff00' && c <= '\uffef') || "\u2014\u2026\u2025\u3033\u3034\u3035".indexOf(c) != -1 || ")]\uff5d\u3015\u3009\u300b\u300d\u300f\u3011\u3019\u3017\u301f\u201d\uff60\u00bb\u30fd\u30fe\u30fc\u30a1\u30a3\u30a5\u30a7\u30a9\u30c3\u30e3\u30e5\u30e7\u30ee\u30f5\u30f6\u3041\u3043\u3045\u3047\u3049\u3063\u3083\u3085\u3087\u308e\u3095\u3096\u31f0\u31f1\u31f2\u31f3\u31f4\u31f5\u31f6\u31f7\u31f8\u31f9\u31fa\u31fb\u31fc\u31fd\u31fe\u31ff\u3005\u303b\u2010\u30a0\u2013\u301c?!\u203c\u2047\u2048\u2049\u30fb\u3001:;,\u3002.".indexOf(c) != -1 || "([\uff5b\u3014\u3008\u300a\u300c\u300e\u3010\u3018\u3016\u301d\u2018\u201c\uff5f\u00ab".indexOf(c) != -1;
    }
    
    private static final boolean isSpace(final char c) {
        return c == ' ' || c == '\t' || c == '\n' || c == '\r';
    }
    
    /**
     * Classes 0 and 2 never break inside a run. Class 1 breaks between two wide chars unless one
     * of the three list rules holds. breakBetween handles class 3 before calling this, and other
     * values throw.
     */
    private static final boolean needsBreak(final int prevcclass, final DrawPoolItem s, final int i) {
        boolean br = false;
        switch (prevcclass) {
            case 0:
            case 2: {
                br = false;
                break;
            }
            case 1: {
                final char prev = s.charAt(i - 1);
                final char c = s.charAt(i);
                if ("\u2014\u2026\u2025\u3033\u3034\u3035".indexOf(c) != -1 && "\u2014\u2026\u2025\u3033\u3034\u3035".indexOf(prev) != -1) {
                    br = false;
                    break;
                }
                // no break after an opening bracket
                if ("([\uff5b\u3014\u3008\u300a\u300c\u300e\u3010\u3018\u3016\u301d\u2018\u201c\uff5f\u00ab".indexOf(prev) != -1) {
                    br = false;
                    break;
                }
                // no break before closing brackets, small kana and punctuation
                if (")]\uff5d\u3015\u3009\u300b\u300d\u300f\u3011\u3019\u3017\u301f\u201d\uff60\u00bb\u30fd\u30fe\u30fc\u30a1\u30a3\u30a5\u30a7\u30a9\u30c3\u30e3\u30e5\u30e7\u30ee\u30f5\u30f6\u3041\u3043\u3045\u3047\u3049\u3063\u3083\u3085\u3087\u308e\u3095\u3096\u31f0\u31f1\u31f2\u31f3\u31f4\u31f5\u31f6\u31f7\u31f8\u31f9\u31fa\u31fb\u31fc\u31fd\u31fe\u31ff\u3005\u303b\u2010\u30a0\u2013\u301c?!\u203c\u2047\u2048\u2049\u30fb\u3001:;,\u3002.".indexOf(c) != -1) {
                    br = false;
                    break;
                }
                br = true;
                break;
            }
            default: {
                throw new IllegalArgumentException("Unknown char class: " + prevcclass);
            }
        }
        return br;
    }
    
    /**
     * Accepts an optional leading '-' followed only by digits, so "-12" and "7" pass but a lone
     * "-" and "1a" fail. A null ss means the whole string.
     */
    public static final boolean isNumberSpan(final DrawPoolItem s, final Segment ss) {
        final int spStart = (ss != null) ? ss.start : 0;
        final int spEnd = (ss != null) ? ss.end : s.length();
        int i = spStart;
        if (spEnd == i + 1 && s.charAt(i) == '-') {
            return false;
        }
        if (s.charAt(i) == '-') {
            ++i;
        }
        while (i < spEnd) {
            if (!Character.isDigit(s.charAt(i))) {
                return false;
            }
            ++i;
        }
        return true;
    }
    
    // 3: break character, 1: wide (CJK) character, 2: other ASCII, 0: letters and other characters
    private static final int charClass(final char c) {
        // This test comes first, so these chars get class 3 even when the wide lists also contain
        // them. Wide chars are tested before the >= 0x7f rule so they never fall into class 0.
        if (" \t,-.:;!?".indexOf(c) != -1) {
            return 3;
        }
        if (isWideChar(c)) {
            return 1;
        }
        if (c >= '\u007f' || (c >= 'A' && c <= 'Z') || (c >= 'a' && c <= 'z')) {
            return 0;
        }
        return 2;
    }
}
