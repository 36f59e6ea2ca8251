/*
 * Gives one reusable row of the payment list whose content is set only from outside, through its
 * setters; its fillContainer does nothing, so a refill of a parent container leaves the shown
 * values as they are. The value field and its progress indicator share one place: setValue shows
 * the value when it has text, and setValueProgress hides it while loading and shows it again
 * afterwards only if it still has text.
 */
package ru.zenrenix.taxophone.view.view.main_menu;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.view.view.base.BaseViewContainerLayout;

/**
 * A tappable row of the payment list (bonuses, promo code): icon, title, subtitle, a value on the
 * right that can be replaced by a progress indicator while it loads, and a link arrow.
 */
public class ActionCardView extends BaseViewContainerLayout {

    /**
     * Clicks are taken by this inner view, not by the card as a whole.
     */
    private View clickableView;
    private ImageView iconView;
    private ImageView linkIconView;
    private TextView titleView;
    private TextView subtitleView;
    private TextView valueView;
    private ProgressBar valueProgress;

    public ActionCardView(Context context) {
        super(context);
        initView();
    }

    public ActionCardView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    private void initView() {
        LayoutInflater.from(getContext()).inflate(R.layout.layout_action_card_view, this, true);

        clickableView = findViewById(R.id.action_card_clickable);
        iconView = findViewById(R.id.action_card_icon);
        linkIconView = findViewById(R.id.action_card_link_icon);
        titleView = findViewById(R.id.action_card_title);
        subtitleView = findViewById(R.id.action_card_subtitle);
        valueView = findViewById(R.id.action_card_value);
        valueProgress = findViewById(R.id.action_card_value_progress);
    }

    /**
     * Left empty: all content comes from the setters.
     */
    @Override
    protected void fillContainer() {
    }

    public void setClickListener(ClickListener listener) {
        // Null removes the click handler from the clickable area.
        if (listener == null) {
            clickableView.setOnClickListener(null);
        } else {
            clickableView.setOnClickListener(view -> listener.onClick());
        }
    }

    public void setIcon(Drawable drawable) {
        iconView.setImageDrawable(drawable);
    }

    /**
     * The padding is a dimension resource, applied on all sides of the icon.
     */
    public void setIconPadding(int dimenRes) {
        // getDimension gives pixels as a float and the cast truncates, so 12.75 becomes 12.
        int padding = (int) getResources().getDimension(dimenRes);
        iconView.setPadding(padding, padding, padding, padding);
    }

    public void setLinkIcon(Drawable drawable) {
        linkIconView.setImageDrawable(drawable);
    }

    public void setSubtitle(int stringRes) {
        subtitleView.setText(stringRes);
    }

    public void setSubtitleTypeFaceBold(boolean bold) {
        // The current typeface's family is kept and only its style switches between bold and
        // normal.
        subtitleView.setTypeface(Typeface.create(subtitleView.getTypeface(), bold ? Typeface.BOLD : Typeface.NORMAL));
    }

    public void setTitle(int stringRes) {
        titleView.setText(stringRes);
    }

    public void setTitle(String title) {
        titleView.setText(title);
    }

    /**
     * An empty value hides the value field.
     */
    public void setValue(String value) {
        valueView.setText(value);
        valueView.setVisibility(TextUtils.isEmpty(value) ? View.GONE : View.VISIBLE);
    }

    /**
     * The progress indicator takes the place of the value while shown.
     */
    public void setValueProgress(boolean inProgress) {
        valueProgress.setVisibility(inProgress ? View.VISIBLE : View.GONE);
        if (inProgress) {
            valueView.setVisibility(View.GONE);
        } else {
            // After loading, the value comes back only if it has text, matching setValue.
            valueView.setVisibility(TextUtils.isEmpty(valueView.getText()) ? View.GONE : View.VISIBLE);
        }
    }

    /**
     * Has no arguments, so the card passes nothing about the tap.
     */
    public interface ClickListener {
        void onClick();
    }
}
