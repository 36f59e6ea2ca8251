/*
 * Shows an editable address row with a title field and an optional entrance field. fillContainer
 * fills the row from either a held Address or an AddressBeforeCreating, and the setters only store
 * state, so nothing visible changes until fillContainer runs. Code writes text through
 * setTextWithTag with the "TAG_NON_USER_EDITING" tag, which lets the two TextWatchers tell those
 * writes apart from typing. Only untagged title edits set the AddressSearch query and publish the
 * text. IME done actions emit on the submit subjects. Focusing the entrance animates a shared
 * guideline between 67% and 33%, and the texts are reapplied when that transition ends.
 */
package ru.zenrenix.taxophone.view.view.main_menu;

import android.content.Context;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.constraintlayout.widget.Group;
import androidx.transition.AutoTransition;
import androidx.transition.Scene;
import androidx.transition.Transition;
import androidx.transition.TransitionManager;
import androidx.transition.TransitionSet;

import java.util.regex.Pattern;

import io.reactivex.processors.PublishProcessor;
import io.reactivex.subjects.PublishSubject;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.domain.address.AddressSearch;
import ru.zenrenix.taxophone.domain.address.models.Address;
import ru.zenrenix.taxophone.domain.address.utils.AddressSource;
import ru.zenrenix.taxophone.core.analytics.Analytics;
import ru.zenrenix.taxophone.core.crewtypes.CrewTypeManager;
import ru.zenrenix.taxophone.order_flow.OrderManager;
import ru.zenrenix.taxophone.address.AddressBeforeCreating;
import ru.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import ru.zenrenix.taxophone.utils.BitmapUtils;
import ru.zenrenix.taxophone.utils.ScreenUtils;
import ru.zenrenix.taxophone.view.activities.SelectCrewActivity;
import ru.zenrenix.taxophone.view.view.base.BaseViewContainerLayout;
import ru.zenrenix.taxophone.view.view.mapmodel.AddressType;

public class EditAddressView extends BaseViewContainerLayout implements Transition.TransitionListener {

    /**
     * Picks the icon and whether the entrance column shows in fillContainer; while null, the icon
     * and entrance visibility are left as they were.
     */
    private AddressType addressType;
    /**
     * Only one of currentAddress and savedAddress is held at a time: setAddress nulls
     * savedAddress, setSavedAddress nulls currentAddress, and reset nulls both.
     */
    private Address currentAddress;
    private AddressBeforeCreating savedAddress;
    private boolean titleFocusPending; // фокус на поле названия адреса
    private boolean entranceFocusPending; // фокус на поле подъезда

    /**
     * Set to true by every title change, tagged or typed; fillContainer sets it back to false
     * after its own writes, and reapplyTitleText restores its earlier value.
     */
    private boolean addressEdited;
    /**
     * Gates showing the soft keyboard in focusTitle and focusEntrance; the field gets focus either
     * way.
     */
    private boolean viewExpanded;
    /**
     * Turned off only while resetEditorActions fires its synthetic DONE actions, so neither editor
     * listener emits on those.
     */
    private boolean editorActionEnabled = true;

    /**
     * Carries the title text from user edits, with 2GIS extra info stripped, and from tagged
     * writes when the current address has valid coordinates.
     */
    private final PublishProcessor<String> addressTitleSubject = PublishProcessor.create();
    private final PublishSubject<Address> addressSubmitSubject = PublishSubject.create();
    private final PublishSubject<String> entranceChangeSubject = PublishSubject.create();
    private final PublishSubject<String> entranceSubmitSubject = PublishSubject.create();

    /**
     * Kept as fields so clearAddressFields can detach and reattach the same instances.
     */
    private TextWatcher titleWatcher, entranceWatcher;

    private ImageView addressIcon, clearTitleButton, clearEntranceButton;
    private NonSelectionCustomEditText titleEditText, entranceEditText;
    private TextView subtitleView, entranceLabel;
    private Group entranceGroup;
    private ConstraintLayout rootLayout;
    private View progressBar, entranceDivider, bottomDivider;

    /**
     * initViews binds every child view here, so the public methods can use them once construction
     * is done.
     */
    public EditAddressView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    public boolean isAddressEdited() {
        return addressEdited;
    }

    public boolean isEntranceFocused() {
        return entranceEditText.hasFocus();
    }

    public boolean isEntranceFilled() {
        return !TextUtils.isEmpty(entranceEditText.getText());
    }

    /**
     * An address is held and its text has not been typed over since it was filled in.
     */
    public boolean isAddressConfirmed() {
        // Right after fillContainer this is true whenever an address is held, because the fill
        // resets addressEdited at its end.
        return (currentAddress != null || savedAddress != null) && !addressEdited;
    }

    public void clearInputFocus() {
        titleEditText.clearFocus();
        entranceEditText.clearFocus();
    }

    /**
     * Drops the held address and empties the fields.
     */
    public void reset() {
        currentAddress = null;
        savedAddress = null;
        clearFields();
    }

    @Override
    protected void fillContainer() {
        // One of three cases applies: a held Address, a saved address-before-creating, or nothing,
        // in which case the fields are emptied.
        if (currentAddress != null) {
            String title;
            if (currentAddress.isOnlyCoordinates()) {
                title = getResources().getString(R.string.address_view_only_coordinates);
            } else {
                title = currentAddress.getTitle();
                // With no house number, ", " is appended unless the title already has one. For
                // example, "Main St" becomes "Main St, ", and the cursor set at the end of this
                // method lands after the comma, ready for a house number.
                if (TextUtils.isEmpty(currentAddress.getHouse()) && !currentAddress.getTitle().contains(", "))
                    title += ", ";
            }
            // The tagged write publishes no query, but the watcher still cancels any search and
            // sets addressEdited, which is cleared again below.
            setAddressTitle(title);

            if (!TextUtils.isEmpty(currentAddress.getSubtitle())) {
                subtitleView.setText(currentAddress.getSubtitle());
                subtitleView.setVisibility(View.VISIBLE);
                updateSubtitleConstraint(false);
            } else {
                subtitleView.setText(null);
                subtitleView.setVisibility(View.INVISIBLE);
                updateSubtitleConstraint(true);
            }
            // The entrance is written only when it is non-empty, so an empty entrance keeps
            // whatever text the field already had. This setText is untagged, so the entrance
            // watcher emits it on entranceChangeSubject.
            if (!TextUtils.isEmpty(currentAddress.getEntrance()) && OrderManager.getInstance().isEntranceEnabled()) {
                entranceEditText.setText(currentAddress.getEntrance());
                entranceEditText.setSelection(entranceEditText.getText() != null ? entranceEditText.getText().length() : 0);
            }
            if (OrderManager.getInstance().isEntranceEnabled())
                clearEntranceButton.setVisibility(TextUtils.isEmpty(currentAddress.getEntrance()) ? View.INVISIBLE : View.VISIBLE);
            clearTitleButton.setVisibility(TextUtils.isEmpty(currentAddress.getTitle()) ? View.INVISIBLE : View.VISIBLE);
        } else if (savedAddress != null) {
            String text;
            // Both branches build the same text. The only difference is that during an active
            // search query a focused title field gets its focus requested again after 500 ms.
            if (AddressSearch.getInstance().getQuery() == null) {
                text = savedAddress.isOnlyCoordinates() ? getResources().getString(R.string.address_view_only_coordinates) : savedAddress.getTitle();
            } else {
                if (titleEditText.hasFocus()) {
                    // небольшая задержка перед фокусом
                    new Handler(Looper.getMainLooper()).postDelayed(this::requestTitleFocus, 500);
                }
                text = savedAddress.isOnlyCoordinates() ? getResources().getString(R.string.address_view_only_coordinates) : savedAddress.getTitle();
            }
            setAddressTitle(text);
            // The district serves as the subtitle here; setSubtitle does nothing while the view is
            // not attached.
            setSubtitle(savedAddress.getDistrict());
            if (!TextUtils.isEmpty(savedAddress.getEntrance()) && OrderManager.getInstance().isEntranceEnabled()) {
                entranceEditText.setText(savedAddress.getEntrance());
                entranceEditText.setSelection(entranceEditText.getText() != null ? entranceEditText.getText().length() : 0);
            }
            if (OrderManager.getInstance().isEntranceEnabled())
                clearEntranceButton.setVisibility(TextUtils.isEmpty(savedAddress.getEntrance()) ? View.INVISIBLE : View.VISIBLE);
            clearTitleButton.setVisibility(TextUtils.isEmpty(savedAddress.getTitle()) ? View.INVISIBLE : View.VISIBLE);
        } else {
            // With no search query, all three fields are emptied. The title is then set to null
            // even while a query is active, so that field ends up empty in every case.
            if (AddressSearch.getInstance().getQuery() == null) {
                setAddressTitle("");
                setSubtitle("");
                entranceEditText.setText("");
            }
            setAddressTitle(null);
            subtitleView.setText(null);
        }

        entranceLabel.setText(R.string.address_editable_entrance);
        // DEPARTURE and FAVORITE show the entrance column when the order manager enables
        // entrances; STOP and ARRIVAL always hide it and widen the guideline to 100%.
        if (addressType != null) {
            switch (addressType) {
                case DEPARTURE:
                    addressIcon.setImageDrawable(BitmapUtils.getDrawable(R.drawable.ic_departure));
                    updateEntranceVisibility();
                    break;
                case FAVORITE:
                    updateEntranceVisibility();
                    addressIcon.setImageDrawable(null);
                    break;
                case STOP:
                    addressIcon.setImageDrawable(BitmapUtils.getDrawable(R.drawable.ic_stop));
                    entranceGroup.setVisibility(View.GONE);
                    clearEntranceButton.setVisibility(View.GONE);
                    resetGuideline();
                    break;
                case ARRIVAL:
                    addressIcon.setImageDrawable(BitmapUtils.getDrawable(R.drawable.ic_arrival));
                    entranceGroup.setVisibility(View.GONE);
                    clearEntranceButton.setVisibility(View.GONE);
                    resetGuideline();
                    break;
            }
        }

        // When both flags are set, entrance focus wins. Neither flag is cleared here, so they keep
        // applying on every later fill until their setters change them.
        if (entranceFocusPending) {
            setEntranceGuideline();
            requestEntranceFocus();
            entranceDivider.setVisibility(View.VISIBLE);
            bottomDivider.setVisibility(View.INVISIBLE);
        } else if (titleFocusPending) {
            requestTitleFocus();
            entranceDivider.setVisibility(View.INVISIBLE);
            bottomDivider.setVisibility(View.VISIBLE);
        }
        // Undoes the addressEdited=true set by the tagged writes above, so only later changes
        // count as edits.
        addressEdited = false;
        if (titleEditText.getText() != null)
            titleEditText.setSelection(titleEditText.getText().length());
    }

    public PublishSubject<Address> getAddressSubmitObservable() {
        return addressSubmitSubject;
    }

    /**
     * Returns "" rather than null when the field has no Editable.
     */
    public String getAddressTitle() {
        if (titleEditText.getText() == null)
            return "";
        return titleEditText.getText().toString();
    }

    public PublishProcessor<String> getAddressTitleObservable() {
        return addressTitleSubject;
    }

    public CharSequence getEditAddressText() {
        return titleEditText.getText();
    }

    public PublishSubject<String> getEntranceChangeObservable() {
        return entranceChangeSubject;
    }

    public PublishSubject<String> getEntranceSubmitObservable() {
        return entranceSubmitSubject;
    }

    /**
     * Focus is posted to the field's queue rather than taken at once; focusTitle then decides
     * whether to show the keyboard.
     */
    public void requestTitleFocus() {
        if (titleEditText == null) {
            return;
        }
        titleEditText.post(this::focusTitle);
    }

    /**
     * Only stores the address; call fillContainer afterwards for the fields to show it.
     */
    public void setSavedAddress(AddressBeforeCreating address, AddressType addressType) {
        this.savedAddress = address;
        this.addressType = addressType;
        currentAddress = null;
    }

    @Override
    public void onTransitionStart(Transition transition) {

    }

    @Override
    public void onTransitionCancel(Transition transition) {

    }

    @Override
    public void onTransitionPause(Transition transition) {

    }

    /**
     * Runs after the expand and collapse transitions, which register this view as their listener.
     * Resetting both texts at the new widths keeps addressEdited and fires no events, and the
     * label is then chosen by comparing the field widths.
     */
    @Override
    public void onTransitionEnd(Transition transition) {
        reapplyTitleText();
        reapplyEntranceText();
        updateLabelByWidth();
    }

    public void setSearchProgress(boolean isLoading, boolean iconVisible) {
        progressBar.setVisibility(isLoading ? View.VISIBLE : View.GONE);
        addressIcon.setVisibility(iconVisible ? View.VISIBLE : View.INVISIBLE);
    }

    /**
     * Clearing the shared search query makes the query == null branches in fillContainer and
     * clearAddressFields apply after each attach and detach.
     */
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        AddressSearch.getInstance().setQuery(null);
    }

    @Override
    protected void onDetachedFromWindow() {
        AddressSearch.getInstance().setQuery(null);
        super.onDetachedFromWindow();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        updateHeight(top, bottom);
    }

    public void setAddress(Address address, AddressType addressType) {
        currentAddress = address;
        this.addressType = addressType;
        savedAddress = null;
    }

    /**
     * With the watchers detached, emptying the fields cancels no search, leaves addressEdited as
     * it is and emits nothing; the fields stay untouched while a search query is set.
     */
    public void clearAddressFields() {
        entranceEditText.removeTextChangedListener(entranceWatcher);
        titleEditText.removeTextChangedListener(titleWatcher);
        if (AddressSearch.getInstance().getQuery() == null) {
            titleEditText.setText("");
            entranceEditText.setText("");
        }
        titleEditText.addTextChangedListener(titleWatcher);
        entranceEditText.addTextChangedListener(entranceWatcher);
    }

    /**
     * The title write is tagged, but the entrance write is not, so the entrance watcher emits ""
     * on entranceChangeSubject.
     */
    public void clearFields() {
        setAddressTitle("");
        setSubtitle("");
        entranceEditText.setText("");
    }

    public void setTitleFocusPending(boolean pending) {
        this.titleFocusPending = pending;
    }

    /**
     * The address icon is hidden whatever the flag; the flag drives only the progress bar.
     */
    public void setProgressBarAndFlagIconVisibility(boolean flagIconVisibility) {
        progressBar.setVisibility(flagIconVisibility ? View.VISIBLE : View.GONE);
        addressIcon.setVisibility(View.INVISIBLE);
    }

    public void setSubtitle(String subtitle) {
        if (!isViewAttached()) {
            return;
        }
        // Visibility and the title's bottom constraint are set before the text, and an empty
        // subtitle stays INVISIBLE rather than GONE.
        if (!TextUtils.isEmpty(subtitle)) {
            subtitleView.setVisibility(View.VISIBLE);
            updateSubtitleConstraint(false);
        } else {
            subtitleView.setVisibility(View.INVISIBLE);
            updateSubtitleConstraint(true);
        }
        subtitleView.setText(subtitle);
    }

    public void setViewExpanded(boolean expanded) {
        this.viewExpanded = expanded;
    }

    public void setEntranceFocusPending(boolean pending) {
        this.entranceFocusPending = pending;
    }

    /**
     * Each field gets a posted DONE action with editorActionEnabled off, so no submit is emitted.
     * The listeners return false, so TextView's default DONE handling still runs.
     */
    public void resetEditorActions() {
        titleEditText.post(this::triggerTitleEditorAction);
        entranceEditText.post(this::triggerEntranceEditorAction);
    }

    @Override
    public void onTransitionResume(Transition transition) {

    }

    private void initViews() {
        // Inflated without attaching and then added, so rootView is this view's child and
        // findViewById on this also finds the progress bar.
        View rootView = LayoutInflater.from(getContext()).inflate(R.layout.layout_editable_address_view, this, false);
        addView(rootView);
        rootLayout = rootView.findViewById(R.id.address_view_root);
        addressIcon = rootView.findViewById(R.id.address_icon);

        titleEditText = rootView.findViewById(R.id.address_title_edit_text);
        titleEditText.setType(NonSelectionCustomEditText.Type.ADDRESS);
        titleEditText.init();
        subtitleView = rootView.findViewById(R.id.address_subtitle);
        bottomDivider = rootView.findViewById(R.id.address_bottom_divider);
        entranceEditText = rootView.findViewById(R.id.entrance_edit_text);
        entranceEditText.setType(NonSelectionCustomEditText.Type.ENTRANCE);
        entranceEditText.init();
        entranceGroup = rootView.findViewById(R.id.entrance_group);
        entranceLabel = rootView.findViewById(R.id.entrance_label);
        entranceDivider = rootView.findViewById(R.id.entrance_bottom_divider);
        clearTitleButton = rootView.findViewById(R.id.clear_title_image_view);
        clearEntranceButton = rootView.findViewById(R.id.clear_entrance_image_view);
        progressBar = findViewById(R.id.address_updating_progress_bar);

        setupAddressTouch(rootView);
        // The entrance touch overlay is wired only if entrances are enabled when the view is
        // built; a later change of that setting does not rewire it.
        if (OrderManager.getInstance().isEntranceEnabled())
            setupEntranceTouch(rootView);

        setupTitleWatcher();
        setupEntranceWatcher();
        setupClearTitleButton();
        setupClearEntranceButton();
        titleEditText.setOnTouchListener(this::onTitleTouch);
    }

    /**
     * Clones the current constraints and pins the title's top to the root. With a subtitle, title
     * and subtitle are chained and the subtitle's bottom sits small_margin above the root's
     * bottom. Without one, the title's bottom takes that place and replaces its old link to the
     * subtitle.
     */
    private void updateSubtitleConstraint(boolean isEmptySubtitle) {
        ConstraintSet set = new ConstraintSet();
        set.clone(rootLayout);
        set.connect(
                R.id.address_title_edit_text,
                ConstraintSet.TOP,
                R.id.address_view_root,
                ConstraintSet.TOP,
                0
        );
        int connectToView;
        if (!isEmptySubtitle) {
            set.connect(
                    R.id.address_title_edit_text,
                    ConstraintSet.BOTTOM,
                    R.id.address_subtitle,
                    ConstraintSet.TOP,
                    0
            );
            connectToView = R.id.address_subtitle;
        } else {
            connectToView = R.id.address_title_edit_text;
        }
        set.connect(
                connectToView,
                ConstraintSet.BOTTOM,
                R.id.address_view_root,
                ConstraintSet.BOTTOM,
                (int) getResources().getDimension(R.dimen.small_margin)
        );
        set.applyTo(rootLayout);
    }

    private void setupAddressTouch(View rootView) {
        rootView.findViewById(R.id.address_clickable).setOnTouchListener(this::onAddressTouch);
    }

    private void setupEntranceTouch(View rootView) {
        rootView.findViewById(R.id.entrance_clickable).setOnTouchListener(this::onEntranceTouch);
    }

    /**
     * True only if the view and its parents are shown and its global visible rectangle overlaps
     * the full screen rectangle.
     */
    private boolean isViewOnScreen() {
        if (!isShown()) {
            return false;
        }
        Rect actualPosition = new Rect();
        getGlobalVisibleRect(actualPosition);
        Rect screen = new Rect(0, 0, ScreenUtils.getScreenWidth(), ScreenUtils.getScreenHeight());
        return actualPosition.intersect(screen);
    }

    private boolean isImeAcceptingText() {
        InputMethodManager manager = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        //noinspection ConstantConditions
        return (manager != null && manager.isAcceptingText());
    }

    private static boolean hasTag(EditText v, String tag) {
        return v != null && (v.getTag() != null) && v.getTag().equals(tag);
    }

    /**
     * The tag is present only for the duration of setText; TextWatcher callbacks run synchronously
     * inside it, so the watchers see the tag and later typing does not.
     */
    private static void setTextWithTag(EditText v, String text, String tag) {
        v.setTag(tag);
        v.setText(text);
        v.setTag(null);
    }

    /**
     * Shows the keyboard only when hosted in SelectCrewActivity, and always for the title field,
     * even when called from focusEntrance.
     */
    private void showSoftKeyboard() {
        if (getContext() instanceof SelectCrewActivity) {
            ((SelectCrewActivity) getContext()).showKey(titleEditText);
        }
    }

    /**
     * Returns false so the EditText still handles the touch itself.
     */
    private boolean onTitleTouch(View view, MotionEvent event) {
        titleEditText.post(this::showSoftKeyboard);
        return false;
    }

    /**
     * Emits on DONE only. A saved address is converted to a new Address, a current address is sent
     * as is, and with neither held an Address is built from the typed text.
     */
    private boolean onTitleEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
        if (editorActionEnabled && actionId == EditorInfo.IME_ACTION_DONE) {
            Address address;
            if (savedAddress != null) {
                address = new Address(savedAddress);
            } else if (currentAddress != null) {
                address = currentAddress;
            } else {
                address = new Address(textView.getText().toString());
            }
            addressSubmitSubject.onNext(address);
        }
        return false;
    }

    private boolean onEntranceEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
        if (editorActionEnabled && actionId == EditorInfo.IME_ACTION_DONE) {
            entranceSubmitSubject.onNext(textView.getText().toString());
        }
        return false;
    }

    /**
     * The overlay covers the title row. On finger up it focuses the title if needed and forwards
     * the up event when the field asks for it; returning false lets the touch go on.
     */
    private boolean onAddressTouch(View view, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP) {
            if (titleEditText != null) {
                if (!titleEditText.hasFocus())
                    requestTitleFocus();
                if (titleEditText.shouldDispatchTouch())
                    titleEditText.dispatchTouchEvent(event);
            }
        }
        return false;
    }


    private boolean onEntranceTouch(View view, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP) {
            if (entranceEditText != null) {
                if (!entranceEditText.hasFocus())
                    requestEntranceFocus();
                if (entranceEditText.shouldDispatchTouch())
                    entranceEditText.dispatchTouchEvent(event);
            }
        }
        return false;
    }

    /**
     * Gaining focus widens the entrance with animation; losing focus narrows it. Each change is
     * logged, and leaving the field logs fill or remove depending on whether any text is left.
     */
    private void onEntranceFocusChanged(View v, boolean focused) {
        if (focused) {
            expandEntrance();
            Analytics.getInstance().logEvent("on_entrance_edit", new Bundle());
        } else {
            collapseEntrance();
            String entranceText = entranceEditText.getText() != null ? entranceEditText.getText().toString() : "";
            if (!entranceText.isEmpty()) {
                Analytics.getInstance().logEvent("on_entrance_fill", new Bundle());
            } else {
                Analytics.getInstance().logEvent("on_entrance_remove", new Bundle());
            }
        }
    }

    /**
     * The keyboard is shown only if the row is expanded, on screen and the IME is not already
     * taking text; focus is requested in every case.
     */
    private void focusTitle() {
        if (viewExpanded && isViewOnScreen() && !isImeAcceptingText()) {
            showSoftKeyboard();
        }
        titleEditText.requestFocus();
    }

    private void focusEntrance() {
        if (viewExpanded && isViewOnScreen() && !isImeAcceptingText()) {
            showSoftKeyboard();
        }
        entranceEditText.requestFocus();
    }

    // эмуляция нажатия на IME-кнопку
    private void triggerTitleEditorAction() {
        editorActionEnabled = false;
        titleEditText.onEditorAction(EditorInfo.IME_ACTION_DONE);
        editorActionEnabled = true;
    }

    private void triggerEntranceEditorAction() {
        editorActionEnabled = false;
        entranceEditText.onEditorAction(EditorInfo.IME_ACTION_DONE);
        editorActionEnabled = true;
    }

    /**
     * The untagged clear goes through the watcher as a user edit, so it publishes "" and sets an
     * empty search query.
     */
    private void clearTitle(View view) {
        titleEditText.setText(null);
        Analytics.getInstance().logEvent("on_address_remove_by_x", new Bundle());
    }

    private void clearEntrance(View view) {
        entranceEditText.setText(null);
    }

    /**
     * Sets the guideline to 67% without animation; expandEntrance and collapseEntrance animate
     * between 33% and 67%.
     */
    private void setEntranceGuideline() {
        ConstraintSet set = new ConstraintSet();
        set.clone(rootLayout);
        set.setGuidelinePercent(R.id.edit_address_guideline, 0.67f);
        set.applyTo(rootLayout);
    }

    /**
     * At 100% the guideline leaves no width for the hidden entrance column.
     */
    private void resetGuideline() {
        ConstraintSet set = new ConstraintSet();
        set.clone(rootLayout);
        set.setGuidelinePercent(R.id.edit_address_guideline, 1.00f);
        set.applyTo(rootLayout);
    }

    private void updateEntranceVisibility() {
        if (OrderManager.getInstance().isEntranceEnabled()) {
            entranceGroup.setVisibility(View.VISIBLE);
            // With entrance focus pending, fillContainer sets the 67% guideline itself just before
            // focusing the entrance.
            if (!entranceFocusPending) {
                setEntranceGuideline();
            }
        } else {
            entranceGroup.setVisibility(View.GONE);
            clearEntranceButton.setVisibility(View.GONE);
            resetGuideline();
        }
    }

    /**
     * TransitionManager.go runs before applyTo, so the transition takes the old layout as its
     * start and animates to the 33% guideline over the platform's short animation time;
     * onTransitionEnd runs afterwards.
     */
    private void expandEntrance() {
        ConstraintSet set = new ConstraintSet();
        set.clone(rootLayout);
        set.setGuidelinePercent(R.id.edit_address_guideline, 0.33f);
        TransitionSet transition = new AutoTransition();
        transition.setDuration(getResources().getInteger(android.R.integer.config_shortAnimTime));
        transition.addListener(this);
        TransitionManager.go(new Scene(rootLayout), transition);
        set.applyTo(rootLayout);
        entranceDivider.setVisibility(View.VISIBLE);
        bottomDivider.setVisibility(View.INVISIBLE);
        showEntranceLabelWithComment();
    }

    /**
     * The reverse of expandEntrance: it animates back to 67%, swaps the dividers and drops the
     * comment from the label.
     */
    private void collapseEntrance() {
        final ConstraintSet set = new ConstraintSet();
        set.clone(rootLayout);
        set.setGuidelinePercent(R.id.edit_address_guideline, 0.67f);
        TransitionSet transition = new AutoTransition();
        transition.setDuration(getResources().getInteger(android.R.integer.config_shortAnimTime));
        transition.addListener(this);
        TransitionManager.go(new Scene(rootLayout), transition);
        set.applyTo(rootLayout);
        entranceDivider.setVisibility(View.INVISIBLE);
        bottomDivider.setVisibility(View.VISIBLE);
        showEntranceLabel();
    }

    private void requestEntranceFocus() {
        if (entranceEditText == null) {
            return;
        }
        entranceEditText.post(this::focusEntrance);
    }

    /**
     * Emptying and restoring under the non-user tag makes the watcher run twice. Each run cancels
     * any search, addressEdited keeps its earlier value, and no query is published.
     */
    private void reapplyTitleText() {
        if (titleEditText.getText() != null) {
            boolean wasEdited = addressEdited;
            String text = titleEditText.getText().toString();
            setTextWithTag(titleEditText, "", "TAG_NON_USER_EDITING");
            setTextWithTag(titleEditText, text, "TAG_NON_USER_EDITING");
            addressEdited = wasEdited;
        }
    }

    /**
     * Same empty-and-restore pass as for the title. Being tagged, it emits nothing on
     * entranceChangeSubject, and it refreshes only the clear button.
     */
    private void reapplyEntranceText() {
        if (entranceEditText.getText() != null) {
            String text = entranceEditText.getText().toString();
            setTextWithTag(entranceEditText, "", "TAG_NON_USER_EDITING");
            setTextWithTag(entranceEditText, text, "TAG_NON_USER_EDITING");
        }
    }

    /**
     * The comment part reads as the apartment label or the entrance comment, depending on the
     * selected crew type.
     */
    private void showEntranceLabelWithComment() {
        String labelText = getContext().getString(R.string.address_editable_entrance) + ", " + getCommentString();
        entranceLabel.setText(labelText);
    }

    private void showEntranceLabel() {
        String labelText = getContext().getString(R.string.address_editable_entrance);
        entranceLabel.setText(labelText);
    }

    /**
     * A title narrower than the entrance gets the long label, and a wider one the short label;
     * equal widths leave the label as it is.
     */
    private void updateLabelByWidth() {
        if (titleEditText.getWidth() < entranceEditText.getWidth()) {
            showEntranceLabelWithComment();
        } else if (titleEditText.getWidth() > entranceEditText.getWidth()) {
            showEntranceLabel();
        }
    }

    private void updateHeight(int top, int bottom) {
        ViewGroup.LayoutParams params = getLayoutParams();
        params.height = bottom - top;
        setLayoutParams(params);
        requestLayout();
    }

    private void setupTitleWatcher() {
        titleEditText.setHint(R.string.favorite_addr_activity_new_addr_hint);
        titleWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // Every change cancels the running address search, including tagged writes.
                AddressSearch.getInstance().cancel();
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Read inside afterTextChanged, which still runs within setTextWithTag, so tagged
                // writes count as non-user edits.
                boolean isUserEditing = !hasTag(titleEditText, "TAG_NON_USER_EDITING");
                boolean isCoordinates = currentAddress != null
                        && currentAddress.hasCoordinates()
                        && currentAddress.isCoordinatesValid();
                String text = s.toString();
                addressEdited = true;
                clearTitleButton.setVisibility(!TextUtils.isEmpty(text) ? View.VISIBLE : View.INVISIBLE);

                if (isUserEditing) {
                    // For a 2GIS address, the text is split at each occurrence of "(" followed by
                    // the extra info, and the pieces are rejoined with a space before publishing.
                    // For extra info "B", "A (B" is published as "A ". The search query below
                    // still gets the raw text.
                    if (currentAddress != null
                            && currentAddress.getSourceType().equals(AddressSource.Type.DOUBLE_GIS)
                            && text.contains("(" + currentAddress.getExtraInfo())) {
                        // для 2ГИС убираем из текста "(" перед дополнительными сведениями
                        String[] split = text.split(Pattern.quote("(" + currentAddress.getExtraInfo()));
                        String joined = TextUtils.join(" ", split);

                        addressTitleSubject.onNext(joined);
                    } else {
                        addressTitleSubject.onNext(text);
                    }

                    // When the user empties the title, the subtitle is dropped and the title is
                    // re-anchored to the root's bottom.
                    if (TextUtils.isEmpty(text) && !TextUtils.isEmpty(subtitleView.getText().toString())) {
                        subtitleView.setText(null);
                        subtitleView.setVisibility(View.INVISIBLE);
                        updateSubtitleConstraint(true);
                    }
                    AddressSearch.getInstance().setQuery(text);
                } else if (isCoordinates) {
                    if (currentAddress.getSourceType().equals(AddressSource.Type.DOUBLE_GIS)) {
                        addressTitleSubject.onNext(currentAddress.getTitle());
                    } else {
                        addressTitleSubject.onNext(text);
                    }
                }
            }
        };
        titleEditText.addTextChangedListener(titleWatcher);
        titleEditText.setOnEditorActionListener(this::onTitleEditorAction);
    }

    private void setAddressTitle(String text) {
        setTextWithTag(titleEditText, text, "TAG_NON_USER_EDITING");
    }

    private void setupEntranceWatcher() {
        entranceWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Untagged writes and typing are emitted; tagged writes are not. The clear button
                // follows the text in every case.
                final String text = s.toString();
                final boolean isUserEditing = !hasTag(entranceEditText, "TAG_NON_USER_EDITING");
                if (isUserEditing) {
                    entranceChangeSubject.onNext(text);
                }
                clearEntranceButton.setVisibility(!TextUtils.isEmpty(text) ? View.VISIBLE : View.INVISIBLE);
            }
        };
        entranceEditText.addTextChangedListener(entranceWatcher);
        entranceEditText.setOnEditorActionListener(this::onEntranceEditorAction);
        entranceEditText.setOnFocusChangeListener(this::onEntranceFocusChanged);
    }

    private void setupClearTitleButton() {
        clearTitleButton.setOnClickListener(this::clearTitle);
    }

    private void setupClearEntranceButton() {
        clearEntranceButton.setOnClickListener(this::clearEntrance);
    }

    private String getCommentString() {
        CrewType crewType = CrewTypeManager.getInstance().getSelectedCrewType();
        // The apartment label is used only when a crew type is selected and it requires an
        // apartment; otherwise the entrance comment is used.
        return crewType != null && crewType.isApartmentRequired()
                ? getContext().getString(R.string.apartment_label)
                : getContext().getString(R.string.address_editable_entrance_comment);
    }
}
