/*
 * Renders one address row of an order form: the departure, an arrival or intermediate stop, or a
 * suggested address. The row is an inflated constraint layout, with its child views bound once in
 * initViews. Callers set the row kind, the arrival index, the suggested item and the display type.
 * The overridden fillContainer then runs, while the view is attached, a fixed chain of update
 * methods. These read the draft order and flags from the OrderManager, CrewTypeManager and
 * AppSettings singletons, and change texts, icons, visibilities, margins and widths on the shared
 * child views. Some steps read what an earlier step just set, so the order of that chain matters.
 * The host attaches click listeners for the address, entrance, add and delete areas.
 */
package ru.zenrenix.taxophone.view.view.main_menu;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.Keep;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.core.content.ContextCompat;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.core.crewtypes.CrewTypeManager;
import ru.zenrenix.taxophone.order_flow.OrderManager;
import ru.zenrenix.taxophone.address.AddressBeforeCreating;
import ru.zenrenix.taxophone.core.settings.AppSettings;
import ru.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import ru.zenrenix.taxophone.utils.BitmapUtils;
import ru.zenrenix.taxophone.view.view.base.BaseViewContainerLayout;
import ru.zenrenix.taxophone.view.view.mapmodel.AddressItem;
import ru.zenrenix.taxophone.view.view.mapmodel.AddressType;

/**
 * Both constructors inflate and bind the child views before anything else runs, and every update
 * method relies on those references. The setters for type, index, suggestion and display type only
 * store values and do not redraw anything. Their effect appears on the next fillContainer pass, or
 * on the next attach for the display type.
 */
public class AddressView extends BaseViewContainerLayout {
    /**
     * Position of this row in the draft order's address list, used by ARRIVAL and STOP rows. It is
     * passed to getAddress, compared with getAddressCount() - 1 for the width rule, and checked
     * against 0 together with getFirstArrival() to hide the delete icon. It defaults to 0.
     */
    private int arrivalIndex = 0;

    /**
     * Selects which branch each update step takes. While it is null, the title, icon, visibility,
     * entrance and width steps return at once and leave the previous content in place.
     */
    private AddressType displayingType;

    /**
     * Read only for SUGGESTED rows. When it is null, the suggested icon and titles are left
     * unchanged.
     */
    private AddressItem suggestedAddress;

    private ConstraintLayout contentLayout;
    private TextView titleView;
    private TextView titleHolderView;
    private TextView subtitleView;
    private TextView entranceNumberView;
    private ImageView iconView;
    private View departureDivider;
    private View entranceSeparator;
    private View clickableArea;
    private View entranceClickableArea;
    private TextView entranceLabel;
    private TextView stopsLabel;
    private ImageView deleteIcon;
    private ProgressBar progressBar;
    private TextView addButton;


    /**
     * Read only in updateStartMargin, which runs on attach. A later setDisplayType call has no
     * visible effect until the view is attached again.
     */
    private DisplayType displayType = DisplayType.USUAL;

    /**
     * Sets the width of the entrance number text and, in one case, re-pins the title views.
     * DEPARTURE uses the fixed entrance width when the address is editable, and half the row width
     * otherwise. SUGGESTED always uses half width.
     */
    private void updateWidthByType() {
        if (displayingType == null) return;

        switch (displayingType) {
            case DEPARTURE:
                if (isAddressEditable()) {
                    applyEntranceWidth();
                } else {
                    setHalfWidth();
                }
                break;
            case ARRIVAL:
                // With referrals off, an arrival row gets half width and has its titles stretched
                // to the group's end edge. The return skips the last-row check below.
                if (!OrderManager.getInstance().isReferralEnabled()) {
                    setHalfWidth();
                    constrainTitlesToGroup();
                    return;
                }
                final ru.zenrenix.taxophone.provider.order_provider.models.order_models.OrderModel order = OrderManager.getInstance().getDraft();
                // Only the last arrival address gets the entrance width
                if (arrivalIndex == order.getAddressCount() - 1) {
                    // With getAddressCount() of 3, only the row with arrivalIndex 2 gets here. It
                    // takes the fixed width when the draft holds an address at that index, and
                    // otherwise falls back to half width and stretched titles. Rows 0 and 1 keep
                    // whatever width they already had.
                    AddressBeforeCreating addressBeforeCreating = order.getAddress(arrivalIndex);
                    if (addressBeforeCreating != null) {
                        applyEntranceWidth();
                    } else {
                        setHalfWidth();
                        constrainTitlesToGroup();
                    }
                }
                break;
            case SUGGESTED:
                setHalfWidth();
                break;
        }
    }

    /**
     * getDimension returns pixels as a float, and the cast drops the fraction, so 72.6px becomes
     * 72.
     */
    private void applyEntranceWidth() {
        entranceNumberView.setWidth((int) getResources().getDimension(R.dimen.suggested_addresses_view_entrance_width));
    }

    /**
     * Drives the add and delete controls for the row kinds. Departure and suggested rows never
     * show the add button. Arrival and stop rows show it only when referrals are enabled.
     */
    private void updateVisibilityByType() {
        if (displayingType == null) return;

        switch (displayingType) {
            case DEPARTURE: {
                addButton.setVisibility(GONE);
                break;
            }
            // This block is empty and has no break, so STOP falls through into the ARRIVAL
            // handling and shares its add and delete logic.
            case STOP: {
            }
            case ARRIVAL: {
                if (!OrderManager.getInstance().isReferralEnabled()) {
                    // Clearing the text as well as hiding the button keeps a stale address count
                    // from showing if the button is made visible later. The return also skips the
                    // delete-icon updates, so the icon keeps its previous state.
                    addButton.setText(null);
                    addButton.setVisibility(GONE);
                    return;
                }

                // updateDeleteMargin must run after updateAddButton, because it picks its margin
                // from the add button's visibility that updateAddButton has just set.
                updateAddButton();
                updateDeleteButton();
                updateDeleteMargin();
                break;
            }
            case SUGGESTED: {
                addButton.setVisibility(GONE);
                break;
            }
        }


    }

    /**
     * Sets the icon, the entrance hint, the stops text and the divider visibility per row kind. It
     * always starts from the small icon size, and only the SUGGESTED branch can enlarge it again.
     */
    private void updateIconsAndLabels() {
        if (displayingType == null) return;
        setImageSize(ImageSize.SMALL);
        switch (displayingType) {
            case DEPARTURE: {
                // The entrance hint appears only for an editable departure that has no entrance
                // parts yet. Otherwise the label text is cleared.
                if (isDepartureEntranceEmpty() && isAddressEditable()) {
                    String hint = getEntranceHint();
                    entranceLabel.setText(hint);
                } else {
                    entranceLabel.setText(null);
                }
                iconView.setImageDrawable(BitmapUtils.getDrawable(R.drawable.ic_departure));
                CrewType selectedCrewType = CrewTypeManager.getInstance().getSelectedCrewType();
                // A null selected crew type counts as neither delivery nor cargo. With no crew
                // type selected, the driver-comment area therefore depends only on extended mode
                // and the AppSettings flag.
                boolean isSelectedCrewTypeForDelivery =
                        ((selectedCrewType != null) && selectedCrewType.isDelivery());

                boolean isCargoCrewType =
                        ((selectedCrewType != null) && selectedCrewType.isCargo());
                boolean isShowCommentsToDriver =
                        (OrderManager.getInstance().isExtendedModeEnabled() && (!AppSettings.getInstance().isDriverCommentDisabled() && !isSelectedCrewTypeForDelivery && !isCargoCrewType));
                if (isShowCommentsToDriver) {
                    if (isAddressEditable()) {
                        departureDivider.setVisibility(VISIBLE);
                        entranceSeparator.setVisibility(VISIBLE);
                    } else {
                        // Non-editable departure with comments enabled: the separator is removed
                        // from the layout, and the subtitle bottom and title top margins are set
                        // to small_margin. departureDivider keeps whatever visibility it already
                        // had.
                        entranceSeparator.setVisibility(GONE);
                        ViewGroup.MarginLayoutParams layoutParams =
                                (ViewGroup.MarginLayoutParams) subtitleView.getLayoutParams();
                        layoutParams.bottomMargin =
                                (int) getResources().getDimension(R.dimen.small_margin);
                        subtitleView.setLayoutParams(layoutParams);
                        layoutParams = (ViewGroup.MarginLayoutParams) titleView.getLayoutParams();
                        layoutParams.topMargin = (int) getResources().getDimension(R.dimen.small_margin);
                        titleView.setLayoutParams(layoutParams);
                    }
                } else {
                    // INVISIBLE rather than GONE keeps the divider and separator in the layout, so
                    // the neighbouring views constrained to them keep their positions.
                    departureDivider.setVisibility(INVISIBLE);
                    entranceSeparator.setVisibility(INVISIBLE);
                }
                break;
            }
            // Only the ARRIVAL branch sets the stops label text. Whether that label is visible is
            // decided separately in updateStopsLabel.
            case ARRIVAL: {
                entranceLabel.setText(null);
                stopsLabel.setText(R.string.address_editable_stops);
                iconView.setImageDrawable(BitmapUtils.getDrawable(R.drawable.ic_arrival));
                departureDivider.setVisibility(GONE);
                entranceSeparator.setVisibility(GONE);
                break;
            }
            // STOP changes neither departureDivider nor the stops label text, so both keep the
            // values from the row's earlier binding.
            case STOP: {
                entranceLabel.setText(null);
                iconView.setImageDrawable(BitmapUtils.getDrawable(R.drawable.ic_stop));
                entranceSeparator.setVisibility(GONE);
                break;
            }
            case SUGGESTED: {
                entranceLabel.setText(null);
                updateSuggestedIcon();
                departureDivider.setVisibility(GONE);
                entranceSeparator.setVisibility(GONE);
                break;
            }
        }
    }

    /**
     * Picks the suggestion icon in priority order: saved (favorites star in accent colour), then
     * the address kind (house, street or point), then history for items with no kind. Every path
     * switches the icon to the large size with FIT_CENTER scaling. A kind other than the three
     * listed keeps the previous drawable at the large size.
     */
    private void updateSuggestedIcon() {
        if (suggestedAddress == null) return;

        iconView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        if (suggestedAddress.isSaved()) {
            setImageSize(ImageSize.LARGE);
            iconView.setImageDrawable(BitmapUtils.getTintedDrawable(R.drawable.icon_favorites, R.color.accent));
        } else if (suggestedAddress.getType() != null) {
            setImageSize(ImageSize.LARGE);
            if (suggestedAddress.getType().equals(AddressItem.AddressKind.HOUSE)) {
                iconView.setImageDrawable(
                        BitmapUtils.getTintedDrawable(
                                R.drawable.icon_house,
                                R.color.auth_view_toolbar_action_color
                        )
                );
            } else if (suggestedAddress.getType().equals(AddressItem.AddressKind.STREET)) {
                iconView.setImageDrawable(
                        BitmapUtils.getTintedDrawable(
                                R.drawable.icon_street,
                                R.color.auth_view_toolbar_action_color
                        )
                );
            } else if (suggestedAddress.getType().equals(AddressItem.AddressKind.POINT)) {
                iconView.setImageDrawable(
                        BitmapUtils.getTintedDrawable(
                                R.drawable.icon_point,
                                R.color.auth_view_toolbar_action_color
                        )
                );
            }
        } else {
            setImageSize(ImageSize.LARGE);
            iconView.setImageDrawable(
                    BitmapUtils.getTintedDrawable(
                            R.drawable.ic_history,
                            R.color.auth_view_toolbar_action_color
                    )
            );
        }
    }

    /**
     * Fills one of two layouts. Either titleHolderView alone shows a single line, such as a
     * placeholder or a bare title, or titleView and subtitleView show a title with its subtitle.
     * Each branch shows one layout and hides the other. DEPARTURE reads
     * OrderManager.getDeparture(), ARRIVAL and STOP read the draft's address at arrivalIndex, and
     * SUGGESTED reads suggestedAddress.
     */
    private void updateTitles() {
        if (displayingType == null) return;

        AddressBeforeCreating addressBeforeCreating;
        String addressTitle;
        switch (displayingType) {
            case DEPARTURE: {
                addressBeforeCreating = OrderManager.getInstance().getDeparture();
                // A missing departure or an empty title shows the "departure" or "delivery"
                // placeholder in the secondary text colour. The return skips the detailed layouts
                // below.
                if (addressBeforeCreating == null || TextUtils.isEmpty(addressBeforeCreating.getTitle())) {
                    titleHolderView.setText(getDepartureString());
                    titleHolderView.setVisibility(VISIBLE);
                    titleHolderView.setTextColor(
                            ContextCompat.getColor(
                                    getContext(),
                                    R.color.secondary_text_color
                            )
                    );
                    // post queues the relayout on the UI thread's message queue, so requestLayout
                    // runs after the current fillContainer pass has finished changing the views.
                    titleHolderView.post(this::relayoutDepartureFallback);
                    titleView.setText(null);
                    subtitleView.setText(null);
                    titleView.setVisibility(INVISIBLE);
                    subtitleView.setVisibility(INVISIBLE);
                    subtitleView.setSingleLine(true);
                    return;
                }
                // For addresses with details, a non-empty building name takes precedence over the
                // plain title. The subtitle is the district-formatted title. For example, building
                // "North Tower" with an empty formatted title ends up alone in the holder line.
                if (addressBeforeCreating.hasDetails()) {
                    if (!TextUtils.isEmpty(addressBeforeCreating.getBuildingName())) {
                        addressTitle = addressBeforeCreating.getBuildingName();
                    } else {
                        addressTitle = addressBeforeCreating.getTitle();
                    }
                    String combinedFullAddress = addressBeforeCreating.formatTitleWithDistrict();
                    if (TextUtils.isEmpty(combinedFullAddress)) {
                        titleView.setText(null);
                        subtitleView.setText(null);
                        titleView.setVisibility(INVISIBLE);
                        subtitleView.setVisibility(INVISIBLE);
                        titleHolderView.setText(addressTitle);
                        titleHolderView.setVisibility(VISIBLE);
                        titleHolderView.setTextColor(
                                ContextCompat.getColor(
                                        getContext(),
                                        R.color.primary_text_color
                                )
                        );
                        // The early return skips the shared setSingleLine call below, so it is
                        // repeated here to keep the subtitle single-line on this path too.
                        subtitleView.setSingleLine(true);
                        return;
                    }
                    titleHolderView.setText(null);
                    titleHolderView.setVisibility(INVISIBLE);
                    titleView.setText(addressTitle);
                    titleView.setVisibility(VISIBLE);
                    subtitleView.setText(combinedFullAddress);
                    subtitleView.setVisibility(VISIBLE);
                } else {
                    // For addresses without details, the text comes from an AddressItem wrapper.
                    // An address known only by coordinates has its title replaced with the fixed
                    // "only coordinates" string before display.
                    AddressItem addressItem = new AddressItem(addressBeforeCreating);
                    if (addressBeforeCreating.isOnlyCoordinates()) {
                        addressItem.setTitle(getResources().getString(R.string.address_view_only_coordinates));
                    }
                    if (!TextUtils.isEmpty(addressItem.getSubtitle())) {
                        // Here the holder is GONE rather than INVISIBLE, which takes it out of
                        // layout measurement entirely while the two-line layout is showing.
                        titleHolderView.setVisibility(GONE);
                        titleHolderView.setText(null);
                        titleView.setText(addressItem.getTitle());
                        subtitleView.setText(addressItem.getSubtitle());
                        titleView.setVisibility(VISIBLE);
                        subtitleView.setVisibility(VISIBLE);
                        titleView.setTextColor(
                                ContextCompat.getColor(
                                        getContext(),
                                        R.color.primary_text_color
                                )
                        );
                    } else {
                        titleView.setText(null);
                        subtitleView.setText(null);
                        titleView.setVisibility(INVISIBLE);
                        subtitleView.setVisibility(INVISIBLE);
                        titleHolderView.setVisibility(VISIBLE);
                        titleHolderView.setText(addressItem.getTitle());

                        titleHolderView.setTextColor(
                                ContextCompat.getColor(
                                        getContext(),
                                        R.color.primary_text_color
                                )
                        );
                        // A title without a subtitle goes into the holder line, and a relayout is
                        // queued for after this pass, just as for the placeholder.
                        titleHolderView.post(() -> {
                            relayoutDepartureTitle();
                        });
                    }
                }
                subtitleView.setSingleLine(true);
                break;
            }
            case STOP:
            case ARRIVAL: {
                // STOP and ARRIVAL share this branch and differ only in which draft index the
                // caller assigned through setArrivalIndex.
                addressBeforeCreating = OrderManager.getInstance().getDraft().getAddress(arrivalIndex);
                if (addressBeforeCreating == null || TextUtils.isEmpty(addressBeforeCreating.getTitle())) {
                    // The empty-arrival placeholder always uses the arrival label. Unlike the
                    // departure placeholder, it does not switch for delivery crew types.
                    titleHolderView.setText(getContext().getString(R.string.arrival_address_lable));
                    titleHolderView.setVisibility(VISIBLE);
                    titleHolderView.setTextColor(
                            ContextCompat.getColor(
                                    getContext(),
                                    R.color.secondary_text_color
                            )
                    );
                    titleHolderView.post(() -> {
                        relayoutArrivalFallback();
                    });
                    titleView.setVisibility(INVISIBLE);
                    subtitleView.setVisibility(INVISIBLE);
                    subtitleView.setSingleLine(true);
                    return;
                }
                if (addressBeforeCreating.hasDetails()) {
                    if (!TextUtils.isEmpty(addressBeforeCreating.getBuildingName())) {
                        addressTitle = addressBeforeCreating.getBuildingName();
                    } else {
                        addressTitle = addressBeforeCreating.getTitle();
                    }
                    String combinedFullAddress = addressBeforeCreating.formatTitleWithDistrict();
                    if (TextUtils.isEmpty(combinedFullAddress)) {
                        titleView.setText(null);
                        subtitleView.setText(null);
                        titleView.setVisibility(INVISIBLE);
                        subtitleView.setVisibility(INVISIBLE);
                        titleHolderView.setText(addressTitle);
                        titleHolderView.setVisibility(VISIBLE);
                        titleHolderView.setTextColor(
                                ContextCompat.getColor(
                                        getContext(),
                                        R.color.primary_text_color
                                )
                        );
                        subtitleView.setSingleLine(true);
                        return;
                    }
                    titleHolderView.setText(null);
                    titleHolderView.setVisibility(INVISIBLE);
                    titleView.setText(addressTitle);
                    titleView.setVisibility(VISIBLE);
                    subtitleView.setText(combinedFullAddress);
                    subtitleView.setVisibility(VISIBLE);
                } else {
                    // Unlike the departure branch, both sub-branches here fall through to lines
                    // that set and show the subtitle. An empty subtitle therefore still leaves
                    // subtitleView VISIBLE, with empty text.
                    AddressItem addressItem = new AddressItem(addressBeforeCreating);
                    if (addressBeforeCreating.isOnlyCoordinates()) {
                        addressItem.setTitle(getResources().getString(R.string.address_view_only_coordinates));
                    }
                    if (!TextUtils.isEmpty(addressItem.getSubtitle())) {
                        titleHolderView.setVisibility(GONE);
                        titleHolderView.setText(null);
                        titleView.setText(addressItem.getTitle());
                        titleView.setVisibility(VISIBLE);
                        titleView.setTextColor(
                                ContextCompat.getColor(
                                        getContext(),
                                        R.color.primary_text_color
                                )
                        );
                    } else {
                        // titleView is hidden but its old text is not cleared on this path.
                        titleView.setVisibility(INVISIBLE);
                        titleHolderView.setVisibility(VISIBLE);
                        titleHolderView.setText(addressItem.getTitle());
                        titleHolderView.setTextColor(
                                ContextCompat.getColor(
                                        getContext(),
                                        R.color.primary_text_color
                                )
                        );
                        titleHolderView.post(() -> {
                            relayoutArrivalTitle();
                        });
                    }
                    subtitleView.setText(addressItem.getSubtitle());
                    subtitleView.setVisibility(VISIBLE);
                }
                subtitleView.setSingleLine(true);
                break;
            }
            // A saved suggestion shows its comment, when it has one, as the title, with the full
            // address underneath. An unsaved one shows its own title and subtitle. An empty full
            // title or subtitle collapses to the single holder line.
            case SUGGESTED: {
                if (suggestedAddress != null) {
                    if (suggestedAddress.isSaved()) {
                        if (!TextUtils.isEmpty(suggestedAddress.getComment())) {
                            addressTitle = suggestedAddress.getComment();
                        } else {
                            addressTitle = suggestedAddress.getTitle();
                        }
                        String combinedFullAddress = suggestedAddress.getFullTitle();
                        if (TextUtils.isEmpty(combinedFullAddress)) {
                            titleView.setText(null);
                            subtitleView.setText(null);
                            titleView.setVisibility(INVISIBLE);
                            subtitleView.setVisibility(INVISIBLE);
                            titleHolderView.setText(addressTitle);
                            titleHolderView.setVisibility(VISIBLE);
                            titleHolderView.setTextColor(
                                    ContextCompat.getColor(
                                            getContext(),
                                            R.color.primary_text_color
                                    )
                            );
                        } else {
                            titleHolderView.setText(null);
                            titleHolderView.setVisibility(INVISIBLE);
                            titleView.setText(addressTitle);
                            titleView.setVisibility(VISIBLE);
                            subtitleView.setText(combinedFullAddress);
                            subtitleView.setVisibility(VISIBLE);
                        }
                    } else {
                        if (!TextUtils.isEmpty(suggestedAddress.getSubtitle())) {
                            titleView.setVisibility(VISIBLE);
                            subtitleView.setVisibility(VISIBLE);
                            titleView.setText(suggestedAddress.getTitle());
                            subtitleView.setText(suggestedAddress.getSubtitle());
                            titleView.setTextColor(
                                    ContextCompat.getColor(
                                            getContext(),
                                            R.color.primary_text_color
                                    )
                            );
                            // Only unsaved suggestions recolour the subtitle. Other paths keep the
                            // subtitle colour from the layout or from an earlier binding.
                            subtitleView.setTextColor(
                                    ContextCompat.getColor(
                                            getContext(),
                                            R.color.primary_text_color
                                    )
                            );
                            titleHolderView.setText(null);
                            titleHolderView.setVisibility(INVISIBLE);
                        } else {
                            titleView.setVisibility(INVISIBLE);
                            subtitleView.setVisibility(INVISIBLE);
                            titleHolderView.setText(suggestedAddress.getTitle());
                            titleHolderView.setTextColor(
                                    ContextCompat.getColor(
                                            getContext(),
                                            R.color.primary_text_color
                                    )
                            );
                            titleHolderView.setVisibility(VISIBLE);
                            titleHolderView.post(() -> {
                                relayoutSuggestedTitle();
                            });
                        }
                    }
                }
                // SUGGESTED is the only kind that turns single-line mode off for the subtitle, so
                // long suggestion subtitles are not forced onto one line. This also runs when
                // suggestedAddress is null.
                subtitleView.setSingleLine(false);

                break;
            }
        }
    }

    /**
     * Chooses the delete icon's right margin: medium_margin when the add button is GONE;
     * edit_address_buttons_margin when it is shown and the draft has 2 or more addresses;
     * delete_address_bnt_margin when it is shown with fewer. It reads the add button visibility
     * that updateAddButton has just set.
     */
    private void updateDeleteMargin() {
        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) deleteIcon.getLayoutParams();
        int margin;
        if (addButton.getVisibility() == View.GONE) {
            margin = (int) getResources().getDimension(R.dimen.medium_margin);
        } else {
            if (OrderManager.getInstance().getDraft().getAddressCount() >= 2) {
                margin = (int) getResources().getDimension(R.dimen.edit_address_buttons_margin);
            } else {
                margin = (int) getResources().getDimension(R.dimen.delete_address_bnt_margin);
            }
        }
        params.rightMargin = margin;
        deleteIcon.setLayoutParams(params);
        deleteIcon.requestLayout();
    }

    /**
     * With 2 or more draft addresses, the delete slot shows a tinted edit icon with
     * really_smallest_margin padding, and both it and the add button get a normal_margin bottom
     * margin. With fewer, it shows the delete selector with micro_margin padding and zero bottom
     * margins.
     */
    private void updateDeleteButton() {
        int size = OrderManager.getInstance().getDraft().getAddressCount();

        if (size >= 2) {
            int v = (int) (getContext().getResources().getDimension(R.dimen.really_smallest_margin));
            deleteIcon.setImageDrawable(
                    BitmapUtils.getTintedDrawable(
                            R.drawable.ic_pre_screen_position_pin_edit_default,
                            R.color.auth_view_toolbar_action_color
                    )
            );
            deleteIcon.setPadding(v, v, v, v);
            int v1 = (int) (getResources().getDimension(R.dimen.normal_margin));
            ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) deleteIcon.getLayoutParams();
            params.bottomMargin = v1;
            deleteIcon.setLayoutParams(params);
            deleteIcon.requestLayout();
            ViewGroup.MarginLayoutParams params1 = (ViewGroup.MarginLayoutParams) addButton.getLayoutParams();
            params1.bottomMargin = v1;
            addButton.setLayoutParams(params1);
        } else {
            deleteIcon.setImageResource(R.drawable.selector_delete_addr);
            int sv = (int) (getContext().getResources().getDimension(R.dimen.micro_margin));
            deleteIcon.setPadding(sv, sv, sv, sv);

            ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) deleteIcon.getLayoutParams();
            params.bottomMargin = 0;
            deleteIcon.setLayoutParams(params);
            deleteIcon.requestLayout();
            ViewGroup.MarginLayoutParams params1 = (ViewGroup.MarginLayoutParams) addButton.getLayoutParams();
            params1.bottomMargin = 0;
            addButton.setLayoutParams(params1);
        }
        addButton.requestLayout();
        // The first row, index 0, hides its delete control while the draft has no first arrival,
        // because there is nothing to delete yet. INVISIBLE keeps its space, so the add button
        // does not shift.
        if (arrivalIndex == 0 && OrderManager.getInstance().getDraft().getFirstArrival() == null)
            deleteIcon.setVisibility(INVISIBLE);
        else deleteIcon.setVisibility(VISIBLE);
    }

    /**
     * The add button shows the address count minus one once that is at least 1, and a full-width
     * plus sign otherwise. For example, 3 addresses show "2", and 1 or 0 addresses show "＋". The
     * ConstraintSet is cloned and applied back without changes before the layout is requested.
     */
    private void updateAddButton() {
        int drop = OrderManager.getInstance().getDraft().getAddressCount() - 1;
        ConstraintSet cs = new ConstraintSet();
        cs.clone(contentLayout);
        cs.applyTo(contentLayout);
        requestLayout();
        if (drop >= 1) {
            addButton.setText(String.valueOf(drop));
        } else {
            addButton.setText("＋");
        }
        AddressBeforeCreating addressBeforeCreating = OrderManager.getInstance().getDraft().getAddress(arrivalIndex);
        // The button appears only when the draft holds an address at this row's index.
        addButton.setVisibility((addressBeforeCreating == null) ? GONE : VISIBLE);
    }


    /**
     * The placeholder wording depends only on whether the selected crew type is a delivery type. A
     * null crew type gives the departure label.
     */
    private String getDepartureString() {
        CrewType selectedCrewType = CrewTypeManager.getInstance().getSelectedCrewType();
        return
                (selectedCrewType != null && selectedCrewType.isDelivery())
                        ? getContext().getString(R.string.delivery_addr_label)
                        : getContext().getString(R.string.departure_address_lable);
    }

    /**
     * Returns true when there is no departure, when this row is not the departure row, or when the
     * joined entrance parts are null or empty. This means non-departure rows always count as
     * "empty".
     */
    private boolean isDepartureEntranceEmpty() {
        AddressBeforeCreating addressBeforeCreating = OrderManager.getInstance().getDeparture();
        if (addressBeforeCreating != null && displayingType == AddressType.DEPARTURE) {
            return TextUtils.isEmpty(addressBeforeCreating.joinAddressParts());
        } else return true;
    }

    /**
     * Departure rows first show the entrance views. The final check then removes them with GONE
     * when the address is not editable. Arrival and stop rows hide them with INVISIBLE in both
     * branches and return before that check. Suggested rows change nothing unless the address is
     * not editable.
     */
    private void updateEntranceVisibility() {
        if (displayingType == null) return;
        switch (displayingType) {
            case DEPARTURE:
                entranceLabel.setVisibility(VISIBLE);
                entranceNumberView.setVisibility(VISIBLE);
                break;
            case STOP:
            case ARRIVAL:
                if (isAddressEditable()) {
                    entranceLabel.setVisibility(INVISIBLE);
                    entranceNumberView.setVisibility(INVISIBLE);
                } else {
                    entranceLabel.setVisibility(INVISIBLE);
                    entranceNumberView.setVisibility(INVISIBLE);
                }
                return;
            case SUGGESTED:
                break;
        }
        if (!isAddressEditable()) {
            entranceLabel.setVisibility(GONE);
            entranceNumberView.setVisibility(GONE);
        }
    }

    /**
     * A row counts as editable when either the map-route flag or the favourites flag on
     * OrderManager is set. Entrance widths, hints, dividers and getDividers all depend on this.
     */
    private boolean isAddressEditable() {
        return OrderManager.getInstance().isMapRouteEnabled() || OrderManager.getInstance().isFavouriteAllowed();
    }

    /**
     * Chooses the entrance hint text, checked in priority order. Its only caller invokes it when
     * isAddressEditable() holds, that is, when map route or favourites is on.
     */
    private String getEntranceHint() {
        String entranceSelectionString = getContext().getString(R.string.address_editable_entrance);
        String entranceObligatoryString = getContext().getString(R.string.address_editable_entrance_required);
        String apartmentString = getContext().getString(R.string.apartment_label);
        String commentsOptionalString = getContext().getString(R.string.address_editable_entrance_comment);
        OrderManager orderManager = OrderManager.getInstance();
        CrewType selectedCrewType = CrewTypeManager.getInstance().getSelectedCrewType();
        boolean isSelectedCrewTypeForDelivery =
                ((selectedCrewType != null) && selectedCrewType.isDelivery());
        if (!isSelectedCrewTypeForDelivery) {
            // For non-delivery crew types the checks run in this order: promo first (entrance
            // required), then order confirmed (entrance selection), then map route (apartment).
            // The favourites check below is reached only with map route off, so it fires when
            // favourites are allowed.
            if (orderManager.isPromoEnabled()) {
                return entranceObligatoryString;
            } else if (orderManager.isOrderConfirmed()) {
                return entranceSelectionString;
            } else if (orderManager.isMapRouteEnabled()) {
                return apartmentString;
            } else if (orderManager.isFavouriteAllowed() || orderManager.isMapRouteEnabled()) {
                return commentsOptionalString;
            } else {
                // This path also hides the entrance tap area as a side effect, besides returning
                // an empty hint.
                entranceClickableArea.setVisibility(GONE);
                return "";
            }
        } else {
            // For delivery crew types, both flags on join the entrance and apartment prompts on
            // two lines. Favourites alone gives the entrance prompt. Map route alone reaches the
            // comments prompt. The last branch returns an empty hint without touching the tap
            // area.
            if (orderManager.isFavouriteAllowed() && orderManager.isMapRouteEnabled()) {
                return String.format("%1$s\n%2$s", entranceSelectionString, apartmentString);
            } else if (orderManager.isFavouriteAllowed()) {
                return entranceSelectionString;
            } else if (orderManager.isFavouriteAllowed() || orderManager.isMapRouteEnabled()) {
                return commentsOptionalString;
            } else {
                return "";
            }
        }
    }

    /**
     * Icon size presets for setImageSize. The code shown passes only SMALL and LARGE. NORMAL would
     * use the default branch with address_view_icon_size.
     */
    @Keep
    private enum ImageSize {
        SMALL,
        NORMAL,
        LARGE
    }


    /**
     * Only a departure row shows the joined entrance parts. Every other case clears the text, so a
     * recycled row does not keep an old value.
     */
    private void updateEntranceNumber() {
        AddressBeforeCreating addressBeforeCreating = OrderManager.getInstance().getDeparture();
        if (addressBeforeCreating != null && displayingType == AddressType.DEPARTURE) {
            String partsText = addressBeforeCreating.joinAddressParts();
            if (!TextUtils.isEmpty(partsText)) {
                entranceNumberView.setText(partsText);
            } else {
                entranceNumberView.setText(null);
            }
        } else {
            entranceNumberView.setText(null);
        }
    }


    /**
     * Reads the departure address whatever the row kind is. The entrance label gets no top margin
     * when there are no entrance parts, and normal_margin when there are some. The second
     * condition is the exact complement of the first, so one of the two branches always runs.
     */
    private void updateEntranceLabelMargin() {
        AddressBeforeCreating addressBeforeCreating = OrderManager.getInstance().getDeparture();

        if (addressBeforeCreating == null || addressBeforeCreating.joinAddressParts() == null
                || addressBeforeCreating.joinAddressParts().isEmpty()) {
            ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) entranceLabel.getLayoutParams();
            lp.topMargin = 0;
            entranceLabel.setLayoutParams(lp);
            entranceLabel.requestLayout();
        } else if (addressBeforeCreating.joinAddressParts() != null && !addressBeforeCreating.joinAddressParts().isEmpty()) {
            ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) entranceLabel.getLayoutParams();
            lp.topMargin = (int) getResources().getDimension(R.dimen.normal_margin);
            entranceLabel.setLayoutParams(lp);
            entranceLabel.requestLayout();
        }
    }


    /**
     * The stops label is shown only in extended mode with at least 2 draft addresses. For example,
     * a draft with 1 address hides it even in extended mode.
     */
    private void updateStopsLabel() {
        if (OrderManager.getInstance().isExtendedModeEnabled()) {
            int size = OrderManager.getInstance().getDraft().getAddressCount();
            stopsLabel.setVisibility((size >= 2) ? VISIBLE : GONE);
        } else {
            stopsLabel.setVisibility(GONE);
        }
    }

    /**
     * Takes half of this whole view's current width, for example 540px for a 1080px-wide row. The
     * result therefore depends on the width the row has when fillContainer runs.
     */
    private void setHalfWidth() {
        entranceNumberView.setWidth(getWidth() / 2);
    }

    /**
     * Reconnects the end edges of the clickable area, title, holder and subtitle to the end of the
     * content group. This replaces whatever end constraints the layout file gave them, so they can
     * span the whole row.
     */
    private void constrainTitlesToGroup() {
        ConstraintSet cs = new ConstraintSet();
        cs.clone(contentLayout);
        cs.connect(R.id.address_clickable_area, ConstraintSet.END,
                R.id.address_view_group, ConstraintSet.END);
        cs.connect(R.id.address_title, ConstraintSet.END,
                R.id.address_view_group, ConstraintSet.END);
        cs.connect(R.id.title_holder, ConstraintSet.END,
                R.id.address_view_group, ConstraintSet.END);
        cs.connect(R.id.address_subtitle, ConstraintSet.END,
                R.id.address_view_group, ConstraintSet.END);
        cs.applyTo(contentLayout);
        requestLayout();
    }

    private void initViews() {
        // The layout is inflated with attachToRoot true, so its root becomes a child of this view
        // and the findViewById calls below search that tree.
        LayoutInflater.from(getContext()).inflate(R.layout.layout_address_view, this, true);

        contentLayout = findViewById(R.id.address_view_group);

        clickableArea = findViewById(R.id.address_clickable_area);
        entranceClickableArea = findViewById(R.id.entrance_clickable_area);

        titleView = findViewById(R.id.address_title);
        titleHolderView = findViewById(R.id.title_holder);
        subtitleView = findViewById(R.id.address_subtitle);
        // The subtitle starts limited to one line. updateTitles later switches single-line mode on
        // or off per row kind.
        subtitleView.setMaxLines(1);
        entranceNumberView = findViewById(R.id.entrance_number);

        iconView = findViewById(R.id.address_icon);

        departureDivider = findViewById(R.id.departure_address_title_divider);
        entranceSeparator = findViewById(R.id.entrance_vertical_separator);

        entranceLabel = findViewById(R.id.entrance_label);

        stopsLabel = findViewById(R.id.stops_label);

        deleteIcon = findViewById(R.id.icon_delete_address);

        progressBar = findViewById(R.id.progress_icon);

        addButton = findViewById(R.id.add_address);
        // The add button's background is built from the accent colour through
        // BitmapUtils.createBackground.
        addButton.setBackground(BitmapUtils.createBackground(R.color.accent, 0.75f));
    }

    public AddressView(Context context) {
        super(context);
        initViews();
    }

    public AddressView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }


    /**
     * Only stored here. It takes effect through updateStartMargin on the next attach.
     */
    public void setDisplayType(DisplayType displayType) {
        this.displayType = displayType;
    }

    /**
     * Set this before fillContainer runs. While it is null, most update steps return without
     * changing anything.
     */
    public void setDisplayingType(AddressType displayingType) {
        this.displayingType = displayingType;
    }

    /**
     * Used only when the displaying type is SUGGESTED.
     */
    public void setSuggestedDisplayingAddress(AddressItem suggestedAddress) {
        this.suggestedAddress = suggestedAddress;
    }

    /**
     * This and the other relayout methods below each request a new layout of the holder line.
     * updateTitles posts them after changing the holder text.
     */
    private void relayoutDepartureTitle() {
        titleHolderView.requestLayout();
    }

    /**
     * Resizes the icon to a square of the dimension for the given preset. SMALL also adds
     * really_smallest_margin padding, while the other presets clear the padding. When the icon has
     * no layout params yet, the call is skipped and nothing changes.
     */
    private void setImageSize(ImageSize size) {
        ViewGroup.LayoutParams layoutParams = iconView.getLayoutParams();
        if (layoutParams == null) return;

        int defaultIconSize;
        switch (size) {
            case SMALL: {
                defaultIconSize = (int) getResources().getDimension(R.dimen.address_view_small_icon_size);
                int padding = (int) getResources().getDimension(R.dimen.really_smallest_margin);
                iconView.setPadding(padding, padding, padding, padding);
                break;
            }
            case LARGE: {
                defaultIconSize = (int) getResources().getDimension(R.dimen.address_view_large_icon_size);
                iconView.setPadding(0, 0, 0, 0);
                break;
            }
            default: {
                defaultIconSize = (int) getResources().getDimension(R.dimen.address_view_icon_size);
                iconView.setPadding(0, 0, 0, 0);
                break;
            }
        }

        layoutParams.height = defaultIconSize;
        layoutParams.width = defaultIconSize;
        iconView.setLayoutParams(layoutParams);
        iconView.requestLayout();
    }

    private void relayoutDepartureFallback() {
        titleHolderView.requestLayout();
    }

    private void relayoutArrivalTitle() {
        titleHolderView.requestLayout();
    }

    private void relayoutArrivalFallback() {
        titleHolderView.requestLayout();
    }

    private void relayoutSuggestedTitle() {
        titleHolderView.requestLayout();
    }

    /**
     * Set this before fillContainer so that the draft lookups, the width rule and the delete-icon
     * visibility use the right address.
     */
    public void setArrivalIndex(int arrivalIndex) {
        this.arrivalIndex = arrivalIndex;
    }

    /**
     * Each listener setter replaces the listener already on its target view. The add button
     * listener is kept while the button is GONE, but it cannot be tapped then.
     */
    public void setOnAddAddressClickListener(View.OnClickListener listener) {
        addButton.setOnClickListener(listener);
    }

    public void setDeleteAddressClickListener(View.OnClickListener listener) {
        deleteIcon.setOnClickListener(listener);
    }

    public void setOnAddressClickListener(View.OnClickListener listener) {
        clickableArea.setOnClickListener(listener);
    }

    /**
     * This tap area can be hidden by getEntranceHint. The listener stays attached but cannot fire
     * while the area is GONE.
     */
    public void setOnEntranceClickListener(View.OnClickListener listener) {
        entranceClickableArea.setOnClickListener(listener);
    }

    /**
     * Resolves the theme's selectableItemBackground attribute to a drawable resource, so the
     * content layout shows the platform's pressed feedback.
     */
    public void setSelectableBackground() {
        TypedValue outValue = new TypedValue();
        getContext().getTheme().resolveAttribute(android.R.attr.selectableItemBackground, outValue, true);
        contentLayout.setBackgroundResource(outValue.resourceId);
    }

    public void setWhiteBackground() {
        contentLayout.setBackgroundColor(Color.WHITE);
    }

    /**
     * The order of these steps matters. Titles come first. Icons and labels set the entrance hint
     * before the entrance visibility step decides whether it shows. The add and delete logic runs
     * before the width step, which can re-pin titles. SUGGESTED rows get a selectable background,
     * and every other kind gets plain white.
     */
    @Override
    protected void fillContainer() {
        if (isViewAttached()) {
            updateTitles();
            updateIconsAndLabels();
            updateEntranceVisibility();
            updateEntranceNumber();
            updateEntranceLabelMargin();
            updateStopsLabel();
            updateVisibilityByType();
            updateWidthByType();
            if (displayingType == AddressType.SUGGESTED) {
                setSelectableBackground();
            } else {
                setWhiteBackground();
            }
        }
    }

    /**
     * Always returns a two-element array. The second element is null when the address is not
     * editable, so callers must tolerate a null entry.
     */
    public View[] getDividers() {
        return new View[]{
                departureDivider,
                isAddressEditable() ? entranceSeparator : null
        };
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // The start margin is applied only here, on attach. This is why setDisplayType needs a
        // re-attach to show its effect.
        updateStartMargin();
    }

    /**
     * USUAL rows get octa_2_margin before the icon, and LIST rows get small_margin. setMarginStart
     * follows the layout direction, so the inset flips in right-to-left layouts.
     */
    private void updateStartMargin() {
        ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) iconView.getLayoutParams();
        if (lp == null) return;

        lp.setMarginStart((int) getResources().getDimension(
                displayType == DisplayType.USUAL
                        ? R.dimen.octa_2_margin
                        : R.dimen.small_margin
        ));

        iconView.setLayoutParams(lp);
        iconView.requestLayout();
    }

    /**
     * Swaps the progress bar and the icon. Both use INVISIBLE rather than GONE, so the row keeps
     * its icon slot and the text does not shift while loading.
     */
    public void setLoadingIndicator(boolean isLoading) {
        if (isLoading) {
            progressBar.setVisibility(VISIBLE);
            iconView.setVisibility(INVISIBLE);
        } else {
            progressBar.setVisibility(INVISIBLE);
            iconView.setVisibility(VISIBLE);
        }
    }

    /**
     * Отображаемые карточки адреса
     */
    @Keep
    public enum DisplayType {
        /**
         * LIST rows get the small_margin start inset. USUAL rows, the default, get octa_2_margin.
         */
        LIST,
        USUAL
    }
}
