package ru.zenrenix.taxophone.view.adapters.touch;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import ru.zenrenix.taxophone.view.view.main_menu.MenuTrackListView;

/**
 * ItemTouchHelper callback of the route stop list. Rows move up and down only; a drag is started
 * from the row's handle (DragHelper), not by a long press, and rows are not swiped away. Whether a
 * move is allowed is decided by the adapter. Without an order mode nothing can be moved. The row's
 * onDragEnded draws the highlight, so it is called on pick-up; its onDragStarted redraws all rows.
 */
public class TrackTouchCallback extends ItemTouchHelper.Callback {

    private final ItemTouchAdapter adapter;
    private MenuTrackListView.DisplayType orderMode;

    public TrackTouchCallback(ItemTouchAdapter adapter) {
        this.adapter = adapter;
    }

    public void setOrderMode(MenuTrackListView.DisplayType orderMode) {
        this.orderMode = orderMode;
    }

    @Override
    public int getMovementFlags(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder) {
        if (orderMode == null) {
            return 0;
        }
        return makeMovementFlags(ItemTouchHelper.UP | ItemTouchHelper.DOWN, 0);
    }

    @Override
    public boolean isLongPressDragEnabled() {
        return false;
    }

    @Override
    public boolean isItemViewSwipeEnabled() {
        return false;
    }

    @Override
    public boolean onMove(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder, @NonNull RecyclerView.ViewHolder target) {
        adapter.onItemMove(viewHolder.getAdapterPosition(), target.getAdapterPosition());
        return true;
    }

    @Override
    public void onSwiped(@NonNull RecyclerView.ViewHolder viewHolder, int direction) {
        adapter.onItemDismiss(viewHolder.getAdapterPosition());
    }

    @Override
    public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState) {
        super.onSelectedChanged(viewHolder, actionState);
        if (actionState == ItemTouchHelper.ACTION_STATE_DRAG && viewHolder instanceof DragViewHolder) {
            ((DragViewHolder) viewHolder).onDragEnded();
        }
    }

    @Override
    public void clearView(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder) {
        super.clearView(recyclerView, viewHolder);
        if (viewHolder instanceof DragViewHolder) {
            ((DragViewHolder) viewHolder).onDragStarted();
        }
    }
}
