/*
 * Tests the store of the player's own roads. Entering a world reads its roads file, get returns
 * the same cached network until reload reads the file again, saveNow writes it back, and leaving
 * writes any changes and empties the store. Each test enters a fresh world holding ROADS. Teardown
 * reloads, leaves and ticks. Networks are compared as sorted lines of text built by describe and
 * segments.
 */
package bili.dongsz.howtogo.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import bili.dongsz.howtogo.TestGame;
import bili.dongsz.howtogo.road.PlaceKind;
import bili.dongsz.howtogo.road.RoadClass;
import bili.dongsz.howtogo.road.RoadDirection;
import bili.dongsz.howtogo.road.RoadNetwork;
import bili.dongsz.howtogo.road.RoadNode;
import bili.dongsz.howtogo.road.RoadSegment;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.Game;

/** The player's own roads: the world's roads file read on entering, reloaded, written back. */
class RoadStoreTest {

    /**
     * One road from endpoint node 1 to shop node 2, bending through 20,5. Tests change it by plain
     * text replacement.
     */
    private static final String ROADS = """
            {"nodes": [{"id": 1, "x": 0, "y": 64, "z": 0, "type": "endpoint"},
                       {"id": 2, "x": 40, "y": 64, "z": 0, "type": "poi", "name": "Bakery", "kind": "shop"}],
             "segments": [{"id": 1, "class": "road", "y": 64, "from": 1, "to": 2, "name": "Baker St",
                           "vertices": [[0, 0], [20, 5], [40, 0]]}]}""";

    @TempDir
    Path dir;

    private Path file;

    @BeforeEach
    void enter() throws Exception {
        Game.start(dir);
        file = TestGame.enterWorld("RoadStoreTest", ROADS);
    }

    @AfterEach
    void leave() {
        // Throws away a test's unsaved edits before leaving, so leaving finds nothing changed to
        // write.
        RoadStore.reload();
        Game.run("leave");
        // A tick follows leave, the same order the last test uses before it finds the store empty.
        Game.run("tick");
    }

    @Test
    void enteringTheWorldReadsItsRoadsAndReloadReadsThemAgain() throws Exception {
        // The file the world was entered with is the one the store reads.
        assertEquals(file, WorldFiles.worldFile(RoadStore.FILE_NAME));
        RoadNetwork roads = RoadStore.get();
        // The format is id, class, y, from>to, layer, direction, name, then x,z vertices. Layer 0
        // and two_way appear even though the file gives neither.
        assertEquals(List.of("1 road 64 1>2 layer 0 two_way Baker St [0,0 20,5 40,0]"), segments(roads));
        RoadNode bakery = roads.node(2);
        assertEquals(RoadNode.Type.POI, bakery.type());
        assertEquals("Bakery", bakery.name());
        assertEquals(PlaceKind.SHOP, bakery.placeKind());

        Files.writeString(file, ROADS.replace("Baker St", "Mill Lane").replace("\"shop\"", "\"resource\""));
        // The file has changed on disk, but get still returns the network read on entering.
        assertEquals("Baker St", RoadStore.get().segments().iterator().next().name(), "read once, not every call");
        RoadStore.reload();
        assertEquals("Mill Lane", RoadStore.get().segments().iterator().next().name());
        assertEquals(PlaceKind.RESOURCE, RoadStore.get().node(2).placeKind());
    }

    @Test
    void whatIsSavedReadsBackTheSame() {
        RoadNetwork roads = RoadStore.get();
        // addNode hands out ids. After nodes 1 and 2 the next is 3, as the last test shows, so
        // this test uses station.id() rather than a fixed number.
        RoadNode station = roads.addNode(-30, 70, 90, RoadNode.Type.POI, "North Station");
        station.setPlaceKind(PlaceKind.STATION);
        roads.addNode(5, 60, 5, RoadNode.Type.JUNCTION, null);
        RoadSegment ring = roads.newSegment(RoadClass.HIGHWAY, 70, 3);
        ring.addVertex(40, 0);
        ring.addVertex(10, 60);
        ring.addVertex(-30, 90);
        // Joins the bakery's node 2 to the new station. The segment only joins the network through
        // addSegment.
        ring.setFromNode(2);
        ring.setToNode(station.id());
        ring.setLayer(2);
        ring.setDirection(RoadDirection.FORWARD);
        ring.setName("Ring Road");
        roads.addSegment(ring);
        // A snapshot taken before saving, to compare with what comes back after the reload.
        List<String> written = describe(roads);

        RoadStore.saveNow();
        RoadStore.reload();
        // The round trip keeps the class, layer 2, the forward direction, the name and every
        // vertex.
        assertEquals(written, describe(RoadStore.get()));
        assertTrue(written.contains("node " + station.id() + " -30 70 90 POI North Station STATION"));
    }

    @Test
    void leavingSavesWhatChangedAndReloadDropsWhatWasNot() {
        RoadStore.get().addNode(7, 64, 7, RoadNode.Type.POI, "Unsaved");
        RoadStore.reload();
        // Only the file's two nodes remain.
        assertEquals(2, RoadStore.get().nodeCount());

        RoadStore.get().addNode(9, 64, 9, RoadNode.Type.POI, "Well");
        Game.run("leave");
        Game.run("tick");
        assertEquals(0, RoadStore.get().nodeCount(), "no world, no roads");
        // read parses the file directly, because with no world the store holds nothing. The new
        // node got id 3 and has no place kind.
        assertTrue(describe(RoadStore.read(file)).contains("node 3 9 64 9 POI Well null"));
        // Re-enters the world so that teardown's reload and leave run as in the other tests.
        Game.run("world RoadStoreTest");
    }

    private static List<String> describe(RoadNetwork network) {
        List<String> out = new ArrayList<>(segments(network));
        for (RoadNode n : network.nodes()) {
            out.add("node " + n.id() + " " + n.x() + " " + n.y() + " " + n.z() + " " + n.type() + " " + n.name()
                    + " " + n.placeKind());
        }
        // Sorting makes the comparison independent of the order in which nodes and segments are
        // iterated.
        out.sort(null);
        return out;
    }

    private static List<String> segments(RoadNetwork network) {
        List<String> out = new ArrayList<>();
        for (RoadSegment s : network.segments()) {
            StringBuilder vertices = new StringBuilder();
            // Vertices are written as x,z pairs separated by single spaces.
            for (int i = 0; i < s.vertexCount(); i++) vertices.append(i == 0 ? "" : " ").append(s.x(i)).append(',').append(s.z(i));
            out.add(s.id() + " " + s.roadClass().id() + " " + s.y() + " " + s.fromNode() + ">" + s.toNode() + " layer "
                    + s.layer() + " " + s.direction().name().toLowerCase() + " " + s.name() + " [" + vertices + "]");
        }
        return out;
    }
}
