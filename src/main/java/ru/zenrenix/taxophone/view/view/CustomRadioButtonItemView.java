package ru.zenrenix.taxophone.view.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RadioButton;
import android.widget.TextView;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.view.view.base.BaseViewContainerLayout;

/**
 * A row with a radio button and a title. setChecked only stores the state; fillContainer draws it.
 * A tap on an enabled row is reported to the listener, which decides what gets checked.
 */
public class CustomRadioButtonItemView extends BaseViewContainerLayout {

    private RadioButton radioButton;
    private TextView titleView;
    private View clickableView;

    private boolean checked;
    private Listener listener;

    public CustomRadioButtonItemView(Context context) {
        super(context);
        initView();
    }

    public CustomRadioButtonItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    private void initView() {
        LayoutInflater.from(getContext()).inflate(R.layout.layout_custom_radio_button_item_view, this, true);

        radioButton = findViewById(R.id.radio_button);
        titleView = findViewById(R.id.radio_button_title);
        clickableView = findViewById(R.id.radio_button_clickable);

        // The radio button only shows the state; taps on it go to the row.
        radioButton.setClickable(false);
        clickableView.setOnClickListener(this::onItemClick);
    }

    private void onItemClick(View view) {
        if (isEnabled() && listener != null) {
            listener.onItemSelected();
        }
    }

    @Override
    public void fillContainer() {
        radioButton.setChecked(checked);
    }

    /**
     * A disabled row is dimmed and ignores taps.
     */
    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        radioButton.setEnabled(enabled);
        titleView.setEnabled(enabled);
        clickableView.setEnabled(enabled);
        setAlpha(enabled ? 1.0f : 0.45f);
    }

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }

    public void setTitle(int stringRes) {
        titleView.setText(stringRes);
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public interface Listener {
        void onItemSelected();
    }
}
