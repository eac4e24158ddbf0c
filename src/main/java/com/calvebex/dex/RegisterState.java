package com.calvebex.dex;

import java.util.Arrays;

/**
 * Immutable-by-convention abstract register file.
 *
 * <p>Tracks two independent things per register:
 * <ul>
 *   <li><b>value</b>: the current value type in each register ({@link #live}).</li>
 *   <li><b>provenance</b>: the abstract object slot each register refers to ({@link #objSlotRef}).</li>
 * </ul>
 * Operations are functional; branch points {@link #merge} states from predecessors.
 * Wide (long/double) values occupy a register pair: the low holds the value, the
 * high holds {@link DexType#WIDE_HIGH}.
 */
public final class RegisterState {

    private final DexType[] regs;   // current value type per register
    private final DexType.Ref[] objSlot;   // abstract object-provenance slot per register (parallel to regs)
    private final DexType.ClassHierarchy ct;

    private RegisterState(DexType[] regs, DexType.Ref[] objSlot, DexType.ClassHierarchy ct) {
        this.regs = regs;
        this.objSlot = objSlot;
        this.ct = ct;
    }

    // ---- construction ------------------------------------------------------------

    private static DexType.Ref[] nullSlots(int n) {
        DexType.Ref[] s = new DexType.Ref[n];
        java.util.Arrays.fill(s, DexType.Ref.NULL_REF);
        return s;
    }

    public static RegisterState empty(int registersSize, DexType.ClassHierarchy ct) {
        final DexType[] regs = new DexType[registersSize];
        Arrays.fill(regs, DexType.DEAD);
        return new RegisterState(regs, nullSlots(registersSize), ct);
    }

    /**
     * Build a state whose parameter registers carry their declared type, end-aligned in the
     * register file. Object parameters get an object slot derived from their type.
     *
     * @param registersSize total register count from {@code code_item}
     * @param paramTypes    parameter descriptors, including the receiver when present; a
     *                      {@code null} entry marks the high half of a wide parameter
     * @param hasThis       whether the first entry is a receiver that starts uninitialized
     * @param isStaticMethod whether the current method is static
     * @param ct            class hierarchy resolver
     */
    public static RegisterState forParameters(int registersSize, String[] paramTypes,
                                              boolean hasThis, boolean isStaticMethod,
                                              DexType.ClassHierarchy ct) {
        final DexType[] regs = new DexType[registersSize];
        // Non-parameter registers start as ANY_TYPE here, whereas empty() starts every register as
        // DEAD.
        Arrays.fill(regs, DexType.ANY_TYPE);
        final DexType.Ref[] objSlot = nullSlots(registersSize);
        // Parameters are end-aligned in the register file. For example, 5 registers with entries
        // {this, J, null} give a cursor of 2, so v2 is the receiver and v3/v4 hold the wide pair.
        // If there are more entries than registers, the cursor clamps to 0 and the loop stops at
        // the last register.
        int cursor = registersSize - paramTypes.length;
        if (cursor < 0) cursor = 0;

        for (int idx = 0; idx < paramTypes.length && cursor + idx < registersSize; idx++) {
            String desc = paramTypes[idx];
            if (desc == null) {
                regs[cursor + idx] = DexType.WIDE_HIGH;
                continue;
            }
            DexType pt = DexType.fromDescriptor(desc);
            // Only entry 0 can be the receiver, and only when both hasThis and non-static hold. A
            // static method never gets UNINIT_THIS, even if hasThis is set.
            if (idx == 0 && hasThis && !isStaticMethod) {
                pt = pt.withRef(DexType.Ref.UNINIT_THIS);                         // receiver → UninitThis
            }
            regs[cursor + idx] = pt;
            // This is the object test also used by set and substituteRef. Only object-typed
            // parameters get a slot, and every other register keeps NULL_REF.
            if ((pt.scalar() & 4) != 0) {
                objSlot[cursor + idx] = DexType.objSlotRefOf(pt);
            }
        }
        return new RegisterState(regs, objSlot, ct);
    }

    // ---- queries -----------------------------------------------------------------

    public int size() {
        return regs.length;
    }

    public DexType get(int i) {
        if (i < 0 || i >= regs.length) return DexType.DEAD;
        // View of the register's object slot rather than its live value.
        return DexType.slotView(objSlot[i]);
    }

    public DexType frameType(int i) {
        return get(i);  // slot-projected view
    }

    public DexType.Ref objSlotRef(int i) {
        return (i < 0 || i >= objSlot.length) ? DexType.Ref.NULL_REF : objSlot[i];
    }

    public DexType live(int i) {
        if (i < 0 || i >= regs.length) return DexType.DEAD;
        return regs[i];  // current value
    }

    /** Snapshot of all registers (defensive copy). */
    public DexType[] toArray() {
        return regs.clone();
    }

    // ---- mutation (returns new instances) ----------------------------------------

    /** Project the object slots into value types: every register becomes the value view of its slot;
     *  the slots themselves are kept. The result is cached on this instance, and projecting the
     *  result again returns it unchanged. */
    public RegisterState slotsOnly() {
        if (slotsOnlyCache != null) return slotsOnlyCache;
        DexType[] out = new DexType[regs.length];
        for (int i = 0; i < out.length; i++) out[i] = slotAsValue(objSlot[i]);
        // The new state reuses this instance's slot array without copying. It relies on no method
        // writing into an existing array.
        RegisterState ps = new RegisterState(out, objSlot, ct);   // keep slots
        // The projection caches itself, so calling slotsOnly on it again returns the same
        // instance.
        ps.slotsOnlyCache = ps;                                   // idempotent: projecting a projection is a no-op
        return slotsOnlyCache = ps;
    }

    /** lazy cache of {@link #slotsOnly()} on this instance (its slots are immutable). */
    private RegisterState slotsOnlyCache;

    /** {@code vN.A ← src.vN.A}: adopt {@code src}'s object slot for reg {@code reg} without touching the
     *  live value. Returns {@code this} unchanged if the register is out of range or the slot is
     *  already {@code src}'s. */
    public RegisterState withSlotFrom(int reg, RegisterState src) {
        if (reg < 0 || reg >= objSlot.length || reg >= src.objSlot.length) return this;
        // Slots are compared by equals, so an equal but distinct Ref leaves the state unchanged.
        if (objSlot[reg].equals(src.objSlot[reg])) return this;
        DexType.Ref[] s = objSlot.clone();
        s[reg] = src.objSlot[reg];
        return new RegisterState(regs, s, ct);
    }

    /** True iff this state's object slots are equal to {@code o}'s. */
    public boolean sameSlotsAs(RegisterState o) {
        // States that share one slot array, as a slotsOnly projection and its source do, match
        // without a scan.
        if (this == o || objSlot == o.objSlot) return true;
        if (objSlot.length != o.objSlot.length) return false;
        for (int i = 0; i < objSlot.length; i++) if (!objSlot[i].equals(o.objSlot[i])) return false;
        return true;
    }

    /** Value view of a slot, built once per {@link DexType.Ref} and cached in {@code slotAsValue}.
     *  A missing slot or one of kind 1 views as {@link DexType#ANY_TYPE}. */
    private static DexType slotAsValue(DexType.Ref slot) {
        // A kind 1 or null slot is never cached. Every other slot stores its value view on the
        // Ref, so each Ref builds it at most once.
        if (slot == null || slot.kind == 1) return DexType.ANY_TYPE;
        DexType cached = slot.slotAsValue;
        if (cached != null) return cached;
        return slot.slotAsValue = build(slot);
    }

    private static DexType build(DexType.Ref slot) {
        return DexType.of(31, 0, null,
                slot, false, false);
    }

    /** {@code vReg = t}; an object value also replaces the register's slot. */
    public RegisterState set(int reg, DexType t) {
        return set(reg, t, true);
    }

    /** {@code vReg = t} without touching the register's recorded slot. */
    public RegisterState setKeepingSlot(int reg, DexType t) {
        return set(reg, t, false);
    }

    private RegisterState set(int reg, DexType t, boolean joinSlot) {
        if (reg < 0 || reg >= regs.length) return this;
        // overwriting the low half of a wide pair with a narrow value kills the high half
        boolean clearHigh = reg + 1 < regs.length && DexType.isWide(regs[reg].scalar()) && regs[reg + 1].isWideHigh() && !DexType.isWide(t.scalar());
        // overwriting the high half of a wide pair with anything but WIDE_HIGH kills the low half
        boolean clearLow = reg > 0 && regs[reg].isWideHigh() && DexType.isWide(regs[reg - 1].scalar()) && !t.isWideHigh();
        DexType.Ref slot = joinSlot && (t.scalar() & 4) != 0 ? DexType.objSlotRefOf(t) : objSlot[reg];
        // Values are compared by identity. An unchanged write returns this without allocating,
        // which lets the identity checks in merge and sameAs see no change.
        if (regs[reg] == t && !clearHigh && slot == objSlot[reg]) return this;
        DexType[] copy = regs.clone();
        copy[reg] = t;
        if (clearHigh) copy[reg + 1] = DexType.DEAD;
        if (clearLow) copy[reg - 1] = DexType.DEAD;
        // The slot array is shared whenever the slot is unchanged. Sharing relies on every method
        // cloning an array before writing to it.
        DexType.Ref[] scopy = objSlot;
        if (slot != objSlot[reg]) { scopy = objSlot.clone(); scopy[reg] = slot; }
        return new RegisterState(copy, scopy, ct);
    }

    /** {@code vReg = t}, where {@code t} is a WIDE (2-register) value: {@code vReg/vReg+1}.
     *  Sets the low register to {@code t} and the high half to {@link DexType#WIDE_HIGH}. */
    public RegisterState setWide(int reg, DexType t) {
        // If reg + 1 is past the end, the second set returns its input unchanged, so only the low
        // half is written.
        return set(reg, t).set(reg + 1, DexType.WIDE_HIGH);
    }

    /** Convenience: set a register from a descriptor (handles wide). */
    public RegisterState setFromDescriptor(int reg, String desc) {
        final DexType t = DexType.fromDescriptor(desc);
        return DexType.isWide(t.scalar()) ? setWide(reg, t) : set(reg, t);
    }

    /** {@code vDst = vSrc} / {@code move-wide vDst, vSrc}. */
    public RegisterState move(int dst, int src, boolean wide) {
        // Both halves are read from this, not from s. An overlapping move-wide such as dst = src +
        // 1 therefore copies the original high half, not the value just written.
        final RegisterState s = set(dst, live(src));
        return wide ? s.set(dst + 1, live(src + 1)) : s;
    }

    /** Re-point every register holding ref {@code from} to {@code repl}, and re-key the matching slots.
     *  Returns {@code this} unchanged if nothing matches. */
    public RegisterState substituteRef(DexType.Ref from, DexType repl) {
        DexType[] regs = null;
        boolean[] holds = null;            // mask built only when some registers hold {@code from}
        for (int i = 0; i < this.regs.length; i++) {
            if (this.regs[i].ref().equals(from)) {
                if (regs == null) { regs = this.regs.clone(); holds = new boolean[this.regs.length]; }
                regs[i] = repl; holds[i] = true;
            }
        }
        // Slots equal to {@code from}, and (for an object replacement) slots of the replaced registers,
        // move to the replacement's slot; a non-object replacement turns them into CONFLICT.
        final boolean replIsObj = (repl.scalar() & 4) != 0;
        final DexType.Ref newGeneric = replIsObj ? DexType.objSlotRefOf(repl) : DexType.Ref.CONFLICT;
        DexType.Ref[] slots = null;
        for (int i = 0; i < objSlot.length; i++) {
            // For an object replacement, registers that held from are re-keyed even when their
            // slot was something else.
            boolean rekey = objSlot[i].equals(from)
                    || replIsObj && holds != null && holds[i];
            if (rekey && !objSlot[i].equals(newGeneric)) {
                if (slots == null) slots = this.objSlot.clone();
                slots[i] = newGeneric;
            }
        }
        // Returning this when nothing matched keeps identity-based change checks valid.
        if (regs == null && slots == null) return this;
        return new RegisterState(regs != null ? regs : this.regs,
                slots != null ? slots : this.objSlot, ct);
    }

    /**
     * Marks the value in {@code reg} as a tainted array of {@code dims} dimensions with
     * descriptor {@code desc}. A dead register is left untouched.
     */
    public RegisterState taint(int reg, int dims, String desc) {
        final DexType res = live(reg);
        // A DEAD register returns this. Otherwise the tainted value also replaces the slot through
        // set.
        return res.isDead() ? this : set(reg, res.withArray(dims, desc).withTaint(true));
    }

    // ---- merging (branch convergence) --------------------------------------------

    public RegisterState merge(RegisterState other) {
        if (this == other) return this;
        DexType[] merged = null;
        DexType.Ref[] mergedSlot = null;
        // Only the common prefix is joined, and any extra registers in this state are kept as they
        // are.
        final int n = Math.min(regs.length, other.regs.length);
        for (int i = 0; i < n; i++) {
            // join the value track
            final DexType j = regs[i].merge(other.regs[i], ct);
            // Identity after the value join means the value is unchanged, so a clone happens only
            // on the first real change.
            if (j != regs[i]) {
                if (merged == null) merged = regs.clone();
                merged[i] = j;
            }
            // separate provenance track: join the slots where they differ
            if (objSlot[i] != other.objSlot[i]) {
                final DexType.Ref s = DexType.mergeRef(objSlot[i], other.objSlot[i], ct);
                if (!s.equals(objSlot[i])) {
                    if (mergedSlot == null) mergedSlot = objSlot.clone();
                    mergedSlot[i] = s;
                }
            }
        }
        final DexType[] outRegs = merged != null ? merged : regs;
        final DexType.Ref[] outObj  = mergedSlot != null ? mergedSlot : objSlot;
        // Returning this when nothing changed lets a fixpoint loop detect convergence by identity.
        if (outRegs == regs && outObj == objSlot) return this;
        return new RegisterState(outRegs, outObj, ct);
    }

    /** Equality of register values (by identity) and slots (by equals), so iteration can stop
     *  re-propagating an unchanged state. */
    public boolean sameAs(RegisterState other) {
        if (this == other) return true;
        if (other == null || regs.length != other.regs.length) return false;
        for (int i = 0; i < regs.length; i++) {
            // Values are compared by identity and slots by equals, matching how set and merge
            // decide a register changed.
            if ((regs[i] != other.regs[i]) || !objSlot[i].equals(other.objSlot[i])) return false;
        }
        return true;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(DexType.describe(regs));
        sb.append(" slots[");
        for (int i = 0; i < objSlot.length; i++) {
            // NULL_REF slots are left out of the output, so only registers with a tracked slot
            // appear.
            if (objSlot[i] != DexType.Ref.NULL_REF) sb.append(" v").append(i).append(".A=").append(objSlot[i]);
        }
        return sb.append(" ]").toString();
    }
}
