package bili.dongsz.howtogo.client;

import bili.dongsz.howtogo.HowToGo;
import bili.dongsz.howtogo.road.ColorHex;
import bili.dongsz.howtogo.route.Destination;
import bili.dongsz.howtogo.route.TransitLine;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The current world's transit lines, kept in {@value #FILE_NAME} in the world's map-data folder:
 * <pre>{"lines": [{"name": "Red Line", "color": "#CC0000", "speed": 12, "both_ways": true,
 *             "stops": [{"name": "West", "x": 0, "y": 64, "z": 10}, ...]}]}</pre>
 * A line runs through its stops in their order, and back as well with {@code both_ways};
 * {@code color}, {@code speed} (blocks a second) and {@code both_ways} may be left out. TRANSIT
 * trips ride {@link #lines()}. The file is written by hand or comes with an imported map; nothing
 * in the game changes it, so it is only read, again in another world.
 */
public final class TransitLineStore {

    static final String FILE_NAME = "transit_lines.json";

    private static final Gson GSON = new Gson();

    private static final WorldFiles.Binding FILE = new WorldFiles.Binding(FILE_NAME);

    private static List<TransitLine> lines = List.of();

    private TransitLineStore() {
    }

    /** The lines a TRANSIT trip may ride, each way it runs; none with no world. */
    public static synchronized List<TransitLine> lines() {
        if (!FILE.current()) bind();
        return lines;
    }

    /** Nothing to write: the lines are only ever read, so the file holds them as they are. */
    public static void saveNow() {
    }

    /** Reads the world's file again. */
    public static synchronized void reload() {
        bind();
    }

    private static void bind() {
        Path path = FILE.rebind();
        lines = path == null ? List.of() : read(path);
        if (path != null) {
            HowToGo.LOGGER.info("[HowToGo] transit lines: {} from {}", lines.size(), path);
        }
    }

    /**
     * Reads a transit lines file: each line, and its way back when it runs both ways; a missing or
     * unreadable file gives no lines.
     */
    private static List<TransitLine> read(Path path) {
        if (!Files.isRegularFile(path)) return List.of();
        FileDto dto;
        try {
            dto = GSON.fromJson(Files.readString(path, StandardCharsets.UTF_8), FileDto.class);
        } catch (IOException | RuntimeException broken) {
            HowToGo.LOGGER.error("[HowToGo] could not read {}; starting with no transit lines", path, broken);
            return List.of();
        }
        if (dto == null || dto.lines == null) return List.of();
        List<TransitLine> out = new ArrayList<>();
        for (LineDto line : dto.lines) {
            if (line == null) continue;
            List<TransitLine.Stop> stops = new ArrayList<>();
            if (line.stops != null) {
                for (StopDto stop : line.stops) {
                    if (stop != null) stops.add(new TransitLine.Stop(stop.name, stop.x, stop.y, stop.z));
                }
            }
            // A line needs somewhere to board and somewhere to leave.
            if (stops.size() < 2) continue;
            int color = ColorHex.parse(line.color, Destination.NO_COLOR);
            out.add(new TransitLine(line.name, color, stops, line.speed));
            if (line.bothWays) {
                List<TransitLine.Stop> back = new ArrayList<>(stops);
                Collections.reverse(back);
                out.add(new TransitLine(line.name, color, back, line.speed));
            }
        }
        return List.copyOf(out);
    }

    /** The on-disk shape, filled in by Gson. */
    private static final class FileDto {
        List<LineDto> lines;
    }

    private static final class LineDto {
        String name;
        String color;
        double speed;
        @SerializedName("both_ways")
        boolean bothWays;
        List<StopDto> stops;
    }

    private static final class StopDto {
        String name;
        int x;
        int y;
        int z;
    }
}
