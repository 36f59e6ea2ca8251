/* Stand-in for Google Pay (play-services-wallet, a billing service not served here): the members the app calls.
 * It answers unpaid: loadPaymentData fails as cancelled unless a test sets the answer with setTestPaymentData. */
package com.google.android.gms.wallet;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class PaymentsClient {
    private static PaymentData testPaymentData;

    /** For tests only: the answer that the next payment sheets give (null: the user cancels). */
    public static void setTestPaymentData(PaymentData paymentData) {
        testPaymentData = paymentData;
    }

    public Task<PaymentData> loadPaymentData(PaymentDataRequest request) {
        if (testPaymentData == null) {
            return Tasks.forException(new ApiException(new Status(CommonStatusCodes.CANCELED)));
        }
        return Tasks.forResult(testPaymentData);
    }
}
