/* Stand-in game (host): the network between the client and the server of one process. A payload is
   encoded through its codec, and decoded and handled on the other side at that side's next tick. */
package standin;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.network.handling.IPayloadHandler;

public final class Payloads {

    /** The most a payload to a client may take, encoded. */
    private static final int MAX_TO_CLIENT = 1024 * 1024;

    private record Channel<T extends CustomPacketPayload>(Identifier id, StreamCodec<? super FriendlyByteBuf, T> codec,
            IPayloadHandler<T> handler) {

        void deliver(byte[] bytes, Player player) {
            FriendlyByteBuf buf = new FriendlyByteBuf(bytes);
            T payload = codec.decode(buf);
            if (buf.readableBytes() > 0) {
                throw new IllegalStateException("Payload " + id + " left " + buf.readableBytes() + " bytes unread");
            }
            handler.handle(payload, () -> player);
        }
    }

    private static final Map<Identifier, Channel<?>> TO_SERVER = new ConcurrentHashMap<>();
    private static final Map<Identifier, Channel<?>> TO_CLIENT = new ConcurrentHashMap<>();

    private Payloads() {
    }

    public static <T extends CustomPacketPayload> void register(boolean toServer, CustomPacketPayload.Type<T> type,
            StreamCodec<? super FriendlyByteBuf, T> codec, IPayloadHandler<T> handler) {
        (toServer ? TO_SERVER : TO_CLIENT).put(type.id(), new Channel<>(type.id(), codec, handler));
    }

    @SuppressWarnings("unchecked")
    private static <T extends CustomPacketPayload> byte[] encode(Channel<T> channel, CustomPacketPayload payload) {
        FriendlyByteBuf buf = new FriendlyByteBuf();
        channel.codec().encode(buf, (T) payload);
        return buf.toByteArray();
    }

    private static Channel<?> channel(Map<Identifier, Channel<?>> channels, CustomPacketPayload payload, String way) {
        Identifier id = payload.type().id();
        Channel<?> channel = channels.get(id);
        if (channel == null) {
            throw new IllegalStateException("Unknown payload " + id + ": not registered " + way);
        }
        return channel;
    }

    public static void sendToServer(CustomPacketPayload payload) {
        Channel<?> channel = channel(TO_SERVER, payload, "with playToServer");
        Minecraft mc = Minecraft.getInstance();
        // Only the singleplayer server running in this process can receive the payload here. In
        // the game, a client connected to a remote server sends it over that connection instead.
        MinecraftServer server = mc == null ? null : mc.getSingleplayerServer();
        if (server == null || mc.player == null) {
            throw new IllegalStateException("Cannot send " + payload.type().id() + ": not connected to a server");
        }
        byte[] bytes = encode(channel, payload);
        ServerPlayer sender = server.getPlayerList().getPlayer(mc.player.getUUID());
        server.execute(() -> channel.deliver(bytes, sender));
    }

    public static void sendToPlayer(ServerPlayer player, CustomPacketPayload payload) {
        Channel<?> channel = channel(TO_CLIENT, payload, "with playToClient");
        byte[] bytes = encode(channel, payload);
        if (bytes.length > MAX_TO_CLIENT) {
            throw new IllegalArgumentException("Payload " + channel.id() + " is " + bytes.length
                    + " bytes, more than the " + MAX_TO_CLIENT + " a payload to a client may take");
        }
        Minecraft mc = Minecraft.getInstance();
        MinecraftServer server = player.server;
        if (mc == null || mc.getSingleplayerServer() != server || mc.player == null
                || !mc.player.getUUID().equals(player.getUUID())) {
            // In the game the payload would go out over that player's connection. Here it is
            // dropped unless this process's client is playing as that player.
            return; // no client of this process plays as that player
        }
        mc.execute(() -> {
            if (mc.getSingleplayerServer() == server && mc.player != null) {
                channel.deliver(bytes, mc.player);
            }
        });
    }
}
