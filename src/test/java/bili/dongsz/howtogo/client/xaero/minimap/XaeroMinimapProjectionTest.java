package bili.dongsz.howtogo.client.xaero.minimap;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.joml.Matrix4f;
import org.junit.jupiter.api.Test;

class XaeroMinimapProjectionTest {

    private static final double CX = 50;
    private static final double CY = 60;

    /**
     * A north-up map 80 px across around (CX, CY), 2 px a block, drawn through a pose that scales
     * by 0.5: the 64-block probes fall off the map, the 16- and 4-block ones stay on it.
     */
    private static void northUpFrame(Matrix4f pose, int clampedEdges, boolean zProbeAt16) {
        XaeroMinimapProjection.beginFrame(100, -20);
        XaeroMinimapProjection.readCentre(pose, CX, CY);
        XaeroMinimapProjection.readAxisProbe(true, 64.0, CX + 40, CY, true);
        XaeroMinimapProjection.readAxisProbe(false, 64.0, CX, CY + 40, true);
        XaeroMinimapProjection.readAxisProbe(true, 16.0, CX + 32, CY, false);
        XaeroMinimapProjection.readAxisProbe(false, 16.0, CX, CY + 32, !zProbeAt16);
        XaeroMinimapProjection.readAxisProbe(true, 4.0, CX + 8, CY, false);
        XaeroMinimapProjection.readAxisProbe(false, 4.0, CX, CY + 8, false);
        double[][] edges = {{CX + 40, CY}, {CX - 40, CY}, {CX, CY + 40}, {CX, CY - 40}};
        for (int i = 0; i < clampedEdges; i++) {
            XaeroMinimapProjection.readEdge(edges[i][0], edges[i][1], true);
        }
        XaeroMinimapProjection.readEdge(CX + 10, CY, false); // on the map: says nothing of its border
    }

    private static double[] transform() {
        return new double[] {XaeroMinimapProjection.m00(), XaeroMinimapProjection.m01(), XaeroMinimapProjection.m02(),
                XaeroMinimapProjection.m10(), XaeroMinimapProjection.m11(), XaeroMinimapProjection.m12()};
    }

    @Test
    void solvesWorldToLocalFromTheLargestUnclampedProbesWithThePoseDividedOut() {
        northUpFrame(new Matrix4f().scaling(0.5f), 4, true);

        assertTrue(XaeroMinimapProjection.ready());
        // 2 px a block through a pose of 0.5: 4 local units a block, the anchor at local (0, 0).
        assertArrayEquals(new double[] {4, 0, -400, 0, 4, 80}, transform(), 1e-9);
        assertEquals(2.0, XaeroMinimapProjection.localPerScreenPx(), 1e-9);
        assertArrayEquals(new double[] {-80, -80, 80, 80}, new double[] {
                XaeroMinimapProjection.localClipMinX(), XaeroMinimapProjection.localClipMinY(),
                XaeroMinimapProjection.localClipMaxX(), XaeroMinimapProjection.localClipMaxY()}, 1e-9);

        // A map that is not north-up: world +X drawn downwards and +Z drawn to the left, 1 px a block, identity pose.
        XaeroMinimapProjection.beginFrame(0, 0);
        XaeroMinimapProjection.readCentre(new Matrix4f(), CX, CY);
        XaeroMinimapProjection.readAxisProbe(true, 64.0, CX, CY + 64, false);
        XaeroMinimapProjection.readAxisProbe(false, 64.0, CX - 64, CY, false);
        XaeroMinimapProjection.readEdge(CX + 70, CY, true);
        XaeroMinimapProjection.readEdge(CX - 70, CY, true);
        XaeroMinimapProjection.readEdge(CX, CY + 70, true);
        XaeroMinimapProjection.readEdge(CX, CY - 70, true);

        assertTrue(XaeroMinimapProjection.ready());
        assertArrayEquals(new double[] {0, -1, 0, 1, 0, 0}, transform(), 1e-9);
    }

    @Test
    void isNotReadyWithoutEnoughReadings() {
        Matrix4f pose = new Matrix4f().scaling(0.5f);

        northUpFrame(pose, 3, true);
        assertFalse(XaeroMinimapProjection.ready(), "three clamped edges leave the clip open");

        northUpFrame(pose, 4, false);
        // X usable at 16 and 4, Z only at 4: the 4-block pair is used.
        assertTrue(XaeroMinimapProjection.ready());
        northUpFrame(pose, 4, false);
        XaeroMinimapProjection.readAxisProbe(false, 4.0, CX, CY + 8, true);
        assertFalse(XaeroMinimapProjection.ready(), "no distance with both axis probes on the map");

        northUpFrame(new Matrix4f().scaling(1f, 0f, 1f), 4, true);
        assertFalse(XaeroMinimapProjection.ready(), "a singular pose cannot be divided out");

        northUpFrame(pose, 4, true);
        assertTrue(XaeroMinimapProjection.ready());
        XaeroMinimapProjection.beginFrame(100, -20);
        XaeroMinimapProjection.readCentre(pose, CX, CY);
        assertFalse(XaeroMinimapProjection.ready(), "a new frame drops the last one's readings");
    }
}
