/*
 * Binds the tariffs screen's content container and standard top bar onto fields of a
 * TariffsActivity in one constructor call.
 */
package ru.zenrenix.taxophone.ui.tariffs;

import android.view.View;
import android.view.ViewGroup;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.view.view.main_menu.TopBarView;

public final class TariffsActivity_ViewBinding implements Unbinder {

    /**
     * A missing id or a view of another class makes Utils throw, so a failure on the container
     * leaves topBarView unset.
     */
    public TariffsActivity_ViewBinding(TariffsActivity target, View source) {
        target.container = Utils.findRequiredViewAsType(source, R.id.content_container, "field 'container'", ViewGroup.class);
        target.topBarView = Utils.findRequiredViewAsType(source, R.id.standard_top_bar, "field 'topBarView'", TopBarView.class);
    }

    /**
     * Does nothing, so the bound fields keep their views after unbinding.
     */
    @Override
    public void unbind() {
    }
}
