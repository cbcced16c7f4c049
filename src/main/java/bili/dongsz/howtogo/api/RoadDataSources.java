package bili.dongsz.howtogo.api;

import bili.dongsz.howtogo.HowToGo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The registered road data sources.
 *
 * <p>A duplicate id is refused, so one id never depends on registration order.</p>
 */
public final class RoadDataSources {

    private static final List<Entry> REGISTERED = new CopyOnWriteArrayList<>();

    /** ids in use. */
    private static final Set<String> IDS = ConcurrentHashMap.newKeySet();

    private RoadDataSources() {
    }

    /** Adds a source, or refuses it with a log line. */
    public static void register(String id, RoadDataSource source) {
        // A null source is a caller error and throws, while a missing or blank id is only logged
        // and skipped.
        if (source == null) {
            throw new NullPointerException("road data source");
        }
        if (id == null || id.isBlank()) {
            HowToGo.LOGGER.warn("[HowToGo] api | a road data source with no id was refused");
            return;
        }
        // add both checks and claims the id in one step, so two registrations of one id cannot
        // both pass. A claimed id is never released.
        if (!IDS.add(id)) {
            HowToGo.LOGGER.warn(
                "[HowToGo] api | road data source id '{}' is already in use; the later registration was refused",
                id
            );
            return;
        }
        REGISTERED.add(new Entry(id, source));
        HowToGo.LOGGER.info("[HowToGo] api | road data source registered: {}", id);
    }

    /** What the client store reads. */
    public static List<Entry> all() {
        // A read-only view over the live copy-on-write list. Iterating it walks a stable snapshot
        // even while sources register.
        return Collections.unmodifiableList(REGISTERED);
    }

    /** How many sources are registered. */
    public static int registeredCount() {
        return REGISTERED.size();
    }

    /** The registered ids. */
    public static List<String> ids() {
        List<String> out = new ArrayList<>(REGISTERED.size());
        for (Entry entry : REGISTERED) {
            out.add(entry.id());
        }
        return out;
    }

    /** One registered source, with its id. */
    public record Entry(String id, RoadDataSource source) {
    }
}
