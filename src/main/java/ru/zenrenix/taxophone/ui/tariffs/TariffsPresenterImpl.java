/*
 * Fetches the tariffs for the current group from the company provider and shows them in the view.
 * loadContent handles non-empty text that HtmlUtils.isHtml accepts as HTML: the text is wrapped in
 * a page template when it has no <body> tag and is passed to the view with a plain chrome client
 * and a link-handling web client. Any other non-empty text is loaded as a URL. Null or empty
 * tariffs leave the view untouched. attachView must be called before loadContent, because
 * loadContent reads the stored view.
 */
package ru.zenrenix.taxophone.ui.tariffs;

import android.content.Context;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.Arrays;

import kotlin.text.StringsKt;

import ru.zenrenix.taxophone.TaxophoneApplication;
import ru.zenrenix.taxophone.core.analytics.Analytics;
import ru.zenrenix.taxophone.managers.company.TaxiCompanyProvider;
import ru.zenrenix.taxophone.core.vtmgroup.VtmGroupProvider;
import ru.zenrenix.taxophone.logging.AppLogger;
import ru.zenrenix.taxophone.utils.HtmlUtils;
import ru.zenrenix.taxophone.utils.IntentUtils;

public final class TariffsPresenterImpl implements TariffsPresenter {
    private TariffsMvpView view;

    public VtmGroupProvider vtmGroupProvider;

    public TaxiCompanyProvider taxiCompanyProvider;

    public Analytics analyticsProvider;

    public AppLogger loggingProvider;

    /**
     * Used by the link handler to start phone, mail, intent and browser actions.
     */
    private final Context context;
    /**
     * Has one %s slot, which wrapHtml fills. The viewport meta tag scales the page to the device
     * width.
     */
    private final String htmlTemplate;
    private final String bodyTag;

    // Content that already has a <body> tag is used as is, a bare fragment is put into a page template
    private final String wrapHtml(String content) {
        // The check is case-sensitive. For example, "<b>Econom</b>" has no "<body>", so it ends up
        // between <body> and </body> of the template. The one-element array is the single format
        // argument.
        return StringsKt.contains(content, this.bodyTag, false) ? StringsKt.trimIndent(content) : String.format(this.htmlTemplate, Arrays.copyOf(new Object[]{StringsKt.trimIndent(content)}, 1));
    }

    private final String getTariffsText() {
        TaxiCompanyProvider companyProvider = this.getTaxiCompanyProvider();
        VtmGroupProvider groupProvider = this.getVtmGroupProvider();
        // The tariffs depend on the currently selected group id. The result can be null, and
        // loadContent checks for that.
        String groupId = groupProvider.getCurrentGroupId();
        return companyProvider.getTariffs(groupId);
    }

    private final WebChromeClient createChromeClient() {
        WebChromeClient chromeClient = new WebChromeClient();
        return chromeClient;
    }

    private final WebViewClient createWebViewClient() {
        // Returns true for any non-empty URL, so WebView never loads it itself; null or empty
        // returns false and WebView handles it. The prefixes are checked in order: tel:, mailto,
        // callto:, then intent or market, then http. A URL matching none of them, such as file:,
        // is still consumed without action.
        WebViewClient client = new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if (url != null) {
                    // The length is reduced to a 0/1 flag, so only a non-empty URL reaches the
                    // scheme checks.
                    int hasContent = url.length();
                    if (hasContent > 0) {
                        hasContent = 1;
                    } else {
                        hasContent = 0;
                    }

                    if (hasContent != 0) {
                        if (StringsKt.startsWith(url, "tel:", false)) {
                            IntentUtils.dialPhone(TariffsPresenterImpl.this.context, url);
                        } else if (StringsKt.startsWith(url, "mailto", false)) {
                            IntentUtils.sendEmail(TariffsPresenterImpl.this.context, url);
                        } else if (StringsKt.startsWith(url, "callto:", false)) {
                            IntentUtils.openUriOrDial(TariffsPresenterImpl.this.context, url, TariffsPresenterImpl.this.getLoggingProvider());
                        } else if (!StringsKt.startsWith(url, "intent", false) && !StringsKt.startsWith(url, "market", false)) {
                            // This prefix also covers https, and all the checks are
                            // case-sensitive.
                            if (StringsKt.startsWith(url, "http", false)) {
                                IntentUtils.viewUri(TariffsPresenterImpl.this.context, url, TariffsPresenterImpl.this.getLoggingProvider());
                            }
                        } else {
                            IntentUtils.openIntentUri(TariffsPresenterImpl.this.context, url, TariffsPresenterImpl.this.getLoggingProvider());
                        }

                        return true;
                    }
                }

                return false;
            }
        };
        return client;
    }

    @Override
    public void attachView(TariffsMvpView view) {
        this.view = view;
    }

    @Override
    public void loadContent() {
        String tariffs = this.getTariffsText();
        if (tariffs != null) {
            int hasContent = tariffs.length();
            if (hasContent > 0) {
                hasContent = 1;
            } else {
                hasContent = 0;
            }

            if (hasContent != 0) {
                // Only text accepted by HtmlUtils.isHtml goes through wrapHtml and the web
                // clients. New clients are created on each load.
                if (HtmlUtils.isHtml(tariffs)) {
                    TariffsMvpView tariffsView = this.view;
                    String html = this.wrapHtml(tariffs);
                    WebChromeClient chromeClient = this.createChromeClient();
                    WebViewClient webViewClient = this.createWebViewClient();
                    tariffsView.loadHtml(html, chromeClient, webViewClient);
                } else {
                    TariffsMvpView tariffsView = this.view;
                    // Otherwise the whole tariffs string is handed to the view as a URL.
                    tariffsView.loadUrl(tariffs);
                }
            }
        }

    }

    /**
     * Does nothing; the activity still calls it in onCreate, and stop in onDestroy.
     */
    @Override
    public void start() {
    }

    @Override
    public void stop() {
    }

    /**
     * Returns the injected field, which is null before injectDependencies has run.
     */
    public final Analytics requireAnalyticsProvider() {
        return this.analyticsProvider;
    }

    @Override
    public Analytics getAnalyticsProvider() {
        return this.requireAnalyticsProvider();
    }

    public final AppLogger getLoggingProvider() {
        return this.loggingProvider;
    }

    public final TaxiCompanyProvider getTaxiCompanyProvider() {
        return this.taxiCompanyProvider;
    }

    public final VtmGroupProvider getVtmGroupProvider() {
        return this.vtmGroupProvider;
    }

    public void injectDependencies() {
        // Fills the four provider fields from the application's UI component.
        TaxophoneApplication.Companion.getInstance().getAppComponent().getUiComponent().inject(this);
    }

    public TariffsPresenterImpl(Context context) {
        super();
        this.context = context;
        // Injection runs in the constructor, so the providers are set before any loadContent call.
        // The template and tag assigned after it are read only by wrapHtml.
        this.injectDependencies();
        this.htmlTemplate = "<!DOCTYPE html>\n<head>\n    <meta name=\"viewport\" content=\"width=device-width, initial-scale=1.0\">\n    </head>\n <body>%s</body>\n</html>";
        this.bodyTag = "<body>";
    }
}
