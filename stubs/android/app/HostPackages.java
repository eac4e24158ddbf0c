/*
 * Registers a parsed manifest's package with Robolectric's ShadowPackageManager and returns a
 * context over it. install fills one PackageInfo and ApplicationInfo (version, SDK levels, data
 * folders, signing certificates from ApkVerification) and installs it. It then builds the
 * package's own app context and resolves the manifest's theme, label and meta-data references
 * through that context's Resources using ref and bundle. Every component built by component and
 * activity shares that one ApplicationInfo. The resolved values are copied onto the context's live
 * ApplicationInfo before the intent filters are added. ref gives 0 for an empty or unresolvable
 * reference, and bundle stores a value that fails to parse as its declared type as a string.
 */
package android.app;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ComponentInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.pm.ServiceInfo;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.PatternMatcher;

import com.calvebex.loader.ApkVerification;
import com.calvebex.loader.Manifest;
import com.calvebex.loader.SharedStorage;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

import java.io.File;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the framework's package install and its app contexts: the package manager learns
 * a package as its parsed manifest declares it (the application, its components with their
 * intent filters, exported flags and meta-data) and its APK's signing certificate, and the context made for the package reads its
 * resources from its APK.
 */
public final class HostPackages {
    private HostPackages() {}

    /**
     * Installs the package {@code m} declares, with {@code apk} as its code and resources, and
     * returns a context of the package (its own name, ApplicationInfo and resources).
     */
    public static Context install(Manifest m, String apk) throws PackageManager.NameNotFoundException {
        Context host = RuntimeEnvironment.getApplication();
        ShadowPackageManager spm = shadowOf(host.getPackageManager());
        PackageInfo pi = new PackageInfo();
        pi.packageName = m.packageName;
        pi.versionName = m.versionName;
        pi.setLongVersionCode(m.versionCode);
        ApplicationInfo ai = new ApplicationInfo();
        pi.applicationInfo = ai;
        ai.packageName = m.packageName;
        ai.sourceDir = ai.publicSourceDir = new File(apk).getAbsolutePath();
        ai.targetSdkVersion = m.targetSdk;
        ai.minSdkVersion = m.minSdk;
        ai.processName = m.defaultProcessName();
        // Every package installed here gets this process's uid, whereas a device gives each
        // installed app its own uid unless it shares one.
        ai.uid = android.os.Process.myUid();
        ai.enabled = m.applicationEnabled;
        ai.flags |= ApplicationInfo.FLAG_HAS_CODE | ApplicationInfo.FLAG_INSTALLED;
        File root = new File(SharedStorage.androidRoot());
        // The data folders lie under the shared storage's Android root, not under the device's own
        // /data folder.
        ai.dataDir = ai.credentialProtectedDataDir = new File(root, "data/data/" + m.packageName).getPath();
        ai.deviceProtectedDataDir = new File(root, "data/user_de/0/" + m.packageName).getPath();
        new File(ai.dataDir).mkdirs();
        ai.className = ai.name = m.applicationClass;
        // The signing certificates the APK's signature verifies with; none when it is unsigned.
        ApkVerification.Result signed = ApkVerification.of(apk);
        if (!signed.signers.isEmpty()) {
            pi.signatures = signed.signers.stream().map(Signature::new).toArray(Signature[]::new);
            pi.signingInfo = new SigningInfo();
            shadowOf(pi.signingInfo).setSignatures(pi.signatures);
            if (signed.past != null)
                shadowOf(pi.signingInfo).setPastSigningCertificates(
                        signed.past.stream().map(Signature::new).toArray(Signature[]::new));
        }
        spm.installPackage(pi);
        // The app's own context over the package (as ActivityThread makes it): it and its
        // ContentResolver speak for the app's package, not the host's.
        Context ctx = ContextImpl.createAppContext(ActivityThread.currentActivityThread(),
                ((ContextImpl) host.createPackageContext(m.packageName,
                        Context.CONTEXT_INCLUDE_CODE | Context.CONTEXT_IGNORE_SECURITY)).mPackageInfo);
        // The references in the manifest resolve through the package's own resources.
        Resources res = ctx.getResources();
        ai.theme = ref(res, m.packageName, m.applicationTheme, "style");
        ai.labelRes = ref(res, m.packageName, m.applicationLabel, "string");
        if (ai.labelRes == 0) ai.nonLocalizedLabel = m.applicationLabel;
        ai.metaData = bundle(res, m.packageName, m.applicationMetaData, m.applicationMetaDataTypes);
        for (Manifest.ActivityEntry a : m.activities.values()) spm.addOrUpdateActivity(activity(res, ai, m, a));
        for (Manifest.ActivityEntry r : m.receivers.values()) spm.addOrUpdateReceiver(activity(res, ai, m, r));
        for (Manifest.ServiceEntry s : m.services.values()) {
            ServiceInfo si = component(new ServiceInfo(), ai, m, s.name, s.enabled, s.exported);
            si.metaData = bundle(res, m.packageName, s.metaData, s.metaDataTypes);
            spm.addOrUpdateService(si);
        }
        for (Manifest.ProviderEntry p : m.providers) {
            ProviderInfo pr = component(new ProviderInfo(), ai, m, p.name, p.enabled, p.exported);
            pr.authority = p.authorities;
            pr.readPermission = p.readPermission;
            pr.writePermission = p.writePermission;
            pr.grantUriPermissions = p.grantUriPermissions;
            pr.multiprocess = p.multiprocess;
            pr.initOrder = p.initOrder;
            pr.metaData = bundle(res, m.packageName, p.metaData, p.metaDataTypes);
            spm.addOrUpdateProvider(pr);
        }
        ApplicationInfo live = ctx.getApplicationInfo();
        live.theme = ai.theme;
        live.labelRes = ai.labelRes;
        live.nonLocalizedLabel = ai.nonLocalizedLabel;
        live.metaData = ai.metaData;
        for (Manifest.ActivityEntry a : m.activities.values())
            for (Manifest.IntentFilterEntry f : a.filters)
                spm.addIntentFilterForActivity(new ComponentName(m.packageName, a.name), filter(f));
        for (Manifest.ActivityEntry r : m.receivers.values())
            for (Manifest.IntentFilterEntry f : r.filters)
                spm.addIntentFilterForReceiver(new ComponentName(m.packageName, r.name), filter(f));
        for (Manifest.ServiceEntry s : m.services.values())
            for (Manifest.IntentFilterEntry f : s.filters)
                spm.addIntentFilterForService(new ComponentName(m.packageName, s.name), filter(f));
        return ctx;
    }

    private static ActivityInfo activity(Resources res, ApplicationInfo ai, Manifest m, Manifest.ActivityEntry a) {
        ActivityInfo info = component(new ActivityInfo(), ai, m, a.name, a.enabled, a.exported);
        info.theme = ref(res, m.packageName, a.themeRaw, "style");
        info.labelRes = ref(res, m.packageName, a.labelRaw, "string");
        if (info.labelRes == 0) info.nonLocalizedLabel = a.labelRaw;
        info.configChanges = a.configChanges;
        info.screenOrientation = a.screenOrientation;
        info.launchMode = a.launchMode;
        info.documentLaunchMode = a.documentLaunchMode;
        info.softInputMode = a.softInputMode;
        info.uiOptions = a.uiOptions;
        info.permission = a.permission;
        info.taskAffinity = a.taskAffinity;
        info.targetActivity = a.targetActivity;
        info.parentActivityName = a.parentActivityName;
        info.directBootAware = a.directBootAware;
        info.metaData = bundle(res, m.packageName, a.metaData, a.metaDataTypes);
        return info;
    }

    private static <T extends ComponentInfo> T component(T c, ApplicationInfo ai, Manifest m, String name,
            boolean enabled, boolean exported) {
        c.name = name;
        c.packageName = m.packageName;
        c.applicationInfo = ai;
        c.enabled = enabled;
        c.exported = exported;
        c.processName = m.processNameOf(name);
        return c;
    }

    private static IntentFilter filter(Manifest.IntentFilterEntry f) {
        IntentFilter out = new IntentFilter();
        f.actions.forEach(out::addAction);
        f.categories.forEach(out::addCategory);
        f.schemes.forEach(out::addDataScheme);
        for (int i = 0; i < f.hosts.size(); i++)
            out.addDataAuthority(f.hosts.get(i), i < f.ports.size() ? f.ports.get(i) : null);
        for (Manifest.DataPattern p : f.paths) out.addDataPath(p.value, p.type);
        for (Manifest.DataPattern p : f.ssps) out.addDataSchemeSpecificPart(p.value, p.type);
        for (String t : f.mimeTypes) {
            try {
                out.addDataType(t);
            } catch (IntentFilter.MalformedMimeTypeException e) {
                // A type the framework refuses is left out, as the platform's parser does.
            }
        }
        out.setPriority(f.priority);
        out.setAutoVerify(f.autoVerify);
        return out;
    }

    /** A resource reference ({@code @0x7f..}, {@code @[pkg:]type/name}, or a bare name of {@code type}) → id; 0 if none. */
    static int ref(Resources res, String pkg, String raw, String type) {
        if (raw == null || raw.isEmpty()) return 0;
        String r = raw.startsWith("@") ? raw.substring(1) : raw;
        if (r.startsWith("0x")) {
            try {
                return (int) Long.parseLong(r.substring(2), 16);
            } catch (NumberFormatException e) {
                return 0;
            }
        }
        if (!raw.startsWith("@") && !"style".equals(type)) return 0;
        if (r.startsWith("+")) r = r.substring(1);
        int colon = r.indexOf(':');
        String p = colon > 0 ? r.substring(0, colon) : pkg;
        r = colon > 0 ? r.substring(colon + 1) : r;
        int slash = r.indexOf('/');
        return res.getIdentifier(slash > 0 ? r.substring(slash + 1) : r, slash > 0 ? r.substring(0, slash) : type, p);
    }

    /** Meta-data as the package manager hands it out: typed values, resources as their ids. */
    static Bundle bundle(Resources res, String pkg, Map<String, String> values, Map<String, String> types) {
        if (values == null || values.isEmpty()) return null;
        Bundle b = new Bundle();
        for (Map.Entry<String, String> e : values.entrySet()) {
            String k = e.getKey(), v = e.getValue(), t = types != null ? types.get(k) : null;
            try {
                if (v.startsWith("@")) b.putInt(k, ref(res, pkg, v, null));
                else if ("boolean".equals(t)) b.putBoolean(k, Boolean.parseBoolean(v));
                else if ("float".equals(t)) b.putFloat(k, Float.parseFloat(v));
                else if ("int".equals(t) && v.startsWith("#")) b.putInt(k, (int) Long.parseLong(v.substring(1), 16));
                else if ("int".equals(t)) b.putInt(k, v.startsWith("0x") ? (int) Long.parseLong(v.substring(2), 16) : Integer.parseInt(v));
                else b.putString(k, v);
            } catch (NumberFormatException ex) {
                b.putString(k, v);
            }
        }
        return b;
    }
}
