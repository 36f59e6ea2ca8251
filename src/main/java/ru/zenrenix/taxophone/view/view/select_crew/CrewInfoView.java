/*
 * Shows one taxi crew's details (car mark, number, driver names and photo, car image, seats,
 * rating, favourite mark and arrival estimate) and reports when its images have loaded.
 * setAvailableCrew stores the crew and calls fillContainer, which runs a fixed sequence of update
 * methods that read settings from CrewRepository, AppSettings and OrderManager and check the
 * hosting activity's type. Image and name work goes through a CrewListAdapter2.CrewBinder that
 * initImageLoader builds on a caller's CompositeDisposable, so that binder must exist before
 * anything is bound. Two BehaviorSubjects complete when the driver photo and the crew image are
 * done; getCrewInfoLoadSubject merges them, and resetLoadSignals replaces them so a fresh wait can
 * begin.
 */
package ru.zenrenix.taxophone.view.view.select_crew;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.bumptech.glide.Glide;

import io.reactivex.Completable;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.subjects.BehaviorSubject;

import java.util.Locale;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.TaxophoneApplication;
import ru.zenrenix.taxophone.crews.cache.CrewRepository;
import ru.zenrenix.taxophone.order_flow.OrderManager;
import ru.zenrenix.taxophone.core.settings.AppSettings;
import ru.zenrenix.taxophone.provider.crews_provider.models.Crew;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.Order;
import ru.zenrenix.taxophone.utils.BitmapUtils;
import ru.zenrenix.taxophone.utils.NumberFormats;
import ru.zenrenix.taxophone.view.activities.BundlesHistoryActivity;
import ru.zenrenix.taxophone.view.activities.BundlesStatusActivity;
import ru.zenrenix.taxophone.view.activities.OrdersHistoryActivity;
import ru.zenrenix.taxophone.view.adapters.CrewListAdapter2;
import ru.zenrenix.taxophone.view.view.base.BaseViewContainerLayout;

public class CrewInfoView extends BaseViewContainerLayout {
    private ViewGroup root;
    private ProgressBar crewInfoWaitBar;
    private TextView crewMark;
    private TextView crewNumber;
    private TextView crewEstimate;
    private TextView sittingPositionValue;
    private ImageView sittingPositionIcon;
    private TextView rating;
    private ImageView ratingStar;
    private ImageView favoriteIcon;
    private ImageView driverPhoto;
    private ProgressBar driverPhotoProgress;
    private TextView driverName0;
    private TextView driverName1;
    private TextView driverName2;
    private ImageView crewInfoImage;
    private View clickableArea;
    private View crewInfoSpace;

    /**
     * The crew being shown. When it is null, most update methods do nothing and fillContainer only
     * clears the image memory cache.
     */
    private Crew crew;
    /**
     * Stays null until initImageLoader runs; image, name and rating binding is skipped while it is
     * null.
     */
    private CrewListAdapter2.CrewBinder crewBinder;


    /**
     * The container handed to the binder. Once cancelLoading disposes it, the next initImageLoader
     * call builds a new binder.
     */
    private CompositeDisposable loadDisposable;
    /**
     * Signals that the driver photo step is done by completing. A completed subject cannot signal
     * again, which is why resetLoadSignals exists.
     */
    private BehaviorSubject<Void> photoLoadEnd = BehaviorSubject.create();
    private BehaviorSubject<Void> crewInfoLoadEnd = BehaviorSubject.create();

    /**
     * When true, load steps complete the subjects and the binder receives them. When false, the
     * binder gets null instead, and the empty-URL and photo-URL branches complete nothing, while
     * the default-image branches still complete.
     */
    private boolean subscribeLoadEnd = true;

    public CrewInfoView(Context context) {
        super(context);
        bindViews();
    }

    public CrewInfoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        bindViews();
    }

    private void setSpaceVisible(boolean isVisible) {
        crewInfoSpace.setVisibility(isVisible ? VISIBLE : GONE);
    }

    /**
     * True only when route display and crew call are both off and the crew has no driver name. In
     * that case the driver names are hidden, the car image is hidden in car-image mode, and the
     * spacer is shown.
     */
    private boolean shouldHideCrewInfo() {
        boolean shouldHideRoute = CrewRepository.getInstance().isRouteEnabled();
        boolean shouldHideCrewCall = CrewRepository.getInstance().isCrewCallEnabled();
        boolean hasDriverName = crew != null && !TextUtils.isEmpty(crew.getDriverName());

        return (!shouldHideRoute && !shouldHideCrewCall && !hasDriverName);
    }

    private void bindViews() {
        LayoutInflater.from(getContext()).inflate(R.layout.layout_selected_crew_info_view, this, true);

        root = findViewById(R.id.root);
        crewMark = findViewById(R.id.crew_mark);
        crewNumber = findViewById(R.id.crew_number);
        crewEstimate = findViewById(R.id.crew_estimate);

        sittingPositionIcon = findViewById(R.id.sitting_position);
        sittingPositionValue = findViewById(R.id.sitting_position_value);

        ratingStar = findViewById(R.id.available_crew_rating_star);
        rating = findViewById(R.id.available_crew_rating);

        favoriteIcon = findViewById(R.id.crew_favorite);
        crewInfoImage = findViewById(R.id.crew_info_image);
        driverPhoto = findViewById(R.id.driver_photo);
        driverPhotoProgress = findViewById(R.id.driver_photo_load_wait_bar);

        driverName0 = findViewById(R.id.driver_name_0);
        driverName1 = findViewById(R.id.driver_name_1);
        driverName2 = findViewById(R.id.driver_name_2);

        crewInfoWaitBar = findViewById(R.id.crew_info_wait_bar);

        clickableArea = findViewById(R.id.clickable_area);
        crewInfoSpace = findViewById(R.id.crew_info_space);
    }

    /**
     * True when a crew is selected or, failing that, when the current order has a crew. It is
     * false only when there is no selected crew and no current order with a crew.
     */
    private boolean hasCrewOrOrder() {
        Crew selectedCrew = OrderManager.getInstance().getSelectedCrew();
        if (selectedCrew == null) {
            Order currentOrder = OrderManager.getInstance().getCurrentOrder();
            if (currentOrder == null) {
                return false;
            } else if (currentOrder.getCrew() == null) {
                return false;
            }
        }
        return true;
    }

    private void showCrewMark(String text) {
        crewMark.setText(text);
        crewMark.setVisibility(VISIBLE);
    }

    /**
     * Completes crewInfoLoadEnd on the paths that finish at once. In crew-call mode with an empty
     * photo URL, the binder loads the image and receives the subject; in compact mode the image
     * comes from cache and completes here instead. A real URL is shown directly and completes only
     * while signalling is on. The "No photo" marker, matched ignoring case, gets the default
     * car-type image. In car-image mode the image is either hidden or set to the default. A null
     * binder or a null crew returns without completing, so anyone waiting keeps waiting.
     */
    private void updateCrewImage() {
        if (crew != null) {
            boolean isCrewCallEnabled = CrewRepository.getInstance().isCrewCallEnabled();
            if (isCrewCallEnabled) {
                /* Режим 'Вызов экипажа' */
                crewInfoImage.setVisibility(View.VISIBLE);

                if (crew.getCrewPhotoUrl() == null || crew.getCrewPhotoUrl().isEmpty()) {
                    /* У экипажа нет фотографии */
                    crewInfoWaitBar.setVisibility(View.VISIBLE);
                    if (crewBinder != null) {
                        if (AppSettings.getInstance().isCompactMode()) {
                            crewBinder.loadCachedCrewImage(crew, crewInfoImage, crewInfoWaitBar);
                            if (subscribeLoadEnd) {
                                crewInfoLoadEnd.onComplete();
                            }
                        } else {
                            crewBinder.loadCrewImage(crew, crewInfoImage, crewInfoWaitBar, subscribeLoadEnd ? crewInfoLoadEnd : null);
                        }
                    }
                    // Returns before the shared completion: in this branch the signal is either
                    // completed above or left to the binder.
                    return;
                } else {
                    if (!crew.getCrewPhotoUrl().equalsIgnoreCase("No photo")) {
                        /* У экипажа есть фотография */
                        crewInfoWaitBar.setVisibility(View.GONE);

                        if (crewBinder != null) {
                            crewBinder.showCrewImage(crew.getCrewPhotoUrl(), crewInfoImage, crew);
                        } else {
                            return;
                        }

                        if (!subscribeLoadEnd) {
                            return;
                        }
                    } else {
                        /* Экипаж заявил, что у него фотографии нет */
                        crewInfoWaitBar.setVisibility(View.GONE);

                        if (crewBinder != null) {
                            crewBinder.showDefaultCrewImage(crewInfoImage, crew.getCarType());
                        } else {
                            return;
                        }

                        crewInfoImage.setVisibility(View.VISIBLE);
                    }
                }
            } else {
                /* Режим 'Изображение авто' */
                if (crewBinder != null) {
                    if (shouldHideCrewInfo()) {
                        crewInfoImage.setVisibility(GONE);
                        crewInfoImage.setImageDrawable(null);
                    } else {
                        crewBinder.showDefaultCrewImage(crewInfoImage, crew.getCarType());
                        crewInfoImage.setVisibility(View.VISIBLE);
                    }
                } else {
                    return;
                }
            }

            // Reached by the "No photo" branch, by car-image mode, and by a real photo URL while
            // signalling is on.
            crewInfoLoadEnd.onComplete();
        } else {
            crewInfoWaitBar.setVisibility(View.GONE);
            crewInfoImage.setImageDrawable(null);
        }
    }

    /**
     * Mirrors updateCrewImage for photoLoadEnd. With route display on, an empty photo URL goes to
     * the binder together with the subject (or null), and a non-empty URL is shown directly.
     * Otherwise the photo is hidden when the driver has no name, or shown as the tinted default
     * driver icon. A null crew completes nothing.
     */
    private void updateDriverPhoto() {
        if (crew != null) {
            boolean shouldShowRoute = CrewRepository.getInstance().isRouteEnabled();
            if (shouldShowRoute) {
                driverPhoto.setVisibility(VISIBLE);
                CrewListAdapter2.CrewBinder crewListBinder = crewBinder;

                String driverPhotoURL = crew.getDriverPhotoUrl();
                if (TextUtils.isEmpty(driverPhotoURL)) {
                    if (crewListBinder != null) {
                        crewListBinder.loadDriverPhoto(driverPhoto, crew, driverPhotoProgress, subscribeLoadEnd ? photoLoadEnd : null);
                    }
                    return;
                } else {
                    if (crewListBinder != null) {
                        crewListBinder.showDriverPhoto(driverPhoto, driverPhotoURL, driverPhotoProgress, crew);
                    } else {
                        return;
                    }

                    if (!subscribeLoadEnd) {
                        return;
                    }
                }
            } else if (TextUtils.isEmpty(crew.getDriverName())) {
                driverPhoto.setImageDrawable(null);
                driverPhoto.setVisibility(GONE);
            } else {
                driverPhoto.setImageDrawable(BitmapUtils.tintDrawable(Crew.getDefaultDriverIcon(), R.color.auth_view_user_profile_icon_color));
                driverPhoto.setVisibility(VISIBLE);
            }
            // Reached when route display is off, or when there is a photo URL and signalling is
            // on.
            photoLoadEnd.onComplete();
        }
    }

    /**
     * The estimate is hidden for empty text, while OrderManager reports an editable status, and
     * inside either history activity.
     */
    private boolean canShowEstimate(String estimateText) {
        if (TextUtils.isEmpty(estimateText)) {
            return false;
        } else if (OrderManager.getInstance().isEditableStatus()) {
            return false;
        } else if (getContext() instanceof BundlesHistoryActivity) {
            return false;
        } else if (getContext() instanceof OrdersHistoryActivity) {
            return false;
        }
        return true;
    }

    /**
     * Clicks are disabled inside the bundle status and both history activities, and whenever a
     * crew is shown while a current order exists. The orders history screen gets a plain white
     * background instead of the crew info background drawable.
     */
    private void updateClickableArea() {
        boolean canNotClick = (getContext() instanceof BundlesStatusActivity)
                || (getContext() instanceof BundlesHistoryActivity)
                || (getContext() instanceof OrdersHistoryActivity);
        canNotClick = canNotClick || ((crew != null) && (OrderManager.getInstance().getCurrentOrder() != null));
        clickableArea.setEnabled(!canNotClick);

        if (getContext() instanceof OrdersHistoryActivity) {
            root.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.white));
        } else {
            root.setBackgroundResource(R.drawable.crew_info_background);
        }
    }

    private void updateCrewMark() {
        if (crew != null) {
            // Null parts become empty strings. For example, mark null, model "Rio" and color
            // "white" give "Rio white", with outer spaces trimmed.
            String markModelColorNamePart = String.format("%1$s %2$s %3$s",
                    (crew.getCarMark() != null ? crew.getCarMark() : ""),
                    (crew.getCarModel() != null ? crew.getCarModel() : ""),
                    (crew.getCarColor() != null ? crew.getCarColor() : "")).trim();

            if (!TextUtils.isEmpty(markModelColorNamePart)) {
                // The mark is set again only when its text differs, and through post, so the
                // change runs after the work already queued for the view.
                String currentMarkModelColorName = crewMark.getText().toString();

                if (!currentMarkModelColorName.equals(markModelColorNamePart)) {
                    crewMark.post(() -> showCrewMark(markModelColorNamePart));
                }
            } else {
                crewMark.setText(null);
                crewMark.setVisibility(INVISIBLE);
            }
        }
    }

    private void updateCrewNumber() {
        if (crew != null) {
            // A null or empty car number clears the text.
            crewNumber.setText(!TextUtils.isEmpty(crew.getCarNumber()) ? crew.getCarNumber() : null);
        }
    }

    /**
     * Checks shouldHideCrewInfo before the null-crew test, so the names are still hidden with a
     * null crew whenever that rule holds.
     */
    private void updateDriverNames() {
        if (shouldHideCrewInfo()) {
            driverName0.setVisibility(GONE);
            driverName1.setVisibility(GONE);
            driverName2.setVisibility(GONE);

            return;
        }

        if (crew != null) {
            CrewListAdapter2.CrewBinder crewListBinder = crewBinder;
            if (crewListBinder != null) {
                crewListBinder.bindDriverNames(crew, driverName0, driverName1, driverName2);
            }
        }
    }

    private void updateFavorite() {
        if (crew != null) {
            favoriteIcon.setImageDrawable(BitmapUtils.getTintedDrawable(R.drawable.icon_favorite, R.color.accent));
            favoriteIcon.setVisibility(CrewRepository.getInstance().isCrewListEnabled() && crew.isFavorite() ? VISIBLE : GONE);
        }
    }

    /**
     * Outside compact mode, the binder sets the star and the rating, and if the seat icon is not
     * visible the star's left margin is zeroed so it sits flush. In compact mode or with no crew,
     * rating, seats and favourite are hidden, and the estimate's left margin is zeroed instead.
     */
    private void updateRating() {
        if (crew != null && !AppSettings.getInstance().isCompactMode()) {
            CrewListAdapter2.CrewBinder crewListBinder = this.crewBinder;
            if (crewListBinder != null) {
                crewListBinder.bindRatingStar(crew, ratingStar);
                crewListBinder.bindRating(crew, rating);

                // Relies on fillContainer calling updateSittingPosition before updateRating, so
                // the icon's visibility is already current here.
                if (sittingPositionIcon.getVisibility() != VISIBLE) {
                    MarginLayoutParams marginLayoutParams = (MarginLayoutParams) ratingStar.getLayoutParams();
                    marginLayoutParams.leftMargin = 0;
                    ratingStar.setLayoutParams(marginLayoutParams);
                }
            }

            updateSittingPosition();
            updateFavorite();
        } else {
            ratingStar.setVisibility(GONE);
            rating.setVisibility(GONE);
            sittingPositionValue.setVisibility(GONE);

            sittingPositionIcon.setVisibility(GONE);
            favoriteIcon.setVisibility(GONE);

            MarginLayoutParams marginLayoutParams = (MarginLayoutParams) crewEstimate.getLayoutParams();
            marginLayoutParams.leftMargin = 0;
            crewEstimate.setLayoutParams(marginLayoutParams);
            crewEstimate.requestLayout();
        }
    }

    /**
     * Shows the seat count only when it is positive; for example, 4 seats give the text "x 4".
     * Locale.US keeps the digit form independent of the device locale.
     */
    private void updateSittingPosition() {
        if (crew != null && crew.getSeatsCount() > 0) {
            sittingPositionIcon.setImageDrawable(BitmapUtils.getDrawable(R.drawable.ic_sitting_pos));
            sittingPositionValue.setText(String.format(Locale.US, "x %1$d", crew.getSeatsCount()));

            sittingPositionIcon.setVisibility(VISIBLE);
            sittingPositionValue.setVisibility(VISIBLE);
        } else {
            sittingPositionIcon.setVisibility(GONE);
            sittingPositionValue.setText(null);
            sittingPositionValue.setVisibility(GONE);
        }
    }

    /**
     * Turns the arrival time into text and, if that text may be shown, parses it back to a number
     * and formats it as an estimate. When there is neither a selected crew nor an order crew, the
     * crew number text is appended: estimate E and number text N give "E N". A null binder gives
     * an empty number part.
     */
    private void updateEstimate() {
        if (crew != null) {
            String estimateText = NumberFormats.toText(crew.getArrivalTime());
            if (canShowEstimate(estimateText)) {
                estimateText = NumberFormats.formatEstimate(NumberFormats.parseNumber(estimateText));
                String crewNumberText = crewBinder != null ? crewBinder.getCrewNumberText(crew) : "";

                if (!hasCrewOrOrder()) {
                    estimateText = String.format("%1$s %2$s", estimateText, crewNumberText);
                }

                crewEstimate.setText(estimateText);
                crewEstimate.setVisibility(VISIBLE);
            } else {
                crewEstimate.setText(null);
                crewEstimate.setVisibility(INVISIBLE);
            }
        }
    }

    /**
     * Order matters: updateSittingPosition runs before updateRating, which reads the seat icon's
     * visibility, and the spacer shows exactly when shouldHideCrewInfo holds. With no crew, only
     * Glide's memory cache is cleared, and the views keep their previous content.
     */
    @Override
    public void fillContainer() {
        if (crew != null) {
            updateCrewMark();
            updateCrewNumber();
            updateDriverNames();
            updateDriverPhoto();
            updateCrewImage();
            updateClickableArea();
            updateSittingPosition();
            updateRating();
            updateEstimate();

            setSpaceVisible(shouldHideCrewInfo());
        } else {
            Glide.get(TaxophoneApplication.instance()).clearMemory();
        }
    }

    /**
     * Maps an order state to its status text; unknown states and a null state give null. For
     * crew_assigned with an order, arrivalTimeFmt gets two arguments: an elapsed-time label, or an
     * empty string when the order is arriving now, followed by the arrival text. With "%s %s", an
     * order arriving now therefore gets a leading space before the arrival text. Without an order,
     * crew_assigned uses the arrived-at-address text.
     */
    public String getOrderStateText(String orderState, Order order, String arrivalTimeFmt) {
        String statusText = null;
        if (orderState != null) {
            switch (orderState) {
                case "new":
                    statusText = getResources().getString(R.string.order_accepted_mess);
                    break;
                case "crew_assigned":
                    if (order != null) {
                        statusText = String.format(arrivalTimeFmt,
                                order.isArrivingNow() ? "" : getContext().getString(R.string.available_crews_status_elapsed_time),
                                order.getArrivalText());
                    } else {
                        statusText = getContext().getString(R.string.available_crews_status_crew_arrived_to_departure_address);
                    }
                    break;

                case "waiting_confirm":
                case "driver_refused":
                    statusText = getContext().getString(R.string.available_crews_status_checking_availability);
                    break;

                case "in_queue":
                    statusText = getContext().getString(R.string.on_order_status_queue);
                    break;
                case "crew_at_place":
                    statusText = getContext().getString(R.string.available_crews_status_crew_arrived_to_departure_address);
                    break;
                case "moving_to_source_address":
                    statusText = getContext().getString(R.string.on_order_status_moving_to_source_address);
                    break;
                case "client_inside":
                    statusText = getContext().getString(R.string.available_crews_status_on_the_way);
                    break;
                default:
                    break;
            }
        }

        return statusText;
    }

    public Crew getAvailableCrew() {
        return crew;
    }

    /* Completes once both the driver photo and the crew image have finished loading */
    public Completable getCrewInfoLoadSubject() {
        // Reads the subjects that are current at call time, so a caller must fetch this again
        // after resetLoadSignals.
        return Completable.mergeArray(photoLoadEnd.ignoreElements(), crewInfoLoadEnd.ignoreElements());
    }

    /**
     * The first call builds the binder. Later containers are ignored unless the current one has
     * been disposed, in which case the binder is rebuilt on the new container.
     */
    public void initImageLoader(CompositeDisposable compositeDisposable){
        if(crewBinder == null || (loadDisposable != null && loadDisposable.isDisposed())) {
            loadDisposable = compositeDisposable;
            crewBinder = new CrewListAdapter2.CrewBinder(loadDisposable, getContext());
        }
    }

    /**
     * Counts only GONE as hidden; an INVISIBLE view still takes space and counts as shown.
     */
    public boolean isAllHidden() {
        return (driverName0.getVisibility() == GONE) &&
                (driverName1.getVisibility() == GONE) &&
                (driverName2.getVisibility() == GONE) &&
                (driverPhoto.getVisibility() == GONE) &&
                (crewInfoImage.getVisibility() == GONE);
    }

    /**
     * Disposes the container shared with the binder. A disposed CompositeDisposable stays
     * disposed, which lets initImageLoader rebuild the binder on a new container.
     */
    public void cancelLoading() {
        if (loadDisposable != null && !loadDisposable.isDisposed()) {
            loadDisposable.dispose();
        }
    }

    /**
     * Completed BehaviorSubjects cannot signal again, so fresh ones are needed before waiting for
     * a new load.
     */
    public void resetLoadSignals() {
        photoLoadEnd = BehaviorSubject.create();
        crewInfoLoadEnd = BehaviorSubject.create();
    }

    /**
     * Refills all views immediately; passing null only clears Glide's memory cache.
     */
    public void setAvailableCrew(Crew availableCrew) {
        this.crew = availableCrew;
        fillContainer();
    }

    public void setSubscribeLoadEnd(boolean subscribeLoadEnd) {
        this.subscribeLoadEnd = subscribeLoadEnd;
    }
}
