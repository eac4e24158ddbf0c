/*
 * Serves the identity sign-in binder protocol: onBind returns a broker whose getService call
 * pushes a sign-in binder and a ConnectionInfo to the caller's callbacks binder. That sign-in
 * binder parses beginSignIn and getSignInIntent requests from SafeParcel data into
 * GoogleSignInBroker.Request objects. It answers through callback transactions, attaching a
 * PendingIntent for the sign-in activity in the caller's package when the request is acceptable.
 * putRequest and requestFrom carry a request through that intent's extras, and resultIntent
 * encodes the activity's outcome as marshalled Status and credential bytes. sNext is the one
 * static counter; each binder captures only a package name and, for sign-in, a Context.
 */
package com.calvebex.gms;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * gms.auth.api.identity.service.signin.START. beginSignIn/getSignInIntent each hand the caller a
 * PendingIntent that opens the sign-in chooser in the caller's package; signOut just acks.
 */
public final class IdentitySignInService extends Service {
  public static final String ACTION = "com.google.android.gms.auth.api.identity.service.signin.START";

  /**
   * Interface descriptors: incoming calls are checked with enforceInterface, which throws
   * SecurityException on a mismatched token, and each outgoing callback parcel starts with the
   * matching token.
   */
  public static final String BROKER_DESC = "com.google.android.gms.common.internal.IGmsServiceBroker";
  public static final String CALLBACKS_DESC = "com.google.android.gms.common.internal.IGmsCallbacks";
  public static final String SIGNIN_DESC = "com.google.android.gms.auth.api.identity.internal.ISignInService";
  public static final String BEGIN_CB_DESC = "com.google.android.gms.auth.api.identity.internal.IBeginSignInCallback";
  public static final String INTENT_CB_DESC = "com.google.android.gms.auth.api.identity.internal.IGetSignInIntentCallback";
  public static final String STATUS_CB_DESC = "com.google.android.gms.common.api.internal.IStatusCallback";

  /**
   * Codes of the broker's getService call and of the callbacks method it answers;
   * LegacySignInService reuses both.
   */
  static final int TX_GET_SERVICE = 46;
  static final int TX_POST_INIT_WITH_INFO = 3;

  // ISignInService transaction codes
  static final int TX_BEGIN_SIGN_IN = 1;
  static final int TX_SIGN_OUT = 2;
  static final int TX_GET_SIGN_IN_INTENT = 3;

  // IBeginSignInCallback
  static final int TX_CB_ON_RESULT = 1;

  // status codes
  static final int STATUS_SUCCESS = 0;
  /**
   * Codes written into field 1 of each Status by writeStatus.
   */
  static final int STATUS_INTERNAL_ERROR = 8;
  static final int STATUS_DEVELOPER_ERROR = 10;
  static final int STATUS_CANCELED = 16;

  // error text sent when no account can answer the request
  public static final String NO_MATCH = "Cannot find a matching credential.";

  // per-feature versions advertised in the ConnectionInfo on connect
  static final String[] FEATURE_NAMES = {
      "auth_api_credentials_begin_sign_in", "auth_api_credentials_sign_out", "auth_api_credentials_get_sign_in_intent"
  };
  /**
   * Parallel to FEATURE_NAMES by index: begin_sign_in advertises 9, sign_out 2 and
   * get_sign_in_intent 6; writeConnectionInfo loops over names, so this array must be at least as
   * long.
   */
  static final long[] FEATURE_VERSIONS = {9L, 2L, 6L};

  /**
   * Boolean marker extra; requestFrom returns null for any intent that does not carry it set to
   * true.
   */
  public static final String EXTRA_IDENTITY = "com.calvebex.gms.signin.IDENTITY";

  // intent-extra keys for the request
  static final String X_KIND = "com.calvebex.gms.signin.kind";
  static final String X_PKG = "com.calvebex.gms.signin.pkg";
  static final String X_CLIENT = "com.calvebex.gms.signin.clientId";
  static final String X_NONCE = "com.calvebex.gms.signin.nonce";
  static final String X_FILTER = "com.calvebex.gms.signin.filter";
  static final String X_AUTO = "com.calvebex.gms.signin.auto";
  static final String X_HOSTED = "com.calvebex.gms.signin.hosted";

  /**
   * Source of PendingIntent request codes, starting at 1 and shared by every chooser intent in the
   * process, so each getActivity call gets a distinct code.
   */
  private static final AtomicInteger sNext = new AtomicInteger(1);

  @Override
  public IBinder onBind(Intent intent) {
    // Each bind builds a broker around this service's own package name.
    return newBroker(this, getPackageName());
  }

  /**
   * The sign-in binder is created once here and handed out by every getService call on the
   * returned broker.
   */
  public static IBinder newBroker(Context ctx, String pkg) {
    IBinder signIn = newSignInService(ctx, pkg);
    return new Binder(BROKER_DESC) {
      @Override
      protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
        // Only getService is served; any other code goes to Binder's default handling.
        if (code != TX_GET_SERVICE) return super.onTransact(code, data, reply, flags);
        data.enforceInterface(BROKER_DESC);
        // When the callbacks binder is null, nothing is sent back, but getService still replies
        // without error.
        IBinder cb = data.readStrongBinder();
        if (cb != null) {
          Parcel out = Parcel.obtain();
          Parcel in = Parcel.obtain();
          try {
            // IGmsCallbacks.onPostInitCompleteWithConnectionInfo(status, service, ConnectionInfo)
            out.writeInterfaceToken(CALLBACKS_DESC);
            out.writeInt(0); // Status, no parcelable body
            out.writeStrongBinder(signIn);
            out.writeInt(1); // ConnectionInfo
            writeConnectionInfo(out);
            // Flags 0 make this a blocking transaction; a RemoteException from it propagates out
            // of onTransact, while finally still recycles both parcels.
            cb.transact(TX_POST_INIT_WITH_INFO, out, in, 0);
          } finally {
            out.recycle();
            in.recycle();
          }
        }
        if (reply != null) reply.writeNoException();
        GoogleSignInBroker.log("identity: getService for " + pkg);
        return true;
      }
    };
  }

  /**
   * All three handled codes enforce the descriptor and read the callback binder before the
   * request, following the argument order of the incoming parcel.
   */
  static IBinder newSignInService(final Context ctx, final String pkg) {
    return new Binder(SIGNIN_DESC) {
      @Override
      protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
        switch (code) {
          case TX_BEGIN_SIGN_IN: {
            data.enforceInterface(SIGNIN_DESC);
            IBinder cb = data.readStrongBinder();
            // a 0 here means no BeginSignInRequest was sent
            GoogleSignInBroker.Request r = data.readInt() != 0
                ? parseBeginSignIn(data, pkg) : null;
            // A null r reaches beginSignIn, which answers it with CANCELED and NO_MATCH.
            beginSignIn(ctx, cb, r);
            if (reply != null) reply.writeNoException();
            return true;
          }
          case TX_SIGN_OUT: {
            data.enforceInterface(SIGNIN_DESC);
            IBinder cb = data.readStrongBinder();
            // Sign-out carries no request body; only the callback binder is read.
            signOut(cb, pkg);
            if (reply != null) reply.writeNoException();
            return true;
          }
          case TX_GET_SIGN_IN_INTENT: {
            data.enforceInterface(SIGNIN_DESC);
            IBinder cb = data.readStrongBinder();
            // a 0 here means no GetSignInIntentRequest was sent
            GoogleSignInBroker.Request r = data.readInt() != 0
                ? parseGetSignInIntent(data, pkg) : null;
            // A null r is answered with DEVELOPER_ERROR here, unlike in beginSignIn.
            getSignInIntent(ctx, cb, r);
            if (reply != null) reply.writeNoException();
            return true;
          }
          default:
            return super.onTransact(code, data, reply, flags);
        }
      }
    };
  }

  // ---- ISignInService ----------------------------------------------------

  static void beginSignIn(Context ctx, IBinder cb, GoogleSignInBroker.Request r) {
    // The checks run in order: a missing ID-token option gives CANCELED with NO_MATCH, then a
    // missing or empty server client ID gives DEVELOPER_ERROR, and only after both are accounts
    // consulted.
    if (r == null) {
      // no Google ID token option in the request: answer with NO_MATCH
      GoogleSignInBroker.log("identity: beginSignIn without a Google ID token option -> " + NO_MATCH);
      replyBegin(cb, STATUS_CANCELED, NO_MATCH, null);
      return;
    }
    if (r.serverClientId == null || r.serverClientId.isEmpty()) {
      replyBegin(cb, STATUS_DEVELOPER_ERROR, "A server client ID is required for a Google ID token", null);
      return;
    }
    GoogleSignInBroker.log("identity: beginSignIn " + r);
    // On this path the binder call returns before any callback is sent; answerBegin runs later,
    // when probeGrantsAsync runs the Runnable.
    if (GoogleSignInBroker.needsGrantProbe(r)) {
      // probe the account grants asynchronously, then answer
      GoogleSignInBroker.probeGrantsAsync(ctx, r, () -> answerBegin(ctx, cb, r));
      return;
    }
    answerBegin(ctx, cb, r);
  }

  // No eligible account answers CANCELED with NO_MATCH; otherwise the chooser PendingIntent is sent.
  private static void answerBegin(Context ctx, IBinder cb, GoogleSignInBroker.Request r) {
    if (GoogleSignInBroker.eligibleAccounts(r).isEmpty()) {
      replyBegin(cb, STATUS_CANCELED, NO_MATCH, null);
      return;
    }
    replyBegin(cb, STATUS_SUCCESS, null, chooserIntent(ctx, r));
  }

  static void getSignInIntent(Context ctx, IBinder cb, GoogleSignInBroker.Request r) {
    // A null request and a missing client ID both give DEVELOPER_ERROR, and unlike beginSignIn no
    // account eligibility is checked before the PendingIntent goes out.
    if (r == null || r.serverClientId == null || r.serverClientId.isEmpty()) {
      replyIntent(cb, STATUS_DEVELOPER_ERROR, "A server client ID is required for a Google ID token", null);
      return;
    }
    GoogleSignInBroker.log("identity: getSignInIntent " + r);
    replyIntent(cb, STATUS_SUCCESS, null, chooserIntent(ctx, r));
  }

  static void signOut(IBinder cb, String pkg) {
    // Auto sign-in is disabled before the callback null check, so it happens even when the caller
    // passes no callback binder.
    GoogleSignInBroker.disableAutoSignIn(pkg);
    GoogleSignInBroker.log("identity: signOut " + pkg);
    if (cb == null) return;
    // the signOut callback is IStatusCallback: onResult(1, Status)
    Parcel out = Parcel.obtain();
    Parcel in = Parcel.obtain();
    try {
      out.writeInterfaceToken(STATUS_CB_DESC);
      out.writeInt(1); // Status parcelable present
      writeStatus(out, STATUS_SUCCESS, null);
      // Code 1 is onResult; a RemoteException is only logged, so signOut never fails the incoming
      // call.
      cb.transact(1, out, in, 0);
    } catch (RemoteException e) {
      GoogleSignInBroker.log("identity: signOut callback: " + e);
    } finally {
      out.recycle();
      in.recycle();
    }
  }

  // ---- the chooser PendingIntent (handed back to the caller; result lands there) -----------

  static PendingIntent chooserIntent(Context ctx, GoogleSignInBroker.Request r) {
    Intent i = new Intent();
    // the chooser activity lives in the caller's package
    i.setClassName(r.callerPkg, "com.calvebex.gms.GoogleSignInActivity");
    putRequest(i, r);
    // With a shared request code, FLAG_UPDATE_CURRENT would overwrite the extras of an earlier
    // pending intent for the same activity; FLAG_IMMUTABLE keeps the holder from changing the
    // extras.
    return PendingIntent.getActivity(ctx, sNext.getAndIncrement(), i,
        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
  }

  /**
   * Writes every field requestFrom reads back. Nonce and hosted domain are put only when non-null
   * and read back as null when absent. Scopes and idToken are not stored, because idRequest
   * rebuilds them.
   */
  static void putRequest(Intent i, GoogleSignInBroker.Request r) {
    i.putExtra(EXTRA_IDENTITY, true);
    i.putExtra(X_KIND, r.kind.name());
    i.putExtra(X_PKG, r.callerPkg);
    i.putExtra(X_CLIENT, r.serverClientId);
    if (r.nonce != null) i.putExtra(X_NONCE, r.nonce);
    if (r.hostedDomain != null) i.putExtra(X_HOSTED, r.hostedDomain);
    i.putExtra(X_FILTER, r.filterByAuthorized);
    i.putExtra(X_AUTO, r.autoSelect);
  }

  public static GoogleSignInBroker.Request requestFrom(Intent i) {
    // A null intent, or one without the marker, gives null rather than a request.
    if (i == null || !i.getBooleanExtra(EXTRA_IDENTITY, false)) return null;
    String kind = i.getStringExtra(X_KIND);
    // Kind.valueOf throws if X_KIND is missing or not a Kind constant name, so the intent must
    // come from putRequest.
    GoogleSignInBroker.Request r = idRequest(GoogleSignInBroker.Kind.valueOf(kind), i.getStringExtra(X_PKG));
    r.serverClientId = i.getStringExtra(X_CLIENT);
    r.nonce = i.getStringExtra(X_NONCE);
    r.hostedDomain = i.getStringExtra(X_HOSTED);
    r.filterByAuthorized = i.getBooleanExtra(X_FILTER, false);
    r.autoSelect = i.getBooleanExtra(X_AUTO, false);
    return r;
  }

  /**
   * Every request built here asks for an ID token with the email, openid and profile scopes,
   * whatever its kind; callers fill in the remaining fields.
   */
  static GoogleSignInBroker.Request idRequest(GoogleSignInBroker.Kind k, String pkg) {
    GoogleSignInBroker.Request r = new GoogleSignInBroker.Request();
    r.kind = k;
    r.callerPkg = pkg;
    r.idToken = true; // these flows hand back an ID token
    r.scopes.add("email");
    r.scopes.add("openid");
    r.scopes.add("profile");
    return r;
  }

  // ---- request parsing ---------------------------------------------------

  // BeginSignInRequest field 2 = GoogleIdTokenRequestOptions:
  // {2: {1: supported, 2: clientId, 3: nonce, 4: filterByAuthorized}, 4: autoSelect}
  public static GoogleSignInBroker.Request parseBeginSignIn(Parcel p, String pkg) {
    // The outer field map is read first, then field 2 as a nested object, whose field 1 must be
    // true for a request to be built. Example: options present with supported false returns null,
    // which beginSignIn answers with CANCELED and NO_MATCH.
    Map map = SafeParcel.readObject(p);
    Map opts = SafeParcel.readNestedObject(p, map, 2);
    boolean hasOpts = opts != null && SafeParcel.readBoolean(p, opts, 1, false);
    if (hasOpts) {
      GoogleSignInBroker.Request r = idRequest(GoogleSignInBroker.Kind.GOOGLE_ID, pkg);
      r.serverClientId = SafeParcel.readString(p, opts, 2);
      r.nonce = SafeParcel.readString(p, opts, 3);
      r.filterByAuthorized = SafeParcel.readBoolean(p, opts, 4, false);
      // autoSelect is read from the outer map's field 4, not from the options object.
      r.autoSelect = SafeParcel.readBoolean(p, map, 4, false);
      return r;
    }
    return null;
  }

  // GetSignInIntentRequest: {1: clientId, 2: hostedDomain, 4: nonce}
  public static GoogleSignInBroker.Request parseGetSignInIntent(Parcel p, String pkg) {
    // Always returns a SIWG request; absent fields stay null, and getSignInIntent then rejects a
    // null client ID.
    Map map = SafeParcel.readObject(p);
    GoogleSignInBroker.Request r = idRequest(GoogleSignInBroker.Kind.SIWG, pkg);
    r.serverClientId = SafeParcel.readString(p, map, 1);
    r.hostedDomain = SafeParcel.readString(p, map, 2);
    r.nonce = SafeParcel.readString(p, map, 4);
    return r;
  }

  // ---- reply writers -----------------------------------------------------

  public static void writeStatus(Parcel out, int code, String message) {
    // Status object: field 1 is the code and field 2 the message, which may be null.
    int t = SafeParcel.beginObject(out);
    SafeParcel.writeInt(out, 1, code);
    SafeParcel.writeString(out, 2, message);
    SafeParcel.finishObject(out, t);
  }

  static void writeBeginSignInResult(Parcel out, final PendingIntent intent) {
    // Field 1 wraps the PendingIntent's own writeToParcel output inside a nested object.
    int t = SafeParcel.beginObject(out);
    SafeParcel.writeObject(out, 1, new SafeParcel.Body() {
      public void write(Parcel p) {
        intent.writeToParcel(p, 0);
      }
    });
    SafeParcel.finishObject(out, t);
  }

  public static void writeConnectionInfo(Parcel out) {
    writeConnectionInfo(out, FEATURE_NAMES, FEATURE_VERSIONS);
  }

  // ConnectionInfo: {2: features, 3: 0}
  static void writeConnectionInfo(Parcel out, final String[] names, final long[] versions) {
    // Each Body captures its own copy of name and version, so list element i writes pair i when
    // writeTypedList runs the bodies.
    int t = SafeParcel.beginObject(out);
    List<SafeParcel.Body> features = new ArrayList<SafeParcel.Body>();
    for (int i = 0; i < names.length; i++) {
      final String name = names[i];
      final long version = versions[i];
      features.add(new SafeParcel.Body() {
        public void write(Parcel p) {
          writeFeature(p, name, version);
        }
      });
    }
    SafeParcel.writeTypedList(out, 2, features);
    // Field 3 is always written as 0.
    SafeParcel.writeInt(out, 3, 0);
    SafeParcel.finishObject(out, t);
  }

  // Feature: {1: name, 2: -1, 3: version, 4: false}
  static void writeFeature(Parcel out, String name, long version) {
    int t = SafeParcel.beginObject(out);
    SafeParcel.writeString(out, 1, name);
    // Field 2 is always -1 and field 4 always false; only name and version vary between features.
    SafeParcel.writeInt(out, 2, -1);
    SafeParcel.writeLong(out, 3, version);
    SafeParcel.writeBoolean(out, 4, false);
    SafeParcel.finishObject(out, t);
  }

  /**
   * Field numbers 5 and 6 are skipped; the ID token goes in field 7.
   */
  public static void writeSignInCredential(Parcel out, GoogleSignInBroker.Result r) {
    int t = SafeParcel.beginObject(out);
    SafeParcel.writeString(out, 1, r.email);
    SafeParcel.writeString(out, 2, r.displayName);
    SafeParcel.writeString(out, 3, r.givenName);
    SafeParcel.writeString(out, 4, r.familyName);
    SafeParcel.writeString(out, 7, r.idToken);
    SafeParcel.finishObject(out, t);
  }

  static byte[] bytes(Parcel p) {
    // Raw marshalled bytes; a reader must unmarshall them into a Parcel to read the SafeParcel
    // object back.
    return p.marshall();
  }

  public static Intent resultIntent(GoogleSignInBroker.Result result, int status, String message) {
    Intent i = new Intent();
    Parcel status0 = Parcel.obtain();
    try {
      // a successful result carries a success Status plus the credential; anything else only the Status
      if (result != null && result.ok()) {
        // On success the status and message arguments are ignored.
        writeStatus(status0, STATUS_SUCCESS, null);
        i.putExtra("status", bytes(status0));
        Parcel cred = Parcel.obtain();
        try {
          writeSignInCredential(cred, result);
          i.putExtra("sign_in_credential", bytes(cred));
        } finally {
          cred.recycle();
        }
      } else {
        // Failure, including a null result, carries only the given status and message, with no
        // credential extra.
        writeStatus(status0, status, message);
        i.putExtra("status", bytes(status0));
      }
    } finally {
      status0.recycle();
    }
    return i;
  }

  // ---- callback transaction sender ---------------------------------------

  private static void callback(IBinder cb, String desc, Writer body) {
    // A null callback makes every reply a no-op, and a RemoteException below is logged rather than
    // rethrown.
    if (cb == null) return;
    Parcel out = Parcel.obtain();
    Parcel in = Parcel.obtain();
    try {
      out.writeInterfaceToken(desc);
      body.write(out);
      cb.transact(TX_CB_ON_RESULT, out, in, 0); // onResult
    } catch (RemoteException e) {
      GoogleSignInBroker.log("identity: callback " + desc + ": " + e);
    } finally {
      out.recycle();
      in.recycle();
    }
  }

  /**
   * Writes one callback's arguments after the interface token.
   */
  private interface Writer {
    void write(Parcel p);
  }

  /**
   * The result object is written only when pi is non-null, behind a presence int. Example: a
   * CANCELED answer writes the token, 1, Status{1: 16, 2: NO_MATCH}, then 0.
   */
  static void replyBegin(IBinder cb, final int code, final String msg, final PendingIntent pi) {
    callback(cb, BEGIN_CB_DESC, new Writer() {
      public void write(Parcel p) { // IBeginSignInCallback.onResult(Status, BeginSignInResult)
        p.writeInt(1); // status present
        writeStatus(p, code, msg);
        if (pi != null) {
          p.writeInt(1); // result present
          writeBeginSignInResult(p, pi);
        } else {
          p.writeInt(0); // no result
        }
      }
    });
  }

  /**
   * Same layout as replyBegin, but the PendingIntent is written directly rather than wrapped in a
   * BeginSignInResult object.
   */
  static void replyIntent(IBinder cb, final int code, final String msg, final PendingIntent pi) {
    callback(cb, INTENT_CB_DESC, new Writer() {
      public void write(Parcel p) { // IGetSignInIntentCallback.onResult(Status, PendingIntent)
        p.writeInt(1); // status present
        writeStatus(p, code, msg);
        if (pi != null) {
          p.writeInt(1); // pendingIntent present
          pi.writeToParcel(p, 0);
        } else {
          p.writeInt(0); // no PendingIntent
        }
      }
    });
  }
}
