package bili.dongsz.howtogo.client;

import java.util.Locale;

/** The screen corner the compact HUD card sits in. */
public enum HudAnchor {
    TOP_LEFT,
    TOP_RIGHT,
    BOTTOM_LEFT,
    BOTTOM_RIGHT;

    public boolean isRight() {
        return this == TOP_RIGHT || this == BOTTOM_RIGHT;
    }

    public boolean isBottom() {
        return this == BOTTOM_LEFT || this == BOTTOM_RIGHT;
    }

    /** The id the config stores, e.g. {@code "top_right"}. */
    public String id() {
        return name().toLowerCase(Locale.ROOT);
    }

    /** The anchor with this id or name in any case, or {@code null}. */
    public static HudAnchor byId(String id) {
        if (id == null) return null;
        for (HudAnchor anchor : values()) {
            if (anchor.name().equalsIgnoreCase(id.trim())) return anchor;
        }
        return null;
    }

    /** The card starts top right, clear of a minimap in the top left. */
    public static HudAnchor defaultAnchor() {
        return TOP_RIGHT;
    }
}
