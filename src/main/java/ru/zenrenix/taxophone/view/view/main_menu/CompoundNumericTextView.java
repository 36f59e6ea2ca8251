/*
 * Wraps a TextInputLayout, an edit field and a clear button for the departure address's entrance
 * or apartment, chosen by setDisplayType. fillContainer loads the current value from
 * OrderManager's departure address, sets the hint and helper text, then adds the input filter
 * chosen by setNumericInput. The text watcher and editor-action listener are created once at
 * construction but attached only while the view is in a window. Edits made while detached
 * therefore update neither the clear button nor the helper text. getContent hands the trimmed text
 * to the caller, and nothing here writes it back to the order.
 */
package ru.zenrenix.taxophone.view.view.main_menu;

import android.content.Context;
import android.content.res.ColorStateList;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.content.res.AppCompatResources;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import java.util.ArrayList;
import java.util.Arrays;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.order_flow.OrderManager;
import ru.zenrenix.taxophone.address.AddressBeforeCreating;
import ru.zenrenix.taxophone.utils.HtmlUtils;
import ru.zenrenix.taxophone.view.view.base.BaseViewContainerLayout;
import ru.zenrenix.taxophone.view.view.base.DigitsInputFilter;
import ru.zenrenix.taxophone.view.view.base.SimpleTextFilter;

public class CompoundNumericTextView extends BaseViewContainerLayout {

    /**
     * NONE by default. Under NONE, fillContainer only applies filters and the watcher does
     * nothing.
     */
    private DisplayType displayType = DisplayType.NONE;

    /**
     * Null unless set. With null, applyInputFilters changes neither the input type nor the
     * filters.
     */
    private InputType inputType;

    private TextInputEditText editText;

    private TextWatcher watcher;

    private TextInputLayout inputLayout;

    private ImageView clearButton;

    private EditorActionListener listener;

    private TextView.OnEditorActionListener actionListener;

    public CompoundNumericTextView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        initViews();
    }

    private TextView.OnEditorActionListener getActionListener() {
        return (view, actionId, event) -> onEditorAction(view, actionId, event);
    }

    private TextWatcher getWatcher() {
        return new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (displayType == DisplayType.ENTRANCE || displayType == DisplayType.APARTMENT) {
                    // A single space, not null, keeps the helper line enabled. It becomes the
                    // required hint only when the field is empty and promo is enabled.
                    String message = " ";
                    if (s != null && !s.toString().isEmpty()) {
                        clearButton.setVisibility(View.VISIBLE);
                    } else {
                        clearButton.setVisibility(View.GONE);
                        if (OrderManager.getInstance().isPromoEnabled()) {
                            message = getResources().getString(R.string.address_editable_entrance_required_hint);
                        }
                    }
                    // Always passed as an error, so the hint shows in red.
                    setHelperMessage(message, true);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        };
    }

    private void addWatcher() {
        editText.addTextChangedListener(watcher);
    }

    private void setupClearButton() {
        clearButton.setOnClickListener((b) -> onClearClick(b));
    }

    private void setupFocusListener() {
        editText.setOnFocusChangeListener((v, hasFocus) -> onFocusChanged(v, hasFocus));
    }

    private void removeWatcher() {
        editText.removeTextChangedListener(watcher);
    }

    private void initViews() {
        LayoutInflater.from(getContext()).inflate(R.layout.layout_compound_numeric_text_view, this, true);

        findViews();
        setupClearButton();
        setupFocusListener();

        watcher = getWatcher();
        actionListener = getActionListener();
    }

    private void findViews() {
        inputLayout = findViewById(R.id.entrance_layout);
        editText = findViewById(R.id.entrance_content);
        clearButton = findViewById(R.id.clear_entrance);
    }

    private void onClearClick(View view) {
        // While attached, clearing fires the watcher, which hides this button and may show the
        // required hint.
        editText.setText(null);
    }

    private void onFocusChanged(View v, boolean hasFocus) {
        if (hasFocus && editText.getText() != null) {
            // Moves the cursor after the last character on focus, so typing appends to the text.
            editText.setSelection(editText.getText().length());
        }
    }

    private boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            if (listener != null) {
                listener.onEditorDone();
            }
        }

        // Returning false leaves the action unconsumed, so the framework's default handling for it
        // still runs after the listener.
        return false;
    }

    private void removeActionListener() {
        editText.setOnEditorActionListener(null);
    }

    private void updateForApartment() {
        AddressBeforeCreating address = OrderManager.getInstance().getDeparture();
        if (address != null) {
            // A null departure leaves whatever text the field already holds.
            editText.setText(address.getApartment());
        }
        // The label is parsed as HTML, so markup in the string resource is rendered.
        inputLayout.setHint(HtmlUtils.fromHtml(getResources().getString(R.string.apartment_label)));
    }

    private void addActionListener() {
        editText.setOnEditorActionListener(actionListener);
    }

    private void updateForEntrance() {
        AddressBeforeCreating address = OrderManager.getInstance().getDeparture();
        if (address != null) {
            editText.setText(address.getEntrance());
        }

        inputLayout.setHint(R.string.address_editable_entrance);

        String message;
        // Unlike the watcher, a null message here hides the helper line. For example, with promo
        // on and an empty entrance the required hint shows; any entrance text, or promo off, hides
        // it.
        if (OrderManager.getInstance().isPromoEnabled() && address != null && TextUtils.isEmpty(address.getEntrance())) {
            message = getResources().getString(R.string.address_editable_entrance_required_hint);
        } else {
            message = null;
        }

        setHelperMessage(message, true);
    }

    private void applyInputFilters() {
        // Starts from the field's current filters and appends one, so the earlier filters are
        // kept.
        ArrayList<InputFilter> filters = new ArrayList<>(Arrays.asList(editText.getFilters()));

        InputFilter filter = null;
        // TEXT and NUMBERS each set the keyboard class and add their matching filter.
        if (inputType == InputType.TEXT) {
            editText.setInputType(android.text.InputType.TYPE_CLASS_TEXT);
            filter = new SimpleTextFilter();
            filters.add(filter);
        } else if (inputType == InputType.NUMBERS) {
            editText.setInputType(android.text.InputType.TYPE_CLASS_NUMBER);
            filter = new DigitsInputFilter();
            filters.add(filter);
        }

        InputFilter[] inputFilterArray = new InputFilter[filters.size()];
        filters.toArray(inputFilterArray);
        editText.setFilters(inputFilterArray);
    }

    @Override
    protected void fillContainer() {
        if (displayType == DisplayType.ENTRANCE) {
            updateForEntrance();
        } else if (displayType == DisplayType.APARTMENT) {
            updateForApartment();
        }
        // Filters are set after the text is loaded, so the loaded value does not pass through a
        // newly added filter.
        applyInputFilters();
    }

    public String getContent() {
        if (editText.getText() != null) {
            return editText.getText().toString().trim();
        }
        // Returns an empty string, never null, when the field has no text.
        return "";
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Listeners are attached here and removed in onDetachedFromWindow, so reattaching does not
        // register them twice.
        addWatcher();
        addActionListener();
    }

    @Override
    protected void onDetachedFromWindow() {
        removeWatcher();
        removeActionListener();
        super.onDetachedFromWindow();
    }

    public void setAction(int action) {
        // Only IME_ACTION_DONE reaches the EditorActionListener; onEditorAction ignores other
        // actions.
        editText.setImeOptions(action);
    }

    public void setDisplayType(DisplayType displayType) {
        // A null argument is ignored and the previous type is kept.
        if (displayType != null) {
            this.displayType = displayType;
        }
    }

    public void setListener(EditorActionListener listener) {
        this.listener = listener;
    }

    public void setNumericInput() {
        inputType = InputType.NUMBERS;
    }

    public void setHelperMessage(String message, boolean isError) {
        // Null disables the helper line. Any other string, even a single space, enables it: red
        // for errors and order_history_text_color otherwise.
        if (message == null) {
            inputLayout.setHelperTextEnabled(false);
            inputLayout.setHelperText(null);
        } else {
            inputLayout.setHelperTextEnabled(true);
            inputLayout.setHelperText(message);
            ColorStateList states;
            if (isError) {
                states = AppCompatResources.getColorStateList(getContext(), android.R.color.holo_red_dark);
            } else {
                states = AppCompatResources.getColorStateList(getContext(), R.color.order_history_text_color);
            }
            inputLayout.setHelperTextColor(states);
        }
    }

    public enum DisplayType {
        ENTRANCE,
        APARTMENT,
        NONE,
    }

    public interface EditorActionListener {
        void onEditorDone();
    }

    public enum InputType {
        NUMBERS,
        TEXT,
    }
}
