package ru.zenrenix.taxophone.domain.common.validation;

/**
 * Checks on the values the screens are built from.
 */
public class ValidationUtils {

    /** True when the value has been given (is not null) */
    public static boolean isPresent(Object value) {
        return value != null;
    }
}
