package com.renvezo.radiobox.util;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

/** A random id made on the first call and kept for the life of the installation. */
public final class InstallationId {
    private InstallationId() {
    }

    public static synchronized String get(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("installation", Context.MODE_PRIVATE);
        String id = prefs.getString("id", null);
        if (id == null) {
            id = UUID.randomUUID().toString();
            prefs.edit().putString("id", id).apply();
        }
        return id;
    }
}
