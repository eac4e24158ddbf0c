package com.calvebex.dex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class RegisterStateTest {

    private static final DexType.ClassHierarchy BASE = (a, b) -> "Lp/Base;";
    private static final DexType INT = DexType.fromDescriptor("I"), LONG = DexType.fromDescriptor("J");

    @Test
    public void parametersMergeAndConstructorSubstitution() {
        // v0 local, v1 this, v2:v3 long, v4 int
        RegisterState s = RegisterState.forParameters(5, new String[]{"Lp/C;", "J", null, "I"}, true, false, BASE);
        assertSame(DexType.ANY_TYPE, s.live(0));
        assertSame(DexType.Ref.UNINIT_THIS, s.objSlotRef(1));
        assertTrue(s.live(3).isWideHigh());
        RegisterState init = s.substituteRef(DexType.Ref.UNINIT_THIS, DexType.fromDescriptor("Lp/C;"));
        assertEquals(DexType.Ref.of("Lp/C;"), init.objSlotRef(1));
        assertSame(init, init.substituteRef(DexType.Ref.UNINIT_THIS, INT));

        // a const 0 (int, float or null) joined with a float keeps only the float reading
        RegisterState a = s.set(0, DexType.of(7, 0, null, null, false, false));
        RegisterState m = a.merge(s.set(0, DexType.fromDescriptor("F")));
        assertEquals(2, m.live(0).scalar());
        assertSame(m, m.merge(m.set(0, m.live(0))));
    }

    @Test
    public void widePairsAndProvenance() {
        RegisterState s = RegisterState.empty(4, BASE).setWide(0, LONG);
        assertTrue(s.live(1).isWideHigh());
        assertTrue(s.set(0, INT).live(1).isDead());                 // a narrow write kills the high half
        assertTrue(s.set(1, INT).live(0).isDead());                 // and one into the high half kills the low half
        assertSame(s, s.merge(RegisterState.empty(4, BASE).setWide(0, LONG)));
        RegisterState m = s.merge(RegisterState.empty(4, BASE).set(0, INT).set(1, INT));
        assertTrue(m.live(0).isDead() && m.live(1).isDead());        // long vs int, high half vs int
        RegisterState moved = s.move(2, 0, true);
        assertTrue(DexType.isWide(moved.live(2).scalar()) && moved.live(3).isWideHigh());

        // slots join through the hierarchy; the uninitialized receiver joins to a conflict
        RegisterState x = RegisterState.empty(2, BASE).set(0, DexType.fromDescriptor("Lp/A;"));
        RegisterState y = RegisterState.empty(2, BASE).set(0, DexType.fromDescriptor("Lp/B;"));
        assertEquals(DexType.Ref.of("Lp/Base;"), x.merge(y).objSlotRef(0));
        RegisterState u = RegisterState.empty(2, BASE).set(0, DexType.fromDescriptor("Lp/A;").withRef(DexType.Ref.UNINIT_THIS));
        RegisterState c = x.merge(u);
        assertSame(DexType.Ref.CONFLICT, c.objSlotRef(0));
        assertSame(DexType.ANY_TYPE, c.get(0));
        assertTrue(x.withSlotFrom(0, y).objSlotRef(0).equals(DexType.Ref.of("Lp/B;")) && !x.sameSlotsAs(y));
    }
}
