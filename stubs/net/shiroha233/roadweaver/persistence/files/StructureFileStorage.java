/* Stand-in for RoadWeaver (not the mod): the server's structure store and the connections between them. */
package net.shiroha233.roadweaver.persistence.files;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.shiroha233.roadweaver.RoadWeaverData;
import net.shiroha233.roadweaver.core.model.StructureConnection;
import net.shiroha233.roadweaver.core.model.StructureInfo;
import net.shiroha233.roadweaver.core.model.StructureLocationData;

public final class StructureFileStorage {

    private StructureFileStorage() {
    }

    public static StructureLocationData getStructureLocations(ServerLevel level) {
        List<StructureInfo> infos = new ArrayList<>();
        if (Level.OVERWORLD.equals(level.dimension())) {
            for (RoadWeaverData.Entry<StructureInfo> structure : RoadWeaverData.get().structures) {
                infos.add(structure.value());
            }
        }
        return new StructureLocationData(infos);
    }

    public static List<StructureConnection> getStructureConnections(ServerLevel level) {
        List<StructureConnection> connections = new ArrayList<>();
        if (Level.OVERWORLD.equals(level.dimension())) {
            for (RoadWeaverData.Entry<StructureConnection> connection : RoadWeaverData.get().connections) {
                connections.add(connection.value());
            }
        }
        return connections;
    }
}
