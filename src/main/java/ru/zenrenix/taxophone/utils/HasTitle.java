package ru.zenrenix.taxophone.utils;

/**
 * Something that can be shown in a list under a one-line title.
 */
public interface HasTitle {
    String getTitle();
}
