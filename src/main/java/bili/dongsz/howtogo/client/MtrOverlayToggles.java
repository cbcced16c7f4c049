/*
 * Keeps two boolean toggles from another mod's config in step with a JSON file under the game
 * config directory, reaching that config only through reflection. Each tick resolves the
 * reflective handles once and then reads both toggles. The first tick in a world where both are
 * readable loads the file and writes its saved values back into the overlay. Later ticks rewrite
 * the file only when a value differs from the last one seen. All state is static and never reset,
 * so the file is read at most once per run and a world switch does not restore again.
 */
package bili.dongsz.howtogo.client;

import bili.dongsz.howtogo.GamePaths;
import bili.dongsz.howtogo.HowToGo;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.client.Minecraft;
import net.neoforged.fml.ModList;

/** Persists MTR Map Overlay's route and track toggles in a file of its own, restoring
 * them at the first world and saving them whenever they change. */
public final class MtrOverlayToggles {

    /** Mod id of MTR Map Overlay, as registered with the loader. */
    private static final String MOD_ID = "mtrmap";

    /** Fully qualified config holder, resolved reflectively. */
    private static final String CONFIG = "com.lx862.mtrmap.config.MTRMapConfig";

    private static final String FILE_NAME = "mtr_overlay_toggles.json";

    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();

    // ---- reflection handles, resolved once ----

    private static boolean resolved;
    /**
     * Result of the single resolve() attempt; only meaningful once resolved is true.
     */
    private static boolean available;
    /**
     * Limits warnUnavailable to one log line per run, shared by resolve and read failures.
     */
    private static boolean warned;
    private static Object instance;
    private static Field routeField;
    private static Field trackField;
    private static Method getMethod;
    private static Method setMethod;

    // ---- cross-world state; a world switch never re-reads the file ----

    private static boolean loaded;
    private static boolean restored;
    /**
     * Set by the first failed apply so that repeated failures log only once.
     */
    private static boolean failed;
    /** Last value seen AFTER restore, so saving starts on the first real change. */
    private static Boolean lastRoute;
    private static Boolean lastTrack;
    /** Restore/persist values; file I/O only runs at the first world and on toggle change. */
    private static Boolean savedRoute;
    private static Boolean savedTrack;

    private MtrOverlayToggles() {
    }

    /** Every tick: first restore at the first world, then save on change. */
    public static void tick() {
        if (!resolve()) {
            return;
        }
        // Outside a world nothing is read, so loading and restoring wait for the first world.
        if (Minecraft.getInstance().level == null) {
            return;
        }
        Boolean route = read(routeField);
        Boolean track = read(trackField);

        // Either toggle being unreadable skips the whole tick before the file is loaded, so
        // loading and restoring wait until both can be read.
        if (route == null || track == null) {
            return;
        }
        if (!loaded) {
            loaded = true;
            // Fills savedRoute and savedTrack only if the file exists and parses; otherwise they
            // stay null and the overlay keeps its own values.
            load();
        }
        if (!restored) {
            restored = true;
            if (savedRoute != null && savedTrack != null) {
                apply(routeField, savedRoute);
                apply(trackField, savedTrack);
                route = savedRoute;
                track = savedTrack;
                HowToGo.LOGGER.info("[HowToGo] restored MTR Map Overlay's map toggles"
                    + " (routes {}, tracks {})", route ? "on" : "off", track ? "on" : "off");
            }
            // Recording the values just applied means the restore itself never triggers a save;
            // only a later change does.
            lastRoute = route;
            lastTrack = track;
            return;
        }
        // Example: restored to routes off and tracks on; turning tracks off makes track differ
        // from lastTrack, so save(false, false) runs once and both last values move on.
        if (!route.equals(lastRoute) || !track.equals(lastTrack)) {
            save(route, track);
            lastRoute = route;
            lastTrack = track;
        }
    }

    /** Whether the overlay's toggle fields are readable in this run. */
    static boolean available() {
        return resolve();
    }

    /** Whether the overlay's config class is on the classpath, whatever its version.
     * This never throws and never logs. */
    static boolean classesPresent() {
        try {
            // Passing false loads the class without running its static initializer, so this probe
            // never sets up the overlay's config.
            Class.forName(CONFIG, false, MtrOverlayToggles.class.getClassLoader());
            return true;
        } catch (ClassNotFoundException | LinkageError absent) {
            return false;
        }
    }

    /** Whether THIS version of the overlay matches what {@link #resolve} reads. */
    static boolean shapeReadable() {
        try {
            // Checks member presence only; INSTANCE is never read, so unlike resolve() a null
            // singleton still passes.
            Class<?> config = Class.forName(CONFIG, false, MtrOverlayToggles.class.getClassLoader());
            config.getField("INSTANCE");
            Field route = config.getField("routeLinesEnabled");
            config.getField("trackLinesEnabled");
            Class<?> value = route.getType();
            value.getMethod("get");
            value.getMethod("set", Object.class);
            return true;
        } catch (ReflectiveOperationException | LinkageError | RuntimeException absent) {
            return false;
        }
    }

    private static boolean resolve() {
        if (resolved) {
            return available;
        }
        // Set before the attempt so a failure is cached and not retried in this run; available
        // keeps its false default on every early exit.
        resolved = true;
        if (!modLoaded()) {
            return false;
        }
        try {
            // Initialization is needed here because INSTANCE's value is read next.
            Class<?> config = Class.forName(CONFIG, true, MtrOverlayToggles.class.getClassLoader());
            Field singleton = config.getField("INSTANCE");
            Object value = singleton.get(null);
            if (value == null) {
                throw new IllegalStateException("MTRMapConfig.INSTANCE is null");
            }
            instance = value;
            routeField = config.getField("routeLinesEnabled");
            trackField = config.getField("trackLinesEnabled");
            // Both accessors come from the route field's declared type and are reused on the track
            // field's holder in read and apply.
            getMethod = routeField.getType().getMethod("get");
            setMethod = routeField.getType().getMethod("set", Object.class);
            available = true;
        } catch (ReflectiveOperationException | LinkageError | RuntimeException broke) {
            available = false;
            warnUnavailable(broke);
        }
        return available;
    }

    /**
     * Returns a boxed value so null can mean unreadable: missing handles, a null holder, a
     * reflection error, or get() returning something other than a Boolean.
     */
    private static Boolean read(Field field) {
        if (field == null || instance == null || getMethod == null) {
            return null;
        }
        try {
            Object value = field.get(instance);
            Object read = value == null ? null : getMethod.invoke(value);
            return read instanceof Boolean flag ? flag : null;
        } catch (ReflectiveOperationException | RuntimeException broke) {
            warnUnavailable(broke);
            return null;
        }
    }

    private static void apply(Field field, boolean value) {
        if (field == null || instance == null || setMethod == null) {
            return;
        }
        try {
            Object holder = field.get(instance);
            if (holder != null) {
                setMethod.invoke(holder, value);
            }
        } catch (ReflectiveOperationException | RuntimeException broke) {
            if (!failed) {
                failed = true;
                HowToGo.LOGGER.warn("[HowToGo] could not set MTR Map Overlay's map toggles: {}",
                    broke.toString());
            }
        }
    }

    /**
     * The in-memory saved values are updated before any disk work, so they hold the latest change
     * even when the file cannot be located or written.
     */
    private static void save(boolean route, boolean track) {
        savedRoute = route;
        savedTrack = track;
        Path file = file();
        if (file == null) {
            return;
        }
        try {
            Files.createDirectories(file.getParent());
            ToggleDto dto = new ToggleDto();
            dto.version = 1;
            dto.routeLines = route;
            dto.trackLines = track;
            // newBufferedWriter truncates an existing file by default, so each save replaces the
            // whole JSON object.
            try (Writer writer = Files.newBufferedWriter(file, StandardCharsets.UTF_8)) {
                GSON.toJson(dto, writer);
            }
        } catch (IOException failed) {
            HowToGo.LOGGER.warn("[HowToGo] could not write {}: {}", file, failed.toString());
        }
    }

    private static void load() {
        Path file = file();
        if (file == null || !Files.isRegularFile(file)) {
            return;
        }
        try (Reader reader = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
            ToggleDto dto = GSON.fromJson(reader, ToggleDto.class);
            // Gson leaves a missing version at 0, so such a file is ignored like an empty one; a
            // missing toggle field reads as false.
            if (dto == null || dto.version < 1) {
                return;
            }
            savedRoute = dto.routeLines;
            savedTrack = dto.trackLines;
        } catch (IOException | JsonSyntaxException unreadable) {
            HowToGo.LOGGER.warn("[HowToGo] could not read {}; the overlay's own defaults"
                + " are left alone", file, unreadable);
        }
    }

    /**
     * Returns null when the config directory is unknown, which makes load and save skip all disk
     * I/O.
     */
    private static Path file() {
        Path config = GamePaths.configDir();
        return config == null ? null : config.resolve("howtogo").resolve(FILE_NAME);
    }

    /**
     * Field names are the JSON keys and Gson fills them by reflection, so renaming one changes the
     * file format.
     */
    private static final class ToggleDto {
        int version;
        boolean routeLines;
        boolean trackLines;
    }

    private static boolean modLoaded() {
        try {
            // A null ModList or an error from a loader that is not ready counts as not loaded.
            return ModList.get() != null && ModList.get().isLoaded(MOD_ID);
        } catch (RuntimeException | LinkageError notBootstrapped) {
            return false;
        }
    }

    private static void warnUnavailable(Throwable cause) {
        // Only the first cause is reported, at info level.
        if (warned) {
            return;
        }
        warned = true;
        HowToGo.LOGGER.info("[HowToGo] MTR Map Overlay's map toggles are not readable under this"
            + " version ({}); they are left exactly as it sets them", cause.toString());
    }

}
