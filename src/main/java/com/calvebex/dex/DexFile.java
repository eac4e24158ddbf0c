/*
 * Parses a dex file from a single byte array. The constructor checks the magic bytes, reads the
 * header's table sizes and offsets, and eagerly builds a DexClass for every class def. String ids
 * are decoded on first use and cached in strings. Code items are parsed only when code(off) is
 * called, which DexMethod does lazily. Reads use an int[] cursor so that uleb and the
 * encoded-value readers can advance a shared position.
 */
package com.calvebex.dex;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Reader of the dex format (versions 035 to 039): the header, the string, type, proto, field and
 * method id tables, class defs with their class data, code items, encoded values (static values and
 * annotation elements) and class annotations.  Everything is read from one little-endian byte array.
 */
final class DexFile {
    /**
     * A u4 field of 0xffffffff reads as -1, so this matches the format's NO_INDEX.
     */
    private static final int NO_INDEX = -1;

    private final byte[] data;
    private final String[] strings;
    private final int typeIdsOff, protoIdsOff, fieldIdsOff, methodIdsOff;
    private final int typeCount, fieldCount, methodCount, protoCount;
    private final List<DexClass> classes = new ArrayList<>();

    DexFile(byte[] data) {
        this.data = data;
        // The header is 0x70 bytes. The magic is "dex\n" followed by "03" and a digit from 5 to 9.
        if (data.length < 0x70 || data[0] != 'd' || data[1] != 'e' || data[2] != 'x' || data[3] != '\n'
                || data[4] != '0' || data[5] != '3' || data[6] < '5' || data[6] > '9')
            throw new IllegalArgumentException("not a dex file (035 to 039)");
        // 0x38 holds string_ids_size. Only the array is sized here; entries stay null until
        // string() fills them.
        strings = new String[u4(0x38)];
        typeCount = u4(0x40); typeIdsOff = u4(0x44);
        protoCount = u4(0x48); protoIdsOff = u4(0x4c);
        fieldCount = u4(0x50); fieldIdsOff = u4(0x54);
        methodCount = u4(0x58); methodIdsOff = u4(0x5c);
        // class_defs_size is at 0x60 and its offset at 0x64. Each class_def takes 32 bytes.
        int n = u4(0x60), off = u4(0x64);
        for (int i = 0; i < n; i++) classes.add(readClass(off + 32 * i));
    }

    /** The class defs, in file order. */
    List<DexClass> classes() { return Collections.unmodifiableList(classes); }

    // ---- id tables ----------------------------------------------------------------

    String string(int idx) {
        // Out-of-range indices, including NO_INDEX, give null rather than throwing.
        if (idx < 0 || idx >= strings.length) return null;
        String s = strings[idx];
        if (s == null) {
            // string_ids at 0x3c gives the entry's string_data_off. That item starts with a
            // ULEB128 UTF-16 length followed by the MUTF-8 bytes.
            int[] pos = {u4(u4(0x3c) + 4 * idx)};
            int utf16 = uleb(pos);
            s = strings[idx] = Mutf8.decode(data, pos[0], utf16);
        }
        return s;
    }

    String typeDescriptor(int idx) {
        // type_id entries are 4-byte string indices.
        return idx < 0 || idx >= typeCount ? null : string(u4(typeIdsOff + 4 * idx));
    }

    FieldRef fieldRef(int idx) {
        if (idx < 0 || idx >= fieldCount) return null;
        int o = fieldIdsOff + 8 * idx;
        // A field_id is class_idx u2, type_idx u2, name_idx u4.
        return new FieldRef(typeDescriptor(u2(o)), string(u4(o + 4)), typeDescriptor(u2(o + 2)));
    }

    MethodRef methodRef(int idx) {
        if (idx < 0 || idx >= methodCount) return null;
        int o = methodIdsOff + 8 * idx;
        // A method_id has the same layout as a field_id, with a proto index in place of the type
        // index.
        return new MethodRef(typeDescriptor(u2(o)), string(u4(o + 4)), proto(u2(o + 2)));
    }

    Proto proto(int idx) {
        if (idx < 0 || idx >= protoCount) return null;
        // A proto_id is shorty_idx, return_type_idx and parameters_off. A parameters_off of 0
        // means no parameters.
        int o = protoIdsOff + 12 * idx, params = u4(o + 8);
        StringBuilder sb = new StringBuilder("(");
        // A type_list has a u4 count followed by u2 type indices. For parameters (I,
        // Ljava/lang/String;) and return V, the descriptor is "(ILjava/lang/String;)V".
        if (params != 0) for (int i = 0, n = u4(params); i < n; i++) sb.append(typeDescriptor(u2(params + 4 + 2 * i)));
        String ret = typeDescriptor(u4(o + 4));
        return new Proto(ret, sb.append(')').append(ret).toString());
    }

    /** "Lp/C;" becomes "p/C"; array and primitive descriptors are returned unchanged. */
    static String internalName(String descriptor) {
        // For example, "Lp/C;" becomes "p/C", while "[I" and "I" are returned unchanged.
        return descriptor != null && descriptor.startsWith("L") && descriptor.endsWith(";")
                ? descriptor.substring(1, descriptor.length() - 1) : descriptor;
    }

    /** The annotated enclosing class of {@code dc}, read by {@link NestPlan#enclosingOf}. */
    static String enclosingOf(DexClass dc) { return NestPlan.enclosingOf(dc); }

    // ---- class defs and class data ----------------------------------------------------

    private DexClass readClass(int o) {
        // Class_def fields used here: superclass_idx at +8, annotations_off at +20, class_data_off
        // at +24, static_values_off at +28.
        int superIdx = u4(o + 8), annotationsOff = u4(o + 20), dataOff = u4(o + 24), valuesOff = u4(o + 28);
        List<DexField> fields = new ArrayList<>();
        List<DexMethod> direct = new ArrayList<>(), virtual = new ArrayList<>();
        // A class with no class data, such as a marker interface, gets empty field and method
        // lists.
        if (dataOff != 0) {
            int[] p = {dataOff};
            // class_data begins with four ULEB128 counts: static fields, instance fields, direct
            // methods, virtual methods.
            int sf = uleb(p), inf = uleb(p), dm = uleb(p), vm = uleb(p);
            // static_values lines up with static fields in order. It may be shorter than the list,
            // and the missing fields get a null value.
            List<Value> values = valuesOff == 0 ? List.of() : encodedArray(new int[]{valuesOff});
            for (int i = 0, idx = 0; i < sf + inf; i++) {
                // Each index is a difference from the previous one. For diffs 5, 1, 2 the indices
                // are 5, 6 and 8.
                if (i == sf) idx = 0;  // field indices restart their differences for instance fields
                idx += uleb(p);
                int flags = uleb(p);
                FieldRef r = fieldRef(idx);
                fields.add(new DexField(r.name(), r.type(), flags, i < sf && i < values.size() ? values.get(i) : null));
            }
            for (int i = 0, idx = 0; i < dm + vm; i++) {
                // Like field indices, method index differences restart at the first virtual
                // method.
                if (i == dm) idx = 0;
                idx += uleb(p);
                int flags = uleb(p), code = uleb(p);
                MethodRef r = methodRef(idx);
                (i < dm ? direct : virtual).add(new DexMethod(this, r.name(), r.descriptor(), flags, code));
            }
        }
        List<Annotation> annotations = new ArrayList<>();
        // The first word of the annotations directory is class_annotations_off. Zero means the
        // class has no class-level annotations.
        int set = annotationsOff == 0 ? 0 : u4(annotationsOff);   // class_annotations_off
        if (set != 0) for (int i = 0, n = u4(set); i < n; i++) {
            int item = u4(set + 4 + 4 * i);
            int[] p = {item + 1};
            // An annotation_item is one visibility byte followed by an encoded_annotation, so the
            // cursor starts at item + 1.
            annotations.add(encodedAnnotation(data[item] & 0xff, p));
        }
        // class_idx is at +0 and access_flags at +4.
        return new DexClass(this, typeDescriptor(u4(o)), u4(o + 4),
                superIdx == NO_INDEX ? null : typeDescriptor(superIdx), fields, direct, virtual, annotations);
    }

    DexCode code(int off) {
        // In a code_item, insns_size is at +12 and the 16-bit units start at +16. registers_size
        // is at +0 and ins_size at +2.
        int n = u4(off + 12);
        short[] insns = new short[n];
        for (int i = 0; i < n; i++) insns[i] = (short) u2(off + 16 + 2 * i);
        return new DexCode(u2(off), u2(off + 2), insns);
    }

    // ---- encoded values ---------------------------------------------------------------

    private List<Value> encodedArray(int[] p) {
        List<Value> out = new ArrayList<>();
        for (int i = 0, n = uleb(p); i < n; i++) out.add(encodedValue(p));
        return out;
    }

    private Annotation encodedAnnotation(int visibility, int[] p) {
        String type = typeDescriptor(uleb(p));
        Map<String, Value> elements = new LinkedHashMap<>();
        for (int i = 0, n = uleb(p); i < n; i++) {
            String name = string(uleb(p));
            elements.put(name, encodedValue(p));
        }
        return new Annotation(visibility, type, elements);
    }

    private Value encodedValue(int[] p) {
        // The low 5 bits give the value type and the high 3 bits give value_arg. For number types,
        // arg + 1 is the byte count.
        int head = data[p[0]++] & 0xff, type = head & 0x1f, arg = head >> 5, size = arg + 1;
        switch (type) {
            // The array, annotation, null and boolean types have no trailing number. For boolean,
            // value_arg itself is the value.
            case 0x1c: return new Value(type, 0, encodedArray(p));
            // A nested annotation has no visibility byte, so -1 is stored.
            case 0x1d: return new Value(type, 0, encodedAnnotation(-1, p));
            case 0x1e: return new Value(type, 0, null);
            case 0x1f: return new Value(type, arg, null);
            default:
        }
        long v = 0;
        // The bytes are little-endian and assembled into the low end of v.
        for (int i = 0; i < size; i++) v |= (data[p[0] + i] & 0xffL) << (8 * i);
        p[0] += size;
        switch (type) {
            case 0x00: case 0x02: case 0x04: case 0x06:    // signed: sign-extend
                // Sign-extension example: a one-byte int 0xff shifts left by 56 and back
                // arithmetically to give -1.
                return new Value(type, v << (64 - 8 * size) >> (64 - 8 * size), null);
            // Float bytes are the high-order bytes. Two bytes 0x80 0x3f give 0x3f80, which shifted
            // by 16 is 0x3f800000 (1.0f).
            case 0x10: return new Value(type, v << (8 * (4 - size)), null);   // float: zero-extended to the right
            case 0x11: return new Value(type, v << (8 * (8 - size)), null);   // double
            case 0x17: return new Value(type, v, string((int) v));
            case 0x18: return new Value(type, v, typeDescriptor((int) v));
            case 0x19: case 0x1b: return new Value(type, v, fieldRef((int) v));
            case 0x1a: return new Value(type, v, methodRef((int) v));
            default: return new Value(type, v, null);  // char (zero-extended), method type, method handle
        }
    }

    // ---- raw reads ---------------------------------------------------------------------

    private int u2(int o) { return (data[o] & 0xff) | (data[o + 1] & 0xff) << 8; }
    /**
     * Little-endian: the low u2 comes first.
     */
    private int u4(int o) { return u2(o) | u2(o + 2) << 16; }

    /**
     * Reads ULEB128 at p[0] and advances the cursor. Reading stops after the fifth byte (shift 28)
     * even if its continuation bit is set.
     */
    private int uleb(int[] p) {
        int r = 0;
        for (int shift = 0; ; shift += 7) {
            int b = data[p[0]++] & 0xff;
            r |= (b & 0x7f) << shift;
            // A byte below 0x80 has no continuation bit and ends the value.
            if (b < 0x80 || shift == 28) return r;
        }
    }

    // ---- value types ---------------------------------------------------------------------

    /** An encoded_value: {@code bits} holds numbers (floats as raw bits), {@code obj} the referenced item. */
    static final class Value {
        final int type;
        final long bits;
        final Object obj;
        Value(int type, long bits, Object obj) { this.type = type; this.bits = bits; this.obj = obj; }
        /**
         * The type codes match encodedValue: 0x1e null, 0x17 string, 0x18 type, 0x1a method.
         */
        boolean isNull() { return type == 0x1e; }
        String asString() { return type == 0x17 ? (String) obj : null; }
        long asLong() { return bits; }
        String asTypeDescriptor() { return type == 0x18 ? (String) obj : null; }
        MethodRef asMethod() { return type == 0x1a ? (MethodRef) obj : null; }
        /**
         * Referenced items print as themselves; numbers print from their raw bits.
         */
        @Override public String toString() { return obj != null ? String.valueOf(obj) : String.valueOf(bits); }
    }

    record FieldRef(String declaringClass, String name, String type) {
        @Override public String toString() { return declaringClass + "->" + name + ":" + type; }
    }

    record Proto(String returnType, String descriptor) {}

    /**
     * The declaring class is kept as a descriptor; declaringClassName turns it into an internal
     * name.
     */
    record MethodRef(String declaringClass, String name, Proto proto) {
        String descriptor() { return proto.descriptor(); }
        String declaringClassName() { return internalName(declaringClass); }
        @Override public String toString() { return declaringClass + "->" + name + descriptor(); }
    }

    record Annotation(int visibility, String type, Map<String, Value> elements) {
        /**
         * Element names map to values in file order because the map is a LinkedHashMap. An absent
         * name gives null.
         */
        Value element(String name) { return elements.get(name); }
    }
}
