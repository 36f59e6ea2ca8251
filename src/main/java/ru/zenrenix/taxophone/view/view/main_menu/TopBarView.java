/*
 * Top bar that keeps its configuration in fields set by the setters and applies it to the child
 * views only in fillContainer. Callers therefore set values first and let fillContainer run while
 * the view is attached. fillContainer applies visibility, text, colors per background type,
 * back-button style, height, title constraints, driver photo and action button. onMeasure forces
 * the measured height from the same height type, and a touch-down on the bar can fire the same
 * click listener as the back button.
 */
package ru.zenrenix.taxophone.view.view.main_menu;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.core.widget.TextViewCompat;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.utils.BitmapUtils;
import ru.zenrenix.taxophone.view.view.base.BaseViewContainerLayout;
import ru.zenrenix.taxophone.view.view.mapmodel.MarkerColor;
import ru.zenrenix.taxophone.view.view.mapmodel.MarkerSize;

public class TopBarView extends BaseViewContainerLayout {

    private String title;
    private String subtitle;
    /**
     * The back button shows only when this is true and backButtonHidden is false.
     */
    private boolean backButtonVisible;
    private boolean backButtonHidden;
    /**
     * Chooses colors and back-button style in fillContainer; null leaves both as they are.
     */
    private MarkerColor backgroundType;
    /**
     * Consulted only for the WHITE background, where null selects the dark round style.
     */
    private MarkerColor backBackgroundType;
    /**
     * Null leaves the height to the layout; otherwise fillContainer and onMeasure both use the
     * matching dimension.
     */
    private MarkerSize topBarHeightType;
    private boolean shouldShowTitle;
    private Drawable driverPhoto;
    /**
     * When false, a touch-down on the bar no longer calls the click listener, while the back
     * button's own click still does.
     */
    private boolean closeByTouching = true;

    private Drawable actionIcon;
    private ActionListener actionListener;

    private View backgroundView;
    private TextView titleView;
    private TextView subtitleView;
    private ImageView backButton;
    private ConstraintLayout rootContainer;
    private ImageView driverPhotoView;
    private ImageView actionButton;

    private int titleGravity = Gravity.CENTER;

    public TopBarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    private void initViews() {
        // Inflated with attachToRoot false and then added explicitly, so the inflated root becomes
        // a direct child of this view.
        addView(LayoutInflater.from(getContext()).inflate(R.layout.layout_top_bar, this, false));
        this.findViews();
        // fillContainer may later replace this icon with one from createTintedDrawable, depending
        // on the background type.
        setupBackIcon();
    }

    private void setupBackIcon() {
        backButton.setImageDrawable(BitmapUtils.getTintedDrawable(R.drawable.ic_arrow_back, R.color.secondary_accent_color_for_top_bar));
    }

    private void setupTouchListener(final OnClickListener listener) {
        // Replaces any earlier touch listener, so only the latest click listener fires on
        // touch-down.
        this.setOnTouchListener((view, event) -> this.handleTouch(listener, view, event));
    }

    private void findViews() {
        rootContainer = findViewById(R.id.top_bar_view_root_container);
        backButton = findViewById(R.id.top_bar_back_button_image_view);
        titleView = findViewById(R.id.top_bar_title_text_view);
        subtitleView = findViewById(R.id.top_bar_subtitle_text_view);
        backgroundView = findViewById(R.id.top_bar_background_view);
        driverPhotoView = findViewById(R.id.driver_photo);
        actionButton = findViewById(R.id.action);
    }

    // Calls the listener on touch down without consuming the event
    private boolean handleTouch(final OnClickListener listener, View view, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN && this.closeByTouching && listener != null) {
            listener.onClick(view);
        }

        // Because the event is not consumed, the view's own onTouchEvent still runs afterwards.
        return false;
    }

    private void onActionClicked(View sender) {
        if (actionListener != null) {
            actionListener.onClick();
        }
    }

    private void updateActionButton() {
        // Runs from fillContainer, so setActionButton takes effect only on the next fill.
        if (actionIcon != null) {
            actionButton.setImageDrawable(actionIcon);
            actionButton.setOnClickListener(this::onActionClicked);
        } else {
            actionButton.setImageDrawable(null);
            actionButton.setOnClickListener(null);
            // A null icon also drops the stored listener, so a later setActionButton must pass
            // both values again.
            actionListener = null;
        }

        // INVISIBLE rather than GONE keeps the button's space in the layout.
        actionButton.setVisibility(actionIcon != null ? VISIBLE : INVISIBLE);
    }

    @Override
    public void fillContainer() {
        // Setters only store values, so nothing is applied while detached until fillContainer runs
        // again.
        if (!this.isViewAttached()) {
            return;
        }

        this.backButton.setVisibility(this.backButtonVisible && !this.backButtonHidden ? VISIBLE : GONE);
        this.titleView.setVisibility(this.shouldShowTitle ? VISIBLE : GONE);
        this.subtitleView.setVisibility(this.subtitle != null && !this.subtitle.isEmpty() ? VISIBLE : GONE);

        this.titleView.setText(this.title);
        this.subtitleView.setText(this.subtitle);
        this.titleView.setGravity(this.titleGravity);

        // A null background type skips every color change and all back-button styling.
        if (this.backgroundType != null) {
            switch (this.backgroundType) {
                case ACCENT:
                    this.backgroundView.setBackgroundColor(ResourcesCompat.getColor(getContext().getResources(), R.color.accent, getContext().getTheme()));
                    this.titleView.setTextColor(ContextCompat.getColor(getContext(), R.color.accent_button_text_color));
                    this.subtitleView.setTextColor(ContextCompat.getColor(getContext(), R.color.accent_button_text_color));
                    // Only WHITE consults backBackgroundType; the other types use this default
                    // round style.
                    applyDefaultBackStyle();
                    break;
                case WHITE:
                    this.backgroundView.setBackgroundColor(ResourcesCompat.getColor(getContext().getResources(), android.R.color.white, getContext().getTheme()));
                    this.titleView.setTextColor(ContextCompat.getColor(getContext(), R.color.toolbar_title_text_color));
                    this.subtitleView.setTextColor(ContextCompat.getColor(getContext(), R.color.order_history_text_color));
                    updateBackButtonStyle();
                    break;
                case SECONDARY_ACCENT:
                    this.backgroundView.setBackgroundColor(ResourcesCompat.getColor(getContext().getResources(), R.color.secondary_accent_color_for_top_bar, getContext().getTheme()));
                    this.titleView.setTextColor(ContextCompat.getColor(getContext(), R.color.white));
                    this.subtitleView.setTextColor(ContextCompat.getColor(getContext(), R.color.white));
                    applyDefaultBackStyle();
                    break;
                case DARK_TRANSPARENT:
                    this.backgroundView.setBackgroundColor(ResourcesCompat.getColor(getContext().getResources(), android.R.color.transparent, getContext().getTheme()));
                    this.titleView.setTextColor(ContextCompat.getColor(getContext(), R.color.white));
                    this.subtitleView.setTextColor(ContextCompat.getColor(getContext(), R.color.white));
                    applyDefaultBackStyle();
                    break;
            }
        }

        // The height goes onto the root container's params, while onMeasure separately forces this
        // view's measured height.
        if (this.topBarHeightType != null && this.rootContainer != null) {
            ViewGroup.LayoutParams params = this.rootContainer.getLayoutParams();
            params.height = getTopBarTargetHeight();
            this.requestLayout();
        }

        // A null or empty subtitle centres the title vertically in the container; otherwise the
        // title is chained above the subtitle.
        if (this.subtitle == null || this.subtitle.isEmpty()) {
            this.applyTitleCenterConstraints();
        } else {
            this.applyTitleWrapConstraints();
        }

        updateDriverPhoto();
        updateActionButton();
    }

    public int getTopBarTargetHeight() {
        int topBarHeight = 0;
        // Both callers here check for null first, since a switch on a null enum throws a
        // NullPointerException.
        switch (this.topBarHeightType) {
            case NORMAL:
                topBarHeight = (int) this.getResources().getDimension(R.dimen.header_view_height);
                break;
            case SMALL:
                topBarHeight = (int) this.getResources().getDimension(R.dimen.header_view_height_small);
                break;
        }
        // Stays 0 for any other MarkerSize value. The cast truncates the pixel dimension, so 56.7
        // becomes 56.
        return topBarHeight;
    }

    /**
     * Stored only; updateActionButton applies it during fillContainer.
     */
    public void setActionButton(Drawable icon, ActionListener listener) {
        actionIcon = icon;
        actionListener = listener;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        if (this.topBarHeightType != null) {
            // Only the height is overridden, and the width measured by super is kept.
            this.setMeasuredDimension(this.getMeasuredWidth(), this.getTopBarTargetHeight());
        }
    }

    private void applyDefaultBackStyle() {
        int padding = (int) getResources().getDimension(R.dimen.micro_margin);
        this.backButton.setBackgroundResource(R.drawable.selector_pre_screen_round_button);
        this.backButton.setImageDrawable(BitmapUtils.createTintedDrawable(R.drawable.ic_arrow_back, R.color.secondary_accent_color_for_top_bar));
        // Right padding of micro_margin shifts the arrow left inside the round background.
        this.backButton.setPadding(0, 0, padding, 0);
    }

    private void updateBackButtonStyle() {
        // Null gives the dark round button at medium icon size, and WHITE gives the shadowed round
        // button at big icon size. Any other value keeps the current background and image and only
        // resets the padding.
        if (this.backBackgroundType == null) {
            this.backButton.setBackgroundResource(R.drawable.selector_pre_screen_dark_round_button);
            this.backButton.setImageDrawable(BitmapUtils.createTintedDrawable(R.drawable.ic_arrow_back, R.color.white));

            int backButtonSize = (int) this.getResources().getDimension(R.dimen.medium_icon_size);

            ViewGroup.LayoutParams buttonParams = this.backButton.getLayoutParams();
            buttonParams.height = backButtonSize;
            buttonParams.width = backButtonSize;
            this.backButton.setLayoutParams(buttonParams);
            this.backButton.requestLayout();
        } else if (this.backBackgroundType == MarkerColor.WHITE) {
            this.backButton.setBackgroundResource(R.drawable.universal_round_shadow_background);
            this.backButton.setImageDrawable(BitmapUtils.createTintedDrawable(R.drawable.ic_arrow_back, R.color.back_button_color));

            int backButtonSize = (int) this.getResources().getDimension(R.dimen.big_icon_size);

            ViewGroup.LayoutParams buttonParams = this.backButton.getLayoutParams();
            buttonParams.height = backButtonSize;
            buttonParams.width = backButtonSize;
            this.backButton.setLayoutParams(buttonParams);
            this.backButton.requestLayout();
        } else {
            int padding = (int) getResources().getDimension(R.dimen.micro_margin);
            this.backButton.setPadding(0, 0, padding, 0);
            return;
        }

        int padding = (int) getResources().getDimension(R.dimen.micro_margin);
        this.backButton.setPadding(0, 0, padding, 0);
    }

    private void applyTitleWrapConstraints() {
        ConstraintSet set = new ConstraintSet();
        // Cloning copies the current constraints, so only the connections set below change.
        set.clone(rootContainer);
        // Linking the title's bottom to the subtitle's top and back forms a vertical chain, which
        // stacks the two texts.
        set.connect(R.id.top_bar_title_text_view, ConstraintSet.BOTTOM, R.id.top_bar_subtitle_text_view, ConstraintSet.TOP);
        set.connect(R.id.top_bar_subtitle_text_view, ConstraintSet.TOP, R.id.top_bar_title_text_view, ConstraintSet.BOTTOM);
        set.applyTo(rootContainer);
        rootContainer.requestLayout();
    }

    private void applyTitleCenterConstraints() {
        ConstraintSet set = new ConstraintSet();
        set.clone(rootContainer);
        // Tying the title's top and bottom to the container's centres it vertically, while the
        // subtitle keeps whatever constraints it had.
        set.connect(R.id.top_bar_title_text_view, ConstraintSet.TOP, R.id.top_bar_view_root_container, ConstraintSet.TOP);
        set.connect(R.id.top_bar_title_text_view, ConstraintSet.BOTTOM, R.id.top_bar_view_root_container, ConstraintSet.BOTTOM);
        set.applyTo(rootContainer);
        rootContainer.requestLayout();
    }

    /**
     * Both flags are only stored; fillContainer shows the button when the first is true and the
     * second false.
     */
    public void setBackButtonVisibility(boolean backButtonVisible, boolean backButtonHidden) {
        this.backButtonVisible = backButtonVisible;
        this.backButtonHidden = backButtonHidden;
    }

    public void setTitleAndSubtitle(String title, String subTitle) {
        this.title = title;
        this.subtitle = subTitle;
    }

    public void setBackBackgroundType(MarkerColor backgroundType) {
        this.backBackgroundType = backgroundType;
    }

    public void setBackgroundType(MarkerColor backgroundType) {
        this.backgroundType = backgroundType;
    }

    /**
     * The same listener also fires on a touch-down of the bar itself while closeByTouching is
     * true.
     */
    public void setClickListener(OnClickListener clickListener) {
        this.backButton.setOnClickListener(clickListener);
        setupTouchListener(clickListener);
    }

    public void setCloseByTouching(boolean closeByTouching) {
        this.closeByTouching = closeByTouching;
    }

    public void setDriverPhoto(Drawable driverPhoto) {
        this.driverPhoto = driverPhoto;
    }

    public void setShouldShowTitle(boolean shouldShowTitle) {
        this.shouldShowTitle = shouldShowTitle;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setTitleGravity(int gravity) {
        this.titleGravity = gravity;
    }

    public void setTopBarHeightType(MarkerSize topBarHeightType) {
        this.topBarHeightType = topBarHeightType;
    }

    private void updateDriverPhoto() {
        driverPhotoView.setImageDrawable(this.driverPhoto);
        // INVISIBLE keeps the photo's space reserved when there is no photo.
        driverPhotoView.setVisibility(driverPhoto != null ? VISIBLE : INVISIBLE);
    }

    public void makeTitleSingleLine() {
        // Uniform auto-size lets the text shrink to fit the single line before it is ellipsized.
        TextViewCompat.setAutoSizeTextTypeWithDefaults(this.titleView, TextViewCompat.AUTO_SIZE_TEXT_TYPE_UNIFORM);
        this.titleView.setMaxLines(1);
        this.titleView.setEllipsize(TextUtils.TruncateAt.END);
    }

    public void applyLargeTitleStyle() {
        titleView.setMaxLines(1);
        titleView.setEllipsize(TextUtils.TruncateAt.END);
        titleView.setTypeface(null, Typeface.BOLD);
        // COMPLEX_UNIT_PX is used because getDimension already returns pixels.
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                getResources().getDimension(R.dimen.large_text_size));
    }

    public interface ActionListener {
        void onClick();
    }
}
