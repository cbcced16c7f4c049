/*
 * Exercises RoutePlanner.plan on small hand-built road networks, together with Route's geometry
 * and formatting helpers. road() builds a RoadSegment with a node at each end and adds it to a
 * RoadNetwork, which layers() wraps as the single layer plan takes. Each nested class checks one
 * behaviour through exact lengths and times: one-way roads for drivers, how far off a road a trip
 * may start or end, falling back to walking, riding a transit line, turn maneuvers at a crossing,
 * and text for distances and durations.
 */
package bili.dongsz.howtogo.route;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import bili.dongsz.howtogo.road.RoadClass;
import bili.dongsz.howtogo.road.RoadDirection;
import bili.dongsz.howtogo.road.RoadNetwork;
import bili.dongsz.howtogo.road.RoadNode;
import bili.dongsz.howtogo.road.RoadSegment;

import java.util.List;

import org.junit.jupiter.api.Nested;
import org.junit.jupiter.api.Test;

class RoutePlannerTest {

    /**
     * Only the second argument changes, in FallBackToWalking, where true turns on the walking
     * fallback; the rest stay the same throughout.
     */
    private static final RoutePlanner.Settings SETTINGS = new RoutePlanner.Settings(20, false, 30, 16);

    /** Adds a segment through the given x, z pairs, its ends made nodes of the network. */
    private static void road(RoadNetwork network, RoadClass roadClass, String name, RoadDirection direction,
                             int... xz) {
        // Every segment sits at height 64, and its vertex count is half the number of coordinates.
        RoadSegment segment = network.newSegment(roadClass, 64, xz.length / 2);
        for (int i = 0; i < xz.length; i += 2) segment.addVertex(xz[i], xz[i + 1]);
        // Nodes go only at the first and last x, z pair; inner pairs are plain vertices with no
        // node.
        RoadNode from = network.addNode(xz[0], 64, xz[1], RoadNode.Type.ENDPOINT, null);
        RoadNode to = network.addNode(xz[xz.length - 2], 64, xz[xz.length - 1], RoadNode.Type.ENDPOINT, null);
        segment.setFromNode(from.id());
        segment.setToNode(to.id());
        segment.setDirection(direction);
        segment.setName(name);
        network.addSegment(segment);
    }

    private static List<RoutePlanner.Layer> layers(RoadNetwork network) {
        return List.of(RoutePlanner.Layer.of(network));
    }

    /** One layer of one two-way road through the given x, z pairs. */
    private static List<RoutePlanner.Layer> oneRoad(RoadClass roadClass, String name, int... xz) {
        RoadNetwork network = new RoadNetwork();
        road(network, roadClass, name, RoadDirection.TWO_WAY, xz);
        return layers(network);
    }

    /**
     * True if any route point lies within 1 block of (x, z) on the horizontal plane.
     */
    private static boolean passes(Route route, double x, double z) {
        for (double[] p : route.points()) {
            if (Math.hypot(p[0] - x, p[1] - z) < 1.0) return true;
        }
        return false;
    }

    @Nested
    class OneWay {

        /** A one-way road from (100,0) to (0,0), and a two-way detour round by z = 100. */
        private RoadNetwork network(boolean detour) {
            RoadNetwork network = new RoadNetwork();
            // FORWARD runs from (100, 0) to (0, 0), 100 blocks.
            road(network, RoadClass.ROAD, "One Way", RoadDirection.FORWARD, 100, 0, 0, 0);
            // The detour is 100 + 100 + 100 = 300 blocks and joins the one-way road's two ends.
            if (detour) road(network, RoadClass.ROAD, "Detour", RoadDirection.TWO_WAY, 0, 0, 0, 100, 100, 100, 100, 0);
            return network;
        }

        @Test
        void drivingTakesTheDetourRatherThanTheOneWayBackwards() {
            // Driving from (0, 0) to (100, 0) goes against the one-way road, so only the 300-block
            // detour is allowed.
            Route route = RoutePlanner.plan(0, 0, 100, 0, TravelMode.DRIVE, layers(network(true)), null, SETTINGS);
            assertTrue(route.isPresent());
            assertEquals(300.0, route.totalLength(), 1.0e-6);
            assertTrue(passes(route, 0, 100) && passes(route, 100, 100));
        }

        @Test
        void drivingFindsNoRouteWithoutTheDetour() {
            assertFalse(RoutePlanner.plan(0, 0, 100, 0, TravelMode.DRIVE, layers(network(false)), null, SETTINGS)
                    .isPresent());
        }

        @Test
        void drivingTakesItForwardsAndWalkingBothWays() {
            // Driving with the one-way road uses it for 100 blocks, and walking uses it in either
            // direction, also 100.
            assertEquals(100.0, RoutePlanner.plan(100, 0, 0, 0, TravelMode.DRIVE, layers(network(true)), null, SETTINGS)
                    .totalLength(), 1.0e-6);
            assertEquals(100.0, RoutePlanner.plan(0, 0, 100, 0, TravelMode.WALK, layers(network(true)), null, SETTINGS)
                    .totalLength(), 1.0e-6);
        }
    }

    @Nested
    class OffRoadReach {

        /**
         * One 200-block road along z = 0, used by each test here.
         */
        private final List<RoutePlanner.Layer> straight = oneRoad(RoadClass.ROAD, "Long Road", 0, 0, 200, 0);

        @Test
        void aStartBeyondTheReachOfEveryRoadHasNoRoute() {
            // The start is 30 blocks off the road, too far to walk onto it, so plan returns the
            // Route.NONE instance itself.
            assertSame(Route.NONE, RoutePlanner.plan(100, 30, 200, 5, TravelMode.WALK, straight, null, SETTINGS));
        }

        @Test
        void aStartWithinTheReachWalksToTheRoad() {
            // The start is 15 blocks off the road at x 100: 15 walked, 100 along the road to x
            // 200, then 5 off to the end, 120 in all.
            Route route = RoutePlanner.plan(100, 15, 200, 5, TravelMode.WALK, straight, null, SETTINGS);
            assertTrue(route.isPresent());
            Route.Leg first = route.legs().get(0);
            assertEquals(Route.LegKind.OFFROAD, first.kind());
            assertEquals(15.0, first.length(), 1.0e-6);
            assertEquals(Route.LegKind.ROAD, route.legs().get(1).kind());
            assertEquals("Long Road", route.legs().get(1).name());
            assertEquals(15.0 + 100.0 + 5.0, route.totalLength(), 1.0e-6);
        }

        @Test
        void aDestinationWithinTheReachOfTheStartIsWalkedToDirectly() {
            // (0, 500) and (12, 509) are hypot(12, 9) = 15 apart, close enough to walk straight
            // across even in DRIVE mode with the road 500 away.
            Route near = RoutePlanner.plan(0, 500, 12, 509, TravelMode.DRIVE, straight, null, SETTINGS);
            assertTrue(near.isPresent());
            assertEquals(15.0, near.totalLength(), 1.0e-6);
            // The ends are 100 apart, with no road in reach of either, so there is no route.
            assertFalse(RoutePlanner.plan(0, 500, 100, 500, TravelMode.WALK, straight, null, SETTINGS).isPresent());
        }
    }

    @Nested
    class FallBackToWalking {

        /** A path straight across (walkers only), and a road round it four times as long. */
        private List<RoutePlanner.Layer> network() {
            RoadNetwork network = new RoadNetwork();
            // The PATH is 400 blocks straight across, open to walkers only; the ring road is 600 +
            // 400 + 600 = 1600.
            road(network, RoadClass.PATH, "Short Cut", RoadDirection.TWO_WAY, 0, 0, 400, 0);
            road(network, RoadClass.ROAD, "Ring Road", RoadDirection.TWO_WAY, 0, 0, 0, 600, 400, 600, 400, 0);
            return layers(network);
        }

        @Test
        void aSlowerDriveGivesWayToWalking() {
            // The same as SETTINGS except that the fallback flag is true.
            RoutePlanner.Settings fallBack = new RoutePlanner.Settings(20, true, 30, 16);
            Route route = RoutePlanner.plan(0, 0, 400, 0, TravelMode.DRIVE, network(), null, fallBack);
            assertTrue(route.isFallback());
            assertEquals(TravelMode.WALK, route.mode());
            assertEquals(400.0, route.totalLength(), 1.0e-6);
        }

        @Test
        void withoutTheSettingTheDriveIsKept() {
            Route route = RoutePlanner.plan(0, 0, 400, 0, TravelMode.DRIVE, network(), null, SETTINGS);
            assertFalse(route.isFallback());
            assertEquals(TravelMode.DRIVE, route.mode());
            // Without the fallback, the drive keeps the 1600-block ring road, timed at
            // DRIVE_ROAD_SPEED.
            assertEquals(1600.0, route.totalLength(), 1.0e-6);
            assertEquals(1600.0 / RoutePlanner.DRIVE_ROAD_SPEED, route.totalSeconds(), 1.0e-6);
        }
    }

    @Nested
    class Transit {

        /**
         * A 2000-block path along z = 0, giving a walk to compare each ride against.
         */
        private final List<RoutePlanner.Layer> path = oneRoad(RoadClass.PATH, "Long Path", 0, 0, 2000, 0);

        private TransitLine line(double speed) {
            // Three stops 1000 apart along z = 10, in West, Middle, East order; speed is in blocks
            // per second.
            return new TransitLine("Red Line", 0xFFCC0000, List.of(
                    new TransitLine.Stop("West", 0, 64, 10),
                    new TransitLine.Stop("Middle", 1000, 64, 10),
                    new TransitLine.Stop("East", 2000, 64, 10)), speed);
        }

        @Test
        void ridesALineWhenThatIsQuicker() {
            // At speed 8 the ride takes 2000 / 8 = 250 s plus a 30 s wait, which must beat walking
            // 2000 blocks.
            Route route = RoutePlanner.plan(0, 0, 2000, 0, TravelMode.TRANSIT, path, List.of(line(8)), SETTINGS);
            List<Route.Leg> rides = route.transitLegs();
            assertEquals(1, rides.size());
            Route.Leg ride = rides.get(0);
            assertEquals("Red Line", ride.name());
            assertEquals("West", ride.transit().board().name());
            assertEquals("East", ride.transit().alight().name());
            assertEquals("East", ride.transit().line().towards());
            assertEquals(30.0, ride.waitSeconds(), 1.0e-6);
            assertEquals(2000.0 / 8.0, ride.seconds(), 1.0e-6);
            assertTrue(route.totalSeconds() < 2000.0 / RoutePlanner.WALK_SPEED);
            assertEquals(route.totalSeconds(), route.secondsAfter(0), 1.0e-6);
        }

        @Test
        void walksWhenTheLineIsSlowerAndNeverRidesBackwards() {
            // At speed 2 the ride takes 1000 s and the planner walks instead; heading west,
            // against the stop order, the speed-8 line is not used either.
            assertTrue(RoutePlanner.plan(0, 0, 2000, 0, TravelMode.TRANSIT, path, List.of(line(2)), SETTINGS)
                    .transitLegs().isEmpty());
            assertTrue(RoutePlanner.plan(2000, 0, 0, 0, TravelMode.TRANSIT, path, List.of(line(8)), SETTINGS)
                    .transitLegs().isEmpty());
        }
    }

    @Nested
    class Maneuvers {

        /** A crossing at (0,0): Main St comes up from the south, East St, West St and North St leave it. */
        private final List<RoutePlanner.Layer> crossing = layers(crossing());

        private RoadNetwork crossing() {
            RoadNetwork network = new RoadNetwork();
            // Main St runs north from (0, 100) to the crossing at (0, 0), where the other three
            // streets start.
            road(network, RoadClass.ROAD, "Main St", RoadDirection.TWO_WAY, 0, 100, 0, 0);
            road(network, RoadClass.ROAD, "East St", RoadDirection.TWO_WAY, 0, 0, 100, 0);
            road(network, RoadClass.ROAD, "West St", RoadDirection.TWO_WAY, 0, 0, -100, 0);
            road(network, RoadClass.ROAD, "North St", RoadDirection.TWO_WAY, 0, 0, 0, -100);
            return network;
        }

        private Route.Maneuver only(Route route) {
            assertEquals(1, route.maneuvers().size());
            return route.maneuvers().get(0);
        }

        @Test
        void aRightTurnIsPositiveAndALeftTurnNegative() {
            // Heading north (-z) and turning east (+x) turns right.
            Route.Maneuver right = only(RoutePlanner.plan(0, 100, 100, 0, TravelMode.WALK, crossing, null, SETTINGS));
            assertEquals(90.0, right.turnDegrees(), 1.0e-6);
            // The maneuver's distance is the 100 blocks from the start to the crossing where the
            // turn happens.
            assertEquals(100.0, right.distance(), 1.0e-6);
            assertTrue(right.namesTheRoad());
            assertEquals("East St", right.roadName());

            Route.Maneuver left = only(RoutePlanner.plan(0, 100, -100, 0, TravelMode.WALK, crossing, null, SETTINGS));
            assertEquals(-90.0, left.turnDegrees(), 1.0e-6);
            assertEquals("West St", left.roadName());
        }

        @Test
        void straightOnIsNoManeuver() {
            // Main St then North St keeps heading north for 100 + 100 = 200 blocks, with no turn
            // to report.
            Route route = RoutePlanner.plan(0, 100, 0, -100, TravelMode.WALK, crossing, null, SETTINGS);
            assertEquals(200.0, route.totalLength(), 1.0e-6);
            assertTrue(route.maneuvers().isEmpty());
        }

        @Test
        void anglesFollowTheYawOfThePlayer() {
            // South (+z) then west (-x): the player's right.
            assertEquals(90.0, Route.turnDegrees(0, 1, -1, 0), 1.0e-9);
            assertEquals(-90.0, Route.turnDegrees(0, 1, 1, 0), 1.0e-9);
            assertEquals(0.0, Route.yaw(0, 1), 1.0e-9);
            assertEquals(90.0, Route.yaw(-1, 0), 1.0e-9);
        }
    }

    @Nested
    class Formatting {

        @Test
        void distancesAndDurations() {
            // Below a kilometre, distances show in metres, rounded to whole metres at 7.2 and to
            // tens at 348; 1234 shows in kilometres to one decimal.
            assertEquals("7 m", Route.formatDistance(7.2));
            assertEquals("350 m", Route.formatDistance(348));
            assertEquals("1.2 km", Route.formatDistance(1234));
            assertEquals("45 s", Route.formatDuration(45));
            // 181 s shows as 3 min; 3900 s is 65 min, shown as 1 h with the minutes padded to two
            // digits.
            assertEquals("3 min", Route.formatDuration(181));
            assertEquals("1 h 05 min", Route.formatDuration(3900));
        }

        @Test
        void theAbsentRoute() {
            // Route.NONE has no points and zero length, and pointAt gives null for it rather than
            // throwing.
            assertFalse(Route.NONE.isPresent());
            assertTrue(Route.NONE.points().isEmpty());
            assertEquals(0.0, Route.NONE.totalLength());
            assertNull(Route.NONE.pointAt(0));
        }
    }
}
