/* Stand-in for the game's level (a dimension of a world): only what HowToGo calls. */
package net.minecraft.world.level;

import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.attribute.EnvironmentAttributeReader;
import net.minecraft.world.level.dimension.DimensionType;

/**
 * Holds only a dimension key, a dimension type and an attribute reader, while the game's level
 * also holds blocks and entities.
 */
public abstract class Level {

    public static final ResourceKey<Level> OVERWORLD =
            new ResourceKey<>(Identifier.fromNamespaceAndPath("minecraft", "overworld"));

    private final ResourceKey<Level> dimension;
    private final DimensionType dimensionType;
    private final EnvironmentAttributeReader attributes = new EnvironmentAttributeReader();

    protected Level(ResourceKey<Level> dimension, DimensionType dimensionType) {
        this.dimension = dimension;
        this.dimensionType = dimensionType;
    }

    public ResourceKey<Level> dimension() {
        return dimension;
    }

    public DimensionType dimensionType() {
        return dimensionType;
    }

    public EnvironmentAttributeReader environmentAttributes() {
        return attributes;
    }
}
