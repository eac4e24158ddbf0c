package com.calvebex.dex;

import java.util.ArrayList;
import java.util.List;

/** A class_def with its class data and class annotations. */
record DexClass(DexFile dex, String descriptor, int accessFlags, String superclass, List<DexField> fields,
                List<DexMethod> directMethods, List<DexMethod> virtualMethods,
                List<DexFile.Annotation> annotations) {

    /** Internal name, "p/C". */
    String name() { return DexFile.internalName(descriptor); }

    /** Internal name of the superclass, or null. */
    String superclassName() { return DexFile.internalName(superclass); }

    boolean isInterface() { return (accessFlags & 0x0200) != 0; }

    /** Direct methods, then virtual methods. */
    List<DexMethod> methods() {
        List<DexMethod> all = new ArrayList<>(directMethods);
        all.addAll(virtualMethods);
        return all;
    }

    @Override public String toString() { return descriptor; }
}
