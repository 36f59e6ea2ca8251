package ru.zenrenix.taxophone.fragments.crews;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import io.reactivex.disposables.CompositeDisposable;

import ru.zenrenix.taxophone.fragments.base.BaseFragment;
import ru.zenrenix.taxophone.provider.crews_provider.models.Crew;
import ru.zenrenix.taxophone.view.view.select_crew.CrewInfoView;

/**
 * One page of the offered crews pager: the crew's car, driver, photo and rating. The image loads
 * go into the pager's disposable set, which the pager clears.
 */
public class CrewRateFragment extends BaseFragment {

    private Crew crew;
    private CompositeDisposable disposables;
    private CrewInfoView crewInfoView;

    /**
     * The crew is held in the fragment, not in its arguments: a page re-created by the system
     * shows nothing until the pager creates it again.
     */
    public static CrewRateFragment newInstance(Crew crew, CompositeDisposable disposables) {
        CrewRateFragment fragment = new CrewRateFragment();
        fragment.crew = crew;
        fragment.disposables = disposables;
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        crewInfoView = new CrewInfoView(inflater.getContext());
        crewInfoView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        if (disposables != null) {
            crewInfoView.initImageLoader(disposables);
        }
        return crewInfoView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        if (crew != null) {
            crewInfoView.setAvailableCrew(crew);
        }
    }

    /**
     * Drops the crew and the disposable set; the loads already started are ended by whoever owns
     * the set.
     */
    public void release() {
        crew = null;
        disposables = null;
        if (crewInfoView != null) {
            crewInfoView.setSubscribeLoadEnd(false);
        }
    }
}
