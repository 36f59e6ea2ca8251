/*
 * Shows crew types in a RecyclerView, drawing each row's name, image, tariff badge, price and
 * selection highlight from the shared CrewTypeManager, OrderManager and PaymentManager singletons
 * rather than from the adapter's own state. setCrewTypes replaces the list and rebinds every row.
 * Each bind runs the name, bindImage, the tariff checks, bindPrice and then the highlight and
 * alpha, all read fresh from the managers. A row click only tracks the last choice in selectedType
 * and reports it through OnCrewTypeClickListener, so the drawn selection changes only when the
 * managers change and rows are bound again.
 */
package ru.zenrenix.taxophone.view.adapters;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.ColorUtils;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.TaxophoneApplication;
import ru.zenrenix.taxophone.auth.AuthManager;
import ru.zenrenix.taxophone.core.crewtypes.CrewTypeManager;
import ru.zenrenix.taxophone.order_flow.OrderManager;
import ru.zenrenix.taxophone.address.AddressBeforeCreating;
import ru.zenrenix.taxophone.payment.PaymentManager;
import ru.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import ru.zenrenix.taxophone.provider.crew_types_provider.models.CrewTypeSpecial;
import ru.zenrenix.taxophone.provider.order_provider.models.preliminary_cost_calculating_models.OrderPreliminaryInfo;
import ru.zenrenix.taxophone.utils.BitmapUtils;
import ru.zenrenix.taxophone.view.adapters.base.BaseRecyclerAdapter;

public class CrewTypeAdapter extends BaseRecyclerAdapter<CrewTypeAdapter.CrewTypeViewHolder> {

    /**
     * Read once when the class loads, through the application instance. It takes one argument, the
     * formatted amount, and is used wherever a row shows the type's minimal cost instead of a
     * computed cost.
     */
    private static final String minimalCostFormat = TaxophoneApplication.instance().getString(R.string.available_crew_minimal_cost_format_from);

    private List<CrewType> crewTypes = new ArrayList<>();
    /**
     * Last type picked by a click in this adapter. It only drives the select and unselect toggle
     * in onItemClick, while highlighting reads CrewTypeManager. Clearing it makes the next click
     * on any type count as a fresh selection.
     */
    private CrewType selectedType;

    private OnCrewTypeClickListener listener;

    /**
     * Built once per adapter and shared by every selected row. It is null when the drawable cannot
     * be loaded, and bind then falls back to the unselected background.
     */
    private final LayerDrawable selectedBackground = createSelectedBackground();

    /**
     * True only when the order can take a priced crew choice: the user holds an auth token, driver
     * calls are enabled, the order is synced, the type is neither without cost nor optional, the
     * draft has an address with a title, and the order is not marked as without crew. The checks
     * run in that order and the first failing one returns false. bindPrice uses the result to
     * choose between the computed cost and the type's minimal cost.
     */
    private boolean canSelectCrewType(CrewType crewType) {
        AuthManager authManager = AuthManager.getInstance();
        if (!authManager.hasAuthToken()) {
            return false;
        }
        OrderManager orderManager = OrderManager.getInstance();
        if (!orderManager.isDriverCallEnabled()) {
            return false;
        }
        if (!orderManager.isOrderSynced()) {
            return false;
        }
        if (crewType.isWithoutCost() || crewType.isOptional()) {
            return false;
        }

        boolean isOrderWithoutCrew = orderManager.isOrderWithoutCrew();
        AddressBeforeCreating addressBefore = orderManager.getDraft().getAddress();
        return (addressBefore != null) && (!addressBefore.hasNoTitle()) && (!isOrderWithoutCrew);
    }

    /**
     * Tints the rounded-corner layers with the accent color at rising, very low alpha values: 3 of
     * 255 is about 1% opacity and 25 about 10%. The resource must load as a LayerDrawable whose
     * layers with these ids are GradientDrawables, because every cast here depends on that. A null
     * drawable makes the method return null.
     */
    private LayerDrawable createSelectedBackground() {
        Context context = TaxophoneApplication.instance();
        LayerDrawable background = (LayerDrawable) ContextCompat.getDrawable(context, R.drawable.rounded_corners_background);
        if (background == null) {
            return null;
        }
        ((GradientDrawable) background.findDrawableByLayerId(R.id.item_0)).setColor(ColorUtils.setAlphaComponent(context.getResources().getColor(R.color.accent), 3));
        ((GradientDrawable) background.findDrawableByLayerId(R.id.item_1)).setColor(ColorUtils.setAlphaComponent(context.getResources().getColor(R.color.accent), 5));
        ((GradientDrawable) background.findDrawableByLayerId(R.id.item_2)).setColor(ColorUtils.setAlphaComponent(context.getResources().getColor(R.color.accent), 7));
        ((GradientDrawable) background.findDrawableByLayerId(R.id.item_3)).setColor(ColorUtils.setAlphaComponent(context.getResources().getColor(R.color.accent), 9));
        ((GradientDrawable) background.findDrawableByLayerId(R.id.item_4)).setColor(ColorUtils.setAlphaComponent(context.getResources().getColor(R.color.accent), 12));
        ((GradientDrawable) background.findDrawableByLayerId(R.id.item_5)).setColor(ColorUtils.setAlphaComponent(context.getResources().getColor(R.color.accent), 16));
        ((GradientDrawable) background.findDrawableByLayerId(R.id.item_6)).setColor(ColorUtils.setAlphaComponent(context.getResources().getColor(R.color.accent), 20));
        ((GradientDrawable) background.findDrawableByLayerId(R.id.item_7)).setColor(ColorUtils.setAlphaComponent(context.getResources().getColor(R.color.accent), 23));
        ((GradientDrawable) background.findDrawableByLayerId(R.id.item_8)).setColor(ColorUtils.setAlphaComponent(context.getResources().getColor(R.color.accent), 25));
        ((GradientDrawable) background.findDrawableByLayerId(R.id.item_10)).setColor(ColorUtils.setAlphaComponent(context.getResources().getColor(R.color.accent), 2));
        return background;
    }

    /**
     * Resets only the click toggle state. Nothing is rebound, and the highlight still follows
     * CrewTypeManager.
     */
    public void clearSelection() {
        selectedType = null;
    }

    @Override
    public void onBindViewHolder(@NonNull CrewTypeViewHolder holder, int position) {
        // Holders are kept out of the recycle pool, so a row that scrolls away is not reused for
        // another type. This matters because some binds leave state untouched: the strike-through
        // flag is only ever added, and the early returns in bindPrice skip setting the text color.
        holder.setIsRecyclable(false);
        holder.bind(crewTypes.get(position));
    }

    @NonNull
    @Override
    public CrewTypeViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View view = inflater.inflate(R.layout.list_item_crew_type_new, parent, false);

        return new CrewTypeViewHolder(view);
    }

    /**
     * Stores the caller's list itself, not a copy, so later changes to it show only after another
     * notify call. A null list makes getItemCount report zero rows.
     */
    public void setCrewTypes(List<CrewType> crewTypes) {
        this.crewTypes = crewTypes;
        notifyDataSetChanged();
    }

    public void setCompactMode(boolean enabled) {
    }

    public void setOnCrewTypeClickListener(OnCrewTypeClickListener listener) {
        this.listener = listener;
    }

    @Override
    public int getItemCount() {
        return crewTypes != null ? crewTypes.size() : 0;
    }

    /**
     * onCrewTypeSelected fires for a new choice or for any click on a super type.
     * onCrewTypeUnselected fires when a deselectable or optional type is clicked again.
     */
    public interface OnCrewTypeClickListener {
        void onCrewTypeSelected(CrewType crewType);

        void onCrewTypeUnselected(CrewType crewType);
    }

    public class CrewTypeViewHolder extends RecyclerView.ViewHolder {

        private final ImageView crewImage;
        private final ImageView tariffIcon;
        private final TextView typeName;
        private final TextView minPrice;
        private final View borderView;
        private final TextView priceWithDiscount;
        private final TextView superTypeName;

        public CrewTypeViewHolder(@NonNull View itemView) {
            super(itemView);

            // Clicks are taken on the root layout, not on the whole item view.
            ConstraintLayout root = itemView.findViewById(R.id.root);
            crewImage = itemView.findViewById(R.id.crew_image);
            tariffIcon = itemView.findViewById(R.id.inc_image_view);
            typeName = itemView.findViewById(R.id.type_name);
            minPrice = itemView.findViewById(R.id.min_price);
            borderView = itemView.findViewById(R.id.border_view);
            priceWithDiscount = itemView.findViewById(R.id.price_with_discount);
            superTypeName = itemView.findViewById(R.id.super_type_name);

            root.setOnClickListener(this::onItemClick);
        }

        /**
         * Returns the parent of the type selected in CrewTypeManager, as getParentType resolves
         * it, or null when nothing is selected. bind compares its name with a super type row's
         * name.
         */
        @Nullable
        private CrewType getSelectedCrewType() {
            CrewType crewType = CrewTypeManager.getInstance().getSelectedType();
            return crewType != null ? CrewTypeManager.getInstance().getParentType(crewType) : null;
        }

        /**
         * Adds the flag with a bitwise OR, so repeated binds keep it set. The crossed-out view
         * shows text only when bindPrice puts the raw cost there.
         */
        private void applyStrikeThrough() {
            priceWithDiscount.setPaintFlags(priceWithDiscount.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
        }

        /**
         * With tariffs visible, a row counts as selected only when its id equals the selected
         * type's id. Otherwise rows match by the parent's name, so a super type row lights up when
         * any of its children is selected. When the selected type has no parent, the row must
         * equal the selected type itself. Example: with tariffs hidden, a selected child whose
         * parent is named Comfort highlights the row named Comfort.
         */
        private boolean isCrewTypeSelected(CrewType crewType) {
            CrewType selectedCrewType = CrewTypeManager.getInstance().getSelectedType();
            boolean isTariffVisible = OrderManager.getInstance().isTariffVisible();
            if (isTariffVisible) {
                return selectedCrewType != null && crewType.getId().equals(selectedCrewType.getId());
            }
            CrewType selectedSuperCrewType = CrewTypeManager.getInstance().getParentType(selectedCrewType);

            return (selectedSuperCrewType != null && crewType.getName().equals(selectedSuperCrewType.getName()))
                    || (selectedSuperCrewType == null && selectedCrewType != null && selectedCrewType.equals(crewType));
        }

        /**
         * A repeat click on the same type, matched by id, unselects it only if the type is
         * deselectable or optional, and selectedType is cleared only when a listener is set. A
         * different type, the first click, or any click on a super type selects and notifies, even
         * when that type is already chosen. A click on a type equal to selectedType that is not a
         * super type does nothing.
         */
        private void onItemClick(View view) {
            int position = getAdapterPosition();
            // getAdapterPosition returns NO_POSITION (-1) while the holder has no current
            // position, and such clicks are dropped.
            if (position < 0 || position >= crewTypes.size()) {
                return;
            }
            CrewType crewType = crewTypes.get(position);
            if (selectedType != null
                    && selectedType.getId().equals(crewType.getId())
                    && (crewType.isDeselectable() || crewType.isOptional())) {
                if (listener != null) {
                    listener.onCrewTypeUnselected(crewType);
                    selectedType = null;
                }
            } else if (selectedType == null || !selectedType.equals(crewType) || crewType.isSuperType()) {
                selectedType = crewType;
                if (listener != null) {
                    listener.onCrewTypeSelected(crewType);
                }
            }
        }

        /**
         * True only when the preliminary cost for this type is marked REDUCED. Under coordinate
         * tracking, only types in the NORMAL group can report a tariff kind. Without preliminary
         * info the result is false. isIncreasedTariff below follows the same steps for INCREASED.
         */
        private boolean isReducedTariff(CrewType crewType) {
            if (OrderManager.getInstance().isCoordinateTracking()
                    && (crewType.getGroupProperties() != CrewType.CrewGroupProperties.NORMAL)) {
                return false;
            }
            if (crewType == null) {
                return false;
            }
            OrderPreliminaryInfo orderPreliminaryInfo = OrderManager.getInstance().getPreliminaryInfo();
            if (orderPreliminaryInfo == null) {
                return false;
            }
            OrderPreliminaryInfo.Cost cost = orderPreliminaryInfo.getCost(crewType);

            return (cost.getTariffKind() == OrderPreliminaryInfo.TariffKind.REDUCED);
        }

        private boolean isIncreasedTariff(CrewType crewType) {
            if (OrderManager.getInstance().isCoordinateTracking()
                    && (crewType.getGroupProperties() != CrewType.CrewGroupProperties.NORMAL)) {
                return false;
            }
            if (crewType == null) {
                return false;
            }
            OrderPreliminaryInfo orderPreliminaryInfo = OrderManager.getInstance().getPreliminaryInfo();
            if (orderPreliminaryInfo == null) {
                return false;
            }
            OrderPreliminaryInfo.Cost cost = orderPreliminaryInfo.getCost(crewType);

            return (cost.getTariffKind() == OrderPreliminaryInfo.TariffKind.INCREASED);
        }

        /**
         * Null or empty text hides the view with INVISIBLE rather than GONE, so it keeps its space
         * in the layout.
         */
        private void setPriceWithDiscountText(String text) {
            if (text != null && !text.isEmpty()) {
                priceWithDiscount.setText(text);
                priceWithDiscount.setVisibility(View.VISIBLE);
            } else {
                priceWithDiscount.setText(null);
                priceWithDiscount.setVisibility(View.INVISIBLE);
            }
        }

        /**
         * Selected rows draw fully opaque and all others at half opacity. The crossed-out price
         * and the super type name keep their own alpha.
         */
        private void applyAlpha(CrewType crewType) {
            float alpha = isCrewTypeSelected(crewType) ? 1f : 0.5f;
            crewImage.setAlpha(alpha);
            tariffIcon.setAlpha(alpha);
            typeName.setAlpha(alpha);
            minPrice.setAlpha(alpha);
            borderView.setAlpha(alpha);
        }

        /**
         * Chooses among several price displays. Under coordinate tracking, a super type row shows
         * its own name in place of a price while any type is selected, and a selectable super
         * group shows no price. Without preliminary info, with driver calls off or for a crewless
         * order, the minimal cost is shown, as a deposit when a crew code is required. Otherwise a
         * selectable type shows its computed cost and an unselectable one its minimal cost.
         */
        private void bindPrice(CrewType crewType) {
            if (crewType != null) {
                // Hidden first, so only the branch that needs this view has to show it again.
                superTypeName.setVisibility(View.GONE);

                if (OrderManager.getInstance().isCoordinateTracking()) {
                    if (CrewTypeManager.getInstance().getSelectedType() != null && crewType.isSuperType()) {
                        superTypeName.setVisibility(View.VISIBLE);
                        superTypeName.setText(crewType.getName());

                        return;
                    } else if (crewType.getGroupProperties() == CrewType.CrewGroupProperties.SUPER_GROUP && canSelectCrewType(crewType)) {
                        minPrice.setText(null);
                        setPriceWithDiscountText(null);
                        return;
                    }
                }

                OrderManager orderManager = OrderManager.getInstance();

                // A type with id -100 shows no price
                if (crewType.getId().intValue() == -100) {
                    minPrice.setText(null);
                    setPriceWithDiscountText(null);
                    return;
                }

                PaymentManager paymentManager = PaymentManager.getInstance();
                OrderPreliminaryInfo orderPreliminaryInfo = orderManager.getPreliminaryInfo();

                if (orderPreliminaryInfo == null || !orderManager.isDriverCallEnabled() || orderManager.isOrderWithoutCrew()) {
                    // A minimal cost of zero or less leaves the price empty rather than showing a
                    // zero amount.
                    if (crewType.getMinimalCost() > 0) {
                        String priceText = OrderManager.getInstance().isCrewCodeRequired() ?
                                PaymentManager.getInstance().formatDeposit(crewType.getMinimalCost()) :
                                String.format(minimalCostFormat, paymentManager.formatAmount(crewType.getMinimalCost()));

                        minPrice.setText(priceText);
                    } else {
                        minPrice.setText(null);
                    }
                    setPriceWithDiscountText(null);
                    return;
                }

                // The saved-route flag is set on special types before the cost lookup below, which
                // takes the type object.
                if (crewType instanceof CrewTypeSpecial) {
                    crewType.setRouteSaved(orderManager.isRouteSaved());
                }

                OrderPreliminaryInfo.Cost cost = orderPreliminaryInfo.getCost(crewType);

                if (canSelectCrewType(crewType)) {
                    if (!OrderManager.getInstance().isCrewCodeRequired()) {

                        // applyMinAmount may raise the cost to a payment minimum. When it does and
                        // tips are on the order, the raised amount becomes the main price and the
                        // computed cost moves to the crossed-out view. Example: a cost of 350
                        // raised to 400 shows ~400 above a struck ~350, with both amounts as
                        // formatAmount renders them.
                        double minCost = PaymentManager.getInstance().applyMinAmount(cost.getCost());

                        if (minCost != cost.getCost() && PaymentManager.getInstance().hasTipsOnOrder()) {
                            String actualPrice = paymentManager.formatAmount(cost.getCost());
                            String minimalCost = paymentManager.formatAmount(minCost);

                            // Fixed-cost types and costs of zero or less get no ~ prefix, while
                            // every other cost is marked as approximate.
                            String prefix = crewType.isFixedCost() || !(cost.getCost() > 0) ? "" : "~";

                            minPrice.setText(String.format("%1$s%2$s", prefix, minimalCost));

                            setPriceWithDiscountText(String.format("%1$s%2$s", prefix, actualPrice));

                        } else {

                            String actual = paymentManager.formatAmount(cost.getCost());
                            String prefix = crewType.isFixedCost() || !(cost.getCost() > 0) ? "" : "~";

                            minPrice.setText(String.format("%1$s%2$s", prefix, actual));

                            setPriceWithDiscountText(null);
                        }

                    } else {
                        String price = PaymentManager.getInstance().formatDeposit(cost.getCost());
                        String prefix = crewType.isFixedCost() || !(cost.getCost() > 0) ? "" : "~";
                        minPrice.setText(String.format("%1$s%2$s", prefix, price));
                    }

                } else {
                    if (crewType.getMinimalCost() > 0) {
                        String priceText;
                        if (!OrderManager.getInstance().isCrewCodeRequired()) {
                            priceText = String.format(minimalCostFormat, paymentManager.formatAmount(crewType.getMinimalCost()));
                        } else {
                            String price = PaymentManager.getInstance().formatDeposit(crewType.getMinimalCost());
                            priceText = String.format(minimalCostFormat, price);
                        }
                        minPrice.setText(priceText);
                    } else {
                        minPrice.setText(null);
                    }
                }

                Context context = TaxophoneApplication.instance();
                // Reached only when no early return fired. The price turns the accent color
                // whenever the preliminary cost is marked increased or reduced, matching the badge
                // that bind shows.
                minPrice.setTextColor(ContextCompat.getColor(context, isIncreasedTariff(crewType) || isReducedTariff(crewType) ? R.color.accent : android.R.color.black));
            } else {
                minPrice.setText(null);
                setPriceWithDiscountText(null);
            }
        }

        /**
         * Without coordinate tracking, each row shows its own image. With it, a row shows the
         * selected type's image when that type is among the row's siblings, else the first
         * sibling's image, else its own, so a group row follows the pick made within it.
         */
        private void bindImage(CrewType crewType) {
            if (crewType != null) {
                if (!OrderManager.getInstance().isCoordinateTracking()) {
                    crewImage.setImageBitmap(CrewType.loadBitmap(crewType.getImageData()));
                } else {
                    CrewType selected = CrewTypeManager.getInstance().getSelectedType();

                    List<CrewType> crewTypes = CrewTypeManager.getInstance().getSiblingTypes(crewType);

                    if (selected != null && !crewTypes.isEmpty() && crewTypes.contains(selected)) {
                        crewImage.setImageBitmap(CrewType.loadBitmap(selected.getImageData()));
                    } else if (!crewTypes.isEmpty() && crewTypes.get(0) != null) {
                        crewImage.setImageBitmap(CrewType.loadBitmap(crewTypes.get(0).getImageData()));
                    } else {
                        crewImage.setImageBitmap(CrewType.loadBitmap(crewType.getImageData()));
                    }
                }
            }
        }

        /**
         * Fills a row in a fixed order: name, image, tariff badge, price, then background and
         * alpha, the last two based on isCrewTypeSelected. A null type leaves the row untouched.
         */
        void bind(CrewType crewType) {
            if (crewType != null) {
                applyStrikeThrough();

                if (crewType.isSuperType()) {
                    CrewType selectedSuperType = getSelectedCrewType();
                    // A super type row shows the placeholder --- until the selected type's parent
                    // has the same name. It then shows the selected child's name, or its own name
                    // if no child is selected.
                    if (selectedSuperType == null || !selectedSuperType.getName().equals(crewType.getName())) {
                        typeName.setText("---");
                    } else {
                        CrewType selectedSubType = CrewTypeManager.getInstance().getSelectedType();
                        if (selectedSubType != null) {
                            typeName.setText(selectedSubType.getName());
                        } else {
                            typeName.setText(crewType.getName());
                        }
                    }
                } else {
                    typeName.setText(crewType.getName());
                }

                bindImage(crewType);

                boolean isIncreasedTariff = isIncreasedTariff(crewType);
                boolean isReducedTariff = isReducedTariff(crewType);

                if (isIncreasedTariff) {
                    Drawable icon = BitmapUtils.loadDrawable(R.drawable.icon_tariff_increased);
                    tariffIcon.setImageDrawable(icon);
                } else if (isReducedTariff) {
                    Drawable icon = BitmapUtils.loadDrawable(R.drawable.icon_tariff_decreased);
                    tariffIcon.setImageDrawable(icon);
                } else {
                    tariffIcon.setImageDrawable(null);
                }

                // INVISIBLE keeps the badge's space in the layout when neither tariff kind
                // applies.
                tariffIcon.setVisibility(isIncreasedTariff || isReducedTariff ? View.VISIBLE : View.INVISIBLE);

                bindPrice(crewType);

                // A null shared background falls back to the unselected look even for a selected
                // row.
                if (isCrewTypeSelected(crewType) && selectedBackground != null) {
                    borderView.setBackground(selectedBackground);
                } else {
                    borderView.setBackgroundResource(R.drawable.rounded_corners_background_unselected);
                }

                applyAlpha(crewType);
            }
        }
    }

}
