/*
 * Builds throwaway installed apps in a temporary folder and loads the Jni class through
 * AppClassLoader. Each app has a classes.jar holding the Jni class and a base.apk carrying a
 * prebuilt libjni.so, which is read from the directory named by the calvebex.binary.dir property.
 * The test then calls run reflectively, so the native add is bound through the library that the
 * app's own loader loaded. The second test checks that two apps whose libraries share a name and a
 * size each get their own library.
 */
package com.calvebex.loader;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** An app's JNI library, loaded as its translated System.loadLibrary does, binds to the app's own loader. */
public class NativeLibsTest {
    /**
     * Each test gets a fresh folder, so the app directory names only need to differ within one
     * test.
     */
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    /** The app's class: its System.loadLibrary("jni"), translated, is CalveBexNativeLoad.load. */
    public static final class Jni {
        /**
         * The result depends on which library variant is bound: with arguments 2 and 3, jni-add
         * returns 5 and jni-sub returns -1.
         */
        static native int add(int a, int b);

        public static int run() {
            CalveBexNativeLoad.load("jni");
            return add(2, 3);
        }
    }

    /** An installed app: {@code <dir>/base.apk} holding lib/x86_64/libjni.so, classes.jar beside it. */
    private AppClassLoader app(String dir, String variant) throws Exception {
        // newFolder fails if the directory already exists, which is why each app in a test gets
        // its own name.
        File d = tmp.newFolder(dir);
        File jar = new File(d, "classes.jar");
        try (ZipOutputStream z = new ZipOutputStream(new FileOutputStream(jar));
                InputStream in = Jni.class.getResourceAsStream("NativeLibsTest$Jni.class")) {
            // The entry path mirrors the class's binary name, so AppClassLoader can find it by
            // name inside classes.jar.
            z.putNextEntry(new ZipEntry("com/calvebex/loader/NativeLibsTest$Jni.class"));
            z.write(in.readAllBytes());
        }
        File apk = new File(d, "base.apk");
        try (ZipOutputStream z = new ZipOutputStream(new FileOutputStream(apk))) {
            z.putNextEntry(new ZipEntry("lib/x86_64/libjni.so"));
            // The variant selects a subdirectory of prebuilt binaries, while the name inside the
            // APK stays libjni.so in every variant.
            z.write(Files.readAllBytes(new File(System.getProperty("calvebex.binary.dir"), variant + "/libjni.so").toPath()));
        }
        // Parent-first over the runtime, which does not hold the app's class.
        ClassLoader runtime = new ClassLoader(getClass().getClassLoader()) {
            @Override protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
                // Hiding every $Jni class from the parent forces AppClassLoader to define Jni
                // itself; otherwise parent-first delegation would return the test's own copy and
                // the app's loader would never be exercised.
                if (name.endsWith("$Jni")) throw new ClassNotFoundException(name);
                return super.loadClass(name, resolve);
            }
        };
        return AppClassLoader.forApk(apk.getPath(), runtime);
    }

    private static int run(AppClassLoader app) throws Exception {
        // The class is looked up by name through the app loader, and invoke takes null because run
        // is static; the boxed Integer is unboxed by the cast.
        return (int) app.loadClass(Jni.class.getName()).getMethod("run").invoke(null);
    }

    @Test
    public void appNativeMethodBindsToTheAppsLoader() throws Exception {
        assertEquals(5, run(app("a", "jni-add")));
    }

    @Test
    public void twoAppsLibrariesOfOneNameAndSizeStayApart() throws Exception {
        File add = new File(System.getProperty("calvebex.binary.dir"), "jni-add/libjni.so");
        File sub = new File(System.getProperty("calvebex.binary.dir"), "jni-sub/libjni.so");
        // With equal lengths, name and size alone cannot tell the two libraries apart, yet the
        // second app must still get -1 (2 minus 3) instead of the first app's 5.
        assertEquals(add.length(), sub.length());
        assertEquals(5, run(app("one", "jni-add")));
        assertEquals(-1, run(app("two", "jni-sub")));
    }
}
