/*
 * Builds one row of a payment options list from an inflated layout with an icon, title, optional
 * comment, amount, check mark, card progress spinner and remove-card icon. Callers fill the row
 * through setters. setPaymentIcon resizes and re-pads the icon and shifts the title margin, both
 * driven by the same Gpay flag. setComment ties the title's bottom margin to whether a comment is
 * shown. Click listeners, clickability and the selectable background go to an inner view rather
 * than to the row itself. On attach, the row sets its own bottom margin and expects LinearLayout
 * layout params for that.
 */
package ru.zenrenix.taxophone.view.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;

import ru.zenrenix.taxophone.R;

public class PaymentOptionView extends ConstraintLayout {
    private TextView titleView;
    /**
     * The only view field visible to subclasses and the package; the others are private.
     */
    protected TextView commentView;
    private TextView amountView;
    private ImageView iconView;
    private View clickableView;
    private ImageView checkIcon;
    private ProgressBar cardsProgress;
    private ImageView removeCardIcon;

    public PaymentOptionView(Context context) {
        super(context);
        initViews();
    }

    private void initViews() {
        // Inflated with attachToRoot true, so the layout's views become children of this row and
        // the findViewById calls below find them on it.
        LayoutInflater.from(getContext()).inflate(R.layout.list_item_payment_options, this, true);

        // This inner view, not the row, receives click listeners, clickability and the selectable
        // background.
        clickableView = findViewById(R.id.item_payment_options_view);
        iconView = (ImageView) findViewById(R.id.item_payment_options_icon);
        titleView = (TextView) findViewById(R.id.item_payment_options_title);
        commentView = (TextView) findViewById(R.id.item_payment_options_comment);
        amountView = (TextView) findViewById(R.id.item_payment_options_amount);
        checkIcon = (ImageView) findViewById(R.id.item_payment_options_check);
        cardsProgress = (ProgressBar) findViewById(R.id.item_payment_options_cards_progress);
        removeCardIcon = (ImageView) findViewById(R.id.item_payment_card_remove);
    }

    private void updateIconLayout(boolean isGpay, boolean isMultiLined) {
        ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) iconView.getLayoutParams();
        // Gpay icons get 1.15 times the normal item size. For example, a 40 px dimension becomes
        // (int) 46.0 = 46 px, while other icons keep 40 px.
        layoutParams.height = (int) (getResources().getDimension(R.dimen.payment_item_height) * (isGpay ? 1.15f : 1.0f));
        layoutParams.width = (int) (getResources().getDimension(R.dimen.payment_item_width) * (isGpay ? 1.15f : 1.0f));

        if (isGpay) {
            // Gpay drops the padding and uses its own start margin, while other icons get
            // nano_margin padding on all four sides.
            iconView.setPadding(0, 0, 0, 0);
            layoutParams.leftMargin = (int) getResources().getDimension(R.dimen.gpay_options_start_margin);
        } else {
            int paddingNanoMargin = (int) getResources().getDimension(R.dimen.nano_margin);
            iconView.setPadding(paddingNanoMargin, paddingNanoMargin, paddingNanoMargin, paddingNanoMargin);
            layoutParams.leftMargin = (int) getResources().getDimension(R.dimen.payment_options_start_margin);
        }

        // Multi-lined icons are centered at their own size with CENTER, and the others are scaled
        // down to fit with CENTER_INSIDE.
        iconView.setScaleType(isMultiLined ? ImageView.ScaleType.CENTER : ImageView.ScaleType.CENTER_INSIDE);
        // The params are set back and layout is requested so the new size and margin take effect.
        iconView.setLayoutParams(layoutParams);
        iconView.requestLayout();
    }

    private void adjustBottomMargin() {
        // The cast assumes the parent supplies LinearLayout params, and any other params type
        // throws ClassCastException. Before the row has params, nothing changes.
        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) getLayoutParams();
        if (layoutParams != null) {
            layoutParams.bottomMargin = (int) getResources().getDimension(R.dimen.micro_margin);
            setLayoutParams(layoutParams);
            requestLayout();
        }
    }

    private void updateTitleMargin(String comment) {
        ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) titleView.getLayoutParams();
        // With a comment, the title sits directly on it; without one, the title keeps small_margin
        // below. Null and an empty string both count as no comment.
        if (comment != null && !comment.isEmpty()) {
            layoutParams.bottomMargin = 0;
        } else {
            layoutParams.bottomMargin = (int) getResources().getDimension(R.dimen.small_margin);
        }
        titleView.setLayoutParams(layoutParams);
    }

    private void setTitleLayout(boolean isGpay) {
        ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) titleView.getLayoutParams();
        if (isGpay) {
            // The Gpay title margin pairs with the Gpay icon margin set in updateIconLayout.
            layoutParams.leftMargin = (int) getResources().getDimension(R.dimen.gpay_options_title_start_margin);
        } else {
            layoutParams.leftMargin = (int) getResources().getDimension(R.dimen.normal_margin);
        }
        titleView.setLayoutParams(layoutParams);
        titleView.requestLayout();
    }

    public void applySelectableBackground() {
        TypedValue typedValue = new TypedValue();
        // Resolves the theme's selectableItemBackground to a resource id, with resolveRefs true so
        // references are followed to the final resource.
        getContext().getTheme().resolveAttribute(android.R.attr.selectableItemBackground, typedValue, true);
        clickableView.setBackgroundResource(typedValue.resourceId);
    }

    public void setPaymentIcon(Drawable drawable, boolean isGpay, boolean isMultiLined) {
        // The image is set first, then the icon size and the title offset are adjusted from the
        // same isGpay flag.
        iconView.setImageDrawable(drawable);
        updateIconLayout(isGpay, isMultiLined);
        setTitleLayout(isGpay);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Runs on every attach, so the bottom margin is reapplied each time the row enters a
        // window.
        adjustBottomMargin();
    }

    public void setActiveTitle(boolean isActive) {
        int textColor = isActive ? R.color.primary_text_color : R.color.secondary_text_color;
        titleView.setTextColor(ContextCompat.getColor(getContext(), textColor));
    }

    public void setAmount(String amount) {
        amountView.setText(amount);
    }

    public void setCardProgress(boolean visible) {
        // GONE rather than INVISIBLE, so a hidden spinner takes up no space.
        cardsProgress.setVisibility(visible ? VISIBLE : GONE);
    }

    public void setCheckIcon(Drawable icon) {
        checkIcon.setImageDrawable(icon);
    }

    public void setClickListener(View.OnClickListener clickListener) {
        clickableView.setOnClickListener(clickListener);
    }

    @Override
    public void setClickable(boolean isClickable) {
        clickableView.setFocusable(isClickable);
        clickableView.setClickable(isClickable);
    }

    public void setComment(String comment) {
        commentView.setText(comment);
        // The comment is shown only for a non-empty text. The title margin then follows whether
        // the text is empty.
        commentView.setVisibility(comment != null && !comment.isEmpty() ? VISIBLE : GONE);
        updateTitleMargin(comment);
    }

    public void setIcon(int icon) {
        // Sets the image without calling updateIconLayout, so size and padding stay as the last
        // setPaymentIcon left them.
        iconView.setImageResource(icon);
    }

    public void setRemoveCardClickListener(View.OnClickListener removeListener) {
        removeCardIcon.setOnClickListener(removeListener);
    }

    public void setRemoveCardImageVisibility(boolean visible) {
        removeCardIcon.setVisibility(visible ? VISIBLE : GONE);
    }

    public void setTitle(int titleId) {
        titleView.setText(titleId);
    }

    public void setTitle(String title) {
        titleView.setText(title);
    }
}
