package bili.dongsz.howtogo.client;

import bili.dongsz.howtogo.RoadConfig;
import bili.dongsz.howtogo.road.PlaceKind;
import bili.dongsz.howtogo.route.Destination;
import bili.dongsz.howtogo.route.DestinationSource;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

/**
 * Structures known to the RoadWeaver layer, offered as a destination source.
 *
 * <p>The destination list is rebuilt only when the layer's structure or alias revision changes.
 */
public final class RoadWeaverStructureSource implements DestinationSource {

    /** The source id this source announces. */
    public static final String ID = "roadweaver";

    /**
     * Start at -1 so the first call builds, provided the layer never reports -1.
     */
    private int builtRevision = -1;
    private int builtAliasRevision = -1;
    private List<Destination> built = List.of();

    @Override
    public String id() {
        return ID;
    }

    @Override
    public boolean isAvailable() {
        // Offered only when the option is on and at least one structure is known.
        return RoadConfig.roadWeaverStructures() && !RoadWeaverLayer.structures().isEmpty();
    }

    @Override
    public String displayName() {
        return "hud.howtogo.source.roadweaver";
    }

    @Override
    public boolean marksPlaces() {
        return true;
    }

    @Override
    public int priority() {
        return 40;
    }

    @Override
    public List<Destination> destinations() {
        final int revision = RoadWeaverLayer.revision();
        final int aliasRevision = RoadWeaverLayer.aliasRevision();
        // Both revisions are checked because an alias change alters names even when the structures
        // stay the same.
        if (revision == builtRevision && aliasRevision == builtAliasRevision) {
            return built;
        }
        final List<RoadWeaverLayer.Structure> structures = RoadWeaverLayer.structures();
        final List<Destination> out = new ArrayList<>(structures.size());
        for (RoadWeaverLayer.Structure structure : structures) {
            // The place id is the position: the layer keeps one structure per x/z, while many share an id.
            out.add(new Destination(nameOf(structure), structure.x(), structure.markerY(), structure.z(),
                    ID, Destination.NO_COLOR, PlaceKind.PLACE, structure.x() + "," + structure.z()));
        }
        // One immutable copy is returned and shared until a revision changes.
        built = List.copyOf(out);
        builtRevision = revision;
        builtAliasRevision = aliasRevision;
        return built;
    }

    /**
     * The display name for a single record — alias first, then translation, then a path fallback —
     * so every place showing one structure uses the same name.
     */
    public static String nameOf(RoadWeaverLayer.Structure structure) {
        final String alias = RoadWeaverLayer.aliasOf(structure);
        if (alias != null) {
            return alias;
        }
        final String id = structure.id();
        // Unknown ids are named by their x and z coordinates instead.
        if (RoadWeaverLayer.isUnknown(id)) {
            return Component.translatable("hud.howtogo.roadweaver.structure",
                    String.valueOf(structure.x()), String.valueOf(structure.z())).getString();
        }
        // An id that does not parse as a resource location is shown as it stands.
        final Identifier location = Identifier.tryParse(id.trim());
        if (location == null) {
            return id;
        }
        // For example "minecraft:ruined_portal" gives the key "structure.minecraft.ruined_portal".
        final String key = "structure." + location.getNamespace() + "." + location.getPath();
        /* Translation first; without one, vanilla ids get a prettified path and others the raw id. */
        final String translated = Component.translatable(key).getString();
        // A missing translation comes back as the key itself, which is how an untranslated
        // structure is detected.
        if (!translated.equals(key)) {
            return translated;
        }
        if ("minecraft".equals(location.getNamespace())) {
            return prettify(location.getPath());
        }
        return id;
    }

    /**
     * Turns {@code begin_dungeon} into {@code Begin dungeon}: separators become spaces and only the
     * first letter is upper-cased.
     */
    static String prettify(String path) {
        final String spaced = path.replace('_', ' ').replace('/', ' ').trim();
        // A path of only separators, such as "_", ends up empty and is returned as such.
        if (spaced.isEmpty()) {
            return spaced;
        }
        // The root locale keeps upper-casing independent of the player's language.
        // "ruined_portal/desert" becomes "Ruined portal desert".
        return spaced.substring(0, 1).toUpperCase(Locale.ROOT) + spaced.substring(1);
    }
}
