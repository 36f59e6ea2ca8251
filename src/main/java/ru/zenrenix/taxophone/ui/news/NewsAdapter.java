/*
 * Shows a list of news cards in a RecyclerView, each with a title, a short date, an optional
 * image, an unread star and an expandable body drawn in a WebView. setNewsItems hands over the
 * rows, whose flagged state marks an expanded card; a tap on either clickable view notifies the
 * listener when a card opens, then toggleSelection flips that card, collapses the others and
 * notifies the changed positions so bind runs again. Images load through Glide at display width
 * and a resource height, center-cropped with rounded top corners. Bodies containing tags render as
 * HTML with a link-intercepting WebViewClient, while plain bodies are wrapped in a font tag.
 * localeProvider must be assigned before the first bind, since bindDate reads it.
 */
package ru.zenrenix.taxophone.ui.news;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.bumptech.glide.load.resource.bitmap.GranularRoundedCorners;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.Target;

import java.text.DateFormat;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.text.Regex;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.TaxophoneApplication;
import ru.zenrenix.taxophone.core.locale.LocaleManager;
import ru.zenrenix.taxophone.logging.AppLogger;
import ru.zenrenix.taxophone.provider.news_provider.models.NewsItem;
import ru.zenrenix.taxophone.utils.BitmapUtils;
import ru.zenrenix.taxophone.utils.ScreenUtils;
import ru.zenrenix.taxophone.utils.IntentUtils;
import ru.zenrenix.taxophone.utils.animation_utils.ViewAnimUtils;
import ru.zenrenix.taxophone.view.adapters.base.BaseRecyclerAdapter;
import ru.zenrenix.taxophone.view.view.EllipsizedTextView;

public final class NewsAdapter extends BaseRecyclerAdapter<NewsAdapter.NewsViewHolder> {
    /**
     * Applied on every bind in bindTitle, so a recycled EllipsizedTextView always gets the same
     * limit.
     */
    private final int titleMaxLines;
    /**
     * Lazily created regex that detects HTML tags in a news body.
     */
    private final Lazy<Regex> htmlRegex$delegate;
    /**
     * bindBody fills the single %s with the news body through String.format; the viewport meta tag
     * makes the WebView lay the page out at device width.
     */
    private final String htmlTemplate;

    /**
     * Public so NewsAdapterBinder can assign it; bindDate calls getLocale on it, so binding while
     * it is still null throws a NullPointerException.
     */
    public LocaleManager localeProvider;
    /**
     * Public for the same reason; passed to IntentUtils when a callto, intent, market or http link
     * in a body is tapped.
     */
    public AppLogger loggingProvider;

    /**
     * The constructor's context, used for resource dimensions, Glide requests and the intents
     * started for body links.
     */
    private Context context;
    /**
     * Taken once from the display width at construction and final, so later display changes are
     * not picked up.
     */
    private final int itemWidth;
    private final int imageHeight;

    /**
     * Radius in pixels from the dimension resource; only the image's top two corners get it.
     */
    private final float imageRadius;
    /**
     * Shared by every image request: center-crop runs first and the rounding is applied to the
     * already cropped bitmap.
     */
    private final RequestOptions imageOptions;

    /**
     * Null until setNewsItems is called, in which case getItemCount reports 0. The reference is
     * stored as given, and toggleSelection changes its elements' flags in place.
     */
    private List<NewsItemWithFlag> newsItems;
    private OnNewsActionListener actionListener;

    /**
     * Receives the position captured at bind time and the item, and only when a collapsed card is
     * tapped.
     */
    public interface OnNewsActionListener {
        void onNewsItemClicked(int position, NewsItem newsItem);
    }

    public NewsAdapter(Context context) {
        titleMaxLines = 2;
        // The regex itself is built on the first getHtmlRegex call, not here.
        htmlRegex$delegate = LazyKt.lazy(HtmlTagRegexFactory.INSTANCE);
        htmlTemplate =  "<!DOCTYPE html>\n<head>\n    <meta name=\"viewport\" content=\"width=device-width, initial-scale=1.0\">\n    </head>\n <body>%s</body>\n</html>";

        TaxophoneApplication.Companion.getInjector().getAppComponent().getViewComponent().inject(this);

        // Must be assigned before loadImageHeight and loadImageRadius, which read resources
        // through this field; moving it below them would throw a NullPointerException.
        this.context = context;

        itemWidth = loadItemWidth();
        imageHeight = loadImageHeight();

        imageRadius = loadImageRadius();
        RequestOptions mImageOption = new RequestOptions();
        // GranularRoundedCorners takes top-left, top-right, bottom-right and bottom-left radii, so
        // the image gets rounded top corners and square bottom ones.
        mImageOption = mImageOption.transform(new CenterCrop(),
                new GranularRoundedCorners(imageRadius, imageRadius, 0f, 0f));
        imageOptions = mImageOption;
    }

    private final int loadItemWidth() {
        return ScreenUtils.getDisplayWidth();
    }



    private final int loadImageHeight() {
        // getDimension returns pixels as a float and the cast truncates, so 180.6 becomes 180.
        return (int) context.getResources().getDimension(R.dimen.news_item_image_height);
    }



    private final float loadImageRadius() {
        return context.getResources().getDimension(R.dimen.news_item_image_radius);
    }

    private final Regex getHtmlRegex() {
        return htmlRegex$delegate.getValue();
    }

    // Handles links inside the news body by their scheme
    private final WebViewClient createWebViewClient() {
        return new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Prefixes are checked in this order: "tel:", "mailto", "callto:", "intent" or
                // "market", then "http", which also covers "https". Returning true tells the
                // WebView the link was handled here; a null or empty URL, or any other scheme,
                // returns false and the WebView loads it itself.
                if (url != null && url.length() > 0) {
                    if (url.startsWith("tel:")) {
                        IntentUtils.dialPhone(context, url);
                        return true;
                    }
                    // Matched without a colon, so any URL beginning with "mailto" goes to
                    // sendEmail.
                    if (url.startsWith("mailto")) {
                        IntentUtils.sendEmail(context, url);
                        return true;
                    }
                    if (url.startsWith("callto:")) {
                        IntentUtils.openUriOrDial(context, url, getLoggingProvider());
                        return true;
                    }
                    if (url.startsWith("intent") || url.startsWith("market")) {
                        IntentUtils.openIntentUri(context, url, getLoggingProvider());
                        return true;
                    }
                    if (url.startsWith("http")) {
                        IntentUtils.viewUri(context, url, getLoggingProvider());
                        return true;
                    }
                }
                return false;
            }
        };
    }

    public final OnNewsActionListener getActionListener() {
        return actionListener;
    }



    public final LocaleManager getLocaleProvider() {
        return this.localeProvider;
    }



    public final AppLogger getLoggingProvider() {
        return this.loggingProvider;
    }
    // Overrides ---------------------------------------------------------------------------------

    @Override
    public void onBindViewHolder(NewsViewHolder newsViewHolder, int position) {
        // No null check is needed here because RecyclerView binds only positions below
        // getItemCount, which is 0 while the list is null.
        List<NewsItemWithFlag> list = this.newsItems;
        newsViewHolder.bind(list.get(position), position);
    }

    @Override
    public NewsViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        Context context = parent.getContext();
        LayoutInflater inflater = LayoutInflater.from(context);

        // attachToRoot is false because RecyclerView attaches the row itself; parent is passed so
        // the root's layout params are resolved.
        View view = inflater.inflate(R.layout.list_item_news_actions, parent, false);

        return new NewsViewHolder(view);
    }

    public final void setActionListener(OnNewsActionListener onNewsActionListener) {
        this.actionListener = onNewsActionListener;
    }


    public final void setNewsItems(List<NewsItemWithFlag> newNewsItems) {
        // No notify call is made here, so the caller must refresh the adapter before the new rows
        // appear.
        this.newsItems = newNewsItems;
    }

    @Override
    public int getItemCount() {
        return this.newsItems != null ? this.newsItems.size() : 0;
    }

    // News View Holder --------------------------------------------------------------------------
    public final class NewsViewHolder extends RecyclerView.ViewHolder {
        private final View rootView;
        private final ImageView newsImage;
        private final ProgressBar imageProgressBar;
        private final EllipsizedTextView titleView;
        private final TextView dateView;
        private final ImageView openIcon;
        private final ImageView unreadIcon;
        private final WebView webView;

        private final View clickableView0;
        private final View clickableView1;


        public NewsViewHolder(View itemView) {
            super(itemView);

            // Each view is looked up once per holder; a cast throws ClassCastException if the
            // layout's view type differs, and a missing id leaves that field null.
            View findViewById = itemView.findViewById(R.id.root_view);
            this.rootView = findViewById;
            View findViewById2 = itemView.findViewById(R.id.news_item_image);
            this.newsImage = (ImageView) findViewById2;
            View findViewById3 = itemView.findViewById(R.id.news_item_image_wait_bar);
            this.imageProgressBar = (ProgressBar) findViewById3;
            View findViewById4 = itemView.findViewById(R.id.news_item_title);
            this.titleView = (EllipsizedTextView) findViewById4;
            View findViewById5 = itemView.findViewById(R.id.news_item_date);
            this.dateView = (TextView) findViewById5;
            View findViewById6 = itemView.findViewById(R.id.news_item_open);
            this.openIcon = (ImageView) findViewById6;
            View findViewById7 = itemView.findViewById(R.id.news_item_unread);
            this.unreadIcon = (ImageView) findViewById7;
            View findViewById8 = itemView.findViewById(R.id.web_view);
            this.webView = (WebView) findViewById8;
            View findViewById9 = itemView.findViewById(R.id.news_item_clickable_0);
            this.clickableView0 = findViewById9;
            View findViewById10 = itemView.findViewById(R.id.news_item_clickable_1);
            this.clickableView1 = findViewById10;

        }

        private final RequestListener<Bitmap> createImageLoadListener() {
            // Both callbacks return false, so Glide still does its default handling of the target.
            // A failure hides the image row entirely, and a success reveals the image and hides
            // the spinner.
            return new RequestListener<Bitmap>() {
                @Override
                public boolean onLoadFailed(GlideException e, Object model, Target<Bitmap> target, boolean isFirstResource) {
                    newsImage.setVisibility(View.GONE);
                    imageProgressBar.setVisibility(View.GONE);
                    return false;
                }

                @Override
                public boolean onResourceReady(Bitmap resource, Object model, Target<Bitmap> target, DataSource dataSource, boolean isFirstResource) {
                    newsImage.setVisibility(View.VISIBLE);
                    imageProgressBar.setVisibility(View.GONE);
                    return false;
                }
            };
        }


        private final void loadImage(NewsItemWithFlag newsItemWithFlag) {
            // DiskCacheStrategy.ALL keeps both the source data and the transformed result on disk,
            // so rebinding the same URL can skip the download and the transformation.
            RequestBuilder<Bitmap> load = Glide.with(context).asBitmap().diskCacheStrategy(DiskCacheStrategy.ALL).load(newsItemWithFlag.getImageUrl());
            // override decodes to exactly itemWidth by imageHeight before the crop and rounding
            // from imageOptions; into() also cancels any earlier request on this ImageView, which
            // matters for recycled holders.
            load.override(itemWidth, imageHeight).apply(imageOptions)
                    .listener(createImageLoadListener()).into(this.newsImage);
        }

        private final void bindDate(NewsItemWithFlag newsItemWithFlag) {
            // Style 3 is DateFormat.SHORT, the compact numeric form for the locale supplied by
            // localeProvider.
            DateFormat dateFormat = DateFormat.getDateInstance(3, getLocaleProvider().getLocale());
            // A null date clears the text, so a recycled holder never shows the previous item's
            // date; the view stays visible either way.
            if (newsItemWithFlag.getDate() != null) {
                String str23 = dateFormat.format(newsItemWithFlag.getDate());
                this.dateView.setText(str23);
            } else {
                this.dateView.setText((CharSequence) null);
            }
            this.dateView.setVisibility(View.VISIBLE);
        }



        private final void bindImage(NewsItemWithFlag newsItemWithFlag) {
            CharSequence fileName = newsItemWithFlag.getImageUrl();
            // A null URL counts as length 0. Clearing the Glide request first stops a load started
            // for a previous item from landing in this recycled view.
            if ((fileName == null ? 0 : fileName.length()) == 0) {
                Glide.with(context).clear(this.newsImage);
                this.newsImage.setVisibility(View.GONE);
                this.imageProgressBar.setVisibility(View.GONE);
                return;
            }
            // INVISIBLE rather than GONE keeps the image's space while the spinner shows, and
            // clearing the bitmap hides the previous row's picture until the listener reveals the
            // new one.
            this.newsImage.setVisibility(View.INVISIBLE);
            this.imageProgressBar.setVisibility(View.VISIBLE);
            this.newsImage.setImageBitmap(null);
            loadImage(newsItemWithFlag);
        }


        private final void bindOpenAction(NewsItemWithFlag newsItemWithFlag, int i2, View view, View view2) {
            CharSequence body = newsItemWithFlag.getBody();
            // An empty or null body leaves the item with nothing to expand, so the arrow is hidden
            // and any earlier click listeners are cleared.
            if ((body == null ? 0 : body.length()) == 0) {
                // Listeners are also removed so a recycled holder cannot toggle a row that has no
                // body.
                this.openIcon.setImageBitmap(null);
                this.openIcon.setVisibility(View.GONE);
                view.setOnClickListener(null);
                view2.setOnClickListener(null);
                return;
            }

            // The arrow turns 180 degrees while the item is expanded and sits at 0 while
            // collapsed.
            this.openIcon.setRotation(newsItemWithFlag.getFlagged() ? 180f : 0.0f);
            this.openIcon.setVisibility(View.VISIBLE);
            this.openIcon.setImageResource(R.drawable.ic_arrow);

            // Both listeners capture the item and the position from this bind; rebinding replaces
            // them. handleItemClick and handleOpenClick have identical bodies.
            view.setOnClickListener(new View.OnClickListener() {
                @Override // android.view.View.OnClickListener
                public final void onClick(View view) {
                    handleItemClick(view, newsItemWithFlag, i2);
                }
            });
            view2.setOnClickListener(new View.OnClickListener() {
                @Override // android.view.View.OnClickListener
                public final void onClick(View view) {
                    handleOpenClick(view, newsItemWithFlag, i2);
                }
            });
        }


        private final void bindTitle(NewsItemWithFlag newsItemWithFlag) {
            this.titleView.setText(newsItemWithFlag.getTitle());
            this.titleView.setMaxLines(titleMaxLines);
        }



        private final void bindUnreadIcon(NewsItemWithFlag newsItemWithFlag) {
            // The star appears only for an unread, collapsed item; expanding a card hides it
            // regardless of isRead.
            if (newsItemWithFlag.isRead() || newsItemWithFlag.getFlagged()) {
                this.unreadIcon.setImageDrawable(null);
                this.unreadIcon.setVisibility(View.GONE);
                return;
            }

            this.unreadIcon.setImageDrawable(BitmapUtils.getDrawable(R.drawable.ic_multi_star));
            this.unreadIcon.setVisibility(View.VISIBLE);
        }



        private final void bindBody(NewsItemWithFlag newsItemWithFlag) {
            // With a null body nothing is loaded, so the WebView keeps its earlier content and
            // only its visibility is updated below.
            if (newsItemWithFlag.getBody() != null) {
                String body = newsItemWithFlag.getBody();
                // Any run from "<" to ">" counts as markup, so "Call <b>now</b>" takes the HTML
                // branch while "5 > 3" does not.
                if (getHtmlRegex().containsMatchIn(body)) {
                    String body2 = newsItemWithFlag.getBody();
                    // A body that already contains "<body>" is loaded unchanged as a full
                    // document; any other tagged body is placed inside htmlTemplate.
                    if (body2.contains("<body>")) {
                        body2 = newsItemWithFlag.getBody();
                    } else {
                        body2 = String.format(htmlTemplate, Arrays.copyOf(new Object[]{newsItemWithFlag.getBody()}, 1));
                    }
                    // An alpha of 1 out of 255 leaves the background nearly transparent, so the
                    // card shows through.
                    this.webView.setBackgroundColor(Color.argb(1, 255, 255, 255));
                    this.webView.getSettings().setDefaultFontSize(12);
                    this.webView.getSettings().setStandardFontFamily("Roboto-Regular");
                    // With a null base URL the string is loaded directly as the page. The clients
                    // set afterwards still catch links tapped later, which route through
                    // createWebViewClient.
                    this.webView.loadDataWithBaseURL(null, body2, "text/html", "utf-8", null);
                    this.webView.setWebChromeClient(new WebChromeClient());
                    this.webView.setWebViewClient(createWebViewClient());
                } else {
                    // Untagged text gets a fixed font color. This branch sets no WebViewClient of
                    // its own.
                    String concat = "<font color='#3e4446'>".concat(newsItemWithFlag.getBody()).concat("</font>");
                    this.webView.setBackgroundColor(Color.argb(1, 255, 255, 255));
                    this.webView.getSettings().setDefaultFontSize(12);
                    this.webView.getSettings().setStandardFontFamily("Roboto-Regular");
                    this.webView.loadDataWithBaseURL(null, concat, "text/html", "utf-8", null);
                }
            }
            ViewAnimUtils.animateLayoutChange(this.webView);
            // The body is visible only while the item is flagged as expanded, and the animation
            // helper is called before this visibility change.
            this.webView.setVisibility(newsItemWithFlag.getFlagged() ? View.VISIBLE : View.GONE);
        }


        // Expands the given item (or collapses it if already expanded) and collapses all others
        private final void toggleSelection(NewsItemWithFlag newsItemWithFlag) {
            // The index is kept alongside the walk so each changed row can be notified by
            // position.
            Iterable iterable = NewsAdapter.this.newsItems;
            if (iterable != null) {
                int i2 = 0;
                for (Object next : iterable) {
                    int i3 = i2 + 1;
                    NewsItemWithFlag newsItemWithFlag2 = (NewsItemWithFlag) next;
                    // Ids are compared with Objects.equals, so two null ids also match. If several
                    // rows match, the clicked item's flag flips once per match, and two matches
                    // cancel out.
                    if (Objects.equals(newsItemWithFlag2.getId(), newsItemWithFlag.getId())) {
                        newsItemWithFlag.setFlagged(!newsItemWithFlag.getFlagged());
                        notifyItemChanged(i2);
                    } else if (newsItemWithFlag2.getFlagged()) {
                        newsItemWithFlag2.setFlagged(false);
                        notifyItemChanged(i2);
                    }
                    i2 = i3;
                }
            }
        }

        private final void handleItemClick(View view, NewsItemWithFlag newsItemWithFlag, int i2) {
            // The listener hears only taps that expand a collapsed card, since the flag is read
            // before toggleSelection flips it; collapsing just toggles, and a null listener is
            // skipped.
            if (!newsItemWithFlag.getFlagged()) {
                NewsAdapter.OnNewsActionListener actionListener = NewsAdapter.this.getActionListener();
                if (actionListener != null) {
                    actionListener.onNewsItemClicked(i2, newsItemWithFlag);
                }
            }
            toggleSelection(newsItemWithFlag);
        }

        private final void handleOpenClick(View view, NewsItemWithFlag newsItemWithFlag, int i2) {
            // Same steps as handleItemClick, reached from the second clickable view.
            if (!newsItemWithFlag.getFlagged()) {
                NewsAdapter.OnNewsActionListener actionListener = NewsAdapter.this.getActionListener();
                if (actionListener != null) {
                    actionListener.onNewsItemClicked(i2, newsItemWithFlag);
                }
            }
            toggleSelection(newsItemWithFlag);
        }


        public final void bind(NewsItemWithFlag newsItemWithFlag, int i2) {
            // notifyItemChanged after a toggle runs all these steps again, which is how a changed
            // flag reaches the arrow, the star and the body's visibility.
            dispatchItemClick(this.rootView, i2);
            bindTitle(newsItemWithFlag);
            bindImage(newsItemWithFlag);
            bindDate(newsItemWithFlag);
            bindOpenAction(newsItemWithFlag, i2, this.clickableView0, this.clickableView1);
            bindUnreadIcon(newsItemWithFlag);
            bindBody(newsItemWithFlag);
        }
    }
}
