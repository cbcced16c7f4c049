package bili.dongsz.howtogo.api;

import bili.dongsz.howtogo.HowToGo;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** The self-checks other mods registered; a check with no name or a name in use is refused. */
public final class SelfChecks {

    private static final List<SelfCheck> REGISTERED = new CopyOnWriteArrayList<>();

    private SelfChecks() {
    }

    /** One check's outcome. */
    public record Outcome(String name, boolean ok, String detail) {
    }

    /** Adds a check, or refuses it with a log line. */
    public static synchronized void register(SelfCheck check) {
        if (check == null) {
            throw new NullPointerException("self-check");
        }
        String name = check.name();
        if (name == null || name.isBlank()) {
            HowToGo.LOGGER.warn("[HowToGo] api | a self-check with no name was refused");
            return;
        }
        for (SelfCheck known : REGISTERED) {
            if (known.name().equals(name)) {
                HowToGo.LOGGER.warn("[HowToGo] api | self-check '{}' is already registered; the later one was refused", name);
                return;
            }
        }
        REGISTERED.add(check);
    }

    /** Runs every check; one that throws or answers nothing is a failed outcome. */
    public static List<Outcome> runAll() {
        List<Outcome> outcomes = new ArrayList<>();
        for (SelfCheck check : REGISTERED) {
            SelfCheck.Result result;
            try {
                result = check.run();
            } catch (RuntimeException | LinkageError broke) {
                outcomes.add(new Outcome(check.name(), false, broke.toString()));
                continue;
            }
            outcomes.add(result == null
                    ? new Outcome(check.name(), false, "no result")
                    : new Outcome(check.name(), result.ok(), String.valueOf(result.detail())));
        }
        return outcomes;
    }
}
