/*
 * Maps each opcode byte to its Dalvik mnemonic, as used by Instruction.toString. The static block
 * fills NAMES with runs of consecutive names and builds the regular families (array, field,
 * invoke, arithmetic) in loops, leaving unnamed bytes null. `nameOf` turns those nulls, and values
 * outside 0 to 255, into an unused-XX string.
 */
package com.calvebex.dex;

/** Dalvik opcode mnemonics. */
final class Opcodes {
    private Opcodes() {}

    private static final String[] NAMES = new String[256];

    /**
     * Writes the names into consecutive slots from `from` onward; from plus the count must stay
     * within 256.
     */
    private static void put(int from, String... names) {
        for (String n : names) NAMES[from++] = n;
    }

    static {
        // This single run covers 0x00 through 0x3d (if-lez), and 0x3e-0x43 stay null.
        put(0x00, ("nop move move/from16 move/16 move-wide move-wide/from16 move-wide/16 move-object"
                + " move-object/from16 move-object/16 move-result move-result-wide move-result-object move-exception"
                + " return-void return return-wide return-object const/4 const/16 const const/high16 const-wide/16"
                + " const-wide/32 const-wide const-wide/high16 const-string const-string/jumbo const-class"
                + " monitor-enter monitor-exit check-cast instance-of array-length new-instance new-array"
                + " filled-new-array filled-new-array/range fill-array-data throw goto goto/16 goto/32 packed-switch"
                + " sparse-switch cmpl-float cmpg-float cmpl-double cmpg-double cmp-long if-eq if-ne if-lt if-ge"
                + " if-gt if-le if-eqz if-nez if-ltz if-gez if-gtz if-lez").split(" "));
        String[] kinds = {"", "-wide", "-object", "-boolean", "-byte", "-char", "-short"};
        // Each family gets seven slots, one per suffix: aget at 0x44-0x4a through sput at
        // 0x67-0x6d. For example, i 2 gives 0x46 aget-object.
        for (int i = 0; i < 7; i++) {
            put(0x44 + i, "aget" + kinds[i]); put(0x4b + i, "aput" + kinds[i]);
            put(0x52 + i, "iget" + kinds[i]); put(0x59 + i, "iput" + kinds[i]);
            put(0x60 + i, "sget" + kinds[i]); put(0x67 + i, "sput" + kinds[i]);
        }
        String[] invokes = {"virtual", "super", "direct", "static", "interface"};
        for (int i = 0; i < 5; i++) {
            // 0x73, between the two invoke runs, stays null.
            put(0x6e + i, "invoke-" + invokes[i]); put(0x74 + i, "invoke-" + invokes[i] + "/range");
        }
        put(0x7b, ("neg-int not-int neg-long not-long neg-float neg-double int-to-long int-to-float int-to-double"
                + " long-to-int long-to-float long-to-double float-to-int float-to-long float-to-double double-to-int"
                + " double-to-long double-to-float int-to-byte int-to-char int-to-short").split(" "));
        String[] ops = "add sub mul div rem and or xor shl shr ushr".split(" ");
        String[] types = {"int", "long", "float", "double"};
        // n runs on across types: int and long take all 11 ops, while float and double take only
        // the first five. So div-float (t 2, o 3) is n 25, which gives 0xa9, and its /2addr form
        // is 0xc9.
        for (int n = 0, t = 0; t < 4; t++)
            for (int o = 0; o < (t < 2 ? 11 : 5); o++, n++) {
                put(0x90 + n, ops[o] + "-" + types[t]);
                put(0xb0 + n, ops[o] + "-" + types[t] + "/2addr");
            }
        for (int o = 0; o < 11; o++) {
            String op = o == 1 ? "rsub" : ops[o];
            // The literal forms replace sub with rsub. lit16 covers only the first eight ops, and
            // its rsub is named plain rsub-int.
            if (o < 8) put(0xd0 + o, o == 1 ? "rsub-int" : op + "-int/lit16");
            put(0xd8 + o, op + "-int/lit8");
        }
        put(0xfa, "invoke-polymorphic", "invoke-polymorphic/range", "invoke-custom", "invoke-custom/range",
                "const-method-handle", "const-method-type");
    }

    /** The mnemonic of {@code opcode}, or "unused-XX". */
    static String nameOf(int opcode) {
        String n = opcode >= 0 && opcode < 256 ? NAMES[opcode] : null;
        // Masking keeps the text to two hex digits, so 0x13e also reads unused-3e.
        return n != null ? n : String.format("unused-%02x", opcode & 0xff);
    }
}
