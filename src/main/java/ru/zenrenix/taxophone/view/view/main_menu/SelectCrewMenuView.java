/*
 * Shows a list of available crews under tabs. The "nearest" tab is always present, "most rated"
 * needs crew sync, and "favourite" needs the crew list. Selecting a tab takes crews from
 * CrewRepository, keeps only those of the selected crew type, and shows them in a RecyclerView or
 * shows a no-crews text. A tapped item goes to the listener only while the view is selectable.
 * fillContainer returns the view to the nearest tab, scrolled to the top.
 */
package ru.zenrenix.taxophone.view.view.main_menu;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;
import java.util.List;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.crews.cache.CrewRepository;
import ru.zenrenix.taxophone.core.analytics.Analytics;
import ru.zenrenix.taxophone.core.crewtypes.CrewTypeManager;
import ru.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import ru.zenrenix.taxophone.provider.crew_types_provider.models.CrewTypeGroup;
import ru.zenrenix.taxophone.provider.crew_types_provider.models.CrewTypeSpecial;
import ru.zenrenix.taxophone.provider.crews_provider.models.Crew;
import ru.zenrenix.taxophone.utils.animation_utils.ViewAnimationHelper;
import ru.zenrenix.taxophone.view.adapters.CrewListAdapter2;
import ru.zenrenix.taxophone.view.adapters.RecyclerDecorations;
import ru.zenrenix.taxophone.view.view.base.BaseViewContainerLayout;
import ru.zenrenix.taxophone.view.view.select_crew.OrderContentView;

public class SelectCrewMenuView extends BaseViewContainerLayout {

    private TextView noCrewsText;
    private ProgressBar progressBar;

    private RecyclerView recyclerView;
    private CrewListAdapter2 adapter;

    private TabLayout tabLayout;

    private List<Crew> crews;
    private SelectCrewListener listener;
    private boolean selectable;
    private int currentTabId;

    public SelectCrewMenuView(Context context) {
        super(context);

        init();
    }

    /**
     * True only when the group holds exactly one crew type and that type is universal. In that
     * case the type filter lets every crew through.
     */
    private boolean isSingleCrewTypeOnly() {
        CrewTypeGroup crewTypeGroup = CrewTypeManager.getInstance().getCrewTypeGroup();

        if (crewTypeGroup == null) return false;

        List<CrewType> crewTypes = crewTypeGroup.getCrewTypes();

        if (crewTypes != null && !crewTypes.isEmpty() && crewTypes.size() == 1) {
            CrewType crewType = crewTypes.get(0);

            return crewType != null && crewType.isUniversal();
        }

        return false;
    }

    private void attachScrollListener() {
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                // canScrollVertically(1) means more content below, and -1 means more content
                // above. When neither holds, as for a list that fits, the listener gets (true,
                // false).
                boolean canScrollTop = recyclerView.canScrollVertically(1);
                boolean canScrollBottom = recyclerView.canScrollVertically(-1);

                if (listener != null){
                    listener.onScrollChanged(canScrollTop || canScrollBottom ? canScrollTop : true, canScrollBottom);
                }
            }
        });
    }

    /**
     * Tags hold the tab constants. onTabSelected turns the tag back into a string and compares it
     * with String.valueOf of each constant.
     */
    private void setupTabs() {
        TabLayout.Tab nearestTab = tabLayout.newTab();
        nearestTab.setText(R.string.select_crew_view_tab_nearest);
        nearestTab.setTag(OrderContentView.TAB_NEAREST);
        tabLayout.addTab(nearestTab);

        if (CrewRepository.getInstance().isSyncEnabled()) {
            TabLayout.Tab ratedTab = tabLayout.newTab();
            ratedTab.setText(R.string.select_crew_view_tab_most_rated);
            ratedTab.setTag(OrderContentView.TAB_MOST_RATED);
            tabLayout.addTab(ratedTab);
        }

        if (CrewRepository.getInstance().isCrewListEnabled()) {
            TabLayout.Tab favoriteTab = tabLayout.newTab();
            favoriteTab.setText(R.string.select_crew_view_tab_favorite);
            favoriteTab.setTag(OrderContentView.TAB_FAVOURITE);
            tabLayout.addTab(favoriteTab);
        }
    }

    private void setupTabListener() {
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabSelected(TabLayout.Tab tab) {

                String tabId = null;

                // A tab without a tag passes null, and loadCrewsForTab ignores it.
                if (tab.getTag() != null) tabId = tab.getTag().toString();

                loadCrewsForTab(tabId);
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });
    }

    private void init(){
        LayoutInflater.from(getContext()).inflate(R.layout.layout_menu_select_crew_list_view, this, true);

        findViews();

        initAdapter();
        setupRecyclerView();

        // Tabs are added before the listener. The automatic selection of the first added tab
        // therefore loads nothing, and fillContainer does the first load.
        setupTabs();
        setupTabListener();

        addItemDecoration();
        attachScrollListener();
    }

    private void initAdapter() {
        adapter = new CrewListAdapter2(getContext());
        adapter.setOnItemClickListener(this::onCrewItemClick);
    }

    private void findViews() {
        tabLayout = findViewById(R.id.tab_layout_view);
        noCrewsText = findViewById(R.id.available_crews_no_available_crews);

        recyclerView = findViewById(R.id.available_crews_recycler_view);
        progressBar = findViewById(R.id.load_progress);
    }

    private void setupRecyclerView() {
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerView.setAdapter(adapter);
    }

    /**
     * Needs selectable and a listener, and the position must be below the data set size. The
     * analytics event is logged only when a non-null crew is sent.
     */
    private void onCrewItemClick(int position) {
        if (selectable && listener != null) {
            List<Crew> dataSet = adapter.getDataSet();

            if (dataSet != null && position < dataSet.size() && !dataSet.isEmpty()){
                Crew crew = dataSet.get(position);

                if (crew != null) {
                    listener.onCrewSelected(crew);
                    Analytics.getInstance().logEvent("on_main_crew_select_from_list", new Bundle());
                }
            }
        }
    }

    /**
     * An unknown tab id leaves crews and currentTabId unchanged, but the list is still redrawn.
     * selectable turns on when unfiltered crews exist, even if the type filter later empties the
     * list. The swipe event is logged on each call, reloadCrews included.
     */
    private void loadCrewsForTab(String tabId) {
        if (tabId != null) {
            List<Crew> allCrews = CrewRepository.getInstance().getAvailableCrewsView();

            if (tabId.equals(String.valueOf(OrderContentView.TAB_NEAREST))) {
                crews = allCrews;

                currentTabId = OrderContentView.TAB_NEAREST;
            } else if (tabId.equals(String.valueOf(OrderContentView.TAB_MOST_RATED))) {
                crews = CrewRepository.getInstance().copyCrews(allCrews);

                currentTabId = OrderContentView.TAB_MOST_RATED;
            } else if (tabId.equals(String.valueOf(OrderContentView.TAB_FAVOURITE))) {
                crews = CrewRepository.getInstance().getUniqueCrews(allCrews);

                currentTabId = OrderContentView.TAB_FAVOURITE;
            }

            progressBar.setVisibility(GONE);

            if (crews != null && !crews.isEmpty()) {
                showCrews();
                selectable = true;
            } else {
                showNoCrews();
            }

            Analytics.getInstance().logEvent("on_main_crew_swipe", new Bundle());
        }
    }

    private void addItemDecoration() {
        // Dimensions are truncated to whole pixels.
        int crewItemSpacing = (int) getResources().getDimension(R.dimen.small_margin);
        int additionalMargin = (int) getResources().getDimension(R.dimen.octa_1_margin);


        RecyclerDecorations.SpacingDecoration decoration = new RecyclerDecorations.SpacingDecoration(additionalMargin, crewItemSpacing);
        recyclerView.addItemDecoration(decoration);
    }

    /**
     * getTabAt treats TAB_NEAREST as a tab position. Selecting a different tab also fires
     * onTabSelected. currentTabId changes only when crews exist, but selectable is turned on
     * either way.
     */
    private void resetToNearest() {
        progressBar.setVisibility(GONE);
        crews = CrewRepository.getInstance().getAvailableCrewsView();

        TabLayout.Tab nearestTab = tabLayout.getTabAt(OrderContentView.TAB_NEAREST);

        if (nearestTab != null) {
            nearestTab.select();

            if (crews != null && !crews.isEmpty()) {
                showCrews();
                currentTabId = OrderContentView.TAB_NEAREST;
            } else {
                showNoCrews();
            }
        }

        selectable = true;
        recyclerView.scrollToPosition(0);
    }

    private void showNoCrews() {
        noCrewsText.setText(R.string.available_crews_no_available_crews);
        recyclerView.setVisibility(GONE);
        ViewAnimationHelper.setGoneAnimated(noCrewsText, true, null);
    }

    /**
     * Filters before showing. Full opacity undoes the 0.5 dimming from showLoading. An empty
     * result clears the adapter and hides the list. notifyDataSetChanged runs in both cases.
     */
    private void showCrews() {
        List<Crew> crews = getFilteredCrews();

        if (crews != null && !crews.isEmpty()) {
            recyclerView.setAlpha(1);
            adapter.setDataSet(crews);

            noCrewsText.setVisibility(GONE);
            recyclerView.setVisibility(View.VISIBLE);
        } else {
            adapter.setDataSet(new ArrayList<>());
            recyclerView.setAlpha(0);
            recyclerView.setVisibility(GONE);

            showNoCrews();
        }

        adapter.notifyDataSetChanged();
    }

    /**
     * Returns the same list when there is no selected type or it is a CrewTypeSpecial. Otherwise
     * it builds a new list without nulls. With type id 3 and crews typed [3, 5, 3], two crews are
     * kept.
     */
    private List<Crew> getFilteredCrews() {
        if (crews == null) return crews;

        CrewType selectedCrewType = CrewTypeManager.getInstance().getSelectedCrewType();

        if (selectedCrewType == null || (selectedCrewType instanceof CrewTypeSpecial)) return crews;

        List<Crew> currentCrews = new ArrayList<>();
        final boolean isSingleCrewTypeOnly = isSingleCrewTypeOnly();

        for (Crew crew : crews) {
            if (crew == null) continue;

            if (isSingleCrewTypeOnly || crew.getCrewTypeId() == selectedCrewType.getId().intValue()) {
                currentCrews.add(crew);
            }
        }

        return currentCrews;
    }

    @Override
    protected void fillContainer() {
        resetToNearest();
    }

    /**
     * Reloads the remembered tab only while attached. currentTabId keeps its default until a tab
     * load sets it.
     */
    public void reloadCrews() {
        if (isViewAttached()) {
            loadCrewsForTab(String.valueOf(currentTabId));
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        if (adapter != null) {
            adapter.release();
        }

        super.onDetachedFromWindow();
    }

    /**
     * Returns true when the back press went to the listener, and false when there is no listener
     * or the view is detached.
     */
    public boolean handleBack() {
        if (listener == null || !isViewAttached()){
            return false;
        } else {
            listener.onBackRequested();
            return true;
        }
    }

    public void setListener(SelectCrewListener listener) {
        this.listener = listener;
    }

    public void setSelectable(boolean shouldSelect) {
        selectable = shouldSelect;
    }

    /**
     * Dims the list to half opacity and shows the spinner. loadCrewsForTab and resetToNearest hide
     * the spinner again.
     */
    public void showLoading() {
        if (isViewAttached()) {
            recyclerView.setAlpha(0.5f);
            progressBar.setVisibility(View.VISIBLE);
            ViewAnimationHelper.setGoneAnimated(noCrewsText, false, null);
        }
    }

    public interface SelectCrewListener {
        void onCrewSelected(Crew crew);
        void onScrollChanged(boolean canScrollUp, boolean canScrollDown);
        void onBackRequested();
    }

}
