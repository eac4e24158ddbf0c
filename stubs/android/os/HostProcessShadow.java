package android.os;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowProcess;

/**
 * Stand-in for the host's Process.myPid/myUid: each thread answers the pid and uid of the in-JVM
 * app process it belongs to ({@link MacApkBinderTransport#runAs}, passed on to the threads it
 * starts), so a binder called directly from a thread the app started sees the app as its caller.
 * A thread of no app process answers as Robolectric's.
 */
@Implements(Process.class)
public class HostProcessShadow extends ShadowProcess {
    @Implementation
    protected static int myPid() {
        int[] p = MacApkBinderTransport.runningAs();
        return p != null ? p[0] : ShadowProcess.myPid();
    }

    @Implementation
    protected static int myUid() {
        int[] p = MacApkBinderTransport.runningAs();
        return p != null ? p[1] : ShadowProcess.myUid();
    }
}
