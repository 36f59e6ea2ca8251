/*
 * Shows a map screen with a top bar, a finish button, a current-location button and a pin. Taps on
 * the back, finish and location controls are forwarded to one MapChatListener, if one is set. The
 * host picks a work mode with setWorkMode and must then call fillContainer. Chat mode shows the
 * finish button and the pin, while driver-location mode hides both. The display state is only
 * stored here for the host to read back.
 */
package ru.zenrenix.taxophone.view.view.select_crew;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.utils.BitmapUtils;
import ru.zenrenix.taxophone.view.view.OrderAccelerationsView;
import ru.zenrenix.taxophone.view.view.PinView;
import ru.zenrenix.taxophone.view.view.base.BaseViewContainerLayout;
import ru.zenrenix.taxophone.view.view.mapmodel.MarkerColor;
import ru.zenrenix.taxophone.view.view.main_menu.TopBarView;

public class MapChatView extends BaseViewContainerLayout {
    /**
     * All three callbacks are optional: each click handler checks for a null listener and then
     * does nothing.
     */
    public interface MapChatListener {
        void onFinishRequested();
        void onBackRequested();
        void onLocationRequested();
    }

    public enum WorkMode {
        CHAT,
        DRIVER_LOCATION
    }

    TopBarView topBar;
    private Button finishButton;
    private View locationButton;
    private PinView pinView;

    private MapChatListener listener;
    /**
     * Nothing in this class reads this value; it is held only for getDisplayState.
     */
    private OrderAccelerationsView.DisplayState displayState;
    private WorkMode workMode;

    /**
     * There is only a Context constructor, so this view is built in code rather than inflated from
     * layout XML.
     */
    public MapChatView(Context context) {
        super(context);
        initLayout();
    }

    private void initTopBar() {
        topBar.setShouldShowTitle(true);
        topBar.setTitle(getResources().getString(R.string.chat_msg_map_header));
        topBar.setBackButtonVisibility(true, false);
        topBar.setBackgroundType(MarkerColor.WHITE);
        topBar.setBackBackgroundType(MarkerColor.WHITE);
        topBar.applyLargeTitleStyle();
        topBar.setCloseByTouching(true);
        topBar.setClickListener(this::onBackClicked);
        // fillContainer pushes the settings made above into the top bar, so it has to come last.
        topBar.fillContainer();
    }

    private void initLayout() {
        // findViews must run straight after inflation, because every setup step below uses the
        // fields it fills.
        LayoutInflater.from(getContext()).inflate(R.layout.layout_map_chat_view, this, true);
        findViews();
        initTopBar();
        setupFinishButton();
        setupLocationButton();
        setupPin();
    }

    private void setupFinishButton() {
        finishButton.setText(R.string.fragment_referral_code_checked_button);
        finishButton.setOnClickListener(this::onFinishClicked);
    }

    private void setupLocationButton() {
        locationButton.setOnClickListener(this::onLocationClicked);
        Drawable drawable = BitmapUtils.getTintedDrawable(R.drawable.icon_pointer_active, R.color.map_buttons_color);
        ImageView imageView = findViewById(R.id.current_location_button_image);
        imageView.setImageDrawable(drawable);
    }

    private void setupPin() {
        pinView.setPoint(0);
        // The pin is set up the same way on every construction; fillContainer later decides
        // whether it is visible at all.
        pinView.hidePin(false);
    }

    private void findViews() {
        topBar = findViewById(R.id.top_bar_view);
        finishButton = findViewById(R.id.geocoding_finish);
        locationButton = findViewById(R.id.current_location_button_clickable);
        pinView = findViewById(R.id.pre_screen_position_pin);
    }

    private void onBackClicked(View view) {
        if (listener != null) {
            listener.onBackRequested();
        }
    }

    private void onFinishClicked(View view) {
        if (listener != null) {
            listener.onFinishRequested();
        }
    }

    private void onLocationClicked(View view) {
        if (listener != null) {
            listener.onLocationRequested();
        }
    }

    @Override
    public void fillContainer() {
        // no work mode set behaves like chat mode
        if (workMode == null || workMode == WorkMode.CHAT) {
            // A null mode counts as chat, so a view whose mode was never set still shows the
            // finish button and the pin.
            finishButton.setVisibility(VISIBLE);
            pinView.setVisibility(VISIBLE);
        } else if (workMode == WorkMode.DRIVER_LOCATION) {
            finishButton.setVisibility(GONE);
            pinView.setVisibility(GONE);
        }
    }

    public OrderAccelerationsView.DisplayState getDisplayState() {
        return displayState;
    }

    public WorkMode getWorkMode() {
        return workMode;
    }

    public void onLocationReceived(Location location) {
        if (location != null
                && location.getLongitude() != 0
                && location.getLatitude() != 0) {
            locationButton.setClickable(true);
            locationButton.setFocusable(true);
        }
    }

    public void setLocationButtonEnabled(boolean enable) {
        locationButton.setClickable(enable);
        locationButton.setFocusable(enable);
    }

    public void setDisplayState(OrderAccelerationsView.DisplayState displayState) {
        this.displayState = displayState;
    }

    public void setFinishButtonEnabled(boolean enabled) {
        finishButton.setEnabled(enabled);
    }

    public void setListener(MapChatListener listener) {
        this.listener = listener;
    }

    public void setTopBarTitle(int stringId) {
        topBar.setTitle(getResources().getString(stringId));
        // The top bar shows the new title only once its own fillContainer runs.
        topBar.fillContainer();
    }

    public void setWorkMode(WorkMode workMode) {
        // This only stores the mode; the buttons change when fillContainer is next called.
        this.workMode = workMode;
    }
}
