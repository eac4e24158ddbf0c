package com.calvebex.loader;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Receiving side of cross-app activity starts for our bundles. Envelopes
 * are dropped into the bundle's inbox directory and drained whenever the
 * doorbell rings or a bundle's window is activated.
 *
 * Enabled only when the SharedStorage {@code android/} root lies inside
 * an {@code .app} bundle, which names the inbox.
 * {@code CALVEBEX_XAPP_RECEIVE=0} turns this off.
 */
public final class IntentInbox {
    private static final String TAG = "Mac.apk.XAPP";

    /** Master switch for the receiving side. */
    static final boolean XAPP_RECEIVE = !"0".equals(System.getenv("CALVEBEX_XAPP_RECEIVE"));

    /** Envelopes older than this are dropped instead of delivered. */
    static final long TTL_MS = parseLong(System.getenv("CALVEBEX_XAPP_TTL_MS"), 30_000L);

    /** Our own package + PackageManager, cached at boot for
     *  {@link #checkTarget}. */
    private static volatile String sOwnPkg;
    private static volatile PackageManager sPm;

    /** The inbox directory, or null until boot wiring resolves it. */
    private static volatile File sInbox;

    private IntentInbox() {
    }

    /**
     * Boot-time wiring. Resolves the inbox, binds the doorbell, drains
     * anything already waiting, and returns the consumed first
     * envelope's intent for the root activity, or null.
     */
    static Intent bootTakeRoot(String ownPkg, PackageManager pm) {
        if (!XAPP_RECEIVE) return null;
        // The root must be <name>.app/Contents/android; for /x/Foo.app/Contents/android the bundle
        // is /x/Foo.app and the inbox /x/Foo.app/Contents/android/.calvebex/intents.
        String android = SharedStorage.androidRoot();
        if (android == null) return null;
        File dir = new File(android);
        File contents = dir.getParentFile();
        File bundle = contents == null ? null : contents.getParentFile();
        if (!"android".equals(dir.getName())
                || contents == null || !"Contents".equals(contents.getName())
                || bundle == null || !bundle.getName().endsWith(".app")) {
            return null; // not running from <BUNDLE>.app/Contents/android
        }
        // These are set only once the layout check passes; until then sInbox stays null and every
        // other entry point returns early.
        sOwnPkg = ownPkg;
        sPm = pm;
        sInbox = new File(dir, ".calvebex/intents");

        // Bind before the initial read so no write can slip between the
        // two. Each doorbell ring drains both the host URL intake and
        // this inbox.
        CrossAppDoorbell.serve(bundle.getPath(), () -> {
            HostUrlIntake.postDrain();
            postDrain();
        });

        List<IntentEnvelope> all = readAll();
        if (all.isEmpty()) return null;
        // The first envelope in file-name order becomes the root intent and goes back to the
        // caller instead of being delivered.
        IntentEnvelope first = all.remove(0);
        NativeLog.i(TAG, "[XAPP] recv " + first.targetClass + " from "
                + first.senderPackage + " -> ROOT (cold, age "
                + (System.currentTimeMillis() - first.createdAtMillis) + " ms)");
        // The referrer is recorded before the intent is returned, so the root activity sees its
        // sender.
        noteReferrer(first);
        // The remaining envelopes are posted to the owner's UI thread rather than delivered
        // inline.
        for (IntentEnvelope rest : all) deliverLater(rest);
        return first.intent;
    }

    /**
     * A bundle's window came forward: drain pending host URLs first,
     * then queued envelopes.
     */
    public static void calvebexOnActivated() {
        HostUrlIntake.postDrain();
        postDrain();
    }

    /**
     * Relaunch handshake for an emptied task: consumes the oldest
     * envelope for the intent the fresh root activity picks up; the
     * rest are delivered afterwards.
     */
    static Intent takeForRelaunch() {
        if (!XAPP_RECEIVE || sInbox == null) return null;
        List<IntentEnvelope> all = readAll();
        if (all.isEmpty()) return null;
        IntentEnvelope first = all.remove(0);
        noteReferrer(first);
        NativeLog.i(TAG, "[XAPP] recv " + first.targetClass + " from "
                + first.senderPackage + " -> ROOT of the emptied task");
        for (IntentEnvelope rest : all) deliverLater(rest);
        return first.intent;
    }

    /** Schedule a drain of the inbox on the owner's UI thread. */
    static void postDrain() {
        if (!XAPP_RECEIVE || sInbox == null) return;
        try {
            // If posting fails, the drain is only logged. Nothing has been read yet, so the files
            // wait for the next ring or activation.
            ActivityHost.calvebexPostOnOwner(IntentInbox::drainNow);
        } catch (Throwable t) {
            NativeLog.w(TAG, "drain post failed: " + t);
        }
    }

    /** Deliver everything queued now. */
    static void drainNow() {
        if (sInbox == null) return;
        // readAll has already deleted these files, so a delivery that throws is not retried.
        for (IntentEnvelope envelope : readAll()) deliverNow(envelope);
    }

    /** Deliver one envelope from inside a posted UI runnable. */
    private static void deliverLater(IntentEnvelope envelope) {
        ActivityHost.calvebexPostOnOwner(() -> deliverNow(envelope));
    }

    private static void deliverNow(IntentEnvelope envelope) {
        noteReferrer(envelope);
        try {
            // Exceptions are logged and swallowed so one failing envelope does not stop the rest
            // of the drain loop.
            ActivityHost.calvebexDeliverCrossApp(envelope.intent, envelope.senderPackage);
        } catch (Throwable t) {
            NativeLog.w(TAG, "[XAPP] delivery of " + envelope.targetClass
                    + " threw: " + t);
        }
    }

    /** Record the intent's sender as its referrer before delivery. */
    private static void noteReferrer(IntentEnvelope envelope) {
        // A null sender is recorded as an empty string.
        ActivityHost.calvebexNoteReferrer(envelope.intent,
                envelope.senderPackage != null ? envelope.senderPackage : "");
    }

    /** Read, parse, validate and consume every due envelope in the
     *  inbox; corrupt/expired files are discarded, not retried. */
    private static List<IntentEnvelope> readAll() {
        List<IntentEnvelope> out = new ArrayList<>();
        File dir = sInbox;
        if (dir == null) return out;
        // Only names ending in ".intent" that do not start with "." count; listFiles yields null
        // when the directory is missing or unreadable.
        File[] entries = dir.listFiles((d, name) -> name.endsWith(".intent") && !name.startsWith("."));
        if (entries == null || entries.length == 0) return out;
        // Lexicographic file-name order is the delivery order, and it decides which envelope
        // becomes the root.
        Arrays.sort(entries);
        for (File f : entries) {
            String[] reason = new String[1];
            IntentEnvelope env = IntentEnvelope.read(f, TTL_MS, reason);
            try {
                // The delete runs before the envelope is judged, so corrupt, expired, refused and
                // accepted files all go; each file is handed out at most once. A failed delete is
                // ignored.
                Files.deleteIfExists(f.toPath()); // consume: single delivery
            } catch (Throwable ignored) {
            }
            if (env == null) {
                NativeLog.w(TAG, "[XAPP] discarded " + f.getName() + ": " + reason[0]);
                continue;
            }
            String refusal = checkTarget(env);
            if (refusal != null) {
                NativeLog.w(TAG, "[XAPP] refused " + env.targetClass + " from "
                        + env.senderPackage + ": " + refusal);
                continue;
            }
            // Extras are unparceled with the app's class loader, so app-defined types in extras
            // can resolve.
            env.intent.setExtrasClassLoader(ActivityHost.calvebexAppClassLoader());
            out.add(env);
        }
        return out;
    }

    /**
     * Only explicit-component intents are accepted: the target package
     * must be ours and the component must match the envelope's target
     * class and be declared, exported and enabled per the
     * PackageManager.
     *
     * @return null if allowed, else a short reason for the log
     */
    private static String checkTarget(IntentEnvelope envelope) {
        // Before boot wiring sets sOwnPkg, every envelope is refused.
        if (sOwnPkg == null || !sOwnPkg.equals(envelope.targetPackage)) {
            return "not our package (" + envelope.targetPackage + ")";
        }
        ComponentName component = envelope.intent.getComponent();
        // Intents without a component are refused, as are components that disagree with the
        // envelope's own package or class fields.
        if (component == null || !sOwnPkg.equals(component.getPackageName())
                || !envelope.targetClass.equals(component.getClassName())) {
            return "component mismatch " + component;
        }
        try {
            // With no cached PackageManager, the target counts as not declared.
            ActivityInfo ai = sPm == null ? null
                    : sPm.getActivityInfo(component, 0);
            if (ai == null) return "not declared";
            if (!ai.exported) return "not exported";
            if (!ai.enabled) return "disabled";
            return null; // resolved and allowed
        } catch (PackageManager.NameNotFoundException e) {
            return "not declared";
        } catch (Throwable t) {
            return "unresolvable: " + t;
        }
    }

    private static long parseLong(String s, long dflt) {
        try {
            // Null, empty or unparseable input gives the default.
            return s == null || s.isEmpty() ? dflt : Long.parseLong(s);
        } catch (NumberFormatException e) {
            return dflt;
        }
    }

}
