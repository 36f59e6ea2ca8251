/*
 * Deferred job that runs CrewsApi.loadDriverPhoto for one crew with a single size value and yields
 * that crew; wrapped in Single.fromCallable, it runs only when subscribed.
 */
package ru.zenrenix.taxophone.crews.cache;

import java.util.concurrent.Callable;

import ru.zenrenix.taxophone.domain.crews.data.CrewsApi;
import ru.zenrenix.taxophone.provider.crews_provider.models.Crew;

public final class CrewRefreshTask implements Callable {
    public final Crew crew;
    public final int size;

    public CrewRefreshTask(Crew crew, int size) {
        this.crew = crew;
        this.size = size;
    }

    @Override
    public final Object call() throws Exception {
        Crew crew = this.crew;
        CrewsApi.loadDriverPhoto(crew, this.size);
        return crew;
    }
}
