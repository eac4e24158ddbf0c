/*
 * Serves a working location service to GMS client apps by answering their binder calls from the
 * host's LocationManager. onBind returns a broker binder, and its get-service transaction posts
 * back a second binder together with a ConnectionInfo that lists the supported features. That
 * second binder decodes each transaction's SafeParcel arguments and routes them to the register,
 * unregister, last-location, current-location, settings and availability helpers. Registrations
 * share the static sRegs map, keyed by client binder or PendingIntent, and host callbacks plus
 * most client callbacks run on one daemon executor thread. Results travel back as one-way
 * transactions assembled by transact and the small writer helpers.
 */
package com.calvebex.gms;

import android.app.ActivityThread;
import android.app.Application;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationRequest;
import android.os.Binder;
import android.os.CancellationSignal;
import android.os.IBinder;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;
import android.os.SystemClock;

import com.calvebex.loader.LocationBridge;
import com.calvebex.loader.PlayServices;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * GmsCore LOCATION-service shim — gives GMS apps a working Fused Location
 * Provider. The GMS client binds action {@value #ACTION}, calls getService
 * (broker transaction 46) and then talks to the returned
 * IGoogleLocationManagerService binder.
 *
 * <p>Location is bridged to the HOST — there is no simulation path. This class
 * is a thin I/O wrapper over
 * {@code LocationManager.{isProviderEnabled,getLastKnownLocation,requestLocationUpdates,getCurrentLocation}}.
 * When host Location Services are off (or no fix was ever recorded) the
 * provider simply reports unavailable and last-location yields null.
 */
public final class GmsLocationService extends Service {
    /**
     * Intent action a GMS client binds to in order to reach onBind.
     */
    public static final String ACTION
            = "com.google.android.location.internal.GoogleLocationManagerService.START";

    /** {@value #LISTENER_DESC}. */
    static final String LISTENER_DESC = "com.google.android.gms.location.ILocationListener";

    /** {@value #CALLBACK_DESC}. */
    static final String CALLBACK_DESC = "com.google.android.gms.location.ILocationCallback";

    /** {@value #SETTINGS_DESC}. */
    static final String SETTINGS_DESC = "com.google.android.gms.location.internal.ISettingsCallbacks";

    /**
     * Interface token checked by enforceInterface on every incoming call to the binder built in
     * newLocationService.
     */
    static final String SERVICE_DESC
            = "com.google.android.gms.location.internal.IGoogleLocationManagerService";

    /**
     * Descriptor for callbacks carrying a status plus an optional Location, used by
     * callLocationStatus for last-location, current-location and cancel results.
     */
    static final String STATUS_LOC_DESC
            = "com.google.android.gms.location.internal.ILocationStatusCallback";

    /**
     * Descriptor used by callAvailabilityStatus, which sends a status followed by an availability
     * object.
     */
    static final String AVAIL_DESC
            = "com.google.android.gms.location.internal.ILocationAvailabilityStatusCallback";

    /**
     * Descriptor used by callFused, which reports the outcome of updateLocationRequest.
     */
    static final String FUSED_DESC
            = "com.google.android.gms.location.internal.IFusedLocationProviderCallback";

    /**
     * Token for the per-request cancel binder returned by currentLocation; that binder answers
     * only code 1.
     */
    static final String CANCEL_DESC = "com.google.android.gms.common.internal.ICancelToken";

    /** Features advertised in the ConnectionInfo; names and versions are parallel arrays. */
    static final String[] FEATURE_NAMES
            = { "get_current_location", "get_last_location_with_request",
                "location_updates_with_callback" };
    /**
     * writeConnectionInfo pairs FEATURE_NAMES[i] with FEATURE_VERSIONS[i] and loops over the
     * names' length, so this array must be at least as long as the names array.
     */
    static final long[] FEATURE_VERSIONS = { 2L, 1L, 1L };

    /** com.google.android.gms.common.api.Status codes. */
    static final int STATUS_SUCCESS = 0;
    /**
     * Sent when a receiver is missing, when the host throws SecurityException and for an unknown
     * update operation.
     */
    static final int STATUS_ERROR = 13;
    /**
     * Sent by the cancel-token binder after its CancellationSignal fires.
     */
    static final int STATUS_CANCELED = 16;
    /**
     * settingsResult reports this instead of success when host location is switched off.
     */
    static final int SETTINGS_CHANGE_UNAVAILABLE = 8502;

    /** LocationRequest quality values. */
    static final int PRIORITY_PASSIVE = 105;

    /** Registered listeners keyed by their binder / PendingIntent. */
    private static final Map<Object, LocationListener> sRegs = new ConcurrentHashMap<>();

    /**
     * With a single worker thread, host callbacks and deferred client callbacks run one at a time
     * in submission order. The daemon flag keeps this thread from holding the process alive.
     */
    private static final ExecutorService EXEC = Executors.newSingleThreadExecutor(r -> {
        Thread th = new Thread(r, "calvebex-gms-location");
        th.setDaemon(true);
        return th;
    });

    /**
     * Each bind creates a fresh broker, which in turn owns its own location binder.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return newBroker(this);
    }

    /** The GmsServiceBroker root: getService (transaction 46) hands out the location binder. */
    static IBinder newBroker(Context ctx) {
        // One location binder per broker, handed out on every getService call made to that broker.
        IBinder svc = newLocationService(ctx);
        return new android.os.Binder("com.google.android.gms.common.internal.IGmsServiceBroker")
        {
            @Override
            protected boolean onTransact(int code, Parcel data, Parcel reply, int flags)
                    throws RemoteException
            {
                // Only getService is served here; every other code falls back to Binder's default
                // handling.
                if (code != IdentitySignInService.TX_GET_SERVICE) {
                    return super.onTransact(code, data, reply, flags);
                }
                data.enforceInterface("com.google.android.gms.common.internal.IGmsServiceBroker");
                // When the client passes no callbacks binder, nothing is posted, yet the call
                // still succeeds.
                IBinder callbacks = data.readStrongBinder();
                if (callbacks != null) {
                    Parcel request = Parcel.obtain();
                    Parcel out = Parcel.obtain();
                    try {
                        // The callback payload is an int 0, the location binder, a presence flag
                        // of 1 and then the ConnectionInfo object.
                        request.writeInterfaceToken("com.google.android.gms.common.internal.IGmsCallbacks");
                        request.writeInt(0);
                        request.writeStrongBinder(svc);
                        request.writeInt(1);
                        writeConnectionInfo(request);
                        // Flags 0 make this a blocking call, so the client processes the service
                        // binder before the broker writes its own reply.
                        callbacks.transact(IdentitySignInService.TX_POST_INIT_WITH_INFO, request, out, 0);
                    } finally {
                        request.recycle();
                        out.recycle();
                    }
                }
                if (reply != null) {
                    reply.writeNoException();
                }
                GoogleSignInBroker.log("location: getService for " + ctx.getPackageName());
                return true;
            }
        };
    }

    /** Writes the ConnectionInfo sent with the IGmsCallbacks reply. */
    static void writeConnectionInfo(Parcel p) {
        // ConnectionInfo is a SafeParcel object: field 2 holds the feature list and field 3 the
        // int 0.
        int start = SafeParcel.beginObject(p);
        List<SafeParcel.Body> feats = new ArrayList<>();
        for (int i = 0; i < FEATURE_NAMES.length; i++) {
            final String n = FEATURE_NAMES[i];
            final long v = FEATURE_VERSIONS[i];
            // Copies of the loop values are captured because the lambda runs later, inside
            // writeTypedList.
            feats.add(feat -> IdentitySignInService.writeFeature(feat, n, v));
        }
        SafeParcel.writeTypedList(p, 2, feats);
        SafeParcel.writeInt(p, 3, 0);
        SafeParcel.finishObject(p, start);
    }

    /** The IGoogleLocationManagerService binder. */
    static IBinder newLocationService(Context ctx) {
        return new android.os.Binder(SERVICE_DESC) {
            @Override
            protected boolean onTransact(int code, Parcel data, Parcel reply, int flags)
                    throws RemoteException
            {
                // Codes outside the user range 1..0xFFFFFF, such as Binder's built-in interface
                // and ping queries, are passed to the base class before enforceInterface, which
                // would otherwise reject them.
                if (code < 1 || code > 0xFFFFFF) {
                    return super.onTransact(code, data, reply, flags);
                }
                data.enforceInterface(SERVICE_DESC);
                // The LocationManager is fetched on each call from the context that created the
                // broker.
                LocationManager lm = (LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE);
                switch (code) {
                // Codes 12 and 13 leave their arguments unread and just succeed.
                case 12: // accepted as no-ops
                case 13:
                    if (reply != null) {
                        reply.writeNoException();
                    }
                    return true;

                case 63: // setLocationSettingsData(req, callback) — reply immediately
                    // The request object is parsed only to move the parcel position past it, so
                    // that the callback binder after it can be read.
                    boolean locHasReq = data.readInt() != 0;
                    if (locHasReq) {
                        SafeParcel.readObject(data);
                    }
                    IBinder scb = data.readStrongBinder();
                    // The callback is scheduled on the executor, so this synchronous reply is
                    // written before the client sees the settings result.
                    settingsResult(lm, scb);
                    if (reply != null) {
                        reply.writeNoException();
                    }
                    return true;

                case 34: // location availability
                    if (reply != null) {
                        reply.writeNoException();
                        // The availability object follows a presence flag of 1.
                        reply.writeInt(1);
                        writeAvailability(reply, available(lm));
                    }
                    return true;

                case 21: // getLastLocation() / 7 legacy
                case 7:
                case 80:
                    // Returns null when the host has never recorded a fix; writeTypedLocation then
                    // writes only a 0 flag.
                    Location last = lm.getLastKnownLocation(LocationManager.FUSED_PROVIDER);
                    if (reply != null) {
                        reply.writeNoException();
                        writeTypedLocation(reply, last);
                    }
                    return true;

                case 20: // requestLocationUpdates(listener)
                case 8: // legacy
                case 52: // updates with nested request
                {
                    // readTyped returns null when the request's presence flag is 0. For code 52
                    // the outer object wraps the actual request in field 1, so req is replaced
                    // with that inner field map, whose offsets still point into data.
                    Map<Integer, SafeParcel.Field> req = readTyped(data);
                    if (code == 52 && req != null) {
                        req = SafeParcel.readNestedObject(data, req, 1);
                    }
                    // The listener binder follows the request in the parcel. Kind 1 delivers each
                    // fix as a raw Location through ILocationListener.
                    IBinder listener = data.readStrongBinder();
                    register(lm, listener, 1, null, data, req, null);
                    if (reply != null) {
                        reply.writeNoException();
                    }
                    return true;
                }
                case 9: // requestLocationUpdates(pendingIntent)
                case 53: // PendingIntent with nested request
                {
                    // Codes 9 and 53 mirror 20 and 52, except that a flagged PendingIntent follows
                    // the request in place of a listener binder.
                    Map<Integer, SafeParcel.Field> req = readTyped(data);
                    if (code == 53 && req != null) {
                        req = SafeParcel.readNestedObject(data, req, 1);
                    }
                    PendingIntent pi = null;
                    if (data.readInt() != 0) {
                        pi = PendingIntent.CREATOR.createFromParcel(data);
                    }
                    // With kind 3 and no listener, the PendingIntent becomes the sRegs key and the
                    // delivery target.
                    register(lm, null, 3, pi, data, req, null);
                    if (reply != null) {
                        reply.writeNoException();
                    }
                    return true;
                }
                case 10: // removeLocationUpdates(listener)
                    // The removal succeeds only when this binder equals the key stored at
                    // registration.
                    unregister(lm, data.readStrongBinder());
                    if (reply != null) {
                        reply.writeNoException();
                    }
                    return true;
                case 11: // removeLocationUpdates(pendingIntent)
                {
                    PendingIntent pi = null;
                    if (data.readInt() != 0) {
                        pi = PendingIntent.CREATOR.createFromParcel(data);
                    }
                    // PendingIntent equality compares the underlying sender, so a freshly
                    // unparcelled instance finds the entry stored by register.
                    unregister(lm, pi);
                    if (reply != null) {
                        reply.writeNoException();
                    }
                    return true;
                }
                case 59: // updateLocationRequest
                    // updateLocationRequest reads its own presence flag and reports through the
                    // fused callback carried inside the update object.
                    updateLocationRequest(lm, data);
                    if (reply != null) {
                        reply.writeNoException();
                    }
                    return true;
                case 82: // last location with request + status callback
                    // The request is skipped; only the callback binder that follows it is used.
                    readTyped(data);
                    IBinder cursorCb = data.readStrongBinder();
                    lastLocation(lm, cursorCb);
                    if (reply != null) {
                        reply.writeNoException();
                    }
                    return true;
                case 87: // getCurrentLocation(request, callback) -> cancel token
                {
                    // Field 4 of the request is read as a long, and Long.MAX_VALUE stands for no
                    // limit when the field or the whole request is absent.
                    Map<Integer, SafeParcel.Field> cur = readTyped(data);
                    long expireAt = Long.MAX_VALUE;
                    if (cur != null) {
                        expireAt = SafeParcel.readLong(data, cur, 4, Long.MAX_VALUE);
                    }
                    IBinder token = data.readStrongBinder();
                    // The reply carries a cancel-token binder on which the client can later call
                    // code 1.
                    IBinder cancel = currentLocation(lm, expireAt, token);
                    if (reply != null) {
                        reply.writeNoException();
                        reply.writeStrongBinder(cancel);
                    }
                    return true;
                }
                case 88: // register updates (receiver, request, status callback)
                {
                    // Reads must follow the client's write order — receiver, request, then status
                    // callback — because each read advances the parcel.
                    Receiver receiver = readReceiver(data);
                    Map<Integer, SafeParcel.Field> req = readTyped(data);
                    IBinder fused = data.readStrongBinder();
                    if (receiver == null) {
                        // Without a receiver, only an error status is sent and nothing is
                        // registered.
                        callStatus(fused, STATUS_ERROR, "missing location receiver");
                    } else {
                        // The receiver being replaced is removed first, so swapping receivers
                        // leaves the previous one unsubscribed.
                        if (receiver.oldBinder != null) {
                            unregister(lm, receiver.oldBinder);
                        }
                        // receiver.type becomes register's kind: 1 for a listener, 2 for a
                        // LocationResult callback, 3 for a PendingIntent.
                        register(lm, receiver.binder, receiver.type,
                                receiver.pendingIntent, data, req, fused);
                    }
                    if (reply != null) {
                        reply.writeNoException();
                    }
                    return true;
                }
                case 89: // remove updates (receiver, status callback)
                {
                    Receiver receiver = readReceiver(data);
                    IBinder fused = data.readStrongBinder();
                    if (receiver != null) {
                        // Prefers the PendingIntent key, matching register, which also prefers pi
                        // over the listener when choosing its key.
                        unregister(lm, receiver.pendingIntent != null
                                ? receiver.pendingIntent : receiver.binder);
                    }
                    // Success is reported even when no receiver was read or nothing was registered
                    // under it.
                    callStatus(fused, STATUS_SUCCESS, null);
                    if (reply != null) {
                        reply.writeNoException();
                    }
                    return true;
                }
                case 90: // last location (request, receiver)
                {
                    readTyped(data);
                    Receiver receiver = readReceiver(data);
                    if (receiver != null) {
                        // The receiver binder gets status and location through
                        // ILocationStatusCallback, sent from the executor.
                        lastLocation(lm, receiver.binder);
                    }
                    if (reply != null) {
                        reply.writeNoException();
                    }
                    return true;
                }
                case 91: // location availability (request, receiver)
                {
                    readTyped(data);
                    Receiver receiver = readReceiver(data);
                    if (receiver != null) {
                        IBinder callback = receiver.binder;
                        // Availability is sampled on the binder thread and delivered later on the
                        // executor.
                        boolean availableNow = available(lm);
                        EXEC.execute(() -> callAvailabilityStatus(callback, availableNow));
                    }
                    if (reply != null) {
                        reply.writeNoException();
                    }
                    return true;
                }
                case 92: // current location (request, receiver) -> cancel token
                {
                    Map<Integer, SafeParcel.Field> cur = readTyped(data);
                    long expiry = Long.MAX_VALUE;
                    if (cur != null) {
                        expiry = SafeParcel.readLong(data, cur, 4, Long.MAX_VALUE);
                    }
                    Receiver receiver = readReceiver(data);
                    // With no receiver, a null binder is written into the reply in place of a
                    // cancel token.
                    IBinder cancel = receiver != null
                            ? currentLocation(lm, expiry, receiver.binder) : null;
                    if (reply != null) {
                        reply.writeNoException();
                        reply.writeStrongBinder(cancel);
                    }
                    return true;
                }
                default:
                    // Unrecognised codes are logged, then Binder's default handling takes over.
                    GoogleSignInBroker.log("location: unserved transaction " + code);
                    return super.onTransact(code, data, reply, flags);
                }
            }
        };
    }

    /** register{Listener,PendingIntent}: subscribe to the host provider. */
    static void register(LocationManager lm, IBinder listener, int kind, PendingIntent pi,
            Parcel data, Map<Integer, SafeParcel.Field> req, IBinder fused)
    {
        // A PendingIntent outranks a listener as the key. When both are null there is no target,
        // so only an error status goes out.
        Object reg = pi != null ? pi : listener;
        if (reg == null) {
            callStatus(fused, STATUS_ERROR, "missing location receiver");
            return;
        }
        // Request fields are read by id: 1 quality (default 102), 2 interval (default one hour), 3
        // minimum interval (default the interval), 6 maximum updates, 7 distance in metres and 10
        // duration. The same defaults apply when req is null.
        int quality = req != null ? SafeParcel.readInt(data, req, 1, 102) : 102;
        long intervalMs = req != null ? SafeParcel.readLong(data, req, 2, 3600000L) : 3600000L;
        long minIntervalMs = req != null ? SafeParcel.readLong(data, req, 3, intervalMs) : intervalMs;
        int maxUpdates = req != null ? SafeParcel.readInt(data, req, 6, Integer.MAX_VALUE) : Integer.MAX_VALUE;
        float distanceM = req != null ? readFloat(data, req, 7, 0f) : 0f;
        long durationMs = req != null ? SafeParcel.readLong(data, req, 10, Long.MAX_VALUE) : Long.MAX_VALUE;
        // Negative values are clamped to 0, and the minimum interval is capped at the interval:
        // interval 10000 with minimum 60000 yields a minimum of 10000.
        LocationRequest.Builder builder = new LocationRequest.Builder(Math.max(0L, intervalMs))
                .setMinUpdateIntervalMillis(Math.max(0L, Math.min(minIntervalMs, intervalMs)))
                .setMinUpdateDistanceMeters(Math.max(0f, distanceM))
                // GMS PRIORITY_PASSIVE (105) is no stock quality; the passive provider below serves it.
                .setQuality(quality == PRIORITY_PASSIVE ? LocationRequest.QUALITY_LOW_POWER : quality);
        // The MAX_VALUE default and non-positive values leave the builder without a limit;
        // maxUpdates 1 ends the subscription after a single fix.
        if (maxUpdates > 0 && maxUpdates < Integer.MAX_VALUE) {
            builder.setMaxUpdates(maxUpdates);
        }
        if (durationMs > 0L && durationMs < Long.MAX_VALUE) {
            builder.setDurationMillis(durationMs);
        }
        // Quality 105 subscribes to the passive provider; every other quality goes to the fused
        // provider with the quality mapped above.
        String provider = quality == PRIORITY_PASSIVE
                ? LocationManager.PASSIVE_PROVIDER
                : LocationManager.FUSED_PROVIDER;
        // The listener captures kind, listener and pi, so each registration forwards fixes in its
        // own format.
        LocationListener l = new LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                // Kind 1 sends a bare Location, kind 2 wraps it in a LocationResult, and kind 3
                // fires the PendingIntent.
                if (kind == 1) {
                    callListener(listener, location);
                } else if (kind == 2) {
                    callLocationResult(listener, location);
                } else if (kind == 3) {
                    sendPendingIntent(pi, location);
                }
            }

            @Override
            public void onProviderEnabled(String p) {
                // Only kind 2 callbacks are told about provider changes, as availability updates.
                if (kind == 2) {
                    callAvailability(listener, true);
                }
            }

            @Override
            public void onProviderDisabled(String p) {
                if (kind == 2) {
                    callAvailability(listener, false);
                }
            }
        };
        // Storing the new listener first and removing the one it replaces means a repeat
        // registration under the same key never leaves two host subscriptions active.
        LocationListener old = sRegs.put(reg, l);
        if (old != null) {
            lm.removeUpdates(old);
        }
        try {
            // Passing EXEC makes the host run every callback for this listener on the shared
            // daemon thread.
            lm.requestLocationUpdates(provider, builder.build(), EXEC, l);
        } catch (SecurityException se) {
            // Rolls back the map entry. With a fused callback the error goes to the client;
            // without one the exception propagates to the binder caller or to
            // updateLocationRequest's catch.
            sRegs.remove(reg);
            if (fused != null) {
                callStatus(fused, STATUS_ERROR, se.getMessage());
                return;
            }
            throw se;
        }
        GoogleSignInBroker.log("location: updates for " + reg.getClass().getSimpleName()
                + " priority=" + quality + " interval=" + intervalMs + "ms");
        // Does nothing when fused is null, because transact ignores a null target.
        callStatus(fused, STATUS_SUCCESS, null);
    }

    /** unregister{Listener,PendingIntent}. */
    static void unregister(LocationManager lm, Object reg) {
        if (reg == null) {
            return;
        }
        // An unknown or already removed key yields null, so removing it again does nothing.
        LocationListener l = sRegs.remove(reg);
        if (l != null) {
            lm.removeUpdates(l);
        }
    }

    /** updateLocationRequest — add (1) or remove (2) updates, reported through the fused callback. */
    static void updateLocationRequest(LocationManager lm, Parcel data) {
        // A presence flag of 0 returns at once, and the fused callback is never called.
        if (data.readInt() == 0) {
            return;
        }
        Map<Integer, SafeParcel.Field> update = SafeParcel.readObject(data);
        // Field 1 holds the operation; a missing field reads as 0 and ends in the error branch.
        int operation = SafeParcel.readInt(data, update, 1, 0);
        IBinder listener = readBinder(data, update, 3);
        PendingIntent pi = readPendingIntent(data, update, 4);
        IBinder listenerCompat = readBinder(data, update, 5);
        IBinder fused = readBinder(data, update, 6);
        // The listener in field 3 wins over the compat listener in field 5. The kind is 1 or 2 to
        // match whichever was found, and 3 (PendingIntent) otherwise.
        IBinder receiver = listener != null ? listener : listenerCompat;
        int kind = listener != null ? 1 : listenerCompat != null ? 2 : 3;
        if (operation == 1) {
            // Field 2 holds a wrapper whose field 1 is the actual request. Both maps index into
            // data, which register reads again.
            Map<Integer, SafeParcel.Field> req = SafeParcel.readNestedObject(data, update, 2);
            Map<Integer, SafeParcel.Field> nested = req != null
                    ? SafeParcel.readNestedObject(data, req, 1) : null;
            try {
                // register receives a null fused callback, so its outcome is reported once here
                // through callFused instead.
                register(lm, receiver, kind, pi, data, nested, null);
                callFused(fused, STATUS_SUCCESS, null);
            } catch (SecurityException se) {
                callFused(fused, STATUS_ERROR, se.getMessage());
            }
        } else if (operation == 2) {
            // Removal uses the PendingIntent key first, the same precedence register uses when
            // storing.
            unregister(lm, pi != null ? pi : receiver);
            callFused(fused, STATUS_SUCCESS, null);
        } else {
            callFused(fused, STATUS_ERROR, "invalid location request update operation: "
                    + operation);
        }
    }

    /** Last cached location for the fused provider. */
    static void lastLocation(LocationManager lm, IBinder cb) {
        // Kept final so the executor lambda can capture it.
        final Location loc;
        try {
            loc = lm.getLastKnownLocation(LocationManager.FUSED_PROVIDER);
        } catch (SecurityException e) {
            String message = e.getMessage();
            // Even an error is reported from the executor, so the binder call always returns
            // before the callback fires.
            EXEC.execute(() -> callLocationStatus(cb, STATUS_ERROR, message, null));
            return;
        }
        EXEC.execute(() -> callLocationStatus(cb, STATUS_SUCCESS, null, loc));
    }

    /** getCurrentLocation(request, callback) -> cancel token binder. */
    static IBinder currentLocation(LocationManager lm, long expiresAtMillis, IBinder cb) {
        android.os.CancellationSignal signal = new android.os.CancellationSignal();
        // An interval of 0 suits a single fix; getCurrentLocation delivers at most one location.
        LocationRequest.Builder request = new LocationRequest.Builder(0L);
        // Only a value strictly between 0 and Long.MAX_VALUE is applied as the request duration.
        if (expiresAtMillis > 0L && expiresAtMillis < Long.MAX_VALUE) {
            request.setDurationMillis(expiresAtMillis);
        }
        try {
            // The host may hand the consumer a null location, which is forwarded as a success
            // carrying an absent location.
            lm.getCurrentLocation(LocationManager.FUSED_PROVIDER, request.build(), signal, EXEC,
                    location -> callLocationStatus(cb, STATUS_SUCCESS, null, location));
        } catch (SecurityException e) {
            String message = e.getMessage();
            EXEC.execute(() -> callLocationStatus(cb, STATUS_ERROR, message, null));
        }
        // Each call gets its own cancel binder, tied to this signal and this callback.
        return new android.os.Binder(CANCEL_DESC) {
            @Override
            protected boolean onTransact(int code, Parcel data, Parcel reply, int flags)
                    throws RemoteException
            {
                if (code != 1) {
                    return super.onTransact(code, data, reply, flags);
                }
                data.enforceInterface(CANCEL_DESC);
                // Cancels the host request first, then tells the client CANCELED from the
                // executor.
                signal.cancel();
                EXEC.execute(() -> callLocationStatus(cb, STATUS_CANCELED, null, null));
                if (reply != null) {
                    reply.writeNoException();
                }
                return true;
            }
        };
    }

    /**
     * Available only when the fused provider is enabled and at least one provider is enabled; any
     * exception counts as unavailable.
     */
    static boolean available(LocationManager lm) {
        try {
            return lm.isProviderEnabled(LocationManager.FUSED_PROVIDER)
                    && !lm.getProviders(true).isEmpty();
        } catch (Throwable t) {
            return false;
        }
    }

    /** Reply to setLocationSettingsData with a status and settings state from the host's location switch. */
    static void settingsResult(LocationManager lm, IBinder cb) {
        if (cb == null) {
            return;
        }
        // Read on the binder thread and captured, so the executor task sees the value as it was at
        // call time.
        boolean enabled = lm.isLocationEnabled();
        EXEC.execute(() -> {
            Parcel p = Parcel.obtain();
            Parcel r = Parcel.obtain();
            try {
                p.writeInterfaceToken(SETTINGS_DESC);
                // After the presence flag comes a result object: field 1 is the status (success,
                // or 8502 with a message), and field 2 is a nested object of six booleans, where 1
                // and 2 follow enabled, 3 and 6 are false, and 4 and 5 are true.
                p.writeInt(1); /* present */
                int start = SafeParcel.beginObject(p);
                SafeParcel.writeObject(p, 1, status -> IdentitySignInService.writeStatus(status, enabled ? STATUS_SUCCESS : SETTINGS_CHANGE_UNAVAILABLE, enabled ? null : "Location Services is off in macOS System Settings"));
                SafeParcel.writeObject(p, 2, state -> {
                    int stateStart = SafeParcel.beginObject(state);
                    SafeParcel.writeBoolean(state, 1, enabled);
                    SafeParcel.writeBoolean(state, 2, enabled);
                    SafeParcel.writeBoolean(state, 3, false);
                    SafeParcel.writeBoolean(state, 4, true);
                    SafeParcel.writeBoolean(state, 5, true);
                    SafeParcel.writeBoolean(state, 6, false);
                    SafeParcel.finishObject(state, stateStart);
                });
                SafeParcel.finishObject(p, start);
                // A blocking call made on the executor; any failure is only logged.
                cb.transact(1, p, r, 0);
            } catch (Throwable t) {
                GoogleSignInBroker.log("location: settings callback: " + t);
            } finally {
                p.recycle();
                r.recycle();
            }
        });
    }

    /** Callback/listener delivery. */
    static void callListener(IBinder listener, Location location) {
        // ILocationListener code 1 carries a flagged Location.
        transact(listener, LISTENER_DESC, 1, p -> writeTypedLocation(p, location));
    }

    static void callLocationResult(IBinder cb, Location location) {
        // Builds a LocationResult object whose field 1 is a one-element list holding the Location.
        transact(cb, CALLBACK_DESC, 1, p -> {
            p.writeInt(1); /* present */
            int start = SafeParcel.beginObject(p);
            SafeParcel.writeTypedList(p, 1, Collections.singletonList(
                    (SafeParcel.Body) out -> location.writeToParcel(out, 0)));
            SafeParcel.finishObject(p, start);
        });
    }

    static void callAvailability(IBinder cb, boolean available) {
        transact(cb, CALLBACK_DESC, 2, p -> {
            // A presence flag of 1, then the availability object.
            p.writeInt(1);
            writeAvailability(p, available);
        });
    }

    /**
     * Status comes first, then the location; a null location writes a 0 flag.
     */
    static void callLocationStatus(IBinder cb, int statusCode, String message, Location location) {
        transact(cb, STATUS_LOC_DESC, 1, p -> {
            p.writeInt(1);
            IdentitySignInService.writeStatus(p, statusCode, message);
            writeTypedLocation(p, location);
        });
    }

    static void callAvailabilityStatus(IBinder cb, boolean available) {
        // Each object is preceded by its own presence flag: first the status, then the
        // availability.
        transact(cb, AVAIL_DESC, 1, p -> {
            p.writeInt(1);
            IdentitySignInService.writeStatus(p, STATUS_SUCCESS, null);
            p.writeInt(1);
            writeAvailability(p, available);
        });
    }

    static void callStatus(IBinder cb, int statusCode, String message) {
        // Sends a flagged Status on code 1; used by register and by codes 88 and 89.
        transact(cb, "com.google.android.gms.common.api.internal.IStatusCallback", 1, p -> {
            p.writeInt(1);
            IdentitySignInService.writeStatus(p, statusCode, message);
        });
    }

    /**
     * Sends an object whose field 1 holds the Status.
     */
    static void callFused(IBinder cb, int statusCode, String message) {
        transact(cb, FUSED_DESC, 1, p -> {
            p.writeInt(1);
            int start = SafeParcel.beginObject(p);
            SafeParcel.writeObject(p, 1, status -> IdentitySignInService.writeStatus(status, statusCode, message));
            SafeParcel.finishObject(p, start);
        });
    }

    /**
     * A registration without a PendingIntent has nothing to send.
     */
    static void sendPendingIntent(PendingIntent pi, Location location) {
        if (pi == null) {
            return;
        }
        try {
            // The result goes as a fill-in Intent: pi.getIntent() is a copy, so an extra put on it
            // would never reach the receiver.
            Intent i = new Intent();
            // GMS PendingIntent delivery attaches a LocationResult, loaded
            // through the application's class loader.
            Parcel result = Parcel.obtain();
            try {
                // Writes a LocationResult in SafeParcel form and rewinds, so the app's own
                // LocationResult CREATOR can read it back as an instance of the app's class.
                int start = SafeParcel.beginObject(result);
                SafeParcel.writeTypedList(result, 1, Collections.singletonList(
                        (SafeParcel.Body) out -> location.writeToParcel(out, 0)));
                SafeParcel.finishObject(result, start);
                result.setDataPosition(0);
                // The class is loaded through the application's class loader when an Application
                // exists, and through the thread's context loader otherwise.
                ClassLoader cl = Thread.currentThread().getContextClassLoader();
                Application app = ActivityThread.currentApplication();
                if (app != null) {
                    cl = app.getClassLoader();
                }
                Object creator = Class.forName("com.google.android.gms.location.LocationResult",
                        true, cl).getField("CREATOR").get(null);
                Parcelable lr = (Parcelable) ((Parcelable.Creator<?>) creator).createFromParcel(result);
                i.putExtra("com.google.android.gms.location.EXTRA_LOCATION_RESULT", lr);
            } finally {
                result.recycle();
            }
            // The fill-in intent's extras are merged into the PendingIntent's intent when it is
            // sent, with result code 0.
            pi.send(ActivityThread.currentApplication(), 0, i);
        } catch (Throwable t) {
            // Delivery failures are logged only and never reported to the client.
            GoogleSignInBroker.log("location: PendingIntent delivery failed: " + t);
        }
    }

    /**
     * Writes the payload after transact has already written the interface token.
     */
    interface Writer {
        void write(Parcel p);
    }

    /**
     * A null target is skipped silently. FLAG_ONEWAY keeps the caller from blocking and leaves r
     * empty, and any failure, including a dead client, is logged.
     */
    static void transact(IBinder cb, String iface, int code, Writer w) {
        if (cb == null) {
            return;
        }
        Parcel p = Parcel.obtain();
        Parcel r = Parcel.obtain();
        try {
            p.writeInterfaceToken(iface);
            w.write(p);
            cb.transact(code, p, r, IBinder.FLAG_ONEWAY);
        } catch (Throwable t) {
            GoogleSignInBroker.log("location: callback " + iface + "#" + code + " failed: " + t);
        } finally {
            p.recycle();
            r.recycle();
        }
    }

    /**
     * Parcel convention used throughout: 0 for null, or 1 followed by the Location's own parcel
     * form.
     */
    static void writeTypedLocation(Parcel p, Location location) {
        if (location == null) {
            p.writeInt(0);
        } else {
            p.writeInt(1);
            location.writeToParcel(p, 0);
        }
    }

    /**
     * Fields 1 and 2 hold 0 when available and 1 otherwise, field 3 holds elapsedRealtimeNanos at
     * write time, and field 4 holds 0 or 1000.
     */
    static void writeAvailability(Parcel p, boolean available) {
        int start = SafeParcel.beginObject(p);
        SafeParcel.writeInt(p, 1, available ? 0 : 1);
        SafeParcel.writeInt(p, 2, available ? 0 : 1);
        SafeParcel.writeLong(p, 3, SystemClock.elapsedRealtimeNanos());
        SafeParcel.writeInt(p, 4, available ? 0 : 1000);
        SafeParcel.finishObject(p, start);
    }

    /**
     * A leading int flags presence; reading the object advances the parcel past it.
     */
    static Map<Integer, SafeParcel.Field> readTyped(Parcel p) {
        return p.readInt() != 0 ? SafeParcel.readObject(p) : null;
    }

    /**
     * Jumps to the field's absolute offset and restores the position afterwards, so the caller's
     * sequential reads carry on unaffected.
     */
    static float readFloat(Parcel p, Map<Integer, SafeParcel.Field> fields, int id, float def) {
        SafeParcel.Field f = fields.get(id);
        if (f == null) {
            return def;
        }
        int save = p.dataPosition();
        p.setDataPosition(f.start);
        float v = p.readFloat();
        p.setDataPosition(save);
        return v;
    }

    /**
     * A missing or zero-size field yields null; the parcel position is restored after reading.
     */
    static IBinder readBinder(Parcel p, Map<Integer, SafeParcel.Field> fields, int id) {
        SafeParcel.Field f = fields.get(id);
        if (f == null || f.size == 0) {
            return null;
        }
        int save = p.dataPosition();
        p.setDataPosition(f.start);
        IBinder b = p.readStrongBinder();
        p.setDataPosition(save);
        return b;
    }

    /**
     * Parse failures yield null, and finally restores the position even when parsing throws.
     */
    static PendingIntent readPendingIntent(Parcel p, Map<Integer, SafeParcel.Field> fields, int id) {
        SafeParcel.Field f = fields.get(id);
        if (f == null || f.size == 0) {
            return null;
        }
        int save = p.dataPosition();
        try {
            p.setDataPosition(f.start);
            return PendingIntent.CREATOR.createFromParcel(p);
        } catch (Throwable ignored) {
            return null;
        } finally {
            p.setDataPosition(save);
        }
    }

    /**
     * Decoded receiver object: field 1 type, 2 a binder to replace, 3 the current binder, 4 a
     * PendingIntent.
     */
    static final class Receiver {
        int type;
        IBinder oldBinder;
        IBinder binder;
        PendingIntent pendingIntent;
    }

    /**
     * Returns null when the receiver's presence flag is 0; otherwise absent fields stay 0 or null.
     */
    static Receiver readReceiver(Parcel p) {
        Map<Integer, SafeParcel.Field> fields = readTyped(p);
        if (fields == null) {
            return null;
        }
        Receiver out = new Receiver();
        out.type = SafeParcel.readInt(p, fields, 1, 0);
        out.oldBinder = readBinder(p, fields, 2);
        out.binder = readBinder(p, fields, 3);
        out.pendingIntent = readPendingIntent(p, fields, 4);
        return out;
    }

    /** Whether the shim is active; disable via CALVEBEX_GMS_LOCATION=0. */
    public static boolean enabled() {
        // The variable disables the service only when set to exactly "0"; when unset or set to
        // anything else, the checks below run.
        if ("0".equals(System.getenv("CALVEBEX_GMS_LOCATION"))) {
            return false;
        }
        try {
            // Requires Play Services to be available and the host location bridge.
            return PlayServices.availability() == 0
                    && LocationBridge.available();
        } catch (Throwable t) {
            // Any failure while probing Play Services or the location bridge counts as disabled.
            return false;
        }
    }

}
