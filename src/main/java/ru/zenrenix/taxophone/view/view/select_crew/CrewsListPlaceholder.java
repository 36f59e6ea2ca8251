/*
 * Inflates the crew list placeholder layout into itself once, in the constructor. It binds no
 * views, and its fillContainer does nothing.
 */
package ru.zenrenix.taxophone.view.view.select_crew;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.view.view.base.BaseViewContainerLayout;

public class CrewsListPlaceholder extends BaseViewContainerLayout {
    public CrewsListPlaceholder(Context context, AttributeSet attrs) {
        super(context, attrs);
        inflateLayout();
    }

    @Override
    protected void fillContainer() {
    }

    private void inflateLayout() {
        LayoutInflater.from(getContext()).inflate(R.layout.layout_crew_list_placeholder, this, true);
    }
}
