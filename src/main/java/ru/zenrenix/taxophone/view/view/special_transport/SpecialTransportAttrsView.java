/*
 * Editable list of the attributes of AppSettings' current request, always in PARAMS mode. Each
 * fillContainer reloads the list from the request, and each edit reported by the adapter triggers
 * AppSettings.notifyRequestChanged.
 */
package ru.zenrenix.taxophone.view.view.special_transport;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.core.settings.AppSettings;
import ru.zenrenix.taxophone.provider.requirements_provider.models.Requirement;
import ru.zenrenix.taxophone.provider.special_transport_provider.models.SpecialTransportRequest;
import ru.zenrenix.taxophone.view.adapters.ListDisplayMode;
import ru.zenrenix.taxophone.view.adapters.RequirementsAdapter;
import ru.zenrenix.taxophone.view.view.base.BaseViewContainerLayout;

/**
 * The attributes of the special transport request itself (apart from those of its work type),
 * edited in place; each change is passed on as a change of the request.
 */
public class SpecialTransportAttrsView extends BaseViewContainerLayout implements RequirementsAdapter.Listener {

    private RecyclerView recyclerView;
    private TextView emptyView;
    private RequirementsAdapter adapter;

    public SpecialTransportAttrsView(Context context) {
        super(context);
        initView();
    }

    public SpecialTransportAttrsView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    private void initView() {
        // Uses the same layout and view ids as OrdersListView, with only the data source being
        // different.
        LayoutInflater.from(getContext()).inflate(R.layout.layout_special_transport_orders_list, this, true);

        TextView titleView = findViewById(R.id.view_title);
        titleView.setText(R.string.special_transport_attrs_title);

        emptyView = findViewById(R.id.attrs_empty);
        recyclerView = findViewById(R.id.attrs_recycler);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));

        adapter = new RequirementsAdapter();
        // Fixed to PARAMS, so the list is always editable.
        adapter.setDisplayMode(ListDisplayMode.Mode.PARAMS);
        adapter.setListener(this);
        recyclerView.setAdapter(adapter);
    }

    @Override
    protected void fillContainer() {
        SpecialTransportRequest request = AppSettings.getInstance().getRequest();
        // With no request, an empty list is shown together with the empty text.
        List<Requirement> attrs = request != null ? request.getAttrs() : new ArrayList<>();
        adapter.setRequirements(attrs);
        adapter.notifyDataSetChanged();

        // Exactly one of the empty text and the list is visible.
        emptyView.setVisibility(attrs.isEmpty() ? View.VISIBLE : View.GONE);
        recyclerView.setVisibility(attrs.isEmpty() ? View.GONE : View.VISIBLE);
    }

    @Override
    public void onRequirementChanged(Requirement requirement) {
        // The argument is not used; the whole request is marked changed.
        AppSettings.getInstance().notifyRequestChanged();
    }
}
