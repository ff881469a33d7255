// Stand-in for the billing sample's com.android.vending.billing.util.Base64DecoderException.
package com.android.vending.billing.util;

public class Base64DecoderException extends Exception {

    public Base64DecoderException(String message) {
        super(message);
    }
}
