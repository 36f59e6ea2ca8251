/*
 * Binds the tariffs view's text view and web view fields by ID through ButterKnife's required
 * lookup, which throws an error naming the quoted field when a view is missing or has another
 * type.
 */
package ru.zenrenix.taxophone.ui.tariffs;

import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import ru.zenrenix.taxophone.R;

public final class TariffsView_ViewBinding implements Unbinder {
    public TariffsView_ViewBinding(TariffsView target, View source) {
        target.tariffsTextView = Utils.findRequiredViewAsType(source, R.id.tariffs_content, "field 'tariffsTextView'", TextView.class);
        target.tariffsWebView = Utils.findRequiredViewAsType(source, R.id.tariffs_web_view, "field 'tariffsWebView'", WebView.class);
    }

    @Override
    public void unbind() {
    }
}
