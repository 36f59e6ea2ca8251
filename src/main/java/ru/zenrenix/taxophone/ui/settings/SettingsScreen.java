/*
 * Operations for drawing the settings screen: the top bar with a back callback, the city and
 * language link rows, and the navigation, mail and push toggles. Each toggle setter takes a
 * callback that receives the new checked value, along with the toggle's initial state. Title
 * setters take string resource ids, and subtitles are plain strings.
 */
package ru.zenrenix.taxophone.ui.settings;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

import ru.zenrenix.taxophone.mvp.base.ActivityCallback;
import ru.zenrenix.taxophone.view.view.main_menu.TopBarView;

public interface SettingsScreen {

    public void setupTopBar(TopBarView topBarView, ActivityCallback presenter);

    public void setNavigationState(Function1<? super Boolean, kotlin.Unit> onChangeNav, boolean isEnabled);

    public void setChangeLanguageAction(Function0<kotlin.Unit> onChangeLanguage);

    public void setChangeCityAction(Function0<kotlin.Unit> onChangeCity, boolean cityInfoVisible);

    public void setChangeCityTitle(int translationId);

    public void setChangeCitySubtitle(String subtitle);

    public void setChangeLanguageTitle(int translationId);

    public void setChangeLanguageSubtitle(String subtitle);

    public void setMailInfoState(Function1<? super Boolean, kotlin.Unit> onChangeMailInfo, boolean isChecked, boolean isVisible, boolean isEnabled);

    public void setPushInfoState(Function1<? super Boolean, kotlin.Unit> onChangePush, boolean isChecked);
}
