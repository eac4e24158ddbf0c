/*
 * Hosts, inside this JVM, an app process that the broker launched elsewhere. A daemon thread polls
 * the spool for .host files, each giving a pid, an APK and a process name. For each one it builds
 * a host, which registers itself with the broker and is marked dead when that child exits. The
 * host then serves the broker's scheduling codes by creating that process's services, providers,
 * receivers and jobs lazily on the main looper.
 */
package com.calvebex.loader;

import android.app.ActivityThread;
import android.app.Application;
import android.app.Instrumentation;
import android.app.MacApkFramework;
import android.app.Service;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.Intent;
import android.content.pm.ProviderInfo;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.MacApkBinderTransport;
import android.os.Parcel;
import android.os.RemoteException;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

/**
 * Stand-in for an app process that the broker launched as a service host (a second runtime on
 * the host). One JVM holds one real app process (SystemClient's state is static), so the
 * process the broker launched (stubs/bin/service-host, a real child it watches) is hosted here,
 * in this JVM, for that child's pid: this binder is its application thread, serving the broker's
 * codes 11-17 over the components its manifest puts in that process, which run under the
 * process's own Application and its package's context, and {@link #call} sends broker calls as
 * that process. It dies when the child exits.
 */
public final class ServiceHost extends Binder {
    private static final String TAG = "ServiceHost";
    private static final Map<String, ServiceHost> HOSTS = new ConcurrentHashMap<>();

    final int pid;
    final String pkg, proc, apk;
    private final Manifest manifest;
    final ClassLoader loader;
    private final IBinder broker;
    private final Map<String, Service> services = new ConcurrentHashMap<>();
    private Application app;
    private final Map<String, ContentProvider> providers = new ConcurrentHashMap<>();
    private final Map<Integer, JobInfo> jobs = new ConcurrentHashMap<>();
    /** What reached this process: "bind|start|stop <class>", "broadcast <action>", "notify <uri>". */
    final List<String> events = new CopyOnWriteArrayList<>();
    private final List<DeathRecipient> recipients = new CopyOnWriteArrayList<>();
    private volatile boolean alive = true;

    private ServiceHost(int pid, String apk, String proc) throws Exception {
        super(SystemServer.THREAD_DESCRIPTOR);
        this.pid = pid;
        this.apk = apk;
        this.manifest = Manifest.parse(new File(""), apk);
        this.pkg = manifest.packageName;
        this.proc = proc != null && !proc.isEmpty() ? proc : pkg;
        this.loader = AppClassLoader.forApk(apk, ServiceHost.class.getClassLoader());
        MacApkBinderTransport.runAs(pid, AppUids.uidFor(pkg, manifest.sharedUserId));
        this.broker = MacApkBinderTransport.lookUp(SystemClient.systemName());
    }

    /** The live host of process {@code proc}, or null. */
    public static ServiceHost of(String proc) {
        ServiceHost h = HOSTS.get(proc);
        return h != null && h.alive ? h : null;
    }

    /** Hosts each process that announces itself in {@code spool}, from now on. */
    public static void watch(File spool) {
        spool.mkdirs();
        Thread t = new Thread(() -> {
            while (true) {
                File[] found = spool.listFiles((d, n) -> n.endsWith(".host"));
                if (found != null) for (File f : found) {
                    try {
                        String[] c = java.nio.file.Files.readString(f.toPath()).trim().split("\t", -1);
                        f.delete();
                        start(Integer.parseInt(c[0]), c[1], c.length > 2 ? c[2] : null);
                    } catch (Throwable e) {
                        NativeLog.w(TAG, "cannot host " + f + ": " + e);
                    }
                }
                try {
                    Thread.sleep(50);
                } catch (InterruptedException e) {
                    return;
                }
            }
        }, "service-host-spool");
        t.setDaemon(true);
        t.start();
    }

    private static void start(int pid, String apk, String proc) {
        Thread t = new Thread(() -> {
            try {
                ServiceHost h = new ServiceHost(pid, apk, proc);
                HOSTS.put(h.proc, h);
                ProcessHandle.of(pid).ifPresent(p -> p.onExit().thenRun(h::die));
                h.call(SystemServer.TX_REGISTER, d -> {
                    d.writeString(h.pkg);
                    d.writeStrongBinder(h);
                    d.writeString(apk);
                    d.writeString(h.proc);
                }).recycle();
                NativeLog.i(TAG, "hosting " + h.proc + " for pid " + pid);
            } catch (Throwable e) {
                NativeLog.w(TAG, "cannot host pid " + pid + ": " + e);
            }
        }, "service-host-" + pid);
        t.setDaemon(true);
        t.start();
    }

    /** Sends a broker call as this process; the reply, its exception already read. */
    public Parcel call(int code, Consumer<Parcel> args) throws RemoteException {
        Parcel data = Parcel.obtain(), reply = Parcel.obtain();
        try {
            data.writeInterfaceToken(SystemServer.DESCRIPTOR);
            args.accept(data);
            broker.transact(code, data, reply, 0);
            reply.setDataPosition(0);
            reply.readException();
            return reply;
        } finally {
            data.recycle();
        }
    }

    /** Runs {@code work} on a thread of this process, so that its binder calls carry its identity. */
    public <T> T as(Callable<T> work) throws Exception {
        FutureTask<T> task = new FutureTask<>(work);
        Thread t = new Thread(() -> {
            MacApkBinderTransport.runAs(pid, AppUids.uidFor(pkg, manifest.sharedUserId));
            task.run();
        }, "service-host-" + pid + "-call");
        t.start();
        return task.get(60, TimeUnit.SECONDS);
    }

    private void die() {
        alive = false;
        for (DeathRecipient r : recipients) r.binderDied();
    }

    /**
     * Android's local Binder always reports itself alive, and its linkToDeath does nothing. Here
     * both reflect the watched child, and each linked recipient is called once that child exits.
     */
    @Override public boolean isBinderAlive() { return alive; }
    @Override public boolean pingBinder() { return alive; }
    @Override public void linkToDeath(DeathRecipient recipient, int flags) { recipients.add(recipient); }
    @Override public boolean unlinkToDeath(DeathRecipient recipient, int flags) { return recipients.remove(recipient); }

    @Override protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
        if (code < SystemServer.TX_SCHEDULE_BIND || code > SystemServer.TX_SCHEDULE_NOTIFY) return super.onTransact(code, data, reply, flags);
        data.enforceInterface(SystemServer.THREAD_DESCRIPTOR);
        try {
            switch (code) {
                case SystemServer.TX_SCHEDULE_BIND: { // bind
                    Intent i = data.readTypedObject(Intent.CREATOR);
                    events.add("bind " + i.getComponent().getClassName());
                    // Android calls onBind once per distinct intent and reuses the binder it
                    // returns, but here onBind runs again on every bind request.
                    IBinder b = onMain(() -> service(i).onBind(i));
                    reply.writeNoException();
                    reply.writeStrongBinder(b);
                    return true;
                }
                case SystemServer.TX_ACQUIRE_PROVIDER: { // provider
                    String authority = data.readString();
                    ContentProvider p = onMain(() -> provider(authority));
                    reply.writeNoException();
                    reply.writeStrongBinder(p != null ? RemoteProviders.transportFor(p) : null);
                    return true;
                }
                case SystemServer.TX_SCHEDULE_START: { // start
                    Intent i = data.readTypedObject(Intent.CREATOR);
                    events.add("start " + i.getComponent().getClassName());
                    reply.writeNoException();
                    new Handler(Looper.getMainLooper()).post(() -> {
                        try {
                            // Flags are fixed at 0 and startId at 1 here, whereas Android passes a
                            // new, increasing startId on each start.
                            service(i).onStartCommand(i, 0, 1);
                        } catch (Throwable t) {
                            NativeLog.w(TAG, "start " + i + " threw " + t);
                        }
                    });
                    return true;
                }
                case SystemServer.TX_SCHEDULE_BROADCAST: { // broadcast
                    Intent i = data.readTypedObject(Intent.CREATOR);
                    boolean own = data.readInt() != 0;
                    events.add("broadcast " + i.getAction());
                    onMain(() -> deliver(i, own));
                    return true;
                }
                case SystemServer.TX_SCHEDULE_STOP: { // stop
                    Intent i = data.readTypedObject(Intent.CREATOR);
                    Service s = services.remove(i.getComponent().getClassName());
                    events.add("stop " + i.getComponent().getClassName());
                    // Android keeps a started service alive while clients are still bound to it,
                    // but here stop destroys it at once regardless of bindings.
                    if (s != null) onMain(s::onDestroy);
                    reply.writeNoException();
                    reply.writeInt(s != null ? 1 : 0);
                    return true;
                }
                case SystemServer.TX_SCHEDULE_JOB:
                    job(data, reply);
                    return true;
                default: { // 17: a content change elsewhere, told to this process's observers
                    String uri = data.readString();
                    events.add("notify " + uri);
                    if (uri != null) onMain(() -> {
                        SystemClient.notifyLocal(app(), android.net.Uri.parse(uri));
                        return null;
                    });
                    return true;
                }
            }
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** This process's Application, over its package's own context; made on first use, on the main thread. */
    private Application app() throws Exception {
        if (app == null) {
            app = new Instrumentation().newApplication(loader, manifest.applicationClass != null
                    ? manifest.applicationClass : Application.class.getName(), MacApkFramework.appContext(manifest, apk, loader));
            app.onCreate();
        }
        return app;
    }

    private Service service(Intent i) throws Exception {
        i.setExtrasClassLoader(loader);
        String cls = i.getComponent().getClassName();
        Service s = services.get(cls);
        if (s == null) {
            s = loader.loadClass(cls).asSubclass(Service.class).getDeclaredConstructor().newInstance();
            s.attach(app().getBaseContext(), ActivityThread.currentActivityThread(), cls, new Binder(), app(), null);
            s.onCreate();
            services.put(cls, s);
        }
        return s;
    }

    private ContentProvider provider(String authority) throws Exception {
        ContentProvider p = providers.get(authority);
        if (p != null) return p;
        for (Manifest.ProviderEntry e : manifest.providers) {
            if (!proc.equals(manifest.processNameOf(e.name))
                    || !List.of(e.authorities.split(";")).contains(authority)) continue;
            ProviderInfo info = new ProviderInfo();
            info.packageName = pkg;
            info.name = e.name;
            info.authority = e.authorities;
            info.exported = e.exported;
            p = (ContentProvider) loader.loadClass(e.name).getDeclaredConstructor().newInstance();
            p.attachInfo(app(), info);
            providers.put(authority, p);
            return p;
        }
        return null;
    }

    /** Delivers to this process's manifest receivers; one not exported only when {@code own}. */
    private Void deliver(Intent i, boolean own) throws Exception {
        i.setExtrasClassLoader(loader);
        for (Manifest.ActivityEntry r : manifest.receivers.values()) {
            if (!r.enabled || (!own && !r.exported) || !proc.equals(manifest.processNameOf(r.name))) continue;
            boolean match = i.getComponent() != null ? i.getComponent().getClassName().equals(r.name)
                    : r.filters.stream().anyMatch(f -> f.actions.contains(i.getAction()));
            if (match) ((BroadcastReceiver) loader.loadClass(r.name).getDeclaredConstructor().newInstance())
                    .onReceive(app(), i);
        }
        return null;
    }

    /** This process's job scheduler: the jobs it holds, by id. */
    private void job(Parcel data, Parcel reply) {
        int op = data.readInt();
        switch (op) {
            case SystemServer.JOB_SCHEDULE:
            case SystemServer.JOB_ENQUEUE: {
                JobInfo ji = data.readTypedObject(JobInfo.CREATOR);
                if (op == SystemServer.JOB_ENQUEUE) data.readTypedObject(android.app.job.JobWorkItem.CREATOR);
                jobs.put(ji.getId(), ji);
                reply.writeNoException();
                reply.writeInt(JobScheduler.RESULT_SUCCESS);
                // Only the minimum latency is honoured. Constraints such as network or charging
                // are never checked, and a periodic job runs just once here, where Android's
                // scheduler would run it again each period.
                new Handler(Looper.getMainLooper()).postDelayed(() -> runJob(ji), ji.getMinLatencyMillis());
                break;
            }
            case SystemServer.JOB_CANCEL:
                jobs.remove(data.readInt());
                reply.writeNoException();
                break;
            case SystemServer.JOB_CANCEL_ALL:
                jobs.clear();
                reply.writeNoException();
                break;
            case SystemServer.JOB_PENDING: {
                int id = data.readInt();
                List<JobInfo> out = new ArrayList<>();
                if (id < 0) out.addAll(jobs.values());
                else if (jobs.containsKey(id)) out.add(jobs.get(id));
                reply.writeNoException();
                reply.writeTypedList(out);
                break;
            }
            default:
                reply.writeException(new IllegalArgumentException("job op " + op));
        }
    }

    /** Runs a job still scheduled: its service's onStartJob with its parameters; a one-off job
     *  that is done then leaves the store. */
    private void runJob(JobInfo ji) {
        if (jobs.get(ji.getId()) != ji) return;
        try {
            JobService s = (JobService) service(new Intent().setComponent(ji.getService()));
            boolean ongoing = s.onStartJob(new JobParameters(null, null, ji.getId(), ji.getExtras(),
                    ji.getTransientExtras(), ji.getClipData(), ji.getClipGrantFlags(), false, ji.isExpedited(),
                    false, null, null, null));
            if (!ongoing && !ji.isPeriodic()) jobs.remove(ji.getId(), ji);
        } catch (Throwable t) {
            NativeLog.w(TAG, "job " + ji.getId() + " threw " + t);
        }
    }

    private static <T> T onMain(Callable<T> work) throws Exception {
        if (Looper.myLooper() == Looper.getMainLooper()) return work.call();
        FutureTask<T> task = new FutureTask<>(work);
        new Handler(Looper.getMainLooper()).post(task);
        return task.get(60, TimeUnit.SECONDS);
    }

    private static Void onMain(Runnable work) throws Exception {
        return onMain(() -> {
            work.run();
            return null;
        });
    }
}
