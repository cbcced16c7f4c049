/* Stand-in for the loader's key mapping registration (mod bus, client). */
package net.neoforged.neoforge.client.event;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.KeyMapping;
import net.neoforged.bus.api.Event;

public class RegisterKeyMappingsEvent extends Event {

    private final List<KeyMapping> mappings = new ArrayList<>();

    public void register(KeyMapping mapping) {
        mappings.add(mapping);
    }

    /** The stand-in game: what was registered. */
    public List<KeyMapping> mappings() {
        return mappings;
    }
}
