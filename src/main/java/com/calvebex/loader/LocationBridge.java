package com.calvebex.loader;

import android.location.Location;
import android.os.SystemClock;

import java.io.File;

/**
 * The host's macOS Location Services, bridged for the guest's LocationManager.
 *
 * <p>The consent prompt is shown by a separate helper app found next to this runtime.
 * Only {@link #ON} is read without touching native code; {@link #available()} binds
 * the bridge on first use.
 */
public final class LocationBridge {

  private static final String TAG = "Mac.apk.Location";

  /** Router flag. {@code CALVEBEX_LOCATION_HOST=0} disables the host-location path. */
  public static final boolean ON =
      !"0".equals(System.getenv("CALVEBEX_LOCATION_HOST"));

  /**
   * The macOS Location Services authorization, normalized. {@code NOT_DETERMINED} is the
   * one state worth prompting from.
   */
  public static final int AUTH_NOT_DETERMINED = 0;
  public static final int AUTH_RESTRICTED = 1;
  public static final int AUTH_DENIED = 2;
  public static final int AUTH_AUTHORIZED = 3;

  /** The Android-side sink fixes and status changes are delivered to. */
  public interface Sink {
    /** A delivered macOS fix, as a framework {@link Location} without a provider name. */
    void onHostLocation(Location location);
    /** The macOS authorization moved to a new normalized state. */
    void onHostAuthorization(int status, boolean reducedAccuracy);
  }

  private static volatile Sink sSink;

  /** Installs the sink fixes and status changes are delivered to. */
  public static void setSink(Sink sink) {
    sSink = sink;
  }

  /** {@code < 0} unresolved, {@code 0} bridge unusable in this environment, {@code 1} usable. */
  private static volatile int sBound = -1;

  /**
   * Finds the location helper executable: the {@code CALVEBEX_LOCATION_HELPER} override,
   * then the helper inside the bundle this runtime runs from, then the installed app
   * candidates. Null when none is executable.
   */
  static File locateHelper() {
    // A set override decides alone. When it is empty or unset the lookup moves on, but when it
    // names a file that cannot be executed the result is null and the bundle and installed
    // candidates are not tried.
    String override = System.getenv("CALVEBEX_LOCATION_HELPER");
    if (override != null && !override.isEmpty()) {
      File file = new File(override);
      return file.canExecute() ? file : null;
    }
    File helpers = null;
    try {
      // The command is the running executable, e.g. X.app/Contents/MacOS/java, so two parents up
      // is X.app/Contents and the helper folder is X.app/Contents/Helpers.
      String command = ProcessHandle.current().info().command().orElse(null);
      if (command != null) {
        File macOs = new File(command).getParentFile();
        File contents = macOs == null ? null : macOs.getParentFile();
        if (contents != null) {
          helpers = new File(contents, "Helpers");
        }
      }
    } catch (Throwable ignored) {
      // Process metadata unavailable: fall back to the installed app candidates.
    }
    if (helpers != null) {
      File bundle = new File(
          helpers,
          "Mac.apk Location.app/Contents/MacOS/calvebex-location");
      if (bundle.canExecute()) return bundle;
    }
    for (File app : PackageInstallerBackend.canonicalAppCandidates()) {
      File bundle = new File(
          app,
          "Contents/Helpers/Mac.apk Location.app/Contents/MacOS/calvebex-location");
      if (bundle.canExecute()) return bundle;
    }
    return null;
  }

  /** True iff the native bridge to macOS Location Services is usable. Resolved once. */
  public static boolean available() {
    // Reads the volatile once. Threads racing through the first call may each run the native
    // probe, and the last write to sBound wins.
    int b = sBound;
    if (b < 0) {
      boolean up = false;
      if (ON) {
        try {
          up = nativeBound();
          if (up) {
            File helper = locateHelper();
            // A missing helper still leaves the bridge usable: the native layer gets null and can
            // only report, not prompt.
            nativeSetHelper(helper == null ? null : helper.getPath());
            try {
              NativeLog.i(TAG, helper != null
                  ? "Mac.apk Location helper: " + helper
                  : "no Mac.apk Location helper found: macOS cannot show its location prompt for this runtime");
            } catch (Throwable ignored) {
              // Logging failure does not change the outcome.
            }
          }
        } catch (Throwable t) {
          try { NativeLog.w(TAG, "macOS Location Services not bridged: " + t); }
          catch (Throwable logThrow) { /* logging itself unusable */ }
          // Any Throwable, including a failed native link, marks the bridge unusable. It is cached
          // as 0 below and never retried in this process.
          up = false;
        }
      }
      b = up ? 1 : 0;
      sBound = b;
    }
    return b == 1;
  }

  /**
   * Whether the macOS consent prompt can be shown for this runtime.
   * {@link #available()} only means the bridge loaded.
   */
  public static boolean canPrompt() {
    return available() && nativeCanPrompt();
  }

  /**
   * The macOS authorization status, normalized; {@link #AUTH_RESTRICTED} when the
   * bridge is unavailable.
   */
  public static int authStatus() {
    // Unavailable reads as restricted, so refused() is true and no prompt is attempted.
    if (!available()) return AUTH_RESTRICTED;
    return nativeAuthStatus();
  }

  /** True when macOS has granted Location Services. */
  public static boolean authorized() {
    return authStatus() == AUTH_AUTHORIZED;
  }

  /** True when the macOS authorization is denied or restricted. */
  public static boolean refused() {
    int status = authStatus();
    return status == AUTH_DENIED || status == AUTH_RESTRICTED;
  }

  /** True when only approximate location is allowed. */
  public static boolean reducedAccuracy() {
    return available() && nativeReducedAccuracy();
  }

  /**
   * Whether macOS's location services are switched on at all. The answer is cached for
   * {@link #SERVICES_TTL_MS}.
   */
  public static boolean servicesEnabled() {
    if (!available()) return false;
    long now = android.os.SystemClock.uptimeMillis();
    // A stamp of 0 means never asked or reset by onNativeAuthorization. With a 2000 ms TTL, a
    // check at 1000 reuses the answer at 2500 and asks again at 3001. The two fields are not
    // updated together, so concurrent callers may each query.
    if (sServicesAt == 0 || now - sServicesAt > SERVICES_TTL_MS) {
      sServices = nativeServicesEnabled();
      sServicesAt = now;
    }
    return sServices;
  }

  private static final long SERVICES_TTL_MS = 2000;

  private static volatile long sServicesAt;

  private static volatile boolean sServices;

  /** Waiters woken by {@link #onNativeAuthorization}. */
  private static final Object AUTH_LOCK = new Object();

  /**
   * Asks macOS for Location Services authorization and waits for the answer.
   *
   * <p>Only a not-yet-determined status prompts; any other status is returned as it is.
   * The wait is bounded by {@code timeoutMs}; on timeout the status is returned as it
   * stands.
   *
   * @param timeoutMs the ceiling on the wait, in milliseconds
   * @return the resulting status
   */
  public static int requestAuthorizationAndWait(long timeoutMs) {
    if (!available()) return AUTH_RESTRICTED;
    // The status is read twice, and it can change between the two reads.
    if (authStatus() != AUTH_NOT_DETERMINED) return authStatus();
    if (!canPrompt()) {
      // No prompt can be shown, so do not wait for one.
      NativeLog.w(TAG, "macOS cannot show its location prompt (no Mac.apk Location helper); location stays unauthorized");
      return authStatus();
    }
    // The request goes out before the lock is taken. A notify that lands before the wait is not
    // lost, because the loop re-reads the status before every wait.
    nativeRequestAuth();
    // The deadline is fixed once, so wakeups do not extend the total wait. A timeout of 0 or less
    // ends at the first check. A timeout near Long.MAX_VALUE overflows to a past deadline and also
    // ends at once.
    long deadline = android.os.SystemClock.uptimeMillis() + timeoutMs;
    synchronized (AUTH_LOCK) {
      while (authStatus() == AUTH_NOT_DETERMINED) {
        long remaining = deadline - android.os.SystemClock.uptimeMillis();
        if (remaining <= 0) {
          NativeLog.w(TAG, "no answer to the macOS location prompt after " + timeoutMs + " ms; the permission stays ungranted");
          break;
        }
        try {
          AUTH_LOCK.wait(remaining);
        } catch (InterruptedException e) {
          // Restores the interrupt flag for the caller and returns whatever the status is now.
          Thread.currentThread().interrupt();
          break;
        }
      }
    }
    return authStatus();
  }

  /** The host's Location Services settings URL, or null when unavailable. */
  public static String hostSettingsUrl() {
    if (!available()) return null;
    try { return nativeHostSettingsUrl(); }
    catch (Throwable t) { return null; }
  }

  /** Begins requesting macOS fixes. */
  public static void start(boolean fine) {
    if (available()) nativeStart(fine);
  }

  /** Stops requesting fixes. */
  public static void stop() {
    if (available()) nativeStop();
  }

  /** The most recent macOS fix, or null if none has arrived yet. */
  public static Location cachedFix() {
    if (!available()) return null;
    double[] fix = nativeCachedFix();
    // An array shorter than the 12 documented fields counts as no fix.
    if (fix == null || fix.length < 12) return null;
    return toLocation(
        fix[0], fix[1], fix[2], fix[3], fix[4], fix[5],
        fix[6], fix[7], fix[8], fix[9], (long) fix[10], fix[11] != 0);
  }

  // ——— called from the native layer ———

  /** A macOS fix, delivered as its raw fields and handed to the sink as a {@link Location}. */
  static void onNativeLocation(double latitude, double longitude, double altitude,
                               double mslAltitude, double hAccuracy, double vAccuracy,
                               double speed, double speedAccuracy, double bearing,
                               double bearingAccuracy, long timestampMs, boolean mock) {
    Location location = toLocation(latitude, longitude, altitude, mslAltitude, hAccuracy,
        vAccuracy, speed, speedAccuracy, bearing, bearingAccuracy, timestampMs, mock);
    Sink sink = sSink;
    if (sink != null) {
      // Sink failures are logged here so they never propagate back into the native caller.
      try { sink.onHostLocation(location); }
      catch (Throwable t) { NativeLog.w("Mac.apk.Location", "location delivery failed: " + t); }
    }
  }

  /** Assembles a framework {@link Location} from one fix's fields; negative values mean absent. */
  private static Location toLocation(double latitude, double longitude, double altitude,
                                     double mslAltitude, double hAccuracy, double vAccuracy,
                                     double speed, double speedAccuracy, double bearing,
                                     double bearingAccuracy, long timestampMs, boolean mock) {
    Location loc = new Location((String) null);
    loc.setLatitude(latitude);
    loc.setLongitude(longitude);
    loc.setTime(timestampMs);
    // The fix carries wall-clock milliseconds; place it on the elapsed-realtime clock
    // as old as it actually is.
    long ageMs = Math.max(0, System.currentTimeMillis() - timestampMs);
    loc.setElapsedRealtimeNanos(android.os.SystemClock.elapsedRealtimeNanos() - ageMs * 1_000_000L);
    // Horizontal accuracy is set even when negative; only the other fields treat negative as
    // absent.
    loc.setAccuracy((float) hAccuracy);
    // A negative vertical accuracy marks an absent altitude.
    if (vAccuracy >= 0) {
      loc.setAltitude(altitude);
      loc.setVerticalAccuracyMeters((float) vAccuracy);
      loc.setMslAltitudeMeters(mslAltitude);
      // MSL altitude reuses the vertical accuracy of the ellipsoid altitude.
      loc.setMslAltitudeAccuracyMeters((float) vAccuracy);
    }
    if (speed >= 0) loc.setSpeed((float) speed);
    if (speedAccuracy >= 0) loc.setSpeedAccuracyMetersPerSecond((float) speedAccuracy);
    if (bearing >= 0) loc.setBearing((float) bearing);
    if (bearingAccuracy >= 0) loc.setBearingAccuracyDegrees((float) bearingAccuracy);
    if (mock) loc.setMock(true);
    return loc;
  }

  /**
   * macOS's authorization state changed (or its answer to our request arrived).
   * Wakes {@link #requestAuthorizationAndWait} and notifies the sink.
   */
  static void onNativeAuthorization(int status, boolean reducedAccuracy) {
    sServicesAt = 0;    // force the next servicesEnabled() to ask again
    // Wakes every waiter. Each one re-reads the status natively rather than using the status
    // passed here.
    synchronized (AUTH_LOCK) { AUTH_LOCK.notifyAll(); }
    NativeLog.i(TAG, "macOS location authorization: status=" + status
        + (reducedAccuracy ? " (approximate only)" : ""));
    Sink sink = sSink;
    if (sink != null) {
      try { sink.onHostAuthorization(status, reducedAccuracy); }
      catch (Throwable t) { NativeLog.w(TAG, "authorization delivery failed: " + t); }
    }
  }

  // ——— native ———

  /** Whether the native Location Services bridge is usable. */
  private static native boolean nativeBound();
  /** Hands the helper executable path, or null for none, to the native layer. */
  private static native void nativeSetHelper(String path);
  /** Whether the helper can present the macOS prompt. */
  private static native boolean nativeCanPrompt();
  /** The macOS authorization, normalized to the AUTH_* constants above. */
  private static native int nativeAuthStatus();
  /** True when only approximate location is allowed. */
  private static native boolean nativeReducedAccuracy();
  /** True when macOS's location services are on at all. */
  private static native boolean nativeServicesEnabled();
  /** Asks macOS for authorization; the answer arrives through onNativeAuthorization. */
  private static native void nativeRequestAuth();
  /** Turns macOS location requests on. */
  private static native void nativeStart(boolean fine);
  /** Stops macOS location requests. */
  private static native void nativeStop();
  /** The host's Location Services settings URL. */
  private static native String nativeHostSettingsUrl();
  /**
   * The most recent delivered fix, or null, as
   * {@code [lat, lon, alt, altMsl, hAcc, vAcc, speed, speedAcc, bearing,
   * bearingAcc, timestampMs, mock ? 1 : 0]} with negative values meaning absent.
   */
  private static native double[] nativeCachedFix();
}
