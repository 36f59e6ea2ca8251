/*
 * A bottom bar for the special-transport screen that shows one of three button sets chosen by
 * DisplayType: for ORDER, a cancel or close-bundle button plus an optional call button; for
 * HISTORY, a back-to-history button; for ATTRS, a single close button. The constructor inflates
 * the layout, finds the four button views and routes cancel, history and close clicks to the
 * ActionListener. Callers set the display type and then call fillContainer to apply it. The call
 * button's click handler and enabled state come from outside. The ORDER state reads the stored
 * order list from AppSettings and phone availability from BundlesStatusActivity.CallHelper.
 */
package ru.zenrenix.taxophone.view.view.special_transport_state;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.DrawableRes;
import androidx.annotation.Keep;
import androidx.annotation.StringRes;
import androidx.constraintlayout.widget.ConstraintLayout;

import java.util.List;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.core.settings.AppSettings;
import ru.zenrenix.taxophone.provider.special_transport_provider.models.SpecialTransportOrder;
import ru.zenrenix.taxophone.utils.BitmapUtils;
import ru.zenrenix.taxophone.view.activities.BundlesStatusActivity;
import ru.zenrenix.taxophone.view.view.base.BaseViewContainerLayout;

public class SpecialTransportBottomView extends BaseViewContainerLayout {

    private ConstraintLayout cancelButtonLayout;
    private ConstraintLayout callDriverLayout;
    private ConstraintLayout historyButtonLayout;
    private Button closeButton;
    private DisplayType displayType;
    /**
     * Becomes true only after a cancel or history click that reached a listener, and no code in
     * this class resets it.
     */
    private boolean cancelClicked;
    /**
     * Guards the one-time padding enlargement in showOrderState, so repeated fillContainer calls
     * in ORDER state do not grow the icon padding by another 25 percent each time.
     */
    private boolean cancelActionSet;
    private ActionListener listener;

    public SpecialTransportBottomView(Context context) {
        super(context);
        initView();
    }

    private void initView() {
        LayoutInflater.from(getContext()).inflate(R.layout.layout_special_transport_bottom_view, this, true);

        findViews();
        setupCancelButton();
        setupCloseButton();
        setupHistoryButton();
    }

    private void setupCloseButton() {
        closeButton.setText(R.string.fragment_referral_code_checked_button);
        closeButton.setOnClickListener(this::onCloseClicked);
    }

    private void findViews() {
        cancelButtonLayout = findViewById(R.id.order_cancel_button);
        callDriverLayout = findViewById(R.id.driver_call_button);
        historyButtonLayout = findViewById(R.id.back_history_button);
        closeButton = findViewById(R.id.close_attrs);
    }

    /**
     * True only when the stored list is non-empty and every non-null order is completed; null
     * entries are skipped. For example, [completed, null] gives true, [completed, not completed]
     * gives false, and an empty list gives false.
     */
    private boolean allItemsCompleted() {
        List<SpecialTransportOrder> list = AppSettings.getInstance().getSpecialTransportOrders();
        if (list.isEmpty()) {
            return false;
        }
        for (SpecialTransportOrder order : list) {
            if (order != null && !order.isCompleted()) {
                return false;
            }
        }
        return true;
    }

    private void onCloseClicked(View view) {
        if (listener != null) {
            listener.onClose();
        }
    }

    /**
     * The history button is wired to this handler too, so going back to history also reports
     * onCancel. The flag is set after the callback, and only when a listener exists.
     */
    private void onCancelClicked(View view) {
        if (listener != null) {
            listener.onCancel();
            cancelClicked = true;
        }
    }

    /**
     * Clicks are bound to the inner order_button_clickable_back view, not to the layout itself. A
     * null layout, a null listener or a missing inner view leaves things unchanged.
     */
    private void setClickListener(ViewGroup buttonLayout, OnClickListener onClickListener) {
        if (buttonLayout != null && onClickListener != null) {
            View v = buttonLayout.findViewById(R.id.order_button_clickable_back);
            if (v != null) {
                v.setOnClickListener(onClickListener);
            }
        }
    }

    /**
     * A disabled button also dims its icon to 45 percent opacity, and enabling the button restores
     * full opacity.
     */
    private void setButtonEnabled(ViewGroup buttonLayout, boolean enabled) {
        if (buttonLayout != null) {
            View v = buttonLayout.findViewById(R.id.order_button_clickable_back);
            if (v != null) {
                v.setEnabled(enabled);
            }
            ImageView iconView = buttonLayout.findViewById(R.id.order_button_image);
            if (iconView != null) {
                iconView.setAlpha(enabled ? 1.0f : 0.45f);
            }
        }
    }

    private void setButtonIcon(ViewGroup buttonLayout, @DrawableRes int resId) {
        if (buttonLayout != null) {
            ImageView iconView = buttonLayout.findViewById(R.id.order_button_image);
            if (iconView != null) {
                iconView.setImageDrawable(BitmapUtils.getDrawable(resId));
            }
        }
    }

    private void setupCancelButton() {
        setCancelAction(cancelButtonLayout);
    }

    private void setCancelAction(ViewGroup buttonLayout) {
        setClickListener(buttonLayout, this::onCancelClicked);
    }

    private void setupHistoryButton() {
        setCancelAction(historyButtonLayout);
    }

    private void showAttrsState() {
        closeButton.setVisibility(View.VISIBLE);
        historyButtonLayout.setVisibility(View.INVISIBLE);
        callDriverLayout.setVisibility(View.INVISIBLE);
        cancelButtonLayout.setVisibility(View.INVISIBLE);
    }

    private void showHistoryState() {
        setButtonText(historyButtonLayout, R.string.bundles_history_menu_title);
        setButtonIcon(historyButtonLayout, R.drawable.ic_back_to_history);
        historyButtonLayout.setVisibility(View.VISIBLE);
        callDriverLayout.setVisibility(View.INVISIBLE);
        cancelButtonLayout.setVisibility(View.INVISIBLE);
        closeButton.setVisibility(View.INVISIBLE);
    }

    private void showOrderState() {
        // The label switches to close-bundle when allItemsCompleted is true and to cancel-bundle
        // otherwise, so it reflects the order list as it is when fillContainer runs.
        setCancelButtonText(allItemsCompleted() ? R.string.special_transport_close_bundle : R.string.special_transport_cancel_bundle);
        setButtonIcon(cancelButtonLayout, R.drawable.ic_order_cancel);
        if (!cancelActionSet) {
            cancelActionSet = true;
            //Resize padding for icon
            ImageView iconView = cancelButtonLayout.findViewById(R.id.order_button_image);
            enlargePadding(iconView);
        }
        cancelButtonLayout.setVisibility(View.VISIBLE);

        // The call button appears if either a driver phone or a company phone is known. INVISIBLE
        // is used rather than GONE, so the hidden button keeps its space in the layout.
        if (BundlesStatusActivity.CallHelper.hasDriverPhone() || BundlesStatusActivity.CallHelper.hasCompanyPhone()) {
            callDriverLayout.setVisibility(View.VISIBLE);
            setButtonText(callDriverLayout, R.string.call_and_exit_dialog_call_btn);
            setButtonIcon(callDriverLayout, R.drawable.ic_phone);
        } else {
            callDriverLayout.setVisibility(View.INVISIBLE);
        }

        historyButtonLayout.setVisibility(View.INVISIBLE);
        closeButton.setVisibility(View.INVISIBLE);
    }

    /**
     * All four sides are set from the left padding times 1.25, truncated to int, so a left padding
     * of 8 becomes 10 on every side. The existing top, right and bottom values are discarded.
     */
    private void enlargePadding(ImageView iconView) {
        if (iconView != null) {
            iconView.setPadding((int) (iconView.getPaddingLeft() * 1.25f),
                    (int) (iconView.getPaddingLeft() * 1.25f),
                    (int) (iconView.getPaddingLeft() * 1.25f),
                    (int) (iconView.getPaddingLeft() * 1.25f));
            iconView.requestLayout();
        }
    }

    @Override
    public void fillContainer() {
        // A null display type leaves the visibility of every button as it was.
        if (displayType == DisplayType.ORDER) {
            showOrderState();
        } else if (displayType == DisplayType.HISTORY) {
            showHistoryState();
        } else if (displayType == DisplayType.ATTRS) {
            showAttrsState();
        }
    }

    public boolean isCancelClicked() {
        return cancelClicked;
    }

    public void setButtonText(ViewGroup buttonLayout, @StringRes int resId) {
        if (buttonLayout != null) {
            TextView buttonTextView = buttonLayout.findViewById(R.id.button_text);
            if (buttonTextView != null) {
                buttonTextView.setText(resId);
            }
        }
    }

    public void setCallDriverClickHandler(OnClickListener onClickListener) {
        setClickListener(callDriverLayout, onClickListener);
    }

    public void setCancelButtonText(@StringRes int resId) {
        setButtonText(cancelButtonLayout, resId);
    }

    /**
     * Takes effect only on the next fillContainer call.
     */
    public void setDisplayType(DisplayType type) {
        this.displayType = type;
    }

    public void setDriverCallEnableState(boolean enable) {
        setButtonEnabled(callDriverLayout, enable);
    }

    public void setListener(ActionListener listener) {
        this.listener = listener;
    }

    @Keep
    public enum DisplayType {

        ORDER,
        HISTORY,
        ATTRS
    }

    public interface ActionListener {

        void onCancel();
        void onClose();
    }
}
