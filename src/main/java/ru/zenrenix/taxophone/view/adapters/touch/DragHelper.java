package ru.zenrenix.taxophone.view.adapters.touch;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Starts a drag of a list row, for example when its drag handle is pressed. The owner of the
 * ItemTouchHelper implements it.
 */
public interface DragHelper {
    void onStartDrag(RecyclerView.ViewHolder viewHolder);

    default void startDrag(RecyclerView.ViewHolder viewHolder) {
        onStartDrag(viewHolder);
    }
}
