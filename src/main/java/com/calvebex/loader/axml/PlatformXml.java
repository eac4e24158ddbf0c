package com.calvebex.loader.axml;

import android.content.res.Resources;
import android.content.res.XmlResourceParser;

import com.calvebex.loader.BinaryXmlParser;
import com.calvebex.loader.NativeLog;
import com.calvebex.loader.ResourceIndex;

import java.io.InputStream;
import java.lang.reflect.Method;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Parsers for framework compiled XML resources (package 0x01), read
 * through the ResourceIndex. Returns null whenever the id is not a usable
 * framework XML resource, so callers can fall back to their own path.
 */
public final class PlatformXml {
    private PlatformXml() {}

    private static final String TAG = "Mac.apk.AXML";

    // Parsed blocks and parse misses, keyed by resource path; never evicted.
    private static final ConcurrentHashMap<String, AxmlBlock> BLOCKS =
            new ConcurrentHashMap<>();
    private static final Set<String> MISSES = ConcurrentHashMap.newKeySet();
    /** {index, names} of the last names lookup. */
    private static volatile Object[] namesCache;

    /** Opens any framework XML resource. */
    public static XmlResourceParser open(int cookie) {
        return open(cookie, false);
    }

    /**
     * Opens a framework XML resource only when its path is under
     * res/layout/ or res/layout-*.
     */
    public static XmlResourceParser openLayout(int cookie) {
        return open(cookie, true);
    }

    private static XmlResourceParser open(int cookie, boolean layoutOnly) {
        // The top byte of a resource id is its package; for example, 0x01040000 >>> 24 is 1.
        if ((cookie >>> 24) != 1) return null; // framework package 0x01
        try {
            if (!(android.app.MacApkFramework.calvebexGetResourceIndex() instanceof ResourceIndex idx)) return null;
            String fwPath = pathOf(idx, cookie);
            // A path that failed once is skipped from then on, since misses are never cleared.
            if (fwPath == null || MISSES.contains(fwPath)) return null;
            // The layout check comes before any read, so non-layout paths are neither loaded nor
            // cached.
            if (layoutOnly && !fwPath.startsWith("res/layout/")
                    && !fwPath.startsWith("res/layout-")) return null;
            AxmlBlock block = BLOCKS.get(fwPath);
            if (block == null) {
                byte[] bytes;
                try (InputStream in = idx.openRaw(cookie)) {
                    if (in == null) { MISSES.add(fwPath); return null; }
                    bytes = in.readAllBytes();
                }
                if (!AxmlBlock.isCompiled(bytes)) {
                    // not binary XML
                    MISSES.add(fwPath);
                    return null;
                }
                try {
                    block = AxmlBlock.parse(bytes);
                } catch (IllegalArgumentException bad) {
                    MISSES.add(fwPath);
                    NativeLog.w(TAG, "framework xml " + fwPath + " (0x"
                            + Integer.toHexString(cookie) + ") is not "
                            + "well-formed compiled XML: " + bad.getMessage());
                    return null;
                }
                // Two threads may parse the same path; the first block stored wins, and both
                // return that one.
                AxmlBlock raced = BLOCKS.putIfAbsent(fwPath, block);
                if (raced != null) block = raced;
            }
            // Each call gets its own parser over the shared block, which is never written after
            // parse.
            return new AxmlParser(block, cookie, namesOf(idx));
        } catch (Throwable t) {
            NativeLog.w(TAG, "framework xml 0x"
                    + Integer.toHexString(cookie) + " unavailable: " + t);
            return null;
        }
    }

    /** The res-relative path of a framework XML resource id (value type 3,
     *  path at [2]); null when the id is absent or not a res/*.xml path. */
    public static String pathOf(ResourceIndex idx, int cookie) {
        Object[] v = idx.calvebexFwValueOf(cookie);
        // Value type 3 is a string value; its path text is at [2].
        if (v != null && v.length >= 3 && v[0] instanceof Integer t
                && t == 3 && v[2] instanceof CharSequence cs) {
            String p = cs.toString();
            return (p.startsWith("res/") && p.endsWith(".xml")) ? p : null;
        }
        return null;
    }

    /** The index's Names, fetched reflectively through its calvebexNames
     *  accessor and cached per index; null when unavailable. */
    static BinaryXmlParser.Names namesOf(ResourceIndex idx) {
        // Reading the volatile once keeps the index and its names a matching pair. Only one index
        // is cached, and a different one replaces it.
        Object[] c = namesCache;
        if (c != null && c[0] == idx) return (BinaryXmlParser.Names) c[1];
        BinaryXmlParser.Names v = null;
        try {
            Method m;
            try {
                m = ResourceIndex.class.getMethod("calvebexNames");
            } catch (NoSuchMethodException e) {
                // not public: fall back to the declared method
                Method f =
                        ResourceIndex.class.getDeclaredMethod("calvebexNames");
                f.setAccessible(true);
                m = f;
            }
            if (m.invoke(idx) instanceof BinaryXmlParser.Names names) {
                v = names;
            }
        } catch (Throwable t) {
            NativeLog.w(TAG, "ResourceIndex names unavailable (" + t
                    + "); framework XML values keep their raw spelling");
        }
        // A null result is cached too, so a failed lookup is not retried for the same index.
        namesCache = new Object[]{idx, v};
        return v;
    }

}
