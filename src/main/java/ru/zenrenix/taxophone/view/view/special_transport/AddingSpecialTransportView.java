package ru.zenrenix.taxophone.view.view.special_transport;

import android.content.Context;
import android.util.AttributeSet;

import androidx.viewpager.widget.ViewPager;

import java.util.List;

import ru.zenrenix.taxophone.core.crewtypes.CrewTypeManager;
import ru.zenrenix.taxophone.core.settings.AppSettings;
import ru.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import ru.zenrenix.taxophone.view.view.base.CrewTypesPagerView;
import ru.zenrenix.taxophone.view.view.mapmodel.OrderScreenState;

/**
 * Adding special transport to the order: a pager of the special transport crew types, with the
 * host's tab dots. The page shown is the crew type chosen; each swipe that comes to rest is
 * reported to the listener.
 */
public class AddingSpecialTransportView extends CrewTypesPagerView {

    public AddingSpecialTransportView(Context context) {
        super(context);
        initView();
    }

    public AddingSpecialTransportView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    private void initView() {
        setupPager();
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                if (pagerAdapter != null) {
                    selectedCrewType = pagerAdapter.getCrewType(position);
                    CrewTypeManager.getInstance().setSelectedCrewType(selectedCrewType);
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                if (state == ViewPager.SCROLL_STATE_IDLE && listener != null) {
                    listener.onSwipeCompleted();
                }
            }
        });
    }

    /**
     * Loads the special transport crew types into the pager and turns to the chosen one, or to
     * the first.
     */
    @Override
    public void fillContainer() {
        if (pagerAdapter == null) {
            return;
        }

        List<CrewType> crewTypes = CrewTypeManager.getInstance().getSpecialTransportCrewTypes(true);
        pagerAdapter.setCrewTypes(crewTypes);
        pagerAdapter.notifyDataSetChanged();

        if (tabLayout != null) {
            tabLayout.setupWithViewPager(pager, true);
        }

        CrewType selected = CrewTypeManager.getInstance().getSelectedCrewType();
        int index = selected != null ? crewTypes.indexOf(selected) : -1;
        currentPage = Math.max(index, 0);
        pager.setCurrentItem(currentPage, false);
        selectedCrewType = pagerAdapter.getCrewType(currentPage);
    }

    /**
     * Shown, the view chooses the crew type of the page it shows, and keeps the screens in
     * transport mode until back leaves the adding.
     */
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        AppSettings.getInstance().setAddingTransport(true);
        if (selectedCrewType != null && !selectedCrewType.equals(CrewTypeManager.getInstance().getSelectedCrewType())) {
            CrewTypeManager.getInstance().setSelectedCrewType(selectedCrewType);
        }
    }

    /**
     * The crew types offered may have changed: the pages are loaded again.
     */
    public void refreshExtras() {
        fillContainer();
    }

    /**
     * Back leaves the adding while the pager is shown; true when it was taken.
     */
    public boolean handleBack() {
        if (listener != null && isViewAttached()) {
            AppSettings.getInstance().setAddingTransport(false);
            listener.onItemSelected(OrderScreenState.NOTHING_SELECTED);
            return true;
        }
        return false;
    }
}
