/* Stand-in for the game's dimension type: only what HowToGo calls. */
package net.minecraft.world.level.dimension;

public record DimensionType(boolean hasSkyLight) {
}
