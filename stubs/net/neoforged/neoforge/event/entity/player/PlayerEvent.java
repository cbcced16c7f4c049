/* Stand-in for the loader's player events: a player leaving the server. */
package net.neoforged.neoforge.event.entity.player;

import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.Event;

public abstract class PlayerEvent extends Event {

    public static class PlayerLoggedOutEvent extends PlayerEvent {
        private final ServerPlayer player;

        public PlayerLoggedOutEvent(ServerPlayer player) {
            this.player = player;
        }

        public ServerPlayer getEntity() {
            return player;
        }
    }
}
