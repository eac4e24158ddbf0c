/*
 * Paints a text placeholder over Compose host views and runs reflective diagnostics over Compose
 * and view object graphs. paint walks the view tree and stops at each Compose host. It finds the
 * inner AndroidComposeView, collects text strings from its LayoutNode tree by reading fields
 * reflectively, then draws a filled rectangle, wrapped text and a cross mark. The other public
 * entry points (calvebexDiagnoseTree, probeBottomSheetState, forceRemeasureHosts,
 * probeNavstackHost) are each gated by environment values read once at class load, and all share
 * the reflective helpers readField, invokeNoArg, layoutNodeChildren and extractContent. Static
 * counters and one-shot flags persist across calls to limit how often each dump runs, and most
 * steps catch every Throwable and log it instead of propagating.
 */
package com.calvebex.loader;

import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewRootImpl;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.atomic.AtomicInteger;

/** Walks the view hierarchy and paints a text placeholder over Compose hosts whose
 *  harvested text is non-empty; also hosts the reflective Compose diagnostic probes. */
public final class ComposeViewFallback {

    /**
     * Only static members are used; the private constructor keeps the class from being
     * instantiated.
     */
    private ComposeViewFallback() {}

    /** Set once the walker has logged its first failure. */
    private static volatile boolean traced = false;
    private static final String TAG = "Mac.apk.ComposeFallback";

    // Environment switches, read once.
    // CALVEBEX_COMPOSE_FALLBACK=0 disables the walker entirely.
    private static final boolean DISABLED = "0".equals(System.getenv("CALVEBEX_COMPOSE_FALLBACK"));
    /**
     * TRACE needs exactly "1", while CALVEBEX_TRACE_COMPOSE_INSERT below is on whenever the variable
     * is set at all.
     */
    private static final boolean TRACE = "1".equals(
            System.getenv("CALVEBEX_TRACE_COMPOSE_FALLBACK"));
    public static final boolean CALVEBEX_TRACE_COMPOSE_INSERT = System.getenv("CALVEBEX_TRACE_COMPOSE_INSERT") != null;

    /** CALVEBEX_NAVSTACK_FORCE=1: the diagnostic probes force reachable Boolean states to TRUE.
     *  Recursion is bounded (depth 5, <=40 list elements, identity dedup). Off by default. */
    private static final boolean NAVSTACK_FORCE =
            "1".equals(System.getenv("CALVEBEX_NAVSTACK_FORCE"));

    /**
     * Draws placeholders for composeView and every Compose host below it onto canvas. Any failure
     * during the walk ends the drawing for this call without reaching the caller.
     */
    public static void paint(View composeView, Canvas canvas) {
        if (DISABLED) return;
        if (composeView == null || canvas == null) return;
        try {
            // The starting offsets are the negated left and top of composeView, so its own
            // position cancels out and drawing happens in its local coordinates. Example: with
            // left = 10 and top = 20, paintRec computes x = -10 + 10 = 0 and y = -20 + 20 = 0 for
            // the view itself, and each child's x is then its own getLeft() from that origin.
            paintRec(composeView, canvas, new IdentityHashMap<View, Boolean>(),
                    -composeView.getLeft(), -composeView.getTop());
        } catch (Throwable t) {
            // Only the first failure per process is logged; after that traced stays true and later
            // failures are silent.
            if (!traced) { traced = true; NativeLog.w(TAG, "fallback walker threw: " + t); }
        }
    }

    /** Accumulate {@code parent -> child} offsets along {@code (offX, offY)}; stop
     *  descent at Compose hosts. */
    private static void paintRec(View v, Canvas canvas,
                                  IdentityHashMap<View, Boolean> visited,
                                  int offX, int offY) {
        if (v == null) return;
        // IdentityHashMap.put returns the previous mapping, so a non-null result means this exact
        // view instance was already visited; repeated or cyclic entries stop here without relying
        // on equals.
        if (visited.put(v, Boolean.TRUE) != null) return;
        // x and y are this view's top-left corner in the starting view's coordinates, built by
        // summing getLeft and getTop down the path; scroll offsets and transforms are not applied.
        int x = offX + v.getLeft();
        int y = offY + v.getTop();
        String cls;
        try { cls = v.getClass().getName(); } catch (Throwable t) { return; }
        // Host detection uses the class-name suffix only. The first two tests need the preceding
        // dot, so a name such as FooComposeView fails them, while the third accepts any name
        // ending in AndroidComposeView. A matching view is painted in place of walking its
        // children.
        if (cls.endsWith(".ComposeView") || cls.endsWith(".AbstractComposeView")
                || cls.endsWith("AndroidComposeView")) {
            tryPaintComposeFallback(v, canvas, x, y);
            return; // never descend into a native Compose host
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            int n = g.getChildCount();
            // Children receive this view's absolute x and y as their offset, so each child adds
            // only its own getLeft and getTop.
            for (int i = 0; i < n; i++) paintRec(g.getChildAt(i), canvas, visited, x, y);
        }
    }

    /**
     * Paints one host at (x, y). The text harvest runs first, and nothing is drawn when it yields
     * no strings, so hosts without text, without an inner AndroidComposeView or without a readable
     * root are left untouched. When text exists, the whole host rectangle is filled, wrapped text
     * is drawn from the top-left, and a cross is drawn in a strip reserved at the right edge.
     */
    private static void tryPaintComposeFallback(View composeView, Canvas canvas, int x, int y) {
        int w = composeView.getRight() - composeView.getLeft();
        int h = composeView.getBottom() - composeView.getTop();
        // Width and height come from the layout bounds; a host not yet laid out (0x0) or with
        // inverted bounds is skipped before any reflective work.
        if (w <= 0 || h <= 0) return;
        // The host may itself be an AndroidComposeView or may wrap one among its descendants; the
        // first one in pre-order is used.
        View hostAcv = locateAndroidComposeView(composeView);
        if (hostAcv == null) return;
        // invokeNoArg searches declared methods up the class chain, including non-public ones; a
        // missing method, a failing call and a null result all end the paint here.
        Object rootNode = invokeNoArg(hostAcv, "getRoot");
        if (rootNode == null) return;
        ArrayList<String> acc = new ArrayList<String>();
        // A fresh identity map is used for each paint and is shared by layout nodes and modifier
        // nodes during the harvest, so an object reached twice contributes its text only once.
        try { harvestText(rootNode, acc, new IdentityHashMap<Object, Boolean>(), 0); }
        catch (Throwable t) {
            if (TRACE) NativeLog.w(TAG, "harvest threw: " + t);
            return;
        }
        if (acc.isEmpty()) return; // no text to show

        // Trace-only log. A first string longer than 60 characters is cut to 57 characters plus
        // "...", so the excerpt never exceeds 60 characters.
        if (TRACE) NativeLog.i(TAG, "ComposeView "
                + composeView.getClass().getSimpleName() + "@"
                + Integer.toHexString(System.identityHashCode(composeView))
                + " bounds=" + w + "x" + h + " harvested "
                + acc.size() + " text(s); first='"
                + (acc.get(0).length() > 60 ? acc.get(0).substring(0, 57) + "..." : acc.get(0))
                + "'");

        // Background and text colors come from MacApkFramework.calvebexThemeColor by attribute
        // name, and a literal fallback is passed with each.
        int bgColor = android.app.MacApkFramework.calvebexThemeColor("colorErrorContainer", 0xFFFFDAD6);
        // The mask drops alpha. If the returned color's RGB equals the fixed value on this line,
        // whatever its alpha, the background switches to the same literal used as the fallback
        // above.
        if ((bgColor & 0x00FFFFFF) == 0x00FFFBFE) bgColor = 0xFFFFDAD6;
        int fgColor = android.app.MacApkFramework.calvebexThemeColor("colorOnErrorContainer", 0xFF410002);

        Paint bgPaint = new Paint();
        bgPaint.setAntiAlias(true);
        bgPaint.setStyle(Paint.Style.FILL);
        bgPaint.setColor(bgColor);
        canvas.drawRect(x, y, x + w, y + h, bgPaint);

        // Starting density is the device density divided by the 160 dpi baseline, e.g. 480 / 160 =
        // 3.0. A positive density from the view's own Resources replaces it, and any exception
        // while reading them keeps the starting value.
        float density = DisplayMetrics.DENSITY_DEVICE / 160f;
        try {
            if (composeView.getResources() != null
                    && composeView.getResources().getDisplayMetrics() != null
                    && composeView.getResources().getDisplayMetrics().density > 0) {
                density = composeView.getResources().getDisplayMetrics().density;
            }
        } catch (Throwable ignored) {}
        // Text size scales with density: at density 3.0 this is 13 * 3 = 39 px.
        float textSize = 13.0f * density;

        Paint textPaint = new Paint();
        textPaint.setAntiAlias(true);
        textPaint.setColor(fgColor);
        textPaint.setTextSize(textSize);

        // Worked layout at density 3.0 and w = 1080: padH = 48 and pauseRegion = 144, so maxTextW
        // = 1080 - 48 - 144 = 888 px per line, and the right-hand strip is left for the cross.
        int padH = Math.round(16 * density);
        int pauseRegion = Math.round(48 * density);
        int maxTextW = w - padH - pauseRegion;
        // stripReserved must be captured before maxTextW is widened below, because the cross is
        // drawn only when the strip was really kept free of text.
        boolean stripReserved = maxTextW > 0;
        // When the host is narrower than padH + pauseRegion, the strip is given up for text and
        // no cross is drawn. If even w - padH is not positive, wrapText returns no lines and only
        // the background is drawn.
        if (maxTextW <= 0) maxTextW = w - padH;
        // No vertical padding, so the first line's ascent touches the host's top edge.
        int padV = 0;

        // All harvested strings are joined with single spaces into one paragraph. wrapText later
        // splits on any whitespace, so line breaks inside the harvested text become ordinary word
        // gaps.
        StringBuilder joined = new StringBuilder();
        for (String s : acc) {
            if (joined.length() > 0) joined.append(' ');
            joined.append(s);
        }
        List<String> lines = wrapText(joined.toString(), textPaint, maxTextW);

        Paint.FontMetrics fm = textPaint.getFontMetrics();
        // Line height is descent minus ascent. Ascent is negative, so textY = y - ascent puts the
        // first baseline one ascent below the top.
        float lineH = (fm.descent - fm.ascent);
        float textY = y + padV - fm.ascent;
        for (int i = 0; i < lines.size() && i * lineH < h - padV; i++) {
            // Each line is drawn on its own; a failure on one line does not stop the rest.
            try { canvas.drawText(lines.get(i), x + padH, textY + i * lineH, textPaint); }
            catch (Throwable ignored) {}
        }

        // The cross is centered horizontally in the reserved strip and vertically in the host.
        // With x = 0, w = 1080 and density 3.0: cx = 1080 - 48 - 72 = 960 and half = 24, so the
        // diagonals span 936..984, and the stroke width is max(1, 4.5) = 4.5 px.
        if (stripReserved) try {
            int cx = x + w - padH - pauseRegion / 2;
            int cy = y + h / 2;
            int half = Math.round(8 * density);
            Paint icon = new Paint();
            icon.setAntiAlias(true);
            icon.setStyle(Paint.Style.STROKE);
            icon.setStrokeWidth(Math.max(1.0f, 1.5f * density));
            icon.setColor(fgColor);
            canvas.drawLine(cx - half, cy - half, cx + half, cy + half, icon);
            canvas.drawLine(cx - half, cy + half, cx + half, cy - half, icon);
        } catch (Throwable ignored) {}
    }

    /**
     * Depth-first search in pre-order that returns the first view whose class name ends with
     * AndroidComposeView, testing the root itself first. Returns null when none is found or a
     * class name cannot be read.
     */
    private static View locateAndroidComposeView(View root) {
        if (root == null) return null;
        String cls;
        try { cls = root.getClass().getName(); } catch (Throwable t) { return null; }
        if (cls.endsWith("AndroidComposeView")) return root;
        if (root instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) root;
            for (int i = 0; i < g.getChildCount(); i++) {
                View r = locateAndroidComposeView(g.getChildAt(i));
                if (r != null) return r;
            }
        }
        return null;
    }

    /**
     * Collects text from a LayoutNode tree:
     * <ul>
     *   <li>{@code LayoutNode.nodes.head} -&gt; modifier node chain</li>
     *   <li>{@code TextStringSimpleNode.text} / {@code TextAnnotatedStringNode.text} -&gt; String</li>
     *   <li>{@code LayoutNode._foldedChildren.vector.{content,size}} -&gt; child LayoutNodes</li>
     * </ul>
     */
    private static void harvestText(Object layoutNode, List<String> out,
                                    IdentityHashMap<Object, Boolean> visited,
                                    int depth) throws Exception {
        // Layout-node levels beyond 32 are cut off, and the identity map prevents revisiting a
        // node; both stop a malformed or cyclic tree from recursing without end.
        if (layoutNode == null || depth > 32) return;
        if (visited.put(layoutNode, Boolean.TRUE) != null) return;
        // A node's own text comes first. Its modifier chain is walked from the head before any
        // children, so strings come out in pre-order: parent before children, children in vector
        // order. A node without a readable nodes or head field contributes no text.
        Object treeSet = readField(layoutNode, "nodes");
        if (treeSet != null) {
            Object head = readField(treeSet, "head");
            walkModifierChain(head, out, visited, 0);
        }
        // Children come from the _foldedChildren vector, trimmed to its size field by
        // extractContent. Null slots and entries whose class name does not end with LayoutNode are
        // ignored.
        Object foldedChildren = readField(layoutNode, "_foldedChildren");
        if (foldedChildren != null) {
            Object vec = readField(foldedChildren, "vector");
            Object[] children = vec != null ? extractContent(vec) : null;
            if (children != null) {
                for (Object c : children) {
                    if (c == null) continue;
                    if (c.getClass().getName().endsWith("LayoutNode")) {
                        harvestText(c, out, visited, depth + 1);
                    }
                }
            }
        }
    }

    // ---- Diagnostic probes ----
    private static int sDiagCount = 0;
    /**
     * Largest node count seen in any host so far; calvebexDiagnoseTree logs a MAX-nodes line only
     * when a dump beats this record.
     */
    private static int sMaxNodes = 0;
    /**
     * One-shot flags that are set on first use and never cleared, so the root inventory and the
     * composition-root probe each run once per process.
     */
    private static boolean sRootDumped = false;
    private static boolean sProbedComposition = false;

    /** For each reference field of the host's parent, check that object's fields for a View
     *  carrying a root LayoutNode and log it with its subtree size. */
    private static void probeCompositionRoot(View host) {
        // Only a View parent is searched; any other parent type, or no parent, ends the probe with
        // a log line.
        if (!(host.getParent() instanceof View)) {
            NativeLog.i(TAG, "probe: host parent not a View");
            return;
        }
        View parent = (View) host.getParent();
        // Two-level field search. Every field of the parent's class chain is read. Each non-View
        // value then has its own declared fields (not inherited ones) checked for a View that
        // carries a root layout node. Each hit logs the field path, whether the found view is the
        // host itself, and its subtree node count.
        for (Class<?> k = parent.getClass(); k != null && k != Object.class; k = k.getSuperclass()) {
            for (Field f : k.getDeclaredFields()) {
                try {
                    f.setAccessible(true);
                    Object v = f.get(parent);
                    if (v == null || v instanceof View) continue;
                    Class<?> c = v.getClass();
                    for (Field g : c.getDeclaredFields()) {
                        try {
                            g.setAccessible(true);
                            Object tv = g.get(v);
                            if (!(tv instanceof View)) continue;
                            View cand = (View) tv;
                            Object root = findRootLayoutNode(cand);
                            if (root == null) continue;
                            // subtreeCount uses a fresh identity map and caps depth at 40, so this
                            // is the number of distinct nodes reachable within that depth.
                            int rn = subtreeCount(root, 0, new IdentityHashMap<Object, Boolean>());
                            NativeLog.i(TAG, "probe: parent=" + parent.getClass().getName()
                                    + " field=" + f.getName() + "." + g.getName()
                                    + " -> composition AndroidComposeView id="
                                    + System.identityHashCode(cand)
                                    + " (hostId=" + System.identityHashCode(host)
                                    + " same=" + (cand == host) + ") rootNodes=" + rn);
                        } catch (Throwable ignored) {}
                    }
                } catch (Throwable ignored) {}
            }
        }
    }

    /** Dedup set for the bottom-sheet reflective probe (reset each probe run). */
    private static final Set<Object> sSheetSeenThisRun =
            Collections.newSetFromMap(new IdentityHashMap<Object, Boolean>());
    /** Sheet-probe call counter; the full walk runs on every third call. */
    private static int sSheetProbeTick = 0;

    /** The {@code com.reddit.ui.compose.ds.l} sheet object once found; afterwards
     *  {@link #probeBottomSheetState} reads it directly every call with no tree walk. */
    private static volatile Object sCachedSheetL = null;

    /** Counters reported by the lite sheet probe. */
    public static final AtomicInteger sAcvInval = new AtomicInteger();
    /**
     * Read and logged next to sAcvInval by dumpSheetStateLite; this class only reads both counters
     * and never increments them.
     */
    public static final AtomicInteger sAcvReqLayout = new AtomicInteger();

    /**
     * Public flag with the same test probeBottomSheetState applies to ENV_CALVEBEX_PROBE_SHEET;
     * both come from the variable as read once during class initialization.
     */
    public static final boolean SHEET_PROBE_ON = "1".equals(System.getenv("CALVEBEX_PROBE_SHEET"));

    /**
     * Call counter for the lite sheet probe; its parity decides which calls log.
     */
    private static int sLiteFrame = 0;
    /**
     * sPrevM holds the previous reading of readBoolState(l, "m"), so sMFlips counts only
     * false-to-true transitions.
     */
    private static boolean sPrevM = false;
    private static int sMFlips = 0;

    /**
     * sOffMoved latches once the offset has differed from its first reading; sOff0 starts as NaN
     * to mean there is no baseline yet.
     */
    private static boolean sOffMoved = false;
    private static float sOff0 = Float.NaN;
    /**
     * Starting at -1E30 lets the first real reading become the maximum. Until then fmt1 prints a
     * large negative number, because Math.round clamps the scaled value to Integer.MIN_VALUE
     * before the division by 10.
     */
    private static float sKMax = -1E30F;

    /** Bottom-sheet state probe (env {@code CALVEBEX_PROBE_SHEET=1}): BFS the field graph from
     *  the host and from every compose host's LayoutNode tree, dumping sheet-like state objects. */
    public static void probeBottomSheetState(View host) {
        // Nothing runs unless the environment value read at class load is exactly "1".
        if (!"1".equals(ENV_CALVEBEX_PROBE_SHEET)) return;
        // Fast path. Once dumpSheetState has cached the sheet object, every call goes straight to
        // the lite dump and the graph walk never runs again, because the cache is never cleared.
        Object l = sCachedSheetL;
        if (l != null) {
            try { dumpSheetStateLite(l); } catch (Throwable ignored) {}
            return;
        }
        sSheetProbeTick++;
        // The tick counts every call that gets past the cache, so full walks happen on ticks 3, 6,
        // 9 and so on. The skip comes before any clearing, so a skipped call costs only an
        // increment.
        if (sSheetProbeTick % 3 != 0) return; // cheap skip FIRST
        // Per-run state is reset here. The seen set is shared by the host walk and the layout-node
        // walks below, so an object reached by both is dumped at most once per run.
        sSheetSeenThisRun.clear();
        sSheetComposeSeen = 0; sSheetDsSeen = 0;
        // The host is walked as the root even though it is a View; the View filter inside sheetBfs
        // applies only to values found in fields.
        try { sheetBfs(host, 0); } catch (Throwable t) { NativeLog.w(TAG, "probeSheet: " + t); }
        // Also start from the root LayoutNode of every compose host.
        try {
            ArrayList<View> hosts = new ArrayList<View>();
            // Every Compose host under the given view contributes its root layout node, and
            // sheetWalkLayoutNodes walks that node's modifier chains and children.
            collectComposeViews(host, hosts);
            for (View ch : hosts) {
                View acv = locateAndroidComposeView(ch);
                Object root = acv != null ? invokeNoArg(acv, "getRoot") : null;
                if (root != null) sheetWalkLayoutNodes(root, 0);
            }
        } catch (Throwable t) { NativeLog.w(TAG, "probeSheet layoutnodes: " + t); }
        NativeLog.i(TAG, "probeSheet#" + sSheetProbeTick + " visited=" + sSheetSeenThisRun.size()
                + " composeObjs=" + sSheetComposeSeen + " dsObjs=" + sSheetDsSeen);
    }

    /**
     * Request-measure and request-relayout methods found by reflection. They are resolved against
     * the first host whose root is a Compose node and reused for every later host. A null result
     * is cached too, so a failed lookup is not retried.
     */
    private static Method sOnReqMeasure = null, sOnReqRelayout = null;
    private static boolean sOnReqMeasureResolved = false;

    /**
     * Runs only when CALVEBEX_FORCE_REMEASURE is "1". The one-element dirty array lets the
     * recursive walk report that at least one invoke succeeded. Only then, and only when
     * MacApkFramework.CALVEBEX_REAL_LOOPER is set, is the root view asked for a layout pass.
     */
    public static void forceRemeasureHosts(View host) {
        if (host == null) return;
        if (!"1".equals(ENV_CALVEBEX_FORCE_REMEASURE)) return;
        try {
            boolean[] dirty = new boolean[1];
            forceRemeasureWalk(host, dirty, new IdentityHashMap<View, Boolean>(), 0);
            // On the real looper, schedule a traversal after a forced remeasure.
            if (dirty[0] && android.app.MacApkFramework.CALVEBEX_REAL_LOOPER) {
                try { host.getRootView().requestLayout(); } catch (Throwable ignored) {}
            }
        } catch (Throwable t) { NativeLog.w(TAG, "forceRemeasureHosts: " + t); }
    }

    private static void forceRemeasureWalk(View v, boolean[] dirty,
                                           IdentityHashMap<View, Boolean> visited, int depth) {
        // Depth counts view levels and is capped at 40; the identity map prevents visiting a view
        // twice.
        if (v == null || depth > 40) return;
        if (visited.put(v, Boolean.TRUE) != null) return;
        // getRoot is tried on every view, not only known hosts. A view counts as a host only when
        // the returned object's class is in the androidx.compose.ui.node package.
        Object root = invokeNoArg(v, "getRoot");
        if (root != null && root.getClass().getName().startsWith("androidx.compose.ui.node.")) {
            Method onMeasure = sOnReqMeasure, onRelayout = sOnReqRelayout;
            // Resolution happens once per process. The first qualifying view's class is searched
            // for a void method taking (node, boolean, boolean, boolean) and one taking (node,
            // boolean, boolean), and both results, found or not, are logged.
            if (!sOnReqMeasureResolved) {
                onMeasure = findMethodByNodeBoolArity(v, root.getClass(), 4);
                onRelayout = findMethodByNodeBoolArity(v, root.getClass(), 3);
                sOnReqMeasure = onMeasure; sOnReqRelayout = onRelayout; sOnReqMeasureResolved = true;
                NativeLog.i(TAG, "forceRemeasure: onRequestMeasure="
                        + (onMeasure == null ? "NOT FOUND" : onMeasure.getName())
                        + " onRequestRelayout="
                        + (onRelayout == null ? "NOT FOUND" : onRelayout.getName())
                        + " on " + v.getClass().getName()
                        + " rootClass=" + root.getClass().getName());
            }
            if (onMeasure != null) {
                // The root node is passed with the boolean arguments (false, true, true). A
                // successful invoke sets dirty so the caller schedules layout; invoke failures are
                // ignored.
                try { onMeasure.invoke(v, root, Boolean.FALSE, Boolean.TRUE, Boolean.TRUE); dirty[0] = true; }
                catch (Throwable t) { }
            }
            if (onRelayout != null) {
                try { onRelayout.invoke(v, root, Boolean.FALSE, Boolean.TRUE); dirty[0] = true; }
                catch (Throwable t) { }
            }
            // In mode "all", every node of the tree is also passed to the same methods through
            // forceRemeasureNode, using a fresh visited map.
            if ("all".equals(ENV_CALVEBEX_FORCE_REMEASURE_MODE)) {
                try { forceRemeasureNode(v, onMeasure, onRelayout, root, new IdentityHashMap<Object, Boolean>(), 0); }
                catch (Throwable t) { }
            }
        }
        // The walk continues into children even after a host matched, so nested hosts are handled
        // as well.
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            int n = g.getChildCount();
            for (int i = 0; i < n; i++) forceRemeasureWalk(g.getChildAt(i), dirty, visited, depth + 1);
        }
    }

    /**
     * Applies the resolved methods to node and then recursively to its children from
     * _foldedChildren, up to depth 60 with identity dedup. Unlike the root call in
     * forceRemeasureWalk, the measure call here passes false as its last boolean. Only children
     * whose class is in the androidx.compose.ui.node package are followed, and each failure is
     * ignored per node.
     */
    private static void forceRemeasureNode(View v, Method onMeasure, Method onRelayout,
                                           Object node, IdentityHashMap<Object, Boolean> visited, int depth) {
        if (node == null || depth > 60) return;
        if (visited.put(node, Boolean.TRUE) != null) return;
        if (onMeasure != null) {
            try { onMeasure.invoke(v, node, Boolean.FALSE, Boolean.TRUE, Boolean.FALSE); } catch (Throwable t) {}
        }
        if (onRelayout != null) {
            try { onRelayout.invoke(v, node, Boolean.FALSE, Boolean.TRUE); } catch (Throwable t) {}
        }
        try {
            Object fc = readField(node, "_foldedChildren");
            Object vec = fc != null ? readField(fc, "vector") : null;
            Object[] kids = vec != null ? extractContent(vec) : null;
            if (kids != null) {
                for (Object k : kids) {
                    if (k == null) continue;
                    if (k.getClass().getName().startsWith("androidx.compose.ui.node.")) {
                        forceRemeasureNode(v, onMeasure, onRelayout, k, visited, depth + 1);
                    }
                }
            }
        } catch (Throwable t) { }
    }

    /**
     * Scans the host's public methods, including inherited ones, for a void method of the given
     * arity whose first parameter accepts nodeClass and whose other parameters are all primitive
     * boolean. getMethods returns methods in no defined order, so when several qualify, which one
     * is returned is not fixed.
     */
    private static Method findMethodByNodeBoolArity(Object viewAsHost, Class<?> nodeClass, int arity) {
        Class<?> host = viewAsHost.getClass();
        for (Method m : host.getMethods()) {
            if (m.getReturnType() != void.class) continue;
            Class<?>[] pt = m.getParameterTypes();
            if (pt.length != arity) continue;
            if (!pt[0].isAssignableFrom(nodeClass)) continue;
            boolean allBool = true;
            for (int i = 1; i < arity; i++) if (pt[i] != boolean.class) { allBool = false; break; }
            if (!allBool) continue;
            return m;
        }
        return null;
    }

    /**
     * Per-call reader for the cached sheet object. It updates the running trackers on every call
     * but logs only on odd frames. Each value is read reflectively and becomes NaN or null when
     * unreadable, so a missing member shows up in the log instead of throwing.
     */
    private static void dumpSheetStateLite(Object l) {
        sLiteFrame++;
        float k = readStateNum(readDeclField(l, "k"), "d");
        float off = readSwipeOffset(l);
        Boolean m = readBoolState(l, "m");
        Boolean n = readBoolState(l, "n");
        Object c = invoke0(l, "c");
        Object g = invoke0(l, "g");
        // The first readable offset becomes the baseline sOff0. After that a difference above 0.5
        // latches sOffMoved: with baseline 0, an offset of 0.4 does not latch but 0.6 does, and
        // the latch stays set even if the offset returns.
        if (Float.isNaN(sOff0) && !Float.isNaN(off)) sOff0 = off;
        if (!Float.isNaN(off) && !Float.isNaN(sOff0) && Math.abs(off - sOff0) > 0.5f) sOffMoved = true;
        if (!Float.isNaN(k) && k > sKMax) sKMax = k;
        // A null reading counts as false, so an unreadable state never registers as a flip.
        boolean mNow = m != null && m;
        if (mNow && !sPrevM) sMFlips++;
        sPrevM = mNow;
        String fKeys = anchorKeys(invoke0(l, "f"));
        String swKeys = swipeAnchorKeys(l);
        // Log on every other frame only.
        if ((sLiteFrame & 1) == 0) return;
        NativeLog.i(TAG, "SHEETLITE#" + sLiteFrame
                + " k=" + fmt1(k) + " kMax=" + fmt1(sKMax) + " off=" + fmt1(off)
                + " off0=" + fmt1(sOff0) + " moved=" + sOffMoved
                + " m=" + m + " mFlips=" + sMFlips + " n=" + n
                + " cur=" + c + " tgt=" + g
                + " acvInval=" + sAcvInval.get() + " acvReqLayout=" + sAcvReqLayout.get()
                + " fAnchors=" + fKeys + " swAnchors=" + swKeys);
        // Each logged frame gets a second line with the sheet's e() result and the field summary
        // of its field e.
        Object dsE = invoke0(l, "e");
        NativeLog.i(TAG, "SHEETSWIPE#" + sLiteFrame + " dsE()=" + dsE + " SwipeableState{" + swipeFields(l) + "}");
    }

    /**
     * Unlike readField, this looks only at the runtime class's own declared fields, not inherited
     * ones. A missing field, an access failure and a null value all return null.
     */
    private static Object readDeclField(Object obj, String name) {
        try {
            Field f = obj.getClass().getDeclaredField(name);
            f.setAccessible(true);
            return f.get(obj);
        } catch (Throwable t) { return null; }
    }

    /** Numeric value of a State-ish object: try preferred getter then common ones. */
    private static float readStateNum(Object state, String preferred) {
        // The preferred name is tried first, then the fixed list, and the first call that returns
        // a Number wins. When preferred is "getValue", that name is simply tried twice. getMethod
        // finds only public methods, including inherited ones.
        if (state == null) return Float.NaN;
        String[] order = preferred != null ? new String[]{preferred, "getValue", "getFloatValue", "d", "getCurrentValue"}
                : new String[]{"getValue", "getFloatValue", "d", "getCurrentValue"};
        for (String m : order) {
            if (m == null) continue;
            try {
                Method mm = state.getClass().getMethod(m);
                Object r = mm.invoke(state);
                if (r instanceof Number) return ((Number) r).floatValue();
            } catch (Throwable ignored) {}
        }
        return Float.NaN;
    }

    /** Drag offset: field e of the sheet, then its own field e, read as a State value. */
    private static float readSwipeOffset(Object l) {
        // If the object in field e has a non-null field e of its own, that inner object is read;
        // otherwise field e itself is read, trying getValue first in both cases.
        Object sw = readDeclField(l, "e");
        if (sw == null) return Float.NaN;
        Object adr = readDeclField(sw, "e");
        Object valState = adr != null ? adr : sw;
        return readStateNum(valState, "getValue");
    }

    /** Names+values of the declared fields of the sheet's field e. */
    private static String swipeFields(Object l) {
        // Float fields print raw with a (raw) marker. Text, boxed numbers and Booleans are
        // skipped, and any other non-null value prints only if readStateAny can unwrap it. The
        // result is a space-separated list, empty when nothing qualified.
        Object sw = readDeclField(l, "e");
        if (sw == null) return "noSW";
        StringBuilder sb = new StringBuilder();
        try {
            for (Field f : sw.getClass().getDeclaredFields()) {
                if (Modifier.isStatic(f.getModifiers())) continue;
                f.setAccessible(true);
                Object v;
                if (f.getType() == float.class) {
                    try { sb.append(f.getName()).append("(raw)=").append(f.getFloat(sw)).append(' '); }
                    catch (Throwable t) {}
                    continue;
                }
                try { v = f.get(sw); } catch (Throwable t) { continue; }
                if (v == null || v instanceof CharSequence || v instanceof Number || v instanceof Boolean) continue;
                // unwrap a State-ish value to its scalar value
                String sv = readStateAny(v);
                if (sv != null) sb.append(f.getName()).append('=').append(sv).append(' ');
            }
        } catch (Throwable ignored) {}
        return sb.toString();
    }

    /** Generic scalar reader: unwrap a State-ish value via getFloatValue/getValue. */
    private static String readStateAny(Object v) {
        // getFloatValue is tried before getValue. A Number result prints as a float. An enum, or a
        // value whose class name contains Visibility or starts with androidx.compose.material,
        // prints via toString. Any other result moves on to the next getter, and null is returned
        // when neither getter fits.
        for (String m : new String[]{"getFloatValue", "getValue"}) {
            try {
                Method mm = v.getClass().getMethod(m);
                Object out = mm.invoke(v);
                if (out instanceof Number) return String.valueOf(((Number) out).floatValue());
                if (out != null && (out instanceof Enum || out.getClass().getName().contains("Visibility")
                        || out.getClass().getName().startsWith("androidx.compose.material"))) return out.toString();
            } catch (Throwable ignored) {}
        }
        return null;
    }

    /**
     * Returns the Boolean from the field's getValue. It returns null when the field is absent,
     * getValue is missing or fails, or the result is not a Boolean.
     */
    private static Boolean readBoolState(Object l, String name) {
        Object state = readDeclField(l, name);
        if (state == null) return null;
        try {
            Object v = state.getClass().getMethod("getValue").invoke(state);
            return v instanceof Boolean ? (Boolean) v : null;
        } catch (Throwable t) { return null; }
    }

    /**
     * Calls a public zero-argument method found with getMethod, so inherited public methods count
     * but non-public ones do not, unlike invokeNoArg. Any failure returns null, which callers
     * cannot tell apart from a null result.
     */
    private static Object invoke0(Object obj, String method) {
        try {
            Method mm = obj.getClass().getMethod(method);
            mm.setAccessible(true);
            return mm.invoke(obj);
        } catch (Throwable t) { return null; }
    }

    /** Keys of a Map-like anchors object (distinguishes empty vs populated anchors). */
    private static String anchorKeys(Object m) {
        // Non-Map values are shown with String.valueOf, so null prints as "null". Keys become
        // strings in a TreeSet, which sorts them as text and merges keys with equal strings, e.g.
        // keys 2 and 10 print as [10, 2].
        if (!(m instanceof Map)) return String.valueOf(m);
        try {
            TreeSet<String> ks = new TreeSet<String>();
            for (Object k : ((Map<?, ?>) m).keySet()) ks.add(String.valueOf(k));
            return ks.toString();
        } catch (Throwable t) { return "?"; }
    }

    /** Keys of the first number-keyed Map (direct or behind getValue) in the sheet's field e. */
    private static String swipeAnchorKeys(Object l) {
        // Searches the declared fields of the sheet's field e for the first non-empty Map whose
        // first key is a Number, either the field value itself or what its getValue returns; only
        // the first key's type is checked. "noSW" means field e was missing, and "noMap" means no
        // field matched.
        Object sw = readDeclField(l, "e");
        if (sw == null) return "noSW";
        try {
            for (Field f : sw.getClass().getDeclaredFields()) {
                if (Modifier.isStatic(f.getModifiers())) continue;
                Object v; try { f.setAccessible(true); v = f.get(sw); } catch (Throwable t) { continue; }
                if (v == null) continue;
                if (v instanceof Map && ((Map<?, ?>) v).size() > 0
                        && ((Map<?, ?>) v).keySet().iterator().next() instanceof Number) {
                    return f.getName() + "=" + anchorKeys(v);
                }
                try {
                    Object inner = v.getClass().getMethod("getValue").invoke(v);
                    if (inner instanceof Map && ((Map<?, ?>) inner).size() > 0
                            && ((Map<?, ?>) inner).keySet().iterator().next() instanceof Number) {
                        return f.getName() + ".v=" + anchorKeys(inner);
                    }
                } catch (Throwable ignored) {}
            }
        } catch (Throwable ignored) {}
        return "noMap";
    }

    private static String fmt1(float f) {
        if (Float.isNaN(f)) return "nan";
        // Rounds to one decimal through Math.round on the scaled value: 12.34 becomes 123.4,
        // rounds to 123 and prints 12.3. NaN prints as "nan".
        return String.valueOf(Math.round(f * 10f) / 10f);
    }

    /** BFS counters reset per probe run. */
    private static int sSheetComposeSeen = 0, sSheetDsSeen = 0;

    /** Recursively walk a LayoutNode tree: BFS each modifier node of the node's chain
     *  (nodes.head) and recurse into its child LayoutNodes (_foldedChildren vector). */
    private static void sheetWalkLayoutNodes(Object node, int depth) {
        // Depth counts layout-node levels and stops past 40. There is no visited set here;
        // repeated objects are filtered by sSheetSeenThisRun inside sheetBfs.
        if (node == null || depth > 40) return;
        try {
            Object nodes = readField(node, "nodes");
            if (nodes != null) {
                Object head = readField(nodes, "head");
                // Each modifier node is walked with sheetBfs starting at depth 6, which leaves 20
                // levels before the cap of 26 rather than the full 26. The chain follows child
                // links for at most 200 nodes and stops at a node that links to itself.
                for (int cur = 0; head != null && cur < 200; ) {
                    sheetBfs(head, 6);
                    Object next = readField(head, "child");
                    if (next == head) break;
                    head = next; cur++;
                }
            }
            Object fc = readField(node, "_foldedChildren");
            Object vec = fc != null ? readField(fc, "vector") : null;
            Object[] kids = vec != null ? extractContent(vec) : null;
            if (kids != null) {
                for (Object k : kids) {
                    if (k == null) continue;
                    if (k.getClass().getName().endsWith("LayoutNode")) sheetWalkLayoutNodes(k, depth + 1);
                }
            }
        } catch (Throwable ignored) {}
    }

    /**
     * Despite its name, this is a recursive depth-first walk over reference fields. max is the
     * current depth, and the walk stops past 26. The run-wide identity set prevents revisits. Each
     * object's class name feeds the two run counters, and a class whose name matches one of the
     * state patterns below is dumped before its fields are followed.
     */
    private static void sheetBfs(Object root, int max) {
        if (root == null || max > 26) return;
        if (!sSheetSeenThisRun.add(root)) return;
        Class<?> c = root.getClass();
        String cn = c.getName();
        if (cn.startsWith("androidx.compose.") || cn.contains(".compose.")) sSheetComposeSeen++;
        if (cn.startsWith("com.reddit.ui.compose.ds.")) sSheetDsSeen++;
        boolean isSheet = cn.contains("BottomSheetState") || cn.contains("SwipeableState")
                || cn.contains("AnchoredDraggableState") || cn.contains("SheetState")
                || cn.equals("com.reddit.ui.compose.ds.l")
                || cn.equals("androidx.compose.material.e");
        if (isSheet) dumpSheetState(root, cn);

        for (Class<?> k = c; k != null && k != Object.class; k = k.getSuperclass()) {
            for (Field f : k.getDeclaredFields()) {
                if (Modifier.isStatic(f.getModifiers())) continue;
                Class<?> ft = f.getType();
                // Primitive and String fields are skipped by declared type before reading; boxed
                // scalars and text are skipped by runtime type after reading.
                if (ft.isPrimitive() || ft == String.class) continue;
                Object v; try { f.setAccessible(true); v = f.get(root); } catch (Throwable t) { continue; }
                if (v == null) continue;
                if (v instanceof CharSequence || v instanceof Number || v instanceof Boolean) continue;
                // Lists and map values fan out to at most 200 elements each, and Object[] arrays
                // to 5000; primitive arrays are skipped entirely.
                if (v instanceof List) { int i = 0; for (Object o : (List<?>) v) { sheetBfs(o, max + 1); if (++i >= 200) break; } continue; }
                if (v instanceof Map) { int i = 0; for (Object o : ((Map<?, ?>) v).values()) { sheetBfs(o, max + 1); if (++i >= 200) break; } continue; }
                if (v.getClass().isArray()) {
                    if (v instanceof Object[]) { int i = 0; for (Object o : (Object[]) v) { sheetBfs(o, max + 1); if (++i >= 5000) break; } }
                    continue;
                }
                String vn = v.getClass().getName();
                // Objects from the Java runtime packages and kotlinx.coroutines are not entered,
                // so the walk stays in application and library state objects.
                if (vn.startsWith("java.") || vn.startsWith("javax.") || vn.startsWith("sun.")
                        || vn.startsWith("jdk.") || vn.startsWith("kotlinx.coroutines")) continue;
                if (v instanceof View) continue; // don't fan the live view tree
                sheetBfs(v, max + 1);
            }
        }
    }

    /**
     * Builds one log line per matched object. The exact-name branch caches the object for the lite
     * probe and prints a fixed set of getter and field values. Every other match prints common
     * state getters and all instance fields across its class chain. Each reflective step has its
     * own catch, so a missing member only drops that item from the line.
     */
    private static void dumpSheetState(Object s, String cn) {
        StringBuilder sb = new StringBuilder("SHEET#" + sSheetProbeTick + " " + cn + " {");
        if (cn.equals("com.reddit.ui.compose.ds.l")) {
            // Known sheet object: cache it for the lite probe and dump a fixed set of
            // getters and fields, then return early.
            if (sCachedSheetL == null) {
                sCachedSheetL = s;
                NativeLog.i(TAG, "SHEETLITE cached l @" + Integer.toHexString(System.identityHashCode(s))
                        + " (probe now reads it every frame with no tree walk)");
            }
            sb.append("id=").append(Integer.toHexString(System.identityHashCode(s))).append(' ');
            // Each listed zero-argument public method is invoked and its result printed with
            // String.valueOf; methods that do not exist are silently left out.
            for (String m : new String[]{"c", "g", "e", "d", "i"}) {
                try {
                    Method mm = s.getClass().getMethod(m);
                    mm.setAccessible(true);
                    Object out = mm.invoke(s);
                    sb.append(m).append("()=").append(out).append(' ');
                } catch (Throwable ignored2) {}
            }
            try { // f(): keys if it returns a Map, else the value itself
                Method ff = s.getClass().getMethod("f");
                ff.setAccessible(true);
                Object anchorsState = ff.invoke(s);
                Object anchorsMap = anchorsState instanceof Map ? anchorsState
                        : null;
                sb.append("anchorsF()=").append(anchorsMap instanceof Map ? ((Map<?,?>) anchorsMap).keySet() : anchorsState).append(' ');
            } catch (Throwable ignored2) {}
            try { // the field f directly → unwrap to its .getValue()
                Field af = s.getClass().getDeclaredField("f");
                af.setAccessible(true);
                Object anchorsState = af.get(s);
                // If field f is null or has no public getValue, the exception drops this item.
                // Otherwise a Map result shows its keys and anything else shows itself.
                Object anchorsMap = anchorsState.getClass().getMethod("getValue").invoke(anchorsState);
                sb.append("rawAnchors=").append(anchorsMap instanceof Map ? ((Map<?,?>) anchorsMap).keySet() : anchorsMap).append(' ');
            } catch (Throwable ignored2) {}
            // Selected declared fields: numeric State value if readable, else a sub-state summary.
            for (String fn : new String[]{"e", "k", "p", "i", "d", "f", "h", "n"}) {
                try {
                    Field f = s.getClass().getDeclaredField(fn);
                    f.setAccessible(true);
                    Object fv = f.get(s);
                    sb.append("[").append(fn).append("=");
                    if (fv == null) { sb.append("null"); }
                    else {
                        // With a null fallback, tryReadStateNumber returns null unless getValue or
                        // getFloatValue yields a Number. In that case the field is shown by simple
                        // class name plus the getter and field summary from subStateSummary.
                        Object raw = tryReadStateNumber(fv, null);
                        if (raw != null) sb.append(raw);
                        else sb.append(fv.getClass().getSimpleName()).append(subStateSummary(fv));
                    }
                    sb.append("] ");
                } catch (Throwable ignored2) {}
            }
            sb.append('}');
            NativeLog.i(TAG, sb.toString());
            return;
        }
        // other sheet-ish objects: zero-arg state getters + reachable scalar fields
        for (String m : new String[]{"getCurrentValue", "getTargetValue",
                "getOffset", "getProgress", "getDirection", "isVisible",
                "isAnimationRunning", "getSwipeableState"}) {
            try {
                Method mm = s.getClass().getMethod(m);
                mm.setAccessible(true);
                Object out = mm.invoke(s);
                String val;
                if (out == null) val = "null";
                else if (out instanceof Number || out instanceof Boolean || out instanceof CharSequence) val = String.valueOf(out);
                else val = tryReadStateNumber(out, out.getClass().getSimpleName());
                // The label drops the is or get prefix: getOffset becomes Offset and isVisible
                // becomes Visible. Non-scalar results are unwrapped through tryReadStateNumber,
                // falling back to the result's simple class name.
                sb.append(m.substring(m.startsWith("is") ? 2 : 3)).append('=').append(val).append(' ');
            } catch (Throwable t) { /* missing on this impl */ }
        }
        for (Class<?> k = s.getClass(); k != null && k != Object.class; k = k.getSuperclass()) {
            for (Field f : k.getDeclaredFields()) {
                if (Modifier.isStatic(f.getModifiers())) continue;
                try {
                    f.setAccessible(true);
                    Object v = f.get(s);
                    if (v == null) continue;
                    // Primitive float fields print directly, Map fields print their values with an
                    // (anchors?) marker, and other values print only if they unwrap to a number.
                    if (f.getType() == float.class) {
                        sb.append(f.getName()).append('=').append(f.getFloat(s)).append(' ');
                    } else if (v instanceof Map) {
                        sb.append(f.getName()).append("(anchors?)=")
                                .append(((Map<?,?>) v).values()).append(' ');
                    } else {
                        // unwrap any State wrapper to its scalar
                        String sv = tryReadStateNumber(v, null);
                        if (sv != null) sb.append(f.getName()).append('=').append(sv).append(' ');
                    }
                } catch (Throwable t) { /* access blocked */ }
            }
        }
        sb.append('}');
        NativeLog.i(TAG, sb.toString());
    }

    /**
     * Produces a parenthesized summary of a nested state object: the results of six common getters
     * when present, then every instance field across the class chain that is a primitive float or
     * unwraps to a number.
     */
    private static String subStateSummary(Object v) {
        StringBuilder s = new StringBuilder("(");
        for (String m : new String[]{"getValue", "isRunning", "getCurrentValue", "getTargetValue", "getOffset", "isLocked"}) {
            try {
                Method mm = v.getClass().getMethod(m);
                mm.setAccessible(true);
                Object out = mm.invoke(v);
                String val = (out instanceof Number || out instanceof Boolean || out instanceof CharSequence) ? String.valueOf(out)
                        : (out == null ? "null" : tryReadStateNumber(out, out.getClass().getSimpleName()));
                s.append(m).append('=').append(val).append(' ');
            } catch (Throwable ignored) {}
        }
        for (Class<?> k = v.getClass(); k != null && k != Object.class; k = k.getSuperclass()) {
            for (Field f : k.getDeclaredFields()) {
                if (Modifier.isStatic(f.getModifiers())) continue;
                try {
                    f.setAccessible(true);
                    Object field = f.get(v);
                    if (field == null) continue;
                    if (f.getType() == float.class) s.append(f.getName()).append('=').append(f.getFloat(v)).append(' ');
                    else {
                        String sv = tryReadStateNumber(field, null);
                        if (sv != null) s.append(f.getName()).append('=').append(sv).append(' ');
                    }
                } catch (Throwable ignored) {}
            }
        }
        return s.append(')').toString();
    }

    /**
     * Returns "State(x)" when getValue yields a Number, otherwise "FloatState(x)" when
     * getFloatValue does, otherwise the given fallback. Callers pass a null fallback to mean the
     * value should be skipped.
     */
    private static String tryReadStateNumber(Object v, String fallback) {
        try {
            Method mm = v.getClass().getMethod("getValue");
            mm.setAccessible(true);
            Object out = mm.invoke(v);
            if (out instanceof Number) return "State(" + out + ")";
        } catch (Throwable ignored) {}
        try {
            Method mm = v.getClass().getMethod("getFloatValue");
            mm.setAccessible(true);
            Object out = mm.invoke(v);
            if (out instanceof Number) return "FloatState(" + out + ")";
        } catch (Throwable ignored) {}
        return fallback;
    }

    /** Tree diagnostics (TRACE only): view-tree and compose-tree dumps plus the
     *  per-host state probes. */
    public static void calvebexDiagnoseTree(View root) {
        // Runs only in trace mode. Order matters for the counters: the slot-decode and navstack
        // gates read sDiagCount before it is incremented further down, and sDiagCount advances
        // only on calls that found at least one host.
        if (!TRACE) return;
        try {
              // The whole-tree slot decode starts after four earlier calls that found hosts, and
              // runs at most three times because decodeEveryComposition counts its own runs.
              if ("1".equals(ENV_CALVEBEX_DUMP_SLOTS) && sDiagCount >= 4 && sDecodeAllRuns < 3) decodeEveryComposition(root);
            // probeNavstackEntries sets sProbedNav on its first call, so only the first host in
            // this loop is really probed; later hosts return at once.
            if ("1".equals(ENV_CALVEBEX_DUMP_SLOTS) && sDiagCount >= 1 && !sProbedNav) {
                ArrayList<View> hostsA = new ArrayList<View>();
                collectComposeViews(root, hostsA);
                NativeLog.i(TAG, "navstack-probe gate: hosts=" + hostsA.size()
                        + " sDiagCount=" + sDiagCount);
                for (View host : hostsA) { try { probeNavstackEntries(host); } catch (Throwable ignored) {} }
            }
            ArrayList<View> hosts = new ArrayList<View>();
            collectComposeViews(root, hosts);
            // The || short-circuits. With no hosts, the tree is dumped on every call and
            // sDiagCount stays put. With hosts, the counter advances and the dump happens at
            // counts 0, 10, 20 and so on: the first call with hosts and every tenth one after it.
            if (hosts.isEmpty() || (sDiagCount++ % 10 == 0)) {
                StringBuilder vt = new StringBuilder();
                dumpViewTree(root, 0, new int[]{0}, vt);
                NativeLog.i(TAG, "view-tree (root=" + (root == null ? "null" : root.getClass().getName()) + "):\n" + vt);
            }
            if (hosts.isEmpty()) {
                NativeLog.i(TAG, "compose-tree: no AndroidComposeView in tree");
                return;
            }
            int hostCount = hosts.size();
            for (View host : hosts) {
                // findRootLayoutNode may choose a field other than getRoot when that field holds
                // the larger tree. A host without any layout-node-like value logs getRoot=null and
                // is skipped.
                Object rootNode = findRootLayoutNode(host);
                int bw = host.getRight() - host.getLeft();
                int bh = host.getBottom() - host.getTop();
                if (rootNode == null) {
                    NativeLog.i(TAG, "compose-tree host=" + host.getClass().getName() + " bounds=" + bw + "x" + bh + " getRoot=null");
                    continue;
                }
                int[] nodeInfo = new int[]{0, 0, 0};  // [totalNodes, sizedNodes, unreadableSize]
                ArrayList<String> texts = new ArrayList<String>();
                StringBuilder treeText = new StringBuilder();
                // dumpNode fills nodeInfo and texts and appends at most 80 tree lines; the visited
                // map is fresh for each host.
                dumpNode(rootNode, 0, nodeInfo, texts, new IdentityHashMap<Object, Boolean>(), treeText);
                if (nodeInfo[0] > sMaxNodes) {
                    sMaxNodes = nodeInfo[0];
                    NativeLog.i(TAG, "compose-tree MAX-nodes=" + sMaxNodes + " (hostCount=" + hostCount
                            + ") host=" + host.getClass().getName() + " vis=" + host.getVisibility());
                }
                NativeLog.i(TAG, "compose-tree host=@" + Integer.toHexString(System.identityHashCode(host))
                        + " " + host.getClass().getName() + " vis=" + host.getVisibility()
                        + " bounds=" + bw + "x" + bh + " nodes=" + nodeInfo[0]
                        + " sized=" + nodeInfo[1]
                        + (nodeInfo[2] > 0 ? " unreadable=" + nodeInfo[2] : "")
                        + " texts=" + texts.size() + " " + texts);
                NativeLog.i(TAG, "compose-tree:\n" + treeText);
                // One-shot composition-root probe (first host only).
                if (!sProbedComposition) {
                    sProbedComposition = true;
                    try { probeCompositionRoot(host); } catch (Throwable t) {
                        NativeLog.w(TAG, "probeCompositionRoot: " + t);
                    }
                }
                {
                    // The recomposer probe runs for every host on every call. The two heavier
                    // walks after it share one counter, so together they run for at most eight
                    // host visits per process, and probeNavHostDeep also stops itself after three
                    // runs.
                    try { probeRecomposerState(host); } catch (Throwable t) {
                        NativeLog.w(TAG, "probeRecomposerState: " + t);
                    }
                    if (sViewStateProbes < 8) { sViewStateProbes++;
                    try { probeMoleculeViewState(host); } catch (Throwable t) {
                        NativeLog.w(TAG, "probeMoleculeViewState: " + t);
                    }
                    try { probeNavHostDeep(host); } catch (Throwable t) {
                        NativeLog.w(TAG, "probeNavHostDeep: " + t);
                    }}
                }
                // Force mode walks the host's object graph and flips false Boolean states to true;
                // forceAllBooleanStatesFromHost stops after four runs.
                if (NAVSTACK_FORCE) {
                    try { forceAllBooleanStatesFromHost(host); } catch (Throwable t) {
                        NativeLog.w(TAG, "forceAllBooleanStatesFromHost: " + t);
                    }
                }
                // On the first successful dump, print the root LayoutNode field inventory;
                // for tiny trees also follow single-child chains.
                if (!sRootDumped) {
                    sRootDumped = true;
                    NativeLog.i(TAG, "ROOT-INVENTORY (nodes=" + nodeInfo[0]
                            + " host=" + host.getClass().getName() + "):\n"
                            + fieldInventory(rootNode));
                }
                // For trees of at most four nodes, the field inventory is printed along a
                // single-child chain. The walk descends only while a node has exactly one child,
                // for at most four levels.
                if (nodeInfo[0] <= 4) {
                    Object node = rootNode;
                    int depth = 0;
                    while (node != null && depth < 4) {
                        NativeLog.i(TAG, "node[" + depth + "]-field-inventory ("
                                + System.identityHashCode(node) + "):\n"
                                + fieldInventory(node));
                        List<Object> ch = layoutNodeChildren(node);
                        node = (ch != null && ch.size() == 1) ? ch.get(0) : null;
                        depth++;
                    }
                }
            }
        } catch (Throwable t) {
            NativeLog.w(TAG, "diagnoseTree: " + t);
        }
    }

    /** Decodes every field of the composition whose value has both an {@code int[]} and an
     *  {@code Object[]} field (the slot-table shape). */
    private static void decodeSlotTable(Object composition) {
        // Scans every field of the composition's class chain. Any value whose own declared fields
        // include both an int[] and an Object[] field is decoded, so one composition can yield
        // several decoded candidates. Errors on any single field are ignored.
        for (Class<?> k = composition.getClass(); k != null && k != Object.class; k = k.getSuperclass()) {
            for (Field f : k.getDeclaredFields()) {
                try {
                    f.setAccessible(true);
                    Object st = f.get(composition);
                    if (st == null) continue;
                    boolean hasIntArr = false, hasObjArr = false;
                    Field[] stFields = st.getClass().getDeclaredFields();
                    for (Field sf : stFields) {
                        Class<?> ft = sf.getType();
                        if (ft == int[].class) hasIntArr = true;
                        if (ft == Object[].class) hasObjArr = true;
                    }
                    if (!hasIntArr || !hasObjArr) continue;
                    decodeOneSlotTable(composition, f.getName(), st);
                } catch (Throwable ignored) {}
            }
        }
    }

    /**
     * Logs a summary of one table-shaped object: total and node group counts, slot length and the
     * first keys. In slot-dump mode it also logs up to 80 groups with their slot contents and
     * passes slot values to the navstack probes. Any error ends in a single warning.
     */
    private static void decodeOneSlotTable(Object composition, String stFieldName, Object st) {
        try {
            int[] groups = null;
            Object[] slots = null;
            int groupsSize = -1, counter = -1;
            // Values are classified in the order getDeclaredFields returns them. A later int[] or
            // Object[] field overwrites an earlier one, while the first int field becomes
            // groupsSize and the second becomes counter.
            for (Field sf : st.getClass().getDeclaredFields()) {
                try {
                    sf.setAccessible(true);
                    Object v = sf.get(st);
                    if (v instanceof int[]) groups = (int[]) v;
                    else if (v instanceof Object[]) slots = (Object[]) v;
                    else if (sf.getType() == int.class) {
                        if (groupsSize < 0) groupsSize = sf.getInt(st);
                        else if (counter < 0) counter = sf.getInt(st);
                    }
                } catch (Throwable ignored) {}
            }
            if (groups == null || slots == null) {
                NativeLog.i(TAG, "slottable-decode: arrays null");
                return;
            }
            // Each group takes five ints. The code reads the key at offset 0, flags at 1, parent
            // at 2, size at 3 and data anchor at 4, and tests NODE_BIT in the flags word to mark a
            // node group.
            int GS = 5, IK = 0, ISIZE = 3, IDATA = 4, NODE_BIT = 0x40000000;
            // The group count prefers groupsSize, then counter, then the array capacity, using a
            // candidate only when it lies between 0 and the capacity. Example: groups.length = 103
            // gives maxG = 20; groupsSize = 12 gives 12 groups, and groupsSize = 25 with counter =
            // 7 gives 7.
            int maxG = groups.length / GS;
                int gCount = maxG;
            if (groupsSize >= 0 && groupsSize <= maxG) gCount = groupsSize;
            else if (counter >= 0 && counter <= maxG) gCount = counter;
            int nodeGroups = 0;
            StringBuilder firstKeys = new StringBuilder();
            for (int g = 0; g < gCount; g++) {
                int base = g * GS;
                int key = groups[base + IK];
                int flags = groups[base + 1];
                boolean isNode = (flags & NODE_BIT) != 0;
                if (isNode) {
                    nodeGroups++;
                    int dataIdx = groups[base + IDATA];
                    // The data index is used only when it is a valid index into slots; otherwise
                    // the node object logs as null. Only the first 20 node groups get their own
                    // line, though all of them are counted.
                    Object data = (dataIdx >= 0 && dataIdx < slots.length) ? slots[dataIdx]
                            : null;
                    if (nodeGroups <= 20) {
                        NativeLog.i(TAG, "slot g#" + g + " key=" + key
                                + " NODE size=" + groups[base + ISIZE]
                                + " node=" + (data == null ? "null" : data.getClass().getName()));
                    }
                }
                // Keys of the first 40 groups go into the summary line, node groups or not.
                if (g < 40) firstKeys.append(key).append(',');
            }
            NativeLog.i(TAG, "slottable-decode @" + Integer.toHexString(System.identityHashCode(composition))
                    + " field=" + stFieldName + ":" + st.getClass().getSimpleName()
                    + " TOTALgroups=" + gCount + " NODEgroups=" + nodeGroups
                    + " slotsLen=" + slots.length + " firstKeys=[" + firstKeys + "]");
            if ("1".equals(ENV_CALVEBEX_DUMP_SLOTS)) {
                // The detailed dump covers at most the first 80 groups.
                int L = Math.min(gCount, 80);
                for (int g = 0; g < L; g++) {
                    int base = g * GS;
                    int key = groups[base + IK];
                    int flags = groups[base + 1];
                    int parent = groups[base + 2];
                    int size = groups[base + ISIZE];
                    int dataIdx = groups[base + IDATA];
                    // A group's data range runs from its own resolved anchor to the next group's
                    // anchor, and the last group's range runs to the end of slots. Example with
                    // 100 slots: anchors 10 and -3 give the range [10..98).
                    int dStart = resolveAnchor(dataIdx, slots.length);
                    int nextG = g + 1;
                    int dEnd = (nextG < gCount) ? resolveAnchor(groups[nextG * GS + IDATA], slots.length)
                            : slots.length;
                    boolean isNode = (flags & NODE_BIT) != 0;
                    StringBuilder types = new StringBuilder();
                    // Slot types are listed only for a well-formed range; an inverted or
                    // out-of-bounds range logs the group with empty types.
                    if (dStart >= 0 && dEnd >= dStart && dEnd <= slots.length) {
                        for (int i = dStart; i < dEnd && i < slots.length; i++) {
                            Object d = slots[i];
                            String sname = d == null ? "null" : d.getClass().getSimpleName();
                            types.append(sname);
                            if (d != null) {
                                String fqn = d.getClass().getName();
                                // Values whose class name suggests painters, bitmaps, vectors or
                                // colors, and boxed Integer, String and Boolean values, also print
                                // their toString, capped at 200 characters.
                                boolean painterish = fqn.contains("painter") || fqn.contains("Painter")
                                        || fqn.contains("Bitmap") || fqn.contains("Vector")
                                        || fqn.contains("Color") || d instanceof Integer
                                        || d instanceof String || d instanceof Boolean;
                                if (painterish) types.append('{').append(safeToString(d)).append('}');
                            }
                            types.append(' ');
                        }
                    }
                    NativeLog.i(TAG, "slotgrp g#" + g + " key=" + key
                            + (isNode ? " NODE" : "")
                            + " parent=" + parent + " size=" + size
                            + " data=[" + dStart + ".." + dEnd + ") {" + types + "}");
                    // Each non-null slot value in the range goes through the navstack checks, the
                    // optional forcing and the list dump. A negative start skips this block, and
                    // the loop also stops at slots.length.
                    if (dStart >= 0) {
                        for (int si = dStart; si < dEnd && si < slots.length; si++) {
                            Object v = slots[si];
                            if (v == null) continue;
                            // dump up to four navstack-like host objects
                            if (sNavHostDumps < 4 && !(v instanceof List)
                                    && !(v instanceof CharSequence) && !(v instanceof Number)
                                    && looksLikeNavHost(v)) { sNavHostDumps++; probeNavstackHostObject(v, g, si); }
                            // Values whose class is in the navstack package named in this
                            // condition get a package-level dump; probeNavStackByPackage stops
                            // after eight dumps.
                            if (!(v instanceof CharSequence) && !(v instanceof Number)
                                    && v.getClass().getName().startsWith("com.reddit.navstack.")) {
                                try { probeNavStackByPackage(v); } catch (Throwable ignored) {}
                            }
                            // Force mode flips a false Boolean state held directly in the slot.
                            // For navstack-related objects, or any List, it also walks their
                            // fields recursively through forceBooleanStatesTrue.
                            if (NAVSTACK_FORCE && !(v instanceof CharSequence) && !(v instanceof Number)) {
                                try { forceIfBooleanState(v); } catch (Throwable ignored) {}
                                if (isNavstackRelated(v) || (v instanceof List)) {
                                    try { forceBooleanStatesTrue(v); } catch (Throwable ignored) {}
                                }
                            }
                            // Only lists of 1 to 40 elements go further. The first element must
                            // have a simple class name of 1 to 5 characters and must not be text,
                            // a number or an array. The list is logged only when that element
                            // reaches a screen-named object or exposes Boolean methods.
                            List<?> list = (v instanceof List) ? (List<?>) v : null;
                            if (list == null || list.isEmpty() || list.size() > 40) continue;
                            Object e0 = null;
                            try { e0 = list.get(0); } catch (Throwable ignored) { continue; }
                            if (e0 == null) continue;
                            String cn0 = e0.getClass().getSimpleName();
                            if (cn0.length() < 1 || cn0.length() > 5 || (e0 instanceof CharSequence)
                                    || (e0 instanceof Number) || e0.getClass().isArray()) continue;
                            String screenProbe0 = describeEntryScreen(e0);
                            String bm0 = allBoolMethods(e0);
                            if ("?".equals(screenProbe0) && bm0.isEmpty()) continue;
                            NativeLog.i(TAG, "  slotlist g#" + g + " s=" + si + " "
                                    + v.getClass().getName() + " size=" + list.size()
                                    + " elem=" + e0.getClass().getName());
                            int li = 0;
                            for (Object ent : list) {
                                // Every element is logged with post-increment numbering, so null
                                // entries keep their index.
                                if (ent == null) { NativeLog.i(TAG, "    li#" + li++ + " null"); continue; }
                                NativeLog.i(TAG, "    li#" + li++ + " " + ent.getClass().getName()
                                        + " bools={" + allBoolMethods(ent) + "}"
                                        + " screen=" + describeEntryScreen(ent));
                            }
                        }
                    }
                }
            }
        } catch (Throwable t) {
            NativeLog.w(TAG, "slottable-decode: " + t);
        }
    }

    /** Resolve a slot-anchor that may be negative (index from end). */
    private static int resolveAnchor(int anchor, int dataLen) {
        // Negative anchors count back from the end: with dataLen = 100, -1 resolves to 100 and -3
        // to 98. Non-negative anchors are returned unchanged.
        return anchor < 0 ? dataLen + anchor + 1 : anchor;
    }

    /**
     * Caps probeNavstackHostObject at four dumps per process across all decodes.
     */
    private static int sNavHostDumps = 0;

    /**
     * An "app class" here is any class outside the listed platform, library and com.calvebex
     * prefixes; null is not one.
     */
    private static boolean isAppClass(Class<?> c) {
        if (c == null) return false;
        String n = c.getName();
        return !(n.startsWith("java.") || n.startsWith("javax.") || n.startsWith("kotlin.")
                || n.startsWith("kotlinx.") || n.startsWith("androidx.")
                || n.startsWith("android.") || n.startsWith("com.google.android.")
                || n.startsWith("dalvik.") || n.startsWith("sun.") || n.startsWith("jdk.")
                || n.startsWith("com.calvebex."));
    }

    /**
     * First public zero-argument method returning a boxed Boolean; primitive boolean methods do
     * not count. getMethods order is not defined, so with several candidates the choice is not
     * fixed.
     */
    private static Method nullableBooleanMethod(Class<?> c) {
        try {
            for (Method m : c.getMethods()) {
                if (m.getParameterCount() != 0) continue;
                if (m.getReturnType() == Boolean.class) return m;
            }
        } catch (Throwable ignored) {}
        return null;
    }

    private static boolean looksLikeNavHost(Object v) {
        // An app class holding a short List whose first element is an app class with a
            // zero-arg java.lang.Boolean method.
            if (!isAppClass(v.getClass())) return false;
            // Fields are scanned across the whole class chain, skipping static and primitive ones,
            // and any failure counts as no match.
            try {
                for (Class<?> k = v.getClass(); k != null && k != Object.class; k = k.getSuperclass()) {
                    for (Field f : k.getDeclaredFields()) {
                        if (Modifier.isStatic(f.getModifiers()) || f.getType().isPrimitive()) continue;
                        Object fv;
                        try { f.setAccessible(true); fv = f.get(v); } catch (Throwable t) { continue; }
                        if (!(fv instanceof List)) continue;
                        List<?> l = (List<?>) fv;
                        if (l.isEmpty() || l.size() > 40) continue;
                        Object e0;
                        try { e0 = l.get(0); } catch (Throwable t) { continue; }
                        if (e0 == null || !isAppClass(e0.getClass())) continue;
                        if (nullableBooleanMethod(e0.getClass()) != null) return true;
                    }
                }
            } catch (Throwable ignored) {}
            return false;
    }

    /**
     * Logs the host's Boolean getters and reference fields. Then, for each field holding a List of
     * 1 to 40 elements whose first element is an app class with a boxed Boolean getter, it logs
     * every entry with that getter's value. The value stays "<threw>" when the call fails, which
     * sets a failing getter apart from a null result.
     */
    private static void probeNavstackHostObject(Object host, int g, int s) {
        NativeLog.i(TAG, "NAVHOST g#" + g + " s=" + s + " " + host.getClass().getName()
                + " hostBools={" + allBoolMethods(host) + "} hostFields={" + summarizeRefFields(host) + "}");
        try {
            for (Class<?> k = host.getClass(); k != null && k != Object.class; k = k.getSuperclass()) {
                for (Field f : k.getDeclaredFields()) {
                    if (Modifier.isStatic(f.getModifiers()) || f.getType().isPrimitive()) continue;
                    Object fv;
                    try { f.setAccessible(true); fv = f.get(host); } catch (Throwable t) { continue; }
                    if (!(fv instanceof List)) continue;
                    List<?> l = (List<?>) fv;
                    if (l.isEmpty() || l.size() > 40) continue;
                    Object e0;
                    try { e0 = l.get(0); } catch (Throwable t) { continue; }
                    if (e0 == null || !isAppClass(e0.getClass())) continue;
                    Method m = nullableBooleanMethod(e0.getClass());
                    if (m == null) continue;
                    NativeLog.i(TAG, "  NAVHOST.field " + f.getName() + " = List<" + e0.getClass().getName()
                            + "> size=" + l.size() + " visGetter=" + m.getName());
                    int i = 0;
                    for (Object ent : l) {
                        if (ent == null) { NativeLog.i(TAG, "    rtv#" + i++ + " null"); continue; }
                        Object a = "<threw>";
                        try { m.setAccessible(true); a = m.invoke(ent); } catch (Throwable ignored) {}
                        NativeLog.i(TAG, "    rtv#" + i++ + " a()=" + a
                                + " bools={" + allBoolMethods(ent) + "} screen=" + describeEntryScreen(ent)
                                + " fields={" + summarizeRefFields(ent) + "}");
                    }
                }
            }
        } catch (Throwable t) {
            NativeLog.w(TAG, "NAVHOST: " + t);
        }
    }

    /**
     * Cap counter for probeNavStackByPackage; only completed dumps are counted.
     */
    private static int sNavPkgDumps = 0;

    /**
     * Dumps at most eight objects per process, and only the object's own declared members count.
     * It qualifies when it declares a zero-argument primitive boolean method and a List-typed
     * field. Then every such method is invoked, and each field is shown as its getValue result or,
     * for lists, as size and first element type. Returns whether a dump happened.
     */
    private static boolean probeNavStackByPackage(Object n) {
        if (sNavPkgDumps >= 8) return false;
        Class<?> c = n.getClass();
        boolean hasBool = false, hasList = false;
        for (Method m : c.getDeclaredMethods()) {
            if (m.getParameterCount() == 0 && m.getReturnType() == boolean.class) { hasBool = true; break; }
        }
        for (Field f : c.getDeclaredFields()) {
            if (List.class.isAssignableFrom(f.getType())) hasList = true;
            String tn = f.getType().getName();
            if (tn.length() <= 4 || tn.contains("compose")) { boolean shortOrCompose = true; }
        }
        if (!(hasBool && hasList)) return false;
        sNavPkgDumps++;
        StringBuilder sb = new StringBuilder("NAVHOST-PKG " + c.getName() + " bools={");
        for (Method m : c.getDeclaredMethods()) {
            if (m.getParameterCount() == 0 && m.getReturnType() == boolean.class) {
                try { m.setAccessible(true); sb.append(m.getName()).append("()=").append(m.invoke(n)).append(' '); }
                catch (Throwable ignored) {}
            }
        }
        sb.append("} states={");
        for (Field f : c.getDeclaredFields()) {
            if (Modifier.isStatic(f.getModifiers())) continue;
            Object fv; try { f.setAccessible(true); fv = f.get(n); } catch (Throwable t) { continue; }
            if (fv == null) continue;
            Object val = null;
            try { Method gv = fv.getClass().getMethod("getValue"); gv.setAccessible(true); val = gv.invoke(fv); }
            catch (Throwable ignored) {}
            if (val != null) sb.append(f.getName()).append(".value=").append(safeToString(val)).append(' ');
            else if (fv instanceof List) {
                sb.append(f.getName()).append("=List[").append(((List<?>) fv).size()).append(']');
                if (!((List<?>) fv).isEmpty()) {
                    try { sb.append('(').append(((List<?>) fv).get(0).getClass().getSimpleName()).append(')'); }
                    catch (Throwable ignored) {}
                }
                sb.append(' ');
            }
        }
        sb.append('}');
        NativeLog.i(TAG, sb.toString());
        return true;
    }

    private static boolean isNavstackRelated(Object v) {
        // v's class is com.reddit.navstack.*, or any declared field's type is.
            Class<?> c = v.getClass();
            if (c.getName().startsWith("com.reddit.navstack.")) return true;
            // Superclass fields count too, so a class qualifies when any inherited field's type is
            // in that package.
            for (Class<?> k = c; k != null && k != Object.class; k = k.getSuperclass()) {
                for (Field f : k.getDeclaredFields()) {
                    if (f.getType().getName().startsWith("com.reddit.navstack.")) return true;
                }
            }
            return false;
    }

    /**
     * Identity set of objects already walked by forceRec. It is never cleared, so each object is
     * walked at most once per process, even across separate forcing runs.
     */
    private static final java.util.Set<Object> sForced =
            java.util.Collections.newSetFromMap(new java.util.IdentityHashMap<Object, Boolean>());

    /**
     * Flips one state holder. Only a current value of Boolean.FALSE is changed, through a public
     * setValue(Object); true values, non-Boolean values and objects without these methods are left
     * alone.
     */
    private static void forceIfBooleanState(Object rec) {
        if (rec == null) return;
        try {
            Method getV = rec.getClass().getMethod("getValue");
            getV.setAccessible(true);
            Object cur = getV.invoke(rec);
            if (cur instanceof Boolean && !((Boolean) cur)) {
                Method setV = rec.getClass().getMethod("setValue", Object.class);
                setV.setAccessible(true);
                setV.invoke(rec, Boolean.TRUE);
                NativeLog.i(TAG, "NAVSTACK_FORCE slot-state " + rec.getClass().getName() + " (was false) -> TRUE");
            }
        } catch (Throwable ignored) {}
    }

    private static void forceBooleanStatesTrue(Object obj) {
        forceRec(obj, 0);
    }

    /**
     * Walks instance fields up to depth 5. Each non-null field value whose getValue returns false
     * is set to true. Recursion continues only into navstack-related objects, either held directly
     * (not lists or scalars) or among the first 40 elements of a List field. Because sForced is
     * process-wide, an object first reached at a deep level is not walked again from a shallower
     * one.
     */
    private static void forceRec(Object o, int depth) {
        if (o == null || depth > 5) return;
        if (!sForced.add(o)) return;
        Class<?> c = o.getClass();
        for (Class<?> k = c; k != null && k != Object.class; k = k.getSuperclass()) {
            for (Field f : k.getDeclaredFields()) {
                if (Modifier.isStatic(f.getModifiers())) continue;
                Object fv; try { f.setAccessible(true); fv = f.get(o); } catch (Throwable t) { continue; }
                if (fv == null) continue;
                try {
                    Method gv = fv.getClass().getMethod("getValue");
                    gv.setAccessible(true);
                    Object cur = gv.invoke(fv);
                    if (cur instanceof Boolean && !((Boolean) cur)) {
                        Method sv = fv.getClass().getMethod("setValue", Object.class);
                        sv.setAccessible(true);
                        sv.invoke(fv, Boolean.TRUE);
                        NativeLog.i(TAG, "NAVSTACK_FORCE set " + c.getName() + "." + f.getName() + " (was false) -> TRUE");
                    }
                } catch (Throwable ignored) {}
                if (depth < 5 && !(fv instanceof CharSequence) && !(fv instanceof Number)
                        && !(fv instanceof Boolean) && !(fv instanceof List) && isNavstackRelated(fv)) {
                    forceRec(fv, depth + 1);
                }
                if (depth < 5 && fv instanceof List) {
                    int ei = 0;
                    for (Object e : (List<?>) fv) {
                        if (e != null && isNavstackRelated(e)) forceRec(e, depth + 1);
                        if (++ei >= 40) break;
                    }
                }
            }
        }
    }

    /**
     * Lists at most 24 fields across the class chain as name=value, with scalars and text shown by
     * value and other objects by simple class name. The count check in the while condition stops
     * the climb once the inner loop reaches 24.
     */
    private static String summarizeRefFields(Object o) {
        StringBuilder sb = new StringBuilder();
        int emitted = 0;
        try {
            Class<?> k = o.getClass();
            while (k != null && k != Object.class && emitted < 24) {
                for (Field f : k.getDeclaredFields()) {
                    if (Modifier.isStatic(f.getModifiers())) continue;
                    Object fv; try { f.setAccessible(true); fv = f.get(o); } catch (Throwable t) { continue; }
                    String repr;
                    if (fv == null) repr = "null";
                    else if (fv instanceof Boolean || fv instanceof Number || fv instanceof CharSequence)
                        repr = String.valueOf(fv);
                    else repr = fv.getClass().getSimpleName();
                    sb.append(f.getName()).append('=').append(repr).append(' ');
                    if (++emitted >= 24) break;
                }
                k = k.getSuperclass();
            }
        } catch (Throwable ignored) {}
        return sb.toString();
    }

    /**
     * Run counter shared by every caller of decodeEveryComposition, capping it at three runs per
     * process.
     */
    private static int sDecodeAllRuns = 0;
    /**
     * Set by the first probeRecomposerState call in slot-dump mode, so its per-composition decode
     * happens only once.
     */
    private static boolean sDumpedAllComps = false;

    /**
     * Flattens the view tree. For each view that looks like a Compose host, or that holds an
     * object of the exact class named below, it logs the holder's fields and decodes the object in
     * the holder's field b. The counter increments before the work, so a failing run still uses up
     * one of the three.
     */
    private static void decodeEveryComposition(View top) {
        if (sDecodeAllRuns >= 3) return;
        sDecodeAllRuns++;
        try {
            ArrayList<View> flat = new ArrayList<View>();
            flattenViews(top, flat, 0);
            int composeHosts = 0, dumped = 0;
            NativeLog.i(TAG, "decode-all run#" + sDecodeAllRuns + ": scanning " + flat.size() + " views for compositions");
            for (View v : flat) {
                try {
                    String cn = v.getClass().getName();
                    boolean isCompose = cn.contains("ComposeView") || cn.startsWith("androidx.compose.ui.platform.");
                    // The holder is first looked for in field c by exact class name, then in any
                    // reference field of the view's class chain that holds that class.
                    Object holder = readField(v, "c");
                    if (holder == null || !"androidx.compose.ui.platform.a0".equals(holder.getClass().getName())) {
                        holder = findFieldValueOfClassName(v, "androidx.compose.ui.platform.a0");
                    }
                    if (!isCompose && holder == null) continue;
                    composeHosts++;
                    Object comp = holder != null ? readField(holder, "b") : null;
                    Object acv = holder != null ? readField(holder, "a") : null;
                    NativeLog.i(TAG, "decode-all HOST " + cn + "@" + Integer.toHexString(System.identityHashCode(v))
                            + " parent=" + (v.getParent() == null ? "null" : v.getParent().getClass().getSimpleName())
                            + " wrapped=" + (holder == null ? "NONE" : "@" + Integer.toHexString(System.identityHashCode(holder)))
                            + " comp=" + (comp == null ? "null" : comp.getClass().getName() + "@" + Integer.toHexString(System.identityHashCode(comp)))
                            + " acv=" + (acv == null ? "null" : "@" + Integer.toHexString(System.identityHashCode(acv))));
                    if (comp != null) {
                        decodeSlotTable(comp);
                        dumped++;
                    }
                } catch (Throwable ignored) {}
            }
            NativeLog.i(TAG, "decode-all run#" + sDecodeAllRuns + " done: composeViews=" + composeHosts + " decoded=" + dumped);
        } catch (Throwable t) { NativeLog.w(TAG, "decode-all: " + t); }
    }

    /**
     * Pre-order flattening, cut off below 60 levels of nesting.
     */
    private static void flattenViews(View v, java.util.List<View> out, int depth) {
        if (v == null || depth > 60) return;
        out.add(v);
        if (v instanceof ViewGroup) { ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) flattenViews(g.getChildAt(i), out, depth + 1);
        }
    }

    /** First non-static reference field (searching up the superclass chain) whose runtime
     *  class is exactly the named class. */
    private static Object findFieldValueOfClassName(Object target, String wantClassName) {
        for (Class<?> k = target.getClass(); k != null && k != Object.class; k = k.getSuperclass()) {
            for (Field f : k.getDeclaredFields()) {
                if (Modifier.isStatic(f.getModifiers()) || f.getType().isPrimitive()) continue;
                try {
                    f.setAccessible(true);
                    Object v = f.get(target);
                    if (v != null && v.getClass().getName().equals(wantClassName)) return v;
                } catch (Throwable ignored) {}
            }
        }
        return null;
    }

    /**
     * Limits forceAllBooleanStatesFromHost to four runs per process.
     */
    private static int sForceRuns = 0;
    /**
     * Breadth-first walk from the host that sets every reachable state whose getValue returns
     * false to true. The 60,000 budget counts polls, including duplicates skipped by the visited
     * check. References and containers are expanded without reading their fields, Views other than
     * the host are not entered, and neither are java, kotlin, android or non-Compose androidx
     * classes.
     */
    private static void forceAllBooleanStatesFromHost(View host) {
        if (sForceRuns >= 4) return;
        sForceRuns++;
        java.util.ArrayDeque<Object> q = new java.util.ArrayDeque<Object>();
        java.util.IdentityHashMap<Object, Boolean> visited = new java.util.IdentityHashMap<Object, Boolean>();
        q.add(host);
        int budget = 60_000, flipped = 0;
        // budget-- runs only when the queue is not empty, so the logged budgetLeft is the
        // untouched remainder when the graph ran out, and -1 when the budget ran out.
        while (!q.isEmpty() && budget-- > 0) {
            Object obj = q.poll();
            if (obj == null || visited.put(obj, Boolean.TRUE) != null) continue;
            try {
                Method gv = obj.getClass().getMethod("getValue");
                gv.setAccessible(true);
                Object cur = gv.invoke(obj);
                if (cur instanceof Boolean && !((Boolean) cur)) {
                    Method sv = obj.getClass().getMethod("setValue", Object.class);
                    sv.setAccessible(true);
                    sv.invoke(obj, Boolean.TRUE);
                    flipped++;
                    // Every flip is counted, but only the first 40 are logged one by one.
                    if (flipped <= 40) NativeLog.i(TAG, "FORCE-ALL flip " + obj.getClass().getName());
                }
            } catch (Throwable ignored) {}
            try {
                if (obj instanceof java.lang.ref.Reference) {
                    Object r = ((java.lang.ref.Reference<?>) obj).get();
                    if (r != null) q.add(r);
                    continue;
                }
                if (obj instanceof java.util.Map) {
                    for (Object v : ((java.util.Map<?, ?>) obj).values()) if (v != null) q.add(v);
                    continue;
                }
                if (obj instanceof Iterable) {
                    for (Object e : (Iterable<?>) obj) if (e != null) q.add(e);
                    continue;
                }
                if (obj instanceof Object[]) {
                    for (Object e : (Object[]) obj) if (e != null) q.add(e);
                    continue;
                }
                if (obj instanceof View && obj != host) continue;
                String cn0 = obj.getClass().getName();
                if (cn0.startsWith("java.") || cn0.startsWith("kotlin.") || cn0.startsWith("android.")
                        || (cn0.startsWith("androidx.") && !cn0.contains("compose"))) continue;
                Class<?> k = obj.getClass();
                int depth = 0;
                // Fields are gathered from at most eight classes of the chain, starting at the
                // runtime class.
                while (k != null && k != Object.class && depth++ < 8) {
                    for (Field f : k.getDeclaredFields()) {
                        if (Modifier.isStatic(f.getModifiers()) || f.getType().isPrimitive()) continue;
                        try { f.setAccessible(true); Object v = f.get(obj); if (v != null) q.add(v); }
                        catch (Throwable ignored) {}
                    }
                    k = k.getSuperclass();
                }
            } catch (Throwable ignored) {}
        }
        NativeLog.i(TAG, "FORCE-ALL run#" + sForceRuns + " flipped " + flipped
                + " Boolean MutableStates true (budgetLeft=" + budget + ")");
    }

    /**
     * Limits probeNavHostDeep to three runs per process.
     */
    private static int sDeepNavRuns = 0;

    /**
     * Climbs to the top-most ancestor View (at most 80 steps), then walks the object graph
     * breadth-first from there with a 250,000-poll budget. It collects up to eight objects whose
     * class sits directly in the navstack package named below, declares a primitive boolean getter
     * and has a field whose getValue yields a Boolean. Each collected object is dumped and, in
     * force mode, has its Boolean states forced.
     */
    private static void probeNavHostDeep(View host) {
        if (sDeepNavRuns >= 3) return;
        sDeepNavRuns++;
        View top = host;
        for (int guard = 0; top.getParent() instanceof View && guard++ < 80; ) {
            top = (View) top.getParent();
        }
        java.util.ArrayDeque<Object> q = new java.util.ArrayDeque<Object>();
        java.util.IdentityHashMap<Object, Boolean> visited = new java.util.IdentityHashMap<Object, Boolean>();
        java.util.ArrayList<Object> hosts = new java.util.ArrayList<Object>();
        q.add(top);
        int budget = 250_000;
        while (!q.isEmpty() && budget-- > 0) {
            Object obj = q.poll();
            if (obj == null || visited.put(obj, Boolean.TRUE) != null) continue;
            String cn;
            try { cn = obj.getClass().getName(); } catch (Throwable t) { continue; }
            // The indexOf test rejects subpackages: there must be no further dot after the package
            // prefix.
            if (hosts.size() < 8
                    && cn.startsWith("com.reddit.navstack.")
                    && cn.indexOf('.', "com.reddit.navstack.".length()) < 0) {
                boolean hasB = false, hasState = false;
                try {
                    for (Method m : obj.getClass().getDeclaredMethods()) {
                        if (m.getParameterCount() == 0 && m.getReturnType() == boolean.class) { hasB = true; break; }
                    }
                    for (Field f : obj.getClass().getDeclaredFields()) {
                        try {
                            f.setAccessible(true); Object sv = f.get(obj);
                            if (sv != null) {
                                Method gv = sv.getClass().getMethod("getValue"); gv.setAccessible(true);
                                if (gv.invoke(sv) instanceof Boolean) { hasState = true; break; }
                            }
                        } catch (Throwable ignored) {}
                    }
                } catch (Throwable ignored) {}
                if (hasB && hasState && !hosts.contains(obj)) hosts.add(obj);
            }
            try {
                if (obj instanceof java.lang.ref.Reference) {
                    Object r = ((java.lang.ref.Reference<?>) obj).get();
                    if (r != null) q.add(r); continue;
                }
                if (obj instanceof java.util.Map) {
                    for (Object v : ((java.util.Map<?, ?>) obj).values()) if (v != null) q.add(v); continue;
                }
                if (obj instanceof Iterable) {
                    for (Object e : (Iterable<?>) obj) if (e != null) q.add(e); continue;
                }
                if (obj instanceof Object[]) {
                    for (Object e : (Object[]) obj) if (e != null) q.add(e); continue;
                }
                // Unlike the other walks, Views are entered here too. Only java, sun and jdk
                // classes have their fields left unread, and fields come from at most ten classes
                // of the chain.
                if (!(cn.startsWith("java.") || cn.startsWith("sun.") || cn.startsWith("jdk."))) {
                    Class<?> k = obj.getClass();
                    int depth = 0;
                    while (k != null && k != Object.class && depth++ < 10) {
                        for (Field f : k.getDeclaredFields()) {
                            if (Modifier.isStatic(f.getModifiers()) || f.getType().isPrimitive()) continue;
                            try { f.setAccessible(true); Object v = f.get(obj); if (v != null) q.add(v); }
                            catch (Throwable ignored) {}
                        }
                        k = k.getSuperclass();
                    }
                }
            } catch (Throwable ignored) {}
        }
        if (hosts.isEmpty()) { NativeLog.i(TAG, "navhost-deep: host NOT found (budgetLeft=" + budget + ")"); return; }
        NativeLog.i(TAG, "navhost-deep: found " + hosts.size() + " navstack host(s)");
        int idx = 0;
        for (Object n : hosts) {
            StringBuilder sb = new StringBuilder("navhost-deep#" + (idx++) + " " + n.getClass().getName() + " bools={");
            for (Method m : n.getClass().getDeclaredMethods()) {
                if (m.getParameterCount() == 0 && m.getReturnType() == boolean.class) {
                    try { m.setAccessible(true); sb.append(m.getName()).append("()=").append(m.invoke(n)).append(' '); }
                    catch (Throwable ignored) {}
                }
            }
            sb.append("} states={");
            for (Field f : n.getClass().getDeclaredFields()) {
                if (Modifier.isStatic(f.getModifiers())) continue;
                Object fv; try { f.setAccessible(true); fv = f.get(n); } catch (Throwable t) { continue; }
                if (fv == null) continue;
                Object val = null;
                try { Method gv = fv.getClass().getMethod("getValue"); gv.setAccessible(true); val = gv.invoke(fv); }
                catch (Throwable ignored) {}
                if (val != null) {
                    sb.append(f.getName()).append('=').append(fv.getClass().getSimpleName())
                            .append(".value=").append(safeToString(val)).append(' ');
                    if (val instanceof java.util.List) sb.append("[items=").append(((java.util.List<?>) val).size()).append("] ");
                } else if (fv instanceof java.util.List) {
                    sb.append(f.getName()).append("=List[").append(((java.util.List<?>) fv).size()).append("] ");
                }
            }
            sb.append('}');
            NativeLog.i(TAG, sb.toString());
            if (NAVSTACK_FORCE) {
                forceBooleanStatesTrue(n);
            }
        }
        if (NAVSTACK_FORCE) NativeLog.i(TAG, "navhost-deep: forced all hosts' Boolean states TRUE (CALVEBEX_NAVSTACK_FORCE)");
    }

    /**
     * Shared cap for the view-state and deep navstack probes started from calvebexDiagnoseTree.
     */
    private static int sViewStateProbes = 0;

    /**
     * Breadth-first walk from the host with a 40,000-poll budget that looks for two objects. One
     * is a navstack host: a class directly in that package with a primitive boolean getter, a List
     * field and a Boolean state field. The other is a view-model matched by exact class names or
     * by superclass name. The walk breaks early only when the view-model is found after the host.
     */
    private static void probeMoleculeViewState(View host) {
        try {
            java.util.ArrayDeque<Object> q = new java.util.ArrayDeque<Object>();
            java.util.IdentityHashMap<Object, Boolean> visited = new java.util.IdentityHashMap<Object, Boolean>();
            q.add(host);
            int budget = 40_000; Object vm = null; Object navHost = null;
            while (!q.isEmpty() && budget-- > 0) {
                Object obj = q.poll();
                if (obj == null || visited.put(obj, Boolean.TRUE) != null) continue;
                String cn;
                try { cn = obj.getClass().getName(); } catch (Throwable t) { continue; }
                if (navHost == null && cn.startsWith("com.reddit.navstack.")
                        && cn.indexOf('.', "com.reddit.navstack.".length()) < 0) {
                    boolean hasBool = false, hasList = false, hasBoolState = false;
                    try {
                        for (Method m : obj.getClass().getDeclaredMethods()) {
                            if (m.getParameterCount() == 0 && m.getReturnType() == boolean.class) { hasBool = true; break; }
                        }
                        for (Field f : obj.getClass().getDeclaredFields()) {
                            if (java.util.List.class.isAssignableFrom(f.getType())) hasList = true;
                            if (!hasBoolState) try { f.setAccessible(true); Object sv = f.get(obj);
                                if (sv != null) { Method gv = sv.getClass().getMethod("getValue"); gv.setAccessible(true);
                                    if (gv.invoke(sv) instanceof Boolean) hasBoolState = true; } } catch (Throwable ignored) {}
                        }
                    } catch (Throwable ignored) {}
                    if (hasBool && hasList && hasBoolState) navHost = obj;
                }
                // The first object matching either name, or any class that has the named class in
                // its superclass chain, is kept.
                if (vm == null && (cn.startsWith("com.reddit.auth.login.screen.welcomev2.WelcomeV2ViewModel")
                        || cn.equals("com.reddit.screen.presentation.CompositionViewModel")
                        || isSubclassNamed(obj.getClass(), "com.reddit.screen.presentation.CompositionViewModel"))) {
                    vm = obj;
                    if (navHost != null) break;
                }
                try {
                    if (obj instanceof java.lang.ref.Reference) {
                        Object r = ((java.lang.ref.Reference<?>) obj).get();
                        if (r != null && !visited.containsKey(r)) q.add(r);
                        continue;
                    }
                    if (obj instanceof java.util.Map) {
                        for (Object v : ((java.util.Map<?, ?>) obj).values()) if (v != null && !visited.containsKey(v)) q.add(v);
                        continue;
                    }
                    if (obj instanceof Iterable) {
                        for (Object e : (Iterable<?>) obj) if (e != null && !visited.containsKey(e)) q.add(e);
                        continue;
                    }
                    if (obj instanceof Object[]) {
                        for (Object e : (Object[]) obj) if (e != null && !visited.containsKey(e)) q.add(e);
                        continue;
                    }
                    if (obj instanceof View && obj != host) continue;
                    // State holders keep their value internally; for these classes also
                    // enqueue the getValue() result.
                    if (obj.getClass().getSimpleName().equals("m0y") || cn.endsWith("SnapshotMutableStateImpl") || cn.equals("zva")) {
                        try { Object gv = invokeNoArg(obj, "getValue"); if (gv != null && !visited.containsKey(gv)) q.add(gv); }
                        catch (Throwable ignored) {}
                    }
                    Class<?> k = obj.getClass();
                    int depth = 0;
                    while (k != null && k != Object.class && depth++ < 8) {
                        for (Field f : k.getDeclaredFields()) {
                            if (Modifier.isStatic(f.getModifiers()) || f.getType().isPrimitive()) continue;
                            try { f.setAccessible(true); Object v = f.get(obj); if (v != null && !visited.containsKey(v)) q.add(v); }
                            catch (Throwable ignored) {}
                        }
                        k = k.getSuperclass();
                    }
                } catch (Throwable ignored) {}
            }
            if (navHost != null) {
                StringBuilder nh = new StringBuilder("navhost-live " + navHost.getClass().getName() + " bools={");
                for (Method m : navHost.getClass().getDeclaredMethods()) {
                    if (m.getParameterCount() == 0 && m.getReturnType() == boolean.class) {
                        try { m.setAccessible(true); nh.append(m.getName()).append("()=").append(m.invoke(navHost)).append(' '); }
                        catch (Throwable ignored) {}
                    }
                }
                nh.append("} states={");
                for (Field f : navHost.getClass().getDeclaredFields()) {
                    if (Modifier.isStatic(f.getModifiers())) continue;
                    Object sv; try { f.setAccessible(true); sv = f.get(navHost); } catch (Throwable t) { continue; }
                    if (sv == null) continue;
                    Object v = null;
                    try { Method gv = sv.getClass().getMethod("getValue"); gv.setAccessible(true); v = gv.invoke(sv); } catch (Throwable ignored) {}
                    if (v != null) nh.append(f.getName()).append(".value=").append(safeToString(v)).append(' ');
                    else if (sv instanceof java.util.List) nh.append(f.getName()).append("=List[").append(((java.util.List<?>) sv).size()).append("] ");
                }
                nh.append('}');
                NativeLog.i(TAG, nh.toString());
            } else {
                NativeLog.i(TAG, "navhost-live: no com.reddit.navstack host reachable from host");
            }
            if (vm == null) { NativeLog.i(TAG, "viewstate-probe: no CompositionViewModel reachable from "
                    + host.getClass().getName() + "@" + Integer.toHexString(System.identityHashCode(host))
                    + " vis=" + host.getVisibility()); return; }
            NativeLog.i(TAG, "viewstate-probe (from host @" + Integer.toHexString(System.identityHashCode(host)) + "):");
            // The view-state value is read through getValue on the holder's field c, and on field
            // b only when the first read gives null.
            Object holder = invokeNoArg(vm, "t");
            Object vsVal = null;
            if (holder != null) {
                Object mstate = readField(holder, "c");
                if (mstate != null) vsVal = invokeNoArg(mstate, "getValue");
                if (vsVal == null) { Object mut = readField(holder, "b");
                    if (mut != null) vsVal = invokeNoArg(mut, "getValue"); }
            }
            NativeLog.i(TAG, "viewstate-probe vm=" + vm.getClass().getName()
                    + " holder=" + (holder == null ? "null" : holder.getClass().getName())
                    + " ViewState=" + (vsVal == null ? "null" : vsVal.getClass().getName())
                    + " value=" + (vsVal == null ? "null" : safeToString(vsVal)));
        } catch (Throwable t) { NativeLog.w(TAG, "viewstate-probe: " + t); }
    }

    /**
     * Set only after probeNavstackHost has found at least one host.
     */
    private static boolean sProbedNavHost = false;
    /**
     * Environment values are read once during class initialization and compared as strings by each
     * probe. The gates need exactly "1", and the remeasure mode needs "all".
     */
    private static final String ENV_CALVEBEX_PROBE_SHEET = System.getenv("CALVEBEX_PROBE_SHEET");
    private static final String ENV_CALVEBEX_FORCE_REMEASURE = System.getenv("CALVEBEX_FORCE_REMEASURE");
    private static final String ENV_CALVEBEX_FORCE_REMEASURE_MODE = System.getenv("CALVEBEX_FORCE_REMEASURE_MODE");
    private static final String ENV_CALVEBEX_NAVSTACK_HOST_PROBE = System.getenv("CALVEBEX_NAVSTACK_HOST_PROBE");
    private static final String ENV_CALVEBEX_DUMP_SLOTS = System.getenv("CALVEBEX_DUMP_SLOTS");

    /**
     * Seeds a breadth-first walk with every Compose host under the given view and each host's
     * parent. It dumps up to four objects whose class name starts with the prefix on the match
     * line and is at most 24 characters long. The one-shot flag is set only when something was
     * found, so an unsuccessful probe runs again on the next call.
     */
    public static void probeNavstackHost(View host) {
        if (host == null) return;
        if (!"1".equals(ENV_CALVEBEX_NAVSTACK_HOST_PROBE)) return;
        if (sProbedNavHost) return;
        try {
            ArrayList<View> hostsA = new ArrayList<View>();
            collectComposeViews(host, hostsA);
            java.util.ArrayDeque<Object> q = new java.util.ArrayDeque<Object>();
            java.util.IdentityHashMap<Object, Boolean> visited = new java.util.IdentityHashMap<Object, Boolean>();
            for (View v : hostsA) {
                q.add(v);
                android.view.ViewParent p = v.getParent();
                if (p != null) q.add(p);
            }
            int budget = 500_000, found = 0;
            while (!q.isEmpty() && budget-- > 0 && found < 4) {
                Object obj = q.poll();
                if (obj == null || visited.put(obj, Boolean.TRUE) != null) continue;
                String cn;
                try { cn = obj.getClass().getName(); } catch (Throwable t) { continue; }
                if (cn.startsWith("com.reddit.navstack.n") && cn.length() <= 24) {
                    found++;
                    dumpNavHost(obj);
                }
                try {
                    if (obj instanceof java.lang.ref.Reference) {
                        Object r = ((java.lang.ref.Reference<?>) obj).get();
                        if (r != null && !visited.containsKey(r)) q.add(r);
                        continue;
                    }
                    if (obj instanceof java.util.Map) {
                        for (Object v : ((java.util.Map<?, ?>) obj).values()) if (v != null && !visited.containsKey(v)) q.add(v);
                        continue;
                    }
                    if (obj instanceof Iterable) {
                        for (Object e : (Iterable<?>) obj) if (e != null && !visited.containsKey(e)) q.add(e);
                        continue;
                    }
                    if (obj instanceof Object[]) {
                        for (Object e : (Object[]) obj) if (e != null && !visited.containsKey(e)) q.add(e);
                        continue;
                    }
                    // Fields are expanded only for classes under the listed prefixes; other
                    // objects are visited but not entered.
                    if (cn.startsWith("com.reddit") || cn.startsWith("androidx") || cn.startsWith("kotlin") || cn.startsWith("java.util")) {
                        Class<?> k = obj.getClass();
                        int depth = 0;
                        while (k != null && k != Object.class && depth++ < 8) {
                            for (Field f : k.getDeclaredFields()) {
                                if (Modifier.isStatic(f.getModifiers()) || f.getType().isPrimitive()) continue;
                                try { f.setAccessible(true); Object v = f.get(obj); if (v != null && !visited.containsKey(v)) q.add(v); }
                                catch (Throwable ignored) {}
                            }
                            k = k.getSuperclass();
                        }
                    }
                } catch (Throwable ignored) {}
            }
            NativeLog.i(TAG, "navstack-host-probe: found " + found + " com.reddit.navstack host(s), visited=" + visited.size());
            if (found > 0) sProbedNavHost = true;
        } catch (Throwable t) { NativeLog.w(TAG, "navstack-host-probe: " + t); }
    }

    /**
     * Logs the host's zero-argument boolean and Boolean methods with their results, then fields
     * from up to four classes of its chain. State-like values show their unwrapped value, lists
     * show their size and up to eight described entries, navstack-package objects show their state
     * fields, and anything else shows its simple class name.
     */
    private static void dumpNavHost(Object host) {
        NativeLog.i(TAG, "NAVHOST n=@" + Integer.toHexString(System.identityHashCode(host))
                + " " + host.getClass().getName());
        try {
            for (Method m : host.getClass().getDeclaredMethods()) {
                if (m.getParameterCount() != 0) continue;
                Class<?> rt = m.getReturnType();
                if (rt != boolean.class && rt != Boolean.class) continue;
                try { m.setAccessible(true); Object out = m.invoke(host);
                    NativeLog.i(TAG, "  host." + m.getName() + "()=" + out); }
                catch (Throwable ignored) {}
            }
        } catch (Throwable ignored) {}
        Class<?> k = host.getClass();
        int depth = 0;
        while (k != null && k != Object.class && depth++ < 4) {
            for (Field f : k.getDeclaredFields()) {
                if (Modifier.isStatic(f.getModifiers())) continue;
                Object v; try { f.setAccessible(true); v = f.get(host); } catch (Throwable t) { continue; }
                if (v == null) { NativeLog.i(TAG, "  field " + f.getName() + " = null"); continue; }
                String rv = readAnyStateValue(v);
                if (rv != null) {
                    NativeLog.i(TAG, "  field " + f.getName() + " (State " + v.getClass().getSimpleName() + ") = " + rv);
                    continue;
                }
                if (v instanceof java.util.List) {
                    java.util.List<?> l = (java.util.List<?>) v;
                    NativeLog.i(TAG, "  field " + f.getName() + " (List " + v.getClass().getSimpleName() + ") size=" + l.size());
                    int i = 0;
                    for (Object e : l) {
                        if (i >= 8) break;
                        NativeLog.i(TAG, "    entry#" + (i++) + " " + (e == null ? "null" : e.getClass().getName())
                                + " bools=" + (e == null ? "" : allBoolMethods(e))
                                + " vis=" + (e == null ? "" : entryStateFields(e))
                                + " screen=" + (e == null ? "" : describeEntryScreen(e)));
                    }
                } else if (v.getClass().getName().startsWith("com.reddit.navstack")) {
                    NativeLog.i(TAG, "  field " + f.getName() + " = " + v.getClass().getName()
                            + " {" + entryStateFields(v) + "}");
                } else {
                    NativeLog.i(TAG, "  field " + f.getName() + " = " + v.getClass().getSimpleName());
                }
            }
            k = k.getSuperclass();
        }
    }

    /** State-field summary of a nav entry: each declared field readable as a state value. */
    private static String entryStateFields(Object o) {
        StringBuilder sb = new StringBuilder();
        try {
            for (Field f : o.getClass().getDeclaredFields()) {
                if (Modifier.isStatic(f.getModifiers())) continue;
                f.setAccessible(true);
                Object v; try { v = f.get(o); } catch (Throwable t) { continue; }
                if (v == null) continue;
                String sv = readAnyStateValue(v);
                if (sv != null) sb.append(f.getName()).append('=').append(sv).append(' ');
            }
        } catch (Throwable ignored) {}
        return sb.toString();
    }

    /** If obj looks like a Compose state wrapper (androidx.compose.runtime.* or a short class
     *  name), return its getValue/getFloatValue/getIntValue result. */
    private static String readAnyStateValue(Object o) {
        // A class counts as state-like when it is in androidx.compose.runtime or its simple name
        // has at most five characters. The first public getter found decides the result: its value
        // goes through String.valueOf, so a null value returns "null" without trying the next
        // name, and a getter returning the object itself yields null.
        if (o == null) return null;
        String pkg = o.getClass().getName();
            boolean stateish = pkg.startsWith("androidx.compose.runtime")
                    || o.getClass().getSimpleName().length() <= 5; // obfuscated short-named state classes
            if (!stateish) return null;
        for (String gn : new String[]{"getValue", "getFloatValue", "getIntValue"}) {
            try {
                Method g = o.getClass().getMethod(gn);
                if (g.getParameterCount() == 0) {
                    Object v = g.invoke(o);
                    if (v == o) return null; // guard self-returning getters
                    return String.valueOf(v);
                }
            } catch (Throwable ignored) {}
        }
        return null;
    }

    /**
     * Set on the first probeNavstackEntries call before any work, so even a failing probe never
     * runs again.
     */
    private static boolean sProbedNav = false;

    /** One-shot BFS from the host (and its parent) that dumps short Lists whose first
     *  element looks like a navstack entry. */
    private static void probeNavstackEntries(View host) {
        if (sProbedNav) return;
        sProbedNav = true;
        NativeLog.i(TAG, "navstack-probe BEGIN host=" + host.getClass().getName());
        try {
            java.util.ArrayDeque<Object> q = new java.util.ArrayDeque<Object>();
            java.util.IdentityHashMap<Object, Boolean> visited = new java.util.IdentityHashMap<Object, Boolean>();
            q.add(host);
            android.view.ViewParent p0 = host.getParent();
            if (p0 != null) q.add(p0);
            // The 300,000 budget counts polls. At most 40 entry-like lists are examined, and each
            // List instance is examined only once through seenLists.
            int budget = 300_000;
            int dumpedObjs = 0, scannedLists = 0;
            java.util.IdentityHashMap<Object, Boolean> seenLists = new java.util.IdentityHashMap<Object, Boolean>();
            while (!q.isEmpty() && budget-- > 0) {
                Object obj = q.poll();
                if (obj == null || visited.put(obj, Boolean.TRUE) != null) continue;
                String cn;
                try { cn = obj.getClass().getName(); } catch (Throwable t) { continue; }
                if (scannedLists < 40 && obj instanceof java.util.List) {
                    java.util.List<?> l = (java.util.List<?>) obj;
                    if (!l.isEmpty() && l.size() <= 40 && seenLists.put(obj, Boolean.TRUE) == null) {
                        Object e0 = null;
                        try { e0 = l.get(0); } catch (Throwable ignored) {}
                        // Entry-like: first element has a 1-4 char simple name and is not
                        // text, a number, a map entry or an array.
                        String cn0 = e0 == null ? "" : e0.getClass().getSimpleName();
                        boolean entryLike = e0 != null && cn0.length() >= 1 && cn0.length() <= 4
                                && !(e0 instanceof CharSequence) && !(e0 instanceof Number)
                                && !(e0 instanceof java.util.Map.Entry) && !e0.getClass().isArray();
                        if (entryLike) {
                            scannedLists++;
                            Method boolM = zeroArgBooleanMethod(e0.getClass());
                            // Only dump lists whose first element has a boolean getter or a
                            // reachable screen.
                            String scr0 = describeEntryScreen(e0);
                            boolean welcomeish = boolM != null || !"?".equals(scr0);
                            if (welcomeish) {
                                dumpedObjs++;
                                NativeLog.i(TAG, "navstack-entries list=" + cn + "@"
                                        + Integer.toHexString(System.identityHashCode(obj))
                                        + " size=" + l.size() + " elem=" + e0.getClass().getName()
                                        + " boolMethod=" + (boolM == null ? "none" : boolM.getName())
                                        + " elem0Screen=" + scr0);
                                int i = 0;
                                for (Object ent : l) {
                                    if (ent == null) { NativeLog.i(TAG, "  entry#" + (i++) + " null"); continue; }
                                    Object bv = null;
                                    if (boolM != null) {
                                        // A failing call records "<threw>", so it shows
                                        // differently from a null result.
                                        try { boolM.setAccessible(true); bv = boolM.invoke(ent); } catch (Throwable t) { bv = "<threw>"; }
                                    }
                                    NativeLog.i(TAG, "  entry#" + (i++) + " " + ent.getClass().getName()
                                            + " bool=" + bv
                                            + " screen=" + describeEntryScreen(ent)
                                            + " allBoolMethods=" + allBoolMethods(ent));
                                }
                            }
                        }
                    }
                }
                try {
                    if (obj instanceof java.lang.ref.Reference) {
                        Object r = ((java.lang.ref.Reference<?>) obj).get();
                        if (r != null && !visited.containsKey(r)) q.add(r);
                        continue;
                    }
                    if (obj instanceof java.util.Map) {
                        for (Object v : ((java.util.Map<?, ?>) obj).values()) if (v != null && !visited.containsKey(v)) q.add(v);
                        continue;
                    }
                    if (obj instanceof Iterable) {
                        for (Object e : (Iterable<?>) obj) if (e != null && !visited.containsKey(e)) q.add(e);
                        continue;
                    }
                    if (obj instanceof Object[]) {
                        for (Object e : (Object[]) obj) if (e != null && !visited.containsKey(e)) q.add(e);
                        continue;
                    }
                    // Views other than the host and its parent are visited, but their fields are
                    // not read, which keeps the walk out of the rest of the view tree.
                    if (!(obj instanceof View) || obj == host || obj == p0) {
                        Class<?> k = obj.getClass();
                        int depth = 0;
                        while (k != null && k != Object.class && depth++ < 8) {
                            for (Field f : k.getDeclaredFields()) {
                                if (Modifier.isStatic(f.getModifiers()) || f.getType().isPrimitive()) continue;
                                try { f.setAccessible(true); Object v = f.get(obj); if (v != null && !visited.containsKey(v)) q.add(v); }
                                catch (Throwable ignored) {}
                            }
                            k = k.getSuperclass();
                        }
                    }
                } catch (Throwable ignored) {}
            }
            NativeLog.i(TAG, "navstack-entries: scanned visited=" + visited.size()
                    + " entryListsDumped=" + dumpedObjs);
        } catch (Throwable t) { NativeLog.w(TAG, "navstack-entries: " + t); }
    }

    /** Up to 12 zero-arg Boolean/boolean-returning public methods with their values. */
    private static String allBoolMethods(Object o) {
        // Invokes each public zero-argument boolean or Boolean method except isEmpty and records
        // name=value. Methods that throw are left out, and the list stops after 12 successful
        // calls. Calling these getters runs whatever side effects they have.
        StringBuilder sb = new StringBuilder();
        try {
            Class<?> k = o.getClass();
            int n = 0;
            for (Method m : k.getMethods()) {
                if (m.getParameterCount() != 0) continue;
                Class<?> rt = m.getReturnType();
                if (rt != Boolean.class && rt != boolean.class) continue;
                String mn = m.getName();
                if (mn.equals("isEmpty")) continue;
                Object r = null;
                try { m.setAccessible(true); r = m.invoke(o); } catch (Throwable t) { continue; }
                sb.append(mn).append('=').append(r).append(' ');
                if (++n >= 12) break;
            }
        } catch (Throwable ignored) {}
        return sb.toString();
    }

    /** A List if the candidate is one, else null. */
    private static java.util.List<?> asList(Object o) {
        return (o instanceof java.util.List) ? (java.util.List<?>) o : null;
    }

    /** Zero-arg boolean getter named {@code a}, else the first short-named one returning
     *  java.lang.Boolean. */
    private static Method zeroArgBooleanMethod(Class<?> cls) {
            java.lang.reflect.Method any = null;
            for (Method m : cls.getMethods()) {
                if (m.getParameterCount() != 0) continue;
                Class<?> rt = m.getReturnType();
                if (rt != Boolean.class && rt != boolean.class) continue;
                // The first pass accepts a method named a with a boxed or primitive boolean
                // return. The fallback pass accepts only a boxed Boolean with a one- or
                // two-character name and keeps the first one found.
                if (m.getName().equals("a")) return m;
            }
            for (Method m : cls.getMethods()) {
                if (m.getParameterCount() != 0) continue;
                Class<?> rt = m.getReturnType();
                if (rt == Boolean.class && m.getName().length() <= 2) { if (any == null) any = m; }
            }
            if (any != null) return any;
        return null;
    }

    /** Cheap shallow BFS from an entry to find a Welcome-ish screen instance and
     *  name it (no state reads). Targets welcomev2 / any "*Screen" / "WelcomeV2". */
    private static String describeEntryScreen(Object entry) {
        java.util.ArrayDeque<Object> q = new java.util.ArrayDeque<Object>();
        java.util.IdentityHashMap<Object, Boolean> seen = new java.util.IdentityHashMap<Object, Boolean>();
        q.add(entry);
        // A budget of 80 polls bounds the search. The first object whose class name matches a
        // pattern below is returned as name@identity-hash, and "?" means nothing matched within
        // the budget.
        int budget = 80;
        while (!q.isEmpty() && budget-- > 0) {
            Object cur = q.poll();
            if (cur == null || seen.put(cur, Boolean.TRUE) != null) continue;
            String cn;
            try { cn = cur.getClass().getName(); } catch (Throwable t) { continue; }
            if (cn.contains("welcomev2") || cn.contains(".screen.welcome")
                    || cn.endsWith("Screen") || cn.contains("WelcomeV2")) {
                return cn + "@" + Integer.toHexString(System.identityHashCode(cur));
            }
            Class<?> k = cur.getClass();
            while (k != null && k != Object.class) {
                for (Field f : k.getDeclaredFields()) {
                    if (Modifier.isStatic(f.getModifiers()) || f.getType().isPrimitive()) continue;
                    try { f.setAccessible(true); Object v = f.get(cur); if (v != null && !seen.containsKey(v)) q.add(v); }
                    catch (Throwable ignored) {}
                }
                k = k.getSuperclass();
            }
        }
        return "?";
    }

    /**
     * Compares the runtime class and its superclasses by exact name; interfaces are not
     * considered, and Object itself is never compared.
     */
    private static boolean isSubclassNamed(Class<?> c, String fqName) {
        for (Class<?> k = c; k != null && k != Object.class; k = k.getSuperclass()) {
            if (k.getName().equals(fqName)) return true;
        }
        return false;
    }

    private static String safeToString(Object o) {
        // Caps the text at 200 characters, so a 350-character toString keeps its first 200. A
        // throwing toString yields a fixed marker instead of propagating.
        try { String s = String.valueOf(o); return s.length() > 200 ? s.substring(0, 200) : s; }
        catch (Throwable t) { return "<toString threw>"; }
    }

    /** Composition probes for one host, then a BFS from the host counting reachable
     *  LayoutNodes/compositions and logging each reachable Recomposer's State. */
    private static void probeRecomposerState(View host) {
        // Slot-table decode of every composition under the top-most ancestor (CALVEBEX_DUMP_SLOTS=1).
        if ("1".equals(ENV_CALVEBEX_DUMP_SLOTS)) {
            try {
                View cur = host;
                int guard = 0;
                while (cur.getParent() instanceof View && guard++ < 60) cur = (View) cur.getParent();
                // The decode starts from the top-most ancestor reached within 60 parent steps, and
                // decodeEveryComposition's own run counter still limits how often it happens.
                decodeEveryComposition(cur);
            } catch (Throwable t) { NativeLog.w(TAG, "decode-all(rec): " + t); }
        }
        // Composition probe on the host and its parent.
        for (Object cand : new Object[]{host, host.getParent()}) {
            try {
                if (cand == null) continue;
                String cn = cand.getClass().getName();
                // The host and its parent are probed only when their class names match these
                // patterns. Fields c and d are read by name, and the value of c's field b, when
                // present, is decoded as a slot table.
                if (!(cn.startsWith("com.reddit.screen.RedditComposeView")
                        || cn.endsWith("ComposeView") || cn.endsWith("AbstractComposeView"))) continue;
                Object hasComposition = invokeNoArg(cand, "getHasComposition");
                Object comp = readField(cand, "c");
                Object parentCtx = readField(cand, "d");
                Object compImpl = comp != null ? readField(comp, "b") : null;
                NativeLog.i(TAG, "composition-probe " + cn + "@" + Integer.toHexString(System.identityHashCode(cand))
                        + " hasComposition=" + hasComposition
                        + " wrapped(c)=" + (comp == null ? "null" : comp.getClass().getName())
                        + " innerComp(c.b)=" + (compImpl == null ? "null" : compImpl.getClass().getName())
                        + " parentCtx(d)=" + (parentCtx == null ? "null" : parentCtx.getClass().getName()));
                if (compImpl != null) decodeSlotTable(compImpl);
            } catch (Throwable t) {
                NativeLog.w(TAG, "composition-probe: " + t);
            }
        }
        if ("1".equals(ENV_CALVEBEX_DUMP_SLOTS)) {
            try { probeNavstackEntries(host); } catch (Throwable t) { NativeLog.w(TAG, "navstack-probe(rec): " + t); }
        }
        // Filled by the walk below: hits and found are deduplicated with contains, stats[0] counts
        // visited objects, and stats[1] becomes 1 once a composition or slot table is reached.
        ArrayList<Object> hits = new ArrayList<Object>();
        Object firstRecomposer = null;
        int[] nodeCount = new int[]{0};
        int[] stats = new int[]{0,0};
        ArrayList<Object> found = new ArrayList<Object>();
        try {
            java.util.ArrayDeque<Object> q = new java.util.ArrayDeque<Object>();
            java.util.IdentityHashMap<Object, Boolean> visited = new java.util.IdentityHashMap<Object, Boolean>();
            q.add(host);
            android.view.ViewParent p0 = host.getParent();
            if (p0 != null) q.add(p0);
            int budget = 200_000;
            while (!q.isEmpty() && budget-- > 0) {
                Object obj = q.poll();
                if (obj == null || visited.put(obj, Boolean.TRUE) != null) continue;
                stats[0]++;
                String cn;
                try { cn = obj.getClass().getName(); } catch (Throwable t) { continue; }
                // A layout node is recognized by a class name ending in LayoutNode or by the exact
                // node class name on this line.
                if (cn.equals("androidx.compose.ui.node.h") || cn.endsWith("LayoutNode")) nodeCount[0]++;
                if (cn.equals("zva") || cn.endsWith("CompositionImpl")) { stats[1]=1; if (!found.contains(obj)) found.add(obj); }
                else if (cn.endsWith("SlotTable")) stats[1]=1;
                if (cn.equals("androidx.compose.runtime.Recomposer") || cn.equals("androidx.compose.runtime.f")) {
                    if (firstRecomposer == null) firstRecomposer = obj; if (!hits.contains(obj)) hits.add(obj);
                }
                try {
                    if (obj instanceof java.lang.ref.Reference) {
                        Object r = ((java.lang.ref.Reference<?>) obj).get();
                        if (r != null && !visited.containsKey(r)) q.add(r);
                        continue;
                    }
                    if (obj instanceof java.util.Map) {
                        try {
                            for (Object v : ((java.util.Map<?, ?>) obj).values()) if (v != null && !visited.containsKey(v)) q.add(v);
                        } catch (Throwable t) {}
                        // Unlike the other walks, map keys are queued here as well as values; a
                        // failure while iterating the values does not stop the keys.
                        for (Object k : ((java.util.Map<?, ?>) obj).keySet()) if (k != null && !visited.containsKey(k)) q.add(k);
                        continue;
                    }
                    if (obj instanceof Iterable) {
                        for (Object e : (Iterable<?>) obj) if (e != null && !visited.containsKey(e)) q.add(e);
                        continue;
                    }
                    if (obj instanceof Object[]) {
                        for (Object e : (Object[]) obj) if (e != null && !visited.containsKey(e)) q.add(e);
                        continue;
                    }
                    if (!(obj instanceof View) || obj == host || obj == p0) {
                        Class<?> k = obj.getClass();
                        int depth = 0;
                        while (k != null && k != Object.class && depth++ < 8) {
                            for (Field f : k.getDeclaredFields()) {
                                if (Modifier.isStatic(f.getModifiers()) || f.getType().isPrimitive()) continue;
                                try { f.setAccessible(true); Object v = f.get(obj);
                                    if (v != null && !visited.containsKey(v)) q.add(v); }
                                catch (Throwable t) {}
                            }
                            k = k.getSuperclass();
                        }
                    }
                } catch (Throwable t) {}
            }
        } catch (Throwable t) { NativeLog.w(TAG, "recomposer-probe walk: " + t); }
        NativeLog.i(TAG, "layoutnode-reach-probe host=@" + Integer.toHexString(System.identityHashCode(host))
                + " " + host.getClass().getName()
                + " totalLayoutNodesReachable=" + nodeCount[0]
                + " objectsVisited=" + stats[0]
                + " reachedComposition=" + (stats[1]==1) + " distinctCompositions=" + found.size());
        // The per-composition decode runs once per process, on the first call made with
        // CALVEBEX_DUMP_SLOTS=1.
        if ("1".equals(ENV_CALVEBEX_DUMP_SLOTS) && !sDumpedAllComps) {
            sDumpedAllComps = true;
            int ci = 0;
            for (Object c : found) {
                NativeLog.i(TAG, "allcomp #" + (ci++) + " " + c.getClass().getName()
                        + "@" + Integer.toHexString(System.identityHashCode(c)));
                try { decodeSlotTable(c); } catch (Throwable ignored) {}
            }
        }
        if (hits.isEmpty()) {
            NativeLog.i(TAG, "recomposer-probe: none reachable from " + host.getClass().getName());
            return;
        }
        // For each recomposer, the first declared field, in reflection order, whose getValue
        // returns a Recomposer$State is reported with that field's name; "?" remains when none
        // does.
        for (Object r : hits) {
            String state = "?";
            try {
                for (Field f : r.getClass().getDeclaredFields()) {
                    try {
                        f.setAccessible(true);
                        Object sv = f.get(r);
                        if (sv == null) continue;
                        Object v = invokeNoArg(sv, "getValue");
                        if (v != null && v.getClass().getName().equals(
                                "androidx.compose.runtime.Recomposer$State")) {
                            state = v + " (field " + f.getName() + ")";
                            break;
                        }
                    } catch (Throwable t) {}
                }
            } catch (Throwable t) {}
            NativeLog.i(TAG, "recomposer-probe @" + Integer.toHexString(System.identityHashCode(r))
                    + " " + r.getClass().getName() + " state=" + state);
        }
    }

    /**
     * Collects a view when its class name ends with AndroidComposeView or findRootLayoutNode finds
     * a layout-node-like value in it. The search continues into children after a match, so an
     * outer host and a nested host can both be listed, outer first.
     */
    private static void collectComposeViews(View root, List<View> out) {
        if (root == null) return;
        String cn;
        try { cn = root.getClass().getName(); } catch (Throwable t) { return; }
        boolean has = cn.endsWith("AndroidComposeView");
        if (!has && findRootLayoutNode(root) != null) has = true;
        if (has) out.add(root);
        if (root instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) root;
            for (int i = 0; i < g.getChildCount(); i++) collectComposeViews(g.getChildAt(i), out);
        }
    }

    /**
     * Starts from getRoot's result when it is layout-node-like, then lets any field of the view's
     * class chain replace it when that field's subtree count is strictly larger. Example: getRoot
     * with 3 nodes and a field with 10 nodes gives the field, and a tie keeps the earlier
     * candidate. Returns null when nothing qualifies.
     */
    private static Object findRootLayoutNode(View acvHost) {
        if (acvHost == null) return null;
        Object primary = invokeNoArg(acvHost, "getRoot");
        Object best = null;
        int bestSize = -1;
        if (isLayoutNodeLike(primary)) {
            best = primary;
            bestSize = subtreeCount(primary, 0, new IdentityHashMap<Object, Boolean>());
        }
        for (Class<?> k = acvHost.getClass(); k != null && k != Object.class; k = k.getSuperclass()) {
            for (Field f : k.getDeclaredFields()) {
                try {
                    f.setAccessible(true);
                    Object v = f.get(acvHost);
                    if (v == primary) continue;
                    if (!isLayoutNodeLike(v)) continue;
                    int sz = subtreeCount(v, 0, new IdentityHashMap<Object, Boolean>());
                    if (sz > bestSize) { bestSize = sz; best = v; }
                } catch (Throwable t) {}
            }
        }
        return best;
    }

    /**
     * Counts distinct nodes reachable through layoutNodeChildren, cut off below depth 40. A node
     * seen before adds 0, so shared children are counted once.
     */
    private static int subtreeCount(Object node, int depth, IdentityHashMap<Object, Boolean> visited) {
        if (node == null || depth > 40) return 0;
        if (visited.put(node, Boolean.TRUE) != null) return 0;
        int n = 1;
        List<Object> kids = layoutNodeChildren(node);
        if (kids != null) for (Object k : kids) n += subtreeCount(k, depth + 1, visited);
        return n;
    }

    /**
     * A value is treated as a layout node when its class name says so, or when layoutNodeChildren
     * finds at least one child of its own exact class.
     */
    private static boolean isLayoutNodeLike(Object o) {
        if (o == null) return false;
        String cn;
        try { cn = o.getClass().getName(); } catch (Throwable t) { return false; }
        if (cn.endsWith("LayoutNode") || cn.equals("androidx.compose.ui.node.h")) return true;
        List<Object> kids = layoutNodeChildren(o);
        return kids != null && !kids.isEmpty();
    }

    /**
     * Finds children without relying on field names. Every field value that looks like a vector
     * (see duckVectorContent), directly or one field deeper, is filtered to elements of exactly
     * the node's class. The largest such list and the union of all are kept, and the union wins
     * only when it is larger. Example: 3 children in one vector plus 2 different ones in another
     * give the 5-element union; if the 2 are among the 3, the 3-element list is returned.
     */
    private static List<Object> layoutNodeChildren(Object node) {
        if (node == null) return null;
        Class<?> nc = node.getClass();
        List<Object> bestSame = null;
        java.util.LinkedHashSet<Object> unionSame = new java.util.LinkedHashSet<Object>();
        boolean sawVector = false;
        for (Class<?> k = nc; k != null && k != Object.class; k = k.getSuperclass()) {
            for (Field f : k.getDeclaredFields()) {
                try {
                    f.setAccessible(true);
                    Object v = f.get(node);
                    if (v == null || v instanceof View) continue;
                    Object[] c = duckVectorContent(v);
                    // A direct vector sets sawVector even when none of its elements match, while a
                    // nested one sets it only when it adds matches. So null means no vector was
                    // seen at all, and an empty list means vectors were seen but held no children.
                    if (c != null) {
                        sawVector = true;
                        List<Object> same = sameTyped(c, nc);
                        if (bestSame == null || same.size() > bestSame.size()) bestSame = same;
                        unionSame.addAll(same);
                        continue;
                    }
                    Class<?> vc = v.getClass();
                    for (Field f2 : vc.getDeclaredFields()) {
                        try {
                            f2.setAccessible(true);
                            Object v2 = f2.get(v);
                            if (v2 == null || v2 == v || v2 instanceof View) continue;
                            Object[] c2 = duckVectorContent(v2);
                            if (c2 == null) continue;
                            List<Object> same = sameTyped(c2, nc);
                            if (same.isEmpty()) continue;
                            sawVector = true;
                            if (bestSame == null || same.size() > bestSame.size()) bestSame = same;
                            unionSame.addAll(same);
                        } catch (Throwable t) {}
                    }
                } catch (Throwable t) {}
            }
        }
        if (!sawVector) return null;
        List<Object> unionList = unionSame.isEmpty() ? null : new ArrayList<Object>(unionSame);
        if (unionList != null && bestSame != null && unionList.size() > bestSame.size()) return unionList;
        return bestSame != null ? bestSame : (unionList != null ? unionList : Collections.<Object>emptyList());
    }

    /**
     * Uses exact class equality, so subclasses of the node class are not counted as children.
     */
    private static List<Object> sameTyped(Object[] content, Class<?> nodeClass) {
        ArrayList<Object> out = new ArrayList<Object>();
        if (content == null) return out;
        for (Object o : content) if (o != null && o.getClass() == nodeClass) out.add(o);
        return out;
    }

    /**
     * One line per field across the class chain, with its declared type. Vector-like values show
     * their element count and a per-class tally, marked when the node's own class appears among
     * them.
     */
    private static String fieldInventory(Object node) {
        StringBuilder sb = new StringBuilder();
        try {
            Class<?> nc = node.getClass();
            for (Class<?> k = nc; k != null && k != Object.class; k = k.getSuperclass()) {
                for (Field f : k.getDeclaredFields()) {
                    try {
                        f.setAccessible(true);
                        Object v = f.get(node);
                        sb.append("  ").append(f.getName()).append(": ").append(f.getType().getSimpleName());
                        if (v == null) { sb.append(" = null\n"); continue; }
                        Object[] vec = duckVectorContent(v);
                        if (vec != null) {
                            LinkedHashMap<String,Integer> byClass = new LinkedHashMap<String,Integer>();
                            for (Object c : vec) {
                                String cn = c == null ? "null" : c.getClass().getName();
                                byClass.merge(cn, 1, Integer::sum);
                            }
                            sb.append(" = VECTOR[").append(vec.length).append("] ").append(byClass);
                            if (vec.length > 0 && byClass.containsKey(nc.getName())) sb.append(" <-- SAME-TYPED children");
                            sb.append('\n');
                        } else {
                            sb.append(" = ").append(v.getClass().getSimpleName()).append('\n');
                        }
                    } catch (Throwable t) {}
                }
            }
        } catch (Throwable t) { sb.append("  inventory threw: ").append(t).append('\n'); }
        return sb.toString();
    }

    /**
     * An Object[] is returned as is. Otherwise the first Object[]-typed and first int-typed
     * declared fields are taken as content and size. Size is clamped to the array length, and a
     * smaller size yields a trimmed copy: content of 16 with size 5 gives 5 elements, while size
     * -1 or 20 gives all 16.
     */
    private static Object[] duckVectorContent(Object v) {
        if (v == null) return null;
        if (v instanceof Object[]) return (Object[]) v;
        Object[] content = null;
        int size = -1;
        for (Field f : v.getClass().getDeclaredFields()) {
            try {
                f.setAccessible(true);
                if (content == null && f.getType() == Object[].class) content = (Object[]) f.get(v);
                else if (size < 0 && f.getType() == int.class) size = f.getInt(v);
            } catch (Throwable t) {}
        }
        if (content == null) return null;
        if (size < 0 || size > content.length) size = content.length;
        if (size == content.length) return content;
        Object[] trimmed = new Object[size];
        System.arraycopy(content, 0, trimmed, 0, size);
        return trimmed;
    }

    /**
     * Indented text dump of at most 121 views and 17 levels. count is shared across the whole
     * recursion, and indentation stops growing after 14 levels.
     */
    private static void dumpViewTree(View v, int depth, int[] count, StringBuilder sb) {
        if (v == null) return;
        if (depth > 16 || count[0] > 120) return;
        count[0]++;
        for (int i = 0; i < depth && i < 14; i++) sb.append("  ");
        int w = 0, h = 0, vis = -1;
        try { w = v.getRight() - v.getLeft(); h = v.getBottom() - v.getTop(); vis = v.getVisibility(); } catch (Throwable t) {}
        String cn;
        try { cn = v.getClass().getName(); } catch (Throwable t) { cn = "?"; }
        sb.append(cn).append(' ').append(w).append('x').append(h).append(" vis=").append(vis);
        // Tagged as a Compose host when getRoot returns an object whose class name ends with
        // LayoutNode.
        try { Object rn = invokeNoArg(v, "getRoot");
            if (rn != null && rn.getClass().getName().endsWith("LayoutNode")) sb.append(" [COMPOSE-HOST]"); }
        catch (Throwable t) {}
        try { if (v.getParent() == null) sb.append(" [NO-PARENT]"); } catch (Throwable t) {}
        try {
            if (v instanceof ViewGroup) sb.append(" children=").append(((ViewGroup) v).getChildCount());
        } catch (Throwable t) {}
        sb.append('\n');
        if (v instanceof ViewGroup) {
            int kids = 0;
            try { kids = ((ViewGroup) v).getChildCount(); } catch (Throwable t) {}
            for (int i = 0; i < kids; i++) {
                try { dumpViewTree(((ViewGroup) v).getChildAt(i), depth + 1, count, sb); }
                catch (Throwable t) {}
            }
        }
    }

    /**
     * Pre-order dump up to depth 24. counts[0] counts nodes, counts[1] counts nodes with both
     * dimensions positive, and counts[2] counts nodes where either dimension stayed unreadable; a
     * width of 0 counts in neither.
     */
    private static void dumpNode(Object node, int depth, int[] counts,
                                 List<String> texts, IdentityHashMap<Object, Boolean> visited,
                                 StringBuilder tree) throws Exception {
        if (node == null || depth > 24) return;
        if (visited.put(node, Boolean.TRUE) != null) return;
        counts[0]++;
        int w = -1, h = -1;
        // Size comes from getWidth and getHeight when both return Integer. Otherwise it comes from
        // the width and height fields of layoutDelegate.measurePassDelegate, each read separately.
        Object wm = invokeNoArg(node, "getWidth");
        Object hm = invokeNoArg(node, "getHeight");
        if (wm instanceof Integer && hm instanceof Integer) {
            w = (Integer) wm; h = (Integer) hm;
        } else {
            Object ald = readField(node, "layoutDelegate");
            Object mpd = ald == null ? null : readField(ald, "measurePassDelegate");
            Object mw = mpd == null ? null : readField(mpd, "width");
            Object mh = mpd == null ? null : readField(mpd, "height");
            if (mw instanceof Integer) w = (Integer) mw;
            if (mh instanceof Integer) h = (Integer) mh;
        }
        if (w > 0 && h > 0) counts[1]++;
        if (w < 0 || h < 0) counts[2]++;
        // Texts found at this node are the entries added after textsBefore. Each node's modifier
        // chain gets a fresh visited map, so text is not deduplicated across nodes here.
        int textsBefore = texts.size();
        Object outer = readField(node, "nodes");
        if (outer != null) {
            Object head = readField(outer, "head");
            walkModifierChain(head, texts, new IdentityHashMap<Object, Boolean>(), 0);
        }
        List<Object> kids = layoutNodeChildren(node);
        int kidCount = kids == null ? 0 : kids.size();
        // One tree line per node for the first 80 nodes (cls/size/kids/policy/mods/draw/text).
        if (counts[0] <= 80) {
            for (int i = 0; i < depth && i < 12; i++) tree.append("  ");
            tree.append(simpleName(node))
                .append(' ').append(w < 0 ? "?" : String.valueOf(w))
                .append('x').append(h < 0 ? "?" : String.valueOf(h))
                .append(" kids=").append(kidCount);
            tree.append(" policy=").append(String.valueOf(measurePolicyName(node)));
            tree.append(" mods=[").append(modifierChainNames(node)).append(']');
            String draw = drawModifierSummary(node);
            if (!draw.isEmpty()) tree.append(" draw=[").append(draw).append(']');
            int newText = texts.size() - textsBefore;
            if (newText > 0) tree.append(" text=").append(texts.subList(textsBefore, texts.size()));
            tree.append('\n');
        }
        if (kids != null) for (Object k : kids) dumpNode(k, depth + 1, counts, texts, visited, tree);
    }

    /**
     * Prefers a field named measurePolicy. Otherwise it returns the class name of the first field
     * value whose class name contains one of the listed substrings, or null, which the tree line
     * prints as "null".
     */
    private static String measurePolicyName(Object node) {
        try {
            Object mp = readField(node, "measurePolicy");
            if (mp != null) return mp.getClass().getName();
        } catch (Throwable t) {}
        try {
            for (Class<?> k = node.getClass(); k != null && k != Object.class; k = k.getSuperclass()) {
                for (Field f : k.getDeclaredFields()) {
                    try {
                        f.setAccessible(true);
                        Object v = f.get(node);
                        if (v == null || v instanceof View) continue;
                        String cn = v.getClass().getName();
                        if (cn.contains("MeasurePolicy") || cn.contains("$measure") || cn.contains("MeasureBlocks")) return cn;
                    } catch (Throwable t) {}
                }
            }
        } catch (Throwable t) {}
        return null;
    }

    /**
     * Lists the simple class names along the modifier chain from nodes.head through child links,
     * at most 24 entries, stopping at a repeat or a self-link; inner-class names keep their $
     * part.
     */
    private static String modifierChainNames(Object node) {
        StringBuilder sb = new StringBuilder();
        try {
            Object outer = readField(node, "nodes");
            if (outer == null) return "";
            Object cur = readField(outer, "head");
            IdentityHashMap<Object, Boolean> vis = new IdentityHashMap<Object, Boolean>();
            int n = 0;
            while (cur != null && n++ < 24) {
                if (vis.put(cur, Boolean.TRUE) != null) break;
                String cn = cur.getClass().getName();
                int dot = cn.lastIndexOf('.');
                String tail = dot >= 0 ? cn.substring(dot + 1) : cn;
                if (sb.length() > 0) sb.append(',');
                sb.append(tail);
                Object nxt = readField(cur, "child");
                if (nxt == cur) break;
                cur = nxt;
            }
        } catch (Throwable t) {}
        return sb.toString();
    }

    /**
     * Collects tag words from the class names of the node's field values and one level of their
     * fields; the insertion-ordered set keeps each tag once, in first-seen order.
     */
    private static String drawModifierSummary(Object node) {
        java.util.LinkedHashSet<String> hits = new java.util.LinkedHashSet<String>();
        try {
            for (Class<?> k = node.getClass(); k != null && k != Object.class; k = k.getSuperclass()) {
                for (Field f : k.getDeclaredFields()) {
                    try {
                        f.setAccessible(true);
                        Object v = f.get(node);
                        if (v == null) continue;
                        addDrawHit(hits, v.getClass().getName());
                        for (Field f2 : v.getClass().getDeclaredFields()) {
                            try {
                                f2.setAccessible(true);
                                Object v2 = f2.get(v);
                                if (v2 != null) addDrawHit(hits, v2.getClass().getName());
                            } catch (Throwable t) {}
                        }
                    } catch (Throwable t) {}
                }
            }
        } catch (Throwable t) {}
        return String.join(",", hits);
    }

    private static void addDrawHit(java.util.Set<String> hits, String cn) {
        if (cn == null) return;
        for (String tag : new String[]{"Background", "Painter", "Image", "Text",
                "Shadow", "Clip", "Draw", "Border", "GraphicsLayer"}) {
            // Only the first matching tag, in list order, is added per class name, so a name
            // containing both Draw and Text adds just Text.
            if (cn.contains(tag)) { hits.add(tag); return; }
        }
    }

    private static String simpleName(Object o) {
        try { String n = o.getClass().getName(); int i = n.lastIndexOf('.'); return i>=0 ? n.substring(i+1) : n; }
        catch (Throwable t) { return "?"; }
    }

    /**
     * Follows the modifier chain through child links for at most 256 nodes, adding every non-empty
     * string found in the two text node types. The visited map comes from the caller, and the walk
     * ends at an already visited node or at a node linking to itself.
     */
    private static void walkModifierChain(Object firstNode,
                                          List<String> texts,
                                          IdentityHashMap<Object, Boolean> visited,
                                          int depth) throws Exception {
        Object cur = firstNode;
        int safety = 0;
        while (cur != null && safety++ < 256) {
            if (visited.put(cur, Boolean.TRUE) != null) return;
            String cn;
            try { cn = cur.getClass().getName(); } catch (Throwable t) { return; }
            if (cn.endsWith("TextStringSimpleNode")) {
                Object t = readField(cur, "text");
                if (t instanceof String) {
                    String s = (String) t;
                    if (!s.isEmpty()) texts.add(s);
                }
            } else if (cn.endsWith("TextAnnotatedStringNode")) {
                // For annotated text, the node's text field holds an object whose getText() result
                // is preferred, with its own text field as the fallback. Only String values are
                // kept, so any other text type is ignored.
                Object holder = readField(cur, "text");
                if (holder != null) {
                    Object ann = invokeNoArg(holder, "getText");
                    if (ann == null) ann = readField(holder, "text");
                    if (ann instanceof String) {
                        String s = (String) ann;
                        if (!s.isEmpty()) texts.add(s);
                    }
                }
            }
            Object next = readField(cur, "child");
            if (next == cur) return;
            cur = next;
        }
    }

    /** Reads a {@code MutableVector}'s {@code content} array trimmed to its {@code size} field. */
    private static Object[] extractContent(Object mutableVector) {
        try {
            Object contentArr = readField(mutableVector, "content");
            Object sizeObj = readField(mutableVector, "size");
            if (!(contentArr instanceof Object[])) return null;
            Object[] content = (Object[]) contentArr;
            // Fields content and size are found by name up the class chain. A non-Integer size
            // means the whole array is used, an out-of-range size is clamped to the length, and a
            // smaller size returns a copy of the live prefix, e.g. content of 16 with size 3 gives
            // 3 elements.
            int size = sizeObj instanceof Integer ? (Integer) sizeObj : content.length;
            if (size < 0 || size > content.length) size = content.length;
            if (size == content.length) return content;
            Object[] trimmed = new Object[size];
            System.arraycopy(content, 0, trimmed, 0, size);
            return trimmed;
        } catch (Throwable t) { return null; }
    }

    /**
     * Greedy word wrap: a word joins the current line while the measured candidate fits maxWidth;
     * otherwise the line is emitted and the word starts the next one. A single word wider than
     * maxWidth still gets its own line instead of being split. Empty text or a non-positive width
     * gives no lines.
     */
    private static List<String> wrapText(String text, Paint paint, int maxWidth) {
        ArrayList<String> out = new ArrayList<String>();
        if (text == null || text.isEmpty() || maxWidth <= 0) return out;
        String[] words = text.split("\\s+");
        StringBuilder line = new StringBuilder();
        for (String w : words) {
            if (w.isEmpty()) continue;
            String cand = line.length() == 0 ? w : (line.toString() + " " + w);
            float width;
            try { width = paint.measureText(cand); }
            catch (Throwable t) { width = cand.length() * paint.getTextSize() * 0.55f; }
            // The empty-line test puts the first word on a line no matter its width, so an emitted
            // line is never empty.
            if (width <= maxWidth || line.length() == 0) {
                line.setLength(0);
                line.append(cand);
            } else {
                out.add(line.toString());
                line.setLength(0);
                line.append(w);
            }
        }
        if (line.length() > 0) out.add(line.toString());
        return out;
    }

    /** Reads a declared field by name, searching up the superclass chain. */
    private static Object readField(Object target, String fieldName) {
        // Searches the runtime class and then each superclass for a declared field with that name,
        // including non-public ones, and reads the first match. A null target, a missing field, an
        // access failure and a null value all return null, with no way to tell them apart.
        if (target == null) return null;
        try {
            Class<?> c = target.getClass();
            while (c != null) {
                try {
                    Field f = c.getDeclaredField(fieldName);
                    f.setAccessible(true);
                    return f.get(target);
                } catch (NoSuchFieldException notHere) {
                    c = c.getSuperclass();
                }
            }
            return null;
        } catch (Throwable t) { return null; }
    }

    /**
     * Finds the first class in the chain that declares a zero-argument method with that name, of
     * any visibility, and invokes it; same-named methods with parameters are not considered. Void
     * methods, missing methods, exceptions and null results all give null.
     */
    private static Object invokeNoArg(Object target, String name) {
        if (target == null) return null;
        try {
            Class<?> c = target.getClass();
            while (c != null) {
                try {
                    Method m = c.getDeclaredMethod(name);
                    m.setAccessible(true);
                    return m.invoke(target);
                } catch (NoSuchMethodException notHere) {
                    c = c.getSuperclass();
                }
            }
            return null;
        } catch (Throwable t) { return null; }
    }
}
