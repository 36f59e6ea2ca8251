/*
 * Shows a list of news items in a RecyclerView and reports two events to an outer Listener:
 * reaching the end of the list, and an item being opened. A caller stores the list with
 * setNewsList and then calls fillContainer, which builds NewsItemWithFlag rows and a fresh
 * NewsAdapter; the list does not appear until then. A row whose id and info match the
 * NewsRepository's versionId and versionTag is opened automatically after a 250 ms delay. It goes
 * through onNewsItemClicked, the same method the adapter's action listener calls.
 */
package ru.zenrenix.taxophone.ui.news

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.SimpleItemAnimator
import butterknife.BindView
import butterknife.ButterKnife
import ru.zenrenix.taxophone.R
import ru.zenrenix.taxophone.news.NewsRepository
import ru.zenrenix.taxophone.provider.news_provider.models.NewsItem
import ru.zenrenix.taxophone.view.adapters.CustomLayoutManager
import ru.zenrenix.taxophone.view.view.base.BaseViewContainerLayout

class NewsListWrapperView(context: Context, attrs: AttributeSet?) :
        BaseViewContainerLayout(context, attrs), NewsAdapter.OnNewsActionListener {

    @BindView(R.id.news_list_recycler)
    lateinit var recyclerView: RecyclerView

    /**
     * Receives onEndReached and onNewsItemClicked; while it is null, both events are dropped.
     */
    var listener: Listener? = null

    interface Listener {
        fun onEndReached()
        fun onNewsItemClicked(newsItem: NewsItem)
    }

    /**
     * Kotlin runs init blocks and property initializers in declaration order, so this block runs
     * before the newsList initializer below. recyclerView is bound here so that the scroll
     * listener can attach to it.
     */
    init {
        initView()
    }

    /**
     * Only stores the list; fillContainer must run afterwards to rebuild the adapter.
     */
    fun setNewsList(newsList: List<NewsItem?>?) {
        this.newsList = newsList
    }


    private var newsList: List<NewsItem?>? = null

    private fun initView() {
        val view = LayoutInflater.from(context)
                .inflate(R.layout.layout_news_list_wrapper, this, false)
        addView(view)
        ButterKnife.bind(this)
        addScrollListener()
    }

    private fun addScrollListener() {
        recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                super.onScrollStateChanged(recyclerView, newState)

                newsList?.let {
                    // Fires only when scrolling has settled with no room left downward, the list
                    // is non-empty and its first item is marked important; otherwise reaching the
                    // bottom is ignored.
                    if (!recyclerView.canScrollVertically(1) && newState == RecyclerView.SCROLL_STATE_IDLE && it.isNotEmpty() && it[0]?.isImportant == true) {
                        listener?.onEndReached()
                    }
                }
            }
        })
    }

    private fun populateList() {
        // A null list is not treated as empty here and takes the else branch, where buildNewsRows
        // returns no rows, so the recycler stays visible but blank.
        if (newsList?.isEmpty() == true) {
            recyclerView.visibility = GONE
        } else {
            recyclerView.visibility = VISIBLE
            // A new adapter is built on each call, so the rows reflect the list stored at that
            // moment.
            val adapter = NewsAdapter(context)
            adapter.setNewsItems(buildNewsRows(newsList))
            adapter.notifyDataSetChanged()
            adapter.setActionListener(this)
            (recyclerView.itemAnimator as SimpleItemAnimator).supportsChangeAnimations = false
            (recyclerView.itemAnimator as SimpleItemAnimator).addDuration = 250
            recyclerView.layoutManager = CustomLayoutManager(recyclerView.context)
            recyclerView.adapter = adapter
        }
    }

    private fun buildNewsRows(newsItems: List<NewsItem?>?): ArrayList<NewsItemWithFlag> {
        // i counts only added rows, so after i++ it is the adapter position of the current row;
        // for [A, null, B], B gets position 1 because the null is skipped.
        var i = -1
        val flaggedVersionId = NewsRepository.getInstance().versionId
        val flaggedVersionTag = NewsRepository.getInstance().versionTag

        val newsItemRows: ArrayList<NewsItemWithFlag> = ArrayList()
        newsItems?.let {
            if (it.isNotEmpty()) {
                for (nitem in it) {
                    if (nitem == null) continue
                    val nInfo = nitem.info
                    val row = NewsItemWithFlag(nitem.itemId, nitem.header, nitem.description, nitem.createTime,
                            nInfo, nitem.isImportant, nitem.comment.orEmpty(),
                            false, nitem.expireTime, nitem.priority)
                    row.wasRead = nitem.isWasRead
                    val isFlagged: Boolean = (row.itemId == flaggedVersionId && row.info == flaggedVersionTag)
                    row.setFlagged(isFlagged)
                    newsItemRows.add(row)
                    i++
                    // The item matching the stored id and tag is opened right away
                    if (isFlagged) {
                        row.setRead(true)
                        // The click is posted rather than run at once, so it runs after
                        // populateList has attached the adapter and CustomLayoutManager that the
                        // scroll relies on.
                        onNewsItemClicked(i, nitem)
                    }
                }

            }
        }
        return newsItemRows
    }

    override fun onNewsItemClicked(position: Int, newsItem: NewsItem) {
        // The 250 ms delay equals the addDuration set in populateList; the work runs on the
        // recycler's message queue after the current call returns.
        recyclerView.handler.postDelayed({
            scrollToNewsItem(newsItem, this, position);
        }, 250)
    }

    private fun scrollToNewsItem(newsItem: NewsItem, listener: NewsListWrapperView, position: Int) {
        // Marks the source NewsItem as read before notifying the outer listener, then scrolls to
        // the row only if a layout manager is set.
        newsItem.isRead = true
        listener.listener?.onNewsItemClicked(newsItem)

        recyclerView.layoutManager?.let {
            it.smoothScrollToPosition(listener.recyclerView, RecyclerView.State(), position)
        }
    }

    public override fun fillContainer() {
        populateList()
    }
}
