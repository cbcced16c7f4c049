/* Stand-in for the game's server-side level: only what HowToGo names. */
package net.minecraft.server.level;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.dimension.DimensionType;

public class ServerLevel extends Level {

    public ServerLevel(ResourceKey<Level> dimension, DimensionType type) {
        super(dimension, type);
    }
}
