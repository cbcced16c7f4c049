/* Stand-in for the game's client-side level: only what HowToGo calls. */
package net.minecraft.client.multiplayer;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.dimension.DimensionType;

public class ClientLevel extends Level {

    public ClientLevel(ResourceKey<Level> dimension, DimensionType type) {
        super(dimension, type);
    }
}
