/* Stand-in for the loader's payload registrar: the channels go to the stand-in network. */
package net.neoforged.neoforge.network.registration;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.neoforged.neoforge.network.handling.IPayloadHandler;

import standin.Payloads;

public class PayloadRegistrar {

    /** Channels that a side without them does not refuse; the stand-in network connects either way. */
    public PayloadRegistrar optional() {
        return this;
    }

    /** Client to server: the handler runs on the server. */
    public <T extends CustomPacketPayload> PayloadRegistrar playToServer(CustomPacketPayload.Type<T> type,
            StreamCodec<? super FriendlyByteBuf, T> codec, IPayloadHandler<T> handler) {
        Payloads.register(true, type, codec, handler);
        return this;
    }

    /** Server to client: the handler runs on the client. */
    public <T extends CustomPacketPayload> PayloadRegistrar playToClient(CustomPacketPayload.Type<T> type,
            StreamCodec<? super FriendlyByteBuf, T> codec, IPayloadHandler<T> handler) {
        Payloads.register(false, type, codec, handler);
        return this;
    }
}
