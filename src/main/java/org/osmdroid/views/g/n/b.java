/*
 * Abstract layer whose v calls c_2 forwards, and whose d() list c_2 hands item by item to its
 * renderer.
 */
package org.osmdroid.views.g.n;

import java.util.List;

import k.b.e.v;

public abstract class b implements v {

    public abstract List<d_2> d() ;

    @Override
    public abstract void a() ;

    @Override
    public abstract void c() ;

    @Override
    public abstract void b(long offsetX, long offsetY) ;

    public abstract void e(double[] points);
}
