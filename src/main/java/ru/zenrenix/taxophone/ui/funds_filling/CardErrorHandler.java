/*
 * RxJava function that reports an error, together with the card it holds, to
 * FundsFillingPresenterImpl.onCardErrorFallback, then returns that card as the result.
 */
package ru.zenrenix.taxophone.ui.funds_filling;

import io.reactivex.functions.Function;

import ru.zenrenix.taxophone.provider.payment_provider.models.CardForGate;

public final class CardErrorHandler implements Function {
    public final CardForGate card;

    public CardErrorHandler(final CardForGate card) {
        this.card = card;
    }

    @Override
    public final Object apply(final Object o) {
        // The input must be a Throwable; any other object fails the cast.
        FundsFillingPresenterImpl.onCardErrorFallback(card, (Throwable) o);
        return card;
    }
}
