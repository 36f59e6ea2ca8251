package ru.zenrenix.taxophone.provider.order_provider.models.order_models;

import android.location.Location;
import android.text.TextUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.TaxophoneApplication;
import ru.zenrenix.taxophone.address.AddressAfterCreating;
import ru.zenrenix.taxophone.domain.time.ServerClock;
import ru.zenrenix.taxophone.core.time.model.DefaultValues;
import ru.zenrenix.taxophone.core.tariffs.models.Tariff;
import ru.zenrenix.taxophone.provider.crews_provider.models.Crew;
import ru.zenrenix.taxophone.provider.crews_provider.models.CrewInfo;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.get_order_state_request.OrderStateData;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.get_order_state_request.OrderStateItem;
import ru.zenrenix.taxophone.provider.orders_history_provider.models.OrdersHistoryItem;
import ru.zenrenix.taxophone.utils.OrderDateUtils;
import ru.zenrenix.taxophone.view.view.mapmodel.MapGeoPosition;

/**
 * A client order built from server state data. Orders sort with current orders first, then
 * pre-orders, each group by time.
 */
public class Order implements OrderItem, Comparable<Order> {

	/** Идентификаторы экипажей */
	private List<Integer> crewIds = new ArrayList<>();

	/** Признак того, что заказ уже отображался пользователю */
	private boolean notified;

	/** Признак доступности заказа к показу пользователю */
	private boolean visible = true;

	/** Идентификатор запроса */
	private String requestId;

	/** Идентификатор заказа */
	private long orderId;

	/** Состояние, возвращаемое сервером */
	private String state;

	/** Время прибытия */
	private String arriveTime;

	/** Время создания */
	private String createTime;

	/** Время приема */
	private String acceptTime;

	/** Способ оплаты */
	private OrdersHistoryItem.PaySystem paySystem;

	/** Предварительный заказ */
	private boolean preOrder;

	/** Признак того, что заказ срочный */
	private boolean urgent;

	private boolean accepted;

	/** Базовая сумма заказа */
	private long costBase;

	/** Предварительная сумма заказа */
	private double costEstimate;

	/** Сумма заказа */
	private double costFinal;

	/** Флаг того, что сумма является фиксированной */
	private boolean hasFixedCost;
	
	/** Признак скидки по заказу */
	private boolean hasDiscount;

	/** Адрес подачи */
	private String address;

	/** Пункт назначения */
	private String destination;

	/** Координаты адреса подачи */
	private Location startLocation;

	/** Координаты пункта назначения */
	private Location endLocation;

	private List<AddressAfterCreating> stops = new ArrayList<>();

	/** Комментарий к заказу */
	private String comment;

	/** Признак "задано пользователем" */
	private boolean marked;

	/** Имя клиента */
	private String clientName;

	private int routeLength;
	private int zoneId;
	private Tariff tariff;
	private int seats;
	private List<OrderFeedbackItem> notifications;
	private Crew crew;

	/** Экстра услуги, возвращаемые при заказе */
	private MapGeoPosition[] selectedExtras;

	/** Дополнительные опции */
	private List<MapGeoPosition> extras;

	/** Дополнительные опции для запроса при статусе in_queue*/
	private List<MapGeoPosition> availableExtras;

	/** Выбранная опция */
	private MapGeoPosition selectedOption;

	/** Задержка отклонения – предельное время на принятие решения  */
	private int acceptDelayMinutes;

	/** История состояний заказа */
	private List<OrderStateItem> stateHistory;

	/** Данные назначенного экипажа */
	private CrewInfo crewInfo;

	private DefaultValues payment;

	/** Признак запроса оплаты */
	private boolean paymentRequested;

	/** Сообщение об отмене заказа */
	private String cancelMessage;

	/** Название безналичного счета оплаты */
	private String cashlessType;

	/** Время предварительного заказа в часовом поясе заказа */
	private Date scheduledTime;

    /** Время последнего обновления */
	private long lastUpdate;

    public long getLastUpdate() {
        return lastUpdate;
    }

	public void setOrderId(long orderId) {
        this.orderId = orderId;
    }

	public long getOrderId() {
		return orderId;
	}

	/** Конструктор по умолчанию */
	public Order() {
	}

	/**
	 * Конструктор, использующий для заполнения данных response состояния заказа OrderStateData
	 * @param orderStateData заказ, полученный от сервера
	 */
	public Order(OrderStateData orderStateData) {
		this();
		this.orderId = orderStateData.getOrderId();
		this.arriveTime = orderStateData.getSourceTime();
		this.createTime = orderStateData.getCreateTime();
		this.acceptTime = orderStateData.getSourceTime();
		this.preOrder = orderStateData.isPreOrder();
		this.urgent = orderStateData.isUrgent();
		orderStateData.getFinishTime();
		// getCost() is read here without a null check, unlike getCrew and getPaymentInfo, so the
		// server data must always carry a cost.
		this.costBase = orderStateData.getCost().getBase();
		this.costEstimate = orderStateData.getCost().getEstimate();
		this.address = orderStateData.getSourceAddress();
		this.state = orderStateData.getState();
		this.requestId = orderStateData.getRequestId();
		this.stops = orderStateData.getStops();
		this.seats = orderStateData.getSeats();
		// The crew is wrapped only when present, so hasCrew reports whether the server assigned
		// one.
		this.crew = orderStateData.getCrew() == null ? null : new Crew(orderStateData.getCrew());
		this.acceptDelayMinutes = orderStateData.getAcceptDelay();
		orderStateData.getCarMark();
		orderStateData.getCarColor();
		this.stateHistory = orderStateData.getStateHistory();
		this.clientName = orderStateData.getClientName();
		orderStateData.getClientPhone();
		this.zoneId = orderStateData.getZoneId();
		this.crewInfo = orderStateData.getCrewInfo();
		orderStateData.getCarNumber();
		this.routeLength = orderStateData.getRouteLength();
		this.lastUpdate = orderStateData.getLastUpdate();
		this.notified = orderStateData.isNotified();
		payment = orderStateData.getPayment();
		this.costFinal = orderStateData.getCost().getFinal();
		this.hasFixedCost = orderStateData.getCost().isFixed();
		this.hasDiscount = orderStateData.getCost().hasDiscount();
		this.comment = orderStateData.getComment();
		this.destination = orderStateData.getDestination();

		this.paySystem = orderStateData.getPaymentInfo() == null ? null : orderStateData.getPaymentInfo().getPaySystem();

		this.accepted = orderStateData.isAccepted();
		this.cancelMessage = orderStateData.getCancelMessage();
		this.cashlessType = orderStateData.getCashlessType();
	}

	/**
	 * Проверяет, наступило ли для предварительного заказа время за acceptDelayMinutes минут до подачи
	 * @return true, если это время уже наступило
	 */
	@SuppressWarnings("BooleanMethodIsAlwaysInverted")
	public boolean isDeadlinePassed() {

		// Only pre-orders have a decision deadline, so current orders always report false.
		if (!preOrder)
			return false;

		try {
			// The accept time is server time in the form yyyyMMddHHmmss. It is converted to device
			// time before it is compared with the device clock.
			SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);
			Date orderDate = sdf.parse(getAcceptTime());

			Date localOrderDate = ServerClock.getInstance().toLocalTime(orderDate);
			Calendar calendar = Calendar.getInstance();
			calendar.setTime(localOrderDate);
			// Example: an accept time of 14:30 and acceptDelayMinutes of 15 give a deadline of
			// 14:15. The method returns true strictly after that moment.
			calendar.add(Calendar.MINUTE, acceptDelayMinutes * -1);

			Calendar calendarNow = Calendar.getInstance();
			return calendarNow.after(calendar);

		} catch (ParseException e) {
			e.printStackTrace();
		}
		// An unparsable accept time counts as a deadline not yet passed.
		return false;
	}

	/**
	 * Возвращает список идентификаторов экипажей
	 * @return идентификаторы экипажей
	 */
	@SuppressWarnings("unused")
	public List<Integer> getCrewIds() {
		return crewIds;
	}

	public void setCrewIds(List<Integer> crewIds) {
		// The argument is copied into this order's own list rather than kept, so later changes to
		// the caller's list do not reach the order. Null or empty input leaves the list empty.
		if (this.crewIds == null) {
			this.crewIds = new ArrayList<>();
		} else {
			this.crewIds.clear();
		}

		if (crewIds == null || crewIds.isEmpty())
			return;

		this.crewIds.addAll(crewIds);
	}

	@Override
	public long getId() {
		return orderId;
	}

	public Tariff getTariff() {
		return tariff;
	}

	public int getRouteLength() {
		return routeLength;
	}

	/** Проверяет, есть ли экипаж в списке экипажей заказа
	 * @param crew Проверяемый экипаж
	 * @return true, если идентификатор экипажа есть в списке
	 */
	@SuppressWarnings({"unused", "BooleanMethodIsAlwaysInverted"})
	public boolean containsCrew(Crew crew) {
		if (crew != null) {
			return crewIds.contains(crew.getId());
		}
		return false;
	}

	public MapGeoPosition[] getSelectedExtras() {
		return selectedExtras;
	}

	public void setSelectedExtras(MapGeoPosition[] selectedExtras) {
		this.selectedExtras = selectedExtras;
	}

    public List<AddressAfterCreating> getStops() {
        return stops;
    }

	public void setStops(List<AddressAfterCreating> stops) {
		this.stops = stops;
	}

	public int getSeats() {
		return seats;
	}

	public boolean hasCrew() {
		return crew != null;
	}

	public Crew getCrew() {
		return crew;
	}

	public void setCrew(Crew crew) {
		this.crew = crew;
	}

	public CrewInfo getCrewInfo() {
		return crewInfo;
	}

	public List<OrderStateItem> getStateHistory() {
		return stateHistory;
	}

	public MapGeoPosition[] getInQueueExtras() {
		// Queue extras exist only in the in_queue state. In any other state this returns null
		// rather than an empty array.
		if (availableExtras != null && state != null && state.equals("in_queue")) {
			List<MapGeoPosition> tmpExtras = new ArrayList<>();
			for (MapGeoPosition extra : availableExtras) {
				if (extra != null && extra.hasCoordinates()) {
					tmpExtras.add(extra);
				}
			}
			return tmpExtras.toArray(new MapGeoPosition[tmpExtras.size()]);
		}
		return null;
	}

	public void setAvailableExtras(List<MapGeoPosition> availableExtras) {
		this.availableExtras = availableExtras;
	}

	public MapGeoPosition[] getActiveExtras() {
		// Returns null when extras were never set. Otherwise it returns only the non-null nearby
		// entries, which may be an empty array.
		if (extras != null) {
			List<MapGeoPosition> tmpExtras = new ArrayList<>();
			for (MapGeoPosition extra : extras) {
				if (extra != null && extra.hasCoordinates()) {
					tmpExtras.add(extra);
				}
			}
			return tmpExtras.toArray(new MapGeoPosition[tmpExtras.size()]);
		}
		return null;
	}

	public void setExtras(List<MapGeoPosition> extras) {
		this.extras = extras;
	}

	/**
	 * Проверяет наличие всех посадок на маршруте
	 * @return true, если все посадки пройдены
	 */
	public boolean areAllStopsDone() {

		// An order with no stops is never complete. Null entries are skipped, so a list holding
		// only nulls counts as done.
		if (stops == null || stops.isEmpty())
			return false;

		for (AddressAfterCreating stop : stops) {
			if (stop != null) {
				if (!stop.isPassed())
					return false;
			}
		}
		return true;
	}

	public void setPayment(DefaultValues payment) {
		this.payment = payment;
	}

	public DefaultValues getPayment() {
		return payment;
	}

	/**
	 * Проверяет, отображался ли заказ пользователю
	 * @return true, если заказ отображался
	 */
	public boolean isNotified() {
		return notified;
	}

	public String getState() { return state; }

	@Override
	public OrderItem.Type getType() {
		return OrderItem.Type.CREATED;
	}

	/** true, если заказ предоплачен картой  */
	public boolean isCardPayment() {
		return paySystem != null && paySystem == OrdersHistoryItem.PaySystem.CARD;
	}

	public boolean isGooglePayPayment() {
		return paySystem != null && paySystem == OrdersHistoryItem.PaySystem.GOOGLE_PAY;
	}

	/** Требуется ли показывать заказ на экране  */
	public boolean isVisible() {
		return visible;
	}

    /** Флаг того, что заказ находится на этапе оплаты */
	public boolean isPaymentStage() {
		// Returns true in any of the three states after the ride: calculated, pay type chosen, or
		// finished.
		return "calc_completed".equals(this.state) || "pay_type_defined".equals(this.state)
				|| "finished".equals(this.state);
	}

	/** Возвращает признак принадлежности к предварительному заказу  */
	public boolean isPreOrder() {
		return preOrder;
	}

	public String getAcceptTime() {
		return acceptTime;
	}

	public String getCreateTime() {
		return createTime;
	}

	/**
	 * Реализуем интерфейс Comparable чтобы отсортировать массив заказов сначала по признаку
	 * предварительного заказа и потом по дате/времени
	 */
	@Override
	public int compareTo(Order order) {
		// Текущие заказы идут раньше предварительных
		if (!preOrder && order.preOrder)
			return -1;
		else if (preOrder && !order.preOrder)
			return 1;

		// Both orders are now in the same group. Current orders compare by create time, pre-orders
		// by accept time, both in yyyyMMddHHmmss.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);

		try {
			if (!preOrder && !order.preOrder) {
				return sdf.parse(createTime).compareTo(sdf.parse(order.getCreateTime()));
			} else if (preOrder && order.preOrder) {
				return sdf.parse(acceptTime).compareTo(sdf.parse(order.getAcceptTime()));
			}
		} catch (ParseException e) {
			// Возвращаем 0 и не обрабатываем ошибку, чтобы можно было сортировать
			//noinspection CallToPrintStackTrace
			e.printStackTrace();
		}

		return 0;
	}

	/**
	 * Заказ задан вручную клиентом?
	 * @return true, если пользователь сам заказал
	 */
	public boolean isMarked() {
		return marked;
	}

		/**
		 * Возвращает идентификатор запроса на создание заказа
		 * @return идентификатор запроса на создание заказа
		 */
	public String getRequestId() {
		return requestId;
	}

	public boolean isUrgent() {
		return urgent;
	}

	/**
	 * Возвращает Id зоны заказа
	 * @return Id зоны заказа
	 */
	public int getZoneId() {
		return zoneId;
	}

	/**
	 * Возвращает текстовое представление времени до прибытия
	 */
	public String getArrivalText() {
		// Returns null when no arrival time is set.
		if (TextUtils.isEmpty(arriveTime))
			return null;
		Date orderDate = OrderDateUtils.parseDate(arriveTime);
		// Milliseconds until arrival, measured on the server clock. Example: 150000 ms shows 2
		// minutes, because integer division truncates. 60000 ms or less shows the "now" text.
		long time = orderDate.getTime() - ServerClock.getInstance().toServerTime(new Date()).getTime();
		if (time > 60 * 1000) {
			return TaxophoneApplication.instance().getString(R.string.time_minutes_abbr, time / (60 * 1000));
		} else {
			return TaxophoneApplication.instance().getString(R.string.available_crews_time_to_arrive_now_2);
		}
	}

	/**
	 * Возвращает время подачи
	 * @return время подачи
	 */
	public String getArriveTime() {
		return arriveTime;
	}

	public String getClientName() {
		return clientName;
	}

	public double getCostFinal() {
		return costFinal;
	}

	public double getCostEstimate() {
		return costEstimate;
	}

	public long getCostBase() {
		return costBase;
	}

	public List<OrderFeedbackItem> getNotifications() {
		return notifications;
	}

	public void setNotifications(List<OrderFeedbackItem> notifications) {
		this.notifications = notifications;
	}

	public String getComment() {
		return comment;
	}

	/** Статусы, в которых заказ участвует в назначении */
	public static List<String> getAssignedStates() {
		// Each call builds a new read-only list, so callers cannot alter it. The state groups
		// overlap, for example in_queue appears in several of them.
		return Collections.unmodifiableList(new ArrayList<String>() {
			{
				add("crew_assigned");
				add("crew_at_place");
				add("moving_to_source_address");
				add("client_inside");
				add("in_queue");
			}
		});
	}

    /** Статусы ожидания назначения */
	public static List<String> getQueueStates() {
		return Collections.unmodifiableList(new ArrayList<String>() {
			{
				add("new");
				add("in_queue");
			}
		});
	}

	/** Статусы, предшествующие посадке клиента */
	public static List<String> getPreAssignStates() {
		return Collections.unmodifiableList(new ArrayList<String>() {
			{
				add("new");
				add("in_queue");
				add("crew_assigned");
				add("crew_at_place");
				add("waiting_confirm");
				add("driver_refused");
			}
		});
	}

	/** Статусы завершающего этапа заказа */
	public static List<String> getFinalizingStates() {
		return Collections.unmodifiableList(new ArrayList<String>() {
			{
				add("crew_at_place");
				add("client_inside");
				add("calc_completed");
				add("pay_type_defined");
				add("finished");
				add("aborted");
				add("driver_refused");
			}
		});
	}

    /** Статусы ожидания экипажа */
	public static List<String> getPendingStates() {
		return Collections.unmodifiableList(new ArrayList<String>() {
			{
				add("new");
				add("in_queue");
				add("crew_assigned");
				add("waiting_confirm");
				add("driver_refused");
			}
		});
	}

	/** Активные статусы заказа */
	@SuppressWarnings("unused")
	public static List<String> getActiveStates() {
		return Collections.unmodifiableList(new ArrayList<String>() {
			{
            	add("new");
				add("crew_assigned");
				add("in_queue");
				add("crew_at_place");
				add("moving_to_source_address");
				add("client_inside");
			}
		});
	}

	/** Статусы выполняемого заказа */
	@SuppressWarnings("unused")
	public static List<String> getInProgressStates() {
		return Collections.unmodifiableList(new ArrayList<String>() {
			{
				add("in_queue");
				add("crew_assigned");
				add("moving_to_source_address");
				add("crew_at_place");
				add("client_inside");
				add("calc_completed");
				add("pay_type_defined");
				add("finished");
			}
		});
	}

	/** Статусы, в которых заказ можно отменить */
	public static List<String> getCancelableStates() {
		return Collections.unmodifiableList(new ArrayList<String>() {
			{
				add("new");
				add("crew_assigned");
				add("in_queue");
				add("crew_at_place");
				add("client_inside");
				add("moving_to_source_address");
			}
		});
	}

	/** Статусы, в которых заказ можно изменить */
	public static List<String> getEditableStates() {
		return Collections.unmodifiableList(new ArrayList<String>() {
			{
				add("new");
				add("crew_assigned");
				add("in_queue");
				add("crew_at_place");
				add("client_inside");
				add("calc_completed");
				add("moving_to_source_address");
				add("pay_type_defined");
			}
		});
	}

	/**
	 * Возвращает стартовые координаты заказа
	 * @return Стартовые координаты
	 */
	public Location getStartLocation() {
		return this.startLocation;
	}

	public void setStartLocation(Location startLocation) {
		this.startLocation = startLocation;
	}

	/** Возвращает конечные координаты заказа
	 * @return Конечные координаты
	 */
	public Location getEndLocation() {
		return this.endLocation;
	}

	public void setEndLocation(Location endLocation) {
		this.endLocation = endLocation;
	}

	/** Возвращает адрес отъезда заказа
	 * @return Адрес заказа
	 */
	public String getAddress() {
		return this.address;
	}

	public String getDestination() {
		return destination;
	}

	public void setPaymentRequested(boolean paymentRequested) {
		this.paymentRequested = paymentRequested;
	}

	public boolean isPaymentRequested() {
		return paymentRequested;
	}

	public boolean isCalcCompleted() {
		return "calc_completed".equals(this.state);
	}

	public boolean isPayTypeDefined() {
		return "pay_type_defined".equals(this.state);
	}

	public boolean isFinished() {
		return "finished".equals(this.state);
	}

	public boolean isAborted() {
		return "aborted".equals(this.state);
	}

	public boolean isArrivingNow() {
		// Unlike getArrivalText, there is no empty check here, so arriveTime must be set. Exactly
		// 60000 ms counts as arriving now in both methods.
		return OrderDateUtils.parseDate(arriveTime).getTime() - ServerClock.getInstance().toServerTime(new Date()).getTime() < 60 * 1000;
	}

	/**
	 * Проверяет, является ли сумма заказа фиксированной
	 * @return true, если сумма фиксированная
	 */
	public boolean hasFixedCostFlag() {
		return hasFixedCost;
	}

	/**
	 * Возвращает признак начисления скидок по заказу
	 */
	public boolean hasDiscount() {
		return hasDiscount;
	}

	/**
	 * Возвращает признак того, что заказ помечен сервером, как подтвержденный
	 */
	public boolean isAccepted() {
		return accepted;
	}

	public void addCrew(Crew crew) {
		// Null crews and crews whose id is already listed are ignored, so crewIds holds no
		// duplicates.
		if (crew != null && !crewIds.contains(crew.getId()))
			crewIds.add(crew.getId());
	}

	/** Получаем промежуточные посадки из списка адресов заказа, без начальной и конечной */
    public List<AddressAfterCreating> getIntermediateStops() {
        // Only the stops strictly between the first and last are returned, which needs at least 3
        // stops. Example: 4 stops give indexes 1 and 2.
        ArrayList<AddressAfterCreating> crewLocationsArray = new ArrayList<>();

        if (stops != null && stops.size() > 2) {
            for (int i = 1; i < this.stops.size() - 1; i++) {
                crewLocationsArray.add(stops.get(i));
            }
        }

        return crewLocationsArray;
    }

	/** Получаем первую посадку с маршрута заказа */
    public AddressAfterCreating getFirstStop() {
        // A route with one stop still has a first stop.
        if (stops != null && stops.size() > 0)
            return stops.get(0);

        return null;
    }

	public AddressAfterCreating getLastStop() {
		// At least two stops are needed, so on a single-stop route the first stop is not also
		// reported as the last.
		if (stops != null && stops.size() > 1)
			return stops.get(stops.size() - 1);

		return null;
	}

	public void setTariff(Tariff tariff) {
		this.tariff = tariff;
	}

	public void setSelectedOption(MapGeoPosition selectedOption) {
		this.selectedOption = selectedOption;
	}

	public MapGeoPosition getSelectedOption() {
		return selectedOption;
	}

	public void setVisible(boolean visible) {
		this.visible = visible;
	}

	public void setMarked(boolean marked) {
		this.marked = marked;
	}

	/** Номер заказа для платежа */
	public String getNumber() {
		return String.valueOf(orderId);
	}

	/** Время заказа (время подачи), в форме yyyyMMddHHmmss */
	public String getDate() {
		return acceptTime;
	}

	/** Часовой пояс заказа */
	public DefaultValues getTimeZoneOffset() {
		return payment;
	}

	public boolean isScheduled() {
		return preOrder;
	}

	public Date getScheduledTime() {
		return scheduledTime;
	}

	public void setScheduledTime(Date scheduledTime) {
		this.scheduledTime = scheduledTime;
	}

	/** Маршрут заказа */
	public MapGeoPosition[] getRoute() {
		return selectedExtras;
	}

	/** Маршрут в очереди (только в статусе in_queue) */
	public MapGeoPosition[] getQueueTrack() {
		return getInQueueExtras();
	}

	public MapGeoPosition[] getFullRoute() {
		return getInQueueExtras();
	}

	/** Путь экипажа к адресу подачи */
	public MapGeoPosition[] getMovingToSourceTrack() {
		return getActiveExtras();
	}

	public MapGeoPosition[] getDriverRoute() {
		return getActiveExtras();
	}

	/** Точка подачи */
	public MapGeoPosition getSourcePoint() {
		AddressAfterCreating source = getFirstStop();
		return source != null ? new MapGeoPosition(source) : null;
	}

	public AddressAfterCreating getDepartureAddress() {
		return getFirstStop();
	}

	public AddressAfterCreating getAddressAfterCreating() {
		return getFirstStop();
	}

	public AddressAfterCreating getArrivalAddress() {
		return getLastStop();
	}

	public List<AddressAfterCreating> getAddresses() {
		return getStops();
	}

	/** Координаты экипажа заказа, null без экипажа или его координат */
	public Location getCrewLocation() {
		if (crew == null || !crew.hasLocation())
			return null;
		Location location = new Location("crew");
		location.setLatitude(crew.getLatitude());
		location.setLongitude(crew.getLongitude());
		return location;
	}

	/** Тип экипажа заказа, 0 пока экипаж не назначен */
	public int getCrewTypeId() {
		return crew != null ? crew.getCrewTypeId() : 0;
	}

	/** Сумма заказа: итоговая, а пока ее нет, предварительная */
	public double getCost() {
		return costFinal > 0 ? costFinal : costEstimate;
	}

	public void setPreliminaryCost(Double cost) {
		this.costEstimate = cost != null ? cost : 0;
	}

	public String getCancelMessage() {
		return cancelMessage;
	}

	public String getCashlessType() {
		return cashlessType;
	}

	public boolean isGooglePay() {
		return isGooglePayPayment();
	}

	public boolean isCanceled() {
		return isAborted();
	}

	public boolean isCompleted() {
		return isFinished();
	}

	/** Водитель определил способ оплаты */
	public boolean isPaidByDriver() {
		return isPayTypeDefined();
	}

	/** Заказ оплачивается вне приложения (не картой и не Google Pay) */
	public boolean isPaidOffline() {
		return paySystem == null;
	}

	/** Водитель выполняет заказ: клиент в машине */
	public boolean isDriverOnOrder() {
		return "client_inside".equals(this.state);
	}

	public boolean isActive() {
		return getActiveStates().contains(this.state);
	}

	public boolean isHighlighted() {
		return marked;
	}

	/** Параметры заказа */
	public List<OrderStateItem> getOrderParams() {
		return stateHistory;
	}
}
