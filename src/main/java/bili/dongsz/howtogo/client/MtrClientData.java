package bili.dongsz.howtogo.client;

import java.util.List;

/**
 * The client's shape of MTR's network in the player's dimension, as {@link MtrClientSync} converts
 * it from the server's reading: stations, platforms, lines and tracks.
 */
public final class MtrClientData {

    private MtrClientData() {
    }

    /** One dimension's network; {@link #EMPTY} when there is none. */
    public record Snapshot(List<Station> stations, List<Platform> platforms, List<Line> lines, List<Track> tracks) {
        public static final Snapshot EMPTY = new Snapshot(List.of(), List.of(), List.of(), List.of());
    }

    /** A station: its name, colour (RGB), centre and box. */
    public record Station(long id, String name, String mode, int color,
                          int centerX, int centerY, int centerZ,
                          int minX, int minY, int minZ, int maxX, int maxY, int maxZ) {
    }

    /** A platform of the station {@code stationId} (0 for none), at its middle. */
    public record Platform(long id, long stationId, String name, String mode, int x, int y, int z) {
    }

    /** A line: its stops in riding order, and the keys of the tracks it runs on (often none). */
    public record Line(long id, String name, String mode, int color, List<Stop> stops, List<String> rails) {
    }

    /** A stop of a line: the platform and station called at, and the destination shown there. */
    public record Stop(long platformId, long stationId, String stationName, String destination) {
    }

    /** A track as a polyline at height {@code y}: point i is (xs[i], zs[i]). */
    public record Track(String hexId, String mode, int y, double[] xs, double[] zs) {
    }
}
