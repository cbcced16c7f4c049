/* Stand-in for RoadWeaver (not the mod): a structure it knows, by position and id. */
package net.shiroha233.roadweaver.core.model;

import net.minecraft.core.BlockPos;

public record StructureInfo(BlockPos pos, String structureId) {
}
