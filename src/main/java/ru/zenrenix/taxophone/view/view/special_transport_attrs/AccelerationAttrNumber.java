/*
 * A compound row that inflates a number-attribute layout, gives its minus and plus buttons
 * accent-colored icon backgrounds, and keeps references to the name label and the number field.
 * The name passed to setAttrName is written into the label only when fillContainer runs.
 * getEditText hands the number field to callers so they can read or watch it.
 */
package ru.zenrenix.taxophone.view.view.special_transport_attrs;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.EditText;
import android.widget.TextView;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.utils.BitmapUtils;
import ru.zenrenix.taxophone.view.view.base.BaseViewContainerLayout;

public class AccelerationAttrNumber extends BaseViewContainerLayout {

    private TextView attrNameView;
    private EditText numberValue;
    private String attrName;

    public AccelerationAttrNumber(Context context) {
        super(context);
        initViews();
    }

    public AccelerationAttrNumber(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    private void initViews() {
        LayoutInflater.from(getContext()).inflate(R.layout.layout_acceleration_attr_number, this, true);

        findViewById(R.id.value_minus).setBackground(BitmapUtils.createButtonBackground(R.drawable.ic_sub_value, R.color.accent, R.color.accent_darken));
        findViewById(R.id.value_plus).setBackground(BitmapUtils.createButtonBackground(R.drawable.ic_add_value, R.color.accent, R.color.accent_darken));

        attrNameView = findViewById(R.id.attr_name);
        numberValue = findViewById(R.id.number_value);
    }

    @Override
    public void fillContainer() {
        attrNameView.setText(attrName);
    }

    /**
     * Only stores the name, so fillContainer must run afterwards for the label to show it.
     */
    public void setAttrName(String attrName) {
        this.attrName = attrName;
    }

    public EditText getEditText() {
        return numberValue;
    }
}
