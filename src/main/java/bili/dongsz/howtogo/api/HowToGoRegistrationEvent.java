package bili.dongsz.howtogo.api;

import bili.dongsz.howtogo.route.DestinationSource;

import net.neoforged.bus.api.Event;

/** The event through which other mods register destination sources and self-checks. */
public final class HowToGoRegistrationEvent extends Event {

    /** Registers a destination source. */
    public void registerDestinationSource(DestinationSource source) {
        // Handed straight to the shared registry. The event itself keeps nothing.
        DestinationSources.register(source);
    }

    /** Registers a self-check. */
    public void registerSelfCheck(SelfCheck check) {
        SelfChecks.register(check);
    }
}
