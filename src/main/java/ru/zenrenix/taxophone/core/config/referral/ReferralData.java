package ru.zenrenix.taxophone.core.config.referral;

import ru.zenrenix.taxophone.address.AddressBeforeCreating;

/**
 * What a referral link brings: a destination and a stop to put into the order once the main
 * screen is open, and the crew type the link recommends. The link itself waits here until the
 * server has taken it.
 */
public class ReferralData {

    private String link;

    private AddressBeforeCreating pendingDestination;
    private AddressBeforeCreating pendingStop;
    private Integer referralCrewId;

    public AddressBeforeCreating getPendingDestination() {
        return pendingDestination;
    }

    public void setPendingDestination(AddressBeforeCreating pendingDestination) {
        this.pendingDestination = pendingDestination;
    }

    public AddressBeforeCreating getPendingStop() {
        return pendingStop;
    }

    public void setPendingStop(AddressBeforeCreating pendingStop) {
        this.pendingStop = pendingStop;
    }

    public Integer getReferralCrewId() {
        return referralCrewId;
    }

    public void setReferralCrewId(Integer referralCrewId) {
        this.referralCrewId = referralCrewId;
    }

    /** The link the app was opened with, until the server has taken it; else null. */
    public String getLink() {
        return link;
    }

    public void setLink(String link) {
        this.link = link;
    }
}
