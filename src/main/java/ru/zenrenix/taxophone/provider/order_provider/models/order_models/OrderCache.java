package ru.zenrenix.taxophone.provider.order_provider.models.order_models;

import android.location.Location;
import android.util.LongSparseArray;

import java.util.ArrayList;
import java.util.List;

import ru.zenrenix.taxophone.order_flow.OrderManager;
import ru.zenrenix.taxophone.address.AddressAfterCreating;
import ru.zenrenix.taxophone.core.time.model.DefaultValues;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.get_order_state_request.OrderStateData;
import ru.zenrenix.taxophone.view.view.mapmodel.MapGeoPosition;

/**
 * Process-wide cache of orders keyed by order id, with at most one selected order.
 */
public class OrderCache {

	private static OrderCache instance;

	/** Кэш заказов по идентификатору */
	private final LongSparseArray<Order> orders = new LongSparseArray<>();

	/** Идентификатор выбранного заказа */
	private Long selectedOrderId;

	/** Конструктор */
	private OrderCache() {
	}

	/**
	 * Возвращает текущий (сингл-тон) экземпляр OrderCache
	 * @return Экземпляр класса OrderCache
	 */
	public static OrderCache getInstance() {
		// The single instance is created lazily on the first call.
		if (instance == null) {
			synchronized (OrderCache.class) {
				if (instance == null) {
					instance = new OrderCache();
				}
			}
		}
		return instance;
	}

	/** Сбрасывает выбранный заказ */
	public void clearSelection() {
		selectedOrderId = null;
	}

	/**
	 * Возвращает текущий заказ из кэша
	 * @return Текущий заказ или null, если текущий не указан
	 */
	public Order getSelectedOrder() {
		if (selectedOrderId == null) {
			return null;
		} else {
			return orders.get(selectedOrderId);
		}
	}

	public Order getCurrentOrder() {
		return getSelectedOrder();
	}

	/**
	 * Возвращает массив всех заказов
	 * @return список заказов
	 */
	public List <Order> getAllOrders() {
		List <Order> ordersList = new ArrayList<>();
		for (int i = 0; i < orders.size(); i++) {
			ordersList.add(orders.valueAt(i));
		}
		return ordersList;
	}

	/**
	 * Возвращает список заказов на срочную подачу
	 * @return список заказов
	 */
	public List<Order> getUrgentOrders() {
		List<Order> list = new ArrayList <>();
		for (int i = 0; i < orders.size(); i++) {
			Order order = orders.valueAt(i);
			if (order != null && order.isUrgent()) {
				list.add(order);
			}
		}
		return list;
	}

	/**
	 * Удаляет заказ из внутреннего накопителя
	 * @param order - удаляемый заказ
	 */
	public void removeOrder(Order order) {
		if (order == null) return;
		long id = order.getId();
		// The selection is dropped when it points at the removed order.
		if (selectedOrderId != null && selectedOrderId == id) {
			selectedOrderId = null;
		}
		orders.remove(id);
	}

	/**
	 * Обновляет заказы в ответ на запрос состояния заказа
	 * @param newOrders заказы, пришедшие в новом ответе сервера
	 */
	public void updateOrders(List<OrderStateData> newOrders) {
		Order order = getSelectedOrder();

		long orderId = -1;
		DefaultValues payment = null;
		Location startLocation = null;
		List<Integer> crewIds = null;
		MapGeoPosition[] selectedExtras = null;
		Location endLocation = null;

		// Client-side fields of the selected order are saved before the cache is cleared, because
		// orders rebuilt from server data do not carry them.
		if (order != null) {
			orderId = getSelectedOrder().getId();
			payment = getSelectedOrder().getPayment();
			startLocation = getSelectedOrder().getStartLocation();
			crewIds = getSelectedOrder().getCrewIds();
			selectedExtras = getSelectedOrder().getSelectedExtras();
			endLocation = getSelectedOrder().getEndLocation();
		}

		// The cache is replaced wholesale, so orders missing from the response are dropped.
		// selectedOrderId is kept, and getSelectedOrder returns null if that order is absent.
		orders.clear();

		for (OrderStateData newOrderData : newOrders) {
			Order newOrder = new Order(newOrderData);
			if (orderId != -1 && newOrder.getId() == orderId) {
				newOrder.setPayment(payment);
				newOrder.setStartLocation(startLocation);
				newOrder.setEndLocation(endLocation);
				// An empty saved crew list does not overwrite the new order's list.
				if (crewIds !=null && !crewIds.isEmpty()) {
					newOrder.setCrewIds(crewIds);
				}
				newOrder.setSelectedExtras(selectedExtras);
			}
			// Every new order is checked against the previously selected order, which may be null
			// here.
			newOrder.setVisible(OrderManager.getInstance().isOrderChanged(order, newOrder));
			orders.put(newOrder.getId(), newOrder);
		}
	}

	/**
	 * Добавляет заказ
	 * @param order новый заказ
	 */
	public void addOrder(Order order) {
		// An order with an existing id replaces the cached entry.
		orders.put(order.getId(), order);
	}

	/**
	 * Делает указанный заказ выбранным, создавая его, если требуется
	 * @param orderId Идентификатор заказа
	 * @param stops адреса маршрута подачи для восстановления в заказе
	 */
	public void selectOrder(long orderId, List<AddressAfterCreating> stops) {
		selectedOrderId = orderId;
		// A placeholder holding only the id and stops is cached when the order is unknown, so
		// getSelectedOrder is non-null after this call.
		if (getSelectedOrder() == null) {
			Order order = new Order();
			order.setOrderId(orderId);
			if (stops != null) {
				order.setStops(stops);
			}
			addOrder(order);
		}
	}
}
