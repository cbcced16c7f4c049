/* Stand-in for the game's player: what both sides' players answer (their id). */
package net.minecraft.world.entity.player;

import java.util.UUID;

public abstract class Player {

    private final UUID uuid;

    protected Player(UUID uuid) {
        this.uuid = uuid;
    }

    public UUID getUUID() {
        return uuid;
    }
}
