package com.calvebex.loader;

import android.text.Editable;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

/**
 * Decides what key events and view text may be logged.
 *
 * <p><b>Policy.</b> By default only non-printable key identity is
 * logged; printable keys become {@link #REDACTED_KEY} and editor text
 * becomes a length-only mask.
 *
 * <p>{@code CALVEBEX_TRACE_KEYS=1} logs exact keys and editor text, except
 * while a password-like input target is active (or that cannot be
 * determined), in which case the masks stay.
 */
public final class KeyLogPolicy {
    static final String TAG = "Mac.apk.Touch";

    private KeyLogPolicy() {
    }

    /** {@code CALVEBEX_TRACE_KEYS=1}: exact non-password key logging.
     *  Off by default. */
    static final boolean TRACE_KEYS = "1".equals(System.getenv("CALVEBEX_TRACE_KEYS"));

    /** The complete replacement for a masked key line. */
    public static final String REDACTED_KEY = "key=<printable>";

    private static volatile boolean sBannerLogged;

    private static void banner() {
        if (sBannerLogged) return;
        sBannerLogged = true;
        NativeLog.w(TAG, "CALVEBEX_TRACE_KEYS=1: key values and editor text are "
                + "logged (never while a password field is the input target)");
    }

    /** Android KeyEvent meta masks for the Ctrl and Meta modifiers. */
    private static final int META_CTRL_MASK = 4096 | 8192 | 16384;
    private static final int META_META_MASK = 65536 | 131072 | 262144;

    /** Whether {@code unicode} is a printable character. */
    static boolean printable(int unicode) {
        // Code points below 0x20, and 0x7f itself, count as non-printable; 0, meaning no
        // character, is non-printable.
        return unicode >= 0x20 && unicode != 0x7f;
    }

    /** Key codes of navigation, editing, modifier and system keys whose
     *  identity reveals no typed text. */
    static boolean controlKey(int keyCode) {
        switch (keyCode) {
            case 0:
            case 3: case 4: case 19: case 20: case 21: case 22:
            case 23: case 24: case 25: case 26: case 57: case 58:
            case 59: case 60: case 61: case 66: case 67: case 82:
            case 84: case 92: case 93: case 111: case 112: case 113:
            case 114: case 115: case 116: case 117: case 118: case 119:
            case 120: case 121: case 122: case 123: case 124: case 143:
            case 160: case 164: case 187:
                return true;
            default:
                // KEYCODE_F1..KEYCODE_F12
                return keyCode >= 131 && keyCode <= 142;
        }
    }

    static boolean identityIsSafe(int keyCode, int unicode, int meta) {
        // A key that produces a printable character is never safe, even as a control key or inside
        // a shortcut.
        if (printable(unicode)) return false;
        if (controlKey(keyCode)) return true;
        // Other non-printable keys are only logged as part of a
        // Ctrl/Meta shortcut.
        return (meta & (META_CTRL_MASK | META_META_MASK)) != 0;
    }

    /**
     * Is the current input target password-like? A failing query is
     * treated as "yes", so logging stays masked.
     */
    static boolean passwordTarget() {
        try {
            return android.app.MacApkFramework.calvebexPasswordTargetActive();
        } catch (Throwable t) {
            return true; // fail masked
        }
    }

    /**
     * The log text for one key. The password probe runs only in trace
     * mode.
     */
    public static String key(int keyCode, int unicode, int meta) {
        boolean trace = TRACE_KEYS;
        if (trace) banner();
        return describeKey(keyCode, unicode, meta, trace,
                trace && passwordTarget());
    }

    /** Pure decision core of {@link #key} with the verdict passed in. */
    static String describeKey(int keyCode, int unicode, int meta,
                                      boolean trace, boolean password) {
        // Safe identities are always logged exactly; everything else is masked unless tracing with
        // no password target.
        if ((!trace || password) && !identityIsSafe(keyCode, unicode, meta)) {
            return REDACTED_KEY;
        }
        return "keyCode=" + keyCode + " unicode=" + unicode + " meta=" + meta;
    }

    /**
     * The log text for a view's text. Text of password views and of
     * editable views is masked to its length ({@code <redacted:N>});
     * editable non-password text is shown exactly only in trace mode
     * while the current input target is not password-like.
     */
    public static String viewText(TextView view, CharSequence text) {
        if (text == null || text.length() == 0) return "";
        boolean password = false;
        try {
            password = view.isAnyPasswordInputType()
                    || view.getTransformationMethod() instanceof android.text.method.PasswordTransformationMethod;
        } catch (Throwable t) {
            password = true; // fail masked
        }
        // A password view counts as editable, so the second probe is skipped.
        boolean editable = password;
        if (!editable) {
            try {
                editable = (view instanceof EditText) || view.onCheckIsTextEditor()
                        || (text instanceof Editable);
            } catch (Throwable t) {
                editable = true; // fail masked
            }
        }
        if (password || editable) {
            // Password views stay masked even in trace mode. For example, six characters of text
            // log as "<redacted:6>".
            if (!password && TRACE_KEYS && !passwordTarget()) {
                banner();
                return text.toString();
            }
            return redactedText(text.length());
        }
        // Text that is neither editable nor a password is logged as is.
        return text.toString();
    }

    /** The length-only mask; {@code length} is the character count. */
    static String redactedText(int length) {
        return "<redacted:" + length + ">";
    }

    /**
     * Rewrite one injected script line for logging: a {@code keyev}
     * line (optionally after a {@code +} prefix token) has its key
     * fields replaced by {@link #key}'s verdict; a malformed
     * {@code keyev} line becomes {@code keyev <unparsed>}. Other lines
     * are returned unchanged.
     */
    public static String injectLine(String line) {
        if (line == null) return "null";
        // An empty line splits to a single empty token, so it is returned unchanged.
        String[] t = line.trim().split("\\s+");
        // Example: "+5 keyev d 29 97 0" keeps "+5 keyev d " and adds key(29, 97, 0); 97 is
        // printable, so outside trace mode the result is "+5 keyev d key=<printable>".
        int k = t.length > 0 && t[0].startsWith("+") ? 1 : 0;
        if (t.length < k + 1 || !"keyev".equals(t[k])) return line;
        try {
            // Fewer than four tokens after "keyev" count as unparsed; tokens after the meta field
            // are dropped, and rewritten lines lose their original spacing.
            if (t.length < k + 5) throw new NumberFormatException("short");
            StringBuilder out = new StringBuilder();
            for (int i = 0; i < k; i++) out.append(t[i]).append(' ');
            out.append("keyev ").append(t[k + 1]).append(' ')
                    .append(key(Integer.parseInt(t[k + 2]),
                            Integer.parseInt(t[k + 3]),
                            Integer.parseInt(t[k + 4])));
            return out.toString();
        } catch (RuntimeException parse) {
            return (k == 1 ? t[0] + " " : "") + "keyev <unparsed>";
        }
    }
}
