/* Stand-in for Google Pay (play-services-wallet, a billing service not served here): the members the app calls.
 * It answers unpaid: loadPaymentData fails as cancelled unless a test sets the answer with setTestPaymentData. */
package com.google.android.gms.wallet;

import android.content.Intent;

public final class PaymentData {
    static final String EXTRA = "com.google.android.gms.wallet.PaymentData";
    private final String json;

    private PaymentData(String json) {
        this.json = json;
    }

    /** A payment answer as the Google Pay API writes it (JSON). */
    public static PaymentData fromJson(String json) {
        return new PaymentData(json);
    }

    public static PaymentData getFromIntent(Intent intent) {
        String json = intent == null ? null : intent.getStringExtra(EXTRA);
        return json == null ? null : new PaymentData(json);
    }

    public String toJson() {
        return json;
    }
}
