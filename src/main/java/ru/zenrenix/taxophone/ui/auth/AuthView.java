/*
 * A custom layout that runs the sign-in steps: it inflates one layout and shows one panel at a
 * time according to DisplayState: the main input, the code entry, or the profile. The contract
 * methods store a new state through setDisplayState, and applyDisplayState turns each panel on or
 * off from it. The next, resend, save and mail-confirmed buttons all call the one action listener
 * given to setupTopBar, so a listener that must tell them apart has only getDisplayState to go on.
 * Typed text reaches the caller's functions through SimpleWatcher; the main input also emits each
 * text on inputChanges. Each field's old watcher is removed before a new one is added, so only the
 * latest callback hears it.
 */
package ru.zenrenix.taxophone.ui.auth;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import io.reactivex.subjects.PublishSubject;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.mvp.base.ActivityCallback;
import ru.zenrenix.taxophone.view.view.base.BaseViewContainerLayout;
import ru.zenrenix.taxophone.view.view.main_menu.TopBarView;
import ru.zenrenix.taxophone.view.view.mapmodel.MarkerColor;

/**
 * The sign-in screen: the phone number, then the SMS code with the time left before another code
 * can be asked, then the profile (photo, name, e-mail). The presenter drives it; "next" (the
 * button) and the code's resend go to the action listener set up by setupTopBar; the top bar's
 * own action is the presenter's help.
 */
public class AuthView extends BaseViewContainerLayout implements AuthViewContract {

    /**
     * The steps of the screen. INPUT_PHONE shows the main input and the next button, and
     * CHECK_CODE shows the code panel. The last three share the profile panel and differ only in
     * whether the fields and save button (INPUT_INFO) or the mail-confirmed button (CHECK_MAIL)
     * are shown.
     */
    public enum DisplayState {
        INPUT_PHONE,
        CHECK_CODE,
        INPUT_INFO,
        CHECK_MAIL,
        MAIL_CONFIRMED
    }

    /**
     * Chooses which bar setCommonLoadProgress shows: FULL is commonProgress and STEP is
     * stepProgress.
     */
    public enum ProgressBarMode {
        /** No progress is shown */
        NONE,
        /** The small progress of the current step */
        STEP,
        /** The progress over the whole screen */
        FULL
    }

    /**
     * Emits every text of the main input only, through the watcher set in showInput. Code and
     * profile fields never emit here, and as a PublishSubject it gives late subscribers no earlier
     * texts.
     */
    private final PublishSubject<String> inputChanges = PublishSubject.create();

    private ViewGroup headerContainer;
    private View phonePanel;
    private TextView inputTitle;
    private EditText input;
    private View codePanel;
    private TextView codeMessage;
    private EditText codeInput;
    private TextView codeTimer;
    private Button codeResend;
    private ProgressBar codeProgress;
    private View profilePanel;
    private ImageView profilePhoto;
    private LinearLayout profileFields;
    private Button profileSave;
    private ProgressBar profileProgress;
    private Button mailConfirmed;
    private Button nextButton;
    private ProgressBar stepProgress;
    private ProgressBar commonProgress;

    private TopBarView topBar;
    /**
     * Null until setupTopBar runs; until then onNextClick does nothing.
     */
    private TopBarView.ActionListener actionListener;
    /**
     * Starts at INPUT_PHONE, so the first applyDisplayState in initView shows the phone panel.
     */
    private DisplayState displayState = DisplayState.INPUT_PHONE;
    /**
     * Set only by showBitmapWithAction, so getProfileImage returns null until it has been called.
     */
    private Bitmap profileImage;

    /**
     * Each watcher is kept so it can be removed before a replacement is added; otherwise listeners
     * would pile up and earlier callbacks would keep firing.
     */
    private TextWatcher inputWatcher;
    private TextWatcher codeWatcher;
    private TextWatcher errorWatcher;
    /**
     * The field that carries the current errorWatcher, so the next showFieldError can detach it.
     */
    private EditText errorField;

    public AuthView(Context context) {
        super(context);
        initView();
    }

    public AuthView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    private void initView() {
        // Inflates into this view, so the lookups below find the children; everything after
        // depends on it.
        LayoutInflater.from(getContext()).inflate(R.layout.layout_auth_view, this, true);

        headerContainer = findViewById(R.id.auth_header_container);
        phonePanel = findViewById(R.id.auth_phone_panel);
        inputTitle = findViewById(R.id.auth_input_title);
        input = findViewById(R.id.auth_input);
        codePanel = findViewById(R.id.auth_code_panel);
        codeMessage = findViewById(R.id.auth_code_message);
        codeInput = findViewById(R.id.auth_code_input);
        codeTimer = findViewById(R.id.auth_code_timer);
        codeResend = findViewById(R.id.auth_code_resend);
        codeProgress = findViewById(R.id.auth_code_progress);
        profilePanel = findViewById(R.id.auth_profile_panel);
        profilePhoto = findViewById(R.id.auth_profile_photo);
        profileFields = findViewById(R.id.auth_profile_fields);
        profileSave = findViewById(R.id.auth_profile_save);
        profileProgress = findViewById(R.id.auth_profile_progress);
        mailConfirmed = findViewById(R.id.auth_mail_confirmed);
        nextButton = findViewById(R.id.auth_next);
        stepProgress = findViewById(R.id.auth_step_progress);
        commonProgress = findViewById(R.id.auth_common_progress);

        // All four buttons go to the same listener; what a click means is decided only by the
        // listener.
        nextButton.setOnClickListener(view -> onNextClick());
        codeResend.setOnClickListener(view -> onNextClick());
        profileSave.setOnClickListener(view -> onNextClick());
        mailConfirmed.setOnClickListener(view -> onNextClick());

        // Hides every panel but the first before the presenter has called anything.
        applyDisplayState();
    }

    @Override
    protected void fillContainer() {
        // Re-applies the stored state, so a refill shows the same step.
        applyDisplayState();
    }

    private void onNextClick() {
        if (actionListener != null) {
            actionListener.onClick();
        }
    }

    /**
     * Shows the panel of the current step.
     */
    private void applyDisplayState() {
        // True for INPUT_INFO, CHECK_MAIL and MAIL_CONFIRMED, which all use the profile panel.
        boolean profile = displayState == DisplayState.INPUT_INFO || displayState == DisplayState.CHECK_MAIL
                || displayState == DisplayState.MAIL_CONFIRMED;
        phonePanel.setVisibility(displayState == DisplayState.INPUT_PHONE ? VISIBLE : GONE);
        codePanel.setVisibility(displayState == DisplayState.CHECK_CODE ? VISIBLE : GONE);
        profilePanel.setVisibility(profile ? VISIBLE : GONE);
        // The other steps have their own buttons, so the next button belongs to the first step
        // only.
        nextButton.setVisibility(displayState == DisplayState.INPUT_PHONE ? VISIBLE : GONE);
        // While the e-mail is confirmed, the profile shows its photo and the confirmation only.
        profileFields.setVisibility(displayState == DisplayState.INPUT_INFO ? VISIBLE : GONE);
        // In MAIL_CONFIRMED neither the fields, the save button nor the mail-confirmed button is
        // shown; only the photo is left.
        profileSave.setVisibility(displayState == DisplayState.INPUT_INFO ? VISIBLE : GONE);
        mailConfirmed.setVisibility(displayState == DisplayState.CHECK_MAIL ? VISIBLE : GONE);
    }

    // region Contract

    @Override
    public void askForConfirmation(Function1<? super Boolean, Unit> onResult) {
        // The dialog is cancelable by default and has no cancel listener, so dismissing it calls
        // onResult with neither value.
        new AlertDialog.Builder(getContext())
                .setMessage(R.string.auth_confirm_question)
                .setPositiveButton(R.string.auth_yes, (dialog, which) -> onResult.invoke(true))
                .setNegativeButton(R.string.auth_no, (dialog, which) -> onResult.invoke(false))
                .show();
    }

    @Override
    public void clearErrors() {
        // Clears the shown errors only; a watcher set by showFieldError stays attached and still
        // passes the next text to its onInput.
        input.setError(null);
        codeInput.setError(null);
    }

    @Override
    public DisplayState getDisplayState() {
        return displayState;
    }

    @Override
    public PublishSubject<String> getInputChanges() {
        return inputChanges;
    }

    @Override
    public Bitmap getProfileImage() {
        return profileImage;
    }

    @Override
    public void hideKeyboard() {
        hideKeyboard(this);
    }

    @Override
    public void setCodeInputButtonsState(boolean enabled) {
        // When disabled the resend button is hidden too, not just greyed out.
        codeResend.setEnabled(enabled);
        codeResend.setVisibility(enabled ? VISIBLE : GONE);
    }

    @Override
    public void setCodeSendMessage(String message) {
        codeMessage.setText(message);
    }

    @Override
    public void setCommonLoadProgress(boolean visible, ProgressBarMode progressBarMode) {
        // One call sets both bars: (true, STEP) shows the step bar and hides the full one, while
        // visible false hides both whatever the mode.
        commonProgress.setVisibility(visible && progressBarMode == ProgressBarMode.FULL ? VISIBLE : GONE);
        stepProgress.setVisibility(visible && progressBarMode == ProgressBarMode.STEP ? VISIBLE : GONE);
    }

    @Override
    public void setConfirmationCode(String code) {
        // If showCodeInput has attached its watcher, this text is passed to its onInput as well.
        codeInput.setText(code);
        // Puts the cursor after the last character.
        codeInput.setSelection(codeInput.getText().length());
    }

    @Override
    public void setDisplayState(DisplayState displayState) {
        // Only the panels change; texts, errors and watchers stay as they are.
        this.displayState = displayState;
        applyDisplayState();
    }

    @Override
    public void setInputEnabled(boolean enabled, boolean editable) {
        input.setEnabled(enabled);
        // Editable only affects whether the main input can take focus; the code field is only
        // enabled or disabled.
        input.setFocusable(editable);
        input.setFocusableInTouchMode(editable);
        codeInput.setEnabled(enabled);
    }

    @Override
    public void setMailConfirmedButtonState(boolean enabled) {
        mailConfirmed.setEnabled(enabled);
    }

    @Override
    public void setNextButtonEnabled(boolean enabled) {
        nextButton.setEnabled(enabled);
    }

    @Override
    public void setNextRequestProgressState(boolean inProgress) {
        // This bar sits in the code panel, so it shows only in CHECK_CODE.
        codeProgress.setVisibility(inProgress ? VISIBLE : GONE);
    }

    /**
     * The photo's placeholder; a tap offers where to take a photo from, and onResult hears
     * "gallery" or "camera".
     */
    @Override
    public void setPhotoDrawable(Function1<? super String, Unit> onResult, Drawable drawable) {
        profilePhoto.setImageDrawable(drawable);
        // Item 0 gives "gallery" and any other gives "camera". A later showBitmapWithAction or
        // showProfileImage replaces this tap listener.
        profilePhoto.setOnClickListener(view -> new AlertDialog.Builder(getContext())
                .setItems(new CharSequence[]{
                        getContext().getString(R.string.auth_photo_gallery),
                        getContext().getString(R.string.auth_photo_camera)},
                        (dialog, which) -> onResult.invoke(which == 0 ? "gallery" : "camera"))
                .show());
    }

    @Override
    public void setProfileUpdateProgressState(boolean inProgress) {
        profileProgress.setVisibility(inProgress ? VISIBLE : GONE);
        // Ending the progress always re-enables save, overriding an earlier
        // setUpdateProfileButtonState(false).
        profileSave.setEnabled(!inProgress);
    }

    @Override
    public void setStartAuthProgressState(boolean inProgress) {
        stepProgress.setVisibility(inProgress ? VISIBLE : GONE);
        // Likewise, ending the progress always re-enables the next button.
        nextButton.setEnabled(!inProgress);
    }

    /**
     * "mm:ss" until another code can be asked; an empty time hides the countdown.
     */
    @Override
    public void setTimeToNextRequest(String time) {
        // Null and "" both count as empty and hide the timer.
        if (TextUtils.isEmpty(time)) {
            codeTimer.setVisibility(GONE);
        } else {
            codeTimer.setText(getContext().getString(R.string.auth_code_resend_timer, time));
            codeTimer.setVisibility(VISIBLE);
        }
    }

    @Override
    public void setTopBarTitle(String title) {
        // Does nothing before attachTopBarView has stored a bar.
        if (topBar != null) {
            topBar.setTitle(title);
            topBar.fillContainer();
        }
    }

    @Override
    public void setUpdateProfileButtonState(boolean enabled) {
        profileSave.setEnabled(enabled);
    }

    @Override
    public void showAlert(int messageId, boolean cancelable, Function0<Unit> action) {
        // The action runs only on OK; a cancelable dialog dismissed otherwise runs nothing.
        new AlertDialog.Builder(getContext())
                .setMessage(messageId)
                .setCancelable(cancelable)
                .setPositiveButton(R.string.auth_ok, (dialog, which) -> action.invoke())
                .show();
    }

    @Override
    public void showBitmapWithAction(Bitmap bitmap, Function0<Unit> action) {
        // Kept so getProfileImage can return what is shown.
        profileImage = bitmap;
        profilePhoto.setImageBitmap(bitmap);
        profilePhoto.setOnClickListener(view -> action.invoke());
    }

    @Override
    public void showCodeInput(String code, Function1<? super String, Unit> onInput) {
        // The panel is made visible first, so the field can take focus below.
        setDisplayState(DisplayState.CHECK_CODE);
        // The old watcher goes before setText, so the new code is not reported to the previous
        // callback.
        if (codeWatcher != null) {
            codeInput.removeTextChangedListener(codeWatcher);
        }
        codeInput.setText(code);
        // Added after setText, so the initial code is not passed to onInput; only later edits are.
        codeWatcher = new SimpleWatcher(onInput);
        codeInput.addTextChangedListener(codeWatcher);
        codeInput.requestFocus();
    }

    @Override
    public void showConfirmDialog(String message, Function0<Unit> onConfirm) {
        new AlertDialog.Builder(getContext())
                .setMessage(message)
                .setPositiveButton(R.string.auth_yes, (dialog, which) -> onConfirm.invoke())
                .setNegativeButton(R.string.auth_no, null)
                .show();
    }

    @Override
    public void showDialogWithAction(int messageId, Function0<Unit> action) {
        showAlert(messageId, true, action);
    }

    @Override
    public void showEditDialog(String title, int inputType, String value, Function1<? super String, Unit> onChanged, String hint) {
        // A fresh field per dialog; its text is read only when OK is pressed, and cancel changes
        // nothing.
        EditText field = new EditText(getContext());
        field.setInputType(inputType);
        field.setText(value);
        field.setHint(hint);
        new AlertDialog.Builder(getContext())
                .setTitle(title)
                .setView(field)
                .setPositiveButton(R.string.auth_ok, (dialog, which) -> onChanged.invoke(field.getText().toString()))
                .setNegativeButton(R.string.auth_cancel, null)
                .show();
    }

    /**
     * Adds a field of the profile: its title over the input.
     */
    @Override
    public void showEditField(String title, int inputType, String value, Function1<? super String, Unit> onChanged) {
        // Inflated without attaching and added below, so each call appends one more row. Rows stay
        // until showProfileStep clears them.
        View row = LayoutInflater.from(getContext()).inflate(R.layout.layout_auth_profile_field, profileFields, false);
        TextView titleView = row.findViewById(R.id.auth_field_title);
        EditText field = row.findViewById(R.id.auth_field_input);
        titleView.setText(title);
        field.setInputType(inputType);
        field.setText(value);
        // This watcher is not kept; it goes away with its row.
        field.addTextChangedListener(new SimpleWatcher(onChanged));
        profileFields.addView(row);
    }

    @Override
    public void showError(String message) {
        Toast.makeText(getContext(), message, Toast.LENGTH_LONG).show();
    }

    @Override
    public void showFieldError(String message, Function1<? super String, Unit> onInput) {
        // Detaches the watcher of an earlier error, even if it was on the other field.
        if (errorField != null) {
            errorField.removeTextChangedListener(errorWatcher);
        }
        // The code field gets the error only in CHECK_CODE; in every other state, the profile
        // steps included, the main input does.
        EditText field = displayState == DisplayState.CHECK_CODE ? codeInput : input;
        field.setError(message);
        // The next text typed takes the error away and goes to onInput.
        errorField = field;
        // An array so the lambda can change the flag. Once set, further changes are ignored while
        // the removal below is still waiting to run.
        boolean[] handled = {false};
        errorWatcher = new SimpleWatcher(text -> {
            if (handled[0]) {
                return Unit.INSTANCE;
            }
            handled[0] = true;
            field.setError(null);
            // Clears the shared references only if no newer showFieldError has replaced them
            // since.
            if (errorField == field) {
                TextWatcher watcher = errorWatcher;
                errorField = null;
                errorWatcher = null;
                // The removal is posted to run after the current text change has been handled,
                // instead of inside the callback.
                field.post(() -> field.removeTextChangedListener(watcher));
            }
            // The text that cleared the error is also the first passed to onInput.
            return onInput.invoke(text);
        });
        field.addTextChangedListener(errorWatcher);
    }

    @Override
    public void showInputField(String value, boolean enabled, Function1<? super String, Unit> onChanged) {
        // Uses the shared main input with a phone keyboard; showTextInput uses the same field for
        // plain text.
        showInput(value, enabled, InputType.TYPE_CLASS_PHONE, R.string.auth_phone_title, onChanged);
    }

    @Override
    public void showLoading() {
        // Only setCommonLoadProgress or showStartScreen hides this again.
        setCommonLoadProgress(true, ProgressBarMode.FULL);
    }

    @Override
    public void showMessage(String message) {
        Toast.makeText(getContext(), message, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void showMessageWithAction(int messageId, boolean cancelable, Function0<Unit> action) {
        showAlert(messageId, cancelable, action);
    }

    @Override
    public void showOptionDialog(int messageId, boolean cancelable, Function0<Unit> action) {
        new AlertDialog.Builder(getContext())
                .setMessage(messageId)
                .setCancelable(cancelable)
                .setPositiveButton(R.string.auth_ok, (dialog, which) -> action.invoke())
                .setNegativeButton(R.string.auth_cancel, null)
                .show();
    }

    @Override
    public void showProfileImage(Drawable drawable, Function0<Unit> onClick) {
        profilePhoto.setImageDrawable(drawable);
        profilePhoto.setOnClickListener(view -> onClick.invoke());
    }

    @Override
    public void showProfileStep() {
        // Drops the rows from an earlier profile step, so showEditField calls that follow don't
        // add duplicates.
        profileFields.removeAllViews();
        setDisplayState(DisplayState.INPUT_INFO);
    }

    @Override
    public void showStartScreen() {
        // Hides both the full and step bars before going back to the first step.
        setCommonLoadProgress(false, ProgressBarMode.NONE);
        setDisplayState(DisplayState.INPUT_PHONE);
    }

    @Override
    public void showTextInput(String value, boolean enabled, Function1<? super String, Unit> onChanged) {
        showInput(value, enabled, InputType.TYPE_CLASS_TEXT, R.string.auth_text_title, onChanged);
    }

    @Override
    public void setupTopBar(TopBarView topBar, int layoutStubId, ActivityCallback callback, TopBarView.ActionListener actionListener) {
        // Stored before the bar is attached, so no click can arrive while the listener is still
        // unset.
        this.actionListener = actionListener;
        attachTopBarView(topBar, layoutStubId, callback);
    }

    /**
     * The top bar's back calls the activity; a non-zero layoutStubId is a layout shown over the
     * steps.
     */
    @Override
    public void attachTopBarView(TopBarView topBar, int layoutStubId, ActivityCallback callback) {
        this.topBar = topBar;
        topBar.setShouldShowTitle(true);
        topBar.setBackButtonVisibility(true, false);
        topBar.setBackgroundType(MarkerColor.WHITE);
        topBar.setBackBackgroundType(MarkerColor.WHITE);
        // A tap on the bar goes to the activity callback, not to actionListener.
        topBar.setClickListener(view -> callback.call());
        topBar.fillContainer();

        // Old header content is always removed; 0 means no new layout is inflated.
        headerContainer.removeAllViews();
        if (layoutStubId != 0) {
            LayoutInflater.from(getContext()).inflate(layoutStubId, headerContainer, true);
        }
    }

    // endregion

    private void showInput(String value, boolean enabled, int inputType, int titleRes, Function1<? super String, Unit> onChanged) {
        // Always switches to INPUT_PHONE, even for plain text input, as both kinds share one
        // panel.
        setDisplayState(DisplayState.INPUT_PHONE);
        inputTitle.setText(titleRes);
        // Removing first keeps setText below from reaching the previous callback.
        if (inputWatcher != null) {
            input.removeTextChangedListener(inputWatcher);
        }
        input.setInputType(inputType);
        input.setText(value);
        // Puts the cursor after the last character.
        input.setSelection(input.getText().length());
        input.setEnabled(enabled);
        // Each text goes to inputChanges first, then to onChanged, whose result is returned.
        inputWatcher = new SimpleWatcher(text -> {
            inputChanges.onNext(text);
            return onChanged.invoke(text);
        });
        // Added after setText, so the initial value is not reported; only edits are.
        input.addTextChangedListener(inputWatcher);
    }

    /**
     * Passes each new text on.
     */
    private static class SimpleWatcher implements TextWatcher {

        private final Function1<? super String, Unit> onText;

        SimpleWatcher(Function1<? super String, Unit> onText) {
            this.onText = onText;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            // Only the finished text is passed on; the two hooks above do nothing.
            onText.invoke(s.toString());
        }
    }
}
