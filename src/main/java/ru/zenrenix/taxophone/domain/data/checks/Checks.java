package ru.zenrenix.taxophone.domain.data.checks;

import java.util.Collection;

/**
 * Checks on loaded data.
 */
public class Checks {

    /** True for a list that holds at least one item; false for null */
    public static boolean isNotEmpty(Collection<?> items) {
        return items != null && !items.isEmpty();
    }
}
