/* Stand-in for RoadWeaver (not the mod): the server's road store. */
package net.shiroha233.roadweaver.persistence.sharded;

import java.util.List;

import net.minecraft.server.level.ServerLevel;
import net.shiroha233.roadweaver.RoadWeaverData;
import net.shiroha233.roadweaver.core.model.RoadData;

public final class RoadShardStorage {

    private RoadShardStorage() {
    }

    /** Every road stored for the level (the stand-in's roads are all in the overworld). */
    public static List<RoadData> loadAll(ServerLevel level) {
        return RoadWeaverData.stored(level, RoadWeaverData.get().roads);
    }
}
