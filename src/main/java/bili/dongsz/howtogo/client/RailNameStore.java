package bili.dongsz.howtogo.client;

import bili.dongsz.howtogo.HowToGo;

import com.google.gson.Gson;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The current world's rail names, kept in {@value #FILE_NAME} in the world's map-data folder:
 * <pre>{"rails": [{"name": "Harbour Line", "from": [x, z], "to": [x, z]}]}</pre>
 * A name belongs to the rail (a run of track between junctions or ends, as {@link RailTrackStore}
 * reads it) whose two ends lie at those blocks, in either order. The file is written by hand or
 * comes with an imported map; nothing in the game changes it, so it is only read.
 */
public final class RailNameStore {

    static final String FILE_NAME = "rail_names.json";

    private static final Gson GSON = new Gson();

    private static final WorldFiles.Binding FILE = new WorldFiles.Binding(FILE_NAME);

    /** Names by the key of their two ends. */
    private static Map<String, String> names = Map.of();
    /** Bumped whenever the names are read again. */
    private static int revision;

    private RailNameStore() {
    }

    /** Reads the world's file again. */
    public static synchronized void reload() {
        bind();
    }

    /** The name of the rail with ends at blocks (ax, az) and (bx, bz), or {@code null}. */
    static synchronized String nameOf(int ax, int az, int bx, int bz) {
        if (!FILE.current()) bind();
        return names.get(key(ax, az, bx, bz));
    }

    /** Changes whenever the names may have changed: another world, or a reload. */
    static synchronized int revision() {
        if (!FILE.current()) bind();
        return revision;
    }

    private static void bind() {
        Path path = FILE.rebind();
        revision++;
        names = path == null ? Map.of() : read(path);
    }

    /** Reads a rail names file; a missing or unreadable file names nothing. */
    private static Map<String, String> read(Path file) {
        if (!Files.isRegularFile(file)) return Map.of();
        try {
            FileDto dto = GSON.fromJson(Files.readString(file, StandardCharsets.UTF_8), FileDto.class);
            Map<String, String> read = new HashMap<>();
            if (dto != null && dto.rails != null) {
                for (RailDto rail : dto.rails) {
                    // An entry without a name or without two whole ends names nothing.
                    if (rail == null || rail.name == null || rail.name.isBlank()
                            || rail.from == null || rail.from.length != 2 || rail.to == null || rail.to.length != 2) {
                        continue;
                    }
                    read.put(key(rail.from[0], rail.from[1], rail.to[0], rail.to[1]), rail.name.strip());
                }
            }
            HowToGo.LOGGER.info("[HowToGo] rail names: {} from {}", read.size(), file);
            return read;
        } catch (IOException | RuntimeException broken) {
            HowToGo.LOGGER.error("[HowToGo] could not read {}; the rails stay unnamed", file, broken);
            return Map.of();
        }
    }

    /** The same key for both orders of the ends. */
    private static String key(int ax, int az, int bx, int bz) {
        boolean swap = ax > bx || (ax == bx && az > bz);
        return swap ? bx + "," + bz + ">" + ax + "," + az : ax + "," + az + ">" + bx + "," + bz;
    }

    /** The on-disk shape, filled in by Gson. */
    private static final class FileDto {
        List<RailDto> rails;
    }

    private static final class RailDto {
        String name;
        int[] from;
        int[] to;
    }
}
