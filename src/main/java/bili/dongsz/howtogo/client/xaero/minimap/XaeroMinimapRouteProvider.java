/*
 * Builds the minimap's element list once per frame around the local player and hands it to Xaero's
 * element renderer one element at a time. `begin` re-anchors the shared static projection at the
 * player's position. It then fills the buffer in draw order: calibration probes, network layers,
 * the route split into a travelled part and an ahead part, and finally the markers. `hasNext` and
 * `getNext` walk the buffer by index, and `end` rewinds it. With no player the buffer stays empty,
 * so nothing is drawn.
 */
package bili.dongsz.howtogo.client.xaero.minimap;

import bili.dongsz.howtogo.client.MtrTransit;
import bili.dongsz.howtogo.client.Navigation;
import bili.dongsz.howtogo.client.RailTrackStore;
import bili.dongsz.howtogo.client.RoadRenderContext;
import bili.dongsz.howtogo.client.RoadStore;
import bili.dongsz.howtogo.client.RoadWeaverLayer;
import bili.dongsz.howtogo.client.UiTheme;
import bili.dongsz.howtogo.route.Destination;
import bili.dongsz.howtogo.route.Route;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;

import xaero.hud.minimap.element.render.MinimapElementRenderLocation;
import xaero.hud.minimap.element.render.MinimapElementRenderProvider;

/**
 * Supplies the elements every frame: the projection's probes, the layers, the route and the
 * markers, in the order they are drawn. Xaero calls {@code begin} once, then {@code hasNext}
 * and {@code getNext} until they run out, and {@code end} after.
 */
public final class XaeroMinimapRouteProvider extends MinimapElementRenderProvider<XaeroMinimapRouteElement, RoadRenderContext> {
    /**
     * Reused across frames; `begin` clears it so no element from an earlier frame is handed out
     * again.
     */
    private final List<XaeroMinimapRouteElement> buffer = new ArrayList<>();
    private int index;

    @Override
    public void begin(MinimapElementRenderLocation location, RoadRenderContext context) {
        // Cleared before the player check, so a frame without a player yields no elements and
        // `hasNext` is false at once.
        buffer.clear();
        index = 0;
        Minecraft minecraft = Minecraft.getInstance();
        LocalPlayer player = minecraft.player;
        if (player == null) {
            return;
        }
        double worldX = player.getX();
        double worldZ = player.getZ();
        // The anchor must match the coordinates the probes are placed around, because `solve`
        // derives the translation terms m02 and m12 from it.
        XaeroMinimapProjection.beginFrame(worldX, worldZ);
        appendProbes(worldX, worldZ);
        appendLayers(worldX, worldZ);
        appendRoute(worldX, worldZ);
        appendMarkers();
    }

    @Override
    public boolean hasNext(MinimapElementRenderLocation location, RoadRenderContext context) {
        return index < buffer.size();
    }

    @Override
    public XaeroMinimapRouteElement getNext(MinimapElementRenderLocation location, RoadRenderContext context) {
        // There is no bounds check here, so this relies on `hasNext` being called before each
        // call.
        return buffer.get(index++);
    }

    @Override
    public void end(MinimapElementRenderLocation location, RoadRenderContext context) {
        index = 0;
    }

    /**
     * Places the calibration probes around the player: one at the player's position, an X and a Z
     * probe at each probe distance, and four far edge probes.
     */
    private void appendProbes(double worldX, double worldZ) {
        // The centre probe carries distance 0; `readCentre` takes both its screen position and its
        // pose's linear part.
        buffer.add(XaeroMinimapRouteElement.probe(XaeroMinimapRouteElement.Kind.CAL_CENTRE, worldX, worldZ, 0));
        for (double distance : XaeroMinimapProjection.PROBE_DISTANCES) {
            // Each axis probe carries the exact value from `PROBE_DISTANCES`, so `probeIndex`'s
            // equality test finds its slot.
            buffer.add(XaeroMinimapRouteElement.probe(XaeroMinimapRouteElement.Kind.CAL_X, worldX + distance, worldZ, distance));
            buffer.add(XaeroMinimapRouteElement.probe(XaeroMinimapRouteElement.Kind.CAL_Z, worldX, worldZ + distance, distance));
        }
        // At this reach all four edge probes are normally clamped to the map edge, and `solve`
        // needs four clamped readings.
        double reach = XaeroMinimapProjection.EDGE_PROBE_DISTANCE;
        buffer.add(XaeroMinimapRouteElement.probe(XaeroMinimapRouteElement.Kind.EDGE_XP, worldX + reach, worldZ, 0));
        buffer.add(XaeroMinimapRouteElement.probe(XaeroMinimapRouteElement.Kind.EDGE_XN, worldX - reach, worldZ, 0));
        buffer.add(XaeroMinimapRouteElement.probe(XaeroMinimapRouteElement.Kind.EDGE_ZP, worldX, worldZ + reach, 0));
        buffer.add(XaeroMinimapRouteElement.probe(XaeroMinimapRouteElement.Kind.EDGE_ZN, worldX, worldZ - reach, 0));
    }

    private void appendLayers(double worldX, double worldZ) {
        // Every layer is anchored at the player, and the order of these calls sets the draw order.
        buffer.add(XaeroMinimapRouteElement.networkLayer(XaeroMinimapRouteElement.Kind.ROADS, worldX, worldZ, RoadStore.get()));
        buffer.add(XaeroMinimapRouteElement.networkLayer(XaeroMinimapRouteElement.Kind.RAILS, worldX, worldZ, RailTrackStore.network()));
        buffer.add(XaeroMinimapRouteElement.networkLayer(XaeroMinimapRouteElement.Kind.MTR_LAYER, worldX, worldZ, MtrTransit.railLayer()));
        buffer.add(XaeroMinimapRouteElement.networkLayer(XaeroMinimapRouteElement.Kind.ROADWEAVER, worldX, worldZ, RoadWeaverLayer.network()));
    }

    private void appendRoute(double worldX, double worldZ) {
        Route route = Navigation.route();
        if (!route.isPresent()) {
            return;
        }
        List<double[]> points = route.points();
        double travelled = Navigation.travelled();
        // Length of the segments wholly behind the split point.
        double walked = 0.0;
        int splitIndex = -1;
        double splitX = 0;
        double splitZ = 0;
        // Find the point along the route where the travelled distance ends.
        for (int i = 1; i < points.size(); i++) {
            double[] a = points.get(i - 1);
            double[] b = points.get(i);
            double segment = Math.hypot(b[0] - a[0], b[1] - a[1]);
            // Zero-length segments are skipped, which keeps the division for `fraction` from
            // dividing by zero.
            if (segment < 1.0e-9) {
                continue;
            }
            // Example: points (0,0),(10,0),(10,10) with travelled 15. The first segment gives
            // walked 10; the second reaches 20 ≥ 15, so splitIndex is 2, fraction is 0.5 and the
            // split point is (10,5).
            if (walked + segment >= travelled) {
                splitIndex = i;
                double fraction = (travelled - walked) / segment;
                splitX = a[0] + (b[0] - a[0]) * fraction;
                splitZ = a[1] + (b[1] - a[1]) * fraction;
                break;
            }
            walked += segment;
        }
        List<double[]> done = new ArrayList<>();
        List<double[]> ahead = new ArrayList<>();
        // No split is found when the route is shorter than the travelled distance or has no
        // non-zero segment; then the whole line is done if anything was travelled, otherwise it is
        // all ahead.
        if (splitIndex < 0) {
            if (travelled > 0) {
                done.addAll(points);
            } else {
                ahead.addAll(points);
            }
        } else if (splitIndex <= 0) {
            ahead.addAll(points);
        } else {
            // The split point ends the done part and starts the ahead part, so the two lines meet
            // without a gap. In the example, done is (0,0),(10,0),(10,5) and ahead is
            // (10,5),(10,10).
            done.addAll(points.subList(0, splitIndex));
            done.add(new double[]{splitX, splitZ});
            ahead.add(new double[]{splitX, splitZ});
            ahead.addAll(points.subList(splitIndex, points.size()));
        }
        // A part with fewer than two points cannot form a line and is dropped.
        if (done.size() >= 2) {
            buffer.add(XaeroMinimapRouteElement.routeLayer(XaeroMinimapRouteElement.Kind.ROUTE_DONE, worldX, worldZ, UiTheme.routeDone(), done));
        }
        if (ahead.size() >= 2) {
            buffer.add(XaeroMinimapRouteElement.routeLayer(XaeroMinimapRouteElement.Kind.ROUTE_AHEAD, worldX, worldZ, UiTheme.route(), ahead));
        }
    }

    private void appendMarkers() {
        Destination destination = Navigation.target();
        if (destination != null) {
            buffer.add(XaeroMinimapRouteElement.marker(XaeroMinimapRouteElement.Kind.DESTINATION, destination.x(), destination.z(), UiTheme.destination()));
        }
        double originX = Navigation.tripOriginX();
        double originZ = Navigation.tripOriginZ();
        // A NaN coordinate means there is no trip origin. Each marker is added on its own, so
        // either one can appear without the other.
        if (!Double.isNaN(originX) && !Double.isNaN(originZ)) {
            buffer.add(XaeroMinimapRouteElement.marker(XaeroMinimapRouteElement.Kind.ORIGIN, originX, originZ, UiTheme.origin()));
        }
    }
}
