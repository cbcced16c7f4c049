package bili.dongsz.howtogo.api;

/**
 * A station.
 *
 * @param name   station name
 * @param x      block x
 * @param y      block y
 * @param z      block z
 * @param source where the station came from
 */
public record StationRef(
    String name,
    int x,
    int y,
    int z,
    String source
) {}
