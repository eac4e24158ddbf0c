/*
 * Sends the guest's window additions, layout updates and removals to WindowOverlayStack, checking
 * each addition first against the looper requirement and, for system-overlay window types, the
 * stored overlay access. The default display is looked up once when the class initializes, so
 * every getDefaultDisplay call returns that same instance.
 */
package com.calvebex.loader;

import android.os.Handler;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

/**
 * The host's WindowManager: added windows go to the {@link WindowOverlayStack}.
 */
public final class CalveBexWindowManager implements WindowManager {
  private static final Display DEFAULT_DISPLAY = android.hardware.display.DisplayManagerGlobal.getInstance().getRealDisplay(Display.DEFAULT_DISPLAY);

  @Override
  public Display getDefaultDisplay() {
    return DEFAULT_DISPLAY;
  }

  @Override
  public void addView(View view, ViewGroup.LayoutParams params) {
    android.app.MacApkFramework.calvebexRequireLooperOnGlThread();
    // Params of any other class skip the overlay check and go straight to the stack.
    if (params instanceof WindowManager.LayoutParams wmLp) {
      // Overlay window types are refused when overlay access is explicitly denied.
      boolean checkedOverlay =
          wmLp.type == WindowManager.LayoutParams.TYPE_PHONE ||
          wmLp.type == WindowManager.LayoutParams.TYPE_SYSTEM_ALERT ||
          wmLp.type == WindowManager.LayoutParams.TYPE_SYSTEM_OVERLAY ||
          wmLp.type == WindowManager.LayoutParams.TYPE_PRIORITY_PHONE ||
          wmLp.type == WindowManager.LayoutParams.TYPE_SYSTEM_ERROR ||
          wmLp.type == WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
      if (checkedOverlay) {
        Boolean allowed = SpecialAccessStore.overlaysAllowed();
        // Only an explicit false refuses: null (no choice recorded) and true both let the window
        // through.
        if (Boolean.FALSE.equals(allowed)) {
          // Thrown before WindowOverlayStack.add, so a refused window never reaches the stack.
          throw new WindowManager.BadTokenException(
              "Unable to add window " + view + " -- permission denied for window type "
                  + wmLp.type);
        }
      }
    }
    WindowOverlayStack.add(view, params);
  }

  @Override
  public void updateViewLayout(View view, ViewGroup.LayoutParams params) {
    WindowOverlayStack.update(view, params);
  }

  @Override
  public void removeView(View view) {
    WindowOverlayStack.remove(view);
  }

  @Override
  public void requestAppKeyboardShortcuts(WindowManager.KeyboardShortcutsReceiver receiver, int deviceId) {
    // No system shortcut helper on this host: the app lists none.
    receiver.onKeyboardShortcutsReceived(new java.util.ArrayList<>());
  }

  @Override
  public android.graphics.Region getCurrentImeTouchRegion() {
    // No input method window here.
    return null;
  }

  @Override
  public void removeViewImmediate(View view) {
    // Uses the same removal as removeView, with no separate immediate path.
    WindowOverlayStack.remove(view);
  }
}
