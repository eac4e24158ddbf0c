package com.calvebex.dex;

/**
 * One decoded Dalvik instruction.  Branch and payload targets are absolute code-unit addresses,
 * literals are sign-extended and already shifted for the high16 forms, and a switch or
 * fill-array-data instruction carries its payload's contents.  (A payload itself keeps its switch
 * targets relative to the switch that uses it.)
 */
final class Instruction {
    /** Instruction formats, with their length in code units (payloads: 0, variable). */
    enum Format {
        F10X(1), F12X(1), F11N(1), F11X(1), F10T(1), F20T(2), F22X(2), F21T(2), F21S(2), F21H(2), F21C(2),
        F23X(2), F22B(2), F22T(2), F22S(2), F22C(2), F30T(3), F32X(3), F31I(3), F31T(3), F31C(3), F35C(3),
        F3RC(3), F45CC(4), F4RCC(4), F51L(5), PACKED_SWITCH_PAYLOAD(0), SPARSE_SWITCH_PAYLOAD(0), ARRAY_PAYLOAD(0);

        final int units;
        Format(int units) { this.units = units; }
    }

    int opcode, address, nextAddress, a, b, c, index, target = -1;
    Format format;
    long literal;
    int[] args, switchKeys, switchTargets;
    byte[] arrayData;
    int arrayElementWidth, arrayElementCount;

    int opcode() { return opcode; }
    Format format() { return format; }
    int address() { return address; }
    int nextAddress() { return nextAddress; }
    boolean isPayload() { return format.units == 0; }
    int a() { return a; }
    int b() { return b; }
    int c() { return c; }
    long literal() { return literal; }
    int index() { return index; }
    int[] argRegisters() { return args; }
    int target() { return target; }
    int[] switchKeys() { return switchKeys; }
    int[] switchTargets() { return switchTargets; }
    byte[] arrayData() { return arrayData; }
    int arrayElementWidth() { return arrayElementWidth; }
    int arrayElementCount() { return arrayElementCount; }

    /** Whether operand A names a register pair. */
    boolean isWideA() {
        int o = opcode;
        return !isPayload() && (o >= 0x04 && o <= 0x06 || o == 0x0b || o == 0x10 || o >= 0x16 && o <= 0x19
                || o == 0x45 || o == 0x4c || o == 0x53 || o == 0x5a || o == 0x61 || o == 0x68
                || o == 0x7d || o == 0x7e || o == 0x80 || o == 0x81 || o == 0x83 || o == 0x86 || o == 0x88
                || o == 0x89 || o == 0x8b || o >= 0x9b && o <= 0xa5 || o >= 0xab && o <= 0xaf
                || o >= 0xbb && o <= 0xc5 || o >= 0xcb && o <= 0xcf);
    }

    /** Whether operand B names a register pair. */
    boolean isWideB() {
        int o = opcode;
        return !isPayload() && (o >= 0x04 && o <= 0x06 || o >= 0x2f && o <= 0x31 || o == 0x7d || o == 0x7e
                || o == 0x80 || o >= 0x84 && o <= 0x86 || o >= 0x8a && o <= 0x8c || o >= 0x9b && o <= 0xa5
                || o >= 0xab && o <= 0xaf || o >= 0xbb && o <= 0xc2 || o >= 0xcb && o <= 0xcf);
    }

    /** Whether operand C names a register pair. */
    boolean isWideC() {
        int o = opcode;
        return !isPayload() && (o >= 0x2f && o <= 0x31 || o >= 0x9b && o <= 0xa2 || o >= 0xab && o <= 0xaf);
    }

    @Override public String toString() { return address + ": " + (isPayload() ? format : Opcodes.nameOf(opcode)); }
}
