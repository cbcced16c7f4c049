/* Stand-in for Create (a mod): one connected train-track network, its nodes and the tracks between
   them (each track is held from both of its nodes). */
package com.simibubi.create.content.trains.graph;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public final class TrackGraph {

    private final ResourceKey<Level> dimension;
    private final Map<TrackNodeLocation, TrackNode> nodes = new LinkedHashMap<>();
    private final Map<TrackNode, Map<TrackNode, TrackEdge>> connections = new LinkedHashMap<>();
    private int checksum;

    public TrackGraph(ResourceKey<Level> dimension) {
        this.dimension = dimension;
    }

    public Set<TrackNodeLocation> getNodes() {
        return Collections.unmodifiableSet(nodes.keySet());
    }

    /** The node at that location, or null. */
    public TrackNode locateNode(TrackNodeLocation location) {
        return nodes.get(location);
    }

    /** The tracks leaving a node, by the node at their other end. */
    public Map<TrackNode, TrackEdge> getConnectionsFrom(TrackNode node) {
        return Collections.unmodifiableMap(connections.getOrDefault(node, Map.of()));
    }

    /** Changes whenever a node or a track is added. */
    public int getChecksum() {
        return checksum;
    }

    /** The stand-in's data: a node at this point. */
    public TrackNode addNode(Vec3 at) {
        TrackNodeLocation location = new TrackNodeLocation(at, dimension);
        checksum = checksum * 31 + location.hashCode();
        return nodes.computeIfAbsent(location, key -> new TrackNode());
    }

    /** The stand-in's data: a track between two points, a bend when {@code controls} are given. */
    public void connect(Vec3 from, Vec3 to, Vec3[] controls) {
        TrackNode a = addNode(from);
        TrackNode b = addNode(to);
        TrackEdge edge = new TrackEdge(from, to, controls);
        connections.computeIfAbsent(a, key -> new LinkedHashMap<>()).put(b, edge);
        connections.computeIfAbsent(b, key -> new LinkedHashMap<>()).put(a, edge.reversed());
        checksum = checksum * 31 + (controls == null ? 1 : 2);
    }
}
