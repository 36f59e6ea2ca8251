/*
 * Looks up each FundsFillingView widget under the root view by id and stores it in the matching
 * field. ButterKnife's required lookups throw when an id is missing or the view has another type,
 * naming the field in the message.
 */
package ru.zenrenix.taxophone.ui.funds_filling;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.constraintlayout.widget.Group;
import androidx.core.widget.NestedScrollView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import ru.zenrenix.taxophone.R;

public final class FundsFillingView_ViewBinding implements Unbinder {
  public FundsFillingView_ViewBinding(FundsFillingView view, View root) {
    // Header of the account card: title, subtitle, amount text and icon.
    view.titleTextView = Utils.findRequiredViewAsType(root, R.id.item_payment_options_title, "field 'titleTextView'", TextView.class);
    view.subtitleTextView = Utils.findRequiredViewAsType(root, R.id.item_payment_options_subtitle, "field 'subtitleTextView'", TextView.class);
    view.amountTextView = Utils.findRequiredViewAsType(root, R.id.item_payment_options_amount, "field 'amountTextView'", TextView.class);
    view.accountImageView = Utils.findRequiredViewAsType(root, R.id.account_icon, "field 'accountImageView'", ImageView.class);

    // Amount input and its hint; the input is bound from the bonus_selected_value id.
    view.valueEditText = Utils.findRequiredViewAsType(root, R.id.bonus_selected_value, "field 'valueEditText'", EditText.class);
    view.valueHintTextView = Utils.findRequiredViewAsType(root, R.id.amount_selected_value_hint, "field 'valueHintTextView'", TextView.class);

    // Scroller and inner layout that hold the list of payment options.
    view.cardsContainerScroll = Utils.findRequiredViewAsType(root, R.id.payment_options_list_scroller, "field 'cardsContainerScroll'", NestedScrollView.class);
    view.cardsContainerLayout = Utils.findRequiredViewAsType(root, R.id.payment_options_list_layout, "field 'cardsContainerLayout'", LinearLayout.class);

    // Main action button, whose text and enabled state the view contract sets.
    view.actionButton = Utils.findRequiredViewAsType(root, R.id.action_button, "field 'actionButton'", Button.class);

    // Progress bar, and the ConstraintLayout Group whose visibility setting applies to all the
    // account views together.
    view.userInfoLoad = Utils.findRequiredViewAsType(root, R.id.user_info_load_progress, "field 'userInfoLoad'", ProgressBar.class);
    view.clientInfoGroup = Utils.findRequiredViewAsType(root, R.id.account_group, "field 'clientInfoGroup'", Group.class);

    // Image and message bound from the transfer-confirmation ids.
    view.transferConfirmed = Utils.findRequiredViewAsType(root, R.id.transfer_confirmed_img, "field 'transferConfirmed'", ImageView.class);
    view.transferConfirmedMsg = Utils.findRequiredViewAsType(root, R.id.transfer_confirmed_img_msg, "field 'transferConfirmedMsg'", TextView.class);
  }

  // Bound views are not cleared.
  @Override
  public void unbind() {
  }
}
