/*
 * Carries a named block position, the source it came from, an ARGB colour, a place kind and an
 * optional place id; the shorter constructors default colour to NO_COLOR, kind to PLACE and id to
 * null.
 */
package bili.dongsz.howtogo.route;

import bili.dongsz.howtogo.road.PlaceKind;

public record Destination(String name, int x, int y, int z, String source, int color,
                          PlaceKind kind, String placeId) {
    /**
     * Zero means no colour, so fully transparent black counts as uncoloured.
     */
    public static final int NO_COLOR = 0;

    public Destination(String name, int x, int y, int z, String source) {
        this(name, x, y, z, source, NO_COLOR, PlaceKind.PLACE, null);
    }

    public Destination(String name, int x, int y, int z, String source, int color) {
        this(name, x, y, z, source, color, PlaceKind.PLACE, null);
    }

    public Destination(String name, int x, int y, int z, String source, int color, PlaceKind kind) {
        this(name, x, y, z, source, color, kind, null);
    }

    public boolean hasColor() {
        return color != NO_COLOR;
    }

    public String coordinates() {
        // Gives only x and z; y is left out.
        return x + ", " + z;
    }

    public Destination withPlaceId(String value) {
        return new Destination(name, x, y, z, source, color, kind, value);
    }
}
