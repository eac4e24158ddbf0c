package android.content;

import android.content.res.AssetFileDescriptor;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.provider.DocumentsProvider;

import com.calvebex.loader.SystemClient;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.io.FileNotFoundException;

import static org.robolectric.util.reflector.Reflector.reflector;

/**
 * Stand-in for the host framework's ContentResolver routing: a call on an authority that this
 * process does not serve goes to the provider of the process that does, through the broker
 * (SystemClient.remoteProvider); a change is told to the observers in other processes
 * (SystemClient.notifyRemote), and an observer of another process's authority asks the broker
 * for its changes (SystemClient.observeRemote). A query in the selection form reaches a documents
 * provider of this process (such as HostDocumentsProvider) as the stock resolver sends it, in the
 * query-arguments form, the only one a DocumentsProvider answers. Everything else goes on as
 * Robolectric's.
 */
@Implements(ContentResolver.class)
public class HostContentResolverShadow extends ShadowContentResolver {
    @RealObject private ContentResolver real;

    /** The provider of another process serving this URI's authority, or null. */
    private static ContentProvider remote(Uri uri) {
        String authority = uri != null ? uri.getAuthority() : null;
        if (authority == null || ContentProviderRegistry.runsHere(authority)) return null;
        return SystemClient.remoteProvider(authority);
    }

    @Implementation
    @Override
    protected Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
        ContentProvider p = remote(uri);
        if (p == null && getProvider(uri) instanceof DocumentsProvider)
            return query(uri, projection, ContentResolver.createSqlQueryBundle(selection, args, sortOrder), null);
        return p != null ? p.query(uri, projection, selection, args, sortOrder)
                : super.query(uri, projection, selection, args, sortOrder);
    }

    @Implementation
    @Override
    protected Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder,
            CancellationSignal signal) {
        ContentProvider p = remote(uri);
        if (p == null && getProvider(uri) instanceof DocumentsProvider)
            return query(uri, projection, ContentResolver.createSqlQueryBundle(selection, args, sortOrder), signal);
        return p != null ? p.query(uri, projection, selection, args, sortOrder)
                : super.query(uri, projection, selection, args, sortOrder, signal);
    }

    @Implementation
    @Override
    protected Uri insert(Uri uri, ContentValues values) {
        ContentProvider p = remote(uri);
        return p != null ? p.insert(uri, values) : super.insert(uri, values);
    }

    @Implementation
    @Override
    protected int bulkInsert(Uri uri, ContentValues[] values) {
        ContentProvider p = remote(uri);
        return p != null ? p.bulkInsert(uri, values) : super.bulkInsert(uri, values);
    }

    @Implementation
    @Override
    protected int update(Uri uri, ContentValues values, String selection, String[] args) {
        ContentProvider p = remote(uri);
        return p != null ? p.update(uri, values, selection, args) : super.update(uri, values, selection, args);
    }

    @Implementation
    @Override
    protected int delete(Uri uri, String selection, String[] args) {
        ContentProvider p = remote(uri);
        return p != null ? p.delete(uri, selection, args) : super.delete(uri, selection, args);
    }

    @Implementation
    @Override
    protected String getType(Uri uri) {
        ContentProvider p = remote(uri);
        return p != null ? p.getType(uri) : super.getType(uri);
    }

    @Implementation
    @Override
    protected Bundle call(Uri uri, String method, String arg, Bundle extras) {
        ContentProvider p = remote(uri);
        return p != null ? p.call(method, arg, extras) : super.call(uri, method, arg, extras);
    }

    /** A documents provider of this process takes its calls (create, rename, ...) from the app as it is. */
    @Implementation
    protected Bundle call(String authority, String method, String arg, Bundle extras) {
        ContentProvider local = ContentProviderRegistry.runsHere(authority)
                ? getProvider(new Uri.Builder().scheme(ContentResolver.SCHEME_CONTENT).authority(authority).build()) : null;
        if (local instanceof DocumentsProvider) return local.call(authority, method, arg, extras);
        return reflector(Stock.class, real).call(authority, method, arg, extras);
    }

    @Implementation
    @Override
    protected java.io.InputStream openInputStream(Uri uri) throws FileNotFoundException {
        ContentProvider p = remote(uri);
        return p != null ? new android.os.ParcelFileDescriptor.AutoCloseInputStream(p.openFile(uri, "r"))
                : super.openInputStream(uri);
    }

    /** openFileDescriptor of a content URI comes here. */
    @Implementation
    protected AssetFileDescriptor openAssetFileDescriptor(Uri uri, String mode, CancellationSignal signal)
            throws FileNotFoundException {
        ContentProvider p = remote(uri);
        if (p != null) return new AssetFileDescriptor(p.openFile(uri, mode), 0, AssetFileDescriptor.UNKNOWN_LENGTH);
        return reflector(Stock.class, real).openAssetFileDescriptor(uri, mode, signal);
    }

    @Implementation
    @Override
    protected void notifyChange(Uri uri, ContentObserver observer, int flags) {
        super.notifyChange(uri, observer, flags);
        SystemClient.notifyRemote(uri);
    }

    @Implementation
    @Override
    protected void registerContentObserver(Uri uri, boolean descendants, ContentObserver observer) {
        super.registerContentObserver(uri, descendants, observer);
        String authority = uri != null ? uri.getAuthority() : null;
        if (authority != null && !ContentProviderRegistry.runsHere(authority)) SystemClient.observeRemote(authority);
    }

    @ForType(ContentResolver.class)
    interface Stock {
        @Direct
        Bundle call(String authority, String method, String arg, Bundle extras);

        @Direct
        AssetFileDescriptor openAssetFileDescriptor(Uri uri, String mode, CancellationSignal signal)
                throws FileNotFoundException;
    }
}
