package ru.zenrenix.taxophone.domain.items;

import java.util.List;

import io.reactivex.Observable;
import io.reactivex.subjects.BehaviorSubject;

/**
 * The items the main menu's pages show, as they are loaded.
 */
public class ItemsManager {

    private static ItemsManager instance;

    private final BehaviorSubject<List<?>> itemsSubject = BehaviorSubject.create();

    public static synchronized ItemsManager getInstance() {
        if (instance == null) {
            instance = new ItemsManager();
        }
        return instance;
    }

    /** The items last loaded, and every list loaded later */
    public Observable<List<?>> observeItems() {
        return itemsSubject;
    }
}
