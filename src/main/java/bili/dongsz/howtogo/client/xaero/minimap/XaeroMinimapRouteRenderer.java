package bili.dongsz.howtogo.client.xaero.minimap;

import bili.dongsz.howtogo.RoadConfig;
import bili.dongsz.howtogo.client.HudDraw;
import bili.dongsz.howtogo.client.MapDisplayMode;
import bili.dongsz.howtogo.client.RoadRenderContext;
import bili.dongsz.howtogo.client.Screens;
import bili.dongsz.howtogo.road.RoadNetwork;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.MultiBufferSource;

import org.joml.Matrix4f;

import xaero.common.graphics.renderer.multitexture.MultiTextureRenderTypeRendererProvider;
import xaero.hud.minimap.element.render.MinimapElementRenderInfo;
import xaero.hud.minimap.element.render.MinimapElementRenderLocation;
import xaero.hud.minimap.element.render.MinimapElementRenderer;

/**
 * The renderer. Calibration and edge elements draw nothing; they only feed their screen
 * positions, read off the pass's pose, into {@link XaeroMinimapProjection}. Every real element
 * draws its own geometry through {@link HudDraw}, using the projection published there and
 * clipped to its local clip rectangle.
 */
public final class XaeroMinimapRouteRenderer
        extends MinimapElementRenderer<XaeroMinimapRouteElement, RoadRenderContext> {

    /** Render order among minimap element renderers. */
    private static final int ORDER = 150;

    /** Half-width of road/rail strokes, in screen px. */
    private static final double ROAD_HALF_WIDTH_PX = 0.5;

    /** Half-width of route strokes, in screen px (converted via {@link XaeroMinimapProjection#localPerScreenPx}). */
    private static final double ROUTE_HALF_WIDTH_PX = 1.3;

    /** Alpha of road/rail strokes. */
    private static final int ROAD_ALPHA = 154;
    /** Alpha of route strokes. */
    private static final int ROUTE_ALPHA = 255;
    /** Alpha of the origin/destination markers. */
    private static final int MARKER_ALPHA = 255;

    /** Marker radii, in screen px. */
    private static final double ORIGIN_RADIUS_PX = 2.0;
    private static final double DESTINATION_RADIUS_PX = 3.2;

    /** Half-size, in blocks, of the square around its anchor that a RoadWeaver network is drawn in. */
    private static final double ROADWEAVER_BOX_RADIUS = 512.0;

    public XaeroMinimapRouteRenderer(XaeroMinimapRouteReader reader,
                                     XaeroMinimapRouteProvider provider,
                                     RoadRenderContext context) {
        super(reader, provider, context);
    }

    public boolean shouldRender(MinimapElementRenderLocation location) {
        // Draw only in the over-minimap layer, and only while the minimap display is active.
        return location == MinimapElementRenderLocation.OVER_MINIMAP && drawing();
    }

    @Override
    public boolean renderElement(XaeroMinimapRouteElement element,
                                 boolean highlighted,
                                 boolean outOfBounds,
                                 double optionalDepth,
                                 float optionalScale,
                                 double renderX,
                                 double renderY,
                                 MinimapElementRenderInfo info,
                                 GuiGraphics guiGraphics,
                                 MultiBufferSource.BufferSource bufferSource) {
        // This gate is checked again per element, so no probe is read and nothing is drawn when
        // the display mode, an open screen or an unloaded world rules drawing out.
        if (!drawing()) return false;
        // Calibration and edge probes only report their screen positions and draw nothing.
        final Matrix4f pose;
        switch (element.kind()) {
            case CAL_CENTRE -> {
                if (outOfBounds) return false; // the centre probe is only read when not clamped
                pose = pose(guiGraphics);
                XaeroMinimapProjection.readCentre(pose, screenX(pose, renderX, renderY), screenY(pose, renderX, renderY));
                return false;
            }
            case CAL_X, CAL_Z -> {
                pose = pose(guiGraphics);
                // true marks an X-axis probe and false a Z-axis probe. Unlike the centre probe,
                // the clamped flag is passed on instead of being used to drop the reading.
                XaeroMinimapProjection.readAxisProbe(element.kind() == XaeroMinimapRouteElement.Kind.CAL_X, element.probeDistance(),
                        screenX(pose, renderX, renderY), screenY(pose, renderX, renderY), outOfBounds);
                return false;
            }
            case EDGE_XP, EDGE_XN, EDGE_ZP, EDGE_ZN -> {
                pose = pose(guiGraphics);
                // All four edge kinds report through the same call. The clamped flag is passed on
                // for the projection to weigh.
                XaeroMinimapProjection.readEdge(screenX(pose, renderX, renderY), screenY(pose, renderX, renderY),
                        outOfBounds);
                return false;
            }
            // Non-probe kinds fall through. pose stays unassigned here and is not read below.
            default -> { }
        }

        // Real elements draw nothing until the projection has been published.
        if (!XaeroMinimapProjection.ready()) return false;

        // Layers are not drawn in the clamped pass.
        if (outOfBounds && isLayer(element.kind())) return false;

        return switch (element.kind()) {
            case ROADS, RAILS, MTR_LAYER -> drawNetwork(element.network(), guiGraphics);
            case ROADWEAVER -> drawNetworkInBox(element, guiGraphics);
            case ROUTE_DONE, ROUTE_AHEAD -> drawRoute(element, guiGraphics);
            // Destination is drawn in the clamped pass too, so it stays visible when out of
            // bounds. Origin is drawn only unclamped.
            case ORIGIN -> outOfBounds
                    ? false : drawMarker(ORIGIN_RADIUS_PX, element.argb(), guiGraphics);
            case DESTINATION -> drawMarker(DESTINATION_RADIUS_PX, element.argb(), guiGraphics);
            // Probe kinds have already returned above, so only unlisted kinds reach this and draw
            // nothing.
            default -> false;
        };
    }

    // ── Drawing ──

    /** Draws a whole road/rail network as thin strokes. */
    private static boolean drawNetwork(RoadNetwork network, GuiGraphics graphics) {
        // A null or empty network returns before beginBlock, so no block is opened that would need
        // closing.
        if (network == null || network.segmentCount() == 0) return false;
        var drawing = HudDraw.beginBlock(graphics);
        HudDraw.emitNetwork(drawing.sink, network,
                XaeroMinimapProjection.m00(), XaeroMinimapProjection.m01(), XaeroMinimapProjection.m02(),
                XaeroMinimapProjection.m10(), XaeroMinimapProjection.m11(), XaeroMinimapProjection.m12(),
                ROAD_HALF_WIDTH_PX * XaeroMinimapProjection.localPerScreenPx(), ROAD_ALPHA,
                XaeroMinimapProjection.localClipMinX(), XaeroMinimapProjection.localClipMinY(),
                XaeroMinimapProjection.localClipMaxX(), XaeroMinimapProjection.localClipMaxY());
        HudDraw.endBlock(graphics, drawing);
        return true;
    }

    /**
     * The RoadWeaver overlay: only the part within {@link #ROADWEAVER_BOX_RADIUS} blocks of the
     * element's anchor is drawn.
     */
    private static boolean drawNetworkInBox(XaeroMinimapRouteElement element, GuiGraphics graphics) {
        RoadNetwork network = element.network();
        if (network == null || network.segmentCount() == 0) return false;
        double anchorX = element.x();
        double anchorZ = element.z();
        var drawing = HudDraw.beginBlock(graphics);
        HudDraw.emitNetworkInBox(drawing.sink, network,
                XaeroMinimapProjection.m00(), XaeroMinimapProjection.m01(), XaeroMinimapProjection.m02(),
                XaeroMinimapProjection.m10(), XaeroMinimapProjection.m11(), XaeroMinimapProjection.m12(),
                ROAD_HALF_WIDTH_PX * XaeroMinimapProjection.localPerScreenPx(), ROAD_ALPHA,
                XaeroMinimapProjection.localClipMinX(), XaeroMinimapProjection.localClipMinY(),
                XaeroMinimapProjection.localClipMaxX(), XaeroMinimapProjection.localClipMaxY(),
                anchorX - ROADWEAVER_BOX_RADIUS, anchorZ - ROADWEAVER_BOX_RADIUS,
                anchorX + ROADWEAVER_BOX_RADIUS, anchorZ + ROADWEAVER_BOX_RADIUS);
        HudDraw.endBlock(graphics, drawing);
        return true;
    }

    /** Draws a route polyline in the element's colour; needs at least two points. */
    private static boolean drawRoute(XaeroMinimapRouteElement element, GuiGraphics graphics) {
        List<double[]> points = element.routePoints();
        // A polyline needs two points to form a segment. Returning before beginBlock keeps begin
        // and end paired.
        if (points == null || points.size() < 2) return false;
        var drawing = HudDraw.beginBlock(graphics);
        HudDraw.emitPath(drawing.sink, points,
                XaeroMinimapProjection.m00(), XaeroMinimapProjection.m01(), XaeroMinimapProjection.m02(),
                XaeroMinimapProjection.m10(), XaeroMinimapProjection.m11(), XaeroMinimapProjection.m12(),
                ROUTE_HALF_WIDTH_PX * XaeroMinimapProjection.localPerScreenPx(), element.argb(), ROUTE_ALPHA,
                XaeroMinimapProjection.localClipMinX(), XaeroMinimapProjection.localClipMinY(),
                XaeroMinimapProjection.localClipMaxX(), XaeroMinimapProjection.localClipMaxY());
        HudDraw.endBlock(graphics, drawing);
        return true;
    }

    /** A marker disc centred on the element's position. */
    private static boolean drawMarker(double radiusPx, int argb, GuiGraphics graphics) {
        var drawing = HudDraw.beginBlock(graphics);
        // The disc is centred on local (0, 0) rather than on renderX/renderY. Its radius is
        // converted from screen px like the strokes.
        HudDraw.emitDisc(drawing.sink, 0,
                0, radiusPx * XaeroMinimapProjection.localPerScreenPx(),
                argb, MARKER_ALPHA);
        HudDraw.endBlock(graphics, drawing);
        return true;
    }

    // ── Probe plumbing ──

    /** The current pass's pose matrix. */
    private static Matrix4f pose(GuiGraphics graphics) {
        // last() is the top of the pose stack, i.e. the transform in effect for this element.
        return graphics.pose().last().pose();
    }

    /** A point in pose-local coordinates transformed to a screen coordinate. */
    private static double screenX(Matrix4f pose, double x, double y) {
        // Only the 2D affine part is applied: column 3 gives the translation and z is ignored.
        // Translation (50, 60) with scale 2 maps (3, 4) to (56, 68).
        return pose.m30() + pose.m00() * x + pose.m10() * y;
    }

    private static double screenY(Matrix4f pose, double x, double y) {
        return pose.m31() + pose.m01() * x + pose.m11() * y;
    }

    /** Network and route layers, which are skipped in the clamped pass. */
    private static boolean isLayer(XaeroMinimapRouteElement.Kind kind) {
        return switch (kind) {
            // Origin, destination and probe kinds are not layers, so the clamped-pass check leaves
            // them to their own handling.
            case ROADS, RAILS, MTR_LAYER, ROADWEAVER, ROUTE_DONE, ROUTE_AHEAD -> true;
            default -> false;
        };
    }

    // ── Gates ──

    public void preRender(MinimapElementRenderInfo info,
                          MultiBufferSource.BufferSource bufferSource,
                          MultiTextureRenderTypeRendererProvider availableRenderers) {
    }

    public void postRender(MinimapElementRenderInfo info,
                           MultiBufferSource.BufferSource bufferSource,
                           MultiTextureRenderTypeRendererProvider availableRenderers) {
    }

    public int getOrder() {
        return ORDER;
    }

    /** True while the Xaero minimap display mode is selected, no screen is open and a world is loaded. */
    private static boolean drawing() {
        // Any display mode other than the Xaero minimap disables both drawing and probe reading.
        if (RoadConfig.mapDisplayMode() != MapDisplayMode.XAERO_MINIMAP) return false;
        Minecraft minecraft = Minecraft.getInstance();
        // Any open screen hides the overlay.
        if (Screens.of(minecraft) != null) return false;
        return minecraft.player != null && minecraft.level != null;
    }
}
