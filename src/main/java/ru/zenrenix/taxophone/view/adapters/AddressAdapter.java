/*
 * Shows AddressItem rows with an icon, a title and an optional subtitle. The adapter holds the
 * caller's list itself: getItems hands back that same list, so a caller can change it and then
 * call notifyChanged to redraw every row. onBindViewHolder fills the row through the holder and
 * then calls the base class's onItemBound hook.
 */
package ru.zenrenix.taxophone.view.adapters;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.view.adapters.base.BaseRecyclerAdapter;
import ru.zenrenix.taxophone.view.view.mapmodel.AddressItem;

/**
 * Addresses offered for a pick: search results, recent and favourite addresses. A saved address
 * gets the favourite icon.
 */
public class AddressAdapter extends BaseRecyclerAdapter<AddressAdapter.AddressViewHolder> {

    /**
     * Starts empty, so no rows are drawn before setItems.
     */
    private List<AddressItem> items = new ArrayList<>();

    /**
     * Holds the list itself, not a copy. Does not notify.
     */
    public void setItems(List<AddressItem> items) {
        // A null list is replaced by an empty one, so items.get and size never fail on null.
        this.items = items != null ? items : new ArrayList<>();
    }

    public List<AddressItem> getItems() {
        // Returns the held list, not a copy. Changes made to it appear only after notifyChanged.
        return items;
    }

    public void notifyChanged() {
        // Redraws every row, since the adapter cannot tell which entries changed.
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public AddressViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_address, parent, false);
        return new AddressViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull AddressViewHolder holder, int position) {
        holder.bind(items.get(position));
        onItemBound(holder.itemView, position);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    static class AddressViewHolder extends RecyclerView.ViewHolder {

        private final ImageView iconView;
        private final TextView titleView;
        private final TextView subtitleView;

        AddressViewHolder(View itemView) {
            super(itemView);
            iconView = itemView.findViewById(R.id.address_icon);
            titleView = itemView.findViewById(R.id.address_title);
            subtitleView = itemView.findViewById(R.id.address_subtitle);
        }

        void bind(AddressItem item) {
            // A null entry gives a row with a blank title and no subtitle line.
            if (item == null) {
                titleView.setText(null);
                subtitleView.setVisibility(View.GONE);
                return;
            }

            iconView.setImageResource(item.isSaved() ? R.drawable.icon_favorites : R.drawable.icon_point);
            titleView.setText(item.getTitle());

            String subtitle = item.getSubtitle();
            subtitleView.setText(subtitle);
            // The subtitle line is hidden when the subtitle is null or empty, so the title stands
            // alone without an empty gap.
            subtitleView.setVisibility(TextUtils.isEmpty(subtitle) ? View.GONE : View.VISIBLE);
        }
    }
}
