/*
 * Fills a RecyclerView list with one inflated list_item_crew row per crew type passed to
 * setCrewTypes. Each holder keeps only its cached views and reads the shared singletons
 * (OrderManager, CrewTypeManager, AppSettings, PaymentManager) on every bind, so a row reflects a
 * change in those only after it is rebound. bind runs text, background, image, description
 * trimming, selection alpha, cost and tariff icon steps in that order, and the cost step can
 * overwrite alpha set by the selection step. For the cost, bind chooses between a computed
 * preliminary trip cost for the draft order and a "from" minimal cost for the crew type, depending
 * on the departure, destination, sync state and settings.
 */
package ru.zenrenix.taxophone.view.adapters;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;

import java.util.List;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.TaxophoneApplication;
import ru.zenrenix.taxophone.core.crewtypes.CrewTypeManager;
import ru.zenrenix.taxophone.order_flow.OrderManager;
import ru.zenrenix.taxophone.address.AddressBeforeCreating;
import ru.zenrenix.taxophone.payment.PaymentManager;
import ru.zenrenix.taxophone.core.settings.AppSettings;
import ru.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import ru.zenrenix.taxophone.provider.crew_types_provider.models.CrewTypeSpecial;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.OrderModel;
import ru.zenrenix.taxophone.provider.order_provider.models.preliminary_cost_calculating_models.OrderPreliminaryInfo;
import ru.zenrenix.taxophone.utils.BitmapUtils;
import ru.zenrenix.taxophone.utils.ScreenUtils;
import ru.zenrenix.taxophone.view.adapters.base.BaseRecyclerAdapter;

/**
 * Holds no selection state of its own; the selected crew type is read from CrewTypeManager when a
 * row binds, so a selection change shows only on rows that are rebound.
 */
public class CrewListAdapter extends BaseRecyclerAdapter<CrewListAdapter.CrewViewHolder> {
    /**
     * Application context, used for Glide so image requests follow the application's lifecycle
     * rather than a screen's.
     */
    private final Context context = TaxophoneApplication.instance();
    /**
     * Null until setCrewTypes is called; getItemCount reports zero while it is null.
     */
    private List<CrewType> crewTypes;

    /**
     * Views are looked up once in the constructor, and bind refills them for each position because
     * RecyclerView reuses holders. Several steps therefore reset state a previous bind may have
     * left, such as strike-through, visibility or a pending Glide request.
     */
    public class CrewViewHolder extends RecyclerView.ViewHolder {
        private final View itemView;
        private final TextView groupNameView;
        private final TextView groupCostView;
        private final TextView groupFinalCostView;
        private final TextView groupDescView;
        private final ImageView groupImageView;
        private final ImageView incImageView;
        private final ProgressBar loadWaitBar;

        /**
         * Called from bindCost and again inside both cost binders, so its inputs are read several
         * times during one bind.
         */
        private boolean shouldShowPreliminaryCost() {
            OrderManager orderManager = OrderManager.getInstance();
            OrderModel order = orderManager.getDraft();
            AddressBeforeCreating departure = orderManager.getDeparture();
            AddressBeforeCreating destination = order.getDestination();
            boolean isOrderSynced = OrderManager.getInstance().isOrderSynced();

            // isDepartureFilledIn is true when the departure is null or empty, so the negated use
            // below requires a non-null, non-empty departure.
            boolean isDepartureFilledIn = departure == null || departure.isEmpty();
            // True only for a synced order whose destination is null or empty; an unsynced order
            // never makes this true.
            boolean isDestinationFilledInOrSynced = isOrderSynced && (destination == null || destination.isEmpty());
            boolean cashForTripEnabled = AppSettings.getInstance().isCashForTripEnabled();

            return  orderManager.isDriverCallEnabled() &&
                    !cashForTripEnabled &&
                    !isDepartureFilledIn &&
                    !isDestinationFilledInOrSynced &&
                    !orderManager.isOrderWithoutCrew();
        }

        public CrewViewHolder(View view) {
            super(view);
            itemView = view;
            groupNameView = itemView.findViewById(R.id.crew_group_name);
            groupCostView = itemView.findViewById(R.id.crew_group_cost);
            groupFinalCostView = itemView.findViewById(R.id.crew_group_final_cost);
            loadWaitBar = itemView.findViewById(R.id.image_load_wait_bar);
            groupImageView = itemView.findViewById(R.id.crew_group_image);
            groupDescView = itemView.findViewById(R.id.crew_group_desc);
            incImageView = itemView.findViewById(R.id.inc_image_view);
        }

        /**
         * Compares with equals against CrewTypeManager's selection; a null selection gives the
         * unselected background.
         */
        private void updateBackground(CrewType crewType) {
            if (crewType.equals(CrewTypeManager.getInstance().getSelectedCrewType()))
                itemView.setBackgroundResource(R.drawable.super_group_background_selected);
            else
                itemView.setBackgroundResource(R.drawable.super_group_background);
        }

        /**
         * Line counts are only known after layout, so the cap of 10 lines is applied in a global
         * layout callback.
         */
        private void limitDescLines(TextView desc) {
            final int MAX_LINES = 10;
            desc.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    // Removed first so the check runs once for this registration instead of on
                    // every later layout pass.
                    desc.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    if (desc.getLineCount() > MAX_LINES) {
                        // Trim the text
                        int lineEndIndex = desc.getLayout().getLineEnd(MAX_LINES - 1);
                        String text = desc.getText().subSequence(0, lineEndIndex - MAX_LINES) + "...";
                        desc.setText(text);
                        // setLines fixes the view's height at that many lines, in both branches.
                        desc.setLines(MAX_LINES);
                    } else {
                        // The text fits into the max number of lines, no trimming is required
                        desc.setLines(desc.getLineCount());
                    }
                }
            });
        }

        private void bindTexts(CrewType crewType) {
            groupNameView.setText(crewType.getName());
            groupDescView.setText(crewType.getDescription());
        }

        /**
         * Either loads the crew type's image or collapses the image area, then anchors the
         * description under whichever view ends up above it.
         */
        private void bindImage(CrewType peka) {
            if (peka.getImageUrl().isEmpty()) {
                // Clearing cancels any load that a previous bind of this reused holder started, so
                // a late result cannot land in a row without an image.
                Glide.with(context).clear(groupImageView);
                groupImageView.setImageDrawable(null);
                groupImageView.setVisibility(View.GONE);
                loadWaitBar.setVisibility(View.GONE);
                setDescConstraint(R.id.inc_image_view);
            } else {
                // INVISIBLE keeps the image's space while the spinner shows; the listener below
                // sets the final visibility.
                groupImageView.setVisibility(View.INVISIBLE);
                loadWaitBar.setVisibility(View.VISIBLE);

                double proportion = 0.5;
                double widthProportion = 0.4;
                // Example: with a screen width of 1080 the image is requested at 432 by 216.
                int width = (int) (ScreenUtils.getScreenWidth() * widthProportion);
                int height = (int) (width * proportion);

                Glide.with(context)
                        .load(peka.getImageUrl())
                        .diskCacheStrategy(DiskCacheStrategy.DATA)
                        .override(width, height)
                        .listener(new RequestListener<Drawable>() {
                            @Override
                            public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                                loadWaitBar.setVisibility(View.GONE);
                                groupImageView.setVisibility(View.GONE);
                                setDescConstraint(R.id.inc_image_view);
                                // Returning false lets Glide continue its normal failure handling
                                // on the target.
                                return false;
                            }

                            @Override
                            public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                                loadWaitBar.setVisibility(View.GONE);
                                groupImageView.setVisibility(View.VISIBLE);
                                // The description moves below the loaded image instead of below
                                // the tariff icon; returning false lets Glide set the drawable.
                                setDescConstraint(R.id.crew_group_image);
                                return false;
                            }
                        })
                        .into(groupImageView);
            }
        }

        /**
         * Shows the computed trip cost; bindCost calls this only after shouldShowPreliminaryCost
         * returned true.
         */
        private void bindPreliminaryCost(CrewType crewType) {
            boolean cashForTripEnabled = AppSettings.getInstance().isCashForTripEnabled();
            // A crew type with hidden cost, or cash for trip, clears and hides the final cost when
            // a preliminary cost could otherwise show.
            if ((cashForTripEnabled || crewType.isCostHidden()) && shouldShowPreliminaryCost()) {
                groupFinalCostView.setText(null);
                groupFinalCostView.setVisibility(View.GONE);
            } else {
                if (AppSettings.getInstance().isCashForTripEnabled() && shouldShowPreliminaryCost()) {
                    groupFinalCostView.setText(null);
                    groupFinalCostView.setVisibility(View.GONE);
                } else {
                    OrderPreliminaryInfo preliminaryInfo = OrderManager.getInstance().getPreliminaryInfo();
                    // Needs computed preliminary info and a synced order; otherwise the last else
                    // only clears text.
                    if (preliminaryInfo != null && shouldShowPreliminaryCost() && OrderManager.getInstance().isOrderSynced()) {
                        // A special crew type gets the order's route-saved flag before its cost is
                        // looked up.
                        if (crewType instanceof CrewTypeSpecial)
                            crewType.setRouteSaved(OrderManager.getInstance().isRouteSaved());

                        OrderPreliminaryInfo.Cost preliminaryCost = preliminaryInfo.getCost(crewType);

                        // Example: a non-fixed cost of 350 shows as "~" plus the formatted 350; a
                        // fixed cost or a cost of 0 gets no sign.
                        String costSign = !crewType.isFixedCost() && preliminaryCost.getCost() > 0 ? "~" : "";

                        boolean crewCodeRequired = OrderManager.getInstance().isCrewCodeRequired();
                        // With a crew code required, the cost is formatted as a deposit and shown
                        // without the minimum-amount check.
                        if (crewCodeRequired) {
                            String finalCostString = PaymentManager.getInstance().formatDeposit(preliminaryCost.getCost());
                            groupFinalCostView.setText(String.format("%1$s%2$s", costSign, finalCostString));
                            groupFinalCostView.setVisibility(View.VISIBLE);
                        } else {
                            double costWithMinAppliedAmountString = PaymentManager.getInstance().applyMinAmount(preliminaryCost.getCost());
                            // Exact double comparison picks the branch. Example: cost 150,
                            // applyMinAmount returns 200 and the order has tips, so the final cost
                            // view shows 150 struck through at half opacity and the second cost
                            // view shows 200.
                            if (costWithMinAppliedAmountString != preliminaryCost.getCost() && PaymentManager.getInstance().hasTipsOnOrder()) {
                                String finalCostWithMinAppliedAmount = PaymentManager.getInstance().formatAmount(preliminaryCost.getCost());
                                groupFinalCostView.setText(String.format("%1$s%2$s", costSign, finalCostWithMinAppliedAmount));
                                groupFinalCostView.setPaintFlags(groupFinalCostView.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                                // This alpha, and the 1f in the other branch, overwrite the
                                // selection alpha that bind set just before bindCost.
                                groupFinalCostView.setAlpha(0.5f);

                                String costString = PaymentManager.getInstance().formatAmount(costWithMinAppliedAmountString);
                                groupCostView.setText(String.format("%1$s%2$s", costSign, costString));
                                groupCostView.setVisibility(View.VISIBLE);
                            } else {
                                String costString = PaymentManager.getInstance().formatAmount(preliminaryCost.getCost());
                                // The strike-through is cleared because a reused holder may still
                                // carry it from a previous bind.
                                groupFinalCostView.setPaintFlags(groupFinalCostView.getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);
                                groupFinalCostView.setText(String.format("%1$s%2$s", costSign, costString));
                                groupFinalCostView.setVisibility(View.VISIBLE);
                                groupCostView.setText(null);
                                groupCostView.setVisibility(View.GONE);
                                groupFinalCostView.setAlpha(1f);
                            }
                        }

                        boolean isTariffIncreased = preliminaryCost.getTariffKind() == OrderPreliminaryInfo.TariffKind.INCREASED;
                        boolean isTariffReduced = preliminaryCost.getTariffKind() == OrderPreliminaryInfo.TariffKind.REDUCED;

                        // The color goes on groupFinalCostView and on groupCostView, the view that
                        // shows the adjusted amount in the strike-through case.
                        groupFinalCostView.setTextColor(ContextCompat.getColor(TaxophoneApplication.instance(), isTariffIncreased || isTariffReduced ? R.color.accent : R.color.primary_text_color));
                        groupCostView.setTextColor(ContextCompat.getColor(TaxophoneApplication.instance(), isTariffIncreased || isTariffReduced ? R.color.accent : R.color.primary_text_color));
                    } else {
                        // Only the final cost text is cleared here; its visibility stays as the
                        // previous bind left it. The secondary cost is hidden.
                        groupFinalCostView.setText(null);
                        groupCostView.setText(null);
                        groupCostView.setVisibility(View.GONE);
                    }
                }
            }
        }

        /**
         * Runs whichever cost path was chosen. It shows an up or down icon when this crew type's
         * tariff is increased or reduced, and hides the icon otherwise or when there is no
         * preliminary info.
         */
        private void bindTariffIcon(CrewType crewType) {
            OrderPreliminaryInfo preliminaryInfo = OrderManager.getInstance().getPreliminaryInfo();
            if (preliminaryInfo == null) {
                incImageView.setVisibility(View.GONE);
                return;
            }

            OrderPreliminaryInfo.Cost preliminaryCost = preliminaryInfo.getCost(crewType);

            boolean isTariffIncreased = preliminaryCost.getTariffKind() == OrderPreliminaryInfo.TariffKind.INCREASED;
            boolean isTariffReduced = preliminaryCost.getTariffKind() == OrderPreliminaryInfo.TariffKind.REDUCED;

            if (isTariffIncreased || isTariffReduced) {
                Drawable drawable = isTariffIncreased ? BitmapUtils.getDrawable(R.drawable.icon_tariff_increased) : BitmapUtils.getDrawable(R.drawable.icon_tariff_decreased);
                incImageView.setImageDrawable(drawable);
                incImageView.setVisibility(View.VISIBLE);
            } else {
                incImageView.setImageDrawable(null);
                incImageView.setVisibility(View.GONE);
            }
        }

        /**
         * Shows the crew type's minimal "from" cost instead of a computed trip cost, after first
         * clearing the second cost view and the strike-through a previous bind may have left.
         */
        private void bindCrewCost(CrewType crewType) {
            groupCostView.setText(null);
            groupCostView.setVisibility(View.GONE);
            groupFinalCostView.setPaintFlags(groupFinalCostView.getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);

            // A hidden cost only clears the text; the final cost view keeps its current
            // visibility.
            if (crewType != null && crewType.isCostHidden()) {
                groupFinalCostView.setText(null);
                return;
            }

            // When order details exist, the preliminary cost for this crew type is positive and
            // driver call is enabled, the final cost is hidden instead of showing the minimal
            // cost.
            if (OrderManager.getInstance().getOrderDetails() != null) {
                OrderPreliminaryInfo preliminaryInfo = OrderManager.getInstance().getPreliminaryInfo();
                if (preliminaryInfo != null && preliminaryInfo.getCost(crewType).getCost() > 0 &&
                        OrderManager.getInstance().isDriverCallEnabled()) {
                    groupFinalCostView.setText(null);
                    groupFinalCostView.setVisibility(View.GONE);
                    return;
                }
            }

            OrderManager orderManager = OrderManager.getInstance();
            OrderModel order = orderManager.getDraft();
            AddressBeforeCreating destination = order.getDestination();
            boolean cashForTripEnabled = AppSettings.getInstance().isCashForTripEnabled();
            // When the draft has a destination and shouldShowPreliminaryCost holds, no minimal
            // cost is shown.
            if ((cashForTripEnabled || destination != null) && shouldShowPreliminaryCost()) {
                groupFinalCostView.setText(null);
                groupFinalCostView.setVisibility(View.GONE);
            } else {
                PaymentManager paymentManager = PaymentManager.getInstance();
                boolean crewCodeRequired = OrderManager.getInstance().isCrewCodeRequired();
                // With a crew code required, the minimal cost is shown as a deposit even when it
                // is zero; otherwise only a positive minimal cost is shown.
                if (crewCodeRequired) {
                    if (crewType != null) {
                        String priceFormat = TaxophoneApplication.instance().getString(R.string.available_crew_minimal_cost_format_from);
                        String priceText = String.format(priceFormat, PaymentManager.getInstance().formatDeposit(crewType.getMinimalCost()));
                        groupFinalCostView.setText(priceText);
                        groupFinalCostView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (crewType != null && crewType.getMinimalCost() > 0) {
                        String priceFormat = TaxophoneApplication.instance().getString(R.string.available_crew_minimal_cost_format_from);
                        String priceText = String.format(priceFormat, paymentManager.formatAmount(crewType.getMinimalCost()));
                        groupFinalCostView.setText(priceText);
                        groupFinalCostView.setVisibility(View.VISIBLE);
                    } else {
                        groupFinalCostView.setText(null);
                        groupFinalCostView.setVisibility(View.GONE);
                    }
                }

                // Without preliminary info the tariff is treated as a regular one
                OrderPreliminaryInfo preliminaryInfo = OrderManager.getInstance().getPreliminaryInfo();
                boolean isTariffIncreased = false;
                boolean isTariffReduced = false;
                if (preliminaryInfo != null) {
                    OrderPreliminaryInfo.Cost preliminaryCost = preliminaryInfo.getCost(crewType);

                    isTariffIncreased = preliminaryCost.getTariffKind() == OrderPreliminaryInfo.TariffKind.INCREASED;
                    isTariffReduced = preliminaryCost.getTariffKind() == OrderPreliminaryInfo.TariffKind.REDUCED;
                }

                // Same coloring as the preliminary path: accent for increased or reduced tariffs,
                // primary text color otherwise.
                groupFinalCostView.setTextColor(ContextCompat.getColor(TaxophoneApplication.instance(), isTariffIncreased || isTariffReduced ? R.color.accent : R.color.primary_text_color));
            }
        }

        /**
         * Takes the preliminary path only when it may show and the crew type neither prefers its
         * minimal cost nor hides its preliminary cost.
         */
        private void bindCost(CrewType crewType) {
            if (shouldShowPreliminaryCost() && !crewType.isMinimalCostPreferred() && !crewType.isPreliminaryCostHidden())
                bindPreliminaryCost(crewType);
            else
                bindCrewCost(crewType);
        }

        /**
         * Selected means the same id and name as CrewTypeManager's selection. Every other row, and
         * every row when nothing is selected, is dimmed to half opacity.
         */
        private void updateSelectionAlpha(CrewType crewType) {
            CrewType selectedCrew = CrewTypeManager.getInstance().getSelectedCrewType();

            float alpha = 0.5f;

            if (selectedCrew != null && crewType != null && selectedCrew.getId().equals(crewType.getId()) && selectedCrew.getName().equals(crewType.getName()))
                alpha = 1f;

            groupNameView.setAlpha(alpha);
            groupFinalCostView.setAlpha(alpha);
            groupImageView.setAlpha(alpha);
            groupDescView.setAlpha(alpha);
            groupCostView.setAlpha(alpha);
            incImageView.setAlpha(alpha);
        }

        /**
         * Clones the row's current constraints, points the description's top at the bottom of the
         * given view and applies the set back. A row whose root is not a ConstraintLayout is left
         * unchanged.
         */
        private void setDescConstraint(int below) {
            if (itemView instanceof ConstraintLayout) {
                ConstraintLayout constraintLayout = (ConstraintLayout) itemView;
                ConstraintSet constraintSet = new ConstraintSet();
                constraintSet.clone(constraintLayout);
                constraintSet.connect(R.id.crew_group_desc, ConstraintSet.TOP, below, ConstraintSet.BOTTOM);
                constraintSet.applyTo(constraintLayout);
            }
        }

        /**
         * A null crew type leaves every view as the previous bind left it. limitDescLines runs
         * after bindTexts so it measures the new description; updateSelectionAlpha runs before
         * bindCost, so alpha set during the cost step wins.
         */
        void bind(CrewType crewType, int position) {
            if (crewType != null) {
                bindTexts(crewType);
                updateBackground(crewType);
                bindImage(crewType);
                bindItemView(itemView, position);
                limitDescLines(groupDescView);
                updateSelectionAlpha(crewType);
                bindCost(crewType);
                bindTariffIcon(crewType);
            }
        }
    }

    @Override
    public void onBindViewHolder(CrewViewHolder holder, int position) {
        holder.bind(crewTypes.get(position), position);
    }

    @Override
    public CrewViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflated with attachToRoot false because RecyclerView attaches the row itself, while the
        // parent still supplies the layout params.
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.list_item_crew, parent, false);
        return new CrewViewHolder(itemView);
    }

    public void setCrewTypes(List<CrewType> crewTypes) {
        // Keeps the given list itself, so later changes to it show only after another notify call;
        // notifyDataSetChanged rebinds every visible row.
        this.crewTypes = crewTypes;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return crewTypes != null ? crewTypes.size() : 0;
    }
}
