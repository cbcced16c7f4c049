package bili.dongsz.howtogo.api;

import bili.dongsz.howtogo.road.RoadClass;

/** What a {@link RoadDataSource} writes into. */
public interface RoadDataWriter {

    /**
     * Declares a road point.
     *
     * @param id a key nothing else uses in the same source
     * @param kind what the point is ({@link PointKind})
     */
    void point(String id, int x, int y, int z, String displayName, PointKind kind);

    /**
     * Joins two points of this source with a line.
     *
     * <p>{@code fromPoint} and {@code toPoint} are the ids of points this source has
     * already written.</p>
     */
    void line(String id, String fromPoint, String toPoint, RoadClass roadClass, int level, boolean oneWay);
}
