/*
 * Builds the JSON of a Google Pay payment-data request from the stored payment settings. It holds
 * one CARD method, a transaction with the amount and currency, and the merchant's name.
 * Tokenization takes the gateway form when a gateway is set, and otherwise the direct form with
 * the merchant's public key.
 */
package ru.zenrenix.taxophone.managers.payment.googlepay.request;

import android.text.TextUtils;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Locale;

import ru.zenrenix.taxophone.core.payment.gateway.storage.ClientPaymentSettings;
import ru.zenrenix.taxophone.core.payment.gateway.storage.PaymentSettings;

/**
 * Builds the request of the Google Pay sheet (PaymentDataRequest JSON, API version 2) for the
 * merchant of the payment settings: a Visa or Mastercard card, tokenized for the payment gateway,
 * or directly with the merchant's key when no gateway is set.
 */
public class GooglePayRequestBuilder {

    /**
     * The request to pay the amount in the client's currency; null while the settings lack the
     * merchant or the currency.
     */
    public JsonElement buildPaymentRequest(double amount) {
        String gateway = PaymentSettings.getPaymentGateway();
        String merchantId = PaymentSettings.getMerchantId();
        String merchantKey = PaymentSettings.getMerchantKey();
        String currency = ClientPaymentSettings.getCurrency();
        // With a gateway set, the merchant id is needed; without one, the merchant key is. For
        // example, an empty gateway with a key present gives true even when the merchant id is
        // empty.
        boolean tokenizable = !TextUtils.isEmpty(gateway) ? !TextUtils.isEmpty(merchantId) : !TextUtils.isEmpty(merchantKey);
        // A missing currency or a missing merchant value makes the method return null rather than
        // a partial request, so callers must check for null.
        if (!tokenizable || TextUtils.isEmpty(currency)) {
            return null;
        }

        JsonObject tokenizationParameters = new JsonObject();
        JsonObject tokenization = new JsonObject();
        if (!TextUtils.isEmpty(gateway)) {
            tokenization.addProperty("type", "PAYMENT_GATEWAY");
            tokenizationParameters.addProperty("gateway", gateway);
            tokenizationParameters.addProperty("gatewayMerchantId", merchantId);
        } else {
            tokenization.addProperty("type", "DIRECT");
            tokenizationParameters.addProperty("protocolVersion", "ECv2");
            tokenizationParameters.addProperty("publicKey", merchantKey);
        }
        tokenization.add("parameters", tokenizationParameters);

        JsonArray authMethods = new JsonArray();
        authMethods.add("PAN_ONLY");
        authMethods.add("CRYPTOGRAM_3DS");
        JsonArray networks = new JsonArray();
        networks.add("MASTERCARD");
        networks.add("VISA");
        JsonObject cardParameters = new JsonObject();
        cardParameters.add("allowedAuthMethods", authMethods);
        cardParameters.add("allowedCardNetworks", networks);

        JsonObject card = new JsonObject();
        card.addProperty("type", "CARD");
        card.add("parameters", cardParameters);
        card.add("tokenizationSpecification", tokenization);
        JsonArray paymentMethods = new JsonArray();
        paymentMethods.add(card);

        JsonObject transactionInfo = new JsonObject();
        // Locale.US keeps a dot as the decimal separator, and %.2f always writes two decimals:
        // 149.5 becomes "149.50" and 99 becomes "99.00".
        transactionInfo.addProperty("totalPrice", String.format(Locale.US, "%.2f", amount));
        // FINAL marks the price as the amount that will be charged, not an estimate.
        transactionInfo.addProperty("totalPriceStatus", "FINAL");
        transactionInfo.addProperty("currencyCode", currency);

        JsonObject merchantInfo = new JsonObject();
        merchantInfo.addProperty("merchantName", PaymentSettings.getMerchantName());

        JsonObject request = new JsonObject();
        // The fields built above follow the version 2.0 request format.
        request.addProperty("apiVersion", 2);
        request.addProperty("apiVersionMinor", 0);
        request.add("allowedPaymentMethods", paymentMethods);
        request.add("transactionInfo", transactionInfo);
        request.add("merchantInfo", merchantInfo);
        return request;
    }
}
