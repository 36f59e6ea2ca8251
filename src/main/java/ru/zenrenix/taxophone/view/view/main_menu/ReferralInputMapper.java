/*
 * RxJava mapping step that hands each ReferralData to ReferralEditTextView.handleReferralData with
 * the held view, then returns the same object unchanged.
 */
package ru.zenrenix.taxophone.view.view.main_menu;

import io.reactivex.functions.Function;

import ru.zenrenix.taxophone.core.config.referral.ReferralData;

public final class ReferralInputMapper implements Function {
    public final ReferralEditTextView referralEditTextView;

    public ReferralInputMapper(ReferralEditTextView referralEditTextView) {
        this.referralEditTextView = referralEditTextView;
    }

    @Override
    public final Object apply(Object obj) {
        // Any input other than ReferralData fails with ClassCastException.
        ReferralData data = (ReferralData) obj;
        ReferralEditTextView.handleReferralData(this.referralEditTextView, data);
        return data;
    }
}
