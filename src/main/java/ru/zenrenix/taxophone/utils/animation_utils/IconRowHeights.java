/*
 * Sums, once when the class initializes, the medium icon size and two small margins from app
 * resources into one icon-row height served by a static getter; each dimension is truncated to int
 * before adding.
 */
package ru.zenrenix.taxophone.utils.animation_utils;

import android.content.res.Resources;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.TaxophoneApplication;

class IconRowHeights {
    private static final int iconRowHeight;

    static {
        int iconRowHeightValue = 0;

        Resources resources = TaxophoneApplication.instance().getResources();

        iconRowHeightValue += (int) resources.getDimension(R.dimen.medium_icon_size);
        iconRowHeightValue += (int) resources.getDimension(R.dimen.small_margin);
        iconRowHeightValue += (int) resources.getDimension(R.dimen.small_margin);

        iconRowHeight = iconRowHeightValue;
    }

    static int getIconRowHeight() {
        return iconRowHeight;
    }
}
