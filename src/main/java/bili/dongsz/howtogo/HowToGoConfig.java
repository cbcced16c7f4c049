package bili.dongsz.howtogo;

import net.neoforged.fml.ModContainer;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.neoforge.client.gui.ConfigurationScreen;
import net.neoforged.neoforge.client.gui.IConfigScreenFactory;

/** HowToGo's configuration registration. */
final class HowToGoConfig {

    private HowToGoConfig() {
    }

    /** Declares the client config and the screen the mod list opens for it. */
    static void registerClient(ModContainer container) {
        // Registered as a CLIENT config, so these values live on the client side.
        container.registerConfig(ModConfig.Type.CLIENT, RoadConfig.SPEC);
        // The factory runs each time the screen is opened, building a fresh ConfigurationScreen
        // over this container.
        container.registerExtensionPoint(
            IConfigScreenFactory.class,
            (game, parent) ->
                new ConfigurationScreen(container, parent)
        );
    }
}
