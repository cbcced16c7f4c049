/* Stand-in for MTR's rail geometry: the curve through the rail's points, measured along its length. */
package org.mtr.core.data;

import java.util.List;

import org.mtr.core.tool.Vector;

public class RailMath {

    private final double[][] points;
    private final double[] along;

    public RailMath(List<double[]> points) {
        this.points = points.toArray(new double[0][]);
        this.along = new double[this.points.length];
        for (int i = 1; i < this.points.length; i++) {
            double[] a = this.points[i - 1];
            double[] b = this.points[i];
            along[i] = along[i - 1] + Math.sqrt((b[0] - a[0]) * (b[0] - a[0]) + (b[1] - a[1]) * (b[1] - a[1])
                    + (b[2] - a[2]) * (b[2] - a[2]));
        }
    }

    public double getLength() {
        return points.length < 2 ? 0 : along[along.length - 1];
    }

    /** The point {@code distance} along the curve, from its first end, or from its last when {@code reversed}. */
    public Vector getPosition(double distance, boolean reversed) {
        double length = getLength();
        double d = Math.max(0, Math.min(length, reversed ? length - distance : distance));
        int i = 1;
        while (i < points.length - 1 && along[i] < d) {
            i++;
        }
        double[] a = points[i - 1];
        double[] b = points[i];
        double span = along[i] - along[i - 1];
        double t = span <= 0 ? 0 : (d - along[i - 1]) / span;
        return new Vector(a[0] + (b[0] - a[0]) * t, a[1] + (b[1] - a[1]) * t, a[2] + (b[2] - a[2]) * t);
    }
}
