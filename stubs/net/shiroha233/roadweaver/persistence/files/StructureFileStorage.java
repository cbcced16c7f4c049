/* Stand-in for RoadWeaver (not the mod): the server's structure store and the connections between them. */
package net.shiroha233.roadweaver.persistence.files;

import java.util.List;

import net.minecraft.server.level.ServerLevel;
import net.shiroha233.roadweaver.RoadWeaverData;
import net.shiroha233.roadweaver.core.model.StructureConnection;
import net.shiroha233.roadweaver.core.model.StructureLocationData;

public final class StructureFileStorage {

    private StructureFileStorage() {
    }

    public static StructureLocationData getStructureLocations(ServerLevel level) {
        return new StructureLocationData(RoadWeaverData.stored(level, RoadWeaverData.get().structures));
    }

    public static List<StructureConnection> getStructureConnections(ServerLevel level) {
        return RoadWeaverData.stored(level, RoadWeaverData.get().connections);
    }
}
