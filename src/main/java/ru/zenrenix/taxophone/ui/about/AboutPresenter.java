/*
 * Drives the About screen. After construction it injects its providers, and setView stores the
 * view. bindView then hands the view five click actions and two visibility flags, followed by a
 * version label cut from the installed package's version name. The actions do the following: open
 * the privacy policy, open guides with an analytics event, copy the current group's personal-data
 * request address to the clipboard while logging an event, and open the terms page in any app that
 * can view it. The version regex is built once, lazily, from VersionPatternFactory; destroy clears
 * Glide's memory cache and init does nothing.
 */
package ru.zenrenix.taxophone.ui.about;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Toast;

import com.bumptech.glide.Glide;

import java.util.Arrays;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;
import kotlin.text.MatchResult;
import kotlin.text.Regex;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.TaxophoneApplication;
import ru.zenrenix.taxophone.core.analytics.Analytics;
import ru.zenrenix.taxophone.domain.guides.GuidesProvider;
import ru.zenrenix.taxophone.logging.AppLogger;
import ru.zenrenix.taxophone.map.MapSettings;
import ru.zenrenix.taxophone.managers.company.TaxiCompanyProvider;
import ru.zenrenix.taxophone.core.vtmgroup.VtmGroupProvider;
import ru.zenrenix.taxophone.provider.vtm_group_provider.models.VtmGroup;
import ru.zenrenix.taxophone.utils.ClipboardHelper;
import ru.zenrenix.taxophone.view.activities.GuidesActivity;
import ru.zenrenix.taxophone.view.activities.PrivacyPolicyActivity;

public final class AboutPresenter implements AboutContract {

    /**
     * Providers are public so they can be assigned from outside, as AboutPresenterInjector does;
     * each stays null until assigned, and every getter below returns the field as is.
     */
    public Analytics analyticsProvider;

    public GuidesProvider guidesProvider;

    public AppLogger loggingProvider;

    public TaxiCompanyProvider taxiCompanyProvider;

    public VtmGroupProvider vtmGroupProvider;

    /**
     * Used for the package manager, string resources, the clipboard and starting activities, so
     * the actions depend on it staying valid while the view can still invoke them.
     */
    private final Context context;
    /**
     * Null until setView; bindView dereferences it, so setView must be called first.
     */
    private AboutView view;
    /**
     * Holds the Regex from VersionPatternFactory, created on the first getValue and reused after
     * that.
     */
    private final Lazy versionPattern;

    public AboutPresenter(Context context) {
        this.context = context;
        this.versionPattern = LazyKt.lazy(VersionPatternFactory.INSTANCE);
        // Runs only after the final fields are assigned, so inject(this) receives an instance
        // whose context and version pattern are already in place.
        injectDependencies();
    }

    @Override
    public void setView(AboutView view) {
        this.view = view;
    }

    @Override
    public Analytics getAnalytics() {
        // AboutContract's analytics accessor; it returns the injected field unchanged, null if it
        // has not been set yet.
        return getAnalyticsProvider();
    }

    public final Analytics getAnalyticsProvider() {
        return analyticsProvider;
    }

    public final GuidesProvider getGuidesProvider() {
        return guidesProvider;
    }

    public final AppLogger getLoggingProvider() {
        return loggingProvider;
    }

    public final TaxiCompanyProvider getTaxiCompanyProvider() {
        return taxiCompanyProvider;
    }

    public final VtmGroupProvider getVtmGroupProvider() {
        return vtmGroupProvider;
    }

    @Override
    public void bindView() {
        // Arguments are positional: privacy policy action, personal data action, guides action,
        // whether guides exist, terms action, and whether the map type is YANDEX. Both flags are
        // read once here, so later changes reach the view only on another bindView.
        view.setActions(
                createPrivacyPolicyAction(),
                createPersonalDataAction(),
                createGuidesAction(),
                shouldShowGuides(),
                createTermsAction(),
                isYandexMapProvider()
        );
        view.setTaxophoneVersion(buildVersionText());
    }

    /**
     * Keeps only the leading run of digits and dots of versionName and puts it into
     * about_view_version_fmt as its single format argument. For example, 3.12.0-debug yields
     * 3.12.0, while a name that starts with a letter has no match and gives an empty string.
     */
    private String buildVersionText() {
        try {
            String versionName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
            MatchResult match = getVersionPattern().find(versionName, 0);
            if (match != null) {
                String format = context.getText(R.string.about_view_version_fmt).toString();
                return String.format(format, Arrays.copyOf(new Object[]{match.getValue()}, 1));
            }
            return "";
        }
        catch (Throwable th) {
            // Errors such as the checked exception from getPackageInfo propagate unchanged,
            // neither wrapped nor declared.
            throw sneakyThrow(th);
        }
    }

    private Regex getVersionPattern() {
        return (Regex) versionPattern.getValue();
    }

    /**
     * Each action is a zero-argument function returning Unit whose invoke only delegates to
     * execute; the instances reach the view through bindView.
     */
    private Function0<Unit> createGuidesAction() {
        final class GuidesAction extends Lambda<Unit> implements Function0<Unit> {
            GuidesAction() {
                super(0);
            }

            @Override
            public Unit invoke() {
                execute();
                return Unit.INSTANCE;
            }

            public final void execute() {
                // The event is logged before the activity starts, so it is recorded even if the
                // start fails.
                getAnalyticsProvider().logGuidesOpened();
                GuidesActivity.start(context, false);
            }
        }
        return new GuidesAction();
    }

    private boolean shouldShowGuides() {
        return getGuidesProvider().hasGuides();
    }

    private boolean isYandexMapProvider() {
        return MapSettings.MapType.YANDEX == MapSettings.getInstance().getMapType();
    }

    private Function0<Unit> createPrivacyPolicyAction() {
        final class PrivacyPolicyAction extends Lambda<Unit> implements Function0<Unit> {
            PrivacyPolicyAction() {
                super(0);
            }

            @Override
            public Unit invoke() {
                execute();
                return Unit.INSTANCE;
            }

            public final void execute() {
                PrivacyPolicyActivity.start(context);
            }
        }
        return new PrivacyPolicyAction();
    }

    private Function0<Unit> createPersonalDataAction() {
        final class PersonalDataAction extends Lambda<Unit> implements Function0<Unit> {
            PersonalDataAction() {
                super(0);
            }

            @Override
            public Unit invoke() {
                execute();
                return Unit.INSTANCE;
            }

            public final void execute() {
                // With no current group nothing is copied, and a null or empty request address is
                // skipped too; in all of these cases the analytics event below is still logged.
                VtmGroup vtmGroup = getVtmGroupProvider().getCurrentGroup();
                if (vtmGroup != null) {
                    String pdnText = getTaxiCompanyProvider().getCompanyFor(vtmGroup).getPersonalData().getRequestAddress();
                    if (pdnText != null && pdnText.length() > 0) {
                        ClipboardHelper.INSTANCE.copy(context, pdnText);
                    }
                }
                getAnalyticsProvider().logEvent("on_personal_data_request", new Bundle());
            }
        }
        return new PersonalDataAction();
    }

    private Function0<Unit> createTermsAction() {
        final class TermsAction extends Lambda<Unit> implements Function0<Unit> {
            TermsAction() {
                super(0);
            }

            @Override
            public Unit invoke() {
                execute();
                return Unit.INSTANCE;
            }

            public final void execute() {
                try {
                    // The fixed terms page opens only when some installed activity resolves the
                    // VIEW intent; otherwise the tap does nothing. Any exception, including one
                    // from startActivity, is logged and answered with a short toast.
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://yandex.ru/legal/maps_termsofuse/"));
                    PackageManager packageManager = context.getPackageManager();
                    if (intent.resolveActivity(packageManager) != null) {
                        context.startActivity(intent);
                    }
                } catch (Exception e) {
                    getLoggingProvider().logError(e);
                    Toast.makeText(context, R.string.dialog_about_unable_to_cancel_order_title, Toast.LENGTH_SHORT).show();
                }
            }
        }
        return new TermsAction();
    }

    @Override
    public void onAboutOpened() {
        // The empty Bundle means the event carries no extra parameters.
        getAnalyticsProvider().logEvent("on_about_open", new Bundle());
    }

    @Override
    public void init() {
    }

    @Override
    public void destroy() {
        Glide.get(context).clearMemory();
    }

    public void injectDependencies() {
        // inject(this) is called while the constructor is still running, so whatever it sets must
        // not rely on this presenter having a view yet.
        TaxophoneApplication.Companion.getInjector().getComponent().getPresenterComponent().inject(this);
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // T is erased at runtime, so the cast does nothing and the original throwable propagates;
        // the RuntimeException return type exists only so callers can write throw sneakyThrow(th),
        // and a value is never actually returned.
        throw (T) thrown;
    }
}
