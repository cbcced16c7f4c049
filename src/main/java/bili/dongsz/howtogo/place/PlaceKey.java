package bili.dongsz.howtogo.place;

import java.util.Locale;

/**
 * The identity of one place, and of the details kept against it.
 *
 * <p>{@code id} is whatever the source names the place with.
 *
 * @param dimension the dimension the place is in; {@code "unknown"} when missing or blank.
 */
public record PlaceKey(String dimension, String source, String id) {

    public PlaceKey {
        dimension = dimension == null || dimension.isBlank() ? "unknown" : dimension;
        source = source == null ? "" : source;
        id = id == null ? "" : id;
    }

    /** Whether the place was named by the player. */
    public boolean isManual() {
        return PlaceSources.isManual(source);
    }

    /** A single string form of the key. */
    public String asText() {
        return dimension + "|" + source + "|" + id;
    }

    @Override
    public String toString() {
        return asText();
    }

    /** The id folded to lowercase. */
    public String idLowerCase() {
        return id.toLowerCase(Locale.ROOT);
    }
}
