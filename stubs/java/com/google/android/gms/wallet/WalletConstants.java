/* Stand-in for Google Pay (play-services-wallet, a billing service not served here): the members the app calls.
 * It answers unpaid: loadPaymentData fails as cancelled unless a test sets the answer with setTestPaymentData. */
package com.google.android.gms.wallet;

public final class WalletConstants {
    public static final int ENVIRONMENT_PRODUCTION = 1;

    private WalletConstants() {
    }
}
