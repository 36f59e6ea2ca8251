/*
 * Shows a list of crews as swipeable pages and tracks which crew is selected. setItems loads the
 * list into the pager adapter and keeps the page index inside the new list. A page change made
 * while the view is visible updates the selection and notifies the SwipeListener. setSelectedItem
 * moves the pager to the page whose crew equals the given one. While swiping is turned off,
 * touches are intercepted before they reach the pager.
 */
package ru.zenrenix.taxophone.view.view.select_crew;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;

import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager.widget.ViewPager;

import io.reactivex.disposables.CompositeDisposable;

import java.util.List;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.crews_provider.models.Crew;
import ru.zenrenix.taxophone.view.adapters.CrewsPagerAdapter;
import ru.zenrenix.taxophone.view.view.ClickableViewPager;
import ru.zenrenix.taxophone.view.view.base.BaseViewContainerLayout;

public class SelectCrewSwipePagerView
        extends BaseViewContainerLayout implements ViewPager.OnPageChangeListener {
    private ClickableViewPager pager;
    private CrewsPagerAdapter adapter;
    private SwipeListener listener;

    private List<Crew> crews;
    private Crew selectedItem;
    /**
     * The page index of the selection. setItems clamps it to the list length, and the page
     * listener and setSelectedPosition update it.
     */
    private int selectedIndex;
    /**
     * Only stored and read back here; this class never applies it to its own size.
     */
    private int originalHeight;
    private boolean swipeEnabled = true;

    //region Listener

    public interface SwipeListener{
        void onSelectionChanged();
    }

    //endregion

    //region Constructor

    public SelectCrewSwipePagerView(Context context){
        super(context);
        initView();
    }

    public SelectCrewSwipePagerView(Context context, AttributeSet attr){
        super(context, attr);
        initView();
    }

    //endregion

    //region Private

    private void initView(){
        LayoutInflater.from(getContext()).inflate(R.layout.layout_select_crew_swipe_pager_view,
                this,
                true);

        findViews();
        setupAdapter();
    }

    private void setupAdapter(){
        // The context must be an AppCompatActivity, or the cast throws.
        adapter = new CrewsPagerAdapter(((AppCompatActivity) getContext()).getSupportFragmentManager(),
                new CompositeDisposable());

        pager.setAdapter(adapter);
        pager.addOnPageChangeListener(this);
    }

    private void findViews(){
        pager = findViewById(R.id.crews_pager);
        // The pages are added to the fragment manager under the pager's id, so two pagers on one
        // screen each need an id of their own.
        pager.setId(generateViewId());
    }

    private void setSelectedPosition(Crew selectedCrew) {
        // Searches for the first crew equal to the given one. When none matches, or the list is
        // empty or null, the pager and the index stay as they were. selectedItem is set by the
        // caller, not here.
        if (crews != null && !crews.isEmpty() && selectedCrew != null) {
            int count = crews.size();
            for (int i = 0; i < count; ++i) {
                Crew crew = crews.get(i);
                if (crew != null && crew.equals(selectedCrew)) {
                    pager.setCurrentItem(i);
                    selectedIndex = i;
                    return;
                }
            }
        }
    }

    //endregion

    //region Page listener

    @Override
    public void onPageScrollStateChanged(int i) {

    }

    @Override
    public void onPageSelected(int i) {
        // Page changes while the view is not visible, including those caused by setItems or
        // setSelectedPosition, leave the selection alone and notify no one.
        if(getVisibility() == VISIBLE) {
            // select crew with swipe
            if (crews != null && !crews.isEmpty())
                selectedItem = crews.get(i);
            if (listener != null)
                listener.onSelectionChanged();

            selectedIndex = i;
        }
    }

    @Override
    public void onPageScrolled(int i, float v, int i1) {

    }

    //endregion

    //region Touch

    /**
     * With swiping off, every touch stops here, so the pager neither turns pages nor reports taps.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return !swipeEnabled || super.onInterceptTouchEvent(ev);
    }

    //endregion

    //region Base

    @Override
    protected void fillContainer() {
    }

    //endregion

    //region Getter / Setter

    public int getOriginalHeight() {
        return originalHeight;
    }

    public Crew getSelectedItem() {
        return selectedItem;
    }

    public void refreshCrews() {
        adapter.releaseFragments();
    }

    public void setItems(List<Crew> crews){
        this.crews = crews;
        // A selection is chosen only while it is null. After that the old item is kept, even
        // across a new list, and the page is chosen by index.
        if(selectedItem == null && crews != null && !crews.isEmpty()){
            selectedItem = crews.get(0);
        }
        if(adapter != null) {
            adapter.clear();
            adapter.setCrews(this.crews);
            // The adapter is set on the pager again after being cleared, so the pager rebuilds its
            // pages from the new list.
            pager.setAdapter(adapter);
            adapter.notifyDataSetChanged();

            if(this.crews != null && !this.crews.isEmpty()) {
                // Keeps the old page index where it still fits. With a selection at index 4 and a
                // new list of 3 crews, min(4, 2) sets the page to 2. An empty or null list leaves
                // the index and the page unchanged.
                final int page = selectedIndex = Math.min(selectedIndex, this.crews.size() - 1);
                pager.setCurrentItem(page);
            }
        }
    }

    public void setListener(SwipeListener listener) {
        this.listener = listener;
    }

    public void setOnViewPagerClickListener(ClickableViewPager.OnViewPagerClickListener listener) {
        pager.setOnViewPagerClickListener(listener);
    }

    public void setOriginalHeight(int originalHeight) {
        this.originalHeight = originalHeight;
    }

    public void setSwipeEnabled(boolean swipeEnabled) {
        // Takes effect on the next touch, through onInterceptTouchEvent.
        this.swipeEnabled = swipeEnabled;
    }

    public void setSelectedItem(Crew selectedItem) {
        this.selectedItem = selectedItem;
        setSelectedPosition(selectedItem);
    }

    //endregion
}
