package bili.dongsz.howtogo.client;

import bili.dongsz.howtogo.RoadConfig;
import bili.dongsz.howtogo.road.RoadClass;
import bili.dongsz.howtogo.road.RoadCurve;
import bili.dongsz.howtogo.road.RoadNetwork;
import bili.dongsz.howtogo.road.RoadSegment;

import java.util.List;
import java.util.function.ToDoubleFunction;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.GuiGraphicsExtractor;

/**
 * Colored flat geometry for the map, the HUD and the screens: strokes, discs, triangles, stars,
 * markers and rounded boxes, written as vertices into a {@link VertexSink}.
 *
 * <p>Vertices go in groups of four: a quad, or a triangle whose last two corners are equal, the
 * way {@link StrokeOutline} stores its output. Every stroke is built by {@link StrokeOutline}.</p>
 *
 * <p>The path and network methods take six numbers after the sink: an affine world-to-screen
 * transform, {@code x' = m00·x + m01·z + m02} and {@code y' = m10·x + m11·z + m12}. Their
 * half-width is in screen units, and nothing they emit lies outside the clip box
 * {@code (minX, minY, maxX, maxY)}.</p>
 *
 * <p>Colors are ARGB ints; an explicit alpha (0 to 255) multiplies the color's own alpha. The
 * scratch buffers are shared, so drawing happens on the render thread only.</p>
 */
public final class HudDraw {

    /** Receives colored vertices, four to a quad. */
    public interface VertexSink {
        void vertex(double x, double y, int r, int g, int b, int a);
    }

    /** One open block of vertices: emit into {@link #sink}, then close it with {@code endBlock}. */
    public static final class Drawing {
        public final VertexSink sink;
        private final HudBatchNewer newer;
        private final HudBatchLegacy legacy;

        private Drawing(HudBatchNewer newer, HudBatchLegacy legacy) {
            this.sink = newer != null ? newer : legacy;
            this.newer = newer;
            this.legacy = legacy;
        }
    }

    /** Corners of a clipped quad: a quad or triangle cut by four edges has at most eight. */
    private static final int MAX_CLIPPED = 12;

    private static final StrokeOutline STROKE = new StrokeOutline();
    private static double[] pathXs = new double[64];
    private static double[] pathYs = new double[64];
    private static final double[] clipXs = new double[MAX_CLIPPED];
    private static final double[] clipYs = new double[MAX_CLIPPED];
    private static final double[] spareXs = new double[MAX_CLIPPED];
    private static final double[] spareYs = new double[MAX_CLIPPED];

    private HudDraw() {
    }

    // -- Blocks --

    /** Opens a block over the gui graphics; everything emitted is submitted at once by endBlock. */
    public static Drawing beginBlock(GuiGraphicsExtractor graphics) {
        return new Drawing(HudBatchNewer.beginBatch(graphics), null);
    }

    public static void endBlock(GuiGraphicsExtractor graphics, Drawing drawing) {
        drawing.newer.end(graphics);
    }

    /** The same pair for the older gui graphics, which the minimap renderer draws through. */
    public static Drawing beginBlock(GuiGraphics graphics) {
        return new Drawing(null, HudBatchLegacy.beginBatch(graphics));
    }

    public static void endBlock(GuiGraphics graphics, Drawing drawing) {
        drawing.legacy.end(graphics);
    }

    // -- Shapes in screen space --

    /** A stroke from one point to another with round caps; half the stroke width is given. */
    public static void emitLine(VertexSink sink, double x0, double y0, double x1, double y1,
                                double halfWidth, int color, int alpha) {
        ensurePath(2);
        pathXs[0] = x0;
        pathYs[0] = y0;
        pathXs[1] = x1;
        pathYs[1] = y1;
        stroke(sink, 2, halfWidth, color, alpha,
                Double.NEGATIVE_INFINITY, Double.NEGATIVE_INFINITY,
                Double.POSITIVE_INFINITY, Double.POSITIVE_INFINITY);
    }

    /** A filled circle as a fan of triangles. */
    public static void emitDisc(VertexSink sink, double cx, double cy, double radius, int color, int alpha) {
        if (!(radius > 0.0)) {
            return;
        }
        int a = alpha(color, alpha);
        // More slices for larger discs: a 2 px dot gets 12, anything from 12 px on gets 48.
        int slices = Math.max(12, Math.min(48, (int) Math.ceil(radius * 4.0)));
        double previousX = cx + radius;
        double previousY = cy;
        for (int i = 1; i <= slices; i++) {
            double angle = Math.PI * 2.0 * i / slices;
            double x = cx + Math.cos(angle) * radius;
            double y = cy + Math.sin(angle) * radius;
            triangle(sink, cx, cy, previousX, previousY, x, y, color, a);
            previousX = x;
            previousY = y;
        }
    }

    /** A filled triangle in the color's own alpha. */
    public static void emitTriangle(VertexSink sink, double x0, double y0, double x1, double y1,
                                    double x2, double y2, int color) {
        triangle(sink, x0, y0, x1, y1, x2, y2, color, color >>> 24);
    }

    /** A five-pointed star, one point up; {@code radius} reaches the points. */
    public static void emitStar(VertexSink sink, double cx, double cy, double radius, int color) {
        if (!(radius > 0.0)) {
            return;
        }
        int a = color >>> 24;
        // The inner corners sit where a regular star's edges cross: 0.382 of the outer radius.
        double inner = radius * 0.382;
        for (int i = 0; i < 5; i++) {
            // Screen y grows downward, so -90 degrees is up.
            double tip = -Math.PI / 2.0 + i * Math.PI * 2.0 / 5.0;
            double before = tip - Math.PI / 5.0;
            double after = tip + Math.PI / 5.0;
            // Centre, inner corner, point, inner corner: a convex kite per point.
            quad(sink,
                    cx, cy,
                    cx + Math.cos(before) * inner, cy + Math.sin(before) * inner,
                    cx + Math.cos(tip) * radius, cy + Math.sin(tip) * radius,
                    cx + Math.cos(after) * inner, cy + Math.sin(after) * inner,
                    color, a);
        }
    }

    /** A place on the map: a colored dot on a one-pixel backdrop ring. */
    public static void emitPlaceMarker(VertexSink sink, double cx, double cy, double radius, int color) {
        emitDisc(sink, cx, cy, radius + 1.0, UiTheme.markerBackdrop(), 255);
        emitDisc(sink, cx, cy, radius, color, 255);
    }

    // -- Paths and networks through the world-to-screen transform --

    /** A polyline of world {x, z} points. */
    public static void emitPath(VertexSink sink, List<double[]> points,
                                double m00, double m01, double m02, double m10, double m11, double m12,
                                double halfWidth, int color, int alpha,
                                double minX, double minY, double maxX, double maxY) {
        if (points == null || points.size() < 2) {
            return;
        }
        ensurePath(points.size());
        int count = 0;
        for (double[] point : points) {
            if (point == null) {
                continue;
            }
            pathXs[count] = m00 * point[0] + m01 * point[1] + m02;
            pathYs[count] = m10 * point[0] + m11 * point[1] + m12;
            count++;
        }
        stroke(sink, count, halfWidth, color, alpha, minX, minY, maxX, maxY);
    }

    /** A road segment, along its curve when it has one, else along its vertices. */
    public static void emitPath(VertexSink sink, RoadSegment segment,
                                double m00, double m01, double m02, double m10, double m11, double m12,
                                double halfWidth, int color, int alpha,
                                double minX, double minY, double maxX, double maxY) {
        int count = loadSegment(segment, m00, m01, m02, m10, m11, m12, null);
        stroke(sink, count, halfWidth, color, alpha, minX, minY, maxX, maxY);
    }

    /** Every segment of the network, each in its class's configured color. */
    public static void emitNetwork(VertexSink sink, RoadNetwork network,
                                   double m00, double m01, double m02, double m10, double m11, double m12,
                                   double halfWidth, int alpha,
                                   double minX, double minY, double maxX, double maxY) {
        emitNetwork(sink, network, m00, m01, m02, m10, m11, m12, halfWidth, alpha,
                minX, minY, maxX, maxY, null);
    }

    /**
     * As above, with each segment's half-width from its class; {@code halfWidth} stands in where
     * the function gives no positive width.
     */
    public static void emitNetwork(VertexSink sink, RoadNetwork network,
                                   double m00, double m01, double m02, double m10, double m11, double m12,
                                   double halfWidth, int alpha,
                                   double minX, double minY, double maxX, double maxY,
                                   ToDoubleFunction<RoadClass> halfWidthOf) {
        emitNetworkInBox(sink, network, m00, m01, m02, m10, m11, m12, halfWidth, alpha,
                minX, minY, maxX, maxY, Double.NEGATIVE_INFINITY, Double.NEGATIVE_INFINITY,
                Double.POSITIVE_INFINITY, Double.POSITIVE_INFINITY, halfWidthOf);
    }

    /** Only the segments whose world bounds meet the world box {@code (wx0, wz0)–(wx1, wz1)}. */
    public static void emitNetworkInBox(VertexSink sink, RoadNetwork network,
                                        double m00, double m01, double m02, double m10, double m11, double m12,
                                        double halfWidth, int alpha,
                                        double minX, double minY, double maxX, double maxY,
                                        double wx0, double wz0, double wx1, double wz1) {
        emitNetworkInBox(sink, network, m00, m01, m02, m10, m11, m12, halfWidth, alpha,
                minX, minY, maxX, maxY, wx0, wz0, wx1, wz1, null);
    }

    /** As above, with each segment's half-width from its class as in {@code emitNetwork}. */
    public static void emitNetworkInBox(VertexSink sink, RoadNetwork network,
                                        double m00, double m01, double m02, double m10, double m11, double m12,
                                        double halfWidth, int alpha,
                                        double minX, double minY, double maxX, double maxY,
                                        double wx0, double wz0, double wx1, double wz1,
                                        ToDoubleFunction<RoadClass> halfWidthOf) {
        if (network == null) {
            return;
        }
        double[] worldBox = {wx0, wz0, wx1, wz1};
        // Colors are read from the config once per class, not once per segment.
        Integer[] colors = new Integer[RoadClass.values().length];
        // A snapshot, so a store that changes the network meanwhile cannot break the iteration.
        for (RoadSegment segment : network.segmentsSnapshot()) {
            int count = loadSegment(segment, m00, m01, m02, m10, m11, m12, worldBox);
            if (count < 2) {
                continue;
            }
            RoadClass roadClass = segment.roadClass();
            int color = 0xFFFFFFFF;
            double half = halfWidth;
            if (roadClass != null) {
                if (colors[roadClass.ordinal()] == null) {
                    colors[roadClass.ordinal()] = RoadConfig.roadColor(roadClass);
                }
                color = colors[roadClass.ordinal()];
                if (halfWidthOf != null) {
                    double own = halfWidthOf.applyAsDouble(roadClass);
                    if (own > 0.0) {
                        half = own;
                    }
                }
            }
            stroke(sink, count, half, color, alpha, minX, minY, maxX, maxY);
        }
    }

    /**
     * Writes the segment's screen points into the path buffers and returns their count; 0 when
     * there is no segment, or when a world box is given and the segment's bounds miss it.
     */
    private static int loadSegment(RoadSegment segment,
                                   double m00, double m01, double m02, double m10, double m11, double m12,
                                   double[] worldBox) {
        if (segment == null) {
            return 0;
        }
        RoadCurve curve = segment.curve();
        int count = curve != null ? curve.size() : segment.vertexCount();
        if (count < 2) {
            return 0;
        }
        ensurePath(count);
        double lowX = Double.POSITIVE_INFINITY;
        double lowZ = Double.POSITIVE_INFINITY;
        double highX = Double.NEGATIVE_INFINITY;
        double highZ = Double.NEGATIVE_INFINITY;
        for (int i = 0; i < count; i++) {
            double x = curve != null ? curve.x(i) : segment.x(i);
            double z = curve != null ? curve.z(i) : segment.z(i);
            lowX = Math.min(lowX, x);
            lowZ = Math.min(lowZ, z);
            highX = Math.max(highX, x);
            highZ = Math.max(highZ, z);
            pathXs[i] = m00 * x + m01 * z + m02;
            pathYs[i] = m10 * x + m11 * z + m12;
        }
        if (worldBox != null && (highX < worldBox[0] || lowX > worldBox[2]
                || highZ < worldBox[1] || lowZ > worldBox[3])) {
            return 0;
        }
        return count;
    }

    /** Strokes the first {@code count} points of the path buffers, clipped to the box. */
    private static void stroke(VertexSink sink, int count, double halfWidth, int color, int alpha,
                               double minX, double minY, double maxX, double maxY) {
        if (count < 2 || !(halfWidth > 0.0) || !(maxX > minX) || !(maxY > minY)) {
            return;
        }
        double lowX = Double.POSITIVE_INFINITY;
        double lowY = Double.POSITIVE_INFINITY;
        double highX = Double.NEGATIVE_INFINITY;
        double highY = Double.NEGATIVE_INFINITY;
        for (int i = 0; i < count; i++) {
            lowX = Math.min(lowX, pathXs[i]);
            lowY = Math.min(lowY, pathYs[i]);
            highX = Math.max(highX, pathXs[i]);
            highY = Math.max(highY, pathYs[i]);
        }
        // A miter reaches at most MITER_LIMIT half-widths past a point, so a path whose padded
        // bounds miss the box draws nothing there and is skipped whole.
        double reach = halfWidth * StrokeOutline.MITER_LIMIT;
        if (highX + reach < minX || lowX - reach > maxX || highY + reach < minY || lowY - reach > maxY) {
            return;
        }
        int a = alpha(color, alpha);
        if (a == 0) {
            return;
        }
        STROKE.build(pathXs, pathYs, count, halfWidth);
        double[] values = STROKE.coordinates();
        int quads = STROKE.quadCount();
        for (int q = 0; q < quads; q++) {
            clippedQuad(sink, values, q * StrokeOutline.VALUES_PER_QUAD, color, a, minX, minY, maxX, maxY);
        }
    }

    /**
     * Emits one quad (or triangle stored as a quad) of {@code values} from {@code at}: as it is
     * when it lies inside the box, not at all when it lies outside, else cut to the box
     * (Sutherland–Hodgman) and emitted again as a fan of quads and a triangle.
     */
    private static void clippedQuad(VertexSink sink, double[] values, int at, int color, int a,
                                    double minX, double minY, double maxX, double maxY) {
        boolean triangle = values[at + 4] == values[at + 6] && values[at + 5] == values[at + 7];
        int corners = triangle ? 3 : 4;
        double lowX = Double.POSITIVE_INFINITY;
        double lowY = Double.POSITIVE_INFINITY;
        double highX = Double.NEGATIVE_INFINITY;
        double highY = Double.NEGATIVE_INFINITY;
        for (int c = 0; c < corners; c++) {
            double x = values[at + c * 2];
            double y = values[at + c * 2 + 1];
            clipXs[c] = x;
            clipYs[c] = y;
            lowX = Math.min(lowX, x);
            lowY = Math.min(lowY, y);
            highX = Math.max(highX, x);
            highY = Math.max(highY, y);
        }
        if (lowX >= minX && highX <= maxX && lowY >= minY && highY <= maxY) {
            quad(sink, values[at], values[at + 1], values[at + 2], values[at + 3],
                    values[at + 4], values[at + 5], values[at + 6], values[at + 7], color, a);
            return;
        }
        if (highX <= minX || lowX >= maxX || highY <= minY || lowY >= maxY) {
            return;
        }

        int n = corners;
        n = clipEdge(clipXs, clipYs, n, spareXs, spareYs, 0, minX);
        n = clipEdge(spareXs, spareYs, n, clipXs, clipYs, 1, maxX);
        n = clipEdge(clipXs, clipYs, n, spareXs, spareYs, 2, minY);
        n = clipEdge(spareXs, spareYs, n, clipXs, clipYs, 3, maxY);
        if (n < 3) {
            return;
        }
        // The clipped polygon is convex, so a fan from its first corner covers it: two triangles
        // to a quad, and a last triangle when one corner is left over.
        int i = 1;
        for (; i + 2 < n; i += 2) {
            quad(sink, clipXs[0], clipYs[0], clipXs[i], clipYs[i],
                    clipXs[i + 1], clipYs[i + 1], clipXs[i + 2], clipYs[i + 2], color, a);
        }
        if (i + 1 < n) {
            triangle(sink, clipXs[0], clipYs[0], clipXs[i], clipYs[i], clipXs[i + 1], clipYs[i + 1], color, a);
        }
    }

    /**
     * One Sutherland–Hodgman pass: keeps the part of the polygon on the inside of one box edge.
     * Edges are 0 = left (x ≥ bound), 1 = right (x ≤ bound), 2 = top (y ≥ bound), 3 = bottom
     * (y ≤ bound). Returns the output's corner count.
     */
    private static int clipEdge(double[] inXs, double[] inYs, int n, double[] outXs, double[] outYs,
                                int edge, double bound) {
        int out = 0;
        for (int i = 0; i < n; i++) {
            double x0 = inXs[i];
            double y0 = inYs[i];
            double x1 = inXs[(i + 1) % n];
            double y1 = inYs[(i + 1) % n];
            boolean in0 = inside(x0, y0, edge, bound);
            boolean in1 = inside(x1, y1, edge, bound);
            if (in0) {
                outXs[out] = x0;
                outYs[out] = y0;
                out++;
            }
            if (in0 != in1) {
                // The edge crosses the bound; its crossing point joins the output.
                if (edge < 2) {
                    double t = (bound - x0) / (x1 - x0);
                    outXs[out] = bound;
                    outYs[out] = y0 + (y1 - y0) * t;
                } else {
                    double t = (bound - y0) / (y1 - y0);
                    outXs[out] = x0 + (x1 - x0) * t;
                    outYs[out] = bound;
                }
                out++;
            }
        }
        return out;
    }

    private static boolean inside(double x, double y, int edge, double bound) {
        return switch (edge) {
            case 0 -> x >= bound;
            case 1 -> x <= bound;
            case 2 -> y >= bound;
            default -> y <= bound;
        };
    }

    // -- Rounded boxes on the gui graphics --

    /** A filled box with round corners; the radius is cut to half the shorter side. */
    public static void fillRounded(GuiGraphicsExtractor graphics, int x0, int y0, int x1, int y1,
                                   int radius, int color) {
        if (x1 <= x0 || y1 <= y0) {
            return;
        }
        double r = Math.max(0.0, Math.min(radius, Math.min(x1 - x0, y1 - y0) / 2.0));
        int a = color >>> 24;
        Drawing drawing = beginBlock(graphics);
        VertexSink sink = drawing.sink;
        rect(sink, x0, y0 + r, x1, y1 - r, color, a);
        if (r > 0.0) {
            rect(sink, x0 + r, y0, x1 - r, y0 + r, color, a);
            rect(sink, x0 + r, y1 - r, x1 - r, y1, color, a);
            corners(sink, x0, y0, x1, y1, r, 0.0, color, a);
        }
        endBlock(graphics, drawing);
    }

    /** A one-pixel edge just inside the box, with round corners as in {@link #fillRounded}. */
    public static void outlineRounded(GuiGraphicsExtractor graphics, int x0, int y0, int x1, int y1,
                                      int radius, int color) {
        if (x1 <= x0 || y1 <= y0) {
            return;
        }
        double r = Math.max(0.0, Math.min(radius, Math.min(x1 - x0, y1 - y0) / 2.0));
        int a = color >>> 24;
        Drawing drawing = beginBlock(graphics);
        VertexSink sink = drawing.sink;
        if (r < 1.0) {
            // Square corners: the top and bottom rows run the full width and the sides fit
            // between them, so no pixel is covered twice.
            rect(sink, x0, y0, x1, y0 + 1, color, a);
            rect(sink, x0, y1 - 1, x1, y1, color, a);
            rect(sink, x0, y0 + 1, x0 + 1, y1 - 1, color, a);
            rect(sink, x1 - 1, y0 + 1, x1, y1 - 1, color, a);
        } else {
            rect(sink, x0 + r, y0, x1 - r, y0 + 1, color, a);
            rect(sink, x0 + r, y1 - 1, x1 - r, y1, color, a);
            rect(sink, x0, y0 + r, x0 + 1, y1 - r, color, a);
            rect(sink, x1 - 1, y0 + r, x1, y1 - r, color, a);
            corners(sink, x0, y0, x1, y1, r, r - 1.0, color, a);
        }
        endBlock(graphics, drawing);
    }

    /** The round dot that leads a list row, {@code size} pixels across from its top-left corner. */
    public static void drawRowMarker(GuiGraphicsExtractor graphics, int x, int y, int size, int color) {
        fillRounded(graphics, x, y, x + size, y + size, size, color);
    }

    /**
     * The box's four quarter-circle corners of radius {@code r}, each the ring down to radius
     * {@code inner}: an inner radius of 0 fills them, as triangles whose last two corners are equal.
     */
    private static void corners(VertexSink sink, int x0, int y0, int x1, int y1, double r, double inner,
                                int color, int a) {
        int steps = cornerSteps(r);
        for (int corner = 0; corner < 4; corner++) {
            double cx = corner == 0 || corner == 3 ? x0 + r : x1 - r;
            double cy = corner < 2 ? y0 + r : y1 - r;
            double start = cornerStart(corner);
            for (int i = 0; i < steps; i++) {
                double from = start + Math.PI / 2.0 * i / steps;
                double to = start + Math.PI / 2.0 * (i + 1) / steps;
                // A slice of the ring between the outer and the inner arc.
                quad(sink,
                        cx + Math.cos(from) * r, cy + Math.sin(from) * r,
                        cx + Math.cos(to) * r, cy + Math.sin(to) * r,
                        cx + Math.cos(to) * inner, cy + Math.sin(to) * inner,
                        cx + Math.cos(from) * inner, cy + Math.sin(from) * inner,
                        color, a);
            }
        }
    }

    /** Slices per quarter circle: about one per 0.7 px of radius, from 2 to 12. */
    private static int cornerSteps(double r) {
        return Math.max(2, Math.min(12, (int) Math.ceil(r * 1.5)));
    }

    /**
     * Where a corner's quarter arc starts, in screen angles (y grows downward): corners go
     * top-left, top-right, bottom-right, bottom-left.
     */
    private static double cornerStart(int corner) {
        return switch (corner) {
            case 0 -> Math.PI;
            case 1 -> Math.PI * 1.5;
            case 2 -> 0.0;
            default -> Math.PI / 2.0;
        };
    }

    // -- Vertices --

    /** The color's alpha scaled by an alpha of 0 to 255, rounded. */
    private static int alpha(int color, int alpha) {
        int scale = Math.max(0, Math.min(255, alpha));
        return ((color >>> 24) * scale + 127) / 255;
    }

    private static void rect(VertexSink sink, double x0, double y0, double x1, double y1, int color, int a) {
        if (x1 <= x0 || y1 <= y0) {
            return;
        }
        quad(sink, x0, y0, x0, y1, x1, y1, x1, y0, color, a);
    }

    private static void triangle(VertexSink sink, double x0, double y0, double x1, double y1,
                                 double x2, double y2, int color, int a) {
        quad(sink, x0, y0, x1, y1, x2, y2, x2, y2, color, a);
    }

    private static void quad(VertexSink sink, double x0, double y0, double x1, double y1,
                             double x2, double y2, double x3, double y3, int color, int a) {
        int r = (color >> 16) & 0xFF;
        int g = (color >> 8) & 0xFF;
        int b = color & 0xFF;
        sink.vertex(x0, y0, r, g, b, a);
        sink.vertex(x1, y1, r, g, b, a);
        sink.vertex(x2, y2, r, g, b, a);
        sink.vertex(x3, y3, r, g, b, a);
    }

    private static void ensurePath(int count) {
        if (pathXs.length < count) {
            int capacity = Math.max(count, pathXs.length * 2);
            pathXs = new double[capacity];
            pathYs = new double[capacity];
        }
    }
}
