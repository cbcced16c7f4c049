/* Stand-in for MTR's platform: a stretch of track between two positions, in the station around it. */
package org.mtr.core.data;

public class Platform extends NamedData {

    /** The station whose box holds the platform's middle, or null. */
    public final Station area;
    private final Position from;
    private final Position to;

    public Platform(long id, String name, int color, TransportMode mode, Position from, Position to, Station area) {
        super(id, name, color, mode);
        this.from = from;
        this.to = to;
        this.area = area;
    }

    public Position getMidPosition() {
        return middle(from, to);
    }

    public static Position middle(Position a, Position b) {
        return new Position((a.getX() + b.getX()) / 2, (a.getY() + b.getY()) / 2, (a.getZ() + b.getZ()) / 2);
    }
}
