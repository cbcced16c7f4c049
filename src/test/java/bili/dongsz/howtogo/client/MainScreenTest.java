package bili.dongsz.howtogo.client;

import static bili.dongsz.howtogo.TestGame.clickText;
import static bili.dongsz.howtogo.TestGame.yOf;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import bili.dongsz.howtogo.RoadConfig;
import bili.dongsz.howtogo.TestGame;
import bili.dongsz.howtogo.api.SelfCheck;
import bili.dongsz.howtogo.api.SelfChecks;
import bili.dongsz.howtogo.place.PlaceDetails;
import bili.dongsz.howtogo.route.Destination;
import bili.dongsz.howtogo.route.TravelMode;
import bili.dongsz.howtogo.webmap.WebMapService;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.IntStream;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.Game;

/** The main panel's jobs, as a player reaches them: the mod's key, then its buttons and map. */
class MainScreenTest {

    /**
     * Main St runs east from the origin to junction 2 at (100, 0), and Harbor Rd runs from there
     * to (100, 100). Harbor Market Hall, a shop, sits 4 blocks off each axis from that end; Old
     * Mill has no kind.
     */
    static final String ROADS = """
            {"nodes": [
              {"id": 1, "x": 0, "y": 64, "z": 0, "type": "endpoint"},
              {"id": 2, "x": 100, "y": 64, "z": 0, "type": "junction"},
              {"id": 3, "x": 100, "y": 64, "z": 100, "type": "endpoint"},
              {"id": 5, "x": 104, "y": 64, "z": 104, "type": "poi", "name": "Harbor Market Hall", "kind": "shop"},
              {"id": 6, "x": 40, "y": 64, "z": 30, "type": "poi", "name": "Old Mill"}],
             "segments": [
              {"id": 1, "class": "road", "y": 64, "from": 1, "to": 2, "name": "Main St", "vertices": [[0, 0], [100, 0]]},
              {"id": 2, "class": "road", "y": 64, "from": 2, "to": 3, "name": "Harbor Rd", "vertices": [[100, 0], [100, 100]]}]}
            """;

    @BeforeAll
    static void startGame(@TempDir Path dir) {
        Game.start(dir);
    }

    @BeforeEach
    void enterWorld() throws Exception {
        TestGame.enterWorld("MainScreenTest", ROADS);
        // Navigation keeps its state across tests, so clearing it and fixing the mode to WALK
        // gives every test the same starting state.
        Navigation.clear();
        Navigation.setMode(TravelMode.WALK);
        open();
    }

    @AfterEach
    void leaveWorld() {
        Game.run("leave");
        Game.run("tick");
    }

    /**
     * The key press takes effect on the next tick. The screen check fails the test early if the
     * key did not open MainScreen.
     */
    static void open() {
        Game.run("key key.howtogo.open");
        Game.run("tick");
        assertEquals(MainScreen.class.getName(), Game.run("screen").trim());
    }

    @Test
    void chooseADestinationAndNavigateThenStop() {
        // Choosing a place closes the screen and sets the target; the two ticks give the HUD time
        // to draw its guidance line.
        clickText("Destination");
        clickText("Harbor Market Hall");
        assertEquals("none", Game.run("screen").trim());
        assertEquals("Harbor Market Hall", Navigation.target().name());
        Game.run("tick 2");
        assertTrue(Game.run("text").contains(" To Harbor Market Hall\n"), "the HUD guides to the place");

        // Stop sits on the main screen, so the screen is opened again. Stopping clears the target
        // and shows the stopped message.
        open();
        clickText("Stop");
        assertNull(Navigation.target());
        assertTrue(Game.run("text").contains("Stopped: Harbor Market Hall"));
    }

    @Test
    void modeButtonCyclesTheTravelModeOnALeftClick() {
        // The Mode label's line is "x y Mode". The click lands 2 px inside the label with a
        // trailing 1, which the assertion shows is a right click and changes nothing.
        String[] mode = Game.run("text").lines().filter(l -> l.endsWith(" Mode")).findFirst().orElseThrow().split(" ");
        Game.run("click " + (Integer.parseInt(mode[0]) + 2) + " " + (Integer.parseInt(mode[1]) + 2) + " 1");
        assertEquals(TravelMode.WALK, Navigation.mode(), "a right click presses no button");
        // A left click moves the mode from WALK to DRIVE.
        clickText("Mode");
        assertEquals(TravelMode.DRIVE, Navigation.mode());
        assertTrue(Game.run("text").contains("Mode: Drive"));
    }

    /** Whether the check {@code main_probe} fails. */
    private static boolean probeFails;

    @Test
    void selfTestReportsItsChecksWithAFailureUnderTheSummary() {
        // The first run must report no failures, because the probe is not registered yet.
        clickText("Self-test");
        assertTrue(Game.run("text").matches("(?s).*Self-test: \\d+ ok, 0 failed.*"), Game.run("text"));

        // The probe stays registered for the rest of the game. It passes unless probeFails is set,
        // so it adds no failure to other runs.
        SelfChecks.register(new SelfCheck() {
            @Override
            public String name() {
                return "main_probe";
            }

            @Override
            public SelfCheck.Result run() {
                return new SelfCheck.Result(!probeFails, "probe");
            }
        });
        clickText("Stop");
        // True only during the second click, and finally resets it, so the probe fails in that one
        // run only.
        probeFails = true;
        try {
            clickText("Self-test");
        } finally {
            probeFails = false;
        }
        // The failure's line is drawn next, under the summary.
        String frame = Game.run("text");
        // The summary must be followed directly by the line "x y Failed: main_probe (probe)".
        assertTrue(frame.matches("(?s).*Self-test: \\d+ ok, 1 failed\n\\d+ \\d+ Failed: main_probe \\(probe\\)\n.*"), frame);
    }

    @Test
    void webMapStartsOpensAndStops() {
        // Stopping in finally keeps a failed assertion from leaving the web map running into later
        // tests.
        try {
            Game.run("tick");
            // The returned text is what the click printed, and it must hold an open request for
            // the service's URL.
            String opened = clickText("Web map");
            assertTrue(WebMapService.running());
            assertTrue(opened.contains("[shell] open " + WebMapService.url()), opened);
            // A second click on the same label stops the service.
            clickText("Web map");
            assertFalse(WebMapService.running());
        } finally {
            WebMapService.stop();
        }
    }

    @Test
    void doubleClickOnAPlaceOpensItsPanelWhoseActionsWork() {
        // Two clicks on the marker count as a double click and open the place panel, which draws a
        // Go label.
        String label = zoomedOldMillLabel();
        String marker = markerOf(label);
        Game.run("click " + marker);
        Game.run("click " + marker);
        String frame = Game.run("text");
        assertTrue(frame.contains(" Go\n"), "the place's panel is open");

        // The star sits at the top right of the panel, on the row of the place's name; the panel
        // ends 4 px inside the map's right edge (580 in a 640 px wide GUI), 6 px padding.
        int nameY = frame.lines().filter(l -> l.endsWith(" Old Mill") && !l.equals(label))
                .mapToInt(l -> Integer.parseInt(l.split(" ")[1])).findFirst().orElseThrow();
        // From 580 the panel's inner right edge lies at 570 (580 - 4 - 6), so x 563 falls just
        // inside it; nameY + 6 falls on the name's row.
        Game.run("click 563 " + (nameY + 6));
        assertTrue(Destinations.places().stream().filter(p -> p.name().equals("Old Mill"))
                .anyMatch(PlaceDetailStore::isFavorite), "the star marks the place a favourite");

        // Old Mill is a place from the player's roads file, so Edit opens the road edit session.
        // Escape leaves that session and the main screen is opened again.
        clickText("Edit");
        assertTrue(Game.run("screen").contains("RoadEditSession"), "a place of the player's opens the place editor");
        Game.run("press Escape");
        open();
        Game.run("click " + marker);
        Game.run("click " + marker);
        // Back closes the panel but not the screen, so the marker is double-clicked once more
        // before Go.
        clickText("Back");
        assertFalse(Game.run("text").contains(" Go\n"), "back closes the panel");
        Game.run("click " + marker);
        Game.run("click " + marker);
        // Go sets the target and closes the screen.
        clickText("Go");
        assertEquals("Old Mill", Navigation.target().name());
        assertEquals("none", Game.run("screen").trim());
    }

    @Test
    void tagsPastTwoRowsFoldIntoAPillOnTheSecondRow() {
        Destination mill = Destinations.places().stream().filter(p -> p.name().equals("Old Mill")).findFirst().orElseThrow();
        // Stores sixteen tags, tagnum10 to tagnum25, for Old Mill.
        PlaceDetailStore.put(mill, PlaceDetails.of("", IntStream.range(10, 26)
                .mapToObj(i -> "tagnum" + i).toList(), false));
        String marker = markerOf(zoomedOldMillLabel());
        Game.run("click " + marker);
        Game.run("click " + marker);
        String frame = Game.run("text");
        // Four tags fit a row: two rows hold eight, and the other eight are "+8" on the second row.
        int secondRowY = yOf(frame, "tagnum14");
        // tagnum14 is the fifth tag, so it is the first on the second row and drawn below
        // tagnum10.
        assertTrue(secondRowY > yOf(frame, "tagnum10"), frame);
        // tagnum18 would be the ninth tag, so it is folded into the pill.
        assertFalse(frame.contains(" tagnum18\n"), frame);
        assertEquals(secondRowY, yOf(frame, "+8"), frame);
        // Puts the details back to empty so that later tests on this game see Old Mill without
        // tags.
        PlaceDetailStore.put(mill, PlaceDetails.EMPTY);
    }

    /** Zoomed in, the places carry their names: the line Old Mill's label was drawn on. */
    private static String zoomedOldMillLabel() {
        // Scrolling 8 steps at (320, 120) zooms in far enough for the places' names to be drawn.
        Game.run("scroll 320 120 8");
        return Game.run("text").lines().filter(l -> l.endsWith(" Old Mill")).findFirst().orElseThrow();
    }

    /** The marker sits 5 px left of its label. */
    private static String markerOf(String label) {
        // The label line reads "x y text"; a label at 200 90, for example, gives a marker click at
        // 195 94.
        String[] xy = label.split(" ");
        return (Integer.parseInt(xy[0]) - 5) + " " + (Integer.parseInt(xy[1]) + 4);
    }

    @Test
    void settingChangedOnItsRowIsSavedAndSurvivesARestart() throws Exception {
        // Starts from off, so the row shows Off and the click turns it on; finally turns it off
        // again and saves.
        RoadConfig.setWebMapAutoStart(false);
        try {
            clickText("Settings");
            // Thirty single scroll steps down bring the Start web map row into view.
            for (int i = 0; i < 30; i++) Game.run("scroll 320 200 -1");
            String frame = Game.run("text");
            int rowY = Integer.parseInt(frame.lines().filter(l -> l.endsWith(" Start web map")).findFirst()
                    .orElseThrow().split(" ")[1]);
            // Of the drawn Off labels, only the one within 12 px of that row's y belongs to this
            // setting.
            String toggle = frame.lines().filter(l -> l.endsWith(" Off"))
                    .filter(l -> Math.abs(Integer.parseInt(l.split(" ")[1]) - rowY) < 12).findFirst().orElseThrow();
            Game.run("click " + toggle.split(" ")[0] + " " + toggle.split(" ")[1]);
            assertTrue(RoadConfig.webMapAutoStart());

            // A restart reads the file the change was saved to.
            Path file = Game.gameDir().resolve("config/howtogo-client.toml");
            assertTrue(Files.readString(file).contains("webmap_auto_start = true"));
            // Setting the value to false in memory and then loading the file shows that the true
            // comes from the saved file.
            RoadConfig.setWebMapAutoStart(false);
            RoadConfig.SPEC.load(file);
            assertTrue(RoadConfig.webMapAutoStart());
        } finally {
            // Puts the setting back to off and saves it, so later tests and runs don't start the
            // web map on their own.
            RoadConfig.setWebMapAutoStart(false);
            RoadConfig.save();
        }
    }
}
