package com.calvebex.loader;

/**
 * Native-library loading on behalf of guest code: the load is resolved through the
 * calling class's {@link AppClassLoader} when there is one, else through the installed
 * app class loader, else through {@link System#load}.
 */
public final class CalveBexNativeLoad {
  private CalveBexNativeLoad() {}

  /** {@code "lib" + libname + ".so"}. */
  public static String mapLibraryName(String libname) {
    // The name is given explicitly, rather than letting string concatenation turn null into
    // "libnull.so".
    if (libname == null) throw new NullPointerException("libname");
    return "lib" + libname + ".so";
  }

  /** Loads {@code libname} through the caller's loader. */
  public static void load(String libname) {
    loadFrom(callerLoader(), libname);
  }

  /** Loads {@code libname} through the caller's loader; the runtime receiver is unused. */
  public static void runtimeLoad(Runtime ignoredRuntime, String libname) {
    loadFrom(callerLoader(), libname);
  }

  /** The loader of the first frame outside this class, or null. */
  private static ClassLoader callerLoader() {
    // RETAIN_CLASS_REFERENCE is required for getDeclaringClass. Skipping every frame of this class
    // means load, runtimeLoad and loadFrom are never taken as the caller.
    Class<?> caller = StackWalker.getInstance(StackWalker.Option.RETAIN_CLASS_REFERENCE)
        .walk(frames -> frames.map(StackWalker.StackFrame::getDeclaringClass)
            .filter(type -> type != CalveBexNativeLoad.class)
            .findFirst()
            .orElse(null));
    // A class from the bootstrap loader yields null, which falls through to the installed app
    // loader.
    return caller == null ? null : caller.getClassLoader();
  }

  private static void loadFrom(ClassLoader caller, String libname) {
    if (caller instanceof AppClassLoader appLoader) {
      appLoader.calvebexLoadNative(libname);
      return;
    }
    // A caller without an app loader of its own is attributed to the installed app loader.
    ClassLoader ambient = ActivityHost.calvebexAppClassLoader();
    if (ambient instanceof AppClassLoader appLoader) {
      appLoader.calvebexLoadNative(libname);
      return;
    }
    // No app loader at all: plain load.
    System.load(libname);
  }
}
