package android.os;

import java.io.FileDescriptor;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.IntUnaryOperator;

/**
 * Stand-in for the host framework's binder transport between app processes (a named-binder
 * registry across OS processes). Here every process of a run lives in one JVM, so the registry
 * is a map from name to binder. Each thread belongs to one in-JVM process ({@link #runAs}, passed
 * on to the threads it starts); a binder looked up by a process is handed back wrapped so that
 * each call through it, from any of the process's threads, carries that process's pid and uid as
 * the calling identity.
 */
public final class MacApkBinderTransport {
    private MacApkBinderTransport() {}

    private static final Map<String, IBinder> NAMES = new ConcurrentHashMap<>();
    /** The in-JVM process of this thread, passed on to the threads it starts; null: none set. */
    private static final InheritableThreadLocal<int[]> PROCESS = new InheritableThreadLocal<>();
    private static final int[] JVM = {(int) ProcessHandle.current().pid(), Process.myUid()};
    private static volatile IntUnaryOperator sUidResolver;

    public static void publish(String name, IBinder binder) { NAMES.put(name, binder); }

    /** The binder published under {@code name}, as the calling process sees it; null if none. */
    public static IBinder lookUp(String name) {
        IBinder b = NAMES.get(name);
        return b == null ? null : new Caller(b, process());
    }

    /** Calls run on the caller's thread here: there is no pool to size. */
    public static void setThreadPoolSize(int size) {}

    public static void setUidResolver(IntUnaryOperator resolver) { sUidResolver = resolver; }

    /** Parcels are not marshalled between JVMs here, so no class loader is needed to read them. */
    public static void setAppClassLoader(ClassLoader loader) {}

    /**
     * Makes this thread, and the threads it starts from now on, part of the process {@code pid}.
     * A binder handed over in a parcel is called directly, on the caller's thread: such calls
     * from this thread carry this identity too.
     */
    public static void runAs(int pid, int uid) {
        PROCESS.set(new int[] {pid, uid});
        Identity.set(pid, uid);
    }

    /** The pid of the in-JVM process this thread belongs to. */
    public static int myPid() { return process()[0]; }

    /**
     * {pid, uid} of the in-JVM process this thread, or the thread that started it, was made part
     * of; null if none was. Process.myPid/myUid answer it, and so the calling identity of a binder
     * called directly from a thread the app started.
     */
    public static int[] runningAs() { return PROCESS.get(); }

    private static int[] process() {
        int[] p = PROCESS.get();
        return p != null ? p : JVM;
    }

    /** A binder as one process holds it: each call carries that process's identity. */
    private static final class Caller implements IBinder {
        private final IBinder target;
        private final int[] identity;

        Caller(IBinder target, int[] identity) {
            this.target = target;
            this.identity = identity;
        }

        @Override public boolean transact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            IntUnaryOperator resolver = sUidResolver;
            int uid = resolver != null ? resolver.applyAsInt(identity[0]) : identity[1];
            Object previous = Identity.set(identity[0], uid);
            try {
                return target.transact(code, data, reply, flags);
            } finally {
                Identity.restore(previous);
            }
        }

        @Override public String getInterfaceDescriptor() throws RemoteException { return target.getInterfaceDescriptor(); }
        @Override public boolean pingBinder() { return target.pingBinder(); }
        @Override public boolean isBinderAlive() { return target.isBinderAlive(); }
        @Override public IInterface queryLocalInterface(String descriptor) { return null; }
        @Override public void dump(FileDescriptor fd, String[] args) throws RemoteException { target.dump(fd, args); }
        @Override public void dumpAsync(FileDescriptor fd, String[] args) throws RemoteException { target.dumpAsync(fd, args); }
        @Override public void shellCommand(FileDescriptor in, FileDescriptor out, FileDescriptor err, String[] args,
                ShellCallback callback, ResultReceiver resultReceiver) throws RemoteException {
            target.shellCommand(in, out, err, args, callback, resultReceiver);
        }
        @Override public void linkToDeath(DeathRecipient recipient, int flags) throws RemoteException {
            target.linkToDeath(recipient, flags);
        }
        @Override public boolean unlinkToDeath(DeathRecipient recipient, int flags) {
            return target.unlinkToDeath(recipient, flags);
        }
    }

    /** Sets the calling identity the way the Android host in use (Robolectric) keeps it. */
    private static final class Identity {
        static Object set(int pid, int uid) {
            return org.robolectric.shadows.ShadowBinder.setCallingIdentityForCurrentThread(
                    org.robolectric.shadows.ShadowBinder.CallingIdentity.newBuilder()
                            .setPid(pid).setUid(uid).setUserHandle(UserHandle.getUserHandleForUid(uid)).build());
        }

        static void restore(Object previous) {
            org.robolectric.shadows.ShadowBinder.setCallingIdentityForCurrentThread(
                    (org.robolectric.shadows.ShadowBinder.CallingIdentity) previous);
        }
    }
}
