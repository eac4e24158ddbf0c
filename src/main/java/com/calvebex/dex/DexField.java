package com.calvebex.dex;

/** An encoded_field; {@code staticValue} is its static_values entry, or null. */
record DexField(String name, String type, int accessFlags, DexFile.Value staticValue) {
    boolean isStatic() { return (accessFlags & 0x0008) != 0; }
}
