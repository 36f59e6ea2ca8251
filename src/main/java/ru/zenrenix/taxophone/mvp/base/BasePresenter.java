package ru.zenrenix.taxophone.mvp.base;

/**
 * Base of the MVP presenter interfaces. The activity attaches its view in onCreate, calls start
 * and stop with its own start and stop, and detaches the view when it is destroyed. The lifecycle
 * steps a presenter does not need may be left out.
 */
public interface BasePresenter<V> {
    void attachView(V view);

    default void detachView() {
    }

    default void start() {
    }

    default void stop() {
    }
}
