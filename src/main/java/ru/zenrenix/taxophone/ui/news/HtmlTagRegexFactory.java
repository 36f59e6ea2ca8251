/*
 * Supplies, as a no-argument Kotlin function, a new regex matching any angle-bracketed tag such as
 * "<b>"; its shared instance feeds NewsAdapter's lazy tag detector.
 */
package ru.zenrenix.taxophone.ui.news;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;
import kotlin.text.Regex;

final class HtmlTagRegexFactory extends Lambda<Regex> implements Function0<Regex> {
    public static final HtmlTagRegexFactory INSTANCE = new HtmlTagRegexFactory();

    HtmlTagRegexFactory() {
        super(0);
    }

    @Override
    public final Regex invoke() {
        return new Regex("<[^>]+>");
    }
}
