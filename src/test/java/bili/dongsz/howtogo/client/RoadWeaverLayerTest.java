/*
 * Tests the RoadWeaver layer. build turns polylines into a road network split only where roads
 * share a point, and can add connectors that join connection ends to roads; nameOf turns structure
 * ids into place names. The in-game test feeds the mod data with roads, structures, a connection
 * and a note. It checks the network read from the client map, then the larger one read from the
 * server store while the full-map setting is on, then routing over it, and finally that turning
 * the roads setting off empties it. Nested classes call build and nameOf directly.
 */
package bili.dongsz.howtogo.client;

import static bili.dongsz.howtogo.TestGame.clickText;
import static bili.dongsz.howtogo.TestGame.tickUntil;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import bili.dongsz.howtogo.RoadConfig;
import bili.dongsz.howtogo.TestGame;
import bili.dongsz.howtogo.road.RoadClass;
import bili.dongsz.howtogo.road.RoadNetwork;
import bili.dongsz.howtogo.road.RoadNode;
import bili.dongsz.howtogo.road.RoadSegment;
import bili.dongsz.howtogo.route.Destination;
import bili.dongsz.howtogo.route.TravelMode;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Nested;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.Game;
import standin.Mods;

class RoadWeaverLayerTest {

    private static RoadWeaverLayer.Point p(int x, int z) {
        return new RoadWeaverLayer.Point(x, 0, z);
    }

    private static RoadWeaverLayer.Polyline line(RoadWeaverLayer.Point... points) {
        // Every test road uses the same two trailing arguments, 3 and 0. Points from p all sit at
        // y 0.
        return new RoadWeaverLayer.Polyline(List.of(points), 3, 0);
    }

    /**
     * Matches on exact x and z and returns null when nothing is there, so tests can assert that a
     * node is absent.
     */
    private static RoadNode nodeAt(RoadNetwork network, int x, int z) {
        return network.nodes().stream().filter(n -> n.x() == x && n.z() == z).findFirst().orElse(null);
    }

    /** Client map first, then the server store; roads off empties the layer. */
    @Test
    void readsRoadsStructuresAndConnectionsInTheGame(@TempDir Path dir) throws Exception {
        Path data = dir.resolve("data.json");
        Files.writeString(data, """
                {"roadweaver": {
                  "roads": [
                    {"points": [[0,64,0],[100,64,0],[200,64,0]], "width": 5},
                    {"points": [[100,64,-100],[100,64,0],[100,64,100]]},
                    {"points": [[200,64,0],[300,64,0],[400,64,50]], "clientMap": false}],
                  "structures": [
                    {"id": "minecraft:village_plains", "pos": [-10,64,10]},
                    {"id": "minecraft:ruined_portal", "pos": [210,64,-10]}],
                  "connections": [{"from": [-10,64,10], "to": [210,64,-10]}],
                  "notes": [{"pos": [-10,0,10], "alias": "Oakridge"}]}}
                """);
        // The mod's data and its switch are set before the game starts. The layer is bound before
        // the world is entered.
        Mods.useData(data);
        Mods.set("roadweaver", true);
        Game.start(dir);
        RoadWeaverLayer.bind();
        Game.run("world RoadWeaverLayerTest");
        try {
            RoadWeaverStructureSource source = new RoadWeaverStructureSource();
            // Structures are read over ticks. Seeing the note's alias shows that reading has
            // finished.
            tickUntil(() -> source.destinations().stream().anyMatch(d -> d.name().equals("Oakridge")));
            RoadNetwork network = RoadWeaverLayer.network();
            // Two roads crossing at 100,0 and two connectors: six segments, seven nodes.
            assertEquals(6, network.segmentCount());
            // The third road is missing because its clientMap is false. Nodes: 0,0, 100,0, 200,0,
            // 100,-100 and 100,100, plus the village and the portal, whose connectors reach 0,0
            // and 200,0.
            assertEquals(7, network.nodeCount());
            assertEquals(RoadNode.Type.JUNCTION, nodeAt(network, 100, 0).type());
            RoadNode village = nodeAt(network, -10, 10);
            RoadNode roadStart = nodeAt(network, 0, 0);
            assertTrue(network.segments().stream().anyMatch(s -> s.fromNode() == village.id() && s.toNode() == roadStart.id()),
                    "the connection joins the village to its road");
            Map<String, Destination> byName = source.destinations().stream()
                    .collect(Collectors.toMap(Destination::name, d -> d));
            // The village takes the note's alias at its position, while the portal is named from
            // its prettified id.
            assertEquals(Set.of("Oakridge", "Ruined portal"), byName.keySet());
            // The place id is the structure's x and z.
            assertEquals("-10,10", byName.get("Oakridge").placeId());

            // 210 blocks away, beyond the off-road reach: only the roads get there.
            Navigation.setTarget(byName.get("Ruined portal"));
            assertTrue(Navigation.route().isPresent());
            // The route passes through the junction where the two roads cross.
            assertTrue(Navigation.route().points().stream().anyMatch(pt -> pt[0] == 100 && pt[1] == 0));
            Navigation.clear();

            // The full map reads the server's store, which also holds the third road.
            toggleFullMap();
            // The server's store adds the third road from 200,0 through 300,0 to 400,50. Since
            // 200,0 is already a node, that is one new segment, making seven.
            tickUntil(() -> nodeAt(RoadWeaverLayer.network(), 400, 50) != null);
            assertEquals(7, RoadWeaverLayer.network().segmentCount());
            toggleFullMap();

            // A change of another setting, the Theme on the main panel's settings, keeps what was read.
            tickUntil(() -> RoadWeaverLayer.network().segmentCount() == 6);
            Game.run("key key.howtogo.open");
            Game.run("tick");
            clickText("Settings");
            clickText("Auto");
            assertEquals(6, RoadWeaverLayer.network().segmentCount());
            // Closes the panel and sets the theme to AUTO for later tests.
            Screens.set(null);
            RoadConfig.setUiTheme(UiTheme.Mode.AUTO);

            RoadConfig.setRoadWeaverRoads(false);
            Game.run("tick");
            assertEquals(0, RoadWeaverLayer.network().segmentCount());
            assertTrue(RoadWeaverLayer.structures().isEmpty());
            // With roads off there is no network to walk on, so routing gets null.
            assertNull(RoadWeaverLayer.routingNetwork(TravelMode.WALK));
        } finally {
            // Done in finally so that a failed assertion cannot leave roads off or the mod loaded
            // for other tests.
            RoadConfig.setRoadWeaverRoads(true);
            TestGame.leaveWorldAndMod("roadweaver");
        }
    }

    /**
     * Opens the mod's config screen and finds the row whose text ends in the setting's label. It
     * clicks at the first two words of that row, taken as x and y, then closes the screen with
     * Escape.
     */
    private static void toggleFullMap() {
        Game.run("config howtogo");
        String row = Game.run("text").lines().filter(l -> l.endsWith("RoadWeaver full map")).findFirst().orElseThrow();
        String[] xy = row.split(" ");
        Game.run("click " + xy[0] + " " + xy[1]);
        Game.run("press Escape");
    }

    @Nested
    class Build {

        @Test
        void splitsRoadsAtSharedPointsOnly() {
            RoadNetwork network = RoadWeaverLayer.build(List.of(
                    line(p(0, 0), p(50, 0), p(100, 0), p(200, 0)),
                    line(p(100, -50), p(100, 0), p(100, 50))), null);
            // A: 0..100 (through 50, no split there) and 100..200; B: two halves.
            assertEquals(4, network.segmentCount());
            // 0,0, 100,0, 200,0, 100,-50 and 100,50.
            assertEquals(5, network.nodeCount());
            assertEquals(RoadNode.Type.JUNCTION, nodeAt(network, 100, 0).type());
            assertEquals(RoadNode.Type.ENDPOINT, nodeAt(network, 0, 0).type());
            // 50,0 is only an inner vertex of the first road, so no node is made there.
            assertNull(nodeAt(network, 50, 0));
        }

        @Test
        void splitsALoopSoNoSegmentEndsWhereItStarts() {
            // A closed square from 0,0 back to 0,0 comes out as two segments.
            RoadNetwork network = RoadWeaverLayer.build(List.of(
                    line(p(0, 0), p(10, 0), p(10, 10), p(0, 10), p(0, 0))), null);
            assertEquals(2, network.segmentCount());
            for (RoadSegment segment : network.segments()) {
                assertTrue(segment.fromNode() != segment.toNode());
            }
        }

        @Test
        void forcedClassOverridesEachRoad() {
            // The forced class replaces whatever class each road has of its own.
            RoadNetwork network = RoadWeaverLayer.build(List.of(line(p(0, 0), p(10, 0))), RoadClass.HIGHWAY);
            assertEquals(RoadClass.HIGHWAY, network.segments().iterator().next().roadClass());
        }

        @Test
        void connectionsJoinTheirEndsToTheNearestMatchingRoad() {
            var road = line(p(0, 0), p(100, 0));
            var far = line(p(0, 40), p(100, 40));
            var connection = new RoadWeaverLayer.Connection(new RoadWeaverLayer.Point(110, 0, 5), p(-10, -5));
            // The connection's ends, at 110,0 and -10,-5, lie nearest 100,0 and 0,0 on the first
            // road, not on the road at z 40.
            RoadNetwork network = RoadWeaverLayer.build(List.of(road, far), List.of(connection), null);
            // Both roads plus a connector at each end of the nearer one, drawn reversed.
            assertEquals(4, network.segmentCount());
            assertEquals(RoadNode.Type.JUNCTION, nodeAt(network, 0, 0).type());
            assertEquals(RoadNode.Type.JUNCTION, nodeAt(network, 100, 0).type());
            // The far road gets no connector, so its start stays an endpoint.
            assertEquals(RoadNode.Type.ENDPOINT, nodeAt(network, 0, 40).type());
        }

        @Test
        void connectionsOutOfReachOrAtTheRoadEndAddNothing() {
            var road = line(p(0, 0), p(100, 0));
            // One end sits on the road's start and the other is about 400 blocks from the road.
            var outOfReach = new RoadWeaverLayer.Connection(p(0, 0), p(100, 400));
            var atTheEnds = new RoadWeaverLayer.Connection(p(1, 1), p(100, 0));
            // Neither connection adds a connector: the first has an end out of reach, and the
            // second has both ends at the road's own ends.
            assertEquals(1, RoadWeaverLayer.build(List.of(road), List.of(outOfReach, atTheEnds), null).segmentCount());
        }
    }

    @Nested
    class Names {

        private String name(String id) {
            // The fixed position has distinct x, y and z, so the fallback name shows that only x
            // and z are used.
            return RoadWeaverStructureSource.nameOf(new RoadWeaverLayer.Structure(-7001, 70, 9003, id));
        }

        @Test
        void translationFirst() {
            // A translation found for the id wins over any prettifying.
            assertEquals("Waystation", name("roadweaver:waystation"));
        }

        @Test
        void untranslatedGameIdsArePrettifiedOthersShownRaw() {
            // Ids in the minecraft namespace, or with no namespace, lose the namespace, have
            // underscores and slashes turned to spaces, and gain a capital first letter. Ids from
            // other namespaces, and text that is not an id, stay as given.
            assertEquals("Ruined portal desert", name("minecraft:ruined_portal/desert"));
            assertEquals("Ancient city", name("ancient_city"));
            assertEquals("othermod:camp", name("othermod:camp"));
            assertEquals("Not An Id", name("Not An Id"));
        }

        @Test
        void unknownIdsAreNamedByPosition() {
            // A blank id after trimming, and a null id, both fall back to the position.
            assertEquals("Structure at -7001, 9003", name(" Unknown "));
            assertEquals("Structure at -7001, 9003", name(null));
        }
    }
}
