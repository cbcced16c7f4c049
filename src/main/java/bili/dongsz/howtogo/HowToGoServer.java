package bili.dongsz.howtogo;

import bili.dongsz.howtogo.mtr.MtrSync;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;

/**
 * The entry the <em>dedicated server</em> loads.
 *
 * <p>It carries no screen, renderer or key - only the MTR sync the server needs.</p>
 */
@Mod(value = "howtogo", dist = Dist.DEDICATED_SERVER)
public final class HowToGoServer {

    public HowToGoServer(IEventBus modBus, ModContainer container) {
        // Only the sync starts here. No client tick listener, screen or renderer is registered on
        // this side.
        MtrSync.onServerInit();
        HowToGo.LOGGER.info("[HowToGo] constructed (dedicated server: MTR sync only)");
    }
}
