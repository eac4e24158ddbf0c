package com.calvebex.dex;

import org.objectweb.asm.Type;
import org.objectweb.asm.tree.FieldInsnNode;
import org.objectweb.asm.tree.FrameNode;
import org.objectweb.asm.tree.IincInsnNode;
import org.objectweb.asm.tree.InsnList;
import org.objectweb.asm.tree.InsnNode;
import org.objectweb.asm.tree.IntInsnNode;
import org.objectweb.asm.tree.JumpInsnNode;
import org.objectweb.asm.tree.LabelNode;
import org.objectweb.asm.tree.LdcInsnNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.TypeInsnNode;
import org.objectweb.asm.tree.VarInsnNode;

/**
 * A method body under construction, in raw JVM opcodes (the numbers ASM's Opcodes use).  Max stack
 * and max locals are computed when the class is written; {@link #measuredLength} is an upper bound of
 * the code bytes, exact but for jumps that need widening.
 */
final class CodeWriter {
    static final class Label { final LabelNode node = new LabelNode(); }

    final InsnList insns = new InsnList();
    int maxLocals;
    private int length;

    CodeWriter(ConstantPool pool) {}

    /** Local slots the arguments of a static method with {@code desc} take. */
    static int argSlots(String desc) { return (Type.getArgumentsAndReturnSizes(desc) >> 2) - 1; }

    /** ASM derives the implicit entry frame from the descriptor, so nothing is kept. */
    void setInitialFrame(StackMapWriter.Frame f) {}
    void setMaxLocals(int n) { maxLocals = Math.max(maxLocals, n); }

    Label newLabel() { return new Label(); }
    void mark(Label l) { insns.add(l.node); }

    void putFrame(Label l, StackMapWriter.Frame f) {
        insns.add(new FrameNode(org.objectweb.asm.Opcodes.F_NEW, f.locals.length, f.locals, f.stack.length, f.stack));
    }

    void op(int opcode) { insns.add(new InsnNode(opcode)); length += 1; }

    void varOp(int opcode, int var) {
        insns.add(new VarInsnNode(opcode, var));
        setMaxLocals(var + (opcode == 22 || opcode == 24 || opcode == 55 || opcode == 57 ? 2 : 1));
        length += var <= 3 ? 1 : var <= 255 ? 2 : 4;
    }

    void intOp(int opcode, int operand) { insns.add(new IntInsnNode(opcode, operand)); length += opcode == 17 ? 3 : 2; }
    void typeOp(int opcode, String type) { insns.add(new TypeInsnNode(opcode, type)); length += 3; }

    void fieldOp(int opcode, String owner, String name, String desc) {
        insns.add(new FieldInsnNode(opcode, owner, name, desc)); length += 3;
    }

    void methodOp(int opcode, String owner, String name, String desc, boolean itf) {
        insns.add(new MethodInsnNode(opcode, owner, name, desc, itf)); length += opcode == 185 ? 5 : 3;
    }

    void jump(int opcode, Label l) { insns.add(new JumpInsnNode(opcode, l.node)); length += 3; }

    void iinc(int var, int by) {
        insns.add(new IincInsnNode(var, by));
        setMaxLocals(var + 1);
        length += var <= 255 && by >= -128 && by <= 127 ? 3 : 6;
    }

    void pushInt(int v) {
        if (v >= -1 && v <= 5) op(3 + v);                   // iconst
        else if (v >= -128 && v <= 127) intOp(16, v);        // bipush
        else if (v >= -32768 && v <= 32767) intOp(17, v);    // sipush
        else ldc(v);
    }

    void pushLong(long v) {
        if (v == 0 || v == 1) op(9 + (int) v);               // lconst
        else ldc(v);
    }

    /** Pushes a float from its raw bits, NaN payloads kept. */
    void pushFloatBits(int bits) {
        if (bits == 0 || bits == 0x3f800000 || bits == 0x40000000) op(11 + (int) Float.intBitsToFloat(bits));
        else ldc(Float.intBitsToFloat(bits));
    }

    void pushDoubleBits(long bits) {
        if (bits == 0 || bits == 0x3ff0000000000000L) op(14 + (int) Double.longBitsToDouble(bits));
        else ldc(Double.longBitsToDouble(bits));
    }

    void ldcString(String s) { ldc(s); }

    private void ldc(Object v) { insns.add(new LdcInsnNode(v)); length += 3; }

    /** Upper bound of the code length in bytes. */
    int measuredLength() { return length; }
}
