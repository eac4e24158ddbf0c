package com.calvebex.dex;

import java.util.ArrayList;
import java.util.List;

import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.FieldNode;
import org.objectweb.asm.tree.MethodNode;

/** Writes one JVM class file (on ASM's tree API).  Method bodies are built apart and attached later. */
final class ClassFileWriter {
    final ClassNode node = new ClassNode();
    private final ConstantPool pool = new ConstantPool(this);

    ClassFileWriter(int access, String name, String superName) {
        node.version = org.objectweb.asm.Opcodes.V11;   // nest attributes need 55
        node.access = access;
        node.name = name;
        node.superName = superName;
    }

    ConstantPool pool() { return pool; }

    /** Adds a field; a non-null {@code value} becomes its ConstantValue. */
    void addField(int access, String name, String desc, Object value) {
        node.fields.add(new FieldNode(access, name, desc, null, value));
    }

    /** Adds a method with no body yet. */
    MethodWriter addMethod(int access, String name, String desc) {
        MethodNode m = new MethodNode(access, name, desc, null, null);
        node.methods.add(m);
        return new MethodWriter(m);
    }

    void setNestHost(String host) { node.nestHostClass = host; }

    void setNestMembers(List<String> members) { node.nestMembers = new ArrayList<>(members); }

    /** The class file bytes; max stack and locals are computed, frames are the ones put. */
    byte[] toByteArray() {
        ClassWriter w = new ClassWriter(ClassWriter.COMPUTE_MAXS);
        node.accept(w);
        return w.toByteArray();
    }

    static final class MethodWriter {
        private final MethodNode method;
        MethodWriter(MethodNode method) { this.method = method; }

        void setCode(CodeWriter code) {
            method.instructions = code.insns;
            method.maxLocals = code.maxLocals;
        }
    }
}
