package bili.dongsz.howtogo.api;

import bili.dongsz.howtogo.HowToGo;
import bili.dongsz.howtogo.route.DestinationSource;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The registered destination sources: the mod's own and those other mods register through
 * {@link HowToGoRegistrationEvent}. A source with no id, or with an id already in use, is refused.
 */
public final class DestinationSources {

    private static final List<DestinationSource> REGISTERED = new CopyOnWriteArrayList<>();

    private DestinationSources() {
    }

    /** Adds a source, or refuses it with a log line. */
    public static synchronized void register(DestinationSource source) {
        if (source == null) {
            throw new NullPointerException("destination source");
        }
        String id = source.id();
        if (id == null || id.isBlank()) {
            HowToGo.LOGGER.warn("[HowToGo] api | a destination source with no id was refused");
            return;
        }
        if (byId(id) != null) {
            HowToGo.LOGGER.warn("[HowToGo] api | destination source id '{}' is already in use; the later registration was refused", id);
            return;
        }
        REGISTERED.add(source);
        HowToGo.LOGGER.info("[HowToGo] api | destination source registered: {}", id);
    }

    /** The source with this id, or {@code null}. */
    public static DestinationSource byId(String id) {
        for (DestinationSource source : REGISTERED) {
            if (source.id().equals(id)) return source;
        }
        return null;
    }

    /** Every registered source, in registration order. */
    public static List<DestinationSource> all() {
        return Collections.unmodifiableList(REGISTERED);
    }
}
