package ru.zenrenix.taxophone.ui.settings;

import kotlin.x.b.a;
import kotlin.x.b.l;

import ru.zenrenix.taxophone.mvp.base.ActivityCallback;
import ru.zenrenix.taxophone.view.view.main_menu.TopBarView;

/**
 * Passive settings screen. Each callback passed in is invoked when the user changes that setting,
 * with the new checked value where one applies.
 */
public interface SettingsScreen {

    public void setupTopBar(TopBarView topBarView, ActivityCallback presenter);

    public void setNavigationState(l<? super Boolean, kotlin.r> onChangeNav, boolean isEnabled);

    public void setChangeLanguageAction(a<kotlin.r> onChangeLanguage);

    /**
     * When cityInfoVisible is false, the city row is removed from the layout.
     */
    public void setChangeCityAction(a<kotlin.r> onChangeCity, boolean cityInfoVisible);

    /**
     * A translationId of 0 leaves the current city title unchanged in SettingsView.
     */
    public void setChangeCityTitle(int translationId);

    public void setChangeCitySubtitle(String subtitle);

    public void setChangeLanguageTitle(int translationId);

    public void setChangeLanguageSubtitle(String subtitle);

    public void setMailInfoState(l<? super Boolean, kotlin.r> onChangeMailInfo, boolean isChecked, boolean isVisible, boolean isEnabled);

    public void setPushInfoState(l<? super Boolean, kotlin.r> onChangePush, boolean isChecked);
}
