/*
 * Tests how AddonRoadStore takes in the points and lines of a registered RoadDataSource. Each test
 * starts the game in its own temp dir, enters a world, registers the shared Example under a new id
 * and ticks, so the store reads the source. Replacing body, raising version and ticking makes the
 * store read the source again. Each refused write and each thrown exception leaves the last good
 * layer in place. lines() keeps only segments near FAR and sorts their formatted text, so the
 * results compare as plain lists.
 */
package bili.dongsz.howtogo.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import bili.dongsz.howtogo.api.PointKind;
import bili.dongsz.howtogo.api.RoadDataSource;
import bili.dongsz.howtogo.api.RoadDataSources;
import bili.dongsz.howtogo.api.RoadDataWriter;
import bili.dongsz.howtogo.road.PlaceKind;
import bili.dongsz.howtogo.road.RoadClass;
import bili.dongsz.howtogo.road.RoadNode;
import bili.dongsz.howtogo.road.RoadSegment;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.Game;

/** Other mods' road layers: a registered source's lines in the store, and the writes it refuses. */
class AddonRoadStoreTest {

    /** Far from every other test's roads, as the sources stay registered for the whole run. */
    private static final int FAR = 90_000;

    /** A short example source: a lane from a depot to a shop, stated again whenever its version changes. */
    private static final class Example implements RoadDataSource {
        /**
         * Raising this is what makes the store read the source again; the tests change it after
         * replacing body.
         */
        int version = 1;
        Consumer<RoadDataWriter> body = Example::lane;

        /**
         * Depot to shop runs 50 blocks east along z 0, which lines() reports as "road
         * 90000,0>90050,0". The last two arguments, 1 and true, come out as layer 1 and FORWARD in
         * the first test.
         */
        static void lane(RoadDataWriter w) {
            w.point("depot", FAR, 64, 0, "Depot", PointKind.ENDPOINT);
            w.point("shop", FAR + 50, 64, 0, "Corner Shop", PointKind.SHOP);
            w.line("lane", "depot", "shop", RoadClass.ROAD, 1, true);
        }

        @Override
        public int version() {
            return version;
        }

        @Override
        public void write(RoadDataWriter writer, String dimension) {
            // Only the overworld gets lines; for any other dimension the source writes nothing.
            if (dimension.equals("minecraft:overworld")) body.accept(writer);
        }
    }

    /**
     * Static so that each test registers under a new id, since sources from earlier tests stay
     * registered.
     */
    private static int registered;

    @TempDir
    Path dir;

    private final Example source = new Example();

    @BeforeEach
    void enter() {
        Game.start(dir);
        Game.run("world AddonRoadStoreTest");
        RoadDataSources.register("addon_road_store_test_" + registered++, source);
        // The store picks up the newly registered source on this tick, and every assertion relies
        // on it.
        Game.run("tick");
    }

    @AfterEach
    void leave() {
        // An empty body with a changed version makes the next tick read an empty layer, so this
        // source, still registered, adds no roads to later tests.
        source.body = w -> { };
        source.version = -1;
        Game.run("tick");
        Game.run("leave");
    }

    @Test
    void aRegisteredSourceShowsItsLayerAfterATick() {
        assertEquals(List.of("road " + FAR + ",0>" + (FAR + 50) + ",0 layer 1 FORWARD"), lines());
        // A SHOP point becomes a POI node whose place kind is SHOP.
        RoadNode shop = AddonRoadStore.nodes().stream().filter(n -> "Corner Shop".equals(n.name())).findFirst().orElseThrow();
        assertEquals(RoadNode.Type.POI, shop.type());
        assertEquals(PlaceKind.SHOP, shop.placeKind());

        source.body = w -> {
            Example.lane(w);
            w.point("yard", FAR, 64, 80, null, PointKind.JUNCTION);
            w.line("depot", "depot", "yard", RoadClass.PATH, 0, false); // a line may reuse a point's id
        };
        // With version 2 and the extended body, the layer holds both lines after the tick. The new
        // one is a path from the depot 80 blocks along z, on layer 0 and TWO_WAY, since its flag
        // is false.
        source.version = 2;
        Game.run("tick");
        assertEquals(2, lines().size());
        assertTrue(lines().contains("path " + FAR + ",0>" + FAR + ",80 layer 0 TWO_WAY"));
    }

    @Test
    void eachRefusedWriteRefusesTheWholeLayerAndKeepsThePreviousOne() {
        // The valid layer from enter(), compared after every refused attempt.
        List<String> before = lines();
        Map<String, Consumer<RoadDataWriter>> refused = new LinkedHashMap<>();
        refused.put("a point id written twice, trimmed", w -> w.point(" shop ", 1, 64, 1, null, PointKind.JUNCTION));
        refused.put("a point without kind", w -> w.point("x", 1, 64, 1, "X", null));
        refused.put("a blank point id", w -> w.point("  ", 1, 64, 1, "X", PointKind.PLACE));
        refused.put("a line id written twice", w -> w.line("lane", "shop", "depot", RoadClass.ROAD, 0, false));
        refused.put("an unknown point", w -> w.line("l2", "nowhere", "shop", RoadClass.ROAD, 0, false));
        // The id " shop" is trimmed to "shop", so this is a line from a point to itself.
        refused.put("a line from a point to itself", w -> w.line("l2", "shop", " shop", RoadClass.ROAD, 0, false));
        refused.put("a line without class", w -> w.line("l2", "depot", "shop", null, 0, false));
        refused.put("a blank line id", w -> w.line(null, "depot", "shop", RoadClass.ROAD, 0, false));
        refused.put("a source that throws", w -> {
            throw new IllegalStateException("broken");
        });
        // Each case writes a valid moved layer and then the bad write. The version rises every
        // time, so the store reads it again, and it must drop the whole layer, including the Moved
        // Shop point and the highway.
        for (Map.Entry<String, Consumer<RoadDataWriter>> bad : refused.entrySet()) {
            source.body = w -> {
                w.point("depot", FAR, 64, 0, "Depot", PointKind.ENDPOINT);
                w.point("shop", FAR, 64, 30, "Moved Shop", PointKind.SHOP);
                w.line("lane", "depot", "shop", RoadClass.HIGHWAY, 0, false);
                bad.getValue().accept(w);
            };
            source.version++;
            Game.run("tick");
            assertEquals(before, lines(), bad.getKey());
            assertTrue(AddonRoadStore.nodes().stream().noneMatch(n -> "Moved Shop".equals(n.name())), bad.getKey());
        }
    }

    /** This source's lines in the store, as "class from>to layer direction". */
    private static List<String> lines() {
        List<String> out = new ArrayList<>();
        for (RoadSegment s : AddonRoadStore.segments()) {
            // Keeps only segments that start within 100 blocks east of FAR, so roads from other
            // sources or tests stay out of the list.
            if (s.x(0) < FAR || s.x(0) > FAR + 100) continue;
            int last = s.vertexCount() - 1;
            out.add(s.roadClass().id() + " " + s.x(0) + "," + s.z(0) + ">" + s.x(last) + "," + s.z(last)
                    + " layer " + s.layer() + " " + s.direction());
        }
        // Natural-order sort, so comparisons don't depend on the order the store keeps its
        // segments in.
        out.sort(null);
        return out;
    }
}
