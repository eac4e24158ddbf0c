/*
 * Lets one process use a ContentProvider that lives in another process, over Binder. transportFor
 * hands out one Transport binder per hosted provider, and a Proxy in the calling process wraps
 * that binder as a ContentProvider. Each Proxy operation goes through call(), which writes the
 * interface token, the URI and then the operation's own arguments. Transport.onTransact reads them
 * back in that same order, runs the provider, and writes a no-exception header followed by the
 * result. Cursors go across whole: writeCursor drains and closes the provider's cursor, and
 * readCursor copies the rows into a MatrixCursor.
 */
package com.calvebex.loader;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcel;
import android.os.ParcelFileDescriptor;
import android.os.RemoteException;

import java.io.FileNotFoundException;

/**
 * Forwards a {@link ContentProvider} across processes over a {@link Binder}.
 *
 * <p>{@link Transport} serves the provider in its own process; {@link Proxy} stands in
 * for it in the caller's process. Cursors are drained and sent whole, then rebuilt on
 * the other side as a {@link MatrixCursor}.</p>
 */
public final class RemoteProviders {
    private RemoteProviders() {}


    // Transaction codes shared by Transport and Proxy.
    static final String DESCRIPTOR = "android.content.IContentProvider";

    /**
     * These codes must stay consecutive from FIRST_CALL_TRANSACTION. Transport.onTransact only
     * accepts codes from FIRST_CALL_TRANSACTION through FIRST_CALL_TRANSACTION + 7, so adding a
     * code means widening that check too.
     */
    static final int TX_QUERY = IBinder.FIRST_CALL_TRANSACTION;
    static final int TX_INSERT = IBinder.FIRST_CALL_TRANSACTION + 1;
    static final int TX_UPDATE = IBinder.FIRST_CALL_TRANSACTION + 2;
    static final int TX_DELETE = IBinder.FIRST_CALL_TRANSACTION + 3;
    static final int TX_GET_TYPE = IBinder.FIRST_CALL_TRANSACTION + 4;
    static final int TX_CALL = IBinder.FIRST_CALL_TRANSACTION + 5;
    static final int TX_OPEN_FILE = IBinder.FIRST_CALL_TRANSACTION + 6;
    static final int TX_BULK_INSERT = IBinder.FIRST_CALL_TRANSACTION + 7;

    /**
     * One binder per hosted provider, so the same provider is always reached through
     * the same binder.
     */
    private static final java.util.Map<ContentProvider, Transport> sTransports =
            new java.util.WeakHashMap<>();

    /**
     * Get — or create — the binder through which {@code provider} is reachable.
     */
    static synchronized IBinder transportFor(ContentProvider provider) {
        // The method is synchronized because WeakHashMap is not thread-safe. A repeat call for a
        // provider that already has an entry returns the existing Transport rather than creating a
        // second binder.
        return sTransports.computeIfAbsent(provider, Transport::new);
    }

    /**
     * Write a cursor's columns and rows to the parcel.
     *
     * <p>This drains the provider's cursor completely and closes it afterwards.</p>
     */
    static void writeCursor(Parcel out, Cursor cursor) {
        // The wire layout is: column count, column names, row count, then for each cell a type tag
        // followed by its value. readCursor depends on this exact order.
        if (cursor == null) {
            // -1 columns marks a null cursor.
            out.writeInt(-1);
            return;
        }

        try {
            final String[] columns = cursor.getColumnNames();
            out.writeInt(columns.length);
            out.writeStringArray(columns);
            // readCursor reads exactly this many rows. For example, 2 columns and getCount() of 3
            // means exactly 6 tagged cells must follow, so the loop below must produce getCount()
            // rows.
            out.writeInt(cursor.getCount());

            // Rewinds to before the first row, so rows the provider's cursor had already moved
            // past are still sent.
            cursor.moveToPosition(-1);
            while (cursor.moveToNext()) {
                for (int i = 0; i < columns.length; i++) {
                    final int type = cursor.getType(i);
                    out.writeInt(type);
                    // NULL cells and unknown types write only the tag. readCursor's matching
                    // default branch reads nothing more for them, which keeps both sides aligned
                    // on the next cell.
                    switch (type) {
                        case Cursor.FIELD_TYPE_INTEGER:
                            out.writeLong(cursor.getLong(i));
                            break;
                        case Cursor.FIELD_TYPE_FLOAT:
                            out.writeDouble(cursor.getDouble(i));
                            break;
                        case Cursor.FIELD_TYPE_STRING:
                            out.writeString(cursor.getString(i));
                            break;
                        case Cursor.FIELD_TYPE_BLOB:
                            out.writeByteArray(cursor.getBlob(i));
                            break;
                        case Cursor.FIELD_TYPE_NULL:
                        default:
                            break;
                    }
                }
            }
        } finally {
            // The cursor is closed even if writing fails partway, so the caller must not touch it
            // after this call.
            cursor.close();
        }
    }

    /**
     * Rebuild a cursor off the wire.
     */
    static Cursor readCursor(Parcel in) {
        final int columnCount = in.readInt();
        // A negative count is the -1 marker written for a null cursor, and it returns null without
        // reading anything else.
        if (columnCount < 0) {
            return null;
        }

        final String[] columns = in.createStringArray();
        final int rowCount = in.readInt();
        // The initial capacity is at least 1: a rowCount of 0 gives a capacity of 1 and then an
        // empty cursor that still has the sent column names.
        final MatrixCursor cursor = new MatrixCursor(columns, Math.max(rowCount, 1));

        for (int row = 0; row < rowCount; row++) {
            // columnCount matches columns.length, because the writer took both from the same
            // array.
            final Object[] values = new Object[columnCount];
            for (int col = 0; col < columnCount; col++) {
                switch (in.readInt()) {
                    case Cursor.FIELD_TYPE_INTEGER:
                        values[col] = in.readLong();
                        break;
                    case Cursor.FIELD_TYPE_FLOAT:
                        values[col] = in.readDouble();
                        break;
                    case Cursor.FIELD_TYPE_STRING:
                        values[col] = in.readString();
                        break;
                    case Cursor.FIELD_TYPE_BLOB:
                        values[col] = in.createByteArray();
                        break;
                    case Cursor.FIELD_TYPE_NULL:
                    default:
                        values[col] = null;
                        break;
                }
            }
            cursor.addRow(values);
        }

        return cursor;
    }

    private static void writeUri(Parcel out, Uri uri) {
        // A URI is sent as its string form. A null URI is sent as a null string, and readUri turns
        // that back into null.
        out.writeString(uri != null ? uri.toString() : null);
    }

    private static Uri readUri(Parcel in) {
        final String s = in.readString();
        return s != null ? Uri.parse(s) : null;
    }


    // ---- in the provider's own process -------------------------------------

    /**
     * Carries the provider's calls out to it.
     *
     * <p>Calls arrive on a binder thread and are passed straight to the provider.</p>
     */
    static final class Transport extends Binder {
        private final ContentProvider provider;

        Transport(ContentProvider provider) {
            // The descriptor passed here must match the token that Proxy.call writes, or
            // enforceInterface below rejects the call.
            super(DESCRIPTOR);
            this.provider = provider;
        }

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags)
                throws RemoteException {
            // Codes outside this app's range, such as the framework's built-in transactions, go to
            // Binder's default handling.
            if (code < IBinder.FIRST_CALL_TRANSACTION || code > IBinder.FIRST_CALL_TRANSACTION + 7) {
                return super.onTransact(code, data, reply, flags);
            }

            // The URI is read for every code, because Proxy.call always writes one, even a null
            // one for TX_CALL.
            data.enforceInterface(DESCRIPTOR);
            final Uri uri = readUri(data);

            switch (code) {
                case TX_QUERY: {
                    final String[] projection = data.createStringArray();
                    final String selection = data.readString();
                    final String[] selectionArgs = data.createStringArray();
                    final String sortOrder = data.readString();
                    final Cursor cursor = provider.query(uri, projection, selection, selectionArgs, sortOrder);
                    // writeNoException comes before every result. It is the header that Proxy.call
                    // consumes through readException before reading the result.
                    reply.writeNoException();
                    writeCursor(reply, cursor);
                    return true;
                }
                case TX_INSERT: {
                    // This pairs with writeTypedObject(values, 0) in Proxy, which writes a
                    // presence marker, so null values arrive as null.
                    final ContentValues values = data.readTypedObject(ContentValues.CREATOR);
                    final Uri inserted = provider.insert(uri, values);
                    reply.writeNoException();
                    writeUri(reply, inserted);
                    return true;
                }
                case TX_UPDATE: {
                    final ContentValues values = data.readTypedObject(ContentValues.CREATOR);
                    final String selection = data.readString();
                    final String[] selectionArgs = data.createStringArray();
                    final int updated = provider.update(uri, values, selection, selectionArgs);
                    reply.writeNoException();
                    reply.writeInt(updated);
                    return true;
                }
                case TX_DELETE: {
                    final String selection = data.readString();
                    final String[] selectionArgs = data.createStringArray();
                    final int deleted = provider.delete(uri, selection, selectionArgs);
                    reply.writeNoException();
                    reply.writeInt(deleted);
                    return true;
                }
                case TX_GET_TYPE: {
                    final String type = provider.getType(uri);
                    reply.writeNoException();
                    reply.writeString(type);
                    return true;
                }
                case TX_CALL: {
                    final String authority = data.readString();
                    final String method = data.readString();
                    final String arg = data.readString();
                    final Bundle extras = data.readBundle();
                    // A non-null authority picks the four-argument call. Proxy's three-argument
                    // call sends a null authority, so it arrives at the three-argument form here.
                    final Bundle result = authority != null
                            ? provider.call(authority, method, arg, extras)
                            : provider.call(method, arg, extras);
                    reply.writeNoException();
                    reply.writeBundle(result);
                    return true;
                }
                case TX_OPEN_FILE: {
                    final String mode = data.readString();
                    final ParcelFileDescriptor pfd;
                    try {
                        pfd = provider.openFile(uri, mode);
                    } catch (FileNotFoundException e) {
                        // Reported as a result, not an exception, so the caller can
                        // rethrow a FileNotFoundException with the same message.
                        reply.writeNoException();
                        reply.writeInt(0);
                        reply.writeString(e.getMessage());
                        return true;
                    }
                    reply.writeNoException();
                    // A leading int tells the Proxy what follows: 1 means a file descriptor, 0
                    // means an error message that Proxy.openFile rethrows as
                    // FileNotFoundException.
                    if (pfd != null) {
                        reply.writeInt(1);
                        reply.writeFileDescriptor(pfd.getFileDescriptor());
                    } else {
                        reply.writeInt(0);
                        reply.writeString("no file");
                    }
                    return true;
                }
                case TX_BULK_INSERT: {
                    final ContentValues[] rows = data.createTypedArray(ContentValues.CREATOR);
                    final int count = provider.bulkInsert(uri, rows);
                    reply.writeNoException();
                    reply.writeInt(count);
                    return true;
                }
                default:
                    // Every code that passes the range check has a case above, so this is reached
                    // only if a code is added to that range without a case.
                    return false;
            }
        }
    }


    // ---- in the calling process ---------------------------------------------

    /**
     * What the caller holds in place of the provider, forwarding to it.
     *
     * <p>Subclasses {@link ContentProvider} so it can be handed out wherever a provider
     * is expected; every operation is forwarded over the remote binder.</p>
     */
    static final class Proxy extends ContentProvider {
        private final IBinder remote;

        Proxy(IBinder remote, String authority) {
            this.remote = remote;

            // Attach a minimal ProviderInfo carrying only the authority.
            final ProviderInfo info = new ProviderInfo();
            info.authority = authority;
            info.exported = true;
            try {
                // Only the authority and the exported flag are set on the info, and no Context is
                // given. Any Throwable from attaching is swallowed so that constructing the Proxy
                // always succeeds.
                attachInfo(null, info);
            } catch (Throwable e) {
                // ignored
            }
        }

        @Override
        public boolean onCreate() {
            // The provider already exists in its own process.
            return true;
        }

        /**
         * One remote call. Returns the reply, which the caller must {@code recycle},
         * or null when the transaction failed.
         */
        private Parcel call(int code, Uri uri, java.util.function.Consumer<Parcel> writeArgs) {
            // Both parcels come from the pool and must be recycled on every path. data is recycled
            // here, and reply is recycled either here on failure or by the caller.
            final Parcel data = Parcel.obtain();
            final Parcel reply = Parcel.obtain();
            data.writeInterfaceToken(DESCRIPTOR);
            writeUri(data, uri);
            if (writeArgs != null) {
                writeArgs.accept(data);
            }

            try {
                // Flags of 0 make the call synchronous: the thread blocks until the remote side
                // has filled reply.
                remote.transact(code, data, reply, 0);
            } catch (RemoteException e) {
                data.recycle();
                reply.recycle();
                NativeLog.w("RemoteProvider", "provider process gone: " + e);
                return null;
            }
            data.recycle();
            try {
                // readException consumes the header written by writeNoException, or rethrows an
                // exception that the remote side recorded. On success the reply is left positioned
                // at the result.
                reply.readException();
            } catch (RuntimeException e) {
                reply.recycle();
                throw e;
            }
            return reply;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection,
                String[] selectionArgs, String sortOrder) {
            final Parcel reply = call(TX_QUERY, uri, data -> {
                data.writeStringArray(projection);
                data.writeString(selection);
                data.writeStringArray(selectionArgs);
                data.writeString(sortOrder);
            });
            // A failed transaction looks the same to the caller as a provider that returned a null
            // cursor.
            if (reply == null) {
                return null;
            }
            try {
                // readCursor copies every value into the MatrixCursor, so recycling the reply
                // afterwards does not affect the returned cursor.
                return readCursor(reply);
            } finally {
                reply.recycle();
            }
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            final Parcel reply = call(TX_INSERT, uri, data -> data.writeTypedObject(values, 0));
            if (reply == null) {
                return null;
            }
            try {
                return readUri(reply);
            } finally {
                reply.recycle();
            }
        }

        @Override
        public int bulkInsert(Uri uri, ContentValues[] values) {
            // When the call fails this returns 0, which the caller cannot tell apart from zero
            // rows inserted.
            final Parcel reply = call(TX_BULK_INSERT, uri, data -> data.writeTypedArray(values, 0));
            if (reply == null) {
                return 0;
            }
            try {
                return reply.readInt();
            } finally {
                reply.recycle();
            }
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            final Parcel reply = call(TX_UPDATE, uri, data -> {
                data.writeTypedObject(values, 0);
                data.writeString(selection);
                data.writeStringArray(selectionArgs);
            });
            if (reply == null) {
                return 0;
            }
            try {
                return reply.readInt();
            } finally {
                reply.recycle();
            }
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            final Parcel reply = call(TX_DELETE, uri, data -> {
                data.writeString(selection);
                data.writeStringArray(selectionArgs);
            });
            if (reply == null) {
                return 0;
            }
            try {
                return reply.readInt();
            } finally {
                reply.recycle();
            }
        }

        @Override
        public String getType(Uri uri) {
            final Parcel reply = call(TX_GET_TYPE, uri, null);
            if (reply == null) {
                return null;
            }
            try {
                return reply.readString();
            } finally {
                reply.recycle();
            }
        }

        @Override
        public android.os.Bundle call(String method, String arg, android.os.Bundle extras) {
            // Passing a null authority makes Transport pick the provider's three-argument call.
            return callInner(null, method, arg, extras);
        }

        @Override
        public android.os.Bundle call(String authority, String method, String arg,
                android.os.Bundle extras) {
            return callInner(authority, method, arg, extras);
        }

        private android.os.Bundle callInner(String authority, String method, String arg,
                android.os.Bundle extras) {
            // No URI applies to call, so null is sent. It keeps the shared header layout that
            // Transport reads for every code.
            final Parcel reply = call(TX_CALL, null, data -> {
                data.writeString(authority);
                data.writeString(method);
                data.writeString(arg);
                data.writeBundle(extras);
            });
            if (reply == null) {
                return null;
            }
            try {
                return reply.readBundle();
            } finally {
                reply.recycle();
            }
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            final Parcel reply = call(TX_OPEN_FILE, uri, data -> data.writeString(mode));
            if (reply == null) {
                // openFile can only throw FileNotFoundException as a checked exception, so a
                // failed transaction is reported that way.
                throw new FileNotFoundException("provider process gone: " + uri);
            }
            try {
                if (reply.readInt() == 0) {
                    // Rebuilt from the message the provider's process sent back.
                    throw new FileNotFoundException(reply.readString());
                }
                // The caller of openFile owns the returned ParcelFileDescriptor and is responsible
                // for closing it.
                return reply.readFileDescriptor();
            } finally {
                reply.recycle();
            }
        }
    }
}
