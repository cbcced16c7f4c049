/*
 * Turns a polyline, given as parallel x and z arrays, into a flat list of quads that together
 * cover a stroke of the given half-width. build first stores an offset vector for every vertex: a
 * perpendicular at the two ends, and either a miter or the two segment normals at each interior
 * corner, emitting fan quads for round joins along the way. It then emits one quad per segment
 * from those offsets, and finally a half-disc cap at each end. The offset arrays and the output
 * buffer are instance state that each build overwrites, and each corner is stored as an (x, y)
 * pair of doubles.
 */
package bili.dongsz.howtogo.client;

public final class StrokeOutline {
    public static final double MITER_LIMIT = 2.0;
    public static final int CORNERS_PER_QUAD = 4;
    /**
     * Four corners, each an (x, y) pair, give 8 doubles per quad.
     */
    public static final int VALUES_PER_QUAD = CORNERS_PER_QUAD * 2;
    /**
     * Each join segment spans at most 30 degrees (pi / 6), so 6 segments cover the largest
     * possible sweep of 180 degrees.
     */
    private static final int JOIN_SEGMENTS = 6;
    /** Corners a round join can emit: one per segment plus the closing corner. */
    public static final int MAX_JOIN_POINTS = JOIN_SEGMENTS + 1;
    /**
     * A cap is a half disc, so 10 slices of 18 degrees each.
     */
    private static final int DISC_SEGMENTS = 10;
    // Smallest cosine between the bisector and a segment normal that still gets a miter join;
    // sharper corners get a round join instead.
    private static final double MIN_MITER_COSINE = 0.5;
    private static final double EPSILON = 1e-9;

    /**
     * Output buffer; only the first quads * VALUES_PER_QUAD entries belong to the latest build. It
     * starts with room for 64 quads and grows in quad().
     */
    private double[] values = new double[512];
    private int quads;

    /**
     * Per-vertex normal offsets for the segment arriving at and the segment leaving each vertex.
     */
    private double[] arrivingX = new double[64];
    private double[] arrivingY = new double[64];
    private double[] leavingX = new double[64];
    private double[] leavingY = new double[64];

    /**
     * Scratch corners of the most recent round join. Overwritten on every join, pre-sized to one
     * join's points so nothing is allocated while building.
     */
    private final double[] joinXs = new double[MAX_JOIN_POINTS];
    private final double[] joinYs = new double[MAX_JOIN_POINTS];

    /**
     * Returns the live buffer itself, not a copy; it can be longer than the data, and a later
     * build may replace it after growing.
     */
    public double[] coordinates() {
        return values;
    }

    public int quadCount() {
        return quads;
    }

    /**
     * Builds the outline of the polyline as quads: one per non-degenerate segment, a fan for each
     * round join, and a round cap at both ends.
     */
    public void build(double[] xs, double[] zs, int count, double halfWidth) {
        // Reset first so that an early return leaves an empty result instead of the previous
        // outline. The negated test also rejects a NaN half-width.
        quads = 0;
        if (xs == null || zs == null || count < 2 || !(halfWidth > 0.0)) {
            return;
        }

        // Clamp to the shorter array so that no index past either array is read.
        count = Math.min(count, Math.min(xs.length, zs.length));
        if (count < 2) {
            return;
        }

        ensureCapacity(count);
        // Endpoint directions skip leading and trailing duplicate points, so a repeated first
        // point still gets a real normal. Both searches return -1 only when every point coincides
        // with that end.
        int firstEdge = firstDistinct(xs, zs, count, true);
        int lastEdge = firstDistinct(xs, zs, count, false);
        if (firstEdge < 0 || lastEdge < 0) {
            return;
        }

        // The start vertex uses a single perpendicular for both its arriving and leaving offsets,
        // since no join is needed there.
        setOffset(0, xs[firstEdge] - xs[0], zs[firstEdge] - zs[0], halfWidth);
        leavingX[0] = arrivingX[0];
        leavingY[0] = arrivingY[0];
        setOffset(count - 1, xs[count - 1] - xs[lastEdge], zs[count - 1] - zs[lastEdge], halfWidth);
        leavingX[count - 1] = arrivingX[count - 1];
        leavingY[count - 1] = arrivingY[count - 1];

        // Every interior vertex writes all four offset arrays here, which is why ensureCapacity
        // need not copy. Any round-join fan quads are emitted before the segment quads.
        for (int vertex = 1; vertex < count - 1; vertex++) {
            joinAt(xs, zs, vertex, halfWidth);
        }

        for (int i = 0; i < count - 1; i++) {
            double dx = xs[i + 1] - xs[i];
            double dy = zs[i + 1] - zs[i];
            if (Math.hypot(dx, dy) < EPSILON) {
                continue;
            }
            // Corners go along the +offset side from i to i + 1, then back along the -offset side,
            // so every segment quad has the same winding.
            quad(xs[i] + leavingX[i], zs[i] + leavingY[i],
                    xs[i + 1] + arrivingX[i + 1], zs[i + 1] + arrivingY[i + 1],
                    xs[i + 1] - arrivingX[i + 1], zs[i + 1] - arrivingY[i + 1],
                    xs[i] - leavingX[i], zs[i] - leavingY[i]);
        }

        // The cap direction points away from the line. For example, with the start at (0,0) and
        // firstEdge at (1,0) it is (-1,0), so the half disc bulges toward negative x.
        cap(xs[0], zs[0], xs[0] - xs[firstEdge], zs[0] - zs[firstEdge], halfWidth);
        cap(xs[count - 1], zs[count - 1], xs[count - 1] - xs[lastEdge], zs[count - 1] - zs[lastEdge], halfWidth);
    }

    private void setOffset(int vertex, double dx, double dy, double halfWidth) {
        double length = Math.hypot(dx, dy);
        if (length < EPSILON) {
            arrivingX[vertex] = 0.0;
            arrivingY[vertex] = 0.0;
            return;
        }

        // The normal is the direction rotated 90 degrees counterclockwise and scaled to halfWidth.
        // For example, dx=3, dy=4, halfWidth=1 gives length 5 and an offset of (-0.8, 0.6).
        arrivingX[vertex] = -dy / length * halfWidth;
        arrivingY[vertex] = dx / length * halfWidth;
    }

    private void joinAt(double[] xs, double[] zs, int vertex, double halfWidth) {
        double dxPrevious = xs[vertex] - xs[vertex - 1];
        double dzPrevious = zs[vertex] - zs[vertex - 1];
        double dxNext = xs[vertex + 1] - xs[vertex];
        double dzNext = zs[vertex + 1] - zs[vertex];
        double previousLength = Math.hypot(dxPrevious, dzPrevious);
        double nextLength = Math.hypot(dxNext, dzNext);
        // A vertex sitting between two zero-length segments gets no offset. Its adjacent segments
        // are skipped in build anyway.
        if (previousLength < EPSILON && nextLength < EPSILON) {
            arrivingX[vertex] = 0.0;
            arrivingY[vertex] = 0.0;
            leavingX[vertex] = 0.0;
            leavingY[vertex] = 0.0;
            return;
        }

        // If only one neighbour segment has zero length, borrow the other's direction. Both
        // normals are then equal, the cosine is 1, and the vertex takes a plain miter of length
        // halfWidth.
        if (previousLength < EPSILON) {
            dxPrevious = dxNext;
            dzPrevious = dzNext;
            previousLength = nextLength;
        }
        if (nextLength < EPSILON) {
            dxNext = dxPrevious;
            dzNext = dzPrevious;
            nextLength = previousLength;
        }

        double previousNormalX = -dzPrevious / previousLength;
        double previousNormalY = dxPrevious / previousLength;
        double nextNormalX = -dzNext / nextLength;
        double nextNormalY = dxNext / nextLength;

        double bisectorX = previousNormalX + nextNormalX;
        double bisectorY = previousNormalY + nextNormalY;
        double bisectorLength = Math.hypot(bisectorX, bisectorY);
        // The bisector nearly vanishes when the normals are opposite (a U-turn), so that case
        // falls through to a round join.
        if (bisectorLength >= 1e-6) {
            bisectorX /= bisectorLength;
            bisectorY /= bisectorLength;
            double cosine = bisectorX * nextNormalX + bisectorY * nextNormalY;
            // The cosine is cos of half the angle between the normals, so 0.5 admits turns up to
            // 120 degrees and limits the miter length to halfWidth / 0.5 = 2 * halfWidth. For
            // example, a right-angle turn gives cosine 0.707 and a miter of 1.414 * halfWidth.
            if (cosine >= MIN_MITER_COSINE) {
                double scale = halfWidth / cosine;
                arrivingX[vertex] = bisectorX * scale;
                arrivingY[vertex] = bisectorY * scale;
                leavingX[vertex] = arrivingX[vertex];
                leavingY[vertex] = arrivingY[vertex];
                return;
            }
        }

        // Sharp corners keep separate segment normals, leaving a wedge-shaped gap on the outside
        // of the turn that the round-join fan fills.
        arrivingX[vertex] = previousNormalX * halfWidth;
        arrivingY[vertex] = previousNormalY * halfWidth;
        leavingX[vertex] = nextNormalX * halfWidth;
        leavingY[vertex] = nextNormalY * halfWidth;
        roundJoin(xs[vertex], zs[vertex], dxPrevious, dzPrevious, dxNext, dzNext, halfWidth);
    }

    private void roundJoin(double cx, double cy, double dxPrevious, double dzPrevious,
                           double dxNext, double dzNext, double halfWidth) {
        int points = roundJoinWedge(cx, cy, dxPrevious, dzPrevious, dxNext, dzNext, halfWidth, joinXs, joinYs);
        // Each fan piece is a quad whose last two corners are equal, so it covers the triangle
        // formed by the center and two consecutive arc points.
        for (int i = 0; i + 1 < points; i++) {
            quad(cx, cy,
                    joinXs[i], joinYs[i],
                    joinXs[i + 1], joinYs[i + 1],
                    joinXs[i + 1], joinYs[i + 1]);
        }
    }

    /**
     * Writes the arc of a round join around the corner into the output slots; each slot pairs
     * with slot + 1 to form a quad with the center. Returns 2..{@link #MAX_JOIN_POINTS} points,
     * or 0 and writes nothing for a degenerate direction, a straight corner, or a non-positive
     * radius.
     */
    public static int roundJoinWedge(double cx, double cy, double dxPrevious, double dzPrevious,
                                     double dxNext, double dzNext, double halfWidth,
                                     double[] outXs, double[] outYs) {
        double previousLength = Math.hypot(dxPrevious, dzPrevious);
        double nextLength = Math.hypot(dxNext, dzNext);
        if (previousLength < EPSILON || nextLength < EPSILON || !(halfWidth > 0.0)) {
            return 0;
        }

        double previousDirectionX = dxPrevious / previousLength;
        double previousDirectionY = dzPrevious / previousLength;
        double nextDirectionX = dxNext / nextLength;
        double nextDirectionY = dzNext / nextLength;
        // The cross product gives the sign of the turn. For a left turn (turn >= 0) the outward
        // side is the right-hand normal, so the arc sits on the outer side of the corner.
        double turn = previousDirectionX * nextDirectionY - previousDirectionY * nextDirectionX;
        double outward = turn >= 0.0 ? -1.0 : 1.0;
        double outwardX = outward * -previousDirectionY;
        double outwardY = outward * previousDirectionX;
        // The sweep is the signed angle from the previous direction to the next, so the arc starts
        // at the previous segment's outward normal and ends at the next segment's.
        double sweep = Math.atan2(turn,
                previousDirectionX * nextDirectionX + previousDirectionY * nextDirectionY);
        if (!(Math.abs(sweep) > 1e-6)) {
            return 0;
        }

        double start = Math.atan2(outwardY, outwardX);
        // One segment per 30 degrees, rounded up; for example, a 150-degree sweep gives 5 segments
        // and 6 points. The output arrays must hold at least segments + 1 entries, and
        // MAX_JOIN_POINTS is always enough.
        int segments = Math.max(1, Math.min(JOIN_SEGMENTS,
                (int) Math.ceil(Math.abs(sweep) / (Math.PI / 6.0))));
        for (int i = 0; i <= segments; i++) {
            double angle = start + sweep * i / segments;
            outXs[i] = cx + Math.cos(angle) * halfWidth;
            outYs[i] = cy + Math.sin(angle) * halfWidth;
        }
        return segments + 1;
    }

    private static int firstDistinct(double[] xs, double[] zs, int count, boolean fromStart) {
        if (fromStart) {
            // Returns the first index whose point differs from point 0. The backward branch
            // returns the last index whose point differs from the final point.
            for (int i = 1; i < count; i++) {
                if (Math.hypot(xs[i] - xs[0], zs[i] - zs[0]) > EPSILON) {
                    return i;
                }
            }
        } else {
            for (int i = count - 2; i >= 0; i--) {
                if (Math.hypot(xs[count - 1] - xs[i], zs[count - 1] - zs[i]) > EPSILON) {
                    return i;
                }
            }
        }
        return -1;
    }

    private void cap(double x, double y, double dx, double dy, double halfWidth) {
        double length = Math.hypot(dx, dy);
        if (length < EPSILON) {
            return;
        }

        double base = Math.atan2(dy / length, dx / length);
        // The slices run from base - 90 degrees to base + 90 degrees, covering the half of the
        // disc that lies beyond the end point.
        for (int i = 0; i < DISC_SEGMENTS; i++) {
            double from = base - Math.PI / 2.0 + i * Math.PI / DISC_SEGMENTS;
            double to = base - Math.PI / 2.0 + (i + 1) * Math.PI / DISC_SEGMENTS;
            double x0 = x + Math.cos(from) * halfWidth;
            double y0 = y + Math.sin(from) * halfWidth;
            double x1 = x + Math.cos(to) * halfWidth;
            double y1 = y + Math.sin(to) * halfWidth;
            quad(x, y, x0, y0, x1, y1, x1, y1);
        }
    }

    private void quad(double ax, double ay, double bx, double by,
                      double cx, double cy, double dx, double dy) {
        // When full, grow to the larger of double the size or the exact size needed, copying only
        // the quads already written.
        if (values.length < (quads + 1) * VALUES_PER_QUAD) {
            double[] grown = new double[Math.max(values.length * 2, (quads + 1) * VALUES_PER_QUAD)];
            System.arraycopy(values, 0, grown, 0, quads * VALUES_PER_QUAD);
            values = grown;
        }
        int at = quads * VALUES_PER_QUAD;
        values[at] = ax;
        values[at + 1] = ay;
        values[at + 2] = bx;
        values[at + 3] = by;
        values[at + 4] = cx;
        values[at + 5] = cy;
        values[at + 6] = dx;
        values[at + 7] = dy;
        quads++;
    }

    private void ensureCapacity(int count) {
        if (count <= arrivingX.length) {
            return;
        }
        // Old contents are dropped on purpose, because build writes every index 0..count-1 before
        // reading it.
        int capacity = Math.max(count, arrivingX.length * 2);
        arrivingX = new double[capacity];
        arrivingY = new double[capacity];
        leavingX = new double[capacity];
        leavingY = new double[capacity];
    }
}
