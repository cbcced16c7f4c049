/*
 * Checks that, with the map display set to Xaero's Minimap, the route along a straight 200-block
 * road is drawn on the minimap and the compact card shows the trip. It enters a world holding that
 * one road, stands the player at its west end, sets the target at the far end, then takes a
 * screenshot and reads pixel colours east and south of the minimap's centre. The finally block
 * restores the HUD display, clears navigation and leaves.
 */
package bili.dongsz.howtogo.client.xaero.minimap;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import bili.dongsz.howtogo.RoadConfig;
import bili.dongsz.howtogo.TestGame;
import bili.dongsz.howtogo.client.MapDisplayMode;
import bili.dongsz.howtogo.client.NavMapMode;
import bili.dongsz.howtogo.client.Navigation;
import bili.dongsz.howtogo.client.UiTheme;
import bili.dongsz.howtogo.route.Destination;

import java.awt.image.BufferedImage;
import java.nio.file.Path;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.Game;

/** The route on Xaero's Minimap (its stand-in, loaded for the test game) while navigating. */
class XaeroMinimapTest {

    @BeforeAll
    static void startGame(@TempDir Path dir) {
        Game.start(dir);
    }

    @Test
    void routeIsDrawnOnTheMinimapWhereItLiesAndTheCompactCardShows(@TempDir Path scratch) throws Exception {
        RoadConfig.setMapDisplayMode(MapDisplayMode.XAERO_MINIMAP);
        try {
            TestGame.enterWorld("XaeroMinimapTest", """
                    {"nodes": [{"id": 1, "x": 0, "y": 64, "z": 0, "type": "endpoint"},
                               {"id": 2, "x": 200, "y": 64, "z": 0, "type": "endpoint"}],
                     "segments": [{"id": 1, "class": "road", "y": 64, "from": 1, "to": 2, "name": "Long Rd",
                                   "vertices": [[0, 0], [200, 0]]}]}
                    """);
            // A yaw of -90 faces east in Minecraft, along the road, which is why the card reads
            // "Continue straight".
            Game.run("at 0 64 0 -90");
            // Ticks run before the effective display mode is read, and again after the target is
            // set, before the frame is shot.
            Game.run("tick 3");
            assertEquals(MapDisplayMode.XAERO_MINIMAP, NavMapMode.effective());
            Navigation.setTarget(new Destination("Far End", 200, 64, 0, "test"));
            Game.run("tick 3");

            Path shot = scratch.resolve("frame.png");
            Game.run("shot " + shot);
            String text = Game.run("text");
            assertTrue(text.contains("To Far End") && text.contains(" Continue straight\n"),
                    "the compact card shows the trip:\n" + text);
            assertTrue(XaeroMinimapProjection.ready(), "the minimap's projection is solved");

            // The stand-in minimap: 100 px from (6, 6), the player at its centre, 1 block a pixel,
            // north up. The route runs east from the player, so 20 px right of the centre is route.
            BufferedImage frame = ImageIO.read(shot.toFile());
            // The map's centre is 6 + 50 = 56 on each axis, so 76,56 lies 20 blocks east of the
            // player, on the road.
            assertTrue(near(frame.getRGB(56 + 20, 56), UiTheme.route()), "route colour east of the player");
            assertTrue(!near(frame.getRGB(56, 56 + 20), UiTheme.route()), "no route south of the player");
        } finally {
            RoadConfig.setMapDisplayMode(MapDisplayMode.HUD);
            Navigation.clear();
            Game.run("leave");
        }
    }

    /**
     * Sums the absolute differences of the three low bytes, blue, green and red, ignoring alpha.
     * For example, 0xCC0000 against 0xC00A00 gives 12 + 10 = 22, which is under 60 and so counts
     * as near.
     */
    private static boolean near(int rgb, int wanted) {
        int distance = 0;
        for (int shift = 0; shift <= 16; shift += 8) {
            distance += Math.abs(((rgb >> shift) & 0xFF) - ((wanted >> shift) & 0xFF));
        }
        return distance < 60;
    }
}
