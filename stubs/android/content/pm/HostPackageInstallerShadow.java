package android.content.pm;

import android.content.IntentSender;
import android.os.Handler;

import com.calvebex.loader.PackageInstallerBackend;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPackageInstaller;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the host framework's PackageInstaller, which hands an app's install sessions and
 * uninstalls to the runtime's PackageInstallerBackend: each session is a backend session, its
 * writes are staged there, and its commit installs through the install helper and reports to the
 * status receiver. Session callbacks are registered there too. Install it with
 * {@code @Config(shadows = {HostPackageInstallerShadow.class, HostPackageInstallerShadow.Session.class})}.
 */
@Implements(PackageInstaller.class)
public class HostPackageInstallerShadow extends ShadowPackageInstaller {
    private static final Map<Integer, PackageInstallerBackend.SessionState> SESSIONS = new ConcurrentHashMap<>();

    @Implementation
    @Override
    protected int createSession(PackageInstaller.SessionParams params) throws IOException {
        int id = super.createSession(params);
        SESSIONS.put(id, PackageInstallerBackend.create(params.appPackageName, params.sizeBytes,
                params.appLabel != null ? params.appLabel.toString() : null));
        return id;
    }

    @Implementation
    @Override
    protected void registerSessionCallback(PackageInstaller.SessionCallback callback, Handler handler) {
        super.registerSessionCallback(callback, handler);
        PackageInstallerBackend.registerCallback(callback);
    }

    @Implementation
    @Override
    protected void unregisterSessionCallback(PackageInstaller.SessionCallback callback) {
        super.unregisterSessionCallback(callback);
        PackageInstallerBackend.unregisterCallback(callback);
    }

    @Implementation
    @Override
    protected void uninstall(String packageName, IntentSender statusReceiver) {
        PackageInstallerBackend.uninstall(packageName, PackageManager.VERSION_CODE_HIGHEST, statusReceiver);
    }

    @Implementation
    @Override
    protected void uninstall(VersionedPackage pkg, IntentSender statusReceiver) {
        PackageInstallerBackend.uninstall(pkg.getPackageName(), pkg.getLongVersionCode(), statusReceiver);
    }

    /** An open session: its writes and commit go to the backend session of the same id. */
    @Implements(PackageInstaller.Session.class)
    public static class Session extends ShadowPackageInstaller.ShadowSession {

        private PackageInstallerBackend.SessionState state() {
            try {
                java.lang.reflect.Field f = ShadowPackageInstaller.ShadowSession.class.getDeclaredField("sessionId");
                f.setAccessible(true);
                return SESSIONS.get(f.getInt(this));
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }

        @Implementation
        @Override
        protected OutputStream openWrite(String name, long offsetBytes, long lengthBytes) throws IOException {
            return state().openWrite(name, offsetBytes, lengthBytes);
        }

        @Implementation
        @Override
        protected void commit(IntentSender statusReceiver) {
            state().commit(statusReceiver);
        }

        @Implementation
        @Override
        protected void abandon() {
            state().abandon();
            super.abandon();
        }

        @Implementation
        @Override
        protected void close() {}
    }
}
