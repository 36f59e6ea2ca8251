/*
 * Contract for the funds-filling screen's view, driven by the presenter and also called by the
 * activity. The activity hands it the wait views and top bar it bound, adds it to its container as
 * an Android View, and reads the typed amount from getCurrentValueEditText for Google Pay.
 */
package ru.zenrenix.taxophone.ui.funds_filling;

import android.view.View;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.List;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

import ru.zenrenix.taxophone.core.account.client.BonusInfo;
import ru.zenrenix.taxophone.mvp.base.ActivityCallback;
import ru.zenrenix.taxophone.provider.payment_provider.models.PaymentCard;
import ru.zenrenix.taxophone.view.view.main_menu.TopBarView;

public interface FundsFillingMvpView {

    /**
     * The activity passes the shadow, progress and message views it bound, before the presenter
     * attaches this view.
     */
    void initWaitViews(View shadow, ProgressBar progress, TextView waitMsg);

    /**
     * The activity passes itself as the callback; its call() performs back handling.
     */
    void bindTopBar(TopBarView view, ActivityCallback callback);
    void setItemClickListener(Function1<? super View, Unit> listener);

    void showLoading();

    void setWaitVisible(boolean visibility);

    void showConfirmation(Function0<Unit> consentAction);

    void setShadowVisible(boolean visibility);

    PaymentItemId getSelectedPaymentItem();
     void setSelectedPaymentItem(PaymentItemId paymentId);
    void setCardsClickable(boolean clickable);
    void setActionButtonEnabled(boolean enabled);
    void setActionButtonText(String text);

    void setAmount(String text);

    /**
     * Its text, with a comma taken as the decimal point, is the amount sent to Google Pay.
     */
    EditText getCurrentValueEditText();

    void clearPaymentItems();

    void setClientInfo(BonusInfo info);

    void setEditTextEnabled(boolean enable);
    void setListElementClickable(boolean enable);

    public void setPaymentItems(Function1<? super PaymentItemId, Unit> itemClickAction,
                                boolean isCashEnable,
                                boolean isCardEnable,
                                boolean isDriverTipsEnable,
                                boolean showLinkOfCardSettings,
                                List<? extends PaymentCard> cards,
                                String amount);

    void setBusy(boolean busy);

    void hideCards();

    void showEmptyState();
    void showCardsList();
    void hideLoading();

    void setInputEnabled(boolean enabled);
}
