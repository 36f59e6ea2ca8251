package ru.zenrenix.taxophone.utils;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.ColorUtils;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.core.widget.ImageViewCompat;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.TaxophoneApplication;

/**
 * Drawable, bitmap and colour helpers. Drawables are loaded through the application context, so
 * the application must exist before the first call. Tinted drawables are mutated copies, so a
 * tint never reaches other users of the same resource. Arguments named ...Res are resource ids;
 * the other colour arguments are colour ints.
 */
public class BitmapUtils {

    public enum IconPosition {
        END
    }

    private static Context getContext() {
        return TaxophoneApplication.instance();
    }

    private static int getColor(int colorRes) {
        return ContextCompat.getColor(getContext(), colorRes);
    }

    //region Plain drawables

    /**
     * Null when the resource cannot be loaded.
     */
    public static Drawable getDrawable(int drawableRes) {
        return ContextCompat.getDrawable(getContext(), drawableRes);
    }

    public static Drawable loadDrawable(int drawableRes) {
        return getDrawable(drawableRes);
    }

    //endregion

    //region Drawables tinted with one colour

    /**
     * Null when the resource cannot be loaded.
     */
    public static Drawable getTintedDrawable(int drawableRes, int colorRes) {
        Drawable drawable = getDrawable(drawableRes);
        if (drawable == null) {
            return null;
        }
        Drawable tinted = DrawableCompat.wrap(drawable.mutate());
        DrawableCompat.setTint(tinted, getColor(colorRes));
        return tinted;
    }

    public static Drawable loadTintedDrawable(int drawableRes, int colorRes) {
        return getTintedDrawable(drawableRes, colorRes);
    }

    public static Drawable loadDisabledDrawable(int drawableRes, int colorRes) {
        return getTintedDrawable(drawableRes, colorRes);
    }

    public static Drawable getTintedIcon(int drawableRes, int colorRes) {
        return getTintedDrawable(drawableRes, colorRes);
    }

    public static Drawable getTintedIconDrawable(int drawableRes, int colorRes) {
        return getTintedDrawable(drawableRes, colorRes);
    }

    public static Drawable getTintedCheckIcon(int drawableRes, int colorRes) {
        return getTintedDrawable(drawableRes, colorRes);
    }

    public static Drawable getTintedPaymentIcon(int drawableRes, int colorRes) {
        return getTintedDrawable(drawableRes, colorRes);
    }

    public static Drawable createTintedDrawable(int drawableRes, int colorRes) {
        return getTintedDrawable(drawableRes, colorRes);
    }

    public static Drawable getColoredDrawable(int drawableRes, int colorRes) {
        return getTintedDrawable(drawableRes, colorRes);
    }

    public static Drawable tintDrawable(int drawableRes, int colorRes) {
        return getTintedDrawable(drawableRes, colorRes);
    }

    //endregion

    //region Drawables tinted with the accent colour (selected and active icons)

    public static Drawable getAccentTintedDrawable(int drawableRes) {
        return getTintedDrawable(drawableRes, R.color.accent);
    }

    public static Drawable getTintedDrawable(int drawableRes) {
        return getAccentTintedDrawable(drawableRes);
    }

    public static Drawable getAccentDrawable(int drawableRes) {
        return getAccentTintedDrawable(drawableRes);
    }

    public static Drawable getPrimaryTintedDrawable(int drawableRes) {
        return getAccentTintedDrawable(drawableRes);
    }

    public static Drawable getIcon(int drawableRes) {
        return getAccentTintedDrawable(drawableRes);
    }

    public static Drawable getPaymentIcon(int drawableRes) {
        return getAccentTintedDrawable(drawableRes);
    }

    public static Drawable getCheckIcon(int drawableRes) {
        return getAccentTintedDrawable(drawableRes);
    }

    public static Drawable loadSelectedDrawable(int drawableRes) {
        return getAccentTintedDrawable(drawableRes);
    }

    //endregion

    //region Tinted drawables on a plain background

    /**
     * The tinted icon drawn over a rectangle of backgroundColor (a colour int), for artwork such
     * as the Google Pay mark that needs a white plate.
     */
    public static Drawable getTintedDrawableOnBackground(int drawableRes, int colorRes, int backgroundColor) {
        GradientDrawable background = new GradientDrawable();
        background.setColor(backgroundColor);
        return new LayerDrawable(new Drawable[]{background, getTintedDrawable(drawableRes, colorRes)});
    }

    public static Drawable getTintedDrawableWithBackground(int drawableRes, int colorRes, int backgroundColor) {
        return getTintedDrawableOnBackground(drawableRes, colorRes, backgroundColor);
    }

    public static Drawable getTintedIconWithBackground(int drawableRes, int colorRes, int backgroundColor) {
        return getTintedDrawableOnBackground(drawableRes, colorRes, backgroundColor);
    }

    public static Drawable getTintedPaymentIconOnBackground(int drawableRes, int colorRes, int backgroundColor) {
        return getTintedDrawableOnBackground(drawableRes, colorRes, backgroundColor);
    }

    public static Drawable loadTintedDrawableWithColor(int drawableRes, int colorRes, int backgroundColor) {
        return getTintedDrawableOnBackground(drawableRes, colorRes, backgroundColor);
    }

    //endregion

    //region Drawables that change colour while pressed

    /**
     * Tinted with colorRes, and with pressedColorRes while the view showing it is pressed. Null when
     * the resource cannot be loaded.
     */
    public static Drawable getStateTintedDrawable(int drawableRes, int colorRes, int pressedColorRes) {
        Drawable drawable = getDrawable(drawableRes);
        if (drawable == null) {
            return null;
        }
        ColorStateList colors = new ColorStateList(
                new int[][]{new int[]{android.R.attr.state_pressed}, new int[]{}},
                new int[]{getColor(pressedColorRes), getColor(colorRes)});
        Drawable tinted = DrawableCompat.wrap(drawable.mutate());
        DrawableCompat.setTintList(tinted, colors);
        return tinted;
    }

    public static Drawable getDrawableWithTint(int drawableRes, int colorRes, int pressedColorRes) {
        return getStateTintedDrawable(drawableRes, colorRes, pressedColorRes);
    }

    public static Drawable getColoredDrawable(int drawableRes, int colorRes, int pressedColorRes) {
        return getStateTintedDrawable(drawableRes, colorRes, pressedColorRes);
    }

    /**
     * For a view background; the view's pressed state switches the colour.
     */
    public static Drawable createButtonBackground(int drawableRes, int colorRes, int pressedColorRes) {
        return getStateTintedDrawable(drawableRes, colorRes, pressedColorRes);
    }

    //endregion

    //region Views

    /**
     * A plain background of colorRes at the given opacity, 0..1.
     */
    public static Drawable createBackground(int colorRes, float alpha) {
        return new ColorDrawable(ColorUtils.setAlphaComponent(getColor(colorRes), Math.round(alpha * 255)));
    }

    /**
     * Tints whatever image the view shows; color is a colour int.
     */
    public static void setTint(ImageView imageView, int color) {
        ImageViewCompat.setImageTintList(imageView, ColorStateList.valueOf(color));
    }

    /**
     * Gives the button the background backgroundRes and shows iconRes next to its text.
     */
    public static void setButtonIcon(TextView button, int iconRes, int backgroundRes, IconPosition position) {
        button.setBackgroundResource(backgroundRes);
        switch (position) {
            case END:
                button.setCompoundDrawablesRelativeWithIntrinsicBounds(null, null, getDrawable(iconRes), null);
                break;
        }
    }

    //endregion

    //region Bitmaps

    /**
     * Measures the view at its wanted size, lays it out and draws it, so it works for views that
     * were never attached, such as map marker views.
     */
    public static Bitmap fromView(View view) {
        int unspecified = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        view.measure(unspecified, unspecified);
        int width = Math.max(view.getMeasuredWidth(), 1);
        int height = Math.max(view.getMeasuredHeight(), 1);
        view.layout(0, 0, width, height);

        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    public static Bitmap createBitmapFromView(View view) {
        return fromView(view);
    }

    /**
     * Draws the drawable, tint included, at its intrinsic size (1 px for a side it does not have).
     */
    public static Bitmap toBitmap(Drawable drawable) {
        int width = Math.max(drawable.getIntrinsicWidth(), 1);
        int height = Math.max(drawable.getIntrinsicHeight(), 1);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, width, height);
        drawable.draw(canvas);
        return bitmap;
    }

    /**
     * A copy turned clockwise by the given degrees; the copy grows to hold the turned corners.
     */
    public static Bitmap rotate(Bitmap bitmap, float degrees) {
        Matrix matrix = new Matrix();
        matrix.postRotate(degrees);
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

    /**
     * Rotation of a crew marker that is not moving.
     */
    public static float getDefaultRotation() {
        return 0f;
    }

    /**
     * A new bitmap as large as the larger of the two, with base drawn first and top over it, both
     * centred.
     */
    public static Bitmap overlay(Bitmap base, Bitmap top) {
        int width = Math.max(base.getWidth(), top.getWidth());
        int height = Math.max(base.getHeight(), top.getHeight());
        Bitmap result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(result);
        canvas.drawBitmap(base, (width - base.getWidth()) / 2f, (height - base.getHeight()) / 2f, null);
        canvas.drawBitmap(top, (width - top.getWidth()) / 2f, (height - top.getHeight()) / 2f, null);
        return result;
    }

    //endregion

    //region Colours

    /**
     * Perceived brightness 0..255 of a colour int (Rec. 601 weights): white gives 255, the pure
     * red 0xFFFF0000 gives 76.
     */
    public static int getBrightness(int color) {
        return (Color.red(color) * 299 + Color.green(color) * 587 + Color.blue(color) * 114) / 1000;
    }

    /**
     * Moves the colour towards white by the fraction 0..1.
     */
    public static int lightenColor(int color, float fraction) {
        return ColorUtils.blendARGB(color, Color.WHITE, fraction);
    }

    /**
     * Moves the colour towards black by the fraction 0..1.
     */
    public static int darkenColor(int color, float fraction) {
        return ColorUtils.blendARGB(color, Color.BLACK, fraction);
    }

    /**
     * Mean colour of all pixels of the drawable (XML drawables are drawn first).
     */
    public static int getAverageColor(int drawableRes) {
        Bitmap bitmap = toBitmap(getDrawable(drawableRes));
        return getAverageColor(bitmap, 0, bitmap.getHeight());
    }

    /**
     * Mean colour of the drawable's bottom pixel row, which meets the navigation bar.
     */
    public static int getBottomColor(int drawableRes) {
        Bitmap bitmap = toBitmap(getDrawable(drawableRes));
        return getAverageColor(bitmap, bitmap.getHeight() - 1, 1);
    }

    private static int getAverageColor(Bitmap bitmap, int firstRow, int rowCount) {
        int width = bitmap.getWidth();
        int[] row = new int[width];
        long alpha = 0, red = 0, green = 0, blue = 0;

        for (int y = firstRow; y < firstRow + rowCount; y++) {
            bitmap.getPixels(row, 0, width, 0, y, width, 1);
            for (int pixel : row) {
                alpha += Color.alpha(pixel);
                red += Color.red(pixel);
                green += Color.green(pixel);
                blue += Color.blue(pixel);
            }
        }

        long count = (long) width * rowCount;
        return Color.argb((int) (alpha / count), (int) (red / count), (int) (green / count), (int) (blue / count));
    }

    //endregion
}
