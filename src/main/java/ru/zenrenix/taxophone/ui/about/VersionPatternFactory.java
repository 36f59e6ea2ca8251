package ru.zenrenix.taxophone.ui.about;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;
import kotlin.text.Regex;

// Matches the leading digits and dots of the version name.
final class VersionPatternFactory extends Lambda<Regex> implements Function0<Regex> {

    /**
     * Shared instance. Each invoke builds a new Regex, which is why AboutPresenter wraps it in a
     * Lazy.
     */
    public static final VersionPatternFactory INSTANCE = new VersionPatternFactory();

    VersionPatternFactory() {
        super(0);
    }

    @Override
    public final Regex invoke() {
        return new Regex("^[\\d.]+");
    }
}
