/*
 * Produces a line-based text snapshot of what is on screen. dump visits the root view and then
 * each visible layer from WindowOverlayStack.snapshot, and walk recurses through each subtree,
 * carrying a running offset and clip rectangle. emitView turns each visible view into a NODE line
 * and passes views with an accessibility provider to walkProvider and WebViews to requestWeb; both
 * append their own lines to the same sink. One int[] counter passes through every call, so
 * MAX_NODES limits the whole dump across all windows. Each line carries the dump's sequence
 * number, and WebView results arrive later through a JavaScript callback, possibly after the END
 * line.
 */
package com.calvebex.loader;

import android.graphics.Rect;
import android.text.method.PasswordTransformationMethod;
import android.view.DragEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.accessibility.AccessibilityNodeProvider;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import java.util.ArrayDeque;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;

/**
 * View-tree text dump: walks the root view and every {@link WindowOverlayStack}
 * layer, emitting one line per visible node with its bounds, text / hint /
 * contentDescription, class and interaction flags. {@code BEGIN}/{@code END}
 * (or {@code ERROR}) lines bracket each walk and {@code WIN} lines delimit each
 * window's subtree. Views exposing an {@link AccessibilityNodeProvider} also get
 * their virtual nodes walked, and WebViews get an asynchronous DOM text dump.
 *
 * <p>Enabled when CALVEBEX_DUMP_TREE_EVERY is set and CALVEBEX_TEXT_DUMP is not "0".
 */
public final class ViewTextDump {

    public static final String TAG = "Mac.apk.TextDump";

    /**
     * Read once when the class loads. The tree-dump variable only has to exist, with any value,
     * while the text-dump variable turns the dump off only when it is exactly "0".
     */
    public static final boolean ENABLED =
            System.getenv("CALVEBEX_DUMP_TREE_EVERY") != null
            && !"0".equals(System.getenv("CALVEBEX_TEXT_DUMP"));

    /**
     * Gates only requestWeb. Leaving the variable unset, or giving it any value other than "0",
     * keeps WebView DOM dumps on.
     */
    private static final boolean WEB =
            !"0".equals(System.getenv("CALVEBEX_TEXT_DUMP_WEB"));

    /**
     * Counts NODE lines from views and virtual nodes together. Once it is reached, walk returns at
     * once and walkProvider's loop stops.
     */
    private static final int MAX_NODES = 5000; // global node cap per dump
    private static final int MAX_VNODES = 2000; // per-host virtual node cap
    /**
     * Serves as both the character cap in json and the element cap inside WEB_JS, where it is
     * spliced into the script source, so changing it changes both.
     */
    private static final int MAX_TEXT = 400;
    /**
     * A request older than this is sent again even if its callback never arrived.
     */
    private static final long WEB_RETRY_MS = 10_000;
    /**
     * Incremented once per dump call, so the first dump is seq=1.
     */
    private static final AtomicInteger SEQ = new AtomicInteger();

    /** WebViews with a DOM request in flight, mapped to the time it was sent. */
    private static final Map<Object, Long> WEB_INFLIGHT = Collections.synchronizedMap(new WeakHashMap<>());

    /**
     * The script returns a JSON string with the viewport size w and h, up to MAX_TEXT entries in
     * n, and up to 4000 characters of body text, or {err} on an exception. Each entry is [left,
     * top, right, bottom, clickable, tag, text] in viewport CSS pixels, with text cut to 300
     * characters. Password inputs contribute their placeholder or aria-label instead of their
     * value. Every descendant is visited, so a clickable parent and its children can both report
     * the same text.
     */
    public static final String WEB_JS =
            // Collects visible, on-screen elements with their text and whether they look clickable.
            "(function(){try{"
            + "var W=window.innerWidth||document.documentElement.clientWidth,"
            + "H=window.innerHeight||document.documentElement.clientHeight,out=[],"
            + "C={A:1,BUTTON:1,INPUT:1,SELECT:1,TEXTAREA:1,LABEL:1,SUMMARY:1,OPTION:1},"
            + "R={button:1,link:1,checkbox:1,radio:1,tab:1,menuitem:1,option:1,switch:1},"
            // Non-rendering elements are skipped.
            + "S={SCRIPT:1,STYLE:1,NOSCRIPT:1,TEMPLATE:1,HEAD:1,META:1,LINK:1,TITLE:1},"
            + "all=document.body?document.body.getElementsByTagName('*'):[];"
            + "function sp(s){return (s||'').replace(/\\s+/g,' ').trim();}"
            + "for(var i=0;i<all.length&&out.length<" + MAX_TEXT + ";i++){"
            + "var e=all[i],tn=e.tagName;"
            + "if(S[tn])continue;"
            + "var r=e.getBoundingClientRect();"
            + "if(r.width<1||r.height<1||r.right<=0||r.bottom<=0||r.left>=W||r.top>=H)continue;"
            + "var cs=getComputedStyle(e);"
            + "if(cs.visibility==='hidden'||cs.display==='none'||parseFloat(cs.opacity)===0)continue;"
            + "var role=(e.getAttribute('role')||'').toLowerCase(),"
            + "clk=!!(C[tn]||R[role]||e.hasAttribute('onclick')||cs.cursor==='pointer'),t='';"
            + "if(tn==='INPUT'||tn==='TEXTAREA'||tn==='SELECT'){"
            + "t=(e.type==='password'?'':e.value)||e.placeholder||e.getAttribute('aria-label')||'';"
            // Clickable elements take their whole subtree text; others only when they own direct text.
            + "}else if(clk){t=e.innerText||e.textContent||'';}else{"
            + "var own='';for(var c=e.firstChild;c;c=c.nextSibling)if(c.nodeType===3)own+=c.nodeValue;"
            + "if(sp(own))t=e.innerText||own;"
            + "}t=sp(t);"
            + "if(!t)t=sp(e.getAttribute('aria-label')||e.getAttribute('title')||(tn==='IMG'?e.getAttribute('alt'):''));"
            + "if(!t)continue;"
            + "out.push([Math.round(r.left),Math.round(r.top),Math.round(r.right),Math.round(r.bottom),clk?1:0,tn.toLowerCase(),t.substring(0,300)]);"
            + "}return JSON.stringify({w:W,h:H,n:out,body:sp(document.body?document.body.innerText:'').substring(0,4000)});"
            + "}catch(x){return JSON.stringify({err:String(x)});}})()";

    /** Cache of {@link #overrides} results, keyed by class name and method name. */
    private static final Map<String, Boolean> OVERRIDES = Collections.synchronizedMap(new HashMap<>());

    private ViewTextDump() {
    }

    /** Dumps the tree to the log when enabled. */
    public static void dumpToLog(View root, int yOffsetPx) {
        // When disabled, or when root is null, nothing is logged, not even BEGIN/END.
        if (!ENABLED || root == null) return;
        // Each line goes to NativeLog.i as a separate call.
        dump(root, yOffsetPx, line -> NativeLog.i(TAG, line));
    }

    /** Walk every window, emitting lines via {@code sink}. Returns node count. */
    public static int dump(View root, int yOffsetPx, Consumer<String> sink) {
        // Once past this check, BEGIN and END are always emitted, with an ERROR line between them
        // if anything throws.
        if (root == null || sink == null) return 0;
        int seq = SEQ.incrementAndGet();
        // A one-element array works as a mutable counter that walk, emitView and walkProvider all
        // increment by reference.
        int[] count = new int[]{0};
        try {
            // The root's bounds in its parent's coordinates serve as window a's box and as its
            // first clip. yOffsetPx is not applied to the root, only to overlay layers.
            Rect full = new Rect(root.getLeft(), root.getTop(), root.getRight(), root.getBottom());
            sink.accept("BEGIN seq=" + seq + " root=" + box(full));
            sink.accept("WIN seq=" + seq + " id=a b=" + box(full) + " modal=0 touchable=1 cls=" + className(root));
            // Offsets start at 0 because walk adds the view's own left and top, so the root lands
            // at getLeft/getTop.
            walk(root, 0, 0, full, 0, "a", seq, sink, count);

            List<WindowOverlayStack.Layer> layers = Collections.emptyList();
            try {
                // If the snapshot fails, the dump continues as if there were no overlay layers,
                // and the root window's lines still stand.
                layers = WindowOverlayStack.snapshot();
            } catch (Throwable ignored) {
            }
            // Incremented only for visible layers, so ids run o0, o1 and so on without gaps for
            // skipped layers.
            int windowId = 0;
            for (WindowOverlayStack.Layer layer : layers) {
                View win = layer.view;
                if (win == null || win.getVisibility() != View.VISIBLE) continue; // hidden window = invisible
                // Layer bounds shifted down by yOffsetPx.
                Rect rect = new Rect(layer.bounds.left, layer.bounds.top + yOffsetPx,
                        layer.bounds.left + layer.bounds.width(), layer.bounds.top + yOffsetPx + layer.bounds.height());
                WindowManager.LayoutParams params = layer.params;
                int flags = params != null ? params.flags : 0;
                boolean touchable = (flags & WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE) == 0;
                // modal is 1 only when the window takes touches, can take focus and does not pass
                // outside touches through. With flags 0 that gives modal=1 touchable=1, while
                // FLAG_NOT_TOUCH_MODAL alone gives modal=0 touchable=1.
                boolean modal = touchable
                        && (flags & WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE) == 0
                        && (flags & WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL) == 0;
                String id = "o" + windowId++;
                sink.accept("WIN seq=" + seq + " id=" + id + " b=" + box(rect)
                        + " modal=" + (modal ? 1 : 0) + " touchable=" + (touchable ? 1 : 0)
                        + " cls=" + className(win));
                // The offset is chosen so that walk's tx plus win.getLeft() equals rect.left. For
                // example, bounds top 100, yOffsetPx 50 and win.getTop() 0 give ty=150, so the
                // window's node starts at y=150. The layer rect also becomes the clip.
                walk(win, rect.left - win.getLeft(), rect.top - win.getTop(), rect, 0, id, seq, sink, count);
            }
        } catch (Throwable t) {
            // Any throwable skips the remaining windows, but nodes already emitted stay in the
            // count.
            sink.accept("ERROR seq=" + seq + " " + oneLine(String.valueOf(t)));
        }
        // The count includes virtual provider nodes but not WEBDOM lines.
        sink.accept("END seq=" + seq + " nodes=" + count[0]);
        return count[0];
    }

    /**
     * Pre-order walk. Global position = accumulated parent offsets + own left/top +
     * translation. Invisible and zero-alpha subtrees are skipped, as are subtrees of
     * clipping groups that lie fully outside the clip. Hit rect = intersection with
     * the cumulative clip.
     */
    private static void walk(View view, int tx, int ty, Rect clip, int depth, String win,
                             int seq, Consumer<String> sink, int[] count) {
        // The cap is checked before each view, so once it is reached, sibling and child visits
        // return immediately.
        if (view == null || count[0] >= MAX_NODES) return;
        if (view.getVisibility() != View.VISIBLE) return;
        try {
            // Zero alpha hides the whole subtree. If alpha cannot be read, the view is treated as
            // visible.
            if (view.getAlpha() <= 0f || view.getTransitionAlpha() <= 0f) return;
        } catch (Throwable ignored) {
        }
        // Translation is rounded to whole pixels. Scale, rotation and pivot are not applied, so
        // the rect is the untransformed size, shifted.
        int left = tx + view.getLeft() + Math.round(safeTx(view));
        int top = ty + view.getTop() + Math.round(safeTy(view));
        Rect rect = new Rect(left, top, left + view.getWidth(), top + view.getHeight());
        Rect hit = new Rect(rect);
        // Rect.intersect shrinks hit to the overlap only when one exists and returns false
        // otherwise, leaving hit as the full rect. That is why both intersects and isEmpty are
        // checked before hit is used as a clip.
        boolean intersects = hit.intersect(clip);
        if (intersects && !hit.isEmpty()) {
            // A view is emitted only when part of it lies inside the clip. The unclipped rect is
            // still passed on so that provider and WebView coordinates come from the view's full
            // bounds.
            emitView(view, rect, hit, depth, win, seq, sink, count);
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            // Children of a non-clipping group may draw outside it, so they keep the parent clip.
            boolean clipChildren = true;
            try {
                // If the flag cannot be read, the default of true means the group is treated as
                // clipping.
                clipChildren = group.getClipChildren();
            } catch (Throwable ignored) {
            }
            // A clipping group wholly outside its clip prunes its subtree. A non-clipping group
            // still descends, because its children may reach into the visible area.
            if (clipChildren && (!intersects || hit.isEmpty())) return;
            Rect childClip = clipChildren ? hit : clip;
            // Child getLeft/getTop are in the parent's scrolled content coordinates, so the scroll
            // is subtracted. For example, with parent top 0 and scrollY 300, a child at top 320
            // lands at y=20.
            int childTx = left - view.getScrollX();
            int childTy = top - view.getScrollY();
            int childCount = group.getChildCount();
            for (int i = 0; i < childCount; i++) {
                walk(group.getChildAt(i), childTx, childTy, childClip, depth + 1, win, seq, sink, count);
            }
        }
    }

    /**
     * Text is resolved in steps: TextView text (masked for passwords), else its hint; then, for
     * views without a provider, accessibility text that differs and is not a password replaces it.
     * The content description comes from the view, else from its accessibility node. src records
     * which source won.
     */
    private static void emitView(View view, Rect full, Rect hit, int depth, String win,
                                 int seq, Consumer<String> sink, int[] count) {
        // Text source: getText(), else a non-empty hint.
        String text = null;
        String src = "none";
        if (view instanceof TextView) {
            TextView tv = (TextView) view;
            CharSequence cs = null;
            try {
                cs = tv.getText();
            } catch (Throwable ignored) {
            }
            if (cs != null && cs.length() > 0) {
                text = cs.toString();
                src = "text";
                // Password fields are masked.
                try {
                    if (tv.getTransformationMethod() instanceof PasswordTransformationMethod) {
                        // Each character becomes one bullet, so a six-character password prints as
                        // six bullets.
                        text = "\u2022".repeat(text.length());
                    }
                } catch (Throwable ignored) {
                }
            } else {
                CharSequence hint = null;
                try {
                    hint = tv.getHint();
                } catch (Throwable ignored) {
                }
                if (hint != null && hint.length() > 0) {
                    text = hint.toString();
                    src = "hint";
                }
            }
        }

        CharSequence cd = null;
        try {
            cd = view.getContentDescription();
        } catch (Throwable ignored) {
        }

        AccessibilityNodeProvider provider = null;
        try {
            provider = view.getAccessibilityNodeProvider();
        } catch (Throwable ignored) {
        }
        if (provider == null) {
            // Without a provider, fall back to the view's own accessibility node for text and description.
            try {
                // Example: a view whose getText is empty but whose accessibility node reports "OK"
                // ends with text "OK" and src=a11y.
                AccessibilityNodeInfo declared = view.createAccessibilityNodeInfo();
                if (declared != null) {
                    CharSequence describedText = declared.getText();
                    // Password fields keep the masked text.
                    if (describedText != null && describedText.length() > 0 && !declared.isPassword()
                            && !describedText.toString().equals(text)) {
                        text = describedText.toString();
                        src = "a11y";
                    }
                    CharSequence describedDescription = declared.getContentDescription();
                    if ((cd == null || cd.length() == 0)
                            && describedDescription != null && describedDescription.length() > 0) {
                        cd = describedDescription;
                    }
                }
            } catch (Throwable ignored) {
            }
        }
        // src becomes desc only when no text was found. A description alongside text leaves src as
        // text, hint or a11y.
        if (text == null && cd != null && cd.length() > 0) {
            src = "desc";
        }

        boolean clickable = false;
        boolean longClickable = false;
        try {
            // A registered click listener counts even when isClickable() returns false.
            clickable = view.isClickable() || view.hasOnClickListeners();
        } catch (Throwable ignored) {
        }
        try {
            longClickable = view.isLongClickable();
        } catch (Throwable ignored) {
        }
        boolean editable = view instanceof EditText;
        boolean isWebView = view instanceof WebView;
        boolean touchable = false;
        boolean dragDrop = false;
        try {
            // overrides skips framework and library classes, so a stock widget reports tch=1 only
            // when a touch listener is attached.
            touchable = android.app.MacApkFramework.calvebexHasOnTouchListener(view) || overrides(view.getClass(), "onTouchEvent", MotionEvent.class);
        } catch (Throwable ignored) {
        }
        try {
            dragDrop = android.app.MacApkFramework.calvebexHasOnDragListener(view) || overrides(view.getClass(), "onDragEvent", DragEvent.class);
        } catch (Throwable ignored) {
        }
        // Incremented only for emitted views, so skipped or clipped views do not count toward
        // MAX_NODES.
        count[0]++;
        // b is the clipped hit box, not the full bounds. The class name and identity hash joined
        // by @ let VNODE and WEBDOM lines be matched to this host.
        sink.accept("NODE seq=" + seq + " win=" + win + " d=" + depth + " b=" + box(hit)
                + " clk=" + (clickable ? 1 : 0) + " lclk=" + (longClickable ? 1 : 0)
                + " edit=" + (editable ? 1 : 0) + " web=" + (isWebView ? 1 : 0)
                + " prov=" + (provider != null ? 1 : 0)
                + " tch=" + (touchable ? 1 : 0) + " drg=" + (dragDrop ? 1 : 0)
                + " src=" + src + " cls=" + className(view) + "@" + hex(view)
                + " wcls=" + widgetClass(view)
                + " desc=" + json(cd) + " text=" + json(text));
        if (provider != null) {
            try {
                // A provider failure becomes a VERROR line. walk still goes on to the view's real
                // children afterwards.
                walkProvider(provider, view, full, hit, depth + 1, win, seq, sink, count);
            } catch (Throwable t) {
                sink.accept("VERROR seq=" + seq + " host=" + hex(view) + " " + oneLine(String.valueOf(t)));
            }
        }
        if (isWebView && WEB) {
            // The WEBDOM line carries this dump's seq even though it may be written after END.
            requestWeb((WebView) view, full, hit, seq, sink);
        }
    }

    /**
     * Breadth-first walk of a host view's virtual accessibility nodes, starting at
     * the host node. Children are expanded by virtual id; Integer.MAX_VALUE ids are
     * skipped and already seen ids are not revisited. Capped at MAX_VNODES per host
     * and bounded by the global MAX_NODES.
     */
    private static void walkProvider(AccessibilityNodeProvider provider, View host, Rect rootFull,
                                     Rect hostHit, int baseDepth, String win, int seq,
                                     Consumer<String> sink, int[] count) {
        // Virtual bounds are in screen coordinates. Subtracting the host's screen location and
        // adding its dump rect maps them into dump coordinates: host at screen y 200, dump top
        // 150, node screen top 260 gives 260-200+150=210.
        int[] loc = new int[2];
        try {
            host.getLocationOnScreen(loc);
        } catch (Throwable ignored) {
        }
        AccessibilityNodeInfo rootInfo = provider.createAccessibilityNodeInfo(
                AccessibilityNodeProvider.HOST_VIEW_ID);
        // With no host node, nothing is emitted for the provider.
        if (rootInfo == null) return;
        ArrayDeque<Object[]> queue = new ArrayDeque<>();
        HashSet<Integer> seen = new HashSet<>();
        // Marking the host id as seen stops a child that reports it from queuing the host again.
        seen.add(AccessibilityNodeProvider.HOST_VIEW_ID);
        // Each queue entry is a triple of node, depth and whether it is the host node.
        queue.add(new Object[]{rootInfo, Integer.valueOf(baseDepth), Boolean.TRUE});
        int expanded = 0;
        // expanded counts only emitted virtual nodes, so hidden or clipped nodes do not use up the
        // per-host cap.
        while (!queue.isEmpty() && expanded < MAX_VNODES && count[0] < MAX_NODES) {
            Object[] entry = queue.pollFirst();
            AccessibilityNodeInfo info = (AccessibilityNodeInfo) entry[0];
            int depth = ((Integer) entry[1]).intValue();
            boolean isRoot = ((Boolean) entry[2]).booleanValue();
            // The host node itself is not emitted because the host view already has its own NODE
            // line; only its children are expanded.
            if (!isRoot) {
                // An invisible node is skipped before its children are read, so none of its
                // subtree is queued.
                if (!info.isVisibleToUser()) continue;
                Rect screen = new Rect();
                info.getBoundsInScreen(screen);
                // Screen bounds translated into the host's dump coordinates.
                Rect full = new Rect(screen.left - loc[0] + rootFull.left, screen.top - loc[1] + rootFull.top,
                        screen.right - loc[0] + rootFull.left, screen.bottom - loc[1] + rootFull.top);
                Rect hit = new Rect(full);
                // Clipped to the host's visible rect. A node outside it is not emitted, but its
                // children are still expanded below.
                if (hit.intersect(hostHit) && !hit.isEmpty()) {
                    CharSequence text = info.getText();
                    CharSequence desc = info.getContentDescription();
                    if (text == null || text.length() == 0) text = null;
                    String src = text != null ? "vnode" : (desc != null && desc.length() > 0) ? "desc" : "none";
                    count[0]++;
                    expanded++;
                    sink.accept("NODE seq=" + seq + " win=" + win + " d=" + depth + " b=" + box(hit)
                            + " clk=" + (info.isClickable() ? 1 : 0) + " lclk=" + (info.isLongClickable() ? 1 : 0)
                            + " edit=" + (info.isEditable() ? 1 : 0) + " web=0 prov=0 src=" + src
                            + " cls=" + sanitizeCls(info.getClassName()) + "@" + hex(host)
                            + " wcls=" + sanitizeCls(info.getClassName())
                            + " desc=" + json(desc) + " text=" + json(text));
                }
            }
            int childCount = info.getChildCount();
            for (int i = 0; i < childCount; i++) {
                Integer childId = childVirtualId(info, i);
                if (childId == null) {
                    // Child ids cannot be read from this node.
                    if (isRoot && i == 0) {
                        sink.accept("VNOTE seq=" + seq + " host=" + hex(host) + " children=" + childCount
                                + " unreadable (AccessibilityNodeInfo records no child ids)");
                    }
                    // One unreadable id abandons the rest of this node's children. The note is
                    // printed only once per host, at the host's first child.
                    break;
                }
                int vid = childId.intValue();
                // seen.add returns false for repeats, which also stops cycles in the virtual tree.
                if (vid == Integer.MAX_VALUE || !seen.add(childId)) continue; // no virtual id / already seen
                AccessibilityNodeInfo child = null;
                try {
                    child = provider.createAccessibilityNodeInfo(vid);
                } catch (Throwable ignored) {
                }
                // Depth counts from the parent node, so the host's children sit at baseDepth + 1.
                if (child != null) queue.add(new Object[]{child, Integer.valueOf(depth + 1), Boolean.FALSE});
            }
        }
    }

    /**
     * Virtual id of the child at {@code index}, read via the non-public
     * {@code getChildId(int)} (upper 32 bits of the node id). {@code null} when it
     * cannot be read.
     */
    private static Integer childVirtualId(AccessibilityNodeInfo info, int index) {
        try {
            java.lang.reflect.Method getChildId = info.getClass().getMethod("getChildId", int.class);
            Object id = getChildId.invoke(info, index);
            if (!(id instanceof Long)) return null;
            // The virtual id is the upper half of the 64-bit node id; for example (5L << 32) | 7
            // yields 5.
            return Integer.valueOf((int) (((Long) id).longValue() >> 32));
        } catch (Throwable unreadable) {
            return null;
        }
    }

    /** Requests the DOM text dump of a WebView; at most one request per WebView every WEB_RETRY_MS. */
    private static void requestWeb(WebView wv, Rect full, Rect hit, int seq,
                                   Consumer<String> sink) {
        long now = System.currentTimeMillis();
        // The map holds WebViews weakly, so an entry does not keep a discarded WebView alive.
        Long last = WEB_INFLIGHT.get(wv);
        String head = "WEBDOM seq=" + seq + " wv=" + hex(wv) + " b=" + box(full)
                + " vis=" + box(hit) + " vw=" + wv.getWidth() + " vh=" + wv.getHeight()
                + " json=";
        // Example: a request sent at t=0 makes a dump at t=4000 print a pending=1 line, while a
        // dump at t=12000 sends again even if no callback came. Either way, each dump gets one
        // WEBDOM line per WebView.
        if (last != null && now - last < WEB_RETRY_MS) {
            sink.accept(head + "null pending=1");
            return;
        }
        WEB_INFLIGHT.put(wv, now);
        try {
            // evaluateJavascript passes the script's result JSON-encoded, so since WEB_JS returns
            // a string, value arrives as a quoted JSON string literal.
            wv.evaluateJavascript(WEB_JS, value -> {
                WEB_INFLIGHT.remove(wv);
                // head keeps the bounds and seq from request time, so the line describes the
                // WebView as it was when the request was sent.
                sink.accept(head + oneLine(value == null ? "null" : escapeSurrogates(value)));
            });
        } catch (Throwable t) {
            // Clearing the entry on failure lets the next dump try again at once instead of
            // waiting WEB_RETRY_MS.
            WEB_INFLIGHT.remove(wv);
            sink.accept(head + "null err=" + oneLine(String.valueOf(t)));
        }
    }

    private static float safeTx(View v) {
        try {
            return v.getTranslationX();
        } catch (Throwable t) {
            // A failed read counts as no translation, so the node stays at its layout position.
            return 0f;
        }
    }

    private static float safeTy(View v) {
        try {
            return v.getTranslationY();
        } catch (Throwable t) {
            return 0f;
        }
    }

    private static String box(Rect r) {
        // Comma-joined with no spaces, so the box stays a single space-delimited field.
        return r.left + "," + r.top + "," + r.right + "," + r.bottom;
    }

    private static String hex(Object o) {
        // The identity hash ties virtual-node and WEBDOM lines to their host's NODE line. It is
        // not guaranteed unique.
        return Integer.toHexString(System.identityHashCode(o));
    }

    /**
     * Whether a class between {@code cls} and View declares method {@code m(p)},
     * ignoring platform, androidx, material and java classes. Cached per class
     * name and method name.
     */
    static boolean overrides(Class<?> cls, String m, Class<?> p) {
        // The key omits the parameter type, so it relies on each method name here always being
        // asked about with the same parameter type.
        String key = cls.getName() + '#' + m;
        Boolean cached = OVERRIDES.get(key);
        if (cached != null) return cached;
        boolean found = false;
        // The walk stops at View, so methods declared by View itself never count.
        for (Class<?> c = cls; c != null && c != View.class; c = c.getSuperclass()) {
            String name = c.getName();
            if (name.startsWith("android.") || name.startsWith("androidx.")
                    || name.startsWith("com.android.")
                    || name.startsWith("com.google.android.material.") || name.startsWith("java.")) continue;
            try {
                // getDeclaredMethod finds a method of any visibility declared directly in c, not
                // inherited.
                c.getDeclaredMethod(m, p);
                found = true;
                break;
            } catch (NoSuchMethodException e) {
            } catch (Throwable ignored) {
                // For example, a NoClassDefFoundError while resolving the class's methods ends the
                // search with found=false, and that result is cached.
                break; // unresolvable class: stop walking
            }
        }
        // Negative results are cached too. Classes with the same name in different class loaders
        // share an entry.
        OVERRIDES.put(key, found);
        return found;
    }

    /** Simple class name, falling back to the part after the last dot of the full name. */
    static String className(Object value) {
        Class<?> type = value.getClass();
        // An anonymous class has an empty simple name, so com.x.Foo$1 falls back to "Foo$1".
        String name = type.getSimpleName();
        if (name == null || name.isEmpty()) {
            String full = type.getName();
            int dot = full.lastIndexOf('.');
            name = dot >= 0 ? full.substring(dot + 1) : full;
        }
        return sanitizeCls(name);
    }

    /** Simple name of the nearest android.* or androidx.* class in the hierarchy, else "View". */
    static String widgetClass(Object value) {
        Class<?> type = value.getClass();
        while (type != null) {
            String name = type.getName();
            // A custom subclass of a platform Button reports "Button". Any View reaches
            // android.view.View at worst, so the "View" fallback covers only non-framework
            // hierarchies.
            if (name.startsWith("android.") || name.startsWith("androidx.")) {
                String simple = type.getSimpleName();
                if (simple != null && !simple.isEmpty()) return sanitizeCls(simple);
            }
            type = type.getSuperclass();
        }
        return "View";
    }

    private static String sanitizeCls(CharSequence s) {
        // Null or empty names, including an unset virtual class name, print as "View".
        if (s == null || s.length() == 0) return "View";
        StringBuilder clean = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            // Fields are space-separated and @ joins the class to the hash, so both characters
            // would break parsing.
            clean.append(Character.isWhitespace(c) || c == '@' ? '_' : c);
        }
        return clean.toString();
    }

    private static String oneLine(String s) {
        // Keeps every record on a single sink line.
        return s.replace("\r", "\\r").replace("\n", "\\n");
    }

    /** JSON string literal, truncated to MAX_TEXT chars. */
    static String json(CharSequence s) {
        if (s == null) return "null";
        String value = s.toString();
        if (value.length() > MAX_TEXT) {
            // Never split a surrogate pair.
            int end = Character.isHighSurrogate(value.charAt(MAX_TEXT - 1)) ? MAX_TEXT - 1 : MAX_TEXT;
            value = value.substring(0, end);
        }
        StringBuilder sb = new StringBuilder(value.length() + 2).append('"');
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            switch (c) {
                case '"':
                    sb.append("\\\"");
                    break;
                case '\\':
                    sb.append("\\\\");
                    break;
                case '\n':
                    sb.append("\\n");
                    break;
                case '\r':
                    sb.append("\\r");
                    break;
                case '\t':
                    sb.append("\\t");
                    break;
                default:
                    // Escape control chars, line/paragraph separators and surrogates.
                    if (c < 0x20 || c == '\u2028' || c == '\u2029' || Character.isSurrogate(c)) {
                        sb.append(String.format("\\u%04x", (int) c));
                    } else {
                        sb.append(c);
                    }
            }
        }
        return sb.append('"').toString();
    }

    /** Escapes surrogate chars as \\uXXXX. */
    static String escapeSurrogates(String value) {
        if (value == null) return null;
        StringBuilder escaped = null;
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            if (Character.isSurrogate(c)) {
                // The builder is created only at the first surrogate, so strings without
                // surrogates are returned as they are.
                if (escaped == null) escaped = new StringBuilder(value.length() + 16).append(value, 0, i);
                escaped.append(String.format("\\u%04x", (int) c));
            } else if (escaped != null) {
                escaped.append(c);
            }
        }
        return escaped == null ? value : escaped.toString();
    }
}
