package ru.zenrenix.taxophone.utils.animation_utils;

import android.view.MotionEvent;
import android.view.View;

import ru.zenrenix.taxophone.view.view.mapmodel.OrderFlowStep;

/**
 * Mutable holder with public fields. AnimationStateFactory sets animated, visible, panelMode and
 * the two order flags; the view and touch fields stay null.
 */
public class AnimationState {
    public View primaryView;
    public View secondaryView;
    public View tertiaryView;
    public View contentView;
    public MotionEvent touchEvent;
    public OrderFlowStep panelMode;
    public boolean animated;
    public boolean visible;
    public boolean areButtonsVisible;
    public boolean hasExistFree4okAlert;
}
