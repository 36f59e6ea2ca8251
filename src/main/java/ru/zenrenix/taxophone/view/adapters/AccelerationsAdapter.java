/*
 * Turns a list of requirements into rows of a name and a radio icon. onBindViewHolder decides for
 * each position whether the row is shown, and only shown rows are filled by the holder and passed
 * to the base class's onItemBound hook. The list is replaced through setItems, and the adapter
 * never notifies on its own.
 */
package ru.zenrenix.taxophone.view.adapters;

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
import ru.zenrenix.taxophone.provider.requirements_provider.models.Requirement;
import ru.zenrenix.taxophone.view.adapters.base.BaseRecyclerAdapter;

/**
 * The on/off accelerations of an order as a radio list: the one whose value is true is marked.
 * Every entry of the list gets a row, so a row's position is the entry's index in the list; the
 * rows of null and non-BOOL entries are collapsed.
 */
public class AccelerationsAdapter extends BaseRecyclerAdapter<AccelerationsAdapter.AccelerationViewHolder> {

    /**
     * Starts empty, so getItemCount is 0 until setItems is called.
     */
    private List<Requirement> items = new ArrayList<>();

    /**
     * Does not notify; the caller refreshes the list.
     */
    public void setItems(List<Requirement> items) {
        // A null list becomes an empty one, so getItemCount and items.get never meet null.
        this.items = items != null ? items : new ArrayList<>();
    }

    @NonNull
    @Override
    public AccelerationViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_acceleration, parent, false);
        return new AccelerationViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull AccelerationViewHolder holder, int position) {
        Requirement requirement = items.get(position);
        // A row is shown only for a non-null requirement whose value exists and is of type BOOL,
        // which is also everything bind needs.
        boolean shown = requirement != null && requirement.getValue() != null
                && requirement.getValue().getValueType() == Requirement.ValueType.BOOL;

        ViewGroup.LayoutParams params = holder.itemView.getLayoutParams();
        // The height and the visibility are set on every bind because rows are recycled. A row
        // collapsed for a null entry may be reused for a BOOL entry and must get its WRAP_CONTENT
        // height back.
        params.height = shown ? ViewGroup.LayoutParams.WRAP_CONTENT : 0;
        holder.itemView.setLayoutParams(params);
        holder.itemView.setVisibility(shown ? View.VISIBLE : View.GONE);

        if (shown) {
            holder.bind(requirement);
            onItemBound(holder.itemView, position);
        } else {
            // A collapsed row drops any click listener set on it at an earlier bind, so an
            // invisible row cannot react.
            holder.itemView.setOnClickListener(null);
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    static class AccelerationViewHolder extends RecyclerView.ViewHolder {

        private final TextView nameView;
        private final ImageView checkView;

        AccelerationViewHolder(View itemView) {
            super(itemView);
            nameView = itemView.findViewById(R.id.acceleration_name);
            checkView = itemView.findViewById(R.id.acceleration_check);
        }

        void bind(Requirement requirement) {
            nameView.setText(requirement.getName());
            // getValue is non-null here because the caller checked it. A true value gets the
            // active icon and a false one the empty inactive icon.
            checkView.setImageResource(requirement.getValue().getBooleanValue()
                    ? R.drawable.icon_radio_button_active
                    : R.drawable.icon_radio_button_inactive_empty);
        }
    }
}
