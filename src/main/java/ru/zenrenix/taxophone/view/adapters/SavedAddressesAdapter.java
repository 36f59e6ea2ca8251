package ru.zenrenix.taxophone.view.adapters;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.saved_addresses_provider.models.SavedAddress;
import ru.zenrenix.taxophone.view.adapters.base.BaseRecyclerAdapter;

/**
 * The favourite addresses: the name given to each and its address, with a delete button. The
 * adapter shows the caller's list itself, so a removal the caller makes in it shows after the
 * caller notifies.
 */
public class SavedAddressesAdapter extends BaseRecyclerAdapter<SavedAddressesAdapter.SavedAddressViewHolder> {

    public interface DeleteListener {
        void onDeleteClick(SavedAddress address, int itemNumber);
    }

    private List<SavedAddress> items = new ArrayList<>();
    private DeleteListener deleteListener;

    public void setItems(List<SavedAddress> items) {
        this.items = items != null ? items : new ArrayList<>();
    }

    public void setDeleteListener(DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    @NonNull
    @Override
    public SavedAddressViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_saved_address, parent, false);
        return new SavedAddressViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull SavedAddressViewHolder holder, int position) {
        SavedAddress address = items.get(position);
        holder.bind(address);
        onItemBound(holder.itemView, position);
        holder.deleteView.setOnClickListener(view -> {
            // The position is read when tapped, since removals above shift the rows.
            int current = holder.getAdapterPosition();
            if (deleteListener != null && current != RecyclerView.NO_POSITION) {
                deleteListener.onDeleteClick(items.get(current), current);
            }
        });
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    static class SavedAddressViewHolder extends RecyclerView.ViewHolder {

        private final TextView nameView;
        private final TextView addressView;
        final View deleteView;

        SavedAddressViewHolder(View itemView) {
            super(itemView);
            nameView = itemView.findViewById(R.id.saved_address_name);
            addressView = itemView.findViewById(R.id.saved_address_text);
            deleteView = itemView.findViewById(R.id.saved_address_delete);
        }

        void bind(SavedAddress address) {
            // An address without a name of its own shows its title in the name line.
            String name = !TextUtils.isEmpty(address.getName()) ? address.getName() : address.getTitle();
            nameView.setText(name);

            String text = !TextUtils.isEmpty(address.getName()) ? address.getTitle() : address.getSubtitle();
            addressView.setText(text);
            addressView.setVisibility(TextUtils.isEmpty(text) ? View.GONE : View.VISIBLE);
        }
    }
}
