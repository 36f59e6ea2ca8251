/*
 * Pages a special transport bundle's orders, one OrderPageFragment each. getItem creates a page
 * and records it in a list, destroyItem removes it, and getFragments exposes the live pages so the
 * owner can refresh them without rebuilding. getItemPosition returns POSITION_NONE, so a notify
 * after setOrders or clear recreates every page. A page carries only its order id in its
 * arguments, and when it comes back without its order object it looks the order up again among
 * AppSettings' orders.
 */
package ru.zenrenix.taxophone.view.adapters;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.core.settings.AppSettings;
import ru.zenrenix.taxophone.fragments.Refreshable;
import ru.zenrenix.taxophone.fragments.base.BaseFragment;
import ru.zenrenix.taxophone.provider.crews_provider.models.Crew;
import ru.zenrenix.taxophone.provider.special_transport_provider.models.OrderBundle;
import ru.zenrenix.taxophone.provider.special_transport_provider.models.SpecialTransportOrder;
import ru.zenrenix.taxophone.utils.OrderDateUtils;

/**
 * One page for each order of a special transport bundle: the vehicle and driver doing it, its
 * start and duration, and its state.
 */
public class CrewPagerAdapter extends FragmentStatePagerAdapter {

    /**
     * Starts empty, so the pager has no pages until setOrders.
     */
    private List<SpecialTransportOrder> orders = new ArrayList<>();
    /**
     * The pages currently alive: added when getItem creates one and removed when destroyItem drops
     * it.
     */
    private final List<Refreshable> fragments = new ArrayList<>();

    public CrewPagerAdapter(FragmentManager fm) {
        // Only the page in view is resumed; the others are kept no further than started.
        super(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
    }

    /**
     * The pages created so far, so that they can be redrawn in place.
     */
    public List<Refreshable> getFragments() {
        return fragments;
    }

    /**
     * Forgets the orders and the pages; the caller notifies.
     */
    public void clear() {
        // A new list is made instead of clearing the old one, so a list given earlier to setOrders
        // is left as it was.
        orders = new ArrayList<>();
        fragments.clear();
    }

    /**
     * Does not notify; the caller refreshes the pager.
     */
    public void setOrders(List<SpecialTransportOrder> orders) {
        this.orders = orders != null ? orders : new ArrayList<>();
    }

    @Override
    public int getCount() {
        return orders.size();
    }

    @NonNull
    @Override
    public Fragment getItem(int position) {
        OrderPageFragment fragment = OrderPageFragment.newInstance(orders.get(position));
        // Only pages made through getItem are recorded here.
        fragments.add(fragment);
        return fragment;
    }

    /**
     * Every page is made again on a change, since the orders may have been replaced.
     */
    @Override
    public int getItemPosition(@NonNull Object object) {
        return POSITION_NONE;
    }

    @Override
    public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        // The page is removed from the refresh list before the base class destroys it, so a
        // refresh does not reach a destroyed page.
        fragments.remove(object);
        super.destroyItem(container, position, object);
    }

    /**
     * The page of one order. The order is held by the page; a refresh takes the bundle's current
     * copy of it when AppSettings has one.
     */
    public static class OrderPageFragment extends BaseFragment implements Refreshable {

        /**
         * Key under which the order's id is stored in the page's arguments.
         */
        private static final String ARG_ORDER_ID = "order_id";

        /**
         * Not kept in the arguments. When the page is recreated without it, restoreOrder finds the
         * order again by id.
         */
        private SpecialTransportOrder order;

        private TextView crewView;
        private TextView driverView;
        private TextView timeView;
        private TextView statusView;

        public static OrderPageFragment newInstance(SpecialTransportOrder order) {
            OrderPageFragment fragment = new OrderPageFragment();
            fragment.order = order;
            // A null order gets no arguments. restoreOrder then has no id to look up, and bind
            // draws nothing.
            if (order != null) {
                Bundle args = new Bundle();
                args.putLong(ARG_ORDER_ID, order.getId());
                fragment.setArguments(args);
            }
            return fragment;
        }

        @Override
        public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View view = inflater.inflate(R.layout.fragment_special_transport_order, container, false);
            crewView = view.findViewById(R.id.order_crew);
            driverView = view.findViewById(R.id.order_driver);
            timeView = view.findViewById(R.id.order_time);
            statusView = view.findViewById(R.id.order_status);
            return view;
        }

        @Override
        public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
            super.onViewCreated(view, savedInstanceState);
            // The order is restored before bind, so a recreated page can fill its views.
            restoreOrder();
            bind();
        }

        private void restoreOrder() {
            Bundle args = getArguments();
            // Nothing is looked up when the page already holds an order or has no stored id.
            if (order != null || args == null || !args.containsKey(ARG_ORDER_ID)) {
                return;
            }
            long id = args.getLong(ARG_ORDER_ID);
            // Takes the first order in AppSettings with the stored id. If none matches, order
            // stays null and bind returns early.
            for (SpecialTransportOrder current : AppSettings.getInstance().getOrders()) {
                if (current.getId() == id) {
                    order = current;
                    break;
                }
            }
        }

        @Override
        public void refresh() {
            restoreOrder();
            if (order != null) {
                // Replaces the held order with the entry of the same id now in AppSettings, so a
                // refresh shows its latest state and crew. If no entry matches, the old copy is
                // kept.
                for (SpecialTransportOrder current : AppSettings.getInstance().getOrders()) {
                    if (current.getId() == order.getId()) {
                        order = current;
                        break;
                    }
                }
            }
            bind();
        }

        private void bind() {
            // Before onCreateView the views are null, so a refresh that comes earlier does
            // nothing.
            if (crewView == null || order == null) {
                return;
            }

            Crew crew = order.getCrew();
            if (crew != null) {
                // Mark, model and number are joined by spaces and trimmed at the ends. A missing
                // mark with "Polo" and "A123" gives "Polo A123".
                String car = String.format("%1$s %2$s %3$s",
                        crew.getCarMark() != null ? crew.getCarMark() : "",
                        crew.getCarModel() != null ? crew.getCarModel() : "",
                        crew.getCarNumber() != null ? crew.getCarNumber() : "").trim();
                crewView.setText(car);
                driverView.setText(crew.getDriverName());
                driverView.setVisibility(TextUtils.isEmpty(crew.getDriverName()) ? View.GONE : View.VISIBLE);
            } else {
                crewView.setText(R.string.special_transport_order_no_crew);
                driverView.setVisibility(View.GONE);
            }

            // An order with no duration of its own in minutes lasts as long as its bundle.
            OrderBundle bundle = AppSettings.getInstance().getCurrentBundle();
            // An order measured in minutes uses its own duration. Any other order takes the
            // bundle's hours times 60: a 3-hour bundle gives 180 minutes, shown as 3 and 0.
            // Without a current bundle the duration is 0.
            int minutes = order.isDurationInMinutes() ? order.getDurationMinutes()
                    : (bundle != null ? bundle.getDurationHours() * 60 : 0);
            Calendar start = OrderDateUtils.parseIsoCalendar(order.getStartDate());
            timeView.setText(getString(R.string.special_transport_order_time,
                    OrderDateUtils.formatDateSlashTime(start.getTime()), minutes / 60, minutes % 60));

            statusView.setText(SpecialTransportOrder.getStatusText(order.getState()));
        }
    }
}
