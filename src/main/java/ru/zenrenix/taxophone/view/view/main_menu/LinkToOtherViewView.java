/*
 * Shows a tappable link row made of a text line loaded from a string resource with every "…"
 * removed, an optional subtitle that is hidden when empty, and a tinted arrow icon. The text and
 * mode setters only store values, and fillContainer applies them, so callers set them first. The
 * display mode chooses the horizontal padding of the row root. getClickable returns the inner view
 * with id clickable, for callers to attach click handling to.
 */
package ru.zenrenix.taxophone.view.view.main_menu;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.ColorRes;
import androidx.annotation.StringRes;
import androidx.core.content.ContextCompat;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.utils.BitmapUtils;
import ru.zenrenix.taxophone.view.view.base.BaseViewContainerLayout;

public class LinkToOtherViewView extends BaseViewContainerLayout {

    /**
     * Used by updateLayout to choose padding: REQUIREMENT gets the small margin, and ORDER_FINISH
     * gets the medium margin.
     */
    public enum DisplayMode {
        REQUIREMENT,
        ORDER_FINISH
    }

    private TextView linkView;
    private TextView subtitleView;

    /**
     * String resource for the link text. A value of 0 means none was set, and fillContainer then
     * leaves the current link text unchanged.
     */
    private int textResId;

    /**
     * Stays null until setDisplayMode is called, and while it is null fillContainer keeps the
     * padding from the layout.
     */
    private DisplayMode displayMode;

    public LinkToOtherViewView(Context context) {
        super(context);
        initViews();
    }

    public LinkToOtherViewView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    private void initViews() {
        // The layout is attached to this view itself, so the findViewById calls below and in later
        // methods search its children.
        LayoutInflater.from(getContext()).inflate(R.layout.layout_link_to_other_view_view, this, true);
        linkView = findViewById(R.id.link_view);
        subtitleView = findViewById(R.id.sub_title);
    }

    private void updateSubtitleVisibility() {
        CharSequence providingSubtitle = subtitleView.getText();
        // A null or empty subtitle becomes GONE and takes no space. Any other text, including
        // whitespace only, makes it VISIBLE.
        int visibility = (providingSubtitle == null || providingSubtitle.toString().isEmpty()) ? View.GONE : View.VISIBLE;
        subtitleView.setVisibility(visibility);
    }

    private void updateLinkText() {
        if (this.textResId == 0) {
            return;
        }

        String text = getResources().getString(textResId);
        // Removes every ellipsis character, so "Comment…" is shown as "Comment".
        if (text.contains("…")) {
            text = text.replace("…", "");
        }
        linkView.setText(text);
    }

    private void updateLayout() {
        View root = findViewById(R.id.link_root);
        // Any non-null mode other than REQUIREMENT takes the ORDER_FINISH padding.
        if (displayMode == DisplayMode.REQUIREMENT) {
            setLayoutToRequirement(root);
        } else {
            setLayoutToOrderFinish(root);
        }
        root.requestLayout();
    }

    private void setLayoutToOrderFinish(View itemRoot) {
        int padding = (int) getResources().getDimension(R.dimen.medium_margin);
        // Only the left and right padding are set. Top and bottom are forced to zero.
        itemRoot.setPadding(padding, 0, padding, 0);
    }

    private void setLayoutToRequirement(View itemRoot) {
        int padding = (int) getResources().getDimension(R.dimen.small_margin);
        itemRoot.setPadding(padding, 0, padding, 0);
    }

    public void setDisplayMode(DisplayMode displayMode) {
        this.displayMode = displayMode;
    }

    /**
     * Applies the stored state in this order: link text, then padding (only once a mode is set),
     * then subtitle visibility. Subtitle text set after this call does not update visibility until
     * the next fill.
     */
    @Override
    public void fillContainer() {
        updateLinkText();

        if (displayMode != null) {
            updateLayout();
        }

        updateSubtitleVisibility();
    }

    public View getClickable() {
        return findViewById(R.id.clickable);
    }

    public void makeTextBold() {
        linkView.setTypeface(null, Typeface.BOLD);
    }

    public void setArrowColor(@ColorRes int color) {
        ImageView arrowImage = findViewById(R.id.link_icon);
        // The color is a color resource id that is passed to the tint helper, not a resolved color
        // int.
        arrowImage.setImageDrawable(BitmapUtils.tintDrawable(R.drawable.ic_attrs_more, color));
    }

    public void setSubtitle(String text) {
        subtitleView.setText(text);
    }

    public void setSubtitleResource(@StringRes int resId) {
        subtitleView.setText(resId);
    }

    public void setTextColor(@ColorRes int color) {
        // Resolves the resource id through ContextCompat and applies the same color to both the
        // link and the subtitle.
        linkView.setTextColor(ContextCompat.getColor(getContext(), color));
        subtitleView.setTextColor(ContextCompat.getColor(getContext(), color));
    }

    public void setTextResource(@StringRes int textResId) {
        this.textResId = textResId;
    }
}
