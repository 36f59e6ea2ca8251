/*
 * Builds a footer button from an inflated ConstraintLayout that holds a background, an error
 * background, a primary label, a secondary label, a struck-through price label and a progress bar.
 * Text changes go through setTextAndMode, which ignores empty or unchanged input. When the view is
 * shown and the text mode changes, it animates the labels out, applies the new text and
 * constraints, animates them back in, and then reveals the secondary label for DOUBLE_WORD. A
 * click reaches the listener only while both the background is enabled and the clickable flag is
 * set; setEnabled and setInProgress change the two together. The background setters record the
 * drawable so that setErrorState(false) can restore it.
 */
package ru.zenrenix.taxophone.view.view;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.TextUtils;
import android.transition.TransitionManager;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.core.content.ContextCompat;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.utils.animation_utils.PropertyAnimator;
import ru.zenrenix.taxophone.utils.animation_utils.ViewAnimUtils;

public class FooterButtonView extends FrameLayout {

    private ConstraintLayout container;
    private View background;
    private View errorBackground;
    private TextView primaryText;
    private TextView secondaryText;
    private TextView strikeText;

    private ProgressBar progressBar;
    /**
     * Drawable from the last setBackgroundColor or setBackgroundRes call. It stays null until one
     * of them runs, and in that case clearing the error state falls back to
     * selector_accent_button.
     */
    private Drawable savedBackground;
    /**
     * Second click gate checked by dispatchClick alongside background.isEnabled(); setEnabled and
     * setInProgress update it.
     */
    private boolean clickable = true;
    /**
     * Mode of the last applied text. It starts null, so the first text call on a shown view counts
     * as a mode change and is animated.
     */
    private TextMode textMode;

    public FooterButtonView(Context context) {
        super(context);
        initViews();
    }

    public FooterButtonView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    private void initViews() {
        // Inflated with attachToRoot false and then added explicitly, so the returned view is the
        // layout root and can be cast to ConstraintLayout.
        container = (ConstraintLayout) LayoutInflater.from(getContext()).inflate(R.layout.layout_footer_button, this,
                false);
        addView(container);

        background = container.findViewById(R.id.footer_button_background);
        errorBackground = container.findViewById(R.id.footer_button_error_background);
        primaryText = container.findViewById(R.id.footer_button_text_1);
        secondaryText = container.findViewById(R.id.footer_button_text_0);
        progressBar = container.findViewById(R.id.footer_button_progress);
        strikeText = container.findViewById(R.id.footer_button_text_0_0);
        // ORs the strike-through flag into the existing paint flags so that the other flags are
        // kept.
        strikeText.setPaintFlags(strikeText.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
    }

    private void dispatchClick(OnClickListener listener, View view) {
        // Both the enabled background and the clickable flag are required; a null listener is
        // silently skipped.
        if (background != null && background.isEnabled() && clickable) {
            if (listener != null) {
                listener.onClick(view);
            }
        }
    }

    /**
     * Меняет внешний вид кнопки (двух-строчность, размер текста)
     *
     * @param newTextMode - TextMode - желаемый тип
     * @param showSecondary - показывать ли дополнительный текст в режиме DOUBLE_WORD
     */
    private void setTypeface(TextMode newTextMode, boolean showSecondary) {
        switch (newTextMode) {
            case DOUBLE_WORD: {
                setDoubleWordType(showSecondary);
                break;
            }
            case DOUBLE_LINE: {
                primaryText.setMaxLines(2);
                primaryText.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.secondary_text_size));
                ConstraintSet set = new ConstraintSet();
                // Clones the current constraints so that only the primary label's start anchor
                // changes. DOUBLE_LINE and SINGLE anchor it to guideline_start, while DOUBLE_WORD
                // anchors it to guideline_middle.
                set.clone(container);
                set.connect(R.id.footer_button_text_1, ConstraintSet.START, R.id.guideline_start, ConstraintSet.START);
                set.applyTo(container);
                secondaryText.setVisibility(GONE);
                break;
            }
            case SINGLE: {
                secondaryText.setVisibility(GONE);
                primaryText.setMaxLines(1);
                primaryText.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.extra_medium_large_text_size));
                ConstraintSet set = new ConstraintSet();
                set.clone(container);
                set.connect(R.id.footer_button_text_1, ConstraintSet.START, R.id.guideline_start, ConstraintSet.START);
                set.applyTo(container);
                break;
            }
        }
    }

    private void showSecondaryText(TextMode mode) {
        if (mode == TextMode.DOUBLE_WORD) {
            secondaryText.setVisibility(VISIBLE);
        }
    }

    private void doOutAnimation(String secondaryText, String primaryText, TextMode mode,
                                PropertyAnimator.FinishCallback finishCallback) {
        // Passes false so the secondary label stays hidden while the labels animate in; the finish
        // callback reveals it afterwards.
        setText(secondaryText, primaryText, mode, false);
        ViewAnimUtils.animateTextIn(this.primaryText, this.secondaryText, finishCallback, 100);
    }

    private void setText(String secondaryText, String primaryText, TextMode mode, boolean needHideSmallPart) {
        // The boolean goes straight to setTypeface as showSecondary. It only matters for
        // DOUBLE_WORD, where true shows the secondary label at once.
        setTypeface(mode, needHideSmallPart);

        this.secondaryText.setText(secondaryText);
        this.primaryText.setText(primaryText);
        requestLayout();
        // The mode is recorded only after the layout is applied, so the next call compares against
        // what is actually shown.
        textMode = mode;
    }

    @Override
    public boolean isEnabled() {
        // Reports the inner background's state rather than FrameLayout's own flag.
        return background.isEnabled();
    }

    public void setWithoutDiscountPrice(String price) {
        // A null or empty price hides the label.
        strikeText.setVisibility(price != null && !price.isEmpty() ? VISIBLE : GONE);
        strikeText.setText(price);
    }

    public void setTextResource(final String secondaryText, final int primaryText, final TextMode mode) {
        setTextAndMode(secondaryText, getContext().getString(primaryText), mode);
    }

    public void setTextAndMode(final String secondaryText, final String primaryText, final TextMode mode) {
        // Returns early when both strings are empty, or when mode and both texts equal what is
        // displayed. For example, setTextAndMode("A", "B", SINGLE) called twice does nothing the
        // second time.
        if ((TextUtils.isEmpty(secondaryText) && TextUtils.isEmpty(primaryText))
                || (mode == textMode && this.secondaryText.getText().equals(secondaryText)
                    && this.primaryText.getText().equals(primaryText))) {
            return;
        }
        // сброс всех анимаций
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Ends any running transition on the container before new changes start. This step
            // only runs on API 23 and above.
            TransitionManager.endTransitions(container);
        }

        // Example: a shown button going from SINGLE to DOUBLE_WORD first animates the labels out.
        // It then calls doOutAnimation, which sets the text and animates the labels in, and
        // finally shows the secondary label. A hidden view, or an unchanged mode, applies the text
        // immediately.
        if (isShown() && mode != textMode) {
            PropertyAnimator.FinishCallback secondOutAnimationCallback = () -> showSecondaryText(mode);
            PropertyAnimator.FinishCallback firstOutAnimationCallback =
                    () -> doOutAnimation(secondaryText, primaryText, mode, secondOutAnimationCallback);
            ViewAnimUtils.animateTextOut(this.primaryText, this.secondaryText,
                    firstOutAnimationCallback, 100);
        } else {
            setText(secondaryText, primaryText, mode, true);
        }
    }

    public enum TextMode {
        SINGLE,
        DOUBLE_WORD,
        DOUBLE_LINE,
    }

    @Override
    public void setBackgroundColor(int color) {
        background.setBackgroundColor(color);
        // Saves the resulting drawable, a ColorDrawable here, for restoring after an error state.
        savedBackground = background.getBackground();
        if (background.getVisibility() != VISIBLE) {
            background.setVisibility(VISIBLE);
        }
        // Setting a background also leaves the error state.
        errorBackground.setVisibility(GONE);
    }

    public void setBackgroundRes(int res) {
        background.setBackgroundResource(res);
        savedBackground = background.getBackground();
        if (background.getVisibility() != VISIBLE) {
            background.setVisibility(VISIBLE);
        }
        errorBackground.setVisibility(GONE);
    }

    public void setClickListener(OnClickListener listener) {
        if (container != null) {
            container.setOnClickListener(view -> dispatchClick(listener, view));
        }
    }

    @Override
    public void setEnabled(boolean enabled) {
        // Enabling or disabling also ends any progress display, restoring the background and the
        // primary label.
        background.setVisibility(VISIBLE);
        clickable = enabled;
        background.setEnabled(enabled);
        primaryText.setVisibility(VISIBLE);
        progressBar.setVisibility(GONE);
        super.setEnabled(enabled);
    }

    public void setErrorState(boolean state) {
        if (state) {
            errorBackground.setBackgroundResource(R.drawable.selector_error_state_button);
            // INVISIBLE rather than GONE keeps the background's space while the error background
            // is shown.
            background.setVisibility(INVISIBLE);
            errorBackground.setVisibility(VISIBLE);
        } else {
            if (savedBackground != null) {
                background.setBackground(savedBackground);
            } else {
                background.setBackgroundResource(R.drawable.selector_accent_button);
            }
            background.setVisibility(VISIBLE);
            errorBackground.setVisibility(GONE);
        }
    }

    public void setInProgress(boolean inProgress) {
        // Progress disables both click gates, so taps are ignored until setInProgress(false) or
        // setEnabled is called.
        background.setEnabled(!inProgress);
        clickable = !inProgress;
        if (inProgress) {
            background.setVisibility(GONE);
            primaryText.setVisibility(GONE);
            progressBar.setVisibility(VISIBLE);
        } else {
            background.setVisibility(VISIBLE);
            primaryText.setVisibility(VISIBLE);
            progressBar.setVisibility(GONE);
        }
    }

    public void setText(int stringRes) {
        // Resource shortcut for single-line text with no secondary part.
        setTextResource(null, stringRes, FooterButtonView.TextMode.SINGLE);
    }

    public void setText(String s) {
        setTextAndMode(null, s, TextMode.SINGLE);
    }

    public void setTextColor(int color) {
        // The argument is a color resource id, resolved through ContextCompat.
        primaryText.setTextColor(ContextCompat.getColor(getContext(), color));
    }

    public void setTextSize(int res) {
        // The argument is a dimension resource, applied in pixels.
        primaryText.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(res));
    }

    private void setDoubleWordType(boolean showSmallCamt) {
        primaryText.setMaxLines(1);
        primaryText.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.extra_medium_large_text_size));
        ConstraintSet set = new ConstraintSet();
        set.clone(container);
        set.connect(R.id.footer_button_text_1, ConstraintSet.START, R.id.guideline_middle, ConstraintSet.START);
        set.applyTo(container);

        // This only ever shows the secondary label; it is hidden by the SINGLE and DOUBLE_LINE
        // branches.
        if (showSmallCamt) {
            secondaryText.setVisibility(VISIBLE);
        }
    }
}
