/*
 * RxJava map step that passes each emitted crew list to CrewRepository.refreshAvailableCrews,
 * which merges it into the available crews, then emits that same list unchanged.
 */
package ru.zenrenix.taxophone.crews.cache;

import java.util.List;

public final class AvailableCrewsRefresher implements io.reactivex.functions.Function {
    public final CrewRepository repository;

    public AvailableCrewsRefresher(CrewRepository crewRepository) {
        this.repository = crewRepository;
    }

    @Override
    public final Object apply(Object obj) {
        CrewRepository crewRepository = this.repository;
        List crewList = (List) obj;
        crewRepository.refreshAvailableCrews(crewList);
        return crewList;
    }
}
