package ru.zenrenix.taxophone.news;

import g.c.z.f_2;

import java.util.List;

import ru.zenrenix.taxophone.provider.news_provider.models.NewsItem;

/**
 * The mapping step for loadNewsFromCache. It recomputes the repository flags and passes the list
 * through unchanged.
 */
public final class NewsListMapper implements f_2 {
    public final NewsRepository repository;

    public NewsListMapper(NewsRepository repository) {
        this.repository = repository;
    }

    @Override
    public final Object apply(Object list) {
        // Unchecked cast: any input that is not a List throws ClassCastException.
        return this.repository.refreshFlags((List<NewsItem>) list);
    }
}
