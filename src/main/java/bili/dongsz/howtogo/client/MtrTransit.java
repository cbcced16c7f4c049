/*
 * Turns the client's MTR snapshot into three cached results: a rail network for the map, transit
 * lines for the planner, and station destinations. The three synchronized accessors each call
 * refresh. Refresh rebuilds all three together, but only when the snapshot object or the full-map
 * option differs from the last build; otherwise the cached values are returned. With mtrTransit
 * off, refresh builds from the empty snapshot, so every result comes back empty. Without the full
 * map, usedTracks picks the tracks to draw: those named by a line's rail keys, plus, for lines
 * without keys, shortest paths through TrackGraph between the tracks nearest consecutive stops.
 */
package bili.dongsz.howtogo.client;

import bili.dongsz.howtogo.RoadConfig;
import bili.dongsz.howtogo.place.PlaceSources;
import bili.dongsz.howtogo.road.PlaceKind;
import bili.dongsz.howtogo.road.RoadClass;
import bili.dongsz.howtogo.road.RoadNetwork;
import bili.dongsz.howtogo.road.RoadSegment;
import bili.dongsz.howtogo.route.Destination;
import bili.dongsz.howtogo.route.DestinationSource;
import bili.dongsz.howtogo.route.TransitLine;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.Set;

/**
 * MTR's network as the map and the planner use it, from {@link MtrClientSync#snapshot()} while
 * {@code mtrTransit} is on: the tracks as a rail layer (all of them with {@code mtrFullMap}, else those
 * the lines run on), the stations as destinations, and the lines as {@link TransitLine}s for TRANSIT
 * trips. Everything is rebuilt when the snapshot or those options change.
 */
public final class MtrTransit {

    /** A stop lies on the track nearest to it, if that is within this many blocks. */
    private static final double STOP_ON_TRACK_BLOCKS = 8.0;

    /**
     * One shared instance, so every caller of stationSource gets the same object, which reads
     * through the same cache.
     */
    private static final DestinationSource STATIONS = new StationSource();

    /**
     * Compared by reference in refresh, so a new snapshot object triggers a rebuild even when its
     * contents are equal. It starts null, so the first refresh with a non-null snapshot always
     * builds.
     */
    private static MtrClientData.Snapshot builtFrom;
    private static boolean builtFull;
    private static RoadNetwork rails = new RoadNetwork();
    private static List<TransitLine> lines = List.of();
    private static List<Destination> stations = List.of();

    private MtrTransit() {
    }

    /** The tracks as a network of {@link RoadClass#RAIL} segments; empty without MTR. */
    public static synchronized RoadNetwork railLayer() {
        refresh();
        return rails;
    }

    /** The lines, each ridden in the order it calls at its stops. */
    public static synchronized List<TransitLine> transitLines() {
        refresh();
        return lines;
    }

    /** The stations as a destination source ({@link PlaceSources#MTR}). */
    public static DestinationSource stationSource() {
        return STATIONS;
    }

    private static synchronized List<Destination> stations() {
        refresh();
        return stations;
    }

    /**
     * Not synchronized itself: it writes the shared static fields, so it must only run under the
     * class lock, as it does from the three synchronized accessors.
     */
    private static void refresh() {
        MtrClientData.Snapshot snapshot = RoadConfig.mtrTransit() ? MtrClientSync.snapshot() : MtrClientData.Snapshot.EMPTY;
        boolean full = RoadConfig.mtrFullMap();
        // Both the snapshot and the full-map flag must match the last build; a change in either
        // rebuilds all three results together.
        if (snapshot == builtFrom && full == builtFull) return;
        builtFrom = snapshot;
        builtFull = full;
        rails = railLayer(snapshot, full);
        lines = transitLines(snapshot);
        stations = stations(snapshot);
    }

    // ---------------------------------------------------------------------------------------------
    // From a snapshot

    static RoadNetwork railLayer(MtrClientData.Snapshot snapshot, boolean full) {
        RoadNetwork network = new RoadNetwork();
        List<MtrClientData.Track> tracks = snapshot.tracks();
        // A null array means every track is drawn; otherwise only tracks marked by usedTracks are
        // kept.
        boolean[] used = full ? null : usedTracks(snapshot);
        for (int i = 0; i < tracks.size(); i++) {
            if (used != null && !used[i]) continue;
            MtrClientData.Track track = tracks.get(i);
            // If the x and z arrays differ in length, only the points both arrays cover are used.
            int points = Math.min(track.xs().length, track.zs().length);
            RoadSegment segment = network.newSegment(RoadClass.RAIL, track.y(), points);
            for (int p = 0; p < points; p++) {
                int x = (int) Math.round(track.xs()[p]);
                int z = (int) Math.round(track.zs()[p]);
                int last = segment.vertexCount() - 1;
                // Points are rounded to whole blocks and consecutive repeats dropped: xs {0.4,
                // 0.6, 1.2} with zs all 0 round to 0, 1, 1 and give the vertices (0,0) and (1,0).
                if (last >= 0 && segment.x(last) == x && segment.z(last) == z) continue;
                segment.addVertex(x, z);
            }
            // A track that collapses to fewer than two distinct vertices is left out of the
            // network.
            if (segment.vertexCount() >= 2) network.addSegment(segment);
        }
        return network;
    }

    static List<TransitLine> transitLines(MtrClientData.Snapshot snapshot) {
        Map<Long, MtrClientData.Platform> platforms = platformsById(snapshot);
        Map<Long, MtrClientData.Station> stationsById = stationsById(snapshot);
        List<TransitLine> out = new ArrayList<>();
        for (MtrClientData.Line line : snapshot.lines()) {
            List<TransitLine.Stop> stops = new ArrayList<>();
            for (MtrClientData.Stop stop : line.stops()) {
                int[] at = position(stop, platforms, stationsById);
                // A stop whose platform and station are both unknown is dropped from the line, and
                // the line's other stops close up around it.
                if (at != null) stops.add(new TransitLine.Stop(stopName(stop, stationsById), at[0], at[1], at[2]));
            }
            // A ride needs a boarding and an alighting stop, so a line left with fewer than two
            // placed stops is skipped.
            if (stops.size() < 2) continue;
            String name = line.name() == null || line.name().isBlank() ? null : line.name();
            // The snapshot colour is plain RGB; the top byte is forced to full alpha.
            out.add(new TransitLine(name, 0xFF000000 | line.color(), stops));
        }
        return List.copyOf(out);
    }

    private static List<Destination> stations(MtrClientData.Snapshot snapshot) {
        List<Destination> out = new ArrayList<>();
        for (MtrClientData.Station station : snapshot.stations()) {
            // A station without a usable name is listed by its id, e.g. station 42 as "#42".
            String name = station.name() == null || station.name().isBlank() ? "#" + station.id() : station.name();
            out.add(new Destination(name, station.centerX(), station.centerY(), station.centerZ(), PlaceSources.MTR,
                    0xFF000000 | station.color(), PlaceKind.STATION, Long.toString(station.id())));
        }
        return List.copyOf(out);
    }

    /** Where a stop is boarded: its platform, else its station's centre; {@code null} when neither is known. */
    private static int[] position(MtrClientData.Stop stop, Map<Long, MtrClientData.Platform> platforms,
                                  Map<Long, MtrClientData.Station> stationsById) {
        MtrClientData.Platform platform = platforms.get(stop.platformId());
        // The platform position wins over the station centre, so riders board where the platform
        // actually is.
        if (platform != null) return new int[]{platform.x(), platform.y(), platform.z()};
        MtrClientData.Station station = stationsById.get(stop.stationId());
        if (station != null) return new int[]{station.centerX(), station.centerY(), station.centerZ()};
        return null;
    }

    private static String stopName(MtrClientData.Stop stop, Map<Long, MtrClientData.Station> stationsById) {
        // The name the stop carries comes first, then its station's name; null when neither is
        // usable.
        if (stop.stationName() != null && !stop.stationName().isBlank()) return stop.stationName();
        MtrClientData.Station station = stationsById.get(stop.stationId());
        return station == null || station.name() == null || station.name().isBlank() ? null : station.name();
    }

    private static Map<Long, MtrClientData.Platform> platformsById(MtrClientData.Snapshot snapshot) {
        Map<Long, MtrClientData.Platform> byId = new HashMap<>();
        // If two platforms share an id, the later one in the snapshot wins.
        for (MtrClientData.Platform platform : snapshot.platforms()) byId.put(platform.id(), platform);
        return byId;
    }

    private static Map<Long, MtrClientData.Station> stationsById(MtrClientData.Snapshot snapshot) {
        Map<Long, MtrClientData.Station> byId = new HashMap<>();
        for (MtrClientData.Station station : snapshot.stations()) byId.put(station.id(), station);
        return byId;
    }

    // ---------------------------------------------------------------------------------------------
    // The tracks the lines use

    /**
     * Which tracks a line runs on: those its rail keys name, and for a line without keys, the
     * shortest way over joined tracks from each stop's track to the next stop's.
     */
    private static boolean[] usedTracks(MtrClientData.Snapshot snapshot) {
        List<MtrClientData.Track> tracks = snapshot.tracks();
        boolean[] used = new boolean[tracks.size()];
        Set<String> keys = new HashSet<>();
        // Keys from every line are pooled, so a track is marked when any line names it.
        for (MtrClientData.Line line : snapshot.lines()) keys.addAll(line.rails());
        for (int i = 0; i < tracks.size(); i++) {
            if (tracks.get(i).hexId() != null && keys.contains(tracks.get(i).hexId())) used[i] = true;
        }
        TrackGraph graph = null;
        Map<Long, MtrClientData.Platform> platforms = platformsById(snapshot);
        Map<Long, MtrClientData.Station> stationsById = stationsById(snapshot);
        for (MtrClientData.Line line : snapshot.lines()) {
            // Lines that name their tracks need no path search; only lines without keys reach the
            // graph.
            if (!line.rails().isEmpty()) continue;
            // The graph is built lazily, only when at least one line lacks rail keys.
            if (graph == null) graph = new TrackGraph(tracks);
            int previous = -1;
            for (MtrClientData.Stop stop : line.stops()) {
                int[] at = position(stop, platforms, stationsById);
                // Only x and z are used, so a stop matches a track regardless of height.
                int track = at == null ? -1 : graph.nearest(at[0], at[2]);
                // A stop with no track in range is skipped but previous is kept, so the next
                // placed stop is joined to the last one that was found.
                if (track < 0) continue;
                used[track] = true;
                // Consecutive stops on the same track need no path between them.
                if (previous >= 0 && previous != track) graph.markPath(previous, track, used);
                previous = track;
            }
        }
        return used;
    }

    /** The tracks joined where their ends meet (to half a block). */
    private static final class TrackGraph {
        private final List<MtrClientData.Track> tracks;
        /**
         * Node indices of each track's first and last point; -1 for a track with fewer than two
         * points, which nearest and the graph then ignore.
         */
        private final int[] from;
        private final int[] to;
        private final double[] lengths;
        /** Each track's box: min x, min z, max x, max z. */
        private final double[][] boxes;
        /**
         * Indexed by node: the tracks with an end at that node. A track whose ends share a node
         * appears there twice.
         */
        private final List<List<Integer>> tracksAt = new ArrayList<>();

        TrackGraph(List<MtrClientData.Track> tracks) {
            this.tracks = tracks;
            from = new int[tracks.size()];
            to = new int[tracks.size()];
            lengths = new double[tracks.size()];
            boxes = new double[tracks.size()][];
            Map<Long, Integer> nodes = new HashMap<>();
            for (int i = 0; i < tracks.size(); i++) {
                MtrClientData.Track track = tracks.get(i);
                int last = Math.min(track.xs().length, track.zs().length) - 1;
                if (last < 1) {
                    from[i] = -1;
                    to[i] = -1;
                    continue;
                }
                from[i] = node(nodes, track.xs()[0], track.zs()[0]);
                to[i] = node(nodes, track.xs()[last], track.zs()[last]);
                tracksAt.get(from[i]).add(i);
                tracksAt.get(to[i]).add(i);
                double[] box = {track.xs()[0], track.zs()[0], track.xs()[0], track.zs()[0]};
                for (int p = 1; p <= last; p++) {
                    // A track's length is the sum of its polyline pieces, and it is the edge cost
                    // used in markPath.
                    lengths[i] += Math.hypot(track.xs()[p] - track.xs()[p - 1], track.zs()[p] - track.zs()[p - 1]);
                    box[0] = Math.min(box[0], track.xs()[p]);
                    box[1] = Math.min(box[1], track.zs()[p]);
                    box[2] = Math.max(box[2], track.xs()[p]);
                    box[3] = Math.max(box[3], track.zs()[p]);
                }
                boxes[i] = box;
            }
        }

        private int node(Map<Long, Integer> nodes, double x, double z) {
            // Coordinates are doubled and rounded, snapping ends to a half-block grid: x 10.0 and
            // 10.2 both give 20 and share a node, while 10.3 gives 21. The x key fills the high 32
            // bits and the z key, masked, the low 32.
            long key = (Math.round(x * 2) << 32) ^ (Math.round(z * 2) & 0xffffffffL);
            Integer known = nodes.get(key);
            if (known != null) return known;
            // A new node's index is the current list size, taken just before its list is appended.
            nodes.put(key, tracksAt.size());
            tracksAt.add(new ArrayList<>(2));
            return tracksAt.size() - 1;
        }

        /** The track passing nearest to (x, z), within {@link #STOP_ON_TRACK_BLOCKS}; -1 when none is. */
        int nearest(double x, double z) {
            int best = -1;
            // Starting at the limit means only tracks within it can win. The box test is padded by
            // the current best distance, so it tightens as closer tracks are found.
            double bestDistance = STOP_ON_TRACK_BLOCKS;
            for (int i = 0; i < tracks.size(); i++) {
                if (from[i] < 0) continue;
                double[] box = boxes[i];
                if (x < box[0] - bestDistance || x > box[2] + bestDistance
                        || z < box[1] - bestDistance || z > box[3] + bestDistance) continue;
                double[] xs = tracks.get(i).xs();
                double[] zs = tracks.get(i).zs();
                for (int p = 1; p < Math.min(xs.length, zs.length); p++) {
                    double d = toSegment(x, z, xs[p - 1], zs[p - 1], xs[p], zs[p]);
                    // With <=, a later track at exactly the same distance replaces the earlier
                    // one.
                    if (d <= bestDistance) {
                        bestDistance = d;
                        best = i;
                    }
                }
            }
            return best;
        }

        /** Marks the tracks of the shortest way from track {@code start} to track {@code goal}. */
        void markPath(int start, int goal, boolean[] used) {
            // Dijkstra over end nodes, with tracks as edges weighted by their length.
            double[] best = new double[tracksAt.size()];
            int[] via = new int[tracksAt.size()];
            Arrays.fill(best, Double.POSITIVE_INFINITY);
            Arrays.fill(via, -1);
            PriorityQueue<double[]> queue = new PriorityQueue<>((a, b) -> Double.compare(a[0], b[0]));
            // Both ends of the start track are seeded at cost 0. The start and goal tracks
            // themselves are marked by the caller, not here.
            for (int node : new int[]{from[start], to[start]}) {
                best[node] = 0;
                queue.add(new double[]{0, node});
            }
            while (!queue.isEmpty()) {
                double[] head = queue.poll();
                int node = (int) head[1];
                // A queue entry older than a cheaper one found since is stale and skipped.
                if (head[0] > best[node]) continue;
                if (node == from[goal] || node == to[goal]) {
                    // Walks back along via until it reaches a seed node, whose via stays -1
                    // because no cost can drop below 0. If the goal is never reached, nothing is
                    // marked.
                    for (int at = node; via[at] >= 0; ) {
                        int track = via[at];
                        used[track] = true;
                        // Steps to the far end of the track just marked.
                        at = from[track] == at ? to[track] : from[track];
                    }
                    return;
                }
                for (int track : tracksAt.get(node)) {
                    int next = from[track] == node ? to[track] : from[track];
                    double cost = best[node] + lengths[track];
                    if (cost < best[next]) {
                        best[next] = cost;
                        via[next] = track;
                        queue.add(new double[]{cost, next});
                    }
                }
            }
        }

        private static double toSegment(double x, double z, double ax, double az, double bx, double bz) {
            double dx = bx - ax;
            double dz = bz - az;
            double len2 = dx * dx + dz * dz;
            // The projection onto the piece is clamped to its ends, and a zero-length piece uses
            // its start point. For a=(0,0), b=(10,0) and the point (15,3), t=1.5 is clamped to 1,
            // giving hypot(5,3) ≈ 5.83.
            double t = len2 <= 1.0e-12 ? 0 : Math.max(0, Math.min(1, ((x - ax) * dx + (z - az) * dz) / len2));
            return Math.hypot(x - (ax + dx * t), z - (az + dz * t));
        }
    }

    // ---------------------------------------------------------------------------------------------

    /** MTR's stations as destinations; places on the map. */
    private static final class StationSource implements DestinationSource {

        @Override
        public String id() {
            return PlaceSources.MTR;
        }

        @Override
        public boolean isAvailable() {
            // Calling stations() here runs refresh, so an MTR setup without stations reports the
            // source as unavailable.
            return RoadConfig.mtrTransit() && !stations().isEmpty();
        }

        @Override
        public String displayName() {
            // A translation key rather than plain text; Destinations.sourceLabel turns it into the
            // shown name.
            return PlaceSources.labelKey(PlaceSources.MTR);
        }

        @Override
        public List<Destination> destinations() {
            return stations();
        }

        @Override
        public boolean marksPlaces() {
            return true;
        }

        /** After the player's own places, before structures. */
        @Override
        public int priority() {
            // Destinations.available sorts lower numbers first, so these stations are listed after
            // sources with smaller numbers.
            return 20;
        }
    }
}
