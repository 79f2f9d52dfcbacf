// Stand-in for the Vivo system's id provider (content://com.vivo.vms.IdProvider/IdentifierId/<kind>),
// a vendor device service: OAID, VAID_<app>, AAID_<app> made on this device and kept; OAIDSTATUS "0".
package com.vivo.vms;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import java.util.UUID;

public class IdProvider extends ContentProvider {
    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        String kind = uri.getLastPathSegment();
        MatrixCursor cursor = new MatrixCursor(new String[] {"value"});
        if ("OAIDSTATUS".equals(kind)) {
            cursor.addRow(new Object[] {"0"});
        } else if (kind != null) {
            SharedPreferences prefs = getContext().getSharedPreferences("vivo_ids", Context.MODE_PRIVATE);
            String id = prefs.getString(kind, null);
            if (id == null) {
                id = UUID.randomUUID().toString();
                prefs.edit().putString(kind, id).apply();
            }
            cursor.addRow(new Object[] {id});
        }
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
