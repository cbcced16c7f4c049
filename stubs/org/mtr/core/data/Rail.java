/* Stand-in for MTR's rail: a track between two positions along its curve. */
package org.mtr.core.data;

import java.util.List;

public class Rail {

    public final RailMath railMath;
    private final TransportMode mode;

    /** {@code points} are x, y, z along the curve, the two ends first and last. */
    public Rail(TransportMode mode, List<double[]> points) {
        this.mode = mode;
        this.railMath = new RailMath(points);
    }

    public TransportMode getTransportMode() {
        return mode;
    }

    /** The rail's key, from its two ends. */
    public String getHexId() {
        return railMath.endsKey();
    }
}
