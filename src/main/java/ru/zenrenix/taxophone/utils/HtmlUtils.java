package ru.zenrenix.taxophone.utils;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;

import androidx.core.text.HtmlCompat;

import java.util.regex.Pattern;

/**
 * Text helpers: HTML detection and parsing, coloured spans, links and copying.
 */
public class HtmlUtils {

    /**
     * "<", one or more non-">" characters, then ">", as in NewsAdapter: "<b>" matches, "<>" does
     * not.
     */
    private static final Pattern HTML_TAG = Pattern.compile("<[^>]+>");

    public static boolean isHtml(String text) {
        return text != null && HTML_TAG.matcher(text).find();
    }

    public static Spanned fromHtml(String html) {
        return HtmlCompat.fromHtml(html, HtmlCompat.FROM_HTML_MODE_LEGACY);
    }

    /**
     * Colours text[start, end) with the given colour int; start and end must lie inside the text.
     */
    public static Spannable getColoredText(String text, int start, int end, int color) {
        SpannableString spannable = new SpannableString(text);
        spannable.setSpan(new ForegroundColorSpan(color), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return spannable;
    }

    /**
     * count copies of text; a count of 0 or less gives "".
     */
    public static String repeat(String text, int count) {
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < count; i++) {
            builder.append(text);
        }
        return builder.toString();
    }

    /**
     * Format for String.format with the rating as its argument. Up to two fraction digits are kept,
     * and none are printed for a whole rating: 5.0 gives "%.0f", 4.5 gives "%.1f" and 4.876 gives
     * "%.2f".
     */
    public static String getRatingFormat(double rating) {
        int fractionDigits = Math.min(NumberUtils.getFractionDigitsCount((float) NumberUtils.round(rating, 2)), 2);
        return "%." + fractionDigits + "f";
    }

    /**
     * Opens the link in a browser. The context may be the application context, so the activity
     * starts in a new task.
     */
    public static void openLink(Context context, String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // No installed app opens the link; nothing happens.
        }
    }

    public static void copyToClipboard(Context context, String text) {
        ClipboardHelper.copy(context, text);
    }
}
