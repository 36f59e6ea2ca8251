/*
 * Swaps the first children of two containers. Both containers fade out, both children are
 * detached, any AddressPresentationView has its address cleared and its container refilled, each
 * child is added to the other container, and both containers fade back in. animateViewSwap runs
 * the first half, and finishViewSwap runs the rest from the second container's fade-out callback.
 */
package ru.zenrenix.taxophone.utils.animation_utils;

import android.view.View;
import android.view.ViewGroup;

import ru.zenrenix.taxophone.view.view.main_menu.AddressPresentationView;

/**
 * Animates swapping the first child views of two containers.
 */
public class ViewSwapAnimator {

  public void animateViewSwap(ViewGroup fromView,
                              ViewGroup toView,
                              PropertyAnimator.FinishCallback finishCallback
  ) {
    // A null container, or a container with no children, ends the call without animating and
    // without calling finishCallback.
    if (fromView == null || toView == null) {
      return;
    }

    View fromChildView = (fromView.getChildCount() == 0) ? null : fromView.getChildAt(0);
    View toChildView = (toView.getChildCount() == 0) ? null : toView.getChildAt(0);

    if (fromChildView == null || toChildView == null) {
      return;
    }

    // Both fades last 150 ms and start together, so only toView's animator carries the
    // continuation.
    PropertyAnimator animator1 = ViewAnimUtils.createPropertyAnimator(fromView,
                                                                      ViewAnimUtils.AnimatedProperty.ALPHA,
                                                                      1,
                                                                      0,
                                                                      150);
    PropertyAnimator animator2 = ViewAnimUtils.createPropertyAnimator(toView,
                                                                      ViewAnimUtils.AnimatedProperty.ALPHA,
                                                                      1,
                                                                      0,
                                                                      150);

    final View finalChildView1 = fromChildView;
    // Example: if fromView holds X and toView holds Y, fromView ends up holding Y and toView
    // holding X.
    animator2.setFinishCallback(() -> this.finishViewSwap(finalChildView1,
                                                          toChildView,
                                                          fromView,
                                                          toView,
                                                          finishCallback));

    // Start the animations
    animator1.animateForward();
    animator2.animateForward();
  }

  /**
   * Each child is removed from its current parent before being added to the other container,
   * because a view that still has a parent cannot be added elsewhere.
   */
  private void finishViewSwap(View cancelView,
                              View targetView,
                              ViewGroup cancelParentView,
                              ViewGroup targetParentView,
                              PropertyAnimator.FinishCallback finishCallback) {

    ((ViewGroup) cancelView.getParent()).removeView(cancelView);
    ((ViewGroup) targetView.getParent()).removeView(targetView);

    // Each address view gets its address set to null and its container refilled before it is
    // moved.
    if (cancelView instanceof AddressPresentationView) {
      AddressPresentationView cancelAddress = (AddressPresentationView) cancelView;
      cancelAddress.setAddress(null);
      cancelAddress.fillContainer();
    }
    if (targetView instanceof AddressPresentationView) {
      AddressPresentationView tergetAddress = (AddressPresentationView) targetView;
      tergetAddress.setAddress(null);
      tergetAddress.fillContainer();
    }

    // addView without an index appends, so if a container has other children, the swapped view
    // lands last rather than first.
    cancelParentView.addView(targetView);
    targetParentView.addView(cancelView);

    PropertyAnimator animator1 = ViewAnimUtils.createPropertyAnimator(cancelParentView,
                                                                      ViewAnimUtils.AnimatedProperty.ALPHA,
                                                                      0,
                                                                      1,
                                                                      150);
    PropertyAnimator animator2 = ViewAnimUtils.createPropertyAnimator(targetParentView,
                                                                      ViewAnimUtils.AnimatedProperty.ALPHA,
                                                                      0,
                                                                      1,
                                                                      150);

    // finishCallback runs when the second container's fade-in ends; a null callback leaves none
    // set.
    if (finishCallback != null) {
      animator2.setFinishCallback(finishCallback);
    }

    // Start the animations
    animator1.animateForward();
    animator2.animateForward();
  }
}
