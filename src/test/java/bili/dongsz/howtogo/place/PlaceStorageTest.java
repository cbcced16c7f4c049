/*
 * Checks PlaceStorage's JSON file of place details, keyed by dimension, source and id. save writes
 * through a ".part" file, skips details that hold nothing, and reports failure as false. load
 * gives an empty map for a missing or empty file and moves an unparsable one aside to ".corrupt".
 * It drops records without a full key, keeps the first of a repeated key, normalizes what it reads
 * and ignores unknown fields. load() writes raw JSON into the temp directory first, so each test
 * reads exactly the text it chose.
 */
package bili.dongsz.howtogo.place;

import static org.junit.jupiter.api.Assertions.*;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.*;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PlaceStorageTest {

    @TempDir
    Path dir;

    /**
     * The two keys differ in all three parts; STATION's negative id is kept as text.
     */
    private static final PlaceKey SHOP = new PlaceKey("minecraft:overworld", "poi", "7");
    private static final PlaceKey STATION = new PlaceKey("minecraft:the_nether", "mtr_station", "-12");

    private Map<PlaceKey, PlaceDetails> load(String json) throws IOException {
        Path file = dir.resolve("details.json");
        Files.writeString(file, json, StandardCharsets.UTF_8);
        return PlaceStorage.load(file);
    }

    /**
     * dimension, source and id are pasted in as raw JSON, so callers can pass quoted, padded or
     * null values; the description is always quoted.
     */
    private static String record(String dimension, String source, String id, String description) {
        return "{\"dimension\":" + dimension + ",\"source\":" + source + ",\"id\":" + id
                + ",\"description\":\"" + description + "\"}";
    }

    @Test
    void saveThenLoadGivesBackTheSameDetails() {
        Map<PlaceKey, PlaceDetails> details = new LinkedHashMap<>();
        // A multi-line description, two tags, the favourite flag set and a non-zero time: values
        // that must survive the JSON unchanged.
        details.put(SHOP, new PlaceDetails("Opens at dawn\nsecond line", List.of("food", "trade"), true, 1_700_000L));
        details.put(STATION, PlaceDetails.of("", List.of("rail"), false));
        // The "sub" directory does not exist yet, so save has to create it.
        Path file = dir.resolve("sub/places.json");

        assertTrue(PlaceStorage.save(file, details));

        assertEquals(details, PlaceStorage.load(file));
        // After a good save, no ".part" sibling is left behind.
        assertFalse(Files.exists(dir.resolve("sub/places.json.part")));
    }

    @Test
    void saveLeavesOutDetailsThatHoldNothing() {
        Map<PlaceKey, PlaceDetails> details = new LinkedHashMap<>();
        // A record with only updatedAt set counts as holding nothing and is left out, while a
        // favourite flag alone is kept.
        details.put(SHOP, PlaceDetails.EMPTY.withUpdatedAt(5L));
        details.put(STATION, PlaceDetails.EMPTY.withFavorite(true));
        Path file = dir.resolve("places.json");

        PlaceStorage.save(file, details);

        assertEquals(Map.of(STATION, PlaceDetails.EMPTY.withFavorite(true)), PlaceStorage.load(file));
    }

    @Test
    void saveThatCannotReplaceTheFileReturnsFalseAndLeavesNoPart() throws IOException {
        Path file = dir.resolve("places.json");
        // A non-empty directory sits at the target path, so the final replace fails.
        Files.createDirectories(file.resolve("in-the-way"));

        assertFalse(PlaceStorage.save(file, Map.of(SHOP, PlaceDetails.EMPTY.withFavorite(true))));

        // The failed save neither removes what was in the way nor leaves its ".part" file.
        assertTrue(Files.isDirectory(file.resolve("in-the-way")));
        assertFalse(Files.exists(dir.resolve("places.json.part")));
    }

    @Test
    void loadOfAMissingOrEmptyFileIsEmptyAndTouchesNothing() throws IOException {
        assertEquals(Map.of(), PlaceStorage.load(dir.resolve("none.json")));
        assertEquals(Map.of(), load(""));
        // Only the file the test itself wrote is in the directory, so neither load created a
        // ".corrupt" file.
        try (var files = Files.list(dir)) {
            assertEquals(List.of(dir.resolve("details.json")), files.toList());
        }
    }

    @Test
    void loadSetsAnUnreadableFileAsideAsCorrupt() throws IOException {
        Path file = dir.resolve("details.json");
        Path corrupt = dir.resolve("details.json.corrupt");
        // Cut-off JSON, a details value that is not an array, and a top-level array all count as
        // unreadable. Each pass writes details.json afresh, and the new ".corrupt" copy replaces
        // the one before.
        for (String broken : List.of("{\"details\":[{\"dimension\":", "{\"details\":5}", "[1,2]")) {
            assertEquals(Map.of(), load(broken), broken);
            assertFalse(Files.exists(file), broken);
            assertEquals(broken, Files.readString(corrupt), broken);
        }
    }

    @Test
    void loadDropsRecordsWithoutAKeyAndKeepsTheFirstOfARepeatedKey() throws IOException {
        // The null entry, the null id, the blank source and the null dimension each lack a key and
        // are dropped. "repeat" trims to the same key as "first", and "first" wins.
        Map<PlaceKey, PlaceDetails> loaded = load("{\"version\":1,\"details\":[null,"
                + record("\"d\"", "\"poi\"", "null", "no id") + ","
                + record("\"d\"", "\" \"", "\"1\"", "blank source") + ","
                + record("null", "\"poi\"", "\"1\"", "no dimension") + ","
                + record("\"d\"", "\"poi\"", "\"1\"", "first") + ","
                + record("\" d \"", "\"poi \"", "\" 1\"", "repeat") + "]}");

        assertEquals(Map.of(new PlaceKey("d", "poi", "1"), PlaceDetails.of("first", List.of(), false)), loaded);
    }

    @Test
    void loadNormalizesWhatItReads() throws IOException {
        // 600 padded x's trim and are then cut to 512. The null tag goes, "A" repeats "a", " b "
        // trims to "b", and updatedAt -9 comes back as 0.
        String json = "{\"details\":[{\"dimension\":\"d\",\"source\":\"poi\",\"id\":\"1\",\"description\":\" "
                + "x".repeat(600) + " \",\"tags\":[\"a\",null,\"A\",\" b \"],\"updatedAt\":-9}]}";

        PlaceDetails read = load(json).get(new PlaceKey("d", "poi", "1"));

        assertEquals(new PlaceDetails("x".repeat(512), List.of("a", "b"), false, 0L), read);
    }

    @Test
    void loadReadsTheKnownFieldsOfANewerVersion() throws IOException {
        // Version 99 and the unknown "colour" and "rating" fields do not stop the known favorite
        // flag from loading.
        Map<PlaceKey, PlaceDetails> loaded = load("{\"version\":99,\"colour\":\"red\",\"details\":["
                + "{\"dimension\":\"d\",\"source\":\"poi\",\"id\":\"1\",\"favorite\":true,\"rating\":5}]}");

        assertEquals(Map.of(new PlaceKey("d", "poi", "1"), PlaceDetails.EMPTY.withFavorite(true)), loaded);
    }
}
