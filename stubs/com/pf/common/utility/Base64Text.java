// Stand-in for the maker's text-encoding helper in com.pf.common.utility (StoreSettingResponse in the first commit): encode gives
// the Base64 form (URL-safe, one line) of a text's UTF-8 bytes; null gives "".
package com.pf.common.utility;

import android.util.Base64;

import java.nio.charset.StandardCharsets;

public final class Base64Text {
    private Base64Text() {
    }

    public static String encode(String text) {
        return text == null ? "" : Base64.encodeToString(text.getBytes(StandardCharsets.UTF_8),
                Base64.URL_SAFE | Base64.NO_WRAP);
    }
}
