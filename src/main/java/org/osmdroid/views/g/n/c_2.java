/*
 * Pairs layer b with renderer a: the v calls and e(points) go straight to the layer, while
 * d(canvas) draws the layer's items through the renderer.
 */
package org.osmdroid.views.g.n;

import android.graphics.Canvas;

import k.b.e.v;

/**
 * 自定义渲染对象，用于统一管理图层和图层渲染器
 */
public class c_2 implements v {
    // 图层
    private b a;
    // 图层渲染器
    private a b;

    public c_2(b layer, a renderer) {
        this.a = layer;
        this.b = renderer;
    }

    @Override
    public void a() {
        a.a();
    }

    @Override
    public void b(long offsetX, long offsetY) {
        a.b(offsetX, offsetY);
    }

    @Override
    public void c() {
        a.c();
    }

    /**
     * The renderer's b(canvas) runs before the items and c(canvas) after them, even when the list
     * is empty.
     */
    public void d(Canvas canvas) {
        b.b(canvas);
        for (d_2 item : a.d()) {
            b.a(canvas, item);
        }
        b.c(canvas);
    }

    public void e(double[] points) {
        a.e(points);
    }
}
