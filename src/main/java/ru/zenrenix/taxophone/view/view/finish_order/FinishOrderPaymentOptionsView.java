/*
 * Keeps the payment controls of a finished trip in step with the payment options held by
 * PaymentManager and hands every decision to a Listener. The options list reports choice changes
 * back, which reread the amounts, and its add funds and add card rows are passed on to the host.
 * Tapping the bonus row swaps the list and pay button for the bonus split panel; applying it
 * parses and clamps the typed sum, closes the panel and asks the host to recalculate. The host
 * drives the cards state with the showCards methods and the pay button with setPayButtonState.
 */
package ru.zenrenix.taxophone.view.view.finish_order;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.payment.PaymentManager;
import ru.zenrenix.taxophone.provider.payment_provider.models.PaymentOptions;
import ru.zenrenix.taxophone.view.view.PaymentOptionsListView;
import ru.zenrenix.taxophone.view.view.base.BaseViewContainerLayout;
import ru.zenrenix.taxophone.view.view.mapmodel.OrderScreen;

/**
 * Paying for a finished trip: the sum to pay, the ways to pay it (the payment options list in its
 * finish-screen mode), the split of bonuses, and the pay button. The payment itself is the host's.
 */
public class FinishOrderPaymentOptionsView extends BaseViewContainerLayout {

    /**
     * Every call into it is guarded by a null check, so without a listener only the view's own
     * changes happen.
     */
    public interface Listener {
        void onPayRequested();

        /**
         * The add card row was tapped.
         */
        void onBackRequested();

        /**
         * The bonus split with its input is shown, so the window must make room for the keyboard.
         */
        void onInputModeResize();

        /**
         * The bonus split is gone; the window may pan again.
         */
        void onInputModePan();

        void onBonusShown();

        void onBonusHidden();

        /**
         * The payment attempt is over (the pay button is back), so no progress stays shown.
         */
        void onPaymentProgressDismissed();

        /**
         * Gets the clamped bonus sum; the deposit amount, surcharge and total cost are passed
         * unchanged from the current payment options.
         */
        void onCalcRequested(double bonusVolume, double depositVolume, double corpOverdraftValue, double originalTotal);

        void onFundsFillingRequested();
    }

    /**
     * Looked up once in initView and used below without null checks, so the inflated layout has to
     * contain each of these ids.
     */
    private TextView amountView;
    private PaymentOptionsListView optionsList;
    private TextView cardsStateView;
    private ProgressBar cardsProgress;
    private View bonusDistribution;
    private TextView bonusAvailableView;
    private EditText bonusInput;
    private Button payButton;

    /**
     * May stay null; see the guards at each call.
     */
    private Listener listener;

    public FinishOrderPaymentOptionsView(Context context) {
        super(context);
        initView();
    }

    public FinishOrderPaymentOptionsView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    private void initView() {
        // Inflated into this view itself, so the findViewById calls below resolve inside this
        // layout.
        LayoutInflater.from(getContext()).inflate(R.layout.layout_finish_order_payment_options, this, true);

        amountView = findViewById(R.id.payment_amount);
        optionsList = findViewById(R.id.payment_options_list);
        cardsStateView = findViewById(R.id.payment_cards_state);
        cardsProgress = findViewById(R.id.payment_cards_progress);
        bonusDistribution = findViewById(R.id.bonus_distribution);
        bonusAvailableView = findViewById(R.id.bonus_distribution_available);
        bonusInput = findViewById(R.id.bonus_distribution_input);
        payButton = findViewById(R.id.pay_button);

        // The finish screen mode is set before the listener is attached and before any fill.
        optionsList.setViewState(OrderScreen.FINISH_ORDER_SCREEN);
        optionsList.setListener(new PaymentOptionsListView.Listener() {
            @Override
            public void onScrollStateChanged(boolean canScrollDown, boolean canScrollUp) {
            }

            @Override
            public void onPaymentOptionChanged() {
                // A change of the chosen option can change the sum to pay, so the amounts are read
                // again.
                updatePaymentInfo();
            }

            @Override
            public void onOrderPaymentChanged() {
                updatePaymentInfo();
            }

            @Override
            public void openAddFunds() {
                if (listener != null) {
                    listener.onFundsFillingRequested();
                }
            }

            @Override
            public void openAddCard() {
                // The add card row is answered with onBackRequested, leaving it to the host what
                // happens next.
                if (listener != null) {
                    listener.onBackRequested();
                }
            }

            @Override
            public void openBonuses() {
                // Does nothing when there are no payment options or the panel is already open.
                showBonusDistribution();
            }

            /**
             * Promo codes apply to new orders, not to one already made.
             */
            @Override
            public void openPromoCodes() {
            }
        });

        // The apply button is the only way from the typed text to a recalculation.
        findViewById(R.id.bonus_distribution_apply).setOnClickListener(view -> applyBonusDistribution());
        payButton.setOnClickListener(view -> {
            if (listener != null) {
                listener.onPayRequested();
            }
        });
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected void fillContainer() {
        // The list is filled first, then the amounts are read again from PaymentManager.
        optionsList.fillContainer();
        updatePaymentInfo();
    }

    public void refresh() {
        fillContainer();
    }

    /**
     * The sum still to pay, after the split.
     */
    public void updatePaymentInfo() {
        // Without options the amount is cleared, but the bonus available text keeps what it last
        // showed.
        PaymentOptions options = PaymentManager.getInstance().getOptions();
        if (options == null) {
            amountView.setText(null);
            return;
        }
        amountView.setText(PaymentManager.getInstance().formatAmount(options.getAmountToPay()));
        bonusAvailableView.setText(getContext().getString(R.string.finish_payment_bonus_available,
                PaymentManager.getInstance().formatAmount(options.getMaxBonusSum())));
    }

    public void setPayButtonState(boolean enabled) {
        payButton.setEnabled(enabled);
        // Only enabling tells the host; disabling the button sends nothing.
        if (enabled && listener != null) {
            listener.onPaymentProgressDismissed();
        }
    }

    /**
     * A card was bound: the list follows the cards being updated.
     */
    public void onCardAdded() {
        // The adding state is set before refresh, so the refill already sees it.
        optionsList.startAddingCard();
        refresh();
    }

    public void showCardsLoading() {
        cardsProgress.setVisibility(VISIBLE);
        // The progress and the message are shown together until showCards or showCardsError
        // replaces them.
        cardsStateView.setText(R.string.finish_payment_cards_loading);
        cardsStateView.setVisibility(VISIBLE);
    }

    public void showCards() {
        cardsProgress.setVisibility(GONE);
        cardsStateView.setVisibility(GONE);
        refresh();
    }

    public void showCardsError() {
        cardsProgress.setVisibility(GONE);
        cardsStateView.setText(R.string.finish_payment_cards_error);
        cardsStateView.setVisibility(VISIBLE);
    }

    public boolean isBonusDistributionShown() {
        // The panel's visibility is the only record of whether the split is open; no separate flag
        // is kept.
        return bonusDistribution.getVisibility() == VISIBLE;
    }

    public void hideBonusDistribution() {
        // The early return keeps onBonusHidden and onInputModePan from being sent twice.
        if (!isBonusDistributionShown()) {
            return;
        }
        // The keyboard is hidden while the input is still visible, before the panel goes.
        hideKeyboard(bonusInput);
        bonusDistribution.setVisibility(GONE);
        optionsList.setVisibility(VISIBLE);
        payButton.setVisibility(VISIBLE);
        if (listener != null) {
            listener.onBonusHidden();
            listener.onInputModePan();
        }
    }

    private void showBonusDistribution() {
        PaymentOptions options = PaymentManager.getInstance().getOptions();
        if (options == null || isBonusDistributionShown()) {
            return;
        }
        updatePaymentInfo();
        // The current bonus sum prefills the field; zero or less leaves it empty for typing.
        bonusInput.setText(options.getBonusAmount() > 0 ? String.valueOf(options.getBonusAmount()) : null);
        bonusDistribution.setVisibility(VISIBLE);
        optionsList.setVisibility(GONE);
        payButton.setVisibility(GONE);
        if (listener != null) {
            // The window is asked to resize before the host hears that the panel is shown.
            listener.onInputModeResize();
            listener.onBonusShown();
        }
    }

    /**
     * The typed bonus sum, kept within what may be spent on the order, goes to the host to split
     * the cost; the rest of the split is as it stands.
     */
    private void applyBonusDistribution() {
        PaymentOptions options = PaymentManager.getInstance().getOptions();
        if (options == null) {
            return;
        }
        double bonus = 0;
        // A decimal comma is accepted: "12,5" becomes "12.5" and parses as 12.5.
        String text = bonusInput.getText().toString().replace(',', '.');
        // An empty field means no bonus, a sum of 0.
        if (!TextUtils.isEmpty(text)) {
            try {
                bonus = Double.parseDouble(text);
            } catch (NumberFormatException e) {
                // Unparsable text marks the field with an error and keeps the panel open; no
                // recalculation is asked for.
                bonusInput.setError(getContext().getString(R.string.finish_payment_bonus_invalid));
                return;
            }
        }
        // Clamped to between 0 and the maximum bonus sum: with a maximum of 300, typing 500 gives
        // 300 and typing -20 gives 0.
        bonus = Math.max(0, Math.min(bonus, options.getMaxBonusSum()));

        // The panel closes before the host is asked to recalculate.
        hideBonusDistribution();
        if (listener != null) {
            listener.onCalcRequested(bonus, options.getDepositAmount(), options.getSurcharge(), options.getTotalCost());
        }
    }
}
