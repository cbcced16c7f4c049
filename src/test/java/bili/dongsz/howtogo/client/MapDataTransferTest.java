package bili.dongsz.howtogo.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.Game;

/** Moving a world's map out and back in, from the map data screen, and the imports it refuses. */
class MapDataTransferTest {

    @TempDir
    Path scratch;

    @BeforeAll
    static void startGame(@TempDir Path dir) {
        Game.start(dir);
    }

    @BeforeEach
    void enterWorld() throws IOException {
        Game.run("leave");
        Game.run("tick");
        Path roads = Game.gameDir().resolve("config/howtogo/worlds/sp_mapdatatest/roads.json");
        Files.createDirectories(roads.getParent());
        Files.writeString(roads, MainScreenTest.ROADS);
        Game.run("world MapDataTest");
        Game.run("tick");
    }

    @AfterEach
    void leaveWorld() {
        Game.run("leave");
    }

    @Test
    void exportedMapImportsBackOverAChangedOneWithABackup() throws IOException {
        MainScreenTest.open();
        MainScreenTest.clickText("Map data");
        MainScreenTest.clickText("Export map");
        Path archive;
        try (var listed = Files.list(MapDataTransfer.exportsDirectory())) {
            archive = listed.filter(p -> p.getFileName().toString().startsWith("howtogo-sp_mapdatatest")).findFirst().orElseThrow();
        }

        // The world's roads change after the export; importing the archive brings the old ones back.
        RoadStore.get().addNode(7, 64, 7, bili.dongsz.howtogo.road.RoadNode.Type.POI, "Later Place");
        RoadStore.saveNow();
        assertEquals(6, RoadStore.get().nodeCount());
        Game.run("drop " + archive);
        assertEquals(MapImportScreen.class.getName(), Game.run("screen").trim());
        MainScreenTest.clickText("Replace map");

        assertEquals(5, RoadStore.get().nodeCount(), "the imported roads replace the changed ones");
        assertTrue(Game.run("text").contains("Imported " + archive.getFileName()));
        try (var backups = Files.list(MapDataTransfer.backupsDirectory())) {
            assertTrue(backups.anyMatch(p -> p.getFileName().toString().endsWith(".zip")), "the replaced map is backed up");
        }
    }

    @Test
    void importRefusesAnArchiveWithoutMapDataOrWithAClimbingEntry() throws IOException {
        Path noData = zip("nodata.zip", "readme.txt", "hello");
        Path climbing = zip("climbing.zip", "../x.json", "{}");
        long roadsBefore = Files.size(WorldFiles.worldFile(RoadStore.FILE_NAME));

        IOException empty = assertThrows(IOException.class, () -> MapDataTransfer.importNow(noData));
        IOException traversal = assertThrows(IOException.class, () -> MapDataTransfer.importNow(climbing));
        assertTrue(MapDataTransfer.describe(empty).length() > 0);
        assertTrue(MapDataTransfer.describe(traversal).length() > 0);
        assertEquals(roadsBefore, Files.size(WorldFiles.worldFile(RoadStore.FILE_NAME)), "the world's map is untouched");

        // Dropped on the map data screen, the refusal is the screen's message, not a confirmation.
        MainScreenTest.open();
        MainScreenTest.clickText("Map data");
        Game.run("drop " + climbing);
        assertEquals(MapDataScreen.class.getName(), Game.run("screen").trim());
        assertTrue(Game.run("text").contains("Cannot read climbing.zip"), Game.run("text"));
    }

    private Path zip(String name, String entry, String body) throws IOException {
        Path file = scratch.resolve(name);
        try (OutputStream out = Files.newOutputStream(file); ZipOutputStream zip = new ZipOutputStream(out)) {
            zip.putNextEntry(new ZipEntry(entry));
            zip.write(body.getBytes(StandardCharsets.UTF_8));
            zip.closeEntry();
        }
        return file;
    }
}
