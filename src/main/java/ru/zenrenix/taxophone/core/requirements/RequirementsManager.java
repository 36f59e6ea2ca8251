package ru.zenrenix.taxophone.core.requirements;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import io.reactivex.Observable;
import io.reactivex.Single;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.subjects.BehaviorSubject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ru.zenrenix.taxophone.api.zenrenix.ZenreNixApi;
import ru.zenrenix.taxophone.auth.AuthManager;
import ru.zenrenix.taxophone.core.crewtypes.CrewTypeManager;
import ru.zenrenix.taxophone.core.vtmgroup.VtmGroupProvider;
import ru.zenrenix.taxophone.logging.AppLogger;
import ru.zenrenix.taxophone.order_flow.OrderManager;
import ru.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import ru.zenrenix.taxophone.provider.requirements_provider.models.Requirement;
import ru.zenrenix.taxophone.provider.requirements_provider.models.RequirementsList;
import ru.zenrenix.taxophone.provider.requirements_provider.models.RequirementsSet;

/**
 * The requirements (order options) of the selected group, as the service's API gives them
 * (get_requirements: {"requirements": [...]}, each naming the crew types it is offered for), and
 * the values the client gives them.
 * <p>
 * A requirement is offered for a crew type when its crewGroups hold the crew type's id; the
 * requirements of an order without a crew type (CrewTypeSpecial, no id) are those with no crew
 * types. There are three kinds: the order options, the accelerations (which raise the price of a
 * waiting order) and the tips. The values the client sets are kept per crew type until cleared;
 * the accelerations of the current order are kept apart.
 */
public class RequirementsManager {
    private static RequirementsManager instance;

    private final BehaviorSubject<RequirementsSet> requirementsSubject = BehaviorSubject.create();
    private volatile RequirementsSet requirementsSet;
    private volatile RequirementsList requirementsList;
    private String loadedGroupId;
    private boolean loading;

    /** The order options as the client set them, by crew type id (null for no crew type) */
    private final Map<Integer, List<Requirement>> savedRequirements = new HashMap<>();
    /** Options of the order being edited that the requirements list keeps out of sight */
    private final Map<Integer, List<Requirement>> selectedRequirements = new HashMap<>();
    /** The accelerations of the current order */
    private List<Requirement> accelerations = new ArrayList<>();
    /** The order the accelerations are held for */
    private long accelerationsOrderId = -1;
    /** The requirement being edited */
    private Requirement selectedRequirement;

    private RequirementsManager() {
    }

    public static synchronized RequirementsManager getInstance() {
        if (instance == null) {
            instance = new RequirementsManager();
        }
        return instance;
    }

    // region Loading

    private static String getSelectedGroupId() {
        return VtmGroupProvider.getInstance().getCurrentGroupId();
    }

    private JsonObject requestRequirements(String groupId) throws IOException {
        return ZenreNixApi.getInstance().requestData("get_requirements",
                "auth_token", AuthManager.getInstance().getSavedUserId(),
                "group_id", groupId);
    }

    private synchronized void onRequirementsLoaded(String groupId, JsonObject data) {
        Gson gson = new Gson();
        loading = false;
        loadedGroupId = groupId;
        requirementsSet = gson.fromJson(data, RequirementsSet.class);
        requirementsList = gson.fromJson(data, RequirementsList.class);
        requirementsSubject.onNext(requirementsSet);
    }

    private synchronized void onRequirementsError(Throwable error) {
        loading = false;
        AppLogger.getInstance().logCaughtError(error);
    }

    /** Loads the requirements when they are missing or belong to another group */
    private void update() {
        String groupId = getSelectedGroupId();
        synchronized (this) {
            if (loading || groupId == null || (requirementsSet != null && groupId.equals(loadedGroupId))) {
                return;
            }
            loading = true;
        }
        Single.fromCallable(() -> requestRequirements(groupId))
                .subscribeOn(Schedulers.io())
                .subscribe(data -> onRequirementsLoaded(groupId, data), this::onRequirementsError);
    }

    /** Each loaded set of requirements; subscribing loads them when they are missing */
    public Observable<RequirementsSet> observeRequirements() {
        return requirementsSubject.doOnSubscribe(disposable -> update());
    }

    public RequirementsSet getRequirementsSet() {
        return requirementsSet;
    }

    /** All the requirements of the group; null until they are loaded */
    public RequirementsList getRequirementsList() {
        return requirementsList;
    }

    // endregion

    // region Requirements of a crew type

    private List<Requirement> getAllRequirements() {
        RequirementsList list = requirementsList;
        List<Requirement> requirements = list != null ? list.getRequirements() : null;
        return requirements != null ? requirements : Collections.<Requirement>emptyList();
    }

    private static Integer keyOf(CrewType crewType) {
        return crewType != null ? crewType.getId() : null;
    }

    private static boolean isOfferedFor(Requirement requirement, CrewType crewType) {
        List<Integer> crewGroups = requirement.getCrewGroups();
        Integer id = keyOf(crewType);
        if (id == null) {
            return crewGroups == null || crewGroups.isEmpty();
        }
        return crewGroups != null && crewGroups.contains(id);
    }

    /** Copies, with default values, of the requirements offered for the crew type */
    private List<Requirement> copyOffered(CrewType crewType, boolean accelerations) {
        List<Requirement> result = new ArrayList<>();
        if (crewType == null) {
            return result;
        }
        for (Requirement requirement : getAllRequirements()) {
            if (requirement.isAcceleration() == accelerations && !requirement.isTips()
                    && isOfferedFor(requirement, crewType)) {
                result.add(new Requirement(requirement));
            }
        }
        return result;
    }

    private static List<Requirement> filterChanged(List<Requirement> requirements, boolean changedOnly) {
        if (!changedOnly) {
            return requirements;
        }
        List<Requirement> result = new ArrayList<>();
        for (Requirement requirement : requirements) {
            if (requirement != null && requirement.getValue() != null && requirement.getValue().isValueChanged()) {
                result.add(requirement);
            }
        }
        return result;
    }

    /** The order options of the crew type with their default values */
    public List<Requirement> getDefaultRequirements(CrewType crewType) {
        return copyOffered(crewType, false);
    }

    /**
     * The order options of the crew type as the client saved them; null while nothing is saved.
     * changedOnly leaves out those with their default value; withAccelerations adds the
     * accelerations offered for the crew type.
     */
    public synchronized List<Requirement> getCachedRequirements(CrewType crewType, boolean changedOnly, boolean withAccelerations) {
        List<Requirement> saved = savedRequirements.get(keyOf(crewType));
        if (saved == null) {
            return null;
        }
        List<Requirement> result = new ArrayList<>(saved);
        if (withAccelerations) {
            // the list saved back from the options page holds the accelerations already
            for (Requirement acceleration : copyOffered(crewType, true)) {
                if (!result.contains(acceleration)) {
                    result.add(acceleration);
                }
            }
        }
        return filterChanged(result, changedOnly);
    }

    /** As getCachedRequirements, with the default values while nothing is saved */
    public synchronized List<Requirement> getRequirements(CrewType crewType, boolean changedOnly, boolean withAccelerations) {
        List<Requirement> cached = getCachedRequirements(crewType, changedOnly, withAccelerations);
        if (cached != null) {
            return cached;
        }
        List<Requirement> result = getDefaultRequirements(crewType);
        if (withAccelerations) {
            result.addAll(copyOffered(crewType, true));
        }
        return filterChanged(result, changedOnly);
    }

    /** The order options of the crew type, as the client set them */
    public List<Requirement> getRequirements(CrewType crewType) {
        return getRequirements(crewType, false, false);
    }

    public List<Requirement> getRequirementsByType(CrewType crewType) {
        return getRequirements(crewType);
    }

    /** As getRequirements, with the options of the edited order kept out of the list added */
    public synchronized List<Requirement> getSelectedRequirements(CrewType crewType, boolean changedOnly, boolean withAccelerations) {
        List<Requirement> result = new ArrayList<>(getRequirements(crewType, changedOnly, withAccelerations));
        List<Requirement> selected = selectedRequirements.get(keyOf(crewType));
        if (selected != null) {
            for (Requirement requirement : filterChanged(selected, changedOnly)) {
                if (!result.contains(requirement)) {
                    result.add(requirement);
                }
            }
        }
        return result;
    }

    public synchronized void setSelectedRequirements(CrewType crewType, List<Requirement> requirements) {
        selectedRequirements.put(keyOf(crewType), new ArrayList<>(requirements));
    }

    /** The accelerations offered for the crew type, with their default values */
    public List<Requirement> getRequirementsForCrewType(CrewType crewType) {
        return copyOffered(crewType, true);
    }

    public List<Requirement> getAvailableRequirements(CrewType crewType) {
        return getRequirementsForCrewType(crewType);
    }

    /** The tips requirement offered for the crew type; null when there is none */
    public Requirement getTipsRequirement(CrewType crewType) {
        if (crewType == null) {
            return null;
        }
        for (Requirement requirement : getAllRequirements()) {
            if (requirement.isTips() && isOfferedFor(requirement, crewType)) {
                return new Requirement(requirement);
            }
        }
        return null;
    }

    public Requirement getRequirement(CrewType crewType) {
        return getTipsRequirement(crewType);
    }

    /** Requirements in the order the service lists them */
    public Comparator<Requirement> getComparator() {
        List<Requirement> order = new ArrayList<>(getAllRequirements());
        return (first, second) -> Integer.compare(order.indexOf(first), order.indexOf(second));
    }

    // endregion

    // region The selected crew type

    private CrewType getSelectedCrewType() {
        return CrewTypeManager.getInstance().getSelectedCrewType();
    }

    /** Whether the selected crew type has order options */
    public boolean hasRequirements() {
        return !getDefaultRequirements(getSelectedCrewType()).isEmpty();
    }

    public boolean hasAnyRequirement() {
        return hasRequirements();
    }

    public boolean isEnabled() {
        return hasRequirements();
    }

    public boolean isRequirementsEnabled() {
        return hasRequirements();
    }

    public boolean isSatisfied() {
        return hasRequirements();
    }

    // endregion

    // region Values the client sets

    /** Saves the order options of the crew type as the client set them */
    public synchronized void saveRequirements(CrewType crewType, ArrayList<Requirement> requirements) {
        savedRequirements.put(keyOf(crewType), requirements);
    }

    /** Saves the order options of the selected crew type; null goes back to the defaults */
    public synchronized void setRequirements(List<Requirement> requirements) {
        Integer key = keyOf(getSelectedCrewType());
        if (requirements == null) {
            savedRequirements.remove(key);
        } else {
            savedRequirements.put(key, new ArrayList<>(requirements));
        }
    }

    /** Puts the value the client gave the requirement into the saved options of the crew type */
    public synchronized void updateRequirement(CrewType crewType, Requirement requirement) {
        if (crewType == null || requirement == null) {
            return;
        }
        List<Requirement> saved = savedRequirements.get(keyOf(crewType));
        if (saved == null) {
            saved = getDefaultRequirements(crewType);
            savedRequirements.put(keyOf(crewType), saved);
        }
        int index = saved.indexOf(requirement);
        if (index >= 0) {
            saved.set(index, requirement);
        } else {
            saved.add(requirement);
        }
    }

    /** Takes the requirements out of everything saved, so they go back to their defaults */
    public synchronized void removeRequirements(List<Requirement> requirements) {
        for (List<Requirement> saved : savedRequirements.values()) {
            saved.removeAll(requirements);
        }
        for (List<Requirement> selected : selectedRequirements.values()) {
            selected.removeAll(requirements);
        }
        accelerations.removeAll(requirements);
    }

    public void setSelectedRequirement(Requirement requirement) {
        this.selectedRequirement = requirement;
    }

    /** Saves the accelerations of the current order; those already held for it keep their values */
    public synchronized void saveRequirements(List<Requirement> requirements) {
        long orderId = OrderManager.getInstance().getOrderId();
        List<Requirement> saved = new ArrayList<>(requirements);
        for (int i = 0; orderId == accelerationsOrderId && i < saved.size(); i++) {
            int held = accelerations.indexOf(saved.get(i));
            if (held >= 0) {
                saved.set(i, accelerations.get(held));
            }
        }
        accelerations = saved;
        accelerationsOrderId = orderId;
    }

    /** The accelerations of the current order: the live list, or copies when copy is true */
    public synchronized List<Requirement> getRequirements(boolean copy) {
        if (!copy) {
            return accelerations;
        }
        List<Requirement> result = new ArrayList<>();
        for (Requirement requirement : accelerations) {
            result.add(new Requirement(requirement));
        }
        return result;
    }

    /** The accelerations of the current order start over from those of its crew type */
    public synchronized void updateForCrewType(CrewType crewType) {
        accelerations = getRequirementsForCrewType(crewType);
    }

    public void updateCrewType(CrewType crewType) {
        updateForCrewType(crewType);
    }

    /** Forgets every value the client set */
    public synchronized void clear() {
        savedRequirements.clear();
        selectedRequirements.clear();
        accelerations = new ArrayList<>();
        selectedRequirement = null;
    }

    public void clearRequirements() {
        clear();
    }

    public void clearSelection() {
        clear();
    }

    public void reset() {
        clear();
    }

    // endregion
}
