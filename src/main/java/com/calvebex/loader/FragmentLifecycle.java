package com.calvebex.loader;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Drives the FragmentManagers reachable from an Activity: executes their pending
 * transactions and logs each fragment's state, recursing into child managers.
 *
 * <p>Deliberately all-reflective: the FragmentManager is a {@code androidx.fragment.app.*}
 * type from the APP's own classloader, which this file must never name.
 */
public final class FragmentLifecycle {
    private static final String TAG = "Mac.apk.FragmentLifecycle";

    private FragmentLifecycle() {}

    /** Drive every FragmentManager reachable from {@code activity}, top-down. */
    public static void driveToResumed(Activity activity) {
        if (activity == null) return;
        List<Object> managers = new ArrayList<>();
        // The host manager is added first, so it is driven first. The same object returned again
        // by the accessors below is not added twice.
        addIfFragmentManager(managers, getHostFragmentManager(activity));
        addIfFragmentManager(managers, callNoArg(activity, "getSupportFragmentManager"));
        addIfFragmentManager(managers, callNoArg(activity, "getFragmentManager"));
        // Fall back to a field scan when no accessor yielded a manager.
        if (managers.isEmpty()) addIfFragmentManager(managers, scanForFragmentManager(activity));
        if (managers.isEmpty()) return;
        // Identity, not equals, marks a manager as visited. One map is shared across all roots, so
        // a manager reachable from two roots, or as its own descendant, is driven once.
        IdentityHashMap<Object, Boolean> seen = new IdentityHashMap<>();
        // This is an array so the recursive drive calls can update counts the caller reads: index
        // 0 counts managers, index 1 counts fragments.
        int[] count = {0, 0};   // managers driven, fragments driven
        for (Object fm : managers) drive(fm, seen, count, 0);
        if (count[0] > 0)
            NativeLog.i(TAG, "drove " + count[0] + " FragmentManager(s), " + count[1]
                + " fragment(s) to the host state");
    }

    /** The FragmentManager that owns the activity's content. Prefers a manager whose class
     * comes from the APP's classloader; falls back to the framework manager, and finally to
     * whatever the field scan found. */
    public static Object getHostFragmentManager(Activity activity) {
        if (activity == null) return null;
        ClassLoader app = activity.getClass().getClassLoader();

        // 1. The conventional accessor.
        Object m = callNoArg(activity, "getSupportFragmentManager");
        // The class-loader check rejects a manager whose class was loaded elsewhere, such as the
        // framework's, which is left for step 4.
        if (isAppFragmentManager(m, app)) return m;

        // 2. Field scan by behavior.
        Object scanned = scanForFragmentManager(activity);
        if (isAppFragmentManager(scanned, app)) return scanned;

        // 3. Any zero-arg method returning the FragmentManager type taken from
        // FragmentContainerView's constructor, for when the accessor name was renamed.
        m = viaFragmentContainers(activity, app);
        if (m != null) return m;

        // 4. The framework manager.
        m = callNoArg(activity, "getFragmentManager");
        if (m != null && looksLikeFragmentManager(m.getClass())) return m;

        // 5. Whatever the field scan found, possibly null.
        return scanned;
    }

    private static final Map<ClassLoader, Class<?>> sFragmentManagerClassCache = new WeakHashMap<>();

    private static Object viaFragmentContainers(Activity activity, ClassLoader app) {
        Class<?> managerClass = findFragmentManagerReturnType(app);
        if (managerClass == null) return null;
        Object m = callMethodReturning(activity, managerClass);
        // Only a manager whose class comes from the app loader is accepted.
        if (m != null && m.getClass().getClassLoader() == app) {
            NativeLog.i(TAG, "getSupportFragmentManager found BY RETURN TYPE ("
                + managerClass.getName() + ") -- R8 renamed the accessor and no field held it directly");
            return m;
        }
        return null;
    }

    /** The FragmentManager class from the APP classloader, taken from the third parameter of
     * {@code androidx.fragment.app.FragmentContainerView}'s (Context, AttributeSet, manager)
     * constructor; cached per classloader, {@code null} if not found. */
    private static Class<?> findFragmentManagerReturnType(ClassLoader app) {
        if (app == null) return null;
        synchronized (sFragmentManagerClassCache) {
            // containsKey separates a cached null, meaning a lookup that already failed, from a
            // loader not yet looked up, so a failed lookup is not repeated. The lock is not held
            // during the lookup, so two threads may both search and then store the same result.
            if (sFragmentManagerClassCache.containsKey(app)) return sFragmentManagerClassCache.get(app);
        }
        Class<?> found = null;
        try {
            // initialize=false loads the class without running its static initializers.
            Class<?> fcv = Class.forName("androidx.fragment.app.FragmentContainerView", false, app);
            // getConstructors returns only public constructors.
            for (Constructor<?> ctor : fcv.getConstructors()) {
                Class<?>[] params = ctor.getParameterTypes();
                // Excluding primitives and String keeps other three-argument constructors, such as
                // one ending in an int style attribute, from being taken for the manager type.
                if (params.length == 3
                        && Context.class.isAssignableFrom(params[0])
                        && AttributeSet.class.isAssignableFrom(params[1])
                        && !params[2].isPrimitive() && params[2] != String.class) {
                    found = params[2]; break;   // (Context, AttributeSet, FragmentManager)
                }
            }
        } catch (Throwable t) { /* not an androidx app, or class missing */ }
        synchronized (sFragmentManagerClassCache) { sFragmentManagerClassCache.put(app, found); }
        return found;
    }

    /** the first non-null result of a zero-arg instance method whose return type is assignable
     * to {@code wantedType} (accessibility forced), walking the superclass chain; {@code null}
     * if none. */
    private static Object callMethodReturning(Object host, Class<?> wantedType) {
        if (host == null || wantedType == null) return null;
        for (Class<?> c = host.getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
            Method[] methods;
            try { methods = c.getDeclaredMethods(); } catch (Throwable t) { continue; }
            for (Method m : methods) {
                if (m.getParameterCount() != 0 || Modifier.isStatic(m.getModifiers())) continue;
                Class<?> returns = m.getReturnType();
                if (returns.isPrimitive() || returns == void.class) continue;
                if (!wantedType.isAssignableFrom(returns)) continue;
                // Every matching method is invoked, so one with side effects runs too. An
                // exception or a null result moves on to the next method.
                try {
                    m.setAccessible(true);
                    Object got = m.invoke(host);
                    if (got != null) return got;
                } catch (Throwable t) { /* keep looking */ }
            }
        }
        return null;
    }

    /** true iff {@code fm}'s class is from the app classloader AND looks like a FragmentManager. */
    private static boolean isAppFragmentManager(Object fm, ClassLoader app) {
        if (fm == null) return false;
        // Either test suffices, but the class must come from exactly the given loader.
        return (looksLikeFragmentManagerByType(fm.getClass())
            || looksLikeFragmentManager(fm.getClass()))
            && fm.getClass().getClassLoader() == app;
    }

    /** Recurse {@code fm} (and its child managers) pre-order, executing pending transactions
     * and logging the state of the first fragments seen. */
    private static void drive(Object fm, IdentityHashMap<Object, Boolean> seen, int[] count,
                              int depth) {
        // seen.put returns the prior value, so a manager already visited stops here. With the
        // depth limit, recursion covers at most nine levels, depths 0 through 8.
        if (fm == null || depth > 8 || seen.put(fm, Boolean.TRUE) != null) return;
        count[0]++;

        // 1. commit every pending transaction.
        try { callNoArg(fm, "executePendingTransactions"); } catch (Throwable t) { }

        Object fragments = callNoArg(fm, "getFragments");
        if (!(fragments instanceof List)) {
            // getFragments() is gone (obfuscated); look for a field object that still has it.
            fragments = fragmentsViaStore(fm);
        }
        if (!(fragments instanceof List)) return;
        for (Object f : (List<?>) fragments) {
            if (f == null) continue;
            // Every non-null fragment is counted and its child manager driven. A fragment with no
            // child manager yields null, which drive ignores.
            count[1]++;
            // Does this fragment have a view, and is it resumed?
            if (count[1] <= 12) {
                Object v = callNoArg(f, "getView");
                Object resumed = callNoArg(f, "isResumed");
                NativeLog.i(TAG, "fragment " + f.getClass().getName()
                    + " view=" + (v != null) + " resumed=" + resumed);
            }
            // 2. recurse into the fragment's child FragmentManager.
            drive(callNoArg(f, "getChildFragmentManager"), seen, count, depth + 1);
        }
    }

    /** The fragment list of a manager that has no {@code getFragments()}: the result of
     * {@code getFragments()} on the first non-static field value (walking the class hierarchy,
     * accessibility forced) that has one and returns a List; {@code null} if none. */
    private static Object fragmentsViaStore(Object fm) {
        for (Class<?> c = fm.getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
            Field[] fields;
            try { fields = c.getDeclaredFields(); } catch (Throwable t) { continue; }
            for (Field f : fields) {
                if (f.getType().isPrimitive() || Modifier.isStatic(f.getModifiers())) continue;
                Object v;
                try { f.setAccessible(true); v = f.get(fm); } catch (Throwable t) { continue; }
                // A field pointing back at the manager itself is skipped.
                if (v == null || v == fm) continue;
                Object list = callNoArg(v, "getFragments");
                if (!(list instanceof List)) continue;
                NativeLog.i(TAG, "fragments found via STORE " + v.getClass().getName()
                    + " (manager " + fm.getClass().getName()
                    + " has no getFragments() -- R8)");
                return list;
            }
        }
        return null;
    }

    private static void addIfFragmentManager(List<Object> out, Object candidate) {
        // contains compares with equals, so a candidate already present is not added twice.
        if (candidate == null || out.contains(candidate)) return;
        // Duck-typed: the manager may come from a different classloader than this code.
        if (looksLikeFragmentManager(candidate.getClass())) out.add(candidate);
    }

    /** True when the class hierarchy declares a zero-arg {@code executePendingTransactions()}
     * or {@code getFragments()}. */
    private static boolean looksLikeFragmentManager(Class<?> c) {
        return findNoArg(c, "executePendingTransactions") != null
            || findNoArg(c, "getFragments") != null;
    }

    private static boolean isFragmentTransactionType(Class<?> type) {
        if (type == null || type.isPrimitive()) return false;
        String n = type.getName();
        // This matches by name suffix, so any package or class loader qualifies, for example
        // androidx.fragment.app.FragmentTransaction or a nested $FragmentTransaction class.
        return n.endsWith(".FragmentTransaction") || n.endsWith("$FragmentTransaction")
            || n.endsWith(".BackStackRecord");
    }

    /** True when any declared method in the class hierarchy takes or returns a
     * FragmentTransaction/BackStackRecord type. It never invokes candidate code. */
    private static boolean looksLikeFragmentManagerByType(Class<?> c) {
        for (Class<?> k = c; k != null && k != Object.class; k = k.getSuperclass()) {
            Method[] methods; try { methods = k.getDeclaredMethods(); } catch (Throwable t) { continue; }
            for (Method m : methods) {
                if (isFragmentTransactionType(m.getReturnType())) return true;
                for (Class<?> p : m.getParameterTypes()) if (isFragmentTransactionType(p)) return true;
            }
        }
        return false;
    }

    /** The first field value that looks like a FragmentManager: first by its transaction
     * types, then by its method names. */
    private static Object scanForFragmentManager(Object activity) {
        // The type-based pass covers every field before the name-based pass, so a type match
        // declared later wins over a name match declared earlier.
        Object support = scanFields(activity, true);
        if (support != null) return support;
        return scanFields(activity, false);
    }

    private static Object scanFields(Object activity, boolean supportOrder) {
        for (Class<?> c = activity.getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
            Field[] fields;
            try { fields = c.getDeclaredFields(); } catch (Throwable t) { continue; }
            for (Field f : fields) {
                if (f.getType().isPrimitive() || Modifier.isStatic(f.getModifiers())) continue;
                try {
                    f.setAccessible(true);
                    Object v = f.get(activity);
                    if (v == null) continue;
                    boolean ok = supportOrder
                        ? looksLikeFragmentManagerByType(v.getClass())
                        : looksLikeFragmentManager(v.getClass());
                    if (ok) return v;
                } catch (Throwable t) { /* keep looking */ }
            }
        }
        return null;
    }

    private static Object callNoArg(Object target, String method) {
        if (target == null) return null;
        Method m = findNoArg(target.getClass(), method);
        if (m == null) return null;
        // A failed call and a null return both give null, so callers cannot tell them apart.
        try { return m.invoke(target); } catch (Throwable t) { return null; }
    }

    /** the named zero-arg method, accessibility FORCED, walking the superclass chain.
     * {@code Class.getMethod} misses non-public methods declared on a superclass,
     * so we use {@code getDeclaredMethod} + an explicit {@code setAccessible(true)} instead. */
    private static Method findNoArg(Class<?> type, String name) {
        for (Class<?> c = type; c != null && c != Object.class; c = c.getSuperclass()) {
            try {
                // getDeclaredMethod with no parameter types finds only the zero-arg method, and a
                // subclass declaration is found before a superclass one. Any failure other than
                // absence ends the search with null instead of trying superclasses.
                Method m = c.getDeclaredMethod(name);
                m.setAccessible(true);
                return m;
            } catch (NoSuchMethodException missing) { /* keep looking up the chain */ }
            catch (Throwable t) { return null; }
        }
        return null;
    }
}
