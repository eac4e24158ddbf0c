/*
 * Checks that ClinitPrecompute can run a dex static initializer ahead of time and emit JVM
 * bytecode that assigns the resulting statics. Smali text is assembled, and each field is copied
 * onto a ClassFileWriter with its dex initial value. tryEmit then fills the <clinit>. On success
 * the class is defined in an isolated loader and its fields are read back. On failure each case
 * must return a reason naming what stopped it, leave the body empty and leave the fired flag
 * unset.
 */
package com.calvebex.dex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ClinitPrecomputeTest {

    /**
     * The initializer covers a filled int array, a filled-new-array of strings, a wide result from
     * a static call, and a packed-switch whose table starts at key 1: key 1 goes to :put and key 2
     * to :two, so v0 = 2 stores 20 in W rather than 7.
     */
    private static final String TBL = String.join("\n",
            ".class public final Lp/Tbl;", ".super Ljava/lang/Object;",
            ".field public static final A:[I", ".field public static final N:Ljava/lang/String; = \"hello\"",
            ".field public static final ANSWER:I = 42", ".field public static final BIG:J = 0x123456789aL",
            ".field public static final HALF:F = 0.5f", ".field public static final YES:Z = true",
            ".field public static S:[Ljava/lang/String;", ".field public static K:J", ".field public static W:I",
            ".method static constructor <clinit>()V", "    .registers 4",
            "    const/4 v0, 3", "    new-array v0, v0, [I", "    fill-array-data v0, :data",
            "    sput-object v0, Lp/Tbl;->A:[I",
            "    const-string v1, \"x\"", "    const-string v2, \"y\"",
            "    filled-new-array {v1, v2}, [Ljava/lang/String;", "    move-result-object v1",
            "    sput-object v1, Lp/Tbl;->S:[Ljava/lang/String;",
            "    invoke-static {}, Lp/Tbl;->k()J", "    move-result-wide v2", "    sput-wide v2, Lp/Tbl;->K:J",
            "    const/4 v0, 2", "    packed-switch v0, :sw", "    const/4 v0, 7", "    goto :put",
            "    :two", "    const/16 v0, 20", "    :put", "    sput v0, Lp/Tbl;->W:I",
            "    return-void",
            "    :sw", "    .packed-switch 1", "        :put", "        :two", "    .end packed-switch",
            "    :data", "    .array-data 4", "        0x1 0x0 0x7fffffff", "    .end array-data",
            ".end method",
            ".method static k()J", "    .registers 2", "    const-wide/high16 v0, 0x4000000000000000L",
            "    return-wide v0", ".end method");

    /** Runs tryEmit on the class's {@code <clinit>}; returns the reason, or the loaded class's writer. */
    private static Object emit(DexClass cls, ClassFileWriter cw) {
        // The fired flag is static, so it is cleared first to tie the later checks to this call
        // alone.
        ClinitPrecompute.resetFired();
        for (DexField f : cls.fields()) {
            DexFile.Value v = f.staticValue();
            // Maps the dex value by descriptor: J as a long, F from the low 32 bits, D from all 64
            // bits, strings as strings, and any other one-letter primitive as an int, while arrays
            // and object types get no constant.
            Object k = v == null || v.isNull() ? null : switch (f.type()) {   // as the README passes it
                case "J" -> v.asLong();
                case "F" -> Float.intBitsToFloat((int) v.asLong());
                case "D" -> Double.longBitsToDouble(v.asLong());
                case "Ljava/lang/String;" -> v.asString();
                default -> f.type().length() == 1 ? (Object) (int) v.asLong() : null;
            };
            cw.addField(f.accessFlags(), f.name(), f.type(), k);
        }
        // Access 8 is the static flag; the method starts empty so that tryEmit writes into it.
        ClassFileWriter.MethodWriter mw = cw.addMethod(8, "<clinit>", "()V");
        DexMethod clinit = cls.directMethods().stream().filter(m -> m.name().equals("<clinit>")).findFirst().get();
        assertTrue(ClinitPrecompute.candidate(clinit));
        String why = ClinitPrecompute.tryEmit(cls, clinit, cw, mw);
        if (why != null) {
            // A bail-out must leave the writer as emit set it up: the <clinit> added above with no
            // instructions, and no other methods.
            assertEquals("body left empty", 0, cw.node.methods.get(0).instructions.size());
            assertEquals("only <clinit>", 1, cw.node.methods.size());
            assertFalse(ClinitPrecompute.fired());
        }
        return why;
    }

    @Test
    public void precomputedClinitLoadsWithTheStatics() throws Exception {
        DexClass cls = SmaliDex.assemble(TBL).classes().get(0);
        // 0x11 combines the public and final class flags.
        ClassFileWriter cw = new ClassFileWriter(0x11, cls.name(), cls.superclassName());
        assertNull(emit(cls, cw));
        assertTrue(ClinitPrecompute.fired());
        assertNotNull(ClinitPrecompute.lastSummary());
        byte[] bytes = cw.toByteArray();
        // A null parent makes java/lang/Object resolve through the bootstrap loader; the anonymous
        // subclass exposes the protected defineClass.
        Class<?> c = new ClassLoader(null) {
            Class<?> load() { return defineClass("p.Tbl", bytes, 0, bytes.length); }
        }.load();
        assertArrayEquals(new int[]{1, 0, 0x7fffffff}, (int[]) c.getField("A").get(null));
        assertArrayEquals(new String[]{"x", "y"}, (String[]) c.getField("S").get(null));
        assertEquals(0x4000000000000000L, c.getField("K").getLong(null));
        assertEquals("hello", c.getField("N").get(null));
        assertEquals(42, c.getField("ANSWER").getInt(null));
        assertEquals(0x123456789aL, c.getField("BIG").getLong(null));
        assertEquals(0.5f, c.getField("HALF").getFloat(null), 0f);
        assertTrue(c.getField("YES").getBoolean(null));
        assertEquals(20, c.getField("W").getInt(null));
    }

    /**
     * Each row pairs a smali snippet, placed before return-void in Lp/T's initializer, with text
     * that the reason must contain. ":l goto :l" never ends and so exhausts the step budget,
     * calling r() recurses without end and hits the depth limit, reading C meets a class-typed
     * initial value, and the last row builds a 70,000-character string, past the 65535-byte limit.
     */
    private static final String[][] BAIL_CASES = {
            {"new-instance v0, Ljava/lang/Object;", "new-instance is not whitelisted"},
            {"const-string v0, \"x\"\ninvoke-virtual {v0}, Ljava/lang/String;->length()I", "invoke-virtual is not whitelisted"},
            {"invoke-static {}, Lq/X;->m()V", "call to Lq/X;->m()V"},
            {"sget v0, Lq/X;->f:I", "field of another class"},
            {"sget-object v0, Lp/T;->C:Ljava/lang/Class;", "whose initial value is not modelled"},
            {"const/4 v0, 1\nconst/4 v1, 0\ndiv-int v0, v0, v1", "division by zero"},
            {":l\ngoto :l", "step budget"},
            {"invoke-static {}, Lp/T;->r()V", "call depth over 16"},
            {"const-class v0, Lp/T;\nmonitor-enter v0", "returns holding a monitor"},
            {"const-class v0, Ljava/lang/String;", "const-class of another type"},
            {"const-class v0, Lp/T;\nsput-object v0, Lp/T;->O:Ljava/lang/Object;", "class object escapes"},
            {"const/4 v0, -1\nnew-array v0, v0, [I", "negative array size"},
            {"const/4 v0, 1\nnew-array v0, v0, [I\nconst/4 v1, 1\naget v1, v0, v1", "array index out of bounds"},
            {"const/4 v0, 2\nsput-boolean v0, Lp/T;->Z:Z", "boolean store of 2"},
            {"const/4 v0, 1\nnew-array v0, v0, [I\ncheck-cast v0, Ljava/lang/Object;", "check-cast to a non-array type"},
            {"const-string v0, \"" + "x".repeat(70000) + "\"\nsput-object v0, Lp/T;->O:Ljava/lang/Object;",
                    "a string constant over 65535 bytes"},
    };

    @Test
    public void eachBailOutReturnsItsReasonAndLeavesTheBodyEmpty() throws Exception {
        for (String[] c : BAIL_CASES) {
            // The class declares Z for the boolean store, O as the escape target, C with a
            // class-typed initial value, and r() calling itself.
            DexClass cls = SmaliDex.assemble(String.join("\n", ".class public Lp/T;", ".super Ljava/lang/Object;",
                    ".field static Z:Z", ".field static O:Ljava/lang/Object;",
                    ".field static C:Ljava/lang/Class; = Ljava/lang/String;",
                    ".method static constructor <clinit>()V", ".registers 4", c[0], "return-void", ".end method",
                    ".method static r()V", ".registers 0", "invoke-static {}, Lp/T;->r()V", "return-void",
                    ".end method")).classes().get(0);
            String why = (String) emit(cls, new ClassFileWriter(1, cls.name(), cls.superclassName()));
            // When a row fails, the message shows the expected text next to the actual reason.
            assertTrue(c[1] + " <- " + why, why != null && why.contains(c[1]));
        }
    }

    @Test
    public void fieldAssignmentsOver64KbBailWithoutFiring() throws Exception {
        StringBuilder s = new StringBuilder(".class public Lp/Big;\n.super Ljava/lang/Object;\n");
        // 1000 does not fit bipush's -128..127 range, so each store takes a 3-byte sipush plus a
        // 3-byte putstatic.
        int n = 11000;   // 11,000 x (sipush + putstatic) = 66,000 bytes
        for (int i = 0; i < n; i++) s.append(".field static f").append(i).append(":I\n");
        s.append(".method static constructor <clinit>()V\n.registers 1\nconst/16 v0, 1000\n");
        for (int i = 0; i < n; i++) s.append("sput v0, Lp/Big;->f").append(i).append(":I\n");
        DexClass cls = SmaliDex.assemble(s.append("return-void\n.end method\n").toString()).classes().get(0);
        // Equality rather than containment pins the exact reason for this size bail-out.
        assertEquals("the field assignments alone exceed 64 KB",
                emit(cls, new ClassFileWriter(1, cls.name(), cls.superclassName())));
    }
}
