/*
 * RxJava map step that passes each emitted crew list to CrewRepository.updateAvailableCrews, which
 * merges it into the available crews, then emits that same list unchanged.
 */
package ru.zenrenix.taxophone.crews.cache;

import java.util.List;

public final class AvailableCrewsUpdater implements io.reactivex.functions.Function {
    public final CrewRepository repository;

    public AvailableCrewsUpdater(CrewRepository crewRepository) {
        this.repository = crewRepository;
    }

    @Override
    public final Object apply(Object obj) {
        CrewRepository crewRepository = this.repository;
        List crewList = (List) obj;
        crewRepository.updateAvailableCrews(crewList);
        return crewList;
    }
}
