/*
 * Once per activity instance, and only when CALVEBEX_AUTOREFRESH is exactly "1", posts a task to
 * the main thread that runs two seconds later. The task walks the activity's decor view tree
 * depth-first and collects every view whose class name ends in SwipeRefreshLayout. For each one it
 * turns the progress indicator on and calls the registered listener's onRefresh through
 * reflection. The set of scheduled activities is the only state kept across calls, and any failure
 * is logged rather than thrown.
 */
package com.calvebex.loader;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;

/** Walk an activity's view tree and fire onRefresh on any SwipeRefreshLayout. */
public final class AutoRefresh {
    private static final String TAG = "Mac.apk.AutoRefresh";
    private static final long DELAY_MS = 2000L;

    /**
     * Keys are identity hash codes, so no Activity reference is kept; entries are never removed,
     * so a hash seen once is never scheduled again.
     */
    private static final java.util.Set<Integer> alreadyRefreshed =
            java.util.concurrent.ConcurrentHashMap.newKeySet();

    private AutoRefresh() {}

    /** Schedule the auto-refresh for this activity. Idempotent: the same activity
     *  instance is only scheduled once. Gated by CALVEBEX_AUTOREFRESH=1. */
    public static void scheduleForActivity(final Activity act) {
        if (act == null) return;
        if (!"1".equals(System.getenv("CALVEBEX_AUTOREFRESH"))) return;
        int h = System.identityHashCode(act);
        // add returns false when the hash is already present, which makes a repeat call a no-op;
        // the mark is set before posting, so it stays even if the later trigger throws.
        if (!alreadyRefreshed.add(h)) return;

        Handler h2 = new Handler(Looper.getMainLooper());
        // Posting to the main looper runs the walk on the UI thread whatever thread called in, and
        // the catch keeps any throwable from escaping into the looper.
        h2.postDelayed(() -> {
            try {
                walkAndTrigger(act);
            } catch (Throwable t) {
                NativeLog.w(TAG, "auto-refresh trigger threw: " + t);
            }
        }, DELAY_MS);
    }

    private static void walkAndTrigger(Activity act) {
        // getWindow().getDecorView() is the topmost view of the activity.
        Window w = act.getWindow();
        if (w == null) return;
        View root = w.getDecorView();
        if (root == null) return;

        List<View> hits = new ArrayList<>();
        collectSwipeRefreshLayouts(root, hits, new IdentityHashMap<>());
        if (hits.isEmpty()) {
            NativeLog.i(TAG, "no SwipeRefreshLayout found in tree; nothing to refresh");
            return;
        }
        NativeLog.i(TAG, "found " + hits.size() + " SwipeRefreshLayout instance(s)");
        for (View v : hits) {
            triggerOnRefresh(v);
        }
    }

    private static void collectSwipeRefreshLayouts(View v, List<View> out,
                                                   IdentityHashMap<View, Boolean> seen) {
        if (v == null) return;
        // IdentityHashMap compares by reference, and a non-null previous value means this exact
        // view was already visited.
        if (seen.put(v, Boolean.TRUE) != null) return;
        String cls = v.getClass().getName();
        // Match by class-name suffix, so a SwipeRefreshLayout in any package is found.
        if (cls.endsWith(".SwipeRefreshLayout") || cls.endsWith("$SwipeRefreshLayout")) {
            out.add(v);
        }
        // Children are visited in index order, so nested layouts are found too and hits keeps
        // depth-first order.
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            int n = g.getChildCount();
            for (int i = 0; i < n; i++) {
                collectSwipeRefreshLayouts(g.getChildAt(i), out, seen);
            }
        }
    }

    private static void triggerOnRefresh(View v) {
        String cls = v.getClass().getName();
        // Step 1: setRefreshing(true) so the progress indicator shows.
        try {
            Class<?> c = v.getClass();
            java.lang.reflect.Method m = c.getMethod("setRefreshing", boolean.class);
            m.invoke(v, true);
        } catch (Throwable t) {
            NativeLog.w(TAG, "setRefreshing(true) on " + cls + " threw: " + t);
        }
        // Step 2: read the `mListener` field reflectively and call its onRefresh().
        try {
            Field f = findField(v.getClass(), "mListener");
            if (f == null) {
                NativeLog.w(TAG, "no mListener field on " + cls + "; skipping onRefresh");
                // Turns off the indicator shown in step 1, since no listener will run to finish
                // the refresh.
                v.getClass().getMethod("setRefreshing", boolean.class).invoke(v, false);
                return;
            }
            f.setAccessible(true);
            Object listener = f.get(v);
            if (listener == null) {
                NativeLog.i(TAG, cls + " has no OnRefreshListener registered; skipping");
                v.getClass().getMethod("setRefreshing", boolean.class).invoke(v, false);
                return;
            }
            // getMethod finds only public methods; setAccessible lets the call succeed when the
            // listener's class itself is not public.
            java.lang.reflect.Method onRefresh = listener.getClass().getMethod("onRefresh");
            onRefresh.setAccessible(true);
            onRefresh.invoke(listener);
            NativeLog.i(TAG, "triggered onRefresh on " + cls + " (listener=" + listener.getClass().getName() + ")");
        } catch (Throwable t) {
            NativeLog.w(TAG, "triggerOnRefresh on " + cls + " threw: " + t);
        }
    }

    private static Field findField(Class<?> c, String name) {
        Class<?> cur = c;
        // getDeclaredField sees only fields declared on that exact class, so the loop climbs
        // superclasses and stops before Object, returning null when none declares the name.
        while (cur != null && cur != Object.class) {
            try {
                return cur.getDeclaredField(name);
            } catch (NoSuchFieldException e) {
                cur = cur.getSuperclass();
            }
        }
        return null;
    }
}
