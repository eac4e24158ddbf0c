/*
 * Parses an Android compiled resource table held in a byte array into rows, one per decoded entry
 * per configuration, plus an id-to-"type/name" index and a package-name map. A static parse method
 * builds the reader, and run walks the top-level chunks. It reads the global string and style
 * pools and hands each package chunk to parsePackage, which passes type chunks on to parseType and
 * decodeEntry. decodeEntry keeps raw numbers in RawRow objects and fills publicMap, so every name
 * is known before finish builds the attr enum/flag symbol tables and formats each RawRow into a
 * Row. The byte array is dropped only after parsing and finishing. parseFrameworkIndex does the
 * same walk but keeps only the index, package names and attr symbols.
 */
package com.calvebex.loader;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/** Pure-Java reader for Android binary resources (resources.arsc). */
public final class ArscReader {

    /**
     * One styled range of a pool string; tag is the pool string naming the style, optionally
     * followed by ";key=value" parts, and applySpans treats both character indices as inclusive.
     */
    public static final class Span {
        public final String tag;
        public final int firstChar;
        public final int lastChar;

        Span(String tag, int firstChar, int lastChar) {
            this.tag = tag;
            this.firstChar = firstChar;
            this.lastChar = lastChar;
        }
    }

    /**
     * One key/value pair of a bag entry, kept both raw (nameRef, dataType, data) and rendered
     * (name, value).
     */
    public static final class MapItem {
        /**
         * Raw 32-bit resource id used as the bag key.
         */
        public final int nameRef;
        /** Bag key name ("^type", "other", "attr/foo", ...), or "" when unknown. */
        public final String name;
        /** Value type (TYPE_*). */
        public final int dataType;
        /**
         * Raw 32-bit value, interpreted according to dataType.
         */
        public final int data;
        /** Human-readable rendering of dataType/data (refs resolved via the public index). */
        public final String value;

        MapItem(int nameRef, String name, int dataType, int data, String value) {
            this.nameRef = nameRef;
            this.name = name;
            this.dataType = dataType;
            this.data = data;
            this.value = value;
        }
    }

    /** One resolved row of the table: a config-specific occurrence of a resource. */
    public static final class Row {
        /**
         * Packed id 0xPPTTEEEE built by decodeEntry from package id, type id and entry index.
         */
        public final int resId;
        public final int pkgId;
        public final String pkg;
        public final String type;
        public final String name;
        /**
         * Qualifier suffix from configQualifiers, such as "-en-rUS-v21"; empty for the default
         * configuration.
         */
        public final String config;
        /** config.isEmpty(), precomputed. */
        public final boolean defaultConfig;

        // -- bag entry (complex)
        public final boolean complex;
        /**
         * Raw parent id of a bag; 0 when the bag has no parent.
         */
        public final int parentRef;
        public final String parent; // "@android:style/Base.Theme" etc, else ""
        /**
         * Unmodifiable list for bags; an empty list for simple entries.
         */
        public final List<MapItem> items;

        // -- simple entry
        public final int dataType;
        /**
         * Raw value for simple entries; 0 for bags.
         */
        public final int data;
        public final String value; // formatted

        /**
         * Set only for TYPE_STRING values whose pool index has a style entry with at least one
         * kept span.
         */
        public final Span[] spans; // styled string spans, or null

        Row(int resId, int pkgId, String pkg, String type, String name, String config,
            boolean complex, int parentRef, String parent, List<MapItem> items,
            int dataType, int data, String value, Span[] spans) {
            this.resId = resId;
            this.pkgId = pkgId;
            this.pkg = pkg;
            this.type = type;
            this.name = name;
            this.config = config;
            this.defaultConfig = config.isEmpty();
            this.complex = complex;
            this.parentRef = parentRef;
            this.parent = parent;
            this.items = items;
            this.dataType = dataType;
            this.data = data;
            this.value = value;
            this.spans = spans;
        }
    }

    // -- chunk types --
    private static final int RES_STRING_POOL_TYPE = 0x0001;
    /**
     * Chunk type codes read from the first u16 of every chunk header.
     */
    private static final int RES_TABLE_TYPE = 0x0002;
    private static final int RES_TABLE_PACKAGE_TYPE = 0x0200;
    private static final int RES_TABLE_TYPE_TYPE = 0x0201;
    private static final int RES_TABLE_TYPE_SPEC = 0x0202; // spec chunks are never consumed

    // -- res_value data types --
    public static final int TYPE_NULL = 0x00;
    /**
     * Values of the res_value dataType byte, compared against the byte read from each value
     * record.
     */
    public static final int TYPE_REFERENCE = 0x01;
    public static final int TYPE_ATTRIBUTE = 0x02;
    public static final int TYPE_STRING = 0x03;
    public static final int TYPE_FLOAT = 0x04;
    public static final int TYPE_DIMENSION = 0x05;
    public static final int TYPE_FRACTION = 0x06;
    public static final int TYPE_DYNAMIC_REFERENCE = 0x07;
    public static final int TYPE_DYNAMIC_ATTRIBUTE = 0x08;
    public static final int TYPE_INT_DEC = 0x10;
    public static final int TYPE_INT_HEX = 0x11;
    public static final int TYPE_INT_BOOLEAN = 0x12;
    public static final int TYPE_COLOR_ARGB8 = 0x1c;
    public static final int TYPE_COLOR_RGB8 = 0x1d;
    public static final int TYPE_COLOR_ARGB4 = 0x1e;
    public static final int TYPE_COLOR_RGB4 = 0x1f;

    // -- ResTable_type flags --
    private static final int FLAG_SPARSE = 1;
    /**
     * Offsets are 16-bit counts of 4-byte units, and 0xFFFF marks a missing entry.
     */
    private static final int FLAG_OFFSET16 = 2;

    // res_value flags (entry.flags)
    private static final int ENTRY_FLAG_COMPLEX = 0x01;
    /**
     * A compact entry is 8 bytes: key index in the first u16, data type in the high byte of the
     * flags, data in the last u32.
     */
    private static final int ENTRY_FLAG_COMPACT = 0x08;

    /**
     * Offset sentinel for an absent entry; cast to int it is -1, which is how parseType compares
     * it.
     */
    private static final long NO_ENTRY = 0xFFFFFFFFL;

    /**
     * Whole table; every read helper indexes into it with absolute offsets, so it must stay intact
     * until run has finished.
     */
    private byte[] data;

    // The table bytes are dropped after parsing unless CALVEBEX_ARSC_KEEP_BYTES=1.
    private static final byte[] RELEASED = new byte[0];

    /**
     * Read once when the class loads, so changing the environment later has no effect.
     */
    private static final boolean KEEP_BYTES = "1".equals(System.getenv("CALVEBEX_ARSC_KEEP_BYTES"));

    /**
     * Replaces the table with the shared empty array; any byte read after this throws, so it runs
     * only as the last step of each factory.
     */
    private void releaseBytes() {
        if (!KEEP_BYTES) data = RELEASED;
    }

    /**
     * Identity comparison with the shared empty array, so an input that was kept never reports as
     * released.
     */
    boolean bytesReleased() {
        return data == RELEASED;
    }

    /**
     * Each top-level string pool chunk replaces these; index-only mode never fills them.
     */
    private String[] globalStrings = new String[0];
    /**
     * Indexed like globalStrings; a null slot means that string has no styling.
     */
    private Span[][] globalStyles = new Span[0][];

    // raw rows are conversion intermediates; finish() turns them into rows
    private final List<RawRow> raw = new ArrayList<>();
    /**
     * Filled only by finish, in the same order the entries were decoded.
     */
    private final List<Row> rows = new ArrayList<>();
    /**
     * decodeEntry adds every decoded entry here, in both modes; lookupName checks it before
     * frameworkMap.
     */
    private final Map<Integer, String> publicMap = new LinkedHashMap<>();      // resId -> "type/name"
    private final Map<Integer, String> pkgNames = new LinkedHashMap<>();       // pkg id -> name
    /**
     * Fallback for ids not found in this table, typically another reader's publicMap; defaults to
     * an empty map.
     */
    private Map<Integer, String> frameworkMap = Collections.emptyMap();

    /**
     * Only the static factories construct readers, so run and finish always follow in the right
     * order.
     */
    private ArscReader(byte[] data) {
        this.data = data;
    }

    /**
     * Same as the three-argument parse with no framework map and no attr source.
     */
    public static ArscReader parse(byte[] data) throws Exception {
        return parse(data, null);
    }

    public static ArscReader parse(byte[] data, Map<Integer, String> frameworkMap) throws Exception {
        return parse(data, frameworkMap, null);
    }

    /** {@code attrSource}: another reader whose attr symbol table is inherited
     *  before this table's own attrs are collected. */
    public static ArscReader parse(byte[] data, Map<Integer, String> frameworkMap, ArscReader attrSource) throws Exception {
        // The bytes are stored as given, without copying, until releaseBytes replaces the
        // reference.
        ArscReader ar = new ArscReader(data);
        // A null map keeps the empty default, so framework lookups simply miss.
        if (frameworkMap != null) ar.frameworkMap = frameworkMap;
        // Must come before run and finish: collectAttrDefs skips ids already present, so inherited
        // symbol tables win over this table's own attrs with the same id.
        if (attrSource != null) ar.attrDefs.putAll(attrSource.attrDefs);
        // run must finish before finish, because references may point to entries decoded later in
        // the table.
        ar.run();
        ar.finish();
        ar.releaseBytes();
        return ar;
    }

    /** Index-only parse: keeps the public map, package names and attr symbol
     *  tables; all other rows are dropped. */
    public static ArscReader parseFrameworkIndex(byte[] data) throws Exception {
        // indexOnly must be set before run, since run and decodeEntry check it while walking the
        // chunks.
        ArscReader ar = new ArscReader(data);
        ar.indexOnly = true;
        ar.run();
        // Builds the symbol tables from the attr bags that decodeEntry kept in this mode; finish
        // is never called, so rows stays empty.
        ar.collectAttrDefs();
        // The attr raw rows are no longer needed once attrDefs holds their symbols.
        ar.raw.clear();
        ar.releaseBytes();
        return ar;
    }

    /**
     * When true, the global string pool is skipped and only attr bags are kept.
     */
    private boolean indexOnly = false;

    /**
     * Returns the internal list itself, not a copy.
     */
    public List<Row> rows() {
        return rows;
    }

    /**
     * Returns the live internal map; readers created later can take it as their frameworkMap.
     */
    public Map<Integer, String> publicMap() {
        return publicMap;
    }

    public Map<Integer, String> packageNames() {
        return pkgNames;
    }

    public String[] globalStrings() {
        return globalStrings;
    }

    // -- little-endian primitives --
    private int readU8(int o) {
        return data[o] & 0xFF;
    }

    private int readU16(int o) {
        return (data[o] & 0xFF) | ((data[o + 1] & 0xFF) << 8);
    }

    /**
     * Example: bytes 01 00 00 80 give 0x80000001, which is negative as an int.
     */
    private int readI32(int o) {
        return (data[o] & 0xFF) | ((data[o + 1] & 0xFF) << 8)
                | ((data[o + 2] & 0xFF) << 16) | ((data[o + 3] & 0xFF) << 24);
    }

    /**
     * Widens to long so sizes with the top bit set stay positive.
     */
    private long readU32(int o) {
        return readI32(o) & 0xFFFFFFFFL;
    }

    /**
     * Top-level walk. A chunk header is type u16, header size u16 and total size u32, and each
     * chunk starts where the previous one ends.
     */
    private void run() throws Exception {
        // At least the 12-byte table header must be present before any field is read.
        if (data.length < 12 || readU16(0) != RES_TABLE_TYPE) {
            throw new IllegalArgumentException(
                    "not a resource table (type=0x" + Integer.toHexString(data.length >= 2 ? readU16(0) : -1) + ")");
        }
        int headerSize = readU16(2);
        long totalSize = readU32(4);
        // A declared size larger than the buffer is clamped, so the walk stops at the real end.
        if (totalSize > data.length) totalSize = data.length;

        int cur = headerSize;
        while (cur + 8 <= totalSize) {
            int type = readU16(cur);
            int hsize = readU16(cur + 2);
            long size = readU32(cur + 4);
            // A chunk smaller than its own header or running past the table ends the walk quietly;
            // later chunks are ignored.
            if (size < 8 || cur + size > totalSize) break;
            if (type == RES_STRING_POOL_TYPE) {
                if (!indexOnly) {
                    globalStrings = readStringPool(cur);
                    globalStyles = readStylePool(cur, globalStrings);
                }
            } else if (type == RES_TABLE_PACKAGE_TYPE) {
                // The cast is safe because size is at most totalSize, which is at most
                // data.length.
                parsePackage(cur, hsize, (int) size);
            }
            cur += size;
        }
    }

    /**
     * The package header holds the id at +8 and a 128-char UTF-16 name at +12. The type-name and
     * key-name pool offsets come at +268 and +276, relative to the chunk start.
     */
    private void parsePackage(int off, int headerSize, int size) {
        int id = readI32(off + 8);
        String pkg = readPackageName(off + 12);
        int typeStrings = readI32(off + 12 + 256);
        int keyStrings = readI32(off + 12 + 256 + 8);

        // An offset of 0 means the pool is absent; type and key names then fall back to "typeN"
        // and "".
        String[] typeNames = typeStrings != 0 ? readStringPool(off + typeStrings) : new String[0];
        String[] keyNames = keyStrings != 0 ? readStringPool(off + keyStrings) : new String[0];

        // The first non-empty name seen for an id is kept; later packages with the same id do not
        // rename it.
        if (!pkg.isEmpty()) pkgNames.putIfAbsent(id, pkg);

        int end = off + size;
        int cur = off + headerSize;
        // Same chunk walk as run, bounded by this package; only type chunks are decoded and every
        // other chunk kind is skipped.
        while (cur + 8 <= end) {
            int type = readU16(cur);
            int hsize = readU16(cur + 2);
            long csize = readU32(cur + 4);
            if (csize < 8 || cur + csize > end) break;
            if (type == RES_TABLE_TYPE_TYPE) {
                parseType(cur, hsize, (int) csize, id, pkg, typeNames, keyNames);
            }
            cur += csize;
        }
    }

    /**
     * Reads up to 128 UTF-16 units, stopping at the first NUL or at the end of data.
     */
    private String readPackageName(int off) {
        StringBuilder sb = new StringBuilder(32);
        for (int i = 0; i < 128; i++) {
            int o = off + i * 2;
            if (o + 1 >= data.length) break;
            int c = readU16(o);
            if (c == 0) break;
            sb.append((char) c);
        }
        return sb.toString();
    }

    /**
     * Type chunk header: type id u8 at +8, flags u8 at +9, entry count at +12, entries start at
     * +16, then the config. The offsets array begins right after the header.
     */
    private void parseType(int off, int headerSize, int size, int pkgId, String pkgName,
            String[] typeNames, String[] keyNames) {
        int typeId = readU8(off + 8);
        int flags = readU8(off + 9);
        // reserved (2 bytes) at off+10
        int entryCount = readI32(off + 12);
        int entriesStart = readI32(off + 16);
        // ResTable_config starts at off+20; config.size is its first uint32
        String config = configQualifiers(off + 20, readI32(off + 20));
        // Type ids are 1-based into typeNames; an id with no name gets a generic one, e.g. id 5
        // with three names becomes "type5".
        String typeName = (typeId - 1 >= 0 && typeId - 1 < typeNames.length)
                ? typeNames[typeId - 1] : "type" + typeId;

        int offsetsBase = off + headerSize;
        int entriesBase = off + entriesStart;
        for (int i = 0; i < entryCount; i++) {
            int entryIdx = i;
            int entryOff;
            // Sparse tables pack each slot as entry index (low 16 bits) and offset/4 (high 16
            // bits); e.g. 0x00030007 is entry 7 at byte offset 12.
            if ((flags & FLAG_SPARSE) != 0) {
                int idx = readI32(offsetsBase + i * 4);
                entryIdx = idx & 0xFFFF;
                entryOff = ((idx >>> 16) & 0xFFFF) * 4;
            } else if ((flags & FLAG_OFFSET16) != 0) {
                // Example: 0x0005 gives byte offset 20, and 0xFFFF maps to the NO_ENTRY sentinel.
                int off16 = readU16(offsetsBase + i * 2);
                entryOff = (off16 == 0xFFFF) ? (int) NO_ENTRY : off16 * 4;
            } else {
                // A stored 0xFFFFFFFF becomes -1 after the cast and matches the sentinel test
                // below.
                entryOff = (int) readU32(offsetsBase + i * 4);
            }
            if (entryOff == (int) NO_ENTRY) continue;
            int pos = entriesBase + entryOff;
            // Entries whose first 4 bytes lie past the buffer are skipped, not read.
            if (pos + 4 > data.length) continue;
            decodeEntry(pos, pkgId, pkgName, typeId, entryIdx, typeName, keyNames, config);
        }
    }

    /**
     * Turns one entry into a RawRow and registers its id; values stay raw because names of
     * referenced entries may not be known yet.
     */
    private void decodeEntry(int pos, int pkgId, String pkgName, int typeId, int entryIdx, String typeName, String[] keyNames, String config) {
        RawRow r = new RawRow();
        // Example: package 0x7f, type 2, entry 5 give 0x7f020005; the masks keep each part in its
        // own field.
        r.resId = ((pkgId & 0xFF) << 24) | ((typeId & 0xFF) << 16) | (entryIdx & 0xFFFF);
        r.pkgId = pkgId;
        r.pkg = pkgName;
        r.type = typeName;
        r.config = config;
        int flags = readU16(pos + 2);

        // Compact entries are always simple; their data type is the high byte of the flags word.
        if ((flags & ENTRY_FLAG_COMPACT) != 0) {
            r.name = keyName(keyNames, readU16(pos));
            r.complex = false;
            r.dataType = (flags >>> 8) & 0xFF;
            r.data = readI32(pos + 4);
        } else {
            // A full entry starts with its own size (u16), which is where the value or the map
            // items begin.
            int skip = readU16(pos);
            r.name = keyName(keyNames, readI32(pos + 4));
            if ((flags & ENTRY_FLAG_COMPLEX) != 0) {
                r.complex = true;
                // Bag header: parent id at +8, item count at +12.
                r.parentRef = readI32(pos + 8);
                int mapCount = readI32(pos + 12);
                int base = pos + skip;
                // The count is clamped to the 12-byte items that fit in the buffer. Example: 100
                // bytes left gives at most 8 items, and a negative count also becomes that
                // maximum.
                int maxCount = Math.max(0, (data.length - base) / 12);
                if (mapCount < 0 || mapCount > maxCount) {
                    mapCount = maxCount;
                }
                r.mapNames = new int[mapCount];
                r.mapTypes = new int[mapCount];
                r.mapData = new int[mapCount];
                for (int i = 0; i < mapCount; i++) {
                    // Each item is a key id u32 followed by a Res_value (size u16, reserved u8,
                    // dataType u8, data u32).
                    int m = base + i * 12;
                    r.mapNames[i] = readI32(m);
                    int mdtype = m + 4;
                    r.mapTypes[i] = readU8(mdtype + 3);
                    r.mapData[i] = readI32(mdtype + 4);
                }
            } else {
                // If the value record does not fit, the row keeps its defaults: type 0 with data
                // 0, which formatValue renders as "@null".
                int vo = pos + skip;
                if (vo + 8 <= data.length) {
                    r.complex = false;
                    r.dataType = readU8(vo + 3);
                    r.data = readI32(vo + 4);
                }
            }
        }

        // obfuscated key names get a placeholder name built from the resource id
        if ("(name removed)".equals(r.name)) {
            // The replacement is a fixed prefix plus the id in eight lowercase hex digits, e.g.
            // "..._0x7f020005".
            r.name = String.format("APKTOOL_RENAMED_0x%08x", r.resId);
        }

        // in index-only mode only attr bags are kept
        if (!indexOnly || (r.complex && "attr".equals(r.type))) raw.add(r);

        // one public entry per resource id, first config listed wins
        publicMap.putIfAbsent(r.resId, r.type + "/" + r.name);
    }

    /**
     * Undecoded form of a row. The three map arrays are parallel and of equal length, and are null
     * for simple entries.
     */
    private static final class RawRow {
        int resId;
        int pkgId;
        String pkg;
        String type;
        String name;
        String config;

        boolean complex;
        int parentRef;
        int[] mapNames;
        int[] mapTypes;
        int[] mapData;

        int dataType;
        int data;
    }

    // -- attr metadata: resolves enum/flag values of attr-typed bag items to
    //    their symbol names --
    private static final class AttrDef {
        /**
         * True whenever the attr's format has the flags bit, even if the enum bit is also set.
         */
        boolean flags; // TYPE bit: FLAGS (bitwise) vs TYPE_ENUM (single)
        /**
         * Parallel to names; equal values may occur, but names are checked to be non-empty and
         * distinct.
         */
        int[] vals;
        String[] names; // type prefix stripped
    }

    /**
     * Keyed by attr resource id; entries inherited from attrSource are added first and are not
     * replaced.
     */
    private final Map<Integer, AttrDef> attrDefs = new LinkedHashMap<>();

    private static final int ATTR_TYPE_ENUM = 0x00010000;
    private static final int ATTR_TYPE_FLAGS = 0x00020000;
    /**
     * Internal bag key ids of the form 0x0100000N; isInternalId treats them as internal because
     * the package byte is set and the type byte is zero.
     */
    private static final int ATTR_TYPE = 0x01000000;
    private static final int ATTR_MIN = 0x01000001;
    private static final int ATTR_MAX = 0x01000002;
    private static final int ATTR_L10N = 0x01000003;
    private static final int ATTR_OTHER = 0x01000004;
    private static final int ATTR_ZERO = 0x01000005;
    private static final int ATTR_ONE = 0x01000006;
    private static final int ATTR_TWO = 0x01000007;
    private static final int ATTR_FEW = 0x01000008;
    private static final int ATTR_MANY = 0x01000009;

    /**
     * The unit is the low nibble and the radix selector is bits 4-5 of a complex value.
     */
    private static final int COMPLEX_UNIT_MASK = 0xf;
    private static final int COMPLEX_RADIX_SHIFT = 4;
    private static final int COMPLEX_RADIX_MASK = 3;

    /**
     * The signed mantissa occupies the top 24 bits.
     */
    private static final int COMPLEX_MANTISSA_SHIFT = 8;
    private static final int COMPLEX_MANTISSA_MASK = 0xffffff;

    /**
     * 1/256, which undoes the 8-bit shift of the mantissa.
     */
    private static final float MANTISSA_MULT = 1.0f / (1 << COMPLEX_MANTISSA_SHIFT);

    /**
     * collectAttrDefs runs first so formatBagItemValue can render enum and flag symbols; every
     * RawRow then becomes exactly one Row, in order.
     */
    private void finish() {
        // package id 1 is always named "android"
        pkgNames.putIfAbsent(1, "android");
        collectAttrDefs();
        for (RawRow r : raw) {
            if (r.complex) {
                // The map arrays are never null here, because only full complex entries set
                // complex and allocate them.
                int n = r.mapNames.length;
                List<MapItem> items = new ArrayList<>(n);
                for (int i = 0; i < n; i++) {
                    items.add(new MapItem(r.mapNames[i], mapItemName(r.mapNames[i], r.pkgId, r.type),
                            r.mapTypes[i], r.mapData[i],
                            formatBagItemValue(r.mapNames[i], r.mapTypes[i], r.mapData[i], r.pkgId)));
                }
                // The parent is always rendered in "@" form, relative to the bag's own package.
                String parent = r.parentRef != 0 ? formatRef(r.parentRef, r.pkgId, false) : "";
                rows.add(new Row(r.resId, r.pkgId, r.pkg, r.type, r.name, r.config, true, r.parentRef, parent,
                        Collections.unmodifiableList(items), 0, 0, "", null));
            } else {
                // Only string values get spans; the index check keeps out-of-range or negative
                // pool indices from reaching globalStyles.
                Span[] sp = (r.dataType == TYPE_STRING && r.data >= 0 && r.data < globalStyles.length)
                        ? globalStyles[r.data] : null;
                rows.add(new Row(r.resId, r.pkgId, r.pkg, r.type, r.name, r.config, false, 0, "",
                        Collections.emptyList(), r.dataType, r.data, formatValue(r.dataType, r.data, r.pkgId), sp));
            }
        }
    }

    /**
     * An index out of range, or a null slot, yields "" rather than an exception.
     */
    private String keyName(String[] keys, int idx) {
        return (idx >= 0 && idx < keys.length && keys[idx] != null) ? keys[idx] : "";
    }

    /** attr rows with enum/flag symbols: collect each symbol's short name and
     *  value from the map bag; symbol-less attrs are left alone. */
    private void collectAttrDefs() {
        for (RawRow r : raw) {
            if (!r.complex || !"attr".equals(r.type) || attrDefs.containsKey(r.resId)) continue;
            int attrType = 0;
            int symbolCount = 0;
            for (int j = 0; j < r.mapNames.length; j++) {
                if (r.mapNames[j] == ATTR_TYPE) attrType = r.mapData[j];
                else if (!isInternalId(r.mapNames[j])) symbolCount++;
            }
            boolean isEnum = (attrType & ATTR_TYPE_ENUM) != 0;
            boolean isFlags = (attrType & ATTR_TYPE_FLAGS) != 0;
            // Attrs with no symbols, or whose format has neither the enum nor the flags bit, get
            // no table.
            if (symbolCount == 0 || (!isEnum && !isFlags)) continue;
            AttrDef d = new AttrDef();
            d.flags = isFlags;
            d.vals = new int[symbolCount];
            d.names = new String[symbolCount];
            // k < symbolCount keeps the fill within the arrays sized by the first pass.
            for (int j = 0, k = 0; j < r.mapNames.length && k < symbolCount; j++) {
                if (isInternalId(r.mapNames[j])) continue;
                String name = lookupName(r.mapNames[j]);
                if (name == null) name = "";
                int slash = name.indexOf('/');
                // Strips the type part of the name, e.g. "id/left" becomes "left"; an unresolved
                // key stays "" and fails the check below.
                d.names[k] = slash >= 0 ? name.substring(slash + 1) : name;
                d.vals[k] = r.mapData[j];
                k++;
            }
            // symbol names must all be known and distinct
            if (!calvebexSymbolsUnique(d.names)) continue;
            attrDefs.put(r.resId, d);
        }
    }

    /**
     * False on null, empty or repeated names; e.g. {"left","left"} and {"left",""} are both
     * rejected.
     */
    private static boolean calvebexSymbolsUnique(String[] names) {
        HashSet<String> seen = new HashSet<>();
        for (String s : names) if (s == null || s.isEmpty() || !seen.add(s)) return false;
        return true;
    }

    /**
     * Examples: 0x01000004 is internal (high half set, type byte 0); 0x7f010003 is not (type byte
     * 1); 0x00000005 is not (high half 0).
     */
    private static boolean isInternalId(int id) {
        return (id & 0xFFFF0000) != 0 && (id & 0x00FF0000) == 0;
    }

    /** Symbol rendering of an int value for the given attr, or null when the
     *  attr has no symbol table or no symbol matches. */
    public String renderAttrInt(int attrId, int dataType, int data) {
        if (dataType != TYPE_INT_DEC && dataType != TYPE_INT_HEX) return null;
        AttrDef d = attrDefs.get(attrId);
        if (d == null) return null;
        return d.flags ? flagsToNames(d, data) : enumToName(d, data);
    }

    public boolean hasAttrSymbols(int attrId) {
        return attrDefs.containsKey(attrId);
    }

    /** Resolve a bag item's int value to its symbol when the attr's enum/flag
     *  table has one; otherwise fall back to the raw formatting. */
    private String formatBagItemValue(int attrId, int dataType, int data, int pkgId) {
        if (dataType == TYPE_INT_DEC || dataType == TYPE_INT_HEX) {
            AttrDef d = attrDefs.get(attrId);
            if (d != null) {
                if (d.flags) {
                    String f = flagsToNames(d, data);
                    if (f != null) return f;
                } else {
                    String e = enumToName(d, data);
                    if (e != null) return e;
                }
            }
        }
        return formatValue(dataType, data, pkgId);
    }

    /** Single-enum rendering: the last symbol whose value matches, or null. */
    private static String enumToName(AttrDef d, int data) {
        String hit = null;
        for (int i = 0; i < d.vals.length; i++) {
            if (d.vals[i] == data) hit = d.names[i];
        }
        return hit;
    }

    /** Multi-flag rendering ("left|bottom"): greedy decomposition of the value
     *  into symbols, most-bits-first; null when nothing matches. */
    private static String flagsToNames(AttrDef d, int value) {
        if (value == 0) {
            for (int k = 0; k < d.vals.length; k++) {
                if (d.vals[k] == 0) return d.names[k];
            }
            return null;
        }

        // greedy: most set bits first (ties → smaller value), take every symbol
        // whose bits are all set and not yet fully covered
        Integer[] order = new Integer[d.vals.length];
        for (int k = 0; k < order.length; k++) order[k] = k;
        // Sort by descending bit count, then ascending value, so broader combined symbols are
        // tried before their parts.
        Arrays.sort(order, (x, y) -> {
            int bx = Integer.bitCount(d.vals[x]);
            int by = Integer.bitCount(d.vals[y]);
            if (bx != by) return by - bx;
            return Integer.compare(d.vals[x], d.vals[y]);
        });
        List<Integer> chosen = new ArrayList<>();
        int covered = 0;
        for (int k : order) {
            int v = d.vals[k];
            if (v == 0) continue;
            // Example: vals x=0x3, y=0x6, z=0xC and value 0xF are taken in order x, y, z; each
            // adds a new bit, so all three are chosen and covered ends as 0xF.
            if ((value & v) == v && (covered & v) != v) {
                chosen.add(k);
                covered |= v;
            }
        }

        // keep a symbol only if it holds a bit none of the other chosen symbols do
        StringBuilder flagText = new StringBuilder();
        // Continuing the example: y's bits 0x6 are all in x|z = 0xF, so y is dropped and the
        // result is "x|z".
        for (int i = 0; i < chosen.size(); i++) {
            int others = 0;
            for (int j = 0; j < chosen.size(); j++) if (j != i) others |= d.vals[chosen.get(j)];
            if ((d.vals[chosen.get(i)] & ~others) != 0) {
                if (flagText.length() > 0) flagText.append('|');
                flagText.append(d.names[chosen.get(i)]);
            }
        }
        return flagText.length() > 0 ? flagText.toString() : null;
    }

    // -- bag attribute names: internal ids get fixed names; regular ids keep
    //    their "type/name", prefixed "pkg:" only when the reference is cross-package --
    private String mapItemName(int id, int tablePkg, String tableType) {
        if (isInternalId(id)) {
            if ("attr".equals(tableType)) {
                switch (id) {
                    case ATTR_TYPE: return "^type";
                    case ATTR_MIN: return "^min";
                    case ATTR_MAX: return "^max";
                    case ATTR_L10N: return "^l10n";
                    default: return "";
                }
            }
            if ("plurals".equals(tableType)) {
                switch (id) {
                    case ATTR_OTHER: return "other";
                    case ATTR_ZERO: return "zero";
                    case ATTR_ONE: return "one";
                    case ATTR_TWO: return "two";
                    case ATTR_FEW: return "few";
                    case ATTR_MANY: return "many";
                    default: return "";
                }
            }
            return "";
        }
        String full = lookupName(id);
        if (full == null) return "";
        // The top byte of the id is the package; e.g. "attr/foo" from package 1 read in a package
        // 0x7f table becomes "android:attr/foo" when package 1 is named "android".
        int refPkg = (id >>> 24) & 0xFF;
        return (refPkg != tablePkg ? pkgName(refPkg) + ":" : "") + full;
    }

    /**
     * Unnamed packages fall back to "pkg" plus the decimal id, e.g. "pkg127".
     */
    private String pkgName(int id) {
        String n = pkgNames.get(id);
        return n != null ? n : "pkg" + id;
    }

    /**
     * This table's own entries take precedence over the framework map.
     */
    private String lookupName(int id) {
        String s = publicMap.get(id);
        if (s != null) return s;
        return frameworkMap.get(id);
    }

    /** Render a reference value: {@code @pkg:type/name}, {@code ?pkg:name} or @null. */
    private String formatRef(int id, int tablePkg, boolean slash) {
        if (id == 0) return "@null";
        String full = lookupName(id); // "type/name"
        if (full == null) {
            String unresolved = slash ? "?" : "@";
            return unresolved + String.format("0x%08x", id);
        }
        int refPkg = (id >>> 24) & 0xFF;
        String prefix = "";
        if (refPkg != tablePkg) {
            prefix = pkgName(refPkg) + ":";
        }
        // attribute references drop the "attr/" type
        if (slash && full.startsWith("attr/")) full = full.substring(5);
        return (slash ? "?" : "@") + prefix + full;
    }

    /**
     * Renders a raw value as resource-file text; tablePkg decides whether references need a
     * package prefix.
     */
    private String formatValue(int dataType, int data, int tablePkg) {
        switch (dataType) {
            case TYPE_NULL:
                // Data 1 with the null type is the explicit empty value.
                return data == 1 ? "@empty" : "@null";
            case TYPE_REFERENCE:
            case TYPE_DYNAMIC_REFERENCE:
                return formatRef(data, tablePkg, false);
            case TYPE_ATTRIBUTE:
            case TYPE_DYNAMIC_ATTRIBUTE:
                return formatRef(data, tablePkg, true);
            case TYPE_STRING:
                return (data >= 0 && data < globalStrings.length && globalStrings[data] != null) ? globalStrings[data] : "";
            case TYPE_FLOAT:
                return formatFloat(Float.intBitsToFloat(data));
            case TYPE_FRACTION:
                // fractions print as percent, "%p" for parent-relative ones
                return formatFloat(complexToFloat(data) * 100f) + ((data & COMPLEX_UNIT_MASK) == 0 ? "%" : "%p");
            case TYPE_DIMENSION:
                // Example: 0x00001001 has mantissa 16, radix 0 and unit 1, giving "16.0dp".
                return formatFloat(complexToFloat(data)) + DIM_UNITS[data & COMPLEX_UNIT_MASK];
            case TYPE_INT_DEC:
                return Integer.toString(data);
            case TYPE_INT_HEX:
                return String.format("0x%x", data);
            case TYPE_INT_BOOLEAN:
                return data != 0 ? "true" : "false";
            case TYPE_COLOR_ARGB8:
                // Lowercase and zero-padded, e.g. 0xff123456 gives "#ff123456".
                return String.format("#%08x", data);
            case TYPE_COLOR_RGB8:
                // Alpha is masked off, so 0xFF123456 gives "#123456".
                return String.format("#%06x", data & 0xFFFFFF);
            case TYPE_COLOR_ARGB4:
                // Takes the high nibble of each byte, so 0xFFAA3300 gives "#fa30".
                return String.format("#%x%x%x%x",
                        (data >>> 28) & 0xF, (data >>> 20) & 0xF, (data >>> 12) & 0xF, (data >>> 4) & 0xF);
            case TYPE_COLOR_RGB4:
                return String.format("#%x%x%x",
                        (data >>> 20) & 0xF, (data >>> 12) & 0xF, (data >>> 4) & 0xF);
            default:
                // Types with no case of their own print as a plain decimal number.
                return Integer.toString(data);
        }
    }

    /**
     * Indexed by the radix bits. Each factor scales the left-shifted mantissa so that 0, 7, 15 or
     * 23 bits of it become the fraction.
     */
    private static final float[] RADIX_MULTS = {
        MANTISSA_MULT, // RADIX_23p0
        1.0f / (1 << 15), // RADIX_16p7
        (float) (1.0d / (1L << 23)), // RADIX_8p15
        (float) (1.0d / (1L << 31)) // RADIX_0p23
    };

    /**
     * Indexed by the unit nibble; units 6 to 15 have no name and print as "??".
     */
    private static final String[] DIM_UNITS = {"px", "dp", "sp", "pt", "in", "mm", "??", "??",
            "??", "??", "??", "??", "??", "??", "??", "??"};

    /**
     * An mnc of 0xffff stands for an explicit zero and prints as "-mnc00".
     */
    private static final int MNC_ZERO = 0xffff;
    private static final int MASK_KEYSHIDDEN = 0x03;
    private static final int MASK_NAVHIDDEN = 0x0c;
    private static final int MASK_GRAMMATICAL_GENDER = 0x03;
    private static final int MASK_SCREENSIZE = 0x0f;
    private static final int MASK_SCREENLONG = 0x30;
    private static final int MASK_LAYOUTDIR = 0xc0;
    private static final int MASK_UI_MODE_TYPE = 0x0f;
    private static final int MASK_UI_MODE_NIGHT = 0x30;
    private static final int MASK_SCREENROUND = 0x03;
    private static final int MASK_COLOR_MODE_WIDECG = 0x03;
    private static final int MASK_COLOR_MODE_HDR = 0x0c;

    /**
     * Keeps the top 24 bits in place, sign included, and scales them; e.g. 0x1001 masks to 0x1000
     * = 4096, and 4096 / 256 = 16.0.
     */
    private static float complexToFloat(int complex) {
        return (complex & (COMPLEX_MANTISSA_MASK << COMPLEX_MANTISSA_SHIFT))
                * RADIX_MULTS[(complex >> COMPLEX_RADIX_SHIFT) & COMPLEX_RADIX_MASK];
    }

    private static String formatFloat(float f) {
        // Locale.ROOT keeps '.' as the decimal separator
        if (f == (long) f) return String.format(Locale.ROOT, "%.1f", f);
        return Float.toString(f);
    }

    /**
     * Wraps the spanned ranges of s in markup tags, e.g. "Hello" with span "b" over chars 0..1
     * gives "<b>He</b>llo". Spans are clipped to the string, and any that end up empty are
     * skipped.
     */
    public static String applySpans(String s, Span[] sp) {
        if (sp == null || sp.length == 0 || s == null) return s;
        int n = s.length();
        StringBuilder[] open = new StringBuilder[n + 1];
        StringBuilder[] close = new StringBuilder[n + 1];
        for (Span x : sp) {
            if (x == null) continue;
            int f = Math.max(0, x.firstChar), l = Math.min(n - 1, x.lastChar);
            if (f > l) continue;
            String[] p = x.tag.split(";");
            String name = p[0];
            StringBuilder o = new StringBuilder("<").append(name);
            for (int k = 1; k < p.length; k++) {
                int eq = p[k].indexOf('=');
                // Each "key=value" part becomes an attribute, so "a;href=x" opens as <a href="x">;
                // parts without '=' at position 1 or later are dropped.
                if (eq > 0) o.append(' ').append(p[k], 0, eq).append("=\"").append(p[k].substring(eq + 1)).append('"');
            }
            o.append('>');
            if (open[f] == null) open[f] = new StringBuilder();
            open[f].append(o);
            if (close[l + 1] == null) close[l + 1] = new StringBuilder();
            close[l + 1].insert(0, "</" + name + ">");  // later spans close first
        }
        StringBuilder out = new StringBuilder(n + 32);
        // Closing tags go before opening ones at the same index, so a span ending where the next
        // begins does not swallow it.
        for (int i = 0; i <= n; i++) {
            if (close[i] != null) out.append(close[i]);
            if (open[i] != null) out.append(open[i]);
            if (i < n) out.append(s.charAt(i));
        }
        return out.toString();
    }

    // -- string pool --
    // flag bit 8 = UTF-8
    private String[] readStringPool(int off) {
        int headerSize = readU16(off + 2);
        int stringCount = readI32(off + 8);
        int flags = readI32(off + 16);
        int stringsStart = readI32(off + 20);
        boolean utf8 = (flags & 0x100) != 0;

        int offsetsBase = off + headerSize;
        int stringsBase = off + stringsStart;
        // each string needs a 4-byte offset entry inside the table
        int maxStrings = Math.max(0, (data.length - offsetsBase) / 4);
        // The count is clamped to the 4-byte offsets that fit in the buffer.
        if (stringCount > maxStrings) stringCount = maxStrings;
        String[] strings = new String[Math.max(0, stringCount)];
        for (int i = 0; i < stringCount; i++) {
            int so = stringsBase + readI32(offsetsBase + i * 4);
            try {
                strings[i] = utf8 ? readUtf8(so) : readUtf16(so);
            } catch (Throwable t) {
                strings[i] = "";
            }
        }
        return strings;
    }

    /**
     * Style offsets follow the string offsets. Each style is a run of 12-byte spans (name index,
     * first, last) ended by 0xFFFFFFFF, and the span name is looked up in the same pool's strings.
     */
    private Span[][] readStylePool(int off, String[] strings) {
        try {
            int headerSize = readU16(off + 2);
            int strCount = readI32(off + 8);
            int styleCount = readI32(off + 12);
            int stylesStart = readI32(off + 24);
            if (styleCount <= 0 || stylesStart <= 0) return new Span[0][];
            long offsetsBaseL = (long) off + headerSize + (long) strCount * 4;
            if (strCount < 0 || offsetsBaseL > data.length) return new Span[0][];
            int offsetsBase = (int) offsetsBaseL;
            int maxStyles = (data.length - offsetsBase) / 4;
            if (styleCount > maxStyles) styleCount = maxStyles;
            // At least strings.length slots, so finish can index by string index; strings without
            // a style stay null.
            Span[][] out = new Span[Math.max(styleCount, strings.length)][];
            int stylesBase = off + stylesStart;
            for (int s = 0; s < styleCount; s++) {
                int pos = stylesBase + readI32(offsetsBase + s * 4);
                List<Span> spans = new ArrayList<>(2);
                while (pos + 12 <= data.length) {
                    long name = readU32(pos);
                    if (name == 0xFFFFFFFFL) break;
                    int first = readI32(pos + 4);
                    int last = readI32(pos + 8);
                    String tag = ((int) name >= 0 && (int) name < strings.length && strings[(int) name] != null)
                            ? strings[(int) name] : "";
                    // Spans with no tag name or an inverted or negative range are dropped.
                    if (!tag.isEmpty() && first >= 0 && last >= first) spans.add(new Span(tag, first, last));
                    pos += 12;
                }
                if (!spans.isEmpty()) out[s] = spans.toArray(new Span[0]);
            }
            return out;
        } catch (Throwable t) {
            return new Span[0][];
        }
    }

    /**
     * The length prefix is one u16, or two when the high bit is set; e.g. 0x8001 0x0002 means
     * 0x10002 units.
     */
    private String readUtf16(int off) {
        int len = readU16(off);
        off += 2;
        if ((len & 0x8000) != 0) {
            len = ((len & 0x7FFF) << 16) | readU16(off);
            off += 2;
        }
        // A length longer than the remaining bytes throws, and readStringPool turns the throw into
        // "".
        if (len > (data.length - off) / 2) {
            throw new IllegalArgumentException("string length out of range: " + len);
        }
        char[] chars = new char[len];
        for (int i = 0; i < len; i++) {
            chars[i] = (char) readU16(off + i * 2);
        }
        return new String(chars);
    }

    /**
     * A UTF-8 pool string has two prefixes, the UTF-16 length (skipped) and the byte length, each
     * one byte or two when the high bit is set; e.g. byte length 0x81 0x05 is 261.
     */
    private String readUtf8(int off) {
        // skip utf16 char length
        int b = readU8(off);
        off += 1;
        if ((b & 0x80) != 0) off += 1;
        // read byte length
        int len = readU8(off);
        off += 1;
        if ((len & 0x80) != 0) {
            len = ((len & 0x7F) << 8) | readU8(off);
            off += 1;
        }
        byte[] bytes = new byte[len];
        // A length past the buffer throws here, and readStringPool catches it.
        System.arraycopy(data, off, bytes, 0, len);
        // decode UTF-8 manually, skipping malformed bytes
        StringBuilder sb = new StringBuilder(len);
        int p = 0;
        while (p < len) {
            int c = bytes[p] & 0xFF;
            if (c < 0x80) {
                sb.append((char) c);
                p++;
            } else if ((c & 0xE0) == 0xC0 && p + 1 < len) {
                sb.append((char) (((c & 0x1F) << 6) | (bytes[p + 1] & 0x3F)));
                p += 2;
            } else if ((c & 0xF0) == 0xE0 && p + 2 < len) {
                sb.append((char) (((c & 0x0F) << 12) | ((bytes[p + 1] & 0x3F) << 6) | (bytes[p + 2] & 0x3F)));
                p += 3;
            } else if ((c & 0xF8) == 0xF0 && p + 3 < len) {
                int cp = ((c & 0x07) << 18) | ((bytes[p + 1] & 0x3F) << 12) | ((bytes[p + 2] & 0x3F) << 6) | (bytes[p + 3] & 0x3F);
                sb.appendCodePoint(cp);
                p += 4;
            } else {
                p += 1;
            }
        }
        return sb.toString();
    }

    /** Resource-dir qualifier string (e.g. "-en-rUS-v21") for a ResTable_config
     *  at off; fields beyond the config's size count as unset. */
    private String configQualifiers(int off, int size) {
        if (size < 8) return "";
        StringBuilder sb = new StringBuilder();
        int mcc = size >= 8 ? readU16(off + 4) : 0;
        int mnc = size >= 8 ? readU16(off + 6) : 0;
        String lang = "";
        String country = "";
        if (size >= 12) {
            // Language and region are two raw byte pairs at +8 and +10, unpacked by
            // unpackLanguageOrRegion.
            int l0 = data[off + 8] & 0xFF, l1 = data[off + 9] & 0xFF;
            lang = unpackLanguageOrRegion(l0, l1, 'a');
            int c0 = data[off + 10] & 0xFF, c1 = data[off + 11] & 0xFF;
            country = unpackLanguageOrRegion(c0, c1, '0');
        }
        int orientation = 0, touchscreen = 0;
        if (size >= 14) {
            orientation = readU8(off + 12);
            touchscreen = readU8(off + 13);
        }
        int density = size >= 16 ? readU16(off + 14) : 0;
        int keyboard = 0, navigation = 0, inputFlags = 0, grammaticalInflection = 0;
        if (size >= 20) {
            keyboard = readU8(off + 16);
            navigation = readU8(off + 17);
            inputFlags = readU8(off + 18);
            grammaticalInflection = readU8(off + 19);
        }
        int screenWidth = 0, screenHeight = 0, sdkVersion = 0;
        if (size >= 28) {
            screenWidth = readU16(off + 20);
            screenHeight = readU16(off + 22);
            sdkVersion = readU16(off + 24);
            // off+26 = minorVersion, not used
        }
        int layoutSize = 0, uiMode = 0, smallestWidthDp = 0;
        if (size >= 32) {
            layoutSize = readU8(off + 28);
            uiMode = readU8(off + 29);
            smallestWidthDp = readU16(off + 30);
        }
        int screenWidthDp = 0, screenHeightDp = 0;
        if (size >= 36) {
            screenWidthDp = readU16(off + 32);
            screenHeightDp = readU16(off + 34);
        }
        String script = "";
        String variant = "";
        if (size >= 48) {
            script = readAscii(off + 36, 4);   // localeScript, 4 chars
            variant = readAscii(off + 40, 8);  // localeVariant, 8 chars
        }
        // screenLayout2 and colorMode bytes following localeVariant, sizes >= 52
        int extFlags = 0, extFlags2 = 0;
        if (size >= 52) {
            extFlags = readU8(off + 48);
            extFlags2 = readU8(off + 49);
        }

        // Largest recognized layout boundary not above size; e.g. size 56 gives 52, leaving 4 tail
        // bytes to check.
        int knownSize = size >= 52 ? 52 : size >= 48 ? 48 : size >= 36 ? 36 : size >= 32 ? 32
                : size >= 28 ? 28 : size >= 20 ? 20 : size >= 16 ? 16 : size >= 14 ? 14
                : size >= 12 ? 12 : 8;
        byte[] unknown = null;
        if (size > knownSize) {
            // unknown tail bytes are only recorded when some are non-zero
            int take = Math.min(size - knownSize, Math.max(0, data.length - (off + knownSize)));
            for (int i = 0; i < take; i++) if (data[off + knownSize + i] != 0) {
                unknown = Arrays.copyOfRange(data, off + knownSize, off + knownSize + take);
                break;
            }
        }

        // Zero-padded to three digits, e.g. mcc 9 gives "-mcc009".
        if (mcc != 0) sb.append("-mcc").append(String.format(Locale.ROOT, "%03d", mcc));
        if (mnc != 0) sb.append("-mnc").append(String.format(Locale.ROOT, "%02d", mnc == MNC_ZERO ? 0 : mnc));
        // BCP-47 form (-b+lang[+Script][+Country][+variant]) only for script,
        // variant or 3-letter countries, else legacy (-lang[-rCC])
        if (!lang.isEmpty()) {
            // Example: lang "en" with country "US" gives "-en-rUS"; a 3-character region or any
            // script or variant switches to "-b+lang+..." form.
            if (script.isEmpty() && (country.isEmpty() || country.length() == 2) && variant.isEmpty()) {
                sb.append('-').append(lang);
                if (!country.isEmpty()) sb.append("-r").append(country);
            } else {
                sb.append("-b+").append(lang);
                if (!script.isEmpty()) sb.append('+').append(script);
                if (!country.isEmpty()) sb.append('+').append(country);
                if (!variant.isEmpty()) sb.append('+').append(variant);
            }
        }
        // grammatical gender is bits 0-1 of grammaticalInflection
        int grammaticalGender = grammaticalInflection & MASK_GRAMMATICAL_GENDER;
        switch (grammaticalGender) {
            case 0x01: sb.append("-neuter"); break;
            case 0x02: sb.append("-feminine"); break;
            case 0x03: sb.append("-masculine"); break;
        }

        // layoutDirection is bits 6-7 of screenLayout
        int layoutDir = layoutSize & MASK_LAYOUTDIR;
        // A value of 0xC0 has no name and prints as "-layoutDir=192".
        if (layoutDir == 0) {
            /* LAYOUTDIR_ANY, no qualifier */
        } else if (layoutDir == 0x40) {
            sb.append("-ldltr");
        } else if (layoutDir == 0x80) {
            sb.append("-ldrtl");
        } else {
            sb.append("-layoutDir=").append(layoutDir);
        }
        if (smallestWidthDp != 0) sb.append("-sw").append(smallestWidthDp).append("dp");
        if (screenWidthDp != 0) sb.append("-w").append(screenWidthDp).append("dp");
        if (screenHeightDp != 0) sb.append("-h").append(screenHeightDp).append("dp");
        // screenSize class is packed in the low nibble of screenLayout
        switch (layoutSize & MASK_SCREENSIZE) {
            case 0: break; // unspecified
            case 1: sb.append("-small"); break;
            case 2: sb.append("-normal"); break;
            case 3: sb.append("-large"); break;
            case 4: sb.append("-xlarge"); break;
            default: sb.append("-screenSize=").append(layoutSize & MASK_SCREENSIZE);
        }
        // screenLong is bits 4-5 of screenLayout
        switch (layoutSize & MASK_SCREENLONG) {
            case 0x00: break; // unspecified
            case 0x10: sb.append("-notlong"); break;
            case 0x20: sb.append("-long"); break;
            default: sb.append("-screenLong=").append(layoutSize & MASK_SCREENLONG);
        }
        // screenRound is bits 0-1 of screenLayout2
        switch (extFlags & MASK_SCREENROUND) {
            case 0x00: break; // unspecified
            case 0x01: sb.append("-notround"); break;
            case 0x02: sb.append("-round"); break;
            default: sb.append("-screenRound=").append(extFlags & MASK_SCREENROUND);
        }
        // colorModeWideColorGamut is bits 0-1 of colorMode
        switch (extFlags2 & MASK_COLOR_MODE_WIDECG) {
            case 0x00: break; // unspecified
            case 0x01: sb.append("-nowidecg"); break;
            case 0x02: sb.append("-widecg"); break;
            default: sb.append("-colorModeWideCG=").append(extFlags2 & MASK_COLOR_MODE_WIDECG);
        }
        // colorModeHdr is bits 2-3 of colorMode
        switch (extFlags2 & MASK_COLOR_MODE_HDR) {
            case 0x00: break; // unspecified
            case 0x04: sb.append("-lowdr"); break;
            case 0x08: sb.append("-highdr"); break;
            default: sb.append("-colorModeHdr=").append(extFlags2 & MASK_COLOR_MODE_HDR);
        }
        // Values past 3 print raw, e.g. "-orientation=4".
        switch (orientation) {
            case 0: break; // unspecified, no qualifier
            case 1: sb.append("-port"); break;
            case 2: sb.append("-land"); break;
            case 3: sb.append("-square"); break;
            default: sb.append("-orientation=").append(orientation);
        }
        // uiModeType is the low nibble of uiMode; undefined (0) and normal (1) have no token
        switch (uiMode & MASK_UI_MODE_TYPE) {
            case 0: case 1: break;
            case 2: sb.append("-desk"); break;
            case 3: sb.append("-car"); break;
            case 4: sb.append("-television"); break;
            case 5: sb.append("-appliance"); break;
            case 6: sb.append("-watch"); break;
            case 7: sb.append("-vrheadset"); break;
            case 11: sb.append("-godzillaui"); break;
            case 12: sb.append("-smallui"); break;
            case 13: sb.append("-mediumui"); break;
            case 14: sb.append("-largeui"); break;
            case 15: sb.append("-hugeui"); break;
            default: sb.append("-uiModeType=").append(uiMode & MASK_UI_MODE_TYPE);
        }
        // uiModeNight is bits 4-5 of uiMode
        switch (uiMode & MASK_UI_MODE_NIGHT) {
            case 0x00: break; // unspecified
            case 0x10: sb.append("-notnight"); break;
            case 0x20: sb.append("-night"); break;
            default: sb.append("-uiModeNight=").append(uiMode & MASK_UI_MODE_NIGHT);
        }
        // Densities with no name print in dpi, e.g. 280 gives "-280dpi".
        switch (density) {
            case 0: break; // unspecified, no qualifier
            case 120: sb.append("-ldpi"); break;
            case 160: sb.append("-mdpi"); break;
            case 213: sb.append("-tvdpi"); break;
            case 240: sb.append("-hdpi"); break;
            case 320: sb.append("-xhdpi"); break;
            case 480: sb.append("-xxhdpi"); break;
            case 640: sb.append("-xxxhdpi"); break;
            case 0xffff: sb.append("-nodpi"); break;
            case 0xfffe: sb.append("-anydpi"); break;
            default: sb.append('-').append(density).append("dpi");
        }
        switch (touchscreen) {
            case 0: break; // unspecified
            case 1: sb.append("-notouch"); break;
            case 2: sb.append("-stylus"); break;
            case 3: sb.append("-finger"); break;
            default: sb.append("-touchscreen=").append(touchscreen);
        }
        // keysHidden is inputFlags bits 0-1
        switch (inputFlags & MASK_KEYSHIDDEN) {
            case 0x01: sb.append("-keysexposed"); break;
            case 0x02: sb.append("-keyshidden"); break;
            case 0x03: sb.append("-keyssoft"); break;
        }
        // keyboard
        switch (keyboard) {
            case 0: break; // unspecified
            case 1: sb.append("-nokeys"); break;
            case 2: sb.append("-qwerty"); break;
            case 3: sb.append("-12key"); break;
            default: sb.append("-keyboard=").append(keyboard);
        }
        // navHidden is inputFlags bits 2-3
        switch (inputFlags & MASK_NAVHIDDEN) {
            case 0x00: break; // unspecified
            case 0x04: sb.append("-navexposed"); break;
            case 0x08: sb.append("-navhidden"); break;
            default: sb.append("-navHidden=").append(inputFlags & MASK_NAVHIDDEN);
        }
        // navigation
        switch (navigation) {
            case 0: break; // unspecified
            case 1: sb.append("-nonav"); break;
            case 2: sb.append("-dpad"); break;
            case 3: sb.append("-trackball"); break;
            case 4: sb.append("-wheel"); break;
            default: sb.append("-navigation=").append(navigation);
        }
        // screen size only when both dimensions are set
        if (screenWidth != 0 && screenHeight != 0) sb.append('-').append(screenWidth).append('x').append(screenHeight);
        if (sdkVersion != 0) sb.append("-v").append(sdkVersion);
        // unknown non-zero tail bytes are tagged with their hash
        if (unknown != null) sb.append("-unk").append(String.format("%08X", Arrays.hashCode(unknown)));
        return sb.toString();
    }

    /** Unpack a ResTable language/region byte pair: a plain 2-letter code when
     *  the first byte has bit 0x80 clear; otherwise three 5-bit groups packed
     *  across both bytes, each added to {@code base} ('a' for language, '0' for
     *  region). */
    private static String unpackLanguageOrRegion(int first, int second, char base) {
        if (first == 0) return "";
        if ((first & 0x80) != 0) {
            char a = (char) (base + (second & 0x1f));
            char b = (char) (base + (((second & 0xe0) >>> 5) + ((first & 0x03) << 3)));
            char c = (char) (base + ((first & 0x7c) >>> 2));
            return new String(new char[]{a, b, c});
        }
        return new String(new char[]{(char) first, (char) second});
    }

    /**
     * Reads at most len bytes as single characters, stopping at a NUL or at the end of data; e.g.
     * a 4-byte script field holding "Latn" gives "Latn".
     */
    private String readAscii(int off, int len) {
        StringBuilder sb = new StringBuilder(len);
        for (int i = 0; i < len && off + i < data.length; i++) {
            int b = readU8(off + i);
            if (b == 0) break;
            sb.append((char) b);
        }
        return sb.toString();
    }
}
