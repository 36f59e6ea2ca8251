package ru.zenrenix.taxophone.view.view.main_menu;

import android.content.Context;
import android.util.AttributeSet;

import ru.zenrenix.taxophone.view.view.base.BaseViewContainerLayout;

/**
 * A card of the main menu pager: requirements, payment options or pre-order time. The pager tells
 * each card when it is shown, hidden, made active or released; a card overrides the hooks it
 * needs.
 */
public abstract class BaseCardView extends BaseViewContainerLayout {

    public BaseCardView(Context context) {
        super(context);
    }

    public BaseCardView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Only the active card reacts to scrolling and input.
     */
    public void setActive(boolean active) {
    }

    /**
     * Called once the card's child views are in place.
     */
    public void initChildViews() {
    }

    /**
     * Redraws the card from the current data.
     */
    public void refreshCard() {
        fillContainer();
    }

    /**
     * The card became the visible page.
     */
    public void onShow() {
    }

    /**
     * The card stopped being the visible page.
     */
    public void onHide() {
    }

    /**
     * The card is dropped from the pager; subscriptions end here.
     */
    public void releaseContainer() {
    }
}
