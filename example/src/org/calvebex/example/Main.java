/*
 * Launcher activity that shows a single TextView and binds an echo service in another package.
 * Once connected, it sends "hello" through one binder transaction and puts the reply in that view.
 * The binding made in onCreate is released in onDestroy through the same connection object.
 */
package org.calvebex.example;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcel;
import android.widget.TextView;

/** The launcher activity: it binds the peer package's echo service and shows its answer. */
public class Main extends Activity {
    /**
     * One connection object is kept in a field because unbindService must receive the same
     * instance that bindService got.
     */
    private final ServiceConnection echo = new ServiceConnection() {
        @Override public void onServiceConnected(ComponentName name, IBinder service) {
            Parcel data = Parcel.obtain(), reply = Parcel.obtain();
            try {
                data.writeString("hello");
                // This is a synchronous call that writes "hello" and reads back one string,
                // matching the echo binder's protocol. Failures are logged, not rethrown.
                service.transact(IBinder.FIRST_CALL_TRANSACTION, data, reply, 0);
                String answer = reply.readString();
                ((TextView) findViewById(android.R.id.text1)).setText(answer);
                System.err.println("[example] " + name.flattenToShortString() + " answered: " + answer);
            } catch (Exception e) {
                System.err.println("[example] echo failed: " + e);
            } finally {
                // Both parcels come from the pool and are returned in finally, whether or not the
                // transaction succeeded.
                data.recycle();
                reply.recycle();
            }
        }

        @Override public void onServiceDisconnected(ComponentName name) {}
    };

    @Override protected void onCreate(Bundle state) {
        super.onCreate(state);
        TextView text = new TextView(this);
        text.setId(android.R.id.text1);
        text.setText("Example");
        setContentView(text);
        System.err.println("[example] Main created");
        // The intent is limited to the peer package by setPackage. BIND_AUTO_CREATE starts that
        // service if it is not running.
        bindService(new Intent("org.calvebex.peer.ECHO").setPackage("org.calvebex.peer"), echo, BIND_AUTO_CREATE);
    }

    @Override protected void onDestroy() {
        // Unbinding happens before super.onDestroy to release the connection while the activity is
        // still alive.
        unbindService(echo);
        super.onDestroy();
    }
}
