package bili.dongsz.howtogo.client;

import bili.dongsz.howtogo.HowToGo;
import bili.dongsz.howtogo.road.ColorHex;
import bili.dongsz.howtogo.route.Destination;
import bili.dongsz.howtogo.route.TransitLine;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.annotations.SerializedName;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.minecraft.client.Minecraft;

/**
 * The current world's transit lines, kept in {@value #FILE_NAME} in the world's map-data folder:
 * <pre>{"lines": [{"name": "Red Line", "color": "#CC0000", "speed": 12, "both_ways": true,
 *             "stops": [{"name": "West", "x": 0, "y": 64, "z": 10}, ...]}]}</pre>
 * A line runs through its stops in their order, and back as well with {@code both_ways};
 * {@code color}, {@code speed} (blocks a second) and {@code both_ways} may be left out. TRANSIT
 * trips ride {@link #lines()}. Entering a world binds its file; leaving or switching saves what
 * changed.
 */
public final class TransitLineStore {

    static final String FILE_NAME = "transit_lines.json";

    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();

    /** The file as read, kept to be written back. */
    private static FileDto file = new FileDto();
    private static List<TransitLine> lines = List.of();
    /** The level the lines were read for, compared by identity; null with no world. */
    private static Object boundLevel;
    private static Path boundPath;
    /** The lines as last read or written, so a save happens only when something changed. */
    private static String savedJson = GSON.toJson(file);

    private TransitLineStore() {
    }

    /** The lines a TRANSIT trip may ride, each way it runs; none with no world. */
    public static synchronized List<TransitLine> lines() {
        ensureBound();
        return lines;
    }

    /** Writes the lines to the world's file if they changed since they were read or written. */
    public static synchronized void saveNow() {
        if (boundPath == null) return;
        String json = GSON.toJson(file);
        if (json.equals(savedJson)) return;
        try {
            Files.createDirectories(boundPath.getParent());
            Files.writeString(boundPath, json, StandardCharsets.UTF_8);
            savedJson = json;
        } catch (IOException failed) {
            HowToGo.LOGGER.error("[HowToGo] could not write {}", boundPath, failed);
        }
    }

    /** Reads the world's file again, dropping what was not saved. */
    public static synchronized void reload() {
        boundLevel = null;
        boundPath = null;
        ensureBound();
    }

    private static void ensureBound() {
        Object level = Minecraft.getInstance().level;
        if (level == boundLevel) return;
        // Leaving or switching worlds: the previous world's changes go to its own file first.
        saveNow();
        boundLevel = level;
        boundPath = level == null ? null : WorldFiles.worldFile(FILE_NAME);
        file = boundPath == null ? new FileDto() : read(boundPath);
        lines = linesOf(file);
        savedJson = GSON.toJson(file);
        if (boundPath != null) {
            HowToGo.LOGGER.info("[HowToGo] transit lines: {} from {}", file.lines.size(), boundPath);
        }
    }

    /** Reads a transit lines file; a missing or unreadable file gives no lines. */
    static FileDto read(Path path) {
        if (!Files.isRegularFile(path)) return new FileDto();
        try {
            FileDto dto = GSON.fromJson(Files.readString(path, StandardCharsets.UTF_8), FileDto.class);
            if (dto == null) return new FileDto();
            if (dto.lines == null) dto.lines = new ArrayList<>();
            dto.lines.removeIf(line -> line == null);
            return dto;
        } catch (IOException | RuntimeException broken) {
            HowToGo.LOGGER.error("[HowToGo] could not read {}; starting with no transit lines", path, broken);
            return new FileDto();
        }
    }

    /** The lines to ride: each line of the file, and its way back when it runs both ways. */
    static List<TransitLine> linesOf(FileDto dto) {
        List<TransitLine> out = new ArrayList<>();
        for (LineDto line : dto.lines) {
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
    static final class FileDto {
        List<LineDto> lines = new ArrayList<>();
    }

    static final class LineDto {
        String name;
        String color;
        double speed;
        @SerializedName("both_ways")
        boolean bothWays;
        List<StopDto> stops;
    }

    static final class StopDto {
        String name;
        int x;
        int y;
        int z;
    }
}
