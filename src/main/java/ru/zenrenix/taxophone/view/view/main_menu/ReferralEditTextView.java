package ru.zenrenix.taxophone.view.view.main_menu;

import android.content.Context;
import android.util.AttributeSet;
import android.view.inputmethod.EditorInfo;

import androidx.appcompat.widget.AppCompatEditText;

import io.reactivex.Maybe;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import ru.zenrenix.taxophone.core.config.AppConfig;
import ru.zenrenix.taxophone.core.config.referral.ReferralData;
import ru.zenrenix.taxophone.logging.AppLogger;

/**
 * Input of the referral code of the client who invited this one. When the app was opened from a
 * referral link, the code that came with it is filled in once the view is attached.
 */
public class ReferralEditTextView extends AppCompatEditText {

    private ReferralListener listener;
    private Disposable referralSubscription;

    public ReferralEditTextView(Context context) {
        super(context);
        init();
    }

    public ReferralEditTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    /**
     * Fills in the referral code a referral link brought and tells the listener. Without such a
     * code the field is left as it is.
     */
    public static void handleReferralData(ReferralEditTextView view, ReferralData data) {
        AppConfig config = AppConfig.getInstance();
        if (data == null || !config.hasReferralCode()) {
            return;
        }

        view.setText(config.getReferralCode());
        view.notifyCodeChanged();
    }

    private void init() {
        setImeOptions(EditorInfo.IME_ACTION_DONE);
        setSingleLine(true);
        setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                notifyCodeChanged();
                return true;
            }
            return false;
        });
    }

    private void notifyCodeChanged() {
        if (listener != null) {
            listener.onReferralCodeChanged();
        }
    }

    @SuppressWarnings("unchecked")
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        Maybe<ReferralData> referralData = Maybe.fromCallable(() -> AppConfig.getInstance().getReferralData())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());
        Maybe<Object> applied = referralData.map(new ReferralInputMapper(this));
        referralSubscription = applied.subscribe(data -> { }, AppLogger.getInstance()::logCaughtError);
    }

    @Override
    protected void onDetachedFromWindow() {
        if (referralSubscription != null && !referralSubscription.isDisposed()) {
            referralSubscription.dispose();
        }
        super.onDetachedFromWindow();
    }

    public void setListener(ReferralListener listener) {
        this.listener = listener;
    }

    public interface ReferralListener {
        void onReferralCodeChanged();
    }
}
