/* Stand-in for the loader's packet sending: payloads go through the stand-in network. */
package net.neoforged.neoforge.network;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;

import standin.Payloads;

public final class PacketDistributor {

    private PacketDistributor() {
    }

    /** Client to the server it plays on; throws when the type has no playToServer registration. */
    public static void sendToServer(CustomPacketPayload payload) {
        Payloads.sendToServer(payload);
    }

    /** Server to a player; throws when the type has no playToClient registration or encodes past 1 MiB. */
    public static void sendToPlayer(ServerPlayer player, CustomPacketPayload payload) {
        Payloads.sendToPlayer(player, payload);
    }
}
