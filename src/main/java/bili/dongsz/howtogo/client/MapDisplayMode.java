package bili.dongsz.howtogo.client;

/** The map rendering backend. */
public enum MapDisplayMode {
    /** The mod's own HUD map. */
    HUD("hud"),
    /** Display through Xaero's Minimap integration. */
    XAERO_MINIMAP("xaero_minimap");

    private final String id;

    MapDisplayMode(String id) {
        this.id = id;
    }

    public String id() {
        return id;
    }

    public static MapDisplayMode byId(String id) {
        if (id == null) {
            return null;
        }
        for (MapDisplayMode mode : values()) {
            // Accepts the id or the constant name in any case, so hud, HUD and Hud all match.
            if (mode.id.equalsIgnoreCase(id) || mode.name().equalsIgnoreCase(id)) {
                return mode;
            }
        }
        // Unknown ids give null, not defaultMode().
        return null;
    }

    /** HUD is the default. */
    public static MapDisplayMode defaultMode() {
        return HUD;
    }
}
