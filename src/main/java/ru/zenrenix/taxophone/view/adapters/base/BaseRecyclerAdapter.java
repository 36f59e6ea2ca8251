package ru.zenrenix.taxophone.view.adapters.base;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Base of the app's list adapters. Subclasses wire a row to the item listener while binding it,
 * through any of the protected helpers below; they all do the same thing under the names the
 * subclasses use.
 */
public abstract class BaseRecyclerAdapter<VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<VH> {

    public interface OnItemClickListener {
        void onItemClick(int position);
    }

    private OnItemClickListener onItemClickListener;

    /**
     * Replaces any previous listener; null makes taps on wired rows do nothing.
     */
    public void setOnItemClickListener(OnItemClickListener listener) {
        this.onItemClickListener = listener;
    }

    /**
     * The same listener as setOnItemClickListener, for lists where a tap selects the row.
     */
    public void setOnItemSelectedListener(OnItemClickListener listener) {
        setOnItemClickListener(listener);
    }

    /**
     * A tap on itemView reports position, the one the row was bound for, to the listener that is
     * set when the tap happens.
     */
    protected void onItemBound(View itemView, int position) {
        itemView.setOnClickListener(view -> {
            if (onItemClickListener != null) {
                onItemClickListener.onItemClick(position);
            }
        });
    }

    protected void setupItemView(View itemView, int position) {
        onItemBound(itemView, position);
    }

    protected void bindItemView(View itemView, int position) {
        onItemBound(itemView, position);
    }

    protected void highlightItem(View itemView, int position) {
        onItemBound(itemView, position);
    }

    protected void dispatchItemClick(View itemView, int position) {
        onItemBound(itemView, position);
    }
}
