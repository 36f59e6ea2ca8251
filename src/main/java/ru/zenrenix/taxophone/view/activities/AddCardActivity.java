package ru.zenrenix.taxophone.view.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.Toast;

import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.schedulers.Schedulers;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.core.payment.gateway.api.CardsApi;
import ru.zenrenix.taxophone.logging.AppLogger;
import ru.zenrenix.taxophone.payment.PaymentManager;
import ru.zenrenix.taxophone.provider.payment_provider.models.CardForGate;
import ru.zenrenix.taxophone.provider.payment_provider.models.PaymentCard;
import ru.zenrenix.taxophone.provider.payment_provider.models.PaymentMethod;
import ru.zenrenix.taxophone.view.activities.base.BaseActivity;
import ru.zenrenix.taxophone.view.activities.helpers.ScreenHelper;

/**
 * Binds a new bank card. The payment gate's card form opens in a web view; when the form is done
 * the gate goes to its return address, the gate is asked whether the card is bound, and the screen
 * closes with RESULT_OK for REQUEST_CODE. The card is not stored here: the caller loads the cards
 * until the new one comes (PaymentManager.startAddingCard). Leaving before that closes it with
 * RESULT_CANCELED.
 */
public class AddCardActivity extends BaseActivity {

    public static final int REQUEST_CODE = 421;

    private final CompositeDisposable disposables = new CompositeDisposable();

    private WebView webView;
    private ProgressBar progressBar;

    /**
     * The gate's binding: its form and return address.
     */
    private CardForGate cardForGate;

    public static void start(Activity activity) {
        Intent intent = new Intent(activity, AddCardActivity.class);
        activity.startActivityForResult(intent, REQUEST_CODE);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_card);

        ScreenHelper.setupTopBar(this, findViewById(R.id.top_bar_view), getString(R.string.activity_add_card_title));

        progressBar = findViewById(R.id.add_card_progress);
        webView = findViewById(R.id.add_card_web_view);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return onPageRequested(url);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                progressBar.setVisibility(View.GONE);
            }
        });

        setResult(RESULT_CANCELED);
        requestCardForm();
    }

    @Override
    protected void onDestroy() {
        disposables.clear();
        super.onDestroy();
    }

    private void requestCardForm() {
        progressBar.setVisibility(View.VISIBLE);
        disposables.add(PaymentManager.getInstance().getTransactionByGate(new CardForGate("", "", "", ""))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::onCardFormReceived, this::onAddCardError));
    }

    private void onCardFormReceived(PaymentMethod method) {
        if (!(method instanceof CardForGate) || TextUtils.isEmpty(((CardForGate) method).getFormUrl())) {
            onAddCardError(new IllegalStateException("No card form"));
            return;
        }

        cardForGate = (CardForGate) method;
        webView.loadUrl(cardForGate.getFormUrl());
    }

    /**
     * The gate's return address ends the form: the web view does not open it, the bound card is
     * fetched instead.
     */
    private boolean onPageRequested(String url) {
        if (cardForGate != null && !TextUtils.isEmpty(cardForGate.getReturnUrl())
                && url.startsWith(cardForGate.getReturnUrl())) {
            bindCard();
            return true;
        }
        return false;
    }

    private void bindCard() {
        progressBar.setVisibility(View.VISIBLE);
        webView.setVisibility(View.INVISIBLE);
        disposables.add(Single.fromCallable(() -> CardsApi.bindCard(cardForGate, cardForGate.getId()))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::onCardBound, this::onAddCardError));
    }

    /**
     * The caller reloads its cards on RESULT_OK and tells the user.
     */
    private void onCardBound(PaymentCard card) {
        setResult(RESULT_OK);
        finish();
    }

    private void onAddCardError(Throwable throwable) {
        AppLogger.getInstance().logCaughtError(throwable);
        Toast.makeText(this, R.string.activity_add_card_form_error, Toast.LENGTH_SHORT).show();
        finish();
    }
}
