/*
 * Payment-option row for cashless payment. It inflates its own layout, looks up its child views,
 * then shows or hides the add-funds button and the amount based on the bonus info held by the
 * AccountHolder singleton. Callers fill the title, subtitle, amount, comment and icons through
 * setters, and switch a loading state with setProgress. Taps on the add-funds button reach the
 * listener only while the row is active, which setActiveTitle sets together with the title color.
 * Taps on the row body are passed on without that check.
 */
package ru.zenrenix.taxophone.view.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.core.account.AccountHolder;
import ru.zenrenix.taxophone.core.account.client.BonusInfo;

public class CashlessItemView extends ConstraintLayout {

    private Button addFundsButton;
    private ImageView checkIcon;
    private TextView amountView;
    protected TextView commentView;
    protected TextView subtitleView;
    private TextView titleView;
    private ImageView iconView;
    private ProgressBar progressBar;

    private View contentView;
    /**
     * Gate for add-funds taps. It stays false until setActiveTitle(true) is called.
     */
    private boolean active;

    public CashlessItemView(Context context) {
        super(context);
        init();
    }

    private void init() {
        // Inflation must come before findViews, and findViews before updateAddFundsButton, because
        // the view fields stay null until the layout is attached to this view.
        LayoutInflater.from(getContext()).inflate(R.layout.cashless_for_individual_item_view, this, true);
        findViews();
        updateAddFundsButton();
    }

    private void updateAddFundsButton() {
        addFundsButton.setText(R.string.add_funds_bnt_title);

        // With no bonus info, only the label is set. The enabled state and the visibility of the
        // button and the amount stay as the layout defines them.
        BonusInfo bonusInfo = AccountHolder.getInstance().getBonusInfo();
        if (bonusInfo != null) {
            boolean isPaymentAllowed = bonusInfo.isPaymentAllowed();
            boolean hasLinkedCards = bonusInfo.hasLinkedCards();

            addFundsButton.setEnabled(isPaymentAllowed);

            // Example: payment allowed, no linked cards and add funds unavailable gives a hidden
            // button and amount. Payment not allowed hides both even when cards are linked.
            if (isPaymentAllowed && (hasLinkedCards || bonusInfo.isAddFundsAvailable())) {
                addFundsButton.setVisibility(VISIBLE);
                amountView.setVisibility(VISIBLE);
            } else {
                addFundsButton.setVisibility(GONE);
                amountView.setVisibility(GONE);
            }
        }
    }

    private void findViews() {
        contentView = findViewById(R.id.item_payment_options_view);
        iconView = findViewById(R.id.item_payment_options_icon);
        titleView = findViewById(R.id.item_payment_options_title);
        subtitleView = findViewById(R.id.item_payment_options_subtitle);
        amountView = findViewById(R.id.item_payment_options_amount);
        checkIcon = findViewById(R.id.item_payment_options_check);
        progressBar = findViewById(R.id.item_payment_options_value_progress);
        addFundsButton = findViewById(R.id.item_payment_options_add_funds);
        commentView = findViewById(R.id.item_payment_options_comment);
    }

    private void performClickIfActive(OnClickListener listener, View v) {
        if (active) {
            listener.onClick(v);
        }
    }

    public void setActiveTitle(boolean active) {
        this.active = active;
        titleView.setTextColor(active ? ContextCompat.getColor(getContext(), R.color.primary_text_color) : ContextCompat.getColor(getContext(), R.color.secondary_text_color));
    }

    public void setAddFundsClickListener(OnClickListener listener) {
        addFundsButton.setOnClickListener(v -> performClickIfActive(listener, v));
    }

    public void setAmount(String amount) {
        amountView.setText(amount);
    }

    public void setCheckIcon(Drawable checkIcon) {
        this.checkIcon.setImageDrawable(checkIcon);
    }

    public void setClickListener(OnClickListener listener) {
        contentView.setOnClickListener(listener);
    }

    /**
     * Applies the flag only to the row body and the add-funds button; this layout's own clickable
     * state is not changed. Passing false also disables the button, overriding the enabled state
     * set from bonus info.
     */
    @Override
    public void setClickable(boolean clickable) {
        contentView.setFocusable(clickable);
        contentView.setClickable(clickable);
        contentView.setEnabled(clickable);
        addFundsButton.setFocusable(clickable);
        addFundsButton.setClickable(clickable);
        addFundsButton.setEnabled(clickable);
    }

    public void setComment(String comment) {
        commentView.setText(comment);
        // A null or empty comment hides the view, so it takes no space.
        commentView.setVisibility(TextUtils.isEmpty(comment) ? GONE : VISIBLE);
    }

    public void setIcon(Drawable drawable) {
        iconView.setImageDrawable(drawable);
    }

    public void setProgress(boolean visible) {
        BonusInfo bonusInfo = AccountHolder.getInstance().getBonusInfo();
        if (bonusInfo != null) {
            boolean isPaymentAllowed = bonusInfo.isPaymentAllowed();
            boolean hasLinkedCards = bonusInfo.hasLinkedCards();

            // Nothing changes without bonus info or linked cards. While loading, the progress bar
            // replaces the amount and the button is hidden. When loading ends, the button comes
            // back only if payment is allowed.
            if (hasLinkedCards) {
                progressBar.setVisibility(visible ? VISIBLE : GONE);
                amountView.setVisibility(visible ? GONE : VISIBLE);

                if (isPaymentAllowed) {
                    addFundsButton.setVisibility(visible ? GONE : VISIBLE);
                } else {
                    addFundsButton.setVisibility(GONE);
                }
            }
        }
    }

    public void setSubTitle(String subtitle) {
        subtitleView.setText(subtitle);
    }

    /**
     * Takes a string resource id, not literal text.
     */
    public void setTitle(int title) {
        titleView.setText(title);
    }
}
