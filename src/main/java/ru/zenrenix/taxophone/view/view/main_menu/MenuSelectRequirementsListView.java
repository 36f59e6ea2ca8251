/*
 * Shows the order's requirements (options) for the chosen crew type in a RecyclerView and writes
 * the user's edits back. fillContainer builds a fresh RequirementsAdapter, picks the crew type
 * from the draft or the given order per workMode, and loads cached or default requirements. For an
 * editable order in taxi-now mode it hides requirements whose ids are in OrderManager's order id
 * list, stashing them in selectedRequirements. Edits from the adapter or AttributeListDialog go
 * through onRequirementChanged to RequirementsManager and, for a created order, into the
 * OrderModel. Group changes and order updates reset the hiding pass, and order updates refill the
 * list in draft mode.
 */
package ru.zenrenix.taxophone.view.view.main_menu;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.core.crewtypes.CrewTypeManager;
import ru.zenrenix.taxophone.logging.AppLogger;
import ru.zenrenix.taxophone.order_flow.OrderManager;
import ru.zenrenix.taxophone.core.requirements.RequirementsManager;
import ru.zenrenix.taxophone.core.vtmgroup.VtmGroupProvider;
import ru.zenrenix.taxophone.fragments.dialogs.AttributeListDialog;
import ru.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.OrderModel;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.get_order_state_request.OrderStateItem;
import ru.zenrenix.taxophone.provider.requirements_provider.models.Requirement;
import ru.zenrenix.taxophone.provider.vtm_group_provider.models.VtmGroup;
import ru.zenrenix.taxophone.view.adapters.ListDisplayMode;
import ru.zenrenix.taxophone.view.adapters.RequirementsAdapter;
import ru.zenrenix.taxophone.view.adapters.decorations.DividerDecoration;

/**
 * Компонент списка параметров заказа
 */
public class MenuSelectRequirementsListView extends BaseMenuView implements AttributeListDialog.Listener,
        RequirementsAdapter.Listener {

    /**
     * Shared with the adapter through setDisposables; cleared, not disposed, on detach, so the
     * same container can take new subscriptions after the view is attached again.
     */
    private final CompositeDisposable disposables = new CompositeDisposable();

    private RecyclerView recyclerView;

    private RequirementsAdapter adapter;

    /**
     * Requirements hidden by filterHiddenRequirements, kept across refills. Cleared only when the
     * crew group changes, and matched by Requirement.equals, so a duplicate is never added.
     */
    private final List<Requirement> selectedRequirements = new ArrayList<>();

    /**
     * Held apart from disposables so that only clearSubscriptions disposes it; the detach path
     * does not touch it.
     */
    private Disposable groupSubscription;

    private RequirementsListener listener;

    /**
     * Режим работы
     */
    private RequirementsWorkMode workMode = RequirementsWorkMode.UNCREATED_ORDER;

    /**
     * Состояние компонента
     */
    private boolean active;

    /**
     * Заказ
     */
    private OrderModel order;

    /**
     * True means the next filterHiddenRequirements pass may add hidden items to
     * selectedRequirements. Each pass sets it false; order updates and group changes set it true
     * again.
     */
    private boolean filterPending = true;

    private TextView titleView;

    public MenuSelectRequirementsListView(Context context) {
        super(context);

        initView();
    }

    public MenuSelectRequirementsListView(Context context, AttributeSet attrs) {
        super(context, attrs);

        initView();
    }

    private void subscribeToOrders() {
        // Each emission marks the hidden-requirements pass as pending and, in draft mode, rebuilds
        // the list. MenuTrackListView.onTrackChanged pushes false into the subject returned by
        // getBonusSubject().
        Disposable subscription = OrderManager.getInstance().getBonusSubject()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::onOrderUpdated, AppLogger.getInstance()::logCaughtError);
        disposables.add(subscription);
    }

    private void subscribeToGroups() {
        // The null check keeps at most one group subscription. initView is the only caller.
        if (groupSubscription == null) {
            groupSubscription = VtmGroupProvider.getInstance()
                    .getGroupChanges()
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(this::onGroupsChanged, AppLogger.getInstance()::logCaughtError);
        }
    }

    /**
     * Copies the values stored in the created order into the matching Requirement.Value objects,
     * so the default list shows what the order already holds.
     */
    private void applyRequirementValues(List<Requirement> requirements) {
        // обработка параметров только для созданного заказа
        if (workMode != RequirementsWorkMode.CREATED_ORDER) {
            return;
        }

        if (requirements == null || requirements.isEmpty() || order == null) {
            return;
        }

        // значения параметров из заказа
        List<OrderStateItem> requirementStates = order.getRequirementStates();
        if (requirementStates == null || requirementStates.isEmpty()) {
            return;
        }

        // поиск параметров, ожидающих значений
        for (OrderStateItem state : requirementStates) {

            if (state == null) {
                continue;
            }

            for (Requirement requirement : requirements) {

                if (requirement == null ||
                        !state.matchesRequirement(requirement)) {
                    continue;
                }

                Requirement.Value requirementValue = requirement.getValue();
                if (requirementValue == null) {
                    continue;
                }

                Object value;
                // The branch follows the requirement's declared type, not the state's. NUM and
                // NUM_LIST both read the numeric value, and unknown types skip this requirement.
                switch (requirementValue.getValueType()) {
                    case BOOL:
                        value = state.getBoolValue();
                        break;
                    case NUM:
                    case NUM_LIST:
                        value = state.getNumValue();
                        break;
                    case STR:
                        value = state.getStrValue();
                        break;
                    case ENUM:
                        List<Requirement.EnumValue> enumValues = requirementValue.getTypeEnumValues();
                        if (enumValues == null || enumValues.isEmpty()) {
                            continue;
                        }
                        // An ENUM state stores an index into the enum list, and a missing number
                        // means index 0. Example: numValue 2 with three enum values picks the
                        // third value's first; with two values, the requirement is skipped and
                        // keeps its value.
                        int idx = 0;
                        if (state.getNumValue() != null) {
                            idx = state.getNumValue().intValue();
                        }
                        if (idx >= enumValues.size()) {
                            continue;
                        }
                        value = enumValues.get(idx).first;
                        break;
                    default:
                        continue;
                }

                // Runs for every requirement that matches this state, so one state can set several
                // requirements.
                requirementValue.setCurrentValue(value);
            }
        }
    }

    /**
     * Mirrors one edited requirement into the created order's requirement states. It does nothing
     * without an order or a value.
     */
    private void updateOrderRequirement(Requirement requirement) {
        if (requirement == null || order == null) {
            return;
        }

        OrderStateItem requirementState = new OrderStateItem(requirement);
        Requirement.Value value = requirement.getValue();
        if (value == null) {
            return;
        }

        // A changed value is stored with putRequirementState. An unchanged one is removed and then
        // added again through addRequirementState.
        if (value.isValueChanged()) {
            // помещаем параметр в заказ
            order.putRequirementState(requirementState);
        } else {
            // удаляем параметр, если его значение равно дефолтному
            order.removeRequirementState(requirementState);
            // возвращаем
            order.addRequirementState(requirementState);
        }
    }

    private void setupScrollListener() {
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                // Both checks come before the listener guard, though only the listener uses them.
                final boolean canScrollDown = recyclerView.canScrollVertically(1);
                final boolean canScrollUp = recyclerView.canScrollVertically(-1);

                if (listener == null || !active) {
                    return;
                }

                // если список не скроллится ни в одну сторону, стрелка вниз остаётся видимой
                boolean arrowsVisible = canScrollDown || canScrollUp;
                listener.onScrollChanged(!arrowsVisible || canScrollDown, canScrollUp);
            }
        });
    }


    /**
     * Runs on every fillContainer, so each refill gets a new adapter built with the current
     * workMode; a null workMode falls back to draft mode.
     */
    private void setupRecyclerView() {
        // создаем адаптер
        adapter = new RequirementsAdapter();
        adapter.setDisposables(disposables);
        adapter.setWorkMode(workMode != null ? workMode : RequirementsWorkMode.UNCREATED_ORDER);
        adapter.setDisplayMode(ListDisplayMode.Mode.PARAMS);
        adapter.setListener(this);
        adapter.setOnItemClickListener(position -> onItemClick(position));

        // настройка списка
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerView.setAdapter(adapter);
    }

    private List<Requirement> copyRequirements(List<Requirement> from) {
        // копирование параметров для показа их в меню
        if (from == null || from.isEmpty()) {
            // A null or empty input is returned as the same reference, not a new list.
            return from;
        }

        List<Requirement> to = new ArrayList<>();

        for (Requirement source : from) {
            to.add(new Requirement(source));
        }

        return to;
    }

    // фильтр "спрятанных" параметров
    private List<Requirement> filterHiddenRequirements(List<Requirement> input) {

        // фильтрация только для редактируемого заказа
        if (!isOrderEditable() ||
                input == null || input.isEmpty()) {
            filterPending = false;
            return input;
        }

        List<Requirement> output = new ArrayList<>();

        boolean taxiNowMode = OrderManager.getInstance().isTaxiNowEnabled();
        List<Long> orderRequirementIds = OrderManager.getInstance().getOrderIdList();
        if (!taxiNowMode || orderRequirementIds == null || orderRequirementIds.isEmpty()) {
            filterPending = false;
            return input;
        }

        for (Requirement requirement : input) {
            // проверяем, входит ли параметр в список параметров заказа
            // если не входит, показываем его
            if (!orderRequirementIds.contains(requirement.getRequirementId())) {
                output.add(requirement);
                continue;
            }
            // если входит, прячем и сохраняем его в список выбранных параметров,
            // если фильтрация ещё не выполнялась
            if (filterPending && !selectedRequirements.contains(requirement)) {
                selectedRequirements.add(requirement);
            }
        }

        filterPending = false;

        return output;
    }

    /**
     * Always returns a new list of copies without null entries, so the adapter never holds
     * RequirementsManager's own objects or list.
     */
    private List<Requirement> loadRequirements(CrewType crewType) {
        // получаем параметры для выбранной группы
        List<Requirement> requirements = RequirementsManager.getInstance().getCachedRequirements(
                crewType, false, true);

        // если нет, пробуем получить дефолтные
        if (requirements == null || requirements.isEmpty()) {
            // Order values are applied only to this default branch, never to a cached list.
            requirements = copyRequirements(RequirementsManager.getInstance().getDefaultRequirements(
                    crewType));

            // читаем значения параметров из существующего заказа
            applyRequirementValues(requirements);
        }

        List<Requirement> cloneList = new ArrayList<>();

        if (requirements != null && !requirements.isEmpty()) {
            for (Requirement requirement : requirements) {
                if (requirement == null) {
                    continue;
                }

                cloneList.add(new Requirement(requirement));
            }
        }

        return cloneList;
    }

    private void initView() {
        LayoutInflater.from(getContext()).inflate(R.layout.layout_requirements_list, this, true);

        // корневая вьюшка
        findViewById(R.id.requirements_root);

        // список параметров
        recyclerView = findViewById(R.id.requirements_recycler);

        // тайтл
        titleView = findViewById(R.id.view_title);

        setupDivider();

        // The group subscription is started before the order subscription and the scroll listener.
        // None of them depend on the adapter, which is first built later in fillContainer.
        subscribeToGroups();

        subscribeToOrders();

        setupScrollListener();
    }

    private void setupDivider() {
        Drawable dividerDrawable = ContextCompat.getDrawable(getContext(),
                R.drawable.light_attrs_divider);
        if (dividerDrawable != null) {
            DividerDecoration dividerDecoration = new DividerDecoration(
                    dividerDrawable);
            recyclerView.addItemDecoration(dividerDecoration);
        }
    }

    /**
     * Non-negative positions index the adapter's list. Negative values are special rows: -100 is
     * the comment row and -200 is the non-city row, and each is acted on only when OrderManager
     * enables that feature.
     */
    private void onItemClick(int position) {
        List<Requirement> requirements = adapter.getRequirements();
        if (requirements == null) {
            return;
        }

        // нажатие на элемент списка
        if (position >= 0) {
            // An index past the end of the list is ignored instead of throwing.
            if (requirements.size() <= position) {
                return;
            }

            Requirement requirement = requirements.get(position);
            showAttributeDialog(requirement);
            return;
        }

        // нажатие на комментарий
        if ((position == -100) && OrderManager.getInstance().isCommentEnabled()) {
            if (listener != null) {
                listener.onCommentClick();
            }
            return;
        }

        // нажатие в не городе
        if ((position == -200) && OrderManager.getInstance().isNonCityOrder()) {
            if (listener != null) {
                listener.onNonCityClick();
            }
        }
    }

    /**
     * Also fires on route changes, so a later pass may collect hidden requirements again.
     */
    private void onOrderUpdated(Boolean aBoolean) throws Exception {
        filterPending = true;
        // показ списка параметров заказа
        if (workMode == RequirementsWorkMode.UNCREATED_ORDER) {
            fillContainer();
        }
    }

    /**
     * A new group means earlier hidden selections no longer apply, so they are dropped and
     * collection is armed again.
     */
    private void onGroupsChanged(VtmGroup vtmGroup) throws Exception {
        filterPending = true;
        selectedRequirements.clear();
    }

    /**
     * A draft counts as editable when it is not locked, and a created order when it is not
     * read-only. A missing draft or order, or a null workMode, gives false.
     */
    private boolean isOrderEditable() {
        if (workMode == RequirementsWorkMode.UNCREATED_ORDER) {
            OrderModel draft = OrderManager.getInstance().getDraft();
            if (draft != null) {
                return !draft.isLocked();
            }
        } else if (workMode == RequirementsWorkMode.CREATED_ORDER) {
            if (order != null) {
                return !order.isReadOnly();
            }
        }

        return false;
    }

    private void loadRequirementsForSelectedCrew() {
        CrewType selectedCrewType = null;
        // A created order without an OrderModel leaves the list untouched. An unknown mode passes
        // null, which applyRequirementsForCrew also ignores.
        if (workMode == RequirementsWorkMode.UNCREATED_ORDER) {
            selectedCrewType = CrewTypeManager.getInstance().getSelectedCrewType();
        } else if (workMode == RequirementsWorkMode.CREATED_ORDER) {
            if (order == null) {
                return;
            }
            selectedCrewType = order.getCrewType();
        }

        applyRequirementsForCrew(selectedCrewType);
    }

    private void applyRequirementsForCrew(CrewType selectedCrewType) {
        if (selectedCrewType == null) {
            return;
        }

        List<Requirement> requirementList = loadRequirements(selectedCrewType);
        // фильтр "спрятанные" параметры
        requirementList = filterHiddenRequirements(requirementList);

        // если заказ не редактируется, спрятанные параметры возвращаются в список
        // со значениями по умолчанию, иначе запоминаются как выбранные для группы
        boolean coordinateTracking = OrderManager.getInstance().isTaxiNowEnabled();
        List<Long> orderIdList = OrderManager.getInstance().getOrderIdList();
        // Runs only when hidden requirements were collected in taxi-now mode with a non-empty
        // order id list.
        if (coordinateTracking &&
                orderIdList != null && !orderIdList.isEmpty() &&
                selectedRequirements != null && !selectedRequirements.isEmpty()) {
            // A non-editable order skips filtering, so the hidden items are re-added unless an
            // equal item is already in the list. They are reset to their defaults and the list is
            // re-sorted with the manager's comparator.
            if (!isOrderEditable()) {
                for (Requirement selected : selectedRequirements) {
                    if (selected == null) {
                        continue;
                    }
                    if (!requirementList.contains(selected)) {
                        selected.restoreDefault();
                        requirementList.add(selected);
                    }
                }
                Collections.sort(requirementList, RequirementsManager.getInstance().getComparator());
            } else {
                // An editable order keeps them hidden but records them as the crew type's
                // selection.
                RequirementsManager.getInstance().setSelectedRequirements(selectedCrewType,
                        selectedRequirements);
            }
        }

        adapter.setRequirements(requirementList);
        adapter.notifyDataSetChanged();

        // передаем этот список в локальное хранилище
        RequirementsManager.getInstance().saveRequirements(selectedCrewType,
                new ArrayList<>(requirementList));
    }

    private void updateTitleVisibility() {
        // The title shows in coordinate tracking or for a created order, and is cleared and
        // removed from layout otherwise.
        if (OrderManager.getInstance().isCoordinateTracking() ||
                (workMode == RequirementsWorkMode.CREATED_ORDER)) {
            titleView.setText(R.string.requirements_views_list_title);
            titleView.setVisibility(VISIBLE);
        } else {
            titleView.setText(null);
            titleView.setVisibility(GONE);
        }
    }

    private void showAttributeDialog(Requirement selectedRequirement) {
        // The dialog needs the support fragment manager, so a context that is not an
        // AppCompatActivity shows nothing.
        if (!(getContext() instanceof AppCompatActivity)) {
            return;
        }

        FragmentActivity activity = (AppCompatActivity) getContext();
        AttributeListDialog dialog = new AttributeListDialog();
        dialog.setRequirement(selectedRequirement);
        dialog.setListener(this);
        dialog.show(activity.getSupportFragmentManager(), "ATTRIBUTE_LIST_DIALOG_TAG");
    }

    @Override
    public void onAttributeSelected(Requirement updatedRequirement, int valueIndex) {
        List<Requirement> requirements = adapter.getRequirements();
        if (requirements == null || requirements.isEmpty()) {
            return;
        }

        int requirementCount = requirements.size();
        for (int idx = 0; idx < requirementCount; idx++) {
            Requirement requirement = requirements.get(idx);
            if (requirement == null || !requirement.equals(updatedRequirement)) {
                continue;
            }

            Requirement.Value oldValue = requirement.getValue();
            if (oldValue == null) {
                continue;
            }

            Requirement.ValueType valueType = oldValue.getValueType();
            if (valueType == Requirement.ValueType.NUM_LIST) {
                List<?> values = oldValue.getTypeNumListValues();
                if (values != null && !values.isEmpty()) {
                    oldValue.setCurrentValue(values.get(valueIndex));
                }
            } else if (valueType == Requirement.ValueType.ENUM) {
                List<?> enumValues = oldValue.getTypeStrListValues();
                if (enumValues != null && !enumValues.isEmpty()) {
                    oldValue.setCurrentValue(enumValues.get(valueIndex));
                }
            }

            // Notifies with the Boolean.FALSE payload, so the adapter can rebind the row partially
            // instead of fully.
            adapter.notifyItemChanged(idx, Boolean.FALSE);

            // Runs after the row refresh. It reports the change to the listener and, for a created
            // order, writes it into the order.
            onRequirementChanged(requirement);

            return;
        }
    }

    @Override
    public void fillContainer() {
        setupRecyclerView();

        loadRequirementsForSelectedCrew();

        updateTitleVisibility();
    }

    @Override
    public void clearSubscriptions() {
        if (groupSubscription != null && !groupSubscription.isDisposed()) {
            groupSubscription.dispose();
            groupSubscription = null;
        }
    }

    public OrderModel getUpdatedOrder() {
        return order;
    }

    @Override
    public void onRequirementChanged(Requirement requirement) {
        // Without a listener, nothing is stored, neither locally nor in the order.
        if (listener == null) {
            return;
        }

        // заказ
        if (workMode == RequirementsWorkMode.UNCREATED_ORDER) {
            CrewType crewType = CrewTypeManager.getInstance().getSelectedCrewType();

            // обновляем параметры локально
            RequirementsManager.getInstance().updateRequirement(crewType, requirement);
        }
        // активный
        else if (workMode == RequirementsWorkMode.CREATED_ORDER) {
            if (order != null) {
                // A null crew type id is looked up as 0.
                int crewTypeId = order.getCrewTypeId() != null ? order.getCrewTypeId() : 0;
                CrewType crewType = CrewTypeManager.getInstance().getCrewTypeById(crewTypeId);

                // обновляем параметры локально
                RequirementsManager.getInstance().updateRequirement(crewType, requirement);

                updateOrderRequirement(requirement);
            }
        }

        listener.onRequirementsUpdated();
    }

    public void setListener(RequirementsListener listener) {
        this.listener = listener;
    }

    public void setUpdatedOrder(OrderModel updatedOrder) {
        this.order = updatedOrder;
    }

    @Override
    public void setActive(boolean active) {
        this.active = active;
    }

    public void setWorkMode(final RequirementsWorkMode workMode) {
        this.workMode = workMode;
    }

    @Override
    protected void onDetachedFromWindow() {
        hideKeyboard(recyclerView);
        if (disposables != null && !disposables.isDisposed()) {
            disposables.clear();
        }
        setActive(false);
        super.onDetachedFromWindow();
    }

    /**
     * Режим работы компонента
     */
    public enum RequirementsWorkMode {
        /**
         * Заказ
         */
        UNCREATED_ORDER,

        /**
         * Активный
         */
        CREATED_ORDER
    }

    /**
     * Интерфейс обратной связи
     */
    public interface RequirementsListener {
        /**
         * Колбэк обновления требований
         */
        void onRequirementsUpdated();

        /**
         * Работа с комментарием в заказе
         */
        void onCommentClick();

        /**
         * Клик в "не город"
         */
        void onNonCityClick();

        /**
         * Изменена возможность скроллить список параметров
         */
        void onScrollChanged(boolean showScrollDown, boolean showScrollUp);
    }
}
