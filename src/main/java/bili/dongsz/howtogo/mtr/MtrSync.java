package bili.dongsz.howtogo.mtr;

import bili.dongsz.howtogo.HowToGo;
import bili.dongsz.howtogo.client.MtrClientSync;

import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.ModList;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

/**
 * Wires MTR sync into the loader: the two payloads of {@link MtrPayload} and their handlers, and the
 * server's tick and logout. Called once from the mod's constructor, while the mod's bus takes
 * listeners.
 */
public final class MtrSync {

    /** The mod whose bus carries the payload registration. */
    private static final String MOD_ID = "howtogo";

    /** The channels' version; both ends must carry the same one. */
    private static final String CHANNEL_VERSION = "1";

    /** A hello that cannot go out (no server, or one without the channel) is told once. */
    private static boolean helloFailed;

    /**
     * Not instantiable; every member is static.
     */
    private MtrSync() {
    }

    /** The client: its hellos and the parts it receives, and the server half for its integrated server. */
    public static void onClientInit() {
        register(true);
    }

    /**
     * The dedicated server: the hellos it receives and the parts it sends. Whether MTR's network can
     * be read here is said in the log at once (nothing is said without MTR).
     */
    public static void onServerInit() {
        register(false);
        MtrServerData.available();
    }

    /** Asks the server for MTR's network; quietly nothing when it cannot hear us. */
    public static void sendHello() {
        try {
            PacketDistributor.sendToServer(new MtrPayload.Hello(MtrWire.hello()));
            helloFailed = false;
        } catch (RuntimeException unheard) {
            if (!helloFailed) {
                helloFailed = true;
                HowToGo.diagnostic("[HowToGo] MTR sync | the hello did not reach the server ({})", unheard.toString());
            }
        }
    }

    private static void register(boolean client) {
        IEventBus modBus = ModList.get().getModContainerById(MOD_ID).map(ModContainer::getEventBus).orElse(null);
        if (modBus == null) {
            HowToGo.LOGGER.warn("[HowToGo] MTR sync | no mod bus to register the payloads on; MTR sync is off");
            return;
        }
        modBus.addListener(RegisterPayloadHandlersEvent.class, event -> registerPayloads(event, client));
        NeoForge.EVENT_BUS.addListener(ServerTickEvent.Post.class, event -> MtrServerSync.tick(event.getServer()));
        NeoForge.EVENT_BUS.addListener(PlayerEvent.PlayerLoggedOutEvent.class, event -> {
            Object player = event.getEntity();
            if (player instanceof ServerPlayer serverPlayer) {
                MtrServerSync.goodbye(serverPlayer);
            }
        });
    }

    private static void registerPayloads(RegisterPayloadHandlersEvent event, boolean client) {
        // Optional: a server or client without this mod still connects, it only never syncs.
        PayloadRegistrar registrar = event.registrar(CHANNEL_VERSION).optional();
        registrar.playToServer(MtrPayload.Hello.TYPE, MtrPayload.Hello.CODEC, (hello, context) -> {
            if (context.player() instanceof ServerPlayer player) {
                MtrServerSync.hello(player);
            }
        });
        if (client) {
            registrar.playToClient(MtrPayload.SnapshotPart.TYPE, MtrPayload.SnapshotPart.CODEC,
                    (part, context) -> MtrClientSync.onPart(part.data()));
        } else {
            // A dedicated server only sends parts; the client classes are not there to take them.
            registrar.playToClient(MtrPayload.SnapshotPart.TYPE, MtrPayload.SnapshotPart.CODEC, (part, context) -> {
            });
        }
    }
}
