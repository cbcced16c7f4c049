package bili.dongsz.howtogo.route;

import java.util.List;

/**
 * A line a TRANSIT trip can ride: its stops in the order it calls at them. It is ridden from any
 * stop to any later one, never backwards; a line that runs both ways is two lines. Shared by the
 * MTR and the world's transit-lines stores, handed to {@link RoutePlanner}.
 *
 * @param name   the line's name, or {@code null}
 * @param color  an ARGB colour, {@link Destination#NO_COLOR} for none
 * @param stops  the stops in riding order
 * @param speed  how fast it rides between stops, in blocks a second ({@link #DEFAULT_SPEED} when
 *               zero, negative or not a number)
 */
public record TransitLine(String name, int color, List<Stop> stops, double speed) {

    /** A train's pace between stops, in blocks a second, when the line names none. */
    private static final double DEFAULT_SPEED = 8.0;

    /** A stop: where one boards and leaves the line. */
    public record Stop(String name, int x, int y, int z) {
    }

    public TransitLine {
        stops = stops == null ? List.of() : List.copyOf(stops);
        if (!(speed > 0) || Double.isInfinite(speed)) speed = DEFAULT_SPEED;
    }

    public TransitLine(String name, int color, List<Stop> stops) {
        this(name, color, stops, DEFAULT_SPEED);
    }

    /** The name of the last stop, which says which way the line runs; {@code null} without stops. */
    public String towards() {
        return stops.isEmpty() ? null : stops.get(stops.size() - 1).name();
    }
}
