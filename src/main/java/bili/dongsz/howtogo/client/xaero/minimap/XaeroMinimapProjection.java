package bili.dongsz.howtogo.client.xaero.minimap;

import bili.dongsz.howtogo.HowToGo;

import java.util.Arrays;

import org.joml.Matrix4f;

/**
 * Derives the world → map transform of Xaero's minimap from the screen positions at which Xaero's
 * own renderer draws a set of probe elements, read via {@link XaeroMinimapRouteReader}. This class
 * only does the arithmetic on those readings.
 *
 * <p>Each frame needs the centre probe (with the linear part of its pose), at least four clamped
 * edge probes bounding the map rectangle, and one distance in {@link #PROBE_DISTANCES} at which both
 * the X and the Z probe were drawn unclamped.
 */
final class XaeroMinimapProjection {

    /** Axis probe distances in blocks, tried in this order. */
    static final double[] PROBE_DISTANCES = {64.0, 16.0, 4.0};

    /** Distance of the cardinal edge probes, far enough for them to be clamped to the map's edge. */
    static final double EDGE_PROBE_DISTANCE = 100_000.0;

    /**
     * Every per-distance array below is sized by this, so index i always refers to
     * PROBE_DISTANCES[i].
     */
    private static final int PROBE_COUNT = PROBE_DISTANCES.length;

    /** Player position the frame's probes are placed around. */
    private static double anchorX;
    private static double anchorZ;
    private static boolean haveAnchor;

    /** Screen position of the centre probe. */
    private static double centreScreenX;
    private static double centreScreenY;
    private static boolean haveCentre;

    /** Linear part of the pose the centre probe was drawn with. */
    private static double pl00, pl01, pl10, pl11;
    private static boolean haveLinear;

    /**
     * Screen positions are written only when the probe is usable; for an unusable probe the
     * previous values stay, and the usable flag is what guards them.
     */
    private static final double[] xProbeScreenX = new double[PROBE_COUNT];
    private static final double[] xProbeScreenY = new double[PROBE_COUNT];
    private static final boolean[] xProbeUsable = new boolean[PROBE_COUNT];
    private static final double[] zProbeScreenX = new double[PROBE_COUNT];
    private static final double[] zProbeScreenY = new double[PROBE_COUNT];
    private static final boolean[] zProbeUsable = new boolean[PROBE_COUNT];

    private static int edgeCount;
    /**
     * The edge bounds start at the opposite infinities so the first clamped edge sets both min and
     * max; beginFrame resets them this way again.
     */
    private static double edgeMinScreenX = Double.POSITIVE_INFINITY;
    private static double edgeMinScreenY = Double.POSITIVE_INFINITY;
    private static double edgeMaxScreenX = Double.NEGATIVE_INFINITY;
    private static double edgeMaxScreenY = Double.NEGATIVE_INFINITY;

    /**
     * calculated makes ready() solve at most once per frame; prepared holds that solve's result
     * until the next beginFrame.
     */
    private static boolean calculated;
    private static boolean prepared;

    /** Index into {@link #PROBE_DISTANCES} that scaled the transform, or -1 while not ready. */
    private static int chosenProbe = -1;

    /** sqrt(|det Pl|): the scale of the pose's linear part. */
    private static double poseScale;

    /** Local map units per screen px. */
    private static double localPerScreen;

    /** Screen px per world block, for the log lines. */
    private static double screenPerBlock;

    /**
     * Affine world → local map transform: local = M·(world − anchor), with the anchor term folded
     * into m02 and m12.
     */
    private static double m00, m01, m02, m10, m11, m12;

    private static double screenClipMinX, screenClipMinY, screenClipMaxX, screenClipMaxY;
    private static double localClipMinX, localClipMinY, localClipMaxX, localClipMaxY;

    /**
     * Minimum movement, in whole px, of any clip edge before the clip line is logged again.
     */
    private static final int MATERIAL_RECT_CHANGE_PX = 4;

    private static boolean loggedActive;
    private static boolean diagnosed;
    private static boolean reportedIncomplete;
    private static double lastProbe = Double.NaN;
    private static int lastClipMinX = Integer.MIN_VALUE;
    private static int lastClipMinY = Integer.MIN_VALUE;
    private static int lastClipMaxX = Integer.MIN_VALUE;
    private static int lastClipMaxY = Integer.MIN_VALUE;

    private XaeroMinimapProjection() {}

    /**
     * Starts one render pass around the player's position and drops the previous frame's readings.
     */
    static void beginFrame(double worldX, double worldZ) {
        anchorX = worldX;
        anchorZ = worldZ;
        haveAnchor = true;
        haveCentre = false;
        haveLinear = false;
        // Clearing the flags is enough: screen values of unusable probes are never read.
        Arrays.fill(xProbeUsable, false);
        Arrays.fill(zProbeUsable, false);
        edgeCount = 0;
        edgeMinScreenX = edgeMinScreenY = Double.POSITIVE_INFINITY;
        edgeMaxScreenX = edgeMaxScreenY = Double.NEGATIVE_INFINITY;
        calculated = false;
        prepared = false;
        chosenProbe = -1;
    }

    /**
     * Reads the centre probe: its screen position and the linear part of the pose it was drawn with.
     */
    static void readCentre(Matrix4f pose, double screenX, double screenY) {
        pl00 = pose.m00();
        pl01 = pose.m01();
        pl10 = pose.m10();
        pl11 = pose.m11();
        haveLinear = true;
        centreScreenX = screenX;
        centreScreenY = screenY;
        haveCentre = true;
    }

    /**
     * Reads one axis probe at {@code distance} blocks. A probe clamped to the map's edge is marked
     * unusable; a distance not in {@link #PROBE_DISTANCES} is ignored.
     */
    static void readAxisProbe(boolean alongX, double distance, double screenX, double screenY, boolean outsideClip) {
        // Exact comparison, which matches only when the caller passes the same double taken from
        // PROBE_DISTANCES.
        int index = probeIndex(distance);
        if (index < 0) {
            return;
        }
        boolean usable = !outsideClip;
        if (alongX) {
            xProbeUsable[index] = usable;
            if (usable) {
                xProbeScreenX[index] = screenX;
                xProbeScreenY[index] = screenY;
            }
        } else {
            zProbeUsable[index] = usable;
            if (usable) {
                zProbeScreenX[index] = screenX;
                zProbeScreenY[index] = screenY;
            }
        }
    }

    /**
     * Collects one edge probe. Only the clamped ones are kept; together they bound the map
     * rectangle on screen.
     */
    static void readEdge(double screenX, double screenY, boolean outsideClip) {
        // An unclamped edge probe lies inside the map and tells nothing about its border.
        if (!outsideClip) {
            return;
        }
        edgeCount++;
        edgeMinScreenX = Math.min(edgeMinScreenX, screenX);
        edgeMinScreenY = Math.min(edgeMinScreenY, screenY);
        edgeMaxScreenX = Math.max(edgeMaxScreenX, screenX);
        edgeMaxScreenY = Math.max(edgeMaxScreenY, screenY);
    }

    /**
     * Solves the transform on the first call of a frame. A false value means the transform is not
     * available and no map coordinate should be produced.
     */
    static boolean ready() {
        if (!calculated) {
            calculate();
        }
        return prepared;
    }

    static double m00() {
        return m00;
    }

    static double m01() {
        return m01;
    }

    static double m02() {
        return m02;
    }

    static double m10() {
        return m10;
    }

    static double m11() {
        return m11;
    }

    static double m12() {
        return m12;
    }

    static double localClipMinX() {
        return localClipMinX;
    }

    static double localClipMinY() {
        return localClipMinY;
    }

    static double localClipMaxX() {
        return localClipMaxX;
    }

    static double localClipMaxY() {
        return localClipMaxY;
    }

    static double localPerScreenPx() {
        return localPerScreen;
    }

    private static void calculate() {
        calculated = true;
        prepared = false;
        solve();
        // reportedIncomplete is never reset, so this diagnostic appears at most once per run,
        // whatever later frames do.
        if (!prepared && !reportedIncomplete) {
            reportedIncomplete = true;
            int pairs = 0;
            for (int i = 0; i < PROBE_COUNT; i++) {
                if (xProbeUsable[i] && zProbeUsable[i]) {
                    pairs++;
                }
            }
            HowToGo.diagnostic(
                    "[HowToGo] minimap overlay: projection not ready"
                            + " (centre={}, linear={}, edges={}/4, probe pairs={})",
                    haveCentre,
                    haveLinear,
                    edgeCount,
                    pairs);
        }
    }

    /**
     * Solves the transform from the first distance that produced a usable pair of axis probes,
     * dividing out the linear part of the pose the map is drawn with.
     */
    private static void solve() {
        // Four clamped edges are needed to bound the rectangle in both screen axes; fewer leaves
        // the clip undefined.
        if (!haveAnchor || !haveCentre || !haveLinear || edgeCount < 4) {
            return;
        }
        int chosen = -1;
        // The first usable pair wins, so with {64, 16, 4} the largest distance that stayed on the
        // map is used.
        for (int i = 0; i < PROBE_COUNT; i++) {
            if (xProbeUsable[i] && zProbeUsable[i]) {
                chosen = i;
                break;
            }
        }
        if (chosen < 0) {
            return;
        }
        double d = PROBE_DISTANCES[chosen];

        // Screen px per block along world X (lx) and Z (lz). Example: an X probe at 64 blocks
        // drawn 128 px right of centre gives lx0 = 2, lx1 = 0.
        double lx0 = (xProbeScreenX[chosen] - centreScreenX) / d;
        double lx1 = (xProbeScreenY[chosen] - centreScreenY) / d;
        double lz0 = (zProbeScreenX[chosen] - centreScreenX) / d;
        double lz1 = (zProbeScreenY[chosen] - centreScreenY) / d;
        if (!isFinite(lx0) || !isFinite(lz0) || !isFinite(lx1) || !isFinite(lz1)) {
            return;
        }

        // A near-singular pose cannot be inverted; the frame is left not ready.
        double det = pl00 * pl11 - pl01 * pl10;
        if (Math.abs(det) < 1.0e-6) {
            return;
        }
        double s = Math.sqrt(Math.abs(det));
        if (!(s > 1.0e-6)) {
            return;
        }
        // Inverse of the 2×2 linear part: the adjugate divided by det.
        double q00 = pl11 / det;
        double q01 = -pl01 / det;
        double q10 = -pl10 / det;
        double q11 = pl00 / det;

        // M = Q·L: block offsets to local map units, with the pose divided out.
        double mi00 = q00 * lx0 + q01 * lx1;
        double mi01 = q00 * lz0 + q01 * lz1;
        double mi10 = q10 * lx0 + q11 * lx1;
        double mi11 = q10 * lz0 + q11 * lz1;
        if (!isFinite(mi00) || !isFinite(mi01) || !isFinite(mi10) || !isFinite(mi11)) {
            return;
        }

        double spx = Math.sqrt(Math.abs(lx0 * lz1 - lz0 * lx1));
        if (!(spx > 0) || !isFinite(spx)) {
            return;
        }

        poseScale = s;
        // The pose is treated as a uniform scale s. Example: det = 4 gives s = 2, so 0.5 local
        // units per px.
        localPerScreen = 1.0 / s;
        screenPerBlock = spx;
        chosenProbe = chosen;

        m00 = mi00;
        m01 = mi01;
        // These terms send the anchor, the player, to local (0, 0).
        m02 = -(mi00 * anchorX + mi01 * anchorZ);
        m10 = mi10;
        m11 = mi11;
        m12 = -(mi10 * anchorX + mi11 * anchorZ);

        screenClipMinX = edgeMinScreenX;
        screenClipMinY = edgeMinScreenY;
        screenClipMaxX = edgeMaxScreenX;
        screenClipMaxY = edgeMaxScreenY;

        // Screen px to local map units: a pure scale about the centre.
        localClipMinX = (screenClipMinX - centreScreenX) / s;
        localClipMinY = (screenClipMinY - centreScreenY) / s;
        localClipMaxX = (screenClipMaxX - centreScreenX) / s;
        localClipMaxY = (screenClipMaxY - centreScreenY) / s;
        // A degenerate or non-finite clip rectangle leaves the projection not ready.
        if (!(localClipMaxX - localClipMinX > 1.0) || !(localClipMaxY - localClipMinY > 1.0)) {
            return;
        }

        prepared = true;
        report();
    }

    private static void report() {
        // Rounded to whole px, for the log and for change detection.
        int cminX = (int) Math.round(screenClipMinX);
        int cminY = (int) Math.round(screenClipMinY);
        int cmaxX = (int) Math.round(screenClipMaxX);
        int cmaxY = (int) Math.round(screenClipMaxY);
        int rectW = cmaxX - cminX;
        int rectH = cmaxY - cminY;

        if (!loggedActive) {
            loggedActive = true;
            HowToGo.LOGGER.info(
                    "[HowToGo] minimap overlay active: {} px/block, map rect {}x{}",
                    String.format("%.3f", screenPerBlock),
                    rectW,
                    rectH);
        }
        double chosen = PROBE_DISTANCES[chosenProbe];
        // The line is logged again only for a new probe distance or a clip edge moving at least
        // MATERIAL_RECT_CHANGE_PX, so per-frame jitter does not repeat it.
        boolean changed = !diagnosed
                || chosen != lastProbe
                || Math.abs(cminX - lastClipMinX) >= MATERIAL_RECT_CHANGE_PX
                || Math.abs(cminY - lastClipMinY) >= MATERIAL_RECT_CHANGE_PX
                || Math.abs(cmaxX - lastClipMaxX) >= MATERIAL_RECT_CHANGE_PX
                || Math.abs(cmaxY - lastClipMaxY) >= MATERIAL_RECT_CHANGE_PX;
        if (!changed) {
            return;
        }
        diagnosed = true;
        lastProbe = chosen;
        lastClipMinX = cminX;
        lastClipMinY = cminY;
        lastClipMaxX = cmaxX;
        lastClipMaxY = cmaxY;
        HowToGo.diagnostic(
                "[HowToGo] minimap overlay: scale={} px/block, clip=[{},{},{},{}]",
                String.format("%.3f", screenPerBlock),
                cminX,
                cminY,
                cmaxX,
                cmaxY);
    }

    /**
     * Returns -1 for any distance not exactly equal to a listed one.
     */
    private static int probeIndex(double distance) {
        for (int i = 0; i < PROBE_COUNT; i++) {
            if (PROBE_DISTANCES[i] == distance) {
                return i;
            }
        }
        return -1;
    }

    /**
     * False for NaN and for both infinities.
     */
    private static boolean isFinite(double value) {
        return !Double.isNaN(value) && !Double.isInfinite(value);
    }
}
