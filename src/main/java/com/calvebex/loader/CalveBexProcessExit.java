package com.calvebex.loader;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.locks.LockSupport;

/**
 * The guest's process-exit calls, handled by the host.
 *
 * <p>An exit attributed to a component declared in a non-default {@code android:process}
 * finishes that process's activities and leaves the host running. An exit from the
 * default process relaunches the app on any pending self-starts and ends the host
 * process.
 */
public final class CalveBexProcessExit {
  private CalveBexProcessExit() {}

  private static final String TAG = "Mac.apk.Process";

  /** {@code CALVEBEX_GUEST_EXIT=legacy}: exit the process directly. */
  private static final boolean LEGACY =
      "legacy".equals(System.getenv("CALVEBEX_GUEST_EXIT"));

  /** {@link java.lang.System#exit}'s host half. */
  public static void systemExit(int code) {
    exit(code, "System.exit");
  }

  /** {@link java.lang.Runtime#exit}'s host half. The receiver is unused. */
  public static void runtimeExit(Runtime ignored, int code) {
    exit(code, "Runtime.exit");
  }

  /** {@link java.lang.Runtime#halt}'s host half. The receiver is unused. */
  public static void runtimeHalt(Runtime ignored, int code) {
    exit(code, "Runtime.halt");
  }

  /** Whether the calling thread's stack is consulted to attribute an exit; {@code CALVEBEX_EXIT_THREAD_OWNER=0} disables it. */
  static final boolean THREAD_OWNER =
      !"0".equals(System.getenv("CALVEBEX_EXIT_THREAD_OWNER"));

  private static void exit(int code, String via) {
    if (LEGACY) {
      // Runtime.exit runs shutdown hooks and does not return.
      Runtime.getRuntime().exit(code);
      return; // not reached: the legacy half exits the process
    }
    boolean mainThread = onMainThread();
    Owner owner = exitLocked(code, via, mainThread);
    // The thread is parked only when its own stack attributed the exit to a non-default process
    // whose thread was dedicated to it, and it is not the main thread. Every other case returns to
    // the caller, so guest code runs on after its exit call.
    if (owner == null || !owner.byThreadEntry || !owner.dedicated || mainThread) {
      if (owner != null && owner.byThreadEntry && !mainThread) {
        // A shared executor thread is used by the default process too, so it returns
        // to its pool instead of parking.
        NativeLog.i(TAG, via + "(" + code + ") on " + Thread.currentThread().getName()
                + ": a shared executor thread ran the ended process's task; "
                + "it returns to its pool rather than park, since the default process uses it too");
      }
      return;
    }
    // A parked thread keeps its locks forever, and the default process sharing them would block on
    // them.
    String held = heldLocks();
    if (held != null) {
      NativeLog.w(TAG, via + "(" + code + ") on " + Thread.currentThread().getName()
          + ": NOT parking the ended process's thread, it holds " + held
          + "; on a device these die with the process, here the default process shares them"
          + " and would deadlock. Returning instead.");
      return;
    }
    endThisThread(via, code);
  }

  /** The monitors and ownable synchronizers the current thread holds, described; null
   * when it holds none, and an "unknown locks" description when the query fails. */
  static String heldLocks() {
    try {
      // Both flags request locked monitors and synchronizers. A VM that cannot supply them throws,
      // and that path returns a non-null description, so the thread is not parked.
      java.lang.management.ThreadInfo[] infos = java.lang.management.ManagementFactory
          .getThreadMXBean().getThreadInfo(
              new long[] { Thread.currentThread().threadId() }, true, true);
      if (infos == null || infos.length == 0 || infos[0] == null) return "unknown locks (no ThreadInfo)";
      java.lang.management.MonitorInfo[] monitors = infos[0].getLockedMonitors();
      java.lang.management.LockInfo[] synchronizers = infos[0].getLockedSynchronizers();
      if (monitors.length == 0 && synchronizers.length == 0) return null;
      StringBuilder held = new StringBuilder();
      for (java.lang.management.MonitorInfo m : monitors) {
        held.append(held.length() == 0 ? "" : ", ").append("monitor ").append(m)
            .append(" (taken in ").append(m.getLockedStackFrame()).append(')');
      }
      for (java.lang.management.LockInfo l : synchronizers) {
        held.append(held.length() == 0 ? "" : ", ").append("synchronizer ").append(l);
      }
      return held.toString();
    } catch (Throwable t) {
      return "unknown locks (" + t + ")";
    }
  }

  /**
   * The outermost guest frame on the calling thread's stack. {@code dedicated}: below that
   * frame there are only {@link Thread} frames, i.e. the thread exists to run that body.
   */
  static final class Entry {
    final Class<?> cls;
    final boolean dedicated;
    Entry(Class<?> cls, boolean dedicated) { this.cls = cls; this.dedicated = dedicated; }
  }

  /**
   * Walks the current stack for the outermost frame whose class the guest loader defined.
   * Null when there is none or the walk fails.
   */
  static Entry outermostGuestFrame(final ClassLoader appLoader) {
    try {
      return StackWalker.getInstance(StackWalker.Option.RETAIN_CLASS_REFERENCE).walk(frames -> {
        Class<?> outermost = null;
        boolean dedicated = true;
        // Frames arrive from the top of the stack down; the last guest frame seen is the outermost.
        for (Iterator<StackWalker.StackFrame> it = frames.iterator(); it.hasNext();) {
          Class<?> cls = it.next().getDeclaringClass();
          if (definedByGuest(cls, appLoader)) {
            outermost = cls;
            // Resetting on each guest frame means only frames below the outermost one decide. Top
            // to bottom, Guest.run, Pool.work, Guest2.run, Thread.run gives Guest2, dedicated.
            dedicated = true;
            continue;
          }
          if (cls != Thread.class) {
            dedicated = false;
          }
        }
        return outermost != null ? new Entry(outermost, dedicated) : null;
      });
    } catch (Throwable t) {
      // An unknown attribution falls back to the top activity.
      return null; // attribution unavailable, never a reason to block an exit
    }
  }

  /** Whether {@code c}'s loader is {@code appLoader} or one of its descendants. */
  private static boolean definedByGuest(Class<?> c, ClassLoader appLoader) {
    // Parents are followed to the bootstrap loader (null), so classes of child loaders count as
    // guest too.
    for (ClassLoader loader = c.getClassLoader(); loader != null; loader = loader.getParent()) {
      if (loader == appLoader) {
        return true;
      }
    }
    return false;
  }

  /**
   * Everything an exit does, under one lock. Returns the owner when a non-default process
   * ends; otherwise the host process is ended and this does not return.
   */
  private static synchronized Owner exitLocked(int code, String via, boolean mainThread) {
    Manifest manifest = Boot.calvebexManifest();
    String guest = manifest != null ? manifest.packageName : null;
    ClassLoader loader = ActivityHost.calvebexAppClassLoader();
    Activity top = ActivityHost.calvebexTopActivity();
    Owner owner = exitingProcess(manifest, loader, mainThread,
        top != null ? top.getClass().getName() : null);
    if (owner.process != null) {
      Set<String> instances = activitiesIn(manifest, owner.process);
      NativeLog.i(TAG, via + "(" + code + ") from " + owner.by + " ("
          + (owner.byThreadEntry ? "the calling thread's entry" : "top activity")
          + " on " + Thread.currentThread().getName() + "), declared android:process=\""
          + owner.process + "\": that process ends, the default one we host stays up"
          + " and delivers what it started");
      // Off the main thread, the finish is posted to the main looper when there is one.
      if (mainThread || Looper.getMainLooper() == null) {
        // Finished directly on the main thread, or when no main looper exists to post to.
        ActivityHost.calvebexFinishActivities(instances);
      } else {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
          @Override public void run() { ActivityHost.calvebexFinishActivities(instances); }
        });
      }
      return owner;
    }
    // The default process ends; pending self-starts are written to a file for the relaunch.
    String relaunch = null;
    List<android.content.Intent> pending = ActivityHost.calvebexPendingSelfStarts(guest);
    if (!pending.isEmpty()) {
      try {
        // The layout is a count followed by each Intent, and the relaunch must read it back in
        // that order.
        android.os.Parcel p = android.os.Parcel.obtain();
        p.writeInt(pending.size());
        for (android.content.Intent i : pending) i.writeToParcel(p, 0);
        byte[] bytes = p.marshall();
        java.io.File f = java.io.File.createTempFile("calvebex-restart-", ".parcel");
        java.nio.file.Files.write(f.toPath(), bytes);
        relaunch = f.getAbsolutePath();
        StringBuilder what = new StringBuilder();
        for (android.content.Intent i : pending) {
          android.content.ComponentName c = i.getComponent();
          what.append(c == null ? "?" : c.getClassName()).append(' ');
        }
        NativeLog.i(TAG, via + "(" + code + ") with " + pending.size()
            + " pending start(s) [" + what.toString().trim() + "]: relaunching the app on"
            + " them, as the ActivityManager would");
      } catch (Throwable t) {
        NativeLog.w(TAG, via + ": could not marshal the pending starts (" + t + ");"
            + " exiting without relaunch");
        // A failed marshal still exits, just without relaunch.
        relaunch = null;
      }
    } else {
      NativeLog.i(TAG, via + "(" + code + ") from the app (" + owner.by + " on "
          + Thread.currentThread().getName() + "): exiting");
    }
    // A null relaunch path means plain exit. The halt only runs if exitProcess returns, and it
    // skips shutdown hooks.
    NativeCocoa.exitProcess(code, relaunch);
    Runtime.getRuntime().halt(code);
    return null; // not run: halt does not return
  }

  /** Whether the caller runs on the host's main thread; false when there is none yet or the query fails. */
  static boolean onMainThread() {
    try {
      // Checks for a main thread first; the second query runs only when one exists.
      return Looper.getMainLooper() != null && ActivityHost.calvebexOnMainThread();
    } catch (Throwable t) {
      return false;
    }
  }

  /** Ends this thread by renaming it and parking it for good; never returns. */
  private static void endThisThread(String via, int code) {
    Thread self = Thread.currentThread();
    try {
      self.setName(self.getName() + " [" + via + "(" + code + "): process ended]");
    } catch (Throwable t) {
      // A failed rename changes nothing; the park still ends the thread.
    }
    parkForever();
  }

  /** Parks the caller for the rest of the process; wakeups and interrupts only park it again. */
  static void parkForever() {
    for (;;) {
      LockSupport.park(CalveBexProcessExit.class);
      // A set interrupt flag makes park return at once, so it is cleared to keep the loop from
      // spinning.
      Thread.interrupted();
    }
  }

  /**
   * Whom an exit is attributed to. {@code process} null means the default process;
   * {@code by} names the attributing class or activity; {@code byThreadEntry} tells whether
   * the calling thread's stack decided it; {@code dedicated} is {@link Entry#dedicated}.
   */
  static final class Owner {
    final String process;
    final String by;
    final boolean byThreadEntry;
    final boolean dedicated;

    Owner(String process, String by, boolean byThreadEntry, boolean dedicated) {
      this.process = process;
      this.by = by;
      this.byThreadEntry = byThreadEntry;
      this.dedicated = dedicated;
    }
  }

  /**
   * Whose process a guest exit closes.
   *
   * <p>Off the main thread and with {@link #THREAD_OWNER} on, the outermost guest frame's
   * declared process decides when the manifest names it; otherwise the top activity's
   * declared process does.
   */
  static Owner exitingProcess(Manifest manifest, ClassLoader appLoader,
      boolean mainThread, String topActivity) {
    // Attribution by stack needs all four: flag on, off the main thread, a manifest and an app
    // loader.
    if (THREAD_OWNER && !mainThread && manifest != null && appLoader != null) {
      Entry entry = outermostGuestFrame(appLoader);
      if (entry != null) {
        String owner = componentProcessOf(manifest, entry.cls);
        if (owner != null) {
          // "" is the default process, declared.
          return new Owner(owner.isEmpty() ? null : owner,
              entry.cls.getName(), true, entry.dedicated);
        }
      }
    }
    String owner = topActivity != null
        ? componentProcessOf(manifest, topActivity) : null;
    // Both "" and null map to the default process, and attribution is never by thread entry here.
    return new Owner(owner != null && !owner.isEmpty() ? owner : null,
        topActivity != null ? topActivity : "no activity", false, false);
  }

  /**
   * The process the manifest declares for a loaded class: the class itself, then its
   * enclosing classes, then the {@code $}-prefixes of its name.
   */
  static String componentProcessOf(Manifest manifest, Class<?> cls) {
    if (manifest == null || cls == null) return null;
    // Class first, then its enclosing classes, so inner and local classes of a component resolve
    // to it.
    for (Class<?> c = cls; c != null; c = enclosing(c)) {
      String p = componentProcessExact(manifest, c.getName());
      if (p != null) return p;
    }
    // The prefix pass covers classes whose enclosing-class chain is not recorded.
    return componentProcessByPrefix(manifest, cls.getName());
  }

  /**
   * The process the manifest declares for a class name.
   *
   * @return null when the manifest says nothing about it, the empty string for the default
   *     process, and a resolved process name otherwise
   */
  static String componentProcessOf(Manifest manifest, String className) {
    if (manifest == null || className == null) return null;
    String c = componentProcessExact(manifest, className);
    if (c != null) return c;                          // also matches providers
    // Inner classes fall back to the nearest enclosing component by name.
    return componentProcessByPrefix(manifest, className);
  }

  private static Class<?> enclosing(Class<?> c) {
    // A failed lookup ends the enclosing-class chain instead of ending the exit.
    try { return c.getEnclosingClass(); } catch (Throwable t) { return null; }
  }

  /** The declared process of the innermost {@code $}-prefix of {@code className} that names a component. */
  private static String componentProcessByPrefix(Manifest manifest, String className) {
    int start = className.lastIndexOf('$');
    // For "a.B$C$1" this tries "a.B$C", then "a.B". A '$' at index 0 is never used as a cut.
    for (int i = start; i > 0; i = className.lastIndexOf('$', i - 1)) {
      String composite = componentProcessExact(manifest, className.substring(0, i));
      if (composite != null) return composite;
    }
    return null;
  }

  /** One class's declared process: a resolved name, "" for the default process, or null when not declared. */
  private static String componentProcessExact(Manifest manifest, String name) {
    String p = manifest.componentProcesses.get(name);
    if (p != null) {
      String resolved = resolveProcess(manifest, p);
      // An entry that resolves to the package's own name becomes "" too.
      return resolved != null ? resolved : "";      // the default process, made explicit
    }
    // Declared without a process entry: the default process.
    if (manifest.activities.containsKey(name) ||
        manifest.services.containsKey(name) ||
        manifest.receivers.containsKey(name)) return "";
    // A declared provider without its own process entry runs in the default process.
    for (Manifest.ProviderEntry pe : manifest.providers) {
      if (name.equals(pe.name)) return "";
    }
    return null;   // not one of our declarations
  }

  /** The name a declaration resolves to, or null for the default process: a leading
   * {@code ':'} is prefixed with the package name, and the package's own name is the
   * default process. */
  static String resolveProcess(Manifest manifest, String raw) {
    if (raw == null) return null;
    String p = raw.trim();
    if (p.isEmpty()) return null;
    // With package "com.ex", ":remote" becomes "com.ex:remote", and "com.ex" itself gives null.
    if (p.charAt(0) == ':') p = manifest.packageName + p;
    return p.equals(manifest.packageName) ? null : p;
  }

  /** The activity class names declared into {@code process}. */
  static Set<String> activitiesIn(Manifest manifest, String process) {
    Set<String> instances = new HashSet<>();
    if (manifest == null) return instances;
    for (Map.Entry<String, Manifest.ActivityEntry> e : manifest.activities.entrySet()) {
      // Activities without a process resolve to null and never match, so they are not finished.
      if (process.equals(resolveProcess(manifest, e.getValue().processName)))
        instances.add(e.getKey());
    }
    return instances;
  }
}
