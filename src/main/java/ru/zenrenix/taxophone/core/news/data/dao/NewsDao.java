package ru.zenrenix.taxophone.core.news.data.dao;

import java.util.List;

import ru.zenrenix.taxophone.provider.news_provider.models.NewsItem;

/**
 * The news kept in the table News, per key (NewsItem.getInfo, the VtmKey column).
 */
public interface NewsDao {

    List<NewsItem> getByKey(String key);

    void deleteByKey(String key);

    void delete(Long itemId, String key);

    /**
     * Stores every item of allItems; an item that is among cachedItems and was read there stays
     * read.
     */
    void merge(List<NewsItem> cachedItems, List<NewsItem> allItems);

    List<NewsItem> getByReadState(String key, boolean read);

    /**
     * Newest first.
     */
    List<NewsItem> getSortedByReadState(String key, boolean read);

    void deleteByIds(List<Integer> itemIds);

    NewsItem find(Long itemId, String key);

    void setRead(Long itemId, String key, boolean read);
}
