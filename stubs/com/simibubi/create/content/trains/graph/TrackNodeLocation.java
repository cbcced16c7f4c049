/* Stand-in for Create (a mod): where a track node lies, in which dimension. */
package com.simibubi.create.content.trains.graph;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/**
 * Equal only when both position and dimension are equal, so graph lookups match on both.
 */
public final class TrackNodeLocation {

    private final Vec3 location;
    private final ResourceKey<Level> dimension;

    TrackNodeLocation(Vec3 location, ResourceKey<Level> dimension) {
        this.location = location;
        this.dimension = dimension;
    }

    public Vec3 getLocation() {
        return location;
    }

    public ResourceKey<Level> getDimension() {
        return dimension;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof TrackNodeLocation that && location.equals(that.location) && dimension.equals(that.dimension);
    }

    @Override
    public int hashCode() {
        return location.hashCode() * 31 + dimension.hashCode();
    }
}
