/* Stand-in for RoadWeaver (not the mod): the client's cached map snapshot per dimension, built from what
   the stand-in's data puts on the client map. */
package net.shiroha233.roadweaver.client.map.data;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.Level;
import net.shiroha233.roadweaver.RoadWeaverData;
import net.shiroha233.roadweaver.core.model.RoadData;
import net.shiroha233.roadweaver.core.model.RoadSegmentPlacement;
import net.shiroha233.roadweaver.core.model.StructureConnection;
import net.shiroha233.roadweaver.core.model.StructureInfo;

public final class MapSnapshotCache {

    private static RoadWeaverData builtFrom;
    private static MapSnapshot overworld;

    private MapSnapshotCache() {
    }

    /** The cached snapshot of the dimension (the same object until its data changes), or null when the map has none. */
    public static synchronized MapSnapshot peek(Identifier dimension) {
        if (!Level.OVERWORLD.identifier().equals(dimension)) {
            return null;
        }
        RoadWeaverData data = RoadWeaverData.get();
        if (data != builtFrom) {
            builtFrom = data;
            overworld = build(data);
        }
        return overworld;
    }

    private static MapSnapshot build(RoadWeaverData data) {
        List<List<BlockPos>> polylines = new ArrayList<>();
        for (RoadWeaverData.Entry<RoadData> road : data.roads) {
            if (!road.onClientMap()) continue;
            List<BlockPos> points = new ArrayList<>();
            for (RoadSegmentPlacement placement : road.value().roadSegmentList()) {
                points.add(placement.middlePos());
            }
            polylines.add(List.copyOf(points));
        }
        Map<BlockPos, String> structures = new LinkedHashMap<>();
        for (RoadWeaverData.Entry<StructureInfo> structure : data.structures) {
            if (structure.onClientMap()) structures.put(structure.value().pos(), structure.value().structureId());
        }
        List<StructureConnection> connections = new ArrayList<>();
        for (RoadWeaverData.Entry<StructureConnection> connection : data.connections) {
            if (connection.onClientMap()) connections.add(connection.value());
        }
        if (polylines.isEmpty() && structures.isEmpty()) {
            return null;
        }
        return new MapSnapshot(polylines, structures, connections);
    }
}
