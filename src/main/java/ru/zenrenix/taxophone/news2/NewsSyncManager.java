package ru.zenrenix.taxophone.news2;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import g.c.f0.b;
import g.c.w.a;

import java.util.ArrayList;
import java.util.List;

import ru.zenrenix.taxophone.core.database.DatabaseManager;
import ru.zenrenix.taxophone.provider.news_provider.models.NewsItem;

public class NewsSyncManager {

    private final b<Object> changes = b.i0();
    private final a disposables = new a();

    private void deleteNews(@NonNull String tmKey) {
        DatabaseManager.getInstance().getDatabase().newsDao().deleteByKey(tmKey);
    }

    private List<NewsItem> getCachedNews(@NonNull String tmKey) {
        return DatabaseManager.getInstance().getDatabase().newsDao().getByKey(tmKey);
    }

    private void replaceNews(@NonNull String tmKey, @NonNull List<NewsItem> newsItems) throws Exception {
        List<NewsItem> cachedNews = getCachedNews(tmKey);
        deleteNews(tmKey);
        mergeNews(cachedNews, newsItems);
        updateUnreadNum(tmKey);
    }

    private void deleteNewsItem(@NonNull NewsItem newsItem) throws Exception {
        DatabaseManager.getInstance().getDatabase().newsDao().delete(newsItem.getItemId(), newsItem.getInfo());
        changes.c(new Object());
    }

    private void mergeNews(@Nullable List<NewsItem> cachedItems, @NonNull List<NewsItem> allItems) {
        DatabaseManager.getInstance().getDatabase().newsDao().merge(cachedItems, allItems);
    }

    private void updateUnreadNum(@NonNull String tmKey) {
        List<NewsItem> unreadItems = DatabaseManager.getInstance().getDatabase().newsDao().getByReadState(tmKey, false);
        long unreadNum = unreadItems.size();
        NewsPreferences.saveUnreadNum(unreadNum, tmKey);
    }

    public void removeByIds(List<Integer> removeIds) {
        DatabaseManager.getInstance().getDatabase().newsDao().deleteByIds(removeIds);
    }

    @NonNull
    public List<NewsItem> getNews(String tmKey) {
        List<NewsItem> unreadItems = DatabaseManager.getInstance().getDatabase().newsDao().getSortedByReadState(tmKey, false);
        List<NewsItem> readItems = DatabaseManager.getInstance().getDatabase().newsDao().getSortedByReadState(tmKey, true);
        List<NewsItem> newsItems = new ArrayList<>(readItems.size() + unreadItems.size());
        newsItems.addAll(unreadItems);
        newsItems.addAll(readItems);
        return newsItems;
    }

    public void syncNewsListAsync(@NonNull List<NewsItem> newsItems, @NonNull String tmKey) {
        g.c.b bSaveDb = g.c.b.o(() -> replaceNews(tmKey, newsItems))
                .B(g.c.e0.a.b())
                .s(g.c.e0.a.b());

        g.c.w.b disposable = bSaveDb.x();

        disposables.b(disposable);
    }

    public void deleteNewsAsync(@NonNull NewsItem newsItem) {
        g.c.b bDelete = g.c.b.o(() -> deleteNewsItem(newsItem))
                .B(g.c.e0.a.b())
                .s(g.c.e0.a.b());

        g.c.w.b disposable = bDelete.x();

        disposables.b(disposable);
    }

    public synchronized void onNewsArrived(NewsItem newsItem) {
        g.c.w.b disposable = g.c.b.o(() -> {
            String accountKey = newsItem.getInfo();

            NewsItem item = DatabaseManager.getInstance().getDatabase().newsDao()
                    .find(newsItem.getItemId(), accountKey);

            if (item != null) {
                // если уже есть в базе а он не просмотрен, то ничего делать не будем
                // в противном случае нужно добавить к непрочитанным и поставить флаг что он повторно разослан
                if (item.isRead()) {
                    NewsPreferences.incrementUnreadNum(accountKey);
                    item.setWasRead(false);
                }
            } else {
                // если только пришло, то увеличиваем значение непрочитанных
                NewsPreferences.incrementUnreadNum(accountKey);
            }
        })
                .B(g.c.e0.a.b())
                .s(g.c.e0.a.b())
                .x();

        disposables.b(disposable);
    }

    public void dispose() {
        disposables.e();
    }
}
