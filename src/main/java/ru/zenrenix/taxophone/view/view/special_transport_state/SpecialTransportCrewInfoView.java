/*
 * Shows a horizontally paged list of crew orders under a status line and a tab indicator.
 * setOrders stores the list and sizes the pager. bindPager then wires the adapter, the indicator
 * and a page listener. Page selections go back to the caller as order ids through
 * OrderSelectionListener, and selectOrderPage moves the pager to the page for a given id. The
 * orders field is shared by these methods, and the page listener reads it each time a page is
 * selected. Status and indicator changes fade in while the view is on screen.
 */
package ru.zenrenix.taxophone.view.view.special_transport_state;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentActivity;
import androidx.transition.TransitionManager;
import androidx.transition.Fade;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import java.util.List;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.fragments.Refreshable;
import ru.zenrenix.taxophone.provider.special_transport_provider.models.SpecialTransportOrder;
import ru.zenrenix.taxophone.utils.animation_utils.ViewAnimUtils;
import ru.zenrenix.taxophone.view.adapters.CrewPagerAdapter;
import ru.zenrenix.taxophone.view.view.CustomViewPager;
import ru.zenrenix.taxophone.view.view.base.BaseViewContainerLayout;

public class SpecialTransportCrewInfoView extends BaseViewContainerLayout {

    private TabLayout indicator;
    private TextView statusView;

    private CustomViewPager pager;
    private CrewPagerAdapter adapter;
    /**
     * Kept so that bindPager can remove the previous listener before adding a new one; otherwise
     * each rebind would add another listener and report every selection several times.
     */
    private ViewPager.OnPageChangeListener pageChangeListener;

    private OrderSelectionListener listener;
    private List<SpecialTransportOrder> orders;

    public SpecialTransportCrewInfoView(Context context) {
        super(context);
        initView();
    }

    private void resetPager() {
        ViewAnimUtils.collapseHeight(pager);
    }

    private void initView() {
        LayoutInflater.from(getContext()).inflate(R.layout.layout_special_transport_crew_info_view,
                this, true);

        findViews();
    }

    private void animateLayoutChange() {
        if(isShown()) {
            ViewGroup rootView = findViewById(R.id.root_view);
            TransitionManager.beginDelayedTransition(rootView, new Fade());
        }
    }

    private void findViews() {
        statusView = findViewById(R.id.status);
        pager = findViewById(R.id.pager);
        indicator = findViewById(R.id.indicator);

        // The adapter needs a support fragment manager, so it is created only when the context is
        // an AppCompatActivity. Otherwise adapter stays null and bindPager does nothing.
        Context context = getContext();
        if(context instanceof AppCompatActivity) {
            FragmentActivity activity = (AppCompatActivity) context;
            adapter = new CrewPagerAdapter(activity.getSupportFragmentManager());
        }
    }

    private void setIndicatorVisible(boolean visible) {
        indicator.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
    }

    @Override
    public void fillContainer() {
        // Null fragment entries are skipped; each remaining page refreshes its own content.
        List<Refreshable> fragments = adapter.getFragments();
        for(Refreshable fragment: fragments) {
            if(fragment != null) {
                fragment.refresh();
            }
        }
    }

    public void selectOrderPage(long orderId) {
        // Ids of zero or less, and a missing or empty list, are ignored. The first order whose id
        // matches selects its page: with orders of ids 5 and 9, an id of 9 selects page 1. If
        // nothing matches, the pager stays where it is.
        if(orderId <= 0 || orders == null || orders.isEmpty()) return;

        int ordersSize = orders.size();
        for(int i = 0; i < ordersSize; i++) {
            SpecialTransportOrder order = orders.get(i);
            if(order == null) continue;

            if(order.getId() == orderId) {
                pager.setCurrentItem(i);
                break;
            }
        }
    }

    /**
     * True only when exactly one of the two lists is empty, with null counted as empty. For
     * example, 0 against 2 gives true, but 3 against 5 gives false because neither size is zero.
     */
    public boolean hasOrdersSizeChanged(List<SpecialTransportOrder> givenOrders) {
        int currentOrdersSize = orders != null ? orders.size() : 0;
        int givenOrdersSize = givenOrders != null ? givenOrders.size() : 0;
        
        return  currentOrdersSize != 0 && givenOrdersSize == 0 || 
                currentOrdersSize == 0 && givenOrdersSize != 0;
    }
    
    public void showIndicatorAnimated(boolean visible) {
        animateLayoutChange();
        // The visibility change is posted so that it runs after the fade transition has been
        // started.
        indicator.post(() -> setIndicatorVisible(visible));
    }

    /**
     * Does nothing until both an adapter and orders exist, so call it after setOrders. The adapter
     * is cleared and reloaded from the current list each time.
     */
    public void bindPager() {
        if(adapter != null && orders != null) {
            adapter.clear();
            adapter.setOrders(orders);

            indicator.setupWithViewPager(pager, true);

            if(pageChangeListener != null) {
                pager.removeOnPageChangeListener(pageChangeListener);
            }

            pager.setAdapter(adapter);
            pageChangeListener = new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

                }

                @Override
                public void onPageSelected(int position) {
                    if (listener != null) {
                        // The orders field is read when the page is selected, so a list later
                        // replaced by setOrders is the one used here. The size check skips
                        // positions that the current list no longer has.
                        if(position < orders.size()) {
                            listener.onOrderSelected(orders.get(position).getId());
                        }
                    }
                }

                @Override
                public void onPageScrollStateChanged(int state) {

                }
            };
            pager.addOnPageChangeListener(pageChangeListener);

            adapter.notifyDataSetChanged();
        }
    }

    public void setListener(OrderSelectionListener listener) {
        this.listener = listener;
    }

    /**
     * A non-empty list makes the pager wrap its content; a null or empty list collapses it. The
     * adapter is notified last, after the height change.
     */
    public void setOrders(List<SpecialTransportOrder> orders) {
        this.orders = orders;
        adapter.setOrders(orders);

        if(orders != null && !orders.isEmpty()) {
            ViewAnimUtils.setWrapContentHeight(pager);
            pager.requestLayout();
        } else {
            resetPager();
        }
        adapter.notifyDataSetChanged();
    }

    public void setStatusText(String statusText) {
        animateLayoutChange();
        statusView.setText(statusText);
    }

    public void setSingleLine(boolean isSingle) {
        if(isSingle) {
            statusView.setLines(1);
            statusView.setMaxLines(1);
            statusView.setSingleLine(true);
        } else {
            statusView.setSingleLine(false);
            statusView.setLines(2);
            statusView.setMaxLines(2);
        }
    }

    public interface OrderSelectionListener {
        void onOrderSelected(long orderId);
    }
}
