/* Stand-in for MTR's platform: a stretch of track between two positions, in the station around it. */
package org.mtr.core.data;

import java.util.List;

public class Platform extends NamedData {

    /** The station whose box holds the platform's middle, or null. */
    public final Station area;
    private final Position mid;

    public Platform(long id, String name, int color, Position from, Position to, List<Station> stations) {
        super(id, name, color);
        mid = new Position((from.getX() + to.getX()) / 2, (from.getY() + to.getY()) / 2, (from.getZ() + to.getZ()) / 2);
        area = stations.stream().filter(station -> station.holds(mid)).findFirst().orElse(null);
    }

    public Position getMidPosition() {
        return mid;
    }
}
