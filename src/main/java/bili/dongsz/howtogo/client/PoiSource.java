/*
 * Turns the player's POI nodes from the road store into routing destinations under the manual
 * place source, which is always available and marks places. Each call walks the store's nodes
 * again and builds a new list, so it reflects any node added since.
 */
package bili.dongsz.howtogo.client;

import bili.dongsz.howtogo.place.PlaceSources;
import bili.dongsz.howtogo.road.PlaceKind;
import bili.dongsz.howtogo.road.RoadNode;
import bili.dongsz.howtogo.route.Destination;
import bili.dongsz.howtogo.route.DestinationSource;

import java.util.ArrayList;
import java.util.List;

/** The player's own places: the named POI nodes of {@link RoadStore}, place id = node id. */
public final class PoiSource implements DestinationSource {

    @Override
    public String id() {
        return PlaceSources.MANUAL;
    }

    @Override
    public boolean isAvailable() {
        return true;
    }

    @Override
    public String displayName() {
        return PlaceSources.labelKey(PlaceSources.MANUAL);
    }

    @Override
    public List<Destination> destinations() {
        List<Destination> out = new ArrayList<>();
        for (RoadNode node : RoadStore.get().nodes()) {
            // Junctions, endpoints and other non-POI nodes are skipped.
            if (node.type() != RoadNode.Type.POI) continue;
            // A null or blank name falls back to the id, so node 42 is listed as "#42".
            String name = node.name() == null || node.name().isBlank() ? "#" + node.id() : node.name();
            // A node without a kind is listed as a generic place.
            PlaceKind kind = node.placeKind() == null ? PlaceKind.PLACE : node.placeKind();
            out.add(new Destination(name, node.x(), node.y(), node.z(), id(), Destination.NO_COLOR, kind,
                    Integer.toString(node.id())));
        }
        return out;
    }

    @Override
    public boolean marksPlaces() {
        return true;
    }

    /** The player's own places come first. */
    @Override
    public int priority() {
        return 10;
    }
}
