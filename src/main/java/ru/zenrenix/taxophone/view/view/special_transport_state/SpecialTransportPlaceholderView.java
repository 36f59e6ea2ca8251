/*
 * A loading placeholder for the special-transport bottom bar. It inflates placeholder copies of
 * the cancel, call and history buttons and starts a gradient pulse in the placeholder color on
 * their icons and text backgrounds. fillContainer then shows either the order set or the history
 * button, according to the display type given to setDisplayType; the order set is the cancel
 * button, plus the call button when a driver or company phone is known. Hidden buttons use GONE,
 * so they take no space, unlike the INVISIBLE used by SpecialTransportBottomView.
 */
package ru.zenrenix.taxophone.view.view.special_transport_state;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.utils.animation_utils.ViewAnimUtils;
import ru.zenrenix.taxophone.view.activities.BundlesStatusActivity;
import ru.zenrenix.taxophone.view.view.base.BaseViewContainerLayout;

public class SpecialTransportPlaceholderView extends BaseViewContainerLayout {

    private ConstraintLayout cancelLayout;
    private ConstraintLayout callLayout;
    private ConstraintLayout historyLayout;
    private SpecialTransportBottomView.DisplayType displayType;

    public SpecialTransportPlaceholderView(Context context) {
        super(context);
        initView();
    }

    /**
     * Both finders return null for a null layout instead of throwing.
     */
    private ImageView findOrderImage(ViewGroup buttonLayout) {
        if (buttonLayout != null) {
            return buttonLayout.findViewById(R.id.order_button_image);
        }
        return null;
    }

    private TextView findButtonText(ViewGroup buttonLayout) {
        if (buttonLayout != null) {
            return buttonLayout.findViewById(R.id.button_text);
        }
        return null;
    }

    private void initView() {
        LayoutInflater.from(getContext()).inflate(R.layout.layout_sp_transport_bottom_view_placeholder, this, true);

        findViews();
        applyPlaceholderColors();
    }

    private void findViews() {
        cancelLayout = findViewById(R.id.order_cancel_button_placeholder);
        callLayout = findViewById(R.id.driver_call_button_placeholder);
        historyLayout = findViewById(R.id.back_history_button_placeholder);
    }

    /**
     * Runs from the constructor, before setDisplayType can be called, so displayType is still null
     * here. The else branch therefore pulses the cancel placeholder, and also the call placeholder
     * when a phone is known.
     */
    private void applyPlaceholderColors() {
        if (displayType == SpecialTransportBottomView.DisplayType.HISTORY) {
            ViewAnimUtils.startGradientPulse(getContext(), ViewAnimUtils.getGradientDrawable(findOrderImage(historyLayout)), R.color.placeholder_color);
            ViewAnimUtils.startGradientPulse(getContext(), ViewAnimUtils.getGradientBackground(findButtonText(historyLayout)), R.color.placeholder_color);
        } else {
            if (BundlesStatusActivity.CallHelper.hasDriverPhone() || BundlesStatusActivity.CallHelper.hasCompanyPhone()) {
                ViewAnimUtils.startGradientPulse(getContext(), ViewAnimUtils.getGradientDrawable(findOrderImage(callLayout)), R.color.placeholder_color);
                ViewAnimUtils.startGradientPulse(getContext(), ViewAnimUtils.getGradientBackground(findButtonText(callLayout)), R.color.placeholder_color);
            }
            ViewAnimUtils.startGradientPulse(getContext(), ViewAnimUtils.getGradientDrawable(findOrderImage(cancelLayout)), R.color.placeholder_color);
            ViewAnimUtils.startGradientPulse(getContext(), ViewAnimUtils.getGradientBackground(findButtonText(cancelLayout)), R.color.placeholder_color);
        }
    }

    private void showHistoryState() {
        historyLayout.setVisibility(VISIBLE);
        callLayout.setVisibility(GONE);
        cancelLayout.setVisibility(GONE);
    }

    private void showOrderState() {
        cancelLayout.setVisibility(VISIBLE);
        if (BundlesStatusActivity.CallHelper.hasDriverPhone() || BundlesStatusActivity.CallHelper.hasCompanyPhone()) {
            callLayout.setVisibility(VISIBLE);
        } else {
            callLayout.setVisibility(GONE);
        }
        historyLayout.setVisibility(GONE);
    }

    /**
     * Only ORDER and HISTORY are handled. ATTRS or null keeps the visibilities from the inflated
     * layout or from an earlier call.
     */
    @Override
    protected void fillContainer() {
        if (displayType == SpecialTransportBottomView.DisplayType.ORDER) {
            showOrderState();
        } else if (displayType == SpecialTransportBottomView.DisplayType.HISTORY) {
            showHistoryState();
        }
    }

    /**
     * Read only by fillContainer, because the pulse targets are already chosen during
     * construction.
     */
    public void setDisplayType(SpecialTransportBottomView.DisplayType type) {
        this.displayType = type;
    }
}
