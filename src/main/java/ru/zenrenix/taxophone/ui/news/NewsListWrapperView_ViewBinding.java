/*
 * Stores the news list's recycler view, found in the given root view, in the target's field;
 * unbinding clears nothing.
 */
package ru.zenrenix.taxophone.ui.news;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import ru.zenrenix.taxophone.R;

public final class NewsListWrapperView_ViewBinding implements Unbinder {

    public NewsListWrapperView_ViewBinding(NewsListWrapperView target, View source) {
        // Fails with an error naming the field when the id is absent or the view has another type.
        target.recyclerView = Utils.findRequiredViewAsType(source, R.id.news_list_recycler, "field 'recyclerView'", RecyclerView.class);
    }

    /**
     * Does nothing, so the bound field keeps its view after unbinding.
     */
    @Override
    public void unbind() {
    }
}
