/*
 * Binds the settings screen's views onto fields of a SettingsView, all in the constructor. Each
 * view is looked up in source by id and, where a class is given, cast to that class. ButterKnife's
 * Utils throws when an id is missing or the view has another class.
 */
package ru.zenrenix.taxophone.ui.settings;

import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.view.view.TaxophoneCheckbox;
import ru.zenrenix.taxophone.view.view.main_menu.LinkToOtherViewView;

public final class SettingsView_ViewBinding implements Unbinder {

    /**
     * The lookups run in order, so a failure leaves every later field unset. The quoted strings
     * only name the field in the error message.
     */
    public SettingsView_ViewBinding(SettingsView target, View source) {
        target.changeCityView = Utils.findRequiredViewAsType(source, R.id.settings_change_city, "field 'changeCityView'", LinkToOtherViewView.class);
        // The clickable area is bound as a plain View, apart from the LinkToOtherViewView that
        // shows the city.
        target.changeCityClickable = Utils.findRequiredView(source, R.id.settings_change_city_clickable, "field 'changeCityClickable'");
        target.changeLanguageView = Utils.findRequiredViewAsType(source, R.id.settings_change_language, "field 'changeLanguageView'", LinkToOtherViewView.class);
        target.changeLanguageClickable = Utils.findRequiredView(source, R.id.settings_change_language_clickable, "field 'changeLanguageClickable'");
        target.navigationItem = Utils.findRequiredViewAsType(source, R.id.settings_navigation_item, "field 'navigationItem'", TaxophoneCheckbox.class);
        target.mailInfoItem = Utils.findRequiredViewAsType(source, R.id.settings_mail_info_item, "field 'mailInfoItem'", TaxophoneCheckbox.class);
        target.pushInfoItem = Utils.findRequiredViewAsType(source, R.id.settings_push_info_item, "field 'pushInfoItem'", TaxophoneCheckbox.class);
    }

    /**
     * Does nothing, so the bound fields keep their views after unbinding.
     */
    @Override
    public void unbind() {
    }
}
