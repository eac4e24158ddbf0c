/*
 * Decodes a method's array of 16-bit code units into Instruction objects in one linear sweep. For
 * each address, `one` reads the opcode byte and picks a layout from FORMATS, or hands off to
 * `payload` when a nop unit has a high byte of 1 to 3. It then fills registers, literals, indices
 * and absolute branch targets, and the next address comes from the format's length or the
 * payload's size. `decode` then links every fill-array-data and switch to the payload it targets,
 * and `addressIndex` turns the list into an address-keyed table. Any read past the end throws
 * IllegalArgumentException.
 */
package com.calvebex.dex;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static com.calvebex.dex.Instruction.Format.*;

/** Decodes a code_item's code units into {@link Instruction}s and links switch and array payloads. */
final class InstructionDecoder {
    private InstructionDecoder() {}

    /**
     * Format per opcode byte, filled once by the static block and read by `one` for every
     * non-payload instruction.
     */
    private static final Instruction.Format[] FORMATS = new Instruction.Format[256];

    private static void put(int from, int to, Instruction.Format f) {
        for (int o = from; o <= to; o++) FORMATS[o] = f;
    }

    static {
        // This default gives every byte a one-unit length, so decoding never stalls on an unknown
        // opcode. 0x0e, 0x3e-0x43, 0x73, 0x79-0x7a and 0xe3-0xf9 are never overwritten.
        put(0x00, 0xff, F10X);   // nop, return-void and the unused opcodes
        put(0x01, 0x01, F12X); put(0x02, 0x02, F22X); put(0x03, 0x03, F32X);
        put(0x04, 0x04, F12X); put(0x05, 0x05, F22X); put(0x06, 0x06, F32X);
        put(0x07, 0x07, F12X); put(0x08, 0x08, F22X); put(0x09, 0x09, F32X);
        put(0x0a, 0x0d, F11X); put(0x0f, 0x11, F11X);
        put(0x12, 0x12, F11N); put(0x13, 0x13, F21S); put(0x14, 0x14, F31I); put(0x15, 0x15, F21H);
        put(0x16, 0x16, F21S); put(0x17, 0x17, F31I); put(0x18, 0x18, F51L); put(0x19, 0x19, F21H);
        put(0x1a, 0x1a, F21C); put(0x1b, 0x1b, F31C); put(0x1c, 0x1c, F21C);
        put(0x1d, 0x1e, F11X); put(0x1f, 0x1f, F21C); put(0x20, 0x20, F22C); put(0x21, 0x21, F12X);
        put(0x22, 0x22, F21C); put(0x23, 0x23, F22C); put(0x24, 0x24, F35C); put(0x25, 0x25, F3RC);
        put(0x26, 0x26, F31T); put(0x27, 0x27, F11X); put(0x28, 0x28, F10T); put(0x29, 0x29, F20T);
        put(0x2a, 0x2a, F30T); put(0x2b, 0x2c, F31T); put(0x2d, 0x31, F23X); put(0x32, 0x37, F22T);
        put(0x38, 0x3d, F21T); put(0x44, 0x51, F23X); put(0x52, 0x5f, F22C); put(0x60, 0x6d, F21C);
        put(0x6e, 0x72, F35C); put(0x74, 0x78, F3RC); put(0x7b, 0x8f, F12X); put(0x90, 0xaf, F23X);
        put(0xb0, 0xcf, F12X); put(0xd0, 0xd7, F22S); put(0xd8, 0xe2, F22B);
        put(0xfa, 0xfa, F45CC); put(0xfb, 0xfb, F4RCC); put(0xfc, 0xfc, F35C); put(0xfd, 0xfd, F3RC);
        put(0xfe, 0xff, F21C);
    }

    /** Decodes every instruction and payload, in address order. */
    static Instruction[] decode(short[] insns) {
        List<Instruction> out = new ArrayList<>();
        Map<Integer, Instruction> byAddress = new HashMap<>();
        // pc advances by each decoded length, so a payload's data is stepped over as a whole and
        // is never decoded as instructions.
        for (int pc = 0; pc < insns.length; ) {
            Instruction ins = one(insns, pc);
            out.add(ins);
            byAddress.put(pc, ins);
            pc = ins.nextAddress;
        }
        // Linking waits until the sweep ends because a payload may lie after the instruction that
        // names it.
        for (Instruction ins : out) {
            // Only fill-array-data (0x26), packed-switch (0x2b) and sparse-switch (0x2c) are
            // linked. Payloads carry opcode 0 and are skipped here.
            if (ins.opcode != 0x26 && ins.opcode != 0x2b && ins.opcode != 0x2c || ins.isPayload()) continue;
            Instruction p = byAddress.get(ins.target);
            if (p == null || !p.isPayload()) continue;   // left unlinked: the users see null
            // A kind mismatch, such as an array payload under a switch or a switch payload under
            // fill-array-data, also leaves the instruction unlinked.
            if (ins.opcode == 0x26 && p.format == ARRAY_PAYLOAD) {
                ins.arrayData = p.arrayData;
                ins.arrayElementWidth = p.arrayElementWidth;
                ins.arrayElementCount = p.arrayElementCount;
            } else if (ins.opcode != 0x26 && p.format != ARRAY_PAYLOAD) {
                // Keys are shared with the payload, but targets get a new array made absolute. For
                // example, a switch at 10 with a relative target of 6 branches to 16.
                ins.switchKeys = p.switchKeys;
                ins.switchTargets = new int[p.switchTargets.length];
                for (int i = 0; i < p.switchTargets.length; i++) ins.switchTargets[i] = ins.address + p.switchTargets[i];
            }
        }
        return out.toArray(new Instruction[0]);
    }

    /** An array indexed by code-unit address, null where no instruction starts. */
    static Instruction[] addressIndex(Instruction[] decoded, int insnsSize) {
        // Every address produced by `decode` is below the length it was given, so passing that
        // length keeps the stores in bounds.
        Instruction[] at = new Instruction[insnsSize];
        for (Instruction ins : decoded) at[ins.address] = ins;
        return at;
    }

    /**
     * Every code-unit read passes through here, so a truncated instruction or payload fails with
     * IllegalArgumentException rather than an array bounds error. The mask makes the unit
     * unsigned.
     */
    private static int u(short[] insns, int i) {
        if (i >= insns.length) throw new IllegalArgumentException("truncated instruction at " + i);
        return insns[i] & 0xffff;
    }

    /**
     * The low half comes first: units 0x0001 then 0xffff give 0xffff0001, that is -65535.
     */
    private static int s32(short[] insns, int i) { return u(insns, i) | u(insns, i + 1) << 16; }

    private static Instruction one(short[] insns, int pc) {
        Instruction ins = new Instruction();
        ins.address = pc;
        // The first unit holds the opcode in its low byte and AA in its high byte. nA and nB are
        // AA's low and high nibbles, the A and B of the 4-bit formats.
        int u0 = u(insns, pc), op = u0 & 0xff, aa = u0 >> 8, nA = aa & 0xf, nB = aa >> 4;
        ins.opcode = op;
        // A nop with high byte 1, 2 or 3 is a packed-switch, sparse-switch or fill-array-data
        // payload, sized by `payload` instead of FORMATS.
        if (op == 0 && aa >= 1 && aa <= 3) return payload(insns, pc, aa, ins);
        Instruction.Format f = ins.format = FORMATS[op];
        ins.nextAddress = pc + f.units;
        switch (f) {
            case F10X: break;
            case F12X: ins.a = nA; ins.b = nB; break;
            // Shifting the nibble to the top and back sign-extends it: nB 0xf gives -1, and 0x7
            // gives 7.
            case F11N: ins.a = nA; ins.literal = (nB << 28) >> 28; break;
            case F11X: ins.a = aa; break;
            // The signed byte is relative to this instruction: aa 0xfe at address 20 branches to
            // 18.
            case F10T: ins.target = pc + (byte) aa; break;
            case F20T: ins.target = pc + (short) u(insns, pc + 1); break;
            case F22X: ins.a = aa; ins.b = u(insns, pc + 1); break;
            case F21T: ins.a = aa; ins.target = pc + (short) u(insns, pc + 1); break;
            case F21S: ins.a = aa; ins.literal = (short) u(insns, pc + 1); break;
            // The signed 16 bits go to the top of an int for const/high16 and to the top of a long
            // for const-wide/high16. For example, 0x4000 becomes 0x40000000 or 0x4000000000000000.
            case F21H: ins.a = aa; ins.literal = (long) (short) u(insns, pc + 1) << (op == 0x15 ? 16 : 48); break;
            case F21C: ins.a = aa; ins.index = u(insns, pc + 1); break;
            case F23X: ins.a = aa; ins.b = u(insns, pc + 1) & 0xff; ins.c = u(insns, pc + 1) >> 8; break;
            // B is the second unit's low byte and the literal is its sign-extended high byte:
            // 0x8003 gives register 3 and literal -128.
            case F22B: ins.a = aa; ins.b = u(insns, pc + 1) & 0xff; ins.literal = (byte) (u(insns, pc + 1) >> 8); break;
            case F22T: ins.a = nA; ins.b = nB; ins.target = pc + (short) u(insns, pc + 1); break;
            case F22S: ins.a = nA; ins.b = nB; ins.literal = (short) u(insns, pc + 1); break;
            case F22C: ins.a = nA; ins.b = nB; ins.index = u(insns, pc + 1); break;
            case F30T: ins.target = pc + s32(insns, pc + 1); break;
            case F32X: ins.a = u(insns, pc + 1); ins.b = u(insns, pc + 2); break;
            case F31I: ins.a = aa; ins.literal = s32(insns, pc + 1); break;
            case F31T: ins.a = aa; ins.target = pc + s32(insns, pc + 1); break;
            case F31C: ins.a = aa; ins.index = s32(insns, pc + 1); break;
            case F35C: case F45CC: {
                // The count is the high nibble. The third unit packs up to four registers a nibble
                // each, lowest first, and a fifth comes from nA. The count is also kept in `a`.
                int count = nB, regs = u(insns, pc + 2);
                if (count > 5) throw new IllegalArgumentException("bad argument count " + count + " at " + pc);
                ins.index = u(insns, pc + 1);
                ins.args = new int[count];
                // For example, regs 0x4321, count 5 and nA 7 give args 1, 2, 3, 4, 7.
                for (int i = 0; i < count; i++) ins.args[i] = i < 4 ? (regs >> (4 * i)) & 0xf : nA;
                ins.a = count;
                if (f == F45CC) ins.c = u(insns, pc + 3);
                break;
            }
            case F3RC: case F4RCC: {
                int first = u(insns, pc + 2);
                ins.index = u(insns, pc + 1);
                ins.args = new int[aa];
                // The range forms name aa consecutive registers from first: aa 3 and first 10 give
                // 10, 11, 12.
                for (int i = 0; i < aa; i++) ins.args[i] = first + i;
                ins.a = aa;
                if (f == F4RCC) ins.c = u(insns, pc + 3);
                break;
            }
            default: {   // F51L
                long v = 0;
                // The literal's four units are stored low half first, so reading from the last
                // unit down leaves the first unit in the lowest 16 bits.
                for (int i = 3; i >= 0; i--) v = v << 16 | u(insns, pc + 1 + i);
                ins.a = aa; ins.literal = v;
            }
        }
        return ins;
    }

    private static Instruction payload(short[] insns, int pc, int kind, Instruction ins) {
        // The second unit is the element width for an array payload and the entry count for a
        // switch payload.
        int size = u(insns, pc + 1);
        if (kind == 3) {   // fill-array-data: width, u4 count, data
            int width = size, count = s32(insns, pc + 2);
            // The product is computed in long so that width times count cannot overflow before the
            // bounds check.
            long bytes = (long) width * count;
            if (count < 0 || pc + 4 + (bytes + 1) / 2 > insns.length)
                throw new IllegalArgumentException("truncated array payload at " + pc);
            ins.format = ARRAY_PAYLOAD;
            ins.arrayElementWidth = width;
            ins.arrayElementCount = count;
            ins.arrayData = new byte[(int) bytes];
            // Two bytes are packed per unit, low byte first: byte 0 is the low half of the unit at
            // pc+4, and byte 1 is its high half.
            for (int i = 0; i < bytes; i++) ins.arrayData[i] = (byte) (u(insns, pc + 4 + i / 2) >> (8 * (i & 1)));
            // An odd byte count is rounded up to a whole unit: width 1 and count 3 give 3 bytes in
            // 2 units, so the next address is pc+6.
            ins.nextAddress = pc + 4 + (int) ((bytes + 1) / 2);
        } else if (kind == 1) {   // packed: size, first key, relative targets
            int first = s32(insns, pc + 2);
            ins.format = PACKED_SWITCH_PAYLOAD;
            ins.switchKeys = new int[size];
            ins.switchTargets = new int[size];
            for (int i = 0; i < size; i++) {
                // Keys run on from the first key, so only targets are stored, two units each after
                // a four-unit header. A size of 3 therefore ends at pc+10.
                ins.switchKeys[i] = first + i;
                ins.switchTargets[i] = s32(insns, pc + 4 + 2 * i);
            }
            ins.nextAddress = pc + 4 + 2 * size;
        } else {   // sparse: size, keys, relative targets
            ins.format = SPARSE_SWITCH_PAYLOAD;
            ins.switchKeys = new int[size];
            ins.switchTargets = new int[size];
            for (int i = 0; i < size; i++) {
                ins.switchKeys[i] = s32(insns, pc + 2 + 2 * i);
                // All keys come first, then all targets, two units each after a two-unit header. A
                // size of 2 ends at pc+10.
                ins.switchTargets[i] = s32(insns, pc + 2 + 2 * size + 2 * i);
            }
            ins.nextAddress = pc + 2 + 4 * size;
        }
        return ins;
    }
}
