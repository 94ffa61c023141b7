package net.dalrivik.snwbp;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContentResolver;

/**
 * As on a device, a query in the old form reaches the provider in the Bundle form, which is the
 * only one that a DocumentsProvider answers; Robolectric hands the old form on as it is.
 */
@Implements(ContentResolver.class)
public class ShadowBundleQuery extends ShadowContentResolver {

    @Implementation
    @Override
    protected Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return query(uri, projection, ContentResolver.createSqlQueryBundle(selection, selectionArgs, sortOrder), null);
    }
}
