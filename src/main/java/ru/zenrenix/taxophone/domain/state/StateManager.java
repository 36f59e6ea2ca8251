package ru.zenrenix.taxophone.domain.state;

import io.reactivex.Observable;
import io.reactivex.subjects.BehaviorSubject;
import io.reactivex.subjects.PublishSubject;

/**
 * The state of the data the main menu is built from: whether it has loaded, and each time it is
 * updated afterwards.
 */
public class StateManager {

    private static StateManager instance;

    private final BehaviorSubject<Boolean> loadedSubject = BehaviorSubject.createDefault(false);
    private final PublishSubject<Boolean> updatedSubject = PublishSubject.create();

    public static synchronized StateManager getInstance() {
        if (instance == null) {
            instance = new StateManager();
        }
        return instance;
    }

    /** Whether the data has loaded, now and at each change */
    public Observable<Boolean> observeLoaded() {
        return loadedSubject;
    }

    /** True at each update of the data */
    public Observable<Boolean> observeUpdated() {
        return updatedSubject;
    }
}
