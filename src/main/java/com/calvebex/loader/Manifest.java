/*
 * Parses an APK's AndroidManifest.xml into a Manifest object holding package identity, version,
 * sdk levels, the launcher activity and the declared components and permissions. parse() first
 * tries the binary manifest inside the apk (or inside the base member of a split bundle, found by
 * bundleBaseEntry), falls back to a text manifest file, and merges components from installed
 * feature splits. It then walks the <application> and <manifest> children into the nested entry
 * classes and picks the launchable activity. Resource references are resolved through
 * resources.arsc via resolveStringRef and resolveFileRef; resourceApk supplies the apk that holds
 * that table, extracting a bundle's base member to a temp file. Two static caches keyed by path
 * (RESOURCE_APKS, STRING_TABLES) are shared across calls, and environment switches read at class
 * load change the exported, sdk and split defaults.
 */
package com.calvebex.loader;

import android.app.Application;
import android.content.pm.PathPermission;
import android.content.res.Resources;
import android.os.PatternMatcher;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Static analysis of an APK's AndroidManifest.xml: package identity, sdk
 * levels, the launchable activity and the declared components.
 */
public final class Manifest {

    /**
     * Log tag passed to every NativeLog call in this class.
     */
    private static final String TAG = "Mac.apk.Manifest";
    /**
     * attrRawOrNull uses this constant while the other lookups spell the same URI out literally,
     * as pkgBase in parse does, so all copies must stay identical for attribute lookups to agree.
     */
    private static final String ANDROID_NS =
            "http://schemas.android.com/apk/res/android";

    /**
     * Returns the raw XML attribute value for the given attribute in the
     * android namespace, or {@code null} if the attribute is absent. Unlike
     * {@link Element#getAttributeNS}, this method does NOT return an empty
     * string for missing attributes, which allows callers to distinguish
     * {@code android:permission=""} from an absent {@code android:permission}.
     */
    private static String attrRawOrNull(Element el, String attrName) {
        if (el == null) return null;
        if (!el.hasAttributeNS(ANDROID_NS, attrName)) return null;
        return el.getAttributeNS(ANDROID_NS, attrName);
    }

    /**
     * {@code CALVEBEX_TARGETSDK_ZERO} (default on): sdk levels are read from the
     * direct {@code <uses-sdk>} child of {@code <manifest>}. minSdk defaults to 1
     * and an absent targetSdkVersion falls back to minSdk; with no
     * {@code <uses-sdk>} at all targetSdk stays 0. Set to 0 for the older
     * lookup, which never leaves targetSdk at 0.
     */
    public static final boolean TARGETSDK_ZERO = !"0".equals(System.getenv(
            "CALVEBEX_TARGETSDK_ZERO"));

    // An activity, alias, receiver or service without android:exported is
    // exported exactly when it declares an intent-filter. Default on.
    static final boolean EXPORTED_DEFAULT = !"0".equals(System.getenv(
            "CALVEBEX_MANIFEST_EXPORTED_DEFAULT"));

    // A <provider> without android:exported is exported when targetSdk is
    // below 17. Default on.
    static final boolean PROVIDER_EXPORTED_LEGACY = !"0".equals(System.getenv(
            "CALVEBEX_MANIFEST_PROVIDER_EXPORTED_LEGACY"));

    // Components declared in installed feature splits are merged into the
    // base <application> at parse time. Default on.
    static final boolean FEATURE_SPLITS = !"0".equals(System.getenv(
            "CALVEBEX_MANIFEST_FEATURE_SPLITS"));

    // The component tags merged from a feature split into the base manifest.
    private static final Set<String> SPLIT_COMPONENT_TAGS = new HashSet<>(Arrays.asList(
                    "activity", "activity-alias", "receiver", "service", "provider"));
    /**
     * Package-visible defaults that mirror the values parse assigns when <uses-sdk> leaves a level
     * unset: minSdk 1, and targetSdk 0 under TARGETSDK_ZERO.
     */
    static final int DEFAULT_MIN_SDK_VERSION = 1;
    static final int DEFAULT_TARGET_SDK_VERSION = 0;

    /**
     * Never empty after parse: an absent or empty package attribute becomes com.calvebex.unknown.
     */
    public final String packageName;
    /** android:sharedUserId from {@code <manifest>}, or an implied value for
     *  known Google packages. Null when there is none. */
    public String sharedUserId;
    /**
     * Fully-qualified activity name or null; for an activity-alias this holds the alias's
     * targetActivity, not the alias name, and CALVEBEX_LAUNCH_ACTIVITY can fill it when no
     * launcher filter matched.
     */
    public final String launchableActivity;
    /** Category of the launchable intent-filter. Normally
     *  {@code CATEGORY_LAUNCHER}; {@code CATEGORY_LEANBACK_LAUNCHER} for
     *  apks that ship only that category. Defaults to the regular LAUNCHER
     *  category. */
    public String launchableCategory = CAT_LAUNCHER;
    /** The application's android:appComponentFactory class, if declared. */
    public final String appComponentFactory;
    /**
     * Can be 0 only under TARGETSDK_ZERO when the manifest has no <uses-sdk>; any value below 17
     * also makes providers without android:exported exported when PROVIDER_EXPORTED_LEGACY is on.
     */
    public final int targetSdk;
    /** The <provider> declarations. Empty when none declared. */
    public final List<ProviderEntry> providers;
    /** The <service> declarations, keyed by fully-qualified service class name. */
    public final Map<String, ServiceEntry> services;
    /**
     * Only declarations whose minSdkVersion..maxSdkVersion window contains the running device's
     * SDK_INT, at most one per permission name, in manifest order.
     */
    public final List<UsesPermissionEntry> usesPermissions;
    /**
     * <permission> declarations not retired by a maxSdkVersion below the device SDK, with
     * protectionLevel already converted to a bit mask by parseProtectionLevel.
     */
    public final List<PermissionEntry> permissions;
    /**
     * <permission-group> declarations with a non-empty name, in manifest order.
     */
    public final List<PermissionGroupEntry> permissionGroups;
    /**
     * <uses-feature> entries; an entry with a null name carries a glEsVersion value instead of a
     * feature name.
     */
    public final List<FeatureEntry> reqFeatures;
    /** &lt;queries&gt;/&lt;package&gt; names. */
    public final List<String> queriesPackages;

    /**
     * One <provider>; parse builds it with authorities already passed through resolveStringRef,
     * while the shorter constructors fill enabled=true and null or false for the permission, flag
     * and pattern fields.
     */
    public static final class ProviderEntry {
        public final String name;
        public final String authorities;
        public final int initOrder;
        public final boolean enabled;
        public final boolean exported;
        public final boolean grantUriPermissions;
        public final String readPermission;
        public final String writePermission;
        public final boolean forceUriPermissions;
        public final boolean multiprocess;
        public final boolean syncable;
        public final int flags;
        /**
         * Null rather than an empty array when the provider has no usable <grant-uri-permission>;
         * pathPermissions follows the same rule for <path-permission>.
         */
        public final PatternMatcher[] uriPermissionPatterns;
        public final PathPermission[] pathPermissions;
        /**
         * Meta-data name mapped to android:value, or to android:resource when value is empty;
         * metaDataTypes holds the matching kind from the calvebex axml-type namespace only for
         * keys that declared one.
         */
        public final Map<String, String> metaData;
        public final Map<String, String> metaDataTypes;
        /**
         * Cache for resolvedAuthorities(Resources); volatile so a value stored by one thread is
         * visible to others, though two concurrent first calls may each resolve.
         */
        private volatile String resolvedAuthorities;

        /**
         * Delegates with a null metaDataTypes map, which the full constructor replaces with an
         * empty map.
         */
        public ProviderEntry(String name, String authorities, int initOrder,
                boolean exported, boolean grantUriPermissions,
                Map<String, String> metaData) {
            this(name, authorities, initOrder, exported, grantUriPermissions, metaData, null);
        }

        /**
         * Provider defaults used here: enabled, no read or write permission, no multiprocess or
         * syncable, flags 0 and no patterns.
         */
        public ProviderEntry(String name, String authorities, int initOrder,
                boolean exported, boolean grantUriPermissions,
                Map<String, String> metaData, Map<String, String> metaDataTypes) {
            this(name, authorities, initOrder, true, exported, grantUriPermissions,
                    metaData, metaDataTypes, null, null, false, false, false, 0, null, null);
        }

        /**
         * Null metadata maps become empty maps; the pattern and permission arrays are stored as
         * given, so a null array stays null.
         */
        public ProviderEntry(String name, String authorities, int initOrder,
                boolean enabled, boolean exported, boolean grantUriPermissions,
                Map<String, String> metaData, Map<String, String> metaDataTypes,
                String readPermission, String writePermission,
                boolean forceUriPermissions, boolean multiprocess, boolean syncable,
                int flags, PatternMatcher[] uriPermissionPatterns,
                PathPermission[] pathPermissions) {
            this.name = name;
            this.authorities = authorities;
            this.initOrder = initOrder;
            this.enabled = enabled;
            this.exported = exported;
            this.grantUriPermissions = grantUriPermissions;
            this.metaData = metaData != null ? metaData : Collections.emptyMap();
            this.metaDataTypes = metaDataTypes != null ? metaDataTypes : Collections.emptyMap();
            this.readPermission = readPermission;
            this.writePermission = writePermission;
            this.forceUriPermissions = forceUriPermissions;
            this.multiprocess = multiprocess;
            this.syncable = syncable;
            this.flags = flags;
            this.uriPermissionPatterns = uriPermissionPatterns;
            this.pathPermissions = pathPermissions;
        }

        /** android:authorities with an {@code @}-reference resolved through
         *  {@code resources} (or the current Application's); the resolved value
         *  is cached. An unresolvable reference comes back unchanged. */
        public String resolvedAuthorities(Resources resources) {
            // A cached value is returned first, so a later call with different Resources still
            // gets the first stored result.
            String cached = this.resolvedAuthorities;
            if (cached != null) return cached;
            String raw = this.authorities;
            // Only values starting with '@' need resolving; null and plain authority lists come
            // back as they are and are not cached.
            if (raw == null || !raw.startsWith("@")) return raw;
            // Without Resources the current Application's are used; when neither exists the raw
            // value is returned and nothing is cached, so a later call can still resolve it.
            if (resources == null) {
                Application app = android.app.ActivityThread.currentApplication();
                resources = app != null ? app.getResources() : null;
                if (resources == null) return raw;
            }
            String resolved = raw;
            try {
                // When the returned id is 0 no lookup is made, resolved stays equal to raw, and
                // that raw value is still cached below.
                int id = CalveBexPackageManager.resolveResRef(raw, "string");
                if (id != 0) {
                    String value = resources.getString(id);
                    // An empty resource string does not replace the reference; raw is kept
                    // instead.
                    if (value != null && !value.isEmpty()) resolved = value;
                }
            } catch (Throwable t) {
                // A failed lookup is logged and returns raw without caching, so the next call
                // tries again.
                NativeLog.w(TAG, "provider " + name + ": android:authorities " + raw
                        + " did not resolve: " + t);
                return raw;
            }
            this.resolvedAuthorities = resolved;
            return resolved;
        }

        /**
         * Copy with only exported replaced; parse uses it to overwrite list slots for
         * PROVIDER_EXPORTED_LEGACY. The copy starts with an empty authorities cache.
         */
        ProviderEntry withExported(boolean exported) {
            return new ProviderEntry(name, authorities, initOrder, enabled, exported,
                    grantUriPermissions, metaData, metaDataTypes, readPermission,
                    writePermission, forceUriPermissions, multiprocess, syncable, flags,
                    uriPermissionPatterns, pathPermissions);
        }
    }

    /**
     * One <service>, keyed in Manifest.services by its fully-qualified name; exported already
     * reflects EXPORTED_DEFAULT when the attribute was absent.
     */
    public static final class ServiceEntry {
        public final String name;
        public final boolean enabled, exported;
        public final Map<String, String> metaData;  // value, or resource
        public final Map<String, String> metaDataTypes; // value types from the http://calvebex/axml-type namespace
        /** intent-filters of the <service>. Without an explicit exported
         *  attribute, a service carrying an intent-filter is exported. */
        public final java.util.List<IntentFilterEntry> filters;
        /**
         * Delegates with no metadata types and no filters; the full constructor substitutes empty
         * collections for both.
         */
        public ServiceEntry(String name, boolean enabled, boolean exported,
                Map<String, String> metaData) {
            this(name, enabled, exported, metaData, null, null);
        }
        public ServiceEntry(String name, boolean enabled, boolean exported,
                Map<String, String> metaData, Map<String, String> metaDataTypes) {
            this(name, enabled, exported, metaData, metaDataTypes, null);
        }
        public ServiceEntry(String name, boolean enabled, boolean exported,
                Map<String, String> metaData, Map<String, String> metaDataTypes,
                java.util.List<IntentFilterEntry> filters) {
            this.name = name;
            this.enabled = enabled;
            this.exported = exported;
            this.metaData = metaData != null ? metaData : Collections.emptyMap();
            this.metaDataTypes = metaDataTypes != null ? metaDataTypes : Collections.emptyMap();
            this.filters = filters != null ? filters : Collections.emptyList();
        }
    }

    /**
     * minSdkVersion and maxSdkVersion hold Integer.MIN_VALUE and Integer.MAX_VALUE when the
     * manifest left them unset, so the range check in parse always passes for an unbounded
     * declaration.
     */
    public static final class UsesPermissionEntry {
        public final String name;
        public final int minSdkVersion;
        public final int maxSdkVersion;
        public final int usesPermissionFlags;
        public UsesPermissionEntry(String name, int minSdkVersion,
                int maxSdkVersion, int usesPermissionFlags) {
            this.name = name;
            this.minSdkVersion = minSdkVersion;
            this.maxSdkVersion = maxSdkVersion;
            this.usesPermissionFlags = usesPermissionFlags;
        }
    }

    /**
     * group is null when permissionGroup is absent or empty; protectionLevel comes from
     * parseProtectionLevel, and flags from permissionFlags, 0 when absent.
     */
    public static final class PermissionEntry {
        public final String name;
        public final String group;
        public final int protectionLevel;
        public final int flags;
        public PermissionEntry(String name, String group,
                int protectionLevel, int flags) {
            this.name = name;
            this.group = group;
            this.protectionLevel = protectionLevel;
            this.flags = flags;
        }
    }

    /**
     * priority and flags default to 0 when absent or unparsable.
     */
    public static final class PermissionGroupEntry {
        public final String name;
        public final int priority;
        public final int flags;
        public PermissionGroupEntry(String name, int priority, int flags) {
            this.name = name;
            this.priority = priority;
            this.flags = flags;
        }
    }

    /**
     * name is null for a glEsVersion-only <uses-feature>; reqGlEsVersion is read only in that case
     * and stays 0 otherwise; required is false only for an explicit "false", in any case.
     */
    public static final class FeatureEntry {
        public final String name;
        public final int version;
        public final int reqGlEsVersion;
        public final boolean required;
        public FeatureEntry(String name, int version, int reqGlEsVersion,
                boolean required) {
            this.name = name;
            this.version = version;
            this.reqGlEsVersion = reqGlEsVersion;
            this.required = required;
        }
    }

    /** one &lt;queries&gt;/&lt;intent&gt; declaration. Mirrors
     *  android.content.Intent fields. */
    public static final class QueriesIntent {
        public final String action;       // e.g. VIEW, SEND, DIAL, SEARCH
        public final java.util.List<String> categories;
        public final String scheme;       // e.g. http, https, content, tel
        public final String host;         // e.g. "*" wildcard
        public final String type;         // e.g. "text/*", "image/*"
        /**
         * Created by parseQueriesIntent here, which fills each field from at most one declared
         * value and may rewrite scheme, host and type.
         */
        QueriesIntent(String action, java.util.List<String> categories,
                String scheme, String host, String type) {
            this.action = action;
            this.categories = categories;
            this.scheme = scheme;
            this.host = host;
            this.type = type;
        }
    }

    /**
     * Non-final like the other fields assigned after the constructor call in parse; empty until
     * parse sets it.
     */
    public List<QueriesIntent> queriesIntents = Collections.emptyList();
    /** &lt;permission-tree&gt; names declared by this app. */
    public List<String> permissionTrees = Collections.emptyList();
    /** &lt;queries&gt;/&lt;provider android:authorities=.../&gt; authorities
     *  declared by this application. */
    public Set<String> queriesProviders = Collections.emptySet();

    /**
     * Parsed <intent-filter>; every list is non-null after construction and ports always has
     * exactly as many entries as hosts.
     */
    public static final class IntentFilterEntry {
        public final List<String> actions;
        public final List<String> categories;
        public final List<String> schemes;
        public final List<String> mimeTypes;
        public final List<String> hosts;
        /** One port per host, null where the host declared none. */
        public final List<String> ports;
        /**
         * DataPattern values from path, pathPrefix, pathPattern, pathAdvancedPattern and
         * pathSuffix, each tagged with its PatternMatcher type; ssps holds the same for the ssp
         * attributes.
         */
        public final List<DataPattern> paths;
        public final List<DataPattern> ssps;
        /**
         * android:priority of the filter, 0 when absent or unparsable.
         */
        public final int priority;
        public final boolean autoVerify;

        public IntentFilterEntry(List<String> actions, List<String> categories,
                List<String> schemes, List<String> mimeTypes) {
            this(actions, categories, schemes, mimeTypes, 0);
        }

        public IntentFilterEntry(List<String> actions, List<String> categories,
                List<String> schemes, List<String> mimeTypes, int priority) {
            this(actions, categories, schemes, mimeTypes, priority, null, null, null, null, false);
        }

        public IntentFilterEntry(List<String> actions, List<String> categories,
                List<String> schemes, List<String> mimeTypes, int priority,
                List<String> hosts, boolean autoVerify) {
            this(actions, categories, schemes, mimeTypes, priority, hosts, null, null, null, autoVerify);
        }

        public IntentFilterEntry(List<String> actions, List<String> categories,
                List<String> schemes, List<String> mimeTypes, int priority,
                List<String> hosts, List<String> ports, List<DataPattern> paths,
                List<DataPattern> ssps, boolean autoVerify) {
            this.actions = actions != null ? actions : Collections.emptyList();
            this.categories = categories != null ? categories : Collections.emptyList();
            this.schemes = schemes != null ? schemes : Collections.emptyList();
            this.mimeTypes = mimeTypes != null ? mimeTypes : Collections.emptyList();
            this.priority = priority;
            this.hosts = hosts != null ? hosts : Collections.emptyList();
            // keep ports aligned with hosts, padding with null
            List<String> portList = ports;
            // Example: hosts [a, b] with ports [8080] gives [8080, null]; three ports for two
            // hosts keep the first two; null ports gives one null per host. An equal-sized list is
            // kept as passed.
            if (portList == null || portList.size() != this.hosts.size()) {
                List<String> padded = new ArrayList<>(this.hosts.size());
                for (int i = 0; i < this.hosts.size(); i++) {
                    padded.add(portList != null && i < portList.size() ? portList.get(i) : null);
                }
                portList = padded;
            }
            this.ports = portList;
            this.paths = paths != null ? paths : Collections.emptyList();
            this.ssps = ssps != null ? ssps : Collections.emptyList();
            this.autoVerify = autoVerify;
        }
    }

    /** A path or ssp value with its PatternMatcher type. */
    public static final class DataPattern {
        public final String value;
        public final int type;

        public DataPattern(String value, int type) {
            this.value = value;
            this.type = type;
        }

        @Override
        public String toString() {
            // Renders as the numeric PatternMatcher type, a colon, then the value.
            return type + ":" + value;
        }
    }

    // ===== <activity>/<activity-alias>/<receiver> identity =====
    /** A parsed &lt;activity&gt;, &lt;activity-alias&gt; or &lt;receiver&gt;:
     *  parentActivityName / targetActivity, launch attributes, meta-data and
     *  intent-filters. */
    public static final class ActivityEntry {
        /**
         * name, targetActivity and parentActivityName are package-qualified by qualify;
         * targetActivity is null for a plain activity or receiver.
         */
        public final String name, targetActivity, parentActivityName;
        public final String permission;        // android:permission
        public final String taskAffinity; public final String processName;
        /**
         * Raw attribute strings, trimmed, with an empty value turned into null; resource
         * references are not resolved here.
         */
        public final String themeRaw, labelRaw, iconRaw, logoRaw;
        /**
         * launchMode and documentLaunchMode default to 0, screenOrientation to -1 and the flag
         * fields to 0; see attrEnum and attrFlags for how names and numbers are read.
         */
        public final int launchMode, documentLaunchMode;
        public final int screenOrientation, configChanges;
        public final int softInputMode, uiOptions;
        public final boolean enabled, exported, directBootAware;
        /**
         * True only for <activity-alias>; parse passes false for both <activity> and <receiver>.
         */
        public final boolean isAlias;
        public final Map<String, String> metaData;
        public final Map<String, String> metaDataTypes;
        public final java.util.List<IntentFilterEntry> filters;
        public ActivityEntry(String name, String target, String parent,
                String permission, String taskAffinity, String processName,
                String themeRaw, String labelRaw, String iconRaw, String logoRaw,
                int launchMode, int documentLaunchMode,
                int screenOrientation, int configChanges,
                int softInputMode, int uiOptions, boolean enabled, boolean exported,
                boolean directBootAware, boolean isAlias, Map<String, String> metaData,
                Map<String, String> metaDataTypes,
                java.util.List<IntentFilterEntry> filters) {
            this.name = name; this.isAlias = isAlias;
            this.targetActivity = target;
            this.parentActivityName = parent;
            this.permission = permission;
            this.taskAffinity = taskAffinity;
            this.processName = processName;
            this.themeRaw = themeRaw; this.labelRaw = labelRaw;
            this.iconRaw = iconRaw; this.logoRaw = logoRaw;
            this.launchMode = launchMode;
            this.documentLaunchMode = documentLaunchMode;
            this.screenOrientation = screenOrientation;
            this.configChanges = configChanges;
            this.softInputMode = softInputMode;
            this.uiOptions = uiOptions;
            this.enabled = enabled; this.exported = exported;
            this.directBootAware = directBootAware;
            this.metaData = metaData != null ? metaData : Collections.emptyMap();
            this.metaDataTypes = metaDataTypes != null
                    ? metaDataTypes : Collections.emptyMap();
            this.filters = filters != null ? filters : Collections.emptyList();
        }
    }
    /** &lt;activity&gt; and &lt;activity-alias&gt; declarations, keyed by
     *  fully-qualified name. */
    public final Map<String, ActivityEntry> activities;
    /** &lt;receiver&gt; declarations — statically-registered broadcast receivers. */
    public final Map<String, ActivityEntry> receivers;
    /** declared android:process keyed by fully-qualified component name. */
    public final Map<String, String> componentProcesses;
    /** application-level android:process. Null means default process. */
    public String applicationProcess;
    /** Resolve an android:process value. A leading ':' expands to
     *  packageName+':'+name, exactly like the Android manifest; other names
     *  pass through unchanged. */
    public String resolveProcessName(String raw) {
        // Empty and null both mean no declared process, so callers fall back to the default.
        // Example: ":remote" with package com.x gives com.x:remote, while "com.y.worker" is kept.
        if (raw == null || raw.isEmpty()) return null;
        return raw.charAt(0) == ':' ? packageName + raw : raw;
    }

    /** Effective application default process. */
    public String defaultProcessName() {
        // Without an application-level android:process the package name is the process, e.g.
        // com.x.
        String resolved = resolveProcessName(applicationProcess);
        return resolved != null ? resolved : packageName;
    }

    /** Effective process for an exact component name. Metadata for an
     *  activity-alias is keyed by the alias name. */
    public String processNameOf(String componentName) {
        // An undeclared or null component falls through to defaultProcessName; a declared ":sync"
        // resolves to the package name followed by ":sync".
        String declared = componentName == null
                ? null : componentProcesses.get(componentName);
        String resolved = resolveProcessName(declared);
        return resolved != null ? resolved : defaultProcessName();
    }

    /** The default process plus every process named by a component's
     *  android:process. */
    public Set<String> processNames() {
        // LinkedHashSet keeps the default process first and collapses components sharing a
        // process, e.g. two components on ":bg" add one entry.
        Set<String> out = new LinkedHashSet<>();
        out.add(defaultProcessName());
        for (String raw : componentProcesses.values()) {
            String resolved = resolveProcessName(raw);
            if (resolved != null) out.add(resolved);
        }
        return out;
    }
    /**
     * Raw android:label of <application>, which may be a resource reference; null when empty or
     * absent.
     */
    public final String applicationLabel;
    /** Application icon resource attribute (&#64;drawable/...) or null. */
    public String applicationIconRaw;
    /** Raw android:requestLegacyExternalStorage / preserveLegacyExternalStorage
     *  of &lt;application&gt;, or null. */
    public String requestLegacyExternalStorageRaw;
    public String preserveLegacyExternalStorageRaw;
    /** android:resizeableActivity from &lt;application&gt;, or null. */
    public final Boolean resizeableActivity;
    /** android:maxAspectRatio. */
    public final Float maxAspectRatio;
    /** android:enabled for &lt;application&gt;. */
    public final boolean applicationEnabled;
    /** Plugin's declared &lt;application&gt; theme as an unqualified style name
     *  (e.g. "Theme.GoogleSansJS"), or null. */
    public final String applicationTheme;

    /** android:name of the &lt;application&gt; element — the Application
     *  subclass the launcher should instantiate. May be null if not declared. */
    public final String applicationClass;
    /** android:minSdkVersion from &lt;uses-sdk&gt;. */
    public final int minSdk;
    /** android:versionCode from &lt;manifest android:versionCode="..."&gt;, or 0. */
    public final int versionCode;
    /** Cleaned android:versionName from the manifest (alphanumeric + . _ -). */
    public final String versionName;
    /** Raw android:versionName exactly as the manifest provided it. */
    public final String versionNameRaw;
    /** &lt;application&gt; &lt;meta-data&gt; entries (key → value), or empty. */
    public final Map<String, String> applicationMetaData;
    public final Map<String, String> applicationMetaDataTypes;

    /**
     * Private, so parse is the only place a Manifest is built. Null collections become empty ones,
     * except applicationMetaData, which parse always passes as a new map.
     */
    private Manifest(String pkg, String applicationClass,
                     String appComponentFactory,
                     String activity, int targetSdk, int minSdk,
                     int versionCode, Map<String, String> applicationMetaData,
                     String versionName, String versionNameRaw,
                     List<ProviderEntry> providers,
                     Map<String, ServiceEntry> services,
                     String applicationTheme, String applicationLabel,
                     Map<String, String> applicationMetaDataTypes,
                     List<UsesPermissionEntry> usesPermissions,
                     List<PermissionEntry> permissions,
                     List<PermissionGroupEntry> permissionGroups,
                     List<FeatureEntry> reqFeatures,
                     Map<String, ActivityEntry> activities,
                     Map<String, ActivityEntry> receivers,
                     Boolean resizeableActivity, Float maxAspectRatio,
                     boolean applicationEnabled,
                     Map<String, String> componentProcesses,
                     List<String> queriesPackages) {
        this.componentProcesses = componentProcesses != null
                ? componentProcesses : Collections.emptyMap();
        this.activities = activities != null ? activities : Collections.emptyMap();
        this.receivers = receivers != null ? receivers : Collections.emptyMap();
        this.usesPermissions = usesPermissions != null
                ? usesPermissions : Collections.emptyList();
        this.permissions = permissions != null
                ? permissions : Collections.emptyList();
        this.permissionGroups = permissionGroups != null
                ? permissionGroups : Collections.emptyList();
        this.reqFeatures = reqFeatures != null
                ? reqFeatures : Collections.emptyList();
        this.queriesPackages = queriesPackages != null
                ? queriesPackages : Collections.emptyList();
        this.packageName = pkg;
        this.applicationClass = applicationClass;
        this.appComponentFactory = appComponentFactory;
        // CALVEBEX_LAUNCH_ACTIVITY pins the launch activity when none was found;
        // it must be a declared <activity>.
        if (activity == null) {
            // Example with package com.x: ".Main" becomes com.x.Main, while a bare "Main" is used
            // as written and so matches only a key spelled that way.
            String pin = System.getenv("CALVEBEX_LAUNCH_ACTIVITY");
            if (pin != null && !pin.isEmpty()) {
                String full = pin.startsWith(".") ? pkg + pin : pin;
                // Keys of activities include aliases, so an alias name is accepted; a pin naming
                // no declared activity is ignored and launchableActivity stays null.
                if (this.activities.containsKey(full)) activity = full;
            }
        }
        this.launchableActivity = activity;
        this.targetSdk = targetSdk;
        this.minSdk = minSdk;
        this.versionCode = versionCode;
        this.applicationMetaData = applicationMetaData;
        this.applicationMetaDataTypes = applicationMetaDataTypes != null
                ? applicationMetaDataTypes : Collections.emptyMap();
        this.versionName = versionName != null ? versionName : "";
        this.versionNameRaw = versionNameRaw != null ? versionNameRaw : "";
        this.providers = providers != null ? providers : Collections.emptyList();
        this.services = services != null ? services : Collections.emptyMap();
        this.applicationTheme = applicationTheme;
        this.applicationLabel = applicationLabel;
        this.resizeableActivity = resizeableActivity;
        this.maxAspectRatio = maxAspectRatio;
        this.applicationEnabled = applicationEnabled;
    }

    // SAX ErrorHandler for the text-manifest fallback: warnings are ignored,
    // errors and fatal errors are thrown instead of printed to stderr.
    private static final org.xml.sax.ErrorHandler THROW_DONT_PRINT = new org.xml.sax.ErrorHandler() {
        @Override public void warning(org.xml.sax.SAXParseException e) {}
        @Override public void error(org.xml.sax.SAXParseException e) throws org.xml.sax.SAXParseException { throw e; }
        @Override public void fatalError(org.xml.sax.SAXParseException e) throws org.xml.sax.SAXParseException { throw e; }
    };

    /** First up-to-{@code n} leading bytes of {@code f}; bytes past EOF stay zero. */
    private static byte[] leadingBytes(File f, int n) {
        // A single read may return fewer bytes than asked, so the loop keeps reading until n bytes
        // or end of file. An IOException keeps whatever was read so far.
        byte[] buf = new byte[n];
        // Null, missing or non-regular files give a buffer of zeros, which isBinaryContainer does
        // not match, so parse still hands the path to the XML parser.
        if (f == null || !f.isFile()) return buf;
        try (java.io.InputStream in = new java.io.FileInputStream(f)) {
            int got = 0;
            while (got < n) {
                int r = in.read(buf, got, n - got);
                if (r < 0) break;
                got += r;
            }
        } catch (IOException ignored) {}
        return buf;
    }

    /** true when {@code b} opens a binary container: a zip (PK\x03\x04,
     *  PK\x05\x06 or PK\x07\x08) or a binary XML chunk header (03 00 08 00).
     *  Neither can be a text AndroidManifest.xml. */
    private static boolean isBinaryContainer(byte[] b) {
        // Fewer than four bytes cannot hold any of the signatures.
        if (b == null || b.length < 4) return false;
        if (b[0] == 'P' && b[1] == 'K'
                && (b[2] == 3 || b[2] == 5 || b[2] == 7)) return true;
        return b[0] == 3 && b[1] == 0 && b[2] == 8 && b[3] == 0;
    }

    /**
     * The BASE split of a bundle — the member whose manifest carries the
     * package's identity. {@code base.apk} when present, else the largest
     * top-level apk member.
     */
    static ZipEntry bundleBaseEntry(java.util.zip.ZipFile zf) {
        // Scanning stops at the first base.apk; otherwise the largest entry by getSize wins, the
        // first seen on a tie. Nested entries such as splits/x.apk are skipped because the name
        // contains '/'.
        ZipEntry base = null;
        java.util.Enumeration<? extends ZipEntry> en = zf.entries();
        while (en.hasMoreElements()) {
            ZipEntry e = en.nextElement();
            if (e.isDirectory()) continue;
            String n = e.getName();
            // The .apk suffix test is case-insensitive, so Config.APK counts, but the base.apk
            // match is exact.
            if (n.indexOf('/') >= 0 || !n.toLowerCase(java.util.Locale.ROOT).endsWith(".apk")) continue;
            if (n.equals("base.apk")) return e;
            if (base == null || e.getSize() > base.getSize()) base = e;
        }
        return base;
    }

    /**
     * The apk {@code path}'s RESOURCES are read from. A split bundle's outer zip
     * holds neither {@code AndroidManifest.xml} nor {@code resources.arsc} — both
     * live inside the base member — so the base member is extracted to a temp
     * file and that path is returned. Single-file apks (and unreadable paths)
     * come back unchanged. Results are cached per path, length and mtime.
     */
    private static final Map<String, String> RESOURCE_APKS = new java.util.concurrent.ConcurrentHashMap<>();
    static String resourceApk(String path) {
        if (path == null || path.isEmpty()) return path;
        java.io.File src = new java.io.File(path);
        // The key adds length and mtime to the path, so a file replaced at the same path gets a
        // fresh extraction instead of the old temp file.
        String key = path + "|" + src.length() + "|" + src.lastModified();
        String hit = RESOURCE_APKS.get(key);
        // A cached answer whose file has since been deleted is ignored and rebuilt.
        if (hit != null && new java.io.File(hit).isFile()) return hit;
        // The lookup is repeated under the lock so two threads that missed together extract only
        // once.
        synchronized (RESOURCE_APKS) {
            hit = RESOURCE_APKS.get(key);
            if (hit != null && new java.io.File(hit).isFile()) return hit;
            String out = path;
            try (java.util.zip.ZipFile zf = new java.util.zip.ZipFile(path)) {
                // A zip with AndroidManifest.xml or resources.arsc at its top level is an ordinary
                // apk and is read in place.
                boolean direct = zf.getEntry("AndroidManifest.xml") != null || zf.getEntry("resources.arsc") != null;
                ZipEntry base = direct ? null : bundleBaseEntry(zf);
                if (base != null) {
                    // The temp file is removed when the JVM exits, so it stays valid as the cached
                    // answer for the rest of the process.
                    java.io.File tmp = java.io.File.createTempFile("calvebex-resapk-", ".apk");
                    tmp.deleteOnExit();
                    try (java.io.InputStream in = zf.getInputStream(base)) {
                        java.nio.file.Files.copy(in, tmp.toPath(),
                                java.nio.file.StandardCopyOption.REPLACE_EXISTING);
                    }
                    out = tmp.getPath();
                    NativeLog.i(TAG, "resources of split bundle " + path
                            + " are read from its " + base.getName());
                }
            } catch (Throwable t) {
                // On failure out is still path, and that is cached; the check above returns it
                // again only while it is an existing file.
                NativeLog.w(TAG, "could not open " + path + " for its resources: " + t);
            }
            RESOURCE_APKS.put(key, out);
            return out;
        }
    }

    /**
     * Binary {@code AndroidManifest.xml} of a bundle — streamed out of the base
     * split, since the bundle's zip carries no {@code AndroidManifest.xml} entry
     * of its own. {@code null} when the bundle has no base member or the member
     * holds no manifest.
     */
    static byte[] binaryManifestFromBundle(java.util.zip.ZipFile zf) {
        // The base member is read as a nested zip through ZipInputStream, so nothing is written to
        // disk; entries are scanned in stream order until AndroidManifest.xml is found.
        ZipEntry base = bundleBaseEntry(zf);
        if (base == null) return null;
        try (java.io.InputStream in = zf.getInputStream(base);
             java.util.zip.ZipInputStream zis = new java.util.zip.ZipInputStream(in)) {
            ZipEntry ch;
            while ((ch = zis.getNextEntry()) != null) {
                if ("AndroidManifest.xml".equals(ch.getName())) return zis.readAllBytes();
            }
        } catch (IOException e) {
            // Read errors are logged and give null, which makes parse fall back to the text
            // manifest.
            NativeLog.w(TAG, "could not read AndroidManifest.xml out of bundle member "
                    + base.getName() + ": " + e);
        }
        return null;
    }

    /** Parses the text manifest at {@code manifestSrc}. */
    public static Manifest parse(File manifestSrc) throws Exception {
        // Without an apk path no binary manifest, string table or feature split is consulted, and
        // resolveStringRef returns its input unchanged.
        return parse(manifestSrc, null);
    }

    /**
     * Resolves a {@code @0x...} string reference through the default-config
     * string table of {@code apkPath}, following up to 8 {@code @string/}
     * aliases. Anything unresolvable comes back unchanged.
     */
    static String resolveStringRef(String apkPath, String raw) {
        // Only @0x hex references are handled; @string/name forms and plain text return unchanged.
        if (raw == null || !raw.startsWith("@0x") || apkPath == null || apkPath.isEmpty()) return raw;
        String value;
        try {
            // Parsing as long and casting lets ids with the top bit set, which would overflow
            // Integer.parseInt, still map to their int value.
            int id = (int) Long.parseLong(raw.substring(3), 16);
            StringTables st = tables(apkPath);
            value = st.byId.get(id);
            // Example: an id whose default value is "@string/b", with b mapping to "X", returns
            // "X"; a missing name stops the walk and returns the alias text, e.g. "@string/b".
            // After 8 hops the current alias text is returned.
            for (int hops = 0; value != null && value.startsWith("@string/") && hops < 8; hops++) {
                String next = st.byName.get(value.substring("@string/".length()));
                if (next == null) break;
                value = next;
            }
        } catch (Throwable t) {
            // Any failure, including malformed hex after @0x, returns the raw reference.
            return raw;
        }
        // An id absent from the default-config table also gives back raw.
        return value != null ? value : raw;
    }

    /**
     * Resolves a {@code @0x...} file reference (e.g. an xml resource) to its
     * {@code res/} path in {@code apkPath}. The default config counts as level
     * 0; {@code -vNN} configs up to 34 compete and the highest existing entry
     * wins. Null when nothing resolves.
     */
    static String resolveFileRef(String apkPath, String raw) {
        // Unlike resolveStringRef, an unresolvable input gives null rather than the raw text.
        if (raw == null || !raw.startsWith("@0x") || apkPath == null || apkPath.isEmpty()) return null;
        try {
            int id = (int) Long.parseLong(raw.substring(3), 16);
            // resourceApk supplies the apk holding resources.arsc, which for a split bundle is the
            // extracted base member.
            try (ZipFile zf = new ZipFile(resourceApk(apkPath))) {
                ZipEntry arsc = zf.getEntry("resources.arsc");
                if (arsc == null) return null;
                byte[] b;
                try (InputStream in = zf.getInputStream(arsc)) {
                    b = in.readAllBytes();
                }
                String best = null;
                int bestLevel = -1;
                for (ArscReader.Row r : ArscReader.parse(b).rows()) {
                    // Rows are narrowed to the requested id, simple values, and values that are
                    // paths under res/.
                    if (r.resId != id || r.complex || r.value == null || !r.value.startsWith("res/")) continue;
                    int level;
                    if (r.defaultConfig) {
                        level = 0;
                    } else if (r.config.matches("-v\\d+")) {
                        level = Integer.parseInt(r.config.substring(2));
                    } else {
                        continue;
                    }
                    // Example: rows at default, -v21 and -v35 pick -v21 when its file exists,
                    // since 35 exceeds 34; a row whose file is absent from the zip is passed over,
                    // and on equal levels the first row stays.
                    if (level <= 34 && level > bestLevel && zf.getEntry(r.value) != null) {
                        best = r.value;
                        bestLevel = level;
                    }
                }
                return best;
            }
        } catch (Throwable t) {
            // Any failure is logged and treated as no file.
            NativeLog.w(TAG, "file resource " + raw + " of " + apkPath + " unreadable: " + t);
            return null;
        }
    }

    /** One &lt;account-authenticator&gt; declared by a service. */
    public static final class AuthenticatorDecl {
        public final String service;
        public final String accountType;
        public final boolean customTokens;
        public final int labelId;
        public final int iconId;
        public final int smallIconId;
        public final int prefsId;

        AuthenticatorDecl(String service, String accountType, boolean customTokens,
                int labelId, int iconId, int smallIconId, int prefsId) {
            this.service = service;
            this.accountType = accountType;
            this.customTokens = customTokens;
            this.labelId = labelId;
            this.iconId = iconId;
            this.smallIconId = smallIconId;
            this.prefsId = prefsId;
        }
    }

    /** Resource id of a {@code @0x...} reference, or 0. */
    private static int refId(String raw) {
        // Example: "@string/x" or an empty value gives 0; only the @0x form is parsed.
        if (raw == null || !raw.startsWith("@0x")) return 0;
        try {
            // Parsed as long and cast so ids above Integer.MAX_VALUE keep their bit pattern.
            return (int) Long.parseLong(raw.substring(3), 16);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * Account authenticators declared by enabled services that filter on
     * {@code android.accounts.AccountAuthenticator} and point their meta-data
     * of the same name at an &lt;account-authenticator&gt; xml resource.
     */
    public static List<AuthenticatorDecl> authenticators(Manifest manifest, String apkPath) {
        // Returns an empty list rather than null when either argument is null.
        List<AuthenticatorDecl> out = new ArrayList<>();
        if (manifest == null || apkPath == null) return out;
        // Disabled services are skipped before their filters are examined.
        for (ServiceEntry svc : manifest.services.values()) {
            if (!svc.enabled) continue;
            boolean isAuthenticator = false;
            for (IntentFilterEntry f : svc.filters) {
                if (f.actions.contains("android.accounts.AccountAuthenticator")) {
                    isAuthenticator = true;
                    break;
                }
            }
            if (!isAuthenticator) continue;
            // The meta-data value must be an @0x reference that resolveFileRef maps to a res/
            // file; a missing key gives null and the service is skipped.
            String xmlPath = resolveFileRef(apkPath, svc.metaData.get("android.accounts.AccountAuthenticator"));
            if (xmlPath == null) continue;
            // The zip is reopened per authenticator service; a failure inside is logged and skips
            // only this service.
            try (ZipFile zf = new ZipFile(resourceApk(apkPath))) {
                ZipEntry xe = zf.getEntry(xmlPath);
                if (xe == null) continue;
                byte[] b;
                try (InputStream in = zf.getInputStream(xe)) {
                    b = in.readAllBytes();
                }
                Element root = BinaryXmlParser.parse(b).getDocumentElement();
                // The root tag must be account-authenticator; any other xml resource is ignored.
                if (root == null || !"account-authenticator".equals(root.getTagName())) continue;
                // accountType may itself be a string reference; a value that is empty or still
                // starts with '@' after resolution is rejected.
                String accountType = resolveStringRef(apkPath, root.getAttributeNS(ANDROID_NS, "accountType"));
                if (accountType == null || accountType.isEmpty() || accountType.startsWith("@")) continue;
                // customTokens is true only for the exact text "true"; label and icon attributes
                // that are not @0x references become 0.
                out.add(new AuthenticatorDecl(svc.name, accountType,
                        "true".equals(root.getAttributeNS(ANDROID_NS, "customTokens")),
                        refId(root.getAttributeNS(ANDROID_NS, "label")),
                        refId(root.getAttributeNS(ANDROID_NS, "icon")),
                        refId(root.getAttributeNS(ANDROID_NS, "smallIcon")),
                        refId(root.getAttributeNS(ANDROID_NS, "accountPreferences"))));
            } catch (Throwable t) {
                NativeLog.w(TAG, "authenticator " + svc.name + " of " + apkPath + " unreadable: " + t);
            }
        }
        return out;
    }

    private static final class StringTables {
        final Map<Integer, String> byId = new HashMap<>();
        final Map<String, String> byName = new HashMap<>();
    }

    /**
     * Keyed by apk path only, unlike RESOURCE_APKS, so a file replaced at the same path keeps its
     * first tables for the life of the process.
     */
    private static final Map<String, StringTables> STRING_TABLES = new ConcurrentHashMap<>();

    /** Default-config string values of {@code apkPath}'s resources.arsc, by id
     *  and by name; cached per path. Empty when unreadable. */
    private static StringTables tables(String apkPath) {
        // computeIfAbsent builds each path's tables once; on failure the tables filled so far are
        // stored, so an unreadable apk is not read again.
        return STRING_TABLES.computeIfAbsent(apkPath, path -> {
            StringTables out = new StringTables();
            try (java.util.zip.ZipFile zf = new java.util.zip.ZipFile(
                    resourceApk(path))) {
                ZipEntry arsc = zf.getEntry("resources.arsc");
                if (arsc == null) return out;
                byte[] b;
                try (java.io.InputStream in = zf.getInputStream(arsc)) {
                    b = in.readAllBytes();
                }
                for (ArscReader.Row r : ArscReader.parse(b).rows()) {
                    // Only default-config, simple rows of type string are kept; a later row with
                    // the same id or name overwrites an earlier one.
                    if (r.complex || !r.defaultConfig
                            || !"string".equals(r.type)) continue;
                    out.byId.put(r.resId, r.value);
                    if (r.name != null) out.byName.put(r.name, r.value);
                }
            } catch (Throwable t) {
                NativeLog.w(TAG, "string table of " + path + " unreadable: " + t);
            }
            return out;
        });
    }

    /**
     * Id-keyed view of the cached tables for apkPath.
     */
    private static Map<Integer, String> stringTable(String apkPath) {
        return tables(apkPath).byId;
    }

    /**
     * Steps run in a fixed order: get a DOM (binary from apkPath, else text from manifestSrc),
     * merge feature splits, read <manifest> attributes, walk <application> children, settle sdk
     * levels, apply the legacy provider export rule, read <manifest>-level declarations, find the
     * launcher activity, then build the Manifest and fill its remaining fields.
     */
    public static Manifest parse(File manifestSrc,
            String apkPath) throws Exception {
        Document doc = null;
        // Prefer the BINARY AndroidManifest.xml read straight out of the apk
        // (or out of the base member of a split bundle); the text manifest at
        // manifestSrc is the fallback.
        if (apkPath != null && !apkPath.isEmpty()) {
            // The apk is opened directly rather than through resourceApk, because a bundle's
            // manifest is streamed straight out of its base member below.
            try (java.util.zip.ZipFile zf = new java.util.zip.ZipFile(apkPath)) {
                // a plain apk carries its manifest directly; a split bundle's
                // outer zip does not — its manifest is in the base member.
                ZipEntry entry = zf.getEntry("AndroidManifest.xml");
                byte[] binaryManifest = null;
                String src = "apk";
                if (entry != null) {
                    try (java.io.InputStream in = zf.getInputStream(entry)) {
                        binaryManifest = in.readAllBytes();
                    }
                } else {
                    binaryManifest = binaryManifestFromBundle(zf);
                    src = "the base member of split bundle " + apkPath;
                }
                if (binaryManifest != null) {
                    doc = BinaryXmlParser.parse(binaryManifest);
                    NativeLog.i(TAG, "parsed BINARY AndroidManifest.xml from "
                            + src + " (" + binaryManifest.length + " bytes)");
                }
            } catch (Throwable t) {
                // Any failure, including a parse error, clears doc so the text manifest is tried;
                // the binary attempt alone never makes parse throw.
                NativeLog.w(TAG, "binary manifest parse failed (" + t
                        + ") -- falling back to apktool text decode");
                doc = null;
            }
        }
        // A binary file where the text manifest should be has no manifest we can
        // read: fail instead of feeding it to the XML parser.
        if (doc == null) {
            // Four bytes suffice because every signature isBinaryContainer checks fits in them.
            byte[] head = leadingBytes(manifestSrc, 4);
            if (isBinaryContainer(head)) {
                throw new java.io.IOException("not a text AndroidManifest.xml: "
                        + manifestSrc + " is a binary container"
                        + " (magic " + String.format("%02x%02x%02x%02x",
                                head[0], head[1], head[2], head[3])
                        + ") and carries no manifest we can reach");
            }
            // Namespace awareness is required: the attribute lookups below go through
            // getAttributeNS with the android URI.
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(true);
            // the manifest never needs a DTD or external entities: turn them off.
            // Unsupported features throw, so each setting has its own try.
            try { factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true); }
            catch (Throwable ignored) {}
            try { factory.setFeature("http://xml.org/sax/features/external-general-entities", false); }
            catch (Throwable ignored) {}
            try { factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false); }
            catch (Throwable ignored) {}
            try { factory.setXIncludeAware(false); } catch (Throwable ignored) {}
            try { factory.setExpandEntityReferences(false); } catch (Throwable ignored) {}
            DocumentBuilder builder = factory.newDocumentBuilder();
            // With THROW_DONT_PRINT a malformed text manifest surfaces as a SAXParseException
            // thrown out of parse.
            builder.setErrorHandler(THROW_DONT_PRINT);
            doc = builder.parse(manifestSrc);
        }
        Element root = doc.getDocumentElement();  // <manifest>

        // components declared in installed feature splits are merged into the
        // base <application> before anything reads it.
        if (FEATURE_SPLITS && apkPath != null && !apkPath.isEmpty()) {
            // Merging first means split components are seen by the <application> walk and by
            // findLaunchable, and get the base package prefix; a split component named like a base
            // one replaces it in the maps, since it is appended later.
            mergeFeatureSplits(doc, root, apkPath);
        }

        // getAttribute yields an empty string for an absent attribute; both null and empty end up
        // as com.calvebex.unknown.
        String pkg = root.getAttribute("package");
        if (pkg == null) pkg = "";
        if (pkg.isEmpty()) pkg = "com.calvebex.unknown";

        String pkgBase = "http://schemas.android.com/apk/res/android";
        String verName = root.getAttributeNS(pkgBase, "versionName");
        // An absent or empty versionName falls back to the unnamespaced platformBuildVersionName
        // attribute of <manifest>.
        if (verName == null || verName.isEmpty()) {
            verName = root.getAttribute("platformBuildVersionName");
        }
        verName = verName == null ? "" : verName;
        final String verNameRaw = verName;  // raw value, before cleaning
        StringBuilder cleanVerName = new StringBuilder(verName.length());
        // Example: "2.1 (beta)" becomes "2.1beta"; the uncleaned string is kept in verNameRaw.
        for (int i = 0; i < verName.length(); i++) {
            char c = verName.charAt(i);
            boolean ok = (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z')
                    || (c >= '0' && c <= '9') || c == '.' || c == '_' || c == '-';
            if (ok) cleanVerName.append(c);
            // non-ASCII / other / whitespace silently dropped
        }
        verName = cleanVerName.toString();

        int vc = 0;
        String verCodeStr = root.getAttributeNS(pkgBase, "versionCode");
        if (verCodeStr != null && !verCodeStr.isEmpty()) {
            // Whitespace is trimmed first; hex or non-numeric codes leave 0.
            try { vc = Integer.parseInt(verCodeStr.trim()); }
            catch (NumberFormatException ignored) {}
        }

        // Walk <application> children once, dispatching to the right extractor.
        String appClass = null;
        String appCompFactory = null;
        int minSdk = 0;
        int targetSdk = 0;
        Map<String, String> appMetaData = new HashMap<>();
        Map<String, String> appMetaDataTypes = new HashMap<>();
        List<ProviderEntry> providers = new ArrayList<>();
        // indices into providers of those without android:exported, for the
        // PROVIDER_EXPORTED_LEGACY pass after the sdk levels are known.
        List<Integer> providersExportedDeclined = new ArrayList<>();
        Map<String, ServiceEntry> services = new LinkedHashMap<>();
        Map<String, String> componentProcesses = new HashMap<>();
        Map<String, ActivityEntry> activities = new LinkedHashMap<>();
        Map<String, ActivityEntry> receivers = new LinkedHashMap<>();
        String appTheme = null;
        String appLabel = null;
        String appIconRaw = null;
        String appRequestLegacyStorageRaw = null;
        String appPreserveLegacyStorageRaw = null;
        Boolean appResizeable = null;
        boolean appEnabled = true;
        String appProcess = null;
        Float appMaxAspect = null;
        // getElementsByTagName searches all descendants; the first <application> in document order
        // is used.
        NodeList appNodes = root.getElementsByTagName("application");
        if (appNodes.getLength() > 0) {
            Element application = (Element) appNodes.item(0);
            String name = application.getAttributeNS(pkgBase, "name");
            // Example with package com.x: ".App" and "App" both give com.x.App; an empty name
            // stays empty and becomes null below.
            name = qualify(pkg, name);
            appClass = name == null || name.isEmpty() ? null : name;
            String factoryRaw = application.getAttributeNS(pkgBase, "appComponentFactory");
            // Only a leading '.' is expanded here; a bare name without dots is kept as written,
            // unlike component names passed through qualify.
            if (factoryRaw != null && factoryRaw.startsWith(".")) factoryRaw = pkg + factoryRaw;
            appCompFactory = (factoryRaw != null && !factoryRaw.isEmpty()) ? factoryRaw : null;
            String appThemeRaw = application.getAttributeNS(pkgBase, "theme");
            if (appThemeRaw != null && !appThemeRaw.isEmpty()) {
                // "@style/Theme.X" yields "Theme.X"; any other form, including an @0x id, is
                // stored unchanged.
                appTheme = appThemeRaw.startsWith("@style/") ? appThemeRaw.substring(7) : appThemeRaw;
            }
            String appLabelVal = application.getAttributeNS(pkgBase, "label");
            if (appLabelVal != null && !appLabelVal.isEmpty()) {
                appLabel = appLabelVal;
            }
            String appIcon = application.getAttributeNS(pkgBase, "icon");
            if (appIcon != null && !appIcon.isEmpty()) appIconRaw = appIcon;
            String byRequestLegacyStorageRaw = application.getAttributeNS(pkgBase,
                    "requestLegacyExternalStorage");
            if (byRequestLegacyStorageRaw != null
                    && !byRequestLegacyStorageRaw.isEmpty()) {
                appRequestLegacyStorageRaw = byRequestLegacyStorageRaw;
            }
            String byPreserveStorageRaw = application.getAttributeNS(pkgBase,
                    "preserveLegacyExternalStorage");
            if (byPreserveStorageRaw != null
                    && !byPreserveStorageRaw.isEmpty()) {
                appPreserveLegacyStorageRaw = byPreserveStorageRaw;
            }
            String appResizeVal = application.getAttributeNS(pkgBase, "resizeableActivity");
            if (appResizeVal != null && !appResizeVal.isEmpty()) {
                // Any value other than the exact text "true", such as "TRUE" or "false", gives
                // Boolean.FALSE; null means unspecified.
                appResizeable = "true".equals(appResizeVal);
            }
            String ma = application.getAttributeNS(pkgBase, "maxAspectRatio");
            if (ma != null && !ma.isEmpty()) {
                // An unparsable ratio leaves maxAspectRatio null.
                try { appMaxAspect = Float.parseFloat(ma); }
                catch (Throwable ignored) {}
            }
            // android:enabled defaults to true; only an explicit "false" disables.
            appEnabled = !"false".equalsIgnoreCase(
                    application.getAttributeNS(pkgBase, "enabled"));
            // Resolved through the string table when apkPath is given; without one the raw @0x
            // text is kept.
            String appProcRaw = resolveStringRef(apkPath,
                    application.getAttributeNS(pkgBase, "process"));
            if (appProcRaw != null && !appProcRaw.isEmpty()) appProcess = appProcRaw;
            NodeList appChildren = application.getChildNodes();
            for (int j = 0; j < appChildren.getLength(); j++) {
                Node c = appChildren.item(j);
                if (c.getNodeType() != Node.ELEMENT_NODE) continue;
                // getNodeName returns the qualified name, so only unprefixed tags match the
                // comparisons below.
                String local = c.getNodeName();
                Element cEl = (Element) c;
                // Process bookkeeping runs for every component tag before the per-tag branches, so
                // services and providers contribute as well as activities and receivers.
                if ("activity".equals(local)
                        || "activity-alias".equals(local)
                        || "receiver".equals(local)
                        || "service".equals(local)
                        || "provider".equals(local)) {
                    String cn = cEl.getAttributeNS(pkgBase, "name");
                    // android:process of a component, resolved through the
                    // string table when it is a resource reference.
                    String cproc = resolveStringRef(apkPath,
                            cEl.getAttributeNS(pkgBase, "process"));
                    // Relative names (".X" or a bare "X") get the package prefix. An alias is keyed by
                    // its own android:name, not by its target. ActivityEntry.processName keeps the
                    // trimmed raw attribute, whereas this map holds the value resolved through the
                    // string table.
                    if (cn != null && !cn.isEmpty() && cproc != null && !cproc.isEmpty()) {
                        String full = qualify(pkg, cn);
                        componentProcesses.put(full, cproc);
                    }
                }
                // Application-level meta-data: android:value wins, an empty value falls back to
                // android:resource, and the kind is read under that same local name from the
                // calvebex axml-type namespace.
                if ("meta-data".equals(local)) {
                    String k = cEl.getAttributeNS(pkgBase, "name");
                    String v = cEl.getAttributeNS(pkgBase, "value");
                    String vkind = "value";
                    if (v == null || v.isEmpty()) {
                        v = cEl.getAttributeNS(pkgBase, "resource");
                        vkind = "resource";
                    }
                    if (k != null && !k.isEmpty()) {
                        // When neither attribute is set "" is stored; a repeated name overwrites
                        // the earlier value.
                        appMetaData.put(k, v != null ? v : "");
                        String kind = cEl.getAttributeNS("http://calvebex/axml-type", vkind);
                        if (kind != null && !kind.isEmpty()) appMetaDataTypes.put(k, kind);
                    }
                } else if ("service".equals(local)) {
                    String sn = cEl.getAttributeNS(pkgBase, "name");
                    // Services without android:name are skipped entirely.
                    if (sn != null && !sn.isEmpty()) {
                        String full = qualify(pkg, sn);
                        // enabled defaults to true; only an explicit "false" disables.
                        boolean svcEnabled = !"false".equalsIgnoreCase(
                                cEl.getAttributeNS(pkgBase, "enabled"));
                        String svcExp = cEl.getAttributeNS(pkgBase, "exported");
                        boolean svcExportedExplicit = svcExp != null && !svcExp.isEmpty();
                        // An explicit value other than "true", in any case, counts as not
                        // exported.
                        boolean svcExported = "true".equalsIgnoreCase(svcExp);
                        Map<String, String> m = new HashMap<>();
                        Map<String, String> svcMetaDataTypes = new HashMap<>();
                        java.util.List<IntentFilterEntry> sIfs = new java.util.ArrayList<>();
                        NodeList sChildren = cEl.getChildNodes();
                        for (int k = 0; k < sChildren.getLength(); k++) {
                            Node sc = sChildren.item(k);
                            if (sc.getNodeType() == Node.ELEMENT_NODE) {
                                if ("intent-filter".equals(sc.getNodeName())) {
                                    sIfs.add(parseIntentFilter((Element) sc));
                                } else if ("meta-data".equals(sc.getNodeName())) {
                                    Element se = (Element) sc;
                                    String mk = se.getAttributeNS(pkgBase, "name");
                                    String mv = se.getAttributeNS(pkgBase, "value");
                                    String mkind = "value";
                                    if (mv == null || mv.isEmpty()) {
                                        mv = se.getAttributeNS(pkgBase, "resource");
                                        mkind = "resource";
                                    }
                                    if (mk != null && !mk.isEmpty()) {
                                        m.put(mk, mv != null ? mv : "");
                                        String kind = se.getAttributeNS("http://calvebex/axml-type", mkind);
                                        if (kind != null && !kind.isEmpty()) svcMetaDataTypes.put(mk, kind);
                                    }
                                }
                            }
                        }
                        // without an explicit android:exported, a service is
                        // exported when it declares an intent-filter.
                        if (!svcExportedExplicit && EXPORTED_DEFAULT) {
                            svcExported = !sIfs.isEmpty();
                        }
                        // A second <service> with the same name replaces the first entry while
                        // keeping its position in the LinkedHashMap.
                        services.put(full, new ServiceEntry(full, svcEnabled, svcExported,
                                m, svcMetaDataTypes, sIfs));
                    }
                } else if ("provider".equals(local)) {
                    String pn = cEl.getAttributeNS(pkgBase, "name");
                    if (pn != null && !pn.isEmpty()) {
                        String full = qualify(pkg, pn);
                        // Authorities are resolved through the string table when they are an @0x
                        // reference; a null result is stored as "".
                        String auth = resolveStringRef(apkPath,
                                cEl.getAttributeNS(pkgBase, "authorities"));
                        String initOrderStr = cEl.getAttributeNS(pkgBase, "initOrder");
                        int initOrder = 0;
                        if (initOrderStr != null && !initOrderStr.isEmpty()) {
                            // A non-numeric initOrder stays 0.
                            try { initOrder = Integer.parseInt(initOrderStr); }
                            catch (NumberFormatException ignored) {}
                        }
                        boolean provEnabled = !"false".equalsIgnoreCase(
                                cEl.getAttributeNS(pkgBase, "enabled"));
                        String expAttr = cEl.getAttributeNS(pkgBase, "exported");
                        boolean exported = "true".equalsIgnoreCase(expAttr);
                        // The recorded index is providers.size() before the add at the end of this
                        // block, so it is exactly this provider's position in the list.
                        if (expAttr == null || expAttr.isEmpty()) {
                            // no android:exported: revisited after the walk by
                            // PROVIDER_EXPORTED_LEGACY.
                            providersExportedDeclined.add(providers.size());
                        }
                        boolean grantUri = "true".equalsIgnoreCase(
                                cEl.getAttributeNS(pkgBase, "grantUriPermissions"));
                        Map<String, String> m = new HashMap<>();
                        Map<String, String> provMetaDataTypes = new HashMap<>();
                        NodeList pChildren = cEl.getChildNodes();
                        for (int k = 0; k < pChildren.getLength(); k++) {
                            Node pc = pChildren.item(k);
                            if (pc.getNodeType() == Node.ELEMENT_NODE
                                    && "meta-data".equals(pc.getNodeName())) {
                                Element me = (Element) pc;
                                String mk = me.getAttributeNS(pkgBase, "name");
                                String mv = me.getAttributeNS(pkgBase, "value");
                                String mkind = "value";
                                if (mv == null || mv.isEmpty()) {
                                    mv = me.getAttributeNS(pkgBase, "resource");
                                    mkind = "resource";
                                }
                                if (mk != null && !mk.isEmpty()) {
                                    m.put(mk, mv != null ? mv : "");
                                    String kind = me.getAttributeNS("http://calvebex/axml-type", mkind);
                                    if (kind != null && !kind.isEmpty()) provMetaDataTypes.put(mk, kind);
                                }
                            }
                        }
                        // read/write permission: the specific attribute, else the
                        // provider's android:permission, else the application's;
                        // an explicit empty value means no permission.
                        String appPerm = attrRawOrNull(application, "permission");
                        String cPerm = attrRawOrNull(cEl, "permission");
                        String readPermission = attrRawOrNull(cEl, "readPermission");
                        // Example: readPermission absent and permission="P" gives P;
                        // readPermission="" gives null even when the application declares a
                        // permission.
                        if (readPermission == null) readPermission = cPerm;
                        if (readPermission == null) readPermission = appPerm;
                        else if (readPermission.isEmpty()) readPermission = null;
                        String writePermission = attrRawOrNull(cEl, "writePermission");
                        if (writePermission == null) writePermission = cPerm;
                        if (writePermission == null) writePermission = appPerm;
                        else if (writePermission.isEmpty()) writePermission = null;
                        boolean forceUriPermissions = "true".equalsIgnoreCase(
                                cEl.getAttributeNS(pkgBase, "forceUriPermissions"));
                        boolean multiprocess = "true".equalsIgnoreCase(
                                cEl.getAttributeNS(pkgBase, "multiprocess"));
                        boolean syncable = "true".equalsIgnoreCase(
                                cEl.getAttributeNS(pkgBase, "syncable"));
                        int providerFlags = 0;
                        // ProviderInfo flag bits for singleUser and visibleToInstantApps.
                        if ("true".equalsIgnoreCase(cEl.getAttributeNS(
                                pkgBase, "singleUser"))) {
                            providerFlags |= 0x40000000;
                        }
                        if ("true".equalsIgnoreCase(cEl.getAttributeNS(
                                pkgBase, "visibleToInstantApps"))) {
                            providerFlags |= 0x00100000;
                        }
                        List<PatternMatcher> patterns = new ArrayList<>();
                        List<PathPermission> pathPermissions = new ArrayList<>();
                        NodeList provChildren = cEl.getChildNodes();
                        for (int k = 0; k < provChildren.getLength(); k++) {
                            Node child = provChildren.item(k);
                            if (child.getNodeType() != Node.ELEMENT_NODE) continue;
                            Element grantEl = (Element) child;
                            String childTag = child.getNodeName();
                            // When one element carries several of path, pathPrefix and
                            // pathPattern, the last one tested, pathPattern, wins; each element
                            // yields at most one matcher.
                            if ("grant-uri-permission".equals(childTag)) {
                                PatternMatcher matcher = null;
                                String literal = attrRawOrNull(grantEl, "path");
                                if (literal != null) matcher = new PatternMatcher(literal, PatternMatcher.PATTERN_LITERAL);
                                String prefix = attrRawOrNull(grantEl, "pathPrefix");
                                if (prefix != null) matcher = new PatternMatcher(prefix, PatternMatcher.PATTERN_PREFIX);
                                String pattern = attrRawOrNull(grantEl, "pathPattern");
                                if (pattern != null) matcher = new PatternMatcher(pattern, PatternMatcher.PATTERN_SIMPLE_GLOB);
                                if (matcher != null) {
                                    patterns.add(matcher);
                                    // Declaring any grant pattern turns grantUriPermissions on
                                    // even when the attribute said false.
                                    grantUri = true;
                                }
                            } else if ("path-permission".equals(childTag)) {
                                // android:permission is the fallback for both the read and the
                                // write permission of this path.
                                String path = attrRawOrNull(grantEl, "permission");
                                String pathRead = attrRawOrNull(grantEl, "readPermission");
                                if (pathRead == null) pathRead = path;
                                String pathWrite = attrRawOrNull(grantEl, "writePermission");
                                if (pathWrite == null) pathWrite = path;
                                // An element with neither permission, or with no path attribute of
                                // any kind, adds nothing; among path attributes the precedence is
                                // pathAdvancedPattern, pathPattern, pathPrefix, then path.
                                if (pathRead != null || pathWrite != null) {
                                    PathPermission guard = null;
                                    String patText = attrRawOrNull(grantEl, "path");
                                    if (patText != null) guard = new PathPermission(patText,
                                            PatternMatcher.PATTERN_LITERAL, pathRead, pathWrite);
                                    patText = attrRawOrNull(grantEl, "pathPrefix");
                                    if (patText != null) guard = new PathPermission(patText,
                                            PatternMatcher.PATTERN_PREFIX, pathRead, pathWrite);
                                    patText = attrRawOrNull(grantEl, "pathPattern");
                                    if (patText != null) guard = new PathPermission(patText,
                                            PatternMatcher.PATTERN_SIMPLE_GLOB, pathRead, pathWrite);
                                    patText = attrRawOrNull(grantEl, "pathAdvancedPattern");
                                    if (patText != null) guard = new PathPermission(patText,
                                            PatternMatcher.PATTERN_ADVANCED_GLOB, pathRead, pathWrite);
                                    if (guard != null) pathPermissions.add(guard);
                                }
                            }
                        }
                        // Empty lists are stored as null arrays, matching what the shorter
                        // ProviderEntry constructors pass.
                        PatternMatcher[] uriPermissionPatterns = patterns.isEmpty()
                                ? null : patterns.toArray(new PatternMatcher[0]);
                        PathPermission[] providerPathPermissions = pathPermissions.isEmpty()
                                ? null : pathPermissions.toArray(new PathPermission[0]);
                        providers.add(new ProviderEntry(full,
                                auth != null ? auth : "", initOrder, provEnabled,
                                exported, grantUri, m, provMetaDataTypes, readPermission,
                                writePermission, forceUriPermissions, multiprocess,
                                syncable, providerFlags, uriPermissionPatterns,
                                providerPathPermissions));
                    }
                } else if ("activity".equals(local)
                        || "activity-alias".equals(local)
                        || "receiver".equals(local)) {
                    // parseActivityLike returns null for a nameless element; receivers and
                    // activities share ActivityEntry but go to separate maps, with aliases keyed
                    // by their own names.
                    ActivityEntry ae = parseActivityLike(
                            cEl, pkg, "activity-alias".equals(local));
                    if (ae != null) {
                        if ("receiver".equals(local)) receivers.put(ae.name, ae);
                        else activities.put(ae.name, ae);
                    }
                }
            }
        }

        boolean usesSdkAbsent;
        if (TARGETSDK_ZERO) {
            // <uses-sdk> as a direct <manifest> child: minSdk defaults to 1,
            // targetSdk to minSdk; without <uses-sdk> targetSdk stays 0.
            targetSdk = 0;
            minSdk = 1;
            boolean observed = false;
            for (Node sn = root.getFirstChild(); sn != null; sn = sn.getNextSibling()) {
                if (!(sn instanceof Element)) continue;
                Element appSdkElement = (Element) sn;
                // getLocalName is null for elements built without namespace support, so the tag
                // name is the fallback.
                String localName = appSdkElement.getLocalName();
                String childTag = localName != null
                        ? localName : appSdkElement.getTagName();
                if (!"uses-sdk".equals(childTag)) continue;
                observed = true;
                // Example: <uses-sdk android:minSdkVersion="21"/> gives min 21 and target 21;
                // adding targetSdkVersion="33" gives target 33. When several <uses-sdk> children
                // exist the last one wins.
                int parsedMinSdk = attrInt(appSdkElement, "minSdkVersion", 1);
                int parsedTargetSdk = attrInt(
                        appSdkElement, "targetSdkVersion", parsedMinSdk);
                minSdk = parsedMinSdk;
                targetSdk = parsedTargetSdk;
            }
            usesSdkAbsent = !observed;
        } else {
            // The older lookup searches all descendants and uses the first <uses-sdk>; values must
            // be plain decimals, anything else leaves 0.
            NodeList sdkNodes = root.getElementsByTagName("uses-sdk");
            usesSdkAbsent = sdkNodes.getLength() <= 0;
            if (sdkNodes.getLength() > 0) {
                Element sdk = (Element) sdkNodes.item(0);
                String tStr = sdk.getAttributeNS(pkgBase, "targetSdkVersion");
                if (tStr != null && !tStr.isEmpty()) {
                    try { targetSdk = Integer.parseInt(tStr); } catch (NumberFormatException ignored) {}
                }
                String sStr = sdk.getAttributeNS(pkgBase, "minSdkVersion");
                if (sStr != null && !sStr.isEmpty()) {
                    try { minSdk = Integer.parseInt(sStr); } catch (NumberFormatException ignored) {}
                }
            }
            // a zero/absent target falls back to minSdk (at least 1); a zero
            // minSdk becomes 1.
            if (targetSdk == 0) targetSdk = minSdk > 0 ? minSdk : 1;
            // Example: min 21 with no target gives target 21; neither attribute gives min 1 and
            // target 1.
            if (minSdk == 0) minSdk = 1;
        }

        // Providers that declared no android:exported are exported below targetSdk 17.
        if (PROVIDER_EXPORTED_LEGACY && targetSdk < 17) {
            // Runs only after the sdk levels are final, since targetSdk is unknown during the
            // <application> walk; under TARGETSDK_ZERO a manifest without <uses-sdk> has targetSdk
            // 0 and qualifies. A provider that declared exported="false" is not in the list and
            // stays unexported.
            for (int pi : providersExportedDeclined) {
                ProviderEntry pe = providers.get(pi);
                providers.set(pi, pe.withExported(true));
            }
        }

        // ---- permission / feature / queries declarations -------------------
        List<UsesPermissionEntry> usesPerms = new ArrayList<>();
        // Names already accepted, so a repeated <uses-permission> keeps the first in-range
        // declaration; an out-of-range one is not recorded and does not block a later one.
        Set<String> permissionNames = new HashSet<>();
        List<PermissionEntry> perms = new ArrayList<>();
        List<PermissionGroupEntry> permGroups = new ArrayList<>();
        List<String> permissionTrees = new ArrayList<>();
        List<FeatureEntry> feats = new ArrayList<>();
        List<String> queriesPkgs = new ArrayList<>();
        // &lt;queries&gt; is a <manifest> child, outside <application>.
        List<QueriesIntent> queriesIntents = new ArrayList<>();
        Set<String> queriesProviders = new LinkedHashSet<>();
        // Only direct <manifest> children are read here, so elements with these tags nested
        // elsewhere are ignored.
        NodeList childNodes = root.getChildNodes();
        for (int i = 0; i < childNodes.getLength(); i++) {
            Node child = childNodes.item(i);
            if (child.getNodeType() != Node.ELEMENT_NODE) continue;
            Element el = (Element) child;
            switch (child.getNodeName()) {
                case "uses-permission":
                case "uses-permission-sdk-23":
                case "uses-permission-sdk-m": {
                    String pName = el.getAttributeNS(
                            "http://schemas.android.com/apk/res/android", "name");
                    if (pName != null && !pName.isEmpty()) {
                        // Example on a device with SDK_INT 34: maxSdkVersion="28" drops the entry,
                        // minSdkVersion="23" keeps it, and no bounds keep it.
                        int minApi = attrInt(el, "minSdkVersion", Integer.MIN_VALUE);
                        int maxApi = attrInt(el, "maxSdkVersion", Integer.MAX_VALUE);
                        int flags = attrInt(el, "usesPermissionFlags", 0);
                        int deviceApi = android.os.Build.VERSION.SDK_INT;
                        if (deviceApi >= minApi && deviceApi <= maxApi
                                && permissionNames.add(pName)) {
                            usesPerms.add(new UsesPermissionEntry(
                                    pName, minApi, maxApi, flags));
                        }
                    }
                    break;
                }
                case "permission": {
                    String pName = el.getAttributeNS(
                            "http://schemas.android.com/apk/res/android", "name");
                    if (pName != null && !pName.isEmpty()) {
                        // -1 marks an absent maxSdkVersion; a permission retired below the
                        // device's SDK_INT is skipped entirely.
                        int maxApi = attrInt(el, "maxSdkVersion", -1);
                        if (maxApi != -1
                                && maxApi < android.os.Build.VERSION.SDK_INT) {
                            break;
                        }
                        String pGroup = el.getAttributeNS(
                                "http://schemas.android.com/apk/res/android",
                                "permissionGroup");
                        if (pGroup != null && pGroup.isEmpty()) pGroup = null;
                        int normalized = parseProtectionLevel(
                                el.getAttributeNS(
                                "http://schemas.android.com/apk/res/android",
                                "protectionLevel"));
                        perms.add(new PermissionEntry(pName, pGroup, normalized,
                                attrInt(el, "permissionFlags", 0)));
                    }
                    break;
                }
                case "permission-tree": {
                    // Example: "com.x.tree" is kept and "com.x" is not, since the second indexOf
                    // starts just after the first dot.
                    String pName = el.getAttributeNS(
                            "http://schemas.android.com/apk/res/android", "name");
                    // a tree name needs at least two dots.
                    if (pName != null
                            && pName.indexOf('.', pName.indexOf('.') + 1) >= 0)
                        permissionTrees.add(pName);
                    break;
                }
                case "permission-group": {
                    String pName = el.getAttributeNS(
                            "http://schemas.android.com/apk/res/android", "name");
                    if (pName != null && !pName.isEmpty()) {
                        permGroups.add(new PermissionGroupEntry(
                                pName, attrInt(el, "priority", 0),
                                attrInt(el, "permissionGroupFlags", 0)));
                    }
                    break;
                }
                case "uses-feature": {
                    String fName = el.getAttributeNS(
                            "http://schemas.android.com/apk/res/android", "name");
                    if (fName != null && fName.isEmpty()) fName = null;
                    int gles = 0;
                    // glEsVersion is read only for a nameless entry, so a named feature always
                    // carries reqGlEsVersion 0.
                    if (fName == null) gles = attrInt(el, "glEsVersion", 0);
                    boolean required = !"false".equalsIgnoreCase(
                            el.getAttributeNS(
                                    "http://schemas.android.com/apk/res/android",
                                    "required"));
                    feats.add(new FeatureEntry(fName,
                            attrInt(el, "version", 0), gles, required));
                    break;
                }
                case "queries": {
                    // <intent> declarations, <provider> authorities (';'-separated)
                    // and <package> names.
                    NodeList qChildren = el.getChildNodes();
                    for (int k = 0; k < qChildren.getLength(); k++) {
                        Node qc = qChildren.item(k);
                        if (qc.getNodeType() != Node.ELEMENT_NODE) continue;
                        if ("intent".equals(qc.getNodeName())) {
                            QueriesIntent q = parseQueriesIntent((Element) qc);
                            if (q != null) queriesIntents.add(q);
                        } else if ("provider".equals(qc.getNodeName())) {
                            String auths = ((Element) qc).getAttributeNS(
                                    "http://schemas.android.com/apk/res/android",
                                    "authorities");
                            if (auths != null) {
                                // Example: "a.b;c.d;;" adds a.b and c.d; the LinkedHashSet drops
                                // authorities repeated across <provider> elements.
                                for (String authority : auths.split(";")) {
                                    if (!authority.isEmpty())
                                        queriesProviders.add(authority);
                                }
                            }
                        } else if ("package".equals(qc.getNodeName())) {
                            String pn = ((Element) qc).getAttributeNS(
                                    "http://schemas.android.com/apk/res/android",
                                    "name");
                            // Names are kept in order and repeats are not removed.
                            if (pn != null && !pn.isEmpty()) queriesPkgs.add(pn);
                        }
                    }
                    break;
                }
            }
        }

        // Resolve launchable activity: prefer CATEGORY_LAUNCHER; else fall back to
        // CATEGORY_LEANBACK_LAUNCHER. Disabled components are skipped.
        // launchableCategory records which one matched.
        String launchable = findLaunchable(root, pkg, "activity", false,
                CAT_LAUNCHER);
        // Search order: activities with LAUNCHER, aliases with LAUNCHER, then the same two with
        // LEANBACK_LAUNCHER; the first hit stops the search, so a LAUNCHER alias beats a
        // LEANBACK-only activity.
        if (launchable == null) {
            launchable = findLaunchable(root, pkg, "activity-alias", true,
                    CAT_LAUNCHER);
        }
        // Stays LAUNCHER when nothing matched at all, as well as for a LAUNCHER match.
        String launchableCategory = CAT_LAUNCHER;
        if (launchable == null) {
            launchable = findLaunchable(root, pkg, "activity", false,
                    CAT_LEANBACK_LAUNCHER);
            if (launchable == null) {
                launchable = findLaunchable(root, pkg, "activity-alias", true,
                        CAT_LEANBACK_LAUNCHER);
            }
            if (launchable != null) {
                launchableCategory = CAT_LEANBACK_LAUNCHER;
            }
        }

        NativeLog.i(TAG, "package=" + pkg
                + " version=" + (verName.isEmpty() ? "(none)" : verName)
                + " application=" + appClass
                + " appComponentFactory=" + appCompFactory
                + " launchable=" + launchable
                + " minSdk=" + minSdk + " targetSdk=" + targetSdk
                + ( usesSdkAbsent ? " (no <uses-sdk>)" : "")
                + " versionCode=" + vc
                + " meta-data entries=" + appMetaData.size()
                + " providers=" + providers.size()
                + " services=" + services.size()
                + " uses-permission=" + usesPerms.size()
                + " permission=" + perms.size()
                + " permission-group=" + permGroups.size()
                + " uses-feature=" + feats.size()
                + " activities=" + activities.size()
                + " receivers=" + receivers.size()
                + " queries-package=" + queriesPkgs.size());
        // log activities that carry a target, a parent or meta-data.
        for (ActivityEntry ae : activities.values()) {
            if (ae.parentActivityName != null || ae.targetActivity != null
                    || !ae.metaData.isEmpty()) {
                NativeLog.i(TAG, "  activity: " + ae.name
                        + (ae.targetActivity != null
                                ? " target=" + ae.targetActivity : "")
                        + (ae.parentActivityName != null
                                ? " parent=" + ae.parentActivityName : "")
                        + " meta=" + ae.metaData.size()
                        + " filters=" + ae.filters.size());
            }
        }
        for (ProviderEntry p : providers) {
            NativeLog.i(TAG, "  provider: " + p.name
                    + " initOrder=" + p.initOrder
                    + " authorities=" + p.authorities);
        }
        if (appTheme != null) {
            NativeLog.i(TAG, "  application theme: " + appTheme);
        }
        // The constructor may still fill launchableActivity from CALVEBEX_LAUNCH_ACTIVITY, so the
        // launchable value logged above can differ from the final one.
        Manifest manifest = new Manifest(
                pkg, appClass, appCompFactory, launchable, targetSdk, minSdk, vc,
                appMetaData, verName, verNameRaw, providers, services,
                appTheme, appLabel, appMetaDataTypes,
                usesPerms, perms, permGroups, feats,
                activities, receivers, appResizeable, appMaxAspect, appEnabled,
                componentProcesses, queriesPkgs);
        // These fields have no constructor parameter; they are assigned here, before the manifest
        // leaves parse.
        manifest.queriesIntents = queriesIntents;
        manifest.permissionTrees = permissionTrees;
        manifest.launchableCategory = launchableCategory;
        manifest.queriesProviders = queriesProviders;
        manifest.applicationIconRaw = appIconRaw;
        manifest.applicationProcess = appProcess;
        manifest.requestLegacyExternalStorageRaw = appRequestLegacyStorageRaw;
        manifest.preserveLegacyExternalStorageRaw = appPreserveLegacyStorageRaw;
        manifest.sharedUserId = root.getAttributeNS(
                "http://schemas.android.com/apk/res/android", "sharedUserId");
        // An empty sharedUserId counts as none; only then can the implied Google value apply, so a
        // declared one is never replaced.
        if (manifest.sharedUserId != null && manifest.sharedUserId.isEmpty())
            manifest.sharedUserId = null;
        if (manifest.sharedUserId == null)
            manifest.sharedUserId = impliedSharedUserId(manifest.packageName);
        return manifest;
    }

    /** The shared uid implied for known Google packages, or null. */
    static String impliedSharedUserId(String pkg) {
        // Exact match against the three package names in GOOGLE_SHARED_UID_PACKAGES; anything
        // else, including null, gives null.
        return pkg != null && GOOGLE_SHARED_UID_PACKAGES.contains(pkg) ? "com.google.uid.shared" : null;
    }

    private static final Set<String> GOOGLE_SHARED_UID_PACKAGES = new HashSet<>(Arrays.asList(
            "com.android.vending", "com.google.android.gms", "com.google.android.gsf"));

    /** Parse an &lt;queries&gt;/&lt;intent&gt; element. Returns null when the
     *  intent declares no action, scheme or type, or more than one action,
     *  scheme, host or type. */
    private static QueriesIntent parseQueriesIntent(Element intentEl) {
        // Actions and categories keep repeats, while schemes, hosts and types are de-duplicated
        // below; two identical <action> elements therefore make the intent multi-valued and it is
        // rejected.
        java.util.List<String> actions = new java.util.ArrayList<>();
        java.util.List<String> cats = new java.util.ArrayList<>();
        java.util.List<String> schemes = new java.util.ArrayList<>();
        java.util.List<String> hosts = new java.util.ArrayList<>();
        java.util.List<String> types = new java.util.ArrayList<>();
        NodeList fc = intentEl.getChildNodes();
        for (int k = 0; k < fc.getLength(); k++) {
            Node fn = fc.item(k);
            if (fn.getNodeType() != Node.ELEMENT_NODE) continue;
            Element e = (Element) fn;
            String v = e.getAttributeNS(
                    "http://schemas.android.com/apk/res/android", "name");
            switch (fn.getNodeName()) {
                case "action": if (v != null && !v.isEmpty()) actions.add(v); break;
                case "category": if (v != null && !v.isEmpty()) cats.add(v); break;
                case "data":
                    String sc = e.getAttributeNS(
                            "http://schemas.android.com/apk/res/android", "scheme");
                    String ho = e.getAttributeNS(
                            "http://schemas.android.com/apk/res/android", "host");
                    String ty = e.getAttributeNS(
                            "http://schemas.android.com/apk/res/android", "mimeType");
                    // Repeated data values collapse, so two <data> elements with the same scheme
                    // still count as one scheme.
                    if (sc != null && !sc.isEmpty() && !schemes.contains(sc)) schemes.add(sc);
                    if (ho != null && !ho.isEmpty() && !hosts.contains(ho)) hosts.add(ho);
                    if (ty != null && !ty.isEmpty() && !types.contains(ty)) types.add(ty);
                    break;
            }
        }
        // No data/action key means the entry publishes nothing.
        if (schemes.isEmpty() && types.isEmpty() && actions.isEmpty()) return null;
        // Only single-valued intents are represented.
        if (actions.size() > 1 || types.size() > 1 || schemes.size() > 1 || hosts.size() > 1) return null;
        String action = actions.isEmpty() ? null : actions.get(0);
        String scheme = schemes.isEmpty() ? null : schemes.get(0);
        String host = hosts.isEmpty() ? null : hosts.get(0);
        String type = types.isEmpty() ? null : types.get(0);
        if (type != null && !type.contains("/")) type = type + "/*";
        // a type without a scheme is read as content:// from any host.
        if (type != null && scheme == null) { scheme = "content"; host = "*"; }
        return new QueriesIntent(action, cats, scheme, host, type);
    }

    /** Parse an &lt;activity&gt;/&lt;activity-alias&gt;/&lt;receiver&gt;
     *  element — identity, launch config, its android:exported, meta-data and
     *  intent-filters. Null when it has no android:name. */
    private static ActivityEntry parseActivityLike(
            Element a, String pkg, boolean isAlias) {
        String name = a.getAttributeNS(
                "http://schemas.android.com/apk/res/android", "name");
        // A nameless element is dropped before any other attribute is read; unlike attrOrNull, the
        // name is not trimmed before qualify.
        if (name == null || name.isEmpty()) return null;
        name = qualify(pkg, name);
        // targetActivity and parentActivityName are trimmed by attrOrNull, then qualified; absent
        // ones stay null because qualify passes null through.
        String tgt = attrOrNull(a, "targetActivity");
        tgt = qualify(pkg, tgt);
        String parent = attrOrNull(a, "parentActivityName");
        parent = qualify(pkg, parent);
        // enabled defaults to true. Without an explicit android:exported, the
        // component is exported when it declares an intent-filter.
        boolean enabled = !"false".equalsIgnoreCase(
                a.getAttributeNS("http://schemas.android.com/apk/res/android", "enabled"));
        String expAttr = a.getAttributeNS("http://schemas.android.com/apk/res/android", "exported");
        boolean exportedExplicit = expAttr != null && !expAttr.isEmpty();
        boolean exported = "true".equalsIgnoreCase(expAttr);
        boolean directBoot = "true".equalsIgnoreCase(a.getAttributeNS(
                "http://schemas.android.com/apk/res/android", "directBootAware"));
        Map<String, String> m = new HashMap<>();
        Map<String, String> metaDataTypes = new HashMap<>();
        java.util.List<IntentFilterEntry> filters = new java.util.ArrayList<>();
        NodeList kids = a.getChildNodes();
        for (int k = 0; k < kids.getLength(); k++) {
            Node c = kids.item(k);
            if (c.getNodeType() != Node.ELEMENT_NODE) continue;
            Element e = (Element) c;
            String local = c.getNodeName();
            // Same value-then-resource rule as application meta-data; a repeated name overwrites
            // the earlier value.
            if ("meta-data".equals(local)) {
                String mk = e.getAttributeNS("http://schemas.android.com/apk/res/android", "name");
                String mv = e.getAttributeNS("http://schemas.android.com/apk/res/android", "value");
                String mkind = "value";
                if (mv == null || mv.isEmpty()) {
                    mv = e.getAttributeNS("http://schemas.android.com/apk/res/android", "resource");
                    mkind = "resource";
                }
                if (mk != null && !mk.isEmpty()) {
                    m.put(mk, mv != null ? mv : "");
                    String kind = e.getAttributeNS("http://calvebex/axml-type", mkind);
                    if (kind != null && !kind.isEmpty()) metaDataTypes.put(mk, kind);
                }
            } else if ("intent-filter".equals(local)) {
                filters.add(parseIntentFilter(e));
            }
        }
        // Example: no android:exported and one intent-filter gives exported true, no filter gives
        // false; an explicit value, even "false" with filters, is kept.
        if (!exportedExplicit && EXPORTED_DEFAULT) exported = !filters.isEmpty();
        return new ActivityEntry(name, tgt, parent,
                attrOrNull(a, "permission"),
                attrOrNull(a, "taskAffinity"),
                attrOrNull(a, "process"),
                attrOrNull(a, "theme"),
                attrOrNull(a, "label"),
                attrOrNull(a, "icon"),
                attrOrNull(a, "logo"),
                attrEnum(a, "launchMode", LAUNCH_MODES, 0),
                attrEnum(a, "documentLaunchMode", DOCUMENT_LAUNCH_MODES, 0),
                attrEnum(a, "screenOrientation", SCREEN_ORIENTATIONS, -1),
                attrFlags(a, "configChanges", CONFIG_CHANGES),
                attrFlags(a, "windowSoftInputMode", SOFT_INPUT_MODES),
                attrFlags(a, "uiOptions", UI_OPTIONS),
                enabled, exported, directBoot, isAlias, m, metaDataTypes, filters);
    }

    /** Parse an &lt;intent-filter&gt; element into a routing entry, including
     *  its android:priority. */
    private static IntentFilterEntry parseIntentFilter(Element f) {
        List<String> actions = new ArrayList<>();
        List<String> cats = new ArrayList<>();
        List<String> schemes = new ArrayList<>();
        List<String> mimeTypes = new ArrayList<>();
        List<String> hosts = new ArrayList<>();
        List<String> ports = new ArrayList<>();
        List<DataPattern> paths = new ArrayList<>();
        List<DataPattern> ssps = new ArrayList<>();
        NodeList kids = f.getChildNodes();
        for (int k = 0; k < kids.getLength(); k++) {
            Node c = kids.item(k);
            if (c.getNodeType() != Node.ELEMENT_NODE) continue;
            Element e = (Element) c;
            String name = e.getAttributeNS("http://schemas.android.com/apk/res/android", "name");
            switch (c.getNodeName()) {
                case "action": if (name != null && !name.isEmpty()) actions.add(name); break;
                case "category": if (name != null && !name.isEmpty()) cats.add(name); break;
                // Each <data> element contributes on its own; a host adds exactly one port entry,
                // null when port is absent, so ports stays aligned with hosts.
                case "data":
                    String sc = e.getAttributeNS("http://schemas.android.com/apk/res/android", "scheme");
                    if (sc != null && !sc.isEmpty()) schemes.add(sc);
                    String ty = e.getAttributeNS("http://schemas.android.com/apk/res/android", "mimeType");
                    if (ty != null && !ty.isEmpty()) mimeTypes.add(ty);
                    // Every ssp form present on the element is added, each with its own
                    // PatternMatcher type, so one <data> can give several ssp patterns.
                    addDataPattern(e, "ssp", PatternMatcher.PATTERN_LITERAL, ssps);
                    addDataPattern(e, "sspPrefix", PatternMatcher.PATTERN_PREFIX, ssps);
                    addDataPattern(e, "sspPattern", PatternMatcher.PATTERN_SIMPLE_GLOB, ssps);
                    addDataPattern(e, "sspAdvancedPattern", PatternMatcher.PATTERN_ADVANCED_GLOB, ssps);
                    addDataPattern(e, "sspSuffix", PatternMatcher.PATTERN_SUFFIX, ssps);
                    String host = e.getAttributeNS("http://schemas.android.com/apk/res/android", "host");
                    if (host != null && !host.isEmpty()) {
                        hosts.add(host);
                        String port = e.getAttributeNS("http://schemas.android.com/apk/res/android", "port");
                        ports.add(port != null && !port.isEmpty() ? port : null);
                    }
                    addDataPattern(e, "path", PatternMatcher.PATTERN_LITERAL, paths);
                    addDataPattern(e, "pathPrefix", PatternMatcher.PATTERN_PREFIX, paths);
                    addDataPattern(e, "pathPattern", PatternMatcher.PATTERN_SIMPLE_GLOB, paths);
                    addDataPattern(e, "pathAdvancedPattern", PatternMatcher.PATTERN_ADVANCED_GLOB, paths);
                    addDataPattern(e, "pathSuffix", PatternMatcher.PATTERN_SUFFIX, paths);
                    break;
            }
        }
        // attrInt accepts decimal or 0x hex, falling back to 0.
        int priority = attrInt(f, "priority", 0);
        boolean autoVerify = "true".equalsIgnoreCase(f.getAttributeNS("http://schemas.android.com/apk/res/android", "autoVerify"));
        return new IntentFilterEntry(actions, cats, schemes, mimeTypes, priority, hosts,
                ports, paths, ssps, autoVerify);
    }

    private static void addDataPattern(Element e, String localName, int type, List<DataPattern> out) {
        String value = e.getAttributeNS("http://schemas.android.com/apk/res/android", localName);
        // Empty or absent attributes add nothing, so one <data> may add several patterns of
        // different types or none.
        if (value != null && !value.isEmpty()) out.add(new DataPattern(value, type));
    }

    private static String attrOrNull(Element e, String local) {
        String v = e.getAttributeNS("http://schemas.android.com/apk/res/android", local);
        if (v == null) return null;
        // Whitespace-only values count as absent, and the returned value is trimmed.
        String t = v.trim();
        return t.isEmpty() ? null : t;
    }

    // Attribute value names and their numeric values; literal numerics are
    // parsed directly.
    private static final String[][] LAUNCH_MODES = {
            {"standard","0"},{"singleTop","1"},{"singleTask","2"},{"singleInstance","3"},
            {"singleInstancePerTask","4"}};
    private static final String[][] DOCUMENT_LAUNCH_MODES = {
            {"none","0"},{"intoExisting","1"},{"always","2"},{"never","3"}};
    /**
     * Starts at unspecified = -1, the same value attrEnum returns for screenOrientation when the
     * attribute is absent or unreadable.
     */
    private static final String[][] SCREEN_ORIENTATIONS = {
            {"unspecified","-1"},{"landscape","0"},{"portrait","1"},{"user","2"},{"behind","3"},
            {"sensor","4"},{"nosensor","5"},{"sensorLandscape","6"},{"sensorPortrait","7"},
            {"reverseLandscape","8"},{"reversePortrait","9"},{"fullSensor","10"},
            {"userLandscape","11"},{"userPortrait","12"},{"fullUser","13"},{"locked","14"}};
    /**
     * Names map to flag bits OR-ed together by attrFlags; e.g. "orientation|screenSize" gives
     * 0x0080|0x0400 = 0x0480.
     */
    private static final String[][] CONFIG_CHANGES = {
            {"mcc","0x0001"},{"mnc","0x0002"},{"locale","0x0004"},{"touchscreen","0x0008"},
            {"keyboard","0x0010"},{"keyboardHidden","0x0020"},{"navigation","0x0040"},
            {"orientation","0x0080"},{"screenLayout","0x0100"},{"uiMode","0x0200"},
            {"screenSize","0x0400"},{"smallestScreenSize","0x0800"},{"density","0x1000"},
            {"layoutDirection","0x2000"},{"colorMode","0x4000"},{"grammaticalGender","0x8000"},
            {"fontWeightAdjustment","0x10000000"},{"fontScale","0x40000000"}};
    /**
     * State values sit in the low bits and adjust values in 0x10 to 0x30, so one of each combines:
     * "stateHidden|adjustResize" gives 2|0x10 = 0x12.
     */
    private static final String[][] SOFT_INPUT_MODES = {
            {"stateUnspecified","0"},{"stateUnchanged","1"},{"stateHidden","2"},
            {"stateAlwaysHidden","3"},{"stateVisible","4"},{"stateAlwaysVisible","5"},
            {"adjustUnspecified","0x00"},{"adjustResize","0x10"},{"adjustPan","0x20"},
            {"adjustNothing","0x30"}};
    private static final String[][] UI_OPTIONS = {
            {"none","0"},{"splitActionBarWhenNarrow","1"}};

    /**
     * Also the initial launchableCategory of every Manifest, before parse sets the matched
     * category.
     */
    private static final String CAT_LAUNCHER = "android.intent.category.LAUNCHER";
    private static final String CAT_LEANBACK_LAUNCHER = "android.intent.category.LEANBACK_LAUNCHER";

    /**
     * Example with LAUNCH_MODES: "singleTask" and "SINGLETASK" give 2, since names match
     * case-insensitively; "3" gives 3; "bogus" makes parseNum throw and returns dflt.
     */
    private static int attrEnum(Element e, String local, String[][] table, int dflt) {
        String v = attrOrNull(e, local);
        if (v == null) return dflt;
        // a known name wins; otherwise treat as a numeric literal.
        for (String[] row : table) if (row[0].equalsIgnoreCase(v)) return (int) parseNum(row[1], dflt);
        // The long from parseNum is narrowed to int, so a value beyond the int range wraps instead
        // of failing.
        try { return (int) parseNum(v, dflt); } catch (NumberFormatException ignored) { return dflt; }
    }

    private static int attrFlags(Element e, String local, String[][] table) {
        String v = attrOrNull(e, local);
        if (v == null) return 0;
        // A single token naming no flag is read as a number, e.g. "0x30" gives 48, and unparsable
        // text gives 0; a single named token goes through the loop below.
        if (v.indexOf('|') < 0) {
            boolean named = false;
            for (String[] row : table) if (row[0].equalsIgnoreCase(v)) { named = true; break; }
            if (!named) {
                try { return (int) parseNum(v, 0); } catch (NumberFormatException ignored) { return 0; }
            }
        }
        int bits = 0;
        // Example with CONFIG_CHANGES: "keyboard|orientation" gives 0x10|0x80 = 0x90; empty parts
        // are skipped.
        for (String part : v.split("\\|")) {
            String p = part.trim();
            if (p.isEmpty()) continue;
            for (String[] row : table) if (row[0].equalsIgnoreCase(p)) { bits |= (int) parseNum(row[1], 0); break; }
            // unknown flag name ⇒ contributes 0
        }
        return bits;
    }

    /** Signed decimal or 0x-hex literal; {@code dflt} when blank. */
    private static long parseNum(String s, long dflt) {
        // Example: "-0x10" gives -16 and " 42 " gives 42; non-numeric text throws
        // NumberFormatException, which each caller catches.
        String t = s.trim();
        if (t.isEmpty()) return dflt;
        boolean neg = t.startsWith("-");
        if (neg) t = t.substring(1);
        long val;
        if (t.startsWith("0x") || t.startsWith("0X")) val = Long.parseLong(t.substring(2), 16);
        else val = Long.parseLong(t);
        return neg ? -val : val;
    }

    private static int attrInt(Element e, String local, int dflt) {
        String v = e.getAttributeNS("http://schemas.android.com/apk/res/android", local);
        // Absent, blank or unparsable values give dflt.
        if (v == null) return dflt;
        v = v.trim();
        if (v.isEmpty()) return dflt;
        try {
            boolean neg = v.startsWith("-");
            if (neg) v = v.substring(1);
            // Hex goes through Long and a narrowing cast, so "0xFFFFFFFF" becomes -1 instead of
            // failing, while decimal text must fit in an int or dflt is returned.
            int val = (v.startsWith("0x") || v.startsWith("0X"))
                    ? (int) Long.parseLong(v.substring(2), 16) : Integer.parseInt(v);
            return neg ? -val : val;
        } catch (NumberFormatException ignored) {
            return dflt;
        }
    }

    private static int parseProtectionLevel(String raw) {
        if (raw == null) return 0;
        String value = raw.trim();
        if (value.isEmpty()) return 0;
        try {
            // A plain number, decimal or 0x hex, is taken as the final mask without looking for
            // names.
            if (value.startsWith("0x") || value.startsWith("0X")) {
                return (int) Long.parseLong(value.substring(2), 16);
            }
            return Integer.parseInt(value);
        } catch (NumberFormatException ignored) {
        }
        // Example: "signature|privileged" gives 2|16 = 18, "dangerous" gives 1, and unknown names
        // add 0.
        int level = 0;
        for (String part : value.split("\\|")) {
            switch (part.trim()) {
                case "normal": level |= 0; break;
                case "dangerous": level |= 1; break;
                case "signature": level |= 2; break;
                case "signatureOrSystem": level |= 3; break;
                case "internal": level |= 4; break;
                case "privileged":
                case "system": level |= 16; break;
                case "development": level |= 0x20; break;
                case "appop": level |= 0x40; break;
                case "pre23": level |= 0x80; break;
                case "installer": level |= 0x100; break;
                case "verifier": level |= 0x200; break;
                case "preinstalled": level |= 0x400; break;
                case "setup": level |= 0x800; break;
                case "instant": level |= 0x1000; break;
                case "runtime": level |= 0x2000; break;
                default: break;
            }
        }
        return level;
    }

    /**
     * Merge the components of every installed feature split into the base
     * manifest's &lt;application&gt;. An unreadable split is logged and skipped,
     * leaving the base manifest untouched.
     */
    private static void mergeFeatureSplits(Document doc, Element root, String apkPath) {
        // InstalledSplits.splitsOf supplies the split files for the base apk; with none, or when
        // the base has no <application>, the document is left unchanged.
        List<File> splits = InstalledSplits.splitsOf(new File(apkPath));
        if (splits.isEmpty()) return;
        Element appEl = firstChildElement(root, "application");
        if (appEl == null) return;
        // getAttribute gives "" when the base has no package, in which case the package check
        // below is skipped and any feature split merges.
        String pkg = root.getAttribute("package");
        for (File sf : splits) {
            Document sDoc;
            try (java.util.zip.ZipFile zf = new java.util.zip.ZipFile(sf)) {
                ZipEntry e = zf.getEntry("AndroidManifest.xml");
                // A split without AndroidManifest.xml is skipped without a log line.
                if (e == null) continue;
                try (java.io.InputStream in = zf.getInputStream(e)) {
                    sDoc = BinaryXmlParser.parse(in.readAllBytes());
                }
            } catch (Throwable t) {
                NativeLog.w(TAG, "split manifest unreadable: " + sf.getName() + ": " + t);
                continue;
            }
            Element sRoot = sDoc.getDocumentElement();
            // only FEATURE splits merge in; and never into a different package.
            if (!"true".equalsIgnoreCase(sRoot.getAttributeNS(
                    "http://schemas.android.com/apk/res/android", "isFeatureSplit"))) continue;
            // A split declaring a different package, or none, is not merged into a base that has
            // one.
            if (!pkg.isEmpty() && !pkg.equals(sRoot.getAttribute("package"))) continue;
            Element sApp = firstChildElement(sRoot, "application");
            if (sApp == null) continue;
            int merged = 0;
            for (Node n = sApp.getFirstChild(); n != null; n = n.getNextSibling()) {
                if (n.getNodeType() != Node.ELEMENT_NODE) continue;
                if (!SPLIT_COMPONENT_TAGS.contains(n.getNodeName())) continue;
                // importNode with deep=true copies the component with its intent-filters and
                // meta-data into the base document; appending places it after the base's own
                // children, so base declarations come first in every later walk.
                appEl.appendChild(doc.importNode(n, true));
                merged++;
            }
            NativeLog.i(TAG, "feature split " + sRoot.getAttribute("split")
                    + ": merged " + merged + " component(s)");
        }
    }

    /**
     * Direct children only, matched by qualified node name; the first match wins.
     */
    private static Element firstChildElement(Element parent, String localName) {
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n.getNodeType() == Node.ELEMENT_NODE && localName.equals(n.getNodeName())) {
                return (Element) n;
            }
        }
        return null;
    }

    /** A component's class name as Android reads it: ".Main" and a bare "Main" are relative to
     *  the package, a dotted name is kept. */
    static String qualify(String pkg, String name) {
        // Example with package com.x: ".Main" gives com.x.Main, "Main" gives com.x.Main and
        // "org.y.Main" is unchanged; null and empty pass through.
        if (name == null || name.isEmpty()) return name;
        if (name.startsWith(".")) return pkg + name;
        return name.contains(".") ? name : pkg + "." + name;
    }

    private static String findLaunchable(Element root, String pkg, String tag, boolean isAlias,
                                         String category) {
        // getElementsByTagName walks the whole document in order, so the first matching element
        // wins, including components merged from feature splits.
        NodeList nl = root.getElementsByTagName(tag);
        for (int i = 0; i < nl.getLength(); i++) {
            Element el = (Element) nl.item(i);
            if ("false".equalsIgnoreCase(
                    el.getAttributeNS(
                            "http://schemas.android.com/apk/res/android", "enabled"))) {
                continue;
            }
            // For an alias the returned name is its targetActivity; an alias without one is
            // skipped.
            String name = isAlias
                    ? el.getAttributeNS("http://schemas.android.com/apk/res/android", "targetActivity")
                    : el.getAttributeNS("http://schemas.android.com/apk/res/android", "name");
            if (name == null || name.isEmpty()) continue;
            NodeList intentFilters = el.getChildNodes();
            for (int j = 0; j < intentFilters.getLength(); j++) {
                Node node = intentFilters.item(j);
                if (node.getNodeType() != Node.ELEMENT_NODE) continue;
                if (!"intent-filter".equals(node.getNodeName())) continue;
                boolean hasMain = false;
                boolean hasCategory = false;
                NodeList intentFilterChildren = node.getChildNodes();
                for (int k = 0; k < intentFilterChildren.getLength(); k++) {
                    Node n = intentFilterChildren.item(k);
                    if (n.getNodeType() != Node.ELEMENT_NODE) continue;
                    String localName = n.getNodeName();
                    String attrName = ((Element) n).getAttributeNS(
                            "http://schemas.android.com/apk/res/android", "name");
                    if ("action".equals(localName)
                            && "android.intent.action.MAIN".equals(attrName)) hasMain = true;
                    else if ("category".equals(localName)
                            && category.equals(attrName)) hasCategory = true;
                }
                // MAIN and the category must sit in the same intent-filter; spreading them across
                // two filters does not match.
                if (hasMain && hasCategory) {
                    // Same qualification rule as qualify, so ".Main" and "Main" both gain the
                    // package prefix.
                    if (name.startsWith(".")) return pkg + name;
                    if (!name.contains(".")) return pkg + "." + name;
                    return name;
                }
            }
        }
        return null;
    }
}
