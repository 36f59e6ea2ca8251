package ru.zenrenix.taxophone.view.adapters;

import android.graphics.Rect;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Item decorations shared by the lists.
 */
public final class RecyclerDecorations {

    private RecyclerDecorations() {
    }

    /**
     * Every item gets verticalSpacing above it and horizontalSpacing on both sides; the last item
     * also gets verticalSpacing below it. Both are in pixels.
     */
    public static class SpacingDecoration extends RecyclerView.ItemDecoration {
        private final int verticalSpacing;
        private final int horizontalSpacing;

        public SpacingDecoration(int verticalSpacing, int horizontalSpacing) {
            this.verticalSpacing = verticalSpacing;
            this.horizontalSpacing = horizontalSpacing;
        }

        @Override
        public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
            int position = parent.getChildAdapterPosition(view);
            boolean isLast = position != RecyclerView.NO_POSITION && position == state.getItemCount() - 1;
            outRect.set(horizontalSpacing, verticalSpacing, horizontalSpacing, isLast ? verticalSpacing : 0);
        }
    }
}
