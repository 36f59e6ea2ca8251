/*
 * Declares the calls that other menu code can make on the main menu panel, grouped as screens,
 * addresses, order, refreshing parts, special transport and panel. There are no default bodies and
 * no shared state, so every implementing class must supply each method, and any method added here
 * needs a body in each implementer.
 */
package ru.zenrenix.taxophone.view.view.main_menu;

import android.view.View;

import ru.zenrenix.taxophone.provider.special_transport_provider.models.SpecialTransportItem;
import ru.zenrenix.taxophone.utils.animation_utils.PropertyAnimator;
import ru.zenrenix.taxophone.view.view.mapmodel.OrderScreenState;

/**
 * What the main menu panel offers to the screen and the views around it: moving between its
 * screens, refreshing its parts and reacting to order and address changes.
 */
public interface MainMenuActions {

    // Screens

    void showMainScreen();

    void showPreScreenState();

    void showCommentInput();

    void setScreenState(OrderScreenState screenState);

    void animateToMainState();

    void restoreMainLayout();

    void toggleMenuState();

    void onPreScreenSwitch();

    void onContinueClicked();

    void onCrewTypeSelectionDone();

    void onBonusRequested();

    void onPaymentClicked();

    void onRequirementsSelected();

    boolean isIdleState();

    boolean hasPendingBack();

    // Addresses

    void setAddressesSelectable(boolean enable);

    void onAddressEditStarted();

    void onAddressPicked();

    void onArrivalFromSuggested();

    void onDepartureSuggested();

    void onStopAddFromTrack();

    void enableReturnToTrack();

    void onSearchClicked();

    void finishSelection();

    void onClearRequested();

    void onReset();

    void onPageReset();

    // Order

    void notifyOrderChanged();

    void onOrderCleared();

    void onPaymentChanged();

    void onPaymentDataChanged();

    void applyCrewType();

    void onShowDetailsRequested();

    void onDetailsLoadRequested();

    void onBottomDetailHidden();

    // Refreshing parts

    void onRefreshSubviews();

    void refreshTabs();

    void resetTabs();

    void refreshCommentView();

    void refreshExtras();

    void refreshContent();

    void refreshSpecialTransportCrew();

    void setFooterEnabled(boolean enabled);

    // Special transport

    void setSpecialTransport(SpecialTransportItem item);

    void onInit();

    void onHidden();

    // Panel

    void onSlideDone();

    void onMenuClosed();

    void onDrawerOpened();

    void onPanelShown(boolean shown);

    /**
     * The two int parameters have the same type and sit side by side, so the compiler cannot catch
     * them being passed in the wrong order.
     */
    void animateTabs(View tabs, View button, View bonus, View[] side,
                     int orderType, int orderStyle, PropertyAnimator.FinishCallback callback);

    /**
     * Takes button before tabs, the reverse of animateTabs, and one int where animateTabs takes
     * two. All of these views are plain View, so passing them in the wrong order still compiles.
     */
    void animateButtons(View button, View tabs, View bonus, View[] side,
                        int type, PropertyAnimator.FinishCallback callback);
}
