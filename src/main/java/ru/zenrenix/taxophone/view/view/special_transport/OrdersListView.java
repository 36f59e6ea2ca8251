/*
 * Lists requirement attributes in a RecyclerView through a RequirementsAdapter whose display mode
 * follows this view's. The source depends on the mode, read at fill time: PARAMS reads the
 * selected crew in AppSettings, and any other mode reads the current bundle. Edits from the
 * adapter and choices made in the AttributeListDialog change the Requirement objects in place and
 * then call AppSettings.notifyRequestChanged. Only in PARAMS do the footer button and back lead to
 * SELECTING_SPECIAL_TRANSPORT_REQUEST.
 */
package ru.zenrenix.taxophone.view.view.special_transport;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.core.settings.AppSettings;
import ru.zenrenix.taxophone.fragments.dialogs.AttributeListDialog;
import ru.zenrenix.taxophone.provider.requirements_provider.models.Requirement;
import ru.zenrenix.taxophone.provider.special_transport_provider.models.OrderBundle;
import ru.zenrenix.taxophone.provider.special_transport_provider.models.SpecialTransportCrew;
import ru.zenrenix.taxophone.view.adapters.ListDisplayMode;
import ru.zenrenix.taxophone.view.adapters.RequirementsAdapter;
import ru.zenrenix.taxophone.view.view.base.BaseViewContainerLayout;
import ru.zenrenix.taxophone.view.view.mapmodel.OrderScreenState;

/**
 * The attributes of special transport work. In the PARAMS mode (the request being composed) they
 * are the selected work type's and can be changed; the footer button or back returns to the
 * request. In the STATUS and HISTORY modes they are the current bundle's, shown only.
 */
public class OrdersListView extends BaseViewContainerLayout implements RequirementsAdapter.Listener,
        AttributeListDialog.Listener {

    /**
     * The bundle screens only show the list, so the step back to the request is theirs to ignore.
     */
    public interface OrdersListListener {
        /**
         * No-op by default, so a listener used in the read-only modes need not implement it.
         */
        default void onItemSelected(OrderScreenState type) {
        }
    }

    private TextView titleView;
    private TextView emptyView;
    private RecyclerView recyclerView;
    private RequirementsAdapter adapter;

    /**
     * PARAMS until setDisplayMode is called, so a view that is never configured is editable and
     * reads the selected crew.
     */
    private ListDisplayMode.Mode displayMode = ListDisplayMode.Mode.PARAMS;
    private OrdersListListener listener;

    public OrdersListView(Context context) {
        super(context);
        initView();
    }

    public OrdersListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    private void initView() {
        LayoutInflater.from(getContext()).inflate(R.layout.layout_special_transport_orders_list, this, true);
        titleView = findViewById(R.id.view_title);
        emptyView = findViewById(R.id.attrs_empty);
        recyclerView = findViewById(R.id.attrs_recycler);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));

        // The adapter reports value edits through onRequirementChanged and row taps through
        // onAttrClick.
        adapter = new RequirementsAdapter();
        adapter.setListener(this);
        adapter.setOnItemClickListener(this::onAttrClick);
        recyclerView.setAdapter(adapter);

        titleView.setText(R.string.special_transport_attrs_title);
    }

    /**
     * Does not refill. The new source is read only on the next fillContainer, so call it before
     * filling.
     */
    public void setDisplayMode(ListDisplayMode.Mode displayMode) {
        this.displayMode = displayMode;
        adapter.setDisplayMode(displayMode);
    }

    public void setListener(OrdersListListener listener) {
        this.listener = listener;
    }

    @Override
    protected void fillContainer() {
        List<Requirement> attrs = loadAttrs();
        adapter.setRequirements(attrs);
        // The whole list is redrawn, because setRequirements may replace it entirely.
        adapter.notifyDataSetChanged();

        // Exactly one of the empty text and the list is visible.
        emptyView.setVisibility(attrs.isEmpty() ? View.VISIBLE : View.GONE);
        recyclerView.setVisibility(attrs.isEmpty() ? View.GONE : View.VISIBLE);
    }

    private List<Requirement> loadAttrs() {
        List<Requirement> attrs = null;
        if (displayMode == ListDisplayMode.Mode.PARAMS) {
            SpecialTransportCrew workType = AppSettings.getInstance().getSelectedCrew();
            attrs = workType != null ? workType.getRequirements() : null;
        } else {
            OrderBundle bundle = AppSettings.getInstance().getCurrentBundle();
            attrs = bundle != null ? bundle.getRequirements() : null;
        }
        // A null source becomes an empty list, so fillContainer and onAttrClick never see null.
        return attrs != null ? attrs : new ArrayList<>();
    }

    /**
     * The footer button of the request screens: the attributes are taken into the request and the
     * request shows again.
     */
    public void onBottomButtonClick() {
        // In any other mode the click is ignored: nothing is notified and no state changes.
        if (displayMode == ListDisplayMode.Mode.PARAMS) {
            AppSettings.getInstance().notifyRequestChanged();
            if (listener != null) {
                listener.onItemSelected(OrderScreenState.SELECTING_SPECIAL_TRANSPORT_REQUEST);
            }
        }
    }

    /**
     * True when back was taken to return to the request, that is while the editable list is shown.
     */
    public boolean handleBack() {
        // Returns true only when onBottomButtonClick will actually report the state, that is in
        // PARAMS, with the view attached and a listener set.
        if (displayMode == ListDisplayMode.Mode.PARAMS && isViewAttached() && listener != null) {
            onBottomButtonClick();
            return true;
        }
        return false;
    }

    @Override
    public void onRequirementChanged(Requirement requirement) {
        // The argument is not used; any change is reported as a change of the whole request.
        AppSettings.getInstance().notifyRequestChanged();
    }

    /**
     * A list attribute is picked in the list dialog.
     */
    private void onAttrClick(int position) {
        List<Requirement> attrs = adapter.getRequirements();
        // An out-of-range position is ignored. The dialog also needs an AppCompatActivity context
        // for its fragment manager, so in any other context the tap does nothing.
        if (position < 0 || position >= attrs.size() || !(getContext() instanceof AppCompatActivity)) {
            return;
        }
        AttributeListDialog dialog = new AttributeListDialog();
        dialog.setRequirement(attrs.get(position));
        dialog.setListener(this);
        // The dialog gets the same Requirement object that the adapter holds, so
        // onAttributeSelected changes that list item directly.
        dialog.show(((AppCompatActivity) getContext()).getSupportFragmentManager(), "ATTRIBUTE_LIST_DIALOG_TAG");
    }

    @Override
    public void onAttributeSelected(Requirement requirement, int valueIndex) {
        Requirement.Value value = requirement.getValue();
        if (value == null) {
            return;
        }
        // The index picks from the list that matches the value type: numbers for NUM_LIST, strings
        // for ENUM. An index out of range, or any other type, leaves the value unchanged, but the
        // list is still redrawn and the change still reported.
        if (value.getValueType() == Requirement.ValueType.NUM_LIST && value.getTypeNumListValues() != null
                && valueIndex >= 0 && valueIndex < value.getTypeNumListValues().size()) {
            value.setCurrentValue(value.getTypeNumListValues().get(valueIndex));
        } else if (value.getValueType() == Requirement.ValueType.ENUM
                && valueIndex >= 0 && valueIndex < value.getTypeStrListValues().size()) {
            value.setCurrentValue(value.getTypeStrListValues().get(valueIndex));
        }
        // Redraw first so that the new value is on screen, then report the request as changed.
        adapter.notifyDataSetChanged();
        onRequirementChanged(requirement);
    }
}
