/*
 * Broadcast receiver that appends each received intent's action to a process-wide list and logs it
 * to stderr.
 */
package org.calvebex.example;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/** Records the broadcasts it receives. */
public class BootReceiver extends BroadcastReceiver {
    /**
     * Static, so the actions collected here outlive each receiver instance and stay readable in
     * this process. Copy-on-write lets other threads iterate it without locking.
     */
    public static final java.util.List<String> RECEIVED = new java.util.concurrent.CopyOnWriteArrayList<>();

    @Override public void onReceive(Context context, Intent intent) {
        RECEIVED.add(intent.getAction());
        System.err.println("[example] received " + intent.getAction());
    }
}
