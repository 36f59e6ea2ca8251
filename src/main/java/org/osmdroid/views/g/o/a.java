/*
 * Draws a bitmap so that its anchor f sits on the point h left by mapView.S(g, h), and draws
 * nothing while g is null.
 */
package org.osmdroid.views.g.o;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;

import k.b.e.f_2;

import org.osmdroid.library.R;
import org.osmdroid.views.MapView;
import org.osmdroid.views.g.e_2;

/**
 * Overlay that draws a bitmap at a geo point.
 */
public class a extends e_2 {
    protected Bitmap e;
    protected f_2 g;
    protected final Paint d = new Paint();
    // pixel offset of the anchor point within the bitmap
    protected Point f = new Point(24, 39);
    /**
     * Scratch point reused on every draw instead of being allocated per call.
     */
    private final Point h = new Point();

    @Deprecated
    public a(final Context ctx) {
        // The person resource must be a BitmapDrawable, or this cast throws ClassCastException.
        this(((BitmapDrawable) ctx.getResources().getDrawable(R.drawable.person)).getBitmap());
    }

    public a(Bitmap bitmap) {
        this.e = bitmap;
    }

    @Override public void f(MapView pMapView) {
    }

    @Override public void b(Canvas c, org.osmdroid.views.e_2 mapView) {
        if (this.g != null) {
            mapView.S(this.g, this.h);
            // With the default anchor (24, 39) and h at (100, 200), the bitmap's top-left corner
            // lands at (76, 161).
            c.drawBitmap(e, this.h.x - f.x, this.h.y - f.y,
                    this.d);
        }
    }
}
