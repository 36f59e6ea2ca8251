/*
 * Renders a bottom tab strip with up to three tabs: payment method, order requirements and
 * pre-order time. Each tab is shown only when its manager reports it enabled, and taps on the tabs
 * are forwarded to a TabActionListener. While the view is shown, fillContainer drives a refresh:
 * updateGuidelines splits the width between the enabled tabs with ConstraintLayout guidelines,
 * applyFixedHeight grows the view to a height set earlier through setHeight, and three update
 * methods fill each tab from PaymentManager, AccountHolder, RequirementsManager, CrewTypeManager,
 * OrderManager and ServerClock. setSelectedTab highlights one tab by building a TabHolder whose
 * first slots hold that tab's views and passing it to updateTabSelection. Enabled state is read
 * again from the singletons on every call and never cached.
 */
package ru.zenrenix.taxophone.view.view.main_menu;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.ColorInt;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.constraintlayout.widget.Group;
import androidx.core.content.ContextCompat;

import java.util.Date;
import java.util.List;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.core.account.AccountHolder;
import ru.zenrenix.taxophone.core.account.client.BonusInfo;
import ru.zenrenix.taxophone.domain.time.ServerClock;
import ru.zenrenix.taxophone.order_flow.OrderManager;
import ru.zenrenix.taxophone.payment.PaymentManager;
import ru.zenrenix.taxophone.core.requirements.RequirementsManager;
import ru.zenrenix.taxophone.core.settings.AppSettings;
import ru.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.OrderModel;
import ru.zenrenix.taxophone.provider.payment_provider.models.PaymentCard;
import ru.zenrenix.taxophone.provider.requirements_provider.models.Requirement;
import ru.zenrenix.taxophone.utils.BitmapUtils;
import ru.zenrenix.taxophone.utils.animation_utils.ViewAnimUtils;
import ru.zenrenix.taxophone.view.view.base.BaseViewContainerLayout;

/**
 * Shows the three order tabs and acts as their click listener; views are bound once in the
 * constructor and filled later through fillContainer.
 */
public class PaymentMenuView extends BaseViewContainerLayout implements View.OnClickListener {

    /**
     * Root ConstraintLayout whose guideline positions updateGuidelines rewrites through a cloned
     * ConstraintSet.
     */
    private ConstraintLayout rootLayout;

    //region requirements fields
    private ImageView requirementsIcon;
    /**
     * Tinted copy of the requirements icon; updateTabSelection switches between this and
     * requirementsIcon by alpha to mark selection.
     */
    private ImageView requirementsIconUnselected;
    /**
     * Badge showing how many requirements apply to the selected crew type; it is hidden when there
     * are none.
     */
    private TextView requirementsCounter;
    private TextView requirementsLabel;
    /**
     * Clickable area of the requirements tab; its id is matched in onClick and compared in
     * updateTabSelection to pick the badge colour.
     */
    private View requirementsTabView;
    /**
     * Group that toggles the visibility of all requirements tab views together.
     */
    private Group requirementsGroup;
    //endregion

    //region pre order date fields
    private ImageView preOrderTimeIcon;
    /**
     * Tinted pre-order icon; it gets a drawable only when OrderManager reports location enabled.
     */
    private ImageView preOrderTimeIconUnselected;
    private TextView preOrderLabel;
    /**
     * Shows the formatted pre-order date, and only when the draft order is not set for now.
     */
    private TextView dateTimeView;
    /**
     * Shows the draft's flight number when OrderManager requires one and the number is non-empty.
     */
    private TextView flightNumberView;
    private View preOrderTimeTabView;
    private Group preOrderTimeGroup;
    //endregion

    private int fixedHeight;
    /**
     * Receives tab taps; it may stay null, in which case onClick does nothing.
     */
    private TabActionListener listener;

    /**
     * Inflates and binds all views immediately, so every view field is set before any other method
     * runs.
     */
    public PaymentMenuView(Context context) {
        super(context);
        inflateLayout();
    }

    // The views passed first to the holder belong to the tab that gets highlighted
    private TabHolder createTabHolder(int tabType) {
        // Read on every call, so a holder built while location is disabled has null in every
        // pre-order position instead of those views.
        boolean isDatePreOrderVisible = OrderManager.getInstance().isLocationEnabled();
        OrderManager.getInstance();

        // tabType 1 puts the payment views first, 2 puts the pre-order views first, and any other
        // value, such as 0, puts the requirements views first; for example, setSelectedTab(1) with
        // payment enabled builds the payment-first holder.
        return  tabType == 1
                ? new TabHolder(
                        paymentTypeTabView,
                        requirementsTabView,
                        isDatePreOrderVisible ? preOrderTimeTabView : null,

                        paymentTypeName,
                        requirementsLabel,
                        isDatePreOrderVisible ? preOrderLabel : null,

                        paymentTypeIcon,
                        requirementsIcon,
                        isDatePreOrderVisible ? preOrderTimeIcon : null,

                        paymentTypeIconUnselected,
                        requirementsIconUnselected,
                        isDatePreOrderVisible ? preOrderTimeIconUnselected : null
                )
                :  tabType == 2
                ? new TabHolder(
                        isDatePreOrderVisible ? preOrderTimeTabView : null,
                        requirementsTabView,
                        paymentTypeTabView,

                        isDatePreOrderVisible ? preOrderLabel : null,
                        requirementsLabel,
                        paymentTypeName,

                        isDatePreOrderVisible ? preOrderTimeIcon : null,
                        paymentTypeIcon,
                        requirementsIcon,

                        isDatePreOrderVisible ? preOrderTimeIconUnselected : null,
                        paymentTypeIconUnselected,
                        requirementsIconUnselected
                )
                : new TabHolder(
                        requirementsTabView,
                        paymentTypeTabView,
                        isDatePreOrderVisible ? preOrderTimeTabView : null,

                        requirementsLabel,
                        paymentTypeName,
                        isDatePreOrderVisible ? preOrderLabel : null,

                        requirementsIcon,
                        paymentTypeIcon,
                        isDatePreOrderVisible ? preOrderTimeIcon : null,

                        requirementsIconUnselected,
                        paymentTypeIconUnselected,
                        isDatePreOrderVisible ? preOrderTimeIconUnselected : null
                );
    }

    /**
     * Attaches the layout directly to this view (attachToRoot true) and then looks up the child
     * views, so bindViews must run after inflation.
     */
    private void inflateLayout() {
        LayoutInflater inflater = LayoutInflater.from(getContext());
        inflater.inflate(R.layout.layout_menu_full_tabs_and_button_view, this, true);
        bindViews();
    }

    private void bindViews()
    {
        rootLayout = findViewById(R.id.root);

        //region Bind and init payment type fields
        paymentTypeIcon = findViewById(R.id.payment_type_icon);
        paymentTypeIconUnselected = findViewById(R.id.payment_type_icon_unselected);

        paymentTypeName = findViewById(R.id.payment_type_name);
        paymentTypeSubtitle = findViewById(R.id.payment_type_subtitle);

        paymentTypeTabView = findViewById(R.id.payment_type_tab_view);
        // This view handles taps for all three tab areas and tells them apart by id in onClick.
        paymentTypeTabView.setOnClickListener(this);

        paymentGroup = findViewById(R.id.payment_group);
        //endregion

        //region Bind and init requirements fields
        requirementsIcon = findViewById(R.id.requirements_icon);
        // Requirements icons are set here whether or not requirements are enabled;
        // updateRequirementsTab later sets them again or clears them.
        requirementsIcon.setImageDrawable(BitmapUtils.getIcon(R.drawable.ic_requirements));

        requirementsIconUnselected = findViewById(R.id.requirements_icon_unselected);
        requirementsIconUnselected.setImageDrawable(BitmapUtils.getTintedIcon(R.drawable.ic_requirements, R.color.secondary_accent_color));

        requirementsCounter = findViewById(R.id.requirements_counter);

        requirementsLabel = findViewById(R.id.requirements_label);
        requirementsLabel.setText(R.string.requirements_views_list_title);

        requirementsTabView = findViewById(R.id.requirements_tab_view);
        requirementsTabView.setOnClickListener(this);

        requirementsGroup = findViewById(R.id.requirements_group);
        //endregion

        //region Bind and init pre order date fields
        preOrderTimeIcon = findViewById(R.id.pre_order_time_icon);
        preOrderTimeIconUnselected = findViewById(R.id.pre_order_time_icon_unselected);

        // Pre-order icons are loaded only when location is enabled; otherwise this code sets no
        // drawable on them.
        if (OrderManager.getInstance().isLocationEnabled()) {
            preOrderTimeIcon.setImageDrawable(BitmapUtils.getIcon(R.drawable.ic_pre_order));
            preOrderTimeIconUnselected.setImageDrawable(BitmapUtils.getTintedIcon(R.drawable.ic_pre_order, R.color.secondary_accent_color));
        }

        preOrderLabel = findViewById(R.id.pre_order_lable);
        preOrderLabel.setText(R.string.requirements_views_pre_order_time);

        dateTimeView = findViewById(R.id.date_time);
        flightNumberView = findViewById(R.id.flight_number);

        preOrderTimeTabView = findViewById(R.id.pre_order_time_tab_view);
        preOrderTimeTabView.setOnClickListener(this);

        preOrderTimeGroup = findViewById(R.id.pre_order_time_group);
        //endregion
    }

    /**
     * Shows the name of the first card for the order that the payment options mark as selected. It
     * does nothing when payment details are hidden, and it leaves the title unchanged if no card
     * is selected or the list is empty.
     */
    private void showFallbackPaymentType() {
        if(!AppSettings.getInstance().isPaymentDetailsHidden()) {
            for (PaymentCard card : PaymentManager.getInstance().getCardsForOrder()) {
                if (PaymentManager.getInstance().getOptions().isCardSelected(card.getId())) {
                    paymentTypeName.setText(card.getName());
                    paymentTypeSubtitle.setVisibility(View.INVISIBLE);
                    paymentTypeSubtitle.setText(null);
                    break;
                }
            }
        }
    }

    /**
     * Paints the counter badge in the accent colour by changing the existing background drawable's
     * colour, so a GradientDrawable keeps its shape; any other background type is left untouched.
     */
    private void tintRequirementsCounter() {
        @ColorInt int primaryColor = ContextCompat.getColor(getContext(), R.color.accent);

        if (requirementsCounter.getBackground() instanceof ColorDrawable) {
            ColorDrawable background = (ColorDrawable) requirementsCounter.getBackground();
            if (background != null) {
                background.setColor(primaryColor);
            }
        } else if (requirementsCounter.getBackground() instanceof GradientDrawable) {
            GradientDrawable background = (GradientDrawable) requirementsCounter.getBackground();
            if (background != null) {
                background.setColor(primaryColor);
            }
        }
    }

    /**
     * Highlights the tab whose views sit in the holder's first (payment) slots and dims the other
     * two slots. With animate false it sets the end colours directly and skips null slots.
     * Transparent white (0x00FFFFFF) is the highlighted background and tabs_transparent_layer is
     * the dimmed one.
     */
    private void updateTabSelection(TabHolder tabHolder, boolean animate) {
        @ColorInt int transparentColor = ContextCompat.getColor(getContext(), R.color.tabs_transparent_layer);
        @ColorInt int primaryColor = ContextCompat.getColor(getContext(), R.color.accent);
        @ColorInt int secondaryColor = ContextCompat.getColor(getContext(), R.color.secondary_accent_color);

        // The highlighted slot hides its tinted icon while the other two show theirs, so dimmed
        // tabs display tinted icons and the highlighted tab shows the full-colour icon.
        if (tabHolder.paymentIconUnselected != null) {
            tabHolder.paymentIconUnselected.setAlpha(0f);
        }
        if (tabHolder.requirementsIconUnselected != null) {
            tabHolder.requirementsIconUnselected.setAlpha(1f);
        }
        if (tabHolder.preOrderIconUnselected != null) {
            tabHolder.preOrderIconUnselected.setAlpha(1f);
        }

        // Animated changes for the highlighted slot: background from the dim layer to clear, label
        // from secondary to accent colour, full-colour icon to fully opaque.
        if (animate) {
            ViewAnimUtils.animateBackgroundColor(tabHolder.tabPayment, transparentColor, 0x00FFFFFF);
            ViewAnimUtils.animateTextColor(tabHolder.paymentLabel, secondaryColor, primaryColor);
            ViewAnimUtils.animateAlpha(tabHolder.paymentIcon, 1f);
        } else {
            if (tabHolder.tabPayment != null) {
                tabHolder.tabPayment.setBackgroundColor(0x00FFFFFF);
            }
            if (tabHolder.paymentLabel != null) {
                tabHolder.paymentLabel.setTextColor(primaryColor);
            }
            if (tabHolder.paymentIcon != null) {
                tabHolder.paymentIcon.setAlpha(1f);
            }
        }

        // The second and third slots move the opposite way: background to the dim layer, label to
        // secondary colour, full-colour icon to invisible.
        if (animate) {
            ViewAnimUtils.animateBackgroundColor(tabHolder.tabRequirements, 0x00FFFFFF, transparentColor);
            ViewAnimUtils.animateTextColor(tabHolder.requirementsLabel, primaryColor, secondaryColor);
            ViewAnimUtils.animateAlpha(tabHolder.requirementsIcon, 0f);
        } else {
            if (tabHolder.tabRequirements != null) {
                tabHolder.tabRequirements.setBackgroundColor(transparentColor);
            }
            if (tabHolder.requirementsLabel != null) {
                tabHolder.requirementsLabel.setTextColor(secondaryColor);
            }
            if (tabHolder.requirementsIcon != null) {
                tabHolder.requirementsIcon.setAlpha(0f);
            }
        }

        if (animate) {
            ViewAnimUtils.animateBackgroundColor(tabHolder.tabPreOrder, 0x00FFFFFF, transparentColor);
            ViewAnimUtils.animateTextColor(tabHolder.preOrderLabel, primaryColor, secondaryColor);
            ViewAnimUtils.animateAlpha(tabHolder.preOrderIcon, 0f);
        } else {
            if (tabHolder.tabPreOrder != null) {
                tabHolder.tabPreOrder.setBackgroundColor(transparentColor);
            }
            if (tabHolder.preOrderLabel != null) {
                tabHolder.preOrderLabel.setTextColor(secondaryColor);
            }
            if (tabHolder.preOrderIcon != null) {
                tabHolder.preOrderIcon.setAlpha(0f);
            }
        }

        // The badge uses the accent colour only while the requirements tab is in the highlighted
        // slot; comparing ids tells which tab sits there.
        if (tabHolder.tabPayment != null) {
            if (tabHolder.tabPayment.getId() == requirementsTabView.getId()) {
                ViewAnimUtils.animateBackgroundColor(requirementsCounter, secondaryColor, primaryColor);
            }
            else {
                ViewAnimUtils.animateBackgroundColor(requirementsCounter, primaryColor, secondaryColor);
            }
        }
    }

    /**
     * Grows the view to fixedHeight when it is currently shorter. Zero means no height was set,
     * and a taller view is never shrunk; for example, a height of 120 with fixedHeight 160 becomes
     * 160, while a height of 200 stays 200.
     */
    private void applyFixedHeight() {
        if (getHeight() < fixedHeight && fixedHeight != 0) {
            ViewGroup.LayoutParams params = getLayoutParams();
            // Without layout params nothing changes here, and the next fillContainer tries again.
            if (params != null) {
                params.height = fixedHeight;
                setLayoutParams(params);
                requestLayout();
            }
        }
    }

    /**
     * Splits the row between the enabled tabs with two vertical guidelines and sets each group's
     * visibility. Branches are checked from all three features down to pairs, and guideline values
     * are fractions of the root width.
     */
    private void updateGuidelines() {

        ConstraintSet set = new ConstraintSet();
        boolean isPaymentEnabled = PaymentManager.getInstance().isNotCalcMode();
        boolean isRequirementsEnabled = RequirementsManager.getInstance().isEnabled();
        boolean isDatePreOrderEnabled = OrderManager.getInstance().isLocationEnabled();
        // Cloning copies the current constraints, so only the guideline percentages differ when
        // the set is applied.
        set.clone(rootLayout);

        // All three enabled: guidelines at 0.333 and 0.666 give three equal columns.
        if (isPaymentEnabled && isRequirementsEnabled && isDatePreOrderEnabled)
        {
            set.setGuidelinePercent(R.id.guideline_0, 0.333f);
            set.setGuidelinePercent(R.id.guideline_1, 0.666f);

            paymentGroup.setVisibility(View.VISIBLE);
            requirementsGroup.setVisibility(View.VISIBLE);
            preOrderTimeGroup.setVisibility(View.VISIBLE);
        }
        else if (isRequirementsEnabled && isPaymentEnabled)
        {
            // Payment and requirements only: guideline_1 at 1 collapses the pre-order column, and
            // INVISIBLE rather than GONE keeps its views laid out but hidden.
            set.setGuidelinePercent(R.id.guideline_0, 0.5f);
            set.setGuidelinePercent(R.id.guideline_1, 1f);

            paymentGroup.setVisibility(View.VISIBLE);
            requirementsGroup.setVisibility(View.VISIBLE);
            preOrderTimeGroup.setVisibility(View.INVISIBLE);
        }
        else if (isRequirementsEnabled && isDatePreOrderEnabled)
        {
            // Requirements and pre-order: both guidelines at 0.5 give the payment column zero
            // width, and the payment group is removed with GONE.
            set.setGuidelinePercent(R.id.guideline_0, 0.5f);
            set.setGuidelinePercent(R.id.guideline_1, 0.5f);

            paymentGroup.setVisibility(View.GONE);
            requirementsGroup.setVisibility(View.VISIBLE);
            preOrderTimeGroup.setVisibility(View.VISIBLE);
        }
        else if (isPaymentEnabled && isDatePreOrderEnabled)
        {
            // Payment and pre-order: guideline_0 at 0 leaves a zero-width column for the hidden
            // requirements group.
            set.setGuidelinePercent(R.id.guideline_0, 0f);
            set.setGuidelinePercent(R.id.guideline_1, 0.5f);

            paymentGroup.setVisibility(View.VISIBLE);
            requirementsGroup.setVisibility(View.INVISIBLE);
            preOrderTimeGroup.setVisibility(View.VISIBLE);
        }
        else
        {
            // Fewer than two features: every group is GONE, so a single tab is never shown on its
            // own.
            set.setGuidelinePercent(R.id.guideline_0, 0f);
            set.setGuidelinePercent(R.id.guideline_1, 0.1f);

            paymentGroup.setVisibility(View.GONE);
            requirementsGroup.setVisibility(View.GONE);
            preOrderTimeGroup.setVisibility(View.GONE);

        }

        // applyTo writes the changed guidelines back to rootLayout; without it the cloned set has
        // no effect.
        set.applyTo(rootLayout);
        requestLayout();
    }

    //region payment tab type fields
    private ImageView paymentTypeIcon;
    /**
     * Tinted payment icon, shown while the payment tab is not highlighted.
     */
    private ImageView paymentTypeIconUnselected;

    /**
     * Title of the payment tab, such as a card name, a client type or the cash label.
     */
    private TextView paymentTypeName;
    /**
     * Second line under the title, holding the bonus description when one applies and hidden
     * otherwise.
     */
    private TextView paymentTypeSubtitle;

    /**
     * Clickable payment tab area, matched by id in onClick.
     */
    private View paymentTypeTabView;

    private Group paymentGroup;
    //endregion

    private void updatePaymentTab() {
        // The tab is filled only when calc mode is off and at least one other feature is enabled;
        // otherwise its contents are cleared and the group is hidden.
        if (PaymentManager.getInstance().isNotCalcMode() && !hasLessThanTwoFeatures()) {
            paymentGroup.setVisibility(View.VISIBLE);

            String paymentType = PaymentManager.getInstance().getOptions().getPaymentType();
            BonusInfo info = AccountHolder.getInstance().getBonusInfo();

            // A switch on a String matches with equals; a payment type outside these cases leaves
            // the tab's views as they were.
            switch(paymentType) {
                case "gPay":
                    // Google Pay uses the enlarged icon layout, and its unselected icon is a
                    // tinted mark drawn on a white background.
                    setImageLayout(true);

                    paymentTypeIcon.setImageResource(R.drawable.ic_google_pay_mark_800_gray);
                    Drawable unselectedGPayIcon = BitmapUtils.getTintedPaymentIconOnBackground(
                            R.drawable.ic_google_pay_mark_800_gray,
                            R.color.secondary_accent_color,
                            Color.parseColor("#FFFFFF"));
                    paymentTypeIconUnselected.setImageDrawable(unselectedGPayIcon);
                    paymentTypeName.setText("Google Pay");
                    paymentTypeSubtitle.setText(null);
                    paymentTypeSubtitle.setVisibility(View.INVISIBLE);

                    paymentTypeIcon.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    paymentTypeIconUnselected.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    break;

                case "cashless":
                // Both cashless types share this branch. The icon depends on whether the bonus
                // info marks the client as an entity or an individual; if it marks neither, no
                // icon is set here.
                case "cashless_n_cash":
                    setImageLayout(false);
                    if (isEntityClient()) {
                        paymentTypeIcon.setImageDrawable(BitmapUtils.getPaymentIcon(R.drawable.ic_beznal));
                        paymentTypeIconUnselected.setImageDrawable(BitmapUtils.getTintedPaymentIcon(R.drawable.ic_beznal, R.color.secondary_accent_color));
                    }
                    else if (isIndividualClient()) {
                        paymentTypeIcon.setImageDrawable(BitmapUtils.getPaymentIcon(R.drawable.ic_individual));
                        paymentTypeIconUnselected.setImageDrawable(BitmapUtils.getTintedPaymentIcon(R.drawable.ic_individual, R.color.secondary_accent_color));
                    }

                    // With bonus info, the subtitle shows its description and the title says
                    // entity only for an ENTITY client type; without bonus info, the title
                    // defaults to individual.
                    if (info != null) {
                        paymentTypeSubtitle.setText(info.getDescription());
                        paymentTypeSubtitle.setVisibility(View.VISIBLE);
                        switch (info.getClientType()) {
                            case ENTITY:
                                paymentTypeName.setText(R.string.activity_balance_item_client_type_entity);
                                break;
                            default:
                                paymentTypeName.setText(R.string.activity_balance_item_client_type_individual);
                                break;
                        }
                    }
                    else {
                        paymentTypeName.setText(R.string.activity_balance_item_client_type_individual);
                        paymentTypeSubtitle.setText(null);
                        paymentTypeSubtitle.setVisibility(View.INVISIBLE);
                    }

                    paymentTypeIcon.setScaleType(ImageView.ScaleType.CENTER);
                    paymentTypeIconUnselected.setScaleType(ImageView.ScaleType.CENTER);
                    break;

                case "card":
                    setImageLayout(false);

                    PaymentCard paymentCard = PaymentManager.getInstance().getOptions().getSelectedCard();
                    if (paymentCard != null) {
                        // Checks Visa first, then uses the generic card icon for anything that is
                        // not MasterCard, and otherwise the MasterCard icon; with no selected
                        // card, the generic icon is used.
                        if (paymentCard.isVisa()) {
                            paymentTypeIcon.setImageResource(R.drawable.ic_visa);
                            paymentTypeIconUnselected.setImageDrawable(BitmapUtils.getTintedPaymentIcon(R.drawable.ic_visa, R.color.secondary_accent_color));
                        } else if (!paymentCard.isMasterCard()) {
                            paymentTypeIcon.setImageDrawable(BitmapUtils.getPaymentIcon(R.drawable.ic_bank_card));
                            paymentTypeIconUnselected.setImageDrawable(BitmapUtils.getTintedPaymentIcon(R.drawable.ic_bank_card, R.color.secondary_accent_color));
                        } else {
                            paymentTypeIcon.setImageResource(R.drawable.ic_mastercard);
                            paymentTypeIconUnselected.setImageDrawable(BitmapUtils.getTintedPaymentIcon(R.drawable.ic_mastercard, R.color.secondary_accent_color));
                        }
                    }
                    else {
                        paymentTypeIcon.setImageDrawable(BitmapUtils.getPaymentIcon(R.drawable.ic_bank_card));
                        paymentTypeIconUnselected.setImageDrawable(BitmapUtils.getTintedPaymentIcon(R.drawable.ic_bank_card, R.color.secondary_accent_color));
                    }

                    if(info != null)
                    {
                        // Only an entity client shows the selected card's name with the bonus
                        // description; any other client type, or missing bonus info, falls back to
                        // the first selected card for the order.
                        switch (info.getClientType()) {
                            case ENTITY:

                                if(paymentCard != null)
                                    paymentTypeName.setText(paymentCard.getName());

                                paymentTypeSubtitle.setText(info.getDescription());
                                paymentTypeSubtitle.setVisibility(View.VISIBLE);
                                break;

                            default:
                                showFallbackPaymentType();
                                break;
                        }
                    }else {
                        showFallbackPaymentType();
                    }

                    // Runs last in this branch, so hidden payment details clear the subtitle even
                    // after the entity case filled it.
                    if(AppSettings.getInstance().isPaymentDetailsHidden()){
                        paymentTypeSubtitle.setVisibility(View.INVISIBLE);
                        paymentTypeSubtitle.setText(null);
                    }

                    paymentTypeIcon.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                    paymentTypeIconUnselected.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                    break;

                case "cash":
                    setImageLayout(false);

                    paymentTypeIcon.setImageDrawable(BitmapUtils.getPaymentIcon(R.drawable.ic_cash_small));
                    paymentTypeIconUnselected.setImageDrawable(BitmapUtils.getTintedPaymentIcon(R.drawable.ic_cash_small, R.color.secondary_accent_color));
                    paymentTypeName.setText(R.string.select_payment_options_cash);
                    paymentTypeSubtitle.setText(null);
                    paymentTypeSubtitle.setVisibility(View.INVISIBLE);

                    // Cash always shows the cash title; only an entity client also gets the bonus
                    // description as subtitle.
                    if(info != null)
                    {
                        switch (info.getClientType()) {
                            case ENTITY:
                                paymentTypeName.setText(R.string.select_payment_options_cash);
                                paymentTypeSubtitle.setText(info.getDescription());
                                paymentTypeSubtitle.setVisibility(View.VISIBLE);
                                break;
                            default:
                                paymentTypeName.setText(R.string.select_payment_options_cash);
                                paymentTypeSubtitle.setText(null);
                                paymentTypeSubtitle.setVisibility(View.INVISIBLE);
                                break;
                        }
                    }

                    paymentTypeIcon.setScaleType(ImageView.ScaleType.CENTER);
                    paymentTypeIconUnselected.setScaleType(ImageView.ScaleType.CENTER);
                    break;
            }
        }
        else {
            // Reached when calc mode is on or fewer than two features are enabled; INVISIBLE here
            // replaces the GONE that updateGuidelines may have set, because this runs after it in
            // fillContainer.
            paymentTypeIcon.setImageDrawable(null);

            paymentTypeIconUnselected.setImageDrawable(null);

            paymentTypeName.setText(null);
            paymentTypeSubtitle.setText(null);

            paymentGroup.setVisibility(View.INVISIBLE);
        }
    }

    //region Requirements tab methods
    private void updateRequirementsTab() {
        // Fills the requirements tab only when requirements are enabled and at least two features
        // are on; the badge counts the requirements returned for the selected crew type.
        RequirementsManager reqManager = RequirementsManager.getInstance();
        if (reqManager.isEnabled() && !hasLessThanTwoFeatures()) {
            requirementsLabel.setText(R.string.requirements_views_list_title);
            requirementsIcon.setImageDrawable(BitmapUtils.getIcon(R.drawable.ic_requirements));
            requirementsIconUnselected.setImageDrawable(BitmapUtils.getTintedIcon(R.drawable.ic_requirements, R.color.secondary_accent_color));

            requirementsGroup.setVisibility(View.VISIBLE);

            CrewType crewType = ru.zenrenix.taxophone.core.crewtypes.CrewTypeManager.getInstance().getSelectedCrewType();
            // With no selected crew type, the tab is shown but the badge keeps its previous text
            // and visibility.
            if (crewType == null) {
                return;
            }

            // The two flags are passed through to RequirementsManager; a null result is treated
            // like an empty list.
            List<Requirement> requirements = reqManager.getRequirements(
                    crewType, true, false);

            if (requirements == null || requirements.isEmpty()) {
                requirementsCounter.setVisibility(View.INVISIBLE);
                requirementsCounter.setText(null);
            } else {
                // For example, three requirements give the badge the text "3", which is tinted
                // with the accent colour before it becomes visible.
                requirementsCounter.setText(String.valueOf(requirements.size()));
                tintRequirementsCounter();
                requirementsCounter.setVisibility(View.VISIBLE);
            }
        }
        else {
            // Requirements disabled or fewer than two features: clears the badge, label and icons
            // and hides the group, overriding the visibility updateGuidelines set.
            requirementsCounter.setText(null);
            requirementsLabel.setText(null);
            requirementsIcon.setImageDrawable(null);
            requirementsIconUnselected.setImageDrawable(null);
            requirementsGroup.setVisibility(View.INVISIBLE);
            requirementsCounter.setVisibility(View.INVISIBLE);
        }
    }
    //endregion

    private void setImageLayout(boolean isweight) {
        // Resizes the payment icon. With isweight true, icon_size is scaled by 1.4 and the small
        // top margin is used; with false, icon_size and the medium margin are kept. For example, a
        // 40px icon_size becomes 56 by 56, and int casts drop fractions.
        ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) paymentTypeIcon.getLayoutParams();
        int height2 = (int) (getResources().getDimension(R.dimen.icon_size) * (isweight ? 1.4f : 1.0));
        int width = (int) (getResources().getDimension(R.dimen.icon_size) * (isweight ? 1.4f : 1.0));
        layoutParams.height = height2;
        layoutParams.width = width;
        layoutParams.topMargin = (int) (isweight ? getResources().getDimension(R.dimen.small_margin) : getResources().getDimension(R.dimen.medium_margin));
        // Only paymentTypeIcon's params change; the unselected icon is just asked to lay out
        // again.
        paymentTypeIcon.setLayoutParams(layoutParams);
        paymentTypeIcon.requestLayout();
        paymentTypeIconUnselected.requestLayout();
        }

    //region Pre order date tab methods
    private void updatePreOrderTimeTab() {
        // For a draft not set for now, shows the pre-order date formatted by ServerClock, plus the
        // flight number when OrderManager requires it.
        OrderManager orderManager = OrderManager.getInstance();
        if (orderManager.isLocationEnabled() && !hasLessThanTwoFeatures()) {
            preOrderLabel.setText(R.string.requirements_views_pre_order_time);
            OrderModel draft = orderManager.getDraft();
            // getDraft is used without a null check, so it must return an order whenever location
            // is enabled.
            if (!draft.isNow()) {
                Date date = draft.getPreOrderDate();
                String dateText = ServerClock.getInstance().formatDate(date);
                dateTimeView.setText(dateText);
                dateTimeView.setVisibility(View.VISIBLE);

                if (orderManager.isFlightNumberRequired()) {
                    // An empty or null flight number leaves flightNumberView as it was.
                    if (!TextUtils.isEmpty(draft.getFlightNumber())) {
                        flightNumberView.setText(draft.getFlightNumber());
                        flightNumberView.setVisibility(View.VISIBLE);
                    }
                }
            }
            else{
                // For an immediate order, both the date and the flight number are cleared and
                // hidden.
                dateTimeView.setText(null);
                dateTimeView.setVisibility(View.INVISIBLE);

                flightNumberView.setText(null);
                flightNumberView.setVisibility(View.INVISIBLE);
            }
        }
        else {
            // Location disabled or fewer than two features: texts are cleared and the group
            // hidden, while flightNumberView's own visibility is left unchanged.
            dateTimeView.setText(null);
            flightNumberView.setText(null);
            preOrderLabel.setText(null);
            dateTimeView.setVisibility(View.INVISIBLE);
            preOrderTimeGroup.setVisibility(View.INVISIBLE);
        }
    }

    //endregion

    @Override
    protected void fillContainer() {

        // Refreshes only while the view is shown. updateGuidelines runs first because the tab
        // updates that follow may change the same groups' visibility, and their setting is the one
        // that stays.
        if (isShown()) {
            updateGuidelines();
            applyFixedHeight();
            updatePaymentTab();
            updateRequirementsTab();
            updatePreOrderTimeTab();
        }
    }

    /**
     * Returns false when no bonus info is available; otherwise returns the info's own entity flag.
     */
    public boolean isEntityClient(){
        boolean isEntity = false;
        BonusInfo info = ru.zenrenix.taxophone.core.account.AccountHolder.getInstance().getBonusInfo();
        if(info != null)
            isEntity = info.isEntity();

        return isEntity;
    }

    /**
     * Returns false when no bonus info is available; otherwise returns the info's own individual
     * flag.
     */
    public boolean isIndividualClient(){
        boolean isIndividual = false;
        BonusInfo info = AccountHolder.getInstance().getBonusInfo();
        if(info != null)
            isIndividual = info.isIndividual();

        return isIndividual;
    }

    /**
     * True when any two of the three features are on. The three-way clause is already covered by
     * the pairs, so for the same settings this is the opposite of hasLessThanTwoFeatures.
     */
    public boolean hasAtLeastTwoFeatures() {
        boolean isPaymentEnabled = PaymentManager.getInstance().isNotCalcMode();
        boolean isRequirementsEnabled = RequirementsManager.getInstance().isEnabled();
        boolean isDatePreOrderEnabled = OrderManager.getInstance().isLocationEnabled();

        return (isPaymentEnabled && isRequirementsEnabled && isDatePreOrderEnabled)
            || (isPaymentEnabled && isRequirementsEnabled)
            || (isRequirementsEnabled && isDatePreOrderEnabled)
            || (isPaymentEnabled && isDatePreOrderEnabled);
    }

    public boolean hasLessThanTwoFeatures() {
        // Counts the enabled features; for example, payment on, requirements off and location on
        // give 2, so the result is false. The update methods clear their tabs when this is true.
        int featuresCount = (PaymentManager.getInstance().isNotCalcMode() ? 1 : 0)
                + (RequirementsManager.getInstance().isEnabled() ? 1 : 0)
                + (OrderManager.getInstance().isLocationEnabled() ? 1 : 0);

        return featuresCount < 2;
    }

    @Override
    public void onClick(View view) {
        // Dispatches by the tapped view's id; any id other than the three tab areas is ignored.
        switch (view.getId()) {
            case R.id.payment_type_tab_view: {
                if (listener != null) {
                    listener.onPaymentTabClick();
                }
            } break;

            case R.id.requirements_tab_view: {
                if (listener != null) {
                    listener.onRequirementsTabClick();
                }
            } break;

            case R.id.pre_order_time_tab_view: {
                if (listener != null) {
                    listener.onPreOrderTimeTabClick();
                }
            } break;
        }
    }

    /**
     * Stores the minimum height, which is applied on the next fillContainer rather than here.
     */
    public void setHeight(int height) {
        fixedHeight = height;
    }

    public void setListener(TabActionListener listener) {
        this.listener = listener;
    }

    /**
     * Maps a requested tab to a holder, falling back when that feature is off. Tab 0 highlights
     * requirements, or payment if requirements are off, or otherwise nothing. Tab 1 highlights
     * payment, or pre-order if payment is off. Tab 2 highlights pre-order only when it is enabled.
     * Changes are always animated.
     */
    public void setSelectedTab(int tab) {
        boolean isPaymentEnabled = PaymentManager.getInstance().isNotCalcMode();
        boolean isRequirementsEnabled = RequirementsManager.getInstance().isEnabled();
        boolean isDatePreOrderEnabled = OrderManager.getInstance().isLocationEnabled();

        switch (tab) {
            case 0: {
                if (isRequirementsEnabled) {
                    updateTabSelection(createTabHolder(0), true);
                }
                else if (isPaymentEnabled) {
                    updateTabSelection(createTabHolder(1), true);
                }
            } break;

            case 1: {
                if (isPaymentEnabled) {
                    updateTabSelection(createTabHolder(1), true);
                }
                else{
                    updateTabSelection(createTabHolder(2), true);
                }
            } break;

            case 2: {
                if (isDatePreOrderEnabled) {
                    updateTabSelection(createTabHolder(2), true);
                }
            } break;
        }
    }

    /**
     * Holds one set of tab views per slot. The slot names are positions, not tabs: createTabHolder
     * reorders the views so that the payment slots hold whichever tab is highlighted.
     */
    private static class TabHolder {
        View tabPayment;
        View tabRequirements;
        View tabPreOrder;

        TextView paymentLabel;
        TextView requirementsLabel;
        TextView preOrderLabel;

        ImageView paymentIcon;
        ImageView requirementsIcon;
        ImageView preOrderIcon;

        ImageView paymentIconUnselected;
        ImageView requirementsIconUnselected;
        ImageView preOrderIconUnselected;

        TabHolder(
                View tabPayment,
                View tabRequirements,
                View tabPreOrder,

                TextView paymentLabel,
                TextView requirementsLabel,
                TextView preOrderLabel,

                ImageView paymentIcon,
                ImageView requirementsIcon,
                ImageView preOrderIcon,

                ImageView paymentIconUnselected,
                ImageView requirementsIconUnselected,
                ImageView preOrderIconUnselected) {

            this.tabPayment = tabPayment;
            this.tabRequirements = tabRequirements;
            this.tabPreOrder = tabPreOrder;

            this.paymentLabel = paymentLabel;
            this.requirementsLabel = requirementsLabel;
            this.preOrderLabel = preOrderLabel;

            this.paymentIcon = paymentIcon;
            this.requirementsIcon = requirementsIcon;
            this.preOrderIcon = preOrderIcon;

            this.paymentIconUnselected = paymentIconUnselected;
            this.requirementsIconUnselected = requirementsIconUnselected;
            this.preOrderIconUnselected = preOrderIconUnselected;
        }
    }

    /**
     * Implemented by the owner of this view to react to taps on each of the three tab areas;
     * registered through setListener.
     */
    public interface TabActionListener {
        void onPaymentTabClick();
        void onRequirementsTabClick();
        void onPreOrderTimeTabClick();
    }
}
