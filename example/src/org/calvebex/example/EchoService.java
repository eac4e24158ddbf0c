/*
 * Service that logs its bind, start and destroy events to a shared static list and returns a
 * binder that echoes text. Subclasses reuse it unchanged, and because getClass() is used, events
 * and replies carry the subclass's simple name.
 */
package org.calvebex.example;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.os.Parcel;

/** A bound and started service: its binder answers "<service> echo <text> in <its package>". */
public class EchoService extends Service {
    public static final java.util.List<String> EVENTS = new java.util.concurrent.CopyOnWriteArrayList<>();

    @Override public IBinder onBind(Intent intent) {
        EVENTS.add("bind " + getClass().getSimpleName());
        return new Binder() {
            @Override protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) {
                // Only FIRST_CALL_TRANSACTION is handled. Any other code returns false, so the
                // caller gets no reply.
                if (code != FIRST_CALL_TRANSACTION) return false;
                // For input "hi" from RemoteEchoService in package p, the reply is
                // "RemoteEchoService echo hi in p".
                reply.writeString(EchoService.this.getClass().getSimpleName() + " echo " + data.readString()
                        + " in " + getPackageName());
                return true;
            }
        };
    }

    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent or a missing "n" extra both record n=-1.
        String seen = "start " + getClass().getSimpleName() + " n=" + (intent != null ? intent.getIntExtra("n", -1) : -1);
        EVENTS.add(seen);
        System.err.println("[example] " + seen);
        return START_NOT_STICKY;
    }

    @Override public void onDestroy() {
        EVENTS.add("destroy " + getClass().getSimpleName());
    }
}
