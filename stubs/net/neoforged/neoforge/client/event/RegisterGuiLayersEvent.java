/* Stand-in for the loader's HUD layer registration (mod bus, client). */
package net.neoforged.neoforge.client.event;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.resources.Identifier;
import net.neoforged.bus.api.Event;
import net.neoforged.neoforge.client.gui.GuiLayer;

public class RegisterGuiLayersEvent extends Event {

    private final Map<Identifier, GuiLayer> layers = new LinkedHashMap<>();

    /** A layer drawn over all others (in registration order), while a world is loaded. */
    public void registerAboveAll(Identifier id, GuiLayer layer) {
        layers.put(id, layer);
    }

    /** The stand-in game: what was registered. */
    public Map<Identifier, GuiLayer> layers() {
        return layers;
    }
}
