/*
 * An RxJava Function used by loadNewsFromCache: it casts the loaded list to NewsItems and passes
 * it through refreshFlags, which recomputes the repository's flags and returns the same list.
 */
package ru.zenrenix.taxophone.news;

import io.reactivex.functions.Function;

import java.util.List;

import ru.zenrenix.taxophone.provider.news_provider.models.NewsItem;

public final class NewsListMapper implements Function {
    public final NewsRepository repository;

    public NewsListMapper(NewsRepository repository) {
        this.repository = repository;
    }

    @Override
    public final Object apply(Object list) {
        return this.repository.refreshFlags((List<NewsItem>) list);
    }
}
