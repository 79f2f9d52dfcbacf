// Stand-in for the system id provider class some vendors' frameworks carry (com.android.id.impl), a
// vendor device service: getOAID gives an id made on this device and kept.
package com.android.id.impl;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

public class IdProviderImpl {
    public String getOAID(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("system_oaid", Context.MODE_PRIVATE);
        String id = prefs.getString("oaid", null);
        if (id == null) {
            id = UUID.randomUUID().toString();
            prefs.edit().putString("oaid", id).apply();
        }
        return id;
    }
}
