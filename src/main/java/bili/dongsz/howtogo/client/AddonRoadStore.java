package bili.dongsz.howtogo.client;

import bili.dongsz.howtogo.HowToGo;
import bili.dongsz.howtogo.api.PointKind;
import bili.dongsz.howtogo.api.RoadDataSources;
import bili.dongsz.howtogo.api.RoadDataWriter;
import bili.dongsz.howtogo.road.RoadClass;
import bili.dongsz.howtogo.road.RoadDirection;
import bili.dongsz.howtogo.road.RoadNetwork;
import bili.dongsz.howtogo.road.RoadNode;
import bili.dongsz.howtogo.road.RoadSegment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;

/**
 * The client store of every registered road data source's layers.
 *
 * <p>Each layer is built once into a <code>RoadNetwork</code>; the segments and nodes of the
 * current dimension are reassembled only when a layer or the dimension changes.</p>
 *
 * <p>A source that throws contributes nothing new this round; its previous layer and the
 * other sources' layers are unaffected.</p>
 *
 * <p>Leaving the world clears everything, so no layer is carried into the next one.</p>
 */
public final class AddonRoadStore {

    /** The layers each source has stated, keyed by source id and then by dimension. */
    private static final Map<String, Map<String, Layer>> LAYERS = new ConcurrentHashMap<>();
    /**
     * Dimension the lists were built for, null while no world is loaded. It is touched only from
     * tick and invalidate.
     */
    private static String boundDimension;

    /** The current dimension's segments. */
    private static volatile List<RoadSegment> segments = List.of();

    /** The current dimension's nodes. */
    private static volatile List<RoadNode> nodes = List.of();

    /** Bumps whenever the lists change, so a reader can tell it has new lists. */
    private static volatile int revision;

    private AddonRoadStore() {
    }

    /**
     * Reconciles with the registered sources, once a client tick.
     *
     * <p>A source's layer is read again when none is held for this dimension or its version
     * changed.</p>
     */
    public static void tick() {
        Minecraft mc = Minecraft.getInstance();
        ClientLevel level = mc.level;
        if (level == null) {
            // The clear happens once on leaving. Later ticks with no level find boundDimension
            // already null and do nothing.
            if (boundDimension != null) {
                boundDimension = null;
                LAYERS.clear();
                segments = List.of();
                nodes = List.of();
                revision++;
            }
            return;
        }
        String dimension = level.dimension().identifier().toString();
        boolean justSwitched = !dimension.equals(boundDimension);
        if (justSwitched) {
            boundDimension = dimension;
        }
        List<RoadDataSources.Entry> entries = RoadDataSources.all();
        // With no sources there is nothing to reread, but a switch still goes on so flatten
        // replaces the old dimension's lists with empty ones.
        if (entries.isEmpty() && !justSwitched) {
            return;
        }
        // A switch forces a rebuild even if every layer is current, because the published lists
        // still hold the previous dimension's roads.
        boolean changed = justSwitched;
        for (RoadDataSources.Entry entry : entries) {
            Map<String, Layer> byDimension = LAYERS.computeIfAbsent(entry.id(), id -> new ConcurrentHashMap<>());
            Layer held = byDimension.get(dimension);
            int version;
            try {
                version = entry.source().version();
            } catch (Throwable broken) {
                HowToGo.LOGGER.warn(
                    "[HowToGo] api | road data source '{}' failed to report a version; its layer is left as it was: {}",
                    entry.id(), broken.toString()
                );
                continue;
            }
            // Any different version, higher or lower, triggers a reread. Only an equal one is
            // skipped.
            if (held != null && held.version() == version) {
                continue;
            }
            RoadNetwork built = read(entry, dimension);
            // The held layer and its version stay unchanged, so the source is asked again on the
            // next tick.
            if (built == null) {
                continue;
            }
            byDimension.put(dimension, new Layer(version, built));
            changed = true;
        }
        if (changed) {
            flatten(entries, dimension);
        }
    }

    /** The current dimension's segments from every source. */
    public static List<RoadSegment> segments() {
        return segments;
    }

    /** The current dimension's nodes from every source. */
    public static List<RoadNode> nodes() {
        return nodes;
    }

    /** Bumped whenever the lists change. */
    public static int revision() {
        return revision;
    }

    /** Forgets every layer, so all are read again. */
    public static void invalidate() {
        // Clearing boundDimension makes the next tick treat the dimension as new and reread every
        // source.
        LAYERS.clear();
        segments = List.of();
        nodes = List.of();
        revision++;
        boundDimension = null;
    }

    private record Layer(int version, RoadNetwork network) {
    }

    private static RoadNetwork read(RoadDataSources.Entry entry, String dimension) {
        Builder builder = new Builder();
        try {
            entry.source().write(builder, dimension);
        } catch (Throwable failed) {
            // a source that throws may have written only part of its layer; the previous
            // layer is kept instead of a half-built one
            HowToGo.LOGGER.warn(
                "[HowToGo] api | road data source '{}' failed to state its layer in {}; its previous layer is kept: {}",
                entry.id(), dimension, failed.toString()
            );
            return null;
        }
        // Reached only if write returned normally, so a partly written builder is never kept.
        return builder.network();
    }

    private static void flatten(List<RoadDataSources.Entry> entries, String dimension) {
        List<RoadSegment> rebuiltSegments = new ArrayList<>();
        List<RoadNode> rebuiltNodes = new ArrayList<>();
        // Registration order decides the order, so an earlier source's segments always come before
        // a later source's.
        for (RoadDataSources.Entry entry : entries) {
            Map<String, Layer> byDimension = LAYERS.get(entry.id());
            if (byDimension == null) {
                continue;
            }
            Layer layer = byDimension.get(dimension);
            if (layer == null) {
                continue;
            }
            // segments and nodes are shared, not copied
            rebuiltSegments.addAll(layer.network().segments());
            rebuiltNodes.addAll(layer.network().nodes());
        }
        // The new lists are built aside and published by volatile writes. A reader sees the old
        // list or the new one, never a half-filled one.
        segments = Collections.unmodifiableList(rebuiltSegments);
        nodes = Collections.unmodifiableList(rebuiltNodes);
        // Bumped after both lists are set, so a reader that sees the new revision also sees the
        // new lists.
        revision++;
    }

    /**
     * The writer handed to a source. Anything it refuses throws, which refuses the
     * whole layer.
     */
    private static final class Builder implements RoadDataWriter {

        private final RoadNetwork network = new RoadNetwork();

        /** point id -> network node id. */
        private final Map<String, Integer> points = new HashMap<>();

        /** line ids, kept apart from point ids. */
        private final Set<String> lines = new HashSet<>();

        RoadNetwork network() {
            return network;
        }

        @Override
        public void point(String id, int x, int y, int z, String displayName, PointKind kind) {
            String key = id(id, "point");
            if (points.containsKey(key)) {
                throw new IllegalArgumentException("point id '" + key + "' was written twice");
            }
            if (kind == null) {
                throw new IllegalArgumentException("point '" + key + "' has no kind");
            }
            // The node gets its network id here. The map below is the only link from a source's
            // point id to it.
            RoadNode node = network.addNode(x, y, z, kind.nodeType(), displayName);
            // only place kinds carry a place tag
            if (kind.placeKind() != null) {
                node.setPlaceKind(kind.placeKind());
            }
            points.put(key, node.id());
        }

        @Override
        public void line(String id, String fromPoint, String toPoint, RoadClass roadClass, int level, boolean oneWay) {
            String key = id(id, "line");
            // Line ids are checked on their own, so a line may reuse a point's id.
            if (!lines.add(key)) {
                throw new IllegalArgumentException("line id '" + key + "' was written twice");
            }
            RoadNode from = endpoint(fromPoint, key, "from");
            RoadNode to = endpoint(toPoint, key, "to");
            // a line from a point to itself has zero length
            if (from.id() == to.id()) {
                throw new IllegalArgumentException(
                    "line '" + key + "' joins point '" + fromPoint + "' to itself");
            }
            if (roadClass == null) {
                throw new IllegalArgumentException("line '" + key + "' has no road class");
            }
            // The segment's height is taken from the from-point. The to-point's y is not used.
            RoadSegment segment = network.newSegment(roadClass, from.y(), 2);
            // Only x and z become vertices, giving a straight two-vertex segment.
            segment.addVertex(from.x(), from.z());
            segment.addVertex(to.x(), to.z());
            // attached to the named points directly rather than snapped to the nearest node
            segment.setFromNode(from.id());
            segment.setToNode(to.id());
            segment.setLayer(level);
            // FORWARD runs from fromPoint to toPoint, so a one-way line's travel direction follows
            // argument order.
            segment.setDirection(oneWay ? RoadDirection.FORWARD : RoadDirection.TWO_WAY);
            network.addSegment(segment);
        }

        private RoadNode endpoint(String pointId, String lineId, String end) {
            // trimmed the same way stored point ids are
            String key = pointId == null ? null : pointId.trim();
            Integer id = key == null ? null : points.get(key);
            if (id == null) {
                throw new IllegalArgumentException(
                    "line '" + lineId + "' names " + end + "-point '" + pointId + "' that was never written");
            }
            return network.node(id);
        }

        private static String id(String raw, String what) {
            if (raw == null || raw.isBlank()) {
                throw new IllegalArgumentException("a " + what + " was written with no id");
            }
            // ids are stored trimmed
            return raw.trim();
        }
    }
}
