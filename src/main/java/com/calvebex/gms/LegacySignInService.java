/*
 * Serves the legacy sign-in binder protocol through the same broker handshake as
 * IdentitySignInService: getService passes a sign-in binder and IdentitySignInService's
 * ConnectionInfo to the caller's callbacks binder. The sign-in binder never signs anyone in.
 * Silent sign-in is answered with SIGN_IN_REQUIRED, while sign-out and revoke disable auto sign-in
 * for the package and answer success. Status encoding and several constants are shared with
 * IdentitySignInService.
 */
package com.calvebex.gms;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * gms.auth.api.signin.service.START — the legacy sign-in service (silent sign-in, sign-out, revoke).
 * silentSignIn answers SIGN_IN_REQUIRED; sign-out/revoke disable auto sign-in and ack.
 */
public final class LegacySignInService extends Service {
  public static final String ACTION = "com.google.android.gms.auth.api.signin.service.START";

  static final String SIGNIN_DESC = "com.google.android.gms.auth.api.signin.internal.ISignInService";
  static final String CALLBACKS_DESC = "com.google.android.gms.auth.api.signin.internal.ISignInCallbacks";

  // ISignInService transaction codes
  static final int TX_SILENT_SIGN_IN = 101;
  static final int TX_SIGN_OUT = 102;
  static final int TX_REVOKE_ACCESS = 103;

  // CommonStatusCodes.SIGN_IN_REQUIRED
  static final int STATUS_SIGN_IN_REQUIRED = 4;

  @Override
  public IBinder onBind(Intent intent) {
    final String pkg = getPackageName();
    // Built once per bind and handed out by every getService call on the returned broker.
    final IBinder signIn = newSignInService(pkg);

    return new Binder("com.google.android.gms.common.internal.IGmsServiceBroker") {
      @Override
      protected boolean onTransact(int code, Parcel data, Parcel reply, int flags)
          throws RemoteException {
        // Only getService is served; other codes go to Binder's default handling.
        if (code != IdentitySignInService.TX_GET_SERVICE) return super.onTransact(code, data, reply, flags); // getService
        data.enforceInterface("com.google.android.gms.common.internal.IGmsServiceBroker");
        IBinder cb = data.readStrongBinder();
        if (cb != null) {
          Parcel out = Parcel.obtain();
          Parcel in = Parcel.obtain();
          try {
            out.writeInterfaceToken("com.google.android.gms.common.internal.IGmsCallbacks");
            out.writeInt(0); // Status, no parcelable body
            out.writeStrongBinder(signIn);
            out.writeInt(1); // ConnectionInfo
            // Advertises IdentitySignInService's feature names and versions for this broker as
            // well.
            IdentitySignInService.writeConnectionInfo(out);
            cb.transact(IdentitySignInService.TX_POST_INIT_WITH_INFO, out, in, 0);
          } finally {
            out.recycle();
            in.recycle();
          }
        }
        if (reply != null) reply.writeNoException();
        GoogleSignInBroker.log("legacy: getService for " + pkg);
        return true;
      }
    };
  }

  static IBinder newSignInService(final String pkg) {
    return new Binder(SIGNIN_DESC) {
      @Override
      protected boolean onTransact(int code, Parcel data, Parcel reply, int flags)
          throws RemoteException {
        // Any code outside the three goes to Binder's default handling before the descriptor is
        // checked.
        if (code != TX_SILENT_SIGN_IN && code != TX_SIGN_OUT && code != TX_REVOKE_ACCESS)
          return super.onTransact(code, data, reply, flags);
        data.enforceInterface(SIGNIN_DESC);
        IBinder cb = data.readStrongBinder();
        if (code == TX_SILENT_SIGN_IN) {
          // silent sign-in always reports that interaction is required
          GoogleSignInBroker.log("legacy: silentSignIn " + pkg + " -> SIGN_IN_REQUIRED");
          answer(cb, TX_SILENT_SIGN_IN, STATUS_SIGN_IN_REQUIRED, true);
        } else {
          // Sign-out and revoke take the same path; only the log text differs.
          GoogleSignInBroker.disableAutoSignIn(pkg);
          GoogleSignInBroker.log(
              "legacy: " + (code == TX_SIGN_OUT ? "signOut " : "revokeAccess ") + pkg);
          answer(cb, code, IdentitySignInService.STATUS_SUCCESS, false);
        }
        if (reply != null) reply.writeNoException();
        return true;
      }
    };
  }

  /**
   * The callback reuses the incoming transaction code, so silent sign-in answers on 101, sign-out
   * on 102 and revoke on 103.
   */
  static void answer(IBinder cb, int txCode, int status, boolean silentHeader) {
    if (cb == null) return;
    Parcel out = Parcel.obtain();
    Parcel in = Parcel.obtain();
    try {
      // ISignInCallbacks: [silent -> GoogleSignInAccount header], Status
      out.writeInterfaceToken(CALLBACKS_DESC);
      // Example: silent sign-in writes the token, 0, 1, Status{1: 4}; sign-out writes the token,
      // 1, Status{1: 0}.
      if (silentHeader) out.writeInt(0); // no account
      out.writeInt(1); // Status present
      IdentitySignInService.writeStatus(out, status, null);
      cb.transact(txCode, out, in, 0);
    } catch (RemoteException e) {
      GoogleSignInBroker.log("legacy: callback " + txCode + ": " + e);
    } finally {
      out.recycle();
      in.recycle();
    }
  }
}
