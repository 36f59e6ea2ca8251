/*
 * Assigns the activity's bound fields by finding each view by id under the given root, so the
 * getters used in onCreate return real views after ButterKnife.bind.
 */
package ru.zenrenix.taxophone.ui.funds_filling;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.view.view.main_menu.TopBarView;

public final class FundsFillingActivity_ViewBinding implements Unbinder {
  public FundsFillingActivity_ViewBinding(FundsFillingActivity activity, View view) {
    activity.topBarView = Utils.findRequiredViewAsType(view, R.id.standard_top_bar, "field 'topBarView'", TopBarView.class);
    activity.container = Utils.findRequiredViewAsType(view, R.id.content_container, "field 'container'", ViewGroup.class);

    // The shadow is fetched untyped because the field is a plain View; the others are cast to
    // their declared types and fail at once if the layout gives another type.
    activity.shadow = Utils.findRequiredView(view, R.id.funds_filling_shadow, "field 'shadow'");

    activity.progress = Utils.findRequiredViewAsType(view, R.id.funds_filling_transfer_progress, "field 'progress'", ProgressBar.class);

    activity.waitMsg = Utils.findRequiredViewAsType(view, R.id.funds_filling_transfer_progress_msg, "field 'waitMsg'", TextView.class);
  }

  // Bound views are not cleared.
  @Override
  public void unbind() {
  }
}
