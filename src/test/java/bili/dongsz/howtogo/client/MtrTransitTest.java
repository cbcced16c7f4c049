/*
 * Checks how synced MTR data becomes the client's rail layer, station destinations and transit
 * lines. The nested tests start a game with the mod's two stations on one line, place the player
 * at -520 64 0 and tick until the client sync has received data. One of them plans a transit trip
 * to East Gate and reads the HUD wording before and after moving. The other checks the rail layer
 * under the full-map and transit switches. The last test needs no game: it builds a Snapshot by
 * hand and passes it straight to railLayer and transitLines.
 */
package bili.dongsz.howtogo.client;

import static bili.dongsz.howtogo.TestGame.tickUntil;
import static bili.dongsz.howtogo.TestGame.twoStations;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import bili.dongsz.howtogo.RoadConfig;
import bili.dongsz.howtogo.TestGame;
import bili.dongsz.howtogo.place.PlaceSources;
import bili.dongsz.howtogo.road.PlaceKind;
import bili.dongsz.howtogo.road.RoadClass;
import bili.dongsz.howtogo.road.RoadNetwork;
import bili.dongsz.howtogo.route.Destination;
import bili.dongsz.howtogo.route.Route;
import bili.dongsz.howtogo.route.TransitLine;
import bili.dongsz.howtogo.route.TravelMode;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Nested;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.Game;

/** MTR's tracks, stations and lines on the client, synced from the stand-in MTR's two stations on one line. */
class MtrTransitTest {

    /**
     * Each test in here starts its own game in a fresh directory and enters the world with the
     * mod; the outer snapshot test needs neither.
     */
    @Nested
    class InTheGame {

        @TempDir
        Path dir;

        @BeforeEach
        void enter() throws Exception {
            Game.start(dir);
            TestGame.enterWorldWithMod("mtr", twoStations(), "MtrTransitTest");
            Game.run("at -520 64 0");
            // The client's MTR tick first sees the new world (and drops what an earlier one left).
            tickUntil(MtrClientSync::received);
        }

        @AfterEach
        void leave() {
            // These settings are static and outlast a test, so the switches a test turns off are
            // turned back on, and the mode and target are reset, before the world and mod are
            // left.
            RoadConfig.setMtrFullMap(true);
            RoadConfig.setMtrTransit(true);
            Navigation.setMode(TravelMode.WALK);
            Navigation.clear();
            TestGame.leaveWorldAndMod("mtr");
        }

        @Test
        void aTransitTripBetweenTheStationsRidesTheLine() {
            Destination east = Destinations.all().stream().filter(d -> d.name().equals("East Gate")).findFirst().orElseThrow();
            // Comparing the whole Destination checks every value the sync gives the station, not
            // just its name, and the id "2" it is known by.
            assertEquals(new Destination("East Gate", 600, 70, 30, PlaceSources.MTR, 0xFF4060D0, PlaceKind.STATION, "2"), east);
            assertTrue(Destinations.isPlace(east));

            Navigation.setMode(TravelMode.TRANSIT);
            Navigation.setTarget(east);
            List<Route.Leg> rides = Navigation.route().transitLegs();
            assertEquals(1, rides.size());
            assertEquals("West Pier", rides.get(0).transit().board().name());
            assertEquals("East Gate", rides.get(0).transit().alight().name());
            NavHudReadout hud = NavHudReadout.of();
            assertTrue(hud.transit());
            assertEquals("Take Harbour Line towards East Gate, get off at East Gate", hud.instruction());

            // Moving to 100 64 18 and letting a tick pass changes the wording from Take to Ride,
            // so the instruction depends on where the player stands along the route.
            Game.run("at 100 64 18");
            Game.run("tick");
            assertEquals("Ride Harbour Line towards East Gate, get off at East Gate", NavHudReadout.of().instruction());
        }

        @Test
        void theRailLayerHoldsTheLinesTracksOrAllOfThemAndNothingWhenSwitchedOff() {
            RoadNetwork all = MtrTransit.railLayer();
            // With the full map on there are four RAIL segments, one of them the siding ending at
            // z -300 that no line runs on.
            assertEquals(4, all.segmentCount());
            assertTrue(all.segments().stream().allMatch(s -> s.roadClass() == RoadClass.RAIL));

            // Without the full map, the siding to 0,-300 that no line runs on is left out.
            RoadConfig.setMtrFullMap(false);
            RoadNetwork used = MtrTransit.railLayer();
            assertEquals(3, used.segmentCount());
            // The siding is recognised by the z of its last vertex, -300.
            assertFalse(used.segments().stream().anyMatch(s -> s.z(s.vertexCount() - 1) == -300));

            // Switching transit off empties the rail layer and the line list and makes the station
            // source unavailable, although the synced data is still held.
            RoadConfig.setMtrTransit(false);
            assertEquals(0, MtrTransit.railLayer().segmentCount());
            assertTrue(MtrTransit.transitLines().isEmpty());
            assertFalse(MtrTransit.stationSource().isAvailable());
        }
    }

    /**
     * Builds a straight TRAIN track at height 64 from (x0, z0) to (x1, z1), its x and z values
     * given as two separate two-element arrays.
     */
    private static MtrClientData.Track track(String key, double x0, double z0, double x1, double z1) {
        return new MtrClientData.Track(key, "TRAIN", 64, new double[]{x0, x1}, new double[]{z0, z1});
    }

    @Test
    void aLineWithRailKeysShowsThoseAndStopsWithoutAPlatformAreBoardedAtTheirStation() {
        MtrClientData.Station station = new MtrClientData.Station(7, "Depot", "TRAIN", 0, 200, 64, 5,
                190, 60, 0, 210, 70, 10);
        MtrClientData.Platform platform = new MtrClientData.Platform(1, 0, "1", "TRAIN", 10, 64, 0);
        // By the expected result below, the first stop resolves to platform 1's position (10, 64,
        // 0) and the second to station 7's (200, 64, 5); the third refers to 97, which matches no
        // station.
        List<MtrClientData.Stop> stops = List.of(new MtrClientData.Stop(1, 0, "", null),
                new MtrClientData.Stop(99, 7, null, null), new MtrClientData.Stop(98, 97, "Nowhere", null));
        MtrClientData.Snapshot snapshot = new MtrClientData.Snapshot(List.of(station), List.of(platform),
                List.of(new MtrClientData.Line(5, " ", "TRAIN", 0x00FF00, stops, List.of("c")),
                        new MtrClientData.Line(6, "Short", "TRAIN", 0, List.of(stops.get(0)), List.of("c"))),
                List.of(track("a", 0, 0, 100, 0), track("b", 100, 0, 200, 0), track("c", 100, 0, 100, 100)));

        // With the full map off, only tracks named in a line's rail keys are kept; both lines name
        // only "c", so the one segment runs from (100, 0) to (100, 100) and its second vertex has
        // z 100.
        RoadNetwork used = MtrTransit.railLayer(snapshot, false);
        assertEquals(1, used.segmentCount());
        assertEquals(100, used.segments().iterator().next().z(1));

        // The unknown stop is skipped; a line of one stop is no line; a blank name is none.
        assertEquals(List.of(new TransitLine(null, 0xFF00FF00, List.of(new TransitLine.Stop(null, 10, 64, 0),
                new TransitLine.Stop("Depot", 200, 64, 5)))), MtrTransit.transitLines(snapshot));
    }
}
