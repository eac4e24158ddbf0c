/*
 * Wraps a loader, sends every lookup to it and logs each result under its tag; a
 * ClassNotFoundException is logged, then rethrown unchanged.
 */
package com.calvebex.loader;

/**
 * Delegating loader that logs every class lookup and whether it succeeded.
 */
public final class LoggingClassLoader extends ClassLoader {
  private static final String TAG = "Mac.apk.CL";
  private final ClassLoader real;

  public LoggingClassLoader(ClassLoader real) {
    super(real);
    this.real = real;
  }

  /**
   * Errors other than ClassNotFoundException, such as a LinkageError, pass through unlogged.
   */
  @Override protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
    try {
      Class<?> c = real.loadClass(name);
      if (resolve) resolveClass(c);
      NativeLog.i(TAG, "loadClass(" + name + ") -> ok");
      return c;
    } catch (ClassNotFoundException e) {
      NativeLog.w(TAG, "loadClass(" + name + ") -> ClassNotFound");
      throw e;
    }
  }

  /**
   * Routes the one-argument form here too, so those lookups are also logged.
   */
  @Override public Class<?> loadClass(String name) throws ClassNotFoundException {
    return loadClass(name, false);
  }
}
