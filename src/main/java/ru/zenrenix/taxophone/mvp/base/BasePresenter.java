package ru.zenrenix.taxophone.mvp.base;

/**
 * Base of the MVP presenter interfaces. The activity gives the presenter its view in onCreate
 * (attachView or setView: an implementation overrides one of the two, and each calls the other by
 * default), follows its own lifecycle with start/stop, resume/pause or onStart/onStop, and
 * releases the presenter when it is destroyed. The lifecycle steps a presenter does not need may
 * be left out.
 */
public interface BasePresenter<V> {
    default void attachView(V view) {
        setView(view);
    }

    default void setView(V view) {
        attachView(view);
    }

    default void detachView() {
    }

    default void init() {
    }

    default void start() {
    }

    default void stop() {
    }

    /**
     * Called from the activity's onResume; starts the presenter unless it overrides this.
     */
    default void resume() {
        start();
    }

    /**
     * Called from the activity's onPause; stops the presenter unless it overrides this.
     */
    default void pause() {
        stop();
    }

    default void onStart() {
    }

    default void onStop() {
    }

    default void destroy() {
        dispose();
    }

    default void dispose() {
    }
}
