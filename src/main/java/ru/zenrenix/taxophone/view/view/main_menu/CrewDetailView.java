package ru.zenrenix.taxophone.view.view.main_menu;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.core.crewtypes.CrewTypeManager;
import ru.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import ru.zenrenix.taxophone.view.adapters.CrewTypeAdapter;
import ru.zenrenix.taxophone.view.view.base.BaseViewContainerLayout;

/**
 * The crew types of one super group, shown when the main menu works in super group mode. A tap
 * selects the crew type; the footer button confirms it, back leaves without confirming.
 */
public class CrewDetailView extends BaseViewContainerLayout implements CrewTypeAdapter.OnCrewTypeClickListener {

    private TextView titleView;
    private CrewTypeAdapter adapter;

    private CrewType superGroup;
    private CrewDetailListener listener;

    public CrewDetailView(Context context) {
        super(context);
        initView();
    }

    public CrewDetailView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    private void initView() {
        LayoutInflater.from(getContext()).inflate(R.layout.layout_crew_detail_view, this, true);

        titleView = findViewById(R.id.crew_detail_title);
        RecyclerView recyclerView = findViewById(R.id.crew_detail_recycler);

        adapter = new CrewTypeAdapter();
        adapter.setOnCrewTypeClickListener(this);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerView.setAdapter(adapter);
    }

    /**
     * Without a super group the list is empty.
     */
    @Override
    protected void fillContainer() {
        titleView.setText(superGroup != null ? superGroup.getName() : null);
        adapter.setCrewTypes(superGroup != null
                ? CrewTypeManager.getInstance().getGroupCrewTypes(superGroup)
                : new ArrayList<>());
    }

    @Override
    public void onCrewTypeSelected(CrewType crewType) {
        CrewTypeManager.getInstance().setSelectedCrewType(crewType);
        adapter.notifyDataSetChanged();
    }

    /**
     * The selection stays with CrewTypeManager until another type is tapped.
     */
    @Override
    public void onCrewTypeUnselected(CrewType crewType) {
        adapter.notifyDataSetChanged();
    }

    /**
     * Back is taken only while the view is attached and has a listener.
     */
    public boolean handleBack() {
        if (listener != null && isViewAttached()) {
            listener.onCloseRequested();
            return true;
        }
        return false;
    }

    /**
     * The footer button of the menu confirms the selected crew type.
     */
    public void onRouteButtonClick() {
        if (listener != null) {
            listener.onComboClosed();
        }
    }

    public void setListener(CrewDetailListener listener) {
        this.listener = listener;
    }

    /**
     * Null clears the list on the next fill.
     */
    public void setSuperGroup(CrewType superGroup) {
        this.superGroup = superGroup;
        if (isViewAttached()) {
            fillContainer();
        }
    }

    public interface CrewDetailListener {
        /**
         * The selected crew type is confirmed; the menu goes back to its main state.
         */
        void onComboClosed();

        /**
         * The detail is left without confirming.
         */
        void onCloseRequested();
    }
}
