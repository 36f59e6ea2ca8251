/*
 * Inflates the about layout into itself and keeps the version text and the two optional rows.
 * setActions wires each row's click to a callback and shows or hides the optional rows by the
 * flags it gets. setTaxophoneVersion writes the version text.
 */
package ru.zenrenix.taxophone.ui.about;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.view.view.base.BaseViewContainerLayout;

/**
 * The about screen: the links to the privacy policy, the personal data request, the guides (when
 * there are any) and the map terms (with Yandex maps), and the app's version.
 */
public class AboutView extends BaseViewContainerLayout {

    private TextView versionView;
    private View guidesRow;
    private View termsRow;

    public AboutView(Context context) {
        super(context);
        initView();
    }

    public AboutView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    private void initView() {
        // With attachToRoot true the layout's children are added to this view, so the findViewById
        // calls that follow find them.
        LayoutInflater.from(getContext()).inflate(R.layout.layout_about_view, this, true);
        versionView = findViewById(R.id.about_version);
        guidesRow = findViewById(R.id.about_guides);
        termsRow = findViewById(R.id.about_terms);
    }

    @Override
    protected void fillContainer() {
    }

    public void setActions(Function0<Unit> privacyPolicyAction, Function0<Unit> personalDataAction,
                           Function0<Unit> guidesAction, boolean showGuides, Function0<Unit> termsAction,
                           boolean isYandexMap) {
        // These two rows are looked up on every call rather than kept in fields; calling
        // setActions again replaces every listener.
        findViewById(R.id.about_privacy_policy).setOnClickListener(view -> privacyPolicyAction.invoke());
        findViewById(R.id.about_personal_data).setOnClickListener(view -> personalDataAction.invoke());

        guidesRow.setOnClickListener(view -> guidesAction.invoke());
        // GONE also removes the row's space, so the rows below move up.
        guidesRow.setVisibility(showGuides ? VISIBLE : GONE);

        // The map terms concern the Yandex maps only.
        termsRow.setOnClickListener(view -> termsAction.invoke());
        // The listener is still set while the row is hidden, but a GONE row cannot be tapped.
        termsRow.setVisibility(isYandexMap ? VISIBLE : GONE);
    }

    public void setTaxophoneVersion(String version) {
        versionView.setText(version);
    }
}
