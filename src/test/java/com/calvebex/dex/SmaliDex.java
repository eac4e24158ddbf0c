/*
 * Test helper that writes each smali source to its own file in a fresh temporary directory,
 * assembles the whole directory into one classes.dex and parses it with DexFile. byName then keys
 * the classes by name.
 */
package com.calvebex.dex;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.TreeMap;

import org.jf.smali.Smali;
import org.jf.smali.SmaliOptions;

/** Assembles smali text to a dex with smali 2.5.2 and reads it back with {@link DexFile}. */
final class SmaliDex {
    private SmaliDex() {}

    static DexFile assemble(String... classes) throws Exception {
        Path dir = Files.createTempDirectory("smali");
        for (int i = 0; i < classes.length; i++) Files.writeString(dir.resolve("c" + i + ".smali"), classes[i]);
        SmaliOptions o = new SmaliOptions();
        o.outputDexFile = dir.resolve("classes.dex").toString();
        // An assembler failure becomes an exception here, before any attempt to read a dex that
        // was never written.
        if (!Smali.assemble(o, dir.toString())) throw new IllegalArgumentException("smali failed");
        return new DexFile(Files.readAllBytes(dir.resolve("classes.dex")));
    }

    static Map<String, DexClass> byName(DexFile dex) {
        // A TreeMap keeps the classes in name order.
        Map<String, DexClass> m = new TreeMap<>();
        for (DexClass c : dex.classes()) m.put(c.name(), c);
        return m;
    }
}
