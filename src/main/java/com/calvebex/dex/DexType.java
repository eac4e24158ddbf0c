package com.calvebex.dex;

import java.util.Objects;

/**
 * A value type of dex type inference.  A dex register's type is often known only as a set of
 * possible readings ({@code const/4 v0, 0} may be an int, a float or null), kept as a mask of
 * scalar kinds; joins intersect the masks.  Object values carry their array shape, their
 * descriptor and a provenance {@link Ref}.  The high half of a wide pair is {@link #WIDE_HIGH}.
 */
final class DexType {
    static final int INT = 1, FLOAT = 2, OBJECT = 4, LONG = 8, DOUBLE = 16;
    private static final String OBJECT_DESC = "Ljava/lang/Object;";

    /** The abstract object a value comes from: none (null), a conflict, the uninitialized receiver, or a type. */
    static final class Ref {
        static final Ref NULL_REF = new Ref(0, null), CONFLICT = new Ref(1, null), UNINIT_THIS = new Ref(2, null);
        final int kind;
        final String desc;
        /** Cache of this slot's value view. */
        DexType slotAsValue;

        private Ref(int kind, String desc) { this.kind = kind; this.desc = desc; }

        static Ref of(String desc) { return new Ref(3, desc); }

        @Override public boolean equals(Object o) {
            return o instanceof Ref r && r.kind == kind && Objects.equals(r.desc, desc);
        }
        @Override public int hashCode() { return kind * 31 + Objects.hashCode(desc); }
        @Override public String toString() { return kind == 0 ? "null" : kind == 1 ? "conflict" : kind == 2 ? "uninitThis" : desc; }
    }

    /** Resolves the common superclass of two reference descriptors. */
    interface ClassHierarchy {
        String commonSuperclass(String a, String b);
    }

    static final DexType DEAD = new DexType(0, 0, null, Ref.NULL_REF, false, false);
    static final DexType ANY_TYPE = new DexType(31, 0, null, Ref.NULL_REF, false, false);
    static final DexType WIDE_HIGH = new DexType(0, 0, null, Ref.NULL_REF, false, true);

    private final int scalars, dims;
    private final String desc;
    private final Ref ref;
    private final boolean tainted, wideHigh;

    private DexType(int scalars, int dims, String desc, Ref ref, boolean tainted, boolean wideHigh) {
        this.scalars = scalars; this.dims = dims; this.desc = desc;
        this.ref = ref == null ? Ref.NULL_REF : ref; this.tainted = tainted; this.wideHigh = wideHigh;
    }

    static DexType of(int scalars, int dims, String desc, Ref ref, boolean tainted, boolean wideHigh) {
        return new DexType(scalars, dims, desc, ref, tainted, wideHigh);
    }

    static DexType fromDescriptor(String d) {
        switch (d.charAt(0)) {
            case 'Z': case 'B': case 'S': case 'C': case 'I': return of(INT, 0, null, null, false, false);
            case 'F': return of(FLOAT, 0, null, null, false, false);
            case 'J': return of(LONG, 0, null, null, false, false);
            case 'D': return of(DOUBLE, 0, null, null, false, false);
            case 'L': case '[': return of(OBJECT, dimsOf(d), d, null, false, false);
            default: return DEAD;
        }
    }

    private static int dimsOf(String d) {
        int n = 0;
        while (n < d.length() && d.charAt(n) == '[') n++;
        return n;
    }

    /** The value view of an object slot: any scalar, from that slot. */
    static DexType slotView(Ref slot) {
        if (slot == null || slot.kind == 1) return ANY_TYPE;
        if (slot.slotAsValue == null) slot.slotAsValue = of(31, 0, null, slot, false, false);
        return slot.slotAsValue;
    }

    /** The slot an object value occupies: its own ref, else one keyed by its type. */
    static Ref objSlotRefOf(DexType t) {
        if (t.ref.kind != 0) return t.ref;
        return t.desc != null ? Ref.of(t.desc) : Ref.NULL_REF;
    }

    static Ref mergeRef(Ref a, Ref b, ClassHierarchy ch) {
        if (a.equals(b) || b.kind == 0) return a;
        if (a.kind == 0) return b;
        if (a.kind != 3 || b.kind != 3) return Ref.CONFLICT;
        return Ref.of(join(a.desc, b.desc, ch));
    }

    private static String join(String a, String b, ClassHierarchy ch) {
        if (a == null || a.equals(b)) return b;
        if (b == null) return a;
        String j = ch == null ? null : ch.commonSuperclass(a, b);
        return j != null ? j : OBJECT_DESC;
    }

    /** Whether the readings are all wide (long or double). */
    static boolean isWide(int scalars) { return scalars != 0 && (scalars & ~(LONG | DOUBLE)) == 0; }

    static String describe(DexType[] types) {
        StringBuilder sb = new StringBuilder("[");
        for (int i = 0; i < types.length; i++) sb.append(i == 0 ? "" : " ").append(types[i]);
        return sb.append(']').toString();
    }

    int scalar() { return scalars; }
    Ref ref() { return ref; }
    boolean isDead() { return scalars == 0 && !wideHigh; }
    boolean isWideHigh() { return wideHigh; }

    DexType withRef(Ref r) { return ref.equals(r) ? this : of(scalars, dims, desc, r, tainted, wideHigh); }
    DexType withArray(int d, String descriptor) { return of(OBJECT, d, descriptor, ref, tainted, false); }
    DexType withTaint(boolean t) { return tainted == t ? this : of(scalars, dims, desc, ref, t, wideHigh); }

    /** The join at a branch: the readings valid on both paths; this instance when nothing changes. */
    DexType merge(DexType o, ClassHierarchy ch) {
        if (this == o) return this;
        if (wideHigh || o.wideHigh) return wideHigh && o.wideHigh ? this : DEAD;
        int s = scalars & o.scalars;
        if (s == 0) return DEAD;
        String d = (s & OBJECT) == 0 ? null : join(desc, o.desc, ch);
        int n = d == null ? 0 : dimsOf(d);
        Ref r = mergeRef(ref, o.ref, ch);
        boolean t = tainted || o.tainted;
        if (s == scalars && n == dims && Objects.equals(d, desc) && r.equals(ref) && t == tainted) return this;
        return of(s, n, d, r, t, false);
    }

    @Override public String toString() {
        if (wideHigh) return "hi";
        if (scalars == 0) return "-";
        if (scalars == 31 && desc == null) return "*" + (ref.kind == 0 ? "" : "@" + ref);
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < 5; i++) if ((scalars & 1 << i) != 0) sb.append("IFLJD".charAt(i));
        if (desc != null) sb.append(':').append(desc);
        if (tainted) sb.append('!');
        if (ref.kind != 0) sb.append('@').append(ref);
        return sb.toString();
    }
}
