/*
 * Deferred job that runs CrewsApi.loadPhoto for one crew at a fixed width and height and yields
 * that crew; wrapped in Single.fromCallable, it runs only when subscribed.
 */
package ru.zenrenix.taxophone.crews.cache;

import java.util.concurrent.Callable;

import ru.zenrenix.taxophone.domain.crews.data.CrewsApi;
import ru.zenrenix.taxophone.provider.crews_provider.models.Crew;

public final class CrewImageCropTask implements Callable {
    public final Crew crew;
    public final int width;
    public final int height;

    public CrewImageCropTask(Crew crew, int width, int height) {
        this.crew = crew;
        this.width = width;
        this.height = height;
    }

    @Override
    public final Object call() throws Exception {
        Crew crew = this.crew;
        CrewsApi.loadPhoto(crew, this.width, this.height);
        return crew;
    }
}
