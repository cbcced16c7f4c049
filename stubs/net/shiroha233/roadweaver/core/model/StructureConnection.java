/* Stand-in for RoadWeaver (not the mod): a road planned between two structures; status COMPLETED once built. */
package net.shiroha233.roadweaver.core.model;

import net.minecraft.core.BlockPos;

public record StructureConnection(BlockPos from, BlockPos to, String status) {
}
