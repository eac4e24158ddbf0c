package com.calvebex.loader;

import android.app.Application;
import android.app.LocaleConfig;
import android.app.LocaleManager;
import android.content.res.Resources;
import android.os.LocaleList;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Per-app language selection: lists the languages the app supports and reads or sets
 * the application locales through {@link LocaleManager}.
 */
public final class AppLanguages {
    private AppLanguages() {}

    /**
     * Sorted BCP 47 tags of the languages the app supports: from its {@link LocaleConfig},
     * otherwise from the locales of its resources.
     */
    public static String[] supportedTags() {
        List<String> tags = new ArrayList<>();
        try {
            Application app = android.app.ActivityThread.currentApplication();
            if (app != null) {
                // LocaleConfig lists the languages the app declares. The resource table is used
                // only when that list is empty or cannot be read.
                LocaleList list = new LocaleConfig(app).getSupportedLocales();
                if (list != null && list.size() > 0) {
                    for (int i = 0; i < list.size(); i++) tags.add(list.get(i).toLanguageTag());
                }
            }
            if (tags.isEmpty()) {
                // Fall back to the locales found in the resource table
                Object index = android.app.MacApkFramework.calvebexGetResourceIndex();
                if (index instanceof ResourceIndex) {
                    tags.addAll(((ResourceIndex) index).calvebexResourceLocaleTags());
                }
            }
        } catch (Throwable ignored) {}
        // Tags from both sources are sorted so the order does not depend on where they came from.
        Collections.sort(tags);
        return tags.toArray(new String[0]);
    }

    /** The selected application locales as BCP 47 tags, {@code ""} when none or on failure. */
    public static String selectedTag() {
        try {
            // Several locales come back comma-separated, e.g. "en-US,fr"; with none selected the
            // result is "".
            return android.app.ActivityThread.currentApplication().getSystemService(LocaleManager.class).getApplicationLocales().toLanguageTags();
        } catch (Throwable t) {
            return "";
        }
    }

    /** Selects {@code tag}; null or {@code ""} clears the selection. */
    public static void select(String tag) {
        try {
            LocaleList list = (tag == null || tag.isEmpty())
                    ? LocaleList.getEmptyLocaleList() : LocaleList.forLanguageTags(tag);
            android.app.ActivityThread.currentApplication().getSystemService(LocaleManager.class).setApplicationLocales(list);
        } catch (Throwable t) {
            // A failed selection is only logged; the previous selection stays.
            NativeLog.w("AppLanguages", "select(" + tag + ") failed: " + t);
        }
    }
}
