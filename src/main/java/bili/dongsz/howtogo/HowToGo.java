package bili.dongsz.howtogo;

import bili.dongsz.howtogo.api.DestinationSources;
import bili.dongsz.howtogo.api.HowToGoRegistrationEvent;
import bili.dongsz.howtogo.client.AddonRoadStore;
import bili.dongsz.howtogo.client.MainScreen;
import bili.dongsz.howtogo.client.MtrClientSync;
import bili.dongsz.howtogo.client.MtrOverlayToggles;
import bili.dongsz.howtogo.client.MtrTransit;
import bili.dongsz.howtogo.client.NavHud;
import bili.dongsz.howtogo.client.NavMapMode;
import bili.dongsz.howtogo.client.Navigation;
import bili.dongsz.howtogo.client.PlaceDetailStore;
import bili.dongsz.howtogo.client.PoiSource;
import bili.dongsz.howtogo.client.RoadStore;
import bili.dongsz.howtogo.client.RoadWeaverLayer;
import bili.dongsz.howtogo.client.RoadWeaverStructureSource;
import bili.dongsz.howtogo.client.Screens;
import bili.dongsz.howtogo.mtr.MtrSync;
import bili.dongsz.howtogo.webmap.WebMapService;

import com.mojang.logging.LogUtils;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;
import net.minecraft.client.KeyMapping;
import net.minecraft.resources.Identifier;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.neoforge.client.event.RegisterGuiLayersEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.common.NeoForge;

import org.slf4j.Logger;

/**
 * The entry the client loads: it registers the config, the client tick that drives every store,
 * screen and integration, the built-in destination sources and the MTR sync.
 */
@Mod(value = "howtogo", dist = Dist.CLIENT)
public final class HowToGo {

    public static final Logger LOGGER = LogUtils.getLogger();

    /** The key that opens the main panel: N by default. */
    private static final KeyMapping OPEN_KEY = new KeyMapping("key.howtogo.open", 78, "key.categories.howtogo");

    public HowToGo(IEventBus modBus, ModContainer container) {
        HowToGoConfig.registerClient(container);
        HowToGoTicks.onClientTick(HowToGo::clientTick);
        MtrSync.onClientInit();
        DestinationSources.register(new PoiSource());
        DestinationSources.register(new RoadWeaverStructureSource());
        DestinationSources.register(MtrTransit.stationSource());
        modBus.addListener(RegisterKeyMappingsEvent.class, keys -> keys.register(OPEN_KEY));
        modBus.addListener(RegisterGuiLayersEvent.class,
                layers -> layers.registerAboveAll(Identifier.fromNamespaceAndPath("howtogo", "navigation"), NavHud::render));
        // The config is loaded by setup: its options are taken as applied, so the first settings
        // change acts only on what it changes. The event is posted once every mod is built, so their
        // listeners are in place to register.
        modBus.addListener(FMLClientSetupEvent.class, setup -> {
            RoadConfig.applyRuntimeChanges();
            NeoForge.EVENT_BUS.post(new HowToGoRegistrationEvent());
        });
        LOGGER.info("[HowToGo] constructed (client)");
    }

    /** The per-tick work nothing else calls, once a client tick. */
    private static void clientTick() {
        while (OPEN_KEY.consumeClick()) {
            if (Screens.current() == null) Screens.set(new MainScreen());
        }
        RoadStore.tick();
        AddonRoadStore.tick();
        RoadWeaverLayer.tick();
        MtrClientSync.tick();
        PlaceDetailStore.tick();
        MtrOverlayToggles.tick();
        NavMapMode.onClientTick();
        Navigation.tick();
        WebMapService.tick();
    }

    /** A log line of low importance, for tracing an integration. */
    public static void diagnostic(String message, Object... args) {
        LOGGER.debug(message, args);
    }
}
