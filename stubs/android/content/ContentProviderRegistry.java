package android.content;

import android.app.ActivityThread;
import android.app.Application;

/** Stand-in for the host framework's registry of the content providers this process runs. */
public final class ContentProviderRegistry {
    private ContentProviderRegistry() {}

    /** This process's provider for {@code authority}, or null if it runs none. */
    public static ContentProvider getLocal(String authority) {
        Application app = ActivityThread.currentApplication();
        if (app == null || authority == null) return null;
        ContentProviderClient client = app.getContentResolver().acquireContentProviderClient(authority);
        if (client == null) return null;
        try {
            return client.getLocalContentProvider();
        } finally {
            client.close();
        }
    }

    private static final java.util.Set<String> INSTALLED = java.util.concurrent.ConcurrentHashMap.newKeySet();

    /** Makes {@code provider} this process's provider for {@code authority}. */
    public static void install(String authority, ContentProvider provider) {
        INSTALLED.add(authority);
        org.robolectric.shadows.ShadowContentResolver.registerProviderInternal(authority, provider);
    }

    /** Whether this process runs a provider for {@code authority} (one {@link #install} made). */
    public static boolean runsHere(String authority) {
        return INSTALLED.contains(authority);
    }
}
