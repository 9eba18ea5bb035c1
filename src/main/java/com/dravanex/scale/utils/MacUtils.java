package com.dravanex.scale.utils;

import android.content.Context;
import android.provider.Settings;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class MacUtils {

    private MacUtils() {
    }

    /**
     * A stable pseudo-MAC for this phone, "AA:BB:CC:DD:EE:FF" style: the first 6 bytes of the MD5
     * of ANDROID_ID (an empty id when the system gives none). One-to-one broadcast scales are
     * bound to octets 5, 4 and 3 of it.
     */
    public static String getAndroidIdAsMac(Context context) {
        String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        byte[] digest;
        try {
            // Every Java platform has to provide MD5, so the catch is not expected to run.
            digest = MessageDigest.getInstance("MD5")
                    .digest((androidId == null ? "" : androidId).getBytes(StandardCharsets.UTF_8));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < 6; i++) {
            if (i > 0) {
                sb.append(':');
            }
            // The octets are digest bytes 0 to 5 in order, so the result changes only if
            // ANDROID_ID changes.
            sb.append(String.format("%02X", digest[i] & 0xff));
        }
        return sb.toString();
    }
}
