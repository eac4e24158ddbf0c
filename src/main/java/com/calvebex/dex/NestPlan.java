package com.calvebex.dex;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Plans the JVM class-file nest attributes ({@code NestMembers} / {@code NestHost}, JDK 11 nest-based access
 * control) for a dex class from a {@link NestIndex}, reconstructed from the {@code EnclosingClass} /
 * {@code EnclosingMethod} annotations and inferred enclosing classes.
 *
 * <p>A class with an enclosing chain sets {@code NestHost} to the outermost class of that chain. A class without
 * one lists every class it (transitively) encloses as {@code NestMembers}. {@code NestHost} and
 * {@code NestMembers} are mutually exclusive in one class file.
 */
public final class NestPlan {

    /** Bound on enclosing-chain hops; a cycle is caught by the seen-set anyway. */
    private static final int MAX_DEPTH = 64;

    private NestPlan() {
    }

    /** Adds {@code NestMembers} for an outer class, or {@code NestHost} for a nested one, when the dex describes it. */
    public static void apply(ClassFileWriter writer, DexClass dc, NestIndex nestIndex) {
        // The host check comes first because the two attributes are exclusive: a nested class that
        // also encloses others gets only NestHost.
        String host = outermostEnclosing(dc, nestIndex);
        if (host != null) {
            writer.setNestHost(host);
            return;
        }
        List<String> members = transitivelyEnclosed(dc, nestIndex);
        if (!members.isEmpty()) {
            writer.setNestMembers(members);
        }
    }

    /** The outermost top-level class this one is nested in, or {@code null} if not nested (or its chain is malformed). */
    static String outermostEnclosing(DexClass dc, NestIndex nestIndex) {
        String cur = nestIndex.enclosingOf(dc);
        if (cur == null) {
            return null;
        }
        Set<String> seen = new LinkedHashSet<>();
        // Seeding with the class's own name catches a chain that leads back to it.
        seen.add(dc.name());
        for (int depth = 0; depth < MAX_DEPTH; depth++) {
            if (!seen.add(cur)) {
                return null; // enclosing cycle — drop the attribute rather than emit a bogus chain
            }
            DexClass def = nestIndex.classByName(cur);
            if (def == null) {
                return cur;  // enclosing class not in this dex — it is the host; point NestHost at it
            }
            String next = nestIndex.enclosingOf(def);
            if (next == null) {
                return cur;  // cur has no recorded enclosing: the top-level host
            }
            cur = next;
        }
        // A chain longer than MAX_DEPTH hops gets no NestHost at all.
        return null;
    }

    /** Every class transitively enclosed in {@code outer} (its members ∪ their members …), level by level. */
    static List<String> transitivelyEnclosed(DexClass outer, NestIndex nestIndex) {
        List<String> out = new ArrayList<>();
        Set<String> seen = new LinkedHashSet<>();
        seen.add(outer.name()); // guard a self-reference cycle
        // This is a copy because frontier is replaced each level, and enclosedClasses returns the
        // index's own list.
        List<DexClass> frontier = new ArrayList<>(nestIndex.enclosedClasses(outer.name()));
        for (int depth = 0; depth < MAX_DEPTH && !frontier.isEmpty(); depth++) {
            List<DexClass> next = new ArrayList<>();
            for (DexClass member : frontier) {
                // Repeats and cycles are skipped. The order is breadth-first: if A encloses B and
                // C, and B encloses D, the result is [B, C, D].
                if (seen.add(member.name())) {
                    out.add(member.name());
                    next.addAll(nestIndex.enclosedClasses(member.name()));
                }
            }
            frontier = next;
        }
        return out;
    }

    // ---- the enclosing annotations ---------------------------------------------------------------------------

    /** dalvik/annotation/EnclosingClass — a member class whose {@code value} names the enclosing class. */
    static final String A_ENCLOSING_CLASS = "Ldalvik/annotation/EnclosingClass;";
    /** dalvik/annotation/EnclosingMethod — an anonymous-in-method class whose {@code value} names the enclosing method. */
    static final String A_ENCLOSING_METHOD = "Ldalvik/annotation/EnclosingMethod;";

    /** The internal name of the class's direct enclosing class from its system annotations, or {@code null}. */
    static String enclosingOf(DexClass dc) {
        // The first usable enclosing annotation in iteration order decides the result.
        for (DexFile.Annotation annotation : dc.annotations()) {
            // visibility 2: system annotation
            if (annotation.visibility() == 2 && annotation.type() != null) {
                if (A_ENCLOSING_CLASS.equals(annotation.type())) {
                    DexFile.Value value = annotation.element("value");
                    String descriptor = value == null ? null : value.asTypeDescriptor();
                    if (descriptor != null) {
                        return DexFile.internalName(descriptor);
                    }
                    // An EnclosingClass without a type value does not end the search; a later
                    // EnclosingMethod can still supply the class.
                    continue;
                }
                if (A_ENCLOSING_METHOD.equals(annotation.type())) {
                    DexFile.Value value = annotation.element("value");
                    DexFile.MethodRef method = value == null ? null : value.asMethod();
                    if (method != null) {
                        // An anonymous class's enclosing class is the class that declares its
                        // enclosing method.
                        return method.declaringClassName();
                    }
                }
            }
        }
        return null;
    }
}
