/*
 * Shows an Android widget where a signed-in user turns bonus spending on or off and chooses either
 * the largest allowed amount or a typed one, then writes that choice into PaymentManager.
 * fillContainer drives the refresh: updateViews reads BonusInfo from AccountHolder and
 * PaymentOptions from PaymentManager, then sets the switch, the two radio items, the hints and the
 * balance count. The switch, the text watcher, the Done key and detaching store amounts through
 * setBonusCurrent, while the radio items write to PaymentManager directly. The cap comes from
 * getComputedBonusMaxValue, and getRoundedBonusValue snaps typed amounts to the bonus step. Call
 * setDisplayMode before fillContainer, because most methods branch on the mode.
 */
package ru.zenrenix.taxophone.view.view.main_menu;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.DigitsKeyListener;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Keep;
import androidx.appcompat.widget.SwitchCompat;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.core.content.ContextCompat;

import io.reactivex.disposables.Disposable;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.core.account.AccountHolder;
import ru.zenrenix.taxophone.core.account.client.BonusInfo;
import ru.zenrenix.taxophone.core.analytics.Analytics;
import ru.zenrenix.taxophone.core.crewtypes.CrewTypeManager;
import ru.zenrenix.taxophone.order_flow.OrderManager;
import ru.zenrenix.taxophone.payment.PaymentManager;
import ru.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import ru.zenrenix.taxophone.provider.order_provider.models.preliminary_cost_calculating_models.OrderPreliminaryInfo;
import ru.zenrenix.taxophone.provider.payment_provider.models.PaymentOptions;
import ru.zenrenix.taxophone.utils.BitmapUtils;
import ru.zenrenix.taxophone.utils.HtmlUtils;
import ru.zenrenix.taxophone.utils.NumberUtils;
import ru.zenrenix.taxophone.view.activities.PaymentOptionsActivity;
import ru.zenrenix.taxophone.view.view.CustomRadioButtonItemView;
import ru.zenrenix.taxophone.view.view.base.BaseViewContainerLayout;

/**
 * Представляет собой view выбора использования бонусов в меню.
 */
public class MenuBonusView extends BaseViewContainerLayout {
    /**
     * Locale decimal separator. Typed text is changed to "." before parsing and changed back for
     * display, and it is the only non-digit the key listener accepts.
     */
    private static final String decimalSeparator = NumberUtils.getDecimalSeparator();
    /**
     * Matches only a whole string that ends in a second separator after a number with a fraction,
     * such as "12.5."; group 1 keeps the part before that last dot, "12.5".
     */
    private static final Pattern valuePattern = Pattern.compile("^(.+?\\..+)\\.");
    /**
     * Matches text made of two or more zeros and nothing else, such as "000"; onTextChanged
     * collapses such text to a single "0".
     */
    private static final Pattern zeroPattern = Pattern.compile("^0{2,}$");
    /**
     * Decides where amounts go: UNCREATED_ORDER writes the deposit and notifies the listener, and
     * CREATED_ORDER writes the tip amount and the desk payment flags. It stays UNCREATED_ORDER
     * until setDisplayMode is called.
     */
    private DisplayMode displayMode = DisplayMode.UNCREATED_ORDER;
    /**
     * Makes the typed-input analytics event fire at most once per view instance, because nothing
     * sets it back to true.
     */
    private boolean firstChange = true;
    /**
     * Constraint root that updateHints and updateMinLimitHints rewrite so the shared max hint
     * moves between two anchors.
     */
    private ConstraintLayout rootView;
    /**
     * Section heading that updateTitleVisibility hides inside PaymentOptionsActivity;
     * titleTextView is the separate clickable label that toggles the switch.
     */
    private TextView titleView;
    private ImageView iconView;
    private TextView titleTextView;
    private TextView countView;
    private SwitchCompat bonusSwitch;
    private EditText valueInput;
    private TextView stepHintView;
    private TextView maxHintView;
    private TextView minLimitMsgView;
    private TextView minLimitValueView;
    private CustomRadioButtonItemView maxUsageItem;
    private CustomRadioButtonItemView customUsageItem;
    /**
     * Optional: every call on it is null-checked, so without a listener the view still works and
     * simply sends no events.
     */
    private BonusListener listener;
    /**
     * A single instance is created in initViews. Removal only works when this exact reference is
     * passed, so the same field is used for every remove and add around text the code writes
     * itself.
     */
    private TextWatcher textWatcher;
    private Disposable disposable;

    public MenuBonusView(final Context context) {
        super(context);
        initViews();
    }

    /**
     * Конструктор
     */
    public MenuBonusView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    /**
     * Only the Done action is consumed. Returning false for any other action leaves it to the
     * default editor handling.
     */
    private boolean handleEditorAction(final TextView view, final int imeOptions, final KeyEvent event) {
        if (imeOptions == EditorInfo.IME_ACTION_DONE) {
            // Detached so the formatted text written below is not parsed and clamped again by
            // afterTextChanged.
            valueInput.removeTextChangedListener(textWatcher);

            // Snaps the stored amount to the bonus step. For example, with 130 stored, a step of
            // 50 and a cap of 200, the field becomes 150.
            final double value = getRoundedBonusValue();
            final String format = PaymentManager.getInstance().getMerchantDesk();
            valueInput.setText(String.format(format, value));

            // The snapped value replaces whatever the watcher stored while the user was typing.
            setBonusCurrent(value);
            hideKeyboard(valueInput);
            valueInput.clearFocus();

            valueInput.addTextChangedListener(textWatcher);
            return true;
        } else {
            return false;
        }
    }

    /**
     * Runs when the user changes the switch, once updateViews has attached this listener. The used
     * flag is written first, so isBonusUsed already reports the new state in the calls below.
     */
    private void onBonusSwitchChanged(final CompoundButton buttonView, final boolean isChecked) {
        PaymentManager.getInstance().getOptions().setBonusUsed(isChecked);
        final PaymentOptions options = PaymentManager.getInstance().getOptions();
        if (isChecked) {
            // Stores the cap before the availability check, so turning the switch on always stores
            // the computed maximum. Without BonusInfo that maximum is 0 in both modes.
            setBonusCurrent(getComputedBonusMaxValue());
            if (isBonusAvailable()) {
                // Shows the count and writes the cap into the input. While the watcher is
                // attached, that setText also passes through afterTextChanged, which stores the
                // same value again.
                applyAvailableMaxBonus();
                updateInputVisibility();
                updateHints();
            }

            sendBonusCheckedEvent();

            // Turning the switch on always starts with the maximum option, which hides the input
            // and closes the keyboard.
            selectMaxUsage();
        } else {

            if (options != null) {
                // An empty field is ignored by the watcher, so the 0 has to be stored explicitly
                // on the next line.
                valueInput.setText(null);
                setBonusCurrent(0);
                options.setBonusUsed(false);
            }

            hideInputs();
        }

        // When bonuses are unavailable, the options keep their previous enabled state whatever the
        // switch shows.
        if (isBonusAvailable()) {
            valueInput.setEnabled(isChecked);
            maxUsageItem.setEnabled(isChecked);
            customUsageItem.setEnabled(isChecked);
        }
    }

    private void hideKeyboardNow() {
        hideKeyboard(valueInput);
    }

    private void onTitleClicked(final View view) {
        // The label toggles the switch only while the switch is visible and enabled, so a hidden
        // or disabled switch cannot be flipped through the label.
        if ((bonusSwitch.getVisibility() == VISIBLE) && bonusSwitch.isEnabled()) {
            bonusSwitch.setChecked(!bonusSwitch.isChecked());
        }
    }

    private void notifyBonusChangedByInput() {
        if (firstChange) {
            firstChange = false;

            // Logged only while firstChange is still true.
            Analytics.getInstance().logEvent("on_bonus_change_by_input", new Bundle());
        }
    }

    private void sendBonusCheckedEvent() {
        Analytics.getInstance().logEvent("on_bonus_checked", new Bundle());
    }

    /**
     * Shows the count and prefills the cap only for an authorized account with available bonuses.
     * Otherwise it blanks the count and the input and stores 0. Both stores are skipped when
     * PaymentOptions is null.
     */
    private void applyAvailableMaxBonus() {
        final PaymentOptions options = PaymentManager.getInstance().getOptions();

        if (!(AccountHolder.getInstance().isAuthorized() && isBonusAvailable())) {
            countView.setText(null);
            countView.setVisibility(INVISIBLE);

            valueInput.setText(null);
            if (options != null) {
                setBonusCurrent(0);
            }
        } else {

            updateBonusCount();
            countView.setVisibility(VISIBLE);

            if (options != null) {
                setBonusCurrent(getComputedBonusMaxValue());
                valueInput.setText(formatBonus(getComputedBonusMaxValue()));
            }
        }
    }

    /**
     * Selects the typed-amount option: exactly one radio item ends up checked, and both redraw
     * through fillContainer.
     */
    private void selectCustomUsage() {
        customUsageItem.setChecked(true);
        maxUsageItem.setChecked(false);
        maxUsageItem.fillContainer();
        customUsageItem.fillContainer();
        // The input becomes visible only when bonuses are available, but it is enabled in either
        // case.
        valueInput.setVisibility(isBonusAvailable() ? VISIBLE : GONE);
        valueInput.setEnabled(true);

        if (displayMode == DisplayMode.UNCREATED_ORDER) {
            // For a new order the field is prefilled with the cap, and the listener is told right
            // away.
            valueInput.setText(formatBonus(getComputedBonusMaxValue()));

            if (listener != null) {
                listener.onBonusChanged();
            }
        } else {
            // For a created order, the current tip amount is reused when it is above -1, and the
            // cap is used otherwise. For example, 80 is shown formatted, while -1 shows the cap.
            final double tipAmount = PaymentManager.getInstance().getMaxTipAmount();
            if (tipAmount > -1) {
                valueInput.setText(formatBonus(tipAmount));
            } else {
                valueInput.setText(formatBonus(getComputedBonusMaxValue()));
            }
        }

        // Focus plus keyboard let the user type the amount at once.
        valueInput.requestFocus();
        showKeyboard();

        // Picking a custom amount on a created order turns both desk payment flags off;
        // selectMaxUsage turns them back on.
        if (displayMode == DisplayMode.CREATED_ORDER) {
            PaymentManager.getInstance().updateDeskPaymentFlag(false);
            PaymentManager.getInstance().setDeskPaymentFlag(false);
        }
    }

    /**
     * For an authorized user, writes the stored amount rounded to two decimals while bonuses are
     * in use, or empties the field when they are not. For a signed-out user the input is left
     * unchanged. updateViews calls it with the watcher detached.
     */
    private void refreshSelectedValue() {
        if (AccountHolder.getInstance().isAuthorized()) {
            if (PaymentManager.getInstance().getOptions().isBonusUsed()) {
                if (PaymentManager.getInstance().getOptions() != null) {
                    final double bonusValue = NumberUtils.round(getCurrentBonusValue(), 2);
                    valueInput.setText(formatBonus(bonusValue));
                }
            } else {
                valueInput.setText(null);
            }
        }
    }

    /**
     * Builds the step hint and the maximum hint. Each is shown only when its value is positive and
     * BonusInfo asks for it. With no BonusInfo, or with bonuses unavailable, both are cleared and
     * hidden.
     */
    private void updateHints() {
        final BonusInfo bonusInfo = AccountHolder.getInstance().getBonusInfo();
        final PaymentManager paymentManager = PaymentManager.getInstance();

        if ((bonusInfo == null) || !isBonusAvailable()) {
            maxHintView.setText(null);
            maxHintView.setVisibility(GONE);

            stepHintView.setText(null);
            stepHintView.setVisibility(GONE);
        } else {
            final double bonusStepRounding = bonusInfo.getRounding();
            final String bonusStepHint = String.format(paymentManager.getMerchantDesk(), bonusStepRounding);
            // The number is formatted first and then inserted into the localized template. indexOf
            // finds where it landed, so only that number is coloured; if the formatted step is
            // "50", the span covers just those two characters.
            final String formattedBonusStepHint = String.format(getResources().getString(R.string.bonus_slider_step_hint), bonusStepHint);
            if (bonusStepRounding > 0 && bonusInfo.isRoundingHintVisible()) {
                final int startIndex = formattedBonusStepHint.indexOf(bonusStepHint);
                final int endIndex = startIndex + bonusStepHint.length();
                final int foregroundColor = ContextCompat.getColor(getContext(), R.color.settings_text_color);
                stepHintView.setText(HtmlUtils.getColoredText(formattedBonusStepHint, startIndex, endIndex, foregroundColor));
                stepHintView.setVisibility(VISIBLE);
            }

            final double bonusMaxValue = bonusInfo.getMaxPaymentSum();
            if (bonusMaxValue > 0 && bonusInfo.isMaxPaymentHintVisible()) {
                final String bonusMaxHint = String.format(paymentManager.getMerchantDesk(), bonusMaxValue);
                final String formattedBonusMaxHint = String.format(getResources().getString(R.string.activity_balance_bonus_max), bonusMaxHint);
                final int startIndex = formattedBonusMaxHint.indexOf(bonusMaxHint);
                final int endIndex = startIndex + bonusMaxHint.length();
                final int foregroundColor = ContextCompat.getColor(getContext(), R.color.settings_text_color);
                maxHintView.setText(HtmlUtils.getColoredText(formattedBonusMaxHint, startIndex, endIndex, foregroundColor));
                maxHintView.setVisibility(VISIBLE);

                // The max hint is shared with updateMinLimitHints, which anchors it under the
                // min-limit value; here it is moved under the input instead. ConstraintSet edits
                // take effect only at applyTo, so clone, connect and apply must run in this order.
                final ConstraintSet constraintSet = new ConstraintSet();
                constraintSet.clone(rootView);
                constraintSet.connect(R.id.bonus_max_hint, ConstraintSet.TOP, R.id.bonus_selected_value, ConstraintSet.BOTTOM, (int) getResources().getDimension(R.dimen.bonus_hint_margin));
                constraintSet.applyTo(rootView);
            }
        }
    }

    /**
     * Selects the maximum option. The input is hidden and disabled and the keyboard closed,
     * because no amount is typed in this mode.
     */
    private void selectMaxUsage() {
        maxUsageItem.setChecked(true);
        customUsageItem.setChecked(false);
        customUsageItem.fillContainer();
        maxUsageItem.fillContainer();
        valueInput.setVisibility(GONE);
        valueInput.setEnabled(false);
        hideKeyboard(valueInput);

        if (displayMode == DisplayMode.UNCREATED_ORDER) {
            // For a new order, auto tips are turned on, the deposit is reset to 0 and the listener
            // is told; no cap is stored by this branch.
            PaymentManager.getInstance().setAutoTips(true);
            PaymentManager.getInstance().setDeposit(0);

            if (listener != null) {
                listener.onBonusChanged();
            }
        } else {
            // For a created order, the cap goes straight into the tip amount and both desk payment
            // flags are set.
            PaymentManager.getInstance().setAutoTips(true);
            PaymentManager.getInstance().setTipAmount(getComputedBonusMaxValue());
            PaymentManager.getInstance().updateDeskPaymentFlag(true);
            PaymentManager.getInstance().setDeskPaymentFlag(true);
        }
    }

    private void updateTitleVisibility() {
        // The text is set in every host, but the heading is shown only outside
        // PaymentOptionsActivity.
        titleView.setText(R.string.select_payment_options_bonus);

        if (getContext() instanceof PaymentOptionsActivity) {
            titleView.setVisibility(GONE);
        } else {
            titleView.setVisibility(VISIBLE);
        }
    }

    /**
     * Main refresh, called from fillContainer. The icon, title and count colour are reset first,
     * because updateMinLimitHints recolours them in the disabled case.
     */
    private void updateViews() {
        final Drawable icon = BitmapUtils.getTintedDrawable(R.drawable.ic_bonus, R.color.accent);
        iconView.setImageDrawable(icon);

        titleTextView.setText(R.string.main_menu_bonus_title);

        countView.setTextColor(ContextCompat.getColor(getContext(), R.color.vtm_info_text_color));

        if (isBonusEnabled()) {
            final PaymentOptions options = PaymentManager.getInstance().getOptions();

            // In this method, "applied" means in use or a positive bonus sum in both modes.
            // isBonusApplied(), by contrast, ignores the sum for new orders.
            final boolean isBonusApplied = options.isBonusUsed() || (options.getBonusSum() > 0);
            bonusSwitch.setVisibility(VISIBLE);
            // Both listeners are detached while the switch state and text are restored. This keeps
            // setChecked from firing onBonusSwitchChanged and stops the refreshed text from being
            // parsed. Both listeners are reattached just below.
            bonusSwitch.setOnCheckedChangeListener(null);
            valueInput.removeTextChangedListener(textWatcher);
            bonusSwitch.setChecked(isBonusApplied);
            titleTextView.setVisibility(View.VISIBLE);
            valueInput.setEnabled(isBonusApplied);
            maxUsageItem.setEnabled(isBonusApplied);
            customUsageItem.setEnabled(isBonusApplied);

            refreshSelectedValue();
            if (isBonusApplied) {
                updateHints();
            }
            bonusSwitch.setOnCheckedChangeListener(getOnCheckedChangeListener());
            valueInput.addTextChangedListener(textWatcher);
            // Runs after the listeners are back, and shows or hides the inputs according to
            // isBonusApplied().
            updateBonusState();
            hideMinLimitHints();

            if (displayMode == DisplayMode.CREATED_ORDER) {
                // On a created order with the card charged on the order, the maximum option wins
                // when the order is paid on desk, or when any two of the maximum bonus sum, the
                // current bonus sum and the available balance are equal (for example, max sum 200
                // and sum 200). Both select methods write to PaymentManager, so this refresh also
                // stores values.
                if (PaymentManager.getInstance().isCardChargedOnOrder() && (PaymentManager.getInstance().isOrderPaidOnDesk() ||
                        options.getMaxBonusSum() == options.getBonusSum() ||
                        options.getMaxBonusSum() == getBonusMaxValue() ||
                        options.getBonusSum() == getBonusMaxValue())) {
                    maxUsageItem.setChecked(true);

                    selectMaxUsage();
                } else {
                    customUsageItem.setChecked(true);

                    selectCustomUsage();
                }
            } else {
                // For a new order the option is restored only when the order is ready: a zero sum
                // selects maximum and a nonzero sum selects custom. When bonuses are not applied,
                // neither option changes, and nothing is written to PaymentManager here.
                if (OrderManager.getInstance().isOrderReady() && isBonusEnabled()) {
                    if (isBonusApplied && options.getBonusSum() == 0.0) {
                        maxUsageItem.setChecked(true);
                        customUsageItem.setChecked(false);
                        valueInput.setVisibility(GONE);
                    } else if (isBonusApplied && options.getBonusSum() != 0.0) {
                        customUsageItem.setChecked(true);
                        maxUsageItem.setChecked(false);
                    }
                }
            }

            if (isBonusApplied) {
                // Both items redraw only when bonuses are applied.
                maxUsageItem.fillContainer();
                customUsageItem.fillContainer();
            }

        } else {
            // With bonuses disabled, the switch and every input are hidden and the min-limit
            // explanation takes their place.
            titleTextView.setVisibility(View.GONE);
            bonusSwitch.setVisibility(View.GONE);
            customUsageItem.setVisibility(GONE);
            maxUsageItem.setVisibility(GONE);
            valueInput.setVisibility(GONE);
            maxHintView.setVisibility(GONE);
            stepHintView.setVisibility(GONE);
            updateMinLimitHints();
        }

        // The balance count depends on availability, not on the enabled flag checked above.
        if (isBonusAvailable()) {
            updateBonusCount();
            countView.setVisibility(VISIBLE);
        } else {
            countView.setText(null);
            countView.setVisibility(View.GONE);
        }
    }

    /**
     * When bonuses are unavailable the inputs are hidden. When the order is not ready yet, the
     * method returns without touching any visibility.
     */
    private void updateInputVisibility() {
        if (!isBonusAvailable()) {
            valueInput.setVisibility(GONE);
            maxUsageItem.setVisibility(GONE);
            customUsageItem.setVisibility(GONE);
            stepHintView.setVisibility(GONE);
            return;
        }

        if (!OrderManager.getInstance().isOrderReady()) {
            return;
        }

        // When custom is not checked, the input keeps its current visibility; selectMaxUsage and
        // hideInputs are what hide it.
        if (customUsageItem.isChecked()) {
            valueInput.setVisibility(View.VISIBLE);
        }

        maxUsageItem.setVisibility(View.VISIBLE);
        customUsageItem.setVisibility(View.VISIBLE);
        stepHintView.setVisibility(View.VISIBLE);
    }

    /**
     * Fills the min-limit block shown when bonuses are disabled. Without BonusInfo it changes
     * nothing.
     */
    private void updateMinLimitHints() {
        final BonusInfo bonusInfo = AccountHolder.getInstance().getBonusInfo();
        final PaymentManager paymentManager = PaymentManager.getInstance();

        if (bonusInfo == null) return;

        final double minimumLimit = bonusInfo.getMinLimit();
        final double bonusTotalCount = bonusInfo.getAvailableBonus();

        // A zero minimum or an empty balance shows the no-bonus text. The message view is made
        // INVISIBLE, so it keeps its space in the layout.
        if ((minimumLimit == 0) || (bonusTotalCount <= 0)) {

            minLimitValueView.setText(R.string.no_bonus_str);
            minLimitValueView.setVisibility(VISIBLE);
            minLimitValueView.setTextColor(ContextCompat.getColor(getContext(), R.color.order_history_header_text_color));
            minLimitMsgView.setVisibility(View.INVISIBLE);
            minLimitMsgView.setVisibility(View.INVISIBLE);
            maxHintView.setVisibility(GONE);
        } else {
            minLimitMsgView.setText(R.string.bonus_min_limit_msg);
            minLimitValueView.setTextColor(ContextCompat.getColor(getContext(), R.color.toolbar_title_text_color));

            // Balance above the minimum shows the difference; for example, balance 700 and minimum
            // 500 show 200.
            if (bonusTotalCount > minimumLimit) {
                final String leftToMax = String.format(paymentManager.getMerchantDesk(), (bonusTotalCount - minimumLimit));
                final String minLimitValue = String.format(getResources().getString(R.string.bonus_min_limit_value), leftToMax);
                minLimitValueView.setText(minLimitValue);
            } else {
                // Balance at or below the minimum shows the shortfall, and the max hint states the
                // minimum itself; for example, balance 300 and minimum 500 show 200 and 500.
                final String leftToMax = String.format(paymentManager.getMerchantDesk(), (minimumLimit - bonusTotalCount));
                final String minLimitValue = String.format(getResources().getString(R.string.bonus_min_limit_value), leftToMax);
                minLimitValueView.setText(minLimitValue);

                final String bonusMaxHint = String.format(paymentManager.getMerchantDesk(), minimumLimit);
                final String formattedBonusMaxHint = String.format(getResources().getString(R.string.bonus_left_msg), bonusMaxHint);
                final int startIndex = formattedBonusMaxHint.indexOf(bonusMaxHint);
                final int endIndex = startIndex + bonusMaxHint.length();
                final int foregroundColor = ContextCompat.getColor(getContext(), R.color.settings_text_color);
                maxHintView.setText(HtmlUtils.getColoredText(formattedBonusMaxHint, startIndex, endIndex, foregroundColor));
                maxHintView.setVisibility(VISIBLE);

                final ConstraintSet constraintSet = new ConstraintSet();
                constraintSet.clone(rootView);
                // Anchors the shared max hint under the min-limit value instead of under the
                // input.
                constraintSet.connect(R.id.bonus_max_hint, ConstraintSet.TOP, R.id.bonus_min_limit_value, ConstraintSet.BOTTOM, (int) getResources().getDimension(R.dimen.bonus_hint_margin));
                constraintSet.applyTo(rootView);
            }

            minLimitMsgView.setVisibility(View.VISIBLE);
            minLimitValueView.setVisibility(View.VISIBLE);

            // Icon and count are recoloured for the disabled state; updateViews restores both on
            // the next refresh.
            final Drawable icon = BitmapUtils.getTintedDrawable(R.drawable.ic_bonus, R.color.order_history_text_color);
            iconView.setImageDrawable(icon);

            countView.setTextColor(ContextCompat.getColor(getContext(), R.color.order_history_text_color));
        }
    }

    private void updateBonusCount() {
        // Balance rounded to two places and formatted with the same PaymentManager pattern as
        // every other amount.
        final double defaultValue = NumberUtils.round(getBonusTotalCount(), 2);
        countView.setText(String.format(PaymentManager.getInstance().getMerchantDesk(), defaultValue));
    }

    private void updateBonusState() {
        if (isBonusApplied()) {
            updateInputVisibility();
        } else {
            hideInputs();
        }
    }

    /**
     * With no options this returns false. In UNCREATED_ORDER only the used flag counts; in
     * CREATED_ORDER a positive bonus sum counts too.
     */
    private boolean isBonusApplied() {
        final PaymentOptions options = PaymentManager.getInstance().getOptions();
        if (options == null) {
            return false;
        }

        if (displayMode == DisplayMode.UNCREATED_ORDER) {
            return options.isBonusUsed();
        } else {
            return options.isBonusUsed() || (options.getBonusSum() > 0);
        }
    }

    /**
     * Spendable bonus is the bonuses the account may spend, or 0 without bonus info.
     */
    private double getBonusMaxValue() {
        final BonusInfo bonusInfo = AccountHolder.getInstance().getBonusInfo();
        if (bonusInfo != null) {
            return bonusInfo.getAvailableBonus();
        } else {
            return 0;
        }
    }

    /**
     * Without BonusInfo the step is 1. A step of zero or below skips step handling in
     * getComputedBonusMaxValue and getRoundedBonusValue.
     */
    private double getBonusSumRounding() {
        final BonusInfo bonusInfo = AccountHolder.getInstance().getBonusInfo();
        if (bonusInfo != null) {
            return bonusInfo.getRounding();
        } else {
            return 1;
        }
    }

    /**
     * Reads the same BonusInfo value as getBonusMaxValue, and is used for the displayed count.
     */
    private double getBonusTotalCount() {
        final BonusInfo bonusInfo = AccountHolder.getInstance().getBonusInfo();
        if (bonusInfo != null) {
            return bonusInfo.getAvailableBonus();
        } else {
            return 0;
        }
    }

    /**
     * Largest amount the user may spend for the current mode.
     */
    private double getComputedBonusMaxValue() {
        BigDecimal max;

        // For a new order: min(pre-cost, balance) cut down to a whole number of steps. For
        // example, pre-cost 180, balance 500 and step 50 give 180 minus a remainder of 30, so 150.
        // With no ready order the pre-cost is 0, so the cap is 0.
        if (displayMode == DisplayMode.UNCREATED_ORDER) {
            final BigDecimal preCost = BigDecimal.valueOf(getPreCost());
            final BigDecimal bonusSumLimit = BigDecimal.valueOf(getBonusMaxValue());
            final BigDecimal sumToGrid = BigDecimal.valueOf(preCost.doubleValue());
            final BigDecimal preMax = BigDecimal.valueOf(Math.min(sumToGrid.doubleValue(), bonusSumLimit.doubleValue()));
            final BigDecimal bonusStepRounding = BigDecimal.valueOf(getBonusSumRounding());
            if (bonusStepRounding.doubleValue() > 0) {
                final BigDecimal remainder = preMax.remainder(bonusStepRounding);
                max = preMax.subtract(remainder);
            } else {
                max = BigDecimal.valueOf(preMax.doubleValue());
            }
            return max.doubleValue();
        } else {
            // For a created order: the smaller of the options' maximum bonus sum and the balance,
            // with no step rounding. For example, 300 and 120 give 120; with no options the cap is
            // 0.
            final PaymentOptions paymentOptions = PaymentManager.getInstance().getOptions();
            if (paymentOptions == null) {
                return 0;
            }

            final double bonusMaxValue = BigDecimal.valueOf(paymentOptions.getMaxBonusSum()).doubleValue();
            final double dedicateMaxValue = BigDecimal.valueOf(getBonusMaxValue()).doubleValue();
            final BigDecimal min = BigDecimal.valueOf(Math.min(bonusMaxValue, dedicateMaxValue));

            return min.doubleValue();
        }
    }

    private TextWatcher getCurrentValueTextWatcher() {
        return new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Empty text is skipped, so clearing the field stores nothing.
                final String value = s.toString();
                if (!value.isEmpty()) {
                    final double bonusMaxValue = getComputedBonusMaxValue();
                    // A value of 0 means whole amounts only, which is why a trailing separator is
                    // dropped below.
                    final int maxBoundary = Integer.parseInt(PaymentManager.getInstance().getCurrencyFmt());

                    // Detached so the setText calls below do not re-enter this method.
                    valueInput.removeTextChangedListener(textWatcher);

                    String tempValue = value;
                    if (!decimalSeparator.equals(".")) {
                        // Normalised so Double.parseDouble can read it; for example, "12,5"
                        // becomes "12.5".
                        tempValue = tempValue.replaceAll(decimalSeparator, ".");
                    }

                    boolean hasSeparatorChar = tempValue.contains(".");

                    try {
                        if (hasSeparatorChar) {
                            // A doubled separator collapses, so "12.." becomes "12.".
                            if (tempValue.contains("..")) {
                                tempValue = tempValue.replace("..", ".");
                            }

                            if ((maxBoundary == 0) && (tempValue.endsWith("."))) {
                                tempValue = tempValue.substring(0, tempValue.length() - 1);
                            }

                            // The number of fraction digits allowed. One extra typed digit is
                            // dropped, so with 2, "12.345" becomes "12.34".
                            if ((maxBoundary > 0) && (tempValue.substring(tempValue.indexOf(".") + 1).length() >= (maxBoundary + 1))) {
                                tempValue = tempValue.substring(0, tempValue.length() - 1);
                            }

                            // Strips a second trailing separator, so "12.5." becomes "12.5".
                            final Matcher matcher = valuePattern.matcher(tempValue);
                            if (matcher.matches()) {
                                if (matcher.groupCount() == 1) {
                                    tempValue = matcher.group(1);
                                }
                            }

                            // Rounded to two places, then clamped. Above the cap the field shows
                            // the formatted cap and the cap is stored; for example, cap 150 and
                            // typed 200 give 150.
                            final double inputValue = NumberUtils.round(Double.parseDouble(tempValue), 2);
                            if (inputValue > bonusMaxValue) {
                                valueInput.setText(String.format(PaymentManager.getInstance().getMerchantDesk(), bonusMaxValue));
                                setBonusCurrent(bonusMaxValue);
                            } else if (inputValue < 0) {
                                valueInput.setText(String.format(PaymentManager.getInstance().getMerchantDesk(), 0.0));
                                setBonusCurrent(0.0);
                            } else {

                                // In range, the value is stored and the normalised text is written
                                // back with the locale separator restored, so "12.5" shows as
                                // "12,5". The raw text is kept rather than reformatted, so typing
                                // can continue.
                                setBonusCurrent(inputValue);
                                if (!decimalSeparator.equals(".")) {
                                    tempValue = tempValue.replaceAll("\\.", decimalSeparator);
                                    valueInput.setText(tempValue);
                                } else {
                                    valueInput.setText(tempValue);
                                }
                            }

                        } else {

                            // Without a separator the text is parsed as an int. Text beyond the
                            // int range throws, and the catch empties the field. A value in range
                            // stays as typed and is only stored.
                            final double inputValue = Integer.parseInt(tempValue);
                            if (inputValue > bonusMaxValue) {
                                valueInput.setText(String.format(PaymentManager.getInstance().getMerchantDesk(), bonusMaxValue));
                                setBonusCurrent(bonusMaxValue);
                            } else if (inputValue < 0) {
                                valueInput.setText(String.format(PaymentManager.getInstance().getMerchantDesk(), 0.0));
                                setBonusCurrent(0.0);
                            } else {

                                setBonusCurrent(inputValue);
                            }

                            // Moves the cursor to the end after the text may have been rewritten.
                            valueInput.setSelection(valueInput.getText().length());
                        }
                    } catch (NumberFormatException e) {
                        // Unparsable text is cleared. The watcher is still reattached below, since
                        // the catch does not skip that step.
                        valueInput.setText("");
                    }

                    valueInput.addTextChangedListener(textWatcher);

                    // Counted only while the input has focus, so text the code writes into an
                    // unfocused field does not log the event.
                    if (valueInput.hasFocus()) {
                        notifyBonusChangedByInput();
                    }
                }

                // Keeps the caret at the end even when the empty-text path skipped the parsing.
                if ((valueInput.getText() != null) && (valueInput.getText().length() > 0)) {
                    valueInput.setSelection(valueInput.getText().length());
                }
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                final String value = s.toString();

                // Collapses "00" into "0" with the watcher detached, so the replacement does not
                // trigger this method again.
                if (zeroPattern.matcher(value).matches()) {
                    valueInput.removeTextChangedListener(textWatcher);
                    valueInput.setText("0");
                    valueInput.addTextChangedListener(textWatcher);
                }
            }
        };
    }

    private TextView.OnEditorActionListener getKeActionListener() {
        // Adapts the editor callback to handleEditorAction.
        return (view, imeOptions, event) -> handleEditorAction(view, imeOptions, event);
    }

    private CompoundButton.OnCheckedChangeListener getOnCheckedChangeListener() {
        return (buttonView, isChecked) -> onBonusSwitchChanged(buttonView, isChecked);
    }

    /**
     * Price of the selected crew type from the preliminary order info. It is 0 when the order is
     * not ready, or when either the info or the crew type is missing.
     */
    private double getPreCost() {
        double result = 0;

        if (OrderManager.getInstance().isOrderReady()) {
            final OrderPreliminaryInfo orderInfo = OrderManager.getInstance().getPreliminaryInfo();
            final CrewType selectedCrewType = CrewTypeManager.getInstance().getSelectedCrewType();

            if ((orderInfo != null) && (selectedCrewType != null)) {
                result = orderInfo.getInfoForCrewType(selectedCrewType).getCost();
            }
        }

        return result;
    }

    /**
     * Snaps the current amount to the bonus step within the cap. It returns 0 with no BonusInfo,
     * no options, or bonuses not used with a sum of 0 or less. Several zero results also clear the
     * used flag unless the maximum option is checked.
     */
    private double getRoundedBonusValue() {
        final BonusInfo bonusInfo = AccountHolder.getInstance().getBonusInfo();
        final PaymentOptions paymentOptions = PaymentManager.getInstance().getOptions();

        if ((bonusInfo == null) || (paymentOptions == null) ||
                (!paymentOptions.isBonusUsed() && (paymentOptions.getBonusSum() <= 0))) {

            return 0;
        } else {

            final BigDecimal currentBonusValue = BigDecimal.valueOf(getCurrentBonusValue());
            final BigDecimal bonusSumRounding = BigDecimal.valueOf(bonusInfo.getRounding());

            if (bonusSumRounding.doubleValue() > 0) {
                final BigDecimal bonusSumLimit = BigDecimal.valueOf(getComputedBonusMaxValue());

                // HALF_UP works at the scale of the current value and intValue then truncates:
                // 130.0 / 50 gives 2.6, so 2.
                final int divideResult = currentBonusValue.divide(bonusSumRounding, RoundingMode.HALF_UP).intValue();

                final BigDecimal remainder = currentBonusValue.remainder(bonusSumRounding);
                if (remainder.doubleValue() != 0) {
                    // Half a step decides the direction. For 130 with step 50, the remainder 30 is
                    // at least 25, so the value rounds up to 150 if that fits the cap.
                    final BigDecimal valuePart = bonusSumRounding.divide(BigDecimal.valueOf(2), RoundingMode.HALF_UP);
                    if (remainder.doubleValue() >= valuePart.doubleValue()) {
                        //округление вверх
                        final BigDecimal roundResult = bonusSumRounding.multiply(BigDecimal.valueOf(divideResult + 1));
                        // Above the cap, the fallback is the step times max(divideResult - 1, 1).
                        // For example, 190 with step 50 and cap 180 rounds up to 200, which is too
                        // high, so 100 is returned.
                        if (roundResult.doubleValue() > bonusSumLimit.doubleValue()) {
                            //округление вверх превышает лимит, пробуем округление вниз
                            final BigDecimal result = bonusSumRounding.multiply(BigDecimal.valueOf(Math.max(divideResult - 1, 1)));
                            if (result.doubleValue() > bonusSumLimit.doubleValue()) {

                                // If even that fallback is over the cap, 0 is returned, and the
                                // used flag is cleared unless the maximum option is checked.
                                if (!maxUsageItem.isChecked()) {
                                    paymentOptions.setBonusUsed(false);
                                }

                                return 0;
                            } else {
                                return result.doubleValue();
                            }
                        } else {
                            return roundResult.doubleValue();
                        }

                    } else {
                        //округление вниз
                        final BigDecimal roundResult = bonusSumRounding.multiply(BigDecimal.valueOf(Math.max(divideResult, 1)));
                        if (roundResult.doubleValue() > bonusSumLimit.doubleValue()) {
                            if (!maxUsageItem.isChecked()) {
                                paymentOptions.setBonusUsed(false);
                            }

                            return 0;
                        } else {
                            return roundResult.doubleValue();
                        }
                    }
                } else {
                    // Exact multiple: 0 returns 0 and clears the flag unless maximum is checked. A
                    // positive multiple such as 150 is returned as is, with no cap check.
                    if (divideResult == 0) {
                        if (!maxUsageItem.isChecked()) {
                            paymentOptions.setBonusUsed(false);
                            return 0;
                        } else {
                            return 0;
                        }
                    } else if ((divideResult > 0) && (remainder.doubleValue() == 0)) {
                        return currentBonusValue.doubleValue();
                    } else {
                        return 0;
                    }
                }
            } else {
                // With no step, the result is min(current, cap), so 130 with cap 120 gives 120. A
                // zero amount returns 0 and clears the flag unless maximum is checked.
                if (currentBonusValue.doubleValue() != 0) {

                    return Math.min(currentBonusValue.doubleValue(), getComputedBonusMaxValue());
                } else {
                    if (!maxUsageItem.isChecked()) {
                        paymentOptions.setBonusUsed(false);
                        return 0;
                    } else {
                        return 0;
                    }
                }
            }
        }
    }

    private boolean isBonusAvailable() {
        final BonusInfo bonusInfo = AccountHolder.getInstance().getBonusInfo();
        if (bonusInfo != null) {
            return bonusInfo.isAvailable();
        } else {
            return false;
        }
    }

    /**
     * Every displayed amount uses this PaymentManager format pattern.
     */
    private String formatBonus(final double value) {
        return String.format(PaymentManager.getInstance().getMerchantDesk(), value);
    }

    private void hideInputs() {
        valueInput.setVisibility(GONE);
        maxUsageItem.setVisibility(GONE);
        customUsageItem.setVisibility(GONE);
        stepHintView.setVisibility(GONE);
        maxHintView.setVisibility(GONE);
        stepHintView.setVisibility(GONE);
    }

    private void hideMinLimitHints() {
        minLimitMsgView.setVisibility(GONE);
        minLimitValueView.setVisibility(GONE);
    }

    /**
     * The layout must be inflated before bindViews looks up its children, and the watcher is
     * created before anything adds it.
     */
    private void initViews() {
        LayoutInflater.from(getContext()).inflate(R.layout.layout_menu_bonus_view, this, true);

        bindViews();
        ensureTextWatcher();

        setupTitleClick();
        setupMaxUsage();
        setupCustomUsage();
    }

    /**
     * Single store for amounts. UNCREATED_ORDER writes the deposit and notifies the listener;
     * CREATED_ORDER writes the tip amount without notifying.
     */
    private void setBonusCurrent(final double value) {
        if (displayMode == DisplayMode.UNCREATED_ORDER) {
            PaymentManager.getInstance().setDeposit(value);

            if (listener != null) {
                listener.onBonusChanged();
            }
        } else {
            PaymentManager.getInstance().setTipAmount(value);
        }
    }

    /**
     * Both options start unchecked and disabled. onBonusSwitchChanged or updateViews enables them.
     */
    private void setupCustomUsage() {
        customUsageItem.setTitle(R.string.bonus_custom_usage_title);
        customUsageItem.setChecked(false);
        customUsageItem.setEnabled(false);
        customUsageItem.setListener(() -> selectCustomUsage());
    }

    private void setupMaxUsage() {
        maxUsageItem.setTitle(R.string.bonus_max_usage_title);
        maxUsageItem.setChecked(false);
        maxUsageItem.setEnabled(false);
        maxUsageItem.setListener(() -> selectMaxUsage());
    }

    private void setupTitleClick() {
        titleTextView.setOnClickListener(view -> onTitleClicked(view));
    }

    private void setupInput() {
        // Long click is off, so the text context menu is unavailable. Keys are limited to digits
        // and the locale separator, and the input stays hidden until an option shows it.
        valueInput.setLongClickable(false);
        valueInput.setKeyListener(DigitsKeyListener.getInstance("0123456789" + decimalSeparator));
        valueInput.setOnEditorActionListener(getKeActionListener());
        valueInput.setVisibility(GONE);
    }

    private void ensureTextWatcher() {
        // Creates the watcher only once, so every later remove call matches the instance that was
        // added.
        if (textWatcher == null) {
            textWatcher = getCurrentValueTextWatcher();
        }
    }

    private void bindViews() {
        rootView = findViewById(R.id.bonus_root_view);
        titleView = findViewById(R.id.view_title);
        iconView = findViewById(R.id.bonus_icon);
        titleTextView = findViewById(R.id.bonus_title);
        countView = findViewById(R.id.bonus_count);
        bonusSwitch = findViewById(R.id.bonus_switch);
        valueInput = findViewById(R.id.bonus_selected_value);
        stepHintView = findViewById(R.id.bonus_step_hint);
        maxHintView = findViewById(R.id.bonus_max_hint);
        minLimitMsgView = findViewById(R.id.bonus_min_limit_msg);
        minLimitValueView = findViewById(R.id.bonus_min_limit_value);
        maxUsageItem = findViewById(R.id.bonus_view_max_usage);
        customUsageItem = findViewById(R.id.bonus_view_custom_usage);

        setupInput();
    }

    /**
     * Enabled and available are separate BonusInfo flags. Enabled chooses between the switch and
     * the min-limit block, while available controls the inputs, hints and count.
     */
    private boolean isBonusEnabled() {
        final BonusInfo bonusInfo = AccountHolder.getInstance().getBonusInfo();
        if (bonusInfo != null) {
            return bonusInfo.isEnabled();
        } else {
            return false;
        }
    }

    /**
     * Возвращает в родителю событие о нажатии на бэкпресс
     * @return результат выполнения - был ли перехвачен бэкпресс
     */
    public boolean handleBackPressed() {
        if ((listener != null) && isViewAttached()) {
            listener.onDismiss();
            return true;
        } else {
            return false;
        }
    }

    /**
     * Применяет текущее значение бонусов: максимальное при выборе максимального использования, иначе округлённое.
     */
    public void applyRoundedBonus() {
        // Applies only while bonuses are in use. The maximum option stores the cap without step
        // rounding.
        if (PaymentManager.getInstance().getOptions().isBonusUsed()) {
            setBonusCurrent(maxUsageItem.isChecked() ? getComputedBonusMaxValue() : getRoundedBonusValue());
        }
    }

    @Override
    public void fillContainer() {
        // A hidden view is not refreshed, so a view made visible later needs another fillContainer
        // call.
        if (getVisibility() == VISIBLE) {
            updateViews();
            updateTitleVisibility();
        }
    }

    /**
     * Получает текущее значение суммы.
     * @return Текущее значение суммы бонусов
     */
    public double getCurrentBonusValue() {
        // Reads getMinAmount in UNCREATED_ORDER and getMaxTipAmount in CREATED_ORDER.
        if (displayMode == DisplayMode.UNCREATED_ORDER) {
            return PaymentManager.getInstance().getMinAmount();
        } else {
            return PaymentManager.getInstance().getMaxTipAmount();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        hideKeyboard(valueInput);
        // Leaving the screen commits the snapped amount, so a value left mid-typing is stored
        // after rounding, or as 0.
        setBonusCurrent(getRoundedBonusValue());

        if (disposable != null) {
            disposable.dispose();
            disposable = null;
        }

        super.onDetachedFromWindow();
    }

    /**
     * Скрывает клавиатуру с небольшой задержкой.
     */
    public void hideKeyboardDelayed() {
        // Posted through the input, so it runs on the UI thread half a second later.
        valueInput.postDelayed(() -> hideKeyboardNow(), 500L);
    }

    /**
     * Устанавливает режим отображения {@link DisplayMode}
     * @param displayMode Предпочитаемый режим
     */
    public void setDisplayMode(final DisplayMode displayMode) {
        // Nothing is redrawn here; call fillContainer afterwards so the widgets match the new
        // mode.
        this.displayMode = displayMode;
    }

    /**
     * Устанавливает внешний колбек, для того, чтобы получать уведомление от вью о какого-либо действия типа {@link BonusListener}.
     * @param listener Интерфейс слушателя
     */
    public void setListener(final BonusListener listener) {
        this.listener = listener;
    }

    /**
     * Режим отображения виджета меню
     */
    @Keep
    public enum DisplayMode {
        /**
         * Используется для ещё не созданного заказа.
         */
        UNCREATED_ORDER,

        /**
         * Используется при изменении бонусов на уже созданном заказе.
         */
        CREATED_ORDER
    }

    /**
     * Слушатель, работающий с внешним родителем.
     */
    public interface BonusListener {

        /**
         * Закрывает контрол
         */
        void onDismiss();

        /**
         * Событие на изменение бонуса.
         */
        void onBonusChanged();
    }

}
