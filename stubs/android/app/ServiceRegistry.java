package android.app;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Stand-in for the host framework's registry of the services this process runs: it creates an
 * app's service by its class name, starts, binds and stops it, through the Android host in use
 * (Robolectric's service controller).
 */
public final class ServiceRegistry {
    private ServiceRegistry() {}

    private static final Map<String, ServiceController<? extends Service>> RUNNING = new ConcurrentHashMap<>();
    private static final AtomicInteger START_IDS = new AtomicInteger();

    /** Creates the intent's service if it isn't running and hands it the start command. */
    public static ComponentName start(Context context, Intent intent, boolean fromThisApp) throws ClassNotFoundException {
        onMain(() -> running(context, intent).withIntent(intent).startCommand(0, START_IDS.incrementAndGet()));
        return intent.getComponent();
    }

    /** Destroys the intent's service; false if it was not running. */
    public static boolean stop(Intent intent) {
        ComponentName c = intent.getComponent();
        ServiceController<? extends Service> running = c == null ? null : RUNNING.remove(c.getClassName());
        if (running == null) return false;
        onMain(() -> { running.destroy(); });
        return true;
    }

    /** Creates the intent's service if it isn't running and returns what its onBind returns. */
    public static IBinder bind(Context context, Intent intent) throws ClassNotFoundException {
        return onMain(() -> running(context, intent).get().onBind(intent));
    }

    private interface Work<T> { T run() throws ClassNotFoundException; }

    /** Runs a service's lifecycle call on the main thread, where services live; any thread may ask. */
    private static <T> T onMain(Work<T> work) throws ClassNotFoundException {
        if (Looper.myLooper() == Looper.getMainLooper()) return work.run();
        java.util.concurrent.CompletableFuture<T> done = new java.util.concurrent.CompletableFuture<>();
        new Handler(Looper.getMainLooper()).post(() -> {
            try {
                done.complete(work.run());
            } catch (Throwable t) {
                done.completeExceptionally(t);
            }
        });
        try {
            return done.get();
        } catch (java.util.concurrent.ExecutionException e) {
            if (e.getCause() instanceof ClassNotFoundException c) throw c;
            if (e.getCause() instanceof RuntimeException r) throw r;
            throw new IllegalStateException(e.getCause());
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IllegalStateException(e);
        }
    }

    private static void onMain(Runnable work) {
        try {
            onMain(() -> {
                work.run();
                return null;
            });
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    private static ServiceController<? extends Service> running(Context context, Intent intent)
            throws ClassNotFoundException {
        ComponentName c = intent.getComponent();
        if (c == null) throw new IllegalArgumentException("service intent without a component: " + intent);
        intent.setExtrasClassLoader(context.getClassLoader());
        ServiceController<? extends Service> existing = RUNNING.get(c.getClassName());
        if (existing != null) return existing;
        Class<? extends Service> cls =
                Class.forName(c.getClassName(), true, context.getClassLoader()).asSubclass(Service.class);
        ServiceController<? extends Service> created = Robolectric.buildService(cls, intent).create();
        RUNNING.put(c.getClassName(), created);
        return created;
    }
}
