package com.calvebex.dex;

/** The constant pool of a {@link ClassFileWriter}'s class. */
final class ConstantPool {
    private final ClassFileWriter owner;

    ConstantPool(ClassFileWriter owner) { this.owner = owner; }

    /** Entries still free below the class-file limit of 65,535, measured on the class as written so far. */
    int space() {
        byte[] b = owner.toByteArray();
        return 65535 - ((b[8] & 0xff) << 8 | (b[9] & 0xff));
    }
}
