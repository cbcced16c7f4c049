/* Stand-in for Xaero's Minimap: the mod itself, built by the stand-in game when the run names its
   id (game.mods=xaerominimap). Its minimap exists once the client has been set up, and it draws
   the minimap as a HUD layer. Settings come from its section of the data file (see Minimap). */
package xaero.common;

import net.minecraft.resources.Identifier;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.neoforge.client.event.RegisterGuiLayersEvent;

import standin.Mods;

import xaero.hud.minimap.Minimap;

@Mod(value = HudMod.MOD_ID, dist = Dist.CLIENT)
public class HudMod {

    static final String MOD_ID = "xaerominimap";

    public static HudMod INSTANCE;

    private volatile Minimap minimap;

    public HudMod(IEventBus modBus) {
        INSTANCE = this;
        modBus.addListener(FMLClientSetupEvent.class, setup -> minimap = new Minimap(Mods.data(MOD_ID)));
        modBus.addListener(RegisterGuiLayersEvent.class, event -> event.registerAboveAll(
                Identifier.fromNamespaceAndPath(MOD_ID, "minimap"), (graphics, delta) -> {
                    Minimap map = minimap;
                    if (map != null) {
                        map.render(graphics, delta);
                    }
                }));
    }

    /** Whether the client side has been set up. */
    public boolean isLoadedClient() {
        return minimap != null;
    }

    /** The minimap, or null before the client is set up. */
    public Minimap getMinimap() {
        return minimap;
    }
}
