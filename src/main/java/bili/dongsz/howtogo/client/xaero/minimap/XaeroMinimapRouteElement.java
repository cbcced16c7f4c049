package bili.dongsz.howtogo.client.xaero.minimap;

import bili.dongsz.howtogo.road.RoadNetwork;

import java.util.List;

/**
 * One drawable thing on Xaero's minimap.
 */
public final class XaeroMinimapRouteElement {
    /** What an element draws. */
    public enum Kind {
        /** A calibration probe at the player's position. */
        CAL_CENTRE,
        /** A calibration probe along world X. */
        CAL_X,
        /** A calibration probe along world Z. */
        CAL_Z,
        /** Edge probes, far out along each cardinal direction. */
        EDGE_XP,
        /**
         * XP/XN and ZP/ZN are placed at +reach and −reach along X and Z respectively.
         */
        EDGE_XN,
        EDGE_ZP,
        EDGE_ZN,
        /**
         * ROADS through ROADWEAVER carry a RoadNetwork, the ROUTE kinds carry points, and
         * DESTINATION and ORIGIN carry only a position and a colour.
         */
        ROADS,
        RAILS,
        MTR_LAYER,
        ROADWEAVER,
        ROUTE_DONE,
        ROUTE_AHEAD,
        DESTINATION,
        ORIGIN
    }

    private final Kind kind;
    /** The world coordinate of the element: the probe's target, a layer's anchor, or a marker's position. */
    private final double x, z;
    /** The colour for a route or a marker; unused on a probe or a geometry layer. */
    private final int argb;
    /** Probe distance in blocks, for the axis probes; 0 for everything else. */
    private final double probeDistance;
    /** The geometry a layer element draws. */
    private final RoadNetwork network;
    /** The line a route element draws. */
    private final List<double[]> points;

    /**
     * Only the factories below call this; fields a kind does not use are left as 0 or null.
     */
    private XaeroMinimapRouteElement(Kind kind, double x, double z, int argb, double probeDistance,
            RoadNetwork network, List<double[]> points) {
        this.kind = kind;
        this.x = x;
        this.z = z;
        this.argb = argb;
        this.probeDistance = probeDistance;
        this.network = network;
        this.points = points;
    }

    /**
     * distance is a PROBE_DISTANCES value for axis probes and 0 for the centre and edge probes.
     */
    static XaeroMinimapRouteElement probe(Kind kind, double x, double z, double distance) {
        return new XaeroMinimapRouteElement(kind, x, z, 0, distance, null, null);
    }

    static XaeroMinimapRouteElement networkLayer(Kind kind, double x, double z, RoadNetwork network) {
        return new XaeroMinimapRouteElement(kind, x, z, 0, 0, network, null);
    }

    static XaeroMinimapRouteElement routeLayer(Kind kind, double x, double z, int argb, List<double[]> points) {
        return new XaeroMinimapRouteElement(kind, x, z, argb, 0, null, points);
    }

    static XaeroMinimapRouteElement marker(Kind kind, double x, double z, int argb) {
        return new XaeroMinimapRouteElement(kind, x, z, argb, 0, null, null);
    }

    public Kind kind() {
        return kind;
    }

    public double x() {
        return x;
    }

    public double z() {
        return z;
    }

    public int argb() {
        return argb;
    }

    public double probeDistance() {
        return probeDistance;
    }

    /**
     * Null unless the element was built by networkLayer.
     */
    public RoadNetwork network() {
        return network;
    }

    /**
     * The same list passed to routeLayer, not a copy; null for every other element.
     */
    public List<double[]> routePoints() {
        return points;
    }
}
