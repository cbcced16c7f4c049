package bili.dongsz.howtogo.client;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import bili.dongsz.howtogo.RoadConfig;
import bili.dongsz.howtogo.TestGame;
import bili.dongsz.howtogo.route.Destination;
import bili.dongsz.howtogo.route.Route;
import bili.dongsz.howtogo.route.TravelMode;

import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.Game;

/** A walk through the stand-in game, guided by the HUD: Main St north to a junction, then right onto East St. */
class NavigationTest {

    /** Main St from (0,0) north to (0,-100); East St and West St leave the junction there. */
    private static final String ROADS = """
            {"nodes": [{"id": 1, "x": 0, "y": 64, "z": -100, "type": "junction"}],
             "segments": [
              {"id": 1, "class": "road", "y": 64, "to": 1, "name": "Main St", "vertices": [[0, 0], [0, -100]]},
              {"id": 2, "class": "road", "y": 64, "from": 1, "name": "East St", "vertices": [[0, -100], [100, -100]]},
              {"id": 3, "class": "road", "y": 64, "from": 1, "name": "West St", "vertices": [[0, -100], [-100, -100]]}]}""";

    @TempDir
    Path dir;

    private int reach;

    @BeforeEach
    void enter() throws Exception {
        Game.start(dir);
        reach = RoadConfig.walkOffroadBlocks();
        RoadConfig.setWalkOffroadBlocks(32);
        TestGame.enterWorld("NavigationTest", ROADS);
    }

    @AfterEach
    void leave() {
        Navigation.clear();
        RoadConfig.setWalkOffroadBlocks(reach);
        Game.run("leave");
        Game.run("tick");
    }

    @Test
    void aWalkAlongTheRoadsToThePlace() {
        Game.run("at 0 64 0 180"); // facing north
        Navigation.setMode(TravelMode.WALK);
        Navigation.setTarget(new Destination("Market", 100, 64, -100, "test"));

        Route route = Navigation.route();
        assertEquals(200.0, route.totalLength(), 1.0e-6);
        assertTrue(route.points().stream().anyMatch(p -> p[0] == 0 && p[1] == -100), "along the roads");

        step("at 0 64 -40 180");
        assertEquals(40.0, Navigation.travelled(), 1.0e-6);
        assertEquals(160.0, Navigation.remainingLength(), 1.0e-6);
        assertTrue(hudShows("60 m") && hudShows("Turn right onto East St"), Game.run("text"));

        // Facing back: the U-turn once it has lasted.
        Game.run("at 0 64 -40 0");
        Game.run("tick " + (Navigation.WRONG_WAY_TICKS - 1));
        assertFalse(hudShows("Make a U-turn"));
        Game.run("tick");
        assertTrue(hudShows("Make a U-turn"));

        // Well off the route, still within reach of East St: re-planned from there after a while.
        Game.run("at 30 64 -80 90");
        Game.run("tick " + (Navigation.REPLAN_TICKS - 1));
        assertTrue(Navigation.isOffRoute());
        assertSame(route, Navigation.route());
        Game.run("tick");
        assertArrayEquals(new double[]{30, -80}, Navigation.route().points().get(0));
        assertEquals(20.0 + 70.0, Navigation.route().totalLength(), 1.0e-6);
        Game.run("tick");
        assertFalse(Navigation.isOffRoute());

        step("at 97 64 -100 -90");
        assertTrue(Navigation.showArrival());
        assertTrue(hudShows("You have arrived"));

        // From East St to a place 33 blocks off it, one beyond the reach of every road.
        Game.run("at 60 64 -100");
        Navigation.setTarget(new Destination("Island", 60, 64, -100 - 33, "test"));
        Game.run("tick");
        assertFalse(Navigation.route().isPresent());
        assertTrue(hudShows("No route found"));
    }

    /** Whether the HUD frame has a line of just this text. */
    private static boolean hudShows(String line) {
        return Game.run("text").lines().anyMatch(drawn -> drawn.endsWith(" " + line));
    }

    /** Puts the player somewhere ("X Y Z [YAW]") and lets a tick follow. */
    private static void step(String at) {
        Game.run(at);
        Game.run("tick");
    }
}
