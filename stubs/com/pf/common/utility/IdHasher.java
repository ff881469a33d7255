// Stand-in for the maker's com.pf.common.utility.IdHasher: a device or account id as a SHA-256 hex digest, so the
// raw id is not sent; null or empty gives "".
package com.pf.common.utility;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public final class IdHasher {
    private IdHasher() {
    }

    public static String hash(String id) {
        if (id == null || id.isEmpty()) {
            return "";
        }
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-256").digest(id.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
