package bili.dongsz.howtogo.mtr;

import com.mojang.logging.LogUtils;

import java.io.IOException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

import org.slf4j.Logger;

/**
 * The server end of MTR sync. Keeps the current snapshot and pushes it to the clients
 * that asked for it, re-reading the network on a slow poll and resending whenever the
 * reading changes.
 *
 * <p>Every read is scheduled on the simulator's own thread; the finished reading is
 * encoded into frames and swapped in on the server tick.
 */
public final class MtrServerSync {
    private static final Logger LOGGER = LogUtils.getLogger();

    /** Roughly how often the network is re-read: every ten seconds at twenty ticks a second. */
    private static final int POLL_TICKS = 200;

    /** Parts sent to one client per tick, so a large network drains rather than flooding. */
    private static final int PARTS_PER_TICK = 8;

    /** A reading that never comes back is retried after at most this long. */
    private static final long READ_TIMEOUT_MILLIS = 60_000L;

    /** A client that has not greeted us recently has gone and no longer wants broadcasts. */
    private static final long HELLO_TIMEOUT_MILLIS = 5_000L;

    /** The main repository the cached readings below describe. */
    private static Object boundMain;

    /** Parts still to be sent, per player. */
    private static final Map<UUID, ArrayDeque<byte[]>> queues = new LinkedHashMap<>();

    /** When each player last greeted us, so gone clients can be pruned. */
    private static final Map<UUID, Long> lastHellos = new LinkedHashMap<>();

    /** The frames every queue draws from. */
    private static volatile List<byte[]> currentFrames = List.of();

    /** The session of the current frames. */
    private static volatile int currentSession;

    /** A built snapshot waiting for the main thread to swap in. */
    private static List<byte[]> pendingFrames = List.of();

    /**
     * Session number of pendingFrames; it becomes currentSession when they are swapped in.
     */
    private static int pendingSession;

    /** The hash of the pending snapshot's encoding. */
    private static long pendingHash = Long.MIN_VALUE;

    /**
     * Set only by finish; cleared by applyPending, publishEmpty and clearFramesAndQueues.
     */
    private static boolean pending;

    private static boolean pendingEmpty;

    /**
     * Indexed like the simulator list of boundMain, so its length is that list's size; a null slot
     * has never been read.
     */
    private static MtrSnapshotData.Dimension[] cachedDimensions = new MtrSnapshotData.Dimension[0];

    private static long[] cachedSignatures = new long[0];

    /**
     * True from the Reading constructor until finish or a timed-out replacement clears it.
     */
    private static volatile boolean reading;

    private static volatile Reading activeReading;

    private static long readingSince;

    /**
     * Long.MIN_VALUE means nothing has been broadcast, so the next reading is never skipped as
     * unchanged.
     */
    private static long lastBroadcastHash = Long.MIN_VALUE;

    private static int ticks;

    /**
     * Raised for every broadcast, so each stream gets a new session; 0 stands for none.
     */
    private static int sessionCounter;

    /**
     * These three flags keep each log message to once, or once per spell of empty readings.
     */
    private static boolean reported;

    private static boolean greeted;

    private static boolean emptyReported;

    private MtrServerSync() {
    }

    /**
     * A client said it wants MTR's network. A hello from a known client that greeted
     * recently is treated as a keep-alive; only a new client, or one that was silent for
     * longer than the hello timeout, triggers a forced re-read.
     */
    public static void hello(ServerPlayer player) {
        if (player == null) {
            return;
        }
        UUID id = player.getUUID();
        boolean requestRead;
        synchronized (queues) {
            long now = System.currentTimeMillis();
            boolean stranger = !queues.containsKey(id);
            Long seen = lastHellos.put(id, now);
            // With a five-second timeout: hellos at 0 ms and 3000 ms give one read, but a hello at
            // 9000 ms after one at 3000 ms forces another.
            requestRead = stranger || seen == null || now - seen > HELLO_TIMEOUT_MILLIS;
            // Runs after lastHellos.put, so a stranger has both entries before the lock is
            // released.
            ArrayDeque<byte[]> queue = queues.computeIfAbsent(id, ignored -> new ArrayDeque<>());
            if (requestRead && !stranger) {
                // A client coming back from a silent spell: what it held may belong to an
                // older stream, so start it from whatever is current.
                queue.clear();
            }
            if (stranger && !greeted) {
                greeted = true;
                LOGGER.info("[HowToGo] MTR sync | a client asked for MTR's network");
            }
        }
        if (requestRead) {
            // Called outside the queue lock; requestRead takes that lock itself where it needs it.
            requestRead(player.server, true);
        }
    }

    /** A client left: it wants no more broadcasts. */
    public static void goodbye(ServerPlayer player) {
        if (player != null) {
            synchronized (queues) {
                UUID id = player.getUUID();
                queues.remove(id);
                lastHellos.remove(id);
            }
        }
    }

    /** Per-server-tick work: install a finished reading, top up the poll, drain the queues. */
    public static void tick(MinecraftServer server) {
        if (server == null) {
            return;
        }
        // Swapped in first, so queues refilled here are drained by flush in this same tick.
        applyPending();
        long now = System.currentTimeMillis();
        synchronized (queues) {
            // Drop a queue as soon as it is neither served nor wanted.
            queues.entrySet().removeIf(entry -> {
                UUID id = entry.getKey();
                ServerPlayer player = server.getPlayerList().getPlayer(id);
                Long seen = lastHellos.get(id);
                if (player != null && seen != null && now - seen <= HELLO_TIMEOUT_MILLIS) {
                    return false;
                }
                lastHellos.remove(id);
                return true;
            });
            // With no listeners the poll counter stops and no read is scheduled.
            if (queues.isEmpty()) {
                return;
            }
        }
        if (++ticks % POLL_TICKS == 0) {
            requestRead(server, false);
        }
        flush(server);
    }

    /** Whether any client is waiting on frames. */
    public static boolean wants() {
        return !queues.isEmpty();
    }

    /** On the main thread: swap in a finished reading and bring every queue to it. */
    private static void applyPending() {
        synchronized (queues) {
            if (!pending) {
                return;
            }
            // Pending fields are copied and reset under the lock, so a later finish stores a newer
            // reading instead of being cleared.
            List<byte[]> frames = pendingFrames;
            int session = pendingSession;
            long hash = pendingHash;
            boolean empty = pendingEmpty;
            pendingFrames = List.of();
            pending = false;
            pendingEmpty = false;
            currentSession = session;
            lastBroadcastHash = hash;
            // Queues get the frames of the empty stream, while currentFrames stays empty.
            if (empty) {
                // An empty reading supersedes whatever has gone before: drop every queue's
                // backlog and send the empty stream instead.
                currentFrames = List.of();
                for (UUID id : queues.keySet()) {
                    replaceQueue(id, frames);
                }
            } else {
                currentFrames = frames;
                for (UUID id : queues.keySet()) {
                    resendTo(id);
                }
            }
        }
    }

    /** Replace one queue's backlog with the current frames. */
    private static void resendTo(UUID id) {
        List<byte[]> frames = currentFrames;
        ArrayDeque<byte[]> queue = queues.get(id);
        if (queue == null) {
            return;
        }
        queue.clear();
        queue.addAll(frames);
    }

    /**
     * Like resendTo but with explicit frames, for streams that differ from currentFrames.
     */
    private static void replaceQueue(UUID id, List<byte[]> frames) {
        ArrayDeque<byte[]> queue = queues.get(id);
        if (queue == null) {
            return;
        }
        queue.clear();
        queue.addAll(frames);
    }

    private static void flush(MinecraftServer server) {
        synchronized (queues) {
            for (Map.Entry<UUID, ArrayDeque<byte[]>> entry : queues.entrySet()) {
                ArrayDeque<byte[]> queue = entry.getValue();
                if (queue.isEmpty()) {
                    continue;
                }
                ServerPlayer player = server.getPlayerList().getPlayer(entry.getKey());
                if (player == null) {
                    continue;
                }
                int sent = 0;
                // At most PARTS_PER_TICK parts per player per tick; a 50-part stream takes 7
                // ticks.
                while (sent < PARTS_PER_TICK && !queue.isEmpty()) {
                    byte[] frame = queue.peek();
                    try {
                        // On false the frame stays at the head, so the order is kept on retry.
                        if (!MtrNet.sendSnapshotPart(player, frame)) {
                            break; // retry next tick
                        }
                        queue.poll();
                        sent++;
                    } catch (RuntimeException e) {
                        // The connection is going or gone; a later hello rebuilds the queue.
                        queue.clear();
                        break;
                    }
                }
            }
        }
    }

    /**
     * Reads the network on each simulator's own thread. {@code force} comes from a fresh
     * hello, where the simulator's signatures may match a reading that was never delivered.
     */
    private static void requestRead(MinecraftServer server, boolean force) {
        // A reading in flight for under a minute is left alone; an older one is cancelled and
        // replaced below.
        if (reading && System.currentTimeMillis() - readingSince < READ_TIMEOUT_MILLIS) {
            if (force && activeReading != null) {
                // A reading is already in flight and its signature check may be about to
                // skip a snapshot the new client never got.
                activeReading.force();
            }
            return;
        }
        if (reading) {
            Reading stale = activeReading;
            reading = false;
            activeReading = null;
            if (stale != null) {
                stale.cancel();
            }
        }
        if (!MtrServerData.available()) {
            clearCachedReading();
            publishEmpty();
            return;
        }
        Object main = MtrServerData.main();
        if (main == null) {
            clearCachedReading();
            publishEmpty();
            return;
        }
        List<Object> simulators = MtrServerData.simulators(main);
        if (simulators.isEmpty()) {
            clearCachedReading();
            publishEmpty();
            return;
        }
        // The cached per-slot arrays are rebuilt at the new size, so slot indexes line up with the
        // new simulator list.
        if (main != boundMain || cachedDimensions.length != simulators.size()) {
            // A different railway, or one that has gained or lost a simulator. The old
            // readings must not survive by coincidence of signatures, and neither may
            // their streams still be waiting to go out.
            boundMain = main;
            cachedDimensions = new MtrSnapshotData.Dimension[simulators.size()];
            cachedSignatures = new long[simulators.size()];
            lastBroadcastHash = Long.MIN_VALUE;
            clearFramesAndQueues();
            force = true;
        }
        // The constructor sets reading and readingSince, so a concurrent call sees this pass as in
        // flight.
        Reading reading = new Reading(simulators.size(), force);
        activeReading = reading;
        for (int i = 0; i < simulators.size(); i++) {
            Object simulator = simulators.get(i);
            final int slot = i;
            // If the simulator refuses the task, the slot still counts as done, so remaining can
            // reach zero.
            if (!MtrServerData.runOn(simulator, () -> readSimulator(reading, slot, simulator))) {
                reading.done(slot, null, 0L);
            }
        }
    }

    /**
     * Runs on the simulator's own thread; keeps the dimension only when the reading is forced,
     * the signature has moved or nothing is cached for the slot.
     */
    private static void readSimulator(Reading reading, int slot, Object simulator) {
        MtrServerData.Sample sample = MtrServerData.readWithSignature(simulator);
        MtrSnapshotData.Dimension dimension = null;
        long signature = sample == null ? 0L : sample.signature();
        // Same monitor as finish, so the cache is not read while finish updates it.
        synchronized (MtrServerSync.class) {
            // Without force, an unchanged signature with a cached dimension yields null, and
            // finish reuses the cached one.
            if (sample != null && (reading.force || signature != cachedSignatures[slot] || cachedDimensions[slot] == null)) {
                dimension = sample.dimension();
            }
        }
        reading.done(slot, dimension, signature);
    }

    /** One pass over the network, finished by whichever simulator read returns last. */
    private static final class Reading {
        private final int total;
        private volatile boolean force;
        private final MtrSnapshotData.Dimension[] dimensions;
        private final long[] signatures;
        private int remaining;
        private boolean cancelled;
        private boolean finished;

        Reading(int total, boolean force) {
            this.total = total;
            this.force = force;
            this.remaining = total;
            this.dimensions = new MtrSnapshotData.Dimension[total];
            this.signatures = new long[total];
            reading = true;
            readingSince = System.currentTimeMillis();
        }

        synchronized void force() {
            force = true;
        }

        synchronized void cancel() {
            cancelled = true;
        }

        /**
         * Called once per slot; the last call runs finish on the calling thread. Locks are taken
         * as Reading, then the class, then queues.
         */
        synchronized void done(int slot, MtrSnapshotData.Dimension dimension, long signature) {
            if (cancelled || finished) {
                return;
            }
            // A null dimension leaves the slot empty, so finish falls back to the cached
            // dimension.
            if (slot >= 0 && slot < total && dimension != null) {
                dimensions[slot] = dimension;
                signatures[slot] = signature;
            }
            if (--remaining > 0) {
                return;
            }
            finished = true;
            finish(this);
        }
    }

    /** Merges the finished dimensions with the ones that were unchanged, and starts a broadcast. */
    private static synchronized void finish(Reading reading) {
        if (reading.cancelled) {
            return;
        }
        try {
            List<MtrSnapshotData.Dimension> dimensions = new ArrayList<>();
            for (int i = 0; i < reading.total; i++) {
                // A slot with neither a fresh nor a cached dimension is left out of the snapshot.
                MtrSnapshotData.Dimension fresh = reading.dimensions[i];
                MtrSnapshotData.Dimension old = cachedDimensions[i];
                if (fresh != null) {
                    cachedDimensions[i] = fresh;
                    cachedSignatures[i] = reading.signatures[i];
                    dimensions.add(fresh);
                } else if (old != null) {
                    dimensions.add(old);
                }
            }
            MtrSnapshotData.Snapshot snapshot = new MtrSnapshotData.Snapshot(dimensions);
            boolean empty = snapshot.isEmpty();
            if (empty) {
                // An empty snapshot is still sent, so clients holding an old reading drop it.
                currentFrames = List.of();
                if (!emptyReported) {
                    emptyReported = true;
                    LOGGER.info("[HowToGo] MTR sync | no railway in this world; sending an empty snapshot so clients clear the old reading");
                }
            } else {
                emptyReported = false;
            }
            byte[] encoded = MtrSnapshotData.encode(snapshot);
            long hash = MtrSnapshotData.hashOf(encoded);
            List<byte[]> frames;
            synchronized (queues) {
                // Without force, an unchanged encoding is not sent again.
                if (!reading.force && hash == lastBroadcastHash) {
                    return; // the network has not changed since the last broadcast
                }
                int session = ++sessionCounter;
                frames = MtrWire.split(session, hash, encoded);
                // An empty split means the encoding does not fit in one session.
                if (frames.isEmpty()) {
                    LOGGER.warn("[HowToGo] MTR reading is too large for one session ({} bytes encoded); it is not sent", encoded.length);
                    clearAndPublishEmpty();
                    return;
                }
                // A second finish before the next tick overwrites this; only the newest reading is
                // swapped in.
                pendingFrames = frames;
                pendingSession = session;
                pendingHash = hash;
                pendingEmpty = empty;
                pending = true;
            }
            if (!reported && !empty) {
                reported = true;
                LOGGER.info("[HowToGo] MTR is synced from the server ({} dimension(s), {} kB, {} part(s))",
                        dimensions.size(), encoded.length / 1024, frames.size());
            }
        } catch (RuntimeException | IOException e) {
            LOGGER.warn("[HowToGo] could not encode the MTR reading for the clients ({}); they keep the windowed reading", e.toString());
            clearAndPublishEmpty();
        } finally {
            // Only the pass that is still active clears the in-flight state, so a replaced pass
            // cannot end its successor.
            if (activeReading == reading) {
                activeReading = null;
                MtrServerSync.reading = false;
            }
        }
    }

    /** Broadcast an explicit empty snapshot so clients clear stale reading state. */
    private static void publishEmpty() {
        try {
            byte[] encoded = MtrSnapshotData.encode(MtrSnapshotData.Snapshot.EMPTY);
            long hash = MtrSnapshotData.hashOf(encoded);
            synchronized (queues) {
                // Any snapshot still waiting is dropped; the empty stream replaces it.
                pending = false;
                pendingFrames = List.of();
                pendingSession = 0;
                pendingHash = Long.MIN_VALUE;
                pendingEmpty = false;
                // The empty stream was already the last broadcast, so it is not queued again.
                if (hash == lastBroadcastHash && currentFrames.isEmpty()) {
                    return;
                }
                int session = ++sessionCounter;
                List<byte[]> frames = MtrWire.split(session, hash, encoded);
                if (frames.isEmpty()) {
                    clearFramesAndQueues();
                    return;
                }
                currentSession = session;
                currentFrames = List.of();
                lastBroadcastHash = hash;
                for (UUID id : queues.keySet()) {
                    replaceQueue(id, frames);
                }
            }
        } catch (RuntimeException | IOException e) {
            LOGGER.warn("[HowToGo] could not encode the empty MTR snapshot ({})", e.toString());
            clearFramesAndQueues();
        }
    }

    /** Empty every queue and forget the current frames, so a vanished network stops broadcasting. */
    private static void clearFramesAndQueues() {
        synchronized (queues) {
            currentFrames = List.of();
            currentSession = 0;
            lastBroadcastHash = Long.MIN_VALUE; // so a network that later reappears is broadcast
            pendingFrames = List.of();
            pendingSession = 0;
            pendingHash = Long.MIN_VALUE;
            pending = false;
            pendingEmpty = false;
            for (ArrayDeque<byte[]> queue : queues.values()) {
                queue.clear();
            }
        }
    }

    /** Forget the current frames and broadcast an empty snapshot instead. */
    private static void clearAndPublishEmpty() {
        clearFramesAndQueues();
        publishEmpty();
    }

    /** Forget every per-dimension reading, as when the railway itself is gone or replaced. */
    private static void clearCachedReading() {
        // A null boundMain forces a rebind and a forced read next time.
        boundMain = null;
        cachedDimensions = new MtrSnapshotData.Dimension[0];
        cachedSignatures = new long[0];
        lastBroadcastHash = Long.MIN_VALUE;
    }

    /** The session the frames currently on offer belong to. */
    static int currentSession() {
        return currentSession;
    }
}
