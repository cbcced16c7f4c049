/* Stand-in for RoadWeaver (not the mod): what the client's map holds of a dimension: road polylines,
   structures with their names, and connections. */
package net.shiroha233.roadweaver.client.map.data;

import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.shiroha233.roadweaver.core.model.StructureConnection;

public final class MapSnapshot {

    private final List<List<BlockPos>> roadPolylines;
    private final Map<BlockPos, String> structures;
    private final List<StructureConnection> connections;

    MapSnapshot(List<List<BlockPos>> roadPolylines, Map<BlockPos, String> structures,
            List<StructureConnection> connections) {
        this.roadPolylines = List.copyOf(roadPolylines);
        this.structures = structures;
        this.connections = List.copyOf(connections);
    }

    public List<List<BlockPos>> roadPolylines() {
        return roadPolylines;
    }

    public List<BlockPos> structures() {
        return List.copyOf(structures.keySet());
    }

    /** The structure's id, or null when none is known there. */
    public String structureName(BlockPos pos) {
        return structures.get(pos);
    }

    public List<StructureConnection> connections() {
        return connections;
    }
}
