package bili.dongsz.howtogo.client;

import bili.dongsz.howtogo.HowToGo;
import bili.dongsz.howtogo.RoadConfig;
import bili.dongsz.howtogo.road.RoadClass;
import bili.dongsz.howtogo.road.RoadCurve;
import bili.dongsz.howtogo.road.RoadDirection;
import bili.dongsz.howtogo.road.RoadNetwork;
import bili.dongsz.howtogo.road.RoadNode;
import bili.dongsz.howtogo.road.RoadSegment;
import bili.dongsz.howtogo.route.TravelMode;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.neoforged.fml.ModList;

/**
 * Reads RoadWeaver's roads and structures reflectively and turns them into a road network for
 * the map and for routing.
 *
 * <p>Two sources are used:
 *
 * <ol>
 *   <li><b>The server's road store</b>, {@code loadAll(ServerLevel)} — every road, read on the
 *       running integrated server when the full map is enabled and the store could be
 *       bound.</li>
 *   <li><b>The client's map snapshot</b>, {@code MapSnapshotCache.peek} — whatever the client
 *       has cached; used otherwise, and while the server source has not answered yet.</li>
 * </ol>
 *
 * <p>Every RoadWeaver method is called through reflection, because the mod is optional and its
 * classes may differ between versions. Each source binds on its own; whatever fails drops that
 * source or keeps the previous reading, never the mod.
 */
public final class RoadWeaverLayer {

    static final String MOD_ID = "roadweaver";

    /** First id given to nodes and segments built here. */
    private static final int ID_BASE = 2_000_000_000;

    /** Ticks between reads of the server's road store. */
    private static final int SERVER_POLL_TICKS = 200;
    /** Marker height for a structure recorded at y 0. */
    private static final int FALLBACK_STRUCTURE_Y = 64;
    /** Width given to client snapshot roads, which carry none. */
    private static final int UNKNOWN_WIDTH = -1;
    /** How far, in blocks, a road end may lie from a connection's endpoint to be joined to it. */
    private static final int JOIN_REACH = 256;
    /** Ticks between alias refreshes while the reading is unchanged. */
    private static final int ALIAS_POLL_TICKS = 20;

    /**
     * A single thread runs conversions one at a time, in the order they were handed in. The daemon
     * flag keeps it from holding the JVM open.
     */
    private static final ExecutorService CONVERTER = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "howtogo-roadweaver-import");
        thread.setDaemon(true);
        return thread;
    });
    /**
     * Replaced as a whole, never changed in place, so readers see one complete reading.
     */
    private static volatile Reading reading = Reading.EMPTY;
    private static volatile int revision;
    /** Bumped on every binding change; a conversion started under an older epoch is not
        published. */
    private static volatile int epoch;

    /** The level the current reading belongs to. */
    private static Object boundLevel;
    /** Whether the server's road store is the current source. */
    private static volatile boolean directSource;
    /** Whether a server reading has been published, and the signature it was built from. */
    private static volatile boolean serverReadingKnown;
    private static volatile String serverReadingSignature;
    /** Sequence of cache conversions; only the latest may publish. */
    private static volatile int cacheRequestSeq;
    /** The last cache snapshot handed to conversion, and whether a conversion is still
        running. */
    private static Object lastCacheSnapshot;
    private static volatile boolean cacheConversionBusy;

    private static boolean resolved;
    private static boolean available;
    /** Whether the server road store's methods are bound. */
    private static boolean fullMapAvailable;
    private static boolean warned;

    /** Server-source failures are reported once, with the reason. */
    private static boolean serverReported;

    private static boolean badClassReported;
    private static boolean readFailureReported;

    private static Method peekMethod;
    private static Method roadPolylinesMethod;
    private static Method structuresMethod;
    /** BlockPos -> the structure's name in the snapshot. */
    private static Method structureNameMethod;

    private static Method loadAllMethod;
    private static Method roadWidthMethod;
    private static Method roadTypeMethod;
    private static Method roadSegmentsMethod;
    private static Method placementMiddleMethod;
    /** Optional; part of the server reading's signature. Null on a version without them. */
    private static Method ownerAMethod;
    private static Method ownerBMethod;
    private static Method structureSnapshotMethod;
    private static Method structureLocationsOfSnapshotMethod;
    private static Method structureInfosMethod;
    private static Method structurePosMethod;
    private static Method structureIdMethod;

    /** Structure connections, optional: null when the installed version has none. */
    private static Method snapshotConnectionsMethod;
    private static Method structureConnectionsMethod;
    private static Method connectionFromMethod;
    private static Method connectionToMethod;
    /** Optional; when present, only COMPLETED connections are read. */
    private static Method connectionStatusMethod;

    /** ClientMapNotes.getAlias(BlockPos), optional; without it structures are named by their
        ids. */
    private static Method aliasMethod;

    /** Aliases by flattened x/z key. */
    private static volatile Map<Long, String> aliases = Map.of();
    private static volatile int aliasRevision;
    private static volatile int aliasSourceRevision = -1;
    private static int aliasPollCooldown;

    private RoadWeaverLayer() {
    }

    /**
     * One finished conversion. Network, segments, bounds and structures are published as one
     * object, so readers on other threads never see a half-old network with half-new segments.
     */
    record Reading(RoadNetwork network, List<RoadSegment> segments, int[] bounds,
            List<Structure> structures, String source) {
        /**
         * Zero segments with an empty bounds array keeps the four-ints-per-segment rule.
         */
        static final Reading EMPTY = new Reading(new RoadNetwork(), List.of(), new int[0], List.of(), "nothing");

        boolean isEmpty() {
            // Emptiness ignores the network. A reading with only structures is not empty.
            return segments.isEmpty() && structures.isEmpty();
        }
    }

    public static List<RoadSegment> segments() {
        return reading.segments();
    }

    /** RoadWeaver's structures from the current reading. */
    public static List<Structure> structures() {
        return reading.structures();
    }

    /**
     * The alias the structure has on this client's map, or {@code null} when it has none.
     */
    public static String aliasOf(Structure structure) {
        if (structure == null) return null;
        String alias = aliases.get(flattenedKey(structure.x(), structure.z()));
        return alias == null || alias.isBlank() ? null : alias;
    }

    /** Bumped whenever the aliases change. */
    public static int aliasRevision() {
        return aliasRevision;
    }

    public static RoadNetwork network() {
        return reading.network();
    }

    /** Feeds every segment whose bounds overlap the box. */
    public static void forEachSegmentInBox(double minX, double minZ, double maxX, double maxZ,
            Consumer<RoadSegment> sink) {
        // The volatile field is read once, so segments and bounds come from the same reading and
        // their indices line up.
        Reading reading = RoadWeaverLayer.reading;
        List<RoadSegment> segments = reading.segments();
        int[] bounds = reading.bounds();
        for (int i = 0; i < segments.size(); i++) {
            // Four ints per segment: minX, minZ, maxX, maxZ. A segment is skipped only when its
            // box lies wholly outside the query box.
            int o = i * 4;
            if (bounds[o] > maxX || bounds[o + 2] < minX || bounds[o + 1] > maxZ || bounds[o + 3] < minZ) {
                continue;
            }
            sink.accept(segments.get(i));
        }
    }

    /**
     * The routing network, or {@code null} for a mode that cannot use these roads, a config
     * that turned routing off, or an empty network.
     */
    public static RoadNetwork routingNetwork(TravelMode mode) {
        if (mode == null || !RoadConfig.roadWeaverRoads() || !RoadConfig.roadWeaverRouting()) return null;
        RoadClass forced = forcedClass();
        // A forced class must be allowed by the mode. Without one, the mode must allow PATH or
        // ROAD.
        if (forced != null ? !mode.allows(forced) : (!mode.allows(RoadClass.PATH) && !mode.allows(RoadClass.ROAD))) {
            return null;
        }
        Reading current = reading;
        // A network with no segments is never offered for routing.
        return current.network().segmentCount() == 0 ? null : current.network();
    }

    public static int revision() {
        return revision;
    }

    public static void invalidate() {
        // The epoch bump stops conversions already running from publishing into the cleared state.
        epoch++;
        lastCacheSnapshot = null;
        serverReadingSignature = null;
        serverReadingKnown = false;
        clearReading();
        forgetAliases();
    }

    public static void tick() {
        if (!RoadConfig.roadWeaverRoads()) {
            clearBinding();
            return;
        }
        if (!resolve()) {
            clearBinding();
            return;
        }
        Minecraft minecraft = Minecraft.getInstance();
        ClientLevel level = minecraft.level;
        if (level == null || minecraft.player == null) {
            clearBinding();
            return;
        }
        // Only the overworld is read.
        if (!Level.OVERWORLD.equals(level.dimension())) {
            clearBinding();
            return;
        }
        Identifier dimension = level.dimension().identifier();

        // Compared by identity: a new ClientLevel object counts as a new level, even in the same
        // dimension.
        if (level != boundLevel) {
            // A new level: the previous level's reading must not carry over.
            epoch++;
            clearReading();
            boundLevel = level;
            lastCacheSnapshot = null;
            serverReadingKnown = false;
            serverReadingSignature = null;
            directSource = false;
        }

        var server = minecraft.getSingleplayerServer();
        pollAliases();
        // The server source needs the config switch, a running integrated server and a bound
        // store. Connecting to a remote server always falls back to the cache.
        boolean full = RoadConfig.roadWeaverFullMap() && server != null && server.isRunning() && fullMapAvailable;
        if (full != directSource) {
            // The source changed: drop what the other source published.
            epoch++;
            directSource = full;
            serverReadingKnown = false;
            serverReadingSignature = null;
            lastCacheSnapshot = null;
            clearReading();
        }
        if (full) {
            pollServer(server, epoch);
            // Until the server source has published, the cache is read.
            if (!serverReadingKnown) readCache(dimension, epoch);
        } else {
            // The server source is not in use here.
            serverReadingKnown = false;
            readCache(dimension, epoch);
        }
    }

    private static void readCache(Identifier dimension, int expectedEpoch) {
        Object snapshot;
        try {
            snapshot = peekMethod.invoke(null, dimension);
        } catch (ReflectiveOperationException | RuntimeException cause) {
            reportFailure("client map snapshot", cause);
            return;
        }
        if (snapshot == null) {
            // No snapshot: drop what the previous one produced, and keep a conversion of it that is
            // still running from publishing.
            if (lastCacheSnapshot != null) {
                lastCacheSnapshot = null;
                cacheRequestSeq++;
                clearReading();
            }
            return;
        }
        // While a conversion runs, a newer snapshot is not latched. It is picked up on a later
        // tick because it differs from the latched one.
        if (snapshot == lastCacheSnapshot || cacheConversionBusy) return;
        // A snapshot is converted once per object; latching it here keeps the same one from
        // being queued again while it converts.
        lastCacheSnapshot = snapshot;
        cacheConversionBusy = true;
        // Only the latest request may publish, so an older conversion finishing late is dropped.
        int request = ++cacheRequestSeq;
        // Read on the tick thread so the converter thread does not touch the config.
        RoadClass forced = forcedClass();
        CONVERTER.execute(() -> {
            try {
                List<Polyline> polylines = cachePolylines(snapshot);
                List<Connection> connections = cacheConnections(snapshot);
                List<Structure> structures = cacheStructures(snapshot);
                RoadNetwork network = build(polylines, connections, forced);
                // Bounds are computed from this same list, so bounds index i/4 belongs to segment
                // i.
                var sorted = List.copyOf(network.segmentsSnapshot());
                publish(new Reading(network, sorted, boundsOf(sorted), structures,
                        "client map snapshot"), expectedEpoch, request, false);
            } catch (ReflectiveOperationException | RuntimeException cause) {
                // Forget the snapshot so a failed conversion is tried again.
                lastCacheSnapshot = null;
                reportFailure("client map snapshot", cause);
            } finally {
                cacheConversionBusy = false;
            }
        });
    }

    /** Snapshot roads: positions only, at y 0, without a width. */
    private static List<Polyline> cachePolylines(Object snapshot) throws ReflectiveOperationException {
        List<Polyline> polylines = new ArrayList<>();
        for (Object element : elements(roadPolylinesMethod.invoke(snapshot))) {
            List<Point> points = new ArrayList<>();
            for (Object vertex : elements(element)) {
                if (vertex instanceof BlockPos pos) {
                    points.add(new Point(pos.getX(), 0, pos.getZ()));
                }
            }
            // Polylines of fewer than two positions are dropped. Snapshot roads sit at y 0 because
            // the snapshot gives only positions here.
            if (points.size() >= 2) polylines.add(new Polyline(points, UNKNOWN_WIDTH, 0));
        }
        return polylines;
    }

    /** Snapshot structures with their names. */
    private static List<Structure> cacheStructures(Object snapshot) throws ReflectiveOperationException {
        List<Structure> structures = new ArrayList<>();
        for (Object element : elements(structuresMethod.invoke(snapshot))) {
            if (!(element instanceof BlockPos pos)) continue;
            Object name = structureNameMethod.invoke(snapshot, pos);
            // A name that is not a String is recorded as null, which isUnknown treats as unknown.
            structures.add(new Structure(pos.getX(), pos.getY(), pos.getZ(),
                    name instanceof String text ? text : null));
        }
        return sortedStructures(structures);
    }

    /** The snapshot's connections, if this version has them. */
    private static List<Connection> cacheConnections(Object snapshot) throws ReflectiveOperationException {
        if (snapshotConnectionsMethod == null) return List.of();
        return readConnections(snapshotConnectionsMethod.invoke(snapshot));
    }

    /** Reads connection endpoints; where a status is available, only COMPLETED connections. */
    private static List<Connection> readConnections(Object connections) throws ReflectiveOperationException {
        List<Connection> out = new ArrayList<>();
        // Endpoints need both accessors. Without either one, no connection is read.
        if (connections == null || connectionFromMethod == null || connectionToMethod == null) return out;
        for (Object connection : elements(connections)) {
            if (connection == null) continue;
            if (connectionStatusMethod != null) {
                Object status = connectionStatusMethod.invoke(connection);
                // The status is compared by its string form, so an enum constant named COMPLETED
                // matches.
                if (status == null || !"COMPLETED".equals(String.valueOf(status))) continue;
            }
            Object from = connectionFromMethod.invoke(connection);
            Object to = connectionToMethod.invoke(connection);
            // A connection whose endpoints are not both block positions is skipped.
            if (from instanceof BlockPos fromPos && to instanceof BlockPos toPos) {
                out.add(new Connection(new Point(fromPos.getX(), fromPos.getY(), fromPos.getZ()),
                        new Point(toPos.getX(), toPos.getY(), toPos.getZ())));
            }
        }
        return out;
    }

    private static void pollServer(MinecraftServer server, int expectedEpoch) {
        // At most one server read is in flight. The first poll runs at once because the cooldown
        // starts at 0. After that, reads are at least 200 ticks apart, ten seconds at 20 ticks per
        // second.
        if (serverPollPending) return;
        if (serverPollCooldown > 0) {
            serverPollCooldown--;
            return;
        }
        serverPollCooldown = SERVER_POLL_TICKS;
        serverPollPending = true;
        int request = ++serverRequestSeq;
        // Resolved on the tick thread, before the work is handed off.
        RoadClass forced = forcedClass();
        // The store is read on the server thread; the conversion runs on the converter thread.
        try {
            server.execute(() -> {
                try {
                    ServerLevel level = server.getLevel(Level.OVERWORLD);
                    // No overworld means no reading. The finally block still clears the pending
                    // flag.
                    if (level == null) return;
                    // loadAll is called as a static method, hence the null receiver.
                    Object roads = loadAllMethod.invoke(null, level);
                    List<Structure> structures = serverStructures(level);
                    List<Connection> connections = serverConnections(level);
                    String signature = signatureOf(roads, structures, connections);
                    // An equal signature is skipped only once a server reading has been published.
                    // Until then, the same data is converted again.
                    if (signature.equals(serverReadingSignature) && serverReadingKnown) return;
                    // The conversion is moved off the server thread so the server tick is not
                    // stalled by it.
                    CONVERTER.execute(() -> {
                        try {
                            List<Polyline> polylines = serverPolylines(roads);
                            RoadNetwork network = build(polylines, connections, forced);
                            var sorted = List.copyOf(network.segmentsSnapshot());
                            Reading next = new Reading(network, sorted, boundsOf(sorted),
                                    structures, "RoadWeaver's road store");
                            // The signature is stored only for a published reading, so a rejected
                            // one is rebuilt on the next poll.
                            if (publish(next, expectedEpoch, request, true)) {
                                serverReadingSignature = signature;
                            }
                        } catch (ReflectiveOperationException | RuntimeException cause) {
                            reportFailure("road store", cause);
                        }
                    });
                } catch (ReflectiveOperationException | RuntimeException cause) {
                    // Reported once; the cache source stays in use.
                    reportServerFailure(cause);
                } finally {
                    // This clears when the server task ends, even while its conversion is still
                    // running. The cooldown spaces out the next read.
                    serverPollPending = false;
                }
            });
        } catch (RuntimeException cause) {
            // The server did not take the task, so nothing else will clear the pending flag.
            serverPollPending = false;
            reportServerFailure(cause);
        }
    }

    private static int serverRequestSeq;
    private static boolean serverPollPending;
    private static int serverPollCooldown;

    /** Server roads: the middle of each placement, with the road's width and type. */
    private static List<Polyline> serverPolylines(Object roads) throws ReflectiveOperationException {
        List<Polyline> polylines = new ArrayList<>();
        for (Object road : elements(roads)) {
            if (road == null) continue;
            // Roads without a readable width or type get 0 for it.
            int width = number(roadWidthMethod.invoke(road));
            int roadType = number(roadTypeMethod.invoke(road));
            List<Point> points = new ArrayList<>();
            for (Object placement : elements(roadSegmentsMethod.invoke(road))) {
                if (placement == null) continue;
                Object middle = placementMiddleMethod.invoke(placement);
                if (middle instanceof BlockPos pos) {
                    points.add(new Point(pos.getX(), pos.getY(), pos.getZ()));
                }
            }
            if (points.size() >= 2) polylines.add(new Polyline(points, width, roadType));
        }
        return polylines;
    }

    private static List<Structure> serverStructures(ServerLevel level) throws ReflectiveOperationException {
        Object snapshot = structureSnapshotMethod.invoke(null, level);
        if (snapshot == null) return List.of();
        Object locations = structureLocationsOfSnapshotMethod == null
                ? snapshot : structureLocationsOfSnapshotMethod.invoke(snapshot);
        if (locations == null) return List.of();
        List<Structure> structures = new ArrayList<>();
        for (Object info : elements(structureInfosMethod.invoke(locations))) {
            if (info == null) continue;
            Object pos = structurePosMethod.invoke(info);
            if (pos instanceof BlockPos blockPos) {
                Object id = structureIdMethod.invoke(info);
                structures.add(new Structure(blockPos.getX(), blockPos.getY(), blockPos.getZ(),
                        id instanceof String text ? text : null));
            }
        }
        return sortedStructures(structures);
    }

    private static List<Connection> serverConnections(ServerLevel level) throws ReflectiveOperationException {
        if (structureConnectionsMethod == null) return List.of();
        return readConnections(structureConnectionsMethod.invoke(null, level));
    }

    /** A cheap summary of the server's data; an unchanged summary skips the rebuild. */
    private static String signatureOf(Object roads, List<Structure> structures,
            List<Connection> connections) {
        int roadCount = 0;
        long segmentCount = 0;
        long owners = 0;
        try {
            for (Object road : elements(roads)) {
                roadCount++;
                if (road == null) continue;
                Object segments = roadSegmentsMethod.invoke(road);
                // Placements that are not a List are not counted.
                if (segments instanceof List<?> list) segmentCount += list.size();
                Object ownerA = ownerAMethod == null ? null : ownerAMethod.invoke(road);
                Object ownerB = ownerBMethod == null ? null : ownerBMethod.invoke(road);
                // Owner hashes are summed over roads, so road order does not change them. Only
                // counts and these hashes enter the signature. Changes that keep all of them equal
                // leave it the same, and no rebuild follows.
                owners += 31L * (ownerA == null ? 0 : ownerA.hashCode())
                        + (ownerB == null ? 0 : ownerB.hashCode());
            }
        } catch (ReflectiveOperationException | RuntimeException cause) {
            // Data that cannot be summarised gets a fixed signature.
            return "unreadable";
        }
        return roadCount + ":" + segmentCount + ":" + structures.size()
                + ":" + owners + ":" + connections.size();
    }

    /** Builds a network from polylines alone. */
    static RoadNetwork build(List<Polyline> polylines, RoadClass forced) {
        return build(polylines, List.of(), forced);
    }

    /**
     * Builds a network from polylines; each connection adds short connector polylines from its
     * endpoints to the ends of the road that best matches it.
     */
    static RoadNetwork build(List<Polyline> polylines, List<Connection> connections, RoadClass forced) {
        // Connectors are appended after the roads and take part in the occurrence count, so a road
        // end reached by a connector becomes a junction.
        var drawn = polylines;
        if (connections != null && !connections.isEmpty()) {
            List<Polyline> connectors = connectorPolylines(polylines, connections);
            if (!connectors.isEmpty()) {
                drawn = new ArrayList<>(polylines.size() + connectors.size());
                drawn.addAll(polylines);
                drawn.addAll(connectors);
            }
        }
        RoadNetwork network = new RoadNetwork();

        // How many polylines visit each point; a point visited twice by one polyline counts
        // once.
        Map<Point, Integer> occurrences = new HashMap<>();
        for (Polyline polyline : drawn) {
            Set<Point> seen = new HashSet<>();
            for (Point point : polyline.points()) {
                // The per-polyline set keeps a road that passes through its own vertex twice from
                // turning that vertex into a junction.
                if (seen.add(point)) occurrences.merge(point, 1, Integer::sum);
            }
        }

        Map<Point, Integer> nodeByPoint = new HashMap<>();
        // One-element arrays act as counters the helpers can advance. Nodes and segments are
        // numbered separately, both from ID_BASE, so a node and a segment may share an id.
        int[] nodeIds = {ID_BASE};
        int[] segmentIds = {ID_BASE};
        for (Polyline polyline : drawn) {
            List<Point> points = polyline.points();
            if (points.size() < 2) continue;
            // A forced class overrides each road's own class.
            RoadClass roadClass = forced != null ? forced : classOf(polyline.width(), polyline.roadType());
            int runStart = 0;
            for (int index = 1; index < points.size(); index++) {
                // A run ends at the polyline's last point or at any point shared with another
                // polyline. For A-B-C-D where only C lies on a second polyline, this yields the
                // runs A..C and C..D.
                boolean anchored = index == points.size() - 1
                        || occurrences.getOrDefault(points.get(index), 0) > 1;
                if (anchored) {
                    appendRun(network, nodeByPoint, nodeIds, segmentIds, points, runStart, index,
                            occurrences, roadClass);
                    runStart = index;
                }
            }
        }
        return network;
    }

    private static List<Polyline> connectorPolylines(List<Polyline> polylines,
                                                     List<Connection> connections) {
        List<Polyline> output = new ArrayList<>();
        Set<String> added = new HashSet<>();
        for (Connection connection : connections) {
            if (connection == null || connection.from() == null || connection.to() == null) continue;
            Polyline bestCandidate = null;
            Point bestFrom = null;
            Point bestTo = null;
            double bestCost = Double.MAX_VALUE;
            for (Polyline candidate : polylines) {
                List<Point> pts = candidate.points();
                if (pts.size() < 2) continue;
                Point start = pts.get(0);
                Point end = pts.get(pts.size() - 1);
                // Try both directions of the road.
                double forward = horizontalDistance(start, connection.from()) + horizontalDistance(end, connection.to());
                if (horizontalDistance(start, connection.from()) <= JOIN_REACH
                        && horizontalDistance(end, connection.to()) <= JOIN_REACH
                        && forward < bestCost) {
                    bestCandidate = candidate;
                    bestFrom = start;
                    bestTo = end;
                    bestCost = forward;
                }
                double reverse = horizontalDistance(start, connection.to()) + horizontalDistance(end, connection.from());
                if (horizontalDistance(start, connection.to()) <= JOIN_REACH
                        && horizontalDistance(end, connection.from()) <= JOIN_REACH
                        && reverse < bestCost) {
                    bestCandidate = candidate;
                    bestFrom = end;
                    bestTo = start;
                    bestCost = reverse;
                }
            }
            // A connection with no road end within reach on both sides adds nothing.
            if (bestCandidate == null) continue;
            addConnector(output, added, connection.from(), bestFrom, bestCandidate);
            addConnector(output, added, connection.to(), bestTo, bestCandidate);
        }
        return output;
    }

    private static void addConnector(List<Polyline> output,
                                     Set<String> added,
                                     Point structurePoint,
                                     Point roadPoint,
                                     Polyline template) {
        if (structurePoint == null || roadPoint == null) return;
        // Ends within two blocks of each other are already joined, so no connector is drawn.
        if (horizontalDistance(structurePoint, roadPoint) <= 2.0) return;
        // The key runs from structure to road end. The same pair reached by two connections is
        // added once.
        String key = flattenedKey(structurePoint.x(), structurePoint.z())
                + ">" + flattenedKey(roadPoint.x(), roadPoint.z());
        if (!added.add(key)) return;
        // A connector is drawn like the road it joins: same width and type.
        output.add(new Polyline(List.of(structurePoint, roadPoint),
                template.width(), template.roadType()));
    }

    private static double horizontalDistance(Point a, Point b) {
        // Only x and z count; height differences do not affect matching.
        return Math.hypot(a.x() - b.x(), a.z() - b.z());
    }

    /** minX, minZ, maxX, maxZ per segment. */
    private static int[] boundsOf(List<RoadSegment> segments) {
        int[] out = new int[segments.size() * 4];
        for (int i = 0; i < segments.size(); i++) {
            RoadSegment segment = segments.get(i);
            // A segment with no vertices keeps these extremes, so its box fails the overlap test
            // for any query with coordinates inside the int range.
            int minX = Integer.MAX_VALUE;
            int minZ = Integer.MAX_VALUE;
            int maxX = Integer.MIN_VALUE;
            int maxZ = Integer.MIN_VALUE;
            for (int v = 0; v < segment.vertexCount(); v++) {
                int x = segment.x(v);
                int z = segment.z(v);
                if (x < minX) minX = x;
                if (z < minZ) minZ = z;
                if (x > maxX) maxX = x;
                if (z > maxZ) maxZ = z;
            }
            out[i * 4] = minX;
            out[i * 4 + 1] = minZ;
            out[i * 4 + 2] = maxX;
            out[i * 4 + 3] = maxZ;
        }
        return out;
    }

    /** Every RoadWeaver road is read as a path, whatever its width and type. */
    static RoadClass classOf(int width, int roadType) {
        return RoadClass.PATH;
    }

    private static void appendRun(RoadNetwork network, Map<Point, Integer> nodeByPoint, int[] nodeIds,
                                  int[] segmentIds, List<Point> points, int startIndex, int endIndex,
                                  Map<Point, Integer> occurrences, RoadClass roadClass) {
        Point start = points.get(startIndex);
        Point end = points.get(endIndex);
        int fromNode = node(network, nodeByPoint, nodeIds, start, occurrences);
        int toNode = node(network, nodeByPoint, nodeIds, end, occurrences);
        // Equal end nodes mean a closed loop, and a segment from a node to itself is not added.
        // Splitting at the middle gives two runs with distinct ends. For start 0 and end 4, the
        // middle is 2. A span of 1 has no middle vertex and is dropped. The span halves on each
        // call, so the recursion ends.
        if (fromNode == toNode) {
            // A run whose ends share a node is split at its middle vertex.
            int span = endIndex - startIndex;
            if (span < 2) return;
            int middle = startIndex + span / 2;
            appendRun(network, nodeByPoint, nodeIds, segmentIds, points, startIndex, middle,
                    occurrences, roadClass);
            appendRun(network, nodeByPoint, nodeIds, segmentIds, points, middle, endIndex,
                    occurrences, roadClass);
            return;
        }
        // The segment takes its height from the run's first point. The last argument is the vertex
        // count, start and end included.
        RoadSegment segment = new RoadSegment(segmentIds[0]++, roadClass, start.y(),
                endIndex - startIndex + 1);
        for (int index = startIndex; index <= endIndex; index++) {
            segment.addVertex(points.get(index).x(), points.get(index).z());
        }
        segment.setFromNode(fromNode);
        segment.setToNode(toNode);
        segment.setLayer(0);
        segment.setDirection(RoadDirection.TWO_WAY);
        segment.setCurve(RoadCurve.of(segment));
        network.putSegment(segment);
    }

    private static int node(RoadNetwork network, Map<Point, Integer> nodeByPoint, int[] nodeIds,
                            Point point, Map<Point, Integer> occurrences) {
        Integer known = nodeByPoint.get(point);
        if (known != null) return known;
        int nodeId = nodeIds[0]++;
        // A node keeps the type from its first creation. A point on more than one polyline,
        // connectors included, is a junction.
        RoadNode.Type type = occurrences.getOrDefault(point, 0) > 1
                ? RoadNode.Type.JUNCTION : RoadNode.Type.ENDPOINT;
        RoadNode node = new RoadNode(nodeId, point.x(), point.y(), point.z(), type, null);
        network.putNode(node);
        nodeByPoint.put(point, nodeId);
        return nodeId;
    }

    private static RoadClass forcedClass() {
        String configured = RoadConfig.roadWeaverRoadClass();
        // Null, blank or "auto" in any case means no forced class.
        if (configured == null || configured.isBlank() || "auto".equalsIgnoreCase(configured.trim())) {
            return null;
        }
        RoadClass roadClass = RoadClass.byId(configured);
        // An unknown class name yields null, so each road keeps its own class. The warning is
        // logged once per session.
        if (roadClass == null && !badClassReported) {
            badClassReported = true;
            HowToGo.LOGGER.warn("[HowToGo] roadweaver_road_class is not a road class: '{}'; "
                    + "the class each road was built as is used instead", configured);
        }
        return roadClass;
    }

    private static synchronized boolean publish(Reading next, int expectedEpoch, int request, boolean serverSource) {
        if (expectedEpoch != epoch) return false;
        // Each source is checked against its own sequence, so a server result does not depend on
        // the cache counter and the reverse.
        if (serverSource ? request != serverRequestSeq : request != cacheRequestSeq) return false;
        // A cache conversion must not overwrite a server reading that has already taken over.
        if (!serverSource && directSource && serverReadingKnown) return false;
        Reading previous = reading;
        if (serverSource) {
            serverReadingKnown = true;
            // A server reading supersedes any cache conversion still running.
            cacheRequestSeq++;
        }
        reading = next;
        revision++;
        // Lets the next alias pass run on the next tick.
        aliasSourceRevision = -1;
        // Logs only when emptiness or a count changes, not on every republish with the same sizes.
        if (previous.isEmpty() != next.isEmpty()
                || previous.network().segmentCount() != next.network().segmentCount()
                || previous.structures().size() != next.structures().size()) {
            HowToGo.diagnostic("[HowToGo] RoadWeaver | {} segment(s) with {} node(s), {} structure(s), "
                    + "read from {}", next.network().segmentCount(), next.network().nodeCount(),
                    next.structures().size(), next.source());
        }
        return true;
    }

    private static synchronized void clearReading() {
        // An empty reading is not replaced again, so revision is not bumped without a change.
        if (!reading.isEmpty()) {
            reading = Reading.EMPTY;
            revision++;
        }
    }

    private static void clearBinding() {
        clearReading();
        forgetAliases();
        // The epoch is bumped only when a level was bound, so repeated calls while unbound change
        // nothing.
        if (boundLevel != null) {
            boundLevel = null;
            lastCacheSnapshot = null;
            serverReadingKnown = false;
            serverReadingSignature = null;
            directSource = false;
            // Results of work started for the old level are discarded.
            epoch++;
        }
    }

    private static void pollAliases() {
        // A new reading refreshes the aliases on this tick. Otherwise they are refreshed every
        // ALIAS_POLL_TICKS ticks, once a second at 20 ticks per second.
        if (aliasSourceRevision != revision) {
            // The reading changed: refresh now.
            aliasPollCooldown = 0;
        } else if (aliasPollCooldown > 0) {
            aliasPollCooldown--;
            return;
        }
        aliasSourceRevision = revision;
        aliasPollCooldown = ALIAS_POLL_TICKS;
        List<Structure> structures = reading.structures();
        if (structures.isEmpty()) {
            if (!aliases.isEmpty()) {
                aliases = Map.of();
                aliasRevision++;
            }
            return;
        }
        // Without the alias method, the current aliases are left as they are.
        if (aliasMethod == null) return;
        Map<Long, String> found = new HashMap<>();
        try {
            for (Structure structure : structures) {
                // The alias is asked for at y 0. Keys ignore y, so any height of the structure
                // maps to the same alias.
                Object alias = aliasMethod.invoke(null, new BlockPos(structure.x(), 0, structure.z()));
                if (alias instanceof String name && !name.isBlank()) {
                    found.put(flattenedKey(structure.x(), structure.z()), name);
                }
            }
        } catch (ReflectiveOperationException | RuntimeException cause) {
            // Labels are decoration: degrade to ids rather than keep calling something the
            // installed version refuses.
            aliasMethod = null;
            HowToGo.LOGGER.info("[HowToGo] RoadWeaver's structure aliases are not readable here "
                    + "({}); structures are named by their ids", cause.toString());
            return;
        }
        // Reassigning only on change keeps aliasRevision still while the aliases stay the same.
        if (!found.equals(aliases)) {
            aliases = Map.copyOf(found);
            aliasRevision++;
        }
    }

    private static void forgetAliases() {
        aliasSourceRevision = -1;
        aliasPollCooldown = 0;
        if (!aliases.isEmpty()) {
            aliases = Map.of();
            aliasRevision++;
        }
    }

    private static long flattenedKey(int x, int z) {
        // Puts x in the high 32 bits and z in the low 32 bits, so every x/z pair gets its own key
        // and y is ignored. For example, x 1 and z -1 give 0x00000001_FFFFFFFF. Masking z keeps a
        // negative z from sign-extending over x.
        return (((long) x) << 32) ^ (z & 0xFFFFFFFFL);
    }

    /**
     * One structure per x/z position, sorted by x then z. Of two at the same position, a named
     * one wins over an unknown one; otherwise the first is kept.
     */
    private static List<Structure> sortedStructures(List<Structure> structures) {
        LinkedHashMap<Long, Structure> canonical = new LinkedHashMap<>();
        for (Structure candidate : structures) {
            long key = flattenedKey(candidate.x(), candidate.z());
            Structure existing = canonical.get(key);
            // An existing entry is replaced only when it is unknown and the candidate is known.
            // For example, "unknown" then "village" at one x/z keeps "village", and "village" then
            // "tower" keeps "village".
            if (existing != null && (!isUnknown(existing.id()) || isUnknown(candidate.id()))) continue;
            canonical.put(key, candidate);
        }
        List<Structure> ordered = new ArrayList<>(canonical.values());
        ordered.sort(Comparator.comparingInt(Structure::x).thenComparingInt(Structure::z));
        // The list comes back unmodifiable, so a published reading cannot be altered through it.
        return List.copyOf(ordered);
    }

    static boolean isUnknown(String id) {
        // Null, blank and any case of "unknown", with surrounding spaces ignored, all count as
        // unknown.
        return id == null || id.isBlank() || "unknown".equalsIgnoreCase(id.trim());
    }

    /** Reports the first read failure of the session; later ones are not logged. */
    private static void reportFailure(String source, Throwable cause) {
        if (readFailureReported) return;
        readFailureReported = true;
        HowToGo.LOGGER.warn("[HowToGo] could not read RoadWeaver's {}; the previous layer is kept: {}",
                source, cause.toString());
    }

    private static void reportServerFailure(Throwable cause) {
        if (serverReported) return;
        serverReported = true;
        HowToGo.LOGGER.info("[HowToGo] RoadWeaver's road store is not readable here ({}); "
                + "its client map snapshot, if there is one, is used instead", cause.toString());
    }

    /** Whether the server road store was bound. */
    static boolean fullMapReadable() {
        return fullMapAvailable;
    }

    private static boolean resolve() {
        // Binding is tried once per session. A failed bind is not retried until the class is
        // loaded again.
        if (resolved) return available;
        resolved = true;
        if (!modLoaded()) return false;
        bind();
        return available;
    }

    /**
     * Binds the client snapshot methods and then, independently, the server road store's.
     * Returns whether the client snapshot source is available.
     */
    static boolean bind() {
        try {
            Class<?> snapshotCache = load("net.shiroha233.roadweaver.client.map.data.MapSnapshotCache");
            Class<?> snapshot = load("net.shiroha233.roadweaver.client.map.data.MapSnapshot");
            peekMethod = snapshotCache.getMethod("peek", Identifier.class);
            roadPolylinesMethod = snapshot.getMethod("roadPolylines");
            structuresMethod = snapshot.getMethod("structures");
            structureNameMethod = snapshot.getMethod("structureName", BlockPos.class);
            // Set before the optional parts. optionalMethod and loadOrNull return null instead of
            // throwing, so those parts cannot clear it.
            available = true;
            // Optional: its absence disables only the connections, not the source.
            snapshotConnectionsMethod = optionalMethod(snapshot, "connections");
            // Also called from the server block below. Both calls bind the same connection fields.
            bindConnectionShape();
            Class<?> notes = loadOrNull("net.shiroha233.roadweaver.client.map.data.ClientMapNotes");
            aliasMethod = optionalMethod(notes, "getAlias", BlockPos.class);
        } catch (ReflectiveOperationException | LinkageError | RuntimeException cause) {
            available = false;
            fullMapAvailable = false;
            warnUnavailable(cause);
            return false;
        }

        // The server road store is optional: failing here leaves the client source working.
        try {
            // The road storage class has one of two names; the first that loads is used.
            Class<?> roadStorage = loadFirst("net.shiroha233.roadweaver.persistence.sharded.RoadShardStorage",
                    "net.shiroha233.roadweaver.persistence.files.RoadFileStorage");
            Class<?> road = load("net.shiroha233.roadweaver.core.model.RoadData");
            Class<?> placement = load("net.shiroha233.roadweaver.core.model.RoadSegmentPlacement");
            Class<?> structureStorage = load("net.shiroha233.roadweaver.persistence.files.StructureFileStorage");
            Class<?> structureData = load("net.shiroha233.roadweaver.core.model.StructureLocationData");
            Class<?> structureInfo = load("net.shiroha233.roadweaver.core.model.StructureInfo");

            loadAllMethod = roadStorage.getMethod("loadAll", ServerLevel.class);
            roadWidthMethod = road.getMethod("width");
            roadTypeMethod = road.getMethod("roadType");
            roadSegmentsMethod = road.getMethod("roadSegmentList");
            placementMiddleMethod = placement.getMethod("middlePos");
            ownerAMethod = optionalMethod(road, "ownerA2dKey");
            ownerBMethod = optionalMethod(road, "ownerB2dKey");
            // Either a snapshot that holds the locations, or getStructureLocations returning
            // them directly.
            Method snapshotGetter = optionalMethod(structureStorage, "getStructureSnapshot", ServerLevel.class);
            if (snapshotGetter != null) {
                structureSnapshotMethod = snapshotGetter;
                // Null when the snapshot has no locations accessor. The snapshot itself is then
                // read as the locations object.
                structureLocationsOfSnapshotMethod = optionalMethod(snapshotGetter.getReturnType(), "locations");
            } else {
                structureSnapshotMethod = structureStorage.getMethod("getStructureLocations", ServerLevel.class);
                structureLocationsOfSnapshotMethod = null;
            }
            structureInfosMethod = structureData.getMethod("structureInfos");
            structurePosMethod = structureInfo.getMethod("pos");
            structureIdMethod = structureInfo.getMethod("structureId");
            // Connections are optional: their absence disables only them.
            bindConnectionShape();
            structureConnectionsMethod = optionalMethod(structureStorage, "getStructureConnections", ServerLevel.class);
            fullMapAvailable = true;
            HowToGo.LOGGER.info("[HowToGo] RoadWeaver's road store is reachable through {}",
                    roadStorage.getName());
        } catch (ReflectiveOperationException | LinkageError | RuntimeException cause) {
            fullMapAvailable = false;
            if (!serverReported) {
                serverReported = true;
                HowToGo.LOGGER.info("[HowToGo] RoadWeaver's road store is not readable under this version ({}); "
                        + "its client map snapshot is used instead", cause.toString());
            }
        }
        HowToGo.LOGGER.info("[HowToGo] RoadWeaver's roads are readable");
        return available;
    }

    /** Whether RoadWeaver's client map classes are on the classpath, without binding
        anything. */
    static boolean classesPresent() {
        try {
            load("net.shiroha233.roadweaver.client.map.data.MapSnapshotCache");
            load("net.shiroha233.roadweaver.client.map.data.MapSnapshot");
            return true;
        } catch (ClassNotFoundException | LinkageError absent) {
            return false;
        }
    }

    private static Class<?> load(String name) throws ClassNotFoundException {
        // Loads without initializing the class, so no RoadWeaver static code runs here.
        return Class.forName(name, false, RoadWeaverLayer.class.getClassLoader());
    }

    /** The first of the names that loads; the last failure when none does. */
    private static Class<?> loadFirst(String... names) throws ClassNotFoundException {
        ClassNotFoundException last = null;
        for (String name : names) {
            try {
                return load(name);
            } catch (ClassNotFoundException absent) {
                last = absent;
            }
        }
        // last is null only when no names were passed.
        throw last == null ? new ClassNotFoundException() : last;
    }

    private static Class<?> loadOrNull(String name) {
        try {
            return load(name);
        } catch (ClassNotFoundException | LinkageError absent) {
            return null;
        }
    }

    /** The connection record has one of two names; its accessors are bound one by one, each
        optional. */
    private static void bindConnectionShape() {
        Class<?> connection = loadOrNull("net.shiroha233.roadweaver.core.model.StructureConnection");
        if (connection == null) {
            connection = loadOrNull("net.shiroha233.roadweaver.helpers.Records$StructureConnection");
        }
        if (connection == null) return;
        connectionFromMethod = optionalMethod(connection, "from");
        connectionToMethod = optionalMethod(connection, "to");
        connectionStatusMethod = optionalMethod(connection, "status");
    }

    private static Method optionalMethod(Class<?> owner, String name, Class<?>... parameters) {
        try {
            return owner.getMethod(name, parameters);
        } catch (NoSuchMethodException | RuntimeException absent) {
            return null;
        }
    }

    private static boolean modLoaded() {
        try {
            // Any failure to reach the mod list counts as the mod not being loaded.
            return ModList.get() != null && ModList.get().isLoaded(MOD_ID);
        } catch (RuntimeException | LinkageError notBootstrapped) {
            return false;
        }
    }

    private static void warnUnavailable(Throwable cause) {
        if (warned) return;
        warned = true;
        HowToGo.LOGGER.warn("[HowToGo] RoadWeaver's roads are unavailable under this version ({}); "
                + "nothing is offered from it, and nothing else changes", cause.toString());
    }

    private static Iterable<?> elements(Object value) {
        if (value instanceof Iterable<?> iterable) return iterable;
        // Arrays are read like lists. Any other value, null included, reads as no elements.
        if (value instanceof Object[] array) return List.of(array);
        return Collections.emptyList();
    }

    private static int number(Object value) {
        // A width or type that is not a Number reads as 0.
        return value instanceof Number number ? number.intValue() : 0;
    }

    /** A block position. */
    record Point(int x, int y, int z) {
    }

    /** A connection between two structure points. */
    record Connection(Point from, Point to) {
    }

    record Polyline(List<Point> points, int width, int roadType) {
    }

    /** A RoadWeaver structure: its position and id. */
    record Structure(int x, int y, int z, String id) {
        /** A structure recorded at y 0 is drawn at {@link #FALLBACK_STRUCTURE_Y}. */
        int markerY() {
            // Only y exactly 0 is replaced. Negative heights are kept.
            return y == 0 ? FALLBACK_STRUCTURE_Y : y;
        }
    }
}
