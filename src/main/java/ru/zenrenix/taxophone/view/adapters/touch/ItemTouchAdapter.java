package ru.zenrenix.taxophone.view.adapters.touch;

/**
 * An adapter whose rows can be moved and removed by touch. Both get adapter positions.
 */
public interface ItemTouchAdapter {
    void onItemMove(int fromPosition, int toPosition);

    void onItemDismiss(int position);
}
