package bili.dongsz.howtogo.client;

import bili.dongsz.howtogo.HowToGo;
import bili.dongsz.howtogo.RoadConfig;
import bili.dongsz.howtogo.road.RoadClass;
import bili.dongsz.howtogo.route.Destination;
import bili.dongsz.howtogo.route.Route;
import bili.dongsz.howtogo.route.RoutePlanner;
import bili.dongsz.howtogo.route.TransitLine;
import bili.dongsz.howtogo.route.TravelMode;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;

/**
 * The trip in progress: the target, the travel mode, the planned route and how far along it the
 * player is. {@link #tick()} follows the player once a client tick: progress along the route, the
 * next turn, heading the wrong way, leaving the route (re-planned after a short while) and arrival.
 *
 * <p>The mode starts as the configured default the first time it is asked for in a world and is
 * kept, across targets, until the world is left; leaving the world also ends the trip.</p>
 */
public final class Navigation {

    /** Farther than this from the route is off it. */
    private static final double OFF_ROUTE_BLOCKS = 8.0;
    /** Off-route tolerance while riding a line, whose track may bend away from the straight stop-to-stop line. */
    private static final double OFF_ROUTE_RIDING_BLOCKS = 64.0;
    /** Ticks off the route before re-planning from where the player is (2 s). */
    static final int REPLAN_TICKS = 40;
    /** Within this of the target is arrival. */
    private static final double ARRIVAL_BLOCKS = 6.0;
    /** Having arrived, moving this far away again resumes the trip. */
    private static final double LEAVE_ARRIVAL_BLOCKS = 4 * ARRIVAL_BLOCKS;
    /** Facing more than this away from the route's direction is facing the wrong way. */
    private static final double WRONG_WAY_DEGREES = 120.0;
    /** Ticks of facing the wrong way before it counts (1.5 s). */
    static final int WRONG_WAY_TICKS = 30;
    /** Ticks between attempts to plan while there is no route (5 s). */
    private static final int RETRY_TICKS = 100;
    /** How far back and ahead of the last progress the player is looked for on the route. */
    private static final double BACK_WINDOW = 16.0;
    private static final double AHEAD_WINDOW = 96.0;
    /** A turn counts as passed once this far beyond it. */
    private static final double PASSED_BLOCKS = 1.0;

    /** The next turn: signed degrees (positive right), blocks to it, and the road it leads onto. */
    public record Instruction(double turnDegrees, double distanceAhead, boolean namesTheRoad, String roadName) {
    }

    /** Turning back: blocks until it can be done, and whether it waits for a highway's exit. */
    public record Uturn(double distanceAhead, boolean highway) {
    }

    /**
     * The transit step ahead or in progress: blocks to the boarding stop (or, {@code riding}, to the
     * stop to leave at), the line and its colour, its direction (its last stop), and the stops.
     */
    public record TransitStep(double distanceAhead, String line, int color, String towards,
                              String boardAt, String alightAt, boolean riding) {
    }

    private static Destination target;
    /** The chosen mode; {@code null} until chosen, which means the configured default. */
    private static TravelMode mode;
    private static Route route = Route.NONE;
    private static double travelled;
    private static int maneuverIndex;
    private static boolean arrived;
    private static boolean offRoute;
    private static int offRouteTicks;
    private static boolean wrongWay;
    private static int wrongWayTicks;
    private static int retryTicks;
    /** Set when a plan is wanted but there was no player to plan from. */
    private static boolean planPending;
    private static double originX = Double.NaN;
    private static double originZ = Double.NaN;
    /** The player's last known position, NaN before one is known. */
    private static double lastX = Double.NaN;
    private static double lastZ = Double.NaN;
    private static boolean inWorld;

    private Navigation() {
    }

    // ---------------------------------------------------------------------------------------------
    // The trip

    /** The place travelled to, or {@code null} with no trip. */
    public static Destination target() {
        return target;
    }

    /** Starts a trip to {@code destination} in the current mode and plans it at once; {@code null} ends the trip. */
    public static void setTarget(Destination destination) {
        if (destination == null) {
            clear();
            return;
        }
        target = destination;
        arrived = false;
        double[] here = playerPosition();
        originX = here == null ? Double.NaN : here[0];
        originZ = here == null ? Double.NaN : here[1];
        replan(here);
    }

    /** Ends the trip; the mode is kept. */
    public static void clear() {
        target = null;
        route = Route.NONE;
        originX = Double.NaN;
        originZ = Double.NaN;
        planPending = false;
        resetProgress();
        arrived = false;
        Narration.reset();
    }

    /** The travel mode: the one chosen, else the configured default, else WALK. */
    public static TravelMode mode() {
        if (mode != null) return mode;
        try {
            return RoadConfig.defaultTravelMode();
        } catch (RuntimeException notLoaded) {
            // The config is not loaded yet: walk.
            return TravelMode.WALK;
        }
    }

    /** Chooses the mode, kept until the world is left; a trip in progress is planned again in it. */
    public static void setMode(TravelMode next) {
        mode = next == null ? TravelMode.WALK : next;
        if (target != null) replan(playerPosition());
    }

    public static String modeLabel() {
        return mode().label();
    }

    /** The planned route; {@link Route#NONE} with no trip or no path. */
    public static Route route() {
        return route;
    }

    /** Blocks travelled along the route. */
    public static double travelled() {
        return route.isPresent() ? travelled : 0.0;
    }

    public static double remainingLength() {
        return route.isPresent() ? Math.max(0.0, route.totalLength() - travelled) : 0.0;
    }

    public static double remainingSeconds() {
        return route.isPresent() ? route.secondsAfter(travelled) : 0.0;
    }

    /** True once the player reached the target, until the trip ends or they move well away. */
    public static boolean showArrival() {
        return target != null && arrived;
    }

    /** True while the player is farther than a few blocks from the route. */
    public static boolean isOffRoute() {
        return target != null && offRoute;
    }

    /** Says that walking replaced a slower route in the chosen mode; {@code null} otherwise. */
    public static String fallbackHint() {
        if (target == null || !route.isFallback()) return null;
        return Component.translatable("hud.howtogo.fallback_walk").getString();
    }

    /** The trip's start, NaN with no trip. */
    public static double tripOriginX() {
        return target == null ? Double.NaN : originX;
    }

    public static double tripOriginZ() {
        return target == null ? Double.NaN : originZ;
    }

    // ---------------------------------------------------------------------------------------------
    // Guidance

    /** Within this many blocks, a step reads "now": farther when driving. */
    public static double turnNowDistance() {
        return route.mode() == TravelMode.DRIVE ? 20.0 : 8.0;
    }

    /** The next turn ahead, {@code null} when none is left before the target. */
    public static Instruction nextManeuver() {
        if (target == null || arrived || !route.isPresent()) return null;
        List<Route.Maneuver> maneuvers = route.maneuvers();
        if (maneuverIndex >= maneuvers.size()) return null;
        Route.Maneuver next = maneuvers.get(maneuverIndex);
        return new Instruction(next.turnDegrees(), Math.max(0.0, next.distance() - travelled),
                next.namesTheRoad(), next.roadName());
    }

    /** True after the player has faced against the route's direction for a while. */
    public static boolean wrongWay() {
        return target != null && !arrived && wrongWay;
    }

    /**
     * How to turn back while heading the wrong way on a road: at once, or, driving on a highway, at
     * the junction behind (NaN blocks when none is known). {@code null} when not heading the wrong
     * way or not on a road.
     */
    public static Uturn wrongWayUturn() {
        if (!wrongWay() || !route.isPresent()) return null;
        Route.Leg leg = route.legAt(travelled);
        if (leg == null || leg.kind() != Route.LegKind.ROAD) return null;
        if (!onHighway()) return new Uturn(0.0, false);
        double ahead = Double.NaN;
        double[] junctions = route.junctions();
        for (int i = junctions.length - 1; i >= 0; i--) {
            if (junctions[i] < travelled) {
                ahead = travelled - junctions[i];
                break;
            }
        }
        return new Uturn(ahead, true);
    }

    /** Whether a turn of {@code degrees} is a U-turn (NaN is none). */
    public static boolean isUturn(double degrees) {
        return !Double.isNaN(degrees) && Math.abs(degrees) > 135.0;
    }

    /** True while driving on a highway, where turning back waits for the next exit. */
    public static boolean onHighway() {
        if (!route.isPresent() || route.mode() != TravelMode.DRIVE) return false;
        Route.Leg leg = route.legAt(travelled);
        return leg != null && leg.kind() == Route.LegKind.ROAD && leg.roadClass() == RoadClass.HIGHWAY;
    }

    /** The words for turning back. */
    public static String uturnAction(boolean highway) {
        return Component.translatable(highway ? "hud.howtogo.uturn_highway" : "hud.howtogo.turn.uturn").getString();
    }

    /** The words for a turn of signed {@code degrees} (positive right): "Turn left", "Turn slightly right", … */
    public static String turnPhrase(double degrees) {
        return Component.translatable(turnKey(degrees)).getString();
    }

    private static String turnKey(double degrees) {
        if (Double.isNaN(degrees)) return "hud.howtogo.turn.straight";
        double magnitude = Math.abs(degrees);
        String side = degrees > 0 ? "right" : "left";
        if (magnitude <= RoutePlanner.STRAIGHT_DEGREES) return "hud.howtogo.turn.straight";
        if (magnitude <= 50.0) return "hud.howtogo.turn.slight_" + side;
        if (magnitude <= 120.0) return "hud.howtogo.turn." + side;
        if (magnitude <= 135.0) return "hud.howtogo.turn.sharp_" + side;
        return "hud.howtogo.turn.uturn";
    }

    public static String unnamedRoad() {
        return Component.translatable("hud.howtogo.unnamed_road").getString();
    }

    /**
     * The ride in progress, or the boarding ahead when no turn comes before it; {@code null}
     * otherwise.
     */
    public static TransitStep transitStep() {
        if (target == null || arrived || !route.isPresent()) return null;
        for (Route.Leg leg : route.transitLegs()) {
            if (travelled > leg.end() - PASSED_BLOCKS) continue;
            Route.TransitLeg ride = leg.transit();
            boolean riding = travelled > leg.start() + PASSED_BLOCKS;
            double ahead;
            if (riding) {
                ahead = leg.end() - travelled;
            } else {
                Instruction turn = nextManeuver();
                if (turn != null && travelled + turn.distanceAhead() < leg.start()) return null;
                ahead = Math.max(0.0, leg.start() - travelled);
            }
            TransitLine line = ride.line();
            return new TransitStep(Math.max(0.0, ahead), line.name(), line.color(), line.towards(),
                    ride.board().name(), ride.alight().name(), riding);
        }
        return null;
    }

    /** "Take <line> towards <last stop>, get off at <stop>" (or "Ride …" while riding). */
    public static String transitSentence(TransitStep step) {
        if (step == null) return "";
        String line = named(step.line(), "hud.howtogo.transit_unnamed_line");
        String towards = named(step.towards(), "hud.howtogo.transit_unnamed_stop");
        String alight = named(step.alightAt(), "hud.howtogo.transit_unnamed_stop");
        return Component.translatable(step.riding() ? "hud.howtogo.transit_ride" : "hud.howtogo.transit_take",
                line, towards, alight).getString();
    }

    private static String named(String name, String fallbackKey) {
        return name == null || name.isBlank() ? Component.translatable(fallbackKey).getString() : name;
    }

    // ---------------------------------------------------------------------------------------------
    // Following the player

    /** Once a client tick: follows the player along the trip; leaving the world ends it. */
    public static void tick() {
        Minecraft mc = Minecraft.getInstance();
        if (mc == null || mc.level == null) {
            if (inWorld) {
                inWorld = false;
                clear();
                mode = null;
                lastX = Double.NaN;
                lastZ = Double.NaN;
            }
            return;
        }
        inWorld = true;
        LocalPlayer player = mc.player;
        if (player == null) return;
        follow(player.getX(), player.getZ(), player.getYRot());
        Narration.tick();
    }

    /** One step of following the player at ({@code x}, {@code z}) facing {@code yaw} (0 = +Z). */
    private static void follow(double x, double z, double yaw) {
        lastX = x;
        lastZ = z;
        if (target == null) return;
        if (planPending) {
            if (Double.isNaN(originX)) {
                originX = x;
                originZ = z;
            }
            replan(new double[]{x, z});
        }
        double toTarget = Math.hypot(x - target.x(), z - target.z());
        if (arrived) {
            if (toTarget <= LEAVE_ARRIVAL_BLOCKS) return;
            replan(new double[]{x, z});
        }
        if (toTarget <= ARRIVAL_BLOCKS) {
            arrived = true;
            travelled = route.totalLength();
            offRoute = false;
            offRouteTicks = 0;
            wrongWay = false;
            wrongWayTicks = 0;
            return;
        }
        if (!route.isPresent()) {
            if (++retryTicks >= RETRY_TICKS) replan(new double[]{x, z});
            return;
        }

        double[] near = route.nearest(x, z, travelled - BACK_WINDOW, travelled + AHEAD_WINDOW);
        if (near == null || near[1] > tolerance(near)) {
            double[] anywhere = route.nearest(x, z, Double.NEGATIVE_INFINITY, Double.POSITIVE_INFINITY);
            if (anywhere != null && (near == null || anywhere[1] < near[1])) near = anywhere;
        }
        if (near == null || near[1] > tolerance(near)) {
            offRoute = true;
            wrongWay = false;
            wrongWayTicks = 0;
            if (++offRouteTicks >= REPLAN_TICKS) replan(new double[]{x, z});
            return;
        }
        offRoute = false;
        offRouteTicks = 0;
        travelled = near[0];
        List<Route.Maneuver> maneuvers = route.maneuvers();
        while (maneuverIndex < maneuvers.size()
                && maneuvers.get(maneuverIndex).distance() < travelled - PASSED_BLOCKS) {
            maneuverIndex++;
        }

        Route.Leg leg = route.legAt(travelled);
        double heading = route.headingAt(travelled);
        if (leg == null || leg.kind() == Route.LegKind.TRANSIT || Double.isNaN(heading)) {
            wrongWayTicks = 0;
        } else if (Math.abs(Route.wrapDegrees(yaw - heading)) > WRONG_WAY_DEGREES) {
            wrongWayTicks++;
        } else {
            wrongWayTicks = 0;
        }
        wrongWay = wrongWayTicks >= WRONG_WAY_TICKS;
    }

    private static double tolerance(double[] near) {
        Route.Leg leg = route.legAt(near[0]);
        return leg != null && leg.kind() == Route.LegKind.TRANSIT ? OFF_ROUTE_RIDING_BLOCKS : OFF_ROUTE_BLOCKS;
    }

    private static void resetProgress() {
        travelled = 0;
        maneuverIndex = 0;
        offRoute = false;
        offRouteTicks = 0;
        wrongWay = false;
        wrongWayTicks = 0;
        retryTicks = 0;
    }

    /** Plans the trip from {@code here}; without a position, plans at the next tick. */
    private static void replan(double[] here) {
        resetProgress();
        arrived = false;
        if (target == null) return;
        if (here == null) {
            route = Route.NONE;
            planPending = true;
            return;
        }
        planPending = false;
        TravelMode current = mode();
        try {
            route = RoutePlanner.plan(here[0], here[1], target.x(), target.z(), current,
                    Navigation::layers, current == TravelMode.TRANSIT ? transitLines() : List.of(), settings());
        } catch (RuntimeException failed) {
            HowToGo.LOGGER.warn("[HowToGo] navigation | planning a route to {} failed: {}", target.name(), failed.toString());
            route = Route.NONE;
        }
        HowToGo.diagnostic("[HowToGo] navigation | {} route to {}: {} blocks, {} legs{}", current.id(), target.name(),
                Math.round(route.totalLength()), route.legs().size(), route.isFallback() ? " (walking is quicker)" : "");
    }

    /**
     * The road layers a trip in {@code mode} plans over. MTR's tracks are none: its trains are ridden
     * as its lines ({@link #transitLines()}), which a track ridden like a road, with no wait, would
     * always beat.
     */
    private static List<RoutePlanner.Layer> layers(TravelMode mode) {
        List<RoutePlanner.Layer> layers = new ArrayList<>();
        layers.add(RoutePlanner.Layer.of(RoadStore.get()));
        layers.add(RoutePlanner.Layer.of(AddonRoadStore.segments(), AddonRoadStore.nodes()));
        layers.add(RoutePlanner.Layer.of(RoadWeaverLayer.routingNetwork(mode)));
        if (mode.allows(RoadClass.RAIL)) layers.add(RoutePlanner.Layer.of(RailTrackStore.network()));
        layers.removeIf(Objects::isNull);
        return layers;
    }

    /** The transit lines a TRANSIT trip may ride: the world's transit lines and MTR's. */
    private static List<TransitLine> transitLines() {
        List<TransitLine> lines = new ArrayList<>();
        lines.addAll(TransitLineStore.lines());
        lines.addAll(MtrTransit.transitLines());
        return lines;
    }

    private static RoutePlanner.Settings settings() {
        return new RoutePlanner.Settings(RoadConfig.walkOffroadBlocks(), RoadConfig.fallBackToWalkingWhenSlower(),
                RoadConfig.transitWaitSeconds(), RoadConfig.stationSnapBlocks());
    }

    /** The player's position {x, z}, else the last known one, else {@code null}. */
    private static double[] playerPosition() {
        Minecraft mc = Minecraft.getInstance();
        LocalPlayer player = mc == null ? null : mc.player;
        if (player != null) return new double[]{player.getX(), player.getZ()};
        if (!Double.isNaN(lastX)) return new double[]{lastX, lastZ};
        return null;
    }
}
