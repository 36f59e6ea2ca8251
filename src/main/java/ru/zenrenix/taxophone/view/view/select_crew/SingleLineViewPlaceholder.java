/*
 * Builds a fixed one-line placeholder. The constructor inflates the layout, finds the line view,
 * and starts a gradient pulse in the placeholder color on its background.
 */
package ru.zenrenix.taxophone.view.view.select_crew;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.TextView;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.utils.animation_utils.ViewAnimUtils;
import ru.zenrenix.taxophone.view.view.base.BaseViewContainerLayout;

public class SingleLineViewPlaceholder extends BaseViewContainerLayout {
    private TextView line;

    //region Constructor

    public SingleLineViewPlaceholder(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        initView();
    }

    //endregion

    //region Private

    private void initView(){
        LayoutInflater.from(getContext()).inflate(R.layout.layout_order_state_single_line_view_placeholder, this, true);
        bindViews();
        // Must follow bindViews: until then the line field is null and its background cannot be
        // fetched.
        applyPlaceholderColors();
    }

    private void bindViews(){
        line = findViewById(R.id.ph_line);
    }

    private void applyPlaceholderColors(){
        ViewAnimUtils.startGradientPulse(getContext(),
                ViewAnimUtils.getGradientBackground(line),
                R.color.placeholder_color);
    }

    //endregion

    //region Base

    @Override
    protected void fillContainer() {
    }

    //endregion
}
