package bili.dongsz.howtogo.place;

/**
 * Names for the place sources this mod knows, and what the mod is allowed to do with what each one names.
 *
 * <p>The ids are persisted in the details store, so they are frozen. Everything in here is derived from
 * one decision: whether the player named the place, or a provider did.
 */
public final class PlaceSources {
    /** A destination the player made. The only kind that may be deleted. */
    public static final String MANUAL = "poi";

    /** A station from MTR. */
    public static final String MTR = "mtr_station";

    /** A waypoint from Xaero's Minimap. */
    public static final String XAERO = "xaero_waypoint";

    /** A station from Create. */
    public static final String CREATE = "create_station";

    /** An address from RoadWeaver. */
    public static final String ROADWEAVER = "roadweaver";

    private PlaceSources() {}

    /** Whether the place was named by the player. */
    public static boolean isManual(String sourceId) {
        return MANUAL.equals(sourceId);
    }

    /** Whether the place came from a provider rather than the player. */
    public static boolean isAutomatic(String sourceId) {
        return !isManual(sourceId);
    }

    /** Whether it is the player's own place and the mod is allowed to delete it. */
    public static boolean deletable(String sourceId) {
        return isManual(sourceId);
    }

    /**
     * The translation key naming a source, or {@code ""} for a source this build does not recognise.
     * A note is keyed by source id, so a world can carry one left by a provider this build does not know.
     */
    public static String labelKey(String sourceId) {
        return switch (sourceId == null ? "" : sourceId) {
            case MANUAL -> "hud.howtogo.place.source.manual";
            case MTR -> "hud.howtogo.place.source.mtr";
            case XAERO -> "hud.howtogo.place.source.xaero";
            case CREATE -> "hud.howtogo.place.source.create";
            case ROADWEAVER -> "hud.howtogo.place.source.roadweaver";
            default -> "";
        };
    }

    /** The short form of {@link #labelKey}, or {@code ""} for an unknown source. */
    public static String shortLabelKey(String sourceId) {
        return switch (sourceId == null ? "" : sourceId) {
            case MANUAL -> "hud.howtogo.place.source.manual.short";
            case MTR -> "hud.howtogo.place.source.mtr.short";
            case XAERO -> "hud.howtogo.place.source.xaero.short";
            case CREATE -> "hud.howtogo.place.source.create.short";
            case ROADWEAVER -> "hud.howtogo.place.source.roadweaver.short";
            default -> "";
        };
    }

    /** Whether this build knows the source. */
    public static boolean isBuiltIn(String sourceId) {
        return !labelKey(sourceId).isEmpty();
    }
}
