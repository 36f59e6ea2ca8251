/*
 * Shows the crew lists as tabs over a ViewPager. How many pages there are and what the tabs are
 * called depend on two CrewRepository flags, read when the view is built. Page and tab events,
 * plus the callbacks this view receives as CrewPagerCallback, are forwarded to one PagerListener
 * when one is set. The host switches a display state, and when that state goes from VISIBLE to
 * HIDDEN the separate ViewCloseListener is told. fillContainer asks the adapter to refresh its
 * tabs.
 */
package ru.zenrenix.taxophone.view.view.select_crew;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.drawable.RippleDrawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Keep;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.crews.cache.CrewRepository;
import ru.zenrenix.taxophone.fragments.CrewPagerContract;
import ru.zenrenix.taxophone.view.adapters.CrewTabsAdapter;
import ru.zenrenix.taxophone.view.view.OrderAccelerationsView;
import ru.zenrenix.taxophone.view.view.base.BaseViewContainerLayout;
import ru.zenrenix.taxophone.view.view.mapmodel.OrderStatus;

public class SelectCrewPagerView
        extends BaseViewContainerLayout implements CrewPagerContract.CrewPagerCallback, ViewPager.OnPageChangeListener {
    private TabLayout tabLayout;
    private ViewPager viewPager;
    private PagerListener listener;
    private ViewCloseListener viewCloseListener;
    /**
     * Created in setupPager during construction. onPageSelected, getItemHeight and
     * refreshItemLayout therefore use it without a null check.
     */
    private CrewTabsAdapter tabsAdapter;
    // Stored for the host, which shows and hides this view as a panel
    private OrderAccelerationsView.DisplayState displayState = OrderAccelerationsView.DisplayState.HIDDEN;
    // The cancelled status the panel was opened for; null when it was not opened for a cancel
    private OrderStatus cancelState;

    //region Listener

    public interface PagerListener{
        void onTabSelected(Integer index);
        void onScrollChanged(boolean isScrollEnabled, boolean isAtStart);
        void setSwipeEnabled(boolean enabled);
        void onRefreshRequested();
    }

    public interface ViewCloseListener{
        void onPanelClosed();
    }

    //endregion

    //region Constructors

    public SelectCrewPagerView(Context context){
        super(context);
        initView();
    }

    public SelectCrewPagerView(Context context, AttributeSet attr){
        super(context, attr);
        initView();
    }

    //endregion

    //region Private

    private void disableTouchLongClick(){
        // Runs after setupPager, because the tab views exist only once setupWithViewPager has
        // built them.
        ArrayList<View> views = tabLayout.getTouchables();

        for (View view : views) {
            // Returning true consumes the long press, so no default long-click action runs on any
            // touchable view in the tab bar.
            view.setOnLongClickListener(view1 -> true);
        }
    }

    private String[] createTabTitles(int pagesCount){
        // The array has pagesCount slots and is indexed by the tab constants. Each constant
        // written to must be below pagesCount, or the write throws.
        String[] result = new String[pagesCount];

        result[OrderContentView.TAB_NEAREST] =
                getContext().getString(R.string.select_crew_view_tab_nearest);

        if(CrewRepository.getInstance().isSyncEnabled()) {
            result[OrderContentView.TAB_MOST_RATED] =
                    getContext().getString(R.string.select_crew_view_tab_most_rated);
        }

        if(CrewRepository.getInstance().isCrewListEnabled()){
            // With sync on, favorites get a slot of their own. For example, with both flags on
            // there are 3 pages, and the titles go to the nearest, most-rated and favourite slots.
            if(CrewRepository.getInstance().isSyncEnabled()) {
                result[OrderContentView.TAB_FAVOURITE] =
                        getContext().getString(R.string.select_crew_view_tab_favorite);
            }
            else{
                // With sync off and the crew list on, there are 2 pages, so the favorite title
                // takes the most-rated slot and the tab bar shows nearest and favorite.
                result[OrderContentView.TAB_MOST_RATED] =
                        getContext().getString(R.string.select_crew_view_tab_favorite);
            }
        }

        return result;
    }

    private int getTotalPagerPagesCount(){
        // The nearest page is always present; each flag that is on adds one page, so the count is
        // 1, 2 or 3.
        int result = 1;
        if(CrewRepository.getInstance().isSyncEnabled()){
            result += 1;
        }
        if(CrewRepository.getInstance().isCrewListEnabled()){
            result += 1;
        }
        return result;
    }

    private void initView(){
        LayoutInflater.from(getContext()).inflate(R.layout.layout_select_crew_pager_view,
                this,
                true);

        findViews();
        setupPager();
        disableTouchLongClick();
        // Needs the tabs built by setupPager, because it walks the children of the tab strip.
        tintTabRipples();
    }

    private void setupPager(){
        int pagesCount = getTotalPagerPagesCount();
        String[] titles = createTabTitles(pagesCount);

        // The context must be an AppCompatActivity, or the cast throws. The adapter's pages are
        // held by that activity's fragment manager.
        tabsAdapter = new CrewTabsAdapter(((AppCompatActivity) getContext()).getSupportFragmentManager(), titles, this, pagesCount);
        viewPager.setAdapter(tabsAdapter);
        // Builds one tab for each adapter page, taking the titles from the adapter. That is why
        // the later tweaks to the tabs have to wait for this call.
        tabLayout.setupWithViewPager(viewPager);
        viewPager.addOnPageChangeListener(this);
    }

    private void findViews(){
        tabLayout = findViewById(R.id.tabs);
        viewPager = findViewById(R.id.pager);
    }

    private void tintTabRipples(){
        int tabsCount = tabLayout.getTabCount();

        int color = ContextCompat.getColor(getContext(), R.color.st_transport_indicator_dots_color);

        for(int i = 0; i < tabsCount; i++){
            // The first child of the TabLayout is the strip that holds the tab views, so tab i is
            // that strip's i-th child.
            View childView = tabLayout.getChildAt(0);

            if(childView instanceof ViewGroup){
                View child = ((ViewGroup) childView).getChildAt(i);

                // Only backgrounds that are RippleDrawables are recolored; any other tab is left
                // as it is.
                if(child != null && child.getBackground() instanceof RippleDrawable){
                    RippleDrawable rippleDrawable = (RippleDrawable) child.getBackground();
                    rippleDrawable.setColor(ColorStateList.valueOf(color));
                }
            }
        }
    }

    private void refreshTabs(){
        if(tabsAdapter != null){
            tabsAdapter.refreshTabs();
        }
    }

    //endregion

    //region Crew pager callback

    @Override
    public void onSwipeDisabled() {
        if(listener != null) {
            // Swipe on and off reach the listener through the same method, with false here and
            // true in onSwipeEnabled.
            listener.setSwipeEnabled(false);
        }
    }

    @Override
    public void onRefreshRequested() {
        if(listener != null){
            listener.onRefreshRequested();
        }
    }

    //endregion

    //region Base

    @Override
    protected void fillContainer() {
        refreshTabs();
    }

    //endregion

    //region Pager listener

    @Override
    public void onPageScrollStateChanged(int i) {

    }

    @Override
    public void onPageSelected(int i) {
        // The index reported to the listener comes from the fragment type, not the page position.
        // With fewer pages, a favorite page is still reported as TAB_FAVOURITE. A null type, or no
        // listener, reports nothing.
        FragmentType position = tabsAdapter.getFragmentType(i);

        if (position != null && listener != null) {
            switch (position) {
                case NEAREST:
                    listener.onTabSelected(OrderContentView.TAB_NEAREST);
                    break;
                case FEATURED:
                    listener.onTabSelected(OrderContentView.TAB_MOST_RATED);
                    break;
                case FAVORITE:
                    listener.onTabSelected(OrderContentView.TAB_FAVOURITE);
                    break;
            }
        }
    }

    @Override
    public void onPageScrolled(int i, float v, int i1) {
    }

    //endregion

    //region Enums

    @Keep
    public enum FragmentType {
        NEAREST,
        FEATURED,
        FAVORITE
    }

    //endregion

    //region Getter / Setter

    public int getItemHeight(){
        return tabsAdapter.getItemHeight();
    }

    public void refreshItemLayout(){
        tabsAdapter.refreshItemLayout();
    }

    public void setListener(PagerListener listener) {
        this.listener = listener;
    }

    public void setViewCloseListener(ViewCloseListener viewCloseListener) {
        this.viewCloseListener = viewCloseListener;
    }

    public OrderAccelerationsView.DisplayState getDisplayState() {
        return displayState;
    }

    /**
     * The close listener is told only when a VISIBLE panel becomes HIDDEN.
     */
    public void setDisplayState(OrderAccelerationsView.DisplayState displayState) {
        // The starting state is HIDDEN, so setting HIDDEN first, or again, does not fire. Only a
        // change from VISIBLE to HIDDEN does; for example, VISIBLE then HIDDEN calls onPanelClosed
        // once.
        boolean closed = this.displayState == OrderAccelerationsView.DisplayState.VISIBLE
                && displayState == OrderAccelerationsView.DisplayState.HIDDEN;
        this.displayState = displayState;

        if (closed && viewCloseListener != null) {
            viewCloseListener.onPanelClosed();
        }
    }

    public OrderStatus getCancelState() {
        return cancelState;
    }

    public void setCancelState(OrderStatus cancelState) {
        this.cancelState = cancelState;
    }

    //endregion

    @Override
    public void onPanelStateChanged(boolean isScrollEnabled, boolean isAtStart) {
        if (listener != null) {
            listener.onScrollChanged(isScrollEnabled, isAtStart);
        }
    }

    @Override
    public void onSwipeEnabled() {
        if (listener != null) {
            listener.setSwipeEnabled(true);
        }
    }
}
