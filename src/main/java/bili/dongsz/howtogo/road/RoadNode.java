package bili.dongsz.howtogo.road;

/** A point of the road graph: where roads meet or end, or a place the player named. */
public final class RoadNode {

    /** What the node is in the graph. */
    public enum Type {
        JUNCTION,
        ENDPOINT,
        /** A place the player named (source {@code poi}, place id = node id). */
        POI
    }

    private final int id;
    private final int x;
    private final int y;
    private final int z;
    private final Type type;
    private String name;
    private PlaceKind placeKind;

    public RoadNode(int id, int x, int y, int z, Type type, String name) {
        this.id = id;
        this.x = x;
        this.y = y;
        this.z = z;
        this.type = type;
        this.name = name;
    }

    public int id() {
        return id;
    }

    public int x() {
        return x;
    }

    public int y() {
        return y;
    }

    public int z() {
        return z;
    }

    public Type type() {
        return type;
    }

    /** The name the player gave, or {@code null}. */
    public String name() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /** The place kind of a POI, {@code null} when none was set. */
    public PlaceKind placeKind() {
        return placeKind;
    }

    public void setPlaceKind(PlaceKind placeKind) {
        this.placeKind = placeKind;
    }
}
