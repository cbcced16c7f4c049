/*
 * Tests moving a world's map out and back in through the map data screen. One test exports the
 * map, adds a node and saves, then drops the archive back and confirms Replace map; it checks that
 * the node count returns to five and that a zip backup appears. The other test builds a zip whose
 * only entry is named ../x.json. It checks that importNow throws and leaves the roads file's size
 * unchanged, and that dropping the zip on the screen shows a read error. One game serves the whole
 * class, and each test enters the MapDataTest world with MainScreenTest's roads and leaves it
 * afterwards, so both tests start from the same five nodes.
 */
package bili.dongsz.howtogo.client;

import static bili.dongsz.howtogo.TestGame.clickText;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import bili.dongsz.howtogo.TestGame;
import bili.dongsz.howtogo.road.RoadNode;

import java.io.IOException;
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

    /**
     * Static, so the game starts once for both tests; this directory belongs to the game, apart
     * from the per-test scratch folder.
     */
    @BeforeAll
    static void startGame(@TempDir Path dir) {
        Game.start(dir);
    }

    @BeforeEach
    void enterWorld() throws IOException {
        TestGame.enterWorld("MapDataTest", MainScreenTest.ROADS);
    }

    @AfterEach
    void leaveWorld() {
        Game.run("leave");
    }

    @Test
    void exportedMapImportsBackOverAChangedOneWithABackup() throws IOException {
        MainScreenTest.open();
        clickText("Map data");
        clickText("Export map");
        Path archive;
        // Only the start of the export's file name is fixed, so the archive is found by prefix;
        // orElseThrow fails the test if no such file was written.
        try (var listed = Files.list(MapDataTransfer.exportsDirectory())) {
            archive = listed.filter(p -> p.getFileName().toString().startsWith("howtogo-sp_mapdatatest")).findFirst().orElseThrow();
        }

        // The world's roads change after the export; importing the archive brings the old ones back.
        RoadStore.get().addNode(7, 64, 7, RoadNode.Type.POI, "Later Place");
        // Saving puts the extra node on disk, so the count of 6 (the five starting nodes plus this
        // one) is what the import must undo.
        RoadStore.saveNow();
        assertEquals(6, RoadStore.get().nodeCount());
        Game.run("drop " + archive);
        // Dropping a file does not import it at once: it opens the import screen, and only the
        // Replace map click applies it.
        assertEquals(MapImportScreen.class.getName(), Game.run("screen").trim());
        clickText("Replace map");

        assertEquals(5, RoadStore.get().nodeCount(), "the imported roads replace the changed ones");
        assertTrue(Game.run("text").contains("Imported " + archive.getFileName()));
        try (var backups = Files.list(MapDataTransfer.backupsDirectory())) {
            assertTrue(backups.anyMatch(p -> p.getFileName().toString().endsWith(".zip")), "the replaced map is backed up");
        }
    }

    @Test
    void importRefusesAnArchiveWhoseOnlyEntryClimbsOut() throws IOException {
        Path climbing = scratch.resolve("climbing.zip");
        try (ZipOutputStream zip = new ZipOutputStream(Files.newOutputStream(climbing))) {
            zip.putNextEntry(new ZipEntry("../x.json"));
            zip.write("{}".getBytes(StandardCharsets.UTF_8));
        }
        // The roads file's size before the attempt is the yardstick for showing that the refused
        // import wrote nothing.
        long roadsBefore = Files.size(WorldFiles.worldFile(RoadStore.FILE_NAME));

        IOException traversal = assertThrows(IOException.class, () -> MapDataTransfer.importNow(climbing));
        // Only that describe yields some non-empty text for the exception is checked, not its
        // wording.
        assertTrue(MapDataTransfer.describe(traversal).length() > 0);
        assertEquals(roadsBefore, Files.size(WorldFiles.worldFile(RoadStore.FILE_NAME)), "the world's map is untouched");

        // Dropped on the map data screen, the refusal is the screen's message, not a confirmation.
        MainScreenTest.open();
        clickText("Map data");
        Game.run("drop " + climbing);
        // The drop leaves the map data screen open instead of moving to MapImportScreen as an
        // accepted archive does.
        assertEquals(MapDataScreen.class.getName(), Game.run("screen").trim());
        assertTrue(Game.run("text").contains("Cannot read climbing.zip"), Game.run("text"));
    }
}
