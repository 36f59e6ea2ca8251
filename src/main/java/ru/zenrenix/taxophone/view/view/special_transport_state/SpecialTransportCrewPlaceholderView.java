/*
 * Shows a loading placeholder for crew info. It inflates a placeholder layout and starts a
 * gradient pulse in the placeholder colour on the backgrounds of the status and indicator views.
 */
package ru.zenrenix.taxophone.view.view.special_transport_state;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.TextView;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.utils.animation_utils.ViewAnimUtils;
import ru.zenrenix.taxophone.view.view.base.BaseViewContainerLayout;

public class SpecialTransportCrewPlaceholderView extends BaseViewContainerLayout {

    private TextView statusView;
    private TextView indicatorView;

    public SpecialTransportCrewPlaceholderView(Context context) {
        super(context);
        initLayout();
    }

    private void initLayout() {
        LayoutInflater.from(getContext())
                .inflate(R.layout.layout_special_transport_crew_info_placeholder_view,
                        this, true);

        findViews();
        // The pulse starts right after the views are found, because it works on their gradient
        // backgrounds.
        setPlaceholderColors();
    }

    private void findViews() {
        statusView = findViewById(R.id.status);
        indicatorView = findViewById(R.id.indicator);
    }

    private void setPlaceholderColors() {
        ViewAnimUtils.startGradientPulse(getContext(), ViewAnimUtils.getGradientBackground(statusView),
                R.color.placeholder_color);
        ViewAnimUtils.startGradientPulse(getContext(), ViewAnimUtils.getGradientBackground(indicatorView),
                R.color.placeholder_color);
    }

    @Override
    protected void fillContainer() {

    }
}
