/*
 * Lets the user edit the entrance, apartment and free-text comment of the order's departure
 * address, which is held by the OrderManager singleton. fillContainer reads two OrderManager
 * flags: isFavouriteAllowed governs the entrance field and isMapRouteEnabled governs the apartment
 * field. It fills and shows the fields and loads the departure comment. onEditorDone, reached from
 * the comment's Done key, from either numeric field or through validateEntrance, writes the
 * trimmed values back to the departure and then calls the listener's onSwipeCompleted. When
 * isPromoEnabled is set and the entrance is empty, saving is skipped; if the listener requires an
 * entrance, a non-cancelable dialog is shown, and its dismissal refocuses the entrance field after
 * a delay.
 */
package ru.zenrenix.taxophone.view.view.main_menu;

import android.content.Context;
import android.os.Handler;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import java.util.ArrayList;
import java.util.Arrays;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.address.AddressBeforeCreating;
import ru.zenrenix.taxophone.fragments.dialogs.EmptyEntranceDialog;
import ru.zenrenix.taxophone.order_flow.OrderManager;
import ru.zenrenix.taxophone.utils.NumberUtils;
import ru.zenrenix.taxophone.view.view.base.BaseViewContainerLayout;
import ru.zenrenix.taxophone.view.view.base.SimpleTextFilter;

public class EntranceCommentView extends BaseViewContainerLayout
        implements CompoundNumericTextView.EditorActionListener, EmptyEntranceDialog.EmptyEntranceDialogListener {

    @Nullable
    private EntranceCommentListener listener;

    /**
     * Gates every onSwipeCompleted call, in both onEditorDone and onCancel; it defaults to true.
     */
    private boolean canSendFinishViewEvent = true;

    private TextInputLayout commentLayout;
    private TextInputEditText commentInput;

    private CompoundNumericTextView entranceView;
    private CompoundNumericTextView apartmentView;

    private ImageView clearButton;

    private TextWatcher textWatcher;
    private TextView.OnEditorActionListener editorActionListener;

    public EntranceCommentView(Context context) {
        super(context);
        init();
    }

    /**
     * The apartment field is only refilled when map routes are enabled, the same flag that decides
     * its visibility.
     */
    private void updateApartmentView() {
        if (OrderManager.getInstance().isMapRouteEnabled()) {
            apartmentView.fillContainer();
        }
    }

    private void setupClearButton() {
        clearButton.setOnClickListener(v -> clearComment(v));
    }

    private void bindOrderComment() {
        AddressBeforeCreating departure = OrderManager.getInstance().getDeparture();

        if (departure != null) {
            commentInput.setText(departure.getComment());
            // The clear button starts out matching the loaded comment, and the text watcher keeps
            // it in step afterwards.
            clearButton.setVisibility(TextUtils.isEmpty(departure.getComment()) ? View.GONE : View.VISIBLE);
        } else {
            commentInput.setText(null);
            clearButton.setVisibility(View.GONE);
        }

        commentLayout.setHint(R.string.order_comment_hint);
    }

    private void attachEditorActionListener() {
        commentInput.setOnEditorActionListener(editorActionListener);
    }

    private void updateEntranceView() {
        if (OrderManager.getInstance().isFavouriteAllowed()) {
            entranceView.fillContainer();
        }
    }

    /**
     * setFilters replaces the whole array, so the filters the field already has are copied first
     * and SimpleTextFilter is appended to them rather than replacing them.
     */
    private void addCommentInputFilter() {
        ArrayList<InputFilter> filters = new ArrayList<>(Arrays.asList(commentInput.getFilters()));
        filters.add(new SimpleTextFilter());
        InputFilter[] array = new InputFilter[filters.size()];
        filters.toArray(array);
        commentInput.setFilters(array);
    }

    private void applyViewActions() {
        entranceView.setAction(EditorInfo.IME_ACTION_NEXT);
        apartmentView.setAction(EditorInfo.IME_ACTION_NEXT);
        commentInput.setImeOptions(EditorInfo.IME_ACTION_DONE);
    }

    private void updateViewVisibility() {
        OrderManager osm = OrderManager.getInstance();

        // The comment is shown if either numeric field is; for example, with favourites off and
        // map routes on, the entrance is gone while the apartment and comment are visible.
        entranceView.setVisibility(osm.isFavouriteAllowed() ? View.VISIBLE : View.GONE);
        apartmentView.setVisibility(osm.isMapRouteEnabled() ? View.VISIBLE : View.GONE);
        commentLayout.setVisibility(osm.isFavouriteAllowed() || osm.isMapRouteEnabled() ? View.VISIBLE : View.GONE);
    }

    private void attachTextWatcher() {
        commentInput.addTextChangedListener(textWatcher);
    }

    private TextView.OnEditorActionListener getActionListener() {
        return (v, actionId, event) -> onEditorAction(v, actionId, event);
    }

    private TextWatcher getWatcher() {
        return new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Shows the clear button only while the text is non-empty.
                clearButton.setVisibility(s != null && !s.toString().isEmpty() ? View.VISIBLE : View.GONE);
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        };
    }

    private void attachFocusListener() {
        commentInput.setOnFocusChangeListener((v, hasFocus) -> onCommentFocusChanged(v, hasFocus));
    }

    private void detachTextWatcher() {
        commentInput.removeTextChangedListener(textWatcher);
    }

    private void init() {
        LayoutInflater.from(getContext()).inflate(R.layout.layout_menu_entrance, this, true);
        findViews();
        setupClearButton();
        addCommentInputFilter();
        attachFocusListener();

        // Both listeners are created once and kept in fields, so onDetachedFromWindow can remove
        // the same instances that onAttachedToWindow added.
        textWatcher = getWatcher();
        editorActionListener = getActionListener();
    }

    private void findViews() {
        commentLayout = findViewById(R.id.order_comment_layout);
        commentInput = findViewById(R.id.order_comment);
        commentInput.setImeOptions(EditorInfo.IME_ACTION_DONE);
        commentInput.setRawInputType(InputType.TYPE_CLASS_TEXT);
        clearButton = findViewById(R.id.clear_comment);

        entranceView = findViewById(R.id.entrance_view);
        entranceView.setDisplayType(CompoundNumericTextView.DisplayType.ENTRANCE);
        // Registers this view so that a Done on either numeric field reaches onEditorDone.
        entranceView.setListener(this);
        entranceView.setNumericInput();

        apartmentView = findViewById(R.id.apartment_view);
        apartmentView.setDisplayType(CompoundNumericTextView.DisplayType.APARTMENT);
        apartmentView.setListener(this);
        apartmentView.setNumericInput();
    }

    private void onCommentFocusChanged(View v, boolean hasFocus) {
        if (hasFocus) {
            if (commentInput.getText() != null) {
                // Places the cursor at the end of the existing comment whenever the field gains
                // focus.
                commentInput.setSelection(commentInput.getText().length());
            }
        }
    }

    /**
     * Returns false in every path, so the action is never reported as consumed.
     */
    private boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            // With promo enabled and an empty entrance, the data is not saved; the error dialog
            // appears only if a listener says the entrance is required, and otherwise Done does
            // nothing.
            if (OrderManager.getInstance().isPromoEnabled() && TextUtils.isEmpty(entranceView.getContent())) {
                if (listener != null && listener.isEntranceRequired()) {
                    showEmptyEntranceError();
                    hideKeyboard(entranceView);
                }

                return false;
            }

            onEditorDone();
        }

        return false;
    }

    private void focusEntranceView() {
        entranceView.requestFocus();
        showKeyboard();
    }

    private void notifyAndFocusEntrance() {
        if (listener != null) {
            listener.onPrepareFocus();
        }

        // Waits 750 ms after onPrepareFocus before focusing the entrance and opening the keyboard.
        entranceView.postDelayed(() -> focusEntranceView(), 750);
    }

    private void focusEntranceViewAndShow() {
        entranceView.requestFocus();
        showKeyboard();
    }

    private void clearComment(View v) {
        commentInput.setText(null);
    }

    private void detachEditorActionListener() {
        commentInput.setOnEditorActionListener(null);
    }

    public void onEntranceCleared() {

    }

    public void showEmptyEntranceError() {
        EmptyEntranceDialog dialog = new EmptyEntranceDialog();
        dialog.setListener(this);
        dialog.setCancelable(false);
        // Requires the view's context to be an AppCompatActivity, because the dialog needs its
        // support fragment manager.
        dialog.show(((AppCompatActivity) getContext()).getSupportFragmentManager(),
                "EMPTY_ENTRANCE_ERROR_DIALOG_TAG");
    }

    @Override
    public void onDialogDismissed() {
        Handler handler = new Handler();
        // Posting to a Handler on the current thread's looper defers the refocus until the
        // dismissal callback has returned.
        handler.post(() -> notifyAndFocusEntrance());
    }

    public boolean isEntranceValid() {
        if (OrderManager.getInstance().isPromoEnabled() && TextUtils.isEmpty(entranceView.getContent())) {
            // An empty entrance under promo still counts as valid when there is no listener or
            // when the listener does not require it.
            return listener == null || !listener.isEntranceRequired();
        }

        return true;
    }

    @Override
    protected void fillContainer() {
        // The fields are filled first; the comment is then bound, visibility is set from the same
        // flags, and the IME actions are applied.
        updateEntranceView();
        updateApartmentView();
        bindOrderComment();
        updateViewVisibility();
        applyViewActions();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        attachTextWatcher();
        attachEditorActionListener();
    }

    @Override
    protected void onDetachedFromWindow() {
        detachTextWatcher();
        detachEditorActionListener();

        super.onDetachedFromWindow();
    }

    @Override
    public void onEditorDone() {
        // Ignores Done while the view is not shown on screen.
        if (!isShown()) {
            return;
        }

        AddressBeforeCreating departure = OrderManager.getInstance().getDeparture();
        if (departure != null) {
            // Null-safe trims; for example, an entrance of " 3 " is stored as "3" when parseNumber
            // accepts it and favourites are allowed, and any value parseNumber reports as -1
            // clears the entrance instead.
            final String entrance = entranceView.getContent() != null ? entranceView.getContent().trim() : null;
            final String apartment = apartmentView.getContent() != null ? apartmentView.getContent().trim() : null;
            final String comment = commentInput.getText() != null ? commentInput.getText().toString().trim() : null;

            if (NumberUtils.parseNumber(entrance) != -1 && OrderManager.getInstance().isFavouriteAllowed()) {
                departure.setEntrance(entrance);
            } else {
                departure.setEntrance(null);
            }

            if (NumberUtils.parseNumber(apartment) != -1 && OrderManager.getInstance().isMapRouteEnabled()) {
                departure.setApartment(apartment);
            } else {
                departure.setApartment(null);
            }

            // The comment is saved only under the same condition that makes its field visible;
            // otherwise the departure's existing comment is left untouched.
            if (OrderManager.getInstance().isFavouriteAllowed() || OrderManager.getInstance().isMapRouteEnabled()) {
                departure.setComment(comment);
            }

            // The listener is notified only when a departure exists.
            if (listener != null && canSendFinishViewEvent) {
                listener.onSwipeCompleted();
            }
        }
    }

    public void setCanSendFinishViewEvent(boolean canSendFinishViewEvent) {
        this.canSendFinishViewEvent = canSendFinishViewEvent;
    }

    public void setListener(@Nullable EntranceCommentListener listener) {
        this.listener = listener;
    }

    /**
     * Expanded means the comment field is shown under the entrance and apartment fields.
     */
    public boolean isExpanded() {
        return commentLayout.getVisibility() == View.VISIBLE;
    }

    public void expand() {
        commentLayout.setVisibility(View.VISIBLE);
    }

    public void collapse() {
        commentLayout.setVisibility(View.GONE);
    }

    /**
     * Back on the shown entrance screen saves it as Done does; a detached view takes no back.
     */
    public boolean handleBack() {
        // The && short-circuits, so validateEntrance, with its saving and possible dialog, runs
        // only while the view is attached.
        return isViewAttached() && validateEntrance();
    }

    /**
     * Clears only the entrance and leaves the apartment and comment as they are; the listener is
     * notified even when there is no departure.
     */
    public void onCancel() {
        AddressBeforeCreating departure = OrderManager.getInstance().getDeparture();
        if (departure != null) {
            departure.setEntrance(null);
        }

        if (listener != null && canSendFinishViewEvent) {
            listener.onSwipeCompleted();
        }
    }

    /**
     * Unlike onEditorAction, this returns true on the blocked path too; on the save path it
     * returns whether the view is still attached to a window.
     */
    public boolean validateEntrance() {
        if (OrderManager.getInstance().isPromoEnabled() && TextUtils.isEmpty(entranceView.getContent())) {
            if (listener != null && listener.isEntranceRequired()) {
                showEmptyEntranceError();
                hideKeyboard(entranceView);
            }

            return true;
        } else {
            onEditorDone();
            return isAttachedToWindow();
        }
    }

    public void focusEntranceViewLater() {
        // Defers focusing to the next message in the entrance view's queue, without the 750 ms
        // delay used after the dialog.
        entranceView.post(() -> focusEntranceViewAndShow());
    }

    /**
     * onSwipeCompleted follows a save or a cancel, isEntranceRequired decides whether an empty
     * entrance under promo shows the dialog, and onPrepareFocus precedes the delayed refocus.
     */
    public interface EntranceCommentListener {
        void onSwipeCompleted();

        boolean isEntranceRequired();

        void onPrepareFocus();
    }
}
