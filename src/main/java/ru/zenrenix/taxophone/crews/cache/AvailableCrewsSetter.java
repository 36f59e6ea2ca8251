/*
 * RxJava map step that hands each emitted list to CrewRepository.replaceAvailableCrews, so the
 * repository then holds that very list object as its available crews, and emits it unchanged.
 */
package ru.zenrenix.taxophone.crews.cache;

import java.util.List;

public final class AvailableCrewsSetter implements io.reactivex.functions.Function {
    public final CrewRepository repository;

    public AvailableCrewsSetter(CrewRepository crewRepository) {
        this.repository = crewRepository;
    }

    @Override
    public final Object apply(Object obj) {
        CrewRepository crewRepository = this.repository;
        List crewList = (List) obj;
        crewRepository.replaceAvailableCrews(crewList);
        return crewList;
    }
}
