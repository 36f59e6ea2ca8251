/*
 * Plain holder for the views and the current touch event that PanelDragAnimator.onDragTouch reads;
 * the call is ignored unless every field but shadowView is set.
 */
package ru.zenrenix.taxophone.utils.animation_utils;

import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

public class DragViews {
    public ViewGroup headerView;
    public ViewGroup dragView;
    public ViewGroup container;
    public ViewGroup footerView;
    public ViewGroup toolbar;
    public View shadowView;
    public MotionEvent touchEvent;
}
