/*
 * Reads one dimension of MTR's transit network (stations, platforms, routes and rails) by
 * reflection and converts it into this mod's snapshot records. available() resolves every class
 * and member handle once, through classesPresent and bind, into the static fields below. main,
 * simulators, runOn and read check it and return null, an empty list or false instead of throwing.
 * A caller gets Main from main(), its simulators from simulators(), and one dimension from read()
 * or readWithSignature(), whose hash lets a later read be compared cheaply. Reflective failures
 * are reported through the shared warned flag, so at most one warning is logged.
 */
package bili.dongsz.howtogo.mtr;

import com.mojang.logging.LogUtils;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;

/**
 * Reads MTR's own world model out of its simulator on the logical server.
 *
 * <p><b>Everything here is reflective.</b> None of MTR's classes are compiled against. {@link #available()}
 * therefore has to be checked before any of the read methods are used, and a failure is reported once and
 * downgraded to "not available".</p>
 *
 * <p>The types in the returned snapshot are this mod's own ({@link MtrSnapshotData}); nothing MTR-shaped
 * leaves this class.</p>
 */
public final class MtrServerData {

    private static final Logger LOGGER = LogUtils.getLogger();

    /** Candidate names of MTR's entry class, tried in order. */
    private static final String[] ENTRY_NAMES = {
            "org.mtr.MTR",
            "org.mtr.Init",
            "org.mtr.mod.Init"
    };
    /**
     * classesPresent needs both of these to load, plus at least one of ENTRY_NAMES.
     */
    private static final String MAIN = "org.mtr.core.Main";
    private static final String SIMULATOR = "org.mtr.core.simulation.Simulator";

    /**
     * Each of these is loaded in bind with no fallback, so any one that is absent makes the whole
     * binding fail.
     */
    private static final String STATION = "org.mtr.core.data.Station";
    private static final String PLATFORM = "org.mtr.core.data.Platform";
    private static final String ROUTE = "org.mtr.core.data.Route";
    private static final String ROUTE_PLATFORM = "org.mtr.core.data.RoutePlatformData";
    private static final String RAIL = "org.mtr.core.data.Rail";
    private static final String RAIL_MATH = "org.mtr.core.data.RailMath";
    private static final String VECTOR = "org.mtr.core.tool.Vector";
    private static final String POSITION = "org.mtr.core.data.Position";

    /** Sampling interval along a rail's curve in blocks. */
    private static final double TRACK_SAMPLE_METRES = 4;

    /** Upper bound on the sampled vertices per rail. */
    private static final int MAX_TRACK_VERTICES = 256;

    /**
     * resolved makes available() run classesPresent and bind at most once; a failed resolution
     * stays false until the class is reloaded. warned is shared by warnOnce and warnUnavailable.
     */
    private static boolean resolved;
    private static boolean available;
    private static boolean warned;

    private static String boundEntry;

    // org.mtr.core.Main
    private static Field mainField;

    // org.mtr.core.simulation.Simulator
    private static Field dimensionField;
    /**
     * stationsField and platformsField are required by bind; dimensionField, routesField,
     * railsField and railIdMapField may be null when the member is missing, and field() then
     * yields null, which elements() reads as empty.
     */
    private static Field stationsField;
    private static Field platformsField;
    private static Field routesField;
    private static Field railsField;
    private static Field railIdMapField;
    /**
     * Bound as the public Simulator.run(Runnable); bind fails without it.
     */
    private static Method runMethod;

    // org.mtr.core.data.Station / Platform / Route / Rail / RailMath / Vector / Position
    private static Method stationIdMethod;
    /**
     * The id, name and mode handles bound on Station are also invoked on platforms and on platform
     * areas in platform() and line().
     */
    private static Method stationNameMethod;
    private static Method stationColorMethod;
    private static Method stationModeMethod;
    private static Method stationCenterMethod;
    private static Method stationMinXMethod;
    private static Method stationMinYMethod;
    private static Method stationMinZMethod;
    private static Method stationMaxXMethod;
    private static Method stationMaxYMethod;
    private static Method stationMaxZMethod;

    /**
     * A platform's area, whose id is read through stationIdMethod to link the platform or stop to
     * its station.
     */
    private static Field platformAreaField;
    private static Method platformMidMethod;

    private static Method positionXMethod;
    private static Method positionYMethod;
    private static Method positionZMethod;

    /**
     * routeModeMethod and routeHiddenMethod are optional and may be null; the other route handles
     * are required.
     */
    private static Method routeIdMethod;
    private static Method routeNameMethod;
    private static Method routeColorMethod;
    private static Method routeModeMethod;
    private static Method routeHiddenMethod;
    private static Method routePlatformsMethod;
    private static Field routePlatformField;
    /**
     * bind sets at most one of these two: the by-index form is looked up only when
     * routeDestinationMethod is missing.
     */
    private static Method routeDestinationMethod;
    private static Method routeDestinationByIndexMethod;

    private static Method railModeMethod;
    private static Method railHexIdMethod;
    private static Field railMathField;

    /**
     * Length and position sampling along a rail's curve, used by track().
     */
    private static Method railMathLengthMethod;
    private static Method railMathPositionMethod;

    private static Method vectorXMethod;
    private static Method vectorYMethod;
    private static Method vectorZMethod;

    private MtrServerData() {
    }

    // ---------------------------------------------------------------------------------------------------
    // Capability

    /**
     * Whether this MTR build exposes the simulator data this class reads. Resolves the reflection once.
     *
     * <p>Callers gate on this before touching {@link #read}.</p>
     */
    public static synchronized boolean available() {
        // Because the method is synchronized, a second caller waits for the first resolution
        // instead of binding again.
        if (!resolved) {
            resolved = true;
            // The && short-circuits, so bind runs only when the classes load; bind also writes
            // available itself and returns the same value.
            available = classesPresent() && bind();
        }
        return available;
    }

    /**
     * Whether this build <em>has</em> the classes, without resolving their members.
     */
    public static boolean classesPresent() {
        // load does not initialise the classes, so probing runs none of MTR's static initialisers.
        try {
            load(MAIN);
            load(SIMULATOR);
        } catch (ClassNotFoundException | LinkageError absent) {
            return false;
        }
        // Succeeds on the first entry name that loads; false only when none of the candidates
        // exist.
        for (String name : ENTRY_NAMES) {
            try {
                load(name);
                return true;
            } catch (ClassNotFoundException | LinkageError ignored) {
                // Try the next candidate name.
            }
        }
        return false;
    }

    // ---------------------------------------------------------------------------------------------------
    // Main and simulators

    /**
     * The static {@code org.mtr.core.Main} instance, which holds the server's simulators, read from MTR's
     * entry class.
     */
    public static Object main() {
        if (!available()) {
            return null;
        }
        try {
            // mainField is static, so it is read with a null target.
            return mainField.get(null);
        } catch (ReflectiveOperationException | RuntimeException e) {
            warnUnavailable(e);
            return null;
        }
    }

    /**
     * Every simulator in {@code Main}.
     *
     * <p>The collection is found structurally: the first instance field, walking up the class hierarchy,
     * whose iterable contents include simulators.</p>
     */
    public static List<Object> simulators(Object main) {
        // A fresh mutable list, returned empty on a null Main, on unavailability or on an early
        // failure.
        List<Object> result = new ArrayList<>();
        if (main == null || !available()) {
            return result;
        }
        try {
            Class<?> simulator = load(SIMULATOR);
            // Starts at the runtime class and climbs through the superclasses; static fields are
            // skipped.
            for (Class<?> type = main.getClass(); type != null; type = type.getSuperclass()) {
                for (Field field : type.getDeclaredFields()) {
                    if (Modifier.isStatic(field.getModifiers())) {
                        continue;
                    }
                    // setAccessible can throw InaccessibleObjectException, a RuntimeException that
                    // the catch below reports.
                    field.setAccessible(true);
                    Object value = field.get(main);
                    // Only Iterable values are searched, so a Map field is never scanned here,
                    // since Map is not Iterable.
                    if (value instanceof Iterable<?> items) {
                        for (Object item : items) {
                            if (simulator.isInstance(item)) {
                                result.add(item);
                            }
                        }
                    }
                    // Stops at the first field that contributed a simulator. For example, if field
                    // A holds strings and field B holds simulators, A adds nothing and the scan
                    // moves on to B, then returns.
                    if (!result.isEmpty()) {
                        return result;
                    }
                }
            }
        } catch (ReflectiveOperationException | RuntimeException e) {
            warnUnavailable(e);
        }
        return result;
    }

    /**
     * Runs {@code task} through MTR's {@code Simulator.run}.
     */
    public static boolean runOn(Object simulator, Runnable task) {
        if (simulator == null || !available() || runMethod == null) {
            return false;
        }
        try {
            // Returns true as soon as invoke returns without throwing.
            runMethod.invoke(simulator, task);
            return true;
        } catch (ReflectiveOperationException | RuntimeException e) {
            warnUnavailable(e);
            return false;
        }
    }

    /** The dimension id a simulator covers, or null when it cannot be read. */
    public static String dimensionOf(Object simulator) {
        // Unlike the other readers this does not call available(); dimensionField is null both
        // before binding and when the member is missing, so either case yields null.
        if (simulator == null || dimensionField == null) {
            return null;
        }
        try {
            Object value = dimensionField.get(simulator);
            // A non-String dimension value is treated as unreadable.
            return value instanceof String text ? text : null;
        } catch (ReflectiveOperationException | RuntimeException e) {
            return null;
        }
    }

    // ---------------------------------------------------------------------------------------------------
    // Reading

    /** The result of {@link #readWithSignature}: a snapshot plus what to compare it against next time. */
    public record Sample(MtrSnapshotData.Dimension dimension, long signature) {
    }

    /**
     * One read and one signature, so both come from a single walk of the model.
     */
    public static Sample readWithSignature(Object simulator) {
        // A single read() feeds both parts, so the snapshot and its signature describe the same
        // state; null when the read fails.
        MtrSnapshotData.Dimension dimension = read(simulator);
        if (dimension == null) {
            return null;
        }
        return new Sample(dimension, signatureOf(dimension));
    }

    /**
     * A fingerprint of a reading, for detecting changes; 0 when nothing could be read.
     */
    public static long signatureOf(Object simulator) {
        // Performs its own full read of the simulator; the result is discarded once hashed.
        MtrSnapshotData.Dimension dimension = read(simulator);
        return dimension == null ? 0 : signatureOf(dimension);
    }

    private static long signatureOf(MtrSnapshotData.Dimension dimension) {
        // A 17/31 polynomial hash in long arithmetic, which wraps silently on overflow. For an
        // empty dimension with a null id: 17, then 527, 16337, 506447, 15699857 and 486695567 for
        // the id and the four sizes. Each empty list hashes to 1, giving 15087562578, 467714439919
        // and 14499147637490; there are no tracks to add.
        long hash = 17;
        hash = hash * 31 + textHash(dimension.id());
        hash = hash * 31 + dimension.stations().size();
        hash = hash * 31 + dimension.platforms().size();
        hash = hash * 31 + dimension.lines().size();
        hash = hash * 31 + dimension.tracks().size();
        // Content hashes catch edits that leave the counts unchanged, such as a renamed or recoloured
        // station.
        hash = hash * 31 + dimension.stations().hashCode();
        hash = hash * 31 + dimension.platforms().hashCode();
        hash = hash * 31 + dimension.lines().hashCode();
        // Tracks are folded in field by field, with the coordinate arrays hashed by content
        // through Arrays.hashCode.
        for (MtrSnapshotData.Track track : dimension.tracks()) {
            hash = hash * 31 + textHash(track.hexId());
            hash = hash * 31 + textHash(track.mode());
            hash = hash * 31 + track.y();
            hash = hash * 31 + arrayHash(track.xs());
            hash = hash * 31 + arrayHash(track.zs());
        }
        return hash;
    }

    private static int textHash(String text) {
        return text == null ? 0 : text.hashCode();
    }

    private static int arrayHash(double[] values) {
        return values == null ? 0 : Arrays.hashCode(values);
    }

    /**
     * One dimension's network, read from MTR's model.
     *
     * <p>Returns null rather than throwing when the reflection fails.</p>
     */
    public static MtrSnapshotData.Dimension read(Object simulator) {
        if (simulator == null || !available()) {
            return null;
        }
        try {
            List<MtrSnapshotData.Station> stations = new ArrayList<>();
            Map<Long, String> stationMode = new HashMap<>();
            // Stations are read first so stationMode is complete before routes look up fallback
            // modes; stations that fail to read are dropped.
            for (Object station : elements(field(stationsField, simulator))) {
                MtrSnapshotData.Station read = station(station);
                if (read != null) {
                    stations.add(read);
                    if (read.mode() != null) {
                        // If two stations share an id, the later one's mode replaces the earlier
                        // one's.
                        stationMode.put(read.id(), read.mode());
                    }
                }
            }

            List<MtrSnapshotData.Platform> platforms = new ArrayList<>();
            // A platform that fails to read is skipped, and the rest are kept.
            for (Object platform : elements(field(platformsField, simulator))) {
                MtrSnapshotData.Platform read = platform(platform);
                if (read != null) {
                    platforms.add(read);
                }
            }

            List<MtrSnapshotData.Line> lines = new ArrayList<>();
            // A route that is hidden or fails to read comes back null and is left out.
            for (Object route : elements(field(routesField, simulator))) {
                MtrSnapshotData.Line read = line(route, stationMode);
                if (read != null) {
                    lines.add(read);
                }
            }

            // tracks() handles its own failures, so a rail error leaves fewer or no tracks without
            // failing the whole read.
            List<MtrSnapshotData.Track> tracks = tracks(simulator);
            // The dimension id may be null when it cannot be read.
            return new MtrSnapshotData.Dimension(dimensionOf(simulator), stations, platforms, lines, tracks);
        } catch (ReflectiveOperationException | RuntimeException e) {
            warnUnavailable(e);
            return null;
        }
    }

    private static MtrSnapshotData.Station station(Object station) {
        try {
            // A null center reads as 0 on every axis through coordinate(), giving a position of
            // (0, 0, 0).
            Object center = stationCenterMethod.invoke(station);
            return new MtrSnapshotData.Station(
                    number(station, stationIdMethod),
                    text(station, stationNameMethod),
                    modeName(stationModeMethod.invoke(station)),
                    (int) number(station, stationColorMethod),
                    (int) Math.round(coordinate(center, positionXMethod)),
                    (int) Math.round(coordinate(center, positionYMethod)),
                    (int) Math.round(coordinate(center, positionZMethod)),
                    (int) number(station, stationMinXMethod),
                    (int) number(station, stationMinYMethod),
                    (int) number(station, stationMinZMethod),
                    (int) number(station, stationMaxXMethod),
                    (int) number(station, stationMaxYMethod),
                    (int) number(station, stationMaxZMethod));
        } catch (ReflectiveOperationException | RuntimeException e) {
            return null;
        }
    }

    private static MtrSnapshotData.Platform platform(Object platform) {
        try {
            Object area = platformAreaField.get(platform);
            Object mid = platformMidMethod.invoke(platform);
            // A platform without an area gets station id 0.
            return new MtrSnapshotData.Platform(
                    number(platform, stationIdMethod),
                    area == null ? 0 : number(area, stationIdMethod),
                    text(platform, stationNameMethod),
                    modeName(stationModeMethod.invoke(platform)),
                    (int) Math.round(coordinate(mid, positionXMethod)),
                    (int) Math.round(coordinate(mid, positionYMethod)),
                    (int) Math.round(coordinate(mid, positionZMethod)));
        } catch (ReflectiveOperationException | RuntimeException e) {
            return null;
        }
    }

    private static MtrSnapshotData.Line line(Object route, Map<Long, String> stationMode) {
        try {
            // When getHidden is absent, no route is treated as hidden.
            if (routeHiddenMethod != null && Boolean.TRUE.equals(routeHiddenMethod.invoke(route))) {
                // Hidden routes are skipped.
                return null;
            }
            // null both when the route has no mode method and when the value is not an enum
            // constant.
            String mode = routeModeMethod == null ? null : modeName(routeModeMethod.invoke(route));

            List<MtrSnapshotData.Stop> stops = new ArrayList<>();
            int index = 0;
            // Stops come in the order the route's collection yields them.
            for (Object routePlatform : elements(routePlatformsMethod.invoke(route))) {
                Object platform = routePlatformField.get(routePlatform);
                Object area = platform == null ? null : platformAreaField.get(platform);

                // 0 stands for no known station, and the mode fallback below skips it.
                long stationId = area == null ? 0 : number(area, stationIdMethod);
                stops.add(new MtrSnapshotData.Stop(
                        platform == null ? 0 : number(platform, stationIdMethod),
                        stationId,
                        area == null ? "" : nameOrEmpty(area),
                        destinationOf(routePlatform, route, index)));
                // Without a mode on the route, take the first known mode of a station it stops at.
                if (mode == null && stationId != 0) {
                    // Runs only while mode is still null, so the first stop whose station has a
                    // recorded mode wins. For example, if stop 0's station has no mode and stop
                    // 1's is TRAIN, mode becomes TRAIN and later stops cannot change it.
                    mode = stationMode.get(stationId);
                }
                // Counts every stop, including those without a platform, so index matches the
                // position passed to the route's getDestination(int).
                index++;
            }

            // The colour is masked to its low 24 bits, so 0xFF336699 becomes 0x336699; the last
            // component is always an empty list here.
            return new MtrSnapshotData.Line(
                    number(route, routeIdMethod),
                    text(route, routeNameMethod),
                    mode,
                    (int) number(route, routeColorMethod) & 0xFFFFFF,
                    stops,
                    List.of());
        } catch (ReflectiveOperationException | RuntimeException e) {
            return null;
        }
    }

    /**
     * Used on a platform's area, through the station name handle.
     */
    private static String nameOrEmpty(Object station) throws ReflectiveOperationException {
        String name = text(station, stationNameMethod);
        return name == null ? "" : name;
    }

    private static String destinationOf(Object routePlatform, Object route, int index)
            throws ReflectiveOperationException {
        // Prefers the per-stop destination, then the route's destination by stop index; with
        // neither available the stop has none.
        if (routeDestinationMethod != null) {
            return text(routePlatform, routeDestinationMethod);
        }
        if (routeDestinationByIndexMethod != null) {
            Object value = routeDestinationByIndexMethod.invoke(route, index);
            return value instanceof String text ? text : null;
        }
        return null;
    }

    private static List<MtrSnapshotData.Track> tracks(Object simulator) {
        List<MtrSnapshotData.Track> result = new ArrayList<>();
        try {
            // railsField is optional; a null handle gives null here and no tracks are produced.
            Object rails = field(railsField, simulator);

            // The id map is a fallback for rails that report no hex id of their own; it is matched by
            // identity.
            Map<Object, String> hexByRail = new IdentityHashMap<>();
            // Inverted into rail → hex id. Entries with a non-String key or a null value are
            // skipped, and if two keys point at the same rail, whichever comes later in the map's
            // iteration wins.
            Object idMap = field(railIdMapField, simulator);
            if (idMap instanceof Map<?, ?> map) {
                for (Map.Entry<?, ?> entry : map.entrySet()) {
                    if (entry.getKey() instanceof String hexId && entry.getValue() != null) {
                        hexByRail.put(entry.getValue(), hexId);
                    }
                }
            }

            for (Object rail : elements(rails)) {
                // The rail's own hex id is preferred; the map is consulted only when that is
                // missing or empty.
                String hexId = hexIdOf(rail);
                if (hexId == null) {
                    hexId = hexByRail.get(rail);
                }
                // The hex id may still be null, and the track is kept anyway.
                MtrSnapshotData.Track track = track(rail, hexId);
                if (track != null) {
                    result.add(track);
                }
            }
        } catch (ReflectiveOperationException | RuntimeException e) {
            // The stations and lines are still good; losing the tracks degrades the map, it does not
            // make it wrong. Warn rather than discard the whole read.
            warnOnce("[HowToGo] could not read MTR's rails on the server ({})", e.toString());
        }
        return result;
    }

    private static String hexIdOf(Object rail) {
        if (railHexIdMethod == null) {
            return null;
        }
        try {
            Object value = railHexIdMethod.invoke(rail);
            // An empty hex id is treated as missing, so the id-map fallback gets a chance.
            return value instanceof String text && !text.isEmpty() ? text : null;
        } catch (ReflectiveOperationException | RuntimeException e) {
            return null;
        }
    }

    private static MtrSnapshotData.Track track(Object rail, String hexId) {
        try {
            Object math = railMathField.get(rail);
            if (math == null) {
                return null;
            }
            // Read through coordinate(), so a non-Number length counts as 0 and the rail is
            // skipped.
            double length = coordinate(math, railMathLengthMethod);
            if (length <= 0) {
                return null;
            }

            // Segments are ceil(length / 4), at least 1 and at most 255, so there are never more
            // than 256 vertices. Length 10 gives 3 segments sampled at 0, 3.33, 6.67 and 10;
            // length 2000 gives ceil(500), capped at 255; length 0.5 gives 1 segment with just the
            // two ends.
            int segments = (int) Math.max(1, Math.min(MAX_TRACK_VERTICES - 1,
                    Math.ceil(length / TRACK_SAMPLE_METRES)));
            double[] xs = new double[segments + 1];
            double[] zs = new double[segments + 1];
            double y = 0;
            for (int i = 0; i <= segments; i++) {
                // RailMath.getPosition(distance, boolean) at evenly spaced distances along the rail.
                Object position = railMathPositionMethod.invoke(math, length * i / segments, false);
                xs[i] = coordinate(position, vectorXMethod);
                zs[i] = coordinate(position, vectorZMethod);
                // Only the first sample's height is kept, so the whole track is recorded at one
                // height.
                if (i == 0) {
                    y = coordinate(position, vectorYMethod);
                }
            }
            return new MtrSnapshotData.Track(
                    hexId, modeName(railModeMethod.invoke(rail)), (int) Math.round(y), xs, zs);
        } catch (ReflectiveOperationException | RuntimeException e) {
            return null;
        }
    }

    // ---------------------------------------------------------------------------------------------------
    // Reflection helpers

    private static Object field(Field field, Object target) throws ReflectiveOperationException {
        // A missing optional member yields null, which callers pass through elements() as empty.
        return field == null ? null : field.get(target);
    }

    private static Iterable<?> elements(Object collection) {
        // Only Collections are iterated; null or any other value counts as empty.
        return collection instanceof Collection<?> items ? items : List.of();
    }

    private static long number(Object target, Method method) throws ReflectiveOperationException {
        Object value = method.invoke(target);
        // A null or non-Number result reads as 0, the same value used elsewhere for "no id".
        return value instanceof Number number ? number.longValue() : 0;
    }

    private static String text(Object target, Method method) throws ReflectiveOperationException {
        Object value = method.invoke(target);
        // A non-String result reads as null rather than failing.
        return value instanceof String text ? text : null;
    }

    /**
     * A null vector or a non-Number component reads as 0.
     */
    private static double coordinate(Object vector, Method method) throws ReflectiveOperationException {
        if (vector == null) {
            return 0;
        }
        Object value = method.invoke(vector);
        return value instanceof Number number ? number.doubleValue() : 0;
    }

    /**
     * A transport mode's constant name, without naming MTR's {@code TransportMode} type at compile time.
     */
    private static String modeName(Object mode) {
        // null for a null or non-enum value, so an unknown mode is carried as null.
        return mode instanceof Enum<?> constant ? constant.name() : null;
    }

    // ---------------------------------------------------------------------------------------------------
    // Binding

    private static synchronized boolean bind() {
        // Reached from available() under its lock; every failure below lands in the single catch,
        // which leaves available false.
        try {
            final Class<?> mainClass = load(MAIN);
            final Class<?> simulatorClass = load(SIMULATOR);

            Class<?> entry = null;
            // Takes the first candidate that loads. Only ClassNotFoundException moves on to the
            // next name; a LinkageError falls to the outer catch and fails the binding.
            for (String name : ENTRY_NAMES) {
                try {
                    entry = load(name);
                    boundEntry = name;
                    break;
                } catch (ClassNotFoundException ignored) {
                    // Try the next candidate name.
                }
            }
            if (entry == null) {
                throw new ClassNotFoundException(String.join(" or ", ENTRY_NAMES));
            }
            // Takes the first static field whose declared type is exactly Main, compared by
            // identity rather than by assignability.
            for (Field field : entry.getDeclaredFields()) {
                if (Modifier.isStatic(field.getModifiers()) && field.getType() == mainClass) {
                    field.setAccessible(true);
                    mainField = field;
                    break;
                }
            }
            if (mainField == null) {
                throw new NoSuchFieldException("no org.mtr.core.Main field on " + entry.getName());
            }

            // getMethod and getField see only public members, including inherited ones, so the
            // required members must be public.
            runMethod = simulatorClass.getMethod("run", Runnable.class);

            // A missing optional member degrades what is read; a missing required one makes the whole
            // binding fail, which the one catch below handles.
            dimensionField = optionalField(simulatorClass, "dimension");
            stationsField = simulatorClass.getField("stations");
            platformsField = simulatorClass.getField("platforms");
            routesField = optionalField(simulatorClass, "routes");
            railsField = optionalField(simulatorClass, "rails");
            railIdMapField = optionalField(simulatorClass, "railIdMap");

            // All eight classes are required; getMethod below fails on a parameter list that does
            // not match exactly.
            Class<?> station = load(STATION);
            Class<?> platform = load(PLATFORM);
            Class<?> route = load(ROUTE);
            Class<?> routePlatform = load(ROUTE_PLATFORM);
            Class<?> rail = load(RAIL);
            Class<?> railMath = load(RAIL_MATH);
            Class<?> vector = load(VECTOR);
            Class<?> position = load(POSITION);

            stationIdMethod = station.getMethod("getId");
            stationNameMethod = station.getMethod("getName");
            stationColorMethod = station.getMethod("getColor");
            stationModeMethod = station.getMethod("getTransportMode");
            stationCenterMethod = station.getMethod("getCenter");
            stationMinXMethod = station.getMethod("getMinX");
            stationMinYMethod = station.getMethod("getMinY");
            stationMinZMethod = station.getMethod("getMinZ");
            stationMaxXMethod = station.getMethod("getMaxX");
            stationMaxYMethod = station.getMethod("getMaxY");
            stationMaxZMethod = station.getMethod("getMaxZ");

            platformAreaField = platform.getField("area");
            platformMidMethod = platform.getMethod("getMidPosition");

            positionXMethod = position.getMethod("getX");
            positionYMethod = position.getMethod("getY");
            positionZMethod = position.getMethod("getZ");

            routeIdMethod = route.getMethod("getId");
            routeNameMethod = route.getMethod("getName");
            routeColorMethod = route.getMethod("getColor");
            routeModeMethod = optionalMethod(route, "getTransportMode");
            routeHiddenMethod = optionalMethod(route, "getHidden");
            routePlatformsMethod = route.getMethod("getRoutePlatforms");

            routePlatformField = routePlatform.getField("platform");
            // The per-stop destination takes priority; the route-level by-index form is bound only
            // as a fallback.
            routeDestinationMethod = optionalMethod(routePlatform, "getDestination");
            // Fallback: a destination kept on the route, indexed by the stop it applies to.
            routeDestinationByIndexMethod = routeDestinationMethod == null
                    ? optionalMethod(route, "getDestination", int.class) : null;

            railModeMethod = rail.getMethod("getTransportMode");
            railHexIdMethod = optionalMethod(rail, "getHexId");
            // Required: track() reads it on every rail, and binding fails without it.
            railMathField = rail.getField("railMath");

            railMathLengthMethod = railMath.getMethod("getLength");
            // Must match getPosition(double, boolean) exactly; track() passes false for the
            // boolean.
            railMathPositionMethod = railMath.getMethod("getPosition", double.class, boolean.class);

            vectorXMethod = vector.getMethod("x");
            vectorYMethod = vector.getMethod("y");
            vectorZMethod = vector.getMethod("z");

            // Also written by available() from the return value; both set the same flag.
            available = true;
            LOGGER.info("[HowToGo] MTR's server-side network is reachable through {}", entry.getName());
            return true;
        } catch (ReflectiveOperationException | LinkageError | RuntimeException e) {
            available = false;
            warnUnavailable(e);
            return false;
        }
    }

    private static Class<?> load(String name) throws ClassNotFoundException {
        // initialize=false, through this class's own loader, so probing runs no static
        // initialisers in MTR.
        return Class.forName(name, false, MtrServerData.class.getClassLoader());
    }

    /**
     * Absence is reported as null; RuntimeException also covers SecurityException from the lookup.
     */
    private static Method optionalMethod(Class<?> owner, String name, Class<?>... params) {
        try {
            return owner.getMethod(name, params);
        } catch (NoSuchMethodException | RuntimeException absent) {
            return null;
        }
    }

    private static Field optionalField(Class<?> owner, String name) {
        try {
            return owner.getField(name);
        } catch (NoSuchFieldException | RuntimeException absent) {
            return null;
        }
    }

    /**
     * warnOnce and warnUnavailable share warned, so whichever runs first logs and every later
     * warning of either kind is dropped.
     */
    private static void warnOnce(String message, Object detail) {
        if (warned) {
            return;
        }
        warned = true;
        LOGGER.warn(message, detail);
    }

    /**
     * Only the exception's toString is logged, without a stack trace.
     */
    private static void warnUnavailable(Throwable cause) {
        if (warned) {
            return;
        }
        warned = true;
        LOGGER.warn("[HowToGo] MTR's server-side network is not readable here ({}); clients keep the "
                + "windowed reading and the overlay, as before", cause.toString());
    }
}
