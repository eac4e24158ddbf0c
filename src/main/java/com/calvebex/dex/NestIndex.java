package com.calvebex.dex;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * An index of how a dex's classes enclose one another, used to plan class-file {@code NestHost} /
 * {@code NestMembers} entries ({@link NestPlan}).
 *
 * <p>The enclosing class is taken from a {@code dalvik/annotation/EnclosingClass} or {@code EnclosingMethod}
 * annotation. When neither is present, it is inferred structurally: a class whose superclass is in the
 * <em>same package</em> and declares only <em>private</em> constructors is taken to be enclosed by that superclass.
 * All of that enclosing information is reduced to a name→enclosing map, built once per dex, that answers two
 * questions: which classes does a class enclose ({@link #enclosedClasses}), and what is a class's direct enclosing
 * class ({@link #enclosingOf}).
 */
final class NestIndex {

    /** The empty index — no enclosing information. */
    static final NestIndex NONE = new NestIndex(Map.of(), Map.of());

    private final Map<String, DexClass> byName;
    private final Map<String, List<DexClass>> enclosedBy;

    private NestIndex(Map<String, DexClass> byName, Map<String, List<DexClass>> enclosedBy) {
        this.byName = byName;
        this.enclosedBy = enclosedBy;
    }

    /** Builds the index over one dex's classes (already keyed by internal name). */
    static NestIndex of(Map<String, DexClass> classesByName) {
        // A null or empty map gets the shared NONE, whose maps are immutable.
        if (classesByName == null || classesByName.isEmpty()) {
            return NONE;
        }
        Map<String, List<DexClass>> enclosedBy = new HashMap<>();
        for (DexClass dc : classesByName.values()) {
            // Each class is filed under at most one outer name. That name may be absent from
            // classesByName when an annotation names a class outside this dex.
            String outer = enclosingOf(dc, classesByName);
            if (outer != null) {
                enclosedBy.computeIfAbsent(outer, k -> new ArrayList<>()).add(dc);
            }
        }
        return new NestIndex(classesByName, enclosedBy);
    }

    /** The classes directly enclosed by {@code outerInternal}. */
    List<DexClass> enclosedClasses(String outerInternal) {
        List<DexClass> kids = enclosedBy.get(outerInternal);
        // For a present key this is the index's own list, so callers copy it before changing it.
        // An absent key gives an immutable empty list.
        return kids == null ? List.of() : kids;
    }

    /** The class with the given internal name in this dex, or {@code null}. */
    DexClass classByName(String internal) {
        return byName.get(internal);
    }

    /** The class's direct enclosing class's internal name — annotation-recorded, or inferred — or {@code null}. */
    String enclosingOf(DexClass dc) {
        return enclosingOf(dc, byName);
    }

    // ---- inference -------------------------------------------------------------------------------------------

    /** Annotation-recorded enclosing class, else an inferred enclosing class, else {@code null}. */
    private static String enclosingOf(DexClass dc, Map<String, DexClass> byName) {
        String annotated = NestPlan.enclosingOf(dc);
        // An annotation always wins over inference, even when the superclass would also qualify.
        return annotated != null ? annotated : inferredEnclosing(dc, byName);
    }

    /** Infers the superclass as the enclosing class when it is in the same package and has at least one
     * constructor, all of them private (so only a class nested in it can extend it). */
    private static String inferredEnclosing(DexClass dc, Map<String, DexClass> byName) {
        String superName = dc.superclassName();
        if (superName == null || !samePackage(dc.name(), superName)) {
            return null;
        }
        DexClass superClass = byName.get(superName);
        if (superClass == null) {
            return null;
        }
        boolean hasCtor = false;
        // In dex, constructors are direct methods, so only these are scanned.
        for (DexMethod m : superClass.directMethods()) {
            if (!"<init>".equals(m.name())) {
                continue;
            }
            if ((m.accessFlags() & 0x0002) == 0) {
                return null; // a non-private (ACC_PRIVATE unset) constructor: anyone in the package may extend it
            }
            hasCtor = true;
        }
        // A superclass with no constructors in this dex is not taken as the enclosing class.
        return hasCtor ? superName : null;
    }

    /** Same internal package (the prefix before the last {@code /}; the default package has none). */
    private static boolean samePackage(String a, String b) {
        int i = a.lastIndexOf('/');
        // The slash indexes must be equal so both prefixes have the same length. For example,
        // "a/b/C" and "a/b/D" share "a/b"; "a/C" and "b/D" differ; "C" and "D" are both in the
        // default package.
        return i == b.lastIndexOf('/') && (i < 0 || a.regionMatches(0, b, 0, i));
    }

}
