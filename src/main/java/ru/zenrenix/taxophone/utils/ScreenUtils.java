package ru.zenrenix.taxophone.utils;

import android.content.res.Resources;
import android.util.DisplayMetrics;

import ru.zenrenix.taxophone.TaxophoneApplication;

/**
 * Screen sizes in pixels, read from the application's display metrics, so the application must
 * exist before the first call.
 */
public class ScreenUtils {

    private static DisplayMetrics getDisplayMetrics() {
        return TaxophoneApplication.instance().getResources().getDisplayMetrics();
    }

    public static int getScreenWidth() {
        return getDisplayMetrics().widthPixels;
    }

    public static int getScreenHeight() {
        return getDisplayMetrics().heightPixels;
    }

    public static int getDisplayWidth() {
        return getScreenWidth();
    }

    /**
     * Guide and promotion images are square and as wide as the screen.
     */
    public static int getImageSize() {
        return getScreenWidth();
    }

    /**
     * Rounded to whole pixels: 60 dp at density 2.75 gives 165.
     */
    public static int dpToPx(int dp) {
        return Math.round(dp * getDisplayMetrics().density);
    }

    /**
     * 0 when the platform does not report a status bar height.
     */
    public static int getStatusBarHeight() {
        Resources resources = TaxophoneApplication.instance().getResources();
        int resourceId = resources.getIdentifier("status_bar_height", "dimen", "android");
        return resourceId > 0 ? resources.getDimensionPixelSize(resourceId) : 0;
    }
}
