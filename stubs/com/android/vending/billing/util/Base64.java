// Stand-in for the billing sample's com.android.vending.billing.util.Base64: hands on to
// java.util.Base64.
package com.android.vending.billing.util;

public final class Base64 {

    private Base64() {
    }

    public static byte[] decode(String source) throws Base64DecoderException {
        try {
            return java.util.Base64.getMimeDecoder().decode(source);
        } catch (IllegalArgumentException e) {
            throw new Base64DecoderException(e.getMessage());
        }
    }
}
