package bili.dongsz.howtogo.client.xaero.minimap;

import bili.dongsz.howtogo.HowToGo;
import bili.dongsz.howtogo.client.RoadRenderContext;

import xaero.common.HudMod;
import xaero.hud.minimap.Minimap;
import xaero.hud.minimap.element.render.over.MinimapElementOverMapRendererHandler;

/**
 * Installs the overlay into Xaero's minimap, deferring until the mod, its minimap and the minimap's
 * over-map renderer handler all exist.
 */
public final class XaeroMinimapRouteLayer {
    /** Attempts to allow before giving up on the handler. */
    private static final int MAX_ATTEMPTS = 200;

    /**
     * Written before registered, so a thread that first sees registered as true also sees this
     * value.
     */
    private static XaeroMinimapRouteRenderer renderer;
    /** Volatile so a registration is visible to other threads. */
    private static volatile boolean registered;
    /** Set once {@link #MAX_ATTEMPTS} is exceeded; no further attempts are made after that. */
    private static boolean abandoned;
    private static int attempts;

    private XaeroMinimapRouteLayer() {
    }

    /**
     * Tries to register the overlay; meant to be called repeatedly until it succeeds. Throws once
     * when the attempts run out, and returns false on every call after that.
     *
     * @return whether the overlay is installed
     */
    public static boolean tryRegister() {
        // Once registered, calls return immediately and no longer count attempts.
        if (registered) {
            return true;
        }
        if (abandoned) {
            return false;
        }
        // Counted before the readiness checks, so every call uses up an attempt; the call after
        // MAX_ATTEMPTS throws.
        attempts++;
        if (attempts > MAX_ATTEMPTS) {
            abandoned = true;
            throw new IllegalStateException("Xaero's Minimap did not finish initialising after "
                    + MAX_ATTEMPTS
                    + " client ticks; the navigation overlay was not registered");
        }
        // Any missing link in the chain means Xaero is not ready yet, and the next call tries
        // again.
        HudMod mod = HudMod.INSTANCE;
        if (mod == null || !mod.isLoadedClient()) {
            return false;
        }
        Minimap minimap = mod.getMinimap();
        if (minimap == null) {
            return false;
        }
        MinimapElementOverMapRendererHandler handler = minimap.getOverMapRendererHandler();
        if (handler == null) {
            return false;
        }
        XaeroMinimapRouteRenderer installed = new XaeroMinimapRouteRenderer(
                new XaeroMinimapRouteReader(),
                new XaeroMinimapRouteProvider(),
                new RoadRenderContext());
        // If add throws, registered stays false and a later call retries with a fresh renderer.
        handler.add(installed);
        renderer = installed;
        registered = true;
        HowToGo.LOGGER.info("[HowToGo] navigation route overlay registered with Xaero's Minimap");
        return true;
    }

    public static boolean isRegistered() {
        return registered;
    }

    /**
     * The installed renderer, or null before registration.
     */
    public static XaeroMinimapRouteRenderer renderer() {
        // From another thread, check isRegistered() first; the volatile write of registered
        // follows this assignment.
        return renderer;
    }
}
