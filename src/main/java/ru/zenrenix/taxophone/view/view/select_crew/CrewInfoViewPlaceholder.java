/*
 * Shows a pulsing skeleton of the crew info layout while the real details load. Which parts pulse
 * is decided once, in the constructor. The mark, number and estimate always pulse. The driver
 * photo, car image and driver names pulse only when shouldHidePlaceholders is false, and are set
 * to GONE otherwise. fillContainer is empty, so later changes to the repository settings do not
 * reshape an existing placeholder.
 */
package ru.zenrenix.taxophone.view.view.select_crew;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.TextView;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.crews.cache.CrewRepository;
import ru.zenrenix.taxophone.utils.animation_utils.ViewAnimUtils;
import ru.zenrenix.taxophone.view.view.base.BaseViewContainerLayout;

public class CrewInfoViewPlaceholder extends BaseViewContainerLayout {
    private TextView crewMark;
    private TextView crewNumber;
    private TextView crewEstimate;
    private ImageView crewInfoImage;
    private ImageView driverPhoto;
    private TextView driverName0;
    private TextView driverName1;
    private TextView driverName2;

    public CrewInfoViewPlaceholder(Context context, AttributeSet attrs) {
        super(context, attrs);
        inflateLayout();
    }

    /**
     * True only when route display and crew call are both off and the repository reports no named
     * crew. This is close to CrewInfoView's hiding rule, but it asks the repository instead of a
     * single crew.
     */
    private boolean shouldHidePlaceholders() {
        boolean shouldHideRoute = CrewRepository.getInstance().isRouteEnabled();
        boolean shouldHideCrewCall = CrewRepository.getInstance().isCrewCallEnabled();
        boolean hasNamedCrew = CrewRepository.getInstance().hasNamedCrew();

        return (!shouldHideRoute && !shouldHideCrewCall && !hasNamedCrew);
    }

    @Override
    protected void fillContainer() {
    }

    /**
     * The layout must be inflated before its views can be bound, and the views must be bound
     * before their colours are applied.
     */
    private void inflateLayout() {
        LayoutInflater.from(getContext()).inflate(R.layout.layout_selected_crew_info_view_placeholder, this, true);

        bindViews();
        applyPlaceholderColors();
    }

    private void bindViews() {
        crewMark = findViewById(R.id.crew_mark);
        crewNumber = findViewById(R.id.crew_number);
        crewEstimate = findViewById(R.id.crew_estimate);
        crewInfoImage = findViewById(R.id.crew_info_image);
        driverPhoto = findViewById(R.id.driver_photo);
        driverName0 = findViewById(R.id.driver_name_0);
        driverName1 = findViewById(R.id.driver_name_1);
        driverName2 = findViewById(R.id.driver_name_2);
    }

    /**
     * The photo and car image pulse through their drawables and the text views through their
     * backgrounds, each passed to ViewAnimUtils.startGradientPulse with the same placeholder
     * colour.
     */
    private void applyPlaceholderColors() {
        if (!shouldHidePlaceholders()) {
            ViewAnimUtils.startGradientPulse(getContext(), ViewAnimUtils.getGradientDrawable(driverPhoto), R.color.placeholder_color);
            ViewAnimUtils.startGradientPulse(getContext(), ViewAnimUtils.getGradientDrawable(crewInfoImage), R.color.placeholder_color);
        } else {
            driverPhoto.setVisibility(GONE);
            crewInfoImage.setVisibility(GONE);
        }

        ViewAnimUtils.startGradientPulse(getContext(), ViewAnimUtils.getGradientBackground(crewMark), R.color.placeholder_color);
        ViewAnimUtils.startGradientPulse(getContext(), ViewAnimUtils.getGradientBackground(crewNumber), R.color.placeholder_color);
        ViewAnimUtils.startGradientPulse(getContext(), ViewAnimUtils.getGradientBackground(crewEstimate), R.color.placeholder_color);

        if (!shouldHidePlaceholders()) {
            ViewAnimUtils.startGradientPulse(getContext(), ViewAnimUtils.getGradientBackground(driverName0), R.color.placeholder_color);
            ViewAnimUtils.startGradientPulse(getContext(), ViewAnimUtils.getGradientBackground(driverName1), R.color.placeholder_color);
            ViewAnimUtils.startGradientPulse(getContext(), ViewAnimUtils.getGradientBackground(driverName2), R.color.placeholder_color);
        } else {
            driverName0.setVisibility(GONE);
            driverName1.setVisibility(GONE);
            driverName2.setVisibility(GONE);
        }
    }
}
