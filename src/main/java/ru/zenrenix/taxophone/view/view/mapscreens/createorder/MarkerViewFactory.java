package ru.zenrenix.taxophone.view.view.mapscreens.createorder;

import android.widget.ImageView;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.TaxophoneApplication;
import ru.zenrenix.taxophone.utils.BitmapUtils;

/**
 * Builds the icon views of the address pins on the map.
 */
public class MarkerViewFactory {

    /**
     * Kind of the address in the route: 0 departure, 1 arrival, 2 a stop, 3 and 4 the arrival of a
     * past order (list and detail). A focused pin is drawn in the accent colour.
     */
    public static ImageView createPinIcon(int addressKind, boolean focused) {
        int drawableRes;
        switch (addressKind) {
            case 0:
                drawableRes = R.drawable.ic_departure;
                break;
            case 2:
                drawableRes = R.drawable.ic_stop;
                break;
            default:
                drawableRes = R.drawable.ic_arrival;
                break;
        }

        ImageView iconView = new ImageView(TaxophoneApplication.instance());
        iconView.setImageDrawable(focused
                ? BitmapUtils.getTintedDrawable(drawableRes, R.color.accent)
                : BitmapUtils.getDrawable(drawableRes));
        return iconView;
    }

    public static ImageView createSimplePinIcon(boolean departure) {
        ImageView iconView = new ImageView(TaxophoneApplication.instance());
        iconView.setImageDrawable(BitmapUtils.getDrawable(departure ? R.drawable.ic_departure : R.drawable.ic_arrival));
        return iconView;
    }
}
