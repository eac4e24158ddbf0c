package com.calvebex.loader;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.HashMap;
import java.util.Map;

/** Names of the framework's attribute ids ({@code android.R.attr}), e.g. 0x010100af -> "gravity". */
final class FrameworkAttrIds {
    private FrameworkAttrIds() {}

    private static volatile Map<Integer, String> sNames;

    /** The attribute's name, or null for an id the framework doesn't define. */
    static String name(int id) {
        Map<Integer, String> names = sNames;
        if (names == null) {
            names = new HashMap<>();
            try {
                for (Field f : Class.forName("android.R$attr").getFields())
                    if (Modifier.isStatic(f.getModifiers()) && f.getType() == int.class)
                        names.putIfAbsent(f.getInt(null), f.getName());
            } catch (Throwable t) {
                NativeLog.w("FrameworkAttrIds", "android.R.attr unreadable: " + t);
            }
            sNames = names;
        }
        return names.get(id);
    }
}
