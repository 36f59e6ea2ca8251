/*
 * Builds the settings screen view. The constructor inflates the layout into this container, binds
 * the rows and wires the wide tap areas for city and language. The SettingsScreen setters then
 * style each row, set its initial state and attach the given callback. A tap on a wide area is
 * posted and replayed as a click on the matching link view's inner clickable, so both paths end in
 * the callback set by setChangeCityAction or setChangeLanguageAction. Toggle rows pass their new
 * checked value to their callback, and the top bar click goes to the ActivityCallback.
 */
package ru.zenrenix.taxophone.ui.settings;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;

import butterknife.BindView;
import butterknife.ButterKnife;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.mvp.base.ActivityCallback;
import ru.zenrenix.taxophone.view.view.TaxophoneCheckbox;
import ru.zenrenix.taxophone.view.view.base.BaseViewContainerLayout;
import ru.zenrenix.taxophone.view.view.mapmodel.MarkerColor;
import ru.zenrenix.taxophone.view.view.main_menu.LinkToOtherViewView;
import ru.zenrenix.taxophone.view.view.main_menu.TopBarView;

public final class SettingsView extends BaseViewContainerLayout implements SettingsScreen {

    /**
     * Link row whose inner clickable carries the city callback; changeCityClickable is the wider
     * area that forwards to it.
     */
    @BindView(R.id.settings_change_city)
    public LinkToOtherViewView changeCityView;
    /**
     * Wide tap area whose clicks are replayed on changeCityView's inner clickable.
     */
    @BindView(R.id.settings_change_city_clickable)
    public View changeCityClickable;

    @BindView(R.id.settings_change_language)
    public LinkToOtherViewView changeLanguageView;
    /**
     * Wide tap area forwarding to changeLanguageView's inner clickable, like changeCityClickable.
     */
    @BindView(R.id.settings_change_language_clickable)
    public View changeLanguageClickable;

    @BindView(R.id.settings_navigation_item)
    public TaxophoneCheckbox navigationItem;

    @BindView(R.id.settings_mail_info_item)
    public TaxophoneCheckbox mailInfoItem;

    @BindView(R.id.settings_push_info_item)
    public TaxophoneCheckbox pushInfoItem;

    /**
     * initViews runs here so all bound fields exist before any setter is called; a getter used
     * earlier would throw.
     */
    public SettingsView(Context context) {
        super(context);
        Intrinsics.checkNotNullParameter(context, "context");
        this.initViews();
    }

    private final void initViews() {
        // Inflated without attaching and then added explicitly, so the layout's root becomes a
        // single child of this view.
        View root = LayoutInflater.from(this.getContext()).inflate(R.layout.layout_settings_view, this, false);
        this.addView(root);
        // Binding after addView lets ButterKnife find the row ids inside the newly added
        // hierarchy.
        ButterKnife.bind(this);
        // Listeners need the bound clickable areas, so this must follow bind.
        this.setClickListeners();
    }

    private final void setClickListeners() {
        getChangeCityClickable().setOnClickListener((view) -> {
            SettingsView.onChangeCityAreaClick(this, view);
        });
        getChangeLanguageClickable().setOnClickListener((view) -> {
            SettingsView.onChangeLanguageAreaClick(this, view);
        });
    }

    // Clicks on the wide area are forwarded to the link view's own clickable
    private static final void onChangeCityAreaClick(SettingsView settingsView, View view) {
        // Posting defers the replayed click until the current click dispatch has finished, instead
        // of nesting one click inside another.
        view.post(() -> clickChangeCityView(settingsView));
    }

    private static final void onChangeLanguageAreaClick(SettingsView settingsView, View view) {
        view.post(() -> clickChangeLanguageView(settingsView));
    }

    private static final void clickChangeCityView(SettingsView settingsView) {
        // Triggers the listener that setChangeCityAction put on this same inner clickable, so a
        // tap on the wide area runs onChangeCity.
        settingsView.getChangeCityView().getClickable().performClick();
    }

    private static final void clickChangeLanguageView(SettingsView settingsView) {
        settingsView.getChangeLanguageView().getClickable().performClick();
    }

    /**
     * The clicked view is ignored; only the callback runs, with no arguments.
     */
    private static final void onChangeCityClick(Function0<kotlin.Unit> onChangeCity, View view) {
        onChangeCity.invoke();
    }

    private static final void onChangeLanguageClick(Function0<kotlin.Unit> onChangeLanguage, View view) {
        onChangeLanguage.invoke();
    }

    /**
     * Passes the switch's new checked state straight through, for example true when the user turns
     * mail informing on.
     */
    private static final void onMailInfoSwitched(Function1<? super Boolean, kotlin.Unit> onChangeMailInfo, boolean isChecked) {
        onChangeMailInfo.invoke(isChecked);
    }

    private static final void onNavigationSwitched(Function1<? super Boolean, kotlin.Unit> onChangeNav, boolean isChecked) {
        onChangeNav.invoke(isChecked);
    }

    private static final void onPushSwitched(Function1<? super Boolean, kotlin.Unit> onChangePush, boolean isChecked) {
        onChangePush.invoke(isChecked);
    }

    /**
     * A null callback is tolerated, and then a top bar click does nothing.
     */
    private static final void onTopBarClick(ActivityCallback callback, View view) {
        if (callback != null) {
            callback.call();
        }
    }

    /**
     * Left empty because initViews already builds the content in the constructor.
     */
    @Override
    protected void fillContainer() {
    }

    @Override
    public void setNavigationState(final Function1<? super Boolean, kotlin.Unit> onChangeNav, boolean isEnabled) {
        Intrinsics.checkNotNullParameter(onChangeNav, "onChangeNav");
        // Title and description are fixed string resources; only the checked state and callback
        // come from the caller.
        getNavigationItem().setTitleText(R.string.gps_request);
        getNavigationItem().setDescText(R.string.gps_request_description);
        // The state is set before the listener is attached, so any change notification from
        // setChecked cannot reach onChangeNav.
        getNavigationItem().setChecked(isEnabled);
        getNavigationItem().setSwitchListener((it) -> onNavigationSwitched(onChangeNav, it));
    }

    @Override
    public void setupTopBar(TopBarView topBarView, final ActivityCallback presenter) {
        Intrinsics.checkNotNullParameter(topBarView, "topBarView");
        topBarView.setShouldShowTitle(true);
        topBarView.setTitle(topBarView.getContext().getString(R.string.nav_item_settings));
        topBarView.applyLargeTitleStyle();
        topBarView.setBackgroundType(MarkerColor.WHITE);
        topBarView.setBackBackgroundType(MarkerColor.WHITE);
        topBarView.setClickListener((view) -> onTopBarClick(presenter, view));
        topBarView.setBackButtonVisibility(true, false);
        // Called last so the top bar builds its content after all options above are set.
        topBarView.fillContainer();
    }

    @Override
    public void setChangeLanguageAction(final Function0<kotlin.Unit> onChangeLanguage) {
        Intrinsics.checkNotNullParameter(onChangeLanguage, "onChangeLanguage");
        LinkToOtherViewView changeLanguageView = getChangeLanguageView();
        changeLanguageView.makeTextBold();
        changeLanguageView.setArrowColor(R.color.settings_text_color);
        changeLanguageView.setTextColor(R.color.settings_text_color);
        // The callback is attached to the inner clickable, which is also the target of clicks
        // replayed from changeLanguageClickable.
        changeLanguageView.getClickable().setOnClickListener((view) -> {
            SettingsView.onChangeLanguageClick(onChangeLanguage, view);
        });
        // Rebuilds the link row after styling and listener are set.
        changeLanguageView.fillContainer();
    }

    @Override
    public void setChangeCityAction(final Function0<kotlin.Unit> onChangeCity, boolean cityInfoVisible) {
        Intrinsics.checkNotNullParameter(onChangeCity, "onChangeCity");
        LinkToOtherViewView changeCityView = getChangeCityView();
        changeCityView.setArrowColor(R.color.settings_text_color);
        changeCityView.makeTextBold();
        changeCityView.setTextColor(R.color.settings_text_color);
        // Same wiring as the language row: the callback goes on the inner clickable reached by
        // replayed wide-area clicks.
        changeCityView.getClickable().setOnClickListener((view) -> {
            SettingsView.onChangeCityClick(onChangeCity, view);
        });
        changeCityView.fillContainer();
        // GONE removes the row from layout entirely, so a hidden city row takes no space.
        changeCityView.setVisibility(cityInfoVisible ? VISIBLE : GONE);
    }

    @Override
    public void setChangeLanguageTitle(int translationID) {
        // Unlike setChangeCityTitle, the id is passed on without a zero check.
        getChangeLanguageView().setTextResource(translationID);
    }

    @Override
    public void setChangeLanguageSubtitle(String subtitle) {
        Intrinsics.checkNotNullParameter(subtitle, "subtitle");
        getChangeLanguageView().setSubtitle(subtitle);
    }

    @Override
    public void setChangeCityTitle(int translationId) {
        // Zero is never a valid Android resource id, so a zero id leaves the current city title
        // unchanged.
        if (translationId != 0) {
            getChangeCityView().setTextResource(translationId);
        }

    }

    @Override
    public void setChangeCitySubtitle(String subtitle) {
        Intrinsics.checkNotNullParameter(subtitle, "subtitle");
        getChangeCityView().setSubtitle(subtitle);
    }

    /**
     * Returns the bound view or throws UninitializedPropertyAccessException naming the field; the
     * setters below reject null.
     */
    public final LinkToOtherViewView getChangeCityView() {
        LinkToOtherViewView changeCityView = this.changeCityView;
        if (changeCityView == null) {
            Intrinsics.throwUninitializedPropertyAccessException("changeCityView");
            throw null;
        }
        return changeCityView;
    }

    public final void setChangeCityView(LinkToOtherViewView changeCityView) {
        Intrinsics.checkNotNullParameter(changeCityView, "<set-?>");
        this.changeCityView = changeCityView;
    }

    public final View getChangeCityClickable() {
        View changeCityClickable = this.changeCityClickable;
        if (changeCityClickable == null) {
            Intrinsics.throwUninitializedPropertyAccessException("changeCityClickable");
            throw null;
        }
        return changeCityClickable;
    }

    public final void setChangeCityClickable(View changeCityClickable) {
        Intrinsics.checkNotNullParameter(changeCityClickable, "<set-?>");
        this.changeCityClickable = changeCityClickable;
    }

    public final LinkToOtherViewView getChangeLanguageView() {
        LinkToOtherViewView changeLanguageView = this.changeLanguageView;
        if (changeLanguageView == null) {
            Intrinsics.throwUninitializedPropertyAccessException("changeLanguageView");
            throw null;
        }
        return changeLanguageView;
    }

    public final void setChangeLanguageView(LinkToOtherViewView changeLanguageView) {
        Intrinsics.checkNotNullParameter(changeLanguageView, "<set-?>");
        this.changeLanguageView = changeLanguageView;
    }

    public final View getChangeLanguageClickable() {
        View changeLanguageClickable = this.changeLanguageClickable;
        if (changeLanguageClickable == null) {
            Intrinsics.throwUninitializedPropertyAccessException("changeLanguageClickable");
            throw null;
        }
        return changeLanguageClickable;
    }

    public final void setChangeLanguageClickable(View changeLanguageClickable) {
        Intrinsics.checkNotNullParameter(changeLanguageClickable, "<set-?>");
        this.changeLanguageClickable = changeLanguageClickable;
    }

    public final TaxophoneCheckbox getNavigationItem() {
        TaxophoneCheckbox navigationItem = this.navigationItem;
        if (navigationItem == null) {
            Intrinsics.throwUninitializedPropertyAccessException("navigationItem");
            throw null;
        }
        return navigationItem;
    }

    public final void setNavigationItem(TaxophoneCheckbox navigationItem) {
        Intrinsics.checkNotNullParameter(navigationItem, "<set-?>");
        this.navigationItem = navigationItem;
    }

    public final TaxophoneCheckbox getMailInfoItem() {
        TaxophoneCheckbox mailInfoItem = this.mailInfoItem;
        if (mailInfoItem == null) {
            Intrinsics.throwUninitializedPropertyAccessException("mailInfoItem");
            throw null;
        }
        return mailInfoItem;
    }

    public final void setMailInfoItem(TaxophoneCheckbox mailInfoItem) {
        Intrinsics.checkNotNullParameter(mailInfoItem, "<set-?>");
        this.mailInfoItem = mailInfoItem;
    }

    public final TaxophoneCheckbox getPushInfoItem() {
        TaxophoneCheckbox pushInfoItem = this.pushInfoItem;
        if (pushInfoItem == null) {
            Intrinsics.throwUninitializedPropertyAccessException("pushInfoItem");
            throw null;
        }
        return pushInfoItem;
    }

    public final void setPushInfoItem(TaxophoneCheckbox pushInfoItem) {
        Intrinsics.checkNotNullParameter(pushInfoItem, "<set-?>");
        this.pushInfoItem = pushInfoItem;
    }

    @Override
    public void setMailInfoState(final Function1<? super Boolean, kotlin.Unit> onChangeMailInfo, boolean isChecked, boolean isVisible, boolean isEnabled) {
        Intrinsics.checkNotNullParameter(onChangeMailInfo, "onChangeMailInfo");
        getMailInfoItem().setTitleText(R.string.about_company_activity_mail_informing);
        getMailInfoItem().setDescText(R.string.about_company_activity_mail_informing_comment);
        // Checked state, enabled state and visibility are independent; for example, isChecked true
        // with isVisible false keeps the state while the row is hidden.
        getMailInfoItem().setChecked(isChecked);
        getMailInfoItem().setSwitchListener((it) -> onMailInfoSwitched(onChangeMailInfo, it));
        // Disabling only blocks interaction, while a row with isVisible false is removed from the
        // layout with GONE.
        getMailInfoItem().setEnabled(isEnabled);
        getMailInfoItem().setVisibility(isVisible ? VISIBLE : GONE);
    }

    @Override
    public void setPushInfoState(final Function1<? super Boolean, kotlin.Unit> onChangePush, boolean isChecked) {
        Intrinsics.checkNotNullParameter(onChangePush, "onChangePush");
        getPushInfoItem().setTitleText(R.string.push_request);
        getPushInfoItem().setDescText(R.string.push_request_description);
        // As with the other toggles, the state is set before the new listener is attached.
        getPushInfoItem().setChecked(isChecked);
        getPushInfoItem().setSwitchListener((it) -> onPushSwitched(onChangePush, it));
    }

}
