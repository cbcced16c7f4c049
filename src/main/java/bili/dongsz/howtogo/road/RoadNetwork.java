package bili.dongsz.howtogo.road;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/** A road graph: nodes by id and the segments between them. */
public final class RoadNetwork {

    private final Map<Integer, RoadNode> nodes = new TreeMap<>();
    private final Map<Integer, RoadSegment> segments = new TreeMap<>();
    private int nextNodeId = 1;
    private int nextSegmentId = 1;

    /** Adds a node with a fresh id and returns it. */
    public synchronized RoadNode addNode(int x, int y, int z, RoadNode.Type type, String name) {
        RoadNode node = new RoadNode(nextNodeId, x, y, z, type, name);
        putNode(node);
        return node;
    }

    /** Adds or replaces the node under its own id. */
    public synchronized void putNode(RoadNode node) {
        nodes.put(node.id(), node);
        nextNodeId = Math.max(nextNodeId, node.id() + 1);
    }

    /** The node with this id, or {@code null}. */
    public synchronized RoadNode node(int id) {
        return nodes.get(id);
    }

    /** A new segment with a fresh id, not yet added. */
    public synchronized RoadSegment newSegment(RoadClass roadClass, int y, int capacity) {
        return new RoadSegment(nextSegmentId++, roadClass, y, capacity);
    }

    /** Adds a segment made by {@link #newSegment}. */
    public synchronized void addSegment(RoadSegment segment) {
        putSegment(segment);
    }

    /** Adds or replaces the segment under its own id. */
    public synchronized void putSegment(RoadSegment segment) {
        segments.put(segment.id(), segment);
        nextSegmentId = Math.max(nextSegmentId, segment.id() + 1);
    }

    /** The segments, in id order, as a read-only view. */
    public Collection<RoadSegment> segments() {
        return Collections.unmodifiableCollection(segments.values());
    }

    /** The nodes, in id order, as a read-only view. */
    public Collection<RoadNode> nodes() {
        return Collections.unmodifiableCollection(nodes.values());
    }

    /** A copy of the segments in id order that later changes do not touch. */
    public synchronized List<RoadSegment> segmentsSnapshot() {
        return new ArrayList<>(segments.values());
    }

    public synchronized int segmentCount() {
        return segments.size();
    }

    public synchronized int nodeCount() {
        return nodes.size();
    }
}
