/* Stand-in for the game's client-side player: only what HowToGo calls. */
package net.minecraft.client.player;

import java.util.UUID;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.entity.player.Player;

public class LocalPlayer extends Player {

    private final ClientLevel level;

    public LocalPlayer(UUID uuid, ClientLevel level) {
        super(uuid);
        this.level = level;
    }

    @Override
    public ClientLevel level() {
        return level;
    }
}
