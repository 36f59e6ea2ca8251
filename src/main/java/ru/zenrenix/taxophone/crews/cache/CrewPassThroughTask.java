/*
 * Callable that yields the stored crew; it lets a photo download Completable become a Single that
 * emits the crew once the download finishes.
 */
package ru.zenrenix.taxophone.crews.cache;

import java.util.concurrent.Callable;

import ru.zenrenix.taxophone.provider.crews_provider.models.Crew;

public final class CrewPassThroughTask implements Callable {
    public final Crew crew;

    public CrewPassThroughTask(Crew crew) {
        this.crew = crew;
    }

    @Override
    public final Object call() throws Exception {
        Crew crew = this.crew;
        return crew;
    }
}
