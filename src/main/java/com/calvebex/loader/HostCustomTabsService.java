package com.calvebex.loader;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.os.Parcel;

import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Serves the Custom Tabs service interface as a raw binder, without the AndroidX library:
 * warm-up is acknowledged, newSession(WithExtras) remembers the client's callback binder,
 * postMessage is refused, and every other call answers 0. Remembered sessions receive
 * navigation events from {@link HostBrowserTab}.
 */
public final class HostCustomTabsService extends Service
{
    private static final String TAG = "Mac.apk.CustomTabs";

    public static final String ACTION = "android.support.customtabs.action.CustomTabsService";

    static final String DESCRIPTOR = "android.support.customtabs.ICustomTabsService";

    static final String CALLBACK_DESCRIPTOR = "android.support.customtabs.ICustomTabsCallback";

    private final Stub mBinder = new Stub();

    @Override
    public IBinder onBind(Intent intent)
    {
        return mBinder;
    }

    /** ICustomTabsService transaction codes. */
    private static final int TXN_WARMUP = IBinder.FIRST_CALL_TRANSACTION + 1;

    private static final int TXN_NEW_SESSION = IBinder.FIRST_CALL_TRANSACTION + 2;

    private static final int TXN_MAY_LAUNCH_URL = IBinder.FIRST_CALL_TRANSACTION + 3;

    private static final int TXN_EXTRA_COMMAND = IBinder.FIRST_CALL_TRANSACTION + 4;

    private static final int TXN_POST_MESSAGE = IBinder.FIRST_CALL_TRANSACTION + 7;

    private static final int TXN_NEW_SESSION_WITH_EXTRAS = IBinder.FIRST_CALL_TRANSACTION + 9;

    private static final int TXN_INTERFACE = 0x5f4e5446; // IBinder.INTERFACE_TRANSACTION

    /** ICustomTabsCallback.onNavigationEvent. */
    private static final int TXN_ON_NAVIGATION_EVENT = IBinder.FIRST_CALL_TRANSACTION + 1;

    private static final int RESULT_FAILURE_DISALLOWED = -1;

    /** Client callback binders handed over in newSession, held weakly. */
    private static final Map<IBinder, Boolean> sSessions =
            Collections.synchronizedMap(new WeakHashMap<IBinder, Boolean>());

    static boolean isSession(IBinder session)
    {
        return session != null && sSessions.containsKey(session);
    }

    /** Send onNavigationEvent(event, null extras) to the client's callback as a oneway transaction. */
    static void navigationEvent(IBinder session, int event)
    {
        if (session == null) {
            return;
        }
        Parcel data = Parcel.obtain();
        try {
            data.writeInterfaceToken(CALLBACK_DESCRIPTOR);
            data.writeInt(event);
            // The int 0 marks an absent Parcelable, so onNavigationEvent receives null extras.
            data.writeInt(0); // Bundle: null
            // Oneway with a null reply, so a slow or dead client never blocks the caller.
            session.transact(TXN_ON_NAVIGATION_EVENT, data, null, IBinder.FLAG_ONEWAY);
        } catch (Throwable t) {
            NativeLog.w(TAG, "navigation event " + event + " not delivered: " + t);
        } finally {
            // Recycled in finally so the parcel returns to the pool even when transact throws.
            data.recycle();
        }
    }

    /**
     * The service binder. It answers the interface transaction with the descriptor and
     * refuses call transactions whose interface token is not the service's.
     */
    static final class Stub extends Binder
    {
        Stub()
        {
            // With a null owner, queryLocalInterface yields null, so in-process callers also go
            // through onTransact.
            attachInterface(null, DESCRIPTOR);
        }

        @Override
        public String getInterfaceDescriptor()
        {
            return DESCRIPTOR;
        }

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags)
        {
            if (code == TXN_INTERFACE) {
                if (reply != null) {
                    reply.writeString(DESCRIPTOR);
                }
                return true;
            }
            // Returning false reports the code as unknown to the caller.
            if (code < FIRST_CALL_TRANSACTION || code > LAST_CALL_TRANSACTION) {
                return false;
            }
            try {
                // enforceInterface throws on a token other than DESCRIPTOR; the call is refused
                // instead of being answered.
                data.enforceInterface(DESCRIPTOR);
            } catch (Throwable t) {
                NativeLog.w(TAG, "transaction " + code + " with a foreign interface token: " + t);
                return false;
            }
            int result = 0;
            switch (code) {
                case TXN_WARMUP:
                    result = 1;
                    break;
                case TXN_NEW_SESSION:
                case TXN_NEW_SESSION_WITH_EXTRAS: {
                    // The callback binder is the first argument; any extras after it are not read.
                    IBinder session = data.readStrongBinder();
                    if (session != null) {
                        sSessions.put(session, Boolean.TRUE);
                    }
                    NativeLog.i(TAG, "newSession" + (session != null ? "" : " without a callback"));
                    // Only a session with a callback is accepted.
                    result = session != null ? 1 : 0;
                    break;
                }
                case TXN_MAY_LAUNCH_URL:
                    break;
                case TXN_POST_MESSAGE:
                    result = RESULT_FAILURE_DISALLOWED;
                    break;
                case TXN_EXTRA_COMMAND:
                default:
                    break;
            }
            // Oneway calls have no reply parcel, so nothing is written.
            if (reply != null) {
                // The proxy reads the exception header before the result, so this order is
                // required.
                reply.writeNoException();
                reply.writeInt(result);
            }
            return true;
        }
    }
}
