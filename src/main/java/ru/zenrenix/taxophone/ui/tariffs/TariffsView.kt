/*
 * Presents tariff information in one of two forms: plain text whose https tokens become tappable
 * links, or an HTML page rendered in a WebView. loadUrl and loadHtml each make their own view
 * visible and hide the other, so the last one called decides what is shown. fillContainer adds
 * nothing, so content arrives only through those two calls. initTopBar wires the back button to
 * the given ActivityCallback.
 */
package ru.zenrenix.taxophone.ui.tariffs

import android.content.Context
import android.os.Build
import android.text.SpannableString
import android.text.Spanned
import android.text.TextPaint
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.view.LayoutInflater
import android.view.View
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.TextView
import androidx.core.content.ContextCompat
import butterknife.BindView
import butterknife.ButterKnife
import ru.zenrenix.taxophone.R
import ru.zenrenix.taxophone.mvp.base.ActivityCallback
import ru.zenrenix.taxophone.utils.HtmlUtils
import ru.zenrenix.taxophone.view.view.base.BaseViewContainerLayout
import ru.zenrenix.taxophone.view.view.main_menu.TopBarView
import ru.zenrenix.taxophone.view.view.mapmodel.MarkerColor

class TariffsView(context: Context) : BaseViewContainerLayout(context), TariffsMvpView {
    @BindView(R.id.tariffs_content)
    lateinit var tariffsTextView: TextView

    @BindView(R.id.tariffs_web_view)
    lateinit var tariffsWebView: WebView

    init {
        initView()
    }

    override fun fillContainer() {

    }

    /**
     * The argument is shown as text rather than loaded as a page: buildLinkedText turns its https
     * tokens into ClickableSpans, and LinkMovementMethod lets those spans receive taps.
     */
    override fun loadUrl(url: String?) {
        tariffsTextView.highlightColor = ContextCompat.getColor(context, R.color.hyperlink_highlight_color)
        tariffsTextView.setText(buildLinkedText(url), TextView.BufferType.SPANNABLE)
        tariffsTextView.movementMethod = LinkMovementMethod.getInstance()
        tariffsTextView.visibility = VISIBLE
        tariffsWebView.visibility = GONE
    }

    /**
     * Enables JavaScript and DOM storage and allows pinch zoom without on-screen buttons. It turns
     * caching off in whichever way the running API level supports.
     */
    override fun loadHtml(html: String, chrome: WebChromeClient, webViewClient: WebViewClient) {
        val settings = tariffsWebView.settings
        settings.apply {
            javaScriptEnabled = true
            domStorageEnabled = true
            builtInZoomControls = true
            displayZoomControls = false
            useWideViewPort = true
            // From API 30 (R) the cache mode is set directly; older versions disable the app cache
            // instead.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                cacheMode = WebSettings.LOAD_NO_CACHE
            } else {
                setAppCacheEnabled(false)
            }
            // The safe-browsing setting exists only from API 26 (O), so it is set only there.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                safeBrowsingEnabled = false
            }
        }
        tariffsWebView.run {
            // A scale of 0 leaves the initial zoom to the WebView's own default rather than a
            // fixed percentage.
            setInitialScale(0)
            webChromeClient = chrome
            this.webViewClient = webViewClient
            // With a null base URL the page is treated as coming from about:blank, so relative
            // references in the HTML have nothing to resolve against.
            loadDataWithBaseURL(null, html, "text/html", "utf-8", null)
            visibility = VISIBLE
        }
        tariffsTextView.visibility = GONE
    }

    private fun initView() {
        addView(LayoutInflater.from(context).inflate(R.layout.layout_tariffs_view, this, false))
        ButterKnife.bind(this)
    }

    override fun initTopBar(topBarView: TopBarView, activityCallback: ActivityCallback?) {
        topBarView.setShouldShowTitle(true)
        topBarView.setBackButtonVisibility(true, false)
        topBarView.applyLargeTitleStyle()
        topBarView.setBackgroundType(MarkerColor.WHITE)
        topBarView.setBackBackgroundType(MarkerColor.WHITE)
        // The back button only invokes the callback; with a null callback a tap does nothing.
        topBarView.setClickListener { onBackClicked(activityCallback, it) }
        topBarView.setTitle(topBarView.context.getString(R.string.menu_item_tariffs))
        topBarView.fillContainer()
    }

    private fun onBackClicked(callback: ActivityCallback?, v: View) {
        callback?.call()
    }

    /**
     * Returns an empty SpannableString for null or empty input, so the text view then shows
     * nothing.
     */
    private fun buildLinkedText(text: String?): SpannableString {
        text?.let { it ->
            if (it.isNotEmpty()) {
                val spanString = SpannableString(it)

                // searchFrom moves past each token so that indexOf finds that token's own
                // occurrence, not an earlier identical one; for the text "a a", the second "a" is
                // found at index 2.
                var searchFrom = 0
                // Splitting on single whitespace characters gives empty tokens between repeated
                // spaces; indexOf of an empty token returns searchFrom, so the offset stays put.
                for (url in it.split("\\s".toRegex())) {
                    val start = it.indexOf(url, searchFrom)
                    searchFrom = start + url.length
                    if (url.startsWith("https://")) {
                        val clickableSpan = object : ClickableSpan() {
                            // Opens the token's URL through HtmlUtils, using the application
                            // context.
                            override fun onClick(view: View) = HtmlUtils.openLink(context!!.applicationContext, url)

                            override fun updateDrawState(ds: TextPaint) {
                                if (context != null) {
                                    super.updateDrawState(ds)

                                    // Applies the hyperlink colour on top of the default link
                                    // styling.
                                    ds.color = ContextCompat.getColor(context, R.color.hyperlink_color)
                                }
                            }
                        }

                        // For an 11-character token found at index 4, the span covers 4 to 15; the
                        // exclusive flags keep text inserted at either edge out of the link.
                        spanString.setSpan(clickableSpan, start, start + url.trim().length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                    }
                }

                return spanString
            }
        }

        return SpannableString("")
    }
}
