package ru.zenrenix.taxophone.core.payment.gateway.gpay;

/**
 * The merchant's Google Pay parameters: its id and key at the payment gateway, and the Google Pay
 * environment (WalletConstants.ENVIRONMENT_*; null for production).
 */
public class GooglePayParams {

    private final String merchantId;
    private final String merchantKey;
    private final Integer environment;

    public GooglePayParams(String merchantId, String merchantKey, Integer environment) {
        this.merchantId = merchantId;
        this.merchantKey = merchantKey;
        this.environment = environment;
    }

    public Integer getEnvironment() {
        return environment;
    }
}
