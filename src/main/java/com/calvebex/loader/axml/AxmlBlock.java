/*
 * Parses a compiled binary Android XML document into parallel column arrays that readers index
 * directly. parse checks the 8-byte file header, then walks the chunks that follow. It keeps the
 * first string pool and the latest resource map, and turns each start-element, end-element and
 * CDATA chunk into one event; attributes go into a separate list. Events and attributes are first
 * appended to two growable int lists at fixed strides, 10 ints per event and 5 per attribute. The
 * private constructor then splits those lists into the ev* and at* arrays. Strings are decoded
 * once up front, and str maps an index to its string.
 */
package com.calvebex.loader.axml;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * Parsed RES_XML (compiled binary AXML), flattened into event and attribute
 * arrays. Every chunk and attribute range is validated at parse time, so
 * readers can walk the result without re-checking bounds.
 */
public final class AxmlBlock {
    // chunk type constants
    static final int RES_STRING_POOL_TYPE = 0x0001;
    /**
     * Chunk types are the little-endian u16 at offset 0 of each chunk header.
     */
    static final int RES_XML_TYPE = 0x0003;
    static final int RES_XML_START_NAMESPACE = 0x0100;
    static final int RES_XML_END_NAMESPACE = 0x0101;
    static final int RES_XML_START_ELEMENT = 0x0102;
    static final int RES_XML_END_ELEMENT = 0x0103;
    static final int RES_XML_CDATA = 0x0104;
    static final int RES_XML_RESOURCE_MAP = 0x0180;
    // parser event types (XmlPullParser)
    static final int EV_START_TAG = 2;
    static final int EV_END_TAG = 3;
    static final int EV_TEXT = 4;

    /**
     * Decoded string pool; an entry whose offset or length falls outside the pool chunk is stored
     * as "".
     */
    final String[] strings;
    // string-pool index -> attribute resource id (from the resource map)
    final int[] resIds;

    // flat event arrays (one slot per parser event)
    final int[] evType;
    final int[] evLine;
    /**
     * For text events, evNs and evName hold -1. For end tags they hold the namespace and name read
     * from the end-element extension.
     */
    final int[] evNs;    // string index
    final int[] evName;  // string index
    final int[] evText;  // string index (CDATA text), -1 otherwise
    /**
     * evAttrFirst is the index of an element's first at* record, and evAttrCount says how many
     * follow it; both are 0 for events other than start tags.
     */
    final int[] evAttrFirst;
    final int[] evAttrCount;
    /**
     * These three u16 values are copied as-is from the start-element extension; other events store
     * 0.
     */
    final int[] evIdIndex;
    final int[] evClassIndex;
    final int[] evStyleIndex;

    // flat attribute arrays (grouped by element)
    final int[] atNs;    // string index
    final int[] atName;  // string index
    final int[] atRaw;   // string index of raw value
    /**
     * The byte at offset 15 of each attribute record, which is the dataType of the record's typed
     * value.
     */
    final int[] atType;  // typed value data type
    final int[] atData;

    /**
     * Namespace chunks add no events, so this counts only tags and text.
     */
    public int eventCount() { return evType.length; }

    private AxmlBlock(String[] strings, int[] resIds, IntList ev, IntList at) {
        this.strings = strings;
        this.resIds = resIds;
        // parse adds exactly EV_STRIDE ints per event, so this division leaves no remainder.
        int ec = ev.size() / EV_STRIDE;
        evType = new int[ec];
        evLine = new int[ec];
        evNs = new int[ec];
        evName = new int[ec];
        evText = new int[ec];
        evAttrFirst = new int[ec];
        evAttrCount = new int[ec];
        evIdIndex = new int[ec];
        evClassIndex = new int[ec];
        evStyleIndex = new int[ec];
        for (int i = 0; i < ec; i++) {
            // The slot order must match the order of ev.add calls in parse: type, line, ns, name,
            // text, attrFirst, attrCount, id, class, style.
            int o = i * EV_STRIDE;
            evType[i] = ev.get(o);
            evLine[i] = ev.get(o + 1);
            evNs[i] = ev.get(o + 2);
            evName[i] = ev.get(o + 3);
            evText[i] = ev.get(o + 4);
            evAttrFirst[i] = ev.get(o + 5);
            evAttrCount[i] = ev.get(o + 6);
            evIdIndex[i] = ev.get(o + 7);
            evClassIndex[i] = ev.get(o + 8);
            evStyleIndex[i] = ev.get(o + 9);
        }
        int ac = at.size() / AT_STRIDE;
        atNs = new int[ac];
        atName = new int[ac];
        atRaw = new int[ac];
        atType = new int[ac];
        atData = new int[ac];
        for (int i = 0; i < ac; i++) {
            int o = i * AT_STRIDE;
            atNs[i] = at.get(o);
            atName[i] = at.get(o + 1);
            atRaw[i] = at.get(o + 2);
            atType[i] = at.get(o + 3);
            atData[i] = at.get(o + 4);
        }
    }

    /** True for compiled binary AXML (RES_XML_TYPE leading header short). */
    public static boolean isCompiled(byte[] d) {
        // Accepts only the bytes 03 00 08 00 at the start: type RES_XML_TYPE and a header size of
        // 8, both little-endian. The length check also lets parse read the u32 total size at
        // offset 4 safely.
        return d != null && d.length >= 8
                && d[0] == (byte) RES_XML_TYPE && d[1] == (byte) (RES_XML_TYPE >> 8)
                && d[2] == (byte) 8            && d[3] == (byte) (8 >> 8);
    }

    /**
     * Parse a RES_XML document. Every failure is an IllegalArgumentException.
     */
    public static AxmlBlock parse(byte[] d) {
        if (!isCompiled(d)) {
            throw new IllegalArgumentException("not compiled XML (no RES_XML_TYPE header)");
        }
        // The declared total is capped at the array length, so a header that overstates its size
        // cannot make the walk read past d. A negative declared size fails the check below.
        int total = Math.min(i32(d, 4), d.length);
        if (total < 8) throw new IllegalArgumentException("truncated XML header");

        String[] strings = null;
        int[] resIds = new int[0];
        IntList ev = new IntList(EV_STRIDE * 64);
        IntList at = new IntList(AT_STRIDE * 128);
        int depth = 0;
        boolean sawRoot = false;

        // The file header is 8 bytes here, because isCompiled required that size, so the first
        // chunk starts right after it.
        int pos = u16(d, 2); // past the resource header
        while (pos + 8 <= total) {
            int type = u16(d, pos);
            int headerSize = u16(d, pos + 2);
            int size = i32(d, pos + 4);
            // size > total - pos is used instead of pos + size > total so that the sum cannot
            // overflow. Because size is at least 8, pos always advances and the loop ends.
            if (size < 8 || headerSize < 8 || headerSize > size || size > total - pos) {
                throw new IllegalArgumentException("bad chunk at 0x"
                        + Integer.toHexString(pos) + " (type 0x"
                        + Integer.toHexString(type) + ", size " + size + ")");
            }
            switch (type) {
                case RES_STRING_POOL_TYPE:
                    // Only the first string pool is kept; any later pool is skipped.
                    if (strings == null) {
                        strings = readPool(d, pos, headerSize, size);
                    }
                    break;

                case RES_XML_RESOURCE_MAP: {
                    // The map holds one u32 per string index; bytes left over after the last whole
                    // entry are ignored, and a later map replaces an earlier one.
                    int n = (size - headerSize) / 4;
                    resIds = new int[n];
                    for (int i = 0; i < n; i++) {
                        resIds[i] = i32(d, pos + headerSize + 4 * i);
                    }
                    break;
                }

                case RES_XML_CDATA: {
                    // A node header is the 8-byte chunk header plus a u32 line number at +8 and a
                    // u32 comment at +12.
                    if (headerSize < 16) throw new IllegalArgumentException("short node header");
                    int data = i32(d, pos + 8);
                    if (pos + headerSize + 4 > pos + size)
                        throw new IllegalArgumentException("short cdataExt");
                    ev.add(EV_TEXT);
                    ev.add(data);
                    // A text event leaves ns and name at -1 and puts the string index from the
                    // CDATA extension in the text slot.
                    ev.add(-1); ev.add(-1);
                    ev.add(i32(d, pos + headerSize));
                    ev.add(0); ev.add(0); ev.add(0); ev.add(0); ev.add(0);
                    break;
                }

                case RES_XML_START_ELEMENT: {
                    if (headerSize < 16) throw new IllegalArgumentException("short node header");
                    int line = i32(d, pos + 8);
                    int ext = pos + headerSize;
                    // The extension needs 20 bytes: ns and name (8 bytes), then six u16 fields (12
                    // bytes).
                    if (ext + 8 + 12 > pos + size)
                        throw new IllegalArgumentException("short attrExt");
                    int ns = i32(d, ext);
                    int name = i32(d, ext + 4);
                    int attrStart = u16(d, ext + 8);
                    int attrSize = u16(d, ext + 10);
                    int attrCount = u16(d, ext + 12);
                    int idIdx = u16(d, ext + 14);
                    int classIdx = u16(d, ext + 16);
                    int styleIdx = u16(d, ext + 18);
                    int firstAttr = at.size() / AT_STRIDE;
                    // attrStart counts from the start of the extension. For example, with
                    // attrStart 20, attrSize 20 and attrCount 2, the records sit at ext+20 and
                    // ext+40, and both must end within the chunk.
                    int p = ext + attrStart;
                    for (int a = 0; a < attrCount; a++) {
                        // A record is at least 20 bytes: ns, name and raw value, then the typed
                        // value (u16 size, a reserved byte, the dataType byte, u32 data). Larger
                        // records are stepped over by attrSize.
                        if (attrSize < 20 || p + 20 > pos + size)
                            throw new IllegalArgumentException("attribute " + a + " out of its chunk");
                        at.add(i32(d, p));
                        at.add(i32(d, p + 4));
                        at.add(i32(d, p + 8));
                        at.add(d[p + 15] & 0xFF);
                        at.add(i32(d, p + 16));
                        p += attrSize;
                    }
                    ev.add(EV_START_TAG);
                    ev.add(line);
                    ev.add(ns); ev.add(name);
                    ev.add(-1);
                    ev.add(firstAttr); ev.add(attrCount);
                    ev.add(idIdx); ev.add(classIdx); ev.add(styleIdx);
                    // depth counts open elements; any start tag counts as having seen a root.
                    depth++;
                    sawRoot = true;
                    break;
                }

                case RES_XML_END_ELEMENT: {
                    if (headerSize < 16) throw new IllegalArgumentException("short node header");
                    int line = i32(d, pos + 8);
                    int ext = pos + headerSize;
                    if (ext + 8 > pos + size)
                        throw new IllegalArgumentException("short endElementExt");
                    ev.add(EV_END_TAG);
                    ev.add(line);
                    ev.add(i32(d, ext));
                    ev.add(i32(d, ext + 4));
                    ev.add(-1);
                    ev.add(0); ev.add(0); ev.add(0); ev.add(0); ev.add(0);
                    // Balance is checked only after the walk, against a final depth of 0.
                    depth--;
                    break;
                }

                // Namespace chunks and unknown chunk types are skipped by their size.
                default:
                    break; // RES_XML_START_NAMESPACE / END_NAMESPACE: no events
            }
            pos += size;
        }
        if (strings == null) throw new IllegalArgumentException("no string pool");
        if (!sawRoot) throw new IllegalArgumentException("no root element");
        if (depth != 0) throw new IllegalArgumentException("unbalanced elements (depth " + depth + ")");
        return new AxmlBlock(strings, resIds, ev, at);
    }

    /**
     * Returns null for the -1 slots and for any index outside the pool.
     */
    String str(int idx) {
        return (idx < 0 || idx >= strings.length) ? null : strings[idx];
    }

    private static String[] readPool(byte[] d, int base, int headerSize, int chunkSize) {
        // A pool header is 28 bytes: the chunk header, then stringCount (+8), styleCount (+12),
        // flags (+16), stringsStart (+20) and stylesStart (+24).
        if (headerSize < 28) throw new IllegalArgumentException("short string pool header");
        int stringCount = i32(d, base + 8);
        int flags = i32(d, base + 16);
        int stringsStart = i32(d, base + 20);
        // Flag 0x100 marks the pool as UTF-8; otherwise strings are UTF-16.
        boolean utf8 = (flags & 0x100) != 0;
        if (stringsStart < 0 || stringsStart > chunkSize) {
            throw new IllegalArgumentException("string data start out of its chunk");
        }
        // Multiplying as long keeps a huge stringCount from overflowing, and the check keeps every
        // offset-table entry inside the chunk.
        if (stringCount < 0 || (long) stringCount * 4 + headerSize > chunkSize) {
            throw new IllegalArgumentException("string pool index out of its chunk");
        }
        String[] out = new String[stringCount];
        int index = base + headerSize;
        int start = base + stringsStart;
        int end = base + chunkSize;
        for (int i = 0; i < stringCount; i++) {
            // Offsets count from the start of string data.
            int off = start + i32(d, index + 4 * i);
            out[i] = (off < start || off >= end) ? ""
                    : (utf8 ? readUtf8(d, off, end) : readUtf16(d, off, end));
        }
        return out;
    }

    // length-prefixed UTF-16 (length in code units); code units are copied
    // as-is
    private static String readUtf16(byte[] d, int p, int end) {
        if (p + 2 > end) return "";
        int len = u16(d, p);
        p += 2;
        // If the high bit is set, the length takes two units. For example, 0x8001 followed by
        // 0x0000 gives (1 << 16) | 0 = 65536.
        if ((len & 0x8000) != 0) {
            if (p + 2 > end) return "";
            len = ((len & 0x7FFF) << 16) | u16(d, p);
            p += 2;
        }
        if (p + (long) len * 2 > end) return "";
        char[] buf = new char[len];
        for (int i = 0; i < len; i++) buf[i] = (char) u16(d, p + 2 * i);
        return new String(buf);
    }

    // UTF-8 prefixed by its UTF-16 length and then its byte length
    private static String readUtf8(byte[] d, int p, int end) {
        if (p + 2 > end) return "";
        // The first length (UTF-16 units) takes one byte, or two when its high bit is set; it is
        // skipped.
        if ((d[p++] & 0x80) != 0) p++; // skip the UTF-16 length; the byte length is what is read
        if (p >= end) return "";
        int len = d[p++] & 0xFF;
        if ((len & 0x80) != 0) {
            if (p >= end) return "";
            // Two-byte form: for example, 0x81 0x05 gives (0x01 << 8) | 0x05 = 261 bytes.
            len = ((len & 0x7F) << 8) | (d[p++] & 0xFF);
        }
        if (p + len > end) return "";
        return new String(d, p, len, StandardCharsets.UTF_8);
    }

    /**
     * Both readers are little-endian. u16 returns 0 to 65535; i32 can be negative when the top
     * byte is 0x80 or above.
     */
    static int u16(byte[] d, int o) { return (d[o] & 0xFF) | ((d[o + 1] & 0xFF) << 8); }
    static int i32(byte[] d, int o) {
        return (d[o] & 0xFF) | ((d[o + 1] & 0xFF) << 8)
                | ((d[o + 2] & 0xFF) << 16) | ((d[o + 3] & 0xFF) << 24);
    }

    private static final int EV_STRIDE = 10;
    private static final int AT_STRIDE = 5;

    /** Minimal growable unboxed int list. */
    private static final class IntList {
        private int[] d;
        private int n;

        /**
         * A floor of 16 means the capacity is never 0, so doubling in add always grows the array.
         */
        IntList(int cap) { d = new int[Math.max(cap, 16)]; }

        void add(int v) {
            if (n == d.length) d = Arrays.copyOf(d, d.length * 2);
            d[n++] = v;
        }

        int get(int i) { return d[i]; }
        int size() { return n; }
    }
}
