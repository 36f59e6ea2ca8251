package ru.zenrenix.taxophone.view.view.mapmodel;

/**
 * Whether the first setup of the map elements has been done.
 */
public enum InitiationStage {
    FIRST_INITIATING,               // первая инициализация элементов карты
    AFTER_FIRST_INITIATING          // первая инициализация произошла
}
