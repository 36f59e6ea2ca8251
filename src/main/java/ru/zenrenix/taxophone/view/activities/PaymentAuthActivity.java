package ru.zenrenix.taxophone.view.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.payment.PaymentManager;
import ru.zenrenix.taxophone.view.activities.base.BaseActivity;
import ru.zenrenix.taxophone.view.activities.helpers.ScreenHelper;

/**
 * The bank's confirmation page of a payment (3-D Secure), at the path the payment left in
 * PaymentManager. The page's outcome is not read here: when the user leaves the page the screen
 * closes with RESULT_OK for REQUEST_CODE and the caller asks the server for the payment's state.
 * Without a path it closes at once with RESULT_CANCELED.
 */
public class PaymentAuthActivity extends BaseActivity {

    public static final int REQUEST_CODE = 525;

    public static void start(Activity activity) {
        Intent intent = new Intent(activity, PaymentAuthActivity.class);
        activity.startActivityForResult(intent, REQUEST_CODE);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_payment_auth);

        ScreenHelper.setupTopBar(this, findViewById(R.id.top_bar_view), getString(R.string.activity_payment_auth_title));

        String path = PaymentManager.getInstance().getConfirmationPath();
        if (TextUtils.isEmpty(path)) {
            setResult(RESULT_CANCELED);
            finish();
            return;
        }

        ProgressBar progressBar = findViewById(R.id.payment_auth_progress);
        WebView webView = findViewById(R.id.payment_auth_web_view);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                progressBar.setVisibility(View.GONE);
            }
        });
        webView.loadUrl(path);

        setResult(RESULT_OK);
    }
}
