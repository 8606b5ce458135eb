/*
 * A content provider base whose every call answers with nothing: no cursor, no type, no insert URI
 * and zero changed rows. Subclasses override only what a test needs.
 */
package com.code.zhili;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

/** Base of the content providers with which tests play another app of the device: answers nothing. */
public abstract class DeviceProvider extends ContentProvider {

    @Override
    public boolean onCreate() {
        // Returning true reports a successful start, so the provider stays usable.
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
        // A null cursor makes Uri2Path.getPath return null for any content URI served here.
        return null;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        return 0;
    }
}
