/* Stand-in for MTR's block position. */
package org.mtr.core.data;

public class Position {

    private final long x;
    private final long y;
    private final long z;

    public Position(long x, long y, long z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public long getX() {
        return x;
    }

    public long getY() {
        return y;
    }

    public long getZ() {
        return z;
    }
}
