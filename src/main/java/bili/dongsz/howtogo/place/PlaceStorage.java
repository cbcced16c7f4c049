package bili.dongsz.howtogo.place;

import bili.dongsz.howtogo.HowToGo;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * Reads and writes the details store as one JSON file covering every dimension.
 *
 * <p><b>Safety contract.</b> {@link #save} serialises to {@code file.part} and promotes it only once the
 * bytes are written, so {@code file} is never truncated mid-write. A failure is logged, never thrown.
 * {@link #load} treats a file it cannot read as "start empty" and moves the damaged file aside, so
 * rewriting it cannot silently destroy whatever could still be salvaged from it.
 */
public final class PlaceStorage {
    /**
     * The highest format this build writes. Input with a larger version is still read ({@code Gson}
     * ignores the fields it does not know), with a warning.
     */
    public static final int FORMAT_VERSION = 1;

    private static final String PARTIAL_SUFFIX = ".part";

    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();

    private PlaceStorage() {}

    /**
     * The recorded details, read from {@code file}. A missing or unreadable file yields an empty map and
     * never throws.
     */
    public static Map<PlaceKey, PlaceDetails> load(Path file) {
        Map<PlaceKey, PlaceDetails> details = new LinkedHashMap<>();
        if (file == null || !Files.isRegularFile(file)) {
            return details;
        }
        try (Reader reader = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
            StoreDto dto = GSON.fromJson(reader, StoreDto.class);
            if (dto == null) {
                // An empty file holds no details; it is left as it is.
                return details;
            }
            if (dto.version > FORMAT_VERSION) {
                // Not refused: the known fields are read and the rest ignored.
                HowToGo.LOGGER.warn("[HowToGo] {} says version {} and this build writes {}; reading the "
                                + "fields it knows",
                        file.getFileName(), dto.version, FORMAT_VERSION);
            }
            int rejected = 0;
            int duplicates = 0;
            if (dto.details != null) {
                for (DetailsDto entry : dto.details) {
                    if (entry == null || isBlank(entry.dimension) || isBlank(entry.source)
                            || isBlank(entry.id)) {
                        rejected++;
                        continue;
                    }
                    PlaceKey key = new PlaceKey(entry.dimension.trim(), entry.source.trim(), entry.id.trim());
                    // A repeated key is dropped rather than allowed to overwrite the first entry.
                    if (details.containsKey(key)) {
                        duplicates++;
                        continue;
                    }
                    details.put(key, toDetails(entry));
                }
            }
            if (rejected > 0 || duplicates > 0) {
                HowToGo.LOGGER.warn(
                        "[HowToGo] {} held {} detail record(s) with no usable key and {} with a repeated one; "
                                + "those were dropped rather than allowed to overwrite what they collided with",
                        file.getFileName(), rejected, duplicates);
            }
        } catch (IOException | JsonSyntaxException e) {
            HowToGo.LOGGER.error("[HowToGo] could not read {}; starting with no place details", file, e);
            quarantine(file);
        }
        return details;
    }

    /** Writes {@code details} to {@code file}, replacing it whole. */
    public static boolean save(Path file, Map<PlaceKey, PlaceDetails> details) {
        if (file == null) {
            return false;
        }
        Path partial = file.resolveSibling(file.getFileName() + PARTIAL_SUFFIX);
        try {
            Files.createDirectories(file.getParent());

            StoreDto dto = new StoreDto();
            dto.version = FORMAT_VERSION;
            // Entries holding nothing are left out; clearing a place's details means removing its key.
            dto.details = new ArrayList<>(details == null ? 0 : details.size());
            if (details != null) {
                for (Map.Entry<PlaceKey, PlaceDetails> entry : details.entrySet()) {
                    PlaceKey key = entry.getKey();
                    PlaceDetails value = entry.getValue();
                    if (key == null || value == null || value.isEmpty()) {
                        continue;
                    }
                    DetailsDto out = new DetailsDto();
                    out.dimension = key.dimension();
                    out.source = key.source();
                    out.id = key.id();
                    String description = value.description();
                    if (!description.isBlank()) {
                        out.description = description;
                    }
                    if (!value.tags().isEmpty()) {
                        out.tags = new ArrayList<>(value.tags());
                    }
                    if (value.favorite()) {
                        out.favorite = true;
                    }
                    if (value.updatedAt() != 0L) {
                        out.updatedAt = value.updatedAt();
                    }
                    dto.details.add(out);
                }
            }

            try (Writer writer = Files.newBufferedWriter(partial, StandardCharsets.UTF_8)) {
                GSON.toJson(dto, writer);
            }
            replace(partial, file);
            return true;
        } catch (IOException e) {
            HowToGo.LOGGER.error("[HowToGo] could not write {}", file, e);
            discard(partial);
            return false;
        }
    }

    private static void replace(Path partial, Path file) throws IOException {
        try {
            Files.move(partial, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (AtomicMoveNotSupportedException notAtomic) {
            HowToGo.LOGGER.warn("[HowToGo] this filesystem cannot replace {} in one step; "
                    + "falling back to a plain overwrite", file.getFileName());
            Files.move(partial, file, StandardCopyOption.REPLACE_EXISTING);
        }
    }

    private static void discard(Path partial) {
        try {
            Files.deleteIfExists(partial);
        } catch (IOException ignored) {
        }
    }

    private static void quarantine(Path file) {
        Path salvaged = file.resolveSibling(file.getFileName() + ".corrupt");
        try {
            Files.move(file, salvaged, StandardCopyOption.REPLACE_EXISTING);
            HowToGo.LOGGER.error("[HowToGo] kept the unreadable file as {} -- part of it may still be "
                    + "recoverable by hand", salvaged);
        } catch (IOException moveFailed) {
            // Left in place; the next save overwrites it.
            HowToGo.LOGGER.error("[HowToGo] could not set {} aside either; it will be overwritten", file,
                    moveFailed);
        }
    }

    private static PlaceDetails toDetails(DetailsDto entry) {
        // Null tags from the file are dropped here; List.copyOf in the constructor would reject them.
        List<String> tags = entry.tags == null ? List.of() : entry.tags.stream().filter(Objects::nonNull).toList();
        return PlaceDetails.of(entry.description, tags, entry.favorite)
                .withUpdatedAt(Math.max(0L, entry.updatedAt))
                .normalize();
    }

    private static boolean isBlank(String text) {
        return text == null || text.isBlank();
    }

    /** The on-disk shape, filled in by Gson. */
    private static final class StoreDto {
        int version;
        List<DetailsDto> details;
    }

    private static final class DetailsDto {
        String dimension;
        String source;
        String id;
        String description;
        List<String> tags;
        boolean favorite;
        long updatedAt;
    }
}
