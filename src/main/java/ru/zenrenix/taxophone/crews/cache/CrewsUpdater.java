package ru.zenrenix.taxophone.crews.cache;

import java.util.List;

/**
 * Merges each emitted list into the repository's main crews via updateCrews and returns the list
 * unchanged.
 */
public final class CrewsUpdater implements io.reactivex.functions.Function {
    public final CrewRepository repository;

    public CrewsUpdater(CrewRepository crewRepository) {
        this.repository = crewRepository;
    }

    @Override
    public final Object apply(Object obj) {
        CrewRepository crewRepository = this.repository;
        List crewList = (List) obj;
        crewRepository.updateCrews(crewList);
        return crewList;
    }
}
