// Stand-in for the host natives of HostProxy, which reach into the JDK's own
// sun.net.spi.DefaultProxySelector (its hasSystemProxies flag and its native getSystemProxies,
// i.e. the OS proxy settings) and the VM's saved startup properties. Needs
// --add-opens java.base/sun.net.spi=ALL-UNNAMED and --add-exports java.base/jdk.internal.misc=ALL-UNNAMED;
// without them the calls throw and HostProxy takes its own fallbacks.
package com.calvebex.loader;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.Proxy;
import java.net.ProxySelector;

final class SystemProxies {
    private SystemProxies() {}

    static boolean nativeUsesSystemProxies(ProxySelector selector) {
        try {
            Field f = selector.getClass().getDeclaredField("hasSystemProxies");
            f.setAccessible(true);
            return f.getBoolean(null);
        } catch (ReflectiveOperationException e) {
            throw new UnsupportedOperationException(e);
        }
    }

    static Proxy[] nativeSystemProxies(ProxySelector selector, String scheme, String host) {
        try {
            Method m = selector.getClass().getDeclaredMethod("getSystemProxies", String.class, String.class);
            m.setAccessible(true);
            return (Proxy[]) m.invoke(selector, scheme, host);
        } catch (ReflectiveOperationException e) {
            throw new UnsupportedOperationException(e);
        }
    }

    static String nativeStartupProperty(String key) {
        try {
            return (String) Class.forName("jdk.internal.misc.VM").getMethod("getSavedProperty", String.class)
                    .invoke(null, key);
        } catch (ReflectiveOperationException e) {
            throw new UnsupportedOperationException(e);
        }
    }
}
