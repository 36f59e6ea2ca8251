/*
 * Builds a fixed two-line placeholder. The constructor inflates the layout into this view, finds
 * both line views, and starts a gradient pulse in the placeholder color on each line's background.
 * Nothing is filled in later, so how it looks is settled once construction ends.
 */
package ru.zenrenix.taxophone.view.view.select_crew;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.TextView;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.utils.animation_utils.ViewAnimUtils;
import ru.zenrenix.taxophone.view.view.base.BaseViewContainerLayout;

public class DoubleLineViewPlaceholder extends BaseViewContainerLayout {
    private TextView firstLine;
    private TextView secondLine;

    //region Constructors

    public DoubleLineViewPlaceholder(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        // Inflation happens inside the attribute-set constructor, so the view can be declared in
        // layout XML and is complete before any caller can reach it.
        initView();
    }

    //endregion

    //region Private

    private void initView(){
        LayoutInflater.from(getContext()).inflate(R.layout.layout_order_state_double_line_view_placeholder, this, true);
        bindViews();
        // Must run after bindViews: until then both line fields are null and their backgrounds
        // cannot be fetched.
        applyPlaceholderColors();
    }

    private void bindViews(){
        firstLine = findViewById(R.id.ph_line_0);
        secondLine = findViewById(R.id.ph_line_1);
    }

    private void applyPlaceholderColors(){
        ViewAnimUtils.startGradientPulse(getContext(),
                ViewAnimUtils.getGradientBackground(firstLine),
                R.color.placeholder_color);

        ViewAnimUtils.startGradientPulse(getContext(),
                ViewAnimUtils.getGradientBackground(secondLine),
                R.color.placeholder_color);
    }

    //endregion

    //region Base

    @Override
    protected void fillContainer() {
    }

    //endregion
}
