/*
 * Lists special transport work types, binding each row's name and a check mark that shows when the
 * row's id matches the work type AppSettings holds as selected. A row tap goes through the base
 * adapter's onItemBound to its item listener with the bound position. The selection is read only
 * while a row binds, so moving the check needs the rows to be rebound.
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
import ru.zenrenix.taxophone.core.settings.AppSettings;
import ru.zenrenix.taxophone.provider.special_transport_provider.models.SpecialTransportCrew;
import ru.zenrenix.taxophone.view.adapters.base.BaseRecyclerAdapter;

/**
 * The work types of special transport; the one AppSettings holds as selected carries a check.
 */
public class WorkTypesAdapter extends BaseRecyclerAdapter<WorkTypesAdapter.WorkTypeViewHolder> {

    /**
     * Starts empty, so getItemCount returns 0 before setItems is called.
     */
    private List<SpecialTransportCrew> items = new ArrayList<>();

    /**
     * Does not notify; the caller refreshes the list.
     */
    public void setItems(List<SpecialTransportCrew> items) {
        // Null turns into an empty list, so counting and binding never meet null; otherwise the
        // caller's own list is stored and read from then on.
        this.items = items != null ? items : new ArrayList<>();
    }

    @NonNull
    @Override
    public WorkTypeViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_work_type, parent, false);
        return new WorkTypeViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull WorkTypeViewHolder holder, int position) {
        holder.bind(items.get(position));
        // The tap listener is replaced on every bind, so a recycled row reports the position it
        // was last bound for.
        onItemBound(holder.itemView, position);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    static class WorkTypeViewHolder extends RecyclerView.ViewHolder {

        private final TextView nameView;
        private final ImageView checkView;

        WorkTypeViewHolder(View itemView) {
            super(itemView);
            nameView = itemView.findViewById(R.id.work_type_name);
            checkView = itemView.findViewById(R.id.work_type_check);
        }

        void bind(SpecialTransportCrew workType) {
            // A null item shows no text and never gets the check.
            nameView.setText(workType != null ? workType.getName() : null);

            // Read anew at each bind; after the selection changes, visible rows keep their old
            // check until they are rebound.
            SpecialTransportCrew selected = AppSettings.getInstance().getSelectedWorkType();
            // Matched by getId rather than by object, so a separate instance of the selected work
            // type still gets the check.
            boolean isSelected = workType != null && selected != null && selected.getId() == workType.getId();
            // INVISIBLE keeps the check's space, so row text lines up whether or not a row is
            // selected.
            checkView.setVisibility(isSelected ? View.VISIBLE : View.INVISIBLE);
        }
    }
}
