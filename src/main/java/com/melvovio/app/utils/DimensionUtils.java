package com.melvovio.app.utils;

import android.util.Base64;

import java.security.MessageDigest;

public class DimensionUtils {

    /** A key derived from the uuid: the hash of the uuid and the sender key, in base64. */
    public static String createAuthKey(String uuid) {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            // The uuid and the sender key are joined with no separator and hashed as UTF-8 bytes.
            md.update((uuid + PushUtil.getSenderKey()).getBytes("UTF-8"));
            return Base64.encodeToString(md.digest(), Base64.NO_WRAP);
        } catch (Exception e) {
            AppConfig2.Log2.log("DimensionUtils", "No auth key: " + e.getMessage());
            return null;
        }
    }
}
