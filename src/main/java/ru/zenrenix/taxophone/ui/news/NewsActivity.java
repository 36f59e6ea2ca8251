package ru.zenrenix.taxophone.ui.news;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.List;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.core.analytics.Analytics;
import ru.zenrenix.taxophone.core.vtmgroup.VtmGroupProvider;
import ru.zenrenix.taxophone.logging.AppLogger;
import ru.zenrenix.taxophone.news.NewsRepository;
import ru.zenrenix.taxophone.provider.news_provider.models.NewsItem;
import ru.zenrenix.taxophone.view.activities.MainActivity;
import ru.zenrenix.taxophone.view.activities.base.BaseActivity;
import ru.zenrenix.taxophone.view.activities.helpers.ScreenHelper;

/**
 * The news and promotions of the current group. The promotions can be shown alone first; at
 * the end of their list the other news follow. One news item can be opened at start.
 */
public class NewsActivity extends BaseActivity implements NewsListWrapperView.Listener {

    private static final String EXTRA_OPEN_MAIN = "open_main";
    private static final String EXTRA_NEWS_ID = "news_id";
    private static final String EXTRA_ACTION_MODE = "action_mode";
    private static final String EXTRA_CACHED_ONLY = "cached_only";

    /**
     * actionMode 1 shows the promotions first.
     */
    private static final int ACTION_MODE_ACTIONS = 1;

    private final CompositeDisposable disposables = new CompositeDisposable();

    private NewsListWrapperView newsListView;
    private TextView emptyView;
    private ProgressBar progressBar;

    private boolean openMainOnClose;
    private boolean actionsOnly;
    private List<NewsItem> loadedNews = new ArrayList<>();

    /**
     * @param openMainOnClose the main screen opens when the news are left with no screen of the app
     *                        under them (opened at the start or from a push); else back returns to
     *                        the screen they were opened from
     * @param newsId          the id of the news item to open, or -1
     * @param actionMode      1 to show the promotions first, -1 for all the news at once
     * @param cachedOnly      the news stored on the device are shown, without asking the server
     */
    public static void start(Context context, boolean openMainOnClose, int newsId, int actionMode, boolean cachedOnly) {
        Intent intent = new Intent(context, NewsActivity.class);
        intent.putExtra(EXTRA_OPEN_MAIN, openMainOnClose);
        intent.putExtra(EXTRA_NEWS_ID, newsId);
        intent.putExtra(EXTRA_ACTION_MODE, actionMode);
        intent.putExtra(EXTRA_CACHED_ONLY, cachedOnly);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_news);

        ScreenHelper.setupTopBar(this, findViewById(R.id.top_bar_view), getString(R.string.news_title));

        newsListView = findViewById(R.id.news_list);
        newsListView.setListener(this);
        emptyView = findViewById(R.id.news_empty);
        progressBar = findViewById(R.id.news_progress);

        Intent intent = getIntent();
        openMainOnClose = intent.getBooleanExtra(EXTRA_OPEN_MAIN, false);
        actionsOnly = intent.getIntExtra(EXTRA_ACTION_MODE, -1) == ACTION_MODE_ACTIONS;
        int newsId = intent.getIntExtra(EXTRA_NEWS_ID, -1);
        String groupId = VtmGroupProvider.getInstance().getCurrentGroupId();

        // The item to open is found by its id and its group, as the list flags it.
        if (newsId >= 0) {
            NewsRepository.getInstance().setVersion((long) newsId, groupId);
        }

        boolean cachedOnly = intent.getBooleanExtra(EXTRA_CACHED_ONLY, false);
        loadNews(cachedOnly ? NewsRepository.getInstance().loadNewsFromCache(groupId) : NewsRepository.getInstance().loadNews());
    }

    @Override
    protected void onDestroy() {
        disposables.clear();
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        if (openMainOnClose && isTaskRoot()) {
            MainActivity.start(this);
        }
        super.onBackPressed();
    }

    private void loadNews(Single<List<NewsItem>> source) {
        progressBar.setVisibility(View.VISIBLE);
        disposables.add(source
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::onNewsLoaded, this::onLoadError));
    }

    private void onNewsLoaded(List<NewsItem> news) {
        progressBar.setVisibility(View.GONE);
        loadedNews = news != null ? news : new ArrayList<>();
        showNews();
    }

    private void onLoadError(Throwable error) {
        progressBar.setVisibility(View.GONE);
        AppLogger.getInstance().logCaughtError(error);
        showNews();
    }

    private void showNews() {
        List<NewsItem> shown = new ArrayList<>();
        for (NewsItem item : loadedNews) {
            if (item != null && (!actionsOnly || item.isImportant())) {
                shown.add(item);
            }
        }
        // Without promotions the other news are shown at once.
        if (actionsOnly && shown.isEmpty()) {
            actionsOnly = false;
            showNews();
            return;
        }
        newsListView.setNewsList(shown);
        newsListView.fillContainer();
        emptyView.setVisibility(shown.isEmpty() ? View.VISIBLE : View.GONE);
    }

    /**
     * The end of the promotions was reached: the other news follow them.
     */
    @Override
    public void onEndReached() {
        if (actionsOnly) {
            actionsOnly = false;
            showNews();
        }
    }

    @Override
    public void onNewsItemClicked(NewsItem newsItem) {
        NewsRepository.getInstance().markAsRead(newsItem);
        Bundle params = new Bundle();
        if (newsItem.getItemId() != null) {
            params.putLong("news_id", newsItem.getItemId());
        }
        Analytics.getInstance().logEvent("on_news_open", params);
    }
}
