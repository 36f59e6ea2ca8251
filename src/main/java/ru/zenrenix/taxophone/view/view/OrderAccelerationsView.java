/*
 * Builds the order-acceleration panel. It takes the acceleration requirements for the current
 * order's crew type and shows one of three layouts: a list of boolean options, a numeric stepper
 * field, or a single attribute picked from a list of numbers. Values already stored in the order
 * tag JSON are parsed and applied to those requirements when data is loaded. valueType must be set
 * by ensureLoaded or isNumericAcceleration before fillContainer, because fillContainer builds
 * nothing while valueType is null. Numeric edits are delayed by an RxJava timer; then
 * checkAndAccelerate copies the value into RequirementsManager's list and notifies the
 * AccelerationCompletedListener, and canAccelerate blocks further input until enableAcceleration
 * runs again.
 */
package ru.zenrenix.taxophone.view.view;

import android.content.Context;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.DigitsKeyListener;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;

import io.reactivex.Completable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.core.account.AccountHolder;
import ru.zenrenix.taxophone.core.account.client.BonusInfo;
import ru.zenrenix.taxophone.core.crewtypes.CrewTypeManager;
import ru.zenrenix.taxophone.logging.AppLogger;
import ru.zenrenix.taxophone.order_flow.OrderManager;
import ru.zenrenix.taxophone.payment.PaymentManager;
import ru.zenrenix.taxophone.core.requirements.RequirementsManager;
import ru.zenrenix.taxophone.fragments.dialogs.AttributeListDialog;
import ru.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.Order;
import ru.zenrenix.taxophone.provider.payment_provider.models.PaymentOptions;
import ru.zenrenix.taxophone.provider.requirements_provider.models.Requirement;
import ru.zenrenix.taxophone.utils.AmountFormatter;
import ru.zenrenix.taxophone.utils.HtmlUtils;
import ru.zenrenix.taxophone.utils.NumberFormats;
import ru.zenrenix.taxophone.utils.NumberUtils;
import ru.zenrenix.taxophone.utils.ScreenUtils;
import ru.zenrenix.taxophone.view.adapters.AccelerationsAdapter;
import ru.zenrenix.taxophone.view.adapters.ListDisplayMode;
import ru.zenrenix.taxophone.view.view.base.BaseViewContainerLayout;
import ru.zenrenix.taxophone.view.view.base.ConfigurableDigitsFilter;
import ru.zenrenix.taxophone.view.view.base.DecimalTextWatcher;
import ru.zenrenix.taxophone.view.view.base.DigitsAndSeparatorsFilter;
import ru.zenrenix.taxophone.view.view.special_transport_attrs.AccelerationAttrNumber;
import ru.zenrenix.taxophone.view.view.special_transport_attrs.AttributeListView;

/**
 * Implements AttributeListDialog.Listener so the NUM_LIST picker dialog can report the chosen
 * position back through onAttributeSelected.
 */
public class OrderAccelerationsView extends BaseViewContainerLayout implements AttributeListDialog.Listener {

    /**
     * Only stored and returned through the accessors; nothing in this class changes its behaviour
     * based on it.
     */
    public enum DisplayState {
        VISIBLE,
        HIDDEN
    }

    /**
     * Selects which layout updateViewByType builds; a null valueType means no layout is built.
     */
    public enum AccelerationValueType {
        BOOLEAN,
        NUMBER,
        NUM_LIST
    }

    /**
     * Delay for typed NUMBER values, so checkAndAccelerate runs only once the user has paused
     * typing.
     */
    private static final long WAIT_TIMEOUT_MILLIS = 1500L;

    /**
     * Shorter delay used for every other type, where a value comes from one discrete action such
     * as a dialog pick.
     */
    private static final long WAIT_AFTER_ACTION_MILLIS = 100L;

    /**
     * Shared instance: formatValueToView sets its minimum fraction digits, and that setting stays
     * in place for later calls, including those from updateSingleAttrView.
     */
    private final DecimalFormat decimalFormat = NumberFormats.getDecimalFormat();

    private final DecimalFormat integerFormat = NumberFormats.getIntegerFormat();

    // Captures the first number in a requirement name
    private final Pattern numberPattern = Pattern.compile("^(?:\\D+)?(\\d+).*$");

    /**
     * Filled from the order tag by parseAccelerationsJson; if the tag is empty or cannot be
     * parsed, it keeps whatever it held before.
     */
    private JsonArray accelerationsJson;

    private TextView titleView;

    private FrameLayout attrsContainer;

    private RecyclerView accelerationsRecycler;

    private FooterButtonView accelerateButton;

    private DisplayState displayState = DisplayState.HIDDEN;

    private AccelerationValueType valueType;

    private AccelerationCompletedListener completionListener;

    private AccelerationsAdapter adapter;

    /**
     * Starts true, is cleared whenever an acceleration is sent, and is set again only through
     * setCanAccelerate or enableAcceleration.
     */
    private boolean canAccelerate = true;

    private boolean listenOrderState;

    /**
     * Set by notifyAccelerated only when a listener is attached; cleared by resetAccelerated.
     */
    private boolean accelerationSent;

    /**
     * Makes ensureLoaded run once; onOrderChanged clears it so the next ensureLoaded reloads
     * everything.
     */
    private boolean dataLoaded;

    /**
     * Requirements for the current crew type, as returned by getAccelerationsList.
     */
    private List<Requirement> accelerationsList;

    /**
     * -1 means nothing has been sent yet. For BOOLEAN it holds the number parsed from the selected
     * option's name; for NUMBER it holds the value last sent. checkAndAccelerate compares against
     * it to skip repeats.
     */
    private double lastAccelerationValue = -1;

    private EditText numberEditText;

    private TextView attrNameView;

    private View singleAttrView;

    private TextView attrValueView;

    private View minusButton;

    private View plusButton;

    /**
     * Set when the field is cleared so that the substituted "0" is not handled as a value the user
     * typed.
     */
    private boolean numberFieldEmpty;

    /**
     * A copy of the first entry of accelerationsList built with the Requirement copy constructor;
     * edits go to this object and reach RequirementsManager's list only through
     * applyValueToRequirements, which matches entries by id.
     */
    private Requirement singleAccelerationAttr;

    /**
     * Pending delay timer. Each new schedule disposes the previous one, so only the latest change
     * leads to a request.
     */
    private Disposable waitDisposable;

    /**
     * The view is built only from a Context; init inflates the layout, and data is loaded later
     * through ensureLoaded.
     */
    public OrderAccelerationsView(Context context) {
        super(context);

        init();
    }

    /**
     * Expects a JSON array of objects carrying "id" and "bool_value" or "num_value" keys, as read
     * by applyJsonValues. Malformed JSON, or a top-level value that is not an array
     * (getAsJsonArray throws IllegalStateException), is logged and leaves accelerationsJson
     * unchanged.
     */
    private void parseAccelerationsJson() {
        String tag = OrderManager.getInstance().getOrderTag();
        if (tag == null || tag.isEmpty()) {
            return;
        }

        JsonParser jsonParser = new JsonParser();
        try {
            accelerationsJson = jsonParser.parse(tag).getAsJsonArray();
        } catch (JsonParseException | IllegalStateException e) {
            AppLogger.getInstance().logCaughtError(e);
        }
    }

    /**
     * Must run after the inflate in init, because these ids belong to
     * layout_order_accelerations_list.
     */
    private void bindViews() {
        titleView = findViewById(R.id.view_title);
        attrsContainer = findViewById(R.id.atts_container);
        accelerationsRecycler = findViewById(R.id.accelerations_recycler);
        accelerateButton = findViewById(R.id.accelerate_button);
    }

    /**
     * With several requirements the type is BOOLEAN only if every non-null one isAcceleration; the
     * first one that is not resets the type to null and stops the loop. For example, [accel,
     * accel] gives BOOLEAN and [accel, other] gives null. A single requirement takes its type from
     * its value: NUM gives NUMBER, NUM_LIST gives NUM_LIST, BOOL gives BOOLEAN. An empty list, a
     * null value or any other value type leaves the previous valueType in place.
     */
    private void resolveValueType() {
        if (accelerationsList == null || accelerationsList.isEmpty()) {
            return;
        }

        if (accelerationsList.size() > 1) {
            for (Requirement requirement : accelerationsList) {
                if (requirement != null) {
                    if (requirement.isAcceleration()) {
                        valueType = AccelerationValueType.BOOLEAN;
                    } else {
                        valueType = null;
                        break;
                    }
                }
            }
        } else {
            Requirement.Value value = accelerationsList.get(0).getValue();

            if (value != null) {
                if (value.getValueType() == Requirement.ValueType.NUM) {
                    valueType = AccelerationValueType.NUMBER;
                } else if (value.getValueType() == Requirement.ValueType.NUM_LIST) {
                    valueType = AccelerationValueType.NUM_LIST;
                } else if (value.getValueType() == Requirement.ValueType.BOOL) {
                    valueType = AccelerationValueType.BOOLEAN;
                }
            }
        }
    }

    /**
     * Forwards the footer button click to the listener without checking canAccelerate.
     */
    private void onAccelerateButtonClick(View view) {
        if (completionListener != null) {
            completionListener.onAccelerateRequested();
        }
    }

    /**
     * Clicking the NUM_LIST attribute row opens the value picker.
     */
    private void onAttrClick(View view) {
        showAccelerationListDialog();
    }

    /**
     * Adds or subtracts typeNumIncrement, floors the result at 0 and clamps it to the range by
     * direction. For example, value 9, increment 2, max 10 gives 11, which is out of range, so ADD
     * sets 10. SUB from 1 gives max(0, -1) = 0; with min 1 that is below range, so min 1 is set.
     * The new text written to the field triggers the field's text watchers, and through them a
     * delayed request.
     */
    private void applyStep(Requirement requirement, ListDisplayMode.StepDirection direction,
                           EditText valueField, String separator, View sourceView) {
        if (requirement.getValue().isDecimalValue()) {
            double value = requirement.getValue().getDecimalValue();
            double maxValue = requirement.getValue().getTypeNumMaxValue();
            double minValue = requirement.getValue().getTypeNumMinValue();
            double increment = requirement.getValue().getTypeNumIncrement();
            // The decimal branch computes in float before comparing against the double bounds.
            float result = Math.max(0.0F, (float) ((direction == ListDisplayMode.StepDirection.ADD)
                    ? (value + increment) : (value - increment)));

            if (result <= maxValue && result >= minValue) {
                requirement.getValue().setCurrentValue(result);
            } else if (direction == ListDisplayMode.StepDirection.ADD) {
                requirement.getValue().setCurrentValue(maxValue);
            } else {
                requirement.getValue().setCurrentValue(minValue);
            }

            // Decimal values are shown with locale grouping; the integer branch below writes plain
            // digits through updateEditText.
            formatValueToView(valueField, requirement);
        } else {
            long value = requirement.getValue().getNumberValue();
            long maxValue = (long) requirement.getValue().getTypeNumMaxValue();
            long minValue = (long) requirement.getValue().getTypeNumMinValue();
            long increment = (long) requirement.getValue().getTypeNumIncrement();
            long result = Math.max(0, (direction == ListDisplayMode.StepDirection.ADD)
                    ? (value + increment) : (value - increment));

            if (result <= maxValue && result >= minValue) {
                requirement.getValue().setCurrentValue(result);
            } else if (direction == ListDisplayMode.StepDirection.ADD) {
                requirement.getValue().setCurrentValue(maxValue);
            } else {
                requirement.getValue().setCurrentValue(minValue);
            }

            updateEditText(requirement, valueField, separator);
        }
    }

    /**
     * Runs the timer on the io scheduler and delivers on the main thread, because
     * checkAndAccelerate changes view state; errors are only logged.
     */
    private void scheduleAccelerationRequest() {
        cancelWait();

        waitDisposable = Completable.timer(getWaitTimeout(), TimeUnit.MILLISECONDS)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::checkAndAccelerate, AppLogger.getInstance()::logCaughtError);
    }

    // Applies the values stored in the order JSON to the requirements
    private void applyJsonValues() {
        // Requires loadRequirements and resolveValueType to have run, since it reads
        // singleAccelerationAttr and valueType. In the BOOLEAN branch each JSON entry's id is
        // matched against RequirementsManager's list; a missing or null bool_value is treated as
        // false, and an exception on one entry is logged without stopping the rest.
        if (accelerationsJson == null || accelerationsJson.size() <= 0 || singleAccelerationAttr == null) {
            return;
        }

        if (valueType == AccelerationValueType.BOOLEAN) {
            for (JsonElement element : accelerationsJson) {
                if (element == null) {
                    continue;
                }

                JsonObject requirementObject = element.getAsJsonObject();
                if (requirementObject == null) {
                    continue;
                }

                try {
                    long id = requirementObject.get("id").getAsLong();
                    JsonElement boolValueElement = requirementObject.get("bool_value");
                    boolean boolValue = boolValueElement != null && !boolValueElement.isJsonNull()
                            && boolValueElement.getAsBoolean();
                    List<Requirement> requirements = RequirementsManager.getInstance().getRequirements(false);

                    if (requirements == null || requirements.isEmpty()) {
                        continue;
                    }

                    for (Requirement requirement : requirements) {
                        if (requirement != null && requirement.getRequirementId() == id) {
                            Requirement.Value value = requirement.getValue();

                            if (value != null) {
                                value.setCurrentValue(boolValue);
                                break;
                            }
                        }
                    }
                } catch (Exception e) {
                    AppLogger.getInstance().logCaughtError(e);
                }
            }
        } else {
            // Any other valueType, including null, uses only the first JSON entry and applies it
            // to singleAccelerationAttr when the ids match.
            JsonElement element = accelerationsJson.get(0);
            if (element == null || !element.isJsonObject()) {
                return;
            }

            JsonObject requirementObject = element.getAsJsonObject();
            if (requirementObject == null) {
                return;
            }

            try {
                JsonElement idElement = requirementObject.get("id");
                JsonElement numValueElement = requirementObject.get("num_value");

                if (idElement == null || idElement.isJsonNull() || numValueElement == null || numValueElement.isJsonNull()) {
                    return;
                }

                long id = idElement.getAsLong();
                double numValue = numValueElement.getAsDouble();

                if (singleAccelerationAttr.getRequirementId() == id) {
                    Requirement.Value value = singleAccelerationAttr.getValue();

                    if (value != null) {
                        // Decimal values keep the double; integer values are truncated, so a
                        // num_value of 2.7 becomes 2.
                        value.setCurrentValue(value.isDecimalValue() ? (Object) numValue : (Object) (long) numValue);
                    }
                }
            } catch (Exception e) {
                AppLogger.getInstance().logCaughtError(e);
            }
        }
    }

    // Accelerates only when the value has changed and is not negative
    private void checkAndAccelerate() {
        // Runs after the delay and dereferences singleAccelerationAttr, so it must be loaded. The
        // check !(x >= 0) also rejects NaN. For integer NUMBER values the last value is truncated
        // before comparing, so last 5.0 and current 5 is a repeat. For NUM_LIST, whole values are
        // compared exactly and fractional ones after truncation, so 2.5 after 2.0 is skipped.
        // BOOLEAN and null return without sending.
        Requirement.Value value = singleAccelerationAttr.getValue();

        if (value != null) {
            if (valueType == AccelerationValueType.NUMBER) {
                if (value.isDecimalValue()) {
                    if (value.getDecimalValue() == lastAccelerationValue || !(value.getDecimalValue() >= 0)) {
                        return;
                    }
                } else {
                    if (value.getNumberValue() == (long) lastAccelerationValue || value.getNumberValue() < 0) {
                        return;
                    }
                }
            } else if (valueType == AccelerationValueType.NUM_LIST) {
                int intValue = (int) value.getDecimalValue();

                if (value.getDecimalValue() - intValue == 0.0) {
                    if (value.getDecimalValue() == lastAccelerationValue || !(value.getDecimalValue() >= 0)) {
                        return;
                    }
                } else {
                    if ((long) value.getDecimalValue() == (long) lastAccelerationValue || !(value.getDecimalValue() >= 0)) {
                        return;
                    }
                }
            } else {
                return;
            }

            // Input is disabled before the value is pushed and the listener is told, so no further
            // edits land during the send.
            setCanAccelerate(false);
            applyValueToRequirements();
            notifyAccelerated();
        }
    }

    /**
     * Only decimal values with a non-dot separator are rewritten: the float string "2.5" with
     * separator "," becomes "2,5", and with typeNumFracLen 2 it is padded to "2,50". With "." as
     * the separator the raw float string is shown unpadded; integer values are written as plain
     * digits.
     */
    private void updateEditText(Requirement requirement, EditText editText, String decimalSeparator) {
        Requirement.Value value = requirement.getValue();

        if (value != null) {
            if (value.isDecimalValue()) {
                String valueString = String.valueOf((float) value.getDecimalValue());

                if (!TextUtils.isEmpty(valueString) && !valueString.contains(decimalSeparator) && !decimalSeparator.equalsIgnoreCase(".")) {
                    valueString = valueString.replaceAll("[.]", decimalSeparator);
                    int decimalSeparatorIndex = valueString.indexOf(decimalSeparator);
                    int fractionalLength = valueString.substring(decimalSeparatorIndex + 1).length();
                    int requiredParts = value.getTypeNumFracLen();

                    if (fractionalLength < value.getTypeNumFracLen()) {
                        valueString += HtmlUtils.repeat("0", requiredParts - fractionalLength);
                    }
                }

                editText.setText(valueString);
            } else {
                editText.setText(String.valueOf(value.getNumberValue()));
            }
        }
    }

    /**
     * Whether the value is decimal is decided by singleAccelerationAttr, not by the requirement
     * passed in. A decimal with a fraction goes through AmountFormatter with its own digit count;
     * a whole float such as 3.0 is cast to int and formatted with integerFormat.
     */
    private void formatValueToView(EditText valueField, Requirement requirement) {
        Requirement.Value value = requirement.getValue();

        if (value != null) {
            String valueString;

            if (value.isDecimalValue()) {
                if (singleAccelerationAttr.getValue().isDecimalValue()) {
                    float doubleValue = (float) value.getDecimalValue();
                    String floatString = String.valueOf(doubleValue);
                    int precision = NumberUtils.getFractionDigits(doubleValue);

                    if (precision > 0) {
                        decimalFormat.setMinimumFractionDigits(0);
                        AmountFormatter amountFormatter = new AmountFormatter(decimalFormat, precision);
                        valueString = amountFormatter.format(floatString, doubleValue);
                    } else {
                        valueString = integerFormat.format((int) doubleValue);
                    }
                } else {
                    valueString = String.valueOf(singleAccelerationAttr.getValue().getNumberValue());
                }
            } else {
                valueString = String.valueOf(value.getNumberValue());
            }

            valueField.setText(valueString);
        }
    }

    /**
     * Decimal values get a digits-and-separators filter and a watcher limited to typeNumFracLen
     * digits. Integer values get a digits filter that also allows the thousands separator, plus
     * "-" when negatives are allowed, and a watcher with zero fraction digits. The watcher in both
     * cases gets the requirement's min and max.
     */
    private void setupInputFilter(EditText numberEditText, String decimalSeparator, String thousandsSeparator) {
        TextWatcher textWatcher;

        if (singleAccelerationAttr.getValue().isDecimalValue()) {
            numberEditText.setFilters(new InputFilter[]{new DigitsAndSeparatorsFilter()});

            textWatcher = new DecimalTextWatcher(
                    numberEditText,
                    thousandsSeparator,
                    decimalSeparator,
                    singleAccelerationAttr.getValue().getTypeNumFracLen(),
                    singleAccelerationAttr.getValue().getTypeNumMaxValue(),
                    singleAccelerationAttr.getValue().getTypeNumMinValue()
            );
        } else {
            String separators;

            if (singleAccelerationAttr.getValue().negativeValuesAllowed()) {
                separators = "-" + thousandsSeparator;
            } else {
                separators = thousandsSeparator;
            }

            ConfigurableDigitsFilter digitsFilter = new ConfigurableDigitsFilter();
            digitsFilter.setSeparators(separators);

            numberEditText.setFilters(new InputFilter[]{digitsFilter});

            textWatcher = new DecimalTextWatcher(
                    numberEditText,
                    thousandsSeparator,
                    decimalSeparator,
                    0,
                    singleAccelerationAttr.getValue().getTypeNumMaxValue(),
                    singleAccelerationAttr.getValue().getTypeNumMinValue()
            );
        }

        // This watcher is attached before the one from setNumberFieldTextWatcher, so both run on
        // every edit.
        numberEditText.addTextChangedListener(textWatcher);
    }

    /**
     * The decimal value is used unless it is exactly 0.0, in which case the integer value is used.
     * Whole numbers such as 15.0 are shown through integerFormat as 15; others, such as 2.5, go
     * through AmountFormatter with the fraction digit count, here 1.
     */
    private void updateSingleAttrView() {
        if (singleAccelerationAttr != null && attrNameView != null) {
            attrNameView.setText(singleAccelerationAttr.getName());
        }

        if (attrValueView != null && singleAccelerationAttr != null) {
            Requirement.Value value = singleAccelerationAttr.getValue();

            if (value != null) {
                double numberValue;

                if (value.getDecimalValue() != 0.0) {
                    numberValue = value.getDecimalValue();
                } else {
                    numberValue = value.getNumberValue();
                }

                int intValue = (int) numberValue;

                if (numberValue - intValue == 0.0) {
                    attrValueView.setText(integerFormat.format(intValue));
                } else {
                    String valueString = String.valueOf(numberValue);

                    if (!valueString.isEmpty()) {
                        int precision = NumberUtils.getFractionDigits((float) numberValue);
                        AmountFormatter amountFormatter = new AmountFormatter(decimalFormat, precision);
                        String resultString = amountFormatter.format(valueString, numberValue);
                        attrValueView.setText(resultString);
                    }
                }
            }
        }
    }

    /**
     * The steps run in a set order: the initial text is written by formatValueToView before
     * setNumberFieldTextWatcher attaches its watcher, so filling the field does not schedule an
     * acceleration. The name line relies on callers having checked that singleAccelerationAttr is
     * not null.
     */
    private void setupNumberControls() {
        if (attrNameView != null) {
            attrNameView.setText(singleAccelerationAttr.getName());
        }

        if (minusButton != null && numberEditText != null && plusButton != null && singleAccelerationAttr != null) {
            String decimalSeparator = NumberUtils.getDecimalSeparator();
            String thousandsSeparator = NumberUtils.getThousandsSeparator();

            setupStepButton(minusButton, numberEditText, ListDisplayMode.StepDirection.SUB,
                    singleAccelerationAttr, decimalSeparator);
            setupStepButton(plusButton, numberEditText, ListDisplayMode.StepDirection.ADD,
                    singleAccelerationAttr, decimalSeparator);

            setNumberFieldTouchHandlers(numberEditText);
            setNumberFieldMaxWidth(numberEditText);
            setupInputFilter(numberEditText, decimalSeparator, thousandsSeparator);
            formatValueToView(numberEditText, singleAccelerationAttr);
            setNumberFieldTextWatcher(numberEditText);
        }
    }

    /**
     * Gives RequirementsManager new Requirement objects built from each non-null entry, not the
     * entries themselves. If nothing is left after skipping nulls, nothing is saved.
     */
    private void saveRequirements() {
        if (accelerationsList == null || accelerationsList.isEmpty()) {
            return;
        }

        List<Requirement> requirementsCopy = new ArrayList<>();

        for (Requirement requirement : accelerationsList) {
            if (requirement != null) {
                Requirement copyElement = new Requirement(requirement);
                requirementsCopy.add(copyElement);
            }
        }

        if (!requirementsCopy.isEmpty()) {
            RequirementsManager.getInstance().saveRequirements(requirementsCopy);
        }
    }

    private void setTitle() {
        titleView.setText(R.string.acceleration_view_tab_title);
    }

    /**
     * Works only when the context is an AppCompatActivity, and only while acceleration is allowed.
     * Any pending delayed request is cancelled so it cannot fire while the user is picking; the
     * dialog reports back through onAttributeSelected.
     */
    private void showAccelerationListDialog() {
        if (getContext() instanceof androidx.appcompat.app.AppCompatActivity) {
            if (singleAccelerationAttr == null || !canAccelerate) {
                return;
            }

            cancelWait();

            androidx.appcompat.app.AppCompatActivity activity =
                    (androidx.appcompat.app.AppCompatActivity) getContext();
            AttributeListDialog dialog = new AttributeListDialog();
            dialog.setRequirement(singleAccelerationAttr);
            dialog.setListener(this);

            dialog.show(activity.getSupportFragmentManager(), "ATTRIBUTE_LIST_DIALOG_TAG");
        }
    }

    private void notifyAccelerated() {
        // Input is disabled even when no listener is attached, but accelerationSent is set only
        // when a listener receives onAccelerated.
        setCanAccelerate(false);

        if (completionListener != null) {
            accelerationSent = true;
            completionListener.onAccelerated();
        }
    }

    /**
     * Copies singleAccelerationAttr's value into every entry of RequirementsManager's list with
     * the same id. The NUMBER branch also records the value in lastAccelerationValue; the NUM_LIST
     * branch passes the current value object through unchanged.
     */
    private void applyValueToRequirements() {
        Requirement.Value value = singleAccelerationAttr.getValue();
        List<Requirement> requirements = RequirementsManager.getInstance().getRequirements(false);

        if (requirements == null || requirements.isEmpty() || value == null) {
            return;
        }

        for (Requirement requirement : requirements) {
            if (requirement != null) {
                if (requirement.getRequirementId() == singleAccelerationAttr.getRequirementId()) {
                    if (valueType == AccelerationValueType.NUMBER) {
                        if (value.isDecimalValue()) {
                            double decimalValue = value.getDecimalValue();
                            requirement.getValue().setCurrentValue(decimalValue);
                            lastAccelerationValue = decimalValue;
                        } else {
                            long longValue = value.getNumberValue();
                            requirement.getValue().setCurrentValue(longValue);
                            lastAccelerationValue = longValue;
                        }
                    } else if (valueType == AccelerationValueType.NUM_LIST) {
                        requirement.getValue().setCurrentValue(value.getCurrentValue());
                    }
                }
            }
        }
    }

    /**
     * Payment options are only checked for presence; the amount itself is the current order's
     * cost.
     */
    private double getCurrentOrderAmnt() {
        double orderAmnt = 0;

        // Returns 0 when there are no payment options or no current order.
        PaymentOptions paymentOptions = PaymentManager.getInstance().getOptions();
        Order currentOrder = OrderManager.getInstance().getCurrentOrder();

        if (paymentOptions != null && currentOrder != null) {
            orderAmnt = currentOrder.getCost();
        }

        return orderAmnt;
    }

    /**
     * Returns a new copy on each call, so callers that only need a null check do not get the
     * field's instance.
     */
    private Requirement getSingleAccelerationAttr() {
        if (accelerationsList != null && !accelerationsList.isEmpty()) {
            return new Requirement(accelerationsList.get(0));
        }

        return null;
    }

    // Typed numbers wait longer before the acceleration is sent
    private long getWaitTimeout() {
        return (valueType == AccelerationValueType.NUMBER)
                ? WAIT_TIMEOUT_MILLIS
                : WAIT_AFTER_ACTION_MILLIS;
    }

    /**
     * Called on every scroll. When the list can scroll either way, expanded equals canScrollDown;
     * when it cannot scroll at all, expanded is true. At the top of a long list this reports
     * (true, false), and at the bottom (false, true).
     */
    private void setupRecyclerScroll() {
        accelerationsRecycler.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                boolean canScrollDown = recyclerView.canScrollVertically(1);
                boolean canScrollUp = recyclerView.canScrollVertically(-1);

                if (completionListener != null) {
                    completionListener.setSheetExpanded((canScrollDown || canScrollUp) ? canScrollDown : true, canScrollUp);
                }
            }
        });
    }

    private void cancelWait() {
        if (waitDisposable != null && !waitDisposable.isDisposed()) {
            waitDisposable.dispose();
        }
    }

    /**
     * Removes whitespace, turns commas into dots and drops one trailing dot. "1 234,5" becomes
     * "1234.5" and "12." becomes "12", while a lone "." is kept.
     */
    private String normalizeInput(Editable input) {
        String stringValue = input.toString()
                .trim()
                .replaceAll("[\\s]", "")
                .replaceAll("[,]", ".");

        if (stringValue.length() > 1 && stringValue.endsWith(".") || stringValue.endsWith(",")) {
            stringValue = stringValue.substring(0, stringValue.length() - 1);
        }

        return stringValue;
    }

    /**
     * With a null valueType the existing views stay as they are.
     */
    private void updateViewByType() {
        if (valueType == null) {
            return;
        }

        switch (valueType) {
            case BOOLEAN:
                showBooleanList();
                break;
            case NUMBER:
                showNumberAttr();
                break;
            case NUM_LIST:
                showSpecialAttr();
                break;
            default:
                break;
        }
    }

    /**
     * The adapter is given RequirementsManager's list rather than accelerationsList, and
     * setAcceleration indexes that same list, so adapter positions line up with it. A new adapter
     * is created on each call.
     */
    private void showBooleanList() {
        attrsContainer.setVisibility(View.GONE);

        Context context = getContext();
        LinearLayoutManager lm = new LinearLayoutManager(context);
        accelerationsRecycler.setLayoutManager(lm);
        adapter = new AccelerationsAdapter();
        adapter.setOnItemSelectedListener(this::setAcceleration);

        List<Requirement> accelerationList = RequirementsManager.getInstance().getRequirements(false);
        adapter.setItems(accelerationList);
        adapter.notifyDataSetChanged();
        accelerationsRecycler.setAdapter(adapter);
        accelerationsRecycler.setVisibility(View.VISIBLE);
    }

    private void setupAccelerateButton() {
        accelerateButton.setText(R.string.fragment_referral_code_checked_button);
        accelerateButton.setOnClickListener(this::onAccelerateButtonClick);
    }

    /**
     * getSingleAccelerationAttr is used here only to check that a requirement exists; the row
     * itself shows singleAccelerationAttr.
     */
    private void showSpecialAttr() {
        Requirement singleAt = getSingleAccelerationAttr();

        if (singleAt != null) {
            accelerationsRecycler.setVisibility(View.GONE);
            singleAttrView = new AttributeListView(getContext());
            attrNameView = singleAttrView.findViewById(R.id.attr_name);
            attrValueView = singleAttrView.findViewById(R.id.attr_value);
            replaceView(attrsContainer, singleAttrView);
            updateSingleAttrView();
            singleAttrView.setOnClickListener(this::onAttrClick);
            attrsContainer.setVisibility(View.VISIBLE);
        } else {
            attrsContainer.setVisibility(View.GONE);
        }
    }

    /**
     * Works like a radio group: the BOOL value at selectedIndex becomes true and every other BOOL
     * value becomes false, while entries of other types are not touched. The selected option's
     * name supplies lastAccelerationValue. Unlike numeric edits, this sends at once without a
     * delay.
     */
    private void setAcceleration(int selectedIndex) {
        if (!canAccelerate) {
            return;
        }

        List<Requirement> requirements = RequirementsManager.getInstance().getRequirements(false);

        if (requirements != null && !requirements.isEmpty()) {

            int accelerationsCount = requirements.size();
            int i;

            for (i = 0; i < accelerationsCount; i++) {
                Requirement requirement = requirements.get(i);

                if (requirement != null) {
                    Requirement.Value value = requirement.getValue();

                    if (value != null && value.getValueType() == Requirement.ValueType.BOOL) {
                        boolean selected = false;

                        if (i == selectedIndex) {
                            selected = true;
                        }

                        value.setCurrentValue(selected);

                        if (selected) {
                            lastAccelerationValue = parseNumberFromName(requirement);
                        }
                    }
                }
            }
        }

        adapter.setItems(requirements);
        adapter.notifyDataSetChanged();
        notifyAccelerated();
    }

    /**
     * Half the screen width minus two stepper buttons and four small margins. For example, width
     * 1080, control 120 and margin 16 give 540 - 240 - 64 = 236 px.
     */
    private void setNumberFieldMaxWidth(EditText valueEditText) {
        Context context = getContext();
        int controlWidth = (int) context.getResources().getDimension(R.dimen.attr_number_control_size);
        int valueMaxWidth = (ScreenUtils.getScreenWidth() / 2) - (controlWidth * 2)
                - ((int) context.getResources().getDimension(R.dimen.small_margin) * 4);

        valueEditText.setMaxWidth(valueMaxWidth);
    }

    /**
     * Empty text is replaced with "0" and the cursor is moved after it. Other text is normalized
     * and parsed into singleAccelerationAttr, and a delayed request is scheduled only when the
     * value is within range. For example, with min 1 and max 10, typing 12 stores 12 but schedules
     * nothing.
     */
    private void setNumberFieldTextWatcher(EditText editText) {
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                numberFieldEmpty = false;

                if (editable.toString().equals("")) {
                    numberFieldEmpty = true;
                    editText.setText("0");
                    editText.setSelection(editText.getText().length());
                }

                if (singleAccelerationAttr == null
                        || singleAccelerationAttr.getValue() == null || numberFieldEmpty) {
                    return;
                }

                String stringValue = "0";

                if (!TextUtils.isEmpty(editable)) {
                    stringValue = normalizeInput(editable);
                }

                if (singleAccelerationAttr.getValue().isDecimalValue()) {
                    singleAccelerationAttr.getValue().setCurrentValue(NumberUtils.parseDecimal(stringValue));
                } else {
                    singleAccelerationAttr.getValue().setCurrentValue(NumberUtils.parseLong(stringValue));
                }

                if (singleAccelerationAttr.getValue().isDecimalValue()) {
                    double currentValue = singleAccelerationAttr.getValue().getDecimalValue();
                    double maxValue = singleAccelerationAttr.getValue().getTypeNumMaxValue();
                    double minValue = singleAccelerationAttr.getValue().getTypeNumMinValue();

                    if (currentValue <= maxValue && currentValue >= minValue) {
                        scheduleAccelerationRequest();
                    }
                } else {
                    long currentValue = singleAccelerationAttr.getValue().getNumberValue();
                    long maxValue = (long) singleAccelerationAttr.getValue().getTypeNumMaxValue();
                    long minValue = (long) singleAccelerationAttr.getValue().getTypeNumMinValue();

                    if (currentValue <= maxValue && currentValue >= minValue) {
                        scheduleAccelerationRequest();
                    }
                }
            }
        });
    }

    /**
     * A tap clears focus and takes it again, then selects all, so the next keystroke replaces the
     * whole value; gaining focus also selects all.
     */
    private void setNumberFieldTouchHandlers(EditText editText) {
        editText.setOnClickListener(view -> {
            if (editText.getText() != null) {
                editText.clearFocus();
                editText.requestFocus();
                editText.selectAll();
            }
        });

        editText.setOnFocusChangeListener((view, hasFocus) -> {
            if (hasFocus && editText.getText() != null) {
                editText.selectAll();
            }
        });
    }

    /**
     * The child views are looked up after replaceView attaches the number layout, and
     * setupNumberControls then needs all of them to be non-null.
     */
    private void showNumberAttr() {
        if (singleAccelerationAttr != null) {
            accelerationsRecycler.setVisibility(View.GONE);
            AccelerationAttrNumber numberAttr = new AccelerationAttrNumber(getContext());
            numberAttr.setAttrName(singleAccelerationAttr.getName());
            numberAttr.fillContainer();
            // Key input is limited to the digits 0–9, plus the decimal separator for decimal values.
            String acceptedKeys = (singleAccelerationAttr.getValue() != null
                    && singleAccelerationAttr.getValue().isDecimalValue())
                    ? "0123456789" + NumberUtils.getDecimalSeparator() : "0123456789";
            // Only digits, plus the locale decimal separator for decimal values, are accepted from
            // the keyboard.
            numberAttr.getEditText().setKeyListener(DigitsKeyListener.getInstance(acceptedKeys));
            replaceView(attrsContainer, numberAttr);
            attrNameView = numberAttr.findViewById(R.id.attr_name);
            minusButton = numberAttr.findViewById(R.id.value_minus);
            numberEditText = numberAttr.findViewById(R.id.number_value);
            plusButton = numberAttr.findViewById(R.id.value_plus);
            setupNumberControls();
            attrsContainer.setVisibility(View.VISIBLE);
        } else {
            attrsContainer.setVisibility(View.GONE);
        }
    }

    /**
     * Takes the first run of digits in the lower-cased name: "Plus 20 min" gives 20.0 and "x5 y10"
     * gives 5.0. A name without digits fails the match and gives 0.
     */
    private double parseNumberFromName(Requirement requirement) {
        double number = 0;

        if (requirement != null) {
            String name = requirement.getName();

            if (name != null && !name.isEmpty()) {
                Matcher matcher = numberPattern.matcher(name.toLowerCase());

                if (matcher.matches() && matcher.groupCount() != 0) {
                    String numberString = matcher.group(1);

                    if (numberString != null && !numberString.isEmpty()) {
                        try {
                            number = Double.parseDouble(numberString);
                        } catch (NumberFormatException e) {
                            AppLogger.getInstance().logCaughtError(e);
                        }
                    }
                }
            }
        }

        return number;
    }

    /**
     * The layout must be inflated before bindViews; requirements are not loaded here but in
     * ensureLoaded.
     */
    private void init() {
        LayoutInflater.from(getContext()).inflate(R.layout.layout_order_accelerations_list, this, true);

        parseAccelerationsJson();
        bindViews();
        setupRecyclerScroll();
        setupAccelerateButton();
        setTitle();
    }

    private void loadRequirements() {
        accelerationsList = getAccelerationsList();
        singleAccelerationAttr = getSingleAccelerationAttr();
    }

    /**
     * The lambda captures the requirement object passed in, so if singleAccelerationAttr is later
     * replaced by loadRequirements, an existing button keeps stepping the old object until
     * setupNumberControls runs again.
     */
    private void setupStepButton(View plusMinusButton, EditText valueField,
                                 ListDisplayMode.StepDirection direction, Requirement requirement,
                                 String separator) {
        if (plusMinusButton != null && valueField != null && direction != null
                && requirement != null && requirement.getValue() != null) {
            plusMinusButton.setOnClickListener(view ->
                    applyStep(requirement, direction, valueField, separator, view));
        }
    }

    public boolean isAccelerated() {
        return accelerationSent;
    }

    public boolean isListenOrderState() {
        return listenOrderState;
    }

    @Override
    public void onAttributeSelected(Requirement requirement, int selectedPosition) {
        // Only picks for the current singleAccelerationAttr are accepted. selectedPosition must be
        // a valid index into that requirement's list of numbers; the chosen number is sent after
        // the short delay.
        if (requirement == null || !requirement.equals(singleAccelerationAttr)) {
            return;
        }

        Requirement.Value value = singleAccelerationAttr.getValue();
        List<Double> values = requirement.getValue().getTypeNumListValues();

        if (values != null && !values.isEmpty()) {
            value.setCurrentValue(values.get(selectedPosition).doubleValue());
            updateSingleAttrView();
            scheduleAccelerationRequest();
        }
    }

    /**
     * Logs the error and shows a short toast to the user.
     */
    public void onCancelError(Throwable error) {
        AppLogger.getInstance().logCaughtError(error);
        Toast.makeText(getContext(), R.string.dialog_about_unable_to_cancel_order_title, Toast.LENGTH_SHORT).show();
    }

    /**
     * Re-reads the order tag and clears the loaded flag so ensureLoaded reloads the requirements;
     * the views are rebuilt only when fillContainer is called again.
     */
    public void onOrderChanged() {
        dataLoaded = false;
        parseAccelerationsJson();
        ensureLoaded();
    }

    /**
     * Has side effects: it loads requirements when both fields are still null, resolves valueType
     * again and refreshes the price labels.
     */
    public boolean isNumericAcceleration() {
        if (accelerationsList == null && singleAccelerationAttr == null) {
            loadRequirements();
        }

        resolveValueType();
        updatePriceLabels();

        return valueType == AccelerationValueType.NUM_LIST || valueType == AccelerationValueType.NUMBER;
    }

    /**
     * Example with cost 500, discount 100 and balance 60 on a non-fixed-cost crew type: when
     * isOrderPaidOnDesk is true the discount is min(100, 60) = 60, giving "~" plus the formatted
     * 440; otherwise the full 100 is taken off, giving "~" plus 400. The struck-through price is
     * set only when the discount is positive, and the button's main text changes only when driver
     * call is enabled. If any input is missing, nothing changes.
     */
    public void updatePriceLabels() {
        PaymentManager paymentManager = PaymentManager.getInstance();
        PaymentOptions paymentOptions = paymentManager.getOptions();
        BonusInfo bonusInfo = AccountHolder.getInstance().getBonusInfo();
        Order currentOrder = OrderManager.getInstance().getCurrentOrder();

        if (paymentOptions == null || bonusInfo == null || currentOrder == null) {
            return;
        }

        CrewType crewType = CrewTypeManager.getInstance().getCrewType(currentOrder.getSeats());

        if (crewType == null) {
            return;
        }

        boolean cardOnPay = paymentManager.isOrderPaidOnDesk();
        double bonusPart = paymentOptions.getDiscount();
        double balance = bonusInfo.getAvailableBonus();
        double withoutDiscount = Math.max(getCurrentOrderAmnt(), 0);

        String withoutDiscountString = String.format("%s%s",
                (crewType.isFixedCost()) ? "" : "~", paymentManager.formatAmount(withoutDiscount));
        String withDiscountString;

        if (bonusPart > 0) {
            if (cardOnPay) {
                double discount = Math.min(bonusPart, balance);
                withDiscountString = String.format("%s%s", (crewType.isFixedCost()) ? "" : "~",
                        paymentManager.formatAmount(Math.max((withoutDiscount - discount), 0)));
                if (OrderManager.getInstance().isDriverCallEnabled()) {
                    accelerateButton.setTextResource(withDiscountString, R.string.fragment_referral_code_checked_button, FooterButtonView.TextMode.DOUBLE_WORD);
                }
            } else {
                withDiscountString = String.format("%s%s", (crewType.isFixedCost()) ? "" : "~",
                        paymentManager.formatAmount(Math.max((withoutDiscount - bonusPart), 0)));
                if (OrderManager.getInstance().isDriverCallEnabled()) {
                    accelerateButton.setTextResource(withDiscountString, R.string.fragment_referral_code_checked_button, FooterButtonView.TextMode.DOUBLE_WORD);
                }
            }

            accelerateButton.setWithoutDiscountPrice(withoutDiscountString);
        } else {
            withDiscountString = withoutDiscountString;
            if (OrderManager.getInstance().isDriverCallEnabled()) {
                accelerateButton.setTextResource(withDiscountString, R.string.fragment_referral_code_checked_button, FooterButtonView.TextMode.DOUBLE_WORD);
            }
            accelerateButton.setWithoutDiscountPrice(null);
        }
    }

    @Override
    public void fillContainer() {
        // Acceleration is enabled only when driver call is on; otherwise canAccelerate keeps its
        // current state.
        updateViewByType();
        if (OrderManager.getInstance().isDriverCallEnabled()) enableAcceleration();
    }

    public void enableAcceleration() {
        setCanAccelerate(true);
        updatePriceLabels();
    }

    /**
     * Uses the crew type from the order's seats when that id is positive and known, and falls back
     * to the default crew type otherwise.
     */
    public List<Requirement> getAccelerationsList() {
        Order order = OrderManager.getInstance().getCurrentOrder();
        CrewType crewType = null;

        if (order != null) {
            int crewTypeId = order.getSeats();

            if (crewTypeId > 0) {
                crewType = CrewTypeManager.getInstance().getCrewType(crewTypeId);
            }
        }

        if (crewType == null) {
            crewType = CrewTypeManager.getInstance().getDefault();
        }

        return RequirementsManager.getInstance().getRequirementsForCrewType(crewType);
    }

    public DisplayState getDisplayState() {
        return displayState;
    }

    /**
     * Clamps to at least 1, so the initial -1 and a parsed 0 both return 1, while 20 returns 20.
     */
    public double getLastAccelerationValue() {
        return Math.max(lastAccelerationValue, 1);
    }

    protected void replaceView(ViewGroup parentViewGroup, View currentView) {
        // A view can have only one parent, so it is detached from any current one before it takes
        // the place of parentViewGroup's children.
        ViewParent parentView = currentView.getParent();

        if (parentView instanceof ViewGroup) {
            ((ViewGroup) parentView).removeView(currentView);
        }

        // Clearing all children leaves exactly one attribute view in the container.
        parentViewGroup.removeAllViews();
        parentViewGroup.addView(currentView);
        parentViewGroup.requestLayout();
        parentViewGroup.invalidate();
    }

    @Override
    protected void onDetachedFromWindow() {
        // Hides the soft keyboard opened for the number field before the view leaves the window.
        if (numberEditText != null) {
            hideKeyboard(numberEditText);
        }

        super.onDetachedFromWindow();
    }

    public void setAccelerationCompletedListener(AccelerationCompletedListener listener) {
        this.completionListener = listener;
    }

    /**
     * Controls are dimmed to 0.45 alpha while disabled. The recycler is only dimmed, not disabled;
     * its clicks are blocked by the canAccelerate check in setAcceleration.
     */
    public void setCanAccelerate(boolean canAccelerate) {
        this.canAccelerate = canAccelerate;
        float alphaValue = canAccelerate ? 1f : 0.45f;

        if (numberEditText != null) {
            numberEditText.setEnabled(canAccelerate);
            numberEditText.setAlpha(alphaValue);
        }

        if (minusButton != null) {
            minusButton.setEnabled(canAccelerate);
            minusButton.setClickable(canAccelerate);
            minusButton.setAlpha(alphaValue);
        }

        if (plusButton != null) {
            plusButton.setEnabled(canAccelerate);
            plusButton.setClickable(canAccelerate);
            plusButton.setAlpha(alphaValue);
        }

        if (singleAttrView != null) {
            singleAttrView.setEnabled(canAccelerate);
            singleAttrView.setClickable(canAccelerate);
            singleAttrView.setAlpha(alphaValue);
        }

        if (accelerationsRecycler != null) {
            accelerationsRecycler.setAlpha(alphaValue);
        }
    }

    public void setDisplayState(DisplayState displayState) {
        this.displayState = displayState;
    }

    public void setListenOrderStateUpdate(boolean listenOrderState) {
        this.listenOrderState = listenOrderState;
    }

    public void resetAccelerated() {
        accelerationSent = false;
    }

    /**
     * The order of calls matters. applyJsonValues needs singleAccelerationAttr from
     * loadRequirements and valueType from resolveValueType, and its BOOLEAN branch writes into
     * RequirementsManager's list that saveRequirements has just replaced.
     */
    public void ensureLoaded() {
        if (dataLoaded) {
            return;
        }

        dataLoaded = true;
        loadRequirements();
        saveRequirements();
        resolveValueType();
        applyJsonValues();
    }

    public interface ActionListener {

        void onAction();
    }

    /**
     * onAccelerated follows a sent value, setSheetExpanded follows recycler scrolls, and
     * onAccelerateRequested follows a footer button click.
     */
    public interface AccelerationCompletedListener {

        void onAccelerated();

        void setSheetExpanded(boolean isExpanded, boolean isLastState);

        void onAccelerateRequested();
    }
}
