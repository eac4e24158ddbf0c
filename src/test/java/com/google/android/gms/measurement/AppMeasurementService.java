package com.google.android.gms.measurement;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

/** The app's own measurement service, as the measurement client library ships it. */
public class AppMeasurementService extends Service {
    public static final IBinder MARKER = new Binder("app-measurement");

    @Override public IBinder onBind(Intent intent) { return MARKER; }
}
