package ru.zenrenix.taxophone.utils.animation_utils;

import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import ru.zenrenix.taxophone.view.view.select_crew.OrderContentView;

/**
 * Mutable holder with public fields for one drag or animation step of the order bottom sheet.
 * SelectCrewActivity.buildAnimationParams fills a fresh one per touch event;
 * ComplexAnimatorController and ContentDragAnimator only read it. A field nobody set stays null,
 * false or 0.
 */
public class DragState {
    // Containers of the order screen
    public ViewGroup rootContainer;
    public ViewGroup topContainer;
    public ViewGroup bottomContainer;
    public ViewGroup sheetContainer;
    public ViewGroup lowerContainer;
    public View overlayView;

    // Views read by ContentDragAnimator
    public View parentView;
    public View panelView;
    public View shadowView;
    public View footerView;
    public View extraView;

    // Views faded or toggled by the animations
    public OrderContentView orderContentView;
    public View alphaAnimatedView;
    public View fadingView;
    public View toggleView;

    public MotionEvent motionEvent;

    // Order state at the time of the event
    public String orderState;
    public String mode;
    public boolean hasOrder;
    public boolean hasRoute;
    public boolean editingCrewGroup;
    public boolean crewSelectionAllowed;
    public boolean titleVisible;

    // Layout flags
    public boolean compact;
    public boolean detailed;
    public boolean expanded;
    public boolean dockedTop;
    public boolean withCornerOffset;
    /** Crews are available: a selection takes the height of a crew's card, not of the info text */
    public boolean useSelectionHeight;
    public boolean withoutDriverPhoto;

    // Heights in pixels
    public int mainContainerHeight;
    public int bottomContainerHeight;
    public int collapsedTopHeight;
    public int collapsedBottomHeight;
    public int minHeight;
}
