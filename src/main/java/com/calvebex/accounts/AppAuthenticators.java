package com.calvebex.accounts;

import android.accounts.AccountManager;
import android.accounts.AuthenticatorDescription;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.content.res.Resources;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Discovers APP-OWNED account authenticators by scanning this package's OWN
 * manifest (queryIntentServices) and reading each service's
 * {@code android.accounts.AccountAuthenticator} meta-data.
 *
 * The {@code <account-authenticator>} block is parsed ONLY to capture the
 * description; no other flags are read.
 *
 * The scan result is cached per package name and reused until the package
 * name changes. Empty when no authenticator is declared.
 */
public final class AppAuthenticators {

  private static final String ANDROID_NS = "http://schemas.android.com/apk/res/android";

  /** One discovered authenticator: its identity description + the service that
   *  mints it (the delegation target). */
  public static final class Entry {
    /** The declared identity (type/label/packageName/icon). */
    public final AuthenticatorDescription description;
    /** The service that becomes the authenticator for this type. */
    public final ComponentName service;

    Entry(AuthenticatorDescription description, ComponentName service) {
      this.description = description;
      this.service = service;
    }
  }

  private AppAuthenticators() {}

  /* Cached per-package. Guarded by LOCK so concurrent callers scan once. */
  private static final Object LOCK = new Object();
  /**
   * The cache holds one package's result; asking for a different package rescans and replaces it.
   */
  private static String sPkg;
  private static Map<String, Entry> sByType;

  /**
   * The app-authenticator map for {@code ctx}'s package, scanned once and cached.
   * @return an insertion-ordered (and unmodifiable) type → {@link Entry} map; empty
   *  (also unmodifiable) when nothing is resolvable.
   */
  public static Map<String, Entry> of(Context ctx) {
    if (ctx == null) return Collections.emptyMap();
    String pkg = ctx.getPackageName();
    synchronized (LOCK) {
      // A null package never hits the cache, and scan() returns an empty map for it.
      if (sByType != null && pkg != null && pkg.equals(sPkg)) return sByType;
      Map<String, Entry> m = scan(ctx, pkg);
      sPkg = pkg;
      sByType = m;
      return m;
    }
  }

  private static Map<String, Entry> scan(Context ctx, String pkg) {
    Map<String, Entry> out = new LinkedHashMap<>();
    PackageManager pm = ctx.getPackageManager();
    if (pm == null || pkg == null) return Collections.unmodifiableMap(out);
    List<ResolveInfo> ris;
    try {
      ris = pm.queryIntentServices(
          new Intent(AccountManager.ACTION_AUTHENTICATOR_INTENT).setPackage(pkg),
          PackageManager.GET_META_DATA);
    } catch (Throwable t) {
      System.err.println("[accounts] authenticator scan failed: " + t);
      return Collections.unmodifiableMap(out);
    }
    if (ris == null) return Collections.unmodifiableMap(out);
    for (ResolveInfo ri : ris) {
      ServiceInfo si = (ri == null) ? null : ri.serviceInfo;
      if (si == null) continue;
      android.content.res.XmlResourceParser parser = null;
      try {
        parser = si.loadXmlMetaData(pm, AccountManager.AUTHENTICATOR_META_DATA_NAME);
        // Services without authenticator meta-data are logged and skipped.
        if (parser == null) {
          System.err.println("[accounts] " + si.name
              + ": no " + AccountManager.AUTHENTICATOR_META_DATA_NAME + " meta-data");
    continue;
 }
        Resources res;
        try {
          // The service's own package resources are tried first, then the context's. With null,
          // only literal attribute values can be read.
          res = pm.getResourcesForApplication(si.packageName != null ? si.packageName : pkg);
        } catch (Throwable t) {
          try {
            res = ctx.getResources();
          } catch (Throwable t2) {
            res = null;
          }
        }
        AuthenticatorDescription desc = parse(parser, res,
            si.packageName != null ? si.packageName : pkg);
        if (desc == null) continue;
        // Ties are settled by the order queryIntentServices returns.
        if (out.containsKey(desc.type)) continue; // first registrant wins
        // The component always uses the caller's package, not the service's packageName.
        out.put(desc.type, new Entry(desc,
            new ComponentName(pkg, si.name)));
      } catch (Throwable t) {
        // A failure skips only this service; the scan continues.
        System.err.println("[accounts] " + si.name + ": unparseable authenticator: " + t);
      } finally {
        if (parser != null) {
          // The parser is closed on every path, including the continue statements above.
          try { parser.close(); } catch (Throwable ignore) {}
        }
      }
    }
    if (!out.isEmpty()) {
      System.err.println("[accounts] app authenticators: " + out.keySet());
    }
    return Collections.unmodifiableMap(out);
  }

  /**
   * Parses one {@code <account-authenticator>} block into an {@link
   * AuthenticatorDescription}. Captures ONLY the identity (type/label/packageName/
   * icons + accountPreferences) and {@code customTokens}.
   * {@code parser} may be a framework {@link android.content.res.XmlResourceParser}
   * OR a plain {@link org.xmlpull.v1.XmlPullParser}; both expose the
   * {@code getName()} / {@code getAttributeValue()} surface used here.
   * Returns null on a malformed/missing root.
   */
  public static AuthenticatorDescription parse(org.xmlpull.v1.XmlPullParser parser,
      Resources res, String packageName) throws Exception {
    int type;
    // This skips the prolog to the first start tag, which must be the account-authenticator
    // element.
    while ((type = parser.next()) != org.xmlpull.v1.XmlPullParser.END_DOCUMENT
        && type != org.xmlpull.v1.XmlPullParser.START_TAG) {
      // advance to the root <account-authenticator>
    }
    if (type != org.xmlpull.v1.XmlPullParser.START_TAG
        || !AccountManager.AUTHENTICATOR_ATTRIBUTES_NAME.equals(parser.getName())) {
      return null;
    }
    String accountType = string(parser, res, "accountType");
    // A missing or empty account type drops the whole entry.
    if (accountType == null || accountType.isEmpty()) return null;
    return new AuthenticatorDescription(
        accountType, packageName,
        ref(parser, "label"),
        ref(parser, "icon"),
        ref(parser, "smallIcon"),
        ref(parser, "accountPreferences"),
        // customTokens is the only boolean flag read.
        (parser instanceof android.util.AttributeSet)
            ? ((android.util.AttributeSet) parser).getAttributeBooleanValue(ANDROID_NS, "customTokens", false)
            : Boolean.parseBoolean(parser.getAttributeValue(ANDROID_NS, "customTokens")));
  }

  /* --- XmlPullParser attribute helpers (android:* namespace) ----------- */

  /** String attr: prefer the resolved resource value, else the literal/raw value. */
  private static String string(org.xmlpull.v1.XmlPullParser p, Resources res, String name) {
    // A resource id takes precedence over the literal value.
    int rid = ref(p, name);
    if (rid != 0 && res != null) {
      try { return res.getString(rid); } catch (Throwable ignore) {}
    }
    // Fall back to the literal attribute value.
    String v = p.getAttributeValue(ANDROID_NS, name);
    // A literal that is itself an unresolved resource ref carries no usable value.
    return (v != null && v.startsWith("@")) ? null : v;
  }

  /**
   * The {@code android:<name>} resource ref (0 when the attribute is a
   * literal/absent). Only a parser that implements {@code AttributeSet} carries
   * resource ids; any other parser yields 0 and the literal path supplies values.
   */
  private static int ref(org.xmlpull.v1.XmlPullParser p, String name) {
    if (p instanceof android.util.AttributeSet) {
      return ((android.util.AttributeSet) p).getAttributeResourceValue(ANDROID_NS, name, 0);
    }
    return 0;
  }
}
