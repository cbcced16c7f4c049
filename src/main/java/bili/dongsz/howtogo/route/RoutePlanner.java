package bili.dongsz.howtogo.route;

import bili.dongsz.howtogo.road.RoadClass;
import bili.dongsz.howtogo.road.RoadDirection;
import bili.dongsz.howtogo.road.RoadNetwork;
import bili.dongsz.howtogo.road.RoadNode;
import bili.dongsz.howtogo.road.RoadSegment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.function.IntFunction;

/**
 * Plans the quickest route for a {@link TravelMode} over road layers and, in TRANSIT, transit lines.
 *
 * <p>Every vertex of every segment the mode may use is a point of the graph. Vertices at the same
 * block are one point; vertices of different layers within a block of each other are joined; a
 * segment's end is joined to its layer's node of that id. Driving keeps {@link RoadDirection#FORWARD}
 * segments one way (vertex order, from-node to to-node), and so does riding a rail; walking goes both
 * ways. The network is reached off-road, walked straight, within {@link Settings#walkOffroadBlocks}
 * of the start and of the destination, and the destination directly when it is that close to the
 * start. In TRANSIT a stop is walked to within {@link Settings#stationSnapBlocks} of a road (or within
 * the off-road reach of the start and destination), boarded after {@link Settings#transitWaitSeconds},
 * ridden through its later stops and left at any of them.</p>
 *
 * <p>Pure: no game state is read, the caller hands in layers, lines and settings.</p>
 */
public final class RoutePlanner {

    /** Walking pace, blocks a second. */
    static final double WALK_SPEED = 4.3;
    /** Driving pace on a road, blocks a second. */
    static final double DRIVE_ROAD_SPEED = 8.0;
    /** Driving pace on a highway, blocks a second. */
    private static final double DRIVE_HIGHWAY_SPEED = 14.0;
    /** Riding pace on a rail in TRANSIT, blocks a second. */
    private static final double RAIL_SPEED = 8.0;
    /** Turns up to this many degrees either way are going straight on, and are no maneuver. */
    public static final double STRAIGHT_DEGREES = 25.0;
    /** Off-road walks shorter than this do not make their turn onto or off a road a maneuver. */
    private static final double MIN_OFFROAD_TURN_BLOCKS = 3.0;
    /** How far before and after a turn the headings are measured. */
    private static final double HEADING_SPAN = 8.0;

    /** The planner's settings, as {@code RoadConfig} holds them. */
    public record Settings(double walkOffroadBlocks, boolean fallBackToWalkingWhenSlower,
                           double transitWaitSeconds, double stationSnapBlocks) {
    }

    /**
     * One road layer: its segments, and the lookup of its nodes by id ({@code null} when its ids do
     * not name one node each).
     */
    public record Layer(Collection<RoadSegment> segments, IntFunction<RoadNode> nodes) {

        /** The layer of a network; {@code null} for none. */
        public static Layer of(RoadNetwork network) {
            if (network == null) return null;
            return new Layer(network.segmentsSnapshot(), network::node);
        }

        /**
         * A layer of loose segments and nodes (as {@code AddonRoadStore} publishes them); the node
         * ids are used only when no two nodes share one.
         */
        public static Layer of(Collection<RoadSegment> segments, Collection<RoadNode> nodes) {
            if (segments == null) return null;
            Map<Integer, RoadNode> byId = new HashMap<>();
            boolean unique = true;
            if (nodes != null) {
                for (RoadNode node : nodes) {
                    if (byId.put(node.id(), node) != null) {
                        unique = false;
                        break;
                    }
                }
            }
            return new Layer(List.copyOf(segments), unique ? byId::get : null);
        }
    }

    private RoutePlanner() {
    }

    /** {@link #plan(double, double, double, double, TravelMode, Function, List, Settings)} over the same layers for every mode. */
    static Route plan(double fromX, double fromZ, double toX, double toZ, TravelMode mode,
                             List<Layer> layers, List<TransitLine> lines, Settings settings) {
        return plan(fromX, fromZ, toX, toZ, mode, ignored -> layers, lines, settings);
    }

    /**
     * The quickest route from ({@code fromX}, {@code fromZ}) to ({@code toX}, {@code toZ}) in
     * {@code mode} (WALK when null), or {@link Route#NONE}. With
     * {@link Settings#fallBackToWalkingWhenSlower}, a DRIVE or TRANSIT route slower than walking (or
     * missing where a walk exists) gives way to the walking route, marked {@link Route#isFallback()}.
     *
     * @param layersFor the road layers for a mode (asked for {@code mode}, and for WALK when falling back)
     * @param lines     the transit lines, ridden in TRANSIT only; may be null
     */
    public static Route plan(double fromX, double fromZ, double toX, double toZ, TravelMode mode,
                             Function<TravelMode, List<Layer>> layersFor, List<TransitLine> lines,
                             Settings settings) {
        TravelMode chosen = mode == null ? TravelMode.WALK : mode;
        Route route = planMode(fromX, fromZ, toX, toZ, chosen, layersFor.apply(chosen), lines, settings);
        if (chosen == TravelMode.WALK || !settings.fallBackToWalkingWhenSlower()) return route;
        Route walk = planMode(fromX, fromZ, toX, toZ, TravelMode.WALK, layersFor.apply(TravelMode.WALK),
                null, settings);
        if (!walk.isPresent()) return route;
        if (!route.isPresent() || walk.totalSeconds() < route.totalSeconds() - 1.0e-6) return walk.asFallback();
        return route;
    }

    /** Whether {@code mode} may travel {@code segment} only from its first vertex to its last. */
    private static boolean oneWay(TravelMode mode, RoadSegment segment) {
        return segment.direction() == RoadDirection.FORWARD
                && (mode == TravelMode.DRIVE || segment.roadClass() == RoadClass.RAIL);
    }

    /** The pace of {@code mode} along a segment of {@code roadClass}, blocks a second. */
    private static double speed(TravelMode mode, RoadClass roadClass) {
        if (mode == TravelMode.DRIVE) {
            return roadClass == RoadClass.HIGHWAY ? DRIVE_HIGHWAY_SPEED : DRIVE_ROAD_SPEED;
        }
        if (mode == TravelMode.TRANSIT && roadClass == RoadClass.RAIL) return RAIL_SPEED;
        return WALK_SPEED;
    }

    // ---------------------------------------------------------------------------------------------
    // The graph

    private enum EdgeKind { ROAD, LINK, OFFROAD, WAIT, RIDE, ALIGHT }

    private record Edge(int to, double seconds, double length, EdgeKind kind, RoadSegment segment,
                        int line, int stop) {
    }

    /** A segment's edge, for reaching it off-road. */
    private record Span(RoadSegment segment, int index, int a, int b, boolean oneWay, double speed) {
    }

    /** Where a point meets a segment: the graph point there, its edge and how far along it. */
    private record Attach(Span span, double t, int node, double distance) {
    }

    private static final class Graph {
        double[] xs = new double[64];
        double[] zs = new double[64];
        long[] masks = new long[64];
        /** Road edges at each point, both ways counted once: how many ways lead on from it. */
        int[] degrees = new int[64];
        final List<List<Edge>> out = new ArrayList<>();
        final BlockIndex byBlock = new BlockIndex();
        int size;

        int add(double x, double z) {
            if (size == xs.length) {
                xs = Arrays.copyOf(xs, size * 2);
                zs = Arrays.copyOf(zs, size * 2);
                masks = Arrays.copyOf(masks, size * 2);
                degrees = Arrays.copyOf(degrees, size * 2);
            }
            xs[size] = x;
            zs[size] = z;
            out.add(new ArrayList<>(2));
            return size++;
        }

        int block(int x, int z, long mask) {
            int node = byBlock.get(x, z);
            if (node < 0) {
                node = add(x, z);
                byBlock.put(x, z, node);
            }
            masks[node] |= mask;
            return node;
        }

        void edge(int from, int to, double seconds, double length, EdgeKind kind, RoadSegment segment,
                  int line, int stop) {
            out.get(from).add(new Edge(to, seconds, length, kind, segment, line, stop));
        }

        void touch(int a, int b) {
            degrees[a]++;
            degrees[b]++;
        }

        int degree(int node) {
            return node < degrees.length ? degrees[node] : 0;
        }

        double distance(int a, int b) {
            return Math.hypot(xs[a] - xs[b], zs[a] - zs[b]);
        }
    }

    /** Block x/z to graph point, open addressing without boxing; -1 when absent. */
    private static final class BlockIndex {
        private long[] keys = new long[1024];
        private int[] values = new int[1024];
        private boolean[] used = new boolean[1024];
        private int count;

        int get(int x, int z) {
            long key = key(x, z);
            int mask = keys.length - 1;
            for (int i = slot(key, mask); used[i]; i = (i + 1) & mask) {
                if (keys[i] == key) return values[i];
            }
            return -1;
        }

        void put(int x, int z, int value) {
            if ((count + 1) * 2 > keys.length) grow();
            insert(key(x, z), value);
        }

        private void insert(long key, int value) {
            int mask = keys.length - 1;
            int i = slot(key, mask);
            while (used[i]) {
                if (keys[i] == key) {
                    values[i] = value;
                    return;
                }
                i = (i + 1) & mask;
            }
            used[i] = true;
            keys[i] = key;
            values[i] = value;
            count++;
        }

        private void grow() {
            long[] oldKeys = keys;
            int[] oldValues = values;
            boolean[] oldUsed = used;
            keys = new long[oldKeys.length * 2];
            values = new int[oldKeys.length * 2];
            used = new boolean[oldKeys.length * 2];
            count = 0;
            for (int i = 0; i < oldKeys.length; i++) {
                if (oldUsed[i]) insert(oldKeys[i], oldValues[i]);
            }
        }

        private static long key(int x, int z) {
            return ((long) x << 32) ^ (z & 0xffffffffL);
        }

        private static int slot(long key, int mask) {
            long h = key * 0x9E3779B97F4A7C15L;
            return (int) (h ^ (h >>> 32)) & mask;
        }
    }

    private static Route planMode(double fromX, double fromZ, double toX, double toZ, TravelMode mode,
                                  List<Layer> layers, List<TransitLine> lines, Settings settings) {
        Graph graph = new Graph();
        List<Span> spans = new ArrayList<>();
        double maxSpeed = WALK_SPEED;

        int layerIndex = 0;
        if (layers != null) {
            for (Layer layer : layers) {
                if (layer == null || layer.segments() == null) continue;
                long mask = 1L << Math.min(layerIndex++, 63);
                for (RoadSegment segment : layer.segments()) {
                    if (segment == null || !mode.allows(segment.roadClass()) || segment.vertexCount() < 2) continue;
                    boolean oneWay = oneWay(mode, segment);
                    double speed = speed(mode, segment.roadClass());
                    maxSpeed = Math.max(maxSpeed, speed);
                    int previous = graph.block(segment.x(0), segment.z(0), mask);
                    int first = previous;
                    for (int i = 1; i < segment.vertexCount(); i++) {
                        int next = graph.block(segment.x(i), segment.z(i), mask);
                        if (next == previous) continue;
                        double length = graph.distance(previous, next);
                        graph.edge(previous, next, length / speed, length, EdgeKind.ROAD, segment, -1, -1);
                        if (!oneWay) graph.edge(next, previous, length / speed, length, EdgeKind.ROAD, segment, -1, -1);
                        graph.touch(previous, next);
                        spans.add(new Span(segment, i - 1, previous, next, oneWay, speed));
                        previous = next;
                    }
                    if (layer.nodes() != null) {
                        joinToNode(graph, layer.nodes().apply(segment.fromNode()), first, mask);
                        joinToNode(graph, layer.nodes().apply(segment.toNode()), previous, mask);
                    }
                }
            }
        }
        joinLayers(graph);

        int start = graph.add(fromX, fromZ);
        int goal = graph.add(toX, toZ);
        double reach = Math.max(0.0, settings.walkOffroadBlocks());
        if (Math.hypot(toX - fromX, toZ - fromZ) <= reach) {
            offroad(graph, start, goal);
        }
        List<Attach> fromStart = attach(graph, spans, fromX, fromZ, reach);
        List<Attach> toGoal = attach(graph, spans, toX, toZ, reach);
        for (Attach a : fromStart) {
            offroad(graph, start, a.node());
            leave(graph, a);
        }
        for (Attach a : toGoal) {
            offroad(graph, a.node(), goal);
            enter(graph, a);
        }
        for (Attach a : fromStart) {
            for (Attach b : toGoal) {
                if (a.span() != b.span()) continue;
                if (b.t() < a.t() && a.span().oneWay()) continue;
                double length = Math.abs(b.t() - a.t()) * graph.distance(a.span().a(), a.span().b());
                graph.edge(a.node(), b.node(), length / a.span().speed(), length, EdgeKind.ROAD,
                        a.span().segment(), -1, -1);
            }
        }

        if (mode == TravelMode.TRANSIT && lines != null) {
            maxSpeed = Math.max(maxSpeed, addLines(graph, spans, lines, start, goal, settings));
        }

        Edge[] via = new Edge[graph.size];
        int[] from = new int[graph.size];
        if (!search(graph, start, goal, maxSpeed, via, from)) return Route.NONE;

        List<Edge> path = new ArrayList<>();
        List<Integer> tails = new ArrayList<>();
        for (int node = goal; node != start; node = from[node]) {
            path.add(via[node]);
            tails.add(from[node]);
        }
        Collections.reverse(path);
        Collections.reverse(tails);
        return build(graph, mode, start, path, tails, lines);
    }

    private static void joinToNode(Graph graph, RoadNode node, int vertex, long mask) {
        if (node == null) return;
        int at = graph.block(node.x(), node.z(), mask);
        if (at == vertex) return;
        double length = graph.distance(at, vertex);
        graph.edge(at, vertex, length / WALK_SPEED, length, EdgeKind.LINK, null, -1, -1);
        graph.edge(vertex, at, length / WALK_SPEED, length, EdgeKind.LINK, null, -1, -1);
        graph.touch(at, vertex);
    }

    /** Joins points of different layers that lie within a block of each other. */
    private static void joinLayers(Graph graph) {
        int roadPoints = graph.size;
        for (int node = 0; node < roadPoints; node++) {
            int x = (int) graph.xs[node];
            int z = (int) graph.zs[node];
            for (int dx = -1; dx <= 1; dx++) {
                for (int dz = -1; dz <= 1; dz++) {
                    if (dx == 0 && dz == 0) continue;
                    int other = graph.byBlock.get(x + dx, z + dz);
                    if (other < node) continue;
                    long a = graph.masks[node];
                    long b = graph.masks[other];
                    // Points of one layer alone are joined only by that layer's own segments.
                    if (a == b && Long.bitCount(a) == 1) continue;
                    double length = graph.distance(node, other);
                    graph.edge(node, other, length / WALK_SPEED, length, EdgeKind.LINK, null, -1, -1);
                    graph.edge(other, node, length / WALK_SPEED, length, EdgeKind.LINK, null, -1, -1);
                    graph.touch(node, other);
                }
            }
        }
    }

    private static void offroad(Graph graph, int from, int to) {
        double length = graph.distance(from, to);
        graph.edge(from, to, length / WALK_SPEED, length, EdgeKind.OFFROAD, null, -1, -1);
    }

    /** For each segment within {@code reach} of the point, the nearest place on it. */
    private static List<Attach> attach(Graph graph, List<Span> spans, double x, double z, double reach) {
        Map<RoadSegment, Attach> best = new HashMap<>();
        for (Span span : spans) {
            double ax = graph.xs[span.a()];
            double az = graph.zs[span.a()];
            double dx = graph.xs[span.b()] - ax;
            double dz = graph.zs[span.b()] - az;
            double len2 = dx * dx + dz * dz;
            double t = len2 <= 1.0e-12 ? 0.0 : Math.max(0.0, Math.min(1.0, ((x - ax) * dx + (z - az) * dz) / len2));
            double distance = Math.hypot(x - (ax + dx * t), z - (az + dz * t));
            if (distance > reach) continue;
            Attach known = best.get(span.segment());
            if (known == null || distance < known.distance()) best.put(span.segment(), new Attach(span, t, -1, distance));
        }
        List<Attach> result = new ArrayList<>();
        for (Attach a : best.values()) {
            Span span = a.span();
            int node;
            if (a.t() <= 1.0e-9) node = span.a();
            else if (a.t() >= 1.0 - 1.0e-9) node = span.b();
            else {
                double ax = graph.xs[span.a()];
                double az = graph.zs[span.a()];
                node = graph.add(ax + (graph.xs[span.b()] - ax) * a.t(), az + (graph.zs[span.b()] - az) * a.t());
            }
            result.add(new Attach(span, a.t(), node, a.distance()));
        }
        // Deterministic order: nearest first.
        result.sort((p, q) -> Double.compare(p.distance(), q.distance()));
        return result;
    }

    /** Edges from a place inside a segment's edge on to its ends. */
    private static void leave(Graph graph, Attach at) {
        Span span = at.span();
        if (at.node() == span.a() || at.node() == span.b()) return;
        double toB = graph.distance(at.node(), span.b());
        graph.edge(at.node(), span.b(), toB / span.speed(), toB, EdgeKind.ROAD, span.segment(), -1, -1);
        if (!span.oneWay()) {
            double toA = graph.distance(at.node(), span.a());
            graph.edge(at.node(), span.a(), toA / span.speed(), toA, EdgeKind.ROAD, span.segment(), -1, -1);
        }
    }

    /** Edges from a segment's edge ends in to a place inside it. */
    private static void enter(Graph graph, Attach at) {
        Span span = at.span();
        if (at.node() == span.a() || at.node() == span.b()) return;
        double fromA = graph.distance(span.a(), at.node());
        graph.edge(span.a(), at.node(), fromA / span.speed(), fromA, EdgeKind.ROAD, span.segment(), -1, -1);
        if (!span.oneWay()) {
            double fromB = graph.distance(span.b(), at.node());
            graph.edge(span.b(), at.node(), fromB / span.speed(), fromB, EdgeKind.ROAD, span.segment(), -1, -1);
        }
    }

    /** Adds the lines' stops and rides; returns the fastest line's pace. */
    private static double addLines(Graph graph, List<Span> spans, List<TransitLine> lines, int start, int goal,
                                   Settings settings) {
        double fastest = 0;
        double snap = Math.max(0.0, settings.stationSnapBlocks());
        double reach = Math.max(snap, Math.max(0.0, settings.walkOffroadBlocks()));
        double wait = Math.max(0.0, settings.transitWaitSeconds());
        List<Integer> platforms = new ArrayList<>();
        for (int l = 0; l < lines.size(); l++) {
            TransitLine line = lines.get(l);
            if (line == null || line.stops().size() < 2) continue;
            fastest = Math.max(fastest, line.speed());
            int previousRide = -1;
            for (int s = 0; s < line.stops().size(); s++) {
                TransitLine.Stop stop = line.stops().get(s);
                int platform = graph.add(stop.x(), stop.z());
                int ride = graph.add(stop.x(), stop.z());
                platforms.add(platform);
                if (s < line.stops().size() - 1) {
                    graph.edge(platform, ride, wait, 0.0, EdgeKind.WAIT, null, l, s);
                }
                if (s > 0) {
                    graph.edge(ride, platform, 0.0, 0.0, EdgeKind.ALIGHT, null, l, s);
                    double length = graph.distance(previousRide, ride);
                    graph.edge(previousRide, ride, length / line.speed(), length, EdgeKind.RIDE, null, l, s);
                }
                previousRide = ride;

                if (graph.distance(start, platform) <= reach) offroad(graph, start, platform);
                if (graph.distance(platform, goal) <= reach) offroad(graph, platform, goal);
                for (Attach a : attach(graph, spans, stop.x(), stop.z(), snap)) {
                    offroad(graph, platform, a.node());
                    offroad(graph, a.node(), platform);
                    leave(graph, a);
                    enter(graph, a);
                }
            }
        }
        // Changing lines: walk between stops that lie close together.
        for (int i = 0; i < platforms.size(); i++) {
            for (int j = i + 1; j < platforms.size(); j++) {
                int a = platforms.get(i);
                int b = platforms.get(j);
                if (graph.distance(a, b) > Math.max(snap, 1.0)) continue;
                offroad(graph, a, b);
                offroad(graph, b, a);
            }
        }
        return fastest;
    }

    /** A* on time; fills {@code via}/{@code from} and says whether the goal was reached. */
    private static boolean search(Graph graph, int start, int goal, double maxSpeed, Edge[] via, int[] from) {
        double[] best = new double[graph.size];
        Arrays.fill(best, Double.POSITIVE_INFINITY);
        boolean[] done = new boolean[graph.size];
        Heap heap = new Heap();
        best[start] = 0;
        heap.push(start, heuristic(graph, start, goal, maxSpeed));
        while (!heap.isEmpty()) {
            int node = heap.popNode();
            if (done[node]) continue;
            done[node] = true;
            if (node == goal) return true;
            for (Edge edge : graph.out.get(node)) {
                double seconds = best[node] + edge.seconds();
                if (seconds < best[edge.to()]) {
                    best[edge.to()] = seconds;
                    via[edge.to()] = edge;
                    from[edge.to()] = node;
                    heap.push(edge.to(), seconds + heuristic(graph, edge.to(), goal, maxSpeed));
                }
            }
        }
        return false;
    }

    private static double heuristic(Graph graph, int node, int goal, double maxSpeed) {
        return graph.distance(node, goal) / maxSpeed;
    }

    /** A binary min-heap of (key, node) with lazy deletion. */
    private static final class Heap {
        private double[] keys = new double[64];
        private int[] nodes = new int[64];
        private int size;

        boolean isEmpty() {
            return size == 0;
        }

        void push(int node, double key) {
            if (size == keys.length) {
                keys = Arrays.copyOf(keys, size * 2);
                nodes = Arrays.copyOf(nodes, size * 2);
            }
            int i = size++;
            while (i > 0) {
                int parent = (i - 1) >>> 1;
                if (keys[parent] <= key) break;
                keys[i] = keys[parent];
                nodes[i] = nodes[parent];
                i = parent;
            }
            keys[i] = key;
            nodes[i] = node;
        }

        int popNode() {
            int top = nodes[0];
            size--;
            if (size > 0) {
                double key = keys[size];
                int node = nodes[size];
                int i = 0;
                while (true) {
                    int child = 2 * i + 1;
                    if (child >= size) break;
                    if (child + 1 < size && keys[child + 1] < keys[child]) child++;
                    if (keys[child] >= key) break;
                    keys[i] = keys[child];
                    nodes[i] = nodes[child];
                    i = child;
                }
                keys[i] = key;
                nodes[i] = node;
            }
            return top;
        }
    }

    // ---------------------------------------------------------------------------------------------
    // From a path to a route

    /** A leg while it is being gathered. */
    private static final class Draft {
        Route.LegKind kind;
        RoadSegment segment;
        double start;
        double end;
        double seconds;
        double wait;
        int line = -1;
        int board = -1;
        int alight = -1;
        /** The graph point where the leg begins, and whether a layer join led into it. */
        int firstNode;
        boolean afterLink;
    }

    private static Route build(Graph graph, TravelMode mode, int start, List<Edge> path, List<Integer> tails,
                               List<TransitLine> lines) {
        List<double[]> points = new ArrayList<>();
        points.add(new double[]{graph.xs[start], graph.zs[start]});
        List<Draft> drafts = new ArrayList<>();
        Draft current = null;
        double along = 0;
        boolean linkPending = false;
        for (int i = 0; i < path.size(); i++) {
            Edge edge = path.get(i);
            int tail = tails.get(i);
            if (edge.kind() == EdgeKind.LINK && current != null) {
                // A join between layers belongs to the leg it leaves.
                linkPending = true;
            } else if (edge.kind() == EdgeKind.ALIGHT) {
                if (current != null) current.alight = edge.stop();
                current = null;
            } else if (edge.kind() == EdgeKind.WAIT) {
                current = new Draft();
                current.kind = Route.LegKind.TRANSIT;
                current.start = along;
                current.end = along;
                current.line = edge.line();
                current.board = edge.stop();
                current.alight = edge.stop();
                current.firstNode = tail;
                drafts.add(current);
            } else if (edge.kind() != EdgeKind.RIDE) {
                Route.LegKind kind = edge.kind() == EdgeKind.OFFROAD || edge.kind() == EdgeKind.LINK
                        ? Route.LegKind.OFFROAD : Route.LegKind.ROAD;
                boolean same = current != null && current.kind == kind
                        && (kind == Route.LegKind.OFFROAD || current.segment == edge.segment());
                if (!same) {
                    current = new Draft();
                    current.kind = kind;
                    current.segment = edge.segment();
                    current.start = along;
                    current.end = along;
                    current.firstNode = tail;
                    current.afterLink = linkPending;
                    drafts.add(current);
                }
                linkPending = false;
            }
            if (edge.kind() == EdgeKind.WAIT) {
                current.wait += edge.seconds();
            } else if (current != null) {
                current.seconds += edge.seconds();
            }
            if (edge.length() > 1.0e-9) {
                along += edge.length();
                points.add(new double[]{graph.xs[edge.to()], graph.zs[edge.to()]});
            }
            if (current != null) current.end = along;
        }
        if (points.size() == 1) points.add(points.get(0).clone());

        List<Route.Leg> legs = new ArrayList<>();
        for (Draft d : drafts) {
            if (d.kind == Route.LegKind.TRANSIT) {
                TransitLine line = lines.get(d.line);
                legs.add(new Route.Leg(d.kind, null, line.name(), d.start, d.end, d.seconds, d.wait,
                        new Route.TransitLeg(line, d.board, d.alight)));
            } else if (d.kind == Route.LegKind.ROAD) {
                legs.add(new Route.Leg(d.kind, d.segment.roadClass(), d.segment.name(), d.start, d.end,
                        d.seconds, 0.0, null));
            } else {
                legs.add(new Route.Leg(d.kind, null, null, d.start, d.end, d.seconds, 0.0, null));
            }
        }

        Route shape = new Route(mode, points, legs, List.of(), new double[0], false);
        List<Route.Maneuver> maneuvers = new ArrayList<>();
        List<Double> junctions = new ArrayList<>();
        for (int i = 1; i < drafts.size(); i++) {
            Draft before = drafts.get(i - 1);
            Draft after = drafts.get(i);
            if (before.kind == Route.LegKind.TRANSIT || after.kind == Route.LegKind.TRANSIT) continue;
            boolean junction = before.kind == Route.LegKind.ROAD && after.kind == Route.LegKind.ROAD
                    && (after.afterLink || graph.degree(after.firstNode) >= 3);
            boolean decision = junction
                    || before.kind == Route.LegKind.OFFROAD && after.kind == Route.LegKind.ROAD
                            && before.end - before.start >= MIN_OFFROAD_TURN_BLOCKS
                    || before.kind == Route.LegKind.ROAD && after.kind == Route.LegKind.OFFROAD
                            && after.end - after.start >= MIN_OFFROAD_TURN_BLOCKS;
            if (!decision) continue;
            if (junction) junctions.add(after.start);
            double at = after.start;
            double turn = turnAt(shape, at, Math.min(HEADING_SPAN, at - before.start),
                    Math.min(HEADING_SPAN, after.end - at));
            if (Double.isNaN(turn) || Math.abs(turn) <= STRAIGHT_DEGREES) continue;
            double[] p = shape.pointAt(at);
            boolean road = after.kind == Route.LegKind.ROAD;
            maneuvers.add(new Route.Maneuver(at, p[0], p[1], turn, road,
                    road ? after.segment.name() : null, road ? after.segment.roadClass() : null));
        }
        double[] junctionArray = new double[junctions.size()];
        for (int i = 0; i < junctionArray.length; i++) junctionArray[i] = junctions.get(i);
        // Off-road walks of no length (a start or destination right on a road) say nothing.
        List<Route.Leg> kept = new ArrayList<>(legs);
        kept.removeIf(leg -> leg.kind() == Route.LegKind.OFFROAD && leg.length() <= 1.0e-9);
        if (kept.isEmpty()) kept = legs;
        return new Route(mode, points, kept, maneuvers, junctionArray, false);
    }

    /** The signed turn at {@code at} along the route, measured {@code back} blocks before and {@code ahead} after. */
    private static double turnAt(Route shape, double at, double back, double ahead) {
        if (back < 1.0e-6 || ahead < 1.0e-6) return Double.NaN;
        double[] before = shape.pointAt(at - back);
        double[] here = shape.pointAt(at);
        double[] after = shape.pointAt(at + ahead);
        double inX = here[0] - before[0];
        double inZ = here[1] - before[1];
        double outX = after[0] - here[0];
        double outZ = after[1] - here[1];
        if (Math.hypot(inX, inZ) < 1.0e-6 || Math.hypot(outX, outZ) < 1.0e-6) return Double.NaN;
        return Route.turnDegrees(inX, inZ, outX, outZ);
    }
}
