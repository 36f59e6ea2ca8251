/*
 * Shows each BonusInfo client as a chip with its name and an entity or individual label. Each bind
 * compares the client with the one AccountHolder holds as selected, and colours and marks the chip
 * from that. The selection is read only at bind time, so after it changes the caller must refresh
 * the list for the chips to follow.
 */
package ru.zenrenix.taxophone.view.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.core.account.AccountHolder;
import ru.zenrenix.taxophone.core.account.client.BonusInfo;
import ru.zenrenix.taxophone.view.adapters.base.BaseRecyclerAdapter;

/**
 * The clients the user may order as (the person and the companies), as chips in a row. The client
 * AccountHolder holds as selected is drawn in the accent colour.
 */
public class ClientTypeAdapter extends BaseRecyclerAdapter<ClientTypeAdapter.ClientViewHolder> {

    /**
     * Starts empty, so no chips are drawn before setItems.
     */
    private List<BonusInfo> items = new ArrayList<>();

    /**
     * Does not notify; the caller refreshes the list.
     */
    public void setItems(List<BonusInfo> items) {
        // A null list becomes an empty one, so size and get never fail.
        this.items = items != null ? items : new ArrayList<>();
    }

    @NonNull
    @Override
    public ClientViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_client_type, parent, false);
        return new ClientViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ClientViewHolder holder, int position) {
        holder.bind(items.get(position));
        onItemBound(holder.itemView, position);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    static class ClientViewHolder extends RecyclerView.ViewHolder {

        private final TextView nameView;
        private final TextView typeView;

        ClientViewHolder(View itemView) {
            super(itemView);
            nameView = itemView.findViewById(R.id.client_name);
            typeView = itemView.findViewById(R.id.client_type);
        }

        void bind(BonusInfo client) {
            // A null entry clears both texts and returns before any colour or selection is set.
            if (client == null) {
                nameView.setText(null);
                typeView.setText(null);
                return;
            }

            nameView.setText(client.getClientName());
            // Entities get the entity label; every other client gets the individual label.
            typeView.setText(client.isEntity()
                    ? R.string.client_type_item_entity
                    : R.string.client_type_item_individual);

            // The match uses BonusInfo.equals against AccountHolder's selected client. Only the
            // matching chip gets the accent colour; every other chip gets the secondary text
            // colour.
            boolean selected = client.equals(AccountHolder.getInstance().getSelectedClient());
            int color = ContextCompat.getColor(itemView.getContext(),
                    selected ? R.color.accent : R.color.secondary_text_color);
            nameView.setTextColor(color);
            // Sets the view's selected state, which selector drawables on the chip can react to.
            itemView.setSelected(selected);
        }
    }
}
