/*
 * Drives FragmentInflaterFactory, FragmentLifecycle, ActivityHost's auto refresh,
 * ComposeViewFallback and the host frame command under Robolectric. The inputs are small classes
 * here that copy the member names of androidx fragments, SwipeRefreshLayout and Compose's node
 * tree. The code under test reaches these classes by those names and shapes, so fields such as
 * mView, mContainerId, mListener, _foldedChildren and getRoot must keep their exact spelling.
 * Several tests capture System.err and assert on what the trace and dump switches log during a
 * presented frame.
 */
package com.calvebex.loader;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.MacApkFramework;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentContainerView;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Fragment inflation and lifecycle, auto refresh and the Compose fallback, called as the patched framework calls them. */
@RunWith(RobolectricTestRunner.class)
public class ViewJobsTest {
    /** Duck-typed androidx fragment, manager and transaction (androidx.fragment is not reachable here). */
    public static class Frag {
        /**
         * Set by the factory on the fragment it creates; the inflation test reads them to see how
         * the fragment was hosted.
         */
        View mView;
        boolean mFromLayout, mInLayout, inflated;
        ViewGroup mContainer;
        int mContainerId;
        Fm child;
        public void onInflate(Context c, AttributeSet a, Bundle b) { inflated = true; }
        /**
         * This is the only place mView is set, so inflation returning mView shows the factory
         * called it.
         */
        void performCreateView(LayoutInflater li, ViewGroup g, Bundle b) { mView = new TextView(li.getContext()); }
        public View getView() { return mView; }
        public Fm getChildFragmentManager() { return child; }
    }

    public static class Fm {
        /**
         * Flags the tests set: refuseCtor so the FragmentContainerView constructor that takes this
         * manager fails, refuseCommit so commits throw.
         */
        public boolean refuseCtor, refuseCommit;
        final List<Frag> fragments = new ArrayList<>();
        /**
         * Counts executePendingTransactions calls; the lifecycle tests compare it to how often
         * each manager must be driven.
         */
        int executed;
        public Tx beginTransaction() { return new Tx(this); }
        public boolean executePendingTransactions() { executed++; return true; }
        public List<Frag> getFragments() { return fragments; }
    }

    public static class Tx {
        final Fm fm;
        Frag added;
        Tx(Fm fm) { this.fm = fm; }
        public Tx add(ViewGroup g, Frag f, String tag) { added = f; return this; }
        /**
         * A refused commit throws before the add, so the fragment list keeps its size.
         */
        public void commitNowAllowingStateLoss() { if (fm.refuseCommit) throw new IllegalStateException("state saved"); fm.fragments.add(added); }
    }

    public static class Host extends Activity {
        final Fm fm = new Fm();
        public Fm getSupportFragmentManager() { return fm; }
    }

    /** The element's attributes as the inflater's parser sees them. */
    static AttributeSet attrs(String xml) {
        try {
            org.xmlpull.v1.XmlPullParser p = android.util.Xml.newPullParser();
            p.setInput(new java.io.StringReader(xml));
            // nextTag moves to the first start tag, so the attribute set reads that element's
            // attributes.
            p.nextTag();
            return android.util.Xml.asAttributeSet(p);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Attributes of an element whose class attribute names c, as a layout's fragment or container
     * element would carry.
     */
    static AttributeSet named(Class<?> c) { return attrs("<e class='" + c.getName() + "'/>"); }

    @Test
    public void inflationHostsFragmentsInLayoutAndContainers() {
        Host act = Robolectric.buildActivity(Host.class).setup().get();
        FrameLayout parent = new FrameLayout(act);
        parent.setId(7);
        FragmentInflaterFactory f = FragmentInflaterFactory.INSTANCE;
        // <fragment class=...>: hosted from layout, its own view is what inflation returns.
        View own = f.onCreateView(parent, "fragment", act, named(Frag.class));
        // The factory committed the new fragment through the activity's support manager, so it is
        // first in that list.
        Frag frag = act.fm.fragments.get(0);
        assertSame(frag.mView, own);
        assertTrue(frag.inflated && frag.mFromLayout && frag.mInLayout);
        assertSame(parent, frag.mContainer);
        assertEquals(7, frag.mContainerId);
        // FragmentContainerView: its own 3-arg constructor gets the host manager ...
        String fcv = FragmentContainerView.class.getName();
        assertSame(act.fm, ((FragmentContainerView) f.onCreateView(parent, fcv, act, named(Frag.class))).hostedBy);
        // ... and when that throws, the fragment is hosted by hand in a container built without the name.
        act.fm.refuseCtor = true;
        FragmentContainerView manual = (FragmentContainerView) f.onCreateView(parent, fcv, act, named(Frag.class));
        assertNull(manual.hostedBy);
        // The hand-hosted fragment is still committed, so the manager lists two fragments at this
        // point.
        assertEquals(2, act.fm.fragments.size());
        // A commit that throws leaves an empty container in the layout.
        act.fm.refuseCommit = true;
        View empty = f.onCreateView(parent, "fragment", act, named(Frag.class));
        assertEquals(0, ((FrameLayout) empty).getChildCount());
        // Still two, because Tx throws before adding the fragment.
        assertEquals(2, act.fm.fragments.size());
        // Not a fragment element, or no class named: left to the inflater.
        assertNull(f.onCreateView(parent, "TextView", act, named(Frag.class)));
        assertNull(f.onCreateView(parent, "fragment", act, attrs("<fragment/>")));
    }

    /**
     * a's child manager lists b, and b's child manager is the host's, so a walk from the host
     * loops back to it. Each manager must execute pending transactions exactly once despite the
     * cycle.
     */
    @Test
    public void lifecycleDrivesEveryReachableManagerOnce() {
        Host act = Robolectric.buildActivity(Host.class).setup().get();
        Frag a = new Frag(), b = new Frag();
        a.child = new Fm();
        a.child.fragments.add(b);
        b.child = act.fm;   // a cycle back to the host manager is driven once
        act.fm.fragments.add(a);
        // The manager found is the one the activity's getSupportFragmentManager returns.
        assertSame(act.fm, FragmentLifecycle.getHostFragmentManager(act));
        FragmentLifecycle.driveToResumed(act);
        assertEquals(1, act.fm.executed);
        assertEquals(1, a.child.executed);
    }

    /**
     * Same simple name as the androidx listener; the refresh test's lambda implements it.
     */
    public interface OnRefreshListener { void onRefresh(); }

    /**
     * Copies the shape auto refresh looks for: the listener is read from mListener and
     * setRefreshing is called on the layout.
     */
    public static class SwipeRefreshLayout extends FrameLayout {
        boolean refreshing;
        OnRefreshListener mListener;
        public SwipeRefreshLayout(Context c) { super(c); }
        public void setRefreshing(boolean r) { refreshing = r; }
    }

    @Test
    public void activityStatesInstallTheFactoryAndDriveTheManager() {
        // The application is tracked before the activity is built, so its create, start and resume
        // states reach ActivityHost.
        ActivityHost.track(org.robolectric.RuntimeEnvironment.getApplication(), null);
        Host act = Robolectric.buildActivity(Host.class).setup().get();
        assertSame(FragmentInflaterFactory.INSTANCE, act.getLayoutInflater().getFactory2());
        // Created, started and resumed: the manager's pending transactions ran at each.
        assertEquals(3, act.fm.executed);
    }

    public static class Refreshing extends Activity {
        /**
         * Count of listener calls, read by the test through the same array.
         */
        final int[] refreshed = {0};
        SwipeRefreshLayout swipe;

        @Override protected void onCreate(Bundle b) {
            super.onCreate(b);
            swipe = new SwipeRefreshLayout(this);
            swipe.mListener = () -> refreshed[0]++;
            setContentView(swipe);
        }
    }

    @Test
    public void autoRefreshFiresALambdaListenerOnceAfterTwoSeconds() {
        ActivityHost.track(org.robolectric.RuntimeEnvironment.getApplication(), null);
        org.robolectric.android.controller.ActivityController<Refreshing> c = Robolectric.buildActivity(Refreshing.class).setup();
        Refreshing act = c.get();
        int[] refreshed = act.refreshed;
        SwipeRefreshLayout swipe = act.swipe;
        // Pausing and resuming again must not schedule a second refresh. After 1900 ms nothing has
        // fired, and by 2100 ms exactly one call has, with the layout set refreshing.
        c.pause().resume();   // resumed again: scheduled once
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1900));
        assertEquals(0, refreshed[0]);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertEquals(1, refreshed[0]);
        assertTrue(swipe.refreshing);
    }

    /** Compose's runtime shapes as the fallback reads them. */
    static class Vec { Object[] content; int size; }
    /**
     * vector.content holds the child LayoutNodes; only the first size slots are in use.
     */
    static class Folded { Vec vector = new Vec(); }
    static class Nodes { Object head; }
    static class TextStringSimpleNode { String text; Object child; TextStringSimpleNode(String t, Object c) { text = t; child = c; } }
    static class LayoutNode {
        Nodes nodes = new Nodes();
        Folded _foldedChildren = new Folded();
        LayoutNode(Object head, LayoutNode... kids) {
            nodes.head = head;
            // content is padded with 4 null slots beyond the children, so a reader must stop at
            // size, not at the array's length.
            _foldedChildren.vector.content = java.util.Arrays.copyOf(kids, kids.length + 4, Object[].class);
            _foldedChildren.vector.size = kids.length;
        }
    }
    public static class AndroidComposeView extends FrameLayout {
        /**
         * The root's head holds Title; its one child's head is an anonymous object whose child
         * field holds Hello compose, so texts sit one or two hops from a node.
         */
        final LayoutNode root = new LayoutNode(new TextStringSimpleNode("Title", null),
                new LayoutNode(new Object() { Object child = new TextStringSimpleNode("Hello compose", null); }));
        public AndroidComposeView(Context c) { super(c); }
        public LayoutNode getRoot() { return root; }
    }

    /**
     * Logs drawRect by integer width, height and hex colour, drawText by its string, and drawLine
     * as line, so draw calls can be compared as strings.
     */
    static final class Recorder extends Canvas {
        final List<String> ops = new ArrayList<>();
        @Override public void drawRect(float l, float t, float r, float b, Paint p) { ops.add("rect " + (int) (r - l) + "x" + (int) (b - t) + " " + Integer.toHexString(p.getColor())); }
        @Override public void drawText(String s, float x, float y, Paint p) { ops.add("text " + s); }
        @Override public void drawLine(float a, float b, float c, float d, Paint p) { ops.add("line"); }
    }

    public static class Composed extends Activity {
        @Override protected void onCreate(Bundle b) {
            super.onCreate(b);
            FrameLayout root = new FrameLayout(this);
            // A 300x200 host; the frame log must report these bounds.
            root.addView(new AndroidComposeView(this), new FrameLayout.LayoutParams(300, 200));
            setContentView(root);
        }
    }

    @Test
    public void presentedFrameShowsTheComposeFallbackAndDumpsTheTree() throws Exception {
        ActivityHost.track(org.robolectric.RuntimeEnvironment.getApplication(), null);
        Robolectric.buildActivity(Composed.class).setup();
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        PrintStream err = System.err;
        System.setErr(new PrintStream(log, true));
        // The frame command presents one frame while stderr is captured; the assertions read what
        // that frame logged.
        try { assertTrue(HostInput.command("frame")); } finally { System.setErr(err); }
        // The fallback painted the host's harvested texts (CALVEBEX_TRACE_COMPOSE_FALLBACK=1 tells).
        assertTrue(log.toString(), log.toString().contains("I/Mac.apk.ComposeFallback: ComposeView AndroidComposeView@"));
        // Two texts: Title from the root node and Hello compose from its child.
        assertTrue(log.toString(), log.toString().contains("bounds=300x200 harvested 2 text(s); first='Title'"));
        // CALVEBEX_DUMP_TREE_EVERY=1 and CALVEBEX_GFX_HARVEST: the tree and the draw tallies, each frame.
        assertTrue(log.toString(), log.toString().contains("I/Mac.apk.TextDump: BEGIN seq="));
        assertTrue(log.toString(), log.toString().contains("=== GfxTrace frame"));
    }

    /** A view painting a RuntimeShader under a blur, and a blurred view whose draw throws. */
    public static class Blurred extends Activity {
        final Paint paint = new Paint();

        @Override protected void onCreate(Bundle b) {
            super.onCreate(b);
            android.graphics.RuntimeShader shader = new android.graphics.RuntimeShader(
                    "uniform half4 tint; uniform int n; half4 main(float2 p) { return n == 2 ? tint : half4(0, 0, 1, 1); }");
            shader.setFloatUniform("tint", 1, 0, 0, 1);
            // n set to 2 makes the shader take its tint branch.
            shader.setIntUniform("n", 2);
            paint.setShader(shader);
            FrameLayout root = new FrameLayout(this);
            root.addView(new View(this) {
                @Override protected void onDraw(Canvas c) { c.drawRect(new android.graphics.RectF(0, 0, 100, 100), paint); }
            }, new FrameLayout.LayoutParams(100, 100));
            root.addView(new View(this) {
                @Override protected void onDraw(Canvas c) { throw new IllegalStateException("broken draw"); }
            }, new FrameLayout.LayoutParams(50, 50));
            // Both children get the same 4x4 CLAMP blur, including the one whose onDraw throws.
            for (int i = 0; i < 2; i++)
                root.getChildAt(i).setRenderEffect(android.graphics.RenderEffect.createBlurEffect(4, 4, android.graphics.Shader.TileMode.CLAMP));
            setContentView(root);
        }
    }

    @Test
    @org.robolectric.annotation.Config(shadows = {android.graphics.HostSkiaShadows.Runtime.class,
            android.graphics.HostSkiaShadows.LegacyEffects.class, android.graphics.HostSkiaShadows.NativeEffects.class,
            android.graphics.HostSkiaShadows.LegacyNodes.class, android.graphics.HostSkiaShadows.NativeNodes.class})
    public void runtimeShaderAndRenderEffectAreDrawnByTheHostSkia() throws Exception {
        ActivityHost.track(org.robolectric.RuntimeEnvironment.getApplication(), null);
        Blurred a = Robolectric.buildActivity(Blurred.class).setup().get();
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        PrintStream err = System.err;
        System.setErr(new PrintStream(log, true));
        try {
            a.paint.getShader().getNativeInstance();   // as a canvas asks the paint at each draw
            assertTrue(HostInput.command("frame"));
        } finally {
            System.setErr(err);
        }
        // The shader's view is drawn, then its blur; the throwing view's effect pass is tallied as the window's pass is.
        assertTrue(log.toString(), log.toString().contains("    skia:RenderEffect  x1\n    skia:RuntimeShader  x1"));
        // (?s) lets .* cross newlines, so the RenderEffect line can sit anywhere in the log.
        assertTrue(log.toString(), log.toString().matches("(?s).*    RenderEffect \\S+ :: java.lang.IllegalStateException broken draw  x1\n.*"));
    }

    @Test
    public void composeFallbackPaintsHarvestedTextAndDiagnoses() {
        Activity act = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout root = new FrameLayout(act);
        AndroidComposeView host = new AndroidComposeView(act);
        root.addView(host);
        root.layout(0, 0, 600, 200);
        // The host spans 10 to 610 and 20 to 220, so its size is 600x200.
        host.layout(10, 20, 610, 220);
        Recorder canvas = new Recorder();
        ComposeViewFallback.paint(root, canvas);
        // The first op covers the host's 600x200 in the theme's colorErrorContainer colour, or in
        // the given constant when the theme has none.
        assertEquals("rect 600x200 " + Integer.toHexString(MacApkFramework.calvebexThemeColor("colorErrorContainer", 0xFFFFDAD6)), canvas.ops.get(0));
        assertTrue(canvas.ops.toString(), String.join(" ", canvas.ops).contains("Title Hello compose"));
        assertEquals(2, canvas.ops.stream().filter("line"::equals).count());
        // Nothing is painted over an empty host.
        Recorder idle = new Recorder();
        host.layout(0, 0, 0, 0);
        // With a zero-size host the recorder must stay empty.
        ComposeViewFallback.paint(root, idle);
        assertTrue(idle.ops.isEmpty());
        // The diagnostic dump (CALVEBEX_TRACE_COMPOSE_FALLBACK=1) finds the host and its texts.
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        PrintStream err = System.err;
        System.setErr(new PrintStream(log, true));
        try { ComposeViewFallback.calvebexDiagnoseTree(root); } finally { System.setErr(err); }
        // Two nodes, the root and its child, and both texts in that order.
        assertTrue(log.toString(), log.toString().contains("nodes=2") && log.toString().contains("texts=2 [Title, Hello compose]"));
    }
}
