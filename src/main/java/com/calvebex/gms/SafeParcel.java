package com.calvebex.gms;

import android.os.Parcel;

/**
 * Pure-Java safeparcel object writer + reader, using only plain {@link Parcel}
 * methods.
 *
 * <h3>Variable-size fields (String/Object/List)</h3>
 * {@code beginVariable}: {@code writeInt(0xFFFF0000 | fieldId); writeInt(0);}
 * and remember the position; after the nested content is written,
 * {@code finishVariable} back-patches the size int and restores the position.
 *
 * <h3>Fixed-size fields (Int/Boolean/Long)</h3>
 * {@code fixedHeader}: {@code (size << 16) | fieldId} followed by the raw value;
 * sizes of 0xFFFF or more use the variable form with an explicit size int.
 *
 * <p>When reading, the field id is {@code header & 0xFFFF} and the size is either
 * the high 16 bits of the header or, for the variable marker, the following int
 * (see {@link #sizeOf(Parcel, int)}).</p>
 */
public final class SafeParcel {

    private SafeParcel() {}

    /** Header id used to open a top-level object. */
    public static final int OBJECT_HEADER = 20293; // 0x4F45

    /** Begin an object. Returns the position right after its size int. */
    public static int beginObject(Parcel p) {
        return beginVariable(p, OBJECT_HEADER);
    }

    /** Finish an object opened by {@link #beginObject}. */
    public static void finishObject(Parcel p, int startPos) {
        finishVariable(p, startPos);
    }

    // --------------------------------------------------- variable-size helpers

    static int beginVariable(Parcel p, int fieldId) {
        p.writeInt(0xFFFF0000 | fieldId);
        p.writeInt(0);
        return p.dataPosition();
    }

    static void finishVariable(Parcel p, int startPos) {
        int end = p.dataPosition();
        p.setDataPosition(startPos - 4);
        p.writeInt(end - startPos);
        p.setDataPosition(end);
    }

    private static void fixedHeader(Parcel p, int fieldId, int size) {
        // Fixed-size field: (size << 16) | id when size < 0xFFFF, else marker + explicit size.
        if (size >= 0xFFFF) {
            p.writeInt(0xFFFF0000 | fieldId);
            p.writeInt(size);
        } else {
            p.writeInt((size << 16) | fieldId);
        }
    }

    // ------------------------------------------------------------------ writers

    public static void writeInt(Parcel p, int fieldId, int value) {
        fixedHeader(p, fieldId, 4);
        p.writeInt(value);
    }

    public static void writeBoolean(Parcel p, int fieldId, boolean value) {
        fixedHeader(p, fieldId, 4);
        p.writeInt(value ? 1 : 0);
    }

    public static void writeLong(Parcel p, int fieldId, long value) {
        fixedHeader(p, fieldId, 8);
        p.writeLong(value);
    }

    public static void writeString(Parcel p, int fieldId, String value) {
        if (value == null) return;
        int start = beginVariable(p, fieldId);
        p.writeString(value);
        finishVariable(p, start);
    }

    /** Write a field object whose body is composed by {@code body}. */
    public static void writeObject(Parcel p, int fieldId, Body body) {
        if (body == null) return;
        int start = beginVariable(p, fieldId);
        body.write(p);
        finishVariable(p, start);
    }

    /** Write a field that is a list of object bodies. */
    public static void writeTypedList(Parcel p, int fieldId, java.util.List<Body> bodies) {
        int start = beginVariable(p, fieldId);
        p.writeInt(bodies.size());
        for (Body b : bodies) {
            if (b == null) {
                p.writeInt(0); // null marker
                continue;
            }
            // Each element is [size][payload]; the size int is back-patched after the body.
            int pos = p.dataPosition();
            p.writeInt(1); // placeholder, replaced by the body size below
            int bodyStart = p.dataPosition();
            b.write(p);
            int bodyEnd = p.dataPosition();
            p.setDataPosition(pos);
            p.writeInt(bodyEnd - bodyStart);
            p.setDataPosition(bodyEnd);
        }
        finishVariable(p, start);
    }

    // ------------------------------------------------------------------ reader

    /** Location/size of a field inside a parsed object. */
    public static final class Field {
        public final int id;
        public final int start;
        public final int size;

        Field(int id, int start, int size) {
            this.id = id;
            this.start = start;
            this.size = size;
        }
    }

    /**
     * Size of the field whose header was just read: for variable fields the
     * size int follows the header (and is consumed); for fixed fields the size
     * is packed in the high 16 bits of the header.
     */
    private static int sizeOf(Parcel p, int header) {
        if ((header & 0xFFFF0000) != 0xFFFF0000) return header >>> 16;
        return p.readInt();
    }

    /**
     * Read all top-level fields of the object at the current position into a map
     * keyed by id, leaving the position at the end of the object.
     */
    public static java.util.Map<Integer, Field> readObject(Parcel p) {
        int header = p.readInt();
        int size = sizeOf(p, header);
        int start = p.dataPosition();
        if ((header & 0xFFFF) != OBJECT_HEADER) {
            throw new IllegalArgumentException(
                    "Expected object header. Got 0x" + Integer.toHexString(header));
        }
        int end = start + size;
        java.util.Map<Integer, Field> out = new java.util.LinkedHashMap<>();
        while (p.dataPosition() < end) {
            int fh = p.readInt();
            int fs = sizeOf(p, fh);
            int fstart = p.dataPosition();
            int fid = fh & 0xFFFF;
            out.put(fid, new Field(fid, fstart, fs));
            p.setDataPosition(fstart + fs);
        }
        p.setDataPosition(end);
        return out;
    }

    public static String readString(Parcel p, java.util.Map<Integer, Field> m, int fid) {
        Field f = m.get(fid);
        if (f == null || f.size == 0) return null;
        int keep = p.dataPosition();
        p.setDataPosition(f.start);
        String s = p.readString();
        p.setDataPosition(keep);
        return s;
    }

    public static boolean readBoolean(Parcel p, java.util.Map<Integer, Field> m, int fid, boolean def) {
        Field f = m.get(fid);
        if (f == null) return def;
        int keep = p.dataPosition();
        p.setDataPosition(f.start);
        int v = p.readInt();
        p.setDataPosition(keep);
        return v != 0;
    }

    public static int readInt(Parcel p, java.util.Map<Integer, Field> m, int fid, int def) {
        Field f = m.get(fid);
        if (f == null) return def;
        int keep = p.dataPosition();
        p.setDataPosition(f.start);
        int v = p.readInt();
        p.setDataPosition(keep);
        return v;
    }

    public static long readLong(Parcel p, java.util.Map<Integer, Field> m, int fid, long def) {
        Field f = m.get(fid);
        if (f == null) return def;
        int keep = p.dataPosition();
        p.setDataPosition(f.start);
        long v = p.readLong();
        p.setDataPosition(keep);
        return v;
    }

    /** Parses a nested object field with {@link #readObject(Parcel)}, or returns null if absent/empty. */
    public static java.util.Map<Integer, Field> readNestedObject(Parcel p, java.util.Map<Integer, Field> m, int fid) {
        Field f = m.get(fid);
        if (f == null || f.size == 0) return null;
        int keep = p.dataPosition();
        p.setDataPosition(f.start);
        java.util.Map<Integer, Field> sub = readObject(p);
        p.setDataPosition(keep);
        return sub;
    }

    /** Read a typed list field into a list of parsed objects (null elements kept). */
    public static java.util.List<java.util.Map<Integer, Field>> readTypedList(
            Parcel p, java.util.Map<Integer, Field> m, int fid) {
        java.util.List<java.util.Map<Integer, Field>> out = new java.util.ArrayList<>();
        Field f = m.get(fid);
        if (f == null || f.size == 0) return out;
        int keep = p.dataPosition();
        p.setDataPosition(f.start);
        int count = p.readInt();
        for (int i = 0; i < count && p.dataPosition() < f.start + f.size; i++) {
            int esize = p.readInt();
            if (esize == 0) {
                out.add(null);
                continue;
            }
            int estart = p.dataPosition();
            out.add(readObject(p)); // inner object starts with its own header
            p.setDataPosition(estart + esize);
        }
        p.setDataPosition(keep);
        return out;
    }

    // ------------------------------------------------------------------- body

    /** Write ONE object body. */
    public interface Body {
        void write(Parcel p);
    }
}
