/*
 * Acts as a binder broker. Clients that bind receive mBroker, whose only handled call, transaction
 * 46, binds the in-package measurement service and passes that binder back through the callbacks
 * object the caller supplied. The direct reply carries only a no-exception marker, and the result
 * travels by the callback transaction.
 */
package com.calvebex.gms;

import android.app.Service;
import android.app.ServiceRegistry;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import com.calvebex.loader.NativeLog;

public final class MeasurementBrokerService extends Service {
  public static final String ACTION = "com.google.android.gms.measurement.START";
  public static final String LOCAL_SERVICE =
      "com.google.android.gms.measurement.AppMeasurementService";

  private static final String BROKER_DESCRIPTOR =
      "com.google.android.gms.common.internal.IGmsServiceBroker";
  private static final String CALLBACKS_DESCRIPTOR =
      "com.google.android.gms.common.internal.IGmsCallbacks";
  private static final int TRANSACTION_GET_SERVICE = 46;
  private static final int TRANSACTION_ON_POST_INIT_COMPLETE = 1;
  private static final int STATUS_SUCCESS = 0;
  private static final int STATUS_INTERNAL_ERROR = 8;

  /**
   * Other transaction codes fall through to Binder's default handling.
   */
  private final Binder mBroker = new Binder(BROKER_DESCRIPTOR) {
    @Override
    protected boolean onTransact(int code, Parcel data, Parcel reply, int flags)
        throws RemoteException {
      if (code != TRANSACTION_GET_SERVICE) {
        return super.onTransact(code, data, reply, flags);
      }
      // A caller whose interface token does not match is rejected here, before anything else is
      // read.
      data.enforceInterface(BROKER_DESCRIPTOR);
      IBinder callbacks = data.readStrongBinder();
      IBinder service = bindLocalMeasurementService();
      if (callbacks != null) {
        Parcel post = Parcel.obtain();
        Parcel ignored = Parcel.obtain();
        try {
          post.writeInterfaceToken(CALLBACKS_DESCRIPTOR);
          // Status 0 with the binder on success, or status 8 with a null binder when the local
          // bind failed.
          post.writeInt(service != null ? STATUS_SUCCESS : STATUS_INTERNAL_ERROR);
          post.writeStrongBinder(service);
          post.writeInt(0);
          // Flags 0 make this a synchronous call; its reply parcel is never read and is recycled
          // below.
          callbacks.transact(TRANSACTION_ON_POST_INIT_COMPLETE, post, ignored, 0);
        } finally {
          post.recycle();
          ignored.recycle();
        }
      }
      if (reply != null) {
        reply.writeNoException();
      }
      return true;
    }
  };

  @Override
  public IBinder onBind(Intent intent) {
    return mBroker;
  }

  private IBinder bindLocalMeasurementService() {
    Thread current = Thread.currentThread();
    ClassLoader savedContext = current.getContextClassLoader();
    try {
      // The context class loader is switched to this service's loader for the bind and restored in
      // finally, even when the bind throws.
      current.setContextClassLoader(getClassLoader());
      IBinder service = ServiceRegistry.bind(this,
          new Intent(ACTION).setClassName(getPackageName(), LOCAL_SERVICE));
      NativeLog.i("gms-measurement", "getService -> "
          + (service != null ? LOCAL_SERVICE : "no local service (INTERNAL_ERROR)"));
      return service;
    } catch (Throwable local) {
      NativeLog.w("gms-measurement", "local bind threw " + local);
      return null;
    } finally {
      current.setContextClassLoader(savedContext);
    }
  }
}
