/* Stand-in for MTR Map Overlay: the mod, built by the stand-in game when the run names its id
   (game.mods=mtrmap). Its two key mappings flip the map's route and track lines in its config. */
package com.lx862.mtrmap;

import com.lx862.mtrmap.config.MTRMapConfig;

import net.minecraft.client.KeyMapping;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.common.Mod;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.common.NeoForge;

@Mod(value = "mtrmap", dist = Dist.CLIENT)
public final class MTRMapClient {

    private static final String CATEGORY = "key.categories.mtrmap";
    private static final int UNBOUND = -1;

    private final KeyMapping routeLines = new KeyMapping("key.mtrmap.route_lines", UNBOUND, CATEGORY);
    private final KeyMapping trackLines = new KeyMapping("key.mtrmap.track_lines", UNBOUND, CATEGORY);

    public MTRMapClient(IEventBus modBus) {
        modBus.addListener(RegisterKeyMappingsEvent.class, event -> {
            event.register(routeLines);
            event.register(trackLines);
        });
        NeoForge.EVENT_BUS.addListener(ClientTickEvent.Post.class, tick -> {
            while (routeLines.consumeClick()) {
                flip(MTRMapConfig.INSTANCE.routeLinesEnabled);
            }
            while (trackLines.consumeClick()) {
                flip(MTRMapConfig.INSTANCE.trackLinesEnabled);
            }
        });
    }

    private static void flip(MTRMapConfig.Value<Boolean> value) {
        value.set(!value.get());
    }
}
