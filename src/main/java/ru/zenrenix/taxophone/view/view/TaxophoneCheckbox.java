package ru.zenrenix.taxophone.view.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.view.view.base.BaseCustomView;

/**
 * Labelled switch row. A click anywhere on the row toggles the switch.
 */
public class TaxophoneCheckbox extends BaseCustomView {


    private SwitchCompat switchView;
    private TextView titleView;
    private TextView descView;
    private CompoundButton.OnCheckedChangeListener checkedListener;

    public interface OnSwitchChangedListener {

        void onChanged(boolean checked);
    }

    public TaxophoneCheckbox(Context context, AttributeSet attrs) {
        super(context, attrs);

        initViews();
    }

    private void initViews() {
        final View view = LayoutInflater.from(getContext()).inflate(R.layout.layout_taxophone_checkbox, this, true);

        switchView = (SwitchCompat) view.findViewById(R.id.taxophone_checkbox_switch);
        titleView = (TextView) view.findViewById(R.id.taxophone_checkbox_title);
        descView = (TextView) view.findViewById(R.id.taxophone_checkbox_desc);

        setOnClickListener(v -> onCheckboxClicked(v));
    }

    private void onCheckboxClicked(View view) {
        // performClick toggles the switch, so the change listener fires as if the switch itself
        // was tapped. A disabled switch is left as it is.
        if (switchView.isEnabled()) switchView.performClick();
    }

    @Override
    protected void fillContainer() {
    }

    public void setChecked(boolean checked) {
        switchView.setOnCheckedChangeListener(null);
        switchView.setChecked(checked);
        switchView.setOnCheckedChangeListener(checkedListener);
    }

    public void setDescText(int resId) {
        descView.setText(resId);
    }

    public void setDescText(String text) {
        descView.setText(text);
    }

    @Override
    public void setEnabled(boolean enabled) {
        // Only the switch changes. super is not called, so the row's own enabled state stays as it
        // was.
        switchView.setEnabled(enabled);
    }

    public void setSwitchListener(final OnSwitchChangedListener listener) {
        // Replaces any previous listener. setChecked mutes it while setting, so a state set from code
        // is not reported as a change. A null listener makes changes silent.
        checkedListener = (buttonView, isChecked) -> {
            if (listener != null) {
                listener.onChanged(isChecked);
            }
        };
        switchView.setOnCheckedChangeListener(checkedListener);
    }

    public void setTitleText(int resId) {
        titleView.setText(resId);
    }

    public void setTitleText(String text) {
        titleView.setText(text);
    }
}
