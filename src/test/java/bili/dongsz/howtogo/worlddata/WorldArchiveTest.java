/*
 * Tests WorldArchive's export, inspect, peek and importFrom against real zip files built in a
 * temporary directory. Helpers write text files, sparse files whose length passes a cap without
 * writing data, and zips built from name and byte pairs. The tests cover which data files are
 * packed, the per-file and total size caps, entry names that must be ignored, JSON kind checks and
 * duplicate names after stripping. They also check that a refused or failed import leaves the old
 * data folder as it was. The failed install is forced through TrapFileSystem, which makes the move
 * of the staged import fail.
 */
package bili.dongsz.howtogo.worlddata;

import static org.junit.jupiter.api.Assertions.*;

import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.time.OffsetDateTime;
import java.util.*;
import java.util.stream.Stream;
import java.util.zip.*;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class WorldArchiveTest {

    /**
     * Three 22 MiB files are meant to pass the per-file cap and together exceed the total cap.
     */
    private static final int MIB = 1024 * 1024;
    /**
     * A fixed instant, compared with the manifest's exportedAt after parsing it back as an offset
     * date-time.
     */
    private static final Instant NOW = Instant.parse("2024-05-01T10:15:30Z");

    @TempDir
    Path dir;

    private record Entry(String name, byte[] data) {
    }

    private static Entry entry(String name, String text) {
        return new Entry(name, text.getBytes(StandardCharsets.UTF_8));
    }

    /** A JSON array of {@code size} bytes, mostly blanks. */
    private static Entry bigJson(String name, int size) {
        // Size must be at least 2. For example, size 4 gives "[  ]". The blanks compress to almost
        // nothing, so a large unpacked entry makes a small zip.
        byte[] data = new byte[size];
        Arrays.fill(data, (byte) ' ');
        data[0] = '[';
        data[size - 1] = ']';
        return new Entry(name, data);
    }

    private Path zip(String fileName, Entry... entries) throws IOException {
        Path file = dir.resolve(fileName);
        // Entry names are written as UTF-8.
        try (ZipOutputStream out = new ZipOutputStream(Files.newOutputStream(file), StandardCharsets.UTF_8)) {
            for (Entry entry : entries) {
                out.putNextEntry(new ZipEntry(entry.name()));
                out.write(entry.data());
                out.closeEntry();
            }
        }
        return file;
    }

    private Path write(String relative, String text) throws IOException {
        Path file = dir.resolve(relative);
        // Creates any missing parent folders, so write("out/map.zip", …) also creates out.
        Files.createDirectories(file.getParent());
        return Files.writeString(file, text);
    }

    private void sparse(String relative, long size) throws IOException {
        // Extending the length writes no data, so the file reports the full size without filling
        // it byte by byte.
        Path file = write(relative, "");
        try (RandomAccessFile raw = new RandomAccessFile(file.toFile(), "rw")) {
            raw.setLength(size);
        }
    }

    private static List<String> names(Path folder) throws IOException {
        try (Stream<Path> files = Files.list(folder)) {
            // Sorted because Files.list gives no order.
            return files.map(path -> path.getFileName().toString()).sorted().toList();
        }
    }

    private static List<String> itemNames(WorldArchive.Contents contents) {
        return contents.items.stream().map(item -> item.name).toList();
    }

    @Test
    void exportPacksThePlainJsonFilesWithAManifestOverTheOldArchive() throws IOException {
        write("w/data/roads.json", "{\"r\":1}");
        write("w/data/places/notes.json", "[]");
        // Each of these is expected to be left out of the archive.
        for (String skipped : List.of(".world", "readme.txt", "bad name.json", "howtogo-export.json", ".hidden/x.json")) {
            write("w/data/" + skipped, "{}");
        }
        // A non-zip file already at the archive path must be replaced.
        Path archive = write("out/map.zip", "an older archive");

        WorldArchive.Packed packed = WorldArchive.export(dir.resolve("w/data"), archive, "My World", NOW);

        // Two files: roads.json holds 7 bytes and notes.json 2, so 9 bytes in all.
        assertEquals(List.of(2, 9L), List.of(packed.files, packed.bytes));
        // Only the archive remains, with no temporary file beside it.
        assertEquals(List.of("map.zip"), names(dir.resolve("out")));
        try (ZipFile zip = new ZipFile(archive.toFile())) {
            // The manifest comes first, then the data files sorted by their relative paths with
            // forward slashes.
            assertEquals(List.of(WorldArchive.MANIFEST_NAME, "places/notes.json", "roads.json"),
                    Collections.list(zip.entries()).stream().map(ZipEntry::getName).toList());
            String manifest = new String(zip.getInputStream(zip.getEntry(WorldArchive.MANIFEST_NAME)).readAllBytes(),
                    StandardCharsets.UTF_8);
            assertEquals("[\"places/notes.json\",\"roads.json\"]",
                    JsonParser.parseString(manifest).getAsJsonObject().get("files").toString());
        }
        WorldArchive.Manifest peeked = WorldArchive.peek(archive);
        assertEquals(List.of(WorldArchive.FORMAT_VERSION, "My World"), List.of(peeked.format, peeked.world));
        assertEquals(NOW, OffsetDateTime.parse(peeked.exportedAt).toInstant());
    }

    @Test
    void exportRefusesAFileOverTheFileCapAndKeepsTheOldArchive() throws IOException {
        write("w/data/a.json", "{}");
        // One byte over the per-file cap.
        sparse("w/data/huge.json", WorldArchive.MAX_FILE_BYTES + 1);
        Path archive = write("out/map.zip", "an older archive");

        assertThrows(IOException.class, () -> WorldArchive.export(dir.resolve("w/data"), archive, "w", NOW));

        assertEquals("an older archive", Files.readString(archive));
        assertEquals(List.of("map.zip"), names(dir.resolve("out")));
    }

    @Test
    void exportRefusesAMapOverTheTotalCap() throws IOException {
        for (String name : List.of("a.json", "b.json", "c.json")) {
            // 3 × 22 MiB = 66 MiB in total.
            sparse("w/data/" + name, 22L * MIB);
        }
        Path archive = dir.resolve("out/map.zip");

        assertThrows(IOException.class, () -> WorldArchive.export(dir.resolve("w/data"), archive, "w", NOW));

        // The out folder must exist yet hold nothing: neither an archive nor a partial file.
        assertEquals(List.of(), names(dir.resolve("out")));
    }

    @Test
    void inspectStripsTheFolderAllNestedEntriesShareAndSortsByName() throws IOException {
        // A directory entry, two files under maps/ and one at the root. Stripping maps/ gives
        // a.json and b.json, and the original entry name stays in entry.
        Path archive = zip("a.zip", entry("maps/", ""), entry("maps/b.json", "[]"), entry("c.json", "{}"),
                entry("maps/a.json", "{}"));

        WorldArchive.Contents contents = WorldArchive.inspect(archive);

        assertEquals(List.of("a.json", "b.json", "c.json"), itemNames(contents));
        assertEquals("maps/a.json", contents.items.get(0).entry);
        // The directory entry is not counted as ignored. The bytes are "{}", "[]" and "{}", 2
        // each, so 6.
        assertEquals(List.of(0, 6L), List.of(contents.ignored, contents.bytes));
    }

    @Test
    void inspectIgnoresEveryEntryThatCouldLeaveTheRoot() throws IOException {
        // Each name is tried in a fresh zip beside ok.json. The same file name is overwritten
        // every round, and each zip must count exactly one ignored entry.
        for (String evil : List.of("../x.json", "/abs.json", "a\\b.json", "C:c.json", "./d.json", "m/../e.json",
                "m//f.json")) {
            WorldArchive.Contents contents = WorldArchive.inspect(zip("evil.zip", entry(evil, "{}"), entry("ok.json", "{}")));
            assertEquals(List.of("ok.json"), itemNames(contents), evil);
            assertEquals(1, contents.ignored, evil);
        }
    }

    @Test
    void inspectTakesAtMost512Files() throws IOException {
        // One entry over the limit. The three-digit names sort in index order, so the kept entries
        // are f000 to f511 and f512 is dropped.
        Entry[] entries = new Entry[WorldArchive.MAX_FILES + 1];
        for (int i = 0; i < entries.length; i++) {
            entries[i] = entry(String.format("f%03d.json", i), "{}");
        }

        WorldArchive.Contents contents = WorldArchive.inspect(zip("many.zip", entries));

        assertEquals(WorldArchive.MAX_FILES, contents.files());
        assertEquals("f511.json", contents.items.get(WorldArchive.MAX_FILES - 1).name);
        assertEquals(1, contents.ignored);
    }

    @Test
    void inspectIgnoresNamesThatAreNotPlainDataFileNames() throws IOException {
        // 155 letters plus ".json" make a 160-character name that is kept. The same name with one
        // more letter is ignored.
        String longest = "n".repeat(155) + ".json";
        // Six names are ignored: two whose first part is a device name such as con or com1, a dot
        // name, a name with a space, a .txt name and the 161-character one. The extension check
        // accepts upper case, and UPPER.JSON sorts first because capitals come before lower-case
        // letters.
        Path archive = zip("names.zip", entry("con.json", "{}"), entry("com1.backup.json", "{}"),
                entry(".hidden.json", "{}"), entry("has space.json", "{}"), entry("notes.txt", "{}"),
                entry("n" + longest, "{}"), entry(longest, "{}"), entry("UPPER.JSON", "{}"));

        WorldArchive.Contents contents = WorldArchive.inspect(archive);

        assertEquals(List.of("UPPER.JSON", longest), itemNames(contents));
        assertEquals(6, contents.ignored);
    }

    @Test
    void inspectIgnoresEntriesThatAreNotAJsonObjectOrArray() throws IOException {
        // A number, a string and broken JSON are each ignored, giving 3.
        Path archive = zip("json.zip", entry("a.json", "{}"), entry("b.json", "[1]"), entry("c.json", "42"),
                entry("d.json", "\"text\""), entry("e.json", "{broken"));

        WorldArchive.Contents contents = WorldArchive.inspect(archive);

        assertEquals(List.of("a.json", "b.json"), itemNames(contents));
        assertEquals(3, contents.ignored);
    }

    @Test
    void inspectKeepsTheFirstOfTwoEntriesThatStripToOneName() throws IOException {
        // The root x.json comes first and is kept. Its entry name shows which one won, and
        // d/x.json counts as ignored.
        Path archive = zip("twice.zip", entry("x.json", "[1]"), entry("d/x.json", "[22]"));

        WorldArchive.Contents contents = WorldArchive.inspect(archive);

        assertEquals(List.of("x.json"), itemNames(contents));
        assertEquals(List.of("x.json", 1), List.of(contents.items.get(0).entry, contents.ignored));
    }

    @Test
    void inspectIgnoresAnEntryOverTheFileCap() throws IOException {
        // Valid JSON two bytes over the cap, so only its size rules it out.
        Path archive = zip("big.zip", bigJson("big.json", (int) WorldArchive.MAX_FILE_BYTES + 2), entry("ok.json", "{}"));

        WorldArchive.Contents contents = WorldArchive.inspect(archive);

        assertEquals(List.of("ok.json"), itemNames(contents));
        assertEquals(1, contents.ignored);
    }

    @Test
    void inspectRefusesAnArchiveThatUnpacksPastTheTotalCap() throws IOException {
        // Small when compressed but 66 MiB when unpacked.
        Path archive = zip("bomb.zip", bigJson("a.json", 22 * MIB), bigJson("b.json", 22 * MIB),
                bigJson("c.json", 22 * MIB));

        assertThrows(IOException.class, () -> WorldArchive.inspect(archive));
    }

    @Test
    void inspectRefusesAnArchiveWithNeitherManifestNorData() throws IOException {
        // No manifest, and the only JSON entry holds a number, so there is no data.
        Path foreign = zip("foreign.zip", entry("readme.txt", "hello"), entry("x.json", "7"));
        Path manifestOnly = zip("empty-map.zip", entry(WorldArchive.MANIFEST_NAME, "{\"kind\":\"howtogo-map\"}"));

        assertThrows(IOException.class, () -> WorldArchive.inspect(foreign));
        // A missing file is refused with an IOException too.
        assertThrows(IOException.class, () -> WorldArchive.inspect(dir.resolve("missing.zip")));
        // A manifest of the right kind alone is a valid map with zero files.
        assertEquals(0, WorldArchive.inspect(manifestOnly).files());
    }

    @Test
    void peekFindsNoManifestInAnythingElse() throws IOException {
        // The world name alone is 64 KiB, making a manifest too large for peek to accept.
        String padded = "{\"kind\":\"howtogo-map\",\"world\":\"" + "w".repeat(64 * 1024) + "\"}";
        // A file that is not a zip yields null instead of an exception.
        assertNull(WorldArchive.peek(write("not-a.zip", "plain text")));
        assertNull(WorldArchive.peek(zip("none.zip", entry("a.json", "{}"))));
        assertNull(WorldArchive.peek(zip("other.zip", entry(WorldArchive.MANIFEST_NAME, "{\"kind\":\"other\"}"))));
        assertNull(WorldArchive.peek(zip("huge.zip", entry(WorldArchive.MANIFEST_NAME, padded))));
    }

    @Test
    void importReplacesTheDataFolderWholeWithAnExportedMap() throws IOException {
        write("from/data/roads.json", "{\"r\":1}");
        write("from/data/places.json", "[]");
        write("from/data/lines/metro.json", "[2]");
        Path archive = dir.resolve("map.zip");
        WorldArchive.export(dir.resolve("from/data"), archive, "Old World", NOW);
        // The target already holds an old data file and a marker naming the new world.
        write("to/data/old.json", "{}");
        write("to/data/.world", "New World");
        Path data = dir.resolve("to/data");

        WorldArchive.Contents contents = WorldArchive.importFrom(archive, data, "New World");

        assertEquals(List.of("lines/metro.json", "places.json", "roads.json"), itemNames(contents));
        assertEquals("Old World", contents.manifest.world);
        // old.json is gone, nested folders are restored, and the marker is kept.
        assertEquals(List.of(".world", "lines", "places.json", "roads.json"), names(data));
        assertEquals("{\"r\":1}", Files.readString(data.resolve("roads.json")));
        assertEquals("[2]", Files.readString(data.resolve("lines/metro.json")));
        // The marker holds the name passed to importFrom, not the world named in the archive.
        assertEquals("New World", Files.readString(data.resolve(WorldArchive.WORLD_MARKER)));
        // No staging or backup folder is left beside data.
        assertEquals(List.of("data"), names(dir.resolve("to")));
        assertNull(contents.leftover);
    }

    @Test
    void aRefusedImportWritesNothingAndLeavesTheOldDataAlone() throws IOException {
        // No manifest and no usable data: readme.txt is not JSON, and ../x.json could leave the
        // root.
        Path archive = zip("foreign.zip", entry("readme.txt", "hello"), entry("../x.json", "{}"));
        Path data = write("w/data/old.json", "{}").getParent();

        assertThrows(IOException.class, () -> WorldArchive.importFrom(archive, data, "w"));
        // Even a target that does not exist yet must not be created.
        assertThrows(IOException.class, () -> WorldArchive.importFrom(archive, dir.resolve("new/data"), "new"));
        // An empty world name is refused with IllegalArgumentException instead of an IOException.
        assertThrows(IllegalArgumentException.class, () -> WorldArchive.importFrom(archive, data, ""));

        // Nothing new appears anywhere under the temporary directory.
        assertEquals(List.of("foreign.zip", "w"), names(dir));
        assertEquals(List.of("data"), names(dir.resolve("w")));
        assertEquals(List.of("old.json"), names(data));
    }

    @Test
    void aFailedInstallPutsTheOldDataBack() throws IOException {
        Path archive = zip("map.zip", entry("new.json", "{}"));
        Path data = write("w/data/old.json", "[1]").getParent();
        // Only moves of staged paths whose names start with ".howtogo-import-" fail. Moves of
        // other paths, such as the old data folder, still work, so putting it back can succeed.
        TrapFileSystem trap = new TrapFileSystem(from -> from.getFileName().toString().startsWith(".howtogo-import-"));

        IOException failed = assertThrows(IOException.class,
                () -> WorldArchive.importFrom(archive, trap.wrap(data), "w"));

        // The trapped move's own IOException is what reaches the caller.
        assertTrue(failed.getMessage().startsWith("trapped move"), failed.getMessage());
        assertEquals(List.of("old.json"), names(data));
        assertEquals("[1]", Files.readString(data.resolve("old.json")));
        assertEquals(List.of("data"), names(dir.resolve("w")));
        // No marker was written into the restored folder.
        assertFalse(Files.exists(dir.resolve("w/data/.world")));
    }
}
