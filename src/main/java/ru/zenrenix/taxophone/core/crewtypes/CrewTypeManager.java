package ru.zenrenix.taxophone.core.crewtypes;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import io.reactivex.Observable;
import io.reactivex.Single;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.subjects.BehaviorSubject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import ru.zenrenix.taxophone.api.zenrenix.ZenreNixApi;
import ru.zenrenix.taxophone.auth.AuthManager;
import ru.zenrenix.taxophone.core.account.AccountHolder;
import ru.zenrenix.taxophone.core.account.client.BonusInfo;
import ru.zenrenix.taxophone.core.vtmgroup.VtmGroupProvider;
import ru.zenrenix.taxophone.logging.AppLogger;
import ru.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import ru.zenrenix.taxophone.provider.crew_types_provider.models.CrewTypeGroup;

/**
 * The crew types (tariffs) of the selected group for the selected client, as the service's API
 * gives them (get_crew_types: {"timestamp": ..., "data": {"crew_groups": [...]}}), and the crew
 * type the client chose. The list is flat: a sub type names its group in parentName.
 * <p>
 * The crew types are loaded when someone observes them or calls update/refresh and they are
 * missing, belong to another group, or a reload was asked for. With no choice made, the selected
 * crew type is the default one.
 */
public class CrewTypeManager {
    private static CrewTypeManager instance;

    private final BehaviorSubject<CrewTypeGroup> groupSubject = BehaviorSubject.create();
    private volatile CrewTypeGroup crewTypeGroup;
    private String loadedGroupId;
    private boolean loading;
    private boolean needsReload;
    private boolean resetRequired;
    private boolean focusNeeded = true;
    private boolean specialTransportSelected;
    private volatile CrewType selectedCrewType;
    private Integer referralCrewTypeId;

    private CrewTypeManager() {
    }

    public static synchronized CrewTypeManager getInstance() {
        if (instance == null) {
            instance = new CrewTypeManager();
        }
        return instance;
    }

    // region Loading

    private static String getSelectedGroupId() {
        return VtmGroupProvider.getInstance().getCurrentGroupId();
    }

    private CrewTypeGroup requestCrewTypes(String groupId) throws IOException {
        BonusInfo client = AccountHolder.getInstance().getSelectedClient();
        JsonObject data = ZenreNixApi.getInstance().requestData("get_crew_types",
                "auth_token", AuthManager.getInstance().getSavedUserId(),
                "group_id", groupId,
                "client_id", client != null ? client.getId() : null);
        CrewTypeGroup group = new Gson().fromJson(data, CrewTypeGroup.class);
        if (group == null) {
            throw new IOException("get_crew_types: no data");
        }
        return group;
    }

    private synchronized boolean isUpdateNeeded(String groupId) {
        return !loading && groupId != null
                && (needsReload || crewTypeGroup == null || !groupId.equals(loadedGroupId));
    }

    private synchronized void onCrewTypesLoaded(String groupId, CrewTypeGroup group) {
        loading = false;
        needsReload = false;
        crewTypeGroup = group;
        loadedGroupId = groupId;
        // A choice the new list no longer holds is dropped, and so is any choice after a reset
        // was asked for.
        if (resetRequired || (selectedCrewType != null && !getAllCrewTypes().contains(selectedCrewType))) {
            selectedCrewType = null;
            resetRequired = false;
        } else if (selectedCrewType != null) {
            // The choice is kept as the new list describes it.
            List<CrewType> crewTypes = getAllCrewTypes();
            selectedCrewType = crewTypes.get(crewTypes.indexOf(selectedCrewType));
        }
        applyReferralCrewType();
        groupSubject.onNext(group);
    }

    private synchronized void onCrewTypesError(Throwable error) {
        loading = false;
        AppLogger.getInstance().logCaughtError(error);
    }

    /** Loads the crew types when they are missing, belong to another group or a reload is due */
    public void update() {
        String groupId = getSelectedGroupId();
        synchronized (this) {
            if (!isUpdateNeeded(groupId)) {
                return;
            }
            loading = true;
        }
        Single.fromCallable(() -> requestCrewTypes(groupId))
                .subscribeOn(Schedulers.io())
                .subscribe(group -> onCrewTypesLoaded(groupId, group), this::onCrewTypesError);
    }

    public void refresh() {
        update();
    }

    /** Each loaded list of crew types; subscribing loads them when update would */
    public Observable<CrewTypeGroup> observeCrewTypeGroup() {
        return groupSubject.doOnSubscribe(disposable -> update());
    }

    public synchronized void setNeedsReload(boolean needsReload) {
        this.needsReload = needsReload;
    }

    public void setReloadRequired(boolean reloadRequired) {
        setNeedsReload(reloadRequired);
    }

    public void setNeedsUpdate(boolean needsUpdate) {
        setNeedsReload(needsUpdate);
    }

    /** The next load drops the choice as well */
    public synchronized void setResetRequired(boolean resetRequired) {
        this.resetRequired = resetRequired;
        this.needsReload = this.needsReload || resetRequired;
    }

    // endregion

    // region Lists

    public CrewTypeGroup getCrewTypeGroup() {
        return crewTypeGroup;
    }

    public CrewTypeGroup getLoadedCrewTypeGroup() {
        return crewTypeGroup;
    }

    private List<CrewType> getAllCrewTypes() {
        CrewTypeGroup group = crewTypeGroup;
        List<CrewType> crewTypes = group != null ? group.getCrewTypes() : null;
        return crewTypes != null ? crewTypes : Collections.<CrewType>emptyList();
    }

    public boolean hasCrewTypes() {
        return !getAllCrewTypes().isEmpty();
    }

    public boolean hasCrewTypesToShow() {
        return hasCrewTypes();
    }

    /** The crew types, only the enabled ones when enabledOnly */
    public List<CrewType> getCrewTypes(boolean enabledOnly) {
        return getCrewTypes(enabledOnly, false);
    }

    /** The crew types, only the enabled ones when enabledOnly and only the allowed ones when allowedOnly */
    public List<CrewType> getCrewTypes(boolean enabledOnly, boolean allowedOnly) {
        List<CrewType> result = new ArrayList<>();
        for (CrewType crewType : getAllCrewTypes()) {
            if ((!enabledOnly || crewType.isEnabled()) && (!allowedOnly || crewType.isAllowed())) {
                result.add(crewType);
            }
        }
        return result;
    }

    /** The crew types of ordinary orders: all but those for bundles */
    public List<CrewType> getOrderCrewTypes() {
        List<CrewType> result = new ArrayList<>();
        for (CrewType crewType : getAllCrewTypes()) {
            if (!crewType.isForBundles()) {
                result.add(crewType);
            }
        }
        return result;
    }

    public List<CrewType> getSpecialTransportCrewTypes(boolean enabledOnly) {
        List<CrewType> result = new ArrayList<>();
        for (CrewType crewType : getAllCrewTypes()) {
            if (crewType.isSpecialTransport() && (!enabledOnly || crewType.isEnabled())) {
                result.add(crewType);
            }
        }
        return result;
    }

    /** The top level of the list: groups and the crew types that belong to no group */
    public List<CrewType> getGroups() {
        List<CrewType> result = new ArrayList<>();
        for (CrewType crewType : getAllCrewTypes()) {
            if (TextUtils.isEmpty(crewType.getParentName())) {
                result.add(crewType);
            }
        }
        return result;
    }

    /** The crew types of the group; empty for a crew type that is no group */
    public List<CrewType> getSubTypes(CrewType group) {
        List<CrewType> result = new ArrayList<>();
        if (group == null || TextUtils.isEmpty(group.getName())) {
            return result;
        }
        for (CrewType crewType : getAllCrewTypes()) {
            if (group.getName().equals(crewType.getParentName())) {
                result.add(crewType);
            }
        }
        return result;
    }

    public List<CrewType> getSiblingTypes(CrewType group) {
        return getSubTypes(group);
    }

    public List<CrewType> getGroupCrewTypes(CrewType group) {
        return getSubTypes(group);
    }

    /** The group the crew type belongs to; a group stands for itself; null for a lone crew type */
    public CrewType getGroupFor(CrewType crewType) {
        if (crewType == null) {
            return null;
        }
        if (!TextUtils.isEmpty(crewType.getParentName())) {
            for (CrewType candidate : getAllCrewTypes()) {
                if (crewType.getParentName().equals(candidate.getName())) {
                    return candidate;
                }
            }
            return null;
        }
        return crewType.isGroup() || crewType.isSuperType() ? crewType : null;
    }

    public CrewType getParentType(CrewType crewType) {
        return getGroupFor(crewType);
    }

    public CrewType getSuperGroup(CrewType crewType) {
        return getGroupFor(crewType);
    }

    public boolean hasGroups() {
        for (CrewType crewType : getAllCrewTypes()) {
            if (crewType.isGroup()) {
                return true;
            }
        }
        return false;
    }

    private boolean hasGroupProperties(CrewType.CrewGroupProperties properties) {
        for (CrewType crewType : getAllCrewTypes()) {
            if (crewType.getGroupProperties() == properties) {
                return true;
            }
        }
        return false;
    }

    public boolean hasPartners() {
        return hasGroupProperties(CrewType.CrewGroupProperties.PARTNER);
    }

    public boolean hasFramePartners() {
        return hasGroupProperties(CrewType.CrewGroupProperties.FRAME_PARTNER);
    }

    /** Whether some group has a text of details to show */
    public boolean hasGroupDetails() {
        for (CrewType crewType : getAllCrewTypes()) {
            if ((crewType.isGroup() || crewType.isSuperType()) && !TextUtils.isEmpty(crewType.getDetailsText())) {
                return true;
            }
        }
        return false;
    }

    // endregion

    // region Lookup and selection

    /** The crew type with this id; null when the list has none */
    public CrewType getCrewType(int id) {
        for (CrewType crewType : getAllCrewTypes()) {
            if (crewType.getId() != null && crewType.getId() == id) {
                return crewType;
            }
        }
        return null;
    }

    public CrewType getCrewTypeById(int id) {
        return getCrewType(id);
    }

    /**
     * The crew type of a new order: the first special transport type while special transport is
     * chosen, otherwise the first enabled crew type that is no group, otherwise the first one.
     */
    public CrewType getDefault() {
        List<CrewType> crewTypes = getAllCrewTypes();
        if (specialTransportSelected) {
            for (CrewType crewType : crewTypes) {
                if (crewType.isSpecialTransport()) {
                    return crewType;
                }
            }
        }
        for (CrewType crewType : crewTypes) {
            if (crewType.isEnabled() && !crewType.isGroup()) {
                return crewType;
            }
        }
        return crewTypes.isEmpty() ? null : crewTypes.get(0);
    }

    public CrewType getMainCrewType() {
        return getDefault();
    }

    public CrewType getDefaultCrewType() {
        return getDefault();
    }

    /** The chosen crew type, or the default one while none is chosen */
    public CrewType getSelectedCrewType() {
        CrewType crewType = selectedCrewType;
        return crewType != null ? crewType : getDefault();
    }

    public CrewType getSelectedType() {
        return getSelectedCrewType();
    }

    public CrewType getCurrentCrewType() {
        return getSelectedCrewType();
    }

    /** The map focuses on the crews again after a new choice */
    public synchronized void setSelectedCrewType(CrewType crewType) {
        this.selectedCrewType = crewType;
        this.focusNeeded = true;
    }

    /** Whether the client chose a crew type rather than keeping the default one */
    public boolean isGroupChosen() {
        return selectedCrewType != null;
    }

    public void resetSelection() {
        selectedCrewType = null;
    }

    /** Back to the default crew type, with no special transport or referral choice left */
    public void reset() {
        selectedCrewType = null;
        specialTransportSelected = false;
        referralCrewTypeId = null;
    }

    /** Chooses the first crew type for bundles */
    public void selectBundleCrewTypes() {
        for (CrewType crewType : getAllCrewTypes()) {
            if (crewType.isForBundles()) {
                setSelectedCrewType(crewType);
                return;
            }
        }
    }

    public void setSpecialTransportSelected(boolean specialTransportSelected) {
        this.specialTransportSelected = specialTransportSelected;
    }

    /** The crew type a referral link recommends is chosen once it is in the list */
    public void setReferralCrewTypes(Integer crewTypeId) {
        this.referralCrewTypeId = crewTypeId;
        applyReferralCrewType();
    }

    private void applyReferralCrewType() {
        Integer crewTypeId = referralCrewTypeId;
        if (crewTypeId == null) {
            return;
        }
        CrewType crewType = getCrewType(crewTypeId);
        if (crewType != null) {
            setSelectedCrewType(crewType);
            referralCrewTypeId = null;
        }
    }

    public boolean isCurrentCrewTypeAllowed() {
        CrewType crewType = getSelectedCrewType();
        return crewType != null && crewType.isAllowed();
    }

    public boolean isDefaultRestricted() {
        CrewType crewType = getDefault();
        return crewType != null && crewType.isRestricted();
    }

    /**
     * Whether the cost of the order is unknown: the selected crew type has no known cost, or, in
     * full mode, no crew type is chosen yet.
     */
    public boolean isCostUnknown(boolean fullMode) {
        CrewType crewType = fullMode && !isGroupChosen() ? null : getSelectedCrewType();
        return crewType == null || crewType.hasUnknownCost();
    }

    /** Whether there is a choice of crew types: of groups in super group mode, of crew types otherwise */
    public boolean isCrewTypeEnabled(boolean superGroupMode) {
        return superGroupMode ? hasGroups() : hasCrewTypes();
    }

    /**
     * Whether the crew types are shown: with the map (coordinate tracking) whenever there are
     * any, otherwise only when there is more than one enabled crew type to choose from.
     */
    public boolean isCrewTypesVisible(boolean isMapEnabled) {
        return isMapEnabled ? hasCrewTypes() : getCrewTypes(true).size() > 1;
    }

    /** Whether the row of crew type buttons is on the main screen; see isCrewTypesVisible */
    public boolean isOrderReadySent(boolean isCoordinateTracking) {
        return isCrewTypesVisible(isCoordinateTracking);
    }

    public boolean isFocusNeeded() {
        return focusNeeded;
    }

    public void setFocusNeeded(boolean focusNeeded) {
        this.focusNeeded = focusNeeded;
    }

    // endregion
}
