/*
 * Static helpers for the test-environment check, a persistent device id, network quality and UTF-8
 * decoding.
 */
package com.quavador.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

public final class Util {
    /** Network quality: no connection. */
    public static final int NETWORK_NONE = 0;
    /** Network quality: a mobile or other metered connection. */
    public static final int NETWORK_MOBILE = 1;
    /** Network quality: Wi-Fi or Ethernet. */
    public static final int NETWORK_WIFI = 2;

    private Util() {
    }

    /** True when the SDK runs under Robolectric rather than on a device. */
    public static boolean isUnitTesting() {
        return "robolectric".equals(Build.FINGERPRINT);
    }

    /** The device id: made once for the context's app and kept in its preferences. */
    public static synchronized String getDid(Context context) {
        // Synchronized so two first calls cannot each make and store a different id; later calls
        // read the stored value.
        SharedPreferences preferences = context.getSharedPreferences("com.quavador", Context.MODE_PRIVATE);
        String did = preferences.getString("did", null);
        if (did == null) {
            did = UUID.randomUUID().toString();
            // apply updates the in-memory preferences at once and writes to disk in the
            // background, so the next call already finds the id.
            preferences.edit().putString("did", did).apply();
        }
        return did;
    }

    public static int getNetworkQuality(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing service and no active network both count as no connection.
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        if (info == null || !info.isConnected()) {
            return NETWORK_NONE;
        }
        int type = info.getType();
        // Wi-Fi and Ethernet rank as NETWORK_WIFI; any other connected type, such as mobile, is
        // NETWORK_MOBILE.
        return type == ConnectivityManager.TYPE_WIFI || type == ConnectivityManager.TYPE_ETHERNET ? NETWORK_WIFI : NETWORK_MOBILE;
    }

    public static String newUTF8String(byte[] data) {
        // Decodes as UTF-8 whatever the platform default; malformed bytes become replacement
        // characters.
        return new String(data, StandardCharsets.UTF_8);
    }
}
