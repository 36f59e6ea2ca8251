/*
 * Pages crew rating fragments, one per crew in the list given to setCrews. Each created fragment
 * is kept by crew id so that all of them can be released later. Every fragment gets the same
 * CompositeDisposable that was passed into the constructor.
 */
package ru.zenrenix.taxophone.view.adapters;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import io.reactivex.disposables.CompositeDisposable;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;

import ru.zenrenix.taxophone.fragments.crews.CrewRateFragment;
import ru.zenrenix.taxophone.provider.crews_provider.models.Crew;

public class CrewsPagerAdapter extends FragmentStatePagerAdapter {

    private List<Crew> crews;
    private final CompositeDisposable disposables;
    private final HashMap<Integer, CrewRateFragment> fragmentsByCrewId = new HashMap<>();

    public CrewsPagerAdapter(FragmentManager fm, CompositeDisposable disposables) {
        // Only the visible page's fragment is resumed; the other pages stay at a lower lifecycle
        // state.
        super(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        this.disposables = disposables;
    }

    @Override
    public int getCount() {
        // Reports 0 pages until setCrews supplies a list.
        return (crews != null ? crews.size() : 0);
    }

    @Override
    public Fragment getItem(int position) {
        // Needs a non-null list set through setCrews and a position below its size.
        Crew crew = crews.get(position);
        CrewRateFragment crewRateFragment = CrewRateFragment.newInstance(crew, disposables);
        // A later page for the same crew id replaces the earlier entry, so only the newest
        // fragment per id gets released.
        fragmentsByCrewId.put(crew.getId(), crewRateFragment);
        return crewRateFragment;
    }

    /**
     * Releases first and then empties the map, so released fragments are also dropped from
     * tracking.
     */
    public void clear() {
        releaseFragments();
        fragmentsByCrewId.clear();
    }

    /**
     * Calls release on every tracked fragment but keeps them in the map, so a second call releases
     * each fragment again.
     */
    public void releaseFragments() {
        if (!fragmentsByCrewId.isEmpty()) {
            Collection<CrewRateFragment> fragments = fragmentsByCrewId.values();
            if (!fragments.isEmpty()) {
                for (CrewRateFragment crewRateFragment : fragments) {
                    if (crewRateFragment != null) {
                        crewRateFragment.release();
                    }
                }
            }
        }
    }

    /**
     * Only swaps the list reference; getCount and getItem read the new list from then on.
     */
    public void setCrews(List<Crew> crews) {
        this.crews = crews;
    }
}
