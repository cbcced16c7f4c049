package bili.dongsz.howtogo.client;

import bili.dongsz.howtogo.HowToGo;
import bili.dongsz.howtogo.api.DestinationSources;
import bili.dongsz.howtogo.place.PlaceSources;
import bili.dongsz.howtogo.route.Destination;
import bili.dongsz.howtogo.route.DestinationSource;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.minecraft.network.chat.Component;

/** The destinations of every available source, and which of them are places on the map. */
public final class Destinations {

    private Destinations() {
    }

    /** Every destination of the available sources, sources in order of their priority. */
    public static List<Destination> all() {
        return collect(false);
    }

    /** The destinations of the available sources that mark places. */
    public static List<Destination> places() {
        return collect(true);
    }

    /** Whether the destination comes from a source that marks places. */
    public static boolean isPlace(Destination destination) {
        if (destination == null) return false;
        DestinationSource source = DestinationSources.byId(destination.source());
        return source != null && source.marksPlaces();
    }

    /** The translated name of a source: its built-in label, else the source's own display name. */
    public static String sourceLabel(String sourceId) {
        String key = PlaceSources.labelKey(sourceId);
        if (!key.isEmpty()) return Component.translatable(key).getString();
        DestinationSource source = DestinationSources.byId(sourceId);
        if (source == null) return sourceId == null ? "" : sourceId;
        // A display name may itself be a translation key; plain text comes back unchanged.
        return Component.translatable(source.displayName()).getString();
    }

    /** The available sources, lowest priority number first. */
    static List<DestinationSource> available() {
        List<DestinationSource> sources = new ArrayList<>();
        for (DestinationSource source : DestinationSources.all()) {
            try {
                if (source.isAvailable()) sources.add(source);
            } catch (RuntimeException broke) {
                HowToGo.LOGGER.warn("[HowToGo] destination source '{}' failed to say if it is available: {}",
                        source.id(), broke.toString());
            }
        }
        sources.sort(Comparator.comparingInt(DestinationSource::priority));
        return sources;
    }

    private static List<Destination> collect(boolean placesOnly) {
        List<Destination> out = new ArrayList<>();
        for (DestinationSource source : available()) {
            if (placesOnly && !source.marksPlaces()) continue;
            out.addAll(destinationsOf(source));
        }
        return out;
    }

    /** A source's destinations; none, with a log line, when it fails to list them. */
    static List<Destination> destinationsOf(DestinationSource source) {
        try {
            List<Destination> listed = source.destinations();
            return listed == null ? List.of() : listed;
        } catch (RuntimeException broke) {
            HowToGo.LOGGER.warn("[HowToGo] destination source '{}' failed to list its destinations: {}",
                    source.id(), broke.toString());
            return List.of();
        }
    }
}
