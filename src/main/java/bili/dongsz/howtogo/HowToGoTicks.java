package bili.dongsz.howtogo;

import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.common.NeoForge;

/** The one place a client tick listener is added to NeoForge's event bus. */
final class HowToGoTicks {

    private HowToGoTicks() {
    }

    /** Calls {@code work} on every client tick. */
    static void onClientTick(Runnable work) {
        // Each call adds another listener, so calling this twice runs work twice on every tick.
        NeoForge.EVENT_BUS.addListener(
            ClientTickEvent.Post.class,
            postTick -> work.run()
        );
    }
}
