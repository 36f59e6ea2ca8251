/*
 * Inflates a fixed placeholder layout for the selected-crew order state once, in the constructor.
 * It does nothing on fill, because it binds no views and holds no data.
 */
package ru.zenrenix.taxophone.view.view.select_crew;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.view.view.base.BaseViewContainerLayout;

public class CrewSelectedViewPlaceholder extends BaseViewContainerLayout {
    public CrewSelectedViewPlaceholder(Context context, AttributeSet attrs) {
        super(context, attrs);
        inflateLayout();
    }

    @Override
    protected void fillContainer() {
    }

    private void inflateLayout() {
        LayoutInflater.from(getContext()).inflate(R.layout.layout_order_state_crew_selected_view_placeholder, this, true);
    }
}
