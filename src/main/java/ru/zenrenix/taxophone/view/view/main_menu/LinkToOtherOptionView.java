/*
 * Shows a link row with a title, an optional subtitle, an icon and an arrow, inflated and bound in
 * the constructor. fillContainer does nothing, so the content comes only from the setters.
 * setClickableState switches the inner clickable view and dims the whole row.
 */
package ru.zenrenix.taxophone.view.view.main_menu;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.utils.BitmapUtils;
import ru.zenrenix.taxophone.view.view.base.BaseViewContainerLayout;

public class LinkToOtherOptionView extends BaseViewContainerLayout {
    private TextView titleView, subtitleView;
    private ImageView arrowView, iconView;
    private View clickableView;

    public LinkToOtherOptionView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    @Override
    protected void fillContainer() {
    }

    /**
     * Click listeners belong on this inner view; the row itself is only dimmed, and enabling or
     * disabling affects only this view.
     */
    public View getClickable() {
        return clickableView;
    }

    /**
     * Disabled rows fade to 45% alpha and hide the arrow, which keeps its space; enabling restores
     * full alpha and the arrow.
     */
    public void setClickableState(boolean clickable) {
        clickableView.setEnabled(clickable);
        clickableView.setClickable(clickable);
        if (clickable) {
            setAlpha(1.0f);
            arrowView.setVisibility(View.VISIBLE);
        } else {
            setAlpha(0.45f);
            arrowView.setVisibility(View.INVISIBLE);
        }
    }

    public void setIcon(Drawable drawable) {
        iconView.setImageDrawable(drawable);
    }

    public void setSubtitle(String subtitle) {
        // An empty or null subtitle removes the line with GONE, so the row closes up.
        subtitleView.setVisibility(TextUtils.isEmpty(subtitle) ? View.GONE : View.VISIBLE);
        subtitleView.setText(subtitle);
    }

    public void setTitle(int stringRes) {
        titleView.setText(stringRes);
    }

    public void setTitle(String str) {
        titleView.setText(str);
    }

    private void initView() {
        LayoutInflater.from(getContext()).inflate(R.layout.layout_link_to_other_option_view_view, this, true);
        bindViews();
        setArrowIcon();
    }

    private void bindViews() {
        titleView = findViewById(R.id.link_view);
        subtitleView = findViewById(R.id.sub_title);
        arrowView = findViewById(R.id.link_arrow);
        iconView = findViewById(R.id.link_icon);
        clickableView = findViewById(R.id.clickable);
    }

    private void setArrowIcon() {
        arrowView.setImageDrawable(
                BitmapUtils.getDrawable(R.drawable.ic_attrs_more)
        );
    }
}
