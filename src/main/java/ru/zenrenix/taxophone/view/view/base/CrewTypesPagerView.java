/*
 * Base pager for crew types. A subclass calls setupPager to inflate the pager layout, create the
 * adapter and register a page listener. Each page selection records the current page. The first
 * selection in a 500 ms window also vibrates briefly and logs an analytics event, and then a timer
 * on the io scheduler reopens the window. Tabs from an attached TabLayout can be spaced and
 * disabled through adjustTabMargins. The listener and the selected crew type are stored for
 * subclasses; no method here calls the listener.
 */
package ru.zenrenix.taxophone.view.view.base;

import android.content.Context;
import android.os.Bundle;
import android.os.Vibrator;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import io.reactivex.Completable;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.util.concurrent.TimeUnit;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.core.analytics.Analytics;
import ru.zenrenix.taxophone.logging.AppLogger;
import ru.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import ru.zenrenix.taxophone.view.adapters.CrewTypesPagerAdapter;
import ru.zenrenix.taxophone.view.view.mapmodel.OrderScreenState;

/**
 * Crew type pager.
 */
public abstract class CrewTypesPagerView extends BaseViewContainerLayout {

    protected CrewType selectedCrewType;

    public interface CrewPagerListener {
        void onItemSelected(OrderScreenState step);

        void onSwipeCompleted();
    }

    protected ViewPager pager;
    /**
     * Volatile because the timer resets it on an io thread while page selections read it on the
     * main thread.
     */
    private volatile boolean swipeAllowed = true;
    protected CrewTypesPagerAdapter pagerAdapter;
    protected CrewPagerListener listener;
    private Vibrator vibrator;
    protected int currentPage;
    /**
     * Handle of the pending reset timer, replaced each time a new window starts.
     */
    protected Disposable swipeDisposable;
    protected TabLayout tabLayout;

    public CrewTypesPagerView(Context context) {
        super(context);
    }

    public CrewTypesPagerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Declared with throws Exception so it can serve as an RxJava Action in subscribe.
     */
    private void allowSwipe() throws Exception {
        swipeAllowed = true;
    }

    private void onPageSwiped() {
        if (swipeAllowed) {
            swipeAllowed = false;
            if (isAttachedToWindow()) {
                vibrateOnSwipe();
            }

            Analytics.getInstance().logEvent("on_crew_group_swipe", new Bundle());

            scheduleSwipeReset();
        }
    }

    private void scheduleSwipeReset() {
        swipeDisposable = Completable.timer(500, TimeUnit.MILLISECONDS)
                .subscribeOn(Schedulers.io())
                .observeOn(Schedulers.io())
                .subscribe(this::allowSwipe, AppLogger.getInstance()::logCaughtError);
    }

    private void vibrateOnSwipe() {
        if (vibrator != null && vibrator.hasVibrator()) {
            // Vibrates for 75 milliseconds.
            vibrator.vibrate(75);
        }
    }

    /**
     * Инициализация пейджера
     */
    protected void setupPager() {
        LayoutInflater inflater = LayoutInflater.from(getContext());
        View inflate = inflater.inflate(R.layout.layout_crew_group_detail_info_pager_view, this, true);
        pager = inflate.findViewById(R.id.crew_types_pager);
        vibrator = (Vibrator) getContext().getSystemService(Context.VIBRATOR_SERVICE);

        // The adapter must exist before setupPageListener runs, because that method hands it to
        // the pager.
        setupAdapter();
        setupPageListener();

        // Lets pages draw into the pager's padding instead of being clipped there.
        pager.setClipToPadding(false);

        // getDimension returns pixels as a float, and the cast drops the fraction.
        final int pageMargin = (int) getContext().getResources().getDimension(R.dimen.crew_groups_page_margin);
        pager.setPageMargin(pageMargin);
    }

    protected void setupAdapter() {
        // The adapter is created only from an AppCompatActivity context. Otherwise pagerAdapter is
        // left unchanged, which is null on first setup.
        if (getContext() instanceof androidx.appcompat.app.AppCompatActivity) {
            androidx.fragment.app.FragmentActivity activity = (androidx.appcompat.app.AppCompatActivity) getContext();
            pagerAdapter = new CrewTypesPagerAdapter(activity.getSupportFragmentManager());
        }
    }

    protected void setupPageListener() {
        ViewPager.OnPageChangeListener pageListener = new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i1) {
            }

            @Override
            public void onPageSelected(int i) {
                currentPage = i;
                onPageSwiped();
            }

            @Override
            public void onPageScrollStateChanged(int i) {
            }
        };

        pager.addOnPageChangeListener(pageListener);
        pager.setAdapter(pagerAdapter);
    }

    protected void adjustTabMargins() {
        if(tabLayout != null) {
            ViewGroup tabStrip = (ViewGroup) tabLayout.getChildAt(0);
            // Every tab except the last gets a 12-pixel end margin, so gaps sit only between tabs.
            // Each of those tabs is also disabled so it ignores taps. The first child of the
            // TabLayout is taken as its tab strip, so the tabs must already exist.
            for (int i = 0; i < tabStrip.getChildCount() - 1; i++) {
                View tabView = tabStrip.getChildAt(i);
                LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) tabView.getLayoutParams();
                layoutParams.setMarginEnd(12);
                tabView.setLayoutParams(layoutParams);
                tabView.setEnabled(false);
            }
            tabLayout.requestLayout();
        }
    }

    public void setIndicator(TabLayout tabLayout) {
        this.tabLayout = tabLayout;
    }

    public void setListener(CrewPagerListener listener) {
        this.listener = listener;
    }

    public void setSelectedCrewType(CrewType crewType) {
        this.selectedCrewType = crewType;
    }
}
