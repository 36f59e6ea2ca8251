/*
 * Connects an OrderDetailView to its inflated layout. The constructor looks up every view by id
 * under the source view and stores it directly in the target's fields. The fields come in
 * sections: track, address, tariff, payment, requirements, pre-order, comment, phone, status and
 * crew info. Most sections have a title, an edit icon, a clickable area and a divider. Typed
 * lookups cast to the named class. Clickable areas and dividers are kept as plain Views without a
 * cast.
 */
package ru.zenrenix.taxophone.view.view.select_crew;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.widget.NestedScrollView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.view.view.OrdersHistoryAddressView;

public final class OrderDetailView_ViewBinding implements Unbinder {
    public OrderDetailView_ViewBinding(OrderDetailView target, View source) {
        // A lookup fails with an exception quoting the field text when its id is missing, so the
        // layout must supply every id here.
        target.scrollView = Utils.findRequiredViewAsType(source, R.id.scroll, "field 'scrollView'", NestedScrollView.class);
        target.rootView = Utils.findRequiredViewAsType(source, R.id.root, "field 'rootView'", ConstraintLayout.class);
        // The track section has a title, an edit icon and a separate clickable area, but no
        // divider.
        target.trackTitleTextView = Utils.findRequiredViewAsType(source, R.id.track_title, "field 'trackTitleTextView'", TextView.class);
        target.trackEditImageView = Utils.findRequiredViewAsType(source, R.id.track_edit_icon, "field 'trackEditImageView'", ImageView.class);
        target.trackClickable = Utils.findRequiredView(source, R.id.track_clickable, "field 'trackClickable'");
        // The address field uses the project's own OrdersHistoryAddressView, so the view under
        // that id must be of that class or the typed lookup fails.
        target.ordersAddressView = Utils.findRequiredViewAsType(source, R.id.address_view, "field 'ordersAddressView'", OrdersHistoryAddressView.class);
        // Besides its title, icon and clickable area, the tariff section adds a name text and a
        // cost text.
        target.tariffTitleTextView = Utils.findRequiredViewAsType(source, R.id.tariff_title, "field 'tariffTitleTextView'", TextView.class);
        target.tariffEditImageView = Utils.findRequiredViewAsType(source, R.id.tariff_edit_icon, "field 'tariffEditImageView'", ImageView.class);
        target.tariffClickable = Utils.findRequiredView(source, R.id.tariff_clickable, "field 'tariffClickable'");
        target.tariffNameTextView = Utils.findRequiredViewAsType(source, R.id.tariff_name, "field 'tariffNameTextView'", TextView.class);
        target.orderCostTextView = Utils.findRequiredViewAsType(source, R.id.order_cost, "field 'orderCostTextView'", TextView.class);
        target.paymentTitleTextView = Utils.findRequiredViewAsType(source, R.id.payment_title, "field 'paymentTitleTextView'", TextView.class);
        // There are three payment rows, numbered 0 to 2 in the ids and first to third in the
        // fields. Title line n pairs with value line n; for example, payment_1_line_title and
        // payment_1_line_value fill the second title and the second value.
        target.paymentFirstLineTextView = Utils.findRequiredViewAsType(source, R.id.payment_0_line_title, "field 'paymentFirstLineTextView'", TextView.class);
        target.paymentSecondLineTextView = Utils.findRequiredViewAsType(source, R.id.payment_1_line_title, "field 'paymentSecondLineTextView'", TextView.class);
        target.paymentThirdLineTextView = Utils.findRequiredViewAsType(source, R.id.payment_2_line_title, "field 'paymentThirdLineTextView'", TextView.class);
        target.paymentFirstValueTextView = Utils.findRequiredViewAsType(source, R.id.payment_0_line_value, "field 'paymentFirstValueTextView'", TextView.class);
        target.paymentSecondValueTextView = Utils.findRequiredViewAsType(source, R.id.payment_1_line_value, "field 'paymentSecondValueTextView'", TextView.class);
        target.paymentThirdValueTextView = Utils.findRequiredViewAsType(source, R.id.payment_2_line_value, "field 'paymentThirdValueTextView'", TextView.class);
        // The payment section has one icon and one divider, but no clickable area among these
        // fields.
        target.paymentIcon = Utils.findRequiredViewAsType(source, R.id.payment_edit_icon, "field 'paymentIcon'", ImageView.class);
        target.paymentDivider = Utils.findRequiredView(source, R.id.payment_divider, "field 'paymentDivider'");
        target.requirementsTitleTextView = Utils.findRequiredViewAsType(source, R.id.requirements_title, "field 'requirementsTitleTextView'", TextView.class);
        target.requirementsEditImageView = Utils.findRequiredViewAsType(source, R.id.requirements_icon, "field 'requirementsEditImageView'", ImageView.class);
        // The requirements section keeps a LinearLayout for its entries, together with a divider
        // and a clickable area.
        target.requirementsLayout = Utils.findRequiredViewAsType(source, R.id.order_requirements, "field 'requirementsLayout'", LinearLayout.class);
        target.requirementsDivider = Utils.findRequiredView(source, R.id.requirements_divider, "field 'requirementsDivider'");
        target.requirementsClickable = Utils.findRequiredView(source, R.id.requirements_clickable, "field 'requirementsClickable'");
        // The pre-order section has a title, an icon and a date-time text, with no clickable area
        // or divider here.
        target.preOrderTitleTextView = Utils.findRequiredViewAsType(source, R.id.pre_order_title, "field 'preOrderTitleTextView'", TextView.class);
        target.preOrderTimeEditImageView = Utils.findRequiredViewAsType(source, R.id.pre_order_edit_icon, "field 'preOrderTimeEditImageView'", ImageView.class);
        target.preOrderDateTimeTextView = Utils.findRequiredViewAsType(source, R.id.pre_order_date_time, "field 'preOrderDateTimeTextView'", TextView.class);
        // The comment and phone sections share one shape: title, edit icon, content text,
        // clickable area and divider.
        target.commentTitleTextView = Utils.findRequiredViewAsType(source, R.id.comment_title, "field 'commentTitleTextView'", TextView.class);
        target.commentEditImageView = Utils.findRequiredViewAsType(source, R.id.comment_edit_icon, "field 'commentEditImageView'", ImageView.class);
        target.commentContentTextView = Utils.findRequiredViewAsType(source, R.id.comment_content, "field 'commentContentTextView'", TextView.class);
        target.commentClickable = Utils.findRequiredView(source, R.id.comment_clickable, "field 'commentClickable'");
        target.commentDivider = Utils.findRequiredView(source, R.id.comment_divider, "field 'commentDivider'");
        target.phoneTitleTextView = Utils.findRequiredViewAsType(source, R.id.phone_title, "field 'phoneTitleTextView'", TextView.class);
        target.phoneEditImageView = Utils.findRequiredViewAsType(source, R.id.phone_edit_icon, "field 'phoneEditImageView'", ImageView.class);
        target.phoneContentTextView = Utils.findRequiredViewAsType(source, R.id.phone_content, "field 'phoneContentTextView'", TextView.class);
        target.phoneClickable = Utils.findRequiredView(source, R.id.phone_clickable, "field 'phoneClickable'");
        target.phoneDivider = Utils.findRequiredView(source, R.id.phone_divider, "field 'phoneDivider'");
        // The status message and the crew info view come last. The crew info divider is again a
        // plain View.
        target.statusMessage = Utils.findRequiredViewAsType(source, R.id.detail_status_message, "field 'statusMessage'", TextView.class);
        target.crewInfoView = Utils.findRequiredViewAsType(source, R.id.detail_crew_info_view, "field 'crewInfoView'", CrewInfoView.class);
        target.crewInfoDivider = Utils.findRequiredView(source, R.id.crew_info_view_divider, "field 'crewInfoDivider'");
    }

    /**
     * Unbinding resets none of the fields, so the target keeps its views.
     */
    @Override
    public void unbind() {
    }
}
