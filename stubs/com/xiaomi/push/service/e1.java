// Stand-in for the Xiaomi push SDK's device uuid (not served by any registry): made on the device once
// and kept in prefs.
package com.xiaomi.push.service;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

public class e1 {
    public static synchronized String c(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("mipush_device", Context.MODE_PRIVATE);
        String uuid = prefs.getString("uuid", null);
        if (uuid == null) {
            uuid = UUID.randomUUID().toString();
            prefs.edit().putString("uuid", uuid).apply();
        }
        return uuid;
    }
}
