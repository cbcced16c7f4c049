/* Stand-in for RoadWeaver (not the mod): one placed piece of a road, by its middle. */
package net.shiroha233.roadweaver.core.model;

import net.minecraft.core.BlockPos;

public record RoadSegmentPlacement(BlockPos middlePos) {
}
