package bili.dongsz.howtogo.api;

import bili.dongsz.howtogo.road.PlaceKind;
import bili.dongsz.howtogo.road.RoadNode;

/**
 * What a point <em>is</em>.
 *
 * <p>Each kind maps to one road-graph node type and, for places, one place kind, so a
 * point cannot be two things at once.</p>
 */
public enum PointKind {

    /** A geometry point with no meaning of its own. */
    JUNCTION(RoadNode.Type.JUNCTION, null),
    /** A place where a road ends. */
    ENDPOINT(RoadNode.Type.ENDPOINT, null),
    /** A place people go. */
    PLACE(RoadNode.Type.POI, PlaceKind.PLACE),
    /** A resource. */
    RESOURCE(RoadNode.Type.POI, PlaceKind.RESOURCE),
    /** A shop. */
    SHOP(RoadNode.Type.POI, PlaceKind.SHOP),
    /** A station. */
    STATION(RoadNode.Type.POI, PlaceKind.STATION);

    private final RoadNode.Type nodeType;
    private final PlaceKind placeKind;

    /**
     * placeKind is null exactly for the non-POI kinds. AddonRoadStore relies on that when deciding
     * whether to tag a node, so a new POI kind needs a non-null place kind.
     */
    PointKind(RoadNode.Type nodeType, PlaceKind placeKind) {
        this.nodeType = nodeType;
        this.placeKind = placeKind;
    }

    /** The road-graph type this kind is stored as. */
    public RoadNode.Type nodeType() {
        return nodeType;
    }

    /** The place classification, or {@code null} for non-places. */
    public PlaceKind placeKind() {
        return placeKind;
    }
}
