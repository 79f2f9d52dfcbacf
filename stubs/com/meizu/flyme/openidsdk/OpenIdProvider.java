// Stand-in for the Flyme system's open id provider (content://com.meizu.flyme.openidsdk/), a vendor
// device service: it answers with an id made on this device, valid for a day, code 1000.
package com.meizu.flyme.openidsdk;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.text.format.DateUtils;

import java.util.UUID;

public class OpenIdProvider extends ContentProvider {
    public static final long VALID_MS = DateUtils.DAY_IN_MILLIS;

    @Override
    public boolean onCreate() {
        return true;
    }

    /** A new id replaces the old one on the next query. */
    public static void renew(Context context) {
        context.getSharedPreferences("flyme_openid", Context.MODE_PRIVATE).edit().remove("oaid").apply();
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        MatrixCursor cursor = new MatrixCursor(new String[] {"value", "expired", "code"});
        if (selectionArgs == null || selectionArgs.length != 1 || !"oaid".equals(selectionArgs[0])) {
            cursor.addRow(new Object[] {null, 0L, 1001});
            return cursor;
        }
        SharedPreferences prefs = getContext().getSharedPreferences("flyme_openid", Context.MODE_PRIVATE);
        String id = prefs.getString("oaid", null);
        if (id == null) {
            id = UUID.randomUUID().toString().replace("-", "");
            prefs.edit().putString("oaid", id).apply();
        }
        cursor.addRow(new Object[] {id, System.currentTimeMillis() + VALID_MS, 1000});
        return cursor;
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
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
