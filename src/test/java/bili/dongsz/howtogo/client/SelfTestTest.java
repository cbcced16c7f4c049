/*
 * Tests the self-test. run gives one result per check, with unique names that all have
 * translations. In a world every check outside the integrations passes, and an integration whose
 * mod is not loaded reports ok with the detail "not installed". A second test checks that the auto
 * theme follows the world's daylight and that the sky check reports the daylight it read.
 */
package bili.dongsz.howtogo.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import bili.dongsz.howtogo.RoadConfig;

import net.minecraft.network.chat.Component;
import net.neoforged.fml.ModList;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.Game;

class SelfTestTest {

    /** The integration checks and the mod each reads. */
    private static final Map<String, String> INTEGRATIONS = Map.of(
            "selftest.howtogo.roadweaver", "roadweaver",
            "selftest.howtogo.roadweaver_full_map", "roadweaver",
            "selftest.howtogo.mtr_overlay", "mtrmap",
            "selftest.howtogo.mtr_server", "mtr");

    @BeforeAll
    static void startGame(@TempDir Path dir) {
        Game.start(dir);
    }

    @Test
    void givesAResultPerCheckAndPassesInAWorld() {
        Game.run("world SelfTestTest");
        try {
            List<SelfTest.Result> results = SelfTest.run();
            // The count of distinct names equals the number of results, so no check is reported
            // twice.
            assertEquals(results.size(), results.stream().map(SelfTest.Result::name).distinct().count());
            assertTrue(results.stream().map(SelfTest.Result::name).toList().containsAll(INTEGRATIONS.keySet()));
            for (SelfTest.Result result : results) {
                // A name that translates to something other than itself has a translation entry.
                assertNotEquals(result.name(), Component.translatable(result.name()).getString());
                String mod = INTEGRATIONS.get(result.name());
                // An integration whose mod is loaded is not asserted on, whether it passes or
                // fails.
                if (mod == null) {
                    assertTrue(result.ok(), result.name() + ": " + result.detail());
                } else if (!ModList.get().isLoaded(mod)) {
                    // An integration whose mod is absent is not a failure.
                    assertEquals(new SelfTest.Result(result.name(), true, "not installed"), result);
                }
            }
        } finally {
            // Leaving in finally keeps a failed check from leaving this world open for the other
            // test.
            Game.run("leave");
        }
    }

    @Test
    void autoThemeFollowsTheWorldsDaylight() {
        RoadConfig.setUiTheme(UiTheme.Mode.AUTO);
        Game.run("world SelfTestTheme");
        try {
            // At 0.2 daylight the auto theme is dark, and at 0.9 it is light.
            Game.run("daylight 0.2");
            assertFalse(UiTheme.light());
            // The detail gives the daylight with two decimals.
            assertTrue(SelfTest.run().contains(new SelfTest.Result("selftest.howtogo.sky", true, "daylight 0.20")));
            Game.run("daylight 0.9");
            assertTrue(UiTheme.light());
        } finally {
            Game.run("leave");
        }
    }
}
