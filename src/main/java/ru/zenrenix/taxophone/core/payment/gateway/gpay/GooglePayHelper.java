package ru.zenrenix.taxophone.core.payment.gateway.gpay;

import com.google.android.gms.wallet.PaymentsClient;
import com.google.android.gms.wallet.Wallet;
import com.google.android.gms.wallet.WalletConstants;

import ru.zenrenix.taxophone.TaxophoneApplication;

/**
 * Makes the Google Pay client for the merchant's parameters.
 */
public class GooglePayHelper {

    private GooglePayParams params;

    public void setParams(GooglePayParams params) {
        this.params = params;
    }

    /** A client in the parameters' environment, in production when they set none */
    public PaymentsClient getPaymentsClient() {
        Integer environment = params != null ? params.getEnvironment() : null;
        Wallet.WalletOptions options = new Wallet.WalletOptions.Builder()
                .setEnvironment(environment != null ? environment : WalletConstants.ENVIRONMENT_PRODUCTION)
                .build();
        return Wallet.getPaymentsClient(TaxophoneApplication.instance(), options);
    }
}
