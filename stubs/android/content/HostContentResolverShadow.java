package android.content;

import android.database.Cursor;
import android.net.Uri;
import android.os.CancellationSignal;
import android.provider.DocumentsProvider;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContentResolver;

/**
 * Stand-in for the host framework's ContentResolver: a query in the selection form reaches a
 * documents provider (such as HostDocumentsProvider) as the stock resolver sends it, in the
 * query-arguments form, which is the only one a DocumentsProvider answers. Every other query
 * goes on as Robolectric's.
 */
@Implements(ContentResolver.class)
public class HostContentResolverShadow extends ShadowContentResolver {
    @Implementation
    @Override
    protected Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return query(uri, projection, selection, selectionArgs, sortOrder, null);
    }

    @Implementation
    @Override
    protected Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder,
            CancellationSignal signal) {
        if (getProvider(uri) instanceof DocumentsProvider)
            return query(uri, projection, ContentResolver.createSqlQueryBundle(selection, selectionArgs, sortOrder), signal);
        return super.query(uri, projection, selection, selectionArgs, sortOrder, signal);
    }
}
