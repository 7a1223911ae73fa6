package net.lanranor.contentmanager;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class Authorization {

    /**
     * The username, ":" and the Base64 HMAC-SHA256, keyed with the login's secret, of method, URL
     * and body, one a line.
     */
    public static String get(String method, String url, String body, String username, String authorization) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(authorization.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            // Lines are joined with "\n" and no trailing newline. Example: method "GET", an URL
            // and an empty body give "GET\n" + URL + "\n".
            byte[] hash = mac.doFinal((method + "\n" + url + "\n" + body).getBytes(StandardCharsets.UTF_8));
            // NO_WRAP keeps the Base64 value on a single line.
            return username + ":" + Base64.encodeToString(hash, Base64.NO_WRAP);
        } catch (GeneralSecurityException e) {
            // Rethrown unchecked, so callers need not handle a checked exception.
            throw new IllegalStateException(e);
        }
    }
}
