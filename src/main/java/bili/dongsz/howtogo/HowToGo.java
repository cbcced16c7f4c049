package bili.dongsz.howtogo;

import bili.dongsz.howtogo.client.AddonRoadStore;
import bili.dongsz.howtogo.client.RoadStore;
import bili.dongsz.howtogo.mtr.MtrSync;

import com.mojang.logging.LogUtils;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;

import org.slf4j.Logger;

/**
 * The entry the client loads: it registers the config, the client tick that drives every store,
 * screen and integration, and the MTR sync.
 */
@Mod(value = "howtogo", dist = Dist.CLIENT)
public final class HowToGo {

    public static final Logger LOGGER = LogUtils.getLogger();

    public HowToGo(IEventBus modBus, ModContainer container) {
        HowToGoConfig.registerClient(container);
        HowToGoTicks.onClientTick(HowToGo::clientTick);
        MtrSync.onClientInit();
        LOGGER.info("[HowToGo] constructed (client)");
    }

    /** The per-tick work nothing else calls, once a client tick. */
    private static void clientTick() {
        RoadStore.tick();
        AddonRoadStore.tick();
    }

    /** A log line of low importance, for tracing an integration. */
    public static void diagnostic(String message, Object... args) {
        LOGGER.debug(message, args);
    }
}
