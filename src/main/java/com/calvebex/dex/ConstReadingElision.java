package com.calvebex.dex;

import java.util.BitSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.IntFunction;

/**
 * Plans which scalar readings of a constant definition may be elided because no instruction
 * consumes them before the same register is redefined by another constant of the same width.
 * Any doubt during the forward scan abandons the elision for that definition.
 */
final class ConstReadingElision {

    private ConstReadingElision() {}

    /** Disabled when {@code DEX2JVM_CONST_ELISION} is {@code "0"}. */
    static final boolean ENABLED = !"0".equals(System.getenv("DEX2JVM_CONST_ELISION"));

    /** Forces the elision on regardless of the per-thread arming; only while {@link #ENABLED}. */
    static final boolean FORCE = ConstReadingElision.ENABLED && "1".equals(System.getenv("DEX2JVM_CONST_ELISION_FORCE"));

    /** Sets this thread's arming (only effective while {@link #ENABLED}) and returns the previous state. */
    static boolean arm(boolean on) {
        boolean previous = ARMED.get();
        // Arming only sticks while ENABLED. The previous value is returned so the caller can
        // restore it.
        ARMED.set(on && ENABLED);
        return previous;
    }

    static boolean armed() {
        // FORCE applies on every thread, whatever the arming.
        return FORCE || ARMED.get();
    }

    /** Count of elided instances. */
    static final AtomicLong elided = new AtomicLong();

    /** Maximum number of instructions scanned after a definition. */
    private static final int WINDOW = 64;

    /** Per-thread arming state. */
    private static final ThreadLocal<Boolean> ARMED = ThreadLocal.withInitial(() -> false);

    /**
     * Decides the elidable readings of every constant definition in {@code insns} and returns
     * them as a map from the definition's offset to the mask of elidable readings.
     */
    static Map<Integer, Integer> plan(List<TypeInference.Insn> insns, TypeInference.Result tr,
                                      List<TypeInference.TryBlock> tryBlocks, Set<Integer> entriesOffsets,
                                      Set<Integer> stackFronterOffsets, Instruction[] instructions) {
        Map<Integer, Integer> plan = new HashMap<>();
        Map<Integer, Instruction> byOffset = new HashMap<>(instructions.length * 2);
        for (Instruction ins : instructions) {
            // Payloads are excluded so that lookups by address find only executable instructions.
            if (!ins.isPayload()) byOffset.put(ins.address(), ins);
        }
        IntFunction<Instruction> at = byOffset::get;
        BitSet covered = new BitSet();

        // Empty ranges are skipped, because BitSet.set throws when from exceeds to.
        for (TypeInference.TryBlock tb : tryBlocks) if (tb.endOffset > tb.startOffset) covered.set(tb.startOffset, tb.endOffset);
        for (int i = 0, n = insns.size(); i < n; i++) {
            TypeInference.Insn lead = insns.get(i);
            int k = TypeInference.familyOf(lead.opcode);
            if (k != 5 && k != 6) continue;
            if (!tr.isReachable(lead.offset) || covered(covered, lead)) continue;
            if (stackFronterOffsets.contains(lead.offset) || entriesOffsets.contains(lead.offset)) continue;
            TypeInference.InsnTypes it = tr.typesFor(lead.offset);
            if (it == null) continue;
            int r = lead.arg(0);
            boolean dest = k == 6;
            int present = readingsOf(it, r);
            if (present == 0) continue;
            int reachable = scan(insns, i, r, dest, present, tr, covered, entriesOffsets, stackFronterOffsets, at);
            // Never elide every reading: keep the lowest one when all would go.
            if ((reachable & present) == present) reachable &= ~Integer.lowestOneBit(present);
            if (reachable != 0) plan.put(lead.offset, reachable);
        }
        return plan;
    }

    /**
     * Scans forward from {@code start} and returns the readings of {@code dst} that no crossed
     * instruction consumes, intersected with the readings of the next same-width constant
     * definition of {@code dst}; 0 when the scan has to give up.
     */
    private static int scan(List<TypeInference.Insn> insns, int start, int dst, boolean wide,
                            int reading, TypeInference.Result tr,BitSet covered,
                            Set<Integer> entriesOffsets, Set<Integer> stackFronterOffsets,
                            IntFunction<Instruction> at) {
        int reachable = reading;
        // Looks at no more than WINDOW instructions past the definition.
        int bound = Math.min(insns.size(), start + 1 + WINDOW);
        for (int j = start + 1; j < bound; j++) {
            TypeInference.Insn ins = insns.get(j);
            int off = ins.offset;
            if (stackFronterOffsets.contains(off) || entriesOffsets.contains(off)
                    || covered(covered, ins) || !tr.isReachable(off)) return 0;
            TypeInference.InsnTypes it = tr.typesFor(off);
            if (it == null) return 0;
            int k = TypeInference.familyOf(ins.opcode);
            if (k == 5 || k == 6) {
                int d = ins.arg(0);
                boolean dDest = k == 6;
                // A redefinition of the same register at the same width ends the scan. Only
                // readings that this next constant also defines stay elidable.
                if (d == dst && dDest == wide) return reachable & readingsOf(it, dst);
                // A partial overlap, such as a different width or a neighbouring pair, makes the
                // outcome unclear, so the scan gives up.
                if (overlaps(d, dDest, dst, wide)) return 0;
                continue;
            }
            if (!audited(k)) return 0;
            // For families 1 and 2, the second operand must also stay clear of dst; in family 2 it
            // is a pair.
            if ((k == 1 || k == 2) && overlaps(ins.arg(1), k == 2, dst, wide)) return 0;
            for (TypeInference.Use u : it.uses) {
                if (u.register == dst) {
                    // A use known to be null consumes no scalar reading, so it leaves the mask
                    // untouched.
                    if (!u.definitelyNull) reachable &= ~u.scalar;
                } else if (overlaps(u.register, DexType.isWide(u.scalar), dst, wide)) return 0;
            }
            Instruction instruction = at.apply(off);
            if (instruction == null) return 0;
            // Registers around dst that the instruction touches must be accounted for by its typing.
            for (int r = dst - 1, s = dst + (wide ? 1 : 0) + 1; r <= s; r++) {
                if (r < 0 || !mentions(instruction, r)) continue;
                if (!named(it, r)) return 0;
            }
            // Once every reading is consumed, nothing is left to elide.
            if (reachable == 0) return 0;
            // Any other definition touching dst ends the plan. Same-width constant redefinitions
            // were already handled above.
            for (TypeInference.Def df : it.defs) if (overlaps(df.register, df.wide, dst, wide)) return 0;
            // These families are audited but still end the scan.
            switch (k) {
                case 4, 22, 18: return 0;
                case 19, 20, 23: return 0;
            }
        }
        // Running out of the window without a same-width redefinition elides nothing.
        return 0;
    }

    /** Whether a typed def or use of the instruction covers register {@code dst}. */
    private static boolean named(TypeInference.InsnTypes it, int dst) {
        for (TypeInference.Use u : it.uses) if (overlaps(u.register, DexType.isWide(u.scalar), dst, false)) return true;
        for (TypeInference.Def df : it.defs) if (overlaps(df.register, df.wide, dst, false)) return true;
        return false;
    }

    /** Instruction families the forward scan may look past. */
    private static boolean audited(int k) {
        return switch (k) {
            case 0, 7, 8, 33, 34, 35, 36, 37, 28, 29, 30, 31, 32, 26, 27, 21, 24, 25, 3, 13, 14, 15, 16, 1, 2,
                 11, 12, 4, 18, 19, 20, 22, 23 -> true;
            default -> false;
        };
    }

    /** Union of the scalar readings the instruction defines for register {@code dst}. */
    private static int readingsOf(TypeInference.InsnTypes it, int dst) {
        int m = 0;
        for (TypeInference.Def df : it.defs) if (df.register == dst) m |= df.scalars;
        return m;
    }

    /** Whether any offset occupied by {@code ins} lies inside a try block. */
    private static boolean covered(BitSet covered, TypeInference.Insn ins) {
        int t = covered.nextSetBit(ins.offset);
        // The range is at least one code unit wide. With offset 10, nextOffset 13 and bit 12 set,
        // the result is true.
        return t >= 0 && t < Math.max(ins.nextOffset, ins.offset + 1);
    }

    /** Whether register {@code r1} (a pair if {@code w1}) overlaps register {@code r2} (a pair if {@code w2}). */
    static boolean overlaps(int r1, boolean w1, int r2, boolean w2) {
        // Example: pair 3-4 against single 4 overlaps; single 5 against pair 3-4 does not.
        return r1 <= (w2 ? r2 + 1 : r2) && r2 <= (w1 ? r1 + 1 : r1);
    }

    /** Whether {@code ins} names register {@code reg} among its operands, wide pairs included. */
    static boolean mentions(Instruction ins, int reg) {
        switch (ins.format()) {
            case F11X, F11N, F21H, F21S, F21C, F21T, F31I, F31C, F31T, F51L ->
                    {
                        return pair(ins.a(), ins.isWideA(), reg);
                    }
            case F12X, F22T, F22S, F22B, F22C, F22X, F32X ->
                    {
                        return pair(ins.a(), ins.isWideA(), reg) || pair(ins.b(), ins.isWideB(), reg);
                    }
            case F23X ->
                    {
                        return pair(ins.a(), ins.isWideA(), reg) || pair(ins.b(), ins.isWideB(), reg)
                                || pair(ins.c(), ins.isWideC(), reg);
                    }
            case F35C, F45CC, F3RC, F4RCC ->
                    {
                        int[] argvList = ins.argRegisters();
                        // Listed registers are matched exactly, with no pair expansion.
                        for (int r : argvList) if (r == reg) return true;
                        return false;
                    }
            default ->
                    {
                    }

        }
        return false;
    }

    private static boolean pair(int base, boolean wide, int reg) {
        return base == reg || (wide && base + 1 == reg);
    }
}
