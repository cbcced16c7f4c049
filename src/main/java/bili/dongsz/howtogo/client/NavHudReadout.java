/*
 * Gathers what the navigation HUD shows into one immutable record each time of() is called,
 * reading Navigation, Narration and translated strings. of() checks in a fixed order: arrival
 * first, then a missing route, then a pending transit step, and otherwise a turn readout, so an
 * earlier state wins when several hold. The two status readouts leave distance, instruction and
 * remaining null and progress at zero, which NavCompactHud depends on when it measures text and
 * picks a layout. The arrived, hasRoute and transit accessors derive from state alone.
 */
package bili.dongsz.howtogo.client;

import bili.dongsz.howtogo.route.Destination;
import bili.dongsz.howtogo.route.Route;

import net.minecraft.network.chat.Component;

/**
 * A snapshot of everything the navigation HUD shows: header, arrow, distance, instruction, progress,
 * remaining trip and the arrival/no-route texts, built by {@link #of()}.
 */
record NavHudReadout(
        NavHudReadout.State state,
        String destinationName,
        String headerLabel,
        String modeLabel,
        double arrowDegrees,
        int arrowColor,
        String distance,
        String instruction,
        double progress,
        String remaining,
        boolean offRoute,
        String fallbackHint,
        String arrivalLine,
        String noRouteLine,
        /** The "narrator unavailable" hint, or "null" when the narrator is available. */
        Component narratorHint) {

    /**
     * The layout a readout is built for; each value comes from exactly one return in of().
     */
    enum State {
        ARRIVED, NO_ROUTE, TRANSIT, TURN
    }

    /**
     * The header, mode, arrival, no-route and narrator texts are built before any branch, so every
     * state carries them. Without a target, destinationName is null and the header is empty, which
     * NavCompactHud treats as not navigating.
     */
    static NavHudReadout of() {
        Destination target = Navigation.target();
        String destinationName = target == null ? null : target.name();
        String headerLabel = target == null ? "" : Component.translatable("hud.howtogo.hud_destination",
                destinationName).getString();
        String modeLabel = Navigation.modeLabel();
        String arrivalLine = Component.translatable("hud.howtogo.hud_arrived").getString();
        String noRouteLine = Component.translatable("hud.howtogo.hud_noroute").getString();
        Component narratorHint = Narration.unavailable()
                ? Component.translatable("hud.howtogo.narrator_unavailable") : null;

        if (Navigation.showArrival()) {
            return new NavHudReadout(State.ARRIVED, destinationName, headerLabel, modeLabel,
                    Double.NaN, UiTheme.ok(), null, null, 0.0, null, false, null,
                    arrivalLine, noRouteLine, narratorHint);
        }

        Route route = Navigation.route();
        if (!route.isPresent()) {
            return new NavHudReadout(State.NO_ROUTE, destinationName, headerLabel, modeLabel,
                    Double.NaN, UiTheme.warn(), null, null, 0.0, null, false, null,
                    arrivalLine, noRouteLine, narratorHint);
        }

        double total = route.totalLength();
        double travelled = Navigation.travelled();
        // Travelled over total, clamped to 0..1. 30 of 120 gives 0.25, travelling past the total
        // gives 1.0, and a total of 1.0E-6 or less gives 0 instead of dividing by it.
        double progress = total > 1.0E-6 ? Math.max(0.0, Math.min(1.0, travelled / total)) : 0.0;
        String remaining = Component.translatable("hud.howtogo.hud_remaining_short",
                Route.formatDistance(Navigation.remainingLength()),
                Route.formatDuration(Navigation.remainingSeconds())).getString();
        boolean offRoute = Navigation.isOffRoute();
        String fallbackHint = Navigation.fallbackHint();

        // Within this distance the next step reads "now" instead of a distance.
        double turnNow = Navigation.turnNowDistance();

        Navigation.TransitStep step = Navigation.transitStep();
        if (step != null) {
            // Transit steps use the same "now" threshold as turns; their distance is never NaN, so
            // the "--" placeholder cannot appear here.
            String distance = step.distanceAhead() <= turnNow
                    ? Component.translatable("hud.howtogo.hud_now").getString()
                    : Route.formatDistance(step.distanceAhead());
            return new NavHudReadout(State.TRANSIT, destinationName, headerLabel, modeLabel,
                    Double.NaN, UiTheme.accent(), distance, Navigation.transitSentence(step),
                    progress, remaining, offRoute, fallbackHint, arrivalLine, noRouteLine, narratorHint);
        }

        Navigation.Uturn uturn = Navigation.wrongWayUturn();
        boolean wrongWay = Navigation.wrongWay();
        // While heading the wrong way no maneuver is shown.
        Navigation.Instruction maneuver = wrongWay ? null : Navigation.nextManeuver();
        double maneuverDegrees = maneuver == null ? Double.NaN : maneuver.turnDegrees();
        // A U-turn is called either by the wrong-way U-turn from Navigation or by a maneuver whose
        // own angle counts as one. plainUturn covers heading the wrong way with no U-turn offered.
        boolean uturnCall = uturn != null || Navigation.isUturn(maneuverDegrees);
        boolean plainUturn = wrongWay && uturn == null;
        // A supplied U-turn brings its own highway flag; otherwise the highway check applies only
        // when a U-turn is shown.
        boolean highway = uturn != null
                ? uturn.highway()
                : ((uturnCall || plainUturn) && Navigation.onHighway());
        // A U-turn on a highway draws no arrow; a wrong-way U-turn points straight back.
        double arrowDegrees = !uturnCall && !plainUturn || !highway
                ? uturn == null && !plainUturn ? maneuverDegrees : 180.0
                : Double.NaN;
        // Worked case: heading the wrong way off a highway with no U-turn offered leaves maneuver
        // null, so the arrow is 180 and distanceAhead is NaN. A U-turn called by the maneuver's
        // angle off a highway keeps that maneuver's own angle, because uturn is null and
        // plainUturn is false.
        double distanceAhead = uturn != null
                ? uturn.distanceAhead()
                : maneuver == null ? Double.NaN : maneuver.distanceAhead();
        // Within turnNow the text reads the hud_now string. NaN, from no maneuver or from a plain
        // wrong-way U-turn, shows "--".
        String distance = Double.isNaN(distanceAhead) ? "--"
                : distanceAhead <= turnNow
                        ? Component.translatable("hud.howtogo.hud_now").getString()
                        : Route.formatDistance(distanceAhead);

        String instruction;
        // U-turn wording outranks both the straight and the turn phrases. A maneuver that names
        // its road uses unnamedRoad when the name is null or blank.
        if (uturnCall || plainUturn) {
            instruction = Navigation.uturnAction(highway);
        } else if (maneuver == null) {
            // No turn ahead: keep going straight.
            instruction = Component.translatable("hud.howtogo.hud_straight").getString();
        } else if (!maneuver.namesTheRoad()) {
            instruction = Navigation.turnPhrase(maneuverDegrees);
        } else {
            String road = maneuver.roadName() == null || maneuver.roadName().isBlank()
                    ? Navigation.unnamedRoad()
                    : maneuver.roadName();
            instruction = Component.translatable("hud.howtogo.turn_onto",
                    Navigation.turnPhrase(maneuverDegrees), road).getString();
        }

        return new NavHudReadout(State.TURN, destinationName, headerLabel, modeLabel,
                arrowDegrees, UiTheme.accent(), distance, instruction, progress,
                remaining, offRoute, fallbackHint, arrivalLine, noRouteLine, narratorHint);
    }

    boolean arrived() {
        return state == State.ARRIVED;
    }

    /**
     * Also true for ARRIVED, so callers check arrived() first, as NavCompactHud does.
     */
    boolean hasRoute() {
        return state != State.NO_ROUTE;
    }

    boolean transit() {
        return state == State.TRANSIT;
    }
}
