package com.calvebex.loader;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * The "dangerous"-permission → permission-group table.
 *
 * <p>Each tracked permission maps to the group whose dialog it belongs to and to the
 * API level from which it is a runtime permission. A permission with no entry below
 * is not tracked, and no dialog is shown for it.</p>
 *
 * <p>Besides the table, this class answers small questions about one permission:
 * background permissions and their foreground preconditions, compatibility splits,
 * and prompt names.</p>
 */
public final class RuntimePermissionGroups {
    // ---- permission-group names (android.permission-group.*) ----

    public static final String GROUP_CONTACTS = "android.permission-group.CONTACTS";
    public static final String GROUP_CALENDAR = "android.permission-group.CALENDAR";
    public static final String GROUP_SMS = "android.permission-group.SMS";
    public static final String GROUP_MICROPHONE = "android.permission-group.MICROPHONE";
    public static final String GROUP_ACTIVITY_RECOGNITION = "android.permission-group.ACTIVITY_RECOGNITION";
    public static final String GROUP_CAMERA = "android.permission-group.CAMERA";
    public static final String GROUP_CALL_LOG = "android.permission-group.CALL_LOG";
    public static final String GROUP_PHONE = "android.permission-group.PHONE";
    public static final String GROUP_SENSORS = "android.permission-group.SENSORS";
    public static final String GROUP_NEARBY_DEVICES = "android.permission-group.NEARBY_DEVICES";
    public static final String GROUP_NOTIFICATIONS = "android.permission-group.NOTIFICATIONS";
    public static final String GROUP_LOCATION = "android.permission-group.LOCATION";

    /**
     * Frequently referenced permission names.
     */
    public static final String PERM_CAMERA = "android.permission.CAMERA";
    public static final String PERM_RECORD_AUDIO = "android.permission.RECORD_AUDIO";
    public static final String PERM_POST_NOTIFICATIONS = "android.permission.POST_NOTIFICATIONS";
    public static final String PERM_BODY_SENSORS = "android.permission.BODY_SENSORS";
    public static final String PERM_BODY_SENSORS_BACKGROUND = "android.permission.BODY_SENSORS_BACKGROUND";
    public static final String PERM_ACCESS_BACKGROUND_LOCATION = "android.permission.ACCESS_BACKGROUND_LOCATION";
    public static final String PERM_ACTIVITY_RECOGNITION = "android.permission.ACTIVITY_RECOGNITION";
    public static final String PERM_READ_PHONE_STATE = "android.permission.READ_PHONE_STATE";
    public static final String PERM_READ_PHONE_NUMBERS = "android.permission.READ_PHONE_NUMBERS";

    private RuntimePermissionGroups() {}

    // ---- table ----

    /** {permission, group, sinceLevel}. A permission absent from this table triggers no dialog. */
    private static final Object[][] TABLE = {
        // CONTACTS
        {"android.permission.READ_CONTACTS", GROUP_CONTACTS, 1},
        {"android.permission.WRITE_CONTACTS", GROUP_CONTACTS, 1},
        {"android.permission.GET_ACCOUNTS", GROUP_CONTACTS, 1},
        // CALENDAR
        {"android.permission.READ_CALENDAR", GROUP_CALENDAR, 1},
        {"android.permission.WRITE_CALENDAR", GROUP_CALENDAR, 1},
        // SMS
        {"android.permission.SEND_SMS", GROUP_SMS, 1},
        {"android.permission.RECEIVE_SMS", GROUP_SMS, 1},
        {"android.permission.READ_SMS", GROUP_SMS, 1},
        {"android.permission.RECEIVE_WAP_PUSH", GROUP_SMS, 1},
        {"android.permission.RECEIVE_MMS", GROUP_SMS, 1},
        {"android.permission.READ_CELL_BROADCASTS", GROUP_SMS, 1},
        // MICROPHONE
        {"android.permission.RECORD_AUDIO", GROUP_MICROPHONE, 1},
        // ACTIVITY_RECOGNITION
        {"android.permission.ACTIVITY_RECOGNITION", GROUP_ACTIVITY_RECOGNITION, 29},
        // CAMERA
        {"android.permission.CAMERA", GROUP_CAMERA, 1},
        // CALL_LOG
        {"android.permission.READ_CALL_LOG", GROUP_CALL_LOG, 16},
        {"android.permission.WRITE_CALL_LOG", GROUP_CALL_LOG, 16},
        {"android.permission.PROCESS_OUTGOING_CALLS", GROUP_CALL_LOG, 1},
        // PHONE
        {"android.permission.READ_PHONE_STATE", GROUP_PHONE, 1},
        {"android.permission.READ_PHONE_NUMBERS", GROUP_PHONE, 26},
        {"android.permission.CALL_PHONE", GROUP_PHONE, 1},
        {"android.permission.ADD_VOICEMAIL", GROUP_PHONE, 14},
        {"android.permission.USE_SIP", GROUP_PHONE, 9},
        {"android.permission.ANSWER_PHONE_CALLS", GROUP_PHONE, 26},
        {"android.permission.ACCEPT_HANDOVER", GROUP_PHONE, 28},
        // SENSORS
        {"android.permission.BODY_SENSORS", GROUP_SENSORS, 20},
        {"android.permission.BODY_SENSORS_BACKGROUND", GROUP_SENSORS, 33},
        // NEARBY_DEVICES
        {"android.permission.BLUETOOTH_ADVERTISE", GROUP_NEARBY_DEVICES, 31},
        {"android.permission.BLUETOOTH_CONNECT", GROUP_NEARBY_DEVICES, 31},
        {"android.permission.BLUETOOTH_SCAN", GROUP_NEARBY_DEVICES, 31},
        {"android.permission.UWB_RANGING", GROUP_NEARBY_DEVICES, 31},
        {"android.permission.NEARBY_WIFI_DEVICES", GROUP_NEARBY_DEVICES, 33},
        // NOTIFICATIONS
        {"android.permission.POST_NOTIFICATIONS", GROUP_NOTIFICATIONS, 33},
        // LOCATION — only the background component is tracked here.
        {"android.permission.ACCESS_BACKGROUND_LOCATION", GROUP_LOCATION, 29},
    };

    /**
     * A linear scan that returns the first matching row, so a duplicated permission uses its
     * earliest entry. A null name matches nothing.
     */
    private static Object[] row(String permission) {
        if (permission == null) return null;
        for (Object[] pair : TABLE) {
            if (pair[0].equals(permission)) return pair;
        }
        return null;
    }

    // ---- queries ----

    /** Whether the permission is a "dangerous" one the spawn flow has a dialog for. */
    public static boolean isTracked(String permission) {
        return row(permission) != null;
    }

    /** The API level from which the permission is tracked; {@link Integer#MAX_VALUE} if it is not tracked. */
    public static int sinceLevel(String permission) {
        Object[] pair = row(permission);
        // Returning MAX_VALUE for an untracked permission means that no target SDK reaches its
        // since level.
        return pair == null ? Integer.MAX_VALUE : (int) pair[2];
    }

    /**
     * The group whose dialog this permission belongs to at the app's target SDK:
     * {@code null} when the permission is not tracked or is not yet a runtime
     * permission at that level. CALL_LOG folds into PHONE below API 28.
     */
    public static String groupOf(String permission, int targetSdk) {
        Object[] pair = row(permission);
        if (pair == null) return null;
        // READ_PHONE_NUMBERS has a since level of 26: a targetSdk of 25 gives null, and 26 gives
        // GROUP_PHONE.
        if (targetSdk < (int) pair[2]) return null;
        String group = (String) pair[1];
        // CALL_LOG is a Pie group; on anything older it folded into PHONE.
        if (GROUP_CALL_LOG.equals(group) && targetSdk < 28) {
            return GROUP_PHONE;
        }
        return group;
    }

    /** Whether the permission may only be requested after one of {@link #foregroundOf}. */
    public static boolean isBackground(String permission) {
        // Exactly these two; they match the two background prompt names below.
        return PERM_ACCESS_BACKGROUND_LOCATION.equals(permission)
                || PERM_BODY_SENSORS_BACKGROUND.equals(permission);
    }

    /** The foreground precondition a background permission needs first; empty if none. */
    public static List<String> foregroundOf(String permission) {
        if (PERM_ACCESS_BACKGROUND_LOCATION.equals(permission)) {
            // The returned lists are fixed-size or immutable, so callers must copy them before
            // changing them.
            return Arrays.asList(
                    "android.permission.ACCESS_FINE_LOCATION",
                    "android.permission.ACCESS_COARSE_LOCATION");
        }
        if (PERM_BODY_SENSORS_BACKGROUND.equals(permission)) {
            return Collections.singletonList(PERM_BODY_SENSORS);
        }
        return Collections.emptyList();
    }
    // ---- compatibility splits ----

    /** {permission, newSdk, split}: {@code permission} implicitly grants {@code split} to targetSdk < newSdk. */
    private static final Object[][] SPLITS = {
        {"com.google.android.gms.permission.ACTIVITY_RECOGNITION", 29, PERM_ACTIVITY_RECOGNITION},
        {"android.permission.ACCESS_FINE_LOCATION", 29, PERM_ACCESS_BACKGROUND_LOCATION},
        {"android.permission.ACCESS_COARSE_LOCATION", 29, PERM_ACCESS_BACKGROUND_LOCATION},
        {"android.permission.READ_PHONE_STATE", 30, PERM_READ_PHONE_NUMBERS},
        {"android.permission.BLUETOOTH", 31, "android.permission.BLUETOOTH_SCAN"},
        {"android.permission.BLUETOOTH", 31, "android.permission.BLUETOOTH_CONNECT"},
        {"android.permission.BLUETOOTH", 31, "android.permission.BLUETOOTH_ADVERTISE"},
        {"android.permission.BLUETOOTH_ADMIN", 31, "android.permission.BLUETOOTH_SCAN"},
        {"android.permission.BLUETOOTH_ADMIN", 31, "android.permission.BLUETOOTH_CONNECT"},
        {"android.permission.BLUETOOTH_ADMIN", 31, "android.permission.BLUETOOTH_ADVERTISE"},
        {"android.permission.BODY_SENSORS", 33, PERM_BODY_SENSORS_BACKGROUND},
    };

    /** The permissions in {@code granted} that implicitly grant {@code permission} at the app's targetSdk. */
    public static List<String> implicitSources(String permission, int targetSdk, Collection<String> granted) {
        List<String> result = new ArrayList<>();
        if (permission == null || granted == null) return result;
        // For BLUETOOTH_SCAN at targetSdk 30 with BLUETOOTH and BLUETOOTH_ADMIN granted, the
        // result is both sources in SPLITS order. At targetSdk 31 it is empty.
        for (Object[] split : SPLITS) {
            if (permission.equals(split[2])
                    && targetSdk < (int) split[1]
                    && granted.contains((String) split[0])) {
                result.add((String) split[0]);
            }
        }
        return result;
    }

    /** POST_NOTIFICATIONS counts as granted for apps targeting below API 33. */
    public static boolean notificationsPreGranted(String permission, int targetSdk) {
        // The comparison is strict: a targetSdk of 32 is pre-granted, and 33 is not.
        return PERM_POST_NOTIFICATIONS.equals(permission) && targetSdk < 33;
    }

    /**
     * Prompt name for a permission: its last component, lowercased, no mapping table.
     * Returns null for a null name.
     */
    public static String promptName(String permission) {
        if (permission == null) return null;
        // "android.permission.CAMERA" gives "camera", and a name without a dot is lowercased
        // whole. Locale.ROOT keeps the result independent of the device locale.
        int dot = permission.lastIndexOf('.');
        String last = dot >= 0 ? permission.substring(dot + 1) : permission;
        return last.toLowerCase(java.util.Locale.ROOT);
    }

    /**
     * The "_background" prompt name for the two background permissions, or null
     * when there isn't one.
     */
    public static String backgroundPromptName(String permission) {
        // These names are fixed here rather than derived from promptName.
        if (PERM_ACCESS_BACKGROUND_LOCATION.equals(permission)) return "location_background";
        if (PERM_BODY_SENSORS_BACKGROUND.equals(permission)) return "sensors_background";
        return null;
    }

    public static List<String> all() {
        // Returns a new list in TABLE order on each call, so callers may modify it.
        List<String> permissions = new ArrayList<>(TABLE.length);
        for (Object[] pair : TABLE) permissions.add((String) pair[0]);
        return permissions;
    }
}
