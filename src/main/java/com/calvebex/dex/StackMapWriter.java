package com.calvebex.dex;

import java.util.ArrayList;
import java.util.List;

import org.objectweb.asm.Type;

/** Verification types and frames for {@link CodeWriter#putFrame}. */
final class StackMapWriter {
    private StackMapWriter() {}

    /** A verification type: an ASM frame element (an Integer constant or an internal name). */
    static final class VType {
        static final VType INTEGER = new VType(org.objectweb.asm.Opcodes.INTEGER);
        final Object asm;
        private VType(Object asm) { this.asm = asm; }

        /** An object type, by internal name or array descriptor. */
        static VType object(String internalName) { return new VType(internalName); }
    }

    static final class Frame {
        final Object[] locals, stack;

        Frame(VType[] locals, VType[] stack) {
            this.locals = asm(locals);
            this.stack = asm(stack);
        }

        private static Object[] asm(VType[] v) {
            Object[] o = new Object[v.length];
            for (int i = 0; i < v.length; i++) o[i] = v[i].asm;
            return o;
        }
    }

    /** The frame on method entry: the receiver (uninitialized in a constructor), then the arguments. */
    static Frame initialFrame(String owner, String name, String desc, boolean isStatic) {
        List<VType> locals = new ArrayList<>();
        if (!isStatic)
            locals.add("<init>".equals(name) ? new VType(org.objectweb.asm.Opcodes.UNINITIALIZED_THIS) : VType.object(owner));
        for (Type t : Type.getArgumentTypes(desc)) {
            switch (t.getSort()) {
                case Type.FLOAT: locals.add(new VType(org.objectweb.asm.Opcodes.FLOAT)); break;
                case Type.LONG: locals.add(new VType(org.objectweb.asm.Opcodes.LONG)); break;
                case Type.DOUBLE: locals.add(new VType(org.objectweb.asm.Opcodes.DOUBLE)); break;
                case Type.ARRAY: case Type.OBJECT: locals.add(VType.object(t.getInternalName())); break;
                default: locals.add(VType.INTEGER);
            }
        }
        return new Frame(locals.toArray(new VType[0]), new VType[0]);
    }
}
