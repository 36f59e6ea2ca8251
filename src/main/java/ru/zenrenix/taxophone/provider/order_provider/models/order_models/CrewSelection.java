package ru.zenrenix.taxophone.provider.order_provider.models.order_models;

import ru.zenrenix.taxophone.provider.crews_provider.models.Crew;

/**
 * The crew the client chose among the offered ones, and whether the client confirmed the choice.
 */
public class CrewSelection {

    private Crew selectedCrew;
    private boolean confirmed;

    public Crew getSelectedCrew() {
        return selectedCrew;
    }

    public void setSelectedCrew(Crew selectedCrew) {
        this.selectedCrew = selectedCrew;
    }

    public void setConfirmed(boolean confirmed) {
        this.confirmed = confirmed;
    }
}
