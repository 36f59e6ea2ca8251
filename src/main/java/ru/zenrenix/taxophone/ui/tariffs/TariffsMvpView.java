/*
 * Lets the presenter set up the top bar with a back callback and show tariffs either as HTML with
 * web clients or as a URL.
 */
package ru.zenrenix.taxophone.ui.tariffs;

import android.webkit.WebChromeClient;
import android.webkit.WebViewClient;

import ru.zenrenix.taxophone.mvp.base.ActivityCallback;
import ru.zenrenix.taxophone.view.view.main_menu.TopBarView;

public interface TariffsMvpView {
    void initTopBar(TopBarView view, ActivityCallback listener);

    void loadHtml(String data, WebChromeClient chromeClient, WebViewClient webViewClient);

    void loadUrl(String url);
}
