/*
 * Gives every item, the first included, the same empty space above it, in pixels as passed to the
 * constructor; nothing is drawn there.
 */
package ru.zenrenix.taxophone.view.adapters.decorations;

import android.graphics.Rect;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Puts topMargin pixels above every item.
 */
public class TopMarginDecoration extends RecyclerView.ItemDecoration {

    private final int topMargin;

    public TopMarginDecoration(int topMargin) {
        this.topMargin = topMargin;
    }

    @Override
    public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
        outRect.set(0, topMargin, 0, 0);
    }
}
