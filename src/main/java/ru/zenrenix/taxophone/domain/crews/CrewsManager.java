package ru.zenrenix.taxophone.domain.crews;

import ru.zenrenix.taxophone.crews.cache.CrewRepository;
import ru.zenrenix.taxophone.domain.crews.data.CrewListUtils;
import ru.zenrenix.taxophone.domain.crews.data.prefs.CrewPrefs;
import ru.zenrenix.taxophone.provider.crews_provider.models.Crew;

/**
 * The crews around the departure as the pin over the map needs them: whether crews are shown at
 * all and the crew that arrives first.
 */
public class CrewsManager {
    private static CrewsManager instance;

    private CrewsManager() {
    }

    public static synchronized CrewsManager getInstance() {
        if (instance == null) {
            instance = new CrewsManager();
        }
        return instance;
    }

    public boolean isCrewsEnabled() {
        return CrewPrefs.isSyncEnabled();
    }

    /** The available crew with a location and the shortest arrival time; null when there is none */
    public Crew getNearestCrew() {
        return CrewListUtils.first(CrewListUtils.filter(CrewRepository.getInstance().getAvailableCrewsSorted()));
    }
}
