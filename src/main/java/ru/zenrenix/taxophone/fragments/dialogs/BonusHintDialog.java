/*
 * Yes/no question in the pre-order sequence about paying with bonuses. The dialog makes no
 * decision itself: each button reports one of the two BonusHintDialogListener callbacks to the
 * host.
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
 * One of the pre-order checks: asks whether the ride is paid with the client's bonuses.
 */
public class BonusHintDialog extends BaseDialogFragment {

    public interface BonusHintDialogListener {
        void onBonusAccepted();

        void onBonusDeclined();
    }

    private BonusHintDialogListener listener;

    public void setListener(BonusHintDialogListener listener) {
        this.listener = listener;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.dialog_bonus_hint, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The negative button maps to onBonusDeclined and the positive button to onBonusAccepted.
        // Both lambdas dereference listener only when tapped, so it must be set before the first
        // tap.
        setButtonAction(view, R.id.dialog_negative_button, () -> listener.onBonusDeclined());
        setButtonAction(view, R.id.dialog_positive_button, () -> listener.onBonusAccepted());
    }
}
