package ru.zenrenix.taxophone.fragments;

/**
 * What the crew list pages tell the pager that holds them.
 */
public interface CrewPagerContract {

    interface CrewPagerCallback {
        /**
         * The page is being scrolled, so the panel must not be swiped away meanwhile.
         */
        void onSwipeDisabled();

        /**
         * The page scrolled back to rest; the panel can be swiped again.
         */
        void onSwipeEnabled();

        /**
         * The user pulled the page down to reload the crews.
         */
        void onRefreshRequested();

        /**
         * Whether the page can scroll, and whether it is scrolled to its start.
         */
        void onPanelStateChanged(boolean isScrollEnabled, boolean isAtStart);
    }
}
