/*
 * Checks that a listener of HowToGoRegistrationEvent can add a destination source and self-checks,
 * and that the registries turn away bad entries. ProbeMod's listener registers the source
 * "api_probe" and two checks. The static flag on gates both the source's availability and the
 * throwing check, so the first test sets it and clears it in a finally block. The other two tests
 * count a registry, offer a null, a blank and a taken id or name, and then assert that the count
 * and the original entry are unchanged. The game starts once for the whole class.
 */
package bili.dongsz.howtogo.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import bili.dongsz.howtogo.client.Destinations;
import bili.dongsz.howtogo.route.Destination;
import bili.dongsz.howtogo.route.DestinationSource;

import java.nio.file.Path;
import java.util.List;
import java.util.function.Supplier;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.common.Mod;
import net.neoforged.neoforge.common.NeoForge;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.Game;

public class RegistrationEventTest {

    /** The probe's source and its throwing check act only while a test here looks, not in other tests. */
    static volatile boolean on;

    /**
     * Stands for another mod's listener. It is an entry of the howtogo id because the stand-in
     * loader builds only the mods a run names, and howtogo always: so every test game builds it,
     * whichever test starts the game, before HowToGo posts the event.
     */
    @Mod(value = "howtogo", dist = Dist.CLIENT)
    public static final class ProbeMod {
        /**
         * The listener adds one source with the single destination Probe Hill and two checks:
         * api_probe.ok always passes with "probed", while api_probe.throws passes with "idle"
         * unless on is set.
         */
        public ProbeMod() {
            NeoForge.EVENT_BUS.addListener(HowToGoRegistrationEvent.class, event -> {
                event.registerDestinationSource(new Source("api_probe", List.of(new Destination("Probe Hill", 5, 70, -5, "api_probe"))));
                event.registerSelfCheck(check("api_probe.ok", () -> new SelfCheck.Result(true, "probed")));
                event.registerSelfCheck(check("api_probe.throws", () -> {
                    // Throwing only while on is set means the runAll calls in the other tests see
                    // a passing check here.
                    if (on) throw new IllegalStateException("probe broke");
                    return new SelfCheck.Result(true, "idle");
                }));
            });
        }
    }

    /**
     * Has a fixed id and list; isAvailable reads the shared flag, so the source reports itself
     * available only while a test sets on.
     */
    record Source(String id, List<Destination> destinations) implements DestinationSource {
        @Override
        public boolean isAvailable() {
            return on;
        }

        @Override
        public String displayName() {
            return id;
        }
    }

    /**
     * Wraps a name and a body as a SelfCheck; run calls the body on every run, so a throwing body
     * throws out of run itself.
     */
    static SelfCheck check(String name, Supplier<SelfCheck.Result> body) {
        return new SelfCheck() {
            @Override
            public String name() {
                return name;
            }

            @Override
            public SelfCheck.Result run() {
                return body.get();
            }
        };
    }

    @BeforeAll
    static void startGame(@TempDir Path dir) {
        Game.start(dir);
    }

    /**
     * Runs every registered check and keeps the outcomes with that name. It returns a list, so a
     * second check under a taken name would show up as a second entry.
     */
    private static List<SelfChecks.Outcome> outcomes(String name) {
        return SelfChecks.runAll().stream().filter(o -> o.name().equals(name)).toList();
    }

    @Test
    void aListenersSourceAndChecksAreUsed() {
        // Set before anything is read, so the probe source counts as available and the throws
        // check throws; finally clears it even when an assertion fails.
        on = true;
        try {
            assertTrue(Destinations.all().stream().anyMatch(d -> d.name().equals("Probe Hill")));
            assertEquals(List.of(new SelfChecks.Outcome("api_probe.ok", true, "probed")), outcomes("api_probe.ok"));
            // The throw does not escape runAll: the check's outcome is not ok and carries the
            // exception's message in its detail.
            SelfChecks.Outcome thrown = outcomes("api_probe.throws").get(0);
            assertFalse(thrown.ok());
            assertTrue(thrown.detail().contains("probe broke"), thrown.detail());
        } finally {
            on = false;
        }
    }

    @Test
    void destinationSourcesRefuseNullBlankAndTakenIds() {
        // Keeps the instance the event registered, so the end of the test can show that the taken
        // id still maps to it.
        DestinationSource probe = DestinationSources.byId("api_probe");
        int count = DestinationSources.all().size();
        assertThrows(NullPointerException.class, () -> DestinationSources.register(null));
        // A blank, a null and a taken id are ignored without an exception, unlike a null source,
        // so the size stays at count.
        DestinationSources.register(new Source(" ", List.of()));
        DestinationSources.register(new Source(null, List.of()));
        DestinationSources.register(new Source("api_probe", List.of()));
        assertEquals(count, DestinationSources.all().size());
        assertSame(probe, DestinationSources.byId("api_probe"));
    }

    @Test
    void selfChecksRefuseNullBlankAndTakenNames() {
        int count = SelfChecks.runAll().size();
        assertThrows(NullPointerException.class, () -> SelfChecks.register(null));
        SelfChecks.register(check("", () -> new SelfCheck.Result(true, "blank")));
        SelfChecks.register(check(null, () -> new SelfCheck.Result(true, "none")));
        // A check under a taken name that would fail must not replace the original: the outcome
        // still reads ok with "probed".
        SelfChecks.register(check("api_probe.ok", () -> new SelfCheck.Result(false, "impostor")));
        assertEquals(count, SelfChecks.runAll().size());
        assertEquals(List.of(new SelfChecks.Outcome("api_probe.ok", true, "probed")), outcomes("api_probe.ok"));
    }
}
