package com.calvebex.loader;

import android.app.Application;
import android.app.ServiceRegistry;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.app.job.JobWorkItem;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.MacApkBinderTransport;
import android.os.Parcel;
import android.os.RemoteException;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * This process's client of the system broker. Through it a {@code .calvebex} binds, starts and
 * stops services hosted in other processes, reaches their content providers, forwards
 * broadcasts and content notifications, and hands job scheduling to the process that declares
 * the job.
 *
 * <p>It is inert until {@link #attach} finds a reachable broker, so a single-process
 * {@code .calvebex} runs as it would without one. Toggled by {@code CALVEBEX_BROKER=0|1}
 * (absent → the marker file).
 */
public final class SystemClient {

    private SystemClient() {}

    private static final String TAG = "system";

    /** The broker binder, set once {@link #attach} has registered with it. */
    private static volatile IBinder sSystem;
    private static volatile String sPackage;
    private static volatile String sProcess;
    private static volatile boolean sSplit;
    private static Application sApp;

    /** Marker file whose presence turns the broker on when {@code CALVEBEX_BROKER} is unset. */
    public static File useGoogleGmsFile() {
        if (HostAppSupport.windowsHost()) return HostAppSupport.file("use-google-gms");
        return new File(SharedStorage.hostHome(),
                "Library/Application Support/Mac.apk/use-google-gms");
    }

    /** Whether cross-app service sharing through the broker is requested. */
    public static boolean enabled() {
        String e = System.getenv("CALVEBEX_BROKER");
        // A non-empty CALVEBEX_BROKER overrides the marker file. Any value other than "1" turns the
        // broker off, for example "true" or "yes".
        if (e != null && !e.isEmpty()) return "1".equals(e);
        return useGoogleGmsFile().exists();
    }

    /** Whether {@code pkg} is this attached package or a peer package the broker knows. */
    public static boolean hasPeerPackage(String pkg) {
        // The package counts as our own only once attach has set sSystem; before that only a
        // broker-known peer matches.
        if (pkg != null && sSystem != null && pkg.equals(sPackage)) return true;
        return pmFor(pkg) != null;
    }

    public static boolean isServiceHost() {
        return "1".equals(System.getenv("CALVEBEX_SERVICE_HOST"));
    }

    /** The live broker binder. */
    static IBinder system() { return sSystem; }

    /** {@code CALVEBEX_PROCESS_SPLIT=0} opts out of process splitting. */
    static boolean splitOff() {
        return "0".equals(System.getenv("CALVEBEX_PROCESS_SPLIT"));
    }

    /**
     * Broker enabled and splitting not disabled — the configured answer, known before the
     * broker is necessarily reachable. Computed once.
     */
    private static volatile Boolean sSplitConfigured;

    static boolean splitConfigured() {
        Boolean s = sSplitConfigured;
        if (s == null) {
            // Computed once. Later changes to the environment or the marker file are ignored. Two
            // racing first callers compute the same value, so a double write does no harm.
            s = enabled() && !splitOff();
            sSplitConfigured = s;
        }
        return s;
    }

    /** The broker binder, looked up once. On Windows a missing broker is started with
     *  {@link WindowsBroker} and waited for up to its start timeout.
     *
     *  <p>Synchronized so concurrent first callers do not start the broker twice. */
    private static volatile IBinder sBroker;
    private static volatile boolean sBrokerLooked;
    static IBinder broker() {
        // Double-checked lock. sBrokerLooked is written after sBroker, so a thread that reads it
        // as true also sees the final sBroker.
        if (!sBrokerLooked) synchronized (SystemClient.class) {
            if (!sBrokerLooked) {
            try { sBroker = MacApkBinderTransport.lookUp(systemName()); }
            catch (Throwable ignored) { sBroker = null; }
            if (sBroker == null && enabled() && WinProcesses.available()) {
                WindowsBroker.start();
                // Poll until the freshly started broker registers, or the wait runs out.
                long deadline = System.currentTimeMillis() + WindowsBroker.START_WAIT_MS;
                while (sBroker == null && System.currentTimeMillis() < deadline) {
                    // An interrupt ends the polling early, leaving whatever the last look-up
                    // returned.
                    try { Thread.sleep(250); } catch (InterruptedException ie) { break; }
                    try { sBroker = MacApkBinderTransport.lookUp(systemName()); }
                    catch (Throwable ignored) { sBroker = null; }
                }
            }
            // Set even when no broker was found, so a missing broker is cached as null and is
            // never looked up again in this process, even if one starts later.
            sBrokerLooked = true;
            }
        }
        return sBroker;
    }

    /** The broker's own pid, taken from the register call's reply in {@link #attach}. */
    private static volatile int sBrokerPid = -1;
    private static final CountDownLatch sRegistered = new CountDownLatch(1);

    /** UIDs cached per pid together with the process start time, so a reused pid is not
     *  mistaken for the old process. Failed lookups are not cached. */
    private static final Map<Integer, long[]> sUidOfPid = new ConcurrentHashMap<>();

    /** The UID of the process {@code pid}: 1000 for the broker, our own UID for this process,
     *  otherwise asked of the broker; {@code -1} when unknown. */
    static int uidOfPid(int pid) {
        // Until the register reply arrives, sBrokerPid is -1, which matches no real pid, so this
        // branch only applies after attach.
        if (pid == sBrokerPid) return 1000;
        if (pid == (int) ProcessHandle.current().pid()) {
            return android.os.Process.myUid();
        }
        // Without a start time the process incarnation is unknown: ask, but never cache.
        long start;
        try { start = WinProcesses.startTime(pid); } catch (Throwable t) { start = 0L; }
        long[] cached = sUidOfPid.get(pid);
        // A cached UID is used only when the recorded start time equals the current one. If pid
        // 4242 was cached with start time S and the pid is reused by a process started at T ≠ S,
        // the broker is asked again.
        if (cached != null && cached[0] == start && start != 0L) return (int) cached[1];
        IBinder b = sSystem;
        if (b == null) return -1;
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeInterfaceToken("android.app.ICalveBexSystem");
            data.writeInt(pid);
            b.transact(SystemServer.TX_UID_OF_PID, data, reply, 0); // UID_OF_PID
            reply.readException();
            int uid = reply.readInt();
            // Only a non-negative UID with a known start time is cached, so an unknown start time
            // or a failed lookup is retried on the next call.
            if (uid >= 0 && start != 0) sUidOfPid.put(pid, new long[]{start, uid});
            return uid;
        } catch (Throwable t) {
            return -1;
        } finally { data.recycle(); reply.recycle(); }
    }

    /** Splitting is configured and the broker is reachable. */
    public static boolean splitActive() {
        // broker() may start the Windows broker and block for up to its start timeout on the first
        // call.
        return splitConfigured() && broker() != null;
    }

    /** Whether THIS process is the one the manifest assigns {@code component} to. Answers
     *  {@code true} whenever splitting is inactive or the manifest or process name is unknown. */
    public static boolean hostsHere(String component) {
        if (component == null) return true;
        // Without an active split there is nothing to route around.
        if (!splitActive()) return true;
        Manifest mf = Boot.calvebexManifest();
        String here = Boot.processName();
        if (mf == null || here == null) return true;
        String cls = component;
        // A leading dot means the name is relative to the manifest package, e.g. ".Svc" in package
        // "com.example" becomes "com.example.Svc".
        if (cls.startsWith(".")) cls = mf.packageName + cls;
        return here.equals(mf.processNameOf(cls));
    }

    /** Broker service name ({@code CALVEBEX_SYSTEM_NAME}, else the default). */
    static String systemName() {
        String e = System.getenv("CALVEBEX_SYSTEM_NAME");
        return (e != null && !e.isEmpty()) ? e : "org.calvebex.system";
    }

    /**
     * If a broker is reachable, register this process with it and hand it our application
     * thread. Silent when disabled; logs and stays in-process when the broker is unreachable.
     */
    static void attach(Application app, String pkg) {
        if (!enabled()) return;
        try {
            IBinder b = broker();
            if (b == null) {
                NativeLog.w(TAG, "broker " + systemName() + " not found; cross-app binds stay in-process");
                return;
            }
            // These fields are set before REGISTER_APP because the broker may call AppThread
            // during registration, and those calls read sApp.
            sApp = app;
            sPackage = pkg;
            String procName = Boot.processName();
            // Falls back to the package name when the process name is unknown, matching the
            // default process of a manifest.
            sProcess = procName != null ? procName : pkg;
            sSplit = splitConfigured();
            MacApkBinderTransport.setAppClassLoader(app.getClassLoader());
            // Register and hand the broker our application thread; the reply carries the
            // broker's pid.
            Parcel data = Parcel.obtain();
            Parcel reply = Parcel.obtain();
            try {
                data.writeInterfaceToken("android.app.ICalveBexSystem");
                data.writeString(pkg);
                data.writeStrongBinder(new AppThread());
                String apk = null;
                // sourceDir is written as null if it cannot be read.
                try { apk = app.getApplicationInfo().sourceDir; } catch (Throwable ignored) {}
                data.writeString(apk);
                data.writeString(sProcess);
                // The write order (package, application thread, apk path, process name) must match
                // the order the broker reads them in.
                b.transact(SystemServer.TX_REGISTER, data, reply, 0);
                reply.readException();
                // A reply with no int leaves sBrokerPid at -1. On Windows every application-thread
                // call is then refused once the registration latch opens, because no calling pid
                // equals -1.
                if (reply.dataAvail() >= 4) sBrokerPid = reply.readInt();
            } finally {
                // If transact or readException throws, the finally block still opens the latch,
                // but sSystem is never set and the outer catch only logs.
                data.recycle();
                reply.recycle();
                // Release waiting application-thread calls whether or not a pid arrived.
                sRegistered.countDown();
            }
            // Published only after registration succeeds. A non-null sSystem is what every
            // forwarding method treats as "attached".
            sSystem = b;
            if (WinProcesses.available()) {
                // The UID resolver is installed only where process start times can be read through
                // WinProcesses.
                MacApkBinderTransport.setUidResolver(SystemClient::uidOfPid);
            }
            SystemAccounts.registerOwnAuthenticators(app);
            // Replay observations recorded before the broker was attached.
            for (String peer : sObserved) sendObserve(b, peer);
            NativeLog.i(TAG, "attached " + sProcess + " to " + systemName()
                    + (isServiceHost() ? " (service host: no activity)" : ""));
        } catch (Throwable t) {
            NativeLog.w(TAG, "attach to broker failed: " + t);
        }
    }

    /**
     * The broker's handle onto this process: it binds, starts and stops services hosted here,
     * fetches local providers, delivers broadcasts and content notifications, and runs job
     * scheduler calls against our {@code Application}.
     *
     * <p>On Windows only the broker's pid may call it.
     */
    private static final class AppThread extends Binder {
        AppThread() { super("android.app.ICalveBexApplicationThread"); }
        @Override protected boolean onTransact(int c, Parcel data, Parcel reply, int flags)
                throws RemoteException {
            // A call may arrive before the register reply has told us the broker's pid; wait
            // for it, bounded.
            if (WinProcesses.available() && sBrokerPid < 0) {
                try { sRegistered.await(30, TimeUnit.SECONDS); }
                catch (InterruptedException ie) { Thread.currentThread().interrupt(); }
            }
            // The caller check runs only when WinProcesses is available; on other hosts any caller
            // is accepted.
            if (WinProcesses.available() && Binder.getCallingPid() != sBrokerPid) {
                NativeLog.w(TAG, "REFUSED: application-thread call " + c + " from pid "
                        + Binder.getCallingPid() + ", not the broker");
                throw new SecurityException("only the system broker may call the application thread");
            }
            if (c == SystemServer.TX_ACQUIRE_PROVIDER) {
                data.enforceInterface("android.app.ICalveBexApplicationThread");
                android.content.ContentProvider local =
                        android.content.ContentProviderRegistry.getLocal(data.readString());
                reply.writeNoException();
                reply.writeStrongBinder(local != null
                        ? RemoteProviders.transportFor(local) : null);
                return true;
            }
            if (c == SystemServer.TX_SCHEDULE_NOTIFY) {
                // A content change made in another process, delivered to observers here.
                data.enforceInterface("android.app.ICalveBexApplicationThread");
                String s = data.readString();
                if (s != null) notifyLocal(sApp, android.net.Uri.parse(s));
                return true;
            }
            if (c == SystemServer.TX_SCHEDULE_BROADCAST) {
                // A broadcast from another process, dispatched on our main thread.
                data.enforceInterface("android.app.ICalveBexApplicationThread");
                Intent bi = data.readTypedObject(Intent.CREATOR);
                boolean sticky = data.readInt() != 0;
                new Handler(Looper.getMainLooper()).post(() -> {
                    // Sticky broadcasts are marked as not coming from another app. The flag is
                    // reset to FALSE afterwards so later work on the main thread is not marked.
                    android.app.MacApkFramework.CALVEBEX_FROM_OTHER_APP.set(!sticky);
                    try { android.app.MacApkFramework.calvebexDeliverLocal(sApp, bi); }
                    catch (Throwable t) { NativeLog.w(TAG, "broadcast " + bi + " threw " + t); }
                    finally { android.app.MacApkFramework.CALVEBEX_FROM_OTHER_APP.set(Boolean.FALSE); }
                });
                return true;
            }
            if (c == SystemServer.TX_SCHEDULE_START) {
                // Start a service hosted here, on our main thread.
                data.enforceInterface("android.app.ICalveBexApplicationThread");
                Intent si = data.readTypedObject(Intent.CREATOR);
                // The reply is written before the posted start runs, so the caller never learns of
                // a start failure; it is only logged.
                new Handler(Looper.getMainLooper()).post(() -> {
                    try { ServiceRegistry.start(sApp, si, false); }
                    catch (Throwable t) { NativeLog.w(TAG, "start " + si + " threw " + t); }
                });
                reply.writeNoException();
                return true;
            }
            if (c == SystemServer.TX_SCHEDULE_STOP) {
                data.enforceInterface("android.app.ICalveBexApplicationThread");
                Intent si = data.readTypedObject(Intent.CREATOR);
                boolean stopped = false;
                // Unlike start and bind, stop runs on the binder thread. The reply is 1 if a
                // service was stopped, otherwise 0, including when stop threw.
                try { stopped = ServiceRegistry.stop(si); }
                catch (Throwable t) { NativeLog.w(TAG, "stop " + si + " threw " + t); }
                reply.writeNoException();
                reply.writeInt(stopped ? 1 : 0);
                return true;
            }
            if (c == SystemServer.TX_SCHEDULE_JOB) {
                data.enforceInterface("android.app.ICalveBexApplicationThread");
                runJobOp(data, reply);
                return true;
            }
            // Bind a service hosted here on behalf of a connection in another process and
            // return its binder.
            if (c != SystemServer.TX_SCHEDULE_BIND) {
                return super.onTransact(c, data, reply, flags);
            }
            data.enforceInterface("android.app.ICalveBexApplicationThread");
            Intent si = data.readTypedObject(Intent.CREATOR);
            java.util.concurrent.atomic.AtomicReference<IBinder> out =
                    new java.util.concurrent.atomic.AtomicReference<>();
            java.util.concurrent.atomic.AtomicReference<Throwable> err =
                    new java.util.concurrent.atomic.AtomicReference<>();
            java.util.concurrent.CountDownLatch done  = new java.util.concurrent.CountDownLatch(1);
            // Bound on the main thread, where service lifecycle calls run; the wait is bounded
            // so a stuck bind fails this call.
            new Handler(Looper.getMainLooper()).post(() -> {
                try { out.set(ServiceRegistry.bind(sApp, si)); }
                catch (Throwable t) { err.set(t); }
                finally { done.countDown(); }
            });
            try {
                if (!done.await(60, java.util.concurrent.TimeUnit.SECONDS)) {
                    throw new IllegalStateException("bind of " + si.getComponent()
                            + " timed out on the main looper");
                }
            } catch (InterruptedException ie) {
                Thread.currentThread().interrupt();
                throw new IllegalStateException("interrupted");
            }
            // Only a RuntimeException is rethrown. Any other failure falls through and the reply
            // carries out's value, which is null.
            if (err.get() instanceof RuntimeException re) throw re;
            reply.writeNoException();
            reply.writeStrongBinder(out.get());
            return true;
        }
    }

    /** Set while this process serves a job scheduler call from the broker, so the scheduler
     *  calls it makes are handled locally instead of being forwarded back to the broker. */
    private static final ThreadLocal<Boolean> IN_BROKER_JOB = new ThreadLocal<>();

    /** Serve one {@code JobScheduler} call from the broker against this process's scheduler:
     *  0 schedule, 1 enqueue, 2 cancel, 3 cancelAll, 4 pending jobs. Failures are written back
     *  as exceptions so the caller does not wait on a missing reply. */
    private static void runJobOp(Parcel data, Parcel reply) {
        int op = data.readInt();
        JobScheduler js = (JobScheduler) sApp.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        // Set before any scheduler call. jobHostedElsewhere, cancelJobsElsewhere and
        // pendingJobsElsewhere then return early instead of forwarding the work back to the
        // broker. It is removed in the finally block so later calls on this binder thread forward
        // normally.
        IN_BROKER_JOB.set(Boolean.TRUE);
        try {
            switch (op) {
                case SystemServer.JOB_SCHEDULE: {
                    JobInfo ji = data.readTypedObject(JobInfo.CREATOR);
                    int r = js.schedule(ji);
                    reply.writeNoException();
                    reply.writeInt(r);
                    break;
                }
                case SystemServer.JOB_ENQUEUE: {
                    JobInfo ji = data.readTypedObject(JobInfo.CREATOR);
                    JobWorkItem wi = data.readTypedObject(JobWorkItem.CREATOR);
                    int r = js.enqueue(ji, wi);
                    reply.writeNoException();
                    reply.writeInt(r);
                    break;
                }
                case SystemServer.JOB_CANCEL:
                    js.cancel(data.readInt());
                    reply.writeNoException();
                    break;
                case SystemServer.JOB_CANCEL_ALL:
                    js.cancelAll();
                    reply.writeNoException();
                    break;
                case SystemServer.JOB_PENDING: {
                    int id = data.readInt();
                    List<JobInfo> out = new ArrayList<>();
                    // A negative id requests every pending job; otherwise at most one job is
                    // returned.
                    if (id < 0) out.addAll(js.getAllPendingJobs());
                    else { JobInfo ji = js.getPendingJob(id); if (ji != null) out.add(ji); }
                    reply.writeNoException();
                    reply.writeTypedList(out);
                    break;
                }
                default:
                    // Unknown op codes get an exception reply rather than no reply.
                    reply.writeException(new IllegalArgumentException("job op " + op));
            }
        } catch (Throwable t) {
            NativeLog.w(TAG, "job op " + op + " threw " + t);
            // Any failure, including a null scheduler from getSystemService, is returned to the
            // broker as an IllegalStateException carrying the message.
            reply.writeException(new IllegalStateException(String.valueOf(t)));
        } finally {
            IN_BROKER_JOB.remove();
        }
    }

    /** True when the job service {@code component} of this package is hosted by another
     *  process of the split app, so the job should be scheduled through the broker. */
    public static boolean jobHostedElsewhere(android.content.ComponentName component) {
        // False when not attached, so scheduling stays local.
        if (component == null || sSystem == null) return false;
        // A scheduler answering the broker is not the one that should defer (see IN_BROKER_JOB).
        if (IN_BROKER_JOB.get() != null) return false;
        String pkg = component.getPackageName();
        // Only this app's own job services can be deferred, and only when splitting was configured
        // at attach; jobs for other packages always stay local.
        if (sSplit && pkg.equals(sPackage)) return !hostsHere(component.getClassName());
        return false;
    }

    /** Forward a schedule ({@code work == null}) or an enqueue to the broker. */
    public static int scheduleJobRemote(JobInfo job, JobWorkItem work) {
        Parcel data = Parcel.obtain(), reply = Parcel.obtain();
        try {
            data.writeInterfaceToken("android.app.ICalveBexSystem");
            data.writeString(sPackage);
            data.writeString(sProcess);
            // 0 means schedule and 1 means enqueue, the same op codes runJobOp uses. Transaction 9
            // also carries cancel (2, 3) and pending (4).
            data.writeInt(work == null ? SystemServer.JOB_SCHEDULE : SystemServer.JOB_ENQUEUE);
            data.writeTypedObject(job, 0);
            if (work != null) data.writeTypedObject(work, 0);
            sSystem.transact(SystemServer.TX_JOB, data, reply, 0);
            reply.readException();
            return reply.readInt();
        } catch (Throwable t) {
            NativeLog.w(TAG, "remote job schedule " + job.getId() + " failed: " + t);
            // Every failure, including a null sSystem, becomes RESULT_FAILURE.
            return JobScheduler.RESULT_FAILURE;
        } finally { data.recycle(); reply.recycle(); }
    }

    private static boolean hasSiblingProcesses() {
        Manifest mf = Boot.calvebexManifest();
        // Sibling processes exist only when the manifest names more than one process.
        return sSplit && sSystem != null && mf != null && mf.processNames().size() > 1;
    }

    /** Forward a cancel ({@code all} = cancelAll) to the broker when this app has sibling
     *  processes and the call is not itself being served for the broker. */
    public static void cancelJobsElsewhere(int jobId, boolean all) {
        if (IN_BROKER_JOB.get() != null || !hasSiblingProcesses()) return;
        Parcel data = Parcel.obtain(), reply = Parcel.obtain();
        try {
            data.writeInterfaceToken("android.app.ICalveBexSystem");
            data.writeString(sPackage);
            data.writeString(sProcess);
            data.writeInt(all ? SystemServer.JOB_CANCEL_ALL : SystemServer.JOB_CANCEL);
            // cancelAll sends no job id.
            if (!all) data.writeInt(jobId);
            sSystem.transact(SystemServer.TX_JOB, data, reply, 0);
            reply.readException();
        } catch (Throwable t) {
            NativeLog.w(TAG, "remote job cancel failed: " + t);
        } finally { data.recycle(); reply.recycle(); }
    }

    /** The broker's pending jobs for this app ({@code jobId < 0} = all). Empty when not in
     *  effect or on failure. */
    public static List<JobInfo> pendingJobsElsewhere(int jobId) {
        if (IN_BROKER_JOB.get() != null || !hasSiblingProcesses()) return Collections.emptyList();
        Parcel data = Parcel.obtain(), reply = Parcel.obtain();
        try {
            data.writeInterfaceToken("android.app.ICalveBexSystem");
            data.writeString(sPackage);
            data.writeString(sProcess);
            data.writeInt(SystemServer.JOB_PENDING);
            data.writeInt(jobId);
            sSystem.transact(SystemServer.TX_JOB, data, reply, 0);
            reply.readException();
            // A null list from the reply is returned as an empty list.
            ArrayList<JobInfo> out = reply.createTypedArrayList(JobInfo.CREATOR);
            return out != null ? out : Collections.emptyList();
        } catch (Throwable t) {
            NativeLog.w(TAG, "remote pending jobs failed: " + t);
            return Collections.emptyList();
        } finally { data.recycle(); reply.recycle(); }
    }

    /**
     * True when {@code intent} resolves to a service hosted elsewhere: in another
     * {@code .calvebex} known to the broker, or in another process of this app. Such binds go
     * through {@link #bindRemote}. False when the broker is not attached.
     */
    public static boolean bindsRemotely(Context ctx, Intent intent) {
        // Not attached or no intent means the bind stays local.
        if (sSystem == null || intent == null) return false;
        android.content.ComponentName cn = intent.getComponent();
        String pkg = cn != null ? cn.getPackageName() : intent.getPackage();
        // An intent with neither a component nor a package is never routed remotely.
        if (pkg == null) return false;
        // Our own package: remote only if another of our processes hosts the service.
        if (pkg.equals(sPackage)) return servedByAnotherProcess(intent);
        return apkOf(pkg) != null;
    }

    /** Whether another process of THIS app hosts the service {@code intent} names. */
    private static boolean servedByAnotherProcess(Intent intent) {
        if (!sSplit) return false;
        Manifest mf = Boot.calvebexManifest();
        if (mf == null) return false;
        android.content.ComponentName cn = intent.getComponent();
        // An implicit intent is matched to a service through its action in this app's manifest.
        String cls = cn != null ? cn.getClassName() : SystemServer.serviceForAction(mf, intent.getAction());
        if (cls == null) return false;
        if (cls.startsWith(".")) cls = mf.packageName + cls;
        // A class this manifest does not declare returns false, leaving the bind to the local
        // path.
        if (!mf.services.containsKey(cls)) return false; // not even ours -> can't bind anyway
        return !hostsHere(cls);
    }

    /** Ask the broker to stop a remotely hosted service. False means nothing was stopped or
     *  the broker was unreachable. */
    public static boolean stopRemote(Intent intent) {
        Parcel data = Parcel.obtain(), reply = Parcel.obtain();
        try {
            data.writeInterfaceToken("android.app.ICalveBexSystem");
            data.writeString(sPackage);
            data.writeTypedObject(intent, 0);
            sSystem.transact(SystemServer.TX_STOP, data, reply, 0);
            reply.readException();
            return reply.readInt() != 0;
        } catch (Throwable t) {
            NativeLog.w(TAG, "remote stop " + intent + " failed: " + t);
            return false;
        } finally { data.recycle(); reply.recycle(); }
    }

    /** The {@code .calvebex} path hosting a package, or {@code ""} if none; cached positively
     *  and negatively. */
    private static final Map<String, String> sKnown = new ConcurrentHashMap<>();

    /** Package managers built for peer packages, one per package. */
    private static final Map<String, CalveBexPackageManager> sPms = new ConcurrentHashMap<>();

    static String apkOf(String pkg) {
        IBinder b = sSystem;
        // Our own package is never a peer, so it never gets a path or a peer package manager.
        if (b == null || pkg == null || pkg.equals(sPackage)) return null;
        String v = sKnown.get(pkg);
        if (v == null) {
            // An empty string is the cached "not hosted" answer. A failed HAS_PACKAGE is cached
            // the same way, so that package reads as absent for the rest of this process's life.
            v = "";
            Parcel data = Parcel.obtain(), reply = Parcel.obtain();
            try {
                data.writeInterfaceToken("android.app.ICalveBexSystem");
                data.writeString(pkg);
                b.transact(SystemServer.TX_HAS_PACKAGE, data, reply, 0); // HAS_PACKAGE
                reply.readException();
                if (reply.readInt() != 0) {
                    String apk = reply.readString();
                    if (apk != null) v = apk;
                }
            } catch (Throwable t) {
                NativeLog.w(TAG, "broker HAS_PACKAGE failed: " + t);
            } finally { data.recycle(); reply.recycle(); }
            sKnown.put(pkg, v);
        }
        return v.isEmpty() ? null : v;
    }

    /**
     * A {@link CalveBexPackageManager} for the peer package {@code pkg}, built from the manifest
     * of its {@code .calvebex}. {@code null} if {@code pkg} is not a hosted peer or its
     * manifest cannot be read.
     */
    static CalveBexPackageManager pmFor(String pkg) {
        String apk = apkOf(pkg);
        if (apk == null) return null;
        // When the mapping function returns null, computeIfAbsent stores nothing, so an unreadable
        // manifest is parsed again on the next call.
        return sPms.computeIfAbsent(pkg, p -> {
            try {
                Manifest mf = Manifest.parse(
                        new java.io.File(""), apk);
                Map<String, String> meta = mf.applicationMetaData;
                Map<String, Manifest.ProviderEntry> providers = new java.util.LinkedHashMap<>();
                for (Manifest.ProviderEntry p2 : mf.providers) providers.put(p2.name, p2);
                CalveBexPackageManager mgr = new CalveBexPackageManager(
                        pkg, apk, null, null, meta, mf.services, providers);
                // Meta-data types and version info are set separately from the constructor.
                mgr.calvebexSetApplicationMetaTypes(mf.applicationMetaDataTypes);
                mgr.calvebexSetVersionInfo(
                        mf.minSdk, mf.targetSdk, mf.versionNameRaw, mf.versionCode);
                return mgr;
            } catch (Throwable t) {
                NativeLog.w(TAG, "cannot read " + apk + " for " + pkg + ": " + t);
                return null;
            }
        });
    }

    /** Live remote connections → {binder, death recipient}. An entry is put before the
     *  asynchronous bind starts, so an unbind that wins the race is noticed afterwards. */
    private static final Map<ServiceConnection, Object[]> sRemote = new ConcurrentHashMap<>();

    /** {@code bindService} to a service hosted in another process: ask the broker to resolve
     *  it, then bind on a background thread and deliver the connection callbacks through
     *  {@code ex} (or the main looper). Returns {@code false} when the broker does not resolve
     *  the intent; throws {@link SecurityException} when it refuses the bind. */
    public static boolean bindRemote(Context ctx, Intent intent, int flags, java.util.concurrent.Executor ex, ServiceConnection sc) {
        IBinder b = sSystem;
        // Only RemoteException is turned into false; an unchecked failure while reading the reply
        // propagates to the caller.
        int status = 0; // 0 = not resolved, 1 = resolved, 2 = not allowed
        Parcel data = Parcel.obtain(), reply = Parcel.obtain();
        try {
            data.writeInterfaceToken("android.app.ICalveBexSystem");
            data.writeString(sPackage);
            data.writeTypedObject(intent, 0);
            b.transact(SystemServer.TX_RESOLVE, data, reply, 0);
            reply.readException();
            status = reply.readInt();
        } catch (RemoteException e) {
            NativeLog.w(TAG, "broker RESOLVE failed: " + e);
            return false;
        } finally { data.recycle(); reply.recycle(); }

        if (status == SystemServer.RESOLVE_NONE) return false;
        if (status == SystemServer.RESOLVE_NOT_EXPORTED) {
            throw new SecurityException("Not allowed to bind to service "
                    + (intent.getComponent() != null ? intent.getComponent() : intent));
        }

        // Callbacks go to the caller's executor, or to the main looper when none was given.
        android.os.Handler mainHandler = new android.os.Handler(android.os.Looper.getMainLooper());
        // The intent is copied so changes the caller makes after return do not reach the bind
        // thread.
        final Intent hold = new Intent(intent);
        final java.util.concurrent.Executor callbacks = ex != null ? ex : mainHandler::post;
        // Mark it live before the bind starts — see sRemote.
        sRemote.put(sc, new Object[]{null, null});
        Thread th = new Thread(() -> {
            android.content.ComponentName resolved = null;
            IBinder svc = null;
            int resp = 0; // 0 = not bound
            Parcel ad = Parcel.obtain(), ar = Parcel.obtain();
            try {
                ad.writeInterfaceToken("android.app.ICalveBexSystem");
                ad.writeString(sPackage);
                ad.writeTypedObject(hold, 0);
                b.transact(SystemServer.TX_BIND, ad, ar, 0);
                ar.readException();
                resp = ar.readInt();
                if (resp != 0) {
                    resolved = ar.readTypedObject(android.content.ComponentName.CREATOR);
                    svc = ar.readStrongBinder();
                }
            } catch (Throwable t) {
                NativeLog.w(TAG, "remote bind " + hold + " failed: " + t);
            } finally { ad.recycle(); ar.recycle(); }
            // Unbound while the broker was deciding: report nothing.
            if (!sRemote.containsKey(sc)) return;
            final android.content.ComponentName rc = resolved;
            if (resp == 0) { sRemote.remove(sc); NativeLog.w(TAG, "remote bind " + hold + " did not resolve"); return; }
            // A null binding keeps the placeholder entry, so a later unbindRemote still returns
            // true.
            if (svc == null) { callbacks.execute(() -> sc.onNullBinding(rc)); return; }

            final IBinder fsvc = svc;
            IBinder.DeathRecipient dr = () -> {
                // Removal decides who wins. If the connection was already unbound, or the death
                // was already reported, nothing is delivered, so the callbacks run at most once.
                if (sRemote.remove(sc) == null) return;
                callbacks.execute(() -> {
                    // The hosting process died: report both disconnection and binding death.
                    try { sc.onServiceDisconnected(rc); } catch (Throwable ignored) {}
                    try { sc.onBindingDied(rc); } catch (Throwable ignored) {}
                });
            };
            try { svc.linkToDeath(dr, 0); } catch (RemoteException ignored) {}
            // Replaces the placeholder so unbindRemote can unlink the death recipient; if the
            // connection was unbound meanwhile, nothing is reported.
            if (sRemote.replace(sc, new Object[]{svc, dr}) == null) {
                try { svc.unlinkToDeath(dr, 0); } catch (Throwable ignored) {}
                return;
            }

            callbacks.execute(() -> sc.onServiceConnected(rc, fsvc));
        }, "calvebex-remote-bind");
        // A daemon thread, so a pending bind never keeps the JVM alive.
        th.setDaemon(true); th.start();
        return true;
    }

    /** Authority → remote provider proxy, or {@link #NONE} when no remote provider exists.
     *  A proxy is dropped when its binder dies. */
    private static final Map<String, Object> sRemoteProviders = new ConcurrentHashMap<>();

    /**
     * A sentinel for "no provider", since a ConcurrentHashMap cannot hold null values.
     */
    private static final Object NONE = new Object();

    /**
     * A provider for {@code authority} served in another process: a {@code ContentProvider}
     * whose calls go to the serving process, or {@code null} if none serves it.
     */
    public static android.content.ContentProvider remoteProvider(String authority) {
        IBinder b = sSystem;
        if (b == null || authority == null) return null;
        Object v = sRemoteProviders.get(authority);
        if (v == NONE) return null;
        if (v instanceof RemoteProviders.Proxy) return (RemoteProviders.Proxy) v;
        IBinder svc = null;
        Parcel data = Parcel.obtain(), reply = Parcel.obtain();
        try {
            data.writeInterfaceToken("android.app.ICalveBexSystem");
            data.writeString(sPackage);
            data.writeString(authority);
            b.transact(SystemServer.TX_GET_PROVIDER, data, reply, 0); // GET_PROVIDER
            reply.readException();
            svc = reply.readStrongBinder();
        } catch (Throwable t) {
            NativeLog.w(TAG, "broker GET_PROVIDER " + authority + " failed: " + t);
        } finally { data.recycle(); reply.recycle(); }
        // A negative answer, including one caused by a failed transact, is never removed, so the
        // authority stays unserved for this process.
        if (svc == null) { sRemoteProviders.put(authority, NONE); return null; }
        RemoteProviders.Proxy p = new RemoteProviders.Proxy(svc, authority);
        // When the serving process dies, the proxy is dropped and the next call asks the broker
        // again.
        try { svc.linkToDeath(() -> sRemoteProviders.remove(authority), 0); } catch (Throwable ignored) {}
        sRemoteProviders.put(authority, p);
        return p;
    }

    /** {@code startService(intent)} for a service hosted in another process. Returns the
     *  component the broker resolved, or {@code null} if it resolved none; the start itself
     *  runs asynchronously. */
    public static android.content.ComponentName startRemote(Intent intent) {
        IBinder b = sSystem;
        int status = 0;
        android.content.ComponentName resolved = null;
        Parcel data = Parcel.obtain(), reply = Parcel.obtain();
        try {
            data.writeInterfaceToken("android.app.ICalveBexSystem");
            data.writeString(sPackage);
            data.writeTypedObject(intent, 0);
            b.transact(SystemServer.TX_RESOLVE, data, reply, 0);
            reply.readException();
            status = reply.readInt();
            // The resolved component is read whatever the status; it is only used when the status
            // is non-zero.
            resolved = reply.readTypedObject(android.content.ComponentName.CREATOR);
        } catch (RemoteException e) {
            return null;
        } finally { data.recycle(); reply.recycle(); }
        if (status == SystemServer.RESOLVE_NONE) return null;
        if (status == SystemServer.RESOLVE_NOT_EXPORTED) {
            throw new SecurityException("Not allowed to start service "
                    + (resolved != null ? resolved : intent));
        }
        final Intent hold = new Intent(intent);
        Thread th = new Thread(() -> {
            Parcel ad = Parcel.obtain(), ar = Parcel.obtain();
            try {
                ad.writeInterfaceToken("android.app.ICalveBexSystem");
                ad.writeString(sPackage);
                ad.writeTypedObject(hold, 0);
                b.transact(SystemServer.TX_START, ad, ar, 0);
                ar.readException();
            } catch (Throwable t) {
                NativeLog.w(TAG, "remote start " + hold + " failed: " + t);
            } finally { ad.recycle(); ar.recycle(); }
        }, "calvebex-remote-start");
        th.setDaemon(true); th.start();
        // Returned before the start transaction runs; start failures are only logged.
        return resolved;
    }

    /**
     * Forward a broadcast to the broker (oneway) for delivery in other processes. Broadcasts
     * aimed at our own package are not forwarded unless this app has sibling processes.
     */
    public static void forwardBroadcast(Intent intent) {
        IBinder b = sSystem;
        if (b == null || intent == null) return;
        String pkg = intent.getComponent() != null ? intent.getComponent().getPackageName()
                : intent.getPackage();
        // An intent with no package, such as an implicit broadcast, is always forwarded.
        // Own-package broadcasts are forwarded only when sibling processes exist.
        if (pkg != null && pkg.equals(sPackage) && !hasSiblingProcesses()) return;
        Parcel data = Parcel.obtain();
        try {
            data.writeInterfaceToken("android.app.ICalveBexSystem");
            data.writeString(sPackage);
            data.writeTypedObject(intent, 0);
            data.writeString(sProcess);
            // Oneway, so there is no reply parcel and broker-side failures are never seen here.
            b.transact(SystemServer.TX_BROADCAST, data, null, IBinder.FLAG_ONEWAY); // BROADCAST
        } catch (Throwable t) {
            NativeLog.w(TAG, "broadcast forward failed: " + t);
        } finally { data.recycle(); }
    }

    /** Forget a remote connection and unlink its death recipient. False if it was not a
     *  remote connection. */
    public static boolean unbindRemote(ServiceConnection sc) {
        Object[] conn = sRemote.remove(sc);
        if (conn == null) return false;
        if (conn[0] != null && conn[1] != null) {
            try { ((IBinder) conn[0]).unlinkToDeath((IBinder.DeathRecipient) conn[1], 0); }
            catch (Throwable ignored) {}
        }
        return true;
    }

    /** Values registered through {@link #observeRemote}; replayed at attach. */
    private static final Set<String> sObserved = ConcurrentHashMap.newKeySet();

    /** Ask the broker (oneway) to forward content change notifications for {@code pkg} to
     *  this process. Each value is sent once; before attach it is only recorded. */
    public static void observeRemote(String pkg) {
        // add returns false for a value already present, so each package is sent at most once.
        // Before attach it is only recorded, and attach replays it.
        if (pkg == null || pkg.isEmpty() || !sObserved.add(pkg)) return;
        IBinder b = sSystem;
        if (b != null) sendObserve(b, pkg);
    }

    private static void sendObserve(IBinder b, String pkg) {
        Parcel data = Parcel.obtain();
        try {
            data.writeInterfaceToken("android.app.ICalveBexSystem");
            data.writeString(sPackage);
            data.writeString(sProcess);
            data.writeString(pkg);
            b.transact(SystemServer.TX_OBSERVE, data, null, IBinder.FLAG_ONEWAY); // OBSERVE
        } catch (Throwable t) {
            NativeLog.w(TAG, "observe " + pkg + " failed: " + t);
        } finally { data.recycle(); }
    }

    /** Set while a change made in another process is told to this process's observers. */
    private static final ThreadLocal<Boolean> IN_REMOTE_CHANGE = new ThreadLocal<>();

    /** Tells the observers of {@code ctx}'s process of a change made in another process. */
    static void notifyLocal(Context ctx, android.net.Uri uri) {
        IN_REMOTE_CHANGE.set(Boolean.TRUE);
        try { ctx.getContentResolver().notifyChange(uri, null); }
        finally { IN_REMOTE_CHANGE.remove(); }
    }

    /** Forward a {@code notifyChange} for {@code uri} to the broker (oneway) so observers in
     *  other processes hear of it. */
    public static void notifyRemote(android.net.Uri uri) {
        IBinder b = sSystem;
        // A URI without an authority is not forwarded, nor a change that came from elsewhere.
        if (b == null || uri == null || uri.getAuthority() == null || IN_REMOTE_CHANGE.get() != null) return;
        Parcel data = Parcel.obtain();
        try {
            data.writeInterfaceToken("android.app.ICalveBexSystem");
            data.writeString(sPackage);
            data.writeString(sProcess);
            data.writeString(uri.toString());
            b.transact(SystemServer.TX_NOTIFY_CHANGE, data, null, IBinder.FLAG_ONEWAY); // NOTIFY_CHANGE
        } catch (Throwable t) {
            NativeLog.w(TAG, "notifyChange forward failed: " + t);
        } finally { data.recycle(); }
    }

}
