package com.calvebex.dex;

/** A code_item: register counts and the instruction code units. */
record DexCode(int registersSize, int insSize, short[] insns) {
    int insnsSize() { return insns.length; }
}
