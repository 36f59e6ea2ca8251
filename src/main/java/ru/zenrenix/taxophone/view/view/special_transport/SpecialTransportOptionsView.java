/*
 * Summarises the special transport request in four rows: work type, duration in hours, the names
 * of attributes that are set, and the comment. Values are read on each fillContainer from the crew
 * selected in AppSettings and from the OrderManager comment, and with no crew the other rows are
 * emptied and a hint is shown. Each row tap reports its own OrderScreenState through the Listener,
 * which BottomSheetView also uses.
 */
package ru.zenrenix.taxophone.view.view.special_transport;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.TextView;

import java.util.List;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.core.settings.AppSettings;
import ru.zenrenix.taxophone.order_flow.OrderManager;
import ru.zenrenix.taxophone.provider.requirements_provider.models.Requirement;
import ru.zenrenix.taxophone.provider.special_transport_provider.models.SpecialTransportCrew;
import ru.zenrenix.taxophone.view.view.base.BaseViewContainerLayout;
import ru.zenrenix.taxophone.view.view.mapmodel.OrderScreenState;

/**
 * The options of the special transport request in one list: work type, duration, attributes and
 * comment, each with its current value. A tap on an option opens its screen.
 */
public class SpecialTransportOptionsView extends BaseViewContainerLayout {

    /**
     * Receives the screen to open for a tapped option.
     */
    public interface Listener {
        void onItemSelected(OrderScreenState type);
    }

    private TextView workTypeView;
    private TextView durationView;
    private TextView attrsView;
    private TextView commentView;
    private Listener listener;

    public SpecialTransportOptionsView(Context context) {
        super(context);
        initView();
    }

    public SpecialTransportOptionsView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    private void initView() {
        LayoutInflater.from(getContext()).inflate(R.layout.layout_special_transport_options, this, true);

        TextView titleView = findViewById(R.id.view_title);
        titleView.setText(R.string.special_transport_options_title);

        workTypeView = findViewById(R.id.options_work_type);
        durationView = findViewById(R.id.options_duration);
        attrsView = findViewById(R.id.options_attrs);
        commentView = findViewById(R.id.options_comment);

        // Each row maps to one screen: work type, work time, attributes, and the comment input.
        // Taps are ignored while no listener is set.
        findViewById(R.id.options_work_type_clickable).setOnClickListener(view -> select(OrderScreenState.SELECTING_WORK_TYPE));
        findViewById(R.id.options_duration_clickable).setOnClickListener(view -> select(OrderScreenState.SELECTING_WORK_TIME));
        findViewById(R.id.options_attrs_clickable).setOnClickListener(view -> select(OrderScreenState.SELECTING_WORK_ATTRS));
        findViewById(R.id.options_comment_clickable).setOnClickListener(view -> select(OrderScreenState.SELECTING_SPECIAL_TRANSPORT_ADDING_COMMENT));
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected void fillContainer() {
        SpecialTransportCrew workType = AppSettings.getInstance().getSelectedCrew();
        // The comment row is still filled below, because it does not depend on the crew.
        if (workType == null) {
            workTypeView.setText(R.string.special_transport_departure_work_hint);
            durationView.setText(null);
            attrsView.setText(null);
        } else {
            workTypeView.setText(workType.getName());
            // A duration of zero or less falls back to the default. For example, duration 0 with
            // default 4 shows 4 in the hours string.
            int duration = workType.getDuration() > 0 ? workType.getDuration() : workType.getDefaultDuration();
            durationView.setText(getContext().getString(R.string.special_transport_options_hours, duration));
            attrsView.setText(joinAttrs(workType.getRequirements()));
        }

        // An empty comment is shown as null text rather than as an empty string.
        String comment = OrderManager.getInstance().getOrderComment();
        commentView.setText(TextUtils.isEmpty(comment) ? null : comment);
    }

    /**
     * The names of the attributes that are set, separated by commas.
     */
    private String joinAttrs(List<Requirement> requirements) {
        StringBuilder text = new StringBuilder();
        if (requirements != null) {
            for (Requirement requirement : requirements) {
                Requirement.Value value = requirement.getValue();
                // A yes/no attribute counts as set when it is true, and any other attribute counts
                // when its value has changed. For example, a true yes/no attribute A and an
                // unchanged attribute B give "A".
                boolean set = value != null && (value.getValueType() == Requirement.ValueType.BOOL
                        ? value.getBooleanValue() : value.isValueChanged());
                if (set) {
                    // The separator goes only between names, so a single name has no trailing
                    // comma, and no set attributes give "".
                    if (text.length() > 0) {
                        text.append(", ");
                    }
                    text.append(requirement.getName());
                }
            }
        }
        return text.toString();
    }

    private void select(OrderScreenState state) {
        if (listener != null) {
            listener.onItemSelected(state);
        }
    }
}
