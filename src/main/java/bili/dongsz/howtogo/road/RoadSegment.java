package bili.dongsz.howtogo.road;

import java.util.Arrays;

/** A stretch of road between two nodes, as a polyline of block x/z vertices. */
public final class RoadSegment {

    private final int id;
    private final RoadClass roadClass;
    private final int y;
    private int[] xs;
    private int[] zs;
    private int vertices;
    private int fromNode = -1;
    private int toNode = -1;
    private int layer;
    private RoadDirection direction = RoadDirection.TWO_WAY;
    private RoadCurve curve;
    private String name;

    /** {@code capacity} is how many vertices are expected; more still fit. */
    public RoadSegment(int id, RoadClass roadClass, int y, int capacity) {
        this.id = id;
        this.roadClass = roadClass;
        this.y = y;
        int room = Math.max(2, capacity);
        this.xs = new int[room];
        this.zs = new int[room];
    }

    public void addVertex(int x, int z) {
        if (vertices == xs.length) {
            xs = Arrays.copyOf(xs, vertices * 2);
            zs = Arrays.copyOf(zs, vertices * 2);
        }
        xs[vertices] = x;
        zs[vertices] = z;
        vertices++;
    }

    public int vertexCount() {
        return vertices;
    }

    public int x(int index) {
        return xs[index];
    }

    public int z(int index) {
        return zs[index];
    }

    public int id() {
        return id;
    }

    public RoadClass roadClass() {
        return roadClass;
    }

    public int y() {
        return y;
    }

    public int fromNode() {
        return fromNode;
    }

    public void setFromNode(int fromNode) {
        this.fromNode = fromNode;
    }

    public int toNode() {
        return toNode;
    }

    public void setToNode(int toNode) {
        this.toNode = toNode;
    }

    public int layer() {
        return layer;
    }

    public void setLayer(int layer) {
        this.layer = layer;
    }

    public RoadDirection direction() {
        return direction;
    }

    public void setDirection(RoadDirection direction) {
        this.direction = direction == null ? RoadDirection.TWO_WAY : direction;
    }

    /** The smoothed shape to draw, or {@code null} to draw the vertices as they are. */
    public RoadCurve curve() {
        return curve;
    }

    public void setCurve(RoadCurve curve) {
        this.curve = curve;
    }

    /** The road's name, or {@code null} for an unnamed road. */
    public String name() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
