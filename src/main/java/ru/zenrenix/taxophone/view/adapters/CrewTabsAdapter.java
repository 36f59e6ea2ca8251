/*
 * A pager of crew tabs: one CrewTabFragment per position, each kept in a shared list so that
 * refreshTabs and refreshItemLayout can reach every page made so far. Each tab reads the available
 * crews from CrewRepository, filters and sorts them by its kind, shows an empty label when none
 * remain, and on a tap hands the chosen crew to OrderManager. Its list's scroll events go to the
 * pager callback, so the surrounding panel can stop its swipe while a list moves and learn whether
 * the list can scroll and is at its top. A tab refreshes once when its view is made and again on
 * each pull-to-refresh.
 */
package ru.zenrenix.taxophone.view.adapters;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.TaxophoneApplication;
import ru.zenrenix.taxophone.crews.cache.CrewRepository;
import ru.zenrenix.taxophone.fragments.CrewPagerContract;
import ru.zenrenix.taxophone.fragments.base.BaseFragment;
import ru.zenrenix.taxophone.order_flow.OrderManager;
import ru.zenrenix.taxophone.provider.crews_provider.models.Crew;
import ru.zenrenix.taxophone.view.view.select_crew.SelectCrewPagerView;

/**
 * The tabs of the crew list: the nearest crews, the best rated ones (when the crews are synced)
 * and the favourite ones (when the crew list is on). Each tab is a list of the available crews;
 * a tap chooses the crew for the order.
 */
public class CrewTabsAdapter extends FragmentPagerAdapter {

    /**
     * May be shorter than pagesCount; getPageTitle gives null for the positions past its end.
     */
    private final String[] titles;
    private final CrewPagerContract.CrewPagerCallback callback;
    /**
     * Given by the caller and not taken from titles; getFragmentType maps only positions 0 to 2.
     */
    private final int pagesCount;
    /**
     * getItem adds every fragment it makes to this list, and nothing removes them.
     */
    private final List<CrewTabFragment> pages = new ArrayList<>();

    public CrewTabsAdapter(FragmentManager fm, String[] titles, CrewPagerContract.CrewPagerCallback callback, int pagesCount) {
        // Only the tab on screen is moved to the resumed state; the others stay started.
        super(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        this.titles = titles;
        this.callback = callback;
        this.pagesCount = pagesCount;
    }

    @Override
    public int getCount() {
        return pagesCount;
    }

    @Nullable
    @Override
    public CharSequence getPageTitle(int position) {
        return position < titles.length ? titles[position] : null;
    }

    @NonNull
    @Override
    public Fragment getItem(int position) {
        // FragmentPagerAdapter calls getItem only when the manager holds no fragment for the
        // position. The type is fixed when the fragment is made, so a later change of the sync
        // setting does not change an existing tab.
        CrewTabFragment page = CrewTabFragment.newInstance(getFragmentType(position), callback);
        pages.add(page);
        return page;
    }

    /**
     * The nearest tab is always first. The second is the best rated one when the crews are synced,
     * else the favourite one, which is then the last.
     */
    public SelectCrewPagerView.FragmentType getFragmentType(int position) {
        if (position == 0) {
            return SelectCrewPagerView.FragmentType.NEAREST;
        } else if (position == 1) {
            // With sync on, the tabs run nearest, featured, favourite; with sync off, position 1
            // is already the favourite tab.
            return CrewRepository.getInstance().isSyncEnabled()
                    ? SelectCrewPagerView.FragmentType.FEATURED
                    : SelectCrewPagerView.FragmentType.FAVORITE;
        } else if (position == 2) {
            return SelectCrewPagerView.FragmentType.FAVORITE;
        }
        // Any position above 2 has no kind.
        return null;
    }

    /**
     * Every tab shows the available crews again.
     */
    public void refreshTabs() {
        for (CrewTabFragment page : pages) {
            page.refresh();
        }
    }

    /**
     * The height of one crew row, in pixels.
     */
    public int getItemHeight() {
        // getDimension gives pixels for the current density as a float, and the cast drops the
        // fraction, so 56.7 becomes 56.
        return (int) TaxophoneApplication.instance().getResources().getDimension(R.dimen.crew_list_item_height);
    }

    /**
     * The rows of every tab are laid out again, as after a change of their size.
     */
    public void refreshItemLayout() {
        for (CrewTabFragment page : pages) {
            page.relayout();
        }
    }

    /**
     * One tab of crews.
     */
    public static class CrewTabFragment extends BaseFragment {

        /**
         * Set by newInstance. It decides the filter and the order in selectCrews.
         */
        private SelectCrewPagerView.FragmentType type;
        /**
         * Every use checks this for null first.
         */
        private CrewPagerContract.CrewPagerCallback callback;

        private SwipeRefreshLayout refreshLayout;
        private RecyclerView recyclerView;
        private TextView emptyView;
        /**
         * Made in onViewCreated. Until then refresh returns early, because it treats null as "no
         * view yet".
         */
        private CrewListAdapter2 adapter;

        public static CrewTabFragment newInstance(SelectCrewPagerView.FragmentType type,
                                                  CrewPagerContract.CrewPagerCallback callback) {
            CrewTabFragment fragment = new CrewTabFragment();
            fragment.type = type;
            fragment.callback = callback;
            return fragment;
        }

        @Override
        public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View view = inflater.inflate(R.layout.fragment_crew_tab, container, false);
            refreshLayout = view.findViewById(R.id.crew_tab_refresh);
            recyclerView = view.findViewById(R.id.crew_tab_list);
            emptyView = view.findViewById(R.id.crew_tab_empty);
            return view;
        }

        @Override
        public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
            super.onViewCreated(view, savedInstanceState);

            adapter = new CrewListAdapter2(view.getContext());
            // The listener receives a position in the adapter's data set, which onCrewClick
            // resolves.
            adapter.setOnItemClickListener(this::onCrewClick);
            recyclerView.setLayoutManager(new LinearLayoutManager(view.getContext()));
            recyclerView.setAdapter(adapter);
            recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(@NonNull RecyclerView list, int newState) {
                    if (callback == null) {
                        return;
                    }
                    // The panel holding the pager must not move while the list is dragged.
                    if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                        callback.onSwipeEnabled();
                    } else {
                        callback.onSwipeDisabled();
                    }
                }

                @Override
                public void onScrolled(@NonNull RecyclerView list, int dx, int dy) {
                    if (callback != null) {
                        // First argument: the list can scroll in either direction, so its rows are
                        // taller than the list. Second: it cannot scroll up, so it is at its top.
                        // Three short rows that fit give false and true.
                        callback.onPanelStateChanged(list.canScrollVertically(1) || list.canScrollVertically(-1),
                                !list.canScrollVertically(-1));
                    }
                }
            });

            // The callback is told first, so its owner can start its own reload. The tab then
            // rereads the repository at once, and refresh also hides the spinner.
            refreshLayout.setOnRefreshListener(() -> {
                if (callback != null) {
                    callback.onRefreshRequested();
                }
                refresh();
            });

            // First fill, once the adapter exists.
            refresh();
        }

        @Override
        public void onDestroyView() {
            if (adapter != null) {
                // The adapter is released before the view is torn down.
                adapter.release();
            }
            super.onDestroyView();
        }

        void refresh() {
            if (adapter == null) {
                return;
            }
            // The refresh is synchronous, so the pull spinner is hidden straight away.
            refreshLayout.setRefreshing(false);

            List<Crew> crews = selectCrews(CrewRepository.getInstance().getAvailableCrews());
            adapter.setDataSet(crews);
            // Every row is redrawn, because setDataSet replaces the list as a whole.
            adapter.notifyDataSetChanged();
            // The empty label stands in for an empty list, including one in which the favourite
            // tab found no favourites.
            emptyView.setVisibility(crews.isEmpty() ? View.VISIBLE : View.GONE);
        }

        void relayout() {
            if (recyclerView != null) {
                // The layout is requested and every row rebound, so the rows take their new
                // height.
                recyclerView.requestLayout();
                adapter.notifyDataSetChanged();
            }
        }

        /**
         * Nearest first on the nearest tab, best rated first on the featured tab, and only the
         * favourite crews on the favourite tab.
         */
        private List<Crew> selectCrews(List<Crew> available) {
            // A new list is built, so the sorting never reorders the repository's own list.
            List<Crew> crews = new ArrayList<>();
            if (available != null) {
                for (Crew crew : available) {
                    // Null crews are skipped. On the favourite tab, a crew without isFavorite is
                    // skipped too.
                    if (crew != null && (type != SelectCrewPagerView.FragmentType.FAVORITE || crew.isFavorite())) {
                        crews.add(crew);
                    }
                }
            }
            if (type == SelectCrewPagerView.FragmentType.FEATURED) {
                // b is compared to a, so the highest rating comes first: 4.2, 4.9, 4.7 becomes
                // 4.9, 4.7, 4.2. Collections.sort is stable, so equal ratings keep the
                // repository's order.
                Collections.sort(crews, (a, b) -> Double.compare(b.getRating(), a.getRating()));
            } else if (type == SelectCrewPagerView.FragmentType.NEAREST) {
                // The shortest arrival time comes first.
                Collections.sort(crews, (a, b) -> Integer.compare(a.getArrivalTime(), b.getArrivalTime()));
            }
            return crews;
        }

        private void onCrewClick(int position) {
            List<Crew> crews = adapter.getDataSet();
            // A position outside the current list, such as -1, sets no crew.
            if (position >= 0 && position < crews.size()) {
                OrderManager.getInstance().setOrderCrew(crews.get(position));
            }
        }
    }
}
