package org.osmdroid.views.g.m;

import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import org.osmdroid.views.MapView;
import org.osmdroid.views.g.d_2;

/**
 * Info window that shows the image of the item it was opened for.
 */
public class MarkerInfoWindow extends a {

    protected d_2 l;

    public MarkerInfoWindow(int layoutResId, MapView mapView) {
        super(layoutResId, mapView);
    }

    @Override
    public void e() {
        super.e();
        // Clearing the item means k() returns null once the window is closed, until g() opens it
        // again.
        l = null;
    }

    /**
     * Shows the item's image, or hides the image view if the item has none.
     * @param item - The {@link d_2} the window is opened for.
     */
    @Override
    public void g(Object item) {
        super.g(item);
        // This is set before the mView check, so k() returns the item even when the view is
        // missing. A non-d_2 item throws ClassCastException here.
        l = (d_2) item;
        if (mView == null){
            Log.w("OsmDroid","Error trapped, MarkerInfoWindow.open, mView is null!");
            return;
        }
        ImageView imageView = mView.findViewById(a.k);
        Drawable image = l.E();
        int imageVisibility;
        if (image != null) {
            imageView.setImageDrawable(image);
            imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            imageVisibility = View.VISIBLE;
        } else {
            // GONE means the view takes no layout space. A drawable set on an earlier open stays
            // on the view but is hidden.
            imageVisibility = View.GONE;
        }
        imageView.setVisibility(imageVisibility);
    }

    /**
     * Returns the item this window was opened for.
     */
    public d_2 k() {
        return l;
    }
}
