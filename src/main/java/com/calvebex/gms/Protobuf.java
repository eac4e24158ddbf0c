/*
 * Encodes and decodes the protobuf wire format by field number alone. Writer appends tag-prefixed
 * values to a growing byte buffer, and a nested message is built in its own Writer and then
 * embedded as length-delimited bytes. Reader moves a cursor over a byte range: callers loop on
 * readTag, split the tag with fieldOf and wireOf, then read or skip the value, and message() hands
 * back a child Reader over a sub-range of the same array. The path and scalar helpers run that
 * same loop, turning parse errors into null or the value found so far.
 */
package com.calvebex.gms;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * Tiny schema-less protobuf codec.
 *
 * <p>No .proto schemas are needed: fields are read and written by field number only.
 * Wire rules implemented (proto2/3 compatible):</p>
 * <ul>
 *   <li>{@code tag = (fieldNumber << 3) | wireType}</li>
 *   <li>WIRE 0 varint (LEB128), WIRE 2 length-delimited (strings, bytes, sub-messages,
 *       maps, packed), WIRE 1 fixed64, WIRE 5 fixed32. Groups are not supported.</li>
 * </ul>
 */
public final class Protobuf {

    private Protobuf() {}

    /**
     * These are the values kept in a tag's low three bits; the Reader's skip accepts only these
     * four and throws on any other.
     */
    public static final int WIRE_VARINT = 0;
    public static final int WIRE_I64 = 1;
    public static final int WIRE_LEN = 2;
    public static final int WIRE_I32 = 5;

    // ---------------------------------------------------------------- writer

    public static final class Writer {
        /**
         * Holds the encoded bytes in write order; it starts at 256 bytes and grows as needed.
         */
        private final ByteArrayOutputStream out = new ByteArrayOutputStream(256);

        private void tag(int field, int wire) {
            // The field number is widened to long before shifting, so large field numbers do not
            // overflow int; field 1 with WIRE_LEN gives (1<<3)|2 = 0x0A, a single byte.
            varint(((long) field << 3) | wire);
        }

        /**
         * Emits seven bits per byte, low bits first, setting the high bit while more bytes follow;
         * the unsigned shift lets negative values end after ten bytes. For example, 300 is written
         * as 0xAC then 0x02.
         */
        private void varint(long v) {
            while (true) {
                if ((v & ~0x7FL) == 0) {
                    out.write((int) v);
                    return;
                }
                out.write((int) ((v & 0x7F) | 0x80));
                v >>>= 7;
            }
        }

        /** Signed int32 as a varint (negative values take 10 bytes). */
        public Writer int32(int field, int value) {
            tag(field, WIRE_VARINT);
            varint(value);
            return this;
        }

        public Writer int64(int field, long value) {
            tag(field, WIRE_VARINT);
            varint(value);
            return this;
        }

        public Writer uint32(int field, int value) {
            tag(field, WIRE_VARINT);
            // The mask drops sign extension, so -1 is sent as 4294967295 in five bytes instead of
            // ten.
            varint(value & 0xFFFFFFFFL);
            return this;
        }

        public Writer bool(int field, boolean value) {
            tag(field, WIRE_VARINT);
            varint(value ? 1 : 0);
            return this;
        }

        public Writer fixed64(int field, long value) {
            tag(field, WIRE_I64);
            // Writes little-endian, lowest byte first, which fixed64() in Reader reverses.
            for (int i = 0; i < 8; i++) out.write((int) (value >>> (8 * i)) & 0xFF);
            return this;
        }

        public Writer fixed32(int field, int value) {
            tag(field, WIRE_I32);
            for (int i = 0; i < 4; i++) out.write((value >>> (8 * i)) & 0xFF);
            return this;
        }

        public Writer string(int field, String value) {
            // A null value writes nothing, so the field is absent; an empty string still writes
            // the tag and a zero length.
            if (value == null) return this;
            return bytes(field, value.getBytes(StandardCharsets.UTF_8));
        }

        public Writer bytes(int field, byte[] data) {
            if (data == null) return this;
            tag(field, WIRE_LEN);
            varint(data.length);
            out.write(data, 0, data.length);
            return this;
        }

        public Writer message(int field, Writer sub) {
            if (sub == null) return this;
            // The sub-writer's bytes are copied at this moment, so later writes to sub do not
            // change what was embedded here.
            return bytes(field, sub.toByteArray());
        }

        public byte[] toByteArray() {
            return out.toByteArray();
        }

        public int size() {
            return out.size();
        }
    }

    public static Writer writer() {
        return new Writer();
    }

    // ---------------------------------------------------------------- reader

    public static final class Reader {
        /**
         * The backing array is shared with any child Readers; pos is the cursor and end is the
         * exclusive limit for this reader.
         */
        private final byte[] buf;
        private int pos;
        private final int end;

        public Reader(byte[] data) {
            this(data, 0, data.length);
        }

        public Reader(byte[] data, int offset, int length) {
            this.buf = data;
            this.pos = offset;
            this.end = offset + length;
        }

        public boolean hasMore() {
            return pos < end;
        }

        public int position() {
            return pos;
        }

        private int u8() throws IOException {
            // Every read goes through this check, so no read moves past end; running out of bytes
            // throws instead of returning a partial value.
            if (pos >= end) throw new IOException("protobuf: truncated at " + pos);
            return buf[pos++] & 0xFF;
        }

        /**
         * Collects seven bits from each byte until a byte with a clear high bit: 0xAC 0x02 gives
         * 44 + (2<<7) = 300. After ten bytes the shift passes 63 and the read fails.
         */
        public long varint() throws IOException {
            long result = 0;
            int shift = 0;
            while (true) {
                int b = u8();
                result |= ((long) (b & 0x7F)) << shift;
                if ((b & 0x80) == 0) break;
                shift += 7;
                if (shift > 63) throw new IOException("protobuf: varint longer than 10 bytes");
            }
            return result;
        }

        /** Returns packed tag, or -1 at end. */
        public int readTag() throws IOException {
            if (!hasMore()) return -1;
            // The tag is truncated to int; a zero tag is rejected because field 0 cannot occur.
            int t = (int) varint();
            if (t == 0) throw new IOException("protobuf: zero tag (field 0 is illegal)");
            return t;
        }

        public static int fieldOf(int tag) {
            // An unsigned shift keeps the field number non-negative even when the tag's top bit is
            // set.
            return tag >>> 3;
        }

        public static int wireOf(int tag) {
            return tag & 0x07;
        }

        public long fixed64() throws IOException {
            long v = 0;
            for (int i = 0; i < 8; i++) v |= ((long) u8()) << (8 * i);
            return v;
        }

        public int fixed32() throws IOException {
            int v = 0;
            // This assembles the value little-endian, so bytes 01 00 00 00 read as 1.
            for (int i = 0; i < 4; i++) v |= u8() << (8 * i);
            return v;
        }

        /** WIRE 2 value: returns the raw bytes, advancing past them. */
        public byte[] bytes() throws IOException {
            int len = (int) varint();
            // The length varint is cast to int, so an oversized or negative value, or one longer
            // than the bytes left, throws before anything is copied.
            if (len < 0 || len > end - pos) throw new IOException("protobuf: bad length " + len);
            byte[] out = new byte[len];
            System.arraycopy(buf, pos, out, 0, len);
            pos += len;
            return out;
        }

        public String string() throws IOException {
            return new String(bytes(), StandardCharsets.UTF_8);
        }

        /** A sub-message reader over the next length-delimited field. */
        public Reader message() throws IOException {
            int len = (int) varint();
            if (len < 0 || len > end - pos) throw new IOException("protobuf: bad msg length " + len);
            // The child reads the same array between pos and pos+len without copying it, and the
            // parent skips past that range so both can be used independently.
            Reader sub = new Reader(buf, pos, len);
            pos += len;
            return sub;
        }

        /** Skip a field of the given wire type. */
        public void skip(int wire) throws IOException {
            // Each case consumes exactly the value's bytes, so the next readTag starts on a tag
            // boundary.
            switch (wire) {
                case WIRE_VARINT: varint(); break;
                case WIRE_I64: fixed64(); break;
                case WIRE_I32: fixed32(); break;
                case WIRE_LEN: {
                    int len = (int) varint();
                    if (len < 0 || len > end - pos) throw new IOException("protobuf: bad skip length " + len);
                    pos += len;
                    break;
                }
                default:
                    throw new IOException("protobuf: unsupported wire type " + wire
                            + " at offset " + pos + " (groups are not supported)");
            }
        }
    }

    // ---------------------------------------------------------------- helpers

    /**
     * Walk a nested LEN path of field numbers and return the final LEN value
     * bytes, or null.
     */
    public static byte[] path(byte[] data, int... fields) {
        // A null input or an empty path yields null, not the input.
        if (data == null || fields.length == 0) return null;
        byte[] cur = data;
        // Each step scans one whole message level: path(d, 1, 2) finds field 1 as LEN in d, then
        // field 2 as LEN inside those bytes.
        for (int i = 0; i < fields.length; i++) {
            int want = fields[i];
            byte[] found = null;
            try {
                Reader r = new Reader(cur);
                int tag;
                while ((tag = r.readTag()) != -1) {
                    int field = Reader.fieldOf(tag);
                    int wire = Reader.wireOf(tag);
                    if (field == want && wire == WIRE_LEN) {
                        // On repeated occurrences the last one wins.
                        found = r.bytes();
                    } else {
                        r.skip(wire);
                    }
                }
            } catch (IOException e) {
                // A parse error at any level discards partial progress and yields null.
                return null;
            }
            // A missing field, or one with only non-LEN wire types, ends the walk with null.
            if (found == null) return null;
            cur = found;
        }
        return cur;
    }

    /** Walk a path and return the final LEN value as a UTF-8 string, or null. */
    public static String pathString(byte[] data, int... fields) {
        byte[] v = path(data, fields);
        return v == null ? null : new String(v, StandardCharsets.UTF_8);
    }

    /**
     * Scan top-level fields for a scalar (VARINT/I64/I32) field number and return
     * its numeric value (last occurrence wins), or {@code def} if absent/not scalar.
     * On a parse error the value found so far is returned.
     */
    public static long scalar(byte[] data, int fieldNo, long def) {
        if (data == null) return def;
        // Starts from def, so an absent field or an early parse error returns the default.
        long result = def;
        try {
            Reader r = new Reader(data);
            int tag;
            while ((tag = r.readTag()) != -1) {
                int field = Reader.fieldOf(tag);
                int wire = Reader.wireOf(tag);
                if (field == fieldNo) {
                    if (wire == WIRE_VARINT) {
                        result = r.varint();
                        continue;
                    } else if (wire == WIRE_I64) {
                        result = r.fixed64();
                        continue;
                    } else if (wire == WIRE_I32) {
                        // The fixed32 value is zero-extended, so bytes FF FF FF FF give
                        // 4294967295, not -1; fixed64 values are returned as raw bits.
                        result = (long) r.fixed32() & 0xFFFFFFFFL;
                        continue;
                    }
                    // Same field number but not a scalar wire type — skip and keep looking.
                }
                r.skip(wire);
            }
            return result;
        } catch (IOException e) {
            return result;
        }
    }

    /** Hex of the first {@code max} bytes (for diagnostics). Null-safe. */
    public static String hex(byte[] data, int max) {
        if (data == null) return "(null)";
        StringBuilder sb = new StringBuilder();
        // Prints at most max bytes; a five-byte array with max 2 gives "0102... (5 bytes)".
        int n = Math.min(data.length, max);
        for (int i = 0; i < n; i++) {
            sb.append(String.format("%02x", data[i]));
        }
        if (data.length > n) sb.append("... (").append(data.length).append(" bytes)");
        return sb.toString();
    }
}
