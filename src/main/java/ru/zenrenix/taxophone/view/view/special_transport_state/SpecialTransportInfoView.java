/*
 * Shows one order bundle: its id, start date and time, crew name, first address, duration and a
 * hint row for requirements. The caller sets the bundle with setCurrentBundle, can also set a
 * matching order with setSpecialTransportOrder, and then calls fillContainer, which does nothing
 * without a bundle. The start time is taken from the order when isOrderChanged reports a
 * difference, otherwise from the bundle, and is converted with the bundle's time zone through
 * ServerClock. Crew and order state are read from the shared AppSettings instance. The heights
 * returned by the getters are computed during fillContainer.
 */
package ru.zenrenix.taxophone.view.view.special_transport_state;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.constraintlayout.widget.Group;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ConcurrentHashMap;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.address.AddressAfterCreating;
import ru.zenrenix.taxophone.core.settings.AppSettings;
import ru.zenrenix.taxophone.domain.time.ServerClock;
import ru.zenrenix.taxophone.core.time.model.DefaultValues;
import ru.zenrenix.taxophone.core.locale.LocaleManager;
import ru.zenrenix.taxophone.provider.requirements_provider.models.Requirement;
import ru.zenrenix.taxophone.provider.special_transport_provider.models.OrderBundle;
import ru.zenrenix.taxophone.provider.special_transport_provider.models.SpecialTransportCrew;
import ru.zenrenix.taxophone.provider.special_transport_provider.models.SpecialTransportOrder;
import ru.zenrenix.taxophone.utils.BitmapUtils;
import ru.zenrenix.taxophone.utils.OrderDateUtils;
import ru.zenrenix.taxophone.utils.animation_utils.ViewAnimUtils;
import ru.zenrenix.taxophone.view.view.base.BaseViewContainerLayout;

public class SpecialTransportInfoView extends BaseViewContainerLayout {

    private TextView idHeaderView;
    private TextView dateTimeView;
    private TextView workNameView;
    private TextView addressView;
    private TextView durationView;
    private TextView attrTypeView;

    private Group attrsGroup;

    private OrderBundle bundle;
    private SpecialTransportOrder specialOrder;

    /**
     * Zero after a fill whose bundle has requirements; otherwise the larger of the hint text
     * height and the icon size.
     */
    private int attrViewHeight;
    /**
     * Measured only by a fill whose bundle has no requirements. Other fills leave it unchanged,
     * and it starts at 0.
     */
    private int viewInitialHeight;
    private OrderAttrsListener listener;

    public SpecialTransportInfoView(Context context) {
        super(context);
        initLayout();
    }

    /**
     * Pins the bottom of the duration view to the root with a medium margin and hides the
     * attributes group. showAttrs reverses this by clearing the same constraint. Cloning the
     * current set first keeps every other constraint as it is.
     */
    private void setDurationConstraintToRoot() {
        attrsGroup.setVisibility(View.INVISIBLE);

        ConstraintSet constraintSet = new ConstraintSet();
        ConstraintLayout constraintLayout = findViewById(R.id.root_view);
        constraintSet.clone(constraintLayout);
        constraintSet.connect(R.id.work_duration, ConstraintSet.BOTTOM, R.id.root_view,
                ConstraintSet.BOTTOM, (int) getResources().getDimension(R.dimen.medium_margin));
        constraintSet.applyTo(constraintLayout);
    }

    private void initLayout() {
        LayoutInflater.from(getContext()).inflate(R.layout.layout_special_transport_info_view, this, true);

        findViews();
        setupAttrHint();
    }

    /**
     * The space the duration line takes: its measured height plus a small margin.
     * getViewInitialHeight subtracts this when the duration is hidden.
     */
    private int getDurationTextCorrection() {
        int durationHeight = ViewAnimUtils.measureHeight(durationView);
        int marginCorrection = (int) getResources().getDimension(R.dimen.small_margin);
        return marginCorrection + durationHeight;
    }

    private void setupAttrHint() {
        attrTypeView.setText(R.string.special_transport_request_attrs_hint);

        ImageView icon = findViewById(R.id.work_type_attr_icon);
        Drawable drawable = BitmapUtils.getDrawable(R.drawable.ic_arrow_default_v);
        icon.setImageDrawable(drawable);

        findViewById(R.id.work_type_attrs_clickable).setOnClickListener(this::onAttrsClicked);
    }

    /**
     * With requirements, the group is shown and attrViewHeight is reset to 0. Without them, the
     * group is hidden, the hint row height is stored, and the duration is pinned to the root. The
     * whole view is measured last, so viewInitialHeight is the layout without attributes.
     */
    private void updateAttrsVisibility() {
        if (bundle == null) return;
        List<Requirement> attrs = bundle.getRequirements();
        boolean isAttrsEmpty = attrs == null || attrs.isEmpty();
        attrsGroup.setVisibility(!isAttrsEmpty ? View.VISIBLE : View.INVISIBLE);

        if(!isAttrsEmpty) {
            attrViewHeight = 0;
            showAttrs();
        }
        else {
            int attrsHintHeight = ViewAnimUtils.measureHeight(attrTypeView);
            int iconSize = (int) getResources().getDimension(R.dimen.icon_size);
            attrViewHeight = Math.max(attrsHintHeight, iconSize);
            setDurationConstraintToRoot();
            viewInitialHeight = ViewAnimUtils.measureHeight(this);
        }
    }

    private void findViews() {
        idHeaderView = findViewById(R.id.id_header);
        dateTimeView = findViewById(R.id.date_time_header);
        workNameView = findViewById(R.id.work_name);
        addressView = findViewById(R.id.work_address);
        durationView = findViewById(R.id.work_duration);
        attrTypeView = findViewById(R.id.work_type_attr);
        attrsGroup = findViewById(R.id.attrs_group);
    }

    /**
     * The bundle's ISO start date is parsed, converted with the bundle's time zone, and compared
     * with the device's current time. Only a start strictly in the past counts as expired, and the
     * result is false without a bundle.
     */
    private boolean isOrderExpired() {
        boolean isTimeExpired = false;
        if (bundle != null) {
            Calendar currentCalendar = Calendar.getInstance();
            Calendar startCalendar = OrderDateUtils.parseIsoCalendar(bundle.getStartDate());
            Calendar correctedCalendar = ServerClock.getInstance().toCalendar(startCalendar.getTime(),
                    bundle.getTimeZone());

            isTimeExpired = currentCalendar.compareTo(correctedCalendar) > 0;
        }
        return isTimeExpired;
    }

    /**
     * True only when both start dates are non-empty and either they differ ignoring case or the
     * durations differ. For example, 2 hours against 120 minutes counts as an equal duration.
     */
    private boolean isOrderChanged() {
        boolean isOrderChanged = false;
        if (specialOrder != null && bundle != null) {
            if (bundle.getStartDate() != null && !bundle.getStartDate().isEmpty() && specialOrder.getStartDate() != null
                    && !specialOrder.getStartDate().isEmpty()) {
                isOrderChanged = !bundle.getStartDate().equalsIgnoreCase(specialOrder.getStartDate());
                isOrderChanged =
                        isOrderChanged || bundle.getDurationHours() * 60 != specialOrder.getDurationMinutes();
            }
        }
        return isOrderChanged;
    }

    /**
     * True only when AppSettings maps this bundle to an empty order list and its start has passed.
     * A bundle missing from the map, or one with orders, gives false.
     */
    private boolean isUnassignedAndExpired() {
        ConcurrentHashMap<OrderBundle, List<SpecialTransportOrder>> orders =
                AppSettings.getInstance().getOrdersByBundle();
        boolean isUnassignedAndExpired = false;
        if (bundle != null) {
            List<SpecialTransportOrder> orderFromBundle = orders.get(bundle);
            isUnassignedAndExpired =
                    orderFromBundle != null && orderFromBundle.isEmpty() && isOrderExpired();
        }

        return isUnassignedAndExpired;
    }

    private void onAttrsClicked(View view) {
        if (listener != null) {
            listener.onAttrsClick();
        }
    }

    /**
     * True only when a current crew exists and is not busy and the bundle is in the NEW state.
     * With no crew or no bundle it is false.
     */
    private boolean isOrderNewAndFree() {
        SpecialTransportCrew crew = AppSettings.getInstance().getCurrentCrew();
        boolean isBusy = false;
        boolean isNew = false;

        if (crew != null && bundle != null) {
            isBusy = crew.isBusy();
            isNew = bundle.getState() == OrderBundle.State.NEW;
        }

        return !isBusy && isNew;
    }

    /**
     * Only the first address is used. Its departure address, joined with ", ", is followed by its
     * group name, so "X, 5" and "North" give "X, 5, North". A null or empty list leaves the text
     * unchanged.
     */
    private void setAddressText() {
        if (bundle == null) return;

        List<AddressAfterCreating> addresses = bundle.getAddresses();
        if (addresses == null || addresses.isEmpty()) return;

        AddressAfterCreating startAddress = addresses.get(0);
        if (startAddress != null) {
            String streetAndHome =
                    startAddress.buildFullAddress(AddressAfterCreating.Direction.DEPARTURE, ", ");
            String district = startAddress.findGroupName();
            String address = String.format("%1$s, %2$s", streetAndHome, district);
            addressView.setText(address);
        }
    }

    /**
     * The header text is set only when a bundle exists; the id is passed as a string into the
     * resource's pattern.
     */
    private void setIdText() {
        String formatted =
                getResources().getString(R.string.special_transport_state_view_header_id);

        if (bundle != null) {
            formatted = String.format(formatted, String.valueOf(bundle.getId()));
            idHeaderView.setText(formatted);
        }
    }

    /**
     * For a new order while the crew is free, the duration is hidden with GONE so it takes no
     * space. Otherwise the end time is the converted start plus the duration, and the difference
     * is split into hours and minutes.
     */
    private void setDurationText() {
        if(isOrderNewAndFree()) {
            durationView.setVisibility(GONE);
            return;
        }

        durationView.setVisibility(VISIBLE);

        String order;
        if (isOrderChanged() && specialOrder != null) {
            order = specialOrder.getStartDate();
        } else if (bundle != null) {
            order = bundle.getStartDate();
        }
        else { order = ""; }

        Calendar startDate = OrderDateUtils.parseIsoCalendar(order);
        Calendar correctedDate = ServerClock.getInstance().toCalendar(
                startDate.getTime(), bundle != null ? bundle.getTimeZone() : DefaultValues.DEFAULT_TIME_ZONE);

        Calendar endDate = Calendar.getInstance();
        endDate.setTimeInMillis(correctedDate.getTimeInMillis());

        // The order's duration is given in minutes, the bundle's in hours
        int increment;
        // Minutes are used only when an order exists and reports its duration in minutes.
        // Otherwise the bundle's hours apply; fillContainer sets the bundle before calling this
        // method.
        if(specialOrder != null && specialOrder.isDurationInMinutes()) {
            increment = specialOrder.getDurationMinutes();
        } else {
            increment = bundle.getDurationHours();
        }

        int incrementField;
        if(specialOrder != null && specialOrder.isDurationInMinutes()) {
            incrementField = Calendar.MINUTE;
        } else {
            incrementField = Calendar.HOUR;
        }

        endDate.add(incrementField, increment);

        long startMillis = correctedDate.getTimeInMillis();
        long endMillis = endDate.getTimeInMillis();
        long dateDiff = endMillis - startMillis;

        // Example: 150 minutes gives 9,000,000 ms, then 9,000 s and 150 minutes, which splits into
        // 2 hours and 30 minutes and uses the long format. 180 minutes gives 3 hours and 0
        // minutes, which uses the hours-only format; 45 minutes uses the short format.
        dateDiff /= 1000;
        long minutesDiff = dateDiff / 60;

        long hoursDiff = minutesDiff / 60;
        // Both parts are clamped so neither goes below 0.
        hoursDiff = Math.max(hoursDiff, 0);
        minutesDiff = minutesDiff % 60;
        minutesDiff = Math.max(minutesDiff, 0);

        String baseDurationFormat =
                getResources().getString(R.string.special_transport_state_duration);
        String baseLongDurationFormat =
                getResources().getString(R.string.special_transport_state_duration_long);
        String baseShortDurationFormat =
                getResources().getString(R.string.special_transport_state_duration_short);

        // When both parts are 0, no branch matches and the previous text stays.
        if(hoursDiff > 0 && minutesDiff > 0) {
            String normalizedDuration =
                    String.format(baseLongDurationFormat, hoursDiff, minutesDiff);
            durationView.setText(normalizedDuration);
        }
        else if(hoursDiff > 0 && minutesDiff == 0) {
            String normalizedDuration = String.format(baseDurationFormat, hoursDiff);
            durationView.setText(normalizedDuration);
        }else if(hoursDiff == 0 && minutesDiff > 0){
            String normalizedDuration = String.format(baseShortDurationFormat, minutesDiff);
            durationView.setText(normalizedDuration);
        }
    }

    private void setDateTimeText() {
        // When the bundle has no orders and its start has passed, the text is cleared and hidden
        // with INVISIBLE, so its space is kept.
        if(isUnassignedAndExpired()) {
            dateTimeView.setText(null);
            dateTimeView.setVisibility(INVISIBLE);
        }
        else {
            String order;
            if (isOrderChanged() && specialOrder != null) {
                order = specialOrder.getStartDate();
            } else if (bundle != null) {
                order = bundle.getStartDate();
            }
            else { order = ""; }

            Calendar startDate = OrderDateUtils.parseIsoCalendar(order);
            Calendar correctedDate = ServerClock.getInstance().toCalendar(
                    startDate.getTime(), bundle != null ? bundle.getTimeZone() : DefaultValues.DEFAULT_TIME_ZONE);

            // Date and time are formatted separately in the app's locale, as day.month.year and
            // 24-hour hours:minutes. They become the first and second arguments of the header
            // pattern.
            Locale appLocale = LocaleManager.getInstance().getLocale();

            String dateFormat = "dd.MM.yyyy";
            String timeFormat = "HH:mm";

            SimpleDateFormat dateFormatter = new SimpleDateFormat(dateFormat, appLocale);
            SimpleDateFormat timeFormatter = new SimpleDateFormat(timeFormat, appLocale);

            String baseFormat =
                    getResources().getString(R.string.special_transport_state_view_header);

            String date = dateFormatter.format(correctedDate.getTime());
            String time = timeFormatter.format(correctedDate.getTime());

            String fullOrderDateFormat = String.format(baseFormat, date, time);
            dateTimeView.setText(fullOrderDateFormat);
            dateTimeView.setVisibility(VISIBLE);
        }
    }

    /**
     * Searches the crew list in AppSettings for the crew whose id equals the bundle's crew id and
     * shows its name. With no list or no match, the text is left as it was.
     */
    private void setWorkNameText() {
        if (bundle == null) return;

        List<SpecialTransportCrew> orders = AppSettings.getInstance().getCrews();
        if (orders == null || orders.isEmpty()) return;

        SpecialTransportCrew orderWithSearchedId = null;
        for (SpecialTransportCrew order : orders){
            if (order.getId() == bundle.getCrewId()) {
                orderWithSearchedId = order;
                break;
            }
        }

        if (orderWithSearchedId != null) {
            workNameView.setText(orderWithSearchedId.getName());
        }
    }

    /**
     * Gives the hint row a medium bottom margin and clears the duration's bottom constraint, which
     * reverses setDurationConstraintToRoot.
     */
    private void showAttrs() {
        attrsGroup.setVisibility(View.VISIBLE);

        ViewGroup.MarginLayoutParams marginLayoutParams =
                (ViewGroup.MarginLayoutParams) attrTypeView.getLayoutParams();
        int bottomMargin = (int) getResources().getDimension(R.dimen.medium_margin);
        marginLayoutParams.bottomMargin = bottomMargin;
        attrTypeView.setLayoutParams(marginLayoutParams);
        attrTypeView.requestLayout();

        ConstraintSet constraintSet = new ConstraintSet();
        ConstraintLayout constraintLayout = findViewById(R.id.root_view);
        constraintSet.clone(constraintLayout);
        constraintSet.clear(R.id.work_duration, ConstraintSet.BOTTOM);
        constraintSet.applyTo(constraintLayout);
    }

    /**
     * Only stores the bundle; nothing is shown until fillContainer runs.
     */
    public void setCurrentBundle(OrderBundle bundle) {
        this.bundle = bundle;
    }

    /**
     * updateAttrsVisibility runs last, after the texts and the duration visibility are set, so the
     * heights it measures include them.
     */
    @Override
    public void fillContainer() {
        if(bundle != null) {
            setIdText();
            setDateTimeText();
            setWorkNameText();
            setAddressText();
            setDurationText();
            updateAttrsVisibility();
        }
    }

    /**
     * Returns 0 without a bundle and 1 when the bundle has no requirements. Otherwise it returns
     * attrViewHeight, which the last fill set to 0 for a bundle with requirements.
     */
    public int getAttrViewHeight() {
        if (bundle == null) return 0;

        List<Requirement> attrs = bundle.getRequirements();
        boolean isAttrsEmpty = attrs == null || attrs.isEmpty();

        return isAttrsEmpty ? 1: attrViewHeight;
    }

    /**
     * Returns the five content views in a fixed order; the id header is not included.
     */
    public View[] getInnerViews() {
        return new View[] {
                dateTimeView,
                workNameView,
                addressView,
                durationView,
                attrTypeView
        };
    }

    /**
     * When the crew is free and the bundle is new, setDurationText hides the duration, so its
     * height and margin are subtracted from the measured height.
     */
    public int getViewInitialHeight() {
        return isOrderNewAndFree() ? viewInitialHeight - getDurationTextCorrection()
                : viewInitialHeight;
    }

    public void setListener(OrderAttrsListener listener) {
        this.listener = listener;
    }

    public void setSpecialTransportOrder(SpecialTransportOrder order) {
        specialOrder = order;
    }

    /**
     * Called when the requirements hint row is clicked, if a listener is set.
     */
    public interface OrderAttrsListener {
        void onAttrsClick();
    }
}
