/*
 * Shows the policy page in a WebView under the titled top bar, with a progress bar covering the
 * wait until the page has loaded.
 */
package ru.zenrenix.taxophone.view.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.core.config.AppConfig;
import ru.zenrenix.taxophone.view.activities.base.BaseActivity;
import ru.zenrenix.taxophone.view.activities.helpers.ScreenHelper;

/**
 * The privacy policy of the service, as the config gives its address.
 */
public class PrivacyPolicyActivity extends BaseActivity {

    public static void start(Context context) {
        Intent intent = new Intent(context, PrivacyPolicyActivity.class);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_privacy_policy);

        ScreenHelper.setupTopBar(this, findViewById(R.id.top_bar_view), getString(R.string.activity_privacy_policy_title));

        ProgressBar progressBar = findViewById(R.id.privacy_policy_progress);
        WebView webView = findViewById(R.id.privacy_policy_web_view);
        // The bar is hidden at the first finished page and is not shown again, so later loads
        // inside the view show no progress.
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                progressBar.setVisibility(View.GONE);
            }
        });
        // The address is read from AppConfig each time the screen is created, so a changed config
        // takes effect on the next opening.
        webView.loadUrl(AppConfig.getInstance().getPrivacyPolicyUrl());
    }
}
