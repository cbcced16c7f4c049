/*
 * Defines two custom packet payloads, each wrapping a byte array under its own identifier in the
 * howtogo namespace: SnapshotPart carries one part of an encoded snapshot from server to client,
 * and Hello carries a client's request for the network. Each codec writes the array with its
 * length in front and reads it back into a new record.
 */
package bili.dongsz.howtogo.mtr;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/** Custom packets used by MTR sync. */
public final class MtrPayload {
    private static final String MOD_ID = "howtogo";

    private MtrPayload() {
    }

    /** One part of an encoded MTR snapshot, server to client. */
    public record SnapshotPart(byte[] data) implements CustomPacketPayload {
        /**
         * Peers tell the payloads apart by this path, so renaming it stops the other side
         * recognising the packet.
         */
        public static final CustomPacketPayload.Type<SnapshotPart> TYPE =
                new CustomPacketPayload.Type<>(Identifier.fromNamespaceAndPath(MOD_ID, "mtr_snapshot"));
        public static final StreamCodec<FriendlyByteBuf, SnapshotPart> CODEC = StreamCodec.of(
                (buf, value) -> buf.writeByteArray(value.data),
                buf -> new SnapshotPart(buf.readByteArray()));

        /**
         * A null array becomes an empty one, so the codec's writer never receives null.
         */
        public SnapshotPart {
            data = data == null ? new byte[0] : data;
        }

        @Override
        public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /** The client saying it wants MTR's network. */
    public record Hello(byte[] data) implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<Hello> TYPE =
                new CustomPacketPayload.Type<>(Identifier.fromNamespaceAndPath(MOD_ID, "mtr_hello"));
        public static final StreamCodec<FriendlyByteBuf, Hello> CODEC = StreamCodec.of(
                (buf, value) -> buf.writeByteArray(value.data),
                buf -> new Hello(buf.readByteArray()));

        /**
         * Same null-to-empty rule as SnapshotPart, so a hello may be sent with no data.
         */
        public Hello {
            data = data == null ? new byte[0] : data;
        }

        @Override
        public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }
}
