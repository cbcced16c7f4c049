package bili.dongsz.howtogo.place;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * The text and flags the player keeps against one place.
 *
 * <p>A place that carries nothing is not stored at all, so this record only ever describes places with
 * something real to say.
 *
 * <p>Lengths are counted in <em>codepoints</em>, not UTF-16 {@code length()}. Everything limited by this
 * class is {@linkplain #truncate truncated} by codepoint so no surrogate pair is ever split.
 */
public final class PlaceDetails {
    public static final int MAX_DESCRIPTION = 512;
    public static final int MAX_TAGS = 16;
    public static final int MAX_TAG_LENGTH = 8;

    /** A record that says nothing. One shared instance. */
    public static final PlaceDetails EMPTY = new PlaceDetails("", List.of(), false, 0L);

    private final String description;
    private final List<String> tags;
    private final boolean favorite;
    private final long updatedAt;

    /** Nulls become empty rather than refusing construction, so an old or hand-edited store file
        degrades to a blank record. */
    public PlaceDetails(String description, List<String> tags, boolean favorite, long updatedAt) {
        this.description = description == null ? "" : description;
        this.tags = tags == null ? List.of() : List.copyOf(tags);
        this.favorite = favorite;
        this.updatedAt = updatedAt;
    }

    /** Details that have not been saved anywhere yet, so {@link #updatedAt} is {@code 0} ("never set"). */
    public static PlaceDetails of(String description, List<String> tags, boolean favorite) {
        return new PlaceDetails(description, tags, favorite, 0L);
    }

    /** The details of a place that has none. */
    public static PlaceDetails empty() {
        return EMPTY;
    }

    public String description() {
        return description;
    }

    public List<String> tags() {
        return tags;
    }

    public boolean favorite() {
        return favorite;
    }

    /** Epoch millis of the last change, or {@code 0} if never set. */
    public long updatedAt() {
        return updatedAt;
    }

    /** Whether there is anything here worth keeping. */
    public boolean isEmpty() {
        return description.isBlank() && tags.isEmpty() && !favorite;
    }

    public PlaceDetails withDescription(String description) {
        return new PlaceDetails(description, tags, favorite, updatedAt);
    }

    public PlaceDetails withTags(List<String> tags) {
        return new PlaceDetails(description, tags, favorite, updatedAt);
    }

    public PlaceDetails withFavorite(boolean favorite) {
        return new PlaceDetails(description, tags, favorite, updatedAt);
    }

    public PlaceDetails withUpdatedAt(long updatedAt) {
        return new PlaceDetails(description, tags, favorite, updatedAt);
    }

    /**
     * The same details with the description and tags held to their caps and tags deduplicated.
     *
     * <p>This is what enters the store. The caller does not have to have validated its input -- a
     * data file edited by hand must not be able to widen the caps.
     *
     * <p>Deduplication ignores case: "lobby" and "Lobby" in the same place is noise. The first spelling
     * is kept.
     */
    public PlaceDetails normalize() {
        String text = description.replace("\r\n", "\n").replace('\r', '\n').strip();
        text = truncate(text, MAX_DESCRIPTION);

        List<String> clean = new ArrayList<>();
        Set<String> seen = new LinkedHashSet<>();
        for (String tag : tags) {
            if (tag == null) {
                continue;
            }
            String trimmed = truncate(tag.strip(), MAX_TAG_LENGTH);
            if (trimmed.isEmpty()) {
                continue;
            }
            if (seen.add(trimmed.toLowerCase(Locale.ROOT))) {
                clean.add(trimmed);
            }
            if (clean.size() >= MAX_TAGS) {
                break;
            }
        }
        return new PlaceDetails(text, List.copyOf(clean), favorite, updatedAt);
    }

    /**
     * The description with all whitespace flattened to single spaces, for a row in a list. A list
     * showing paragraph breaks would split into overlapping lines.
     */
    public PlaceSummary summary(int maxCodePoints) {
        String flat = description.replaceAll("\\s+", " ").strip();
        if (flat.isEmpty()) {
            return new PlaceSummary("", false);
        }
        int limit = Math.max(1, maxCodePoints);
        int count = flat.codePointCount(0, flat.length());
        if (count <= limit) {
            return new PlaceSummary(flat, false);
        }
        return new PlaceSummary(truncate(flat, limit), true);
    }

    /** The description truncated in place, whitespace and all. */
    public PlaceSummary truncated(int maxCodePoints) {
        String text = description.strip();
        int count = text.codePointCount(0, text.length());
        int limit = Math.max(1, maxCodePoints);
        return count <= limit ? new PlaceSummary(text, false) : new PlaceSummary(truncate(text, limit), true);
    }

    /** The leading {@code maxCodePoints} codepoints of {@code text}. Never splits a surrogate pair. */
    public static String truncate(String text, int maxCodePoints) {
        if (text == null || text.isEmpty() || maxCodePoints <= 0) {
            return "";
        }
        int count = text.codePointCount(0, text.length());
        if (count <= maxCodePoints) {
            return text;
        }
        return text.substring(0, text.offsetByCodePoints(0, maxCodePoints));
    }

    /** The length the caps are measured in. */
    public static int lengthInCodePoints(String text) {
        return text == null ? 0 : text.codePointCount(0, text.length());
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof PlaceDetails that)) {
            return false;
        }
        return favorite == that.favorite && updatedAt == that.updatedAt
                && description.equals(that.description) && tags.equals(that.tags);
    }

    @Override
    public int hashCode() {
        int result = description.hashCode();
        result = 31 * result + tags.hashCode();
        result = 31 * result + Boolean.hashCode(favorite);
        result = 31 * result + Long.hashCode(updatedAt);
        return result;
    }

    @Override
    public String toString() {
        return "PlaceDetails[description=" + lengthInCodePoints(description) + "cp, tags=" + tags
                + ", favorite=" + favorite + "]";
    }
}
