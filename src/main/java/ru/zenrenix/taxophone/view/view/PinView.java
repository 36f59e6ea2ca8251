/*
 * Shows the map pin for one order point: an icon or a minutes-to-arrival badge, the address title
 * and district, a point label, and spinners for geocoding and for the crews request. pointType
 * selects the point (0 departure, 1 arrival, 2 stop, 3 favorite). displayType selects whether
 * addresses come from OrderManager's current order or from updatedOrderWorkCopy. fillContainer
 * pulls the address, recomputes the minutes from the nearest crew and redraws the icon through
 * setPoint. showPin and hidePin animate the bubble between the round point's width and three
 * quarters of the width taken in onMeasure.
 */
package ru.zenrenix.taxophone.view.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.location.Location;
import android.os.Handler;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.domain.crews.CrewsManager;
import ru.zenrenix.taxophone.domain.modes.ModeManager;
import ru.zenrenix.taxophone.order_flow.OrderManager;
import ru.zenrenix.taxophone.address.AddressBeforeCreating;
import ru.zenrenix.taxophone.provider.crews_provider.models.Crew;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.OrderModel;
import ru.zenrenix.taxophone.provider.saved_addresses_provider.SavedAddressesProvider;
import ru.zenrenix.taxophone.utils.BitmapUtils;
import ru.zenrenix.taxophone.utils.animation_utils.ViewAnimUtils;
import ru.zenrenix.taxophone.view.view.base.BaseCustomView;

public class PinView extends BaseCustomView {

    // Meters per minute used to turn the crew distance into an arrival time.
    private static final float metersPerUnit = 283.33334F;
    /**
     * Shared by all instances and filled once when the class loads. The indexes follow pointType,
     * so setPoint accepts only 0 to 3.
     */
    private static final Drawable[] pinIcons = new Drawable[4];

    static {
        pinIcons[0] = BitmapUtils.loadDrawable(R.drawable.ic_departure_for_pin);
        pinIcons[1] = BitmapUtils.loadDrawable(R.drawable.ic_arrival_for_pin);
        pinIcons[2] = BitmapUtils.loadDrawable(R.drawable.ic_stop);
        pinIcons[3] = BitmapUtils.loadDrawable(R.drawable.icon_favorites);
    }

    private ConstraintLayout pinRoot;
    private TextView addressTitle;
    private TextView addressSupTitle;
    private TextView addressSubtitle;
    private ImageView pinPoint;
    private ImageView pinPointRound;
    private ImageView editIcon;
    private ProgressBar requestProgress;
    private ProgressBar crewsRequestProgress;
    private View pinBackground;
    private View clickableArea;

    private boolean needToShowTimeInPin = true;
    private boolean pinShown;
    /**
     * Holds -1 when there are no minutes to show; otherwise holds 1 to 15, as set by
     * updateMinutesTag.
     */
    private int minutesTag = -1;
    private int pointType = 0;
    /**
     * Taken from the width spec in onMeasure and 0 until the first measure, so a show or hide
     * before then uses 0 as the wide end.
     */
    private int measuredWidth;
    private boolean interactable;
    private DisplayType displayType = DisplayType.CREATE_ORDER;
    private boolean showPencil = true;
    /**
     * Set by showCrewsRequestProgress and cleared by updateMinutesTag or refreshMinutes. While
     * true, non-policy updates for the departure point are skipped.
     */
    private boolean waitingForCrews;
    /**
     * While true, fillContainer leaves the shown address text as it is.
     */
    private boolean geocodeInProgress;
    /**
     * The edited order, read instead of OrderManager's order when displayType is UPDATE_ORDER.
     */
    private OrderModel updatedOrderWorkCopy;

    public PinView(Context context) {
        super(context);
        // Without attributes, interactable stays false and no touch listener is installed.
        inflateLayout();
    }

    public PinView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Attributes are read before inflating; readAttributes also installs the touch listener.
        readAttributes(context, attrs);
        inflateLayout();
    }

    private void setupTouchListener() {
        // The listener returns onPinTouch's result, and true consumes the event.
        setOnTouchListener((v, event) -> onPinTouch(v, event));
    }

    /**
     * Called only from the default branch of updateAddressLabel, when no point label is shown.
     */
    private void adjustSubtitleSpacing() {
        addressSubtitle.setPadding(
                addressSubtitle.getPaddingStart(),
                addressSubtitle.getPaddingTop(),
                addressSubtitle.getPaddingLeft(),
                (int) getResources().getDimension(R.dimen.small_margin));

        final ViewGroup.MarginLayoutParams marginLayoutParams = (ViewGroup.MarginLayoutParams) addressSupTitle.getLayoutParams();
        if (marginLayoutParams != null) {
            marginLayoutParams.topMargin = ((int) getResources().getDimension(R.dimen.smallest_margin));
            addressSupTitle.setLayoutParams(marginLayoutParams);
            addressSupTitle.requestLayout();
        }
    }

    private void showTimePin() {
        if (pointType == 0) {
            // Padding and scale type change only when switching into FIT_CENTER, so repeated calls
            // keep them. setPoint switches back to CENTER.
            if (pinPoint.getScaleType() != ImageView.ScaleType.FIT_CENTER) {
                int padding = (int) getContext().getResources().getDimension(R.dimen.pre_screen_position_pin_padding);
                pinPoint.setPadding(padding, padding, padding, padding);
                pinPoint.setScaleType(ImageView.ScaleType.FIT_CENTER);
            }

            // The badge image is rebuilt from the current minutesTag on every call.
            pinPoint.setImageDrawable(createTimeDrawable());
        }
    }

    private AddressBeforeCreating getAddressForCreatingOrder() {
        // For CREATE_ORDER, returns null when there is no order or pointType is outside 0 to 3.
        // The favorite comes from SavedAddressesProvider but still requires an order to exist.
        final OrderModel taxiOrder = OrderManager.getInstance().getOrderModel();
        if (taxiOrder != null) {
            if (pointType == 0) { // departure
                return taxiOrder.getDepartureAddress();
            } else if (pointType == 1) { // arrival
                return taxiOrder.getArrivalAddress();
            } else if (pointType == 2) { // stop
                return taxiOrder.getStopAddress(OrderManager.getInstance().getCurrentStopIndex());
            } else if (pointType == 3) { // favorite
                return SavedAddressesProvider.getInstance().getCurrentAddress();
            }
        }
        return null;
    }

    private AddressBeforeCreating getAddressForUpdatingOrder() {
        // For UPDATE_ORDER, the favorite (3) has no case and returns null, as does a stop when the
        // active index is -1.
        if (updatedOrderWorkCopy != null) {
            if (pointType == 0) { // departure
                return updatedOrderWorkCopy.getDepartureAddress();
            } else if (pointType == 1) { // arrival
                return updatedOrderWorkCopy.getArrivalAddress();
            } else if (pointType == 2) { // stop
                int activeIndex = updatedOrderWorkCopy.getActiveStopIndex();
                if (activeIndex != -1) {
                    return updatedOrderWorkCopy.getStopAddress(activeIndex);
                }
            }
        }
        return null;
    }

    private AddressBeforeCreating getCurrentAddress() {
        return (displayType == DisplayType.CREATE_ORDER) ? getAddressForCreatingOrder() : getAddressForUpdatingOrder();
    }

    private String getStopAddressLabel() {
        String s = getContext().getString(R.string.stop_address_label);
        int currentStopIndex = 1;
        // Labels use one-based numbers, so active stop index 0 formats as 1 and index 2 as 3.
        if (displayType == DisplayType.UPDATE_ORDER && updatedOrderWorkCopy != null
                && updatedOrderWorkCopy.getActiveStopIndex() != -1) {
            return String.format(s, updatedOrderWorkCopy.getActiveStopIndex() + 1);
        }
        OrderModel taxiOrder = OrderManager.getInstance().getOrderModel();
        // With no order or no stops, the label uses 1; otherwise it uses OrderManager's current
        // stop index plus one.
        if (taxiOrder == null) {
            return String.format(s, currentStopIndex);
        } else {
            if (taxiOrder.getStops().isEmpty()) {
                return String.format(s, currentStopIndex);
            } else {
                currentStopIndex = OrderManager.getInstance().getCurrentStopIndex() + 1;
                return String.format(s, currentStopIndex);
            }
        }
    }

    private Drawable createTimeDrawable() {
        // The time layout is inflated off-screen and drawn into a bitmap, so the pin shows the
        // minutes as an image rather than as live views.
        final Bitmap bitmap = BitmapUtils.createBitmapFromView(createTimeView(minutesTag));
        return new BitmapDrawable(getContext().getResources(), bitmap);
    }

    private View createTimeView(int minutes) {
        LayoutInflater layoutInflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // A null parent leaves the view detached; it is used only to produce the bitmap.
        View view = layoutInflater.inflate(R.layout.layout_pin_view_time, null);
        ((TextView) view.findViewById(R.id.time_value)).setText(String.valueOf(minutes));
        ((TextView) view.findViewById(R.id.time_unit)).setText(R.string.pin_view_minutes_abbr);
        return view;
    }

    private void inflateLayout() {
        LayoutInflater.from(getContext()).inflate(R.layout.layout_pin_view, this, true);

        bindViews();
        setupUpLayer();
    }

    private void bindViews() {
        pinPointRound = (ImageView) findViewById(R.id.pre_screen_position_pin_point_round);
        pinRoot = (ConstraintLayout) findViewById(R.id.pre_screen_position_pin_root);
        pinPoint = (ImageView) findViewById(R.id.pre_screen_position_pin_point);
        addressTitle = (TextView) findViewById(R.id.pre_screen_position_pin_address_title);
        addressSupTitle = (TextView) findViewById(R.id.pre_screen_position_pin_address_sup_title);
        addressSubtitle = (TextView) findViewById(R.id.pre_screen_position_pin_address_subtitle);
        clickableArea = findViewById(R.id.clickable_area);
        editIcon = (ImageView) findViewById(R.id.pre_screen_position_pin_edit);
        requestProgress = (ProgressBar) findViewById(R.id.pre_screen_position_request_progress);
        crewsRequestProgress = (ProgressBar) findViewById(R.id.pre_screen_crews_request_in_progress);
        pinBackground = findViewById(R.id.pre_screen_position_pin_background);
    }

    private void readAttributes(Context context, AttributeSet attrs) {
        final TypedArray attributeArray =
                context.obtainStyledAttributes(attrs, R.styleable.PinView);

        // Index 0 is the first attribute of the PinView styleable and defaults to true when unset.
        // The array is recycled right after reading.
        interactable = attributeArray.getBoolean(0, true);
        attributeArray.recycle();

        setupTouchListener();
    }

    private void restorePencil() {
        // Alpha is restored only when the pencil is wanted; setShowPencil leaves it at 0 until
        // this runs.
        if (editIcon.getAlpha() != 1 && showPencil) {
            editIcon.setAlpha(1f);
        }
        requestProgress.setVisibility(INVISIBLE);
        if (showPencil) {
            editIcon.setVisibility(VISIBLE);
        }
    }

    private void adjustAddressTextSize() {
        // The line count is valid only after layout, which is why setAddress posts this call. One
        // line uses small_text_size, two lines use micro_text_size with tighter padding, and any
        // other count, including 0, leaves sizes and padding unchanged.
        switch (addressSubtitle.getLineCount()) {
            case 1:
                int size = (int) getResources().getDimension(R.dimen.small_text_size);
                addressSubtitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
                addressSupTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
                addressSubtitle.setPadding(0, 0, 0, (int) getResources().getDimension(R.dimen.smallest_margin));
                break;
            case 2:
                size = (int) getResources().getDimension(R.dimen.micro_text_size);
                addressSubtitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
                addressSupTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
                addressSubtitle.setPadding(0, 0, 0, (int) getResources().getDimension(R.dimen.really_smallest_margin));
                break;
            default:
        }
    }

    private boolean onPinTouch(View view, MotionEvent event) {
        // Consumes the touch when the pin is not interactable; otherwise returns false and normal
        // handling continues.
        return (!interactable);
    }

    private boolean shouldShowTime() {
        // Time shows only when allowed, when a nearest crew exists and when the current order has
        // a departure with coordinates. It always reads OrderManager's order, whatever displayType
        // is.
        if (!needToShowTimeInPin) {
            return false;
        }

        Object crew = CrewsManager.getInstance().getNearestCrew();
        if (crew == null) {
            return false;
        }

        final OrderModel taxiOrder = OrderManager.getInstance().getOrderModel();
        if (taxiOrder == null) {
            return false;
        }

        AddressBeforeCreating departureAddress = taxiOrder.getDepartureAddress();
        return (departureAddress != null && departureAddress.hasCoordinates());
    }

    private void setupUpLayer() {
        ImageView iconView = (ImageView) findViewById(R.id.pre_screen_position_pin_up_layer);
        iconView.setImageDrawable(BitmapUtils.loadDrawable(R.drawable.pre_screen_position_pin_up_layer));
    }

    public void updateAddressLabel() {
        // Each pointType gets its label, and the stop label carries its one-based number. Any
        // other pointType clears and hides the label and readjusts the subtitle spacing.
        switch (pointType) {
            case 0: // departure
            {
                addressSupTitle.setText(R.string.departure_address_label);
                addressSupTitle.setVisibility(VISIBLE);
                break;
            }
            case 1: // arrival
            {
                addressSupTitle.setText(R.string.arrival_address_label);
                addressSupTitle.setVisibility(VISIBLE);
                break;
            }
            case 2: // stop
            {
                addressSupTitle.setText(getStopAddressLabel());
                addressSupTitle.setVisibility(VISIBLE);
                break;
            }
            case 3: // favorite
            {
                addressSupTitle.setText(R.string.favorite_address_label);
                addressSupTitle.setVisibility(VISIBLE);
                break;
            }
            default: {
                adjustSubtitleSpacing();
                addressSupTitle.setText(null);
                addressSupTitle.setVisibility(GONE);
            }
        }
    }

    public void showRequestProgress() {
        // Shows the geocoding spinner in place of the pencil; restorePencil reverses this.
        if (requestProgress.getAlpha() != 1) {
            requestProgress.setAlpha(1f);
        }
        requestProgress.setVisibility(VISIBLE);
        editIcon.setVisibility(INVISIBLE);
    }

    public void updateMinutesTag(boolean policyUpdate) {
        // While the crews request spinner is up for the departure point, only a policy update may
        // replace it.
        if (waitingForCrews && !policyUpdate && pointType == 0) {
            return;
        }

        // Reverses showCrewsRequestProgress: the point becomes visible again and the spinner is
        // removed.
        pinPoint.setAlpha(1f);
        crewsRequestProgress.setVisibility(GONE);
        waitingForCrews = false;

        // Minutes require crew times enabled, no active mode and crews enabled, and any unmet
        // condition leaves minutesTag at -1.
        if (OrderManager.getInstance().isCrewsTimeEnabled() && !ModeManager.getInstance().isModeActive()
                && CrewsManager.getInstance().isCrewsEnabled()) {
            Crew crew = CrewsManager.getInstance().getNearestCrew();
            if (crew != null) {
                OrderModel taxiOrder = OrderManager.getInstance().getOrderModel();
                if (taxiOrder == null) {
                    minutesTag = -1;
                } else {
                    AddressBeforeCreating departureAddress = taxiOrder.getDepartureAddress();

                    if (departureAddress != null && departureAddress.hasCoordinates()) {
                        Location crewLocation = new Location("");
                        crewLocation.setLatitude(crew.getLatitude());
                        crewLocation.setLongitude(crew.getLongitude());

                        Location addressLocation = new Location("");
                        addressLocation.setLatitude(departureAddress.getLatitude());
                        addressLocation.setLongitude(departureAddress.getLongitude());
                        // The straight-line distance is divided by the meters-per-minute rate,
                        // with a floor of 1. For example, 1700 m gives 6.0, or 6 minutes; 100 m
                        // gives 0.35, raised to 1; and 5000 m gives 17.6, cast to 17.
                        float distance = Math.max(crewLocation.distanceTo(addressLocation) / metersPerUnit, 1);

                        minutesTag = (int) distance;
                        // Values above 15 minutes show no badge, so 17 becomes -1.
                        if (minutesTag > 15) {
                            minutesTag = -1;
                        }
                    } else {
                        minutesTag = -1;
                    }
                }
            } else {
                minutesTag = -1;
            }
        } else {
            minutesTag = -1;
        }

        // Redraws the icon for the unchanged point type using the new minutes.
        setPoint(pointType);
    }

    public void updatePinStroke(int pointType) {
        // Stop points (2) get the large stroke, and the argument decides this, not the field.
        int borderSize = (int) getResources().getDimension(R.dimen.pin_point_round_stroke_width);
        if (pointType == 2) {
            borderSize = (int) getResources().getDimension(R.dimen.pin_point_round_large_stroke_width);
        }

        // The cast assumes the round point's image is a GradientDrawable, and a missing drawable
        // is skipped.
        GradientDrawable drawable = (GradientDrawable) pinPointRound.getDrawable();
        if (drawable != null) {
            drawable.setStroke(borderSize, ContextCompat.getColor(getContext(), R.color.accent));
        }
    }

    @Override
    public void fillContainer() {
        // The address follows displayType; when there is none, nothing on the pin changes.
        AddressBeforeCreating address = getCurrentAddress();
        if (address != null) {
            if (!geocodeInProgress) {
                setAddress(address);
            }

            // A regular update, so a pending crews request for the departure point keeps its
            // spinner.
            updateMinutesTag(false);
            // The pencil returns 250 ms later through scheduleRestorePencil.
            scheduleRestorePencil();
            updateAddressLabel();
        }
    }

    public void refreshMinutes() {
        // The wait is cleared first, so the update below always runs.
        waitingForCrews = false;
        updateMinutesTag(false);
    }

    public void hidePin(boolean animated) {
        hidePin(animated, null);
    }

    public Integer getMinutesTag() {
        return minutesTag;
    }

    public OrderModel getUpdatedOrderWorkCopy() {
        return updatedOrderWorkCopy;
    }

    public void hidePin(boolean animated, final Callback callback) {
        // Text is cleared before either branch, so the bubble shrinks empty.
        pinShown = false;

        addressSupTitle.setText(null);
        addressTitle.setText(null);
        addressSubtitle.setText(null);

        if (!animated) {
            addressTitle.setVisibility(GONE);
            addressSubtitle.setVisibility(GONE);
            requestProgress.setVisibility(GONE);
            editIcon.setVisibility(GONE);
            // The immediate path hides the text and bubble and shrinks the root to the round
            // point's width.
            pinBackground.getLayoutParams().width = pinPointRound.getWidth();
            pinBackground.setVisibility(GONE);

            ViewGroup.LayoutParams layoutParams = pinRoot.getLayoutParams();
            // A round point with width 0, not yet laid out, falls back to pin_min_size.
            layoutParams.width = (pinPointRound.getWidth() == 0) ? (int) getResources().getDimension(R.dimen.pin_min_size) : pinPointRound.getWidth();
            pinRoot.setLayoutParams(layoutParams);
            pinRoot.requestLayout();

            if (callback != null) {
                // The callback runs synchronously here; in the animated path it is passed to
                // ViewAnimUtils.
                callback.onFinished();
            }
        } else {
            // Animates from 75% of the measured width down to the round point's width. For
            // example, a 400 px measured width starts at 300 px.
            int startWidth = (int) (measuredWidth * 0.75f);
            int endWidth = pinPointRound.getWidth();
            ViewAnimUtils.animatePinViews(pinBackground, addressTitle, addressSubtitle, requestProgress, editIcon, pinRoot, startWidth, endWidth, callback);
        }
    }

    public void showPin(Callback callback) {
        pinShown = true;

        addressTitle.setVisibility(VISIBLE);
        addressSubtitle.setVisibility(VISIBLE);
        pinBackground.setVisibility(VISIBLE);

        // The reverse of hidePin: grows from the round point's width to 75% of the measured width,
        // with the callback passed to ViewAnimUtils.
        int startWidth = pinPointRound.getWidth();
        int endWidth = (int) (measuredWidth * 0.75);
        ViewAnimUtils.animatePinViewsHeight(pinBackground, addressTitle, addressSubtitle, pinRoot, startWidth, endWidth, callback);
    }

    public void hideUpLayers() {
        findViewById(R.id.pre_screen_position_pin_up_layer).setVisibility(View.GONE);
        findViewById(R.id.pre_screen_position_pin_down_layer).setVisibility(View.GONE);
    }

    public void scheduleRestorePencil() {
        // Handler() binds to the calling thread's Looper, so this must be called on a thread that
        // has one, normally the main thread.
        new Handler().postDelayed(() -> restorePencil(), 250L);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Keeps the spec size, which can differ from the final measured width.
        measuredWidth = MeasureSpec.getSize(widthMeasureSpec);
    }

    public boolean isPinHidden() {
        return !pinShown;
    }

    public void setAddress(AddressBeforeCreating address) {
        if (address != null) {
            if (!TextUtils.isEmpty(address.getTitle())) {
                addressTitle.setText(address.getTitle());
                // Coordinates-only addresses show a fixed string instead of the title, and an
                // empty title clears the text.
                addressTitle.setText((address.isOnlyCoordinates()) ? getResources().getString(R.string.address_view_only_coordinates) : address.getTitle());
            } else {
                addressTitle.setText(null);
            }

            if (!TextUtils.isEmpty(address.getDistrict())) {
                addressSubtitle.setText(address.getDistrict());
            } else {
                addressSubtitle.setText(null);
            }

        } else {
            addressTitle.setText(null);
            addressSubtitle.setText(null);
        }

        // Posted so the line count is read after the new text has been laid out.
        addressSubtitle.post(() -> adjustAddressTextSize());
    }

    public void setDisplayType(DisplayType type) {
        displayType = type;
    }

    public void setGeocodeInProgress(boolean geocodeInProgress) {
        this.geocodeInProgress = geocodeInProgress;
    }

    public void setInteractable(boolean interactable) {
        this.interactable = interactable;
    }

    public void setNeedToShowTimeInPin(boolean needToShowTimeInPin) {
        this.needToShowTimeInPin = needToShowTimeInPin;
    }

    @Override
    public void setOnClickListener(final OnClickListener listener) {
        // When the pin is not interactable at call time, the listener is not set, and a later
        // setInteractable(true) does not attach it.
        if (interactable) {
            clickableArea.setOnClickListener(listener);
        }
    }

    public void setPoint(int pointType) {
        // The time badge needs the departure point, shouldShowTime and a known minute value;
        // otherwise the static icon for pointType is shown.
        if (pointType == 0 && shouldShowTime() && minutesTag != -1) {
            // Set before showTimePin, which reads this field.
            this.pointType = pointType;
            showTimePin();
        } else {
            // Switching back from FIT_CENTER restores CENTER with small_margin padding.
            if (pinPoint.getScaleType() != ImageView.ScaleType.CENTER) {
                pinPoint.setScaleType(ImageView.ScaleType.CENTER);
                int padding = (int) getContext().getResources().getDimension(R.dimen.small_margin);
                pinPoint.setPadding(padding, padding, padding, padding);
            }

            pinPoint.setImageDrawable(pinIcons[pointType]);
        }

        this.pointType = pointType;
    }

    public void setShowPencil(boolean showPencil) {
        this.showPencil = showPencil;
        // Alpha is set to 0 whatever the flag; restorePencil raises it to 1 only when showPencil
        // is true.
        editIcon.setAlpha(0);
    }

    public void setUpdatedOrderWorkCopy(OrderModel updatedOrderWorkCopy) {
        this.updatedOrderWorkCopy = updatedOrderWorkCopy;
    }

    /**
     * True while a view animation of the pin is still running.
     */
    public boolean isAnimating() {
        return getAnimation() != null && getAnimation().hasStarted() && !getAnimation().hasEnded();
    }

    /**
     * Stops the pin's animations where they are; the callback, if any, runs at once.
     */
    public void stopAnimation(Callback callback) {
        // Cancels property animations started through animate() and also clears any view
        // Animation.
        animate().cancel();
        clearAnimation();

        if (callback != null) {
            callback.onFinished();
        }
    }

    /**
     * Back to the pin of a new order, with no edited copy and no geocoding running.
     */
    public void reset() {
        displayType = DisplayType.CREATE_ORDER;
        updatedOrderWorkCopy = null;
        geocodeInProgress = false;
    }

    public void showCrewsRequestProgress() {
        // Only departure pins show the crews spinner, and only when crew times and crews are
        // enabled, requests are not suppressed and no mode is active.
        if (pointType == 0 && OrderManager.getInstance().isCrewsTimeEnabled() && CrewsManager.getInstance().isCrewsEnabled()
                && !OrderManager.getInstance().isCrewsRequestSuppressed() && !ModeManager.getInstance().isModeActive()) {
            // The point stays hidden and the minutes reset until updateMinutesTag or
            // refreshMinutes ends the wait.
            pinPoint.setAlpha(0f);
            crewsRequestProgress.setVisibility(VISIBLE);
            minutesTag = -1;
            waitingForCrews = true;
        }
    }

    public enum DisplayType {
        CREATE_ORDER, // Order for creating. Address from the current new order.
        UPDATE_ORDER, // Order for updating. Address from updatedOrderWorkCopy.
    }

    public interface Callback {
        void onFinished();
    }
}
