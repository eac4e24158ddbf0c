package com.calvebex.dex;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.IntConsumer;

/**
 * Compile-time execution of a class's static initializer.
 *
 * This symbolically executes each {@code <clinit>} under a strict whitelist,
 * and emits bytecode that replays the observable effect - the final values of
 * the class's own static fields, nothing else - in closed form.  Anything that
 * is not modelled makes the whole class fall back to the original method.
 */
final class ClinitPrecompute {
    private ClinitPrecompute() {}

    // -----------------------------------------------------------------------
    // switches and per-method fuse
    // -----------------------------------------------------------------------

    // disabled when the variable is set to "0"
    static final boolean ENABLED =
            !"0".equals(System.getenv("DEX2JVM_CLINIT_PRECOMPUTE"));

    static final boolean FORCE = ENABLED
            && "1".equals(System.getenv("DEX2JVM_CLINIT_PRECOMPUTE_FORCE"));

    private static final ThreadLocal<Boolean> ARMED =
            ThreadLocal.withInitial(() -> Boolean.FALSE);

    /** Arm the feature for the current thread; returns the previous value so
     *  the caller can restore it. */
    static boolean arm(boolean on) {
        boolean prev = ARMED.get();
        ARMED.set(on && ENABLED);
        return prev;
    }

    static boolean armed() { return ARMED.get(); }

    private static final ThreadLocal<Boolean> FIRED =
            ThreadLocal.withInitial(() -> Boolean.FALSE);

    /** Whether a precomputed initializer was emitted on this thread since the
     *  last {@link #resetFired}. */
    static boolean fired() { return FIRED.get(); }
    static void resetFired() { FIRED.set(Boolean.FALSE); }

    static final AtomicInteger precomputed = new AtomicInteger();

    // execution and emission caps
    private static final int MAX_STEPS = 4_000_000;   // instructions executed
    private static final int MAX_DEPTH = 16;          // nested static calls
    private static final long MAX_ELEMENTS = 4_000_000L; // total new-array cells
    private static final int MAX_ARRAYS = 32767;      // arrays in the emitted table
    private static final int MAX_REF_LENGTH = 32767;  // length of one reference array
    private static final int MAX_DATA_BYTES = 8 << 20; // encoded into strings
    private static final int CHUNK_BYTES = 65535;     // one Utf8 constant

    // code bytes per generated helper, kept under the 64 KB method limit
    private static final int METHOD_BUDGET = 60000;

    // -----------------------------------------------------------------------
    // driver
    // -----------------------------------------------------------------------

    /** Structural gate before any symbolic execution: the per-opcode whitelist
     *  and monitor balance are enforced during the run. */
    static boolean candidate(DexMethod m) {
        return ENABLED
                && "<clinit>".equals(m.name())
                && "()V".equals(m.descriptor())
                && m.isStatic()
                && !m.isNative() && !m.isAbstract()
                && m.codeOffset() != 0;
    }

    /**
     * Try to precompute {@code <clinit>}.  On success writes the replacement
     * body into {@code mw} and returns null.  On any doubt returns the reason;
     * the body in {@code mw} is then still empty and the caller MUST emit the
     * normal code.
     */
    static String tryEmit(DexClass cls, DexMethod m, ClassFileWriter cw,
                          ClassFileWriter.MethodWriter mw) {
        Interp ip = new Interp(cls);
        try {
            ip.runClinit(m);
        } catch (Bail b) {
            return b.getMessage();
        } catch (RuntimeException | StackOverflowError e) {
            // interpreter defects must never break a build; fall back silently
            return "interpretation failed: " + e;
        }
        try {
            return new Emitter(ip, cls, cw, mw).emit();
        } catch (Bail b) {
            return b.getMessage();
        }
    }

    /** Summary of the last successful precompute, for build logs and tests. */
    static String lastSummary() { return SUMMARY.get(); }

    private static final ThreadLocal<String> SUMMARY = new ThreadLocal<>();

    /** Unsupported construct: fall back to the unmodified method.
     *  No stack trace is kept. */
    private static final class Bail extends RuntimeException {
        private static final long serialVersionUID = 1L;
        Bail(String why) { super(why, null, false, false); }
    }
    private static Bail bail(String why) { return new Bail(why); }

    // -----------------------------------------------------------------------
    // symbolic machine
    // -----------------------------------------------------------------------

    /** A heap array.  {@code data} is byte[] for boolean/byte, short[], char[],
     *  int[] for int/float, long[] for long/double, Object[] for references. */
    private static final class Arr {
        final int id;          // creation order, for deterministic table order
        final String desc;     // "[I"
        final Object data;
        Arr(int id, String desc, Object data) {
            this.id = id; this.desc = desc; this.data = data;
        }
        char kind() { return desc.charAt(1); }
        boolean isRef() { char k = kind(); return k == 'L' || k == '['; }
        int length() { return Array.getLength(data); }
    }

    /** Identity token for {@code const-class} of the class under execution. */
    private static final Object SELF_CLASS = new Object() {
        @Override public String toString() { return "<own class object>"; }
    };

    private static final byte TAG_NONE = 0, TAG_NARROW = 1, TAG_WIDE_LO = 2,
            TAG_WIDE_HI = 3, TAG_REF = 4;

    /** A static field of the class being initialized. */
    private static final class Static {
        final DexField field;
        final String name, type;
        long bits;          // primitive value, narrowed to the field's type
        Object ref;         // String / Arr, null for null
        boolean opaque;     // initial value is not modelled
        boolean written;
        Static(DexField f) {
            this.field = f; this.name = f.name(); this.type = f.type();
        }
        boolean isRef() { char k = type.charAt(0); return k == 'L' || k == '['; }
    }

    private static final class Frame {
        final long[] bits;
        final Object[] refs;
        final byte[] tags;
        int monitors;
        Frame(int regs) {
            bits = new long[regs]; refs = new Object[regs]; tags = new byte[regs];
        }
    }

    private static final class Interp {
        final DexClass cls;
        final DexFile dex;
        final String self;
        final Map<String, Static> statics = new LinkedHashMap<>();
        // one instance per distinct content, so identity comparisons behave
        // like comparisons of interned strings
        final Map<String, String> strings = new HashMap<>();
        final Map<DexMethod, Instruction[]> decoded = new IdentityHashMap<>();
        int steps, nextArr, depth;
        long allocated;

        // result register of the last invoke
        byte resTag;
        long resBits;
        Object resRef;

        Interp(DexClass cls) {
            this.cls = cls;
            this.dex = cls.dex();
            this.self = cls.descriptor();
            for (DexField f : cls.fields()) {
                if (!f.isStatic()) continue;
                Static s = new Static(f);
                // the encoded static value is the field's value before <clinit> runs
                DexFile.Value cv = f.staticValue();
                if (cv != null && !cv.isNull()) switch (s.type.charAt(0)) {
                    case 'L': case '[':
                        String str = "Ljava/lang/String;".equals(s.type)
                                ? cv.asString() : null;
                        if (str != null) s.ref = canon(str);
                        else s.opaque = true;   // any other constant is not modelled
                        break;
                    default: s.bits = narrowTo(s.type.charAt(0), cv.asLong());
                }
                statics.put(s.name + ":" + s.type, s);
            }
        }

        String canon(String s) {
            String prev = strings.putIfAbsent(s, s);
            return prev != null ? prev : s;
        }

        void runClinit(DexMethod m) { exec(m, new Frame(m.code().registersSize())); }

        Instruction[] code(DexMethod m) {
            Instruction[] d = decoded.get(m);
            if (d == null) {
                com.calvebex.dex.DexCode c = m.code();
                if (c == null) throw bail("no code: " + m);
                d = InstructionDecoder.addressIndex(
                        InstructionDecoder.decode(c.insns()), c.insnsSize());
                decoded.put(m, d);
            }
            return d;
        }

        // --- register writes (with wide-pair invalidation) ---

        private static void kill(Frame f, int r) {
            if (f.tags[r] == TAG_WIDE_LO) f.tags[r + 1] = TAG_NONE;
            else if (f.tags[r] == TAG_WIDE_HI) f.tags[r - 1] = TAG_NONE;
        }

        static void setNarrow(Frame f, int r, int v) {
            kill(f, r); f.tags[r] = TAG_NARROW; f.bits[r] = v; f.refs[r] = null;
        }
        static void setWide(Frame f, int r, long v) {
            kill(f, r); kill(f, r + 1);
            f.tags[r] = TAG_WIDE_LO; f.tags[r + 1] = TAG_WIDE_HI;
            f.bits[r] = v; f.refs[r] = null; f.refs[r + 1] = null;
        }
        static void setRef(Frame f, int r, Object o) {
            kill(f, r); f.tags[r] = TAG_REF; f.refs[r] = o; f.bits[r] = 0;
        }
        static int narrow(Frame f, int r) {
            if (f.tags[r] != TAG_NARROW) throw bail("v" + r + " is not a 32-bit value");
            return (int) f.bits[r];
        }
        static long wide(Frame f, int r) {
            if (f.tags[r] != TAG_WIDE_LO || f.tags[r + 1] != TAG_WIDE_HI)
                throw bail("v" + r + " is not a register pair");
            return f.bits[r];
        }
        static Object ref(Frame f, int r) {
            if (f.tags[r] == TAG_REF) return f.refs[r];
            if (f.tags[r] == TAG_NARROW && f.bits[r] == 0) return null; // null literal
            throw bail("v" + r + " is not a reference");
        }
        /** Reference fit to be stored somewhere durable: never the class object. */
        static Object storable(Frame f, int r) {
            Object o = ref(f, r);
            if (o == SELF_CLASS) throw bail("the class object escapes into data");
            return o;
        }
        static Arr array(Frame f, int r) {
            Object o = ref(f, r);
            if (o == null) throw bail("null array");
            if (!(o instanceof Arr)) throw bail("not an array");
            return (Arr) o;
        }

        /** Copies a narrow or reference register; an undefined source bails. */
        static void copy(Frame f, int dst, int src) {
            if (f.tags[src] == TAG_NARROW) setNarrow(f, dst, (int) f.bits[src]);
            else if (f.tags[src] == TAG_REF) setRef(f, dst, f.refs[src]);
            else throw bail("move of an undefined register v" + src);
        }

        // --- the interpreter loop ---

        void exec(DexMethod m, Frame f) {
            if (++depth > MAX_DEPTH) throw bail("call depth over " + MAX_DEPTH);
            Instruction[] d = code(m);
            int pc = 0;
            boolean haveRes = false;

            for (;;) {
                if (++steps > MAX_STEPS) throw bail("step budget (" + MAX_STEPS + ") exhausted");
                if (pc < 0 || pc >= d.length) throw bail("pc out of range");
                Instruction ins = d[pc];
                if (ins == null || ins.isPayload()) throw bail("pc lands on data");
                int op = ins.opcode(), a = ins.a(), b = ins.b(), c = ins.c();
                int nextPc = ins.nextAddress();
                boolean produced = false;    // produced a move-result
                switch (op) {
                    case 0x00: break; // nop

                    // ---- moves ----
                    case 0x01: case 0x02: case 0x03: setNarrow(f, a, narrow(f, b)); break;
                    case 0x04: case 0x05: case 0x06: setWide(f, a, wide(f, b)); break;
                    case 0x07: case 0x08: case 0x09:
                        ref(f, b); copy(f, a, b); break;  // reading verifies the kind
                    case 0x0a:
                        if (!haveRes || resTag != TAG_NARROW) throw bail("move-result without a result");
                        setNarrow(f, a, (int) resBits); break;
                    case 0x0b:
                        if (!haveRes || resTag != TAG_WIDE_LO) throw bail("move-result-wide without a result");
                        setWide(f, a, resBits); break;
                    case 0x0c:
                        if (!haveRes || resTag != TAG_REF) throw bail("move-result-object without a result");
                        setRef(f, a, resRef); break;

                    // ---- returns ----
                    case 0x0e: finish(f); return;
                    case 0x0f: resTag = TAG_NARROW; resBits = narrow(f, a); resRef = null; finish(f); return;
                    case 0x10: resTag = TAG_WIDE_LO; resBits = wide(f, a); resRef = null; finish(f); return;
                    case 0x11: resTag = TAG_REF; resRef = ref(f, a); resBits = 0; finish(f); return;

                    // ---- constants ----
                    case 0x12: case 0x13: case 0x14: case 0x15:
                        setNarrow(f, a, (int) ins.literal()); break;
                    case 0x16: case 0x17: case 0x18: case 0x19:
                        setWide(f, a, ins.literal()); break;
                    case 0x1a: case 0x1b: {
                        String s = dex.string(ins.index());
                        if (s == null) throw bail("bad string index");
                        setRef(f, a, canon(s)); break;
                    }
                    case 0x1c:
                        if (!self.equals(dex.typeDescriptor(ins.index())))
                            throw bail("const-class of another type " + dex.typeDescriptor(ins.index()));
                        setRef(f, a, SELF_CLASS); break;

                    // ---- monitors: only the own class object, balanced ----
                    case 0x1d:
                        if (ref(f, a) != SELF_CLASS) throw bail("monitor on something other than the own class");
                        f.monitors++; break;
                    case 0x1e:
                        if (ref(f, a) != SELF_CLASS || f.monitors == 0) throw bail("unbalanced monitor-exit");
                        f.monitors--; break;

                    case 0x1f: { // check-cast: array types only
                        String t = dex.typeDescriptor(ins.index());
                        if (t == null || t.charAt(0) != '[') throw bail("check-cast to a non-array type " + t);
                        Object o = storable(f, a);
                        if (o != null && !assignable(o, t)) throw bail("check-cast would throw");
                        break;
                    }

                    // ---- arrays ----
                    case 0x21: setNarrow(f, a, array(f, b).length()); break; // array-length
                    case 0x23: { // new-array
                        int n = narrow(f, b);
                        setRef(f, a, newArray(dex.typeDescriptor(ins.index()), n)); break;
                    }
                    case 0x24: case 0x25: { // filled-new-array (int[] and reference arrays only)
                        String t = dex.typeDescriptor(ins.index());
                        int[] args = ins.argRegisters();
                        if (t == null || t.length() < 2 || t.charAt(0) != '[') throw bail("filled-new-array of " + t);
                        char k = t.charAt(1);
                        if (k != 'I' && k != 'L' && k != '[') throw bail("filled-new-array of " + t);
                        Arr arr = newArray(t, args.length);
                        for (int i = 0; i < args.length; i++) {
                            if (k == 'I') ((int[]) arr.data)[i] = narrow(f, args[i]);
                            else {
                                Object o = storable(f, args[i]);
                                // an incompatible element would throw at runtime
                                if (o != null && !assignable(o, t.substring(1)))
                                    throw bail("array store would throw");
                                ((Object[]) arr.data)[i] = o;
                            }
                        }
                        resTag = TAG_REF; resRef = arr; resBits = 0;
                        produced = true;
                        break;
                    }
                    case 0x26: // fill-array-data
                        fillArrayData(array(f, a), ins); break;

                    // ---- control flow ----
                    case 0x28: case 0x29: case 0x2a: nextPc = ins.target(); break;
                    case 0x2b: case 0x2c: {
                        int key = narrow(f, a);
                        int[] keys = ins.switchKeys(), targets = ins.switchTargets();
                        if (keys == null || targets == null) throw bail("switch without payload");
                        for (int i = 0; i < keys.length; i++)
                            if (keys[i] == key) { nextPc = targets[i]; break; }
                        break;
                    }
                    case 0x2d: case 0x2e: { // cmpl-float / cmpg-float
                        float x = fval(f, b), y = fval(f, c);
                        setNarrow(f, a, x > y ? 1 : x == y ? 0 : x < y ? -1 : op == 0x2e ? 1 : -1);
                        break;
                    }
                    case 0x2f: case 0x30: { // cmpl-double / cmpg-double
                        double x = dval(f, b), y = dval(f, c);
                        setNarrow(f, a, x > y ? 1 : x == y ? 0 : x < y ? -1 : op == 0x30 ? 1 : -1);
                        break;
                    }
                    case 0x31: // cmp-long
                        setNarrow(f, a, Long.compare(wide(f, b), wide(f, c))); break;
                    case 0x32: case 0x33: // if-eq / if-ne over whatever kind agrees
                        if (same(f, a, b) == (op == 0x32)) nextPc = ins.target();
                        break;
                    case 0x34: case 0x35: case 0x36: case 0x37:
                        if (test(op - 0x32, Integer.compare(narrow(f, a), narrow(f, b))))
                            nextPc = ins.target();
                        break;
                    case 0x38: case 0x39: // if-eqz / if-nez: null OR zero
                        boolean z = (f.tags[a] == TAG_NARROW)
                                ? f.bits[a] == 0 : (storable(f, a) == null);
                        if (z == (op == 0x38)) nextPc = ins.target();
                        break;
                    case 0x3a: case 0x3b: case 0x3c: case 0x3d:
                        if (test(op - 0x38, Integer.compare(narrow(f, a), 0)))
                            nextPc = ins.target();
                        break;

                    // ---- array element access ----
                    case 0x44: case 0x45: case 0x46: case 0x47: case 0x48: case 0x49: case 0x4a:
                        aget(f, op, a, array(f, b), narrow(f, c)); break;
                    case 0x4b: case 0x4c: case 0x4d: case 0x4e: case 0x4f: case 0x50: case 0x51:
                        aput(f, op, a, array(f, b), narrow(f, c)); break;

                    // ---- static fields: own class only ----
                    case 0x60: case 0x61: case 0x62: case 0x63: case 0x64: case 0x65: case 0x66: {
                        Static s = own(ins.index(), op - 0x60);
                        if (s.opaque)
                            throw bail("read of " + s.name + ", whose initial value is not modelled");
                        if (s.isRef()) setRef(f, a, s.ref);
                        else if (op == 0x61) setWide(f, a, s.bits);
                        else setNarrow(f, a, (int) s.bits);
                        break;
                    }
                    case 0x67: case 0x68: case 0x69: case 0x6a: case 0x6b: case 0x6c: case 0x6d: {
                        Static s = own(ins.index(), op - 0x67);
                        if (s.isRef()) {
                            // an incompatible reference would not be assignable
                            // to the field, so it is not modelled
                            Object o = storable(f, a);
                            if (o != null && !assignable(o, s.type))
                                throw bail("store to " + s.name + " of an incompatible value");
                            s.ref = o;
                        }
                        else if (op == 0x68) s.bits = wide(f, a);
                        else {
                            // a boolean field only takes 0 or 1; other values
                            // are narrowed to the field's type
                            int v = narrow(f, a);
                            char k = s.type.charAt(0);
                            if (k == 'Z' && v != 0 && v != 1)
                                throw bail("boolean store of " + v);
                            s.bits = narrowTo(k, v);
                        }
                        s.opaque = false; s.written = true; break;
                    }

                    // ---- invoke-static: System.arraycopy and own static methods ----
                    case 0x71: case 0x77:
                        produced = invokeStatic(f, ins); break;

                    // ---- unary ops ----
                    case 0x7b: setNarrow(f, a, -narrow(f, b)); break;
                    case 0x7c: setNarrow(f, a, ~narrow(f, b)); break;
                    case 0x7d: setWide(f, a, -wide(f, b)); break;
                    case 0x7e: setWide(f, a, ~wide(f, b)); break;
                    case 0x7f: setNarrow(f, a, fbits(-fval(f, b))); break;
                    case 0x80: setWide(f, a, dbits(-dval(f, b))); break;
                    case 0x81: setWide(f, a, narrow(f, b)); break;   // int-to-long
                    case 0x82: setNarrow(f, a, fbits(narrow(f, b))); break;
                    case 0x83: setWide(f, a, dbits(narrow(f, b))); break;
                    case 0x84: setNarrow(f, a, (int) wide(f, b)); break;
                    case 0x85: setNarrow(f, a, fbits(wide(f, b))); break;
                    case 0x86: setWide(f, a, dbits(wide(f, b))); break;
                    case 0x87: setNarrow(f, a, (int) fval(f, b)); break;
                    case 0x88: setWide(f, a, (long) fval(f, b)); break;
                    case 0x89: setWide(f, a, dbits(fval(f, b))); break;
                    case 0x8a: setNarrow(f, a, (int) dval(f, b)); break;
                    case 0x8b: setWide(f, a, (long) dval(f, b)); break;
                    case 0x8c: setNarrow(f, a, fbits((float) dval(f, b))); break;
                    case 0x8d: setNarrow(f, a, (byte) narrow(f, b)); break;
                    case 0x8e: setNarrow(f, a, (char) narrow(f, b)); break;
                    case 0x8f: setNarrow(f, a, (short) narrow(f, b)); break;

                    default:
                        if (op >= 0x90 && op <= 0x9a) {
                            setNarrow(f, a, intOp(op - 0x90, narrow(f, b), narrow(f, c)));
                        } else if (op >= 0x9b && op <= 0xa5) {
                            // shift ops take an int amount
                            long y = (op - 0x9b) >= 8 ? narrow(f, c) : wide(f, c);
                            setWide(f, a, longOp(op - 0x9b, wide(f, b), y));
                        } else if (op >= 0xa6 && op <= 0xaa) {
                            setNarrow(f, a, fbits(floatOp(op - 0xa6, fval(f, b), fval(f, c))));
                        } else if (op >= 0xab && op <= 0xaf) {
                            setWide(f, a, dbits(doubleOp(op - 0xab, dval(f, b), dval(f, c))));
                        } else if (op >= 0xb0 && op <= 0xba) { // /2addr form
                            setNarrow(f, a, intOp(op - 0xb0, narrow(f, a), narrow(f, b)));
                        } else if (op >= 0xbb && op <= 0xc5) {
                            long y = (op - 0xbb) >= 8 ? narrow(f, b) : wide(f, b);
                            setWide(f, a, longOp(op - 0xbb, wide(f, a), y));
                        } else if (op >= 0xc6 && op <= 0xca) {
                            setNarrow(f, a, fbits(floatOp(op - 0xc6, fval(f, a), fval(f, b))));
                        } else if (op >= 0xcb && op <= 0xcf) {
                            setWide(f, a, dbits(doubleOp(op - 0xcb, dval(f, a), dval(f, b))));
                        } else if (op >= 0xd0 && op <= 0xd7) { // int lit16
                            setNarrow(f, a, litOp(op - 0xd0, narrow(f, b), (int) ins.literal()));
                        } else if (op >= 0xd8 && op <= 0xe2) { // int lit8
                            setNarrow(f, a, litOp(op - 0xd8, narrow(f, b), (int) ins.literal()));
                        } else {
                            throw bail(Opcodes.nameOf(op) + " is not whitelisted");
                        }
                }
                haveRes = produced;
                pc = nextPc;
            }
        }

        private void finish(Frame f) {
            if (f.monitors != 0) throw bail("returns holding a monitor");
            depth--;
        }

        private static boolean test(int cond, int cmp) {
            switch (cond) {
                case 0: return cmp == 0;
                case 1: return cmp != 0;
                case 2: return cmp < 0;
                case 3: return cmp >= 0;
                case 4: return cmp > 0;
                default: return cmp <= 0;
            }
        }

        private static boolean same(Frame f, int a, int b) {
            if (f.tags[a] == TAG_NARROW && f.tags[b] == TAG_NARROW)
                return f.bits[a] == f.bits[b];
            // references compare by identity; the null literal reads as null
            Object x = storable(f, a), y = storable(f, b);
            return x == y;
        }

        private static int intOp(int o, int x, int y) {
            switch (o) {
                case 0: return x + y; case 1: return x - y; case 2: return x * y;
                case 3: if (y == 0) throw bail("division by zero"); return x / y;
                case 4: if (y == 0) throw bail("division by zero"); return x % y;
                case 5: return x & y; case 6: return x | y; case 7: return x ^ y;
                case 8: return x << y; case 9: return x >> y; default: return x >>> y;
            }
        }
        private static long longOp(int o, long x, long y) {
            switch (o) {
                case 0: return x + y; case 1: return x - y; case 2: return x * y;
                case 3: if (y == 0) throw bail("division by zero"); return x / y;
                case 4: if (y == 0) throw bail("division by zero"); return x % y;
                case 5: return x & y; case 6: return x | y; case 7: return x ^ y;
                case 8: return x << (int) y; case 9: return x >> (int) y;
                default: return x >>> (int) y;
            }
        }
        private static int litOp(int o, int x, int l) {
            switch (o) {
                case 0: return x + l;
                case 1: return l - x; // rsub
                case 2: return x * l;
                case 3: if (l == 0) throw bail("division by zero"); return x / l;
                case 4: if (l == 0) throw bail("division by zero"); return x % l;
                case 5: return x & l; case 6: return x | l; case 7: return x ^ l;
                case 8: return x << l; case 9: return x >> l; default: return x >>> l;
            }
        }
        private static float floatOp(int o, float x, float y) {
            switch (o) { case 0: return x + y; case 1: return x - y; case 2: return x * y;
                case 3: return x / y; default: return x % y; }
        }
        private static double doubleOp(int o, double x, double y) {
            switch (o) { case 0: return x + y; case 1: return x - y; case 2: return x * y;
                case 3: return x / y; default: return x % y; }
        }
        private static float fval(Frame f, int r) { return Float.intBitsToFloat(narrow(f, r)); }
        private static double dval(Frame f, int r) { return Double.longBitsToDouble(wide(f, r)); }
        private static int fbits(float v) { return Float.floatToRawIntBits(v); }
        private static long dbits(double v) { return Double.doubleToRawLongBits(v); }

        // --- arrays ---

        Arr newArray(String desc, int len) {
            if (desc == null || desc.length() < 2 || desc.charAt(0) != '[')
                throw bail("new-array of " + desc);
            if (len < 0) throw bail("negative array size");
            allocated += len;
            if (allocated > MAX_ELEMENTS)
                throw bail("allocates more than " + MAX_ELEMENTS + " elements");
            Object data;
            switch (desc.charAt(1)) {
                case 'Z': case 'B': data = new byte[len]; break;
                case 'S': data = new short[len]; break;
                case 'C': data = new char[len]; break;
                case 'I': case 'F': data = new int[len]; break;
                case 'J': case 'D': data = new long[len]; break;
                case 'L': case '[': data = new Object[len]; break;
                default: throw bail("new-array of " + desc);
            }
            return new Arr(nextArr++, desc, data);
        }

        static void fillArrayData(Arr arr, Instruction ins) {
            byte[] data = ins.arrayData();
            int width = ins.arrayElementWidth(), count = ins.arrayElementCount();
            if (data == null) throw bail("fill-array-data without payload");
            int needed;
            switch (arr.kind()) {
                case 'Z': case 'B': needed = 1; break;
                case 'S': case 'C': needed = 2; break;
                case 'I': case 'F': needed = 4; break;
                case 'J': case 'D': needed = 8; break;
                default: throw bail("fill-array-data into " + arr.desc);
            }
            if (width != needed) throw bail("fill-array-data width " + width
                    + " for " + arr.desc);
            if (count > arr.length()) throw bail("fill-array-data overruns the array");
            for (int i = 0; i < count; i++) {
                long v = 0;
                for (int j = width - 1; j >= 0; j--)            // little-endian unit
                    v = (v << 8) | (data[i * width + j] & 0xff);
                switch (arr.kind()) {
                    case 'Z': if (v > 1) throw bail("boolean array data " + v);
                                ((byte[]) arr.data)[i] = (byte) v; break;
                    case 'B': ((byte[]) arr.data)[i] = (byte) v; break;
                    case 'S': ((short[]) arr.data)[i] = (short) v; break;
                    case 'C': ((char[]) arr.data)[i] = (char) v; break;
                    case 'I': case 'F': ((int[]) arr.data)[i] = (int) v; break;
                    default: ((long[]) arr.data)[i] = v;
                }
            }
        }

        static void checkIndex(Arr arr, int i) {
            if (i < 0 || i >= arr.length()) throw bail("array index out of bounds");
        }

        static void aget(Frame f, int op, int reg, Arr arr, int i) {
            checkIndex(arr, i);
            char k = arr.kind();
            switch (op) {
                // each form reads only the array kinds it is defined for;
                // aget serves both int[] and float[]
                case 0x44: if (k != 'I' && k != 'F') throw bail("aget on " + arr.desc);
                           setNarrow(f, reg, ((int[]) arr.data)[i]); break;
                case 0x45: if (k != 'J' && k != 'D') throw bail("aget-wide on " + arr.desc);
                           setWide(f, reg, ((long[]) arr.data)[i]); break;
                case 0x46: if (!arr.isRef()) throw bail("aget-object on " + arr.desc);
                           setRef(f, reg, ((Object[]) arr.data)[i]); break;
                case 0x47: if (k != 'Z') throw bail("aget-boolean on " + arr.desc);
                           setNarrow(f, reg, ((byte[]) arr.data)[i] & 0xff); break;
                case 0x48: if (k != 'B') throw bail("aget-byte on " + arr.desc);
                           setNarrow(f, reg, ((byte[]) arr.data)[i]); break;
                case 0x49: if (k != 'C') throw bail("aget-char on " + arr.desc);
                           setNarrow(f, reg, ((char[]) arr.data)[i]); break;
                default:   if (k != 'S') throw bail("aget-short on " + arr.desc);
                           setNarrow(f, reg, ((short[]) arr.data)[i]);
            }
        }

        // an aput-object of an incompatible element would throw
        // ArrayStoreException at runtime, so it bails here
        static void aput(Frame f, int op, int reg, Arr arr, int i) {
            checkIndex(arr, i);
            char k = arr.kind();
            switch (op) {
                case 0x4b: if (k != 'I' && k != 'F') throw bail("aput on " + arr.desc);  // float[] is
                           ((int[]) arr.data)[i] = narrow(f, reg); break;                // written with aput
                case 0x4c: if (k != 'J' && k != 'D') throw bail("aput-wide on " + arr.desc);
                           ((long[]) arr.data)[i] = wide(f, reg); break;
                case 0x4d: {
                    if (!arr.isRef()) throw bail("aput-object on " + arr.desc);
                    Object o = storable(f, reg);
                    if (o != null && !assignable(o, arr.desc.substring(1)))
                        throw bail("array store would throw");
                    ((Object[]) arr.data)[i] = o; break;
                }
                case 0x4e: {
                    if (k != 'Z') throw bail("aput-boolean on " + arr.desc);
                    // only 0 and 1 are modelled as boolean values
                    int v = narrow(f, reg);
                    if (v != 0 && v != 1) throw bail("boolean store of " + v);
                    ((byte[]) arr.data)[i] = (byte) v; break;
                }
                case 0x4f: if (k != 'B') throw bail("aput-byte on " + arr.desc);
                           ((byte[]) arr.data)[i] = (byte) narrow(f, reg); break;
                case 0x50: if (k != 'C') throw bail("aput-char on " + arr.desc);
                           ((char[]) arr.data)[i] = (char) narrow(f, reg); break;
                default:   if (k != 'S') throw bail("aput-short on " + arr.desc);
                           ((short[]) arr.data)[i] = (short) narrow(f, reg);
            }
        }

        // --- statics / invokes ---

        Static own(int fieldIdx, int kind) {
            DexFile.FieldRef r = dex.fieldRef(fieldIdx);
            if (r == null || !self.equals(r.declaringClass()))
                throw bail("field of another class " + r);
            Static s = statics.get(r.name() + ":" + r.type());
            if (s == null) throw bail("static field not declared by this class: " + r);
            // the sget/sput variant must match the field's type
            char t = s.type.charAt(0);
            boolean ok;
            switch (kind) {
                case 0: ok = (t == 'I' || t == 'F'); break;
                case 1: ok = (t == 'J' || t == 'D'); break;
                case 2: ok = (t == 'L' || t == '['); break;
                case 3: ok = (t == 'Z'); break;
                case 4: ok = (t == 'B'); break;
                case 5: ok = (t == 'C'); break;
                default: ok = (t == 'S');
            }
            if (!ok) throw bail("field access kind does not match " + r);
            return s;
        }

        /** Executes System.arraycopy or a static call to a method of the class
         *  under initialization.  Returns whether the call left a result for
         *  move-result. */
        boolean invokeStatic(Frame caller, Instruction ins) {
            DexFile.MethodRef r = dex.methodRef(ins.index());
            if (r == null) throw bail("bad method index");
            int[] args = ins.argRegisters();
            if ("Ljava/lang/System;".equals(r.declaringClass())
                    && "arraycopy".equals(r.name())
                    && "(Ljava/lang/Object;ILjava/lang/Object;II)V".equals(r.descriptor())) {
                // the one library call admitted
                arraycopy(storable(caller, args[0]), narrow(caller, args[1]),
                        storable(caller, args[2]), narrow(caller, args[3]), narrow(caller, args[4]));
                return false;
            }
            if (!self.equals(r.declaringClass()))
                throw bail("call to " + r);
            DexMethod target = null;
            for (DexMethod m : cls.methods())
                if (m.isStatic() && r.name().equals(m.name())
                        && r.descriptor().equals(m.descriptor())) {
                    target = m; break;
                }
            if (target == null || target.isNative() || target.isAbstract()
                    || target.codeOffset() == 0 || "<clinit>".equals(target.name()))
                throw bail("call to " + r);
            DexCode code = target.code();
            int regs = code.registersSize(), ins2 = code.insSize();
            if (args.length != ins2 || ins2 > regs)
                throw bail("argument shape of " + r);
            Frame callee = new Frame(regs);
            for (int i = 0; i < args.length; i++) {
                int dst = regs - ins2 + i; // arguments are the top registers
                callee.tags[dst] = caller.tags[args[i]];
                callee.bits[dst] = caller.bits[args[i]];
                callee.refs[dst] = caller.refs[args[i]];
            }
            resTag = TAG_NONE;
            exec(target, callee);
            char rt = r.proto().returnType().charAt(0);
            if (rt == 'V') {
                return false;
            }
            // the returned value must have the declared kind; a zero returned
            // where a reference is declared is the null literal
            int expect = (rt == 'J' || rt == 'D') ? TAG_WIDE_LO
                    : (rt == 'L' || rt == '[') ? TAG_REF : TAG_NARROW;
            if (resTag == TAG_NARROW && expect == TAG_REF && resBits == 0) {
                resTag = TAG_REF; resRef = null;
            }
            if (resTag != expect) throw bail("return value shape of " + r);
            return true;
        }

        static void arraycopy(Object src, int sp, Object dst, int dp, int len) {
            if (!(src instanceof Arr) || !(dst instanceof Arr))
                throw bail("arraycopy of a non-array");
            Arr a = (Arr) src, b = (Arr) dst;
            if (sp < 0 || dp < 0 || len < 0 || sp > a.length() - len
                    || dp > b.length() - len) throw bail("arraycopy out of bounds");
            // copies between different array types are only modelled between
            // reference arrays, and only when every copied element fits the
            // destination; anything else would throw ArrayStoreException
            if (!a.desc.equals(b.desc)) {
                if (!a.isRef() || !b.isRef()) throw bail("arraycopy between " + a.desc + " and " + b.desc);
                String s = b.desc.substring(1);
                Object[] ao = (Object[]) a.data;
                for (int k = 0; k < len; k++) {
                    Object o = ao[sp + k];
                    if (o != null && !assignable(o, s)) throw bail("arraycopy store would throw");
                }
            }
            System.arraycopy(a.data, sp, b.data, dp, len);
        }
    }

    /** Narrows a value to the field type: booleans keep the low bit, byte and
     *  short are sign-extended, char is zero-extended, int/float keep 32 bits. */
    private static long narrowTo(char k, long bits) {
        switch (k) {
            case 'Z': return bits & 1;
            case 'B': return (byte) bits;
            case 'S': return (short) bits;
            case 'C': return (char) bits;
            case 'I': case 'F': return (int) bits;
            default: return bits;
        }
    }

    private static boolean assignable(Object o, String desc) {
        if (o instanceof String)
            return "Ljava/lang/String;".equals(desc) || "Ljava/lang/Object;".equals(desc)
                    || "Ljava/lang/CharSequence;".equals(desc)
                    || "Ljava/lang/Comparable;".equals(desc)
                    || "Ljava/io/Serializable;".equals(desc);
        if (o instanceof Arr) return assignableDesc(((Arr) o).desc, desc);
        return false;
    }

    // is an array whose runtime type is {@code from} assignable to {@code to}
    // (both descriptors)?
    private static boolean assignableDesc(String from, String to) {
        if (from.equals(to) || "Ljava/lang/Object;".equals(to)) return true;
        if (from.charAt(0) != '[') return false;
        if ("Ljava/lang/Cloneable;".equals(to) || "Ljava/io/Serializable;".equals(to)) return true;
        if (to.charAt(0) != '[') return false;
        String fe = from.substring(1), te = to.substring(1);
        char fk = fe.charAt(0), tk = te.charAt(0);
        return (fk == 'L' || fk == '[') && (tk == 'L' || tk == '[') && assignableDesc(fe, te);
    }

    // -----------------------------------------------------------------------
    // emission
    // -----------------------------------------------------------------------

    /** A run of one primitive array's elements encoded in one string chunk. */
    private static final class Piece {
        final int array, start, chunk, charOffset, count;
        Piece(int a, int s, int ch, int co, int c) {
            array = a; start = s; chunk = ch; charOffset = co; count = c;
        }
    }

    private static final class Emitter {
        final Interp in;
        final DexClass cls;
        final ClassFileWriter cw;
        final ClassFileWriter.MethodWriter mw;
        final ConstantPool pool;
        final String owner; final boolean itf;

        final List<Static> fields = new ArrayList<>();
        final List<Arr> table = new ArrayList<>();
        final IdentityHashMap<Arr, Integer> index = new IdentityHashMap<>();
        final List<String> chunks = new ArrayList<>();
        final List<Piece> pieces = new ArrayList<>();
        final Map<Character, String> decoders = new LinkedHashMap<>();
        int dataBytes;
        static final String HELPER_DESC = "([Ljava/lang/Object;)V";

        Emitter(Interp in, DexClass cls, ClassFileWriter cw,
                ClassFileWriter.MethodWriter mw) {
            this.in = in; this.cls = cls; this.cw = cw; this.mw = mw;
            this.pool = cw.pool(); this.owner = cls.name();
            this.itf = cls.isInterface();
        }

        String emit() {
            collect();
            encode();
            checkPool();

            // name clashes with the dex's own members get a numeric suffix
            Set<String> names = new HashSet<>();
            for (DexMethod m : cls.methods()) names.add(m.name());
            Map<Character, String> dnames = new LinkedHashMap<>();
            List<String[]> helpers = new ArrayList<>();   // name, desc
            List<CodeWriter> bodies = new ArrayList<>();
            for (Map.Entry<Character, String> e : decoders.entrySet()) {
                String n = unique(names, "$unpack$" + e.getKey());
                dnames.put(e.getKey(), n);
                String d = decoderDesc(e.getValue());
                helpers.add(new String[]{n, d});
                bodies.add(decoder(n, d, e.getValue()));
            }
            List<String> fnames = new ArrayList<>();
            for (CodeWriter m : fillers(dnames)) {
                String n = unique(names, "$clinit$" + fnames.size());
                fnames.add(n);
                helpers.add(new String[]{n, HELPER_DESC});
                bodies.add(m);
            }
            CodeWriter mainBody = clinit(fnames);
            if (mainBody.measuredLength() > 65535)
                throw bail("the field assignments alone exceed 64 KB");
            for (CodeWriter b : bodies)
                if (b.measuredLength() > 65535)
                    throw bail("a generated helper exceeds 64 KB");

            // set only now that no bail-out is left: the body is emitted
            ClinitPrecompute.FIRED.set(Boolean.TRUE);
            mw.setCode(mainBody);
            for (int i = 0; i < helpers.size(); i++)
                cw.addMethod(4106 /* private static synthetic */,
                        helpers.get(i)[0], helpers.get(i)[1]).setCode(bodies.get(i));

            SUMMARY.set(fields.size() + " fields, " + table.size()
                    + " arrays, " + dataBytes + " bytes data");
            return null;
        }

        String unique(Set<String> taken, String base) {
            String n = Options.syntheticPrefix + base, cand = n;
            for (int i = 1; taken.contains(cand); i++) cand = n + "_" + i;
            taken.add(cand);
            return cand;
        }

        // --- collection: fields, reachable table, pieces ---

        void collect() {
            List<Arr> stack = new ArrayList<>();
            for (Static s : in.statics.values()) {
                if (!s.written) {
                    // only fields the initializer assigned are replayed
                    continue;
                }
                fields.add(s);
                if (s.ref instanceof String) checkString((String) s.ref);
                if (s.ref instanceof Arr) stack.add((Arr) s.ref);
            }
            // reachable arrays; creation order later keeps the table stable
            // whatever order the refs were first met in. identity, not value:
            // two equal arrays are still distinct objects
            IdentityHashMap<Arr, Boolean> seen = new IdentityHashMap<>();
            List<Arr> all = new ArrayList<>();
            while (!stack.isEmpty()) {
                Arr a = stack.remove(stack.size() - 1);
                if (seen.put(a, Boolean.TRUE) != null) continue;
                all.add(a);
                if (a.isRef()) {
                    Object[] o = (Object[]) a.data;
                    if (o.length > MAX_REF_LENGTH)
                        throw bail("a reference array of " + o.length + " elements");
                    for (Object e : o) {
                        if (e instanceof Arr) stack.add((Arr) e);
                        else if (e instanceof String) checkString((String) e);
                    }
                }
            }
            if (all.size() > MAX_ARRAYS) throw bail(all.size() + " arrays");
            all.sort((x, y) -> Integer.compare(x.id, y.id));
            for (Arr a : all) {
                index.put(a, table.size());
                table.add(a);
            }
        }

        /** A string constant becomes one Utf8 entry, which holds at most
         *  65535 bytes. */
        static void checkString(String s) {
            if (Mutf8.encodedLength(s) > CHUNK_BYTES)
                throw bail("a string constant over 65535 bytes");
        }

        /** Number of 16-bit chars one element takes in the encoded string. */
        static int units(char kind) {
            switch (kind) {
                case 'Z': case 'B': case 'S': case 'C': return 1;
                case 'F': case 'I': return 2;
                default: return 4;           // J, D
            }
        }

        /** Element bits as a long: byte, short and char zero-extended, int
         *  sign-extended. */
        static long raw(Arr a, int i) {
            switch (a.kind()) {
                case 'Z': case 'B': return ((byte[]) a.data)[i] & 0xffL;
                case 'S': return ((short[]) a.data)[i] & 0xffffL;
                case 'C': return ((char[]) a.data)[i];
                case 'I': case 'F': return ((int[]) a.data)[i];
                default: return ((long[]) a.data)[i];
            }
        }

        /** Modified UTF-8 size of one char (\u0000 takes two bytes). */
        static int utfBytes(char c) {
            return c >= 1 && c <= 0x7f ? 1 : c <= 0x7ff ? 2 : 3;
        }

        /** Trims each primitive array's leading and trailing zeros (a new
         *  array is already zero there), encodes the rest as chars holding
         *  value+1, and splits the text into chunks that each fit one Utf8
         *  constant.  Chunks hold whole elements only, so an element never
         *  straddles two chunks. */
        void encode() {
            StringBuilder sb = new StringBuilder();
            int used = 0;
            char[] buf = new char[4];
            for (int ai = 0; ai < table.size(); ai++) {
                Arr a = table.get(ai);
                if (a.isRef()) continue;
                int n = a.length(), start = 0, end = n;
                while (start < end && raw(a, start) == 0) start++;
                while (end > start && raw(a, end - 1) == 0) end--;
                if (start == end) continue;
                decoders.putIfAbsent(a.kind(), a.desc);
                int units = units(a.kind());
                int sChunk = start, sOff = sb.length();
                for (int i = start; i < end; i++) {
                    long v = raw(a, i);
                    int bytes = 0;
                    for (int u = 0; u < units; u++) {
                        buf[u] = (char) ((((v >>> (16 * (units - 1 - u))) & 0xffff) + 1) & 0xffff);
                        bytes += utfBytes(buf[u]);
                    }
                    if (used + bytes > CHUNK_BYTES) {
                        if (i > sChunk)
                            pieces.add(new Piece(ai, sChunk, chunks.size(), sOff, i - sChunk));
                        chunks.add(sb.toString());
                        sb.setLength(0); used = 0; sChunk = i; sOff = 0;
                    }
                    sb.append(buf, 0, units);
                    used += bytes;
                    dataBytes += bytes;
                    if (dataBytes > MAX_DATA_BYTES)
                        throw bail("more than " + MAX_DATA_BYTES + " bytes of array data");
                }
                pieces.add(new Piece(ai, sChunk, chunks.size(), sOff, end - sChunk));
            }
            if (sb.length() > 0) chunks.add(sb.toString());
        }

        // --- constant-pool feasibility: measured bail, never an overflow ---

        void checkPool() {
            // upper bound on the constant-pool entries the emission may add
            int refs = 16 + 2 * chunks.size()
                    + (3 * pieces.size() + 2 * table.size() + 4 * fields.size())
                    + 2 * table.size()
                    + 4 * (decoders.size() + 1 + table.size() * 11 / METHOD_BUDGET + 1);
            refs += 18;
            for (Static s : fields) if (s.ref instanceof String) refs += 2;
            for (Arr a : table) if (a.isRef())
                for (Object e : (Object[]) a.data) if (e instanceof String) refs += 2;
            if (refs > pool.space()) {
                throw bail("constant pool has room for " + pool.space() + " entries"
                        + ", needs up to " + refs);
            }
        }

        // --- method shapes ---

        static String decoderDesc(String arrDesc) {
            return "(" + arrDesc + "ILjava/lang/String;II)V";   // array, start, chunk, char offset, count
        }

        CodeWriter newCode(String name, String desc) {
            CodeWriter w = new CodeWriter(pool);
            w.setInitialFrame(StackMapWriter.initialFrame(owner, name, desc, true));
            w.setMaxLocals(CodeWriter.argSlots(desc));
            return w;
        }

        /**
         * Builds a helper (array, start, chunk, char offset, count) that
         * decodes {@code count} elements from the chunk, starting at the char
         * offset, into the array starting at {@code start}.  Each element is
         * {@code units} chars, most significant first, each holding its 16 bits
         * plus one.
         */
        CodeWriter decoder(String name, String desc, String arrDesc) {
            char kind = arrDesc.charAt(1);
            int units = units(kind);

            CodeWriter w = newCode(name, desc);
            StackMapWriter.VType arr = StackMapWriter.VType.object(arrDesc);
            StackMapWriter.VType ii = StackMapWriter.VType.INTEGER;
            StackMapWriter.VType str = StackMapWriter.VType.object("java/lang/String");
            StackMapWriter.Frame loopFrame = new StackMapWriter.Frame(
                    new StackMapWriter.VType[]{arr, ii, str, ii, ii, ii},
                    new StackMapWriter.VType[0]);

            CodeWriter.Label loop = w.newLabel(), done = w.newLabel();
            // i = 0
            w.op(3); w.varOp(54, 5);                                  // iconst_0, istore
            w.mark(loop);
            w.putFrame(loop, loopFrame);
            w.varOp(21, 5); w.varOp(21, 4); w.jump(162, done);        // iload, iload, if_icmpge
            // pick = off + i * units
            w.varOp(21, 3); w.varOp(21, 5);
            if (units > 1) { w.pushInt(units == 2 ? 1 : 2); w.op(120); }   // ishl
            w.op(96); w.varOp(54, 6);                                 // iadd, istore
            w.varOp(25, 0); w.varOp(21, 1); w.varOp(21, 5); w.op(96); // aload, iload, iload, iadd
            switch (kind) {
                case 'Z': case 'B':
                    unit(w, 0);
                    w.op(84); break;                                  // bastore
                case 'S':
                    unit(w, 0);
                    w.op(86); break;                                  // sastore
                case 'C':
                    unit(w, 0);
                    w.op(85); break;                                  // castore
                case 'I': case 'F': { // (u0 << 16) | u1
                    unit(w, 0); w.pushInt(16); w.op(120);             // ishl
                    unit(w, 1); w.op(128);                            // ior
                    if (kind == 'F') { w.methodOp(184, "java/lang/Float", "intBitsToFloat", "(I)F", false); w.op(81); } // invokestatic, fastore
                    else w.op(79);                                    // iastore
                    break;
                }
                default: { // J, D: (u0 << 48) | (u1 << 32) | (u2 << 16) | u3
                    for (int u = 0; u < 4; u++) {
                        unit(w, u); w.op(133);                        // i2l
                        if (u < 3) { w.pushInt(48 - 16 * u); w.op(121); }   // lshl
                        if (u > 0) w.op(129);                         // lor
                    }
                    if (kind == 'D') { w.methodOp(184, "java/lang/Double", "longBitsToDouble", "(J)D", false); w.op(82); } // invokestatic, dastore
                    else w.op(80);                                    // lastore
                    break;
                }
            }
            w.iinc(5, 1);
            w.jump(167, loop);                                        // goto
            w.mark(done);
            w.putFrame(done, loopFrame);
            w.op(177);                                                // return
            return w;
        }

        /** Pushes the 16-bit unit at {@code pick + off}: the char minus one,
         *  wrapped back to 16 bits. */
        static void unit(CodeWriter w, int off) {
            w.varOp(25, 2); w.varOp(21, 6);                           // aload, iload
            if (off > 0) { w.pushInt(off); w.op(96); }                // iadd
            w.methodOp(182, "java/lang/String", "charAt", "(I)C", false);   // invokevirtual
            w.op(4); w.op(100); w.op(146);                            // iconst_1, isub, i2c
        }

        /** Minimal byte cost of pushing a constant int (bipush/sipush/ldc). */
        static int intCost(int v) { return v >= -1 && v <= 5 ? 1
                : (v >= -128 && v <= 127) ? 2 : 3; }

        // --- shared, chunked tables and fills ---

        /** Emits the table construction, the array-data decoder calls and the
         *  reference element stores, split into helper methods that each stay
         *  under the method budget. */
        List<CodeWriter> fillers(Map<Character, String> decoders) {
            List<CodeWriter> out = new ArrayList<>();
            if (table.isEmpty()) return out;
            final CodeWriter[] w = {null};
            final int[] size = {0}, lastArr = {-1};
            IntConsumer need = (sz) -> {                                   // size + return
                if (w[0] == null || size[0] + sz + 1 > METHOD_BUDGET) {
                    if (w[0] != null) w[0].op(177);                        // return
                    w[0] = newCode("helper", HELPER_DESC);
                    out.add(w[0]);
                    size[0] = 0; lastArr[0] = -1;                          // locals are per-method
                }
                size[0] += sz;
            };
            // construction, in table order
            for (int i = 0; i < table.size(); i++) {
                Arr a = table.get(i);
                // aload 0, push index, push len, newarray-or-anewarray, aastore
                need.accept(1 + intCost(i) + intCost(a.length()) + 3 + 1);
                CodeWriter wr = w[0];
                wr.varOp(25, 0); wr.pushInt(i); wr.pushInt(a.length());   // aload
                newArray(wr, a.desc);
                wr.op(83);                                                 // aastore
            }
            // array-data pieces, in the order the pieces were cut
            for (Piece p : pieces) {
                Arr a = table.get(p.array);
                // aload 0, push idx, aaload-cast, + decode-call args + invokestatic
                need.accept(1 + intCost(p.array) + 1 + 3
                        + intCost(p.start) + 3 + intCost(p.charOffset) + intCost(p.count) + 3);
                CodeWriter wr = w[0];
                wr.varOp(25, 0);                                           // aload
                wr.pushInt(p.array); wr.op(50);                            // aaload
                wr.typeOp(192, a.desc);                                    // checkcast
                wr.pushInt(p.start); wr.ldcString(chunks.get(p.chunk));
                wr.pushInt(p.charOffset); wr.pushInt(p.count);
                wr.methodOp(184, owner, decoders.get(a.kind()),           // invokestatic
                        decoderDesc(a.desc), itf);
            }
            // reference element stores; consecutive stores into one array
            // share the receiver kept in local 1
            for (int i = 0; i < table.size(); i++) {
                Arr a = table.get(i);
                if (!a.isRef()) continue;
                Object[] o = (Object[]) a.data;
                for (int j = 0; j < o.length; j++) {
                    Object e = o[j];
                    if (e == null) continue;   // null element == new array's default
                    int vSz = e instanceof String ? 3
                            : 1 + intCost(index.get((Arr) e)) + 1;   // value: ldc, or aload+push+aaload
                    int setup = 1 + intCost(i) + 1 + 3 + 1;  // aload 0, push, aaload, checkcast, astore
                    int sz = 1 + intCost(j) + vSz + 1;        // aload 1, push, value, aastore
                    need.accept(lastArr[0] == i ? sz : sz + setup);
                    CodeWriter wr = w[0];
                    if (lastArr[0] != i) {
                        wr.varOp(25, 0); wr.pushInt(i); wr.op(50);                // aload, aaload
                        wr.typeOp(192, "[Ljava/lang/Object;");                    // checkcast
                        wr.varOp(58, 1);                                          // astore
                        lastArr[0] = i;
                    }
                    wr.varOp(25, 1); wr.pushInt(j);                               // aload
                    if (e instanceof String) wr.ldcString((String) e);
                    else {
                        wr.varOp(25, 0); wr.pushInt(index.get((Arr) e)); wr.op(50); // aload, aaload
                    }
                    wr.op(83);                                                    // aastore
                }
            }
            w[0].op(177);                                                         // return
            return out;
        }

        static void newArray(CodeWriter w, String desc) {
            // newarray with the JVM atype codes, anewarray for references
            switch (desc.charAt(1)) {
                case 'Z': w.intOp(188, 4); break;
                case 'B': w.intOp(188, 8); break;
                case 'S': w.intOp(188, 9); break;
                case 'C': w.intOp(188, 5); break;
                case 'I': w.intOp(188, 10); break;
                case 'F': w.intOp(188, 6); break;
                case 'J': w.intOp(188, 11); break;
                case 'D': w.intOp(188, 7); break;
                default: w.typeOp(189, DexFile.internalName(desc.substring(1)));
            }
        }

        // <clinit>: build tables, then assign fields in declaration order
        CodeWriter clinit(List<String> fillers) {
            CodeWriter w = newCode("<clinit>", "()V");
            if (!table.isEmpty()) {
                w.pushInt(table.size());
                w.typeOp(189, "java/lang/Object");                        // anewarray
                w.varOp(58, 0);                                           // astore
                for (String f : fillers) {
                    w.varOp(25, 0);                                       // aload
                    w.methodOp(184, owner, f, HELPER_DESC, itf);   // invokestatic
                }
            }
            for (Static s : fields) {
                switch (s.type.charAt(0)) {
                    case 'Z': case 'B': case 'S': case 'C': case 'I':
                        w.pushInt((int) s.bits); break;
                    case 'J': w.pushLong(s.bits); break;
                    case 'F': w.pushFloatBits((int) s.bits); break;
                    case 'D': w.pushDoubleBits(s.bits); break;
                    default:
                        if (s.ref == null) w.op(1);                       // aconst_null
                        else if (s.ref instanceof String) w.ldcString((String) s.ref);
                        else { // kept fields are filled by the helpers above
                            w.varOp(25, 0);                               // aload
                            w.pushInt(index.get((Arr) s.ref)); w.op(50);  // aaload
                            if (!"Ljava/lang/Object;".equals(s.type))
                                w.typeOp(192, DexFile.internalName(s.type));   // checkcast
                        }
                }
                w.fieldOp(179, owner, s.name, s.type);                    // putstatic
            }
            w.op(177);                                                    // return
            return w;
        }
    }
}
