package com.calvebex.loader;

import android.os.Build;

/**
 * The default HTTP {@code User-Agent} a CalveBex app sends, built from
 * {@link Build} in the Dalvik format.
 */
public final class HttpAgent {
    /** ART VM version reported in the user agent. */
    static final String ART_VM_VERSION = "2.1.0";

    private HttpAgent() {}

    /** The Dalvik-style UA: {@code Dalvik/<art> (Linux; U; Android
     *  <release>; <model> Build/<id>)}. An empty release becomes "1.0";
     *  empty model/id components are omitted. */
    public static String defaultUserAgent() {
        StringBuilder sb = new StringBuilder(64);
        sb.append("Dalvik/").append(ART_VM_VERSION).append(" (Linux; U; Android ");
        String release = Build.VERSION.RELEASE_OR_CODENAME;
        // An empty release string is reported as "1.0".
        sb.append(release.isEmpty() ? "1.0" : release);
        // The model appears only for release builds. For preview codenames it is left out, e.g.
        // "Dalvik/2.1.0 (Linux; U; Android <release> Build/<id>)".
        if ("REL".equals(Build.VERSION.CODENAME)) {
            String model = Build.MODEL;
            if (!model.isEmpty()) sb.append("; ").append(model);
        }
        String id = Build.ID;
        if (!id.isEmpty()) sb.append(" Build/").append(id);
        sb.append(')');
        return sb.toString();
    }

    /**
     * Sets the JVM-wide {@code http.agent} property to
     * {@link #defaultUserAgent()}. Failures to set it are ignored.
     * {@code CALVEBEX_HTTP_AGENT_DALVIK=0} opts out.
     */
    public static void install() {
        // Only the exact value "0" opts out. Unset or any other value installs the agent.
        if ("0".equals(System.getenv("CALVEBEX_HTTP_AGENT_DALVIK"))) return;
        try {
            // JVM-wide, so it affects every later connection that falls back to http.agent.
            System.setProperty("http.agent", defaultUserAgent());
        } catch (Throwable ignored) {
            // property could not be set: keep the existing value
        }
    }
}
