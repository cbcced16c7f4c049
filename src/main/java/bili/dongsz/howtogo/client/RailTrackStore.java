package bili.dongsz.howtogo.client;

import bili.dongsz.howtogo.HowToGo;
import bili.dongsz.howtogo.RoadConfig;
import bili.dongsz.howtogo.road.RoadClass;
import bili.dongsz.howtogo.road.RoadCurve;
import bili.dongsz.howtogo.road.RoadNetwork;
import bili.dongsz.howtogo.road.RoadNode;
import bili.dongsz.howtogo.road.RoadSegment;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.phys.Vec3;
import net.neoforged.fml.ModList;

/**
 * Create's train tracks in the current dimension, as a network of {@link RoadClass#RAIL} segments
 * for the map and for TRANSIT routing.
 *
 * <p>Create's client railway manager is read through reflection, because the mod is optional:
 * its track graphs, each graph's nodes (a position and a dimension) and the tracks between them,
 * a bend sampled along its curve. A run of track through nodes that join only two tracks becomes one
 * segment, from a junction or an end to the next; {@link RailNameStore} names it by those ends. The
 * graphs are read again when they change (their node counts and checksums), when the rail names
 * change, and in another level. Binding is tried once; whatever fails leaves the network empty or
 * as last read, with one log line.</p>
 */
public final class RailTrackStore {

    private static final String MOD_ID = "create";

    /** Points sampled along a bend, beyond its start. */
    private static final int CURVE_STEPS = 16;

    private static volatile RoadNetwork network = new RoadNetwork();
    /** What the network was read from; {@code null} when nothing was read. */
    private static String signature;

    private static boolean resolved;
    private static boolean available;
    private static boolean failureReported;

    private static Field railwaysField;
    private static Field trackNetworksField;
    private static Method nodesMethod;
    private static Method locateNodeMethod;
    private static Method connectionsFromMethod;
    /** Optional; part of the signature. Null on a version without it. */
    private static Method checksumMethod;
    private static Method locationPositionMethod;
    private static Method locationDimensionMethod;
    private static Method turnMethod;
    private static Method positionMethod;

    private RailTrackStore() {
    }

    /**
     * The train tracks of the current dimension; an empty network when {@code createTrainTracks} is
     * off, Create is not loaded or unreadable, or there is no world.
     */
    public static RoadNetwork network() {
        refresh();
        return network;
    }

    /** Drops the reading; the next {@link #network()} reads the tracks again if it may. */
    public static synchronized void invalidate() {
        signature = null;
        network = new RoadNetwork();
    }

    private static synchronized void refresh() {
        ClientLevel level = Minecraft.getInstance().level;
        if (!RoadConfig.createTrainTracks() || level == null || !resolve()) {
            if (signature != null) invalidate();
            return;
        }
        String current = null;
        try {
            Map<?, ?> graphs = graphs();
            current = signatureOf(level, graphs);
            if (current.equals(signature)) return;
            network = build(graphs, level.dimension());
            signature = current;
        } catch (ReflectiveOperationException | RuntimeException cause) {
            // The previous reading is kept, and these tracks are not tried again until they change.
            if (current != null) signature = current;
            if (!failureReported) {
                failureReported = true;
                HowToGo.LOGGER.warn("[HowToGo] could not read Create's train tracks; the previous reading is kept: {}",
                        cause.toString());
            }
        }
    }

    private static Map<?, ?> graphs() throws ReflectiveOperationException {
        Object railways = railwaysField.get(null);
        Object graphs = railways == null ? null : trackNetworksField.get(railways);
        return graphs instanceof Map<?, ?> map ? map : Map.of();
    }

    /** Changes when a graph is added, dropped or changed, the rail names change, or the level does. */
    private static String signatureOf(ClientLevel level, Map<?, ?> graphs) throws ReflectiveOperationException {
        StringBuilder out = new StringBuilder();
        out.append(System.identityHashCode(level)).append('|').append(RailNameStore.revision());
        for (Map.Entry<?, ?> entry : graphs.entrySet()) {
            Object graph = entry.getValue();
            out.append('|').append(entry.getKey()).append(':').append(((Set<?>) nodesMethod.invoke(graph)).size());
            if (checksumMethod != null) out.append(':').append(checksumMethod.invoke(graph));
        }
        return out.toString();
    }

    /** A track between two graph nodes: its points (x, y, z) from {@code a} to {@code b}. */
    private record Track(Object a, Object b, List<double[]> points) {
        Object other(Object node) {
            return node == a ? b : a;
        }

        List<double[]> from(Object node) {
            if (node == a) return points;
            List<double[]> back = new ArrayList<>(points);
            Collections.reverse(back);
            return back;
        }
    }

    private static RoadNetwork build(Map<?, ?> graphs, Object dimension) throws ReflectiveOperationException {
        // Graph nodes are told apart by identity; each lists the tracks that meet there.
        Map<Object, double[]> positions = new IdentityHashMap<>();
        Map<Object, List<Track>> tracksAt = new IdentityHashMap<>();
        List<Object> order = new ArrayList<>();
        List<Track> tracks = new ArrayList<>();
        for (Object graph : graphs.values()) {
            List<Object> nodes = new ArrayList<>();
            for (Object location : (Set<?>) nodesMethod.invoke(graph)) {
                if (!dimension.equals(locationDimensionMethod.invoke(location))) continue;
                Object node = locateNodeMethod.invoke(graph, location);
                if (node == null) continue;
                positions.put(node, xyz((Vec3) locationPositionMethod.invoke(location)));
                tracksAt.put(node, new ArrayList<>());
                nodes.add(node);
            }
            // Each track is listed from both of its nodes; it is taken from the first one seen.
            Set<Object> done = Collections.newSetFromMap(new IdentityHashMap<>());
            for (Object node : nodes) {
                for (Map.Entry<?, ?> entry : ((Map<?, ?>) connectionsFromMethod.invoke(graph, node)).entrySet()) {
                    Object other = entry.getKey();
                    // A track into another dimension, or back onto its own node, is not drawn.
                    if (other == node || done.contains(other) || !positions.containsKey(other)) continue;
                    Track track = new Track(node, other, sample(graph, entry.getValue(), positions.get(node), positions.get(other)));
                    tracks.add(track);
                    tracksAt.get(node).add(track);
                    tracksAt.get(other).add(track);
                }
                done.add(node);
            }
            order.addAll(nodes);
        }

        RoadNetwork built = new RoadNetwork();
        Map<Object, RoadNode> roadNodes = new IdentityHashMap<>();
        Set<Track> used = Collections.newSetFromMap(new IdentityHashMap<>());
        // Runs start at junctions and ends; what is left are closed loops.
        for (Object node : order) {
            if (tracksAt.get(node).size() == 2) continue;
            for (Track track : tracksAt.get(node)) {
                if (!used.contains(track)) addRun(built, roadNodes, positions, tracksAt, used, node, track);
            }
        }
        for (Track track : tracks) {
            if (!used.contains(track)) addRun(built, roadNodes, positions, tracksAt, used, track.a(), track);
        }
        return built;
    }

    /** The track's points from {@code a} to {@code b}: its ends, and along a bend its curve. */
    private static List<double[]> sample(Object graph, Object edge, double[] a, double[] b) throws ReflectiveOperationException {
        List<double[]> points = new ArrayList<>();
        points.add(a);
        if (Boolean.TRUE.equals(turnMethod.invoke(edge))) {
            List<double[]> bend = new ArrayList<>();
            for (int step = 1; step < CURVE_STEPS; step++) {
                bend.add(xyz((Vec3) positionMethod.invoke(edge, graph, (double) step / CURVE_STEPS)));
            }
            // A curve given from the far end is turned round.
            if (!bend.isEmpty() && distance(bend.get(0), b) < distance(bend.get(0), a)) Collections.reverse(bend);
            points.addAll(bend);
        }
        points.add(b);
        return points;
    }

    /** Follows track from {@code start} through nodes joining two tracks, and adds it as one segment. */
    private static void addRun(RoadNetwork built, Map<Object, RoadNode> roadNodes, Map<Object, double[]> positions,
                               Map<Object, List<Track>> tracksAt, Set<Track> used, Object start, Track first) {
        List<double[]> points = new ArrayList<>();
        Object at = start;
        Track track = first;
        while (track != null && used.add(track)) {
            List<double[]> along = track.from(at);
            points.addAll(points.isEmpty() ? along : along.subList(1, along.size()));
            at = track.other(at);
            List<Track> here = tracksAt.get(at);
            if (at == start || here.size() != 2) break;
            track = here.get(0) == track ? here.get(1) : here.get(0);
        }

        RoadSegment segment = built.newSegment(RoadClass.RAIL, floor(points.get(0)[1]), points.size());
        List<double[]> flat = new ArrayList<>(points.size());
        for (double[] point : points) {
            int x = floor(point[0]);
            int z = floor(point[2]);
            int last = segment.vertexCount() - 1;
            if (last < 0 || segment.x(last) != x || segment.z(last) != z) segment.addVertex(x, z);
            flat.add(new double[]{point[0], point[2]});
        }
        // A run within one block draws nothing and leads nowhere.
        if (segment.vertexCount() < 2) return;
        segment.setFromNode(roadNode(built, roadNodes, positions, tracksAt, start).id());
        segment.setToNode(roadNode(built, roadNodes, positions, tracksAt, at).id());
        segment.setCurve(RoadCurve.precise(flat));
        int last = segment.vertexCount() - 1;
        segment.setName(RailNameStore.nameOf(segment.x(0), segment.z(0), segment.x(last), segment.z(last)));
        built.addSegment(segment);
    }

    private static RoadNode roadNode(RoadNetwork built, Map<Object, RoadNode> roadNodes, Map<Object, double[]> positions,
                                     Map<Object, List<Track>> tracksAt, Object node) {
        return roadNodes.computeIfAbsent(node, key -> {
            double[] at = positions.get(key);
            RoadNode.Type type = tracksAt.get(key).size() == 1 ? RoadNode.Type.ENDPOINT : RoadNode.Type.JUNCTION;
            return built.addNode(floor(at[0]), floor(at[1]), floor(at[2]), type, null);
        });
    }

    private static double[] xyz(Vec3 position) {
        return new double[]{position.x(), position.y(), position.z()};
    }

    private static double distance(double[] a, double[] b) {
        return Math.hypot(a[0] - b[0], a[2] - b[2]);
    }

    private static int floor(double value) {
        return (int) Math.floor(value);
    }

    private static boolean resolve() {
        if (!modLoaded()) return false;
        // Binding is tried once per session.
        if (resolved) return available;
        resolved = true;
        try {
            Class<?> client = load("com.simibubi.create.CreateClient");
            Class<?> manager = load("com.simibubi.create.content.trains.GlobalRailwayManager");
            Class<?> graph = load("com.simibubi.create.content.trains.graph.TrackGraph");
            Class<?> node = load("com.simibubi.create.content.trains.graph.TrackNode");
            Class<?> location = load("com.simibubi.create.content.trains.graph.TrackNodeLocation");
            Class<?> edge = load("com.simibubi.create.content.trains.graph.TrackEdge");
            railwaysField = client.getField("RAILWAYS");
            trackNetworksField = manager.getField("trackNetworks");
            nodesMethod = graph.getMethod("getNodes");
            locateNodeMethod = graph.getMethod("locateNode", location);
            connectionsFromMethod = graph.getMethod("getConnectionsFrom", node);
            locationPositionMethod = location.getMethod("getLocation");
            locationDimensionMethod = location.getMethod("getDimension");
            turnMethod = edge.getMethod("isTurn");
            positionMethod = edge.getMethod("getPosition", graph, double.class);
            try {
                checksumMethod = graph.getMethod("getChecksum");
            } catch (NoSuchMethodException absent) {
                checksumMethod = null;
            }
            available = true;
            HowToGo.LOGGER.info("[HowToGo] Create's train tracks are readable");
        } catch (ReflectiveOperationException | LinkageError | RuntimeException cause) {
            available = false;
            HowToGo.LOGGER.warn("[HowToGo] Create's train tracks are unavailable under this version ({}); "
                    + "no rails are read from it, and nothing else changes", cause.toString());
        }
        return available;
    }

    private static Class<?> load(String name) throws ClassNotFoundException {
        // Loads without initializing the class, so no Create static code runs here.
        return Class.forName(name, false, RailTrackStore.class.getClassLoader());
    }

    private static boolean modLoaded() {
        try {
            return ModList.get() != null && ModList.get().isLoaded(MOD_ID);
        } catch (RuntimeException | LinkageError notBootstrapped) {
            return false;
        }
    }
}
