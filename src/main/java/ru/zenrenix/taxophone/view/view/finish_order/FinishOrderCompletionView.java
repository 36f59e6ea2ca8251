/*
 * Drives the screen shown after a ride ends, where the rider rates the trip, picks feedback
 * choices, writes a comment, may pay a tip, and then submits. Finish, comment and award views are
 * faded in and out as groups. displayMode records which group is active, and onActionButtonClick
 * branches on it. Rating changes go through onHighRatingChanged or onLowRatingChanged into
 * onRatingSelected, which keeps the selected choices in OrderManager and rebuilds the choice list.
 * Submitting runs confirmFinish, then an optional keep-favourite dialog, then sendFeedback, whose
 * Rx request is cleared on detach. fillContainer must run after construction to install the rating
 * listener and the footer click handler.
 */
package ru.zenrenix.taxophone.view.view.finish_order;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewPropertyAnimator;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Keep;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Pattern;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.core.account.AccountHolder;
import ru.zenrenix.taxophone.core.account.client.BonusInfo;
import ru.zenrenix.taxophone.core.analytics.Analytics;
import ru.zenrenix.taxophone.core.crewtypes.CrewTypeManager;
import ru.zenrenix.taxophone.crews.cache.CrewRepository;
import ru.zenrenix.taxophone.logging.AppLogger;
import ru.zenrenix.taxophone.order_flow.OrderManager;
import ru.zenrenix.taxophone.payment.PaymentManager;
import ru.zenrenix.taxophone.core.requirements.RequirementsManager;
import ru.zenrenix.taxophone.fragments.dialogs.AddDriverToBlackDialog;
import ru.zenrenix.taxophone.fragments.dialogs.AddDriverToWhiteDialog;
import ru.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import ru.zenrenix.taxophone.provider.crews_provider.models.Crew;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.Order;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.OrderFeedbackItem;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.get_order_state_request.OrderStateItem;
import ru.zenrenix.taxophone.provider.payment_provider.models.PaymentOptions;
import ru.zenrenix.taxophone.provider.requirements_provider.models.Requirement;
import ru.zenrenix.taxophone.utils.BitmapUtils;
import ru.zenrenix.taxophone.utils.ScreenUtils;
import ru.zenrenix.taxophone.utils.animation_utils.ViewAnimationHelper;
import ru.zenrenix.taxophone.view.adapters.ChoiceAdapter;
import ru.zenrenix.taxophone.view.view.FooterButtonView;
import ru.zenrenix.taxophone.view.view.base.BaseViewContainerLayout;
import ru.zenrenix.taxophone.view.view.mapmodel.MarkerColor;
import ru.zenrenix.taxophone.view.view.main_menu.LinkToOtherOptionView;
import ru.zenrenix.taxophone.view.view.main_menu.TopBarView;
import ru.zenrenix.taxophone.view.view.order_finish.AwardView;

/**
 * Implements AwardView.Listener so the embedded award view can report an add-card request, which
 * is passed to the host as onBackRequested.
 */
public class FinishOrderCompletionView extends BaseViewContainerLayout implements AwardView.Listener {

    /**
     * Host callbacks. onOrderCompleted is raised after the feedback request succeeds or fails, or
     * directly from confirmFinish when there is nothing to send.
     */
    public interface FinishOrderListener {
        void onOrderCompleted();
        void onBackRequested();
        /**
         * Receives the award view's tip value and the key of the selected payment item, called
         * only for keys that match UUID_PATTERN.
         */
        void onTipsPaymentRequested(double persentage, String cardKey);
        void onGooglePayRequested();

    }

    /**
     * Which view group is on screen. FINISH is the initial value, and AWARD_COMPLETE is set only
     * by showAwardComplete or setDisplayMode.
     */
    @Keep
    public enum DisplayMode {
        FINISH,
        COMMENT,
        AWARD,
        AWARD_COMPLETE
    }

    private ChoiceAdapter choicesAdapter;
    private RecyclerView choicesRecycler;

    private TextView ratingCommentView;

    private TextView actionButton;

    /**
     * Stays false until the first rating is applied. Until then the choice list intercepts drag
     * gestures, so it cannot be scrolled by hand.
     */
    private boolean ratingApplied;

    /**
     * Payment keys in award mode other than "google_pay" must be five alphanumeric groups of 8, 4,
     * 4, 4 and 12 characters joined by hyphens. Any other key is ignored by onActionButtonClick.
     */
    private static final Pattern UUID_PATTERN =
            Pattern.compile("^[A-Za-z0-9]{8}-[A-Za-z0-9]{4}-[A-Za-z0-9]{4}-[A-Za-z0-9]{4}-[A-Za-z0-9]{12}$");

    private FinishOrderListener finishListener;

    /**
     * Updated with trimmed text on each edit of the comment field. In comment mode the action
     * button overwrites it with the untrimmed editor text. It may stay null if the rider never
     * types.
     */
    private String commentText;

    private RatingBar ratingBar;

    /**
     * Whole rating taken from the bar after rounding up, and sent with the feedback. Zero or below
     * counts as no rating in needsComment and notifyRatingChange.
     */
    private int rating;

    private OrderStatisticsView orderStatisticsView;

    private LinkToOtherOptionView awardLink;

    private FooterButtonView footerButton;

    /**
     * Local copy of the driver's status: "usual", "favourite" or "black". It is written back to
     * the order's crew only in sendFeedback.
     */
    private String crewStatus;

    private DisplayMode displayMode = DisplayMode.FINISH;

    private final CompositeDisposable disposables = new CompositeDisposable();

    /**
     * Both are -1 before the first selection. previousRating decides whether stored choices are
     * cleared when the rating moves between bands.
     */
    private int previousRating = -1;
    private int currentRating = -1;

    private LinkToOtherOptionView commentLink;
    private EditText commentEditText;

    private AwardView awardView;

    private View transparentBackground;
    private ProgressBar progressBar;

    /**
     * Views shown in finish mode, fixed at construction. The award link is included only if
     * isAwardAvailable was true at that moment.
     */
    private List<View> hideableViews;
    /**
     * Set once the high-rating listener runs. After that, updateRatingListener no longer resets
     * the hint text under the rating bar.
     */
    private boolean commentShown;
    private TopBarView topBar;
    /**
     * The top bar and the comment editor, which are shown together in comment mode.
     */
    private List<View> commentModeViews;

    public FinishOrderCompletionView(Context context) {
        super(context);
        init();
    }

    private void findViews() {
        topBar = findViewById(R.id.top_bar_view);
        orderStatisticsView = findViewById(R.id.finish_order_statistics);
        commentLink = findViewById(R.id.finish_order_comment_link);
        awardLink = findViewById(R.id.finish_order_award_link);
        choicesRecycler = findViewById(R.id.choice_recycler);
        ratingBar = findViewById(R.id.finish_order_rating);
        ratingCommentView = findViewById(R.id.finish_order_rating_comment);
        footerButton = findViewById(R.id.finish_order_comment_and_button);
        commentEditText = findViewById(R.id.order_comment);
        awardView = findViewById(R.id.finish_order_award_view);
        transparentBackground = findViewById(R.id.transparent_in_progress_background);
        progressBar = findViewById(R.id.transfer_in_progress);
        actionButton = findViewById(R.id.universal_button);
    }

    private void init() {
        // Attaching to this view makes the inflated children its descendants, so findViews can
        // look them up directly.
        LayoutInflater.from(getContext()).inflate(R.layout.layout_finish_order_activity_completion_view, this, true);

        commentShown = false;

        // Every setup step below reads these fields, so lookup must come first.
        findViews();

        setupActionButton();
        setupTopBar();
        setupChoicesRecycler();
        setRatingUnselectedTint();
        initCrewStatus();
        setupCommentLink();
        setupAwardLink();
        setupRatingTouchListener();
        setupHeaderViews();
        setupCommentModeViews();

        // Needs hideableViews and commentModeViews, so it must follow their setup.
        showFinishMode();

        setupAwardView();

        blockBackgroundTouch();
        // Fills the award link subtitle when a tip is already recorded for the current order.
        updateTipsSubtitle();

        setupCommentWatcher();
    }


    private void setupCommentModeViews() {
        // Double-brace initialisation builds an anonymous ArrayList subclass. Wrapping it as
        // unmodifiable keeps the group fixed.
        commentModeViews = Collections.unmodifiableList(new ArrayList<View>() {{
            add(topBar);
            add(commentEditText);
        }});
    }

    private void setupCommentWatcher() {
        commentEditText.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // Keeps commentText current on every keystroke, so the comment is known even
                // before the action button is pressed.
                if (charSequence != null) {
                    commentText = charSequence.toString().trim();
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });
    }

    private void blockBackgroundTouch() {
        // Consuming every touch on the progress overlay keeps taps from reaching views underneath
        // while it is visible.
        transparentBackground.setOnTouchListener((v, event) -> true);
    }

    private void setupAwardView() {
        awardView.setListener(this);
        awardView.setListElementsClickable(true);
    }

    private void initCrewStatus() {
        // Read once from the current order's crew, with "usual" when there is no order or crew.
        // Later toggles change only this field.
        crewStatus = getAvailableCrew() != null ? getAvailableCrew().getStatus() : "usual";
    }

    private void setupHeaderViews() {
        ArrayList<View> views = new ArrayList<>();

        // The scroll container holds the statistics and rating area, so hiding it hides the whole
        // finish body.
        View scrollLayout = findViewById(R.id.finish_order_scroll);
        views.add(scrollLayout);

        if (isAwardAvailable()) {
            views.add(awardLink);
        }
        views.add(commentLink);

        hideableViews = Collections.unmodifiableList(views);
    }

    private void setupChoicesRecycler() {
        // Initial items come from the combined choices. The list stays invisible until
        // onRatingSelected reveals it.
        choicesAdapter = new ChoiceAdapter();

        OrderManager orderManager = OrderManager.getInstance();

        choicesAdapter.setItems(buildChoiceItems(orderManager.getCombinedStops()));
        choicesRecycler.setAdapter(choicesAdapter);

        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false);

        choicesRecycler.setLayoutManager(layoutManager);

        choicesRecycler.setVisibility(View.INVISIBLE);

        choicesAdapter.setOnItemClickListener(position -> toggleChoice(orderManager, position));
        // While a drag is in progress, returning true before a rating is applied makes the list
        // swallow the gesture. After a rating it returns false, so normal scrolling works.
        choicesRecycler.addOnItemTouchListener(new RecyclerView.SimpleOnItemTouchListener() {
            @Override
            public boolean onInterceptTouchEvent(RecyclerView recyclerView, MotionEvent event) {
                if (recyclerView.getScrollState() == RecyclerView.SCROLL_STATE_DRAGGING) {
                    return !ratingApplied;
                }
                return false;
            }
        });
    }

    /**
     * Flips the clicked choice in OrderManager's stored stops, then rebuilds the list for
     * currentRating so the selection marks refresh. A position at or past the item count, or a
     * null list, does nothing.
     */
    private void toggleChoice(OrderManager orderManager, int position) {
        List<ChoiceAdapter.ChoiceItem> choiceItems = choicesAdapter.getItems();

        if (choiceItems != null && choiceItems.size() > position) {
            ChoiceAdapter.ChoiceItem choiceItem = choiceItems.get(position);
            // A new feedback item is built from the clicked text instead of reusing the adapter
            // entry.
            OrderFeedbackItem orderFeedbackItem = new OrderFeedbackItem(choiceItem.getText());

            if (orderManager.containsStop(orderFeedbackItem)) {
                orderFeedbackItem.setSelected(false);
                orderManager.removeStop(orderFeedbackItem);
            } else {
                orderFeedbackItem.setSelected(true);
                orderManager.addStop(orderFeedbackItem);
            }

            // With currentRating still -1, getChoicesForRating returns null, buildChoiceItems also
            // returns null, and the adapter receives null.
            choicesAdapter.setItems(buildChoiceItems(getChoicesForRating(currentRating)));
            choicesAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Returns null for null input and skips null entries. Each item gets its icon from
     * getChoiceIcon and is marked selected when OrderManager's stored stops contain it.
     */
    private List<ChoiceAdapter.ChoiceItem> buildChoiceItems(List<OrderFeedbackItem> choices) {
        if (choices == null) {
            return null;
        }

        List<OrderFeedbackItem> orderStops = OrderManager.getInstance().getOrderStops();
        List<ChoiceAdapter.ChoiceItem> choiceItems = new ArrayList<>();

        for (OrderFeedbackItem choice : choices) {
            if (choice == null) {
                continue;
            }
            ChoiceAdapter.ChoiceItem choiceItem = new ChoiceAdapter.ChoiceItem(getChoiceIcon(choice.getTextRes()), choice.getTextRes());
            choiceItem.setSelected(orderStops != null && orderStops.contains(choice));
            choiceItems.add(choiceItem);
        }

        return choiceItems;
    }

    /**
     * Rating bands: 0 to 2 use getOrderStopsList, 3 uses getCombinedStops, 4 and 5 use
     * getOrderStopsFirst. Any other value, including the initial -1, yields null.
     */
    private List<OrderFeedbackItem> getChoicesForRating(int rating) {
        switch (rating) {
            case 0:
            case 1:
            case 2:
                return OrderManager.getInstance().getOrderStopsList();
            case 3:
                return OrderManager.getInstance().getCombinedStops();
            case 4:
            case 5:
                return OrderManager.getInstance().getOrderStopsFirst();
            default:
                return null;
        }
    }

    /**
     * Maps each of the eight good and bad choice strings to its icon. Any other string id returns
     * 0, meaning no icon resource.
     */
    private int getChoiceIcon(int textId) {
        switch (textId) {
            case R.string.finish_order_choice_0_good_msg:
                return R.drawable.ic_good_driving;
            case R.string.finish_order_choice_0_bad_msg:
                return R.drawable.ic_bad_driving;
            case R.string.finish_order_choice_1_good_msg:
                return R.drawable.ic_good_driver;
            case R.string.finish_order_choice_1_bad_msg:
                return R.drawable.ic_bad_driver;
            case R.string.finish_order_choice_2_good_msg:
                return R.drawable.ic_good_salon;
            case R.string.finish_order_choice_2_bad_msg:
                return R.drawable.ic_bad_salon;
            case R.string.finish_order_choice_3_good_msg:
                return R.drawable.ic_good_music;
            case R.string.finish_order_choice_3_bad_msg:
                return R.drawable.ic_bad_music;
        }
        return 0;
    }

    private void setupTopBar() {
        topBar.setTitle(getContext().getString(R.string.order_comment_title));
        // Back on the top bar always returns to finish mode, whichever mode is showing.
        topBar.setClickListener(v -> onTopBarBackClick(v));
        topBar.setBackButtonVisibility(true, false);
        topBar.setShouldShowTitle(true);
        topBar.applyLargeTitleStyle();
        topBar.setBackgroundType(MarkerColor.WHITE);
        topBar.setBackBackgroundType(MarkerColor.WHITE);
        topBar.fillContainer();
    }

    private void onTopBarBackClick(View v) {
        showFinishMode();
    }

    private void setupAwardLink() {
        // The link is built only when a tip can be offered. Otherwise it is removed from layout.
        if (isAwardAvailable()) {
            awardLink.setTitle(R.string.finish_order_user_award_hint);
            awardLink.setSubtitle(null);
            awardLink.setIcon(BitmapUtils.getDrawable(R.drawable.ic_award));
            awardLink.setVisibility(View.VISIBLE);
            awardLink.getClickable().setOnClickListener(v -> onAwardLinkClick(v));
            // Clickable only while no tip has been recorded for this order.
            awardLink.setClickableState(getTipsAmount() == 0.0);

        } else {
            awardLink.setVisibility(View.GONE);
        }
    }

    private void setupCommentLink() {
        commentLink.setTitle(R.string.order_comment_title);
        commentLink.setSubtitle(null);
        commentLink.setIcon(BitmapUtils.getDrawable(R.drawable.ic_user_comment));
        commentLink.getClickable().setOnClickListener(v -> onCommentLinkClick(v));
    }

    private void onCommentLinkClick(View v) {
        // Loads the saved comment back into the editor so the rider continues where they stopped.
        commentEditText.setText(commentText);
        showCommentMode();
        // Hidden as INVISIBLE rather than GONE, so the footer keeps its space in the layout.
        ViewAnimationHelper.setVisibilityAnimated(footerButton, false, View.INVISIBLE, null);
    }

    private void onAwardLinkClick(View v) {
        showAwardMode();
    }

    private void setupActionButton() {
        // Starting at scale 0 lets animateVisibility grow the button from nothing the first time a
        // rating shows it.
        actionButton.setScaleX(0);
        actionButton.setScaleY(0);
        actionButton.setVisibility(View.GONE);
        // Clicks read the rating that onRatingSelected stored in the tag.
        actionButton.setOnClickListener(v -> onActionButtonTagClick(v));
    }

    private void setupRatingTouchListener() {
        ratingBar.setOnTouchListener((v, event) -> onRatingTouch(v, event));
    }

    /**
     * ACTION_DOWN applies the selected tint. ACTION_UP applies the unselected tint if the bar is
     * still at 0, and the selected tint otherwise. Other actions are ignored. It always returns
     * false, so the RatingBar still handles the touch.
     */
    private boolean onRatingTouch(View v, MotionEvent event) {
        if (event.getAction() != MotionEvent.ACTION_DOWN) {
            if (event.getAction() != MotionEvent.ACTION_UP) {
                return false;
            }
            if (ratingBar.getRating() == 0.0f) {
                setRatingUnselectedTint();
                return false;
            }
        }
        setRatingSelectedTint();
        return false;
    }

    private void setupCommentButton() {
        footerButton.setText(R.string.app_error_dialog_btn);
        // The footer has one handler, and onActionButtonClick decides what to do from displayMode.
        footerButton.setClickListener(this::onActionButtonClick);
    }

    private void scrollChoicesTo(final int pos) {
        // Scrolls horizontally by a pixel offset, not to an item position.
        choicesRecycler.smoothScrollBy(pos, 0);
    }

    /**
     * Formats PaymentManager's payment description with the recorded tip amount, or clears the
     * subtitle when there is none.
     */
    private void updateTipsSubtitle() {
        double award = getTipsAmount();

        if (awardView != null) {
            if (award > 0) {
                String str = PaymentManager.getInstance().getPaymentDescription();
                awardLink.setSubtitle(String.format(str, award));
            } else {
                awardLink.setSubtitle(null);
            }
        }
    }

    /**
     * Adds items one at a time, from 1 to 8, and stops at the first count that overflows the
     * screen by more than half an item. Example: width 1080, item 300, spacing 20. Three items
     * leave 140, four give -160, and 160 > 150 stops the loop. The list is then scrolled by 150
     * px.
     */
    private void computeChoiceSpacing() {
        int itemSize = (int)getResources().getDimension(R.dimen.answer_item_width);
        int spacing = (int)getResources().getDimension(R.dimen.small_margin);

        int screenSize = ScreenUtils.getScreenWidth();
        int remainSize = 0;

        for (int i = 1; i <= 8; i++) {
            remainSize = screenSize - (i * itemSize + 2 * spacing);

            if (remainSize < 0 && Math.abs(remainSize) > itemSize * 0.5) {
                break;
            }
        }
        // When nothing overflows, even at eight items, no scroll happens. The scroll is capped at
        // half an item.
        if (remainSize < 0) {
            final int measuredRemainder = Math.abs(remainSize) > itemSize * 0.5 ? (int)(itemSize * 0.5) : Math.abs(remainSize);

            (new Handler()).postDelayed(() -> scrollChoicesTo(measuredRemainder), 100L);
        }
    }

    private void toggleBlackStatus() {
        // Moves "favourite" or "usual" to "black", and "black" back to "usual".
        if (!crewStatus.equals("black")) {
            crewStatus = "black";
        } else {
            crewStatus = "usual";
        }
        updateBlackButton();
    }

    /**
     * Stops new ratings and submits while a feedback request is in flight. Both result callbacks
     * turn them back on.
     */
    private void setSubmitEnabled(boolean enabled) {
        ratingBar.setEnabled(enabled);
        footerButton.setEnabled(enabled);
    }

    private void notifyAddDriverToFavorite() {
        Analytics analytics = Analytics.getInstance();
        Bundle bundle = new Bundle();

        analytics.logEvent("on_add_driver_to_favorite", bundle);
    }

    private void notifyOrderFinished() {
        Analytics analytics = Analytics.getInstance();
        Bundle bundle = new Bundle();

        analytics.logEvent("on_order_finish_finish", bundle);
    }

    /**
     * Tag values 4 and 5 act on the favourite status, and 1 and 2 act on the black-list status. If
     * the status is already set, it is undone at once. Otherwise a confirmation dialog must accept
     * first. Ratings 3 and 0 do nothing.
     */
    private void onActionButtonTagClick(View v) {
        Object value = v.getTag();
        // The tag is unset when neither the crew list nor photos were enabled at selection time,
        // so the click is ignored.
        if (value != null) {
            try {
                int rating = Integer.parseInt(value.toString());
                switch (rating) {
                    case 5:
                    case 4:
                        if (!crewStatus.equals("favourite")) {
                            showAddDriverToWhiteDialog();
                        } else {
                            toggleFavouriteStatus();
                        }
                        break;
                    case 2:
                    case 1:
                        if (!crewStatus.equals("black")) {
                            showAddDriverToBlackDialog();
                        } else {
                            toggleBlackStatus();
                        }
                        break;
                }

            } catch (NumberFormatException e) {
                // A tag that does not parse as an integer is only logged.
                AppLogger.getInstance().logCaughtError(e);
            }
        }
    }

    /**
     * Showing sets VISIBLE, then scales up to 1 over 250 ms. Hiding scales to 0 and sets GONE only
     * when that animation ends.
     */
    private void animateVisibility(View view, boolean visible) {
        if (visible) {
            view.setVisibility(View.VISIBLE);
            view
                    .animate()
                    .scaleX(1.f)
                    .scaleY(1.f)
                    .setDuration(250L);
        } else {
            view
                    .animate()
                    .scaleX(0)
                    .scaleY(0)
                    .setDuration(250L)
                    .withEndAction(() -> view.setVisibility(View.GONE));
        }
    }

    /**
     * Sorts the rating into a band, clears stored choices when the band changes, reveals or fades
     * the choice list, and shows or hides the driver action button. Items are then rebuilt for the
     * new rating. Example: moving from 2 to 5 clears the choices, while moving from 5 to 4 keeps
     * them.
     */
    private void onRatingSelected(int rating) {
        currentRating = rating;
        OrderManager orderManager = OrderManager.getInstance();

        // The tag is stored only when a driver action may be offered. onActionButtonTagClick
        // relies on a null tag meaning none.
        if (CrewRepository.getInstance().isCrewListEnabled() || CrewRepository.getInstance().isPhotoEnabled()) {
            actionButton.setTag(rating);
        }
        switch (rating) {
            case 5:
            case 4:
                setRatingSelectedTint();
                // The initial -1 also counts as below 4, so the first high rating clears any
                // choices left over.
                if (previousRating < 4) {
                    orderManager.clearOrderStops();
                }
                ratingApplied = true;

                choicesRecycler.smoothScrollToPosition(0);
                // The fade-in starts from alpha 0 only when the list was hidden, so reselecting
                // inside a band does not replay it.
                if (choicesRecycler.getVisibility() != View.VISIBLE) {
                    choicesRecycler.setAlpha(0.f);
                    choicesRecycler.setVisibility(View.VISIBLE);
                    choicesRecycler.animate().alpha(1.f).setDuration(200L).start();
                }

                // The favourite action needs the crew list feature. The black-list action in the
                // low band needs the photo feature instead.
                if (CrewRepository.getInstance().isCrewListEnabled()) {
                    updateFavouriteButton();
                    animateVisibility(actionButton, true);
                }

                break;

            case 3:
                setRatingSelectedTint();
                // Any move into 3 clears the choices, including the first selection from -1.
                if (previousRating != 3) {
                    orderManager.clearOrderStops();
                }

                ratingApplied = true;
                choicesRecycler.smoothScrollToPosition(0);
                if (choicesRecycler.getVisibility() != View.VISIBLE) {
                    choicesRecycler.setAlpha(0.f);
                    choicesRecycler.setVisibility(View.VISIBLE);
                    choicesRecycler.animate().alpha(1.f).setDuration(200L).start();
                }

                if (CrewRepository.getInstance().isCrewListEnabled() || CrewRepository.getInstance().isPhotoEnabled()) {
                    animateVisibility(actionButton, false);
                }

                // Only the middle band checks whether the choice row overflows the screen and
                // nudges its scroll.
                computeChoiceSpacing();

                break;

            case 2:
            case 1:
                setRatingSelectedTint();
                // Entering 1 or 2 clears only when coming from 3 or higher. Coming from -1 or 0
                // keeps stored choices.
                if (previousRating > 2) {
                    orderManager.clearOrderStops();
                }

                ratingApplied = true;

                choicesRecycler.smoothScrollToPosition(0);
                if (choicesRecycler.getVisibility() != View.VISIBLE) {
                    choicesRecycler.setAlpha(0.f);
                    choicesRecycler.setVisibility(View.VISIBLE);
                    choicesRecycler.animate().alpha(1.f).setDuration(200L).start();
                }

                if (CrewRepository.getInstance().isPhotoEnabled()) {
                    updateBlackButton();
                    animateVisibility(actionButton, true);
                }

                break;

            case 0:
                setRatingUnselectedTint();

                if (previousRating != 0) {
                    orderManager.clearOrderStops();
                }

                ratingApplied = true;

                choicesRecycler.smoothScrollToPosition(0);
                // The list is set VISIBLE, then fades to alpha 0, and hideChoicesRecycler makes it
                // INVISIBLE at the end.
                if (choicesRecycler.getVisibility() != View.INVISIBLE) {
                    choicesRecycler.setVisibility(View.VISIBLE);
                    choicesRecycler.animate().alpha(0).setDuration(200L).withEndAction(() -> hideChoicesRecycler()).start();
                }

                if (CrewRepository.getInstance().isCrewListEnabled() || CrewRepository.getInstance().isPhotoEnabled()) {
                    animateVisibility(actionButton, false);
                }

                break;
        }

        // previousRating is updated only after the switch, so the checks above compare against the
        // band of the prior selection.
        choicesAdapter.setItems(buildChoiceItems(getChoicesForRating(rating)));
        previousRating = currentRating;
        choicesAdapter.notifyDataSetChanged();
    }

    private void hideChoicesRecycler() {
        choicesRecycler.setVisibility(View.INVISIBLE);
    }

    private void updateFavouriteButton() {
        // The done state uses the accent colour and a tinted filled icon. The other state uses the
        // plain icon and the toolbar text colour.
        if (crewStatus.equals("favourite")) {
            actionButton.setText(R.string.finish_order_add_crew_button_positive_done_text);
            actionButton.setTextColor(ContextCompat.getColor(getContext(), R.color.accent));
            Drawable drawable = BitmapUtils.getTintedDrawable(R.drawable.ic_favorite_list_done, R.color.favorite_heart_color);
            if (drawable != null) {
                drawable = scaleIconDrawable(drawable);
                actionButton.setCompoundDrawables(null, drawable, null, null);
            }
        } else {
            Drawable drawable = BitmapUtils.getDrawable(R.drawable.ic_favorite_list);
            if (drawable != null) {
                drawable = scaleIconDrawable(drawable);
                actionButton.setCompoundDrawables(null, drawable, null, null);
            }
            actionButton.setTextColor(ContextCompat.getColor(getContext(), R.color.toolbar_title_text_color));
            actionButton.setText(R.string.finish_order_add_crew_button_positive_text);
        }
    }

    /**
     * Sets explicit bounds, which setCompoundDrawables needs to draw the icon. Width is
     * extra_medium_margin, top is small_margin, and bottom is 1.3 times the width. Example: size
     * 24 and margin 8 give bounds 0, 8, 24, 31.
     */
    private Drawable scaleIconDrawable(Drawable drawable) {
        if (drawable != null) {
            int size = (int) (getResources().getDimension(R.dimen.extra_medium_margin));
            drawable.setBounds(0, (int) (getResources().getDimension(R.dimen.small_margin)), size, (int) (size * 1.3));
            return drawable;
        }
        return null;
    }

    private void updateBlackButton() {
        // Mirrors updateFavouriteButton for the black-list action, with an untinted done icon.
        if (crewStatus.equals("black")) {
            actionButton.setText(R.string.finish_order_add_crew_button_negative_done_text);
            actionButton.setTextColor(ContextCompat.getColor(getContext(), R.color.accent));
            Drawable drawable = BitmapUtils.getDrawable(R.drawable.ic_black_list_done);
            if (drawable != null) {
                drawable = scaleIconDrawable(drawable);
                actionButton.setCompoundDrawables(null, drawable, null, null);
            }
        } else {
            Drawable drawable = BitmapUtils.getDrawable(R.drawable.ic_black_list);
            if (drawable != null) {
                drawable = scaleIconDrawable(drawable);
                actionButton.setCompoundDrawables(null, drawable, null, null);
            }
            actionButton.setText(R.string.finish_order_add_crew_button_negative_text);
            actionButton.setTextColor(ContextCompat.getColor(getContext(), R.color.toolbar_title_text_color));
        }
    }

    private void setRatingSelectedTint() {
        ratingBar.setProgressDrawableTiled(ContextCompat.getDrawable(getContext(), R.drawable.selected_rating_bar));
    }

    private void setRatingUnselectedTint() {
        ratingBar.setProgressDrawableTiled(ContextCompat.getDrawable(getContext(), R.drawable.unselected_rating_bar));
    }

    private void showAddDriverToWhiteDialog() {
        AddDriverToWhiteDialog dialog = new AddDriverToWhiteDialog();
        dialog.setOnAddListener(() -> toggleFavouriteStatus());
        // The context must be an AppCompatActivity to reach its fragment manager, or the cast
        // throws.
        dialog.show(((androidx.appcompat.app.AppCompatActivity)getContext()).getSupportFragmentManager(), "ADD_DRIVER_TO_WHITE_DIALOG_TAG");
    }

    private void toggleFavouriteStatus() {
        // Moves "usual" or "black" to "favourite", and "favourite" back to "usual".
        if (!crewStatus.equals("favourite")) {
            crewStatus = "favourite";
        } else {
            crewStatus = "usual";
        }
        updateFavouriteButton();
    }

    private void showAddDriverToBlackDialog() {
        AddDriverToBlackDialog blackDialog = new AddDriverToBlackDialog();
        blackDialog.setOnAddListener(() -> toggleBlackStatus());
        blackDialog.show(((androidx.appcompat.app.AppCompatActivity)getContext()).getSupportFragmentManager(), "ADD_DRIVER_TO_BLACK_DIALOG_TAG");
    }

    /**
     * Used when neither photos nor the crew list are enabled. Fractions are rounded up for the bar
     * and the rating field, so 3.5 becomes 4. onRatingSelected receives the listener's own value
     * cast to int.
     */
    private void onLowRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
        float valueToSubmit = (float) Math.ceil(rating);
        ratingBar.setRating(valueToSubmit);
        this.rating = (int) ratingBar.getRating();

        ratingCommentView.setText(CrewRepository.getInstance().getTertiaryPreference());

        onRatingSelected((int) rating);
    }

    /**
     * Picks the listener by feature flags each time fillContainer runs, and resets the hint text
     * only until the high-rating listener has run once.
     */
    private void updateRatingListener() {

        if (!commentShown) {
            ratingCommentView.setText(R.string.finish_order_rating_comment);
        }

        if (CrewRepository.getInstance().isPhotoEnabled() || CrewRepository.getInstance().isCrewListEnabled()) {
            ratingBar.setOnRatingBarChangeListener((bar, v, fromUser) -> onHighRatingChanged(bar, v, fromUser));
        } else {
            ratingBar.setOnRatingBarChangeListener((ratingBar, v, fromUser) -> onLowRatingChanged(ratingBar, v, fromUser));
        }
    }

    /**
     * Picks the hint text by the listener's value: 5 uses the tertiary text, plus the primary text
     * on a new line for a favourite driver when the crew list is on. 4 uses the tertiary text, and
     * below 4 the secondary text.
     */
    private void onHighRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
        commentShown = true;
        float valueToSubmit = (float) Math.ceil(rating);
        ratingBar.setRating(valueToSubmit);
        this.rating = (int) ratingBar.getRating();

        if ((int)rating == 5) {
            String text = CrewRepository.getInstance().getTertiaryPreference();

            if (CrewRepository.getInstance().isCrewListEnabled() && crewStatus.equals("favourite")) {
                text += "\n" + CrewRepository.getInstance().getPrimaryPreference();
            }

            ratingCommentView.setText(text);
        } else if ((int)rating == 4) {
            ratingCommentView.setText(CrewRepository.getInstance().getTertiaryPreference());
        } else if ((int) rating < 4) {
            ratingCommentView.setText(CrewRepository.getInstance().getSecondaryPreference());
        }

        onRatingSelected((int) rating);
    }

    /**
     * True only when the award view has a tips requirement, a current order exists, its getSeats
     * value is in the requirement's crew groups, and the account's bonus info says it is
     * available. A null or empty group list does not restrict.
     */
    private boolean isAwardAvailable() {
        Requirement requirement = null;

        if (awardView != null) {
            requirement = awardView.getTips();
        }

        if (requirement == null) {
            return false;
        }

        Order order = OrderManager.getInstance().getCurrentOrder();
        if (order == null) {
            return false;
        }

        int crewTypeId = order.getSeats();

        List<Integer> crewGroup = requirement.getCrewGroups();
        if (crewGroup != null && !crewGroup.isEmpty()) {
            boolean partOfGroup = false;

            for (Integer id : crewGroup) {
                if (id == crewTypeId) {
                    partOfGroup = true;
                    break;
                }
            }

            if (!partOfGroup) {
                return false;
            }
        }

        BonusInfo bonusInfo = AccountHolder.getInstance().getBonusInfo();
        if (bonusInfo == null) {
            return false;
        }
        return bonusInfo.isAvailable();
    }

    /**
     * Keeps the driver as favourite, then sends the feedback.
     */
    private void onFavouriteDialogConfirmed(DialogInterface dialog, int which) {
        crewStatus = "favourite";
        dialog.dismiss();
        sendFeedback();
    }

    /**
     * Drops favourite back to usual unless the driver was black-listed in this session, then sends
     * the feedback.
     */
    private void onFavouriteDialogDeclined(DialogInterface dialog, int which) {
        if (!"black".equals(crewStatus)) {
            crewStatus = "usual";
        }
        dialog.dismiss();
        sendFeedback();
    }

    private void notifyAddDriverToBlackList() {
        Analytics analytics = Analytics.getInstance();
        Bundle bundle = new Bundle();

        analytics.logEvent("on_add_driver_to_black_list", bundle);
    }

    /**
     * Does nothing once a tip is recorded. Otherwise it fades out the finish or comment views,
     * hides the keyboard, and fades in the award view. displayMode becomes AWARD only when that
     * 200 ms fade ends, in showAwardScreen.
     */
    private void showAwardMode() {
        if (getTipsAmount() == 0) {
            Runnable listener;

            if (orderStatisticsView.isShown()) {
                for (View view : hideableViews) {
                    // Alpha is reset to 1 after hiding, so a later fade-in can set its own
                    // starting alpha.
                    listener = () -> {
                        view.setVisibility(View.INVISIBLE);
                        view.setAlpha(1);

                    };

                    view.animate().alpha(0).setDuration(200L).withEndAction(listener).start();
                }
            }

            if (commentEditText.isShown()) {
                for (View view : commentModeViews) {
                    if (view != null) {
                        view.animate().alpha(0).setDuration(200L).withEndAction(() -> hideCommentView(view)).start();
                    }
                }
                hideKeyboard(commentEditText);
            }

            // The tips-screen event is logged only on an actual transition into the award view.
            if (!awardView.isShown()) {
                awardView.setAlpha(0);
                awardView.setVisibility(View.VISIBLE);
                awardView.animate().alpha(1).setDuration(200L).withEndAction(() -> showAwardScreen()).start();
                notifyTipsScreenEnter();
                awardView.setListElementsClickable(true);
            }
        }
    }

    /**
     * Hiding either comment-mode view also disables the editor, so it cannot take input while
     * invisible.
     */
    private void hideCommentView(View view) {
        view.setVisibility(View.INVISIBLE);
        view.setAlpha(1);
        commentEditText.setEnabled(false);
    }

    private void hideAndLockView(View view) {
        view.setVisibility(View.INVISIBLE);
        view.setAlpha(1);
        commentEditText.setEnabled(false);
    }

    /**
     * Runs at the end of the award fade-in: shows the top bar with the award title, relabels the
     * footer, clears any progress overlay, and refills the award content.
     */
    private void showAwardScreen() {
        topBar.setTitle(getContext().getString(R.string.award_screen_title));

        topBar.setVisibility(View.VISIBLE);
        topBar.setAlpha(1);
        topBar.fillContainer();

        footerButton.setText(R.string.tips_bnt_title);

        hideAwardProgress();

        awardView.fillContainer();

        displayMode = DisplayMode.AWARD;
    }

    private void hideAwardProgress() {
        if (transparentBackground != null) {
            transparentBackground.setVisibility(View.GONE);
        }
        if (progressBar != null) {
            progressBar.setVisibility(View.GONE);
        }
        if (awardView != null) {
            awardView.hideConfirmed();
        }
    }

    /**
     * Fades out the finish views when shown, fades in the top bar and editor when hidden, and
     * re-enables the editor. Unlike award mode, displayMode is set at once.
     */
    private void showCommentMode() {
        if (orderStatisticsView.isShown()) {
            for (View view : hideableViews) {
                view.animate().alpha(0).setDuration(200L).withEndAction(() -> {
                    view.setVisibility(View.INVISIBLE);
                    view.setAlpha(1);

                }).start();

            }
        }
        if (!commentEditText.isShown()) {
            for (View view : commentModeViews) {
                view.setAlpha(0);
                view.setVisibility(View.VISIBLE);
                view.animate().alpha(1).setDuration(200L).start();
            }
        }
        footerButton.setText(R.string.app_error_dialog_btn);
        commentEditText.setEnabled(true);

        topBar.setTitle(getContext().getString(R.string.order_comment_title));
        topBar.fillContainer();

        Handler handler = new Handler();
        // Focus and the keyboard are requested 500 ms later, after the 200 ms fades are done.
        handler.postDelayed(this::focusCommentInput, 500L);

        displayMode = DisplayMode.COMMENT;
    }

    /**
     * Places the caret after the existing text so reopened comments continue at the end.
     */
    private void focusCommentInput() {
        showKeyboard();
        this.commentEditText.requestFocus();
        commentEditText.setSelection(commentEditText.getText().length());
    }

    /**
     * Reverses the other modes: fades in the finish views, fades out the comment views and award
     * view, shows the comment as the link subtitle, restores the footer, and refreshes the award
     * subtitle.
     */
    public void showFinishMode() {
        if (!orderStatisticsView.isShown()) {
            for (View view : hideableViews) {
                if (view != null) {
                    int id = view.getId();

                    view.setAlpha(0);
                    view.setVisibility(View.VISIBLE);

                    ViewPropertyAnimator animator = view.animate();

                    float alpha = 1.0f;

                    // The award link fades only to 0.45 alpha when a tip is already recorded,
                    // matching its non-clickable state.
                    if (id == R.id.finish_order_award_link && getTipsAmount() != 0) {
                        alpha = 0.45f;
                    }

                    animator.alpha(alpha);

                    animator.setDuration(200L).start();
                }
            }

            hideKeyboard(commentEditText);
        }

        if (commentEditText.isShown()) {
            for (View view : commentModeViews) {
                if (view != null) {
                    view.animate().alpha(0).setDuration(200L).withEndAction(() -> hideAndLockView(view)).start();
                }
            }
            hideKeyboard(commentEditText);
        }

        if (awardView.isShown()) {
            // Alpha is set to 0 at once, so the award view vanishes right away and becomes GONE
            // when the 200 ms animation ends.
            awardView.setAlpha(0);
            awardView.setVisibility(View.VISIBLE);

            awardView.animate().alpha(0).setDuration(200L).withEndAction(() -> hideAwardView()).start();
        }

        // A null comment clears the subtitle.
        commentLink.setSubtitle(commentText);

        ViewAnimationHelper.setGoneAnimated(footerButton, true, null);
        footerButton.setEnabled(true);
        footerButton.setClickable(true);
        footerButton.setFocusable(true);
        footerButton.setText(R.string.app_error_dialog_btn);

        awardView.hideConfirmed();

        if (awardView != null) {
            // Same subtitle formatting as updateTipsSubtitle: the payment description filled with
            // the tip amount.
            double currentPayment = getTipsAmount();

            if (currentPayment > 0) {
                String str = PaymentManager.getInstance().getPaymentDescription();
                awardLink.setSubtitle(String.format(str, (double) currentPayment));
            } else {
                awardLink.setSubtitle(null);
            }
        }

        displayMode = DisplayMode.FINISH;
    }

    private void hideAwardView() {
        awardView.setVisibility(View.GONE);
    }

    /**
     * Logs the finish, then completes directly when needsComment finds nothing to send and a
     * listener is set. Otherwise, with the crew list on and a driver whose stored status is
     * favourite, it asks whether to keep the driver. Both answers lead to sendFeedback.
     */
    private void confirmFinish() {
        notifyOrderFinished();

        if (!needsComment() && finishListener != null) {
            finishListener.onOrderCompleted();
            return;
        }

        // Reads the crew's stored status, not the local crewStatus, so the question depends on
        // what was saved before this screen.
        String status = getAvailableCrew() != null ? getAvailableCrew().getStatus() : "usual";

        if (CrewRepository.getInstance().isCrewListEnabled() && status.equals("favourite")) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
            builder.setTitle(R.string.finish_order_rating_keep_in_favorites_dialog_title);
            builder.setMessage(R.string.finish_order_rating_keep_in_favorites_dialog_msg);
            builder.setPositiveButton(R.string.app_yes, (dialog, which) -> onFavouriteDialogConfirmed(dialog, which));
            builder.setNegativeButton(R.string.app_no, (dialog, which) -> onFavouriteDialogDeclined(dialog, which));
            builder.create().show();
        } else {
            sendFeedback();
        }
    }

    private Crew getAvailableCrew() {
        Order order = OrderManager.getInstance().getCurrentOrder();
        return order != null ? order.getCrew() : null;
    }

    /**
     * Joins the texts of selected stored choices with ";", replacing newlines with spaces, and
     * appends the typed comment in parentheses. Example: choices A and B with comment "late" give
     * "A;B(late)". With no selected choice, the plain comment is returned, which may be null.
     */
    private String getCommentText() {
        List<OrderFeedbackItem> orderStops = OrderManager.getInstance().getOrderStops();
        List<String> stops = new ArrayList<>();

        if (orderStops != null && !orderStops.isEmpty()) {
            for (OrderFeedbackItem item : orderStops) {
                if (item != null && item.isSelected()) {
                    stops.add(getContext().getString(item.getTextRes()).replaceAll("\\n", " "));
                }
            }
        }

        String result = "";

        if (!stops.isEmpty()) {
            result = TextUtils.join(";", stops);
        }

        if (!result.isEmpty()) {

            if (commentText != null && !commentText.isEmpty()) {
                result += "(" + commentText + ")";
            }

            return result;
        }

        return commentText;
    }

    /**
     * Logs only when the current order has a non-empty notifications list.
     */
    private void notifyFeedbackChange() {
        Order order = OrderManager.getInstance().getCurrentOrder();

        if (order == null) {
            return;
        }

        List<OrderFeedbackItem> feedbackItems = order.getNotifications();

        if (feedbackItems != null && !feedbackItems.isEmpty()) {
            Analytics analytics = Analytics.getInstance();
            Bundle bundle = new Bundle();

            analytics.logEvent("on_feedback_change", bundle);
        }
    }

    private void notifyCommentChange() {
        if (commentText != null && !commentText.isEmpty()) {
            Analytics analytics = Analytics.getInstance();
            Bundle bundle = new Bundle();

            analytics.logEvent("on_feedback_comment", bundle);
        }
    }

    /**
     * A rating of 0 or less sends no rating event.
     */
    private void notifyRatingChange() {
        if (rating > 0) {
            Analytics analytics = Analytics.getInstance();
            Bundle bundle = new Bundle();

            analytics.logEvent("on_rating_change", bundle);
        }
    }

    private void notifyTipsScreenEnter() {
        Analytics analytics = Analytics.getInstance();
        Bundle bundle = new Bundle();

        analytics.logEvent("on_tips_screen_enter", bundle);
    }

    /**
     * Checked only with the crew list enabled. True when the stored status and the local status
     * differ between favourite and usual, or when the local status is black. Example: stored
     * favourite and local black give true.
     */
    private boolean hasCrewStatusChanged() {
        if (CrewRepository.getInstance().isCrewListEnabled()) {
            String status = getAvailableCrew() != null ? getAvailableCrew().getStatus() : "usual";

            if ((status.equals("favourite") && this.crewStatus.equals("usual")) ||
                    (status.equals("usual") && this.crewStatus.equals("favourite")) ||
                    (this.crewStatus.equals("black"))
                    ) {
                return true;
            }
        }

        return false;
    }

    /**
     * False only when there is no rating, no comment and no status change. Example: rating 0,
     * empty comment and unchanged status let confirmFinish skip the request.
     */
    private boolean needsComment() {
        return !(rating <= 0 && (commentText == null || commentText.isEmpty()) && !hasCrewStatusChanged());
    }

    /**
     * Disables inputs, writes the local status into the crew object, logs black-list or favourite
     * updates and the feedback events, then sends the rating with the composed comment.
     */
    private void sendFeedback() {
        setSubmitEnabled(false);

        if (getAvailableCrew() != null) {
            getAvailableCrew().setStatus(crewStatus);
        }

        if (crewStatus.equals("black")) {
            Analytics analytics = Analytics.getInstance();
            analytics.updateBlackList();
            notifyAddDriverToBlackList();
        }

        if (crewStatus.equals("favourite")) {
            Analytics analytics = Analytics.getInstance();
            analytics.updateFavourites();
            notifyAddDriverToFavorite();
        }

        notifyRatingChange();
        notifyFeedbackChange();
        notifyCommentChange();

        Analytics.getInstance().logRating(rating);

        Disposable feedbackRequestDisposable = OrderManager.getInstance().sendCrewMessage(rating, getCommentText())
                .subscribeOn(Schedulers.io())     // Started on a separate thread
                .observeOn(AndroidSchedulers.mainThread())      // Results delivered on the UI thread
                .subscribe(this::onFeedbackSent, this::onFeedbackFailed);

        // Adding the request to the composite lets onDetachedFromWindow dispose it, so neither
        // callback runs on a detached view.
        disposables.add(feedbackRequestDisposable);
    }

    /**
     * Success and failure both re-enable inputs and finish the order. Only the toast differs, and
     * failure also logs the error.
     */
    private void onFeedbackSent() throws Exception {
        setSubmitEnabled(true);
        Toast.makeText(getContext(), R.string.finish_order_send_feedback_success, Toast.LENGTH_SHORT).show();

        if (finishListener != null) {
            finishListener.onOrderCompleted();
        }
    }


    private void onFeedbackFailed(Throwable throwable) throws Exception {
        setSubmitEnabled(true);
        AppLogger.getInstance().logCaughtError(throwable);

        Toast.makeText(getContext(), R.string.finish_order_send_feedback_error, Toast.LENGTH_SHORT).show();

        if (finishListener != null) {
            finishListener.onOrderCompleted();
        }
    }

    public boolean isAwardMode() {
        return displayMode == DisplayMode.AWARD;
    }

    /**
     * True in comment, award and award-complete modes.
     */
    public boolean isCommentOrAwardMode() {
        return displayMode != DisplayMode.FINISH;
    }

    public void collapseAwardList() {
        if (awardView != null) {
            awardView.scheduleScroll();
        }
    }

    public void refreshAwardList() {
        if (awardView != null) {
            awardView.fillContainer();
            awardView.setListElementsClickable(true);
        }
    }

    public double getAwardAmount() {
        return awardView != null ? awardView.getAwardAmount() : 0;
    }

    /**
     * Looks up the requirement for the crew type found from the order's getSeats value. The first
     * state-history entry with that requirement id and a positive amount gives the tip. Without
     * one it falls back to OrderManager's recorded tip for the order, and returns 0 with no
     * current order.
     */
    public double getTipsAmount() {
        Order order = OrderManager.getInstance().getCurrentOrder();

        if (order != null) {
            int crewTypeId = order.getSeats();

            CrewType crewType = CrewTypeManager.getInstance().getCrewTypeById(crewTypeId);
            Requirement requirement = RequirementsManager.getInstance().getRequirement(crewType);
            if (requirement != null) {
                List<OrderStateItem> orderHistory = order.getStateHistory();

                if (orderHistory != null && !orderHistory.isEmpty()) {
                    for (OrderStateItem stateItem : orderHistory) {
                        if (stateItem != null
                                && stateItem.getRequirementId() == requirement.getRequirementId()
                                && stateItem.getAmount() != null && stateItem.getAmount() > 0) {
                            return stateItem.getAmount();

                        }
                    }
                }
            }

            return OrderManager.getInstance().getGivenTipFor(order.getOrderId());
        }

        return 0;
    }

    public void refreshStatistics() {
        orderStatisticsView.fillContainer();
    }

    /**
     * AWARD mode pays the tip by Google Pay or by the selected card. FINISH starts submission.
     * COMMENT and AWARD_COMPLETE save the editor text and return to finish mode.
     */
    public void onActionButtonClick(View v) {
        logPaymentOptions();

        if (displayMode == DisplayMode.AWARD) {
            AwardView.PaymentSelection paymentSelection = awardView.getSelectedPaymentItem();
            // With no payment item selected, the click does nothing beyond the logging around it.
            if (paymentSelection != null) {

                if (paymentSelection.getKey().equals("google_pay")) {
                    if (finishListener != null) {
                        finishListener.onGooglePayRequested();
                    }
                } else if (UUID_PATTERN.matcher(paymentSelection.getKey()).matches()) {
                    if (this.finishListener != null && this.awardView != null) {
                        this.finishListener.onTipsPaymentRequested(this.awardView.getTipsValue(),
                                paymentSelection.getKey());
                    }
                }
            }
        } else if (displayMode == DisplayMode.FINISH) {
            confirmFinish();
        } else {
            // Stores the untrimmed editor text, unlike the watcher, which trims.
            commentText = commentEditText.getText().toString();
            showFinishMode();
        }

        // Logged on every branch, including award clicks that did nothing.
        Analytics.getInstance().logActionButtonClick();
    }

    @Override
    protected void onDetachedFromWindow() {
        // Disposing before super cancels a pending feedback request before the view leaves the
        // window.
        if (disposables != null) {
            disposables.clear();
        }
        super.onDetachedFromWindow();
    }

    @Override
    public void onAddCardRequested() {
        if (finishListener != null) {
            finishListener.onBackRequested();
        }

    }

    /**
     * Clears the amount in the award view and the subtitle on the link.
     */
    public void resetAwardSubtitle() {
        if (awardView != null) {
            awardView.clearAmount();
        }

        if (awardLink != null) {
            awardLink.setSubtitle(null);
        }
    }

    public void clearAwardState() {
        if (awardView != null) {
            awardView.showUpdatingCards();
        }
    }

    /**
     * Shows the award view's confirmation, makes the link clickable only if still no tip is
     * recorded, and sets AWARD_COMPLETE so the next footer click returns to finish mode.
     */
    public void showAwardComplete() {
        if (awardView != null) {
            awardView.showConfirmed();
            // awardLink is used here without its own null check.
            awardLink.setClickableState(getTipsAmount() == 0);
        }

        if (footerButton != null) {
            footerButton.setText(R.string.app_error_dialog_btn);
        }

        hideKeyboard(commentEditText);
        displayMode = DisplayMode.AWARD_COMPLETE;
    }

    private void logPaymentOptions() {
        PaymentOptions paymentOptions = PaymentManager.getInstance().getOptions();
        if (paymentOptions != null) {
            Analytics.getInstance().logPaymentOptions(paymentOptions.getPaymentTypes());
        }
    }

    /**
     * Tags the statistics view for the completion display, then installs the rating listener and
     * the footer click handler. Ratings and footer clicks have no effect until this runs.
     */
    @Override
    public void fillContainer() {
        orderStatisticsView.setCurrentDisplayType("completion");

        updateRatingListener();

        setupCommentButton();
    }

    @Override
    public void setActionButtonEnabled(boolean enabled) {
        footerButton.setEnabled(enabled);
        footerButton.setClickable(enabled);
        footerButton.setFocusable(enabled);
    }

    public void setListener(FinishOrderListener finishListener) {
        this.finishListener = finishListener;
    }

    public void setActionButtonInProgress(boolean inProgress) {
        footerButton.setInProgress(inProgress);

    }

    /**
     * The overlay also swallows touches through blockBackgroundTouch, so showing it blocks the
     * screen beneath.
     */
    public void setProgressVisible(boolean visible) {
        if (transparentBackground != null) {
            transparentBackground.setVisibility(visible ? View.VISIBLE : View.GONE);
        }

        if (progressBar != null) {
            progressBar.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    public void setAwardInteractive(boolean interactive) {
        if (awardView != null) {
            awardView.setAddCardSelected(interactive);
        }
    }

    public void setListElementsClickable(boolean clickable) {
        if (awardView != null) {
            awardView.setListElementsClickable(clickable);
        }
    }

    /**
     * Changes only the field. The visible views stay as they are until applyDisplayMode runs.
     */
    public void setDisplayMode(DisplayMode displayMode) {
        this.displayMode = displayMode;
    }

    /**
     * Shows the views of the mode that setDisplayMode left, e.g. award mode again after a failed
     * tip.
     */
    public void applyDisplayMode(View v) {
        // AWARD goes through showAwardMode, which does nothing once a tip is recorded. The default
        // branch covers FINISH.
        switch (displayMode) {
            case COMMENT:
                showCommentMode();
                break;
            case AWARD:
                showAwardMode();
                break;
            case AWARD_COMPLETE:
                showAwardComplete();
                break;
            default:
                showFinishMode();
        }
    }

    public void setAwardLinkClickable(boolean clickable) {
        // Lets the host set the award link's clickable state directly.
        awardLink.setClickableState(clickable);
    }
}
