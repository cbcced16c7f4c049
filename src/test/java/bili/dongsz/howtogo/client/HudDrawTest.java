package bili.dongsz.howtogo.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class HudDrawTest {

    private static final double EPS = 1e-6;

    /** Keeps every vertex as {x, y, r, g, b, a}. */
    private static final class Recorder implements HudDraw.VertexSink {
        final List<double[]> vertices = new ArrayList<>();

        @Override
        public void vertex(double x, double y, int r, int g, int b, int a) {
            vertices.add(new double[]{x, y, r, g, b, a});
        }

        double min(int axis) {
            return vertices.stream().mapToDouble(v -> v[axis]).min().orElse(Double.NaN);
        }

        double max(int axis) {
            return vertices.stream().mapToDouble(v -> v[axis]).max().orElse(Double.NaN);
        }

        /** The summed area of the quads (triangles repeat their last corner, adding nothing). */
        double area() {
            double total = 0;
            for (int q = 0; q + 3 < vertices.size(); q += 4) {
                double twice = 0;
                for (int c = 0; c < 4; c++) {
                    double[] a = vertices.get(q + c);
                    double[] b = vertices.get(q + (c + 1) % 4);
                    twice += a[0] * b[1] - b[0] * a[1];
                }
                total += Math.abs(twice) / 2;
            }
            return total;
        }
    }

    private static final double INF = Double.POSITIVE_INFINITY;

    @Test
    void theTransformScalesShiftsAndTurnsThePath() {
        Recorder out = new Recorder();
        // Two pixels a block, world origin at screen (100, 50).
        HudDraw.emitPath(out, List.of(new double[]{0, 0}, new double[]{10, 0}),
                2, 0, 100, 0, 2, 50, 1.0, 0x80FF8040, 255, -INF, -INF, INF, INF);

        assertEquals(0, out.vertices.size() % 4);
        // The stroke runs from x 100 to 120 at y 50, one pixel either side, with round caps.
        assertEquals(99, out.min(0), EPS);
        assertEquals(121, out.max(0), EPS);
        assertEquals(49, out.min(1), EPS);
        assertEquals(51, out.max(1), EPS);
        double[] first = out.vertices.get(0);
        assertEquals(0xFF, first[2]);
        assertEquals(0x80, first[3]);
        assertEquals(0x40, first[4]);
        assertEquals(0x80, first[5]);

        out = new Recorder();
        // A quarter turn at three pixels a block: world +x goes screen down, world +z goes left.
        HudDraw.emitPath(out, List.of(new double[]{0, 0}, new double[]{5, 0}),
                0, -3, 10, 3, 0, 20, 1.0, 0xFFFFFFFF, 128, -INF, -INF, INF, INF);

        assertEquals(9, out.min(0), EPS);
        assertEquals(11, out.max(0), EPS);
        assertEquals(19, out.min(1), EPS);
        assertEquals(36, out.max(1), EPS);
        // An alpha of 128 halves the color's opaque alpha.
        assertEquals(128, out.vertices.get(0)[5]);
    }

    @Test
    void clippingKeepsEveryVertexInsideTheBox() {
        Recorder out = new Recorder();
        // A stroke 4 px wide crossing a 20 x 10 box from far left to far right.
        HudDraw.emitPath(out, List.of(new double[]{-50, 5}, new double[]{50, 5}),
                1, 0, 0, 0, 1, 0, 2.0, 0xFFFFFFFF, 255, 0, 0, 20, 10);

        assertEquals(0, out.vertices.size() % 4);
        for (double[] v : out.vertices) {
            assertTrue(v[0] >= -EPS && v[0] <= 20 + EPS && v[1] >= -EPS && v[1] <= 10 + EPS,
                    () -> "vertex outside the box: " + v[0] + ", " + v[1]);
        }
        // Nothing inside the box is lost: the band is 20 px long and 4 px wide there.
        assertEquals(80, out.area(), EPS);
    }

    @Test
    void pathWhollyOutsideTheBoxDrawsNothing() {
        Recorder out = new Recorder();
        HudDraw.emitPath(out, List.of(new double[]{30, 30}, new double[]{60, 40}, new double[]{90, 30}),
                1, 0, 0, 0, 1, 0, 2.0, 0xFFFFFFFF, 255, 0, 0, 20, 10);

        assertEquals(0, out.vertices.size());
    }
}
