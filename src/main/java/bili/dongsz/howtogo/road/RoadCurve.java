/*
 * Holds a road as a polyline of x/z points and builds it from road segments or raw point lists.
 * smooth drops unusable and repeated points, thins them with Douglas-Peucker at a tolerance,
 * replaces moderate corners with short arcs, caps the count at MAX_POINTS, and from rounds the
 * result to thousandths. Each factory returns null rather than a curve when fewer than two usable
 * points remain, while the constructor throws for such arrays.
 */
package bili.dongsz.howtogo.road;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;

public record RoadCurve(double[] xs, double[] zs) {
    /**
     * Douglas-Peucker tolerances in coordinate units: the coarser one is used for segment vertices
     * by of, the finer one by precise.
     */
    public static final double GRID_TOLERANCE = 0.9D;
    public static final double PRECISE_TOLERANCE = 0.2D;
    /**
     * Bounds how far before and after a corner the arc starts, via radius times tan(turn/2); turns
     * outside the degree limits keep their sharp point.
     */
    private static final double CORNER_RADIUS = 1.25D;
    private static final double CORNER_MIN_DEGREES = 8.0D;
    private static final double CORNER_MAX_DEGREES = 100.0D;
    private static final double ARC_DEGREES_PER_STEP = 15.0D;
    private static final int MAX_POINTS = 4096;
    /**
     * Stored coordinates are multiples of 1/1000.
     */
    private static final double COORDINATE_SCALE = 1000.0D;

    public RoadCurve {
        if (xs == null || zs == null || xs.length != zs.length) {
            throw new IllegalArgumentException("a curve needs one z per x");
        }
        if (xs.length < 2) {
            throw new IllegalArgumentException("a curve needs at least two points");
        }
    }

    public int size() {
        return xs.length;
    }

    public double x(int index) {
        return xs[index];
    }

    public double z(int index) {
        return zs[index];
    }

    /**
     * Sums straight-line distances between consecutive points; arcs count as their chords.
     */
    public double length() {
        double total = 0.0D;
        for (int i = 1; i < xs.length; i++) {
            total += Math.hypot(xs[i] - xs[i - 1], zs[i] - zs[i - 1]);
        }
        return total;
    }

    public static RoadCurve of(RoadSegment segment) {
        // A missing segment or one with fewer than two vertices gives no curve.
        if (segment == null || segment.vertexCount() < 2) return null;
        List<double[]> points = new ArrayList<>(segment.vertexCount());
        for (int i = 0; i < segment.vertexCount(); i++) {
            points.add(new double[]{segment.x(i), segment.z(i)});
        }
        return smooth(points, GRID_TOLERANCE);
    }

    public static RoadCurve precise(List<double[]> points) {
        return smooth(points, PRECISE_TOLERANCE);
    }

    public static RoadCurve smooth(List<double[]> points, double tolerance) {
        List<double[]> cleaned = clean(points);
        if (cleaned.size() < 2) return null;
        // A negative tolerance is clamped to zero, which still drops points lying exactly on a
        // chord.
        List<double[]> simplified = simplify(cleaned, Math.max(0.0D, tolerance));
        if (simplified.size() < 2) return null;
        // Two points have no interior corner, so rounding and decimation are skipped.
        if (simplified.size() == 2) return from(simplified);
        List<double[]> rounded = roundCorners(simplified);
        if (rounded.size() > MAX_POINTS) rounded = decimate(rounded, MAX_POINTS);
        return from(rounded);
    }

    public static RoadCurve from(List<double[]> points) {
        // from is public, so it cleans its input itself before rounding each coordinate.
        List<double[]> cleaned = clean(points);
        if (cleaned.size() < 2) return null;
        double[] xs = new double[cleaned.size()];
        double[] zs = new double[cleaned.size()];
        for (int i = 0; i < cleaned.size(); i++) {
            xs[i] = roundCoordinate(cleaned.get(i)[0]);
            zs[i] = roundCoordinate(cleaned.get(i)[1]);
        }
        return new RoadCurve(xs, zs);
    }

    private static List<double[]> clean(List<double[]> points) {
        if (points == null) return List.of();
        List<double[]> cleaned = new ArrayList<>(points.size());
        for (double[] point : points) {
            // Null or non-finite points are skipped; each point is compared only with the last
            // kept one, so a point within 1.0E-6 on both axes of it is dropped.
            if (point == null || !Double.isFinite(point[0]) || !Double.isFinite(point[1])) continue;
            if (!cleaned.isEmpty()) {
                double[] last = cleaned.get(cleaned.size() - 1);
                if (Math.abs(last[0] - point[0]) < 1.0E-6D
                        && Math.abs(last[1] - point[1]) < 1.0E-6D) {
                    continue;
                }
            }
            cleaned.add(point);
        }
        return cleaned;
    }

    private static double roundCoordinate(double value) {
        return Math.round(value * COORDINATE_SCALE) / COORDINATE_SCALE;
    }

    private static List<double[]> decimate(List<double[]> points, int maximum) {
        int size = points.size();
        if (size <= maximum) return points;
        List<double[]> out = new ArrayList<>(maximum);
        for (int i = 0; i < maximum; i++) {
            // Spreads picks evenly and keeps both ends: size 10 and maximum 4 pick indices 0, 3, 6
            // and 9.
            int source = (int) Math.round((double) i * (size - 1) / (maximum - 1));
            out.add(points.get(source));
        }
        return out;
    }

    // Douglas-Peucker: keeps points lying further than the tolerance from the chord of their range.
    private static List<double[]> simplify(List<double[]> points, double tolerance) {
        int size = points.size();
        boolean[] keep = new boolean[size];
        // The endpoints always survive; only interior points are tested.
        keep[0] = true;
        keep[size - 1] = true;
        ArrayDeque<int[]> stack = new ArrayDeque<>();
        stack.push(new int[]{0, size - 1});
        double toleranceSquared = tolerance * tolerance;
        while (!stack.isEmpty()) {
            int[] range = stack.pop();
            int first = range[0];
            int last = range[1];
            // A range with no points between its ends needs no work.
            if (last <= first + 1) continue;
            double[] start = points.get(first);
            double[] end = points.get(last);
            int furthest = -1;
            // Starting at the squared tolerance means only a point strictly beyond it is picked;
            // squared distances avoid square roots.
            double furthestDistance = toleranceSquared;
            for (int i = first + 1; i < last; i++) {
                double distance = distanceToSegmentSquared(points.get(i), start, end);
                if (distance > furthestDistance) {
                    furthestDistance = distance;
                    furthest = i;
                }
            }
            // When no point exceeds the tolerance, every interior point of the range is dropped.
            if (furthest >= 0) {
                keep[furthest] = true;
                stack.push(new int[]{first, furthest});
                stack.push(new int[]{furthest, last});
            }
        }
        List<double[]> simplified = new ArrayList<>(size);
        // The keep flags restore the original order whatever order the stack handled ranges in.
        for (int i = 0; i < size; i++) {
            if (keep[i]) simplified.add(points.get(i));
        }
        return simplified;
    }

    // Replaces corners within the turn limits by a quadratic Bezier arc through the corner point.
    private static List<double[]> roundCorners(List<double[]> points) {
        List<double[]> out = new ArrayList<>(points.size() * 2);
        out.add(points.get(0));
        for (int i = 1; i < points.size() - 1; i++) {
            double[] previous = points.get(i - 1);
            double[] corner = points.get(i);
            double[] next = points.get(i + 1);
            double inX = corner[0] - previous[0];
            double inZ = corner[1] - previous[1];
            double outX = next[0] - corner[0];
            double outZ = next[1] - corner[1];
            double inLength = Math.hypot(inX, inZ);
            double outLength = Math.hypot(outX, outZ);
            // A zero-length leg has no direction, so the corner is kept as is.
            if (inLength < 1.0E-9D || outLength < 1.0E-9D) {
                addPoint(out, corner);
                continue;
            }
            double inUnitX = inX / inLength;
            double inUnitZ = inZ / inLength;
            double outUnitX = outX / outLength;
            double outUnitZ = outZ / outLength;
            double cross = inUnitX * outUnitZ - inUnitZ * outUnitX;
            double dot = inUnitX * outUnitX + inUnitZ * outUnitZ;
            // atan2 of the unsigned cross and the dot gives 0 for straight on up to 180 for a full
            // reversal.
            double turn = Math.toDegrees(Math.atan2(Math.abs(cross), dot));
            if (turn < CORNER_MIN_DEGREES || turn > CORNER_MAX_DEGREES) {
                addPoint(out, corner);
                continue;
            }
            // Halving each leg keeps neighbouring arcs from overlapping; with legs of 10 and a 90
            // degree turn, tan(45) is 1, so the inset is 1.25.
            double inset = Math.min(Math.min(inLength * 0.5D, outLength * 0.5D),
                    CORNER_RADIUS * Math.tan(Math.toRadians(turn) * 0.5D));
            if (inset < 1.0E-6D) {
                addPoint(out, corner);
                continue;
            }
            double enterX = corner[0] - inUnitX * inset;
            double enterZ = corner[1] - inUnitZ * inset;
            double exitX = corner[0] + outUnitX * inset;
            double exitZ = corner[1] + outUnitZ * inset;
            addPoint(out, new double[]{enterX, enterZ});
            // One step per 15 degrees, at least 2: a 90 degree turn uses 6, a 10 degree turn uses
            // 2.
            int steps = Math.max(2, Math.min(8, (int) Math.ceil(turn / ARC_DEGREES_PER_STEP)));
            // Step 0 is the entry point added above; the last step lands exactly on the exit
            // point, and the corner acts only as control point, so at fraction 0.5 the curve is
            // halfway between the corner and the midpoint of entry and exit.
            for (int step = 1; step <= steps; step++) {
                double fraction = (double) step / steps;
                double inverse = 1.0D - fraction;
                double x = inverse * inverse * enterX + 2.0D * inverse * fraction * corner[0] + fraction * fraction * exitX;
                double z = inverse * inverse * enterZ + 2.0D * inverse * fraction * corner[1] + fraction * fraction * exitZ;
                addPoint(out, new double[]{x, z});
            }
        }
        // The last point is added after the loop, since the loop covers interior corners only.
        addPoint(out, points.get(points.size() - 1));
        return out;
    }

    /**
     * Drops a point equal within 1.0E-9 to the last one, such as when one corner's exit meets the
     * next corner's entry because both insets are half the shared leg.
     */
    private static void addPoint(List<double[]> points, double[] point) {
        if (!points.isEmpty()) {
            double[] last = points.get(points.size() - 1);
            if (Math.abs(last[0] - point[0]) < 1.0E-9D
                    && Math.abs(last[1] - point[1]) < 1.0E-9D) {
                return;
            }
        }
        points.add(point);
    }

    private static double distanceToSegmentSquared(double[] point, double[] start, double[] end) {
        double segmentX = end[0] - start[0];
        double segmentZ = end[1] - start[1];
        double lengthSquared = segmentX * segmentX + segmentZ * segmentZ;
        // A zero-length chord, as when the range starts and ends at one spot, measures plain
        // distance to that spot.
        if (lengthSquared <= 0.0D) {
            double x = point[0] - start[0];
            double z = point[1] - start[1];
            return x * x + z * z;
        }
        double t = ((point[0] - start[0]) * segmentX + (point[1] - start[1]) * segmentZ) / lengthSquared;
        // Clamping t measures points beyond either end against the nearest endpoint rather than
        // the infinite line.
        t = Math.max(0.0D, Math.min(1.0D, t));
        double nearestX = start[0] + segmentX * t - point[0];
        double nearestZ = start[1] + segmentZ * t - point[1];
        return nearestX * nearestX + nearestZ * nearestZ;
    }
}
