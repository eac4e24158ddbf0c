package com.calvebex.gms;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import com.calvebex.loader.NativeLog;

import java.security.MessageDigest;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Messenger-based register service.
 *
 * <p>Incoming messages: {@code what == 2} acknowledges a data message (id under
 * {@code data.google.message_id}); {@code what == 0} registers and replies with a
 * {@code com.google.android.c2dm.intent.REGISTRATION} {@code Intent} in
 * {@code obj}; any other {@code what} (un)registers and replies with a
 * {@code Bundle} wrapped under {@code "data"}. The outer bundle carries
 * {@code pkg}; the inner {@code data} bundle holds sender/delete/extras.</p>
 *
 * <p>All work runs on a dedicated {@code HandlerThread}.</p>
 */
public final class PushRegisterService extends Service {

    private HandlerThread mThread;
    private Messenger mMessenger;

    @Override
    public void onCreate() {
        mThread = new HandlerThread("calvebex-gms-register");
        mThread.start();
        Handler h = new Handler(mThread.getLooper(), this::handle);
        mMessenger = new Messenger(h);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mMessenger == null ? null : mMessenger.getBinder();
    }

    @Override
    public void onDestroy() {
        if (mThread != null) {
            try { mThread.quitSafely(); } catch (Throwable ignored) {}
        }
    }

    /** Dispatch ONE inbound {@link Message} (runs on our HandlerThread). */
    private boolean handle(Message m) {
        int what = m.what;
        int reqId = m.arg1;
        Messenger replyTo = m.replyTo;
        Bundle outer = m.getData();

        if (what == 2) {
            Bundle inner = innerData(outer);
            String messageId = inner == null ? null : inner.getString("google.message_id");
            McsClient.ackMessage(messageId);
            replyBundle(replyTo, reqId, 1, ackBundle());
            return true;
        }

        // Package comes from the outer bundle, falling back to the inner bag.
        Bundle inner = innerData(outer);
        String pkg = outer != null ? outer.getString("pkg") : null;
        if (pkg == null && inner != null) pkg = inner.getString("pkg");

        Bundle resp = doRegister(pkg, inner);
        if (what == 0) {
            // Register: reply with a REGISTRATION Intent in obj.
            Intent intent = new Intent("com.google.android.c2dm.intent.REGISTRATION");
            if (resp.getString("registration_id") != null) {
                intent.putExtra("registration_id", resp.getString("registration_id"));
            }
            if (resp.getString("error") != null) {
                intent.putExtra("error", resp.getString("error"));
            }
            Message reply = Message.obtain();
            reply.what = 0;
            reply.arg1 = reqId;
            reply.obj = intent;
            send(replyTo, reply);
        } else {
            // Other requests: reply with the result Bundle in the message data
            // -> {unregistered: pkg}, {registration_id: ...} or {error: msg}.
            replyBundle(replyTo, reqId, 1, resp);
        }
        return true;
    }

    /**
     * Core register/unregister. Blocks on the network call; runs on our own
     * HandlerThread.
     *
     * @param pkg      the caller Android package
     * @param inner    bag of request extras (sender/X-subtype/subtype/delete/...)
     * @return {@code {registration_id=...}}, {@code {unregistered=pkg}}, or
     *         {@code {error="..."}}
     */
    private Bundle doRegister(String pkg, Bundle inner) {
        Bundle out = new Bundle();
        try {
            if (pkg == null || pkg.isEmpty()) {
                out.putString("error", "INVALID_PARAMETERS");
                return out;
            }
            String senderId = senderOf(inner);
            boolean delete = inner != null && ("1".equals(inner.getString("delete"))
                    || inner.getBoolean("delete", false));
            GcmRegisterClient.Result r = GcmRegisterClient.register(
                    pkg,
                    senderId,
                    certSha1Of(pkg),
                    versionCodeOf(pkg),
                    targetSdkOf(pkg),
                    extrasFrom(inner),
                    delete);
            if (r.ok()) {
                out.putString("registration_id", r.token);
                // Start the MCS channel so data pushed to the fresh token is delivered to the
                // app's receivers.
                try {
                    McsClient.setDispatcher(dispatcher(getApplicationContext()));
                    McsClient.start();
                } catch (Throwable t) {
                    log("could not start MCS channel after register: " + t);
                }
            } else {
                // An unregister that fails without an error or with a token error
                // is reported as unregistered.
                if (delete && (r.error == null || r.error.contains("token"))) {
                    out.putString("unregistered", pkg);
                } else {
                    out.putString("error", r.error != null ? r.error : "SERVICE_NOT_AVAILABLE");
                }
            }
        } catch (Throwable t) {
            out.putString("error", "SERVICE_NOT_AVAILABLE");
            log("register threw: " + t);
        }
        return out;
    }

    /**
     * Delivers a push to the app's receivers as {@code com.google.android.c2dm.intent.RECEIVE}
     * with the message's data as extras.
     */
    static McsClient.Dispatcher dispatcher(Context app) {
        return (category, data) -> {
            Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE").setPackage(category);
            for (Map.Entry<String, String> e : data.entrySet()) push.putExtra(e.getKey(), e.getValue());
            app.sendBroadcast(push);
        };
    }

    // ---------------- inner-bag accessors (handle inner=null safely) ----------

    /** {@code outer.getBundle("data")} → inner request extras, or null. */
    private static Bundle innerData(Bundle outer) {
        if (outer == null) return null;
        try {
            return outer.getBundle("data");
        } catch (Throwable ignored) {
            return null;
        }
    }

    /** Sender from the inner bag: {@code sender}, else {@code X-subtype}, else {@code subtype}. */
    private static String senderOf(Bundle inner) {
        if (inner == null) return null;
        String sender = inner.getString("sender");
        if (sender == null) sender = inner.getString("X-subtype");
        if (sender == null) sender = inner.getString("subtype");
        return sender;
    }

    /**
     * All other inner String extras as {@code Map<String,String>}. Null keys and
     * non-String values are skipped.
     */
    private static Map<String, String> extrasFrom(Bundle inner) {
        Map<String, String> out = new LinkedHashMap<>();
        if (inner == null) return out;
        for (String k : inner.keySet()) {
            if (k == null) continue;
            // Skip request-control keys.
            if ("pkg".equals(k) || "sender".equals(k) || "delete".equals(k)) continue;
            Object v = inner.get(k);
            if (v instanceof String) out.put(k, (String) v);
        }
        return out;
    }

    // ---------------- caller identity (cert / appVer / targetSdk) -------------

    /** Hex SHA-1 of the caller's first signing cert, or null. */
    private String certSha1Of(String pkg) {
        try {
            PackageInfo pi = getPackageManager()
                    .getPackageInfo(pkg, PackageManager.GET_SIGNATURES);
            Signature[] sigs = pi == null ? null : pi.signatures;
            if (sigs == null || sigs.length <= 0 || sigs[0] == null) return null;
            byte[] der = sigs[0].toByteArray();
            if (der == null || der.length <= 0) return null;
            byte[] sha1 = MessageDigest.getInstance("SHA-1").digest(der);
            StringBuilder sb = new StringBuilder(sha1.length * 2);
            // No colons
            for (byte b : sha1) sb.append(String.format("%02x", b));
            return sb.toString();
        } catch (Throwable t) {
            return null; // not installed / signature unavailable
        }
    }

    /** {@code PackageInfo.versionCode} of pkg, or 1. */
    private int versionCodeOf(String pkg) {
        try {
            PackageInfo pi = getPackageManager().getPackageInfo(pkg, 0);
            return (pi == null || pi.versionCode <= 0) ? 1 : pi.versionCode;
        } catch (Throwable t) {
            return 1;
        }
    }

    /** {@code ApplicationInfo.targetSdkVersion} of pkg, or 0 when unknown. */
    private int targetSdkOf(String pkg) {
        try {
            ApplicationInfo ai = getPackageManager().getApplicationInfo(pkg, 0);
            return (ai == null || ai.targetSdkVersion <= 0) ? 0 : ai.targetSdkVersion;
        } catch (Throwable t) {
            return 0;
        }
    }

    // ---------------- reply shapers ----------------------------------------

    /** {@code what=2} data-message ack result Bundle → {@code {ack=true}}. */
    private static Bundle ackBundle() {
        Bundle b = new Bundle();
        b.putBoolean("ack", true);
        return b;
    }

    /**
     * Reply a Bundle to {@code replyTo}, wrapped under {@code "data"} in the
     * message data. No-op if the caller gave no replyTo.
     */
    private void replyBundle(Messenger replyTo, int reqId, int what, Bundle payload) {
        Bundle wrap = new Bundle();
        wrap.putBundle("data", payload);
        Message reply = Message.obtain();
        reply.what = what;
        reply.arg1 = reqId;
        reply.setData(wrap);
        send(replyTo, reply);
    }

    /** Send a reply; failures are logged and dropped. */
    private void send(Messenger replyTo, Message m) {
        if (replyTo == null) return;
        try {
            replyTo.send(m);
        } catch (RemoteException e) {
            log("reply failed: " + e);
        }
    }

    static void log(String msg) {
        try {
            NativeLog.i("Mac.apk.GMS", "register-svc: " + msg);
        } catch (Throwable t) {
            System.err.println("[register-svc] " + msg);
        }
    }
}
