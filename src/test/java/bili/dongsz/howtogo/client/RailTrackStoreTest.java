/*
 * Tests that the rail layer builds a road network from Create's track graphs, keeping the current
 * dimension's graph and leaving out the nether one, merging a bend with the track after it, and
 * naming runs from the world's rail names file. Each test starts the game in its own temp
 * directory and enters a world with the create mod fed from TRACKS. Teardown turns the train-track
 * setting back on, clears navigation, and leaves both world and mod. Mid-test changes are made by
 * rewriting a world file or the mod's data and then calling the matching reload before reading
 * again.
 */
package bili.dongsz.howtogo.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import bili.dongsz.howtogo.RoadConfig;
import bili.dongsz.howtogo.TestGame;
import bili.dongsz.howtogo.road.RoadNetwork;
import bili.dongsz.howtogo.road.RoadSegment;
import bili.dongsz.howtogo.route.Destination;
import bili.dongsz.howtogo.route.Route;
import bili.dongsz.howtogo.route.TravelMode;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.Game;
import standin.Mods;

/** Create's tracks, the world's rail names and transit lines, read in the stand-in game. */
class RailTrackStoreTest {

    /** A line 0,0 → 100,0, a junction there, a bend on to 140,40 and on to 140,140, a branch to 100,-60;
        and a track in the nether. */
    private static final String TRACKS = """
            {"create": {"graphs": [
              {"nodes": [[0.5,64,0.5],[100.5,64,0.5],[140.5,64,40.5],[140.5,64,140.5],[100.5,64,-60.5]],
               "edges": [{"from": 0, "to": 1},
                         {"from": 1, "to": 2, "bezier": [[120.5,64,0.5],[140.5,64,20.5]]},
                         {"from": 2, "to": 3}, {"from": 1, "to": 4}]},%s
              {"dimension": "minecraft:the_nether", "nodes": [[0,64,0],[50,64,0]], "edges": [{"from": 0, "to": 1}]}]}}
            """;

    @TempDir
    Path dir;

    @BeforeEach
    void enter() throws Exception {
        // The game is started in this test's temp directory, then a world is entered with create
        // enabled and given the base graphs with no extra edges.
        Game.start(dir);
        TestGame.enterWorldWithMod("create", tracks(""), "RailTrackStoreTest");
    }

    @AfterEach
    void leave() {
        // The second test turns this setting off. Restoring it for every test keeps later tests
        // from starting with no tracks.
        RoadConfig.setCreateTrainTracks(true);
        Navigation.clear();
        TestGame.leaveWorldAndMod("create");
    }

    @Test
    void readsTheTracksOfThisDimensionNamedByTheWorldsFile() throws Exception {
        write(RailNameStore.FILE_NAME, """
                {"rails": [{"name": "Harbour Line", "from": [140, 140], "to": [100, 0]}]}""");
        // Names are only taken in on reload, so the file written just above counts from here on.
        RailNameStore.reload();
        RoadNetwork network = RailTrackStore.network();
        // Three runs from the junction: the bend and the track after it are one.
        assertEquals(3, network.segmentCount());
        // The line's start, the junction, the branch end and the bend's far end at 140,140. The
        // point at 140,40 joins only two edges, so it is merged away rather than kept as a node.
        assertEquals(4, network.nodeCount());
        // The merged bend is the one run with more than two vertices, because it carries the curve
        // samples as well as the merged point.
        RoadSegment bend = network.segments().stream().filter(s -> s.vertexCount() > 2).findFirst().orElseThrow();
        // The name's ends, 140,140 and 100,0, match this run even though they are given in the
        // opposite order to its vertices.
        assertEquals("Harbour Line", bend.name());
        // The curve's middle (t = 0.5) lies at 128, 13.
        assertTrue(hasVertexNear(bend, 128.0, 13.0, 1.0), "the bend is sampled along its curve");
        // The node sits at 100.5 in the data and reads back here as the whole block 100.
        assertEquals(100, bend.x(0));
        assertEquals(140, bend.z(bend.vertexCount() - 1));
        // Names go only to the run whose ends they match. The straight line and the branch stay
        // unnamed.
        assertTrue(network.segments().stream().filter(s -> s != bend).allMatch(s -> s.name() == null));

        // A changed names file and changed tracks are read again.
        write(RailNameStore.FILE_NAME, """
                {"rails": [{"name": "Branch", "from": [100, 0], "to": [100, -61]}]}""");
        RailNameStore.reload();
        // Swaps the mod's data for a file with one more graph in this dimension: a lone track from
        // 0,50 to 60,50.
        Mods.useData(tracks("{\"nodes\": [[0,64,50],[60,64,50]], \"edges\": [{\"from\": 0, \"to\": 1}]},"));
        network = RailTrackStore.network();
        // The first graph's three runs plus the lone track.
        assertEquals(4, network.segmentCount(), "a new graph");
        assertTrue(network.segments().stream().anyMatch(s -> "Branch".equals(s.name())));
    }

    @Test
    void switchingTheTracksOffEmptiesThem() throws Exception {
        // The same three runs as in the first test.
        assertEquals(3, RailTrackStore.network().segmentCount());
        RoadConfig.setCreateTrainTracks(false);
        assertEquals(0, RailTrackStore.network().segmentCount());
        RoadConfig.setCreateTrainTracks(true);
        assertEquals(3, RailTrackStore.network().segmentCount());
        // With the setting still on, turning the create mod itself off also leaves no tracks.
        Mods.set("create", false);
        assertEquals(0, RailTrackStore.network().segmentCount());
    }

    @Test
    void aTransitTripRidesTheWorldsLine() throws Exception {
        write(TransitLineStore.FILE_NAME, """
                {"lines": [{"name": "Red Line", "color": "#CC0000", "speed": 20,
                            "stops": [{"name": "West", "x": 10, "y": 64, "z": 0},
                                      {"name": "East", "x": 3000, "y": 64, "z": 0}]}]}""");
        TransitLineStore.reload();
        // Transit mode makes route planning ride lines from the world's transit file.
        Navigation.setMode(TravelMode.TRANSIT);
        // The target lies about 10 blocks past the East stop, so the ride should get off there.
        Destination east = new Destination("East end", 3010, 64, 10, "test");
        Navigation.setTarget(east);
        Route.Leg ride = Navigation.route().transitLegs().get(0);
        assertEquals("Red Line", ride.transit().line().name());
        assertEquals("East", ride.transit().alight().name());

        // The line only runs east; a file that runs it both ways is read again on reload.
        Game.run("at 3000 64 0");
        Navigation.setTarget(new Destination("West end", 0, 64, 0, "test"));
        assertTrue(Navigation.route().transitLegs().isEmpty());
        // Rewrites the same file with both_ways added just after the speed, so that flag is the
        // only change.
        write(TransitLineStore.FILE_NAME, Files.readString(WorldFiles.worldFile(TransitLineStore.FILE_NAME))
                .replace("\"speed\": 20,", "\"speed\": 20, \"both_ways\": true,"));
        TransitLineStore.reload();
        // The target is set again so that the route is planned against the reloaded lines.
        Navigation.setTarget(new Destination("West end", 0, 64, 0, "test"));
        assertEquals("West", Navigation.route().transitLegs().get(0).transit().alight().name());
    }

    /** A data file of the stand-in Create with {@link #TRACKS} and {@code moreEdges}. */
    private Path tracks(String moreEdges) throws Exception {
        // The file is named by the hash of the extra edges, so each variant of the data gets a
        // separate file.
        Path data = dir.resolve("create" + moreEdges.hashCode() + ".json");
        Files.writeString(data, TRACKS.formatted(moreEdges));
        return data;
    }

    private static void write(String name, String json) throws Exception {
        // Resolves the file inside the current world's folder. That folder may not exist yet,
        // hence the directories are created first.
        Path file = WorldFiles.worldFile(name);
        Files.createDirectories(file.getParent());
        Files.writeString(file, json);
    }

    /**
     * Reach is a distance in blocks on the x-z plane. The y value is ignored.
     */
    private static boolean hasVertexNear(RoadSegment segment, double x, double z, double reach) {
        for (int i = 0; i < segment.vertexCount(); i++) {
            if (Math.hypot(segment.x(i) - x, segment.z(i) - z) <= reach) return true;
        }
        return false;
    }
}
