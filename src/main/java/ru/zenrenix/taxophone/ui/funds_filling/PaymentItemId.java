/*
 * Immutable holder of a payment item's string id, used for the view's selected item and clicks.
 */
package ru.zenrenix.taxophone.ui.funds_filling;

public final class PaymentItemId {
    private final String itemId;

    public PaymentItemId(final String itemId) {
        this.itemId = itemId;
    }

    public final String getItemId() {
        return this.itemId;
    }
}
