/*
 * Static setters write the three public service fields of ReferralSharingPresenter, which its
 * getters return and which stay null until set.
 */
package ru.zenrenix.taxophone.ui.sharing;

import ru.zenrenix.taxophone.core.analytics.Analytics;
import ru.zenrenix.taxophone.logging.AppLogger;
import ru.zenrenix.taxophone.core.config.AppConfig;

/**
 * The receiver must be non-null, and each setter overwrites any earlier value.
 */
public final class SharingInjector {
    // Dependency injection to attach services needed for promo code sharing
    public static void setLoggingProvider(ReferralSharingPresenter receiver, AppLogger value) {
        receiver.loggingProvider = value;
    }

    public static void setPromotionProvider(ReferralSharingPresenter receiver, AppConfig value) {
        receiver.promotionProvider = value;
    }

    public static void setAnalyticsProvider(ReferralSharingPresenter receiver, Analytics value) {
        receiver.analyticsProvider = value;
    }
}
