/*
 * Builds a fixed placeholder of three tab views. The constructor inflates the layout, finds the
 * three tabs, and starts a gradient pulse in the placeholder color on each tab's background.
 * Nothing is filled in afterwards.
 */
package ru.zenrenix.taxophone.view.view.select_crew;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.TextView;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.utils.animation_utils.ViewAnimUtils;
import ru.zenrenix.taxophone.view.view.base.BaseViewContainerLayout;

public class TabViewPlaceholder extends BaseViewContainerLayout {
    private TextView firstTab;
    private TextView secondTab;
    private TextView thirdTab;

    //region Constructor

    public TabViewPlaceholder(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        initView();
    }

    //endregion

    //region Private

    private void initView(){
        LayoutInflater.from(getContext()).inflate(R.layout.layout_tab_view_placeholder, this, true);
        bindViews();
        // Must follow bindViews: until then all three tab fields are null and their backgrounds
        // cannot be fetched.
        applyPlaceholderColors();
    }

    private void bindViews(){
        firstTab = findViewById(R.id.tab00);
        secondTab = findViewById(R.id.tab01);
        thirdTab = findViewById(R.id.tab02);
    }

    private void applyPlaceholderColors(){
        // Each tab gets its own pulse call with the same color resource, so adding a tab means
        // adding both a lookup and a call here.
        ViewAnimUtils.startGradientPulse(getContext(),
                ViewAnimUtils.getGradientBackground(firstTab),
                R.color.placeholder_color);

        ViewAnimUtils.startGradientPulse(getContext(),
                ViewAnimUtils.getGradientBackground(secondTab),
                R.color.placeholder_color);

        ViewAnimUtils.startGradientPulse(getContext(),
                ViewAnimUtils.getGradientBackground(thirdTab),
                R.color.placeholder_color);
    }

    //endregion

    //region Base

    @Override
    protected void fillContainer() {
    }

    //endregion
}
