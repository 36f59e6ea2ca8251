package ru.zenrenix.taxophone.news2;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import io.reactivex.subjects.PublishSubject;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.List;

import ru.zenrenix.taxophone.core.database.DatabaseManager;
import ru.zenrenix.taxophone.provider.news_provider.models.NewsItem;

public class NewsSyncManager {

    private final PublishSubject<Object> changes = PublishSubject.create();
    private final CompositeDisposable disposables = new CompositeDisposable();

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
        changes.onNext(new Object());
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
        io.reactivex.Completable bSaveDb = io.reactivex.Completable.fromAction(() -> replaceNews(tmKey, newsItems))
                .subscribeOn(Schedulers.io())
                .observeOn(Schedulers.io());

        io.reactivex.disposables.Disposable disposable = bSaveDb.subscribe();

        disposables.add(disposable);
    }

    public void deleteNewsAsync(@NonNull NewsItem newsItem) {
        io.reactivex.Completable bDelete = io.reactivex.Completable.fromAction(() -> deleteNewsItem(newsItem))
                .subscribeOn(Schedulers.io())
                .observeOn(Schedulers.io());

        io.reactivex.disposables.Disposable disposable = bDelete.subscribe();

        disposables.add(disposable);
    }

    /**
     * The item was opened: it is stored as read and the unread count of its key is counted again.
     */
    public void markReadAsync(@NonNull NewsItem newsItem) {
        io.reactivex.disposables.Disposable disposable = io.reactivex.Completable.fromAction(() -> {
            DatabaseManager.getInstance().getDatabase().newsDao().setRead(newsItem.getItemId(), newsItem.getInfo(), true);
            updateUnreadNum(newsItem.getInfo());
        })
                .subscribeOn(Schedulers.io())
                .subscribe();

        disposables.add(disposable);
    }

    public synchronized void onNewsArrived(NewsItem newsItem) {
        io.reactivex.disposables.Disposable disposable = io.reactivex.Completable.fromAction(() -> {
            String accountKey = newsItem.getInfo();

            NewsItem item = DatabaseManager.getInstance().getDatabase().newsDao()
                    .find(newsItem.getItemId(), accountKey);

            if (item != null) {
                // если уже есть в базе а он не просмотрен, то ничего делать не будем
                // в противном случае нужно добавить к непрочитанным и поставить флаг что он повторно разослан
                if (item.isRead()) {
                    NewsPreferences.incrementUnreadNum(accountKey);
                    item.setWasRead(false);
                    DatabaseManager.getInstance().getDatabase().newsDao().setRead(item.getItemId(), accountKey, false);
                }
            } else {
                // если только пришло, то увеличиваем значение непрочитанных
                NewsPreferences.incrementUnreadNum(accountKey);
            }
        })
                .subscribeOn(Schedulers.io())
                .observeOn(Schedulers.io())
                .subscribe();

        disposables.add(disposable);
    }

    public void dispose() {
        disposables.clear();
    }
}
