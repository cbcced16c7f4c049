/* Stand-in for MTR's rail: a track between two positions along its curve. */
package org.mtr.core.data;

import java.util.List;
import java.util.StringJoiner;

public class Rail {

    public final RailMath railMath;
    private final String hexId;

    /** {@code points} are x, y, z along the curve, the two ends first and last. */
    public Rail(List<double[]> points) {
        this.railMath = new RailMath(points);
        double[] a = points.get(0);
        double[] b = points.get(points.size() - 1);
        StringJoiner key = new StringJoiner("-");
        for (double v : new double[]{a[0], a[1], a[2], b[0], b[1], b[2]}) {
            key.add(Long.toHexString(Math.round(v)));
        }
        this.hexId = key.toString();
    }

    /** The stand-in railway runs trains only. */
    public TransportMode getTransportMode() {
        return TransportMode.TRAIN;
    }

    /** The rail's key, from its two ends. */
    public String getHexId() {
        return hexId;
    }
}
