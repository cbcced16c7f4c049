package bili.dongsz.howtogo.client;

import bili.dongsz.howtogo.HowToGo;
import bili.dongsz.howtogo.RoadConfig;
import bili.dongsz.howtogo.mtr.MtrSnapshotData;
import bili.dongsz.howtogo.mtr.MtrSync;
import bili.dongsz.howtogo.mtr.MtrWire;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;

/**
 * The client half of server MTR sync: receives the server's MTR snapshot in parts over
 * the {@link MtrWire} channel, assembles and decodes it, and exposes it converted into
 * the {@link MtrClientData.Snapshot} shape for the player's current dimension.
 *
 * <p>The client announces itself with a periodic hello; a server that supports sync
 * answers with snapshot parts. A server that never answers leaves the client on its
 * ordinary reading.</p>
 *
 * <p>Everything is dropped on a world change ({@link #tick}) and when the config toggle
 * is off ({@link #reset}).</p>
 */
public final class MtrClientSync {

    /** Ticks between hellos to the server. */
    private static final int HELLO_TICKS = 20;

    /** Upper bound on an assembled snapshot (64 MiB). */
    private static final long MAX_ASSEMBLED_BYTES = 64L * 1024L * 1024L;

    /** The latest fully received snapshot; readers see whole values. */
    private static volatile MtrSnapshotData.Snapshot latest = MtrSnapshotData.Snapshot.EMPTY;

    // ---- part assembly ----

    private static int session = -1;
    /**
     * This is the part count announced by the first frame of the current session.
     */
    private static int total;
    /**
     * Parts are keyed by index, so a repeated index replaces its earlier part and does not add to
     * the count.
     */
    private static final Map<Integer, byte[]> parts = new HashMap<>();

    // ---- conversion cache ----

    private static MtrClientData.Snapshot converted = MtrClientData.Snapshot.EMPTY;
    /**
     * The cache is valid only for this dimension string and this exact source instance, compared
     * by identity.
     */
    private static String convertedFor;
    private static MtrSnapshotData.Snapshot convertedFrom;

    // ---- handshake ----

    private static Object lastLevel;
    private static int ticks;
    private static boolean announced;

    private MtrClientSync() {
    }

    /** The latest server reading as received, or empty while sync is disabled. */
    public static MtrSnapshotData.Snapshot raw() {
        return RoadConfig.mtrServerSync() ? latest : MtrSnapshotData.Snapshot.EMPTY;
    }

    /** Whether a reading is currently held. */
    public static boolean received() {
        return RoadConfig.mtrServerSync() && !latest.isEmpty();
    }

    /**
     * Per-tick bookkeeping: reset on a world change and, while sync is enabled,
     * announce. Disabled, it resets and goes quiet.
     */
    public static void tick() {
        Minecraft mc = Minecraft.getInstance();
        Object level = mc.level;
        if (level != lastLevel) { // includes leaving to the menu (null); a world again
            lastLevel = level;    // after that is a fresh connection too
            // This clearing runs even while sync is on, so a reading from one world never serves
            // another.
            session = -1;
            parts.clear();
            latest = MtrSnapshotData.Snapshot.EMPTY;
            converted = MtrClientData.Snapshot.EMPTY;
            convertedFor = null;
            convertedFrom = null;
            announced = false;
            ticks = 0;
        }
        if (!RoadConfig.mtrServerSync()) {
            reset();
            return;
        }
        // Without a player, ticks does not advance and no hello is sent.
        if (mc.player == null) {
            return;
        }
        // The first hello goes out on the 20th tick, because ticks is incremented before the test.
        // Hellos continue after a snapshot has arrived.
        if (++ticks % HELLO_TICKS == 0) {
            MtrSync.sendHello();
        }
    }

    /** Feeds one received part; joins and decodes once the session is complete. */
    public static void onPart(byte[] body) {
        if (!RoadConfig.mtrServerSync()) {
            reset();
            return;
        }
        MtrWire.Frame frame = MtrWire.decode(body);
        if (frame == null || !frame.isSnapshot()) {
            return;
        }
        if (frame.session() != session) {
            if (session != -1 && !parts.isEmpty()) {
                // A new snapshot started before the previous one completed: abandon the
                // half one rather than splice two.
                HowToGo.LOGGER.info("[HowToGo] MTR sync | session {} replaced {}",
                    frame.session(), session);
            }
            session = frame.session();
            // total comes from the first frame of a session; totals on later frames of that
            // session are not checked.
            total = frame.total();
            parts.clear();
        }
        parts.put(frame.index(), frame.data());
        // Completion counts distinct indexes. An index outside 0..total-1 still counts, and join
        // then finds a gap and drops the session.
        if (parts.size() < total) {
            return;
        }
        byte[] payload = join();
        if (payload == null) { // a part went missing or the session was oversized
            session = -1;
            parts.clear();
            return;
        }
        try {
            MtrSnapshotData.Snapshot snapshot = MtrSnapshotData.decode(payload);
            // latest is volatile, so readers see either the old snapshot or the new one whole.
            latest = snapshot;
            converted = MtrClientData.Snapshot.EMPTY; // rebuilt against the new reading
            // Clearing convertedFrom forces snapshot() to convert again, even for the same
            // dimension.
            convertedFrom = null;
            if (!announced) {
                announced = true;
                HowToGo.LOGGER.info("[HowToGo] MTR is synced from the server"
                    + " ({} dimension(s), {} kB)", snapshot.dimensions().size(), payload.length / 1024);
            }
        } catch (IOException | RuntimeException broken) {
            // Keep the current reading and let the next snapshot try again.
            HowToGo.LOGGER.warn("[HowToGo] could not read the MTR snapshot the server sent"
                + " ({}); the windowed reading stands", broken.toString());
        } finally {
            session = -1; // ready for the next immediately; parts cleared either way
            parts.clear();
        }
    }

    /** Clears everything the handshake produced. */
    public static void reset() {
        // lastLevel is left as is, so the next tick does not also treat this as a world change.
        latest = MtrSnapshotData.Snapshot.EMPTY;
        session = -1;
        parts.clear();
        converted = MtrClientData.Snapshot.EMPTY;
        convertedFor = null;
        convertedFrom = null;
        ticks = 0;
        announced = false;
    }

    /**
     * The converted reading for the local player's dimension. The conversion runs once
     * per snapshot-and-dimension pair and is cached.
     */
    public static MtrClientData.Snapshot snapshot() {
        if (!RoadConfig.mtrServerSync()) {
            return MtrClientData.Snapshot.EMPTY;
        }
        // latest is read once, so the whole call works on one snapshot.
        MtrSnapshotData.Snapshot source = latest;
        if (source.isEmpty()) {
            return MtrClientData.Snapshot.EMPTY;
        }
        Minecraft mc = Minecraft.getInstance();
        LocalPlayer player = mc.player;
        if (player == null || mc.level == null) {
            return MtrClientData.Snapshot.EMPTY;
        }
        // Ids are matched with '/' in place of ':', e.g. minecraft:overworld becomes
        // minecraft/overworld.
        String wanted = player.level().dimension().identifier().toString().replace(':', '/');
        if (source == convertedFrom && wanted.equals(convertedFor)) {
            return converted;
        }
        MtrSnapshotData.Dimension dim = dimensionFor(source, wanted);
        MtrClientData.Snapshot result = dim == null ? MtrClientData.Snapshot.EMPTY : convert(dim);
        // A miss is cached as EMPTY too, so an absent dimension is not searched for on every call.
        converted = result;
        convertedFor = wanted;
        convertedFrom = source;
        return result;
    }

    /**
     * The reading's dimension for the wanted one, by id. A reading holding a single
     * dimension with a null id is accepted for any dimension.
     */
    private static MtrSnapshotData.Dimension dimensionFor(MtrSnapshotData.Snapshot source, String id) {
        MtrSnapshotData.Dimension single = null;
        int count = 0;
        for (MtrSnapshotData.Dimension dim : source.dimensions()) {
            count++;
            single = dim;
            if (id.equals(dim.id())) {
                return dim;
            }
        }
        // The fallback applies only when the reading holds exactly one dimension and that
        // dimension has a null id; two or more never match by fallback.
        return count == 1 && single != null && single.id() == null ? single : null;
    }

    /** Builds the client shape from one dimension, field by field. */
    private static MtrClientData.Snapshot convert(MtrSnapshotData.Dimension dim) {
        List<MtrClientData.Station> stations = new ArrayList<>(dim.stations().size());
        for (MtrSnapshotData.Station station : dim.stations()) {
            stations.add(new MtrClientData.Station(station.id(), station.name(), station.mode(),
                station.color(), station.centerX(), station.centerY(), station.centerZ(),
                station.minX(), station.minY(), station.minZ(),
                station.maxX(), station.maxY(), station.maxZ()));
        }
        List<MtrClientData.Platform> platforms = new ArrayList<>(dim.platforms().size());
        for (MtrSnapshotData.Platform platform : dim.platforms()) {
            platforms.add(new MtrClientData.Platform(platform.id(), platform.stationId(),
                platform.name(), platform.mode(), platform.x(), platform.y(), platform.z()));
        }
        List<MtrClientData.Line> lines = new ArrayList<>(dim.lines().size());
        for (MtrSnapshotData.Line line : dim.lines()) {
            List<MtrClientData.Stop> stops = new ArrayList<>(line.stops().size());
            for (MtrSnapshotData.Stop stop : line.stops()) {
                stops.add(new MtrClientData.Stop(stop.platformId(), stop.stationId(),
                    stop.stationName(), stop.destination()));
            }
            lines.add(new MtrClientData.Line(line.id(), line.name(), line.mode(), line.color(),
                stops, line.rails()));
        }
        List<MtrClientData.Track> tracks = new ArrayList<>(dim.tracks().size());
        for (MtrSnapshotData.Track track : dim.tracks()) {
            tracks.add(new MtrClientData.Track(track.hexId(), track.mode(), track.y(),
                track.xs(), track.zs()));
        }
        // List.copyOf makes the outer lists unmodifiable.
        return new MtrClientData.Snapshot(
            List.copyOf(stations), List.copyOf(platforms), List.copyOf(lines), List.copyOf(tracks));
    }

    /** The assembled payload: parts concatenated in index order, or {@code null} when incomplete or too large. */
    private static byte[] join() {
        long size = 0;
        // Every index from 0 to total-1 must be present.
        for (int i = 0; i < total; i++) {
            byte[] part = parts.get(i);
            if (part == null) {
                return null;
            }
            // The size is summed as a long so it cannot overflow before the limit check.
            size += part.length;
        }
        if (size > MAX_ASSEMBLED_BYTES) {
            HowToGo.LOGGER.warn("[HowToGo] MTR snapshot refused: {} bytes assembled,"
                + " over the {} limit", size, MAX_ASSEMBLED_BYTES);
            return null;
        }
        // The cast fits because size is at most 64 MiB at this point.
        byte[] payload = new byte[(int) size];
        int at = 0;
        for (int i = 0; i < total; i++) {
            byte[] part = parts.get(i);
            System.arraycopy(part, 0, payload, at, part.length);
            at += part.length;
        }
        return payload;
    }
}
