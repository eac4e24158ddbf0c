/*
 * Device checkin: gives this host an android id and a security token, the identity GCM
 * registration and the MCS login present. One AndroidCheckinRequest (protobuf, gzip) is posted to
 * https://android.clients.google.com/checkin (GmsHttp's endpoint setting applies); the
 * AndroidCheckinResponse's android id (field 7) and security token (field 8) are kept in GmsStore.
 */
package com.calvebex.gms;

import android.os.Build;

import com.calvebex.loader.NativeLog;

import java.util.Locale;
import java.util.TimeZone;

public final class CheckinClient {
    private CheckinClient() {}

    static final String URL = "https://android.clients.google.com/checkin";
    /* GcmRegisterClient's 25 s budget expects a checkin to end within ~16 s. */
    static final int CONNECT_MS = 5_000;
    static final int READ_MS = 10_000;

    /** The stored android id, checking in first when there is none; 0 on failure. */
    public static synchronized long ensureAndroidId() {
        long id = GmsStore.androidId();
        if (id != 0 && GmsStore.securityToken() != 0) return id;
        try {
            GmsHttp.Response r = GmsHttp.postBytes(URL, request(), "application/x-protobuffer", null,
                    true, CONNECT_MS, READ_MS);
            GmsHttp.log("checkin", URL, r);
            if (!r.ok()) return 0;
            long aid = Protobuf.scalar(r.body, 7, 0), token = Protobuf.scalar(r.body, 8, 0);
            if (aid == 0 || token == 0) {
                NativeLog.w("Mac.apk.GMS", "checkin: the reply holds no android id / security token");
                return 0;
            }
            GmsStore.putCheckin(aid, token);
            return aid;
        } catch (Throwable t) {
            NativeLog.w("Mac.apk.GMS", "checkin failed: " + t);
            return 0;
        }
    }

    /** AndroidCheckinRequest for a first checkin (id 0, no security token). */
    private static byte[] request() {
        Protobuf.Writer build = Protobuf.writer();
        try {
            build.string(1, Build.FINGERPRINT).string(2, Build.HARDWARE).string(4, Build.getRadioVersion())
                    .string(5, Build.BOOTLOADER).int64(7, Build.TIME / 1000).string(9, Build.DEVICE)
                    .int32(10, Build.VERSION.SDK_INT).string(11, Build.MODEL).string(12, Build.MANUFACTURER)
                    .string(13, Build.PRODUCT).bool(14, false);
        } catch (Throwable noAndroid) {
            build.int32(10, 30);
        }
        Protobuf.Writer checkin = Protobuf.writer().message(1, build).int64(2, 0);
        return Protobuf.writer()
                .int64(2, 0)
                .message(4, checkin)
                .string(6, Locale.getDefault().toString())
                .string(12, TimeZone.getDefault().getID())
                .int32(14, 3)
                .int32(20, 0)
                .toByteArray();
    }
}
