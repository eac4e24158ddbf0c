package com.calvebex.dex;

/** An encoded_method.  One instance per method, so it can key identity maps. */
final class DexMethod {
    private final DexFile dex;
    private final String name, descriptor;
    private final int accessFlags, codeOffset;
    private DexCode code;

    DexMethod(DexFile dex, String name, String descriptor, int accessFlags, int codeOffset) {
        this.dex = dex; this.name = name; this.descriptor = descriptor;
        this.accessFlags = accessFlags; this.codeOffset = codeOffset;
    }

    String name() { return name; }
    String descriptor() { return descriptor; }
    int accessFlags() { return accessFlags; }
    boolean isStatic() { return (accessFlags & 0x0008) != 0; }
    boolean isNative() { return (accessFlags & 0x0100) != 0; }
    boolean isAbstract() { return (accessFlags & 0x0400) != 0; }

    /** Offset of the code_item, 0 when the method has none. */
    int codeOffset() { return codeOffset; }

    /** The code_item, read on first use; null when there is none. */
    DexCode code() {
        if (code == null && codeOffset != 0) code = dex.code(codeOffset);
        return code;
    }

    @Override public String toString() { return name + descriptor; }
}
