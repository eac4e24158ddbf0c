package com.calvebex.loader;

import java.io.FileDescriptor;
import java.lang.reflect.Field;

/**
 * Maps Android field names requested via reflection to their host-side
 * equivalents: {@code java.io.FileDescriptor.descriptor} resolves to the
 * host's {@code fd} field.
 */
public final class LibcoreFields {

    private LibcoreFields() {}

    /**
     * The host-side name for the requested field of {@code cls}, or null
     * if there is no mapping.
     */
    static String hostName(Class<?> cls, String requested) {
        // Only FileDescriptor's "descriptor" is mapped; every other class and field gives null.
        if (cls == FileDescriptor.class && "descriptor".equals(requested)) {
            return "fd";
        }
        return null;
    }

    /**
     * Replacement for {@code Class.getDeclaredField}: a mapped name is
     * tried first under its host-side name, then the requested name.
     */
    public static Field getDeclaredField(Class<?> cls, String name) throws NoSuchFieldException {
        // Keep Class.getDeclaredField's NPE contract.
        if (cls == null) throw new NullPointerException();
        // Try the host-side name first; fall back to the requested field.
        String hostName = hostName(cls, name);
        if (hostName != null) {
            try {
                // If the host field is absent, control falls through so the exception names the
                // requested field.
                return cls.getDeclaredField(hostName);
            } catch (NoSuchFieldException ignored) {
            }
        }
        return cls.getDeclaredField(name);
    }

}
