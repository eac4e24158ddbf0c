package android.view;

import android.app.Dialog;

import com.calvebex.loader.CalveBexWindowManager;
import com.calvebex.loader.WindowOverlayStack;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import static org.robolectric.util.reflector.Reflector.reflector;

/**
 * Stand-in for the patched framework's WINDOW_SERVICE: an activity's own window goes to the
 * host (Robolectric's window manager), every other window of the app (dialogs, popup windows,
 * toasts, windows it adds itself) through {@link CalveBexWindowManager} into the overlay stack.
 * A dialog's window is linked to its dialog, as the patched {@code Dialog.show} does.
 */
@Implements(value = WindowManagerImpl.class, isInAndroidSdk = false)
public class HostWindowManagerShadow extends ShadowWindowManagerImpl {
    @RealObject private WindowManagerImpl real;
    private static final CalveBexWindowManager OVERLAYS = new CalveBexWindowManager();

    @Implementation
    @Override
    public void addView(View view, ViewGroup.LayoutParams params) {
        if (params instanceof WindowManager.LayoutParams p && p.type == WindowManager.LayoutParams.TYPE_BASE_APPLICATION) {
            super.addView(view, params);
            return;
        }
        OVERLAYS.addView(view, params);
        // The window's root hangs off the activity's view root, as its session: its invalidates
        // and layout requests schedule traversals, and it counts as added (getParent() != null).
        android.app.Activity top = com.calvebex.loader.ActivityHost.peek();
        View decor = top != null ? top.getWindow().peekDecorView() : null;
        if (view.getParent() == null && decor != null && decor.getParent() != null) assignParent(view, decor.getParent());
        if (view.getClass().getName().equals("com.android.internal.policy.DecorView")) {
            try {
                java.lang.reflect.Field f = view.getClass().getDeclaredField("mWindow");
                f.setAccessible(true);
                if (((Window) f.get(view)).getCallback() instanceof Dialog d) WindowOverlayStack.calvebexSetOwner(view, d);
            } catch (ReflectiveOperationException ignored) {
                // a window without its dialog is still shown; only cancel-on-outside needs the link
            }
        }
    }

    @Implementation
    protected void updateViewLayout(View view, ViewGroup.LayoutParams params) {
        if (inStack(view)) OVERLAYS.updateViewLayout(view, params);
        else reflector(Real.class, real).updateViewLayout(view, params);
    }

    @Implementation
    @Override
    public void removeView(View view) {
        if (!inStack(view)) super.removeView(view);
        else {
            OVERLAYS.removeView(view);
            assignParent(view, null);
        }
    }

    @Implementation
    @Override
    protected void removeViewImmediate(View view) {
        if (!inStack(view)) super.removeViewImmediate(view);
        else {
            OVERLAYS.removeViewImmediate(view);
            assignParent(view, null);
        }
    }

    private static void assignParent(View view, ViewParent parent) {
        try {
            java.lang.reflect.Field f = View.class.getDeclaredField("mParent");
            f.setAccessible(true);
            f.set(view, parent);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private static boolean inStack(View view) {
        for (WindowOverlayStack.Layer l : WindowOverlayStack.snapshot()) if (l.view == view) return true;
        return false;
    }

    @ForType(WindowManagerImpl.class)
    interface Real {
        @Direct void updateViewLayout(View view, ViewGroup.LayoutParams params);
    }
}
