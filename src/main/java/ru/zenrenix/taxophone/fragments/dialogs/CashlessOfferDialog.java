/*
 * Pre-order offer to pay by card instead of cash. The dialog holds no decision itself: the
 * negative button reports onCashlessDeclined and the positive button reports onCashlessConfirmed
 * to the listener.
 */
package ru.zenrenix.taxophone.fragments.dialogs;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.fragments.dialogs.base.BaseDialogFragment;

/**
 * One of the pre-order checks: offers to pay for the ride by card instead of cash.
 */
public class CashlessOfferDialog extends BaseDialogFragment {

    public interface CashlessOfferDialogListener {
        void onCashlessConfirmed();

        void onCashlessDeclined();
    }

    private CashlessOfferDialogListener listener;

    public void setListener(CashlessOfferDialogListener listener) {
        this.listener = listener;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.dialog_cashless_offer, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Both callbacks read listener at tap time, so setListener must be called before either
        // button is tapped; a null listener throws NullPointerException.
        setButtonAction(view, R.id.dialog_negative_button, () -> listener.onCashlessDeclined());
        setButtonAction(view, R.id.dialog_positive_button, () -> listener.onCashlessConfirmed());
    }
}
