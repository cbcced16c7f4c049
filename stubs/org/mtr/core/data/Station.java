/* Stand-in for MTR's station: a named box of blocks. */
package org.mtr.core.data;

public class Station extends NamedData {

    private final long minX;
    private final long minY;
    private final long minZ;
    private final long maxX;
    private final long maxY;
    private final long maxZ;

    /** The box spans the two corners, in any order. */
    public Station(long id, String name, int color, Position corner1, Position corner2) {
        super(id, name, color);
        minX = Math.min(corner1.getX(), corner2.getX());
        minY = Math.min(corner1.getY(), corner2.getY());
        minZ = Math.min(corner1.getZ(), corner2.getZ());
        maxX = Math.max(corner1.getX(), corner2.getX());
        maxY = Math.max(corner1.getY(), corner2.getY());
        maxZ = Math.max(corner1.getZ(), corner2.getZ());
    }

    public Position getCenter() {
        return new Position((minX + maxX) / 2, (minY + maxY) / 2, (minZ + maxZ) / 2);
    }

    public long getMinX() {
        return minX;
    }

    public long getMinY() {
        return minY;
    }

    public long getMinZ() {
        return minZ;
    }

    public long getMaxX() {
        return maxX;
    }

    public long getMaxY() {
        return maxY;
    }

    public long getMaxZ() {
        return maxZ;
    }

    /** Whether the position lies in the box. */
    boolean holds(Position p) {
        return p.getX() >= minX && p.getX() <= maxX && p.getY() >= minY && p.getY() <= maxY
                && p.getZ() >= minZ && p.getZ() <= maxZ;
    }
}
