/* Stand-in for Create (a mod): a track between two nodes, straight or a bend (a cubic curve). */
package com.simibubi.create.content.trains.graph;

import net.minecraft.world.phys.Vec3;

public final class TrackEdge {

    private final Vec3 start;
    private final Vec3 end;
    /** The bend's two control points, or null for a straight track. */
    private final Vec3[] controls;

    TrackEdge(Vec3 start, Vec3 end, Vec3[] controls) {
        this.start = start;
        this.end = end;
        this.controls = controls;
    }

    public boolean isTurn() {
        return controls != null;
    }

    /** The point {@code t} (0 at the from-node, 1 at the to-node) along the track. */
    public Vec3 getPosition(TrackGraph graph, double t) {
        if (controls == null) {
            return new Vec3(lerp(start.x(), end.x(), t), lerp(start.y(), end.y(), t), lerp(start.z(), end.z(), t));
        }
        return new Vec3(cubic(start.x(), controls[0].x(), controls[1].x(), end.x(), t),
                cubic(start.y(), controls[0].y(), controls[1].y(), end.y(), t),
                cubic(start.z(), controls[0].z(), controls[1].z(), end.z(), t));
    }

    private static double lerp(double a, double b, double t) {
        return a + (b - a) * t;
    }

    private static double cubic(double a, double b, double c, double d, double t) {
        double u = 1 - t;
        return u * u * u * a + 3 * u * u * t * b + 3 * u * t * t * c + t * t * t * d;
    }

    /** The same track run the other way. */
    TrackEdge reversed() {
        return new TrackEdge(end, start, controls == null ? null : new Vec3[]{controls[1], controls[0]});
    }
}
