package com.calvebex.dex;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.Test;

public class ConstReadingElisionTest {

    private static final int I = 1, F = 2, L = 4, NARROW = I | F | L, J = 8, D = 16;

    /** Plans over the decoded {@code code}; {@code types[k]} holds the uses and defs of the k-th instruction. */
    private static Map<Integer, Integer> plan(short[] code, List<TypeInference.TryBlock> tries, TypeInference.InsnTypes... types) {
        Instruction[] decoded = InstructionDecoder.decode(code);
        List<TypeInference.Insn> insns = new ArrayList<>();
        Map<Integer, TypeInference.InsnTypes> at = new HashMap<>();
        for (int k = 0; k < decoded.length; k++) {
            Instruction x = decoded[k];
            insns.add(new TypeInference.Insn(x.opcode(), x.address(), x.nextAddress(), x.a(), x.b(), x.c()));
            at.put(x.address(), types[k]);
        }
        TypeInference.Result r = new TypeInference.Result() {
            public boolean isReachable(int off) { return true; }
            public TypeInference.InsnTypes typesFor(int off) { return at.get(off); }
        };
        return ConstReadingElision.plan(insns, r, tries, Set.of(), Set.of(), decoded);
    }

    private static TypeInference.InsnTypes t(List<TypeInference.Use> uses, TypeInference.Def... defs) {
        return new TypeInference.InsnTypes(uses, List.of(defs));
    }

    private static TypeInference.Def def(int reg, boolean wide, int scalars) { return new TypeInference.Def(reg, wide, scalars); }
    private static TypeInference.Use use(int reg, int scalar) { return new TypeInference.Use(reg, scalar, false); }

    // const/4 v0, 0; add-int/2addr v1, v0; const/4 v0, 1; return-void
    private static final short[] NARROW_CODE = {0x0012, (short) 0x01b0, 0x1012, 0x000e};
    private static final TypeInference.InsnTypes[] NARROW_TYPES = {
            t(List.of(), def(0, false, NARROW)),
            t(List.of(use(1, I), use(0, I)), def(1, false, I)),
            t(List.of(), def(0, false, NARROW)),
            t(List.of())};

    @Test
    public void readingsNoInstructionConsumesAreElided() {
        // the int reading of the first const is consumed; its float and null readings are not
        assertEquals(Map.of(0, F | L), plan(NARROW_CODE, List.of(), NARROW_TYPES));
    }

    @Test
    public void tryRangesPairOverlapsAndFullElisionAreRuled() {
        assertEquals(Map.of(), plan(NARROW_CODE, List.of(new TypeInference.TryBlock(1, 2)), NARROW_TYPES));
        // nothing consumed: every reading would go, so the lowest one stays
        assertEquals(Map.of(0, F | L), plan(new short[]{0x0012, 0x1012, 0x000e}, List.of(),
                t(List.of(), def(0, false, NARROW)), t(List.of(), def(0, false, NARROW)), t(List.of())));
        // const-wide/16 v0, 0; const/4 v1, 0 (the high half); const-wide/16 v0, 0: the pair is partly redefined
        assertEquals(Map.of(), plan(new short[]{0x0016, 0, 0x0112, 0x0016, 0, 0x000e}, List.of(),
                t(List.of(), def(0, true, J | D)), t(List.of(), def(1, false, NARROW)),
                t(List.of(), def(0, true, J | D)), t(List.of())));
        // the same, with the pair left alone between the two wide consts
        assertEquals(Map.of(0, D), plan(new short[]{0x0016, 0, 0x0000, 0x0016, 0, 0x000e}, List.of(),
                t(List.of(), def(0, true, J | D)), t(List.of()),
                t(List.of(), def(0, true, J | D)), t(List.of())));
    }
}
