package ru.zenrenix.taxophone.view.adapters.touch;

/**
 * A row that reacts to being picked up and dropped by an ItemTouchHelper drag.
 */
public interface DragViewHolder {
    void onDragStarted();

    void onDragEnded();
}
