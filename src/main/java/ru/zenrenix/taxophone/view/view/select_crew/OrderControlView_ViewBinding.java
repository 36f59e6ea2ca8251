/*
 * Connects an OrderControlView to its inflated layout. The constructor looks up each view by id
 * under the source view and writes it straight into the target's fields, so those fields must be
 * reachable from this package. Typed lookups cast to the stated class, while plain lookups such as
 * the divider and the flap keep a View.
 */
package ru.zenrenix.taxophone.view.view.select_crew;

import android.view.View;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Guideline;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import ru.zenrenix.taxophone.R;

public final class OrderControlView_ViewBinding implements Unbinder {
    public OrderControlView_ViewBinding(OrderControlView target, View source) {
        // Each lookup fails with an exception that carries the quoted field text when the id is
        // missing from the source view. The layout must therefore contain every id below.
        target.root = Utils.findRequiredViewAsType(source, R.id.root, "field 'root'", ConstraintLayout.class);
        target.topDivider = Utils.findRequiredView(source, R.id.top_divider, "field 'topDivider'");
        target.cancelButton = Utils.findRequiredViewAsType(source, R.id.order_cancel_button, "field 'cancelButton'", ConstraintLayout.class);
        target.driverCallButton = Utils.findRequiredViewAsType(source, R.id.driver_call_button, "field 'driverCallButton'", ConstraintLayout.class);
        target.accelerationButton = Utils.findRequiredViewAsType(source, R.id.acceleration_button, "field 'accelerationButton'", ConstraintLayout.class);
        target.chatButton = Utils.findRequiredViewAsType(source, R.id.chat_button, "field 'chatButton'", ConstraintLayout.class);
        target.msgCount = Utils.findRequiredViewAsType(source, R.id.msg_count, "field 'msgCount'", TextView.class);
        target.clientComingButton = Utils.findRequiredViewAsType(source, R.id.client_coming_button, "field 'clientComingButton'", ConstraintLayout.class);
        target.guidelineStart = Utils.findRequiredViewAsType(source, R.id.guideline_0, "field 'guidelineStart'", Guideline.class);
        target.guidelineEnd = Utils.findRequiredViewAsType(source, R.id.guideline_1, "field 'guidelineEnd'", Guideline.class);
        target.statusView = Utils.findRequiredViewAsType(source, R.id.order_status, "field 'statusView'", TextView.class);
        target.placeholder = Utils.findRequiredViewAsType(source, R.id.placeholder, "field 'placeholder'", BottomsPlaceholderView.class);
        target.flapView = Utils.findRequiredView(source, R.id.flap, "field 'flapView'");
    }

    /**
     * Unbinding resets none of the fields, so the target keeps its view references.
     */
    @Override
    public void unbind() {
    }
}
