/*
 * Shows bundles as rows. Each row reads its work name from the crews in AppSettings and its start
 * through OrderDateUtils. setItems and setBundles both replace the list without notifying, and
 * refresh then redraws all rows. Each bind goes through the holder first and then through the base
 * class's onItemBound hook.
 */
package ru.zenrenix.taxophone.view.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.address.AddressAfterCreating;
import ru.zenrenix.taxophone.core.settings.AppSettings;
import ru.zenrenix.taxophone.provider.special_transport_provider.models.OrderBundle;
import ru.zenrenix.taxophone.provider.special_transport_provider.models.SpecialTransportCrew;
import ru.zenrenix.taxophone.utils.OrderDateUtils;
import ru.zenrenix.taxophone.view.adapters.base.BaseRecyclerAdapter;

/**
 * Bundles of special transport, current or past: number, work type, start, first address and
 * state of each.
 */
public class BundlesAdapter extends BaseRecyclerAdapter<BundlesAdapter.BundleViewHolder> {

    /**
     * The wildcard lets a list of any OrderBundle subtype be passed. The adapter only reads from
     * the list.
     */
    private List<? extends OrderBundle> bundles = new ArrayList<>();

    /**
     * Does not notify; the caller refreshes the list.
     */
    public void setBundles(List<? extends OrderBundle> bundles) {
        // A null list becomes an empty one, so getItemCount returns 0 instead of failing.
        this.bundles = bundles != null ? bundles : new ArrayList<>();
    }

    public void setItems(List<? extends OrderBundle> items) {
        // Same as setBundles, under the name the other adapters use.
        setBundles(items);
    }

    public void refresh() {
        // Redraws every row after the list was replaced.
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public BundleViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_bundle, parent, false);
        return new BundleViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull BundleViewHolder holder, int position) {
        holder.bind(bundles.get(position));
        onItemBound(holder.itemView, position);
    }

    @Override
    public int getItemCount() {
        return bundles.size();
    }

    static class BundleViewHolder extends RecyclerView.ViewHolder {

        private final TextView idView;
        private final TextView workNameView;
        private final TextView dateView;
        private final TextView addressView;
        private final TextView stateView;

        BundleViewHolder(View itemView) {
            super(itemView);
            idView = itemView.findViewById(R.id.bundle_id);
            workNameView = itemView.findViewById(R.id.bundle_work_name);
            dateView = itemView.findViewById(R.id.bundle_date);
            addressView = itemView.findViewById(R.id.bundle_address);
            stateView = itemView.findViewById(R.id.bundle_state);
        }

        void bind(OrderBundle bundle) {
            // The id is turned into text and placed into the bundles_item_id string resource.
            idView.setText(itemView.getContext().getString(R.string.bundles_item_id, String.valueOf(bundle.getId())));
            // The work name comes from the crew with the bundle's crew id. When no crew matches,
            // the text is null and the view stays empty.
            workNameView.setText(findWorkName(bundle.getCrewId()));

            // The start is shown as written, in the bundle's own time zone.
            Calendar start = OrderDateUtils.parseIsoCalendar(bundle.getStartDate());
            // The formatted date and time and the bundle's duration in hours fill the
            // bundles_item_start string resource.
            dateView.setText(itemView.getContext().getString(R.string.bundles_item_start,
                    OrderDateUtils.formatDateSlashTime(start.getTime()),
                    bundle.getDurationHours()));

            List<AddressAfterCreating> addresses = bundle.getAddresses();
            // Only the first address is shown. A null or empty address list hides the address
            // line.
            AddressAfterCreating first = (addresses != null && !addresses.isEmpty()) ? addresses.get(0) : null;
            addressView.setText(first != null ? first.getAddress() : null);
            addressView.setVisibility(first != null ? View.VISIBLE : View.GONE);

            stateView.setText(getStateText(bundle.getState()));
        }

        /**
         * Scans the crews held by AppSettings in order and returns the name of the first crew with
         * a matching id, or null when none matches.
         */
        private String findWorkName(int crewId) {
            for (SpecialTransportCrew crew : AppSettings.getInstance().getCrews()) {
                if (crew.getId() == crewId) {
                    return crew.getName();
                }
            }
            return null;
        }

        /**
         * Returns a string resource id. Any state other than ACTIVE or CLOSED, null included, is
         * shown with the "new" text.
         */
        private int getStateText(OrderBundle.State state) {
            if (state == OrderBundle.State.ACTIVE) {
                return R.string.bundles_item_state_active;
            } else if (state == OrderBundle.State.CLOSED) {
                return R.string.bundles_item_state_closed;
            }
            return R.string.bundles_item_state_new;
        }
    }
}
