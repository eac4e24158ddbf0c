package com.calvebex.loader;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandleInfo;
import java.lang.invoke.MethodType;
import java.lang.reflect.AccessibleObject;
import java.util.concurrent.atomic.AtomicInteger;

import sun.misc.Unsafe;

/**
 * Guarded front for the guest's {@code sun.misc.Unsafe} calls.
 *
 * <p>Accesses inside VM-internal objects (classes, reflection objects, method handles)
 * answer an empty value instead of touching memory. Absolute-address accesses and
 * null-base accesses that make HotSpot raise an {@link InternalError} answer 0.
 * Both cases are logged, up to {@link #LOG_CAP} times each.
 */
public final class CalveBexUnsafe {
    /**
     * Static front only. Every method takes the Unsafe instance to use as its first argument.
     */
    private CalveBexUnsafe() {}

    // ----- vm-internal detection -----

    /** True for objects whose layout belongs to the VM rather than to the guest. */
    static boolean vmInternal(Object base) {
        // Any subclass matches, for example java.lang.reflect.Field and Method through
        // AccessibleObject. The guest then never reads or writes the VM's own layout of these
        // objects.
        return base instanceof Class
                || base instanceof AccessibleObject
                || base instanceof MethodHandle
                || base instanceof MethodHandleInfo
                || base instanceof MethodType;
    }

    // ----- logging of answered accesses -----

    private static final String TAG = "Unsafe";

    /**
     * Applies separately to each counter, so up to 8 mirror lines and 8 fault lines are logged, 16
     * in all.
     */
    private static final int LOG_CAP = 8;
    /**
     * Both counters are shared by every guest thread, so they are atomic. They are never reset for
     * the life of the class.
     */
    private static final AtomicInteger mirrorHits = new AtomicInteger();
    private static final AtomicInteger faultHits = new AtomicInteger();

    /**
     * Called only with a non-null base, because vmInternal has already matched it, so
     * base.getClass() cannot throw here.
     */
    private static void noteMirror(Object base, long offset, String op) {
        final int n = mirrorHits.incrementAndGet();
        // The counter keeps rising past the cap, so policyHits() still counts every hit. Only the
        // first LOG_CAP hits are logged, and the last of them carries the note that logging stops.
        if (n > LOG_CAP) return;
        NativeLog.w(TAG, "guest " + op + " inside a " + base.getClass().getName()
                + " at +" + offset + " through sun.misc.Unsafe answered EMPTY: that is an ART"
                + " object-layout walk (HiddenApiBypass-class code) and this VM is HotSpot, which has"
                + " no hidden-API list to bypass" + (n == LOG_CAP ? " (further hits not logged)" : ""));
    }

    /**
     * For null-base accesses the caller passes the offset as the address, which is what HotSpot
     * dereferenced.
     */
    private static void noteFault(long address, String op, InternalError e) {
        final int n = faultHits.incrementAndGet();
        if (n > LOG_CAP) return;
        NativeLog.w(TAG, "guest " + op + " of unmapped address 0x" + Long.toHexString(address)
                + " through sun.misc.Unsafe answered 0 (HotSpot raised " + e.getMessage() + ")"
                + (n == LOG_CAP ? " (further hits not logged)" : ""));
    }

    /** Policy hits so far, mirrored and faulted accesses together. */
    public static int policyHits() {
        // Sums two independent reads, so under concurrent hits the total is a snapshot and not an
        // atomic pair.
        return mirrorHits.get() + faultHits.get();
    }

    // ----- Object-offset reads and writes -----

    public static int getInt(Unsafe u, Object base, long offset) {
        // Checked before the null test. vmInternal(null) is false, so a null base always falls
        // through to the fault branch.
        if (vmInternal(base)) { noteMirror(base, offset, "read"); return 0; }
        // A null base makes Unsafe treat the offset as an absolute address. Only this path catches
        // the InternalError HotSpot raises for unmapped memory, and the offset is logged as that
        // address.
        if (base == null) {
            try { return u.getInt(base, offset); } catch (InternalError e) { noteFault(offset, "read", e); return 0; }
        }
        // A non-null, ordinary base goes straight through with no catch. Any error from a bad
        // offset into a real guest object reaches the guest.
        return u.getInt(base, offset);
    }

    public static void putInt(Unsafe u, Object base, long offset, int value) {
        if (vmInternal(base)) { noteMirror(base, offset, "write"); return; }
        // The return inside the try is needed: without it a successful write would fall through
        // and repeat the same write below, outside the catch.
        if (base == null) {
            try { u.putInt(base, offset, value); return; } catch (InternalError e) { noteFault(offset, "write", e); return; }
        }
        u.putInt(base, offset, value);
    }

    /**
     * Absolute-address forms have no base to classify. Every InternalError is answered with 0 and
     * logged under the address.
     */
    public static int getInt(Unsafe u, long address) {
        try { return u.getInt(address); } catch (InternalError e) { noteFault(address, "read", e); return 0; }
    }

    public static void putInt(Unsafe u, long address, int value) {
        try { u.putInt(address, value); } catch (InternalError e) { noteFault(address, "write", e); }
    }

    /**
     * Object reads answer null as their empty value. Primitive reads answer 0 or false.
     */
    public static Object getObject(Unsafe u, Object base, long offset) {
        if (vmInternal(base)) { noteMirror(base, offset, "read"); return null; }
        if (base == null) {
            try { return u.getObject(base, offset); } catch (InternalError e) { noteFault(offset, "read", e); return null; }
        }
        return u.getObject(base, offset);
    }

    public static void putObject(Unsafe u, Object base, long offset, Object value) {
        if (vmInternal(base)) { noteMirror(base, offset, "write"); return; }
        if (base == null) {
            try { u.putObject(base, offset, value); return; } catch (InternalError e) { noteFault(offset, "write", e); return; }
        }
        u.putObject(base, offset, value);
    }

    public static boolean getBoolean(Unsafe u, Object base, long offset) {
        if (vmInternal(base)) { noteMirror(base, offset, "read"); return false; }
        if (base == null) {
            try { return u.getBoolean(base, offset); } catch (InternalError e) { noteFault(offset, "read", e); return false; }
        }
        return u.getBoolean(base, offset);
    }

    public static void putBoolean(Unsafe u, Object base, long offset, boolean value) {
        if (vmInternal(base)) { noteMirror(base, offset, "write"); return; }
        if (base == null) {
            try { u.putBoolean(base, offset, value); return; } catch (InternalError e) { noteFault(offset, "write", e); return; }
        }
        u.putBoolean(base, offset, value);
    }

    public static byte getByte(Unsafe u, Object base, long offset) {
        if (vmInternal(base)) { noteMirror(base, offset, "read"); return 0; }
        if (base == null) {
            try { return u.getByte(base, offset); } catch (InternalError e) { noteFault(offset, "read", e); return 0; }
        }
        return u.getByte(base, offset);
    }

    public static void putByte(Unsafe u, Object base, long offset, byte value) {
        if (vmInternal(base)) { noteMirror(base, offset, "write"); return; }
        if (base == null) {
            try { u.putByte(base, offset, value); return; } catch (InternalError e) { noteFault(offset, "write", e); return; }
        }
        u.putByte(base, offset, value);
    }

    public static short getShort(Unsafe u, Object base, long offset) {
        if (vmInternal(base)) { noteMirror(base, offset, "read"); return 0; }
        if (base == null) {
            try { return u.getShort(base, offset); } catch (InternalError e) { noteFault(offset, "read", e); return 0; }
        }
        return u.getShort(base, offset);
    }

    public static void putShort(Unsafe u, Object base, long offset, short value) {
        if (vmInternal(base)) { noteMirror(base, offset, "write"); return; }
        if (base == null) {
            try { u.putShort(base, offset, value); return; } catch (InternalError e) { noteFault(offset, "write", e); return; }
        }
        u.putShort(base, offset, value);
    }

    public static char getChar(Unsafe u, Object base, long offset) {
        if (vmInternal(base)) { noteMirror(base, offset, "read"); return 0; }
        if (base == null) {
            try { return u.getChar(base, offset); } catch (InternalError e) { noteFault(offset, "read", e); return 0; }
        }
        return u.getChar(base, offset);
    }

    public static void putChar(Unsafe u, Object base, long offset, char value) {
        if (vmInternal(base)) { noteMirror(base, offset, "write"); return; }
        if (base == null) {
            try { u.putChar(base, offset, value); return; } catch (InternalError e) { noteFault(offset, "write", e); return; }
        }
        u.putChar(base, offset, value);
    }

    public static long getLong(Unsafe u, Object base, long offset) {
        if (vmInternal(base)) { noteMirror(base, offset, "read"); return 0; }
        if (base == null) {
            try { return u.getLong(base, offset); } catch (InternalError e) { noteFault(offset, "read", e); return 0L; }
        }
        return u.getLong(base, offset);
    }

    public static void putLong(Unsafe u, Object base, long offset, long value) {
        if (vmInternal(base)) { noteMirror(base, offset, "write"); return; }
        if (base == null) {
            try { u.putLong(base, offset, value); return; } catch (InternalError e) { noteFault(offset, "write", e); return; }
        }
        u.putLong(base, offset, value);
    }

    public static float getFloat(Unsafe u, Object base, long offset) {
        if (vmInternal(base)) { noteMirror(base, offset, "read"); return 0; }
        if (base == null) {
            try { return u.getFloat(base, offset); } catch (InternalError e) { noteFault(offset, "read", e); return 0f; }
        }
        return u.getFloat(base, offset);
    }

    public static void putFloat(Unsafe u, Object base, long offset, float value) {
        if (vmInternal(base)) { noteMirror(base, offset, "write"); return; }
        if (base == null) {
            try { u.putFloat(base, offset, value); return; } catch (InternalError e) { noteFault(offset, "write", e); return; }
        }
        u.putFloat(base, offset, value);
    }

    public static double getDouble(Unsafe u, Object base, long offset) {
        if (vmInternal(base)) { noteMirror(base, offset, "read"); return 0; }
        if (base == null) {
            try { return u.getDouble(base, offset); } catch (InternalError e) { noteFault(offset, "read", e); return 0d; }
        }
        return u.getDouble(base, offset);
    }

    public static void putDouble(Unsafe u, Object base, long offset, double value) {
        if (vmInternal(base)) { noteMirror(base, offset, "write"); return; }
        if (base == null) {
            try { u.putDouble(base, offset, value); return; } catch (InternalError e) { noteFault(offset, "write", e); return; }
        }
        u.putDouble(base, offset, value);
    }

    // ----- absolute-address reads and writes -----

    public static byte getByte(Unsafe u, long address) {
        try { return u.getByte(address); } catch (InternalError e) { noteFault(address, "read", e); return 0; }
    }

    public static void putByte(Unsafe u, long address, byte value) {
        try { u.putByte(address, value); } catch (InternalError e) { noteFault(address, "write", e); }
    }

    public static short getShort(Unsafe u, long address) {
        try { return u.getShort(address); } catch (InternalError e) { noteFault(address, "read", e); return 0; }
    }

    public static void putShort(Unsafe u, long address, short value) {
        try { u.putShort(address, value); } catch (InternalError e) { noteFault(address, "write", e); }
    }

    public static char getChar(Unsafe u, long address) {
        try { return u.getChar(address); } catch (InternalError e) { noteFault(address, "read", e); return 0; }
    }

    public static void putChar(Unsafe u, long address, char value) {
        try { u.putChar(address, value); } catch (InternalError e) { noteFault(address, "write", e); }
    }

    public static long getLong(Unsafe u, long address) {
        try { return u.getLong(address); } catch (InternalError e) { noteFault(address, "read", e); return 0; }
    }

    public static void putLong(Unsafe u, long address, long value) {
        try { u.putLong(address, value); } catch (InternalError e) { noteFault(address, "write", e); }
    }

    public static float getFloat(Unsafe u, long address) {
        try { return u.getFloat(address); } catch (InternalError e) { noteFault(address, "read", e); return 0f; }
    }

    public static void putFloat(Unsafe u, long address, float value) {
        try { u.putFloat(address, value); } catch (InternalError e) { noteFault(address, "write", e); }
    }

    public static double getDouble(Unsafe u, long address) {
        try { return u.getDouble(address); } catch (InternalError e) { noteFault(address, "read", e); return 0; }
    }

    public static void putDouble(Unsafe u, long address, double value) {
        try { u.putDouble(address, value); } catch (InternalError e) { noteFault(address, "write", e); }
    }

    public static long getAddress(Unsafe u, long address) {
        try { return u.getAddress(address); } catch (InternalError e) { noteFault(address, "read", e); return 0; }
    }

    public static void putAddress(Unsafe u, long address, long value) {
        try { u.putAddress(address, value); } catch (InternalError e) { noteFault(address, "write", e); }
    }

    // ----- memory fills and copies -----

    public static void setMemory(Unsafe u, Object base, long offset, long bytes, byte value) {
        if (vmInternal(base)) { noteMirror(base, offset, "write"); return; }
        if (base == null) {
            try { u.setMemory(base, offset, bytes, value); return; } catch (InternalError e) { noteFault(offset, "write", e); return; }
        }
        u.setMemory(base, offset, bytes, value);
    }

    /**
     * The fill is one call, so if HotSpot raises partway the bytes already written stay written.
     * Only the start address is logged.
     */
    public static void setMemory(Unsafe u, long address, long bytes, byte value) {
        try { u.setMemory(address, bytes, value); } catch (InternalError e) { noteFault(address, "write", e); }
    }

    public static void copyMemory(Unsafe u, Object srcBase, long srcOffset, Object destBase, long destOffset, long bytes) {
        // The VM-internal check runs first on both sides, so a copy between a VM-internal object
        // and a null base is answered empty and never reaches the fault guard.
        if (vmInternal(srcBase) || vmInternal(destBase)) {
            // Log against whichever side is the VM-internal object; the other may be null.
            if (vmInternal(srcBase)) noteMirror(srcBase, srcOffset, "write");
            else noteMirror(destBase, destOffset, "write");
            return;
        }
        // Only the case where both bases are null is guarded, since then both offsets are absolute
        // addresses. A copy with exactly one null base runs unguarded below, and an InternalError
        // from it reaches the guest.
        if (srcBase == null && destBase == null) {
            try { u.copyMemory(srcBase, srcOffset, destBase, destOffset, bytes); return; }
            catch (InternalError e) { noteFault(srcOffset, "write", e); return; }
        }
        // A mix of one null and one ordinary base, or two ordinary bases, is passed through as is.
        u.copyMemory(srcBase, srcOffset, destBase, destOffset, bytes);
    }

    /**
     * The source address is the one logged, even when the failing side was the destination.
     */
    public static void copyMemory(Unsafe u, long srcAddress, long destAddress, long bytes) {
        try { u.copyMemory(srcAddress, destAddress, bytes); }
        catch (InternalError e) { noteFault(srcAddress, "write", e); }
    }

    // ----- compareAndSwap* -----

    public static boolean compareAndSwapObject(Unsafe u, Object base, long offset, Object expected, Object update) {
        // A VM-internal base answers false, so a guest retry loop sees a failed swap and the
        // object is never changed. A fault answers false the same way.
        if (vmInternal(base)) { noteMirror(base, offset, "cas"); return false; }
        if (base == null) {
            try { return u.compareAndSwapObject(base, offset, expected, update); }
            catch (InternalError e) { noteFault(offset, "cas", e); return false; }
        }
        return u.compareAndSwapObject(base, offset, expected, update);
    }

    public static boolean compareAndSwapInt(Unsafe u, Object base, long offset, int expected, int update) {
        if (vmInternal(base)) { noteMirror(base, offset, "cas"); return false; }
        if (base == null) {
            try { return u.compareAndSwapInt(base, offset, expected, update); }
            catch (InternalError e) { noteFault(offset, "cas", e); return false; }
        }
        return u.compareAndSwapInt(base, offset, expected, update);
    }

    public static boolean compareAndSwapLong(Unsafe u, Object base, long offset, long expected, long update) {
        if (vmInternal(base)) { noteMirror(base, offset, "cas"); return false; }
        if (base == null) {
            try { return u.compareAndSwapLong(base, offset, expected, update); }
            catch (InternalError e) { noteFault(offset, "cas", e); return false; }
        }
        return u.compareAndSwapLong(base, offset, expected, update);
    }

    // ----- volatile and ordered accesses ----

    public static int getAndAddInt(Unsafe u, Object base, long offset, int delta) {
        // The 0 stands in for the previous value. No addition takes place, so a guest counter on a
        // VM-internal object reads as 0 every time.
        if (vmInternal(base)) { noteMirror(base, offset, "rmw"); return 0; }
        if (base == null) {
            try { return u.getAndAddInt(base, offset, delta); } catch (InternalError e) { noteFault(offset, "rmw", e); return 0; }
        }
        return u.getAndAddInt(base, offset, delta);
    }

    public static long getAndAddLong(Unsafe u, Object base, long offset, long delta) {
        if (vmInternal(base)) { noteMirror(base, offset, "rmw"); return 0L; }
        if (base == null) {
            try { return u.getAndAddLong(base, offset, delta); } catch (InternalError e) { noteFault(offset, "rmw", e); return 0L; }
        }
        return u.getAndAddLong(base, offset, delta);
    }

    public static Object getObjectVolatile(Unsafe u, Object base, long offset) {
        if (vmInternal(base)) { noteMirror(base, offset, "read"); return null; }
        if (base == null) {
            try { return u.getObjectVolatile(base, offset); } catch (InternalError e) { noteFault(offset, "read", e); return null; }
        }
        return u.getObjectVolatile(base, offset);
    }

    public static void putObjectVolatile(Unsafe u, Object base, long offset, Object value) {
        if (vmInternal(base)) { noteMirror(base, offset, "write"); return; }
        if (base == null) {
            try { u.putObjectVolatile(base, offset, value); return; } catch (InternalError e) { noteFault(offset, "write", e); return; }
        }
        u.putObjectVolatile(base, offset, value);
    }

    public static int getIntVolatile(Unsafe u, Object base, long offset) {
        if (vmInternal(base)) { noteMirror(base, offset, "read"); return 0; }
        if (base == null) {
            try { return u.getIntVolatile(base, offset); } catch (InternalError e) { noteFault(offset, "read", e); return 0; }
        }
        return u.getIntVolatile(base, offset);
    }

    public static void putIntVolatile(Unsafe u, Object base, long offset, int value) {
        if (vmInternal(base)) { noteMirror(base, offset, "write"); return; }
        if (base == null) {
            try { u.putIntVolatile(base, offset, value); return; } catch (InternalError e) { noteFault(offset, "write", e); return; }
        }
        u.putIntVolatile(base, offset, value);
    }

    public static boolean getBooleanVolatile(Unsafe u, Object base, long offset) {
        if (vmInternal(base)) { noteMirror(base, offset, "read"); return false; }
        if (base == null) {
            try { return u.getBooleanVolatile(base, offset); } catch (InternalError e) { noteFault(offset, "read", e); return false; }
        }
        return u.getBooleanVolatile(base, offset);
    }

    public static void putBooleanVolatile(Unsafe u, Object base, long offset, boolean value) {
        if (vmInternal(base)) { noteMirror(base, offset, "write"); return; }
        if (base == null) {
            try { u.putBooleanVolatile(base, offset, value); return; } catch (InternalError e) { noteFault(offset, "write", e); return; }
        }
        u.putBooleanVolatile(base, offset, value);
    }

    public static byte getByteVolatile(Unsafe u, Object base, long offset) {
        if (vmInternal(base)) { noteMirror(base, offset, "read"); return 0; }
        if (base == null) {
            try { return u.getByteVolatile(base, offset); } catch (InternalError e) { noteFault(offset, "read", e); return 0; }
        }
        return u.getByteVolatile(base, offset);
    }

    public static void putByteVolatile(Unsafe u, Object base, long offset, byte value) {
        if (vmInternal(base)) { noteMirror(base, offset, "write"); return; }
        if (base == null) {
            try { u.putByteVolatile(base, offset, value); return; } catch (InternalError e) { noteFault(offset, "write", e); return; }
        }
        u.putByteVolatile(base, offset, value);
    }

    public static short getShortVolatile(Unsafe u, Object base, long offset) {
        if (vmInternal(base)) { noteMirror(base, offset, "read"); return 0; }
        if (base == null) {
            try { return u.getShortVolatile(base, offset); } catch (InternalError e) { noteFault(offset, "read", e); return 0; }
        }
        return u.getShortVolatile(base, offset);
    }

    public static void putShortVolatile(Unsafe u, Object base, long offset, short value) {
        if (vmInternal(base)) { noteMirror(base, offset, "write"); return; }
        if (base == null) {
            try { u.putShortVolatile(base, offset, value); return; } catch (InternalError e) { noteFault(offset, "write", e); return; }
        }
        u.putShortVolatile(base, offset, value);
    }

    public static char getCharVolatile(Unsafe u, Object base, long offset) {
        if (vmInternal(base)) { noteMirror(base, offset, "read"); return 0; }
        if (base == null) {
            try { return u.getCharVolatile(base, offset); } catch (InternalError e) { noteFault(offset, "read", e); return 0; }
        }
        return u.getCharVolatile(base, offset);
    }

    public static void putCharVolatile(Unsafe u, Object base, long offset, char value) {
        if (vmInternal(base)) { noteMirror(base, offset, "write"); return; }
        if (base == null) {
            try { u.putCharVolatile(base, offset, value); return; } catch (InternalError e) { noteFault(offset, "write", e); return; }
        }
        u.putCharVolatile(base, offset, value);
    }

    public static long getLongVolatile(Unsafe u, Object base, long offset) {
        if (vmInternal(base)) { noteMirror(base, offset, "read"); return 0; }
        if (base == null) {
            try { return u.getLongVolatile(base, offset); } catch (InternalError e) { noteFault(offset, "read", e); return 0L; }
        }
        return u.getLongVolatile(base, offset);
    }

    public static void putLongVolatile(Unsafe u, Object base, long offset, long value) {
        if (vmInternal(base)) { noteMirror(base, offset, "write"); return; }
        if (base == null) {
            try { u.putLongVolatile(base, offset, value); return; } catch (InternalError e) { noteFault(offset, "write", e); return; }
        }
        u.putLongVolatile(base, offset, value);
    }

    public static float getFloatVolatile(Unsafe u, Object base, long offset) {
        if (vmInternal(base)) { noteMirror(base, offset, "read"); return 0; }
        if (base == null) {
            try { return u.getFloatVolatile(base, offset); } catch (InternalError e) { noteFault(offset, "read", e); return 0f; }
        }
        return u.getFloatVolatile(base, offset);
    }

    public static void putFloatVolatile(Unsafe u, Object base, long offset, float value) {
        if (vmInternal(base)) { noteMirror(base, offset, "write"); return; }
        if (base == null) {
            try { u.putFloatVolatile(base, offset, value); return; } catch (InternalError e) { noteFault(offset, "write", e); return; }
        }
        u.putFloatVolatile(base, offset, value);
    }

    public static double getDoubleVolatile(Unsafe u, Object base, long offset) {
        if (vmInternal(base)) { noteMirror(base, offset, "read"); return 0; }
        if (base == null) {
            try { return u.getDoubleVolatile(base, offset); } catch (InternalError e) { noteFault(offset, "read", e); return 0d; }
        }
        return u.getDoubleVolatile(base, offset);
    }

    public static void putDoubleVolatile(Unsafe u, Object base, long offset, double value) {
        if (vmInternal(base)) { noteMirror(base, offset, "write"); return; }
        if (base == null) {
            try { u.putDoubleVolatile(base, offset, value); return; } catch (InternalError e) { noteFault(offset, "write", e); return; }
        }
        u.putDoubleVolatile(base, offset, value);
    }

    public static void putOrderedObject(Unsafe u, Object base, long offset, Object value) {
        if (vmInternal(base)) { noteMirror(base, offset, "write"); return; }
        if (base == null) {
            try { u.putOrderedObject(base, offset, value); return; } catch (InternalError e) { noteFault(offset, "write", e); return; }
        }
        u.putOrderedObject(base, offset, value);
    }

    public static void putOrderedInt(Unsafe u, Object base, long offset, int value) {
        if (vmInternal(base)) { noteMirror(base, offset, "write"); return; }
        if (base == null) {
            try { u.putOrderedInt(base, offset, value); return; } catch (InternalError e) { noteFault(offset, "write", e); return; }
        }
        u.putOrderedInt(base, offset, value);
    }

    public static void putOrderedLong(Unsafe u, Object base, long offset, long value) {
        if (vmInternal(base)) { noteMirror(base, offset, "write"); return; }
        if (base == null) {
            try { u.putOrderedLong(base, offset, value); return; } catch (InternalError e) { noteFault(offset, "write", e); return; }
        }
        u.putOrderedLong(base, offset, value);
    }

    /**
     * As with getAndAdd, 0 is returned as the old value and newValue is dropped.
     */
    public static int getAndSetInt(Unsafe u, Object base, long offset, int newValue) {
        if (vmInternal(base)) { noteMirror(base, offset, "rmw"); return 0; }
        if (base == null) {
            try { return u.getAndSetInt(base, offset, newValue); } catch (InternalError e) { noteFault(offset, "rmw", e); return 0; }
        }
        return u.getAndSetInt(base, offset, newValue);
    }

    public static long getAndSetLong(Unsafe u, Object base, long offset, long newValue) {
        if (vmInternal(base)) { noteMirror(base, offset, "rmw"); return 0L; }
        if (base == null) {
            try { return u.getAndSetLong(base, offset, newValue); } catch (InternalError e) { noteFault(offset, "rmw", e); return 0L; }
        }
        return u.getAndSetLong(base, offset, newValue);
    }

    /**
     * null is returned as the old reference and newValue is not stored.
     */
    public static Object getAndSetObject(Unsafe u, Object base, long offset, Object newValue) {
        if (vmInternal(base)) { noteMirror(base, offset, "rmw"); return null; }
        if (base == null) {
            try { return u.getAndSetObject(base, offset, newValue); } catch (InternalError e) { noteFault(offset, "rmw", e); return null; }
        }
        return u.getAndSetObject(base, offset, newValue);
    }
}
