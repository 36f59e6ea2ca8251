/*
 * Plain public-field holder grouping the views of a draggable panel with a detailed flag; it has
 * no logic, so callers fill and read the fields directly.
 */
package ru.zenrenix.taxophone.utils.animation_utils;

import android.view.View;
import android.view.ViewGroup;

import ru.zenrenix.taxophone.view.view.select_crew.OrderContentView;

public class DragAnimationViews {
    public ViewGroup parent;
    public ViewGroup panel;
    public ViewGroup shadow;
    public View overlay;
    public View extraShadow;
    public OrderContentView content;
    public boolean detailed;
}
