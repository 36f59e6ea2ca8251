/*
 * A list adapter for order requirements. It lays out the requirement rows and then the optional
 * comment and out-of-town rows, and picks the row kind from each value's type. Yes/no and number
 * rows write the new value into the Requirement object itself and report it through Listener.
 * Number steps are held back by an Rx timer kept in the caller's CompositeDisposable, so the delay
 * applies only once setDisposables has been called. List, comment and out-of-town rows hand their
 * tap to the base adapter's onItemBound. The setters do not notify, and the row count reads
 * OrderManager state on every call, so the caller refreshes the list after changing any of them.
 */
package ru.zenrenix.taxophone.view.adapters;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.SwitchCompat;
import androidx.recyclerview.widget.RecyclerView;

import io.reactivex.Completable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.core.locale.LocaleManager;
import ru.zenrenix.taxophone.logging.AppLogger;
import ru.zenrenix.taxophone.order_flow.OrderManager;
import ru.zenrenix.taxophone.provider.requirements_provider.models.Requirement;
import ru.zenrenix.taxophone.view.adapters.base.BaseRecyclerAdapter;
import ru.zenrenix.taxophone.view.view.main_menu.MenuSelectRequirementsListView;

/**
 * The requirements of an order, each edited in place by its kind: a switch for yes/no, minus and
 * plus for a number, and a pick from a list (the row reports its tap) for a list of values. The
 * draft's list ends with the comment row (position -100 in the tap) and the out-of-town row (-200)
 * when they are offered. Outside the PARAMS mode the rows only show the values.
 */
public class RequirementsAdapter extends BaseRecyclerAdapter<RecyclerView.ViewHolder> {

    public interface Listener {
        /**
         * Called on the main thread, after the value has already been changed in the Requirement.
         */
        void onRequirementChanged(Requirement requirement);
    }

    /**
     * Passed to onItemBound in place of a list index. The markers are negative, so they cannot
     * clash with a real position.
     */
    public static final int COMMENT_POSITION = -100;
    public static final int NON_CITY_POSITION = -200;

    private static final int TYPE_BOOL = 0;
    private static final int TYPE_NUMBER = 1;
    private static final int TYPE_VALUE = 2;
    /**
     * The comment and out-of-town rows have their own types but use the value-row layout and
     * holder.
     */
    private static final int TYPE_COMMENT = 3;
    private static final int TYPE_NON_CITY = 4;

    /**
     * A number is reported this long after its last step, so quick taps send one change.
     */
    private static final long NUMBER_CHANGE_DELAY_MS = 500;

    private List<Requirement> requirements = new ArrayList<>();
    /**
     * When null, each number step is reported at once, without the delay.
     */
    private CompositeDisposable disposables;
    /**
     * Null for a list that is not the order's requirements menu (no comment or out-of-town rows).
     */
    private MenuSelectRequirementsListView.RequirementsWorkMode workMode;
    /**
     * PARAMS by default, so rows are editable until another mode is set.
     */
    private ListDisplayMode.Mode displayMode = ListDisplayMode.Mode.PARAMS;
    private Listener listener;
    /**
     * The timer waiting to report and the requirement it will report; scheduleNumberChange uses
     * both to flush or restart it.
     */
    private Disposable pendingNumberChange;
    private Requirement pendingNumberRequirement;

    public void setDisposables(CompositeDisposable disposables) {
        this.disposables = disposables;
    }

    public void setWorkMode(MenuSelectRequirementsListView.RequirementsWorkMode workMode) {
        this.workMode = workMode;
    }

    public void setDisplayMode(ListDisplayMode.Mode displayMode) {
        this.displayMode = displayMode;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public List<Requirement> getRequirements() {
        return requirements;
    }

    /**
     * Does not notify; the caller refreshes the list.
     */
    public void setRequirements(List<Requirement> requirements) {
        // Held by reference. Steps change its Requirement objects in place.
        this.requirements = requirements != null ? requirements : new ArrayList<>();
    }

    private boolean isEditable() {
        return displayMode == ListDisplayMode.Mode.PARAMS;
    }

    /**
     * The comment and out-of-town rows belong to the order being composed only.
     */
    private boolean hasCommentRow() {
        // All three conditions must hold, so a change of the comment setting in OrderManager shows
        // only after the list is refreshed.
        return workMode == MenuSelectRequirementsListView.RequirementsWorkMode.UNCREATED_ORDER
                && isEditable() && OrderManager.getInstance().isCommentEnabled();
    }

    private boolean hasNonCityRow() {
        return workMode == MenuSelectRequirementsListView.RequirementsWorkMode.UNCREATED_ORDER
                && isEditable() && OrderManager.getInstance().isNonCityOrder();
    }

    @Override
    public int getItemCount() {
        // With 4 requirements and both extra rows, the count is 6: rows 0-3, then 4 comment, then
        // 5 out-of-town. With the comment off, the count is 5 and row 4 is the out-of-town row.
        return requirements.size() + (hasCommentRow() ? 1 : 0) + (hasNonCityRow() ? 1 : 0);
    }

    @Override
    public int getItemViewType(int position) {
        if (position >= requirements.size()) {
            // A position past the requirements exists only when an extra row does. The first extra
            // row is the comment when it is offered, else the out-of-town row.
            return (position == requirements.size() && hasCommentRow()) ? TYPE_COMMENT : TYPE_NON_CITY;
        }
        Requirement requirement = requirements.get(position);
        // A requirement with no value falls to a value row, whose value line is then hidden.
        Requirement.ValueType type = requirement.getValue() != null ? requirement.getValue().getValueType() : null;
        if (type == Requirement.ValueType.BOOL) {
            return TYPE_BOOL;
        } else if (type == Requirement.ValueType.NUM) {
            return TYPE_NUMBER;
        }
        return TYPE_VALUE;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        if (viewType == TYPE_BOOL) {
            return new BoolViewHolder(inflater.inflate(R.layout.list_item_requirement_bool, parent, false));
        } else if (viewType == TYPE_NUMBER) {
            return new NumberViewHolder(inflater.inflate(R.layout.list_item_requirement_number, parent, false));
        }
        return new ValueViewHolder(inflater.inflate(R.layout.list_item_requirement_value, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // The type is worked out again from the position, to choose which holder cast applies.
        int viewType = getItemViewType(position);
        if (viewType == TYPE_COMMENT) {
            String comment = OrderManager.getInstance().getOrderComment();
            ((ValueViewHolder) holder).bind(holder.itemView.getContext().getString(R.string.requirements_comment_title),
                    TextUtils.isEmpty(comment) ? null : comment);
            onItemBound(holder.itemView, COMMENT_POSITION);
        } else if (viewType == TYPE_NON_CITY) {
            ((ValueViewHolder) holder).bind(holder.itemView.getContext().getString(R.string.requirements_non_city_title), null);
            onItemBound(holder.itemView, NON_CITY_POSITION);
        } else if (viewType == TYPE_BOOL) {
            ((BoolViewHolder) holder).bind(requirements.get(position));
        } else if (viewType == TYPE_NUMBER) {
            ((NumberViewHolder) holder).bind(requirements.get(position));
        } else {
            Requirement requirement = requirements.get(position);
            ((ValueViewHolder) holder).bind(requirement.getName(), formatValue(requirement));
            // The listener is cleared when rows are not editable, because a recycled holder may
            // still carry one from an editable bind.
            if (isEditable()) {
                onItemBound(holder.itemView, position);
            } else {
                holder.itemView.setOnClickListener(null);
            }
        }
    }

    /**
     * The value of a list or text requirement as shown: a number with the requirement's
     * decimals, the title of an enumerated value, or the text itself.
     */
    private String formatValue(Requirement requirement) {
        Requirement.Value value = requirement.getValue();
        // A missing value or current value gives null, which hides the value line.
        if (value == null || value.getCurrentValue() == null) {
            return null;
        }
        if (value.getValueType() == Requirement.ValueType.NUM_LIST) {
            // A number list shows its current number with the requirement's decimals.
            return formatNumber(value, value.getDecimalValue());
        }
        if (value.getValueType() == Requirement.ValueType.ENUM && value.getTypeEnumValues() != null) {
            for (Requirement.EnumValue enumValue : value.getTypeEnumValues()) {
                // The enum key is matched with equals. When no key matches, the raw value is shown
                // as text.
                if (enumValue.first != null && enumValue.first.equals(value.getCurrentValue())) {
                    return enumValue.second;
                }
            }
        }
        return String.valueOf(value.getCurrentValue());
    }

    private static String formatNumber(Requirement.Value value, double number) {
        // Decimals 2 and 3.5 give "3.50", or "3,50" in a comma-decimal locale. Negative decimals
        // are taken as 0, so "%.0f" rounds 3.5 half-up to "4".
        return String.format(LocaleManager.getInstance().getLocale(), "%." + Math.max(value.getTypeNumFracLen(), 0) + "f", number);
    }

    private void notifyChanged(Requirement requirement) {
        if (listener != null) {
            listener.onRequirementChanged(requirement);
        }
    }

    /**
     * Waits for the steps to stop before reporting the number; a later step of the same requirement
     * restarts the wait, and a step of another requirement reports the waiting one at once.
     */
    private void scheduleNumberChange(Requirement requirement) {
        if (pendingNumberChange != null) {
            // A timer still running for another requirement is reported at once, so its change is
            // not lost. For the same requirement, the timer just restarts.
            if (!pendingNumberChange.isDisposed() && pendingNumberRequirement != requirement) {
                notifyChanged(pendingNumberRequirement);
            }
            // Disposing a timer that has already finished does nothing.
            pendingNumberChange.dispose();
        }
        pendingNumberRequirement = requirement;
        if (disposables == null) {
            notifyChanged(requirement);
            return;
        }
        // The timer fires off the main thread; observeOn brings the report back to it, and any
        // error goes to the logger. Taps at 0, 300 and 600 ms on one requirement give a single
        // report at about 1100 ms.
        pendingNumberChange = Completable.timer(NUMBER_CHANGE_DELAY_MS, TimeUnit.MILLISECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(() -> notifyChanged(requirement), AppLogger.getInstance()::logCaughtError);
        // Kept in the container, so disposing the container cancels a report still waiting.
        disposables.add(pendingNumberChange);
    }

    class BoolViewHolder extends RecyclerView.ViewHolder {

        private final TextView nameView;
        private final SwitchCompat switchView;

        BoolViewHolder(View itemView) {
            super(itemView);
            nameView = itemView.findViewById(R.id.requirement_name);
            switchView = itemView.findViewById(R.id.requirement_switch);
        }

        void bind(Requirement requirement) {
            nameView.setText(requirement.getName());
            // The listener is dropped while the switch is set, so binding reports no change.
            switchView.setOnCheckedChangeListener(null);
            switchView.setChecked(requirement.getValue().getBooleanValue());
            // The switch is disabled outside PARAMS, so it shows the value only.
            switchView.setEnabled(isEditable());
            switchView.setOnCheckedChangeListener((button, checked) -> {
                // The new state is written into the requirement before it is reported.
                requirement.getValue().setCurrentValue(checked);
                notifyChanged(requirement);
            });
            // A tap on the row toggles the switch, which fires the listener above. Null clears a
            // listener left from an earlier bind.
            itemView.setOnClickListener(isEditable() ? view -> switchView.toggle() : null);
        }
    }

    class NumberViewHolder extends RecyclerView.ViewHolder {

        private final TextView nameView;
        private final View minusView;
        private final TextView valueView;
        private final View plusView;

        NumberViewHolder(View itemView) {
            super(itemView);
            nameView = itemView.findViewById(R.id.requirement_name);
            minusView = itemView.findViewById(R.id.requirement_minus);
            valueView = itemView.findViewById(R.id.requirement_value);
            plusView = itemView.findViewById(R.id.requirement_plus);
        }

        void bind(Requirement requirement) {
            Requirement.Value value = requirement.getValue();
            nameView.setText(requirement.getName());
            valueView.setText(formatNumber(value, value.getDecimalValue()));

            // The buttons are disabled at the bounds: with value 0 and minimum 0, minus is off. A
            // disabled view gets no clicks, so the listeners below are set in every mode.
            minusView.setEnabled(isEditable() && value.getDecimalValue() > value.getTypeNumMinValue());
            plusView.setEnabled(isEditable() && value.getDecimalValue() < value.getTypeNumMaxValue());
            minusView.setOnClickListener(view -> step(requirement, -1));
            plusView.setOnClickListener(view -> step(requirement, 1));
        }

        /**
         * One step of the requirement's increment (1 when it has none), kept within its bounds.
         */
        private void step(Requirement requirement, int direction) {
            Requirement.Value value = requirement.getValue();
            // An increment of 0 or less is taken as 1.
            double increment = value.getTypeNumIncrement() > 0 ? value.getTypeNumIncrement() : 1;
            double next = value.getDecimalValue() + direction * increment;
            // The result is clamped to the bounds: value 9, increment 2 and maximum 10 give 11,
            // which becomes 10.
            next = Math.max(value.getTypeNumMinValue(), Math.min(value.getTypeNumMaxValue(), next));
            if (value.getTypeNumFracLen() > 0) {
                value.setCurrentValue(next);
            } else {
                // With no decimals the value is stored as a whole number, so 2.6 becomes 3.
                value.setCurrentValue((long) Math.round(next));
            }
            // Binding again updates the shown number and the buttons' enabled state at once,
            // without notifying the adapter.
            bind(requirement);
            scheduleNumberChange(requirement);
        }
    }

    static class ValueViewHolder extends RecyclerView.ViewHolder {

        private final TextView nameView;
        private final TextView valueView;

        ValueViewHolder(View itemView) {
            super(itemView);
            nameView = itemView.findViewById(R.id.requirement_name);
            valueView = itemView.findViewById(R.id.requirement_value);
        }

        void bind(String name, String value) {
            nameView.setText(name);
            valueView.setText(value);
            // The value line is hidden for null or "", so the name stands alone.
            valueView.setVisibility(TextUtils.isEmpty(value) ? View.GONE : View.VISIBLE);
        }
    }
}
