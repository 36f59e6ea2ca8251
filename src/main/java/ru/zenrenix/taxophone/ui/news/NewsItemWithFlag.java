package ru.zenrenix.taxophone.ui.news;

import java.util.Date;

import ru.zenrenix.taxophone.provider.news_provider.models.NewsItem;

/**
 * A row of the news list: the news item with the flag that it is open (its body shown). The
 * comment of a news item holds its picture's address.
 */
public class NewsItemWithFlag extends NewsItem {

    private boolean flagged;

    public NewsItemWithFlag(Long itemId, String header, String description, Date createTime, String info,
                            boolean important, String comment, boolean flagged, Date expireTime, Integer priority) {
        super(itemId, header, description, createTime, info, important, comment, expireTime, priority);
        this.flagged = flagged;
    }

    public boolean getFlagged() {
        return flagged;
    }

    public void setFlagged(boolean flagged) {
        this.flagged = flagged;
    }

    public boolean getWasRead() {
        return isWasRead();
    }

    public Long getId() {
        return getItemId();
    }

    public String getTitle() {
        return getHeader();
    }

    public String getBody() {
        return getDescription();
    }

    public Date getDate() {
        return createTime;
    }

    public String getImageUrl() {
        return getComment();
    }
}
