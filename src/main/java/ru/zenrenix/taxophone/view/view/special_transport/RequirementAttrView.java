/*
 * Shows one requirement's name and a text form of its current value, hiding the value line when
 * there is no text. Setting a requirement fills the view at once, without waiting for attachment.
 */
package ru.zenrenix.taxophone.view.view.special_transport;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.core.locale.LocaleManager;
import ru.zenrenix.taxophone.provider.requirements_provider.models.Requirement;
import ru.zenrenix.taxophone.view.view.base.BaseViewContainerLayout;

/**
 * One chosen attribute of a special transport request: its name, and its value unless it is a
 * yes/no attribute (which is listed only when set).
 */
public class RequirementAttrView extends BaseViewContainerLayout {

    private TextView nameView;
    private TextView valueView;
    private Requirement requirement;

    public RequirementAttrView(Context context) {
        super(context);
        initView();
    }

    public RequirementAttrView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    private void initView() {
        LayoutInflater.from(getContext()).inflate(R.layout.layout_requirement_attr_view, this, true);
        nameView = findViewById(R.id.attr_name);
        valueView = findViewById(R.id.attr_value);
    }

    /**
     * Unlike the other special transport views, this fills immediately, because the requirement is
     * the only input.
     */
    public void setRequirement(Requirement requirement) {
        this.requirement = requirement;
        fillContainer();
    }

    @Override
    protected void fillContainer() {
        // With a null requirement, whatever was shown before stays on screen.
        if (requirement == null) {
            return;
        }
        nameView.setText(requirement.getName());

        String value = getValueText(requirement.getValue());
        valueView.setText(value);
        valueView.setVisibility(TextUtils.isEmpty(value) ? View.GONE : View.VISIBLE);
    }

    /**
     * Null for a yes/no value; a number with the attribute's decimals; the title of an enumerated
     * value; else the value as text.
     */
    private String getValueText(Requirement.Value value) {
        // Null here hides the value line, so yes/no attributes and unset values show only their
        // name.
        if (value == null || value.getValueType() == Requirement.ValueType.BOOL || value.getCurrentValue() == null) {
            return null;
        }
        if (value.getValueType() == Requirement.ValueType.NUM || value.getValueType() == Requirement.ValueType.NUM_LIST) {
            // Decimals come from the type's fraction length, with negative values raised to zero,
            // and the locale comes from LocaleManager. For example, 12.345 with length 1 gives
            // "12.3", and with length -2 it gives "12".
            return String.format(LocaleManager.getInstance().getLocale(),
                    "%." + Math.max(value.getTypeNumFracLen(), 0) + "f", value.getDecimalValue());
        }
        // Looks for the first enum entry whose key equals the current value and returns its title.
        if (value.getValueType() == Requirement.ValueType.ENUM && value.getTypeEnumValues() != null) {
            for (Requirement.EnumValue enumValue : value.getTypeEnumValues()) {
                if (enumValue.first != null && enumValue.first.equals(value.getCurrentValue())) {
                    return enumValue.second;
                }
            }
        }
        // Reached by other types and by enum values with no matching key, which show their raw
        // value.
        return String.valueOf(value.getCurrentValue());
    }
}
