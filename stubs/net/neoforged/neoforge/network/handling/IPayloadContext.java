/* Stand-in for the loader's payload context: who sent it. The stand-in network runs the handler on
   the receiving side's thread, at its next tick. */
package net.neoforged.neoforge.network.handling;

import net.minecraft.world.entity.player.Player;

public interface IPayloadContext {

    /** On the server the sending ServerPlayer; on the client the LocalPlayer. */
    Player player();
}
