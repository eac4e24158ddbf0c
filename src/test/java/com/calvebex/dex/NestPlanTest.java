/*
 * Tests how NestPlan turns enclosing-class information from assembled dex classes into JVM nest
 * attributes. A helper builds smali class text with an optional dalvik system annotation. Each
 * class is planned on a fresh writer, which then reports either its nest host or its member list.
 * The tests cover nested, anonymous and subclass cases, a host outside the dex, a two-class cycle
 * and a depth limit on enclosing chains.
 */
package com.calvebex.dex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Test;

public class NestPlanTest {

    /**
     * The annotation argument is the text after the dalvik/annotation/ prefix, value line
     * included; null adds no annotation.
     */
    private static String cls(String name, String sup, String annotation, String body) {
        return ".class public L" + name + ";\n.super L" + sup + ";\n"
                + (annotation == null ? "" : ".annotation system Ldalvik/annotation/" + annotation + "\n.end annotation\n")
                + body;
    }

    private static String enclosedBy(String name, String outer) {
        return cls(name, "java/lang/Object", "EnclosingClass;\n    value = L" + outer + ";", "");
    }

    /** Applies the plan to a writer per class; returns "host:X" or the member list. */
    private static String plan(Map<String, DexClass> all, NestIndex index, String name) {
        ClassFileWriter w = new ClassFileWriter(1, name, "java/lang/Object");
        NestPlan.apply(w, all.get(name), index);
        // Without a host, the member list is printed, which reads "null" if none was set.
        return w.node.nestHostClass != null ? "host:" + w.node.nestHostClass : String.valueOf(w.node.nestMembers);
    }

    @Test
    public void nestsFromAnnotationsAndInferredEnclosingClasses() throws Exception {
        String ctor = ".method private constructor <init>()V\n.registers 1\nreturn-void\n.end method\n";
        Map<String, DexClass> all = SmaliDex.byName(SmaliDex.assemble(
                cls("p/Outer", "java/lang/Object", null, ".method public m()V\n.registers 1\nreturn-void\n.end method\n"),
                enclosedBy("p/Outer$In", "p/Outer"),
                enclosedBy("p/Outer$In$Deep", "p/Outer$In"),
                cls("p/Outer$1", "java/lang/Object", "EnclosingMethod;\n    value = Lp/Outer;->m()V", ""),
                cls("p/Base", "java/lang/Object", null, ctor),
                cls("p/Sub", "p/Base", null, ""),
                enclosedBy("p/A", "p/B"), enclosedBy("p/B", "p/A"),
                enclosedBy("p/Lone", "q/Elsewhere")));
        NestIndex index = NestIndex.of(all);
        // The list includes the deep class, reached through p/Outer$In, and the anonymous class,
        // placed by its EnclosingMethod.
        assertEquals("[p/Outer$1, p/Outer$In, p/Outer$In$Deep]", plan(all, index, "p/Outer"));
        // The host is the outermost class, not the direct encloser p/Outer$In.
        assertEquals("host:p/Outer", plan(all, index, "p/Outer$In$Deep"));
        assertEquals("host:p/Outer", plan(all, index, "p/Outer$1"));
        // p/Sub has no annotation; it lands in the nest of its superclass, whose constructor is
        // private.
        assertEquals("host:p/Base", plan(all, index, "p/Sub"));
        assertEquals("[p/Sub]", plan(all, index, "p/Base"));
        // The host need not be among the assembled classes.
        assertEquals("host:q/Elsewhere", plan(all, index, "p/Lone"));
        // a cycle gets no host, each side lists the other
        assertEquals("[p/B]", plan(all, index, "p/A"));
        assertEquals("[p/A]", plan(all, index, "p/B"));
    }

    @Test
    public void chainsOverSixtyFourHopsGetNoHost() throws Exception {
        List<String> classes = new ArrayList<>();
        classes.add(cls("p/C0", "java/lang/Object", null, ""));
        // C1 to C65 each name the previous class as encloser, so C64 is 64 hops from C0 and C65 is
        // 65.
        for (int i = 1; i <= 65; i++) classes.add(enclosedBy("p/C" + i, "p/C" + (i - 1)));
        Map<String, DexClass> all = SmaliDex.byName(SmaliDex.assemble(classes.toArray(new String[0])));
        NestIndex index = NestIndex.of(all);
        assertEquals("p/C0", NestPlan.outermostEnclosing(all.get("p/C64"), index));
        assertNull(NestPlan.outermostEnclosing(all.get("p/C65"), index));
        List<String> members = NestPlan.transitivelyEnclosed(all.get("p/C0"), index);
        // C0's members stop at C64, which comes last, and C65 is left out.
        assertEquals(64, members.size());
        assertEquals("p/C64", members.get(63));
    }
}
