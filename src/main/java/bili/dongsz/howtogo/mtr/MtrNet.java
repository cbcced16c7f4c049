package bili.dongsz.howtogo.mtr;

import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.PacketDistributor;

/** The server's sending end of MTR sync. */
public final class MtrNet {

    private MtrNet() {
    }

    /**
     * Sends one snapshot frame to the player: true, it went. A connection that fails while sending
     * throws, and the caller drops that player's queue.
     */
    public static boolean sendSnapshotPart(ServerPlayer player, byte[] frame) {
        PacketDistributor.sendToPlayer(player, new MtrPayload.SnapshotPart(frame));
        return true;
    }
}
