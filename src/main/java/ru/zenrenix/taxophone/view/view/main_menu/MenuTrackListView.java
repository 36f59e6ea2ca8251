/*
 * Shows the route points of a draft or created order in a RecyclerView with drag reordering and
 * feeds selection and reorder events back to OrderManager and a TrackListListener. fillContainer
 * reads the draft's addresses or the created order's titled stops into its own list, and appends
 * an empty destination for a synced single-stop order whose crew type is not restricted. Row taps
 * go to onItemSelected, where row 0 is the first point and later rows map to stop index
 * position-1. Reorders come back through onTrackChanged, which writes the list to the draft or the
 * updated order and emits false on OrderManager's bonus subject. setDisplayType must be set first,
 * since nearly every path branches on it and a null type does nothing.
 */
package ru.zenrenix.taxophone.view.view.main_menu;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.TaxophoneApplication;
import ru.zenrenix.taxophone.core.crewtypes.CrewTypeManager;
import ru.zenrenix.taxophone.order_flow.OrderManager;
import ru.zenrenix.taxophone.address.AddressAfterCreating;
import ru.zenrenix.taxophone.address.AddressBeforeCreating;
import ru.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.Order;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.OrderModel;
import ru.zenrenix.taxophone.view.adapters.TrackAdapter;
import ru.zenrenix.taxophone.view.adapters.decorations.TopMarginDecoration;
import ru.zenrenix.taxophone.view.adapters.touch.DragHelper;
import ru.zenrenix.taxophone.view.adapters.touch.TrackTouchCallback;
import ru.zenrenix.taxophone.view.view.base.BaseViewContainerLayout;

/**
 * Компонент списка точек маршрута в рамках главного меню.
 */
public class MenuTrackListView extends BaseViewContainerLayout implements TrackAdapter.TrackListener,
        DragHelper {

    /**
     * Static, so every instance shares one decoration. The margin is read from the application's
     * resources once, when the class loads.
     */
    private static final TopMarginDecoration topMarginDecoration;
    private TrackAdapter trackAdapter;
    private List<AddressBeforeCreating> addresses = new ArrayList<>();
    private TrackListListener listener;
    private DisplayType displayType;
    private String orderState;
    private OrderModel updatedOrder;

    private ItemTouchHelper touchHelper;
    private ItemTouchHelper.Callback callback;

    static {
        // отступ точек маршрута
        final int ADDRESS_MARGIN = (int) TaxophoneApplication.instance()
                .getResources()
                .getDimension(R.dimen.type_name_margin_top);

        topMarginDecoration = new TopMarginDecoration(ADDRESS_MARGIN);
    }

    public MenuTrackListView(Context context) {
        super(context);
        initView();
    }

    public MenuTrackListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    private void initView() {
        LayoutInflater inflater = LayoutInflater.from(getContext());
        View trackListView = inflater.inflate(R.layout.layout_menu_track_list_view, this, true);

        // инициализируем адаптер
        trackAdapter = new TrackAdapter();
        trackAdapter.setListener(this);
        trackAdapter.setTouchHelper(this);

        // список
        RecyclerView trackList = trackListView.findViewById(R.id.recycler);
        trackList.setLayoutManager(new LinearLayoutManager(getContext()));
        trackList.setAdapter(trackAdapter);
        trackList.addItemDecoration(topMarginDecoration);

        // колбэк выбора точки маршрута
        trackAdapter.setOnItemSelectedListener(this::onItemSelected);

        // настраиваем колбэк и helper для обработки перемещения точек маршрута
        callback = new TrackTouchCallback(trackAdapter);
        touchHelper = new ItemTouchHelper(callback);
        touchHelper.attachToRecyclerView(trackList);
    }

    /**
     * With an updated order, the answer comes from that order's crew type, with a null id looked
     * up as 0 and an unknown type counted as not restricted. Without one, the crew type manager's
     * default decides.
     */
    private boolean isDestinationRestricted() {
        CrewType crewType;
        if (updatedOrder != null) {
            final int crewTypeId = (updatedOrder.getCrewTypeId() != null ?
                    updatedOrder.getCrewTypeId() : 0);
            crewType = CrewTypeManager.getInstance().getCrewTypeById(crewTypeId);
            return (crewType != null) && crewType.isRestricted();
        }

        return CrewTypeManager.getInstance().isDefaultRestricted();
    }

    private AddressBeforeCreating getEmptyDestAddress() {
        return new AddressBeforeCreating("");
    }

    /**
     * A draft's list is returned as is and copied later by fillContainer. For a created order,
     * only non-null stops with a non-empty title are converted. Null means nothing to show,
     * including a created order with no stops.
     */
    private List<AddressBeforeCreating> getWorkingAddresses() {
        if (displayType == DisplayType.UNCREATED_ORDER) {
            OrderModel draft = OrderManager.getInstance().getDraft();
            if (draft != null) {
                return draft.getAddresses();
            }
        } else if (displayType == DisplayType.CREATED_ORDER) {
            if (updatedOrder != null) {
                List<AddressBeforeCreating> stops = new ArrayList<>();
                List<AddressAfterCreating> source = updatedOrder.getStops();
                if (source != null && !source.isEmpty()) {
                    for (AddressAfterCreating afterCreating : source) {
                        if (afterCreating != null
                                && (afterCreating.getTitle() != null && !afterCreating.getTitle().isEmpty())) {
                            stops.add(new AddressBeforeCreating(afterCreating));
                        }
                    }
                    return stops;
                }
            }
        }
        return null;
    }

    /**
     * True only strictly between the first and last rows. Example: with 4 addresses, indices 1 and
     * 2 are middle stops, while 0 and 3 are not.
     */
    private boolean isMiddleStop(int addressIndex) {
        return (addresses != null && !addresses.isEmpty())
                && (addressIndex > 0)
                && (addressIndex < (addresses.size() - 1));
    }

    private void onItemSelected(int position) {
        // первая точка активного заказа не обрабатывается, если редактирование недоступно
        if ((position == 0)
                && (displayType == DisplayType.CREATED_ORDER)
                && !trackAdapter.canEdit()) {
            return;
        }

        // Tapping the first point clears the listener's selection. In an editable created order it
        // also sets the order's selected index to -1 and refreshes a second time.
        if (position == 0) {
            if (listener != null) {
                listener.resetSelection();
                listener.refreshList();
            }

            // сбрасываем выбранную точку маршрута активного заказа
            if ((displayType == DisplayType.CREATED_ORDER)
                    && trackAdapter.canEdit()) {
                if (updatedOrder != null) {
                    updatedOrder.setSelectedIndex(-1);
                }
                if (listener != null) {
                    listener.refreshList();
                }
            }
        } else {

            // фиксируем индекс выбранной точки
            if (displayType == DisplayType.UNCREATED_ORDER) {
                // Row 1 is stop index 0. For example, tapping row 3 stores 2.
                OrderManager.getInstance().setSelectedStopIndex(position - 1);
            } else if (displayType == DisplayType.CREATED_ORDER) {
                // устанавливаем индекс выбранной точки маршрута в заказ
                setSelectedIndex(position);
            }

            if (listener != null) {
                listener.resetSelection();
                // A middle stop is reported as selected. The last row is reported as cleared.
                if (isMiddleStop(position)) {
                    listener.onStopSelected();
                } else {
                    listener.onStopCleared();
                }
            }
        }
    }

    /**
     * Lazily creates an OrderModel from the current order's id when none was given, so a selection
     * can be recorded. Nothing happens if there is no current order either.
     */
    private void setSelectedIndex(int position) {
        Order currentOrder = OrderManager.getInstance().getCurrentOrder();
        if (updatedOrder == null) {
            if (currentOrder == null) {
                return;
            }
            updatedOrder = new OrderModel(currentOrder.getOrderId());
        }

        updatedOrder.setSelectedIndex(position - 1);
        OrderManager.getInstance().setOrderDetails(updatedOrder);
    }

    @Override
    public void onTrackChanged() {
        // This is the same list instance handed to the adapter in fillContainer, so it carries
        // whatever order the adapter left it in.
        List<AddressBeforeCreating> updatedList = getAddresses();

        if (displayType == DisplayType.UNCREATED_ORDER) {
            OrderManager.getInstance().getDraft().setAddresses(updatedList);

            OrderManager.getInstance().refreshDraft();
        } else if (displayType == DisplayType.CREATED_ORDER) {
            if (updatedOrder != null) {
                updatedOrder.setAddresses(updatedList);
            }
        }

        // оповещаем подписчиков об изменении маршрута
        OrderManager.getInstance()
                .getBonusSubject()
                .onNext(false);
    }

    @Override
    public void fillContainer() {
        final List<AddressBeforeCreating> workingAddresses = getWorkingAddresses();
        // A null result keeps the previous addresses and adapter contents.
        if (workingAddresses != null) {
            // Copied so that adding the empty destination never changes the draft's or order's own
            // list.
            addresses = new ArrayList<>(workingAddresses);

            // если в активном заказе только одна точка маршрута
            if ((displayType == DisplayType.CREATED_ORDER)
                    && (addresses.size() == 1)
                    && OrderManager.getInstance().isOrderSynced()) {
                // и конечная точка назначения доступна для редактирования
                if (!isDestinationRestricted()) {
                    // добавляем пустую конечную точку маршрута
                    addresses.add(getEmptyDestAddress());
                }
            }

            trackAdapter.setTracks(addresses);
            trackAdapter.notifyDataSetChanged();
        }
    }

    public List<AddressBeforeCreating> getAddresses() {
        return addresses;
    }

    public String getOrderState() {
        return orderState;
    }

    public OrderModel getUpdatedOrder() {
        return updatedOrder;
    }

    @Override
    public void onStartDrag(RecyclerView.ViewHolder viewHolder) {
        // Any row can be dragged in a draft. In an active order, the row whose getLayoutPosition() is 0 needs
        // canEdit(). A null display type allows no drag at all.
        if ((displayType == DisplayType.UNCREATED_ORDER)
                || ((displayType == DisplayType.CREATED_ORDER)
                && ((viewHolder.getLayoutPosition() != 0) || trackAdapter.canEdit()))) {
            touchHelper.startDrag(viewHolder);
        }
    }

    @Override
    public void onOrderChanged() {
        if (listener != null) {
            listener.onOrderChangedByUser();
        }
    }

    public boolean handleBackPressed() {
        // The back press is consumed only while the view is attached and has a listener. It is
        // turned into a request to add a stop.
        if (listener != null && isViewAttached()) {
            listener.onAddStopRequested();
            return true;
        }

        return false;
    }

    @Override
    public void onAddAddressRequested() {
        if (listener != null) {
            listener.onAddAddressClicked();
        }
    }

    /**
     * Passes the type on to the adapter and the touch callback. The cast holds because initView
     * always creates a TrackTouchCallback.
     */
    public void setDisplayType(DisplayType displayType) {
        this.displayType = displayType;
        if (trackAdapter != null) {
            trackAdapter.setOrderMode(displayType);
        }
        if (callback != null) {
            ((TrackTouchCallback) callback).setOrderMode(displayType);
        }
    }

    public void setListener(TrackListListener listener) {
        this.listener = listener;
    }

    public void setOrderState(String orderState) {
        this.orderState = orderState;
    }

    public void setUpdatedOrder(OrderModel updatedOrder) {
        this.updatedOrder = updatedOrder;
    }

    public enum DisplayType {
        UNCREATED_ORDER,
        CREATED_ORDER
    }

    public interface TrackListListener {
        void refreshList();

        void resetSelection();

        void onAddStopRequested();

        void onAddAddressClicked();

        void onStopSelected();

        void onStopCleared();

        void onOrderChangedByUser();
    }
}
