package ru.zenrenix.taxophone.domain.crews.data;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;

import ru.zenrenix.taxophone.provider.crews_provider.models.Crew;
import ru.zenrenix.taxophone.provider.crews_provider.models.KeyPoint;

/**
 * List work on crews for CrewRepository. Crews are told apart by id (Crew.equals). A null list
 * counts as an empty one.
 */
public class CrewListUtils {
    /** Crew status of a crew the client has black-listed */
    public static final String STATUS_BLACK = "black";
    /** Crew status of a favourite crew */
    public static final String STATUS_FAVORITE = "favorite";

    /** The crews that can be put on the map: non-null, with a location */
    public static List<Crew> filter(List<Crew> list) {
        List<Crew> result = new ArrayList<>();
        if (list != null) {
            for (Crew crew : list) {
                if (crew != null && crew.hasLocation()) {
                    result.add(crew);
                }
            }
        }
        return result;
    }

    /**
     * Makes target hold the crews of source: a crew already in target is replaced in its place, a
     * new one is added at the end, and a crew source no longer has is removed.
     */
    public static void merge(List<Crew> target, List<Crew> source) {
        if (target == null) {
            return;
        }
        List<Crew> incoming = source != null ? source : Collections.<Crew>emptyList();
        for (Crew crew : new ArrayList<>(target)) {
            if (!incoming.contains(crew)) {
                target.remove(crew);
            }
        }
        for (Crew crew : incoming) {
            if (crew == null) {
                continue;
            }
            int index = target.indexOf(crew);
            if (index >= 0) {
                target.set(index, crew);
            } else {
                target.add(crew);
            }
        }
    }

    /** The crews in their order, each id once (the first one wins) */
    public static List<Crew> unique(List<Crew> list) {
        Map<Integer, Crew> crews = new LinkedHashMap<>();
        if (list != null) {
            for (Crew crew : list) {
                if (crew != null && !crews.containsKey(crew.getId())) {
                    crews.put(crew.getId(), crew);
                }
            }
        }
        return new ArrayList<>(crews.values());
    }

    public static List<Crew> copy(List<Crew> list) {
        return list != null ? new ArrayList<>(list) : new ArrayList<>();
    }

    /** A copy with each crew once, sorted by arrival time, the nearest crew first */
    public static List<Crew> sort(List<Crew> list) {
        List<Crew> sorted = unique(list);
        Collections.sort(sorted, (first, second) -> Integer.compare(first.getArrivalTime(), second.getArrivalTime()));
        return sorted;
    }

    public static Crew first(List<Crew> list) {
        return list != null && !list.isEmpty() ? list.get(0) : null;
    }

    public static boolean contains(List<Crew> list, Crew crew) {
        return list != null && crew != null && list.contains(crew);
    }

    /** Equal when both hold the same crews in the same order */
    public static boolean areEqual(List<Crew> list, List<Crew> list2) {
        List<Crew> first = list != null ? list : Collections.<Crew>emptyList();
        List<Crew> second = list2 != null ? list2 : Collections.<Crew>emptyList();
        return first.equals(second);
    }

    /**
     * Without crew statuses the list is copied as it is. With them, black-listed crews are left
     * out, and favouritesOnly keeps just the favourite crews.
     */
    public static List<Crew> filterByStatus(List<Crew> list, boolean statusEnabled, boolean favouritesOnly) {
        List<Crew> result = copy(list);
        if (!statusEnabled) {
            return result;
        }
        Iterator<Crew> iterator = result.iterator();
        while (iterator.hasNext()) {
            Crew crew = iterator.next();
            if (crew == null || STATUS_BLACK.equals(crew.getStatus())
                    || (favouritesOnly && !(crew.isFavorite() || STATUS_FAVORITE.equals(crew.getStatus())))) {
                iterator.remove();
            }
        }
        return result;
    }

    /** The position of the crew, -1 when the list does not hold it */
    public static Integer indexOf(List<Crew> list, Crew crew) {
        return list != null ? list.indexOf(crew) : -1;
    }

    /** The ids separated by commas, e.g. "12,40,7" */
    public static String joinIds(List<Crew> list) {
        StringBuilder ids = new StringBuilder();
        if (list != null) {
            for (Crew crew : list) {
                if (crew == null) {
                    continue;
                }
                if (ids.length() > 0) {
                    ids.append(',');
                }
                ids.append(crew.getId());
            }
        }
        return ids.toString();
    }

    /** The crew at index, null outside the list */
    public static Crew getAt(List<Crew> list, int index) {
        return list != null && index >= 0 && index < list.size() ? list.get(index) : null;
    }

    /**
     * Prepares a route of key points for the map: each point gets its time as timestamp and, from
     * the second one on, the time since the point before as its duration.
     */
    public static void processQueue(Queue<KeyPoint> queue) {
        if (queue == null) {
            return;
        }
        KeyPoint previous = null;
        for (KeyPoint point : queue) {
            if (point == null) continue;
            long time = point.getDate().getTime();
            point.setTimestamp(time);
            point.setDuration(previous != null ? Math.max(time - previous.getTimestamp(), 0) : 0);
            previous = point;
        }
    }
}
