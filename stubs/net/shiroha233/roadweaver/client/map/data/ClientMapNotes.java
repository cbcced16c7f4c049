/* Stand-in for RoadWeaver (not the mod): the player's notes on the client map; an alias names the
   structure at its x/z (any height). */
package net.shiroha233.roadweaver.client.map.data;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.shiroha233.roadweaver.RoadWeaverData;

public final class ClientMapNotes {

    private ClientMapNotes() {
    }

    /** The alias noted at the position's x/z, or null. */
    public static String getAlias(BlockPos pos) {
        return RoadWeaverData.get().notes.get(List.of(pos.getX(), pos.getZ()));
    }
}
