package bili.dongsz.howtogo.road;

import java.util.Locale;

/** What a road segment is: the class decides its colour, width and who may travel it. */
public enum RoadClass {
    HIGHWAY,
    ROAD,
    PATH,
    RAIL,
    WATER,
    ICE;

    /** The id the config and the road file store, e.g. {@code "road"}. */
    public String id() {
        return name().toLowerCase(Locale.ROOT);
    }

    /** The class with this id, in any case and trimmed; {@code null} when there is none. */
    public static RoadClass byId(String id) {
        if (id == null) return null;
        String wanted = id.trim();
        for (RoadClass roadClass : values()) {
            if (roadClass.name().equalsIgnoreCase(wanted)) return roadClass;
        }
        return null;
    }
}
