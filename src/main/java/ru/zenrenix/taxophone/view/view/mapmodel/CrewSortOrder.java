package ru.zenrenix.taxophone.view.view.mapmodel;

/**
 * Sort modes for the crew list.
 */
public enum CrewSortOrder {
    NEAREST,                    // Ближайшие
    MOST_RATED,                 // Больший рейтинг
    FAVOURITE                   // Любимые
}
