/*
 * Makes layout inflation host fragments: the one shared factory claims each `<fragment>` and
 * FragmentContainerView element, creates the fragment it names and commits it to a fragment
 * manager before inflation returns. onCreateView picks the tag, finds the host activity, then
 * sends the element to the framework FragmentManagerImpl, to the activity's own onCreateView, to
 * the container's own 3-arg constructor, or to manual hosting in hostFragment. Manual hosting runs
 * a chain of reflective fallbacks: instantiate, mark from-layout, begin a transaction, add,
 * commit, attach the view, and for `<fragment>` return the fragment's own view. The fields
 * lastHostedFragment and lastCommitFail hand results from one step to the next within a single
 * element's hosting.
 */
package com.calvebex.loader;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.content.ContextWrapper;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Hosts the layout-declared {@code <fragment>} and {@code <FragmentContainerView>} elements.
 *
 * <p>The fragment named by the element is instantiated and committed right away on the host
 * activity's fragment manager, so that the activity's own {@code onCreate} can already find it.
 * Framework {@code android.app.Fragment} classes go to the framework FragmentManager; everything
 * else goes to the host manager found through {@link FragmentLifecycle#getHostFragmentManager}.
 *
 * <p>Everything reflective is defensive: a symbol that is absent in a given build makes that
 * path return {@code null} or {@code false}.
 */
public final class FragmentInflaterFactory implements LayoutInflater.Factory2 {
    private static final String TAG = "Mac.apk.FragmentInflaterFactory";

    /**
     * The only instance, since the constructor is private. Every inflater that installs it shares
     * lastHostedFragment and lastCommitFail.
     */
    public static final FragmentInflaterFactory INSTANCE = new FragmentInflaterFactory();

    private FragmentInflaterFactory() {
    }

    /**
     * Set by the first element found without a name or class attribute. Later such elements still
     * return null but skip the log line.
     */
    private static volatile boolean sLoggedNoName = false;

    @Override
    public View onCreateView(String name, Context context, AttributeSet attrs) {
        // Passes a null parent. If the element is then unwrapped, the fragment's mContainer
        // becomes null and mContainerId becomes 0.
        return onCreateView(null, name, context, attrs);
    }

    @Override
    public View onCreateView(View parent, String name, Context context, AttributeSet attrs) {
        try {
            // Only the exact lowercase tag counts as a `<fragment>` element. Every other branch
            // below depends on telling these apart from container views.
            boolean isFragment = "fragment".equals(name);
            // Matches the bare simple name or any qualified name ending in
            // ".FragmentContainerView". For example, "androidx.fragment.app.FragmentContainerView"
            // matches, but "MyFragmentContainerView" does not, because the suffix test needs the
            // dot.
            boolean isFcv = !isFragment && name != null
                    && (name.equals("FragmentContainerView") || name.endsWith(".FragmentContainerView"));
            if (!isFragment && !isFcv) {
                // Returning null leaves the element to whatever inflation path follows this
                // factory.
                return null;
            }

            // The name attribute comes first. The class attribute is read only when name is absent
            // or empty.
            int nameIdx = platformAttrIndex(attrs, android.R.attr.name);
            String fragClass = nameIdx >= 0 ? attrs.getAttributeValue(nameIdx)
                    : attrs.getAttributeValue(null, "name");
            if (fragClass == null || fragClass.isEmpty()) {
                fragClass = attrs.getClassAttribute();
            }
            if (fragClass == null || fragClass.isEmpty()) {
                if (!sLoggedNoName) {
                    sLoggedNoName = true;
                    NativeLog.i(TAG,
                            "<" + name + "> has no android:name -- programmatic host, not instantiating from layout");
                }
                // An element with neither attribute is not claimed here. The same happens later
                // for any branch that returns null.
                return null;
            }

            // The element's id resource, or View.NO_ID (-1) when the element has none. It is
            // applied later to the container or to the unwrapped fragment view.
            int idIdx = platformAttrIndex(attrs, android.R.attr.id);
            int id = idIdx >= 0 ? attrs.getAttributeResourceValue(idIdx, View.NO_ID)
                    : attrs.getAttributeResourceValue(null, "id", View.NO_ID);
            int tagIdx = platformAttrIndex(attrs, android.R.attr.tag);
            String tag = tagIdx >= 0 ? attrs.getAttributeValue(tagIdx)
                    : attrs.getAttributeValue(null, "tag");

            // The Context chain is tried first. ActivityHost.peek() is the fallback when the
            // inflating context does not lead to an Activity.
            Activity activity = activityOf(context);
            if (activity == null) {
                activity = ActivityHost.peek();
            }
            if (activity == null) {
                return null; // no host yet; next pass
            }

            // Framework android.app.Fragment declarations belong to the framework FragmentManager.
            if (isFragment && namesFrameworkFragment(fragClass, context)) {
                return frameworkOnCreateView(activity, parent, name, context, attrs);
            }

            // With no host manager, the activity's own override gets the element.
            // activityOnCreateView returns null when the activity has no override.
            Object hostFm = FragmentLifecycle.getHostFragmentManager(activity);
            if (hostFm == null) {
                return activityOnCreateView(activity, parent, name, context, attrs);
            }

            // The host manager is only driven reflectively when it was loaded by the app's own loader.
            if (hostFm.getClass().getClassLoader() != activity.getClass().getClassLoader()) {
                if (isFragment) {
                    NativeLog.i(TAG, "no app-loaded FM for <fragment " + fragClass
                            + "> -- falling back to the framework FragmentManager (AOSP FragmentActivity.onCreateView super path)");
                    return frameworkOnCreateView(activity, parent, name, context, attrs);
                }
                NativeLog.w(TAG, "host FM for <" + name + "> is not app-loaded ("
                        + hostFm.getClass().getName() + ") -- asking the activity's own onCreateView"
                        + " (likely R8-renamed app FM not findable by name)");
                return activityOnCreateView(activity, parent, name, context, attrs);
            }

            // A FragmentContainerView is first built through its own
            // (Context, AttributeSet, FragmentManager) constructor, handed the host manager.
            if (isFcv) {
                // Yields null when the class has no matching public 3-arg constructor or when it
                // throws. In either case manual hosting below builds the container instead.
                View realContainer = tryRealContainerCtor(name, context, attrs, hostFm);
                if (realContainer != null) {
                    NativeLog.i(TAG, "hosted <" + name + "> via its OWN 3-arg ctor("
                            + hostFm.getClass().getName() + ") -- ran AOSP's real FragmentContainerView code, not our reconstruction");
                    return realContainer;
                }
                // Ctor threw or is absent: fall through to manual hosting below.
            }

            // The container is built before hosting because the transaction's add() needs it, or
            // needs its id.
            ViewGroup container = buildContainer(isFcv, name, context, attrs, id);

            // isFragment is passed as fromLayout. Only `<fragment>` elements get the from-layout
            // marks and the early view attachment.
            boolean hosted = hostFragment(hostFm, container, fragClass, id, tag, context, attrs, isFragment);
            // hostFragment stores the committed fragment in lastHostedFragment only on success.
            // The hosted check therefore ensures the unwrap reads the fragment committed just now,
            // not an earlier one.
            if (hosted && isFragment && FRAGMENT_TAG_OWN_VIEW) {
                // A <fragment> element inflates to the fragment's own view, not to a container.
                View own = unwrapFromLayout(this.lastHostedFragment, container, parent, id, tag, fragClass);
                if (own != null) {
                    return own;
                }
            }
            if (!hosted) {
                NativeLog.w(TAG, "could not host fragment " + fragClass + " (tag <" + name + ">)");
            } else {
                // Used only for the log line. With no id attribute, the container's id is shown,
                // which addToTransaction may have generated.
                int showId = id != View.NO_ID ? id : container.getId();
                NativeLog.i(TAG, "hosted fragment " + fragClass + " in <" + name + "> id=0x"
                        + Integer.toHexString(showId) + (tag != null ? " tag=" + tag : ""));
            }
            // The container is returned even when hosting failed. The layout then holds an empty
            // container rather than nothing.
            return container;
        } catch (Throwable t) {
            NativeLog.w(TAG, "onCreateView('" + name + "') failed: " + t);
            return null;
        }
    }

    /**
     * The activity's own 4-arg {@code onCreateView}; {@code null} when the activity does not
     * override {@link Activity}'s default.
     */
    private static View activityOnCreateView(Activity activity, View parent, String name,
            Context context, AttributeSet attrs) {
        try {
            // getMethod searches public methods through the whole hierarchy. The declaring class
            // then shows whether a subclass overrides the default.
            java.lang.reflect.Method m = activity.getClass().getMethod("onCreateView",
                    View.class, String.class, Context.class, AttributeSet.class);
            if (m.getDeclaringClass() == Activity.class) {
                return null;
            }
            // Called directly, not through m, because the method is public on Activity and virtual
            // dispatch reaches the override found above.
            View v = activity.onCreateView(parent, name, context, attrs);
            if (v != null) {
                NativeLog.i(TAG, "<" + name + "> hosted through "
                        + m.getDeclaringClass().getName() + ".onCreateView");
            }
            return v;
        } catch (Throwable t) {
            NativeLog.w(TAG, "activity.onCreateView('" + name + "') threw " + t);
            return null;
        }
    }

    /** Index of the attribute whose name resource is {@code res}, or -1 when absent. */
    private static int platformAttrIndex(AttributeSet attrs, int res) {
        for (int i = 0; i < attrs.getAttributeCount(); i++) {
            if (attrs.getAttributeNameResource(i) == res) {
                return i;
            }
        }
        return -1;
    }

    /** Walk the Context chain to the owning Activity, or {@code null}. */
    private static Activity activityOf(Context ctx) {
        Context c = ctx;
        // Stops after 32 unwrappings so a cyclic wrapper chain cannot loop forever. A wrapper
        // whose base is itself also ends the walk.
        for (int i = 0; i < 32 && c != null; i++) {
            if (c instanceof Activity) {
                return (Activity) c;
            }
            if (c instanceof ContextWrapper) {
                Context b = ((ContextWrapper) c).getBaseContext();
                if (b == c) {
                    return null;
                }
                c = b;
            } else {
                return null;
            }
        }
        return null;
    }

    /**
     * Let the activity's framework {@link FragmentManagerImpl} inflate the element; {@code null}
     * when the framework manager is not a {@link FragmentManagerImpl}.
     */
    private static View frameworkOnCreateView(Activity activity, View parent, String name,
            Context context, AttributeSet attrs) {
        FragmentManager fm = activity.getFragmentManager();

        // The manager is tested at runtime because getFragmentManager() is typed as
        // FragmentManager, while onCreateView is a member of the concrete FragmentManagerImpl.
        if (!(fm instanceof LayoutInflater.Factory2)) {
            return null;
        }
        return ((LayoutInflater.Factory2) fm).onCreateView(parent, name, context, attrs);
    }

    /**
     * Whether the given fragment class name is a framework {@code android.app.Fragment}, loaded
     * under the context's class loader; {@code false} on any failure.
     */
    private static boolean namesFrameworkFragment(String fragClass, Context context) {
        try {
            ClassLoader cl = context != null ? context.getClassLoader() : null;
            if (cl == null) {
                return false;
            }
            // The class is loaded with initialize=false, so the type test does not run its static
            // initializers. A class that cannot be loaded lands in the catch and is treated as not
            // a framework fragment.
            Class<?> fc = Class.forName(fragClass, false, cl);
            return Fragment.class.isAssignableFrom(fc);
        } catch (Throwable t) {
            return false;
        }
    }

    /** Call the fragment's first public {@code (Context, AttributeSet, Bundle)} method, i.e. {@code onInflate}. */
    private void callOnInflate(Object frag, Context context, AttributeSet attrs) {
        try {
            // getMethods returns public methods, inherited ones included, in no guaranteed order.
            // The first match wins.
            for (java.lang.reflect.Method m : frag.getClass().getMethods()) {
                if (m.getParameterCount() == 3) {
                    Class<?>[] p = m.getParameterTypes();
                    if (p[0] == Context.class && p[1] == AttributeSet.class && p[2] == Bundle.class) {
                        m.setAccessible(true);
                        // The saved-state Bundle is passed as null because a fragment from
                        // inflation has no saved state here.
                        m.invoke(frag, context, attrs, null);
                        return;
                    }
                }
            }
        } catch (Throwable t) {
            // The failure is only logged. hostFragment goes on with the transaction whether or not
            // onInflate ran.
            NativeLog.w(TAG, "onInflate on " + frag.getClass().getName() + " threw " + t);
        }
    }

    /**
     * Construct the container class through a public 3-arg {@code (Context, AttributeSet, manager)}
     * constructor; {@code null} when there is none or it throws.
     */
    private View tryRealContainerCtor(String name, Context context, AttributeSet attrs, Object manager) {
        try {
            // initialize=true, because the class may be constructed right after.
            Class<?> c = Class.forName(name, true, context.getClassLoader());
            if (!ViewGroup.class.isAssignableFrom(c)) {
                return null;
            }
            for (Constructor<?> ctor : c.getConstructors()) {
                Class<?>[] p = ctor.getParameterTypes();
                // p[2].isInstance(manager) makes sure the third parameter accepts the manager's
                // runtime class. A constructor typed for a different manager class is skipped.
                if (p.length == 3 && Context.class.isAssignableFrom(p[0])
                        && AttributeSet.class.isAssignableFrom(p[1]) && p[2].isInstance(manager)) {
                    ctor.setAccessible(true);
                    // A throw from any candidate ends the whole loop in the catch below. Later
                    // candidates are not tried.
                    Object v = ctor.newInstance(context, attrs, manager);
                    if (v instanceof View) {
                        return (View) v;
                    }
                }
            }
            return null;
        } catch (Throwable t) {
            // Reflective calls wrap the constructor's own exception in InvocationTargetException.
            // The cause is unwrapped so the log names the real error.
            Throwable cause = t instanceof InvocationTargetException && t.getCause() != null
                    ? t.getCause() : t;
            NativeLog.w(TAG, "real 3-arg FragmentContainerView ctor for <" + name + "> failed ("
                    + cause.getClass().getName() + ": " + cause.getMessage() + ") -- falling back to manual hosting");
            return null;
        }
    }

    /**
     * The container the fragment is added to: for a FragmentContainerView an instance of that class
     * built through its 2-arg constructor with the name attributes hidden (so it does not host the
     * fragment itself), otherwise, or on failure, a plain {@link FrameLayout}.
     */
    private ViewGroup buildContainer(boolean isFcv, String name, Context context, AttributeSet attrs, int id) {
        ViewGroup container = null;
        if (isFcv) {
            try {
                Class<?> c = Class.forName(name, true, context.getClassLoader());
                if (ViewGroup.class.isAssignableFrom(c)) {
                    // Hides the name and class attributes so the container's 2-arg constructor
                    // does not create and host the fragment itself. The fragment is hosted once,
                    // through hostFragment.
                    NameStrippedAttributeSet stripped = new NameStrippedAttributeSet(attrs);
                    // getConstructor finds only a public (Context, AttributeSet) constructor.
                    // Without one, the catch falls back to FrameLayout.
                    Constructor<?> ctor = c.getConstructor(Context.class, AttributeSet.class);
                    ctor.setAccessible(true);
                    Object v = ctor.newInstance(context, stripped);
                    if (v instanceof ViewGroup) {
                        container = (ViewGroup) v;
                    }
                }
            } catch (Throwable t) {
                NativeLog.w(TAG, "FragmentContainerView instantiate failed (" + t + "); using FrameLayout");
            }
        }
        if (container == null) {
            // Also used for every `<fragment>` element, because isFcv is false for them.
            container = new FrameLayout(context);
        }
        // The id is set on either kind of container. This lets the id-based add() overloads and
        // later lookups find it.
        if (id != View.NO_ID) {
            container.setId(id);
        }
        return container;
    }

    /** The last fragment committed by {@link #hostFragment}, so the caller can unwrap its own view. */
    private Object lastHostedFragment;

    /** Set CALVEBEX_FRAGMENT_TAG_OWN_VIEW=0 to return the container instead of the fragment's own view. */
    static final boolean FRAGMENT_TAG_OWN_VIEW =
            !"0".equals(System.getenv("CALVEBEX_FRAGMENT_TAG_OWN_VIEW"));

    /**
     * Take the fragment's inflated view out of our container and return it instead, as androidx's
     * {@code FragmentLayoutInflaterFactory} returns the fragment's own view. Returns {@code null} to
     * keep the container when the view is missing or not parented to the container.
     */
    private View unwrapFromLayout(Object frag, ViewGroup container, View parent, int id,
            String tag, String fragClass) {
        if (frag == null || container == null) {
            return null;
        }
        // mView is read by field name. A fragment without that field, or with no view yet, keeps
        // the container.
        Object fv = getFieldIfPresent(frag, "mView");
        if (!(fv instanceof View)) {
            return null;
        }
        View fragView = (View) fv;
        // Only unwrap a view that sits in our container.
        if (fragView.getParent() != container) {
            return null;
        }
        try {
            // The view must leave the container before it is returned, because a view may have
            // only one parent and the inflater will add it to its own parent.
            container.removeView(fragView);
        } catch (Throwable t) {
            NativeLog.w(TAG, "<fragment " + fragClass + "> could not leave its container: " + t);
            return null;
        }
        if (id != View.NO_ID) {
            fragView.setId(id);
        }
        // A tag the fragment view already carries is kept. The element's tag is applied only to an
        // untagged view.
        if (fragView.getTag() == null && tag != null) {
            fragView.setTag(tag);
        }
        // The view now belongs to the inflating parent; point the fragment's container fields there.
        android.view.ViewGroup outer = parent instanceof android.view.ViewGroup
                ? (android.view.ViewGroup) parent : null;
        // Without these writes the fragment would still point at the container that was just left
        // behind.
        setFieldIfPresent(frag, "mContainer", outer);
        // 0 is written when there is no ViewGroup parent, so the fragment records no container id.
        setFieldIfPresent(frag, "mContainerId", outer != null ? outer.getId() : 0);
        NativeLog.i(TAG, "<fragment " + fragClass + "> inflates to its own view "
                + fragView.getClass().getName() + " id=0x"
                + Integer.toHexString(fragView.getId())
                + " (androidx FragmentLayoutInflaterFactory returns fragment.mView)");
        return fragView;
    }

    /**
     * Set the from-layout marks ({@code mFromLayout}/{@code mInLayout}) and {@code mContainer} on
     * the instantiated fragment. Returns {@code true} only when both marks were set.
     */
    private boolean markFromLayout(Object frag, ViewGroup container) {
        boolean any = setFieldIfPresent(frag, "mFromLayout", Boolean.TRUE);
        // The non-short-circuit &= still tries mInLayout when mFromLayout failed. The result is
        // true only when both fields were written.
        any &= setFieldIfPresent(frag, "mInLayout", Boolean.TRUE);
        if (container != null) {
            // The mContainer write does not count toward the result, so a missing mContainer does
            // not change the answer.
            setFieldIfPresent(frag, "mContainer", container);
        }
        if (!any) {
            NativeLog.w(TAG, "from-layout marks did not take on " + frag.getClass().getName()
                    + " -- this androidx build does not expose mFromLayout/mInLayout, so the"
                    + " fragment's view will not exist until the activity is driven past onCreate"
                    + " (the pre-v1 behaviour), not a new failure");
        }
        return any;
    }

    /** Clear the from-layout marks when the commit did not land. */
    private void unmarkFromLayout(Object frag) {
        // Undoes each write of markFromLayout, field by field, when the transaction could not be
        // committed.
        setFieldIfPresent(frag, "mFromLayout", Boolean.FALSE);
        setFieldIfPresent(frag, "mInLayout", Boolean.FALSE);
        setFieldIfPresent(frag, "mContainer", null);
    }

    /**
     * Attach the committed fragment's view to its container during onCreate. When the view does not
     * exist yet and the from-layout marks took, it is built via {@link #forceCreateView}.
     */
    private void attachInflatedView(Object frag, ViewGroup container, Context context,
            String fragClass, boolean fromLayout) {
        if (container == null) {
            return;
        }
        // The manager may already have built the view during the commit. forceCreateView runs only
        // when it did not and the from-layout marks took.
        Object fv = getFieldIfPresent(frag, "mView");
        if (!(fv instanceof View) && fromLayout) {
            fv = forceCreateView(frag, context, fragClass);
        }
        if (!(fv instanceof View)) {
            NativeLog.w(TAG, "<fragment " + fragClass + "> has no view after commit"
                    + (fromLayout ? " and could not create one" : " (from-layout marks did not land)")
                    + " -- falling back to the late-view behaviour (the activity's onCreate will see a null fragment view)");
            return;
        }
        View view = (View) fv;
        // Checked first, so a view the manager already added to this container is not added again.
        if (view.getParent() == container) {
            return; // the manager attached it itself
        }
        if (view.getParent() != null) {
            NativeLog.w(TAG, "<fragment " + fragClass + "> view is already parented to "
                    + view.getParent().getClass().getName() + " -- not reparenting");
            return;
        }
        try {
            // The view fills the container in both directions.
            container.addView(view, new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            NativeLog.i(TAG, "<fragment " + fragClass + "> view attached during onCreate"
                    + " (from-layout floor at VIEW_CREATED)");
        } catch (Throwable t) {
            NativeLog.e(TAG, "could not attach <fragment " + fragClass + "> view to "
                    + container.getClass().getName() + ": " + t.getClass().getName()
                    + ": " + t.getMessage()
                    + " -- the fragment is now PINNED at VIEW_CREATED (androidx caps an unparented"
                    + " from-layout fragment there)");
        }
    }

    /**
     * Build the fragment's view by calling its {@code performCreateView(LayoutInflater, ViewGroup,
     * Bundle)} with no container and no saved state.
     *
     * @return the fragment's {@code mView} afterwards, or {@code null}
     */
    private Object forceCreateView(Object frag, Context context, String fragClass) {
        // findMethod searches declared methods up the hierarchy, so a non-public performCreateView
        // is also found.
        java.lang.reflect.Method pcv = findMethod(frag.getClass(), "performCreateView",
                LayoutInflater.class, ViewGroup.class, Bundle.class);
        if (pcv == null) {
            NativeLog.w(TAG, "no performCreateView(LayoutInflater,ViewGroup,Bundle) on "
                    + frag.getClass().getName() + " -- cannot build <fragment " + fragClass + "> view early");
            return null;
        }
        LayoutInflater li = LayoutInflater.from(context);
        try {
            // Called with no container and no saved state. The view is attached afterwards by
            // attachInflatedView.
            pcv.invoke(frag, li, null, null);
        } catch (Throwable t) {
            Throwable cause = t instanceof java.lang.reflect.InvocationTargetException && t.getCause() != null
                    ? t.getCause() : t;
            NativeLog.e(TAG, "performCreateView on <fragment " + fragClass + "> threw "
                    + cause.getClass().getName() + ": " + cause.getMessage());
            return null;
        }
        // The result is read back from mView, not taken from the invoke, so what is returned is
        // what the fragment actually stores.
        Object fv = getFieldIfPresent(frag, "mView");
        if (fv != null) {
            NativeLog.i(TAG, "<fragment " + fragClass + "> view built via performCreateView"
                    + " (the manager did not reach ensureInflatedView); onViewCreated has NOT run on this path");
        }
        return fv;
    }

    /**
     * Instantiate the fragment, add it to {@code container} in a transaction on {@code manager} and
     * commit it now.
     *
     * @return whether the fragment was committed
     */
    private boolean hostFragment(Object manager, ViewGroup container, String fragClass, int id, String tag,
            Context context, AttributeSet attrs, boolean fromLayout) {
        // The fragment is loaded through the inflating context's class loader.
        Object fragment = instantiateFragment(manager, fragClass, context.getClassLoader());
        if (fragment == null) {
            return false;
        }
        // Short-circuits, so markFromLayout runs only for `<fragment>` elements. fl then records
        // whether both marks took.
        boolean fl = fromLayout && markFromLayout(fragment, container);
        // onInflate runs after the marks and before the fragment joins any transaction.
        callOnInflate(fragment, context, attrs);

        // beginTransaction() by name, then by return type, then by constructing the transaction.
        Object transaction = invoke0(manager, "beginTransaction");
        if (transaction == null) {
            transaction = beginTransactionByReturnType(manager);
        }
        if (transaction == null) {
            transaction = beginTransactionByConstruction(manager);
        }
        if (transaction == null) {
            NativeLog.e(TAG, "no usable beginTransaction() on " + manager.getClass().getName()
                    + " for <fragment " + fragClass + ">");
            return false;
        }

        // Reordering is turned on when the method exists. A failed call is ignored and the
        // transaction goes on as it is.
        java.lang.reflect.Method reorder = findMethod(transaction.getClass(), "setReorderingAllowed", boolean.class);
        if (reorder != null) {
            try {
                reorder.invoke(transaction, Boolean.TRUE);
            } catch (Throwable ignored) {
            }
        }

        // On failure, the public 3-arg add overloads are listed only to build the error line.
        if (!addToTransaction(transaction, container, fragment, tag)) {
            // List the 3-arg add() overloads that were seen, for the failure line.
            StringBuilder seen = new StringBuilder();
            try {
                for (java.lang.reflect.Method m : transaction.getClass().getMethods()) {
                    if (m.getParameterCount() == 3 && "add".equals(m.getName())) {
                        Class<?>[] p = m.getParameterTypes();
                        if (seen.length() > 0) {
                            seen.append(", ");
                        }
                        seen.append("add(").append(p[0].getSimpleName()).append(',')
                                .append(p[1].getSimpleName()).append(',')
                                .append(p[2].getSimpleName()).append(')');
                    }
                }
            } catch (Throwable ignored) {
            }
            NativeLog.e(TAG, "no usable 3-arg add() on " + transaction.getClass().getName()
                    + " for <fragment " + fragClass + "> (fragment is a " + fragment.getClass().getName()
                    + ", container " + (container == null ? "null"
                            : container.getClass().getSimpleName() + " id=0x" + Integer.toHexString(container.getId()))
                    + "); 3-arg add candidates seen: " + (seen.length() == 0 ? "NONE" : seen.toString()));
            return false;
        }

        // attachInflatedView runs only after a successful commit, once the manager has taken in
        // the fragment.
        if (commitNow(manager, transaction)) {
            if (fromLayout) {
                attachInflatedView(fragment, container, context, fragClass, fl);
            }
            // Written only here, so a failed hosting never replaces the fragment recorded for
            // unwrapping.
            this.lastHostedFragment = fragment;
            return true;
        }
        if (fromLayout) {
            unmarkFromLayout(fragment);
        }
        // An empty or null lastCommitFail means no commit method was found at all, since
        // invokeReporting records only throws.
        NativeLog.e(TAG, "commit failed for <fragment " + fragClass + ">: "
                + (this.lastCommitFail != null && !this.lastCommitFail.isEmpty()
                        ? this.lastCommitFail
                        : "no commit* method found on " + transaction.getClass().getName()));
        return false;
    }

    /**
     * Add the fragment to the transaction: first through a 3-arg {@code add(ViewGroup, Fragment,
     * String)}, then through {@code add(int, Fragment, String)} (giving the container an id if it has
     * none), and finally by reconstructing the add op via {@link #addViaOp}.
     */
    private boolean addToTransaction(Object transaction, ViewGroup container, Object fragment, String tag) {
        Class<?> txCls = transaction.getClass();
        for (java.lang.reflect.Method m : txCls.getMethods()) {
            if (m.getParameterCount() == 3) {
                Class<?>[] p = m.getParameterTypes();
                // ViewGroup.class.isAssignableFrom(p[0]) also accepts overloads whose parameter is
                // a ViewGroup subclass. If the container is not of that subclass, invoke throws,
                // the error is logged and the scan goes on.
                if (ViewGroup.class.isAssignableFrom(p[0]) && p[1].isInstance(fragment) && p[2] == String.class) {
                    try {
                        m.invoke(transaction, container, fragment, tag);
                        return true;
                    } catch (Throwable t) {
                        NativeLog.w(TAG, "add(ViewGroup,...) threw " + t);
                    }
                }
            }
        }
        // A container without an id gets a generated one. The int overload needs an id, and that
        // id stays on the container for the later log line.
        int groupId = container.getId();
        if (groupId == View.NO_ID) {
            groupId = View.generateViewId();
            container.setId(groupId);
        }
        for (java.lang.reflect.Method m : txCls.getMethods()) {
            if (m.getParameterCount() == 3) {
                Class<?>[] p = m.getParameterTypes();
                if (p[0] == int.class && p[1].isInstance(fragment) && p[2] == String.class) {
                    try {
                        m.invoke(transaction, groupId, fragment, tag);
                        return true;
                    } catch (Throwable t) {
                        NativeLog.w(TAG, "add(int,...) threw " + t);
                    }
                }
            }
        }
        // Reached only when no add overload accepted the arguments. groupId carries the real or
        // generated container id.
        return addViaOp(transaction, groupId, fragment, tag);
    }

    /**
     * Add without an {@code add()} method: find a public 1-arg method on the transaction whose
     * parameter class has an {@code (int, Fragment)} constructor, build {@code new Op(OP_ADD, fragment)}
     * and pass it in. Tag and container id are written onto the fragment directly.
     */
    private boolean addViaOp(Object transaction, int groupId, Object fragment, String tag) {
        Class<?> txCls = transaction.getClass();
        java.lang.reflect.Method opAdder = null;
        Class<?> opCls = null;
        java.lang.reflect.Constructor<?> opCtor = null;
        for (java.lang.reflect.Method m : txCls.getMethods()) {
            if (m.getParameterCount() != 1) {
                continue;
            }
            Class<?> c = m.getParameterTypes()[0];
            // Skips parameters that are primitives, String or fragment types. These cannot be an
            // op object built from a command and a fragment.
            if (c.isPrimitive() || c == String.class || c.isInstance(fragment)) {
                continue;
            }
            // The first parameter class with a declared (int, fragment-compatible) constructor is
            // taken. Its method becomes the op adder.
            for (java.lang.reflect.Constructor<?> ct : c.getDeclaredConstructors()) {
                Class<?>[] p = ct.getParameterTypes();
                if (p.length == 2 && p[0] == int.class && p[1].isInstance(fragment)) {
                    opAdder = m;
                    opCls = c;
                    opCtor = ct;
                    break;
                }
            }
            if (opAdder != null) {
                break;
            }
        }
        if (opAdder == null) {
            return false;
        }
        // The op carries only the command and the fragment, so the tag and container id are
        // written straight onto the fragment before the op is added.
        if (tag != null) {
            setFieldIfPresent(fragment, "mTag", tag);
        }
        // 0 and NO_ID both mean no container id, so neither is written into mFragmentId or
        // mContainerId.
        if (groupId != 0 && groupId != View.NO_ID) {
            setFieldIfPresent(fragment, "mFragmentId", groupId);
            setFieldIfPresent(fragment, "mContainerId", groupId);
        }
        try {
            opCtor.setAccessible(true);
            // Passes OP_ADD (1) as the op's command.
            Object op = opCtor.newInstance(OP_ADD, fragment); // new Op(OP_ADD, fragment)
            opAdder.setAccessible(true);
            opAdder.invoke(transaction, op);
            NativeLog.i(TAG, "add RECONSTRUCTED via " + opAdder.getName() + "(new " + opCls.getName()
                    + "(OP_ADD, fragment)) -- R8 inlined the add() family");
            return true;
        } catch (Throwable t) {
            NativeLog.e(TAG, "addViaOp failed on " + opCls.getName() + ": "
                    + t.getClass().getName() + ": " + t.getMessage());
            return false;
        }
    }

    /** The add command of a transaction op. */
    private static final int OP_ADD = 1;

    /**
     * Walk the class hierarchy for a declared field and set it, reflectively.
     * Returns {@code true} only when the field was found AND the set succeeded.
     */
    private static boolean setFieldIfPresent(Object target, String fieldName, Object value) {
        Class<?> c = target.getClass();
        // Stops before Object. A field declared on Object itself is never matched.
        while (c != null && c != Object.class) {
            try {
                Field f = c.getDeclaredField(fieldName);
                f.setAccessible(true);
                f.set(target, value);
                return true;
            } catch (NoSuchFieldException ignored) {
                // Only a missing field moves the walk to the superclass.
                c = c.getSuperclass();
            } catch (Throwable t) {
                // Any other failure, such as a value the field's type cannot take, returns false
                // without logging.
                return false;
            }
        }
        NativeLog.w(TAG, "field " + fieldName + " not found on " + target.getClass().getName()
                + " -- fragment may not bind to its container");
        return false;
    }

    /** Walk the class hierarchy for a declared field's value (null if absent). Read-only twin of {@link #setFieldIfPresent}. */
    private static Object getFieldIfPresent(Object target, String fieldName) {
        Class<?> c = target.getClass();
        while (c != null && c != Object.class) {
            try {
                Field f = c.getDeclaredField(fieldName);
                f.setAccessible(true);
                // The first class in the hierarchy that declares the name wins, so a subclass
                // field hides a superclass field of the same name.
                return f.get(target);
            } catch (NoSuchFieldException ignored) {
                c = c.getSuperclass();
            } catch (Throwable t) {
                return null;
            }
        }
        NativeLog.w(TAG, "field " + fieldName + " not found on " + target.getClass().getName());
        // A null result can mean either an absent field or a field that holds null. Callers treat
        // both the same.
        return null;
    }

    /** Detail of the last commitNow failure, so {@link #hostFragment}'s line cites the real throw. */
    private String lastCommitFail;

    /**
     * Commit the transaction so the fragment joins the manager now. Tries
     * {@code commitNowAllowingStateLoss()}, then {@code commitNow()}; failing both, a deferred
     * {@code commitAllowingStateLoss()} or {@code commit()} followed by the manager's
     * {@code executePendingTransactions()}. Every throw is recorded in {@link #lastCommitFail}.
     */
    private boolean commitNow(Object manager, Object transaction) {
        StringBuilder trail = new StringBuilder();
        // Cleared on every call, so a message from an earlier commit cannot show up in a later
        // failure.
        this.lastCommitFail = null;
        // Each step runs only if the one before returned false, whether because the method was
        // missing or because it threw.
        if (invokeReporting(transaction, "commitNowAllowingStateLoss", trail)) return true;
        if (invokeReporting(transaction, "commitNow", trail)) return true;
        if (invokeReporting(transaction, "commitAllowingStateLoss", trail)
                || invokeReporting(transaction, "commit", trail)) {
            // The deferred commit is followed by executePendingTransactions to run it right away.
            // Its result is ignored, so this path always reports success.
            tryInvoke0(manager, "executePendingTransactions");
            return true;
        }
        // Written only when all four commit variants failed. For example,
        // "commitNowAllowingStateLoss -> java.lang.IllegalStateException: msg; commitNow -> ..."
        // lists each throw in the order tried.
        this.lastCommitFail = trail.toString();
        return false;
    }

    /** Invoke a no-arg method reflectively; on throw append {@code name -> cause} to {@code trail}. */
    private static boolean invokeReporting(Object target, String name, StringBuilder trail) {
        // A missing method returns false without a trail entry. If every method is missing, the
        // trail stays empty.
        Method m = target == null ? null : findMethod(target.getClass(), name);
        if (m == null) {
            return false;
        }
        try {
            m.invoke(target);
            return true;
        } catch (Throwable t) {
            // The wrapped cause is preferred, so the trail names the exception the target method
            // itself threw.
            Throwable cause = t instanceof java.lang.reflect.InvocationTargetException && t.getCause() != null
                    ? t.getCause() : t;
            if (trail.length() > 0) trail.append("; ");
            trail.append(name).append(" -> ").append(cause.getClass().getName()).append(": ").append(cause.getMessage());
            return false;
        }
    }

    /**
     * Instantiate a fragment by class name through the manager's
     * {@code getFragmentFactory()} (androidx) or a no-arg ctor fallback.
     */
    private Object instantiateFragment(Object manager, String fragClass, ClassLoader cl) {
        try {
            // Without a getFragmentFactory method, or with one that throws or returns null, the
            // no-arg constructor below is used.
            Object factory = invoke0(manager, "getFragmentFactory");
            if (factory != null) {
                java.lang.reflect.Method inst = findMethod(factory.getClass(), "instantiate",
                        ClassLoader.class, String.class);
                if (inst != null) {
                    Object f = inst.invoke(factory, cl, fragClass);
                    if (f != null) {
                        return f;
                    }
                }
            }
        } catch (Throwable ignored) {
        }
        try {
            Class<?> c = Class.forName(fragClass, true, cl);
            // getDeclaredConstructor also finds a non-public no-arg constructor, and setAccessible
            // opens it.
            java.lang.reflect.Constructor<?> ctor = c.getDeclaredConstructor();
            ctor.setAccessible(true);
            return ctor.newInstance();
        } catch (Throwable t) {
            NativeLog.w(TAG, "instantiate " + fragClass + " failed: " + t);
            return null;
        }
    }

    /**
     * Find a renamed {@code beginTransaction()}: a no-arg method on the manager whose return type is
     * a {@code FragmentTransaction} (preferred) or a {@code BackStackRecord}, and call it.
     */
    private static Object beginTransactionByReturnType(Object manager) {
        if (manager == null) {
            return null;
        }
        java.lang.reflect.Method best = null;
        outer:
        for (Class<?> c = manager.getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
            Method[] dm;
            try {
                dm = c.getDeclaredMethods();
            } catch (Throwable t) {
                continue;
            }
            for (java.lang.reflect.Method m : dm) {
                if (m.getParameterCount() != 0) {
                    continue;
                }
                String rn = m.getReturnType().getName();
                // A name ending in ".FragmentTransaction" or "$FragmentTransaction" also ends in
                // "FragmentTransaction". So any transaction-typed method is taken at once, and a
                // BackStackRecord is kept only while nothing better has been seen.
                boolean transactionLike = rn.endsWith(".FragmentTransaction") || rn.endsWith("$FragmentTransaction")
                        || rn.endsWith(".BackStackRecord");
                // For example, with a() returning BackStackRecord and then b() returning
                // FragmentTransaction, best becomes a() and then b(), and the search stops.
                if (transactionLike && (best == null || rn.endsWith("FragmentTransaction"))) {
                    best = m;
                    if (rn.endsWith("FragmentTransaction")) {
                        break outer;
                    }
                }
            }
        }
        if (best == null) {
            return null;
        }
        try {
            best.setAccessible(true);
            Object tx = best.invoke(manager);
            if (tx != null) {
                NativeLog.i(TAG, "beginTransaction resolved BY RETURN TYPE: " + best.getName() + "() -> "
                        + tx.getClass().getName() + " (R8 renamed the method)");
            }
            return tx;
        } catch (Throwable t) {
            NativeLog.e(TAG, "beginTransaction-by-return-type " + best.getName() + "() threw: "
                    + t.getClass().getName() + ": " + t.getMessage());
            return null;
        }
    }

    /**
     * Construct the transaction directly when {@code beginTransaction()} was inlined: among the
     * parameter types of the manager's declared methods, the first concrete class with a 1-arg
     * constructor that accepts the manager is instantiated with it.
     */
    private static Object beginTransactionByConstruction(Object manager) {
        if (manager == null) {
            return null;
        }
        for (Class<?> c = manager.getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
            Method[] dm;
            try {
                dm = c.getDeclaredMethods();
            } catch (Throwable t) {
                continue;
            }
            for (Method m : dm) {
                for (Class<?> txCls : m.getParameterTypes()) {
                    // Skips parameter types that cannot be a transaction built from the manager.
                    // Abstract classes are not skipped; their newInstance throws and is caught
                    // below.
                    if (txCls.isPrimitive() || txCls.isInterface() || txCls == String.class) {
                        continue;
                    }
                    for (java.lang.reflect.Constructor<?> ctor : txCls.getDeclaredConstructors()) {
                        Class<?>[] pt = ctor.getParameterTypes();
                        // Only a one-argument constructor whose parameter accepts the manager's
                        // runtime class is tried.
                        if (pt.length != 1 || !pt[0].isInstance(manager)) {
                            continue;
                        }
                        try {
                            ctor.setAccessible(true);
                            Object tx = ctor.newInstance(manager);
                            NativeLog.i(TAG, "beginTransaction RECONSTRUCTED as new " + txCls.getName()
                                    + "(fm) -- R8 inlined beginTransaction()");
                            // The first constructor that succeeds wins. A throwing candidate is
                            // logged and the scan goes on.
                            return tx;
                        } catch (Throwable t) {
                            NativeLog.w(TAG, "candidate transaction " + txCls.getName() + "(fm) threw " + t.getClass().getName());
                        }
                    }
                }
            }
        }
        return null;
    }

    /** Invoke a no-arg method reflectively and return its result (null on failure). */
    private static Object invoke0(Object target, String name) {
        if (target == null) {
            return null;
        }
        Method m = findMethod(target.getClass(), name);
        if (m == null) {
            return null;
        }
        try {
            // A null result can mean the method returned null, threw, or is missing.
            return m.invoke(target);
        } catch (Throwable t) {
            return null;
        }
    }

    /** Invoke a no-arg method reflectively, ignoring return value. */
    private static boolean tryInvoke0(Object target, String name) {
        if (target == null) return false;
        java.lang.reflect.Method m = findMethod(target.getClass(), name);
        if (m == null) return false;
        try {
            // The call's result is thrown away. Only success or failure is reported.
            m.invoke(target);
            return true;
        } catch (Throwable t) {
            return false;
        }
    }

    /** Walk the class hierarchy for a declared method with the given signature, made accessible; {@code null} if absent. */
    private static Method findMethod(Class<?> cls, String name, Class<?>... sig) {
        Class<?> c = cls;
        while (c != null && c != Object.class) {
            try {
                // getDeclaredMethod needs exact parameter types, and the walk stops before Object,
                // so Object's own methods are never returned.
                Method m = c.getDeclaredMethod(name, sig);
                m.setAccessible(true);
                return m;
            } catch (NoSuchMethodException ignored) {
                c = c.getSuperclass();
            } catch (Throwable t) {
                // Any failure other than a missing method ends the search with null instead of
                // moving on to the superclass.
                return null;
            }
        }
        return null;
    }

    /** Delegating {@link AttributeSet} that hides the {@code name}/{@code class} attributes. */
    private static final class NameStrippedAttributeSet implements AttributeSet {
        private final AttributeSet delegate;

        NameStrippedAttributeSet(AttributeSet delegate) {
            this.delegate = delegate;
        }

        private static boolean isName(String attribute) {
            // "class" is hidden along with "name" because onCreateView also accepts the fragment
            // class from the class attribute.
            return "name".equals(attribute) || "class".equals(attribute);
        }

        @Override
        public String getClassAttribute() {
            // Always null, so a container reading its class attribute sees none.
            return null;
        }

        @Override
        public String getAttributeValue(String namespace, String attribute) {
            // Only this by-name string lookup is filtered. The typed by-name getters and every
            // index-based accessor still read the full delegate.
            return isName(attribute) ? null : delegate.getAttributeValue(namespace, attribute);
        }

        @Override
        public int getAttributeCount() {
            // The count includes the hidden attributes, because the index accessors are not
            // filtered.
            return delegate.getAttributeCount();
        }

        @Override
        public String getAttributeName(int index) {
            return delegate.getAttributeName(index);
        }

        @Override
        public String getAttributeValue(int index) {
            return delegate.getAttributeValue(index);
        }

        @Override
        public String getPositionDescription() {
            return delegate.getPositionDescription();
        }

        @Override
        public int getAttributeNameResource(int index) {
            return delegate.getAttributeNameResource(index);
        }

        @Override
        public int getAttributeListValue(String namespace, String attribute, String[] options, int defaultValue) {
            return delegate.getAttributeListValue(namespace, attribute, options, defaultValue);
        }

        @Override
        public boolean getAttributeBooleanValue(String namespace, String attribute, boolean defaultValue) {
            return delegate.getAttributeBooleanValue(namespace, attribute, defaultValue);
        }

        @Override
        public int getAttributeResourceValue(String namespace, String attribute, int defaultValue) {
            return delegate.getAttributeResourceValue(namespace, attribute, defaultValue);
        }

        @Override
        public int getAttributeIntValue(String namespace, String attribute, int defaultValue) {
            return delegate.getAttributeIntValue(namespace, attribute, defaultValue);
        }

        @Override
        public int getAttributeUnsignedIntValue(String namespace, String attribute, int defaultValue) {
            return delegate.getAttributeUnsignedIntValue(namespace, attribute, defaultValue);
        }

        @Override
        public float getAttributeFloatValue(String namespace, String attribute, float defaultValue) {
            return delegate.getAttributeFloatValue(namespace, attribute, defaultValue);
        }

        @Override
        public int getAttributeListValue(int index, String[] options, int defaultValue) {
            return delegate.getAttributeListValue(index, options, defaultValue);
        }

        @Override
        public boolean getAttributeBooleanValue(int index, boolean defaultValue) {
            return delegate.getAttributeBooleanValue(index, defaultValue);
        }

        @Override
        public int getAttributeResourceValue(int index, int defaultValue) {
            return delegate.getAttributeResourceValue(index, defaultValue);
        }

        @Override
        public int getAttributeIntValue(int index, int defaultValue) {
            return delegate.getAttributeIntValue(index, defaultValue);
        }

        @Override
        public int getAttributeUnsignedIntValue(int index, int defaultValue) {
            return delegate.getAttributeUnsignedIntValue(index, defaultValue);
        }

        @Override
        public float getAttributeFloatValue(int index, float defaultValue) {
            return delegate.getAttributeFloatValue(index, defaultValue);
        }

        @Override
        public String getIdAttribute() {
            return delegate.getIdAttribute();
        }

        @Override
        public int getIdAttributeResourceValue(int defaultValue) {
            return delegate.getIdAttributeResourceValue(defaultValue);
        }

        @Override
        public int getStyleAttribute() {
            return delegate.getStyleAttribute();
        }
    }
}
