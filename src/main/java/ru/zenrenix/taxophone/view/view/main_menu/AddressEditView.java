/*
 * Shows one address in an editable field with a hint, a label above it, a line of detail below it,
 * a type icon and a clear button. It reports what happens in the field through three Rx streams:
 * typed content, a submitted Address and a cleared Address. Callers subscribe to these through the
 * getters. Text that the code places in the field goes through setTitle, which marks the view's
 * tag so the text watcher can tell it apart from typing. fillContainer drives each refresh: the
 * label, the field content, a focus request delayed by 500 ms, the icon and then the listeners.
 * The delayed focus request is cancelled on detach.
 */
package ru.zenrenix.taxophone.view.view.main_menu;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import io.reactivex.processors.PublishProcessor;
import io.reactivex.subjects.PublishSubject;

import java.util.ArrayList;
import java.util.Arrays;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.core.analytics.Analytics;
import ru.zenrenix.taxophone.domain.address.AddressSearch;
import ru.zenrenix.taxophone.domain.address.utils.AddressSource;
import ru.zenrenix.taxophone.domain.address.models.Address;
import ru.zenrenix.taxophone.utils.BitmapUtils;
import ru.zenrenix.taxophone.utils.ScreenUtils;
import ru.zenrenix.taxophone.view.view.base.SimpleTextFilter;

public class AddressEditView extends AddressPresentationView {

    private EditText addressEditText;
    private ProgressBar progressBar;
    private ImageView clearButton;

    private Runnable focusRunnable;
    private Handler handler;

    private PublishSubject<Address> submitSubject;
    private PublishSubject<Address> clearSubject;
    private PublishProcessor<String> contentChangeSubject;

    public AddressEditView(Context context) {
        super(context);

        initialize();
    }

    /**
     * Acts only on the keyboard's Done action. A current address is preferred and sent as a copy.
     * Otherwise the trimmed typed text becomes a new Address. Empty text with no address sends
     * nothing. Returning false leaves the event unconsumed, so the editor's default handling still
     * runs.
     */
    private boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        if (actionId == EditorInfo.IME_ACTION_DONE) {

            if (address != null) {
                Address newChoosingAddress = new Address(address);
                submitSubject.onNext(newChoosingAddress);
            } else if (!TextUtils.isEmpty(addressEditText.getText())) {
                Address newChoosingAddress = new Address(addressEditText.getText().toString().trim());
                submitSubject.onNext(newChoosingAddress);
            }
        }
        return false;
    }

    /**
     * selectedAddress takes priority over address. A street with no house has ", " appended, so
     * "Lenina" becomes "Lenina, " and the user can type the house. A street that has a house, or
     * whose title already holds ", ", keeps the field's current text.
     */
    private void updateViewContent() {
        // Установка хинта
        if (addressType == AddressType.DEPARTURE) {
            addressEditText.setHint(isDeliveryMode() ? R.string.delivery_addr_label : R.string.departure_address_lable);
        } else if (addressType == AddressType.ARRIVAL || addressType == AddressType.STOP) {
            addressEditText.setHint(R.string.arrival_address_lable);
        }

        if (selectedAddress != null) {
            if (!selectedAddress.isStreet()) {
                setTitle(selectedAddress.getTitle());
            } else if (TextUtils.isEmpty(selectedAddress.getHouse()) && !selectedAddress.getTitle().contains(", ")) {
                setTitle(selectedAddress.getTitle() + ", ");
            }

            setClearVisible(!TextUtils.isEmpty(selectedAddress.getTitle()));
            subtitleView.setText(selectedAddress.getDescription());
        } else if (address != null) {
            setTitle(address.getTitle());
            setClearVisible(!TextUtils.isEmpty(address.getTitle()));
            subtitleView.setText(address.getSubtitle());
        } else {
            setTitle(null);
            setClearVisible(false);
            subtitleView.setText(null);
        }
    }

    private void setClearIcon() {
        Drawable clearIcon = BitmapUtils.getColoredDrawable(R.drawable.ic_delete_addr,
                R.color.auth_view_toolbar_action_color,
                R.color.attrs_divider_color);

        clearButton.setImageDrawable(clearIcon);
    }

    private void clearAddressText() {
        titleView.setText(null);
    }

    /**
     * setFilters replaces the whole array, so the filters already on the field are copied first
     * and SimpleTextFilter is added after them.
     */
    private void setupInputFilters() {
        ArrayList<InputFilter> currentFilters = new ArrayList<>(Arrays.asList(addressEditText.getFilters()));
        currentFilters.add(new SimpleTextFilter());

        InputFilter[] newFilters = new InputFilter[currentFilters.size()];
        currentFilters.toArray(newFilters);

        addressEditText.setFilters(newFilters);
    }

    /**
     * Sets the label above the field: it is cleared when there is neither address, and otherwise
     * set from the address type.
     */
    private void refreshSubtitle() {
        if (address == null && selectedAddress == null) {
            clearAddressText();
        } else {
            setSubtitleText();
        }
    }

    /**
     * NONE, or any type not listed, leaves the label empty. STOP uses the inherited stop-type
     * string.
     */
    private void setSubtitleText() {
        if (addressType == AddressType.DEPARTURE) {
            titleView.setText(R.string.departure_address_label);
        } else if (addressType == AddressType.ARRIVAL) {
            titleView.setText(R.string.arrival_address_label);
        } else if (addressType == AddressType.STOP) {
            titleView.setText(getStopTypeString());
        } else {
            titleView.setText(null);
        }
    }

    /**
     * Nulling both fields lets a later getFocus post a new request.
     */
    private void cancelFocusRequest() {
        if (handler != null && focusRunnable != null) {
            handler.removeCallbacks(focusRunnable);
            handler = null;
            focusRunnable = null;
        }
    }

    private TextWatcher getAddressTitleWatcher() {
        return new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int i, int iss, int count) {
                // event handled in afterTextChanged
            }

            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {
                // Runs on every change, including text set by setTitle, so any search still
                // running for the old text is cancelled first.
                AddressSearch.getInstance().cancel();
            }

            @Override
            public void afterTextChanged(Editable s) {
                String addressTitle = s.toString();


                // The tag is null for typed text. setTitle only sets it while its own setText
                // runs.
                if (isNotUserEditing()) { // Текст изменён пользователем
                    if (selectedAddress != null
                            && selectedAddress.getSource().equals(AddressSource.Type.DOUBLE_GIS)
                            && addressTitle.contains("(" + selectedAddress.getGisId())) {

                        // For a map-sourced address, each "(" followed by the gis id is cut out
                        // and the pieces are joined with a space. With id 7, "A (7" splits into
                        // ["A "] and is sent as "A ". The split treats its argument as a regex.
                        String splitByGisId = "\\(" + selectedAddress.getGisId();
                        String newTitle = TextUtils.join(" ", addressTitle.split(splitByGisId));

                        contentChangeSubject.onNext(newTitle);
                    } else {
                        contentChangeSubject.onNext(addressTitle);
                    }

                    if (TextUtils.isEmpty(addressTitle) && !TextUtils.isEmpty(subtitleView.getText().toString())) {
                        subtitleView.setText(null);
                        subtitleView.setVisibility(INVISIBLE);
                    }

                    setClearVisible(!TextUtils.isEmpty(addressTitle));

                    AddressSearch.getInstance().setQuery(addressTitle);

                    // Emptying the field by typing counts as a clear. The clear stream gets
                    // Address.empty() and the label is removed.
                    if (TextUtils.isEmpty(addressTitle)) {
                        clearSubject.onNext(Address.empty());
                        clearAddressText();
                    } else {
                        setSubtitleText();
                    }
                } else {
                    // Text set by setTitle is passed on only for a street suggestion, so that
                    // content subscribers see the substituted street text.
                    boolean isNeedToSubstituteText = selectedAddress != null && selectedAddress.isSuggestion() && selectedAddress.isStreet();

                    if (isNeedToSubstituteText) {
                        if (selectedAddress.getSource().equals(AddressSource.Type.DOUBLE_GIS)) {
                            contentChangeSubject.onNext(addressEditText.getText().toString());
                        } else {
                            contentChangeSubject.onNext(addressTitle);
                        }
                    }
                }
            }
        };
    }

    private TextView.OnEditorActionListener getOnEditorActionListener() {
        return (v, actionId, event) -> onEditorAction(v, actionId, event);
    }

    private void setupClearListener() {
        clearButton.setOnClickListener(this::onClearClicked);
    }

    private void setupTextListeners() {
        addressEditText.addTextChangedListener(getAddressTitleWatcher());
        addressEditText.setOnEditorActionListener(getOnEditorActionListener());
    }

    private void initialize() {
        LayoutInflater.from(getContext()).inflate(R.layout.layout_compound_edit_text_view, this, true);

        findViews();
        setupInputFilters();
        setClearIcon();
        setupClearListener();
        initSubjects();
    }

    /**
     * The text watcher runs inside setText, so the tag is in place for exactly that call and is
     * removed before return.
     */
    private void setTitle(String title) {
        setTag("TAG_NON_USER_EDITING");
        addressEditText.setText(title);
        setTag(null);
    }

    /**
     * Created during construction, so the getters never return null. Subscribers get only the
     * events sent after they subscribe.
     */
    private void initSubjects() {
        contentChangeSubject = PublishProcessor.create();
        submitSubject = PublishSubject.create();
        clearSubject = PublishSubject.create();
    }

    /**
     * Also fills titleView, subtitleView, iconView and contentView, which belong to the base
     * class.
     */
    private void findViews() {
        addressEditText = findViewById(R.id.address_name);
        titleView = findViewById(R.id.address_name_sup);
        subtitleView = findViewById(R.id.address_name_sub);

        iconView = findViewById(R.id.address_icon);
        progressBar = findViewById(R.id.progress_icon);
        clearButton = findViewById(R.id.icon_delete_address);
        contentView = findViewById(R.id.root_view);
    }

    private boolean isNotUserEditing() {
        return getTag() == null;
    }

    /**
     * The view counts as on screen only if it is shown and its global visible rectangle overlaps
     * the full screen bounds.
     */
    private boolean isViewVisibleOnScreen(View view) {
        if (view == null) {
            return false;
        }

        if (!view.isShown()) {
            return false;
        }

        final Rect viewRect = new Rect();
        view.getGlobalVisibleRect(viewRect);

        return viewRect
                .intersect(
                        new Rect(
                                0,
                                0,
                                ScreenUtils.getScreenWidth(),
                                ScreenUtils.getScreenHeight()
                        )
                );
    }

    /**
     * setTitle(null) is marked as not typed, so the watcher sends no clear. The empty address is
     * therefore emitted here directly. With both addresses null, refreshSubtitle then clears the
     * label.
     */
    private void onClearClicked(View v) {
        clearSubject.onNext(Address.empty());

        address = null;
        selectedAddress = null;

        setTitle(null);
        setSubtitle(null);
        refreshSubtitle();

        Analytics.getInstance().logEvent("on_address_remove_by_x", new Bundle());
    }

    /**
     * Runs from the delayed post. It needs the view on screen and the focusable flag set. On
     * success the flag is reset, so focus is taken once. The caret moves to the end of the text
     * before the keyboard opens.
     */
    private void requestInitialFocus() {
        if (isViewVisibleOnScreen(this) && focusable && addressEditText != null) {
            addressEditText.requestFocus();
            addressEditText.setSelection(addressEditText.getText().length());
            showKeyboard();
            focusable = false;
        }
    }

    /**
     * INVISIBLE rather than GONE keeps the icon's space, so the layout does not shift while the
     * spinner shows.
     */
    public void setLoading(boolean isLoading) {
        if (isLoading) {
            iconView.setVisibility(INVISIBLE);
            progressBar.setVisibility(VISIBLE);
        } else {
            progressBar.setVisibility(INVISIBLE);
            iconView.setVisibility(VISIBLE);
        }
    }

    /**
     * ARRIVAL and STOP share the arrival icon. NONE, or a null drawable, leaves the current image
     * in place.
     */
    protected void updateIcon() {
        Drawable icon;

        if (addressType != AddressType.NONE) {
            if (addressType == AddressType.DEPARTURE) {
                icon = BitmapUtils.getDrawable(R.drawable.ic_departure);
            } else {
                icon = BitmapUtils.getDrawable(R.drawable.ic_arrival);
            }

            if (icon != null) {
                iconView.setImageDrawable(icon);
            }
        }
    }

    public void setClearVisible(boolean isVisible) {
        clearButton.setVisibility(isVisible ? VISIBLE : GONE);
    }

    /**
     * Listeners are attached last, so the watcher added here does not see the text placed by
     * updateViewContent in this pass.
     */
    @Override
    public void fillContainer() {
        refreshSubtitle();
        updateViewContent();
        getFocus();
        updateIcon();

        setupTextListeners();
    }

    public PublishSubject<Address> getAddressClearObservable() {
        return clearSubject;
    }

    public PublishSubject<Address> getAddressSubmitObservable() {
        return submitSubject;
    }

    @Override
    public String getAddressTitle() {
        return addressEditText.getText().toString().trim();
    }

    public PublishProcessor<String> getContentChangeObservable() {
        return contentChangeSubject;
    }

    /**
     * Posts at most one request. handler and focusRunnable stay set after the request runs, so a
     * new post is possible only after cancelFocusRequest clears them on detach.
     */
    public void getFocus() {
        if (handler == null && focusRunnable == null && focusable) {
            handler = new Handler();
            focusRunnable = () -> requestInitialFocus();
            handler.postDelayed(focusRunnable, 500);
        }
    }

    @Override
    protected void updateInteractableState() {
        int resourceId = interactable ?
                R.drawable.edited_address_background :
                R.drawable.edited_address_background_disabled;

        contentView.setBackgroundResource(resourceId);
    }

    @Override
    public void refreshAddress() {
        addressEditText.setSelection(addressEditText.getText().length());
    }

    /**
     * Removes the pending focus request so it cannot run on a detached view.
     */
    @Override
    protected void onDetachedFromWindow() {
        cancelFocusRequest();

        super.onDetachedFromWindow();
    }
}
