package com.calvebex.loader;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.os.MacApkBinderTransport;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

/**
 * The Mac.apk system-service host. It publishes the system binder, keeps track of the app
 * processes that attach to it, and launches an APK as a service host when a bind, start,
 * provider lookup or broadcast needs a process that is not running yet.
 */
public final class SystemServer {
    public static final String DEFAULT_NAME = "org.calvebex.system";

    private static final long START_TIMEOUT_MS = Long.getLong("calvebex.broker.startTimeoutMs", 180_000L);

    static final String DESCRIPTOR = "android.app.ICalveBexSystem";
    static final String THREAD_DESCRIPTOR = "android.app.ICalveBexApplicationThread";

    static final int TX_REGISTER = 1;
    static final int TX_BIND = 2;
    static final int TX_HAS_PACKAGE = 3;
    static final int TX_RESOLVE = 4;
    static final int RESOLVE_NONE = 0, RESOLVE_OK = 1, RESOLVE_NOT_EXPORTED = 2;
    static final int TX_GET_PROVIDER = 5;
    static final int TX_START = 6;
    static final int TX_BROADCAST = 7;
    static final int TX_STOP = 8;
    // One entry for every JobScheduler operation, dispatched on an int sub-op (JOB_*).
    static final int TX_JOB = 9;
    // sub-ops for TX_JOB
    static final int JOB_SCHEDULE = 0;
    static final int JOB_ENQUEUE = 1;
    static final int JOB_CANCEL = 2;
    static final int JOB_CANCEL_ALL = 3;
    static final int JOB_PENDING = 4;

    // Transactions sent to an app's ICalveBexApplicationThread.
    static final int TX_SCHEDULE_STOP = 15;      // stop a service in the host
    static final int TX_SCHEDULE_JOB = 16;       // pass a job operation to the service host
    static final int TX_SCHEDULE_BROADCAST = 14; // deliver a manifest-registered broadcast inside the target process
    static final int TX_GET_ACCOUNT_SERVICE = 21;
    static final int TX_UID_OF_PID = 22;
    static final int TX_OBSERVE = 23;            // content observer registration
    static final int TX_NOTIFY_CHANGE = 24;      // content change notification
    static final int TX_SCHEDULE_NOTIFY = 17;
    static final int TX_SCHEDULE_BIND = 11;
    static final int TX_ACQUIRE_PROVIDER = 12;
    static final int TX_SCHEDULE_START = 13;

    // package -> PackageRecord (the APKs this broker can make runnable)
    private final Map<String, PackageRecord> packages = new ConcurrentHashMap<>();
    // process name -> running client record. Single-process apps register under their package.
    private final Map<String, AppRecord> running = new LinkedHashMap<>();
    // process name -> waiters for a process that was launched but has not attached yet.
    private final Map<String, CompletableFuture<AppRecord>> starting = new LinkedHashMap<>();
    // Each service host this broker started, so the idle shutdown can stop them.
    private final Map<Long, Process> spawned = new ConcurrentHashMap<>();
    // pid -> {package, process} a spawned host was launched as: the identity its registration
    // is checked against.
    private final Map<Long, String[]> spawnedAs = new ConcurrentHashMap<>();
    // Last time a client was seen; watchIdle() measures the idle grace from here.
    private volatile long lastClientMs = System.currentTimeMillis();
    // Whether an app this broker did not spawn has attached.
    private volatile boolean sawOpenApp;

    /** Whether apps run split across their declared processes. */
    static boolean split() { return !com.calvebex.loader.SystemClient.splitOff(); }

    /** The package's main process name. */
    static String mainProcessOf(PackageRecord r) {
        return split() ? r.manifest.defaultProcessName() : r.pkg;
    }

    /** The process a component declared by {@code className} runs in. */
    static String processOf(PackageRecord r, String className) {
        return split() ? r.manifest.processNameOf(className) : r.pkg;
    }

    static void log(String s) {
        System.err.println("[system] " + s);
    }

    /** A known package: its name, APK path and parsed manifest. */
    static final class PackageRecord {
        final String pkg, apkPath;
        final Manifest manifest;

        PackageRecord(String pkg, String apkPath, Manifest manifest) {
            this.pkg = pkg;
            this.apkPath = apkPath;
            this.manifest = manifest;
        }
    }

    /** A process that has attached: its package, process name, application thread and pid. */
    static final class AppRecord {
        final String pkg, proc;
        final IBinder thread;
        final int pid;

        AppRecord(String pkg, String proc, IBinder thread, int pid) {
            this.pkg = pkg;
            this.proc = proc;
            this.thread = thread;
            this.pid = pid;
        }
    }

    // --- packages ----------------------------------------------------------------------------

    void addPackage(String apkPath) {
        try {
            Manifest m = Manifest.parse(new File(""), apkPath);
            if (m.packageName == null || m.packageName.isEmpty()) {
                log("no package name in " + apkPath + "; skipped");
                return;
            }
            PackageRecord r = new PackageRecord(m.packageName, apkPath, m);
            packages.put(m.packageName, r);
            log("package " + m.packageName + " (" + m.services.size() + " services) <- " + apkPath);
            accounts().discover(r);
        } catch (Throwable t) {
            log("cannot read " + apkPath + ": " + t);
        }
    }

    /**
     * Resolve the intent to a (package, service-class) pair; null if nothing can serve it.
     */
    String[] resolve(Intent intent) {
        ComponentName c = intent.getComponent();
        if (c != null) {
            PackageRecord r = packages.get(c.getPackageName());
            if (r != null && r.manifest.services.containsKey(c.getClassName()))
                return new String[] {r.pkg, c.getClassName()};
            return null;
        }
        String pkg = intent.getPackage();
        String action = intent.getAction();
        if (pkg != null && action != null) {
            PackageRecord r = packages.get(pkg);
            if (r == null) return null;
            String cls = serviceForAction(r.manifest, action);
            return cls == null ? null : new String[] {pkg, cls};
        }
        return null;
    }

    /** The enabled service whose intent-filter declares {@code action} with the highest priority. */
    static String serviceForAction(Manifest m, String action) {
        if (action == null) return null;
        // On a priority tie the first declared service wins.
        String best = null;
        int bestPriority = Integer.MIN_VALUE;
        for (Manifest.ServiceEntry s : m.services.values()) {
            if (!s.enabled) continue;
            for (Manifest.IntentFilterEntry f : s.filters)
                if (f.actions.contains(action) && f.priority > bestPriority) {
                    best = s.name;
                    bestPriority = f.priority;
                }
        }
        return best;
    }

    // --- process lifecycle -------------------------------------------------------------------

    /** Start the package's main process if it isn't already running; return its client. */
    AppRecord ensureRunning(String pkg) throws Exception {
        PackageRecord r = packages.get(pkg);
        if (r == null) throw new IllegalStateException("unknown package " + pkg);
        return ensureRunning(r, mainProcessOf(r));
    }

    /** Start {@code pkg}'s process {@code proc} if it isn't already running; return its client. */
    AppRecord ensureRunning(String pkg, String proc) throws Exception {
        PackageRecord r = packages.get(pkg);
        if (r == null) throw new IllegalStateException("unknown package " + pkg);
        return ensureRunning(r, proc);
    }

    AppRecord ensureRunning(PackageRecord r, String proc) throws Exception {
        AppRecord existing;
        synchronized (this) {
            existing = running.get(proc);
            if (existing != null && existing.thread.isBinderAlive()) return existing;
        }
        // Per-package start lock: starts of the same package serialize while different
        // packages still start in parallel.
        synchronized (startLock(r.pkg)) {
            CompletableFuture<AppRecord> future;
            synchronized (this) {
                existing = running.get(proc);
                if (existing != null && existing.thread.isBinderAlive()) return existing; // won the race
                future = starting.get(proc);
                if (future == null) {
                    future = new CompletableFuture<>();
                    starting.put(proc, future);
                    try {
                        launch(r, proc, future);
                    } catch (Exception e) {
                        // A launch that failed leaves no pending start behind: the next start
                        // launches again instead of waiting for this one.
                        starting.remove(proc, future);
                        throw e;
                    }
                }
            }
            try {
                return future.get(START_TIMEOUT_MS, TimeUnit.MILLISECONDS);
            } catch (java.util.concurrent.TimeoutException e) {
                // A host that never attached is given up: the next start launches afresh.
                synchronized (this) {
                    if (starting.remove(proc, future)) {
                        future.completeExceptionally(e);
                        for (Map.Entry<Long, String[]> s : spawnedAs.entrySet()) {
                            Process p = spawned.get(s.getKey());
                            if (p != null && proc.equals(s.getValue()[1])) p.destroyForcibly();
                        }
                    }
                }
                throw e;
            }
        }
    }

    private final java.util.Map<String, Object> startLocks = new java.util.concurrent.ConcurrentHashMap<>();

    private Object startLock(String pkg) { return startLocks.computeIfAbsent(pkg, k -> new Object()); }

    /** Maps every character outside [A-Za-z0-9._-] to '_' so a process name can name a log file. */
    static String fileSafe(String proc) { return proc.replaceAll("[^A-Za-z0-9._-]", "_"); }

    /** package -> installed app bundle path. */
    private final Map<String, String> bundles = new ConcurrentHashMap<>();

    /** Registers the newest installed version of every package whose APK still exists. */
    void addInstalledPackages() {
        Map<String, com.calvebex.loader.CalveBexPackageManager.InstalledRegistry.Row> latest = new LinkedHashMap<>();
        for (var row : com.calvebex.loader.CalveBexPackageManager.InstalledRegistry.rows()) {
            if (row.pkg == null || row.apkPath == null || !new File(row.apkPath).isFile()) continue;
            var previous = latest.get(row.pkg);
            if (previous == null || row.versionCode > previous.versionCode) latest.put(row.pkg, row);
        }
        for (var row : latest.values()) {
            addPackage(row.apkPath);
            if (row.bundlePath != null) bundles.put(row.pkg, row.bundlePath);
        }
    }

    /**
     * The executable of an installed app bundle (its CFBundleExecutable), or null if it cannot
     * be found or run.
     */
    private static String stubOf(String bundlePath) {
        try {
            Process p = new ProcessBuilder(
                    "/usr/bin/plutil", "-extract", "CFBundleExecutable", "raw", "-o", "-",
                    bundlePath + "/Contents/Info.plist")
                    .redirectErrorStream(true).start();
            String exe = new String(p.getInputStream().readAllBytes(),
                    java.nio.charset.StandardCharsets.UTF_8).trim();
            if (p.waitFor() != 0 || exe.isEmpty()) return null;
            File f = new File(bundlePath, "Contents/MacOS/" + exe);
            return f.canExecute() ? f.getAbsolutePath() : null;
        } catch (Throwable t) {
            return null;
        }
    }

    /** Start one process of the package in service-host mode. */
    private void launch(PackageRecord r, String proc, CompletableFuture<AppRecord> pending) throws Exception {
        String runtime = System.getenv("CALVEBEX_BROKER_RUNTIME");
        String androidRoot = System.getenv("CALVEBEX_BROKER_ROOT");
        java.util.List<String> command = new java.util.ArrayList<>();
        if (HostAppSupport.windowsHost()) {
            command.addAll(WindowsBroker.runtimeCommand());
            command.add("--apk");
            command.add(r.apkPath);
        } else if (runtime != null && !runtime.isEmpty()) {
            command.add(runtime);
            command.add("--apk");
            command.add(r.apkPath);
            if (androidRoot != null && !androidRoot.isEmpty()) {
                command.add("--android-root");
                command.add(androidRoot);
            }
        } else {
            // Launch the app's installed bundle executable.
            String bundle = bundles.get(r.pkg);
            String stub = bundle != null ? stubOf(bundle) : null;
            if (stub == null) throw new IllegalStateException("no installed app bundle for " + r.pkg);
            command.add(stub);
        }
        ProcessBuilder pb = new ProcessBuilder(command);
        Map<String, String> env = pb.environment();
        // Don't pass the broker's own configuration on to the service host.
        env.remove("CALVEBEX_LOG_LEVEL");
        env.remove("CALVEBEX_BROKER_APKS");
        env.remove("CALVEBEX_BROKER_RUNTIME");
        env.remove("CALVEBEX_BROKER_ROOT");
        env.remove("CALVEBEX_BROKER_LOGDIR");
        env.remove("CALVEBEX_APK_PATH");
        env.put("CALVEBEX_SERVICE_HOST", "1");
        env.put("CALVEBEX_BROKER", "1");
        env.put("CALVEBEX_SYSTEM_NAME", systemName);
        env.remove("CALVEBEX_PROCESS_NAME");
        // Name the process only when apps run split.
        if (split()) env.put("CALVEBEX_PROCESS_NAME", proc);
        String split = System.getenv("CALVEBEX_PROCESS_SPLIT");
        if (split != null) env.put("CALVEBEX_PROCESS_SPLIT", split);
        if (!proc.equals(mainProcessOf(r))) env.put("CALVEBEX_SECONDARY_PROCESS", "1");
        if (HostAppSupport.windowsHost()) {
            // A service host has no window.
            env.put("WINAPK_HEADLESS", "1");
            env.remove("WINAPK_HEADLESS_EXIT_AFTER_FRAMES");
            env.remove("WINAPK_HEADLESS_FRAME");
            env.remove("WINAPK_READY_EVENT");
        }
        String logDir = System.getenv("CALVEBEX_BROKER_LOGDIR");
        if (logDir != null && !logDir.isEmpty()) {
            // One log file per process.
            File log = new File(logDir, (proc.equals(mainProcessOf(r)) ? r.pkg : fileSafe(proc)) + ".log");
            pb.redirectErrorStream(true);
            pb.redirectOutput(ProcessBuilder.Redirect.appendTo(log));
        } else {
            pb.redirectErrorStream(true);
            pb.redirectOutput(ProcessBuilder.Redirect.DISCARD);
        }
        Process p = pb.start();
        log("starting " + proc + " (pid " + p.pid() + ") as a service host");
        spawned.put(p.pid(), p);
        spawnedAs.put(p.pid(), new String[] {r.pkg, proc});
        p.onExit().thenAccept(exited -> {
            spawned.remove(p.pid());
            spawnedAs.remove(p.pid());
            synchronized (this) {
                // Only this launch's own start fails: a replacement started meanwhile keeps its own.
                if (starting.remove(proc, pending))
                    pending.completeExceptionally(new IllegalStateException(
                            proc + " exited (" + exited.exitValue() + ") before attaching"));
            }
        });
    }

    // --- identity ----------------------------------------------------------------------------

    /** Whether the OS can tell which app a calling process belongs to. */
    static boolean osIdentity() {
        return WinProcesses.available();
    }

    /**
     * Who the calling process really is. On an OS with process identities the binder caller's pid
     * decides, and a claim that doesn't match it is refused; otherwise the claim is taken as is.
     */
    String callerPackage(String claimed) {
        if (!osIdentity()) return claimed;
        int pid = Binder.getCallingPid();
        // A registered process is known by its pid; the OS process table is the fallback.
        String real = packageOfPid(pid);
        if (real == null) {
            String[] identity = identityOfPid(pid);
            if (identity != null) real = identity[0];
        }
        if (real == null) {
            log("REFUSED: pid " + pid + " (claiming " + claimed + ") is no installed app's process");
            throw new SecurityException("pid " + pid + " is not an installed app's process");
        }
        if (claimed != null && !claimed.equals(real)) {
            log("REFUSED: pid " + pid + " is " + real + " but claimed to be " + claimed);
            throw new SecurityException("calling package " + claimed + " does not match the calling process (" + real + ")");
        }
        return real;
    }

    /**
     * The (package, process) a pid really is: what this broker launched it as, else the package
     * of the APK named on its command line. {@code process} is null in the latter case.
     */
    String[] identityOfPid(int pid) {
        String[] fromSpawn = spawnedAs.get((long) pid);
        if (fromSpawn != null) return fromSpawn;
        String apk = WinProcesses.apkArgument(pid);
        if (apk == null) return null;
        String pkg = packageOfApk(apk);
        return pkg == null ? null : new String[] {pkg, null};
    }

    /** The registered package whose APK is this file, compared by canonical path. */
    String packageOfApk(String apk) {
        java.nio.file.Path want;
        try {
            want = new File(apk).getCanonicalFile().toPath();
        } catch (Throwable t) {
            return null;
        }
        for (PackageRecord rec : packages.values()) {
            try {
                if (new File(rec.apkPath).getCanonicalFile().toPath().equals(want)) return rec.pkg;
            } catch (Throwable ignored) {
            }
        }
        return null;
    }

    /** The Android uid of the package a pid belongs to, or -1 if it is no known app. */
    int uidOfPid(int pid) {
        // The System itself has the system uid.
        if (pid == ProcessHandle.current().pid()) return 1000;
        String pkg = packageOfPid(pid);
        if (pkg == null) {
            String[] identity = identityOfPid(pid);
            if (identity != null) pkg = identity[0];
        }
        if (pkg == null) return -1;
        PackageRecord rec = packages.get(pkg);
        return AppUids.uidFor(pkg, rec != null ? rec.manifest.sharedUserId : null);
    }

    // --- attach ------------------------------------------------------------------------------

    /** A process attaches: record it, complete any waiters and send its boot broadcasts. */
    synchronized void register(String pkg, String proc, IBinder thread, int pid) {
        AppRecord rec = new AppRecord(pkg, proc, thread, pid);
        running.put(proc, rec);
        try {
            thread.linkToDeath(() -> {
                synchronized (SystemServer.this) {
                    // Compare-and-remove: a replaced process's late death must not
                    // evict the client now registered under the same process name.
                    if (running.get(proc) == rec) running.remove(proc);
                    lastClientMs = System.currentTimeMillis();
                }
                log(proc + " (pid " + pid + ") died");
                reviveSystemApp(proc);
            }, 0);
        } catch (android.os.RemoteException e) {
            running.remove(proc);
            return;
        }
        CompletableFuture<AppRecord> pending = starting.remove(proc);
        if (pending != null) pending.complete(rec);
        // An attach from a process this broker did not spawn is an open app.
        if (!spawned.containsKey((long) pid)) {
            lastClientMs = System.currentTimeMillis();
            sawOpenApp = true;
        }
        log(proc + " attached (pid " + pid + ")" + (spawned.containsKey((long) pid) ? "" : " [open app]"));
        new Thread(() -> sendBootBroadcasts(rec), "broker-boot").start();
    }

    // --- intercepted transactions ------------------------------------------------------------

    /** The package of the live registered process with this pid, or null. */
    synchronized String packageOfPid(int pid) {
        for (AppRecord r : running.values())
            if (r.pid == pid && r.thread.isBinderAlive()) return r.pkg;
        return null;
    }

    PackageRecord packageRecord(String pkg) { return pkg == null ? null : packages.get(pkg); }

    /** The running process that hosts {@code cls} of {@code pkg}, started if needed. */
    AppRecord ensureServiceProcess(String pkg, String cls) throws Exception {
        PackageRecord r = packages.get(pkg);
        if (r == null) throw new IllegalStateException("unknown package " + pkg);
        return ensureRunning(r, processOf(r, cls));
    }

    /** Every live process of a package. */
    synchronized java.util.List<AppRecord> processesOf(String pkg) {
        java.util.List<AppRecord> out = new java.util.ArrayList<>();
        for (AppRecord r : running.values())
            if (r.pkg.equals(pkg) && r.thread.isBinderAlive()) out.add(r);
        return out;
    }

    /** Bind the intent's explicit component in its host and return the service's binder. */
    IBinder bindService(Intent intent) throws Exception {
        ComponentName c = intent.getComponent();
        AppRecord host = ensureServiceProcess(c.getPackageName(), c.getClassName());
        android.os.Parcel d = android.os.Parcel.obtain(), r = android.os.Parcel.obtain();
        try {
            d.writeInterfaceToken(THREAD_DESCRIPTOR);
            d.writeTypedObject(intent, 0);
            host.thread.transact(TX_SCHEDULE_BIND, d, r, 0);
            r.readException();
            return r.readStrongBinder();
        } finally {
            d.recycle();
            r.recycle();
        }
    }

    // --- system data and broadcasts ----------------------------------------------------------

    /** The System's data directory. */
    static java.io.File systemDir() {
        String root = System.getenv("CALVEBEX_BROKER_ROOT");
        if (root != null && !root.isEmpty()) return new java.io.File(root, "data/system_ce/0");
        if (HostAppSupport.windowsHost()) return HostAppSupport.file("system_ce/0");
        return new java.io.File(SharedStorage.hostHome(), "Library/Application Support/Mac.apk/system_ce/0");
    }

    private AccountsService accounts;

    /** The account service, created on first use. */
    synchronized AccountsService accounts() {
        if (accounts == null) accounts = new AccountsService(this, new java.io.File(systemDir(),
                "accounts_ce.properties"));
        return accounts;
    }

    /**
     * The processes of the package's enabled manifest receivers that match the intent; with
     * {@code exportedOnly}, for another app's broadcast, only of the exported ones.
     */
    private static java.util.Set<String> receiverProcesses(PackageRecord r, Intent intent, boolean exportedOnly) {
        java.util.Set<String> procs = new java.util.LinkedHashSet<>();
        ComponentName c = intent.getComponent();
        for (Manifest.ActivityEntry rx : r.manifest.receivers.values()) {
            if (!rx.enabled || exportedOnly && !rx.exported) continue;
            boolean match = c != null ? c.getClassName().equals(rx.name)
                    : rx.filters.stream().anyMatch(f -> intent.getAction() != null
                    && f.actions.contains(intent.getAction()));
            if (match) procs.add(processOf(r, rx.name));
        }
        return procs;
    }

    /** Actions that may start a package's process to deliver the broadcast. */
    private static final java.util.Set<String> STARTING_ACTIONS = java.util.Set.of(
            "android.intent.action.LOCKED_BOOT_COMPLETED",
            "android.intent.action.BOOT_COMPLETED",
            "android.intent.action.MY_PACKAGE_REPLACED",
            "android.intent.action.LOCALE_CHANGED", "android.intent.action.TIMEZONE_CHANGED");

    /** Whether the package declares a receiver for {@code intent}. */
    private static boolean manifestReceives(PackageRecord r, Intent intent) {
        return !receiverProcesses(r, intent, false).isEmpty();
    }

    /** …and whether that receiver is declared inside {@code proc} in particular. */
    private static boolean manifestReceives(PackageRecord r, Intent intent, String proc) {
        return receiverProcesses(r, intent, false).contains(proc);
    }

    /**
     * Deliver a broadcast to every package it targets: the named package for an explicit
     * broadcast, every package otherwise.
     */
    void broadcast(String from, String targetOwner, Intent intent) {
        if (CHECKIN_COMPLETE.equals(intent.getAction())
                && ("com.google.android.gms".equals(from) || "com.google.android.gsf".equals(from))) {
            if (!checkinCompleted) log("boot: device check-in completed (" + from + ")");
            checkinCompleted = true;
        }
        String targetPkg = intent.getComponent() != null ? intent.getComponent().getPackageName()
                : intent.getPackage();
        // A package may send these only to itself, as the installer's MY_PACKAGE_REPLACED does.
        if ((targetPkg == null || !targetPkg.equals(from))
                && java.util.Set.of("android.intent.action.LOCKED_BOOT_COMPLETED",
                "android.intent.action.BOOT_COMPLETED",
                "android.intent.action.MY_PACKAGE_REPLACED").contains(intent.getAction())) {
            PackageRecord sender = packageRecord(from);
            if (sender == null || !CalveBexPackageManager.platformSystemApk(sender.pkg, sender.apkPath)) {
                log("REFUSED: " + from + " may not send " + intent.getAction());
                return;
            }
        }
        for (String pkg : new java.util.ArrayList<>(packages.keySet())) {
            if (targetPkg != null && !targetPkg.equals(pkg)) continue;
            boolean self = pkg.equals(from);
            deliverToPackage(pkg, intent, self, self || targetPkg != null
                    || STARTING_ACTIONS.contains(intent.getAction()),
                    self ? targetOwner : null);
        }
    }

    /**
     * Deliver one broadcast to a package's live processes and to the processes its manifest
     * receivers are declared in, only exported ones unless {@code registeredOnly} (the package's
     * own or the system's broadcast). {@code startIfNeeded} starts a declaring process that
     * isn't running; {@code exceptProc} is skipped.
     */
    void deliverToPackage(String pkg, Intent intent, boolean registeredOnly,
                                          boolean startIfNeeded, String exceptProc) {
        PackageRecord r = packages.get(pkg);
        if (r == null) return;
        java.util.Set<String> declared = receiverProcesses(r, intent, !registeredOnly);
        java.util.Set<String> targets = new java.util.LinkedHashSet<>();
        for (AppRecord c : processesOf(pkg)) targets.add(c.proc);
        targets.addAll(declared);
        for (String proc : targets) {
            if (proc.equals(exceptProc)) continue; // the sender already has it
            AppRecord client;
            synchronized (this) {
                client = running.get(proc);
            }
            if (client == null || !client.thread.isBinderAlive()) {
                if (!startIfNeeded || !declared.contains(proc)) continue;
                try {
                    client = ensureRunning(r, proc);
                } catch (Throwable t) {
                    log("broadcast " + intent.getAction() + " -> " + proc + ": start FAILED " + t);
                    continue;
                }
            }
            deliverTo(client, intent, registeredOnly);
        }
    }

    private void deliverTo(AppRecord c, Intent intent) {
        deliverTo(c, intent, false);
    }

    private void deliverTo(AppRecord c, Intent intent, boolean registeredOnly) {
        android.os.Parcel d = android.os.Parcel.obtain();
        try {
            d.writeInterfaceToken(THREAD_DESCRIPTOR);
            d.writeTypedObject(intent, 0);
            d.writeInt(registeredOnly ? 1 : 0);
            c.thread.transact(TX_SCHEDULE_BROADCAST, d, null, IBinder.FLAG_ONEWAY);
            log("broadcast " + intent.getAction() + " -> " + c.proc);
        } catch (Throwable t) {
            log("broadcast " + intent.getAction() + " -> " + c.proc + " FAILED: " + t);
        } finally {
            d.recycle();
        }
    }

    /** Processes that were sent their boot broadcasts. */
    private final java.util.Set<String> booted = java.util.concurrent.ConcurrentHashMap.newKeySet();
    /** Packages whose first attach has been handled. */
    private final java.util.Set<String> bootKicked = java.util.concurrent.ConcurrentHashMap.newKeySet();

    static final String CHECKIN_COMPLETE = "com.google.android.checkin.CHECKIN_COMPLETE";
    private volatile boolean checkinCompleted;

    /**
     * Send LOCKED_BOOT_COMPLETED and BOOT_COMPLETED to a process's manifest receivers, once per
     * process. On the first attach of GMS, also nudge the device check-in until it completes.
     */
    private void sendBootBroadcasts(AppRecord c) {
        PackageRecord r = packages.get(c.pkg);
        if (r == null) return;
        if (booted.add(c.proc)) {
            for (String action : new String[] {
                    "android.intent.action.LOCKED_BOOT_COMPLETED",
                    "android.intent.action.BOOT_COMPLETED"}) {
                Intent intent = new Intent(action).setPackage(c.pkg);
                if (!manifestReceives(r, intent, c.proc)) continue;
                deliverTo(c, intent, true);
            }
        }
        if (!bootKicked.add(c.pkg)) return;
        if ("0".equals(System.getenv("CALVEBEX_BROKER_TRIGGER_CHECKIN"))) return;
        boolean gms = "com.google.android.gms".equals(c.pkg);
        if (gms) {
            Thread kick = new Thread(() -> {
                try {
                    long firstDelay = Long.getLong("calvebex.broker.checkinTriggerMs", 75_000L);
                    for (int a = 0; a < 3; a++) {
                        Thread.sleep(a == 0 ? firstDelay : 75_000L);
                        if (processesOf(c.pkg).isEmpty()) return; // GMS is gone
                        if (checkinCompleted) { log("boot: device check-in already done; no nudge"); return; }
                        Intent nudge = new Intent("android.server.checkin.CHECKIN").setPackage(c.pkg);
                        log("boot: kicking device checkin (android.server.checkin.CHECKIN) -> " + c.pkg
                                + " (attempt " + (a + 1) + ")");
                        deliverToPackage(c.pkg, nudge, true, true, null);
                    }
                } catch (Throwable t) {
                    log("checkin boot-kick failed: " + t);
                }
            }, "checkin-boot-kick");
            kick.setDaemon(true);
            kick.start();
        }
    }

    /** The file that signals the system apps are ready. */
    static File readyFile() {
        String override = System.getenv("CALVEBEX_BROKER_READY_FILE");
        if (override != null && !override.isEmpty()) return new File(override);
        if (HostAppSupport.windowsHost()) return HostAppSupport.file("run/system-ready");
        return new File(System.getProperty("user.home"),
                "Library/Application Support/Mac.apk/run/system-ready");
    }

    private static void writeReady(String names) {
        writeReady(names, "");
    }

    /** Writes this pid, the ready processes and the failed processes, one line each. */
    private static void writeReady(String ready, String failed) {
        try {
            File f = readyFile();
            f.getParentFile().mkdirs();
            java.nio.file.Files.writeString(f.toPath(),
                    ProcessHandle.current().pid() + "\n" + ready + "\n" + failed + "\n");
        } catch (Throwable t) {
            log("could not write " + readyFile() + ": " + t);
        }
    }

    /** System app processes that booted cleanly and are revived when they die. */
    private final java.util.Map<String, PackageRecord> bootSupervised =
            new java.util.concurrent.ConcurrentHashMap<>();
    /** Shutdown has begun: no more revivals. */
    private volatile boolean stopping;
    /** Revival times per process, to cap revivals at 3 within 5 minutes. */
    private final java.util.Map<String, java.util.ArrayDeque<Long>> reviveTimes =
            new java.util.concurrent.ConcurrentHashMap<>();

    private void reviveSystemApp(String proc) {
        PackageRecord r = bootSupervised.get(proc);
        if (r == null || stopping) return;
        java.util.ArrayDeque<Long> times = reviveTimes.computeIfAbsent(proc, k -> new java.util.ArrayDeque<>());
        long now = System.currentTimeMillis();
        synchronized (times) {
            while (!times.isEmpty() && now - times.peekFirst() > 300_000L) times.pollFirst();
            if (times.size() >= 3) {
                log("boot: system app " + proc + " died again (3 revivals in 5 min); leaving it down");
                return;
            }
            times.addLast(now);
        }
        readyFile().delete();
        log("boot: system app " + proc + " died; reviving it");
        Thread revive = new Thread(() -> {
            for (int a = 1; a <= 3 && !stopping; a++) {
                try {
                    ensureRunning(r, proc);
                    break;
                } catch (Throwable t) {
                    log("boot: reviving " + proc + " failed (attempt " + a + "): " + t);
                    try {
                        Thread.sleep(3000);
                    } catch (InterruptedException x) {
                        return;
                    }
                }
            }
            if (stopping) return;
            java.util.List<String> up = new java.util.ArrayList<>(), down = new java.util.ArrayList<>();
            synchronized (this) {
                for (String p : bootSupervised.keySet()) {
                    AppRecord c = running.get(p);
                    (c != null && c.thread.isBinderAlive() ? up : down).add(p);
                }
            }
            if (down.isEmpty()) {
                writeReady(String.join(" ", up), "");
                log("boot: system apps ready again (" + up.size() + ")");
            }
        }, "revive-" + proc);
        revive.setDaemon(true);
        revive.start();
    }

    /**
     * Start every platform-signed system package without a launchable activity: its main process
     * and every process with a boot receiver, each on its own thread with up to 3 attempts. The
     * ready file is written once all of them have settled.
     */
    void bootSystemServices() {
        if ("0".equals(System.getenv("CALVEBEX_BROKER_BOOT_SYSTEM"))) {
            writeReady("");
            return;
        }
        java.util.List<String> procs = new java.util.ArrayList<>();
        java.util.List<Runnable> starts = new java.util.ArrayList<>();
        // Filled from the start threads.
        java.util.concurrent.CopyOnWriteArrayList<String> settled = new java.util.concurrent.CopyOnWriteArrayList<>();
        java.util.concurrent.CopyOnWriteArrayList<String> failed = new java.util.concurrent.CopyOnWriteArrayList<>();
        for (PackageRecord r : new java.util.ArrayList<>(packages.values())) {
            if (!CalveBexPackageManager.platformSystemApk(r.pkg, r.apkPath)) continue;
            if (r.manifest.launchableActivity != null) continue; // apps start by tap, not by us
            java.util.Set<String> procsToBoot = new java.util.LinkedHashSet<>();
            for (String action : new String[] {
                    "android.intent.action.LOCKED_BOOT_COMPLETED",
                    "android.intent.action.BOOT_COMPLETED"}) {
                procsToBoot.addAll(receiverProcesses(r, new Intent(action).setPackage(r.pkg), false));
            }
            procsToBoot.add(mainProcessOf(r));
            for (String proc : procsToBoot) {
                procs.add(proc);
                starts.add(() -> {
                    // Only a start that actually launched is supervised and reported ready.
                    for (int a = 1; a <= 3; a++) {
                        try {
                            ensureRunning(r, proc);
                            bootSupervised.put(proc, r);
                            settled.add(proc);
                            log("boot: started system app " + proc);
                            return;
                        } catch (Throwable t) {
                            log("boot: system app " + proc + " did not start (attempt " + a + "): " + t);
                            try {
                                Thread.sleep(3000);
                            } catch (InterruptedException ie) {
                                return;
                            }
                        }
                    }
                    failed.add(proc);
                });
            }
        }
        java.util.concurrent.CountDownLatch done = new java.util.concurrent.CountDownLatch(starts.size());
        for (int i = 0; i < starts.size(); i++) {
            final Runnable start = starts.get(i);
            Thread t = new Thread(() -> {
                try { start.run(); } finally { done.countDown(); }
            }, "boot-" + procs.get(i));
            t.setDaemon(true);
            t.start();
        }
        Thread watcher = new Thread(() -> {
            try {
                done.await();
            } catch (InterruptedException ignored) {
                return;
            }
            writeReady(String.join(" ", settled), String.join(" ", failed));
            log("boot: system apps ready (" + settled.size() + " of " + procs.size() + ")");
        }, "boot-ready");
        watcher.setDaemon(true);
        watcher.start();
    }

    /** Find the package and provider entry declaring a content-provider authority; returns {package, entry}. */
    private Object[] findProvider(String authority) {
        for (PackageRecord r : packages.values()) {
            for (Manifest.ProviderEntry p : r.manifest.providers) {
                if (p.authorities == null) continue;
                for (String a : p.authorities.split(";")) if (a.trim().equals(authority)) return new Object[] {r, p};
            }
        }
        return null;
    }

    /** Start the provider's process and return the provider binder it hands back, or null. */
    private IBinder getProvider(String callerPkg, String authority) {
        Object[] found = authority != null ? findProvider(authority) : null;
        if (found == null) return null;
        PackageRecord r = (PackageRecord) found[0];
        Manifest.ProviderEntry p = (Manifest.ProviderEntry) found[1];
        if (!p.exported && !r.pkg.equals(callerPkg)) {
            log("provider " + authority + " of " + r.pkg + " is not exported to " + callerPkg);
            return null;
        }
        try {
            AppRecord c = ensureRunning(r, processOf(r, p.name));
            android.os.Parcel d = android.os.Parcel.obtain(), rep = android.os.Parcel.obtain();
            try {
                d.writeInterfaceToken(THREAD_DESCRIPTOR);
                d.writeString(authority);
                c.thread.transact(TX_ACQUIRE_PROVIDER, d, rep, 0);
                rep.readException();
                android.os.IBinder provider = rep.readStrongBinder();
                log("provider " + callerPkg + " -> " + authority + " in " + r.pkg + (provider != null ? " OK" : " (none)"));
                return provider;
            } finally {
                d.recycle();
                rep.recycle();
            }
        } catch (Throwable t) {
            log("provider " + callerPkg + " -> " + authority + " FAILED: " + t);
            return null;
        }
    }

    /** startService(intent): resolve like bind, start the host and pass it the intent. */
    private void start(String callerPkg, Intent intent) {
        String[] t = intent != null ? resolve(intent) : null;
        if (t == null) return;
        if (!packages.get(t[0]).manifest.services.get(t[1]).exported && !t[0].equals(callerPkg)) return;
        try {
            AppRecord client = ensureServiceProcess(t[0], t[1]);
            Intent cmp = new Intent(intent);
            cmp.setComponent(new ComponentName(t[0], t[1]));
            android.os.Parcel d = android.os.Parcel.obtain(), r = android.os.Parcel.obtain();
            try {
                d.writeInterfaceToken(THREAD_DESCRIPTOR);
                d.writeTypedObject(cmp, 0);
                client.thread.transact(TX_SCHEDULE_START, d, r, 0);
                r.readException();
            } finally {
                d.recycle();
                r.recycle();
            }
            log("start " + callerPkg + " -> " + t[0] + "/" + t[1] + " OK");
        } catch (Throwable x) {
            log("start " + callerPkg + " -> " + t[0] + "/" + t[1] + " FAILED: " + x);
        }
    }

    /**
     * Resolve the intent, check export like bind/start, then ask the running host to stop the
     * service. Never starts a process. Returns whether the host reports a service was stopped.
     */
    private boolean stopService(String callerPkg, Intent intent) {
        String[] t = intent != null ? resolve(intent) : null;
        if (t == null) return false;
        PackageRecord r = packages.get(t[0]);
        if (!r.manifest.services.get(t[1]).exported && !t[0].equals(callerPkg)) return false;
        AppRecord client;
        synchronized (this) {
            client = running.get(processOf(r, t[1]));
        }
        if (client == null || !client.thread.isBinderAlive()) return false;
        Intent cmp = new Intent(intent);
        cmp.setComponent(new ComponentName(t[0], t[1]));
        android.os.Parcel d = android.os.Parcel.obtain(), rep = android.os.Parcel.obtain();
        try {
            d.writeInterfaceToken(THREAD_DESCRIPTOR);
            d.writeTypedObject(cmp, 0);
            client.thread.transact(TX_SCHEDULE_STOP, d, rep, 0);
            rep.readException();
            boolean stopped = rep.readInt() != 0;
            log("stop " + callerPkg + " -> " + t[0] + "/" + t[1] + (stopped ? " OK" : " (was not running)"));
            return stopped;
        } catch (Throwable x) {
            log("stop " + callerPkg + " -> " + t[0] + "/" + t[1] + " FAILED: " + x);
            return false;
        } finally {
            d.recycle();
            rep.recycle();
        }
    }

    private void job(android.os.Parcel in, android.os.Parcel out) {
        String pkg = callerPackage(in.readString());
        String srcProc = in.readString();
        int sub = in.readInt();
        try {
            switch (sub) {
                case JOB_SCHEDULE:
                case JOB_ENQUEUE: {
                    android.app.job.JobInfo info = in.readTypedObject(android.app.job.JobInfo.CREATOR);
                    android.app.job.JobWorkItem item = sub == JOB_ENQUEUE
                            ? in.readTypedObject(android.app.job.JobWorkItem.CREATOR) : null;
                    ComponentName c = info != null ? info.getService() : null;
                    PackageRecord r = c != null ? packages.get(c.getPackageName()) : null;
                    int rc = android.app.job.JobScheduler.RESULT_FAILURE;
                    if (r != null && r.pkg.equals(pkg)) {
                        AppRecord client = ensureServiceProcess(r.pkg, c.getClassName());
                        android.os.Parcel d = android.os.Parcel.obtain(), rep = android.os.Parcel.obtain();
                        try {
                            d.writeInterfaceToken(THREAD_DESCRIPTOR);
                            d.writeInt(sub);
                            d.writeTypedObject(info, 0);
                            if (sub == JOB_ENQUEUE) d.writeTypedObject(item, 0);
                            client.thread.transact(TX_SCHEDULE_JOB, d, rep, 0);
                            rep.readException();
                            rc = rep.readInt();
                        } finally {
                            d.recycle();
                            rep.recycle();
                        }
                        log("job " + (sub == JOB_ENQUEUE ? "enqueue" : "schedule") + " id=" + info.getId()
                                + " " + pkg + "(" + srcProc + ") -> " + client.proc + " rc=" + rc);
                    } else {
                        log("job from " + pkg + " names a service it does not own: " + c);
                    }
                    out.writeNoException();
                    out.writeInt(rc);
                    break;
                }
                case JOB_CANCEL:
                case JOB_CANCEL_ALL:
                case JOB_PENDING: {
                    // Ask only the calling package's live processes, skipping the one that sent it.
                    int id = (sub == JOB_CANCEL || sub == JOB_PENDING) ? in.readInt() : -1;
                    java.util.List<android.app.job.JobInfo> acc = new java.util.ArrayList<>();
                    for (AppRecord client : processesOf(pkg)) {
                        if (client.proc.equals(srcProc)) continue;
                        android.os.Parcel d = android.os.Parcel.obtain(), rep = android.os.Parcel.obtain();
                        try {
                            d.writeInterfaceToken(THREAD_DESCRIPTOR);
                            d.writeInt(sub);
                            if (sub != JOB_CANCEL_ALL) d.writeInt(id);
                            client.thread.transact(TX_SCHEDULE_JOB, d, rep, 0);
                            rep.readException();
                            if (sub == JOB_PENDING) {
                                java.util.ArrayList<android.app.job.JobInfo> l =
                                        rep.createTypedArrayList(android.app.job.JobInfo.CREATOR);
                                if (l != null) acc.addAll(l);
                            }
                        } catch (Throwable x) {
                            log("job op " + sub + " -> " + client.proc + " FAILED: " + x);
                        } finally {
                            d.recycle();
                            rep.recycle();
                        }
                    }
                    out.writeNoException();
                    if (sub == JOB_PENDING) out.writeTypedList(acc);
                    break;
                }
                default:
                    out.writeException(new IllegalArgumentException("job op " + sub));
            }
        } catch (Throwable x) {
            log("job op " + sub + " from " + pkg + " FAILED: " + x);
            out.writeException(new IllegalStateException(String.valueOf(x)));
        }
    }

    // --- binder server -----------------------------------------------------------------------

    final class Stub extends Binder {
        Stub() {
            super(DESCRIPTOR);
        }

        @Override
        protected boolean onTransact(int code, android.os.Parcel data, android.os.Parcel reply, int flags)
                throws android.os.RemoteException {
            switch (code) {
                case TX_REGISTER:
                    data.enforceInterface(DESCRIPTOR);
                    String rPkg = data.readString();
                    IBinder attachedThread = data.readStrongBinder();
                    String regPath = data.readString();
                    String regProc = data.dataAvail() > 0 ? data.readString() : null;
                    int regPid = Binder.getCallingPid();
                    if (osIdentity()) {
                        // The OS identity of the calling pid must match the claimed package.
                        String[] real = identityOfPid(regPid);
                        if (real == null || !real[0].equals(rPkg)) {
                            log("REFUSED registration: pid " + regPid + " claimed " + rPkg
                                    + ", the OS says " + (real == null ? "it is no installed app" : real[0]));
                            throw new SecurityException("process " + regPid + " is not " + rPkg);
                        }
                        // ...and the claimed process must be the one it was launched as, or else
                        // the package's own main process.
                        if (regProc == null || regProc.isEmpty()) regProc = rPkg;
                        if (real[1] != null ? !real[1].equals(regProc)
                                : !regProc.equals(rPkg)
                                        && !regProc.equals(mainProcessOf(packages.get(rPkg)))) {
                            log("REFUSED registration: pid " + regPid + " (" + rPkg
                                    + ") claimed process " + regProc);
                            throw new SecurityException("process " + regPid + " is not " + regProc);
                        }
                    } else if (regPath != null && !regPath.isEmpty()
                            && !packages.containsKey(rPkg)) {
                        // Without OS identities, an unknown package is added from the path it names.
                        addPackage(regPath);
                    }
                    if (regProc == null || regProc.isEmpty()) regProc = rPkg;
                    register(rPkg, regProc, attachedThread, regPid);
                    reply.writeNoException();
                    reply.writeInt((int) ProcessHandle.current().pid());
                    return true;
                case TX_BIND:
                    data.enforceInterface(DESCRIPTOR);
                    String callerPkgB = callerPackage(data.readString());
                    Intent bindIntent = data.readTypedObject(Intent.CREATOR);
                    bind(callerPkgB, bindIntent, reply);
                    return true;
                case TX_HAS_PACKAGE: { // package -> known flag and APK path
                    data.enforceInterface(DESCRIPTOR);
                    String pkg = data.readString();
                    PackageRecord r = packages.get(pkg);
                    reply.writeNoException();
                    reply.writeInt(r != null ? 1 : 0);
                    reply.writeString(r != null ? r.apkPath : null);
                    return true;
                }
                case TX_RESOLVE: { // intent -> ComponentName; reply carries resolve status and component
                    data.enforceInterface(DESCRIPTOR);
                    String caller = callerPackage(data.readString());
                    Intent intent = data.readTypedObject(Intent.CREATOR);
                    String[] t = intent != null ? resolve(intent) : null;
                    int status = RESOLVE_NONE;
                    if (t != null) {
                        status = packages.get(t[0]).manifest.services.get(t[1]).exported || t[0].equals(caller)
                                ? RESOLVE_OK : RESOLVE_NOT_EXPORTED;
                    } else {
                        log("resolve from " + caller + ": nothing serves " + intent);
                    }
                    reply.writeNoException();
                    reply.writeInt(status);
                    reply.writeTypedObject(t != null ? new ComponentName(t[0], t[1]) : null, 0);
                    return true;
                }
                case TX_GET_PROVIDER: { // callerPkg, authority → binder (or null)
                    data.enforceInterface(DESCRIPTOR);
                    String caller = callerPackage(data.readString());
                    String auth = data.readString();
                    IBinder provider = getProvider(caller, auth);
                    reply.writeNoException();
                    reply.writeStrongBinder(provider);
                    return true;
                }
                case TX_START: { // callerPkg, intent
                    data.enforceInterface(DESCRIPTOR);
                    String caller = callerPackage(data.readString());
                    Intent intent = data.readTypedObject(Intent.CREATOR);
                    start(caller, intent);
                    reply.writeNoException();
                    return true;
                }
                case TX_BROADCAST: { // sender package, intent, optional sender process
                    data.enforceInterface(DESCRIPTOR);
                    String from = callerPackage(data.readString());
                    Intent intent = data.readTypedObject(Intent.CREATOR);
                    String owner = data.dataAvail() > 0 ? data.readString() : null;
                    if (intent != null) {
                        // Deliver off the binder thread.
                        new Thread(() -> broadcast(from, owner, intent), "broker-broadcast").start();
                    }
                    // One-way callers have no reply.
                    if (reply != null) reply.writeNoException();
                    return true;
                }
                case TX_STOP: { // callerPkg, intent -> whether a service was stopped
                    data.enforceInterface(DESCRIPTOR);
                    String stopper = callerPackage(data.readString());
                    Intent stopIntent = data.readTypedObject(Intent.CREATOR);
                    boolean stopped = stopService(stopper, stopIntent);
                    reply.writeNoException();
                    reply.writeInt(stopped ? 1 : 0);
                    return true;
                }
                case TX_JOB: { // in: callerPkg, srcProc, sub-op
                    data.enforceInterface(DESCRIPTOR);
                    job(data, reply);
                    return true;
                }
                case TX_GET_ACCOUNT_SERVICE: {
                    data.enforceInterface(DESCRIPTOR);
                    reply.writeNoException();
                    reply.writeStrongBinder(accounts());
                    return true;
                }
                case TX_UID_OF_PID: {
                    data.enforceInterface(DESCRIPTOR);
                    callerPackage(null); // authenticate the caller
                    int askedPid = data.readInt();
                    reply.writeNoException();
                    reply.writeInt(uidOfPid(askedPid));
                    return true;
                }
                case TX_NOTIFY_CHANGE: {
                    data.enforceInterface(DESCRIPTOR);
                    callerPackage(data.readString());
                    String senderProc = data.readString();
                    String uri = data.readString();
                    if (uri != null) notifyObservers(senderProc, uri);
                    if (reply != null) reply.writeNoException();
                    return true;
                }
                case TX_OBSERVE: {
                    // A caller may only register observers for its own processes.
                    data.enforceInterface(DESCRIPTOR);
                    String obsPkg = callerPackage(data.readString());
                    String obsProc = data.readString();
                    String obsAuth = data.readString();
                    if (obsProc != null && obsAuth != null
                            && (obsProc.equals(obsPkg) || obsProc.startsWith(obsPkg + ":")
                                    || ownsProcess(obsPkg, obsProc)))
                        observers.computeIfAbsent(obsProc, k -> ConcurrentHashMap.newKeySet()).add(obsAuth);
                    if (reply != null) reply.writeNoException();
                    return true;
                }
                default:
                    return super.onTransact(code, data, reply, flags);
            }
        }
    }

    /** process name → content authorities it observes. */
    private final java.util.Map<String, java.util.Set<String>> observers = new ConcurrentHashMap<>();

    private boolean ownsProcess(String pkg, String proc) {
        for (AppRecord r : processesOf(pkg)) if (r.proc.equals(proc)) return true;
        return false;
    }

    /** A content URI changed: notify every live process observing its authority, except the sender. */
    private void notifyObservers(String sender, String uri) {
        String authority;
        try {
            authority = android.net.Uri.parse(uri).getAuthority();
        } catch (Throwable t) {
            return;
        }
        if (authority == null) return;
        for (java.util.Map.Entry<String, java.util.Set<String>> e : observers.entrySet()) {
            if (e.getKey().equals(sender) || !e.getValue().contains(authority)) continue;
            AppRecord c;
            synchronized (this) {
                c = running.get(e.getKey());
            }
            if (c == null || !c.thread.isBinderAlive()) continue;
            android.os.Parcel d = android.os.Parcel.obtain();
            try {
                d.writeInterfaceToken(THREAD_DESCRIPTOR);
                d.writeString(uri);
                c.thread.transact(TX_SCHEDULE_NOTIFY, d, null, IBinder.FLAG_ONEWAY);
            } catch (Throwable t) {
                log("notifyChange " + uri + " -> " + c.proc + " FAILED: " + t);
            } finally {
                d.recycle();
            }
        }
    }

    private void bind(String callerPkg, Intent intent, android.os.Parcel reply) {
        String[] t = intent != null ? resolve(intent) : null;
        if (t == null) {
            log("bind from " + callerPkg + ": nothing resolves " + intent);
            reply.writeNoException();
            reply.writeInt(0);
            return;
        }
        PackageRecord r = packages.get(t[0]);
        if (!r.manifest.services.get(t[1]).exported && !t[0].equals(callerPkg)) {
            reply.writeException(new SecurityException(
                    "Not allowed to bind to service " + t[0] + "/" + t[1] + ": not exported"));
            return;
        }
        try {
            AppRecord client = ensureServiceProcess(t[0], t[1]);
            // Forward the intent with the resolved component set.
            Intent cmp = new Intent(intent);
            cmp.setComponent(new ComponentName(t[0], t[1]));
            android.os.Parcel d = android.os.Parcel.obtain(), r2 = android.os.Parcel.obtain();
            IBinder binder;
            try {
                d.writeInterfaceToken(THREAD_DESCRIPTOR);
                d.writeTypedObject(cmp, 0);
                client.thread.transact(TX_SCHEDULE_BIND, d, r2, 0);
                r2.readException();
                binder = r2.readStrongBinder();
            } finally {
                d.recycle();
                r2.recycle();
            }
            log("bind " + callerPkg + " -> " + t[0] + "/" + t[1] + (binder != null ? " OK" : " (onBind returned null)"));
            reply.writeNoException();
            reply.writeInt(1);
            reply.writeTypedObject(new ComponentName(t[0], t[1]), 0);
            reply.writeStrongBinder(binder);
        } catch (Throwable t2) {
            log("bind " + callerPkg + " -> " + t[0] + "/" + t[1] + " FAILED: " + t2);
            reply.writeNoException();
            reply.writeInt(0);
        }
    }

    // --- self naming & idle exit ---------------------------------------------------------------

    /** The name this System publishes under. */
    private static String systemName = DEFAULT_NAME;

    /** Live processes this System did not spawn as service hosts. */
    private int openApps() {
        int n = 0;
        for (AppRecord r : running.values())
            if (r.thread.isBinderAlive() && !spawned.containsKey((long) r.pid)) n++;
        return n;
    }

    /** Stop the broker once no app has been open for {@code graceMs}; checked every 5 seconds. */
    private void watchIdle(long graceMs) {
        Thread watcher = new Thread(() -> {
            while (true) {
                try {
                    Thread.sleep(5_000);
                } catch (InterruptedException e) {
                    return;
                }
                boolean stopNow;
                synchronized (this) {
                    int open = openApps();
                    long now = System.currentTimeMillis();
                    if (open > 0) lastClientMs = now;
                    stopNow = BrokerIdle.shouldStop(open, lastClientMs, now,
                            sawOpenApp ? graceMs : BrokerIdle.firstAppGraceMs(graceMs));
                }
                if (stopNow && stopIdle()) return;
            }
        }, "broker-idle");
        watcher.setDaemon(true);
        watcher.start();
    }

    /**
     * Stop every process this System spawned, clear the ready file and exit. If an app opened
     * meanwhile, boot the system apps again instead and return false.
     */
    private boolean stopIdle() {
        log("idle: no open Android app for " + BrokerIdle.graceMs() / 1000
                + "s; stopping Google services");
        stopping = true;
        readyFile().delete();
        java.util.List<Process> procs = new java.util.ArrayList<>(spawned.values());
        for (Process p : procs) p.destroy(); // SIGTERM
        long deadline = System.currentTimeMillis() + 5_000;
        for (Process p : procs) {
            try {
                p.waitFor(Math.max(1, deadline - System.currentTimeMillis()), TimeUnit.MILLISECONDS);
            } catch (InterruptedException e) {
                break;
            }
            if (p.isAlive()) {
                log("pid " + p.pid() + " ignored SIGTERM; killing");
                p.destroyForcibly();
            }
        }
        booted.clear();
        bootKicked.clear();
        synchronized (this) {
            if (openApps() > 0) {
                log("idle: an app opened during shutdown; booting the Google services again");
                lastClientMs = System.currentTimeMillis();
                bootSupervised.clear();
                stopping = false;
                bootSystemServices();
                return false;
            }
            log("idle: stopped " + procs.size() + " process(es); exiting (launchd starts the broker again on demand)");
        }
        // Halt after 3 seconds in case the regular exit gets stuck.
        Thread halter = new Thread(() -> {
            try {
                Thread.sleep(3_000);
            } catch (InterruptedException ignored) {
            }
            Runtime.getRuntime().halt(0);
        }, "broker-exit");
        halter.setDaemon(true);
        halter.start();
        System.exit(0);
        return true;
    }

    public static void main(String[] args) throws Exception {
        String name = System.getenv("CALVEBEX_SYSTEM_NAME");
        if (name != null && !name.isEmpty()) systemName = name;

        SystemServer server = new SystemServer();
        String apks = System.getenv("CALVEBEX_BROKER_APKS");
        if (apks != null && !apks.isBlank()) {
            for (String a : apks.split(":")) if (!a.isBlank()) server.addPackage(a.trim());
        } else {
            // Installed-app mode: serve what the installed registry lists.
            server.addInstalledPackages();
        }
        // Remove any stale ready file before serving.
        File stale = readyFile();
        stale.delete();
        MacApkBinderTransport.setThreadPoolSize(16);
        if (osIdentity()) {
            MacApkBinderTransport.setUidResolver(server::uidOfPid);
        }
        MacApkBinderTransport.publish(systemName, server.new Stub());
        log("serving " + systemName + " with " + server.packages.size() + " packages (pid "
                + ProcessHandle.current().pid() + ")");

        server.bootSystemServices();

        if (BrokerIdle.enabled(apks == null || apks.isBlank())) {
            log("idle exit on: the broker stops " + BrokerIdle.graceMs() / 1000 + "s after the last open app closes");
            server.watchIdle(BrokerIdle.graceMs());
        }

        // Keep the process alive; the binder threads serve requests.
        Thread.sleep(java.lang.Long.MAX_VALUE);
    }
}
