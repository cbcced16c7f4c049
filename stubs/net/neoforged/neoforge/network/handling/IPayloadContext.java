/* Stand-in for the loader's payload context: who sent it, and the receiving side's work queue. */
package net.neoforged.neoforge.network.handling;

import net.minecraft.world.entity.player.Player;

public interface IPayloadContext {

    /** On the server the sending ServerPlayer; on the client the LocalPlayer. */
    Player player();

    /** Runs the work on the receiving side's thread, at its next tick. */
    void enqueueWork(Runnable work);
}
