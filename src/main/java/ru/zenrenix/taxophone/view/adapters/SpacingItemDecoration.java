/*
 * Adds a fixed gap after every item of a RecyclerView. The gap size is read once from a dimension
 * resource.
 */
package ru.zenrenix.taxophone.view.adapters;

import android.content.Context;
import android.graphics.Rect;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

public class SpacingItemDecoration extends RecyclerView.ItemDecoration {

    private final int spacing;

    public SpacingItemDecoration(Context context, int spacingRes) {
        // Converted to pixels once, with the fraction dropped.
        spacing = (int) context.getResources().getDimension(spacingRes);
    }

    @Override
    public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
            super.getItemOffsets(outRect, view, parent, state);
            // Overwrites whatever the superclass set. Only the right offset is non-zero, and it
            // applies to the last item too.
            outRect.set(0, 0, spacing, 0);
    }
}
