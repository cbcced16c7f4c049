package bili.dongsz.howtogo.route;

import bili.dongsz.howtogo.road.RoadClass;

import java.util.EnumSet;
import java.util.Locale;
import java.util.Set;

import net.minecraft.network.chat.Component;

/** How the player travels: which road classes a trip may take. */
public enum TravelMode {
    /** On foot: paths, roads and the rest a person can walk. */
    WALK(EnumSet.of(RoadClass.HIGHWAY, RoadClass.ROAD, RoadClass.PATH, RoadClass.ICE)),
    /** By cart or horse: roads and highways. */
    DRIVE(EnumSet.of(RoadClass.HIGHWAY, RoadClass.ROAD)),
    /** On foot to and from the lines, riding the rails between. */
    TRANSIT(EnumSet.of(RoadClass.HIGHWAY, RoadClass.ROAD, RoadClass.PATH, RoadClass.ICE, RoadClass.RAIL));

    private final Set<RoadClass> classes;

    TravelMode(Set<RoadClass> classes) {
        this.classes = classes;
    }

    public boolean allows(RoadClass roadClass) {
        return roadClass != null && classes.contains(roadClass);
    }

    /** The mode after this one, wrapping from the last to the first. */
    public TravelMode next() {
        return values()[(ordinal() + 1) % values().length];
    }

    /** The mode's name in the player's language. */
    public String label() {
        return Component.translatable("hud.howtogo.mode." + id()).getString();
    }

    /** The id the config stores. */
    public String id() {
        return name().toLowerCase(Locale.ROOT);
    }

    /** The mode with this id or name in any case, or {@code null}. */
    public static TravelMode byId(String id) {
        if (id == null) return null;
        for (TravelMode mode : values()) {
            if (mode.name().equalsIgnoreCase(id.trim())) return mode;
        }
        return null;
    }
}
