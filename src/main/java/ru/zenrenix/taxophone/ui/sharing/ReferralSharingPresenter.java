/*
 * Drives the referral sharing screen. startUpdates pushes the promo code, the visibility of the
 * "more" link, the share handler and three bonus lines to the view, and hands it Function0
 * callbacks that copy the code, open the promo link or launch a share chooser. The services are
 * field-injected in the constructor through the application injector, and most logic reads them
 * through the getters. setView must be called before startUpdates, because view is dereferenced
 * without a check. stopUpdates logs a screen event whose id depends on the mode given to
 * setStartMode.
 */
package ru.zenrenix.taxophone.ui.sharing;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ParseException;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Toast;

import java.util.Date;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.TaxophoneApplication;
import ru.zenrenix.taxophone.core.analytics.Analytics;
import ru.zenrenix.taxophone.logging.AppLogger;
import ru.zenrenix.taxophone.payment.PaymentManager;
import ru.zenrenix.taxophone.core.config.AppConfig;
import ru.zenrenix.taxophone.utils.HtmlUtils;

public final class ReferralSharingPresenter implements SharingPresenter {
    private final Context context;
    private final PaymentManager paymentProvider;
    private final String instagramPackage;
    private SharingViewContract view;
    private SharingActivity.StartMode source;

    public AppLogger loggingProvider;
    public AppConfig promotionProvider;
    public Analytics analyticsProvider;

    private String action;

    /**
     * source starts as UNKNOWN and action as "referral_close". Injection runs last, so the
     * provider fields are filled before any other method can use them.
     */
    public ReferralSharingPresenter(Context context) {
        this.context = context;
        paymentProvider = PaymentManager.getInstance();
        instagramPackage = "com.instagram.android";
        source = SharingActivity.StartMode.UNKNOWN;
        action = "referral_close";

        injectDependencies();
    }

    /**
     * The getters return null until this call fills loggingProvider, promotionProvider and
     * analyticsProvider.
     */
    public void injectDependencies() {
        TaxophoneApplication.Companion.getInjector().getAppComponent().getPresentersComponent().inject(this);
    }

    private Intent createSendIntent() {
        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.putExtra(Intent.EXTRA_TEXT, AppConfig.getInstance().getSharingText());
        sendIntent.setType("text/plain");

        return sendIntent;
    }

    /**
     * If a launch intent exists for the package in instagramPackage, it is added as an extra
     * initial target with the launcher category. It then shows in the chooser beside the apps that
     * accept the plain-text send intent.
     */
    private Intent createShareChooser() {
        Intent shareIntent = createSendIntent();
        if (shareIntent == null)
            return null;

        PackageManager packageManager = context.getPackageManager();
        Intent instaIntent = packageManager.getLaunchIntentForPackage(instagramPackage);

        String shareTitle = context.getString(R.string.activity_referral_sharing_text_title);
        Intent chooser = Intent.createChooser(shareIntent, shareTitle);
        if (instaIntent != null && chooser != null) {
            chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[]{instaIntent.addCategory(Intent.CATEGORY_LAUNCHER)});
        }

        return chooser;
    }

    /**
     * Maps a null code to "" so callers can test the length without a null check.
     */
    private String readCodeValue() {
        String code = getPromotionProvider().getPromoCode();
        return code == null ? "" : code;
    }

    /**
     * The resource string is used as a format with the code as its single argument, so a code
     * "ABC" fills the placeholder in the localized text.
     */
    private String buildCopyMessage(String codeValue) {
        // Localized wording for promo code copy action block
        String format = context.getResources().getString(R.string.code_sharing_copy_btn_text);
        String result = String.format(format, codeValue);
        return result;
    }

    /**
     * Returns null when parsing throws android.net.ParseException, after logging the error.
     * Callers must check for null.
     */
    private Uri parseUri(String linkValue) {
        Uri linkUri = null;

        try {
            linkUri = Uri.parse(linkValue);
        }
        catch (ParseException e) {
            getLoggingProvider().logCaughtError(e);
        }

        return linkUri;
    }

    /**
     * The code is read again at click time, so the latest provider value is copied. An empty code
     * does nothing and shows no toast.
     */
    private Function0<Unit> copyCodeAction() {
        return new Function0<Unit>() {
            @Override
            public Unit invoke() {
                String codeValue = readCodeValue();
                boolean isNotEmpty = codeValue.length() > 0;
                if (isNotEmpty) {
                    HtmlUtils.copyToClipboard(context, codeValue);

                    String message = buildCopyMessage(codeValue);

                    Toast toast = Toast.makeText(context, message, Toast.LENGTH_SHORT);
                    toast.show();
                }

                return Unit.INSTANCE;
            }
        };
    }

    /**
     * This callback does not check the http(s) prefix; startUpdates decides whether the button is
     * visible. The resolveActivity check skips startActivity when no app can handle the URI, which
     * avoids ActivityNotFoundException.
     */
    private Function0<Unit> openLinkAction() {
        return new Function0<Unit>() {
            @Override
            public Unit invoke() {
                String linkValue = getPromotionProvider().getLink();
                if (linkValue == null) {
                    linkValue = "";
                }

                boolean isNotEmpty = linkValue.length() > 0;
                if (isNotEmpty) {
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW);
                    Uri linkUri = parseUri(linkValue);
                    if (linkUri != null) {
                        browserIntent.setData(linkUri);

                        if (browserIntent.resolveActivity(context.getPackageManager()) != null) {
                            context.startActivity(browserIntent);
                        }
                    }
                }

                return Unit.INSTANCE;
            }
        };
    }

    /**
     * The share time is stored in epoch milliseconds before the chooser opens. Both analytics
     * events are logged before flushEvents, so they go out together.
     */
    private Function0<Unit> shareClickAction() {
        return new Function0<Unit>() {
            @Override
            public Unit invoke() {
                getPromotionProvider().setShareTime(new Date().getTime());
                getAnalyticsProvider().logEvent("share_clicked");

                context.startActivity(createShareChooser());
                recordCodeShare();
                getAnalyticsProvider().flushEvents();

                return Unit.INSTANCE;
            }
        };
    }

    private void recordCodeShare() {
        getAnalyticsProvider().logEventWithParams("on_referral_code_share", new Bundle());
    }

    /**
     * The code comes from AppConfig.getInstance(), not promotionProvider. An empty code leaves the
     * first line unchanged. Each bonus line prefers a positive amount over a percent. For example,
     * amount 0 and percent 15 with a float format "%.0f" gives "15%", and both values ≤ 0 give "".
     */
    private void bindPromotionValues() {
        String codeValue = AppConfig.getInstance().getCodeValue();

        boolean isNotEmpty = codeValue.length() > 0;
        if (isNotEmpty) {
            view.setFirstLineValue(codeValue);
        }

        double bonusForOneRideTotal = getPromotionProvider().getFirstAmount();
        double bonusForOneRidePercent = getPromotionProvider().getFirstPercent();
        if (bonusForOneRideTotal > 0) {   // Show as value for ride
            String floatFormat = paymentProvider.getFloatFormat();
            String infoText = String.format(floatFormat, bonusForOneRideTotal);
            view.setSecondLineValue(infoText);
        } else {
            if (bonusForOneRidePercent > 0) {
                String floatFormat = paymentProvider.getFloatFormat();
                String infoText = String.format(floatFormat, bonusForOneRidePercent);
                infoText += "%";
                view.setSecondLineValue(infoText);
            }  else {
                view.setSecondLineValue("");
            }
        }


        // Ride n fills view line n+1, because the first line holds the code.
        double bonusForSecondRideTotal = getPromotionProvider().getSecondAmount();
        double bonusForSecondRidePercent = getPromotionProvider().getSecondPercent();
        if (bonusForSecondRideTotal > 0) {
            String floatFormat = paymentProvider.getFloatFormat();
            String infoText = String.format(floatFormat, bonusForSecondRideTotal);
            view.setThirdLineValue(infoText);
        } else {
            if (bonusForSecondRidePercent > 0) {
                String floatFormat = paymentProvider.getFloatFormat();
                String infoText = String.format(floatFormat, bonusForSecondRidePercent);
                infoText += "%";
                view.setThirdLineValue(infoText);
            }  else {
                view.setThirdLineValue("");
            }
        }

        // The third ride goes to setFourLineValue with the same amount-before-percent rule.
        double bonusForThirdRideTotal = getPromotionProvider().getThirdAmount();
        double bonusForThirdRidePercent = getPromotionProvider().getThirdPercent();
        if (bonusForThirdRideTotal > 0) {
            String floatFormat = paymentProvider.getFloatFormat();
            String infoText = String.format(floatFormat, bonusForThirdRideTotal);
            view.setFourLineValue(infoText);
        } else {
            if (bonusForThirdRidePercent > 0) {
                String floatFormat = paymentProvider.getFloatFormat();
                String infoText = String.format(floatFormat, bonusForThirdRidePercent);
                infoText += "%";
                view.setFourLineValue(infoText);
            } else {
                view.setFourLineValue("");
            }
        }
    }

    @Override
    public void setStartMode(SharingActivity.StartMode startMode) {
        source = startMode;
    }

    /**
     * The analytics provider doubles as the navigator the interface asks for.
     */
    @Override
    public Analytics getNavigator() {
        return getAnalyticsProvider();
    }

    @Override
    public void setView(SharingViewContract view) {
        this.view = view;
    }

    public AppLogger getLoggingProvider() {
        return loggingProvider;
    }

    public AppConfig getPromotionProvider() {
        return promotionProvider;
    }

    public Analytics getAnalyticsProvider() {
        return analyticsProvider;
    }

    /**
     * The link callback is always passed, even when the button is hidden. bindPromotionValues runs
     * last, after the handlers are set.
     */
    @Override
    public void startUpdates() {
        view.showCode(readCodeValue(), copyCodeAction());

        boolean isMoreVisible = false;
        String linkValue = getPromotionProvider().getLink();
        if (linkValue == null) {
            linkValue = "";
        }

        boolean isNotEmpty = linkValue.length() > 0;
        if (isNotEmpty && (linkValue.startsWith("http://") || linkValue.startsWith("https://"))) {
            isMoreVisible = true;
        }

        view.showSharingMore(isMoreVisible, openLinkAction());

        view.setShareClickHandler(shareClickAction());
        bindPromotionValues();
    }

    /**
     * If action is empty, "referral_close" is logged as the fallback.
     */
    @Override
    public void stopUpdates() {
        Bundle params = new Bundle();

        boolean isNotEmpty = action.length() > 0;
        if (isNotEmpty) {
            params.putString("action", action);
        } else {
            params.putString("action", "referral_close");
        }

        String eventId = "on_referral_show";
        // Only MENU changes the event id; UNKNOWN and every other mode log "on_referral_show".
        if (source == SharingActivity.StartMode.MENU) {
            eventId = "on_referral_from_menu_show";
        }

        getAnalyticsProvider().logEventWithParams(eventId, params);
    }

    @Override
    public void onStart() {
    }

    @Override
    public void onStop() {

    }
}
