package com.calvebex.dex;

import java.util.List;

/**
 * The data types of dex type inference: instructions with their operand registers, the typed uses
 * and definitions found at each offset, and try ranges.  {@link #familyOf} groups opcodes by how
 * they read and write registers.
 */
final class TypeInference {
    private TypeInference() {}

    /**
     * Opcode family: 0 nop, 1 move, 2 move-wide, 3 move-result, 4 return, 5 narrow const, 6 wide const,
     * 7 const-string/class/method-handle/method-type, 8 monitor, 9 move-exception, 10 check-cast and
     * instance-of, 11 array-length, 12 new-instance, 13 new-array, 14 filled-new-array, 15 fill-array-data,
     * 16 cmp, 17 throw, 18 goto, 19 switch, 20 if-test, 21 aget, 22 if-testz, 23 invoke, 24 aput, 25 iget,
     * 26 iput, 27 sget, 28 sput, 29 neg/not, 30 conversions, 31 binop, 32 binop/2addr, 33 binop/lit16,
     * 34 binop/lit8, 35 int-to-byte/char/short, 36 long and double binop, 37 long and double binop/2addr,
     * 38 unused.
     */
    static int familyOf(int op) {
        if (op == 0x00) return 0;
        if (op <= 0x03 || op >= 0x07 && op <= 0x09) return 1;
        if (op <= 0x06) return 2;
        if (op <= 0x0c) return 3;
        if (op == 0x0d) return 9;
        if (op <= 0x11) return 4;
        if (op <= 0x15) return 5;
        if (op <= 0x19) return 6;
        if (op <= 0x1c) return 7;
        if (op <= 0x1e) return 8;
        if (op <= 0x20) return 10;
        if (op <= 0x24) return op - 0x21 + 11;   // array-length, new-instance, new-array, filled-new-array
        if (op <= 0x26) return op - 0x25 + 14;   // filled-new-array/range, fill-array-data
        if (op == 0x27) return 17;
        if (op <= 0x2a) return 18;
        if (op <= 0x2c) return 19;
        if (op <= 0x31) return 16;
        if (op <= 0x37) return 20;
        if (op <= 0x3d) return 22;
        if (op <= 0x43) return 38;
        if (op <= 0x4a) return 21;
        if (op <= 0x51) return 24;
        if (op <= 0x58) return 25;
        if (op <= 0x5f) return 26;
        if (op <= 0x66) return 27;
        if (op <= 0x6d) return 28;
        if (op <= 0x78) return op == 0x73 ? 38 : 23;
        if (op <= 0x7a) return 38;
        if (op <= 0x80) return 29;
        if (op <= 0x8c) return 30;
        if (op <= 0x8f) return 35;
        if (op <= 0xaf) return op >= 0x9b && op <= 0xa5 || op >= 0xab ? 36 : 31;
        if (op <= 0xcf) return op >= 0xbb && op <= 0xc5 || op >= 0xcb ? 37 : 32;
        if (op <= 0xd7) return 33;
        if (op <= 0xe2) return 34;
        if (op >= 0xfa && op <= 0xfd) return 23;
        if (op >= 0xfe && op <= 0xff) return 7;
        return 38;
    }

    /** An instruction at {@code offset}, with its operand registers. */
    static final class Insn {
        final int opcode, offset, nextOffset;
        private final int[] args;
        Insn(int opcode, int offset, int nextOffset, int... args) {
            this.opcode = opcode; this.offset = offset; this.nextOffset = nextOffset; this.args = args;
        }
        int arg(int i) { return args[i]; }
    }

    /** The outcome of inference over one method. */
    interface Result {
        boolean isReachable(int offset);
        /** Typed uses and defs at {@code offset}, or null. */
        InsnTypes typesFor(int offset);
    }

    static final class InsnTypes {
        final List<Use> uses;
        final List<Def> defs;
        InsnTypes(List<Use> uses, List<Def> defs) { this.uses = uses; this.defs = defs; }
    }

    /** A read of {@code register} under the readings in {@code scalar}. */
    static final class Use {
        final int register, scalar;
        final boolean definitelyNull;
        Use(int register, int scalar, boolean definitelyNull) {
            this.register = register; this.scalar = scalar; this.definitelyNull = definitelyNull;
        }
    }

    /** A write of {@code register} (a pair when {@code wide}) with the readings in {@code scalars}. */
    static final class Def {
        final int register, scalars;
        final boolean wide;
        Def(int register, boolean wide, int scalars) { this.register = register; this.wide = wide; this.scalars = scalars; }
    }

    /** A try range, {@code endOffset} exclusive. */
    static final class TryBlock {
        final int startOffset, endOffset;
        TryBlock(int startOffset, int endOffset) { this.startOffset = startOffset; this.endOffset = endOffset; }
    }
}
