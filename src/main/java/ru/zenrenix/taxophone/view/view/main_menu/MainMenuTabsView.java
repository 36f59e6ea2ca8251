/*
 * A compound view for the order screen's bottom panel. It holds a payment tab, a requirements tab,
 * a comment field and a footer button. Each change from the order, crew-type, requirements,
 * tariff, config or client-info sources, and each call to refresh, runs fillContainer.
 * fillContainer recomputes appMode, rebuilds the tab views, then sets the footer text and picks
 * its click handler from the pair appMode and displayingType. User actions go to the host through
 * Listener. displayingType changes only the stored state; nothing on screen moves until the next
 * refresh or tab-animation pass. FooterButtonUpdater works out the footer label from the
 * addresses, the cost estimate and the discount.
 */
package ru.zenrenix.taxophone.view.view.main_menu;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.constraintlayout.widget.Group;
import androidx.core.content.ContextCompat;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.util.Date;
import java.util.List;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.core.account.AccountHolder;
import ru.zenrenix.taxophone.core.account.client.BonusInfo;
import ru.zenrenix.taxophone.core.analytics.Analytics;
import ru.zenrenix.taxophone.auth.AuthManager;
import ru.zenrenix.taxophone.domain.common.validation.ValidationUtils;
import ru.zenrenix.taxophone.core.config.AppConfig;
import ru.zenrenix.taxophone.crews.cache.CrewRepository;
import ru.zenrenix.taxophone.core.crewtypes.CrewTypeManager;
import ru.zenrenix.taxophone.logging.AppLogger;
import ru.zenrenix.taxophone.map.MapSettings;
import ru.zenrenix.taxophone.order_flow.OrderManager;
import ru.zenrenix.taxophone.address.AddressBeforeCreating;
import ru.zenrenix.taxophone.payment.PaymentManager;
import ru.zenrenix.taxophone.core.requirements.RequirementsManager;
import ru.zenrenix.taxophone.core.settings.AppSettings;
import ru.zenrenix.taxophone.core.preferences.AppPreferences;
import ru.zenrenix.taxophone.core.tariffs.models.Tariff;
import ru.zenrenix.taxophone.domain.time.ServerClock;
import ru.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import ru.zenrenix.taxophone.provider.crew_types_provider.models.CrewTypeGroup;
import ru.zenrenix.taxophone.provider.crew_types_provider.models.CrewTypeSpecial;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.OrderModel;
import ru.zenrenix.taxophone.provider.order_provider.models.preliminary_cost_calculating_models.OrderPreliminaryInfo;
import ru.zenrenix.taxophone.provider.payment_provider.models.PaymentCard;
import ru.zenrenix.taxophone.provider.requirements_provider.models.Requirement;
import ru.zenrenix.taxophone.provider.requirements_provider.models.RequirementsSet;
import ru.zenrenix.taxophone.provider.special_transport_provider.models.SpecialTransportInfo;
import ru.zenrenix.taxophone.ui.auth.AuthActivity;
import ru.zenrenix.taxophone.utils.BitmapUtils;
import ru.zenrenix.taxophone.utils.animation_utils.ViewAnimUtils;
import ru.zenrenix.taxophone.view.view.FooterButtonView;
import ru.zenrenix.taxophone.view.view.base.BaseViewContainerLayout;
import ru.zenrenix.taxophone.view.view.mapmodel.AppMode;
import ru.zenrenix.taxophone.view.view.mapmodel.OrderScreenState;

/**
 * Most state is read from singleton managers each time it is needed, not copied into fields. A
 * refresh therefore reflects whatever those managers hold at that moment. Only the screen state,
 * the mode, the two measured heights, the animation flag and the listener are kept here.
 */
public class MainMenuTabsView extends BaseViewContainerLayout {

  private ConstraintLayout additionalGroup;
  private FooterButtonView footerButton;
  private EditText commentEdit;
  private View paymentOptionsTab;
  private ImageView paymentOptionsIcon;
  private ImageView paymentOptionsIconBackground;
  private TextView paymentTypeText;
  private TextView paymentTypeSubtitle;
  private View requirementsTab;
  private ImageView requirementsIcon;
  private ImageView requirementsIconBackground;
  private TextView requirementsCountText;
  private TextView requirementsLabel;
  private TextView preOrderTimeText;
  private TextView flightNumberMsg;
  private Group paymentOptionsGroup;
  private Group requirementsGroup;
  private Button addTechButton;
  private View tabsLargeSeparator;
  private View footerButtonSeparator;
  /**
   * Holds every subscription made in subscribeToUpdates. releaseSubscriptions clears it when the
   * host no longer needs updates.
   */
  private final CompositeDisposable disposables = new CompositeDisposable();
  /**
   * The sub-screen the panel is working for. It starts at NOTHING_SELECTED. Tab listeners, footer
   * handlers, layout and colors all branch on it, but only when they are next rebuilt.
   */
  private OrderScreenState displayingType = OrderScreenState.NOTHING_SELECTED;
  /**
   * Recomputed at the start of every fillContainer pass, by updateSpecialTransportState.
   * updateAppMode can leave it unchanged, so a value from an earlier pass may carry over.
   */
  private AppMode appMode = AppMode.APP_IN_UNSPECIFIED_MODE;
  /**
   * Zero means not measured yet. updateHeights keeps retrying until the additional group reports a
   * nonzero height, then keeps that value.
   */
  private int buttonsViewHeight;
  /**
   * Screen height minus buttonsViewHeight, set once when first zero. For example, 2000 minus 400
   * gives 1600. If the group is not yet laid out on that first pass, this becomes the whole screen
   * height and stays that way.
   */
  private int withoutButtonsHeight;
  /**
   * A one-shot request to show crew types or the preliminary crew on the next mode pass. Most
   * branches of updateViewsForMode reset it after acting on it. The fast-mode branch without a
   * middle screen calls showCrewTypes but leaves it set.
   */
  private boolean useAnimation;
  /**
   * Null until setListener is called. Actions that check for null do nothing before then.
   */
  private Listener listener;

  /**
   * Inflation, view lookup and the data subscriptions all start here. The owner must call
   * releaseSubscriptions to stop them.
   */
  public MainMenuTabsView(Context context) {
    super(context);
    initViews();
  }

  /**
   * Called last in initViews. updateViewsForMode, hideAllTabs and the separator setters all need
   * these two views.
   */
  private void findSeparators()
  {
    tabsLargeSeparator = findViewById(R.id.tabs_large_separator);
    footerButtonSeparator = findViewById(R.id.footer_button_separator);
  }

  /**
   * Shows the formatted pre-order date only when three things hold: pre-order mode is on, special
   * transport is off and the order is not "now". For a "now" order the label is hidden, but its
   * text is cleared only for airport orders. Otherwise an older date stays in the hidden view.
   */
  private void updatePreOrderTime()
  {
    OrderManager orderManager = OrderManager.getInstance();
    AppSettings appSettings = AppSettings.getInstance();
    if ((orderManager.isPreOrder()) && (!appSettings.isSpecialTransportEnabled()))
    {
      OrderModel order = orderManager.getOrder();
      if (!order.isNow())
      {
        Date date = order.getPreOrderDate();
        String dateText = ServerClock.getInstance().formatDate(date);
        preOrderTimeText.setText(dateText);
        preOrderTimeText.setVisibility(View.VISIBLE);
        return;
      }
      if (orderManager.isAirportOrder()) {
        preOrderTimeText.setText(null);
      }
      preOrderTimeText.setVisibility(View.INVISIBLE);
      return;
    }
    preOrderTimeText.setText(null);
    preOrderTimeText.setVisibility(View.INVISIBLE);
  }

  /**
   * Switches to special-transport mode and keeps the current screen state only if
   * special-transport mode knows it. Any other state falls back to NOTHING_SELECTED.
   */
  private void applySpecialTransportMode()
  {
    setCurrentAppMode(AppMode.APP_IN_SPECIAL_TRANSPORT_MODE);
    OrderScreenState screenState = displayingType;
    // The outer switch keeps ordinals 1 and 21. The inner switch keeps ordinals 6 through 12. Any
    // other ordinal, for example 3, is reset to NOTHING_SELECTED. A null state is left as it is.
    if (screenState != null)
    {
      // Cases are OrderScreenState ordinals.
      int index = screenState.ordinal();
      switch (index) {
        case 1:
        case 21:
          break;
        default:
          switch (index) {
            case 6:
            case 7:
            case 8:
            case 9:
            case 10:
            case 11:
            case 12:
              break;
            default:
              setDisplayingType(OrderScreenState.NOTHING_SELECTED);
              break;
          }
          break;
      }
    }
  }

  /**
   * When the user is not logged in, this opens the login screen and puts the footer into progress,
   * so it cannot be pressed twice. When logged in with special transport enabled, it logs the step
   * and moves to the request screen. If the user is logged in but special transport is off,
   * nothing happens.
   */
  private void onSpecialTransportClick(AppSettings appSettings, View view)
  {
    if (!AuthManager.getInstance().isAuthorized())
    {
      AuthActivity.start(getContext());
      footerButton.setInProgress(true);
    }
    else if (appSettings.isSpecialTransportEnabled())
    {
      submitNextClick();
      OrderScreenState screenState = OrderScreenState.SELECTING_SPECIAL_TRANSPORT_REQUEST;
      setDisplayingType(screenState);
      if (listener != null) {
        listener.showScreen(screenState);
      }
    }
  }

  /**
   * Works only in fast mode. It counts the requirements RequirementsManager returns for the
   * selected crew type, for example showing "3" for three items. The count stays hidden while all
   * addresses are being edited. With no crew type selected, the count view keeps its previous text
   * and visibility. In other modes the requirements group and the count are hidden.
   */
  private void updateRequirementsCount()
  {
    if (appMode == AppMode.APP_IN_FAST_MODE) {
      CrewType crewType = CrewTypeManager.getInstance().getSelectedCrewType();
      if (crewType != null)
      {
        List<Requirement> requirements = RequirementsManager.getInstance().getRequirements(crewType, true, false);
        if ((requirements != null) && (!requirements.isEmpty()))
        {
          requirementsCountText.setText(String.valueOf(requirements.size()));
          if (displayingType != OrderScreenState.EDITING_ALL_ADDRESS) {
            requirementsCountText.setVisibility(View.VISIBLE);
          } else {
            requirementsCountText.setVisibility(View.INVISIBLE);
          }
        }
        else
        {
          requirementsCountText.setVisibility(View.INVISIBLE);
          requirementsCountText.setText(null);
        }
      }
      requirementsLabel.setText(R.string.requirements_views_list_title);
    } else {
      requirementsGroup.setVisibility(View.INVISIBLE);
      requirementsCountText.setVisibility(View.INVISIBLE);
    }
  }

  /**
   * The checks run in this order: no tariff gives the unspecified mode; full mode with a middle
   * screen picks the middle or final screen from displayingType; full mode without one gives the
   * final screen; fast mode gives fast. Any other case returns without a change. For example, full
   * mode with a middle screen while ADDING_COMMENT is shown hits the default branch and keeps the
   * previous appMode.
   */
  private void updateAppMode()
  {
    AppMode mode;
    if (AppPreferences.getInstance().getTariff() == null) {
      mode = AppMode.APP_IN_UNSPECIFIED_MODE;
    } else if (OrderManager.getInstance().isFullMode()) {
      if (OrderManager.getInstance().isMiddleScreenEnabled()) {
        switch (displayingType) {
          case SELECTING_CREW_TYPE:
          case SELECTING_PAYMENT_OPTIONS:
          case SELECTING_REQUIREMENTS:
          case EDITING_ALL_ADDRESS:
          case NOTHING_SELECTED:
            mode = AppMode.APP_IN_FULL_MODE_MIDDLE_SCREEN;
            break;
          case SELECTING_PRE_ORDER_TIME:
          case SELECTING_CREW:
            mode = AppMode.APP_IN_FULL_MODE_FINAL_SCREEN;
            break;
          default:
            return;
        }
      } else {
        mode = AppMode.APP_IN_FULL_MODE_FINAL_SCREEN;
      }
    } else {
      if (!OrderManager.getInstance().isFastMode()) {
        return;
      }
      mode = AppMode.APP_IN_FAST_MODE;
    }
    setCurrentAppMode(mode);
  }

  /**
   * Sets the window's soft input mode to pan, so the keyboard shifts the window instead of
   * covering the comment field. This does nothing when the view's context is not an
   * AppCompatActivity.
   */
  private void setAdjustResizeInput()
  {
    Context context = getContext();
    if ((context instanceof AppCompatActivity)) {
      ((AppCompatActivity)context).getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
    }
  }

  /**
   * The footer handler for comment entry in special-transport mode. It requires login first, like
   * the other special-transport handlers.
   */
  private void onCommentSpecialClick(View view) {
    if (!AuthManager.getInstance().isAuthorized()) {
      AuthActivity.start(getContext());
      footerButton.setInProgress(true);
    } else {
      if (listener != null) {
        listener.onCommentEntered();
      }
    }
  }

  /**
   * Cross-fades both tabs toward the look for displayingType. Each tab has a foreground icon and a
   * tinted background icon, and their alphas swap. The open tab shows its foreground icon and
   * accent text. The other tab gets the translucent layer color and shows its background icon. In
   * any other state both tabs return to their idle look with foreground icons.
   */
  private void updateTabsAnimation()
  {
    int backgroundColor = ContextCompat.getColor(getContext(), R.color.tabs_transparent_layer);
    int accentColor = ContextCompat.getColor(getContext(), R.color.accent);
    int secondaryAccentColor = ContextCompat.getColor(getContext(), R.color.secondary_accent_color);
    switch (displayingType) {
      case SELECTING_PAYMENT_OPTIONS:
        ViewAnimUtils.animateBackgroundColor(paymentOptionsTab, backgroundColor, 16777215);
        ViewAnimUtils.animateBackgroundColor(requirementsTab, 16777215, backgroundColor);
        ViewAnimUtils.animateTextColor(paymentTypeText, secondaryAccentColor, accentColor);
        ViewAnimUtils.animateTextColor(paymentTypeSubtitle, accentColor, secondaryAccentColor);
        ViewAnimUtils.animateTextColor(requirementsLabel, accentColor, secondaryAccentColor);
        ViewAnimUtils.animateBackgroundColor(requirementsCountText, accentColor, secondaryAccentColor);
        ViewAnimUtils.animateAlpha(paymentOptionsIcon, 1.0F);
        ViewAnimUtils.animateAlpha(paymentOptionsIconBackground, 0.0F);
        ViewAnimUtils.animateAlpha(requirementsIcon, 0.0F);
        ViewAnimUtils.animateAlpha(requirementsIconBackground, 1.0F);
        break;
      case SELECTING_REQUIREMENTS:
        ViewAnimUtils.animateBackgroundColor(requirementsTab, backgroundColor, 16777215);
        ViewAnimUtils.animateBackgroundColor(paymentOptionsTab, 16777215, backgroundColor);
        ViewAnimUtils.animateTextColor(paymentTypeText, accentColor, secondaryAccentColor);
        ViewAnimUtils.animateTextColor(paymentTypeSubtitle, accentColor, secondaryAccentColor);
        ViewAnimUtils.animateTextColor(requirementsLabel, secondaryAccentColor, accentColor);
        ViewAnimUtils.animateBackgroundColor(requirementsCountText, secondaryAccentColor, accentColor);
        ViewAnimUtils.animateAlpha(requirementsIcon, 1.0F);
        ViewAnimUtils.animateAlpha(requirementsIconBackground, 0.0F);
        ViewAnimUtils.animateAlpha(paymentOptionsIcon, 0.0F);
        ViewAnimUtils.animateAlpha(paymentOptionsIconBackground, 1.0F);
        break;
      default:
        ViewAnimUtils.animateBackgroundColor(requirementsTab, backgroundColor, 16777215);
        ViewAnimUtils.animateBackgroundColor(paymentOptionsTab, backgroundColor, 16777215);
        ViewAnimUtils.animateTextColor(paymentTypeText, accentColor, secondaryAccentColor);
        ViewAnimUtils.animateTextColor(paymentTypeSubtitle, accentColor, secondaryAccentColor);
        ViewAnimUtils.animateTextColor(requirementsLabel, accentColor, secondaryAccentColor);
        ViewAnimUtils.animateBackgroundColor(requirementsCountText, secondaryAccentColor, accentColor);
        ViewAnimUtils.animateAlpha(paymentOptionsIcon, 1.0F);
        ViewAnimUtils.animateAlpha(paymentOptionsIconBackground, 0.0F);
        ViewAnimUtils.animateAlpha(requirementsIcon, 1.0F);
        ViewAnimUtils.animateAlpha(requirementsIconBackground, 0.0F);
      }
  }

  /**
   * A null view or a negative margin is ignored. The cast requires the view's layout params to be
   * MarginLayoutParams; any other type throws ClassCastException.
   */
  private void setTopMargin(View view, int topMargin)
  {
    if ((view != null) && (topMargin >= 0))
    {
      ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams)view.getLayoutParams();
      layoutParams.topMargin = topMargin;
      view.setLayoutParams(layoutParams);
      view.requestLayout();
    }
  }

  /**
   * Fires the comment field's editor action with code 6, as an input method would. The comment is
   * then handled by whatever editor-action handling the field has.
   */
  private void submitComment()
  {
    commentEdit.onEditorAction(6);
  }

  /**
   * Needs login, a listener that agrees to continue, and special transport enabled. If the
   * settings hold info with no selection and no items, a draft is made and the special-transport
   * order is created at once. If info has a selection or items, or is missing entirely, the flow
   * goes on to the available-transport screen.
   */
  private void onSpecialRouteClick(AppSettings appSettings, OrderManager orderManager, View view)
  {
    if (!AuthManager.getInstance().isAuthorized()) {
      AuthActivity.start(getContext());
      footerButton.setInProgress(true);
    } else {
      // A local copy of the field. It is read again after setDisplayingType before the screen is
      // shown.
      Listener listener = this.listener;
      if ((listener != null) && (listener.canContinue()) && (appSettings.isSpecialTransportEnabled()))
      {
        SpecialTransportInfo info = AppSettings.getInstance().getSpecialTransportInfo();
        if (info != null) {
          if ((!info.hasSelection()) && (info.getItems().isEmpty())) {
            footerButton.setInProgress(true);
            orderManager.generateDraft();
            listener.createSpecialTransportOrder();
            return;
          }
          submitNextClick();
          OrderScreenState screenState = OrderScreenState.SELECTING_AVAILABLE_SPECIAL_TRANSPORT;
          setDisplayingType(screenState);
          listener = this.listener;
          if (listener != null)
          {
            listener.showScreen(screenState);
            return;
          }
        }
        else
        {
          submitNextClick();
          OrderScreenState screenState = OrderScreenState.SELECTING_AVAILABLE_SPECIAL_TRANSPORT;
          setDisplayingType(screenState);
          listener = this.listener;
          if (listener != null)
          {
            listener.showScreen(screenState);
            return;
          }
        }
      }
    }
  }

  /**
   * Refreshes the footer text, then installs a click handler chosen by appMode and displayingType.
   * The handlers capture the manager instances fetched at this point. Where no branch matches,
   * such as unspecified mode or an unlisted special-transport ordinal, the previous handler stays
   * in place.
   */
  private void updateFooterButton()
  {
    OrderManager orderManager = OrderManager.getInstance();
    CrewTypeManager crewTypeManager = CrewTypeManager.getInstance();
    AppSettings appSettings = AppSettings.getInstance();
    // Logs each mode and state pair, for example "APP_IN_FAST_MODE -> NOTHING_SELECTED", to trace
    // which branch follows.
    String eventTag = appMode.name() + " -> " + displayingType.name();
    AppLogger.getInstance().debug(MainMenuTabsView.class, eventTag);
    updateFooterText();
    switch (appMode) {
      case APP_IN_FULL_MODE_MIDDLE_SCREEN:
        switch (displayingType) {
          case SELECTING_CREW_TYPE:
            footerButton.setClickListener(view -> onCrewTypeFooterClick(orderManager, crewTypeManager, view));
            return;
          case SELECTING_PAYMENT_OPTIONS:
          case SELECTING_REQUIREMENTS:
          case SELECTING_PRE_ORDER_TIME:
            footerButton.setClickListener(view -> onPaymentFooterClick(orderManager, view));
            return;
          case ADDING_COMMENT:
            footerButton.setClickListener(view -> onCommentFooterClick(view));
            return;
          case ADDING_PHONE:
            footerButton.setClickListener(view -> onPhoneFooterClick(view));
            return;
          case EDITING_ALL_ADDRESS:
            footerButton.setClickListener(view -> onEditAddressFooterClick(view));
            return;
          case PARTNER:
            footerButton.setClickListener(view -> onPartnerFooterClick(view));
            return;
          case CODE_INPUT:
            footerButton.setClickListener(view -> onCodeFooterClick(view));
            return;
          case BONUS_SELECT:
            footerButton.setClickListener(view -> onBonusFooterClick(view));
            return;
          case ADDING_ENTRANCE:
            footerButton.setClickListener(view -> onEntranceFooterClick(view));
            return;
          default:
            // Any middle-screen state not listed above, including NOTHING_SELECTED, goes through
            // the partner and next-step logic in onDefaultFooterClick.
            footerButton.setClickListener(view -> onDefaultFooterClick(orderManager, crewTypeManager, view));
            return;
        }
      case APP_IN_FULL_MODE_FINAL_SCREEN:
      case APP_IN_FAST_MODE:
        // A new order is allowed only below the active-order limit, and, when multiple orders are
        // not allowed, only with no single active order. For example, with a limit of 3, one
        // active order and multiple orders off, 1 < 3 holds but the second part fails. The button
        // then opens the user's orders instead.
        if ((orderManager.getActiveOrdersCount() < orderManager.getMaxOrdersCount())
            && ((orderManager.isMultipleOrdersAllowed()) || (orderManager.getActiveOrdersCount() != 1))) {
          OrderScreenState screenState = displayingType;
          if (screenState == OrderScreenState.SELECTING_CREW_TYPE) {
            footerButton.setClickListener(view -> onCrewTypeFinalClick(view));
            return;
          }
          if ((screenState != OrderScreenState.SELECTING_PAYMENT_OPTIONS) && (screenState != OrderScreenState.SELECTING_REQUIREMENTS)) {
            if (screenState == OrderScreenState.ADDING_COMMENT) {
              footerButton.setClickListener(view -> onCommentFinalClick(view));
              return;
            }
            if (screenState == OrderScreenState.ADDING_PHONE) {
              footerButton.setClickListener(view -> onPhoneFinalClick(view));
              return;
            }
            if (screenState == OrderScreenState.EDITING_ALL_ADDRESS) {
              footerButton.setClickListener(view -> onEditAddressFinalClick(view));
              return;
            }
            // NOTHING_SELECTED skips this block and falls straight to the create-order handler
            // with no service-area check. The other unlisted states, such as
            // SELECTING_PRE_ORDER_TIME, must be inside the service area to reach it.
            if (screenState != OrderScreenState.NOTHING_SELECTED) {
              if (screenState == OrderScreenState.CODE_INPUT) {
                footerButton.setClickListener(view -> onCodeFinalClick(view));
                return;
              }
              if (screenState == OrderScreenState.BONUS_SELECT) {
                footerButton.setClickListener(view -> onBonusFinalClick(view));
                return;
              }
              if (screenState == OrderScreenState.ADDING_ENTRANCE) {
                footerButton.setClickListener(view -> onEntranceFinalClick(view));
                return;
              }
              // Outside the service area the footer gets no click handler, so tapping it does
              // nothing until a later pass installs one.
              if (!MapSettings.getInstance().isInServiceArea()) {
                footerButton.setClickListener(null);
                return;
              }
            }
          } else if (!MapSettings.getInstance().isInServiceArea()) {
            footerButton.setClickListener(null);
            return;
          }
          footerButton.setClickListener(getCreateOrderClickListener());
          return;
        }
        footerButton.setClickListener(view -> onSearchClick(view));
        return;
      case APP_IN_SPECIAL_TRANSPORT_MODE:
        // Cases are OrderScreenState ordinals.
        switch (displayingType.ordinal()) {
          case 1:
            footerButton.setClickListener(view -> onSpecialCrewTypeClick(view));
            return;
          case 21:
            footerButton.setClickListener(view -> onSpecialCancelClick(view));
            return;
          case 0:
          case 9:
          case 10:
            footerButton.setClickListener(view -> onSpecialTransportClick(appSettings, view));
            return;
          case 11:
            footerButton.setClickListener(view -> onCommentSpecialClick(view));
            return;
          case 6:
            footerButton.setClickListener(view -> onSpecialRouteClick(appSettings, orderManager, view));
            return;
          case 7:
            footerButton.setClickListener(view -> onSpecialCreateClick(appSettings, orderManager, view));
            return;
          case 8:
            footerButton.setClickListener(view -> onSpecialSelectClick(appSettings, view));
            return;
          case 12:
            footerButton.setClickListener(view -> onSpecialRouteSelectClick(appSettings, view));
            return;
          default:
            return;
        }
      default:
        return;
    }
  }

  /**
   * Two listeners go on the comment field. The touch listener switches the input mode and returns
   * false, so the field still gets the touch for focus and cursor. The text watcher copies every
   * edit into OrderManager, so the stored comment tracks each keystroke. Even text set by
   * updateCommentField passes back through it.
   */
  private void initCommentListener()
  {
    commentEdit.setOnTouchListener((View.OnTouchListener)(view, event) -> onCommentTouch(view, event));
    commentEdit.addTextChangedListener(new TextWatcher()
    {
      public void afterTextChanged(Editable editable) {}

      public void beforeTextChanged(CharSequence sequence, int start, int count, int after) {}

      public void onTextChanged(CharSequence sequence, int start, int before, int count)
      {
        OrderManager.getInstance().setComment(sequence.toString());
      }
    });
  }

  /**
   * When the user is not logged in, this opens the login screen with the mode flag set to true.
   * When logged in, it posts the comment submit so it runs after this click returns. It
   * regenerates the draft only when the crew data is missing or out of date, then asks the host to
   * create the order.
   */
  private void onCreateOrderClick(View view)
  {
    if (!AuthManager.getInstance().isAuthorized()) {
      AuthActivity.startWithMode(getContext(), true);
    } else {
      commentEdit.post(() -> submitComment());
      if (listener != null)
      {
        if (shouldGenerateDraft()) {
          OrderManager.getInstance().generateDraft();
        }
        listener.createOrder();
      }
    }
  }

  /**
   * The footer goes into progress before the listener check, so it stays busy even when no
   * listener is set.
   */
  private void onSpecialCreateClick(AppSettings appSettings, OrderManager orderManager, View view)
  {
    if (!AuthManager.getInstance().isAuthorized())
    {
      footerButton.setInProgress(true);
      AuthActivity.start(getContext());
    }
    else if (appSettings.isSpecialTransportEnabled())
    {
      footerButton.setInProgress(true);
      if (listener != null)
      {
        orderManager.generateDraft();
        listener.createSpecialTransportOrder();
      }
    }
  }

  /**
   * Each stream is moved to the main thread before touching views. An error is logged, and under
   * RxJava's rules it ends that subscription, so later changes from that source stop triggering
   * refreshes.
   */
  private void subscribeToUpdates()
  {
    Disposable crewTypeGroupSubscription = CrewTypeManager.getInstance().observeCrewTypeGroup()
      .observeOn(AndroidSchedulers.mainThread())
      .subscribe(group -> onCrewTypeGroupChanged(group), error -> AppLogger.getInstance().error(error));
    disposables.add(crewTypeGroupSubscription);

    Disposable requirementsSubscription = RequirementsManager.getInstance().observeRequirements()
      .observeOn(AndroidSchedulers.mainThread())
      .subscribe(requirementsSet -> onRequirementsChanged(requirementsSet), error -> AppLogger.getInstance().error(error));
    disposables.add(requirementsSubscription);

    Disposable tariffSubscription = AppPreferences.getInstance().observeTariff()
      .observeOn(AndroidSchedulers.mainThread())
      .subscribe(tariff -> onTariffChanged(tariff), error -> AppLogger.getInstance().error(error));
    disposables.add(tariffSubscription);

    Disposable cardsSubscription = AppConfig.getInstance().observeCards()
      .observeOn(AndroidSchedulers.mainThread())
      .subscribe(value -> onCardsChanged(value), error -> AppLogger.getInstance().error(error));
    disposables.add(cardsSubscription);

    Disposable statusSubscription = AppConfig.getInstance().observeStatus()
      .observeOn(AndroidSchedulers.mainThread())
      .subscribe(value -> onStatusChanged(value), error -> AppLogger.getInstance().error(error));
    disposables.add(statusSubscription);

    // Client info is fetched on the io scheduler. Crew-type selection is turned off as each value
    // arrives, then onBonusLoaded resets the selection and refreshes. updateCrewTypesEnabled turns
    // selection back on during that refresh when a non-empty crew-type group is present. An error
    // turns selection back on directly.
    Disposable clientInfoSubscription = AccountHolder.getInstance().observeClientInfo()
      .subscribeOn(Schedulers.io())
      .observeOn(AndroidSchedulers.mainThread())
      .doOnNext(bonusInfo -> onBonusLoading(bonusInfo))
      .observeOn(AndroidSchedulers.mainThread())
      .subscribe(bonusInfo -> onBonusLoaded(bonusInfo), error -> onBonusError(error));
    disposables.add(clientInfoSubscription);
  }

  /**
   * Each listener is built from displayingType at call time, so it toggles. If that tab is already
   * open the listener closes it; otherwise it opens it.
   */
  private void setTabClickListeners()
  {
    paymentOptionsTab.setOnClickListener(getPaymentTabClickListener());
    requirementsTab.setOnClickListener(getRequirementsTabClickListener());
  }

  /**
   * Does nothing without a listener. After storing and showing the state, refresh rebuilds the tab
   * listeners. For example, after the payment tab opens SELECTING_PAYMENT_OPTIONS, the next tap on
   * it targets NOTHING_SELECTED. The tabs get listeners again only when they are enabled.
   */
  private void onDisplayTypeClick(OrderScreenState screenState, View view)
  {
    if (listener != null)
    {
      setDisplayingType(screenState);
      listener.showScreen(screenState);
      refresh();
    }
  }

  /**
   * The adding-transport flag in AppSettings is set before the host is told. displayingType
   * changes even when there is no listener.
   */
  private void onSpecialSelectClick(AppSettings appSettings, View view)
  {
    if (!AuthManager.getInstance().isAuthorized())
    {
      footerButton.setInProgress(true);
      AuthActivity.start(getContext());
    }
    else if (appSettings.isSpecialTransportEnabled())
    {
      OrderScreenState state = OrderScreenState.SELECTING_AVAILABLE_SPECIAL_TRANSPORT;
      setDisplayingType(state);
      if (listener != null)
      {
        appSettings.setAddingTransport(true);
        listener.onAddSpecialTransport();
        listener.showScreen(state);
      }
    }
  }

  /**
   * Shows or hides the payment options group and the payment subtitle together, following
   * isPaymentTabVisible.
   */
  private void updateFlightNumberVisibility()
  {
    int visibility = isPaymentTabVisible() ? View.VISIBLE : View.INVISIBLE;
    paymentOptionsGroup.setVisibility(visibility);
    paymentTypeSubtitle.setVisibility(visibility);
  }

  /**
   * Opens the add-transport screen and refreshes. It works only when special transport is enabled
   * and a listener is set.
   */
  private void onAddTechClick(View view)
  {
    if (AppSettings.getInstance().isSpecialTransportEnabled()) {
      if (listener != null)
      {
        OrderScreenState state = OrderScreenState.ADDING_SPECIAL_TRANSPORT;
        setDisplayingType(state);
        listener.showScreen(state);
        refresh();
      }
    }
  }

  /**
   * Moves to the available-transport screen and asks the host for a new time. This needs login and
   * special transport enabled.
   */
  private void onSpecialRouteSelectClick(AppSettings appSettings, View view)
  {
    if (!AuthManager.getInstance().isAuthorized())
    {
      footerButton.setInProgress(true);
      AuthActivity.start(getContext());
    }
    else if (appSettings.isSpecialTransportEnabled())
    {
      OrderScreenState state = OrderScreenState.SELECTING_AVAILABLE_SPECIAL_TRANSPORT;
      setDisplayingType(state);
      if (listener != null)
      {
        listener.onSetNewTime();
        listener.showScreen(state);
      }
    }
  }

  /**
   * Reloads the field from OrderManager and puts the cursor at the end. getComment must not return
   * null here, because its length is read. setText also sends the same text back through the text
   * watcher.
   */
  private void updateCommentField()
  {
    int visibility = OrderManager.getInstance().isCommentEnabled() ? View.VISIBLE : View.INVISIBLE;
    commentEdit.setVisibility(visibility);
    commentEdit.setHint(R.string.finish_order_comment_hint);
    commentEdit.setText(OrderManager.getInstance().getComment());
    commentEdit.setSelection(OrderManager.getInstance().getComment().length());
  }

  /**
   * In full mode with groups, partners or frame partners, this goes through the shared next-step
   * logic. Otherwise it tells the host a crew type was chosen.
   */
  private void onCrewTypeFooterClick(OrderManager orderManager, CrewTypeManager crewTypeManager, View view)
  {
    if ((orderManager.isFullMode()) && ((crewTypeManager.hasGroups()) || (crewTypeManager.hasPartners()) || (crewTypeManager.hasFramePartners()))) {
      getFullModeClickHandler();
    } else {
      if (listener != null) {
        listener.onCrewTypeSelected();
      }
    }
  }

  /**
   * Resets the state before asking the host to close the screen.
   */
  private void onSpecialCancelClick(View view) {
    setDisplayingType(OrderScreenState.NOTHING_SELECTED);
    if (listener != null) {
      listener.closeCurrentScreen();
    }
  }

  /**
   * Copies the additional group's constraints, moves the guideline, and applies the set back. Fast
   * mode splits at 0.5 when both tabs show, 1.0 for payment only and 0.0 for requirements only.
   * With neither tab the guideline is left where it was. Special-transport mode moves it only for
   * the request screen. Other modes use 0.0 or 0.5, depending on the payment manager's mode.
   */
  private void updateLayoutGuideline()
  {
    ConstraintSet constraintSet = new ConstraintSet();
    constraintSet.clone(additionalGroup);
    boolean paymentSelectionDisabled = !PaymentManager.getInstance().isNotCalcMode();
    switch (appMode) {
      case APP_IN_FULL_MODE_FINAL_SCREEN:
        // Final-screen mode sets the guideline to -1.
        constraintSet.setGuidelinePercent(R.id.guideline, -1.0F);
        break;
      case APP_IN_FAST_MODE:
        if ((isPaymentTabVisible()) && (isRequirementsTabVisible())) {
          constraintSet.setGuidelinePercent(R.id.guideline, 0.5F);
        } else if (isPaymentTabVisible()) {
          constraintSet.setGuidelinePercent(R.id.guideline, 1.0F);
        } else if (isRequirementsTabVisible()) {
          constraintSet.setGuidelinePercent(R.id.guideline, 0.0F);
        }
        break;
      case APP_IN_SPECIAL_TRANSPORT_MODE:
        switch (displayingType) {
          case SELECTING_SPECIAL_TRANSPORT_REQUEST:
            constraintSet.setGuidelinePercent(R.id.guideline, -1.0F);
            break;
          default:
            break;
        }
        break;
      default:
        if (paymentSelectionDisabled) {
          constraintSet.setGuidelinePercent(R.id.guideline, 0.0F);
        } else {
          constraintSet.setGuidelinePercent(R.id.guideline, 0.5F);
        }
        break;
    }
    constraintSet.applyTo(additionalGroup);
    additionalGroup.requestLayout();
  }

  /**
   * Requires login, then the service area. Outside the area it removes the footer's click handler.
   * A blocking unpaid order shows the warning and stops before any draft or order is made.
   */
  private void onPaymentFooterClick(OrderManager orderManager, View view)
  {
    if (!AuthManager.getInstance().isAuthorized()) {
      AuthActivity.start(getContext());
      footerButton.setInProgress(true);
    }
    else if (!MapSettings.getInstance().isInServiceArea())
    {
      footerButton.setClickListener(null);
    }
    else
    {
      if ((orderManager.hasUnpaidOrder()) && (orderManager.isUnpaidOrderBlocking()))
      {
        listener.showUnpaidOrderWarning();
        return;
      }

      if (listener != null) {
        if (shouldGenerateDraft()) {
          orderManager.generateDraft();
        }
        listener.createOrder();
      }
    }
  }

  /**
   * Returning false lets the EditText go on with its own touch handling after the input mode
   * changes.
   */
  private boolean onCommentTouch(View view, MotionEvent event)
  {
    setAdjustResizeInput();
    return false;
  }

  private void onCommentFooterClick(View view) {
    if (listener != null) {
      listener.onCommentEntered();
    }
  }

  /**
   * Declared throws Exception, which RxJava's Consumer allows. The same applies to the other
   * stream callbacks here.
   */
  private void onCrewTypeGroupChanged(CrewTypeGroup crewTypeGroup)
    throws Exception
  {
    refresh();
  }

  private void onPhoneFooterClick(View view) {
    if (listener != null) {
      listener.onPhoneEntered();
    }
  }

  private void onBonusLoading(BonusInfo bonusInfo)
    throws Exception
  {
    setCrewTypesSelectionEnabled(false);
  }

  private void onEditAddressFooterClick(View view) {
    if (listener != null) {
      listener.onAllAddressesEdited();
      Analytics.getInstance().logAllAddressesEdited();
    }
  }

  /**
   * New client info can change the payment choices and prices, so the crew-type choice is reset.
   * updateViews redraws the tabs even when the view is detached. refresh then runs the full pass
   * when it is attached.
   */
  private void onBonusLoaded(BonusInfo bonusInfo)
    throws Exception
  {
    CrewTypeManager.getInstance().resetSelection();
    updateViews();
    refresh();
  }

  private void onPartnerFooterClick(View view) {
    if (listener != null) {
      listener.onPartnerConfirmed();
      Analytics.getInstance().logPartnerConfirmed();
    }
  }

  /**
   * Logs the failure and turns crew-type selection back on, because onBonusLoading turned it off.
   */
  private void onBonusError(Throwable throwable)
    throws Exception
  {
    AppLogger.getInstance().error(throwable);
    setCrewTypesSelectionEnabled(true);
  }

  /**
   * The code-done analytics event is logged even when no listener is set.
   */
  private void onCodeFooterClick(View view)
  {
    if (listener != null) {
      listener.onCodeEntered();
    }
    onCodeDone();
  }

  private void onBonusFooterClick(View view) {
    if (listener != null) {
      listener.onBonusSelected();
    }
    onBonusDone();
  }

  private void onRequirementsChanged(RequirementsSet requirementsSet)
    throws Exception
  {
    refresh();
  }

  private void onEntranceFooterClick(View view) {
    if (listener != null) {
      listener.closeCurrentScreen();
    }
  }

  private void onTariffChanged(Tariff tariff)
    throws Exception
  {
    refresh();
  }

  /**
   * Requires login and then the service area. A blocking unpaid order shows the warning unless
   * frame partners exist. A selected partner or frame-partner crew type opens its own screen and
   * logs it. Any other selection, or none, goes through getFullModeClickHandler.
   */
  private void onDefaultFooterClick(OrderManager orderManager, CrewTypeManager crewTypeManager, View view)
  {
    if (!AuthManager.getInstance().isAuthorized())
    {
      footerButton.setInProgress(true);
      AuthActivity.start(getContext());
    }
    else if (!MapSettings.getInstance().isInServiceArea())
    {
      footerButton.setClickListener(null);
    }
    else
    {
      if ((orderManager.hasUnpaidOrder()) && (orderManager.isUnpaidOrderBlocking()) && (!CrewTypeManager.getInstance().hasFramePartners()))
      {
        listener.showUnpaidOrderWarning();
        return;
      }

      if (listener != null)
      {
        CrewType crewType = crewTypeManager.getSelectedCrewType();
        if (crewType != null)
        {
          CrewType.CrewGroupProperties properties = crewType.getGroupProperties();
          if (properties == CrewType.CrewGroupProperties.PARTNER)
          {
            listener.showScreen(OrderScreenState.PARTNER);
            Analytics.getInstance().logPartnerSelected();
            return;
          }
          if (properties == CrewType.CrewGroupProperties.FRAME_PARTNER)
          {
            listener.showScreen(OrderScreenState.FRAME_PARTNER);
            Analytics.getInstance().logFramePartnerSelected();
            return;
          }
        }
        getFullModeClickHandler();
      }
    }
  }

  /**
   * Both heights are measured lazily and kept once nonzero. getHeight and getMeasuredHeight are
   * compared because the group may have been measured but not yet laid out.
   */
  private void updateHeights()
  {
    if (buttonsViewHeight == 0) {
      buttonsViewHeight = Math.max(additionalGroup.getHeight(), additionalGroup.getMeasuredHeight());
    }
    if (withoutButtonsHeight == 0)
      withoutButtonsHeight = (ViewAnimUtils.getScreenHeight(this) - buttonsViewHeight);
  }

  private View.OnClickListener getCreateOrderClickListener()
  {
    return view -> onCreateOrderClick(view);
  }

  /**
   * Does the next-step navigation. A group partner crew type opens the partner or frame-partner
   * screen; it returns early if its group properties are null. On the crew-type screen, a
   * non-group type is confirmed. Otherwise the next screen is requirements if any exist, then
   * payment options, then pre-order time. A non-pre-order with neither requirements nor payment
   * options creates the order directly and skips the analytics step.
   */
  private void getFullModeClickHandler()
  {
    CrewType crewType = CrewTypeManager.getInstance().getSelectedCrewType();
    if ((crewType != null) && (crewType.isGroup()) && (crewType.isPartner())) {
      CrewType.CrewGroupProperties crewGroupProperties = crewType.getGroupProperties();
      if (crewGroupProperties == null)
        return;
      listener.showScreen(crewGroupProperties == CrewType.CrewGroupProperties.PARTNER ?
        OrderScreenState.PARTNER :
        OrderScreenState.FRAME_PARTNER);
    } else {
      if ((displayingType == OrderScreenState.SELECTING_CREW_TYPE) && (crewType != null) && (!crewType.isGroup())) {
        if (listener != null)
          listener.onCrewTypeSelected();
        return;
      }
      if (RequirementsManager.getInstance().hasRequirements()) {
        if (listener != null)
        {
          listener.showScreen(OrderScreenState.SELECTING_REQUIREMENTS);
        }
      } else if (PaymentManager.getInstance().isNotCalcMode()) {
        listener.showScreen(OrderScreenState.SELECTING_PAYMENT_OPTIONS);
      } else {
        if (!OrderManager.getInstance().isPreOrder()) {
          listener.createOrder();
          return;
        }
        listener.showScreen(OrderScreenState.SELECTING_PRE_ORDER_TIME);
      }
    }
    submitNextClick();
  }

  /**
   * A new draft is needed when the crew repository is not loaded or its data is no longer current.
   */
  private boolean shouldGenerateDraft()
  {
    return (!CrewRepository.getInstance().isLoaded()) || (!CrewRepository.getInstance().isActual());
  }

  /**
   * Sends the same editor action as submitComment before the orders screen opens.
   */
  private void submitSearch()
  {
    commentEdit.onEditorAction(6);
  }

  private void onCardsChanged(Boolean value)
    throws Exception
  {
    refresh();
  }

  /**
   * Measures heights first, then sets visibility for each mode. A break leads to
   * hideAllTabs(false) at the end, which happens when all addresses are edited in middle-screen or
   * fast mode, or on the crew-type screen in fast mode. updateViews later runs
   * updateRequirementsCount, which may hide the count shown here.
   */
  private void updateViewsForMode()
  {
    updateHeights();
    switch (appMode) {
      case APP_IN_FULL_MODE_MIDDLE_SCREEN:
        if (displayingType != OrderScreenState.EDITING_ALL_ADDRESS) {
          additionalGroup.setVisibility(View.GONE);
          updateFlightNumberVisibility();
          requirementsGroup.setVisibility(View.INVISIBLE);
          requirementsCountText.setVisibility(View.INVISIBLE);
          addTechButton.setVisibility(View.GONE);
          preOrderTimeText.setVisibility(View.VISIBLE);
          tabsLargeSeparator.setVisibility(View.VISIBLE);
          return;
        }
        break;
      case APP_IN_FULL_MODE_FINAL_SCREEN:
      case APP_IN_UNSPECIFIED_MODE:
        if (displayingType != OrderScreenState.EDITING_ALL_ADDRESS) {
          additionalGroup.setVisibility(View.GONE);
          paymentOptionsGroup.setVisibility(View.INVISIBLE);
          paymentTypeSubtitle.setVisibility(View.INVISIBLE);
          requirementsGroup.setVisibility(View.INVISIBLE);
          requirementsCountText.setVisibility(View.INVISIBLE);
          addTechButton.setVisibility(View.GONE);
          preOrderTimeText.setVisibility(View.VISIBLE);
          tabsLargeSeparator.setVisibility(View.VISIBLE);
          footerButtonSeparator.setVisibility(View.VISIBLE);
          return;
        }
        // In final or unspecified mode, editing all addresses hides the tab contents but keeps the
        // additional group visible.
        hideAllTabs(true);
        return;
      case APP_IN_FAST_MODE:
        if ((displayingType != OrderScreenState.EDITING_ALL_ADDRESS) && (displayingType != OrderScreenState.SELECTING_CREW_TYPE))
        {
          updateFlightNumberVisibility();
          if (OrderManager.getInstance().isMiddleScreenEnabled())
          {
            // With a middle screen, the preliminary crew is shown once, and not while the crew
            // itself is being chosen.
            if ((useAnimation) && (displayingType != OrderScreenState.SELECTING_CREW)) {
              useAnimation = false;
              showPreliminaryCrew();
            }
          }
          else if (useAnimation) showCrewTypes();
          else {
            additionalGroup.setVisibility(View.GONE);
          }
          if (isRequirementsTabVisible()) requirementsGroup.setVisibility(View.VISIBLE);
          else {
            requirementsGroup.setVisibility(View.INVISIBLE);
          }
          requirementsCountText.setVisibility(View.VISIBLE);
          addTechButton.setVisibility(View.GONE);
          preOrderTimeText.setVisibility(View.VISIBLE);
          tabsLargeSeparator.setVisibility(View.VISIBLE);
          return;
        }
        break;
      case APP_IN_SPECIAL_TRANSPORT_MODE:
        preOrderTimeText.setVisibility(View.GONE);
        // Cases are OrderScreenState ordinals.
        switch (displayingType.ordinal()) {
          case 0:
          case 1:
            if (useAnimation) {
              useAnimation = false;
              showCrewTypes();
            } else {
              additionalGroup.setVisibility(View.GONE);
            }
            paymentOptionsGroup.setVisibility(View.GONE);
            paymentTypeSubtitle.setVisibility(View.GONE);
            requirementsGroup.setVisibility(View.GONE);
            addTechButton.setVisibility(View.GONE);
            tabsLargeSeparator.setVisibility(View.VISIBLE);
            footerButtonSeparator.setVisibility(View.VISIBLE);
            break;
          case 6:
            paymentOptionsGroup.setVisibility(View.INVISIBLE);
            paymentTypeSubtitle.setVisibility(View.INVISIBLE);
            requirementsGroup.setVisibility(View.INVISIBLE);
            requirementsCountText.setVisibility(View.INVISIBLE);
            addTechButton.setVisibility(View.GONE);
            tabsLargeSeparator.setVisibility(View.VISIBLE);
            footerButtonSeparator.setVisibility(View.VISIBLE);
            break;
          case 7:
            paymentOptionsGroup.setVisibility(View.INVISIBLE);
            paymentTypeSubtitle.setVisibility(View.INVISIBLE);
            requirementsGroup.setVisibility(View.INVISIBLE);
            requirementsCountText.setVisibility(View.INVISIBLE);
            break;
          case 8:
          case 9:
          case 10:
          case 12:
            paymentOptionsGroup.setVisibility(View.INVISIBLE);
            paymentTypeSubtitle.setVisibility(View.INVISIBLE);
            requirementsGroup.setVisibility(View.INVISIBLE);
            requirementsCountText.setVisibility(View.INVISIBLE);
            addTechButton.setVisibility(View.GONE);
            tabsLargeSeparator.setVisibility(View.VISIBLE);
            break;
          default:
            break;
        }
        // Handles a pending animation request for ordinals that did not use it above, such as 6.
        if (useAnimation) {
          useAnimation = false;
          showCrewTypes();
        }
        return;
      default:
        return;
    }
    hideAllTabs(false);
  }

  /**
   * The host is asked to show crew types only in fast mode and only when a listener is set.
   */
  private void showCrewTypes()
  {
    OrderManager orderManager = OrderManager.getInstance();
    if ((listener != null) && (orderManager.isFastMode())) {
      listener.onShowCrewTypes();
    }
  }

  /**
   * Opens the user's orders. It is used when the active-order limit blocks a new order.
   */
  private void onSearchClick(View view) {
    if (!AuthManager.getInstance().isAuthorized()) {
      footerButton.setInProgress(true);
      AuthActivity.start(getContext());
    } else {
      commentEdit.post(() -> submitSearch());
      if (listener != null) {
        listener.openMyOrders();
      }
    }
  }

  /**
   * Special-transport mode needs the feature both enabled and present. The result is stored in
   * AppSettings before the mode is applied, so other readers of that flag see it.
   */
  private void updateSpecialTransportState()
  {
    AppSettings appSettings = AppSettings.getInstance();
    if ((appSettings.isSpecialTransportEnabled()) && (appSettings.hasSpecialTransport()))
    {
      appSettings.setSpecialTransportModeActive(true);
      applySpecialTransportMode();
    }
    else
    {
      appSettings.setSpecialTransportModeActive(false);
      updateAppMode();
    }
  }

  private void onStatusChanged(Boolean value)
    throws Exception
  {
    refresh();
  }

  /**
   * Selection is on only when the group is present by ValidationUtils and holds at least one crew
   * type. A null or empty list turns it off.
   */
  private void updateCrewTypesEnabled(CrewTypeGroup crewTypeGroup)
  {
    boolean isTariff = ValidationUtils.isPresent(crewTypeGroup);
    boolean isGroups = (crewTypeGroup != null) && (crewTypeGroup.getCrewTypes() != null) && (crewTypeGroup.getCrewTypes().size() > 0);
    setCrewTypesSelectionEnabled((isTariff) && (isGroups));
  }

  private void onCrewTypeFinalClick(View view) {
    if (listener != null) {
      listener.onCrewTypeSelected();
    }
  }

  /**
   * Only the final screen shows the comment, and only when comments are enabled and addresses are
   * not being edited. In special-transport mode the listed states hide it. Other states keep the
   * visibility it already has.
   */
  private void updateCommentVisibility()
  {
    switch (appMode) {
      case APP_IN_FULL_MODE_MIDDLE_SCREEN:
      case APP_IN_FAST_MODE:
      case APP_IN_UNSPECIFIED_MODE:
        commentEdit.setVisibility(View.GONE);
        break;
      case APP_IN_FULL_MODE_FINAL_SCREEN:
        if (displayingType != OrderScreenState.EDITING_ALL_ADDRESS)
          updateCommentField();
        else
          commentEdit.setVisibility(View.GONE);
        break;
      case APP_IN_SPECIAL_TRANSPORT_MODE:
        switch (displayingType) {
          case NOTHING_SELECTED:
          case SELECTING_WORK_TYPE:
          case SELECTING_WORK_ATTRS:
          case SELECTING_SPECIAL_TRANSPORT_REQUEST:
          case SELECTING_AVAILABLE_SPECIAL_TRANSPORT:
          case ADDING_SPECIAL_TRANSPORT:
            commentEdit.setVisibility(View.GONE);
            break;
          default:
            break;
        }
        break;
      default:
        break;
    }
  }

  /**
   * The payment tab shows only in the payment manager's non-calculation mode and never with
   * special transport enabled.
   */
  private boolean isPaymentTabVisible()
  {
    return (PaymentManager.getInstance().isNotCalcMode()) && (!AppSettings.getInstance().isSpecialTransportEnabled());
  }

  /**
   * Clears the subtitle, then fills in text by client type and payment type. The payment type must
   * be non-null, because a switch on a null String throws. The cashless labels and the entity name
   * go into paymentTypeText through setCacheLessPaymentOptionSubtitle, not into the subtitle. With
   * no client info the subtitle is hidden. For an entity client its visibility is not changed.
   */
  private void updatePaymentSubtitle(String payment, BonusInfo bonusInfo)
  {
    paymentTypeSubtitle.setText(null);
    if (bonusInfo != null) {
      switch (bonusInfo.getClientType()) {
        case INDIVIDUAL:
          switch (payment) {
            case "card":
              paymentTypeSubtitle.setText(null);
              paymentTypeSubtitle.setVisibility(View.INVISIBLE);
              return;
            case "cashless":
            case "cashless_n_cash":
              if ((!appMode.equals(AppMode.APP_IN_FULL_MODE_FINAL_SCREEN)) && (!AppSettings.getInstance().isSpecialTransportEnabled())
                  && (PaymentManager.getInstance().isNotCalcMode()))
              {
                paymentTypeSubtitle.setVisibility(View.VISIBLE);
                setCacheLessPaymentOptionSubtitle(getContext().getString(R.string.activity_balance_item_client_type_individual));
              }
              return;
            default:
              return;
          }
        case ENTITY:
          // An entity client outside the final screen sees its name for card or cash payment and
          // the entity label for cashless payment. updatePaymentIcons runs next and overwrites
          // that text for cash, and for card when a card is selected.
          if ((!appMode.equals(AppMode.APP_IN_FULL_MODE_FINAL_SCREEN)) && (!AppSettings.getInstance().isSpecialTransportEnabled())) {
            switch (payment) {
              case "card":
              case "cash":
                String name = bonusInfo.getName();
                setCacheLessPaymentOptionSubtitle(name);
                return;
              case "cashless":
              case "cashless_n_cash":
                setCacheLessPaymentOptionSubtitle(getContext().getString(R.string.activity_balance_item_client_type_entity));
                return;
              default:
                return;
            }
          }
          return;
        default:
          return;
      }
    }
    paymentTypeSubtitle.setVisibility(View.INVISIBLE);
  }

  private void onCommentFinalClick(View view) {
    if (listener != null) {
      listener.onCommentEntered();
    }
  }

  /**
   * The requirements tab shows when there are requirements or the order is a pre-order, but never
   * with special transport enabled.
   */
  private boolean isRequirementsTabVisible()
  {
    boolean hasRequirements = RequirementsManager.getInstance().hasRequirements();
    boolean isPreOrder = OrderManager.getInstance().isPreOrder();
    return ((hasRequirements) || (isPreOrder)) && (!AppSettings.getInstance().isSpecialTransportEnabled());
  }

  private boolean isPaymentOptionsEnabled(Tariff tariff, boolean paymentAvailable, boolean paymentConfigured)
  {
    return (ValidationUtils.isPresent(tariff)) && (paymentAvailable) && (paymentConfigured);
  }

  /**
   * All three inputs must be present by ValidationUtils. At least one reason to open the tab must
   * also exist: requirements enabled, pre-order, order options or comments.
   */
  private boolean isRequirementsTabEnabled(RequirementsSet requirementsSet, CrewTypeGroup crewTypeGroup, Tariff tariff)
  {
    boolean isCrewTypeGroup = ValidationUtils.isPresent(crewTypeGroup);
    boolean isRequirementsSet = ValidationUtils.isPresent(requirementsSet);
    boolean isTariff = ValidationUtils.isPresent(tariff);
    boolean allPresent = isCrewTypeGroup && isRequirementsSet && isTariff;
    boolean isRequirements = RequirementsManager.getInstance().isRequirementsEnabled();
    boolean isPreOrder = OrderManager.getInstance().isPreOrder();
    boolean hasOptions = OrderManager.getInstance().hasOrderOptions();
    boolean isComment = OrderManager.getInstance().isCommentEnabled();
    return allPresent && ((isRequirements) || (isPreOrder) || (hasOptions) || (isComment));
  }

  private void onPhoneFinalClick(View view) {
    if (listener != null) {
      listener.onPhoneEntered();
    }
  }

  /**
   * Logs the next-step event with an empty bundle.
   */
  private void submitNextClick()
  {
    Analytics.getInstance().logEvent("on_next_btn_click", new Bundle());
  }

  /**
   * The order of steps matters. Mode visibility is set first, so the later steps can override
   * single views such as the requirements count. The layout guideline comes last, after the tab
   * visibility it reads. Page swiping is allowed only when both tabs are enabled.
   */
  private void updateViews()
  {
    updateViewsForMode();
    updatePaymentIcons();
    updateRequirementsCount();
    updatePreOrderTime();
    updateFlightNumber();
    CrewTypeGroup crewTypeGroup = CrewTypeManager.getInstance().getCrewTypeGroup();
    updateCrewTypesEnabled(crewTypeGroup);
    RequirementsSet requirementsSet = RequirementsManager.getInstance().getRequirementsSet();
    Tariff tariff = AppPreferences.getInstance().getTariff();
    boolean paymentOptions = isPaymentOptionsEnabled(tariff, AppConfig.getInstance().isPaymentAvailable(), AppConfig.getInstance().isPaymentConfigured());
    setPaymentOptionsTabEnabled(paymentOptions);
    boolean requirementsEnabled = isRequirementsTabEnabled(requirementsSet, crewTypeGroup, tariff);
    setRequirementsTabEnabled(requirementsEnabled);
    if (listener != null)
    {
      listener.setPagerState(paymentOptions && requirementsEnabled);
    }

    updateLayoutGuideline();
  }

  /**
   * Hides and clears the text of every tab element. The texts must be rebuilt by updateViews
   * before the tabs are shown again. The additional group is only made visible here, never hidden.
   */
  private void hideAllTabs(boolean showAdditionalGroup)
  {
    if (showAdditionalGroup) {
      additionalGroup.setVisibility(View.VISIBLE);
    }
    addTechButton.setVisibility(View.GONE);
    requirementsCountText.setVisibility(View.INVISIBLE);
    preOrderTimeText.setText(null);
    preOrderTimeText.setVisibility(View.INVISIBLE);
    requirementsIcon.setVisibility(View.INVISIBLE);
    requirementsIconBackground.setVisibility(View.INVISIBLE);
    requirementsLabel.setText(null);
    requirementsLabel.setVisibility(View.INVISIBLE);
    flightNumberMsg.setText(null);
    flightNumberMsg.setVisibility(View.INVISIBLE);
    requirementsGroup.setVisibility(View.INVISIBLE);
    paymentOptionsIcon.setVisibility(View.INVISIBLE);
    paymentOptionsIconBackground.setVisibility(View.INVISIBLE);
    paymentTypeText.setText(null);
    paymentTypeText.setVisibility(View.INVISIBLE);
    paymentTypeSubtitle.setText(null);
    paymentTypeSubtitle.setVisibility(View.INVISIBLE);
    paymentOptionsGroup.setVisibility(View.INVISIBLE);
    tabsLargeSeparator.setVisibility(View.INVISIBLE);
  }

  private void onCodeFinalClick(View view) {
    if (listener != null) {
      listener.onCodeEntered();
    }
    onCodeDone();
  }

  private void onEditAddressFinalClick(View view) {
    if (listener != null) {
      listener.onAllAddressesEdited();
      Analytics.getInstance().logAllAddressesEdited();
    }
  }

  /**
   * The host is asked for the preliminary crew when a middle screen is enabled or a route is
   * required.
   */
  private void showPreliminaryCrew()
  {
    OrderManager orderManager = OrderManager.getInstance();
    if ((listener != null) && ((orderManager.isMiddleScreenEnabled()) || (orderManager.isRouteRequired()))) {
      listener.onShowPreliminaryCrew();
    }
  }

  /**
   * Writes into the payment type text. It does this only in non-calculation payment mode and not
   * while editing addresses, adding a comment, adding a phone or adding special transport.
   */
  private void setCacheLessPaymentOptionSubtitle(String subtitle)
  {
    if (PaymentManager.getInstance().isNotCalcMode()) {
      OrderScreenState screenState = displayingType;
      if ((screenState != OrderScreenState.EDITING_ALL_ADDRESS)
          && (screenState != OrderScreenState.ADDING_COMMENT)
          && (screenState != OrderScreenState.ADDING_PHONE)
          && (screenState != OrderScreenState.ADDING_SPECIAL_TRANSPORT)) {
        paymentTypeText.setVisibility(View.VISIBLE);
        paymentTypeText.setText(subtitle);
      }
    }
  }

  private void setCrewTypesSelectionEnabled(boolean enabled)
  {
    if (listener != null)
      listener.setCrewTypesSelectionEnabled(enabled);
  }

  /**
   * Only stores the mode. The views follow on the next pass.
   */
  private void setCurrentAppMode(AppMode appMode)
  {
    this.appMode = appMode;
  }

  /**
   * The gPay icon is scaled by 1.55 in both height and width and gets its own top margin. For
   * example, a 24 px icon size gives a width of (int) 37.2 = 37. Other payment types get the plain
   * sizes.
   */
  private void setImageLayout(boolean isGooglePay)
  {
    ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams)paymentOptionsIcon.getLayoutParams();
    layoutParams.height = (int)(getResources().getDimension(R.dimen.payment_item_height_small) * (isGooglePay ? 1.55F : 1.0F));
    layoutParams.width = (int)(getResources().getDimension(R.dimen.icon_size) * (!isGooglePay ? 1.0F : 1.55F));
    layoutParams.topMargin = ((int)(isGooglePay ? getResources().getDimension(R.dimen.payment_icon_top_margin) : getResources().getDimension(R.dimen.medium_margin)));
    paymentOptionsIcon.setLayoutParams(layoutParams);
    paymentOptionsIcon.requestLayout();
    paymentOptionsIconBackground.requestLayout();
  }

  /**
   * Only cash and cashless icons are tinted. Card and gPay icons keep their own colors. The
   * payment type must be non-null. When enabled, the click listener is rebuilt from the current
   * displayingType, so it toggles correctly.
   */
  private void setPaymentOptionsTabEnabled(boolean enabled)
  {
    int color = getTabColor(enabled);
    switch (PaymentManager.getInstance().getOptions().getPaymentType()) {
      case "cash":
      case "cashless":
      case "cashless_n_cash":
        BitmapUtils.setTint(paymentOptionsIcon, color);
        break;
      default:
        break;
    }
    View.OnClickListener onClickListener = enabled ? getPaymentTabClickListener() : null;
    paymentOptionsTab.setOnClickListener(onClickListener);
  }

  /**
   * This local listener is the tab click listener. It hides the host listener field only inside
   * this method.
   */
  private void setRequirementsTabEnabled(boolean enabled)
  {
    int tabColor = getTabColor(enabled);
    BitmapUtils.setTint(requirementsIcon, tabColor);
    View.OnClickListener listener = enabled ? getRequirementsTabClickListener() : null;
    requirementsTab.setOnClickListener(listener);
  }

  /**
   * The accent color means enabled; the platform's dark gray means disabled.
   */
  private int getTabColor(boolean enabled)
  {
    int accentColor = ContextCompat.getColor(getContext(), R.color.accent);
    int grayColor = ContextCompat.getColor(getContext(), android.R.color.darker_gray);
    return enabled ? accentColor : grayColor;
  }

  private View.OnClickListener createDisplayTypeClickListener(OrderScreenState screenState)
  {
    return view -> onDisplayTypeClick(screenState, view);
  }

  /**
   * Inflates the layout into this view, finds the views and attaches listeners. It starts with
   * crew-type selection and both tabs disabled until data arrives, then subscribes. The first
   * update then runs through a stream callback.
   */
  private void initViews()
  {
    LayoutInflater.from(getContext()).inflate(R.layout.layout_main_activity_menu_tabs_and_button_view, this, true);
    additionalGroup = (ConstraintLayout)findViewById(R.id.additional_buttons);
    initPaymentViews();
    initRequirementsViews();
    initGroupsAndViews();
    initAddTechButton();
    setTabClickListeners();
    initCommentListener();
    setCrewTypesSelectionEnabled(false);
    setPaymentOptionsTabEnabled(false);
    setRequirementsTabEnabled(false);
    subscribeToUpdates();
    findSeparators();
  }

  private void onBonusFinalClick(View view) {
    if (listener != null) {
      listener.onBonusSelected();
    }
    onBonusDone();
  }

  /**
   * The add-tech button starts hidden. setAddTechVisible and the mode passes decide when it shows.
   */
  private void initAddTechButton()
  {
    addTechButton = ((Button)findViewById(R.id.add_tech));
    addTechButton.setText(R.string.special_transport_create_order_add_tech);
    BitmapUtils.setButtonIcon(addTechButton, R.drawable.icon_add, R.drawable.add_tech_drawable, BitmapUtils.IconPosition.END);
    addTechButton.setOnClickListener(view -> onAddTechClick(view));
    addTechButton.setVisibility(View.GONE);
  }

  /**
   * Returns a listener that closes the payment tab if it is open and opens it otherwise.
   */
  private View.OnClickListener getPaymentTabClickListener()
  {
    OrderScreenState newState;
    if (displayingType.equals(OrderScreenState.SELECTING_PAYMENT_OPTIONS))
      newState = OrderScreenState.NOTHING_SELECTED;
    else {
      newState = OrderScreenState.SELECTING_PAYMENT_OPTIONS;
    }
    return createDisplayTypeClickListener(newState);
  }

  private void initGroupsAndViews()
  {
    paymentOptionsGroup = ((Group)findViewById(R.id.payment_options_view_group));
    requirementsGroup = ((Group)findViewById(R.id.requirements_view_group));
    commentEdit = ((EditText)findViewById(R.id.menu_comment));
    footerButton = ((FooterButtonView)findViewById(R.id.footer_button));
  }

  private void onEntranceFinalClick(View view) {
    if (listener != null) {
      listener.closeCurrentScreen();
    }
  }

  private View.OnClickListener getRequirementsTabClickListener()
  {
    OrderScreenState newState;
    if (displayingType.equals(OrderScreenState.SELECTING_REQUIREMENTS))
      newState = OrderScreenState.NOTHING_SELECTED;
    else {
      newState = OrderScreenState.SELECTING_REQUIREMENTS;
    }
    return createDisplayTypeClickListener(newState);
  }

  private void initPaymentViews()
  {
    paymentOptionsTab = findViewById(R.id.select_payment_options_tab_view);
    paymentOptionsIcon = ((ImageView)findViewById(R.id.select_payment_options_icon));
    paymentOptionsIconBackground = ((ImageView)findViewById(R.id.select_payment_options_icon_background));
    paymentOptionsIcon.setImageDrawable(BitmapUtils.getDrawable(R.drawable.ic_cash));
    paymentTypeText = ((TextView)findViewById(R.id.payment_type));
    paymentTypeSubtitle = ((TextView)findViewById(R.id.payment_type_subtitle));
  }

  /**
   * The flight number shows only for airport pre-orders with special transport off and a non-empty
   * number. Every other case clears and hides it.
   */
  private void updateFlightNumber()
  {
    OrderManager orderManager = OrderManager.getInstance();
    AppSettings appSettings = AppSettings.getInstance();
    if ((orderManager.isAirportOrder()) && (orderManager.isPreOrder()) && (!appSettings.isSpecialTransportEnabled()))
    {
      OrderModel order = orderManager.getOrder();
      String flight = null;
      if (order != null)
      {
        flight = order.getFlightNumber();
      }
      if (!TextUtils.isEmpty(flight))
      {
        flightNumberMsg.setVisibility(View.VISIBLE);
        flightNumberMsg.setText(flight);
        return;
      }
    }
    flightNumberMsg.setText(null);
    flightNumberMsg.setVisibility(View.INVISIBLE);
  }

  /**
   * Both requirement icons come from the same drawable: one in the accent color and one in the
   * secondary accent. updateTabsAnimation cross-fades them.
   */
  private void initRequirementsViews()
  {
    requirementsTab = findViewById(R.id.select_requirements_tab_view);

    requirementsIcon = ((ImageView)findViewById(R.id.select_requirements_icon));
    requirementsIcon.setImageDrawable(BitmapUtils.getAccentDrawable(R.drawable.ic_requirements_pre_order));
    requirementsIconBackground = ((ImageView)findViewById(R.id.select_requirements_icon_background));
    requirementsIconBackground.setImageDrawable(BitmapUtils.getColoredDrawable(R.drawable.ic_requirements_pre_order, R.color.secondary_accent_color));

    requirementsCountText = ((TextView)findViewById(R.id.select_requirements_count_text_view));
    requirementsLabel = ((TextView)findViewById(R.id.requirements_label));
    preOrderTimeText = ((TextView)findViewById(R.id.pre_order_time));
    flightNumberMsg = ((TextView)findViewById(R.id.flight_number_msg));
  }

  private void onSpecialCrewTypeClick(View view) {
    if (listener != null)
      listener.onCrewTypeSelected();
  }

  /**
   * Sets the payment icon, its background and the label for the current payment type. The subtitle
   * rules run first, so the type-specific text here can overwrite them. gPay returns after
   * applying its own icon size. Every other known type ends by resetting the icon to normal size.
   * An unknown type returns with the icons unchanged.
   */
  private void updatePaymentIcons()
  {
    String payment = PaymentManager.getInstance().getOptions().getPaymentType();
    BonusInfo bonusInfo = AccountHolder.getInstance().getClientInfo();
    updatePaymentSubtitle(payment, bonusInfo);
    switch (payment) {
      case "card":
        paymentOptionsIcon.setScaleType(ImageView.ScaleType.FIT_CENTER);
        paymentOptionsIconBackground.setScaleType(ImageView.ScaleType.FIT_CENTER);
        PaymentCard paymentCard = PaymentManager.getInstance().getOptions().getSelectedCard();
        // The card brand picks the icon. One brand check gives its own icon, the second brand
        // check gives its own, and any other card gets a generic bank card. With no selected card
        // only the foreground icon changes, and the label keeps its previous text.
        if (paymentCard != null) {
          if (paymentCard.isVisa()) {
            paymentOptionsIcon.setImageResource(R.drawable.ic_visa);
            paymentOptionsIconBackground.setImageDrawable(BitmapUtils.getTintedDrawable(R.drawable.ic_visa, R.color.secondary_accent_color));
          } else if (!paymentCard.isMasterCard()) {
            paymentOptionsIcon.setImageDrawable(BitmapUtils.getDrawable(R.drawable.ic_bank_card));
            paymentOptionsIconBackground.setImageDrawable(BitmapUtils.getTintedDrawable(R.drawable.ic_bank_card, R.color.secondary_accent_color));
          } else {
            paymentOptionsIcon.setImageResource(R.drawable.ic_mastercard);
            paymentOptionsIconBackground.setImageDrawable(BitmapUtils.getTintedDrawable(R.drawable.ic_mastercard, R.color.secondary_accent_color));
          }
          paymentTypeText.setText(paymentCard.getTitle());
        } else {
          paymentOptionsIcon.setImageDrawable(BitmapUtils.getTintedDrawable(R.drawable.ic_bank_card, R.color.secondary_accent_color));
        }
        if ((bonusInfo != null) && (bonusInfo.isLegalEntity())) {
          paymentTypeSubtitle.setText(bonusInfo.getName());
          setTopMargin(paymentTypeText, 0);
        } else {
          paymentTypeSubtitle.setText(null);
          setTopMargin(paymentTypeText, 0);
        }
        break;
      case "cash":
        paymentOptionsIcon.setScaleType(ImageView.ScaleType.FIT_CENTER);
        paymentOptionsIconBackground.setScaleType(ImageView.ScaleType.FIT_CENTER);
        paymentOptionsIconBackground.setImageDrawable(BitmapUtils.getTintedDrawable(R.drawable.ic_cash, R.color.secondary_accent_color));
        paymentOptionsIcon.setImageDrawable(BitmapUtils.getDrawable(R.drawable.ic_cash));
        paymentTypeText.setText(R.string.select_payment_options_cash);
        if ((bonusInfo != null) && (bonusInfo.isLegalEntity())) paymentTypeSubtitle.setText(bonusInfo.getName());
        else {
          paymentTypeSubtitle.setText(null);
        }
        // Only cash gets a small top margin on the label. The other types set it to 0.
        setTopMargin(paymentTypeText, (int)getResources().getDimension(R.dimen.micro_margin));
        break;
      case "gPay":
        paymentOptionsIcon.setScaleType(ImageView.ScaleType.CENTER_CROP);
        paymentOptionsIconBackground.setScaleType(ImageView.ScaleType.CENTER_CROP);
        paymentTypeText.setText("Google Pay");
        paymentOptionsIcon.setImageResource(R.drawable.ic_google_pay_mark_800_gray);
        Drawable drawable = BitmapUtils.getTintedDrawableWithBackground(R.drawable.ic_google_pay_mark_800_gray,
            R.color.secondary_accent_color, Color.parseColor("#FFFFFF"));
        paymentOptionsIconBackground.setImageDrawable(drawable);
        setTopMargin(paymentTypeText, 0);
        setImageLayout(true);
        return;
      case "cashless":
      case "cashless_n_cash":
        paymentOptionsIcon.setScaleType(ImageView.ScaleType.CENTER);
        paymentOptionsIconBackground.setScaleType(ImageView.ScaleType.CENTER);
        // A legal-entity client gets the entity icon and an individual client the individual icon.
        // Without client info neither icon changes.
        if (isBezNalPayment()) {
          paymentOptionsIconBackground.setImageDrawable(BitmapUtils.getTintedDrawable(R.drawable.ic_beznal, R.color.secondary_accent_color));
          paymentOptionsIcon.setImageDrawable(BitmapUtils.getAccentDrawable(R.drawable.ic_beznal));
        } else if (isIndividualPayment()) {
          paymentOptionsIconBackground.setImageDrawable(BitmapUtils.getTintedDrawable(R.drawable.ic_individual, R.color.secondary_accent_color));
          paymentOptionsIcon.setImageDrawable(BitmapUtils.getAccentDrawable(R.drawable.ic_individual));
        }
        if (bonusInfo != null) {
          paymentTypeSubtitle.setText(bonusInfo.getName());
          setTopMargin(paymentTypeText, 0);
        } else {
          paymentTypeSubtitle.setText(R.string.activity_balance_item_client_type_individual);
          setTopMargin(paymentTypeText, 0);
        }
        break;
      default:
        return;
    }

    setImageLayout(false);
  }

  /**
   * True only when client info exists and marks a legal entity. With no client info the result is
   * false.
   */
  public boolean isBezNalPayment()
  {
    BonusInfo bonusInfo = AccountHolder.getInstance().getClientInfo();
    if (bonusInfo != null)
    {
      return bonusInfo.isLegalEntity();
    }
    return false;
  }

  public boolean isIndividualPayment()
  {
    BonusInfo bonusInfo = AccountHolder.getInstance().getClientInfo();
    if (bonusInfo != null)
    {
      return bonusInfo.isIndividual();
    }
    return false;
  }

  /**
   * Hidden means GONE, so the button takes no space.
   */
  public void setAddTechVisible(boolean visible)
  {
    Button button = addTechButton;
    int visibility;
    if (visible) {
      visibility = View.VISIBLE;
    } else {
      visibility = View.GONE;
    }
    button.setVisibility(visibility);
  }

  void setBottomSeparatorVisible(boolean visible)
  {
    View separator = footerButtonSeparator;
    int visibility;
    if (visible) {
      visibility = View.VISIBLE;
    } else {
      visibility = View.GONE;
    }
    separator.setVisibility(visibility);
  }

  /**
   * Checks run in this order: login first, then the service area, then the mode and state. Outside
   * the area, the button stays enabled only on the bonus and code screens. Branches that hand off
   * to FooterButtonUpdater return before the old price is cleared, because the updater manages
   * that itself.
   */
  void updateFooterText()
  {
    if (!AuthManager.getInstance().isAuthorized())
    {
      footerButton.setErrorState(true);
      footerButton.setTextResource(null, R.string.fragment_menu_select_addresses_estimating_cost_auth_needed, FooterButtonView.TextMode.DOUBLE_LINE);
      footerButton.setWithoutDiscountPrice(null);
      return;
    }
    if (!MapSettings.getInstance().isInServiceArea())
    {
      footerButton.setErrorState(true);
      footerButton.setEnabled((displayingType == OrderScreenState.BONUS_SELECT) || (displayingType == OrderScreenState.CODE_INPUT));
      footerButton.setTextResource(null, R.string.not_in_radius_of_taxi, FooterButtonView.TextMode.DOUBLE_LINE);
      footerButton.setWithoutDiscountPrice(null);
      return;
    }
    // The inner switches below use OrderScreenState ordinals.
    switch (appMode)
    {
    case APP_IN_FULL_MODE_MIDDLE_SCREEN:
      footerButton.setEnabled(true);
      footerButton.setInProgress(false);
      footerButton.setErrorState(false);
      switch (displayingType.ordinal())
      {
      case 16:
        footerButton.setText(R.string.create_order_btn_text);
        break;
      case 1:
        // The text is "next" in full mode when there are no groups or a group is chosen. Otherwise
        // it prompts the user to pick a group.
        if ((OrderManager.getInstance().isFullMode()) && ((!CrewTypeManager.getInstance().hasGroups()) || (CrewTypeManager.getInstance().isGroupChosen()))) {
          footerButton.setText(R.string.button_next);
        } else {
          footerButton.setText(R.string.crew_group_list_select_group_button_msg);
        }
        break;
      case 2:
      case 3:
      case 4:
        FooterButtonUpdater.updateMiddleScreenButton(footerButton, displayingType, getContext());
        return;
      case 13:
      case 14:
      case 15:
      case 21:
        footerButton.setText(R.string.fragment_referral_code_checked_button);
        break;
      case 17:
        footerButton.setText(R.string.btm_to_site_txt);
        break;
      case 19:
      case 20:
        FooterButtonUpdater.updateBonusButton(footerButton, displayingType);
        return;
      case 0:
        FooterButtonUpdater.updateMiddleScreenButton(footerButton, displayingType, getContext());
        break;
      default:
        return;
      }
      footerButton.setWithoutDiscountPrice(null);
      return;
    case APP_IN_FULL_MODE_FINAL_SCREEN:
    case APP_IN_FAST_MODE:
    {
      footerButton.setEnabled(true);
      footerButton.setInProgress(false);
      footerButton.setErrorState(false);
      OrderManager orderManager = OrderManager.getInstance();
      if ((orderManager.getActiveOrdersCount() < orderManager.getMaxOrdersCount())
          && ((orderManager.isMultipleOrdersAllowed()) || (orderManager.getActiveOrdersCount() != 1)))
      {
        switch (displayingType.ordinal())
        {
        case 16:
          footerButton.setText(R.string.create_order_btn_text);
          break;
        case 1:
          footerButton.setText(R.string.crew_group_list_select_group_button_msg);
          break;
        case 0:
        case 2:
        case 3:
        case 4:
          FooterButtonUpdater.updateFinalScreenButton(footerButton, displayingType, getContext());
          return;
        case 13:
        case 14:
        case 15:
        case 21:
          footerButton.setText(R.string.fragment_referral_code_checked_button);
          break;
        case 19:
        case 20:
          FooterButtonUpdater.updateBonusButton(footerButton, displayingType);
          return;
        default:
          return;
        }
        footerButton.setWithoutDiscountPrice(null);
        return;
      }
      // When the active-order limit blocks a new order, the label points to the user's orders.
      // updateFooterButton makes the same check and installs the matching handler.
      footerButton.setText(R.string.main_activity_to_my_orders_btn);
      return;
    }
    case APP_IN_SPECIAL_TRANSPORT_MODE:
      footerButton.setEnabled(true);
      footerButton.setInProgress(false);
      footerButton.setErrorState(false);
      footerButton.setWithoutDiscountPrice(null);
      switch (displayingType.ordinal())
      {
      case 1:
        footerButton.setText(R.string.crew_group_list_select_group_button_msg);
        return;
      case 21:
      case 9:
      case 10:
      case 11:
        footerButton.setText(R.string.fragment_referral_code_checked_button);
        return;
      case 0:
      case 6:
      {
        // With info present, no selection and no items, the button creates the order directly.
        // This matches onSpecialRouteClick. Otherwise it reads "next".
        SpecialTransportInfo info = AppSettings.getInstance().getSpecialTransportInfo();
        if ((info != null) && (!info.hasSelection()) && (info.getItems().isEmpty())) {
          footerButton.setText(R.string.special_transport_create_order);
          return;
        }
        footerButton.setText(R.string.button_next);
        return;
      }
      case 7:
        footerButton.setText(R.string.special_transport_create_order);
        return;
      case 8:
        footerButton.setText(R.string.special_transport_create_order_add_tech);
        return;
      case 12:
        footerButton.setText(R.string.special_transport_set_new_time_btn);
        return;
      default:
        return;
      }
    case APP_IN_UNSPECIFIED_MODE:
      footerButton.setEnabled(true);
      footerButton.setInProgress(false);
      footerButton.setErrorState(false);
      footerButton.setText(R.string.activity_main_find_crew);
      return;
    default:
      return;
    }
  }

  /**
   * Does nothing until the view is attached. The host's onRefresh runs first, then the mode is
   * recomputed before anything reads it. The views, comment, footer and tab colors follow in that
   * order.
   */
  @Override
  public void fillContainer()
  {
    if (isViewAttached())
    {
      if (listener != null) {
        listener.onRefresh();
      }
      updateSpecialTransportState();
      updateViews();
      updateCommentVisibility();
      updateFooterButton();
      updateTabsAnimation();
    }
  }

  public void refresh()
  {
    fillContainer();
  }

  /**
   * Closes any open tab: both tabs go back to their idle look and their click listeners open
   * their screens again.
   */
  public void resetTabs()
  {
    setDisplayingType(OrderScreenState.NOTHING_SELECTED);
    updateTabsAnimation();
    setTabClickListeners();
  }

  /**
   * Sets the tints and listeners directly. The next updateViews recomputes both from the data.
   */
  public void setTabsEnabled(boolean enabled)
  {
    setPaymentOptionsTabEnabled(enabled);
    setRequirementsTabEnabled(enabled);
  }

  /**
   * Shown tabs are rebuilt for the current mode, since hiding them clears their texts.
   */
  public void setTabsVisible(boolean visible)
  {
    if (visible) {
      updateViews();
    } else {
      hideAllTabs(false);
    }
  }

  /**
   * While all addresses are edited the tabs are hidden.
   */
  public void setEditingMode(boolean editing)
  {
    setTabsVisible(!editing);
  }

  /**
   * Hidden means GONE, so the space collapses.
   */
  public void setAdditionalGroupShown(boolean shown)
  {
    additionalGroup.setVisibility(shown ? View.VISIBLE : View.GONE);
  }

  /**
   * Another panel is about to cover the tabs: the comment loses focus and the tab group is hidden.
   */
  public void prepareForOverlay()
  {
    clearInputFocus();
    setAdditionalGroupShown(false);
  }

  /**
   * Swiping between the option pages follows this flag; the next refresh sets it again from the
   * tabs' state.
   */
  public void setDragEnabled(boolean enabled)
  {
    if (listener != null) {
      listener.setPagerState(enabled);
    }
  }

  /**
   * Changes the footer only while the bonus or code screen is open.
   */
  public void updateBonusFooterText()
  {
    FooterButtonUpdater.updateBonusButton(footerButton, displayingType);
  }

  public View getAdditionalGroup()
  {
    return additionalGroup;
  }

  public View getBottomSeparator()
  {
    return footerButtonSeparator;
  }

  /**
   * Reports 0 while special transport is enabled. Otherwise it returns the height measured by
   * updateHeights, which is 0 before the first measurement.
   */
  public int getButtonsViewHeight()
  {
    if (AppSettings.getInstance().isSpecialTransportEnabled()) {
      return 0;
    }
    return buttonsViewHeight;
  }

  /**
   * Adds the default corner radius to the stored height. For example, 1600 plus 24 gives 1624. It
   * reports 0 with special transport enabled.
   */
  public int getWithoutButtonsViewHeight()
  {
    if (AppSettings.getInstance().isSpecialTransportEnabled()) {
      return 0;
    }
    return withoutButtonsHeight + (int)getResources().getDimension(R.dimen.screen_default_corner_radius);
  }

  /**
   * This class only clears the composite and never disposes it, so the check passes and clearing
   * disposes every held subscription. The composite can take new subscriptions afterwards.
   */
  public void releaseSubscriptions()
  {
    if (!disposables.isDisposed()) {
      disposables.clear();
    }
  }

  /**
   * While an order is being created the progress state is left alone. When ready, the handler and
   * text are rebuilt; in most modes the text pass also ends the progress.
   */
  public void setFooterProgress(boolean ready)
  {
    if (!OrderManager.getInstance().isCreatingOrder()) {
      footerButton.setInProgress(!ready);
    }
    if (ready) {
      updateFooterButton();
    }
  }

  /**
   * Alpha starts at 0 so the fade begins from transparent, not from the separator's previous
   * alpha.
   */
  void showFooterSeparator()
  {
    footerButtonSeparator.setAlpha(0.0F);
    ViewAnimUtils.fadeIn(footerButtonSeparator);
    footerButtonSeparator.setVisibility(View.VISIBLE);
  }

  public void onBonusDone()
  {
    Analytics.getInstance().logEvent("on_bonus_done", new Bundle());
  }

  /**
   * Only stores the state. Call refresh, resetTabs or a mode pass to apply it.
   */
  public void setDisplayingType(OrderScreenState displayingType)
  {
    this.displayingType = displayingType;
  }

  public void setFooterButtonState(boolean enabled)
  {
    footerButton.setEnabled(enabled);
  }

  public void setListener(Listener listener)
  {
    this.listener = listener;
  }

  public void setUseAnimation(boolean useAnimation)
  {
    this.useAnimation = useAnimation;
  }

  public void onCodeDone()
  {
    Analytics.getInstance().logEvent("on_code_done", new Bundle());
  }

  /**
   * Clears focus on the window's decor view and on the comment field, which lets the keyboard
   * close.
   */
  public void clearInputFocus()
  {
    if ((getContext() instanceof AppCompatActivity)) {
      ((AppCompatActivity)getContext()).getWindow().getDecorView().clearFocus();
    }
    commentEdit.clearFocus();
  }

  /**
   * Skipped with special transport enabled. Otherwise the text is rebuilt only once a source
   * address or some addresses exist and the view is attached. The click handler is not changed.
   */
  public void updateFooterIfReady()
  {
    if (AppSettings.getInstance().isSpecialTransportEnabled()) {
      return;
    }
    OrderManager orderManager = OrderManager.getInstance();
    if ((orderManager.getSourceAddress() != null) || (orderManager.hasAddresses())) {
      if (isViewAttached()) {
        updateFooterText();
      }
    }
  }

  /**
   * Implemented by the host. It receives navigation and order actions and the pager and crew-type
   * switches this view cannot handle itself.
   */
  public interface Listener
  {
    void onAllAddressesEdited();

    void onShowCrewTypes();

    void onBonusSelected();

    void setCrewTypesSelectionEnabled(boolean enabled);

    void closeCurrentScreen();

    void onPartnerConfirmed();

    void createOrder();

    void createSpecialTransportOrder();

    void showUnpaidOrderWarning();

    void openMyOrders();

    void showScreen(OrderScreenState screenState);

    void onCrewTypeSelected();

    boolean canContinue();

    void onRefresh();

    void onPhoneEntered();

    void onAddSpecialTransport();

    void onShowPreliminaryCrew();

    void onCodeEntered();

    void setPagerState(boolean enabled);

    void onCommentEntered();

    void onSetNewTime();
  }

  /**
   * Static helpers that read OrderManager, CrewTypeManager and PaymentManager at call time to set
   * the footer label, price and old price.
   */
  private static class FooterButtonUpdater
  {
    /**
     * Works only on the bonus and code screens. A positive cost that the discount changes, with
     * discounts enabled, shows the discounted price with the old price beside it. For example, 500
     * discounted to 450 on a non-fixed tariff shows "~450" with "~500". Every other case shows the
     * plain label and clears the old price.
     */
    private static void updateBonusButton(FooterButtonView view, OrderScreenState screenState)
    {
      if ((screenState == OrderScreenState.BONUS_SELECT) || (screenState == OrderScreenState.CODE_INPUT))
      {
        if (OrderManager.getInstance().isCostEstimationEnabled())
        {
          CrewType crewType = CrewTypeManager.getInstance().getSelectedCrewType();
          if (crewType != null)
          {
            double cost = getPreliminaryCost();
            double discountedCost = PaymentManager.getInstance().applyDiscount(cost);
            if ((cost > 0.0D) && (cost != discountedCost) && (PaymentManager.getInstance().isDiscountEnabled()))
            {
              boolean fixedCost = crewType.isFixedCost();
              String prefix = "";
              if ((!fixedCost) && (cost > 0.0D)) {
                prefix = "~";
              }
              view.setTextResource(String.format("%1$s%2$s", prefix, PaymentManager.getInstance().formatPrice(discountedCost)),
                  R.string.fragment_referral_code_checked_button, FooterButtonView.TextMode.DOUBLE_WORD);
              view.setWithoutDiscountPrice(String.format("%1$s%2$s", prefix, PaymentManager.getInstance().formatPrice(cost)));
              return;
            }
          }
        }
        view.setText(R.string.fragment_referral_code_checked_button);
        view.setWithoutDiscountPrice(null);
      }
    }

    /**
     * Sets the final-screen label. A break leads to the plain create-order text. A bare return
     * leaves the current text as it is. An unlisted state changes nothing.
     */
    private static void updateFinalScreenButton(FooterButtonView view, OrderScreenState screenState, Context context)
    {
      OrderManager orderManager = OrderManager.getInstance();
      boolean costEstimation = orderManager.isCostEstimationEnabled();
      boolean inaccurateAllowed = orderManager.isInaccurateAddressAllowed();
      boolean fullMode = OrderManager.getInstance().isFullMode();
      int i;
      // i is 1 when the cost is unknown or every loaded crew type has an unknown cost, and 0 when
      // a real cost is known.
      if ((!CrewTypeManager.getInstance().isCostUnknown(fullMode)) && (!isAllCrewTypesFree())) {
        i = 0;
      } else {
        i = 1;
      }
      boolean destinationNeeded = orderManager.isDestinationNeeded();
      boolean routeRequired = orderManager.isRouteRequired();
      CrewType crewType = CrewTypeManager.getInstance().getSelectedCrewType();
      AddressBeforeCreating source = orderManager.getSourceAddress();
      AddressBeforeCreating destination = orderManager.getDestinationAddress();
      switch (screenState)
      {
      case SELECTING_PAYMENT_OPTIONS:
      case SELECTING_REQUIREMENTS:
      case SELECTING_PRE_ORDER_TIME:
        if (costEstimation)
        {
          // With an unknown cost, a complete valid route shows the price. The cases where a price
          // cannot be fully computed show the crew type's minimal cost. An empty source or
          // incomplete stops lead to the missing-address message.
          if (i != 0)
          {
            if ((source != null) && (source.isValid()) && (destination != null) && (destination.isValid()) && (!orderManager.hasInvalidStops()))
            {
              showCreateOrderPrice(view, context);
              return;
            }
            if ((source != null) && (!source.isEmptyAddress()))
            {
              if ((inaccurateAllowed) && (source != null) && (!source.isValid()))
              {
                showMinimalCostFromType(view, context);
                return;
              }
              if (!orderManager.hasIncompleteStops())
              {
                if (((inaccurateAllowed) && (orderManager.hasInvalidStops())) || ((!destinationNeeded) && ((destination == null) || (destination.isEmptyAddress()))))
                {
                  showMinimalCostFromType(view, context);
                  return;
                }
                if ((!destinationNeeded) || ((destination != null) && (!destination.isEmptyAddress())))
                {
                  if (((inaccurateAllowed) && (destination != null) && (!destination.isValid())) || (!routeRequired))
                  {
                    showMinimalCostFromType(view, context);
                    return;
                  }
                  return;
                }
              }
            }
            showMissingAddressError(view, context);
            return;
          }
          // With a known cost, the same checks apply, but the inexact cases give the plain
          // create-order text instead of a minimal cost.
          if ((source != null) && (source.isValid()) && (destination != null) && (destination.isValid()) && (!orderManager.hasInvalidStops()))
          {
            showCreateOrderPrice(view, context);
            return;
          }
          if ((source != null) && (!source.isEmptyAddress()))
          {
            if ((inaccurateAllowed) && (source != null) && (!source.isValid())) {
              break;
            }
            if (!orderManager.hasIncompleteStops())
            {
              if (((inaccurateAllowed) && (orderManager.hasInvalidStops())) || ((!destinationNeeded) && ((destination == null) || (destination.isEmptyAddress())))) {
                break;
              }
              if ((!destinationNeeded) || ((destination != null) && (!destination.isEmptyAddress())))
              {
                if (((inaccurateAllowed) && (destination != null) && (!destination.isValid())) || (!routeRequired)) {
                  break;
                }
                return;
              }
            }
          }
          showMissingAddressError(view, context);
          return;
        }
        // With cost estimation off, an unknown cost shows the minimal cost and a known cost the
        // plain text.
        if (i != 0)
        {
          showMinimalCostFromType(view, context);
          return;
        }
        break;
      case NOTHING_SELECTED:
        view.setWithoutDiscountPrice(null);
        // A crew type without a route gets the plain text. Only one that is all-free with a valid
        // route or an optional empty destination shows a price or a minimal cost.
        if (costEstimation)
        {
          if ((crewType != null) && (crewType.isWithoutRoute())) {
            break;
          }
          if (i != 0)
          {
            if ((source != null) && (source.isValid()) && (destination != null) && (destination.isValid()) && (!orderManager.hasInvalidStops()))
            {
              if (isAllCrewTypesFree())
              {
                showCreateOrderPrice(view, context);
                return;
              }
              break;
            }
            if ((source != null) && (!source.isEmptyAddress()) && (!orderManager.hasIncompleteStops()))
            {
              if ((inaccurateAllowed) && (source != null) && (!source.isValid())) {
                break;
              }
              if (!orderManager.hasIncompleteStops())
              {
                if ((inaccurateAllowed) && (orderManager.hasInvalidStops())) {
                  break;
                }
                if ((!destinationNeeded) && ((destination == null) || (destination.isEmptyAddress())))
                {
                  if (isAllCrewTypesFree())
                  {
                    showMinimalCostFromType(view, context);
                    return;
                  }
                  break;
                }
                if ((!destinationNeeded) || ((destination != null) && (!destination.isEmptyAddress())))
                {
                  if (((inaccurateAllowed) && (destination != null) && (!destination.isValid())) || (!routeRequired)) {
                    break;
                  }
                  return;
                }
              }
            }
            showMissingAddressError(view, context);
            return;
          }
          if ((source != null) && (source.isValid()) && (destination != null) && (destination.isValid()) && (!orderManager.hasInvalidStops()))
          {
            showCreateOrderPrice(view, context);
            return;
          }
          if ((source != null) && (!source.isEmptyAddress()))
          {
            if ((inaccurateAllowed) && (source != null) && (!source.isValid())) {
              break;
            }
            if (!orderManager.hasIncompleteStops())
            {
              if (((inaccurateAllowed) && (orderManager.hasInvalidStops())) || ((!destinationNeeded) && ((destination == null) || (destination.isEmptyAddress())))) {
                break;
              }
              if ((!destinationNeeded) || ((destination != null) && (!destination.isEmptyAddress())))
              {
                if (((inaccurateAllowed) && (destination != null) && (!destination.isValid())) || (!routeRequired)) {
                  break;
                }
                return;
              }
            }
          }
          showMissingAddressError(view, context);
          return;
        }
        // With estimation off, a minimal cost shows only when every crew type's cost is unknown
        // and the source is a valid, non-empty address.
        if ((isAllCrewTypesFree()) && (source != null) && (!source.isEmptyAddress()) && (source.isValid()))
        {
          showMinimalCostFromType(view, context);
          return;
        }
        break;
      default:
        return;
      }
      view.setText(R.string.create_order_btn_text);
    }

    /**
     * Like the final-screen method, but the plain text depends on the state. The payment,
     * requirements and pre-order-time screens use "create order", and NOTHING_SELECTED uses
     * "next". A bare return leaves the current text.
     */
    private static void updateMiddleScreenButton(FooterButtonView view, OrderScreenState screenState, Context context)
    {
      OrderManager orderManager = OrderManager.getInstance();
      boolean costEstimation = orderManager.isCostEstimationEnabled();
      boolean inaccurateAllowed = orderManager.isInaccurateAddressAllowed();
      boolean fullMode = OrderManager.getInstance().isFullMode();
      int i;
      if ((!CrewTypeManager.getInstance().isCostUnknown(fullMode)) && (!isAllCrewTypesFree())) {
        i = 0;
      } else {
        i = 1;
      }
      boolean destinationNeeded = orderManager.isDestinationNeeded();
      boolean routeRequired = orderManager.isRouteRequired();
      CrewType crewType = CrewTypeManager.getInstance().getSelectedCrewType();
      AddressBeforeCreating source = orderManager.getSourceAddress();
      AddressBeforeCreating destination = orderManager.getDestinationAddress();
      int textRes;
      switch (screenState)
      {
      case SELECTING_PAYMENT_OPTIONS:
      case SELECTING_REQUIREMENTS:
      case SELECTING_PRE_ORDER_TIME:
        textRes = R.string.create_order_btn_text;
        if (costEstimation)
        {
          // With a known cost, a complete valid route shows the price. A missing source,
          // incomplete stops or a needed but empty destination give the missing-address message.
          // The inexact cases give the plain text.
          if (i == 0)
          {
            if ((source == null) || (!source.isValid()) || (destination == null) || (!destination.isValid()) || (orderManager.hasInvalidStops()))
            {
              if ((source != null) && (!source.isEmptyAddress()))
              {
                if ((inaccurateAllowed) && (source != null) && (!source.isValid())) {
                  break;
                }
                if (orderManager.hasIncompleteStops())
                {
                  showMissingAddressError(view, context);
                  return;
                }
                if (((inaccurateAllowed) && (orderManager.hasInvalidStops())) || ((!destinationNeeded) && ((destination == null) || (destination.isEmptyAddress())))) {
                  break;
                }
                if ((destinationNeeded) && ((destination == null) || (destination.isEmptyAddress())))
                {
                  showMissingAddressError(view, context);
                  return;
                }
                if (((inaccurateAllowed) && (destination != null) && (!destination.isValid())) || (!routeRequired)) {
                  break;
                }
                return;
              }
              showMissingAddressError(view, context);
              return;
            }
            showCreateOrderPrice(view, context);
            return;
          }
          // With an unknown cost, a crew type without a route gets the plain text and a valid
          // route gets the price. The checks below lead either to an error or to the crew type's
          // minimal cost.
          if ((crewType != null) && (crewType.isWithoutRoute())) {
            break;
          }
          if ((source != null) && (source.isValid()) && (destination != null) && (destination.isValid()) && (!orderManager.hasInvalidStops()))
          {
            showCreateOrderPrice(view, context);
            return;
          }
          if ((source == null) || (source.isEmptyAddress()))
          {
            showMissingAddressError(view, context);
            return;
          }
          if ((!inaccurateAllowed) || (source == null) || (source.isValid()))
          {
            if (orderManager.hasIncompleteStops())
            {
              showMissingAddressError(view, context);
              return;
            }
            if (((!inaccurateAllowed) || (!orderManager.hasInvalidStops())) && ((destinationNeeded) || ((destination != null) && (!destination.isEmptyAddress()))))
            {
              if ((destinationNeeded) && ((destination == null) || (destination.isEmptyAddress())))
              {
                showMissingAddressError(view, context);
                return;
              }
              if (((!inaccurateAllowed) || (destination == null) || (destination.isValid())) && (routeRequired)) {
                return;
              }
            }
          }
        }
        else if (i == 0) {
          break;
        }
        showMinimalCostFromType(view, context);
        return;
      case NOTHING_SELECTED:
        view.setWithoutDiscountPrice(null);
        textRes = R.string.button_next;
        // For NOTHING_SELECTED no price is ever set. A complete or partner route, or a crew type
        // without a route, gives "next". Address gaps give the missing-address message.
        if (costEstimation)
        {
          if (i != 0)
          {
            if (((crewType != null) && (crewType.isWithoutRoute())) || ((crewType != null) && (crewType.isPartner()))
                || ((source != null) && (source.isValid()) && (destination != null) && (destination.isValid()) && (!orderManager.hasInvalidStops()))) {
              break;
            }
            if ((source != null) && (!source.isEmptyAddress()))
            {
              if ((inaccurateAllowed) && (source != null) && (!source.isValid())) {
                break;
              }
              if (orderManager.hasIncompleteStops())
              {
                showMissingAddressError(view, context);
                return;
              }
              if (((inaccurateAllowed) && (orderManager.hasInvalidStops())) || ((!destinationNeeded) && ((destination == null) || (destination.isEmptyAddress())))) {
                break;
              }
              if ((destinationNeeded) && ((destination == null) || (destination.isEmptyAddress())))
              {
                showMissingAddressError(view, context);
                return;
              }
              if (((inaccurateAllowed) && (destination != null) && (!destination.isValid())) || (!routeRequired)) {
                break;
              }
              return;
            }
            showMissingAddressError(view, context);
            return;
          }
          if ((source == null) || (!source.isValid()) || (destination == null) || (!destination.isValid()) || (orderManager.hasInvalidStops()))
          {
            if ((source != null) && (!source.isEmptyAddress()))
            {
              if ((inaccurateAllowed) && (source != null) && (!source.isValid())) {
                break;
              }
              if (orderManager.hasIncompleteStops())
              {
                showMissingAddressError(view, context);
                return;
              }
              if (((inaccurateAllowed) && (orderManager.hasInvalidStops())) || ((!destinationNeeded) && ((destination == null) || (destination.isEmptyAddress())))) {
                break;
              }
              if ((destinationNeeded) && ((destination == null) || (destination.isEmptyAddress())))
              {
                showMissingAddressError(view, context);
                return;
              }
              if (((inaccurateAllowed) && (destination != null) && (!destination.isValid())) || (!routeRequired)) {
                break;
              }
              return;
            }
            showMissingAddressError(view, context);
            return;
          }
        }
        break;
      default:
        return;
      }
      view.setText(textRes);
    }

    /**
     * Returns 0 when estimation is off or the preliminary info or selected crew type is missing.
     * Callers treat a cost of 0 as no price.
     */
    private static double getPreliminaryCost()
    {
      if (OrderManager.getInstance().isCostEstimationEnabled())
      {
        OrderPreliminaryInfo info = OrderManager.getInstance().getPreliminaryInfo();
        CrewType crewType = CrewTypeManager.getInstance().getSelectedCrewType();
        if ((info != null) && (crewType != null)) {
          return info.getCrewTypeCost(crewType).getCost();
        }
      }
      return 0.0D;
    }

    /**
     * Reads the destination from the order model, so getOrder must not return null. A partner crew
     * type, one without a route, or no selection never counts as missing an arrival.
     */
    private static boolean isArrivalMissing()
    {
      OrderManager orderManager = OrderManager.getInstance();
      OrderModel order = orderManager.getOrder();
      CrewType crewType = CrewTypeManager.getInstance().getSelectedCrewType();
      AddressBeforeCreating destination = order.getDestination();
      boolean destinationNeeded = orderManager.isDestinationNeeded();
      return (orderManager.isRouteRequired()) && (destinationNeeded) && (crewType != null) && (!crewType.isPartner()) && (!crewType.isWithoutRoute()) && (
        (destination == null) || (destination.isEmptyAddress()));
    }

    /**
     * Short-circuit evaluation keeps the source from being read when it is null. Once the first
     * clause finds it null with estimation on, the result is true. With estimation off every
     * clause is false.
     */
    private static boolean isDepartureMissing()
    {
      OrderManager orderManager = OrderManager.getInstance();
      boolean costEstimation = orderManager.isCostEstimationEnabled();
      boolean inaccurateAllowed = orderManager.isInaccurateAddressAllowed();
      AddressBeforeCreating source = orderManager.getSourceAddress();
      return ((costEstimation) && (source == null)) || ((costEstimation) && (source.isEmptyAddress())) || ((costEstimation) && (!source.isValid()) && (!inaccurateAllowed));
    }

    /**
     * Stops count as missing only with estimation on, stops present and at least one incomplete.
     */
    private static boolean isStopsMissing()
    {
      OrderManager orderManager = OrderManager.getInstance();
      return (orderManager.isCostEstimationEnabled()) && (orderManager.hasStops()) && (orderManager.hasIncompleteStops());
    }

    /**
     * True when every non-null crew type in the loaded group has an unknown cost. For example, two
     * unknown costs give true and one known cost gives false. A missing group or an empty list
     * gives false, and null entries are skipped.
     */
    private static boolean isAllCrewTypesFree()
    {
      CrewTypeGroup crewTypeGroup = CrewTypeManager.getInstance().getLoadedCrewTypeGroup();
      if (crewTypeGroup == null) {
        return false;
      }
      List<CrewType> crewTypes = crewTypeGroup.getCrewTypes();
      if ((crewTypes != null) && (!crewTypes.isEmpty()))
      {
        for (CrewType crewType : crewTypes)
        {
          if ((crewType != null) && (!crewType.hasUnknownCost())) {
            return false;
          }
        }
        return true;
      }
      return false;
    }

    /**
     * When no departure, arrival or stop is missing, this shows the price instead. Otherwise the
     * shared prefix is joined to the part that is missing, with departure and arrival combined
     * when both are. The message is shown without the error state.
     */
    private static void showMissingAddressError(FooterButtonView view, Context context)
    {
      boolean departureMissing = isDepartureMissing();
      boolean arrivalMissing = isArrivalMissing();
      boolean stopsMissing = isStopsMissing();
      String prefix = context.getString(R.string.fragment_menu_select_addresses_estimating_cost_need_address);
      if ((!departureMissing) && (!arrivalMissing) && (!stopsMissing))
      {
        showCreateOrderPrice(view, context);
      }
      else
      {
        String message;
        if ((departureMissing) && (arrivalMissing)) {
          message = String.format("%1$s%2$s", prefix, context.getString(R.string.fragment_menu_select_addresses_estimating_cost_departure_and_arrival));
        } else if (departureMissing) {
          message = String.format("%1$s%2$s", prefix, context.getString(R.string.fragment_menu_select_addresses_estimating_cost_departure));
        } else if (arrivalMissing) {
          message = String.format("%1$s%2$s", prefix, context.getString(R.string.fragment_menu_select_addresses_estimating_cost_arrival));
        } else {
          if (!stopsMissing) {
            return;
          }
          message = String.format("%1$s%2$s", prefix, context.getString(R.string.fragment_menu_select_addresses_estimating_cost_stops));
        }
        view.setErrorState(false);
        view.setTextAndMode(null, message, FooterButtonView.TextMode.DOUBLE_LINE);
      }
    }

    /**
     * Falls back to a minimal cost of 0 when there is no crew type or preliminary info, or when no
     * route is required, estimation is on and the cost is unknown. A special crew type gets the
     * route-saved flag before its cost is read. A negative cost is clamped to 0. "~" marks a
     * non-fixed cost above 0.
     */
    private static void showCreateOrderPrice(FooterButtonView view, Context context)
    {
      CrewType crewType = CrewTypeManager.getInstance().getSelectedCrewType();
      if (crewType == null)
      {
        showMinimalCost(view, context, 0.0D);
        return;
      }
      if ((crewType instanceof CrewTypeSpecial)) {
        crewType.setRouteSaved(OrderManager.getInstance().isRouteSaved());
      }
      OrderPreliminaryInfo info = OrderManager.getInstance().getPreliminaryInfo();
      if (info == null)
      {
        showMinimalCost(view, context, 0.0D);
        return;
      }

      boolean fullMode = OrderManager.getInstance().isFullMode();
      if ((!OrderManager.getInstance().isRouteRequired()) && (OrderManager.getInstance().isCostEstimationEnabled()) && (CrewTypeManager.getInstance().isCostUnknown(fullMode)))
      {
        showMinimalCost(view, context, 0.0D);
        return;
      }
      double cost = Math.max(info.getCrewTypeCost(crewType).getCost(), 0.0D);
      boolean fixedCost = crewType.isFixedCost();
      String prefix = "";
      if ((!fixedCost) && (cost > 0.0D)) {
        prefix = "~";
      }
      String priceText;
      if (OrderManager.getInstance().isCustomCostFormat())
      {
        // The custom cost format shows the plain amount and ignores any discount.
        priceText = String.format("%1$s%2$s", prefix, PaymentManager.getInstance().formatAmountPlain(cost));
      }
      else
      {
        // A discount that changes the price, for example 300 to 270, shows both prices when
        // discounts are enabled. Otherwise only the plain price shows.
        double discountedCost = PaymentManager.getInstance().applyDiscount(cost);
        if ((discountedCost != cost) && (PaymentManager.getInstance().isDiscountEnabled()))
        {
          view.setTextResource(String.format("%1$s%2$s", prefix, PaymentManager.getInstance().formatPrice(discountedCost)), R.string.create_order_btn_text, FooterButtonView.TextMode.DOUBLE_WORD);
          view.setWithoutDiscountPrice(String.format("%1$s%2$s", prefix, PaymentManager.getInstance().formatPrice(cost)));
          return;
        }
        priceText = String.format("%1$s%2$s", prefix, PaymentManager.getInstance().formatPrice(cost));
      }
      view.setTextResource(priceText, R.string.create_order_btn_text, FooterButtonView.TextMode.DOUBLE_WORD);
    }

    /**
     * Clamps a negative cost to 0. It formats either the plain amount or the "from" string with
     * the formatted price, depending on the custom-format flag.
     */
    private static void showMinimalCost(FooterButtonView view, Context context, double cost)
    {
      PaymentManager paymentManager = PaymentManager.getInstance();
      OrderManager orderManager = OrderManager.getInstance();
      String format = context.getString(R.string.available_crew_minimal_cost_format_from);
      view.setTextResource(orderManager.isCustomCostFormat()
          ? PaymentManager.getInstance().formatAmountPlain(Math.max(cost, 0.0D))
          : String.format(format, paymentManager.formatPrice(Math.max(cost, 0.0D))),
          R.string.create_order_btn_text, FooterButtonView.TextMode.DOUBLE_WORD);
    }

    /**
     * Uses the selected crew type's minimal cost when it is above 0. Otherwise, or with no
     * selection, it shows the plain create-order text.
     */
    private static void showMinimalCostFromType(FooterButtonView view, Context context)
    {
      CrewType crewType = CrewTypeManager.getInstance().getSelectedCrewType();
      if (crewType != null)
      {
        double cost = Math.max(crewType.getMinimalCost(), 0.0D);
        if (cost > 0.0D)
        {
          showMinimalCost(view, context, cost);
          return;
        }
      }
      view.setText(R.string.create_order_btn_text);
    }
  }
}
