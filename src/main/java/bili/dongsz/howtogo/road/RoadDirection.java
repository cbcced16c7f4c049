package bili.dongsz.howtogo.road;

/** Which way a segment may be travelled. */
public enum RoadDirection {
    /** Both ways. */
    TWO_WAY,
    /** Only from the segment's from-node to its to-node. */
    FORWARD
}
