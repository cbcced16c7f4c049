package bili.dongsz.howtogo.place;

import bili.dongsz.howtogo.route.Destination;

/**
 * Builds {@link PlaceKey}s out of a {@link Destination}, so the rule for which field identifies what lives
 * once.
 */
public final class PlaceKeys {
    private PlaceKeys() {}

    /** The key for a destination, or for nothing useful if it is {@code null}. */
    public static PlaceKey of(String dimension, Destination destination) {
        if (destination == null) {
            return new PlaceKey(dimension, "", "");
        }
        String source = destination.source() == null || destination.source().isBlank()
                ? "unknown" : destination.source();
        return new PlaceKey(dimension, source, stableId(destination));
    }

    /**
     * A destination's source-owned stable id. Falls back to a deterministic
     * name+position hash when a source did not name the place itself.
     */
    public static String stableId(Destination destination) {
        if (destination == null) {
            return "";
        }
        String id = destination.placeId();
        if (id != null && !id.isBlank()) {
            return id.trim();
        }
        return fallbackId(destination.name(), destination.x(), destination.z());
    }

    /** Deterministic id for a place that did not bring one: "n" followed by a hex hash. */
    public static String fallbackId(String name, int x, int z) {
        String text = (name == null ? "" : name) + "@" + x + "," + z;
        return "n" + Integer.toHexString(text.hashCode());
    }

    /** Id for an Xaero waypoint. Same rule as {@link #fallbackId}. */
    public static String xaeroId(String name, int x, int z) {
        return fallbackId(name, x, z);
    }

    /** The id for a Create station, built from its coordinates. */
    public static String createStationId(int x, int z) {
        return x + "," + z;
    }
}
